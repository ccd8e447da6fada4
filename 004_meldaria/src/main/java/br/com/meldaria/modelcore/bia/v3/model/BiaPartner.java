/*
 * Immutable partner description holding a numeric id, a name, a version string and a biaProduct
 * flag. The flag is a primitive boolean, so it cannot be null. The other three fields may be null.
 */
package br.com.meldaria.modelcore.bia.v3.model;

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
