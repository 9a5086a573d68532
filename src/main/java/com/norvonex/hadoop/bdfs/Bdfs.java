/*
 * Adapts a remote mount-point service to Hadoop's FileSystem API. initialize must run first: it
 * obtains the server adaptor from MountRegistrationHandler, fixes the URI and working directory,
 * and keeps the Configuration that the key and codec lookups read later. Every operation turns its
 * Path into a bare absolute path string and hands it to the adaptor; most mutating calls first
 * probe existence through getFileStatus, which also fills in defaults for zero fields the server
 * reports. When the server marks a file as encrypted, the open, create and append streams are
 * wrapped in AES/CTR crypto streams, using a data key that a KMS decrypts. close releases the
 * mount point once.
 */
package com.norvonex.hadoop.bdfs;

import com.norvonex.hadoop.bdfs.statistics.StatsLogWriter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.crypto.CipherSuite;
import org.apache.hadoop.crypto.CryptoCodec;
import org.apache.hadoop.crypto.CryptoInputStream;
import org.apache.hadoop.crypto.CryptoOutputStream;
import org.apache.hadoop.crypto.key.KeyProvider;
import org.apache.hadoop.crypto.key.KeyProviderCryptoExtension;
import org.apache.hadoop.crypto.key.kms.KMSClientProvider;
import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FsServerDefaults;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hdfs.security.token.delegation.DelegationTokenIdentifier;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.security.token.Token;
import org.apache.hadoop.security.token.delegation.AbstractDelegationTokenIdentifier;
import org.apache.hadoop.util.Progressable;

public class Bdfs extends FileSystem {
	private URI uri;
	/**
	 * Used when the server reports a replication of 0, and returned by getDefaultReplication when
	 * the server defaults cannot be read.
	 */
	private final short DEFAULT_REPLICATION = 1;
	/**
	 * Octal 0777 gives rwxrwxrwx. getFileStatus reports it for a directory whose server permission
	 * is 0.
	 */
	private static final int DEFAULT_DIR_PERM = 0777;
	/**
	 * Octal 0644 gives rw-r--r--. getFileStatus reports it for a file whose server permission is
	 * 0.
	 */
	private static final int DEFAULT_FILE_PERM = 0644;
	/**
	 * 256 * 1024 * 1024 = 268435456 bytes. It is the fallback when fs.bds.block.size is not
	 * configured.
	 */
	private final long DEFAULT_BLOCK_SIZE = 256 * 1024 * 1024L;
	/**
	 * Relative paths are joined to this directory in makeAbsoluteStripped; it starts as
	 * /user/<user.name> qualified with this file system's URI.
	 */
	private Path workingDir;
	/**
	 * Read once in the constructor, so a log level changed later does not switch this logging on
	 * or off.
	 */
	private boolean DEBUG = false;
	/**
	 * Lets close run its release steps only on the first call.
	 */
	private boolean isClosed = false;
	private BdfsServerAdaptor bdfsServer;
	/**
	 * Supplies the "dtap" scheme returned by getScheme.
	 */
	static final URI BDFS_URI = URI.create("dtap:///");
	static final Log LOG = LogFactory.getLog(Bdfs.class);
	/**
	 * Kept by initialize for the KMS provider, the codec lookup and the key provider settings read
	 * later.
	 */
	private Configuration localConf;
	static final String KEY_PROVIDER_PATH = "hadoop.security.key.provider.path";
	static final String DFS_ENCRYPTION_KEY_PROVIDER_URI = "dfs.encryption.key.provider.uri";
	/**
	 * A null here means the setting has not been read yet, and an empty string means it was read
	 * and is absent. getDEK and isBdfsEncryptionEnabled share this cache.
	 */
	private String dfsProviderUriStr = null;
	private String hadoopProviderUriStr = null;

	public Bdfs() {
		if (LOG.isDebugEnabled()) {
			DEBUG = true;
		}
	}

	private Path makeAbsoluteStripped(Path path) {
		if (path.isAbsolute()) {
			return new Path(getBdfsUri(path.toUri()).getPath());

		}
		return new Path(getBdfsUri(new Path(workingDir, path).toUri()).getPath());
	}

