/*
 * Sends mount, map-file and close-map-file commands to the BDFS service and turns each reply into
 * a mount index, offset and size. Every command passes through execCommandInternal. It takes an
 * exclusive lock on a shared lock file and builds a fixed 9808-byte little-endian request. Outside
 * Kubernetes it writes that request to a per-container register file and reads the reply back from
 * the same file; under Kubernetes it writes into a native shared-memory buffer and polls a tag
 * until the reply appears. getMountPoint first gathers credentials for a Hadoop user: a Kerberos
 * credential cache, an HDFS delegation token, or none. getMappedFile stores the map-file index
 * that later mount and close requests carry, so calling it first gives them a real index instead
 * of 0.
 */
package com.norvonex.hadoop.bdfs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Arrays;
import java.util.Collection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.security.token.Token;
import org.apache.hadoop.security.token.TokenIdentifier;
import org.apache.hadoop.security.token.delegation.AbstractDelegationTokenIdentifier;
import org.apache.hadoop.util.Shell;

/**
 * One instance, built during class loading, is returned by getInstance. Its three package-level
 * entry points are synchronized on that instance, so only one thread per JVM reaches
 * execCommandInternal at a time.
 */
public class MountRegister {
  /**
   * Set from the log's debug level, both in the static block and in the constructor. It only gates
   * extra logging and the extra shell and reflection calls made for diagnostics.
   */
  private static boolean DEBUG = false;
  /**
   * Index of the map file returned by the last successful getMappedFile, copied into every close
   * and mount request. It stays 0 until that call succeeds.
   */
  private int mmapFileIdx;
  
  private static final Log LOG = Bdfs.LOG;

  // Shared memory request layout
  // 1. command int
  // 2. command valid int
  // 3. response valid int
  // 4. response (int)
  // 5. mountIdx (int)
  // 6. mountOffset (int)
  // 7. mountSize (int)
  // 8. mmapFileIdx (int)
  // 9. Mount Point (byte[256])
  // 10. User Name (byte[256]) 
  // 11. version (int)
  // 12. identifierLen (int)
  // 13. password len (int)
  // 14. cCache len (int)
  // 15. Authentication method (byte[32])
  // 16. Service (byte[256])
  // 17. Identifier (byte[256])
  // 18. Password (byte[256])
  // 19. cCache (byte[8192])
  // 20. Principal (byte[256])
  private static final String LOCKFILE_NAME = "lockFile";
  /**
   * Field widths in bytes. They size the byte arrays of MountRegisterSharedMem and so every offset
   * in the request. Changing one moves the cCache field away from the fixed byte offset 1360 that
   * initStackTrace reads.
   */
  private static final int BDFS_MOUNT_POINT_LEN          =  256;
  private static final int BDFS_USER_NAME_LEN            =  256;
  private static final int BDFS_PRINCIPAL_LEN            =  256;
  private static final int BDFS_AUTH_METHOD_LEN          =   32;
  private static final int BDFS_SERVICE_LEN              =  256;
  private static final int BDFS_IDENTIFIER_LEN           =  256;
  private static final int BDFS_PASSWORD_LEN             =  256;
  /**
   * Credential caches longer than this are cut to this many bytes by setCCache.
   */
  private static final int BDFS_CCACHE_LEN               = 8192;  
  /**
   * Written into the version field of every bdfs_mount_fs request.
   */
  private static final int BDFS_VERSION                  = 0x07D00; 
  
  /**
   * Static class instance eagerly initialized at class load time.
   */
  private static final MountRegister instance = new MountRegister();
  
  /**
   * Maps the named shared-memory object through the native library and returns it as a ByteBuffer.
   * The static block uses it for the command channel and initMappedFile uses it for map files.
   * This class loads the library only when Utils.isKubernetes() is true.
   */
  private static native ByteBuffer initContext(String file,int debug);
  private native void spinlock(ByteBuffer mappedByteBuffer,int byteBufferMRbase);
  private native void spinunlock(ByteBuffer mappedByteBuffer,int byteBufferMRbase);
  
  // Lockfile directory, needs to be accesible for all BDFS clients
  private static final String LOCKFILE_DIRECTORY = "/opt/bluedata/bdfs";

  // Wait 15 sec for response
  private static final long RESPONSE_TIMEOUT = 15 * 1000;
  // Passing 2k of VM stack Trace
  private static final int MAX_VM_STACK_TRACE_LEN = 2048;
  /**
   * Int indexes, not byte offsets, into the start of the shared buffer: ints 7 and 9 sit at bytes
   * 28 and 36. Their product is where the command area begins.
   */
  private static final int MANIFESTPAGECNT_INDEX = 7;
  private static final int PAGESIZE_INDEX = 9;
  
  /*
   *  Mount point information
   */
  class MountPointInfo {
    /**
     * Copied from the reply only for bdfs_mount_fs and bdfs_get_map_file; for bdfs_close_map_file
     * all three stay 0. In getMappedFile, mountIdx carries the map-file index.
     */
    int mountIdx;
    int mountOffset;
    int mountSize;
  }
  
  /**
   * Byte offset of the request/reply area inside byteBufferMR. It stays 0 outside Kubernetes,
   * where the buffer is not used. Example: a manifest of 2 pages of 4096 bytes puts the area at
   * 8192.
   */
  private static int BDFS_BYTE_BUFFER_MR_BASE = 0;
  
