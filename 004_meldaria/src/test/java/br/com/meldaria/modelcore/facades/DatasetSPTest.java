/*
 * Calls the dataset service with JSON requests through call() and checks the JSON it answers. The
 * scenarios cover a tree of projects laid out by parent code, a row's metadata from a named
 * provider, a project saved then updated then loaded, and record listings filtered by
 * certification rules. The helper lista builds a loadRecords request for one field, ordered by
 * that field, with an optional single text parameter. The certification test turns the cascade
 * parameter on midway and clears the parameter caches right after, and again in finally, so the
 * changed value takes effect and does not linger.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.parameter.client.ParameterManagerFactory;
import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** J169: records of a parent-child entity laid out as a tree, the parents of the chosen ones included; a record saved, changed and loaded
 * by its key, an empty field as empty text; the records listed as the user's certification rules allow. */
public class DatasetSPTest extends JobTestCase {

	@Test
	public void laysOutTheChosenRecordsUnderTheirParents() throws Exception {
		// OBRAS and OUTRO have parent -999999999 and act as roots. PONTE and ESCOLA hang under
		// OBRAS (16901).
		sql("INSERT INTO TCSPRJ (CODPROJ, IDENTIFICACAO, CODPROJPAI) VALUES (16901, 'OBRAS', -999999999)",
				"INSERT INTO TCSPRJ (CODPROJ, IDENTIFICACAO, CODPROJPAI) VALUES (16902, 'PONTE', 16901)",
				"INSERT INTO TCSPRJ (CODPROJ, IDENTIFICACAO, CODPROJPAI) VALUES (16903, 'ESCOLA', 16901)",
				"INSERT INTO TCSPRJ (CODPROJ, IDENTIFICACAO, CODPROJPAI) VALUES (16904, 'OUTRO', -999999999)");
		// The expression chooses only the two children. childName and fatherName name the fields
		// that link a record to its parent. Node values are keyed by field position, so f1 carries
		// IDENTIFICACAO.
		JsonObject result = call("DatasetSP.getParametrosComoEstrutura", "{\"entityName\":\"Projeto\",\"expression\":\"CODPROJ IN (16902, 16903)\","
				+ "\"childName\":\"CODPROJ\",\"fatherName\":\"CODPROJPAI\",\"fields\":[\"CODPROJ\",\"IDENTIFICACAO\",\"CODPROJPAI\"]}");
		// The root is OBRAS, which was not chosen but is the parent of the chosen records. OUTRO,
		// with no chosen child, does not appear.
		JsonObject raiz = result.getAsJsonObject("result").getAsJsonObject("node");
		assertEquals("OBRAS", raiz.get("f1").getAsString());
		List<String> filhos = new ArrayList<String>();
		for (JsonElement filho : raiz.getAsJsonArray("node")) {
			filhos.add(filho.getAsJsonObject().get("f1").getAsString());
		}
		// Sorting removes any dependence on the order the children are answered in.
		Collections.sort(filhos);
		assertEquals("[ESCOLA, PONTE]", filhos.toString());
	}

	@Test
	public void aClassificationCharacteristicRowCarriesItsQuantityDecimals() throws Exception {
		sql("INSERT INTO TGACLC (CODCLC, DECQTD) VALUES (197071, 3)");
		try {
			// Record values are keyed by field position: "0" is CODCLT = 1 and "1" is CODCLC =
			// 197071. The metadata comes back under _rmd.
			JsonObject metadados = call("DatasetSP.loadRowMetadata", "{\"entityName\":\"CaracteristicaClassificacao\",\"metadataName\":\"CLCRMP\",\"fieldName\":\"CODCLC\","
					+ "\"fields\":[\"CODCLT\",\"CODCLC\"],\"record\":{\"values\":{\"0\":\"1\",\"1\":\"197071\"}}}").getAsJsonObject("_rmd");
			assertEquals("CLCRMP", metadados.get("provider").getAsString());
			// decQtd carries the DECQTD 3 stored for characteristic 197071.
			assertEquals(3, metadados.getAsJsonObject("CODCLC").get("decQtd").getAsInt());
		} finally {
			sql("DELETE FROM TGACLC WHERE CODCLC = 197071");
		}
	}

