/*
 * Declares an EntityVO contract with a nome, a String valor and a BigDecimal numeroControle.
 * ControleTelaVO.getPropriedades(String) returns one of these from a name argument.
 */
package br.com.meldaria.modelcore.data.vo;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;

public abstract interface PropriedadeControleVO extends EntityVO {

    public abstract void setNome(String nome);

    public abstract String getNome();

    public abstract void setNumeroControle(BigDecimal numeroControle);

    public abstract BigDecimal getNumeroControle();

    public abstract void setValor(String valor);

    public abstract String getValor();
}
