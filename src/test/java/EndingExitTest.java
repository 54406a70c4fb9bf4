import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;

/** The ending, leaving, the pause when the canvas is hidden, and the sound. */
public class EndingExitTest {
   @Test
   public void theEndingClearsTheSaveAndEndsInNameEntryOrOnTheMenu() throws Exception {
      Host h = new Host().menu(GameScreen2.KEY_SOFT_LEFT);
      GameScreen2 c = h.canvas;
      // The run that clears level 7 of stage 5 has a save, a score and element balls; there the
      // world sets sceneStep 0 and phase 18. Getting there by keys is a
      // long walk.
      c.hasSave = true;
      c.saveGame();
      c.world.player.score = 5000;
      c.world.player.items[6] = 1;
      c.sceneStep = 0;
      c.phase = 18;
      h.until(19, 11);
      assertNotNull(c.bigBallImages);
      while (c.sceneStep < 167) {
         h.frames(1);
      }
      assertEquals(0, c.scrollOffset);
      while (c.sceneStep < 250) {
         h.frames(1);
      }
      assertEquals(88, c.ringRadius);
      h.until(20, 510);
      assertEquals(750, c.sceneStep);
      assertFalse(c.hasSave);
      assertEquals(0, Host.record("ghoxs", 1)[0]);
      h.press(GameScreen2.KEY_UP);
      h.press(GameScreen2.KEY_RIGHT);
      h.press(GameScreen2.KEY_FIRE);
      h.until(2, 20);
      assertEquals(5000, c.topScores[0]);
      assertArrayEquals(new int[] { 25, 0, -2, 5000, -1 }, Host.record("ghox_rs", 5));

      // A score that does not make the table: the ending fades out to the menu.
      c.hasSave = true;
      c.world.player.score = 0;
      c.sceneStep = 0;
      c.phase = 18;
      h.until(19, 11);
      while (c.phase == 19) {
         h.frames(1);
      }
      assertEquals(2, c.phase);
      assertEquals(755, c.sceneStep);
      assertFalse(c.hasSave);
   }

   /**
    * run() is not called here: it ends with midlet.notifyDestroyed(), which in MicroEmulator keeps
    * the JVM alive but destroys the MIDlet's context, after which the host's own canvas is never
    * painted again, and every test in this JVM shares that MIDlet. So the test checks the flags
    * run() acts on: running false ends its loop; exitRequested false makes it hand the portal
    * address to platformRequest, then quit.
    */
   @Test
   public void theExitEntryAsksTwiceAndMoreGamesHandsThePortalToRun() throws Exception {
      Host h = new Host().menu(GameScreen2.KEY_SOFT_LEFT);
      GameScreen2 c = h.canvas;
      h.press(GameScreen2.KEY_LEFT);
      assertEquals(7, c.menuIndex);
      h.press(GameScreen2.KEY_FIRE);
      assertEquals(-1, c.phase);
      assertNotNull(c.exitImages[4]);
      h.press(GameScreen2.KEY_SOFT_LEFT);
      assertEquals(2, c.phase);
      assertEquals(7, c.menuIndex);

      h.press(GameScreen2.KEY_RIGHT);
      h.press(GameScreen2.KEY_RIGHT);
      assertEquals(2, c.menuIndex);
      h.press(GameScreen2.KEY_FIRE);
      assertEquals(40, c.phase);
      h.press(GameScreen2.KEY_SOFT_RIGHT);
      assertEquals(2, c.phase);
      assertEquals(2, c.menuIndex);
      h.press(GameScreen2.KEY_FIRE);
      h.press(GameScreen2.KEY_SOFT_LEFT);
      assertFalse(c.exitRequested);
      assertTrue(c.running);

      h = new Host().menu(GameScreen2.KEY_SOFT_LEFT);
      c = h.canvas;
      h.press(GameScreen2.KEY_LEFT);
      h.press(GameScreen2.KEY_FIRE);
      h.press(GameScreen2.KEY_SOFT_RIGHT);
      assertEquals(-1, c.phase);
      assertTrue(c.running);
      h.press(GameScreen2.KEY_SOFT_RIGHT);
      assertFalse(c.running);
      assertTrue(c.exitRequested);
      assertNull(c.soundPlayer);
   }

