/*
 * Rejects, before insert, a presumed-profit configuration whose company and assessment item
 * (CODNATLP) already have a row in TCBCFGAPLP. Inserts therefore cannot add a second configuration
 * for the same pair; updates are not checked.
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

public class ConfigApurLucroPresumidoListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1L;

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO dynamicVO = (DynamicVO) event.getVo();

		validarPkDuplicada(dynamicVO);
	}

	private void validarPkDuplicada(final DynamicVO dynamicVO) throws Exception {
		// Selects the literal 1 for matching rows, and null or zero means no match. For example,
		// inserting CODEMP 1 with CODNATLP 5 when that pair exists yields 1 and throws
		// CORE_E07810, whose message names only the company.
		BigDecimal qtd = NativeSql.getBigDecimal("1", "TCBCFGAPLP",
				"CODEMP = ? AND CODNATLP = ?",
				new Object[] { dynamicVO.asBigDecimal("CODEMP"), dynamicVO.asBigDecimal("CODNATLP") });

		if (!BigDecimalUtil.isNullOrZero(qtd)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07810",
					new Exception(String.format(
							"Já existe uma configuração para a Empresa [%s] com esse Item da Apuração. Por favor, verifique as informações e tente novamente!",
							dynamicVO.asBigDecimal("CODEMP"))));
		}
	}
}
