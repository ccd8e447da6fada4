/*
 * Runs a user-written JavaScript button action with Rhino. The constructor wraps the user code in
 * a fixed prelude of helper functions and variables that delegate to an object named contexto,
 * followed by a try/catch that stores any failure in script variables instead of letting it
 * escape. prepareAndExecute binds the ExecutionContext to contexto, evaluates the wrapped text,
 * reads mensagemErro, errorLine and mensagem back, and raises a Java exception for a recorded
 * error. unwrapValue turns Rhino values into plain Java values, both for those variables and for
 * field values passed through convertFieldValue.
 */
package br.com.meldaria.modelcore.actionbutton;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.ws.ServiceCanceledException;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

import org.mozilla.javascript.ConsString;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.UniqueTag;

/**
 *	Objeto responsável por executar uma ação de botão com Script
 *	@see ActitonExecutor
 */
public class ScriptAction extends ServerSideAction implements ActitonExecutor{
	
	/**
	 * Holds the complete wrapped program: prelude, user script, then the error handler. It is
	 * built once in the constructor and evaluated again on each execution.
	 */
	private StringBuffer script = new StringBuffer();
			
	/**
	 * The user script is appended verbatim inside a try block, so it must be a statement sequence
	 * that leaves the braces balanced.
	 */
	public ScriptAction(String script, String masterEntity, EntityFacade entityFacade) throws Exception {
		super(masterEntity, entityFacade);
						
		//Include some helper functions on the script...		
		this.script.append("function novaLinha(entidade){\n");
		// Chooses the contexto.novaLinha overload by argument type: a string names the entity, and
		// anything else, including no argument, uses the parameterless call.
		this.script.append("\tif(typeof(entidade) == 'string'){\n");
		this.script.append("\t\treturn contexto.novaLinha(entidade);\n");
		this.script.append("\t} else {\n");
		this.script.append("\t\treturn contexto.novaLinha();\n");
		this.script.append("\t}\n");
		this.script.append("}\n");
		
		this.script.append("function javaStaticMethod(clazz,methodName,types,args){\n");
		this.script.append("\treturn contexto.javaStaticMethod(clazz,methodName,types,args);\n");
		this.script.append("}\n");
		
		this.script.append("function getParam(nome){\n");
		this.script.append("\treturn contexto.getParam(nome);\n");
		this.script.append("}\n");
		
		this.script.append("function getParametroSistema(nome){\n");
		this.script.append("\treturn contexto.getParametroSistema(nome);\n");
		this.script.append("}\n");

		this.script.append("function confirmarSimNao(titulo, texto, indice){\n");
		this.script.append("\treturn contexto.confirmarSimNao(titulo, texto, indice);\n");
		this.script.append("}\n");
		
		this.script.append("function confirmar(titulo, texto, indice){\n");
		this.script.append("\treturn contexto.confirmar(titulo, texto, indice);\n");
		this.script.append("}\n");
		
		this.script.append("function email(titulo, mensagem, destinatarios){\n");
		this.script.append("\treturn contexto.eMail(titulo, mensagem, destinatarios);\n");
		this.script.append("}\n");
		
		this.script.append("function newJava(classname){\n");
		this.script.append("\treturn contexto.newJava(classname);\n");
		this.script.append("}\n");
		
		this.script.append("function javaClass(classname){\n");
		this.script.append("\treturn contexto.javaClass(classname);\n");
		this.script.append("}\n");
		
		this.script.append("function getQuery(){\n");
		this.script.append("\treturn contexto.getQuery();\n");
		this.script.append("}\n\n");
		
		this.script.append("function getUsuarioLogado(){\n");
		this.script.append("\treturn contexto.getUsuarioLogado();\n");
		this.script.append("}\n\n");		
		
		this.script.append("function mostraErro(msg){\n");
		this.script.append("\tthrow new Error(msg);\n");
		this.script.append("}\n\n");
		
		//Variables exposed to the script...
		this.script.append("var linhas = contexto.getLinhas();\n");
		// Both values are read from contexto once, when evaluation starts, and are not refreshed
		// afterwards.
		this.script.append("var linhaPai = contexto.getLinhaPai();\n");
		
		//Initialize those "custom" variables...
		this.script.append("var mensagem = null;\n");
		// Declared up front so that the Java side can read them after evaluation even when the
		// user script never assigns them.
		this.script.append("var mensagemErro = null;\n");		
		this.script.append("var errorLine = null;\n");
		
		//Catch any error throw by the real script and keep using it...
		this.script.append("try{\n");
		
		//How much lines are there before running the real script?
		int firstRow = this.script.toString().split("\n").length;
		
		//Real script follows...
		this.script.append(script);
				
		//Global error handler...
		this.script.append("\n} catch (err) {\n");
		// A value thrown as a plain string is used directly as the message, with no line number.
		this.script.append("    if(typeof(err) == 'string'){\n");
		this.script.append("        mensagemErro = err;\n");
		this.script.append("    } else {\n");
		
		//Adjust the line number of the error to refer to the real script and not to the internal helper functions... 
		this.script.append("        if(err.hasOwnProperty('lineNumber') && err.lineNumber > "+firstRow+"){\n");
		this.script.append("            errorLine =  err.lineNumber - "+firstRow+";\n");
		this.script.append("        }\n");
		
		// Errors raised by Java code called from the script are replaced by the underlying Java
		// exception, so its message is reported.
		this.script.append("        if(err.hasOwnProperty('javaException')){\n");
		this.script.append("            err = err.javaException\n");
		this.script.append("        }\n");
		
		// Errors with no message, for example a thrown object without one, get a generic text.
		this.script.append("        if(err.message == undefined){\n");
		this.script.append("            mensagemErro = 'Erro de execução no Script.'\n");
		this.script.append("        } else {\n");
		this.script.append("            mensagemErro = err.message;\n");
		this.script.append("        }\n");
		
		this.script.append("    }\n");
		this.script.append("}\n");
						
	}
	
