/*
 * Holds a version string, a lot number, an environment string and a list of Nfse entries, with
 * Lombok accessors and constructors.
 */
package br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.entity.nfse;

import java.math.BigDecimal;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor
@NoArgsConstructor
@Setter
@Getter
public class MeldariaNfseModel {

    /**
     * The no-argument constructor keeps this default, but the all-arguments constructor overwrites
     * it with its first parameter.
     */
    private String ver = "verso_supermodel_fixa_1.0";

    private BigDecimal numLote;

    private String ambiente;

    private List<Nfse> nfses;
}
