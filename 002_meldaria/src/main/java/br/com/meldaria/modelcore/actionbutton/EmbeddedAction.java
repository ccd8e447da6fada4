/*
 * Runs an AcaoRotinaJava class named by className, loaded through the context class loader, as a
 * server-side action; each execution creates a new instance and hands it the execution context.
 */
package br.com.meldaria.modelcore.actionbutton;

import br.com.meldaria.extensions.actionbutton.AcaoRotinaJava;
import br.com.meldaria.jape.EntityFacade;

import com.meldaria.util.ClasspathUtils;

public class EmbeddedAction extends ServerSideAction implements ActitonExecutor{

	private String className;
	
	public EmbeddedAction(String className, String masterEntity, EntityFacade entityFacade) throws Exception {
		super(masterEntity, entityFacade);
		this.className = className;
	}
	

	@Override
	protected void prepareAndExecute(ExecutionContext executionCtx) throws Exception {
		AcaoRotinaJava action = (AcaoRotinaJava) ClasspathUtils.getClassFromContextClassLoader(className).newInstance();
		action.doAction(executionCtx);
	}

	
}
