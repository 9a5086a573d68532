/*
 * Buffers positional writes into a region of a shared memory-mapped buffer and hands them to a
 * daemon by filling a command block with the file id, command, position, length and a rising
 * command counter, then polling for the reply through SendRequestToServer. Writes at consecutive
 * positions collect in the region. A write at another position, a full region, flushOrSync or
 * close first sends the pending bytes as a write command. After each write command the daemon's
 * reply in the same block gives the size and offset of the next region. flushOrSync and close then
 * send their own flush, sync or close command.
 */
package com.norvonex.hadoop.bdfs;

import static com.norvonex.hadoop.bdfs.Utils.BUFINFO_CMD_BUFFER_LENGTH_FIELD_INDEX;
import static com.norvonex.hadoop.bdfs.Utils.BUFINFO_CMD_BUFFER_POSITION_FIELD_INDEX;
import static com.norvonex.hadoop.bdfs.Utils.BUFINFO_CMD_FIELD_INDEX;
import static com.norvonex.hadoop.bdfs.Utils.BUFINFO_CMD_READLEN_FIELD_INDEX;
import static com.norvonex.hadoop.bdfs.Utils.BUFINFO_CMD_READPOSITION_HIGH_FIELD_INDEX;
import static com.norvonex.hadoop.bdfs.Utils.BUFINFO_CMD_READPOSITION_LOW_FIELD_INDEX;
import static com.norvonex.hadoop.bdfs.Utils.BUFINFO_CMD_VALID_FIELD_INDEX;
import static com.norvonex.hadoop.bdfs.Utils.BUFINFO_MMAP_FILE_ID_INDEX;
import static com.norvonex.hadoop.bdfs.Utils.BUFINFO_RESP_FIELD_INDEX;
import static com.norvonex.hadoop.bdfs.Utils.BUFINFO_RESP_POSIXERRNO_FIELD_INDEX;
import static com.norvonex.hadoop.bdfs.Utils.BUFINFO_RESP_VALID_FIELD_INDEX;

import com.norvonex.hadoop.bdfs.statistics.StatsLogWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import org.apache.commons.logging.Log;
import org.apache.hadoop.fs.FileSystem;

/**
 * Class responsible for sending all write related commands to the daemon.
 */
public class OutputStreamWriter {
  
  /**
   * Created in initialize and set to null by close.
   */
  private SendRequestToServer requestSender;
  private int mmapFileIdx;
  /**
   * Selects which command block is used; the sender only puts it in log and error messages.
   */
  private int bufInfoIdx;
  /**
   * Byte offset of the cache area in the mapped buffer; data goes at cacheBufferLocation +
   * mappedWriteBufPosition + pending byte count.
   */
  private int cacheBufferLocation;
  /**
   * A duplicate has its own position, so the many position() calls here do not move the shared
   * buffer's position.
   */
  private ByteBuffer mappedBuf;
  /**
   * Capacity in bytes of the current region, read back from the block after each write command;
   * shortened after a flush so the next flush ends on a 512-byte boundary.
   */
  private int mappedWriteBufSize;
  private int mappedWriteBufPosition;
  private FileSystem.Statistics statistics;
  /**
   * Raised before each command and written to the command-valid field; the sender waits until the
   * response-valid field equals this value, which ties each reply to its command.
   */
  private int commandValue = 0;
  private boolean isClosed = false;
  private String filePath;
  /**
   * File offset of the first pending byte; -1 means no write has arrived yet, so there is nothing
   * pending.
   */
  private long startWritePosition;
  /**
   * File offset just past the last pending byte; the pending count is curWritePosition -
   * startWritePosition.
   */
  private long curWritePosition;
  private int bufInfoLocation;
  private boolean DEBUG = false;
  /**
   * End time of the previous write command, giving the gap between commands in the stats line;
   * zero before the first command.
   */
  private long prevCommandExecTime;
  private boolean statsEnabled;
  private final Log LOG = Bdfs.LOG;

  boolean enableFileEncryption = false;
  ExecuteCommand.BufinfoMappingInfo bufinfoMappingInfoFileEncryption = null;

