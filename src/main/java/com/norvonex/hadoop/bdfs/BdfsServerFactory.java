/*
 * Each call builds a new BdfsServerMmap as the BdfsServerAdaptor implementation.
 */
package com.norvonex.hadoop.bdfs;

public class BdfsServerFactory {
	
	public static BdfsServerAdaptor createBdfsServer() {
	
		return new BdfsServerMmap();
	}	
}
