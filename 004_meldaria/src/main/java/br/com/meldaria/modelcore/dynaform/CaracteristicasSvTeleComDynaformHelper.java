/*
 * Stores the main entity name passed by the caller and overrides nothing else from
 * DynaformHelperAdapter.
 */
package br.com.meldaria.modelcore.dynaform;

public class CaracteristicasSvTeleComDynaformHelper extends DynaformHelperAdapter {
    private String entityName;

    public CaracteristicasSvTeleComDynaformHelper() {
    }

    public void setMainEntityName(String mainEntityName) {
        this.entityName = mainEntityName;
    }
}
