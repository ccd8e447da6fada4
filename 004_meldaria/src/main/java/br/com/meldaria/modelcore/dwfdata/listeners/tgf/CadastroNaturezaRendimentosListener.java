/*
 * Blocks an insert whose CODNATREND already exists in TGFNRR: it counts the matching rows before
 * the insert and throws when the count is positive.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

public class CadastroNaturezaRendimentosListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO naturezaRendimentoVO = (DynamicVO) event.getVo();
		this.validaCodigoExistente(naturezaRendimentoVO, event.getJdbcWrapper());
	}

	/**
	 * A null or zero count lets the insert proceed, and any positive count throws CORE_E01661.
	 * Only inserts run this check, since beforeInsert is the only event handled.
	 */
	private void validaCodigoExistente(DynamicVO naturezaRendimentoVO, JdbcWrapper jdbc) throws Exception {
		if (!BigDecimalUtil.isNullOrZero(NativeSql.getBigDecimal("COUNT(1)", "TGFNRR", "CODNATREND = ?",
				new Object[] { naturezaRendimentoVO.asBigDecimal("CODNATREND") }))) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01661", new IllegalStateException(
					"Código já cadastrado, não é possível inserir Codigo de Natureza de Rendimento duplicado."));
		}
	}
}
