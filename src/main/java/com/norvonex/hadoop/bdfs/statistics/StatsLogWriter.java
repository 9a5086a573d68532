package com.norvonex.hadoop.bdfs.statistics;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.channels.FileLock;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This singleton class writes BDFS performance
 * statistics into specified file.
 *
 */
public final class StatsLogWriter
{
	private boolean DEBUG = false;
	private boolean initialized = false;
	/**
	 * Only isStatsEnabled sets this. getInstance refuses to hand out the writer until that method
	 * has returned true at least once.
	 */
	private static boolean STATS_ENABLED = false;
	private static int BUFFER_SIZE = 1024 * 1024;
	private static final short DATETIME_STR_LENGTH = 30;
	private static final String BDSETUP_DIRECTORY = "/tmp";
	private static SimpleDateFormat DATE_TIME_FORMATTER_WITH_MILLIS;
	private static final String CONFIG_FILENAME = "bdfs.properties";
    private static final Log LOG = LogFactory.getLog(StatsLogWriter.class);
    private static final String LOGFILEPROPNAME = "StatisticsLogFileName";
    
    private File logFile;
	private StringBuffer buffer;
    /**
     * The only singleton object of this class. Used for thread safe
     * lazy initialization.
     */
    private static final StatsLogWriter instance = new StatsLogWriter();
    
    private StatsLogWriter()
    {
    	if(LOG.isDebugEnabled()){
    		DEBUG = true;
    	}
    }

    /**
     * Initializes log file writer with properties read from config file.
     * Runs only once; later calls return immediately.
     *
     * @throws StatsException on error
     */
    private void initialize(){
    	try{
	    	if(initialized){
	    		return;
	    	}
	    	
	    	// This is set before the work below, so if initialization fails partway, later calls
	    	// return immediately and do not retry.
	    	initialized = true;
	    	
	    	if(DEBUG)
	    		LOG.debug("BDFS statistics are enabled");
	    	
	    	buffer = new StringBuffer(BUFFER_SIZE);
	    	//date time formatting with milliseconds for deep drill down stats
			DATE_TIME_FORMATTER_WITH_MILLIS = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss:SSS");	
			
	    	// The directory is /tmp/stats/BDFS. The false arguments below grant permissions to
	    	// everyone, not only the owner, so processes of other users can append to the same
	    	// log.
	    	File outputDir = new File(BDSETUP_DIRECTORY + File.separatorChar + "stats/BDFS");
			if (!outputDir.exists())
			{
				outputDir.mkdirs();
				if(DEBUG)
					LOG.debug(String.format("Successfully created %s directory", outputDir.getAbsolutePath()));
			}
			
			outputDir.setExecutable(true, false);
			outputDir.setReadable(true, false);
			outputDir.setWritable(true, false);
			
			Properties props = new Properties();
			// The config file is the same one isStatsEnabled checks for. Its StatisticsLogFileName
			// property names the log file inside the stats directory; only its last name element
			// is used, so the file stays there.
			loadProperties(new File(BDSETUP_DIRECTORY, CONFIG_FILENAME), props);
			
			String logFileName = props.getProperty(LOGFILEPROPNAME);
			logFile = new File(outputDir, new File(logFileName).getName());
			
			if (!logFile.exists())
			{
				logFile.createNewFile();
				// man chmod, 0666 is make it read and write by owner, groups and others
				Runtime.getRuntime().exec(new String[] {"chmod", "0666", logFile.getAbsolutePath()}); 
				
				if(DEBUG)
					LOG.debug(String.format("Successfully created %s log file", logFile.getAbsolutePath()));
			}
    	}catch(Throwable t){
    		if(DEBUG)
    			LOG.debug(t.toString());
    		// Any failure, including a missing config file, reaches the caller as StatsException.
    		throw new StatsException(t,  "Error when creating BDFS statistics log writer");
    	}
    }
    
    /**
     * 
     * Checks if statistics should be enabled by checking whether the config file exists.
     * 
     */
	public static boolean isStatsEnabled()
	{		
		// This is checked again on every call. The mere existence of /tmp/bdfs.properties turns
		// statistics on; its contents are not read here.
		File configFile = new File(BDSETUP_DIRECTORY, CONFIG_FILENAME);
		if(configFile.exists()){
			STATS_ENABLED = true;
		}else{
			STATS_ENABLED = false;
		}
		
		return STATS_ENABLED;
	}
    
