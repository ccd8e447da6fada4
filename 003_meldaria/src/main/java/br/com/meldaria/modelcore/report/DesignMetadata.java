/*
 * Serializable holder for one report design: its id, its properties map, a criteria expression,
 * the bags of instance fields and one path list per root id. Callers fill it through the setters
 * and add methods, then read the same parts back.
 */
package br.com.meldaria.modelcore.report;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DesignMetadata implements Serializable {
	private BigDecimal reportId;
	/**
	 * getFieldBags returns this collection itself, so a caller can add to it without going through
	 * addFieldBag. It starts empty and is never null.
	 */
	private Collection fieldBags = new ArrayList();
	private Map reportProperties;
	/**
	 * Keyed by root id. addRootRelation replaces any earlier path for the same id, and
	 * getRootRealtion returns null for an id never added.
	 */
	private Map rootRelations = new HashMap();
	private String criteriaExpression;

	public void setCriteriaExpression(String criteriaExpression) {
		this.criteriaExpression = criteriaExpression;
	}

	public String getCriteriaExpression() {
		return criteriaExpression;
	}

	public Collection getFieldBags() {
		return fieldBags;
	}

	public void setReportId(BigDecimal reportId) {
		this.reportId = reportId;
	}

	public BigDecimal getReportId() {
		return reportId;
	}

	public void setReportProperties(Map reportProperties) {
		this.reportProperties = reportProperties;
	}

	public Map getReportProperties() {
		return reportProperties;
	}

	public List getRootRealtion(BigDecimal rootId) {
		return (List) rootRelations.get(rootId);
	}

	public void addFieldBag(InstanceFieldBag fieldBag) {
		fieldBags.add(fieldBag);
	}

	public void addRootRelation(BigDecimal rootId, List path) {
		rootRelations.put(rootId, path);
	}
}
