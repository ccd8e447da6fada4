/*
 * Reads, writes and locates repository files for entity fields. File metadata is stored in a
 * binary column as JSON wrapped between a start marker and an end marker.
 * getStringFileInfoFromStream and convertJsonToFilesInfo unpack it, convertFilesInfoToFilesByte
 * packs it, and older single-object JSON is accepted as a legacy file. Path helpers resolve the
 * temp upload folder and per-instance repository folders. Download URLs come either from a
 * FileInfo's path and internal name or from the table, primary keys and field, and are then
 * prefixed with the configured external address.
 */
package br.com.meldaria.modelcore.filerepo.utils;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.filerepo.dto.FileInfo;
import br.com.meldaria.modelcore.helper.AnexoSistemaHelper;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.UIDGenerator;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class FileRepoUtils {

    private static final Logger log = Logger.getLogger(FileRepoUtils.class);

    public static Collection<FileInfo> getFilesInfoFromStream(final ResultSet rs, final String fieldName) throws Exception {
        return convertJsonToFilesInfo(getStringFileInfoFromStream(rs, fieldName));
    }

    /**
     * Joins the file name, "_" and a fresh ID from UIDGenerator, hashes that string with MD5 and
     * hex-encodes the bytes of the hash string. The fresh ID means the same name uploaded twice
     * gets different internal names.
     */
    public static String generateInternalName(final String fileName) throws Exception {
        return StringUtils.toHexString(StringUtils.toMD5(StringUtils.joinElements(new String[] {fileName, "_", UIDGenerator.getNextID()})).getBytes());
    }

    /**
     * Returns only the JSON between the markers. It returns null when the column is null, empty or
     * does not start with the start marker.
     */
    public static String getStringFileInfoFromStream(final ResultSet rs, final String fieldName) throws Exception {
        InputStream is = null;
        try {
            is = rs.getBinaryStream(fieldName);
            if (is == null) {
                return null;
            }
            final StringBuffer buf = new StringBuffer();
            // Each chunk is decoded with the platform default charset, the same charset getBytes()
            // uses in convertFilesInfoToFilesByte.
            final byte[] b = new byte[2048];
            boolean hasFileInfo = false;
            while (is.read(b) > 0) {
                buf.append(new String(b));
                // 25 is the length of START_FILE_INFORMATION. This check runs only on the first
                // chunk, and stripping the marker leaves only JSON for the end-marker search.
                if (!hasFileInfo && FileRepoConstants.START_FILE_INFORMATION.equals(buf.substring(0, 25))) {
                    hasFileInfo = true;
                    buf.delete(0, 25);
                }
                // A column that does not begin with the marker holds no file info, so the buffer
                // is emptied and the method yields null.
                if (!hasFileInfo) {
                    buf.setLength(0);
                    break;
                }
                // Chunks keep being appended until the end marker appears; the marker and
                // everything after it are cut off.
                final int i = buf.indexOf(FileRepoConstants.END_FILE_INFORMATION);
                if (i > -1) {
                    buf.delete(i, buf.length());
                    break;
                }
            }
            return StringUtils.getEmptyAsNull(buf.toString());
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }

    /**
     * Empty input returns a new, mutable empty list. A JSON array is parsed first; on a syntax
     * error the value is parsed as a single object and returned as a fixed-size one-element list.
     */
    public static Collection<FileInfo> convertJsonToFilesInfo(final String fieldValue) {
        if (StringUtils.isEmpty(fieldValue)) {
            return new ArrayList<>();
        }
        try {
            return wrapJsonToFilesInfo(fieldValue);
        } catch (JsonSyntaxException e) {
            try {
                return Arrays.asList(wrapJsonToFileInfo(fieldValue));
            } catch (JsonSyntaxException i) {
                log.error("Erro ao converter fileinfo do sistema legado", i);
                // Thrown only when both parses fail. The second error is logged, and the first
                // error becomes the cause of the thrown exception.
                throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E07431", 
                		new IllegalStateException("Erro ao converter para Collection<FileInfo>, verifique o log para mais informações", e));
            }
        }
    }

    private static FileInfo wrapJsonToFileInfo(final String fieldValue) {
        final FileInfo fileInfo = JsonUtils.getGson().fromJson(fieldValue, FileInfo.class);
        // This fixed internal name marks a file read from the single-object legacy format.
        fileInfo.setInternalName(FileRepoConstants.SINGLE_FILE_LEGACY_NAME);
        return fileInfo;
    }

    private static Collection<FileInfo> wrapJsonToFilesInfo(final String fieldValue) {
    	return JsonUtils.getGson().fromJson(fieldValue, (Type) new TypeToken<ArrayList<FileInfo>>(){}.getType());
    }

    /**
     * The inverse of getStringFileInfoFromStream. Null input returns null, and an empty collection
     * still yields both markers around an empty JSON array.
     */
    public static byte[] convertFilesInfoToFilesByte(final Collection<FileInfo> fileInfos) {
        if (fileInfos == null) {
            return null;
        }
        final StringBuffer buff = new StringBuffer();
        buff.append(FileRepoConstants.START_FILE_INFORMATION);
        buff.append(JsonUtils.getGson().toJsonTree(fileInfos));
        buff.append(FileRepoConstants.END_FILE_INFORMATION);
        return buff.toString().getBytes();
    }

    public static String buildPathTempFile() {
        return StringUtils.joinElements(new String[] {FileRepoConstants.SERVER_TEMP_DIR, FileRepoConstants.UPLOAD_FILE_DIR});
    }

    public static File getTempViewerFileDir() {
        return buildFileDirectory(buildPathTempFile());
    }

    /**
     * Builds a logical "Repo:/" path under the Arquivos folder. buildFileFolderRepository, by
     * contrast, resolves the physical folder under the repository base folder.
     */
    public static String buildPathFileRepository(final String nomeInstancia) {
        return StringUtils.joinElements(new String[] {"Repo:/", FileRepoConstants.PATH_ARQUIVOS, "/", nomeInstancia});
    }

    public static File buildFileFromRepository(final String nomeInstancia, final String fileName) {
        return new File(buildFileFolderRepository(nomeInstancia), fileName);
    }

    public static File buildFileFromTemp(final String fileName) {
        return new File(getTempViewerFileDir(), fileName);
    }

    private static File buildFileFolderRepository(final String nomeInstancia) {
        return buildFileDirectory(SWRepositoryUtils.getBaseFolder() + FileRepoConstants.PATH_ARQUIVOS + "/" + nomeInstancia);
    }

    /**
     * mkdir creates only the final directory level and its result is not checked, so the returned
     * File may not exist if a parent directory is missing.
     */
    private static File buildFileDirectory(final String path) {
        final File directory = new File(path);
        if (!directory.exists()) {
            directory.mkdir();
        }
        return directory;
    }

    /**
     * Creates the instance folder if needed, and the copy overwrites any existing file with the
     * same name.
     */
    public static File saveFileAtRepository(final String folder, final String fileName, final File sourceFile) throws Exception {
        final File fileRepo = new File(buildFileFolderRepository(folder), fileName);
        FileUtils.copyFile(sourceFile, fileRepo);
        return fileRepo;
    }

    public static void deleteFile(final File file) {
        if (file.exists()) {
            file.delete();
        }
    }

    public static String buildPathArchiveRepository(final String nomeInstancia) {
        return StringUtils.joinElements(new String[] {"Repo:/", "/Sistema/Anexos/", "/", nomeInstancia});
    }

    /**
     * Resolves the folder through AnexoSistemaHelper rather than the Arquivos repository folder.
     */
    public static File getArchiveFromRepository(final String nomeInstancia, final String fileName) {
        return new File(AnexoSistemaHelper.buildPathRepo(nomeInstancia), fileName);
    }
    
    /**
     * Matches the pseudo field name that stands for a record's own attachment, not a real field.
     */
    public static boolean isRecordArchive(String fieldName) throws Exception {
        return FileRepoConstants.RECORD_ARCHIVE_TYPE.equals(fieldName);
    }
    
    public static boolean isFile(final String entityName, final String fieldName) throws Exception {
        final FieldMetadata fieldMD = DataDictionaryUtils.getFieldMetadata(entityName, fieldName);
        return isFile(entityName, fieldMD);
    }
    

    /**
     * Unlike fetchFieldFilesFromEntity, this check also accepts the record-archive pseudo field.
     */
    public static boolean isFile(final String entityName, final FieldMetadata fieldMD) throws Exception {
        return isFieldFile(fieldMD) || isRecordArchive(fieldMD.getName());
    }

    /**
     * Requires entity type 3 plus presentation type "A"; isMultiFile runs the same test with "M".
     */
    public static boolean isSingleFile(final String entityName, final String fieldName) throws Exception {
        final FieldMetadata fieldMD = DataDictionaryUtils.getFieldMetadata(entityName, fieldName);
        return fieldMD.getEntityType() == 3 && FileRepoConstants.SINGLE_FILE_TYPE.equals(fieldMD.getPresentationType());
    }

    public static boolean isMultiFile(final String entityName, final String fieldName) throws Exception {
        final FieldMetadata fieldMD = DataDictionaryUtils.getFieldMetadata(entityName, fieldName);
        return fieldMD.getEntityType() == 3 && FileRepoConstants.MULTI_FILE_TYPE.equals(fieldMD.getPresentationType());
    }

    /**
     * The downloadFileName property overrides the name, and only that name is URL-encoded.
     * Example: path "p", internal name "abc" and name "a b.pdf" give
     * "/download.mge?fileName=p/abc&contentType=none&downloadFileName=a+b.pdf", before the
     * external prefix is added.
     */
    public static String buildDownloadURLFromFile(final FileInfo file) throws Exception {
    	String downloadFileName = file.getProperty("downloadFileName");
		if (downloadFileName == null) {
			downloadFileName = file.getName();
		}
    	final StringBuffer relativePath = new StringBuffer(300);
        relativePath.append("/download.mge?fileName=");
        relativePath.append(file.getPath());
        relativePath.append("/");
        relativePath.append(file.getInternalName());
        relativePath.append("&contentType=none&downloadFileName=");
        relativePath.append(URLEncoder.encode(downloadFileName, "UTF-8"));
        return resolveExternalAddress(relativePath.toString());
    }

    public static String buildDownloadURLFromFileInTable(final EntityDAO dao, final DynamicVO vo, final String fieldName, final String fileName) throws Exception {
        /* build json with all pk */
    	final StringBuffer buf = new StringBuffer();
        buf.append("{");
        boolean isFirst = true;
        // Keys are unquoted and values use their toString. For example, keys A=1 and B=5 give
        // "{A:1, B:5}", which is then URL-encoded.
        for (final String name : dao.getPrimaryKeyByName()) {
            if (!isFirst) {
                buf.append(", ");
            }
            buf.append(name).append(":").append((Object) vo.getProperty(name));
            isFirst = false;
        }
        buf.append("}");
        final String pks = URLEncoder.encode(buf.toString(), "UTF-8");
        final StringBuffer relativePath = new StringBuffer(300);
        relativePath.append("/download.mge?fileName=sab://").append(fieldName);
        relativePath.append("&contentType=none&downloadFileName=");
        relativePath.append(URLEncoder.encode(StringUtils.getValueOrDefault(fileName, "Arquivo sem nome"), "UTF-8"));
        relativePath.append("&tableName=").append(dao.getTableName()).append("&pkValues=").append(pks);
        return resolveExternalAddress(relativePath.toString());
    }

    /**
     * When the parameter is empty the prefix is "/mge", so "/download.mge?..." becomes
     * "/mge/download.mge?...".
     */
    public static String resolveExternalAddress(final String relativePath) throws Exception {
        String enderecoExterno = MGECoreParameter.getParameterAsString("endereco.acesso.externo.wge");
        if (StringUtils.isEmpty(enderecoExterno)) {
            enderecoExterno = "/mge";
        }
        return (enderecoExterno + relativePath);
    }

    /**
     * The order matters: a link wins over the legacy flag, and only files that are neither links
     * nor legacy get a repository URL.
     */
    public static String resolveDownloadURL(final EntityDAO dao, final DynamicVO vo, final String fieldName, final FileInfo file) throws Exception {
    	if (file.isLink()) {
            return file.getLink();
        }
        if (file.isLegacy()) {
            return buildDownloadURLFromFileInTable(dao, vo, fieldName, file.getName());
        }
        return buildDownloadURLFromFile(file);
    }

	/**
	 * Keeps the metadata order and never includes the record-archive pseudo field.
	 */
	public static List<String> fetchFieldFilesFromEntity(String entityName) throws Exception {
		List<FieldMetadata> fieldsMD = DataDictionaryUtils.getFieldsMetadata(entityName);
		List<String> fileFields = new ArrayList<>();
		for(FieldMetadata fieldMD : fieldsMD) {
			if (!isFieldFile(fieldMD)) {
				continue;
			}
			fileFields.add(fieldMD.getName());
		}
		return fileFields;
	}

	private static boolean isFieldFile(FieldMetadata fieldMD) {
		if (fieldMD.getEntityType() != 3) {
        	return false;
        }
		if (FileRepoConstants.SINGLE_FILE_TYPE.equals(fieldMD.getPresentationType())) {
			return true;
		}
		if (FileRepoConstants.MULTI_FILE_TYPE.equals(fieldMD.getPresentationType())) {
			return true;
		}
		return false;
	}
	
}
