import javax.microedition.lcdui.Canvas;

final class Watchdog extends Thread {

   private Canvas canvas;

   public Watchdog(Canvas canvas) {
     this.canvas = canvas;
   }

   public final void run() {
     for (;;) {
       long startTime = System.currentTimeMillis();

       try {
         Thread.sleep(1000);
         long endTime = System.currentTimeMillis();

         // A one-second sleep that lasted over 2 s clears the keys; over 3 s, or a hidden canvas,
         // also pauses and resumes.
         if (endTime > startTime + 2000) {
           GameScreen.clearKeys(false);
         }
         // pause and resume when the clock jumped or the canvas is hidden
         if (endTime > startTime + 3000 || !canvas.isShown()) {
           GameScreen.onPause();
           Thread.sleep(1000);
           GameScreen.onResume();
         }

       } catch (InterruptedException e) { }
     }
   } // end of run()

}
