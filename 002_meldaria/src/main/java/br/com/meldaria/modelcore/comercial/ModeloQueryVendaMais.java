package br.com.meldaria.modelcore.comercial;

/**
 * Query text plus a flag saying whether it returns several rows. The flag is false unless the
 * two-argument constructor sets it.
 */
public class ModeloQueryVendaMais {

	private String query = null;
	private boolean hasMultiResults = false;

	public ModeloQueryVendaMais(String query) {
		this.query = query;
	}
	
	public ModeloQueryVendaMais(String query, Boolean hasMultiResults) {
		this.query = query;
		// A null Boolean throws NullPointerException on unboxing.
		this.hasMultiResults = hasMultiResults;
	}

	public String getQuery() {
		return query;
	}
	
	public Boolean hasMultiResults() {
		return hasMultiResults;
	}

}
