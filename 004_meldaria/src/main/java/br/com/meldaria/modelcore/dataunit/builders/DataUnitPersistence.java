/*
 * Writes a DataUnitRecord to its entity through the entity facade and returns the stored state.
 * save looks the entity up by the record's id and inserts it when none is found, otherwise updates
 * it. It then runs file and record-archive handling on the resulting value object and rebuilds a
 * record from it with DataUnitRecordBuilder. delete needs a complete primary key, loads the entity
 * and removes it. An optional crud listener is called before and after each insert, update and
 * delete. fillDynamicVO converts incoming values by entity type and, while doing so, sets
 * recordsArchive and fieldsWithLegacyFile, which the file steps read later, so record must be set
 * before save or delete.
 */
package br.com.meldaria.modelcore.dataunit.builders;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.dataunit.DataUnitFieldValue;
import br.com.meldaria.modelcore.dataunit.DataUnitRecord;
import br.com.meldaria.modelcore.dataunit.listener.DataUnitCrudListenerContext;
import br.com.meldaria.modelcore.dataunit.listener.DataUnitCrudListenerContextBuilder;
import br.com.meldaria.modelcore.dataunit.listener.IDataUnitCrudListener;
import br.com.meldaria.modelcore.filerepo.dto.FileInfo;
import br.com.meldaria.modelcore.filerepo.service.FileEntityService;
import br.com.meldaria.modelcore.filerepo.utils.FileRepoUtils;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;

public class DataUnitPersistence {
	
	/**
	 * Initialized before the constructor body runs, so the DAO lookup in the constructor can
	 * already use it.
	 */
	private EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
	private DataUnitRecord record;
	private String entityName;
	@SuppressWarnings("unused")
	private String dataUnitName;
	private IDataUnitCrudListener crudListener;
	private EntityDAO dao;
	private FileEntityService fileService;
	/**
	 * Filled only by processSingleFileValue, when the session property "is.copying.record" is true
	 * and a file is legacy; while null, processFiles skips the legacy copy. It is never cleared,
	 * so it carries over if the instance is reused.
	 */
	private Set<String> fieldsWithLegacyFile;
	/**
	 * Set by fillDynamicVO when a record-archive field is among the values; while null,
	 * processRecordArchives only fills archives and does not update them. Like
	 * fieldsWithLegacyFile, it is never reset.
	 */
	private Collection<FileInfo> recordsArchive;
	
	/**
	 * Resolves the DAO and file service for the entity up front, so an error in either surfaces
	 * from newPersistence.
	 */
	private DataUnitPersistence(String entityName, String dataUnitName) throws Exception {
		this.entityName = entityName;
		this.dao = DataDictionaryUtils.getDao(entityName, entityFacade);
		this.fileService = FileEntityService.of(entityName);
	}
	
	public static DataUnitPersistence newPersistence(String entityName, String dataUnitName) throws Exception {
		return new DataUnitPersistence(entityName, dataUnitName);
	}
	
	public DataUnitPersistence record(DataUnitRecord record) {
		this.record = record;
		return this;
	}
	
	public DataUnitPersistence crudListerner(IDataUnitCrudListener crudListener) {
		this.crudListener = crudListener;
		return this;
	}
	
	/**
	 * Validation runs first, so a missing or partial key fails with a PersistenceError before any
	 * database lookup; a valid key with no matching row raises ObjectNotFoundException listing the
	 * id values.
	 */
	public DataUnitRecord delete() throws Exception {
		validatePrimaryKey();
		
		PersistentLocalEntity entity = loadEntityFromDatabase();
		if(entity == null) {
			throw new ObjectNotFoundException("Instância de entidade '"+this.entityName+"' não encontrada: "+Arrays.toString(this.record.getId().values().toArray()));
		}
		
		DynamicVO vo = (DynamicVO) entity.getValueObject();
		// The same loaded VO is passed as both vo and oldVo, since a delete has no new state.
		DataUnitCrudListenerContext ctx = DataUnitCrudListenerContextBuilder.newContext().vo(vo).oldVo(vo).build();
		if(this.crudListener != null) {
			this.crudListener.beforeDelete(ctx);
		}
		
		entity.remove();
		if(this.crudListener != null) {
			this.crudListener.afterDelete(ctx);
		}
		return this.record;
	}

