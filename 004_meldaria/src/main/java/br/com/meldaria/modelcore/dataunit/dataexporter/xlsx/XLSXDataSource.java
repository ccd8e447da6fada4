/*
 * Reads cell values for a spreadsheet export from a repository result, one row at a time. The
 * constructor turns a resource URI into a data unit and indexes its fields by name, next advances
 * the shared result and counts rows, and getFieldValue reads one column of the current row. Each
 * value is converted by its field's user interface kind: option labels from a JSON map, switches
 * as Sim or Não, dates as text and decimals as doubles. Columns with no matching field, or with
 * any other kind, fall back to the plain or related-entity value.
 */
package br.com.meldaria.modelcore.dataunit.dataexporter.xlsx;

import br.com.meldaria.modelcore.dataunit.DataUnit;
import br.com.meldaria.modelcore.dataunit.DataUnitField;
import br.com.meldaria.modelcore.dataunit.DataUnitUserInterface;
import br.com.meldaria.modelcore.dataunit.annotations.manager.DataUnitInterceptorManager;
import br.com.meldaria.modelcore.dataunit.builders.DataUnitDDBuilder;
import br.com.meldaria.modelcore.dataunit.dataexporter.ExporterColumMetadata;
import br.com.meldaria.modelcore.dataunit.dataexporter.jasper.JasperConstants;
import br.com.meldaria.modelcore.dataunit.dataexporter.repositories.EntityRepositoryExporterResult;
import br.com.meldaria.modelcore.dataunit.utils.DataUnitDDUtils;
import br.com.meldaria.modelcore.dataunit.utils.ExternalField;
import br.com.meldaria.modelcore.util.resource.ResourceURI;

