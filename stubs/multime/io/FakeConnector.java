/*
 * Stand-in for the multi-MIDlet runtime's connector (not served by any registry): it hands
 * every connection on to javax.microedition.io.Connector.
 */
package multime.io;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

public class FakeConnector {

	public static Connection open(String url, int mode) throws IOException {
		return Connector.open(url, mode);
	}
}
