/*
 * JSR 135 VideoControl interface, which MicroEmulator 2.0.4 lacks: the members the program calls.
 * The camera stand-in (javax.microedition.media.CapturePlayer) implements it.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * JSR 135's VideoControl extends GUIControl instead.
 */
public interface VideoControl extends Control {

	/** Video drawn directly over the Canvas given to initDisplayMode. */
	int USE_DIRECT_VIDEO = 1;

	Object initDisplayMode(int mode, Object arg);

	void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

	void setVisible(boolean visible);

	/** Returns an encoded image of the current frame; null asks for the default (PNG). */
	byte[] getSnapshot(String imageType) throws MediaException;
}
