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
