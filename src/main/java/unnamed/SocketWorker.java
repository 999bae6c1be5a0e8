/*
 * Runs one socket connection on its own thread, while a subclass supplies the protocol through
 * onStart, onMessage, onInput, onPing and onStop. start sets running and launches run. run calls
 * onStart, then loops while a listener is set and the link is open. Each pass takes a queued
 * message first, then pending input, and otherwise sleeps 200 ms and pings when due. Other threads
 * feed the loop through enqueue and end it through stop. openConnection and sendBytes raise
 * AppException unchecked, after closing the link.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;

import multime.MultiME;
import multime.io.FakeConnector;

abstract class SocketWorker implements Runnable {
   protected SocketLink connection;
   protected WindowList listener;
   boolean running;
   /**
    * Starts at 0, so the first idle pass with pings enabled pings at once.
    */
   private long lastPing = 0L;
   private long pingInterval = 0L;
   /**
    * Outgoing messages from other threads. Every access locks the vector itself.
    */
   private final Vector queue = new Vector();

   static {
      MultiME.classLoaded("cx");
   }

   public SocketWorker(WindowList listener) {
      this.listener = listener;
   }

   public final void start() {
      this.running = true;
      (new Thread(this)).start();
   }

   protected final void sendBytes(byte[] data) {
      SocketLink link = this.connection;
      try {
         link.output.write(data);
         link.output.flush();
      } catch (IOException e) {
         // The link is closed before the error is raised, so the run loop sees it as no longer
         // open.
         link.close();
         throw sneakyThrow(new AppException(120, 2));
      }
   }

   protected final void openConnection(String url) {
      try {
         this.connection = new SocketLink();
         SocketLink link = this.connection;
         try {
            MultiME.out.print((new StringBuffer()).append("url: ").append(url).toString());
            link.stream = (StreamConnection)FakeConnector.open(url, 3);
            link.output = ((OutputConnection)link.stream).openOutputStream();
            link.input = ((InputConnection)link.stream).openInputStream();
            link.open = true;
         } catch (ConnectionNotFoundException e) {
            throw new AppException(121, 0);
         } catch (IllegalArgumentException e) {
            throw new AppException(122, 0);
         } catch (SecurityException e) {
            throw new AppException(120, 9);
         } catch (IOException e) {
            throw new AppException(120, 0);
         } catch (Exception e) {
            throw new AppException(120, 10);
         }
      } catch (AppException e) {
         // Any AppException from opening closes the half-built link and clears the field before
         // rethrowing, so no partly opened streams are kept.
         this.connection.close();
         this.connection = null;
         throw sneakyThrow(e);
      }
   }

   final boolean isRunning() {
      return this.running;
   }

   public final void stop() {
      this.running = false;
      // Clearing the listener is what ends the run loop. It also stops a later AppException from
      // being reported.
      this.listener = null;
   }

   protected final int available() {
      return this.connection.available();
   }

   protected abstract void onStart() throws AppException;

   protected abstract void onInput();

   protected abstract void onPing();

   protected final void enqueue(Object item) {
      synchronized(this.queue) {
         this.queue.addElement(item);
      }
   }

   private boolean hasQueued() {
      synchronized(this.queue) {
         return !this.queue.isEmpty();
      }
   }

   protected abstract void onMessage(String message);

   protected abstract void onStop();

   public final void run() {
      // The setting is read as seconds, clamped to at least 1, then turned into milliseconds. For
      // example, 120 gives 120000 ms and 0 gives 1000 ms.
      this.pingInterval = Math.max(Config.toLong(Settings.get(13), 120), 1L) * 1000L;

      try {
         this.onStart();

         // Queued messages go first, then pending input; otherwise sleep and ping when due
         while(this.listener != null && this.connection.open) {
            if(this.hasQueued()) {
               String message;
               // Only this thread removes entries, so the vector found non-empty above still has
               // its first element.
               synchronized(this.queue) {
                  message = (String)this.queue.elementAt(0);
                  this.queue.removeElementAt(0);
               }

               this.onMessage(message);
            } else if(0 < this.connection.available()) {
               this.onInput();
            } else {
               try {
                  Thread.sleep(200L);
               } catch (Exception e) {
                  ;
               }

               long now;
               // Pings are sent only when setting 128 is enabled and the interval has passed since
               // the last ping.
               if(Settings.isEnabled(128) && (now = System.currentTimeMillis()) > this.lastPing + this.pingInterval) {
                  this.lastPing = now;
                  this.onPing();
               }
            }
         }
      } catch (AppException e) {
         // AppExceptions go to the listener unless stop already cleared it. Other exceptions end
         // the loop silently.
         WindowList current;
         if((current = this.listener) != null) {
            current.onError(e);
         }
      } catch (Exception e) {
         ;
      }

      if(this.connection != null) {
         this.stop();
         // onStop runs only while the link is still open, so it is skipped when a failed send
         // already closed it.
         if(this.connection.open) {
            this.onStop();
         }

         this.connection.close();
         this.connection = null;
      }

   }

   public static void staticClinitSuperClone() {
      MultiME.classLoaded("cx");
   }

   public static void staticSuperCleaningRoutine() {}

   // Rethrows a checked exception without declaring it
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
