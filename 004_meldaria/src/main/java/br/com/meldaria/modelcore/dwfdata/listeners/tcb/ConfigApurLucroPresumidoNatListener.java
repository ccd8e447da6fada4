/*
 * Rejects, before insert, a row in TCBCFGAPLPNAT that repeats an existing company, assessment item
 * and CODNAT combination. Updates are not checked, since only beforeInsert is overridden.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tcb;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;

public class ConfigApurLucroPresumidoNatListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1L;

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO dynamicVO = (DynamicVO) event.getVo();

		validarPkDuplicada(dynamicVO);
	}

	private void validarPkDuplicada(final DynamicVO dynamicVO) throws Exception {
		// All three keys must match, so the same company and item with a different CODNAT passes.
		// A null or zero result means no match; otherwise CORE_E07812 is raised with the company
		// code in its message.
		BigDecimal qtd = NativeSql.getBigDecimal("1", "TCBCFGAPLPNAT",
				"CODEMP = ? AND CODNATLP = ? AND CODNAT = ?",
				new Object[] { dynamicVO.asBigDecimal("CODEMP"), dynamicVO.asBigDecimal("CODNATLP"),
						dynamicVO.asBigDecimal("CODNAT") });

		if (!BigDecimalUtil.isNullOrZero(qtd)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07812",
					new Exception(String.format(
							"Já existe uma Configuração para a Empresa [%s] com essa Natureza. Por favor, verifique as informações e tente novamente!",
							dynamicVO.asBigDecimal("CODEMP"))));
		}
	}
}
