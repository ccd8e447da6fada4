/*
 * Exercises the negotiation type and composition item listeners end to end. Each test seeds
 * reference rows with sql and sends a dataSet built by save through callXml or failXml to
 * CRUDServiceProvider. It then reads single columns back with value. A refused save is checked by
 * comparing the message failXml returns word for word, so any change in a listener's wording fails
 * these tests. Rows are deleted in a finally block, dependants before the rows they hang on, so a
 * failed assertion still leaves the tables as they were found.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import java.math.BigDecimal;

import org.junit.Test;

/**
 * The negotiation type and composition listeners, reached through the CRUD service's saves (J168). A new negotiation
 * type is cash by default, active, and gets its single installment with the first active title type, bank, cost
 * centre and project; a negative simulation rate is refused. A composition item needs its stage, creates its
 * product's formula and stage, and is changed and removed through its listener.
 */
public class TipoNegociacaoListenerTest extends JobTestCase {

	/**
	 * Wraps local, the field elements to write, in a saveRecord dataSet with an empty fieldset
	 * list. A null key leaves out the key element entirely, as the negotiation type saves do. The
	 * composition saves pass the full key even on the first insert.
	 */
	private static String save(String entity, String local, String key) {
		return "<dataSet rootEntity=\"" + entity + "\"><entity><fieldset list=\"\"/></entity><dataRow><localFields>" + local
				+ "</localFields>" + (key == null ? "" : "<key>" + key + "</key>") + "</dataRow></dataSet>";
	}

	@Test
	public void newNegotiationTypeIsCashWithOneInstallment() throws Exception {
		// The later assertions expect the installment's default bank and cost centre to be -31801,
		// which ties the listener's choice to these seeded rows.
		sql("INSERT INTO TGFTIT (CODTIPTIT, DESCRTIPTIT, ATIVO) VALUES (31801, 'BOLETO 31801', 'S')",
				"INSERT INTO TSIBCO (CODBCO, NOMEBCO) VALUES (-31801, 'BANCO')",
				"INSERT INTO TSICUS (CODCENCUS, DESCRCENCUS, ATIVO) VALUES (-31801, 'CENTRO', 'S')",
				"INSERT INTO TCSPRJ (CODPROJ, IDENTIFICACAO, ATIVO) VALUES (-31801, 'PROJETO', 'S')");
		try {
			// Only code and description are sent, so SUBTIPOVENDA, ATIVO and the TGFPPG
			// installment read below are all filled in by the listener.
			callXml("CRUDServiceProvider.saveRecord", save("TipoNegociacao", "<CODTIPVENDA>31801</CODTIPVENDA><DESCRTIPVENDA>A VISTA</DESCRTIPVENDA>", null));
			assertEquals("1", value("SELECT SUBTIPOVENDA FROM TGFTPV WHERE CODTIPVENDA = 31801"));
			assertEquals("S", value("SELECT ATIVO FROM TGFTPV WHERE CODTIPVENDA = 31801"));
			// compareTo is used because BigDecimal.equals also compares scale, so 100 and 100.00
			// would not be equal.
			assertEquals(0, new BigDecimal(100).compareTo((BigDecimal) value("SELECT PERCENTUAL FROM TGFPPG WHERE CODTIPVENDA = 31801 AND SEQUENCIA = 1")));
			assertEquals(new BigDecimal(-31801), value("SELECT CODBCOPAD FROM TGFPPG WHERE CODTIPVENDA = 31801"));
			assertEquals(new BigDecimal(-31801), value("SELECT CODCENCUSPAD FROM TGFPPG WHERE CODTIPVENDA = 31801"));

			// Code 31802 with TAXAJURSIM -1 must be refused; the cleanup still deletes 31802 in
			// case such a save goes through.
			assertEquals("A taxa de juros em simualções não pode ser negativa.", failXml("CRUDServiceProvider.saveRecord",
					save("TipoNegociacao", "<CODTIPVENDA>31802</CODTIPVENDA><TAXAJURSIM>-1</TAXAJURSIM>", null)));
		} finally {
			// Installments in TGFPPG are deleted before their negotiation types in TGFTPV.
			sql("DELETE FROM TGFPPG WHERE CODTIPVENDA IN (31801, 31802)", "DELETE FROM TGFTPV WHERE CODTIPVENDA IN (31801, 31802)",
					"DELETE FROM TGFTIT WHERE CODTIPTIT = 31801", "DELETE FROM TSIBCO WHERE CODBCO = -31801",
					"DELETE FROM TSICUS WHERE CODCENCUS = -31801", "DELETE FROM TCSPRJ WHERE CODPROJ = -31801");
		}
	}

