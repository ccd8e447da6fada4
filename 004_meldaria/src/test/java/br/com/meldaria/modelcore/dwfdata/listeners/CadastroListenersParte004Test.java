/*
 * Exercises entity listeners through the CRUD service. Each test may seed rows with plain SQL,
 * then sends saves and removals built by the two XML helpers, compares the message of each refused
 * call and reads back the rows a permitted call leaves. It deletes what it touched in a finally
 * block. Tests share the database only through the fixed codes they use, so each cleanup must name
 * the same codes as its inserts and saves. Parameters that feed a listener are written with MERGE
 * so that an existing row is overwritten, and the product group test clears the parameter cache on
 * both sides of its work.
 */
package br.com.meldaria.modelcore.dwfdata.listeners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.modelcore.util.SWRepositoryUtils;
import br.com.meldaria.parameter.client.ParameterManagerFactory;
import br.com.meldaria.test.JobTestCase;

import java.io.File;

import java.math.BigDecimal;

import org.junit.Test;

/**
 * Part 004's registry and tax-rate listeners (A-L), and those of a transport note's dependents, quick-sale carts, goal
 * limitations and budget scenarios, bound to their entities and reached through the CRUD service's saves (J168): the
 * rules each applies on a good save and on a mistaken one.
 */
public class CadastroListenersParte004Test extends JobTestCase {

	/**
	 * Builds the saveRecord payload: the entity as root, an empty field list, and one dataRow
	 * holding the local-field and key fragments pasted in as given. Callers therefore pass
	 * ready-made elements, and an empty key, as the remittance tests use, yields an empty key
	 * element.
	 */
	private static String save(String entity, String local, String key) {
		return "<dataSet rootEntity=\"" + entity + "\"><entity><fieldset list=\"\"/></entity><dataRow><localFields>" + local
				+ "</localFields><key>" + key + "</key></dataRow></dataSet>";
	}

	/**
	 * Builds the removeRecord payload: the entity as root and the id fragment, which may hold
	 * several elements for a composite key, as the contact and remittance removals do.
	 */
	private static String remove(String entity, String id) {
		return "<entity rootEntity=\"" + entity + "\"><id>" + id + "</id></entity>";
	}

	@Test
	public void theAccountingPeriodMayStartOnTheFirstOfTheMonthTheCompanyOpened() throws Exception {
		// Company data shared by both saves, opening on 17/01/2020, so the period start is judged
		// against January 2020.
		String empresa = "<CODEMPPLACTA>1</CODEMPPLACTA><MASCCTA>9.9.99</MASCCTA><DTABERTURA>17/01/2020</DTABERTURA><DTFIMPERCTB>31/12/2026</DTFIMPERCTB>"
				+ "<TPOEMPRESA>1</TPOEMPRESA>";
		try {
			// 31/12/2019 lies in the month before the opening and is refused. The next save uses
			// 01/01/2020, the first of the opening month and earlier than the opening day itself,
			// and it is accepted.
			assertEquals("O início do período contábil é inválido.", failXml("CRUDServiceProvider.saveRecord",
					save("EmpresaContabilidade", empresa + "<DTINICPERCTB>31/12/2019</DTINICPERCTB>", "<CODEMP>1</CODEMP>")));
			callXml("CRUDServiceProvider.saveRecord", save("EmpresaContabilidade", empresa + "<DTINICPERCTB>01/01/2020</DTINICPERCTB>", "<CODEMP>1</CODEMP>"));
			// One row shows the accepted save was written and not only validated.
			assertEquals(1, ((Number) value("SELECT COUNT(*) FROM TCBEMP WHERE CODEMP = 1")).intValue());
		} finally {
			sql("DELETE FROM TCBEMP WHERE CODEMP = 1");
		}
	}

