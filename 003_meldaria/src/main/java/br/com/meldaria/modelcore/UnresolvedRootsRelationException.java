package br.com.meldaria.modelcore;

import java.util.Collection;

/**
 * <p>Indicates that the relations needed to resolve the root nodes
 * of an expression path could not be found.
 */
public class UnresolvedRootsRelationException extends DataDictionaryException {
	/**
	 * This stays null until setRelationHints is called. The collection is raw, so element types
	 * are not checked.
	 */
	private Collection relationHints;

    public UnresolvedRootsRelationException(String message) {
        super(message);
    }

    public UnresolvedRootsRelationException(Throwable cause) {
        super(cause);
    }

	public void setRelationHints(Collection relationHints) {
		this.relationHints = relationHints;
	}

	/**
	 * Returns the hints about the relations collected while trying
	 * to resolve the root nodes.
	 */
	public Collection getRelationHints() {
		return relationHints;
	}
}
