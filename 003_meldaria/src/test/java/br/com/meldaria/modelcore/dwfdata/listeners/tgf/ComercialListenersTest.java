/*
 * Drives commercial and financial listeners through the CRUD service's XML saves, removals and one
 * record load, checking the rows they write and the messages they raise. Each test seeds the rows
 * its listeners read with plain SQL, keyed 31901 or nearby, and deletes them in a finally block,
 * child tables first. Tests that change a TSIPAR parameter clear the parameter manager's caches
 * after writing it and again after deleting it, so the listener reads the test value and later
 * tests do not. Several saves are expected to end at the application-profile error rather than at
 * a business message.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.parameter.client.ParameterManagerFactory;
import br.com.meldaria.test.JobTestCase;

import java.math.BigDecimal;

import org.junit.Test;

/**
 * Part 003's commercial and financial listeners, bound to their entities and reached through the CRUD service's saves
 * and removals (J168): the rule each applies on a good save and on a mistaken one; a save that reaches a title's entity
 * ends at the base's registration and company licence check that each title save runs first, one that reaches a partner's
 * at the application profile.
 */
public class ComercialListenersTest extends JobTestCase {

	/** A save of new fields (no key: an insert) or of fields of the row with the key (an update, or an insert). */
	private static String save(String entity, String local, String key) {
		return "<dataSet rootEntity=\"" + entity + "\"><entity><fieldset list=\"\"/></entity><dataRow><localFields>" + local
				+ "</localFields><key>" + key + "</key></dataRow></dataSet>";
	}

	/**
	 * Request for removeRecord; id holds each primary-key field of the row.
	 */
	private static String remove(String entity, String id) {
		return "<entity rootEntity=\"" + entity + "\"><id>" + id + "</id></entity>";
	}

	/**
	 * Parses the value through its string form, so numeric columns of any Java type compare as
	 * BigDecimal; a null result throws here.
	 */
	private static BigDecimal number(String query) throws Exception {
		return new BigDecimal(value(query).toString());
	}

	@Test
	public void cteDetailsOfANoteAwaitingAuthorisationCannotChange() throws Exception {
		// The note's operation type has document model 57 and its company a CT-e environment; the
		// child saves below pass until the note's CT-e status is set.
		sql("INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV, CTE, CODMODDOC) VALUES (31901, DATE '2020-01-01', 'V', 'N', 57)",
				"INSERT INTO TGFEMP (CODEMP, TPAMBCTE) VALUES (31901, '2')", "INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (31901, 'EMPRESA')",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODTIPOPER, DHTIPOPER, STATUSNOTA, TIPMOV) VALUES (31901, 31901, 31901, DATE '2020-01-01', 'A', 'V')");
		try {
			// Both child rows save while STATUSCTE is still unset.
			callXml("CRUDServiceProvider.saveRecord", save("UnidadeMedida", "<NUNOTA>31901</NUNOTA><SEQMED>1</SEQMED><QTDMED>2</QTDMED>", ""));
			callXml("CRUDServiceProvider.saveRecord", save("MotoristaCTe", "<NUNOTA>31901</NUNOTA><SEQMOT>1</SEQMOT>", ""));
			// Status E is written straight to the table, past any listener; the refusals that
			// follow quote it as awaiting authorisation.
			sql("UPDATE TGFCAB SET STATUSCTE = 'E' WHERE NUNOTA = 31901");
			// An update of the existing measure (key given, QTDMED changed) is refused; only the
			// start of the message is compared.
			assertTrue(failXml("CRUDServiceProvider.saveRecord", save("UnidadeMedida", "<QTDMED>3</QTDMED>", "<NUNOTA>31901</NUNOTA><SEQMED>1</SEQMED>"))
					.startsWith("CT-e com status \"Aguardando autorização\""));
			// The removal is refused too, so the rule covers deletions as well as saves.
			assertTrue(failXml("CRUDServiceProvider.removeRecord", remove("MotoristaCTe", "<NUNOTA>31901</NUNOTA><SEQMOT>1</SEQMOT>"))
					.startsWith("CT-e com status"));
		} finally {
			sql("DELETE FROM TGFUNM WHERE NUNOTA = 31901", "DELETE FROM TGFMOT WHERE NUNOTA = 31901", "DELETE FROM TGFCAB WHERE NUNOTA = 31901",
					"DELETE FROM TGFEMP WHERE CODEMP = 31901", "DELETE FROM TSIEMP WHERE CODEMP = 31901", "DELETE FROM TGFTOP WHERE CODTIPOPER = 31901");
		}
	}

