/*
 * Drives the bank-account service calls and the generic CRUD save of the ContaBancaria entity
 * against seeded TSICTA, TSIAGE, TGFSBC and TGFMBC rows, then reads the tables back to check the
 * outcome. The tests use account codes in the 2201–2208 range, and most of them delete their rows
 * in a finally block. Agency 2201 of bank 1 is merged rather than inserted, so every test that
 * needs it can add it without a key clash. The conta and alteracao helpers build the CRUD request
 * for the new account 2203 and for the existing account 2204.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import java.util.List;

import org.jdom.Element;
import org.junit.Test;

/** J22: the account's "nosso numero" layout is tried on twenty numbers, each with its check digit; a month's opening balances
 * are kept once per account and become the account's implantation, and closing fills the missing months; an account already moved keeps its currency, one with a
 * credential its company, moving an account to another partner ends at the application profile (the partner's save), and an
 * updated account queues its bank API and gives its Pix data to its
 * company. */
public class ContaBancariaSPTest extends JobTestCase {

	@Test
	public void buildsTwentyNumbersWithPrefixAndCheckDigit() throws Exception {
		// The layout is the literal 12, four counter places N and one check digit D, with six
		// multipliers for the six digits before D.
		sql("MERGE INTO TSIAGE (CODAGE, CODBCO) KEY (CODAGE, CODBCO) VALUES ('2201', 1)",
				"INSERT INTO TSICTA (CODCTABCOINT, DESCRICAO, ATIVA, CODEMP, CODBCO, CODAGE, CODCTABCO, NOSSONUMERO, MULTIPNOSSONUM, CAMPOLIVRE)"
						+ " VALUES (2201, 'COBRANCA', 'S', 1, 1, '2201', '220101', '12NNNND', '212121', '027400000270NNNNNNND21000')");
		// Starting at counter 5, the service answers with one mensagem element per generated
		// number.
		List<?> numeros = callXml("ContaBancariaSP.testarNossoNumero", "<param CODCTABCOINT=\"2201\" NOSSONUMINI=\"5\"/>")
				.getChild("mensagens").getChildren("mensagem");
		assertEquals(20, numeros.size());
		// The number is 12, then the counter 5 padded to 0005, then the check digit 9; the next
		// entry uses counter 6 and digit 0.
		assertEquals("1200059", ((Element) numeros.get(0)).getText());
		assertEquals("1200060", ((Element) numeros.get(1)).getText());
		Element linha = (Element) callXml("ContaBancariaSP.testarLinhaDigitavel",
				"<param CODCTABCOINT=\"2201\" NOSSONUMINI=\"5\" VLRBOLETO=\"100.50\" DTVENCTO=\"10/03/2024\"/>").getChild("mensagens").getChildren("mensagem").get(0);
		// Bank 001 and currency 9 open the line, which ends with the general check digit 4, the
		// due factor 9651 (days from the 07/10/1997 base to 10/03/2024) and the value 100.50
		// written as 0000010050.
		assertEquals("00190.27408 00002.700128 00059.210005 4 96510000010050", linha.getText());
	}

