/*
 * Six comparison operators for conditional formatting. Each constant calls RuleUtils.cmpObject on
 * its two values and tests the sign of the result. Each also names the formatter attribute that
 * holds its operand, which RelationalRule reads to build the rule.
 */
package br.com.meldaria.modelcore.dashboard;

public enum RelationalOperator
{
    /**
     * True only when cmpObject returns a positive value, that is when val1 sorts after val2.
     */
    GREATER
    {
        @Override
        boolean eval(Object val1, Object val2, String isDate)
        {
            int cmp = RuleUtils.cmpObject(val1, val2, isDate);
            if (cmp > 0)
                return true;
            else
                return false;
        }

        @Override
        public String getAttributeName()
        {
            return "greaterThan";
        }
    },
    GREATER_EQUAL
    {

        @Override
        boolean eval(Object val1, Object val2, String isDate)
        {
            int cmp = RuleUtils.cmpObject(val1, val2, isDate);
            if (cmp >= 0)
                return true;
            else
                return false;
        }

        @Override
        public String getAttributeName()
        {
            return "greaterEqualThan";
        }

    },
    LESS
    {
        @Override
        boolean eval(Object val1, Object val2, String isDate)
        {
            int cmp = RuleUtils.cmpObject(val1, val2, isDate);
            if (cmp < 0)
                return true;
            else
                return false;
        }

        @Override
        public String getAttributeName()
        {
            return "lessThan";
        }

    },
    LESS_EQUAL
    {
        @Override
        boolean eval(Object val1, Object val2, String isDate)
        {
            int cmp = RuleUtils.cmpObject(val1, val2, isDate);
            if (cmp <= 0)
                return true;
            else
                return false;
        }

        @Override
        public String getAttributeName()
        {
            return "lessEqualThan";
        }

    },
    EQUAL
    {
        @Override
        boolean eval(Object val1, Object val2, String isDate)
        {
            int cmp = RuleUtils.cmpObject(val1, val2, isDate);
            if (cmp == 0)
                return true;
            else
                return false;
        }

        @Override
        public String getAttributeName()
        {
            return "equalThan";
        }

    },
    /**
     * True on any nonzero cmp, so the exact inverse of EQUAL for the same inputs.
     */
    NOT_EQUAL
    {
        @Override
        boolean eval(Object val1, Object val2, String isDate)
        {
            int cmp = RuleUtils.cmpObject(val1, val2, isDate);
            if (cmp != 0)
                return true;
            else
                return false;
        }

        @Override
        public String getAttributeName()
        {
            return "notEqualThan";
        }
    };

    /**
     * isDate carries a uiType code such as "D" or "I", passed on to cmpObject as is. val1 is the
     * cell value and val2 the rule operand, so GREATER with 150 and 100 gives cmp 1 and true. For
     * an unrecognised code cmpObject returns 0, making EQUAL, GREATER_EQUAL and LESS_EQUAL true
     * and the other three false.
     */
    abstract boolean eval(Object val1, Object val2, String isDate);

    /**
     * Name of the formatter attribute carrying this operator's operand, for example
     * "greaterEqualThan" for GREATER_EQUAL. The XML must use these exact strings.
     */
    abstract String getAttributeName();
}