	@Test
	public void aNotesCollectionOrDeliveryPlaceNamesAPartnerOrElseAValidDocumentRegistrationAndMunicipality() throws Exception {
		// The note is inserted directly; the places below name no partner, so the listener checks
		// the document, state registration and municipality each row carries.
		sql("INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, CODTIPOPER, TIPMOV, DTNEG, STATUSNOTA) VALUES (31901, 1, 0, 0, 'V', DATE '2026-12-01', 'A')");
		String local = "<NUNOTA>31901</NUNOTA><TIPO>C</TIPO><TIPOTRANSP>0</TIPOTRANSP><INSCESTAD>ISENTO</INSCESTAD><CODMUNFIS>3550308</CODMUNFIS>";
		try {
			// A valid CPF with an ISENTO registration and a municipality code saves; the listener
			// numbers the row, giving SEQUENCIA 1 to the note's first place.
			callXml("CRUDServiceProvider.saveRecord", save("ColetaEntregaPorNota", local + "<CGC_CPF>11144477735</CGC_CPF>", ""));
			assertEquals("1/11144477735", value("SELECT SEQUENCIA || '/' || CGC_CPF FROM TGFNCE WHERE NUNOTA = 31901"));
			// The same data with the CPF's last two digits changed to 00 fails the document check.
			assertEquals("CNPJ/CPF inválido!", failXml("CRUDServiceProvider.saveRecord", save("ColetaEntregaPorNota", local + "<CGC_CPF>11144477700</CGC_CPF>", "")));
			// TIPO E with no document, registration or municipality at all.
			assertEquals("Parceiro não foi informado, deve-se informar CNPJ, IE e Município.",
					failXml("CRUDServiceProvider.saveRecord", save("ColetaEntregaPorNota", "<NUNOTA>31901</NUNOTA><TIPO>E</TIPO>", "")));
		} finally {
			sql("DELETE FROM TGFNCE WHERE NUNOTA = 31901", "DELETE FROM TGFCAB WHERE NUNOTA = 31901");
		}
	}

	@Test
	public void aManifestsRouteStatesAreOrderedAndNeverItsUnloadingState() throws Exception {
		// Three states; the manifest starts at the first and unloads at the third.
		sql("INSERT INTO TSIUFS (CODUF, UF, DESCRICAO) VALUES (31901, 'Q1', 'UF 1')", "INSERT INTO TSIUFS (CODUF, UF, DESCRICAO) VALUES (31902, 'Q2', 'UF 2')",
				"INSERT INTO TSIUFS (CODUF, UF, DESCRICAO) VALUES (31903, 'Q3', 'UF 3')", "INSERT INTO TGFVIAG (NUVIAG) VALUES (31901)",
				"INSERT INTO TGFMDFE (NUVIAG, SEQMDFE, UFINICIAL, UFFINAL) VALUES (31901, 1, 31901, 31903)");
		try {
			// Route rows carry only key fields; the listener fills ORDEM in save order, so the
			// second state gets 2.
			callXml("CRUDServiceProvider.saveRecord", save("UFsPercurso", "", "<NUVIAG>31901</NUVIAG><SEQMDFE>1</SEQMDFE><CODUF>31901</CODUF>"));
			callXml("CRUDServiceProvider.saveRecord", save("UFsPercurso", "", "<NUVIAG>31901</NUVIAG><SEQMDFE>1</SEQMDFE><CODUF>31902</CODUF>"));
			assertEquals(new BigDecimal(2), number("SELECT ORDEM FROM UFSPERCURSO WHERE NUVIAG = 31901 AND CODUF = 31902"));
			// 31903 is the manifest's UFFINAL, so it cannot be a route state.
			assertEquals("A UF não pode ser igual a UF de descarregamento.",
					failXml("CRUDServiceProvider.saveRecord", save("UFsPercurso", "", "<NUVIAG>31901</NUVIAG><SEQMDFE>1</SEQMDFE><CODUF>31903</CODUF>")));
		} finally {
			sql("DELETE FROM UFSPERCURSO WHERE NUVIAG = 31901", "DELETE FROM TGFMDFE WHERE NUVIAG = 31901", "DELETE FROM TGFVIAG WHERE NUVIAG = 31901",
					"DELETE FROM TSIUFS WHERE CODUF BETWEEN 31901 AND 31903");
		}
	}

