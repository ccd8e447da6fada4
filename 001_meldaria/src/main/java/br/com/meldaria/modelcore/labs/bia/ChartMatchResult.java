package br.com.meldaria.modelcore.labs.bia;

/**
 * Uma ocorr&ecirc;ncia de ChartRegex: o texto de cada grupo (0 &eacute; o trecho inteiro; um grupo que
 * n&atilde;o participou &eacute; null) e a posi&ccedil;&atilde;o em que o trecho come&ccedil;a.
 */
public class ChartMatchResult {

	private final String[]	groups;
	private final int		index;

	ChartMatchResult(String[] groups, int index) {
		this.groups = groups;
		this.index = index;
	}

	public String getGroup(int group) {
		return groups[group];
	}

	public int getIndex() {
		return index;
	}
}
