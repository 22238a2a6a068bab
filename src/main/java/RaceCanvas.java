/*
 * Runs a pseudo-3D racing screen on a 176 by 182 canvas. update and paintScreen switch on state (0
 * loading, 1 track info, 2 race, 3 track list, 4 results, 5 mode list), and setState always passes
 * through state 0 while stateProgress climbs to 100. A stage is 300 segments of heading, height
 * and roadside objects. updateRace moves the player (index 0) and two recycled rivals in fixed
 * point, 128 units per segment. drawGame projects up to 14 strips ahead and paints them far to
 * near, and the HUD band repaints only what changed. Championship progress is one record-store
 * record, read in init and written at the finish.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

/**
 * Race screen: builds the pseudo-3D track, runs the player and rival cars,
 * draws the road, sprites and HUD, handles the track and mode menus and
 * keeps the championship progress in a record store.
 */
public class RaceCanvas extends GameCanvasBase {
   private GameHost midlet;
   /**
    * Set when a list's back command or the results screen ends play; the host reads it through
    * isExitRequested.
    */
   private boolean exitRequested = false;

   /**
    * Milliseconds since the player last crossed the line; reset on each crossing and formatted
    * into the lap message.
    */
   private int lapTicks;

   /**
    * The race clock is kept as minutes, seconds and this millisecond remainder (0 to 999), and
    * advanceTime moves it only while racePhase is 1.
    */
   private int msRemainder;

   private int seconds;

   private int minutes;

   /**
    * Clock values from before the last advanceTime call; drawTimer repaints the digits only when
    * they differ from the current ones.
    */
   private int prevSeconds;

   private int prevMinutes;

   /**
    * True once drawTrackInfo has painted the banner and title; later frames repaint only the panel
    * below the banner.
    */
   private boolean infoDrawn;
   private boolean dirty;
   private boolean raceDone = false;
   private boolean resumeFlag = false;
   /**
    * Set by loadRecord from the stored flag when an intact record exists; init copies it into
    * menuPending and resumeAvailable.
    */
   private boolean hasSave = false;
   /**
    * Championship score: bonusScore is added at each finish, the total is reset when a
    * championship starts, and it is saved with the record.
    */
   private int totalBonus;
   private boolean finishing = false;

   /**
    * Text layout state shared by beginText, appendText, wrapLine and drawText: up to 80 wrapped
    * lines, each with a colour index for setColorIndex.
    */
   private Font font;
   private int[] lineColors = new int[80];
   private int textWidth;
   private int clipHeight;
   private int lineCount = 0;
   private String[] lines = new String[80];
   private int pendingCount = 0;
   private int linesPerPage = 2;
   /**
    * scrollPos runs from 0 to scrollMax in milliseconds; scrollMax is 0 when the text fits, so no
    * scrolling happens then.
    */
   private int scrollPos;
   private int scrollMax;
   /**
    * Painters lay out their text while this is false and draw it once it is true, so the frame
    * that lays text out does not show it.
    */
   private boolean textReady = false;

   private String infoText;

   /**
    * Vertical shift of the player sprite from the change of slope under the car, computed in
    * drawRoad.
    */
   private int carBob;
   /**
    * Milliseconds left for the lap message; while it is above 0, showInfo ignores new messages.
    */
   private int infoTimer;
   /**
    * 1 for a single race, 2 for a championship over tracks 1 to 3.
    */
   private int gameType = 1;
   /**
    * Race place, starting at 20 and moved by checkOvertake; currentPosition clamps it to 1..20 for
    * display and scoring.
    */
   private int position;
   /**
    * Milliseconds before the next vibration is allowed.
    */
   private int vibrateCooldown = 0;
   /**
    * Track number, 1 to 3 during play; keyDown sets 4 when a championship is complete, which
    * getBonus checks.
    */
   private int track;
   /**
    * Free-running timers that wrap at one and six seconds; they drive the message blink and the
    * scrolling prompt.
    */
   private int animTick1000 = 0;
   private int animTick6000 = 0;
   /**
    * resumeAvailable is true while a saved championship can be continued, and onResume consumes
    * it. menuPending is only stored here and exposed through isMenuPending.
    */
   private boolean menuPending = false;
   private boolean resumeAvailable = false;
   /**
    * Current screen for update and paintScreen; while state is 0, nextState is the screen being
    * loaded.
    */
   private int state;
   private int nextState;
   /**
    * Height of the font last chosen by setFontSmall or setFontMedium.
    */
   private int lineHeight;
   private boolean listNeedsRefresh;
   /**
    * Per-car arrays use index 0 for the player and 1, 2 for the rivals. carPos runs along the
    * track with 128 units per segment. carOffset is sideways, kept within -16384..16384, so
    * carOffset >> 7 gives a lane value of -128..128.
    */
   private int[] carOffset;
   private int[] carPos;
   private boolean[] rivalBehind;
   /**
    * Sideways speed; each tick updateCar moves it toward targetLateralSpeed by a step set by grip.
    */
   private int[] lateralSpeed;
   private int[] targetLateralSpeed;
   /**
    * Steering in 1/128 degree, clamped to -700..700; negative steers left.
    */
   private int[] carSteer;
   private int[] carSpeed;
   private int[] carSegment;
   /**
    * First segment not yet checked for piles by the player.
    */
   private int[] carLookahead;
   /**
    * Line crossings of the player, starting at -1 so that the first crossing from the grid makes
    * it 0; rivals stay at -1.
    */
   private int[] carLap;
   /**
    * Offset and position from before this tick's move; handleCollisions uses them to tell whether
    * two cars met side by side or end to end.
    */
   private int[] prevOffset;
   private int[] carPrevPos;
   /**
    * Nominal top speed. updateCar caps at 120% of it, and checkOvertake shifts the rivals' values
    * by 256 per pass.
    */
   private int[] carMaxSpeed;
   /**
    * Rival sprite anchor (bottom centre), frame and strip index, filled by drawRoad whenever
    * carVisible is set.
    */
   private int[] carScreenX;
   private int[] carScreenY;
   private int[] carSpriteIdx;
   private int[] carStrip;
   private boolean[] carVisible;
   /**
    * Values last painted in the HUD band, compared against the current ones to skip repaints.
    */
   private int lastSpeedDrawn;
   private int lastPositionDrawn;
   private int lastLap;
   /**
    * Milliseconds in the current state, capped at 20000; stateProgress is the loading percentage
    * shown by drawProgressBar.
    */
   private int stateTimer = 0;
   private int stateProgress = 0;

   /**
    * Up to three knocked piles: position in 1/32 pixel, velocity, an active flag, and a ring index
    * for the next slot.
    */
   private int[] flyingPileVx;
   private int[] flyingPileVy;
   private boolean[] flyingPileActive;
   private int[] flyingPileX;
   private int[] flyingPileY;
   private int flyingPileIndex;
   /**
    * Sprite sheets; most are created lazily in loadStage and several are dropped by releaseImages.
    */
   private Image numbersImage;
   private Image horizonImage;
   private Image playerCarImage;
   private Image pileImage;
   private Image speedbarImage;
   private Image dustImage;
   private Image opponentImage;
   private Image countdownImage;
   private Image[] trackIcons;
   private Image trackPreview;
   /**
    * Snowflake positions in 1/128 pixel, and speeds of 3 to 5.
    */
   private int[] snowX;
   private int[] snowY;
   private int[] snowSpeed;
   /**
    * Milliseconds in the current racePhase, capped at 16000. racePhase is 0 during the countdown,
    * 1 while racing and 2 after the finish.
    */
   private int raceTimer;
   private boolean snowing;
   /**
    * Left x of the horizon tile; drawRoad keeps it in 0..image width.
    */
   private int horizonOffset = 0;

   /**
    * Per-segment track data: heading in 1/128 degree within 0..46079, height, and an object code
    * (0 none, 5 and 6 curve signs, 7 and 8 piles, 9 at segment 0).
    */
   private int[] trackCurve;
   private int[] trackHeight;
   private int[] trackObjects;
   /**
    * Three dust clouds: offset from the car, and a timer that starts at 1024 and decays by 3 per
    * millisecond.
    */
   private int[] dustX;
   private int[] dustY;
   private int[] dustTimer;
   private int dustIndex;
   private int lastSeg;
   /**
    * Near-edge x, y, lift and object code of each strip, filled by drawRoad for drawRoadObject.
    */
   private int[] roadLeftX;
   private int[] roadRightX;
   private int[] roadY;
   private int[] roadObj;
   private int[] roadLift;
   /**
    * Index of the farthest strip built in the last drawRoad; drawGame paints from it down to 0.
    */
   private int maxSeg = 0;
   /**
    * Eleven ints per strip for 14 strips, written by setStrip and read by drawSegment.
    */
   private int[] stripData;
   private int racePhase;
   private int ratio = 16896;
   /**
    * Sine for 0..90 degrees in steps of one degree, scaled so the 90 degree entry is about 256.
    */
   private int[] sineTable;
   /**
    * firstFrame makes drawSky fill the top band once; fullRedraw makes every HUD element paint on
    * the next drawHud.
    */
   private boolean firstFrame;
   private boolean fullRedraw;
   /**
    * Screen y of the top of the farthest road strip; drawSky hides horizon rows below it.
    */
   private int roadTop = 121;
   /**
    * Driving keys held down, set in keyDown and cleared in keyUp and onResume.
    */
   private boolean steerLeft;
   private boolean steerRight;
   private boolean braking;
   private boolean accelerating;
   /**
    * Next segment that addCurve or addSlope writes.
    */
   private int buildIndex;
   /**
    * horizonY is the screen row where the projected depth runs out; skyHeight is the height of the
    * top HUD band.
    */
   private int horizonY;
   private int trackLength;
   private int skyHeight;

   /**
    * Shared generator, seeded from the clock in init.
    */
   private static Random random;
   private List menuList = null;
   public static Command backCommand;
   private boolean resultPending = false;


   /**
    * Initialize canvas state, allocate all arrays, create the menu command, build the sine table and try to restore a saved championship.
    */
   public void init(Object host) throws Exception {
      super.init(host);
      // stripData holds 14 strips of 11 ints, the track arrays hold the 300 segments set in
      // loadStage, and every car array has three slots.
      this.stripData = new int[154];
      this.dustX = new int[3];
      this.dustY = new int[3];
      this.dustTimer = new int[3];
      this.trackCurve = new int[300];
      this.trackObjects = new int[300];
      this.trackHeight = new int[300];
      this.roadY = new int[14];
      this.roadLeftX = new int[14];
      this.roadRightX = new int[14];
      this.roadObj = new int[14];
      this.roadLift = new int[14];
      this.snowX = new int[16];
      this.snowY = new int[16];
      this.snowSpeed = new int[16];
      this.carOffset = new int[3];
      this.carPos = new int[3];
      this.lateralSpeed = new int[3];
      this.targetLateralSpeed = new int[3];
      this.carSteer = new int[3];
      this.carSpeed = new int[3];
      this.carLap = new int[3];
      this.prevOffset = new int[3];
      this.carPrevPos = new int[3];
      this.carMaxSpeed = new int[3];
      this.carSegment = new int[3];
      this.carLookahead = new int[3];
      this.carScreenX = new int[3];
      this.carScreenY = new int[3];
      this.carSpriteIdx = new int[3];
      this.carStrip = new int[3];
      this.rivalBehind = new boolean[3];
      this.carVisible = new boolean[3];
      this.flyingPileX = new int[3];
      this.flyingPileY = new int[3];
      this.flyingPileVx = new int[3];
      this.flyingPileVy = new int[3];
      this.flyingPileActive = new boolean[3];
      random = new Random(System.currentTimeMillis());
      this.sineTable = new int[91];
      this.midlet = (GameHost) host;
      backCommand = new Command(GameMIDlet.getString(10), Command.BACK, 2);
      // Builds the table by rotating the pair (cos, sin) in Q15. step computes to 571, so each
      // pass turns the pair by one table entry. Updating sin with the already updated cos keeps
      // the length from growing. The >> 7 stores values from 0 up to about 256.
      int one = 32768;
      int shift = 15;
      int fullCircle = 360;
      int sin = 0;
      int cos = one;
      int step = 2 * one * 31415 / fullCircle / 10000;

      // incremental rotation fills the first quadrant of the sine table
      for(int deg = 0; deg <= 90; ++deg) {
         this.sineTable[deg] = sin >> 7;
         cos -= sin * step >> shift;
         sin += cos * step >> shift;
      }

      // Any failure while reading the store leaves hasSave false, so the game starts without a
      // resume offer.
      try {
         this.loadRecord("ChampionshipSave");
      } catch (Exception e) {
      }

      if (this.hasSave) {
         this.menuPending = true;
         this.resumeAvailable = true;
      } else {
         this.menuPending = false;
         this.resumeAvailable = false;
      }

   }

   /** Handle the track and mode menus and then transition into the next {@code state}. */
   public synchronized void commandAction(Command command, Displayable displayable) {
      // Reacts only to commands from menuList. In state 3 the selected row picks track 1 to 3 and
      // moves to the track info screen. In state 5, row 0 goes to the track list for a single
      // race, and row 1 starts a championship at track 1 with the score reset. setState puts this
      // canvas back on the display.
      super.commandAction(command, displayable);
      Display display = Display.getDisplay(this.app);
      if (displayable == this.menuList) {
         if (this.state == 3) {
            List current = (List)display.getCurrent();
            this.listNeedsRefresh = false;
            // backCommand is a BACK command and leaves the canvas. Choosing an
            // item in the implicit list arrives as any other command.
            if (command == backCommand) {
               this.exitRequested = true;
               this.menuPending = false;
            } else {
               switch(current.getSelectedIndex()) {
               case 0:
                  this.track = 1;
                  this.setState(1);
                  break;
               case 1:
                  this.track = 2;
                  this.setState(1);
                  break;
               case 2:
                  this.track = 3;
                  this.setState(1);
                  break;
               default:
                  break;
               }
            }
         } else if (this.state == 5) {
            List current = (List)display.getCurrent();
            this.listNeedsRefresh = false;
            if (command == backCommand) {
               this.exitRequested = true;
               this.menuPending = false;
            } else {
               switch(current.getSelectedIndex()) {
               case 0:
                  this.gameType = 1;
                  this.setState(3);
                  break;
               case 1:
                  this.totalBonus = 0;
                  this.track = 1;
                  this.gameType = 2;
                  this.setState(1);
                  break;
               default:
                  break;
               }
            }
         }
      }

   }

   /** Sine table helper: signed sine in degrees scaled by table precision. */
   public int sinDeg(int degrees) {
      // Adding 720 keeps the modulus non-negative for inputs down to -720, and the quadrant then
      // picks a mirrored or negated entry. Example: -30 becomes 330, in the last quadrant, so the
      // result is -sineTable[30].
      int angle = (degrees + 720) % 360;
      int result;
      if (angle < 90) {
         result = this.sineTable[angle];
      } else if (angle < 180) {
         result = this.sineTable[180 - angle];
      } else if (angle < 270) {
         result = -this.sineTable[angle - 180];
      } else {
         result = -this.sineTable[360 - angle];
      }

      return result;
   }

   /** Cosine counterpart of {@link #sinDeg(int)} (phase‑shifted sine table). */
   public int cosDeg(int degrees) {
      // Reads the table at 90 minus the angle, with the sign by quadrant. Example: 120 degrees
      // gives -sineTable[30].
      int angle = (degrees + 720) % 360;
      int result;
      if (angle < 90) {
         result = this.sineTable[90 - angle];
      } else if (angle < 180) {
         result = -this.sineTable[angle - 90];
      } else if (angle < 270) {
         result = -this.sineTable[270 - angle];
      } else {
         result = this.sineTable[angle - 270];
      }

      return result;
   }

   /** Fixed‑point sine of an angle in 1/128 degrees, interpolated between table entries. */
   public int sinFixed(int angle) {
      // The angle is in 1/128 degree, so 46080 is a full turn; one addition makes inputs from
      // -46080 upward non-negative.
      if (angle < 0) {
         angle += 46080;
      }

      // Blends the two neighbouring whole degrees linearly. Example: 3904 is degree 30 plus
      // 64/128, giving (64 * sinDeg(30) + 64 * sinDeg(31)) >> 1. The weights sum to 128, and the
      // >> 1 leaves a peak of about 128 * 256 / 2 = 16384.
      int fraction = angle % 128;
      int degrees = angle >> 7;
      int nextDegrees = (degrees + 1) % 360;
      return (128 - fraction) * this.sinDeg(degrees) + fraction * this.sinDeg(nextDegrees) >> 1;
   }

   /** Fixed‑point cosine counterpart of {@link #sinFixed(int)}. */
   public int cosFixed(int angle) {
      // Same interpolation as sinFixed, over cosDeg.
      if (angle < 0) {
         angle += 46080;
      }

      int fraction = angle % 128;
      int degrees = angle >> 7;
      int nextDegrees = (degrees + 1) % 360;
      return (128 - fraction) * this.cosDeg(degrees) + fraction * this.cosDeg(nextDegrees) >> 1;
   }

