/*
 * Holds the variables and function providers that template scripts can use, and mirrors each one
 * into a BeanShell Interpreter once setBsh has supplied one. Variable names are stored
 * upper-cased. ResultSet and DynamicVO variables are also turned into script-defined types and
 * instantiated inside the interpreter. Values added before setBsh are only recorded in the
 * collections; this class does not replay them into the interpreter.
 */
package br.com.meldaria.modelcore.comercial.processors;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.vo.DynamicVO;

import bsh.EvalError;
import bsh.Interpreter;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class EnvironmentProcessor {
	private Collection<Object> instanceFunctions;
	
	private Collection<Class> staticFunctions;

	private Interpreter bsh;

	private Map<String, JapeEntity> japeEntityVariables;

	private Map<String, String> rsetObjVariables;

	private Map<String, Object> variables;
	
	public EnvironmentProcessor() {
		variables = new HashMap<String, Object>();
		instanceFunctions = new ArrayList<Object>();
		staticFunctions = new ArrayList<Class>();
		rsetObjVariables = new HashMap<String, String>();
		japeEntityVariables = new HashMap<String, JapeEntity>();
	}
	
	public void addInstanceFunctions(Object objInstance) throws Exception {
		instanceFunctions.add(objInstance);
		if (bsh != null)
			ProcessorUtils.registryInstanceFunctions(objInstance, bsh);
	}
	
	public void addStaticFunctions(Class clazz) throws Exception {
		staticFunctions.add(clazz);
		if (bsh != null)
			ProcessorUtils.registryStaticFunctions(clazz, bsh);
	}
	
	/**
	 * The lookup is case-insensitive because the name is upper-cased, matching how putVariable
	 * stores it.
	 */
	public boolean containsVariable(String varName){
		return variables.containsKey(varName.toUpperCase());
	}
	
	public Collection<Object> getInstanceFunctions() {
		return instanceFunctions;
	}

	public Map<String, JapeEntity> getJapeEntityVariables(){
		return japeEntityVariables;
	}
	
	public Map<String, String> getRsetObjVariables(){
		return rsetObjVariables;
	}
	
	public Collection<Class> getStaticFunctions() {
		return staticFunctions;
	}

	public Object getVariableValue(String varName) {
		return variables.get(varName.toUpperCase());
	}
	
	public Map<String, Object> getVariables() {
		return variables;
	}
	
	public void putVariable(String varName, Object value) throws Exception {
		variables.put(varName.toUpperCase(), value);
		if (bsh != null){
			bsh.set(varName.toUpperCase(), value);
		}
	}
	
	/**
	 * The suffix is appended before upper-casing, so ("item", "_a") is stored as "ITEM_A".
	 */
	public void putVariable(String varName, String sufixo, Object value) throws Exception {
		varName = varName + sufixo;
		
		variables.put(varName.toUpperCase(), value);
		if (bsh != null){
			bsh.set(varName.toUpperCase(), value);
		}
	}

	/**
	 * Registers a script type from the result set metadata and copies the row values into
	 * variables. In the interpreter it then evaluates "<var> = createCLASS_<var>();" and stores
	 * the result under the upper-cased name. rsetObjVariables keeps the original case of the name.
	 */
	public void putVariable(String varName, ResultSet rset) throws Exception {
		ResultSetMetaData rsmd = rset.getMetaData();
		
		String scriptClassToInstType = ProcessorUtils.registryType(varName, rsmd, null, true);
		
		putVariables(ProcessorUtils.buildVariablesToInstantiateType(varName, rsmd, rset));
		
		rsetObjVariables.put(varName, scriptClassToInstType);
		
		if (bsh != null) {
			String instScript = varName + " = createCLASS_"+varName+"();";
			
			// An EvalError here is taken to mean the type is not yet defined in this interpreter,
			// so its class script is evaluated and the instantiation is retried once.
			try {
				bsh.eval(instScript);
			} catch (EvalError error) {
				bsh.eval(scriptClassToInstType);
				bsh.eval(instScript);
			}
			
			putVariable(varName, bsh.eval("return "+varName+";"));
		} 
	}

	/**
	 * The DAO and VO pair is kept under typeName. With an interpreter set, the type is
	 * instantiated and its object stored as a variable, and the type is registered on the first
	 * EvalError.
	 */
	public void putVariable(DynamicVO vo, EntityDAO dao, String typeName) throws Exception {
		JapeEntity japeEntity = new JapeEntity();
		
		japeEntity.dao = dao;
		japeEntity.vo = vo;
		
		japeEntityVariables.put(typeName, japeEntity);
		
		if (bsh != null) {
			Object objInstance = null;
			
			try {
				objInstance = ProcessorUtils.instantiateType(typeName, japeEntity.dao, japeEntity.vo, bsh);
			} catch (EvalError error) {
				ProcessorUtils.registryType(typeName, japeEntity.dao, bsh);
				
				objInstance = ProcessorUtils.instantiateType(typeName, japeEntity.dao, japeEntity.vo, bsh);
			}
			
			putVariable(typeName, objInstance);
		} 
	}
	
	public void putVariables(Map<String, Object> variables) throws Exception{
		for (Map.Entry<String, Object> entry : variables.entrySet()){
			putVariable(entry.getKey(), entry.getValue());
		}
	}
	
	public void setBsh(Interpreter bsh) {
		this.bsh = bsh;
	}
	
	public class JapeEntity {
		DynamicVO vo;
		EntityDAO dao;
	}	
}
