package com.norvonex.hadoop.bdfs;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.hadoop.fs.FileSystem;

/**
 * Singleton class to manage registered Mount Points/entries in the BDFS running
 * as Hadoop FileSystem. This class guarantees only one instance of every shared
 * resource registered with to this BDFS.
 *  
 *
 */
public class MountRegistrationHandler {

	// Singleton class start 	
	private static final MountRegistrationHandler instance = new MountRegistrationHandler();
	
	/**
	 * LOG is already assigned here, because instance field initializers run before the constructor
	 * body whatever their textual order.
	 */
	private MountRegistrationHandler()
	{
		if (LOG.isDebugEnabled()) {
			DEBUG = true;
		}
	}
	
	public static synchronized MountRegistrationHandler getInstance()
	{
		return instance;
	}
	//Singleton class End 

	private boolean DEBUG = false;

	//Logger
	private final Log LOG = Bdfs.LOG;

	// Identity hash maps, so that open streams are tracked by reference.
	private final Map<InputStreamReader, InputStreamReader> openInputStreams = new IdentityHashMap<InputStreamReader, InputStreamReader>();
	/**
	 * Identity maps track each stream object by reference, whatever its equals or hashCode.
	 */
	private final Map<OutputStreamWriter, OutputStreamWriter> openOutputStreams = new IdentityHashMap<OutputStreamWriter, OutputStreamWriter>();
	
	// This map ensures only one instance of every MountPoint/BdfsServerAdaptor is used per
	// uri authority. Value is a pair of BDFS server and attached reference count
	private Map<String, BdfsServerRef> bdfsServerMap = new HashMap<String, BdfsServerRef>();
	
	// Whether a shutdown of the file system is in progress
	private static boolean shutDownInProgress = false;
	
	// To maintain the reference count and BdfsServerAdaptor per URI 
	class BdfsServerRef {
		BdfsServerAdaptor bdfsServer;
		long reference;
	}	
	
	/**
	 * get an open mount point. 
	 * If the same shared resource is already registered, instead of creating 
	 * a new BdfsServerAdaptor, the current open mount point is used.
	 * 
	 * @param uri uri of the mount point
	 * @param stats file system statistics
	 * @return BdfsServerAdaptor 
	 * @throws IOException
	 */
	public synchronized BdfsServerAdaptor getMountPoint(URI uri, FileSystem.Statistics stats) throws IOException {
		String uriAddr = null;
		BdfsServerAdaptor bdfsAgentObject = null;
		BdfsServerRef bdfsAgentRcd = null;
        // The authority string is the only key, so URIs that differ only in path share one
        // adaptor.
        // closeMountPoint looks it up under getAuthority(), which is "" for a URI with none.
        uriAddr = uri.getAuthority() == null ? "" : uri.getAuthority();
		
        if (DEBUG) {
			LOG.debug("BDFS mount point registration called for:" + uriAddr);
		}
		
        	if (bdfsServerMap.containsKey(uriAddr)) {
        		bdfsAgentRcd = bdfsServerMap.get(uriAddr);
			bdfsAgentObject = bdfsAgentRcd.bdfsServer;
            	
        		// increment the reference count for new reference object
        		bdfsAgentRcd.reference = bdfsAgentRcd.reference + 1;
        		bdfsServerMap.put(uriAddr, bdfsAgentRcd);
		} else {
			// If Initialize throws, nothing is stored, and the next call for this authority tries
			// again.
			bdfsAgentObject = BdfsServerFactory.createBdfsServer();
			bdfsAgentObject.Initialize(uri, null, null, stats);

        		bdfsAgentRcd = new BdfsServerRef();
        		bdfsAgentRcd.bdfsServer = bdfsAgentObject;
        		bdfsAgentRcd.reference = 1;
        		bdfsServerMap.put(uriAddr, bdfsAgentRcd);
		}	
		
        if (bdfsAgentRcd != null) {
        		LOG.debug("Get MountPoint:" + uriAddr + ":" + bdfsAgentRcd.bdfsServer + ":" + bdfsAgentRcd.reference);
        	} else
        		LOG.debug("Get MountPoint failed");
        
		return bdfsAgentObject;
	}

