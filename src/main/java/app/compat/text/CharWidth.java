/*
 * Returns a character's East Asian width class from the platform on SDK level 8 and up, otherwise
 * 4.
 */
package app.compat.text;

import android.text.AndroidCharacter;

public class CharWidth {

	private static class EastAsianWidthApi {

		public static int getWidth(char symbol) {
			return AndroidCharacter.getEastAsianWidth(symbol);
		}
	}

	public static int getWidth(char symbol) {
		return AndroidVersion.sdkLevel >= 8
			? EastAsianWidthApi.getWidth(symbol)
			: 4;
	}
}
