/*
 * Root bean that composes Rps, RpsSubst, Prest, Tomador, lists of Servico and Parcela, and a
 * CidadePrestacao, exposed through Lombok getters and setters.
 */
package br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.entity.nfse;

import br.com.meldaria.modelcore.comercial.nfse.CidadePrestacao;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class Nfse {
    private Rps rps;
    private RpsSubst rpsSubst;
    private Prest prest;
    private Tomador tomador;
    /**
     * The no-args constructor leaves both lists null until they are set.
     */
    private List<Servico> serv;
    private List<Parcela> parcelas;
    private CidadePrestacao cidadePrestacao;
    /**
     * Lombok names these getters isTagValorTotalRecebidoSaoPaulo and isConsideraValorLiquido; both
     * default to false.
     */
    private boolean tagValorTotalRecebidoSaoPaulo;
    private boolean consideraValorLiquido;
    private double valorServicosTerceiros;
    private String tipoDeducao;
}
