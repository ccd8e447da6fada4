/*
 * Parsing and comparison helpers shared by the conditional-format rules. parseStringToDate turns a
 * formatter attribute into a Date. cmpObject compares a cell value with a parsed operand according
 * to a one-letter uiType and returns a negative, zero or positive int.
 */
package br.com.meldaria.modelcore.dashboard;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jdom.Element;

public class RuleUtils
{
    private static String DEFAULT_MASK_ddMMyyyy = "dd/MM/yyyy";
    private static String DEFAULT_MASK_ddMMyyyyHHmmss = "dd/MM/yyyy HH:mm:ss";
    /**
     * Both formats are static, so every call in the process reuses the same two instances.
     */
    private static DateFormat ddmmyyyy = new SimpleDateFormat(DEFAULT_MASK_ddMMyyyy);
    private static DateFormat ddmmyyyyHHmmss = new SimpleDateFormat(DEFAULT_MASK_ddMMyyyyHHmmss);

    public static Date parseStringToDate(Element formatter, String attributeFormatterName)
    {
        String dateStr = formatter.getAttributeValue(attributeFormatterName);
        // A value with a time part fits the first mask. A plain day/month/year value fails it and
        // is parsed by the second mask as midnight in the default time zone.
        try
        {
            return ddmmyyyyHHmmss.parse(dateStr);
        }
        catch (ParseException e)
        {
            try
            {
                return ddmmyyyy.parse(dateStr);
            }
            catch (ParseException e1)
            {
                // When neither mask fits, the current instant is returned instead of an error, so
                // the rule compares against the moment it was built.
                return new java.util.Date();
            }
        }
    }

    public static int cmpObject(Object val1, Object val2, String uiType)
    {
        // A uiType other than D, T, I, F or C leaves cmp at 0, so the values count as equal.
        int cmp = 0;
        if (uiType.equals("D"))
        {
            cmp = cmpDate(val1, val2);
        }
        else if (uiType.equals("T"))
        {
            cmp = cmpDateTime(val1, val2);
        }
        else if (uiType.equals("I") || uiType.equals("F") || uiType.equals("C"))
        {
            // The Integer branch casts val2 to Integer too; otherwise both sides are cast to
            // BigDecimal and compared by numeric value, so 2.0 equals 2.00.
            if (val1 instanceof Integer)
            {
                cmp = ((Integer) val1).compareTo((Integer) val2);
            }
            else
            {
                cmp = ((BigDecimal) val1).compareTo((BigDecimal) val2);
            }
        }
        return cmp;
    }

    private static int cmpDate(Object val1, Object val2)
    {
        // val1 must be a java.sql.Timestamp and val2 a Date. The full millisecond instants are
        // compared, time of day included, and the result is always -1, 0 or 1.
        Date d1 = new Date((((java.sql.Timestamp) val1).getTime()));

        if (d1.after((Date) val2))
        {
            return 1;
        }

        if (d1.before((Date) val2))
        {
            return -1;
        }

        return 0;
    }

    private static int cmpDateTime(Object val1, Object val2)
    {
        // Same millisecond comparison as cmpDate, used for uiType T.
        Date d1 = new Date((((java.sql.Timestamp) val1).getTime()));

        if (d1.after((Date) val2))
        {
            return 1;
        }

        if (d1.before((Date) val2))
        {
            return -1;
        }

        return 0;
    }
}