	@Override
	public void initialize(URI uri, Configuration conf) throws IOException {
		// The port-stripped URI is only the key for finding the mount point; this.uri below keeps
		// the authority as given, including any ":0".
		URI bdfsUri = getBdfsUri(uri);
		super.initialize(uri, conf);
		setConf(conf);
		// Must come after super.initialize, because it passes the statistics object that the base
		// class sets up there.
		bdfsServer = MountRegistrationHandler.getInstance().getMountPoint(bdfsUri, statistics);
		String authority = uri.getAuthority();
		this.uri = URI.create(uri.getScheme() + "://" + (Utils.isBlank(authority) ? "/" : authority));

		if (DEBUG) {
			LOG.debug("BDFS user:" + UserGroupInformation.getCurrentUser().getShortUserName());
			LOG.debug("BDFS group:" + Arrays.toString(UserGroupInformation.getCurrentUser().getGroupNames()));
		}

		// Built after this.uri is set, because makeQualified takes getUri().
		this.workingDir = new Path("/user", System.getProperty("user.name")).makeQualified(getUri(), null);
		
		// Stored last, so getDEK and the codec lookups see nothing until initialize has finished.
		localConf = conf;

	}

	@Override
	public URI getUri() {
		return uri;
	}

	public String getScheme() {
		return BDFS_URI.getScheme();
	}

	public String getCanonicalServiceName() {
		return getUri().toString();
	}

	/**
	 * Resolves the data encryption key for one file. Provider URI strings are cached in fields on
	 * first use, so later configuration changes are not seen. hadoop.security.key.provider.path
	 * wins over dfs.encryption.key.provider.uri. A new KMSClientProvider is built on every call and
	 * closed before it returns.
	 */
	private KeyProvider.KeyVersion getDEK(ExecuteCommand.BufinfoMappingInfo bufinfoMappingInfo) throws IOException {
		KeyProvider provider = null; 
		KeyProvider.KeyVersion dek = null;
		URI providerUri;
		if (hadoopProviderUriStr == null) {
			hadoopProviderUriStr = localConf.getTrimmed(KEY_PROVIDER_PATH, "");
			if (DEBUG) {
				if (hadoopProviderUriStr.isEmpty())
					LOG.debug("Could not find uri with key [" + KEY_PROVIDER_PATH + "] to create a keyProvider !!");
				else
					LOG.debug("Find uri with key [" + KEY_PROVIDER_PATH + "] = " + hadoopProviderUriStr);
			}
		}

		// The dfs key is read only while the hadoop key is empty. Once the hadoop key is
		// non-empty, dfsProviderUriStr stays null and the branch below never reads it.
		if (hadoopProviderUriStr.isEmpty() && dfsProviderUriStr == null) {
			dfsProviderUriStr = localConf.getTrimmed(DFS_ENCRYPTION_KEY_PROVIDER_URI, "");

			if (DEBUG) {
				if (dfsProviderUriStr.isEmpty())
					LOG.debug("Could not find uri with key [" + DFS_ENCRYPTION_KEY_PROVIDER_URI + "] to create a keyProvider !!");
				else
					LOG.debug("Find uri with key [" + DFS_ENCRYPTION_KEY_PROVIDER_URI + "] = " + dfsProviderUriStr);
			}

		}
		// If both settings are present, the hadoop path is used and the dfs value is ignored.
		if (!hadoopProviderUriStr.isEmpty()) 
			providerUri = URI.create(hadoopProviderUriStr);
		else if (!dfsProviderUriStr.isEmpty()) 
			providerUri = URI.create(dfsProviderUriStr);
		else 
			throw new IOException ("No KeyProvider URI is configured, cannot access an encrypted file");
		provider = new KMSClientProvider(providerUri, localConf);

		if (DEBUG) LOG.debug("InputStreamReader providerUri: " + providerUri.toString() + ", provider: " + provider.toString());
		if (provider == null) 
			throw new IOException ("No KeyProvider is configured, cannot access an encrypted file");

		// The encrypted file key, its IV and the zone key name and version all come from the
		// server's mapping info; createForDecryption packages them for the KMS.
		KeyProviderCryptoExtension.EncryptedKeyVersion ekv = KeyProviderCryptoExtension.EncryptedKeyVersion.createForDecryption
				(bufinfoMappingInfo.ezKey, bufinfoMappingInfo.ezKeyVersion, bufinfoMappingInfo.fileEncryptionIV, bufinfoMappingInfo.fileEncryptionKey);

		try {
			// The KMS decrypts the file's encrypted key into the plain data key. A
			// GeneralSecurityException becomes an IOException, and the finally block closes the
			// provider on both paths.
			KeyProviderCryptoExtension cryptoProvider = KeyProviderCryptoExtension.createKeyProviderCryptoExtension(provider);
			dek = cryptoProvider.decryptEncryptedKey(ekv);
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		} finally {
			provider.close();
		}
		if (DEBUG) LOG.debug("KeyVersion: " + dek.getVersionName());
		return dek;
	}