	/**
	 * Closes an already opened mount point.
	 * 
	 * @param bdfsServerAdaptor object to be closed
	 * @throws IOException
	 */
	public synchronized boolean closeMountPoint(BdfsServerAdaptor bdfsServerAdaptor) throws IOException {

        if (DEBUG) {
        		LOG.debug("BDFS close mount point called for:"+ bdfsServerAdaptor);
        	}
		
		BdfsServerRef rcd = null;
		// Must yield the same string used as the key in getMountPoint, or the count is never
		// decremented.
		String uriAddr = bdfsServerAdaptor.getAuthority();

		// Only registered mount points are released
        	if (bdfsServerMap.containsKey(uriAddr)) {
        		rcd = bdfsServerMap.get(uriAddr);
        		// if only one instance is valid 
        		if (rcd.reference <= 1) {
        			// remove the registeration info only if the last reference is being
        			// closed.
        			bdfsServerMap.remove(uriAddr);
					bdfsServerAdaptor.close();
					if (Utils.isKubernetes()) {
			        	MountRegister.getInstance().closeMappedFile(bdfsServerAdaptor.getMmapFileIndex());
			        }
        		} else {
        			// reduce the reference count
        			rcd.reference = rcd.reference-1;
        			bdfsServerMap.put(uriAddr, rcd);
        		}
        	}

        	if (rcd != null) {
        		LOG.debug("Close MountPoint:" + uriAddr + ":" + rcd.bdfsServer + ":" + rcd.reference);
        	} else
        		LOG.error("Close MountPoint failed. "+ uriAddr);
        	
		// Returns true even for an unregistered adaptor; that case is only logged.
		return true;
	}

	/**
	 * Registers a new InputStream
	 * @param stream
	 *            input stream which is being opened
	 */
	public synchronized void registerInputStream(InputStreamReader stream)
			throws IOException {
		// With identity keys, this fires only when the same object is registered twice.
		if (openInputStreams.get(stream) != null) {
			throw new IOException(
					"Internal Error: InputStream with the same hash code exists");
		}
		openInputStreams.put(stream, stream);
	}

	/**
	 * Close the given input stream. Remove from open list.
	 * @param stream
	 *            input stream to be closed
	 */
	public synchronized void closeInputStream(InputStreamReader stream)
			throws IOException {
		// A stream that is not registered, including one already closed through here, is neither
		// closed nor reported.
		if (openInputStreams.get(stream) == null) {
			return;
		}

		try {
			stream.close();
		} finally {
			// Removal happens even when close throws, so a failing stream is never tracked again.
			openInputStreams.remove(stream);
		}
	}

	/**
	 * Registers a new OutputStream
	 * @param stream
	 *            output stream which is being opened
	 */
	public synchronized void registerOutputStream(OutputStreamWriter stream)
			throws IOException {
		if (openOutputStreams.get(stream) != null) {
			throw new IOException(
					"Internal Error: OutputStream with the same hash code exists");
		}
		openOutputStreams.put(stream, stream);
	}

	/**
	 * Close the given OutputStream. Remove from open list.
	 * @param stream
	 *            output stream which is being closed
	 */
	public synchronized void closeOutputStream(OutputStreamWriter stream)
			throws IOException {
		if (openOutputStreams.get(stream) == null) {
			return;
		}

		try {
			stream.close();
		} finally {
			openOutputStreams.remove(stream);
		}
	}

	/**
	 * Checks if a shutdown of the file system is in progress
	 * @return is shutdown in progress
	 */
	public static boolean isShutDownInProgress() {
		return shutDownInProgress;
	}

}
