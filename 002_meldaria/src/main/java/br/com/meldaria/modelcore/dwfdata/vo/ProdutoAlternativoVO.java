/*
 * Declares get and set accessors for two BigDecimal fields, CODPROD and CODPRODALT, on top of
 * EntityVO.
 */
package br.com.meldaria.modelcore.dwfdata.vo;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;

public interface ProdutoAlternativoVO extends EntityVO
{

    public BigDecimal getCODPROD();

    public void setCODPROD(BigDecimal obj);

    public BigDecimal getCODPRODALT();

    public void setCODPRODALT(BigDecimal obj);
}
