/*
 * Mutable Lombok bean with aliq, vlr and vlIssRet; both double fields default to 0.0, while aliq
 * may be null.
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
public class Iss {
    private Double aliq;
    private double vlr;
    private double vlIssRet;
}
