package br.com.meldaria.modelcore.util;

import java.util.Collection;

/**
 * Esta classe é um wrapper do resultado de um serviço e das mensagens
 * geradas ao executar o serviço.
 **/

public class ServiceResult {
	
	private Collection    messages;
	private Object        result;
	
	public Collection getMessages() {
		return messages;
	}
	public Object getResult() {
		return result;
	}
	public void setMessages(Collection messages) {
		this.messages = messages;
	}
	public void setResult(Object result) {
		this.result = result;
	}
	

}
