package br.com.meldaria.modelcore.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Envio de arquivos por FTP a um endere&ccedil;o no formato ftp://usuario:senha@servidor[:porta]/pasta
 * (sem usu&aacute;rio, o acesso &eacute; an&ocirc;nimo). A transfer&ecirc;ncia &eacute; bin&aacute;ria e em
 * modo passivo.
 */
public class FtpUtil {

	/**
	 * Envia o arquivo para a pasta do endere&ccedil;o, com o mesmo nome.
	 */
	public static void sendFile(String url, File file) throws Exception {
		URI uri = new URI(url.trim());
		FTPClient ftp = open(uri);
		try {
			String dir = uri.getPath();
			if (dir != null && !dir.isEmpty() && !"/".equals(dir) && !ftp.changeWorkingDirectory(dir)) {
				throw new IOException("Pasta não encontrada no servidor FTP: " + dir);
			}
			InputStream in = new FileInputStream(file);
			try {
				if (!ftp.storeFile(file.getName(), in)) {
					throw new IOException("Falha ao enviar o arquivo " + file.getName() + " por FTP: " + ftp.getReplyString());
				}
			} finally {
				in.close();
			}
		} finally {
			close(ftp);
		}
	}

	/**
	 * Conecta e autentica no endere&ccedil;o. Devolve false quando o endere&ccedil;o n&atilde;o foi
	 * informado; uma falha de conex&atilde;o ou de autentica&ccedil;&atilde;o &eacute; lan&ccedil;ada.
	 */
	public static boolean testFTP(String url) throws Exception {
		if (url == null || url.trim().isEmpty()) {
			return false;
		}
		close(open(new URI(url.trim())));
		return true;
	}

	private static FTPClient open(URI uri) throws IOException {
		FTPClient ftp = new FTPClient();
		ftp.connect(uri.getHost(), uri.getPort() > 0 ? uri.getPort() : FTP.DEFAULT_PORT);
		if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
			close(ftp);
			throw new IOException("Servidor FTP recusou a conexão: " + ftp.getReplyString());
		}

		String user = "anonymous";
		String password = "";
		String userInfo = uri.getRawUserInfo();
		if (userInfo != null) {
			int sep = userInfo.indexOf(':');
			user = URLDecoder.decode(sep < 0 ? userInfo : userInfo.substring(0, sep), "UTF-8");
			password = sep < 0 ? "" : URLDecoder.decode(userInfo.substring(sep + 1), "UTF-8");
		}
		if (!ftp.login(user, password)) {
			close(ftp);
			throw new IOException("Usuário ou senha do FTP inválidos.");
		}
		ftp.enterLocalPassiveMode();
		ftp.setFileType(FTP.BINARY_FILE_TYPE);
		return ftp;
	}

	private static void close(FTPClient ftp) {
		try {
			if (ftp.isConnected()) {
				ftp.logout();
				ftp.disconnect();
			}
		} catch (IOException ignored) {
		}
	}
}
