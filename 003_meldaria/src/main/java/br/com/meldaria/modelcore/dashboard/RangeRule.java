/*
 * Conditional-format rule that matches a cell value inside an inclusive range, or outside it when
 * between is false. The range is read from a formatter XML element. The constructor parses both
 * bounds once according to uiType, matches compares through RuleUtils.cmpObject, and getStyle
 * returns the element's text.
 */
package br.com.meldaria.modelcore.dashboard;

import java.math.BigDecimal;

import org.jdom.Element;

public class RangeRule implements ConditionalFormatterRule
{
    private Element formatter;
    private boolean between;
    private String uiType;
    private Object least;
    private Object greatest;

    public RangeRule(Element formatter, boolean between, String uiType)
    {
        this.formatter = formatter;
        this.between = between;
        this.uiType = uiType;

        // The lower bound lives in the attribute named after the mode; the upper bound is always
        // in "and".
        String attributeFormatterName = between ? "between" : "notBetween";

        // Types I, F and C read BigDecimal bounds, and D and T read dates. Any other uiType leaves
        // both bounds null, so matches always returns false.
        if (uiType.equals("I") || uiType.equals("F") || uiType.equals("C"))
        {
            least = new BigDecimal(formatter.getAttributeValue(attributeFormatterName));
            greatest = new BigDecimal(formatter.getAttributeValue("and"));
        }
        else if (uiType.equals("D") || uiType.equals("T"))
        {
            least = RuleUtils.parseStringToDate(formatter, attributeFormatterName);
            greatest = RuleUtils.parseStringToDate(formatter, "and");
        }
    }

    @Override
    public boolean matches(Object target)
    {
        // A null target never matches, even in notBetween mode, because this check runs before the
        // negation.
        if (least == null || greatest == null || target == null)
        {
            return false;
        }

        if (between)
        {
            return isBetween(target);
        }
        else
        {
            return !isBetween(target);
        }
    }

    /**
     * Both ends are inclusive. With bounds 10 and 20, a target of 20 gives cmp 0 against greatest
     * and counts as inside, so notBetween rejects it.
     */
    private boolean isBetween(Object target)
    {
        int cmp = RuleUtils.cmpObject(target, least, uiType);
        if (cmp >= 0)
        {
            cmp = RuleUtils.cmpObject(target, greatest, uiType);
            if (cmp <= 0)
            {
                return true;
            }
        }
        return false;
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
