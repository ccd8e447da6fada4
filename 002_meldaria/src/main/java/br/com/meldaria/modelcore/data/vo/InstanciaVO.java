/*
 * Declares an EntityVO contract for an instance, holding a BigDecimal numero, numeroPai and
 * numeroExtensao and a nomeTabela with a linked TabelaVO. It also holds descriptive strings and
 * string properties such as ativo, raiz, usaCriterio and isLib. Most properties are setter and
 * getter pairs, but getInstanciaPai and getLigacoes are read-only here.
 */
package br.com.meldaria.modelcore.data.vo;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.util.Collection;

public abstract interface InstanciaVO extends EntityVO {

    public abstract void setAtivo(String ativo);

    public abstract String getAtivo();

    public abstract void setDescricao(String descricao);

    public abstract String getDescricao();

    public abstract void setExpressao(String expressao);

    public abstract String getExpressao();

    public abstract void setNome(String nome);

    public abstract String getNome();

    public abstract void setNomeTabela(String nomeTabela);

    public abstract String getNomeTabela();

    public abstract void setNumero(BigDecimal numero);

    public abstract BigDecimal getNumero();

    public abstract void setRaiz(String raiz);

    public abstract String getRaiz();

    public abstract void setUsaCriterio(String usaCriterio);

    public abstract String getUsaCriterio();

    /**
     * numeroPai can be set while getInstanciaPai has no setter, so through this contract the
     * parent link changes only by number.
     */
    public abstract void setNumeroPai(BigDecimal numeroPai);

    public abstract BigDecimal getNumeroPai();

    public abstract void setAdicional(String adicional);

    public abstract String getAdicional();

    public abstract void setResourceID(String resourceID);

    public abstract String getResourceID();

    public abstract void setDefinicaoInst(String definicaoInst);

    public abstract String getDefinicaoInst();

    public abstract void setIsLib(String isLib);

    public abstract String getIsLib();

    public abstract void setTabela(TabelaVO tabela);

    public abstract TabelaVO getTabela();

    public abstract InstanciaVO getInstanciaPai();

    public abstract void setNumeroExtensao(BigDecimal numeroExtensao);

    public abstract BigDecimal getNumeroExtensao();

    /**
     * This is a raw Collection, so its element type is not stated here and callers cast each
     * element.
     */
    public abstract Collection getLigacoes();

    public abstract void setTipoForm(String tipoForm);

    public abstract String getTipoForm();

    public abstract void setCategoria(String categoria);

    public abstract String getCategoria();

    public abstract void setTelaDescription(String telaDescription);

    public abstract String getTelaDescription();
}
