import javax.microedition.lcdui.Display;

public class VibrationUtil {

	private static boolean vibrationEnabled = true;

	public static void prepare() {
	}

	/**
	 * Sets whether to vibrate the phone
	 */
	public static void setVibrationEnabled(boolean enabled) {
		vibrationEnabled = enabled;
	}

	/**
	 * Vibrates the phone for the given amount of time.
	 * Vibration is turned off if the display rejects the request.
	 */
	public static void vibrate(Display display, int duration) {
		try {
			if (vibrationEnabled) {
				display.vibrate(duration);
			}
		} catch (IllegalStateException e) {
			// A rejected request turns vibration off for all later calls until
			// setVibrationEnabled(true) restores it.
			vibrationEnabled = false;
		}
	}
}
