/*
 * Calls FeriadoUtil.reinicializarFeriados after every insert, update and delete of a holiday, so
 * its holiday data is rebuilt after each change. Before an insert, it rejects a holiday whose key
 * of date, country, state and city already exists.
 */
package br.com.meldaria.modelcore.crudlisteners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.FeriadoUtil;

import javax.ejb.FinderException;

public class FeriadosCRUDListener extends CRUDServiceListenerAdapter {
	@Override
	public void afterInsert(DynamicVO vo) throws Exception {
		FeriadoUtil.reinicializarFeriados();
	}

	@Override
	public void afterUpdate(DynamicVO vo) throws Exception {
		FeriadoUtil.reinicializarFeriados();
	}

	@Override
	public void afterDelete(DynamicVO vo) throws Exception {
		FeriadoUtil.reinicializarFeriados();
	}

	@Override
	public void beforeInsert(DynamicVO vo) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		try {
			// A successful lookup by the four-part key means the holiday exists, so the insert is
			// refused; a FinderException means it does not, and the insert continues.
			dwfEntityFacade.findEntityByPrimaryKey("Feriado", new Object[] { vo.asTimestamp("DTFERIADO"),
					vo.asBigDecimal("CODPAIS"), vo.asBigDecimal("CODUF"), vo.asBigDecimal("CODCID") });
			throw new PersistenceException("Já existe este feriado cadastrado.");
		} catch (FinderException e) {
			// feriado ainda não cadastrado: a inclusão pode prosseguir
		}
	}
}
