/*
 * Mutable carrier pairing one information id with its list of launchers. Callers fill it through
 * the setters and read it back through the getters, with no validation or defaults.
 */
package br.com.meldaria.modelcore.bia.v3.dto;

import br.com.meldaria.modelcore.bia.v3.model.BiaLauncher;

import java.math.BigDecimal;
import java.util.List;

public class BiaAuthorizedInformationDto {
    private BigDecimal informationId;
    private List<BiaLauncher> launchers;

    public BigDecimal getInformationId() {
        return informationId;
    }

    public void setInformationId(BigDecimal informationId) {
        this.informationId = informationId;
    }

    public List<BiaLauncher> getLaunchers() {
        return launchers;
    }

    public void setLaunchers(List<BiaLauncher> launchers) {
        this.launchers = launchers;
    }
}
