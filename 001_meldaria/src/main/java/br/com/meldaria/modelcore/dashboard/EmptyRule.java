/*
 * Matches a cell by whether it is null: with the flag true only null values match, with it false
 * only non-null ones. The style is the XML element's text.
 */
package br.com.meldaria.modelcore.dashboard;

import org.jdom.Element;

public class EmptyRule implements ConditionalFormatterRule {

	
	private Element formatter;
	private boolean isEmpty = false;
	
	public EmptyRule(Element pFormatter, boolean pIsEmpty) {
		formatter = pFormatter;
		isEmpty = pIsEmpty;
	}
	
	@Override
	public boolean matches(Object cellValue) {
		if (isEmpty && cellValue == null) {
			return true;
		} else if (!isEmpty && cellValue != null) {
			return true;
		}
		return false;
	}

	@Override
	public String getStyle() {
		return formatter.getText();
	}

	@Override
	public Object eval(Object cellValue) throws Exception {
		// nao faz sentido aqui
		return null;
	}

}