  public OutputStreamWriter(int mmapFileIdx, int bufInfoIdx, String filePath,
      FileSystem.Statistics statistics) throws IOException {

    if (LOG.isDebugEnabled()) {
      DEBUG = true;
    }
    this.filePath = filePath;
    this.mmapFileIdx = mmapFileIdx;
    this.bufInfoIdx = bufInfoIdx;
    this.statistics = statistics;
    startWritePosition = -1;
    // Must run before any method here, since it sets mappedBuf, the sender and the first region
    // size.
    initialize();
    statsEnabled = StatsLogWriter.isStatsEnabled();
    if (statsEnabled) {
      LOG.info("BDFS statistics are enabled");
    }

  }

  public OutputStreamWriter(int mmapFileIdx, ExecuteCommand.BufinfoMappingInfo bufinfoMappingInfo, 
                            String filePath, FileSystem.Statistics statistics) throws IOException  {
    // Uses the mapping's respBufInfoIdx as the command block and keeps the mapping so callers can
    // read it back.
    this(mmapFileIdx, bufinfoMappingInfo.respBufInfoIdx, filePath, statistics);

    enableFileEncryption = true;
    this.bufinfoMappingInfoFileEncryption = bufinfoMappingInfo;
  }

  public boolean enableEncryption() {
    return enableFileEncryption;
  }

  public ExecuteCommand.BufinfoMappingInfo getBufinfoMappingInfo() {
    return bufinfoMappingInfoFileEncryption;
  }



  /**
   * Copies srcBuf into the region, flushing each time the region fills. Example: region size 100
   * with 30 pending and len 150: the loop copies 70, flushes 100 bytes and leaves len 80; if the
   * new region holds 100, the loop ends and the last 80 bytes stay pending.
   */
  public void write(long position, byte[] srcBuf, int off, int len)
      throws IOException {
    // Comparing len with srcBuf.length - off avoids the int overflow that off + len could cause.
    if (position < 0 || off < 0 || len < 0 || len > srcBuf.length - off) {
      throw new IndexOutOfBoundsException();
    }
    if (len <= 0) {
      return;
    }
    // One operation is counted per call, however many flushes the call causes.
    statistics.incrementWriteOps(1);
    // if this is first write call after the buffer is synced then store the
    // absolute position for the current write call as this could be part of
    // the sequential writes and we donot want to flush the data every time.
    if (startWritePosition == -1) {
      startWritePosition = position;
      curWritePosition = position;
    }
    // for non sequential write call immediatly flush the data.
    if (position != curWritePosition) {
      // Fits in an int because pending bytes never exceed the region size.
      int bytesInMappedBuf = (int) (curWritePosition - startWritePosition);
      flushBuffer(startWritePosition, bytesInMappedBuf, false);
      if (DEBUG) {
        LOG.debug(String.format(
            "Non-sequential write, bytes wrote:%d position:%d",
            bytesInMappedBuf, startWritePosition));
      }
      // reset the start and current position.
      startWritePosition = position;
      curWritePosition = position;
    }

    int bytesInMappedBuf = (int) (curWritePosition - startWritePosition);
    // Runs while the remaining bytes do not fit in what is left of the region.
    while (len > mappedWriteBufSize - bytesInMappedBuf) {
      int spaceLeft = mappedWriteBufSize - bytesInMappedBuf;
      mappedBuf.position(cacheBufferLocation + mappedWriteBufPosition
          + bytesInMappedBuf);
      // When the region is already full, nothing is copied and only the flush runs.
      if (spaceLeft > 0) {
        mappedBuf.put(srcBuf, off, spaceLeft);
      }
      // update the current positions.
      curWritePosition += spaceLeft;
      // flushBuffer sets startWritePosition to curWritePosition, so the new region starts empty.
      bytesInMappedBuf = 0;
      flushBuffer(startWritePosition, mappedWriteBufSize, false);
      len -= spaceLeft;
      off += spaceLeft;
    }
    mappedBuf.position(cacheBufferLocation + mappedWriteBufPosition
        + bytesInMappedBuf);
    if (len > 0) {
      mappedBuf.put(srcBuf, off, len);
    }
    // update the current positions.
    curWritePosition += len;
  }