	@Test
	public void aCompanyWithAParticipationPartnershipKeepsItsCompanyType() throws Exception {
		// Asks for company type 2 while a participation partnership row exists for company 1.
		String empresa = "<CODEMPPLACTA>1</CODEMPPLACTA><MASCCTA>9.9.99</MASCCTA><DTABERTURA>17/01/2020</DTABERTURA><DTFIMPERCTB>31/12/2026</DTFIMPERCTB>"
				+ "<DTINICPERCTB>01/01/2020</DTINICPERCTB><TPOEMPRESA>2</TPOEMPRESA>";
		// The partnership row that makes the first save fail.
		sql("INSERT INTO SOCIEDADECOTAPARTICIPACAO (CODEMP, SEQUENCIA) VALUES (1, 1)");
		try {
			assertEquals("A empresa possui SCP vinculada.", failXml("CRUDServiceProvider.saveRecord",
					save("EmpresaContabilidade", empresa, "<CODEMP>1</CODEMP>")));
			// With the link gone, the same payload passes and type 2 is stored.
			sql("DELETE FROM SOCIEDADECOTAPARTICIPACAO WHERE CODEMP = 1");
			callXml("CRUDServiceProvider.saveRecord", save("EmpresaContabilidade", empresa, "<CODEMP>1</CODEMP>"));
			assertEquals(2, ((Number) value("SELECT TPOEMPRESA FROM TCBEMP WHERE CODEMP = 1")).intValue());
		} finally {
			// The partnership delete is repeated so that cleanup holds even when the first
			// assertion fails before the in-test delete.
			sql("DELETE FROM SOCIEDADECOTAPARTICIPACAO WHERE CODEMP = 1", "DELETE FROM TCBEMP WHERE CODEMP = 1");
		}
	}

	@Test
	public void aCompanyOutOfTheSimplifiedRegimeMustUseTheNormalRegime() throws Exception {
		// SIMPLES N marks the company as outside the simplified regime. Regime code 1 is refused
		// with the normal-regime message, and code 3 is accepted.
		String empresa = "<NOMEFANTASIA>EMP 171</NOMEFANTASIA><RAZAOSOCIAL>EMPRESA 171</RAZAOSOCIAL><SIMPLES>N</SIMPLES>";
		try {
			assertEquals("Empresa não optante pelo simples deve usar regime tributário 'Regime Normal'",
					failXml("CRUDServiceProvider.saveRecord", save("Empresa", empresa + "<CODREGTRIB>1</CODREGTRIB>", "<CODEMP>171</CODEMP>")));
			callXml("CRUDServiceProvider.saveRecord", save("Empresa", empresa + "<CODREGTRIB>3</CODREGTRIB>", "<CODEMP>171</CODEMP>"));
			// The fancy name read back confirms that the accepted save reached TSIEMP.
			assertEquals("EMP 171", value("SELECT NOMEFANTASIA FROM TSIEMP WHERE CODEMP = 171"));
		} finally {
			sql("DELETE FROM TSIEMP WHERE CODEMP = 171");
		}
	}

	@Test
	public void aConsolidationKeepsItsDataInATableOfTheConsolidationPrefix() throws Exception {
		try {
			// 'vendas' lacks the prefix and is stored as CND_VENDAS. 'cnd_compras' already has it
			// and is only upper-cased to CND_COMPRAS, not prefixed a second time.
			callXml("CRUDServiceProvider.saveRecord", save("ConsolidadorDados",
					"<DESCRICAO>VENDAS</DESCRICAO><ATIVO>N</ATIVO><TABELA>vendas</TABELA>", "<CODCONSOLIDACAO>171001</CODCONSOLIDACAO>"));
			callXml("CRUDServiceProvider.saveRecord", save("ConsolidadorDados",
					"<DESCRICAO>COMPRAS</DESCRICAO><ATIVO>N</ATIVO><TABELA>cnd_compras</TABELA>", "<CODCONSOLIDACAO>171002</CODCONSOLIDACAO>"));
			// Both tables are read back by their consolidation codes to show each rule.
			assertEquals("CND_VENDAS", value("SELECT TABELA FROM TSICND WHERE CODCONSOLIDACAO = 171001"));
			assertEquals("CND_COMPRAS", value("SELECT TABELA FROM TSICND WHERE CODCONSOLIDACAO = 171002"));
		} finally {
			sql("DELETE FROM TSICND WHERE CODCONSOLIDACAO IN (171001, 171002)");
		}
	}

