import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Boots the real program in MicroEmulator's headless emulator and reaches into the race screen. */
public abstract class GameTestSupport {
   protected GameMIDlet midlet;
   protected RaceCanvas canvas;

   /** Start the program as the emulator does. */
   @Before
   public void boot() throws Exception {
      System.setProperty("java.awt.headless", "true");
      Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
      this.attach();
   }

   /** Start the program again in the same emulator, which keeps its record stores. */
   protected void restart() throws Exception {
      ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
      this.attach();
   }

   private void attach() throws Exception {
      this.midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
      this.canvas = (RaceCanvas) get(this.midlet, "canvas");
   }

   /** Wait up to 20 s for a condition. */
   protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
      long end = System.currentTimeMillis() + 20000;
      while (!condition.getAsBoolean()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out");
         }
         Thread.sleep(10);
      }
   }

   /** What the phone shows. */
   protected Displayable current() {
      return Display.getDisplay(this.midlet).getCurrent();
   }

   /** Wait for a list of {@code size} entries on the phone. */
   protected List waitForList(int size) throws InterruptedException {
      waitFor(() -> this.current() instanceof List && ((List) this.current()).size() == size);
      return (List) this.current();
   }

   /** Choose entry {@code index} of a list as the phone's select key does. */
   protected void choose(List list, int index) {
      list.setSelectedIndex(index, true);
      this.canvas.commandAction(List.SELECT_COMMAND, list);
   }

   /** Stop the loop, so the test alone steps the game. */
   protected void stopLoop() throws InterruptedException {
      this.canvas.onStop();
      Thread.sleep(200);
   }

   /** Step the game {@code ticks} times by 50 ms. */
   protected void step(int ticks) {
      for (int i = 0; i < ticks; ++i) {
         this.canvas.update(50, 0);
      }
   }

   /** Step until the screen is {@code state}, at most {@code ticks} times. */
   protected void stepUntilState(int state, int ticks) throws Exception {
      for (int i = 0; i < ticks && this.intField("state") != state; ++i) {
         this.canvas.update(50, 0);
      }
      if (this.intField("state") != state) {
         throw new AssertionError("state " + this.intField("state") + " instead of " + state);
      }
   }

   /** A field of the race screen. */
   protected Object field(String name) {
      try {
         return get(this.canvas, name);
      } catch (Exception e) {
         throw new AssertionError(e);
      }
   }

   /** An int field of the race screen. */
   protected int intField(String name) {
      return ((Integer) this.field(name)).intValue();
   }

   /** An int array field of the race screen; writes go through. */
   protected int[] ints(String name) {
      return (int[]) this.field(name);
   }

   /** Set a field of the race screen. */
   protected void set(String name, Object value) throws Exception {
      Field f = RaceCanvas.class.getDeclaredField(name);
      f.setAccessible(true);
      f.set(this.canvas, value);
   }

   /** Call a private method of the race screen with int arguments. */
   protected void call(String name, int... args) throws Exception {
      Class[] types = new Class[args.length];
      Object[] values = new Object[args.length];
      for (int i = 0; i < args.length; ++i) {
         types[i] = int.class;
         values[i] = Integer.valueOf(args[i]);
      }
      Method m = RaceCanvas.class.getDeclaredMethod(name, types);
      m.setAccessible(true);
      m.invoke(this.canvas, values);
   }

   private static Object get(Object target, String name) throws Exception {
      Class type = target.getClass();
      while (true) {
         try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
         } catch (NoSuchFieldException e) {
            type = type.getSuperclass();
            if (type == null) {
               throw e;
            }
         }
      }
   }
}
