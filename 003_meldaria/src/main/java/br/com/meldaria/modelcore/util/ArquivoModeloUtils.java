package br.com.meldaria.modelcore.util;

import com.meldaria.util.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;

public class ArquivoModeloUtils {

    /**
     * Metodo estatico que retorna um objeto File correspondente ao arquivo modelo a partir do nome informado.
     */
    public static File getFile(String path) throws Exception {
        if (StringUtils.getEmptyAsNull(path) == null) {
            throw new IllegalArgumentException("Diretorio/Nome do arquivo modelo inválido.");
        }
        
        File file;
        
        String baseDirName = null;
        
        // The repository branch passes everything after the five-character "Repo:" prefix, so the
        // string handed over still begins with "//".
        if (path.startsWith("Repo://")) {
            try {
                file = SWRepositoryUtils.getFile(path.substring(5));
            } catch (FileNotFoundException ex) {
                throw new Exception("Não foi possível encontrar o arquivo de modelo '" + path
                        + "' no Repositório de Arquivos.");
            }
        } else {
            baseDirName = getDiretorioModelos();
            // Only the last path segment is kept, so directories given in path are ignored and the
            // file is looked up directly under the models directory.
            String fileName = getFileName(path);
            file = new File(baseDirName, fileName);
            
            if (!file.exists()) {
                throw new Exception("O arquivo modelo '" + file.getName()
                        + "' deve estar na pasta definida pelo parâmetro SERVDIRMOD, que neste caso é '" + baseDirName
                        + "'.");
            }
            
            if (!file.isFile()) {
                throw new Exception("O arquivo modelo " + file.getCanonicalPath() + " é uma pasta, verifique.");
            }
        }
        
        // This check applies to both branches and rejects zero-length files.
        if (file.length() <= 0) {
        	throw new Exception("O arquivo modelo " + file.getCanonicalPath() + " está vazio (sem conteúdo).");
        }

        return file;    	
    }

    /**
     * Metodo estatico que traz o diretorio onde esta localizado os modelos de arquivos
     */
    public static String getDiretorioModelos() throws Exception {
        // An empty parameter value is treated the same as a missing one.
        String baseDirName = StringUtils.getEmptyAsNull((String) MGECoreParameter
                .getParameter("os.diretorio.modelos"));
        if (baseDirName == null) {
            throw new Exception("Parâmetro SERVDIRMOD não informado.");
        }
        return baseDirName;
    }

    /**
     * Metodo estatico que retorna o nome do arquivo contido no path informado
     */
    public static String getFileName(String path) throws Exception {
        String fileName = StringUtils.normalizeFileName(path);
        // After normalization, "modelos/nota.jrxml" yields "nota.jrxml", while a path ending in
        // "/" yields an empty name and throws below.
        int index = fileName.lastIndexOf("/");
        if (index > -1) {
            fileName = fileName.substring(index + 1);
        }

        if (StringUtils.getEmptyAsNull(fileName) == null) {
            throw new IllegalArgumentException("Nome do arquivo modelo inválido.");
        }

        return fileName;
    }

}
