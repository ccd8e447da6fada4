/*
 * Rewrites the logical connectors .E. and .OU., in upper- and lowercase forms, into "and" and "or"
 * in a filter expression, so that "A .E. B" becomes "A and B".
 */
package br.com.meldaria.modelcore.util;

import com.meldaria.util.StringUtils;

public class DWFFilterUtils {

	public static String preprocessFilterExpression(String exp) {
		StringBuffer buf = new StringBuffer(exp);
		StringUtils.replaceString(".E.", "and", buf, true);
		StringUtils.replaceString(".OU.", "or", buf, true);
		StringUtils.replaceString(".e.", "and", buf, true);
		StringUtils.replaceString(".ou.", "or", buf, true);
		return buf.toString();
	}
}
