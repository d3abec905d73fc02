/*
 * Exposes a KeyCharacterMap's modifier behavior behind a wrapper that is created only on SDK level
 * 11 and up.
 */
package app.compat.text;

import android.view.KeyCharacterMap;

public abstract class KeyModifiers {

	public static KeyModifiers wrap(Object object) {
		// A null object or an older SDK yields null, which callers must check.
		return object != null && AndroidVersion.sdkLevel >= 11
			? new KeyModifiersApi11(object)
			: null;
	}

	public abstract int getModifierBehavior();

	private static class KeyModifiersApi11
		extends KeyModifiers {

		private KeyCharacterMap keyCharacterMap;

		public KeyModifiersApi11(Object object) {
			this.keyCharacterMap = (KeyCharacterMap) object;
		}

		@Override
		public int getModifierBehavior() {
			return keyCharacterMap.getModifierBehavior();
		}
	}
}
