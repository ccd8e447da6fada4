/*
 * Declares an EntityVO contract with a nome and an expressao string, attached to a BigDecimal
 * numeroControle and ordered by a BigDecimal sequencia.
 */
package br.com.meldaria.modelcore.data.vo;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;

public abstract interface FiltroTelaVO extends EntityVO {

    public abstract void setExpressao(String expressao);

    public abstract String getExpressao();

    public abstract void setNome(String nome);

    public abstract String getNome();

    public abstract void setNumeroControle(BigDecimal numeroControle);

    public abstract BigDecimal getNumeroControle();

    public abstract void setSequencia(BigDecimal sequencia);

    public abstract BigDecimal getSequencia();
}
