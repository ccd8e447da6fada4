/*
 * Holds the tax-related columns of one note item, built either from a JDBC row or from a
 * column-name map. The two constructors fill different fields. The ResultSet one reads all
 * twenty-one columns and turns null monetary values into zero. The map one leaves the PIS, COFINS
 * and CSSL groups, `sigla` and `nuFop` null, and forces four monetary fields to zero. Getters and
 * setters expose each field without validation.
 */
package br.com.meldaria.modelcore.comercial.impostos;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

/**
 * Plain mutable holder; no field is checked or derived.
 */
public class ItemNotaImposto {
    private BigDecimal codEmp;
    private BigDecimal codProd;
    private String grupoPis;
    private String grupoCofins;
    private String grupoCssl;
    /**
     * Never null when built from a ResultSet, but may be null from the map constructor or a
     * setter.
     */
    private BigDecimal valor;
    private BigDecimal qtdNeg;
    private BigDecimal sequencia;
    private BigDecimal vlrIpi;
    private BigDecimal vlrRepRed;
    private String trabComIpi;
    private BigDecimal vlrRepRedDin;
    private String controle;
    private String usoProd;
    /**
     * Stored as a primitive int, so it cannot carry a missing value.
     */
    private int classSubTrib;
    private String sigla;
    private BigDecimal nuFop;
    private BigDecimal vlrSubstAnt;
    private BigDecimal codTrib;
    private String origProd;
    private String codCfo;

