/*
 * Checks that a validity period for a state does not overlap another period of the same state
 * stored in TSIUFU. When it does, it throws an exception whose HTML message describes both
 * periods.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

public class UnidadesFiscaisPorUFHelper {

	/**
	 * The row whose start date equals dtIni is left out, as it is taken to be the period being
	 * saved. A stored period clashes when dtIni or dtFim falls inside it or when the new period
	 * spans it. Example: stored 01/01–31/03 and new 15/03–30/04 clash because 15/03 lies in the
	 * stored range.
	 */
	public void validarPeriodoDeValidade(BigDecimal codUF, String descricao, Timestamp dtIni, Timestamp dtFim)
			throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		NativeSql sqlUnidadeFiscalUF = null;
		ResultSet rsUnidadeFiscalUF = null;

		try {
			sqlUnidadeFiscalUF = new NativeSql(dwfEntityFacade.getJdbcWrapper());
			sqlUnidadeFiscalUF.resetSqlBuf();
			sqlUnidadeFiscalUF.cleanParameters();
			sqlUnidadeFiscalUF.appendSql("SELECT A.DESCRICAO, A.DTINIVALID, A.DTFIMVALID" + System.lineSeparator());
			sqlUnidadeFiscalUF.appendSql("FROM TSIUFU A" + System.lineSeparator());
			sqlUnidadeFiscalUF.appendSql("WHERE A.CODUF = :CODUF" + System.lineSeparator());
			sqlUnidadeFiscalUF.appendSql("  AND A.DTINIVALID <> :DTINI" + System.lineSeparator());
			sqlUnidadeFiscalUF.appendSql("  AND ((:DTINI BETWEEN A.DTINIVALID AND A.DTFIMVALID) OR" + System.lineSeparator());
			sqlUnidadeFiscalUF.appendSql("\t    (:DTFIM BETWEEN A.DTINIVALID AND A.DTFIMVALID) OR" + System.lineSeparator());
			sqlUnidadeFiscalUF.appendSql("\t    (:DTINI < A.DTINIVALID AND :DTFIM > A.DTFIMVALID))");

			sqlUnidadeFiscalUF.setNamedParameter("CODUF", codUF);
			sqlUnidadeFiscalUF.setNamedParameter("DTINI", dtIni);
			sqlUnidadeFiscalUF.setNamedParameter("DTFIM", dtFim);

			rsUnidadeFiscalUF = sqlUnidadeFiscalUF.executeQuery();
			// Only the first clashing row is reported, with its dates shown as dd/MM/yyyy.
			if (rsUnidadeFiscalUF.next()) {
				SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy");
				String mensagem = "O período de validade que está em atualização está intercalando com outro período de validade que já está no banco de dados para a mesma UF.<br><br>Dados do período que está em atualização:<br>UF: "
						+ codUF + "<br>" + "Descrição: " + descricao + "<br>" + "Data Início Validade: "
						+ DATE_FORMAT.format(dtIni) + "<br>" + "Data Fim Validade: " + DATE_FORMAT.format(dtFim)
						+ "<br><br>" + "Dados do período existente no banco de dados:<br>" + "UF: " + codUF + "<br>"
						+ "Descrição: " + rsUnidadeFiscalUF.getString("DESCRICAO") + "<br>" + "Data Início Validade: "
						+ DATE_FORMAT.format(rsUnidadeFiscalUF.getTimestamp("DTINIVALID")) + "<br>" + "Data Fim Validade: "
						+ DATE_FORMAT.format(rsUnidadeFiscalUF.getTimestamp("DTFIMVALID")) + "<br><br>";
				throw new Exception(mensagem);
			}
		} finally {
			// Placed in finally so the result set and statement are released even when the
			// exception above is thrown.
			JdbcUtils.closeResultSet(rsUnidadeFiscalUF);
			NativeSql.releaseResources(sqlUnidadeFiscalUF);
		}
	}
}
