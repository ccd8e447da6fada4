package br.com.meldaria.modelcore.evo.job;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.modelcore.evo.trial.ProductTrialManager;
import br.com.meldaria.test.JobTestCase;
import br.com.meldaria.modelcore.evo.trial.dto.ProductTrial;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.Map;

import org.junit.Test;

/** J280: the refresh forgets the trials read before and reads them again from the licence server, which names none here: no product stays in trial. */
public class EvoUpdateProductsTrialJobTest extends JobTestCase {

	@Test
	@SuppressWarnings("unchecked")
	public void aTrialTheLicenceServerNoLongerNamesIsForgotten() throws Exception {
		Field campo = ProductTrialManager.class.getDeclaredField("trials");
		campo.setAccessible(true);
		ProductTrial trial = new ProductTrial();
		trial.setEndDateTrial(new Date(System.currentTimeMillis() + 86400000L));
		((Map<String, ProductTrial>) campo.get(ProductTrialManager.get())).put("J280", trial);
		assertTrue(ProductTrialManager.get().thisProductIsInTrial("J280"));
		ApplicationServer.runScheduledAction(EvoUpdateProductsTrialJob.class.getName(), "J280");
		assertFalse(ProductTrialManager.get().thisProductIsInTrial("J280"));
	}
}
