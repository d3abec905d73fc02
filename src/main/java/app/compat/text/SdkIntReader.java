/*
 * Isolates the SDK_INT read so that AndroidVersion can catch its VerifyError.
 */
package app.compat.text;

import android.os.Build;

class SdkIntReader {

	static int readSdkInt() {
		return Build.VERSION.SDK_INT;
	}
}