	@Override
	public FSDataInputStream open(Path f, int bufferSize) throws IOException {
		if (DEBUG) LOG.debug("BDFS open invoked with path " + f.toString() + " bufferSize:" + bufferSize);
		String absolutePath = makeAbsoluteStripped (f).toString();
		// Read-only mode. The adaptor returns a general object that is cast to the reader type.
		InputStreamReader reader = (InputStreamReader) bdfsServer.open(absolutePath, BdfsServerAdaptor.OPEN_MODE_RO);
		// The server decides whether this file is encrypted; the local key provider settings are
		// not checked here.
		if (reader.enableEncryption()) {
			try {
				ExecuteCommand.BufinfoMappingInfo bufinfoMappingInfo = reader.getBufinfoMappingInfo();
				// The cipher suite is fixed at AES/CTR/NoPadding and is not read from the server.
				CipherSuite suite = CipherSuite.convert("AES/CTR/NoPadding");

				// Returns null when no codec class is configured for the suite, which the next
				// check turns into an IOException.
				CryptoCodec codec = CryptoCodec.getInstance(localConf, suite);
				if (codec == null) 
					throw new IOException(new StringBuilder().append("No configuration found for the cipher suite ")
							.append(suite.getConfigSuffix()).append(" prefixed with ")
							.append("hadoop.security.crypto.codec.classes")
							.append(". Please see the example configuration ")
							.append("hadoop.security.crypto.codec.classes.EXAMPLECIPHERSUITE ")
							.append("at core-default.xml for details.").toString());

				KeyProvider.KeyVersion dek = getDEK(bufinfoMappingInfo);
				// Decrypts with the data key material and the per-file IV over the plain server
				// stream, which keeps updating statistics.
				CryptoInputStream cryptoIn = new CryptoInputStream(new BdfsInputStream(reader, statistics), 
						codec, dek.getMaterial(), bufinfoMappingInfo.fileEncryptionIV);
				return new FSDataInputStream (cryptoIn);
			} catch (IOException e) {
				// The reader is released when its decryption cannot be set up.
				MountRegistrationHandler.getInstance().closeInputStream(reader);
				throw e;
			}
		}
		else return (new FSDataInputStream(new BdfsInputStream(reader, statistics)));
	}

	@Override
	public FSDataOutputStream create(Path f, FsPermission permission, boolean overwrite, int bufferSize, short replication,
			long blockSize, Progressable progress) throws IOException {
		// Passes createParent as true, so missing parent directories are made before the file.
		return createInternal(f, permission, overwrite, bufferSize, replication, blockSize, progress, true);

	}

	private FSDataOutputStream createInternal(Path f, FsPermission permission, boolean overwrite, int bufferSize, short replication, long blockSize,
			Progressable progress, boolean createParent) throws IOException {

		if (DEBUG) LOG.debug("BDFS create invoked with path:" + f.toString() + ", bufferSize:" + bufferSize + ", replication:" + replication + ", blockSize:" + blockSize);
		// getFileStatus throws FileNotFoundException when nothing exists, and that is the normal
		// new-file case. An existing path either fails when overwrite is false or is deleted
		// non-recursively first.
		try {
			getFileStatus(f);
			if (!overwrite) {
				throw new IOException("File exists: " + f.toString());
			}
			if (!delete(f, false)) {
				throw new IOException("Could not delete already existing file: " + f.toString());
			}
		} catch (FileNotFoundException e) {
			// do nothing, we are creating a new file
		}
		// createNonRecursive passes false, so parents are not made, and the server open then meets
		// any missing parent on its own.
		if (createParent) {
			// Create parent directories for this file
			mkdirs(f.getParent(), FsPermission.getDefault());
		}
		String absolutePath = makeAbsoluteStripped(f).toString();
		// Write-only open that passes the permission bits as a short, plus replication, buffer
		// size and block size.
		OutputStreamWriter writer = (OutputStreamWriter) bdfsServer.open(absolutePath, BdfsServerAdaptor.OPEN_MODE_WO, permission.toShort(), replication, bufferSize, blockSize);
		if (DEBUG) LOG.debug("BDFS create successful for path:" + f.toString() + ", bufferSize:" + bufferSize + ", replication:" + replication + ", blockSize:" + blockSize);
		
		if (writer.enableEncryption()) {
			try {
				ExecuteCommand.BufinfoMappingInfo bufinfoMappingInfo = writer.getBufinfoMappingInfo();
				CipherSuite suite = CipherSuite.convert("AES/CTR/NoPadding");

				CryptoCodec codec = CryptoCodec.getInstance(localConf, suite);
				if (codec == null) 
					throw new IOException(new StringBuilder().append("No configuration found for the cipher suite ")
							.append(suite.getConfigSuffix()).append(" prefixed with ")
							.append("hadoop.security.crypto.codec.classes")
							.append(". Please see the example configuration ")
							.append("hadoop.security.crypto.codec.classes.EXAMPLECIPHERSUITE ")
							.append("at core-default.xml for details.").toString());

				KeyProvider.KeyVersion dek = getDEK(bufinfoMappingInfo);
				// Both offsets are 0 because the file is new, so the stream position and the CTR
				// counter both start at byte 0.
				CryptoOutputStream cryptoOut = new  CryptoOutputStream(new BdfsOutputStream(writer, 0L), 
						codec, dek.getMaterial(), bufinfoMappingInfo.fileEncryptionIV, 0L);
				return new FSDataOutputStream(cryptoOut, statistics);
			} catch (IOException e) {
				// The writer is released when its encryption cannot be set up.
				MountRegistrationHandler.getInstance().closeOutputStream(writer);
				throw e;
			}
		}
		else return new FSDataOutputStream(new BdfsOutputStream(writer, 0L), statistics);
	}

