/*
 * Sends file-system commands to a server through a shared memory-mapped buffer and decodes the
 * replies, one fixed slot per mount point. executeCommand writes the command code, numeric
 * parameters and NUL-terminated paths into the slot, sets the command-valid flag last, and returns
 * the response code from requestSender. Each typed method (file status, name lists, block
 * locations, encryption info, server defaults, delegation token, zone path) first calls
 * executeCommand and then reads its result from the same slot at fixed offsets. All of them are
 * synchronized on the instance because they share one buffer position and one slot, so each result
 * must be decoded before the next command overwrites it. close sends a close command once and
 * makes later calls fail with an IOException.
 */
package com.norvonex.hadoop.bdfs;

import com.norvonex.hadoop.bdfs.BdfsServerMmap.BdfsCmd;
import com.norvonex.hadoop.bdfs.BdfsServerMmap.CmdResp;
import com.norvonex.hadoop.bdfs.statistics.StatsLogWriter;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.FsServerDefaults;
import org.apache.hadoop.hdfs.security.token.delegation.DelegationTokenIdentifier;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.security.token.Token;
import org.apache.hadoop.util.DataChecksum;

public class ExecuteCommand {
    /**
     * Set once in the constructor from the log level, so changing the level later does not change
     * which debug messages this instance builds.
     */
    private boolean DEBUG = false;
    /**
     * Defaults that getServerDefaults substitutes when the server reports zero for the matching
     * field.
     */
    private final short DEFAULT_REPLICATION = 1;
    private final int DEFAULT_BYTES_PER_CHECKSUM = 512;
    private final int DEFAULT_WRITE_PACKET_SIZE = 64 * 1024;
    private final int DEFAULT_FILE_BUFFER_SIZE = 4096;
    /**
     * 128 * 1024 * 1024 = 134217728 bytes; the product fits in an int before it is widened to
     * long.
     */
    private final long DEFAULT_BLOCK_SIZE = 128 * 1024 * 1024;
    /**
     * Result of openIO: the buffer-info index the server returned, plus the encryption key, IV and
     * key names, which are set only when the reported key length is positive.
     */
    class BufinfoMappingInfo {
        /**
         * Read from int slot RESP_BUFINFO_IDX_FIELD_INDEX of the reply.
         */
        int respBufInfoIdx;
        boolean enableFileEncryption;
        int fileEncryptionKeyLen;
        int fileEncryptionIVLen;
        int ezKeyNameLen;
        int ezKeyVersionNameLen;
        byte[] fileEncryptionKey;
        byte[] fileEncryptionIV;
        byte[] ezKeyName;
        byte[] ezKeyVersionName;
        /**
         * Built from ezKeyName and ezKeyVersionName with the platform default charset.
         */
        String ezKey;
        String ezKeyVersion;
    }

    private static final Log LOG = Bdfs.LOG;

    /**
     * Upper bound on bytes read for owner, group, key names, token identifier and password,
     * matching the 1024-byte regions at BUFFER_1K_OFFSET and BUFFER_2K_OFFSET.
     */
    private static final int BDFS_MAX_PATH_LEN = 1024;

    /* Mmap buffer layout. The fields and buffer details are populated in this order */
    /* Field offsets common to all the commands */
    private static final int MMAP_FILE_ID_INDEX = 1;
    /**
     * The field indices count 4-byte int slots from the mount point's start, so index n is byte
     * 4*n; for example, CMD_FIELD_INDEX 2 is bytes 8 to 11.
     */
    private static final int CMD_FIELD_INDEX = 2;
    private static final int CMD_VALID_FIELD_INDEX = 3;
    private static final int RESP_VALID_FIELD_INDEX = 4;
    private static final int RESP_FIELD_INDEX = 5; /* response */
    private static final int RESP_POSIXERRNO_FIELD_INDEX = 6;
    private static final int CMD_RECURSIVE_FIELD_INDEX = 7;
    private static final int RESP_BUFINFO_IDX_FIELD_INDEX = 8;
    /**
     * Int slot 11, byte 44, holds how many items (names or block locations) the server placed in
     * the current reply.
     */
    private static final int RESP_ITEM_COUNT_INDEX = 11; /* Get list item count */

    /**
     * Three 64-bit parameters, each split into a low and a high int, in slots 12 to 17 (bytes 48
     * to 71); some commands put a short value in a low slot.
     */
    private static final int CMD_GENERIC_PARAM1_LOW_FIELD_INDEX = 12;
    private static final int CMD_GENERIC_PARAM1_HIGH_FIELD_INDEX = 13;
    private static final int CMD_GENERIC_PARAM2_LOW_FIELD_INDEX = 14;
    private static final int CMD_GENERIC_PARAM2_HIGH_FIELD_INDEX = 15;
    private static final int CMD_GENERIC_PARAM3_LOW_FIELD_INDEX = 16;
    private static final int CMD_GENERIC_PARAM3_HIGH_FIELD_INDEX = 17;

    private static final int BYTES_IN_INT = 4;
    /**
     * The source path starts at byte 72, just after the last parameter slot (17 * 4 + 4 = 72), and
     * has 1024 bytes up to the destination path.
     */
    private static final int SRC_PATH_START_OFFSET = 72;
    /**
     * 72 + 1024 = 1096; the destination path also has 1024 bytes.
     */
    private static final int DST_PATH_START_OFFSET = 1096;
    /**
     * 1096 + 1024 = 2120; the server's reply data and some command inputs start here.
     */
    private static final int BUFFER_START_OFFSET = 2120;
    /**
     * The data sub-regions are offsets from BUFFER_START_OFFSET: 2120 + 512 = 2632, 2120 + 768 =
     * 2888, 2120 + 1024 = 3144 and 2120 + 2048 = 4168.
     */
    private static final int BUFFER_512_BYTES_OFFSET = 2632;
    private static final int BUFFER_768_BYTES_OFFSET = 2888;
    private static final int BUFFER_1K_OFFSET = 3144;
    private static final int BUFFER_2K_OFFSET = 4168;

    /**
     * Index of the memory-mapped file, written into every command so the server can tell which
     * mapping the request came from.
     */
    private int mmapFileIdx;
    private int mountpointIdx; /* Index of the mount point */
    private ByteBuffer mappedBuf;  /* Memory mapped byte buffer for the mmap file user input */
    private boolean statsEnabled;
    /**
     * Byte offset of this mount point's slot in the shared mapping; setMappedBufPosition adds it
     * to every relative offset.
     */
    private int mountPointLocation;
    private boolean isClosed = false;
    /**
     * End time of the previous timed command, used to report the gap between commands; zero until
     * the first command is timed.
     */
    private long prevCommandExecTime;
    private SendRequestToServer requestSender;

