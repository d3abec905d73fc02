/*
 * Opens Prolog streams for file names by turning each name into a URI and trying a fixed list of
 * resolvers, each of which yields a handle exposing an input or output stream. A source that is
 * open in an editor is read from its live text rather than from storage. The resulting Java stream
 * is wrapped in a provider, and `open` attaches that provider to a new Prolog stream. Only the
 * HTTP handle keeps the connection alive until its provider's `close` disconnects it. Failures of
 * any kind come back as null rather than as exceptions.
 */
package app.resource;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.text.Editable;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

import app.common.PermissionUtils;
import app.common.UriUtils;
import app.debug.ui.ProcessRegistry;
import app.prolog.CharSequenceProvider;

import org.rennoro.ui.LaunchSpec;
import org.rennoro.xp.activity.App;
import org.rennoro.xp.source.FileSource;
import org.rennoro.xp.source.SourceEditor;
import org.rennoro.xp.source.SourceViewPanel;

import prolog.PrologStream;
import prolog.PrologStreamProvider;
import prolog.PrologSystem;

public class ResourceProvider extends LifecycleAdapter {

	/**
	 * Single shared instance, so every caller walks the same resolver list.
	 */
	private static final ResourceProvider					INSTANCE = new ResourceProvider();

	// Tried in this order; the first resolver that accepts the URI wins.
	private final UriResolver[]								resolvers = {
		new SourceUriResolver(), new AssetUriResolver(), new FileUriResolver(), new ContentUriResolver(), new HttpUriResolver()
	};

	private static Context getContext() {
		return App.getAppContext();
	}

	public static ResourceProvider getInstance() {
		return INSTANCE;
	}

	/**
	 * Mode 0 reads and mode 1 writes; any other mode returns null. Options bit 1 skips the editor
	 * lookup, and bit 2 is added when the input stream can seek. The result is null when nothing
	 * resolves, the stream cannot be opened, or `create` reports a non-zero status.
	 */
	public PrologStream open(PrologSystem system, String fileName, int mode, int options) {
		// Sources open in the editor are read from the editor's text.
		if (mode == 0 && (options & 1) == 0) {
			LaunchSpec launchSpec = ProcessRegistry.getInstance().findById(FileSource.class, fileName);

			if (launchSpec != null) {
				// The editor itself is handed to the provider, so reads see the current unsaved
				// text.
				SourceEditor editor = ((SourceViewPanel) launchSpec.getSolver()).getEditor();
				return new CharSequenceProvider(system, fileName, mode, options, editor).getStream();
			}
		}

		ResourceHandle handle = resolve(fileName);

		if (handle != null) {
			PrologStreamProvider provider;

			if (mode == 0) {
				InputStream stream = handle.getInputStream();

				if (stream != null) {
					// HTTP handles get a provider that also disconnects the connection on close.
					if (handle instanceof HttpResourceHandle) {
						provider = new HttpStreamProvider((HttpResourceHandle) handle);
					}
					else {
						// Streams supporting mark/reset can seek.
						if (stream.markSupported()) {
							options |= 2;
						}

						provider = new InputStreamProvider(stream);
					}
				}
				else {
					// A resolved handle whose stream cannot be opened ends in null just like an
					// unresolved name.
					provider = null;
				}
			}
			else if (mode == 1) {
				// For a name open in an editor, the source resolver matches first and its handle
				// gives no output stream, so writing to it returns null here.
				OutputStream stream = handle.getOutputStream();

				if (stream != null) {
					provider = new OutputStreamProvider(stream);
				}
				else {
					provider = null;
				}
			}
			else {
				provider = null;
			}

			if (provider != null) {
				PrologStream prologStream = system.newStream();

				// On failure the provider is closed so that the Java stream or connection is not
				// left open.
				if (prologStream.create(fileName, mode, options) != 0) {
					provider.close();
					return null;
				}

				prologStream.addProvider(provider);
				return prologStream;
			}
		}

		return null;
	}

	/**
	 * Returns the first non-null handle; a name that cannot be parsed as a URI, or that no
	 * resolver accepts, gives null.
	 */
	public ResourceHandle resolve(String fileName) {
		URI uri = UriUtils.parseUri(fileName);

		if (uri != null) {
			for (UriResolver resolver : resolvers) {
				ResourceHandle handle = resolver.resolve(uri);

				if (handle != null) {
					return handle;
				}
			}
		}

		return null;
	}

	public InputStream openInputStream(String fileName) {
		ResourceHandle handle = resolve(fileName);

		if (handle == null) {
			return null;
		}

		return handle.getInputStream();
	}

