/*
 * Runs an AcaoRotinaJava implementation, loaded from the custom module identified by moduleID
 * under className, as a server-side action.
 */
package br.com.meldaria.modelcore.actionbutton;

import br.com.meldaria.extensions.actionbutton.AcaoRotinaJava;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.modelcore.custommodule.CustomModuleLoader;

import com.meldaria.util.ClasspathUtils;

import java.math.BigDecimal;

public class JavaAction extends ServerSideAction implements ActitonExecutor{

	private BigDecimal moduleID;
	private String className;
	private AcaoRotinaJava delegation;

	public JavaAction(String className, BigDecimal moduleID, String masterEntity, EntityFacade entityFacade) throws Exception{
		super(masterEntity, entityFacade);
		this.className = className;	
		this.moduleID = moduleID;
	}

	@Override
	protected void prepareAndExecute(ExecutionContext executionCtx) throws Exception {
		if(delegation == null){
			// The instance is created on first execution and kept for later ones; calling
			// setInstanceDelegation beforehand skips the module lookup.
			delegation = (AcaoRotinaJava) CustomModuleLoader.getClass(entityFacade, moduleID, className).newInstance();
		}
		
		// doAction runs on the class loader chosen by ClasspathUtils. void.class only fills the
		// callable's return value, and any Throwable is rethrown unchanged through sneakyThrow.
		ClasspathUtils.executeAndReturnOnConvergentClassloader(() ->{
			try {
				delegation.doAction(executionCtx);
				return void.class;
			} catch (Throwable thrown) {
				throw sneakyThrow(thrown);
			}
		});
	}
	
	public void setInstanceDelegation(AcaoRotinaJava delegation){
		this.delegation = delegation;
	}

	// Rethrows checked exceptions through the lambda without wrapping them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
