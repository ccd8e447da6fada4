/*
 * Declares BigDecimal and Timestamp pairs on EntityVO. NUFIN and NURENEG share name and type with
 * FinanceiroVO, and NURENEGORIG is a separate BigDecimal pair.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tgf;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.sql.Timestamp;

public interface RenegociacaoVO extends EntityVO {
   void setCODUSU(BigDecimal value);

   BigDecimal getCODUSU();

   void setDHALTER(Timestamp value);

   Timestamp getDHALTER();

   void setNUFIN(BigDecimal value);

   BigDecimal getNUFIN();

   void setNURENEG(BigDecimal value);

   BigDecimal getNURENEG();

   void setNURENEGORIG(BigDecimal value);

   BigDecimal getNURENEGORIG();
}
