// Replacement for br.com.meldaria.parameter.client.ExtendableParameterDataSource (outside platform code), written from its callers.
package br.com.meldaria.parameter.client;

/** A parameter source that can fall back from the user's value to the value shared by all users (user 0). */
public interface ExtendableParameterDataSource extends ParameterDataSource {

    Object getParameter(String id, int type, int userCode, boolean extendableFromSup);
}
