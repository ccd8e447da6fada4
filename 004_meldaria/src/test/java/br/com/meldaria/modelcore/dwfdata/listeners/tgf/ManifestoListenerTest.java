package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.test.JobTestCase;

import java.math.BigDecimal;

import org.junit.Test;

/** The MDF-e manifest listener, bound to Manifesto: a manifest not yet sent marks the send status of its documents. */
public class ManifestoListenerTest extends JobTestCase {

	@Test
	public void marksTheDocumentsAsNotSentWhenTheManifestIsLoadedLater() throws Exception {
		sql("INSERT INTO TGFVIAG (NUVIAG, CONTEMDOCTERC) VALUES (39501, 'N')",
				"INSERT INTO TGFMDFE (NUVIAG, SEQMDFE, STATUSMDFE, INDCARREGPOST) VALUES (39501, 1, '0', 'N')",
				"INSERT INTO TGFNMDFE (NUVIAG, SEQMDFE, NUNOTA) VALUES (39501, 1, 39511)",
				"INSERT INTO TGFNMDFE (NUVIAG, SEQMDFE, NUNOTA) VALUES (39501, 1, 39512)");
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			JapeFactory.dao("Manifesto").prepareToUpdateByPK(new Object[] { BigDecimal.valueOf(39501), BigDecimal.ONE })
					.set("INDCARREGPOST", "S").update();
		} finally {
			JapeSession.close(hnd);
		}
		assertEquals(2L, ((Number) value("SELECT COUNT(*) FROM TGFNMDFE WHERE NUVIAG = 39501 AND STATUSENVIO = 'D'")).longValue());
	}
}
