/*
 * Guards CPRB adjustment detail rows before they are saved. On insert it first queries TGFDACPRB
 * for a row with the same company, reference date, CPRB code, CODOBRA, adjustment type and
 * adjustment code, and rejects a duplicate. On insert and update alike, it then rejects adjustment
 * codes 7 and 8 unless the session property INSERCAO_AJUSTES_CPRB_MANUAL is false. Updates skip
 * the duplicate query, so an edit that collides with another row's key is not caught here.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;

import java.sql.ResultSet;

public class DetalhesAjustesCPRBListener extends PersistenceEventAdapter {
	/**
	 * Adjustment codes that the manual-entry check refuses unless the session property below
	 * allows them.
	 */
	public interface CodigoAjusteAutomatico {
		int IPI_NA_RECEITA_BRUTA = 7;
		int ICMS_NA_CONDICAO_SUBSTITUTO = 8;
	}

	/**
	 * Session property key. When it is absent it is read as true, so codes 7 and 8 are blocked by
	 * default, and only a session that sets it to false may write them.
	 */
	public static final String INSERCAO_AJUSTES_CPRB_MANUAL = "br.com.meldaria.mgeliv.insercao.ajustes.cprb.manual";

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO detalhesAjustesVO = (DynamicVO) event.getVo();
		validarDetalheAjusteCadastrado(event.getJdbcWrapper(), detalhesAjustesVO);
		// CODAJUSTE is narrowed with intValue, which truncates any fraction before the comparison
		// with 7 and 8.
		validarDetalheAjusteManual(detalhesAjustesVO.asBigDecimal("CODAJUSTE").intValue());
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO detalhesAjustesVO = (DynamicVO) event.getVo();
		validarDetalheAjusteManual(detalhesAjustesVO.asBigDecimal("CODAJUSTE").intValue());
	}

	private void validarDetalheAjusteManual(int codAjuste) throws Exception {
		if (codAjuste == CodigoAjusteAutomatico.IPI_NA_RECEITA_BRUTA || codAjuste == CodigoAjusteAutomatico.ICMS_NA_CONDICAO_SUBSTITUTO) {
			if (JapeSession.getPropertyAsBoolean(INSERCAO_AJUSTES_CPRB_MANUAL, true)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00445", new Exception(
						"Não é possível inserir/editar um registro cujo Código do ajuste seja: \"7 - IPI, se incluído na receita bruta\" ou \"8 - ICMS, quando cobrado na condição de substituto\". Esses ajustes são gerados pela opção \"Gerar Ajustes\"."));
			}
		}
	}

	/**
	 * Throws as soon as one matching row exists. The query selects a constant, so only the
	 * existence of a row matters, not its contents.
	 */
	private void validarDetalheAjusteCadastrado(JdbcWrapper jdbc, DynamicVO detalhesAjustesVO) throws Exception {
		NativeSql sqlDetalhesAjustes = null;
		ResultSet rsetDetalhesAjustes = null;

		try {
			sqlDetalhesAjustes = new NativeSql(jdbc);

			String strSqlProcDetalhesAjustesCPRB;

			StringBuilder where = new StringBuilder();
			strSqlProcDetalhesAjustesCPRB = " SELECT 1 ";
			strSqlProcDetalhesAjustesCPRB += " FROM TGFDACPRB ";
			strSqlProcDetalhesAjustesCPRB += " WHERE CODEMP = :CODEMP ";
			strSqlProcDetalhesAjustesCPRB += "    AND DTREF = :DTREF ";
			strSqlProcDetalhesAjustesCPRB += "    AND CODCPRB = :CODCPRB ";

			where.append(" AND CODOBRA = :CODOBRA ");
			where.append(" AND TIPOAJUSTE = :TIPOAJUSTE ");
			where.append(" AND CODAJUSTE = :CODAJUSTE ");
			// The StringBuilder text is concatenated onto the base query, giving one WHERE clause
			// with six equality conditions, each bound by name below.
			strSqlProcDetalhesAjustesCPRB += where;

			sqlDetalhesAjustes.appendSql(strSqlProcDetalhesAjustesCPRB);

			sqlDetalhesAjustes.setNamedParameter("CODEMP", detalhesAjustesVO.asBigDecimal("CODEMP"));
			sqlDetalhesAjustes.setNamedParameter("DTREF", detalhesAjustesVO.asTimestamp("DTREF"));
			sqlDetalhesAjustes.setNamedParameter("CODCPRB", detalhesAjustesVO.asString("CODCPRB"));
			sqlDetalhesAjustes.setNamedParameter("CODOBRA", detalhesAjustesVO.asString("CODOBRA"));
			sqlDetalhesAjustes.setNamedParameter("TIPOAJUSTE", detalhesAjustesVO.asBigDecimal("TIPOAJUSTE"));
			sqlDetalhesAjustes.setNamedParameter("CODAJUSTE", detalhesAjustesVO.asBigDecimal("CODAJUSTE"));

			rsetDetalhesAjustes = sqlDetalhesAjustes.executeQuery();

			if (rsetDetalhesAjustes.next()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00446", new Exception("Já existe um cadastro realizado para este Tipo e Código do ajuste"));
			}

		} finally {
			// Runs even when the duplicate error is thrown. Either variable is still null if
			// construction or the query failed before it was assigned.
			NativeSql.releaseResources(sqlDetalhesAjustes);
			JdbcUtils.closeResultSet(rsetDetalhesAjustes);
		}
	}
}
