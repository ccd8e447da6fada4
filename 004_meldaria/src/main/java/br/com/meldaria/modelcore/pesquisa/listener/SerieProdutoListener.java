/*
 * Replaces the standard series search with a native query on VGFSER, shaped by the parameter
 * mge.core.usar.smartcard.com.serie. loadCustomData runs the finder's where clause and bound
 * values against VGFSER and turns each row into a SerieProduto value object. visitMetadata trims
 * the column list to match: SERIE only, or SERIE and SMARTCARD when the parameter is on. Each
 * method reads the parameter on its own.
 */
package br.com.meldaria.modelcore.pesquisa.listener;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.helper.pesquisa.PesquisaHelper;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

public class SerieProdutoListener extends PesquisaHelper.Html5PesquisaListenerAdapter {

	public Collection<DynamicVO> loadCustomData(FinderWrapper finder) throws Exception {
		JdbcWrapper jdbc = null;
		boolean utilSmartCard = MGECoreParameter.getParameterAsBoolean("mge.core.usar.smartcard.com.serie");
		Collection<DynamicVO> customData = new ArrayList<DynamicVO>();

		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			NativeSql sql = new NativeSql(jdbc);

			// The finder's where is appended directly after WHERE, so it must be non-empty and use
			// the alias this; its placeholders are bound from finder.getValues().
			sql.appendSql(" SELECT SERIE, SMARTCARD FROM VGFSER this WHERE ");
			sql.appendSql(finder.getWhere());
			if (finder.getValues() != null) {
				sql.addParameter(Arrays.asList(finder.getValues()));
			}
			ResultSet rset = sql.executeQuery();

			EntityDAO dao = dwfFacade.getDAOInstance("SerieProduto");
			while (rset.next()) {
				DynamicVO vo = (DynamicVO) dao.getDefaultValueObjectInstance();
				vo.setAceptTransientProperties(true);
				// The key holds zero in its first two parts and the series in the third, so rows
				// are told apart by SERIE alone.
				EntityPrimaryKey pk = new EntityPrimaryKey(new Object[] { BigDecimal.ZERO, BigDecimal.ZERO, rset.getString("SERIE") });
				vo.setPrimaryKey(pk);
				vo.setProperty("SERIE", rset.getString("SERIE"));

				// SMARTCARD is always selected but copied only when the parameter is on, matching
				// the columns kept by visitMetadata.
				if (utilSmartCard) {
					vo.setProperty("SMARTCARD", rset.getString("SMARTCARD"));
				}

				customData.add(vo);
			}
		} finally {
			// Closed in finally so the JDBC session is released even if the query or a row
			// conversion fails.
			JdbcWrapper.closeSession(jdbc);
		}
		return customData;
	}

	public void visitMetadata(Collection<FieldMetadata> fieldsMetadata) throws Exception {
		boolean utilSmartCard = MGECoreParameter.getParameterAsBoolean("mge.core.usar.smartcard.com.serie");

		Iterator<FieldMetadata> ite = fieldsMetadata.iterator();
		while (ite.hasNext()) {
			FieldMetadata metadata = ite.next();

			if (utilSmartCard) {
				if (!"SERIE".equals(metadata.getName()) && !"SMARTCARD".equals(metadata.getName())) {
					// Removing through the iterator lets the collection shrink while it is being
					// traversed.
					ite.remove();
				}
			} else {
				if (!"SERIE".equals(metadata.getName())) {
					ite.remove();
				}
			}

		}
	}
}
