import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The rules the race rests on, checked on a loaded race with the loop stopped. */
public class RaceRulesTest extends GameTestSupport {
   private static final int LINE = 300 << 7;

   /** Load a single race on track 1 and start its clock. */
   private void race() throws Exception {
      this.waitForList(2);
      this.stopLoop();
      this.set("track", Integer.valueOf(1));
      this.canvas.setState(2);
      this.stepUntilState(2, 30);
      this.set("racePhase", Integer.valueOf(1));
   }

   /** A rival passing the player, also across the line, costs a place; passing it back wins it. */
   @Test
   public void overtakesMoveThePlaceAndTheRivalsSpeed() throws Exception {
      this.race();
      int[] pos = this.ints("carPos");
      int[] top = this.ints("carMaxSpeed");
      int speed = top[1];
      this.set("position", Integer.valueOf(10));
      pos[0] = LINE - 128;
      pos[2] = 128;
      this.call("checkOvertake", 2);
      assertEquals(11, this.canvas.currentPosition());
      assertEquals(speed + 256, top[1]);
      pos[2] = LINE - 256;
      this.call("checkOvertake", 2);
      assertEquals(10, this.canvas.currentPosition());
      assertEquals(speed, top[1]);
   }

   /** Cars that meet sideways are pushed at least 64 lanes apart and bounce; cars that meet lengthwise trade speed and the front one is pushed on. */
   @Test
   public void collisionsPushSidewaysAndTradeSpeedLengthwise() throws Exception {
      this.race();
      int[] offset = this.ints("carOffset");
      int[] lateral = this.ints("lateralSpeed");
      int[] speed = this.ints("carSpeed");
      this.meet(100 << 7, (100 << 7) - 50, 100 << 7, 100 << 7, 4096, 12288);
      lateral[0] = 300;
      lateral[1] = -200;
      this.call("handleCollisions", 50, 0);
      assertTrue(offset[0] < 0 && offset[1] - offset[0] >= 8192);
      assertEquals(-200, lateral[0]);
      assertEquals(300, lateral[1]);

      this.meet((100 << 7) + 50, (100 << 7) + 50, 100 << 7, (100 << 7) - 300, 0, 0);
      speed[0] = 10000;
      speed[1] = 14000;
      this.call("handleCollisions", 50, 0);
      assertEquals(12000, speed[0]);
      assertEquals(5000, speed[1]);
      assertEquals((100 << 7) + 128, this.ints("carPos")[0]);
      assertEquals(100 << 7, this.ints("carPos")[1]);
   }

   /** A rival that comes in from the player's left is pushed back left and the player right, 64 lanes apart. */
   @Test
   public void rivalFromTheLeftIsPushedBackToItsSide() throws Exception {
      this.race();
      int[] offset = this.ints("carOffset");
      this.meet(100 << 7, (100 << 7) - 50, 100 << 7, 100 << 7, -4096, -12288);
      this.call("handleCollisions", 50, 0);
      assertTrue(offset[0] > 0 && offset[0] - offset[1] >= 8192);
   }

   /** The player pushing a rival on over the line counts no lap and shows no lap time for the player. */
   @Test
   public void rivalPushedOverTheLineLeavesThePlayersLapAlone() throws Exception {
      this.race();
      int[] lap = this.ints("carLap");
      this.meet(LINE - 60, LINE - 260, LINE - 10, LINE - 10, 0, 0);
      lap[0] = 2;
      lap[1] = 0;
      this.set("lapTicks", Integer.valueOf(30000));
      this.call("handleCollisions", 50, 0);
      assertEquals(68, this.ints("carPos")[1]);
      assertEquals(2, lap[0]);
      assertEquals(30000, this.intField("lapTicks"));
      assertEquals(0, this.intField("infoTimer"));
   }

   /** Put the player in the middle lane and rival 1 beside or behind it, now and a tick ago; rival 2 far off. */
   private void meet(int pos0, int prev0, int pos1, int prev1, int offset1, int prevOffset1) {
      int[] pos = this.ints("carPos");
      int[] prev = this.ints("carPrevPos");
      pos[2] = 200 << 7;
      prev[2] = pos[2];
      pos[0] = pos0;
      prev[0] = prev0;
      pos[1] = pos1;
      prev[1] = prev1;
      this.ints("carOffset")[0] = 0;
      this.ints("prevOffset")[0] = 0;
      this.ints("carOffset")[1] = offset1;
      this.ints("prevOffset")[1] = prevOffset1;
   }

