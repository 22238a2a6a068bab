/**
 * What the game screen calls on the program that hosts it.
 */
public interface GameHost {
   /** The screen asked to leave: end the program. */
   void exitGame();
}
