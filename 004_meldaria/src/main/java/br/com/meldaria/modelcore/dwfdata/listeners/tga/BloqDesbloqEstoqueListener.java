/*
 * Validates stock block and unblock records against contract stock, both after an insert and when
 * an update changes QTD. Any update touching SINAL or NUMCONTRATO is rejected, and QTD may only be
 * edited while the stored QTD is not positive. Deletes pass without checks.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tga;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.helper.ArmazensGeraisHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;

public class BloqDesbloqEstoqueListener extends PersistenceEventAdapter {
	private static final long serialVersionUID = 1L;

	public BloqDesbloqEstoqueListener() {
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
	}

	public void afterInsert(PersistenceEvent event) throws Exception {
		this.verificarEstoque((DynamicVO)event.getVo());
	}

	public void beforeUpdate(PersistenceEvent event) throws Exception {
		ModifingFields mod = event.getModifingFields();
		DynamicVO bloq = (DynamicVO)event.getOldVO();
		// SINAL and NUMCONTRATO are fixed after insert, because changing either one sends the
		// update to the error below.
		if (!mod.isModifing("SINAL") && !mod.isModifing("NUMCONTRATO")) {
			if (mod.isModifing("QTD")) {
				// The old value is tested, so a record saved with QTD 10 can never have its QTD
				// edited, while one saved with 0 can.
				if (bloq.asBigDecimalOrZero("QTD").compareTo(BigDecimalUtil.ZERO_VALUE) > 0) {
					throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E07005", new Exception("Alteração não permitida."));
				}

				this.verificarEstoque((DynamicVO)event.getVo());
			}

		} else {
			throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E07005", new Exception("Alteração não permitida."));
		}
	}

	/**
	 * A positive SINAL checks the contract's stock balance, and anything else checks its blocked
	 * quantity. In both cases a negative result aborts the operation. The reported excess is QTD
	 * minus the absolute result, rounded to two places, for example QTD 50 with a result of -20
	 * reports 30.
	 */
	private void verificarEstoque(DynamicVO bloqVO) throws Exception {
		JdbcWrapper jdbc = null;
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		jdbc = dwfEntityFacade.getJdbcWrapper();
		jdbc.openSession();
		BigDecimal estoque;
		if (bloqVO.asBigDecimalOrZero("SINAL").compareTo(BigDecimalUtil.ZERO_VALUE) > 0) {
			estoque = ArmazensGeraisHelper.getSaldoEstoquePorContrato(jdbc, dwfEntityFacade, bloqVO.asBigDecimalOrZero("NUMCONTRATO"));
			if (estoque.compareTo(BigDecimalUtil.ZERO_VALUE) < 0) {
				throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E07007", new Exception("O bloqueio não pode ser maior que a quantidade em estoque: " + BigDecimalUtil.getRounded(bloqVO.asBigDecimalOrZero("QTD").subtract(estoque.abs()), 2)));
			}
		} else {
			estoque = ArmazensGeraisHelper.getQtdEstoqueBloqCont(bloqVO.asBigDecimalOrZero("NUMCONTRATO"));
			if (BigDecimalUtil.ZERO_VALUE.compareTo(estoque) > 0) {
				throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E07006", new Exception("O Desbloqueio não pode ser maior que a quantidade bloqueada: " + BigDecimalUtil.getRounded(bloqVO.asBigDecimalOrZero("QTD").subtract(estoque.abs()), 2)));
			}
		}

	}
}