	@Override
	public FSDataOutputStream createNonRecursive(Path f, boolean overwrite, int bufferSize, short replication,
			long blockSize, Progressable progress) throws IOException {

		// Uses the default FsPermission and otherwise forwards every argument.
		return createNonRecursive(f, FsPermission.getDefault(), overwrite, bufferSize, replication, blockSize, progress);
	}

	@Override
	public FSDataOutputStream createNonRecursive(Path f, FsPermission permission, boolean overwrite, int bufferSize, short replication, long blockSize,
			Progressable progress) throws IOException {
		if (DEBUG) LOG.debug("BDFS createNonRecursive invoked with path:" + f.toString());
		return createInternal(f, permission, overwrite, bufferSize, replication, blockSize, progress, false);
	}

	@Override
	public FSDataOutputStream append(Path f, int bufferSize, Progressable progress) throws IOException {
		if (DEBUG) LOG.debug("BDFS append invoked with path:" + f.toString() + " bufferSize:" + bufferSize);
		FileStatus fstat;
		try {
			// A missing file is reported as a plain IOException rather than a
			// FileNotFoundException. The status is kept for its length.
			fstat = getFileStatus(f);
		} catch (FileNotFoundException e) {
			throw new IOException("No such file or directory: " + f.toString());
		}
		String absolutePath = makeAbsoluteStripped(f).toString();
		// Write-only open without permission or block arguments; the write position comes from the
		// current length below.
		OutputStreamWriter writer = (OutputStreamWriter) bdfsServer.open(absolutePath, BdfsServerAdaptor.OPEN_MODE_WO);
		if (DEBUG) LOG.debug("BDFS append successful for path:" + f.toString() + " bufferSize:" + bufferSize);
		
		if (writer.enableEncryption()) {
			try {
				ExecuteCommand.BufinfoMappingInfo bufinfoMappingInfo = writer.getBufinfoMappingInfo();
				CipherSuite suite = CipherSuite.convert("AES/CTR/NoPadding");

				CryptoCodec codec = CryptoCodec.getInstance(localConf, suite);
				if (codec == null) 
					throw new IOException(new StringBuilder().append("No configuration found for the cipher suite ")
							.append(suite.getConfigSuffix()).append(" prefixed with ")
							.append("hadoop.security.crypto.codec.classes")
							.append(". Please see the example configuration ")
							.append("hadoop.security.crypto.codec.classes.EXAMPLECIPHERSUITE ")
							.append("at core-default.xml for details.").toString());

				KeyProvider.KeyVersion dek = getDEK(bufinfoMappingInfo);
				// The current length is both the stream's starting position and the CTR offset, so
				// the keystream carries on from the file's end. For a 100-byte file, encryption
				// starts at counter offset 100.
				CryptoOutputStream cryptoOut = new  CryptoOutputStream(new BdfsOutputStream(writer, fstat.getLen()), 
						codec, dek.getMaterial(), bufinfoMappingInfo.fileEncryptionIV, fstat.getLen());
				return new FSDataOutputStream(cryptoOut, statistics);
			} catch (IOException e) {
				// Releases the writer through the registry before rethrowing, as create does.
				MountRegistrationHandler.getInstance().closeOutputStream(writer);
				throw e;
			}
		}
		else return new FSDataOutputStream(new BdfsOutputStream(writer, fstat.getLen()), statistics);
	}

