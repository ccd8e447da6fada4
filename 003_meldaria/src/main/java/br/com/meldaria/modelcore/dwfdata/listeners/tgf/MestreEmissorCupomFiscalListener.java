/*
 * Before a record is inserted or updated, aligns its company code with the company of its linked
 * machine. This only happens when the session property LancamentoECF.atualizar.empresa is true,
 * and both callbacks share one helper.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;

public class MestreEmissorCupomFiscalListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		atualizaEmpresa((DynamicVO) event.getVo());
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		atualizaEmpresa((DynamicVO) event.getVo());
	}

	private void atualizaEmpresa(DynamicVO mecVO) throws Exception {
		if (JapeSession.getPropertyAsBoolean("LancamentoECF.atualizar.empresa", Boolean.FALSE)) {
			// A nonzero CODMAQ loads the machine, whose CODEMP replaces the record's only when it
			// is nonzero and different: machine 3 and record 2 gives 3, while machine 0 keeps 2.
			if (mecVO.asInt("CODMAQ") != 0) {
				DynamicVO maqVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CadastroMaquina", mecVO.asBigDecimal("CODMAQ"));

				if ((maqVO.asInt("CODEMP") != 0) && (maqVO.asInt("CODEMP") != mecVO.asInt("CODEMP"))) {
					mecVO.setProperty("CODEMP", maqVO.asBigDecimal("CODEMP"));
				}
			}

			// Runs after the machine step, so a company code that is still zero at the end falls
			// back to company 1.
			if (mecVO.asInt("CODEMP") == 0) {
				mecVO.setProperty("CODEMP", BigDecimal.ONE);
			}
		}
	}
}
