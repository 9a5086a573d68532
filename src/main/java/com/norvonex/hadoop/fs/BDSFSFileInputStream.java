/*
 * Hadoop input stream over a local file or device, read through a FileChannel. Sequential reads go
 * through the inner tracking stream, which adds each read count to the file system statistics,
 * while the outer class keeps its own position counter. Positioned reads go straight to the
 * channel and move neither that counter nor the statistics. setLogger must be called before
 * construction, since the constructor reads the static logger.
 */
package com.norvonex.hadoop.fs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.apache.commons.logging.Log;
import org.apache.hadoop.fs.FSInputStream;
import org.apache.hadoop.fs.FileSystem;

class BDSFSFileInputStream extends FSInputStream
{
    /**
     * Position reported by getPos; read and skip advance it, and seek sets it.
     */
    private long mPosition;
    private static Log mLOG;
    private boolean DEBUG = false;
    private BDSTrackingInputStream mInputStream;
    
   public BDSFSFileInputStream(File f, FileSystem.Statistics statistics) throws IOException
   {
	   if(mLOG.isDebugEnabled()){
		   DEBUG = true;
	   }
		  
       mInputStream = new BDSTrackingInputStream(f, statistics);
       
       if(DEBUG)
    	   mLOG.debug("BDSFSFileInputStream with file channel created");
   }

    public void seek(long pos) throws IOException
    {
        // Moving the shared channel makes the next sequential read start at pos, because the
        // tracking stream reads from the channel's current position.
        mInputStream.getChannel().position(pos);
        mPosition = pos;
    }

    static void setLogger(Log log){
    	mLOG = log;
    }
    
    public long getPos() throws IOException
    {
        return mPosition;
    }

    public boolean seekToNewSource(long targetPos) throws IOException
    {
        // Not support to seek to new source
        return false;
    }

    @Override
    public int available() throws IOException
    {
        return mInputStream.available();
    }

