// Replacement for br.com.meldaria.nfe.io.IODbUtils (the maker's NF-e library, not served by any registry).
package br.com.meldaria.nfe.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Content of the configuration folder's files ("sannfe.db_fs" mode). Here the folder is the file
 * system itself.
 */
public class IODbUtils {

	private static final IODbUtils INSTANCE = new IODbUtils();

	private IODbUtils() {
	}

	public static IODbUtils getInstance() {
		return INSTANCE;
	}

	public byte[] getContentFile(File file) throws IOException {
		if (!file.isFile()) {
			throw new FileNotFoundException(file.getPath());
		}
		return Files.readAllBytes(file.toPath());
	}

	/**
	 * The certificate's bytes; when the path given does not exist, the file of that name in the
	 * certificates folder.
	 */
	public byte[] getContentFilePfx(File file) throws IOException {
		if (file.isFile()) {
			return Files.readAllBytes(file.toPath());
		}
		File alt = new File(br.com.meldaria.nfe.SanNFe.getInstance().getConfigDir(),
				br.com.meldaria.nfe.ServerConfig.getInstance().getDiretorioCertificados() + File.separator + file.getName());
		return getContentFile(alt);
	}
}
