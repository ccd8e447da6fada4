/*
 * Mutable state holder for token-per-product processing. It keeps two lookup maps (tokens grouped
 * by product code, and tokens by their own code), a reusable CRC32, and the current row's context:
 * result set, product code, entity, token and token key. The map getters create an empty map if
 * the stored one was set to null, so readers never get null. `createNewRelevanciaToColumn` reads
 * `tokenProduto` and `entidade`, so both must be set before it is called.
 */
package br.com.meldaria.modelcore.scheduled;

import br.com.meldaria.modelcore.helper.TokenProdutoHelper;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

public class TokenProdutoVRHelper {

    /**
     * Groups tokens by product code, with one set per product.
     */
    private Map<BigDecimal, Set<Token>> tokensPorCodProd = new HashMap<>();
    /**
     * Indexes tokens by token code; `getToken(BigDecimal)` reads this map and returns null for an
     * unknown code.
     */
    private Map<BigDecimal, Token> tokenPorCodTok = new HashMap<>();
    private CRC32 crc = new CRC32();
    private Token token;
    private ResultSet resultSet;
    private TokenProdutoHelper.TokenProduto tokenProduto;
    private BigDecimal codProd;
    private BigDecimal newRelevancia;
    private String entidade;
    private String chaveToken;

    public Map<BigDecimal, Set<Token>> getTokensPorCodProd() {
        // The setter accepts null; an empty map replaces it here, so callers can add entries
        // without a null check.
        if (tokensPorCodProd == null) {
            tokensPorCodProd = new HashMap<>();
        }
        return tokensPorCodProd;
    }

    public void setTokensPorCodProd(Map<BigDecimal, Set<Token>> tokensPorCodProd) {
        this.tokensPorCodProd = tokensPorCodProd;
    }

    public Map<BigDecimal, Token> getTokenPorCodTok() {
        if (tokenPorCodTok == null) {
            tokenPorCodTok = new HashMap<>();
        }
        return tokenPorCodTok;
    }

    public void setTokenPorCodTok(Map<BigDecimal, Token> tokenPorCodTok) {
        this.tokenPorCodTok = tokenPorCodTok;
    }

    public Token getToken(BigDecimal codTok) {
        return getTokenPorCodTok().get(codTok);
    }

    public CRC32 getCrc() {
        if (crc == null) {
            crc = new CRC32();
        }
        return crc;
    }

    /**
     * Resets first so the checksum covers only this string, not earlier updates; the result is
     * read through `getCrc().getValue()`. `getBytes()` uses the platform default charset.
     */
    public void updateCRC32(String token) {
        crc.reset();
        crc.update(token.getBytes());
    }

    public BigDecimal getCodProd() {
        return codProd;
    }

    public void setCodProd(BigDecimal codProd) {
        this.codProd = codProd;
    }

    public BigDecimal getNewRelevancia() {
        return newRelevancia;
    }

    public void createNewRelevanciaToColumn(String columnName) {
        // Computes the relevance for the current entity and the given column, and stores it for
        // `getNewRelevancia`.
        newRelevancia = BigDecimal.valueOf(tokenProduto.getRelevancia(entidade, columnName));
    }

    public String getChaveToken() {
        return chaveToken;
    }

    public void setChaveToken(String chaveToken) {
        this.chaveToken = chaveToken;
    }

    /**
     * Returns the current token, unlike `getToken(BigDecimal)`, which looks one up by code.
     */
    public Token getToken() {
        return token;
    }

    public void setToken(Token token) {
        this.token = token;
    }

    public ResultSet getResultSet() {
        return resultSet;
    }

    public void setResultSet(ResultSet resultSet) {
        this.resultSet = resultSet;
    }

    public TokenProdutoHelper.TokenProduto getTokenProduto() {
        return tokenProduto;
    }

    public void setTokenProduto(TokenProdutoHelper.TokenProduto tokenProduto) {
        this.tokenProduto = tokenProduto;
    }

    public String getEntidade() {
        return entidade;
    }

    public void setEntidade(String entidade) {
        this.entidade = entidade;
    }
}
