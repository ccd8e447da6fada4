/*
 * Rejects inserts and updates whose CODENQIPIENT or CODENQIPISAI code falls outside 101 to 199,
 * throwing a registered error (CORE_E05786 on insert, CORE_E05787 on update) with a fixed
 * Portuguese message. Both hooks store the event's VO and the two check results in instance fields
 * before deciding.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;

public class IpiSuspensoListener extends PersistenceEventAdapter {
  
	boolean isCodEnqEnt;
	boolean isCodEnqSai;
  DynamicVO newVO = null;
	
  public void beforeInsert(PersistenceEvent event) throws Exception {
      newVO = (DynamicVO) event.getVo();

      // A missing code reads as zero and therefore fails, so both fields must be filled for the
      // record to pass.
      isCodEnqEnt = validateFraming(newVO.asBigDecimalOrZero("CODENQIPIENT"));
      isCodEnqSai = validateFraming(newVO.asBigDecimalOrZero("CODENQIPISAI"));

      if (isCodEnqEnt && isCodEnqSai) {
          return;
      }

      throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05786", new Exception(invalidFramingMessage()));
  }

  public void beforeUpdate(PersistenceEvent event) throws Exception {
      newVO = (DynamicVO) event.getVo();

      isCodEnqEnt = validateFraming(newVO.asBigDecimalOrZero("CODENQIPIENT"));
      isCodEnqSai = validateFraming(newVO.asBigDecimalOrZero("CODENQIPISAI"));

      if (isCodEnqEnt && isCodEnqSai) {
          return;
      }

      throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05787", new Exception(invalidFramingMessage()));
  }
  
  /**
   * intValue drops the fraction before the strict 100 < x < 200 test: 101 and 199.9 pass, 100.5
   * and 200 fail. Any exception during the check yields false.
   */
  private boolean validateFraming(BigDecimal codEnquadramento) {
		try {
			if (codEnquadramento.intValue() > 100 && codEnquadramento.intValue() < 200)
				return true;
		} catch (Exception e) {
		}
		
		return false;
  }
  
  private String invalidFramingMessage() {
    return "Código de Enquadramento Legal do IPI incompatível com CST de Suspensão (05 ou 55).\nDeve possuir enquadramento de 101 a 199, para maiores informações consulte a tabela de Código de Enquadramento Legal do IPI disponível na NT 2015 002 da NF-e.";
  }
}