   /** A car past either road edge is put back on it, stops sliding out, is held at a quarter of top speed and brakes no lower than a standstill. */
   @Test
   public void roadEdgeHoldsTheCar() throws Exception {
      this.race();
      int[] offset = this.ints("carOffset");
      int[] lateral = this.ints("lateralSpeed");
      int[] speed = this.ints("carSpeed");
      int quarter = 120 * this.ints("carMaxSpeed")[0] / 100 / 4;
      offset[0] = 20000;
      lateral[0] = 1000;
      speed[0] = quarter + 100;
      this.call("updateCar", 50, 0);
      assertEquals(16384, offset[0]);
      assertEquals(0, lateral[0]);
      assertEquals(quarter, speed[0]);
      offset[0] = -20000;
      lateral[0] = -1000;
      this.call("updateCar", 50, 0);
      assertEquals(-16384, offset[0]);
      assertEquals(0, lateral[0]);
      offset[0] = -20000;
      speed[0] = 100;
      this.set("braking", Boolean.TRUE);
      this.call("updateCar", 50, 0);
      assertEquals(0, speed[0]);
   }

   /** A pile is hit only from its own side of the road: it is knocked away and costs a fifth of the speed. */
   @Test
   public void pileIsHitOnlyFromItsSide() throws Exception {
      this.race();
      int seg = this.ints("carPos")[0] >> 7;
      int passed = this.driveAtLeftEdgeTo(seg, 8);
      assertEquals(8, this.ints("trackObjects")[seg + 1]);
      int hit = this.driveAtLeftEdgeTo(seg, 7);
      assertEquals(0, this.ints("trackObjects")[seg + 1]);
      assertEquals(8 * passed / 10, hit);
   }

   /** One tick of the player from segment {@code seg} at the left edge, with a pile just ahead; the speed after it. */
   private int driveAtLeftEdgeTo(int seg, int pile) throws Exception {
      this.ints("carPos")[0] = seg << 7;
      this.ints("carOffset")[0] = -16384;
      this.ints("carLookahead")[0] = seg + 1;
      this.ints("carSpeed")[0] = 5000;
      this.ints("trackObjects")[seg + 1] = pile;
      this.call("updateCar", 50, 0);
      return this.ints("carSpeed")[0];
   }

   /** The score takes the time left of 2:36 plus 2000 a place above 20th, never below 0; the championship total shows only after the last track. */
   @Test
   public void scoreComesFromTimeAndPlace() throws Exception {
      this.race();
      this.set("minutes", Integer.valueOf(2));
      this.set("position", Integer.valueOf(3));
      assertEquals(70000, this.canvas.bonusScore());
      this.set("minutes", Integer.valueOf(3));
      this.set("position", Integer.valueOf(25));
      assertEquals(0, this.canvas.bonusScore());
      this.set("totalBonus", Integer.valueOf(900));
      this.set("gameType", Integer.valueOf(2));
      this.set("track", Integer.valueOf(3));
      assertEquals(0, this.canvas.getBonus());
      this.set("track", Integer.valueOf(4));
      assertEquals(900, this.canvas.getBonus());
   }

   /** A cut short save, or one naming no track, is recreated and offers no resume. */
   @Test
   public void brokenSaveIsRecreated() throws Exception {
      this.waitForList(2);
      this.stopLoop();
      byte[][] broken = {{1}, {1, 0, 0, 0, 7, 0, 0, 0, 0}};
      for (int i = 0; i < broken.length; ++i) {
         RecordStore store = RecordStore.openRecordStore("ChampionshipSave", true);
         store.setRecord(1, broken[i], 0, broken[i].length);
         store.closeRecordStore();
         this.canvas.loadRecord("ChampionshipSave");
         assertFalse(((Boolean) this.field("hasSave")).booleanValue());
         store = RecordStore.openRecordStore("ChampionshipSave", true);
         assertEquals(1, store.getNumRecords());
         assertEquals(9, store.getRecord(1).length);
         assertTrue(store.getRecord(1)[0] == 0);
         store.closeRecordStore();
      }
   }
}
