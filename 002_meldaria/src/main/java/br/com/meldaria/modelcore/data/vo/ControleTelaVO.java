/*
 * Declares an EntityVO contract for a control with a numero, nome, tipo, descricao,
 * orientacaoFilhos, tipoFilhos and adicional string. It also links an EventoControleVO, a
 * subControle typed as any EntityVO, raw collections of filhos and configuracoes, and a map of
 * properties.
 */
package br.com.meldaria.modelcore.data.vo;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

public abstract interface ControleTelaVO extends EntityVO {

    public abstract void setDescricao(String descricao);

    public abstract String getDescricao();

    public abstract EventoControleVO getEvento();

    public abstract void setEvento(EventoControleVO evento);

    /**
     * getFilhos has no setter in this contract, so the children cannot be replaced through this
     * interface.
     */
    public abstract Collection getFilhos();

    public abstract void setNumero(BigDecimal numero);

    public abstract BigDecimal getNumero();

    public abstract void setOrientacaoFilhos(String orientacaoFilhos);

    public abstract String getOrientacaoFilhos();

    /**
     * Properties can be read as a whole raw Map, or one at a time by name as a
     * PropriedadeControleVO.
     */
    public abstract Map getPropriedades();

    public abstract PropriedadeControleVO getPropriedades(String nome);

    /**
     * setPropriedades is overloaded for Collection and Map. The overload is chosen from the
     * argument's static type, and because the two types are unrelated, a bare null literal
     * argument would not compile as ambiguous.
     */
    public abstract void setPropriedades(Collection propriedades);

    public abstract void setPropriedades(Map propriedades);

    public abstract void setSubControle(EntityVO subControle);

    public abstract EntityVO getSubControle();

    public abstract void setTipo(String tipo);

    public abstract String getTipo();

    public abstract void setTipoFilhos(String tipoFilhos);

    public abstract String getTipoFilhos();

    public abstract String getNome();

    public abstract void setNome(String nome);

    public abstract String getAdicional();

    public abstract void setAdicional(String adicional);

    public abstract Collection getConfiguracoes();

    public abstract void setConfiguracoes(Collection configuracoes);
}
