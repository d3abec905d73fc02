package app.compat.text;

import android.os.Build;

public class AndroidVersion {

	private static final int detectSdk() {
		int result;
		// Reading SDK_INT in its own class turns its absence into a catchable VerifyError.
		try {
			result = SdkIntReader.readSdkInt();
		} catch (VerifyError e) {
			// SDK_INT is unavailable, fall back to the string version field
			try {
				// An unparsable version string falls back to level 1.
				result = Integer.valueOf(Build.VERSION.SDK);
			} catch (NumberFormatException ignore) {result = 1;}
		}
		return result;
	}

	public static final int sdkLevel = detectSdk();
}
