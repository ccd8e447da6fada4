/*
 * Holds one relationship from an entity to a target entity in mutable fields. These are the join
 * members as ReferenceLink objects, flags for cardinality, loading and nullability, a cascade
 * bitmask and a free-form parameter map. It answers EntityReference queries from these fields, and
 * returns fixed values for load policy, load period, map key, map type, provider and value object
 * name. Callers fill it with addMember, buildCascade and putParameter after construction.
 */
package br.com.meldaria.modelcore.dwfdata;

import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.jape.metadata.ReferenceLink;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class DynamicReference implements EntityReference {

    /**
     * Join members in the order addMember appends them; getMembers returns this same collection,
     * so changes made through it show up here.
     */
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
     * Built only by buildCascade; starts at 0, and bits are only ever added, never cleared.
     */
    private int cascade;
    private int relationType;
    /**
     * Values keyed by name; isSameDomain reads the DOMAIN and DOMAIN_TARGET_ENTITY entries.
     */
    private Map parameters;
    private String description;

    /**
     * Starts with no members, no parameters, no sort order, cascade 0 and every flag false;
     * condition, criteria and element name stay null until set.
     */
    public DynamicReference(String refName, String targetEntity, String tableName) {
        this.name = refName;
        this.targetEntity = targetEntity;
        this.tableName = tableName;
        this.refMembers = new ArrayList();
        this.parameters = new HashMap();
        this.sortedBy = null;
    }

    public int getCascade() {
        return cascade;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public String getCondition() {
        return condition;
    }

    public void setCriteria(String criteria) {
        this.extraCriteria = criteria;
    }

    public String getCriteria() {
        return extraCriteria;
    }

    public void setElementName(String elementName) {
        this.elementName = elementName;
    }

    public String getElementName() {
        return elementName;
    }

    public void setForceOneToOneCardinality(boolean forceOneToOneCardinality) {
        this.forceOneToOneCardinality = forceOneToOneCardinality;
    }

    public boolean isForceOneToOneCardinality() {
        return forceOneToOneCardinality;
    }

    public void setLazyLoad(boolean lazyLoad) {
        this.lazyLoad = lazyLoad;
    }

    public boolean isLazyLoad() {
        return lazyLoad;
    }

    /**
     * Load period and load policy are fixed values and cannot be set on this class.
     */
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

    public Collection getMembers() {
        return refMembers;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }

    public boolean isNullable() {
        return nullable;
    }

    public String getProviderName() {
        return null;
    }

    public void setRelationType(int relationType) {
        this.relationType = relationType;
    }

    public int getRelationType() {
        return relationType;
    }

    public void setSortedBy(String sortedBy) {
        this.sortedBy = sortedBy;
    }

    public String getSortedBy() {
        return sortedBy;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTargetEntity(String targetEntity) {
        this.targetEntity = targetEntity;
    }

    public String getTargetEntity() {
        return targetEntity;
    }

    public String getValueObjectName() {
        return null;
    }

    public void addMember(ReferenceLink refLink) {
        refMembers.add(refLink);
    }

    /**
     * Parses a comma-separated list case-sensitively and ORs each bit into cascade, so
     * "delete,insert" gives 1 | 4 = 5, and repeating a token changes nothing. A null or empty
     * string leaves cascade unchanged.
     */
    public void buildCascade(String strCascade) {
        if (strCascade == null || strCascade.length() == 0) {
            return;
        }

        // delete = 1, update = 2, insert = 4
        StringTokenizer tokenizer = new StringTokenizer(strCascade, ",");
        // Tokens are not trimmed: "delete, update" yields " update", which falls to the error
        // branch.
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            if (token.equals("delete")) {
                cascade |= 1;
            } else if (token.equals("update")) {
                cascade |= 2;
            } else if (token.equals("insert")) {
                cascade |= 4;
            } else {
                // An unknown token is registered with SKError at ERROR level and then thrown; bits
                // set by earlier tokens in the same call stay set.
                throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03788", new IllegalStateException("Tipo de cascade desconhecido (delete|update|insert): " + token));
            }
        }
    }

    public void putParameter(String key, Object value) {
        parameters.put(key, value);
    }

    public Object getParameter(String key) {
        return parameters.get(key);
    }

    public Map getParameters() {
        return parameters;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * A missing parameter counts as an empty string, so two missing domains compare equal and give
     * true. A non-String value makes the cast throw ClassCastException.
     */
    public boolean isSameDomain() {
        String source = getParameter("DOMAIN") == null ? "" : (String) getParameter("DOMAIN");
        String target = getParameter("DOMAIN_TARGET_ENTITY") == null ? "" : (String) getParameter("DOMAIN_TARGET_ENTITY");
        return source.equals(target);
    }

}
