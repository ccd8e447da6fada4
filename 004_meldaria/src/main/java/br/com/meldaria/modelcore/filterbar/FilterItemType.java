/*
 * Kinds of filter item a filter bar can hold, set on FilterItemConfig.type.
 */
package br.com.meldaria.modelcore.filterbar;

public enum FilterItemType {
	MULTI_SELECT,
	BINARY_SELECT,
	PERIOD,
	SEARCH,
	TEXT,
	NUMBER,
	PERSONALIZED,
	DEFAULT_FILTER
}
