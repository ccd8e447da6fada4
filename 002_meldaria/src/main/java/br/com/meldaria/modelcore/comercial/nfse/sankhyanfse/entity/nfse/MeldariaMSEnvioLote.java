/*
 * Two string fields with Lombok accessors and the implicit no-argument constructor.
 */
package br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.entity.nfse;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class MeldariaMSEnvioLote {

    private String protocolo;
    private String dataHoraGeracao;
}
