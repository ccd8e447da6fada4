/*
 * Checks two service listeners through XML saves. Commission rows of one service order and nature
 * are summed against a 100% ceiling. A process-flow transition is refused while an order in
 * progress uses that flow and variation. One order row, inserted directly, feeds both checks and
 * is deleted last in finally.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tcs;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/**
 * Part 003's service listeners, bound to their entities and reached through the CRUD service's saves (J168): a
 * negotiation's commissions per nature stay under 100%, and a process flow in use by an open service order does not
 * change.
 */
public class ServicosListenersTest extends JobTestCase {

	/**
	 * Insert request: the key element is always empty.
	 */
	private static String save(String entity, String local) {
		return "<dataSet rootEntity=\"" + entity + "\"><entity><fieldset list=\"\"/></entity><dataRow><localFields>" + local
				+ "</localFields><key></key></dataRow></dataSet>";
	}

	@Test
	public void commissionsStayUnderAHundredPercentAndFlowsInUseDoNotChange() throws Exception {
		// Order 31901 runs flow 31901, variation 1, with SITUACAO P; the refused transition save
		// below depends on this row.
		sql("INSERT INTO TCSOSE (NUMOS, CODSERVFLUXO, VARIACAOFLUXO, SITUACAO) VALUES (31901, 31901, 1, 'P')");
		String commission = "<NUMOS>31901</NUMOS><CODNAT>1</CODNAT>";
		String transition = "<VARIACAO>1</VARIACAO><CODSERVORIG>1</CODSERVORIG><SEQUENCIAORIG>1</SEQUENCIAORIG><CODSERVDEST>2</CODSERVDEST><SEQUENCIADEST>1</SEQUENCIADEST>";
		try {
			callXml("CRUDServiceProvider.saveRecord", save("ComissaoNegociacao", commission + "<NUCOMISSAO>1</NUCOMISSAO><COMISSAO>60</COMISSAO>"));
			// 60 already saved plus 40 gives exactly 100, which is refused; 39 below gives 99 and
			// passes, so 100 itself counts as excess.
			assertEquals("O percentual de comissão excede 100%.", failXml("CRUDServiceProvider.saveRecord",
					save("ComissaoNegociacao", commission + "<NUCOMISSAO>2</NUCOMISSAO><COMISSAO>40</COMISSAO>")));
			callXml("CRUDServiceProvider.saveRecord", save("ComissaoNegociacao", commission + "<NUCOMISSAO>2</NUCOMISSAO><COMISSAO>39</COMISSAO>"));

			// The same transition for product 31902, whose flow no seeded order uses, saves
			// normally.
			callXml("CRUDServiceProvider.saveRecord", save("TransicaoPorFluxoProcesso", "<CODPROD>31902</CODPROD>" + transition));
			assertEquals("Não é possível alterar este processo pois existe OS em andamento utilizando o mesmo. Se necessário faça uma nova variação deste processo.",
					failXml("CRUDServiceProvider.saveRecord", save("TransicaoPorFluxoProcesso", "<CODPROD>31901</CODPROD>" + transition)));
		} finally {
			sql("DELETE FROM TCSCNV WHERE NUMOS = 31901", "DELETE FROM TRANSICAOPORFLUXOPROCESSO WHERE CODPROD IN (31901, 31902)", "DELETE FROM TCSOSE WHERE NUMOS = 31901");
		}
	}
}