	@Test
	public void titlesDiscountsEndAtTheLicenceCheckAndMonthlyInterest() throws Exception {
		// Two receivable titles (RECDESP 1) of company 1, both starting with no discount.
		sql("INSERT INTO TGFFIN (NUFIN, RECDESP, CODEMP, VLRDESC) VALUES (31901, 1, 1, 0)", "INSERT INTO TGFFIN (NUFIN, RECDESP, CODEMP, VLRDESC) VALUES (31902, 1, 1, 0)");
		try {
			// a receivable groups its cheques nominally to the supplier only
			callXml("CRUDServiceProvider.saveRecord", save("ViewFinanceiro", "<TIPMARCCHEQ>B</TIPMARCCHEQ>", "<NUFIN>31901</NUFIN>"));
			// Setting the grouping to N on the same receivable fails; only the end of the message
			// is compared.
			assertTrue(failXml("CRUDServiceProvider.saveRecord", save("ViewFinanceiro", "<TIPMARCCHEQ>N</TIPMARCCHEQ>", "<NUFIN>31901</NUFIN>"))
					.endsWith("Receitas só podem usar \"Agrupar nominal ao fornecedor\"."));

			// a discount over one already applied to the title saves the title's summed discount, which first checks the base's
			// registration and the company's licence
			callXml("CRUDServiceProvider.saveRecord", save("DescontoFinanceiroAplicado", "<CODDESC>1</CODDESC><NUFIN>31901</NUFIN><VLRDESC>10</VLRDESC>", ""));
			// A first discount on each title saves; 31902 now holds a discount of 7 that the next
			// save adds to.
			callXml("CRUDServiceProvider.saveRecord", save("DescontoFinanceiroAplicado", "<CODDESC>1</CODDESC><NUFIN>31902</NUFIN><VLRDESC>7</VLRDESC>", ""));
			// A second discount code on 31902 reaches the title save; the message is the assertion
			// text, so a different failure is shown in full.
			String erro = failXml("CRUDServiceProvider.saveRecord", save("DescontoFinanceiroAplicado", "<CODDESC>2</CODDESC><NUFIN>31902</NUFIN><VLRDESC>4</VLRDESC>", ""));
			assertTrue(erro, erro.contains("Erro ao inicializar profile Meldaria"));

			// Monthly interest keyed by title, reference and sign; the count below shows the
			// listener stamped CODUSU and DTALTER.
			callXml("CRUDServiceProvider.saveRecord", save("JuroMensal", "<VLRJURO>1</VLRJURO>", "<NUFIN>31901</NUFIN><REFERENCIA>01/01/2026</REFERENCIA><SINAL>1</SINAL>"));
			assertEquals(1L, ((Number) value("SELECT COUNT(*) FROM JUROMENSAL WHERE NUFIN = 31901 AND CODUSU IS NOT NULL AND DTALTER IS NOT NULL")).longValue());
		} finally {
			sql("DELETE FROM TGFDFA WHERE NUFIN IN (31901, 31902)", "DELETE FROM JUROMENSAL WHERE NUFIN = 31901", "DELETE FROM TGFFIN WHERE NUFIN IN (31901, 31902)");
		}
	}

	@Test
	public void operationTypeRulesAreSequencedAndOneXmlImportModelIsTheCompanysDefault() throws Exception {
		// Two business rules that the operation type links in turn.
		sql("INSERT INTO TGFRNG (NURNG, ONDE, QUANDO) VALUES (31901, 'C', 'A')", "INSERT INTO TGFRNG (NURNG, ONDE, QUANDO) VALUES (31902, 'C', 'A')");
		try {
			callXml("CRUDServiceProvider.saveRecord", save("TopRegraNegocio", "<CODTIPOPER>31901</CODTIPOPER><NURNG>31901</NURNG>", ""));
			callXml("CRUDServiceProvider.saveRecord", save("TopRegraNegocio", "<CODTIPOPER>31901</CODTIPOPER><NURNG>31902</NURNG>", ""));
			// The second link on the same operation type gets SEQEXEC 2; compareTo ignores scale,
			// so 2 and 2.0 both match.
			assertEquals(0, new BigDecimal(2).compareTo(number("SELECT SEQEXEC FROM TGFTRN WHERE NURNG = 31902")));

			// CODNATOP is sent padded with spaces and read back as 5102, so the listener trims it.
			callXml("CRUDServiceProvider.saveRecord", save("ModeloImportacaoXML", "<CODEMP>31901</CODEMP><PADRAO>S</PADRAO><CODNATOP> 5102 </CODNATOP>", "<NUMIX>31901</NUMIX>"));
			assertEquals("5102", value("SELECT CODNATOP FROM TGFMIX WHERE NUMIX = 31901"));
			// A second model marked default for company 31901 is refused while 31901 holds the
			// flag.
			assertEquals("Já existe um modelo para importação de XML padrão definido nesta empresa.", failXml("CRUDServiceProvider.saveRecord",
					save("ModeloImportacaoXML", "<CODEMP>31901</CODEMP><PADRAO>S</PADRAO><CODNATOP>5405</CODNATOP>", "<NUMIX>31902</NUMIX>")));
		} finally {
			sql("DELETE FROM TGFTRN WHERE CODTIPOPER = 31901", "DELETE FROM TGFRNG WHERE NURNG IN (31901, 31902)", "DELETE FROM TGFMIX WHERE NUMIX IN (31901, 31902)");
		}
	}

