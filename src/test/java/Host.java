import java.io.File;
import java.io.InputStream;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Display;
import org.microemu.*;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.*;
import org.microemu.device.j2se.*;
import org.microemu.util.MemoryRecordStoreManager;

/** Runs MIDletSM (or only RMS) inside the test JVM on MicroEmulator 2.0.4, headless. */
public final class Host {
   /** Every URL given to MIDlet.platformRequest, in order. */
   public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
   private static Common emulator;

   /** A fresh emulator with empty in-memory RMS: enough for new GameScreen() and saveRecord. */
   public static synchronized RecordStoreManager records() {
      // Set before any AWT class loads.
      System.setProperty("java.awt.headless", "true");
      emulator = new Common(new EmulatorContext() { // as org.microemu.app.Headless's, but platformRequest is kept
         final DisplayComponent component = new NoUiDisplayComponent();
         final InputMethod input = new J2SEInputMethod();
         final DeviceDisplay display = new J2SEDeviceDisplay(this);
         final FontManager fonts = new J2SEFontManager();
         public DisplayComponent getDisplayComponent() { return component; }
         public InputMethod getDeviceInputMethod() { return input; }
         public DeviceDisplay getDeviceDisplay() { return display; }
         public FontManager getDeviceFontManager() { return fonts; }
         public InputStream getResourceAsStream(String name) {
            // Resources come from the running MIDlet's class.
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
         }
         // Returning false tells the MIDlet it need not exit for the request.
         public boolean platformRequest(String url) { requests.add(url); return false; }
      }); // the constructor calls MIDletBridge.setMicroEmulator(this)
      // In-memory RMS, so each call starts with empty records.
      emulator.setRecordStoreManager(new MemoryRecordStoreManager());
      return emulator.getRecordStoreManager();
   }

   /** Starts MIDletSM with MIDletSM.jad's properties; its canvas is current when this returns. */
   public static synchronized MIDletSM start() {
      // Ends any previous MIDlet first, so only one runs.
      stop();
      records();
      requests.clear();
      List<String> args = new ArrayList<String>(Arrays.asList("--usesystemclassloader", "--quiet",
            "--propertiesjad", new File("MIDletSM.jad").getAbsolutePath(), "MIDletSM"));
      emulator.initParams(args, new DeviceEntry("Default device", null,
            "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
      // Cleared so that a failed startApp leaves it null and is caught below.
      MIDletSM.midlet = null;
      emulator.initMIDlet(true); // new MIDletSM() and startApp(), on this thread; errors are only logged
      MIDletSM m = MIDletSM.midlet;
      if (m == null || MIDletBridge.getMIDletContext(m) == null) throw new IllegalStateException("startApp failed");
      sync(m); // Display.setCurrent only queues the switch on the event thread
      return m;
   }

   /** The emulator's side of the MIDlet's Display: keyPressed/keyReleased/commandAction/getCurrent. */
   public static DisplayAccess display(MIDletSM m) { return MIDletBridge.getMIDletAccess(m).getDisplayAccess(); }

   public static BaseCanvas canvas(MIDletSM m) { return (BaseCanvas) Display.getDisplay(m).getCurrent(); }

   /** Waits until the event thread has handled everything queued so far (keys, commands, setCurrent). */
   public static void sync(MIDletSM m) {
      final CountDownLatch done = new CountDownLatch(1);
      // Runs after everything already queued; the wait is bounded at 5 s.
      Display.getDisplay(m).callSerially(new Runnable() { public void run() { done.countDown(); } });
      try {
         if (!done.await(5, TimeUnit.SECONDS)) throw new IllegalStateException("event thread stuck");
      } catch (InterruptedException e) {
         throw new IllegalStateException(e);
      }
   }

   /** pauseApp: the game loop ends (its last frame too), the Display stays (drive canvas.step() by hand). */
   public static void pause(MIDletSM m) {
      MIDletBridge.getMIDletAccess(m).pauseApp();
      try {
         // Three frame periods let the loop finish its last frame.
         Thread.sleep(3 * BaseCanvas.FRAME_MS);
      } catch (InterruptedException e) {
         throw new IllegalStateException(e);
      }
   }

   /** destroyApp of the running MIDletSM, if any: loop, event thread and display timer end. */
   public static synchronized void stop() {
      MIDletSM m = MIDletSM.midlet;
      if (m != null && MIDletBridge.getMIDletContext(m) != null) {
         // Teardown errors are ignored so that the next start still runs.
         try { MIDletBridge.getMIDletAccess(m).destroyApp(true); } catch (Exception ignored) { }
      }
   }
}