  //Holder for ByteBuffer got from BDFS
  private static ByteBuffer byteBufferMR=null;
  /**
   * Filled only in debug mode, for the init log line.
   */
  private static String processId;
  /**
   * Kept as is when debug is off or when `hostname -f` fails.
   */
  private static String hostname = "localhost.localdomain";
  /**
   * Name passed to initContext for the command channel, as opposed to the map-file names built in
   * initMappedFile.
   */
  private static String shared_memory_key = "dtap_shared_memory"; 
  /**
   * Passed to every initContext call; it is 1 when debug logging is on.
   */
  private static int debug_flag = 0;

  static {
    // Runs after instance has been constructed, because instance is declared earlier in the class.
    // The constructor therefore sees byteBufferMR as null and BDFS_BYTE_BUFFER_MR_BASE as 0 and
    // must not depend on them.
    if (LOG.isDebugEnabled()) {
      DEBUG = true;
      debug_flag = 1;
    }
    // In kubernetes the commands are exchanged with BDFS through
    // a shared memory buffer obtained from the native library.
    if( Utils.isKubernetes()) {
      if( DEBUG ) {
        LOG.debug("k8s:  java.library.path:" + System.getProperty("java.library.path"));
      }
      // Must come before initContext, the first native call, so that the method can be linked.
      System.load(Utils.getSoLibraryFile());
      byteBufferMR = initContext(shared_memory_key,debug_flag);
      // The IntBuffer views taken later inherit this order, so they read ints in the same
      // little-endian order that getBytes writes.
      byteBufferMR.order(ByteOrder.LITTLE_ENDIAN);
      byteBufferMR.position(0);
      IntBuffer mappedIntBuf = byteBufferMR.asIntBuffer();
      // Read by absolute index from a view starting at byte 0, so the position set just above is
      // the only one that matters.
      int manifestPageCnt = mappedIntBuf.get(MANIFESTPAGECNT_INDEX);
      int pagesize = mappedIntBuf.get(PAGESIZE_INDEX);
      /* dtap_return_buffer */ 
      BDFS_BYTE_BUFFER_MR_BASE = manifestPageCnt * pagesize;

      if (DEBUG) {
       processId = ManagementFactory.getRuntimeMXBean().getName();
       try {
        String[] hostnameCmd = { "bash", "-c", "hostname -f" };
        // The regex strips trailing line breaks and any whitespace after them, so "name\n" becomes
        // "name".
        hostname = Shell.execCommand(hostnameCmd).replaceAll("([\\n\\r]+\\s*)*$", "");
       } catch( Exception x ) {
         // A failure here only loses the hostname in the debug line; the default value stays.
         String errStr = "Got IOException when get hostname: " + x.getMessage();
         LOG.error(errStr);
       }
       LOG.debug("initContext successfully: " + "processId: " + processId + "hostname: " + hostname + " capacity: " + byteBufferMR.capacity() + " isDirect: " + byteBufferMR.isDirect() + " manifestPageCnt: " + manifestPageCnt + " pagesize: " + pagesize + " MR_BASE: " + BDFS_BYTE_BUFFER_MR_BASE);
      }
    }
  }

  /**
   * Internal Attribute class to represent structure of a shared memory file
   */
  private class MountRegisterSharedMem {
    /**
     * Mirrors one request or reply. getBytes writes every field in the order of the layout comment
     * above, while initFromBytes reads back only the first eight ints and the mount point.
     */
    int cmd;
    int cmd_valid;
    int resp_valid;
    int resp;
    int mountIdx;
    int mountOffset;
    int mountSize;
    int mmapFileIdx;
    int version;
    int identifierLen;
    int passwordLen;
    int cCacheLen;
    /**
     * Each command builds a new instance whose arrays start zeroed, so strings shorter than their
     * field are sent zero-padded.
     */
    byte[] mountPoint  = new byte[BDFS_MOUNT_POINT_LEN];
    byte[] username    = new byte[BDFS_USER_NAME_LEN];
    byte[] authMethod  = new byte[BDFS_AUTH_METHOD_LEN]; 
    byte[] service     = new byte[BDFS_SERVICE_LEN];
    byte[] identifier  = new byte[BDFS_IDENTIFIER_LEN];
    byte[] password    = new byte[BDFS_PASSWORD_LEN]; 
    byte[] cCache      = new byte[BDFS_CCACHE_LEN];  
    byte[] principal   = new byte[BDFS_PRINCIPAL_LEN];

    /**
     * The eight header ints plus the four that follow the user name: version and three lengths.
     */
    private static final int NUM_INT_FIELDS = 12;

    MountRegisterSharedMem() {
    }

    public void setCmd(int value) {
      this.cmd= value;
    }
    
    public void setCmdValid(int value) {
      this.cmd_valid = value;
    }

    public void setRespValid(int value) {
      this.resp_valid = value;
    }

    public void setMountIdx(int value) {
      this.mountIdx = value;
    }

    public void setMmapFileIdx(int value) {
      this.mmapFileIdx = value;
    }

    /**
     * Copies value.length() bytes of value.getBytes(), which for ASCII text is the whole string. A
     * string over 256 characters makes arraycopy throw IndexOutOfBoundsException. The three string
     * setters below work the same way.
     */
    public void setMountPoint(String value) {
      System.arraycopy(value.getBytes(), 0, mountPoint, 0, value.length());
    }

    public void setUserName(String value) {
       System.arraycopy(value.getBytes(), 0, username, 0, value.length());
    }
    
