/*
 * Matches on null: with empty set to true, a null cell matches; with false, any non-null cell
 * matches. The style is the formatter's text.
 */
package br.com.meldaria.modelcore.dashboard;

import org.jdom.Element;

public class EmptyRule implements ConditionalFormatterRule {
	private Element formatter;
	private boolean isEmpty;
	
	public EmptyRule(Element formatter, boolean empty) {
		this.formatter = formatter;
		this.isEmpty = empty;
	}

	@Override
	public boolean matches(Object value) {
		if (isEmpty && value == null) {
			return true;
		} else if (!isEmpty && value != null) {
			return true;
		}
		
		return false;
	}

	@Override
	public String getStyle() {
		return formatter.getText();
	}

}
