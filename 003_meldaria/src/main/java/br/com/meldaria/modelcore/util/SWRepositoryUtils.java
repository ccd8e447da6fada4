/*
 * Resolves files inside a repository folder: getBaseFolder takes the folder from the
 * "file.repository.base.folder" core parameter or a home-directory default and creates it when it
 * is absent. getFile then resolves a relative path against that folder and refuses any path that
 * doesn't exist or lies outside it.
 */
package br.com.meldaria.modelcore.util;

import com.meldaria.util.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class SWRepositoryUtils {
	
	public static File getBaseFolder() {
		File result = null;
		String baseFolderParam = null;
		
		try {
			baseFolderParam = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("file.repository.base.folder"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// A null parameter falls back to <user.home>/.sw_file_repository; this also happens when
		// the lookup threw.
		if(baseFolderParam == null) {
			baseFolderParam = System.getProperty("user.home");
			result = new File(baseFolderParam, ".sw_file_repository");
		} else {
			result = new File(baseFolderParam);
		}

		if(!result.exists()) {
			result.mkdirs();
		}
		
		return result;
	}

	public static File getFile(String path) throws FileNotFoundException {
		File baseFolder = getBaseFolder();
		File file = new File(baseFolder, path);
		if(!file.exists() || !isInsideFolder(baseFolder, file)) {
			throw new FileNotFoundException("Arquivo/Diretório não foi encontrado no repositório, ou não foi possível lê-lo.");
		}
		
		return file;
	}

	private static boolean isInsideFolder(File folder, File file) {
		try {
			String folderPath = folder.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			// Appending the separator stops a sibling such as /repo2/a from matching the base
			// /repo. The base itself still matches through equals, and canonical paths have any
			// ".." resolved before the compare.
			String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
			return filePath.equals(folderPath) || filePath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	
}
