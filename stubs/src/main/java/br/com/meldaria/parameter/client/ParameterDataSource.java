// Replacement for br.com.meldaria.parameter.client.ParameterDataSource (outside platform code), written from its callers.
package br.com.meldaria.parameter.client;

/**
 * A source of parameter values: the value of the parameter id for the user, read as the type code says (see
 * ParameterElement).
 */
public interface ParameterDataSource {

    Object getParameter(String id, int type, int userCode);
}
