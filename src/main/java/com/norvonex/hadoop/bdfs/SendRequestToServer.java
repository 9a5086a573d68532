package com.norvonex.hadoop.bdfs;

import com.norvonex.hadoop.bdfs.BdfsServerMmap.BdfsCmd;
import com.norvonex.hadoop.bdfs.BdfsServerMmap.CmdResp;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import org.apache.commons.logging.Log;

/**
 * Class for Sending the request to the servers and wait for a given timeout to
 * receive a response and returns a corresponding response.
 */
public class SendRequestToServer {
  private boolean DEBUG = false;
  private static final Log LOG = Bdfs.LOG;
  private static final int THREAD_WAITTIME_FORRESPONSE_MS = 1;
  /**
   * 570000 ms is 9.5 minutes.
   */
  private static final long RESPONSE_TIMEOUT_MS = 570000L;
  /**
   * Upper bound on the bytes copied out as an error text.
   */
  private static final int MAX_VM_STACK_TRACE_LEN = 2048;
  private int mountPointLocation = 0;
  // Offset of the VM stack trace: a 4-byte length followed by the trace bytes.
  private int offset = 0;

  public SendRequestToServer() {
    if (LOG.isDebugEnabled()) {
      DEBUG = true;
    }
  }

  /**
   * mountPointLocation and offset locate the error text read when the errno field is 65535.
   */
  public SendRequestToServer(int mountPointLocation, int offset) {
    this();
    this.mountPointLocation = mountPointLocation;
    this.offset = offset;
  }
  
  /**
   * dataStructIdx -1 leaves the index out of debug messages. The daemon is expected to set the
   * response-valid field to 1.
   */
  public int sendToServerGetResponse(IntBuffer mappedIntBuf, int cmdFldIndex ,
      int respValidFldIndex, int respFldIndex, int posixErrFldIndex) throws IOException {
    return this.sendToServerGetResponse(mappedIntBuf, -1, cmdFldIndex, respValidFldIndex, 
                                           respFldIndex, posixErrFldIndex, 1);
  }
  
  /**
   * Same wait, with an index for messages and the expected response-valid value 1.
   */
  public int sendToServerGetResponse(IntBuffer mappedIntBuf,int dataStructIdx, 
                                      int cmdFldIndex ,int respValidFldIndex, 
                                      int respFldIndex, int posixErrFldIndex) throws IOException {
    return this.sendToServerGetResponse(mappedIntBuf,dataStructIdx,cmdFldIndex,
        respValidFldIndex, respFldIndex,posixErrFldIndex,1);
  }

