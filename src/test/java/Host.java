import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GhoxApp once per JVM in MicroEmulator's headless mode, as the host starts it, and makes
 * canvases that a test drives frame by frame. The host's own canvas is kept paused between uses,
 * so that only the test's canvas moves.
 */
class Host {
   static GhoxApp midlet;
   static GameScreen2 hostCanvas;
   GameScreen2 canvas;
   Image image;
   Graphics g;

   static synchronized GameScreen2 boot() throws Exception {
      if (midlet == null) {
         System.setProperty("java.awt.headless", "true");
         Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "240", "320", "GhoxApp" });
         for (int i = 0; i < 100 && hostCanvas == null; ++i) {
            Thread.sleep(50);
            midlet = (GhoxApp) MIDletBridge.getCurrentMIDlet();
            hostCanvas = midlet == null ? null : (GameScreen2) Display.getDisplay(midlet).getCurrent();
         }
      }
      return hostCanvas;
   }

   /** A fresh canvas of the running MIDlet, with empty record stores and the sound on. */
   Host() throws Exception {
      boot().paused = true;
      String[] stores = RecordStore.listRecordStores();
      for (int i = 0; stores != null && i < stores.length; ++i) {
         RecordStore.deleteRecordStore(stores[i]);
      }
      GameScreen2.soundOn = 1;
      canvas = new GameScreen2(midlet);
      image = Image.createImage(240, 320);
      g = image.getGraphics();
   }

   void frames(int n) {
      for (int i = 0; i < n; ++i) {
         canvas.paint(g);
      }
   }

   /** Through the splash (the soft key chooses the sound) and the title to the main menu. */
   Host menu(int soundKey) {
      press(soundKey);
      until(1, 100);
      frames(32);
      press(GameScreen2.KEY_FIRE);
      until(2, 0);
      return this;
   }

   /** Menu entry 0 without a save: the story, # to the hero choice, fire to the map at stage 3. */
   Host toMap() {
      press(GameScreen2.KEY_FIRE);
      press(35);
      press(GameScreen2.KEY_FIRE);
      until(3, 0);
      frames(6);
      return this;
   }

   /** Fire on the map of stage 3, "no" to the tutorial, the level load and its opening fade. */
   Host toPlay() {
      press(GameScreen2.KEY_FIRE);
      press(GameScreen2.KEY_RIGHT);
      press(GameScreen2.KEY_FIRE);
      until(5, 200);
      frames(15);
      return this;
   }

   /** Record 1 of a store, read as ints. */
   static int[] record(String store, int n) throws Exception {
      RecordStore rs = RecordStore.openRecordStore(store, false);
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
      rs.closeRecordStore();
      int[] a = new int[n];
      for (int i = 0; i < n; ++i) {
         a[i] = in.readInt();
      }
      return a;
   }

   /** The colour of a pixel of the last frame. */
   int pixel(int x, int y) {
      int[] rgb = new int[1];
      image.getRGB(rgb, 0, 1, x, y, 1, 1);
      return rgb[0];
   }

   /** Presses a key, runs a frame and releases it. */
   void press(int key) {
      canvas.keyPressed(key);
      frames(1);
      canvas.keyReleased(key);
   }

   /** Runs frames until the phase is reached; fails after max frames. */
   void until(int phase, int max) {
      for (int i = 0; i < max && canvas.phase != phase; ++i) {
         frames(1);
      }
      if (canvas.phase != phase) {
         throw new AssertionError("phase " + canvas.phase + " where " + phase + " was awaited");
      }
   }
}
