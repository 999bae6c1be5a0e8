package unnamed;

import cn.uc.application.app.WebClient;

import org.microemu.app.Headless;

/**
 * Starts the program once per test run as MicroEmulator starts it (the runtime's MultiME MIDlet
 * creating WebClient), headless and on the test's own class loader, so that tests reach the
 * program's objects.
 */
public final class Program {

  private static boolean started;

  /** Folder of the emulated phone's file roots (JSR-75): its sub-folder "e" is the path "/e/". */
  public static java.io.File files;

  public static synchronized WebClient start() {
    // Synchronized with the flag so that a second caller only waits for the running program.
    if (!started) {
      started = true;
      System.setProperty("java.awt.headless", "true");
      // MicroEmulator keeps the file roots under user.home/.microemulator/filesystem: a temp folder
      try {
        // user.home must be changed before Headless.main, because the emulator finds its file
        // roots under it.
        java.io.File home = java.nio.file.Files.createTempDirectory("phone").toFile();
        System.setProperty("user.home", home.getPath());
        files = new java.io.File(home, ".microemulator/filesystem");
        new java.io.File(files, "e").mkdirs();
      } catch (java.io.IOException e) {
        throw new IllegalStateException(e);
      }
      Headless.main(new String[] { "--usesystemclassloader", "--quiet", "--impl", "org.microemu.cldc.file.FileSystem",
          "multime.MultiME" });
    }
    // Waits up to about 10 s and can still return null if the program never comes up.
    for (int i = 0; i < 100 && (WebClient.instance == null || MainCanvas.getInstance() == null); i++) {
      pause(100);
    }
    return WebClient.instance;
  }

  public static void pause(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
    }
  }
}
