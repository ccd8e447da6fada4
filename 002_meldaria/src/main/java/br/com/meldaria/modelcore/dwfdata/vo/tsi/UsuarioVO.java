/*
 * Declares getter and setter pairs, one per column, for a row carrying a BigDecimal CODUSU.
 * ConfiguracaoUsuarioVO, PermissaoAcessoVO, ParametroSistemaVO, RelatorioVO and
 * DocumentoAssinadoVO declare a column of the same name and type. The columns fall into three type
 * groups: Timestamps for the three DT columns, BigDecimal codes and counts, and Strings for flags
 * and text.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tsi;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.sql.Timestamp;

public abstract interface UsuarioVO
  extends EntityVO
{
  /**
   * The three Timestamp columns compare with before and after. A null value must be checked first,
   * because passing null to before or calling it on null throws NullPointerException.
   */
  public abstract Timestamp getDTLIMACESSO();
  
  public abstract void setDTLIMACESSO(Timestamp dtlimacesso);
  
  public abstract Timestamp getDTULTIMASENHA();
  
  public abstract void setDTULTIMASENHA(Timestamp dtultimasenha);
  
  public abstract Timestamp getDTULTACESSO();
  
  public abstract void setDTULTACESSO(Timestamp dtultacesso);
  
  /**
   * INTERNO, CAIXA, TEMECF, SENHANUNCAEXPIRA and APENASCOMPLIB are Strings. Test them with equals
   * called on the expected literal so that a null column yields false instead of throwing.
   */
  public abstract String getINTERNO();
  
  public abstract void setINTERNO(String interno);
  
  public abstract String getNOMEUSU();
  
  public abstract void setNOMEUSU(String nomeusu);
  
  public abstract BigDecimal getCODUSU();
  
  public abstract void setCODUSU(BigDecimal codusu);
  
  public abstract BigDecimal getCODGRUPO();
  
  public abstract void setCODGRUPO(BigDecimal codgrupo);
  
  public abstract BigDecimal getCODEMP();
  
  public abstract void setCODEMP(BigDecimal codemp);
  
  public abstract BigDecimal getCODPARC();
  
  public abstract void setCODPARC(BigDecimal codparc);
  
  public abstract BigDecimal getCODCENCUSPAD();
  
  public abstract void setCODCENCUSPAD(BigDecimal codcencuspad);
  
  public abstract BigDecimal getCODFUNC();
  
  public abstract void setCODFUNC(BigDecimal codfunc);
  
  /**
   * TOPBAIXARECEITA and TOPBAIXADESPESA share the BigDecimal type of the other code columns, so
   * compare them with compareTo, because equals also weighs scale.
   */
  public abstract BigDecimal getTOPBAIXARECEITA();
  
  public abstract void setTOPBAIXARECEITA(BigDecimal topbaixareceita);
  
  public abstract BigDecimal getTOPBAIXADESPESA();
  
  public abstract void setTOPBAIXADESPESA(BigDecimal topbaixadespesa);
  
  public abstract String getNOMEUSUCPLT();
  
  public abstract void setNOMEUSUCPLT(String nomeusucplt);
  
  public abstract String getCONTACESSO();
  
  public abstract void setCONTACESSO(String contacesso);
  
  public abstract String getLOCALE();
  
  public abstract void setLOCALE(String locale);
  
  public abstract String getCAIXA();
  
  public abstract void setCAIXA(String caixa);
  
  public abstract String getTEMECF();
  
  public abstract void setTEMECF(String temecf);
  
  public abstract String getSENHANUNCAEXPIRA();
  
  public abstract void setSENHANUNCAEXPIRA(String senhanuncaexpira);
  
  /**
   * MINUTOSFIN is a BigDecimal. Converting it for an API that takes a long uses longValueExact,
   * which throws ArithmeticException on a fractional value such as 1.5 rather than truncating it.
   */
  public abstract BigDecimal getMINUTOSFIN();
  
  public abstract void setMINUTOSFIN(BigDecimal minutosfin);
  
  public abstract String getAPENASCOMPLIB();
  
  public abstract void setAPENASCOMPLIB(String apenascomplib);
  
  public abstract String getEMAIL();
  
  public abstract void setEMAIL(String email);
  
  /**
   * NIVELACESSO is a String, while CODCARGAACESSO just below it is a BigDecimal.
   */
  public abstract String getNIVELACESSO();
  
  public abstract void setNIVELACESSO(String nivelacesso);
  
  public abstract BigDecimal getCODCARGAACESSO();
  
  public abstract void setCODCARGAACESSO(BigDecimal codcargaacesso);
  
  public abstract String getCPF();
  
  public abstract void setCPF(String cpf);
  
  public abstract String getUSUREDE();
  
  public abstract void setUSUREDE(String usurede);
  
  public abstract String getGRUPOREDE();
  
  public abstract void setGRUPOREDE(String gruporede);
}
