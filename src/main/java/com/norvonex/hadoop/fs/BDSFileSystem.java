package com.norvonex.hadoop.fs;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RawLocalFileSystem;
import org.apache.hadoop.hdfs.DFSClient;
import org.apache.hadoop.hdfs.protocol.DatanodeInfo;
import org.apache.hadoop.hdfs.protocol.HdfsConstants;
import org.apache.hadoop.hdfs.server.namenode.NameNode;
import org.apache.hadoop.security.UserGroupInformation;

public final class BDSFileSystem extends RawLocalFileSystem {
	private boolean DEBUG = false;
	
   // DeviceType specifies type of device.
   private enum DeviceType
   {
       CHARACTER, BLOCK, OTHER
   }
   
   static final URI DEVICE_URI = URI.create("device:///");

   // default to ~256 MB
   private final long DEFAULT_BLOCK_SIZE = 256 * 1024 * 1024;
   
   /**
    * Looked up through the process PATH. It must print the size in bytes as the first line of its
    * output.
    */
   private static final String SCRIPT_CHAR_DEVICE_SIZE = "get_chr_size";
   

   public BDSFileSystem(){
	   // This must run before any BDSFSFileInputStream is created, because its constructor
	   // dereferences the static logger.
	   BDSFSFileInputStream.setLogger(LOG);
	   
	   if(LOG.isDebugEnabled()){
		   DEBUG = true;
	   }
   }
   
   @Override
   public URI getUri()
   {
       return DEVICE_URI;
   }

   @Override
   public void initialize(URI uri, Configuration conf) throws IOException
   {
	   super.initialize(uri, conf);
   }
   
   private String getHost(String name)
   {
	   int colon = name.indexOf(":");
	   if(colon < 0)
	   {
		   return name;
	   }
	   
	   return name.substring(0, colon);
   }

   private DatanodeInfo[] getDataNodeReport(final InetSocketAddress nameNodeAddr) throws IOException
   {
	   // A new client is made for each report and is closed in finally, even when the report
	   // fails.
	   DFSClient dfs = new DFSClient(nameNodeAddr, getConf());

	   try
	   {
		   return dfs.datanodeReport(HdfsConstants.DatanodeReportType.ALL);
	   }
	   finally
	   {
		   dfs.close();
	   }
   }

   private String[] getDataNodeHosts() throws IOException
   {
	   DatanodeInfo[] dataNodeInfos = null;
	   
	   final InetSocketAddress nameNodeAddr = NameNode.getServiceAddress(getConf(), true);

	   try
	   {
		   // The report is first requested as remote user "hdfs". If that fails for any reason, it
		   // is retried as the current user, and a failure there propagates.
		   UserGroupInformation hdfsUser = UserGroupInformation.createRemoteUser("hdfs");
		   dataNodeInfos = hdfsUser.doAs(new PrivilegedExceptionAction<DatanodeInfo[]>() {
			   public DatanodeInfo[] run() throws Exception {
				   
				   return getDataNodeReport(nameNodeAddr);
			   }
		   });
	   }
	   catch (Exception e)
	   {
		   LOG.error(e);
		   dataNodeInfos = getDataNodeReport(nameNodeAddr);
	   }
	   
	   String[] dataNodeHosts = new String[dataNodeInfos.length];
	   
	   for(int index = 0; index < dataNodeInfos.length; index++)
	   {
		   String name = getHost(dataNodeInfos[index].getName());
		   dataNodeHosts[index] = name;
		   
		   if(DEBUG)
			   LOG.debug("BDSFileSystem data node host:" + name);
	   }

	   return dataNodeHosts;
   }
   
   /**
    * Gets the abstract path with its parent directory resolved to canonical form.
    *
    * @param file the abstract path name.
    */
	private File getCanonicalFile(File file) throws IOException{

		File canon;
	    if (file == null) 
	    {
	        throw new NullPointerException("File must not be null");
	    }
	    
	    if (file.getParent() == null) 
	    {
	        canon = file;
	    } 
	    else 
	    {
	        File canonDir = file.getParentFile().getCanonicalFile();
	        canon = new File(canonDir, file.getName());
	    }
	    return canon;
	}

   /**
    * Returns is the path associated with file or directory is a symbolic link or not.
    *
    * @param file the abstract path name.
    * @return true if path is symbolic link, else returns false.
    */
   private boolean isSymlink(File file) throws IOException 
   {
       File canon = getCanonicalFile(file);
       // The parent is already canonical here, so the two forms differ only when the last element
       // itself resolves somewhere else.
       return !((canon.getCanonicalFile()).equals(canon.getAbsoluteFile()));
   }
   
