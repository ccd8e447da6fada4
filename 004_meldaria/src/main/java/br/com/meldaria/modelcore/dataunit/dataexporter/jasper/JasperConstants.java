/*
 * Holds the shared settings of the Jasper export: raw tokens read as true or false for switch
 * fields, the labels shown for each, PDF and screen font names, alignment words mapped to
 * JasperReports alignments, and the field property key that names a user interface type.
 */
package br.com.meldaria.modelcore.dataunit.dataexporter.jasper;

import br.com.meldaria.modelcore.dataunit.DataUnitUserInterface;

import java.util.HashMap;

import net.sf.jasperreports.engine.type.HorizontalAlignEnum;

public class JasperConstants {

    /**
     * Raw stored strings that getValueFromSwitchString turns into SWITCH_TRUE_CONTENT; the false
     * list below accepts NAO both with and without the accent.
     */
    public static final String[] SWITCH_TRUE_VALUES = { "TRUE", "S", "SIM", "V", "VERDADEIRO" };
    public static final String[] SWITCH_FALSE_VALUES = { "FALSE", "N", "NAO", "NÃO", "F", "FALSO" };

    /**
     * Filled once by the static block with lowercase keys only, so a lookup with "Left" or "RIGHT"
     * finds nothing.
     */
    public static final HashMap<String, HorizontalAlignEnum> COLUMN_ALIGN;
	public static final int DEFAULT_HEIGHT_TEXT_FIELD = 14;
    public static final String UI_PROP_NAME = "userInterface";

    public static final String SWITCH_TRUE_CONTENT = "Sim";
    public static final String SWITCH_FALSE_CONTENT = "Não";
    
    public static final String FONT_NAME_PDF_BOLD = "Courier-Bold";
    public static final String FONT_NAME_PDF_REGULAR = "Courier";
    public static final String FONT_NAME = "Courier New";
    
    public static final DataUnitUserInterface FOOTER_UI[] = { DataUnitUserInterface.INTEGERNUMBER, DataUnitUserInterface.DECIMALNUMBER,
    		DataUnitUserInterface.LONGTEXT };

    static {
        COLUMN_ALIGN = new HashMap<String, HorizontalAlignEnum>();
        COLUMN_ALIGN.put("left", HorizontalAlignEnum.LEFT);
        COLUMN_ALIGN.put("right", HorizontalAlignEnum.RIGHT);
        COLUMN_ALIGN.put("center", HorizontalAlignEnum.CENTER);
    }

	public static final int GAP = 5;

}
