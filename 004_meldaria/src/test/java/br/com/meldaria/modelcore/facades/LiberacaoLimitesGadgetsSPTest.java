package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import java.util.List;

import org.jdom.Element;
import org.junit.Test;

/** J5: the release screen shows, for a release event, the gadgets linked to that event with their titles. */
public class LiberacaoLimitesGadgetsSPTest extends JobTestCase {

	@Test
	public void listsTheGadgetsOfTheReleaseEvent() throws Exception {
		sql("INSERT INTO TSIGDG (NUGDG, TITULO) VALUES (7801, 'VENDAS DO CLIENTE')", "INSERT INTO GADGETEVENTOLIBERACAO (EVENTO, NUGDG) VALUES (78, 7801)");
		try {
			List<?> gadgets = callXml("LiberacaoLimitesSP.listaGadgetsPorEventoLiberacao", "<param NUEVENTO=\"78\"/>").getChild("gadgets").getChildren("gadget");
			assertEquals(1, gadgets.size());
			assertEquals("VENDAS DO CLIENTE", ((Element) gadgets.get(0)).getChildText("DESCRICAO"));
		} finally {
			sql("DELETE FROM GADGETEVENTOLIBERACAO WHERE EVENTO = 78", "DELETE FROM TSIGDG WHERE NUGDG = 7801");
		}
	}
}