	@Override
	public boolean rename(Path src, Path dst) throws IOException {
		if (DEBUG) LOG.debug("BDFS rename invoked with src:" + src.toString() + " dst" + dst.toString());
		// A missing source or an existing destination returns false rather than throwing. An
		// exception from the server rename itself still propagates.
		try {
			getFileStatus(src);
		} catch (FileNotFoundException e) {
			LOG.warn("source path does not exist: " + src.toString());
			return false;
		}
		try {
			getFileStatus(dst);
			LOG.warn("destination path already exists: " + dst.toString());
			return false;
		} catch (FileNotFoundException e) {
		}
		String absSrc = makeAbsoluteStripped (src).toString();
		String absDst = makeAbsoluteStripped (dst).toString();
		bdfsServer.rename(absSrc, absDst);
		if (DEBUG) LOG.debug("BDFS rename successful for src:" + src.toString() + " dst" + dst.toString());
		return true;
	}

	@Deprecated
	public boolean delete(Path f) throws IOException {
		return false;
	}

	public boolean delete(Path f, boolean recursive) throws IOException {
		if (DEBUG) LOG.debug("BDFS delete called, path:" + f.toString() + " recursive:" + (recursive ? "true" : "false"));
		// A missing path returns false; otherwise recursive chooses delete_dir and non-recursive
		// chooses delete.
		try {
			getFileStatus(f);
		} catch (FileNotFoundException e) {
			return false;
		}
		String absolutePath = makeAbsoluteStripped (f).toString();
		if (recursive) {
			bdfsServer.delete_dir(absolutePath);
		}
		else {
			bdfsServer.delete(absolutePath);
		}
		if (DEBUG) LOG.debug("BDFS delete successful, path:" + f.toString() + " recursive:" + (recursive ? "true" : "false"));
		return true;


	}

	/**
	 * Stored as given, with no qualification or existence check; makeAbsoluteStripped joins
	 * relative paths to it later.
	 */
	public void setWorkingDirectory(Path new_dir) {
		if (DEBUG) LOG.debug("BDFS setWorkingDirectory invoked with path:" + new_dir.toString());
		workingDir = new_dir;
	}

	public Path getWorkingDirectory() {
		return workingDir;
	}

	/**
	 * Returns true whenever the adaptor returns, so a failure shows up only as an exception.
	 */
	private boolean mkdirServerCall(Path f, FsPermission permission) throws IOException {
		String absolutePath = makeAbsoluteStripped (f).toString();
		bdfsServer.mkdirs(absolutePath, permission.toShort());
		return true;
	}

	/**
	 * Walks up from the path until it finds an existing ancestor, putting each missing level at
	 * the front so the list runs shallowest first. For example, if /a exists and /a/b/c is
	 * requested, the list is [/a/b, /a/b/c]. If the path already exists, nothing is sent. Any
	 * existing ancestor stops the walk, even a file.
	 */
	public boolean mkdirs(Path path, FsPermission permission) throws IOException {
		if (DEBUG) LOG.debug("BDFS mkdirs invoked with path:" + path.toString());
		Path pathLocal = path;
		boolean dirExists = false;
		List<Path> paths = new ArrayList<Path> (); 
		do {
			try{
				getFileStatus(pathLocal);
				dirExists = true;
			} catch (FileNotFoundException e) {

			}
			if (dirExists) break;
			paths.add(0,pathLocal);
			// The parent of the root is null, which ends the loop when no level exists.
			pathLocal = pathLocal.getParent();
		} while (pathLocal != null);

		for (int index = 0; index < paths.size(); index++) {
			mkdirServerCall(paths.get(index), permission);
		}

		if (DEBUG) LOG.debug("BDFS mkdirs successful for path:" + path.toString());
		return true;

	}

