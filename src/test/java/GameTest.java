/*
 * Tests the game end to end: GameTestSupport boots the real GameMIDlet in a headless emulator, and
 * each test drives its race screen through the menus and keys. Some tests let the screen's own
 * loop thread run and poll for results with waitFor. Others first call stopLoop and then advance
 * the game themselves in 50 ms steps, so counts of ticks become exact game times. Private state
 * such as state, track and racePhase is read by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;

/** The game's jobs, played through the real program. */
public class GameTest extends GameTestSupport {
   /** The mode menu comes first, and Back on it ends the program. */
   @Test
   public void startShowsModeMenuAndBackEnds() throws Exception {
      List menu = this.waitForList(2);
      assertEquals("Single race", menu.getString(0));
      assertEquals("Championship", menu.getString(1));
      // Back is sent straight to commandAction, as the phone would send it; the end shows as the
      // emulator's current MIDlet changing and the loop flag dropping to false.
      this.canvas.commandAction(RaceCanvas.backCommand, menu);
      waitFor(() -> MIDletBridge.getCurrentMIDlet() != this.midlet);
      assertFalse(this.canvas.running);
   }

   /** A single race: three tracks with their icons, the picked one's info screen, then the race. */
   @Test
   public void singleRaceGoesFromTrackMenuToInfoToRace() throws Exception {
      this.choose(this.waitForList(2), 0);
      List tracks = this.waitForList(3);
      for (int i = 0; i < 3; ++i) {
         // Entry i must end with text i+1, so the three track names are texts 1 to 3; endsWith
         // allows anything in front of the name.
         assertTrue(tracks.getString(i).endsWith(GameMIDlet.getString(i + 1)));
         assertNotNull(tracks.getImage(i));
      }
      this.choose(tracks, 2);
      waitFor(() -> this.current() == this.canvas);
      waitFor(() -> this.intField("state") == 1);
      // Entry 2 gives track 3, so tracks are numbered from 1.
      assertEquals(3, this.intField("track"));
      this.canvas.keyDown(Canvas.KEY_NUM5, 0);
      waitFor(() -> this.intField("state") == 2);
      assertEquals(0, this.intField("racePhase"));
   }

   /** A race: countdown, the clock, three laps, the finish, the results and the exit on a key. */
   @Test
   public void raceRunsThreeLapsToResultsAndExit() throws Exception {
      this.choose(this.waitForList(2), 0);
      this.choose(this.waitForList(3), 0);
      waitFor(() -> this.intField("state") == 1);
      // Without this, the live loop would also call update, and the tick counts below would no
      // longer be exact.
      this.stopLoop();
      this.canvas.keyDown(Canvas.KEY_NUM5, 0);
      this.stepUntilState(2, 30);
      // 80 ticks are 4000 ms after the race screen appears, and the countdown is still running; 2
      // more ticks (4100 ms) start the clock.
      this.step(80);
      assertEquals(0, this.intField("racePhase"));
      this.step(2);
      assertEquals(1, this.intField("racePhase"));
      // 20 ticks of 50 ms add up to 1000 ms, which shows as one second.
      this.step(20);
      assertEquals(1, this.intField("seconds"));
      int lap = this.ints("carLap")[0];
      int laps = 0;
      // The cap of 40000 ticks (2000 s of game time) stops a race that never finishes; the loop
      // ends as soon as the phase leaves 1.
      for (int i = 0; i < 40000 && this.intField("racePhase") == 1; ++i) {
         this.step(1);
         if (this.ints("carLap")[0] != lap) {
            lap = this.ints("carLap")[0];
            ++laps;
         }
      }
      // Three changes that end at lap 3 mean the player's lap counter started at 0.
      assertEquals(3, laps);
      assertEquals(3, lap);
      assertEquals(2, this.intField("racePhase"));
      this.stepUntilState(4, 400);
      assertFalse(this.canvas.isExitRequested());
      this.canvas.keyDown(Canvas.KEY_NUM5, 0);
      assertTrue(this.canvas.isExitRequested());
   }

   /** A championship: tracks 1 to 3 in order, the score adds up, and a new start resumes the save. */
   @Test
   public void championshipAddsUpThreeTracksAndResumesAfterRestart() throws Exception {
      this.choose(this.waitForList(2), 1);
      waitFor(() -> this.intField("state") == 1);
      this.stopLoop();
      int total = 0;
      for (int track = 1; track <= 3; ++track) {
         assertEquals(track, this.intField("track"));
         this.canvas.keyDown(Canvas.KEY_NUM5, 0);
         this.stepUntilState(2, 30);
         this.stepUntilState(4, 40000);
         total += this.canvas.bonusScore();
         assertEquals(total, this.intField("totalBonus"));
         // Mid-championship the shown bonus stays 0 even though totalBonus has grown.
         assertEquals(0, this.canvas.getBonus());
         if (track == 1) {
            // The emulator keeps its record stores across the restart, so the next pass finds
            // track 2 waiting.
            this.restart();
            waitFor(() -> this.intField("state") == 1);
            this.stopLoop();
         } else {
            // On the results screen a key moves on to the next track's info; after the third track
            // it asks to exit instead.
            this.canvas.keyDown(Canvas.KEY_NUM5, 0);
            if (track < 3) {
               this.stepUntilState(1, 10);
            }
         }
      }
      assertTrue(this.canvas.isExitRequested());
      assertEquals(total, this.canvas.getBonus());
   }

   /** A race hidden mid-way stops its clock and goes on once shown again. */
   @Test
   public void hiddenRacePausesAndGoesOnWhenShown() throws Exception {
      this.choose(this.waitForList(2), 0);
      this.choose(this.waitForList(3), 0);
      waitFor(() -> this.intField("state") == 1);
      this.canvas.keyDown(Canvas.KEY_NUM5, 0);
      waitFor(() -> this.intField("state") == 2);
      Display.getDisplay(this.midlet).setCurrent(new Form("Call"));
      waitFor(() -> this.canvas.isPaused());
      // The pause lets a loop tick already under way finish, so raceTimer is read once it has
      // settled.
      Thread.sleep(100);
      int timer = this.intField("raceTimer");
      Thread.sleep(1000);
      assertEquals(timer, this.intField("raceTimer"));
      Display.getDisplay(this.midlet).setCurrent(this.canvas);
      waitFor(() -> this.intField("raceTimer") > timer);
      // Under 500 ms shows that the second spent hidden never reached update, because resuming
      // restarts the tick clock.
      assertTrue(this.intField("raceTimer") - timer < 500);
   }

   /** A rejected vibration turns vibration off until it is turned on again. */
   @Test
   public void rejectedVibrationTurnsVibrationOff() throws Exception {
      this.waitForList(2);
      this.stopLoop();
      Device device = DeviceFactory.getDevice();
      final int[] calls = new int[1];
      DeviceFactory.setDevice(new J2SEDevice() {
         public boolean vibrate(int duration) {
            ++calls[0];
            throw new IllegalStateException();
         }
      });
      try {
         Display display = Display.getDisplay(this.midlet);
         VibrationUtil.vibrate(display, 100);
         VibrationUtil.vibrate(display, 100);
         // Only the first vibrate reached the device; the rejection turned vibration off for the
         // second call.
         assertEquals(1, calls[0]);
         VibrationUtil.setVibrationEnabled(true);
         VibrationUtil.vibrate(display, 100);
         assertEquals(2, calls[0]);
      } finally {
         // The real device and vibration are restored even if an assertion fails, so later tests
         // start clean.
         DeviceFactory.setDevice(device);
         VibrationUtil.setVibrationEnabled(true);
      }
   }
}