	@Test
	public void compositionItemKeepsItsFormulaAndStageWhileTheProductHasComponents() throws Exception {
		// The product, location, control, variation and raw material key is reused unchanged for
		// the refused save, the insert, the update and the remove.
		String key = "<CODPROD>31801</CODPROD><CODLOCAL>0</CODLOCAL><CONTROLE> </CONTROLE><VARIACAO>0</VARIACAO><CODMATPRIMA>31802</CODMATPRIMA><CONTROLEMP> </CONTROLEMP>";
		// the formula's listener puts it on location 0, which must be an analytical location
		boolean semLocal = ((Number) value("SELECT COUNT(*) FROM TGFLOC WHERE CODLOCAL = 0")).longValue() == 0;
		// semLocal records whether location 0 was created here, so the finally block deletes it
		// only in that case.
		if (semLocal) {
			sql("INSERT INTO TGFLOC (CODLOCAL, DESCRLOCAL, ANALITICO) VALUES (0, 'SEM LOCAL', 'S')");
		}
		try {
			// The first save leaves out CODETAPA and must fail with the EtapaProduto key message.
			assertEquals("Campo CODETAPA da chave de EtapaProduto é nulo.",
					failXml("CRUDServiceProvider.saveRecord", save("ItemComposicaoProduto", "<QTDMISTURA>2</QTDMISTURA>", key)));
			// With CODETAPA 0 the save succeeds, and the listener creates exactly one formula row
			// in TGFFCP and one stage row in TGFEPR for product 31801.
			callXml("CRUDServiceProvider.saveRecord", save("ItemComposicaoProduto", "<QTDMISTURA>2</QTDMISTURA><CODETAPA>0</CODETAPA>", key));
			assertEquals(1L, ((Number) value("SELECT COUNT(*) FROM TGFFCP WHERE CODPROD = 31801 AND VARIACAO = 0")).longValue());
			assertEquals(1L, ((Number) value("SELECT COUNT(*) FROM TGFEPR WHERE CODPROD = 31801 AND CODETAPA = 0")).longValue());
			// The same key with QTDMISTURA 3 updates the existing item, which the read of 3
			// confirms.
			callXml("CRUDServiceProvider.saveRecord", save("ItemComposicaoProduto", "<QTDMISTURA>3</QTDMISTURA>", key));
			assertEquals(0, new BigDecimal(3).compareTo((BigDecimal) value("SELECT QTDMISTURA FROM TGFICP WHERE CODPROD = 31801")));
			// removeRecord takes an entity element with the key inside id rather than a dataSet.
			callXml("CRUDServiceProvider.removeRecord", "<entity rootEntity=\"ItemComposicaoProduto\"><id>" + key + "</id></entity>");
			assertEquals(0L, ((Number) value("SELECT COUNT(*) FROM TGFICP WHERE CODPROD = 31801")).longValue());
		} finally {
			sql("DELETE FROM TGFICP WHERE CODPROD = 31801", "DELETE FROM TGFEPR WHERE CODPROD = 31801", "DELETE FROM TGFFCP WHERE CODPROD = 31801");
			if (semLocal) {
				sql("DELETE FROM TGFLOC WHERE CODLOCAL = 0");
			}
		}
	}
}
