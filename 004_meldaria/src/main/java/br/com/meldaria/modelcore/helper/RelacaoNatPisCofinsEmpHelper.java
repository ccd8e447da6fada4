/*
 * Rejects a validity period for a nature and company when it overlaps another period already
 * stored for the same nature and company. It does this by running one query and throwing an
 * Exception whose HTML-formatted message describes both periods.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

public class RelacaoNatPisCofinsEmpHelper {
	/**
	 * Returns without checking when company, nature, record number or start date is null, and a
	 * null end date means an open-ended period. Any overlap ends the call with an Exception, so a
	 * normal return means no conflict was found.
	 */
	public void validarNaturezaPisCofinsEmpresaPeriodoDeValidade(BigDecimal codEmp, BigDecimal codNat, BigDecimal NUNatPisCof, Timestamp datInicio, Timestamp datFim) throws Exception {
		if (null == codEmp || null == codNat || null == NUNatPisCof || null == datInicio)
			return;
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		NativeSql sqlNATPCE = null;
		ResultSet rsNATPCE = null;
		
		SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy");
		
		Timestamp datHoje = TimeUtils.getNow();
		// Open end dates are replaced by this later-than-now timestamp, so the range comparisons
		// below always have an upper bound. This covers both the new period's null end and any
		// null DTFIMVALIDADE in the table.
		Timestamp datFutura = new Timestamp(TimeUtils.add(datHoje.getTime(), 20, +1));
		Timestamp daFimCalculada = datFim == null ? datFutura : datFim;
		
		try {
			sqlNATPCE = new NativeSql(dwfEntityFacade.getJdbcWrapper());
			
			sqlNATPCE.resetSqlBuf();
			sqlNATPCE.cleanParameters();
			sqlNATPCE.appendSql("SELECT NPC.NUNATPISCOF, NPC.CODNAT, NPC.DTINIVALIDADE, NPC.DTFIMVALIDADE\n");
			sqlNATPCE.appendSql("FROM TGFNATPC NPC, TGFNATPCEMP NPCE\n");
			sqlNATPCE.appendSql("WHERE NPCE.NUNATPISCOF = NPC.NUNATPISCOF\n");
			// Excludes the record being validated, so updating a period does not conflict with its
			// own stored row.
			sqlNATPCE.appendSql("AND NPC.NUNATPISCOF <> :NUNATPISCOF\n");
			sqlNATPCE.appendSql("AND NPC.CODNAT = :CODNAT\n");
			sqlNATPCE.appendSql("AND NPCE.CODEMP = :CODEMP\n");
			// Three overlap cases: the new start lies inside a stored range, the new end lies
			// inside it, or the new range encloses it. For example, a stored 01/01 to 31/03 and a
			// new 15/03 with no end match the first case.
			sqlNATPCE.appendSql("AND (:DTINI BETWEEN NPC.DTINIVALIDADE AND NULLVALUE(NPC.DTFIMVALIDADE, :DATAFUTURA) OR\n");
			sqlNATPCE.appendSql("     :DTFIM BETWEEN NPC.DTINIVALIDADE AND NULLVALUE(NPC.DTFIMVALIDADE, :DATAFUTURA) OR\n");
			sqlNATPCE.appendSql("     (:DTINI < NPC.DTINIVALIDADE AND :DTFIM > NULLVALUE(NPC.DTFIMVALIDADE, :DATAFUTURA)))\n");
			sqlNATPCE.appendSql("");
			sqlNATPCE.setNamedParameter("NUNATPISCOF", NUNatPisCof);
			sqlNATPCE.setNamedParameter("CODNAT", codNat);
			sqlNATPCE.setNamedParameter("CODEMP", codEmp);
			sqlNATPCE.setNamedParameter("DTINI", datInicio);
			sqlNATPCE.setNamedParameter("DTFIM", daFimCalculada);
			sqlNATPCE.setNamedParameter("DATAFUTURA", datFutura);
			
			rsNATPCE = sqlNATPCE.executeQuery();
			
			// Only the first overlapping row is reported in the message.
			if (rsNATPCE.next()) {
				String mensagem = "O período de validade que está em atualização está intercalando com outro período de validade que já está "
						+ "no banco de dados para a mesma natureza e a mesma empresa.<br><br>"
						+ "Dados do período que está em atualização:<br>"
						+ "Natureza: " + codNat + "<br>"
						+ "Empresa: " + codEmp + "<br>"
						+ "Número Único: " + NUNatPisCof + "<br>"
						+ "Data Início Validade: " + DATE_FORMAT.format(datInicio) + "<br>"
						+ "Data Fim Validade: " + (datFim == null ? "Indefinida" : DATE_FORMAT.format(datFim)) + "<br><br>"
						+ "Dados do período existente no banco de dados:<br>"
						+ "Natureza: " + codNat + "<br>"
						+ "Empresa: " + codEmp + "<br>"
						+ "Número Único: " + rsNATPCE.getBigDecimal("NUNATPISCOF") + "<br>"
						+ "Data Início Validade: " + DATE_FORMAT.format(rsNATPCE.getTimestamp("DTINIVALIDADE")) + "<br>"
						+ "Data Fim Validade: " + (rsNATPCE.getTimestamp("DTFIMVALIDADE") == null ? "Indefinida" : DATE_FORMAT.format(rsNATPCE.getTimestamp("DTFIMVALIDADE"))) + "<br>";
				
				throw new Exception(mensagem);
			}		
		} finally {
			JdbcUtils.closeResultSet(rsNATPCE);
			NativeSql.releaseResources(sqlNATPCE);
		}
	}
}
