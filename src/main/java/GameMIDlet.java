import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The program's start: creates the race screen, shows it and runs its loop; also holds the
 * game's texts.
 */
public class GameMIDlet extends MIDlet implements GameHost {
   /** The game's texts, by the index that RaceCanvas asks for. */
   private static final String[] TEXTS = {
      "Racing",
      "Green Valley",
      "Red Canyon",
      "Snow Pass",
      "Press any key",
      "Track info",
      "Race %d",
      "Single race",
      "Championship",
      "Results",
      "Back",
      "Time",
      "Position",
      "Total score",
      "Loading...",
      "Lap %d",
      "Last lap!",
      "",
      "",
      "You won!",
      "Surface:",
      "asphalt",
      "snow",
      "Difficulty:",
      "easy",
      "medium",
      "hard",
      "Finished!"
   };

   private RaceCanvas canvas;

   /** Text number {@code index} of the game. */
   public static String getString(int index) {
      return TEXTS[index];
   }

   /** First start: build the screen at the mode menu and start its loop; later: show it again. */
   protected void startApp() throws MIDletStateChangeException {
      if (this.canvas == null) {
         this.canvas = new RaceCanvas();
         try {
            this.canvas.init(this);
         } catch (Exception e) {
            throw new MIDletStateChangeException(e.toString());
         }

         this.canvas.setState(5);
         Display.getDisplay(this).setCurrent(this.canvas);
         new Thread(this.canvas).start();
      } else {
         Display.getDisplay(this).setCurrent(this.canvas);
      }
   }

   /** The phone paused the program: back to the mode menu. */
   protected void pauseApp() {
      this.canvas.onPause();
   }

   /** The program ends: stop the loop. */
   protected void destroyApp(boolean unconditional) {
      if (this.canvas != null) {
         this.canvas.onStop();
      }
   }

   /** The screen asked to leave: end the program. */
   public void exitGame() {
      this.destroyApp(true);
      this.notifyDestroyed();
   }
}
