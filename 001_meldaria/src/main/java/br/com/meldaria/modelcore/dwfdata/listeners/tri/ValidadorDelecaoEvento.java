/*
 * Blocks deleting event records whose own status, or whose parent event's status, is "E" or "F" by
 * throwing a registered error. Parent rows are checked from their own STATUSREG value. Child rows
 * are checked by querying the parent table, whose name is derived from the parent event name,
 * using the child's key columns. Both checks return at once when the session property is true, and
 * the child check needs a caller-supplied open JdbcWrapper.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tri;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.ReinfUtils;

import java.sql.ResultSet;

public class ValidadorDelecaoEvento {
	
	public static void validarDelecaoTabelaPai(DynamicVO eventoVO) throws Exception {
		// The property defaults to false, so the validation runs unless the property is explicitly
		// turned on.
		if(JapeSession.getPropertyAsBoolean("br.com.meldaria.mgeliv.delecao.reinf.pre.producao", false)) {
			return;
		}
		
		// "E" is tested before "F"; any other status, including null, lets the deletion proceed.
		if ("E".equals(eventoVO.asString("STATUSREG"))) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E01826", new Exception("Não é possível excluir registros com status \"Enviado\". Aguarde o retorno da Receita."));
		} else if ("F".equals(eventoVO.asString("STATUSREG"))) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E01825", new Exception("O evento está finalizado. Não é possível excluí-lo."));
		}
		
	}
	
	/**
	 * The child VO must hold the parent's key values (CODEMP, DTREF, TPAMB, SEQUENCIA, CHAVE, and
	 * NUPROCESSO when the parent is R1070), because they are bound straight into the lookup.
	 */
	public static void validarDelecaoTabelaFilha(JdbcWrapper jdbc, DynamicVO filhoEventoVO, String eventoPai) throws Exception {
		if(JapeSession.getPropertyAsBoolean("br.com.meldaria.mgeliv.delecao.reinf.pre.producao", false)) {
			return;
		}
		NativeSql sqlValidaDelecao = null;
		ResultSet rsetValidaDelecao = null;
		
		try {
			sqlValidaDelecao = new NativeSql(jdbc);
			sqlValidaDelecao.appendSql(" SELECT STATUSREG "); 
			sqlValidaDelecao.appendSql(" FROM " + ReinfUtils.getTableNameFromEventName(eventoPai) + " ");
			sqlValidaDelecao.appendSql(" WHERE CODEMP = :CODEMP ");
			sqlValidaDelecao.appendSql(" 	AND DTREF = :DTREF");
			sqlValidaDelecao.appendSql(" 	AND TPAMB = :TPAMB ");
			sqlValidaDelecao.appendSql(" 	AND SEQUENCIA = :SEQUENCIA ");
			sqlValidaDelecao.appendSql(" 	AND CHAVE = :CHAVE ");
			// The R1070 key also includes NUPROCESSO, so this condition and the matching parameter
			// below must be added together or left out together.
			if ("R1070".equals(eventoPai)) {
				sqlValidaDelecao.appendSql(" 	AND NUPROCESSO = :NUPROCESSO ");
			}
			// Only blocking statuses are selected, so finding any row means the delete must be
			// refused.
			sqlValidaDelecao.appendSql(" 	AND STATUSREG IN ('E', 'F') ");
			
			sqlValidaDelecao.setNamedParameter("CODEMP", filhoEventoVO.asBigDecimal("CODEMP"));
			sqlValidaDelecao.setNamedParameter("DTREF", filhoEventoVO.asTimestamp("DTREF"));
			sqlValidaDelecao.setNamedParameter("TPAMB", filhoEventoVO.asString("TPAMB"));
			sqlValidaDelecao.setNamedParameter("SEQUENCIA", filhoEventoVO.asBigDecimal("SEQUENCIA"));
			sqlValidaDelecao.setNamedParameter("CHAVE", filhoEventoVO.asString("CHAVE"));
			if ("R1070".equals(eventoPai)) {
				sqlValidaDelecao.setNamedParameter("NUPROCESSO", filhoEventoVO.asBigDecimal("NUPROCESSO"));
			}
			
			rsetValidaDelecao = sqlValidaDelecao.executeQuery();
			
			// Only the first matching row is read. "E" raises E01828, and any other value, which
			// can only be "F", raises E01827.
			if (rsetValidaDelecao.next()) {
				String statusReg = rsetValidaDelecao.getString(1);
				if ("E".equals(statusReg)) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E01828", new Exception("Não é possível excluir esse registro, pois o evento pai está com com status \"Enviado\". Aguarde o retorno da Receita."));
				}
				throw SKError.registry(TSLevel.ERROR, "CORE_E01827", new Exception("O evento pai deste registro está finalizado. Não é possível excluí-lo."));
			}
		} finally {
			// Both resources are released in finally, so they are also freed when one of the
			// errors above is thrown.
			NativeSql.releaseResources(sqlValidaDelecao);
			JdbcUtils.closeResultSet(rsetValidaDelecao);
		}
	}
	
	
}