    /**
     * Binds the instance to one mount point's slot and latches the debug flag and the statistics
     * setting, so both stay fixed for the life of the object.
     */
    @SuppressWarnings("unchecked")
    public ExecuteCommand(int mountIdx) throws IOException {
        if(LOG.isDebugEnabled()) DEBUG = true;
        initialize(mountIdx);
        statsEnabled = StatsLogWriter.isStatsEnabled();

    }

    /**
     * Looks up this mount point's byte location and the mapping index, then takes a private view
     * of the shared mapping so this object's buffer position does not move anyone else's.
     */
    private void initialize(int mountIdx) throws IOException {
        mountpointIdx = mountIdx;
        mountPointLocation = BdfsMemoryMappedFile.getInstance().getMountPointBufLocation(mountIdx);
        mmapFileIdx = BdfsMemoryMappedFile.getInstance().getMmapFileIndex();
        if(DEBUG) LOG.debug(String.format("Setting mapped buffer for the mount point. mountIdx:%d", mountIdx));
        // A duplicate shares the mapped content but has its own position, limit and byte order, so
        // the order must be set on it here.
        mappedBuf = BdfsMemoryMappedFile.getInstance().getMemoryMappedBuffer().duplicate();
        // Every int and long view taken later inherits little-endian order, because asIntBuffer
        // and asLongBuffer copy the order the byte buffer has at that moment.
        mappedBuf.order(ByteOrder.LITTLE_ENDIAN);
        setMappedBufPosition(0);
        // The sender gets the slot location and the data-region offset; every command is handed to
        // it as an int view plus the field indices it should use.
        requestSender = new SendRequestToServer(mountPointLocation, BUFFER_START_OFFSET);
        if(DEBUG) LOG.debug(String.format("Mapped buffer successfully set for the mount point. mountIdx:%d mountPointLocation:%d", mountIdx, mountPointLocation));
    }

    /**
     * Every offset in this class is relative to the mount point's slot; for example, 0 becomes
     * mountPointLocation and BUFFER_START_OFFSET becomes mountPointLocation + 2120.
     */
    private void setMappedBufPosition(int position) {
        mappedBuf.position(mountPointLocation + position);
    }

    /**
     * Closing twice does nothing the second time. The state is reset in finally, so even a failed
     * close marks the instance closed and drops its buffer and sender before the IOException is
     * rethrown.
     */
    synchronized void close() throws IOException {
        IOException exceptionCaught = null;
        if(DEBUG) LOG.debug(String.format("MountPoint close called. mountpointIdx:%d", mountpointIdx));
        if(isClosed) {
            return;
        }
        try {
            setMappedBufPosition(0);
            // The int view starts at the byte position just set, so its index 0 is the first int
            // of this mount point's slot.
            IntBuffer mappedIntBuf = mappedBuf.asIntBuffer();
            mappedIntBuf.put(MMAP_FILE_ID_INDEX, mmapFileIdx);
            mappedIntBuf.put(CMD_FIELD_INDEX, BdfsServerMmap.BdfsCmd.bdfs_close.getValue());
            mappedIntBuf.put(RESP_VALID_FIELD_INDEX, 0); /* Unset resp valid flag */
            // Set after the other fields, so the flag marks a command that is fully written.
            mappedIntBuf.put(CMD_VALID_FIELD_INDEX, 1); /* Mark command complete */
            requestSender.sendToServerGetResponse(mappedIntBuf, mountpointIdx, CMD_FIELD_INDEX, RESP_VALID_FIELD_INDEX, RESP_FIELD_INDEX, RESP_POSIXERRNO_FIELD_INDEX);
            mappedIntBuf = null;
        } catch(IOException e) {
            exceptionCaught = e;
        } finally {
            // Marking closed before rethrowing means executeCommand rejects later use at its
            // isClosed check, before it would touch the now-null buffer.
            isClosed = true;
            mappedBuf = null;
            requestSender = null;
        }
        if(exceptionCaught != null) {
          throw exceptionCaught;
        }
    }

    /**
     * Runs a status command, then decodes seven little-endian longs at the data region and
     * NUL-terminated owner and group names at the 1K and 2K regions into a FileStatus.
     */
    synchronized BdfsServerAdaptor.FileStatus getFileStatus(BdfsServerMmap.BdfsCmd command, String... args) throws IOException {

        executeCommand(command, args);
        setMappedBufPosition(BUFFER_START_OFFSET);
        /* Buffer contains file status structure information in the following order.
         * length (long)
         * isDir (long)
         * mtime (long)
         * atime (long)
         * permission (long)
         * blksize (long)
         * replication (long)
         * owner (ASCII char array)
         * group (ASCII char array)
         */
        LongBuffer mappedLongBuf = mappedBuf.asLongBuffer();
        // The long view starts at BUFFER_START_OFFSET, so index k is byte 2120 + 8*k of the slot.
        long length = mappedLongBuf.get(0);
        boolean isDir = mappedLongBuf.get(1) != 0;
        long modTime = mappedLongBuf.get(2);
        long accessTime = mappedLongBuf.get(3);
        // The server sends permission and replication as longs; they are narrowed to short here
        // and keep only the low 16 bits.
        short permission = (short) mappedLongBuf.get(4);
        long blockSize = mappedLongBuf.get(5);
        short replication = (short) mappedLongBuf.get(6);

        /* user name */
        setMappedBufPosition(BUFFER_1K_OFFSET);
        byte[] owner = new byte[BDFS_MAX_PATH_LEN];
        int pos = 0;
        // Copies bytes up to and including the first NUL, stopping after at most 1024 bytes.
        while(pos < BDFS_MAX_PATH_LEN) {
            owner[pos++] = mappedBuf.get();
            if (0 == owner[pos-1]) {
               break;
            }
        }
        // The length excludes the NUL; for example, the bytes "hdfs\0" leave pos at 5 and
        // ownerLength at 4.
        int ownerLength = pos - 1;

        /* group name */
        setMappedBufPosition(BUFFER_2K_OFFSET);
        byte[] group = new byte[BDFS_MAX_PATH_LEN];
        pos = 0; /* Reset to start of buffer */
        while(pos < BDFS_MAX_PATH_LEN) {
            group[pos++] = mappedBuf.get();
            if (0 == group[pos-1]) {
               break;
            }
        }
        int groupLength = pos - 1;
        BdfsServerAdaptor.FileStatus fileStatus = new BdfsServerAdaptor.FileStatus(length, isDir, modTime, accessTime,
                                   permission, replication, blockSize, 
                                   owner, ownerLength,
                                   group, groupLength);
        if(DEBUG) {
            LOG.debug(String.format("FileStatus length:%d, isDir:%b, modTime:%d, accessTime:%d, permission:%d, blockSize:%d, replication:%d, owner:%s, group:%s",
                    fileStatus.length, fileStatus.isDir, fileStatus.modTime,
                    fileStatus.accessTime, fileStatus.permission, fileStatus.blockSize, fileStatus.replication, fileStatus.owner, fileStatus.group));
        }
        mappedLongBuf = null;
        return fileStatus;
    }

