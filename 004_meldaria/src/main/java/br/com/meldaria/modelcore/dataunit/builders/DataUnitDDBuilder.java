/*
 * Builds a DataUnit description of an entity from the data dictionary. A fluent builder collects
 * name, locale, context user, resource id and an optional interceptor. build then opens a
 * JapeSession and adds a fixed attachments field, one field per dictionary field, a child for each
 * 1-N relation and the fields of entities merged on the root. It closes the session at the end.
 * When an interceptor is set, it can adjust each dictionary-built field and decide which fields
 * and children are dropped.
 */
package br.com.meldaria.modelcore.dataunit.builders;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dataunit.DataUnit;
import br.com.meldaria.modelcore.dataunit.DataUnitChild;
import br.com.meldaria.modelcore.dataunit.DataUnitChildLink;
import br.com.meldaria.modelcore.dataunit.DataUnitDataType;
import br.com.meldaria.modelcore.dataunit.DataUnitField;
import br.com.meldaria.modelcore.dataunit.DataUnitUIProperty;
import br.com.meldaria.modelcore.dataunit.DataUnitUserInterface;
import br.com.meldaria.modelcore.dataunit.interceptor.IDataUnitInterceptor;
import br.com.meldaria.modelcore.dataunit.utils.DataUnitDDUtils;
import br.com.meldaria.modelcore.filerepo.utils.FileDestination;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/*
 * Monta DataUnit com base no DD.
 */
public class DataUnitDDBuilder {

    /**
     * Fallback locale used when no AuthenticationInfo is current at construction; locale(...) can
     * still replace it.
     */
    private static final String DEFAULT_LOCALE = "pt_BR";

    private String name;

    private String entity;

    private String locale;

    private BigDecimal contextUser;

    private boolean onlyLabel;

    private String resourceId;

    /**
     * Optional; while null, no field is intercepted or ignored and no child is hidden.
     */
    private IDataUnitInterceptor dataUnitInterceptor;

    /**
     * Defaults come from the current authentication when there is one, otherwise pt_BR and user
     * zero. Setters called afterwards win over both.
     */
    private DataUnitDDBuilder(String entity) {
        this.entity = entity;
        locale = DEFAULT_LOCALE;
        contextUser = BigDecimal.ZERO;

        AuthenticationInfo auth = AuthenticationInfo.getCurrentOrNull();
        if (auth != null) {
            locale = auth.getLocale();
            contextUser = auth.getUserID();
        }
    }

    public static DataUnitDDBuilder newDataUnit(String entity) {
        return new DataUnitDDBuilder(entity);
    }

    public DataUnitDDBuilder name(String name) {
        this.name = name;
        return this;
    }

    public DataUnitDDBuilder resourceId(String resourceId) {
        this.resourceId = resourceId;
        return this;
    }

    public DataUnitDDBuilder locale(String locale) {
        this.locale = locale;
        return this;
    }

    public DataUnitDDBuilder onlyLabel(boolean onlyLabel) {
        this.onlyLabel = onlyLabel;
        return this;
    }

    public DataUnitDDBuilder contextUser(BigDecimal contextUser) {
        this.contextUser = contextUser;
        return this;
    }

    public DataUnitDDBuilder dataUnitInterceptor(IDataUnitInterceptor dataUnitInterceptor) {
        this.dataUnitInterceptor = dataUnitInterceptor;
        return this;
    }

    /**
     * The finally block closes the session on every exit, including the onlyLabel early return and
     * any dictionary lookup that throws. Fields are added in this order: the attachments field,
     * the entity's own fields, then the merged fields after the children.
     */
    public DataUnit build() throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();

            DataUnit du = new DataUnit();
            du.setName(name);
            du.setLabel(DataDictionaryUtils.getEntityDescription(entity, locale));

            // With onlyLabel the result carries only name and label, with no fields or children.
            if (onlyLabel) {
                return du;
            }

            du.addField(buildFieldRecordArchive());

            // Montar campos
            for (FieldMetadata fm : DataDictionaryUtils.getFieldsMetadata(entity)) {
                DataUnitField duField = buildField(fm);
                if (isIgnoredField(duField)) {
                    continue;
                }
                du.addField(duField);
            }

            // Passed in empty and read afterwards only by buildMergedFields, so any entities it
            // holds are put there by getInstanceMetadata.
            Collection<String> mergeOnRootEntities = new ArrayList<>();
            DataDictionaryUtils.InstanceInformationMetadata metaData = DataDictionaryUtils.getInstanceMetadata(entity, locale, mergeOnRootEntities, contextUser);

            // Montar child objects
            for (DataDictionaryUtils.Relation relation : metaData.relations) {
                // Only relations whose type is exactly "1-N" become children; every other type
                // string is skipped.
                if (!"1-N".equals(relation.type)) {
                    continue;
                }

                DataUnitChild child = buildDataUnitChild(relation);
                // The interceptor gets the data unit name set by name(...), not the entity, as the
                // master name.
                if (isInvisibleChild(name, child)) {
                    continue;
                }

                du.addChild(child);
            }

            // Campos mesclados
            du.addFields(buildMergedFields(mergeOnRootEntities));

