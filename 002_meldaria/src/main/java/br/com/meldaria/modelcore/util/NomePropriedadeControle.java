/*
 * Groups string keys into four nested interfaces, Controle, Painel, Tela and CampoTela, so callers
 * use a named constant instead of repeating the literal. Fields declared in an interface are
 * implicitly public, static and final, so the explicit modifiers change nothing. Each value is a
 * compile-time constant, so it is copied into every class that uses it when that class is
 * compiled, and changing a value means rebuilding those classes. The outer class has no fields of
 * its own and only serves as a namespace.
 */
package br.com.meldaria.modelcore.util;

import java.io.Serializable;

public class NomePropriedadeControle implements Serializable {

	public static interface Controle {

		final public static String ENABLED_EXPRESSION = "enabledExpression";

		final public static String VISIBLE_EXPRESSION = "visibleExpression";

	}

	public static interface Painel {

		final public static String CONTEXT_PANEL = "contextPanel";

		final public static String FILTER_PANEL = "filterPanel";

		final public static String PERSONALIZADO = "personalizado";

		final public static String GRID_MODE = "gridModePanel";

		final public static String FILTER_DETAIL = "filterPanelDetail";

	}

	public static interface Tela {

		final public static String ID_ACESSO = "idAcesso";

		final public static String MAIN_CRITERIA = "mainCriteria";

		final public static String VIRTUAL_DATASOURCE = "virtualDatasource";

		final public static String VIRTUAL_DATASOURCE_NAME = "virtualDatasourceName";

		/**
		 * Unlike its neighbours, this value is dotted and lower case, so a search for a camel-case
		 * key will not find it.
		 */
		final public static String GRID_PAGE_SIZE = "grid.mode.page.size";

		final public static String USE_GRID_ROW_SELECTION = "useGridRowSelection";

		final public static String USE_GRID_HEADER_SELECTION = "useGridHeaderSelection";

		final public static String SCRIPT_BEFORE_INSERT = "scriptBeforeInsert";

		final public static String SCRIPT_BEFORE_UPDATE = "scriptBeforeUpdate";

		final public static String SCRIPT_BEFORE_DELETE = "scriptBeforeDelete";

		final public static String SCRIPT_AFTER_INSERT = "scriptAfterInsert";

		final public static String SCRIPT_AFTER_UPDATE = "scriptAfterUpdate";

		final public static String SCRIPT_AFTER_DELETE = "scriptAfterDelete";

		final public static String RESOURCE_ID = "resourceID";

		/**
		 * The value is upper case, unlike the camel-case style of the other keys, so lookups must
		 * use it exactly as written.
		 */
		final public static String ISTREEVIEW = "ISTREEVIEW";

	}

	public static interface CampoTela {

		final public static String DEFAULT_VALUE_EXPRESSION = "defaultValueExpression";

		final public static String FILTER_EXPRESSION = "filterExpression";

		final public static String RESULTSET_FILTER = "resultsetFilter";

		final public static String FIELD_PATH = "fieldPath";

		final public static String DISPLAY_PATH = "displayPath";

		final public static String REQUIRED = "required";

		final public static String SAVE_LAST_VALUE = "saveLastValue";

		final public static String CAN_DEFAULT = "canDefault";

		final public static String DISTINCT_DATA = "distinctData";

		final public static String SEARCH_CRITERIA = "searchCriteria";

		final public static String KEYSET_EXPRESSION = "keySetExpression";

		final public static String DATABIND_EXPRESSION = "dataBindExpression";

		final public static String DATA_TYPE = "dataType";

		final public static String GRID_ONCHANGE_COMMAND = "gridOnChangeCommand";

		final public static String GRID_SORT_CRITERIA = "gridSortCriteria";

		final public static String GRID_RENDER_CLASS = "gridRenderClass";

		final public static String MASK = "mask";

		/**
		 * The constant name and its value differ, and code that reads the key sees only populate.
		 */
		final public static String POPULATE_CONTROL = "populate";

		final public static String SHOW_AT_GRID = "showAtGrid";

		final public static String FIXED = "fixed";

		/**
		 * Likewise, the value carries a Field suffix that the constant name lacks.
		 */
		final public static String PERSISTED = "persistedField";

		final public static String DEFAULT_VISIBILITY = "defaultVisibility";

		final public static String CHAVE_PARAMETRO_LABEL = "chaveParametroLabel";

		final public static String DEFAULTOPTION = "defaultOption";
		
		final public static String FILTERING_ATTRIBUTE = "filteringAttribute";

	}

}