   /** Key press: skips text, advances screens, or sets the driving flags during the race. */
   public synchronized void keyDown(int keyCode, int gameAction) {
      // Any key first jumps a scrolling text to its end, then acts according to the state.
      if (this.textReady && this.scrollMax > this.scrollPos) {
         this.scrollPos = this.scrollMax;
      }

      // On the track info screen any key starts loading the race.
      if (this.state == 1) {
         this.setState(2);
      } else if (this.state == 4) {
         this.finishing = true;
         if (this.gameType == 1) {
            this.exitRequested = true;
            this.menuPending = false;
         } else if (this.track >= 3) {
            this.track = 4;
            this.exitRequested = true;
            this.menuPending = false;
         } else {
            ++this.track;
            this.setState(1);
         }
      } else if (this.state == 2) {
         // While racing only the driving flags change; updateCar reads them each tick until keyUp
         // clears them.
         if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
            this.accelerating = true;
         }

         if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.DOWN) {
            this.braking = true;
         }

         if (keyCode == Canvas.KEY_NUM3 || keyCode == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT) {
            this.steerRight = true;
         }

         if (keyCode == Canvas.KEY_NUM1 || keyCode == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT) {
            this.steerLeft = true;
         }
      }

   }

   /** Release corresponding controls used during the active driving state. */
   public void keyUp(int keyCode, int gameAction) {
      // Flags are cleared whatever the state, so a key released after the race has ended does not
      // stay held into the next one.
      if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
         this.accelerating = false;
      }

      if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.DOWN) {
         this.braking = false;
      }

      if (keyCode == Canvas.KEY_NUM3 || keyCode == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT) {
         this.steerRight = false;
      }

      if (keyCode == Canvas.KEY_NUM1 || keyCode == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT) {
         this.steerLeft = false;
      }

   }

   /**
    * Append {@code count} segments that gradually turn by {@code degrees}.
    * This writes into {@code trackCurve}, advancing {@code buildIndex}.
    */
   public void addCurve(int count, int degrees) {
      // Continues from the last heading written, or from 0 at the start of the track.
      int base = 0;
      int turn = degrees << 7;
      if (this.buildIndex > 0) {
         base = this.trackCurve[this.buildIndex - 1];
      }

      // Spreads the turn evenly over the segments. Example: with base 0, addCurve(10, 25) writes
      // 320, 640, ... up to 3200, which is 25 degrees in 1/128 degree. Adding 184320 (four full
      // turns) before the modulus keeps negative values in range, so a first entry of -128 becomes
      // 45952.
      for(int i = 0; i < count; ++i) {
         this.trackCurve[this.buildIndex + i] = base + turn * (i + 1) / count;
         this.trackCurve[this.buildIndex + i] = (this.trackCurve[this.buildIndex + i] + 184320) % 46080;
      }

      this.buildIndex += count;
   }

   /** Mark objects along the track using a simple start/step layout. */
   public void setObjects(int start, int count, int step, int type) {
      // Segments wrap modulo trackLength, so a start down to -trackLength still lands in range;
      // trackLength must already be set.
      for(int i = 0; i < count; i += step) {
         int seg = (i + start + this.trackLength) % this.trackLength;
         this.trackObjects[seg] = type;
      }

   }

   /** Similar to {@link #addCurve(int,int)} but builds the track elevation profile instead. */
   public void addSlope(int count, int rise) {
      // Heights are cumulative: each call ramps from the last written height by rise * 128 over
      // count segments.
      int base = 0;
      int delta = rise << 7;
      if (this.buildIndex > 0) {
         base = this.trackHeight[this.buildIndex - 1];
      }

      for(int i = 0; i < count; ++i) {
         this.trackHeight[this.buildIndex + i] = base + delta * (i + 1) / count;
      }

      this.buildIndex += count;
      // Smoothing runs once, when the last of the 300 segments is written, so applySlopes has to
      // cover the whole track exactly (12 calls of 25 segments).
      if (this.buildIndex == this.trackLength) {
         this.smoothTrack();
      }

   }

   /** Light smoothing pass over {@code trackHeight} to avoid sharp altitude steps. */
   public void smoothTrack() {
      // Works in place and wraps at both ends. Each height becomes half itself plus half the mean
      // of its neighbours, and the previous neighbour has already been smoothed when it is read.
      // Example: a lone 256 between zeros becomes 128.
      for(int i = 0; i < this.trackLength; ++i) {
         int prev = (i + this.trackLength - 1) % this.trackLength;
         int next = (i + 1) % this.trackLength;
         int neighbours = this.trackHeight[prev] + this.trackHeight[next] >> 1;
         this.trackHeight[i] = this.trackHeight[i] + neighbours >> 1;
      }

   }

   /** Apply a list of per‑stage {@code addCurve} instructions, generating horizontal geometry. */
   public void applyCurves(int[] curves) {
      // 30 calls of 10 segments fill exactly 300 segments; buildIndex restarts at 0 so the first
      // curve begins from heading 0.
      int count = 30;
      this.buildIndex = 0;

      for(int i = 0; i < count; ++i) {
         this.addCurve(10, curves[i]);
      }

   }

   /** Apply a list of per‑stage {@code addSlope} tiles, producing gentle hills and valleys. */
   public void applySlopes(int[] slopes) {
      // Resets buildIndex after applyCurves has left it at 300; each table value is doubled before
      // it becomes a rise.
      int count = 12;
      this.buildIndex = 0;

      for(int i = 0; i < count; ++i) {
         this.addSlope(25, slopes[i] * 2);
      }

   }

   /** Build track layout for stage 1 (curves, slopes, cleared objects). */
   public void buildTrack1() {
      // The curve entries add up to 360 and the slopes to 0, so the heading makes one full turn
      // and the height comes back to its start at the line.
      int[] curves = new int[]{-10, 25, 25, 25, 25, -4, 4, 0, 35, 35, 0, 30, 0, 0, 0, -10, 10, 0, 0, 0, 5, 20, 35, 40, 40, 30, 0, 0, 0, 0};
      int[] slopes = new int[]{0, 2, 0, -2, 0, 0, -3, 0, 0, 3, 0, 0};
      this.applyCurves(curves);
      this.applySlopes(slopes);
      // Clears every object code; placeObjects adds signs and piles afterwards.
      this.setObjects(0, this.trackLength, 1, 0);
   }

   /** Build track layout for stage 2 (curves, slopes, cleared objects). */
   public void buildTrack2() {
      // Built the same way as track 1; these curves also total 360 and the slopes 0.
      int[] curves = new int[]{0, 35, 35, -5, -7, -8, 35, 40, 5, 0, -10, 40, 40, 10, 30, -20, -20, 30, 30, 10, 10, 20, 30, 30, -15, -35, 30, 20, 0, 0};
      int[] slopes = new int[]{0, 1, 1, -1, 1, 1, -2, 0, 0, -1, 0, 0};
      this.applyCurves(curves);
      this.applySlopes(slopes);
      this.setObjects(0, this.trackLength, 1, 0);
   }

   /** Build track layout for stage 3 (harder curves, enables {@code snowing}). */
   public void buildTrack3() {
      // Curve entries add up to 360 and slopes to 0 here as well; snowing is set before building
      // because later steps read it.
      int[] curves = new int[]{0, 5, -15, 10, 0, -15, -25, 10, 20, 20, 40, 30, 0, 10, -5, 10, 15, 40, 40, 25, 0, -20, 20, 40, 40, 40, 15, 10, 0, 0};
      int[] slopes = new int[]{0, 1, 0, -4, 0, -1, 4, 0, 5, -5, 1, -1};
      this.snowing = true;
      this.applyCurves(curves);
      this.applySlopes(slopes);
      this.setObjects(0, this.trackLength, 1, 0);
   }

   /** Dispatch to the per‑stage builders and then place curve signs and piles along the generated layout. */
   public void placeObjects() {
      // A track number outside 1 to 3 builds nothing and leaves the arrays as they were.
      switch(this.track) {
      case 1:
         this.buildTrack1();
         break;
      case 2:
         this.buildTrack2();
         break;
      case 3:
         this.buildTrack3();
         break;
      default:
         break;
      }

      // Only empty segments get objects: every third segment may get a curve sign, and the others
      // may get a pile.
      for(int seg = 0; seg < this.trackLength; ++seg) {
         if (this.trackObjects[seg] == 0) {
            if (seg % 3 == 0) {
               int turn = 0;

               // The six differences add up to the heading change from seg + 5 to seg + 11, the
               // bend a few segments ahead. Example: a curve rising by 320 per segment gives 1920,
               // which is 15 degrees, so the segment gets code 5.
               for(int i = 0; i < 6; ++i) {
                  turn += this.trackCurve[(seg + 6 + i) % this.trackLength] - this.trackCurve[(seg + 5 + i) % this.trackLength];
               }

               int degrees = turn >> 7;
               // Brings a change that crossed the 0/46080 seam back into -180..180 degrees.
               if (degrees > 180) {
                  degrees -= 360;
               }

               if (degrees < -180) {
                  degrees += 360;
               }

               // Code 5 marks a heading that rises ahead and code 6 one that falls; bends of 5
               // degrees or less get no sign. In drawRoad a rising heading moves the road to the
               // right.
               if (degrees > 5) {
                  this.trackObjects[seg] = 5;
               }

               if (degrees < -5) {
                  this.trackObjects[seg] = 6;
               }
               continue;
            }

            // Piles appear only in the second half of each 100 segments, with a chance of 1 in 8,
            // split evenly between codes 7 and 8.
            if (this.randomInt(8) == 0 && seg % 100 >= 50) {
               if (this.randomInt(2) == 0) {
                  this.trackObjects[seg] = 7;
               } else {
                  this.trackObjects[seg] = 8;
               }
            }
         }
      }

      // Segment 0 always gets code 9, overwriting whatever was placed there.
      this.trackObjects[0] = 9;
   }

   /** Convenience helper returning a non‑negative random integer modulo {@code bound}. */
   public int randomInt(int bound) {
      // Random.nextInt and its remainder can be negative, so draws repeat until the result is in
      // 0..bound-1. bound must be positive, since zero throws ArithmeticException.
      int value;
      for(value = -1; value < 0; value = random.nextInt() % bound) {
      }

      return value;
   }

   /** Handle one {@code stateProgress} step of loading resources and resetting positions for a stage. */
   private void loadStage(int progress) {
      // update calls this with progress 0, 5, ..., 100, so each case runs once per load, and step
      // 0 runs before the track is built at step 10.
      this.trackLength = 300;

      // A failing step is ignored, and loading still moves on to the race.
      try {
         switch(progress) {
         case 0:
            this.position = 20;

            // 'trackLength - n << 7' is (300 - n) * 128 because the shift binds after the minus.
            // The player starts at segment 276, rival 1 at 293 ahead of it and rival 2 at 272
            // behind it, all before the line.
            for(int car = 0; car < 3; ++car) {
               if (car == 0) {
                  this.carPos[car] = this.trackLength - 24 << 7;
               } else if (car == 1) {
                  this.carPos[car] = this.trackLength - 7 << 7;
                  // rivalBehind is true while a rival is behind the player; checkOvertake counts a
                  // pass each time it flips.
                  this.rivalBehind[car] = false;
               } else {
                  this.carPos[car] = this.trackLength - 28 << 7;
                  this.rivalBehind[car] = true;
               }

               this.carSteer[car] = 0;
               this.carLap[car] = -1;
               this.prevOffset[car] = 0;
               this.carPrevPos[car] = this.carPos[car];
               if (car == 0) {
                  // The player's nominal 17920 gives a cap of 21504 in updateCar. Rival speeds
                  // grow with the track: on track 1 rival 1 gets 102 << 7 = 13056 and rival 2 gets
                  // 123 << 7 = 15744.
                  this.carMaxSpeed[car] = 17920;
               } else if (car == 1) {
                  this.carMaxSpeed[car] = 100 + this.track * 2 << 7;
               } else {
                  this.carMaxSpeed[car] = 122 + this.track << 7;
               }

               // Cars start at their nominal speed rather than from rest.
               this.carSpeed[car] = this.carMaxSpeed[car];
               this.lateralSpeed[car] = 0;
               this.targetLateralSpeed[car] = 0;
               this.carSegment[car] = 0;
               this.carLookahead[car] = 1;
               this.carVisible[car] = false;
            }

            this.lastSpeedDrawn = 0;
            this.lastPositionDrawn = 20;
            this.lastLap = 0;
            this.scrollPos = 0;
            this.textReady = false;
            this.infoTimer = 0;
            this.raceDone = false;
            this.carBob = 0;
            this.minutes = 0;
            this.seconds = 0;
            this.msRemainder = 0;
            this.lapTicks = 0;
            this.prevMinutes = -1;
            // snowing is cleared here and only buildTrack3, run at step 10, sets it again, so this
            // step must come first.
            this.snowing = false;
            this.lastSeg = 0;
            // The player starts on the left half, rival 1 on the right and rival 2 in the middle.
            this.carOffset[0] = -8192;
            this.carOffset[1] = 8192;
            this.carOffset[2] = 0;
            this.steerLeft = false;
            this.steerRight = false;
            this.accelerating = false;
            this.braking = false;
            // Makes the top band and every HUD element repaint on the first race frame.
            this.firstFrame = true;
            this.fullRedraw = true;
            this.dustIndex = 0;
            this.racePhase = 0;
            this.raceTimer = 0;

            for(int i = 0; i < 3; ++i) {
               this.flyingPileX[i] = 0;
               this.flyingPileY[i] = 0;
               this.flyingPileVx[i] = 0;
               this.flyingPileVy[i] = 0;
               this.flyingPileActive[i] = false;
               this.dustX[i] = 0;
               this.dustY[i] = 0;
               this.dustTimer[i] = 0;
            }

            this.flyingPileIndex = 0;

            // Flakes start anywhere across the width and between skyHeight and the bottom row, in
            // 1/128 pixel.
            for(int i = 0; i < 16; ++i) {
               this.snowX[i] = this.randomInt(22528);
               this.snowY[i] = (this.skyHeight << 7) + this.randomInt(182 - this.skyHeight << 7);
               this.snowSpeed[i] = 3 + this.randomInt(3);
            }
            break;
         // Takes the horizon slice for this track and builds the layout; horizonY and skyHeight
         // get fixed values.
         case 10:
            this.horizonImage = this.loadHorizon(this.track - 1);
            this.horizonY = 121;
            this.skyHeight = 30;
            this.placeObjects();
            break;
         case 40:
            // Images are created only when missing, so the ones kept by releaseImages are reused.
            if (this.pileImage == null) {
               this.pileImage = Image.createImage("/pile.png");
            }
            break;
         case 50:
            if (this.numbersImage == null) {
               this.numbersImage = Image.createImage("/numbers.png");
            }

            this.scrollPos = 0;
            this.textReady = false;
            break;
         case 70:
            if (this.playerCarImage == null) {
               this.playerCarImage = Image.createImage("/playercar.png");
            }
            break;
         case 80:
            if (this.countdownImage == null) {
               this.countdownImage = Image.createImage("/countdown.png");
            }

            if (this.speedbarImage == null) {
               this.speedbarImage = Image.createImage("/speedbar.png");
            }

            if (this.dustImage == null) {
               this.dustImage = Image.createImage("/dust.png");
            }
            break;
         case 90:
            if (this.opponentImage == null) {
               this.opponentImage = Image.createImage("/opponent.png");
            }
            break;
         case 100:
            Sounds.stop();
            Sounds.prepare();
            break;
         default:
            break;
         }
      } catch (Exception e) {
      }
   }

   private void clearOverlay() {
   }

   /**
    * Drop references to big images so they can be garbage‑collected.
    */
   private void releaseImages() {
      // Six images are dropped. pileImage and numbersImage stay, and loadStage recreates only the
      // ones that are null.
      this.countdownImage = null;
      this.opponentImage = null;
      this.speedbarImage = null;
      this.playerCarImage = null;
      this.horizonImage = null;
      this.dustImage = null;
   }

   /**
    * Leave the current {@code state} and start loading towards {@code next}.
    */
   public void setState(int next) {
      // Starting a race sets menuPending and ends any resume offer.
      if (next == 2) {
         this.menuPending = true;
         this.resumeAvailable = false;
      }

      // Leaving a list screen (3 or 5) makes this canvas current again; leaving the track info
      // screen frees its preview.
      if (this.state == 4) {
         this.clearOverlay();
      } else if (this.state != 3 && this.state != 5) {
         if (this.state == 1) {
            this.trackPreview = null;
         }
      } else {
         Display.getDisplay(this.app).setCurrent(this);
      }

      // Every transition passes through state 0; update then advances stateProgress until it
      // passes 100 and switches to nextState.
      this.dirty = false;
      this.state = 0;
      this.textReady = false;
      this.lineCount = 0;
      this.nextState = next;
      this.stateProgress = 0;
      this.stateTimer = 0;
   }

   /**
    * Called when the app is paused; go back to the mode menu.
    */
   public void onPause() {
      // Stops sound and falls back to the mode list, so a paused race does not continue where it
      // was.
      this.resultPending = false;
      this.exitRequested = false;
      this.menuPending = false;
      Sounds.release();
      this.setState(5);
      super.onPause();
   }

   /**
    * Split a horizontal sprite sheet into {@code frameCount} equally sized frames and return them in an array.
    */
   private Image[] splitImage(Image source, int frameCount, int frameWidth, int frameHeight) {
        // Each frame is a new mutable image with the sheet drawn shifted left by i * frameWidth,
        // so frame i shows columns i * frameWidth to (i + 1) * frameWidth - 1.
        Image[] frames = new Image[frameCount];
        int offsetX = 0;
        for (int i = 0; i < frameCount; i++) {
            frames[i] = Image.createImage(frameWidth, frameHeight);
            Graphics g = frames[i].getGraphics();
            g.drawImage(source, offsetX, 0, Graphics.LEFT | Graphics.TOP);
            offsetX -= frameWidth;
        }
        return frames;
    }

   /** Load and crop the proper sky image slice for the current stage. */
   public Image loadHorizon(int stage) {
        // The sheet holds three slices of equal width side by side, and stage 0, 1 or 2 picks one.
        // Any failure returns null.
        Image slice = null;
        try {
           Image sheet = Image.createImage("/horizon.png");
           int width = sheet.getWidth() / 3;
           slice = Image.createImage(width, sheet.getHeight());
           Graphics g = slice.getGraphics();
           g.drawImage(sheet, -width * stage, 0, Graphics.LEFT | Graphics.TOP);
        } catch (Exception e) {
        }

        return slice;
    }

   /**
    * Load the track icons shown in the track menu.
    */
   public Image[] loadTrackIcons() throws Exception {
        // Cuts four 15 by 15 frames; buildLevelMenu uses the first three.
        Image sheet = Image.createImage("/trackicons.png");
        return this.splitImage(sheet, 4, 15, 15);
    }

   /**
    * Try to load all track icon images; fail silently so missing assets don't crash the game.
    */
   private void loadIcons() {
        this.trackIcons = null;

        try {
           this.trackIcons = this.loadTrackIcons();
        } catch (Exception e) {
        }

    }

   /**
    * Report whether a rectangle intersects the screen.
    */
   public boolean isOnScreen(int x, int y, int width, int height) {
        // The screen is 176 by 182; a rectangle that only touches an edge counts as off screen.
        return x < 176 && x + width > 0 && y < 182 && y + height > 0;
    }

   /**
    * Replace the first occurrence of {@code pattern}; used when formatting lap/time messages.
    */
   private static String replace(String text, String pattern, String replacement) {
        // Only the first match is replaced; text without the pattern comes back unchanged.
        int index = text.indexOf(pattern);
        return index >= 0 ? (new StringBuffer()).append(text.substring(0, index)).append(replacement).append(text.substring(index + pattern.length())).toString() : text;
    }

   /** Compute a bonus score using remaining time and finishing position. */
   public int bonusScore() {
        // Starts from 156000, subtracts the race time in milliseconds and adds 2000 for each place
        // above 20th. Example: 1:45 plus 500 ms (105500) in 3rd place gives 156000 - 105500 +
        // 34000 = 84500. A negative result becomes 0.
        int place = this.currentPosition();
        int score = 156000 - (this.minutes * 60000 + this.seconds * 1000 + this.msRemainder) + (20 - place) * 2000;
        if(score < 0) {
           score = 0;
        }

        return score;
    }

   /** Championship score once all tracks are done, otherwise zero. */
    public int getBonus() {
        // track is above 3 only after keyDown has ended a championship on the results screen.
        if (this.gameType != 1 && this.track > 3) {
           return this.totalBonus;
        }
        return 0;
    }

   private void resetImages() {
      this.releaseImages();
   }

   /** Build the list for choosing between single race and championship. */
   private void buildModeMenu() {
      // Rows 0 and 1 map to single race and championship in commandAction; backCommand leaves the
      // canvas.
      this.menuList = new List(GameMIDlet.getString(0), List.IMPLICIT);

      try {
         this.menuList.append(this.getText(7), null);
         this.menuList.append(this.getText(8), null);
      } catch (Exception e) {
      }

      this.menuList.addCommand(backCommand);
      this.menuList.setCommandListener(this);
   }

   /** Build the list of tracks with their icons. */
   private void buildLevelMenu() {
      // Rows 0 to 2 map to tracks 1 to 3. If an exception occurs while adding rows, it ends the
      // loop, and the rows after it are not added.
      this.menuList = new List(GameMIDlet.getString(0), List.IMPLICIT);

      try {
         this.loadIcons();

         for(int i = 0; i < 3; ++i) {
            this.menuList.append((new StringBuffer()).append(" ").append(GameMIDlet.getString(i + 1)).toString(), Image.createImage(this.trackIcons[i]));
         }
      } catch (Exception e) {
      }

      this.menuList.addCommand(backCommand);
      this.menuList.setCommandListener(this);
   }

   public String getText(int index) {
        return GameMIDlet.getString(index);
    }

    public void onShow() {
        super.onShow();
    }

   /**
    * Lifecycle callback when the canvas regains focus; continue a saved championship when one is pending.
    */
   public void onResume() {
      // Drops held keys, since their releases may have gone unseen while the canvas was hidden.
      this.accelerating = false;
      this.braking = false;
      this.steerRight = false;
      this.steerLeft = false;
      // With a saved championship pending, play continues as a championship at the restored track;
      // otherwise the scene and HUD are repainted in full.
      if (this.resumeAvailable) {
         this.gameType = 2;
         this.resultPending = false;
         this.exitRequested = false;
         this.menuPending = true;
         this.resumeAvailable = false;
         this.setState(1);
      } else {
         this.firstFrame = true;
         this.fullRedraw = true;
         this.infoDrawn = false;
      }

      super.onResume();
   }

   /**
    * Called when the canvas is stopped; release heavy assets.
    */
   public void onStop() {
      // Keeps the resume offer visible to the host after a stop.
      if (this.resumeAvailable) {
         this.menuPending = true;
      }

      this.releaseImages();
      super.onStop();
   }

    public void onTick() {
    }

   /**
    * Limit drawing to the top HUD band.
    */
   private void setTopClip(Graphics g) {
      g.setClip(0, 0, 176, this.skyHeight);
   }

   /**
    * Limit drawing to the area below the HUD band.
    */
   private void setBottomClip(Graphics g) {
      g.setClip(0, this.skyHeight, 176, 182 - this.skyHeight);
   }

   /**
    * Advance snowflakes based on elapsed time and respawn them when they leave the view.
    */
   private void updateSnow(int dt) {
      // Flakes fall down and to the left at a rate set by their speed. A flake respawns when it
      // leaves at the left, or when it drops below a limit that is higher for slower flakes. For
      // speed 3 that limit is 23296 - 4659, about row 145; for speed 5 it is the bottom row, 182.
      for(int i = 0; i < 16; ++i) {
         int speed = this.snowSpeed[i];
         this.snowX[i] -= speed * 176 * dt / 48;
         this.snowY[i] += speed * 182 * dt / 48;
         if (this.snowY[i] > 23296 - 128 * (5 - speed) * 182 / 10 || this.snowX[i] < 0) {
            this.snowX[i] = this.randomInt(22528);
            this.snowY[i] = (this.skyHeight << 7) + this.randomInt(182 - this.skyHeight << 7);
            this.snowSpeed[i] = 3 + this.randomInt(3);
         }
      }

   }

   /**
    * Rival steering: keeps rivals near the player and steers away from the track edge and cars ahead.
    */
   private void updateCarSteer(int dt, int car) {
      // lane is the rival's sideways value in -128..128; curve is the heading change to the next
      // segment, folded into half a turn either way.
      int lane = this.carOffset[car] >> 7;
      int nearestGap = 1024;
      int nearestOffset = 0;
      int seg = this.carPos[car] >> 7;
      boolean turnRight = false;
      boolean turnLeft = false;
      int curve = this.trackCurve[(seg + 1) % this.trackLength] - this.trackCurve[seg % this.trackLength];
      int rivalIndex;
      if (car == 1) {
         rivalIndex = 2;
      } else {
         rivalIndex = 1;
      }

      // distance is how many segments the rival is ahead of the player, folded into -150..150 so
      // it is measured the short way round the loop.
      int distance = this.carPos[car] - this.carPos[0] >> 7;
      if (curve > 23040) {
         curve -= 46080;
      }

      if (curve < -23040) {
         curve += 46080;
      }

      if (distance < -this.trackLength / 2) {
         distance += this.trackLength;
      }

      if (distance > this.trackLength / 2) {
         distance -= this.trackLength;
      }

      boolean retry = true;
      // a rival too far from the player is moved back next to it, at a free spot
      if (distance > 20 || distance < -8) {
         while(retry) {
            int spawnWindow = 32;
            int laneWindow = 128;
            retry = false;
            // A rival 20 or more segments ahead is placed 8 segments (1024) behind the player, and
            // one 8 or more behind is placed 20 segments (2560) ahead. The new offset is random in
            // -16384..16256, and the placement is retried while it lies within 3 segments and 64
            // lane units of the other rival.
            if (distance >= 20) {
               this.carPos[car] = this.carPos[0] - 1024;
            } else if (distance <= -8) {
               this.carPos[car] = this.carPos[0] + 2560;
            }

            this.carPos[car] = (this.carPos[car] + (this.trackLength << 7)) % (this.trackLength << 7);
            this.carOffset[car] = this.randomInt(256) - 128 << 7;

            for(int other = 0; other < 3 && !retry; ++other) {
               if (other != car && other != 0) {
                  int posGap = this.carPos[car] - this.carPos[other] >> 7;
                  int laneGap = this.carOffset[car] - this.carOffset[other] >> 7;
                  if (posGap < 0) {
                     posGap = -posGap;
                  }

                  if (laneGap < 0) {
                     laneGap = -laneGap;
                  }

                  if (posGap < 3 && laneGap < 64) {
                     retry = true;
                  }
               }
            }

            // Setting rivalBehind to match the new spot keeps checkOvertake from counting the jump
            // as a pass.
            if (!retry) {
               if (distance >= 20) {
                  this.rivalBehind[car] = true;
               }

               if (distance <= -8) {
                  this.rivalBehind[car] = false;
               }
            }
         }
      }

      // Finds the closest car ahead within 8 segments (1024); a car up to one segment behind also
      // counts.
      for(int other = 0; other < 3; ++other) {
         int gap = this.carPos[other] - this.carPos[car];
         if (other != car && gap < nearestGap && gap >= -128) {
            nearestGap = gap;
            nearestOffset = this.carOffset[other] - this.carOffset[car];
         }
      }

      // The rules are tried in order: pull back from beyond lane 96 on either side, then steer
      // inward when past 64 on the outside of a bend, then steer away from a car ahead that is
      // within 72 lane units (9216) sideways.
      if (lane < -96) {
         turnRight = true;
      } else if (lane > 96) {
         turnLeft = true;
      } else if (lane < -64 && curve > 0) {
         turnRight = true;
      } else if (lane > 64 && curve < 0) {
         turnLeft = true;
      } else if (nearestGap < 1024) {
         // A car exactly in line (offset 0) falls to the else branch and makes the rival steer
         // left.
         if (nearestOffset < 0) {
            if (nearestOffset >= -9216) {
               turnRight = true;
            }
         } else if (nearestOffset <= 9216) {
            turnLeft = true;
         }
      }

      // Steering changes by 1.2 per millisecond, 60 for a 50 ms tick. With no target it returns
      // toward 0 without crossing it.
      int steerStep = 120 * dt / 100;
      if (turnRight) {
         this.carSteer[car] += steerStep;
      } else if (turnLeft) {
         this.carSteer[car] -= steerStep;
      } else if (this.carSteer[car] < 0) {
         this.carSteer[car] += steerStep;
         if (this.carSteer[car] > 0) {
            this.carSteer[car] = 0;
         }
      } else if (this.carSteer[car] > 0) {
         this.carSteer[car] -= steerStep;
         if (this.carSteer[car] < 0) {
            this.carSteer[car] = 0;
         }
      }

   }

   /**
    * Collision handling between cars: push apart sideways or along the track and trade speed.
    */
   private void handleCollisions(int dt, int car) {
      // Each pair is checked once, car against every higher index. Any pair that includes the
      // player therefore has car == 0, so the player-only vibration catches all of the player's
      // contacts.
      int pos = this.carPos[car];
      int lane = this.carOffset[car] >> 7;

      for(int other = car + 1; other < 3; ++other) {
         if (car != other) {
            int otherPos = this.carPos[other];
            int otherLane = this.carOffset[other] >> 7;
            int laneGap = lane - otherLane;
            int posGap = pos - otherPos;
            if (laneGap < 0) {
               laneGap = -laneGap;
            }

            if (posGap < 0) {
               posGap = -posGap;
            }

            // Cars touch when they are under 64 lane units apart sideways and under one segment
            // (128) apart along the track.
            if (laneGap < 64 && posGap < 128) {
               int prevLaneGap = this.prevOffset[car] - this.prevOffset[other] >> 7;
               int prevPosGap = this.carPrevPos[car] - this.carPrevPos[other];
               if (car == 0 && this.vibrateCooldown == 0) {
                  VibrationUtil.vibrate(Display.getDisplay(this.app), 500);
                  this.vibrateCooldown = 500;
               }

               if (prevLaneGap < 0) {
                  prevLaneGap = -prevLaneGap;
               }

               if (prevPosGap < 0) {
                  prevPosGap = -prevPosGap;
               }

               // The gaps from before this tick's move decide the response. Cars that were apart
               // along the track are pushed along it, and cars that were apart sideways are pushed
               // sideways. Both can apply, and cars that already overlapped last tick get neither.
               boolean carBehind;
               boolean carAhead;
               if (prevPosGap < 128) {
                  carBehind = false;
                  carAhead = false;
               } else if (this.carPrevPos[car] > this.carPrevPos[other]) {
                  carAhead = true;
                  carBehind = false;
               } else {
                  carAhead = false;
                  carBehind = true;
               }

               boolean pushCarLeft;
               boolean pushCarRight;
               if (prevLaneGap < 64) {
                  pushCarLeft = false;
                  pushCarRight = false;
               } else if (this.prevOffset[car] < this.prevOffset[other]) {
                  pushCarLeft = true;
                  pushCarRight = false;
               } else {
                  pushCarLeft = false;
                  pushCarRight = true;
               }

               if (pushCarRight || pushCarLeft) {
                  int gap = this.carOffset[car] - this.carOffset[other];
                  if (gap < 0) {
                     gap = -gap;
                  }

                  // Each car moves by half the shortfall, rounded up, so they end 8192 (64 lanes) apart.
                  int push = 8192 - gap + 1 >> 1;
                  if (pushCarLeft) {
                     this.carOffset[car] -= push;
                     this.carOffset[other] += push;
                  } else {
                     this.carOffset[car] += push;
                     this.carOffset[other] -= push;
                  }

                  // The two cars also trade sideways speeds.
                  int swap = this.lateralSpeed[car];
                  this.lateralSpeed[car] = this.lateralSpeed[other];
                  this.lateralSpeed[other] = swap;

                  // If the push moved either car past an edge at ±16384, both cars are shifted by
                  // the same amount, so their spacing is kept.
                  for(int k = 0; k < 2; ++k) {
                     int idx;
                     if (k == 0) {
                        idx = car;
                     } else {
                        idx = other;
                     }

                     if (this.carOffset[idx] > 16384) {
                        int fix = 16384 - this.carOffset[idx];
                        this.carOffset[other] += fix;
                        this.carOffset[car] += fix;
                     }

                     if (this.carOffset[idx] < -16384) {
                        int fix = -16384 - this.carOffset[idx];
                        this.carOffset[other] += fix;
                        this.carOffset[car] += fix;
                     }
                  }
               }

               if (carAhead || carBehind) {
                  int gap = this.carPos[car] - this.carPos[other];
                  if (gap < 0) {
                     gap = -gap;
                  }

                  // The front car is pushed on to restore a gap of one segment (128) along the track.
                  int push = 128 - gap;
                  // Speeds are traded as well: the front car gets the mean of both, and the rear
                  // car gets half of the front car's old speed. Example: front 10000 and rear
                  // 14000 become 12000 and 5000.
                  if (carAhead) {
                     this.carPos[car] += push;
                     int speed = this.carSpeed[car];
                     this.carSpeed[car] = this.carSpeed[other] + speed >> 1;
                     this.carSpeed[other] = speed / 2;
                  } else {
                     this.carPos[other] += push;
                     int speed = this.carSpeed[car];
                     this.carSpeed[car] = this.carSpeed[other] / 2;
                     this.carSpeed[other] = this.carSpeed[other] + speed >> 1;
                  }
               }

               // A push can carry a car over the line, so the lap handling from updateCar is
               // repeated here for both cars.
               if (this.carPos[car] >= this.trackLength << 7) {
                  if (car == 0) {
                     if (this.carLap[car] >= 0) {
                        String message = replace(this.getText(15), "%d", this.formatTime(this.lapTicks));
                        if (this.carLap[car] == 1) {
                           message = (new StringBuffer()).append(message).append("\n").append(this.getText(16)).toString();
                        } else if (this.carLap[car] >= 2) {
                           message = (new StringBuffer()).append(message).append("\n").append(this.getText(27)).toString();
                        }

                        this.showInfo(message, 5000);
                     }

                     this.lapTicks = 0;
                     ++this.carLap[car];
                  }

                  this.carPos[car] -= this.trackLength << 7;
               }

               if (this.carPos[other] >= this.trackLength << 7) {
                  if (other == 0) {
                     if (this.carLap[other] >= 0) {
                        String message = replace(this.getText(15), "%d", this.formatTime(this.lapTicks));
                        if (this.carLap[other] == 1) {
                           message = (new StringBuffer()).append(message).append("\n").append(this.getText(16)).toString();
                        } else if (this.carLap[other] >= 2) {
                           message = (new StringBuffer()).append(message).append("\n").append(this.getText(27)).toString();
                        }

                        this.showInfo(message, 5000);
                     }

                     this.lapTicks = 0;
                     ++this.carLap[other];
                  }

                  this.carPos[other] -= this.trackLength << 7;
               }
            }
         }
      }

   }

   private void showInfo(String text, int duration) {
      // A message that arrives while another is shown is dropped, not queued. Clearing textReady
      // makes drawOverlay lay out the new text on the next frame.
      if (this.infoTimer == 0) {
         this.infoText = text;
         this.infoTimer = duration;
         this.textReady = false;
         System.out.println("showInfoText");
      }

   }

   private boolean isRival(int index) {
        return index == 1 || index == 2;
    }

   /**
    * Update physics for one car: steering, speed, track edges, laps and pile hits.
    */
   private void updateCar(int dt, int car) {
      // seg is the current segment; segRemain is how much of it lies ahead, from 1 to 128.
      int seg = (this.carPos[car] >> 7) % this.trackLength;
      int prevSeg = (seg - 1 + this.trackLength) % this.trackLength;
      int nextSeg = (seg + 1) % this.trackLength;
      int segRemain = 128 - (this.carPos[car] - (seg << 7));
      // The real cap is 120% of the nominal speed, 21504 for the player.
      int topSpeed = 120 * this.carMaxSpeed[car] / 100;
      int accel = 100;
      boolean hitEdge = false;
      int lane = this.carOffset[car] >> 7;
      // curve is the heading change into this segment with its sign reversed, folded into half a
      // turn either way; it drives the outward drift.
      int curve = this.trackCurve[prevSeg] - this.trackCurve[seg];
      if (curve > 23040) {
         curve -= 46080;
      }

      if (curve < -23040) {
         curve += 46080;
      }

      int laneIndex;
      if (lane < -42) {
         laneIndex = 0;
      } else if (lane < 42) {
         laneIndex = 1;
      } else {
         laneIndex = 2;
      }

      // Saved before any change, for handleCollisions, which runs after all three cars have moved.
      this.prevOffset[car] = this.carOffset[car];
      this.carPrevPos[car] = this.carPos[car];
      if (car != 0) {
         this.updateCarSteer(dt, car);
      }

      if (car == 0) {
         // carLap reaches 3 on the fourth crossing counted from the grid, three laps after the
         // first. The finish is handled once: it adds bonusScore to the total and writes the
         // record, with resumeFlag true only in a championship before track 3.
         if (this.carLap[car] > 2 && this.racePhase != 2) {
            Sounds.playFinish();
            this.racePhase = 2;
            this.raceTimer = 0;
            this.totalBonus += this.bonusScore();
            this.resultPending = true;

            try {
               this.resumeFlag = this.gameType == 2 && this.track < 3;
               this.saveRecord("ChampionshipSave");
            } catch (Exception e) {
            }
         }

         // Steering against the current direction turns twice as fast. With neither key held, or
         // with the car stopped, the steering returns toward 0 without crossing it.
         int steerStep = 120 * dt / 100;
         if (this.steerLeft && this.carSpeed[car] > 0) {
            if (this.carSteer[car] > 0) {
               this.carSteer[car] -= 2 * steerStep;
            } else {
               this.carSteer[car] -= steerStep;
            }
         } else if (this.steerRight && this.carSpeed[car] > 0) {
            if (this.carSteer[car] < 0) {
               this.carSteer[car] += 2 * steerStep;
            } else {
               this.carSteer[car] += steerStep;
            }
         } else if (this.carSteer[car] < 0) {
            this.carSteer[car] += steerStep;
            if (this.carSteer[car] > 0) {
               this.carSteer[car] = 0;
            }
         } else if (this.carSteer[car] > 0) {
            this.carSteer[car] -= steerStep;
            if (this.carSteer[car] < 0) {
               this.carSteer[car] = 0;
            }
         }
      }

      if (this.carSteer[car] < -700) {
         this.carSteer[car] = -700;
      }

      if (this.carSteer[car] > 700) {
         this.carSteer[car] = 700;
      }

      // curves push the car outwards
      int drift = (this.sinFixed((curve + 46080) % 46080) * (this.carSpeed[car] >> 7) >> 4) / 3 * dt >> 7;
      if (this.isRival(car)) {
         drift /= 3;
      }

      int halfSteer = this.carSteer[car] / 2;
      // Target sideways speed is the sine of half the steering, scaled by speed; at steering 700
      // the angle is 350/128, about 2.7 degrees.
      this.targetLateralSpeed[car] = (this.sinFixed(halfSteer) * (this.carSpeed[car] >> 7) >> 3) / 3;
      // Snow lowers grip from 11 to 8. The sideways speed moves toward the target by grip * dt / 3
      // per tick, doubled while it still points the other way, and never passes the target.
      // Example: with grip 11 and a 30 ms tick the step is 110, or 220 while reversing.
      int grip = 11;
      if (this.snowing) {
         grip = 8;
      }

      if (this.lateralSpeed[car] < this.targetLateralSpeed[car]) {
         if (this.lateralSpeed[car] < 0) {
            this.lateralSpeed[car] += 2 * grip * dt / 3;
         } else {
            this.lateralSpeed[car] += grip * dt / 3;
         }

         if (this.lateralSpeed[car] > this.targetLateralSpeed[car]) {
            this.lateralSpeed[car] = this.targetLateralSpeed[car];
         }
      }

      if (this.lateralSpeed[car] > this.targetLateralSpeed[car]) {
         if (this.lateralSpeed[car] > 0) {
            this.lateralSpeed[car] -= 2 * grip * dt / 3;
         } else {
            this.lateralSpeed[car] -= grip * dt / 3;
         }

         if (this.lateralSpeed[car] < this.targetLateralSpeed[car]) {
            this.lateralSpeed[car] = this.targetLateralSpeed[car];
         }
      }

      // Drift and sideways speed together move the offset; the forward step below uses the cosine
      // of a third of the steering, so steering costs a little progress.
      int lateralMove = drift + (this.lateralSpeed[car] * dt >> 7);
      this.carOffset[car] += lateralMove;
      // Example: steering 0 and speed 21504 give (256 * 168 >> 7) / 3 = 112, and a 50 ms tick then
      // moves 112 * 50 >> 7 = 43 units, about a third of a segment.
      int forward = ((this.cosFixed((-this.carSteer[car] / 3 + 92160) % 46080) >> 6) * (this.carSpeed[car] >> 7) >> 7) / 3 * dt >> 7;
      this.carPos[car] += forward;
      // Crossing the line wraps the position. The player's lap message appears only from the
      // second crossing on, since the first only brings carLap from -1 to 0; rivals wrap without
      // counting laps.
      if (this.carPos[car] >= this.trackLength << 7) {
         if (car == 0) {
            if (this.carLap[car] >= 0) {
               String message = replace(this.getText(15), "%d", this.formatTime(this.lapTicks));
               if (this.carLap[car] == 1) {
                  message = (new StringBuffer()).append(message).append("\n").append(this.getText(16)).toString();
               } else if (this.carLap[car] >= 2) {
                  message = (new StringBuffer()).append(message).append("\n").append(this.getText(27)).toString();
               }

               this.showInfo(message, 5000);
            }

            this.lapTicks = 0;
            ++this.carLap[car];
         }

         this.carPos[car] -= this.trackLength << 7;
      }

      // Offsets are clamped to the road edges and outward sideways speed is cancelled; hitEdge
      // then limits the speed below.
      if (this.carOffset[car] > 16384) {
         this.carOffset[car] = 16384;
         if (this.lateralSpeed[car] > 0) {
            this.lateralSpeed[car] = 0;
         }

         hitEdge = true;
      }

      if (this.carOffset[car] < -16384) {
         this.carOffset[car] = -16384;
         if (this.lateralSpeed[car] < 0) {
            this.lateralSpeed[car] = 0;
         }

         hitEdge = true;
      }

      // Acceleration fades with speed, from 100 at rest to 10 at the cap. Example: the player at
      // 10752, half of 21504, gets 100 - 45 = 55, which adds 55 * 50 / 6 >> 1 = 229 over a 50 ms
      // tick.
      int accelLeft = accel - 9 * accel * this.carSpeed[car] / topSpeed / 10;
      if (accelLeft < 0) {
         accelLeft = 0;
      }

      // Slowing costs 10 speed units per millisecond.
      if (hitEdge && this.carLap[car] < 3) {
         if (car == 0 && this.vibrateCooldown == 0) {
            VibrationUtil.vibrate(Display.getDisplay(this.app), 300);
            this.vibrateCooldown = 600;
         }

         // Against an edge the speed is held at a quarter of the cap, 5376 for the player. Faster
         // cars lose speed down to that, and slower ones may accelerate up to it unless braking or
         // outside phase 1.
         if (this.carSpeed[car] > topSpeed >> 2) {
            this.carSpeed[car] -= dt * 10;
            if (this.carSpeed[car] < topSpeed >> 2) {
               this.carSpeed[car] = topSpeed >> 2;
            }
         } else if (this.braking && car == 0 || this.racePhase != 1) {
            this.carSpeed[car] -= dt * 10;
            if (this.carSpeed[car] < 0) {
               this.carSpeed[car] = 0;
            }
         } else if (this.carSpeed[car] < topSpeed >> 2) {
            // From standstill speed rises by 100 * dt / 6 >> 1, about 8 per millisecond.
            this.carSpeed[car] += accelLeft * dt / 6 >> 1;
            if (this.carSpeed[car] > topSpeed >> 2) {
               this.carSpeed[car] = topSpeed >> 2;
            }
         }
      } else if (this.braking && car == 0 || this.racePhase == 2) {
         this.carSpeed[car] -= dt * 10;
         if (this.carSpeed[car] < 0) {
            this.carSpeed[car] = 0;
         }
      } else if (this.carSpeed[car] < topSpeed) {
         this.carSpeed[car] += accelLeft * dt / 6 >> 1;
         if (this.carSpeed[car] > topSpeed) {
            this.carSpeed[car] = topSpeed;
         }
      } else if (this.carSpeed[car] > topSpeed) {
         this.carSpeed[car] -= dt * 10;
         if (this.carSpeed[car] < topSpeed) {
            this.carSpeed[car] = topSpeed;
         }
      }

      // dt 0 is raised to 1 so the spawn chances below do not divide by zero.
      if (dt == 0) {
         dt = 1;
      }

      if (car == 0) {
         if (this.carSpeed[car] > 0) {
            boolean spawn = false;
            // The chance of a dust cloud grows with the tick length. Example: a 50 ms tick gives 1
            // in 6 on snow (300/50) and 1 in 12 otherwise (600/50). A slot is reused only after
            // its timer has run out.
            if (this.snowing) {
               int chance = 300 / dt;
               if (chance < 2) {
                  chance = 2;
               }

               if (this.dustTimer[this.dustIndex] == 0 && this.randomInt(chance) == 0) {
                  spawn = true;
               }
            } else {
               int chance = 600 / dt;
               if (chance < 3) {
                  chance = 3;
               }

               if (this.dustTimer[this.dustIndex] == 0 && this.randomInt(chance) == 0) {
                  spawn = true;
               }
            }

            if (spawn) {
               // Angles 270..449 fold to 270..359 and 0..89, where the cosine is not negative, so
               // the cloud sits at or above the base line, within a quarter of the car image
               // height.
               int angle = (270 + this.randomInt(180)) % 360;
               int radius = this.playerCarImage.getHeight() / 4;
               this.dustX[this.dustIndex] = radius * this.sinDeg(angle) >> 8;
               this.dustY[this.dustIndex] = radius * this.cosDeg(angle) >> 8;
               this.dustTimer[this.dustIndex] = 1024;
               this.dustIndex = (this.dustIndex + 1) % 3;
            }
         }

         // Checks each segment from carLookahead up to seg + 1 once, at most 8 per tick;
         // carLookahead then moves to seg + 2.
         int stopSeg = (nextSeg + 1) % this.trackLength;
         int checked = 0;

         for(int s = this.carLookahead[car]; s != stopSeg && checked < 8; s = (s + 1) % this.trackLength) {
            int object = this.trackObjects[s];
            ++checked;
            if (object == 7 || object == 8) {
               int objectLane;
               // Code 7 piles sit at lane -153 and code 8 piles at 150, beyond the clamped range
               // of -128..128. A hit needs the car within 40 of the pile, which means below -113
               // or above 110.
               if (object == 7) {
                  objectLane = -153;
               } else {
                  objectLane = 150;
               }

               int laneDiff = objectLane - lane;
               if (laneDiff > -40 && laneDiff < 40) {
                  // Impact speed in whole units, at 100/120 of the speed.
                  int hitSpeed = 100 * this.carSpeed[car] / 120 >> 7;
                  if (car == 0 && this.vibrateCooldown == 0) {
                     VibrationUtil.vibrate(Display.getDisplay(this.app), 300);
                     this.vibrateCooldown = 600;
                  }

                  this.flyingPileX[this.flyingPileIndex] = this.projectX(objectLane << 3, segRemain << 3) - this.pileWidth(0) / 2;
                  // Flying pile coordinates are kept in 1/32 pixel.
                  this.flyingPileX[this.flyingPileIndex] = this.flyingPileX[this.flyingPileIndex] << 5;
                  this.flyingPileY[this.flyingPileIndex] = this.projectDepth(segRemain << 3) - this.pileHeight(0);
                  this.flyingPileY[this.flyingPileIndex] = this.flyingPileY[this.flyingPileIndex] << 5;
                  // The launch angle grows with how far off centre the hit was, and is at least 20
                  // degrees either way. vy and vx are its cosine and sine times six times the
                  // impact speed, which is 140 at speed 21504. The pile is then removed and the
                  // player keeps 80% of its speed.
                  int angle = laneDiff * 2;
                  if (angle < 0) {
                     angle -= 20;
                  } else {
                     angle += 20;
                  }

                  this.flyingPileVy[this.flyingPileIndex] = hitSpeed * this.cosDeg(angle) * 6 >> 6;
                  this.flyingPileVx[this.flyingPileIndex] = hitSpeed * this.sinDeg(angle) * 6 >> 6;
                  this.flyingPileActive[this.flyingPileIndex] = true;
                  this.flyingPileIndex = (this.flyingPileIndex + 1) % 3;
                  this.trackObjects[s] = 0;
                  this.carSpeed[0] = 8 * this.carSpeed[0] / 10;
               }
            }
         }
      }

      // Recorded for every car; only the player's lookahead is read, by the pile scan above.
      this.carLookahead[car] = (nextSeg + 1) % this.trackLength;
      this.carSegment[car] = (seg + 1) % this.trackLength;
   }

   /**
    * Fade out dust clouds behind the player car.
    */
   private void decayDust(int dt) {
      // A cloud lasts 1024 / 3, about 341 ms.
      for(int i = 0; i < 3; ++i) {
         this.dustTimer[i] -= dt * 3;
         if (this.dustTimer[i] < 0) {
            this.dustTimer[i] = 0;
         }
      }

   }

   /**
    * Move piles knocked away by the player car.
    */
   private void updateFlyingPiles(int dt) {
      for(int i = 0; i < 3; ++i) {
         if (this.flyingPileActive[i]) {
            // A flying pile ends once it falls faster than 700, and gravity lowers vy by 4 per
            // millisecond.
            if (this.flyingPileVy[i] < -700) {
               this.flyingPileActive[i] = false;
            }

            // Velocity is scaled to the screen size. Example: a 50 ms tick gives 176 * 50 >> 4 =
            // 550, so vx 1000 moves 550000 >> 12 = 134 units, about 4 pixels. The end test runs
            // before the move, so a pile makes one last move after vy passes -700.
            this.flyingPileX[i] += (176 * dt >> 4) * this.flyingPileVx[i] >> 12;
            this.flyingPileY[i] -= (182 * dt >> 4) * this.flyingPileVy[i] >> 12;
            this.flyingPileVy[i] -= dt * 4;
         }
      }

   }

   /** Format milliseconds as {@code M:SS:cc} for lap messages. */
   private String formatTime(int millis) {
        // Example: 83456 ms becomes 1:23:45, where the last field is hundredths; minutes are not
        // padded.
        int mins = millis / 60000;
        int rest = millis - mins * 60000;
        int secs = rest / 1000;
        int centis = (rest - secs * 1000) / 10;
        String minText = "" + mins;
        String secText;
        if(secs < 10) {
           secText = "0" + secs;
        } else {
           secText = "" + secs;
        }

        String centiText;
        if(centis < 10) {
           centiText = "0" + centis;
        } else {
           centiText = "" + centis;
        }

        return minText + ":" + secText + ":" + centiText;
    }

   /**
    * Advance the race clock; {@code prevSeconds / prevMinutes} tell the HUD when to redraw.
    */
   private void advanceTime(int dt) {
      // The old values are saved first so that drawTimer can see a change. Example: a remainder of
      // 950 plus 80 ms carries one second and leaves 30. The clock stops at 99:59.
      this.prevMinutes = this.minutes;
      this.prevSeconds = this.seconds;
      this.lapTicks += dt;
      this.msRemainder += dt;
      int carry = this.msRemainder / 1000;
      this.msRemainder -= carry * 1000;
      this.seconds += carry;
      int minuteCarry = this.seconds / 60;
      this.seconds -= minuteCarry * 60;
      this.minutes += minuteCarry;
      if (this.minutes > 99) {
         this.minutes = 99;
         this.seconds = 59;
      }

   }

   /** Configure the text renderer for wrapped, colored text. */
    public void beginText(Graphics g, int width, int height) {
        // lineHeight must already be set by setFontSmall or setFontMedium, since it divides
        // clipHeight here. The font is taken from the Graphics at this moment and used for all
        // later wrapping and drawing.
        this.textReady = false;
        this.scrollPos = 0;
        this.font = g.getFont();
        this.textWidth = width;
        this.clipHeight = height;
        this.linesPerPage = this.clipHeight / this.lineHeight;
        this.lineCount = 0;

        for(int i = 0; i < 80; ++i) {
           this.lines[i] = null;
        }

    }

   /** Split raw text at newlines and word-wrap each part to {@code textWidth}. */
   public void appendText(String text, int color) {
        // Each newline-separated piece is wrapped on its own. An empty piece adds an empty line,
        // so a trailing newline or two newlines in a row leave blank lines. Empty text adds
        // nothing but still marks the text ready. Lines add up across calls until the next
        // beginText, up to 80.
        int end = 0;
        int start = 0;
        String delimiter = "\n";

        while(end < text.length()) {
           end = text.indexOf(delimiter, start);
           if(end == -1) {
              end = text.length();
           }

           String line = text.substring(start, end);
           if(start == end) {
              this.lines[this.lineCount] = "";
              this.lineColors[this.lineCount] = color;
              ++this.lineCount;
           } else {
              this.wrapLine(line, color);
           }

           start = end + delimiter.length();
        }

        this.textReady = true;
    }

   /** Simple word wrap helper operating on {@code font} metrics. */
   public void wrapLine(String line, int color) {
        // Greedy word wrap on spaces: lastBreak remembers the last space at which the line still
        // fitted. Example: if only 'ab cd' fits, 'ab cd ef' gives 'ab cd' and 'ef'. A single word
        // wider than textWidth is emitted whole.
        Font font = this.font;
        int lastBreak = -1;
        int lineStart = 0;
        int searchFrom = 0;

        while(lineStart < line.length()) {
           int wordEnd = line.indexOf(32, searchFrom);
           if(wordEnd == -1) {
              wordEnd = line.length();
           }

           String candidate = line.substring(lineStart, wordEnd);
           int width = font.stringWidth(candidate);
           if(width <= this.textWidth && wordEnd != line.length()) {
              lastBreak = wordEnd;
              searchFrom = wordEnd + 1;
              continue;
           }

           if(lineStart < lastBreak) {
              if(wordEnd == line.length() && width <= this.textWidth) {
                 lastBreak = line.length();
              }

              String text = line.substring(lineStart, lastBreak);
              this.lines[this.lineCount] = text;
              this.lineColors[this.lineCount] = color;
              ++this.lineCount;
              lineStart = lastBreak + 1;
              searchFrom = lineStart;
              continue;
           }

           this.lines[this.lineCount] = candidate;
           this.lineColors[this.lineCount] = color;
           ++this.lineCount;
           lineStart = wordEnd;
        }

        for(int i = this.lineCount; i < this.lines.length; ++i) {
           this.lines[i] = null;
        }

        // scrollText advances by elapsed milliseconds, so scrolling takes 1000 ms per line plus
        // 1000 more. Example: 6 lines that do not fit give scrollMax 7000.
        if(this.linesPerPage >= this.lineCount) {
           this.scrollMax = 0;
        } else {
           this.scrollMax = 1000 + 1000 * this.lineCount;
        }

    }

   /** Draw the wrapped text, scrolled when it does not fit. */
   public void drawText(Graphics g, int top, boolean noCenter) {
        // Text that fits is centred unless noCenter is set. Longer text starts one page below top
        // and moves up in proportion to scrollPos, so at scrollPos == scrollMax the last page is
        // in view.
        Font font = this.font;
        int yPos = top;
        int lineHeight = font.getHeight();
        g.setFont(font);
        g.setClip(0, top, 176, this.clipHeight);
        if(this.lineCount <= this.linesPerPage) {
           if(!noCenter) {
              yPos += (this.clipHeight - this.lineCount * lineHeight) / 2;
           }
        } else {
           int totalLines = this.lineCount;
           int offset = 0;
           if(this.scrollMax != 0) {
              offset = lineHeight * totalLines * this.scrollPos / this.scrollMax;
           }

           yPos = yPos - offset + lineHeight * this.linesPerPage;
        }

        for(int idx = 0; idx < this.lineCount; ++idx) {
           // Lines outside the clip are skipped but still advance yPos.
           if(yPos + lineHeight > top && yPos < top + this.clipHeight) {
              this.drawCenteredText(g, this.lines[idx], yPos, this.lineColors[idx]);
           }

           yPos += lineHeight;
        }

    }

   /**
    * Advance the vertical scroll offset of the wrapped text.
    */
   public void scrollText(int amount) {
      if (this.scrollPos < this.scrollMax) {
         this.dirty = true;
         this.scrollPos += amount;
         if (this.scrollPos > this.scrollMax) {
            this.scrollPos = this.scrollMax;
         }
      }

   }

   /**
    * Load the preview image of the current track.
    */
   private void loadTrackImage() {
        // The name is built from the track number; on failure trackPreview is left unchanged.
        try {
           this.trackPreview = Image.createImage((new StringBuffer()).append("/track").append(this.track).append(".png").toString());
        } catch (Exception e) {
        }

    }

   /** Track player position changes when passing or being passed by a rival; rivals get faster as the player moves up. */
   private void checkOvertake(int car) {
      // A rival that was behind and is now ahead has passed the player: position grows by one, and
      // both rivals' nominal speed rises by 256 while position is under 20. The reverse pass
      // lowers position by one, and lowers both speeds by 256 when position was above 1.
      // rivalBehind records the side so each pass counts once.
      if (this.carLap[0] < 3) {
         int distance = this.carPos[car] - this.carPos[0] >> 7;
         if (distance < -this.trackLength / 2) {
            distance += this.trackLength;
         }

         if (distance > this.trackLength / 2) {
            distance -= this.trackLength;
         }

         if (distance > 0 && this.rivalBehind[car]) {
            if (this.carLap[0] < 3) {
               if (this.position < 20) {
                  this.carMaxSpeed[1] += 256;
                  this.carMaxSpeed[2] += 256;
               }

               ++this.position;
            }

            this.rivalBehind[car] = false;
         }

         if (distance < 0 && !this.rivalBehind[car]) {
            if (this.position > 1) {
               Sounds.playOvertaken();
            }

            if (this.carLap[0] < 3) {
               if (this.position > 1) {
                  this.carMaxSpeed[1] -= 256;
                  this.carMaxSpeed[2] -= 256;
               }

               --this.position;
            }

            this.rivalBehind[car] = true;
         }
      }

   }

   /**
    * Per‑tick in‑race logic: cars, collisions, countdown, clock and race end.
    */
   private void updateRace(int dt) {
      // Order: timers, flying piles, then each car moves and each rival is checked for a pass.
      // Collisions run after all three have moved, so they compare positions from the same tick.
      this.vibrateCooldown -= dt;
      if (this.vibrateCooldown < 0) {
         this.vibrateCooldown = 0;
      }

      if (this.infoTimer > 0) {
         this.infoTimer -= dt;
         if (this.infoTimer < 0) {
            this.infoTimer = 0;
         }
      }

      this.updateFlyingPiles(dt);

      for(int car = 0; car < 3; ++car) {
         this.updateCar(dt, car);
         if (this.isRival(car)) {
            this.checkOvertake(car);
         }
      }

      for(int car = 0; car < 3; ++car) {
         this.handleCollisions(dt, car);
      }

      this.decayDust(dt);
      // The clock runs only in phase 1. Phase 0 ends once raceTimer exceeds 4000 ms, which also
      // restarts the timer for drawCountdown.
      if (this.racePhase == 1) {
         this.advanceTime(dt);
      }

      if (this.racePhase == 0 && this.raceTimer > 4000) {
         this.racePhase = 1;
         this.raceTimer = 0;
      }

      if (this.raceTimer < 16000) {
         this.raceTimer += dt;
      }

      if (this.snowing) {
         this.updateSnow(dt);
      }

      // Results follow 5 seconds after the finish, once the player has stopped; a place of 3 or
      // better plays the win sound.
      if (this.racePhase == 2 && this.raceTimer > 5000 && this.carSpeed[0] == 0) {
         Sounds.stop();
         if (this.position <= 3) {
            Sounds.playWin();
         } else {
            Sounds.playLose();
         }

         this.setState(4);
      }

   }

    public synchronized void update(int dt, int dir) {
        // In state 0, targets other than the race advance 20 per tick and pass 100 on the sixth
        // tick. A race load advances 5 per tick, so loadStage sees each of 0, 5, ..., 100. A
        // target of 1 reloads the preview on every loading tick, and menus are built at progress
        // 0.
        animTick1000 = (animTick1000 + dt) % 1000;
        animTick6000 = (animTick6000 + dt) % 6000;
        if(stateTimer < 20000) {
           stateTimer += dt;
        }

        switch(state) {
        case 0:
           if(nextState == 1) {
              loadTrackImage();
              infoDrawn = false;
           } else if(nextState == 4) {
              if(stateProgress == 0) {
                 resetImages();
              }
           } else if(nextState == 3) {
              if(stateProgress == 0) {
                 buildLevelMenu();
              }
           } else if(nextState == 5) {
              if(stateProgress == 0) {
                 buildModeMenu();
              }
           } else if(nextState == 2) {
              loadStage(stateProgress);
              stateProgress += 5;
           }

           if(nextState != 2) {
              stateProgress += 20;
           }

           if(stateProgress > 100) {
              stateProgress = 100;
              stateTimer = 0;
              state = nextState;
              textReady = false;
           }
           break;
        case 1:
           updateInfo(dt);
           break;
        case 2:
           updateRace(dt);
           break;
        case 4:
           if(textReady) {
              scrollText(dt);
           }
           break;
        default:
           break;
        }

    }

   /** Scroll the track info text and start the race once it has been shown long enough. */
   public void updateInfo(int ticks) {
        // stateTimer is held at 0 while the text scrolls, so the race starts 6 seconds after
        // scrolling ends.
        if(textReady) {
           scrollText(ticks);
           if(scrollPos < scrollMax) {
              stateTimer = 0;
           }

           if(stateTimer > 6000) {
              setState(2);
           }
        }

    }

   public void setSkyColor(Graphics g) {
        // Top band colour per track; it equals row 0 of the gradient in drawSky, so the band joins
        // the gradient.
        if(this.track == 1) {
           g.setColor(16, 92, 252);
        } else if(this.track == 2) {
           g.setColor(146, 71, 89);
        } else {
           g.setColor(1, 56, 96);
        }

    }

   /** Draw the horizon image and the sky gradient; the top band is filled on the first frame. */
    public void drawSky(Graphics g) {
      // Horizon rows below roadTop are cut off, so a crest of the road hides the horizon.
      int height = horizonImage.getHeight();
      int visible = height;
      if(horizonY > roadTop) {
         visible -= horizonY - roadTop;
      }

      if(visible > 0) {
         g.setClip(0, 0, 176, 182);
         g.clipRect(0, horizonY - height, 176, visible);
         // Tiles start one image width left of horizonOffset and repeat to the right edge, which
         // covers any offset in 0..width.
         g.drawImage(horizonImage, horizonOffset - horizonImage.getWidth(), horizonY - height, Graphics.LEFT | Graphics.TOP);
         g.drawImage(horizonImage, horizonOffset, horizonY - height, Graphics.LEFT | Graphics.TOP);

         for(int x = horizonOffset + horizonImage.getWidth(); x < 176; x += horizonImage.getWidth()) {
            g.drawImage(horizonImage, x, horizonY - height, Graphics.LEFT | Graphics.TOP);
         }
      }

      // The gradient is drawn in 3-row bands from firstRow upward and gets lighter toward the
      // horizon image; gradientSpan is the distance from the band to the image top. Example on
      // track 1: the row at gradientSpan gets green 192.
      int gradientSpan = horizonY - height - skyHeight;
      int firstRow;
      if(roadTop < horizonY - height) {
         firstRow = roadTop - skyHeight;
      } else {
         firstRow = horizonY - height - skyHeight;
      }

      this.setBottomClip(g);

      for(int row = firstRow; row >= 0; row -= 3) {
         int red;
         int green;
         int blue;
         if(track == 1) {
            red = 16;
            green = 92 + 100 * row / gradientSpan;
            blue = 252;
         } else if(track == 2) {
            red = 146 + 100 * row / gradientSpan;
            green = 71 + 100 * row / gradientSpan;
            blue = 89;
         } else {
            red = 1;
            green = 56 + 40 * row / gradientSpan;
            blue = 96 + 50 * row / gradientSpan;
         }

         g.setColor(red, green, blue);
         g.fillRect(0, skyHeight + row - 2, 176, 3);
      }

      // The HUD band is painted only on the first frame; HUD parts repaint their own background
      // when they change.
      if(firstFrame) {
         setTopClip(g);
         this.setSkyColor(g);
         g.fillRect(0, 0, 176, skyHeight);
         firstFrame = false;
      }

   }

   /** Fill a triangle whose height shrinks from {@code x1} to {@code x3}. */
   public void drawTriangleRight(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
      // Draws one-pixel columns centred on the mean of y1 and y2; the column is y2 - y1 tall at x1
      // and shrinks to 0 at x3.
      int width = x3 - x1;
      int height = y2 - y1;
      int startX = x1;
      int endX = x3;

      for(int x = startX; x <= endX; ++x) {
         int dx = x - startX;
         int top = (y1 + y2) / 2 - (width - dx) * height / width / 2;
         g.fillRect(x, top, 1, (y1 + y2) / 2 + (width - dx) * height / width / 2 - top);
      }

   }

   /** Fill a triangle whose height grows from {@code x1} to {@code x3}. */
   public void drawTriangleLeft(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
      // Mirror of drawTriangleRight: the column is 0 tall at x1 and grows to y2 - y1 at x3.
      int width = x3 - x1;
      int height = y2 - y1;
      int startX = x1;
      int endX = x3;

      for(int x = startX; x <= endX; ++x) {
         int dx = x - startX;
         int top = (y1 + y2) / 2 - dx * height / width / 2;
         g.fillRect(x, top, 1, (y1 + y2) / 2 + dx * height / width / 2 - top);
      }

   }

   /** Fill a trapezoid between two horizontal edges in horizontal bands of {@code step} rows. */
   public void drawTrapezoid(Graphics g, int topLeft, int topY, int topRight, int topY2, int bottomLeft, int bottomY, int bottomRight, int bottomY2, int step) {
      // Edges are taken at the bottom of each band (dy = y + step - topY), so each band is as wide
      // as its lower row. A step larger than the height is cut down to one band.
      int height = bottomY - topY;
      int startY = topY;
      int endY = bottomY;
      if (step > endY - startY) {
         step = endY - startY;
      }

      for(int y = startY; y < endY; y += step) {
         int dy = y + step - topY;
         int left = (height - dy) * topLeft / height + dy * bottomLeft / height;
         g.fillRect(left, y, (height - dy) * topRight / height + dy * bottomRight / height - left, step);
      }

   }

   /** Store the projected corners of one road strip. */
   public void setStrip(int index, int farLeft, int farY, int farRight, int farY2, int nearLeft, int nearY, int nearRight, int nearY2, int segment, int farLift, int nearLift) {
      // Layout of each 11-int record; drawSegment reads it back in the same order.
      this.stripData[index * 11] = farLeft;
      this.stripData[index * 11 + 1] = farY;
      this.stripData[index * 11 + 2] = farRight;
      this.stripData[index * 11 + 3] = farY2;
      this.stripData[index * 11 + 4] = nearLeft;
      this.stripData[index * 11 + 5] = nearY;
      this.stripData[index * 11 + 6] = nearRight;
      this.stripData[index * 11 + 7] = nearY2;
      this.stripData[index * 11 + 8] = segment;
      this.stripData[index * 11 + 9] = farLift;
      this.stripData[index * 11 + 10] = nearLift;
   }

   /** Red or white kerb colour, brightened by distance. */
   public void setKerbColor(Graphics g, int shade, int white) {
      int red;
      int green;
      int blue;
      // shade 0..64 brightens both colours: red runs from 128 to 192 and white from 191 to 255.
      if (white == 0) {
         red = 128 + shade;
         green = 0;
         blue = 0;
      } else {
         red = 191 + shade;
         green = 191 + shade;
         blue = 191 + shade;
      }

      g.setColor(red, green, blue);
   }

   public void drawSegment(Graphics g, int index) {
      this.drawStrip(g, this.stripData[index * 11], this.stripData[index * 11 + 1], this.stripData[index * 11 + 2], this.stripData[index * 11 + 3], this.stripData[index * 11 + 4],
              this.stripData[index * 11 + 5], this.stripData[index * 11 + 6], this.stripData[index * 11 + 7], this.stripData[index * 11 + 8], this.stripData[index * 11 + 9],
              this.stripData[index * 11 + 10]);
   }

   /** Alternating grey road surface colour. */
   public void setGroundColor(Graphics g, int shade, int odd) {
      int red;
      int green;
      int blue;
      // Even segments are grey at 90% of shade; odd ones use the full shade with slightly less
      // green.
      if (odd == 0) {
         red = 9 * shade / 10;
         green = 9 * shade / 10;
         blue = 9 * shade / 10;
      } else {
         red = shade;
         green = 95 * shade / 100;
         blue = shade;
      }

      g.setColor(red, green, blue);
   }

   /** Draw one road strip with its kerbs. */
   public void drawStrip(Graphics g, int farLeft, int farY, int farRight, int farY2, int nearLeft, int nearY, int nearRight, int nearY2, int segment, int farLift, int nearLift) {
      this.setBottomClip(g);
      // Kerb width grows with distance below the horizon, from 2 pixels at horizonY to 176 / 6 + 2
      // = 31 at the bottom row. shade goes from 0 at the horizon to 64 at the bottom.
      int span = 182 - this.horizonY;
      int farKerb = 176 * (farY - this.horizonY) / span / 6 + 2;
      int nearKerb = 176 * (nearY - this.horizonY) / span / 6 + 2;
      int shade = 64 * (nearY - this.horizonY) / span;
      int farTop = farY - farLift;
      int farTop2 = farY2 - farLift;
      int nearTop = nearY - nearLift;
      int nearTop2 = nearY2 - nearLift;
      if (shade < 0) {
         shade = 0;
      }

      if (shade > 64) {
         shade = 64;
      }

      int ground;
      // Segment 0 is drawn darker than the rest of the road.
      if (segment == 0) {
         ground = shade + 32;
      } else {
         ground = shade + 48;
      }

      this.setGroundColor(g, ground, segment % 2);
      // The strip is approximated by two rectangles, upper and lower half, each as wide as the
      // wider of its outer edge and the midpoint edge.
      int half = (nearTop - farTop) / 2;
      int midLeft = (nearLeft + farLeft) / 2;
      int midRight = (farRight + nearRight) / 2;
      int left1;
      if (farLeft < midLeft) {
         left1 = farLeft;
      } else {
         left1 = midLeft;
      }

      int right1;
      if (farRight > midRight) {
         right1 = farRight;
      } else {
         right1 = midRight;
      }

      g.fillRect(left1, farTop, right1 - left1, half);
      int left2;
      if (nearLeft < midLeft) {
         left2 = nearLeft;
      } else {
         left2 = midLeft;
      }

      int right2;
      if (nearRight > midRight) {
         right2 = nearRight;
      } else {
         right2 = midRight;
      }

      g.fillRect(left2, farTop + half, right2 - left2, nearTop - farTop - half);
      int step = 1;
      // bend is the heading change into this segment, folded to half a turn either way; 32 is a
      // quarter degree.
      int bend = this.trackCurve[(segment + this.trackLength - 1) % this.trackLength] - this.trackCurve[segment];
      if (bend > 23040) {
         bend -= 46080;
      } else if (bend < -23040) {
         bend = 46080 + bend;
      }

      // straight parts get white kerbs, curves alternate red and white
      int white;
      if (bend >= -32 && bend <= 32) {
         white = 1;
      } else {
         white = segment % 2;
      }

      this.setKerbColor(g, shade, white);
      // The left kerb runs from farKerb outside the road edge in to the edge, and the right kerb
      // mirrors it.
      this.drawTrapezoid(g, farLeft - farKerb + 1, farTop, farLeft + 1, farTop, nearLeft - nearKerb + 1, nearTop, nearLeft + 1, nearTop, step);
      this.setKerbColor(g, shade, white);
      this.drawTrapezoid(g, farRight - 1, farTop, farRight + farKerb - 1, farTop, nearRight - 1, nearTop, nearRight + nearKerb - 1, nearTop, step);
   }

   private int dustWidth(int frame) {
      // Frame sizes in the dust sheet, whose frames sit side by side: frames 0 and 1 are used on
      // tracks 1 and 2, frames 2 and 3 on track 3.
      if (frame == 0) {
         return 12;
      }
      if (frame == 1) {
         return 12;
      }
      if (frame == 2) {
         return 20;
      }
      return 12;
   }

   private int dustHeight(int frame) {
      if (frame == 0) {
         return 10;
      }
      if (frame == 1) {
         return 12;
      }
      if (frame == 2) {
         return 15;
      }
      return 10;
   }

   private int dustOffset(int frame) {
      // The left x of a frame is the sum of the widths before it.
      int offset = 0;
      for(int i = 0; i < frame; ++i) {
         offset += this.dustWidth(i);
      }
      return offset;
   }

   private int pileFrames() {
      // Number of roadside depth steps; drawRoadObject maps them to frames 2..6, while frames 0
      // and 1 serve flying piles.
      return 5;
   }

   private int pileWidth(int frame) {
      if (frame == 0) {
         return 32;
      }
      if (frame == 1) {
         return 32;
      }
      if (frame == 2) {
         return 26;
      }
      if (frame == 3) {
         return 18;
      }
      if (frame == 4) {
         return 17;
      }
      if (frame == 5) {
         return 14;
      }
      return 10;
   }

   private int pileHeight(int frame) {
      if (frame == 0) {
         return 28;
      }
      if (frame == 1) {
         return 28;
      }
      if (frame == 2) {
         return 28;
      }
      if (frame == 3) {
         return 22;
      }
      if (frame == 4) {
         return 18;
      }
      if (frame == 5) {
         return 14;
      }
      return 10;
   }

   private int pileOffset(int frame) {
      int offset = 0;
      for(int i = 0; i < frame; ++i) {
         offset += this.pileWidth(i);
      }
      return offset;
   }

   private int countdownWidth(int frame) {
      // Frame 0 is shown after the start, and frames 3, 2 and 1 in the successive seconds of the
      // countdown.
      if (frame == 0) {
         return 29;
      }
      if (frame == 1) {
         return 7;
      }
      if (frame == 2) {
         return 9;
      }
      return 8;
   }

   private int countdownHeight(int frame) {
      if (frame == 0) {
         return 15;
      }
      if (frame == 1) {
         return 15;
      }
      if (frame == 2) {
         return 13;
      }
      return 12;
   }

   private int countdownOffset(int frame) {
      // Only the first three widths are summed, so frame 3 starts at 29 + 7 + 9 = 45.
      int offset = 0;
      for(int i = 0; i < frame && i < 3; ++i) {
         offset += this.countdownWidth(i);
      }
      return offset;
   }

   /** Draw one frame of the pile sprite sheet. */
   public void drawPile(Graphics g, int x, int y, int frame) {
      int offset = this.pileOffset(frame);
      int width = this.pileWidth(frame);
      int height = this.pileHeight(frame);
      if (this.isOnScreen(x, y, width, height)) {
         this.setBottomClip(g);
         g.clipRect(x, y, width, height);
         // The sheet is shifted so that only the clipped frame shows.
         g.drawImage(this.pileImage, x - offset, y, Graphics.LEFT | Graphics.TOP);
      }
   }

   /** Draw the piles knocked away by the player car. */
   public void drawFlyingPiles(Graphics g) {
      for(int i = 0; i < 3; ++i) {
         if (this.flyingPileActive[i]) {
            int frame;
            // Frame 1 is used while the pile moves left, frame 0 otherwise.
            if (this.flyingPileVx[i] < 0) {
               frame = 1;
            } else {
               frame = 0;
            }

            // projectX of the camera's own offset at depth 0 is 88, so the x sum reduces to the
            // stored x: the pile keeps its screen path and does not follow later steering.
            this.drawPile(g, 88 + (this.flyingPileX[i] >> 5) - this.projectX(this.carOffset[0] >> 4, 0), this.flyingPileY[i] >> 5, frame);
         }
      }
   }

   /** Draw the roadside object of a strip: gates, curve signs or piles. */
   public void drawRoadObject(Graphics g, int left, int right, int y, int type, int lift) {
      // light rises from 0 at the horizon to 128 at half the span and stays there, so near objects
      // are brighter.
      int span = 182 - this.horizonY;
      int screenHeight = 182;
      int distance = y - this.horizonY;
      this.setBottomClip(g);
      int light;
      if (y - this.horizonY < span >> 1) {
         light = 128 * (y - this.horizonY) / (span >> 1);
      } else {
         light = 128;
      }

      // Codes 4 and 1 draw posts on both sides, a fifth of the road width outside it, joined by
      // bars; code 9 adds a yellow panel. Their height grows with the distance below the horizon.
      if (type == 4) {
         int postHeight = screenHeight / 8 + 3 * screenHeight * distance / span / 5;
         int roadWidth = right - left;
         int postLeft = left - roadWidth / 5;
         int postRight = right + roadWidth / 5;
         g.setColor(64 + light, 64 + light, 64 + light);
         g.fillRect(postLeft - postHeight / 11, y - postHeight - lift, postHeight / 11, postHeight);
         g.fillRect(postLeft, y - postHeight - lift + postHeight / 11, (postRight - postLeft) / 4, postHeight / 11);
         this.setBottomClip(g);
         g.setColor(64 + light, 64 + light, 64 + light);
         g.fillRect(postRight, y - postHeight - lift, postHeight / 11, postHeight);
         g.fillRect(postRight - (postRight - postLeft) / 4, y - postHeight - lift + postHeight / 11, (postRight - postLeft) / 4, postHeight / 11);
      } else if (type == 1) {
         int roadWidth = right - left;
         int postLeft = left - roadWidth / 5;
         int postRight = right + roadWidth / 5;
         this.setBottomClip(g);
         int postHeight = screenHeight / 10 + 3 * screenHeight * distance / span / 5;
         int barY = y - postHeight + postHeight / 5;
         g.setColor(64 + light, 64 + light, 64 + light);
         g.fillRect(postLeft - postHeight / 8, y - postHeight - lift, postHeight / 8, postHeight);
         g.fillRect(postRight, y - postHeight - lift, postHeight / 8, postHeight);
         g.fillRect(postLeft, barY - postHeight / 10 - lift, postRight - postLeft, postHeight / 10);
      } else if (type == 9) {
         int roadWidth = right - left;
         int postLeft = left - roadWidth / 5;
         int postRight = right + roadWidth / 5;
         this.setBottomClip(g);
         int postHeight = screenHeight / 10 + 3 * screenHeight * distance / span / 5;
         g.setColor(159 + (light >> 1), 159 + (light >> 1), 159 + (light >> 1));
         g.fillRect(postLeft - postHeight / 7, y - postHeight - lift, postHeight / 7, postHeight);
         g.fillRect(postRight, y - postHeight - lift, postHeight / 7, postHeight);
         g.fillRect(postLeft, y - postHeight - lift, postRight - postLeft, postHeight / 9);
         g.setColor(191 + (light >> 1), 191 + (light >> 1), 32 + (light >> 2));
         g.fillRect(postLeft + (postRight - postLeft) / 6, y - postHeight - lift - postHeight / 20, 4 * (postRight - postLeft) / 6, postHeight / 6);
      } else if (type == 5) {
         this.setBottomClip(g);
         int size = 7 + distance * 176 / span / 10;
         int arrowX = left - 8 * size / 10 - size;
         int arrowY = y - 9 * size / 10;
         g.setColor(127 + light, 110 + light, light / 2);
         g.fillRect(left - size * 2, y - size - lift, size, size);
         g.setColor(0, 0, 0);
         g.drawRect(left - size * 2 - 1, y - size - lift - 1, size + 1, size + 1);
         this.drawTriangleRight(g, arrowX, arrowY - lift, arrowX, arrowY + 8 * size / 10 - lift, arrowX + 8 * size / 10, arrowY + 8 * size / 10 - lift);
      } else if (type == 6) {
         this.setBottomClip(g);
         int size = 8 + distance * 176 / span / 10;
         int arrowX = right + size;
         int arrowY = y - 9 * size / 10;
         g.setColor(127 + light, 127 + light, light / 2);
         g.fillRect(right + size, y - size - lift, size, size);
         g.setColor(0, 0, 0);
         g.drawRect(right + size - 1, y - size - lift - 1, size + 1, size + 1);
         this.drawTriangleLeft(g, arrowX, arrowY - lift, arrowX, arrowY + 8 * size / 10 - lift, arrowX + 8 * size / 10, arrowY + 8 * size / 10 - lift);
      } else if (type == 7 || type == 8) {
         // Nearer piles get bigger frames, since frame = 6 - depthFrame: the bottom of the screen
         // gives frame 2 (26 by 28) and the horizon gives frame 6 (10 by 10). mix puts code 7
         // piles 25/128 of the road width left of the left edge, and code 8 piles the same amount
         // right of the right edge.
         int depthFrame = this.pileFrames() * distance / span;
         if (depthFrame >= this.pileFrames()) {
            depthFrame = this.pileFrames() - 1;
         }

         int frame = this.pileFrames() - 1 - depthFrame + 2;
         int width = this.pileWidth(frame);
         int height = this.pileHeight(frame);
         int mix = -25;
         if (type == 8) {
            mix = 153;
         }

         this.drawPile(g, (mix * right + (128 - mix) * left >> 7) - width / 2, y - lift - height, frame);
      }
   }

   /**
    * Rival frames run from the nearest (0, 38 by 23) to the farthest (5, 12 by 7).
    */
   public int opponentFrames() {
      return 6;
   }

   public int opponentWidth(int frame) {
      if (frame == 0) {
         return 38;
      }
      if (frame == 1) {
         return 31;
      }
      if (frame == 2) {
         return 27;
      }
      if (frame == 3) {
         return 19;
      }
      if (frame == 4) {
         return 16;
      }
      return 12;
   }

   public int opponentHeight(int frame) {
      if (frame == 0) {
         return 23;
      }
      if (frame == 1) {
         return 19;
      }
      if (frame == 2) {
         return 16;
      }
      if (frame == 3) {
         return 11;
      }
      if (frame == 4) {
         return 9;
      }
      return 7;
   }

   public int opponentOffset(int frame) {
      int offset = 0;
      for(int i = 0; i < frame; ++i) {
         offset += this.opponentWidth(i);
      }
      return offset;
   }

   public void drawOpponent(Graphics g, int car) {
      // carScreenX and carScreenY are the sprite's bottom centre.
      int width = this.opponentWidth(this.carSpriteIdx[car]);
      int height = this.opponentHeight(this.carSpriteIdx[car]);
      int x = this.carScreenX[car] - (width >> 1);
      int y = this.carScreenY[car] - height;
      if (this.isOnScreen(x, y, width, height)) {
         this.setBottomClip(g);
         g.clipRect(x, y, width, height);
         g.drawImage(this.opponentImage, x - this.opponentOffset(this.carSpriteIdx[car]), y, Graphics.LEFT | Graphics.TOP);
      }
   }

   /** Project a lateral track position at the given depth to a screen x. */
   public int projectX(int x, int depth) {
      // The scale runs from 128 at depth 0 to 32 at depth 13312, following the square of the
      // remaining distance; 88 is the screen centre. Example: the right road edge with the camera
      // centred (x - camera = 1024) lands at 88 + 96 = 184 nearest and 88 + 24 = 112 farthest.
      int scale = 96;
      int camera = this.carOffset[0] >> 4;
      int distance = 13312 - depth;
      return ((scale * (x - camera) >> 5) * (32 + (96 * (distance / 13 * distance / 128) >> 6) / 13 / 128) >> 12) + 88;
   }

   /** Project a track height at the given depth to screen pixels. */
   public int projectHeight(int depth, int height) {
      // Uses the same 32..128 scale as projectX; at depth 0 a height h lifts by about 182 * h /
      // 4096 pixels.
      int distance = 13312 - depth;
      return (182 * height >> 9) * (32 + (96 * (distance / 13 * distance / 128) >> 6) / 13 / 128) >> 10;
   }

   /** Project a depth to a screen y below the horizon. */
   public int projectDepth(int depth) {
      // y moves from 182 at depth 0 to horizonY at depth 13312 with the square of the remaining
      // distance. Example: with horizonY 121, depth 6656 gives factor 26624 and y = 121 + 15 =
      // 136, only a quarter of the span below the horizon.
      int span = 182 - this.horizonY;
      int distance = 13312 - depth;
      int factor = distance / 13 * distance / 128;
      return this.horizonY + (span * factor >> 6) / 13 / 128;
   }

   /** Weighted mix of two angles in 1/128 degrees, taking the short way round. */
   public int interpolateAngle(int from, int to, int fromWeight, int toWeight) {
      // The result is (from * fromWeight + to * toWeight) >> 7 wrapped into 0..46079, so the
      // weights are in 1/128. Raising the smaller angle by a full turn when the two are more than
      // half a turn apart takes the short way. Example: 46000 and 100 at 64 each become 46000 and
      // 46180, giving 46090, which wraps to 10.
      if (from < 0) {
         from += 46080;
      }

      if (to < 0) {
         to += 46080;
      }

      if (from < to && to - from > 23040) {
         from += 46080;
      }

      if (from > to && from - to > 23040) {
         to += 46080;
      }

      return ((from * fromWeight + to * toWeight >> 7) + 92160) % 46080;
   }

   /** Project the road ahead into strips, place the rivals on screen and fill the ground below. */
    public void drawRoad(Graphics g) {
        // segDone and segRemain split the current segment at the player's position, into 0..127
        // behind and 1..128 ahead.
        int seg = (this.carPos[0] >> 7) % this.trackLength;
        int prevSeg = (seg - 1 + this.trackLength) % this.trackLength;
        int nextSeg = (seg + 1) % this.trackLength;
        int nextSeg2 = (seg + 2) % this.trackLength;
        int segDone = this.carPos[0] - (seg << 7);
        int segRemain = 128 - segDone;
        int roadX = 0;
        int depth = 0;
        int segments = 14;
        // The camera heading is blended from the previous and the current segment by how far the
        // player is through it, so the view turns smoothly.
        int heading = this.interpolateAngle(this.trackCurve[prevSeg], this.trackCurve[seg], segRemain, segDone);
        int turn = this.trackCurve[seg] - heading;
        // The first strip covers only the part of the segment ahead (segRemain), full segments
        // follow, and the last strip covers segDone, so 14 strips reach 13 segments deep. A full
        // straight segment adds about 16384 >> 4 = 1024 depth, in line with the 13312 used by the
        // projections.
        int stepX = this.sinFixed(turn) * segRemain >> 7 >> 4;
        int stepZ = this.cosFixed(turn) * segRemain >> 7 >> 4;
        int stepH = segRemain * (this.trackHeight[nextSeg] - this.trackHeight[seg]) >> 7;
        int halfWidth = 1024;
        int height = 0;
        // carBob is the change of slope between here and one segment ahead, projected at depth
        // 1024 and halved.
        this.carBob = segRemain * this.trackHeight[nextSeg] + segDone * this.trackHeight[nextSeg2] >> 7;
        this.carBob -= segDone * this.trackHeight[nextSeg] + segRemain * this.trackHeight[seg] >> 7;
        this.carBob = this.projectHeight(1024, this.carBob) >> 1;

        for(int car = 1; car < 3; ++car) {
           this.carVisible[car] = false;
        }

        // The horizon moves one image width per quarter turn of heading (11520) and shifts
        // slightly with the player's lateral offset; the next line wraps it into 0..width.
        this.horizonOffset = 176 - (this.carOffset[0] >> 11) - (heading + 184320) % 46080 * this.horizonImage.getWidth() / 11520;
        this.horizonOffset = (this.horizonOffset + 2 * this.horizonImage.getWidth()) % this.horizonImage.getWidth();

        // Building stops early if the road turns back on itself (stepZ below 0), and maxSeg keeps
        // the last strip built.
        for(int strip = 0; strip < segments && stepZ >= 0; ++strip) {
           int nearLift = this.projectHeight(depth, height);
           int nearLeft = this.projectX(roadX - halfWidth, depth);
           int nearY = this.projectDepth(depth);
           int nearRight = this.projectX(roadX + halfWidth, depth);
           int nearY2 = nearY;
           // From the second strip on, each strip's direction is its segment's heading relative to
           // the camera heading.
           int stripTurn = this.trackCurve[seg] - heading;
           if (strip == segments - 1) {
              stepX = this.sinFixed(stripTurn) * segDone >> 7 >> 4;
              stepZ = this.cosFixed(stripTurn) * segDone >> 7 >> 4;
              stepH = (this.trackHeight[nextSeg] - this.trackHeight[seg]) * segDone >> 7;
           } else if (strip > 0) {
              stepX = this.sinFixed(stripTurn) >> 4;
              stepZ = this.cosFixed(stripTurn) >> 4;
              stepH = this.trackHeight[nextSeg] - this.trackHeight[seg];
           }

           int nextHeight = height + stepH;
           depth += stepZ;
           roadX += stepX;
           int farLeft = this.projectX(roadX - halfWidth, depth);
           int farY = this.projectDepth(depth);
           int farRight = this.projectX(roadX + halfWidth, depth);
           int farY2 = nearY;
           int farLift = this.projectHeight(depth, nextHeight);
           this.setStrip(strip, farLeft, farY, farRight, farY2, nearLeft, nearY, nearRight, nearY2, seg, farLift, nearLift);

           // into is the rival's distance into this strip's segment, measured from the player for
           // strip 0. A rival with into in 0..127 belongs to this strip and is placed between its
           // near and far edges, with lane -128 on the left edge and 128 on the right.
           for(int car = 1; car < 3; ++car) {
              int into = this.carPos[car] - (seg << 7);
              if (strip == 0) {
                 into -= segDone;
              }

              if (into >= 0 && into < 128) {
                 int farX = farLeft * (128 - (this.carOffset[car] >> 7)) + farRight * (128 + (this.carOffset[car] >> 7)) >> 8;
                 int nearX = nearLeft * (128 - (this.carOffset[car] >> 7)) + nearRight * (128 + (this.carOffset[car] >> 7)) >> 8;
                 // The sprite frame grows with distance, 6 frames over 12 segments (1536), capped
                 // at 5.
                 this.carSpriteIdx[car] = this.opponentFrames() * ((strip << 7) - segDone) / 1536;
                 if (this.carSpriteIdx[car] >= this.opponentFrames()) {
                    this.carSpriteIdx[car] = this.opponentFrames() - 1;
                 }

                 this.carVisible[car] = true;
                 this.carScreenX[car] = farX * into + nearX * (128 - into) >> 7;
                 int lift = (farLift * into + nearLift * (128 - into) >> 7) + (this.projectHeight((strip << 7) + segRemain << 3, 0) >> 1);
                 this.carScreenY[car] = (farY * into + nearY * (128 - into) >> 7) - lift;
                 this.carStrip[car] = strip;
              }
           }

           // Near edges, y, lift and the roadside object of each strip except the first, for
           // drawRoadObject.
           if (strip > 0 && strip < 14) {
              this.roadLeftX[strip] = nearLeft;
              this.roadRightX[strip] = nearRight;
              this.roadY[strip] = nearY;
              this.roadLift[strip] = nearLift;
              this.roadObj[strip] = this.trackObjects[seg];
           }

           // roadTop ends as the top of the farthest strip, which drawSky reads.
           seg = (seg + 1) % this.trackLength;
           nextSeg = (nextSeg + 1) % this.trackLength;
           this.roadTop = farY - farLift;
           height = nextHeight;
           this.maxSeg = strip;
        }

        this.setBottomClip(g);
        switch(this.track) {
        case 1:
           g.setColor(32, 104, 32);
           break;
        case 2:
           g.setColor(32, 104, 32);
           break;
        case 3:
           g.setColor(48, 58, 48);
           break;
        default:
           break;
        }

        // Grass is filled from the higher of horizonY and roadTop down to the bottom; the sky and
        // the strips are painted over it afterwards.
        if(this.roadTop > this.horizonY) {
           g.fillRect(0, this.horizonY, 176, 182 - this.horizonY);
        } else {
           g.fillRect(0, this.roadTop, 176, 182 - this.roadTop);
        }

    }

    public void drawSnow(Graphics g) {
        this.setBottomClip(g);

        for(int i = 0; i < 16; ++i) {
           // x wraps into the screen width; each flake is a streak down and to the left whose
           // length and brightness (144..240) grow with its speed.
           int x = ((this.snowX[i] >> 7) + 176) % 176;
           int y = this.snowY[i] >> 7;
           int speed = this.snowSpeed[i];
           g.setColor(speed * 48, speed * 48, speed * 48);
           g.drawLine(x, y, x - (176 * speed >> 7), y + (182 * speed >> 7));
        }

    }

   /** Draw the dust clouds thrown up behind the player car. */
    public void drawDust(Graphics g, int centerX, int baseY, int shift) {
        // A cloud uses frame 0 while its timer is above 512 and frame 1 after that; track 3 uses
        // the second pair of frames.
        for(int i = 0; i < 3; ++i) {
           if(this.dustTimer[i] > 0) {
              int frame;
              if(this.dustTimer[i] > 512) {
                 frame = 0;
              } else {
                 frame = 1;
              }

              if(this.track == 3) {
                 frame += 2;
              }

              int width = this.dustWidth(frame);
              int height = this.dustHeight(frame);
              int offset = this.dustOffset(frame);
              int x = centerX - width / 2 + (shift + this.dustX[i]);
              int y = baseY - height / 2 - this.dustY[i];
              this.setBottomClip(g);
              g.clipRect(x, y, width, height);
              g.drawImage(this.dustImage, x - offset, y, Graphics.LEFT | Graphics.TOP);
           }
        }

    }

   /** Draw the player car sprite; the frame follows the steering. */
    public void drawPlayer(Graphics g) {
      // The sheet holds 7 frames side by side; 70% of the car's height shows above the bottom
      // edge, raised by carBob.
      int height = this.playerCarImage.getHeight();
      int frameWidth = this.playerCarImage.getWidth() / 7;
      int x = (176 - frameWidth) / 2;
      int y = 182 - 7 * height / 10 - this.carBob;
      int frame;
      // Frame 3 is straight and covers steering from -150 to 149; each further 150 either way
      // picks the next frame, out to 0 or 6.
      if(this.carSteer[0] < -450) {
         frame = 0;
      } else if(this.carSteer[0] < -300) {
         frame = 1;
      } else if(this.carSteer[0] < -150) {
         frame = 2;
      } else if(this.carSteer[0] < 150) {
         frame = 3;
      } else if(this.carSteer[0] < 300) {
         frame = 4;
      } else if(this.carSteer[0] < 450) {
         frame = 5;
      } else {
         frame = 6;
      }

      this.setBottomClip(g);
      g.clipRect(x, y, frameWidth, height);
      g.drawImage(this.playerCarImage, x - frameWidth * frame, y, Graphics.LEFT | Graphics.TOP);
      // Dust shifts sideways with the frame, by an eighth of a frame width per step away from
      // frame 2.
      this.drawDust(g, x + frameWidth / 2, 182, frameWidth * (2 - frame) / 8);
   }

   /** Draw the scrolling prompt line at the bottom of the screen. */
    public void drawPrompt(Graphics g) {
        // The prompt moves from the right edge until it is fully off the left within each 6
        // seconds of animTick6000.
        String text = this.getText(4);
        int width = g.getFont().stringWidth(text);
        int x = (176 + width) * (6000 - this.animTick6000) / 6000 - width;
        g.setClip(0, 0, 176, 182);
        this.drawTextColored(g, text, x, 181 - this.lineHeight, 1);
    }

   /** Speed bar in the top band; redrawn only when it changed noticeably. */
    public void drawSpeedBar(Graphics g) {
        // The image has two halves: the left one is drawn for the filled part and the right one
        // for the rest.
        int barWidth = this.speedbarImage.getWidth() / 2;
        int barHeight = this.speedbarImage.getHeight();
        // The fill is measured against 120% of the player's nominal speed, so speed 21504 against
        // 17920 fills the whole width.
        int filled = 100 * this.carSpeed[0] * (barWidth + 2) / this.carMaxSpeed[0] / 120;
        int x = 1;
        int y = 1;
        if(filled > barWidth) {
           filled = barWidth;
        }

        int change = filled - this.lastSpeedDrawn;
        if(change < 0) {
           change = -change;
        }

        // Repaints on a full redraw, on a change of more than 2 pixels, or when the bar has just
        // become full or empty, so both ends are always shown exactly.
        if(this.fullRedraw || change > 2 || filled == barWidth && this.lastSpeedDrawn < filled || filled == 0 && this.lastSpeedDrawn > filled) {
           this.setTopClip(g);
           g.clipRect(x, y, filled, barHeight);
           g.drawImage(this.speedbarImage, x - barWidth, y, Graphics.LEFT | Graphics.TOP);
           this.setTopClip(g);
           g.clipRect(x + filled, y, barWidth - filled, barHeight);
           g.drawImage(this.speedbarImage, x, y, Graphics.LEFT | Graphics.TOP);
           this.lastSpeedDrawn = filled;
        }

    }

    public void drawTicker(Graphics g) {
        this.drawCountdown(g);
    }

   /** Render the 3‑2‑1‑GO! sequence based on {@code racePhase} and {@code raceTimer}. */
    public void drawCountdown(Graphics g) {
      // Shown from 1 s into phase 0 until 1 s into phase 1: frames 3, 2 and 1 in successive
      // seconds, then frame 0 for the first second of racing.
      if(this.racePhase == 0 && this.raceTimer >= 1000 || this.racePhase == 1 && this.raceTimer < 1000) {
         int frame = 0;
         if(this.raceTimer >= 1000 && this.raceTimer < 2000) {
            frame = 3;
         } else if(this.raceTimer >= 2000 && this.raceTimer < 3000) {
            frame = 2;
         } else if(this.raceTimer >= 3000 && this.raceTimer < 4000) {
            frame = 1;
         }

         int width = this.countdownWidth(frame);
         // bounce runs from -5 to 6 within each second, raising the frame by 11 pixels.
         int bounce = 182 * (this.raceTimer % 1000) / 1000 / 16;
         bounce -= 5;
         int height = this.countdownHeight(frame);
         int offset = this.countdownOffset(frame);
         int x = 176 - width >> 1;
         int y = (182 - height >> 1) - bounce;
         this.setBottomClip(g);
         g.clipRect(x, y, width, height);
         g.drawImage(this.countdownImage, x - offset, y, Graphics.LEFT | Graphics.TOP);
      }

   }

   /** Draw minute:second timer digits from the numbers image. */
    public void drawTimer(Graphics g) {
      if(this.fullRedraw || this.prevMinutes != this.minutes || this.prevSeconds != this.seconds) {
         // The numbers image holds 11 glyphs, digits 0 to 9 and then the separator. Minutes are
         // drawn to the left of the separator and the two seconds digits.
         int digitWidth = this.numbersImage.getWidth() / 11;
         int left = (176 - (5 * digitWidth + digitWidth / 3)) / 2;
         this.setTopClip(g);
         this.drawNumber(g, left + digitWidth + 2 * digitWidth / 3, 1, this.seconds, true);
         this.drawNumber(g, left, 1, this.minutes, false);
      }

   }

   /** HUD: current race position in a shaded box. */
    public void drawPosition(Graphics g) {
        int place = this.currentPosition();
        // The box is shaded in 2-row bands from yellow down to a darker yellow.
        if(this.fullRedraw || this.lastPositionDrawn != place) {
           String text = "" + place;
           int textWidth = g.getFont().stringWidth(text);
           this.setFontMedium(g);
           int boxHeight = this.lineHeight + 2;
           int boxWidth = 3 * boxHeight / 2;
           int top = 2;
           if(boxHeight % 2 == 1) {
              ++boxHeight;
           }

           int left = 176 - boxWidth - 2;
           g.setClip(0, 0, 176, 182);

           for(int row = 0; row + 1 < boxHeight; row += 2) {
              g.setColor(255 - 200 * row / boxHeight, 255 - 200 * row / boxHeight, 0);
              g.fillRect(left, top + row, boxWidth, 2);
           }

           g.setColor(0, 0, 0);
           g.drawRect(left - 1, top - 1, boxWidth + 1, boxHeight + 1);
           this.drawTextColored(g, text, left + (boxWidth - textWidth) / 2, top + (boxHeight - this.lineHeight) / 2, 1);
           this.lastPositionDrawn = place;
        }

    }

   /** HUD: lap counter (1/3, 2/3, …) in the top corner. */
    public void drawLapCounter(Graphics g) {
        this.setFontMedium(g);
        int rowHeight = this.lineHeight + 2;
        this.setFontSmall(g);
        // carLap starts at -1, so 0/3 shows until the player first crosses the line; the lap shown
        // is capped at 3.
        int lap = 1 + this.carLap[0];
        if(lap > 3) {
           lap = 3;
        }

        String text = "" + lap + "/3";
        int textWidth = g.getFont().stringWidth(text);
        int top = 5 + rowHeight;
        int left = 176 - textWidth - 2;
        // When the text reaches below the top band it lies in the area repainted every frame, so
        // it is repainted every frame as well.
        if(this.fullRedraw || this.lastLap != this.carLap[0] || top + this.lineHeight >= this.skyHeight) {
           g.setClip(0, 0, 176, 182);
           this.setSkyColor(g);
           g.fillRect(left - 1, top - 1, textWidth + 1, this.lineHeight + 1);
           this.drawTextColored(g, text, left, top, 0);
           this.lastLap = this.carLap[0];
        }

    }

   public void drawHud(Graphics g) {
      this.drawOverlay(g);
      this.drawLapCounter(g);
      this.drawPosition(g);
      this.drawSpeedBar(g);
      this.drawTimer(g);
      this.fullRedraw = false;
   }

   /** Paint the race scene: road, sprites, HUD, and overlays in correct order. */
    public synchronized void drawGame(Graphics g) {
        // drawRoad must run first: it fills the strip data, roadTop, horizonOffset and rival
        // placements that the calls below read.
        this.drawRoad(g);
        this.drawSky(g);

        // Strips are painted far to near, so nearer road, objects and rivals cover farther ones.
        for(int strip = this.maxSeg; strip >= 0; --strip) {
           this.drawSegment(g, strip);
           if(strip > 0) {
              this.drawRoadObject(g, this.roadLeftX[strip], this.roadRightX[strip], this.roadY[strip], this.roadObj[strip], this.roadLift[strip]);
           }

           for(int car = 1; car < 3; ++car) {
              if(this.carVisible[car] && this.carStrip[car] == strip) {
                 this.drawOpponent(g, car);
              }
           }
        }

        this.drawFlyingPiles(g);
        this.drawPlayer(g);

        for(int car = 1; car < 3; ++car) {
           if(this.carVisible[car] && this.carStrip[car] == -1) {
              this.drawOpponent(g, car);
           }
        }

        if(this.snowing) {
           this.drawSnow(g);
        }

        this.drawTicker(g);
        this.drawHud(g);
    }

   /** Lap message shown below the HUD band, blinking once laid out. */
   public void drawOverlay(Graphics g) {
      // The text is laid out in one frame and then drawn during the first half of every second, so
      // it blinks while infoTimer runs.
      if (this.infoTimer > 0) {
         if (!this.textReady) {
            this.setFontSmall(g);
            this.beginText(g, 172, 178 - this.skyHeight);
            this.appendText(this.infoText, 0);
         } else if (this.animTick1000 < 500) {
            this.setBottomClip(g);
            this.drawText(g, this.skyHeight + 2, true);
         }
      }
   }

   public void setFontSmall(Graphics g) {
      // lineHeight follows the font.
      g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
      this.lineHeight = g.getFont().getHeight();
   }

   public void setFontMedium(Graphics g) {
      g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
      this.lineHeight = g.getFont().getHeight();
   }

   /** Draw a number with digits from the numbers image; with {@code withColon} the last glyph is the separator. */
   private void drawNumber(Graphics g, int x, int y, int value, boolean withColon) {
      // Digits are drawn right to left from value % 10. With withColon three cells are used and
      // the leftmost shows glyph 10, so seconds always get two digits: 7 shows as separator, 0, 7.
      // Without it a one-digit value moves one cell right so it stays right-aligned. Each cell is
      // filled with the sky colour first, since the band is not cleared between frames.
      int digitWidth = this.numbersImage.getWidth() / 11;
      int digits = 3;
      if (!withColon) {
         if (value >= 10) {
            digits = 2;
         } else {
            digits = 1;
            x += digitWidth;
         }
      }

      int drawX = x + (digits - 1) * digitWidth;

      for(int i = 0; i < digits; ++i) {
         int digit = value % 10;
         value /= 10;
         if (withColon && i == digits - 1) {
            digit = 10;
         }

         g.setClip(0, 0, 176, 182);
         this.setSkyColor(g);
         g.fillRect(drawX, y, digitWidth, this.numbersImage.getHeight());
         g.clipRect(drawX, y, digitWidth, this.numbersImage.getHeight());
         g.drawImage(this.numbersImage, drawX - digit * digitWidth, y, Graphics.LEFT | Graphics.TOP);
         drawX -= digitWidth;
      }
   }

    private void setColorIndex(Graphics g, int colorIdx) {
        // 0 white, 1 black, 2 yellow, 3 red, 4 blue; any other value keeps the current colour.
        switch(colorIdx) {
        case 0:
           g.setColor(255, 255, 255);
           break;
        case 1:
           g.setColor(0, 0, 0);
           break;
        case 2:
           g.setColor(255, 255, 0);
           break;
        case 3:
           g.setColor(255, 0, 0);
           break;
        case 4:
           g.setColor(0, 0, 255);
           break;
        default:
           break;
        }

    }

    private void drawCenteredText(Graphics g, String text, int y, int colorIdx) {
        this.drawTextColored(g, text, (176 - g.getFont().stringWidth(text)) / 2, y, colorIdx);
    }

    private void drawTextColored(Graphics g, String text, int x, int y, int colorIdx) {
        this.setColorIndex(g, colorIdx);
        g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
    }

    private void drawShadowCentered(Graphics g, String text, int y, int colorIdx) {
        this.drawShadowText(g, text, (176 - g.getFont().stringWidth(text)) / 2, y, colorIdx);
    }

   /** Text with a black shadow; falls back to the small font and is skipped if it still does not fit. */
    private void drawShadowText(Graphics g, String text, int x, int y, int colorIdx) {
        // x is clamped to 0 before the width test; the shadow is the same text drawn one pixel to
        // the right.
        boolean tooWide = false;
        if(x < 0) {
           x = 0;
        }

        if(x + g.getFont().stringWidth(text) > 176) {
           this.setFontSmall(g);
           if(x + g.getFont().stringWidth(text) > 176) {
              tooWide = true;
           }
        }

        if(!tooWide) {
           g.setColor(0, 0, 0);
           g.drawString(text, x + 1, y, Graphics.LEFT | Graphics.TOP);
           this.setColorIndex(g, colorIdx);
           g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
        }

    }

   /** Vertical gradient bar used as the title banner. */
    public void drawBar(Graphics g, int x, int y, int width, int height) {
      // Rows go from red 155 toward a lighter, pinker red; the last two rows are black.
      for(int row = 0; row < height - 1; ++row) {
         int tint = 100 * row / height;
         g.setColor(155 + tint, tint, tint);
         g.fillRect(x, y + row, width, 1);
      }

      g.setColor(0, 0, 0);
      g.fillRect(x, y + height - 2, width, 2);
   }

   public int currentPosition() {
        // position can leave 1..20 through checkOvertake; the clamp keeps the HUD, the results and
        // the bonus in range.
        int place = this.position;
        if(place > 20) {
           place = 20;
        }

        if(place < 1) {
           place = 1;
        }

        return place;
    }

   /** Race result screen: position, time and championship score. */
    public void drawResults(Graphics g) {
        // The text is built once while textReady is false and drawn on later frames; the prompt
        // appears only after any scrolling has ended.
        int bannerHeight = 31;
        int gap = 2;
        int padding = 8;
        g.setClip(0, 0, 176, 182);
        this.drawBackground(g);
        g.setClip(0, 0, 176, 182);
        String title = this.getText(9);
        int titleWidth = g.getFont().stringWidth(title);
        this.setFontMedium(g);
        int titleY = bannerHeight - this.lineHeight >> 1;
        this.drawShadowText(g, title, (176 - titleWidth) / 2, titleY, 0);
        this.setFontMedium(g);
        int textTop = bannerHeight;
        if(!this.textReady) {
           // The time shows minutes, two-digit seconds and hundredths taken from msRemainder.
           int centis = this.msRemainder / 10;
           String minText = "" + this.minutes;
           String secText;
           if(this.seconds < 10) {
              secText = "0" + this.seconds;
           } else {
              secText = "" + this.seconds;
           }

           String centiText;
           if(centis < 10) {
              centiText = "0" + centis;
           } else {
              centiText = "" + centis;
           }

           this.beginText(g, 172, 174 - bannerHeight - this.lineHeight);
           if(this.gameType == 2) {
              this.appendText(replace(this.getText(6), "%d", (new StringBuffer()).append(this.track).append("/3").toString()), 1);
           }

           if(this.position <= 1) {
              this.appendText(this.getText(19), 1);
           } else {
              this.appendText((new StringBuffer()).append(this.getText(12)).append(": ").append(this.currentPosition()).toString(), 1);
           }

           this.appendText((new StringBuffer()).append(this.getText(11)).append(": ").append(minText).append(":").append(secText).append(":").append(centiText).toString(), 1);
           if(this.gameType == 2) {
              // The championship total is set off by a blank line and drawn in colour 3 (red).
              this.appendText((new StringBuffer()).append("\n").append(this.getText(13)).append(": ").append(this.totalBonus).toString(), 3);
           }
        } else {
           g.setClip(0, 0, 176, 182);
           this.drawText(g, textTop + 2, false);
        }

        g.setClip(0, 0, 176, 182);
        this.setFontSmall(g);
        if(this.textReady && this.scrollPos == this.scrollMax) {
           this.drawPrompt(g);
        }

    }

   /** Small progress bar used while loading. */
    public void drawProgressBar(Graphics g) {
      int width = 70;
      int height = 8;
      int x = (176 - width) / 2;
      int y = 182 - 2 * height;
      g.setClip(0, 0, 176, 182);
      g.setColor(224, 64, 64);
      // The filled width is stateProgress percent of 70 pixels.
      g.fillRect(x + 1, y + 1, this.stateProgress * width / 100, height);
      g.setColor(164, 48, 48);
      g.drawRect(x, y, width + 1, height + 1);
   }

   /** Light panel with a border used behind texts. */
    public void drawBox(Graphics g, int x, int y, int width, int height) {
        g.setColor(224, 192, 192);
        g.fillRect(x, y, width, height);
        g.setColor(192, 160, 160);
        g.drawRect(x, y, width - 1, height - 1);
    }

   /** Banner on top and panel below. */
    public void drawBackground(Graphics g) {
      int bannerHeight = 31;
      this.drawBar(g, 0, 0, 176, bannerHeight);
      this.drawBox(g, 0, bannerHeight, 176, 182 - bannerHeight);
    }

   /** Loading screen with a text and the progress bar. */
   public void drawLoading(Graphics g) {
        g.setClip(0, 0, 176, 182);
        this.drawBackground(g);
        g.setClip(0, 0, 176, 182);
        this.setFontSmall(g);
        if(!this.textReady) {
           this.beginText(g, 172, 178);
           this.appendText(this.getText(14), 1);
        } else {
           this.drawText(g, 2, false);
        }

        this.drawProgressBar(g);
    }

    public synchronized void paintScreen(Graphics g) {
        // Both list states only hand the display to menuList.
        switch(state) {
        case 0:
           drawLoading(g);
           break;
        case 1:
           drawTrackInfo(g);
           break;
        case 2:
           drawGame(g);
           break;
        case 3:
           showList(g);
           break;
        case 4:
           drawResults(g);
           break;
        case 5:
           showList(g);
           break;
        default:
           break;
        }
    }

   public void showList(Graphics g) {
        Display.getDisplay(this.app).setCurrent(this.menuList);
    }

   /** Track info screen shown before a race: preview image and track description. */
   public void drawTrackInfo(Graphics g) {
        int textHeight = 60;
        int textY = 140;
        int bannerHeight = 31;
        // trackPreview must have been loaded by update before state 1 is painted.
        int width = this.trackPreview.getWidth();
        int height = this.trackPreview.getHeight();
        if(!this.infoDrawn) {
           g.setClip(0, 0, 176, 182);
           this.drawBackground(g);
           this.setFontMedium(g);
           this.drawShadowCentered(g, this.getText(5), (bannerHeight - this.lineHeight) / 2, 0);
           this.infoDrawn = true;
        } else {
           g.setClip(0, bannerHeight, 176, 182 - bannerHeight);
           this.drawBox(g, 0, bannerHeight, 176, 182 - bannerHeight);
        }

        this.setFontSmall(g);
        // The text area is at most five lines tall, and the text is laid out 140 pixels wide.
        if(textHeight > this.lineHeight * 5) {
           textHeight = this.lineHeight * 5;
        }

        g.setClip(0, 0, 176, 182);
        g.drawImage(this.trackPreview, (176 - width) / 2, 36, Graphics.LEFT | Graphics.TOP);
        if(this.textReady) {
           this.drawText(g, 36 + height + 2, false);
        } else {
           this.setFontSmall(g);
           this.beginText(g, textY, textHeight);
           if(this.gameType == 2) {
              this.appendText(replace(this.getText(6), "%d", (new StringBuffer()).append(this.track).append("/3\n").toString()), 3);
           }

           if(this.track == 3) {
              this.appendText((new StringBuffer()).append(this.getText(20)).append(" ").append(this.getText(22)).toString(), 1);
           } else {
              this.appendText((new StringBuffer()).append(this.getText(20)).append(" ").append(this.getText(21)).toString(), 1);
           }

           // The last line pairs text 23 with a per-track text at index 23 + track (24 to 26).
           this.appendText((new StringBuffer()).append(this.getText(23)).append(" ").append(this.getText(23 + this.track)).toString(), 1);
        }
    }

   public void saveRecord(String name) throws Exception {
        // Overwrites record 1, which loadRecord creates when the store is new or reset, so
        // loadRecord must have run first.
        RecordStore store = RecordStore.openRecordStore(name, true);
        byte[] data = this.buildRecordBytes();
        store.setRecord(1, data, 0, data.length);
        store.closeRecordStore();
    }

   /** Serialize the championship state: flag, next track and score. */
   private byte[] buildRecordBytes() throws Exception {
        ByteArrayOutputStream bytes = null;

        try {
           bytes = new ByteArrayOutputStream();
           DataOutputStream out = new DataOutputStream(bytes);
           // Nine bytes: the resume flag, track + 1 as the next track, and the total score. A new
           // store written from the initial fields gets false, 1 and 0.
           out.writeBoolean(this.resumeFlag);
           out.writeInt(this.track + 1);
           out.writeInt(this.totalBonus);
           return bytes.toByteArray();
        } finally {
           if(bytes != null) {
              bytes.close();
           }
        }
    }

   /** Read the championship state; a broken or invalid store is recreated with the current state. */
   public void loadRecord(String name) throws Exception {
        // An unopenable store, a record that fails to parse, or a track outside 1..3 deletes the
        // store and marks it reset; an empty or reset store then gets a new record built from the
        // current fields. Only an intact record sets hasSave, from its flag. track and totalBonus
        // are assigned as they are read.
        boolean saved = false;
        boolean reset = false;
        this.hasSave = false;
        RecordStore store;

        try {
           store = RecordStore.openRecordStore(name, true);
        } catch (Exception e) {
           RecordStore.deleteRecordStore(name);
           store = RecordStore.openRecordStore(name, true);
           reset = true;
        }

        if(store.getNumRecords() != 0) {
           byte[] record = store.getRecord(1);
           DataInputStream in = null;

           try {
              in = new DataInputStream(new ByteArrayInputStream(record));
              saved = in.readBoolean();
              this.track = in.readInt();
              this.totalBonus = in.readInt();
              if(this.track >= 1 && this.track <= 3) {
                 in.close();
                 in = null;
              } else {
                 this.hasSave = false;
                 in.close();
                 in = null;
                 store.closeRecordStore();
                 RecordStore.deleteRecordStore(name);
                 store = RecordStore.openRecordStore(name, true);
                 reset = true;
              }
           } catch (Exception e) {
              store.closeRecordStore();
              RecordStore.deleteRecordStore(name);
              store = RecordStore.openRecordStore(name, true);
              reset = true;
           } finally {
              if(in != null) {
                 in.close();
              }
           }
        }

        if(store.getNumRecords() != 0 && !reset) {
           this.hasSave = saved;
        } else {
           byte[] data = this.buildRecordBytes();
           store.addRecord(data, 0, data.length);
        }

        store.closeRecordStore();
    }

   public boolean isMenuPending() {
      return this.menuPending;
   }

   /**
    * Whether the user asked to leave the canvas.
    */
   public boolean isExitRequested() {
      return this.exitRequested;
   }

   public void hideNotify() {
      // Sound stops whenever the canvas is hidden; a race in progress and not yet paused is also
      // paused, through onShow and then pause.
      Sounds.stop();
      if(this.state == 2 && this.running && !this.isPaused()) {
         this.onShow();
         this.pause();
      }

   }
}
