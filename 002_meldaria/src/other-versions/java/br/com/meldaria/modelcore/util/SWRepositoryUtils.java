/*
 * Finds the root folder of the file repository and resolves repository paths inside it.
 * getBaseFolder uses the configured folder, or falls back to ".sw_file_repository" in the user's
 * home directory when the parameter is empty or cannot be read. The folder is created if it does
 * not exist.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;

public class SWRepositoryUtils {
	
	public static File getBaseFolder(){
		File result = null;		
		
		String baseFolderParam = null;
		try
		{
			baseFolderParam = StringUtils.getEmptyAsNull((String)MGECoreParameter.getParameter("file.repository.base.folder"));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		if(baseFolderParam == null){
			baseFolderParam = System.getProperty("user.home");
			result = new File(baseFolderParam, ".sw_file_repository");
		} else {
			result = new File(baseFolderParam);
		}
		
		if(!result.exists()){
			result.mkdirs();
		}
		
		return result;
	}

	public static File getFile(String path) throws FileNotFoundException {
		if (path != null) {
			path = path.replace("Repo://", "");
		}
		File file = new File(getBaseFolder(), path);
		if (!file.exists()) {
			// A missing file raises a FileNotFoundException registered under code CORE_E01220 and
			// naming the full path.
			throw (FileNotFoundException) SKError.registry(TSLevel.ERROR, "CORE_E01220", new FileNotFoundException("Arquivo/Diretório não foi encontrado no repositório, ou não foi possível lê-lo no diretório: \n" + file.getPath()));
		}
		return file;
	}
}
