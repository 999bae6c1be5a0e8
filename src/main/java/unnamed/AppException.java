package unnamed;

import multime.MultiME;

/**
 * A failure of the chat link: code 120 I/O (detail 2 write, 9 not allowed, 10 other), 121 server
 * not found, 122 bad address, 130 signed off by the server (detail its reason), 131 not signed on.
 */
public class AppException extends Exception {

  public final int code;
  public final int detail;

  static {
    MultiME.classLoaded("AppException");
  }

  public AppException(int code, int detail) {
    // The message is "code/detail", e.g. "120/2" for a write failure.
    super(code + "/" + detail);
    this.code = code;
    this.detail = detail;
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("AppException");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
