/*
 * Runs a user's JavaScript through Rhino as a server-side action. The constructor wraps the user
 * code in helper functions that forward to contexto, the linhas and linhaPai variables, and a
 * try/catch. That catch stores the error text in mensagemErro and the line within the user code in
 * errorLine. prepareAndExecute binds the execution context as contexto and evaluates the text,
 * then throws on mensagemErro or returns mensagem as the message.
 */
package br.com.meldaria.modelcore.actionbutton;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceCanceledException;

import com.meldaria.util.StringUtils;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class ScriptAction extends ServerSideAction implements ActitonExecutor{

	/**
	 * Built once in the constructor and evaluated again on every execution.
	 */
	private StringBuffer script = new StringBuffer();
	
	public ScriptAction(String script, String masterEntity, EntityFacade entityFacade) throws Exception {
		super(masterEntity, entityFacade);
		this.script.append("function novaLinha(entidade){\n");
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
		// mostraErro throws a script Error, which the generated catch turns into mensagemErro like
		// any other failure.
		this.script.append("function mostraErro(msg){\n");
		this.script.append("\tthrow new Error(msg);\n");
		this.script.append("}\n\n");
		this.script.append("var linhas = contexto.getLinhas();\n");
		this.script.append("var linhaPai = contexto.getLinhaPai();\n");
		this.script.append("var mensagem = null;\n");
		this.script.append("var mensagemErro = null;\n");
		this.script.append("var errorLine = null;\n");
		this.script.append("try{\n");
		
		int firstRow = this.script.toString().split("\n").length;
		this.script.append(script);
		
		this.script.append("\n} catch (err) {\n");
		// A thrown string is used directly. Otherwise, the wrapped Java exception supplies the
		// message when present, with a fixed text if the message is undefined.
		this.script.append("    if(typeof(err) == 'string'){\n");
		this.script.append("        mensagemErro = err;\n");
		this.script.append("    } else {\n");
		this.script.append("        if(err.hasOwnProperty('lineNumber') && err.lineNumber > "+firstRow+"){\n");
		this.script.append("            errorLine =  err.lineNumber - "+firstRow+";\n");
		this.script.append("        }\n");
		this.script.append("        if(err.hasOwnProperty('javaException')){\n");
		this.script.append("            err = err.javaException\n");
		this.script.append("        }\n");
		this.script.append("        if(err.message == undefined){\n");
		this.script.append("            mensagemErro = 'Erro de execução no Script.'\n");
		this.script.append("        } else {\n");
		this.script.append("            mensagemErro = err.message;\n");
		this.script.append("        }\n");
		this.script.append("    }\n");
		this.script.append("}\n");

	}

	@Override
	protected void prepareAndExecute(ExecutionContext executionCtx) throws Exception {
		try{
			Context scriptCtx = Context.enter();
			Scriptable scope = scriptCtx.initStandardObjects();
			ScriptableObject.putProperty(scope, "contexto", executionCtx);
			scriptCtx.evaluateString(scope, script.toString(), "ScriptAction", 1, null);
			String errorMessage = StringUtils.getEmptyAsNull((String)ProgrammableUtils.unwrapValue(ScriptableObject.getProperty(scope, "mensagemErro")));
			if(errorMessage != null){
				// Script numbers come back as Double; the line is appended as an integer before
				// the error is registered as CORE_E03688 and thrown.
				Double errorLine = (Double)ProgrammableUtils.unwrapValue(ScriptableObject.getProperty(scope, "errorLine"));
				if(errorLine != null){
					errorMessage += "\n\nLinha do Script: " + errorLine.intValue();
				}
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03688", new Exception(errorMessage));
			}
			// With no error, an empty or null mensagem gives a null return message.
			executionCtx.setMensagemRetorno(StringUtils.getEmptyAsNull((String)ProgrammableUtils.unwrapValue(ScriptableObject.getProperty(scope, "mensagem"))));
		} catch (ServiceCanceledException e){
			// Cancellation is rethrown as is, while other exceptions first print the whole wrapped
			// script to standard output.
			throw e;
		} catch (Exception e){
			System.out.println(script.toString());
			throw e;
		} finally{
			// Pairs with Context.enter whatever the outcome.
			Context.exit();
		}
		
	}

	/**
	 * Values coming from the script are unwrapped from Rhino types before the base conversion;
	 * null skips unwrapping.
	 */
	@Override
	protected Object convertFieldValue(String entityName, String fieldName, Object value) throws Exception{
		if(value != null){
			value = ProgrammableUtils.unwrapValue(value);
		}
		return super.convertFieldValue(entityName, fieldName, value);
	}
	
}