	public FileStatus getFileStatus(Path f) throws IOException {
		if (DEBUG) LOG.debug("BDFS getFileStatus invoked with path:" + f.toString());
		// The server's FileNotFoundException is rethrown with the caller's path in front of its
		// message.
		String absolutePath = makeAbsoluteStripped (f).toString();
		BdfsServerAdaptor.FileStatus bdfsFstat = null;
		try { 
			bdfsFstat = bdfsServer.getFileStatus(absolutePath);
		} catch (FileNotFoundException t) {
			throw new FileNotFoundException (f.toString() + "::" + t.getMessage());
		} 

		if (DEBUG) {
			LOG.debug("BDFS getFileStatus successful for path:" + f.toString());
		}

		// Zero fields from the server are replaced with local defaults: block size comes from
		// fs.bds.block.size or 256 MiB, and replication becomes 1.
		long blockSize = bdfsFstat.blockSize;
		if (blockSize == 0) blockSize = getDefaultBlkSize();

		short replication = bdfsFstat.replication;
		if (replication == 0) replication = DEFAULT_REPLICATION;

		FsPermission perm = null;
		// A permission of 0 is treated as unset and replaced with 0777 for directories or 0644 for
		// files.
		if (bdfsFstat.permission != 0) 
			perm = new FsPermission(bdfsFstat.permission);
		else
			perm = (bdfsFstat.isDir) ? new FsPermission((short)DEFAULT_DIR_PERM): new FsPermission((short)DEFAULT_FILE_PERM);

		String owner = null;
		// An empty owner or group is passed on as null.
		if (!bdfsFstat.owner.isEmpty()) owner = bdfsFstat.owner;

		String group = null;
		if (!bdfsFstat.group.isEmpty()) group = bdfsFstat.group;


		// The returned path is qualified with this file system's URI and working directory, so
		// callers get a full dtap path back rather than the bare server path.
		return new FileStatus(bdfsFstat.length, bdfsFstat.isDir, replication, blockSize, bdfsFstat.modTime, bdfsFstat.accessTime, perm, owner, group, makeAbsoluteStripped (f).makeQualified(getUri(), getWorkingDirectory()));

	}

	@Override
	public boolean setReplication(Path f, short replication) throws IOException {
		if (DEBUG) LOG.debug("BDFS setReplication invoked with path:" + f.toString() + ", value:" + replication);
		try {
			getFileStatus(f);
		} catch (FileNotFoundException e) {
			throw new FileNotFoundException("Path does not exist: " + f.toString());
		}
		String absolutePath = makeAbsoluteStripped (f).toString();
		bdfsServer.setReplication(absolutePath, replication);

		if (DEBUG) LOG.debug("BDFS setReplication successful for path: " + f.toString());

		return true;

	}

	/**
	 * Probes existence first, as setReplication does, then sends the permission as a short.
	 */
	public void setPermission(Path f, FsPermission permission) throws IOException {
		if (DEBUG) LOG.debug("BDFS setPermission invoked with path:" + f.toString() + ", permission:" + permission.toString());
		try {
			getFileStatus(f);
		} catch (FileNotFoundException e) {
			throw new FileNotFoundException("Path does not exist: " + f.toString());
		}
		String absolutePath = makeAbsoluteStripped (f).toString();
		bdfsServer.setPermission(absolutePath, permission.toShort());
		if (DEBUG) LOG.debug("BDFS setPermission successful for path:" + f.toString());
	}

	/**
	 * The user and group names are passed to the server exactly as given, including null values.
	 */
	public void setOwner(Path f, String username, String groupname) throws IOException {
		if (DEBUG) LOG.debug("BDFS setOwner invoked with path:" + f.toString() + ", username:" + username + ", groupname:" +groupname);
		try {
			getFileStatus(f);
		} catch (FileNotFoundException e) {
			throw new FileNotFoundException("Path does not exist: " + f.toString());
		}
		String absolutePath = makeAbsoluteStripped (f).toString();
		bdfsServer.setOwner(absolutePath, username, groupname);
		if (DEBUG) LOG.debug("BDFS setOwner successful for path:" + f.toString());
		return;
	}

	/**
	 * No local fallback here; the callers below catch the IOException and supply their own
	 * defaults.
	 */
	public FsServerDefaults getServerDefaults(Path f) throws IOException {
		if (DEBUG) LOG.debug("BDFS getServerDefaults invoked with path:" + f.toString());
		String absolutePath = makeAbsoluteStripped (f).toString();
		return bdfsServer.getServerDefaults(absolutePath);

	}

