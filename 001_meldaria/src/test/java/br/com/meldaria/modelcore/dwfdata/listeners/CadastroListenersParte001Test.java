/*
 * Exercises registry listeners through the CRUD service. Each test sends a saveRecord or
 * removeRecord request built by save or remove. It then reads a stored column with value, or takes
 * the refusal message with failXml and compares it with the exact text expected. Test rows use
 * codes around 165001 (215001 for signed documents) and are deleted in finally blocks, children
 * before parents. The prospect test also switches a parameter on and clears the parameter caches
 * before and after, so the listener sees the change. The signed-document test also writes a real
 * file under the signature directory.
 */
package br.com.meldaria.modelcore.dwfdata.listeners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.modelcore.assinaturadigital.DigitalSignatureManager;
import br.com.meldaria.parameter.client.ParameterManagerFactory;
import br.com.meldaria.test.JobTestCase;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Part 001's registry listeners, bound to their entities and reached through the CRUD service's saves and removals
 * (J168): the rule each applies on a good save and on a mistaken one.
 */
public class CadastroListenersParte001Test extends JobTestCase {

	/**
	 * Builds the saveRecord request: the entity as rootEntity, an empty fieldset list, the field
	 * values in localFields and, when key is not null, the primary key fields in a key element.
	 * local and key are spliced in as XML fragments, so each must already be element text such as
	 * <CODPAIS>165001</CODPAIS>.
	 */
	private static String save(String entity, String local, String key) {
		return "<dataSet rootEntity=\"" + entity + "\"><entity><fieldset list=\"\"/></entity><dataRow><localFields>" + local
				+ "</localFields>" + (key == null ? "" : "<key>" + key + "</key>") + "</dataRow></dataSet>";
	}

	/**
	 * Builds the removeRecord request, whose id element carries the key fields of the row to
	 * remove.
	 */
	private static String remove(String entity, String id) {
		return "<entity rootEntity=\"" + entity + "\"><id>" + id + "</id></entity>";
	}

	@Test
	public void countriesHaveUniqueDescriptionsAndAbbreviationsWithoutLeadingBlanks() throws Exception {
		try {
			// Country 165001 is stored first, so the second save, with the same description under
			// a new code, hits the duplicate-description rule. The third save has a new
			// description but an abbreviation that starts with a blank.
			callXml("CRUDServiceProvider.saveRecord", save("Pais", "<DESCRICAO>PAIS 165001</DESCRICAO><ABREVIATURA>P1</ABREVIATURA>", "<CODPAIS>165001</CODPAIS>"));
			assertEquals("Registro já existente com esta descrição.", failXml("CRUDServiceProvider.saveRecord",
					save("Pais", "<DESCRICAO>PAIS 165001</DESCRICAO><ABREVIATURA>P2</ABREVIATURA>", "<CODPAIS>165002</CODPAIS>")));
			assertEquals("O valor do campo \"Pais->Abreviatura\" não pode começar com espaço em branco.", failXml("CRUDServiceProvider.saveRecord",
					save("Pais", "<DESCRICAO>PAIS 165003</DESCRICAO><ABREVIATURA> P3</ABREVIATURA>", "<CODPAIS>165003</CODPAIS>")));
		} finally {
			// BETWEEN covers all three codes, although only 165001 is expected to have been
			// stored.
			sql("DELETE FROM TSIPAI WHERE CODPAIS BETWEEN 165001 AND 165003");
		}
	}

	@Test
	public void currencyQuotedOrUsedByProductsIsNotRemoved() throws Exception {
		// The currency and a product pointing to it are inserted straight by SQL, so the removal
		// below meets a dependency from Produto.
		sql("INSERT INTO TSIMOE (CODMOEDA, NOMEMOEDA) VALUES (165001, 'MOEDA 165001')",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODMOEDA) VALUES (165001, 'PRODUTO 165001', 165001)");
		try {
			assertEquals("Esse registro não pode ser excluído porque existe dependência com \"Produto\"",
					failXml("CRUDServiceProvider.removeRecord", remove("Moeda", "<CODMOEDA>165001</CODMOEDA>")));
		} finally {
			// The product is deleted first because it references the currency.
			sql("DELETE FROM TGFPRO WHERE CODPROD = 165001", "DELETE FROM TSIMOE WHERE CODMOEDA = 165001");
		}
	}

