package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.modelcore.MGEModelException;

import java.math.BigDecimal;

/**
 * Before insert, loads the Perfil whose key is the row's CODTIPPARC and rejects the row with
 * MGEModelException unless that profile is flagged analytic, so synthetic profiles cannot be
 * linked.
 */
public class GradeProdutoListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO itemVO = (DynamicVO) event.getVo();

		BigDecimal codTipParc = itemVO.asBigDecimal("CODTIPPARC");

		DynamicVO perfilVO = (DynamicVO) JapeFactory.dao("Perfil").findByPK(new Object[] { codTipParc });

		boolean isPerfilAnalitico = perfilVO.asBoolean("ANALITICO");

		if (!isPerfilAnalitico)
			throw new MGEModelException("Não é permitido vincular um perfil sintético. Favor informar um perfil analítico.");
	}
}
