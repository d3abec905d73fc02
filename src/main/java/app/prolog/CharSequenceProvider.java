/*
 * Feeds a character range of a CharSequence into a Prolog stream as bytes in the platform default
 * charset. It encodes at most 2000 characters at a time into the inherited byte window and encodes
 * the next block when a read finds the window empty. The provider adds itself to the stream it
 * creates and removes itself on close.
 */
package app.prolog;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

import prolog.PrologStream;
import prolog.PrologStreamProvider;
import prolog.PrologSystem;

public class CharSequenceProvider extends ByteArrayBuffer implements PrologStreamProvider
{
	public CharSequenceProvider(PrologSystem system) {
		this(system, null, 0, 2);
	}
	
	public CharSequenceProvider(PrologSystem system, String alias, int options, int properties,
			CharSequence sequence) {
		this(system, alias, options, properties | 2);
		setSequence(sequence, 0, sequence.length());
	}
	
	/**
	 * start and end bound the character range, and position is the next character to encode; this
	 * position is separate from the byte position kept by ByteArrayBuffer.
	 */
	private int start, end, position;
	private CharSequence sequence;
	private final PrologStream stream;
	
	private CharSequenceProvider(PrologSystem system,
			String alias, int options, int properties) {
		stream = StreamFactory.createStream(system, alias, options, properties);
		if(stream != null) {
			stream.addProvider(this);
		}
	}

	private void encodeRange(CharSequence sequence, int start, int end) {
		try {
			CharBuffer buffer = CharBuffer.wrap(sequence.subSequence(start, end));
			ByteBuffer byteBuffer = Charset.defaultCharset().encode(buffer);
			// The encoder's array can be longer than its content, so only bytes up to its limit
			// are exposed.
			super.setBytesRange(byteBuffer.array(), 0, byteBuffer.limit());
		} catch(IndexOutOfBoundsException exception) {
		}
	}

	@Override
	public int control(int command, int argument, int from, int to) {
		// Returns 1 for a target outside [start, end), except target 0 on an empty range at 0. On
		// success it clears the byte window so the next read encodes from the new position.
		if(argument < start || argument >= end && (argument != 0 ||
				start != 0 || end != 0)) {
			return 1;
		}
		position = argument;
		clear();
		return 0;
	}

	@Override
	public int write(byte[] data, int length) {
		return -1;
	}

	@Override
	public int read(byte[] data, int length) {
		int remaining = super.read(data, length);
		// A nonzero count or an exhausted range ends the call; otherwise the next block is encoded
		// and read recursively. Example: position 0 and end 4500 encode characters 0 to 2000, then
		// 2000 to 4000, then 4000 to 4500.
		if(remaining != 0 || position >= end) {
			return remaining;
		}
		if(!(sequence instanceof LockHolder)) {
			int blockSize = 2000;
			int updatedPosition = position + blockSize;
			if(updatedPosition > end) {
				updatedPosition = end;
			}
			int oldPosition = position;
			position = updatedPosition;
			encodeRange(sequence, oldPosition, updatedPosition);
			return read(data, length);
		}
		// The sequence may change length while it is read, so clamp all positions under its lock
		synchronized(((LockHolder)sequence).getLock()) {
			int sequenceLength = sequence.length();
			if(start > sequenceLength) {
				start = sequenceLength;
			}
			if(position > sequenceLength) {
				position = sequenceLength;
			}
			if(end > sequenceLength) {
				end = sequenceLength;
			}
			int blockSize = 2000;
			int updatedPosition = position + blockSize;
			if(updatedPosition > end) {
				updatedPosition = end;
			}
			int oldPosition = position;
			position = updatedPosition;
			if(oldPosition < updatedPosition) {
				encodeRange(sequence, oldPosition, updatedPosition);
				return read(data, length);
			}
		}
		return remaining;
	}

	@Override
	public int close() {
		if(stream != null) {
			stream.removeProvider(this);
		}
		return 0;
	}
	
	public PrologStream getStream() {
		return stream;
	}

	public void setSequence(CharSequence sequence, int from, int to) {
		this.sequence = sequence;
		start = from;
		end = from;
		position = from;
		end = from + to;
		clear();
		if(stream != null) {
			stream.setPosition(0, from, 1, 1);
		}
	}

	public interface LockHolder {
		Object getLock();
	}


}