    /**
     * Read the list of item names returned by the server
     */
    synchronized Set<String> getElementList(BdfsServerMmap.BdfsCmd command, String... args) throws IOException {
        // A TreeSet returns the names sorted and drops any name repeated within a reply or across
        // replies.
        Set<String> itemList = new TreeSet<String>();
        int response;
        byte[] readBuf = new byte[8192];
        /* Loop will continue as long as the server is sending more items */
        boolean continueReadBit = true;
        while(continueReadBit) {
            // The same command and arguments are sent again for each round; the server shows that
            // more items remain by answering cmd_resp_ok_continue.
            response = executeCommand(command, args);

            setMappedBufPosition(0);
            IntBuffer mappedIntBuf = mappedBuf.asIntBuffer();
            // Item count for this round only, read from byte 44 of the slot.
            int item_count = mappedIntBuf.get(RESP_ITEM_COUNT_INDEX);

            if(DEBUG) LOG.debug(String.format("Number of list item in the buffer:%d", item_count));
            mappedIntBuf = null;

            /* Read the path names from the buffer */
            setMappedBufPosition(BUFFER_START_OFFSET);
            /* Each item in the mmap buffer is an ASCII char array separated by '\0' */
            int pos = 0, item;
            // Reads item_count names packed back to back, each ending in NUL; a count of zero adds
            // nothing.
            for(item = 0; item < item_count; ++item) {
                pos = 0;
                byte value;
                do {
                    value = mappedBuf.get();
                    readBuf[pos++] = value;
                } while(value != '\0');
                // pos - 1 drops the NUL; the bytes are decoded with the platform default charset.
                itemList.add(new String(readBuf, 0, pos-1));
            }
            // Any response other than cmd_resp_ok_continue ends the loop after this round's items
            // are added.
            continueReadBit = (response == CmdResp.cmd_resp_ok_continue.getValue());
        }
        return itemList;
    }

    /**
     * Gathers block locations over one or more continued replies. Each block is three 64-bit
     * values sent as low/high int pairs, followed by that many NUL-terminated host strings, read
     * one block after another from the data region.
     */
    synchronized BlockLocation[] getBlockLocations(BdfsCmd command, String... args) throws IOException {
        int response;
        byte[] readBuf = new byte[1024];
        ArrayList<BlockLocation> blkLocationsList = new ArrayList<BlockLocation>();
        Method methodToFind = null;
        try {
            // Looked up by reflection so the code works whether or not the BlockLocation class on
            // the classpath has setStorageIds; when it is missing, methodToFind stays null and
            // storage IDs are skipped.
            methodToFind = BlockLocation.class.getMethod("setStorageIds", String[].class);
        } catch (NoSuchMethodException e) {
            LOG.debug("Find setStorageIds() API: NoSuchMethodException");
        } catch (SecurityException e) {
            LOG.debug("Find setStorageIds() API: SecurityException");
        }

        /* Loop will continue as long as the server is sending more items */
        boolean continueReadBit = true;
        while(continueReadBit) {
            int retryCount = 0;
            // Resends while the server reports no available cluster context; retryCount reaches
            // 101 on the 101st such reply, so the 102nd consecutive one throws.
            while((response = executeCommand(command, args)) == CmdResp.no_available_cluster_contexts.getValue()) {
                Thread.yield();
                if(retryCount > 100) {
                    throw new IOException("Unable to get a cluster context during getBlockLocations call");
                }
                ++retryCount;
                if(DEBUG) LOG.debug(String.format("Received no_available_cluster_contexts response, retrying(%d)", retryCount));
            }

            setMappedBufPosition(0);
            String filePath = args[0];
            IntBuffer mappedIntBuf = mappedBuf.asIntBuffer();
            // Number of blocks in this round, read from byte 44 of the slot.
            int numBlocks = mappedIntBuf.get(RESP_ITEM_COUNT_INDEX);

            if(DEBUG) LOG.debug(String.format("Number of block locations in the buffer:%d file:%s", numBlocks, filePath));
            mappedIntBuf = null;

            /* Read the number of hosts, offset, length and hosts associated with each block of a file
             * Each Block location in the mmap buffer is represented in this order
             * Number of hosts (long field, low and high int)
             * Offset (long field, low and high int)
             * Length (long field, low and high int)
             * Hosts (ASCII char array each terminated with '\0')
             */
            setMappedBufPosition(BUFFER_START_OFFSET);
            // Byte position of the next block record; it moves forward past each block's ints and
            // host strings.
            int bufferPosition = mappedBuf.position();
            for(int item = 0; item < numBlocks; ++item) {
               BlockLocation blkLocation = new BlockLocation();
               // A fresh int view starts at bufferPosition for each block. After its six gets the
               // view's position is 6, so the byte buffer is then moved to bufferPosition + 24,
               // where the host strings begin.
               mappedIntBuf = mappedBuf.asIntBuffer();
               /* Number of hosts */
               int lower32 = mappedIntBuf.get();
               int upper32 = mappedIntBuf.get();
               // Joins the low and high halves into one long; the block offset and length below
               // use the same pairing.
               long numHosts = Utils.convertToLong(lower32, upper32);
               String dataNodeHosts[] = null;
               String names[] = null;
               String storageIDs[] = null;
               lower32 = mappedIntBuf.get();
               upper32 = mappedIntBuf.get();
               long blkOffset = Utils.convertToLong(lower32, upper32);
               blkLocation.setOffset(blkOffset);
               lower32 = mappedIntBuf.get();
               upper32 = mappedIntBuf.get();
               long blkLength = Utils.convertToLong(lower32, upper32);
               blkLocation.setLength(blkLength);
               if(DEBUG) LOG.debug(String.format("Number of hosts:%d offset:%d length:%d block index:%d file:%s", numHosts, blkOffset, blkLength, item, filePath));
               /* move the byte buffer past the ints read so far */
               mappedBuf.position(bufferPosition + (mappedIntBuf.position() * BYTES_IN_INT));

               // The counts are cast to int for the arrays; when no hosts are listed, a single
               // placeholder host is used instead.
               if (numHosts >= 1) {
                  dataNodeHosts = new String[(int) numHosts];
                  names = new String[dataNodeHosts.length];
                  storageIDs = new String[dataNodeHosts.length];

                  /* A host entry may hold two ':'-separated parts; the second one is used for the name */
                  int pos = 0, index;
                  // Each host is copied byte by byte up to its NUL into readBuf, which has room
                  // for 1024 bytes.
                  for(index = 0; index < numHosts; ++index) {
                     pos = 0;
                     byte value;
                     do {
                         value = mappedBuf.get();
                         readBuf[pos++] = value;
                     } while(value != '\0');
                     String hostStr = new String(readBuf, 0, pos-1);
                     // For a string "a:b", the host is "a" and the name becomes "b:50010"; a
                     // string without ':' is used as both host and name, with ":50010" appended
                     // for the name.
                     if (hostStr.contains(":")) {
                        String[] parts = hostStr.split(":");
                        dataNodeHosts[index] = parts[0];
                        names[index] = parts[1]+":50010";
                     }
                     else {
                        dataNodeHosts[index] = hostStr;
                        names[index] = hostStr+":50010";
                     }
                  }
                  // Storage IDs are never read from the buffer; each one is left null.
                  for(index = 0; index < numHosts; ++index) {
                      storageIDs[index] = null;
                  }
               }
               else {
                  dataNodeHosts = new String[1];
                  names = new String[1];
                  storageIDs = new String[1];
                  dataNodeHosts[0] = "0.0.0.0";
                  names[0] = "0.0.0.0:50010";
                  storageIDs[0] = null;
               }
               // After the host strings, the byte position is where the next block's record
               // begins.
               bufferPosition = mappedBuf.position();

               blkLocation.setHosts(dataNodeHosts);
               blkLocation.setNames(names);
               // Reflection failures only log at debug level and leave the block without storage
               // IDs instead of failing the call.
               if (methodToFind != null) {
                  try {
                     methodToFind.setAccessible(true);
                     methodToFind.invoke(blkLocation, new Object[] { storageIDs });
                  } catch (IllegalAccessException e) {
                     LOG.debug("Call setStorageIds failed: IllegalAccessException");
                  } catch (InvocationTargetException e) {
                     LOG.debug("Call setStorageIds failed: InvocationTargetException");
                  } catch (IllegalArgumentException e) {
                     LOG.debug("Call setStorageIds failed: IllegalArgumentException");
                  }
               }
               blkLocationsList.add(blkLocation);
               if(DEBUG) LOG.debug(String.format("Block index:%d is:%s", item, blkLocation.toString()));
            }
            // Blocks from every round are appended in the order they arrive; no de-duplication is
            // done.
            continueReadBit = (response == CmdResp.cmd_resp_ok_continue.getValue());
        }
        return blkLocationsList.toArray(new BlockLocation[blkLocationsList.size()]);
    }

