/*
 * Value-object contract extending EntityVO: paired String and BigDecimal setters and getters for
 * an instance record's columns, plus getTabela, getInstanciaPai and getLigacoes for related
 * objects.
 */
package br.com.meldaria.modelcore.data.vo;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.util.Collection;

public interface InstanciaVO extends EntityVO {
    void setAtivo(String ativo);

    String getAtivo();

    void setDescricao(String descricao);

    String getDescricao();

    void setExpressao(String expressao);

    String getExpressao();

    void setNome(String nome);

    String getNome();

    void setNomeTabela(String nomeTabela);

    String getNomeTabela();

    void setNumero(BigDecimal numero);

    BigDecimal getNumero();

    void setRaiz(String raiz);

    String getRaiz();

    void setUsaCriterio(String usaCriterio);

    String getUsaCriterio();

    void setNumeroPai(BigDecimal numeroPai);

    BigDecimal getNumeroPai();

    void setAdicional(String adicional);

    String getAdicional();

    void setResourceID(String resourceID);

    String getResourceID();

    void setDefinicaoInst(String definicaoInst);

    String getDefinicaoInst();

    void setIsLib(String isLib);

    String getIsLib();

    void setTabela(TabelaVO tabela);

    TabelaVO getTabela();

    /**
     * Has no matching setter, unlike most accessors here; only setNumeroPai stores anything about
     * the parent.
     */
    InstanciaVO getInstanciaPai();

    void setNumeroExtensao(BigDecimal numeroExtensao);

    BigDecimal getNumeroExtensao();

    /**
     * Also getter-only; the element type of the returned Collection is not declared.
     */
    Collection getLigacoes();
}