    public void setAuthMethod( String value ) {
      System.arraycopy(value.getBytes(), 0, authMethod, 0, value.length());
    }

    public void setService( String value ) {
      System.arraycopy(value.getBytes(), 0, service, 0, value.length());
    }
    
    public void setIdentifier( byte[] value ) {
      // identifierLen records how many of the 256 bytes are used. An array longer than 256 bytes
      // makes arraycopy throw IndexOutOfBoundsException, and so does one passed to setPassword.
      identifierLen = value.length;
      System.arraycopy(value, 0, identifier, 0, value.length);
    }
    
    public void setPassword( byte[] value ) {
      passwordLen = value.length;
      System.arraycopy(value, 0, password, 0, value.length);
    }

    public void setCCache( byte[] value ) {
      cCacheLen = value.length;
      // Unlike identifier and password, an over-long cache is truncated. Example: a 9000-byte
      // cache sends cCacheLen 8192 and its first 8192 bytes.
      if(cCacheLen > BDFS_CCACHE_LEN) {
        cCacheLen = BDFS_CCACHE_LEN;
      }
      System.arraycopy(value, 0, cCache, 0, cCacheLen);
    }

    public void setPrincipal( String value ) {
      System.arraycopy(value.getBytes(), 0, principal, 0, value.length());
    }

    public void setVersion( int value ) {
      this.version = value;
    }

    public int getMountIdx() {
      return this.mountIdx;
    }

    public int getMountOffset() {
      return this.mountOffset;
    }

    public int getMountSize() {
      return this.mountSize;
    }

    public int getMmapFileIdx() {
      return this.mmapFileIdx;
    }

    public int getResp() {
      return this.resp;
    }
 
    public int getRespValid() {
      return this.resp_valid;
    }

    public int getSize() {
      // 12*4 + 6*256 + 32 + 8192 = 9808 bytes. Both the written request and the bytes read back
      // have this size.
      return NUM_INT_FIELDS * 4 + BDFS_MOUNT_POINT_LEN + BDFS_USER_NAME_LEN + BDFS_AUTH_METHOD_LEN + BDFS_SERVICE_LEN + BDFS_IDENTIFIER_LEN + BDFS_PASSWORD_LEN + BDFS_CCACHE_LEN + BDFS_PRINCIPAL_LEN;
    }
    public byte[] getBytes() throws IOException {
      // The put order defines the wire layout: eight header ints, mount point, user name, then
      // version and the three lengths, then the six remaining byte fields.
      ByteBuffer byteBuffer = ByteBuffer.allocate(getSize());
      byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
      byteBuffer.putInt(cmd);
      byteBuffer.putInt(cmd_valid);
      byteBuffer.putInt(resp_valid);
      byteBuffer.putInt(resp);
      byteBuffer.putInt(mountIdx);
      byteBuffer.putInt(mountOffset);
      byteBuffer.putInt(mountSize);
      byteBuffer.putInt(mmapFileIdx);
      byteBuffer.put(mountPoint);
      byteBuffer.put(username);
      byteBuffer.putInt(version);
      byteBuffer.putInt(identifierLen);
      byteBuffer.putInt(passwordLen);
      byteBuffer.putInt(cCacheLen);
      byteBuffer.put(authMethod);
      byteBuffer.put(service);
      byteBuffer.put(identifier);
      byteBuffer.put(password);
      byteBuffer.put(cCache);
      byteBuffer.put(principal);
      return byteBuffer.array();
    }

    public void initFromBytes(byte[] byteArray) {
      // Parses only bytes 0 to 287: eight ints, then the 256-byte mount point. Credential fields
      // in the reply are ignored.
      ByteBuffer byteBuffer = ByteBuffer.wrap(byteArray);
      byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
      this.cmd = byteBuffer.getInt();
      this.cmd_valid = byteBuffer.getInt();
      this.resp_valid = byteBuffer.getInt();
      this.resp = byteBuffer.getInt();
      this.mountIdx = byteBuffer.getInt();
      this.mountOffset = byteBuffer.getInt();
      this.mountSize = byteBuffer.getInt();
      this.mmapFileIdx = byteBuffer.getInt();
      byteBuffer.get(mountPoint);
    }
    
    public int initStackTrace(byte[] byteArray) {
      ByteBuffer byteBuffer = ByteBuffer.wrap(byteArray);
      byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
      // Byte 1360 is where the cCache field starts in the getBytes layout
      // (32+256+256+16+32+256+256+256). The reply stores a length int there, followed by the text.
      // Example: a length of 5000 copies only 2048 bytes.
      byteBuffer.position(340*4);
      int len = byteBuffer.getInt();
      LOG.debug("stackTrace len: " + len);
      if( len > MAX_VM_STACK_TRACE_LEN ) {
        len = MAX_VM_STACK_TRACE_LEN;
      }
      byteBuffer.get(cCache,0,len);
      return len;
    }
  
    public byte[] getStackTrace() {
      return cCache;
    }
  }

  private MountRegister() {
    // The constructor runs during class initialization, before the static block.
    if (LOG.isDebugEnabled()) {
      DEBUG = true;
    }
    
    // Create directory for lock file
    File lockFileDir = new File(LOCKFILE_DIRECTORY);
    if (!lockFileDir.exists()) {
      // The result of mkdirs is ignored. If the directory is still missing, createNewFile in
      // execCommandInternal throws IOException.
      lockFileDir.mkdirs();
    }
  }

