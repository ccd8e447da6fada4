/*
 * Carries one service-invoice record between layers: provider and queue identifiers, the XML for
 * the note, DPS, RPS and cancellation confirmation, timestamps, numbers, and the authorization and
 * cancellation statuses as enum values. Lombok generates the accessors and both constructors, and
 * the all-fields constructor follows the field declaration order.
 */
package br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.entity;

import br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.enums.StatusCancelamentoNfseEnum;
import br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.enums.StatusNfseEnum;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class NfseDTO {
    private String id;
    private Integer idProvedor;
    private String protocoloFila;
    private String chave;
    private String xmlNota;
    private String xmlConfCancelamento;
    private LocalDateTime dhCriado;
    private LocalDateTime dhModificado;
    private String idClient;
    private Integer nroRps;
    private String nroNfse;
    private StatusNfseEnum statusAutorizacao;
    private StatusCancelamentoNfseEnum statusCancelamento;
    private String motivoStatus;
    private Integer nuNota;
    private String xmlDps;
    private String xmlRps;
    private String codigoVerificacao;

    @Override
    public String toString() {
        // Lists every field in declaration order, including the full XML strings, so the output
        // grows with those documents; string concatenation prints null fields as the text null.
        return "NfseDTO [id=" + id + ", idProvedor=" + idProvedor + ", protocoloFila=" + protocoloFila + ", chave="
                + chave + ", xmlNota=" + xmlNota + ", xmlConfCancelamento=" + xmlConfCancelamento + ", dhCriado="
                + dhCriado + ", dhModificado=" + dhModificado + ", idClient=" + idClient + ", nroRps=" + nroRps
                + ", nroNfse=" + nroNfse + ", statusAutorizacao=" + statusAutorizacao + ", statusCancelamento="
                + statusCancelamento + ", motivoStatus=" + motivoStatus + ", nuNota=" + nuNota + ", xmlDps=" + xmlDps
                + ", xmlRps=" + xmlRps + ", codigoVerificacao=" + codigoVerificacao + "]";
    }
}