    /**
     * Opens a file on the server and reads back a buffer-info index plus optional encryption data.
     * The encryption arrays and strings are filled only when the reported key length is positive;
     * otherwise they stay null and enableFileEncryption is false.
     */
    synchronized BufinfoMappingInfo openIO (BdfsCmd command, String... args) throws IOException {
        executeCommand(command, args);

        setMappedBufPosition(0);
        IntBuffer mappedIntBuf = mappedBuf.asIntBuffer();
        BufinfoMappingInfo bufinfoMappingInfo = new BufinfoMappingInfo();
        // Read from int slot 8, byte 32 of the slot.
        bufinfoMappingInfo.respBufInfoIdx = mappedIntBuf.get(RESP_BUFINFO_IDX_FIELD_INDEX);
        if(DEBUG) LOG.debug(String.format("Execute openIO command returned buffer info index:%d ",
                                           bufinfoMappingInfo.respBufInfoIdx));

        mappedIntBuf = null;

        /* FileEncryptionInfo fields */
        setMappedBufPosition(BUFFER_START_OFFSET);
        LongBuffer mappedLongBuf = mappedBuf.asLongBuffer();
        // Four little-endian longs at the data region give the lengths of the key, IV, key name
        // and key version name, narrowed to int.
        bufinfoMappingInfo.fileEncryptionKeyLen = (int)mappedLongBuf.get(0);
        bufinfoMappingInfo.fileEncryptionIVLen = (int)mappedLongBuf.get(1);
        bufinfoMappingInfo.ezKeyNameLen = (int)mappedLongBuf.get(2);
        bufinfoMappingInfo.ezKeyVersionNameLen = (int)mappedLongBuf.get(3);
        if(DEBUG) LOG.debug("Obtained FileEncryptionInfo fileEncryptionKeyLen: "+bufinfoMappingInfo.fileEncryptionKeyLen+
                            ", fileEncryptionIVLen: "+bufinfoMappingInfo.fileEncryptionIVLen+
                            ", ezKeyNameLen: "+bufinfoMappingInfo.ezKeyNameLen+
                            ", ezKeyVersionNameLen "+bufinfoMappingInfo.ezKeyVersionNameLen);

        mappedLongBuf = null;

        /* Whether file Encryption is enabled */
        bufinfoMappingInfo.enableFileEncryption = false;
        // A positive key length is the only thing that turns encryption on; the IV and name
        // lengths are not checked on their own.
        if (bufinfoMappingInfo.fileEncryptionKeyLen > 0) {
             bufinfoMappingInfo.enableFileEncryption = true;

             /* fileEncryptionKey */
             setMappedBufPosition(BUFFER_512_BYTES_OFFSET);
             // Each array is sized to the reported length, but at most 256 bytes are copied for
             // the key and the IV, and at most 1024 for the names; any rest of the array stays
             // zero.
             bufinfoMappingInfo.fileEncryptionKey = new byte[bufinfoMappingInfo.fileEncryptionKeyLen];
             int pos = 0;
             while(pos < bufinfoMappingInfo.fileEncryptionKeyLen && pos < 256) {
                 bufinfoMappingInfo.fileEncryptionKey[pos++] = mappedBuf.get();
             }

             /* fileEncryptionIV */
             setMappedBufPosition(BUFFER_768_BYTES_OFFSET);
             // The IV is read from byte 2888, 256 bytes after the key region at 2632.
             bufinfoMappingInfo.fileEncryptionIV = new byte[bufinfoMappingInfo.fileEncryptionIVLen];

             pos = 0;
             while(pos < bufinfoMappingInfo.fileEncryptionIVLen && pos < 256) {
                 bufinfoMappingInfo.fileEncryptionIV[pos++] = mappedBuf.get();
             }

             /* ezKeyName */
             setMappedBufPosition(BUFFER_1K_OFFSET);
             // The key name is at the 1K region (byte 3144) and the version name at the 2K region
             // (byte 4168).
             bufinfoMappingInfo.ezKeyName = new byte[bufinfoMappingInfo.ezKeyNameLen];
             pos = 0;
             while(pos < bufinfoMappingInfo.ezKeyNameLen && pos < BDFS_MAX_PATH_LEN) {
                 bufinfoMappingInfo.ezKeyName[pos++] = mappedBuf.get();
             }

             /* ezKeyVersionName */
             setMappedBufPosition(BUFFER_2K_OFFSET);
             bufinfoMappingInfo.ezKeyVersionName = new byte[bufinfoMappingInfo.ezKeyVersionNameLen];
             pos = 0;
             while(pos < bufinfoMappingInfo.ezKeyVersionNameLen && pos < BDFS_MAX_PATH_LEN) {
                 bufinfoMappingInfo.ezKeyVersionName[pos++] = mappedBuf.get();
             }
             if(DEBUG) LOG.debug("Obtained fileEncryptionKey and fileEncryptionIV");

             // The strings are decoded from the byte arrays with the platform default charset.
             bufinfoMappingInfo.ezKey = new String(bufinfoMappingInfo.ezKeyName);
             bufinfoMappingInfo.ezKeyVersion = new String(bufinfoMappingInfo.ezKeyVersionName);
             if(DEBUG) LOG.debug("Obtained FileEncryptionInfo ezKeyName: " + bufinfoMappingInfo.ezKey +
                                 ", ezKeyVersionName: " + bufinfoMappingInfo.ezKeyVersion);
        }

        return bufinfoMappingInfo;
    }

