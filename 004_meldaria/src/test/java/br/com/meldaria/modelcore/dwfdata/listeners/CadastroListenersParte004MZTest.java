/*
 * Drives part 004's M-Z registry listeners through the CRUD service. Each test seeds rows with
 * sql, then sends a save or remove body through callXml, which must succeed, or failXml, which
 * returns the failure message. It then checks the stored rows or the exact message. The finally
 * blocks delete the seeded rows and the ones the saves create, by the test's own keys. Tests that
 * write TSIPAR clear the parameter caches before and after, so the listeners read the value just
 * written.
 */
package br.com.meldaria.modelcore.dwfdata.listeners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.parameter.client.ParameterManagerFactory;
import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** Part 004's listeners (M-Z) bound to their entities: the rules they apply when a record is saved or removed. */
public class CadastroListenersParte004MZTest extends JobTestCase {

	/**
	 * Builds a saveRecord body: local is inserted as raw field elements and key as the key
	 * elements. Nothing is escaped, so the values passed must already be valid XML text.
	 */
	private static String save(String entity, String local, String key) {
		return "<dataSet rootEntity=\"" + entity + "\"><entity><fieldset list=\"\"/></entity><dataRow><localFields>" + local
				+ "</localFields><key>" + key + "</key></dataRow></dataSet>";
	}

	/**
	 * Builds a removeRecord body that names one record by the key elements placed inside id.
	 */
	private static String remove(String entity, String id) {
		return "<entity rootEntity=\"" + entity + "\"><id>" + id + "</id></entity>";
	}

	/** Only a manager can be a user's immediate leader, and a user has one immediate leader. */
	@Test
	public void aUserHasOneImmediateLeaderWhoIsAManager() throws Exception {
		// Users 31901 and 31902 are seeded so that a message can show a manager's name. User 31903
		// is not seeded; it appears only as the related user.
		sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (31901, 'GERENTE1')", "INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (31902, 'GERENTE2')");
		try {
			// First link: 31901 as a manager (TIPO G) and immediate leader of 31903. It must
			// succeed so that the next save has a leader to collide with.
			callXml("CRUDServiceProvider.saveRecord", save("RelacionamentoUsuario", "<LIDERIMEDIATO>S</LIDERIMEDIATO>", "<CODUSU>31901</CODUSU><TIPO>G</TIPO><CODUSUREL>31903</CODUSUREL>"));
			// A second manager marked as leader of the same user is refused, and the message names
			// the existing leader, 31901 - GERENTE1.
			assertEquals("Só é possível selecionar um líder imediato. O gerente 31901 - GERENTE1 já está como líder imediato deste usuário.",
					failXml("CRUDServiceProvider.saveRecord", save("RelacionamentoUsuario", "<LIDERIMEDIATO>S</LIDERIMEDIATO>",
							"<CODUSU>31902</CODUSU><TIPO>G</TIPO><CODUSUREL>31903</CODUSUREL>")));
			// With TIPO F the expected message is the manager rule, even though 31901 is already
			// the leader of 31903.
			assertEquals("Somente gerentes podem ser líderes imediatos.", failXml("CRUDServiceProvider.saveRecord",
					save("RelacionamentoUsuario", "<LIDERIMEDIATO>S</LIDERIMEDIATO>", "<CODUSU>31902</CODUSU><TIPO>F</TIPO><CODUSUREL>31903</CODUSUREL>")));
		} finally {
			// Deleting by CODUSUREL removes every link to 31903, whichever manager it names.
			sql("DELETE FROM TCSRUS WHERE CODUSUREL = 31903", "DELETE FROM TSIUSU WHERE CODUSU IN (31901, 31902)");
		}
	}

	/** Removing the last operation type of an adjustment process that tags the NF-e XML deactivates the process. */
	@Test
	public void removingTheLastOperationTypeDeactivatesTheProcess() throws Exception {
		// The process is active and tags the NF-e XML, with a single operation type at sequence 1,
		// so the remove leaves it with none.
		sql("INSERT INTO TRIPAJ (NUPROCESSO, ATIVO, GERTAGPROXMLNFE) VALUES (31911, 'S', 'S')", "INSERT INTO TRIPTOP (NUPROCESSO, SEQUENCIA, CODTIPOPER) VALUES (31911, 1, 5)");
		try {
			callXml("CRUDServiceProvider.removeRecord", remove("ProcessoTop", "<NUPROCESSO>31911</NUPROCESSO><SEQUENCIA>1</SEQUENCIA>"));
			// ATIVO is expected to go from S to N.
			assertEquals("N", value("SELECT ATIVO FROM TRIPAJ WHERE NUPROCESSO = 31911"));
		} finally {
			sql("DELETE FROM TRIPTOP WHERE NUPROCESSO = 31911", "DELETE FROM TRIPAJ WHERE NUPROCESSO = 31911");
		}
	}

