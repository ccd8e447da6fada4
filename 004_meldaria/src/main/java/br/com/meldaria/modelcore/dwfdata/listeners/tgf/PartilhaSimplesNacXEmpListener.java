/*
 * Guards links between a partilha/anexo and a company. Before insert and update it requires the
 * record's CODEMP to be a company flagged SIMPLES = 'S' in TSIEMP. On insert only, it also reads
 * the TIPOSN of the chosen NUPARTILHA from TGFPSN and validates it through SimplesNacionalUtils.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.SimplesNacionalUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class PartilhaSimplesNacXEmpListener extends PersistenceEventAdapter {
	
	@Override
	public void beforeInsert(PersistenceEvent evt) throws Exception {
		final DynamicVO vo = (DynamicVO) evt.getVo();
		verificaOpcaoSimplesNacional(evt.getJdbcWrapper(), vo);
		verificaTipoPartilhaAnexo(vo);
	}

	@Override
	public void beforeUpdate(PersistenceEvent evt) throws Exception {
		final DynamicVO vo = (DynamicVO) evt.getVo();
		// Updates recheck only the company, not the partilha/anexo type.
		verificaOpcaoSimplesNacional(evt.getJdbcWrapper(), vo);
	}
	
	/**
	 * Runs a one-row existence query. If no row comes back, including when CODEMP is null, the
	 * company is not a Simples Nacional one and the error is raised.
	 */
	private void verificaOpcaoSimplesNacional(final JdbcWrapper jdbc, final DynamicVO vo) throws Exception {
		NativeSql queEmpSimples = null;
		ResultSet rsetEmpSimples = null;
		
		try {
			queEmpSimples = new NativeSql(jdbc);
			queEmpSimples.appendSql("SELECT 1 FROM TSIEMP WHERE CODEMP = :CODEMP AND SIMPLES = 'S'");
			queEmpSimples.setNamedParameter("CODEMP", vo.asBigDecimal("CODEMP"));
			rsetEmpSimples = queEmpSimples.executeQuery();
			
			if (!rsetEmpSimples.next())
				throw SKError.registry(TSLevel.ERROR, "CORE_E04544",
						new IllegalArgumentException("Não é possível vincular uma partilha/anexo a uma empresa não optante ao Simples Nacional."));
			
		} finally {
			// Releases the query and closes the result set on both success and failure.
			NativeSql.releaseResources(queEmpSimples);
			JdbcUtils.closeResultSet(rsetEmpSimples);
		}
	}
	
	private void verificaTipoPartilhaAnexo(DynamicVO vo) throws Exception {
		// A null NUPARTILHA is looked up as zero. When no TGFPSN row matches, the result is null
		// and no type validation happens.
		BigDecimal tipoPartilhaAnexo = NativeSql.getBigDecimal("TIPOSN", "TGFPSN", "NUPARTILHA = ?",
				new Object[] { vo.asBigDecimalOrZero("NUPARTILHA") });
		
		if (tipoPartilhaAnexo != null) {	
			try {
				//CORE_E05757 O Nro. Único Partilha/Anexo escolhido possui uma Partilha/Anexo inválida.
				SimplesNacionalUtils.validarTipoPartilhaAnexo(tipoPartilhaAnexo);
			} catch (IllegalArgumentException e) {
				// The validator's message is appended after the fixed prefix, and the original
				// exception is kept as the cause of the registered one.
				StringBuilder sb = new StringBuilder("O Nro. Único Partilha/Anexo escolhido possui uma Partilha/Anexo inválida.");
				sb.append(" " + e.getMessage());
				IllegalArgumentException e2 = SKError.registry(TSLevel.ERROR, "CORE_E05757", new IllegalArgumentException(sb.toString()));
				e2.initCause(e);
				throw e2;
			}
		}
	}
}
