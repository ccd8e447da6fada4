/*
 * Declares the typed accessor contract for an entity value object that extends EntityVO. Each
 * attribute gets a getter and a setter of the same type, with numbers carried as BigDecimal and
 * flags or text as String. Implementations hold the values, callers read and write them through
 * these methods, and associated records are reached through the collection accessor at the end.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tgw;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.util.Collection;

public abstract interface EnderecoArmazenagemVO extends EntityVO
{
  /**
   * CODEND and CODENDPAI are both BigDecimal, so compare them with compareTo: equals also compares
   * scale, so 5 and 5.0 are unequal under equals while compareTo returns 0.
   */
  public abstract BigDecimal getCODEND();
  
  public abstract void setCODEND(BigDecimal codEnd);
  
  public abstract BigDecimal getCODEMP();
  
  public abstract void getCODEMP(BigDecimal codEmp);
  
  public abstract BigDecimal getCODENDPAI();
  
  public abstract void setCODENDPAI(BigDecimal codEndPai);
  
  public abstract String getDESCREND();
  
  public abstract void setDESCRICAO(String descricao);
  
  public abstract String getENDERECO();
  
  public abstract void setENDERECO(String endereco);
  
  public abstract BigDecimal getGRAU();
  
  public abstract void setGRAU(BigDecimal grau);
  
  public abstract String getATIVO();
  
  public abstract void setATIVO(String ativo);
  
  public abstract String getANALITICO();
  
  public abstract void setANALITICO(String analitico);
  
  public abstract BigDecimal getM3MAX();
  
  public abstract void setM3MAX(BigDecimal m3Max);
  
  public abstract BigDecimal getPESOMAX();
  
  public abstract void setPESOMAX(BigDecimal pesoMax);
  
  public abstract BigDecimal getALTURA();
  
  public abstract void setALTURA(BigDecimal altura);
  
  public abstract BigDecimal getLARGURA();
  
  public abstract void setLARGURA(BigDecimal largura);
  
  public abstract BigDecimal getNIVEL();
  
  public abstract void setNIVEL(BigDecimal nivel);
  
  public abstract String getMULTIPROD();
  
  public abstract void setMULTIPROD(String multiProd);
  
  public abstract String getEXPEDICAO();
  
  public abstract void setEXPEDICAO(String expedicao);
  
  public abstract String getPROIBIRPRODUTO();
  
  public abstract void setPROIBIRPRODUTO(String proibirProduto);
  
  public abstract String getPROIBIRGRUPO();
  
  public abstract void setPROIBIRGRUPO(String proibirGrupo);
  
  public abstract String getPICKING();
  
  public abstract void setPICKING(String picking);
  
  public abstract BigDecimal getORDEM();
  
  public abstract void setORDEM(BigDecimal ordem);
  
  /**
   * Returns a raw Collection, so its elements arrive as Object and the caller must cast each one;
   * nothing here fixes their type.
   */
  public abstract Collection getProdutoEndereco();
}
