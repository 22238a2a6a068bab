import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's sounds, one player each; a sound that can't be made or played is skipped.
 */
public class Sounds {
   private static final String[] FILES = {"/finish.wav", "/overtaken.wav", "/win.wav", "/lose.wav"};
   private static Player[] players = new Player[FILES.length];

   /** Create and prefetch a player for every sound. */
   public static void prepare() {
      release();
      for(int i = 0; i < FILES.length; ++i) {
         try {
            InputStream in = Sounds.class.getResourceAsStream(FILES[i]);
            Player player = Manager.createPlayer(in, "audio/x-wav");
            player.prefetch();
            players[i] = player;
         } catch (Exception e) {
         }
      }
   }

   /** Play the sound of the finish line. */
   public static void playFinish() {
      play(0);
   }

   /** Play the sound of being overtaken. */
   public static void playOvertaken() {
      play(1);
   }

   /** Play the sound of a won race. */
   public static void playWin() {
      play(2);
   }

   /** Play the sound of a lost race. */
   public static void playLose() {
      play(3);
   }

   /** Start one sound from its beginning. */
   private static void play(int index) {
      Player player = players[index];
      if (player != null) {
         try {
            player.stop();
            player.setMediaTime(0);
            player.start();
         } catch (Exception e) {
         }
      }
   }

   /** Stop whatever plays. */
   public static void stop() {
      for(int i = 0; i < FILES.length; ++i) {
         if (players[i] != null) {
            try {
               players[i].stop();
            } catch (Exception e) {
            }
         }
      }
   }

   /** Close all players. */
   public static void release() {
      for(int i = 0; i < FILES.length; ++i) {
         if (players[i] != null) {
            players[i].close();
            players[i] = null;
         }
      }
   }
}
