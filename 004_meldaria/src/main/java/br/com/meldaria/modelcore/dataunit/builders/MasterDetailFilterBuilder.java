/*
 * Builds a filter that limits a detail entity to the rows linked to one master record. build looks
 * up the reference from the master's metadata to the detail entity. It then loads the master
 * record using primary key values from the decoded record id map. For each reference link it emits
 * an equality condition on the detail field, bound to the master field's current value. Any extra
 * criteria on the reference are appended with AND. Every setter must be called before build,
 * because build reads all of the fields.
 */
package br.com.meldaria.modelcore.dataunit.builders;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.jape.metadata.ReferenceLink;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.dataunit.DataUnitDataType;
import br.com.meldaria.modelcore.dataunit.DataUnitFieldValue;
import br.com.meldaria.modelcore.dataunit.DataUnitFilter;
import br.com.meldaria.modelcore.dataunit.DataUnitFilterParam;
import br.com.meldaria.modelcore.dataunit.utils.DDType;
import br.com.meldaria.modelcore.dataunit.utils.DataUnitDDUtils;

import com.meldaria.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MasterDetailFilterBuilder {

    EntityFacade entityFacade;
    EntityDAO masterEntityDAO;
    EntityDAO detailEntityDAO;
    String detailName;
    String masterName;
    Map<String, DataUnitFieldValue> recordIdInfo;

    public MasterDetailFilterBuilder() {

    }


    public MasterDetailFilterBuilder entityFacade(EntityFacade entityFacade) {
        this.entityFacade = entityFacade;
        return this;
    }

    public MasterDetailFilterBuilder masterEntityDAO(EntityDAO masterEntityDAO) {
        this.masterEntityDAO = masterEntityDAO;
        return this;
    }

    public MasterDetailFilterBuilder detailEntityDAO(EntityDAO detailEntityDAO) {
        this.detailEntityDAO = detailEntityDAO;
        return this;
    }

    public MasterDetailFilterBuilder detailName(String detailName) {
        this.detailName = detailName;
        return this;
    }

    public MasterDetailFilterBuilder masterName(String masterName) {
        this.masterName = masterName;
        return this;
    }

    public MasterDetailFilterBuilder recordIdInfo(Map<String, DataUnitFieldValue> recordIdInfo) {
        this.recordIdInfo = recordIdInfo;
        return this;
    }

    /**
     * Worked example: the links A→X and B→Y produce "this.X = :A AND this.Y = :B " with parameters
     * named A and B.
     */
    public DataUnitFilter build() throws Exception {
        StringBuffer expression = new StringBuffer();
        List<DataUnitFilterParam> params = new ArrayList<>();

        EntityReference entityReference = getEntityReference();
        DynamicVO masterVo = getMasterVO();

        Collection<ReferenceLink> members = entityReference.getMembers();
        for (ReferenceLink member : members) {
            String masterField = member.getLocalField();
            String field = member.getTargetField();

            // The parameter is named after the master field in upper case, while the condition
            // uses the detail field. Each parameter carries the master value, turned into a string
            // by the master DAO, and a type taken from the master field's metadata.
            String paramName = masterField.toUpperCase();

            if (expression.length() > 0) {
                expression.append("AND ");
            }

            expression.append("this.").append(field.toUpperCase()).append(" = :").append(paramName).append(" ");

            String stringValue = masterEntityDAO.getFieldAsString(masterVo.getProperty(masterField), masterField);
            params.add(new DataUnitFilterParam(masterField, getFieldType(masterField, masterEntityDAO), stringValue));
        }

        // Blank criteria count as absent, so nothing is appended for them.
        String relationCriteria = StringUtils.getEmptyAsNull(entityReference.getCriteria());
        if (relationCriteria != null) {
            expression.append("AND (").append(relationCriteria).append(")");
        }

        return new DataUnitFilter("masterdetail", expression.toString(), params);
    }

    /**
     * Finds the field descriptor by name in the given DAO's SQL provider and maps its user type to
     * a data unit type, passing false.
     */
    private DataUnitDataType getFieldType(String fieldName, EntityDAO dao) {
        EntityPropertyDescriptor epd = (EntityPropertyDescriptor) dao.getSQLProvider().getAllFieldsByName().get(fieldName);
        return DataUnitDDUtils.resolveFieldDataType(DDType.of(epd.getField().getUserType()), false);
    }

    /**
     * Every primary key field of the master must be present in the record id map; a missing one
     * throws IllegalStateException naming that field. The master DAO then turns the collected
     * values into the key object used for the lookup.
     */
    private DynamicVO getMasterVO() throws Exception {
        Collection<String> pkMembers = masterEntityDAO.getPrimaryKeyByName();
        Map<String, Object> pkMap = new HashMap<>();
        for (String pkField : pkMembers) {
            DataUnitFieldValue fieldValue = recordIdInfo.get(pkField);
            if (fieldValue == null) {
                throw new IllegalStateException("Erro interno: Não é possível obter o registro pai. Falta o campo: " + pkField);
            }

            pkMap.put(pkField, fieldValue.getValue());
        }

        return (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO(masterName, masterEntityDAO.buildPrimaryKeyFromPKValues(pkMap));
    }

    /**
     * The reference is found by the detail entity name in the master's metadata. If there is no
     * link, an IllegalStateException naming both entities is thrown.
     */
    private EntityReference getEntityReference() {
        EntityMetaData entityMetaData = masterEntityDAO.getEntity();
        EntityReference entityReference = entityMetaData.getEntityReference(detailName);
        if (entityReference == null) {
            throw new IllegalStateException(String.format("Erro interno: Não localizada ligação entre master e detail: [Master: %s, Detail: %s]", masterName, detailName));
        }

        return entityReference;
    }
}