  private synchronized void flushBuffer(long position, int length,
      boolean isFlush) throws IOException {
    // Splits the 64-bit offset for two int fields. Example: 0x100000010 gives lower32 16 and
    // upper32 1. lower32 is negative when bit 31 is set, and Utils.convertToLong masks it back.
    int lower32 = (int) position;
    int upper32 = (int) (position >>> 32);
    // asIntBuffer starts at the byte buffer's current position, so the seek makes the int indexes
    // relative to the command block.
    seekToBufInfoPosition(0);
    IntBuffer mappedIntBuf = mappedBuf.asIntBuffer();
    // prepare command.
    mappedIntBuf.put(BUFINFO_MMAP_FILE_ID_INDEX, mmapFileIdx); // set file id.
    mappedIntBuf.put(BUFINFO_CMD_FIELD_INDEX,
        BdfsServerMmap.BdfsCmd.bdfs_write.getValue()); // set command.
    mappedIntBuf.put(BUFINFO_RESP_VALID_FIELD_INDEX, 0); // RV=0
    // set position low: the data is flushed from this starting position.
    mappedIntBuf.put(BUFINFO_CMD_READPOSITION_LOW_FIELD_INDEX, lower32);
    mappedIntBuf.put(BUFINFO_CMD_READPOSITION_HIGH_FIELD_INDEX, upper32); // position high
    mappedIntBuf.put(BUFINFO_CMD_READLEN_FIELD_INDEX, length); // set the number of bytes to write.
    commandValue++;
    if (DEBUG) {
      LOG.debug(String.format(
          "flushBuffer called. mmapFileIdx:%d bufInfoIdx:%d file:%s position:%d length:%d isFlush:%b commandValue:%d",
          mmapFileIdx, bufInfoIdx, filePath, position, length, isFlush,
          commandValue));
    }
    // The clock is read only when stats are on.
    long startTime = 0;
    if (statsEnabled) {
      startTime = System.currentTimeMillis();
    }
    // set command value.
    mappedIntBuf.put(BUFINFO_CMD_VALID_FIELD_INDEX, commandValue);
    requestSender.sendToServerGetResponse(mappedIntBuf, bufInfoIdx,
        BUFINFO_CMD_FIELD_INDEX, BUFINFO_RESP_VALID_FIELD_INDEX,
        BUFINFO_RESP_FIELD_INDEX, BUFINFO_RESP_POSIXERRNO_FIELD_INDEX,
        commandValue);

    // get the updated write buffer size.
    mappedWriteBufSize = mappedIntBuf
        .get(BUFINFO_CMD_BUFFER_LENGTH_FIELD_INDEX);
    mappedWriteBufPosition = mappedIntBuf
        .get(BUFINFO_CMD_BUFFER_POSITION_FIELD_INDEX);
    // update the current write position
    startWritePosition = curWritePosition;
    // if it is marked as flush then adjust the mappedWriteBufSize
    if (isFlush) {
      // Example: curWritePosition 1300 gives remainder 276, so the size becomes 236 and the region
      // fills exactly at offset 1536; at remainder 0 the daemon's size is kept.
      int remainder = (int) (startWritePosition % 512);
      if (remainder != 0) {
        mappedWriteBufSize = 512 - remainder;
      }
      if (DEBUG) {
        LOG.debug(String
            .format(
                "adjust write buffer size. curWritePosition:%d mappedWriteBufSize:%d ",
                curWritePosition, mappedWriteBufSize));
      }
    }
    if (DEBUG) {
      LOG.debug(String
          .format(
              "flushBuffer call succeeded. mmapFileIdx:%d bufInfoIdx:%d file::%s NewBufSize:%d position:%d commandValue:%d",
              mmapFileIdx, bufInfoIdx, filePath, mappedWriteBufSize,
              mappedWriteBufPosition, mappedIntBuf.get(BUFINFO_CMD_VALID_FIELD_INDEX)));
    }
    mappedIntBuf = null;

    if (statsEnabled) {
      long endTime = System.currentTimeMillis();
      StatsLogWriter.getInstance().writeStatistics(
          String.format(
              "file:%s\t write\t timeTaken:%d\t"
                  + "CmndDuration:%d\t position:%d\t requested:%d\t NewBufSize:%d",
              filePath,
              endTime - startTime,
              (prevCommandExecTime == 0 ? 0 : (startTime - prevCommandExecTime)),
              position, length, mappedWriteBufSize));

      prevCommandExecTime = endTime;
    }
  }