    /**
     * Returns true only when the stored response is cmd_resp_ok; any other code, including a
     * continue code, gives false.
     */
    synchronized boolean isFileClosed(BdfsCmd command, String filePath) throws IOException {
        if (DEBUG) LOG.debug("ExecuteCommand isFileClosed called with path "+ filePath);
        executeCommand(command, filePath);
        setMappedBufPosition(0);
        IntBuffer mappedIntBuf = mappedBuf.asIntBuffer();
        // Read again from slot 5 (byte 20) after the exchange, instead of using the value
        // executeCommand returns.
        int response = mappedIntBuf.get(RESP_FIELD_INDEX);
        return (response == CmdResp.cmd_resp_ok.getValue());
    }

    /**
     * Reads five server default values as longs at the data region, replaces each zero with a
     * built-in default, and builds an FsServerDefaults through whichever supported constructor the
     * loaded Hadoop class declares.
     */
    synchronized FsServerDefaults getServerDefaults(BdfsCmd command, String filePath) throws IOException {
        FsServerDefaults serverDefaults = null;
        if (DEBUG) LOG.debug("ExecuteCommand getServerDefaults called with path:"+filePath);
        executeCommand(command, filePath);
        setMappedBufPosition(BUFFER_START_OFFSET);
        LongBuffer mappedLongBuf = mappedBuf.asLongBuffer();
        long blockSize = mappedLongBuf.get(0);
        // bytesPerChecksum, writePacketSize and fileBufferSize are narrowed to int and replication
        // to short before the zero checks.
        int bytesPerChecksum = (int)mappedLongBuf.get(1);
        int writePacketSize = (int)mappedLongBuf.get(2);
        short replication = (short)mappedLongBuf.get(3);
        int fileBufferSize = (int)mappedLongBuf.get(4);

        // A zero from the server means "not set"; for example, blockSize 0 becomes 134217728 and
        // bytesPerChecksum 0 becomes 512.
        if(0 == blockSize) {
            blockSize = DEFAULT_BLOCK_SIZE;
        }
        if(0 == bytesPerChecksum) {
            bytesPerChecksum = DEFAULT_BYTES_PER_CHECKSUM;
        }
        if(0 == writePacketSize) {
            writePacketSize = DEFAULT_WRITE_PACKET_SIZE;
        }
        if(0 == replication) {
            replication = DEFAULT_REPLICATION;
        }
        if(0 == fileBufferSize) {
            fileBufferSize = DEFAULT_FILE_BUFFER_SIZE;
        }
        if(DEBUG) LOG.debug(String.format("ExecuteCommand getServerDefaults returned: blockSize:%d, bytesPerChecksum:%d, writePacketSize:%d, replication:%d, fileBufferSize:%d",
                blockSize, bytesPerChecksum, writePacketSize, replication, fileBufferSize));

        //Depending on the Hadoop version, FsServerDefaults has a constructor
        //with 8, 9 or 10 parameters
        Constructor[] ctors =  FsServerDefaults.class.getDeclaredConstructors();
        // Picks the first declared constructor with 8, 9 or 10 parameters; the branch below
        // chooses the argument list from that count.
        Constructor ctor = null;
        for(int i = 0; i < ctors.length; i++) {
            ctor = ctors[i];
            if (ctor.getGenericParameterTypes().length == 8
                || ctor.getGenericParameterTypes().length == 9
                || ctor.getGenericParameterTypes().length == 10)
                break;
        }
        try {
            ctor.setAccessible(true);
            if(DEBUG) LOG.debug("FsServerDefaults Parameters number: " + ctor.getGenericParameterTypes().length);
            // Every form gets the five values followed by false, 0L and the CRC32 checksum type;
            // the 9-parameter form adds null, and the 10-parameter form adds null and a zero byte.
            if(ctor.getGenericParameterTypes().length == 8) {
                serverDefaults = (FsServerDefaults)ctor.newInstance(blockSize, bytesPerChecksum, writePacketSize, replication, fileBufferSize, false, 0L, DataChecksum.Type.CRC32);
            } else if(ctor.getGenericParameterTypes().length == 9) {
                serverDefaults = (FsServerDefaults)ctor.newInstance(blockSize, bytesPerChecksum, writePacketSize, replication, fileBufferSize, false, 0L, DataChecksum.Type.CRC32, null);
            } else {
                serverDefaults = (FsServerDefaults)ctor.newInstance(blockSize, bytesPerChecksum, writePacketSize, replication, fileBufferSize, false, 0L, DataChecksum.Type.CRC32,null,(byte)0);
            }
        } catch(InstantiationException x) {
            throw new IOException("Get InstantiationException when getServerDefaults", x);
        } catch(InvocationTargetException x) {
            throw new IOException("Get InvocationTargetException when getServerDefaults", x);
        } catch (IllegalAccessException x) {
            throw new IOException("Get IllegalAccessException when getServerDefaults", x);
        }
        return serverDefaults;
    }

