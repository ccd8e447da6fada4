/*
 * Guards quarterly presumed-profit assessment rows during persistence events. Before an insert, it
 * rejects a second row with the same company, reference and quarter. Before a delete, it removes
 * the dependent retention rows and calculation rows. Both cleanups take their filter values from
 * the record being deleted.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tcb;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;

public class ApuracaoLucroPresumidoListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(final PersistenceEvent event) throws Exception {
		DynamicVO dynamicVO = (DynamicVO) event.getVo();

		validarPkDuplicada(dynamicVO);
	}

	@Override
	public void beforeDelete(final PersistenceEvent event) throws Exception {
		// Retentions are removed first, then calculations. If the first removal throws, the
		// exception escapes beforeDelete and the second is skipped.
		deletarRetencoes((DynamicVO) event.getVo());
		deletarDadosCalculos((DynamicVO) event.getVo());
	}

	private void deletarRetencoes(final DynamicVO dynamicVO) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		// Retentions are matched on the same company, reference and quarter tuple that
		// validarPkDuplicada treats as the record's key.
		dwfEntityFacade.removeByCriteria(new FinderWrapper("RetencoesLp",
				"this.CODEMP = ? AND this.DTREF = ? AND this.TRIMESTRE = ?",
				new Object[] { dynamicVO.asBigDecimal("CODEMP"), dynamicVO.asBigDecimal("DTREF"),
						dynamicVO.asString("TRIMESTRE") }));
	}

	private void deletarDadosCalculos(final DynamicVO dynamicVO) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		// Calculations are matched by date, not by quarter: every company row whose DTDOCUMENTO
		// falls in the inclusive range DTINI..DTFIM is removed.
		dwfEntityFacade.removeByCriteria(new FinderWrapper("CalculoLucroPresumido",
				"this.CODEMP = ? AND this.DTDOCUMENTO BETWEEN ? AND ? ",
				new Object[] { dynamicVO.asBigDecimal("CODEMP"), dynamicVO.asTimestamp("DTINI"),
						dynamicVO.asTimestamp("DTFIM") }));
	}

	private void validarPkDuplicada(final DynamicVO dynamicVO) throws Exception {
		// The query selects the literal 1 for matching rows. A null or zero result counts as no
		// existing assessment; anything else blocks the insert with CORE_E07811.
		BigDecimal qtd = NativeSql.getBigDecimal("1", "TCBLUCPRES",
				"CODEMP = ? AND DTREF = ? AND TRIMESTRE = ?",
				new Object[] { dynamicVO.asBigDecimal("CODEMP"), dynamicVO.asBigDecimal("DTREF"),
						dynamicVO.asString("TRIMESTRE") });

		if (!BigDecimalUtil.isNullOrZero(qtd)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07811",
					new Exception(String.format(
							"Já existe uma Apuração configurada para a Empresa [%s] com a mesma referência e trimestre. Por favor, verifique as informações e tente novamente!",
							dynamicVO.asBigDecimal("CODEMP"))));
		}
	}
}
