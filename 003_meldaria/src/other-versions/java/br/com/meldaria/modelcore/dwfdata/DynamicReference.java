/*
 * Mutable metadata for a reference from one entity to another, implementing EntityReference. The
 * constructor fixes name, target entity and table and creates empty link and parameter
 * collections; links are appended with addMember, parameters with putParameter, and cascade flags
 * are built from text by buildCascade. Several interface methods return constants (load period 0,
 * load policy 2, null map key, map type, provider name and value object name) rather than stored
 * state.
 */
package br.com.meldaria.modelcore.dwfdata;

import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.jape.metadata.ReferenceLink;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class DynamicReference implements EntityReference {
    private Collection refMembers;
    private String condition;
    private String elementName;
    private String extraCriteria;
    private String name;
    private String tableName;
    private String targetEntity;
    private String sortedBy;
    private boolean forceOneToOneCardinality;
    private boolean lazyLoad;
    private boolean nullable;
    /**
     * Bit set of cascade flags; zero until buildCascade adds bits, and with no setter bits are
     * only ever added.
     */
    private int cascade;
    private int relationType;
    private Map parameters;
    private String description;

    public DynamicReference(String name, String targetEntity, String tableName) {
        this.name = name;
        this.targetEntity = targetEntity;
        this.tableName = tableName;
        this.refMembers = new ArrayList();
        this.parameters = new HashMap();
        // Explicit null so references are unsorted until setSortedBy is called.
        this.sortedBy = null;
    }

    public int getCascade() {
        return this.cascade;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public String getCondition() {
        return this.condition;
    }

    /**
     * Stored in extraCriteria, the field returned by getCriteria; it is separate from condition.
     */
    public void setCriteria(String criteria) {
        this.extraCriteria = criteria;
    }

    public String getCriteria() {
        return this.extraCriteria;
    }

    public void setElementName(String elementName) {
        this.elementName = elementName;
    }

    public String getElementName() {
        return this.elementName;
    }

    public void setForceOneToOneCardinality(boolean forceOneToOneCardinality) {
        this.forceOneToOneCardinality = forceOneToOneCardinality;
    }

    public boolean isForceOneToOneCardinality() {
        return this.forceOneToOneCardinality;
    }

    public void setLazyLoad(boolean lazyLoad) {
        this.lazyLoad = lazyLoad;
    }

    public boolean isLazyLoad() {
        return this.lazyLoad;
    }

    public int getLoadPeriod() {
        return 0;
    }

    public int getLoadPolicy() {
        return 2;
    }

    public String getMapKey() {
        return null;
    }

    public String getMapType() {
        return null;
    }

    /**
     * Returns the live list, so callers can see and alter links added through addMember.
     */
    @Override
    public Collection getMembers() {
        return this.refMembers;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }

    public boolean isNullable() {
        return this.nullable;
    }

    public String getProviderName() {
        return null;
    }

    public void setRelationType(int relationType) {
        this.relationType = relationType;
    }

    @Override
    public int getRelationType() {
        return this.relationType;
    }

    public void setSortedBy(String sortedBy) {
        this.sortedBy = sortedBy;
    }

    public String getSortedBy() {
        return this.sortedBy;
    }

    public String getTableName() {
        return this.tableName;
    }

    public void setTargetEntity(String targetEntity) {
        this.targetEntity = targetEntity;
    }

    @Override
    public String getTargetEntity() {
        return this.targetEntity;
    }

    public String getValueObjectName() {
        return null;
    }

    /**
     * Links keep insertion order and duplicates are kept, since the backing list is an ArrayList.
     */
    public void addMember(ReferenceLink refLink) {
        this.refMembers.add(refLink);
    }

    // Parses a comma-separated list into cascade flags: delete=1, update=2, insert=4
    public void buildCascade(String strCascade) {
        // Null or empty text leaves the current flags unchanged.
        if ((strCascade == null) || (strCascade.length() == 0))
            return;
        // Tokens are not trimmed, so "delete, update" with a space fails on the second token;
        // "delete,insert" gives 1 | 4 = 5, and repeating a token changes nothing because OR is
        // idempotent.
        StringTokenizer tokenizer = new StringTokenizer(strCascade, ",");
        while (tokenizer.hasMoreTokens()) {
            String cascadeType = tokenizer.nextToken();
            if (cascadeType.equals("delete")) {
                this.cascade |= 1;
            } else if (cascadeType.equals("update")) {
                this.cascade |= 2;
            } else if (cascadeType.equals("insert")) {
                this.cascade |= 4;
            } else {
                // An unknown token throws, but bits from earlier tokens in the same call have
                // already been set.
                throw new IllegalStateException("Tipo de cascade desconhecido (delete|update|insert): " + cascadeType);
            }
        }
    }

    /**
     * A later put with the same name overwrites the earlier value.
     */
    public void putParameter(String name, Object value) {
        this.parameters.put(name, value);
    }

    @Override
    public Object getParameter(String name) {
        // Null both for a missing name and for a name stored with a null value.
        return this.parameters.get(name);
    }

    @Override
    public Map getParameters() {
        return this.parameters;
    }

    @Override
    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
