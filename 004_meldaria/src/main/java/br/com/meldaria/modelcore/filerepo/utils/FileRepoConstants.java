/*
 * Shared constants for the file repository: the markers that frame serialized file info, the field
 * presentation codes, the legacy and record-archive keys and the temp upload location.
 */
package br.com.meldaria.modelcore.filerepo.utils;

import java.io.File;

public interface FileRepoConstants {

    String UPLOAD_FILE_DIR = File.separator + "uploading-file";
    /**
     * Read once when the interface initializes; it is null if the system property is unset.
     */
    String SERVER_TEMP_DIR = System.getProperty("jboss.server.temp.dir");
    String START_FILE_INFORMATION = "__start_fileinformation__";
    String END_FILE_INFORMATION = "__end_fileinformation__";

    String PATH_ARQUIVOS = "/Sistema/Arquivos";
    String SINGLE_FILE_TYPE = "A";
    String MULTI_FILE_TYPE = "M";

    String SINGLE_FILE_LEGACY_NAME = "LegacyFile";

    /* CHAVE USADA PARA IDENTIFICAR O ANEXO DO REGISTRO */
    String RECORD_ARCHIVE_TYPE = "__RECORD_ARCHIVE__";
    
}
