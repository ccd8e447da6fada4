/*
 * Feeds a JasperReports fill from an EntityRepositoryExporterResult cursor. The constructor splits
 * the resource URI into entity name and resource id, builds a DataUnit for them and indexes its
 * fields by name. Jasper drives moveFirst and next to move the cursor, then calls getFieldValue
 * for each report field. A t_, h_ or m_ prefix on the field name selects decimal, hour or minute
 * extraction on the unprefixed name. Other fields are formatted by their user interface type,
 * taken from the userInterface field property or the data unit field. Every failure reaches Jasper
 * as a JRException.
 */
package br.com.meldaria.modelcore.dataunit.dataexporter.jasper;

import br.com.meldaria.modelcore.dataunit.DataUnit;
import br.com.meldaria.modelcore.dataunit.DataUnitField;
import br.com.meldaria.modelcore.dataunit.DataUnitUserInterface;
import br.com.meldaria.modelcore.dataunit.annotations.manager.DataUnitInterceptorManager;
import br.com.meldaria.modelcore.dataunit.builders.DataUnitDDBuilder;
import br.com.meldaria.modelcore.dataunit.dataexporter.repositories.EntityRepositoryExporterResult;
import br.com.meldaria.modelcore.dataunit.utils.DataUnitDDUtils;
import br.com.meldaria.modelcore.dataunit.utils.ExternalField;
import br.com.meldaria.modelcore.util.resource.ResourceURI;

import com.google.gson.Gson;
import com.meldaria.util.CollectionUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRPropertiesMap;
import net.sf.jasperreports.engine.data.JRAbstractBeanDataSource;

/**
 * Implementa laço de leitura em um resultados de strategy de dataunit's.
 * @see DataUnitUserInterface
 * 
 */
public class JasperDataSource extends JRAbstractBeanDataSource {

    /**
     * Keyed by DataUnitField name and filled once in the constructor; lookups use the full Jasper
     * field name, so a prefixed name such as "t_valor" never matches.
     */
    private Map<String, DataUnitField> fieldByName = new HashMap<>();    
    private EntityRepositoryExporterResult entityRepositoryExporterResult;
    private DataUnit dataUnit;

    public JasperDataSource(String resourceURI, EntityRepositoryExporterResult entityRepositoryExporterResult)
            throws Exception {

        super(true);
        this.entityRepositoryExporterResult = entityRepositoryExporterResult;
        ResourceURI uri = ResourceURI.of(resourceURI);
        // The URI authority is the entity name and its first path segment is the resource id, and
        // both also choose the interceptor.
        String entityName = uri.getAuthority();
		String resourceID = uri.getPath(0);
		String formatedURI = uri.getFormatedURI();

        dataUnit = DataUnitDDBuilder.newDataUnit(entityName).resourceId(resourceID).name(formatedURI)
            .dataUnitInterceptor(DataUnitInterceptorManager.newInstance(entityName, resourceID)).build();
        // Must run after dataUnit is built, because it reads that data unit's field list.
        mapDataUnitFields();
    }

    @Override
    public Object getFieldValue(JRField field) throws JRException {
        try {
            String originalFieldName = field.getName();
            String normalizedFieldName = normalizeFieldName(originalFieldName);
            // A non-null result means the field belongs to a related entity, and the value is then
            // read through its entity path instead of by plain name.
            ExternalField externalField = DataUnitDDUtils.resolveReleationField(normalizedFieldName);
            // Prefixes are checked on the original name, so "t_valor" reads field "valor" as a
            // BigDecimal.
            if (originalFieldName.startsWith("t_"))
                return resolveDecimalValue(normalizedFieldName, externalField);

            // For a stored "08:30", "h_hora" yields 8 and "m_hora" yields 30.
            if (originalFieldName.startsWith("h_") || originalFieldName.startsWith("m_"))
                return resolveTimeValue(normalizedFieldName, originalFieldName, externalField);

            return resolveUserInterfaceValue(field, externalField);
        } catch (Exception e) {
            // Unchecked exceptions are wrapped as well, such as an unknown userInterface name.
            throw new JRException(e);
        }
    }

