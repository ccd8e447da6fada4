/*
 * Declares get and set pairs for five fields of one record on top of EntityVO: one BigDecimal,
 * three Strings and one Timestamp. All behaviour lives in the implementing class.
 */
package br.com.meldaria.modelcore.dwfdata.vo;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.sql.Timestamp;

public interface EnderecoVO extends EntityVO
{

    public BigDecimal getCODEND();

    public void setCODEND(BigDecimal obj);

    public String getNOMEEND();

    public void setNOMEEND(String obj);

    public String getTIPO();

    public void setTIPO(String obj);

    public String getDESCRICAOCORREIO();

    public void setDESCRICAOCORREIO(String obj);

    public Timestamp getDTALTER();

    public void setDTALTER(Timestamp obj);
}