	@Test
	public void correctsTheMonthlyBalancesFromTheMovements() throws Exception {
		// Three monthly rows are seeded, the February one dated on the 15th, plus one receipt of
		// 20 launched on 10/01/2024 but reconciled on 10/02/2024.
		sql("INSERT INTO TSICTA (CODCTABCOINT, DESCRICAO, ATIVA, CODEMP) VALUES (2206, 'SALDOS', 'S', 1)",
				"INSERT INTO TGFSBC (CODCTABCOINT, REFERENCIA, SALDOREAL, SALDOBCO) VALUES (2206, DATE '2024-01-01', 100, 100)",
				"INSERT INTO TGFSBC (CODCTABCOINT, REFERENCIA, SALDOREAL, SALDOBCO) VALUES (2206, DATE '2024-02-15', 7, 7)",
				"INSERT INTO TGFSBC (CODCTABCOINT, REFERENCIA, SALDOREAL, SALDOBCO) VALUES (2206, DATE '2024-03-01', 50, 50)",
				"INSERT INTO TGFMBC (NUBCO, CODCTABCOINT, DTLANC, VLRLANC, RECDESP, CONCILIADO, DHCONCILIACAO) VALUES (2206, 2206, DATE '2024-01-10', 20, 1, 'S', DATE '2024-02-10')");
		try {
			String conta = "<param CODCTABCOINT=\"2206\" DTIMPLANT=\"01/01/2024\"/>";
			callXml("ContaBancariaSP.corrigirSaldoReal", conta);
			callXml("ContaBancariaSP.corrigirSaldoBanco", conta);
			// Real balances follow the launch date: January opens at 100, and the January receipt
			// makes February and March 120. Bank balances follow the reconciliation date: February
			// stays 100 and only March becomes 120. The seeded 7 and 50 are overwritten.
			assertEquals("100/100 120/100 120/120", value("SELECT LISTAGG(CAST(SALDOREAL AS INT) || '/' || CAST(SALDOBCO AS INT), ' ') WITHIN GROUP (ORDER BY REFERENCIA)"
					+ " FROM TGFSBC WHERE CODCTABCOINT = 2206"));
		} finally {
			sql("DELETE FROM TGFMBC WHERE NUBCO = 2206", "DELETE FROM TGFSBC WHERE CODCTABCOINT = 2206", "DELETE FROM TSICTA WHERE CODCTABCOINT = 2206");
		}
	}

	@Test
	public void closingFillsTheMissingMonthsDropsOffDayBalancesAndListsEachNextOpening() throws Exception {
		// All dates are relative to today: an opening three months back, an off-day row on the
		// 15th of last month, the current month's opening, and an expense of 20 on day 10 of the
		// oldest month.
		sql("INSERT INTO TSICTA (CODCTABCOINT, DESCRICAO, ATIVA, CODEMP) VALUES (2208, 'FECHAMENTO', 'S', 1)",
				"INSERT INTO TGFSBC (CODCTABCOINT, REFERENCIA, SALDOREAL, SALDOBCO) VALUES (2208, DATE_TRUNC('MONTH', DATEADD('MONTH', -3, CURRENT_DATE)), 100, 100)",
				"INSERT INTO TGFSBC (CODCTABCOINT, REFERENCIA, SALDOREAL, SALDOBCO) VALUES (2208, DATEADD('DAY', 14, DATE_TRUNC('MONTH', DATEADD('MONTH', -1, CURRENT_DATE))), 7, 7)",
				"INSERT INTO TGFSBC (CODCTABCOINT, REFERENCIA, SALDOREAL, SALDOBCO) VALUES (2208, DATE_TRUNC('MONTH', CURRENT_DATE), 50, 50)",
				"INSERT INTO TGFMBC (NUBCO, CODCTABCOINT, DTLANC, VLRLANC, RECDESP) VALUES (2208, 2208, DATEADD('DAY', 9, DATE_TRUNC('MONTH', DATEADD('MONTH', -3, CURRENT_DATE))), 20, -1)");
		try {
			assertEquals("S", callXml("ContaBancariaSP.ajustarFechamentoDoSaldoBanco", "<param CODCTABCOINT=\"2208\"/>").getChild("resultado").getChildText("ajustou"));
			// The day-15 row is gone, and the two months between the oldest opening and the
			// current one are filled with a real balance of 0, which gives four rows.
			assertEquals("100 0 0 50", value("SELECT LISTAGG(CAST(SALDOREAL AS INT), ' ') WITHIN GROUP (ORDER BY REFERENCIA) FROM TGFSBC WHERE CODCTABCOINT = 2208"));
			Element primeiro = (Element) callXml("ContaBancariaSP.getSaldosRealNaReferencia", "<param CODCTABCOINT=\"2208\"/>").getChild("saldosReal").getChildren().get(0);
			// The next value is computed from the movements, 100 minus the expense of 20 = 80.00,
			// not taken from the 0 stored for the following month.
			assertEquals("80.00", primeiro.getChildText("PROXIMO"));
		} finally {
			sql("DELETE FROM TGFMBC WHERE NUBCO = 2208", "DELETE FROM TGFSBC WHERE CODCTABCOINT = 2208", "DELETE FROM TSICTA WHERE CODCTABCOINT = 2208");
		}
	}

