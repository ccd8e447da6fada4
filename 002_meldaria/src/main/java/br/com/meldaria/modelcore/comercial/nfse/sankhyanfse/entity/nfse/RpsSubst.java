/*
 * Mutable Lombok bean holding num, serie, serieNfse, tp, chaveNfseSubst, codigoMotivo and motivo;
 * the all-args constructor takes them in that order.
 */
package br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.entity.nfse;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class RpsSubst {
    private BigDecimal num;
    private String serie;
    private String serieNfse;
    private String tp;
    private String chaveNfseSubst;
    private String codigoMotivo;
    private String motivo;
}
