package com.norvonex.hadoop.bdfs;

import static com.norvonex.hadoop.bdfs.Utils.BUFINFO_CMD_BUFFER_LENGTH_FIELD_INDEX;
import static com.norvonex.hadoop.bdfs.Utils.BUFINFO_CMD_BUFFER_POSITION_FIELD_INDEX;
import static com.norvonex.hadoop.bdfs.Utils.BUFINFO_CMD_FIELD_INDEX;
import static com.norvonex.hadoop.bdfs.Utils.BUFINFO_CMD_FILEPOSITION_HIGH_FIELD_INDEX;
import static com.norvonex.hadoop.bdfs.Utils.BUFINFO_CMD_FILEPOSITION_LOW_FIELD_INDEX;
import static com.norvonex.hadoop.bdfs.Utils.BUFINFO_CMD_READLEN_FIELD_INDEX;
import static com.norvonex.hadoop.bdfs.Utils.BUFINFO_CMD_READPOSITION_HIGH_FIELD_INDEX;
import static com.norvonex.hadoop.bdfs.Utils.BUFINFO_CMD_READPOSITION_LOW_FIELD_INDEX;
import static com.norvonex.hadoop.bdfs.Utils.BUFINFO_CMD_VALID_FIELD_INDEX;
import static com.norvonex.hadoop.bdfs.Utils.BUFINFO_MMAP_FILE_ID_INDEX;
import static com.norvonex.hadoop.bdfs.Utils.BUFINFO_RESP_FIELD_INDEX;
import static com.norvonex.hadoop.bdfs.Utils.BUFINFO_RESP_POSIXERRNO_FIELD_INDEX;
import static com.norvonex.hadoop.bdfs.Utils.BUFINFO_RESP_VALID_FIELD_INDEX;

import com.norvonex.hadoop.bdfs.statistics.StatsLogWriter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import org.apache.commons.logging.Log;
import org.apache.hadoop.fs.FileSystem;

/**
 * InputStreamReader invokes the commands that runs in the Bdfs Server(mount
 * daemon). The operation that are performed includes reading data from mapped
 * data buffer, requests for issuing read calls to download chunks of file,
 * statistics etc
 *
 */
public class InputStreamReader {

	/**
	 * 
	 * Constructor
	 * 
	 * @param mapfileIndex
	 *            mmap index starting from where handle belongs for multiple
	 *            instances
	 * @param buffInfoIndex
	 *            Buffer index to where handle belongs to.
	 * @param file
	 *            filepath for the handle
	 * @param statistics
	 * @throws IOException
	 */
	public InputStreamReader(int mapfileIndex, 
			int buffInfoIndex,
			String file, FileSystem.Statistics statistics) throws IOException {

		// The debug flag is read once here, so a log level changed after the stream is opened has
		// no effect on this stream.
		if (LOG.isDebugEnabled()) {
			DEBUG = true;
		}

		statsEnabled = StatsLogWriter.isStatsEnabled();
		if (statsEnabled) {
			LOG.info("BDFS statistics are enabled");
		}

		this.filePath = file;

		this.mmapFileIdx = mapfileIndex;
		this.bufInfoIdx = buffInfoIndex;
		this.statistics = statistics;

		// Must run after the index fields are set, because initialize() locates this handle's
		// buffer info area from bufInfoIdx.
		initialize();

	}
	
	public InputStreamReader(int mapfileIndex,
			ExecuteCommand.BufinfoMappingInfo bufinfoMapInfo, String file,
			FileSystem.Statistics statistics) throws IOException {
		// Delegation runs the whole setup, including initialize(), before the encryption fields
		// below are set.
		this(mapfileIndex, bufinfoMapInfo.respBufInfoIdx, file, statistics);

		this.enableFileEncryption = true;
		this.bufinfoMappingInfoFileEncryption = bufinfoMapInfo;
	}

	public boolean enableEncryption() {
		return this.enableFileEncryption;
	}

	public ExecuteCommand.BufinfoMappingInfo getBufinfoMappingInfo() {
		return this.bufinfoMappingInfoFileEncryption;
	}