	@Test
	public void partnersRoutesOccurrencesAndAlternativeProducts() throws Exception {
		// Seeds a partner with its city, three products for the alternative-product checks, and
		// one default occurrence for record type 1.
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('mge.critica.inscricao.estadual', 0, 'I', 0)",
				"INSERT INTO TSICID (CODCID, NOMECID) VALUES (31901, 'CIDADE')", "INSERT INTO TGFPRO (CODPROD, DESCRPROD) VALUES (31901, 'PRODUTO')",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC, CGC_CPF, TIPPESSOA, CLASSIFICMS, CODCID) VALUES (31901, 'PARCEIRO', '52998224725', 'F', 'C', 31901)",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD) VALUES (31902, 'ALTERNATIVO')", "INSERT INTO TGFPRO (CODPROD, DESCRPROD) VALUES (31903, 'OUTRO')",
				"INSERT INTO OCORRENCIAPARCEIRO (CODOCC, DESCROCC, IDREGISTRO, PADRAO) VALUES (31901, 'OCORRENCIA', '1', 'S')");
		// Drops cached parameters so the listeners read the row just merged; the finally block
		// clears them again after deleting it.
		ParameterManagerFactory.getInstance().clearAllCaches();
		try {
			// a route sets the partner's route, and the partner's save asks whether the checkout is installed
			assertEquals("Erro ao inicializar profile Meldaria",
					failXml("CRUDServiceProvider.saveRecord", save("ParceirosRota", "<CODROTA>31901</CODROTA><CODPARC>31901</CODPARC>", "")));
			// With the partner placed on route 31901 directly, a save putting it on route 31902 is
			// refused and names the route it is already on.
			sql("INSERT INTO TGFRTP (CODROTA, CODPARC) VALUES (31901, 31901)");
			assertEquals("Este parceiro já se encontra na rota \"31901\".",
					failXml("CRUDServiceProvider.saveRecord", save("ParceirosRota", "<CODROTA>31902</CODROTA><CODPARC>31901</CODPARC>", "")));

			// 31901 is already the default for IDREGISTRO 1, so a new default for the same type
			// fails and names it.
			assertEquals("A ocorrência 31901, já está definida como padrão para esse tipo de registro.", failXml("CRUDServiceProvider.saveRecord",
					save("OcorrenciaParceiro", "<CODOCC>31902</CODOCC><DESCROCC>OUTRA</DESCROCC><IDREGISTRO>1</IDREGISTRO><PADRAO>S</PADRAO>", "")));
			// Occurrence 31903 is not a default and has a keyword; making it a default through an
			// update is refused.
			sql("INSERT INTO OCORRENCIAPARCEIRO (CODOCC, DESCROCC, IDREGISTRO, PADRAO) VALUES (31903, 'ATIVAS', '2', 'N')",
					"INSERT INTO PALAVRAOCORRENCIA (CODOCC, PALAVRACHAVE) VALUES (31903, 'ATIVA')");
			assertEquals("Ocorrência marcada como \"Padrão\" não pode conter palavras chave.",
					failXml("CRUDServiceProvider.saveRecord", save("OcorrenciaParceiro", "<PADRAO>S</PADRAO>", "<CODOCC>31903</CODOCC>")));

			// The same product on both sides of the pair.
			assertEquals("Produto não pode ser alternativo para ele mesmo", failXml("CRUDServiceProvider.saveRecord",
					save("ProdutoAlternativo", "<CODPROD>31901</CODPROD><CODPRODALT>31901</CODPRODALT><PRIORIDADE>1</PRIORIDADE>", "")));
			// A negative priority is refused before any pair is stored.
			assertEquals("Não é permitido 'Prioridade' negativa!", failXml("CRUDServiceProvider.saveRecord",
					save("ProdutoAlternativo", "<CODPROD>31901</CODPROD><CODPRODALT>31902</CODPRODALT><PRIORIDADE>-1</PRIORIDADE>", "")));
			// A valid pair with priority 1; the next row reuses priority 1 for another alternative
			// of the same product.
			callXml("CRUDServiceProvider.saveRecord", save("ProdutoAlternativo", "<CODPROD>31901</CODPROD><CODPRODALT>31902</CODPRODALT><PRIORIDADE>1</PRIORIDADE>", ""));
			assertEquals("Prioridade já foi informada para outro produto.", failXml("CRUDServiceProvider.saveRecord",
					save("ProdutoAlternativo", "<CODPROD>31901</CODPROD><CODPRODALT>31903</CODPRODALT><PRIORIDADE>1</PRIORIDADE>", "")));
		} finally {
			// The alternatives, keywords and route links are deleted before the occurrences,
			// partner, products and city they refer to.
			sql("DELETE FROM TGFRTP WHERE CODPARC = 31901", "DELETE FROM TGFPAL WHERE CODPROD = 31901", "DELETE FROM PALAVRAOCORRENCIA WHERE CODOCC = 31903", "DELETE FROM OCORRENCIAPARCEIRO WHERE CODOCC IN (31901, 31902, 31903)",
					"DELETE FROM TGFPAR WHERE CODPARC = 31901", "DELETE FROM TGFPRO WHERE CODPROD BETWEEN 31901 AND 31903", "DELETE FROM TSICID WHERE CODCID = 31901",
					"DELETE FROM TSIPAR WHERE CHAVE = 'mge.critica.inscricao.estadual'");
			ParameterManagerFactory.getInstance().clearAllCaches();
		}
	}

	@Test
	public void companyProductTaxesFollowTheProductAndItsRules() throws Exception {
		// Product defaults: USOPROD R, TIPSUBST N, TEMICMS S.
		sql("INSERT INTO TGFPRO (CODPROD, DESCRPROD, USOPROD, TIPSUBST, TEMICMS) VALUES (31901, 'PRODUTO', 'R', 'N', 'S')");
		try {
			// The row gives only USOPROD V; the assert shows V kept and TIPSUBST and TEMICMS
			// copied from the product.
			callXml("CRUDServiceProvider.saveRecord", save("EmpresaProdutoImpostos", "<CODEMP>31901</CODEMP><CODPROD>31901</CODPROD><USOPROD>V</USOPROD>", ""));
			assertEquals("V N S", value("SELECT USOPROD || ' ' || TIPSUBST || ' ' || TEMICMS FROM TGFPEM WHERE CODEMP = 31901 AND CODPROD = 31901"));
			// An eight-character CEST code, one more than the seven required.
			assertEquals("O campo CEST deve ter 7 caracteres.", failXml("CRUDServiceProvider.saveRecord",
					save("EmpresaProdutoImpostos", "<CODEMP>31902</CODEMP><CODPROD>31901</CODPROD><CODESPECST>12345678</CODESPECST>", "")));
			// PERCCMTNAC and PERCCMTFED given together are refused; only the start of the message
			// is compared.
			assertTrue(failXml("CRUDServiceProvider.saveRecord", save("EmpresaProdutoImpostos",
					"<CODEMP>31902</CODEMP><CODPROD>31901</CODPROD><PERCCMTNAC>1</PERCCMTNAC><PERCCMTFED>1</PERCCMTFED>", "")).startsWith("Os impostos só podem"));
			// Setting TEMRASTROLOTE S on the company row is refused with the lot-traceability
			// message.
			assertEquals("O produto tem rastreabilidade por lote marcada.", failXml("CRUDServiceProvider.saveRecord",
					save("EmpresaProdutoImpostos", "<CODEMP>31902</CODEMP><CODPROD>31901</CODPROD><TEMRASTROLOTE>S</TEMRASTROLOTE>", "")));
		} finally {
			sql("DELETE FROM TGFPEM WHERE CODPROD = 31901", "DELETE FROM TGFPRO WHERE CODPROD = 31901");
		}
	}

	@Test
	public void vehicleControlKeepsOneOpenTripAndTheDriversCompany() throws Exception {
		// The driver belongs to company 1; the vehicle's plate appears in the open-trip message.
		sql("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC) VALUES (1, 31901, 'MOTORISTA')", "INSERT INTO TGFVEI (CODVEICULO, PLACA) VALUES (31901, 'ABC1234')");
		String trip = "<CODFUNC>31901</CODFUNC><CODVEICULO>31901</CODVEICULO><KMSAIDA>100</KMSAIDA>";
		try {
			// The first trip, with no arrival, stays open.
			callXml("CRUDServiceProvider.saveRecord", save("ControleVeiculo", trip + "<CODEMP>1</CODEMP><DHSAIDA>05/01/2026 08:00:00</DHSAIDA>", ""));
			// A second departure for the same vehicle while the first has no arrival is refused,
			// quoting the open trip's plate and departure.
			assertEquals("Existe um controle em aberto para o veículo placa 'ABC1234' com data de saída dia 05/01/2026 08:00:00",
					failXml("CRUDServiceProvider.saveRecord", save("ControleVeiculo", trip + "<CODEMP>1</CODEMP><DHSAIDA>06/01/2026 08:00:00</DHSAIDA>", "")));
			// Updates the open trip, keyed by vehicle and departure, with 90 arrival kilometres
			// against 100 at departure.
			assertEquals("A quilometragem de chegada deve ser maior que a de saída.", failXml("CRUDServiceProvider.saveRecord",
					save("ControleVeiculo", "<KMCHEGADA>90</KMCHEGADA>", "<CODVEICULO>31901</CODVEICULO><DHSAIDA>05/01/2026 08:00:00</DHSAIDA>")));
			// Company 2 is given for a driver of company 1.
			assertEquals("A Empresa informada não pode ser diferente da Empresa do Funcionário.", failXml("CRUDServiceProvider.saveRecord",
					save("ControleVeiculo", "<CODEMP>2</CODEMP><CODFUNC>31901</CODFUNC><CODVEICULO>31902</CODVEICULO><DHSAIDA>06/01/2026 08:00:00</DHSAIDA>", "")));
		} finally {
			sql("DELETE FROM TGFCVE WHERE CODFUNC = 31901", "DELETE FROM TGFVEI WHERE CODVEICULO = 31901", "DELETE FROM TFPFUN WHERE CODFUNC = 31901");
		}
	}

	@Test
	public void productionLoadsDeliveryForecastsAndConferenceVolumes() throws Exception {
		// Plan 31901 holds an order balance of 10, and plan 31902 hangs on forecast 1 of note
		// 31901. SYSTEM_RANGE makes three volumes with ORDEM equal to SEQVOL, and only volumes 1
		// and 3 have items.
		sql("INSERT INTO TGFPRO (CODPROD, DESCRPROD, DECQTD) VALUES (31901, 'PRODUTO', 2)",
				"INSERT INTO TGFPPL (NUPLAN, NUNOTAORIG, SEQUENCIAORIG, CODPROD, SALDOPEDIDO) VALUES (31901, 31900, 1, 31901, 10)",
				"INSERT INTO TGFPPL (NUPLAN, NUNOTAORIG, SEQUENCIAORIG, SEQPREV, CODPROD) VALUES (31902, 31901, 1, 1, 31901)",
				"INSERT INTO TGFDTP (NUNOTA, SEQUENCIA, SEQPREV, QTD) VALUES (31901, 1, 1, 5)", "INSERT INTO TGFDTP (NUNOTA, SEQUENCIA, SEQPREV, QTD) VALUES (31901, 1, 2, 5)",
				"INSERT INTO TGFVCF (NUCONF, SEQVOL, ORDEM) SELECT 31901, X, X FROM SYSTEM_RANGE(1, 3)",
				"INSERT INTO TGFIVC (NUCONF, SEQVOL, SEQUENCIA) VALUES (31901, 1, 1)", "INSERT INTO TGFIVC (NUCONF, SEQVOL, SEQUENCIA) VALUES (31901, 3, 1)");
		String load = "<NUPLAN>31901</NUPLAN><NUNOTA>0</NUNOTA><CODEMPOC>1</CODEMPOC>";
		try {
			// A load of 4 fits the balance of 10.
			callXml("CRUDServiceProvider.saveRecord", save("RomaneioCarga", load + "<ORDEMCARGA>31901</ORDEMCARGA><QTDPROD>4</QTDPROD>", ""));
			// The message reports the new row's 11 against the balance, not 4 + 11.
			assertEquals("A quantidade (11) é maior que o saldo do pedido(10.00)",
					failXml("CRUDServiceProvider.saveRecord", save("RomaneioCarga", load + "<ORDEMCARGA>31902</ORDEMCARGA><QTDPROD>11</QTDPROD>", "")));

			// a forecast stamps its change, takes its production planning when removed, and stays once delivered
			callXml("CRUDServiceProvider.saveRecord", save("PrevisaoEntrega", "<QTD>6</QTD>", "<NUNOTA>31901</NUNOTA><SEQUENCIA>1</SEQUENCIA><SEQPREV>2</SEQPREV>"));
			// Count 1 shows the update of forecast 2 stamped CODUSU and DTALTER.
			assertEquals(1L, ((Number) value("SELECT COUNT(*) FROM TGFDTP WHERE SEQPREV = 2 AND CODUSU IS NOT NULL AND DTALTER IS NOT NULL")).longValue());
			// Marks forecast 2 as delivered directly, so its removal must now be refused.
			sql("UPDATE TGFDTP SET QTDENTREGUE = 1 WHERE SEQPREV = 2");
			assertEquals("Impossível remover ou alterar uma previsão que já foi entregue.", failXml("CRUDServiceProvider.removeRecord",
					remove("PrevisaoEntrega", "<NUNOTA>31901</NUNOTA><SEQUENCIA>1</SEQUENCIA><SEQPREV>2</SEQPREV>")));
			// Forecast 1 has nothing delivered; removing it also deletes plan 31902, which pointed
			// at its note, item and forecast number.
			callXml("CRUDServiceProvider.removeRecord", remove("PrevisaoEntrega", "<NUNOTA>31901</NUNOTA><SEQUENCIA>1</SEQUENCIA><SEQPREV>1</SEQPREV>"));
			assertEquals(0L, ((Number) value("SELECT COUNT(*) FROM TGFPPL WHERE NUPLAN = 31902")).longValue());

			// removing a volume's last item removes the emptied volume and renumbers the others
			callXml("CRUDServiceProvider.removeRecord", remove("ItemVolumeConferencia", "<NUCONF>31901</NUCONF><SEQVOL>1</SEQVOL><SEQUENCIA>1</SEQUENCIA>"));
			// LISTAGG joins the SEQVOL:ORDEM pairs left; 3:1 means volumes 1 and 2 are gone and
			// volume 3 now has ORDEM 1.
			assertEquals("3:1", value("SELECT LISTAGG(SEQVOL || ':' || ORDEM, ',') FROM TGFVCF WHERE NUCONF = 31901"));
		} finally {
			sql("DELETE FROM TGFROM WHERE NUPLAN = 31901", "DELETE FROM TGFPPL WHERE NUPLAN IN (31901, 31902)", "DELETE FROM TGFDTP WHERE NUNOTA = 31901",
					"DELETE FROM TGFIVC WHERE NUCONF = 31901", "DELETE FROM TGFVCF WHERE NUCONF = 31901", "DELETE FROM TGFPRO WHERE CODPROD = 31901");
		}
	}

	@Test
	public void natureGroupsHangUnderTheirParentAndKeepTheirNaturesKind() throws Exception {
		// With mask 99.99, code 3101 reads as 31.01, and the assert below expects parent 3100 and
		// degree 2.
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) KEY (CHAVE, CODUSU) VALUES ('mge.mascara.gruponaturezas', 0, 'T', '99.99')");
		// Clears cached parameters so the listener reads the mask just merged.
		ParameterManagerFactory.getInstance().clearAllCaches();
		try {
			callXml("CRUDServiceProvider.saveRecord", save("GrupoNaturezas", "<CODGRUPONAT>3100</CODGRUPONAT><DESCRGRUPONAT>RECEITAS</DESCRGRUPONAT><TIPNAT>R</TIPNAT>", ""));
			callXml("CRUDServiceProvider.saveRecord", save("GrupoNaturezas", "<CODGRUPONAT>3101</CODGRUPONAT><DESCRGRUPONAT>VENDAS</DESCRGRUPONAT><TIPNAT>R</TIPNAT>", ""));
			assertEquals("3100 2 S", value("SELECT CODGRUPONATPAI || ' ' || GRAU || ' ' || ANALITICO FROM TGFGNT WHERE CODGRUPONAT = 3101"));
			// A revenue nature in group 3101, inserted directly, ties the group to kind R.
			sql("INSERT INTO TGFNAT (CODNAT, CODGRUPONAT, TIPNAT) VALUES (31901, 3101, 'R')");
			// Changing the group's kind to D through an update is refused while a nature of kind R
			// is in it.
			assertEquals("Tipo de natureza do grupo (Despesa) incompativel com o da(s) natureza(s) (Receita).",
					failXml("CRUDServiceProvider.saveRecord", save("GrupoNaturezas", "<TIPNAT>D</TIPNAT>", "<CODGRUPONAT>3101</CODGRUPONAT>")));
		} finally {
			sql("DELETE FROM TGFNAT WHERE CODNAT = 31901", "DELETE FROM TGFGNT WHERE CODGRUPONAT IN (3100, 3101)",
					"DELETE FROM TSIPAR WHERE CHAVE = 'mge.mascara.gruponaturezas'");
			ParameterManagerFactory.getInstance().clearAllCaches();
		}
	}

	@Test
	public void partnersFindersFollowTheUsersRulesAndSettlementsAreNumbered() throws Exception {
		// Rule 31901 of type P on PARCEIRO allows only codes 31901 to 31901. Its certification row
		// has TIPO U, key 0, and is active and set to filter.
		sql("INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (31901, 'PERMITIDO')", "INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (31902, 'OUTRO')",
				"INSERT INTO TGFREG (CODREGRA, INSTPRINC, TIPO) VALUES (31901, 'PARCEIRO', 'P')",
				"INSERT INTO TGFITR (CODREGRA, SEQUENCIA, CODINSTPRINC, CODINSTPRINCFIN, ATIVO) VALUES (31901, 1, 31901, 31901, 'S')",
				"INSERT INTO TGFCER (CODREGRA, TIPO, CHAVE, ATIVO, FILTRAR) VALUES (31901, 'U', 0, 'S', 'S')");
		try {
			// the partner finder's listener keeps only the partners the user's certification rule allows
			org.jdom.Element entities = callXml("CRUDServiceProvider.loadRecords", "<dataSet rootEntity=\"Parceiro\" includePresentationFields=\"N\"><entity>"
					+ "<fieldset list=\"CODPARC\"/></entity><criteria><expression>this.CODPARC IN (31901, 31902)</expression></criteria></dataSet>").getChild("entities");
			// Two partners match the criteria, and total 1 shows the listener dropped the one
			// outside the rule.
			assertEquals("1", entities.getAttributeValue("total"));

			// a settlement row takes the next number of its sequence
			callXml("CRUDServiceProvider.saveRecord", save("AcertoFrete", "<NUACERTO>31901</NUACERTO><NUFIN>31901</NUFIN><TIPACERTO>A</TIPACERTO>", ""));
			// Two rows of the same settlement: whatever the first sequence is, the second is one
			// above it, so MAX minus MIN is 1.
			callXml("CRUDServiceProvider.saveRecord", save("AcertoFrete", "<NUACERTO>31901</NUACERTO><NUFIN>31902</NUFIN><TIPACERTO>A</TIPACERTO>", ""));
			assertEquals(1L, ((Number) value("SELECT MAX(SEQUENCIA) - MIN(SEQUENCIA) FROM TGFFRE WHERE NUACERTO = 31901")).longValue());
		} finally {
			sql("DELETE FROM TGFCER WHERE CODREGRA = 31901", "DELETE FROM TGFITR WHERE CODREGRA = 31901", "DELETE FROM TGFREG WHERE CODREGRA = 31901",
					"DELETE FROM TGFFRE WHERE NUACERTO = 31901", "DELETE FROM TGFPAR WHERE CODPARC IN (31901, 31902)");
		}
	}

	/**
	 * Removing an XML import whose note is not confirmed removes the note's CT-e links (its transport insurances among them)
	 * and then the note, whose removal goes through its payment simulations, shared freights, additional installments
	 * and quick-sale cart and ends at the application profile.
	 */
	@Test
	public void anXmlImportsRemovalTakesItsNotesLinksUpToTheApplicationProfile() throws Exception {
		// MERGE keeps the operation type's seeding rerunnable; the import file links to note
		// 31971, which has one insurance row in TGFSEG.
		sql("MERGE INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV, ATUALEST) KEY (CODTIPOPER, DHALTER) VALUES (31971, DATE '2020-01-01', 'C', 'N')",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, TIPMOV, STATUSNOTA, CODTIPOPER, DHTIPOPER, DTNEG) VALUES (31971, 1, 0, 'C', 'A', 31971, DATE '2020-01-01', DATE '2026-03-01')",
				"INSERT INTO TGFIXN (NUARQUIVO, STATUS, CODEMP, NUNOTA) VALUES (31971, 1, 1, 31971)", "INSERT INTO TGFSEG (NUNOTA, SEQSEG, NOMESEG) VALUES (31971, 1, 'SEGURADORA')");
		try {
			String erro = failXml("CRUDServiceProvider.removeRecord", remove("ImportacaoXMLNotas", "<NUARQUIVO>31971</NUARQUIVO>"));
			// The message is the assertion text, so a failure other than the profile error is
			// shown in full.
			assertTrue(erro, erro.contains("Erro ao inicializar profile Meldaria"));
		} finally {
			// Deletes every seeded row, children first, whatever the failed removal left behind.
			sql("DELETE FROM TGFSEG WHERE NUNOTA = 31971", "DELETE FROM TGFIXN WHERE NUARQUIVO = 31971", "DELETE FROM TGFCAB WHERE NUNOTA = 31971",
					"DELETE FROM TGFTOP WHERE CODTIPOPER = 31971");
		}
	}
}
