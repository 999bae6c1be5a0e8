/*
 * Stand-in for the multi-MIDlet runtime's display (not served by any registry): it hands the
 * hosted MIDlet's screens to the real Display of MultiME.
 */
package multime;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class FakeDisplay {

	private final Display display;

	private FakeDisplay(Display display) {
		this.display = display;
	}

	/** Null until the real MIDlet exists; callers ask again once it does. */
	public static FakeDisplay getDisplay(FakeMIDlet midlet) {
		if (MultiME.host == null) {
			return null;
		}
		return new FakeDisplay(Display.getDisplay(MultiME.host));
	}

	public Displayable getCurrent() {
		return display.getCurrent();
	}

	public void setCurrent(Displayable d) {
		display.setCurrent(d);
	}
}
