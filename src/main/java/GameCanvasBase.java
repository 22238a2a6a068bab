import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Base of the game screen: runs the update and repaint loop, forwards keys and paints, and hands
 * over to its host once the screen asks to leave.
 */
public abstract class GameCanvasBase extends Canvas implements CommandListener, Runnable {
   /** Milliseconds between two ticks of the loop. */
   private static final int TICK = 45;

   protected MIDlet app;
   protected boolean running;
   private boolean paused;
   private long lastTick;
   private int heldAction;

   /** Keep the host and take the whole screen. */
   public void init(Object host) throws Exception {
      this.app = (MIDlet) host;
      this.setFullScreenMode(true);
   }

   /** Advance the game by {@code dt} milliseconds with the game action of the held key. */
   public abstract void update(int dt, int dir);

   /** Draw the current screen. */
   public abstract void paintScreen(Graphics g);

   /** A key went down. */
   public abstract void keyDown(int keyCode, int gameAction);

   /** A key went up. */
   public abstract void keyUp(int keyCode, int gameAction);

   /** Whether the screen asked to leave. */
   public abstract boolean isExitRequested();

   /** The loop: update, repaint, wait a tick; ends on onStop or hands over on an exit request. */
   public void run() {
      this.running = true;
      this.onShow();
      while (this.running && !this.isExitRequested()) {
         if (!this.paused) {
            long now = System.currentTimeMillis();
            int dt = (int) (now - this.lastTick);
            this.lastTick = now;
            this.update(dt, this.heldAction);
         }

         this.repaint();
         this.serviceRepaints();
         try {
            Thread.sleep(TICK);
         } catch (InterruptedException e) {
         }
      }

      if (this.running) {
         this.running = false;
         ((GameHost) this.app).exitGame();
      }
   }

   /** The base has no command of its own. */
   public void commandAction(Command command, Displayable displayable) {
   }

   /** Paint through the game's own drawing. */
   protected void paint(Graphics g) {
      this.paintScreen(g);
   }

   /** Forward a key press with its game action. */
   protected void keyPressed(int keyCode) {
      this.heldAction = this.getGameAction(keyCode);
      this.keyDown(keyCode, this.heldAction);
   }

   /** Forward a key release with its game action. */
   protected void keyReleased(int keyCode) {
      this.heldAction = 0;
      this.keyUp(keyCode, this.getGameAction(keyCode));
   }

   /** The canvas is shown again. */
   protected void showNotify() {
      this.onResume();
   }

   /** The host pauses the program. */
   public void onPause() {
      this.pause();
   }

   /** Restart the tick clock, so time spent away does not reach update at once. */
   public void onShow() {
      this.lastTick = System.currentTimeMillis();
   }

   /** Go on after a pause. */
   public void onResume() {
      this.paused = false;
      this.onShow();
   }

   /** End the loop. */
   public void onStop() {
      this.running = false;
   }

   /** Stop the updates until onResume. */
   public void pause() {
      this.paused = true;
   }

   /** Whether the updates are stopped. */
   public boolean isPaused() {
      return this.paused;
   }
}
