/*
 * Declares typed accessors for a ProdutoVO record and extends EntityVO and DynamicVO. Properties
 * come as set/get pairs named in upper case: numeric ones are BigDecimal and text ones are String.
 * VolumeAlternativo and ProdutoAlternativo are raw Collections, and getGrupoProduto is a read-only
 * EntityVO with no setter. A concrete class must implement every method declared here.
 */
package br.com.meldaria.modelcore.dwfdata.vo;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.util.Collection;

public interface ProdutoVO extends EntityVO, DynamicVO {
	
	/**
	 * CODPROD, like the other numeric properties, is a BigDecimal, so compare values with
	 * compareTo. equals also checks scale: 10 and 10.0 are unequal by equals, but compareTo
	 * returns 0 for them.
	 */
	public void setCODPROD( BigDecimal value ); 
	public BigDecimal getCODPROD( ); 

	public void setDESCRPROD( String value ); 
	public String getDESCRPROD( ); 

	public void setCOMPLDESC( String value ); 
	public String getCOMPLDESC( ); 

	public void setCARACTERISTICAS( String value ); 
	public String getCARACTERISTICAS( ); 

	public void setREFERENCIA( String value ); 
	public String getREFERENCIA( ); 

	public void setREFFORN( String value ); 
	public String getREFFORN( );
	
	public void setCODGRUPOPROD( BigDecimal value );
	public BigDecimal getCODGRUPOPROD( );  
	
	public void setMARCA( String value ); 
	public String getMARCA( ); 

	public void setCODVOL( String value ); 
	public String getCODVOL( ); 

	public void setLOCALIZACAO( String value ); 
	public String getLOCALIZACAO( ); 

	/**
	 * Raw Collection with no element type, as is ProdutoAlternativo below. Callers must cast each
	 * element themselves, and a wrong element type shows up only at run time as a
	 * ClassCastException.
	 */
	public void setVolumeAlternativo( Collection value ); 
	public Collection getVolumeAlternativo( ); 

	public void setProdutoAlternativo( Collection value ); 
	public Collection getProdutoAlternativo( ); 

	public void setDECVLR( BigDecimal value ); 
	public BigDecimal getDECVLR( );
	
	public void setCODIPI( BigDecimal value ); 
	public BigDecimal getCODIPI( );
	
	public void setUSOPROD(String uSOPROD);
	public String getUSOPROD();
	
	public void setTIPSUBST(String tIPSUBST);
	public String getTIPSUBST();
	
	public void setTEMIPICOMPRA(String tEMIPICOMPRA);
	public String getTEMIPICOMPRA();
	
	public void setTEMIPIVENDA(String tEMIPIVENDA);
	public String getTEMIPIVENDA();
	
	public void setCODTAB(BigDecimal cODTAB);
	public BigDecimal getCODTAB();
	
	public void setPESOBRUTO(BigDecimal pESOBRUTO);
	public BigDecimal getPESOBRUTO();
	
	public void setUTILIZAWMS(String uTILIZAWMS);
	public BigDecimal getUTILIZAWMS();
	
	public void setM3(BigDecimal m3);
	public BigDecimal getM3();
	
	public void setCSTIPIENT(BigDecimal cSTIPIENT);
	public BigDecimal getCSTIPIENT();
	
	public void setCSTIPISAI(BigDecimal cSTIPISAI);
	public BigDecimal getCSTIPISAI();
	
	/**
	 * No setter is declared, so code holding only this interface can read the related record but
	 * not replace it. The EntityVO return type exposes nothing specific to that record without a
	 * cast.
	 */
	public EntityVO getGrupoProduto();
	
	public void setCODENQIPIENT(BigDecimal cODENQIPIENT);
	public BigDecimal getCODENQIPIENT();
	
	public void setCODENQIPISAI(BigDecimal cODENQIPISAI);
	public BigDecimal getCODENQIPISAI();
}
