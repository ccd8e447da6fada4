/*
 * Covers the TipoOperacaoSP services on operation types. It copies restrictions and exceptions by
 * kind, reports restrictions, checks double entries, copies accounting rules with their refusals,
 * searches by code or text, offers goals and builds the tree and models of movement kinds. Each
 * test seeds its own TGFREP, TGFCTB, TGFTOP or goal rows and reads the service's info text or the
 * rows that result.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import org.jdom.Element;
import org.junit.Test;

/** J7: the restrictions and exceptions, and the accounting rules, of one operation type are copied to another. */
public class TipoOperacaoSPTest extends JobTestCase {

	@Test
	public void copiesTheRestrictionsAndExceptionsToAnEmptyOperationType() throws Exception {
		// Origin 701 has one P row and one V row, and destination 702 has none. Both rows are
		// copied, and the message counts one of each kind.
		sql("INSERT INTO TGFREP (CODTIPOPER, TIPREST, CODCOLREST, SERIE, RESTRICAO) VALUES (701, 'P', 10, '1', 'S')",
				"INSERT INTO TGFREP (CODTIPOPER, TIPREST, CODCOLREST, SERIE, RESTRICAO) VALUES (701, 'V', 20, '1', 'N')");
		String info = callXml("TipoOperacaoSP.copiarRestricoesTop", "<criterio codTipOperOrigem=\"701\" codTipOperDestino=\"702\" tipRest=\"P\"/>")
				.getChildText("info");
		assertEquals("1 exceção copiadas e 1 restrição copiadas", info);
		// The copied V row keeps its RESTRICAO value of N.
		assertEquals("N", value("SELECT RESTRICAO FROM TGFREP WHERE CODTIPOPER = 702 AND TIPREST = 'V' AND CODCOLREST = 20 AND SERIE = '1'"));
		assertEquals(2, ((Number) value("SELECT COUNT(*) FROM TGFREP WHERE CODTIPOPER = 702")).intValue());
	}

	/** A destination that has restrictions takes only the asked type, and none from an origin of the other kind. */
	@Test
	public void copiesOnlyTheAskedTypeToAnOperationTypeWithRestrictions() throws Exception {
		// 721 has P10, P11 and V20. 722 already has P10, and 723 has P12 with RESTRICAO N.
		sql("INSERT INTO TGFREP (CODTIPOPER, TIPREST, CODCOLREST, SERIE, RESTRICAO) VALUES (721, 'P', 10, '1', 'S')",
				"INSERT INTO TGFREP (CODTIPOPER, TIPREST, CODCOLREST, SERIE, RESTRICAO) VALUES (721, 'P', 11, '1', 'S')",
				"INSERT INTO TGFREP (CODTIPOPER, TIPREST, CODCOLREST, SERIE, RESTRICAO) VALUES (721, 'V', 20, '1', 'N')",
				"INSERT INTO TGFREP (CODTIPOPER, TIPREST, CODCOLREST, SERIE, RESTRICAO) VALUES (722, 'P', 10, '1', 'S')",
				"INSERT INTO TGFREP (CODTIPOPER, TIPREST, CODCOLREST, SERIE, RESTRICAO) VALUES (723, 'P', 12, '1', 'N')");
		try {
			// Only P rows go to 722, and P10 is already there. So only P11 is copied, leaving 2
			// rows.
			assertEquals("1 restrição copiadas", callXml("TipoOperacaoSP.copiarRestricoesTop",
					"<criterio codTipOperOrigem=\"721\" codTipOperDestino=\"722\" tipRest=\"P\"/>").getChildText("info"));
			assertEquals(2, ((Number) value("SELECT COUNT(*) FROM TGFREP WHERE CODTIPOPER = 722")).intValue());
			// 723 has a row marked N, so it is of the exception kind. The copy is refused and its
			// count stays at 1.
			assertTrue(callXml("TipoOperacaoSP.copiarRestricoesTop", "<criterio codTipOperOrigem=\"721\" codTipOperDestino=\"723\" tipRest=\"P\"/>")
					.getChildText("info").startsWith("A TOP destino é do tipo Exceção"));
			assertEquals(1, ((Number) value("SELECT COUNT(*) FROM TGFREP WHERE CODTIPOPER = 723")).intValue());
		} finally {
			sql("DELETE FROM TGFREP WHERE CODTIPOPER IN (721, 722, 723)");
		}
	}

