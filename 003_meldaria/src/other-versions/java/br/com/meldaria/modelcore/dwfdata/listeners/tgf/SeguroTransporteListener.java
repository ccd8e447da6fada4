/*
 * Before a transport-insurance row is inserted, updated or deleted, checks that its note still
 * accepts changes. It loads the CabecalhoNota by the row's NUNOTA and passes it to
 * ComercialUtils.validarStatusAlteracaoCTe.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

public class SeguroTransporteListener extends PersistenceEventAdapter
{
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception
	{
		validarAlteracao(event);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception
	{
		validarAlteracao(event);
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception
	{
		// The delete check is skipped while NotaSendoCancelada is "S" (default "N"), letting
		// insurance rows go with a note being cancelled.
		if ((!"S".equals(JapeSession.getProperty("br.com.meldaria.mgecom.centralnotas.NotaSendoCancelada", "N"))))
		{
			validarAlteracao(event);
		}
	}

	private void validarAlteracao(PersistenceEvent event) throws Exception
	{
		DynamicVO segVO = (DynamicVO) event.getVo();
		DynamicVO cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { segVO.asBigDecimal("NUNOTA") });

		ComercialUtils.validarStatusAlteracaoCTe(cabVO);
	}
}
