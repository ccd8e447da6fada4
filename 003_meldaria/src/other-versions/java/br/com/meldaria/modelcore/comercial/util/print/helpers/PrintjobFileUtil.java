/*
 * Names, writes and reads back print job files in an "sps-files" directory under the running JVM's
 * user home. A name joins the document type description, the MD5Encryptor output for a fresh
 * random UUID plus a new VMID, and the format's default extension. createPrintJobFile writes a
 * job's bytes under its file name, and getPrintJobFileContent reads them back, so a job's file
 * name must be set before either call.
 */
package br.com.meldaria.modelcore.comercial.util.print.helpers;

import br.com.meldaria.modelcore.comercial.util.print.model.PrintInfo;
import br.com.meldaria.modelcore.comercial.util.print.model.PrintJob;
import br.com.meldaria.sps.crypto.MD5Encryptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.rmi.dgc.VMID;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

public class PrintjobFileUtil {

	private static final String SPS_FILES_DIR_NAME = "sps-files";

	/**
	 * Both overloads build the same pattern, from PrintInfo or from PrintJob; for example,
	 * description "NF" and extension "pdf" give "NF-<encrypted value>.pdf", and every call yields
	 * a new value.
	 */
	public static String createPrintJobFilename( PrintInfo info ) {
		UUID uuid = UUID.randomUUID();
		VMID vmid = new VMID();

		MD5Encryptor encryptor = new MD5Encryptor();
		String encrypt = encryptor.encrypt( uuid.toString() + vmid.toString() );

		String defaultFileExtension = info.getDocTaste().getDefaultFileExtension();
		String fileName = String.format( "%s-%s.%s", info.getDocType().getDescription(), encrypt, defaultFileExtension );

		return fileName;
	}

	public static String createPrintJobFilename( PrintJob printJob ) {
		UUID uuid = UUID.randomUUID();
		VMID vmid = new VMID();

		MD5Encryptor encryptor = new MD5Encryptor();
		String encrypt = encryptor.encrypt( uuid.toString() + vmid.toString() );

		String defaultFileExtension = printJob.getDocTaste().getDefaultFileExtension();
		String fileName = String.format( "%s-%s.%s", printJob.getDocType().getDescription(), encrypt, defaultFileExtension );

		return fileName;
	}

	public static void createPrintJobFile( PrintJob job ) throws IOException {
		FileOutputStream fileOutputStream = null;

		File printJobFilesDir = getPrintJobFilesDir();
		// The result of mkdirs is ignored; if the directory can't be created, FileOutputStream
		// fails with a FileNotFoundException, which is an IOException.
		printJobFilesDir.mkdirs();

		try {
			File jobFile = getPrintJobFile( job.getFileName() );
			// An existing file with the same name is truncated and overwritten.
			fileOutputStream = new FileOutputStream( jobFile );
			fileOutputStream.write( job.getDocument(), 0, job.getDocument().length );
		} finally {
			if ( fileOutputStream != null ) {
				// A failure while closing is printed and not rethrown, so it never replaces an
				// exception from the write.
				try {
					fileOutputStream.close();
				} catch ( IOException e ) {
					e.printStackTrace();
				}
			}
		}
	}

	public static File getPrintJobFilesDir() {
		// The path depends on the user.home of the current JVM, so the writer and the reader must
		// run with the same home to find the same file.
		String printJobFilesDirPath = System.getProperty( "user.home" ) + File.separator + SPS_FILES_DIR_NAME;
		return new File( printJobFilesDirPath );
	}

	public static File getPrintJobFile( String printJobFileName ) {
		return new File( getPrintJobFilesDir().getAbsolutePath(), printJobFileName);
	}

	public static File getPrintJobFile( PrintJob printJob ) {
		return getPrintJobFile( printJob.getFileName() );
	}

	/**
	 * Loads the whole file into memory; an absent file raises IOException.
	 */
	public static byte[] getPrintJobFileContent( PrintJob printJob ) throws IOException {
		File printJobFile = getPrintJobFile( printJob );
		return FileUtils.readFileToByteArray( printJobFile );
	}

}
