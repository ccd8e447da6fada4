/*
 * Mutable Lombok bean holding three String codes; the all-args constructor takes codObra, art and
 * cei in declaration order.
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
public class ConstCivil {
    private String codObra;
    private String art;
    private String cei;
}
