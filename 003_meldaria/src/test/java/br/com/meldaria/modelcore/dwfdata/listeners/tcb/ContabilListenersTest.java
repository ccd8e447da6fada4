/*
 * Drives the accounting listeners through XML saves and removals, checking both the rows they
 * write and the exact messages they raise. Entries are checked against the company's period, its
 * reference and the account's inclusion date. Statement items are checked against their parent
 * item, and accounts against the company's code mask and group rule. Each test inserts its company
 * and account rows directly with SQL, keyed 31901 or 31902, and removes them in finally, with
 * child rows deleted before the rows they point at.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tcb;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/**
 * Part 003's accounting listeners, bound to their entities and reached through the CRUD service's saves and removals
 * (J168): entries within the accounting period, the reference month and the account's dates; the statements'
 * hierarchy; the chart of accounts under the company's mask.
 */
public class ContabilListenersTest extends JobTestCase {

	/**
	 * Insert-only request: the key element is always empty, so every save here creates a row.
	 */
	private static String save(String entity, String local) {
		return "<dataSet rootEntity=\"" + entity + "\"><entity><fieldset list=\"\"/></entity><dataRow><localFields>" + local
				+ "</localFields><key></key></dataRow></dataSet>";
	}

	/**
	 * Request for removeRecord; id carries each primary-key field of the row to delete.
	 */
	private static String remove(String entity, String id) {
		return "<entity rootEntity=\"" + entity + "\"><id>" + id + "</id></entity>";
	}

	@Test
	public void entriesStayInTheAccountingPeriodAndTheAccountsDates() throws Exception {
		// The company's period spans a whole year, its reference sits a month after the account's
		// inclusion month, and each refused entry below breaks exactly one of these bounds.
		sql("INSERT INTO TCBEMP (CODEMP, CODEMPPLACTA, DTABERTURA, DTINICPERCTB, DTFIMPERCTB, REFERENCIA) VALUES (31901, 31901, DATE '2020-01-01', DATE '2026-01-01', DATE '2026-12-31', DATE '2026-03-01')",
				"INSERT INTO TCBPLA (CODCTACTB, CODEMP, DTINCLUSAO) VALUES (31901, 31901, DATE '2026-02-10')");
		String entry = "<CODEMP>31901</CODEMP><NUMLOTE>1</NUMLOTE><TIPLANC>D</TIPLANC><SEQUENCIA>1</SEQUENCIA><CODCTACTB>31901</CODCTACTB><VLRLANC>10</VLRLANC>";
		try {
			// A valid entry: its movement date lies inside its reference month and after the
			// account's inclusion date.
			callXml("CRUDServiceProvider.saveRecord", save("Lancamento", entry + "<NUMLANC>1</NUMLANC><REFERENCIA>01/02/2026</REFERENCIA><DTMOV>15/02/2026</DTMOV>"));
			// an entry before the company's reference brings the reference back to it
			assertEquals("2026-02-01", value("SELECT TO_CHAR(REFERENCIA, 'YYYY-MM-DD') FROM TCBEMP WHERE CODEMP = 31901"));
			// The movement date is a month past the entry's own reference, so it is refused even
			// though it lies inside the accounting period.
			assertEquals("A data de movimento (15/03/2026) deve estar dentro da referência (01/02/2026) do lançamento contábil.", failXml("CRUDServiceProvider.saveRecord",
					save("Lancamento", entry + "<NUMLANC>2</NUMLANC><REFERENCIA>01/02/2026</REFERENCIA><DTMOV>15/03/2026</DTMOV>")));
			// The movement date is inside the reference month but five days before the account's
			// inclusion date, which the message quotes.
			assertEquals("A data de lançamento para a conta 31901 deve ser maior ou igual a 10/02/2026.", failXml("CRUDServiceProvider.saveRecord",
					save("Lancamento", entry + "<NUMLANC>3</NUMLANC><REFERENCIA>01/02/2026</REFERENCIA><DTMOV>05/02/2026</DTMOV>")));
			// The reference is a year earlier than the period's start, so the entry is refused;
			// the message covers inserts, changes and deletions alike.
			assertEquals("Não é possível inserir, alterar ou deletar um lançamento com referência fora do período contábil.", failXml("CRUDServiceProvider.saveRecord",
					save("Lancamento", entry + "<NUMLANC>4</NUMLANC><REFERENCIA>01/02/2025</REFERENCIA><DTMOV>05/02/2025</DTMOV>")));
		} finally {
			// Entries go first, then the account, then the company, so nothing is deleted while a
			// row still refers to it.
			sql("DELETE FROM TCBLAN WHERE CODEMP = 31901", "DELETE FROM TCBPLA WHERE CODCTACTB = 31901", "DELETE FROM TCBEMP WHERE CODEMP = 31901");
		}
	}

