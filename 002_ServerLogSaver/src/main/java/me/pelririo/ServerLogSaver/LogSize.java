/*
 * Backs up the log at LogPath once it reaches a size limit, then empties it. run measures the log
 * and, past the limit, writes either a zip (zipFile) or a plain copy (copyFile) into the default
 * backup folder or saveLocation. Each backup is named customPrefix plus the current time formatted
 * by getLogName. The constructor also sets the static customTime that getLogName reads, so the
 * pattern in use is the one from the most recently built LogSize.
 */
package me.pelririo.ServerLogSaver;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.channels.FileChannel;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LogSize {
	    public final Logger logger = Logger.getLogger("Minecraft");
	    
	    /**
	     * Relative path, resolved against the working directory; public and static, so every
	     * instance reads the same log and changing it redirects all of them.
	     */
	    public static String LogPath = "server.log";
	    
		/**
		 * Read buffer for zipFile, 1024 bytes per read, shared by every instance.
		 */
		private static byte[] buf = new byte[1024];
	    
    	private boolean zipChoice;
    	/**
    	 * Limit in kilobytes of 1024 bytes, compared against the floored size that run computes.
    	 */
    	private double maxlogSize;
    	private boolean messageChoice;
    	private boolean saveChoice;
    	private String saveLocation;
    	private String customPrefix;
    	/**
    	 * Static, so each new instance replaces the pattern getLogName uses everywhere; it must be
    	 * a valid SimpleDateFormat pattern or getLogName throws.
    	 */
    	private static String customTime;
    	
    	public LogSize( boolean  passedzipChoice,
    					double 	 passedmaxlogSize,
    					boolean	 passedmessageChoice,
    					boolean	 passedsaveChoice,
    					String	 passedsaveLocation,
    					String	 passedcustomPrefix,
    					String	 passedcustomTime )
	    { 
		   zipChoice 		= passedzipChoice ;
		   maxlogSize 		= passedmaxlogSize;
		   messageChoice 	= passedmessageChoice;
		   saveChoice 		= passedsaveChoice;
		   saveLocation 	= passedsaveLocation;
		   customPrefix 	= passedcustomPrefix;
		   customTime	 	= passedcustomTime;
    	}

		@SuppressWarnings("deprecation")
		public void run() throws IOException {
			
			File DirPath = new File("plugins/ServerLogSaver/backups/");
		    File LogFile = new File(LogPath);
		    
		    File BackupZip;
		    File BackupFile;
		    
		    // When saveChoice is false, saveLocation is ignored. File drops the trailing slash of
		    // DirPath, so joining with "/" gives one separator. Only one of the two names is
		    // written, chosen by zipChoice.
		    if(saveChoice == false)
		    {
		    	 BackupZip = new File(DirPath + "/" + customPrefix + getLogName() + ".zip");
		    	 BackupFile = new File(DirPath + "/" + customPrefix + getLogName()+ ".log");
		    }
		    else
		    {
		    	 BackupZip = new File(saveLocation + "/" + customPrefix + getLogName() + ".zip");
		    	 BackupFile = new File(saveLocation + "/" + customPrefix + getLogName()+ ".log");
		    }
		    
		    
		    // Integer division floors to whole kilobytes: 1,049,600 bytes gives 1025, which meets
		    // a maxlogSize of 1024, while 1023 bytes gives 0. A missing log has length 0.
		    long LogSize = LogFile.length();
		    LogSize = LogSize / 1024;
            
		    if(LogSize >= maxlogSize)
	            {
	            	
	            	if(zipChoice == true)
	                {
	                    	zipFile(BackupZip);
	                }
	                else if(zipChoice == false)
	                {
	                    	copyFile (LogFile, BackupFile);
	                }
	            	
	            	// Must follow the copy or zip, since both read LogPath. A failed copy or zip
	            	// throws, so the log is then kept.
	            	clearLog();	
	                
	                 if(messageChoice == true)
	                 {
	                     logger.info("+-------------------------------------+");
	                     logger.info("+        ServerLogSaver Backup        +");
	                     logger.info("+-------------------------------------+");
	                 }
	        }
    }
	    
	    
      /**
       * Copies the whole source, from position 0, into destFile. Opening the FileOutputStream
       * truncates an existing file, so a backup with the same name is overwritten. Both channels
       * are closed in finally even when transferFrom throws.
       */
      public static void copyFile(File sourceFile, File destFile) throws IOException {
    	    if(!destFile.exists()) {
    	        destFile.createNewFile();
    	    }

    	    FileChannel source = null;
    	    FileChannel destination = null;

    	    try {
    	        source = new FileInputStream(sourceFile).getChannel();
    	        destination = new FileOutputStream(destFile).getChannel();
    	        destination.transferFrom(source, 0, source.size());
    	    }
    	    finally {
    	        if(source != null) {
    	            source.close();
    	        }
    	        if(destination != null) {
    	            destination.close();
    	        }
    	    }
    	}
	    
	    /**
	     * BackupFile is the zip to create; the source is always LogPath, copied through buf until
	     * read returns no more bytes. The single entry is named with the LogPath string. An
	     * IOException reaches run, which then skips clearLog.
	     */
	    public void zipFile(File BackupFile)
		  throws IOException
		    {
			  try
				    {
				      OutputStream thisOut = new FileOutputStream(BackupFile);
				      BufferedOutputStream bufOut = new BufferedOutputStream(thisOut);

				      ZipOutputStream zipFile = new ZipOutputStream(bufOut);
				      ZipEntry zipInput = new ZipEntry(LogPath);
				      zipFile.putNextEntry(zipInput);

				      FileInputStream in = new FileInputStream(new File(LogPath));

				      int len;
				      while ((len = in.read(buf)) > 0) {
				        zipFile.write(buf, 0, len);
				      }

				      zipFile.closeEntry();
				      zipFile.close();
				      in.close();
				    }
				    catch (Error e)
				    {
				      System.err.println("[ServerLogSaver] Backup Failed!");
				    }
				    catch (IOException e)
				    {
				      throw e;
				    }
		    }
		  
		  /**
		   * Formats the clock at the moment of the call with customTime; run calls it once per
		   * name it builds.
		   */
		  public static String getLogName()
			{
			  	Date d = new Date();
			  	Format formatter = new SimpleDateFormat(customTime);
			  	return formatter.format(d);
			}
		    
		  /**
		   * Truncates the log, then println writes a line separator, so the file keeps only that;
		   * its size floors to 0 kilobytes at the next check.
		   */
		  public void clearLog() throws IOException
			{
			  FileWriter outFile = new FileWriter(LogPath);
			  PrintWriter out = new PrintWriter(outFile);
			  out.println("");
			  out.close();
		    }
}
