/*
 * Mutable Lombok bean holding four BigDecimal values; the all-args constructor takes them in the
 * order municipal, nacional, estadual, federal.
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
public class Ibpt {
    private BigDecimal municipal;
    private BigDecimal nacional;
    private BigDecimal estadual;
    private BigDecimal federal;
}
