/*
 * Declares an EntityVO contract with nome, descricao, tipoNumeracao and adicional strings, a
 * BigDecimal campoAutoNum and a raw Collection of campos. InstanciaVO links to it through
 * setTabela and getTabela.
 */
package br.com.meldaria.modelcore.data.vo;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.util.Collection;

public abstract interface TabelaVO extends EntityVO {

    public abstract void setDescricao(String descricao);

    public abstract String getDescricao();

    public abstract void setNome(String nome);

    public abstract String getNome();

    public abstract void setTipoNumeracao(String tipoNumeracao);

    public abstract String getTipoNumeracao();

    public abstract BigDecimal getCampoAutoNum();

    /**
     * Unlike the other setters in this package, this one returns a BigDecimal, so every
     * implementation must return a value.
     */
    public abstract BigDecimal setCampoAutoNum(BigDecimal campoAutoNum);

    public abstract String getAdicional();

    public abstract void setAdicional(String adicional);

    public abstract Collection getCampos();

    public abstract void setCampos(Collection campos);
}
