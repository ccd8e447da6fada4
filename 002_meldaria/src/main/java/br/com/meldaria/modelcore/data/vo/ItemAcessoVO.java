/*
 * Declares an EntityVO contract with an idAcesso, a sigla, a BigDecimal sequencia and a descricao.
 * PermissaoVO carries an idAcesso string of the same name.
 */
package br.com.meldaria.modelcore.data.vo;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;

public abstract interface ItemAcessoVO extends EntityVO {

    public abstract void setIdAcesso(String idAcesso);

    public abstract String getIdAcesso();

    public abstract void setSigla(String sigla);

    public abstract String getSigla();

    public abstract void setSequencia(BigDecimal sequencia);

    public abstract BigDecimal getSequencia();

    public abstract void setDescricao(String descricao);

    public abstract String getDescricao();
}
