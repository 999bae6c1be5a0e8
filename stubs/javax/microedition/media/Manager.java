/*
 * MicroEmulator 2.0.4's javax.microedition.media.Manager with one addition: the capture locators
 * ("capture://image", "capture://video") reach CapturePlayer, a plain stand-in camera (a device
 * this machine lacks). Everything else is MicroEmulator's as it was: sampled and MIDI audio from
 * a stream, tones, and null for any other locator. Compiled ahead of microemulator-2.0.4.jar on
 * the classpath, so it shadows the jar's Manager.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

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
		return null;
	}

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
			SampledAudioPlayer player = new SampledAudioPlayer();
			player.open(stream, type);
			MIDletBridge.addMediaPlayer(player);
			return player;
		}
		if (type.equals("audio/midi")) {
			MidiAudioPlayer player = new MidiAudioPlayer();
			player.open(stream, type);
			MIDletBridge.addMediaPlayer(player);
			return player;
		}
		return null;
	}

	public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
		pcTone.play(note, duration, volume);
	}
}
