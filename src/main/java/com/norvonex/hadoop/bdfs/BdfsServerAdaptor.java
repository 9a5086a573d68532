/*
 * Abstract contract for the server side of Bdfs. A subclass is set up with Initialize (URI, user,
 * group, statistics), then serves file operations named by path strings, and is ended with close.
 * Opened files come back as untyped handle objects whose real type the subclass decides. The
 * nested FileStatus holds the raw attributes a server returns and decodes owner and group from
 * UTF-8 byte arrays.
 */
package com.norvonex.hadoop.bdfs;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;

import org.apache.commons.logging.Log;
import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FsServerDefaults;
import org.apache.hadoop.hdfs.security.token.delegation.DelegationTokenIdentifier;
import org.apache.hadoop.security.token.Token;

abstract class BdfsServerAdaptor {
	protected static final Log LOG = Bdfs.LOG;
	/**
	 * Static, so once any FileStatus is built while debug is enabled, the flag stays true for the
	 * whole class.
	 */
	private static boolean DEBUG = false;
	
	/**
	 * Mode values passed to the open methods.
	 */
	static final int OPEN_MODE_RO = 1;
	static final int OPEN_MODE_WO = 2;

	public abstract void Initialize(URI uri, String userName, String groupName, FileSystem.Statistics statistics)
			throws IOException;

	public abstract void close() throws IOException;

	/** Attempt to open file for read or write
	 * 
	 *  @return handle object
	 */
	public abstract Object open(String file, int mode) throws IOException;
	
	/** Attempt to create file for write
	 * 
	 * @return handle object
	 */
	public abstract Object open(String file, int mode, short permission,
			short replication, int bufferSize, long blocksize) throws IOException;

	/** Delete a file
	 * 
	 */
	public abstract void delete(String filename) throws IOException;

	/** Renames a file
	 * 
	 */
	public abstract void rename(String filename, String whereTo) throws IOException;

	/** Make a directory and all non-existent parents
	 * 
	 */
	public abstract void mkdirs(String dirpath, short permission) throws IOException;

	/** List contents of a path
	 */
	public abstract String[] listStatus(String filename) throws IOException;

	/** Remove a directory and all its contents
	 */
	public abstract void delete_dir(String filename) throws IOException;

	/** Determine file Status (length, mode, etc)
	 * 
	 */
	public abstract FileStatus getFileStatus(String filename) throws IOException;

	/** Get network info where the file resides
	 * 
	 */
	public abstract BlockLocation[] getBlockLocations(String path, long start, long len)
			throws IOException;

	public abstract FsServerDefaults getServerDefaults(String filename) throws IOException;

	public abstract Token<DelegationTokenIdentifier> getDelegationToken(String renewer) throws IOException;

	public abstract boolean setReplication(String filename, short replication) throws IOException;

	public abstract void setPermission(String path, short permission) throws IOException;

	public abstract void setOwner(String path, String username, String groupname) throws IOException;
	
	public abstract boolean isFileClosed(String file) throws IOException;

	public abstract String getEZForPath(String file) throws IOException;

	public abstract String getAuthority();
	
	public abstract int getMmapFileIndex();
	
	/**
	 * Fields are package-private and read directly by other classes in this package.
	 */
	static class FileStatus {

		long length;
		boolean isDir;
		long modTime;
		long accessTime;
		short permission;
		short replication;
		long blockSize;

		String owner;
		String group;

		public FileStatus(long length, boolean isDir, long modTime,
				long accessTime, short permission, short replication,
				long blockSize, byte[] owner, int ownerLength, byte[] group, 
				int groupLength) {

			if (LOG.isDebugEnabled()) {
				DEBUG = true;
			}

			this.length = length;
			this.isDir = isDir;
			this.modTime = modTime;
			this.accessTime = accessTime;
			this.permission = permission;
			this.replication = replication;
			this.blockSize = blockSize;

			try {
				// Only the first ownerLength and groupLength bytes are decoded. A length outside
				// the array makes the String constructor throw IndexOutOfBoundsException, which
				// this catch does not handle.
				this.owner = new String(owner, 0, ownerLength, "UTF-8");
				this.group = new String(group, 0, groupLength, "UTF-8");
			} catch (UnsupportedEncodingException ignore) {

				// Ignore the error and use empty owner and group names.
				
				if (DEBUG) {
					LOG.debug("Owner and/or group names provided are of an unsupported encoding type. Ignoring them.");
				}

				// Both names are reset even if only the group failed, so a decoded owner is never
				// paired with an empty group.
				this.owner = "";
				this.group = "";
			}
		}
	}
}
