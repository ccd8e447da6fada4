/*
 * Declares an EntityVO contract with a BigDecimal numeroCampo and ordem and three Strings, opcao,
 * valor and padrao, each as a setter and getter pair. CampoVO exposes a raw Collection named
 * opcoes.
 */
package br.com.meldaria.modelcore.data.vo;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;

public abstract interface OpcaoCampoVO extends EntityVO {

    public abstract void setNumeroCampo(BigDecimal numeroCampo);

    public abstract BigDecimal getNumeroCampo();

    public abstract void setOpcao(String opcao);

    public abstract String getOpcao();

    public abstract void setValor(String valor);

    public abstract String getValor();

    public abstract void setPadrao(String padrao);

    public abstract String getPadrao();

    public abstract void setOrdem(BigDecimal ordem);

    public abstract BigDecimal getOrdem();
}
