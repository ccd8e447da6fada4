/*
 * Turns data dictionary field metadata into data-unit data types and UI descriptions, and also
 * parses resource URIs and dotted relation field names. resolveFieldUI tries three sources in
 * order: custom properties, then the presentation type, then the primitive user type, and it stops
 * at the first non-null result. These steps also write extra UI properties and dependencies into
 * the passed DataUnitField, so which properties a field gets depends on which step matched. Option
 * lists are stored as Gson JSON in an "options" property. Search fields get entity, code and
 * description properties plus dependency expressions.
 */
package br.com.meldaria.modelcore.dataunit.utils;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.modelcore.dataunit.DataUnitDataType;
import br.com.meldaria.modelcore.dataunit.DataUnitField;
import br.com.meldaria.modelcore.dataunit.DataUnitFieldDependency;
import br.com.meldaria.modelcore.dataunit.DataUnitFieldDependencyType;
import br.com.meldaria.modelcore.dataunit.DataUnitUIProperty;
import br.com.meldaria.modelcore.dataunit.DataUnitUserInterface;
import br.com.meldaria.modelcore.filerepo.utils.FileDestination;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.metadata.FieldOption;
import br.com.meldaria.modelcore.metadata.SearchMetadata;
import br.com.meldaria.modelcore.util.CRUDUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.resource.ResourceURI;