   /**
    * Executes the command or script and returns its output.
    *
    * @param cmd command/script to run on operating system.
    * @return  first line of output returned by the command.
    */
   private String execCommand(String ... cmd) throws IOException
   {   
       ProcessBuilder pb = new ProcessBuilder(cmd);
       // stderr is merged into stdout, so an error message can become the returned line.
       pb.redirectErrorStream(true);
       Process p = null;
       InputStream inputStream = null;
       
       try
       {
    	   p = pb.start();
           inputStream = p.getInputStream();
           BufferedReader rd = new BufferedReader(new InputStreamReader(new BufferedInputStream(inputStream)));
           // Only the first line is read, and no output yields "". The size parsers then throw
           // NumberFormatException on empty or non-numeric text.
           String output = rd.readLine();
           output = (output == null ? "" : output);
                        
           // ensure resources are released
           inputStream.close();
           p.waitFor();
           p.destroy();
           
           if(DEBUG)
        	   LOG.debug("BDSFileSystem execCommand return value:" + output);
           
           return output;
       }
       catch (Exception e)
       {
           LOG.error(e);
           // Checked exceptions other than IOException, such as InterruptedException from waitFor,
           // are wrapped.
           throw e instanceof IOException ? (IOException) e : new IOException(e); 
       }
       finally
       {
           try
           {
               try
               {
                   if (inputStream != null)
                       inputStream.close();
               }
               finally
               {
                   if (p != null)
                       p.destroy();
               }
           }
           catch (Throwable e1)
           {
               // cleanup failures must not hide the original result
           }
       }
   }

   /**
    * Returns device type of the flile. 
    *
    * @param f the abstract path name.
    * @return {@link DeviceType} of path provided.
    */
   private DeviceType getDeviceType(File f) throws IOException
   {
	   if(DEBUG)
		   LOG.debug("BDSFileSystem getting isBlockDevice for:" + f.getPath());
	   
       // Regular files, directories and hidden names count as OTHER without running ls.
       if(f.isDirectory() || f.isFile() || f.isHidden())
       {
    	   if(DEBUG)
    		   LOG.debug("BDSFileSystem returning isBlockDevice:false");
    	   
           return DeviceType.OTHER;
       }

       // Symlinks are fully resolved so that ls reports the type of the target; for the link
       // itself, ls -l shows 'l'.
       File input = isSymlink(f) ? getCanonicalFile(f).getCanonicalFile() : f;
       
       // explanation of output will be as follows
       // brw-rw---- 1 root disk 8, 0 Nov 12 16:19 /dev/sda
       // therefore we inspect the first char for recognizing file as block
       // device or character device

       String output = execCommand("/bin/ls", "-ld", input.getPath());
       
       DeviceType retValue;
       
       // The first character of ls -l output is the file type. Anything other than b or c,
       // including empty output, is OTHER.
       if (output.startsWith("b"))
       {
           retValue = DeviceType.BLOCK;
       }
       else if (output.startsWith("c"))
       {
           retValue = DeviceType.CHARACTER;
       }
       else
       {
           retValue = DeviceType.OTHER;
       }
       
       if(DEBUG)
    	   LOG.debug("BDSFileSystem returning isBlockDevice:" + retValue);
       
       return retValue;
   }

   /**
    * Returns size of block devices in bytes.
    *
    * @param f the abstract path name.
    * @return size of the device in bytes.
    */
   private long getBlockDeviceSize(File f) throws IOException
   {
	   if(DEBUG)
		   LOG.debug("BDSFileSystem getting block device size for:" + f.getPath());
	   
       String output = execCommand("blockdev","--getsize", f.getPath());
       
       // blockdev --getsize reports 512-byte sectors, e.g. 2097152 sectors * 512 = 1073741824
       // bytes.
       long retValue = Long.parseLong(output) * 512;
       
       if(DEBUG)
    	   LOG.debug("BDSFileSystem block device size is:" + retValue);
       
       return retValue;
   }

   /**
    * Returns size of character devices in bytes.
    *
    * @param f the abstract path name.
    * @return size of the device in bytes.
    */
   private long getCharDeviceSize(File f) throws IOException
   {
	   if(DEBUG)
		   LOG.debug("BDSFileSystem getting character device size for:" + f.getPath());
	   
       String output = execCommand(SCRIPT_CHAR_DEVICE_SIZE, f.getPath());
       long retValue = Long.parseLong(output);
       
       if(DEBUG)
    	   LOG.debug("BDSFileSystem character device size is:" + retValue);
       
       return retValue;
   }

