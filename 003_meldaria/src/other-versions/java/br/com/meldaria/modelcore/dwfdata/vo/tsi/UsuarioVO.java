/*
 * Declares the accessor contract for an entity value object extending EntityVO, with one getter
 * and one setter of matching type per attribute. The three DT-prefixed attributes are
 * java.sql.Timestamp, codes and counts are BigDecimal, and names and flags are String.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tsi;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.sql.Timestamp;

public abstract interface UsuarioVO extends EntityVO
{
  /**
   * These Timestamp values compare correctly with before, after or compareTo, but Timestamp.equals
   * with a plain java.util.Date argument returns false even for the same instant, so don't mix the
   * two types when comparing.
   */
  public abstract Timestamp getDTLIMACESSO();
  
  public abstract void setDTLIMACESSO(Timestamp dtLimAcesso);
  
  public abstract Timestamp getDTULTIMASENHA();
  
  public abstract void setDTULTIMASENHA(Timestamp dtUltimaSenha);
  
  public abstract Timestamp getDTULTACESSO();
  
  public abstract void setDTULTACESSO(Timestamp dtUltAcesso);
  
  public abstract String getINTERNO();
  
  public abstract void setINTERNO(String interno);
  
  public abstract String getNOMEUSU();
  
  public abstract void setNOMEUSU(String nomeUsu);
  
  /**
   * CODUSU and the other code fields are BigDecimal, so matching a code with equals fails when
   * scales differ, for example 10 against 10.0, while compareTo returns 0 for them.
   */
  public abstract BigDecimal getCODUSU();
  
  public abstract void setCODUSU(BigDecimal codUsu);
  
  public abstract BigDecimal getCODGRUPO();
  
  public abstract void setCODGRUPO(BigDecimal codGrupo);
  
  public abstract BigDecimal getCODEMP();
  
  public abstract void setCODEMP(BigDecimal codEmp);
  
  public abstract BigDecimal getCODPARC();
  
  public abstract void setCODPARC(BigDecimal codParc);
  
  public abstract BigDecimal getCODCENCUSPAD();
  
  public abstract void setCODCENCUSPAD(BigDecimal codCenCusPad);
  
  public abstract BigDecimal getCODFUNC();
  
  public abstract void setCODFUNC(BigDecimal codFunc);
  
  public abstract BigDecimal getTOPBAIXARECEITA();
  
  public abstract void setTOPBAIXARECEITA(BigDecimal topBaixaReceita);
  
  public abstract BigDecimal getTOPBAIXADESPESA();
  
  public abstract void setTOPBAIXADESPESA(BigDecimal topBaixaDespesa);
  
  public abstract String getNOMEUSUCPLT();
  
  public abstract void setNOMEUSUCPLT(String nomeUsuCplt);
  
  public abstract String getCONTACESSO();
  
  public abstract void setCONTACESSO(String contAcesso);
  
  public abstract String getLOCALE();
  
  public abstract void setLOCALE(String locale);
  
  public abstract String getCAIXA();
  
  public abstract void setCAIXA(String caixa);
  
  public abstract String getTEMECF();
  
  public abstract void setTEMECF(String temEcf);
  
  /**
   * SENHANUNCAEXPIRA and the other flag fields are String and may be null, so a check written as
   * constant.equals(value) avoids a NullPointerException when the value is null.
   */
  public abstract String getSENHANUNCAEXPIRA();
  
  public abstract void setSENHANUNCAEXPIRA(String senhaNuncaExpira);
  
  /**
   * MINUTOSFIN is BigDecimal, so to use it as an int, call intValueExact, which throws
   * ArithmeticException on a fractional part or overflow; intValue silently truncates, turning 2.9
   * into 2.
   */
  public abstract BigDecimal getMINUTOSFIN();
  
  public abstract void setMINUTOSFIN(BigDecimal minutosFin);
  
  public abstract String getAPENASCOMPLIB();
  
  public abstract void setAPENASCOMPLIB(String apenasCompLib);
  
  public abstract String getEMAIL();
  
  public abstract void setEMAIL(String email);
  
  public abstract String getNIVELACESSO();
  
  public abstract void setNIVELACESSO(String nivelAcesso);
  
  public abstract BigDecimal getCODCARGAACESSO();
  
  public abstract void setCODCARGAACESSO(BigDecimal codCargaAcesso);
}