import com.google.gson.Gson;
import com.meldaria.util.StringUtils;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class DataUnitDDUtils {
    /**
     * Keys are compared case-insensitively. UIType names a DDUICustomType directly; the other two
     * keys pick a custom type just by being present with a non-empty value.
     */
    private final static String UITYPE_PROPERTY = "UIType";
    private final static String MASK_PROPERTY = "mascaraHierarquia";
    private final static String DISTINCT_PROPERTY = "useSelectDistinct";
	
    /**
     * A search field is always OBJECT, whatever its user type. An unknown or null user type
     * becomes TEXT; any other type is decided by the two-argument overload.
     */
    public static DataUnitDataType resolveFieldDataType(FieldMetadata fm) {
    	if (fm.isSearch()) {
    		return DataUnitDataType.OBJECT;
    	}
    	
		DDType dataType = DDType.of(fm.getUserType());
		
		if (dataType == null) {
			return DataUnitDataType.TEXT;
		}
		
		return resolveFieldDataType(dataType, fm.isCheckBox());
    }
    
    /**
     * Only types that reach the default branch (TIME, CLOB, STRING) consult the checkbox flag. A
     * STRING checkbox gives BOOLEAN, while an INTEGER checkbox still gives NUMBER. dataType must
     * be non-null, because a switch on null throws NullPointerException.
     */
    public static DataUnitDataType resolveFieldDataType(DDType dataType, boolean isCheckbox) {
		switch(dataType) {
			case INTEGER:
			case DECIMAL:
				return DataUnitDataType.NUMBER;
			case DATE:
			case DATETIME:
				return DataUnitDataType.DATE;
			case BLOB:
				return DataUnitDataType.OBJECT;
			default:
				if (isCheckbox) {
					return DataUnitDataType.BOOLEAN;
				} else {
					return DataUnitDataType.TEXT;
				}
		}
    }
    
    /**
     * The first resolver that returns non-null wins. Custom properties therefore override the
     * presentation type, which in turn overrides the primitive user type.
     */
    public static DataUnitUserInterface resolveFieldUI(FieldMetadata fm, DataUnitField duField) throws Exception {
    	DataUnitUserInterface ui = resolveCustomFieldUI(fm, duField);
    	
    	if (ui == null) {
    		ui = resolvePresentationFieldUI(fm, duField);
    	}
    	
    	if (ui == null) {
    		ui = resolvePrimitiveFieldUI(fm, duField);
    	}
    	
    	return ui; 
    }
    
    /**
     * Copies every metadata property into a UI property, in the map's iteration order. It returns
     * null, not an empty list, when the field has no property map.
     */
    public static List<DataUnitUIProperty> resolveFieldProperties(FieldMetadata fm) {
    	if (fm.getProperties() == null) {
    		return null;
    	}
    	
    	List<DataUnitUIProperty> props = new ArrayList<>();
    	
    	for(Map.Entry<String, String> prop : fm.getProperties().entrySet()) {
    		props.add(new DataUnitUIProperty(prop.getKey(), prop.getValue()));
    	}
    	
    	return props;
    }
    
    /**
     * Translates the custom type into a UI kind. PHONE, CGC_CPF and CEP each add a fixed mask
     * name, and a non-checkbox CHECKLIST adds an options JSON. For TEXTMASKED,
     * resolveCustomPresentationType has already added the mask property.
     */
    private static DataUnitUserInterface resolveCustomFieldUI(FieldMetadata fm, DataUnitField duField) throws Exception {
    	DDUICustomType customType = resolveCustomPresentationType(fm, duField);
    	
    	if (customType == null) {
    		return null;
    	}

    	switch(customType) {
    		case SELECTDISTINCT:
    			return DataUnitUserInterface.OPTIONSELECTOR;
			case PASSWORD:
				return DataUnitUserInterface.PASSWORD;
			case COLORPICKER:
				return DataUnitUserInterface.COLORPICKER;
			case CHECKLIST:
				// A checkbox-flagged checklist becomes a switch and gets no options property.
				if (fm.isCheckBox()) {
					return DataUnitUserInterface.SWITCH;
				} else {
					duField.addProperty(new DataUnitUIProperty("options", new Gson().toJson(resolveFieldOptions(fm))));
					return DataUnitUserInterface.CHECKBOX;
				}
			case PHONE:
				duField.addProperty(new DataUnitUIProperty("mask", "phone"));
				return DataUnitUserInterface.MASKEDTEXT;
			case CGC_CPF:
				duField.addProperty(new DataUnitUIProperty("mask", "cgc_cpf"));
				return DataUnitUserInterface.MASKEDTEXT;
			case CEP:
				duField.addProperty(new DataUnitUIProperty("mask", "cep"));
				return DataUnitUserInterface.MASKEDTEXT;
			case TEXTMASKED:
				return DataUnitUserInterface.MASKEDTEXT;
			default:
				return null;
    	}
    }
    
    /**
     * For search fields, resolvePresentationType forces SEARCH before any presentation code is
     * read. FILE has no case here, so that code falls to default and returns null, and the
     * primitive step decides instead.
     */
    private static DataUnitUserInterface resolvePresentationFieldUI(FieldMetadata fm, DataUnitField duField) throws Exception {
		DDUIType presentationType = resolvePresentationType(fm);
		
		if (presentationType == null) {
			return null;
		}
		
		switch(presentationType) {
			case RICHTEXT:
				return DataUnitUserInterface.RICHTEXT;
			case IMAGE:
				return DataUnitUserInterface.IMAGE;
			case SINGLEFILE:
				// MAX_FILES caps single-file fields at one file; the multi-file branch sets no
				// limit.
				duField.addProperty(new DataUnitUIProperty("DESTINATION", FileDestination.SINGLE_ARCHIVE.toString()));
				duField.addProperty(new DataUnitUIProperty("MAX_FILES", "1"));
				return DataUnitUserInterface.FILE;
			case MULTIFILE:
				duField.addProperty(new DataUnitUIProperty("DESTINATION", FileDestination.MULTIPLE_ARCHIVE.toString()));
				return DataUnitUserInterface.FILE;
			case OPTIONSELECTOR:
				duField.addProperty(new DataUnitUIProperty("options", new Gson().toJson(resolveFieldOptions(fm))));
				return DataUnitUserInterface.OPTIONSELECTOR;
			case SWITCH:
				return DataUnitUserInterface.SWITCH;
			case SEARCH:
				// Both helpers read fm.getSearchMetadata() without a null check, so search fields
				// are expected to carry search metadata.
				addSearchUIProperties(fm, duField);
				addSearchDependencies(fm, duField);
				return DataUnitUserInterface.SEARCH;
			default:
				return null;
		}
    }
    
    /**
     * Order matters here. An unknown type returns SHORTTEXT before the checkbox and options checks
     * run, and a checkbox wins over an options list. When fromDDType gives DECIMALNUMBER,
     * precision comes from nuCasasDecimais, falling back to "2".
     */
    private static DataUnitUserInterface resolvePrimitiveFieldUI(FieldMetadata fm, DataUnitField duField) {
    	DDType dataType = DDType.of(fm.getUserType());
		
		if (dataType == null) {
			return DataUnitUserInterface.SHORTTEXT;
		}
		
		if (fm.isCheckBox()) {
			return DataUnitUserInterface.SWITCH;
		}
		
		if (fm.getOptions() != null && !fm.getOptions().isEmpty()) {
			duField.addProperty(new DataUnitUIProperty("options", new Gson().toJson(resolveFieldOptions(fm))));
			return DataUnitUserInterface.OPTIONSELECTOR;
		}
		
		DataUnitUserInterface dataUnitUserInterface = DataUnitUserInterface.fromDDType(dataType);
		
		if (dataUnitUserInterface == DataUnitUserInterface.DECIMALNUMBER) {
			duField.addProperty(new DataUnitUIProperty(
				"precision",
				StringUtils.getValueOrDefault(fm.getProperty("nuCasasDecimais"), "2")
			));
		} else if (dataUnitUserInterface == DataUnitUserInterface.SHORTTEXT) {
			// Only short text is upgraded to LONGTEXT for text-area fields; the other UI kinds
			// ignore the flag.
			if (fm.isTextArea()) {
				dataUnitUserInterface = DataUnitUserInterface.LONGTEXT;
			}
		}
		
		return dataUnitUserInterface;
    }
    
    private static DDUIType resolvePresentationType(FieldMetadata fm) {
    	if (fm.isSearch()) {
    		return DDUIType.SEARCH;
    	}
    	
		return DDUIType.of(fm.getPresentationType());
    }
    
    /**
     * Scans the properties in map order and skips empty values. The first UIType or
     * useSelectDistinct key decides at once. A UIType with an unrecognized value returns null
     * without checking the remaining properties. The hierarchy-mask key counts only when CRUDUtils
     * yields a mask, which is then stored on duField; otherwise the scan continues.
     */
    private static DDUICustomType resolveCustomPresentationType(FieldMetadata fm, DataUnitField duField) throws Exception {
    	if (fm.getProperties() == null) {
    		return null;
    	}
    	    	
    	for(Map.Entry<String, String> prop : fm.getProperties().entrySet()) {
    		if ((StringUtils.isEmpty(prop.getValue()))) {
    			continue;
    		}
    		
    		if (UITYPE_PROPERTY.equalsIgnoreCase(prop.getKey())) {
    			return DDUICustomType.of(prop.getValue());
    		} else if (DISTINCT_PROPERTY.equalsIgnoreCase(prop.getKey())) {
    			return DDUICustomType.SELECTDISTINCT;
    		} else if (MASK_PROPERTY.equalsIgnoreCase(prop.getKey())) {
    			String mascaraHierarquia = CRUDUtils.getMascaraHierarquia(fm);
    			if (mascaraHierarquia != null) {
        			duField.addProperty(new DataUnitUIProperty("mask", mascaraHierarquia));
    				return DDUICustomType.TEXTMASKED;
    			}
    		}
    	}
    	
    	return null;
    }
    
    /**
     * Builds a map from option value to description. Collectors.toMap throws IllegalStateException
     * when two options share a value, and NullPointerException on a null description. With no
     * options it returns null, which Gson writes as JSON null.
     */
    private static Map<String, String> resolveFieldOptions(FieldMetadata fm) {
    	if (fm.getOptions() == null) {
    		return null;
    	}
    	
    	Map<String, String> options = fm.getOptions()
    			.stream()
    			.collect(
    					Collectors.toMap(FieldOption::getValue, FieldOption::getDescription)
    			);
		
    	return options;
    }
    
    /**
     * The entity name prefers the relationship name over the target entity. The description
     * prefers the relationship description over the dictionary's entity description. Without an
     * explicit description field, the target entity's DAO supplies its presentation field; a
     * failure to load the DAO is rethrown wrapped in RuntimeException. DESCRIPTIONFIELD and
     * RESOURCEID are added only when non-null.
     */
    private static void addSearchUIProperties(FieldMetadata fm, DataUnitField duField) throws Exception {
    	SearchMetadata sm = fm.getSearchMetadata();
    	String entityName = sm.getRelationshipName();
    	String relationDescription;
    	
    	if (entityName == null) {
    		entityName = sm.getTargetEntity();
    	}
    	
		relationDescription = sm.getRelationshipDescription();
    	if (StringUtils.isEmpty(relationDescription)) {
    		relationDescription = DataDictionaryUtils.getEntityDescription(entityName);
    	}
    	
    	duField.addProperty(new DataUnitUIProperty("ENTITYNAME", entityName));
    	duField.addProperty(new DataUnitUIProperty("CODEFIELD", sm.getTargetField()));
    	duField.addProperty(new DataUnitUIProperty("DESCRIPTIONENTITY", relationDescription));
    	duField.addProperty(new DataUnitUIProperty("ROOTENTITY", duField.getRootEntity()));
    	
    	String presentationField = sm.getDescriptionField();
    	if (presentationField == null) {
    		EntityDAO targetDao;
			try {
				targetDao = DataDictionaryUtils.getDao(entityName, EntityFacadeFactory.getDWFFacade());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
    		presentationField = targetDao.getEntity().getPresentationFieldName();
    	}
    	if (presentationField != null) {
    		duField.addProperty(new DataUnitUIProperty("DESCRIPTIONFIELD", presentationField));
    	}
    	
    	if (sm.getResourceIDCadastro() != null) {
    		duField.addProperty(new DataUnitUIProperty("RESOURCEID", sm.getResourceIDCadastro()));
    	}
    }
    
    /**
     * Each extra link "local=>target" becomes a SEARCHING dependency on the local field, with the
     * expression "this.target = ?". A link without "=>" throws ArrayIndexOutOfBoundsException at
     * parts[1].
     */
    private static void addSearchDependencies(FieldMetadata fm, DataUnitField duField) {
    	SearchMetadata sm = fm.getSearchMetadata();
    	Collection<String> links = sm.getExtraFieldsLink(); // pode retornar null
    	
    	if (links != null) {
        	for(String link : links) {
        		String[] parts = link.split("=>");
        		String localField = parts[0];
        		String targetField = parts[1];
        		duField.addDependency(new DataUnitFieldDependency(
        			localField, 
        			String.format("this.%s = ?", targetField),
        			DataUnitFieldDependencyType.SEARCHING	

        		));
        	}
    	}
    	
    	String formCriteria = sm.getFormCriteria();
    	
    	// Every "form.NAME" or "form.@NAME" reference becomes "?", and each NAME is recorded once,
    	// in first-seen order, as a master field. Example: "this.A = form.B and this.C = form.@D"
    	// yields "(this.A = ? and this.C = ?)" with masters [B, D].
    	if (StringUtils.getEmptyAsNull(formCriteria) != null) {
			Pattern pattern = Pattern.compile("form\\.@?(\\w+)", Pattern.DOTALL | Pattern.MULTILINE);
			Matcher m = pattern.matcher(formCriteria);
			StringBuffer expression = new StringBuffer();
	    	LinkedHashSet<String> masterFields = new LinkedHashSet<String>();
	    	
	    	while(m.find()) {
	    		masterFields.add(m.group(1));
	    		m.appendReplacement(expression, "?");  
	    	}
	    	
	    	m.appendTail(expression);
	    	expression.insert(0, '(').append(')');
	    	
	    	duField.addDependency(new DataUnitFieldDependency(
				new ArrayList<String>(masterFields),
				expression.toString(),
				DataUnitFieldDependencyType.SEARCHING		
	    	));
    	}
    }
    
    public static ResourceDetail resolveResourcePath(ResourceURI uri) throws MalformedURLException {
		List<String> splitedPath = uri.getLevels();
		
		if (StringUtils.isEmpty(uri.getAuthority()) || StringUtils.isEmpty(splitedPath)) {
			throw new MalformedURLException(String.format("Não é possível processar um DataUnit sem resource (dd://entity/resourceId?params): %s", uri.getFormatedURI()));
		}
		
		ResourceDetail resource = new ResourceDetail();
		resource.setEntityName(uri.getAuthority());
		resource.setResourceId(splitedPath.get(0));
		
		return resource;
    }
    
    /**
     * Splits the name at its last dot: "a.b.c" gives field "c" with path "a.b". A name with no dot
     * yields null. So does "a.", because split drops the trailing empty part and leaves a single
     * element.
     */
    public static ExternalField resolveReleationField(String fieldNameWithPath) {
		String[] columnNameParts = fieldNameWithPath.split("\\.");
		
		if (columnNameParts.length <= 1) {
			return null;
		}
		
		String path = buildPath(columnNameParts);
		String fieldName = buildFieldNameFromPath(columnNameParts);
		
		
		return new ExternalField(fieldName, path);
    }
    
    private static String buildPath(String[] columnNameParts) {
		StringBuffer path = new StringBuffer();
		
		for(int i = 0; i < columnNameParts.length - 1; i++) {
			if (i > 0) {
				path.append(".");
			}
			
			path.append(columnNameParts[i]);
		}
		
      	return path.toString();
    }
    
    private static String buildFieldNameFromPath(String[] columnNameParts) {
	  return columnNameParts[columnNameParts.length - 1];
    }
}
