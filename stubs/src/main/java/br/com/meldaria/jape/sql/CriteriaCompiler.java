/*
 * Replacement for the persistence layer class br.com.meldaria.jape.sql.CriteriaCompiler.
 * Compiles a criteria expression of an entity: ":NAME" parameters become "?" (in order), and the
 * expression becomes a finder's where clause.
 */
package br.com.meldaria.jape.sql;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.util.FinderWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CriteriaCompiler {
	private static final Pattern PARAM = Pattern.compile("(this\\.(\\w+)\\s*(?:=|<>|!=|>=|<=|>|<|LIKE)\\s*)?(:(\\w+)|\\?)", Pattern.CASE_INSENSITIVE);

	private final EntityDAO dao;
	private final String expression;
	private String compiled;
	private final List<CriteriaParameter> params = new ArrayList<CriteriaParameter>();

	public CriteriaCompiler(EntityDAO dao, String expression) {
		this.dao = dao;
		this.expression = expression;
	}

	public void compile() {
		params.clear();
		StringBuffer sb = new StringBuffer();
		Matcher m = PARAM.matcher(expression == null ? "" : expression);
		while (m.find()) {
			String field = m.group(2);
			String name = m.group(4);
			String dataType = null;
			br.com.meldaria.jape.metadata.EntityField entityField = null;
			if (field != null && dao.getEntityPropertyDescriptor(field) != null) {
				dataType = br.com.meldaria.jape.metadata.EntityField.TYPE_NAMES[dao.getEntityPropertyDescriptor(field).getColumnMetadata().getJapeType()];
				entityField = dao.getEntityPropertyDescriptor(field).getField();
			}
			params.add(new CriteriaParameter(name != null ? CriteriaParameter.TYPE_NAMED : CriteriaParameter.TYPE_POSITIONAL, entityField,
					name != null ? name : m.group(0), dataType));
			String prefix = m.group(1) == null ? "" : m.group(1);
			m.appendReplacement(sb, Matcher.quoteReplacement(prefix + "?"));
		}
		m.appendTail(sb);
		compiled = sb.toString();
	}

	public Collection<CriteriaParameter> getCriteriaParams() {
		return params;
	}

	public String getCompiledExpression() {
		if (compiled == null) {
			compile();
		}
		return compiled;
	}

	/** A finder of the entity with the compiled expression (and the extra condition, if any). */
	public FinderWrapper buildFinder(String additionalWhere, Object[] values) {
		FinderWrapper finder = new FinderWrapper(dao.getEntityName(), getCompiledExpression());
		if (additionalWhere != null && additionalWhere.trim().length() > 0) {
			finder.and(additionalWhere);
		}
		if (values != null) {
			finder.setFinderArguments(values);
		} else {
			List<Object> v = new ArrayList<Object>();
			for (CriteriaParameter p : params) {
				v.add(p.getValue());
			}
			finder.setFinderArguments(v.toArray());
		}
		return finder;
	}
}
