/*
 * Declares five get/set pairs on top of EntityVO. CODVEND, CODPARC and CODREG are BigDecimal, and
 * TIPVEND and APELIDO are String. Unlike TipoOperacaoVO, it does not extend DynamicVO.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tgf;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;

/**
 * @see br.com.meldaria.jape.vo.EntityVO
 */
public interface VendedorVO extends EntityVO {


    public void setCODVEND(BigDecimal value);

    public BigDecimal getCODVEND();

    public void setTIPVEND(String value);

    public String getTIPVEND();

    public void setAPELIDO(String value);

    public String getAPELIDO();

    public void setCODPARC(BigDecimal value);

    public BigDecimal getCODPARC();

    public void setCODREG(BigDecimal value);

    public BigDecimal getCODREG();
}
