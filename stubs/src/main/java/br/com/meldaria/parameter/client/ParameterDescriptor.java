// Replacement for br.com.meldaria.parameter.client.ParameterDescriptor (outside platform code), written from its callers.
package br.com.meldaria.parameter.client;

import java.io.Serializable;

import br.com.meldaria.parameter.xml.ParameterElement;

/** A parameter declared in a group. */
public class ParameterDescriptor implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String groupName;
    private final ParameterElement parameterElement;

    public ParameterDescriptor(String groupName, ParameterElement parameterElement) {
        this.groupName = groupName;
        this.parameterElement = parameterElement;
    }

    public String getGroupName() {
        return groupName;
    }

    public ParameterElement getParameterElement() {
        return parameterElement;
    }

    @Override
    public String toString() {
        return groupName + ":" + parameterElement;
    }
}
