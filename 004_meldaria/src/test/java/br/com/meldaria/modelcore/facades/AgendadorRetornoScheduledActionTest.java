/*
 * Sets up bank-return schedules, layouts and titles in the database and files under the file
 * repository folder, runs the return scheduled action, and checks the folders, the moved files and
 * the logs. The first test checks only folder setup and the removal of temporary files. The second
 * defines a fixed-width layout, writes a file of one header and four detail lines, and checks the
 * history counts and the log entry each detail line leaves. Parameters it overrides are copied to
 * a side table first and put back in the finally block.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.parameter.client.ParameterManagerFactory;
import br.com.meldaria.test.JobTestCase;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/**
 * J31: each active return schedule gets its source and processed folders under the file repository, and the
 * temporary files a former run left there are removed before the files are read. An inactive schedule is not read.
 */
public class AgendadorRetornoScheduledActionTest extends JobTestCase {

	/**
	 * The four keys the second test overrides; the same list drives the backup, the delete and the
	 * restore.
	 */
	private static final String PARAMETROS = "'fin.top.default.para.baixa', 'dias.retroacao', 'dias.futuros', 'fin.usa.antecipacao.baixa'";

	@Test
	public void preparesTheFoldersOfEachActiveScheduleAndRemovesLeftoverTemporaryFiles() throws Exception {
		// The schedules' DIRARQ and DIRARQPROC paths are resolved under this base folder.
		File base = repository();
		File origem = new File(base, "retorno31101");
		origem.mkdirs();
		// An empty .tmp file left in the source folder, which the run must delete before reading.
		File sobra = new File(origem, "upload31101.tmp");
		sobra.createNewFile();
		// 31102 is inactive, so none of its folders may be created.
		sql("INSERT INTO AGENDADORRETORNOBANCARIO (CODIGO, ATIVA, CODIGOLAYOUT, DIRARQ, DIRARQPROC) VALUES (31101, 'S', 31101, 'retorno31101', 'retorno31101/lidos')",
				"INSERT INTO AGENDADORRETORNOBANCARIO (CODIGO, ATIVA, CODIGOLAYOUT, DIRARQ, DIRARQPROC) VALUES (31102, 'N', 31101, 'retorno31102', 'retorno31102/lidos')");
		ApplicationServer.runScheduledAction(AgendadorRetornoScheduledAction.class.getName(), "31101");
		assertFalse(sobra.exists());
		// The processed folder is created even though nothing is left to read.
		assertTrue(new File(base, "retorno31101/lidos").isDirectory());
		assertFalse(new File(base, "retorno31102").exists());
	}