	/** A title's change record that is removed is kept in the removed records, with the moment it was removed. */
	@Test
	public void aRemovedTitleChangeRecordIsKeptAside() throws Exception {
		// A single pending (P) change record on title 31921, for field VLRDESDOB.
		sql("INSERT INTO TGFRAF (NUFIN, SEQUENCIA, CAMPO, STATUS) VALUES (31921, 1, 'VLRDESDOB', 'P')");
		try {
			callXml("CRUDServiceProvider.removeRecord", remove("RegistroAlteracaoFinanceiro", "<NUFIN>31921</NUFIN><SEQUENCIA>1</SEQUENCIA>"));
			// The copy must keep the field name, and DTEXC IS NOT NULL checks that the moment of
			// removal was stamped.
			assertEquals("VLRDESDOB", value("SELECT CAMPO FROM TGFRAF_EXC WHERE NUFIN = 31921 AND SEQUENCIA = 1 AND DTEXC IS NOT NULL"));
		} finally {
			// Both tables are cleaned, so no row with NUFIN 31921 is left in either, whichever
			// step the test stopped at.
			sql("DELETE FROM TGFRAF_EXC WHERE NUFIN = 31921", "DELETE FROM TGFRAF WHERE NUFIN = 31921");
		}
	}

	/** An administrative or judicial process that tags the NF-e XML is activated only with an operation type and a partner linked. */
	@Test
	public void aProcessTaggingTheXmlIsActivatedOnlyWithOperationTypeAndPartner() throws Exception {
		try {
			// Saved inactive first: an inactive tagging process with nothing linked is accepted.
			callXml("CRUDServiceProvider.saveRecord", save("ProcessoAdmJudicial", "<ATIVO>N</ATIVO><GERTAGPROXMLNFE>S</GERTAGPROXMLNFE>", "<NUPROCESSO>31931</NUPROCESSO>"));
			// Activating with no operation type or partner linked is refused.
			assertTrue(failXml("CRUDServiceProvider.saveRecord", save("ProcessoAdmJudicial", "<ATIVO>S</ATIVO>", "<NUPROCESSO>31931</NUPROCESSO>"))
					.contains("será necessário vincular ao menos um parceiro e uma top"));
			// Linking operation type 5 and partner 0 straight in the tables gives the next save
			// the links the rule needs.
			sql("INSERT INTO TRIPTOP (NUPROCESSO, SEQUENCIA, CODTIPOPER) VALUES (31931, 1, 5)", "INSERT INTO TRIPPARC (NUPROCESSO, SEQUENCIA, CODPARC) VALUES (31931, 1, 0)");
			callXml("CRUDServiceProvider.saveRecord", save("ProcessoAdmJudicial", "<ATIVO>S</ATIVO>", "<NUPROCESSO>31931</NUPROCESSO>"));
			// ATIVO S confirms the activation was stored.
			assertEquals("S", value("SELECT ATIVO FROM TRIPAJ WHERE NUPROCESSO = 31931"));
		} finally {
			sql("DELETE FROM TRIPTOP WHERE NUPROCESSO = 31931", "DELETE FROM TRIPPARC WHERE NUPROCESSO = 31931", "DELETE FROM TRIPAJ WHERE NUPROCESSO = 31931");
		}
	}

	/** A partner's product code saved without a sequence takes the next sequence of that partner and product. */
	@Test
	public void aPartnersProductCodeTakesTheNextSequence() throws Exception {
		// Sequence 1 is taken; the save sent with SEQUENCIA 0 is expected to be stored at 2.
		sql("INSERT INTO TGFPAP (CODPARC, CODPROD, SEQUENCIA, CODPROPARC) VALUES (31941, 31941, 1, 'X1')");
		try {
			callXml("CRUDServiceProvider.saveRecord", save("RelacionamentoParceiroProduto", "<CODPROPARC>X2</CODPROPARC>",
					"<CODPARC>31941</CODPARC><CODPROD>31941</CODPROD><SEQUENCIA>0</SEQUENCIA>"));
			assertEquals("X2", value("SELECT CODPROPARC FROM TGFPAP WHERE CODPARC = 31941 AND CODPROD = 31941 AND SEQUENCIA = 2"));
		} finally {
			sql("DELETE FROM TGFPAP WHERE CODPARC = 31941");
		}
	}

