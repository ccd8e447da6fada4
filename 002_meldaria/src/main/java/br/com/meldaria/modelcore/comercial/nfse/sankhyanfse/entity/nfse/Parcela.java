/*
 * Mutable Lombok bean holding seq, desdobramento, venc, tipo and vlr; the all-args constructor
 * takes them in that order.
 */
package br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.entity.nfse;

import java.math.BigDecimal;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class Parcela {
    /**
     * A boxed Integer, so it is null until set, not 0.
     */
    private Integer seq;
    private String desdobramento;
    /**
     * java.util.Date is mutable, so one instance passed to several beans shares later changes.
     */
    private Date venc;
    private String tipo;
    private BigDecimal vlr;
}
