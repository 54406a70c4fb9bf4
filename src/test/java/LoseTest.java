import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class LoseTest {
   static final int FIRE = GameScreen2.KEY_FIRE;

   /** The last ball falls out with no stock left: the frame that loses it opens phase 24. */
   static Host lose(Host h, int score) {
      GameScreen w = h.canvas.world;
      // The stock spent and the score earned are a long walk of play (PlayTest plays a level).
      w.player.stock = 0;
      w.player.score = score;
      PlayTest.ball(w, 100, 322, 0, 6);
      h.frames(1);
      return h;
   }

   @Test
   public void theCountdownRunsAndAContinueSpendsACreditAndPlayGoesOn() throws Exception {
      Host h = lose(PlayTest.newGame(), 0);
      GameScreen2 c = h.canvas;
      GameScreen w = c.world;
      assertEquals(24, c.phase);
      // drawContinue ran in the same frame: the countdown starts from 90 and shows digit 8 next.
      assertEquals(89, c.continueTimer);
      assertEquals(4, w.coinImages.length);
      assertEquals(11, w.continueImages.length);
      h.frames(40);
      assertEquals(24, c.phase);
      assertEquals(49, c.continueTimer);
      // Keys other than fire leave the countdown alone.
      h.press(GameScreen2.KEY_SOFT_LEFT);
      h.press(GameScreen2.KEY_LEFT);
      assertEquals(24, c.phase);
      assertEquals(3, w.player.credits);
      h.press(FIRE);
      assertEquals(5, c.phase);
      assertEquals(2, w.player.credits);
      assertEquals(2, w.player.stock);
      assertTrue(w.player.ballOnHero);
      assertEquals(0, w.ballsInPlay());
      // Play goes on: fire launches the ball from the hero and it flies.
      h.press(FIRE);
      assertFalse(w.player.ballOnHero);
      assertEquals(1, w.ballsInPlay());
      h.frames(10);
      assertEquals(5, c.phase);
      assertEquals(1, w.ballsInPlay());
   }

   @Test
   public void aTopTenScoreIsNamedAndStoredThenGameOverOpensTheMenu() throws Exception {
      Host h = lose(PlayTest.newGame(), 1500);
      GameScreen2 c = h.canvas;
      GameScreen w = c.world;
      // The field below the hero, and the hero drawn on it during the countdown.
      h.frames(1);
      int field = h.pixel(w.player.x, w.player.y - 30);
      assertTrue(field != h.pixel(w.player.x, w.player.y));
      // The countdown runs out untouched: 90 to 0, then name entry, as the table's scores are 0.
      h.until(8, 91);
      assertEquals(1500, w.player.score);
      // The field stays and update runs, a monster still drifts, with no hero drawn.
      int[] m = w.monsters[0] = new int[] { 60, 100, 1, 1 };
      h.frames(2);
      assertEquals(62, m[0]);
      assertEquals(field, h.pixel(w.player.x, w.player.y));
      h.press(GameScreen2.KEY_UP); // A to Z
      h.press(GameScreen2.KEY_RIGHT);
      h.press(GameScreen2.KEY_DOWN); // A to B
      h.press(54); // right on the keypad
      h.press(FIRE);
      h.until(7, 20);
      assertEquals(1500, c.topScores[0]);
      assertArrayEquals(new byte[] { 25, 1, 0 }, c.topScoreNames[0]);
      assertArrayEquals(new int[] { 25, 1, 0, 1500, -1, -1, -1, 0 }, Host.record("ghox_rs", 8));
      assertEquals(field, h.pixel(w.player.x, w.player.y));
      h.press(GameScreen2.KEY_LEFT);
      assertEquals(7, c.phase);
      h.press(FIRE);
      assertEquals(2, c.phase);
      assertEquals(0, c.menuIndex);
      assertEquals(0, c.soundPlayer.currentTrack);
      h.press(GameScreen2.KEY_RIGHT);
      assertEquals(2, c.menuIndex);
      assertFalse(c.hasSave);
      assertEquals(0, Host.record("ghoxs", 1)[0]); // so the next start offers no continue
      assertEquals(0, w.player.score);
      assertEquals(3, w.player.credits);

      // A score that only ties the lowest entry is outside the table; with no credit left the
      // countdown is skipped and the run goes straight to game over.
      h = PlayTest.newGame();
      c = h.canvas;
      Arrays.fill(c.topScores, 1500);
      c.world.player.credits = 0;
      lose(h, 1500);
      assertEquals(7, c.phase);
      h.frames(5);
      assertEquals(7, c.phase);
      h.press(FIRE);
      assertEquals(2, c.phase);
      assertEquals(1500, c.topScores[9]);
   }

   @Test
   public void theSoftKeysInPlayOpenTheGameMenuAndPause() throws Exception {
      Host h = PlayTest.newGame();
      GameScreen2 c = h.canvas;
      GameScreen w = c.world;
      SoundPlayer s = c.soundPlayer;
      Object music = s.currentPlayer;
      assertEquals(400, s.currentPlayer.getState());
      int[] b = PlayTest.ball(w, 100, 200, 0, -3);
      h.press(GameScreen2.KEY_SOFT_RIGHT);
      assertEquals(6, c.phase);
      assertNull(s.currentPlayer);
      h.frames(5);
      h.press(FIRE);
      assertEquals(6, c.phase);
      assertEquals(20000, b[1]);
      h.press(GameScreen2.KEY_SOFT_RIGHT);
      assertEquals(5, c.phase);
      assertEquals(1, s.currentTrack);
      assertNotSame(music, s.currentPlayer);
      assertEquals(400, s.currentPlayer.getState());
      assertTrue(b[1] < 20000);

      c.menuIndex = 2; // left over from a screen before: the in-game menu starts at its top
      h.press(GameScreen2.KEY_SOFT_LEFT);
      assertEquals(10, c.phase);
      assertEquals(0, c.menuIndex);
      h.press(GameScreen2.KEY_SOFT_LEFT);
      assertEquals(5, c.phase);

      // During the next level's opening fade both soft keys are ignored.
      PlayTest.clearLevel(h);
      h.until(5, 300);
      assertTrue(c.transitionTimer < 0);
      h.press(GameScreen2.KEY_SOFT_LEFT);
      h.press(GameScreen2.KEY_SOFT_RIGHT);
      assertEquals(5, c.phase);
      h.frames(15);
      h.press(GameScreen2.KEY_SOFT_RIGHT);
      assertEquals(6, c.phase);
   }
}
