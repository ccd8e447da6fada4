/*
 * Declares an EntityVO contract linking a BigDecimal numeroControle to an onClick string, each as
 * a setter and getter pair.
 */
package br.com.meldaria.modelcore.data.vo;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;

public abstract interface EventoControleVO extends EntityVO {

    public abstract void setNumeroControle(BigDecimal numeroControle);

    public abstract BigDecimal getNumeroControle();

    public abstract void setOnClick(String onClick);

    public abstract String getOnClick();
}