  public static synchronized MountRegister getInstance() {
      return instance;
  }

  public ByteBuffer getByteBuffer() {
      // Returns null outside Kubernetes, since only the static block assigns the buffer.
      return byteBufferMR;
  }
  public ByteBuffer initMappedFile(int fileIdx){
    // The name is the BDFS_MMAP_FILE prefix with the index appended; for example, index 3 adds
    // "3".
    String map_file = BdfsServerMmap.BDFS_MMAP_FILE + fileIdx;
    return initContext(map_file,debug_flag);
  }
  
  private void setByteBufPosition(int position){
    // Relative get and put calls that follow start at this position, so callers reset it before
    // each access to the shared buffer.
    byteBufferMR.position(position);
  }
  
  /**
   * Get Mapped File from BDFS
   */
  synchronized MountPointInfo getMappedFile() throws IOException {
      // Only the command matters here: all string and byte arguments are null, the index is -1,
      // and execCommandInternal sends mountIdx 0 for this command.
      MountPointInfo mappedFileInfo =
            execCommandInternal(BdfsServerMmap.BdfsCmd.bdfs_get_map_file,
                null, null, null, null, null, null, null, null, -1);
      // Saved so that later close and mount requests name this map file in their mmapFileIdx
      // field.
      mmapFileIdx = mappedFileInfo.mountIdx;
      if (DEBUG) {
        LOG.debug(String.format("Command bdfs_get_map_file successfully executed. index:%d size:%d",
          mappedFileInfo.mountIdx,
          mappedFileInfo.mountSize));
      }
      return mappedFileInfo;
  }

  /**
   * Release a mapped file back to BDFS
   */
  synchronized void closeMappedFile(int index) throws IOException {
      // index travels in mountIdx, while mmapFileIdx comes from the field saved by getMappedFile,
      // not from a parameter. The returned all-zero MountPointInfo is dropped.
      execCommandInternal(BdfsServerMmap.BdfsCmd.bdfs_close_map_file,
        null, null, null, null, null, null, null, null, index);
      if (DEBUG) {
        LOG.debug(String.format("Command bdfs_close_map_file successfully executed. index:%d", 
          index));
      }
  }