   /**
    * Returns size of device.
    *
    * @param devType the device type.
    * @param f the abstract path name.
    * @return size of the device in bytes.
    */
   private long getDeviceSize(DeviceType devType, File f) throws IOException
   {
       if (devType == DeviceType.BLOCK)
       {
           return getBlockDeviceSize(f);
       }
       else if(devType == DeviceType.CHARACTER)
       {
           return getCharDeviceSize(f);
       }
       else
       {
           throw new IOException("BDSFileSystem file "+ f +" type is not supported.");
       }
   }
   
   @Override
	public FileStatus getFileStatus(Path f) 
		      throws IOException 
   {
	   if(DEBUG)
		   LOG.debug("BDSFileSystem getFileStatus method called:" + f);
	   
       File path = pathToFile(f);
       if (path.exists()) 
       {
           DeviceType devType = getDeviceType(path);
           if(devType == DeviceType.BLOCK || devType == DeviceType.CHARACTER)
           {
        	   // Devices use fs.bds.block.size, while other paths use the RawLocalFileSystem
        	   // default block size.
        	   return new BDSFileStatus(getDeviceSize(devType, path), path, getDefaultBlkSize(), this);
           }
           else
           {
        	   return new BDSFileStatus(path.length(), path, getDefaultBlockSize(), this);
           }
       }
       else 
       {
           throw new FileNotFoundException("BDSFileSystem file "+ f +" does not exist.");
       }
   }
	
   private long getDefaultBlkSize()
   {
	   return getConf().getLong("fs.bds.block.size", DEFAULT_BLOCK_SIZE);
   } 
   
   
    @Override
    public Path getInitialWorkingDirectory()
    {
        return null;
    }

    /**
     * Gets a list of the data MACHINES containing copies of the requested data.
     * One BlockLocation is returned per block-size chunk of the requested
     * range, each listing the host MACHINES of all the data nodes.
     */
    @Override
    public BlockLocation[] getFileBlockLocations(FileStatus file, long start, long len)
            throws IOException {

        if (file == null)
        {
            return null;
        }
        
        // Only statuses built by this class get synthetic locations; any other status goes to the
        // parent class.
        if(file.getClass() != BDSFileStatus.class){
        	return super.getFileBlockLocations(file ,start, len);
        }

        ArrayList<BlockLocation> list = new ArrayList<BlockLocation>();
        long blockSize = getDefaultBlkSize();
        
        long blockStart = start;
        
        // Asks the NameNode for the data node list on every call.
        String[] dataNodeHosts = getDataNodeHosts();
        
        // Splits the range into block-size chunks starting at start, with a shorter last chunk.
        // Example: len 600 MiB and block 256 MiB give lengths 256, 256 and 88 MiB. A len of 0 or
        // less gives an empty array.
        for(long length = len; length > 0; length-=blockSize)
        {
        	list.add(new BlockLocation(null, dataNodeHosts, blockStart, ((length < blockSize)?length:blockSize)));
        	blockStart += blockSize;
        }
        
        if(DEBUG)
        	LOG.debug("BDSFileSystem setting block locations");
        
        return list.toArray(new BlockLocation[list.size()]);
    }
    
    public FSDataInputStream open(
			Path f, int bufferSize) throws IOException {
    	if(DEBUG)
    		LOG.debug("BDSFileSystem opening input stream:" + f);
    	
    	return new FSDataInputStream(new BDSFSFileInputStream(pathToFile(f),
		                            statistics));
	}

    static class BDSFileStatus extends FileStatus
    {
        BDSFileStatus(long length, File f, long defaultBlockSize, FileSystem fs) throws IOException
        {
            super(length, f.isDirectory(), 1, defaultBlockSize, f.lastModified(),
                                 new Path(f.getPath()).makeQualified(fs.getUri(), null));
        }
    }
    
    public static void main(String[] args) throws Exception{
    	
    	Configuration conf = new Configuration();
    	// Maps the "device" scheme to this class so that FileSystem.get can resolve the URI.
    	conf.setClass("fs.device.impl", BDSFileSystem.class, FileSystem.class);
    	
    	URI uri = URI.create("device://test");
    	FileSystem fs = FileSystem.get(uri, conf);
    	
    	System.out.println(fs.getClass().getName());
    }
}
