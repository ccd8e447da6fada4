/*
 * Before a printer-pool record is inserted, passes its CAMINHOSPS text to the print conversion
 * service as a PrinterLocation. The returned value is discarded, so any exception from the
 * conversion propagates out of beforeInsert and stops the insert.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.util.print.converter.PrintConversionService;
import br.com.meldaria.sps.print.PrinterLocation;

public class PoolImpressorasListener extends PersistenceEventAdapter
{
  private static final long serialVersionUID = -8626255929017191091L;

  public void beforeInsert(PersistenceEvent event)
    throws Exception
  {
    DynamicVO pool = (DynamicVO)event.getVo();
    String caminhoSps = pool.asString("CAMINHOSPS");

    PrintConversionService.getInstance().convert(caminhoSps, PrinterLocation.class);
  }
}
