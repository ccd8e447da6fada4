/*
 * Input widget kinds for data unit fields, plus a mapping that picks a default widget from a
 * field's DDType.
 */
package br.com.meldaria.modelcore.dataunit;

import br.com.meldaria.modelcore.dataunit.utils.DDType;

public enum DataUnitUserInterface {
    FILE,
    IMAGE,
    DATE,
    DATETIME,
    ELAPSEDTIME,
    CHECKBOX,
    SWITCH,
    OPTIONSELECTOR,
    DECIMALNUMBER,
    INTEGERNUMBER,
    SEARCH,
    SHORTTEXT,
    PASSWORD,
    MASKEDTEXT,
    LONGTEXT,
    RICHTEXT,
    COLORPICKER;

    /**
     * INTEGER maps to INTEGERNUMBER, TIME to ELAPSEDTIME, CLOB to LONGTEXT and BLOB to FILE. Every
     * DDType not listed, including any added later, falls to SHORTTEXT. A null argument throws
     * NullPointerException from the switch.
     */
    public static DataUnitUserInterface fromDDType(DDType dataType) {
        switch (dataType) {
        case INTEGER:
            return INTEGERNUMBER;
        case DECIMAL:
            return DECIMALNUMBER;
        case DATE:
            return DATE;
        case DATETIME:
            return DATETIME;
        case TIME:
            return ELAPSEDTIME;
        case CLOB:
            return LONGTEXT;
        case BLOB:
            return FILE;
        default:
            return SHORTTEXT;
        }
    }
}
