/*
 * Stand-in for JSR 135's Manager, ahead of microemulator-2.0.4.jar on the class path so that it
 * shadows the jar's: the capture locators ("capture://image", "capture://video") reach
 * CapturePlayer, a plain stand-in camera (a device this machine lacks); tones are handed on to
 * MicroEmulator's tone player; other locators have no player, as in MicroEmulator.
 */
package javax.microedition.media;

import java.io.IOException;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

public final class Manager {

	private static final PCTone pcTone = new PCTone();

	public static Player createPlayer(String locator) throws IOException, MediaException {
		if (locator != null && (locator.startsWith("capture://image") || locator.startsWith("capture://video"))) {
			Player player = new CapturePlayer();
			MIDletBridge.addMediaPlayer(player);
			return player;
		}
		// Null and other locators give null here; JSR 135 throws instead.
		return null;
	}

	public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
		pcTone.play(note, duration, volume);
	}
}
