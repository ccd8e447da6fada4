// Replacement for org.textreport.core.ExecutionContext (text-template report engine, not served by any registry).
package org.textreport.core;

import java.util.LinkedHashMap;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * The variables, JavaScript functions and query factory a text model runs with.
 */
public class ExecutionContext {

	private final Map<String, Object> variables = new LinkedHashMap<String, Object>();
	private final ScriptableObject scope;
	private SQLTypeFactory sqlTypeFactory;

	public ExecutionContext() {
		Context cx = Context.enter();
		try {
			scope = cx.initStandardObjects();
		} finally {
			Context.exit();
		}
	}

	public void setSqlTypeFactory(SQLTypeFactory sqlTypeFactory) {
		this.sqlTypeFactory = sqlTypeFactory;
	}

	public SQLTypeFactory getSqlTypeFactory() {
		return sqlTypeFactory;
	}

	public void putVariable(String name, Object value) {
		variables.put(name, value);
		Context.enter();
		try {
			put(scope, name, value);
		} finally {
			Context.exit();
		}
	}

	public Object getVariable(String name) {
		return variables.get(name);
	}

	public Map<String, Object> getVariables() {
		return variables;
	}

	/**
	 * Runs the script (function definitions, for instance) in the model's scope.
	 */
	public void evalJavaScript(String script) {
		Context cx = Context.enter();
		try {
			cx.evaluateString(scope, script, "script", 1, null);
		} finally {
			Context.exit();
		}
	}

	Scriptable getScope() {
		return scope;
	}

	/**
	 * A scope for one row of a query: the row's columns over the enclosing scope.
	 */
	Scriptable childScope(Scriptable parent, Map<String, Object> row) {
		Context cx = Context.enter();
		try {
			Scriptable child = cx.newObject(parent);
			child.setPrototype(parent);
			child.setParentScope(null);
			for (Map.Entry<String, Object> e : row.entrySet()) {
				put(child, e.getKey(), e.getValue());
			}
			return child;
		} finally {
			Context.exit();
		}
	}

	/**
	 * Value of a JavaScript expression in the scope (null for undefined).
	 */
	Object eval(Scriptable where, String expression) {
		Context cx = Context.enter();
		try {
			Object v = cx.evaluateString(where, expression, "expression", 1, null);
			if (v instanceof Undefined) {
				return null;
			}
			return Context.jsToJava(v, Object.class);
		} finally {
			Context.exit();
		}
	}

	private static void put(Scriptable where, String name, Object value) {
		Object js = value;
		if (value instanceof Number && !(value instanceof Double)) {
			js = Double.valueOf(((Number) value).doubleValue());
		} else if (value != null && !(value instanceof String) && !(value instanceof Boolean) && !(value instanceof Double)) {
			js = Context.javaToJS(value, where);
		}
		ScriptableObject.putProperty(where, name, js);
	}
}