  /**
   * Sends pending bytes with isFlush true, then a sync or flush command. With nothing pending,
   * only that command is sent.
   */
  public synchronized void flushOrSync(boolean isSync) throws IOException {
    if (startWritePosition != -1) {
      int bytesInMappedBuf = (int) (curWritePosition - startWritePosition);
      if (bytesInMappedBuf > 0) {
        flushBuffer(startWritePosition, bytesInMappedBuf, true);
      }
    }
    // write leaves the position in the data area, so it is reset to the block before the int view
    // is made.
    seekToBufInfoPosition(0);
    IntBuffer mappedIntBuf = mappedBuf.asIntBuffer();
    // prepare the command.
    mappedIntBuf.put(BUFINFO_MMAP_FILE_ID_INDEX, mmapFileIdx); // set file id.
    if (isSync) {
      mappedIntBuf.put(BUFINFO_CMD_FIELD_INDEX, BdfsServerMmap.BdfsCmd.bdfs_sync
          .getValue());
    } else {
      mappedIntBuf.put(BUFINFO_CMD_FIELD_INDEX,
          BdfsServerMmap.BdfsCmd.bdfs_flush.getValue());
    }
    mappedIntBuf.put(BUFINFO_RESP_VALID_FIELD_INDEX, 0); // RV=0
    commandValue++;
    mappedIntBuf.put(BUFINFO_CMD_VALID_FIELD_INDEX, commandValue); // set command value.
    requestSender.sendToServerGetResponse(mappedIntBuf, bufInfoIdx,
        BUFINFO_CMD_FIELD_INDEX, BUFINFO_RESP_VALID_FIELD_INDEX,
        BUFINFO_RESP_FIELD_INDEX, BUFINFO_RESP_POSIXERRNO_FIELD_INDEX,
        commandValue);
    mappedIntBuf = null;
    if (DEBUG) {
      LOG.debug(String
          .format(
              "OutputStreamWriter successfully flushed.mmapFileIdx:%d bufInfoIdx:%d file:%s isSync:%b",
              mmapFileIdx, bufInfoIdx, filePath, isSync));
    }
  }

  /**
   * Returns at once on a second call; the finally block marks the writer closed and drops the
   * buffer and sender even when a command throws, so a failed close is not retried.
   */
  public synchronized void close() throws IOException {
    if (isClosed) {
      return;
    }
    try {
      if (DEBUG) {
        LOG.debug(String
            .format(
                "OutputStreamWriter close called. mmapFileIdx:%d bufInfoIdx:%d file:%s",
                mmapFileIdx, bufInfoIdx, filePath));
      }
      if (startWritePosition != -1) {
        int bytesInMappedBuf = (int) (curWritePosition - startWritePosition);
        if (bytesInMappedBuf > 0) {
          // Sent with isFlush false, since no later flush depends on the 512-byte alignment.
          flushBuffer(startWritePosition, bytesInMappedBuf, false);
        }
      }
      seekToBufInfoPosition(0);
      IntBuffer mappedIntBuf = mappedBuf.asIntBuffer();
      // prepare the command.
      mappedIntBuf.put(BUFINFO_MMAP_FILE_ID_INDEX, mmapFileIdx); // set file id.
      mappedIntBuf.put(BUFINFO_CMD_FIELD_INDEX,
          BdfsServerMmap.BdfsCmd.bdfs_close.getValue());
      mappedIntBuf.put(BUFINFO_RESP_VALID_FIELD_INDEX, 0); // RV=0
      commandValue++;
      mappedIntBuf.put(BUFINFO_CMD_VALID_FIELD_INDEX, commandValue); // set command value.

      requestSender.sendToServerGetResponse(mappedIntBuf, bufInfoIdx,
          BUFINFO_CMD_FIELD_INDEX, BUFINFO_RESP_VALID_FIELD_INDEX,
          BUFINFO_RESP_FIELD_INDEX, BUFINFO_RESP_POSIXERRNO_FIELD_INDEX, commandValue);
      mappedIntBuf = null;
      if (DEBUG) {
        LOG.debug(String.format("OutputStreamWriter successfully closed. "
            + "mmapFileIdx:%d bufInfoIdx:%d file:%s", mmapFileIdx, bufInfoIdx,
            filePath));
      }
    } finally {
      isClosed = true;
      mappedBuf = null;
      requestSender = null;
    }
  }

