/*
 * Declares the accessor contract for an entity value object extending EntityVO, with getters and
 * setters for its attributes. Numeric values, user codes and sequence numbers are BigDecimal, the
 * two DH-prefixed attributes are java.sql.Timestamp, and text and markers are String.
 * Implementations store each value, and callers set and read them through this interface.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tsi;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.sql.Timestamp;

public abstract interface LiberacaoLimiteVO extends EntityVO
{
  /**
   * Being BigDecimal, NUCHAVE and the sequence numbers may carry a scale, and BigDecimal.equals
   * treats 7 and 7.0 as different, so match keys with compareTo or normalize them first.
   */
  public abstract BigDecimal getNUCHAVE();
  
  public abstract void setNUCHAVE(BigDecimal nuChave);
  
  public abstract String getTABELA();
  
  public abstract void setTABELA(String tabela);
  
  public abstract BigDecimal getEVENTO();
  
  public abstract void setEVENTO(BigDecimal evento);
  
  public abstract BigDecimal getSEQUENCIA();
  
  public abstract void setSEQUENCIA(BigDecimal sequencia);
  
  public abstract BigDecimal getSEQCASCATA();
  
  public abstract void setSEQCASCATA(BigDecimal seqCascata);
  
  public abstract BigDecimal getCODUSUSOLICIT();
  
  public abstract void setCODUSUSOLICIT(BigDecimal codUsuSolicit);
  
  /**
   * DHSOLICIT and DHLIB are java.sql.Timestamp, so order them with before, after or compareTo,
   * since Timestamp.equals returns false against a plain java.util.Date.
   */
  public abstract Timestamp getDHSOLICIT();
  
  public abstract void setDHSOLICIT(Timestamp dhSolicit);
  
  /**
   * VLRLIMITE, VLRATUAL, VLRLIBERADO and the other value fields are BigDecimal, so sums and
   * differences stay exact; for example, 100.10 minus 99.95 gives 0.15 with none of the binary
   * rounding a double would show.
   */
  public abstract BigDecimal getVLRLIMITE();
  
  public abstract void setVLRLIMITE(BigDecimal vlrLimite);
  
  public abstract BigDecimal getVLRATUAL();
  
  public abstract void setVLRATUAL(BigDecimal vlrAtual);
  
  public abstract BigDecimal getVLRLIBERADO();
  
  public abstract void setVLRLIBERADO(BigDecimal vlrLiberado);
  
  public abstract BigDecimal getCODUSULIB();
  
  public abstract void setCODUSULIB(BigDecimal codUsuLib);
  
  public abstract Timestamp getDHLIB();
  
  public abstract void setDHLIB(Timestamp dhLib);
  
  public abstract String getOBSERVACAO();
  
  public abstract void setOBSERVACAO(String observacao);
  
  public abstract BigDecimal getPERCLIMITE();
  
  public abstract void setPERCLIMITE(BigDecimal percLimite);
  
  public abstract BigDecimal getVLRTOTAL();
  
  public abstract void setVLRTOTAL(BigDecimal vlrTotal);
  
  public abstract String getOBSLIB();
  
  public abstract void setOBSLIB(String obsLib);
  
  public abstract BigDecimal getPERCANTERIOR();
  
  public abstract void setPERCANTERIOR(BigDecimal percAnterior);
  
  public abstract BigDecimal getVLRANTERIOR();
  
  public abstract void setVLRANTERIOR(BigDecimal vlrAnterior);
  
  public abstract BigDecimal getNULBO();
  
  public abstract void setNULBO(BigDecimal nuLbo);
  
  public abstract BigDecimal getCODMETA();
  
  public abstract void setCODMETA(BigDecimal codMeta);
  
  /**
   * REPROVADO, SUPLEMENTO, ANTECIPACAO and TRANSF are String markers, so compare them with equals,
   * as == tests object identity and may miss equal text.
   */
  public abstract String getREPROVADO();
  
  public abstract void setREPROVADO(String reprovado);
  
  public abstract String getSUPLEMENTO();
  
  public abstract void setSUPLEMENTO(String suplemento);
  
  public abstract String getANTECIPACAO();
  
  public abstract void setANTECIPACAO(String antecipacao);
  
  public abstract String getTRANSF();
  
  public abstract void setTRANSF(String transf);
  
  public abstract BigDecimal setCODTIPOPER(BigDecimal codTipOper);
  
  public abstract BigDecimal setCODCENCUS(BigDecimal codCenCus);
  
  public abstract BigDecimal getCODTIPOPER();
  
  public abstract BigDecimal getCODCENCUS();
  
  public abstract BigDecimal getORDEM();
  
  public abstract void setORDEM(BigDecimal ordem);
}