    @Override
    public void close() throws IOException
    {
        mInputStream.close();
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public int read() throws IOException
    {
        try
        {
            int value = mInputStream.read();
            // -1 marks end of stream and leaves the position unchanged.
            if (value >= 0)
            {
                this.mPosition++;
            }
            
            return value;
        }
        catch (IOException e)
        {
            throw e;
        }
    }

    @Override
    public int read(byte b[], int off, int len) throws IOException
    {
        try
        {
            int value = mInputStream.read(b, off, len);
            // Zero or -1 leave the counter alone; for example, reading 4096 bytes at position 100
            // makes it 4196.
            if (value > 0)
            {
                this.mPosition += value;
            }
            
            return value;
        }
        catch (IOException e)
        {
            throw e;
        }
    }
    
    public int read(long position, byte b[], int off, int len) throws IOException {
    	
    	if(DEBUG)
    		mLOG.debug("BDSFSFileInputStream read called. position:" + position + " offset:" + off + " length:" + len);
             	
    	ByteBuffer bb =  ByteBuffer.wrap(b, off, len);
		try {
			
			// This positional channel read leaves the channel position, mPosition and the
			// statistics unchanged, and returns -1 when position is at or past the end of the
			// file.
			return mInputStream.getChannel().read(bb, position);
			
		} catch (IOException e) {
			throw e;
		}
    }

    @Override
    public long skip(long n) throws IOException
    {
        long value = mInputStream.skip(n);
        // A negative n makes the inner skip return -1, so only a positive count moves the
        // position.
        if (value > 0)
        {
            mPosition += value;
        }
        
        return value;
    }
    
    private class BDSTrackingInputStream extends InputStream
    {

        private FileSystem.Statistics mStatistics;
        private FileChannel mFileChannel;
        private FileInputStream mFileStream;    
        /**
         * mCallerBuf and mByteBuffer remember the last caller array and its wrapper, so repeated
         * reads into the same array reuse one ByteBuffer.
         */
        private byte[] mCallerBuf = null;
        private byte[] mOneByteBuf = null;
        private ByteBuffer mByteBuffer = null;
        
        public BDSTrackingInputStream(File f, FileSystem.Statistics stats) throws IOException
        {
            mStatistics = stats;
            mFileStream = new FileInputStream(f);
            mFileChannel = mFileStream.getChannel();
            if(DEBUG)
            	mLOG.debug("BDSTrackingInputStream created");
        }
        
        
        @Override
        public int read() throws IOException
        {
	       if (mOneByteBuf == null) {
	         mOneByteBuf = new byte[1];
	       }
	       int result = read(mOneByteBuf);
	       if (result == 1) {
	         // Masking turns a signed byte into 0..255, so a 0xFF byte is not mistaken for the -1
	         // end marker.
	         return (mOneByteBuf[0]) & 0xff;
	       } else {
	         return -1;
	       }
        }
        
        @Override
        public int read(byte[] data) throws IOException
        {
     	   return read(data, 0, data.length);
        }
        
        @Override
        public int read(byte[] data, int offset, int length) throws IOException
        {        	
        	if(DEBUG)
        		mLOG.debug("BDSTrackingInputStream read called. offset:" + offset + " length:" + length);
        	
        	// The last test catches int overflow when offset plus length wraps negative.
        	if ((offset < 0) || (offset > data.length) || (length < 0) ||
       	           ((offset + length) > data.length) || (offset + length < 0)) {
       	         throw new IndexOutOfBoundsException();
       	}
        	
       	if (length == 0)
       	{
       		return 0;
       	}
        	
        	ByteBuffer byteBuffer = (mCallerBuf == data ? mByteBuffer : ByteBuffer.wrap(data));
        	// The limit is set before the position because a position beyond the limit is
        	// rejected; with offset 10 and length 20, the limit becomes 30 and the position 10, so
        	// at most 20 bytes are read.
        	byteBuffer.limit(Math.min(offset + length, byteBuffer.capacity()));
        	byteBuffer.position(offset);
         
        	mByteBuffer = byteBuffer;
        	mCallerBuf = data;
        	
        	int result = mFileChannel.read(byteBuffer);
         
        	// End of stream (-1) adds nothing to the statistics.
        	if (result != -1)
        	{
        		mStatistics.incrementBytesRead(result);
        	}
         
        	return result;
        }
        
        public FileChannel getChannel(){
            return mFileChannel;
        }
        
        @Override
        public void close() throws IOException
        {
            if (mFileStream != null)
            {
                mFileStream.close();
            }
        }
        
        @Override
        public int available() throws IOException
        {
        	return mFileStream.available();
        }
        
        @Override
        public long skip(long n) throws IOException
        {
        	// The skip is clamped to the bytes left: with size 1000, position 900 and n 500, the
        	// channel moves to 1000 and 100 is returned.
        	if (n > 0) {
        		long curPos = mFileChannel.position();
        		long fileLen = mFileChannel.size();
        		if (n+curPos > fileLen) {
        			n = fileLen - curPos;
        		}
        		mFileChannel.position(curPos+n);
        		return n;
        	}
        	// A negative n returns -1 and zero returns 0, without touching the channel.
        	return n < 0 ? -1 : 0;
        }
    }
    
    /*Performance testing code. Reads a device fully and reports bytes read and elapsed time.*/
    public static void main(String[] args) throws Exception {
    	
    	int bytesRead = -1;
    	int totalBytesRead = 0;
    	byte[] buffer = new byte[64 * 1024];
    	setLogger(FileSystem.LOG);
	   	BDSFSFileInputStream inputStream = new BDSFSFileInputStream(new File("/dev/bds_bio"), new FileSystem.Statistics(""));
	   	long startTime =  System.currentTimeMillis();
	   	while(true) {
	   		// InputStream's read(byte[]) calls read(b, 0, length), so each pass advances the
	   		// position and the statistics; the loop stops on -1.
	   		bytesRead = inputStream.read(buffer);
	   		if(bytesRead < 0){
	   			break;
	   		}else{
	   			totalBytesRead += bytesRead;
	   		}
	   	}
	   	
	   	inputStream.close();
		System.out.println("Total bytes read:" + totalBytesRead);
		System.out.println("Total time took:" + (System.currentTimeMillis() - startTime));
    }
    
}
