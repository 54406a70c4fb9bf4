/*
 * Creates the game canvas for this MIDlet, shows it full-screen and runs it on its own thread from
 * the constructor, which leaves startApp and pauseApp with nothing to do; destroyApp releases the
 * canvas's sound.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GhoxApp extends MIDlet {
   private GameScreen2 canvas = new GameScreen2(this);
   private Display display;
   private Thread gameThread;

   protected void destroyApp(boolean unconditional) {
      this.canvas.releaseSound();
      this.gameThread = null;
   }

   protected void pauseApp() {
      ;
   }

   protected void startApp() {
      ;
   }

   public GhoxApp() {
      this.display = Display.getDisplay(this);
      this.display.setCurrent(this.canvas);
      this.canvas.setFullScreenMode(true);
      this.gameThread = new Thread(this.canvas);
      this.gameThread.start();
   }
}