import com.google.gson.Gson;
import com.meldaria.util.CollectionUtils;
import com.meldaria.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class XLSXDataSource {
    private EntityRepositoryExporterResult entityRepositoryExporterResult;
    private DataUnit dataUnit;
    /**
     * Filled once by the constructor. If two fields share a name, the later one overwrites the
     * earlier.
     */
    private Map<String, DataUnitField> fildByName = new HashMap<>();
    /**
     * Counts only successful advances, so after the loop ends it equals the number of rows read.
     */
    private int rowCont = 0;

    public XLSXDataSource(String resourceURI, EntityRepositoryExporterResult entityRepositoryExporterResult) throws Exception {
        this.entityRepositoryExporterResult = entityRepositoryExporterResult;
        // The URI authority becomes the entity name and its first path segment becomes the
        // resource id. Both also select the interceptor below.
        ResourceURI uri = ResourceURI.of(resourceURI);
        String entityName = uri.getAuthority();
        String resourceID = uri.getPath(0);
        String formatedURI = uri.getFormatedURI();

        dataUnit = DataUnitDDBuilder.newDataUnit(entityName)
                .resourceId(resourceID)
                .name(formatedURI)
                .dataUnitInterceptor(DataUnitInterceptorManager.newInstance(entityName, resourceID))
                .build();

        // Must run after the data unit is built, because getFieldValue relies on this index.
        mapDataUnitFields();
    }

    public Object getFieldValue(ExporterColumMetadata column) throws Exception {
        String fieldName = column.getId();

        DataUnitField dataUnitField = getDataUnitField(fieldName);

        // Este field é resolvido com uma conexão com um campo externo dessa forma é possível obter os valores entre relações
        ExternalField externalField = DataUnitDDUtils.resolveReleationField(fieldName);

        if (dataUnitField == null) {
            return resolveObjectValue(fieldName, externalField);
        }

        DataUnitUserInterface dataUnitUserInterface = dataUnitField.getUserInterface();

        // Kinds not listed here leave the switch and use the generic resolution below.
        switch (dataUnitUserInterface) {
            case OPTIONSELECTOR:
                return getValueFromOptionSelector(fieldName, dataUnitField);
            case SWITCH:
                return getValueFromSwitch(fieldName);
            case DECIMALNUMBER:
                return getValueFromDecimalNumber(fieldName);
            case DATE:
                return getValueFromDate(fieldName);
            case DATETIME:
                return getValueFromDateTime(fieldName);
        }

        return resolveObjectValue(fieldName, externalField);
    }

    public boolean next() throws Exception {
        boolean next = entityRepositoryExporterResult.next();

        if(next) rowCont++;
        
        return next;
    }

    private void mapDataUnitFields() {
        for (DataUnitField field : dataUnit.getFields()) {
            fildByName.put(field.getName(), field);
        }
    }

    public int getRowCont() throws Exception {
        return rowCont;
    }

    private DataUnitField getDataUnitField(String fieldName) {
        return fildByName.get(fieldName);
    }

    @SuppressWarnings("unchecked")
    private Object getValueFromOptionSelector(String fieldName, DataUnitField dataUnitField) throws Exception {
        String optionsJson = dataUnitField.getProperty("options");
        // The options property is parsed as a JSON map from stored value to label. For options
        // {"A":"Ativo"} and a stored "A", the result is "Ativo". A value missing from the map
        // yields null.
        Map map = new Gson().fromJson(optionsJson, Map.class);
        String value = entityRepositoryExporterResult.getString(fieldName);
        Object outputValue = map.get(value);
        return outputValue;
    }

    private Object getValueFromDecimalNumber(String fieldName) throws Exception {
        // Returned unformatted, unlike dates, so the exporter receives a number.
        return entityRepositoryExporterResult.getDouble(fieldName);
    }

    private String getValueFromDate(String fieldName) throws Exception {
        Date date = entityRepositoryExporterResult.getDate(fieldName);
        if (date == null)
            return null;

        // A new formatter is built on each call. It gives day and month with two digits and the
        // year with four, separated by slashes.
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
        return formatter.format(date);
    }

    private Object getValueFromDateTime(String fieldName) throws Exception {
        Date date = entityRepositoryExporterResult.getDate(fieldName);
        if (date == null)
            return null;

        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        return formatter.format(date);
    }

    private Object getValueFromObjetc(String fieldName) throws Exception {
        Object value = entityRepositoryExporterResult.getObject(fieldName);
        if (value == null)
            return null;

        // Plain columns are exported as their toString text, not as the raw object.
        return value.toString();
    }

    private Object getValueFromSwitch(String fieldName) {
        Object value = null;
        // tenta resolver o valor com booleano
        try {
            // The boolean reader never returns null, so the string reader below runs only when
            // this read throws. If both reads throw, the result is null.
            value = getValueFromSwitchBoolean(fieldName);
        } catch (Exception e) {
        }

        if (value == null) {
            // tenta resolver o valor com string
            try {
                value = getValueFromSwitchString(fieldName);
            } catch (Exception e) {
            }
        }

        return value;
    }

    private Object getValueFromSwitchString(String fieldName) throws Exception {
        // An empty string becomes null before matching, so a blank cell matches neither list.
        String value = StringUtils.getEmptyAsNull(entityRepositoryExporterResult.getString(fieldName));

        if (CollectionUtils.inArray(value, JasperConstants.SWITCH_TRUE_VALUES))
            return "Sim";

        if (CollectionUtils.inArray(value, JasperConstants.SWITCH_FALSE_VALUES))
            return "Não";

        // Values outside both lists give an empty cell rather than null.
        return "";
    }

    private Object getValueFromSwitchBoolean(String fieldName) throws Exception {
        if (entityRepositoryExporterResult.getBoolean(fieldName))
            return "Sim";
        else
            return "Não";
    }

    private Object resolveObjectValue(String fieldName, ExternalField externalField) throws Exception {
        if (externalField != null) {
            // Related values are read through the entity path and returned as they are, without
            // the toString conversion used for plain fields.
            Object value = entityRepositoryExporterResult.getValue(externalField.getEntityPath(), externalField.getFieldName());
            if (value == null)
                return null;
            else
                return value;
        } else {
            return getValueFromObjetc(fieldName);
        }
    }

}
