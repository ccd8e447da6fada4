/*
 * Declares a value object that is both an EntityVO and a DynamicVO, combining scalar properties
 * with two Collection-valued properties and an EntityVO returned by getGrupoProduto. Most
 * properties have a set method and a get method. The collections are raw Collection types, so
 * their element types are not checked at compile time and callers must cast what they read.
 */
package br.com.meldaria.modelcore.dwfdata.vo;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.util.Collection;

public interface ProdutoVO extends EntityVO, DynamicVO {
	void setCODPROD(BigDecimal codprod);
	BigDecimal getCODPROD();
	void setDESCRPROD(String descrprod);
	String getDESCRPROD();
	void setCOMPLDESC(String compldesc);
	String getCOMPLDESC();
	void setCARACTERISTICAS(String caracteristicas);
	String getCARACTERISTICAS();
	void setREFERENCIA(String referencia);
	String getREFERENCIA();
	void setREFFORN(String refforn);
	public String getREFFORN();
	void setCODGRUPOPROD(BigDecimal codgrupoprod);
	BigDecimal getCODGRUPOPROD();
	void setMARCA(String marca);
	String getMARCA();
	void setCODVOL(String codvol);
	String getCODVOL();
	void setLOCALIZACAO(String localizacao);
	String getLOCALIZACAO();
	/**
	 * VolumeAlternativo and ProdutoAlternativo use camel-case names, unlike the upper-case scalar
	 * properties, and both take and return raw Collections.
	 */
	void setVolumeAlternativo(Collection volumeAlternativo);
	Collection getVolumeAlternativo();
	void setProdutoAlternativo(Collection produtoAlternativo);
	Collection getProdutoAlternativo();
	/**
	 * DECVLR, CODIPI, CODTAB and the CST and CODENQ properties are BigDecimal. USOPROD, TIPSUBST
	 * and the TEMIPI flags are Strings.
	 */
	void setDECVLR(BigDecimal decvlr);
	BigDecimal getDECVLR();
	void setCODIPI(BigDecimal codipi);
	BigDecimal getCODIPI();
	void setUSOPROD(String usoprod);
	String getUSOPROD();
	void setTIPSUBST(String tipsubst);
	String getTIPSUBST();
	void setTEMIPICOMPRA(String temipicompra);
	String getTEMIPICOMPRA();
	void setTEMIPIVENDA(String temipivenda);
	String getTEMIPIVENDA();
	void setCODTAB(BigDecimal codtab);
	BigDecimal getCODTAB();
	/**
	 * PESOBRUTO, PESOLIQ and M3 are BigDecimal, so weights and volumes keep exact decimal digits.
	 */
	void setPESOBRUTO(BigDecimal pesobruto);
	BigDecimal getPESOBRUTO();
	void setUTILIZAWMS(String utilizawms);
	public BigDecimal getUTILIZAWMS();
	void setM3(BigDecimal m3);
	public BigDecimal getM3();
	void setPESOLIQ(BigDecimal pesoliq);
	public BigDecimal getPESOLIQ();
	void setCSTIPIENT(BigDecimal cstipient);
	public BigDecimal getCSTIPIENT();
	void setCSTIPISAI(BigDecimal cstipisai);
	public BigDecimal getCSTIPISAI();
	/**
	 * getGrupoProduto has no setter and returns a plain EntityVO, so callers needing a specific
	 * type must cast it.
	 */
	public EntityVO getGrupoProduto();
	void setCODENQIPIENT(BigDecimal codenqipient);
	public BigDecimal getCODENQIPIENT();
	void setCODENQIPISAI(BigDecimal codenqipisai);
	public BigDecimal getCODENQIPISAI();
}
