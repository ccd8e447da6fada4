// Replacement for br.com.meldaria.mge.table.client.TableDataSource (outside platform code), written from its callers.
package br.com.meldaria.mge.table.client;

/** The kind of the session beans that serve the data of the system's tables to the table component. */
public interface TableDataSource {
}