	/**
	 * Matches only names registered as open editor sources; it serves read-only snapshots of the
	 * editor text.
	 */
	static class SourceUriResolver
		implements UriResolver {

		@Override
		public ResourceHandle resolve(URI uri) {
			String fileName = uri.toString();
			ProcessRegistry registry = ProcessRegistry.getInstance();
			LaunchSpec launchSpec = registry.findById(FileSource.class, fileName);

			if (launchSpec != null) {
				SourceViewPanel sourceViewPanel = (SourceViewPanel) launchSpec.getSolver();
				Editable editable = sourceViewPanel.getEditor();
				return new ResourceHandle() {

					@Override
					public OutputStream getOutputStream() {
						return null;
					}

					@Override
					public InputStream getInputStream() {
						// Each call encodes the text as it is at that moment, using the platform
						// default charset.
						CharsetEncoder encoder = Charset.defaultCharset().newEncoder();
						CharBuffer cb = CharBuffer.wrap(editable);

						try {
							ByteBuffer bb = encoder.encode(cb);
							// The backing array may be longer than the encoded data, so the limit
							// bounds the bytes exposed.
							return new ByteArrayInputStream(bb.array(), 0, bb.limit());
						} catch (CharacterCodingException e) {}

						return null;
					}
				};
			}

			return null;
		}
	}

	public static class AssetUriResolver
		implements UriResolver {

		@Override
		public ResourceHandle resolve(URI uri) {
			if ("asset".equals(uri.getScheme())) {

				return new ResourceHandle() {
					@Override
					public OutputStream getOutputStream() {
						return null;
					}

					@Override
					public InputStream getInputStream() {
						try {
							String path = uri.getPath();

							if (path != null) {
								// A leading slash is dropped because asset paths are relative to
								// the assets root, for example "asset:/lib/a.pl" opens "lib/a.pl".
								if (path.charAt(0) == '/') {
									path = path.substring(1);
								}

								return getContext().getAssets().open(path);
							}
						} catch (IOException e) {
							// Error accessing the asset, do nothing.
						}

						return null;
					}
				};
			}

			return null;
		}
	}

	/**
	 * Handles content URIs through the app's content resolver, converting the java.net URI to an
	 * Android Uri via its string form.
	 */
	static class ContentUriResolver
		implements UriResolver {
		@Override
		public ResourceHandle resolve(URI uri) {
			if ("content".equals(uri.getScheme())) {
				ContentResolver resolver = getContext().getContentResolver();
				Uri contentUri = Uri.parse(uri.toString());

				return new ResourceHandle() {

					@Override
					public OutputStream getOutputStream() {
						OutputStream outputStream = null;

						try {
							outputStream = resolver.openOutputStream(contentUri);
						} catch (Exception e) {
							// Do nothing.
						}

						return outputStream;
					}

					@Override
					public InputStream getInputStream() {
						InputStream inputStream = null;

						try {
							inputStream = resolver.openInputStream(contentUri);
						} catch (IOException | SecurityException e) {
							// Do nothing.
						}

						return inputStream;
					}
				};
			}

			return null;
		}
	}

	static class HttpUriResolver
		implements UriResolver {

		@Override
		public ResourceHandle resolve(URI uri) {
			// A connection is made during resolution, so this resolver does network I/O before any
			// stream is read.
			if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {

				try {
					if (!PermissionUtils.hasInternetPermission(getContext())) {
						return null;
					}

					URL url = uri.toURL();
					URLConnection connection = url.openConnection();

					if (connection instanceof HttpURLConnection) {
						HttpURLConnection urlConnection = (HttpURLConnection) connection;

						urlConnection.connect();

						int response = urlConnection.getResponseCode();

						// Anything other than 200 is treated as not found, and the connection is
						// released at once.
						if (response != HttpURLConnection.HTTP_OK) {
							urlConnection.disconnect();
							return null;
						}

						InputStream inputStream = urlConnection.getInputStream();

						if (inputStream != null) {
							// The connection stays open; `HttpStreamProvider.close` disconnects
							// it.
							return new HttpResourceHandle(inputStream, urlConnection);
						}

						urlConnection.disconnect();
					}
				} catch (Exception e) {
					// Do nothing.
				}
			}

			return null;
		}
	}

