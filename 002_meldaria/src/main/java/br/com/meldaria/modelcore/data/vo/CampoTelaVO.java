/*
 * Declares an EntityVO contract that ties a numeroControle to a field and an instance. A second
 * field and instance are used for presentation, alongside a chave and a tipoExibicao string.
 */
package br.com.meldaria.modelcore.data.vo;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;

public abstract interface CampoTelaVO extends EntityVO {

    /**
     * The CampoVO and InstanciaVO accessors have no setters in this contract, while their
     * BigDecimal number counterparts do. Through this interface, a link can therefore be changed
     * only by its number.
     */
    public abstract CampoVO getCampo();

    public abstract CampoVO getCampoApresentacao();

    public abstract void setChave(String chave);

    public abstract String getChave();

    public abstract InstanciaVO getInstancia();

    public abstract InstanciaVO getInstanciaApresentacao();

    public abstract void setNumeroCampo(BigDecimal numeroCampo);

    public abstract BigDecimal getNumeroCampo();

    public abstract void setNumeroCampoApresentacao(BigDecimal numeroCampoApresentacao);

    public abstract BigDecimal getNumeroCampoApresentacao();

    public abstract void setNumeroControle(BigDecimal numeroControle);

    public abstract BigDecimal getNumeroControle();

    public abstract void setNumeroInstancia(BigDecimal numeroInstancia);

    public abstract BigDecimal getNumeroInstancia();

    public abstract void setNumeroInstanciaApresentacao(BigDecimal numeroInstanciaApresentacao);

    public abstract BigDecimal getNumeroInstanciaApresentacao();

    public abstract void setTipoExibicao(String tipoExibicao);

    public abstract String getTipoExibicao();
}
