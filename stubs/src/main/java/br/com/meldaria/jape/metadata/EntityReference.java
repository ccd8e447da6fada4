/*
 * Replacement for the persistence layer interface br.com.meldaria.jape.metadata.EntityReference.
 */
package br.com.meldaria.jape.metadata;

import java.util.Collection;
import java.util.Map;

public interface EntityReference {
	int ONE_TO_ONE = 0;
	int ONE_TO_MANY = 1;

	String getName();

	String getDescription();

	String getTargetEntity();

	Collection<ReferenceLink> getMembers();

	int getRelationType();

	String getCriteria();

	Object getParameter(String name);

	Map getParameters();

	boolean isForceOneToOneCardinality();

	boolean isSameDomain();
}
