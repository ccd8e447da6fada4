/*
 * Runs as a scheduled action that sends number-discard requests for TGFINUJ rows whose STATUSPROC
 * is "A". onTime loads those rows and claims them in one transaction by moving them to "D". It
 * then handles each row in its own transaction: tratarInutilizacaoDocumento checks the row's
 * fields, runs the three validarTGF* queries and calls the NF-e or CT-e helper by model code, and
 * gravarStatusProcessamento saves the final status and message. Any exception for a row turns into
 * status "B", and paramDebugJobInuDoc, reread at the start of each run, decides whether
 * printFromDebug writes anything.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.ServicosNFeHelper;
import br.com.meldaria.modelcore.comercial.nfe.ServicosCTeHelper;
import br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

public class InutilizacaoDocumentoScheduleAction implements ScheduledAction {
	/**
	 * Nome do Job.
	 */
	private static final String JOB_INUTILIZACAO_NAME = "InutilizacaoDocumentoJob";

	/**
	 * Status Proc "A". Inutilização a enviar.
	 */
	private final String ENVIAR_INUTILIZACAO = "A";
	/**
	 * Status Proc "B". Inutilização descartada.
	 */
	private final String INUTILIZACAO_DESCARTADA = "B";
	/**
	 * Status Proc "C". Não inutilizar.
	 */
	private final String NAO_INUTILIZAR = "C";
	/**
	 * Status Proc "D". Inutilização sendo enviada pelo job.
	 */
	private final String EM_PROCESSO_DE_ENVIO = "D";
	/**
	 * Status Proc "E". Inutilização rejeitada pela SEFAZ.
	 */
	private final String COM_ERRO_NA_INUTILIZACAO = "E";

	/**
	 * Status Proc "F". Inutilização homologada (cStat = 102).
	 */
	private final String INUTILIZACAO_HOMOLOGADA = "F";

	/**
	 * Reread from a parameter at the start of each onTime. If that lookup throws, the previous
	 * run's value (initially false) stays, and both printFromDebug overloads are silent while it
	 * is false.
	 */
	private boolean paramDebugJobInuDoc = false;

	@Override
	public void onTime(final ScheduledActionContext ctx) {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();
		NativeSql sqlINUJ = null;
		ResultSet rsINUJ = null;
		Collection<DynamicVO> listaInuDocVO = null;
		try {
			// Read before any other step so the rest of this run logs according to the current
			// parameter value.
			paramDebugJobInuDoc = MGECoreParameter.getParameterAsBoolean("mge.debug.job.inutilizacao.documento");
			sqlINUJ = new NativeSql(jdbc);
			sqlINUJ.appendSql("SELECT * FROM TGFINUJ WHERE STATUSPROC = :STATUSPROC");
			sqlINUJ.setNamedParameter("STATUSPROC", ENVIAR_INUTILIZACAO);
			// Rows become VOs of entity TarefaInutilizacaoDocumento, the same entity name
			// gravarStatusProcessamento later saves them under.
			listaInuDocVO = sqlINUJ.asVOCollection("TarefaInutilizacaoDocumento");
		} catch (Exception e) {
			printFromDebug(e);
			JdbcUtils.closeResultSet(rsINUJ);
			NativeSql.releaseResources(sqlINUJ);
		}
		// Null means the query threw and the error was already logged; empty means nothing is
		// pending. Either way the run ends before opening a session.
		if (listaInuDocVO == null) {
			return;
		} else if (listaInuDocVO.isEmpty()) {
			printFromDebug("Não foram encontrados documentos para inutilizar.");
			return;
		}
		// Collects every loaded NUNOTA so all pending rows can be claimed by a single UPDATE.
		List<BigDecimal> nunotasList = new ArrayList<BigDecimal>();
		for (DynamicVO inuDocVO : listaInuDocVO) {
			nunotasList.add(inuDocVO.asBigDecimal("NUNOTA"));
		}

		// An AtomicBoolean is used because the anonymous TXBlock can only write to an effectively
		// final local. It stays false if the claim throws, and that stops the run.
		final AtomicBoolean emProcessamento = new AtomicBoolean(false);
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {
				NativeSql queUpdTGFINUJ = null;

				@Override
				public void doWithTx() throws Exception {
					EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
					JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();
					jdbc.openSession();
					try {
						queUpdTGFINUJ = new NativeSql(jdbc);
						// buildINClause emits one placeholder per NUNOTA; for example, three
						// pending rows give three. Parameters bind in order: the new status "D",
						// the NUNOTA list, then the old status "A". The old-status guard moves
						// only rows that are still pending.
						queUpdTGFINUJ.appendSql("UPDATE TGFINUJ SET STATUSPROC = ? WHERE " + SQLUtils.buildINClause("NUNOTA", nunotasList.size()) + " AND STATUSPROC = ?");
						queUpdTGFINUJ.addParameter(EM_PROCESSO_DE_ENVIO);
						queUpdTGFINUJ.addParameter(nunotasList);
						queUpdTGFINUJ.addParameter(ENVIAR_INUTILIZACAO);
						queUpdTGFINUJ.executeUpdate();
						// Set once executeUpdate returns, whatever number of rows it changed.
						emProcessamento.set(true);
					} catch (Exception e) {
						// The return inside catch ends doWithTx without rethrowing, so execWithTX
						// sees a normal end while emProcessamento stays false.
						printFromDebug(e);
						return;
					} finally {
						NativeSql.releaseResources(queUpdTGFINUJ);
					}
				}
			});
		} catch (Exception e) {
			printFromDebug(e);
		} finally {
			JapeSession.close(hnd);
		}

		// Boolean.valueOf(false) returns the canonical Boolean.FALSE, so this identity test is
		// true exactly when the claim did not complete.
		if (Boolean.valueOf(emProcessamento.get()) == Boolean.FALSE) {
			return;
		}
		printFromDebug("Início do processamento dos documentos para inutilização.");
		// Iterates the list from the first query. Each row gets its own session and transaction,
		// so one row's failure does not stop the others.
		for (final DynamicVO inuDocVO : listaInuDocVO) {
			hnd = null;
			try {
				hnd = JapeSession.open();
				hnd.execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
						final JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();
						jdbc.openSession();
						try {
							tratarInutilizacaoDocumento(inuDocVO, dwfEntityFacade, jdbc);
						} catch (Exception e) {
							// Catching here keeps the exception inside doWithTx, so the
							// transaction ends normally and this "B" status save is part of it.
							// The message is "Inutilização descartada. " followed by the exception
							// message.
							gravarStatusProcessamento(inuDocVO, dwfEntityFacade, INUTILIZACAO_DESCARTADA, "Inutilização descartada. " + e.getMessage());
						}
					}
				});
			} catch (Exception e) {
				// Only failures in opening the session or running the transaction land here; the
				// row's stored status is not touched.
				printFromDebug(e);
			} finally {
				JapeSession.close(hnd);
			}
		} // fim do for
		printFromDebug("Fim do processamento dos documentos para inutilização.");
	}

	/**
	 * Grava Status Processamento.
	 * 
	 * @param inuDocVO VO do TGFINUJ.
	 * @param dwf Facade.
	 * @param statusProc Status Processamento.
	 * @param ocorrencia Ocorrência Processamento.
	 */
	private void gravarStatusProcessamento(DynamicVO inuDocVO, EntityFacade dwf, String statusProc, String ocorrencia) {
		// Updates the VO in place and saves it. Failures are only logged and never rethrown, so
		// the caller continues and the stored status stays as it was.
		try {
			inuDocVO.setProperty("STATUSPROC", statusProc);
			inuDocVO.setProperty("OCORRENCIA", ocorrencia);
			dwf.saveEntity("TarefaInutilizacaoDocumento", (EntityVO) inuDocVO);
		} catch (Exception e) {
			// NUNOTA is read with the OrZero variant so the message can still be built when the
			// field is absent.
			printFromDebug(String.format("NUNOTA (%d). Erro ao tentar atualizar para o Status ('%s') e para Ocorrência ('%s').", inuDocVO.asBigDecimalOrZero("NUNOTA").intValue(), statusProc, ocorrencia));
			printFromDebug(e);
		}
	}

	/**
	 * Chama o serviço de inutilização de documentos a SEFAZ.
	 * 
	 * @param inuDocVO VO do JOB TGFINUJ.
	 * @param dwf Facade.
	 * @param jdbc JdbcWrapper.
	 * @throws Exception Se ocorrer algum erro.
	 */
	private void tratarInutilizacaoDocumento(DynamicVO inuDocVO, EntityFacade dwf, JdbcWrapper jdbc) throws Exception {
		String novoStatusProc = null;
		// The company preference is reached through the CabecalhoNotaExcluida, Empresa,
		// EmpresaFinanceiro path. Only "S" allows sending; null or any other value throws
		// CORE_E06868.
		String envInutNotaExc = inuDocVO.asString("CabecalhoNotaExcluida.Empresa.EmpresaFinanceiro." + "ENVINUTNOTAEXC");
		if (!"S".equals(envInutNotaExc)) {
			throw (Exception) SKError.registry(
					TSLevel.ERROR,
					"CORE_E06868",
					new Exception("Empresa não está configurada para 'Enviar inutilização de numeração na exclusão" + " da nota (NF-e/NFC-e/CT-e)'. " + "Verifique as preferências da empresa."));
		}
		// The row's own justification wins; the company default JUSINUTNOTAEXC is used only when
		// it is empty, and CORE_E06869 is thrown if both are empty.
		String justificativa = inuDocVO.asString("JUSTIFICATIVA");
		if (StringUtils.isEmpty(justificativa)) {
			justificativa = inuDocVO.asString("CabecalhoNotaExcluida.Empresa.EmpresaFinanceiro." + "JUSINUTNOTAEXC");
			if (StringUtils.isEmpty(justificativa)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06869", new Exception("Justificativa para inutilização do documento não foi informada. " + "Verifique as preferências da empresa."));
			}
		}
		// Required fields are checked in this order, and the first failure throws its own error
		// code. The OrZero reads turn missing numbers into zero, so they fail the
		// greater-than-zero test.
		BigDecimal nuNota = inuDocVO.asBigDecimalOrZero("NUNOTA");
		if (nuNota.compareTo(BigDecimal.ZERO) <= 0) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06870", new Exception("Número Único do documento está inválido."));
		}
		BigDecimal numNota = inuDocVO.asBigDecimalOrZero("NUMNOTA");
		if (numNota.compareTo(BigDecimal.ZERO) <= 0) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06871", new Exception("Número do documento está inválido."));
		}
		Timestamp dtNeg = inuDocVO.asTimestamp("DTNEG");
		if (dtNeg == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06872", new Exception("Data do documento está inválida."));
		}
		String serienota = inuDocVO.asString("SERIENOTA");
		// The series must be non-empty and numeric; for example, "1" passes and "A1" fails with
		// CORE_E06873.
		if (StringUtils.isEmpty(serienota) || !StringUtils.isNumeric(serienota)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06873", new Exception("Série do Documento está inválida."));
		}
		BigDecimal codModDoc = inuDocVO.asBigDecimalOrZero("CODMODDOC");
		if (codModDoc.compareTo(BigDecimal.ZERO) <= 0) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06874", new Exception("Modelo do documento está inválido."));
		}
		BigDecimal codemp = inuDocVO.asBigDecimalOrZero("CODEMP");
		if (codemp.compareTo(BigDecimal.ZERO) <= 0) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06875", new Exception("Empresa do documento está inválida."));
		}

		// These queries must run after the checks above, because they call getTime on DTNEG
		// without a null check of their own.
		validarTGFINU(inuDocVO, jdbc);
		validarTGFCAB(inuDocVO, jdbc);
		validarTGFCAN(inuDocVO, jdbc);

		ServicosNFeHelper.InutilizaNFE inutilizacaoNFE = new ServicosNFeHelper.InutilizaNFE();
		inutilizacaoNFE.setCodEmp(codemp);
		// Start and end are both numNota, so each request covers exactly one number.
		inutilizacaoNFE.setNuIni(numNota);
		inutilizacaoNFE.setNuFin(numNota);
		inutilizacaoNFE.setModelo(codModDoc.toString());
		inutilizacaoNFE.setSerieNota(serienota);
		inutilizacaoNFE.setDataMov(dtNeg);
		// The justification is passed through ComercialNFEUtils.trocaCaracterPorEspaco before it
		// is sent.
		inutilizacaoNFE.setJustificativa(ComercialNFEUtils.trocaCaracterPorEspaco(justificativa));

		int codigoInutilizacaoResposta = 0;
		// Models 55 and 65 go to ServicosNFeHelper2 and model 57 goes to ServicosCTeHelper. Any
		// other model gets status "B" with no service call. For either helper, only response code
		// 102 maps to "F" and every other code maps to "E".
		if ((codModDoc.intValue() == 55) || (codModDoc.intValue() == 65)) {
			ServicosNFeHelper2 nfeHelper = ServicosNFeHelper2.build();
			nfeHelper.inutilizarNumeracaoNFe(inutilizacaoNFE);
			codigoInutilizacaoResposta = nfeHelper.getcStatusInutilizacao();
			if (codigoInutilizacaoResposta == 102) {
				novoStatusProc = INUTILIZACAO_HOMOLOGADA;
			} else {
				novoStatusProc = COM_ERRO_NA_INUTILIZACAO;
			}
		} else if (codModDoc.intValue() == 57) {
			ServicosCTeHelper cteHelper = new ServicosCTeHelper();
			cteHelper.inutilizarNumeracao(inutilizacaoNFE);
			codigoInutilizacaoResposta = cteHelper.getcStatusInutilizacao();
			if (codigoInutilizacaoResposta == 102) {
				novoStatusProc = INUTILIZACAO_HOMOLOGADA;
			} else {
				novoStatusProc = COM_ERRO_NA_INUTILIZACAO;
			}
		} else {
			novoStatusProc = INUTILIZACAO_DESCARTADA;
		}

		// Example: model 55 answered with 217 becomes "E" with the message "Código da resposta da
		// SEFAZ: (217) -> Inutilização de número rejeitada."; the same model answered with 102
		// becomes "F".
		String mensagem = null;
		if (INUTILIZACAO_DESCARTADA.equals(novoStatusProc)) {
			mensagem = "Inutilização descartada. Não foi possível realizar a inutilização do número para esse modelo de documento.";
			gravarStatusProcessamento(inuDocVO, dwf, INUTILIZACAO_DESCARTADA, mensagem);
		} else {
			mensagem = String.format("Código da resposta da SEFAZ: (%d)", codigoInutilizacaoResposta);
			if (INUTILIZACAO_HOMOLOGADA.equals(novoStatusProc)) {
				mensagem = mensagem + " -> Inutilização de número homologada.";
				gravarStatusProcessamento(inuDocVO, dwf, INUTILIZACAO_HOMOLOGADA, mensagem);
			} else {
				mensagem = mensagem + " -> Inutilização de número rejeitada.";
				gravarStatusProcessamento(inuDocVO, dwf, COM_ERRO_NA_INUTILIZACAO, mensagem);
			}
		}
	}

	/**
	 * Valida se não existe a nota inutilizada com a chave que está no VO.
	 * 
	 * @param inuDocVO Registro do job de inutilizações a ser processado.
	 * @param jdbc JdbcWrapper.
	 * @throws Exception Se ocorrer algum erro.
	 */
	private void validarTGFINU(DynamicVO inuDocVO, JdbcWrapper jdbc) throws Exception {
		// Throws CORE_E06876 when any TGFINU row matches the number, company, series and model
		// with DTMOV at or after the limit date.
		NativeSql sql = null;
		ResultSet rset = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT 1\n");
			sql.appendSql("FROM TGFINU\n");
			sql.appendSql("WHERE NUMNOTA = :NUMNOTA\n");
			sql.appendSql("AND CODEMP = :CODEMP\n");
			sql.appendSql("AND SERIENOTA = :SERIENOTA\n");
			sql.appendSql("AND DTMOV >= :DTLIMITE\n");
			sql.appendSql("AND CODMODDOC = :CODMODDOC\n");
			sql.setNamedParameter("NUMNOTA", inuDocVO.asBigDecimal("NUMNOTA"));
			sql.setNamedParameter("CODEMP", inuDocVO.asBigDecimal("CODEMP"));
			sql.setNamedParameter("SERIENOTA", inuDocVO.asString("SERIENOTA"));
			// The limit is TimeUtils.add applied to DTNEG's milliseconds with -3 and 2; all three
			// validation queries compute it the same way.
			sql.setNamedParameter("DTLIMITE", new Timestamp(TimeUtils.add(inuDocVO.asTimestamp("DTNEG").getTime(), -3, 2)));
			sql.setNamedParameter("CODMODDOC", inuDocVO.asBigDecimal("CODMODDOC"));
			rset = sql.executeQuery();
			if (rset.next()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06876", new Exception("Já existe um documento inutilizado (TGFINU) com os mesmos valores dos campos que formam a chave."));
			}
		} finally {
			// Runs even when the throw above fires, so the result set and statement are released
			// on both paths.
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(sql);
		}
	}

	/**
	 * Valida se não existe o cabeçalho da nota com a chave que está no VO.
	 * 
	 * @param inuDocVO Registro do job de inutilizações a ser processado.
	 * @param jdbc JdbcWrapper.
	 * @throws Exception Se ocorrer algum erro.
	 */
	private void validarTGFCAB(DynamicVO inuDocVO, JdbcWrapper jdbc) throws Exception {
		// The model code comes from the TGFTOP version the header points to, joined by CODTIPOPER
		// and DHALTER = DHTIPOPER. Any match throws CORE_E06195.
		NativeSql sql = null;
		ResultSet rset = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT 1\n");
			sql.appendSql("FROM TGFCAB CAB, TGFTOP TPO\n");
			sql.appendSql("WHERE TPO.CODTIPOPER = CAB.CODTIPOPER\n");
			sql.appendSql("AND TPO.DHALTER = CAB.DHTIPOPER\n");
			sql.appendSql("AND CAB.NUMNOTA = :NUMNOTA\n");
			sql.appendSql("AND CAB.CODEMP = :CODEMP\n");
			sql.appendSql("AND CAB.SERIENOTA = :SERIENOTA\n");
			sql.appendSql("AND CAB.DTNEG >= :DTLIMITE\n");
			sql.appendSql("AND TPO.CODMODDOC = :CODMODDOC\n");
			sql.setNamedParameter("NUMNOTA", inuDocVO.asBigDecimal("NUMNOTA"));
			sql.setNamedParameter("CODEMP", inuDocVO.asBigDecimal("CODEMP"));
			sql.setNamedParameter("SERIENOTA", inuDocVO.asString("SERIENOTA"));
			sql.setNamedParameter("DTLIMITE", new Timestamp(TimeUtils.add(inuDocVO.asTimestamp("DTNEG").getTime(), -3, 2)));
			sql.setNamedParameter("CODMODDOC", inuDocVO.asBigDecimal("CODMODDOC"));
			rset = sql.executeQuery();
			if (rset.next()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06195", new Exception("Existe um Cabecalho de Nota (TGFCAB) com os mesmos valores dos campos que formam a chave."));
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(sql);
		}
	}

	/**
	 * Valida se não existe o cabeçalho cancelado da nota com a chave que está no VO.
	 * 
	 * @param inuDocVO Registro do job de inutilizações a ser processado.
	 * @param jdbc JdbcWrapper.
	 * @throws Exception Se ocorrer algum erro.
	 */
	private void validarTGFCAN(DynamicVO inuDocVO, JdbcWrapper jdbc) throws Exception {
		// Same key and date limit as the other two checks, applied to TGFCAN; any match throws
		// CORE_E06196.
		NativeSql sql = null;
		ResultSet rset = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT 1\n");
			sql.appendSql("FROM TGFCAN\n");
			sql.appendSql("WHERE NUMNOTA = :NUMNOTA\n");
			sql.appendSql("AND CODEMP = :CODEMP\n");
			sql.appendSql("AND SERIENOTA = :SERIENOTA\n");
			sql.appendSql("AND DTNEG >= :DTLIMITE\n");
			sql.appendSql("AND CODMODDOC = :CODMODDOC\n");
			sql.setNamedParameter("NUMNOTA", inuDocVO.asBigDecimal("NUMNOTA"));
			sql.setNamedParameter("CODEMP", inuDocVO.asBigDecimal("CODEMP"));
			sql.setNamedParameter("SERIENOTA", inuDocVO.asString("SERIENOTA"));
			sql.setNamedParameter("DTLIMITE", new Timestamp(TimeUtils.add(inuDocVO.asTimestamp("DTNEG").getTime(), -3, 2)));
			sql.setNamedParameter("CODMODDOC", inuDocVO.asBigDecimal("CODMODDOC"));
			rset = sql.executeQuery();
			if (rset.next()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06196", new Exception("Existe um Cabecalho cancelado (TGFCAN) com os mesmos valores dos campos que formam a chave."));
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(sql);
		}
	}

	/**
	 * Imprime a mensagem do parâmetro, caso exista a permissão para imprimir no System.out.
	 */
	private void printFromDebug(String message) {
		if (paramDebugJobInuDoc) {
			// Writes lines shaped as "[InutilizacaoDocumentoJob:<date and time>] -> message" to
			// System.out.
			System.out.println(String.format("[%s:%s] -> %s", JOB_INUTILIZACAO_NAME, TimeUtils.formataDDMMYYYYHHMMSS(TimeUtils.getNow()), message));
		}
	}

	/**
	 * Imprime a exceção no System.err do throwable parâmetro, caso exista a permissão para imprimir.
	 */
	private void printFromDebug(Throwable throwable) {
		if (paramDebugJobInuDoc) {
			// Writes the throwable's message to System.err in the same prefixed format, then
			// prints its stack trace.
			System.err.println(String.format("[%s:%s] -> %s", JOB_INUTILIZACAO_NAME, TimeUtils.formataDDMMYYYYHHMMSS(TimeUtils.getNow()), throwable.getMessage()));
			throwable.printStackTrace();
		}
	}
}
