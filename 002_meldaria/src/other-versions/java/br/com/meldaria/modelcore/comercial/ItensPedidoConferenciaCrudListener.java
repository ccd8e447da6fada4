/*
 * Sets CODBARRAS and REFERENCIA as stand-alone columns of this CRUD listener when it is
 * constructed. Before each item record is loaded, ConferenciaHelper fills the item's fields inside
 * a freshly opened Jape session.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.helper.ConferenciaHelper;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;

import java.util.ArrayList;

public class ItensPedidoConferenciaCrudListener extends CRUDServiceListenerAdapter {

    private static final String FIELD_NAME_CODBARRAS = "CODBARRAS";
    private static final String FIELD_NAME_REFERENCIA = "REFERENCIA";

    public ItensPedidoConferenciaCrudListener() {
        standAloneColumns = new ArrayList<>();
        standAloneColumns.add(FIELD_NAME_CODBARRAS);
        standAloneColumns.add(FIELD_NAME_REFERENCIA);
    }

    @Override
    public void beforeLoadRecord(DynamicVO itemVO) throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            // Any failure is passed to MGEModelException.throwMe, and the session is closed in
            // finally either way, so each record load opens and closes its own session.
            ConferenciaHelper.resolverCamposItemPedido(itemVO);
        } catch(Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }
}
