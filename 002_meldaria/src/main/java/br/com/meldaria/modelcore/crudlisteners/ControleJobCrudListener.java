/*
 * Restricts every job search to IDs absent from TASAGE, joining that condition to any existing
 * filter with AND; for example, where 'X = 1' becomes 'X = 1 AND  ID NOT IN (SELECT ID FROM
 * TASAGE)'.
 */
package br.com.meldaria.modelcore.crudlisteners;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;

public class ControleJobCrudListener extends CRUDServiceListenerAdapter {

	@Override
	public void beforeFind(FinderWrapper finder)
			throws Exception {

		StringBuffer whereFinder = (finder.getWhere() != null ? new StringBuffer(finder.getWhere()) : new StringBuffer());

		if (whereFinder.length() > 0)
			whereFinder.append(" AND ");

		whereFinder.append(" ID NOT IN (SELECT ID FROM TASAGE)");

		finder.setWhere(whereFinder.toString());
	}

}
