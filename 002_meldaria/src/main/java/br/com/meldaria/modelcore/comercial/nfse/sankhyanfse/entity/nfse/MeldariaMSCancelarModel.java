/*
 * Mutable data holder whose eight fields Lombok exposes through getters, setters, an empty
 * constructor and one taking every field in declaration order.
 */
package br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.entity.nfse;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Setter
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class MeldariaMSCancelarModel {
    private String idClient;
    private String cnpj;
    private Integer codMunFiscal;
    private BigDecimal nuNota;
    private String codigo;
    private String motivo;
    private String ambiente;
    /**
     * Primitive, so it reads false when never set, while the wrapper and String fields read null.
     */
    private boolean cancelamentoPorSubst;
}
