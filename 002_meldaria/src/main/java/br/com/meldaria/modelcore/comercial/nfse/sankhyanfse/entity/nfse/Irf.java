/*
 * Mutable Lombok bean pairing aliq with vlr.
 */
package br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.entity.nfse;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class Irf {
    /**
     * May be null because it is boxed; vlr cannot be null and starts at 0.0.
     */
    private Double aliq;
    private double vlr;
}