    @Override
    public void moveFirst() throws JRException {
        try {
            // Rewinds the shared cursor so the report can be read again from its first row.
            entityRepositoryExporterResult.first();
        } catch (Exception e) {
            throw new JRException(e);
        }
    }

    @Override
    public boolean next() throws JRException {
        try {            
            // Returns false once the result is exhausted, which ends Jasper's row loop.
            return entityRepositoryExporterResult.next();
        } catch (Exception e) {
            throw new JRException(e);
        }
    }

    private Object resolveUserInterfaceValue(JRField field, ExternalField externalField) throws Exception {
        JRPropertiesMap propMap = field.getPropertiesMap();
        String ui = propMap.getProperty(JasperConstants.UI_PROP_NAME);
        DataUnitField dataUnitField = getDataUnitField(field.getName());

		DataUnitUserInterface dataUnitUserInterface = null;
		// A non-empty userInterface property wins over the data unit field's own interface;
		// valueOf throws for a name that is not an enum constant.
		if(StringUtils.getEmptyAsNull(ui)!=null)
        	dataUnitUserInterface = DataUnitUserInterface.valueOf(ui);
        else if(dataUnitField != null) 
        	dataUnitUserInterface = dataUnitField.getUserInterface();
        
        if(dataUnitUserInterface == null)
        	return resolveObjectValue(field, externalField);
        
        // Interface types without a case here drop through to resolveObjectValue; these cases read
        // by field name and ignore externalField.
        switch (dataUnitUserInterface) {
        	case OPTIONSELECTOR:
        		// Needs a matching data unit field, since the options are read from its
        		// properties.
        		return getValueFromOptionSelector(field, dataUnitField);
			case SWITCH:
	    		return getValueFromSwitch(field);
	    	case DECIMALNUMBER:
	    		return getValueFromDecimalNumber(field);
	    	case DATE:
	    		return getValueFromDate(field);
	    	case DATETIME:
	    		return getValueFromDateTime(field);
        }
                
        return resolveObjectValue(field, externalField);
    }
    
    private Object resolveDecimalValue(String fieldName, ExternalField externalField) throws Exception {
        Object value = null;
        if (externalField != null) {
            value = entityRepositoryExporterResult.getValue(externalField.getEntityPath(), externalField.getFieldName());
        } else {
        	value = entityRepositoryExporterResult.getObject(fieldName);
        }
        // A null value stays null; a value whose string form will not parse becomes zero.
        if (value != null) {
        	try {
                value = StringUtils.convertToBigDecimal(value.toString());
			} catch (NumberFormatException ex) {
				value = new BigDecimal(0);
			}
        }
    	return value;
    }
    
    private Object resolveTimeValue(String normalizedFieldName, String fieldNameWithPrefix, ExternalField externalField) throws Exception {
        Object value = null;
        if (externalField != null) {
            value = entityRepositoryExporterResult.getValue(externalField.getEntityPath(), externalField.getFieldName());
        } else {
        	value = entityRepositoryExporterResult.getObject(normalizedFieldName);
        }
        if (value != null) {
        	try {
				// A value without a colon gives the whole string for h_ fields, but an m_ field
				// then throws an index error, which is not caught here and reaches Jasper as a
				// JRException.
				value = fieldNameWithPrefix.startsWith("h_") 
					? new Long(value.toString().split(":")[0])
					: new Long(value.toString().split(":")[1]);
			} catch (NumberFormatException ex) {
				value = new Long(0);
			}
        }
		return value;
    }
    
