import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BootTest {
   static void await(GameScreen2 c, int phase) throws InterruptedException {
      for (int i = 0; i < 400 && c.phase != phase; ++i) {
         Thread.sleep(50);
      }
      assertEquals(phase, c.phase);
   }

   @Test
   public void theHostStartsOnTheSplashAndReachesTheMainMenu() throws Exception {
      GameScreen2 c = Host.boot();
      assertEquals(50, c.phase);
      c.lifeLevel = 2;
      c.paused = false;
      c.keyPressed(GameScreen2.KEY_SOFT_LEFT);
      assertEquals(1, GameScreen2.soundOn);
      await(c, 1);
      for (int i = 0; i < 400 && c.sceneTimer <= 30; ++i) {
         Thread.sleep(50);
      }
      c.keyPressed(GameScreen2.KEY_FIRE);
      await(c, 2);
      c.paused = true;
   }
}
