package br.com.meldaria.modelcore.dwfdata.listeners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import java.math.BigDecimal;

import org.junit.Test;

/**
 * Part 004's registry and tax-rate listeners (A-L), bound to their entities and reached through the CRUD service's saves
 * (J168): the rules each applies on a good save and on a mistaken one.
 */
public class CadastroListenersParte004Test extends JobTestCase {

	private static String save(String entity, String local, String key) {
		return "<dataSet rootEntity=\"" + entity + "\"><entity><fieldset list=\"\"/></entity><dataRow><localFields>" + local
				+ "</localFields><key>" + key + "</key></dataRow></dataSet>";
	}

	private static String remove(String entity, String id) {
		return "<entity rootEntity=\"" + entity + "\"><id>" + id + "</id></entity>";
	}

	@Test
	public void theAccountingPeriodMayStartOnTheFirstOfTheMonthTheCompanyOpened() throws Exception {
		String empresa = "<CODEMPPLACTA>1</CODEMPPLACTA><MASCCTA>9.9.99</MASCCTA><DTABERTURA>17/01/2020</DTABERTURA><DTFIMPERCTB>31/12/2026</DTFIMPERCTB>"
				+ "<TPOEMPRESA>1</TPOEMPRESA>";
		try {
			assertEquals("O início do período contábil é inválido.", failXml("CRUDServiceProvider.saveRecord",
					save("EmpresaContabilidade", empresa + "<DTINICPERCTB>31/12/2019</DTINICPERCTB>", "<CODEMP>1</CODEMP>")));
			callXml("CRUDServiceProvider.saveRecord", save("EmpresaContabilidade", empresa + "<DTINICPERCTB>01/01/2020</DTINICPERCTB>", "<CODEMP>1</CODEMP>"));
			assertEquals(1, ((Number) value("SELECT COUNT(*) FROM TCBEMP WHERE CODEMP = 1")).intValue());
		} finally {
			sql("DELETE FROM TCBEMP WHERE CODEMP = 1");
		}
	}

	@Test
	public void aCompanyWithAParticipationPartnershipKeepsItsCompanyType() throws Exception {
		String empresa = "<CODEMPPLACTA>1</CODEMPPLACTA><MASCCTA>9.9.99</MASCCTA><DTABERTURA>17/01/2020</DTABERTURA><DTFIMPERCTB>31/12/2026</DTFIMPERCTB>"
				+ "<DTINICPERCTB>01/01/2020</DTINICPERCTB><TPOEMPRESA>2</TPOEMPRESA>";
		sql("INSERT INTO SOCIEDADECOTAPARTICIPACAO (CODEMP, SEQUENCIA) VALUES (1, 1)");
		try {
			assertEquals("A empresa possui SCP vinculada.", failXml("CRUDServiceProvider.saveRecord",
					save("EmpresaContabilidade", empresa, "<CODEMP>1</CODEMP>")));
			sql("DELETE FROM SOCIEDADECOTAPARTICIPACAO WHERE CODEMP = 1");
			callXml("CRUDServiceProvider.saveRecord", save("EmpresaContabilidade", empresa, "<CODEMP>1</CODEMP>"));
			assertEquals(2, ((Number) value("SELECT TPOEMPRESA FROM TCBEMP WHERE CODEMP = 1")).intValue());
		} finally {
			sql("DELETE FROM SOCIEDADECOTAPARTICIPACAO WHERE CODEMP = 1", "DELETE FROM TCBEMP WHERE CODEMP = 1");
		}
	}