	@Test
	public void aContactOfARelationshipRecordCannotBeRemoved() throws Exception {
		// Partner with two contacts, of which only contact 1 is referenced by a relationship row.
		sql("INSERT INTO TGFPAR (CODPARC, NOMEPARC, TIPPESSOA) VALUES (171001, 'PARCEIRO 171001', 'J')",
				"INSERT INTO TGFCTT (CODPARC, CODCONTATO, NOMECONTATO) VALUES (171001, 1, 'CONTATO 1')",
				"INSERT INTO TGFCTT (CODPARC, CODCONTATO, NOMECONTATO) VALUES (171001, 2, 'CONTATO 2')",
				"INSERT INTO Relacionamento (NUREL, CODPARC, CODCONTATO) VALUES (171001, 171001, 1)");
		try {
			// Contact 1 is refused because of that link, and only the start of the message is
			// compared.
			assertTrue(failXml("CRUDServiceProvider.removeRecord", remove("Contato", "<CODPARC>171001</CODPARC><CODCONTATO>1</CODCONTATO>"))
					.startsWith("O Contato não pode ser excluido pois esta vinculado a um telemarketing"));
			// Contact 2 has no link and is removed.
			callXml("CRUDServiceProvider.removeRecord", remove("Contato", "<CODPARC>171001</CODPARC><CODCONTATO>2</CODCONTATO>"));
			// LISTAGG joins the partner's remaining contact codes, so "1" means only the unlinked
			// contact went.
			assertEquals("1", String.valueOf(value("SELECT LISTAGG(CODCONTATO, ',') FROM TGFCTT WHERE CODPARC = 171001")));
		} finally {
			sql("DELETE FROM Relacionamento WHERE NUREL = 171001", "DELETE FROM TGFCTT WHERE CODPARC = 171001", "DELETE FROM TGFPAR WHERE CODPARC = 171001");
		}
	}

	@Test
	public void theTrafficLightBandsOfAGoalAreNumberedInTheirOrder() throws Exception {
		// The goal row the bands belong to.
		sql("INSERT INTO TMIMET (NUMET) VALUES (171001)");
		try {
			// Band 1 is saved with no order.
			callXml("CRUDServiceProvider.saveRecord", save("FaixaFarol", "", "<NUMET>171001</NUMET><FAROL>1</FAROL>"));
			// Band 2 is sent with order 9.
			callXml("CRUDServiceProvider.saveRecord", save("FaixaFarol", "<ORDEMAVAL>9</ORDEMAVAL>", "<NUMET>171001</NUMET><FAROL>2</FAROL>"));
			// Band 2 is stored with 2, not 9, so the listener replaced the order that was sent.
			assertEquals(new BigDecimal(2), value("SELECT ORDEMAVAL FROM TMIFME WHERE NUMET = 171001 AND FAROL = 2"));
		} finally {
			sql("DELETE FROM TMIFME WHERE NUMET = 171001", "DELETE FROM TMIMET WHERE NUMET = 171001");
		}
	}

	@Test
	public void anIpiRateKeepsItsHistoryAndIsKeptWhileAProductUsesIt() throws Exception {
		// A product using IPI rate 171001, which later blocks the rate's removal.
		sql("INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODIPI) VALUES (171001, 'PRODUTO 171001', 171001)");
		// Highest history ID before the test. Only rows above it are counted and deleted, so older
		// history stays, and NVL gives 0 on an empty table.
		int antes = ((Number) value("SELECT NVL(MAX(ID), 0) FROM HistoricoAliquotaIPI")).intValue();
		try {
			// The first save inserts the rate at 5 and the second changes it to 6.
			callXml("CRUDServiceProvider.saveRecord", save("AliquotaIPI", "<DESCRICAO>IPI</DESCRICAO><PERCENTUAL>5</PERCENTUAL>", "<CODIPI>171001</CODIPI>"));
			callXml("CRUDServiceProvider.saveRecord", save("AliquotaIPI", "<PERCENTUAL>6</PERCENTUAL>", "<CODIPI>171001</CODIPI>"));
			// a history row for the new rate and one for the rate as it was before the change
			assertEquals(2, ((Number) value("SELECT COUNT(*) FROM HistoricoAliquotaIPI WHERE ID > ? AND DHALTER IS NOT NULL", antes)).intValue());
			// The product inserted above blocks the removal.
			assertEquals("Há um ou mais produtos relacionados a essa alíquota de IPI. É necessário removê-lo(s) primeiro.",
					failXml("CRUDServiceProvider.removeRecord", remove("AliquotaIPI", "<CODIPI>171001</CODIPI>")));
		} finally {
			sql("DELETE FROM HistoricoAliquotaIPI WHERE ID > " + antes, "DELETE FROM TGFIPI WHERE CODIPI = 171001", "DELETE FROM TGFPRO WHERE CODPROD = 171001");
		}
	}

