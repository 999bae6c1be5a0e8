package unnamed;

import multime.MultiME;

/** A task that could not be sent (TaskQueue hands it to the account's handleError). */
public final class ServiceException extends AppException {

  static {
    MultiME.classLoaded("ServiceException");
  }

  /**
   * Code and detail go to AppException as they are; Session.onError then signs the account off.
   */
  public ServiceException(int code, int detail) {
    super(code, detail);
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("ServiceException");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