    public ItemNotaImposto(ResultSet rs) throws SQLException {
        this.codEmp = rs.getBigDecimal("CODEMP");
        this.codProd = rs.getBigDecimal("CODPROD");
        this.grupoPis = rs.getString("GRUPOPIS");
        this.grupoCofins = rs.getString("GRUPOCOFINS");
        this.grupoCssl = rs.getString("GRUPOCSSL");
        // Null VALOR becomes zero, as do VLRIPI, VLRREPRED, VLRREPRED_DIN and VLRSUBSTANT below.
        this.valor = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("VALOR"));
        this.qtdNeg = rs.getBigDecimal("QTDNEG");
        this.sequencia = rs.getBigDecimal("SEQUENCIA");
        this.vlrIpi = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("VLRIPI"));
        this.vlrRepRed = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("VLRREPRED"));
        this.trabComIpi = rs.getString("TRABCOMIPI");
        this.vlrRepRedDin = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("VLRREPRED_DIN"));
        this.controle = rs.getString("CONTROLE");
        this.usoProd = rs.getString("USOPROD");
        // JDBC getInt returns 0 for SQL NULL, so a missing class reads as 0.
        this.classSubTrib = rs.getInt("CLASSUBTRIB");
        // Read from the SIGLAFOP column.
        this.sigla = rs.getString("SIGLAFOP");
        this.nuFop = rs.getBigDecimal("NUFOP");
        this.vlrSubstAnt = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("VLRSUBSTANT"));
        this.codTrib = rs.getBigDecimal("CODTRIB");
        this.origProd = rs.getString("ORIGPROD");
        this.codCfo = rs.getString("CODCFO");
    }

    /**
     * Expects keys named like the columns; it does no null defaulting except for the four fields
     * forced to zero.
     */
    public ItemNotaImposto(Map<String, Object> rs) {
        super();
        this.codEmp = (BigDecimal) rs.get("CODEMP");
        this.codProd = (BigDecimal) rs.get("CODPROD");
        // Not defaulted, so a missing VALOR key leaves the field null.
        this.valor = (BigDecimal) rs.get("VALOR");
        this.qtdNeg = (BigDecimal) rs.get("QTDNEG");
        this.sequencia = (BigDecimal) rs.get("SEQUENCIA");
        // These four values are ignored in the map and always start at zero here.
        this.vlrIpi = BigDecimal.ZERO;
        this.vlrRepRed = BigDecimal.ZERO;
        this.trabComIpi = (String) rs.get("TRABCOMIPI");
        this.vlrRepRedDin = BigDecimal.ZERO;
        this.controle = (String) rs.get("CONTROLE");
        this.usoProd = (String) rs.get("USOPROD");
        // Unboxing requires an Integer value: a missing key or null throws NullPointerException,
        // and any other number type throws ClassCastException.
        this.classSubTrib = (Integer) rs.get("CLASSUBTRIB");
        this.vlrSubstAnt = BigDecimal.ZERO;
        this.codTrib = (BigDecimal) rs.get("CODTRIB");
        this.origProd = (String) rs.get("ORIGPROD");
        this.codCfo = (String) rs.get("CODCFO");
    }

    public BigDecimal getCodEmp() {
        return this.codEmp;
    }

    public void setCodEmp(BigDecimal codEmp) {
        this.codEmp = codEmp;
    }

    public BigDecimal getCodProd() {
        return codProd;
    }

    public void setCodProd(BigDecimal codProd) {
        this.codProd = codProd;
    }

    public String getGrupoPis() {
        return grupoPis;
    }

    public void setGrupoPis(String grupoPis) {
        this.grupoPis = grupoPis;
    }

    public String getGrupoCofins() {
        return grupoCofins;
    }

    public void setGrupoCofins(String grupoCofins) {
        this.grupoCofins = grupoCofins;
    }

    public String getGrupoCssl() {
        return grupoCssl;
    }

    public void setGrupoCssl(String grupoCssl) {
        this.grupoCssl = grupoCssl;
    }

    public BigDecimal getValor() {
        return valor;
    }

    /**
     * Accepts null even though the ResultSet constructor guarantees a non-null value.
     */
    public void setValor(BigDecimal valor) {
        this.valor = valor;
    }

    public BigDecimal getQtdNeg() {
        return qtdNeg;
    }

    public void setQtdNeg(BigDecimal qtdNeg) {
        this.qtdNeg = qtdNeg;
    }

    public BigDecimal getSequencia() {
        return sequencia;
    }

    public void setSequencia(BigDecimal sequencia) {
        this.sequencia = sequencia;
    }

    public BigDecimal getVlrIpi() {
        return vlrIpi;
    }

    public void setVlrIpi(BigDecimal vlrIpi) {
        this.vlrIpi = vlrIpi;
    }

    public BigDecimal getVlrRepRed() {
        return vlrRepRed;
    }

    public void setVlrRepRed(BigDecimal vlrRepRed) {
        this.vlrRepRed = vlrRepRed;
    }

    public String getTrabComIpi() {
        return trabComIpi;
    }

    public void setTrabComIpi(String trabComIpi) {
        this.trabComIpi = trabComIpi;
    }

    public BigDecimal getVlrRepRedDin() {
        return vlrRepRedDin;
    }

    public void setVlrRepRedDin(BigDecimal vlrRepRedDin) {
        this.vlrRepRedDin = vlrRepRedDin;
    }

    public String getControle() {
        return controle;
    }

    public void setControle(String controle) {
        this.controle = controle;
    }

    public String getUsoProd() {
        return usoProd;
    }

    public void setUsoProd(String usoProd) {
        this.usoProd = usoProd;
    }

    /**
     * Returns 0 when the source column was null.
     */
    public int getClassSubTrib() {
        return classSubTrib;
    }

    public void setClassSubTrib(int classSubTrib) {
        this.classSubTrib = classSubTrib;
    }

    public String getSigla() {
        return sigla;
    }

    public void setSigla(String sigla) {
        this.sigla = sigla;
    }

    public BigDecimal getNuFop() {
        return nuFop;
    }

    public void setNuFop(BigDecimal nuFop) {
        this.nuFop = nuFop;
    }

    public BigDecimal getVlrSubstAnt() {
        return vlrSubstAnt;
    }

    public void setVlrSubstAnt(BigDecimal vlrSubstAnt) {
        this.vlrSubstAnt = vlrSubstAnt;
    }

    public BigDecimal getCodTrib() {
        return codTrib;
    }

    public void setCodTrib(BigDecimal codTrib) {
        this.codTrib = codTrib;
    }

    public String getOrigProd() {
        return origProd;
    }

    public void setOrigProd(String origProd) {
        this.origProd = origProd;
    }

    /**
     * Returns the CODCFO value as text, exactly as read.
     */
    public String getCodCfo() {
        return codCfo;
    }

    public void setCodCfo(String codCfo) {
        this.codCfo = codCfo;
    }
}