	@Override
	/**
	 * Return the number of bytes that large input files should be optimally be split into to minimize I/O time. 
	 * Falls back to the configured block size if the server defaults cannot be obtained.
	 */
	public long getDefaultBlockSize(Path f) {
		if (DEBUG) LOG.debug("BDFS getDefaultBlockSize invoked with path:" + f.toString());
		try {
			FsServerDefaults serverDefaults = getServerDefaults(f);
			return serverDefaults.getBlockSize();
		} catch (IOException e) {
			LOG.error("IOException while obtaining getServerDefaults for path:" + f.toString());
			LOG.error(e);
			return getDefaultBlkSize();
		}
	}

	/**
	 * @return The number of times each block of a file should be replicated. 
	 * Uses "dfs.replication" if configured, otherwise the server defaults.
	 */
	public short getDefaultReplication(Path f) {
		if (DEBUG) LOG.debug("BDFS getDefaultReplication invoked with path:" + f.toString());
		try {
			// -1 marks the key as absent. A configured value is cast to short and returned without
			// asking the server.
			short replication = (short) this.getConf().getInt("dfs.replication", -1);
			if (replication != -1) {
				return replication;
			}
			else {
				FsServerDefaults serverDefaults = getServerDefaults(f);
				return serverDefaults.getReplication();
			}
		} catch (IOException e) {
			LOG.error("IOException while obtaining getServerDefaults for path:" + f.toString());
			LOG.error(e);
			return DEFAULT_REPLICATION;
		}
	}


	private boolean isDirectory (FileStatus fstat) {
		return (fstat.isDir());
	}

	@Override
	public FileStatus[] listStatus(Path f) throws IOException {
		if (DEBUG) LOG.debug("BDFS listStatus invoked with path:" + f.toString());
		Set<FileStatus> status = new TreeSet<FileStatus>();
		FileStatus fstat = getFileStatus(f);		
		if (isDirectory(fstat)) {
			// The server returns names, and new Path(f, name) joins each name to the listed path.
			String contents[] = bdfsServer.listStatus(makeAbsoluteStripped (f).toString());
			for (int i=0; i < contents.length; i++) {
				FileStatus pathstatus = getFileStatus(new Path(f,contents[i]));
				status.add(pathstatus);
			}
		} else {
			status.add(fstat);
		}

		if (DEBUG) LOG.debug("BDFS listStatus successful for path:" + f.toString());

		return status.toArray(new FileStatus[0]);
	}

	private long getDefaultBlkSize () {
		// Falls back to DEFAULT_BLOCK_SIZE when fs.bds.block.size is not set.
		return getConf().getLong("fs.bds.block.size", DEFAULT_BLOCK_SIZE);
	}

	@Override 
	public BlockLocation[] getFileBlockLocations(FileStatus file, long start, long len) throws IOException {
		// A null FileStatus returns null rather than an empty array.
		if (file == null) {
			return null;
		}
		String filePath = makeAbsoluteStripped (file.getPath()).toString();
		// The server works out locations for the byte range from start to start + len.
		BlockLocation [] blkLocations = bdfsServer.getBlockLocations(filePath, start, len);
		if (DEBUG) LOG.debug("BDFS done setting block locations");
		return blkLocations;
	}

	// release the mount point held by this file system
	@Override
	public void close() throws IOException {
		// On a second call only this debug line runs; the mount point and stats writer are not
		// released again.
		if (isClosed) {
			LOG.debug("BDFS was already closed");
			return;
		}
		super.close();
		// The release result is only logged (and only when DEBUG is on); a false result does not
		// throw.
		boolean closeResult = MountRegistrationHandler.getInstance().closeMountPoint(bdfsServer);
		if (DEBUG) {
			if (closeResult) LOG.debug("BDFS successfully closed");
			else LOG.warn("BDFS close failed");
		}
		isClosed = true;
		// The stats writer is a shared singleton, so it is closed whenever this instance is closed
		// and stats are enabled.
		if (StatsLogWriter.isStatsEnabled()) {
			StatsLogWriter.getInstance().close();
		}
	}

