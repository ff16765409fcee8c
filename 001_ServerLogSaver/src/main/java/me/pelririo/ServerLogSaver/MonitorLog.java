/*
 * Archives the server log on a timer: each run checks whether the file at LogPath has content, and
 * if so writes it as a single entry into a timestamp-named zip under
 * plugins/ServerLogSaver/backups, then truncates the log. zipFile and clearLog share the static
 * LogPath, and zipping must finish before clearing, or unarchived lines would be lost.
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
	static public String LogPath = "server.log";
	private static byte[] buf = new byte[1024]; 
	
	@Override
	public void run() {
		try {
			// An IOException is printed here instead of leaving run, so the schedule continues.
			mainCollection();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void mainCollection() throws IOException {
		File DirPath = new File("plugins/ServerLogSaver/backups/");
		File LogFile = new File(LogPath);
		// The name comes from getLogName, so runs in different seconds produce separate zips.
		File BackupFile = new File(DirPath + "/" + getLogName() + ".zip");
		long LogSize = LogFile.length();
		// A missing or empty log has length 0, which skips both archiving and clearing, so no
		// empty zips appear.
		if (LogSize > 0) {
			zipFile(BackupFile);
			// Reached only after zipFile returns; if zipping throws, the log keeps its contents.
			clearLog();
		}
	}

	public static void copyFile(File sourceFile, File destFile)
			throws IOException {
		if (!destFile.exists()) {
			destFile.createNewFile();
		}

		FileChannel source = null;
		FileChannel destination = null;

		try {
			source = new FileInputStream(sourceFile).getChannel();
			destination = new FileOutputStream(destFile).getChannel();
			// Copies from position 0 through the source's current size.
			destination.transferFrom(source, 0, source.size());
		} finally {
			if (source != null) {
				source.close();
			}
			if (destination != null) {
				destination.close();
			}
		}
	}

	public static void zipFile(File BackupFile) throws IOException {
		try {
			// Zip with OutputStreams
			OutputStream thisOut = new FileOutputStream(BackupFile);
			BufferedOutputStream bufOut = new BufferedOutputStream(thisOut);
			ZipOutputStream zippy = new ZipOutputStream(bufOut);

			// Add the file as a zipEntry
			ZipEntry zipInput = new ZipEntry(LogPath);
			// The entry is named by LogPath itself, so a path there becomes a path inside the zip.
			zippy.putNextEntry(zipInput);
			FileInputStream in = new FileInputStream(new File(LogPath));
			
			// Write the contents to compress to zipped output
			int len;
			// read returns -1 at end of file, which ends the loop.
			while ((len = in.read(buf)) > 0) {
				zippy.write(buf, 0, len);
			}

			// Closing entry to allow opening other files
			zippy.closeEntry();

			// Close the output writers
			zippy.close();
			in.close();
		} catch (Error e) {
			System.err.println("[BananaLogArchive] Error archiving file!");

		} catch (IOException e) {
			throw e;
		}
	}

	public static String getLogName() {
		Date d = new Date();
		// Fields run from year down to second, so file names sort in time order.
		Format formatter = new SimpleDateFormat("yyyy_MM_dd_HH.mm.ss");
		return formatter.format(d);
	}

	public void clearLog() throws IOException {
		// FileWriter without append truncates the file, and the log is then empty.
		FileWriter outFile = new FileWriter(LogPath);
		PrintWriter out = new PrintWriter(outFile);

		// Write text to file
		out.print("");
		out.close();
	}
}
