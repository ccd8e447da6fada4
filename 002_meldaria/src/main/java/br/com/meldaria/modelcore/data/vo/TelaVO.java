/*
 * Declares an EntityVO contract linking a numeroControle and a numeroInstancia to an InstanciaVO.
 * It has a setter and getter for each, so the object and the number are set independently.
 */
package br.com.meldaria.modelcore.data.vo;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;

public abstract interface TelaVO extends EntityVO {

    public abstract void setInstancia(InstanciaVO instancia);

    public abstract InstanciaVO getInstancia();

    public abstract void setNumeroControle(BigDecimal numeroControle);

    public abstract BigDecimal getNumeroControle();

    public abstract void setNumeroInstancia(BigDecimal numeroInstancia);

    public abstract BigDecimal getNumeroInstancia();
}
