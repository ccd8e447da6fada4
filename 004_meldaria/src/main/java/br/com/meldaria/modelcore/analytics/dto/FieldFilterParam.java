/*
 * Adds three filter-related string properties to Component: a parameter, an id, and a dimension
 * code, each with a plain getter and setter.
 */
package br.com.meldaria.modelcore.analytics.dto;

public class FieldFilterParam extends Component{

	String filterParam;
	String filterId;
	String filterCodDimension;

	public String getFilterParam() {
		return filterParam;
	}

	public void setFilterParam(String filterParam) {
		this.filterParam = filterParam;
	}

	public String getFilterId() {
		return filterId;
	}

	public void setFilterId(String filterId) {
		this.filterId = filterId;
	}

	public String getFilterCodDimension() {
		return filterCodDimension;
	}

	public void setFilterCodDimension(String filterCodDimension) {
		this.filterCodDimension = filterCodDimension;
	}
}
