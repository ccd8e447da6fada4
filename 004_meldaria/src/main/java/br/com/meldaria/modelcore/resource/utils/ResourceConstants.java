/*
 * String keys shared by resource configuration code: the main tab and panel, invisible tabs, tab
 * order, fields, layout and tab entries.
 */
package br.com.meldaria.modelcore.resource.utils;

public class ResourceConstants {

    public static final String MAIN_TAB = "__main";

    public static final String MAIN_PANEL = "mainPanel";

    public static final String INVISIBLE_TABS = "invisibleTabs";

    public static final String TAB_ORDER = "tabOrder";

    public static final String FIELDS = "fields";

    public static final String LAYOUT = "layout";

    public static final String TAB = "tab";

}