	/**
	 * Read the data from server
	 * 
	 * @param position
	 *            starting offset of the file
	 * @param buffer
	 *            the byte buffer where data has to be read
	 * @param offset
	 *            start of the offset of the buffer to be read in to
	 * @param length
	 *            length of the data to be read
	 * @return return the number of bytes read.
	 * @throws IOException
	 */
	public int read(long position, byte buffer[], int offset, int length)
			throws IOException {

		// Comparing length against buffer.length - offset avoids the int overflow that offset +
		// length could hit.
		if (offset < 0 || length < 0 || length > buffer.length - offset) {
			throw new IndexOutOfBoundsException();
		}

		// A zero-length read returns 0 and is not counted as a read op.
		if (length <= 0) {
			return 0;
		}

		statistics.incrementReadOps(1);

		int ret = 0;
		int bytesToCopy;
		int localOffset;

		// A new window is fetched only when position falls outside [curPhysicalPosition,
		// curPhysicalPosition + mappedReadBufSize). For example, with start 4096 and size 1024,
		// positions 4096..5119 are served from the mapping.
		if (!firstReadIssued) {
			fillBuffer(position, length);
		} else if ((position < curPhysicalPosition)
				|| (position >= (curPhysicalPosition + mappedReadBufSize))) {
			// Make sure data is in agent. Re-calculate mappedReadBufSize
			fillBuffer(position, length);
		}

		// A size of 0 after a fetch means the agent has no data at this position, which is
		// reported as end of file.
		if (mappedReadBufSize == 0) {
			return -1;
		}

		// The window start comes from the agent's reply and can precede the requested position.
		// This offset skips the leading bytes.
		localOffset = (int) (position - curPhysicalPosition);

		// The loop copies from at most one window per call, so callers must loop for the rest of a
		// request.
		while (length > 0) {
			// Number of bytes transferable now
			bytesToCopy = Math.max(0, Math.min(length, mappedReadBufSize - localOffset));

			// bytesToCopy is 0 when localOffset is at or past the window end. Nothing is copied
			// then, and the next window is fetched.
			if (bytesToCopy > 0) {
				// Absolute byte offset in the shared mapping: cache base, plus the window start
				// the agent reported, plus the offset inside the window.
				mappedBuf
						.position(cacheBufferLoc + mappedReadBufPosition + localOffset);
				mappedBuf.get(buffer, offset, bytesToCopy);
			}

			localOffset += bytesToCopy;
			length -= bytesToCopy;
			offset += bytesToCopy;

			ret += bytesToCopy;
			
			// Return as soon as some data has been copied
			// to the output buffer.
			if (ret > 0) {
				break;
			} else {
				// Fetch the data from agent
				// Start position of the next file read needs to be
				// succeeding byte after the previously read buffer
				fillBuffer(curPhysicalPosition + mappedReadBufSize, length);
				localOffset = (int) (position - curPhysicalPosition);

				if (mappedReadBufSize == 0) {
					// Agent consumed all of the data
					// Return with what we read
					break;
				}
			}
		}

		if (ret == 0) {
			return -1;
		}

		return ret;
	}

	/**
	 * Position the mapped buffer relative to the handle's buffer info area
	 * 
	 * @param buffersProcessed
	 */
	private void seekToBufInfoPosition(int buffersProcessed) {
		mappedBuf.position(bufInfoLocation + buffersProcessed);
	}

