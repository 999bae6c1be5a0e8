/*
 * Acts as the application's MIDlet-style entry point: startApp does the full setup on its first
 * call, and on later calls only puts a screen back on the display. Setup loads strings,
 * initializes device, text and boot state, and creates the shared static AppContext. It then
 * either destroys the app when startAt returns a negative value, or shows a MainCanvas and starts
 * the engine. pauseApp only sets a flag that the next startApp reads to choose a screen. The
 * static engine and instance fields are shared and are reset by the two static routines.
 */
package cn.uc.application.app;

import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.MultiME;

import unnamed.Device;
import unnamed.TextUtil;
import unnamed.MainCanvas;
import unnamed.MessageBuffer;
import unnamed.StringTable;
import unnamed.Config;
import unnamed.AppInfo;
import unnamed.TabContainer;
import unnamed.AppContext;
import unnamed.Boot;

public class WebClient extends FakeMIDlet {

	public FakeDisplay display = FakeDisplay.getDisplay(this);

	private boolean paused = false;
	private boolean starting = true;
	public boolean restoreView = false;
	public boolean online = false;
	public boolean loadHome = false;
	public static AppContext engine;
	public MainCanvas canvas = null;
	public static WebClient instance;

	static {
		MultiME.classLoaded("cn.uc.application.app.WebClient");
		engine = null;
		instance = null;
	}

	public WebClient() {
		instance = this;
	}

	public void startApp() {
		if (starting) {
			StringTable.load();
			if (this.display == null) {
				this.display = FakeDisplay.getDisplay(this);
			}
			Device.init();
			TextUtil.init();
			Boot.init();

			engine = new AppContext(this);

			try {
				// Online mode is on only when the config is not in debug.
				boolean switchOnline = !Config.isDebug();
				Config.locale = TextUtil.readString(AppInfo.id);
				this.online = switchOnline;
				TextUtil.setOnline(switchOnline);

				// A negative result from startAt ends the app before any canvas exists, although
				// the finally block below still runs.
				if (engine.startAt(Config.level, 1) < 0) {
					this.notifyDestroyed();
				} else {
					this.canvas = new MainCanvas(this);
					this.loadHome = TextUtil.isFlag(AppContext.HOME_ON_START_FLAG);
					boolean home = this.loadHome;

					this.display.setCurrent(this.canvas);
					this.canvas.setMode(1);

					engine.prepare();
					// The second argument is true when online, when home was requested, or when
					// AppInfo.id differs from AppContext.lastVersion.
					engine.start(home, switchOnline || home
							|| !AppInfo.id.equals(AppContext.lastVersion));
				}

			} catch (Throwable e) {

				// Any failure during startup shows the engine itself instead of the canvas.
				this.display.setCurrent(engine);

			} finally {
				if (engine != null) {

					engine.release();
					TabContainer c;
					MessageBuffer item;
					if (((c = engine.getTabContainer()) != null)
							&& (item = c.currentDisplayItem()) != null) {
						// Raises the reference count of the current item before refresh.
						item.refCount++;
						engine.refresh();
					}
				}
			}

			// Clearing this makes every later startApp call skip setup.
			starting = false;
			Device.init();

		} else if (paused) {
			if (restoreView) {
				// The canvas is restored only when it exists and its phase is 1; otherwise a
				// fallback screen is chosen.
				if (canvas == null || (canvas != null && canvas.phase != 1)) {

					if (display.getCurrent() == null
							|| (display.getCurrent() != null && display
									.getCurrent() instanceof MainCanvas)) {

						// When nothing is shown, or a MainCanvas is shown, the engine takes over;
						// any other screen is set current again.
						display.setCurrent(engine);
					} else {

						display.setCurrent(display.getCurrent());
					}

				} else {
					display.setCurrent(canvas);
				}

			} else if (canvas != null) {
				display.setCurrent(canvas);
			}
			paused = false;

		} else {
			display.setCurrent(engine);
		}

	}

	public void pauseApp() {
		paused = true;
	}

	public void destroyApp(boolean unconditional) {
		if (engine != null) {
			engine.shutdown();
		}
	}

	/**
	 * Repeats the static initializer so the static fields can be returned to their load-time
	 * state.
	 */
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("cn.uc.application.app.WebClient");
		engine = null;
		instance = null;
	}

	public static void staticSuperCleaningRoutine() {
		engine = null;
		instance = null;
	}

}