	@Test
	public void aBankApiCredentialCreatesTheRemittanceOccurrencesAndItsDropIsDated() throws Exception {
		sql("MERGE INTO TSIAGE (CODAGE, CODBCO) KEY (CODAGE, CODBCO) VALUES ('2201', 1)",
				"INSERT INTO TSICTA (CODCTABCOINT, DESCRICAO, ATIVA, CODEMP, CODBCO, CODAGE, CODCTABCO) VALUES (2207, 'API', 'S', 1, 1, '2201', '220701')");
		// The same credential is saved twice: first active, then inactive after the only "S"
		// attribute, statusapi, is swapped for "N".
		String credencial = "<params codcta=\"2207\" idConta=\"55\" statusapi=\"S\" carteira=\"17\" ultnumbol=\"10\"/>";
		try {
			callXml("ContaBancariaSP.salvaCredencial", credencial);
			// Activation creates one TGFCRAF row with entry, drop and exclusion occurrences 01, 02
			// and 03, and four TGFOAF field rows, which the query lists in alphabetical order.
			assertEquals("01 02 03: ABATIMENTO ABATIMENTOCAN DTVENC VLRDESC", value("SELECT C.OCORRENCIA_ENTRADA || ' ' || C.OCORRENCIA_BAIXA || ' ' || C.OCORRENCIA_EXCLUSAO || ': '"
					+ " || LISTAGG(O.NOMECAMPO, ' ') WITHIN GROUP (ORDER BY O.NOMECAMPO) FROM TGFCRAF C JOIN TGFOAF O ON O.NUCRAF = C.NUCRAF WHERE C.CODCTABCOINT = 2207"
					+ " GROUP BY C.OCORRENCIA_ENTRADA, C.OCORRENCIA_BAIXA, C.OCORRENCIA_EXCLUSAO"));
			callXml("ContaBancariaSP.salvaCredencial", credencial.replace("\"S\"", "\"N\""));
			// Deactivation fills the drop date; COUNT skips nulls, so the 0 shows the registration
			// date stayed empty.
			assertEquals("N 1 0", value("SELECT STATUSAPI || ' ' || COUNT(DTDESCREDCONTA) || ' ' || COUNT(DTREGCONTA) FROM TSICTA WHERE CODCTABCOINT = 2207 GROUP BY STATUSAPI"));
		} finally {
			// TGFOAF rows are deleted first because they are found through their TGFCRAF parent.
			sql("DELETE FROM TGFOAF WHERE NUCRAF IN (SELECT NUCRAF FROM TGFCRAF WHERE CODCTABCOINT = 2207)", "DELETE FROM TGFCRAF WHERE CODCTABCOINT = 2207",
					"DELETE FROM TGFCONTROLEDIHBA WHERE CODCTABCOINT = 2207", "DELETE FROM TSICTA WHERE CODCTABCOINT = 2207");
		}
	}

