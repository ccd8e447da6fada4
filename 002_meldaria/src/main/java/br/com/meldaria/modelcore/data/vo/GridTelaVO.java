/*
 * Declares an EntityVO contract that ties a numeroControle and a numeroControleApres to an
 * InstanciaVO, with qtdLinhas as a BigDecimal and tipoExibicao as a String.
 */
package br.com.meldaria.modelcore.data.vo;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;

public abstract interface GridTelaVO extends EntityVO {

    /**
     * Unlike CampoTelaVO, this contract lets the linked InstanciaVO itself be set, not only read.
     */
    public abstract void setInstancia(InstanciaVO instancia);

    public abstract InstanciaVO getInstancia();

    public abstract void setNumeroControle(BigDecimal numeroControle);

    public abstract BigDecimal getNumeroControle();

    public abstract void setNumeroControleApres(BigDecimal numeroControleApres);

    public abstract BigDecimal getNumeroControleApres();

    public abstract void setQtdLinhas(BigDecimal qtdLinhas);

    public abstract BigDecimal getQtdLinhas();

    public abstract void setTipoExibicao(String tipoExibicao);

    public abstract String getTipoExibicao();
}
