/*
 * Declares an EntityVO contract with a BigDecimal numeroCampo, altura and largura, and String
 * properties alinhamento, label, mascara, tipo, visivel, maximo, media, minimo and soma.
 * CampoRelatorioVO.getPropriedadeCampo returns this type.
 */
package br.com.meldaria.modelcore.data.vo;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;

public abstract interface PropriedadeCampoVO extends EntityVO {

    public abstract void setAlinhamento(String alinhamento);

    public abstract String getAlinhamento();

    public abstract void setAltura(BigDecimal altura);

    public abstract BigDecimal getAltura();

    public abstract void setLabel(String label);

    public abstract String getLabel();

    public abstract void setLargura(BigDecimal largura);

    public abstract BigDecimal getLargura();

    public abstract void setMascara(String mascara);

    public abstract String getMascara();

    /**
     * maximo, media, minimo and soma are typed as String rather than BigDecimal like altura and
     * largura, so callers convert them before any arithmetic.
     */
    public abstract void setMaximo(String maximo);

    public abstract String getMaximo();

    public abstract void setMedia(String media);

    public abstract String getMedia();

    public abstract void setMinimo(String minimo);

    public abstract String getMinimo();

    public abstract void setNumeroCampo(BigDecimal numeroCampo);

    public abstract BigDecimal getNumeroCampo();

    public abstract void setSoma(String soma);

    public abstract String getSoma();

    public abstract void setTipo(String tipo);

    public abstract String getTipo();

    public abstract void setVisivel(String visivel);

    public abstract String getVisivel();
}
