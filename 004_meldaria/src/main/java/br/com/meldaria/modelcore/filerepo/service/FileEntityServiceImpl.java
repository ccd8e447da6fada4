/*
 * Keeps an entity's file-typed columns and its system attachment records (the "AnexoSistema"
 * entity) in step with the files stored on disk. For file columns, the JSON value is parsed into
 * FileInfo entries. New uploads are moved from the temp folder into the entity's repository, and
 * on record copies the files are duplicated under new names. Files that the stored row lists but
 * the new value no longer does are removed. When a transaction is active, removals wait for commit
 * and newly written files are registered for removal on rollback. Reading runs the other way: rows
 * or attachment records are fetched by primary key, turned into FileInfo lists with download URLs,
 * and written back onto the value objects as JSON.
 */
package br.com.meldaria.modelcore.filerepo.service;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.TXManagerUtil;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.filerepo.dto.FileInfo;
import br.com.meldaria.modelcore.filerepo.utils.FileRepoUtils;
import br.com.meldaria.modelcore.helper.AnexoSistemaHelper;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.FileUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.Gson;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Every operation is scoped to the entity name fixed at construction, which also fixes the DAO
 * (table name and primary key columns) and the repository folders used.
 */
public class FileEntityServiceImpl implements FileEntityService {

	/**
	 * Names the repository folder, the attachment owner (NOMEINSTANCIA) and the prefix of the
	 * attachment keys.
	 */
	private String entityName;

	/**
	 * Supplies the table name and the primary key column names for every query built here.
	 */
	private EntityDAO dao;

	/**
	 * Serializes FileInfo lists back into value-object properties after a fetch.
	 */
	private Gson json;

	private EntityFacade entityFacade;

