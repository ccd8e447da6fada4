/*
 * CRUD listener that, after a query result is loaded, sets a computed STATUSWMS on each row by
 * running one SQL query per NUNOTA. It does this only under the application profile checked first
 * and when either of two licensed product codes is present. Before an update it marks the VO with
 * a WINDOWCHANGE flag.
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

import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Iterator;

public class ImportacaoXmlNotasCrudListener extends CRUDServiceListenerAdapter {

	@Override
	public void afterResult(Collection result) throws Exception {
		//Exclusivo para MELDARIA-W
		if(!ApplicationProfileManager.getInstance().isMeldariaW()) {
			return;
		}
		//Apenas caso possua esses módulos
		if(SASComm.getLicensedProducts().containsKey("80084") || SASComm.getLicensedProducts().containsKey("30336")) {
			// The Jape session is opened before the JDBC session. The finally block closes both
			// even when the query fails.
			JapeSession.SessionHandle hnd = null;
			JdbcWrapper jdbc = null;
			ResultSet rsStatusWMS = null;
			try {
				hnd = JapeSession.open();
				jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				jdbc.openSession();
		
				//consulta o status do WMS de cada nota do resultado
				NativeSql queStatusWMS = new NativeSql(jdbc);
				queStatusWMS.appendSql(" SELECT ");
				queStatusWMS.appendSql(" 	(nullValue( ");
				// Returns 4 when the movement type is outside the list, when the operation type or
				// the company does not use WMS, or when no WMS product has quantity. Operation
				// types with TIPATUALWMS 'E' give 3 or 1 depending on whether a receipt link
				// exists. Otherwise the item sums give 5, 0, 3, 1 or 2.
				queStatusWMS.appendSql(" 		   CASE WHEN (CAB.TIPMOV NOT IN ('C','O','P','V','D','E','J','Q','L','T')) OR (TPO.UTILIZAWMS ='N') THEN 4 ");
				queStatusWMS.appendSql(" 				WHEN (SELECT COUNT(*) FROM TGFEMP E WHERE E.CODEMP = CAB.CODEMP AND (E.UTILIZAWMS ='S')) = 0 THEN 4 ");
				queStatusWMS.appendSql(" 				WHEN (TPO.TIPATUALWMS ='E') THEN ");
				queStatusWMS.appendSql(" 					CASE WHEN (SELECT DISTINCT 1 FROM TGWREC REC, TGWRXN RXN WHERE RXN.NUNOTA = CAB.NUNOTA) IS NULL THEN 3 ELSE 1 END ");
				queStatusWMS.appendSql(" 			ELSE ");
				queStatusWMS.appendSql(" 				(SELECT ");
				queStatusWMS.appendSql(" 					CASE WHEN SUM(CASE WHEN (P.UTILIZAWMS ='S') THEN I.QTDNEG ELSE 0 END) = 0 THEN 4 ");
				queStatusWMS.appendSql(" 						 WHEN (nullValue(SUM(nullValue(I.QTDWMS,0)),0) = 0) AND (SUM(I.QTDNEG) = SUM(I.QTDCONFERIDA)) THEN 5 ");
				queStatusWMS.appendSql(" 						 WHEN (nullValue(SUM(nullValue(I.QTDWMS,0)),0) = 0) AND (SUM(I.QTDCONFERIDA) <> 0) AND (SUM(I.QTDNEG) <> SUM(I.QTDCONFERIDA)) THEN 0 ");
				queStatusWMS.appendSql(" 						 WHEN (nullValue(SUM(nullValue(I.QTDWMS,0)),0) = 0)  THEN 3 ");
				queStatusWMS.appendSql(" 						 WHEN (nullValue(SUM(nullValue(I.QTDWMS,0)),0) = SUM(CASE WHEN (P.UTILIZAWMS ='S') THEN I.QTDNEG ELSE 0 END)) THEN 1 ");
				queStatusWMS.appendSql(" 						 ELSE 2 END ");
				queStatusWMS.appendSql(" 			 FROM TGFITE I, TGFPRO P, TGFEMP E ");
				queStatusWMS.appendSql(" 			 WHERE I.NUNOTA = CAB.NUNOTA ");
				queStatusWMS.appendSql(" 			   AND I.CODEMP = E.CODEMP AND I.CODPROD = P.CODPROD AND I.SEQUENCIA > 0) END , '')) AS STATUSWMS ");
				queStatusWMS.appendSql(" FROM TGFCAB CAB ");
				// Joining on DHTIPOPER picks the operation type version that was current for the
				// header, not the latest one.
				queStatusWMS.appendSql(" INNER JOIN TGFTOP TPO ON (CAB.CODTIPOPER = TPO.CODTIPOPER AND CAB.DHTIPOPER = TPO.DHALTER) ");
				queStatusWMS.appendSql(" WHERE CAB.NUNOTA = :NUNOTA ");
				
				// The same prepared statement is reused for each row, with only the NUNOTA
				// parameter changing.
				queStatusWMS.setReuseStatements(true);
				
				Iterator ite = result.iterator();
				while (ite.hasNext()) {
					DynamicVO itemVO = (DynamicVO) ite.next();
					
					queStatusWMS.setNamedParameter("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
					rsStatusWMS = queStatusWMS.executeQuery();
					if(rsStatusWMS.next()) {
						itemVO.setProperty("STATUSWMS", rsStatusWMS.getBigDecimal("STATUSWMS"));
					} else {
						// When the header is not found, the row gets status 3.
						itemVO.setProperty("STATUSWMS", BigDecimal.valueOf(3));
					}
					// Closed on every pass because each executeQuery opens a new result set.
					JdbcUtils.closeResultSet(rsStatusWMS);
				}
			} catch (Exception e) {
				// Any failure is rethrown as a model exception, so one bad row aborts the whole
				// result.
				MGEModelException.throwMe(e);
			} finally {
				JdbcWrapper.closeSession(jdbc);
				JapeSession.close(hnd);
			}
		}
	}

	@Override
	public void beforeUpdate(DynamicVO vo) throws Exception {
		// Transient properties are enabled before the non-entity WINDOWCHANGE flag is set on the
		// VO.
		vo.setAceptTransientProperties(true);
		vo.setProperty("WINDOWCHANGE", true);
	}

}