	@Test
	public void vehiclePlateHasOnlyLettersAndDigitsAndModelYearFollowsManufacture() throws Exception {
		try {
			// Only the manufacture year 2020 is given. Reading back ANOMOD = 2020 shows the
			// listener fills the model year from it.
			callXml("CRUDServiceProvider.saveRecord", save("Veiculo", "<PLACA>ABC1D23</PLACA><ANOFABRIC>2020</ANOFABRIC>", "<CODVEICULO>165001</CODVEICULO>"));
			assertEquals(new BigDecimal(2020), value("SELECT ANOMOD FROM TGFVEI WHERE CODVEICULO = 165001"));
			// Updating vehicle 165001 to model year 2022 fails because 2022 > 2020 + 1. A model
			// year of 2021 would still meet the stated rule.
			assertEquals("Ano Modelo deve ser menor ou igual ao ano de Fabricação + 1.", failXml("CRUDServiceProvider.saveRecord",
					save("Veiculo", "<ANOMOD>2022</ANOMOD>", "<CODVEICULO>165001</CODVEICULO>")));
			// The hyphen in ABC-1D23 is enough to refuse a plate.
			assertEquals("A placa informada deve conter apenas letras ou números.", failXml("CRUDServiceProvider.saveRecord",
					save("Veiculo", "<PLACA>ABC-1D23</PLACA>", "<CODVEICULO>165002</CODVEICULO>")));
		} finally {
			sql("DELETE FROM TGFVEI WHERE CODVEICULO IN (165001, 165002)");
		}
	}

	@Test
	public void partnerDocumentsAndSuframaCodesAreChecked() throws Exception {
		// A parent partner row is needed so the complement saves for CODPARC 165001 get as far as
		// the Suframa check.
		sql("INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (165001, 'PARCEIRO 165001')");
		try {
			// Both saves use the same bank, agency and account key, so the second is an update.
			// The two documents differ only in their last two digits: the first is accepted and
			// the second refused.
			callXml("CRUDServiceProvider.saveRecord", save("ContaCliente", "<CGC_CPF>11144477735</CGC_CPF>", "<CODBCO>1</CODBCO><AGENCIA>1</AGENCIA><CONTA>165001</CONTA>"));
			assertEquals("CPF/CNPJ inválido.", failXml("CRUDServiceProvider.saveRecord",
					save("ContaCliente", "<CGC_CPF>11144477700</CGC_CPF>", "<CODBCO>1</CODBCO><AGENCIA>1</AGENCIA><CONTA>165001</CONTA>")));
			// The Suframa code is checked for length first (12345 has 5 characters, not 9) and for
			// non-digits next (12345678X). Each message ends with the offending value after the
			// colon.
			assertEquals("Código Suframa deve ter 9 caracteres numéricos:12345", failXml("CRUDServiceProvider.saveRecord",
					save("ComplementoParc", "<CODSUFRAMA>12345</CODSUFRAMA>", "<CODPARC>165001</CODPARC>")));
			assertEquals("Código Suframa não pode ter caracteres não numéricos:12345678X", failXml("CRUDServiceProvider.saveRecord",
					save("ComplementoParc", "<CODSUFRAMA>12345678X</CODSUFRAMA>", "<CODPARC>165001</CODPARC>")));
		} finally {
			sql("DELETE FROM CONTACLIENTE WHERE CONTA = '165001'", "DELETE FROM TGFCPL WHERE CODPARC = 165001", "DELETE FROM TGFPAR WHERE CODPARC = 165001");
		}
	}

	@Test
	public void curriculumChecksItsEmailAndIsRejectedOnlyFromRegistered() throws Exception {
		try {
			// The curriculum is stored with STATUS 2. Changing it to STATUS 1 is then refused by
			// the rule that only a registered curriculum can be rejected.
			callXml("CRUDServiceProvider.saveRecord", save("Curriculo", "<NOMECANDIDATO>CANDIDATO</NOMECANDIDATO><DTNASC>01/01/1990</DTNASC><STATUS>2</STATUS>",
					"<NUCURRICULO>165001</NUCURRICULO>"));
			assertEquals("Somente um currículo cadastrado pode ser reprovado.", failXml("CRUDServiceProvider.saveRecord",
					save("Curriculo", "<STATUS>1</STATUS>", "<NUCURRICULO>165001</NUCURRICULO>")));
			// A second curriculum whose e-mail has no @ is refused, even though its name and birth
			// date are filled.
			assertEquals("O e-mail informado não é válido.", failXml("CRUDServiceProvider.saveRecord",
					save("Curriculo", "<NOMECANDIDATO>CANDIDATO</NOMECANDIDATO><DTNASC>01/01/1990</DTNASC><EMAIL>sem-arroba</EMAIL>", "<NUCURRICULO>165002</NUCURRICULO>")));
		} finally {
			sql("DELETE FROM TFCBCO WHERE NUCURRICULO IN (165001, 165002)");
		}
	}

