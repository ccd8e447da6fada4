package br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.entity.nfse;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * City where the service was rendered (code, name, state) and, when the city has a partner, that
 * partner's address.
 */
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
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
