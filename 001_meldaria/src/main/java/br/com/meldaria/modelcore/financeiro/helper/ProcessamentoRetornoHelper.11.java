package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.dao.TXLock;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.input.BOMInputStream;

public class ProcessamentoRetornoHelper {

	private EntityFacade dwfEntityFacade;
	private Collection<LogEntry> logEntryList;
	
	private Map<String, String> mapDeCampos;
	
	private String paramStrCodRegTrans;
	private String nomeArquivo;
	
	private boolean isFebraban;
	private boolean isPrevia;
	private boolean utilizaCorrespondenteBancario;
	private boolean possuiTabelaCorrespondenteBancario;
	private boolean possuiErro = false;
	private boolean isBaixaPolic = false;
	
	private BigDecimal paramCodTipTitBaixa;
	private BigDecimal paramCodTipTitPendBaixa;
	
	private BigDecimal codLayoutInformadoUsuario;
	private BigDecimal codLayoutHeader;
	
	private BigDecimal[] listaSegmentos;

	private int totalSegmentos;

	private Map<BigDecimal, TituloCorrespondenteBancario> mapTitulosCorrespondenteBancario;

	private boolean ehConciliacaoExtratoBancario;
	private BigDecimal numeroImportacaoExtratoBancario;

	private int qtdProcCall;
	private int qtdOcorrencias;
	private int qtdLinhasCarregadas;
	private int nroLinhasArquivo;
	private int nroLinhasProcessadas;
	private int nroLinhasProcComSucesso;
	private int nroLinhasProcComErro;
	private Timestamp dtProcessamento;

	private final FinalWrapper<BigDecimal> nuobclog = new FinalWrapper<BigDecimal>();