	@Test
	public void aCompanyOutOfTheSimplifiedRegimeMustUseTheNormalRegime() throws Exception {
		String empresa = "<NOMEFANTASIA>EMP 171</NOMEFANTASIA><RAZAOSOCIAL>EMPRESA 171</RAZAOSOCIAL><SIMPLES>N</SIMPLES>";
		try {
			assertEquals("Empresa não optante pelo simples deve usar regime tributário 'Regime Normal'",
					failXml("CRUDServiceProvider.saveRecord", save("Empresa", empresa + "<CODREGTRIB>1</CODREGTRIB>", "<CODEMP>171</CODEMP>")));
			callXml("CRUDServiceProvider.saveRecord", save("Empresa", empresa + "<CODREGTRIB>3</CODREGTRIB>", "<CODEMP>171</CODEMP>"));
			assertEquals("EMP 171", value("SELECT NOMEFANTASIA FROM TSIEMP WHERE CODEMP = 171"));
		} finally {
			sql("DELETE FROM TSIEMP WHERE CODEMP = 171");
		}
	}

	@Test
	public void aConsolidationKeepsItsDataInATableOfTheConsolidationPrefix() throws Exception {
		try {
			callXml("CRUDServiceProvider.saveRecord", save("ConsolidadorDados",
					"<DESCRICAO>VENDAS</DESCRICAO><ATIVO>N</ATIVO><TABELA>vendas</TABELA>", "<CODCONSOLIDACAO>171001</CODCONSOLIDACAO>"));
			callXml("CRUDServiceProvider.saveRecord", save("ConsolidadorDados",
					"<DESCRICAO>COMPRAS</DESCRICAO><ATIVO>N</ATIVO><TABELA>cnd_compras</TABELA>", "<CODCONSOLIDACAO>171002</CODCONSOLIDACAO>"));
			assertEquals("CND_VENDAS", value("SELECT TABELA FROM TSICND WHERE CODCONSOLIDACAO = 171001"));
			assertEquals("CND_COMPRAS", value("SELECT TABELA FROM TSICND WHERE CODCONSOLIDACAO = 171002"));
		} finally {
			sql("DELETE FROM TSICND WHERE CODCONSOLIDACAO IN (171001, 171002)");
		}
	}

	@Test
	public void aContactOfARelationshipRecordCannotBeRemoved() throws Exception {
		sql("INSERT INTO TGFPAR (CODPARC, NOMEPARC, TIPPESSOA) VALUES (171001, 'PARCEIRO 171001', 'J')",
				"INSERT INTO TGFCTT (CODPARC, CODCONTATO, NOMECONTATO) VALUES (171001, 1, 'CONTATO 1')",
				"INSERT INTO TGFCTT (CODPARC, CODCONTATO, NOMECONTATO) VALUES (171001, 2, 'CONTATO 2')",
				"INSERT INTO Relacionamento (NUREL, CODPARC, CODCONTATO) VALUES (171001, 171001, 1)");
		try {
			assertTrue(failXml("CRUDServiceProvider.removeRecord", remove("Contato", "<CODPARC>171001</CODPARC><CODCONTATO>1</CODCONTATO>"))
					.startsWith("O Contato não pode ser excluido pois esta vinculado a um telemarketing"));
			callXml("CRUDServiceProvider.removeRecord", remove("Contato", "<CODPARC>171001</CODPARC><CODCONTATO>2</CODCONTATO>"));
			assertEquals("1", String.valueOf(value("SELECT LISTAGG(CODCONTATO, ',') FROM TGFCTT WHERE CODPARC = 171001")));
		} finally {
			sql("DELETE FROM Relacionamento WHERE NUREL = 171001", "DELETE FROM TGFCTT WHERE CODPARC = 171001", "DELETE FROM TGFPAR WHERE CODPARC = 171001");
		}
	}

	@Test
	public void theTrafficLightBandsOfAGoalAreNumberedInTheirOrder() throws Exception {
		sql("INSERT INTO TMIMET (NUMET) VALUES (171001)");
		try {
			callXml("CRUDServiceProvider.saveRecord", save("FaixaFarol", "", "<NUMET>171001</NUMET><FAROL>1</FAROL>"));
			callXml("CRUDServiceProvider.saveRecord", save("FaixaFarol", "<ORDEMAVAL>9</ORDEMAVAL>", "<NUMET>171001</NUMET><FAROL>2</FAROL>"));
			assertEquals(new BigDecimal(2), value("SELECT ORDEMAVAL FROM TMIFME WHERE NUMET = 171001 AND FAROL = 2"));
		} finally {
			sql("DELETE FROM TMIFME WHERE NUMET = 171001", "DELETE FROM TMIMET WHERE NUMET = 171001");
		}
	}