	/** A budget transfer request already approved cannot be changed. */
	@Test
	public void anApprovedBudgetTransferCannotBeChanged() throws Exception {
		// An approved (status A) transfer item; the save only changes VALOR and is still refused.
		sql("INSERT INTO TGMTRA (NUMTRANSF, SEQUENCIA, SEQUENCIAITE, STATUS, VALOR) VALUES (31951, 1, 1, 'A', 10)");
		try {
			assertEquals("Solicitação já foi Aprovada não pode ser alterada.", failXml("CRUDServiceProvider.saveRecord",
					save("Transferencia", "<VALOR>20</VALOR>", "<NUMTRANSF>31951</NUMTRANSF><SEQUENCIA>1</SEQUENCIA><SEQUENCIAITE>1</SEQUENCIAITE>")));
		} finally {
			sql("DELETE FROM TGMTRA WHERE NUMTRANSF = 31951");
		}
	}

	/** A note is added to a manifest still open; an authorised manifest takes no more notes. */
	@Test
	public void anAuthorisedManifestTakesNoMoreNotes() throws Exception {
		// Trip 31981 has manifest 1 with status '1', which takes notes, and manifest 2 with status
		// '3', refused as already authorised. Note 31981 exists in TGFCAB for both saves.
		sql("INSERT INTO TGFVIAG (NUVIAG, CODEMP) VALUES (31981, 1)", "INSERT INTO TGFMDFE (NUVIAG, SEQMDFE, STATUSMDFE) VALUES (31981, 1, '1')",
				"INSERT INTO TGFMDFE (NUVIAG, SEQMDFE, STATUSMDFE) VALUES (31981, 2, '3')",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, CODTIPOPER, TIPMOV, DTNEG) VALUES (31981, 1, 0, 0, 'V', SYSDATE)");
		try {
			callXml("CRUDServiceProvider.saveRecord", save("NotasMDF", "", "<NUVIAG>31981</NUVIAG><SEQMDFE>1</SEQMDFE><NUNOTA>31981</NUNOTA>"));
			// One note row after the first save; the second save is then expected to fail.
			assertEquals(1, ((Number) value("SELECT COUNT(*) FROM TGFNMDFE WHERE NUVIAG = 31981")).intValue());
			assertEquals("Não é possível inserir notas, manifesto já autorizado!",
					failXml("CRUDServiceProvider.saveRecord", save("NotasMDF", "", "<NUVIAG>31981</NUVIAG><SEQMDFE>2</SEQMDFE><NUNOTA>31981</NUNOTA>")));
		} finally {
			sql("DELETE FROM TGFNMDFE WHERE NUVIAG = 31981", "DELETE FROM TGFMDFE WHERE NUVIAG = 31981", "DELETE FROM TGFVIAG WHERE NUVIAG = 31981",
					"DELETE FROM TGFCAB WHERE NUNOTA = 31981");
		}
	}

	/** A freight payment of a manifest not yet sent is marked to go with it; its bank number has 3 to 5 digits. */
	@Test
	public void aManifestsFreightPaymentChecksItsBank() throws Exception {
		// With the manifest at status '0', the payment saved below is expected to be marked M in
		// ENVIO.
		sql("INSERT INTO TGFVIAG (NUVIAG, CODEMP) VALUES (31991, 1)", "INSERT INTO TGFMDFE (NUVIAG, SEQMDFE, STATUSMDFE) VALUES (31991, 1, '0')");
		try {
			callXml("CRUDServiceProvider.saveRecord", save("ManifestoPgtoFrete", "<INDPAG>1</INDPAG><CODBANCO>001</CODBANCO><AGENCIA>1234</AGENCIA>",
					"<NUVIAG>31991</NUVIAG><SEQMDFE>1</SEQMDFE><SEQPGFRE>1</SEQPGFRE>"));
			assertEquals("M", value("SELECT ENVIO FROM TGFMDFPGFRE WHERE NUVIAG = 31991 AND SEQPGFRE = 1"));
			// Bank 12 has two digits, one below the minimum of 3, so the second payment is
			// refused.
			assertEquals("O Número do banco deve conter entre 3 e 5 dígitos. Verifique!", failXml("CRUDServiceProvider.saveRecord",
					save("ManifestoPgtoFrete", "<INDPAG>1</INDPAG><CODBANCO>12</CODBANCO>", "<NUVIAG>31991</NUVIAG><SEQMDFE>1</SEQMDFE><SEQPGFRE>2</SEQPGFRE>")));
		} finally {
			sql("DELETE FROM TGFMDFPGFRE WHERE NUVIAG = 31991", "DELETE FROM TGFMDFE WHERE NUVIAG = 31991", "DELETE FROM TGFVIAG WHERE NUVIAG = 31991");
		}
	}

