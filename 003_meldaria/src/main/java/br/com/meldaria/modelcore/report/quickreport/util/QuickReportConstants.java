/*
 * Collects the string literals for component kinds, page orientations, band types, property keys
 * and their enumerated values in a report layout. The class holds constants only, so each value is
 * matched exactly as spelled, case included.
 */
package br.com.meldaria.modelcore.report.quickreport.util;

public class QuickReportConstants {
    //*****************************************
    //   CONSTANTES
    //*****************************************
    // MGE
    public static final String KIND_QUICK_REP      = "TQuickRep";
    public static final String KIND_BAND           = "TQRBand";
    public static final String KIND_EXPR           = "TQRExpr";
    public static final String KIND_SYS_DATA       = "TQRSysData";
    public static final String KIND_DB_TEXT        = "TQRDBText";
    public static final String KIND_LABEL          = "TQRLabel";
    public static final String KIND_GROUP          = "TQRGroup";
    public static final String KIND_IMAGE          = "TQRImage";
    public static final String KIND_DATA_SOURCE    = "TDataSource";

    /**
     * Orientation values carry the po prefix.
     */
    public static final String ORIENTATION_LANDSCAPE = "poLandscape";
    public static final String ORIENTATION_PORTRAIT = "poPortrait";

    /**
     * Band type names, each carrying the rb prefix.
     */
    public static final String BAND_TYPE_PAGE_HEADER = "rbPageHeader";
    public static final String BAND_TYPE_TITLE = "rbTitle";
    public static final String BAND_TYPE_GROUP_FOOTER = "rbGroupFooter";
    public static final String BAND_TYPE_SUMMARY = "rbSummary";
    public static final String BAND_TYPE_COLUMN_HEADER = "rbColumnHeader";
    public static final String BAND_TYPE_DETAIL = "rbDetail";

    // PROPERTIES
    public static final String PAGE_ORIENTATION = "Page.Orientation";
    /**
     * Keys with a dot, such as Page.Values, are single strings, so a lookup must use the full
     * dotted text.
     */
    public static final String PAGE_VALUES = "Page.Values";
    public static final String SIZE_VALUES = "Size.Values";
    public static final String FOOTER_BAND = "FooterBand";
    public static final String BAND_TYPE = "BandType";
    public static final String EXPRESSION = "Expression";
    public static final String DATA_FIELD = "DataField";
    public static final String CAPTION = "Caption";
    public static final String TEXT = "Text";
    public static final String DATA = "Data";
    /**
     * The key is the plural Units, unlike the singular constant name UNIT.
     */
    public static final String UNIT = "Units";
    public static final String RESET_AFTER_PRINT = "ResetAfterPrint";
    public static final String MASK = "Mask";
    public static final String ALIGNMENT = "Alignment";
    public static final String AUTO_STRETCH = "AutoStretch";
    public static final String FORCE_NEW_PAGE = "ForceNewPage";

    /**
     * Alignment names, each prefixed with ta.
     */
    public static final String TEXT_ALIGNMENT_LEFT_JUSTIFY = "taLeftJustify";
    public static final String TEXT_ALIGNMENT_RIGHT_JUSTIFY = "taRightJustify";
    public static final String TEXT_ALIGNMENT_CENTER = "taCenter";

    /**
     * Font keys use the Font. prefix except FONT_SIZE, whose key is FontSize without a dot.
     */
    public static final String FONT_COLOR = "Font.Color";
    public static final String FONT_HEIGHT = "Font.Height";
    public static final String FONT_NAME = "Font.Name";
    public static final String FONT_STYLE = "Font.Style";
    public static final String FONT_SIZE = "FontSize";

    /**
     * One key per frame edge, all under the Frame. prefix.
     */
    public static final String FRAME_DRAW_TOP = "Frame.DrawTop";
    public static final String FRAME_DRAW_BOTTOM = "Frame.DrawBottom";
    public static final String FRAME_DRAW_LEFT = "Frame.DrawLeft";
    public static final String FRAME_DRAW_RIGHT = "Frame.DrawRight";

    /**
     * Style names carrying the fs prefix.
     */
    public static final String FONT_STYLE_BOLD = "fsBold";
    public static final String FONT_STYLE_ITALIC = "fsItalic";
    public static final String FONT_STYLE_UNDERLINE = "fsUnderline";

    /**
     * Millimetre unit code, written in upper case, unlike the prefixed values above.
     */
    public static final String DIMENSION_UNIT_MILLIMETERS = "MM";

    // AUXILIARY
    public static final String TRUE = "True";
}
