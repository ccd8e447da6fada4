/*
 * Sets up PAF NFC-e data for a company in the state of SC, when a licensed product check also
 * passes. It turns on DAV use in TSIVARBD, then snapshots available stock per company, product,
 * location and batch into TGFEST_PAF. The private helper resolves the company's state through its
 * city. The class is only a holder for the static entry point.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;

public class AjustePafNFCeSC {

	/**
	 * Private constructor, so the class is used only through its static method.
	 */
	private AjustePafNFCeSC() {
	}

	public static void ajustePafNFCeSC(BigDecimal codEmp) throws Exception {

		// Verifica se a empresa esta na UF SC.
		if (ApplicationProfileManager.getInstance().isSasLicensedProduct("30783")
				&& !notPAFNFCe(codEmp)) {
			JdbcWrapper jdbc = null;
			try (NativeSql sql = new NativeSql(jdbc); NativeSql pafEST = new NativeSql(jdbc)) {
				EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
				jdbc = dwfFacade.getJdbcWrapper();

				// The UPDATE has no WHERE clause, so every row of TSIVARBD gets UTILIZA_DAV set to
				// 'S'.
				sql.appendSql(" UPDATE TSIVARBD SET UTILIZA_DAV='S' ");
				sql.executeUpdate();

				pafEST.appendSql(" INSERT INTO TGFEST_PAF ( ");
				pafEST.appendSql(" CODEMP ");
				pafEST.appendSql(" , CODPROD ");
				pafEST.appendSql(" , DESCRPROD ");
				pafEST.appendSql(" , CODLOCAL ");
				pafEST.appendSql(" , CONTROLE ");
				pafEST.appendSql(" , ESTOQUE ");
				pafEST.appendSql(" , DHATUALIZACAO) ");
				pafEST.appendSql(" SELECT EST.CODEMP ");
				pafEST.appendSql(" ,PRO.CODPROD ");
				pafEST.appendSql(" ,PRO.DESCRPROD ");
				pafEST.appendSql(" ,EST.CODLOCAL ");
				pafEST.appendSql(" ,EST.CONTROLE ");
				// Available stock is summed per group as stock minus reserved. For example, two
				// TGFEST rows with 10-3 and 5-0 for the same group give ESTOQUE 12.
				pafEST.appendSql(" ,SUM(EST.ESTOQUE - EST.RESERVADO ) AS ESTOQUE ");
				pafEST.appendSql(" ,dbdate ");
				pafEST.appendSql(" FROM TGFPRO PRO ");
				pafEST.appendSql(" , TGFEST EST ");
				pafEST.appendSql(" WHERE PRO.CODPROD > 0 ");
				pafEST.appendSql(" AND PRO.ATIVO = 'S' ");
				pafEST.appendSql(" AND EST.CODPROD = PRO.CODPROD ");
				// The insert is skipped as a whole if TGFEST_PAF already has any row stamped with
				// today's date, so at most one snapshot is taken per day.
				pafEST.appendSql(" AND NOT EXISTS( SELECT CODPROD FROM TGFEST_PAF WHERE SNK_TRUNC_DATE(DHATUALIZACAO, 'DD') = SNK_TRUNC_DATE(dbdate, 'DD') ) ");
				pafEST.appendSql(" GROUP BY EST.CODEMP ");
				pafEST.appendSql(" ,PRO.CODPROD ");
				pafEST.appendSql(" ,PRO.DESCRPROD ");
				pafEST.appendSql(" ,EST.CODLOCAL ");
				pafEST.appendSql(" ,EST.CONTROLE ");
				pafEST.appendSql(" ORDER BY PRO.CODPROD ASC ");
				pafEST.executeUpdate();
			} finally {
				jdbc.closeSession();
			}
		} else {
			return;
		}
	}

	private static boolean notPAFNFCe(BigDecimal codEmp) throws Exception {
		String ufEmp = NativeSql.getString("UFS.UF", "TSIEMP EMP, TSICID CID, TSIUFS UFS",
				"EMP.CODCID  = CID.CODCID AND CID.UF = UFS.CODUF AND EMP.CODEMP = " + codEmp);

		// A company with no matching city or state row returns null here and is treated as not
		// being in SC.
		return ufEmp == null || !ufEmp.equals("SC");
	}

}
