/*
 * Builds a Pagination from a page number and a configured page size. Callers can then wrap SQL
 * text, changing the buffer in place, with one of two row-numbering schemes, and can describe the
 * page as an XML element. setNextPage(true) must be called before getPaginationElem for the
 * nextPage attribute to appear.
 */
package br.com.meldaria.modelcore.util;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import org.jdom.Element;

public class PageLoaderUtil {
	public static Pagination builPagination(int pageOffset) throws Exception {
		int pageSize = MGECoreParameter.getParameterAsInt("br.com.meldaria.pageloader.pagination.pagesize");
		return new Pagination(pageOffset, pageSize);
	}

	public static class Pagination {
		private int pageOffset;
		private int pageSize;
		private boolean nextPage;

		private Pagination(int pageOffset, int pageSize) {
			this.pageOffset = pageOffset;
			this.pageSize = pageSize;
		}

		public int getPageOffset() {
			return pageOffset;
		}

		public int getPageSize() {
			return pageSize;
		}

		public boolean isPaging() {
			return this.pageOffset > 1;
		}

		public void setNextPage(boolean nextPage) throws Exception {
			this.nextPage = nextPage;
		}

		public Element getPaginationElem() throws Exception {
			Element pagination = new Element("pagination");
			XMLUtils.addAttributeElement(pagination, "page", this.pageOffset);
			if (this.nextPage) {
				XMLUtils.addAttributeElement(pagination, "nextPage", this.pageOffset + 1);
			}
			return pagination;
		}

		public void injectPaginationOrcl(StringBuffer query) {
			// Pages count from 0 here. With pageOffset 2 and pageSize 50, offset is 100, the inner
			// filter keeps ROWNUM 1 to 150, and the outer filter keeps NUM__ 101 to 150.
			int offset = pageOffset * pageSize;
			query.insert(0, "SELECT * FROM (SELECT d.*, ROWNUM AS NUM__ FROM (");
			query.append(") d WHERE ROWNUM < (").append(offset + this.pageSize + 1).append(") ");
			query.append(") d WHERE NUM__ >= (").append(offset + 1).append(") ");
		}

		public void injectPaginationMSSql(StringBuffer buf, String mainTable, String orderBy) {
			int offset = pageOffset * pageSize;
			StringBuffer sqlFirstPart = new StringBuffer("SELECT * FROM (SELECT ");
			sqlFirstPart.append(mainTable);
			sqlFirstPart.append(".*, ROW_NUMBER() OVER ( ORDER BY ");
			// ROW_NUMBER requires an ORDER BY, so an empty orderBy falls back to a constant
			// subquery, which leaves the row order unspecified.
			if (StringUtils.isEmpty(orderBy)) {
				sqlFirstPart.append(" ( SELECT NULL ) ");
			} else {
				sqlFirstPart.append(orderBy);
			}
			sqlFirstPart.append(") AS NUM__ FROM (");
			buf.insert(0, sqlFirstPart);
			buf.append(") AS ");
			buf.append(mainTable);
			buf.append(" ) AS f ");
			buf.append(" WHERE NUM__ >= ").append((offset + 1));
			// With offset 100 and pageSize 50, this keeps NUM__ 101 to 151, one row more than the
			// page size.
			buf.append(" AND NUM__ < ").append((offset + this.pageSize) + 2).append(" ORDER BY NUM__ ");
		}
	}
}
