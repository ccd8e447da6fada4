/*
 * Keeps holiday data in step with the holiday table and blocks duplicate holidays. Each insert,
 * update or delete reinitializes the data held by FeriadoUtil. Before an insert, a primary-key
 * lookup rejects the new row when that holiday already exists.
 */
package br.com.meldaria.modelcore.crudlisteners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.FeriadoUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import javax.ejb.FinderException;

public class FeriadosCRUDListener extends CRUDServiceListenerAdapter {

	@Override
	public void afterInsert(DynamicVO ferVo) throws Exception {
		FeriadoUtil.reinicializarFeriados();
	}

	@Override
	public void afterUpdate(DynamicVO ferVo) throws Exception {
		FeriadoUtil.reinicializarFeriados();
	}

	@Override
	public void afterDelete(DynamicVO ferVo) throws Exception {
		FeriadoUtil.reinicializarFeriados();
	}

	@Override
	public void beforeInsert(DynamicVO ferVo) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		try {
			// The key is date, country, state and city, in that order. A hit reaches the throw,
			// which the catch below does not handle, so the insert fails with error code
			// CORE_E03807. A miss raises FinderException, and the insert goes on.
			dwfEntityFacade.findEntityByPrimaryKey("Feriado", new Object[]{ferVo.asTimestamp("DTFERIADO"), ferVo.asBigDecimal("CODPAIS"), ferVo.asBigDecimal("CODUF"), ferVo.asBigDecimal("CODCID")});
			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E03807", new PersistenceException("Já existe este feriado cadastrado."));
		} catch (FinderException ignore) {
			// Feriado ainda não cadastrado: inclusão permitida
		}
	}
}