	@Test
	public void aUsersRestrictionIsReportedForAnOperatorRestriction() throws Exception {
		sql("INSERT INTO TGFREP (CODTIPOPER, TIPREST, CODCOLREST, SERIE, RESTRICAO) VALUES (703, 'O', 10, '1', 'S')");
		// Of the restriction kinds answered for an O row, only U is reported as S. The kind is
		// passed as the message so a failure names it.
		for (Object rest : callXml("TipoOperacaoSP.getRestricoesTop", "<criterio codTipOper=\"703\"/>").getChild("rests").getChildren()) {
			Element r = (Element) rest;
			assertEquals(r.getAttributeValue("tipo"), "U".equals(r.getAttributeValue("tipo")) ? "S" : "N", r.getAttributeValue("temRestricao"));
		}
		sql("DELETE FROM TGFREP WHERE CODTIPOPER = 703");
	}

	@Test
	public void twoDebitsInOneEntryAreRefused() throws Exception {
		// Entry 1 has a D and a C, and entry 2 has a single D. This set passes validation.
		sql("INSERT INTO TGFCTB (CODTIPOPER, SEQUENCIA, LANCAMENTO, DC, TIPDT) VALUES (704, 1, 1, 'D', 'N')",
				"INSERT INTO TGFCTB (CODTIPOPER, SEQUENCIA, LANCAMENTO, DC, TIPDT) VALUES (704, 2, 1, 'C', 'N')",
				"INSERT INTO TGFCTB (CODTIPOPER, SEQUENCIA, LANCAMENTO, DC, TIPDT) VALUES (704, 3, 2, 'D', 'N')");
		callXml("TipoOperacaoSP.validaPartidaDobrada", "<criterio codTipOper=\"704\"/>");
		// A second D in entry 2 makes validation fail, with a message naming that entry.
		sql("INSERT INTO TGFCTB (CODTIPOPER, SEQUENCIA, LANCAMENTO, DC, TIPDT) VALUES (704, 4, 2, 'D', 'N')");
		assertTrue(failXml("TipoOperacaoSP.validaPartidaDobrada", "<criterio codTipOper=\"704\"/>").contains("lançamento 2"));
		sql("DELETE FROM TGFCTB WHERE CODTIPOPER = 704");
	}

	@Test
	public void copiesTheAccountingRulesUnderTheDestinationType() throws Exception {
		// Destination 706 exists in TGFTOP, and origin 705 has two accounting rows.
		sql("INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV, DESCROPER) VALUES (706, DATE '2024-01-01', 'V', 'VENDA')",
				"INSERT INTO TGFCTB (CODTIPOPER, SEQUENCIA, LANCAMENTO, DC, TIPDT) VALUES (705, 1, 1, 'D', 'N')",
				"INSERT INTO TGFCTB (CODTIPOPER, SEQUENCIA, LANCAMENTO, DC, TIPDT) VALUES (705, 2, 1, 'C', 'N')");
		String info = callXml("TipoOperacaoSP.copiarContabilizacoes", "<criterio codTipOperOrigem=\"705\" codTipOperDestino=\"706\"/>")
				.getChildText("info");
		// Both rows are copied with their sequences kept, so sequence 2 is still C.
		assertEquals("2 linhas copiadas", info);
		assertEquals("C", value("SELECT DC FROM TGFCTB WHERE CODTIPOPER = 706 AND SEQUENCIA = 2"));
		// a destination that already has accounting rules takes none
		assertEquals("TOP de origem já possui contabilização.", callXml("TipoOperacaoSP.copiarContabilizacoes",
				"<criterio codTipOperOrigem=\"705\" codTipOperDestino=\"706\"/>").getChildText("info"));
		// an origin without accounting rules, or the destination itself, gives nothing to copy
		assertEquals("Nenhuma linha foi encontrada para realizar a cópia.", callXml("TipoOperacaoSP.copiarContabilizacoes",
				"<criterio codTipOperOrigem=\"707\" codTipOperDestino=\"708\"/>").getChildText("info"));
		// Copying an operation type onto itself is refused with a message.
		assertTrue(callXml("TipoOperacaoSP.copiarContabilizacoes", "<criterio codTipOperOrigem=\"705\" codTipOperDestino=\"705\"/>")
				.getChildText("info").contains("dela mesma"));
		sql("DELETE FROM TGFCTB WHERE CODTIPOPER IN (705, 706)", "DELETE FROM TGFTOP WHERE CODTIPOPER = 706");
	}