    /**
     * Sends the path and the replication value as a decimal string and returns true only when the
     * stored response is cmd_resp_ok.
     */
    synchronized boolean setReplication(BdfsCmd command, String filePath, short replication) throws IOException {
        if (DEBUG) LOG.debug("setReplication called with path "+ filePath + " value is "+ replication);
        // executeCommand parses this string back with Short.parseShort and writes it into
        // parameter slot 12.
        executeCommand(command, filePath, String.valueOf(replication));
        setMappedBufPosition(0);
        IntBuffer mappedIntBuf = mappedBuf.asIntBuffer();
        int response = mappedIntBuf.get(RESP_FIELD_INDEX);
        return (response == CmdResp.cmd_resp_ok.getValue());
    }

    /**
     * Returns null when the server answers hdfs_get_token_not_passthrough_dtap; otherwise builds a
     * token from four length-prefixed byte fields the server writes into the data region.
     */
    synchronized Token<DelegationTokenIdentifier> getDelegationToken(BdfsCmd command, String renewer) throws IOException {
        if (DEBUG) LOG.debug("getDelegationToken called with renewer "+ renewer);
        int response = executeCommand(command, renewer);
        // This is checked before any data is read, so nothing in the data region is used when the
        // answer is null.
        if (response == CmdResp.hdfs_get_token_not_passthrough_dtap.getValue()) {
            return null;
        }
        setMappedBufPosition(BUFFER_START_OFFSET);
        LongBuffer mappedLongBuf = mappedBuf.asLongBuffer();
        // The lengths come as four little-endian longs in the order identifier, password, kind,
        // service, but the bytes are laid out at different offsets: kind, service, identifier,
        // password.
        int identifierLen  = (int)mappedLongBuf.get(0);
        int passwordLen = (int)mappedLongBuf.get(1);
        int kindLen = (int)mappedLongBuf.get(2);
        int serviceLen = (int)mappedLongBuf.get(3);
        if (DEBUG) LOG.debug("Obtained delegation token lengths: KindLen: "+ kindLen + ", serviceLen: " + serviceLen + ", identifierLen: "+ identifierLen + ", passwordLen " + passwordLen);

        /*  kind string*/
        setMappedBufPosition(BUFFER_512_BYTES_OFFSET);
        byte[] kind = new byte[kindLen];
        int pos = 0;
        // Kind and service are copied up to 512 bytes each; the identifier and password up to 1024
        // each; any rest of each array stays zero.
        while(pos < kindLen && pos < 512) {
            kind[pos++] = mappedBuf.get();
        }

        /*  service string*/
        setMappedBufPosition(BUFFER_768_BYTES_OFFSET);
        byte[] service = new byte[serviceLen];
        pos = 0;
        while(pos < serviceLen && pos < 512) {
            service[pos++] = mappedBuf.get();
        }

        /*  tokenIdentifier */
        setMappedBufPosition(BUFFER_1K_OFFSET);
        byte[] identifier = new byte[identifierLen];
        pos = 0;
        while(pos < identifierLen && pos < BDFS_MAX_PATH_LEN) {
            identifier[pos++] = mappedBuf.get();
        }

        /*  tokenPassword */
        setMappedBufPosition(BUFFER_2K_OFFSET);
        byte[] password = new byte[passwordLen];
        pos = 0;
        while(pos < passwordLen && pos < BDFS_MAX_PATH_LEN) {
            password[pos++] = mappedBuf.get();
        }

        // Kind and service are wrapped in Text; the identifier and password bytes are passed to
        // the Token as read.
        return new Token(identifier,password,new Text(kind),new Text(service));
    }

    /**
     * Returns the encryption zone path for src, or null when the server reports a length of zero
     * or less.
     */
    synchronized String getEZForPath(BdfsCmd command, String src) throws IOException {
        if(DEBUG) LOG.debug("getEZForPath called with path: " + src);

        executeCommand(command, src);
        setMappedBufPosition(BUFFER_START_OFFSET);
        LongBuffer mappedLongBuf = mappedBuf.asLongBuffer();
        int zonePathLen = (int)mappedLongBuf.get(0);
        if(DEBUG) LOG.debug("Obtained zonePathLen: " + zonePathLen);

        mappedLongBuf = null;
        // The zone path bytes start at byte 2632 and at most 256 of them are copied; a longer
        // reported length leaves the rest of the array zero.
        if (zonePathLen > 0) {
            setMappedBufPosition(BUFFER_512_BYTES_OFFSET);
            byte[] zonePath = new byte[zonePathLen];
            int pos = 0;
            while(pos < zonePathLen && pos < 256) {
                zonePath[pos++] = mappedBuf.get();
            }
            return new String(zonePath);
        } else {
           return null;
        }
    }