	/**
	 * Issue a read call to server
	 * 
	 * @param position
	 *            where data needs to be read
	 * @param length
	 *            length of the data to be read
	 * @throws IOException
	 */
	private void fillBuffer(long position, int length) throws IOException { 
		// Splits the 64-bit position into two 32-bit slots. For example, 0x1_0000_0010 gives low =
		// 16 and high = 1.
		int lowPosition = (int) position;
		int highPosition = (int) (position >>> 32);

		IntBuffer mappedIntBuf;

		// Every command gets a fresh value. The same value is written to the command-valid field and
		// passed to the sender.
		commandValue++;
		if (DEBUG) {
			LOG.debug(String
					.format("fillBuffer called. mmapFileIdx:%d bufInfoIdx:%d file:%s position:%d low:%d high:%d length:%d commandValue:%d",
							mmapFileIdx, bufInfoIdx, filePath, position,
							lowPosition, highPosition, length, commandValue));
		}

		// The server might have processed the previous existing buffers.
		// Seek to 0 position before issuing command
		seekToBufInfoPosition(0);

		// asIntBuffer starts at the current position and takes the byte order in effect now. So
		// the seek above must come first, and slot indexes are ints relative to the buffer info
		// area.
		mappedIntBuf = mappedBuf.asIntBuffer();

		mappedIntBuf.put(BUFINFO_MMAP_FILE_ID_INDEX, this.mmapFileIdx);
		mappedIntBuf.put(BUFINFO_CMD_FIELD_INDEX, BdfsServerMmap.BdfsCmd.bdfs_read.getValue());
		mappedIntBuf.put(BUFINFO_RESP_VALID_FIELD_INDEX, 0);

		mappedIntBuf.put(BUFINFO_CMD_READPOSITION_LOW_FIELD_INDEX, lowPosition);
		mappedIntBuf.put(BUFINFO_CMD_READPOSITION_HIGH_FIELD_INDEX, highPosition);
		mappedIntBuf.put(BUFINFO_CMD_READLEN_FIELD_INDEX, length);

		long startTime = 0, endTime;
		if (statsEnabled) {
			// Take current time
			startTime = System.currentTimeMillis();
		}

		// This is the last request field written before the send.
		mappedIntBuf.put(BUFINFO_CMD_VALID_FIELD_INDEX, commandValue);

		// Send the command to server and get response
		requestSender
				.sendToServerGetResponse(
						mappedIntBuf,
						bufInfoIdx,
						BUFINFO_CMD_FIELD_INDEX,
						BUFINFO_RESP_VALID_FIELD_INDEX,
						BUFINFO_RESP_FIELD_INDEX,
						BUFINFO_RESP_POSIXERRNO_FIELD_INDEX,
						commandValue);
		// The reply holds the file position of the returned window in the file-position fields, its
		// size in the buffer-length field, and its start in the cache buffer in the buffer-position
		// field.
		lowPosition = mappedIntBuf.get(BUFINFO_CMD_FILEPOSITION_LOW_FIELD_INDEX);
		highPosition = mappedIntBuf.get(BUFINFO_CMD_FILEPOSITION_HIGH_FIELD_INDEX);

		// Set only after the send returns. If the send throws, the next read fetches again.
		firstReadIssued = true;

		mappedReadBufSize = mappedIntBuf.get(BUFINFO_CMD_BUFFER_LENGTH_FIELD_INDEX);
		mappedReadBufPosition = mappedIntBuf.get(BUFINFO_CMD_BUFFER_POSITION_FIELD_INDEX);

		// set position to where the previous file read has started
		curPhysicalPosition = Utils.convertToLong(
				lowPosition, highPosition);

		if (DEBUG) {
			LOG.debug(String
					.format("fillBuffer call succeeded. mmapFileIdx:%d bufInfoIdx:%d file:%s read position:%d size:%d file position:%d commandValue:%d",
							mmapFileIdx, bufInfoIdx, filePath,
							mappedReadBufPosition, mappedReadBufSize,
							curPhysicalPosition, mappedIntBuf.get(BUFINFO_CMD_VALID_FIELD_INDEX)));
		}

		// Drop the local reference
		mappedIntBuf = null;

		// CmndDuration is the gap between the end of the previous command and the start of this
		// one. It is 0 for the first command.
		if (statsEnabled) {
			endTime = System.currentTimeMillis();

			StatsLogWriter
					.getInstance()
					.writeStatistics(
							String.format(
									"file:%s\t read\t timeTaken:%d\t CmndDuration:%d\t position:%d\t requested:%d\t read:%d",
									filePath,
									(endTime - startTime),
									(prevCommandExecTime == 0 ? 0 : (startTime - prevCommandExecTime)),
									position, length, mappedReadBufSize));

			prevCommandExecTime = endTime;
		}
	}

	/**
	 * Close the stream
	 */
	public synchronized void close() throws IOException {
		
		// The stream may be closed more than once; only the first
		// call is sent to the server.
		if (isClosed) {
			return;
		}

		IntBuffer mappedIntBuf;
		try {

			if (DEBUG) {
				LOG.debug(String
						.format("InputStreamReader close called. mmapFileIdx:%d bufInfoIdx:%d file:%s",
								mmapFileIdx, bufInfoIdx, filePath));
			}

			// Nothing to release, just seek to starting of the buffer and
			// issue the command
			seekToBufInfoPosition(0);

			mappedIntBuf = mappedBuf.asIntBuffer();

			mappedIntBuf.put(BUFINFO_MMAP_FILE_ID_INDEX, mmapFileIdx);
			mappedIntBuf.put(BUFINFO_CMD_FIELD_INDEX, BdfsServerMmap.BdfsCmd.bdfs_close.getValue());
			mappedIntBuf.put(BUFINFO_RESP_VALID_FIELD_INDEX, 0);

			// Pre-increment keeps close's command value distinct from the last read's.
			mappedIntBuf.put(BUFINFO_CMD_VALID_FIELD_INDEX, ++commandValue);

			// Send the command to server and get response
			requestSender
					.sendToServerGetResponse(
							mappedIntBuf,
							bufInfoIdx,
							BUFINFO_CMD_FIELD_INDEX,
							BUFINFO_RESP_VALID_FIELD_INDEX,
							BUFINFO_RESP_FIELD_INDEX,
							BUFINFO_RESP_POSIXERRNO_FIELD_INDEX, commandValue);

			// Drop the local reference
			mappedIntBuf = null;

			if (DEBUG) {
				LOG.debug(String
						.format("InputStreamReader successfully closed. mmapFileIdx:%d bufInfoIdx:%d file:%s",
								mmapFileIdx, bufInfoIdx, filePath));
			}
		} finally {
			// Runs even if the send throws, so a failed close is never retried: a later close
			// returns immediately.
			isClosed = true;
			mappedBuf = null;
			requestSender = null;
		}
	}

