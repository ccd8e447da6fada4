/*
 * Runs a button action implemented in Java: the named class is loaded from a custom module,
 * instantiated and handed the execution context.
 */
package br.com.meldaria.modelcore.actionbutton;

import br.com.meldaria.extensions.actionbutton.AcaoRotinaJava;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.modelcore.custommodule.CustomModuleLoader;

import java.math.BigDecimal;

/**
 *	Objeto responsável por executar uma ação de botão Java
 *	@see ActitonExecutor
 */
public class JavaAction extends ServerSideAction implements ActitonExecutor {

	private BigDecimal moduleID;
	private String className;
	
	public JavaAction(String className, BigDecimal moduleID, String masterEntity, EntityFacade entityFacade) throws Exception {
		super(masterEntity, entityFacade);
		this.className = className;
		this.moduleID = moduleID;
	}
	
	/* (non-Javadoc)
	 * @see br.com.meldaria.modelcore.actionbutton.ServerSideAction#prepareAndExecute(br.com.meldaria.modelcore.actionbutton.ServerSideAction.ExecutionContext)
	 */
	protected void prepareAndExecute(ExecutionContext executionCtx) throws Exception {
		// A new instance is created on every execution through its no-argument constructor, and
		// the loaded class must implement AcaoRotinaJava or the cast fails.
		AcaoRotinaJava action = (AcaoRotinaJava) CustomModuleLoader.getClass(entityFacade, moduleID, className).newInstance();
						
		//Fire the action...
		action.doAction(executionCtx);	
	}
	
}
