/*
 * Immutable partner record holding an id, a name, a version string and the biaProduct flag read
 * through isBiaProduct. Id, name and version may be null because the constructor stores whatever
 * it receives.
 */
package br.com.meldaria.modelcore.bia.model;

import java.math.BigDecimal;

public class BiaPartner {

    private final BigDecimal id;
    private final String name;
    private final String version;
    private final boolean biaProduct;

    public BiaPartner(BigDecimal id, String name, String version, boolean biaProduct) {
        this.id = id;
        this.name = name;
        this.version = version;
        this.biaProduct = biaProduct;
    }

    public BigDecimal getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public boolean isBiaProduct() {
        return biaProduct;
    }

}
