/*
 * Carries the same FAP row as Fap plus a list of products, read from the current ResultSet row
 * with the same column labels. The constructor fills only the scalar fields. The product list
 * stays null until a caller supplies it through setProdutos, so reading the row and loading the
 * products are separate steps, in that order. There is no no-argument constructor, so an instance
 * always starts from a ResultSet.
 */
package br.com.meldaria.modelcore.fap.model.dto;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class FapDetalhe {

    private BigDecimal nufap;
    private BigDecimal codMetodo;
    private String descricaoMetodo;
    private BigDecimal nuNota;
    private BigDecimal codContato;
    private String nomeContato;
    private BigDecimal quantidadeHoras;
    private StatusFapEnum status;
    private BigDecimal codCoordenador;
    private String nomeCoordenador;
    private String observacao;
    /**
     * Product entries as key/description pairs, each of which may hold its own sub-list. The field
     * is null until setProdutos is called.
     */
    private List<KeyValueObjectSubList> produtos;

    /**
     * Reads the row under the cursor, which must already have been positioned by next(). A missing
     * column label throws SQLException.
     */
    public FapDetalhe(ResultSet resultSet) throws SQLException {
        setNufap(resultSet.getBigDecimal("NUFAP"));
        setCodMetodo(resultSet.getBigDecimal("CODMETOD"));
        setDescricaoMetodo(resultSet.getString("DESCRMETOD"));
        setNuNota(resultSet.getBigDecimal("NUNOTA"));
        setCodContato(resultSet.getBigDecimal("CODCONTATO"));
        setNomeContato(resultSet.getString("NOMECONTATO"));
        setQuantidadeHoras(resultSet.getBigDecimal("QTDHORAS"));
        // A null or unrecognised STATUS text makes valueOf throw, so no object is built for such a
        // row.
        setStatus(StatusFapEnum.valueOf(resultSet.getString("STATUS")));
        setCodCoordenador(resultSet.getBigDecimal("CODCOORD"));
        // NOMEUSU supplies the coordinator name.
        setNomeCoordenador(resultSet.getString("NOMEUSU"));
        setObservacao(resultSet.getString("OBSERVACAO"));
    }

    public BigDecimal getNufap() {
        return nufap;
    }

    public void setNufap(BigDecimal nufap) {
        this.nufap = nufap;
    }

    public BigDecimal getCodMetodo() {
        return codMetodo;
    }

    public void setCodMetodo(BigDecimal codMetodo) {
        this.codMetodo = codMetodo;
    }

    public String getDescricaoMetodo() {
        return descricaoMetodo;
    }

    public void setDescricaoMetodo(String descricaoMetodo) {
        this.descricaoMetodo = descricaoMetodo;
    }

    public BigDecimal getNuNota() {
        return nuNota;
    }

    public void setNuNota(BigDecimal nuNota) {
        this.nuNota = nuNota;
    }

    public BigDecimal getCodContato() {
        return codContato;
    }

    public void setCodContato(BigDecimal codContato) {
        this.codContato = codContato;
    }

    public String getNomeContato() {
        return nomeContato;
    }

    public void setNomeContato(String nomeContato) {
        this.nomeContato = nomeContato;
    }

    public BigDecimal getQuantidadeHoras() {
        return quantidadeHoras;
    }

    public void setQuantidadeHoras(BigDecimal quantidadeHoras) {
        this.quantidadeHoras = quantidadeHoras;
    }

    public StatusFapEnum getStatus() {
        return status;
    }

    public void setStatus(StatusFapEnum status) {
        this.status = status;
    }

    public BigDecimal getCodCoordenador() {
        return codCoordenador;
    }

    public void setCodCoordenador(BigDecimal codCoordenador) {
        this.codCoordenador = codCoordenador;
    }

    public String getNomeCoordenador() {
        return nomeCoordenador;
    }

    public void setNomeCoordenador(String nomeCoordenador) {
        this.nomeCoordenador = nomeCoordenador;
    }

    public String getObservacao() {
        return observacao;
    }

    public void setObservacao(String observacao) {
        this.observacao = observacao;
    }

    public List<KeyValueObjectSubList> getProdutos() {
        return produtos;
    }

    /**
     * Stores the caller's list reference as given, so later changes to that list show through
     * getProdutos.
     */
    public void setProdutos(List<KeyValueObjectSubList> produtos) {
        this.produtos = produtos;
    }
}