            return du;
        } finally {
            JapeSession.close(hnd);
        }
    }

    /*
     * Constroi campos mesclados
     */
    private List<DataUnitField> buildMergedFields(Collection<String> mergeOnRootEntities) throws Exception {
        List<DataUnitField> duFields = new ArrayList<>();
        for (String mergedEntity : mergeOnRootEntities) {
            List<FieldMetadata> mergedFields = DataDictionaryUtils.getFieldsMetadata(mergedEntity);
            for (FieldMetadata mField : mergedFields) {
                DataUnitField duField = buildField(mField);
                // Every merged field is tagged with the entity it came from.
                duField.addProperty(new DataUnitUIProperty("mergedFrom", mergedEntity));

                // This check comes after buildField, so interceptFieldMetadata has already run on
                // primary key fields that are dropped here.
                if (mField.isPrimaryKey()) {
                    continue;
                }

                if (isIgnoredField(duField)) {
                    continue;
                }

                duFields.add(duField);
            }
        }
        return duFields;
    }

    /*
     * Constroi instancia filho
     */
    private DataUnitChild buildDataUnitChild(DataDictionaryUtils.Relation relation) throws Exception {
        DataUnitChild child = new DataUnitChild();
        ArrayList<DataUnitChildLink> links = new ArrayList<>();

        // The child is named after the target entity. Each field pair of the relation becomes one
        // link from the master field to the child field.
        child.setName(relation.toEntity);
        for (DataDictionaryUtils.FieldRelation field : relation.fields) {
            links.add(new DataUnitChildLink(field.fromField, field.toField));
        }
        child.setLinks(links);

        return child;
    }

    /*
     * Constroi DataUnitField a partir de um FieldMetadata
     */
    private DataUnitField buildField(FieldMetadata fm) throws Exception {
        // Copies the dictionary flags, then adds derived UI properties, and calls the interceptor
        // last so it sees, and can change, the finished field.
        DataUnitField duField = new DataUnitField();
        duField.setRootEntity(entity);
        duField.setName(fm.getName());
        duField.setLabel(fm.getDescription());
        duField.setReadOnly(fm.isReadOnly());
        duField.setRequired(fm.isRequired());
        duField.setVisible(fm.isVisible());
        duField.setCustomized(fm.isUserField());
        duField.setCalculated(fm.isCalculado());
        duField.setOrder(fm.getOrder());
        duField.setDataType(DataUnitDDUtils.resolveFieldDataType(fm));
        // resolveFieldUI is given duField with its data type already set.
        duField.setUserInterface(DataUnitDDUtils.resolveFieldUI(fm, duField));
        duField.addProperties(DataUnitDDUtils.resolveFieldProperties(fm));
        duField.addProperty("tableName", fm.getTableName());

        if (fm.getDefaultValue() != null) {
            duField.setDefaultValue(String.valueOf(fm.getDefaultValue()));
        }

        // autoNum is added only for auto-number fields, so its value is always "true"; if it is
        // absent, the field is not auto-numbered.
        if (fm.isAutoNumField()) {
            duField.addProperty(new DataUnitUIProperty("autoNum", String.valueOf(fm.isAutoNumField())));
        }

        // Calculated fields are marked not sortable; DataUnitFinderBuilder likewise leaves
        // calculated fields out of its sort.
        if (duField.isCalculated()) {
            duField.addProperty(new DataUnitUIProperty("gridSortable", "false"));
        }

        // allowDefault is always present, as "true" or "false".
        duField.addProperty(new DataUnitUIProperty("allowDefault", String.valueOf(fm.isPermitePadrao())));
        buildGroup(fm, duField);

        if (dataUnitInterceptor != null) {
            dataUnitInterceptor.interceptFieldMetadata(duField);
        }

        return duField;
    }

    /*
     * Campo deve ser ignorado/removido
     */
    private boolean isIgnoredField(DataUnitField duField) {
        if (dataUnitInterceptor != null) {
            return dataUnitInterceptor.isIgnoredField(duField);
        }
        return false;
    }

    /*
     * Child deve ser removido
     */
    private boolean isInvisibleChild(String masterName, DataUnitChild child) {
        if (dataUnitInterceptor == null) {
            return false;
        }
        return dataUnitInterceptor.isInvisibleChild(masterName, child);
    }

    /*
     * Constroi info de grupo se houver
     */
    private void buildGroup(FieldMetadata fm, DataUnitField duField) {
        String UIGroupName = fm.getProperty("UIGroupName");
        // A blank or missing UIGroupName leaves the group unset instead of setting an empty group.
        if (StringUtils.getEmptyAsNull(UIGroupName) != null) {
            duField.setGroup(UIGroupName);
        }
    }

    /*
     * Constroi campo fixo __RECORD_ARCHIVE__
     */
    private DataUnitField buildFieldRecordArchive() throws Exception {
        // Synthetic field built without FieldMetadata, so the interceptor never sees it and cannot
        // ignore it. Its DESTINATION property carries FileDestination.RECORD_ARCHIVE.
        DataUnitField duField = new DataUnitField();
        duField.setName("__RECORD_ARCHIVE__");
        duField.setLabel("Anexos");
        duField.setReadOnly(false);
        duField.setRequired(false);
        duField.setVisible(true);
        duField.setCustomized(false);
        duField.setCalculated(false);
        duField.setOrder(0);
        duField.setDataType(DataUnitDataType.OBJECT);
        duField.setUserInterface(DataUnitUserInterface.FILE);
        duField.addProperty(new DataUnitUIProperty("DESTINATION", FileDestination.RECORD_ARCHIVE.toString()));
        return duField;
    }
}
