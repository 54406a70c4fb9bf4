/*
 * Boots the game host and checks the start flow and the .epg loader. The first test follows the
 * splash (phase 50), the left soft key that turns sound on, and the main menu (phase 2). The
 * second defines Particle in a loader that deflates and re-inflates every resource, and compares
 * the images it loads with a plain load.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class BootTest {
   /**
    * Polls every 50 ms for up to 20 seconds, then asserts, so a timeout fails showing the phase
    * that was reached.
    */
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
      // Picks frameDelays[2] as the host's frame delay.
      c.efficiencyLevel = 2;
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

   /**
    * Reads byte by byte to -1, never relying on available().
    */
   static byte[] bytes(InputStream in) throws Exception {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for (int b = in.read(); b != -1; b = in.read()) {
         out.write(b);
      }
      return out.toByteArray();
   }

   /**
    * Particle reads an .epg through a loader whose streams are compressed, as in a packed MIDlet:
    * such a stream counts 1 byte available and reads in pieces.
    */
   @Test
   public void anEpgReadsWholeFromAStreamThatCountsLessThanItHolds() throws Exception {
      Host.boot();
      // Particle is defined by this loader rather than delegated, so its
      // getClass().getResourceAsStream goes through the override below.
      ClassLoader packed = new ClassLoader(BootTest.class.getClassLoader()) {
         protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (!name.equals("Particle")) {
               return super.loadClass(name, resolve);
            }
            // Returns a class already defined here, since defining the same name twice in one
            // loader throws.
            Class<?> c = findLoadedClass(name);
            if (c != null) {
               return c;
            }
            try {
               byte[] b = bytes(getParent().getResourceAsStream("Particle.class"));
               return defineClass(name, b, 0, b.length);
            } catch (Exception e) {
               throw new ClassNotFoundException(name, e);
            }
         }

         public InputStream getResourceAsStream(String name) {
            try {
               ByteArrayOutputStream out = new ByteArrayOutputStream();
               DeflaterOutputStream z = new DeflaterOutputStream(out);
               z.write(bytes(getParent().getResourceAsStream(name)));
               z.close();
               // Every resource is deflated whole, then handed back as an inflating stream.
               return new InflaterInputStream(new ByteArrayInputStream(out.toByteArray()));
            } catch (Exception e) {
               return null;
            }
         }
      };
      // This Particle is a different class from the test's own, so it is reached by reflection;
      // load is not public and needs setAccessible.
      Object p = packed.loadClass("Particle").getDeclaredConstructor().newInstance();
      java.lang.reflect.Method load = p.getClass().getDeclaredMethod("load", String.class);
      load.setAccessible(true);
      load.invoke(p, "img/hero.epg");
      // The cast works because Image comes from the parent loader, shared by both copies of
      // Particle.
      Image[] images = (Image[]) p.getClass().getMethod("getColumnMajorImages").invoke(p);
      Particle plain = new Particle();
      plain.load("img/hero.epg");
      Image[] expected = plain.getColumnMajorImages();
      // A non-empty result ensures the comparison loop checks something.
      assertTrue(expected.length > 0);
      assertEquals(expected.length, images.length);
      for (int i = 0; i < images.length; ++i) {
         assertEquals(expected[i].getWidth(), images[i].getWidth());
         assertEquals(expected[i].getHeight(), images[i].getHeight());
      }
   }
}
