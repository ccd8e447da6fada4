package br.com.meldaria.modelcore.util;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;

public class ArquivoModeloUtils {

	public static File getFile(String path) throws Exception {
		if (StringUtils.getEmptyAsNull(path) == null) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E02115",
					new IllegalArgumentException("Diretorio/Nome do arquivo modelo inválido."));
		}
		
		File file = null;
		String baseDirName = null;

		// This branch skips the exists and folder checks below and relies on SWRepositoryUtils
		// throwing FileNotFoundException for a missing file.
		if (path.startsWith("Repo://")) {
			try {
				file = SWRepositoryUtils.getFile(path.substring(5));
			} catch (FileNotFoundException ex) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02118",
						new Exception("Não foi possível encontrar o arquivo de modelo '" + path + "' no Repositório de Arquivos."));
			}
		} else {
			baseDirName = getDiretorioModelos();
			
			// Only the last path segment is kept, so any folders in the path are ignored and the
			// file is looked up directly under the base directory.
			String fileName = getFileName(path);

			file = new File(baseDirName, fileName);
			
			// Checked before isFile so that a missing file and a folder produce different
			// messages.
			if (!file.exists()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02117",
					new Exception("O arquivo modelo '" + file.getName() + "' deve estar na pasta definida pelo parâmetro SERVDIRMOD, que neste caso é '" + baseDirName + "'."));
			} 
			
			if (!file.isFile()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02116",
					new Exception("O arquivo modelo " + file.getCanonicalPath() + " é uma pasta, verifique."));
			}
		}
		
		// Applies to both branches, so an empty repository file is rejected as well.
		if (file.length() <= 0) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02119",
				new Exception("O arquivo modelo " + file.getCanonicalPath() + " está vazio (sem conteúdo)."));
		}
		
		return file;
	}

	public static String getDiretorioModelos() throws Exception {
		String baseDirName = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("os.diretorio.modelos"));
		if (baseDirName == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02120",
				new Exception("Parâmetro SERVDIRMOD não informado."));
		}
		
		return baseDirName;
	}
	
	public static String getFileName(String path) throws Exception {
		String fileName = StringUtils.normalizeFileName(path);
		// After normalizing, 'sub/modelo.doc' yields 'modelo.doc', while a path ending in '/'
		// yields an empty name and the error below.
		int index = fileName.lastIndexOf("/");
		if (index > -1) {
			fileName = fileName.substring(index + 1);
		}

		if (StringUtils.getEmptyAsNull(fileName) == null) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E02121",
					new IllegalArgumentException("Nome do arquivo modelo inválido."));
		}
		
		return fileName;
	}
}
