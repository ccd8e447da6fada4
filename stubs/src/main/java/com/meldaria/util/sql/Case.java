// Replacement for com.meldaria.util.sql.Case: a SQL CASE expression built fluently.
package com.meldaria.util.sql;

import java.util.ArrayList;
import java.util.List;

public class Case extends Expression {

	private final List<String[]> branches = new ArrayList<String[]>();

	private String elseValue;

	public Case() {
		super("");
	}

	/** Starts a WHEN branch; its value comes with then(). */
	public Case when(String condition) {
		branches.add(new String[] { condition, null });
		return this;
	}

	public Case then(String value) {
		branches.get(branches.size() - 1)[1] = value;
		return this;
	}

	public Case _else(String value) {
		this.elseValue = value;
		return this;
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder("CASE");
		for (String[] br : branches) {
			b.append(" WHEN ").append(br[0]).append(" THEN ").append(br[1]);
		}
		if (elseValue != null) {
			b.append(" ELSE ").append(elseValue);
		}
		return b.append(" END").toString();
	}
}