	@Test
	public void statementItemsHangUnderASyntheticParent() throws Exception {
		String item = "<CODEMP>31901</CODEMP><CODTDM>1</CODTDM><ATIVO>S</ATIVO>";
		try {
			// Root item 1 must exist before 1.01 is saved, because the listener looks the parent
			// up.
			callXml("CRUDServiceProvider.saveRecord", save("HierarquiaDemonstrativo", item + "<CODDMT>1</CODDMT><DESCRDMT>ATIVO</DESCRDMT><ANALITICO>N</ANALITICO>"));
			callXml("CRUDServiceProvider.saveRecord", save("HierarquiaDemonstrativo", item + "<CODDMT>1.01</CODDMT><DESCRDMT>CAIXA</DESCRDMT><ANALITICO>S</ANALITICO>"));
			// The parent is the code without its last segment, so 1.01 gets parent 1; its two
			// segments give degree 2.
			assertEquals("1 2", value("SELECT CODDMTPAI || ' ' || GRAU FROM TCBDMT WHERE CODEMP = 31901 AND CODDMT = '1.01'"));
			// 1.01 was saved as analytic (ANALITICO S), so it cannot take 1.01.01 as a child.
			assertEquals("O item pai não pode ser analítico.", failXml("CRUDServiceProvider.saveRecord",
					save("HierarquiaDemonstrativo", item + "<CODDMT>1.01.01</CODDMT><DESCRDMT>SALDO</DESCRDMT><ANALITICO>S</ANALITICO>")));
			// 2.01 would hang under 2, which was never saved.
			assertEquals("O item pai não foi encontrado.", failXml("CRUDServiceProvider.saveRecord",
					save("HierarquiaDemonstrativo", item + "<CODDMT>2.01</CODDMT><DESCRDMT>SALDO</DESCRDMT><ANALITICO>S</ANALITICO>")));
			// Item 1 still has 1.01 under it, so its removal is refused.
			assertEquals("O item possui filhos.", failXml("CRUDServiceProvider.removeRecord",
					remove("HierarquiaDemonstrativo", "<CODEMP>31901</CODEMP><CODTDM>1</CODTDM><CODDMT>1</CODDMT>")));
			// one grouping item of the DLPA per company
			callXml("CRUDServiceProvider.saveRecord", save("HierarquiaDemonstrativo", "<CODEMP>31901</CODEMP><CODTDM>3</CODTDM><CODDMT>1</CODDMT><AGRUPDLPA>S</AGRUPDLPA>"));
			// A second grouping item for the same company and statement type 3 is refused while
			// item 1 holds the flag.
			assertEquals("Só pode haver um item marcado como agrupador da DLPA.", failXml("CRUDServiceProvider.saveRecord",
					save("HierarquiaDemonstrativo", "<CODEMP>31901</CODEMP><CODTDM>3</CODTDM><CODDMT>2</CODDMT><AGRUPDLPA>S</AGRUPDLPA>")));
		} finally {
			sql("DELETE FROM TCBDMT WHERE CODEMP = 31901");
		}
	}

	@Test
	public void accountsFollowTheCompanysMaskAndAnalyticOnesHaveAGroup() throws Exception {
		// Mask 9.99 allows one digit in the first level and two in the second, three digits in
		// all.
		sql("INSERT INTO TCBEMP (CODEMP, CODEMPPLACTA, MASCCTA) VALUES (31902, 31902, '9.99')");
		String account = "<CODEMP>31902</CODEMP><DTINCLUSAO>01/01/2026</DTINCLUSAO>";
		try {
			callXml("CRUDServiceProvider.saveRecord", save("PlanoConta", account + "<CTACTB>1</CTACTB><CODCTACTB>31901</CODCTACTB><DESCRCTA>ATIVO</DESCRCTA><CODGRUPOCTA>1</CODGRUPOCTA>"));
			callXml("CRUDServiceProvider.saveRecord", save("PlanoConta", account + "<CTACTB>1.01</CTACTB><CODCTACTB>31902</CODCTACTB><DESCRCTA>CAIXA</DESCRCTA><CODGRUPOCTA>1</CODGRUPOCTA>"));
			// 1.01 has two segments, hence degree 2, and it is stored as analytic.
			assertEquals("2 S", value("SELECT GRAU || ' ' || ANALITICA FROM TCBPLA WHERE CODCTACTB = 31902"));
			// BANCOS is analytic like CAIXA but carries no CODGRUPOCTA.
			assertEquals("Informe o grupo da conta analítica.", failXml("CRUDServiceProvider.saveRecord",
					save("PlanoConta", account + "<CTACTB>1.02</CTACTB><CODCTACTB>31903</CODCTACTB><DESCRCTA>BANCOS</DESCRCTA>")));
			// 1.01.1 has four digits, one more than the mask's three, and the message states that
			// limit.
			assertEquals("O código deve possuir no máximo 3 dígitos para ser compatível com a máscara.", failXml("CRUDServiceProvider.saveRecord",
					save("PlanoConta", account + "<CTACTB>1.01.1</CTACTB><CODCTACTB>31904</CODCTACTB><DESCRCTA>SALDO</DESCRCTA><CODGRUPOCTA>1</CODGRUPOCTA>")));
			// This row omits the DTINCLUSAO that every earlier row carried and gives only an
			// inactivation date.
			assertEquals("A data de ativação não pode ficar vazia quando existe data de inativação.", failXml("CRUDServiceProvider.saveRecord",
					save("PlanoConta", "<CODEMP>31902</CODEMP><CTACTB>1.03</CTACTB><CODCTACTB>31905</CODCTACTB><DESCRCTA>X</DESCRCTA><DTINATIV>01/01/2026</DTINATIV>")));
		} finally {
			sql("DELETE FROM TCBPLA WHERE CODEMP = 31902", "DELETE FROM TCBEMP WHERE CODEMP = 31902");
		}
	}
}
