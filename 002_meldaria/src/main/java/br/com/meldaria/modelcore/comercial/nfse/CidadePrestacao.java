package br.com.meldaria.modelcore.comercial.nfse;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The city where the service of an NFS-e is rendered, as the microservice client's XML generator
 * fills it: the city's fiscal code, name and state, and the address of the partner linked to it.
 */
@Getter
@Setter
@NoArgsConstructor
public class CidadePrestacao {
    private String codigo;
    private String descricao;
    private String estado;
    private String bairro;
    private String cep;
    private String complemento;
    private String logradouro;
    private String numero;
    private String tipoLogradouro;
}
