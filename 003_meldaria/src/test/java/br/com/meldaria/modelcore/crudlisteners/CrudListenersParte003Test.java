/*
 * Each test seeds rows by SQL under its own key range, then calls a CRUD service whose request
 * names a listener class (attribute crudListener, or the crudListener field of the JSON). It
 * asserts on the answered XML or JSON, or on what the tables hold afterwards, and deletes its rows
 * in a finally block, children before parents. Tests that write TSIPAR clear the parameter caches
 * after writing and again after deleting. sql, callXml, call, value and failXml are inherited
 * helpers.
 */
package br.com.meldaria.modelcore.crudlisteners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.parameter.client.ParameterManagerFactory;
import br.com.meldaria.test.JobTestCase;

import org.jdom.Element;
import org.junit.Test;

/**
 * Part 003's CRUD service listeners, named by the screen in the request (attribute crudListener) of the CRUD
 * service's loads (J168): the rule each applies to the rows it answers.
 */
public class CrudListenersParte003Test extends JobTestCase {

	@Test
	public void aConferenceItemShowsItsBarcodeAndTheQuantityLeftToCheck() throws Exception {
		// The operation type's conference row has EXIBIRCODBARRAS 'S', the product has barcode
		// 7890000183011, and the item has QTDNEG 5 with QTDCONFERIDA 2.
		sql("INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL, CODGRUPOPROD, REFERENCIA) VALUES (183011, 'CONFERIDO', 'UN', 0, 'REF183011')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV) VALUES (183011, TIMESTAMP '2026-01-01 00:00:00', 'P')",
				"INSERT INTO TGFCCO (NUCCO, CODTIPOPER, EXIBIRCODBARRAS) VALUES (183011, 183011, 'S')",
				"INSERT INTO TGFBAR (CODBARRA, CODPROD, CODVOL) VALUES ('7890000183011', 183011, 'UN')",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, TIPMOV, CODTIPOPER, DHTIPOPER, DTNEG) VALUES (183011, 1, 0, 'P', 183011, TIMESTAMP '2026-01-01 00:00:00', DATE '2026-06-01')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, CODVOL, QTDNEG, QTDCONFERIDA, VLRUNIT, VLRTOT, CODEMP) VALUES (183011, 1, 183011, 'UN', 5, 2, 10, 50, 1)");
		try {
			Element item = callXml("CRUDServiceProvider.loadRecord", "<dataSet rootEntity=\"ItemNota\" crudListener=\"br.com.meldaria.modelcore.comercial.ItensPedidoConferenciaCrudListener\">"
					+ "<entity><fieldset list=\"QTDNEG\"/></entity><rows><row><NUNOTA>183011</NUNOTA><SEQUENCIA>1</SEQUENCIA></row></rows></dataSet>").getChild("entities").getChild("entity");
			// The answer carries a CODBARRAS element even though the fieldset asks only for
			// QTDNEG.
			assertEquals("7890000183011", item.getChildText("CODBARRAS"));
			// 3 is the 5 negotiated less the 2 already checked, so the listener replaces QTDNEG
			// with what is left to check.
			assertEquals(3, new java.math.BigDecimal(item.getChildText("QTDNEG")).intValue());
		} finally {
			// Deletes run child first: item, header, barcode, conference row, operation type,
			// product.
			sql("DELETE FROM TGFITE WHERE NUNOTA = 183011", "DELETE FROM TGFCAB WHERE NUNOTA = 183011", "DELETE FROM TGFBAR WHERE CODPROD = 183011",
					"DELETE FROM TGFCCO WHERE NUCCO = 183011", "DELETE FROM TGFTOP WHERE CODTIPOPER = 183011", "DELETE FROM TGFPRO WHERE CODPROD = 183011");
		}
	}

	@Test
	public void aNegotiationsCommissionWithoutANatureIsOnTheNaturesItsSellerHasNoRowFor() throws Exception {
		// Order 183021 has nature 10 (value 100, GRIDMULT 2) and nature 20 (value 50, GRIDMULT 1).
		// Seller 5 has one commission row on nature 10 and one with CODNAT 0, the row without a
		// nature.
		sql("INSERT INTO TCSRPN (NUMOS, CODNAT, VALOR, GRIDMULT) VALUES (183021, 10, 100, 2)", "INSERT INTO TCSRPN (NUMOS, CODNAT, VALOR, GRIDMULT) VALUES (183021, 20, 50, 1)",
				"INSERT INTO TCSCNV (NUMOS, NUCOMISSAO, CODVEND, CODNAT, COMISSAO) VALUES (183021, 1, 5, 10, 10)",
				"INSERT INTO TCSCNV (NUMOS, NUCOMISSAO, CODVEND, CODNAT, COMISSAO) VALUES (183021, 2, 5, 0, 10)");
		try {
			Element entities = callXml("CRUDServiceProvider.loadRecords", "<dataSet rootEntity=\"ComissaoNegociacao\" crudListener=\"br.com.meldaria.modelcore.crudlisteners.ComissaoNegociacaoCRUDListener\">"
					+ "<entity><fieldset list=\"VLRBASE,VLRTOTCOMISSAO,GRIDMULT\"/></entity><criteria><expression>this.NUMOS = 183021</expression></criteria></dataSet>")
					.getChild("entities");
			// The test treats the second answered row as the commission without a nature.
			Element semNatureza = (Element) entities.getChildren("entity").get(1);
			// f0, f1 and f2 follow the fieldset order VLRBASE, VLRTOTCOMISSAO, GRIDMULT. Seller 5
			// has a row for nature 10 only, so the nature-less row gets nature 20's value 50 and
			// multiplier 1. Its 10% commission on 50 gives 5.
			assertEquals("50/5/1", new java.math.BigDecimal(semNatureza.getChildText("f0")).intValue() + "/" + new java.math.BigDecimal(semNatureza.getChildText("f1")).intValue()
					+ "/" + semNatureza.getChildText("f2"));
		} finally {
			sql("DELETE FROM TCSCNV WHERE NUMOS = 183021", "DELETE FROM TCSRPN WHERE NUMOS = 183021");
		}
	}

	@Test
	public void titlesOfAPartnerWithItsOwnInterestRaiseTheRenegotiationNotice() throws Exception {
		// Partner 183021 has PERCJURO 2 and partner 183022 has none. Each has one receivable title
		// of 50.
		sql("INSERT INTO TGFPAR (CODPARC, NOMEPARC, PERCJURO) VALUES (183021, 'COM JUROS', 2)", "INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (183022, 'SEM JUROS')",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, CODPARC, DTVENC, VLRDESDOB, RECDESP, PROVISAO) VALUES (183021, 1, 183021, DATE '2026-06-01', 50, 1, 'N')",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, CODPARC, DTVENC, VLRDESDOB, RECDESP, PROVISAO) VALUES (183022, 1, 183022, DATE '2026-06-01', 50, 1, 'N')");
		try {
			// %d takes the NUFIN of the title to load.
			String pedido = "<dataSet rootEntity=\"Financeiro\" crudListener=\"br.com.meldaria.modelcore.dwfdata.listeners.tgf.FinanceiroCrudListener\">"
					+ "<entity><fieldset list=\"NUFIN\"/></entity><criteria><expression>this.NUFIN = %d</expression></criteria></dataSet>";
			String semJuros = ApplicationServer.callService("CRUDServiceProvider.loadRecords", String.format(pedido, 183022));
			// The partner without its own interest gets a plain answer with status="1" and no
			// renegotiation notice key.
			assertTrue(semJuros, semJuros.contains("status=\"1\""));
			assertFalse(semJuros.contains("usouJurosMultaParceiro"));
			// Only the title of the partner with its own interest brings the
			// Renegociacao.usouJurosMultaParceiro key into the answer.
			assertTrue(ApplicationServer.callService("CRUDServiceProvider.loadRecords", String.format(pedido, 183021)).contains("Renegociacao.usouJurosMultaParceiro"));
		} finally {
			sql("DELETE FROM TGFFIN WHERE NUFIN IN (183021, 183022)", "DELETE FROM TGFPAR WHERE CODPARC IN (183021, 183022)");
		}
	}

	@Test
	public void removingADashboardPlayerItemMovesTheItemsAfterItUp() throws Exception {
		// The same attributes are used both on the saves' dataSet element and on the removal's
		// entity element.
		String tela = "rootEntity=\"DashboardPlayer\" crudListener=\"br.com.meldaria.modelcore.crudlisteners.DashboardPlayerCRUDListener\"";
		try {
			// Three items are saved for user 0 with gadgets 197001 to 197003 and no ORDEM. The
			// listener numbers them in save order, so the third gets 3.
			for (int gadget = 197001; gadget <= 197003; gadget++) {
				callXml("CRUDServiceProvider.saveRecord", "<dataSet " + tela + "><entity><fieldset list=\"\"/></entity><dataRow><localFields><CODUSU>0</CODUSU><NUGDG>"
						+ gadget + "</NUGDG></localFields><key></key></dataRow></dataSet>");
			}
			assertEquals(3, ((Number) value("SELECT ORDEM FROM TSITVP WHERE CODUSU = 0 AND NUGDG = 197003")).intValue());
			// After 197001 is removed, 197002 moves from 2 to 1 and 197003 from 3 to 2.
			callXml("CRUDServiceProvider.removeRecord", "<entity " + tela + "><id><CODUSU>0</CODUSU><NUGDG>197001</NUGDG></id></entity>");
			assertEquals(1, ((Number) value("SELECT ORDEM FROM TSITVP WHERE CODUSU = 0 AND NUGDG = 197002")).intValue());
			assertEquals(2, ((Number) value("SELECT ORDEM FROM TSITVP WHERE CODUSU = 0 AND NUGDG = 197003")).intValue());
		} finally {
			// The range covers every item still left, whichever steps ran before a failure.
			sql("DELETE FROM TSITVP WHERE NUGDG BETWEEN 197001 AND 197003");
		}
	}

	@Test
	public void aProductOfAnAddressShowsWhetherTheAddressIsForPicking() throws Exception {
		// Address 197021 is marked PICKING 'S'. Its product row uses product 0 and a CONTROLE of
		// one space, so the loadRecord key must give the same single space.
		sql("INSERT INTO TGWEND (CODEND, ENDERECO, PICKING) VALUES (197021, 'A.01', 'S')", "INSERT INTO TGWEXP (CODEND, CODPROD, CONTROLE, CODVOL) VALUES (197021, 0, ' ', 'UN')");
		try {
			Element item = callXml("CRUDServiceProvider.loadRecord", "<dataSet rootEntity=\"ProdutoEndereco\" crudListener=\"br.com.meldaria.modelcore.dwfdata.listeners.tgw.ProdutoEnderecoCrudListener\">"
					+ "<entity><fieldset list=\"CODVOL,PICKING\"/></entity><rows><row><CODEND>197021</CODEND><CODPROD>0</CODPROD><CONTROLE> </CONTROLE></row></rows></dataSet>")
					.getChild("entities").getChild("entity");
			// PICKING is not among the product row's seeded columns, so the listener must bring it
			// from the address.
			assertEquals("S", item.getChildText("PICKING"));
		} finally {
			sql("DELETE FROM TGWEXP WHERE CODEND = 197021", "DELETE FROM TGWEND WHERE CODEND = 197021");
		}
	}

	@Test
	public void anApproverListsTheBudgetTransfersHeMayReleaseAndOnlyThePendingOnesWhenAsked() throws Exception {
		// User 197031, named LIBERADOR197031, has INTERNO 'abc'. Transfer 197031 is pending for
		// this user, 197032 is pending for another approver, and 197033 has status 'A' and
		// approver 0.
		sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODGRUPO, INTERNO) VALUES (197031, 'LIBERADOR197031', 0, 'abc')",
				"INSERT INTO TGMTRA (NUMTRANSF, SEQUENCIA, SEQUENCIAITE, CODUSULIB, STATUS, NUNOTA, TIPO, SINAL, VALOR) VALUES (197031, 1, 1, 197031, 'P', 0, 'I', '1', 10)",
				"INSERT INTO TGMTRA (NUMTRANSF, SEQUENCIA, SEQUENCIAITE, CODUSULIB, STATUS, NUNOTA, TIPO, SINAL, VALOR) VALUES (197032, 1, 1, 197032, 'P', 0, 'I', '1', 20)",
				"INSERT INTO TGMTRA (NUMTRANSF, SEQUENCIA, SEQUENCIAITE, CODUSULIB, STATUS, NUNOTA, TIPO, SINAL, VALOR) VALUES (197033, 1, 1, 0, 'A', 0, 'I', '1', 30)");
		try {
			// %s is appended inside txProperties so the second call can add the pending flag. The
			// user and password properties identify the seeded user.
			String pedido = "{\"entityName\":\"Transferencia\",\"fields\":[\"VALOR\"],\"criteria\":{\"expression\":\"this.NUMTRANSF BETWEEN 197031 AND 197033\"},"
					+ "\"crudListener\":\"br.com.meldaria.modelcore.comercial.TransferenciaCrudListener\",\"txProperties\":{\"br.com.meldaria.transferencia.usuario\":\"LIBERADOR197031\","
					+ "\"br.com.meldaria.transferencia.senha\":\"\u00a4abc\"%s}}";
			// Without the flag, 197031 (10) and 197033 (30) are answered; 197032, pending for
			// another approver, is left out.
			assertEquals("[[\"10\"],[\"30\"]]", call("DatasetSP.loadRecords", String.format(pedido, "")).get("result").toString());
			// With pendentes 'S', only 197031 is answered, the pending transfer this approver may
			// release.
			assertEquals("[[\"10\"]]", call("DatasetSP.loadRecords", String.format(pedido, ",\"br.com.meldaria.transferencia.pendentes\":\"S\"")).get("result").toString());
		} finally {
			sql("DELETE FROM TGMTRA WHERE NUMTRANSF BETWEEN 197031 AND 197033", "DELETE FROM TSIUSU WHERE CODUSU = 197031");
		}
	}

	@Test
	public void aPurchaseItemIsShownWithTheSalePriceItsCostFixedCostAndMarginSuggest() throws Exception {
		// Financial rate 0, fixed cost 10, cost decimals 2 and update date 0 go in as global
		// parameters (CODUSU 0). The product has a margin of 10, the purchase item a unit value of
		// 80, and the cost row CUSGER 90.
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, NUMDEC) KEY (CHAVE, CODUSU) VALUES ('taxa.fin.calculo.preco.venda', 0, 'F', 0)",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, NUMDEC) KEY (CHAVE, CODUSU) VALUES ('com.custo.fixo', 0, 'F', 10)",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('com.decimais.custo', 0, 'I', 2)",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('com.data.para.atualizar.custo', 0, 'I', 0)",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL, CODGRUPOPROD, MARGLUCRO) VALUES (197041, 'PRECO SUGERIDO', 'UN', 0, 10)",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, TIPMOV, CODTIPOPER, DTNEG) VALUES (197041, 1, 0, 'C', 0, DATE '2026-06-01')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, CODVOL, QTDNEG, VLRUNIT, VLRTOT, CODEMP, CODLOCALORIG, CONTROLE) VALUES (197041, 1, 197041, 'UN', 1, 80, 80, 1, 0, ' ')",
				"INSERT INTO TGFCUS (CODPROD, CODEMP, CODLOCAL, CONTROLE, DTATUAL, CUSGER) VALUES (197041, 1, 0, ' ', DATE '2026-01-01', 90)");
		// Clearing the caches lets the listener read the merged parameter values rather than
		// earlier cached ones.
		ParameterManagerFactory.getInstance().clearAllCaches();
		try {
			Element item = callXml("CRUDServiceProvider.loadRecords", "<dataSet rootEntity=\"ItemNota\" crudListener=\"br.com.meldaria.modelcore.comercial.AtualizaPrecoVendaPelaCompraListenerAdapter\">"
					+ "<entity><fieldset list=\"VLRSUGERIDO\"/></entity><criteria><expression>this.NUNOTA = 197041</expression></criteria></dataSet>").getChild("entities").getChild("entity");
			// 112.5 matches the seeded cost 90 divided by 0.8, that is one less 10% fixed cost and
			// 10% margin, with the financial rate at 0.
			assertEquals(112.5, Double.parseDouble(item.getChildText("f0")), 0.001);
		} finally {
			sql("DELETE FROM TGFCUS WHERE CODPROD = 197041", "DELETE FROM TGFITE WHERE NUNOTA = 197041", "DELETE FROM TGFCAB WHERE NUNOTA = 197041", "DELETE FROM TGFPRO WHERE CODPROD = 197041",
					"DELETE FROM TSIPAR WHERE CODUSU = 0 AND CHAVE IN ('taxa.fin.calculo.preco.venda', 'com.custo.fixo', 'com.decimais.custo', 'com.data.para.atualizar.custo')");
			// Cleared again so later tests do not read the deleted parameters from the cache.
			ParameterManagerFactory.getInstance().clearAllCaches();
		}
	}

	@Test
	public void aModelNoteRefusesANegotiationTypeVersionLaterThanItsMovementDate() throws Exception {
		// Model note 197052 has TIPMOV 'Z' and a movement date of 2026-01-01.
		sql("INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, TIPMOV, CODTIPOPER, DTNEG, DTMOV) VALUES (197052, 1, 0, 'Z', 0, DATE '2026-06-01', DATE '2026-01-01')");
		try {
			// The save gives the negotiation type a version date of 01/05/2026, after the model's
			// movement date, so the listener refuses it and failXml answers its message.
			assertEquals("A data de alteração do Tipo de Negociação não pode ser maior que a data de movimento do modelo.",
					failXml("CRUDServiceProvider.saveRecord", "<dataSet rootEntity=\"CabecalhoNota\" crudListener=\"br.com.meldaria.modelcore.comercial.ModeloNotasPedidosCrudListener\">"
							+ "<entity><fieldset list=\"\"/></entity><dataRow><localFields><CODTIPVENDA>0</CODTIPVENDA><DHTIPVENDA>01/05/2026</DHTIPVENDA></localFields>"
							+ "<key><NUNOTA>197052</NUNOTA></key></dataRow></dataSet>"));
		} finally {
			sql("DELETE FROM TGFCAB WHERE NUNOTA = 197052");
		}
	}
}
