/*
 * Mutable holder of two strings with Lombok getters and setters only.
 */
package br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.entity.nfse;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class MeldariaMSCancelarResponseModel {
    private String status;
    private String mensagem;
}
