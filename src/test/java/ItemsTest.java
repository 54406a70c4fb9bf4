/*
 * Checks what falling items, the bomb key, arrows, monsters and the boss do in play. Each test
 * starts from PlayTest.newGame on level 1 of stage 3. It writes the scene straight into the
 * world's arrays (balls, blocks, monsters, fallingItems, boss), runs frames through Host and reads
 * the same arrays back. PlayTest.ball also empties the ball and monster slots, so any monster must
 * be placed after it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class ItemsTest {
   /** Drops an item of the kind onto the hero and runs the frame that catches it. */
   static void catchItem(Host h, int kind) {
      GameScreen w = h.canvas.world;
      // Placed four pixels above the hero, so the single frame run next must already catch it, or
      // the assertion below fails.
      w.fallingItems[0] = new int[] { w.player.x, w.player.y - 4, kind };
      h.frames(1);
      assertNull(w.fallingItems[0]);
   }

   static int count(Object[] slots) {
      int n = 0;
      for (int i = 0; i < slots.length; ++i) {
         n += slots[i] == null ? 0 : 1;
      }
      return n;
   }

   @Test
   public void eachItemCaughtActsOnThePlayer() throws Exception {
      Host h = PlayTest.newGame();
      GameScreen w = h.canvas.world;
      GameScreen.Hero p = w.player;
      PlayTest.ball(w, 20, 100, 0, -1);
      byte[] items = p.items;
      catchItem(h, 1);
      assertEquals(5, items[3]);
      int score = p.score;
      catchItem(h, 2);
      // The bonus for kind 2 is one of two amounts, so either passes.
      assertTrue(p.score == score + 10000 || p.score == score + 20000);
      catchItem(h, 3);
      catchItem(h, 3);
      catchItem(h, 3);
      catchItem(h, 3);
      // Four catches of kind 3, starting from the single ball set above, leave four balls in the
      // slots.
      assertEquals(4, count(w.balls));
      catchItem(h, 8);
      assertEquals(1, items[2]);
      assertEquals(24, p.halfWidth());
      catchItem(h, 4);
      catchItem(h, 4);
      assertEquals(2, items[2]);
      score = p.score;
      catchItem(h, 8);
      // With items[2] already at 2, kind 8 leaves it there and scores 100 points instead.
      assertEquals(score + 100, p.score);
      assertEquals(2, items[2]);
      catchItem(h, 5);
      assertEquals(1, items[1]);
      catchItem(h, 6);
      assertEquals(1, items[4]);
      int stock = p.stock;
      catchItem(h, 7);
      assertEquals(stock + 1, p.stock);
      assertEquals("[0, 1, 1, 1, 1]", Arrays.toString(Arrays.copyOfRange(items, 5, 10)));
      // blue: once a bomb has gone off, a ball added by green is a power ball
      catchItem(h, 0);
      assertEquals(1, items[5]);
      PlayTest.ball(w, 20, 100, 0, -1);
      // Key 42, the keypad's star key, sets off a bomb (see the next test), so the ball kind 3
      // adds afterwards goes into slot 1 with 2 in its fifth field.
      h.press(42);
      catchItem(h, 3);
      assertEquals(2, w.balls[1][4]);
   }

   @Test
   public void aBombBreaksTheBlocksAndKillsTheMonstersNearEachBall() throws Exception {
      Host h = PlayTest.newGame();
      GameScreen w = h.canvas.world;
      Arrays.fill(w.blocks, (byte) 0);
      // Blocks run twelve to a row, as PlayTest.steer lays them out. Block 0 is then the top-left
      // block next to the ball at (20, 60), and block 11 is the top-right one, far from it.
      w.blocks[0] = 3;
      w.blocks[11] = 1;
      PlayTest.ball(w, 20, 60, 0, 1);
      w.monsters[0] = new int[] { 40, 80, 0, 0 };
      w.monsters[1] = new int[] { 200, 200, 0, 0 };
      int bombs = w.player.items[0];
      h.press(42);
      assertEquals(bombs - 1, w.player.items[0]);
      assertEquals(0, w.blocks[0]);
      assertEquals(1, w.blocks[11]);
      assertNull(w.monsters[0]);
      assertNotNull(w.monsters[1]);
      // With no bomb left the key is pressed again, and block 11 is unchanged afterwards.
      w.player.items[0] = 0;
      h.press(42);
      assertEquals(1, w.blocks[11]);
   }

   @Test
   public void arrowsPassBlocksAndKillMonstersWhileBallsKillThemToo() throws Exception {
      Host h = PlayTest.newGame();
      GameScreen w = h.canvas.world;
      PlayTest.ball(w, 20, 300, 0, -1);
      w.player.items[3] = 1;
      // The hero and the monster share x 110, the centre of block 5 (5 * 20 + 10), so an arrow
      // fired straight up crosses that block before it reaches the monster.
      w.player.x = 110;
      w.blocks[5] = 1;
      w.monsters[0] = new int[] { 110, 30, 0, 0 };
      int score = w.player.score;
      h.press(GameScreen2.KEY_FIRE);
      assertEquals(0, w.player.items[3]);
      h.frames(40);
      assertNull(w.monsters[0]);
      assertEquals(1, w.blocks[5]);
      assertEquals(score + 500, w.player.score);
      // monsters drift in now and then, and a ball that meets one kills it
      h.frames(150 - w.frame % 150);
      assertEquals(1, count(w.monsters));
      PlayTest.ball(w, 100, 150, 0, -1);
      // Set after ball(), which would have cleared it, ten pixels above the rising ball.
      w.monsters[0] = new int[] { 100, 140, 0, 0 };
      h.frames(1);
      assertNull(w.monsters[0]);
   }

   @Test
   public void theBossWearsDownItsDeathClearsLevel7AndTheCaughtBallShowsOnTheMap() throws Exception {
      Host h = PlayTest.newGame();
      GameScreen w = h.canvas.world;
      // Level 7, as the map loads it after six cleared levels.
      h.canvas.levelIndex = 7;
      h.canvas.enterState(4);
      // Zeroed after enterState, as PlayTest does for the same jump to level 7.
      h.canvas.sceneStep = 0;
      h.until(5, 200);
      h.frames(15);
      Arrays.fill(w.blocks, (byte) 0);
      PlayTest.ball(w, 20, 200, 0, -1);
      catchItem(h, 3);
      int hp = w.boss[3];
      w.boss[2] = 0;
      // Sent straight up at the boss's x from y 60, four pixels a frame.
      int[] b = PlayTest.ball(w, w.boss[0], 60, 0, -4);
      h.frames(5);
      assertEquals(hp - 1, w.boss[3]);
      assertTrue(b[3] > 0);
      assertEquals(5, h.canvas.phase);
      // the last hit point
      w.boss[3] = 1;
      PlayTest.ball(w, w.boss[0], 60, 0, -4);
      h.frames(5);
      assertNull(w.boss);
      // Phase 21 opens within the same five frames; until then waits for the map, phase 3.
      assertEquals(21, h.canvas.phase);
      h.until(3, 200);
      h.frames(6);
      int[] icon = new int[1];
      w.ballIcons[3].getRGB(icon, 0, 1, 0, 0, 1, 1);
      assertEquals(icon[0], h.pixel(55, 30));
      assertTrue(icon[0] != h.pixel(87, 30));
   }
}