	@Test
	public void anIpiRateKeepsItsHistoryAndIsKeptWhileAProductUsesIt() throws Exception {
		sql("INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODIPI) VALUES (171001, 'PRODUTO 171001', 171001)");
		int antes = ((Number) value("SELECT NVL(MAX(ID), 0) FROM HistoricoAliquotaIPI")).intValue();
		try {
			callXml("CRUDServiceProvider.saveRecord", save("AliquotaIPI", "<DESCRICAO>IPI</DESCRICAO><PERCENTUAL>5</PERCENTUAL>", "<CODIPI>171001</CODIPI>"));
			callXml("CRUDServiceProvider.saveRecord", save("AliquotaIPI", "<PERCENTUAL>6</PERCENTUAL>", "<CODIPI>171001</CODIPI>"));
			// a history row for the new rate and one for the rate as it was before the change
			assertEquals(2, ((Number) value("SELECT COUNT(*) FROM HistoricoAliquotaIPI WHERE ID > ? AND DHALTER IS NOT NULL", antes)).intValue());
			assertEquals("Há um ou mais produtos relacionados a essa alíquota de IPI. É necessário removê-lo(s) primeiro.",
					failXml("CRUDServiceProvider.removeRecord", remove("AliquotaIPI", "<CODIPI>171001</CODIPI>")));
		} finally {
			sql("DELETE FROM HistoricoAliquotaIPI WHERE ID > " + antes, "DELETE FROM TGFIPI WHERE CODIPI = 171001", "DELETE FROM TGFPRO WHERE CODPROD = 171001");
		}
	}

	@Test
	public void theIcmsPriorityOfARestrictionPairGoesWithItsLastRate() throws Exception {
		sql("INSERT INTO TGFICM (IDALIQ, UFORIG, UFDEST, TIPRESTRICAO, CODRESTRICAO, TIPRESTRICAO2, CODRESTRICAO2) VALUES (215001, 1, 2, 'P', 5, 'Y', 0)",
				"INSERT INTO TGFICM (IDALIQ, UFORIG, UFDEST, TIPRESTRICAO, CODRESTRICAO, TIPRESTRICAO2, CODRESTRICAO2) VALUES (215002, 1, 3, 'P', 5, 'Y', 0)",
				"INSERT INTO TGFPRI (TIPRESTRICAO1, TIPRESTRICAO2, PRIORIDADE) VALUES ('P', 'Y', '1')");
		try {
			callXml("CRUDServiceProvider.removeRecord", remove("AliquotaICMS", "<IDALIQ>215001</IDALIQ>"));
			assertEquals(1, ((Number) value("SELECT COUNT(*) FROM TGFPRI WHERE TIPRESTRICAO1 = 'P' AND TIPRESTRICAO2 = 'Y'")).intValue());
			callXml("CRUDServiceProvider.removeRecord", remove("AliquotaICMS", "<IDALIQ>215002</IDALIQ>"));
			assertEquals(0, ((Number) value("SELECT COUNT(*) FROM TGFPRI WHERE TIPRESTRICAO1 = 'P' AND TIPRESTRICAO2 = 'Y'")).intValue());
		} finally {
			sql("DELETE FROM TGFPRI WHERE TIPRESTRICAO1 = 'P' AND TIPRESTRICAO2 = 'Y'", "DELETE FROM TGFICM WHERE IDALIQ IN (215001, 215002)",
					"DELETE FROM HistoricoAliquotaIcms WHERE IDALIQ IN (215001, 215002)");
		}
	}

