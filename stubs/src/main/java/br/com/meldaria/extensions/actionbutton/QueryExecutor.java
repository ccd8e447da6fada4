// Replacement for br.com.meldaria.extensions.actionbutton.QueryExecutor (outside platform code), written from its callers.
package br.com.meldaria.extensions.actionbutton;

/** Runs SQL for an action or rule script and walks the rows of the result. */
public interface QueryExecutor {

    void setParam(String name, Object value);

    void nativeSelect(String query) throws Exception;

    void update(String query) throws Exception;

    boolean next() throws Exception;

    void close();
}
