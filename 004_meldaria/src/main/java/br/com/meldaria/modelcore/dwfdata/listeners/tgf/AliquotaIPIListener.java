/*
 * Guards and audits changes to IPI rate records. Before a delete it refuses to proceed while
 * products, NCMs, product-partner links or IPI suspension settings still point at the rate's
 * CODIPI. Every insert, update and allowed delete writes a row to "HistoricoAliquotaIPI", built by
 * copying the matching fields of a record and stamping the current time. On update the pre-change
 * values are what get recorded.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.VOProperty;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Iterator;

public class AliquotaIPIListener extends PersistenceEventAdapter {
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO aliqIpiVO = (DynamicVO) event.getVo();

		EntityFacade dwfEntityFacadeFactory = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = null;
		ResultSet rset = null;
		try {

			jdbc = dwfEntityFacadeFactory.getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);

			// One query counts references in all four tables. Each UNION ALL branch fills its own
			// column and sets the others to 0, and MAX collapses the four rows into one. For
			// example, 2 products and 1 NCM give TEMPRO 2, TEMIPN 1, TEMIPP 0 and TEMISU 0.
			sql.appendSql("SELECT MAX(TAB.TEMPRO) AS TEMPRO, ");
			sql.appendSql("\t      MAX(TAB.TEMIPN) AS TEMIPN, ");
			sql.appendSql("\t      MAX(TAB.TEMIPP) AS TEMIPP, ");
			sql.appendSql("\t      MAX(TAB.TEMISU) AS TEMISU ");
			sql.appendSql("FROM(SELECT COUNT(1) AS TEMPRO, ");
			sql.appendSql("\t\t       0 AS TEMIPN, ");
			sql.appendSql("\t\t       0 AS TEMIPP, ");
			sql.appendSql("\t\t       0 AS TEMISU ");
			sql.appendSql("\t\tFROM TGFPRO ");
			sql.appendSql("\t\tWHERE CODIPI = :CODIPI ");
			sql.appendSql("\t\tUNION ALL ");
			sql.appendSql("\t\tSELECT 0 AS TEMPRO, ");
			sql.appendSql("\t\t\t   COUNT(1) AS TEMIPN, ");
			sql.appendSql("\t\t\t   0 AS TEMIPP, ");
			sql.appendSql("\t\t\t   0 AS TEMISU ");
			sql.appendSql("\t\tFROM TGFIPN ");
			sql.appendSql("\t\tWHERE CODIPI = :CODIPI ");
			sql.appendSql("\t\tUNION ALL ");
			sql.appendSql("\t\tSELECT 0 AS TEMPRO, ");
			sql.appendSql("\t\t\t   0 AS TEMIPN, ");
			sql.appendSql("\t\t\t   COUNT(1) AS TEMIPP, ");
			sql.appendSql("\t\t\t   0 AS TEMISU ");
			sql.appendSql("\t\tFROM TGFIPP ");
			sql.appendSql("\t\tWHERE CODIPI = :CODIPI ");
			sql.appendSql("\t\tUNION ALL ");
			sql.appendSql("\t\tSELECT 0 AS TEMPRO, ");
			sql.appendSql("\t\t\t   0 AS TEMIPN, ");
			sql.appendSql("\t\t\t   0 AS TEMIPP, ");
			sql.appendSql("\t\t\t   COUNT(1) AS TEMISU ");
			sql.appendSql("\t\tFROM TGFISU ");
			sql.appendSql("\t\tWHERE CODIPI = :CODIPI) TAB ");

			sql.setNamedParameter("CODIPI", aliqIpiVO.asBigDecimal("CODIPI"));
			rset = sql.executeQuery();

			// Checks run in a fixed order, so only the first nonzero count is reported. With
			// TEMPRO 2 and TEMIPN 1 the error is CORE_E04516, about products, and the NCM
			// reference goes unmentioned until the products are removed.
			if (rset.next()) {

				if (BigDecimalUtil.getValueOrZero(rset.getBigDecimal("TEMPRO"))
						.compareTo(BigDecimal.ZERO) > 0) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E04516",
							new Exception(
									"Há um ou mais produtos relacionados a essa alíquota de IPI. É necessário removê-lo(s) primeiro."));
				} else if (BigDecimalUtil.getValueOrZero(rset.getBigDecimal("TEMIPN"))
						.compareTo(BigDecimal.ZERO) > 0) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E07865",
							new Exception(
									"Há um ou mais NCMs relacionados a essa alíquota de IPI. É necessário removê-lo(s) primeiro."));
				} else if (BigDecimalUtil.getValueOrZero(rset.getBigDecimal("TEMIPP"))
						.compareTo(BigDecimal.ZERO) > 0) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E07864",
							new Exception(
									"Há um ou mais produtos x parceiros relacionados a essa alíquota de IPI. É necessário removê-lo(s) primeiro."));
				} else if (BigDecimalUtil.getValueOrZero(rset.getBigDecimal("TEMISU"))
						.compareTo(BigDecimal.ZERO) > 0) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E07863",
							new Exception(
									"Há um ou mais configurações de suspensão de IPI relacionados a essa alíquota de IPI. É necessário removê-lo(s) primeiro."));
				}
			}

			// History is written only after every reference check has passed, so a blocked delete
			// leaves no history row.
			gerarHistoricoAliqIPI(aliqIpiVO);
		} finally {
			// The result set and session are closed even when a reference error is thrown.
			JdbcUtils.closeResultSet(rset);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		// The old VO is used, so the history row records the values as they were before this
		// update.
		DynamicVO aliqIpiVO = (DynamicVO) event.getOldVO();
		DynamicVO cloneAliqIpiVO = aliqIpiVO.buildClone();
		gerarHistoricoAliqIPI(cloneAliqIpiVO);
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO aliqIpiVO = (DynamicVO) event.getVo();
		// On insert the new values themselves are recorded.
		gerarHistoricoAliqIPI(aliqIpiVO);
	}

	private void gerarHistoricoAliqIPI(DynamicVO cloneAliqIpiVO) throws Exception {
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO histIPIVO = converterParaHistoricoAliquotaIPI(cloneAliqIpiVO);
		histIPIVO.setProperty("DHALTER", TimeUtils.getNow());
		// Any ID copied over from the source record is cleared before the history entity is
		// created.
		histIPIVO.setProperty("ID", null);
		entityFacade.createEntity("HistoricoAliquotaIPI", (EntityVO) histIPIVO);
	}

	private DynamicVO converterParaHistoricoAliquotaIPI(DynamicVO originalVO) throws Exception {
		EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
		// Starts from the history entity's default instance and copies only the fields it
		// declares. Fields of the source that the history entity lacks are dropped, and the
		// remaining ones keep their default values.
		DynamicVO cloneVO = (DynamicVO) dwf.getDefaultValueObjectInstance("HistoricoAliquotaIPI");

		Iterator<?> ite = originalVO.iterator();

		while (ite.hasNext()) {
			VOProperty voProperty = (VOProperty) ite.next();

			String fieldName = voProperty.getName();
			if (cloneVO.containsProperty(fieldName)) {
				cloneVO.setProperty(fieldName, voProperty.getValue());
			}
		}

		return cloneVO;
	}

}
