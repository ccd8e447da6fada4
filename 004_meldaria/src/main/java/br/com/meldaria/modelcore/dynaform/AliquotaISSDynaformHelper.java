/*
 * Hides the AliquotaISSParceiro child tab whenever the retencao.por.aliquota.ISS parameter is
 * false, and exposes that check as a static method so other form helpers can apply the same rule.
 */
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.util.ArrayList;
import java.util.Collection;

public class AliquotaISSDynaformHelper extends DynaformHelperAdapter {
    private String resourceID;
    private String entityName;

    public AliquotaISSDynaformHelper() {
    }

    public Collection<String> getInvisibleOneToManyRelations() throws Exception {
        Collection<String> abasOcultas = new ArrayList();
        disableAbaAliquotaIssParceiro(abasOcultas);
        return abasOcultas;
    }

    /**
     * Adds to the caller's collection instead of returning a new one, so callers can merge it with
     * their own entries; CidadeDynaformHelper reuses it for the city form.
     */
    public static void disableAbaAliquotaIssParceiro(Collection<String> abasOcultas) throws Exception {
        if (!MGECoreParameter.getParameterAsBoolean("br.com.sankhhya.utilza.retencao.por.aliquota.ISS")) {
            abasOcultas.add("AliquotaISSParceiro");
        }

    }

    public void setResourceID(String resourceID) {
        this.resourceID = resourceID;
    }

    public void setMainEntityName(String mainEntityName) {
        this.entityName = mainEntityName;
    }
}