	public String processarArquivo(FileItem file, boolean isPrevia) throws Exception {
		// Gera sequência do nro do processamento
		JapeSession.SessionHandle hnd = null;
		try {
			// The processing number comes from its own session and transaction, closed before the
			// file is read, so every log entry of this run shares nuobclog.
			hnd = JapeSession.open();

			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					nuobclog.setWrapperReference(getProxNroProcArquivo(dwfEntityFacade));
				}
			});
		} finally {
			JapeSession.close(hnd);
		}

		nroLinhasArquivo = 0;
		nroLinhasProcessadas = 0;
		nroLinhasProcComSucesso = 0;
		nroLinhasProcComErro = 0;
		dtProcessamento = TimeUtils.getNow();

		String resultadoProcessarArquivo = "";
		this.isPrevia = isPrevia;
		nomeArquivo = file.getName();
		String hashArquivoConciliacaoExtratoBancario = null;
		ArquivoConciliacaoExtratoBancario arquivoConciliacaoExtratoBancario = null;
		if (ehConciliacaoExtratoBancario) {
			hashArquivoConciliacaoExtratoBancario = getHashArquivoConciliacaoExtratoBancario(file);
			// Only imports still marked PROCESSADO = 'N' count as duplicates; the early return
			// happens before any line is read or logged.
			if (arquivoConciliacaoExtratoBancarioJaImportado(hashArquivoConciliacaoExtratoBancario)) {
				return "Arquivo de Extrato para conciliação bancária já importado.";
			}

			arquivoConciliacaoExtratoBancario = new ArquivoConciliacaoExtratoBancario(dwfEntityFacade, nomeArquivo,
					hashArquivoConciliacaoExtratoBancario);
		}

		BufferedReader bufReader = null;
		try {
			// The BOM is dropped before reading, so it cannot add a character to the first line
			// and spoil the 240-character check below.
			bufReader = new BufferedReader(new InputStreamReader(new BOMInputStream(file.getInputStream(), false)));
			String linha = bufReader.readLine();

			// Only the first line decides the layout: a length of exactly 240 sets isFebraban for
			// the whole file, and a null first line leaves it false.
			isFebraban = ((linha != null) && (linha.length() == 240));

			int nroLinha = 0;
			int indice = 0;
			int qtdHeaders = 0;
			int qtdDetails = 0;
			qtdLinhasCarregadas = 0;
			qtdProcCall = 0;
			qtdOcorrencias = 0;

			inicializaParametros();
			BigDecimal codLayoutProcedure = null;
			Ocorrencia ocorrencia = null;
			while (linha != null) {
				nroLinha++;
				if (isFebraban || temIdentificadores()) {
					int tipoIdentificador = getTipoIdentificador(linha);
					switch (tipoIdentificador) {
					case 2:// Header
						qtdHeaders++;
						// executa a store antes de processar o header da lista
						// de segmentos
						if ((indice > -1) && (totalSegmentos > 1)) {
							executaStoredProcedure(codLayoutProcedure, ocorrencia);
							indice = -1;
						}

						BigDecimal codigoLayoutHeader = null;
						if (temIdentificadores()) {
							codigoLayoutHeader = codLayoutHeader;
						} else {
							// verificar se na tabela de layout existe o
							// código com o nomenclatura '#1' no titulo
							// verificando tb se esta cadastrado
							Collection<?> retornos = dwfEntityFacade
									.findByDynamicFinderAsVO(new FinderWrapper("RetornoMovimentoBancario",
											"this.CODIGO = ? AND TITULO LIKE ?", new Object[] { codLayoutInformadoUsuario, "%#1%" }));
							if (!retornos.isEmpty()) {
								codigoLayoutHeader = codLayoutInformadoUsuario;
							}
						}

						if (codigoLayoutHeader != null) {
							criaVariaveis(codigoLayoutHeader);
							ocorrencia = processaLinha(linha, nroLinha, codLayoutHeader, 2);
						}

						break;

					case 1:// Detalhe
						qtdDetails++;
						// An unrecognised segment switches layout; indice becomes -1 in
						// multi-segment mode, so the next index (0 or more) never looks like a new
						// record and no empty group is flushed.
						if (getIndiceSegmento(linha) == -1) {
							codLayoutProcedure = mudaSegmento(linha);

							if (totalSegmentos > 1) {
								indice = -1;
							} else {
								indice = 0;
							}
						}

						if (totalSegmentos > 1) {
							int indiceAnterior = indice;

							// In multi-segment layouts, an index not above the previous one means
							// a new record started, so the group collected so far is sent to the
							// procedure first. For example, indices 0, 1, 0 trigger the call at
							// the second 0. Conciliation imports never call it here.
							indice = getIndiceSegmento(linha);

							if (!ehConciliacaoExtratoBancario && (indice <= indiceAnterior)) {
								executaStoredProcedure(codLayoutProcedure, ocorrencia);
							}
						}

						ocorrencia = processaLinha(linha, nroLinha, listaSegmentos[indice], 1);

						if (ehConciliacaoExtratoBancario && (arquivoConciliacaoExtratoBancario != null)) {
							// A copy is stored so later changes to the shared mapDeCampos do not
							// reach lines already added.
							arquivoConciliacaoExtratoBancario.adicionarLinha(new HashMap<String, String>(mapDeCampos));
						} else if (totalSegmentos == 1) {
							// With a single segment each detail line is a whole record, so the
							// procedure runs once per line.
							executaStoredProcedure(codLayoutProcedure, ocorrencia);
						}
						break;
					}

				} else {
					if (!isFebraban) {
						qtdDetails++;
						codLayoutProcedure = mudaSegmento(linha);
						ocorrencia = processaLinha(linha, nroLinha, listaSegmentos[0], 1);
						// A null parameter is compared as an empty string, and occurrences run
						// only when the line's CODMOV matches it.
						if (StringUtils.getNullAsEmpty(paramStrCodRegTrans).equals(mapDeCampos.get("CODMOV"))) {
							// processa as ocorrências ao encontrar o código de
							// movimento parametrizado
							processarOcorrencias();
						}
					}
				}
				linha = bufReader.readLine();
				// A blank or whitespace-only line ends reading; any lines after it are ignored.
				if ((linha != null) && (linha.trim().length() == 0)) {
					linha = null;
				}
			}

			if (ehConciliacaoExtratoBancario && (arquivoConciliacaoExtratoBancario != null)) {
				arquivoConciliacaoExtratoBancario.persistir();
				this.numeroImportacaoExtratoBancario = arquivoConciliacaoExtratoBancario.numeroImportacao;
			} else {

				// Flushes the last multi-segment group, which no following line triggered;
				// single-segment files already ran the procedure per line.
				if (totalSegmentos != 1) {
					executaStoredProcedure(codLayoutProcedure, ocorrencia);
				}

				if (possuiTabelaCorrespondenteBancario && utilizaCorrespondenteBancario) {
					atualizaCorrespondenteBancario(ocorrencia);
				}
			}

			// Verifica se tem problema no log de processamento
			if (nroLinha == 0) {
				// These entries carry the last occurrence read, which stays null when no header or
				// detail was processed.
				logEntryList.add(new LogEntry(38).oco(ocorrencia).msg("Arquivo sem linhas."));
			}
			if ((qtdHeaders + qtdDetails) <= 0) {
				logEntryList.add(new LogEntry(38).oco(ocorrencia).msg("Nenhum segmento do arquivo foi reconhecido pelo layout."));
			}
			if ((qtdProcCall + qtdOcorrencias) <= 0) {
				logEntryList.add(new LogEntry(38).oco(ocorrencia).msg("Nenhuma ocorrência ou chamada de procedimento de baixa foi realizado."));
			}

			if (logEntryList != null) {
				for (LogEntry logEntry : logEntryList) {
					logEntry.save();
				}
				// Clearing after saving keeps a later run on this instance from saving the same
				// entries again.
				logEntryList.clear();
			}

			// Monta o resumo do log de processamento
			resultadoProcessarArquivo = infoProcessamento(dwfEntityFacade.getJdbcWrapper(), nroLinha);

		} finally {
			if (bufReader != null)
				bufReader.close();
		}
		return resultadoProcessarArquivo;
	}

	// o log do arquivo processado fica relacionado ao nro da linha, entao temos
	// que quantificar o que fora processado
	private String infoProcessamento(JdbcWrapper jdbc, int nroLinhas) throws Exception {
		String resultado = null;
		try {
			StringBuffer sql = new StringBuffer();
			// No total incluso as linhas com Erros e que foram ignoradas
			sql.append("SELECT  COUNT(NROLINHA),NROLINHA FROM TSIOBCLOG ");
			sql.append("WHERE ");
			sql.append("NUOBCLOG = :NUOBCLOG AND NROLINHA > 0 GROUP BY NROLINHA ORDER BY NROLINHA ");

			nroLinhasProcessadas = getQtdLinhaProc(jdbc, sql);

			sql = new StringBuffer();
			// Somente as linhas com mensagens de erro
			sql.append("SELECT  COUNT(NROLINHA),NROLINHA FROM TSIOBCLOG ");
			sql.append("WHERE ");
			sql.append("NROLINHA > 0 AND CODMSGERRO IN (10,14,7,30,31,32,33,34,35,36,37,38) AND NUOBCLOG = :NUOBCLOG GROUP BY NROLINHA ORDER BY NROLINHA");

			nroLinhasProcComErro = getQtdLinhaProc(jdbc, sql);

			StringBuffer sb = new StringBuffer();

			if (isPrevia) {
				sb.append("Execução em modo Prévia!!\n\n");
			} else {
				sb.append("Processamento realizado com sucesso.\n\n");
			}

			nroLinhasArquivo = nroLinhas;

			// Both counts are of distinct line numbers, so lines logged several times count once.
			// For example, log rows for lines 3, 3 and 5 give 2 processed lines; if line 5 has an
			// error code, 1 line succeeded.
			nroLinhasProcComSucesso = nroLinhasProcessadas - nroLinhasProcComErro;
			sb.append("Nro de linhas presentes no arquivo: "+nroLinhas+"\n");
			sb.append("Nro de linhas do arquivo processadas: " + nroLinhasProcessadas + "\n");
			sb.append("Nro de linhas do arquivo processadas com restrição ou com sucesso: " + nroLinhasProcComSucesso + "\n");
			sb.append("Nro de linhas do arquivo processadas com erro: " + nroLinhasProcComErro + "\n");
			sb.append("---------------------------------------------------------------\n");
			sb.append("Atenção: uma mesma linha do arquivo pode gerar mais de uma linha de log");

			return sb.toString();
		} catch (Exception e) {
			resultado = "Problema ao gerar informação do log de processamento. " + e.getMessage();
		}
		return resultado;
	}
	
	/**
	 * Counts result rows, which with GROUP BY NROLINHA is the number of distinct lines, not of log
	 * rows.
	 */
	private int getQtdLinhaProc(JdbcWrapper jdbc, StringBuffer sql) throws Exception {
		int qtdProc = 0;
		NativeSql nativeSql = new NativeSql(jdbc);
		nativeSql.appendSql(sql.toString());
		nativeSql.setNamedParameter("NUOBCLOG", (BigDecimal) nuobclog.getWrapperReference());
		ResultSet rs = nativeSql.executeQuery();
	
		while(rs.next()) {
			qtdProc++;
		}
		
		NativeSql.releaseResources(nativeSql);
		return qtdProc;
	}

	private boolean arquivoConciliacaoExtratoBancarioJaImportado(String md5Arquivo) throws Exception {
		@SuppressWarnings("unchecked")
		FinderWrapper finderWrapper = new FinderWrapper("ImportacaoExtratoBancario", "this.HASH_ARQUIVO = ? and this.PROCESSADO = 'N'",
				new Object[] { md5Arquivo });
		Collection<DynamicVO> registros = dwfEntityFacade.findByDynamicFinderAsVO(finderWrapper);
		return !registros.isEmpty();
	}

	private String getHashArquivoConciliacaoExtratoBancario(FileItem file) throws Exception {
		// The whole file is loaded into memory. BigInteger hex drops leading zeros, so a digest
		// starting with 0x0a yields a string shorter than 32 characters, and stored hashes must be
		// built the same way.
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		md5.update(file.get());
		BigInteger md5Int = new BigInteger(1, md5.digest());
		String md5Value = md5Int.toString(16);

		return md5Value;
	}

	/**
	 * Settles every correspondent-bank title in one transaction using the last occurrence read.
	 */
	private void atualizaCorrespondenteBancario(Ocorrencia ocorrencia) throws Exception {
		JapeSession.SessionHandle hnd = JapeSession.open();

		try {
			final FinalWrapper<Ocorrencia> finalOcorrencia = new FinalWrapper<Ocorrencia>();
			finalOcorrencia.setWrapperReference(ocorrencia);
			hnd.execWithTX(new JapeSession.TXBlockRedoable() {
				@Override
				public void doWithTx() throws Exception {
					int qtdErros = 0;
					int qtdErrosDeadLock = 0;
					Throwable deadLockError = null;
					for (Map.Entry<BigDecimal, TituloCorrespondenteBancario> entry : ProcessamentoRetornoHelper.this.mapTitulosCorrespondenteBancario
							.entrySet()) {
						TituloCorrespondenteBancario titulo = entry.getValue();
						Ocorrencia ocorrencia = (Ocorrencia) finalOcorrencia.getWrapperReference();

						try {
							baixarCorrespondenteBancario(titulo, ocorrencia);
						} catch (Exception e) {
							// Outside FEBRABAN the first failure aborts the whole block, wrapping
							// the exception's cause rather than the exception itself; in FEBRABAN
							// files each failure is logged and the loop continues.
							if (!isFebraban) {
								throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04117", new Exception(e.getCause()));
							}

							qtdErros++;
							if (TXLock.isDatabaseDeadLockException(e)) {
								deadLockError = e;
								qtdErrosDeadLock++;
							}

							String msg = String.format("ERRO NA BAIXA: NUFIN=%s, V.TITULO=%s, V.RECEBIDO=%s, %s", new Object[]{
									titulo.getNuFin().toString(), mapDeCampos.get("VALORTITULO"), mapDeCampos.get("VALORBAIXA"), e.getMessage() });
							logEntryList.add(new LogEntry(10).oco(ocorrencia).getCamposMap().msg(msg));

							possuiErro = true;
						}

					}

					// The transaction is cancelled only when every failure was a database
					// deadlock; a mix with other errors is only logged.
					if ((qtdErrosDeadLock > 0) && (qtdErrosDeadLock == qtdErros)) {
						JapeSession.CanceledTransactionException error = (JapeSession.CanceledTransactionException) SKError.registry(
								TSLevel.ERROR, "CORE_E04109", new JapeSession.CanceledTransactionException());
						error.initCause(deadLockError);
						throw error;
					}
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// Gerar financeiro de diferença
	//////////////////////////////////////////////////////////////////////////////////////////////

	private BigDecimal gerarDiferenca(BigDecimal nuFin, BigDecimal vlrDesc) throws Exception {
		BigDecimal result = null;

		PersistentLocalEntity persistentLocalFinanceiro = null;

		try {
			persistentLocalFinanceiro = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", nuFin);
		} catch (Exception e) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04118", new Exception("Financeiro não encontrado."));
		}

		DynamicVO financeiroVO = (DynamicVO) persistentLocalFinanceiro.getValueObject();
		if (financeiroVO.asTimestamp("DHBAIXA") != null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04119", new Exception("Financeiro já baixado."));
		}

		if ("S".equals(financeiroVO.asString("PROVISAO"))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04120", new Exception("Financeiro de provisão não pode ser baixado."));
		}

		// RECDESP equal to zero is rejected as renegotiated.
		if (financeiroVO.asInt("RECDESP") == 0) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04121", new Exception("Financeiro renegociiado não pode ser baixado."));
		}

		if (financeiroVO.asDouble("VLRVENDOR") > 0.0D) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04122",
					new Exception("Financeiro com Vendor não pode ser recebido a menor gerando diferença."));
		}

		financeiroVO.setProperty("VLRBAIXA", BigDecimal.ZERO);
		financeiroVO.setProperty("VLRDESDOB", financeiroVO.asBigDecimalOrZero("VLRDESDOB").subtract(vlrDesc));
		
		// A null or zero parameter keeps the title's current CODTIPTIT.
		if (BigDecimalUtil.getValueOrZero(paramCodTipTitBaixa).doubleValue() != 0.0D) {
			financeiroVO.setProperty("CODTIPTIT", paramCodTipTitBaixa);
		}

		persistentLocalFinanceiro.setValueObject((EntityVO) financeiroVO);

		// The clone is taken after the changes above, so its VLRDESDOB must be overwritten below.
		DynamicVO newFinanceiroVO = getCloneFinanceiroVO(financeiroVO);

		if (BigDecimalUtil.getValueOrZero(paramCodTipTitPendBaixa).doubleValue() != 0.0D) {
			newFinanceiroVO.setProperty("CODTIPTIT", paramCodTipTitPendBaixa);
		}
		newFinanceiroVO.setProperty("CODTIPOPERBAIXA", BigDecimal.ZERO);
		newFinanceiroVO.setProperty("DHTIPOPERBAIXA", TimeUtils.toTimestamp("01/01/1998", "dd/MM/yyyy"));
		newFinanceiroVO.setProperty("VLRBAIXA", BigDecimal.ZERO);
		newFinanceiroVO.setProperty("VLRJURO", BigDecimal.ZERO);
		newFinanceiroVO.setProperty("VLRDESC", BigDecimal.ZERO);
		newFinanceiroVO.setProperty("CARTAODESC", BigDecimal.ZERO);
		newFinanceiroVO.setProperty("VLRMULTA", BigDecimal.ZERO);
		newFinanceiroVO.setProperty("VLRDESDOB", vlrDesc);
		newFinanceiroVO.setProperty("HISTORICO", "Diferença não recebida em pagto bancário");

		result = ((DynamicVO) dwfEntityFacade.createEntity("Financeiro", (EntityVO) newFinanceiroVO).getValueObject()).asBigDecimal("NUFIN");

		// Transfere os registros de POLICB em aberto para o novo financeiro
		if (this.isBaixaPolic) {
			JdbcWrapper jdbc = null;

			try {
				jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				jdbc.openSession();

				NativeSql sqlPolicb = new NativeSql(jdbc);
				sqlPolicb.appendSql("SELECT * FROM POLICB WHERE DHBAIXA IS NULL AND NUFIN = :NUFIN");
				sqlPolicb.setReuseStatements(true);
				sqlPolicb.setNamedParameter("NUFIN", nuFin);
				ResultSet rs = sqlPolicb.executeQuery();

				NativeSql sqlPolicb3 = new NativeSql(jdbc);
				sqlPolicb3.appendSql("INSERT INTO POLICB(CODPARC, CODAR, CODPACB, VALOR, NUFIN) VALUES (:CODPARC, :CODAR, :CODPACB, :VALOR, :NUFIN)");
				sqlPolicb3.setReuseStatements(true);

				// Each open POLICB row is inserted under the new NUFIN and then deleted through
				// the cursor, moving it off the original title.
				while (rs.next()) {

					sqlPolicb3.setNamedParameter("CODPARC", rs.getObject("CODPARC"));
					sqlPolicb3.setNamedParameter("CODAR", rs.getObject("CODAR"));
					sqlPolicb3.setNamedParameter("CODPACB", rs.getObject("CODPACB"));
					sqlPolicb3.setNamedParameter("VALOR", rs.getObject("VALOR"));
					sqlPolicb3.setNamedParameter("NUFIN", result);
					sqlPolicb3.executeQuery();

					rs.deleteRow();
				}

				rs.close();
			} finally {
				JdbcWrapper.closeSession(jdbc);
			}
		}

		gravarAcertoOrdemCarga(nuFin, result);

		return result;
	}



}
