/*
 * Declares an EntityVO contract that relates a numeroControle to a numeroControleFilho, with an
 * ordem, an ativo string and an adicional string.
 */
package br.com.meldaria.modelcore.data.vo;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;

public abstract interface ControleFilhoVO extends EntityVO {

    /**
     * getControle returns a ControleTelaVO and has no matching setter in this contract.
     */
    public abstract ControleTelaVO getControle();

    public abstract void setNumeroControle(BigDecimal numeroControle);

    public abstract BigDecimal getNumeroControle();

    public abstract void setNumeroControleFilho(BigDecimal numeroControleFilho);

    public abstract BigDecimal getNumeroControleFilho();

    public abstract void setOrdem(BigDecimal ordem);

    public abstract BigDecimal getOrdem();

    public abstract void setAtivo(String ativo);

    public abstract String getAtivo();

    public abstract void setAdicional(String adicional);

    public abstract String getAdicional();
}
