/*
 * Stamps each inserted or updated PRODEPE configuration row with the current user code in CODUSU
 * and the current time in DHALTER. Both hooks do the same two assignments.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;

public class EFDFiscalConfigProdepeListener extends PersistenceEventAdapter {
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		BigDecimal usuarioLogado = getCodUsuarioLogado();
		DynamicVO prodepeVO = (DynamicVO) event.getVo();

		prodepeVO.setProperty("CODUSU", usuarioLogado);
		prodepeVO.setProperty("DHALTER", TimeUtils.getNow());
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		BigDecimal usuarioLogado = getCodUsuarioLogado();
		DynamicVO prodepeVO = (DynamicVO) event.getVo();

		prodepeVO.setProperty("CODUSU", usuarioLogado);
		prodepeVO.setProperty("DHALTER", TimeUtils.getNow());
	}

	/**
	 * Returns the user ID from the current authentication context. When no context exists it
	 * returns BigDecimal.ZERO rather than null, so CODUSU is always set to a value.
	 */
	public static BigDecimal getCodUsuarioLogado() {
		AuthenticationInfo authInfo = AuthenticationInfo.getCurrentOrNull();
		if (authInfo != null) {
			return authInfo.getUserID();
		}

		return BigDecimal.ZERO;
	}
}
