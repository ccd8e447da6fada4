/*
 * Enriches note headers for a CRUD service with computed, non-persisted values. afterResult opens
 * one JDBC session and prepares two reusable liberation queries. For each header it fills NF-e and
 * CT-e status defaults, a pending-liberation flag, the liberation type, the compensation value,
 * the conference status and the printed-order flag. beforeLoadRecord fills only the compensation
 * value and pending flag when they are still missing. beforeFind narrows every search with the
 * logged-in user's note and order rule.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.CompensacaoDevolucaoHelper;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.helper.ConferenciaHelper;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.UsuarioUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;

public class CabecalhoNotaListenerAdapter extends CRUDServiceListenerAdapter {
	@Override
	public void afterResult(Collection result) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			// The session is opened once for the whole loop, and the finally block closes it even
			// if one header fails.
			jdbc.openSession();
			NativeSql sqlLibLim = getSqlLiberacaoLimite(jdbc);
			NativeSql sqlLibNota = getSqlLiberacaoNota(jdbc);

			Collection<DynamicVO> cabVOCollection = result;
			CompensacaoDevolucaoHelper.ValorCompensacaoExecutor vlrCompensacaoExec = new CompensacaoDevolucaoHelper.ValorCompensacaoExecutor(jdbc);
			// Both prepared queries are built before the loop and only have their NUNOTA parameter
			// reset per header, because setReuseStatements lets one statement serve every row.
			for (DynamicVO cabVO : cabVOCollection) {
				// Transient properties are enabled before any computed value is set on the header.
				cabVO.setAceptTransientProperties(true);
				BigDecimal numeroNota = cabVO.asBigDecimal("NUNOTA");

				sqlLibLim.setNamedParameter("NUNOTA", numeroNota);
				ResultSet rsLiberacao = sqlLibLim.executeQuery();

				String statusNfe = StringUtils.getEmptyAsNull(cabVO.asString("STATUSNFE"));
				String nfe = StringUtils.getEmptyAsNull(cabVO.asString("TipoOperacao.NFE"));
				// An existing STATUSNFE is kept. Only an empty one takes the TOP's NFE flag, and
				// only when that flag is "T" or "M".
				if (statusNfe == null) {
					if ("T".equals(nfe)) {
						cabVO.setProperty("STATUSNFE", "T");
					} else if ("M".equals(nfe)) {
						cabVO.setProperty("STATUSNFE", "M");
					}
				}

				if (ComercialUtils.ehCTE(cabVO) && StringUtils.isEmpty(cabVO.asString("SITUACAOCTE")))
					cabVO.setProperty("SITUACAOCTE", "N");
				String cte = StringUtils.getEmptyAsNull(cabVO.asString("TipoOperacao.CTE"));
				// STATUSCTE defaults to "M" when the TOP has no CTE flag or has "M", and only if
				// the header has no status yet.
				if ((StringUtils.isEmpty(cte) || "M".equals(cte)) && StringUtils.isEmpty(cabVO.asString("STATUSCTE")))
					cabVO.setProperty("STATUSCTE", "M");

				// Any row from the limit query marks the note as having a pending liberation.
				cabVO.setProperty("LIBPENDENTE", rsLiberacao.next() ? "S" : "N");

				sqlLibNota.setNamedParameter("NUNOTA", numeroNota);
				ResultSet rsetLibNota = sqlLibNota.executeQuery();
				// TIPLIBERACAO is left unset when the query returns no row, which happens only if
				// the NUNOTA is not in TGFCAB.
				if (rsetLibNota.next())
					cabVO.setProperty("TIPLIBERACAO", rsetLibNota.getString("TIPLIBERACAO"));

				setValorCompensacao(vlrCompensacaoExec, cabVO);

				cabVO.setProperty("STATUSCONFERENCIA", ConferenciaHelper.getStatusConferencia(cabVO));
				cabVO.setProperty("PEDIDOIMPRESSO", CACHelper.getPedidoImpresso(cabVO.asBigDecimal("NUNOTA"), jdbc));
				rsLiberacao.close();
				rsetLibNota.close();
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Calcula o valor da compensação da nota a partir da TOP
	 * @throws Exception se a TOP da nota não existir
	 */
	private void setValorCompensacao(CompensacaoDevolucaoHelper.ValorCompensacaoExecutor vlrCompensacaoExec, DynamicVO cabVO) throws Exception {
		// The visibility property defaults to true, so compensation is computed unless it is
		// explicitly turned off.
		boolean isShowVlrCompensacao = JapeSession.getPropertyAsBoolean("br.com.meldaria.consulta.produto.vlrcompensacao.visivel", true);

		if (isShowVlrCompensacao && CompensacaoDevolucaoHelper.getAvisarCompensacao(cabVO.asString("TIPMOV"))) {
			DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
			// A header whose TOP reference cannot be resolved fails the whole request, and the
			// message names NUNOTA, CODTIPOPER and DHTIPOPER.
			if (topVO == null) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E01319", new Exception(String.format("A nota NUNOTA %s está cadastrada utilizando uma TOP (CODTIPOPER=%s DHTIPOPER=%s) que não existe no banco de dados, corrija essa nota para que seja possível utilizar o Portal.",
						                                                                                cabVO.asBigDecimal("NUNOTA"), cabVO.asBigDecimal("CODTIPOPER"), cabVO.asTimestamp("DHTIPOPER"))));
			}
			cabVO.setProperty("VLRCOMPENSACAO", vlrCompensacaoExec.getValorCompensacao(cabVO, topVO.asInt("ATUALFIN")));
		}
	}

	/**
	 * Monta o NativeSql para coletar o tipo de liberação de uma nota
	 * @return NativeSql preparado
	 */
	private NativeSql getSqlLiberacaoNota(JdbcWrapper jdbc) {
		NativeSql sql = new NativeSql(jdbc);
		// The CASE branches are tested in order. No liberation rows gives "S", any rejected row
		// gives "R", any unreleased row or one with a previous value or percent gives "P", and
		// otherwise "A". A note with one rejected and one unreleased row yields "R".
		sql.appendSql(" SELECT ");
		sql.appendSql(" \tCASE");
		sql.appendSql("\t  \t\tWHEN (SELECT COUNT(1) ");
		sql.appendSql("\t        \tFROM TSILIB LIB ");
		sql.appendSql("\t\t\t\tWHERE ");
		sql.appendSql("\t\t\t   \t\tLIB.NUCHAVE = CAB.NUNOTA AND ");
		sql.appendSql("\t\t\t   \t\tLIB.TABELA IN ('TGFCAB', 'TGFITE')) = 0 THEN 'S' ");

		sql.appendSql("\t  \t\tWHEN (SELECT COUNT(1) ");
		sql.appendSql("\t  \t    \tFROM TSILIB LIB ");
		sql.appendSql("\t\t\t\tWHERE ");
		sql.appendSql("\t\t\t   \t\tLIB.NUCHAVE = CAB.NUNOTA AND ");
		sql.appendSql("\t\t\t   \t\tLIB.TABELA IN ('TGFCAB', 'TGFITE') AND ");
		sql.appendSql("\t\t\t   \t\tLIB.REPROVADO = 'S') > 0 THEN 'R' ");

		sql.appendSql("\t  \t\tWHEN (SELECT COUNT(1) ");
		sql.appendSql("\t  \t    \tFROM TSILIB LIB ");
		sql.appendSql("\t\t\t\tWHERE ");
		sql.appendSql("\t\t\t   \t\tLIB.NUCHAVE = CAB.NUNOTA AND ");
		sql.appendSql("\t\t\t   \t\tLIB.TABELA IN ('TGFCAB', 'TGFITE') AND ");
		sql.appendSql("\t\t\t   \t\t(LIB.DHLIB IS NULL OR LIB.VLRANTERIOR > 0 OR LIB.PERCANTERIOR > 0))> 0 THEN 'P' ");
		sql.appendSql("\t\t\t\tELSE 'A' ");
		sql.appendSql(" \tEND AS TIPLIBERACAO ");
		sql.appendSql(" \tFROM TGFCAB CAB WHERE CAB.NUNOTA = :NUNOTA ");
		sql.setReuseStatements(true);

		return sql;
	}

	/**
	 * Monta o NativeSql para verificar pendencia de liberação de nota
	 * @return NativeSql preparado
	 */
	private NativeSql getSqlLiberacaoLimite(JdbcWrapper jdbc) {
		NativeSql sqlLibLim = new NativeSql(jdbc);
		// A liberation counts as pending when it is unreleased, rejected, or its current value
		// exceeds the released one, for example 150 against 100.
		sqlLibLim.appendSql("SELECT 1 FROM TSILIB WHERE NUCHAVE = :NUNOTA AND (DHLIB IS NULL OR REPROVADO = 'S' OR VLRATUAL > VLRLIBERADO)");
		sqlLibLim.setReuseStatements(true);
		return sqlLibLim;
	}

	@Override
	public void beforeFind(FinderWrapper finder) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			StringBuffer sql = new StringBuffer();
			String where = finder.getWhere();
			BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();

			// A null rule leaves the finder untouched.
			String filtroCab = UsuarioUtil.buildRegraNotasPedidos(codUsuLogado, "this");

			if (filtroCab != null) {
				if (where != null) {
					// The user's rule is appended after the caller's condition with AND; with no
					// caller condition it becomes the whole WHERE. For example "this.CODEMP = 1"
					// and rule F give "this.CODEMP = 1 AND F".
					sql.append(where).append(" AND ");
				}
				sql.append(filtroCab);
				finder.setWhere(sql.toString());
			}
		} finally {
			// The handle opened for the rule lookup is closed in finally even when building the
			// rule fails.
			JapeSession.close(hnd);
		}
	}

	@Override
	public void beforeLoadRecord(DynamicVO cabVO) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			// Values already filled by afterResult are kept, so a header from a listing is not
			// queried again. VLRCOMPENSACAO stays null when setValorCompensacao skips it, so it is
			// retried on each load.
			if (cabVO.asBigDecimal("VLRCOMPENSACAO") == null) {
				setValorCompensacao(new CompensacaoDevolucaoHelper.ValorCompensacaoExecutor(jdbc), cabVO);
			}

			if (cabVO.getProperty("LIBPENDENTE") == null) {
				NativeSql sqlLibLim = getSqlLiberacaoLimite(jdbc);
				sqlLibLim.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
				ResultSet rsLiberacao = sqlLibLim.executeQuery();
				cabVO.setProperty("LIBPENDENTE", rsLiberacao.next() ? "S" : "N");
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}
}
