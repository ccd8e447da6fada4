/*
 * Declares a value object that is both an EntityVO and a DynamicVO, with a get/set pair for each
 * of its eight properties. Six are BigDecimal, including CODTCF, TAXAJUR and CODPARC, and two are
 * the Strings NOMETAB and ATIVO.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tgf;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

public interface FinanceiraVO extends EntityVO, DynamicVO {
    void setCODTCF(java.math.BigDecimal codtcf);

    java.math.BigDecimal getCODTCF();

    void setNOMETAB(String nometab);

    String getNOMETAB();

    void setATIVO(String ativo);

    String getATIVO();

    void setVLRTAC(java.math.BigDecimal vlrtac);

    java.math.BigDecimal getVLRTAC();

    void setVLRBOL(java.math.BigDecimal vlrbol);

    java.math.BigDecimal getVLRBOL();

    void setVLRSEG(java.math.BigDecimal vlrseg);

    java.math.BigDecimal getVLRSEG();

    /**
     * TAXAJUR is a BigDecimal, so arithmetic on it keeps exact decimal digits instead of binary
     * floating-point rounding.
     */
    void setTAXAJUR(java.math.BigDecimal taxajur);

    java.math.BigDecimal getTAXAJUR();

    void setCODPARC(java.math.BigDecimal codparc);

    java.math.BigDecimal getCODPARC();
}
