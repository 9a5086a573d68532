/*
 * Hadoop output stream that writes through an OutputStreamWriter at explicit offsets, starting
 * from the curPos given at construction and advancing after each write. flush and hflush call
 * flushOrSync(false), while sync and hsync call flushOrSync(true). close hands the writer to
 * MountRegistrationHandler.
 */
package com.norvonex.hadoop.bdfs;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.hadoop.fs.Syncable;

public class BdfsOutputStream extends OutputStream implements Syncable {

	private long curPosition;

	private boolean DEBUG = false; 

	private final Log LOG = Bdfs.LOG;
	/**
	 * Single-byte buffer allocated on the first write(int) and reused after.
	 */
	private byte mOneByteBuf[] = null;

	private OutputStreamWriter writer;

	public BdfsOutputStream(OutputStreamWriter writer, long curPos) {
		this.writer = writer;
		this.curPosition = curPos;

		if (LOG.isDebugEnabled()) {
			DEBUG = true;
		}
	}

	public void sync() throws IOException {

		if (DEBUG) {
			LOG.debug("sync called on the output stream");
		}
		writer.flushOrSync(true);
	}

	@Override
	public synchronized void write(byte[] b, int off, int len)
			throws IOException {

		writer.write(curPosition, b, off, len);
		// Advances by the full len once writer.write returns. If the write throws, curPosition is
		// left unchanged.
		curPosition = curPosition + len;
	}

	public synchronized void write(int b) throws IOException {

		if (mOneByteBuf == null) {
			mOneByteBuf = new byte[1];
		}
		// The cast keeps only the low 8 bits of b, as OutputStream.write(int) specifies.
		mOneByteBuf[0] = (byte) b;
		write(mOneByteBuf, 0, 1);
	}

	public void write(byte[] b) throws IOException {

		write(b, 0, b.length);
	}

	@Override
	public synchronized void close() throws IOException {

		/* Delegate to the mount register handler */
		MountRegistrationHandler.getInstance().closeOutputStream(writer);
	}

	@Override
	public synchronized void flush() throws IOException {

		if (DEBUG) {
			LOG.debug("flush called on the output stream");
		}
		writer.flushOrSync(false);
	}

	@Override
	public void hflush() throws IOException {

		if (DEBUG) {
			LOG.debug("hflush called on the output stream");
		}
		writer.flushOrSync(false);
	}

	@Override
	public void hsync() throws IOException {

		if (DEBUG) {
			LOG.debug("hsync called on the output stream");
		}
		writer.flushOrSync(true);
	}
}
