/*
 * Blocks any update of the recipient whose previous CODCON is zero by throwing
 * OperationNotSupportedException; other recipients update freely.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tmd;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;

import java.math.BigDecimal;

import javax.naming.OperationNotSupportedException;

public class MSDDestinatarioListener extends PersistenceEventAdapter {

    private static final long serialVersionUID = 1L;

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        // The old value is compared with BigDecimal.equals, which also compares scale, so 0
        // matches ZERO but 0.00 does not.
        if(BigDecimal.ZERO.equals(event.getModifingFields().getOldValue("CODCON")))
            throw new OperationNotSupportedException("Não é permitido fazer alterações no Destinatário 0.");
    }
}
