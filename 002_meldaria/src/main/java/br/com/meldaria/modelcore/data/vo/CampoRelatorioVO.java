/*
 * Declares an EntityVO contract that combines scalar values (numeroCampo, numeroRelatorio,
 * sequencia, codPath, nivelPath and nome) with linked objects: a CampoVO, a PropriedadeCampoVO and
 * a collection named caminhoInstancia. Every member comes as a setter and getter pair.
 */
package br.com.meldaria.modelcore.data.vo;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.util.Collection;

public abstract interface CampoRelatorioVO extends EntityVO {

    /**
     * This is a raw Collection, so its element type is not fixed by the contract and readers must
     * cast each element they take out.
     */
    public abstract void setCaminhoInstancia(Collection caminhoInstancia);

    public abstract Collection getCaminhoInstancia();

    public abstract void setCampo(CampoVO campo);

    public abstract CampoVO getCampo();

    public abstract void setCodPath(String codPath);

    public abstract String getCodPath();

    public abstract void setNivelPath(BigDecimal nivelPath);

    public abstract BigDecimal getNivelPath();

    public abstract void setNome(String nome);

    public abstract String getNome();

    public abstract void setNumeroCampo(BigDecimal numeroCampo);

    public abstract BigDecimal getNumeroCampo();

    public abstract void setNumeroRelatorio(BigDecimal numeroRelatorio);

    public abstract BigDecimal getNumeroRelatorio();

    public abstract void setPropriedadeCampo(PropriedadeCampoVO propriedadeCampo);

    public abstract PropriedadeCampoVO getPropriedadeCampo();

    public abstract void setSequencia(BigDecimal sequencia);

    public abstract BigDecimal getSequencia();
}
