/*
 * Stores filter variable values in a two-level map, first by form name and then by variable name.
 * An inner map is created on the first add for a form, and adding a name that already exists
 * replaces its value.
 */
package br.com.meldaria.modelcore.util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AppliedFilterVariables implements Serializable{
	
	private Map<String, Map<String,Object>> varByForm = new HashMap<String, Map<String,Object>>();
	
	public void add(String formName, String varName, Object value){
		Map<String,Object> formMap = varByForm.get(formName);
		if(formMap == null){
			formMap = new HashMap<String, Object>();
			varByForm.put(formName, formMap);
		}
		formMap.put(varName, value);
	}
	
	public void addAll(String formName, Map<String,Object> vars){
		// A null map adds nothing and creates no entry for the form.
		if(vars == null){
			return;
		}
		Iterator<Map.Entry<String, Object>> ite = vars.entrySet().iterator();
		while(ite.hasNext()){
			Map.Entry<String,Object> entry = ite.next();
			add(formName, entry.getKey(), entry.getValue());
		}
	}
	
	/**
	 * Returns null for an unknown form, an unknown variable, or a stored null value alike.
	 */
	public Object get(String formName, String varName){
		Map<String, Object> formMap = varByForm.get(formName);
		Object result = null;
		
		if(formMap != null){
			result = formMap.get(varName);
		}
		return result;
	}

}
