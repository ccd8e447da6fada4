/*
 * Declares an EntityVO contract pairing an origin field number and instance number with a
 * destination field number and instance number, plus an origemObrigatoria string.
 */
package br.com.meldaria.modelcore.data.vo;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;

public abstract interface LigacaoCampoVO extends EntityVO {

    public abstract void setNumCampoDestino(BigDecimal numCampoDestino);

    public abstract BigDecimal getNumCampoDestino();

    public abstract void setNumCampoOrigem(BigDecimal numCampoOrigem);

    public abstract BigDecimal getNumCampoOrigem();

    public abstract void setNumInstanciaDestino(BigDecimal numInstanciaDestino);

    public abstract BigDecimal getNumInstanciaDestino();

    public abstract void setNumInstanciaOrigem(BigDecimal numInstanciaOrigem);

    public abstract BigDecimal getNumInstanciaOrigem();

    /**
     * The CampoVO at each end is read-only here, and only the numbers have setters.
     */
    public abstract CampoVO getCampoDestino();

    public abstract CampoVO getCampoOrigem();

    public abstract void setOrigemObrigatoria(String origemObrigatoria);

    public abstract String getOrigemObrigatoria();
}
