/*
 * Backs up the server log each time a timer fires, then empties it. If the log has content, it is
 * either zipped or copied into a file under the plugin's backups directory, named with the current
 * time. After that it is truncated, so the next run saves only new output. The zip choice is a
 * string given to the constructor.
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

public class MonitorLog extends TimerTask {
	public final Logger logger = Logger.getLogger("Minecraft");
	public static String LogPath = "server.log";
	/**
	 * Static 1024-byte chunk buffer that every instance's zipFile reads into.
	 */
	private static byte[] buf = new byte[1024];
	private String zipChoice;
	
	public MonitorLog(String passedzipChoice) {
		this.zipChoice = passedzipChoice;
	}
		
	@Override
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
	    File BackupZip = new File(DirPath + "/" + getLogName() + ".zip");
	    File BackupFile = new File(DirPath + "/" + getLogName() + ".log");
		// File.length returns 0 for a missing log, so a missing or empty log leads to no backup
		// and no clearing.
		long LogSize = LogFile.length();
		if (LogSize > 0) {
		    // Save Log where we can read it
	   		if ("true".equals(this.zipChoice)) {
				zipFile(BackupZip);
		    } else {
				copyFile(LogFile, BackupFile);
		    }
		    // And Clear Log
		    clearLog();
		}
	}

	public static void copyFile(File sourceFile, File destFile) throws IOException {
	    if(!destFile.exists()) {
	        destFile.createNewFile();
	    }

	    FileChannel source = null;
	    FileChannel destination = null;

	    try {
	        source = new FileInputStream(sourceFile).getChannel();
	        destination = new FileOutputStream(destFile).getChannel();
	        // Opening the FileOutputStream has already truncated the destination, and this copies
	        // source.size() bytes into it starting at position 0.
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
	
	public static void zipFile(File BackupFile) throws IOException {
	    try {
		    OutputStream thisOut = new FileOutputStream(BackupFile);
	        
		    BufferedOutputStream bufOut = new BufferedOutputStream(thisOut);
	        
	        ZipOutputStream zipFile = new ZipOutputStream(bufOut);
	        
	        // The entry is named after LogPath, so the archive holds one entry with the log's own
	        // name.
	        ZipEntry zipInput = new ZipEntry(LogPath);
	        zipFile.putNextEntry(zipInput);

	        FileInputStream in = new FileInputStream(new File(LogPath));
	        
	        int len;
          
	        // read returns -1 at end of file, which ends the loop.
	        while ((len = in.read(buf)) > 0) {
	        	zipFile.write(buf, 0, len);
	        }
            
            zipFile.closeEntry();
            zipFile.close();
            
            in.close();
            
	    } catch (Error e) {
	    	System.err.println("[ServerLogSaver] Backup Failed!");
	    } catch (IOException e) {
			throw e;
		}
	}
	
	public static String getLogName() {
	    Date d = new Date();
	    // The fixed-width, zero-padded fields mean backup names sort in time order.
	    Format formatter = new SimpleDateFormat("yyyy_MM_dd_HH.mm.ss");
	    return formatter.format(d);
	}
	public void clearLog() throws IOException {
		// FileWriter truncates the log, so the next check sees a zero length until more is logged.
		FileWriter outFile = new FileWriter(LogPath);
		PrintWriter out = new PrintWriter(outFile);
		out.print("");
		out.close();
	}
}