	public boolean isFileClosed(Path src) throws IOException {
		if (DEBUG) LOG.debug("BDFS isFileClosed called, path:" + src.toString());
		String filePath = makeAbsoluteStripped(src).toString();
		return bdfsServer.isFileClosed(filePath);

	}
	@Override
	public Token<DelegationTokenIdentifier> getDelegationToken(String renewer) throws IOException {
		if (DEBUG) LOG.debug("BDFS getDelegationToken called, renewer:" + renewer);
		// A null renewer is sent as an empty string. The server may return a null token, which is
		// passed straight to the caller.
		if (renewer == null) renewer = "";
		Token<DelegationTokenIdentifier> token = bdfsServer.getDelegationToken(renewer);
		if (DEBUG) {
			if (token == null) {
				LOG.debug("BDFS getDelegationToken returns null");
			}
			else {
				LOG.debug("BDFS getDelegationToken successful; Token: " + token.toString());
				// Decoding the identifier happens only to log its fields when debugging.
				AbstractDelegationTokenIdentifier identifier = token.decodeIdentifier();
				StringBuilder buffer = new StringBuilder();
				buffer.append("owner=" + identifier.getOwner() + 
						", renewer=" + identifier.getRenewer() + 
						", realUser=" + identifier.getRealUser() + 
						", issueDate=" + identifier.getIssueDate() + 
						", maxDate=" + identifier.getMaxDate() + 
						", sequenceNumber=" + identifier.getSequenceNumber() + 
						", masterKeyId=" + identifier.getMasterKeyId());
				LOG.debug("Token detail: " + buffer.toString());
			}
		}
		return token;
	}

	/**
	 * Reads the same lazily cached settings as getDEK. It returns true when either provider
	 * setting is non-empty and does not contact any KMS.
	 */
	private boolean isBdfsEncryptionEnabled() {
		if (hadoopProviderUriStr == null) {
			hadoopProviderUriStr = localConf.getTrimmed(KEY_PROVIDER_PATH, "");
			if (DEBUG) {
				if (hadoopProviderUriStr.isEmpty())
					LOG.debug("Could not find uri with key [" + KEY_PROVIDER_PATH + "] to create a keyProvider !!");
				else
					LOG.debug("Find uri with key [" + KEY_PROVIDER_PATH + "] = " + hadoopProviderUriStr);
			}
		}

		if (hadoopProviderUriStr.isEmpty() && dfsProviderUriStr == null) {
			dfsProviderUriStr = localConf.getTrimmed(DFS_ENCRYPTION_KEY_PROVIDER_URI, "");

			if (DEBUG) {
				if (dfsProviderUriStr.isEmpty())
					LOG.debug("Could not find uri with key [" + DFS_ENCRYPTION_KEY_PROVIDER_URI + "] to create a keyProvider !!");
				else
					LOG.debug("Find uri with key [" + DFS_ENCRYPTION_KEY_PROVIDER_URI + "] = " + dfsProviderUriStr);
			}
		}
		if (!hadoopProviderUriStr.isEmpty()) return true;
		else if (!dfsProviderUriStr.isEmpty()) return true;
		else return false;
	}
	@Override
	public Path getTrashRoot(Path path) {
		if (DEBUG) LOG.debug("BDFS getTrashRoot called, path:" + path);
		// A null path, the root, or no configured key provider gives <home>/.Trash without asking
		// the server.
		if ((path == null) || (path.isRoot()) || !isBdfsEncryptionEnabled()) {
			return this.makeQualified(new Path(this.getHomeDirectory().toUri().getPath(), ".Trash"));
		}
		String parentSrc = path.getParent().toUri().getPath();
		try {
			// Asks for the encryption zone of the parent directory. For example, /ez1/dir/f in
			// zone /ez1 for user alice gives /ez1/.Trash/alice.
			String ez = bdfsServer.getEZForPath(parentSrc);
			if (ez != null) {
				return this.makeQualified(new Path(new Path(ez, FileSystem.TRASH_PREFIX), UserGroupInformation
						.getCurrentUser().getShortUserName()));
			}
		} catch (IOException e) {
			// A failed zone lookup is logged and falls through to the home trash directory.
			LOG.warn("Exception in checking the encryption zone for the path " + parentSrc + ". "
					+ e.getMessage());
		}
		return this.makeQualified(new Path(this.getHomeDirectory().toUri().getPath(), ".Trash"));
	}
	public static URI getBdfsUri(URI uri) {
		// Only a ":0" port is taken off the authority; the path keeps every character.
		String authority = uri.getAuthority();
		if (authority != null && authority.endsWith(":0")) {
			try {
				uri = new URI(uri.getScheme(), authority.substring(0, authority.length() - 2), uri.getPath(), uri.getQuery(), uri.getFragment());
				LOG.debug("Bdfs uri = " + uri.toString());
			} catch (URISyntaxException e) {
				// If rebuilding fails, the original URI is returned unchanged.
				LOG.error("Exception creating the URI");
				LOG.error(e);
			}
		}
		return uri;
	}
}
