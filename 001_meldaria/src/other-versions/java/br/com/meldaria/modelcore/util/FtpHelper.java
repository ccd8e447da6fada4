/*
 * Wraps an Apache Commons Net FTPClient for one server session: it parses a
 * "server:port@user:password" string or takes separate values, can decrypt the password with
 * PasswordFormat, then connects and logs in before the helper is handed back. The client and the
 * last known working folder are shared state that every operation relies on, so connect() must
 * have run first, which the factories and the public constructor ensure. Folder navigation,
 * listing, download, rename, delete and upload all act on the current server folder, and they
 * check FTP reply codes rather than exceptions to detect failures. Each failure is registered
 * through SKError.registry under its own CORE code and rethrown.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.PasswordFormat;
import com.meldaria.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class FtpHelper {

	/**
	 * Finds the first colon followed by digits in the host part; the text before it is the server
	 * and the digits are the port, e.g. servidor:21 gives servidor and 21.
	 */
	private static final Pattern regexPorta = Pattern.compile(":([0-9]+)", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	/**
	 * Created by connect(); every other method uses it and assumes connect() already ran.
	 */
	private FTPClient ftpClient;
	private String usuario;
	private String senha;
	private String endereco;
	private int porta;
	/**
	 * Last path read from the server, set by connect, selectFolder and parentFolder; parentFolder
	 * compares against it to tell whether the move happened.
	 */
	private String workingDirectory;

	/**
	 * Parses and connects, treating the password part as encrypted.
	 */
	public static FtpHelper connect(String strConfig) throws Exception {
		return connect(strConfig, true);
	}
	
	/**
	 * Parses "server:port@user:password", fills the fields, then connects and logs in. Because of
	 * split, a password containing @ or : produces extra parts and is rejected with CORE_E03129. A
	 * host part without :digits makes group(1) throw IllegalStateException, and a digit run too
	 * large for an int makes parseInt throw NumberFormatException.
	 */
	public static FtpHelper connect(String strConfig, boolean decrypt) throws Exception {
		FtpHelper helper = new FtpHelper();
		// Formato: "servidor:porta@usuario:senha"
		String[] config = strConfig.split("@");
		if (config.length != 2) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03129", new IllegalArgumentException("String de conexão fora do padrão. Verifique: "+config[0]));
		}

		String host = config[0];
		Matcher mPorta = regexPorta.matcher(host);
		mPorta.find();
		helper.porta = Integer.parseInt(mPorta.group(1));
		helper.endereco = host.substring(0, mPorta.start());

		String[] account = config[1].split(":");
		if (account.length != 2) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03129", new IllegalArgumentException("String de conexão fora do padrão. Verifique: "+config[0]));
		}

		helper.usuario = account[0];
		if (decrypt) {
			helper.senha = PasswordFormat.decryptSmtpPassword(account[1], false);
		} else {
			helper.senha = account[1];
		}

		// Connecting before returning means callers get either a logged-in helper or an exception.
		helper.connect();
		return helper;
	}

	/**
	 * Takes the parts already separated, so no format checks are made.
	 */
	public static FtpHelper connect(String endereco, int porta, String usuario, String senha, boolean decrypt) throws Exception {
		FtpHelper helper = new FtpHelper();
		helper.endereco = endereco;
		helper.porta = porta;
		helper.usuario = usuario;
		helper.senha = decrypt ? PasswordFormat.decryptSmtpPassword(senha, false) : senha;
		helper.connect();
		return helper;
	}
	
	/**
	 * Forces use of the factories or the parsing constructor, both of which fill the fields before
	 * connect().
	 */
	private FtpHelper() { }

	/**
	 * Parses the same way as connect(String, boolean), but checks the account part before the port
	 * and registers errors as CORE_E03130.
	 */
	public FtpHelper(String strConfig, boolean decrypt) throws Exception {
		// Formato: "servidor:porta@usuario:senha"
		String[] config = strConfig.split("@");
		if (config.length != 2) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03130", new IllegalArgumentException("String de conexão fora do padrão. Verifique: "+config[0]));
		}

		String host = config[0];
		String[] account = config[1].split(":");
		if (account.length != 2) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03130", new IllegalArgumentException("String de conexão fora do padrão. Verifique: "+config[0]));
		}

		Matcher mPorta = regexPorta.matcher(host);
		mPorta.find();
		porta = Integer.parseInt(mPorta.group(1));
		endereco = host.substring(0, mPorta.start());

		usuario = account[0];
		if (decrypt) {
			senha = PasswordFormat.decryptSmtpPassword(account[1], false);
		} else {
			senha = account[1];
		}

		connect();
	}

	/**
	 * Moves up one level and returns true only if the printed path differs from workingDirectory;
	 * when the server stays put, as it may at the root, it returns false and workingDirectory is
	 * unchanged.
	 */
	public boolean parentFolder() throws Exception {
		// Retorna true se alterou realmente a pasta atual
		ftpClient.changeToParentDirectory();
		String directory = ftpClient.printWorkingDirectory();
		boolean directoryChanged = false;
		if (!directory.equals(workingDirectory)) {
			directoryChanged = true;
			workingDirectory = directory;
		}
		return directoryChanged;
	}

	/**
	 * Navigates to folderName without creating missing folders.
	 */
	public void selectFolder(String folderName) throws Exception {
		selectFolder(folderName, false);
	}

	/**
	 * Always starts from the root, so folderName is treated as absolute. Backslashes become
	 * slashes and empty segments are skipped: \dados\entrada becomes /dados/entrada, splits into
	 * "", dados and entrada, and changes into dados and then into entrada.
	 */
	public void selectFolder(String folderName, boolean createIfNotExist) throws Exception {
		folderName = StringUtils.getEmptyAsNull(folderName);

		// Navega pasta a pasta a partir da raiz, aceitando tanto / quanto \ como separador
		ftpClient.cwd("/");

		if (folderName != null) {
			// The source literal is the regex for one literal backslash.
			folderName = folderName.replaceAll("\\\\", "/");
			String[] folders = folderName.split("/");
			for (String folder : folders) {
				if (folder.trim().length() == 0) {
					continue;
				}
				ftpClient.cwd(folder);
				// A failing cwd shows up in the reply code rather than as an exception, so the
				// code is checked after each segment.
				if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
					if (!createIfNotExist) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03131", new Exception("Pasta \""+folderName+"\" não existe ou você não possui permissão para utilizá-la. Erro: " + ftpClient.getReplyString()));
					} else {
						// Creates only this segment and enters it; earlier segments already exist,
						// so nested paths are built one level at a time.
						ftpClient.makeDirectory(folder);
						ftpClient.cwd(folder);
					}
				}
				// Updated after every segment, so if a later segment throws, workingDirectory
				// holds the last folder reached.
				workingDirectory = ftpClient.printWorkingDirectory();
			}
		}
	}

	/**
	 * Opens a new FTPClient on endereco:porta, checks the greeting, logs in and records the
	 * starting folder; a failed step throws before the next one runs.
	 */
	private void connect() throws Exception {
		ftpClient = new FTPClient();
		try {
			ftpClient.connect(endereco, porta);
		} catch (ConnectException e) {
			e.printStackTrace();
			IllegalStateException error = (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03132", new IllegalStateException("Não foi possível conectar ao servidor FTP: "+endereco+":"+porta));
			throw error;
		}

		// Caso a operação não tenha sido completada com sucesso, essa chamada irá gerar uma exception
		if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03133", new Exception("Não foi possível conectar no servidor: "+endereco+":"+porta+". Código erro: " + ftpClient.getReplyCode()));
		}

		// The boolean returned by login is not read; success is judged by the reply code checked
		// next.
		ftpClient.login(usuario, senha);

		if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03134", new Exception("Erro ao efetuar login no servidor. Código erro: " + ftpClient.getReplyCode()));
		}

		// Boolean.getBoolean reads a JVM system property and is true only when it is set to true,
		// ignoring case; passive mode then applies to later data transfers such as listings,
		// downloads and uploads.
		if (Boolean.getBoolean("snk.ftp.local_passive_mode")) {
			ftpClient.enterLocalPassiveMode();
		}

		// Pega a pasta atual
		workingDirectory = ftpClient.printWorkingDirectory();
	}

	/**
	 * Lists all regular files in the current folder.
	 */
	public List<FTPFile> listFiles() throws Exception {
		return listFiles(null);
	}

	/**
	 * Lists the current folder and keeps only entries for which isFile is true, so folders and
	 * links are dropped. With a regex, find is used case-insensitively, so a partial match is
	 * enough, e.g. \.xml$ keeps NOTA.XML.
	 */
	public List<FTPFile> listFiles(String regex) throws Exception {
		List<FTPFile> files = new ArrayList<FTPFile>();
		Pattern pattern = null;
		if (regex != null) {
			pattern = Pattern.compile(regex, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}

		FTPFile[] list = ftpClient.listFiles();
		for (FTPFile file : list) {
			if (file.isFile()) {
				if (pattern != null) {
					Matcher m = pattern.matcher(file.getName());
					if (m != null && m.find()) {
						files.add(file);
					}
				} else {
					files.add(file);
				}
			}
		}
		return files;
	}

	/**
	 * Decodes with ISO-8859-1, which maps every byte to one char, so any content decodes without
	 * error.
	 */
	public String retrieveFileAsString(String fileName) throws Exception {
		return new String(retrieveFileAsBytes(fileName), "ISO-8859-1");
	}
	
	public byte[] retrieveFileAsBytes(String fileName) throws Exception {
		ByteArrayOutputStream out = null;
		// Binary mode keeps the bytes exactly as stored, without line-ending conversion.
		ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
		try {
			out = new ByteArrayOutputStream();
			ftpClient.retrieveFile(fileName, out);
			
			return out.toByteArray();
		} finally {
			if (out != null) { out.close(); }
		}
	}

	/**
	 * Checks the reply code after the rename command and throws CORE_E03135 with the server's
	 * reply text when it is not a positive completion.
	 */
	public void renameFile(String from, String to) throws Exception {
		ftpClient.rename(from, to);
		if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03135", new Exception("Não foi possível renomear o arquivo \""+from+"\" para \""+to+"\". Erro: " + ftpClient.getReplyString()));
		}
	}
	
	/**
	 * Checks the reply code after the delete command and throws CORE_E03136 with the server's
	 * reply text on failure.
	 */
	public void deleteFile(String pathFile) throws Exception {
		ftpClient.deleteFile(pathFile);
		if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03136", new Exception("Não foi possível deletar o arquivo \""+pathFile+"\". Erro: " + ftpClient.getReplyString()));
		}
	}

	/**
	 * String.getBytes uses the platform default charset, which may differ from the ISO-8859-1 used
	 * by retrieveFileAsString.
	 */
	public void uploadFile(String content, String fileName) throws Exception {
		uploadFile(content.getBytes(), fileName);
	}
	
	/**
	 * Sends content to fileName in the current folder in binary mode, through the data stream that
	 * the store command opens.
	 */
	public void uploadFile(byte[] content, String fileName) throws Exception {
		OutputStream ftpOut = null;
		try {
			ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
			ftpOut = ftpClient.storeFileStream(fileName);

			// A null stream means the server refused the transfer; the message names the current
			// folder through the {0} placeholder, or CORE_E03138 is thrown when the folder cannot
			// even be read.
			if (ftpOut == null) {
				StringBuffer msg = new StringBuffer();
				msg.append("Não foi possível transferir o arquivo para \"{0}\".");
				if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
					msg.append(" Erro: ").append(ftpClient.getReplyString());
				}

				if (ftpClient.printWorkingDirectory() == null) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03138", new Exception("Não foi possível acessar a pasta informada. Verifique a disponibilidade de acesso."));
				}
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03137", new Exception(msg.toString().replace("{0}", ftpClient.printWorkingDirectory())));
			}

			ftpOut.write(content);
			ftpOut.flush();
			ftpOut.close();

			// Until completePendingCommand runs, the reply code is still the preliminary one from
			// the store command, so this check requires it to be 150 (FILE_STATUS_OK).
			int errorCode = ftpClient.getReplyCode();

			if (errorCode != FTPReply.FILE_STATUS_OK) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03139", new Exception("Erro ao enviar arquivo. Código do erro: "+errorCode));
			}

			// Reads the server's final reply for the transfer; it has to come after the stream is
			// closed, since the server sends that reply only when the data connection ends.
			ftpClient.completePendingCommand();

		} finally {
			if (ftpOut != null) {
				ftpOut.close();
			}
		}
	}

	/**
	 * Disconnects without sending a logout; on a helper never connected or already closed it does
	 * nothing.
	 */
	public void close() throws Exception {
		if (ftpClient != null && ftpClient.isConnected()) {
			ftpClient.disconnect();
		}
	}
	
	/**
	 * Null-tolerant close that swallows any exception, for use in finally blocks.
	 */
	public static void close(FtpHelper ftp) {
		if (ftp != null) {
			try {
				ftp.close();
			} catch (Exception ignored) {
			}
		}
	}

}
