/*
 * Keeps the named values and helper functions that a script run will see. Each variable is stored
 * under its uppercased name and, once a BeanShell interpreter has been given through setBsh, is
 * also set in that interpreter. ResultSet rows and entity VO/DAO pairs become script objects by
 * evaluating type scripts built by ProcessorUtils; if the first evaluation fails, the type is
 * registered and the evaluation retried. Function names are collected only while the
 * known-functions mode is on, so setUseOnlyKnowedFunctions(true) and setBsh must come before the
 * add calls for any names to be recorded.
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
import java.util.HashSet;
import java.util.Map;

public class EnvironmentProcessor {

	private Collection<Object> instanceFunctions;
	private Collection<Class> staticFunctions;
	private Interpreter bsh;
	private Map<String, JapeEntity> japeEntityVariables;
	/**
	 * Maps a ResultSet variable name, in the case the caller gave, to the type-definition script
	 * built from its columns.
	 */
	private Map<String, String> rsetObjVariables;
	/**
	 * Each put method uppercases the key, so getVariableValue and containsVariable are
	 * case-insensitive; writing through the map returned by getVariables skips that step.
	 */
	private Map<String, Object> variables = new HashMap<String, Object>();
	private boolean useOnlyKnowedFunctions;
	private HashSet<String> knowedFunctions;

	public EnvironmentProcessor() {
		this.instanceFunctions = new ArrayList<Object>();
		this.staticFunctions = new ArrayList<Class>();
		this.rsetObjVariables = new HashMap<String, String>();
		this.japeEntityVariables = new HashMap<String, JapeEntity>();
	}

	/**
	 * Records the object and, if an interpreter is already set, registers its methods there;
	 * objects added before setBsh are only listed, not registered.
	 */
	public void addInstanceFunctions(Object objInstance) throws Exception {
		instanceFunctions.add(objInstance);
		if (bsh != null)
			registryFunctions(ProcessorUtils.registryInstanceFunctions(objInstance, bsh));
	}

	public void addStaticFunctions(Class clazz) throws Exception {
		staticFunctions.add(clazz);
		if (bsh != null)
			registryFunctions(ProcessorUtils.registryStaticFunctions(clazz, bsh));
	}
	
	/**
	 * Does nothing unless known-functions mode is on; the set is created on first use.
	 */
	public void registryFunctions(Collection<String> functions) {
		if (useOnlyKnowedFunctions) {
			if (knowedFunctions == null)
				knowedFunctions = new HashSet<String>();
			knowedFunctions.addAll(functions);
		}
	}

	/**
	 * With the mode off every name counts as known; with it on, the queried name is uppercased
	 * before lookup, so it matches only names that were stored in uppercase.
	 */
	public boolean isKnowedFunction(String functionName) {
		if (!useOnlyKnowedFunctions)
			return true;
		return (knowedFunctions != null && knowedFunctions.contains(functionName.toUpperCase()));
	}
	
	public boolean containsVariable(String varName) {
		return variables.containsKey(varName.toUpperCase());
	}

	public Collection<Object> getInstanceFunctions() {
		return instanceFunctions;
	}

	public Map<String, JapeEntity> getJapeEntityVariables() {
		return japeEntityVariables;
	}

	public Map<String, String> getRsetObjVariables() {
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

	/**
	 * Values put before setBsh stay only in the map; they are not copied into the interpreter
	 * later.
	 */
	public void putVariable(String varName, Object value) throws Exception {
		variables.put(varName.toUpperCase(), value);
		if (bsh != null) {
			bsh.set(varName.toUpperCase(), value);
		}
	}
	
	/**
	 * The suffix is appended before uppercasing, e.g. "preco" with "_ant" is stored as PRECO_ANT.
	 */
	public void putVariable(String varName, String sufixo, Object value) throws Exception {
		varName = varName + sufixo;
		variables.put(varName.toUpperCase(), value);
		if (bsh != null) {
			bsh.set(varName.toUpperCase(), value);
		}
	}

	/**
	 * Builds a script type from the row's column metadata and stores each column value as its own
	 * variable. With an interpreter set, it then creates an instance by calling
	 * createCLASS_<name>().
	 */
	public void putVariable(String varName, ResultSet rset) throws Exception	{
		ResultSetMetaData rsmd = rset.getMetaData();
		String scriptClassToInstType = ProcessorUtils.registryType(varName, rsmd, null, true);
		putVariables(ProcessorUtils.buildVariablesToInstantiateType(varName, rsmd, rset));
		rsetObjVariables.put(varName, scriptClassToInstType);
		if (bsh != null) {
			String instScript = varName + " = createCLASS_" + varName + "();";

			// An EvalError here means the factory is not yet defined in this interpreter, so the
			// type script is evaluated first and creation is retried; a second failure propagates.
			try {
				bsh.eval(instScript);
			} catch (EvalError error) {
				bsh.eval(scriptClassToInstType);
				bsh.eval(instScript);
			}

			// Reads the new object back from the interpreter and also binds it under the
			// uppercased name, both in the map and in the interpreter.
			putVariable(varName, (Object) bsh.eval("return " + varName + ";"));
		}
	}

	/**
	 * Pairs the VO with its DAO under typeName as given. With an interpreter set, it instantiates
	 * the script type; if that fails, it registers the type from the DAO and instantiates again.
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

	public void putVariables(Map<String, Object> variables) throws Exception {
		for (Map.Entry<String, Object> entry : variables.entrySet()) {
			putVariable(entry.getKey(), entry.getValue());
		}
	}

	public void setBsh(Interpreter bsh) {
		this.bsh = bsh;
	}

	public boolean isUseOnlyKnowedFunctions() {
		return useOnlyKnowedFunctions;
	}

	public void setUseOnlyKnowedFunctions(boolean useOnlyKnowedFunctions) {
		this.useOnlyKnowedFunctions = useOnlyKnowedFunctions;
	}

	/**
	 * Non-static inner holder, so each instance is tied to an EnvironmentProcessor; it groups one
	 * VO with the DAO used to build its script type.
	 */
	public class JapeEntity {
		DynamicVO vo;
		EntityDAO dao;
	}
}
