/*
 * Declares an EntityVO contract holding a texto, a nome and a locale, each as a String setter and
 * getter pair.
 */
package br.com.meldaria.modelcore.data.vo;

import br.com.meldaria.jape.vo.EntityVO;

public abstract interface InstanciaI18nVO extends EntityVO {

    public abstract void setTexto(String texto);

    public abstract String getTexto();

    public abstract void setNome(String nome);

    public abstract String getNome();

    public abstract void setLocale(String locale);

    public abstract String getLocale();
}
