/*
 * Mutable carrier that pairs an information id with a list of BiaLauncher. The list is stored and
 * returned as given, so the caller and this object share the same list instance.
 */
package br.com.meldaria.modelcore.bia.dto;

import br.com.meldaria.modelcore.bia.model.BiaLauncher;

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
