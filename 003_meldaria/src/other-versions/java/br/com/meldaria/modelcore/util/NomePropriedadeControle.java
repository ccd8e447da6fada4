/*
 * Holds string constants naming panels and properties, grouped by nested interface into panel
 * identifiers, screen-level settings, control expressions and screen-field attributes. The outer
 * class declares no fields or methods of its own, so callers refer to values such as
 * NomePropriedadeControle.Tela.ID_ACESSO.
 */
package br.com.meldaria.modelcore.util;

import java.io.Serializable;

public class NomePropriedadeControle implements Serializable{


    /**
     * Panel names. Interface fields are implicitly public static final, so these are compile-time
     * constants copied into callers, and changing a value needs those callers recompiled.
     */
    public interface Painel {
		public static final String CONTEXT_PANEL = "contextPanel";
		public static final String FILTER_PANEL = "filterPanel";
        public static final String PERSONALIZADO = "personalizado";
		public static final String GRID_MODE = "gridModePanel";
		public static final String FILTER_DETAIL = "filterPanelDetail";
	}

	/**
	 * Screen-level property keys, including six script hooks for before and after insert, update
	 * and delete.
	 */
	public interface Tela {
		public static final String ID_ACESSO = "idAcesso";
		public static final String MAIN_CRITERIA = "mainCriteria";
        public static final String VIRTUAL_DATASOURCE = "virtualDatasource";
        public static final String VIRTUAL_DATASOURCE_NAME = "virtualDatasourceName";
		/**
		 * The value is a dotted key rather than camel case like its neighbours; callers get this
		 * exact string, so keep it as written.
		 */
		public static final String GRID_PAGE_SIZE = "grid.mode.page.size";
        public static final String USE_GRID_ROW_SELECTION = "useGridRowSelection";
		public static final String USE_GRID_HEADER_SELECTION = "useGridHeaderSelection";
        public static final String SCRIPT_BEFORE_INSERT  = "scriptBeforeInsert";
        public static final String SCRIPT_BEFORE_UPDATE  = "scriptBeforeUpdate";
        public static final String SCRIPT_BEFORE_DELETE  = "scriptBeforeDelete";
        public static final String SCRIPT_AFTER_INSERT   = "scriptAfterInsert";
        public static final String SCRIPT_AFTER_UPDATE   = "scriptAfterUpdate";
        public static final String SCRIPT_AFTER_DELETE   = "scriptAfterDelete";
        public static final String RESOURCE_ID   = "resourceID";
        /**
         * The value is upper case, unlike the camel-case keys around it.
         */
        public static final String ISTREEVIEW   = "ISTREEVIEW";
		
	}

    /**
     * Property keys for the expressions attached to a control, one for enabled state and one for
     * visibility.
     */
    public interface Controle {
        public static final String ENABLED_EXPRESSION   = "enabledExpression";
        public static final String VISIBLE_EXPRESSION   = "visibleExpression";
    }
	/**
	 * Property keys for a single screen field: expressions, data and display paths, grid settings,
	 * flags and default values.
	 */
	public interface CampoTela {
		public static final String DEFAULT_VALUE_EXPRESSION = "defaultValueExpression";
		public static final String FILTER_EXPRESSION = "filterExpression";
		public static final String RESULTSET_FILTER = "resultsetFilter";
		public static final String FIELD_PATH = "fieldPath";
		public static final String DISPLAY_PATH = "displayPath";
		public static final String REQUIRED = "required";
		public static final String SAVE_LAST_VALUE = "saveLastValue";
		public static final String CAN_DEFAULT = "canDefault";
		public static final String DISTINCT_DATA = "distinctData";
		public static final String SEARCH_CRITERIA = "searchCriteria";
		public static final String KEYSET_EXPRESSION = "keySetExpression";
		public static final String DATABIND_EXPRESSION = "dataBindExpression";
		public static final String DATA_TYPE = "dataType";
        public static final String GRID_ONCHANGE_COMMAND = "gridOnChangeCommand";
        public static final String GRID_SORT_CRITERIA = "gridSortCriteria";
        public static final String GRID_RENDER_CLASS = "gridRenderClass";
        public static final String MASK = "mask";
        public static final String POPULATE_CONTROL = "populate";
		public static final String SHOW_AT_GRID = "showAtGrid";
		public static final String FIXED = "fixed";
		public static final String PERSISTED = "persistedField";
		public static final String DEFAULT_VISIBILITY = "defaultVisibility";
		public static final String CHAVE_PARAMETRO_LABEL = "chaveParametroLabel";
		public static final String DEFAULTOPTION = "defaultOption";
		public static final String FILTERING_ATTRIBUTE = "filteringAttribute";
	}
}
