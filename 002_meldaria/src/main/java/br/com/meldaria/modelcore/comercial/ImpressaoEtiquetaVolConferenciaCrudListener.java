/*
 * Sets STATUSCONFERENCIA on each loaded header row, using the value
 * ConferenciaHelper.getStatusConferencia computes from that row. Rows are modified in place, and
 * none are added or removed.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.helper.ConferenciaHelper;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;

import java.util.Collection;
import java.util.Iterator;

public class ImpressaoEtiquetaVolConferenciaCrudListener extends CRUDServiceListenerAdapter {
    public void afterResult(Collection result) throws Exception {
        Collection cabVOCollection = result;
        Iterator cabIterator = cabVOCollection.iterator();

        while(cabIterator.hasNext()) {
            DynamicVO cabVO = (DynamicVO)cabIterator.next();
            cabVO.setProperty("STATUSCONFERENCIA", ConferenciaHelper.getStatusConferencia(cabVO));
        }

    }
}
