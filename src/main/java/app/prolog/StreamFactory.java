/*
 * Creates Prolog streams and attaches providers to them. createStream returns null when create
 * reports a nonzero status, and createStringStream serves the UTF-8 bytes of a string.
 */
package app.prolog;

import prolog.PrologEngine;
import prolog.PrologStream;
import prolog.PrologStreamProvider;
import prolog.PrologSystem;

/**
 * Creation factory for various streams.
 */
public class StreamFactory {
	public static PrologStream createStringStream(PrologSystem system, String text) {
		PrologStream stream = createStream(system, "anonymous", 0, 32);
		if(stream != null) {
			stream.addProvider(new ByteArrayProvider(text.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
		}
		return stream;
	}

	public static PrologStream createStream(PrologSystem system, String alias, int options, int properties) {
		PrologStream stream = system.newStream();
		if(stream.create(alias, options, properties) != 0) {
			return null;
		}
		return stream;
	}

	public static boolean setupUserStreams(PrologSystem system, PrologEngine engine, PrologStreamProvider stdin, PrologStreamProvider stdout, boolean markConsole) {
		PrologStream inputStream = StreamFactory.createStream(system, "user", 0, 16);
		if(inputStream == null) {
			return false;
		}
		inputStream.addProvider(stdin);
		
		PrologStream outputStream = StreamFactory.createStream(system, "user", 2, 8);
		if(outputStream == null) {
			return false;
		}
		outputStream.addProvider(stdout);
		// Each stream gets the other as its console. The pair becomes the engine's user and
		// current streams, and it becomes the system's user streams only when markConsole is set.
		// If the output stream fails, the input stream has already been created when false is
		// returned.
		inputStream.setConsole(outputStream);
		outputStream.setConsole(inputStream);

		if(markConsole) {
			system.setUserInput(inputStream);
			system.setUserOutput(outputStream);
		}
		engine.setUserInput(inputStream);
		engine.setUserOutput(outputStream);
		engine.setCurrentInput(inputStream);
		engine.setCurrentOutput(outputStream);
		return true;
	}
}
