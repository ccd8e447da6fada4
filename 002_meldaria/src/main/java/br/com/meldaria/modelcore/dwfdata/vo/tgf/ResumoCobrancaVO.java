/*
 * Declares accessor pairs on EntityVO with mixed-case names such as getCodParc, unlike the
 * upper-case names elsewhere in this package, so any code that matches members by name must use
 * this exact spelling.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tgf;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.sql.Timestamp;

public interface ResumoCobrancaVO extends EntityVO {
   void setCodParc(BigDecimal value);

   BigDecimal getCodParc();

   void setNomeParc(String value);

   String getNomeParc();

   void setTelefone(String value);

   String getTelefone();

   void setPrimPrevBaixa(Timestamp value);

   Timestamp getPrimPrevBaixa();

   void setPrimProxCham(Timestamp value);

   Timestamp getPrimProxCham();

   void setPrimVcto(Timestamp value);

   Timestamp getPrimVcto();

   /**
    * The totals are plain setters: this contract neither computes TotalDesdob, TotalJuros,
    * TotalMulta or TotalLiq nor links them to one another.
    */
   void setTotalDesdob(BigDecimal value);

   BigDecimal getTotalDesdob();

   void setTotalJuros(BigDecimal value);

   BigDecimal getTotalJuros();

   void setTotalLiq(BigDecimal value);

   BigDecimal getTotalLiq();

   void setTotalMulta(BigDecimal value);

   BigDecimal getTotalMulta();

   void setUltVcto(Timestamp value);

   Timestamp getUltVcto();
}
