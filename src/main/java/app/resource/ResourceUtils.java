/*
 * Helpers that bridge file names and URIs to the Prolog system and the platform. `createSystem`
 * installs a hook so that every source or sink the Prolog system opens goes through
 * `ResourceProvider`. The remaining helpers derive display names and extensions (asking the
 * content resolver for content URIs) and answer existence and modification-time questions, testing
 * assets by actually opening them.
 */
package app.resource;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.net.URI;

import app.common.PathUtils;
import app.common.UriUtils;
import components.AppComponents;

import org.rennoro.xp.activity.App;

import prolog.PrologObject;
import prolog.PrologStream;
import prolog.PrologSystem;

public class ResourceUtils {

	public static PrologSystem createSystem(int config) {
		PrologSystem system = AppComponents.createSystem(config);

		// Messages are swallowed, and each open request is routed to the resource provider, which
		// returns the native stream handle or 0 on failure.
		system.addListener(new PrologSystem.PrologHook() {

			@Override
			public int portrayMessage(int level, String message) {
				return 0;
			}

			@Override
			public long openSourceSink(String fileName, int mode, int options) {
				ResourceProvider resourceProvider = ResourceProvider.getInstance();
				PrologObject object = resourceProvider.open(system, fileName, mode, options);

				if (object != null) {
					return object.getHandle();
				}

				return 0;
			}
		});

		return system;
	}

	public static String getDisplayExtension(String path) {
		String fileName = resolveDisplayName(path);

		return PathUtils.getExtension(fileName);
	}

	/**
	 * Only content URIs are queried; the display name comes from the first row, and any error or
	 * empty result gives null.
	 */
	private static String queryDisplayName(Uri uri) {
		String displayName = null;

		if ("content".equals(uri.getScheme())) {
			try {
				ContentResolver contentResolver = App.getAppContext().getContentResolver();

				try (Cursor cursor = contentResolver.query(uri, null, null, null, null)) {
					if (cursor != null && cursor.moveToFirst()) {
						int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
						displayName = cursor.getString(index);
					}
				}
			} catch (Exception e) {
				// Ignore this exception, probably a security one.
			}
		}

		return displayName;
	}

	/**
	 * A content URI without a queryable name falls back to the last path segment.
	 */
	public static String resolveDisplayName(String path) {
		if (path.startsWith("content")) {
			Uri uri = Uri.parse(path);
			String displayName = queryDisplayName(uri);

			if (displayName != null) {
				return displayName;
			}
		}

		return PathUtils.getFileName(path);
	}

	public static boolean isQl(String path) {
		return getDisplayExtension(path).equals("ql");
	}

	/** A plain path or a file: URI. */
	public static boolean isFile(String path) {
		return PathUtils.isPlainPath(path) || path.startsWith("file:");
	}

	public static boolean exists(String path) {
		// Assets cannot be checked through File, so a read is attempted instead.
		if (isAsset(path)) {
			return isOpenable(path);
		}

		File f = new File(path);
		return f.exists();
	}

	/**
	 * Only plain paths have a time; URIs of any kind give 0.
	 */
	public static long lastModified(String path) {
		if (PathUtils.isPlainPath(path)) {
			File f = new File(path);
			return f.lastModified();
		}

		return 0;
	}

	private static boolean isAsset(String path) {
		URI uri = UriUtils.parseUri(path);

		if (uri == null) {
			return false;
		}

		return "asset".equals(uri.getScheme());
	}

	/**
	 * Uses a temporary Prolog system for one read-mode open, closes the stream and destroys the
	 * system in both outcomes.
	 */
	private static boolean isOpenable(String path) {
		PrologSystem system = AppComponents.createSystem();
		ResourceProvider provider = ResourceProvider.getInstance();
		PrologStream stream = provider.open(system, path, 0, 0);

		if (stream == null) {
			system.destroy();
			return false;
		}

		stream.close(1);
		system.destroy();
		return true;
	}
}
