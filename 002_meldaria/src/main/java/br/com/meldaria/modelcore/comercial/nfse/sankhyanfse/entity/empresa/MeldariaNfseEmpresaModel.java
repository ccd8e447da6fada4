/*
 * Holds a company's registration, contact, tax-regime and address data as a mutable record; Lombok
 * generates its builder, accessors, value-based equality and string form.
 */
package br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.entity.empresa;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Builder
@Getter @Setter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
public class MeldariaNfseEmpresaModel {
    private String cnpj;
    private String inscricaoEstadual;
    private String inscricaoMunicipal;
    private String razaoSocial;
    private String nomeFantasia;
    /**
     * Boxed Boolean, so this and the other flags can stay null when unset.
     */
    private Boolean simplesNacional;
    private String email;
    private String ddd;
    private String telefone;
    private Boolean incentivoFiscal;
    private Boolean incentivadorCultural;
    private Integer regimeTributario;
    private String descricaoRegimeTributario;
    private String regimeTributarioEspecial;
    private Endereco endereco;
    private EmissaoNFSeProduto emissaoNFeProduto;

    /**
     * Every field is a reference type, so objects made here start entirely null.
     */
    public MeldariaNfseEmpresaModel() {
    }

}