	/**
	 * Initializes the buffers used to read the data and to hold the response
	 * acknowledgement data
	 * 
	 * @throws IOException
	 */
	private void initialize() throws IOException {

		if (DEBUG) {
			LOG.debug(String
					.format("InputStreamReader initialize called. mmapFileIdx:%d bufInfoIdx:%d file:%s",
							mmapFileIdx, bufInfoIdx, filePath));
		}

		BdfsMemoryMappedFile bdfsMemoryMappedFile = BdfsMemoryMappedFile
				.getInstance();

		// The starting index of the current input stream data
		// buffer as well as the associated resp buffer
		cacheBufferLoc = bdfsMemoryMappedFile.getCacheBufLocation();
		// Each bufInfoIdx has its own area, so readers with different indexes do not overwrite
		// each other's request slots.
		bufInfoLocation = bdfsMemoryMappedFile.getBufInfoBufLocation(bufInfoIdx);

		// The duplicate shares the mapped content but keeps its own position. A duplicate starts
		// big-endian, so the order must be set on it here.
		mappedBuf = bdfsMemoryMappedFile.getMemoryMappedBuffer().duplicate();
		mappedBuf.order(ByteOrder.LITTLE_ENDIAN);

		if (DEBUG) {
			LOG.debug(String
					.format("InputStreamReader initialization succeeded. mmapFileIdx:%d bufInfoIdx:%d cacheBufferLoc:%d",
							mmapFileIdx, bufInfoIdx, cacheBufferLoc));
		}

		// Request sender object used to get ack from agent
		// for response data and data write commands
		requestSender = new SendRequestToServer();
	}

	/*
	 * Class members
	 */
	private final Log LOG = Bdfs.LOG;
	private boolean DEBUG = false;
	private String filePath;

	// This is readbuffer size used by Mount daemon(agent)
	private int mappedReadBufSize;
	// This is readbuffer position for the corresponding size
	// used by Mount daemon(agent)
	private int mappedReadBufPosition;

	// mmapFileIdx identifies the index of mapped file among the
	// several memory mapped files
	// bufInfoIdx refers to buffer index associated with this handle
	private int mmapFileIdx, bufInfoIdx;

	// This variable holds the command value referred by the
	// Command and response protocol
	private int commandValue;

	// Start index corresponding to the mmapFile's cache buffer
	private int cacheBufferLoc;
	// Start index corresponding to the handle's response buffer
	// from where data written in to output stream should be accessed
	private int bufInfoLocation;

	// File position of the data currently held in the mapped read buffer
	private long curPhysicalPosition;

	// FileSystem statistics passed from Hadoop's Filesystem
	private FileSystem.Statistics statistics;

	private boolean statsEnabled;

	private long prevCommandExecTime;

	// Flag is used to hold the state of the stream
	private boolean isClosed = false;

	// Mapped buffer used to send the request as well as received
	// response to handle
	private ByteBuffer mappedBuf;

	private boolean firstReadIssued = false;

	// Object used to send commands to the server and wait
	// for the response
	private SendRequestToServer requestSender;
	
	// Encryption 
	boolean enableFileEncryption = false;
	ExecuteCommand.BufinfoMappingInfo bufinfoMappingInfoFileEncryption = null;

	/*
	 * To test few functionalities of this class
	 */
	public static void main(String[] args) throws Exception {
		long position = 0;

		int len = 0;

		int lastLen = 0;

		int i = 0;

		byte buffer[] = new byte[90];

		FileSystem.Statistics statistics = new FileSystem.Statistics("");
		
		//instantiate inputStream
		InputStreamReader reader = new InputStreamReader(-1,0, null, statistics);

		while (true) {

			len = reader.read(position, buffer, 0, buffer.length);

			if (len < 0) {

				// Indicates end of file.
				System.out.println("Total bytes read:" + (position + ""
						+ " buffer:" + new String(buffer, 0, lastLen)));
				break;
			}

			if ((++i % 20) == 0) {
				// Reads at a small position, outside the current window, to force a refill. The
				// result is discarded, and the next loop read refetches at its own position.
				reader.read(i, buffer, 0, buffer.length);
			}

			lastLen = len;
			position += len;
		}

	}

}
