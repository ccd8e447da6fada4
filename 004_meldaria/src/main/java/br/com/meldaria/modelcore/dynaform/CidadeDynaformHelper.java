/*
 * Tells the city form which field and which child tab to hide, each decided by a system parameter
 * that is read again on every call.
 */
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.util.ArrayList;
import java.util.Collection;

public class CidadeDynaformHelper extends DynaformHelperAdapter {
    public CidadeDynaformHelper() {
    }

    public Collection<String> getInvisibleFields() throws Exception {
        Collection<String> ignoredFields = new ArrayList();
        // Unboxing needs a non-null Boolean here; when the parameter is false, SEQENTREGA is
        // hidden.
        if (!(Boolean)MGECoreParameter.getParameter("com.sequencia.entrega.por.cidade")) {
            ignoredFields.add("TSICID.SEQENTREGA");
        }

        return ignoredFields;
    }

    public Collection<String> getInvisibleOneToManyRelations() throws Exception {
        Collection<String> abasOcultas = new ArrayList();
        // Applies the shared ISS rate rule, so this form hides AliquotaISSParceiro under the same
        // parameter as the ISS rate form.
        AliquotaISSDynaformHelper.disableAbaAliquotaIssParceiro(abasOcultas);
        return abasOcultas;
    }
}