	@Test
	public void stateHolidayNeedsItsStateAndRecurringHolidaysLoseTheirYear() throws Exception {
		try {
			// With NACIONAL E, a CODUF of 0 in the key counts as no state given, so the save is
			// refused.
			assertEquals("O campo \"Estado\" deve ser informado.", failXml("CRUDServiceProvider.saveRecord",
					save("Feriado", "<DESCRFERIADO>ESTADUAL</DESCRFERIADO><NACIONAL>E</NACIONAL>", "<DTFERIADO>09/07/2026</DTFERIADO><CODPAIS>0</CODPAIS><CODUF>0</CODUF><CODCID>165001</CODCID>")));
			// A recurring holiday saved for 25/12/2026 is counted under DATE '1900-12-25', so the
			// listener replaces its year with 1900 and keeps day and month.
			callXml("CRUDServiceProvider.saveRecord", save("Feriado", "<DESCRFERIADO>NATAL</DESCRFERIADO><NACIONAL>S</NACIONAL><RECORRENTE>S</RECORRENTE>",
					"<DTFERIADO>25/12/2026</DTFERIADO><CODPAIS>0</CODPAIS><CODUF>0</CODUF><CODCID>165001</CODCID>"));
			assertEquals(1L, ((Number) value("SELECT COUNT(*) FROM TSIFER WHERE CODCID = 165001 AND DTFERIADO = DATE '1900-12-25'")).longValue());
		} finally {
			sql("DELETE FROM TSIFER WHERE CODCID = 165001");
		}
	}

	@Test
	public void studentPasswordIsKeptAsItsDigestAndMustMixCases() throws Exception {
		try {
			// The password typed has 8 characters. The stored column has 32, so the plain text is
			// not what gets saved.
			callXml("CRUDServiceProvider.saveRecord", save("AlunoUniversidade", "<PASSWORD>Senha123</PASSWORD>", "<ID>165001</ID>"));
			assertEquals(32, ((String) value("SELECT PASSWORD FROM USUARIO WHERE ID = 165001")).length());
			// A password with no upper-case letter is refused before anything is stored for ID
			// 165002.
			assertEquals("A senha deve conter pelo menos um caracter maiúsculo", failXml("CRUDServiceProvider.saveRecord",
					save("AlunoUniversidade", "<PASSWORD>senha123</PASSWORD>", "<ID>165002</ID>")));
		} finally {
			sql("DELETE FROM USUARIO WHERE ID IN (165001, 165002)");
		}
	}

	@Test
	public void fiscalModelNumberingOnlyForSalesAndBankOccurrenceRemittanceFieldsGoTogether() throws Exception {
		try {
			// Numbering base COMPRA with fiscal model 55 is refused, because a non-zero model is
			// only allowed on the "Venda" base.
			assertEquals("Mod.Doc.Fiscal diferente de zero é permitido somente para Base de Numeração igual a \"Venda\".", failXml("CRUDServiceProvider.saveRecord",
					save("ControleNumeracao", "<ULTCOD>1</ULTCOD>", "<ARQUIVO>COMPRA</ARQUIVO><CODEMP>165001</CODEMP><SERIE>1</SERIE><CODMODDOC>55</CODMODDOC>")));
			// Giving the remittance occurrence code without the remittance update field is
			// refused.
			assertEquals("Quando o campo <b>Cód. Ocorrência Remessa</b> é informado, o campo <b>Atualização Ocorrência Remessa</b> também deve ser informado",
					failXml("CRUDServiceProvider.saveRecord", save("OcorrenciaBancariaRetorno", "<CODOCOREMESSA>01</CODOCOREMESSA>",
							"<CODIGO>165001</CODIGO><SEQUENCIA>1</SEQUENCIA><CODOCORRENCIA>1</CODOCORRENCIA>")));
		} finally {
			sql("DELETE FROM TGFNUM WHERE CODEMP = 165001", "DELETE FROM TSIOBC WHERE CODIGO = 165001");
		}
	}

