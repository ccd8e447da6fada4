package br.com.meldaria.modelcore.gateway.dto;

/**
 * Wraps a single expression, the top of a criteria tree.
 */
public class CriteriaDTO {
	private ExpressionDTO expression;

	/**
	 * @return the expression
	 */
	public ExpressionDTO getExpression() {
		return expression;
	}

	/**
	 * @param expression the expression to set
	 */
	public void setExpression(ExpressionDTO expression) {
		this.expression = expression;
	}

}
