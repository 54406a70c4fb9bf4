import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** GameScreen2's own screens, each followed from the main menu with the player's keys. */
public class MenuScreensTest {
   static final int L = GameScreen2.KEY_LEFT, R = GameScreen2.KEY_RIGHT, UP = GameScreen2.KEY_UP,
         DOWN = GameScreen2.KEY_DOWN, FIRE = GameScreen2.KEY_FIRE, SOFT_L = GameScreen2.KEY_SOFT_LEFT,
         SOFT_R = GameScreen2.KEY_SOFT_RIGHT;

   /** A new canvas of the running MIDlet, as the next start makes it; the record stores are kept. */
   static Host restart(Host h) {
      h.canvas = new GameScreen2(Host.midlet);
      return h.menu(SOFT_L);
   }

   /**
    * Play on level 1 of stage 3, past the opening fade. Set up by hand: the walk from the menu into a
    * level is the map's test.
    */
   static void play(Host h) {
      h.canvas.stageIndex = 3;
      h.canvas.stageRoutes[2] = 1;
      h.canvas.levelIndex = 1;
      h.canvas.enterState(4);
      h.until(5, 200);
      h.frames(15);
      assertEquals(0, h.canvas.transitionTimer);
   }

   static void keys(Host h, int key, int n) {
      for (int i = 0; i < n; ++i) {
         h.press(key);
      }
   }

   // Continue (entry 1) is opened in continueRestoresTheSavedRun, settings (3) in settings...,
   // ranking (4), help (5) and about (6) in helpAboutAndRanking...
   @Test
   public void mainMenuCyclesEightEntriesSkippingContinueAndOpensThem() throws Exception {
      Host h = new Host().menu(SOFT_L);
      GameScreen2 c = h.canvas;
      assertEquals(0, c.menuIndex);
      int[] right = { 2, 3, 4, 5, 6, 7, 0 };
      for (int i = 0; i < right.length; ++i) {
         h.press(R);
         assertEquals(right[i], c.menuIndex);
      }
      int[] left = { 7, 6, 5, 4, 3, 2, 0 };
      for (int i = 0; i < left.length; ++i) {
         h.press(L);
         assertEquals(left[i], c.menuIndex);
      }
      h.press(R);
      h.press(FIRE); // more games
      assertEquals(40, c.phase);
      h.press(SOFT_R);
      assertEquals(2, c.phase);
      assertEquals(2, c.menuIndex);
      keys(h, L, 2);
      h.press(FIRE); // exit asks first; the left soft key goes back
      assertEquals(-1, c.phase);
      h.press(SOFT_L);
      assertEquals(2, c.phase);
      assertEquals(7, c.menuIndex);
      h.press(R);
      h.press(FIRE); // new game without a save: the story at once
      assertEquals(23, c.phase);
   }

   @Test
   public void newGameOverASaveAsksThenTellsTheStoryAndLetsTheHeroBeChosen() throws Exception {
      Host h = new Host();
      GameScreen2 c = h.canvas;
      c.hasSave = true; // as the constructor reads it from a saved run (see the map's test)
      h.menu(SOFT_L);
      assertEquals(1, c.menuIndex);
      h.press(L);
      h.press(FIRE);
      assertEquals(16, c.phase);
      h.press(R);
      h.press(FIRE); // no: back to the menu on continue
      assertEquals(2, c.phase);
      assertEquals(1, c.menuIndex);
      h.press(L);
      h.press(FIRE);
      c.storyTimer = 190; // as a story seen earlier in the session leaves it
      h.press(FIRE); // yes
      assertEquals(23, c.phase);
      assertEquals(1, c.storyTimer);
      h.frames(10);
      h.press(35);
      assertEquals(27, c.phase);
      h.press(R);
      assertEquals(1, c.heroSelection);
      h.press(L);
      assertEquals(0, c.heroSelection);
      h.press(R);
      h.press(FIRE);
      assertEquals(3, c.phase);
      assertEquals(3, c.stageIndex);
      assertEquals(1, c.heroSelection);
      assertEquals(-1, c.stageRoutes[3]);
   }

   @Test
   public void theMapAsksForTheTutorialOrARouteThenSavesAndLoadsTheLevel() throws Exception {
      Host h = new Host().menu(SOFT_L);
      GameScreen2 c = h.canvas;
      c.startNewGame(); // the run as the hero choice starts it (the new game's test walks there)
      h.frames(5);
      assertEquals(3, c.phase);
      h.press(FIRE);
      assertEquals(22, c.phase);
      h.press(R);
      h.press(FIRE); // no tutorial
      assertEquals(3, c.phase);
      h.until(4, 12);
      int[] save = Host.record("ghoxs", 23);
      assertEquals(1, save[0]);
      assertEquals(3, save[17]);
      assertEquals(1, save[20]);
      // Stage 4, as clearing stage 3's seven levels opens it (a long walk).
      c.stageIndex = 4;
      c.phase = 3;
      h.press(FIRE); // no route yet: nothing
      assertEquals(0, c.transitionTimer);
      h.press(L);
      assertEquals(1, c.stageRoutes[3]);
      h.press(R);
      assertEquals(0, c.stageRoutes[3]);
      h.press(L);
      h.press(FIRE);
      assertEquals(3, c.phase);
      h.until(4, 12);
      save = Host.record("ghoxs", 23);
      assertEquals(4, save[17]);
      assertEquals(1, save[21]);
      h.until(5, 120);
      assertEquals(4, c.world.mode);
      assertEquals(1, c.world.variant);
   }