	@Test
	public void portalCurrenciesAndBiDataSourcesHaveOneDefault() throws Exception {
		try {
			// The first default currency for partner 165001 is stored. A second default under
			// another currency code for the same partner is refused.
			callXml("CRUDServiceProvider.saveRecord", save("MoedaPortalCotacao", "<DESCRMOEDA>DOLAR</DESCRMOEDA><PADRAO>S</PADRAO>", "<CODPARC>165001</CODPARC><CODMOEDA>1</CODMOEDA>"));
			assertEquals("Já existe uma moeda definida como padrão", failXml("CRUDServiceProvider.saveRecord",
					save("MoedaPortalCotacao", "<DESCRMOEDA>EURO</DESCRMOEDA><PADRAO>S</PADRAO>", "<CODPARC>165001</CODPARC><CODMOEDA>2</CODMOEDA>")));
			callXml("CRUDServiceProvider.saveRecord", save("DataSourceUsuario", "<NUDSB>1</NUDSB>", "<CODUSU>165001</CODUSU><SEQUENCIA>1</SEQUENCIA>"));
			// Only the start of the message is compared, since the data-source refusal may carry
			// more text after it.
			assertTrue(failXml("CRUDServiceProvider.saveRecord", save("DataSourceUsuario", "<NUDSB>2</NUDSB>", "<CODUSU>165001</CODUSU><SEQUENCIA>2</SEQUENCIA>"))
					.startsWith("Já existe uma fonte de dados padrão para este usuário."));
		} finally {
			sql("DELETE FROM TGFMOPC WHERE CODPARC = 165001", "DELETE FROM TSIDSU WHERE CODUSU = 165001");
		}
	}

