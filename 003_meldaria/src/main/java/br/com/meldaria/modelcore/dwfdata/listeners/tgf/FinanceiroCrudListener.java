/*
 * After a financial query returns, checks whether any record's partner carries an interest
 * percentage and, if one does, sends the client one event.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.ws.ServiceContext;

import java.util.Collection;
import java.util.Iterator;

import org.jdom.Element;

public class FinanceiroCrudListener extends CRUDServiceListenerAdapter {
    @Override
    public void afterResult(Collection allRecords) throws Exception {
        boolean usouJurosMultaParceiro = false;
        // The flag can only be switched on, so one partner with a non-null PERCJURO among any
        // number of records is enough, and an empty result sends nothing.
        for (Iterator iter = allRecords.iterator(); iter.hasNext(); ) {
            DynamicVO vo = (DynamicVO) iter.next();
            DynamicVO parceiroVO = vo.asDymamicVO("Parceiro");
            if (parceiroVO.asBigDecimal("PERCJURO") != null) {
                usouJurosMultaParceiro = true;
            }

        }
        if (usouJurosMultaParceiro) {
            // One event is added per result set, not one per matching record.
            ServiceContext.getCurrent().addClientEvent("Renegociacao.usouJurosMultaParceiro", new Element("usouJurosMultaParceiro"));
        }        
    }
}
