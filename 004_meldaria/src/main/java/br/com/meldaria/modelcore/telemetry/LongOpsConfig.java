/*
 * Entity accessors for CODCFG, ATIVO, CODUSU, HRFIN and CONFIGS, plus setHRINI paired with
 * getHRINIT; the numbers are BigDecimal and CONFIGS is a char array.
 */
package br.com.meldaria.modelcore.telemetry;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;

public interface LongOpsConfig extends EntityVO {

    BigDecimal getCODCFG();

    void setCODCFG(BigDecimal codcfg);

    String getATIVO();

    void setATIVO(String ativo);

    BigDecimal getCODUSU();

    void setCODUSU(BigDecimal codusu);

    BigDecimal getHRINIT();

    void setHRINI(BigDecimal hrini);

    BigDecimal getHRFIN();

    void setHRFIN(BigDecimal hrfin);

    char[] getCONFIGS();

    void setCONFIGS(char[] configs);
}