	/**
	 * A record without an id, or with an id that finds nothing, is inserted; otherwise the loaded
	 * entity is updated.
	 */
	public DataUnitRecord save() throws Exception {
		PersistentLocalEntity entity = loadEntityFromDatabase();
		
		DynamicVO vo = null;
		if(entity == null) {
			vo = createEntity();
		} else {
			vo = updateEntity(entity);
		}
		// File and archive handling runs on the VO returned after the insert or update, not on the
		// incoming values.
		processFilesAndRecordArchives(vo);
		// The entity name is passed as the data unit name. Values come back in the builder's
		// string forms, not as they were sent.
		return DataUnitRecordBuilder.newRecord().entityDAO(this.dao).dynamicVO(vo).oldId(this.record.getOldId()).dataUnitName(this.entityName).build();
	}
	
	/**
	 * Starts from the DAO's default instance, so fields absent from the record keep their
	 * defaults. For afterInsert the same builder is reused: oldVo becomes the VO before insert and
	 * vo the one the facade returned.
	 */
	private DynamicVO createEntity() throws Exception {
		DynamicVO vo = (DynamicVO) this.dao.getDefaultValueObjectInstance();
		fillDynamicVO(vo, this.record.getProperties());
		
		DataUnitCrudListenerContextBuilder ctxBuilder = DataUnitCrudListenerContextBuilder.newContext().vo(vo);
		if(this.crudListener != null) {
			this.crudListener.beforeInsert(ctxBuilder.build());
		}
		
		PersistentLocalEntity entity = this.entityFacade.createEntity(this.entityName, (EntityVO) vo);
		DynamicVO newVO = (DynamicVO) entity.getValueObject();
		
		if(this.crudListener != null) {
			this.crudListener.afterInsert(ctxBuilder.oldVo(vo).vo(newVO).build());
		}
		return newVO;
	}
	
	private DynamicVO updateEntity(PersistentLocalEntity entity) throws Exception {
		DynamicVO vo = (DynamicVO) entity.getValueObject();
		// The clone is taken before fillDynamicVO changes vo, so oldVo keeps the stored values for
		// the listener.
		DynamicVO oldVo = (DynamicVO) vo.buildClone();
		fillDynamicVO(vo, this.record.getProperties());
		
		// changes holds the raw incoming properties, before type conversion.
		DataUnitCrudListenerContextBuilder ctxBuilder = DataUnitCrudListenerContextBuilder.newContext().vo(vo).oldVo(oldVo).changes(this.record.getProperties());
		if(this.crudListener != null) {
			this.crudListener.beforeUpdate(ctxBuilder.build());
		}
		
		entity.setValueObject((EntityVO) vo);
		// Re-read after the write; afterUpdate gets this VO while keeping the earlier oldVo and
		// changes.
		DynamicVO newVO = (DynamicVO) entity.getValueObject();
		
		if(this.crudListener != null) {
			this.crudListener.afterUpdate(ctxBuilder.vo(newVO).build());
		}
		return newVO;
	}
	
	private PersistentLocalEntity loadEntityFromDatabase() throws Exception {
		if(this.record.getId() == null) {
			return null;
		}
		// Id values go through fillDynamicVO like properties, so a numeric key given as a string
		// is turned into a BigDecimal before the primary key is built.
		DynamicVO vo = (DynamicVO) this.dao.getDefaultValueObjectInstance();
		fillDynamicVO(vo, this.record.getId());
		
		try {
			EntityPrimaryKey primaryKey = this.dao.getPrimaryKeyFromValueObject(vo);
			return entityFacade.findEntityByPrimaryKey(this.entityName, primaryKey);
		} catch(FinderException e) {
			return null;
		}
	}
	
	private void processFilesAndRecordArchives(DynamicVO vo) throws Exception {
		processFiles(vo);
		processRecordArchives(vo);
	}
	
	/**
	 * Requires an id map whose size equals the DAO's key-name count and whose entries are all
	 * non-null; for example, a two-field key given one value fails the size check.
	 */
	public void validatePrimaryKey() {
		if(this.record.getId() == null) {
			throw new PersistenceError(String.format("Valor de PK não foi informado para à entidade: %s.", this.entityName));
		}
		Collection<String> pkValues = this.dao.getPrimaryKeyByName();
		if(pkValues.size() != this.record.getId().size()) {
			throw new PersistenceError(String.format("Valor de PK com quantidade de elementos divergente em relação à entidade: %s.", this.entityName));
		}
		for(String fieldName: pkValues) {
			// If the count matches but a key name is absent from the map, get returns null and
			// this line throws a NullPointerException instead of a PersistenceError.
			if(this.record.getId().get(fieldName).getValue() == null) {
				throw new PersistenceError(String.format("Elemento '%s' de primary-key com valor nulo na entidade '%s'.", fieldName, this.entityName));
			}
		}
	}
	
