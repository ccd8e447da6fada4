package br.com.meldaria.modelcore.labs.bia;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Express&atilde;o regular das m&aacute;scaras de gr&aacute;fico, no estilo do exec do JavaScript:
 * devolve a primeira ocorr&ecirc;ncia, ou null quando n&atilde;o h&aacute; nenhuma.
 */
public class ChartRegex {

	private final Pattern	pattern;

	private ChartRegex(Pattern pattern) {
		this.pattern = pattern;
	}

	public static ChartRegex compile(String regex) {
		return new ChartRegex(Pattern.compile(regex));
	}

	public ChartMatchResult exec(String text) {
		Matcher matcher = pattern.matcher(text);
		if (!matcher.find()) {
			return null;
		}
		String[] groups = new String[matcher.groupCount() + 1];
		for (int i = 0; i < groups.length; i++) {
			groups[i] = matcher.group(i);
		}
		return new ChartMatchResult(groups, matcher.start());
	}
}