	@Test
	public void buildsNumbersCutToSizeWithAModulusElevenDigitItsSubstitutesAndRefusesABadLayout() throws Exception {
		// Account 2205 uses modulus-eleven settings with digit 0 for remainder 0 and X for
		// remainder 1; 2206 has the letter A in its layout; 2207 has four digits before D but only
		// three multipliers.
		sql("INSERT INTO TSICTA (CODCTABCOINT, DESCRICAO, ATIVA, CODEMP, NOSSONUMERO, MULTIPNOSSONUM, TIPMODNOSSNUM, SUBRESTMODULO, TIPMULTIPSOMA,"
				+ " RESTOSUBST1, DIGITOSUBST1, RESTOSUBST2, DIGITOSUBST2) VALUES (2205, 'MODULO 11', 'S', 1, '1NNND', '2345', 'O', 'S', 'D', 0, '0', 1, 'X')",
				"INSERT INTO TSICTA (CODCTABCOINT, DESCRICAO, ATIVA, CODEMP, NOSSONUMERO, MULTIPNOSSONUM) VALUES (2206, 'LETRA', 'S', 1, '1NNNA', '2345')",
				"INSERT INTO TSICTA (CODCTABCOINT, DESCRICAO, ATIVA, CODEMP, NOSSONUMERO, MULTIPNOSSONUM) VALUES (2207, 'CURTA', 'S', 1, '1NNND', '234')");
		try {
			// Counter 12345 is cut to the three N places, so the first number is built from 345.
			List<?> numeros = callXml("ContaBancariaSP.testarNossoNumero", "<param CODCTABCOINT=\"2205\" NOSSONUMINI=\"12345\"/>").getChild("mensagens").getChildren("mensagem");
			// 1345: 2 + 9 + (16: 7) + (25: 7) = 25, remainder 3, digit 11 - 3; remainders 0 and 1 take their substitutes
			assertEquals("13458", ((Element) numeros.get(0)).getText());
			// Entry 14 is counter 12359, cut to 359: 2 + 9 + (20: 2) + (45: 9) = 22, remainder 0,
			// so the substitute 0 is used.
			assertEquals("13590", ((Element) numeros.get(14)).getText());
			// Entry 18 is counter 12363: 2 + 9 + (24: 6) + (15: 6) = 23, remainder 1, so the
			// substitute X is used.
			assertEquals("1363X", ((Element) numeros.get(18)).getText());
			assertEquals("Configura\u00e7\u00e3o do Nosso N\u00famero inv\u00e1lida.", failXml("ContaBancariaSP.testarNossoNumero", "<param CODCTABCOINT=\"2206\" NOSSONUMINI=\"1\"/>"));
			assertEquals("Quantidade de d\u00edgitos do nosso n\u00famero difere da quantidade dos multiplicadores.",
					failXml("ContaBancariaSP.testarNossoNumero", "<param CODCTABCOINT=\"2207\" NOSSONUMINI=\"1\"/>"));
			// Account 2299 is never inserted, so the lookup fails and the message names the code.
			assertEquals("Imposs\u00edvel localizar a conta 2299", failXml("ContaBancariaSP.testarNossoNumero", "<param CODCTABCOINT=\"2299\" NOSSONUMINI=\"1\"/>"));
		} finally {
			sql("DELETE FROM TSICTA WHERE CODCTABCOINT IN (2205, 2206, 2207)");
		}
	}

	@Test
	public void keepsTheOpeningBalancesOfAMonthOnce() throws Exception {
		sql("MERGE INTO TSIAGE (CODAGE, CODBCO) KEY (CODAGE, CODBCO) VALUES ('2201', 1)",
				"INSERT INTO TSICTA (CODCTABCOINT, DESCRICAO, ATIVA, CODEMP, CODBCO, CODAGE, CODCTABCO) VALUES (2202, 'MOVIMENTO', 'S', 1, 1, '2201', '220201')");
		try {
			// The reference date falls on the 15th of February.
			String saldo = "<saldoHist codCtaBco=\"2202\" referencia=\"15/02/2024\" saldoReal=\"100\" saldoBco=\"90\"/>";
			callXml("ContaBancariaSP.salvarSaldos", saldo);
			// Saving the same month again is refused with the existing-balance message for account
			// 2202, compared exactly as the service returns it.
			assertEquals("J\u00ef\u00bf\u00bd existe saldo para a conta: 2202", failXml("ContaBancariaSP.salvarSaldos", saldo));
			// A lookup by 01/02/2024 finds the balance saved with reference 15/02/2024.
			Element info = callXml("ContaBancariaSP.getInfoSaldo", "<saldo codCtaBco=\"2202\" dtImplantacao=\"01/02/2024\"/>").getChild("saldo");
			assertEquals("S", info.getAttributeValue("temSaldo"));
			assertEquals("90", info.getAttributeValue("saldoBco"));
			// The implantation date comes back as the first day of that month.
			assertEquals("01/02/2024", callXml("ContaBancariaSP.getDadosSaldoConta", "<saldo codCtaBco=\"2202\"/>").getChild("data")
					.getAttributeValue("dtImplantacao"));
		} finally {
			sql("DELETE FROM TGFSBC WHERE CODCTABCOINT = 2202", "DELETE FROM TSICTA WHERE CODCTABCOINT = 2202");
		}
	}

	/**
	 * Wraps the given fields in a CRUD dataset for the ContaBancaria entity with key 2203 and a
	 * fixed DESCRICAO.
	 */
	private static String conta(String campos) {
		return "<dataSet rootEntity=\"ContaBancaria\"><entity><fieldset list=\"\"/></entity><dataRow><localFields><DESCRICAO>CONTA</DESCRICAO>"
				+ campos + "</localFields><key><CODCTABCOINT>2203</CODCTABCOINT></key></dataRow></dataSet>";
	}

