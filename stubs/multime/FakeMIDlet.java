/*
 * Stand-in for the multi-MIDlet runtime's MIDlet base class (not served by any registry): a
 * hosted MIDlet reaches the platform through the one real MIDlet, MultiME.
 */
package multime;

public abstract class FakeMIDlet {

	public abstract void startApp();

	public abstract void pauseApp();

	public abstract void destroyApp(boolean unconditional);

	public void notifyDestroyed() {
		if (MultiME.host != null) {
			MultiME.host.notifyDestroyed();
		}
	}

	public boolean platformRequest(String url) throws javax.microedition.io.ConnectionNotFoundException {
		return MultiME.host != null && MultiME.host.platformRequest(url);
	}
}
