/*
 * Plain stand-in for JSR 211's content handler Registry, the phone's registry of the applications
 * that open each kind of content (MicroEmulator 2.0.4 has no content handler API). This emulated
 * phone has one handler for every type, the device itself: invoke checks that a file exists and
 * hands its URL to the device through the running MIDlet's platformRequest, which MicroEmulator
 * answers by reporting the URL it was asked to handle. Only what the program calls is written.
 */
package javax.microedition.content;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

public class Registry {

	private static final Hashtable registries = new Hashtable();

	private final String classname;

	private Registry(String classname) {
		this.classname = classname;
	}

	/** The registry as seen by the application whose class is named. */
	public static Registry getRegistry(String classname) {
		synchronized (registries) {
			Registry registry = (Registry) registries.get(classname);
			if (registry == null) {
				registry = new Registry(classname);
				registries.put(classname, registry);
			}
			return registry;
		}
	}

	/**
	 * Starts the handler of the content; true when the calling application must exit before
	 * the handler can run.
	 */
	public boolean invoke(Invocation invocation) throws IOException {
		String url = invocation.getURL();
		if (url == null) {
			throw new IllegalArgumentException("no URL");
		}
		if (url.startsWith("file:")) {
			FileConnection file = (FileConnection) Connector.open(url, Connector.READ);
			try {
				if (!file.exists() || file.isDirectory()) {
					throw new IOException("no content at " + url);
				}
			} finally {
				file.close();
			}
		}
		// Every URL goes to platformRequest; JSR 211 instead picks a handler registered for the
		// content's ID, type or suffix.
		MIDlet device = MIDletBridge.getCurrentMIDlet();
		if (device == null) {
			throw new IOException("no handler for " + url + " (" + classname + ")");
		}
		return device.platformRequest(url);
	}
}
