import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The tutorial and the attract demo, both played by GameScreen in phase 11. */
public class TutorialDemoTest {
   static final int FIRE = GameScreen2.KEY_FIRE;

   /** From the splash through a new game to the map at stage 3, "yes" to the tutorial, past its fade. */
   static Host tutorial() throws Exception {
      Host h = new Host().menu(GameScreen2.KEY_SOFT_LEFT).toMap();
      h.press(FIRE);
      assertEquals(22, h.canvas.phase);
      h.press(FIRE);
      assertEquals(17, h.canvas.phase);
      h.until(11, 40);
      assertTrue(h.canvas.tutorialActive);
      afterFade(h);
      return h;
   }

   /** Runs the frames of a step's opening fade; keys are ignored until it ends. */
   static void afterFade(Host h) {
      for (int i = 0; i < 20 && h.canvas.transitionTimer < 0; ++i) {
         h.frames(1);
      }
      assertEquals(0, h.canvas.transitionTimer);
   }

   /** The step's key; the hero is moved while it is held, then the round resets 10 frames later. */
   static void step(Host h, int key, int step, int dx, int dy) {
      GameScreen w = h.canvas.world;
      assertEquals(step, h.canvas.tutorialStep);
      int x = w.player.x, y = w.player.y;
      h.press(key);
      assertEquals(x + dx, w.player.x);
      assertEquals(y + dy, w.player.y);
      h.frames(10);
      assertEquals(step + 1, h.canvas.tutorialStep);
      assertEquals(132, w.player.x);
      assertEquals(266, w.player.y);
      assertTrue(h.canvas.transitionTimer < 0);
      afterFade(h);
   }

   static void assertEmpty(Object[] slots) {
      for (int i = 0; i < slots.length; ++i) {
         assertNull(slots[i]);
      }
   }

   @Test
   public void theSevenTutorialStepsLeadToANewGame() throws Exception {
      Host h = tutorial();
      GameScreen w = h.canvas.world;
      assertEquals(0, h.canvas.tutorialStep);
      // a key of another step neither moves the hero nor ends the step
      h.press(56);
      h.frames(12);
      assertEquals(0, h.canvas.tutorialStep);
      assertEquals(266, w.player.y);
      step(h, 50, 0, 0, -6);
      step(h, 56, 1, 0, 6);
      step(h, 52, 2, -6, 0);
      step(h, GameScreen2.KEY_RIGHT, 3, 6, 0);
      assertTrue(w.player.ballOnHero);
      h.press(53);
      assertFalse(w.player.ballOnHero);
      assertEquals(1, w.ballsInPlay());
      assertEquals(5, h.canvas.tutorialStep);
      h.frames(10);
      assertEquals(2, h.canvas.roundState);
      // step 5 waits for '*' with the field held still
      int[] ball = w.balls[0];
      int ballY = ball[1];
      h.press(53);
      h.frames(3);
      assertEquals(2, h.canvas.roundState);
      assertEquals(ballY, ball[1]);
      assertEquals(3, w.player.items[0]);
      h.press(42);
      assertEquals(0, h.canvas.roundState);
      assertEquals(2, w.player.items[0]);
      assertNotNull(w.effects[0]);
      h.frames(10);
      assertEquals(6, h.canvas.tutorialStep);
      assertEmpty(w.balls);
      assertEmpty(w.effects);
      assertEmpty(w.monsters);
      assertEmpty(w.fallingItems);
      afterFade(h);
      h.frames(1);
      assertTrue(w.player.ballOnHero);
      assertEquals(11, h.canvas.phase);
      h.press(FIRE);
      assertEquals(4, h.canvas.phase);
      assertFalse(h.canvas.tutorialActive);
      assertEquals(0, h.canvas.tutorialStep);
      h.until(5, 200);
      assertEquals(3, w.mode);
      assertEquals(1, w.level);
      assertEquals(3, w.player.items[0]);
      assertTrue(h.canvas.hasSave);
   }

   @Test
   public void inTheTutorialALostBallReturnsAndNothingEndsTheLevelAndHashSkipsThroughTheMap() throws Exception {
      Host h = tutorial();
      GameScreen w = h.canvas.world;
      w.player.stock = 0;
      PlayTest.ball(w, 100, 322, 0, 6);
      h.frames(1);
      assertTrue(w.player.ballOnHero);
      assertEquals(0, w.player.stock);
      assertEquals(11, h.canvas.phase);
      // every block gone (a state a player reaches by play)
      java.util.Arrays.fill(w.blocks, (byte) 0);
      h.frames(30);
      assertEquals(11, h.canvas.phase);
      // step 0 done, then # skips from step 1; a later tutorial starts again from step 0
      h.press(50);
      h.frames(30);
      assertEquals(1, h.canvas.tutorialStep);
      h.press(35);
      assertEquals(0, h.canvas.tutorialStep);
      assertEquals(3, h.canvas.phase);
      assertFalse(h.canvas.tutorialActive);
      assertEquals(3, h.canvas.stageIndex);
      // the map fades out at once into level 1 of stage 3, as "no" does
      h.until(5, 200);
      assertEquals(3, w.mode);
      assertEquals(1, w.level);
   }

   /** From the splash to the title, left alone until the demo loads and plays, past its fade. */
   static Host demo() throws Exception {
      Host h = new Host();
      h.press(GameScreen2.KEY_SOFT_LEFT);
      h.until(1, 100);
      h.until(17, 120);
      h.until(11, 40);
      assertFalse(h.canvas.tutorialActive);
      assertEquals(0, h.canvas.roundState);
      afterFade(h);
      return h;
   }

   @Test
   public void theDemoPlaysItselfThenShowsTheTableAndReturnsToTheTitle() throws Exception {
      Host h = demo();
      GameScreen w = h.canvas.world;
      h.frames(1);
      assertFalse(w.player.ballOnHero);
      // the hero goes after a falling ball by itself
      PlayTest.ball(w, 40, 200, 0, 1);
      h.frames(15);
      assertEquals(40, w.player.x);
      while (h.canvas.roundTimer < 520) {
         h.frames(1);
         assertEquals(11, h.canvas.phase);
         assertEquals(0, h.canvas.roundState);
      }
      // set to 20 at 520, the world's fade counts it down once a frame
      assertEquals(19, h.canvas.transitionTimer);
      assertTrue(w.player.score > 0);
      // the demo's points are not a player's best
      assertEquals(h.canvas.topScores[0], w.player.bestScore);
      h.frames(18);
      assertEquals(0, h.canvas.roundState);
      h.frames(1);
      assertEquals(1, h.canvas.roundState);
      assertEquals(0, h.canvas.roundTimer);
      h.frames(54);
      assertEquals(11, h.canvas.phase);
      h.frames(1);
      assertEquals(1, h.canvas.phase);
      h.frames(32);
      h.press(FIRE);
      assertEquals(2, h.canvas.phase);
   }

   @Test
   public void aKeyInTheDemoOpensTheMenu() throws Exception {
      Host h = demo();
      h.frames(30);
      h.press(53);
      assertEquals(2, h.canvas.phase);
      assertEquals(0, h.canvas.menuIndex);

      // A key during the demo's fade-out: the next map still waits for fire and asks for the
      // tutorial, rather than fading out by itself.
      h = demo();
      while (h.canvas.roundTimer < 521) {
         h.frames(1);
      }
      h.press(53);
      assertEquals(2, h.canvas.phase);
      h.toMap();
      h.press(FIRE);
      assertEquals(22, h.canvas.phase);
   }
}
