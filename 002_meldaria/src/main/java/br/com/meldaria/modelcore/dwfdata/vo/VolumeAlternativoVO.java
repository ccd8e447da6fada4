/*
 * Declares a value object over EntityVO that gives each of its eleven properties a get/set pair.
 * The BigDecimal values CODPROD, QUANTIDADE, M3 and MULTIPVLR sit beside String fields such as
 * CODVOL, DIVIDEMULTIPLICA and CODBARRA.
 */
package br.com.meldaria.modelcore.dwfdata.vo;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;

public interface VolumeAlternativoVO extends EntityVO {
	/**
	 * CODPROD omits the public modifier, but interface methods are implicitly public, so it is
	 * reachable like the rest.
	 */
	BigDecimal getCODPROD();
	void setCODPROD(BigDecimal codprod);
	public String getCODVOL();
	public void setCODVOL(String codvol);
	public String getCONTROLE();
	public void setCONTROLE(String controle);
	public String getDIVIDEMULTIPLICA();
	public void setDIVIDEMULTIPLICA(String dividemultiplica);
	public BigDecimal getQUANTIDADE();
	public void setQUANTIDADE(BigDecimal quantidade);
	public String getATIVO();
	public void setATIVO(String ativo);
	public String getSELECIONADO();
	public void setSELECIONADO(String selecionado);
	public BigDecimal getM3();
	public void setM3(BigDecimal m3);
	public String getCODBARRA();
	public void setCODBARRA(String codbarra);
	public String getTIPCODBARRA();
	public void setTIPCODBARRA(String tipcodbarra);
	public BigDecimal getMULTIPVLR();
	public void setMULTIPVLR(BigDecimal multipvlr);

}
