/*
 * Declares an EntityVO contract with a texto, nomeCampo, nomeTabela, valor and locale, all
 * Strings. CampoI18nVO has a similar shape, with nome in place of nomeCampo and no valor.
 */
package br.com.meldaria.modelcore.data.vo;

import br.com.meldaria.jape.vo.EntityVO;

public abstract interface OpcaoCampoI18nVO extends EntityVO {

    public abstract void setTexto(String texto);

    public abstract String getTexto();

    public abstract void setNomeCampo(String nomeCampo);

    public abstract String getNomeCampo();

    public abstract void setNomeTabela(String nomeTabela);

    public abstract String getNomeTabela();

    public abstract void setValor(String valor);

    public abstract String getValor();

    public abstract void setLocale(String locale);

    public abstract String getLocale();
}
