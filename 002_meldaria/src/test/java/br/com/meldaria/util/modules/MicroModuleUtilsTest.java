/*
 * Registers two listeners for GrupoUsuario under one domain, inserts a single group in a
 * transaction, and checks that only the listener registered last heard the insert.
 */
package br.com.meldaria.util.modules;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.test.JobTestCase;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** J354: what a micro-module registers reaches the program through the host's hooks (J345). */
public class MicroModuleUtilsTest extends JobTestCase {

	/** Notes the groups inserted. */
	public static class GroupsInserted extends PersistenceEventAdapter {
		/**
		 * Left package-visible so the test can read what each listener collected.
		 */
		final List<BigDecimal> codes = new ArrayList<BigDecimal>();

		@Override
		public void afterInsert(PersistenceEvent event) throws Exception {
			// The event's VO is cast to DynamicVO so the group code can be read as a BigDecimal.
			codes.add(((DynamicVO) event.getVo()).asBigDecimal("CODGRUPO"));
		}
	}

	@Test
	public void theEntityListenerLastRegisteredInADomainHearsTheInserts() throws Exception {
		GroupsInserted replaced = new GroupsInserted();
		GroupsInserted current = new GroupsInserted();
		MicroModuleUtils.registerEntityListener("runtime.test", "GrupoUsuario", replaced);
		// Same domain and entity as the line above, so this registration is the one expected to
		// stay in effect.
		MicroModuleUtils.registerEntityListener("runtime.test", "GrupoUsuario", current);

		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			// The insert runs in a transaction, so afterInsert has fired by the time the session
			// closes.
			hnd.execWithTX(() -> JapeFactory.dao("GrupoUsuario").create().set("CODGRUPO", new BigDecimal(5354)).set("NOMEGRUPO", "MICRO MODULO").save());
		} finally {
			JapeSession.close(hnd);
		}

		// An empty list shows the replaced listener received no event.
		assertEquals(new ArrayList<BigDecimal>(), replaced.codes);
		assertEquals(List.of(new BigDecimal(5354)), current.codes);
	}
}
