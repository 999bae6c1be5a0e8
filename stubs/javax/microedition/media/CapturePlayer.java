/*
 * Plain stand-in camera (a device this machine lacks), made by Manager.createPlayer for the
 * "capture://image" and "capture://video" locators. Its "sensor" is a drawn scene that moves with
 * the clock (sky, ground, a sun crossing the frame, a time stamp). The direct-video preview is
 * drawn over the canvas handed to initDisplayMode each time MicroEmulator repaints its display;
 * getSnapshot encodes the current frame as PNG.
 */
package javax.microedition.media;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Calendar;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.control.VideoControl;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

final class CapturePlayer implements Player, VideoControl, DisplayRepaintListener, Runnable {

	/** Size of a snapshot, and of the preview when it is not full screen. */
	static final int WIDTH = 160;
	static final int HEIGHT = 120;

	private int state = UNREALIZED;
	private Canvas canvas;
	private boolean visible;
	private boolean fullScreen;
	private DisplayComponent display;

	public void realize() throws MediaException {
		checkOpen();
		if (state == UNREALIZED) {
			state = REALIZED;
		}
	}

	public void prefetch() throws MediaException {
		realize();
		if (state == REALIZED) {
			state = PREFETCHED;
		}
	}

	public void start() throws MediaException {
		prefetch();
		if (state == PREFETCHED) {
			state = STARTED;
			display = displayComponent();
			if (display != null) {
				display.addDisplayRepaintListener(this);
			}
			new Thread(this).start();
		}
	}

	public void stop() throws MediaException {
		checkOpen();
		if (state == STARTED) {
			state = PREFETCHED;
			if (display != null) {
				display.removeDisplayRepaintListener(this);
			}
			refresh();
		}
	}

	public void deallocate() {
		if (state == STARTED) {
			try {
				stop();
			} catch (MediaException e) {
			}
		}
		if (state == PREFETCHED) {
			state = REALIZED;
		}
	}

	public void close() {
		if (state != CLOSED) {
			deallocate();
			state = CLOSED;
			MIDletBridge.removeMediaPlayer(this);
		}
	}

	/** A live camera has no position to seek to. */
	public long setMediaTime(long now) throws MediaException {
		throw new MediaException("capture cannot seek");
	}

	public long getMediaTime() {
		return TIME_UNKNOWN;
	}

	public long getDuration() {
		return TIME_UNKNOWN;
	}

	public int getState() {
		return state;
	}

	public String getContentType() {
		return "image/png";
	}

	/**
	 * The count is ignored, so 0 is accepted; JSR 135 throws IllegalArgumentException for 0.
	 */
	public void setLoopCount(int count) {
	}

	/** The program adds no listeners; this stand-in sends no events. */
	public void addPlayerListener(PlayerListener listener) {
	}

	public void removePlayerListener(PlayerListener listener) {
	}

	/**
	 * Answers in any state; JSR 135 throws IllegalStateException for getControls or getControl on
	 * an unrealized or closed player.
	 */
	public Control[] getControls() {
		return new Control[] { this };
	}

	public Control getControl(String type) {
		return "VideoControl".equals(type) || "javax.microedition.media.control.VideoControl".equals(type) ? this : null;
	}

	/** Only direct video over a Canvas is offered. */
	public Object initDisplayMode(int mode, Object arg) {
		if (mode != USE_DIRECT_VIDEO || !(arg instanceof Canvas)) {
			throw new IllegalArgumentException("direct video on a Canvas only");
		}
		// A second call just replaces the canvas; JSR 135 throws IllegalStateException once
		// initDisplayMode has succeeded.
		canvas = (Canvas) arg;
		return null;
	}

	public void setDisplayFullScreen(boolean fullScreenMode) throws MediaException {
		// Without a prior initDisplayMode this just records the flag; JSR 135 throws
		// IllegalStateException.
		fullScreen = fullScreenMode;
		refresh();
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
		refresh();
	}

