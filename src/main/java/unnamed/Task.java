package unnamed;

import multime.MultiME;

/**
 * A request of the chat account run by its TaskQueue: sendRequest sends it, handleResponse sees
 * every frame received while it waits, isDone/isExpired retire it.
 */
public abstract class Task {

  public TaskQueue link;

  static {
    MultiME.classLoaded("Task");
  }

  /** Sends the request; a link that is not signed on gives a ServiceException (a failed write ends the link). */
  public final void execute() throws ServiceException {
    // Fails before sending when there is no dispatcher or the link is not ready, so sendRequest
    // can rely on link.dispatcher.
    if (link.dispatcher == null || !link.ready) {
      throw new ServiceException(131, 0);
    }
    sendRequest();
  }

  /**
   * Needs link.dispatcher; the check in execute guarantees it during sendRequest.
   */
  protected final void send(Packet packet) {
    link.dispatcher.send(packet);
  }

  public abstract void sendRequest();

  /** True when the frame was this task's reply. */
  public abstract boolean handleResponse(Frame frame);

  public abstract boolean isDone();

  public abstract boolean isExpired();

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("Task");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
