/*
 * Declares an EntityVO contract with idAcesso and acesso as Strings and codUsu, codGrupo and
 * versao as BigDecimal, each a setter and getter pair. idAcesso matches the property of the same
 * name in ItemAcessoVO.
 */
package br.com.meldaria.modelcore.data.vo;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;

public abstract interface PermissaoVO extends EntityVO {

    public abstract void setIdAcesso(String idAcesso);

    public abstract String getIdAcesso();

    public abstract void setCodUsu(BigDecimal codUsu);

    public abstract BigDecimal getCodUsu();

    public abstract void setCodGrupo(BigDecimal codGrupo);

    public abstract BigDecimal getCodGrupo();

    public abstract void setAcesso(String acesso);

    public abstract String getAcesso();

    public abstract void setVersao(BigDecimal versao);

    public abstract BigDecimal getVersao();
}