	@Test
	public void theIcmsPriorityOfARestrictionPairGoesWithItsLastRate() throws Exception {
		// Two ICMS rates share the restriction pair P/Y, and one priority row exists for that
		// pair.
		sql("INSERT INTO TGFICM (IDALIQ, UFORIG, UFDEST, TIPRESTRICAO, CODRESTRICAO, TIPRESTRICAO2, CODRESTRICAO2) VALUES (215001, 1, 2, 'P', 5, 'Y', 0)",
				"INSERT INTO TGFICM (IDALIQ, UFORIG, UFDEST, TIPRESTRICAO, CODRESTRICAO, TIPRESTRICAO2, CODRESTRICAO2) VALUES (215002, 1, 3, 'P', 5, 'Y', 0)",
				"INSERT INTO TGFPRI (TIPRESTRICAO1, TIPRESTRICAO2, PRIORIDADE) VALUES ('P', 'Y', '1')");
		try {
			// Removing the first rate keeps the priority, because the second rate still uses the
			// pair.
			callXml("CRUDServiceProvider.removeRecord", remove("AliquotaICMS", "<IDALIQ>215001</IDALIQ>"));
			assertEquals(1, ((Number) value("SELECT COUNT(*) FROM TGFPRI WHERE TIPRESTRICAO1 = 'P' AND TIPRESTRICAO2 = 'Y'")).intValue());
			// Removing the last rate that uses the pair removes its priority row.
			callXml("CRUDServiceProvider.removeRecord", remove("AliquotaICMS", "<IDALIQ>215002</IDALIQ>"));
			assertEquals(0, ((Number) value("SELECT COUNT(*) FROM TGFPRI WHERE TIPRESTRICAO1 = 'P' AND TIPRESTRICAO2 = 'Y'")).intValue());
		} finally {
			sql("DELETE FROM TGFPRI WHERE TIPRESTRICAO1 = 'P' AND TIPRESTRICAO2 = 'Y'", "DELETE FROM TGFICM WHERE IDALIQ IN (215001, 215002)",
					"DELETE FROM HistoricoAliquotaIcms WHERE IDALIQ IN (215001, 215002)");
		}
	}

	@Test
	public void aTaxedIssRateMustBeCalculated() throws Exception {
		// Same bounding as for the IPI history: only rows above this ID belong to the test.
		int antes = ((Number) value("SELECT NVL(MAX(ID), 0) FROM HistoricoAliquotaIss")).intValue();
		try {
			// Tax code 1 is treated as taxed, which clashes with NAOCALCULA S and is refused. Code
			// 2 with the same flag passes on the next save.
			assertEquals("Cód. Tributação ISS não pode ser do tipo tributado enquanto o campo 'Não Calcula' é igual a 'Sim'.",
					failXml("CRUDServiceProvider.saveRecord", save("AliquotaISS", "<CODTRIBISS>1</CODTRIBISS><NAOCALCULA>S</NAOCALCULA>",
							"<CODPROD>171001</CODPROD><CODCID>171001</CODCID>")));
			callXml("CRUDServiceProvider.saveRecord", save("AliquotaISS", "<CODTRIBISS>2</CODTRIBISS><NAOCALCULA>S</NAOCALCULA>",
					"<CODPROD>171001</CODPROD><CODCID>171001</CODCID>"));
			// The single history row above the bound must carry user SUP.
			assertEquals("SUP", value("SELECT USUARIO FROM HistoricoAliquotaIss WHERE ID > ?", antes));
		} finally {
			sql("DELETE FROM HistoricoAliquotaIss WHERE ID > " + antes, "DELETE FROM TGFISS WHERE CODPROD = 171001");
		}
	}