	/**
	 * Fails fast on an empty name, because the DAO lookup and every repository path depend on it.
	 */
	public FileEntityServiceImpl(String entityName) throws Exception {
		if (StringUtils.isEmpty(entityName)) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E07585", new Error("Erro interno não foi informado o nome da instancia."));
		}
		this.entityName = entityName;
		this.entityFacade = EntityFacadeFactory.getDWFFacade();
		this.dao = DataDictionaryUtils.getDao(entityName, entityFacade);
		this.json = JsonUtils.getGson();
	}

	@Override
	public Collection<FileInfo> updateFileRepository(DynamicVO vo, String fieldName, String fieldValue) throws Exception {
		Collection<FileInfo> currentFiles = FileRepoUtils.convertJsonToFilesInfo(fieldValue);
		createFilesAtRepository(fieldName, currentFiles);

		// Compares against the value the row holds in the database at this point, not against
		// fieldValue.
		Collection<FileInfo> filesToDelete = checkFilesToDelete(vo, fieldName, currentFiles);
		if (!filesToDelete.isEmpty()) {
			deleteFilesAtRepository(filesToDelete);
		}

		return currentFiles;
	}

	/**
	 * Links are never touched. Entries not yet created are uploaded from the temp folder. Already
	 * created, non-legacy entries are copied only while the session flag "is.copying.record" is
	 * set, so a copied record gets its own file.
	 */
	private Collection<FileInfo> createFilesAtRepository(String fieldName, Collection<FileInfo> currentFiles) throws Exception {
		for (FileInfo file : currentFiles) {
			if (file.isLink()) {
				continue;
			}

			if (!file.isCreated()) {
				createFileAtRepository(file);
			} else if (JapeSession.getPropertyAsBoolean("is.copying.record", false) && !file.isLegacy()) {
				duplicateFileAtRepository(file);
			}
		}
		return currentFiles;
	}

	/**
	 * Each file is resolved in this entity's repository by internal name. Any failure while
	 * resolving or scheduling a deletion is rethrown as the registered error CORE_E07586.
	 */
	private void deleteFilesAtRepository(Collection<FileInfo> files) {
		try {
			for (FileInfo file : files) {
				File repoFile = FileRepoUtils.buildFileFromRepository(entityName, file.getInternalName());
				deleteFileOnSucess(repoFile);
			}
		} catch (Exception e) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E07586", new IllegalStateException(String.format("Falha ao apagar arquivos no repositório [%s].", entityName), e));
		}
	}

	/**
	 * Links and legacy entries are never selected for deletion. Example: stored [a, b] and current
	 * [b, c] yield [a], because only "a" has no current entry with the same internal name. An
	 * empty current list selects every stored non-link, non-legacy file.
	 */
	private Collection<FileInfo> checkFilesToDelete(DynamicVO vo, String fieldName, Collection<FileInfo> currentFiles) throws Exception {
		Collection<FileInfo> filesToDelete = new ArrayList<>();

		Collection<FileInfo> filesFromDatabase = fetchFileInfo(vo, fieldName);
		for (FileInfo fileFromDb : filesFromDatabase) {
			if (fileFromDb.isLink()) {
				continue;
			}
			if (fileFromDb.isLegacy()) {
				continue;
			}

			boolean fileExists = currentFiles
					.stream()
					.anyMatch(currentFile -> fileFromDb.getInternalName().equals(currentFile.getInternalName()));

			if (!fileExists) {
				filesToDelete.add(fileFromDb);
			}
		}

		return filesToDelete;
	}

	/**
	 * Builds "SELECT field FROM table WHERE pk1 = :pk1 AND pk2 = :pk2", binding each key value
	 * from vo. It returns an empty list when no row matches.
	 */
	@Override
	public Collection<FileInfo> fetchFileInfo(DynamicVO vo, String fieldName) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql query = null;
		try {
			jdbc = entityFacade.getJdbcWrapper();
			query = new NativeSql(jdbc);

			query.appendSql("SELECT ").appendSql(fieldName)
					.appendSql(" FROM ").appendSql(dao.getTableName())
					.appendSql(" WHERE ");
			// Puts " AND " between key conditions, but not before the first one.
			boolean first = true;
			for (String name : dao.getPrimaryKeyByName()) {
				if (first == false) {
					query.appendSql(" AND ");
				} else {
					first = false;
				}
				query.appendSql(name).appendSql(" = :").appendSql(name);
				query.setNamedParameter(name, vo.getProperty(name));
			}

			ResultSet rs = query.executeQuery();
			// Only the first row is read, since all key columns are bound.
			if (rs.next()) {
				return FileRepoUtils.getFilesInfoFromStream(rs, fieldName);
			}

		} finally {
			// The finally block frees the statement and session even when the method returns from
			// inside the try block.
			NativeSql.releaseResources(query);
			JdbcWrapper.closeSession(jdbc);
		}

		return new ArrayList<>();
	}

	/**
	 * The upload is located through the "fileNameTmp" property and must exist. The repository copy
	 * is registered for removal if the transaction fails. The temp file is removed after a
	 * successful commit, or at once when no transaction is active.
	 */
	private void createFileAtRepository(FileInfo fileInfo) throws IOException, Exception {
		File sourceFile = buildTempFile(fileInfo.getProperty("fileNameTmp"));
		if (!sourceFile.exists()) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E07587",
					new Exception(String.format("Arquivo \"%s\" não encontrado na pasta temporária.", fileInfo.getName())));
		}

		fileInfo.setInternalName(FileRepoUtils.generateInternalName(fileInfo.getName()));
		fileInfo.setSize(Files.size(sourceFile.toPath()));
		fileInfo.setType(fileInfo.getProperty("contentType"));
		fileInfo.setLastModifiedDate(TimeUtils.getNow());
		fileInfo.setPath(FileRepoUtils.buildPathFileRepository(entityName));

		File repoFile = FileRepoUtils.saveFileAtRepository(entityName, fileInfo.getInternalName(), sourceFile);
		deleteFileOnError(repoFile);
		deleteFileOnSucess(sourceFile);
	}

	/**
	 * Both paths are made canonical, so a name such as "../x" that leaves the temp folder is
	 * rejected. So is a name that resolves to the folder itself, such as "" or ".". The path
	 * returned is the one before canonicalization.
	 */
	private File buildTempFile(String fileNameTmp) throws Exception {
		File tempDir = new File(FileRepoUtils.buildPathTempFile(), "").getCanonicalFile();
		File sourceFile = new File(FileRepoUtils.buildPathTempFile(), fileNameTmp);
		File canonicalFile = sourceFile.getCanonicalFile();
		if (canonicalFile.equals(tempDir) || !canonicalFile.toPath().startsWith(tempDir.toPath())) {
			throw new IllegalArgumentException(String.format("Arquivo temporário inválido: \"%s\".", fileNameTmp));
		}
		return sourceFile;
	}

	/**
	 * Without an active transaction nothing is registered, so the file stays on disk.
	 */
	private void deleteFileOnError(final File file) throws Exception {
		if (!TXManagerUtil.hasActiveTX()) {
			return;
		}

		TXManagerUtil.addOnFailureListener(new Runnable() {
			@Override
			public void run() {
				FileRepoUtils.deleteFile(file);
			}
		});
	}

	/**
	 * Without an active transaction the file is deleted immediately instead of after commit.
	 */
	private void deleteFileOnSucess(final File file) throws Exception {
		if (!TXManagerUtil.hasActiveTX()) {
			FileRepoUtils.deleteFile(file);
			return;
		}

		TXManagerUtil.addOnSucessListener(new Runnable() {
			@Override
			public void run() {
				FileRepoUtils.deleteFile(file);
			}
		});
	}

	/**
	 * The source stays under its old internal name. The FileInfo is given a fresh name, and the
	 * copy is saved under it.
	 */
	private void duplicateFileAtRepository(FileInfo fileInfo) throws Exception {
		File sourceFile = FileRepoUtils.buildFileFromRepository(entityName, fileInfo.getInternalName());
		if (!sourceFile.exists()) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E07588",
					new Exception(String.format("Arquivo \"%s\" não encontrado no repositório %s.", fileInfo.getName(), entityName)));
		}

		fileInfo.setInternalName(FileRepoUtils.generateInternalName(fileInfo.getName()));
		File repoFile = FileRepoUtils.saveFileAtRepository(entityName, fileInfo.getInternalName(), sourceFile);
		deleteFileOnError(repoFile);
	}

	/**
	 * Reads all records in one query and keys the result by the primary key read from each row.
	 * Rows that yield no parsed file field are left out, so missing keys mean "no files".
	 */
	private Map<EntityPrimaryKey, Map<String, Collection<FileInfo>>> fetchFileInfo(Collection<DynamicVO> vos, Collection<String> fileFields) throws Exception {
		Map<EntityPrimaryKey, Map<String, Collection<FileInfo>>> repoFiles = new HashMap<>();

		NativeSql query = null;
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			query = buildRecordFilesQuery(jdbc, vos, fileFields);

			ResultSet rs = query.executeQuery();
			while (rs.next()) {

				Map<String, Collection<FileInfo>> fileInfoByFields = buildFileInfoByFields(rs, fileFields);
				if (fileInfoByFields.isEmpty()) {
					continue;
				}

				EntityPrimaryKey entityPrimaryKey = buildEntityPrimaryKeyFromResultSet(rs);
				repoFiles.put(entityPrimaryKey, fileInfoByFields);
			}

		} finally {
			NativeSql.releaseResources(query);
			JdbcWrapper.closeSession(jdbc);
		}

		return repoFiles;
	}

	/**
	 * Each key column gets an IN clause with one placeholder per VO, followed by " AND ", so the
	 * last AND joins onto the file-field condition. One parameter list is added per key column, in
	 * the same order as the placeholders.
	 */
	private NativeSql buildRecordFilesQuery(JdbcWrapper jdbc, Collection<DynamicVO> vos, Collection<String> fileFields) {
		NativeSql query = new NativeSql(jdbc);
		query.appendSql(" SELECT ")
				.appendSql(StringUtils.joinArray(dao.getPrimaryKeyByName().toArray(), ", "))
				.appendSql(", ")
				.appendSql(StringUtils.joinArray(fileFields.toArray(), ", "))
				.appendSql(" FROM ").appendSql(dao.getTableName())
				.appendSql(" WHERE ")
				.appendSql(" ( ");

		int totalPlaceholders = vos.size();
		for (String pkName : dao.getPrimaryKeyByName()) {
			query.appendSql(SQLUtils.buildINClause(pkName, totalPlaceholders));
			query.appendSql(" AND ");
			query.addParameter(vos.stream().map(vo -> vo.getProperty(pkName)).collect(Collectors.toList()));
		}

		// only records with at least one file field filled
		query.appendSql(" ( ")
				.appendSql(StringUtils.joinArray(fileFields.toArray(), " OR ", "", " IS NOT NULL "))
				.appendSql("  )) ");

		return query;
	}

	/**
	 * Columns whose value reads as null get no key in the map, so an empty map means every listed
	 * field was empty.
	 */
	private Map<String, Collection<FileInfo>> buildFileInfoByFields(ResultSet rs, Collection<String> fileFields) throws Exception {
		Map<String, Collection<FileInfo>> fileInfoByFields = new HashMap<>();
		for (String fieldName : fileFields) {
			String fileInfoStr = FileRepoUtils.getStringFileInfoFromStream(rs, fieldName);
			if (fileInfoStr == null) {
				continue;
			}

			Collection<FileInfo> fileInfoList = FileRepoUtils.convertJsonToFilesInfo(fileInfoStr);
			fileInfoByFields.put(fieldName, fileInfoList);
		}
		return fileInfoByFields;
	}

	/**
	 * Reads each key column by name from the current row, so the query must select all of them.
	 */
	private EntityPrimaryKey buildEntityPrimaryKeyFromResultSet(ResultSet rs) throws Exception {
		Map<String, Object> pks = new HashMap<>();
		for (String pkName : dao.getPrimaryKeyByName()) {
			pks.put(pkName, rs.getObject(pkName));
		}

		return dao.getPrimaryKeyFromMap(pks);
	}

	/**
	 * A null list means "no change" and leaves the attachments alone. Stale attachments are
	 * removed before new ones are saved.
	 */
	@Override
	public void updateRecordsArchive(DynamicVO vo, Collection<FileInfo> currentArchives) throws Exception {
		if (currentArchives == null) {
			return;
		}

		String pkEntity = AnexoSistemaHelper.buildPkEntity(entityName, dao.getPrimaryKeyFromValueObject(vo).getValues());

		Collection<Map<String, Object>> archivesToDelete = checkArchivesToDelete(pkEntity, currentArchives, true);
		if (!archivesToDelete.isEmpty()) {
			deleteArchivesAtRepository(archivesToDelete);
		}

		createArchivesAtRepository(pkEntity, currentArchives);
	}

	/**
	 * One properties map is shared across iterations: description and nameAttach are overwritten
	 * for each file before each helper call. Unlike file columns, there is no link or legacy check
	 * here.
	 */
	private void createArchivesAtRepository(String pkEntity, Collection<FileInfo> currentArchives) throws Exception {

		Map<String, Object> properties = new HashMap<>();
		properties.put("pkEntity", pkEntity);
		properties.put("nameEntity", entityName);
		properties.put("typeAcess", "ALL");
		properties.put("typeApres", "GLO");
		properties.put("fileSelect", BigDecimal.ONE);

		for (FileInfo file : currentArchives) {
			String nameAttach = file.getName();
			properties.put("description", nameAttach);
			properties.put("nameAttach", nameAttach);

			if (!file.isCreated()) {
				createRecordsArchive(properties, file.getProperty("fileNameTmp"));
			} else if (JapeSession.getPropertyAsBoolean("is.copying.record", false)) {
				duplicateRecordsArchive(properties, file);
			}
		}
	}

	/**
	 * Attachments are looked up under the key pkEntity + "_" + entityName. Each one whose
	 * CHAVEARQUIVO matches no current internal name is selected. Each selected entry is a copy of
	 * the shared prop map, so later overwrites do not change earlier entries. When
	 * applyAuthorization is true, only GLO attachments visible to the current user are considered.
	 */
	private Collection<Map<String, Object>> checkArchivesToDelete(String pkEntity, Collection<FileInfo> currentArchives, boolean applyAuthorization) throws Exception {
		Collection<Map<String, Object>> archivesToDelete = new ArrayList<>();

		String pkFullEntity = StringUtils.joinElements(new String[] { pkEntity, "_", entityName });
		Collection<DynamicVO> archivesFromDatabase = fetchRecordArchives(Arrays.asList(new String[] { pkFullEntity }), applyAuthorization);
		if (archivesFromDatabase.isEmpty()) {
			return archivesToDelete;
		}

		Map<String, Object> prop = new HashMap<>();
		prop.put("pkEntity", pkEntity);
		prop.put("nameEntity", entityName);
		prop.put("fileSelect", BigDecimal.ONE);

		for (DynamicVO vo : archivesFromDatabase) {
			String attachKey = vo.asString("CHAVEARQUIVO");
			boolean attachExists = currentArchives.stream().anyMatch(currentFile -> attachKey.equals(currentFile.getInternalName()));
			if (!attachExists) {
				prop.put("keyAttach", attachKey);
				prop.put("nuAttach", vo.asBigDecimal("NUATTACH"));
				prop.put("nameAttach", vo.asString("NOMEARQUIVO"));
				archivesToDelete.add(new HashMap<>(prop));
			}
		}

		return archivesToDelete;
	}

	/**
	 * Each removal goes through the attachment helper, one call per selected entry.
	 */
	private void deleteArchivesAtRepository(Collection<Map<String, Object>> archivesToDelete) throws Exception {
		for (Map<String, Object> prop : archivesToDelete) {
			new AnexoSistemaHelper(prop).excluirAnexo();
		}
	}

	/**
	 * Runs one authorized lookup for all VOs, then groups the attachments by their PKREGISTRO
	 * value.
	 */
	private Map<String, List<DynamicVO>> fetchRecordArchivesByPk(Collection<DynamicVO> vos) throws Exception {
		List<String> pkList = buildPkListFromVOArchive(vos);
		Collection<DynamicVO> archivesList = fetchRecordArchives(pkList, true);
		Map<String, List<DynamicVO>> archivesByPk = groupRecordArchivesByPk(archivesList);
		return archivesByPk;
	}

	@SuppressWarnings("unchecked")
	private Collection<DynamicVO> fetchRecordArchives(Collection<String> pkList, boolean applyAuthorization) throws Exception {
		StringBuilder where = new StringBuilder();

		Collection<Object> params = new ArrayList<>();
		params.add(entityName);
		params.addAll(pkList);

		where.append(" ( ")
				.append("this.NOMEINSTANCIA = ? AND ")
				.append(SQLUtils.buildINClause("this.PKREGISTRO", pkList.size()))
				.append(" ) ");

		if (applyAuthorization) {
			where.append(" AND this.TIPOAPRES = 'GLO'");
		}

		FinderWrapper finder = new FinderWrapper("AnexoSistema", where.toString(), params.toArray());
		if (applyAuthorization) {
			AnexoSistemaHelper.addUserAuthorizationAtFinder(finder);
		}
		return (Collection<DynamicVO>) entityFacade.findByDynamicFinderAsVO(finder);
	}

	/**
	 * The temp name goes through the same folder check as file uploads. A missing temp file is
	 * skipped by salveRecordsArchive without raising an error.
	 */
	private void createRecordsArchive(Map<String, Object> properties, String fileNameTmp) throws Exception {
		File sourceFile = buildTempFile(fileNameTmp);
		salveRecordsArchive(sourceFile, properties);
		deleteFileOnSucess(sourceFile);
	}

	/**
	 * The source is read from the attachment repository under its current internal name. It must
	 * exist, otherwise CORE_E07589 is raised.
	 */
	private void duplicateRecordsArchive(Map<String, Object> properties, FileInfo fileInfo) throws Exception {
		File sourceFile = FileRepoUtils.getArchiveFromRepository(entityName, fileInfo.getInternalName());
		if (!sourceFile.exists()) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E07589",
					new Exception(String.format("Arquivo \"%s\" não encontrado no repositório %s.", fileInfo.getName(), entityName)));
		}

		salveRecordsArchive(sourceFile, properties);
	}

	/**
	 * Saves nothing when the file is absent. The stream is closed in finally, even if saving
	 * throws.
	 */
	private void salveRecordsArchive(File file, Map<String, Object> properties) throws Exception {
		if (file.exists()) {
			InputStream in = null;
			try {
				in = new FileInputStream(file);
				new AnexoSistemaHelper(properties).salvarAnexo(in);
			} finally {
				if (in != null) {
					in.close();
				}
			}
		}
	}

	/**
	 * Attachments without PKREGISTRO would all fall under one group, since the value itself is the
	 * key.
	 */
	private Map<String, List<DynamicVO>> groupRecordArchivesByPk(Collection<DynamicVO> archives) throws Exception {
		return archives
				.stream()
				.collect(Collectors.groupingBy((vo) -> vo.asString("PKREGISTRO")));
	}

	/**
	 * An attachment with a non-empty LINK becomes a link entry. All others are read as stored
	 * files.
	 */
	private Collection<FileInfo> convertArchivesToFileInfoList(Collection<DynamicVO> archiveVOs) throws Exception {
		Collection<FileInfo> recordsArchive = new ArrayList<>();
		for (DynamicVO vo : archiveVOs) {
			if (isArchiveLink(vo)) {
				recordsArchive.add(buildFileInfoLinkFromArchive(vo));
			} else {
				recordsArchive.add(buildFileInfoFromArchive(vo));
			}
		}

		return recordsArchive;
	}

	/**
	 * The link is used as the internal name, the link and the download URL, so no repository path
	 * is set.
	 */
	private FileInfo buildFileInfoLinkFromArchive(DynamicVO vo) {
		FileInfo file = new FileInfo();
		file.setName(vo.asString("DESCRICAO"));
		file.setInternalName(vo.asString("LINK"));
		file.setLink(vo.asString("LINK"));
		file.setDownloadURL(file.getLink());
		return file;
	}

	/**
	 * Size and modification time are read from disk, so Files.size throws IOException if the
	 * stored file is missing.
	 */
	private FileInfo buildFileInfoFromArchive(DynamicVO vo) throws Exception, IOException {
		FileInfo file = new FileInfo();
		file.setName(vo.asString("DESCRICAO"));
		file.setPath(FileRepoUtils.buildPathArchiveRepository(entityName));
		file.addProperty("downloadFileName", vo.asString("NOMEARQUIVO"));
		file.setInternalName(vo.asString("CHAVEARQUIVO"));

		File sourceFile = FileRepoUtils.getArchiveFromRepository(entityName, file.getInternalName());
		file.setLastModifiedDate(new Timestamp(sourceFile.lastModified()));
		file.setSize(Files.size(sourceFile.toPath()));
		file.setDownloadURL(FileRepoUtils.buildDownloadURLFromFile(file));
		return file;
	}

	private boolean isArchiveLink(DynamicVO vo) {
		return StringUtils.isNotEmpty(vo.asString("LINK"));
	}

	@Override
	public void copyLegacyFile(DynamicVO vo, Collection<String> legacyFiles) throws Exception {
		if (legacyFiles == null) {
			return;
		}

		Map<String, Object> destPk = new HashMap<>();
		Map<String, Object> sourcePK = new HashMap<>();

		for (String fieldName : dao.getPrimaryKeyByName()) {
			sourcePK.put(fieldName, JapeSession.getProperty("copied.record.pk.field:" + fieldName));
			destPk.put(fieldName, vo.getProperty(fieldName));
		}

		try {
			FileUtil.copyAttachedFileInTable(dao, legacyFiles, destPk, sourcePK);
		} catch (Exception e) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E07590", new IllegalStateException(
					String.format("Falha ao copiar arquivos da coluna, [%s -> (%s)].", entityName, StringUtils.getCollectionCommaSeparated(legacyFiles)), e));
		}
	}

	@Override
	public Map<String, Collection<FileInfo>> fetchRecordFiles(DynamicVO vo, List<String> fileFields) throws Exception {
		Map<EntityPrimaryKey, Map<String, Collection<FileInfo>>> repoFiles = fetchRecordFiles(Arrays.asList(vo), fileFields);
		if (repoFiles.values().isEmpty()) {
			return new HashMap<>();
		}

		return repoFiles.values().iterator().next();
	}

	@Override
	public Map<EntityPrimaryKey, Map<String, Collection<FileInfo>>> fetchRecordFiles(Collection<DynamicVO> vos, List<String> fileFields) throws Exception {
		return fetchFileInfo(vos, fileFields);
	}

	@Override
	public void fillDynamicVOWithFiles(final DynamicVO vo, final List<String> fileFields) throws Exception {
		fillDynamicVOWithFiles(Arrays.asList(vo), fileFields);
	}

	@Override
	public void fillDynamicVOWithFiles(final Collection<DynamicVO> vos, List<String> fileFields) throws Exception {
		Map<EntityPrimaryKey, Map<String, Collection<FileInfo>>> repoFiles = fetchRecordFiles(vos, fileFields);
		if (repoFiles.isEmpty()) {
			return;
		}

		for (DynamicVO vo : vos) {
			EntityPrimaryKey entityPrimaryKey = dao.getPrimaryKeyFromValueObject(vo);
			Map<String, Collection<FileInfo>> fileInfoByFields = repoFiles.get(entityPrimaryKey);
			if (fileInfoByFields == null) {
				continue;
			}

			fileInfoByFields.forEach((fieldName, filesFromDatabase) -> {
				fillFilesWithDownloadURL(vo, fieldName, filesFromDatabase);
				vo.setProperty(fieldName, json.toJson(filesFromDatabase));
			});
		}
	}

	/**
	 * Checked exceptions are wrapped as a runtime error (CORE_E07591) because this runs inside a
	 * forEach lambda.
	 */
	private void fillFilesWithDownloadURL(DynamicVO vo, String fieldName, Collection<FileInfo> repoFiles) {
		try {
			for (FileInfo file : repoFiles) {
				file.setDownloadURL(FileRepoUtils.resolveDownloadURL(dao, vo, fieldName, file));
			}
		} catch (Exception e) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E07591", new RuntimeException(e));
		}
	}

	@Override
	public void fillDynamicVOWithArchives(DynamicVO vo) throws Exception {
		fillDynamicVOWithArchives(Arrays.asList(vo));
	}

	@Override
	public void fillDynamicVOWithArchives(Collection<DynamicVO> vos) throws Exception {
		Map<String, List<DynamicVO>> archivesByPk = fetchRecordArchivesByPk(vos);
		for (DynamicVO vo : vos) {
			String archiveKey = buildArchiveKey(vo);

			Collection<DynamicVO> archiveVOs = archivesByPk.get(archiveKey);
			if (archiveVOs == null) {
				continue;
			}

			Collection<FileInfo> fileInfoList = convertArchivesToFileInfoList(archiveVOs);
			vo.setAceptTransientProperties(true);
			vo.setProperty("__RECORD_ARCHIVE__", json.toJson(fileInfoList));
		}
	}

	/**
	 * Produces one attachment key per VO, in input order, for the IN clause of the lookup.
	 */
	private List<String> buildPkListFromVOArchive(Collection<DynamicVO> vos) throws Exception {
		List<String> pksRegistroEntidade = new ArrayList<>();
		for (DynamicVO vo : vos) {
			pksRegistroEntidade.add(buildArchiveKey(vo));
		}
		return pksRegistroEntidade;
	}

	private String buildArchiveKey(DynamicVO vo) throws Exception {
		return AnexoSistemaHelper.buildChaveArquivo(entityName, dao.getPrimaryKeyFromValueObject(vo));
	}

	@Override
	public void deleteAllArchives(DynamicVO vo) throws Exception {
		String pkEntity = AnexoSistemaHelper.buildPkEntity(entityName, dao.getPrimaryKeyFromValueObject(vo).getValues());
		Collection<Map<String, Object>> archivesToDelete = checkArchivesToDelete(pkEntity, new ArrayList<>(), false);
		if (!archivesToDelete.isEmpty()) {
			deleteArchivesAtRepository(archivesToDelete);
		}
	}

	@Override
	public void deleteAllFiles(DynamicVO vo) throws Exception {
		List<String> fileFields = FileRepoUtils.fetchFieldFilesFromEntity(entityName);
		if (fileFields.isEmpty()) {
			return;
		}

		Collection<FileInfo> currentFiles = new ArrayList<>();

		for (String fieldName : fileFields) {
			Collection<FileInfo> filesToDelete = checkFilesToDelete(vo, fieldName, currentFiles);
			if (!filesToDelete.isEmpty()) {
				deleteFilesAtRepository(filesToDelete);
			}
		}
	}

}