	public byte[] getSnapshot(String imageType) throws MediaException {
		if (canvas == null || state == CLOSED) {
			throw new IllegalStateException("no video display");
		}
		if (imageType != null && imageType.toLowerCase().indexOf("png") < 0) {
			throw new MediaException("unsupported snapshot type " + imageType);
		}
		Image frame = Image.createImage(WIDTH, HEIGHT);
		drawScene(frame.getGraphics(), WIDTH, HEIGHT);
		int[] rgb = new int[WIDTH * HEIGHT];
		frame.getRGB(rgb, 0, WIDTH, 0, 0, WIDTH, HEIGHT);
		BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, WIDTH, HEIGHT, rgb, 0, WIDTH);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", out);
		} catch (IOException e) {
			throw new MediaException(e.toString());
		}
		return out.toByteArray();
	}

	/** Keeps the preview moving: the display repaints, and repaintInvoked draws the next frame. */
	public void run() {
		while (state == STARTED) {
			refresh();
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
			}
		}
	}

	/** Called after MicroEmulator painted the current screen into its display image. */
	public void repaintInvoked(MutableImage image) {
		Canvas c = canvas;
		if (state != STARTED || !visible || c == null || !c.isShown()) {
			return;
		}
		DeviceDisplay dd = DeviceFactory.getDevice().getDeviceDisplay();
		int x = 0;
		int y = 0;
		int w = dd.getFullWidth();
		int h = dd.getFullHeight();
		// The whole display in full screen mode, else the paintable area between the device's
		// status bar and soft key labels.
		if (!dd.isFullScreenMode() && dd instanceof J2SEDeviceDisplay) {
			Rectangle r = ((J2SEDeviceDisplay) dd).getDisplayPaintable();
			x = r.x;
			y = r.y;
			w = r.width;
			h = r.height;
		}
		if (!fullScreen) {
			w = Math.min(w, WIDTH);
			h = Math.min(h, HEIGHT);
		}
		Graphics g = image.getGraphics();
		g.translate(x, y);
		g.setClip(0, 0, w, h);
		drawScene(g, w, h);
	}

	private void drawScene(Graphics g, int w, int h) {
		long now = System.currentTimeMillis();
		int horizon = h * 2 / 3;
		for (int i = 0; i < horizon; i += 4) {
			g.setColor(0x2050a0 + (i * 120 / horizon) * 0x010100);
			g.fillRect(0, i, w, 4);
		}
		g.setColor(0x3c8c3c);
		g.fillRect(0, horizon, w, h - horizon);
		int sun = h / 5;
		g.setColor(0xffd040);
		g.fillArc((int) (now / 40 % (w + sun)) - sun, horizon / 3, sun, sun, 0, 360);
		Calendar cal = Calendar.getInstance();
		String stamp = two(cal.get(Calendar.HOUR_OF_DAY)) + ":" + two(cal.get(Calendar.MINUTE)) + ":"
				+ two(cal.get(Calendar.SECOND)) + "." + cal.get(Calendar.MILLISECOND) / 100;
		g.setColor(0x000000);
		g.drawString(stamp, 3, h - 1, Graphics.LEFT | Graphics.BOTTOM);
		g.setColor(0xffffff);
		g.drawString(stamp, 2, h - 2, Graphics.LEFT | Graphics.BOTTOM);
	}

	private static String two(int n) {
		return n < 10 ? "0" + n : String.valueOf(n);
	}

	private void refresh() {
		Canvas c = canvas;
		if (c != null) {
			c.repaint();
		}
	}

	private void checkOpen() {
		if (state == CLOSED) {
			throw new IllegalStateException("player closed");
		}
	}

	/** MicroEmulator keeps its display component in the device display's emulator context. */
	private static DisplayComponent displayComponent() {
		try {
			Object dd = DeviceFactory.getDevice().getDeviceDisplay();
			Field f = J2SEDeviceDisplay.class.getDeclaredField("context");
			f.setAccessible(true);
			return ((EmulatorContext) f.get(dd)).getDisplayComponent();
		} catch (Exception e) {
			return null;
		}
	}
}
