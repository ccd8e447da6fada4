// Replacement for org.textreport.core.TextModel (text-template report engine, not served by any registry).
package org.textreport.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.Scriptable;

/**
 * A text model (for text or dot-matrix printing). Lines of the model:
 * <pre>
 * #each SQL         repeats the lines up to the matching #end once per row of the query (":NAME"
 *                   parameters take the variable NAME; the row's columns are variables inside)
 * #if EXPRESSION    keeps the lines up to #else or #end when the JavaScript expression is true
 * #else
 * #end
 * #js STATEMENT     runs JavaScript
 * ## text           a comment
 * any other line    written out, each ${EXPRESSION} replaced by the value of the JavaScript expression
 * </pre>
 * Variables come from ExecutionContext.putVariable, functions from evalJavaScript.
 */
public class TextModel {

	private static final Pattern EXPR = Pattern.compile("\\$\\{([^}]*)\\}");

	private final List<Node> nodes;
	private final ExecutionContext executionContext = new ExecutionContext();

	private TextModel(List<Node> nodes) {
		this.nodes = nodes;
	}

	public static TextModel build(InputStream in) throws IOException {
		BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		List<String> lines = new ArrayList<String>();
		String line;
		while ((line = r.readLine()) != null) {
			lines.add(line);
		}
		int[] pos = { 0 };
		List<Node> nodes = parse(lines, pos, false);
		if (pos[0] < lines.size()) {
			throw new IllegalArgumentException("Text model line " + (pos[0] + 1) + ": " + lines.get(pos[0]) + " without #each or #if");
		}
		return new TextModel(nodes);
	}

	public ExecutionContext getExecutionContext() {
		return executionContext;
	}

	/**
	 * The text of the model with the context's variables and queries.
	 */
	public String run() throws Exception {
		StringBuilder out = new StringBuilder();
		render(nodes, executionContext.getScope(), executionContext.getVariables(), out);
		return out.toString();
	}

	private void render(List<Node> list, Scriptable scope, Map<String, Object> vars, StringBuilder out) throws Exception {
		for (Node n : list) {
			switch (n.kind) {
			case TEXT:
				out.append(expand(n.text, scope)).append("\r\n");
				break;
			case JS:
				executionContext.eval(scope, n.text);
				break;
			case IF:
				Object cond = executionContext.eval(scope, n.text);
				render(truthy(cond) ? n.body : n.elseBody, scope, vars, out);
				break;
			case EACH:
				SQLTypeFactory factory = executionContext.getSqlTypeFactory();
				if (factory == null) {
					throw new IllegalStateException("Text model has a query but no SQLTypeFactory");
				}
				SQLType q = factory.build(n.text);
				for (Map<String, Object> row : q.execute(vars)) {
					Map<String, Object> rowVars = new LinkedHashMap<String, Object>(vars);
					rowVars.putAll(row);
					render(n.body, executionContext.childScope(scope, row), rowVars, out);
				}
				break;
			default:
				break;
			}
		}
	}

	private String expand(String text, Scriptable scope) {
		Matcher m = EXPR.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(sb, Matcher.quoteReplacement(format(executionContext.eval(scope, m.group(1)))));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private static String format(Object v) {
		if (v == null) {
			return "";
		}
		if (v instanceof Double) {
			double d = (Double) v;
			if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15) {
				return String.valueOf((long) d);
			}
		}
		return String.valueOf(v);
	}

	private static boolean truthy(Object v) {
		if (v == null) {
			return false;
		}
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		if (v instanceof Number) {
			return ((Number) v).doubleValue() != 0;
		}
		if (v instanceof String) {
			return !((String) v).isEmpty();
		}
		return true;
	}

	private enum Kind {
		TEXT, JS, IF, EACH
	}

	private static final class Node {
		final Kind kind;
		final String text;
		List<Node> body = new ArrayList<Node>();
		List<Node> elseBody = new ArrayList<Node>();

		Node(Kind kind, String text) {
			this.kind = kind;
			this.text = text;
		}
	}

	private static List<Node> parse(List<String> lines, int[] pos, boolean inBlock) {
		List<Node> out = new ArrayList<Node>();
		while (pos[0] < lines.size()) {
			String line = lines.get(pos[0]);
			String t = line.trim();
			if (t.equals("#end") || t.equals("#else")) {
				// closes the enclosing block; at the top level build() reports it
				return out;
			}
			pos[0]++;
			if (t.startsWith("##")) {
				continue;
			} else if (t.startsWith("#js ")) {
				out.add(new Node(Kind.JS, t.substring(4)));
			} else if (t.startsWith("#if ") || t.startsWith("#each ")) {
				boolean isIf = t.startsWith("#if ");
				Node n = new Node(isIf ? Kind.IF : Kind.EACH, t.substring(isIf ? 4 : 6).trim());
				n.body = parse(lines, pos, true);
				if (pos[0] < lines.size() && lines.get(pos[0]).trim().equals("#else")) {
					if (!isIf) {
						throw new IllegalArgumentException("Text model line " + (pos[0] + 1) + ": #else inside #each");
					}
					pos[0]++;
					n.elseBody = parse(lines, pos, true);
				}
				if (pos[0] >= lines.size()) {
					throw new IllegalArgumentException("Text model: " + t + " without #end");
				}
				pos[0]++;
				out.add(n);
			} else {
				out.add(new Node(Kind.TEXT, line));
			}
		}
		return out;
	}
}