	@Test
	public void savesANewRecordThenOnlyTheValuesSentAndLoadsItByItsKeyWithItsEmptyFields() throws Exception {
		try {
			// No pk is given, so this record is inserted. Index 0 is CODPROJ and index 1 is
			// IDENTIFICACAO, while CODPROJPAI is never sent.
			call("DatasetSP.save", "{\"entityName\":\"Projeto\",\"fields\":[\"CODPROJ\",\"IDENTIFICACAO\",\"CODPROJPAI\"],"
					+ "\"records\":[{\"values\":{\"0\":\"16911\",\"1\":\"OBRA NOVA\"}}]}");
			// With a pk, only index 1 is sent. The update changes IDENTIFICACAO and leaves the
			// other fields as they were.
			call("DatasetSP.save", "{\"entityName\":\"Projeto\",\"fields\":[\"CODPROJ\",\"IDENTIFICACAO\",\"CODPROJPAI\"],"
					+ "\"records\":[{\"pk\":{\"CODPROJ\":\"16911\"},\"values\":{\"1\":\"OBRA ALTERADA\"}}]}");
			// CODPROJPAI was never given, and it comes back as "" rather than null.
			assertEquals("[[\"16911\",\"OBRA ALTERADA\",\"\"]]", call("DatasetSP.loadRecord", "{\"entityName\":\"Projeto\","
					+ "\"fields\":[\"CODPROJ\",\"IDENTIFICACAO\",\"CODPROJPAI\"],\"pks\":[{\"CODPROJ\":\"16911\"}]}").get("result").toString());
		} finally {
			sql("DELETE FROM TCSPRJ WHERE CODPROJ = 16911");
		}
	}

