/*
 * Runs the views-sync job once, then walks TRDFCO from the seeded root control 26101. The first
 * query finds the child named br.com.meldaria.views, which is the views group. The second expects,
 * under that group, the control AuthorizationLayerUtil.getControlName gives for the seeded view,
 * with the view name as its description.
 */
package br.com.meldaria.modelcore.authorizationlayer;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.modelcore.util.AuthorizationLayerUtil;
import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J261: each database view gets a menu control, under the views group, for the access-permission screen. */
public class SyncViewsAccessScreenJobTest extends JobTestCase {

	@Test
	public void createsTheViewsGroupAndAControlPerView() throws Exception {
		// The root control carries the name br.com.meldaria.FrameBuilderConfig. IF NOT EXISTS lets
		// the view's creation succeed when the view is already present.
		sql("INSERT INTO TRDCON (NUCONTROLE, NOME) VALUES (26101, 'br.com.meldaria.FrameBuilderConfig')",
				"CREATE VIEW IF NOT EXISTS VW_J261_EMPRESAS AS SELECT CODEMP FROM TSIEMP");
		ApplicationServer.runScheduledAction(SyncViewsAccessScreenJob.class.getName(), "J261");
		Object grupo = value("SELECT FCO.NUCONTROLEFILHO FROM TRDFCO FCO JOIN TRDCON CON ON CON.NUCONTROLE = FCO.NUCONTROLEFILHO"
				+ " WHERE FCO.NUCONTROLE = 26101 AND CON.NOME = 'br.com.meldaria.views'");
		assertEquals("VW_J261_EMPRESAS", value("SELECT CON.DESCRCONTROLE FROM TRDCON CON JOIN TRDFCO FCO ON FCO.NUCONTROLEFILHO = CON.NUCONTROLE"
				+ " WHERE FCO.NUCONTROLE = ? AND CON.NOME = ?", grupo, AuthorizationLayerUtil.getControlName("VW_J261_EMPRESAS")));
	}
}
