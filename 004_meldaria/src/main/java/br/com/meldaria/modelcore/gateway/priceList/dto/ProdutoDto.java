package br.com.meldaria.modelcore.gateway.priceList.dto;

import java.math.BigDecimal;

/**
 * Produto de uma lista de preços: código, descrição e preço na tabela padrão.
 */
public class ProdutoDto {
    private BigDecimal id;
    private String descricao;
    private BigDecimal preco;

    public BigDecimal getId() {
        return id;
    }

    public void setId(BigDecimal id) {
        this.id = id;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public void setPreco(BigDecimal preco) {
        this.preco = preco;
    }
}