	public static class FileUriResolver
		implements UriResolver {

		@Override
		public ResourceHandle resolve(URI uri) {
			String uriString = uri.toString();
			// Matching is by string prefix against the app's private files directory path.
			String filesDir = getContext().getFilesDir().getPath();

			// Only files inside the app's private files directory.
			if (uriString.startsWith(filesDir)) {
				// The directory and the following separator are removed, e.g. "/d/files/a.pl" with
				// files dir "/d/files" gives "a.pl".
				String fileName = uriString.substring(filesDir.length() + 1);

				return new ResourceHandle() {

					@Override
					public OutputStream getOutputStream() {
						FileOutputStream outputStream = null;

						try {
							// MODE_PRIVATE replaces any existing file contents rather than
							// appending.
							outputStream = getContext().openFileOutput(fileName, Context.MODE_PRIVATE);
						} catch (Exception e) {
							// Do nothing.
						}

						return outputStream;
					}

					@Override
					public InputStream getInputStream() {
						FileInputStream inputStream = null;

						try {
							inputStream = getContext().openFileInput(fileName);
						} catch (Exception e) {
							// Do nothing.
						}

						return inputStream;
					}
				};
			}

			return null;
		}
	}

	/**
	 * Read-only handle that also carries the HTTP connection so it can be closed later.
	 */
	public static class HttpResourceHandle
		extends SimpleResourceHandle {

		HttpURLConnection			connection;

		public HttpResourceHandle(InputStream inputStream, HttpURLConnection connection) {
			super(inputStream, null);
			this.connection = connection;
		}

		public HttpURLConnection getConnection() {
			return connection;
		}
	}

	static class HttpStreamProvider
		extends InputStreamProvider {

		private final HttpURLConnection	connection;

		public HttpStreamProvider(HttpResourceHandle handle) {
			super(handle.getInputStream());
			connection = handle.getConnection();
		}

		@Override
		public int close() {
			super.close();
			connection.disconnect();
			// Always reports success, whatever the inner close did.
			return 0;
		}
	}

	public static class OutputStreamProvider
		implements PrologStreamProvider {

		private final OutputStream	outputStream;

		public OutputStreamProvider(OutputStream outputStream) {
			this.outputStream = outputStream;
		}

		@Override
		public int control(int offset, int charCount, int lineNumber, int linePosition) {
			return 0;
		}

		@Override
		public int write(byte[] buffer, int length) {
			try {
				outputStream.write(buffer, 0, length);
			} catch (IOException e) {
				// A failed write reports zero bytes written.
				length = 0;
			}

			return length;
		}

		@Override
		public int read(byte[] buffer, int length) {
			// Reading from an output provider always returns -1.
			return -1;
		}

		@Override
		public int close() {
			try {
				outputStream.close();
			} catch (IOException e) {}

			return 0;
		}
	}

	public static class InputStreamProvider
		implements PrologStreamProvider {

		private final InputStream	inputStream;

		public InputStreamProvider(InputStream inputStream) {
			this.inputStream = inputStream;
		}

		@Override
		public int control(int offset, int charCount, int lineNumber, int linePosition) {
			// Returns 0 on success and 1 if the stream cannot be reset, for example when it has no
			// mark.
			int result = 1;

			try {
				inputStream.reset();
				// After reset, which returns to the start of the stream, skipping moves to the
				// absolute offset requested.
				inputStream.skip(offset);
				result = 0;
			} catch (IOException e) {}

			return result;
		}

		@Override
		public int write(byte[] buffer, int length) {
			return -1;
		}

		@Override
		public int read(byte[] buffer, int length) {
			int result = -1;

			try {
				int read = inputStream.read(buffer, 0, length);
				// End of stream is reported as 0 read bytes, while -1 is kept for an I/O error.
				result = read == -1 ? 0 : read;
			} catch (IOException e) {}

			return result;
		}

		@Override
		public int close() {
			try {
				inputStream.close();
			} catch (IOException e) {}

			return 0;
		}
	}

	/**
	 * Holds fixed streams created elsewhere, instead of opening them on demand like the other
	 * handles.
	 */
	public static class SimpleResourceHandle
		implements ResourceHandle {

		InputStream		inputStream;
		OutputStream	outputStream;

		public SimpleResourceHandle(InputStream inputStream, OutputStream outputStream) {
			this.inputStream = inputStream;
			this.outputStream = outputStream;
		}

		@Override
		public OutputStream getOutputStream() {
			return outputStream;
		}

		@Override
		public InputStream getInputStream() {
			return inputStream;
		}
	}

	private interface ResourceHandle {
		OutputStream getOutputStream();

		InputStream getInputStream();
	}

	private interface UriResolver {
		ResourceHandle resolve(URI uri);
	}
}