  /**
   * Register MR for DTAP mountPoint
   */
  private MountPointInfo getMountPointInternal(String mountpoint, boolean useCurrentUser) throws IOException {
    // Collects a user name, a principal and one kind of credential, then sends bdfs_mount_fs. The
    // identifier, password and cache arrays start zero-filled at full width, so a request without
    // credentials reports lengths 256, 256 and 8192.
    UserGroupInformation ugi = null;
    String userName = null;
    String principal = null;
    Text authType  = new Text();
    Text kind = new Text();
    Text service = new Text();
    byte[] identifier = new byte[BDFS_IDENTIFIER_LEN];
    byte[] password = new byte[BDFS_PASSWORD_LEN];
    String cCacheFile = null;
    byte[] cCContent = new byte[BDFS_CCACHE_LEN];

    // getMountPoint calls this first with the current user and then, on failure, with the login
    // user.
    if ( useCurrentUser ) {
      ugi = UserGroupInformation.getCurrentUser();
    }
    else {
      ugi = UserGroupInformation.getLoginUser();
    }
    // userName is the short name. principal starts as the full name and may later be replaced by
    // the keytab principal or by the token owner.
    userName = ugi.getShortUserName();
    principal = ugi.getUserName();
    
    if( DEBUG ) {
      // print communication credentials for testing
      UserGroupInformation loginUser = UserGroupInformation.getLoginUser();
      LOG.debug("getLoginUser(): userName: " + loginUser.getShortUserName() + 
                          " principal:" + loginUser.getUserName() + 
                          " : " + UserGroupInformation.isSecurityEnabled() + 
                          " : " + loginUser.hasKerberosCredentials());
      UserGroupInformation currentUser = UserGroupInformation.getCurrentUser();
      LOG.debug("getCurrentUser(): userName: " + currentUser.getShortUserName() + 
                          " principal:" + currentUser.getUserName() + 
                          " : " + UserGroupInformation.isSecurityEnabled() + 
                          " : " + currentUser.hasKerberosCredentials());
      // Logs the operating-system account of the process next to the Hadoop users, in debug mode
      // only.
      String[] userNameCmd = { "bash", "-c", "id -u -n" };
      String userNameCmdResult = Shell.execCommand(userNameCmd).replaceAll("([\\n\\r]+\\s*)*$", "");
      LOG.debug(Arrays.toString(userNameCmd) + " : " + userNameCmdResult);

    }

    UserGroupInformation information = ugi;
    // Three outcomes: Kerberos credentials give a credential cache and KERBEROS, an accepted
    // delegation token gives TOKEN, and anything else ends as SIMPLE.
    if (UserGroupInformation.isSecurityEnabled()) {
      if ( ugi.hasKerberosCredentials() ) {
        // For keytab logins a cache is written with kinit into /tmp/krb5cc_ followed by the user's
        // numeric id; for example, id 1000 gives /tmp/krb5cc_1000.
        if( ugi.isFromKeytab() ) {
          String[] userIDCmd = { "id", "-u", userName };
          String userID = Shell.execCommand(userIDCmd).replaceAll("([\\n\\r]+\\s*)*$", "");
          cCacheFile = "/tmp/krb5cc_" + userID;
          if( DEBUG ) {
            LOG.debug(Arrays.toString(userIDCmd) + ": " + cCacheFile);
          }
          try {
            // Reads private fields of UserGroupInformation by reflection. If they are missing, the
            // NoSuchFieldException branch tries the getKeytab method instead.
            Field field = ugi.getClass().getDeclaredField("keytabFile");
            field.setAccessible(true);
            String keytabFile = (String) field.get(ugi);
            field = ugi.getClass().getDeclaredField("keytabPrincipal");
            field.setAccessible(true);
            principal = (String) field.get(ugi);
            String[] kinitCmd = { "kinit", "-kt", keytabFile, "-c", cCacheFile, principal };
            Shell.execCommand(kinitCmd);
            if( DEBUG ) {
            LOG.debug("FromKeytab 1: " + keytabFile + ": " + principal + ": " + Arrays.toString(kinitCmd));
            }
          } catch (NoSuchFieldException x) {
            LOG.warn("Get NoSuchFieldException when access keytabFile/keytabPrincipal fields");
            // On this fallback path principal stays ugi.getUserName(), since only the keytab path
            // is recovered.
            try {
              Method methodToFind = ugi.getClass().getDeclaredMethod("getKeytab");
              methodToFind.setAccessible(true);
              String keytabFile = (String) methodToFind.invoke(ugi, null);
              String[] kinitCmd = { "kinit", "-kt", keytabFile, "-c", cCacheFile, principal };
              Shell.execCommand(kinitCmd);
              if( DEBUG ) {
                LOG.debug("FromKeytab 2: " + keytabFile + ": " + principal + ": " + Arrays.toString(kinitCmd));
              }
            }
            catch( NoSuchMethodException y) {
              String errStr = "Failed to invoke getKeytab: NoSuchMethodException";
              LOG.error(errStr);
              throw new IOException(errStr);
            }
            catch( IllegalAccessException y) {
              String errStr = "Failed to invoke getKeytab: IllegalAccessException";
              LOG.error(errStr);
              throw new IOException(errStr);
            }
            catch( InvocationTargetException y) {
              String errStr = "Failed to invoke getKeytab: InvocationTargetException";
              LOG.error(errStr);
              throw new IOException(errStr);
            }
          } catch (IllegalAccessException x) {
            String errStr = "Get IllegalAccessException when access keytabFile/keytabPrincipal fields";
            LOG.error(errStr);
            throw new IOException(errStr);
          }
        } else {
          // For a ticket-cache login, the cache path is the klist text after "FILE:". For example,
          // "Ticket cache: FILE:/tmp/krb5cc_1000" yields "/tmp/krb5cc_1000".
          String[] klistCmd = { "bash", "-c", "klist | grep Ticket" };
          String cCacheResult = Shell.execCommand(klistCmd).replaceAll("([\\n\\r]+\\s*)*$", "");
          cCacheFile = cCacheResult.substring(cCacheResult.indexOf("FILE:") + 5, cCacheResult.length());
          if( DEBUG ) {
            LOG.debug("FromTGT: " + Arrays.toString(klistCmd) + ": " + cCacheFile);
          }
        }
        File cCFile = new File(cCacheFile);
        try {
          // This only warns; setCCache later sends just the first 8192 bytes.
          if ( FileUtils.sizeOf(cCFile) > BDFS_CCACHE_LEN ) {
            LOG.warn("The size of CCache file is larger than "+BDFS_CCACHE_LEN);
          }
          // Replaces the zero-filled array, so cCacheLen becomes the file's real size, capped at
          // 8192.
          cCContent = FileUtils.readFileToByteArray(cCFile);
          if(DEBUG) {
            LOG.debug("cCContent length: "+cCContent.length);
          }
        } catch(NullPointerException x) {
          String errStr = "Got NullPointerException when read from CCache file: " + cCacheFile;
          LOG.error(errStr);
          throw new IOException(errStr);
        } catch(IllegalArgumentException x) {
          String errStr = "Got IllegalArgumentException when read from CCache file: " + cCacheFile;
          LOG.error(errStr);
          throw new IOException(errStr);
        } catch( IOException x ) {
          String errStr = "Got IOException when read from CCache file: " + cCacheFile 
                        + ", reason: " + x.getMessage();
          LOG.error(errStr);
          throw new IOException(errStr);
        }
        authType.set("KERBEROS");
      } else {
        // Each HDFS delegation token is tried in turn with its own mount request, and the first
        // one the service accepts is returned. Tokens of other kinds are skipped.
        Collection<Token<? extends TokenIdentifier>> tokens = ugi.getTokens();
        for (Token<? extends TokenIdentifier> token : tokens) {
          if (DEBUG) {
            LOG.debug("Try token: " + token);
          }
          kind = token.getKind();
          if (kind.toString().equals("HDFS_DELEGATION_TOKEN")) {
            service = token.getService();
            identifier = token.getIdentifier();
            password = token.getPassword();
            AbstractDelegationTokenIdentifier tokenIdentifier = (AbstractDelegationTokenIdentifier) token.decodeIdentifier();
            // The token owner replaces principal in the request.
            principal = tokenIdentifier.getOwner().toString();
            try {
              authType.set("TOKEN");
              if (DEBUG) {
                LOG.debug(String.format("bdfs_mount_fs called for mount point:%s, user:%s, authentication method:%s, service: %s", 
                                        mountpoint,userName, authType.toString(), service));
              }
              MountPointInfo mountPointInfo =
                    execCommandInternal(BdfsServerMmap.BdfsCmd.bdfs_mount_fs,
                                        mountpoint,
                                        authType.toString(),
                                        userName,
                                        service.toString(),
                                        identifier,
                                        password,
                                        cCContent,
                                        principal,
                                        -1);
              if (DEBUG) {
                LOG.debug(String.format("Command bdfs_mount_fs successfully executed. mount point:%s index:%d offset:%d size:%d",
                                        mountpoint,
                                        mountPointInfo.mountIdx,
                                        mountPointInfo.mountOffset,
                                        mountPointInfo.mountSize));
              }
              return mountPointInfo;
            } catch (IOException x) {
              if (DEBUG) {
                LOG.debug("Get exception with token " + x.toString());
             } 
            } 
          }
        }
        authType.set("SIMPLE");
        if (DEBUG) {
          LOG.debug("SecurityEnabled: but no Credentials and Tokens, set to SIMPLE for " + mountpoint);
        }
      }
    } else {
      authType.set("SIMPLE");
     }

    if (DEBUG) {
      try {
        // In debug mode only, calls the private getTGT method by reflection. Its result is
        // discarded and only failures to call it are logged.
        Method getTGT = ugi.getClass().getDeclaredMethod("getTGT");
        getTGT.setAccessible(true);
        getTGT.invoke(ugi, null);
      } catch (NoSuchMethodException x) {
        LOG.debug("Failed to invoke getTGT: NoSuchMethodException");
      }
      catch (IllegalAccessException x) {
        LOG.debug("Failed to invoke getTGT: IllegalAccessException");
      }
      catch (InvocationTargetException x) {
        LOG.debug("Failed to invoke getTGT: InvocationTargetException");
      }
    }
    
    if (DEBUG) {
        LOG.debug(String.format("bdfs_mount_fs called for mount point:%s, user:%s, authentication method:%s, service: %s", 
                                mountpoint,userName, authType.toString(), service));
    }
    // Shared by the KERBEROS and SIMPLE paths; the TOKEN path returns from inside the loop.
    MountPointInfo mountPointInfo =
          execCommandInternal(BdfsServerMmap.BdfsCmd.bdfs_mount_fs,
                              mountpoint,
                              authType.toString(),
                              userName,
                              service.toString(),
                              identifier,
                              password,
                              cCContent,
                              principal,
                              -1);
      if (DEBUG) {
        LOG.debug(String.format("Command bdfs_mount_fs successfully executed. mount point:%s index:%d offset:%d size:%d",
                                mountpoint,
                                mountPointInfo.mountIdx,
                                mountPointInfo.mountOffset,
                                mountPointInfo.mountSize));
      }
      return mountPointInfo;
   } // end getMountPointInternal

