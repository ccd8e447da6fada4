/*
 * Holds one row of a parent-linked activity list: its number, description, parent number and
 * level. It can be built empty or read from the current row of a JDBC ResultSet.
 */
package br.com.meldaria.modelcore.model;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;

public class Atividade {

    private BigDecimal numAtividade;

    private String descricao;

    private BigDecimal numAtividadePai;

    private Integer grau;

    public Atividade() {
    }

    /**
     * Reads the row under the cursor by column label, so the query must select NUMATV, DESCRICAO,
     * NUMATVPAI and GRAU; getInt turns a SQL NULL GRAU into 0, while the BigDecimal and String
     * columns stay null.
     */
    public Atividade(ResultSet resultSet) throws SQLException {
        setNumAtividade(resultSet.getBigDecimal("NUMATV"));
        setDescricao(resultSet.getString("DESCRICAO"));
        setNumAtividadePai(resultSet.getBigDecimal("NUMATVPAI"));
        setGrau(resultSet.getInt("GRAU"));
    }

    public BigDecimal getNumAtividade() {
        return numAtividade;
    }

    public void setNumAtividade(BigDecimal numAtividade) {
        this.numAtividade = numAtividade;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public BigDecimal getNumAtividadePai() {
        return numAtividadePai;
    }

    public void setNumAtividadePai(BigDecimal numAtividadePai) {
        this.numAtividadePai = numAtividadePai;
    }

    public Integer getGrau() {
        return grau;
    }

    public void setGrau(Integer grau) {
        this.grau = grau;
    }

}
