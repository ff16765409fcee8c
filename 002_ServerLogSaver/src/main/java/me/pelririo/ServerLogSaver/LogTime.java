/*
 * Timer task that backs up the log at LogPath whenever it holds anything, then empties it. The
 * Timer calls run, which hands off to mainCollection. mainCollection writes a zip or a plain copy,
 * named from customPrefix and the time formatted by getLogName, into the default backup folder or
 * saveLocation, then truncates the log so the next run sees only what was logged since. customTime
 * is static and set by the constructor, so the most recently built LogTime decides the pattern.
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
import java.util.TimerTask;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LogTime extends TimerTask{
	    public final Logger logger = Logger.getLogger("Minecraft");
	    
	    /**
	     * Resolved against the working directory; static, so all instances and zipFile read the
	     * same log.
	     */
	    public static String LogPath = "server.log";

		/**
		 * 1024-byte read buffer for zipFile; static like zipFile, so one buffer serves every
		 * instance.
		 */
		private static byte[] buf = new byte[1024];
	    
    	private boolean zipChoice;
    	private boolean messageChoice;
    	private boolean saveChoice;
    	private String saveLocation;
    	private String customPrefix;
    	/**
    	 * Static because the static getLogName reads it; each constructor call overwrites it for
    	 * all instances.
    	 */
    	private static String customTime;
    	
    	public LogTime( boolean passedzipChoice,
    					boolean passedmessageChoice,
    					boolean	passedsaveChoice,
    					String passedsaveLocation,
    					String	passedcustomPrefix,
    					String	passedcustomTime )
	    { 
		   zipChoice 		= passedzipChoice ;
		   messageChoice 	= passedmessageChoice;
		   saveChoice 		= passedsaveChoice;
		   saveLocation 	= passedsaveLocation;
		   customPrefix 	= passedcustomPrefix;
		   customTime	 	= passedcustomTime;
    	}
	    
    	
    	
    	/**
    	 * Timer entry point. Catching the IOException here and printing it keeps it from ending
    	 * the Timer's thread, so later runs still happen.
    	 */
    	public void run() {
    	    try {
				mainCollection();
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	
		public void mainCollection() throws IOException {
			
			File DirPath = new File("plugins/ServerLogSaver/backups/");
		    File LogFile = new File(LogPath);
		    
		    File BackupZip;
		    File BackupFile;
		    
		    // saveLocation is used only when saveChoice is true. File drops the trailing slash of
		    // DirPath, so joining with "/" gives a single separator.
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
		    
		    
		    // Length is 0 both for a missing log and an empty one, so either case skips the
		    // backup.
		    long LogSize = LogFile.length();
            
		    // clearLog leaves the log empty, so a run with nothing new logged backs up nothing.
		    if(LogSize > 0)
	            {
	            	
	            	if(zipChoice == true)
	                {	
	                    	zipFile(BackupZip);
	                }
	                else if(zipChoice == false)
	                {	
	                    	copyFile (LogFile, BackupFile);
	                }
	            	
	            	// Skipped when the copy or zip throws, so a failed backup keeps the log.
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
       * Creates destFile if needed, then copies every byte of sourceFile from position 0; the
       * FileOutputStream truncates an existing destination first. Both channels are closed in
       * finally even if the transfer throws.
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
	     * BackupFile is the archive to write; the data always comes from LogPath, read in
	     * buf-sized chunks. The one entry takes the LogPath string as its name. An IOException is
	     * rethrown, so mainCollection skips clearLog.
	     */
	    public static void zipFile(File BackupFile)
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
		   * Reads the clock on each call. A pattern without finer units, such as one with no
		   * minutes or seconds, can give two runs the same name, and the later backup then
		   * overwrites the earlier one.
		   */
		  public static String getLogName()
			{
			  	Date d = new Date();
			  	Format formatter = new SimpleDateFormat(customTime);
			  	return formatter.format(d);
			}
		    
		  /**
		   * Called only after the backup step returns. Closing the PrintWriter also closes the
		   * FileWriter under it.
		   */
		  public void clearLog() throws IOException
			{
			  // FileWriter truncates LogPath, which is left empty.
			  FileWriter outFile = new FileWriter(LogPath);
			  PrintWriter out = new PrintWriter(outFile);
			  out.print("");
			  out.close();
		    }
}