	/** An SMTP server keeps its password encoded; a second server with the same sender is refused. */
	@Test
	public void anSmtpServerKeepsItsPasswordEncodedAndItsSenderUnique() throws Exception {
		try {
			// The password is sent as plain text, and the stored SENHA must differ from it.
			callXml("CRUDServiceProvider.saveRecord", save("ServidorSMTP", "<REMETENTE>envio31995@empresa.com</REMETENTE><SENHA>segredo</SENHA>", "<CODSMTP>31995</CODSMTP>"));
			assertTrue(!"segredo".equals(value("SELECT SENHA FROM TSISMTP WHERE CODSMTP = 31995")));
			// A second server code with the same sender address is refused.
			assertTrue(failXml("CRUDServiceProvider.saveRecord", save("ServidorSMTP", "<REMETENTE>envio31995@empresa.com</REMETENTE><SENHA>x</SENHA>",
					"<CODSMTP>31996</CODSMTP>")).startsWith("Remetente já cadastrado"));
		} finally {
			sql("DELETE FROM TSISMTP WHERE CODSMTP IN (31995, 31996)");
		}
	}

	/** A product's NCM must be registered and in force; a product that passes its rules ends at the application profile (the licensed checkout). */
	@Test
	public void aProductsNcmMustBeRegisteredAndInForce() throws Exception {
		// Product fields with the NCM left as %s, filled in by String.format for each case.
		String produto = "<DESCRPROD>PARAFUSO</DESCRPROD><CODGRUPOPROD>0</CODGRUPOPROD><CODVOL>UN</CODVOL><USOPROD>R</USOPROD><CSTIPIENT>49</CSTIPIENT>"
				+ "<CSTIPISAI>99</CSTIPISAI><MARCA>ACME</MARCA><REFFORN>P213</REFFORN><NCM>%s</NCM>";
		// 21300001 has no end of validity, 21300002 has an end in the past, and 21300009 is never
		// inserted.
		sql("INSERT INTO NCM (NCM, DFIMVIGENCIA) VALUES ('21300001', NULL)", "INSERT INTO NCM (NCM, DFIMVIGENCIA) VALUES ('21300002', DATE '2020-01-01')");
		try {
			assertEquals("O NCM \"21300009\" não é um NCM válido.", failXml("CRUDServiceProvider.saveRecord", save("Produto", String.format(produto, "21300009"), "")));
			assertEquals("O NCM \"21300002\" fora da vigência.", failXml("CRUDServiceProvider.saveRecord", save("Produto", String.format(produto, "21300002"), "")));
			// With a valid NCM the save passes the NCM rules and fails later, when the application
			// profile starts.
			String erro = failXml("CRUDServiceProvider.saveRecord", save("Produto", String.format(produto, "21300001"), ""));
			assertTrue(erro, erro.contains("Erro ao inicializar profile Meldaria"));
		} finally {
			sql("DELETE FROM NCM WHERE NCM IN ('21300001', '21300002')");
		}
	}
	/** A nature keeps its group's kind, hangs under the nature its code masks as parent, and one with children stays. */
	@Test
	public void aNatureKeepsItsGroupsKindAndHangsUnderItsParent() throws Exception {
		// With mask 9.99, code 100 reads as 1.00 and 101 as 1.01, so 101's parent is 100 at grade
		// 2, as the assertion below expects. Group 31901 is a revenue group (TIPNAT R).
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) KEY (CHAVE, CODUSU) VALUES ('mge.mascara.natureza', 0, 'T', '9.99')",
				"INSERT INTO TGFGNT (CODGRUPONAT, DESCRGRUPONAT, TIPNAT) VALUES (31901, 'RECEITAS', 'R')");
		// Clears the cached parameters so the listener reads the merged mask rather than an older
		// cached value.
		ParameterManagerFactory.getInstance().clearAllCaches();
		try {
			// A nature of kind D under an R group is refused with the revenue/expense mismatch
			// message.
			assertEquals("Tipo de natureza do grupo (Receita) incompativel com a da natureza (Despesa).", failXml("CRUDServiceProvider.saveRecord",
					save("Natureza", "<DESCRNAT>VENDAS</DESCRNAT><CODGRUPONAT>31901</CODGRUPONAT><TIPNAT>D</TIPNAT>", "<CODNAT>100</CODNAT>")));
			callXml("CRUDServiceProvider.saveRecord", save("Natureza", "<DESCRNAT>VENDAS</DESCRNAT><CODGRUPONAT>31901</CODGRUPONAT><TIPNAT>R</TIPNAT>", "<CODNAT>100</CODNAT>"));
			// Saved after 100, so the parent already exists when 101 is placed under it.
			callXml("CRUDServiceProvider.saveRecord", save("Natureza", "<DESCRNAT>BALCAO</DESCRNAT><CODGRUPONAT>31901</CODGRUPONAT><TIPNAT>R</TIPNAT>", "<CODNAT>101</CODNAT>"));
			assertEquals("100 2 S", value("SELECT CODNATPAI || ' ' || GRAU || ' ' || ANALITICA FROM TGFNAT WHERE CODNAT = 101"));
			// 100 now has child 101, so removing it is refused.
			assertEquals("Esse registro possui filhos, eles devem ser excluídos primeiro.",
					failXml("CRUDServiceProvider.removeRecord", remove("Natureza", "<CODNAT>100</CODNAT>")));
		} finally {
			sql("DELETE FROM TGFNAT WHERE CODNAT IN (100, 101)", "DELETE FROM TGFGNT WHERE CODGRUPONAT = 31901", "DELETE FROM TSIPAR WHERE CHAVE = 'mge.mascara.natureza'");
			// Cleared again so that later tests do not read the mask this test set.
			ParameterManagerFactory.getInstance().clearAllCaches();
		}
	}

	/** A title type's term, card and NFC-e payment fields follow its subtype; one used by titles is not removed. */
	@Test
	public void aTitleTypesFieldsFollowItsSubtype() throws Exception {
		try {
			// PRAZO 32768 is one above the allowed maximum of 32767, the largest Java short.
			assertEquals("Valores permitidos para o 'Prazo' de 0 a 32767.", failXml("CRUDServiceProvider.saveRecord",
					save("TipoTitulo", "<DESCRTIPTIT>BOLETO</DESCRTIPTIT><SUBTIPOVENDA>1</SUBTIPOVENDA><PRAZO>32768</PRAZO>", "<CODTIPTIT>31901</CODTIPTIT>")));
			// Subtype 7 requires the TEF payment form, which this save leaves out.
			assertTrue(failXml("CRUDServiceProvider.saveRecord", save("TipoTitulo", "<DESCRTIPTIT>CARTAO</DESCRTIPTIT><SUBTIPOVENDA>7</SUBTIPOVENDA>",
					"<CODTIPTIT>31901</CODTIPTIT>")).startsWith("Campo \"Forma de Pagamento TEF\" deve ser preenchido"));
			// TPAGNFCE 99 requires the (Outros) description field, which this save leaves out.
			assertTrue(failXml("CRUDServiceProvider.saveRecord", save("TipoTitulo", "<DESCRTIPTIT>OUTROS</DESCRTIPTIT><SUBTIPOVENDA>1</SUBTIPOVENDA><TPAGNFCE>99</TPAGNFCE>",
					"<CODTIPTIT>31901</CODTIPTIT>")).startsWith("O campo Descrição do Tipo de Pagto NFC-e/NF-e/CF-e (Outros) é obrigatório"));
			// an administrator partner belongs to card subtypes only
			callXml("CRUDServiceProvider.saveRecord", save("TipoTitulo", "<DESCRTIPTIT>BOLETO</DESCRTIPTIT><SUBTIPOVENDA>1</SUBTIPOVENDA><CODPARCTEF>5</CODPARCTEF>",
					"<CODTIPTIT>31901</CODTIPTIT>"));
			// Subtype 1 is not a card subtype, so the partner 5 that was sent is stored as 0.
			assertEquals(0, ((Number) value("SELECT CODPARCTEF FROM TGFTIT WHERE CODTIPTIT = 31901")).intValue());
			// A financial title that uses type 31901 makes the type in use, so its removal is
			// refused.
			sql("INSERT INTO TGFFIN (NUFIN, CODTIPTIT) VALUES (31901, 31901)");
			assertEquals("Este tipo de título já foi usado em títulos do Financeiro, não pode ser excluído.",
					failXml("CRUDServiceProvider.removeRecord", remove("TipoTitulo", "<CODTIPTIT>31901</CODTIPTIT>")));
		} finally {
			sql("DELETE FROM TGFFIN WHERE NUFIN = 31901", "DELETE FROM TGFTIT WHERE CODTIPTIT = 31901");
		}
	}

	/** A relationship's service order must exist; its attendant defaults to the user and its change date is stamped. */
	@Test
	public void aRelationshipsServiceOrderMustExistAndItsAttendantIsTheUser() throws Exception {
		try {
			// Service order 31901 is never seeded, so a relationship naming it is refused.
			assertEquals("A ordem de serviço informada não existe.", failXml("CRUDServiceProvider.saveRecord",
					save("Relacionamento", "<CODPARC>1</CODPARC><CODUSU>0</CODUSU><NUMOS>31901</NUMOS>", "<NUREL>31901</NUREL>")));
			// Saved with no NUMOS and no attendant sent.
			callXml("CRUDServiceProvider.saveRecord", save("Relacionamento", "<CODPARC>1</CODPARC><CODUSU>0</CODUSU>", "<NUREL>31901</NUREL>"));
			// Grouped by attendant, "0 1" means attendant 0, the CODUSU sent, and one row with
			// DTALTER set.
			assertEquals("0 1", value("SELECT CODATENDENTE || ' ' || COUNT(DTALTER) FROM Relacionamento WHERE NUREL = 31901 GROUP BY CODATENDENTE"));
			// A later save that sends only NUMOS for the stored relationship is checked as well.
			assertEquals("A ordem de serviço informada não existe.", failXml("CRUDServiceProvider.saveRecord",
					save("Relacionamento", "<NUMOS>31901</NUMOS>", "<NUREL>31901</NUREL>")));
		} finally {
			sql("DELETE FROM Relacionamento WHERE NUREL = 31901");
		}
	}

	/** A partner's CPF or CNPJ is required and checked; a partner that passes its rules ends at the application profile. */
	@Test
	public void aPartnersDocumentIsRequiredAndChecked() throws Exception {
		// Partner 31901 is seeded as person type F in city 31901 with no CGC_CPF.
		// mge.critica.inscricao.estadual is set to 0 before the saves.
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('mge.critica.inscricao.estadual', 0, 'I', 0)",
				"INSERT INTO TSICID (CODCID, NOMECID) VALUES (31901, 'CIDADE')",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC, TIPPESSOA, CLASSIFICMS, CODCID) VALUES (31901, 'CLIENTE', 'F', 'C', 31901)");
		// Clears the caches so the listeners read the parameter just merged.
		ParameterManagerFactory.getInstance().clearAllCaches();
		try {
			// A rename alone is refused, because the stored partner has no document.
			assertEquals("O CNPJ/CPF deve ser informado.", failXml("CRUDServiceProvider.saveRecord", save("Parceiro", "<NOMEPARC>CLIENTE A</NOMEPARC>", "<CODPARC>31901</CODPARC>")));
			// The two numbers differ only in their last digit: the first is expected to be
			// invalid, and the second to pass the document check and fail when the profile starts.
			assertEquals("CNPJ/CPF inválido.", failXml("CRUDServiceProvider.saveRecord", save("Parceiro", "<CGC_CPF>52998224724</CGC_CPF>", "<CODPARC>31901</CODPARC>")));
			assertEquals("Erro ao inicializar profile Meldaria", failXml("CRUDServiceProvider.saveRecord", save("Parceiro", "<CGC_CPF>52998224725</CGC_CPF>", "<CODPARC>31901</CODPARC>")));
		} finally {
			sql("DELETE FROM TGFPAR WHERE CODPARC = 31901", "DELETE FROM TSICID WHERE CODCID = 31901", "DELETE FROM TSIPAR WHERE CHAVE = 'mge.critica.inscricao.estadual'");
			// Cleared again so that later tests do not read this test's parameter.
			ParameterManagerFactory.getInstance().clearAllCaches();
		}
	}
}
