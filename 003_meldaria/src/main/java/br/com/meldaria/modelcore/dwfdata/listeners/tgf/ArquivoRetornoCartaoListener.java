/*
 * Fills in who last changed a card return file and when, and clears its dependent rows before it
 * is deleted. Insert and update stamp CODUSU and DHALTER through getCodUsuarioLogado and
 * TimeUtils.getNow. Before a delete, rows in CampoRetornoCartao and then RegistroRetornoCartao
 * that share the record's NUARC are removed through the DWF facade.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;

public class ArquivoRetornoCartaoListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		final DynamicVO arquivoRetornoVO = (DynamicVO) event.getVo();
		// On insert, a user code or timestamp that the caller already set is kept; each is filled
		// only when it is absent.
		if (arquivoRetornoVO.getProperty("CODUSU") == null) {
			arquivoRetornoVO.setProperty("CODUSU", getCodUsuarioLogado());
		}

		if (arquivoRetornoVO.asTimestamp("DHALTER") == null) {
			arquivoRetornoVO.setProperty("DHALTER", TimeUtils.getNow());
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		final DynamicVO arquivoRetornoVO = (DynamicVO) event.getVo();
		final ModifingFields modifingFields = event.getModifingFields();

		final BigDecimal codUsuLogado = getCodUsuarioLogado();
		if (codUsuLogado != null) {
			arquivoRetornoVO.setProperty("CODUSU", codUsuLogado);
			arquivoRetornoVO.setProperty("DHALTER", TimeUtils.getNow());

			// The user and timestamp are overwritten on every update, and the modified fields are
			// flagged for re-evaluation so the new values are picked up.
			modifingFields.setReavaliate(true);
		}
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO arquivoRetornoVO = (DynamicVO) event.getVo();
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		// Child rows go first, matched by NUARC, so that no child row is left pointing at a file
		// that no longer exists.
		dwfFacade.removeByCriteria(new FinderWrapper("CampoRetornoCartao",
				"this.NUARC = ?", new Object[] { arquivoRetornoVO.asBigDecimal("NUARC") }));
		dwfFacade.removeByCriteria(new FinderWrapper("RegistroRetornoCartao",
				"this.NUARC = ?", new Object[] { arquivoRetornoVO.asBigDecimal("NUARC") }));
	}

	/**
	 * With no current authentication this returns zero, so an insert made outside a login is
	 * stamped with CODUSU 0.
	 */
	private BigDecimal getCodUsuarioLogado() {
		AuthenticationInfo authInfo = AuthenticationInfo.getCurrentOrNull();
		if (authInfo != null) {
			return authInfo.getUserID();
		}
		return BigDecimal.ZERO;
	}
}
