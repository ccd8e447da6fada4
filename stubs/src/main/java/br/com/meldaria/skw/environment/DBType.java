// Replacement for br.com.meldaria.skw.environment.DBType (the maker's application-server environment library, not served by any registry).
package br.com.meldaria.skw.environment;

public enum DBType {
	ORACLE, MS_SQLSERVER
}
