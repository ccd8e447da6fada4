/*
 * Listener for the XML note import grid. After a search, and only under a specific application
 * profile with either of two product licences, afterResult fills a STATUSWMS value on each
 * returned row. It does this with one reused query keyed by NUNOTA. Before an update or insert, it
 * checks that the current TOP matches a configurable SQL criterion and raises an error if no TOP
 * does.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.sascomm.SASComm;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Iterator;

public class ImportacaoXmlNotasCrudListener extends CRUDServiceListenerAdapter {

	@SuppressWarnings({"rawtypes", "unchecked"})
	@Override
	public void afterResult(Collection result) throws Exception {
		// Implementação específica para o módulo WMS.
		if (!ApplicationProfileManager.getInstance().isMeldariaW() || (
				!SASComm.getLicensedProducts().containsKey("80084") && 
				!SASComm.getLicensedProducts().containsKey("30336"))) return;
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		ResultSet rsStatusWMS = null;
		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			NativeSql queStatusWMS = new NativeSql(jdbc);
			// Yields one STATUSWMS per note. Note type, TOP and company settings can short-circuit
			// the result; otherwise it comes from comparing the item quantities negotiated,
			// conferred and sent to WMS.
			queStatusWMS.appendSql(" SELECT ");
			queStatusWMS.appendSql(" 	(nullValue( ");
			queStatusWMS.appendSql(" 		   CASE WHEN (CAB.TIPMOV NOT IN ('C','O','P','V','D','E','J','Q','L','T')) OR (TPO.UTILIZAWMS ='N') THEN 4 ");
			queStatusWMS.appendSql(" 				WHEN (SELECT COUNT(*) FROM TGFEMP E WHERE E.CODEMP = CAB.CODEMP AND (E.UTILIZAWMS ='S')) = 0 THEN 4 ");
			queStatusWMS.appendSql(" 				WHEN (TPO.TIPATUALWMS ='E') THEN ");
			queStatusWMS.appendSql(" 					CASE WHEN (SELECT DISTINCT 1 FROM TGWREC REC, TGWRXN RXN WHERE RXN.NUNOTA = CAB.NUNOTA) IS NULL THEN 3 ELSE 1 END ");
			queStatusWMS.appendSql(" 			ELSE ");
			queStatusWMS.appendSql(" 				(SELECT ");
			queStatusWMS.appendSql(" 					CASE WHEN SUM(CASE WHEN (P.UTILIZAWMS ='S') THEN I.QTDNEG ELSE 0 END) = 0 THEN 4 ");
			queStatusWMS.appendSql(" 						 WHEN (nullValue(SUM(nullValue(I.QTDWMS,0)),0) = 0) AND (SUM(I.QTDNEG) = SUM(I.QTDCONFERIDA)) THEN 5 ");
			queStatusWMS.appendSql(" 						 WHEN (nullValue(SUM(nullValue(I.QTDWMS,0)),0) = 0) AND (SUM(I.QTDCONFERIDA) <> 0) AND (SUM(I.QTDNEG) <> SUM(I.QTDCONFERIDA)) THEN 0 ");
			queStatusWMS.appendSql("  						 WHEN (nullValue(SUM(nullValue(I.QTDWMS,0)),0) = 0)  THEN 3 ");
			queStatusWMS.appendSql("     					 WHEN (nullValue(SUM(nullValue(I.QTDWMS,0)),0) = SUM(CASE WHEN (P.UTILIZAWMS ='S') THEN I.QTDNEG ELSE 0 END)) THEN 1 ");
			queStatusWMS.appendSql("    				ELSE 2 END ");
			queStatusWMS.appendSql("     			  FROM TGFITE I, TGFPRO P, TGFEMP E ");
			queStatusWMS.appendSql("   				 WHERE I.NUNOTA = CAB.NUNOTA ");
			queStatusWMS.appendSql("  				   AND I.CODEMP = E.CODEMP AND I.CODPROD = P.CODPROD AND I.SEQUENCIA > 0) END , '')) AS STATUSWMS ");
			queStatusWMS.appendSql(" FROM TGFCAB CAB ");
			queStatusWMS.appendSql(" INNER JOIN TGFTOP TPO ON (CAB.CODTIPOPER = TPO.CODTIPOPER AND CAB.DHTIPOPER = TPO.DHALTER) ");
			queStatusWMS.appendSql(" WHERE CAB.NUNOTA = :NUNOTA ");
			// The same statement is re-executed for each row, with only the NUNOTA named parameter
			// changing.
			queStatusWMS.setReuseStatements(true);
			Iterator ite = result.iterator();
			while (ite.hasNext()) {
				DynamicVO itemVO = (DynamicVO) ite.next();
				queStatusWMS.setNamedParameter("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
				rsStatusWMS = queStatusWMS.executeQuery();
				if (rsStatusWMS.next()) {
					itemVO.setProperty("STATUSWMS", rsStatusWMS.getBigDecimal("STATUSWMS"));
				}
				else {
					// When the note header or its TOP join finds no row, the status defaults to 3.
					itemVO.setProperty("STATUSWMS", BigDecimal.valueOf(3L));
				}
				// Each execution returns a new result set, so it is closed inside the loop rather
				// than once at the end.
				JdbcUtils.closeResultSet(rsStatusWMS);
			}			
		} catch (Exception e) {
			// Any failure is passed to MGEModelException.throwMe; the finally block closes the
			// JDBC session before the JapeSession.
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}

	}
	
	@Override
	public void beforeUpdate(DynamicVO vo) throws Exception {
		// Transient properties must be accepted before WINDOWCHANGE can be set on the VO. This
		// happens before validation, so it is set even if validation then throws.
		vo.setAceptTransientProperties(true);
		vo.setProperty("WINDOWCHANGE", true);
		validarTop();
	}
	
	/**
	 * Applies the same TOP validation as beforeUpdate.
	 */
	public void beforeInsert() throws Exception {
		validarTop();
	}
	
	/**
	 * Método que faz a validação sobre as TOPS quando um movimento é alterado ou inserido pela importação XML de notas.
	 * 
	 * @throws Exception
	 */
	private void validarTop() throws Exception {
		JdbcWrapper jdbc = null;
		ResultSet rsFinderTop = null;
		NativeSql queFinderTop = null;
		// The property value is appended as the WHERE clause over TGFTOP aliased "this". An empty
		// property skips validation entirely.
		String expression = JapeSession.getPropertyAsString("importacao.xml.notas.criteria.modified.top.grid");
		if (StringUtils.isNotEmpty(expression)) {
			try {
				jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				jdbc.openSession();
				queFinderTop = new NativeSql(jdbc);
				queFinderTop.appendSql("SELECT 1 FROM TGFTOP this WHERE ");
				queFinderTop.appendSql(expression);
				rsFinderTop = queFinderTop.executeQuery();
				// No TOP matches the criterion, so error CORE_E00865 is registered and thrown.
				if (!rsFinderTop.next()) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00865", new Exception("A TOP não está ativa ou não pode ser utilizada aqui."));
				}
			} finally {
				JdbcUtils.closeResultSet(rsFinderTop);
				NativeSql.releaseResources(queFinderTop);
				JdbcWrapper.closeSession(jdbc);
			}
		}
	}
	
}