	/**
	 * A return file of a header and two detail lines, read by the layout's identifiers: the file moves to the processed
	 * folder, its history counts its lines, a line whose occurrence the layout does not know is logged as not processed
	 * under the file's log number, a rejected entry is logged with the reasons of its codes, and the settlement of the
	 * title of a settling occurrence ends at the base's registration and company licence check that each title save runs
	 * first, which its line logs as a settlement error; with settlement advances in use, a title of an advance is not
	 * settled on its own.
	 */
	@Test
	public void processesTheFileOfAnActiveScheduleAndLogsItsOccurrencesAndTheSettlementEndingAtTheLicenceCheck() throws Exception {
		File base = repository();
		File origem = new File(base, "retorno31103");
		origem.mkdirs();
		Files.write(new File(origem, "ret31103.txt").toPath(), Arrays.asList(
				"0HEADER",
				"10000031103060000000010000202402011234000000001000000000000000000000000000000202402010031103",
				"10000031103990000000010000202402011234000000001000000000000000000000000000000202402010031103",
				"1000003110303000000001000020240201123400000000100000000000000000000000000000020240201003110308",
				"10000031106060000000010000202402011234000000001000000000000000000000000000000202402010031103"));
		// Layout 31103 is the root, 31104 the header and 31105 the analytic detail, told apart by
		// TIPOREG 0 or 1 in position 1. Occurrence 03 rejects without settling and explains code
		// 08; occurrence 06 settles and logs. Title 31106 belongs to advance 31107. The four
		// parameters are saved to TSIPAR_J31 before the merges set the default operation type to
		// 31103 and turn settlement advances on.
		sql("INSERT INTO TSIRET (CODIGO, CODPAI, GRAU, TITULO, ANALITICO, ATIVO) VALUES (31103, -999999999, 1, 'Retorno 31103', 'N', 'S')",
				"INSERT INTO TSIRET (CODIGO, CODPAI, GRAU, TITULO, ANALITICO, ATIVO) VALUES (31104, 31103, 2, 'Header', 'N', 'S')",
				"INSERT INTO TSIRET (CODIGO, CODPAI, GRAU, TITULO, ANALITICO, ATIVO) VALUES (31105, 31104, 3, 'Detalhe', 'S', 'S')",
				"INSERT INTO TSIIRT (CODIGO, SEQUENCIA, NOME, IDVALOR, POSINI, POSFIM, IDLINHA) VALUES (31104, 1, 'TIPOREG', '0', 1, 1, 'S')",
				"INSERT INTO TSIIRT (CODIGO, SEQUENCIA, NOME, IDVALOR, POSINI, POSFIM, IDLINHA) VALUES (31105, 1, 'TIPOREG', '1', 1, 1, 'S')",
				"INSERT INTO TSIIRT (CODIGO, SEQUENCIA, NOME, POSINI, POSFIM, IDLINHA) VALUES (31105, 2, 'NUFIN', 2, 11, 'N')",
				"INSERT INTO TSIIRT (CODIGO, SEQUENCIA, NOME, POSINI, POSFIM, IDLINHA) VALUES (31105, 3, 'OCORRENCIA', 12, 13, 'N')",
				"INSERT INTO TSIIRT (CODIGO, SEQUENCIA, NOME, POSINI, POSFIM, IDLINHA) VALUES (31105, 4, 'VALORBAIXA', 14, 26, 'N')",
				"INSERT INTO TSIIRT (CODIGO, SEQUENCIA, NOME, POSINI, POSFIM, IDLINHA) VALUES (31105, 5, 'DATABAIXAYYYYMMDD', 27, 34, 'N')",
				"INSERT INTO TSIIRT (CODIGO, SEQUENCIA, NOME, POSINI, POSFIM, IDLINHA) VALUES (31105, 6, 'AGENCIA', 35, 38, 'N')",
				"INSERT INTO TSIIRT (CODIGO, SEQUENCIA, NOME, POSINI, POSFIM, IDLINHA) VALUES (31105, 7, 'VALORTITULO', 39, 51, 'N')",
				"INSERT INTO TSIIRT (CODIGO, SEQUENCIA, NOME, POSINI, POSFIM, IDLINHA) VALUES (31105, 8, 'VALORJUROS', 52, 64, 'N')",
				"INSERT INTO TSIIRT (CODIGO, SEQUENCIA, NOME, POSINI, POSFIM, IDLINHA) VALUES (31105, 9, 'VALORDESCONTOS', 65, 77, 'N')",
				"INSERT INTO TSIIRT (CODIGO, SEQUENCIA, NOME, POSINI, POSFIM, IDLINHA) VALUES (31105, 10, 'DATACREDITOYYYYMMDD', 78, 85, 'N')",
				"INSERT INTO TSIIRT (CODIGO, SEQUENCIA, NOME, POSINI, POSFIM, IDLINHA) VALUES (31105, 11, 'CONTA', 86, 92, 'N')",
				"INSERT INTO TSIIRT (CODIGO, SEQUENCIA, NOME, POSINI, POSFIM, IDLINHA) VALUES (31105, 12, 'ERRO1', 93, 94, 'N')",
				"INSERT INTO TSIOBC (CODIGO, SEQUENCIA, CODOCORRENCIA, DESCRICAO, BAIXAR, TRATAROCORRENCIA) VALUES (31105, 3, '03', 'ENTRADA REJEITADA', 'N', 'S')",
				"INSERT INTO TGFREJ (CODIGO, SEQUENCIA, CODOCORRENCIA, CODREJ, DESCRREJ) VALUES (31105, 3, '03', '08', 'NOSSO NUMERO INVALIDO')",
				"INSERT INTO HISTORICOBANCARIO (CODLANC, DESCRLANCBCO, TIPLANC) VALUES (31103, 'Baixa por retorno', 1)",
				"INSERT INTO TGFEMP (CODEMP, CODLANCBCOREC) VALUES (31103, 31103)",
				"INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA, RAZAOSOCIAL) VALUES (31103, 'EMPRESA 31103', 'EMPRESA 31103 LTDA')",
				"INSERT INTO TSIBCO (CODBCO, NOMEBCO) VALUES (31103, 'BANCO 31103')",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC, RAZAOSOCIAL) VALUES (31103, 'CLIENTE 31103', 'CLIENTE 31103 LTDA')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, DESCROPER, TIPMOV, ATIVO) VALUES (31103, DATE '2020-01-01', 'BAIXA POR RETORNO', 'F', 'S')",
				"INSERT INTO TSICTA (CODCTABCOINT, DESCRICAO, CODEMP, CODBCO, CODAGE, CODCTABCO, ATIVA, CODMOEDA) VALUES (31103, 'Conta 31103', 31103, 31103, '1234', '31103', 'S', 0)",
				"INSERT INTO TSIOBC (CODIGO, SEQUENCIA, CODOCORRENCIA, DESCRICAO, BAIXAR, REGISTRARLOG) VALUES (31105, 3, '06', 'LIQUIDACAO', 'S', 'S')",
				"MERGE INTO TGFTIT (CODTIPTIT, ATIVO) KEY (CODTIPTIT) VALUES (31103, 'S')",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, CODPARC, DTNEG, DTVENC, VLRDESDOB, RECDESP, NOSSONUM, CODTIPTIT, CODMOEDA, CODBCO, CODCTABCOINT, TIPJURO, TIPMULTA) "
						+ "VALUES (31103, 31103, 31103, DATE '2024-01-01', DATE '2024-02-28', 100, 1, '0000031103', 31103, 0, 31103, 31103, '1', '1')",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, CODPARC, DTNEG, DTVENC, VLRDESDOB, RECDESP, NOSSONUM, CODTIPTIT, CODMOEDA, CODBCO, CODCTABCOINT, TIPJURO, TIPMULTA) "
						+ "VALUES (31106, 31103, 31103, DATE '2024-01-01', DATE '2024-02-28', 100, 1, '0000031106', 31103, 0, 31103, 31103, '1', '1')",
				"INSERT INTO ADIANTAMENTOBAIXAFINANCEIRO (NUANTECIPA, NUFIN, VLRTAXA) VALUES (31107, 31106, 2)",
				"CREATE TABLE TSIPAR_J31 AS SELECT * FROM TSIPAR WHERE CODUSU = 0 AND CHAVE IN (" + PARAMETROS + ")",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('fin.top.default.para.baixa', 0, 'I', 31103)",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('dias.retroacao', 0, 'I', 99999)",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('dias.futuros', 0, 'I', 99999)",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) KEY (CHAVE, CODUSU) VALUES ('fin.usa.antecipacao.baixa', 0, 'L', 'S')",
				"INSERT INTO AGENDADORRETORNOBANCARIO (CODIGO, ATIVA, CODIGOLAYOUT, DIRARQ, DIRARQPROC) VALUES (31103, 'S', 31103, 'retorno31103', 'retorno31103/lidos')");
		// Currency 0 is added only when absent, and the flag makes sure only a row this test added
		// is removed.
		boolean semReal = ((Number) value("SELECT COUNT(1) FROM TSIMOE WHERE CODMOEDA = 0")).intValue() == 0;
		if (semReal) {
			sql("INSERT INTO TSIMOE (CODMOEDA, NOMEMOEDA) VALUES (0, 'REAL')");
		}
		try {
			ApplicationServer.runScheduledAction(AgendadorRetornoScheduledAction.class.getName(), "31103");
			assertTrue(new File(base, "retorno31103/lidos/ret31103.txt").isFile());
			// The file and processed counts are joined as "file:processed": five lines read, four
			// processed.
			assertEquals("5:4", value("SELECT QTDLINNHASARQ || ':' || QTDLINNHASPROC FROM TGFHRT WHERE CODRET = 31103"));
			assertEquals(1L, value("SELECT COUNT(1) FROM TSIOBCLOG L WHERE L.NROLINHA = 3 AND L.NUFIN = 31103 AND L.CODMSGERRO = 9"
					+ " AND L.NUOBCLOG = (SELECT H.NUOBCLOG FROM TGFHRT H WHERE H.CODRET = 31103)"));
			String rejeicao = (String) value("SELECT OBSERVACAO FROM TSIOBCLOG WHERE NROLINHA = 4 AND CODMSGERRO = 6");
			// The rejection reason is written as the code, a hyphen and the description.
			assertTrue(rejeicao, rejeicao.contains("08-NOSSO NUMERO INVALIDO"));
			String baixa = (String) value("SELECT OBSERVACAO FROM TSIOBCLOG WHERE NROLINHA = 2 AND NUFIN = 31103 AND CODMSGERRO = 35");
			// The settling line reaches the title save and fails at the profile setup; the log
			// entry starts with ERRO NA BAIXA.
			assertTrue(baixa, baixa.startsWith("ERRO NA BAIXA") && baixa.contains("Erro ao inicializar profile Meldaria"));
			String adiantado = (String) value("SELECT OBSERVACAO FROM TSIOBCLOG WHERE NROLINHA = 5 AND NUFIN = 31106 AND CODMSGERRO = 35");
			// With advances in use, title 31106 is refused because advance 31107 holds it.
			assertTrue(adiantado, adiantado.contains("pertence a Antecipação de Baixa número  31107"));
		} finally {
			// Log rows go first because their subquery needs the TGFHRT rows that are deleted
			// next; the parameters are deleted, reinserted from the side table, and the side table
			// is dropped last.
			sql("DELETE FROM TSIOBCLOG WHERE NUOBCLOG IN (SELECT NUOBCLOG FROM TGFHRT WHERE CODRET = 31103)", "DELETE FROM TGFHRT WHERE CODRET = 31103",
					"DELETE FROM TGFMBC WHERE CODCTABCOINT = 31103", "DELETE FROM TGFFIN WHERE NUFIN IN (31103, 31106)", "DELETE FROM ADIANTAMENTOBAIXAFINANCEIRO WHERE NUANTECIPA = 31107", "DELETE FROM TGFTIT WHERE CODTIPTIT = 31103",
					"DELETE FROM TSICTA WHERE CODCTABCOINT = 31103", "DELETE FROM TGFTOP WHERE CODTIPOPER = 31103", "DELETE FROM TGFPAR WHERE CODPARC = 31103",
					"DELETE FROM TSIBCO WHERE CODBCO = 31103", "DELETE FROM TSIEMP WHERE CODEMP = 31103", "DELETE FROM TGFEMP WHERE CODEMP = 31103",
					"DELETE FROM HISTORICOBANCARIO WHERE CODLANC = 31103", "DELETE FROM TGFREJ WHERE CODIGO = 31105", "DELETE FROM TSIOBC WHERE CODIGO = 31105",
					"DELETE FROM TSIIRT WHERE CODIGO IN (31104, 31105)", "DELETE FROM TSIRET WHERE CODIGO BETWEEN 31103 AND 31105",
					"DELETE FROM AGENDADORRETORNOBANCARIO WHERE CODIGO = 31103", "DELETE FROM TSIPAR WHERE CODUSU = 0 AND CHAVE IN (" + PARAMETROS + ")",
					"INSERT INTO TSIPAR SELECT * FROM TSIPAR_J31", "DROP TABLE TSIPAR_J31");
			// Cleared after the restore so cached copies of the overridden parameters are not
			// reused.
			ParameterManagerFactory.getInstance().clearAllCaches();
			if (semReal) {
				sql("DELETE FROM TSIMOE WHERE CODMOEDA = 0");
			}
		}
	}
}
