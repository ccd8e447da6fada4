/*
 * Contract for running an action: parameters, row parameters, user and root entity are supplied,
 * the action source is parsed, and execute returns a string.
 */
package br.com.meldaria.modelcore.actionbutton;

import br.com.meldaria.jape.EntityFacade;

import java.math.BigDecimal;

import org.jdom.Element;

public interface ActitonExecutor {

	void addRowParam(String name, Object value, int rowIndex);

	void addParam(String name, Object value);

	void parseSource(Element source, EntityFacade entityFacade) throws Exception;

	void setUserID(BigDecimal userID);

	void setRootEntity(String rootEntity);

	String execute() throws Exception;
	
}
