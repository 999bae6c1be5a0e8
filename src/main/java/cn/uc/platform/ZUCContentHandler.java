package cn.uc.platform;

import cn.uc.application.app.WebClient;

import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;

import multime.MultiME;

public class ZUCContentHandler {
	private static Class appClass;

	static {
		MultiME.classLoaded("cn.uc.platform.ZUCContentHandler");
	}

	public static boolean launchFile(String filepath) {
		try {
			String s = new StringBuffer().append("file://").append(filepath)
					.toString();

			// The class is looked up once and cached until staticSuperCleaningRoutine clears it.
			if (appClass == null) {
				appClass = loadClass("cn.uc.application.app.WebClient");
			}
			Registry.getRegistry(appClass.getName()).invoke(new Invocation(s));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean openUrl(String url) {
		try {
			WebClient.instance.platformRequest(url);
		} catch (Exception e) {
		}

		// Returns true even when the request threw.
		return true;
	}

	private static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException ex) {
			// A missing class becomes an Error, which the Exception catch in launchFile does not
			// stop.
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("cn.uc.platform.ZUCContentHandler");
	}

	public static void staticSuperCleaningRoutine() {
		appClass = null;
	}
}