	private void processFiles(DynamicVO vo) throws Exception {
		if(fieldsWithLegacyFile != null) {
			this.fileService.copyLegacyFile(vo, fieldsWithLegacyFile);
		}
		List<String> fileFields = FileRepoUtils.fetchFieldFilesFromEntity(this.entityName);
		// Entities without file fields skip the repository fill.
		if(!fileFields.isEmpty()) {
			this.fileService.fillDynamicVOWithFiles(vo, fileFields);
		}
	}
	
	private void processRecordArchives(DynamicVO vo) throws Exception {
		if(recordsArchive != null) {
			this.fileService.updateRecordsArchive(vo, recordsArchive);
		}
		this.fileService.fillDynamicVOWithArchives(vo);
	}
	
	private void fillDynamicVO(DynamicVO vo, Map<String, DataUnitFieldValue> properties) throws Exception {
		// The record-archive field is checked before the null check, so it is never set on the VO;
		// its JSON text is parsed into FileInfo objects instead.
		for(String fieldName: properties.keySet()) {
			Object fieldValue = properties.get(fieldName).getValue();
			if(FileRepoUtils.isRecordArchive(fieldName)) {
				this.recordsArchive = processRecordArchiveValue((String) fieldValue);
				continue;
			}
			
			// Null values are set directly, without a metadata lookup.
			if(fieldValue == null) {
				vo.setProperty(fieldName, null);
				continue;
			}
			FieldMetadata fieldMD = DataDictionaryUtils.getFieldMetadata(this.entityName, fieldName);
			switch(fieldMD.getEntityType()) {
				case 0: // date
					// Date strings are parsed; date values of other types are set unchanged.
					if(fieldValue instanceof String) {
						vo.setProperty(fieldName, TimeUtils.buildTimeawareDate((String) fieldValue));
					} else {
						vo.setProperty(fieldName, fieldValue);
					}
					break;
				case 2: // numeric
					vo.setProperty(fieldName, BigDecimalUtil.getBigDecimal(fieldValue));
					break;
				// A binary field that is neither a single nor a multi-file field is left unchanged
				// on the VO.
				case 3: // binary, possibly a file field
					if(FileRepoUtils.isSingleFile(this.entityName, fieldName)) {
						processSingleFileValue(vo, fieldName, (String) fieldValue);
					} else if(FileRepoUtils.isMultiFile(this.entityName, fieldName)) {
						processMultiFileValue(vo, fieldName, (String) fieldValue);
					}
					break;
				default:
					vo.setProperty(fieldName, fieldValue);
					break;
			}
		}
	}
	
	private Collection<FileInfo> processRecordArchiveValue(String fieldValue) {
		return FileRepoUtils.convertJsonToFilesInfo(fieldValue);
	}
	
	private void processMultiFileValue(DynamicVO vo, String fieldName, String fieldValue) throws Exception {
		Collection<FileInfo> files = this.fileService.updateFileRepository(vo, fieldName, fieldValue);
		vo.setProperty(fieldName, FileRepoUtils.convertFilesInfoToFilesByte(files));
	}
	
	private void processSingleFileValue(DynamicVO vo, String fieldName, String fieldValue) throws Exception {
		Collection<FileInfo> updatedFiles = this.fileService.updateFileRepository(vo, fieldName, fieldValue);
		// Only while a record is being copied are legacy files noted, so that processFiles copies
		// them after the save.
		if(JapeSession.getPropertyAsBoolean("is.copying.record", false)) {
			boolean isLegacyFile = updatedFiles.stream().anyMatch(file -> file.isLegacy());
			if(isLegacyFile) {
				if(this.fieldsWithLegacyFile == null) {
					this.fieldsWithLegacyFile = new HashSet<>();
				}
				this.fieldsWithLegacyFile.add(fieldName);
			}
		}
		vo.setProperty(fieldName, FileRepoUtils.convertFilesInfoToFilesByte(updatedFiles));
	}
}
