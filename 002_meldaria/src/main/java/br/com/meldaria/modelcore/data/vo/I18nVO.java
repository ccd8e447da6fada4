/*
 * Declares an EntityVO contract holding a chave, a locale and a texto, each as a String setter and
 * getter pair.
 */
package br.com.meldaria.modelcore.data.vo;

import br.com.meldaria.jape.vo.EntityVO;

public abstract interface I18nVO extends EntityVO {

    public abstract void setTexto(String texto);

    public abstract String getTexto();

    public abstract void setChave(String chave);

    public abstract String getChave();

    public abstract void setLocale(String locale);

    public abstract String getLocale();
}
