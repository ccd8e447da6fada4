package br.com.meldaria.modelcore.gateway.entity;

/**
 * Paginação de uma consulta do gateway: página pedida, tamanho da página e, na resposta, total
 * de registros, total de páginas e se há mais páginas.
 */
public class Paginate {
	private Integer page;
	private Integer pageSize;
	private Integer totalElements;
	private Integer totalPages;
	private boolean morePage;

	public Integer getPage() {
		return page;
	}

	public void setPage(Integer page) {
		this.page = page;
	}

	public Integer getPageSize() {
		return pageSize;
	}

	public void setPageSize(Integer pageSize) {
		this.pageSize = pageSize;
	}

	public Integer getTotalElements() {
		return totalElements;
	}

	public void setTotalElements(Integer totalElements) {
		this.totalElements = totalElements;
	}

	public Integer getTotalPages() {
		return totalPages;
	}

	public void setTotalPages(Integer totalPages) {
		this.totalPages = totalPages;
	}

	public void setMorePage(boolean morePage) {
		this.morePage = morePage;
	}

	public boolean hasMorePage() {
		return morePage;
	}
}
