import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: shows the game's canvas; its Web-URL property is the web link. */
public final class MIDletSM extends MIDlet {
   public static MIDletSM midlet;
   private BaseCanvas canvas;

   protected void startApp() {
      if (this.canvas == null) {
         midlet = this;
         this.canvas = new BaseCanvas(this.getAppProperty("Web-URL"));
      }
      Display.getDisplay(this).setCurrent(this.canvas);
      this.canvas.start();
   }

   protected void pauseApp() {
      this.canvas.stop();
   }

   protected void destroyApp(boolean unconditional) {
      this.canvas.stop();
   }
}