	@Test
	public void refusesAnAccountWithoutItsBankDataOrWithWrongNumbers() throws Exception {
		// Bank, agency and account number pass the bank checks, so each later case fails only on
		// the one field it adds.
		String banco = "<CODBCO>1</CODBCO><CODAGE>2201</CODAGE><CODCTABCO>220301</CODCTABCO>";
		sql("MERGE INTO TSIAGE (CODAGE, CODBCO) KEY (CODAGE, CODBCO) VALUES ('2201', 1)");
		try {
			// The checks fail in order: bank, agency, agency owned by that bank, account number;
			// each request gets one step further than the one before.
			assertEquals("O banco deve ser informado.", failXml("CRUDServiceProvider.saveRecord", conta("<CODAGE>2201</CODAGE>")));
			assertEquals("A ag\u00eancia deve ser informada.", failXml("CRUDServiceProvider.saveRecord", conta("<CODBCO>1</CODBCO>")));
			// Agency 2201 is registered here for bank 1, not for bank 2.
			assertEquals("Esta ag\u00eancia n\u00e3o pertence a este banco.",
					failXml("CRUDServiceProvider.saveRecord", conta("<CODBCO>2</CODBCO><CODAGE>2201</CODAGE>")));
			assertEquals("A Conta Banc\u00e1ria deve ser informada.", failXml("CRUDServiceProvider.saveRecord", conta("<CODBCO>1</CODBCO><CODAGE>2201</CODAGE>")));
			assertEquals("Conta exclusiva precisa da empresa informada.", failXml("CRUDServiceProvider.saveRecord", conta(banco + "<EXCLUSIVA>S</EXCLUSIVA>")));
			assertEquals("N\u00famero do \u00faltimo cheque deve ser maior ou igual a zero!", failXml("CRUDServiceProvider.saveRecord", conta(banco + "<NUMCHEQ>-1</NUMCHEQ>")));
			assertEquals("Quando o campo 'Conta p/controlar a seq.de remessa' estiver preenchido n\u00e3o \u00e9 permitido informar valores no campo 'Sequ\u00eancia remessa'.",
					failXml("CRUDServiceProvider.saveRecord", conta(banco + "<CODCTABCOINTREM>2201</CODCTABCOINTREM><SEQREM>3</SEQREM>")));
			assertEquals("Valor M\u00edn.Boleta n\u00e3o pode ser menor que zero.", failXml("CRUDServiceProvider.saveRecord", conta(banco + "<VLRMINBOLETA>-1</VLRMINBOLETA>")));
			assertEquals("Operador exclusivo s\u00f3 pode ser usado com Tipo de Conta 'Caixa (PDV)'.",
					failXml("CRUDServiceProvider.saveRecord", conta(banco + "<CODOPEREXCL>1</CODOPEREXCL><CLASSE>B</CLASSE>")));
			assertEquals("N\u00famero M\u00e1ximo p/ Boleta n\u00e3o pode ser menor que \u00daltima Boleta.",
					failXml("CRUDServiceProvider.saveRecord", conta(banco + "<REMBCOMAX>100</REMBCOMAX><REMBCO>150</REMBCO>")));
			assertEquals("Para utilizar Pix PDV, informe uma empresa no cadastro.", failXml("CRUDServiceProvider.saveRecord", conta(banco + "<UTILIZAPIXPDV>S</UTILIZAPIXPDV>")));
			// With only the bank data the save succeeds and writes the account row.
			callXml("CRUDServiceProvider.saveRecord", conta(banco));
			assertEquals("220301", value("SELECT CODCTABCO FROM TSICTA WHERE CODCTABCOINT = 2203"));
		} finally {
			sql("DELETE FROM TSICTA WHERE CODCTABCOINT = 2203");
		}
	}

