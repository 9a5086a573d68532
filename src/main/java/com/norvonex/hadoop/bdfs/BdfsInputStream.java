/*
 * Hadoop input stream over an InputStreamReader that always reads at an explicit offset.
 * Sequential reads call the positioned read with the tracked curPosition. Each positioned read
 * that returns bytes moves curPosition past them and counts them in the filesystem statistics, so
 * a positioned read also moves the sequential cursor. seek only records the offset, and close
 * hands the reader to MountRegistrationHandler.
 */
package com.norvonex.hadoop.bdfs;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.apache.commons.logging.Log;
import org.apache.hadoop.fs.ByteBufferReadable;
import org.apache.hadoop.fs.FSExceptionMessages;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.PositionedReadable;
import org.apache.hadoop.fs.Seekable;

public class BdfsInputStream extends InputStream implements Seekable,
		PositionedReadable, ByteBufferReadable {

	/**
	 * Offset of the next sequential read; changed only by seek and by positioned reads that return
	 * bytes.
	 */
	private long curPosition = 0;
	private FileSystem.Statistics statistics;
	private boolean DEBUG = false;

	private InputStreamReader reader;
	private final Log LOG = Bdfs.LOG;

	private byte mOneByteBuf[] = null;
	private byte[] byteArray = null;

	public BdfsInputStream(InputStreamReader reader, FileSystem.Statistics statistics) {
		this.reader = reader;
		if (LOG.isDebugEnabled()) {
			DEBUG = true;
		}

		this.statistics = statistics;
	}

	public synchronized void close() throws IOException {
		MountRegistrationHandler.getInstance().closeInputStream(reader);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		// A zero or negative length returns 0 without calling the reader, as InputStream requires
		// for empty requests.
		if (len <= 0) {
			return 0;
		}

		return read(curPosition, b, off, len);
	}

	public synchronized int read(long position, byte[] buffer, int offset,
			int length) throws IOException {
		int count = reader.read(position, buffer, offset, length);

		// A count of 0 or below leaves curPosition and the statistics unchanged.
		if (count > 0) {
			curPosition = position + count;
			statistics.incrementBytesRead(count);
		}

		return count;
	}

	public void readFully(long position, byte[] buffer, int offset, int length)
			throws IOException {
		if (length <= 0) {
			return;
		}

		int remaining = length;
		int nr_total = 0;

		// Repeats until length bytes are filled; a negative count means the file ends first.
		while (remaining > 0) {
			// Each pass asks only for what is still missing, e.g. length 10 with a first read of 6
			// asks next for 4 bytes at position+6 into offset+6.
			int nr = read(position + nr_total, buffer, offset + nr_total,
					remaining);
			if (nr < 0) {
				throw new EOFException(FSExceptionMessages.EOF_IN_READ_FULLY);
			}

			remaining -= nr;
			nr_total += nr;
		}
	}

	public void readFully(long position, byte[] buffer) throws IOException {
		readFully(position, buffer, 0, buffer.length);
	}

	/**
	 * Only records the offset; the reader is not called until the next read.
	 */
	public synchronized void seek(long position) throws IOException {
		curPosition = position;
	}

	public synchronized long getPos() throws IOException {
		return curPosition;
	}

	/**
	 * Returns false, reporting that no other source was switched to.
	 */
	public boolean seekToNewSource(long targetPos) throws IOException {
		return false;
	}

	public int read() throws IOException {
		if (mOneByteBuf == null) {
			mOneByteBuf = new byte[1];
		}

		int result = read(mOneByteBuf, 0, 1);

		if (result == 1) {
			// Masking returns 0..255, so a data byte of 0xFF is not mistaken for the -1
			// end-of-stream value.
			return (mOneByteBuf[0] & 0xff);
		} else {
			return -1;
		}
	}

	public synchronized int byteBufferRead(ByteBuffer buf) throws IOException {

		/*
		 * Read into a temporary byte[] array and copy the data into the
		 * supplied ByteBuffer.
		 */
		if (byteArray == null) {
			// Scratch buffer allocated on first use and reused by later calls; the method is
			// synchronized, so calls do not share it at once.
			byteArray = new byte[512];
		}

		int len = buf.remaining();
		// Read only 512 bytes at a time
		int remaining;
		int nr;
		int nr_total = 0;
		
		if (len == 0) {
			return 0;
		}

		// Fills in chunks of at most 512 bytes, e.g. 1200 remaining reads 512, 512, then 176, each
		// at curPosition, which the positioned read advances. A negative count stops the loop.
		for (remaining = len; remaining > 0;) {
			if (remaining < 512)
				nr = read(curPosition, byteArray, 0, remaining);
			else
				nr = read(curPosition, byteArray, 0, 512);

			if (nr < 0) {
				break;
			}

			if (nr > 0) {
				// put advances buf's position by nr, so the next chunk lands after it.
				buf.put(byteArray, 0, nr);
			}

			remaining -= nr;
			nr_total += nr;

		}

		// End of stream before any byte is -1, as ByteBufferReadable asks; 0 made readers loop.
		return (nr_total == 0 && remaining > 0) ? -1 : nr_total;
	}

	public synchronized int read(ByteBuffer buf) throws IOException {

		// If byteBufferRead throws partway, resetting position and limit drops any bytes already
		// put into buf.
		int buf_original_position = buf.position();
		int buf_original_limit = buf.limit();
		boolean success = false;
		try {
			int ret = byteBufferRead(buf);
			success = true;
			return ret;
		} finally {
			if (!success) {
				// restore the buffer state on failure
				buf.position(buf_original_position);
				buf.limit(buf_original_limit);
			}
		}
	}

}
