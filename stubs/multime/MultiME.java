/*
 * Stand-in for the multi-MIDlet runtime that merged this suite (not served by any registry).
 * It is also the one real MIDlet that MicroEmulator starts: it creates the program's MIDlet
 * (cn.uc.application.app.WebClient), hands it the real Display and forwards the life cycle.
 */
package multime;

import java.io.InputStream;
import java.io.PrintStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import multime.misc.PublicKeys;

public class MultiME extends MIDlet {

	public static PrintStream out = System.out;

	/** The real MIDlet, through which hosted MIDlets reach the platform. */
	static MultiME host;

	/** Names of the program's classes in the order their static blocks ran. */
	private static final Vector loaded = new Vector();

	private FakeMIDlet app;

	public MultiME() {
		host = this;
	}

	public static void classLoaded(String name) {
		synchronized (loaded) {
			if (!loaded.contains(name)) {
				loaded.addElement(name);
			}
		}
	}

	public static boolean isLoaded(String name) {
		return loaded.contains(name);
	}

	/** Finds a resource of the program's own jar, whatever loader the given class came from. */
	public static InputStream getResourceAsStream(Class c, String path, String caller) {
		String name = path.startsWith("/") ? path : "/" + path;
		InputStream in = MultiME.class.getResourceAsStream(name);
		if (in == null && c != null && c.getClassLoader() != null) {
			in = c.getResourceAsStream(name);
		}
		return in;
	}

	public static void globalKeyPressed(Object canvas, int key) {
		if (canvas instanceof PublicKeys) {
			((PublicKeys) canvas).__keyPressed(key);
		}
	}

	public static void globalKeyRepeated(Object canvas, int key) {
		if (canvas instanceof PublicKeys) {
			((PublicKeys) canvas).__keyRepeated(key);
		}
	}

	public static void globalKeyReleased(Object canvas, int key) {
		if (canvas instanceof PublicKeys) {
			((PublicKeys) canvas).__keyReleased(key);
		}
	}

	/**
	 * The runtime adds no commands of its own to the program's screens, so it takes none and
	 * every command goes on to the screen's own listener.
	 */
	public static boolean previewCommandAction(Object listener, Command c, Displayable d) {
		return false;
	}

	protected void startApp() {
		if (app == null) {
			app = (FakeMIDlet) newApp("cn.uc.application.app.WebClient");
		}
		app.startApp();
	}

	protected void pauseApp() {
		if (app != null) {
			app.pauseApp();
		}
	}

	protected void destroyApp(boolean unconditional) {
		if (app != null) {
			app.destroyApp(unconditional);
		}
	}

	private static Object newApp(String name) {
		try {
			return Class.forName(name).newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
	}
}
