/**
 * Calls platformRequest with the owner's url on its own thread, ignores any exception, then calls
 * finishRequest.
 */
final class PlatformRequestThread extends Thread {
   private final BaseCanvas owner;

   PlatformRequestThread(BaseCanvas owner) {
      this.owner = owner;
   }

   public final void run() {
      try {
         MIDletSM.midlet.platformRequest(owner.url);
      } catch (Exception ignored) {
      }

      owner.finishRequest();
   }
}
