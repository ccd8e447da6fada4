/*
 * Locates a file repository folder on disk and resolves repository names to files inside it.
 * getFile calls getBaseFolder on every lookup, so the folder is re-read from the core parameter
 * and created if absent each time, and isInsideFolder then confirms that the resolved file lies
 * under that folder.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class SWRepositoryUtils {
    public SWRepositoryUtils() {
    }

    public static File getBaseFolder() {
        File baseFolder = null;
        String baseFolderParam = null;

        try {
            baseFolderParam = StringUtils.getEmptyAsNull((String)MGECoreParameter.getParameter("file.repository.base.folder"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // When the parameter lookup throws or leaves null, the folder falls back to
        // .sw_file_repository under the user's home directory.
        if (baseFolderParam == null) {
            baseFolderParam = System.getProperty("user.home");
            baseFolder = new File(baseFolderParam, ".sw_file_repository");
        } else {
            baseFolder = new File(baseFolderParam);
        }

        if (!baseFolder.exists()) {
            baseFolder.mkdirs();
        }

        return baseFolder;
    }

    public static File getFile(String fileName) throws FileNotFoundException {
        if (fileName != null) {
            fileName = fileName.replace("Repo://", "");
        }

        File baseFolder = getBaseFolder();
        File file = new File(baseFolder, fileName);
        // Existence is checked first; a name that exists but resolves outside the base folder
        // raises the same registered FileNotFoundException.
        if (!file.exists() || !isInsideFolder(baseFolder, file)) {
            throw (FileNotFoundException)SKError.registry(TSLevel.ERROR, "CORE_E01220", new FileNotFoundException("Arquivo/Diretório não foi encontrado no repositório, ou não foi possível lê-lo."));
        } else {
            return file;
        }
    }

    private static boolean isInsideFolder(File folder, File file) {
        try {
            String folderPath = folder.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // Canonical paths resolve .. segments and symbolic links, and the trailing separator
            // keeps a sibling such as /data/repo2 from matching the base /data/repo. Any
            // IOException counts as outside.
            String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
            return filePath.equals(folderPath) || filePath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }
}