	@Test
	public void aRemittanceLayoutIsPlacedInItsHierarchyAndCannotUseBothSequences() throws Exception {
		// Edit mask for remittance layouts, which the listener uses to place the layout in its
		// hierarchy.
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) KEY (CHAVE, CODUSU) VALUES ('mge.mascara.formatadoredi', 0, 'T', '9.99.99')");
		// The layout already has "uses informed sequence" S. Adding "uses alternative sequence" S
		// in the first save makes it fail.
		String layout = "<MODULO>C</MODULO><CODIGO>10000</CODIGO><TITULO>EDI</TITULO><ATIVO>S</ATIVO><UTILIZASEQINFO>S</UTILIZASEQINFO><SEQINFO>1</SEQINFO>";
		try {
			assertEquals("\"Utiliza Sequência Alternativa\" não pode ser usado junto com \"Utiliza Sequência Informada\".",
					failXml("CRUDServiceProvider.saveRecord", save("FormatadorRemessa", layout + "<UTILIZASEQALT>S</UTILIZASEQALT>", "")));
			// Without the alternative flag the layout is saved. Its identity comes from MODULO and
			// CODIGO in the local fields, since the key is empty.
			callXml("CRUDServiceProvider.saveRecord", save("FormatadorRemessa", layout, ""));
			// The concatenation holds ANALITICO, GRAU and CODPAI as the listener set them: not
			// analytic, degree 1 and the parent code shown.
			assertEquals("N 1 -999999999", value("SELECT ANALITICO || ' ' || GRAU || ' ' || CODPAI FROM TSIREM WHERE MODULO = 'C' AND CODIGO = 10000"));
			// Removal by the composite key MODULO plus CODIGO.
			callXml("CRUDServiceProvider.removeRecord", remove("FormatadorRemessa", "<MODULO>C</MODULO><CODIGO>10000</CODIGO>"));
			assertEquals(0, ((Number) value("SELECT COUNT(*) FROM TSIREM WHERE MODULO = 'C' AND CODIGO = 10000")).intValue());
		} finally {
			sql("DELETE FROM TSIREM WHERE MODULO = 'C' AND CODIGO = 10000", "DELETE FROM TSIPAR WHERE CHAVE = 'mge.mascara.formatadoredi'");
		}
	}

	@Test
	public void aRemittanceItemWithNoTypeIsAFilterOnSequenceMinusOne() throws Exception {
		// An item with no TIPO counts as a filter, and a filter must have sequence -1.
		String item = "<MODULO>B</MODULO><CODIGO>10010</CODIGO><CAMPO>NOSSONUM</CAMPO><TAMANHO>10</TAMANHO>";
		try {
			assertEquals("Campo do tipo 'Filtro' deve ter sequência -1",
					failXml("CRUDServiceProvider.saveRecord", save("ItemRemessa", item + "<SEQUENCIA>1</SEQUENCIA>", "")));
			// Sequence 1 is accepted once TIPO N is given.
			callXml("CRUDServiceProvider.saveRecord", save("ItemRemessa", item + "<SEQUENCIA>1</SEQUENCIA><TIPO>N</TIPO>", ""));
			// The typeless item with sequence -1 is the second row.
			callXml("CRUDServiceProvider.saveRecord", save("ItemRemessa", item + "<SEQUENCIA>-1</SEQUENCIA>", ""));
			assertEquals(2, ((Number) value("SELECT COUNT(*) FROM TSIIRE WHERE MODULO = 'B' AND CODIGO = 10010")).intValue());
		} finally {
			sql("DELETE FROM TSIIRE WHERE MODULO = 'B' AND CODIGO = 10010");
		}
	}

	@Test
	public void anNcmIsNeverRemoved() throws Exception {
		sql("INSERT INTO NCM (NCM) VALUES ('23200100')");
		try {
			// The NCM is refused on removal even though nothing references it, and only the
			// message start is compared.
			assertTrue(failXml("CRUDServiceProvider.removeRecord", remove("Ncm", "<NCM>23200100</NCM>")).startsWith("Este NCM não pode ser excluído!"));
		} finally {
			sql("DELETE FROM NCM WHERE NCM = '23200100'");
		}
	}

	/**
	 * A transport note's dependents: the insurance of an other-services CT-e is the issuer's or the taker's; a partner's
	 * previous documents are access keys or paper ones (with type, series, number and date, and then no referenced CT-e),
	 * with one referenced CT-e per note; an ICMS-ST divergence takes the note's number and date.
	 */
	@Test
	public void aTransportNotesDependentsFollowTheirRules() throws Exception {
		// Operation type and note header that every dependent below hangs on. The note's number 77
		// and negotiation date 01/03/2026 are checked at the end.
		sql("MERGE INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV, ATUALEST, CODMODDOC, TIPSERVCTE, TIPMODALCTE) KEY (CODTIPOPER, DHALTER)"
				+ " VALUES (232001, DATE '2020-01-01', 'V', 'N', 67, '7', '1')",
				"INSERT INTO TGFCAB (NUNOTA, NUMNOTA, CODEMP, CODPARC, TIPMOV, STATUSNOTA, CODTIPOPER, DHTIPOPER, DTNEG)"
						+ " VALUES (232001, 77, 1, 0, 'V', 'A', 232001, DATE '2020-01-01', DATE '2026-03-01')");
		String nota = "<NUNOTA>232001</NUNOTA>";
		// A 44-digit access key, the key kind of previous document.
		String chave = "<CHAVEDANT>12345678901234567890123456789012345678901234</CHAVEDANT>";
		// Paper-kind fields: type, series, number and issue date.
		String papel = "<TPDOCTA>00</TPDOCTA><SERIE>1</SERIE><NDOC>123</NDOC><DEMI>01/03/2026</DEMI>";
		try {
			// RESPSEG 1 is refused and RESPSEG 4 is accepted for the same note and sequence.
			assertEquals("O responsável pelo seguro deve ser o emitente ou o tomador do CT-e.", failXml("CRUDServiceProvider.saveRecord",
					save("SeguroTransporte", "<RESPSEG>1</RESPSEG>", nota + "<SEQSEG>1</SEQSEG>")));
			callXml("CRUDServiceProvider.saveRecord", save("SeguroTransporte", "<RESPSEG>4</RESPSEG>", nota + "<SEQSEG>1</SEQSEG>"));

			// Partner 0 gets a key document as sequence 1.
			callXml("CRUDServiceProvider.saveRecord", save("DocumentoAnterior", "<CODPARC>0</CODPARC>" + chave, nota + "<SEQDANT>1</SEQDANT>"));
			// A paper document for the same partner 0 is refused, because each partner may have
			// only one kind.
			assertEquals("Só pode ser informado um único tipo de documento anterior por parceiro.", failXml("CRUDServiceProvider.saveRecord",
					save("DocumentoAnterior", "<CODPARC>0</CODPARC>" + papel, nota + "<SEQDANT>2</SEQDANT>")));
			// Partner 5 with a type but no series, number or date fails on the paper fields'
			// message.
			assertTrue(failXml("CRUDServiceProvider.saveRecord", save("DocumentoAnterior", "<CODPARC>5</CODPARC><TPDOCTA>00</TPDOCTA>",
					nota + "<SEQDANT>2</SEQDANT>")).startsWith("Os campos 'Tipo do Documento de Transporte Anterior'"));
			// Partner 5's complete paper document is sent with CTEREF S, yet the listing shows 2N,
			// so a paper document loses the referenced-CT-e flag.
			callXml("CRUDServiceProvider.saveRecord", save("DocumentoAnterior", "<CODPARC>5</CODPARC><CTEREF>S</CTEREF>" + papel, nota + "<SEQDANT>2</SEQDANT>"));
			// Partner 6's key document keeps CTEREF S and becomes the note's one referenced CT-e.
			callXml("CRUDServiceProvider.saveRecord", save("DocumentoAnterior", "<CODPARC>6</CODPARC><CTEREF>S</CTEREF>" + chave, nota + "<SEQDANT>3</SEQDANT>"));
			// A second referenced CT-e, from partner 7, is refused.
			assertEquals("Só é permitido um CT-e referenciado.", failXml("CRUDServiceProvider.saveRecord",
					save("DocumentoAnterior", "<CODPARC>7</CODPARC><CTEREF>S</CTEREF>" + chave, nota + "<SEQDANT>4</SEQDANT>")));
			// "1,2N,3S": sequence 1 has no CTEREF value, so only its number shows; 2 was forced to
			// N and 3 kept S.
			assertEquals("1,2N,3S", value("SELECT LISTAGG(SEQDANT || CTEREF, ',') WITHIN GROUP (ORDER BY SEQDANT) FROM TGFDANT WHERE NUNOTA = 232001"));

			// The divergence is saved with only a status and the note key.
			callXml("CRUDServiceProvider.saveRecord", save("ApuracaoDivergenciaICMSST", "<STATUS>A</STATUS>", nota));
			// 77 and 2026-03-01 come from the note header, not from the payload.
			assertEquals("77 2026-03-01", value("SELECT NUMNOTA || ' ' || TO_CHAR(DTNEG, 'YYYY-MM-DD') FROM TGFADST WHERE NUNOTA = 232001"));
		} finally {
			sql("DELETE FROM TGFADST WHERE NUNOTA = 232001", "DELETE FROM TGFDANT WHERE NUNOTA = 232001", "DELETE FROM TGFSEG WHERE NUNOTA = 232001",
					"DELETE FROM TGFCAB WHERE NUNOTA = 232001", "DELETE FROM TGFTOP WHERE CODTIPOPER = 232001");
		}
	}

	@Test
	public void aQuickSaleCartTakesItsDefaultsAndIsLockedOnceItHasAnOrder() throws Exception {
		try {
			// The cart is saved with NUNOTA 5 as its only local field.
			callXml("CRUDServiceProvider.saveRecord", save("CabecalhoVendaRapida", "<NUNOTA>5</NUNOTA>", "<NUCVR>232001</NUCVR>"));
			// "AP0-D0" traces to STATUS A, TIPMOV P, NUMNOTA 0, a null NUNOTA shown as '-' (the 5
			// sent was not kept), D because the movement and entry/exit dates equal the
			// negotiation date, and CODUSU 0.
			assertEquals("AP0-D0", value("SELECT STATUS || TIPMOV || NUMNOTA || NVL(TO_CHAR(NUNOTA), '-') || CASE WHEN DTMOV = DTNEG AND DTENTSAI = DTNEG"
					+ " THEN 'D' END || CODUSU FROM TGFCVR WHERE NUCVR = 232001"));
			// Links the cart to an order in SQL, outside the listener, to create the locked state.
			sql("UPDATE TGFCVR SET NUNOTA = 232001 WHERE NUCVR = 232001");
			// Any later save of the cart is then refused.
			assertTrue(failXml("CRUDServiceProvider.saveRecord", save("CabecalhoVendaRapida", "<STATUS>E</STATUS>", "<NUCVR>232001</NUCVR>"))
					.startsWith("Não é possível alterar este registro, pois ele já gerou um pedido na Central de Vendas."));
		} finally {
			sql("DELETE FROM TGFCVR WHERE NUCVR = 232001");
		}
	}

	@Test
	public void aGoalsSingleIntervalLimitationIsSetWhileTheGoalIsInactiveAndStartsBeforeItEnds() throws Exception {
		// Goal 232001 is inactive and goal 232002 is active.
		sql("INSERT INTO TGMCFG (CODMETA, DESCRMETA, PERIODO, ATIVO) VALUES (232001, 'META 232001', 1, 'N')",
				"INSERT INTO TGMCFG (CODMETA, DESCRMETA, PERIODO, ATIVO) VALUES (232002, 'META 232002', 10, 'S')");
		// The remaining key parts are all 0.
		String chave = "<CODEMP>0</CODEMP><CODPARC>0</CODPARC><CODCENCUS>0</CODCENCUS><CODPROJ>0</CODPROJ>";
		try {
			// The active goal's limitation is refused.
			assertEquals("Para estabelecer limitações a meta deve estar inativa.", failXml("CRUDServiceProvider.saveRecord", save("LimitacoesIntervaloUnico",
					"<DTINIC>01/01/2026</DTINIC><DTFIM>31/12/2026</DTFIM>", "<CODMETA>232002</CODMETA>" + chave)));
			// The inactive goal with start 2027 after end 2026 is refused.
			assertEquals("A data inicial não pode ser maior que a data final.", failXml("CRUDServiceProvider.saveRecord", save("LimitacoesIntervaloUnico",
					"<DTINIC>01/01/2027</DTINIC><DTFIM>31/12/2026</DTFIM>", "<CODMETA>232001</CODMETA>" + chave)));
			callXml("CRUDServiceProvider.saveRecord", save("LimitacoesIntervaloUnico", "<DTINIC>01/01/2026</DTINIC><DTFIM>31/12/2026</DTFIM>",
					"<CODMETA>232001</CODMETA>" + chave));
			// The listener stamped a change time and user 0 on the saved limitation.
			assertEquals("0", String.valueOf(value("SELECT CODUSU FROM TGMCFGI WHERE CODMETA = 232001 AND DTALTER IS NOT NULL")));
			// It also logged exactly one row for that goal.
			assertEquals(1, ((Number) value("SELECT COUNT(*) FROM LOGLIMITACOESINTERVALOUNICO WHERE CODMETA = 232001")).intValue());
			// Deactivating goal 232002 in SQL lets its earlier refused limitation save now.
			sql("UPDATE TGMCFG SET ATIVO = 'N' WHERE CODMETA = 232002");
			callXml("CRUDServiceProvider.saveRecord", save("LimitacoesIntervaloUnico", "<DTINIC>01/01/2026</DTINIC><DTFIM>31/12/2026</DTFIM>",
					"<CODMETA>232002</CODMETA>" + chave));
			assertEquals(1, ((Number) value("SELECT COUNT(*) FROM TGMCFGI WHERE CODMETA = 232002")).intValue());
		} finally {
			sql("DELETE FROM LOGLIMITACOESINTERVALOUNICO WHERE CODMETA IN (232001, 232002)", "DELETE FROM TGMCFGI WHERE CODMETA IN (232001, 232002)",
					"DELETE FROM TGMCFG WHERE CODMETA IN (232001, 232002)");
		}
	}

	@Test
	public void aBudgetScenarioIsNamedOncePerGoalAndUserAndGoesWithItsPlannedValues() throws Exception {
		// Key shared by both scenarios: the same goal and user, so their names must differ.
		String chave = "<CODMETA>232001</CODMETA><CODUSU>0</CODUSU>";
		try {
			callXml("CRUDServiceProvider.saveRecord", save("ForecastMeta", "<NOMECENARIO>C1</NOMECENARIO>", "<CODCENARIO>1</CODCENARIO>" + chave));
			// Scenario 2 reuses the name C1 under the same goal and user and is refused.
			assertEquals("Informe outro nome de cenário, o nome \"C1\" já esta sendo utilizado.", failXml("CRUDServiceProvider.saveRecord",
					save("ForecastMeta", "<NOMECENARIO>C1</NOMECENARIO>", "<CODCENARIO>2</CODCENARIO>" + chave)));
			// A planned-value detail row belonging to scenario 1.
			sql("INSERT INTO TGMDFM (CODCENARIO, CODMETA, CODUSU, VALUEDETAIL, DTREF) VALUES (1, 232001, 0, 'X', DATE '2026-01-01')");
			// Removing scenario 1 also removes its detail rows, as the zero count shows.
			callXml("CRUDServiceProvider.removeRecord", remove("ForecastMeta", "<CODCENARIO>1</CODCENARIO>" + chave));
			assertEquals(0, ((Number) value("SELECT COUNT(*) FROM TGMDFM WHERE CODMETA = 232001")).intValue());
		} finally {
			sql("DELETE FROM TGMDFM WHERE CODMETA = 232001", "DELETE FROM TGMFCT WHERE CODMETA = 232001");
		}
	}

	/** J168: a conference configuration with its sound alert puts the bundled error sound in the file repository. */
	@Test
	public void aConferenceConfigurationWithItsSoundAlertPutsTheErrorSoundInTheRepository() throws Exception {
		// Where the sound is expected under the repository base folder.
		File som = new File(SWRepositoryUtils.getBaseFolder(), "system/sounds/conferencia/error.mp3");
		// Deleted first, so that a nonzero length afterwards shows this save wrote the file. A
		// missing file just makes delete return false.
		som.delete();
		try {
			callXml("CRUDServiceProvider.saveRecord", save("ConfiguracaoConferencia", "<DESCRICAO>SOM</DESCRICAO><EXIBIRALERTASONORO>S</EXIBIRALERTASONORO>",
					"<NUCCO>239001</NUCCO>"));
			// length() is 0 for a missing file, so this also checks that the file exists.
			assertTrue(som.length() > 0);
		} finally {
			sql("DELETE FROM TGFCCO WHERE NUCCO = 239001");
		}
	}

	/** J168: a product group takes its place in the groups' mask: its parent group must exist, and a top group is of degree 1. */
	@Test
	public void aProductGroupNeedsItsParentGroupInTheMask() throws Exception {
		// Product group mask 99.99.999.
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) KEY (CHAVE, CODUSU) VALUES ('mge.mascara.grupoproduto', 0, 'T', '99.99.999')");
		// Clears cached parameter values so the new mask is read. It is cleared again after the
		// row is deleted.
		ParameterManagerFactory.getInstance().clearAllCaches();
		try {
			// Under the mask, 2391000 splits into 23, 91 and 000, a degree-2 group whose parent
			// 2300000 does not exist yet.
			assertEquals("Registro pai não encontrado: 2300000", failXml("CRUDServiceProvider.saveRecord", save("GrupoProduto",
					"<DESCRGRUPOPROD>SUBGRUPO</DESCRGRUPOPROD><ATIVO>S</ATIVO>", "<CODGRUPOPROD>2391000</CODGRUPOPROD>")));
			// 2300000 splits into 23, 00 and 000, a top group, and it is stored with degree 1.
			callXml("CRUDServiceProvider.saveRecord", save("GrupoProduto", "<DESCRGRUPOPROD>GRUPO</DESCRGRUPOPROD><ATIVO>S</ATIVO>",
					"<CODGRUPOPROD>2300000</CODGRUPOPROD>"));
			assertEquals(1, ((Number) value("SELECT GRAU FROM TGFGRU WHERE CODGRUPOPROD = 2300000")).intValue());
		} finally {
			sql("DELETE FROM TGFGRU WHERE CODGRUPOPROD IN (2300000, 2391000)", "DELETE FROM TSIPAR WHERE CHAVE = 'mge.mascara.grupoproduto'");
			ParameterManagerFactory.getInstance().clearAllCaches();
		}
	}
}
