/*
 * Looks up an average monthly sale value for one item by running the bundled
 * queBuscaValorMedioDeVenda.sql with the note's company, operation type, partner, the item's
 * product and the first instant of the negotiation month. It returns VLRMEDIOMES from the first
 * row and releases the query, result set and JDBC session afterwards.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.dwfdata.vo.ItemNotaVO;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;

public class ValorMediaBcIcmsStHelper {
	JapeSession.SessionHandle hnd = null;
	JdbcWrapper jdbc = null;
	/**
	 * Kept on the instance, so a call whose query finds no row returns the value a previous call
	 * stored, or null on a fresh instance.
	 */
	BigDecimal valorMedio = null;
	
	public BigDecimal getValorMedioDeVenda(ItemNotaVO itemVO, DynamicVO cabVO, EntityFacade dwfEntityFacade) throws Exception {

		jdbc = dwfEntityFacade.getJdbcWrapper();
		NativeSql queValorMedioDeVenda = null;
		ResultSet rsValorMedioDeVenda = null;
		Timestamp dtRef = TimeUtils.getInicioPeriodo(cabVO.asTimestamp("DTNEG"), TimeUtils.TipoPeriodo.MES);

		try {
			queValorMedioDeVenda = new NativeSql(jdbc,ValorMediaBcIcmsStHelper.class, "queBuscaValorMedioDeVenda.sql");
			// Missing header fields are bound as 0 rather than null.
			queValorMedioDeVenda.setNamedParameter("CODEMP", cabVO.asBigDecimalOrZero("CODEMP"));
			queValorMedioDeVenda.setNamedParameter("REFERENCIA", dtRef);
			queValorMedioDeVenda.setNamedParameter("CODTIPOPER", cabVO.asBigDecimalOrZero("CODTIPOPER"));
			queValorMedioDeVenda.setNamedParameter("CODPARC", cabVO.asBigDecimalOrZero("CODPARC"));
			queValorMedioDeVenda.setNamedParameter("CODPROD", itemVO.getCODPROD());

			rsValorMedioDeVenda = queValorMedioDeVenda.executeQuery();
			if (rsValorMedioDeVenda.next()) {
				valorMedio = rsValorMedioDeVenda.getBigDecimal("VLRMEDIOMES");
			}
		} finally {
			NativeSql.releaseResources(queValorMedioDeVenda);
			JdbcUtils.closeResultSet(rsValorMedioDeVenda);
			JdbcWrapper.closeSession(jdbc);
		}
		return valorMedio;
	}

}