	@Test
	public void prospectDocumentIsCheckedWhenTheParameterAsksForIt() throws Exception {
		// Turns prospect document checking on (LOGICO 'S') and clears the caches so the listener
		// reads the new value at once. The finally block deletes the row and clears them again for
		// later tests.
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) KEY (CHAVE, CODUSU) VALUES ('serv.os.prevenda.prospect.validar.cgccpf', 0, 'L', 'S')");
		ParameterManagerFactory.getInstance().clearAllCaches();
		try {
			callXml("CRUDServiceProvider.saveRecord", save("ParceiroProspect", "<NOMEPAP>PROSPECT</NOMEPAP><TIPPESSOA>F</TIPPESSOA><CGC_CPF>11144477735</CGC_CPF>",
					"<CODPAP>165001</CODPAP>"));
			// With checking on, the same digit pair seen in the account test is refused here with
			// the prospect's own message.
			assertEquals("CNPJ/CPF inválido!", failXml("CRUDServiceProvider.saveRecord",
					save("ParceiroProspect", "<NOMEPAP>PROSPECT</NOMEPAP><TIPPESSOA>F</TIPPESSOA><CGC_CPF>11144477700</CGC_CPF>", "<CODPAP>165002</CODPAP>")));
			// A prospect without TIPPESSOA is refused even though its document is the accepted
			// one.
			assertEquals("Tipo de pessoa é obrigatório!", failXml("CRUDServiceProvider.saveRecord",
					save("ParceiroProspect", "<NOMEPAP>PROSPECT</NOMEPAP><CGC_CPF>11144477735</CGC_CPF>", "<CODPAP>165003</CODPAP>")));
		} finally {
			sql("DELETE FROM TCSPAP WHERE CODPAP BETWEEN 165001 AND 165003", "DELETE FROM TSIPAR WHERE CHAVE = 'serv.os.prevenda.prospect.validar.cgccpf'");
			ParameterManagerFactory.getInstance().clearAllCaches();
		}
	}

	@Test
	public void rejectingACandidatesStageHoldsItsOtherPendingStages() throws Exception {
		// Two pending stages (P) of the same selection and curriculum are set up. Rejecting 165002
		// must turn its pending sibling 165001 into X.
		sql("INSERT INTO TRSSTE (CODSTAETAPA, NUSELECAO, NUCURRICULO, STATUSETAPA) VALUES (165001, 165001, 165001, 'P')",
				"INSERT INTO TRSSTE (CODSTAETAPA, NUSELECAO, NUCURRICULO, STATUSETAPA) VALUES (165002, 165001, 165001, 'P')");
		try {
			callXml("CRUDServiceProvider.saveRecord", save("StatusEtapa", "<STATUSETAPA>R</STATUSETAPA>", "<CODSTAETAPA>165002</CODSTAETAPA>"));
			assertEquals("X", value("SELECT STATUSETAPA FROM TRSSTE WHERE CODSTAETAPA = 165001"));
		} finally {
			sql("DELETE FROM TRSSTE WHERE NUSELECAO = 165001");
		}
	}

	@Test
	public void aTaxOnAMonthlyBaseIsNoLongerChargedByItsRates() throws Exception {
		// The tax starts with CALCBASEMENSAL N and one rate row whose IMPNOTA is 1.
		sql("INSERT INTO TGFIMC (CODIMP, NOMEIMP, CALCBASEMENSAL) VALUES (165001, 'IMPOSTO 165001', 'N')",
				"INSERT INTO TGFIMA (CODIMP, TIPO, CODIGO, ALIQUOTA, REDBASE, IMPNOTA) VALUES (165001, 'T', 0, 5, 0, 1)");
		try {
			callXml("CRUDServiceProvider.saveRecord", save("Imposto", "<CALCBASEMENSAL>S</CALCBASEMENSAL>", "<CODIMP>165001</CODIMP>"));
			// After the switch to S, IMPNOTA, IMPFINORIGEST and IMPFINORIGFIN all read 2.
			// Concatenated, they give "222".
			assertEquals("222", value("SELECT IMPNOTA || IMPFINORIGEST || IMPFINORIGFIN FROM TGFIMA WHERE CODIMP = 165001"));
		} finally {
			sql("DELETE FROM TGFIMA WHERE CODIMP = 165001", "DELETE FROM TGFIMC WHERE CODIMP = 165001");
		}
	}

	@Test
	public void dueDateBasesOfANegotiationTypeDoNotOverlap() throws Exception {
		// Day-range template filled by String.format with the first and last sale day.
		String dias = "<DIAINICIALVENDA>%d</DIAINICIALVENDA><DIAFINALVENDA>%d</DIAFINALVENDA><DIABASEVENCIMENTO>25</DIABASEVENCIMENTO><BASEMESVENCIMENTO>0</BASEMESVENCIMENTO>";
		try {
			callXml("CRUDServiceProvider.saveRecord", save("BasesVencimento", String.format(dias, 1, 10), "<CODTIPVENDA>236001</CODTIPVENDA><SEQUENCIA>1</SEQUENCIA>"));
			assertEquals("1 10", value("SELECT DIAINICIALVENDA || ' ' || DIAFINALVENDA FROM TGFBPV WHERE CODTIPVENDA = 236001"));
			// The range 1–10 is stored, so a new range starting on day 5 falls inside it and is
			// refused, even though it would end on day 20.
			assertEquals("A data inicial já está em um intervalo cadastrado.", failXml("CRUDServiceProvider.saveRecord",
					save("BasesVencimento", String.format(dias, 5, 20), "<CODTIPVENDA>236001</CODTIPVENDA><SEQUENCIA>2</SEQUENCIA>")));
		} finally {
			sql("DELETE FROM TGFBPV WHERE CODTIPVENDA = 236001");
		}
	}

	@Test
	public void aRevokedSignedDocumentKeepsItsFileAndWhoRevokedIt() throws Exception {
		// The signature base directory is created if missing, and a file is written there to match
		// the CHAVEARQUIVO of document 215001, whose status is A.
		File pasta = new File(DigitalSignatureManager.diretorioBaseAssinatura());
		pasta.mkdirs();
		File arquivo = new File(pasta, "doc215001.pdf");
		File excluido = new File(pasta, "doc215001.pdf_EXC");
		Files.write(arquivo.toPath(), "assinado".getBytes(StandardCharsets.UTF_8));
		sql("INSERT INTO TSIDAS (NUDOC, CHAVEARQUIVO, STATUS) VALUES (215001, 'doc215001.pdf', 'A')");
		try {
			callXml("CRUDServiceProvider.saveRecord", save("DocumentoAssinado", "<STATUS>D</STATUS>", "<NUDOC>215001</NUDOC>"));
			// Setting status D logs the document with its file key suffixed _EXC and user code 0.
			// The file on disk is renamed to the same name.
			assertEquals("doc215001.pdf_EXC 0", value("SELECT CHAVEARQUIVO || ' ' || CODUSUEXC FROM DOCUMENTOASSINADOEXCLUIDO WHERE NUDOC = 215001"));
			assertTrue(excluido.exists() && !arquivo.exists());
		} finally {
			sql("DELETE FROM DOCUMENTOASSINADOEXCLUIDO WHERE NUDOC = 215001", "DELETE FROM TSIDAS WHERE NUDOC = 215001");
			// Both names are deleted so no file is left, whichever rename did or did not happen.
			arquivo.delete();
			excluido.delete();
		}
	}
}