  /**
   * Every command field is read and written relative to bufInfoLocation.
   */
  private void seekToBufInfoPosition(int position) {
    // set the position of the existing byte buffer.
    mappedBuf.position(bufInfoLocation + position);
  }

  /**
   * Finds the command block and cache area in the shared mapping and reads the first region size
   * and offset that the daemon has already placed there.
   */
  private void initialize() throws IOException {
    if (DEBUG) {
      LOG.debug(String
          .format(
              "OutputStreamWriter initialize called. mmapFileIdx:%d bufInfoIdx:%d file:%s",
              mmapFileIdx, bufInfoIdx, filePath));
    }
    BdfsMemoryMappedFile bdfsMemoryMappedFile = BdfsMemoryMappedFile
        .getInstance();
    bufInfoLocation = bdfsMemoryMappedFile.getBufInfoBufLocation(bufInfoIdx);
    mappedBuf = bdfsMemoryMappedFile.getMemoryMappedBuffer().duplicate();
    // set byte order to little endian.
    mappedBuf.order(ByteOrder.LITTLE_ENDIAN);
    seekToBufInfoPosition(0);
    IntBuffer mappedIntBuf = mappedBuf.asIntBuffer();
    // create the instance of sendRequest to server object.
    requestSender = new SendRequestToServer();
    // update the buffer size associated with write command.
    cacheBufferLocation = bdfsMemoryMappedFile.getCacheBufLocation();
    // Initial region; write uses it until the first write command returns a new one.
    mappedWriteBufSize = mappedIntBuf
        .get(BUFINFO_CMD_BUFFER_LENGTH_FIELD_INDEX);
    mappedWriteBufPosition = mappedIntBuf
        .get(BUFINFO_CMD_BUFFER_POSITION_FIELD_INDEX);
    if (DEBUG) {
      LOG.debug(String.format(
          "OutputStreamWriter initialization succeeded. "
              + "mmapFileIdx:%d bufInfoIdx:%d file:%s buffer size:%d position:%d",
          mmapFileIdx, bufInfoIdx, filePath, mappedWriteBufSize,
          mappedWriteBufPosition));
    }
  }

  /**
   * Copies a file through the writer in 90-byte chunks, using the running total as the position,
   * so every write is sequential and data is flushed only when the region fills and on close.
   */
  public static void main(String[] args) throws Exception {
    int bytesRead = 0;
    byte[] buf = new byte[90];
    int totalBytesRead = 0;
    OutputStreamWriter writer = new OutputStreamWriter(-1, 0, null,
        new FileSystem.Statistics(""));
    InputStream reader = new FileInputStream(new File(
        "/sys/kernel/debug/bdfs/buffers"));
    // read returns -1 at end of stream; a zero-length read reaches write's early return.
    while ((bytesRead = reader.read(buf, 0, buf.length)) >= 0) {
      writer.write(totalBytesRead, buf, 0, bytesRead);
      totalBytesRead += bytesRead;
    }
    reader.close();
    writer.close();
    System.out.println("Total bytes read:" + totalBytesRead);
  }
}