    /**
     * Loads properties from specified file.
     *
     * @param file file to read properties from
     * @param props place to store properties
     * @throws IOException IO errors
     */
    private void loadProperties(File file, Properties props) throws IOException
    {
        InputStream fis = null;
        
        try
        {
            fis = new FileInputStream(file);
            Reader reader = new InputStreamReader(new BufferedInputStream(fis),"UTF-8");
            props.load(reader);
            reader.close();
           
            if(DEBUG)
            	LOG.debug(String.format("Successfully loaded properties from %s file", file.getAbsolutePath()));
        }
        catch (IOException e)
        {
            throw e;
        }
        finally
        {
            try
            {
                if (fis != null)
                {
                    fis.close();
                }
            }
            catch (Exception e)
            {
                // Do nothing
            }
        }
    }

    /**
     * Gets reference to singleton class.
     * @return Initialized loggin class instance.
     */
    public static synchronized StatsLogWriter getInstance() {
    	
    	if(!STATS_ENABLED)
    		throw new StatsException("BDFS statistics are not enabled");
    	
    	// getInstance is synchronized, so only one thread runs initialize at a time.
    	instance.initialize();
        
        return instance;
    }

    /**
     * Spins with Thread.yield until the exclusive lock on the whole file is granted, so appends
     * from separate processes do not interleave.
     */
    private synchronized FileLock getFileLock(FileOutputStream fileStream) throws Exception{
        FileLock fileLock = fileStream.getChannel().tryLock();
        while (fileLock == null){
            Thread.yield();
            fileLock = fileStream.getChannel().tryLock();
        }

        return fileLock;
    }
    
	/**
	 * Only flushes. The file is opened and closed on each flush, so the writer stays usable after
	 * close.
	 */
	public void close(){
        flushBuffer();
	}
	    
    private synchronized void flushBuffer(){
    	FileLock fileLock = null;
    	Writer logFileWriter = null;
        try
        {
            FileOutputStream logFileStream = new FileOutputStream(logFile, true);
            fileLock = getFileLock(logFileStream);
            logFileWriter = new OutputStreamWriter(logFileStream, "UTF-8");
            logFileWriter.write(this.buffer.toString());
            logFileWriter.flush();
            // The buffer is cleared only after a successful write. If the write fails, the text
            // stays for the next flush.
            buffer.setLength(0);
        }
        catch (Throwable t)
        {
            throw new StatsException(t, "Error when writing BDFS statistics log record");
        }
        finally
        {
            try
            {
                // The lock is released before the writer is closed, because closing the writer
                // also closes the channel the lock belongs to.
                if (fileLock != null)
                {
                    fileLock.release();
                }
                if (logFileWriter != null)
                {
                	logFileWriter.close();
                }
            }
            catch (IOException e)
            {
                throw new StatsException(e, "Error when releasing BDFS statistics log file lock");
            }
        }
    }
    
    /**
     * writeStatistics the BDFS call in file, if statistics enabled;
     * @param logRecord log message to write out
     */
	public void writeStatistics(String logRecord)
	{
        if (logRecord == null)
        {
            throw new IllegalArgumentException();
        }
        
        // Flushes first when the new line would not fit. The 30 is reserved for the timestamp and
        // the 2 for the tab and newline. Example: a buffer of 1048500 chars plus a 50-char record
        // gives 50+30+1048500+2 = 1048582, which is at least 1048576, so the buffer is flushed.
        if (logRecord.length() + DATETIME_STR_LENGTH + buffer.length() + 2 >= BUFFER_SIZE)
        {
        	flushBuffer();
        }
        
        // SimpleDateFormat is not thread safe, so formatting is serialized. The lock is the one
        // flushBuffer holds, so no record lands between a flush's copy and its clear. Each line is
        // timestamp, tab, record, newline.
        synchronized (this)
        {
        	String dateTimeStr = DATE_TIME_FORMATTER_WITH_MILLIS.format(new Date());
            buffer.append(dateTimeStr);
            buffer.append("\t");
            buffer.append(logRecord);
            buffer.append("\n");
        }
	}
}