	/** A number finds the operation type by its code; other text by a part of its description, in any case. */
	@Test
	public void findsOperationTypesByCodeOrDescription() throws Exception {
		sql("INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV, DESCROPER, BASENUMERACAO, TIPONUMERACAO) VALUES (711, DATE '2024-01-01', 'V', 'VENDA BALCAO', 'T', 'A')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV, DESCROPER, BASENUMERACAO, TIPONUMERACAO) VALUES (712, DATE '2024-01-01', 'C', 'COMPRA BALCAO', 'T', 'A')");
		// The text 711 is a number, so it finds exactly one type by code. Its description is given
		// as code - description.
		Element porCodigo = callXml("TipoOperacaoSP.buscaTop", "<criterio text=\"711\"/>").getChild("tops");
		assertEquals(1, porCodigo.getChildren().size());
		assertEquals("711 - VENDA BALCAO", porCodigo.getChild("top").getAttributeValue("DESCRICAO"));
		// The lower-case balcao matches both upper-case descriptions.
		assertEquals(2, callXml("TipoOperacaoSP.buscaTop", "<criterio text=\"balcao\"/>").getChild("tops").getChildren().size());
		sql("DELETE FROM TGFTOP WHERE CODTIPOPER IN (711, 712)");
	}

	/** The active goal configurations are offered to an operation type that has no goals yet, and none to one that has. */
	@Test
	public void offersTheActiveGoalsToAnOperationTypeWithoutGoals() throws Exception {
		// Goal 7731 is active and has a target row.
		sql("INSERT INTO TGMCFG (CODMETA, TIPMETA, DESCRMETA, ATIVO, PERIODO) VALUES (7731, 'V', 'META 7731', 'S', 1)",
				"INSERT INTO TGMMET (CODMETA, DTREF) VALUES (7731, DATE '2026-01-01')");
		try {
			boolean oferecida = false;
			for (Object meta : callXml("TipoOperacaoSP.buscaMetasOrcamentoParaInclusaoTOP", "<param codtipoper=\"7731\"/>").getChild("metasOrcamento").getChildren()) {
				// The result is accumulated over every offered goal, so its position in the list
				// does not matter.
				oferecida |= "7731".equals(((Element) meta).getChildText("CODMETA"));
			}
			assertTrue(oferecida);
			// Linking goal 7731 to the type means nothing is offered, and the metasOrcamento
			// element is missing altogether.
			sql("INSERT INTO TGMTME (CODMETA, CODTIPOPER) VALUES (7731, 7731)");
			assertEquals(null, callXml("TipoOperacaoSP.buscaMetasOrcamentoParaInclusaoTOP", "<param codtipoper=\"7731\"/>").getChild("metasOrcamento"));
		} finally {
			sql("DELETE FROM TGMTME WHERE CODMETA = 7731", "DELETE FROM TGMMET WHERE CODMETA = 7731", "DELETE FROM TGMCFG WHERE CODMETA = 7731");
		}
	}

	/** The operation types' tree keeps the movement kinds asked for, under their group too; the models are given for the kind asked. */
	@Test
	public void buildsTheTreeOfTheKindsAskedAndGivesTheirModels() throws Exception {
		// 741 (V) and 742 (C) are in the same group, and a model exists only for V.
		sql("INSERT INTO TGFTOP (CODTIPOPER, DHALTER, DESCROPER, TIPMOV, GRUPO, BASENUMERACAO, TIPONUMERACAO) VALUES (741, DATE '2020-01-01', 'VENDA', 'V', 'GRUPO 741', 'T', 'A')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, DESCROPER, TIPMOV, GRUPO, BASENUMERACAO, TIPONUMERACAO) VALUES (742, DATE '2020-01-01', 'COMPRA', 'C', 'GRUPO 741', 'T', 'A')",
				"INSERT INTO TGFMODTOP (SEQUENCIA, MODELO, TIPMOV) VALUES (741, '{\"nome\":\"Venda simples\"}', 'V')");
		try {
			StringBuilder grupo = new StringBuilder();
			// tipMovs V with retornaTops true asks for the tree with its operation types.
			for (Object elem : callXml("TipoOperacaoSP.montaArvore", "<criterio tipMovs=\"V\" retornaTops=\"true\"/>").getChild("todasCategorias").getChild("grupos").getChildren("Grupo")) {
				if ("GRUPO 741".equals(((Element) elem).getAttributeValue("DESCRICAO"))) {
					for (Object top : ((Element) elem).getChildren("top")) {
						grupo.append(((Element) top).getAttributeValue("CODTIPOPER"));
					}
				}
			}
			// Only 741 appears under the group, because 742's kind was not asked for.
			assertEquals("741", grupo.toString());
			Element modelos = callXml("TipoOperacaoSP.carregarMetadadosModelo", "<params tipMov=\"V\"/>");
			// Only the V model is answered, and no C element is present.
			assertEquals("Venda simples", modelos.getChild("V").getAttributeValue("nome"));
			assertEquals(0, modelos.getChildren("C").size());
		} finally {
			sql("DELETE FROM TGFMODTOP WHERE SEQUENCIA = 741", "DELETE FROM TGFTOP WHERE CODTIPOPER IN (741, 742)");
		}
	}
}
