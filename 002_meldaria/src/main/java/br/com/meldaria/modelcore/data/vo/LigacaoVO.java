/*
 * Declares an EntityVO contract joining an origin InstanciaVO to a destination InstanciaVO. It
 * also carries a nome, tipo, expressao, adicional, a raw Collection of campos and three strings:
 * inserir, alterar and excluir.
 */
package br.com.meldaria.modelcore.data.vo;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.util.Collection;

public abstract interface LigacaoVO extends EntityVO {

    public abstract void setCampos(Collection campos);

    public abstract Collection getCampos();

    public abstract void setExpressao(String expressao);

    public abstract String getExpressao();

    /**
     * Each end can be set either as an InstanciaVO object or as a number. Nothing in the interface
     * ties the two together, so keeping them consistent falls to the implementation.
     */
    public abstract void setInstanciaDestino(InstanciaVO instanciaDestino);

    public abstract InstanciaVO getInstanciaDestino();

    public abstract void setInstanciaOrigem(InstanciaVO instanciaOrigem);

    public abstract BigDecimal getNumInstanciaOrigem();

    public abstract void setNumInstanciaDestino(BigDecimal numInstanciaDestino);

    public abstract BigDecimal getNumInstanciaDestino();

    public abstract void setNumInstanciaOrigem(BigDecimal numInstanciaOrigem);

    public abstract void setAdicional(String adicional);

    public abstract String getAdicional();

    public abstract void setTipo(String tipo);

    public abstract String getTipo();

    public abstract void setInserir(String inserir);

    public abstract String getInserir();

    public abstract void setAlterar(String alterar);

    public abstract String getAlterar();

    public abstract void setExcluir(String excluir);

    public abstract String getExcluir();

    public abstract void setNome(String nome);

    public abstract String getNome();

    public abstract InstanciaVO getInstanciaOrigem();
}
