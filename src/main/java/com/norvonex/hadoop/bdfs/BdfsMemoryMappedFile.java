/*
 * Singleton that maps a shared buffer for one index obtained from MountRegister and reads its
 * header to find three regions: mount point pages, buffer info records and the cache buffer.
 * initialize gets the index and size, maps the buffer, reads header ints and computes byte
 * offsets. The location getters return offsets into getMemoryMappedBuffer() and hold meaning only
 * after initialize. Under Kubernetes the buffer is a duplicate of MountRegister's buffer;
 * otherwise a file under a debugfs path is mapped read-write. close unregisters the index,
 * releases the file and clears the shared initialized flag.
 */
package com.norvonex.hadoop.bdfs;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.channels.FileChannel;

import org.apache.commons.logging.Log;

public class BdfsMemoryMappedFile {
	
	private boolean DEBUG = false;
	
	private final Log LOG = Bdfs.LOG;
	
	/**
	 * These are int slots, not byte offsets: slot 9 covers bytes 36 to 39, read little endian
	 * because the view is made after the byte order is set.
	 */
	private static final int MOUNTREGISTERPAGECNT_INDEX = 4;
	private static final int MOUNTPOINTPAGECNT_INDEX = 5;	
	private static final int MANIFESTPAGECNT_INDEX = 7;
	private static final int CACHEBUFFERPAGECNT_INDEX = 8;
	private static final int PAGESIZE_INDEX = 9;
	private static final int NUMOFBUFINFOS_INDEX = 10;
	private static final int NUMOFMOUNTPOINTS_INDEX = 11;
	private static final int BUFINFOSIZE_INDEX = 12;
	
	/**
	 * Counts in pages, multiplied by pagesize to get byte offsets. bufInfoSize is already in
	 * bytes.
	 */
	private int mountRegisterPageCnt;
	private int mountPointPageCnt;
	private int manifestPageCnt;
	private int cacheBufferPageCnt;
	private int pagesize;
	private int numOfBufInfos;
	private int numOfMountPoints;	
	private int bufInfoSize;	

	/**
	 * Byte offsets into mmapMappedBuf, computed by initialize from the header values.
	 */
	private int mountPointBase;
	private int bufInfoBase;
	private int cacheBufferBase;	

	/**
	 * Static, so initialize() does its setup once; later calls return at once until close().
	 */
	private static boolean initialized = false;
	
	// Instance for singleton class
	private static final BdfsMemoryMappedFile instance = new BdfsMemoryMappedFile();
	
	private int mmapIndex;
	private int mmapSize;
	
	/**
	 * Holds the RuntimeMXBean name, used only in debug log messages.
	 */
	private String processId;
	
	private FileChannel mmapFileChannel = null;
	private ByteBuffer mmapMappedBuf = null;
	private ByteBuffer mmapMappedMapFile = null;
	private RandomAccessFile mmapRandomAccessFile = null;
	
	/**
	 * Private, so the single instance created at class load is the only one.
	 */
	private BdfsMemoryMappedFile() {
	
		if (LOG.isDebugEnabled()) {
			DEBUG = true;
		}
		
		// Get process id
		processId =
				ManagementFactory.getRuntimeMXBean().getName(); 
	}

	public static synchronized BdfsMemoryMappedFile getInstance() {

		return instance;
	}

	public ByteBuffer getMemoryMappedBuffer() {

		return mmapMappedBuf;
	}

	public int getMountPointBufLocation(int index) {

		// Example: pagesize 4096, mountPointPageCnt 2, mountPointBase 8192 gives index 3 at 8192 +
		// 3*2*4096 = 32768. index is not checked against numOfMountPoints.
		return mountPointBase + index * mountPointPageCnt * pagesize;
	}

	public int getBufInfoBufLocation(int index) {

		// Records are bufInfoSize bytes each, packed back to back from bufInfoBase.
		return bufInfoBase + index * bufInfoSize;
	}

	public int getCacheBufLocation() {

		return cacheBufferBase;
	}
	
	public int getMmapFileIndex() {

		return mmapIndex;
	}

	/**
	 * The index is unregistered first. Errors from that and from each close are logged, not
	 * thrown, so every resource is still attempted. The next initialize() maps a file again.
	 */
	public synchronized void close() {
		
		if (DEBUG) {
			LOG.debug(String.format("Bdfs memory mapped file close called. processId:%s index:%d size:%d", 
					processId, 
					mmapIndex, 
					mmapSize));
		}

		try {

			// Even if unregistering throws, the finally block still closes the channel and the
			// file and clears the flag.
			MountRegister.getInstance().closeMappedFile(mmapIndex);

		} catch (IOException ignore) {
			LOG.error(ignore);
		} finally {

			if (mmapFileChannel != null) {
				try {
					mmapFileChannel.close();
				} catch (IOException ignore) {
					LOG.error(ignore);
				}
			}

			if (mmapRandomAccessFile != null) {
				try {
					mmapRandomAccessFile.close();
				} catch (IOException ignore) {
					LOG.error(ignore);
				}
			}

			mmapMappedBuf = null;
			initialized = false;
		}
	}

