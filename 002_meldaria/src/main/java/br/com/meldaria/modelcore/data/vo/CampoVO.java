/*
 * Declares an EntityVO contract with String properties such as nome, nomeTabela, tipo,
 * apresentacao, expressao and mascara. It also holds a BigDecimal numero and ordem, a Boolean
 * ehPrimaryKey, a DBColumnMetadata, a raw Collection of opcoes and a raw Map of atributos. Most
 * members are setter and getter pairs. getAtributos is also overloaded to take a name and return a
 * single AtributoCampoVO instead of the whole Map.
 */
package br.com.meldaria.modelcore.data.vo;

import br.com.meldaria.jape.dao.DBColumnMetadata;
import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

public abstract interface CampoVO extends EntityVO {

    public abstract void setApresentacao(String apresentacao);

    public abstract String getApresentacao();

    public abstract void setCalculado(String calculado);

    public abstract String getCalculado();

    public abstract void setDescricao(String descricao);

    public abstract String getDescricao();

    /**
     * Typed as the Boolean wrapper rather than boolean, so an implementation can hold null as well
     * as true or false, and unboxing a null result throws NullPointerException.
     */
    public abstract void setEhPrimaryKey(Boolean ehPrimaryKey);

    public abstract Boolean getEhPrimaryKey();

    public abstract void setExpressao(String expressao);

    public abstract String getExpressao();

    public abstract void setMascara(String mascara);

    public abstract String getMascara();

    public abstract void setMetadata(DBColumnMetadata metadata);

    public abstract DBColumnMetadata getMetadata();

    public abstract void setNome(String nome);

    public abstract String getNome();

    public abstract void setNomeTabela(String nomeTabela);

    public abstract String getNomeTabela();

    public abstract void setNumero(BigDecimal numero);

    public abstract BigDecimal getNumero();

    /**
     * This is a raw Collection, so the element type is not declared here and callers cast each
     * element.
     */
    public abstract Collection getOpcoes();

    public abstract void setOpcoes(Collection opcoes);

    public abstract void setOrdem(BigDecimal ordem);

    public abstract BigDecimal getOrdem();

    public abstract void setPermitePadrao(String permitePadrao);

    public abstract String getPermitePadrao();

    public abstract void setPermitePesquisa(String permitePesquisa);

    public abstract String getPermitePesquisa();

    public abstract void setTipo(String tipo);

    public abstract String getTipo();

    public abstract void setVisivelGridPesquisa(String visivelGridPesquisa);

    public abstract String getVisivelGridPesquisa();

    public abstract void setTipoApresentacao(String tipoApresentacao);

    public abstract String getTipoApresentacao();

    public abstract void setSistema(String sistema);

    public abstract String getSistema();

    /**
     * The Map is raw, so neither its key type nor its value type is fixed by this contract.
     */
    public abstract Map getAtributos();

    public abstract void setAtributos(Map atributos);

    public abstract AtributoCampoVO getAtributos(String nome);

    public abstract void setAdicional(String adicional);

    public abstract String getAdicional();
}
