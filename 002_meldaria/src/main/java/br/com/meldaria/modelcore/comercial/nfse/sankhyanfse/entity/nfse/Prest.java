/*
 * Mutable Lombok bean holding six Strings: cpfCnpj, inscEst, inscMun, razaoSocial, fone and email.
 * Each is null until it is set.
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
public class Prest {
    private String cpfCnpj;
    private String inscEst;
    private String inscMun;
    private String razaoSocial;
    private String fone;
    private String email;
}
