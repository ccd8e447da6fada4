/*
 * Declares an EntityVO contract with a numero, nome, descricao and sql string. It also holds two
 * raw Collections, campos and parametros, whose element types are not declared here.
 */
package br.com.meldaria.modelcore.data.vo;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.util.Collection;

public abstract interface RelatorioVO extends EntityVO {

    public abstract void setCampos(Collection campos);

    public abstract Collection getCampos();

    public abstract void setDescricao(String descricao);

    public abstract String getDescricao();

    public abstract void setNome(String nome);

    public abstract String getNome();

    public abstract void setNumero(BigDecimal numero);

    public abstract BigDecimal getNumero();

    public abstract void setParametros(Collection parametros);

    public abstract Collection getParametros();

    /**
     * The sql is held as a plain String property, and this contract itself does not run or check
     * it.
     */
    public abstract void setSql(String sql);

    public abstract String getSql();
}