    /**
     * Related-entity values come back as their string form, and plain fields are read by the
     * Jasper field name.
     */
    private Object resolveObjectValue(JRField field, ExternalField externalField) throws Exception {
        if (externalField != null) {
            Object value = entityRepositoryExporterResult.getValue(externalField.getEntityPath(), externalField.getFieldName());
            if (value == null)
                return null;
            return value.toString();
        } else {
        	return getValueFromObjetc(field);
        }
    }

    private String normalizeFieldName(String fieldName) {
        // Strips the two-character prefix, so "h_hora" becomes "hora"; other names pass through
        // unchanged.
        if (fieldName.startsWith("t_") || fieldName.startsWith("h_") || fieldName.startsWith("m_"))
            return fieldName.substring(2);
        return fieldName;
    }

    private void mapDataUnitFields() {
        for(DataUnitField field: dataUnit.getFields())
        	fieldByName.put(field.getName(), field);
    }

    private DataUnitField getDataUnitField(String fieldName) {
    	return fieldByName.get(fieldName);
    }

    private Object getValueFromOptionSelector(JRField field, DataUnitField dataUnitField) throws Exception {
        String optionsJson = dataUnitField.getProperty("options");

        // The options property must be a JSON object mapping stored codes to labels; with
        // {"A":"Ativo"} and a stored "A" the result is "Ativo", and an unlisted code gives null.
        Map map = new Gson().fromJson(optionsJson, Map.class);
        String value = entityRepositoryExporterResult.getString(field.getName());
        
        Object outputValue = map.get(value);
        return outputValue;
    }
    
    private Object getValueFromDecimalNumber(JRField field) throws Exception {
    	Double value = entityRepositoryExporterResult.getDouble(field.getName());

        if (value == null)
            return null;
        
        // Returns the formatted string, not the number itself.
        return StringUtils.formatNumeric(value);
    }
    
    private String getValueFromDate(JRField field) throws Exception {
        Date date = entityRepositoryExporterResult.getDate(field.getName());
        if (date == null)
            return null;
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe, so no
        // instance is shared.
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
        return formatter.format(date);
    }
    
    private Object getValueFromDateTime(JRField field) throws Exception {
        Date date = entityRepositoryExporterResult.getDate(field.getName());
        if (date == null)
            return null;
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        return formatter.format(date);
    }
    
    private Object getValueFromObjetc(JRField field) throws Exception {
  		Object value =  entityRepositoryExporterResult.getObject(field.getName());
  		if (value == null)
			return null;      		
		
        return value.toString();
    }
    
	private Object getValueFromSwitch(JRField field) {
		Object value = null;
		// Any failure of the boolean read, or a null result, falls back to matching the stored
		// string; errors from both attempts are swallowed and yield null.
		try {
			value = getValueFromSwitchBoolean(field);
		} catch(Exception ex) {}
		
		if (value == null) {
			try {
				value = getValueFromSwitchString(field);
			} catch (Exception ex) {}
		}
		return value;
	}

    private Object getValueFromSwitchString(JRField field) throws Exception {
        String fieldName = field.getName();
        // Empty text becomes null, which matches neither token list, so the result is "".
        String value = StringUtils.getEmptyAsNull(entityRepositoryExporterResult.getString(fieldName));
        if (CollectionUtils.inArray(value, JasperConstants.SWITCH_TRUE_VALUES))
            return JasperConstants.SWITCH_TRUE_CONTENT;

        if (CollectionUtils.inArray(value, JasperConstants.SWITCH_FALSE_VALUES))
            return JasperConstants.SWITCH_FALSE_CONTENT;

        return ""; //default
    }

    private Object getValueFromSwitchBoolean(JRField field) throws Exception {
        String fieldName = field.getName();
        Boolean value = entityRepositoryExporterResult.getBoolean(fieldName);
            // A null Boolean throws when unboxed; getValueFromSwitch catches that and tries the
            // string path.
            return value ? JasperConstants.SWITCH_TRUE_CONTENT : JasperConstants.SWITCH_FALSE_CONTENT;
    }

}