	@Test
	public void anUpdatedAccountKeepsItsCurrencyAndCompanyEndsAtTheProfileMovingItsPartnerAndSetsItsApiAndPix() throws Exception {
		// Account 2204 already has a balance row, a PJBCRED value and partner 2204 with CTAADIANT
		// S; partner 2205 with CTAADIANT N and company 2204 are there for the later saves.
		sql("MERGE INTO TSIAGE (CODAGE, CODBCO) KEY (CODAGE, CODBCO) VALUES ('2201', 1)",
				"INSERT INTO TSICID (CODCID, NOMECID) VALUES (2204, 'CIDADE')",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC, CTAADIANT, CGC_CPF, CODCID) VALUES (2204, 'ANTIGO', 'S', '11222333000181', 2204)",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC, CTAADIANT, CGC_CPF, CODCID) VALUES (2205, 'NOVO', 'N', '11444777000161', 2204)", "INSERT INTO TGFEMP (CODEMP) VALUES (2204)",
				"INSERT INTO TSICTA (CODCTABCOINT, DESCRICAO, ATIVA, CODEMP, CODBCO, CODAGE, CODCTABCO, CODPARC, TIPOBOLETO, PJBCRED)"
						+ " VALUES (2204, 'CONTA', 'S', 2204, 1, '2201', '220401', 2204, 'R', 'CRED')",
				"INSERT INTO TGFSBC (CODCTABCOINT, REFERENCIA, SALDOREAL, SALDOBCO) VALUES (2204, DATE '2024-01-01', 10, 0)");
		try {
			// The TGFSBC row counts as movement, so the currency change is refused.
			assertEquals("Moeda n\u00e3o pode ser alterada em Contas que j\u00e1 tenham movimento.", failXml("CRUDServiceProvider.saveRecord", alteracao("<CODMOEDA>2</CODMOEDA>")));
			// PJBCRED is filled, so the company cannot change.
			assertEquals("A Empresa n\u00e3o pode ser alterada. Esta conta possui credencial gerada.", failXml("CRUDServiceProvider.saveRecord", alteracao("<CODEMP>1</CODEMP>")));
			// moving the account to another partner saves both partners, which ends at the application profile
			assertEquals("Erro ao inicializar profile Meldaria", failXml("CRUDServiceProvider.saveRecord", alteracao("<CODPARC>2205</CODPARC>")));
			callXml("CRUDServiceProvider.saveRecord", alteracao("<STATUSAPI>S</STATUSAPI>"));
			// Turning STATUSAPI on queues exactly one unprocessed TGFCONTROLEDIHBA row for the
			// account.
			assertEquals(1, ((Number) value("SELECT COUNT(*) FROM TGFCONTROLEDIHBA WHERE CODCTABCOINT = 2204 AND DHPROCESS IS NULL")).intValue());
			callXml("CRUDServiceProvider.saveRecord", alteracao("<UTILIZAPIXPDV>S</UTILIZAPIXPDV><CHAVEPIX>chave@pix</CHAVEPIX>"));
			// Pix PDV copies the key, bank 1 and the CNPJ of partner 2204 into company 2204; the
			// partner is still 2204 because the move to 2205 was refused.
			assertEquals("chave@pix 1 11222333000181", value("SELECT CHAVEPIXCHECKOUT || ' ' || BANCOPIXCHECKOUT || ' ' || CNPJCTAPIX FROM TGFEMP WHERE CODEMP = 2204"));
		} finally {
			sql("DELETE FROM TGFCONTROLEDIHBA WHERE CODCTABCOINT = 2204", "DELETE FROM TGFSBC WHERE CODCTABCOINT = 2204", "DELETE FROM TSICTA WHERE CODCTABCOINT = 2204",
					"DELETE FROM TGFEMP WHERE CODEMP = 2204", "DELETE FROM TGFPAR WHERE CODPARC IN (2204, 2205)", "DELETE FROM TSICID WHERE CODCID = 2204");
		}
	}

	/**
	 * Like conta, but keyed to the existing account 2204 and without DESCRICAO, so only the given
	 * fields are sent.
	 */
	private static String alteracao(String campos) {
		return "<dataSet rootEntity=\"ContaBancaria\"><entity><fieldset list=\"\"/></entity><dataRow><localFields>" + campos
				+ "</localFields><key><CODCTABCOINT>2204</CODCTABCOINT></key></dataRow></dataSet>";
	}
}
