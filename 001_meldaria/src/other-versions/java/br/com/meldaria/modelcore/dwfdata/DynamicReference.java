/*
 * Describes a relation from one entity to a target entity, assembled at runtime. The name, target
 * entity and table are given at construction. ReferenceLink members pair local fields with target
 * fields, and options cover nullability, lazy loading, one-to-one forcing, sort order, criteria,
 * condition, description and free-form named parameters. buildCascade turns comma-separated text
 * into bit flags that getCascade returns. Several getters return fixed values instead of state:
 * load period 0, load policy 2, and null map key, map type, provider and value-object names.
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
	private Collection refMembers;
	private String name;
	private String targetEntity;
	private String tableName;
	private int relationType;
	private boolean nullable;
	private boolean lazyLoad;
	private boolean forceOneToOneCardinality;
	private String sortedBy;
	/**
	 * Starts at 0 (no flags) and changes only through buildCascade.
	 */
	private int cascade;
	private String elementName;
	private String extraCriteria;
	private String condition;
	/**
	 * Exposed live by getParameters; putParameter overwrites an existing value under the same
	 * name.
	 */
	private Map parameters;
	private String description;

	public DynamicReference(String name, String targetEntity, String tableName) {
		this.name = name;
		this.targetEntity = targetEntity;
		this.tableName = tableName;
		refMembers = new ArrayList();
		parameters = new HashMap();
		this.sortedBy = null;
	}

	public int getCascade() {
		return cascade;
	}
	
	public void setCondition(String expression) {
		this.condition = expression;
	}
	
	public String getCondition() {
		return this.condition;
	}

	public void setCriteria(String criteria) {
		this.extraCriteria = criteria;
	}

	public String getCriteria() {
		return extraCriteria;
	}

	public void setElementName(String name) {
		this.elementName = name;
	}

	public String getElementName() {
		return elementName;
	}

	public void setForceOneToOneCardinality(boolean force) {
		this.forceOneToOneCardinality = force;
	}

	public boolean isForceOneToOneCardinality() {
		return this.forceOneToOneCardinality;
	}

	public void setLazyLoad(boolean lazyLoad) {
		this.lazyLoad = lazyLoad;
	}

	public boolean isLazyLoad() {
		return lazyLoad;
	}

	public int getLoadPeriod() {
		return 0;
	}

	public int getLoadPolicy() {
		// Always 2, whatever lazyLoad is set to.
		return 2;
	}

	public String getMapKey() {
		return null;
	}

	public String getMapType() {
		return null;
	}

	/**
	 * Returns the live list, so links added here by callers count the same as those added through
	 * addMember.
	 */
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
	 * Flags are OR-ed in and never cleared, so repeated calls accumulate. For example,
	 * "delete,insert" gives 1|4 = 5, and a later "update" makes it 7. Null or empty input leaves
	 * cascade unchanged. Empty tokens such as in "delete,,update" are skipped. Tokens must match
	 * exactly, so " insert" with a leading space or "Delete" is rejected.
	 */
	public void buildCascade(String strCascade) {
		if ((strCascade == null) || (strCascade.length() == 0))
			return;
		StringTokenizer tokenizer = new StringTokenizer(strCascade, ",");
		while (tokenizer.hasMoreTokens()) {
			String cascadeType = tokenizer.nextToken();
			// cascade flags: delete = 1, update = 2, insert = 4
			if (cascadeType.equals("delete")) {
				cascade |= 1;
			}
			else if (cascadeType.equals("update")) {
				cascade |= 2;
			}
			else if (cascadeType.equals("insert")) {
				cascade |= 4;
			}
			else {
				// Flags from earlier tokens of the same string are already set when this is
				// thrown; for example "delete,foo" leaves bit 1 on.
				throw (IllegalStateException) SKError.registry(
						TSLevel.ERROR, "CORE_E03788",
						new IllegalStateException(
								"Tipo de cascade desconhecido (delete|update|insert): "
										+ cascadeType));
			}
		}
	}
	public void putParameter(String name, Object param) {
		parameters.put(name, param);
	}
	/**
	 * Returns null for a name that was never put.
	 */
	public Object getParameter(String name) {
		return parameters.get(name);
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
}
