package com.norvonex.hadoop.bdfs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import org.apache.commons.logging.Log;

/**
 * Utility class.
 */
public class Utils {
    private static final Log LOG = Bdfs.LOG;
    /**
     * Indexes count 4-byte ints from the start of a bufinfo slot, so the byte offset is index*4.
     * For example, the command field 3 sits at byte 12. The write path reuses the READPOSITION and
     * READLEN fields for the write offset and length.
     */
    static final int BUFINFO_MMAP_FILE_ID_INDEX = 2;
    static final int BUFINFO_CMD_FIELD_INDEX = 3;
    static final int BUFINFO_CMD_VALID_FIELD_INDEX = 4;
    static final int BUFINFO_RESP_FIELD_INDEX = 5;
    static final int BUFINFO_RESP_VALID_FIELD_INDEX = 6;
    static final int BUFINFO_CMD_BUFFER_POSITION_FIELD_INDEX = 7;
    static final int BUFINFO_CMD_BUFFER_LENGTH_FIELD_INDEX = 8;
    static final int BUFINFO_CMD_FILEPOSITION_LOW_FIELD_INDEX = 9;
    static final int BUFINFO_CMD_FILEPOSITION_HIGH_FIELD_INDEX = 10;
    static final int BUFINFO_CMD_READPOSITION_LOW_FIELD_INDEX = 11;
    static final int BUFINFO_CMD_READPOSITION_HIGH_FIELD_INDEX = 12;
    static final int BUFINFO_CMD_READLEN_FIELD_INDEX = 13;
    static final int BUFINFO_RESP_POSIXERRNO_FIELD_INDEX = 14;

    private static final String CONTAINER_ID_FILE =
      "/opt/bluedata/bdfs/containerID";
    
    /* Used to identify if the service is being executed in Kubernetes environment. */
    private static final String SO_LIBRARY_PATH = "/opt/bluedata/libjni_memq_cnode.so";
    
    /**
     * Detection runs once, and the result is kept for the rest of the JVM's life.
     */
    private static boolean detectKubernetes = false;
    private static boolean enableKubernetes = false;

    /**
     * Check string s is whether Blank or Empty.
     * @param s: string to be sent.
     * @return true or false 
     */
    public static boolean isBlank(String s) {             
        // Returns true for null, for empty, and for strings made only of Character.isWhitespace
        // characters. A non-breaking space does not count as whitespace.
        int strLen;                               
        if (s == null || (strLen = s.length()) == 0) {                        
            return true;                              
        }                                             
        for (int i = 0; i < strLen; i++) {                    
            if ((Character.isWhitespace(s.charAt(i)) == false)) {
                return false;                         
            }                                         
        }                                             
        return true;                                  
    }

    /**
     * Check if the character is printable ascii character or not.
     * @param value : character in byte.
     * @return boolean printable(true)/not(false)
     */
    public static boolean isPrintableAscii(byte value) {
        // Only bytes 33 to 126 count. Space, control bytes and every negative byte (0x80 and up,
        // since byte is signed) do not.
        return value > 32 && value < 127;
    }

    /**
     * combines the lower and upper 32 bits into a long value.
     * @param value1 lower 32 bits
     * @param value2 upper 32 bits
     * @return converted long value.
     */
    public static long convertToLong(int value1, int value2) {
        // The mask stops the sign of value1 from spreading into the top half. Example:
        // convertToLong(-1, 0) is 4294967295, not -1.
        return ((long) (value2) << 32)
               | ((long)(value1) & 0xffffffffL);
    }

    /**
     * This method gives text in printable string, replacing
     * non-printable bytes with '.'.
     * 
     * @param buffer
     * @param buflength
     * @return
     */
    public static String readableText(byte[] buffer, int buflength) {
        // buflength must not exceed buffer.length; every byte outside 33 to 126 becomes '.'.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < buflength; i++) {
            byte character = buffer[i];
            if (Utils.isPrintableAscii(character)) {
                sb.append((char) character);
            } else {
                sb.append('.');
            }
        }
        return sb.toString();
    }

    public static String readableText(byte[] buffer) {
        return readableText(buffer, buffer.length);
    }

    /**
     * Method logs the buffer values within the range in hex format. method
     * is used for debug purpose.
     * @param mappedBuf
     * @param position
     * @param size
     */
    static void showMappedBufContents(ByteBuffer mappedBuf, int position,
        int size) {
        // display the contents.
        mappedBuf.position(position);
        // Moves mappedBuf's position. BigInteger(1, ...) reads the bytes as unsigned and drops
        // leading zero bytes, so {0x00, 0x0A} prints as "a".
        byte[] temp = new byte[size];
        mappedBuf.get(temp);
        LOG.debug(String.format("mapped buffer contents after setting values:%s",
            (new BigInteger(1, temp).toString(16))));
    }

    /**
     * get container id from file in container.
     * @return
     * @throws IOException
     */
    static String getContainerID() throws IOException {
        // Returns only the first line, or null if the file is empty. A missing file throws.
        BufferedReader reader = null;
        String containerID = null;
        try {
            reader = new BufferedReader(new FileReader(CONTAINER_ID_FILE));
            containerID = reader.readLine();
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        LOG.debug(String.format("container ID:%s", containerID));
        return containerID;
    }

    /**
     * Method gives the buffer values within the range in String format.internal
     * use only.
     * @param mappedBuf
     * @param position
     * @param size
     */
    static void showMappedBufContentsInt(ByteBuffer mappedBuf, int position,
        int size) {
        // display the contents.
        mappedBuf.position(position);
        // lookup an integer buffer for iterating over integers.
        StringBuffer sb = new StringBuffer();
        // Bytes past the last whole int are ignored, and ints follow mappedBuf's byte order.
        int limit = size / 4;
        IntBuffer mappedIntBuf = mappedBuf.asIntBuffer();
        for (int i = 0; i < limit; i++) {
            sb.append(mappedIntBuf.get(i)).append(",");
        }
        LOG.debug(String.format("mapped buffer contents after setting values:%s",
            sb.toString()));
    }

    /**
     * check if the running environemtn is kubernetes.
     * @return true if the environemnt is kubernetes or else false
     */
    public static boolean isKubernetes() {
      // The result depends only on whether SO_LIBRARY_PATH exists at the first call.
      if (!detectKubernetes) {
        File soLibraryFile = new File(SO_LIBRARY_PATH);
        if (soLibraryFile.exists()) {
          enableKubernetes = true;
        } else {
          enableKubernetes = false;
        }
        detectKubernetes = true;
      }
      return enableKubernetes;
    }

    /**
     * Same path as SO_LIBRARY_PATH.
     */
    public static String getSoLibraryFile() {
      return SO_LIBRARY_PATH;
    }
}
