/*
 * Checks that a state tax registration's validity period for a company and UF does not overlap the
 * period of a different registration stored in TSIIUF. When an overlap exists, it throws an
 * exception whose message describes both periods. A missing start or end date is replaced by a
 * far-off date, in Java and through NULLVALUE in the SQL, so an open-ended period compares as a
 * very wide range. The method takes its own JDBC wrapper from the DWF facade and releases
 * everything in finally.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

public class InscricaoUnidadeFederativaHelper {
	public void validarPeriodoValidadeInscricaoEstadual(BigDecimal codEmp, BigDecimal codUF, String inscricaoEstadual,
			Date dtIniValidade, Date dtFimValidade) throws Exception {
		// Skips the check entirely when the company, UF or registration is missing; null validity
		// dates are allowed and are filled in below.
		if (codEmp == null || codUF == null || inscricaoEstadual == null) {
			return;
		}

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		NativeSql sqlIE = null;
		ResultSet rsIE = null;
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

		// Open-ended validity periods are treated as spanning 50 years back and forward
		Date datHoje = TimeUtils.getNow();
		Date datAntiga = new Timestamp(TimeUtils.add(datHoje.getTime(), -50, 1));
		Date datFutura = new Timestamp(TimeUtils.add(datHoje.getTime(), 50, 1));
		// An open start becomes datAntiga and an open end becomes datFutura, so a period with no
		// start and a given end covers everything from datAntiga up to that end.
		Date datIniCalculada = (dtIniValidade == null) ? datAntiga : dtIniValidade;
		Date datFimCalculada = (dtFimValidade == null) ? datFutura : dtFimValidade;

		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();

			// Looks for another registration of the same company and UF whose validity period overlaps
			sqlIE = new NativeSql(jdbc);
			sqlIE.resetSqlBuf();
			sqlIE.cleanParameters();
			sqlIE.appendSql("SELECT INSCRICAO, DTINIVALIDADE, DTFIMVALIDADE\n");
			sqlIE.appendSql("FROM TSIIUF\n");
			sqlIE.appendSql("WHERE CODEMP = :CODEMP\n");
			sqlIE.appendSql("AND CODUF = :CODUF\n");
			// Only rows with a different registration are compared, so the row being updated never
			// clashes with itself.
			sqlIE.appendSql("AND INSCRICAO <> :INSCRICAO\n");
			// The three conditions cover the ways two ranges can overlap: the new start lies
			// inside the stored period, the new end lies inside it, or the new range strictly
			// contains it; with a stored period of 10 to 20 and a new one of 5 to 25, only the
			// third condition matches.
			sqlIE.appendSql(
					"AND (:DTINI BETWEEN NULLVALUE(DTINIVALIDADE, :DATAANTIGA) AND NULLVALUE(DTFIMVALIDADE, :DATAFUTURA) OR\n");
			sqlIE.appendSql("\t :DTFIM BETWEEN NULLVALUE(DTINIVALIDADE, :DATAANTIGA) AND NULLVALUE(DTFIMVALIDADE, :DATAFUTURA) OR\n");
			sqlIE.appendSql("\t (:DTINI < NULLVALUE(DTINIVALIDADE, :DATAANTIGA) AND :DTFIM > NULLVALUE(DTFIMVALIDADE, :DATAFUTURA)))");

			sqlIE.setNamedParameter("CODEMP", codEmp);
			sqlIE.setNamedParameter("CODUF", codUF);
			sqlIE.setNamedParameter("INSCRICAO", inscricaoEstadual);
			// The dates are bound as the strings TimeUtils.formataDDMMYYYY returns rather than as
			// Date objects, and the fallback dates go through the same conversion so both sides of
			// each comparison match in form.
			sqlIE.setNamedParameter("DTINI", TimeUtils.formataDDMMYYYY(datIniCalculada));
			sqlIE.setNamedParameter("DTFIM", TimeUtils.formataDDMMYYYY(datFimCalculada));
			sqlIE.setNamedParameter("DATAANTIGA", TimeUtils.formataDDMMYYYY(datAntiga));
			sqlIE.setNamedParameter("DATAFUTURA", TimeUtils.formataDDMMYYYY(datFutura));

			rsIE = sqlIE.executeQuery();

			// Only the first overlapping row is reported; the message uses <br> line breaks and
			// shows "Indefinida" for any null bound on either period.
			if (rsIE.next()) {
                String mensagem = "O período de validade em processo de atualização está se sobrepondo a outro " +
                        "período de validade já registrado no banco de dados para a mesma empresa e UF.<br><br>" +
                        "Detalhes do período em atualização:<br>" +
                        "Empresa: " + codEmp + "<br>" +
                        "UF: " + codUF + "<br>" +
                        "Inscrição Estadual: " + inscricaoEstadual + "<br>" +
                        "Data Início Validade: " + (dtIniValidade == null ? "Indefinida" : TimeUtils.formataDDMMYYYY(dtIniValidade)) + "<br>" +
                        "Data Fim Validade: " + (dtFimValidade == null ? "Indefinida" : TimeUtils.formataDDMMYYYY(dtFimValidade)) + "<br><br>" +
                        "Dados do período existente no banco de dados:<br>" +
                        "Empresa: " + codEmp + "<br>" +
                        "UF: " + codUF + "<br>" +
                        "Inscrição Estadual: " + rsIE.getString("INSCRICAO") + "<br>" +
                        "Data Início Validade: " + (rsIE.getTimestamp("DTINIVALIDADE") == null ? "Indefinida" : TimeUtils.formataDDMMYYYY(rsIE.getTimestamp("DTINIVALIDADE"))) + "<br>" +
                        "Data Fim Validade: " + (rsIE.getTimestamp("DTFIMVALIDADE") == null ? "Indefinida" : TimeUtils.formataDDMMYYYY(rsIE.getTimestamp("DTFIMVALIDADE"))) + "<br>";
				throw new Exception(mensagem);
			}

		} finally {
			// Runs whether the check passed, the overlap exception was thrown, or the query
			// failed, so the statement, result set and session are released on every path.
			NativeSql.releaseResources(sqlIE);
			JdbcUtils.closeResultSet(rsIE);
			JdbcWrapper.closeSession(jdbc);
		}
	}
}