	/** The listed records follow the user's certification rules: a bank movement of a transfer only with its counterpart's account
	 * allowed too, a fiscal book row by the partner or company rule that its EMPPARC names, the order schedules by no company, and the
	 * bank accounts by their company only with the cascade parameter on. */
	@Test
	public void listsOnlyTheRecordsTheUsersCertificationRulesAllow() throws Exception {
		// The three rules (bank account, partner, company) each get an active item allowing 234001
		// and an active, filtering certification of type U with key 0. Bank account 234001 belongs
		// to company 234002, which no rule allows.
		sql("INSERT INTO TGFREG (CODREGRA, INSTPRINC, TIPO) VALUES (234001, 'CONTA BANCARIA', 'P')",
				"INSERT INTO TGFREG (CODREGRA, INSTPRINC, TIPO) VALUES (234002, 'PARCEIRO', 'P')",
				"INSERT INTO TGFREG (CODREGRA, INSTPRINC, TIPO) VALUES (234003, 'EMPRESA', 'P')",
				"INSERT INTO TGFITR (CODREGRA, SEQUENCIA, CODINSTPRINC, CODINSTPRINCFIN, ATIVO) SELECT CODREGRA, 1, 234001, 234001, 'S' FROM TGFREG WHERE CODREGRA BETWEEN 234001 AND 234003",
				"INSERT INTO TGFCER (CODREGRA, TIPO, CHAVE, ATIVO, FILTRAR) SELECT CODREGRA, 'U', 0, 'S', 'S' FROM TGFREG WHERE CODREGRA BETWEEN 234001 AND 234003",
				"INSERT INTO TGFMBC (NUBCO, CODCTABCOINT, RECDESP, NUMTRANSF) VALUES (234001, 234001, 1, NULL)",
				"INSERT INTO TGFMBC (NUBCO, CODCTABCOINT, RECDESP, NUMTRANSF) VALUES (234002, 234001, -1, 234001)",
				"INSERT INTO TGFMBC (NUBCO, CODCTABCOINT, RECDESP, NUMTRANSF) VALUES (234003, 234002, 1, 234001)",
				"INSERT INTO TGFLIV (ORIGEM, NUNOTA, SEQUENCIA, CODEMP, EMPPARC, CODPARC) VALUES ('E', 234001, 1, 234001, 'P', 234001)",
				"INSERT INTO TGFLIV (ORIGEM, NUNOTA, SEQUENCIA, CODEMP, EMPPARC, CODPARC) VALUES ('E', 234002, 1, 234001, 'P', 234002)",
				"INSERT INTO TGFLIV (ORIGEM, NUNOTA, SEQUENCIA, CODEMP, EMPPARC, CODPARC) VALUES ('E', 234003, 1, 234001, 'E', 234001)",
				"INSERT INTO TGFTAG (NUAGENDAMENTO, TIPOAGE, SEQUENCIA, CODEMP) VALUES (234001, 'PED', 1, 234002)",
				"INSERT INTO TGFTAG (NUAGENDAMENTO, TIPOAGE, SEQUENCIA, CODEMP) VALUES (234001, 'MDF', 1, 234002)",
				"INSERT INTO TSICTA (CODCTABCOINT, CODEMP) VALUES (234001, 234002)");
		try {
			// 234001 has no transfer and sits on allowed account 234001, so it is listed. 234002
			// is on account 234001, but its transfer counterpart 234003 is on account 234002,
			// which is not allowed. 234003 is itself on that account. Only 234001 is left.
			assertEquals("[[\"234001\"]]", lista("MovimentoBancario", "NUBCO", "this.NUBCO BETWEEN 234001 AND 234003", ""));
			// 234001 names a partner (P) with allowed partner 234001, so it is listed. 234002
			// names partner 234002, which is not allowed. 234003 names a company (E) and is judged
			// by company 234001, which is allowed.
			assertEquals("[[\"234001\"],[\"234003\"]]", lista("MovimentoLivroFiscal", "NUNOTA", "this.NUNOTA BETWEEN 234001 AND 234003", ""));
			// The ? is bound to the text parameter that lista adds to the criteria.
			String agendamento = "this.NUAGENDAMENTO = 234001 AND this.TIPOAGE = ?";
			assertEquals("[[\"PED\"]]", lista("AgendamentoTarefa", "TIPOAGE", agendamento, "PED"));
			// Both schedules belong to company 234002. Only the order type PED is listed, so PED
			// is not filtered by company while MDF is.
			assertEquals("[]", lista("AgendamentoTarefa", "TIPOAGE", agendamento, "MDF"));
			// With the cascade parameter still off, the account is listed although its company
			// 234002 is not allowed.
			assertEquals("[[\"234001\"]]", lista("ContaBancaria", "CODCTABCOINT", "this.CODCTABCOINT = 234001", ""));
			sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) KEY (CHAVE, CODUSU) VALUES ('global.central.usa.certif.cascata', 0, 'L', 'S')");
			// Clearing the caches right after the MERGE makes the next listing see the cascade
			// parameter switched on.
			ParameterManagerFactory.getInstance().clearAllCaches();
			// Now the account is judged by its company 234002, which no rule allows, so nothing is
			// listed.
			assertEquals("[]", lista("ContaBancaria", "CODCTABCOINT", "this.CODCTABCOINT = 234001", ""));
		} finally {
			sql("DELETE FROM TSIPAR WHERE CHAVE = 'global.central.usa.certif.cascata'", "DELETE FROM TSICTA WHERE CODCTABCOINT = 234001",
					"DELETE FROM TGFTAG WHERE NUAGENDAMENTO = 234001", "DELETE FROM TGFLIV WHERE NUNOTA BETWEEN 234001 AND 234003",
					"DELETE FROM TGFMBC WHERE NUBCO BETWEEN 234001 AND 234003", "DELETE FROM TGFCER WHERE CODREGRA BETWEEN 234001 AND 234003",
					"DELETE FROM TGFITR WHERE CODREGRA BETWEEN 234001 AND 234003", "DELETE FROM TGFREG WHERE CODREGRA BETWEEN 234001 AND 234003");
			// Clearing again after the cleanup keeps the cascade value from reaching later tests
			// through the cache.
			ParameterManagerFactory.getInstance().clearAllCaches();
		}
	}

	/** The listed values of one field of an entity's records, ordered by it; a parameter, when given, is the expression's text argument. */
	private static String lista(String entidade, String campo, String expressao, String parametro) throws Exception {
		// An empty parametro adds no parameters array. Otherwise the value is placed into the JSON
		// text as is, typed S.
		String parametros = parametro.isEmpty() ? "" : ",\"parameters\":[{\"type\":\"S\",\"value\":\"" + parametro + "\"}]";
		// The result array is returned as JSON text, ordered by the listed field through
		// "this.<campo>".
		return call("DatasetSP.loadRecords", "{\"entityName\":\"" + entidade + "\",\"fields\":[\"" + campo + "\"],\"orderByExpression\":\"this." + campo
				+ "\",\"criteria\":{\"expression\":\"" + expressao + "\"" + parametros + "}}").get("result").toString();
	}
}
