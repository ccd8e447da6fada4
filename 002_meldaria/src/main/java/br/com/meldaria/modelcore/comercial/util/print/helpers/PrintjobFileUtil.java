package br.com.meldaria.modelcore.comercial.util.print.helpers;

import br.com.meldaria.modelcore.comercial.util.print.model.PrintInfo;
import br.com.meldaria.modelcore.comercial.util.print.model.PrintJob;
import br.com.meldaria.sps.crypto.MD5Encryptor;

import com.meldaria.util.UIDGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.rmi.dgc.VMID;

import org.apache.commons.io.FileUtils;

/**
 * Classe utilitária contendo métodos que auxiliam 
 * em rotinas de manipulação de arquivos relacionados à
 * PrintJob.
 */
public class PrintjobFileUtil {
	/**
	 * Nome do diretorio (um subdiretório dentro do diretório do usuário) 
	 * para gravação de arquivos de impressão.
	 */
	private static final String SPS_FILES_DIR_NAME = "sps-files";
	
	/**
	 * Cria o nome do arquivo de impressão a partir de uma instância 
	 * do {@link PrintInfo}.
	 * 
	 * @param info A instância do {@link PrintInfo}
	 * @return O nome de arquivo criado.
	 */
	public static String createPrintJobFilename(PrintInfo info) {
		// The name is "<doc type description>-<MD5 of generated id + VMID>.<default extension>".
		// Combining a UID with a VMID gives a different name on each call, so each job gets its
		// own file. Doc type and doc taste must be set.
		String uidGen = UIDGenerator.getNextID();
		VMID vmid = new VMID();
		MD5Encryptor encryptor = new MD5Encryptor();
		String encrypt = encryptor.encrypt(uidGen + vmid.toString());
		String defaultFileExtension = info.getDocTaste().getDefaultFileExtension();
		String fileName = String.format("%s-%s.%s", info.getDocType().getDescription(), encrypt, defaultFileExtension);
		
		return fileName;
	}
	
	/**
	 * Cria o nome do arquivo de impressão a partir de uma instância 
	 * do {@link PrintJob}.
	 * 
	 * @param printJob A instância do {@link PrintJob}
	 * @return O nome de arquivo criado.
	 */
	public static String createPrintJobFilename(PrintJob printJob) {
		// Same naming scheme as the PrintInfo overload, so names from either source share one
		// format.
		String uidGen = UIDGenerator.getNextID();
		VMID vmid = new VMID();
		MD5Encryptor encryptor = new MD5Encryptor();
		String encrypt = encryptor.encrypt(uidGen + vmid.toString());
		String defaultFileExtension = printJob.getDocTaste().getDefaultFileExtension();
		String fileName = String.format("%s-%s.%s", printJob.getDocType().getDescription(), encrypt, defaultFileExtension);
		
		return fileName;
	}
	
	/**
	 * Cria um arquivo de impressão usando informações do {@link PrintJob}.
	 * 
	 * @param job A instância do {@link PrintJob}.
	 * @throws IOException Desde que ocorra algum erro ao criar o arquivo tendo
	 * como base o documento registrado dentro do {@link PrintJob}.
	 */
	public static void createPrintJobFile(PrintJob job) throws IOException {
		FileOutputStream fileOutputStream = null;		
		File printJobFilesDir = getPrintJobFilesDir();
		
		// Creates the directory on first use. An existing directory is fine, and the result is
		// ignored, so a failure only shows when the stream is opened.
		printJobFilesDir.mkdirs();		
		
		try {
			File jobFile = getPrintJobFile(job.getFileName());
			// A file with the same name is overwritten.
			fileOutputStream = new FileOutputStream(jobFile);
			fileOutputStream.write(job.getDocument(), 0, job.getDocument().length);
		} finally {
			if (fileOutputStream != null) {
				try {
					// A failed close is only printed, so it never replaces an exception thrown by
					// the write.
					fileOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Recupera o diretório de arquivos de impressão.
	 * 
	 * @return O diretório de arquivo de impressão.
	 */
	public static File getPrintJobFilesDir() {
		// The directory depends on user.home of the running JVM. Writing and reading only find the
		// same files when both run under the same user.
		String printJobFilesDirPath = System.getProperty("user.home") + File.separator + SPS_FILES_DIR_NAME;
		
		return new File(printJobFilesDirPath);
	}
	
	/**
	 * Recupera um arquivo de PrintJob a partir de um nome definido.
	 * 
	 * @param printJobFileName Nome do arquivo para recuperação.
	 * @return O arquivo a ser recuperado.
	 */
	public static File getPrintJobFile(String printJobFileName) {
		return new File(getPrintJobFilesDir().getAbsolutePath(), printJobFileName);
	}	
	
	/**
	 * Recupera um arquivo de PrintJob pela instância do {@link PrintJob}.
	 * 
	 * @param printJob A instância do {@link PrintJob}.
	 * @return O arquivo a ser recuperado.
	 */
	public static File getPrintJobFile(PrintJob printJob) {
		return getPrintJobFile(printJob.getFileName());
	}
	
	/**
	 * Carrega um arquivo de disco como um array de bytes a partir de
	 * uma instância do {@link PrintJob}.
	 * 
	 * @param printJob Uma instância de {@link PrintJob}.
	 * @return Um array de bytes contendo o arquivo de impressão.
	 * @throws IOException Desde que ocorra algum erro de I/O enquanto o arquivo é "lido".
	 */
	public static byte[] getPrintJobFileContent(PrintJob printJob) throws IOException {
		File printJobFile = getPrintJobFile(printJob);
		
		// The whole file is loaded into memory.
		return FileUtils.readFileToByteArray(printJobFile);
	}
}
