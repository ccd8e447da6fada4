/*
 * Mutable Lombok bean for one tax entry; the all-args constructor takes aliq, vlr and retido in
 * that order.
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
public class Cofins {
    private Double aliq;
    private double vlr;
    private boolean retido;
}
