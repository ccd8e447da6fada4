/*
 * Wraps one Apache Commons Net FTPClient, which is logged in before any other method runs. The
 * factories and the public constructor fill address, port, user and password, decrypting the
 * password through PasswordFormat when asked. They then call the private connect(), which opens
 * the socket, logs in and caches the server's working directory. selectFolder and parentFolder
 * keep that cache in step. Listing, retrieving, renaming, deleting and uploading all act on the
 * server's current directory, and close ends the session.
 */
package br.com.meldaria.modelcore.util;

import com.meldaria.util.PasswordFormat;
import com.meldaria.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class FtpHelper
{
	/**
	 * Flags 34 are Pattern.DOTALL plus Pattern.CASE_INSENSITIVE. The first ":digits" in the host
	 * part gives the port, and the text before it gives the address.
	 */
	private static final Pattern regexPorta = Pattern.compile(":([0-9]+)", 34);
	private FTPClient ftpClient;
	private String usuario;
	private String senha;
	private String endereco;
	private int porta;
	private String workingDirectory;

	public static FtpHelper connect(String strConfig) throws Exception
	{
		return connect(strConfig, true);
	}

	/**
	 * Expects exactly one "@" and exactly one ":" after it, so an "@" or ":" inside the user or
	 * password is rejected. "srv:2121@bob:pw" gives address "srv", port 2121 and user "bob". If
	 * the host has no ":digits", mPorta.group throws IllegalStateException.
	 */
	public static FtpHelper connect(String strConfig, boolean senhaCriptografada) throws Exception
	{
		FtpHelper helper = new FtpHelper();

		String[] config = strConfig.split("@");

		if (config.length != 2)
		{
			throw new IllegalArgumentException("String de conexão fora do padrão. Verifique: " + strConfig);
		}

		String host = config[0];
		Matcher mPorta = regexPorta.matcher(host);

		mPorta.find();

		helper.porta = Integer.parseInt(mPorta.group(1));
		helper.endereco = host.substring(0, mPorta.start());
		String[] account = config[1].split(":");

		if (account.length != 2)
		{
			throw new IllegalArgumentException("String de conexão fora do padrão. Verifique: " + strConfig);
		}

		helper.usuario = account[0];
		if (senhaCriptografada)
			helper.senha = PasswordFormat.decryptSmtpPassword(account[1], false);
		else
			helper.senha = account[1];

		helper.connect();

		return helper;
	}
	
	/**
	 * Takes the parts directly, with no string parsing. The password is decrypted only when
	 * senhaCriptografada is true.
	 */
	public static FtpHelper connect(String endereco, int porta, String usuario, String senha, boolean senhaCriptografada) throws Exception
	{
		FtpHelper helper = new FtpHelper();
		
		helper.endereco = endereco;
		helper.porta = porta;
		helper.usuario = usuario;
		helper.senha = senhaCriptografada ? PasswordFormat.decryptSmtpPassword(senha, false) : senha;
		
		helper.connect();
		
		return helper;
	}

	private FtpHelper() {}

	/**
	 * Same format as connect(String, boolean), but both splits are checked before the port is
	 * read.
	 */
	public FtpHelper(String strConfig, boolean senhaCriptografada) throws Exception
	{
		String[] config = strConfig.split("@");

		if (config.length != 2)
		{
			throw new IllegalArgumentException("String de conexão fora do padrão. Verifique: " + strConfig);
		}

		String host = config[0];
		String[] account = config[1].split(":");

		if (account.length != 2)
		{
			throw new IllegalArgumentException("String de conexão fora do padrão. Verifique: " + strConfig);
		}

		Matcher mPorta = regexPorta.matcher(host);
		mPorta.find();

		porta = Integer.parseInt(mPorta.group(1));
		endereco = host.substring(0, mPorta.start());

		usuario = account[0];
		if (senhaCriptografada)
			senha = PasswordFormat.decryptSmtpPassword(account[1], false);
		else
			senha = account[1];

		connect();
	}

	/**
	 * Returns false when the directory printed after moving up equals the cached one, so callers
	 * can loop upward until false.
	 */
	public boolean parentFolder() throws Exception
	{
		ftpClient.changeToParentDirectory();
		
		String directory = ftpClient.printWorkingDirectory();
		boolean directoryChanged = false;
		if (!directory.equals(workingDirectory))
		{
			directoryChanged = true;
			workingDirectory = directory;
		}
		
		return directoryChanged;
	}

	public void selectFolder(String folderName) throws Exception
	{
		selectFolder(folderName, false);
	}

	/**
	 * Always starts from "/", so folderName is treated as absolute. Backslashes become slashes,
	 * and empty segments from "//" or a leading slash are skipped. Each segment gets its own cwd,
	 * so with createIfNotExist "a/b" is created one level at a time. When getEmptyAsNull yields
	 * null, the session stays at the root.
	 */
	public void selectFolder(String folderName, boolean createIfNotExist) throws Exception
	{
		folderName = StringUtils.getEmptyAsNull(folderName);

		ftpClient.cwd("/");

		if (folderName != null)
		{
			folderName = folderName.replaceAll("\\\\", "/");
			String[] folders = folderName.split("/");

			for (String folder : folders)
			{
				if (folder.trim().length() == 0)
					continue;

				ftpClient.cwd(folder);
				if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode()))
				{
					if (createIfNotExist)
					{
						ftpClient.makeDirectory(folder);
						ftpClient.cwd(folder);
					}
					else
					{
						throw new Exception("Pasta \"" + folderName + "\" não existe ou você não possui permissão para utilizá-la. Erro: "
								+ ftpClient.getReplyString());
					}
				}

				// Refreshed after each segment, so if a later segment throws, the cache still
				// matches where the server is.
				workingDirectory = ftpClient.printWorkingDirectory();
			}
		}
	}

	/**
	 * Order matters: the connect reply is checked before login, and the login reply before the
	 * directory is read. A refused socket is rethrown as IllegalStateException naming the address
	 * and port.
	 */
	private void connect() throws Exception
	{
		ftpClient = new FTPClient();

		try
		{
			ftpClient.connect(endereco, porta);
		}
		catch (ConnectException e)
		{
			e.printStackTrace();
			IllegalStateException error = new IllegalStateException("Não foi possível conectar ao servidor FTP: "+endereco+":"+porta);
			throw error;
		}

		if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode()))
		{
			throw new Exception("Não foi possível conectar no servidor: " + endereco + ":" + porta + ". Código erro: "
					+ ftpClient.getReplyCode());
		}

		ftpClient.login(usuario, senha);
		if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode()))
		{
			throw new Exception("Erro ao efetuar login no servidor. Código erro: " + ftpClient.getReplyCode());
		}

		workingDirectory = ftpClient.printWorkingDirectory();
	}

	public List<FTPFile> listFiles() throws Exception
	{
		return listFiles(null);
	}

	/**
	 * Keeps only entries whose isFile is true. The regex is matched case-insensitively with find,
	 * so "csv" selects "DATA.CSV". A null regex keeps every file.
	 */
	public List<FTPFile> listFiles(String regex) throws Exception
	{
		List<FTPFile> files = new ArrayList<FTPFile>();
		Pattern pattern = null;
		if (regex != null)
			pattern = Pattern.compile(regex, 34);

		FTPFile[] list = ftpClient.listFiles();

		for (FTPFile file : list)
		{
			if (file.isFile())
			{
				if (pattern == null)
				{
					files.add(file);
				}
				else
				{
					Matcher m = pattern.matcher(file.getName());
					if (m != null)
					{
						if (m.find())
							files.add(file);
					}
				}
			}
		}

		return files;
	}

	public String retrieveFileAsString(String fileName) throws Exception
	{
		// ISO-8859-1 maps each byte to one char, so any content converts without decoding errors.
		return new String(retrieveFileAsBytes(fileName), "ISO-8859-1");
	}
	
	public byte[] retrieveFileAsBytes(String fileName) throws Exception
	{
		ByteArrayOutputStream out = null;

		// Binary transfer type, so the bytes arrive unaltered; the whole file is held in memory.
		ftpClient.setFileType(2);

		try
		{
			out = new ByteArrayOutputStream();
			ftpClient.retrieveFile(fileName, out);
			return out.toByteArray();
		}
		finally
		{
			if (out != null)
			{
				out.close();
			}
		}
	}

	public void renameFile(String from, String to) throws Exception
	{
		ftpClient.rename(from, to);
		if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode()))
		{
			throw new Exception("Não foi possível renomear o arquivo \"" + from + "\" para \"" + to + "\". Erro: "	+ ftpClient.getReplyString());
		}
	}

	public void deleteFile(String pathFile) throws Exception
	{
		ftpClient.deleteFile(pathFile);
		if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode()))
		{
			throw new Exception("Não foi possível deletar o arquivo \"" + pathFile + "\". Erro: "	+ ftpClient.getReplyString());
		}
	}

	public void uploadFile(String content, String fileName) throws Exception
	{
		// getBytes uses the platform default charset.
		uploadFile(content.getBytes(), fileName);
	}
	
	public void uploadFile(byte[] content, String fileName) throws Exception
	{
		OutputStream ftpOut = null;

		try
		{
			ftpClient.setFileType(2);

			// A null stream means the server refused the transfer. The message then names the
			// current directory, or a separate message is thrown if even that directory cannot be
			// read.
			ftpOut = ftpClient.storeFileStream(fileName);
			if (ftpOut == null)
			{
				StringBuffer msg = new StringBuffer();
				msg.append("Não foi possível transferir o arquivo para \"{0}\".");
				if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode()))
				{
					msg.append(" Erro: ").append(ftpClient.getReplyString());
				}

				if (ftpClient.printWorkingDirectory() == null)
				{
					throw new Exception("Não foi possível acessar a pasta informada. Verifique a disponibilidade de acesso.");
				}
				
				throw new Exception(msg.toString().replace("{0}", ftpClient.printWorkingDirectory()));
			}
			ftpOut.write(content);
			ftpOut.flush();
			ftpOut.close();
			// While the data stream is in use, the last reply is the preliminary 150 to STOR.
			// completePendingCommand then reads the final transfer reply and has to run before any
			// further command on ftpClient.
			int errorCode = ftpClient.getReplyCode();
			if (errorCode != 150)
			{
				throw new Exception("Erro ao enviar arquivo. Código do erro: " + errorCode);
			}

			ftpClient.completePendingCommand();
		}
		finally
		{
			if (ftpOut != null)
			{
				ftpOut.close();
			}
		}
	}

	/**
	 * Disconnects without logging out. A second call does nothing once isConnected is false.
	 */
	public void close() throws Exception
	{
		if (ftpClient != null)
			if (ftpClient.isConnected())
				ftpClient.disconnect();
	}

	/**
	 * Null-tolerant form for finally blocks; it discards any exception from close.
	 */
	public static void close(FtpHelper ftp)
	{
		if (ftp != null)
		{
			try
			{
				ftp.close();
			}
			catch (Exception e)
			{
			}
		}
	}
}
