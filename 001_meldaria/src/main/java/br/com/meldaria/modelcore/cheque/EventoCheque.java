/*
 * Base type for every cheque event. Each subclass reports a one-letter code through getTipo and
 * shares the financial record, facade and authentication held here.
 */
package br.com.meldaria.modelcore.cheque;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

/**
 * Classe abstract que trata os eventos de um cheque.
 */
public abstract class EventoCheque {
	private DynamicVO finVO;
	private EntityFacade dwfFacade;
	private AuthenticationInfo auth;

	public EventoCheque() {
		// Facade and authentication are captured at construction, so an event keeps the user
		// current when it was created.
		this.dwfFacade = EntityFacadeFactory.getDWFFacade();
		this.auth = AuthenticationInfo.getCurrent();
	}

	public DynamicVO getFinVO() {
		return finVO;
	}

	public void setFinVO(DynamicVO finVO) {
		this.finVO = finVO;
	}

	public EntityFacade getDwfFacade() {
		return dwfFacade;
	}

	public AuthenticationInfo getAuthenticationInfo() {
		return auth;
	}

	public abstract String getTipo();
	
}
