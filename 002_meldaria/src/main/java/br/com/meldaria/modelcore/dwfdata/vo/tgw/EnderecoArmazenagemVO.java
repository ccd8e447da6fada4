/*
 * Declares accessors over EntityVO for one record type, mostly as get/set pairs of BigDecimal or
 * String values. It adds getProdutoEndereco, which returns a raw Collection and has no setter. It
 * does not extend DynamicVO, so only the EntityVO contract applies alongside these methods.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tgw;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.util.Collection;

/**
 * @see br.com.meldaria.jape.vo.EntityVO
 */
public interface EnderecoArmazenagemVO extends EntityVO {


    public BigDecimal getCODEND();

    public void setCODEND(BigDecimal value);

    public BigDecimal getCODEMP();

    public void getCODEMP(BigDecimal value);

    public BigDecimal getCODENDPAI();

    public void setCODENDPAI(BigDecimal value);

    public String getDESCREND();

    public void setDESCRICAO(String value);

    public String getENDERECO();

    public void setENDERECO(String value);

    /**
     * GRAU, NIVEL and ORDEM are BigDecimal. Sort by ORDEM with compareTo: equals treats 1 and 1.0
     * as different, while a sort or TreeSet built on compareTo treats them as the same.
     */
    public BigDecimal getGRAU();

    public void setGRAU(BigDecimal value);

    public String getATIVO();

    public void setATIVO(String value);

    public String getANALITICO();

    public void setANALITICO(String value);

    /**
     * M3MAX, PESOMAX, ALTURA and LARGURA are BigDecimal with no scale fixed by the interface, so
     * add and multiply on them stay exact. Dividing them needs a MathContext or rounding mode,
     * because BigDecimal.divide throws ArithmeticException for a non-terminating result such as 1
     * divided by 3.
     */
    public BigDecimal getM3MAX();

    public void setM3MAX(BigDecimal value);

    public BigDecimal getPESOMAX();

    public void setPESOMAX(BigDecimal value);

    public BigDecimal getALTURA();

    public void setALTURA(BigDecimal value);

    public BigDecimal getLARGURA();

    public void setLARGURA(BigDecimal value);

    public BigDecimal getNIVEL();

    public void setNIVEL(BigDecimal value);

    public String getMULTIPROD();

    public void setMULTIPROD(String value);

    public String getEXPEDICAO();

    public void setEXPEDICAO(String value);

    public String getPROIBIRPRODUTO();

    public void setPROIBIRPRODUTO(String value);

    public String getPROIBIRGRUPO();

    public void setPROIBIRGRUPO(String value);

    public String getPICKING();

    public void setPICKING(String value);

    public BigDecimal getORDEM();

    public void setORDEM(BigDecimal value);

    public String getUTILIZAUMA();

    public void setUTILIZAUMA(String value);

    /**
     * getProdutoEndereco returns a raw Collection, so each element comes back as Object and must
     * be cast. No setter is declared, so this interface gives no way to replace the collection.
     */
    public Collection getProdutoEndereco();

}
