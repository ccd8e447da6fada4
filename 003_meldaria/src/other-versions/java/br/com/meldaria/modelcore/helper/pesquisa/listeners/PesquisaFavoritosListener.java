/*
 * Narrows a search to the current user's favorite records before the query runs. beforeFind
 * fetches the favorite primary keys and ANDs any existing where clause with an OR of one
 * key-equality group per favorite. It appends each key's values to the finder arguments in the
 * same order as the placeholders. buildPkWhere builds that per-key group, and afterResult leaves
 * the results untouched.
 */
package br.com.meldaria.modelcore.helper.pesquisa.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.metadata.EntityKey;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.DynamicKeyMember;
import br.com.meldaria.modelcore.helper.EntidadesRecentesFavoritasHelper;
import br.com.meldaria.modelcore.helper.pesquisa.PesquisaHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class PesquisaFavoritosListener implements PesquisaHelper.PesquisaListener {

	@Override
	public void beforeFind(FinderWrapper finder) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		String entityName = finder.getEntity();
		// With no authenticated user, the favorites are looked up for user id zero.
		BigDecimal codUsu = BigDecimal.ZERO;
		if (AuthenticationInfo.getCurrentOrNull() != null) {
			codUsu = AuthenticationInfo.getCurrentOrNull().getUserID();
		}

		EntityDAO entityDAO = dwfFacade.getDAOInstance(entityName);
		Collection<EntityPrimaryKey> keys = EntidadesRecentesFavoritasHelper.getPksFavoritas(dwfFacade, entityDAO,
				entityName, codUsu);

		StringBuffer where = new StringBuffer();
		if (finder.getWhere() != null && finder.getWhere().length() > 0) {
			where.append(finder.getWhere());
			where.append(" AND ");
		}

		String pkWhere = buildPkWhere(entityDAO.getEntity().getEntityKey());
		// Existing arguments go first because the existing where clause comes before the key
		// placeholders, so the values line up with the question marks in order.
		List<Object> parameters = new ArrayList<>();
		if (finder.getValues() != null) {
			parameters.addAll(Arrays.asList(finder.getValues()));
		}

		// One primary key clause per favorite, joined with OR
		where.append("(");
		Iterator<EntityPrimaryKey> ite = keys.iterator();
		// For a key of members A and B and two favorites this builds ((A = ? AND B = ? ) OR (A = ?
		// AND B = ? )) and appends four key values.
		do {
			EntityPrimaryKey key = ite.next();
			where.append(pkWhere);
			for (Object keyValue : key.getValues()) {
				parameters.add(keyValue);
			}

			if (!ite.hasNext()) {
				where.append(")");
			} else {
				where.append(" OR ");
			}
		} while (ite.hasNext());

		finder.setWhere(where.toString());
		finder.setFinderArguments(parameters.toArray());

	}
	
	private String buildPkWhere(EntityKey entityKey) {
		StringBuffer pkWhere = new StringBuffer("(");
		for (DynamicKeyMember keyMember : entityKey.getMembers()) {
			// The buffer already holds the opening parenthesis, so a length above one means a
			// member was written and an AND separator is needed.
			if(pkWhere.length() > 1) {
				pkWhere.append(" AND ");
			}
			pkWhere.append(keyMember.getFieldName()).append(" = ? ");
		}
		pkWhere.append(")");
		return pkWhere.toString();
	}

	@Override
	public void afterResult(Collection<DynamicVO> vos) {
	}

}
