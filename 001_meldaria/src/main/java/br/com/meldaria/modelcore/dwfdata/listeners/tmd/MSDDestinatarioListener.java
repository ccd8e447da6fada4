/*
 * Blocks changes to the recipient whose stored CODCON is zero by registering and throwing
 * CORE_E04770 before the update is written; only updates are checked here.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tmd;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;

import javax.naming.OperationNotSupportedException;

public class MSDDestinatarioListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1L;

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		// The old value is compared with BigDecimal.equals, which also compares scale, so the
		// stored value must equal ZERO in both value and scale to be blocked.
		if (BigDecimal.ZERO.equals(event.getModifingFields().getOldValue("CODCON")))
			throw (OperationNotSupportedException) SKError.registry(TSLevel.ERROR, "CORE_E04770",
					new OperationNotSupportedException("Não é permitido fazer alterações no Destinatário 0."));
	}
}
