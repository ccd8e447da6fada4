/*
 * Conditional-format rule comparing a cell value against one operand with a RelationalOperator.
 * The operand is parsed once in the constructor from the attribute the operator names: as a
 * BigDecimal for I, F and C, or as a date for D and T.
 */
package br.com.meldaria.modelcore.dashboard;

import java.math.BigDecimal;

import org.jdom.Element;

public class RelationalRule implements ConditionalFormatterRule
{
    private Element formatter;
    private RelationalOperator operator;
    private String uiType;
    private Object value;

    public RelationalRule(Element formatter, RelationalOperator operator, String uiType)
    {
        super();
        this.formatter = formatter;
        this.operator = operator;
        this.uiType = uiType;

        String attributeFormatterName = operator.getAttributeName();

        if (uiType.equals("I") || uiType.equals("F") || uiType.equals("C"))
        {
            value = new BigDecimal(formatter.getAttributeValue(attributeFormatterName));
        }
        else if (uiType.equals("D") || uiType.equals("T"))
        {
            value = RuleUtils.parseStringToDate(formatter, attributeFormatterName);
        }
    }

    @Override
    public boolean matches(Object target)
    {
        // An unrecognised uiType leaves value null, so such a rule never matches; a null cell
        // never matches either.
        if (value == null || target == null)
        {
            return false;
        }
        // The cell value is the left operand: with greaterThan="100", a target of 150 gives cmp 1
        // and matches.
        return operator.eval(target, value, uiType);
    }

    @Override
    public String getStyle()
    {
        return formatter.getText();
    }

    @Override
    public Object eval(Object cellValue) throws Exception
    {
        // Only a CustomRule computes a value; as in EmptyRule, this rule has none.
        return null;
    }
}
