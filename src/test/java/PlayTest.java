import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {
   /** From the splash through the menu, a new game, the map at stage 3 and "no tutorial" to play. */
   static Host newGame() throws Exception {
      return new Host().menu(GameScreen2.KEY_SOFT_LEFT).toMap().toPlay();
   }

   /**
    * Holds left or right to meet the lowest falling ball with the part of the hero that sends it
    * toward a block left, and fires when a ball rests on the hero.
    */
   static void steer(Host h) {
      GameScreen w = h.canvas.world;
      int block = 0;
      while (block < w.blocks.length - 1 && w.blocks[block] == 0) {
         ++block;
      }
      int target = w.player.x;
      int lowest = 0;
      for (int i = 0; i < w.balls.length; ++i) {
         if (w.balls[i] != null && w.balls[i][1] > lowest && w.balls[i][3] > 0) {
            lowest = w.balls[i][1];
            int x = w.balls[i][0] / 100;
            int angle = TrigUtil.angleBetween(x, w.player.y, block % 12 * 20 + 10, 46 + block / 12 * 12);
            angle = Math.max(35, Math.min(145, angle)) - 90;
            target = x + (angle < 0 ? Math.min(-15, angle) : Math.max(15, angle)) * 20 / 60 + TrigUtil.randomInRange(-4, 4);
         }
      }
      h.canvas.keyReleased(0);
      if (w.player.ballOnHero) {
         h.canvas.keyPressed(GameScreen2.KEY_FIRE);
      } else if (target < w.player.x - 3) {
         h.canvas.keyPressed(GameScreen2.KEY_LEFT);
      } else if (target > w.player.x + 3) {
         h.canvas.keyPressed(GameScreen2.KEY_RIGHT);
      }
      h.frames(1);
   }

   @Test
   public void aLevelIsPlayedClearedTalliedAndTheNextLoads() throws Exception {
      Host h = newGame();
      GameScreen w = h.canvas.world;
      assertEquals(1, w.level);
      assertEquals(3, w.mode);
      for (int i = 0; i < 20000 && h.canvas.phase == 5; ++i) {
         steer(h);
      }
      assertEquals(21, h.canvas.phase);
      int score = w.player.score;
      assertTrue(score >= 2400);
      h.until(4, 200);
      assertTrue(w.player.score > score);
      h.until(5, 200);
      assertEquals(2, w.level);
   }

   /** Empties the level (a state a player reaches by play) and runs the clear and the tally. */
   static void clearLevel(Host h) {
      GameScreen w = h.canvas.world;
      java.util.Arrays.fill(w.blocks, (byte) 0);
      w.boss = null;
      h.until(21, 30);
      h.frames(160);
   }

   @Test
   public void level7LeadsToTheMapAndTheLastStageToTheEnding() throws Exception {
      Host h = newGame();
      GameScreen w = h.canvas.world;
      // Level 7 of stage 3, as the map loads it after six cleared levels.
      h.canvas.levelIndex = 7;
      h.canvas.enterState(4);
      h.canvas.sceneStep = 0;
      h.until(5, 200);
      assertEquals(7, w.level);
      assertTrue(w.boss != null);
      clearLevel(h);
      assertEquals(3, h.canvas.phase);
      assertEquals(4, h.canvas.stageIndex);
      assertEquals(1, h.canvas.levelIndex);
      // Level 7 of stage 5.
      h.canvas.stageIndex = 5;
      h.canvas.levelIndex = 7;
      h.canvas.enterState(4);
      h.canvas.sceneStep = 0;
      h.until(5, 200);
      assertEquals(5, w.mode);
      clearLevel(h);
      assertEquals(18, h.canvas.phase);
      h.until(19, 20);
   }

   /** A ball of its own in play at x, y with the speed vx, vy (pixels a frame). */
   static int[] ball(GameScreen w, int x, int y, int vx, int vy) {
      w.player.ballOnHero = false;
      java.util.Arrays.fill(w.balls, null);
      java.util.Arrays.fill(w.monsters, null);
      w.balls[0] = new int[] { x * 100, y * 100, vx * 100, vy * 100, 0 };
      return w.balls[0];
   }

   @Test
   public void ballsBounceOffWallsTopHeroAndBlocks() throws Exception {
      Host h = newGame();
      GameScreen w = h.canvas.world;
      java.util.Arrays.fill(w.blocks, (byte) 0);
      w.blocks[13] = 2;
      w.blocks[30] = 1;
      int[] b = ball(w, 5, 200, -3, 3);
      h.frames(1);
      assertTrue(b[2] > 0);
      b = ball(w, 236, 200, 3, 3);
      h.frames(1);
      assertTrue(b[2] < 0);
      b = ball(w, 100, 22, 0, -4);
      h.frames(1);
      assertTrue(b[3] > 0);
      // the hero's right half sends the ball up and to the right
      b = ball(w, w.player.x + 10, w.player.y - 12, 0, 5);
      h.frames(1);
      assertTrue(b[3] < 0 && b[2] > 0);
      // block 13 (column 1, row 1) takes a hit and holds, then breaks on the second
      int score = w.player.score;
      b = ball(w, 30, 67, 0, -6);
      h.frames(1);
      assertTrue(b[3] > 0);
      assertEquals(1, w.blocks[13]);
      assertEquals(score + 10, w.player.score);
      ball(w, 30, 67, 0, -6);
      h.frames(1);
      assertEquals(0, w.blocks[13]);
      assertEquals(score + 120, w.player.score);
   }

   @Test
   public void aLostBallComesBackFromStockThenTheContinueCountdownStarts() throws Exception {
      Host h = newGame();
      GameScreen w = h.canvas.world;
      w.player.stock = 1;
      ball(w, 100, 322, 0, 6);
      h.frames(1);
      assertEquals(0, w.player.stock);
      assertTrue(w.player.ballOnHero);
      assertEquals(5, h.canvas.phase);
      ball(w, 100, 322, 0, 6);
      h.frames(1);
      assertEquals(24, h.canvas.phase);
   }

   @Test
   public void theHeroMovesWhileAKeyIsHeldAndTheRestingBallLaunchesAfterFiveSeconds() throws Exception {
      Host h = newGame();
      GameScreen.Hero p = h.canvas.world.player;
      int x = p.x;
      h.canvas.keyPressed(52);
      h.frames(3);
      h.canvas.keyReleased(52);
      h.frames(3);
      assertEquals(x - 18, p.x);
      h.canvas.keyPressed(GameScreen2.KEY_UP);
      h.frames(2);
      h.canvas.keyReleased(GameScreen2.KEY_UP);
      assertEquals(254, p.y);
      // 5000 ms at the frame delay of the speed setting
      h.frames(5000 / h.canvas.frameDelays[h.canvas.efficiencyLevel] - 20);
      assertTrue(p.ballOnHero);
      h.frames(20);
      assertEquals(1, h.canvas.world.ballsInPlay());
      assertTrue(!p.ballOnHero);
   }
}