	/* (non-Javadoc)
	 * @see br.com.meldaria.modelcore.actionbutton.ServerSideAction#prepareAndExecute(br.com.meldaria.modelcore.actionbutton.ServerSideAction.ExecutionContext)
	 */
	protected void prepareAndExecute(ExecutionContext executionCtx) throws Exception{
		
		Context scriptCtx = null; 
		// Context.enter binds a Rhino context to the current thread, and the finally block's
		// Context.exit must pair with it on every path.
		try{
			//Init script engine
			scriptCtx = Context.enter();
			// A fresh scope is created for each execution, so no variables carry over between
			// runs.
			Scriptable scope = scriptCtx.initStandardObjects();
			
			//Inject the action environment...
			ScriptableObject.putProperty(scope, "contexto", executionCtx);
										  		
	 		//Run/Eval the script...
			scriptCtx.evaluateString(scope, script.toString(), "ScriptAction", 1, null);
			
			//Got any error?
			String errorMessage = StringUtils.getEmptyAsNull((String)unwrapValue(ScriptableObject.getProperty(scope, "mensagemErro")));
			// A non-empty mensagemErro means the script failed; the wrapped try/catch means
			// evaluateString itself usually returns normally even then.
			if(errorMessage != null){
				// Script numbers arrive as Double; the value is null when the error was a string
				// or fell inside the prelude.
				Double errorLine = (Double)unwrapValue(ScriptableObject.getProperty(scope, "errorLine"));				
				if(errorLine != null){
					errorMessage += "\n\nLinha do Script: "+errorLine.intValue();
				}
				throw new Exception(errorMessage);
			}
  			
  			//Populate some custom variable (in case user did set any of these in the script)...
  			executionCtx.setMensagemRetorno(StringUtils.getEmptyAsNull((String)unwrapValue(ScriptableObject.getProperty(scope, "mensagem"))));
	        
  			
		} catch (ServiceCanceledException e){
			// Rethrown separately so that a cancellation skips the generic handler that prints the
			// script.
			throw e;	
		} catch (Exception e){
			System.out.println(script.toString());
			throw e;
		} finally{
	        Context.exit();
		}
	}
	
	/**
	 * Convert data from Javascript types to Java types
	 * @see ServerSideAction#convertFieldValue(String, String, Object)
	 */
	protected Object convertFieldValue(String entityName, String fieldName, Object value) throws Exception {
		// Null skips unwrapping, but the base conversion still runs.
		if(value != null){
			//From JS to Java...
			value = unwrapValue(value);
		}		
		return super.convertFieldValue(entityName, fieldName, value);
	}
	
	/**
	 * Order matters: NativeJavaObject is itself a Scriptable, so it must be checked before the
	 * generic Scriptable branch.
	 */
	private Object unwrapValue(Object value){
		//From JS to Java...
		if(value instanceof UniqueTag){
			UniqueTag ut = (UniqueTag)value;
			// Undefined or JS-null markers become Java null; any other UniqueTag is returned
			// unchanged.
			if(ut.equals(UniqueTag.NOT_FOUND) || ut.equals(UniqueTag.NULL_VALUE)){
				value = null;
			}
		} else if(value instanceof NativeJavaObject){
			value = ((NativeJavaObject)value).unwrap();
		} else if(value instanceof ConsString){
			// A ConsString is a lazily concatenated JS string and needs toString to become a Java
			// String.
			value = ((ConsString)value).toString();
		} else if(value instanceof Scriptable){
			String className = ((Scriptable)value).getClassName();
			if("Date".equals(className)){
				// A JS Date becomes a Timestamp, which is then passed to TimeUtils.clearFields
				// with Calendar.MILLISECOND; other script objects fall back to their toString
				// text.
				value = new Timestamp(((Date)Context.jsToJava(value, Date.class)).getTime());
				value = TimeUtils.clearFields((Timestamp)value, new int[]{Calendar.MILLISECOND});
			} else {
				value = value.toString();
			}
		}
		return value;
	}
	
}
