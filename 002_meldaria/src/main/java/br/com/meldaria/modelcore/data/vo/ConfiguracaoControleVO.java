/*
 * Declares an EntityVO contract carrying a nome, a String valor, a BigDecimal numeroControle and a
 * BigDecimal codUsu, each as a setter and getter pair.
 */
package br.com.meldaria.modelcore.data.vo;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;

public abstract interface ConfiguracaoControleVO extends EntityVO {

    public abstract void setNome(String nome);

    public abstract String getNome();

    public abstract void setNumeroControle(BigDecimal numeroControle);

    public abstract BigDecimal getNumeroControle();

    public abstract void setCodUsu(BigDecimal codUsu);

    public abstract BigDecimal getCodUsu();

    public abstract void setValor(String valor);

    public abstract String getValor();
}
