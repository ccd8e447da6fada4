/*
 * Hides the LimiteOrcamentarioCR child tab unless the
 * usa.lib.orcamentaria.por.centro.resultado.e.vlr.excedente parameter is true, reading it on every
 * call.
 */
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.util.ArrayList;
import java.util.Collection;

public class CentroResultadoDynaformHelper extends DynaformHelperAdapter {
    public CentroResultadoDynaformHelper() {
    }

    public Collection<String> getInvisibleOneToManyRelations() throws Exception {
        Collection<String> abasOcultas = new ArrayList();
        // The cast unboxes the parameter value, so a null value throws NullPointerException and a
        // non-Boolean value throws ClassCastException, instead of counting as false.
        boolean habLibOrcExcCr = (Boolean)MGECoreParameter.getParameter("usa.lib.orcamentaria.por.centro.resultado.e.vlr.excedente");
        if (!habLibOrcExcCr) {
            abasOcultas.add("LimiteOrcamentarioCR");
        }

        return abasOcultas;
    }
}