	@Test
	public void aTaxedIssRateMustBeCalculated() throws Exception {
		int antes = ((Number) value("SELECT NVL(MAX(ID), 0) FROM HistoricoAliquotaIss")).intValue();
		try {
			assertEquals("Cód. Tributação ISS não pode ser do tipo tributado enquanto o campo 'Não Calcula' é igual a 'Sim'.",
					failXml("CRUDServiceProvider.saveRecord", save("AliquotaISS", "<CODTRIBISS>1</CODTRIBISS><NAOCALCULA>S</NAOCALCULA>",
							"<CODPROD>171001</CODPROD><CODCID>171001</CODCID>")));
			callXml("CRUDServiceProvider.saveRecord", save("AliquotaISS", "<CODTRIBISS>2</CODTRIBISS><NAOCALCULA>S</NAOCALCULA>",
					"<CODPROD>171001</CODPROD><CODCID>171001</CODCID>"));
			assertEquals("SUP", value("SELECT USUARIO FROM HistoricoAliquotaIss WHERE ID > ?", antes));
		} finally {
			sql("DELETE FROM HistoricoAliquotaIss WHERE ID > " + antes, "DELETE FROM TGFISS WHERE CODPROD = 171001");
		}
	}

	@Test
	public void aRemittanceLayoutIsPlacedInItsHierarchyAndCannotUseBothSequences() throws Exception {
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) KEY (CHAVE, CODUSU) VALUES ('mge.mascara.formatadoredi', 0, 'T', '9.99.99')");
		String layout = "<MODULO>C</MODULO><CODIGO>10000</CODIGO><TITULO>EDI</TITULO><ATIVO>S</ATIVO><UTILIZASEQINFO>S</UTILIZASEQINFO><SEQINFO>1</SEQINFO>";
		try {
			assertEquals("\"Utiliza Sequência Alternativa\" não pode ser usado junto com \"Utiliza Sequência Informada\".",
					failXml("CRUDServiceProvider.saveRecord", save("FormatadorRemessa", layout + "<UTILIZASEQALT>S</UTILIZASEQALT>", "")));
			callXml("CRUDServiceProvider.saveRecord", save("FormatadorRemessa", layout, ""));
			assertEquals("N 1 -999999999", value("SELECT ANALITICO || ' ' || GRAU || ' ' || CODPAI FROM TSIREM WHERE MODULO = 'C' AND CODIGO = 10000"));
			callXml("CRUDServiceProvider.removeRecord", remove("FormatadorRemessa", "<MODULO>C</MODULO><CODIGO>10000</CODIGO>"));
			assertEquals(0, ((Number) value("SELECT COUNT(*) FROM TSIREM WHERE MODULO = 'C' AND CODIGO = 10000")).intValue());
		} finally {
			sql("DELETE FROM TSIREM WHERE MODULO = 'C' AND CODIGO = 10000", "DELETE FROM TSIPAR WHERE CHAVE = 'mge.mascara.formatadoredi'");
		}
	}

	@Test
	public void aRemittanceItemWithNoTypeIsAFilterOnSequenceMinusOne() throws Exception {
		String item = "<MODULO>B</MODULO><CODIGO>10010</CODIGO><CAMPO>NOSSONUM</CAMPO><TAMANHO>10</TAMANHO>";
		try {
			assertEquals("Campo do tipo 'Filtro' deve ter sequência -1",
					failXml("CRUDServiceProvider.saveRecord", save("ItemRemessa", item + "<SEQUENCIA>1</SEQUENCIA>", "")));
			callXml("CRUDServiceProvider.saveRecord", save("ItemRemessa", item + "<SEQUENCIA>1</SEQUENCIA><TIPO>N</TIPO>", ""));
			callXml("CRUDServiceProvider.saveRecord", save("ItemRemessa", item + "<SEQUENCIA>-1</SEQUENCIA>", ""));
			assertEquals(2, ((Number) value("SELECT COUNT(*) FROM TSIIRE WHERE MODULO = 'B' AND CODIGO = 10010")).intValue());
		} finally {
			sql("DELETE FROM TSIIRE WHERE MODULO = 'B' AND CODIGO = 10010");
		}
	}
}
