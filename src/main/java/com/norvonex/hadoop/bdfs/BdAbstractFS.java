/*
 * Adapts the Bdfs FileSystem to Hadoop's AbstractFileSystem API by delegating every call to a new
 * Bdfs instance. It also makes path checks stricter. checkPath accepts an absolute path that has
 * neither scheme nor authority. For any other path it compares scheme and authority, ignoring
 * case, with this filesystem's URI, after both URIs pass through Bdfs.getBdfsUri.
 */
package com.norvonex.hadoop.bdfs;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.DelegateToFileSystem;
import org.apache.hadoop.fs.InvalidPathException;
import org.apache.hadoop.fs.Path;

public class BdAbstractFS extends DelegateToFileSystem {

	/**
	 * Set once from LOG.isDebugEnabled() in the constructor, so a later change to the log level
	 * does not affect this instance.
	 */
	private boolean DEBUG = false;
	static final Log LOG = LogFactory.getLog(Bdfs.class);

	BdAbstractFS(URI theUri, Configuration conf) throws IOException,
			URISyntaxException {
		// The supported scheme comes from Bdfs.BDFS_URI, not from theUri. The final false tells
		// DelegateToFileSystem that an authority is not required.
		super(theUri, new Bdfs(), conf, Bdfs.BDFS_URI.getScheme(), false);

		if (LOG.isDebugEnabled()) {
			DEBUG = true;
		}

		if (DEBUG) {
			LOG.debug("BdAbstractFS called, URI:" + theUri);
		}
	}

	/**
	 * Checks that the given path belongs to this filesystem.
	 */

	@Override
	public void checkPath(Path path) {

		if (DEBUG) {
			LOG.debug("BdAbstractFS checkPath called, path:" + path);
		}

		URI uri = Bdfs.getBdfsUri(path.toUri());
		String thatScheme = uri.getScheme();
		String thatAuthority = uri.getAuthority();

		// Path without scheme and authority is valid
		if (thatScheme == null) {
			// A schemeless URI passes only when it also has no authority and an absolute path, so
			// "/a/b" returns and "a/b" throws.
			if (thatAuthority == null) {
				if (path.isUriPathAbsolute()) {
					return;
				}
				throw new InvalidPathException("relative paths not allowed:"
						+ path);
			}
			throw new InvalidPathException(
					"Path without scheme with non-null authority:" + path);
		}

		// Path is not checked with URI for case sensitivity.

		String thisScheme = Bdfs.getBdfsUri(this.getUri()).getScheme();
		String thisAuthority = Bdfs.getBdfsUri(this.getUri()).getAuthority();

		// Each side is compared only when this filesystem's value is non-null, so if this URI has
		// no authority, a path with any authority passes once the scheme matches.
		if ((thisScheme != null && !thisScheme.equalsIgnoreCase(thatScheme))
				|| (thisAuthority != null && !thisAuthority
						.equalsIgnoreCase(thatAuthority))) {
			throw new InvalidPathException("Wrong FS: " + path + ", expected: "
					+ Bdfs.getBdfsUri(this.getUri()));
		}

	}

}