    /**
     * Encodes one command into the slot and waits for the reply. It writes the header ints, then
     * per-command parameters, then the source and destination paths, then the recursive flag, and
     * last the command-valid flag. It returns the server's response code. A wrong argument count
     * throws RuntimeException, and a closed instance throws IOException.
     */
    synchronized int executeCommand(BdfsCmd command, String...args) throws IOException {
        if(DEBUG) {
            StringBuilder sb = new StringBuilder();
            for(String arg : args) {
                sb.append(arg + " ");
            }
            LOG.debug(String.format("Executing the command:%s args:%s mountpointIdx:%d", command, sb.toString(), mountpointIdx));
        }

        // This check comes before any buffer access; after close, mappedBuf is null.
        if(isClosed) {
            throw new IOException(String.format("MountPoint %d is already closed", mountpointIdx));
        }

        long startTime = 0;
        if(statsEnabled) startTime = System.currentTimeMillis();

        // Resets the position to the start of the slot so the int view's index 0 is the slot's
        // first int; the path writes below move the position later.
        setMappedBufPosition(0);
        IntBuffer mappedIntBuf = mappedBuf.asIntBuffer();

        mappedIntBuf.put(MMAP_FILE_ID_INDEX, mmapFileIdx);
        mappedIntBuf.put(CMD_FIELD_INDEX, command.getValue());
        // The response-valid flag is cleared before the request is marked ready, so a flag left
        // over from the previous reply cannot be taken as this command's answer.
        mappedIntBuf.put(RESP_VALID_FIELD_INDEX, 0); /* Unset resp valid flag */

        boolean isRecursive = false;
        String srcPath = null, destPath = null;
        byte userNameBytes[], groupNameBytes[];

        switch(command) {
            // Falls through into the single-argument group: a directory delete is sent with the
            // recursive flag set and one path.
            case bdfs_delete_dir:
                isRecursive = true;
            /* Most of the Single Arg commands goes here */
            case bdfs_open_ro:
            case bdfs_delete_file:
            case bdfs_is_file_closed:
            case bdfs_get_filestatus:
            case bdfs_list_filestatus:
            case bdfs_get_server_defaults:
            case bdfs_get_delegation_token:
            case bdfs_get_ez_for_path:
                // Each command in this group takes exactly one argument, the source path.
                if(args.length != 1) {
                    String errorStr = String.format("Incorrect number of arguments passed to executeCommand: %d, expected: 1", args.length);
                    LOG.error(errorStr);
                    throw new RuntimeException(errorStr);
                }
                srcPath = args[0];
                break;
            case bdfs_open_wo:
                // With one argument the six parameter slots are zeroed; with five, args are path,
                // permission, replication, block size and buffer size.
                if(args.length == 1) {
                   srcPath = args[0];

                   /* Zero all generic parameters */
                   mappedIntBuf.put(CMD_GENERIC_PARAM1_LOW_FIELD_INDEX, 0); //permission
                   mappedIntBuf.put(CMD_GENERIC_PARAM1_HIGH_FIELD_INDEX, 0); //replication
                   mappedIntBuf.put(CMD_GENERIC_PARAM2_LOW_FIELD_INDEX, 0); //block size low
                   mappedIntBuf.put(CMD_GENERIC_PARAM2_HIGH_FIELD_INDEX, 0); //block size high
                   mappedIntBuf.put(CMD_GENERIC_PARAM3_LOW_FIELD_INDEX, 0); //buffer size
                   mappedIntBuf.put(CMD_GENERIC_PARAM3_HIGH_FIELD_INDEX, 0);
                } else if(args.length == 5) {
                   // Numeric arguments are parsed from strings, so a value that does not parse
                   // throws NumberFormatException before anything is sent.
                   srcPath = args[0];

                   //permission
                   short permission= Short.parseShort(args[1]);
                   mappedIntBuf.put(CMD_GENERIC_PARAM1_LOW_FIELD_INDEX, permission);

                   //replication
                   short replication = Short.parseShort(args[2]);
                   mappedIntBuf.put(CMD_GENERIC_PARAM1_HIGH_FIELD_INDEX, replication);

                   //block size
                   long blockSize = Long.parseLong(args[3]);
                   // The block size is split into low and high ints; for example, 5000000000 gives
                   // low 705032704 and high 1.
                   int lower32BlockSize = (int) blockSize;
                   int upper32BlockSize   = (int) (blockSize >>> 32);
                   mappedIntBuf.put(CMD_GENERIC_PARAM2_LOW_FIELD_INDEX, lower32BlockSize);
                   mappedIntBuf.put(CMD_GENERIC_PARAM2_HIGH_FIELD_INDEX, upper32BlockSize);

                   //buffer size
                   int bufferSize = Integer.valueOf(args[4]);
                   // The buffer size goes into slot 16; slot 17 is not written in this form.
                   mappedIntBuf.put(CMD_GENERIC_PARAM3_LOW_FIELD_INDEX, bufferSize);
                } else {
                    String errorStr = String.format("Incorrect number of arguments passed to executeCommand (bdfs_open_wo): %d, expected: 1 or 5", args.length);
                    LOG.error(errorStr);
                    throw new RuntimeException(errorStr);
                }
                break;
            case bdfs_make_dir:
                // Directory creation takes a path and a permission and is always sent with the
                // recursive flag set.
                if (command == BdfsServerMmap.BdfsCmd.bdfs_make_dir) {
                  // Set the permissions.
                  if(args.length != 2) {
                      String errorStr = String.format("Incorrect number of arguments passed to executeCommand (bdfs_make_dir): %d, expected: 2", args.length);
                      LOG.error(errorStr);
                      throw new RuntimeException(errorStr);
                  }
                  isRecursive = true;
                  srcPath = args[0];
                  short permission= Short.parseShort(args[1]);
                  mappedIntBuf.put(CMD_GENERIC_PARAM1_LOW_FIELD_INDEX, permission);
                  break;
                }
                /* Most of the commands with two args goes here */
            case bdfs_get_block_locations:
            case bdfs_rename:
                // For block locations the args are a source path, a second path, and two longs,
                // each split into low and high ints for parameters 1 and 2.
                if(command == BdfsCmd.bdfs_get_block_locations) {
                  if(args.length != 4) {
                      String errorStr = String.format("Incorrect number of arguments passed to executeCommand (bdfs_get_block_locations): %d expected: 4", args.length);
                      LOG.error(errorStr);
                      throw new RuntimeException(errorStr);
                  }
                  srcPath = args[0];
                  destPath = args[1];
                  /* Convert the long parameter to higher and lower 32 bits */
                  long longField = Long.parseLong(args[2]);
                  // The unsigned shift keeps the high half exact for negative values; for example,
                  // -1 gives -1 in both halves.
                  int lower32 = (int) longField;
                  int upper32   = (int) (longField >>> 32);
                  mappedIntBuf.put(CMD_GENERIC_PARAM1_LOW_FIELD_INDEX, lower32);
                  mappedIntBuf.put(CMD_GENERIC_PARAM1_HIGH_FIELD_INDEX, upper32);
                  longField = Long.parseLong(args[3]);
                  lower32 = (int) longField;
                  upper32   = (int) (longField >>> 32);
                  mappedIntBuf.put(CMD_GENERIC_PARAM2_LOW_FIELD_INDEX, lower32);
                  mappedIntBuf.put(CMD_GENERIC_PARAM2_HIGH_FIELD_INDEX, upper32);
                  break;
                }
                // Rename takes exactly a source and a destination path and sets no numeric
                // parameters.
                if(args.length != 2) {
                    String errorStr = String.format("Incorrect number of arguments passed to executeCommand (bdfs_rename) operation: %d, expected: 2", args.length);
                    LOG.error(errorStr);
                    throw new RuntimeException(errorStr);
                }
                srcPath = args[0];
                destPath = args[1];
                break;
            case bdfs_set_permission:
                // Permission and replication changes take a path and a short value, written into
                // parameter slot 12.
                if (command == BdfsServerMmap.BdfsCmd.bdfs_set_permission) {
                  if(args.length != 2) {
                      String errorStr = String.format("Incorrect number of arguments passed to executeCommand (bdfs_set_permission) operation: %d, expected: 2", args.length);
                      LOG.error(errorStr);
                      throw new RuntimeException(errorStr);
                  }
                  srcPath = args[0];
                  short permission= Short.parseShort(args[1]);
                  mappedIntBuf.put(CMD_GENERIC_PARAM1_LOW_FIELD_INDEX, permission);
                }
                break;
            case bdfs_set_replication:
                if (command == BdfsServerMmap.BdfsCmd.bdfs_set_replication) {
                  if(args.length != 2) {
                      String errorStr = String.format("Incorrect number of arguments passed to executeCommand (bdfs_set_replication) operation: %d, expected: 2", args.length);
                      LOG.error(errorStr);
                      throw new RuntimeException(errorStr);
                  }
                  srcPath = args[0];
                  short replication= Short.parseShort(args[1]);
                  mappedIntBuf.put(CMD_GENERIC_PARAM1_LOW_FIELD_INDEX, replication);
                }
                break;
            case bdfs_set_owner:
                if (command == BdfsServerMmap.BdfsCmd.bdfs_set_owner) {
                  if(args.length != 3) {
                      String errorStr = String.format("Incorrect number of arguments passed to executeCommand (bdfs_set_owner) operation: %d, expected: 3", args.length);
                      LOG.error(errorStr);
                      throw new RuntimeException(errorStr);
                  }
                  srcPath = args[0];
                  //User name setting
                  setMappedBufPosition(BUFFER_START_OFFSET);
                  // The user name is written at byte 2120 and the group name at byte 3144, each
                  // followed by a NUL; a null name writes only the NUL, so the server sees an
                  // empty string.
                  if (args[1] != null) {
                     userNameBytes = args[1].getBytes("UTF-8");
                     mappedBuf.put(userNameBytes);
                     setMappedBufPosition(BUFFER_START_OFFSET + userNameBytes.length);
                  }
                  // Terminates the user name; a group name, if any, starts at byte 3144.
                  mappedBuf.put((byte)0);
                  //Group name setting
                  setMappedBufPosition(BUFFER_1K_OFFSET);
                  if (args[2] != null) {
                     groupNameBytes = args[2].getBytes("UTF-8");
                     mappedBuf.put(groupNameBytes);
                     setMappedBufPosition(BUFFER_1K_OFFSET + groupNameBytes.length);
                  }
                  mappedBuf.put((byte)0);
                }
                break;
            default:
                String errorStr = String.format("Unsupported command to execute: %s", command);
                LOG.error(errorStr);
                throw new RuntimeException(errorStr);
        }

        // Blank paths are skipped; otherwise the UTF-8 bytes go at byte 72 and are followed by a
        // NUL.
        if(!Utils.isBlank(srcPath)) {
            setMappedBufPosition(SRC_PATH_START_OFFSET);
            byte[] srcPathBytes = srcPath.getBytes("UTF-8");
            mappedBuf.put(srcPathBytes);
            setMappedBufPosition(SRC_PATH_START_OFFSET + srcPathBytes.length);
            mappedBuf.put((byte)0);
        }
        // The destination path goes at byte 1096 in the same way; only rename and block-location
        // commands set it.
        if(!Utils.isBlank(destPath)) {
            setMappedBufPosition(DST_PATH_START_OFFSET);
            byte[] destPathBytes = destPath.getBytes("UTF-8");
            mappedBuf.put(destPathBytes);
            setMappedBufPosition(DST_PATH_START_OFFSET + destPathBytes.length);
            mappedBuf.put((byte)0);
        }

        /* Handle recursive paramter */
        if(isRecursive)
          mappedIntBuf.put(CMD_RECURSIVE_FIELD_INDEX, 1);
        else
          mappedIntBuf.put(CMD_RECURSIVE_FIELD_INDEX, 0);

        // Slot 7 was written just above with 1 or 0, so a flag from an earlier command never
        // carries over. The valid flag is set only after every field and path is in place.
        mappedIntBuf.put(CMD_VALID_FIELD_INDEX, 1); /* Mark command complete */

        // The sender is given the int view and the field indices to use for the command, the
        // response-valid flag, the response and the POSIX error number; its return value is this
        // method's result.
        int response = requestSender.sendToServerGetResponse(mappedIntBuf,
                                                             mountpointIdx,
                                                             CMD_FIELD_INDEX,
                                                             RESP_VALID_FIELD_INDEX,
                                                             RESP_FIELD_INDEX,
                                                             RESP_POSIXERRNO_FIELD_INDEX);

        // The start time is taken before the buffer is filled, so timeTaken covers encoding and
        // the round trip.
        if(statsEnabled) {
            long endTime = System.currentTimeMillis();
            StringBuilder sb = new StringBuilder();
            for(String arg : args) {
                sb.append(arg + " ");
            }
            // CmndDuration is the idle gap since the previous timed command ended; for example, a
            // previous end of 1000 and a start of 1030 give 30, and the first command reports 0.
            StatsLogWriter.getInstance().writeStatistics(String.format("command:%s\t timeTaken:%d\tCmndDuration:%d\t args:%s",
                        command,
                        endTime-startTime,
                        prevCommandExecTime == 0 ? 0 : startTime-prevCommandExecTime,
                        sb.toString()));
            // Stored after the statistics are written, so the next command measures its gap from
            // the end of this one.
            prevCommandExecTime = endTime;
        }
        mappedIntBuf = null;
        return response;
    }
}
