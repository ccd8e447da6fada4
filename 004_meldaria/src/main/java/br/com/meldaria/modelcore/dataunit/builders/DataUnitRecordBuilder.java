/*
 * Turns a stored DynamicVO back into a DataUnitRecord. The id map holds each DAO primary-key field
 * rendered as a string, and the properties map holds every field in the entity's data dictionary
 * plus a record-archive entry. buildFieldValue picks a form by field kind: raw file content, a
 * value with its search description, a BigDecimal string, RFC 3339 dates, boolean text for
 * checkboxes, or plain strings. dao and vo must be set before build, since buildId and
 * buildProperties read both.
 */
package br.com.meldaria.modelcore.dataunit.builders;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.dataunit.DataUnitFieldValue;
import br.com.meldaria.modelcore.dataunit.DataUnitRecord;
import br.com.meldaria.modelcore.filerepo.utils.FileRepoUtils;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.metadata.SearchMetadata;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class DataUnitRecordBuilder {
	
	private final static Logger log = Logger.getLogger(DataUnitRecordBuilder.class);
	private EntityDAO dao;
	private DynamicVO vo;
	private String oldId;
	private String dataUnitName;
	
	private DataUnitRecordBuilder() {
	}
	
	public static DataUnitRecordBuilder newRecord() {
		return new DataUnitRecordBuilder();
	}
	
	public DataUnitRecordBuilder entityDAO(EntityDAO dao) {
		this.dao = dao;
		return this;
	}
	
	public DataUnitRecordBuilder dynamicVO(DynamicVO vo) throws Exception {
		this.vo = vo;
		return this;
	}
	
	public DataUnitRecordBuilder dataUnitName(String dataUnitName) {
		this.dataUnitName = dataUnitName;
		return this;
	}
	
	public DataUnitRecordBuilder oldId(String oldId) throws Exception {
		this.oldId = oldId;
		return this;
	}
	
	/**
	 * Key values are rendered with the DAO's getFieldAsString, so the id map always holds string
	 * values, one per primary-key name.
	 */
	private Map<String, DataUnitFieldValue> buildId() throws Exception {
		Collection<String> pkNames = this.dao.getPrimaryKeyByName();
		Map<String, DataUnitFieldValue> recordId = new HashMap<String, DataUnitFieldValue>();
		for(String fieldName: pkNames) {
			Object value = this.vo.getProperty(fieldName);
			recordId.put(fieldName, new DataUnitFieldValue(this.dao.getFieldAsString(value, fieldName)));
		}
		
		return recordId;
	};
	
	/**
	 * Each dictionary field gets an entry, mapped to null when the VO has no value or the file is
	 * not loaded; the archive key is always present, possibly with a null value.
	 */
	private Map<String, DataUnitFieldValue> buildProperties() throws Exception {
		Map<String, DataUnitFieldValue> properties = new HashMap<String, DataUnitFieldValue>();
		
		Map<String, FieldMetadata> fieldsMD = DataDictionaryUtils.getFieldsMetadataByName(dao.getEntityName());
		for(Map.Entry<String, FieldMetadata> entry: fieldsMD.entrySet()) {
			properties.put(entry.getKey(), buildFieldValue(entry.getValue()));
		}
		properties.put("__RECORD_ARCHIVE__", buildArchiveFieldValue());
		
		return properties;
	};
	
	public DataUnitRecord build() throws Exception  {
		DataUnitRecord record = new DataUnitRecord();
		record.setDataUnitName(this.dataUnitName);
		record.setOldId(this.oldId);
		record.setId(buildId());
		record.setProperties(buildProperties());
		return record;
	}
	
	/**
	 * File fields are handled first and returned raw. Search fields are checked before entity
	 * type, so a numeric search field keeps its raw value and gains a description instead of being
	 * turned into a BigDecimal string.
	 */
	private DataUnitFieldValue buildFieldValue(FieldMetadata fieldMD) throws Exception {
		String fieldName = fieldMD.getName();
		if(FileRepoUtils.isFile(this.dao.getEntityName(), fieldMD)) {
			return buildFileFieldValue(fieldName);
		}
		Object value = vo.getProperty(fieldName);
		if(value == null)  {
			return null;
		}
		// Values StringUtils treats as empty are returned unchanged, skipping conversion.
		if(StringUtils.isEmpty(value)) {
			return new DataUnitFieldValue(value);
		}
		// entity type 2 is numeric, 0 is date
		if(fieldMD.isSearch()) {
			return new DataUnitFieldValue(value, fetchDescriptionValueFromSearch(this.vo, fieldName, fieldMD.getSearchMetadata()));
		} else if(fieldMD.getEntityType() == 2) {
			return new DataUnitFieldValue(BigDecimalUtil.getBigDecimal(value).toString());
		} else if(fieldMD.getEntityType() == 0){
			return new DataUnitFieldValue(TimeUtils.formataRFC3339(value));
		} else if(fieldMD.isCheckBox()){
			// Assumes checkbox values are Strings; the result is the text "true" or "false".
			return new DataUnitFieldValue(String.valueOf(StringUtils.toBoolean((String) value)));
		} else {
			return new DataUnitFieldValue((String) value);
		}
	}
	
	private DataUnitFieldValue buildFileFieldValue(String fieldName) {
		// A proxy property means the file content is not loaded, so null is returned rather than
		// reading it.
		if(isFileNotLoaded(fieldName)) {
			return null;
		}
		Object value = this.vo.getProperty(fieldName);
		if(value == null) {
			return null;
		}
		return new DataUnitFieldValue(value);
	}
	
	private boolean isFileNotLoaded(String fieldName) {
		return this.vo.isProxyProperty(fieldName);
	}
	
	private DataUnitFieldValue buildArchiveFieldValue() {
		if(!this.vo.containsProperty("__RECORD_ARCHIVE__")) {
			return null;
		}
		return new DataUnitFieldValue(this.vo.getProperty("__RECORD_ARCHIVE__"));
	}
	
	/**
	 * Takes the description field from the search metadata, falling back to the related entity's
	 * presentation field, and reads it from the nested VO under the relationship name. The result
	 * is "" when no description field is found and a single space when any step throws, with the
	 * error logged.
	 */
	private String fetchDescriptionValueFromSearch(DynamicVO vo, String fieldName, SearchMetadata sm) {
		String entityName = sm.getRelationshipName();
		String description = "";
		try {
			String descriptionField = sm.getDescriptionField();
			if(descriptionField == null) {
				descriptionField = DataDictionaryUtils.getPresentationField(EntityFacadeFactory.getDWFFacade(), entityName);
			}
			if(descriptionField != null) {
				description = vo
						.asDymamicVO(entityName)
						.asString(descriptionField);
			}
			
		} catch(Exception e) {
			description = " ";
			log.error(
					String.format("Ocorreu um erro para obter descrição do campo de pesquisa [%s -> %s]",
							entityName,
							fieldName
					), e
			);
		}
		return description;
	}
	
}
