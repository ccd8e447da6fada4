/*
 * Declares the accessor contract for an entity value object that implements both EntityVO and
 * DynamicVO, pairing a getter and a setter for each attribute. Counters and codes travel as
 * BigDecimal and markers as String.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tgw;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.sql.Timestamp;

public abstract interface ItemConferenciaVO extends EntityVO, DynamicVO {
	
	public abstract BigDecimal getSEQUENCIA();
	
	public abstract void setSEQUENCIA( BigDecimal sequencia );
	
	public abstract BigDecimal getNUCONFERENCIA();
	
	public abstract void setNUCONFERENCIA( BigDecimal nuConferencia );
	
	public abstract BigDecimal getCODPROD();	
	
	public abstract void setCODPROD( BigDecimal codProd );
	
	public abstract BigDecimal getCODUSU();
	
	public abstract void setCODUSU( BigDecimal codUsu );
	
	public abstract String getCODBARRA();
	
	public abstract void setCODBARRA( String codBarra );
	
	/**
	 * QTDECONF and QTDAVARIA are BigDecimal, so compare them with compareTo, since equals treats 2
	 * and 2.00 as different values.
	 */
	public abstract BigDecimal getQTDECONF();
	
	public abstract void setQTDECONF( BigDecimal qtdeConf );
	
	public abstract BigDecimal getQTDAVARIA();
	
	public abstract void setQTDAVARIA( BigDecimal qtdeAvaria );
	
	/**
	 * RECONTAGEM, IGNORAR and ACEITARDIF are plain String values, so compare them with equals and
	 * not with ==, which checks object identity.
	 */
	public abstract String getRECONTAGEM();
	
	public abstract void setRECONTAGEM( String reconstagem );
	
	public abstract String getIGNORAR();
	
	public abstract void setIGNORAR( String ignorar );
	
	public abstract String getACEITARDIF();
	
	public abstract void setACEITARDIF( String acetarDif );
	
	public abstract String getDHALTER();
	
	public abstract void setDHALTER( Timestamp dhAlter );
	
	public abstract String getTIPOVOLUME();
	
	public abstract void setTIPOVOLUME( String tipoVolume );
	
	public abstract BigDecimal getCODVOLUME();
	
	public abstract void setCODVOLUME( BigDecimal codVolume );
	
	public abstract String getCONTROLE();
	
	public abstract void setCONTROLE( String controle );

}