   @Test
   public void continueRestoresTheSavedRunOnTheMapOrInTheLevel() throws Exception {
      Host h = new Host();
      GameScreen2 old = h.canvas;
      // A run saved at stage 4 before its route is chosen, as the map saves it.
      old.hasSave = true;
      old.stageIndex = 4;
      old.world.player.score = 4321;
      old.saveGame();
      GameScreen2 c = restart(h).canvas;
      assertEquals(1, c.menuIndex);
      h.press(FIRE);
      assertEquals(3, c.phase);
      assertEquals(4, c.stageIndex);
      assertEquals(4321, c.world.player.score);
      old.stageRoutes[3] = 0;
      old.saveGame();
      c = restart(h).canvas;
      h.press(FIRE);
      assertEquals(4, c.phase);
      h.until(5, 120);
      assertEquals(4, c.world.mode);
      assertEquals(0, c.world.variant);
      assertEquals(4321, c.world.player.score);
   }

   @Test
   public void settingsFromTheMenuAndInGameAreSavedAndReadBackAtTheNextStart() throws Exception {
      Host h = new Host().menu(SOFT_L);
      GameScreen2 c = h.canvas;
      keys(h, R, 2);
      h.press(FIRE);
      assertEquals(12, c.phase);
      h.press(R);
      assertEquals(0, GameScreen2.soundOn);
      h.press(L);
      assertEquals(1, GameScreen2.soundOn);
      h.press(DOWN); // volume, the music's with the sound on
      keys(h, R, 2);
      assertEquals(3, c.musicVolume);
      h.press(UP);
      h.press(UP); // wraps to speed
      keys(h, L, 2);
      assertEquals(0, c.efficiencyLevel);
      h.press(SOFT_R);
      assertEquals(2, c.phase);
      assertEquals(3, c.menuIndex);
      int[] os = Host.record("ghox_os", 5);
      assertEquals(1, os[0]);
      assertEquals(3, os[1]);
      assertEquals(0, os[4]);

      play(h);
      h.press(SOFT_L);
      assertEquals(10, c.phase);
      h.press(DOWN);
      h.press(FIRE);
      assertEquals(13, c.phase);
      h.press(R);
      assertEquals(0, GameScreen2.soundOn);
      h.press(DOWN); // volume, the effects' with the sound off
      h.press(R);
      assertEquals(1, c.sfxVolume);
      h.press(DOWN); // speed
      h.press(R);
      h.press(SOFT_R);
      assertEquals(10, c.phase);
      assertEquals(1, c.menuIndex);
      assertEquals(0, Host.record("ghox_os", 1)[0]);
      // The splash's left soft key sets the sound on and the volumes to 2; the saved settings
      // override them.
      c = restart(h).canvas;
      assertEquals(0, GameScreen2.soundOn);
      assertEquals(3, c.musicVolume);
      assertEquals(3, c.soundPlayer.musicVolume);
      assertEquals(1, c.soundPlayer.sfxVolume);
      assertEquals(1, c.efficiencyLevel);
   }

   @Test
   public void helpAboutAndRankingFromTheMenuAndHelpInGame() throws Exception {
      Host h = new Host().menu(SOFT_L);
      GameScreen2 c = h.canvas;
      keys(h, L, 3);
      h.press(FIRE);
      assertEquals(14, c.phase);
      for (int i = 1; i <= 9; ++i) {
         h.press(R);
         assertEquals(i % 9, c.menuIndex);
      }
      for (int i = 8; i >= 0; --i) {
         h.press(L);
         assertEquals(i, c.menuIndex);
      }
      h.press(SOFT_R);
      assertEquals(2, c.phase);
      assertEquals(5, c.menuIndex);
      h.press(R);
      h.press(FIRE);
      assertEquals(25, c.phase);
      h.frames(3);
      h.press(SOFT_R);
      assertEquals(2, c.phase);
      assertEquals(6, c.menuIndex);
      assertEquals(0, c.aboutScroll);
      keys(h, L, 2);
      h.press(FIRE);
      assertEquals(9, c.phase);
      h.press(SOFT_R);
      assertEquals(2, c.phase);
      assertEquals(4, c.menuIndex);

      play(h);
      h.press(SOFT_L);
      keys(h, DOWN, 2);
      h.press(FIRE);
      assertEquals(15, c.phase);
      assertEquals(0, c.menuIndex);
      h.press(L);
      assertEquals(8, c.menuIndex);
      h.press(SOFT_R);
      assertEquals(10, c.phase);
      assertEquals(2, c.menuIndex);
   }
}