  /**
   * Register MR for DTAP mountPoint
   */
  synchronized MountPointInfo getMountPoint(String mountpoint) throws IOException {
  // Any IOException with the current user, FileNotFoundException included, triggers one retry as
  // the login user. A failure on that retry goes to the caller.
  try {
    return getMountPointInternal(mountpoint, true);
  } catch( IOException x ) {
    if( DEBUG ) {
      LOG.debug("Get MountPoint failed with current user: " + x.toString());
    }
  }
  return getMountPointInternal(mountpoint, false);
  }

  // Send a command to BDFS and wait for its response
  private MountPointInfo execCommandInternal( BdfsServerMmap.BdfsCmd command,
                       String mountpoint, String authMethod, String username, String service,
                       byte[] identifier, byte[] password, byte[] cCache, String principal, int index)
    throws IOException {

    // All handles start null, so the finally block closes only what was actually opened.
    FileLock fileLock = null;
    RandomAccessFile rfile = null;
    FileChannel fileChannel = null;
    InputStream fileInputStream = null;
    OutputStream fileOutputStream = null;

    // Return value
    MountPointInfo outgoing = new MountPointInfo();

    long startTime = 0;
    long timeElapsed = 0;
    // Under Kubernetes this is the tag the reply must carry in resp_valid. It stays -1 on the file
    // path.
    int currentTag = -1;
    int resp_valid = -1;
    String filePath=null;
    File mountRegisterFile=null;

    try {
      //EXECUTION 	    
      // Get the file lock
      File lockFile = new File(LOCKFILE_DIRECTORY,LOCKFILE_NAME);

      if( !(lockFile.exists()) ) {
        // createNewFile returns false if another process created the file first, and the code goes
        // on either way. A chmod failure aborts the command as an IOException.
        lockFile.createNewFile();

        // Change the file permission to 777 so that every user can access it.
        try {
          FileUtil.chmod(LOCKFILE_DIRECTORY + File.separatorChar + LOCKFILE_NAME, "777", true);
        }
        catch(Exception t) {
          throw new IOException(t);
        }
      }
      
      rfile = new RandomAccessFile(lockFile, "rw");
      fileChannel = rfile.getChannel();
      // Blocks until no other process holds the lock. Within this JVM the synchronized callers
      // stop a second lock attempt, which FileChannel.lock would reject with
      // OverlappingFileLockException.
      fileLock = fileChannel.lock();  /* Get mutex. Just like class synchronized */

      // Prepare request to BDFS
      MountRegisterSharedMem sharedMemRequest = new MountRegisterSharedMem();
      sharedMemRequest.setRespValid(0);
      sharedMemRequest.setCmd(command.getValue());

      // Each command fills different fields, and any field left unset goes out as 0.
      switch (command) {
        case bdfs_close_map_file:
           sharedMemRequest.setMountIdx(index);
           sharedMemRequest.setMmapFileIdx(mmapFileIdx);
           break;

        case bdfs_get_map_file:
           // Do nothing special
           sharedMemRequest.setMountIdx(0);
           break;
		
        case bdfs_mount_fs:
           sharedMemRequest.setMountIdx(0);
           sharedMemRequest.setMmapFileIdx(mmapFileIdx);
           sharedMemRequest.setMountPoint(mountpoint);
           sharedMemRequest.setUserName(username);
           sharedMemRequest.setAuthMethod(authMethod);
           sharedMemRequest.setService(service);
           sharedMemRequest.setIdentifier(identifier);
           sharedMemRequest.setPassword(password);
           sharedMemRequest.setCCache(cCache);
           sharedMemRequest.setPrincipal(principal);
           sharedMemRequest.setVersion(BDFS_VERSION);
           break;
          
        default:
           String errorStr = String.format("Unspported command in MountRegister: %s", command);
           LOG.error(errorStr);
           // This is a RuntimeException, not an IOException, so getMountPoint does not retry it.
           // The finally block still releases the lock.
           throw new RuntimeException(errorStr);
       }

      //Write command to shared memory
      if(!Utils.isKubernetes()) {
         String containerID = Utils.getContainerID();
         // The register file lives under the debugfs path, in a directory named by the container
         // ID.
         filePath = BdfsServerMmap.BDFS_DEBUGFS_PATH + File.separatorChar + BdfsServerMmap.BDFS_DIR_NAME + File.separatorChar + containerID
                    + File.separatorChar + BdfsServerMmap.BDFS_MOUNT_REGISTER_FILE;
         mountRegisterFile = new File(filePath);

         // Turn-On cmd valid flag
         sharedMemRequest.setCmdValid(1);

         // Open shared memory file for write
         startTime = System.currentTimeMillis();
            
         // Retries without sleeping, yielding between attempts, until the file opens or the
         // timeout passes. Any Throwable counts as a failed attempt, and the last one is wrapped
         // in the thrown IOException.
         while (true) {
            try {
            fileOutputStream = new FileOutputStream(mountRegisterFile);
         }
         catch(Throwable t) {
            Thread.yield();
            timeElapsed = System.currentTimeMillis() - startTime;
            if (timeElapsed > RESPONSE_TIMEOUT) {
               LOG.error(String.format("Failed to open an OutputStream for file:%s, timeElapsed:%d ",
                                        filePath, timeElapsed));
               throw new IOException(t);
            }
            continue;
         }
         break;
      }

      //Write into the shared memory file
      fileOutputStream.write(sharedMemRequest.getBytes());
      // Closed and set to null at once so that the finally block does not close it a second time.
      fileOutputStream.close();
      fileOutputStream = null;
    }
    else {
      // Set the flag so that we get the position of response tag to compare
      // after command request is written.
      setByteBufPosition(BDFS_BYTE_BUFFER_MR_BASE+4);
      // The view begins at base+4, so its index 0 is the request's cmd_valid int. It stays tied to
      // that offset when the buffer position moves later.
      IntBuffer mappedIntBuf = byteBufferMR.asIntBuffer();
      currentTag = mappedIntBuf.get(0);
      sharedMemRequest.setCmdValid(currentTag);
      // The reply is awaited with resp_valid equal to the old tag plus one, e.g. 41 becomes 42. At
      // Integer.MAX_VALUE the tag wraps to Integer.MIN_VALUE, and the equality test below still
      // works.
      currentTag++;
      setByteBufPosition(BDFS_BYTE_BUFFER_MR_BASE);
      // Writes the whole 9808-byte request at the base, still with the old tag. This also
      // rewrites resp_valid to 0, so a reply left from an earlier command cannot match the new tag.
      byteBufferMR.put(sharedMemRequest.getBytes());
      // The new tag goes in last, so the service never takes a half-written request.
      mappedIntBuf.put(0, currentTag);
    }

    // Determine the file length
    int fileLength = sharedMemRequest.getSize();
    // The same 9808 bytes are read back on both paths.
    byte[] buffer = new byte[fileLength];
                
    if(DEBUG) {
        LOG.debug(String.format("Wrote to the file:%s for the command:%s length:%d",
                                filePath, command, fileLength));
     }

     //RESULT
     // Get the BDFS response
     MountRegisterSharedMem sharedMemResponse = new MountRegisterSharedMem();
     if( !Utils.isKubernetes() ) {
        // On the file path the same register file is reopened and the reply read from it, with the
        // same retry rule as the write.
        startTime = System.currentTimeMillis();
          
        while (true) {
            try {
                fileInputStream = new FileInputStream(mountRegisterFile);
                }
            catch(Throwable t) {
                Thread.yield();
                timeElapsed = System.currentTimeMillis() - startTime;
                if (timeElapsed > RESPONSE_TIMEOUT) {
                LOG.error(String.format("Failed to open an InputStream for file:%s, timeElapsed:%d ",
                                        filePath, timeElapsed));
                throw new IOException(t);
                }
            continue;
            }
            break;
         }
          
         // Read in the whole file
         if (fileInputStream.read(buffer) == -1) {
                String errorStr = String.format("EOF reached while trying to read the whole file, command: %s",
                                                command);
                LOG.error(errorStr);
                throw new IOException(errorStr);
            }
            fileInputStream.close();
            fileInputStream = null;

         // On this path resp_valid is not compared with anything.
         sharedMemResponse.initFromBytes(buffer);
     } else {
         startTime = System.currentTimeMillis();
         // Rereads the whole area from the base on each pass and stops once resp_valid equals the
         // new tag. It only yields between passes until the timeout passes.
         while (true) {
            // get(buffer) is relative, so the position must be reset on every pass.
            setByteBufPosition(BDFS_BYTE_BUFFER_MR_BASE);
         
            byteBufferMR.get(buffer);
         
            sharedMemResponse.initFromBytes(buffer);
            resp_valid = sharedMemResponse.getRespValid();
            if( currentTag == resp_valid ) {
            // Got response.
               break;
            }

            Thread.yield();
            timeElapsed = System.currentTimeMillis() - startTime;
            if (timeElapsed > RESPONSE_TIMEOUT) {
                String errorStr = String.format("Timeout to get response, timeElapsed:%d, command: %s",
                                                timeElapsed, command);
                LOG.error(errorStr);
                throw new IOException(errorStr);
            }
        } //end while
     } //end else     
     
     int response = sharedMemResponse.getResp();

     
     // On failure either throw a FileNotFoundException if the bdfs service
     // returned that response else throw an IOException
     if (response != BdfsServerMmap.CmdResp.cmd_resp_ok.getValue()) {
         // The null branch covers codes that fromValue does not map; for them the message shows
         // only the number.
         BdfsServerMmap.CmdResp respAtom =
           BdfsServerMmap.CmdResp.fromValue(response);
         String errStr = "";
         if( respAtom == null ) {
           errStr = String.format("Failed to execute the command:'%s' response:'%d' ",
                                  command, response);
         } else {
           errStr = String.format("Failed to execute the command:'%s' response:'%d' ('%s') ",
                                          command, response, respAtom);
         }
         // Surfaces as FileNotFoundException, but getMountPoint still catches it as an IOException
         // and retries as the login user.
         if (response == BdfsServerMmap.CmdResp.cmd_file_or_directory_not_found.getValue()) {
            throw new FileNotFoundException(errStr);
         }

         // This and the next two credential codes throw fixed messages and are not logged here.
         if (response == BdfsServerMmap.CmdResp.hdfs_use_token_not_match_service.getValue()) {
            String infoStr = "Failed to access kerberos passthrough datatap. The token's service doesn't match namenode:port configuration. ";
            throw new IOException(infoStr);
         }

         if (response == BdfsServerMmap.CmdResp.hdfs_enable_security_no_credential_token.getValue()) {
            String infoStr = "Failed to access kerberos passthrough datatap. Your virtual cluster must be configured with Kerberos and/or a valid credential using kinit to utilize this datatap. ";
            throw new IOException(infoStr);
         }

         if (response == BdfsServerMmap.CmdResp.hdfs_use_kerberos_not_match_realm.getValue()) {
            String infoStr = "Failed to access kerberized passthrough dtap. The realm of the cluster and kerberized passthrough dtap doesn't match. ";
            throw new IOException(infoStr);
         }

         // In a failed reply, mountIdx 0xFFFF marks that a stack trace follows. Its text replaces
         // the generic message, prefixed with the code name when the code is known.
         if(sharedMemResponse.getMountIdx() == 0xFFFF) {
            // buffer still holds the raw reply bytes, so initStackTrace reads from that same
            // array.
            int len = sharedMemResponse.initStackTrace(buffer);
            errStr = new String(sharedMemResponse.getStackTrace(), 0, len);
            if (respAtom != null) {
               errStr = respAtom + ": " + errStr;
            }
         }

         LOG.error(errStr);
         throw new IOException(errStr);
      }

      // Update MountPointInfo fields based on the successful response from BDFS
      if (command == BdfsServerMmap.BdfsCmd.bdfs_mount_fs ||
        command == BdfsServerMmap.BdfsCmd.bdfs_get_map_file) {
        // Close replies are not copied, so their MountPointInfo stays 0, 0, 0.
        outgoing.mountIdx = sharedMemResponse.getMountIdx();
        outgoing.mountOffset = sharedMemResponse.getMountOffset();
        outgoing.mountSize = sharedMemResponse.getMountSize();
      }
    } 
    finally {
      // Each close is tried on its own and errors are only logged, so one failure does not leave
      // the lock held.
      if (fileOutputStream != null) {
        try {
          fileOutputStream.close();
        } catch (IOException ignore) { LOG.error(ignore); }
      }
      if (fileInputStream != null) {
         try {
            fileInputStream.close();
         } catch (IOException ignore) { LOG.error(ignore); }
      }
      if (fileLock != null) {
         try {
            // Released before the channel closes; closing the channel would also release it.
            fileLock.release();
         } catch (IOException ignore) { LOG.error(ignore);  }
      }
      if (fileChannel != null) {
         try {
            fileChannel.close();
         } catch (IOException ignore)  { LOG.error(ignore); }
      }
      if (rfile != null) {
         try {
            rfile.close();
         } catch (IOException ignore) { LOG.error(ignore); } 
      }
    }

    // Reached only when the service answered cmd_resp_ok.
    return outgoing;
  } //end method
}
