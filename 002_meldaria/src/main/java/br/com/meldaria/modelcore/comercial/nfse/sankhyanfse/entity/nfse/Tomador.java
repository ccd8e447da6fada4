/*
 * Mutable holder of ten string fields and one nested Endereco, with Lombok getters, setters and
 * empty and all-argument constructors.
 */
package br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.entity.nfse;

import br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.entity.Endereco;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Setter
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class Tomador {

    private String cpfCnpj;
    private String orgPub;
    private String inscMun;
    private String inscEst;
    private String tp;
    private String nif;
    private String nome;
    private String razSoc;
    private String tel;
    private String email;
    /**
     * Null until set, so reading its fields needs a null check first.
     */
    private Endereco end;
}
