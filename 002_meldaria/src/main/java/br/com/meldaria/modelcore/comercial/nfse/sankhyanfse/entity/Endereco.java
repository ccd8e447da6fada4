/*
 * Mutable address holder with Lombok getters, setters and two constructors; the all-fields
 * constructor takes the eleven values in declaration order, so reordering fields changes its
 * signature.
 */
package br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.entity;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class Endereco {
    private String tipo;
    private String logradouro;
    private String num;
    private String compl;
    private String bai;
    private String descCid;
    private Integer cmf;
    private String uf;
    private String descrPais;
    private BigDecimal codPais;
    private String cep;
}