	public void initialize() throws IOException {

		if (BdfsMemoryMappedFile.initialized) {
			return;
		}

		if (DEBUG) {
			LOG.debug(String.format("Initializing the Bdfs memory mapped file. processId:%s", processId));
		}

		// Initialize the mapped file.
		MountRegister.MountPointInfo mmapFileInfo = MountRegister.getInstance().getMappedFile();

		// Must come before the header reads, because it sets mmapMappedBuf.
		initializeMMapFile(mmapFileInfo.mountIdx, mmapFileInfo.mountSize);

		// asIntBuffer starts at the current position, so the position is reset to 0 so that slot k
		// maps to byte 4k.
		mmapMappedBuf.position(0);
		IntBuffer mappedIntBuf = mmapMappedBuf.asIntBuffer();
		mountRegisterPageCnt = mappedIntBuf.get(MOUNTREGISTERPAGECNT_INDEX);
		mountPointPageCnt = mappedIntBuf.get(MOUNTPOINTPAGECNT_INDEX);		
		manifestPageCnt = mappedIntBuf.get(MANIFESTPAGECNT_INDEX);
		cacheBufferPageCnt =  mappedIntBuf.get(CACHEBUFFERPAGECNT_INDEX);

		pagesize = mappedIntBuf.get(PAGESIZE_INDEX);
		numOfBufInfos = mappedIntBuf.get(NUMOFBUFINFOS_INDEX);
		numOfMountPoints = mappedIntBuf.get(NUMOFMOUNTPOINTS_INDEX);
		bufInfoSize = mappedIntBuf.get(BUFINFOSIZE_INDEX);

		if (DEBUG) {
			LOG.debug(String.format("Mapped file returned values: mountRegisterPageCnt:%d mountPointPageCnt:%d bufInfoSize:%d  manifestPageCnt:%d " +
					"cacheBufferPageCnt:%d pagesize:%d numOfBufInfos:%d numOfMountPoints:%d",
					mountRegisterPageCnt,
					mountPointPageCnt,				
					bufInfoSize,
					manifestPageCnt,
					cacheBufferPageCnt,
					pagesize,
					numOfBufInfos,
					numOfMountPoints));
		}

		// Set the map file specific locals.
		if (Utils.isKubernetes()) {
			// The Kubernetes layout places the mount register pages between the manifest and the
			// mount points. Example: manifest 1, register 2, pagesize 4096, 4 mount points of 2
			// pages gives mountPointBase 12288 and bufInfoBase 45056.
			mountPointBase = (manifestPageCnt + mountRegisterPageCnt) * pagesize;
			bufInfoBase = mountPointBase + numOfMountPoints * mountPointPageCnt * pagesize;
		} else {			
			// With the same numbers and no register pages, mountPointBase is 4096 and bufInfoBase
			// is (1 + 8) * 4096 = 36864.
			mountPointBase = manifestPageCnt * pagesize;
			bufInfoBase = (manifestPageCnt + numOfMountPoints * mountPointPageCnt) * pagesize;	
		}
		
		// The cache buffer follows the last buffer info record, e.g. 16 records of 64 bytes put it
		// 1024 bytes after bufInfoBase.
		cacheBufferBase = bufInfoBase + numOfBufInfos * bufInfoSize;

		if (DEBUG) {
			LOG.debug(String.format("Mapped file data structures locations: processId:%s mountPointBase:%d bufInfoBase:%d cacheBufferBase:%d",
					processId,
					mountPointBase,					
					bufInfoBase,					
					cacheBufferBase));
		}

		// Set only after every offset is computed, so an exception earlier leaves it false and the
		// next call tries again.
		BdfsMemoryMappedFile.initialized = true;

		mappedIntBuf = null;
	}

	/**
	 * Index and size are stored first, so close() can unregister and log them even if mapping
	 * fails.
	 */
	private void initializeMMapFile(int mapIndex, int mapSize) throws IOException {

		// Store mmap index
		mmapIndex = mapIndex;
		
		// Store mmap size
		mmapSize = mapSize;
		
		if (Utils.isKubernetes()) {
			
			// mmapMappedBuf is a duplicate of MountRegister's mapped buffer.
			mmapMappedBuf = MountRegister.getInstance().getByteBuffer().duplicate();
					
			// Order it to little endian so that we can use ByteBuffer.getInt() directly
			mmapMappedBuf.order(ByteOrder.LITTLE_ENDIAN);
			
			// Mapped file buffer for this index from MountRegister
			mmapMappedMapFile = MountRegister.getInstance().initMappedFile(mapIndex);
						
			if (DEBUG) {
				LOG.debug(String.format("k8s duplicate mapped buffer from MountRegister: index:%d size:%d", mapIndex, mapSize));
			}
			
		} else {
	
			// Path is BDFS_DEBUGFS_PATH/BDFS_DIR_NAME/containerID/ followed by BDFS_MMAP_FILE with
			// the index appended, e.g. index 3 ends the file name in "3".
			String containerID = Utils.getContainerID();
	
			String filePath = BdfsServerMmap.BDFS_DEBUGFS_PATH + File.separatorChar + BdfsServerMmap.BDFS_DIR_NAME
					+ File.separatorChar + containerID + File.separatorChar + BdfsServerMmap.BDFS_MMAP_FILE + mapIndex;
	
			if (DEBUG) {
				LOG.debug(String.format("Setting mapped buffer for the mapped file. index:%d size:%d path:%s", mapIndex, mapSize, filePath));
			}
	        
	
			try {
	
				mmapRandomAccessFile = new RandomAccessFile(filePath, "rw");				
				mmapFileChannel = mmapRandomAccessFile.getChannel();			
				mmapMappedBuf = mmapFileChannel.map(FileChannel.MapMode.READ_WRITE, 0, mapSize);		
				mmapMappedBuf.order(ByteOrder.LITTLE_ENDIAN);			
				
				if (DEBUG) {
					LOG.debug(String.format("Mapped buffer successfully set for the mapped file. index:%d", mapIndex));
				}
				
			} catch (IOException t) {
				
				// Releases whatever was opened and unregisters the index before rethrowing, so
				// initialized stays false.
				this.close();
				// throw the error up.
				throw t;
			}
		}
	}
}