   @Test
   public void hidingTheCanvasInPlayPausesUntilFire() throws Exception {
      Host h = new Host().menu(GameScreen2.KEY_SOFT_LEFT);
      GameScreen2 c = h.canvas;
      h.toMap();
      h.toPlay();
      int elapsed = c.world.player.elapsed;
      c.hideNotify();
      assertTrue(c.paused);
      Image shot = Image.createImage(240, 320);
      Graphics g = shot.getGraphics();
      g.setColor(0xFF0000);
      g.fillRect(0, 0, 240, 320);
      c.paint(g);
      int[] rgb = new int[240 * 320];
      shot.getRGB(rgb, 0, 240, 0, 0, 240, 320);
      int white = 0;
      for (int i = 0; i < rgb.length; ++i) {
         int p = rgb[i] & 0xFFFFFF;
         assertTrue(p == 0 || p == 0xFFFFFF);
         white += p == 0 ? 0 : 1;
      }
      assertTrue(white > 0);
      int[] others = { GameScreen2.KEY_SOFT_RIGHT, GameScreen2.KEY_SOFT_LEFT, 53, GameScreen2.KEY_LEFT, 42 };
      for (int i = 0; i < others.length; ++i) {
         h.press(others[i]);
      }
      assertTrue(c.paused);
      assertEquals(5, c.phase);
      assertEquals(elapsed, c.world.player.elapsed);
      h.press(GameScreen2.KEY_FIRE);
      assertFalse(c.paused);
      h.frames(3);
      assertEquals(elapsed + 4, c.world.player.elapsed);
      // The fire key only resumed, with the music: the ball still rests on the hero.
      assertTrue(c.world.player.ballOnHero);
      assertEquals(Player.STARTED, c.soundPlayer.currentPlayer.getState());

      // With the sound off (settings entry 0) and the effects at volume 2, fire replays the last
      // effect as it resumes.
      GameScreen2.soundOn = 0;
      h.press(GameScreen2.KEY_FIRE);
      assertEquals(7, c.soundPlayer.currentEvent);
      c.hideNotify();
      // The effect is stopped and deallocated, not closed, so that it can start again.
      assertEquals(Player.REALIZED, c.soundPlayer.shootSound.getState());
      h.press(GameScreen2.KEY_FIRE);
      assertFalse(c.paused);
      assertEquals(Player.STARTED, c.soundPlayer.shootSound.getState());
   }

   /**
    * MicroEmulator here has no audio line: its MIDI player starts silently and stays started, so
    * the current player tells what plays. stopTrack closes a started player (state 0).
    */
   @Test
   public void musicFollowsTheScreensAndEffectsAreKeptForTheSoundOff() throws Exception {
      Host h = new Host().menu(GameScreen2.KEY_SOFT_LEFT);
      GameScreen2 c = h.canvas;
      SoundPlayer s = c.soundPlayer;
      assertEquals(0, s.currentTrack);
      Player menu = s.currentPlayer;
      assertSame(s.loadedPlayer, menu);
      assertEquals(Player.STARTED, menu.getState());
      menu.stop(); // as a track that has played to its end: stopTrack closes it all the same
      h.toMap();
      h.press(GameScreen2.KEY_FIRE);
      h.press(GameScreen2.KEY_RIGHT);
      h.press(GameScreen2.KEY_FIRE);
      // Level 7 ends the stage and opens the next map; getting there by keys is a long walk.
      c.levelIndex = 7;
      h.until(5, 200);
      h.frames(15);
      assertEquals(1, s.currentTrack);
      Player play = s.currentPlayer;
      assertNotSame(menu, play);
      assertEquals(0, menu.getState());
      assertEquals(Player.STARTED, play.getState());
      h.press(GameScreen2.KEY_FIRE);
      assertFalse(c.world.player.ballOnHero);
      // With the music on, effects are not played, nor recorded.
      assertEquals(0, s.currentEvent);
      assertNull(s.activePlayer);
      // Breaking every block and the boss by keys is a long walk (the play test does it).
      Arrays.fill(c.world.blocks, (byte) 0);
      c.world.boss = null;
      h.until(21, 2);
      h.until(3, 200);
      assertEquals(4, c.stageIndex);
      assertEquals(4, s.currentTrack);
      assertNotSame(play, s.currentPlayer);
      assertEquals(0, play.getState());
      assertEquals(Player.STARTED, s.currentPlayer.getState());
      h.frames(6);
      h.press(GameScreen2.KEY_RIGHT);
      h.press(GameScreen2.KEY_FIRE);
      h.until(5, 200);
      assertEquals(1, s.currentTrack);
      assertEquals(Player.STARTED, s.currentPlayer.getState());

      // Sound off in the settings (menu entry 3), the effects left at volume 2: no music, and
      // the effects play in play, frame after frame.
      h = new Host().menu(GameScreen2.KEY_SOFT_LEFT);
      c = h.canvas;
      s = c.soundPlayer;
      menu = s.currentPlayer;
      h.press(GameScreen2.KEY_RIGHT);
      h.press(GameScreen2.KEY_RIGHT);
      h.press(GameScreen2.KEY_FIRE);
      assertEquals(12, c.phase);
      h.press(GameScreen2.KEY_LEFT);
      assertEquals(0, GameScreen2.soundOn);
      assertNull(s.currentPlayer);
      assertEquals(0, menu.getState());
      assertEquals(2, s.sfxVolume);
      h.press(GameScreen2.KEY_SOFT_RIGHT);
      h.press(GameScreen2.KEY_LEFT);
      h.press(GameScreen2.KEY_LEFT);
      assertEquals(0, c.menuIndex);
      h.toMap();
      h.toPlay();
      assertNull(s.currentPlayer);
      h.press(GameScreen2.KEY_FIRE);
      assertEquals(7, s.currentEvent);
      assertSame(s.shootSound, s.activePlayer);
      assertEquals(Player.STARTED, s.shootSound.getState());
      int elapsed = c.world.player.elapsed;
      h.frames(100);
      assertEquals(elapsed + 100, c.world.player.elapsed);
   }
}
