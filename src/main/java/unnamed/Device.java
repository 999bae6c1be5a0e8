package unnamed;

import multime.MultiME;

public class Device {
  static {
    MultiME.classLoaded("Device");
  }

  public static String platform;
  public static long totalMemory;

  // Reads the platform's name and memory; it runs at start and again once the program is up.
  public static void init() {
    platform = System.getProperty("microedition.platform");
    totalMemory = Runtime.getRuntime().totalMemory();
  }

  // The JSR-75 FileConnection API is present (its standard detection property is set).
  public static boolean hasFileConnectionApi() {
    return TextUtil.getProperty("microedition.io.file.FileConnection.version") != null;
  }

  // Files can be read and opened: the API is present and the security policy does not refuse it.
  public static boolean hasFileAccess() {
    return hasFileConnectionApi() && isSecured();
  }

  // The security policy lets the program list the file system roots without refusing.
  public static boolean isSecured() {
    try {
      // Listing roots forces the security check, which may also prompt the user.
      javax.microedition.io.file.FileSystemRegistry.listRoots();
      return true;
    } catch (SecurityException e) {
      return false;
    } catch (Throwable e) {
      return true;
    }
  }

  // The phone's storage is the built-in "Nand" root (handsets that do not report the API version).
  public static boolean hasNandStorage() {
    try {
      java.util.Enumeration roots = javax.microedition.io.file.FileSystemRegistry.listRoots();
      while (roots.hasMoreElements()) {
        // Roots are compared with their trailing slash.
        if ("Nand/".equals(roots.nextElement())) {
          return true;
        }
      }
    } catch (Throwable e) {
    }
    return false;
  }

  // Releases the memory of a finished file transfer.
  public static void flush() {
    System.gc();
  }

  // Still images are captured when the platform lists snapshot encodings (JSR 135's
  // video.snapshot.encodings); otherwise the camera is opened as video capture.
  public static boolean supportsImageCapture() {
    // An empty value counts as no snapshot support.
    String encodings = System.getProperty("video.snapshot.encodings");
    return encodings != null && encodings.length() > 0;
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("Device");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