  /**
   * This is a common API which sends a command to server and
   * waits for a response for a RESPONSE_TIMEOUT_MS Input parameters:
   * mappedIntBuf,dataStructIdx,cmdFldIndex,
   * respValidFldIndex,respFldIndex,posixErrFldIndex,validRespValue
   * 
   * @param mappedIntBuf
   *          : IntBuffer to operate on.
   * @param dataStructIdx
   *          : index for data structure(BufinfoMappingInfo, HdfsCloseInfo)
   * @param cmdFldIndex
   *          : command field index which sets the required command
   * @param respValidFldIndex
   *          : response valid field index.
   * @param respFldIndex
   *          : response field index.
   * @param posixErrFldIndex
   *          : posix error field index, ignored if not positive.
   * @param validRespValue
   *          : valid response value which indicates response is been updated.
   *          This is normally 1 in most scenarios.
   * @return the response value
   * @throws IOException
   */
  public int sendToServerGetResponse(IntBuffer mappedIntBuf, int dataStructIdx,
      int cmdFldIndex, int respValidFldIndex, int respFldIndex, int posixErrFldIndex,
      int validRespValue) throws IOException {

    // Busy-waits with Thread.yield, rereading the response-valid field. It stops on the expected
    // value, on shutdown, or once wall-clock time reaches RESPONSE_TIMEOUT_MS.
    long startTime = System.currentTimeMillis();
    long timeElapsed = 0;
    BdfsCmd command = BdfsServerMmap.BdfsCmd.fromValue(mappedIntBuf
        .get(cmdFldIndex));
    // waiting for a response which comes asynchronously
    while (mappedIntBuf.get(respValidFldIndex) != validRespValue
           && !MountRegistrationHandler.isShutDownInProgress() 
           && timeElapsed < RESPONSE_TIMEOUT_MS) {
      // yield before checking again if response is received.
      if (DEBUG && ((timeElapsed % 10000) == 0) && timeElapsed != 0) {
        // Logs only on passes where the elapsed milliseconds are an exact multiple of 10000, so
        // some intervals may log nothing.
        String debugStr;
        if (dataStructIdx < 0) {
          debugStr = String
              .format(
                  "Yield waiting for the response for command:'%s'  time elasped:'%d'",
                  command,timeElapsed);
        } else {
          debugStr = String
              .format(
                  "Yield waiting for the response for command:'%s' index:'%d' time elasped:'%d'",
                  command,dataStructIdx,timeElapsed);
        }
        LOG.debug(debugStr);
      }
      Thread.yield();
      timeElapsed = System.currentTimeMillis() - startTime;
    }
    // Checked before shutdown, so a timeout still throws even if shutdown has started.
    if (timeElapsed >= RESPONSE_TIMEOUT_MS) {
      String errStr = String.format(
          "Failed to execute the command:'%s' index:'%d' " + "because command timed out",
            command, dataStructIdx);
      throw new IOException(errStr);
    }
    
    //Shutdown is in progress, so just return a success response
    if(MountRegistrationHandler.isShutDownInProgress()) {
      // During shutdown the response field is not read, and success is returned even without an
      // answer.
      return CmdResp.cmd_resp_ok.getValue();
    }

    int response = mappedIntBuf.get(respFldIndex);
    if (DEBUG) {
      String debugStr;
      if (dataStructIdx < 0) {
        debugStr = String
            .format(
                "Received the response for command:'%s' time elasped:'%d' Response:'%d'",
                command,timeElapsed,response);
      } else {
        debugStr = String
            .format(
                "Received the response for command:'%s' index:'%d' time elasped:'%d' Response:'%d'",
                command,dataStructIdx,timeElapsed,response);
      }
      LOG.debug(debugStr);
    }
    if (!isValidResponse(response)) {

      int posixErrno = 0;
      // An index of 0 or less means the caller has no errno field, and posixErrno stays 0.
      if (posixErrFldIndex > 0) {
        posixErrno = mappedIntBuf.get(posixErrFldIndex);
      }
      CmdResp respAtom = CmdResp.fromValue(response);
      String errStr = "";
      if (respAtom == null) {
        errStr = String.format(
            "Failed to execute the command:'%s' " +
            "index:'%d' response:'%d' posix-error:'%d'",
              command, dataStructIdx, response, posixErrno);
      } else {
        errStr = String.format(
            "Failed to execute the command:'%s' " +
            "index:'%d' response:'%d' ('%s') posix-error:'%d'",
            command, dataStructIdx, response, respAtom, posixErrno);
      }
      // The not-found response throws FileNotFoundException before any errno mapping. The token
      // response is returned to the caller, not thrown.
      if (response == CmdResp.cmd_file_or_directory_not_found.getValue()) {
        throw new FileNotFoundException(errStr);
      } else if (response == CmdResp.hdfs_get_token_not_passthrough_dtap.getValue()) {
        return response;
      } else if (response == CmdResp.hdfs_access_tde_file_not_passthrough_dtap.getValue()) {
        String infoStr = "Failed to access the file in encryption zone. " +
          "Not supported unless DataTap auth_method is Passthrough. ";
        throw new IOException(infoStr);
      } else if (posixErrno == 65535 && (command != BdfsCmd.bdfs_read && command != BdfsCmd.bdfs_write)) {
        // The length is read from int index offset/4 of mappedIntBuf, but the text starts at byte
        // mountPointLocation + offset + 4 of the whole mapped buffer.
        int len = mappedIntBuf.get(offset/4);
        LOG.debug("stackTrace len: " + len);
        if (len > MAX_VM_STACK_TRACE_LEN) {
          len = MAX_VM_STACK_TRACE_LEN;
        }
        
        final ByteBuffer mappedBuf = BdfsMemoryMappedFile.getInstance().getMemoryMappedBuffer().duplicate();
        mappedBuf.order(ByteOrder.LITTLE_ENDIAN);
        mappedBuf.position(mountPointLocation + offset + 4);
        byte[] stackTrace = new byte[len];
        mappedBuf.get(stackTrace);
        
        // Bytes are decoded with the platform default charset.
        errStr = new String(stackTrace, 0, len);
        if (respAtom != null) {
          errStr = respAtom + ": " + errStr;
        }
      }

      // Always throws; the return below is reached only for valid responses and the token case.
      getIOException(posixErrno, errStr);
    }
    return response;
  }
  
  //Returns true if response is valid else return false 
  private boolean isValidResponse(int response) {
    // hdfs_is_file_closed_false and no_available_cluster_contexts count as success. The caller
    // reads the value itself.
    boolean retValue = false;
    if (response == CmdResp.cmd_resp_ok.getValue()
        || response == CmdResp.cmd_resp_ok_continue.getValue()
        || response == CmdResp.no_available_cluster_contexts.getValue()
        || response == CmdResp.hdfs_is_file_closed_false.getValue()) { 
      retValue = true;
    } else {
      retValue = false;
    }
    return retValue;
  }
  
  //Create and throw corresponding IOException 
  private void getIOException(int posixErrno, String errStr) throws IOException {
    
    // Errno 2 (ENOENT on Linux) becomes FileNotFoundException without logging. Every other value
    // is logged at error level and thrown as IOException.
    IOException exception = null;
    switch (posixErrno) {
    case 2 : exception =  new FileNotFoundException(errStr);
         break;
    default:
      LOG.error(errStr);
      exception =  new IOException(errStr);
    }
    throw exception;
  }
}
