/*
 * Declares an EntityVO contract with three String properties, conteudo, nome and tipo, each as a
 * setter and getter pair.
 */
package br.com.meldaria.modelcore.data.vo;

import br.com.meldaria.jape.vo.EntityVO;

public abstract interface ScriptVO extends EntityVO {

    public abstract void setConteudo(String conteudo);

    public abstract String getConteudo();

    public abstract void setNome(String nome);

    public abstract String getNome();

    public abstract void setTipo(String tipo);

    public abstract String getTipo();
}
