/*
 * Adapts BDSFileSystem to Hadoop's AbstractFileSystem API by delegating to a new instance. It uses
 * that file system's device scheme and does not require an authority in the URI.
 */
package com.norvonex.hadoop.fs;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.DelegateToFileSystem;

public class BdAbstractFS extends DelegateToFileSystem{
	 
	BdAbstractFS(URI theUri, Configuration conf)
             throws IOException, URISyntaxException {
		super(theUri, new BDSFileSystem(), conf,
		  BDSFileSystem.DEVICE_URI.getScheme(), false);
	}
}
