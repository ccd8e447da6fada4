/*
 * Before a contingency record is inserted, requires its CabecalhoNota to be confirmed (STATUSNOTA
 * L) and, when the session holds a contingency number, stores that number as NUCONTING.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

public class NotaContingenciaListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		
		EntityFacade facade = EntityFacadeFactory.getDWFFacade();
		DynamicVO cabVO =  (DynamicVO) facade.findEntityByPrimaryKeyAsVO("CabecalhoNota", vo.asBigDecimal("NUNOTA"));
		
		if (!"L".equals((String) cabVO.asString("STATUSNOTA")))
			throw new Exception("A nota deve estar confirmada.");
		
		// The session value is read as a string; when it is empty, NUCONTING keeps whatever the
		// record already had.
		String numeroContingenciaStr = (String) JapeSession.getPropertyAsString("ManutencaoContingencia.numeroContingencia");
		if (!StringUtils.isEmpty(numeroContingenciaStr))
			vo.setProperty("NUCONTING", BigDecimalUtil.valueOf(numeroContingenciaStr));
	}
}
