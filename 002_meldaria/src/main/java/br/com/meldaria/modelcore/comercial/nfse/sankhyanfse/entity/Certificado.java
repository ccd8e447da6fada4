/*
 * Lombok-generated data holder for a certificate file, its password, validity window, raw bytes
 * and issuer details. isEmpty reports whether every field except cnpj is unset.
 */
package br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.entity;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class Certificado {
    private String cnpj;
    private String nomeArquivo;
    private String senha;
    private LocalDateTime validadeInicial;
    private LocalDateTime validadeFinal;
    private byte[] certificado;
    private String nome;
    private String emissor;
    private String cidadeEmissao;
    private String estadoEmissao;

    /**
     * Treats null, empty strings, zero-length bytes and LocalDateTime.MIN dates as unset, and
     * returns true only when all nine checked fields are unset, so a record holding just a cnpj
     * still counts as empty.
     */
    public boolean isEmpty() {
        return (nomeArquivo == null || nomeArquivo.isEmpty())
                && (senha == null || senha.isEmpty())
                && (validadeInicial == null || validadeInicial.equals(LocalDateTime.MIN))
                && (validadeFinal == null || validadeFinal.equals(LocalDateTime.MIN))
                && (certificado == null || certificado.length == 0)
                && (nome == null || nome.isEmpty())
                && (emissor == null || emissor.isEmpty())
                && (cidadeEmissao == null || cidadeEmissao.isEmpty())
                && (estadoEmissao == null || estadoEmissao.isEmpty());
    }
}
