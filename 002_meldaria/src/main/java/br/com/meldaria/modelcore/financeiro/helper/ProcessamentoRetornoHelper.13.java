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

	// Listas de execução
	private Collection<LogEntry> logEntryList;
	private Map<String, String> mapDeCampos;
	private String paramStrCodRegTrans;
	private String nomeArquivo;
	private boolean isFebraban;
	private boolean isPrevia;
	private boolean utilizaCorrespondenteBancario;
	private boolean possuiTabelaCorrespondenteBancario;
	private boolean possuiErro;
	private boolean isBaixaPolic;
	private BigDecimal paramCodTipTitBaixa;
	private BigDecimal paramCodTipTitPendBaixa;
	private BigDecimal codLayoutInformadoUsuario;
	private BigDecimal codLayoutHeader;
	private BigDecimal[] listaSegmentos;
	private EntityFacade dwfEntityFacade;
	private int totalSegmentos;
	private Map<BigDecimal, TituloCorrespondenteBancario> mapTitulosCorrespondenteBancario;
	private boolean ehConciliacaoExtratoBancario;
	private BigDecimal numeroImportacaoExtratoBancario;
	private final FinalWrapper nuobclog = new FinalWrapper();
	private int qtdProcCall;
	private int qtdOcorrencias;
	private int qtdLinhasCarregadas;
	private int nroLinhasArquivo;
	private int nroLinhasProcessadas;
	private int nroLinhasProcComSucesso;
	private int nroLinhasProcComErro;
	private Timestamp dtProcessamento;

	public String processarArquivo(FileItem file, boolean isPrevia) throws Exception {
		int indice;
		String linha;
		int nroLinha;
		int qtdHeaders;
		int qtdDetails;
		BigDecimal codLayoutProcedure;


		// The log number is taken in its own transaction before reading, so every log entry of
		// this run shares it. The counts in infoProcessamento filter on it.
		JapeSession.SessionHandle hnd = null;
		try {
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

		this.nroLinhasArquivo      		= 0;
		this.nroLinhasProcessadas     	= 0;
		this.nroLinhasProcComSucesso  	= 0;
		this.nroLinhasProcComErro     	= 0;
		this.dtProcessamento         	= TimeUtils.getNow();
		this.isPrevia               	= isPrevia;
		this.nomeArquivo             	= file.getName();

		String hashArquivoConciliacaoExtratoBancario = null;
		ArquivoConciliacaoExtratoBancario arquivoConciliacaoExtratoBancario = null;
		if (ehConciliacaoExtratoBancario) {
			hashArquivoConciliacaoExtratoBancario = getHashArquivoConciliacaoExtratoBancario(file);
			if (arquivoConciliacaoExtratoBancarioJaImportado(hashArquivoConciliacaoExtratoBancario)) {
				return "Arquivo de Extrato para conciliação bancária já importado.";
			}
			arquivoConciliacaoExtratoBancario = new ArquivoConciliacaoExtratoBancario(dwfEntityFacade, nomeArquivo, hashArquivoConciliacaoExtratoBancario);
		}

		BufferedReader bufReader = null;
		try {
			// The BOM is stripped rather than kept, so a UTF-8 BOM does not add to the first
			// line's length and defeat the 240-character FEBRABAN check below.
			bufReader  = new BufferedReader(new InputStreamReader(new BOMInputStream(file.getInputStream(), false)));
			linha      = bufReader.readLine();
			// The format is decided once, from the first line only. An empty file (null first
			// line) is treated as non-FEBRABAN.
			isFebraban = ((linha != null) && (linha.length()==240));

			nroLinha 	   = 0;
			indice         = 0;
			qtdHeaders     = 0;
			qtdDetails     = 0;
			qtdLinhasCarregadas = 0;

			qtdProcCall    = 0;
			qtdOcorrencias = 0;

			inicializaParametros();

			codLayoutProcedure = null;

			Ocorrencia ocorrencia = null;
			while (linha != null) {
				nroLinha += 1;
				// -- Verifica o formato do arquivo para ver a forma de leitura, caso não seja FEBRABAN.
				if (isFebraban 			  // FEBRABAN ? Então trata como arquivo padrão.
						|| temIdentificadores()) 	  // Padrão. Processa identificadores.
				{
					switch (getTipoIdentificador(linha)) {
						case 1 :
							qtdDetails += 1;
							if (getIndiceSegmento(linha) == -1) {
								// -- IF anterior, atualiza o codigo do procedure
								codLayoutProcedure = mudaSegmento(linha);
								// Setting -1 marks the start of a sequence, which forces the
								// variables to be cleared below before the first segment is
								// processed.
								if (totalSegmentos>1){
									indice = -1;
								}else{
									indice = 0;
								}
							}

							int indiceAnterior = indice;
							if (this.totalSegmentos > 1) { 	// -- the type 1 line can be the beginning of a next sequence, so we have to call
								// -- procedure for the previous sequence and take all information in real time.
								indice = getIndiceSegmento(linha);

								// In a multi-segment layout, an index not greater than the
								// previous one means a new sequence has begun, so the sequence
								// gathered so far goes to the procedure before its variables are
								// cleared. Reconciliation files collect rows instead of calling
								// the procedure.
								if (indice <= indiceAnterior && !ehConciliacaoExtratoBancario)	{
									// -- calling procedure
									executaStoredProcedure(codLayoutProcedure, ocorrencia);
								}
							}

							// -- If first line of IF (indiceAnterior=-1), or we need to read another segment
							// -- from start, because the line had type 2 (or we had other type 1 between), we have to clean variables.
							if (indiceAnterior == -1 || indice <= indiceAnterior) {
								limpaVariaveis();
							}

							// -- Processing line with the respective segment
							ocorrencia = processaLinha(linha, nroLinha, listaSegmentos[indice], 1);
							if (ehConciliacaoExtratoBancario && arquivoConciliacaoExtratoBancario != null) {
								// A copy is stored so that later changes to mapDeCampos do not
								// alter rows already added.
								arquivoConciliacaoExtratoBancario.adicionarLinha(new HashMap<>(mapDeCampos));
							} else {
								if (this.totalSegmentos == 1) { // -- If there is only one segment we can call the procedure after each type 1 line.
									executaStoredProcedure(codLayoutProcedure, ocorrencia);
								}
							}
							break;
						case 2 :
							qtdHeaders += 1;
							//If it had at least one line of type 1 (or another segment), it is necessary to call one execution of the procedure.
							if ((indice > -1) && (this.totalSegmentos > 1)) {
								executaStoredProcedure(codLayoutProcedure, ocorrencia);
								indice = -1;
							}

							BigDecimal codigoLayoutHeader = null;
							if (temIdentificadores()) {
								codigoLayoutHeader = this.codLayoutHeader;
							} else {
								// Without identifiers, a header is recognised only when the user's
								// layout has a TITULO containing "#1". Otherwise the header line
								// is not processed.
								Collection<?> retornos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper(
										"RetornoMovimentoBancario", "this.CODIGO = ? AND TITULO LIKE ?", new Object[] { codLayoutInformadoUsuario, "%#1%"
								}));

								if (!retornos.isEmpty()) {
									codigoLayoutHeader = this.codLayoutInformadoUsuario;
								}
							}

							if (codigoLayoutHeader != null) {
								this.criaVariaveis(codigoLayoutHeader);
								limpaVariaveis();
								ocorrencia = processaLinha(linha, nroLinha, this.codLayoutHeader, 2);
							}
							break;
					} // switch
				} else {
					// Without identifiers, every line is a detail read with the first segment, and
					// the layout is re-chosen for each line.
					if (!isFebraban) {
						qtdDetails += 1;
						codLayoutProcedure = mudaSegmento(linha);
						// -- Clean variables and process line (regardless of type)
						limpaVariaveis();
						ocorrencia = processaLinha(linha, nroLinha, listaSegmentos[0], 1);

						// A null parameter compares as an empty string, so processarOcorrencias
						// runs only when CODMOV equals it exactly.
						if (StringUtils.getNullAsEmpty(paramStrCodRegTrans).equals(mapDeCampos.get("CODMOV"))) {
							//Se houver necessidade processa o ids
							this.processarOcorrencias();
						}
					}
				}

				// -- next line
				linha = bufReader.readLine();

				// Uma linha em branco encerra a leitura do arquivo.
				if ((linha != null) && (linha.trim().length() == 0)) {
					linha = null;
				}
			} // While

			// efetiva o agendamento de registros de conciliacao bancaria
			if (ehConciliacaoExtratoBancario && arquivoConciliacaoExtratoBancario != null) {
				arquivoConciliacaoExtratoBancario.persistir();
				numeroImportacaoExtratoBancario = arquivoConciliacaoExtratoBancario.numeroImportacao;
			} else {
				// Chamada de procedure para a última sequência lida.
				if(this.totalSegmentos != 1){
					executaStoredProcedure(codLayoutProcedure, ocorrencia);
				}

				if (this.possuiTabelaCorrespondenteBancario && utilizaCorrespondenteBancario) {
					atualizaCorrespondenteBancario(ocorrencia);
				}
			}

			if (nroLinha == 0) {
				this.logEntryList.add(new LogEntry(38).oco(ocorrencia).msg("Arquivo sem linhas."));
			}
			if ((qtdHeaders + qtdDetails) <= 0) {
				this.logEntryList.add(new LogEntry(38).oco(ocorrencia).msg("Nenhum segmento do arquivo foi reconhecido pelo layout."));
			}
			if ((qtdProcCall + qtdOcorrencias) <= 0) {
				this.logEntryList.add(new LogEntry(38).oco(ocorrencia).msg("Nenhuma ocorrência ou chamada de procedimento de baixa foi realizado."));
			}

			this.nroLinhasArquivo = nroLinha;
		} finally {
			// Log entries are saved even when processing throws. The list is then cleared so a
			// later call does not save them twice.
			if (bufReader != null) {
				bufReader.close();
			}

			if (logEntryList != null) {
				for (LogEntry logEntry : logEntryList) {
					logEntry.save();
				}
				logEntryList.clear();
			}
		}

		// Retorna string com resumo do processamento.
		return infoProcessamento(dwfEntityFacade.getJdbcWrapper(), nroLinhasArquivo);

	}

	/**
	 * NUFIN wins over the bank's number. When neither exists the text is empty.
	 */
	private String returnMsgNuFinOrNossoNumero(Ocorrencia ocorrencia){
		if (ocorrencia.getNuFin() == null ){
			if (mapDeCampos.get("NOSSONUMERO") != null)
				return "NOSSONUM: "+mapDeCampos.get("NOSSONUMERO");
			else
				return "";
		}else return " - NUFIN: "+ocorrencia.getNuFin();
	}

	// Monta o resumo do processamento a partir do log gravado

	private String infoProcessamento(JdbcWrapper jdbc, int nroLinhas) throws Exception {
		// The counts are of distinct line numbers, not of log rows. For example, log rows for
		// lines 3, 3 and 5, where line 5 has code 10, give 2 processed, 1 with error and 1 with
		// success.
		String strRet = null;
		try {
			StringBuffer sql = new StringBuffer();

			sql.append("SELECT  COUNT(NROLINHA),NROLINHA FROM TSIOBCLOG ");
			sql.append("WHERE ");
			sql.append("NUOBCLOG = :NUOBCLOG AND NROLINHA > 0 GROUP BY NROLINHA ORDER BY NROLINHA ");

			this.nroLinhasProcessadas = getQtdLinhaProc(jdbc,sql);

			sql = new StringBuffer();

			sql.append("SELECT  COUNT(NROLINHA),NROLINHA FROM TSIOBCLOG ");
			sql.append("WHERE ");
			sql.append("NROLINHA > 0 AND CODMSGERRO IN (10,14,7,30,31,32,33,34,35,36,37,38) AND NUOBCLOG = :NUOBCLOG GROUP BY NROLINHA ORDER BY NROLINHA");

			this.nroLinhasProcComErro = this.getQtdLinhaProc(jdbc,sql);

			//Gerando resultado final
			StringBuffer sb = new StringBuffer();
			if (this.isPrevia) {
				sb.append("Execução em modo Prévia!!").append("\n\n");
			} else {
				sb.append("Processamento realizado com sucesso.").append("\n\n");
			}
			this.nroLinhasArquivo = nroLinhas;
			this.nroLinhasProcComSucesso = (this.nroLinhasProcessadas - this.nroLinhasProcComErro);
			sb.append("Nro de linhas presentes no arquivo: " + (nroLinhas) + "\n");
			sb.append("Nro de linhas do arquivo processadas: " + this.nroLinhasProcessadas + "\n");
			sb.append("Nro de linhas do arquivo processadas com restrição ou com sucesso: " + this.nroLinhasProcComSucesso + "\n");
			sb.append("Nro de linhas do arquivo processadas com erro: " + this.nroLinhasProcComErro + "\n");
			sb.append("---------------------------------------------------------------").append("\n");
			sb.append("Atenção: uma mesma linha do arquivo pode gerar mais de uma linha de log");
			strRet = sb.toString();

		} catch (Exception e) {
			strRet = "Problema ao gerar informação do log de processamento. " + e.getMessage();
		}

		return strRet;
	}

	private int getQtdLinhaProc(JdbcWrapper jdbc,StringBuffer sql) throws Exception{
		int qtdProc = 0;
		NativeSql nativeSql = new NativeSql(jdbc);
		nativeSql.appendSql(sql.toString());
		nativeSql.setNamedParameter("NUOBCLOG", (BigDecimal)nuobclog.getWrapperReference());
		ResultSet rs = nativeSql.executeQuery();
		// Each result row is one distinct NROLINHA because of the GROUP BY.
		while (rs.next()) { qtdProc++; }
		NativeSql.releaseResources(nativeSql);
		return qtdProc;
	}

	private boolean arquivoConciliacaoExtratoBancarioJaImportado(String md5Arquivo) throws Exception {
		// Only imports still pending (PROCESSADO = 'N') count as duplicates. A file with the same
		// hash whose import was processed can be loaded again.
		FinderWrapper finderWrapper = new FinderWrapper("ImportacaoExtratoBancario", "this.HASH_ARQUIVO = ? and this.PROCESSADO = 'N'", new Object []{md5Arquivo});
		Collection<DynamicVO> registros = dwfEntityFacade.findByDynamicFinderAsVO(finderWrapper);
		return !registros.isEmpty();
	}

	private String getHashArquivoConciliacaoExtratoBancario(FileItem file) throws Exception {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		// The whole file is loaded into memory to compute the hash.
		md5.update(file.get());
		BigInteger md5Int = new BigInteger(1, md5.digest());
		// toString(16) drops leading zeros, so the hash can be shorter than 32 characters. A
		// digest starting with byte 0x0a gives 31 characters. Stored hashes compared in
		// arquivoConciliacaoExtratoBancarioJaImportado must be built the same way.
		String md5Value = md5Int.toString(16);
		return md5Value;
	}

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

					for(Map.Entry<BigDecimal, TituloCorrespondenteBancario> entry : mapTitulosCorrespondenteBancario.entrySet()) {
						TituloCorrespondenteBancario titulo = entry.getValue();
						Ocorrencia ocorrencia = finalOcorrencia.getWrapperReference();

						try {
							baixarCorrespondenteBancario(titulo, ocorrencia);
						} catch (Exception e) {
							// Outside FEBRABAN the first failure aborts the whole transaction.
							// FEBRABAN files log the failure and continue with the remaining
							// titles.
							if (!isFebraban) {
								// se nao for um arquivo febraban, quero que aborte logo na primeira ocorrencia
								throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04117", new Exception(e.getCause()));
							} else {
								qtdErros++;
								if (TXLock.isDatabaseDeadLockException(e)) {
									deadLockError = e;
									qtdErrosDeadLock++;
								}

								// caso for febraban, pode seguir em frente
								String msg = String.format("ERRO NA BAIXA: NUFIN=%s, V.TITULO=%s, V.RECEBIDO=%s, %s",
										titulo.getNuFin().toString(),
										mapDeCampos.get("VALORTITULO"),
										mapDeCampos.get("VALORBAIXA"),
										e.getMessage());
								logEntryList.add(new LogEntry(10).oco(ocorrencia).getCamposMap().msg(msg));
								possuiErro = true;
							}
						}
					}

					// A retry happens only when every failure was a deadlock. For example, 3
					// failures that are all deadlocks cancel the transaction so the redoable block
					// runs again. 2 deadlocks plus 1 other error keep the logged errors and
					// commit.
					if (qtdErrosDeadLock > 0 && qtdErrosDeadLock == qtdErros) {
						// so refaz a baixa se TODOS os itens deram erro por deadLock
						JapeSession.CanceledTransactionException error = (JapeSession.CanceledTransactionException) SKError.registry(TSLevel.ERROR, "CORE_E04109", new JapeSession.CanceledTransactionException());
						error.initCause(deadLockError);
						throw error;
					}
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
	}

	// gera um novo titulo com a diferenca nao recebida
	// na baixa eletronica

	private BigDecimal gerarDiferenca(BigDecimal nuFin, BigDecimal vlrDesc) throws Exception{
		BigDecimal result = null;
		PersistentLocalEntity persistentLocalFinanceiro = null;
		try {
			persistentLocalFinanceiro = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", nuFin);
		}
		catch(Exception e) {
			// Any lookup failure is reported as the record not being found.
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04118", new Exception("Financeiro não encontrado."));
		}
		DynamicVO financeiroVO = (DynamicVO)persistentLocalFinanceiro.getValueObject();
		if (financeiroVO.asTimestamp("DHBAIXA") != null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04119", new Exception("Financeiro já baixado."));
		}

		if ("S".equals(financeiroVO.asString("PROVISAO"))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04120", new Exception("Financeiro de provisão não pode ser baixado."));
		}

		if (financeiroVO.asInt("RECDESP") == 0) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04121", new Exception("Financeiro renegociiado não pode ser baixado."));
		}

		if (financeiroVO.asDouble("VLRVENDOR") > 0) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04122", new Exception("Financeiro com Vendor não pode ser recebido a menor gerando diferença."));
		}
		// zera o valor de baixa do titulo original
		financeiroVO.setProperty("VLRBAIXA", BigDecimal.ZERO);

		// manda o restante do valor para outro titulo
		financeiroVO.setProperty("VLRDESDOB", financeiroVO.asBigDecimalOrZero("VLRDESDOB").subtract(vlrDesc));

		//Titulo original
		if (BigDecimalUtil.getValueOrZero(this.paramCodTipTitBaixa).doubleValue() != 0.0) {
			financeiroVO.setProperty("CODTIPTIT", this.paramCodTipTitBaixa);
		}

		persistentLocalFinanceiro.setValueObject((EntityVO)financeiroVO);

		// The clone is taken after the original is reduced, so every value copied from it that is
		// not overwritten below matches the updated original.
		DynamicVO newFinanceiroVO = getCloneFinanceiroVO(financeiroVO);

		//Titulo de pendencia.
		if (BigDecimalUtil.getValueOrZero(this.paramCodTipTitPendBaixa).doubleValue() != 0.0) {
			newFinanceiroVO.setProperty("CODTIPTIT", this.paramCodTipTitPendBaixa);
		}
		newFinanceiroVO.setProperty("CODTIPOPERBAIXA", BigDecimal.ZERO);
		newFinanceiroVO.setProperty("DHTIPOPERBAIXA", TimeUtils.toTimestamp("01/01/1998", "dd/MM/yyyy"));
		newFinanceiroVO.setProperty("VLRBAIXA", BigDecimal.ZERO);
		newFinanceiroVO.setProperty("VLRJURO", BigDecimal.ZERO);
		newFinanceiroVO.setProperty("VLRDESC", BigDecimal.ZERO);
		newFinanceiroVO.setProperty("CARTAODESC", BigDecimal.ZERO);
		newFinanceiroVO.setProperty("VLRMULTA", BigDecimal.ZERO);
		newFinanceiroVO.setProperty("VLRDESDOB", vlrDesc);
		newFinanceiroVO.setProperty("HISTORICO",  "Diferença não recebida em pagto bancário");

		result = ((DynamicVO)dwfEntityFacade.createEntity("Financeiro", (EntityVO)newFinanceiroVO).getValueObject()).asBigDecimal("NUFIN");

		// atualiza POLIC
		// quando se tem a parcela do contrato são geradas baixas por parcela
		// mas como está sendo criado apenas um financeiro para desdobramento gerado
		// movemos a amarração com a parcela para a nova parcela gerada.
		if (this.isBaixaPolic){
			JdbcWrapper jdbc = null;
			try {
				jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				jdbc.openSession();

				NativeSql sqlPolicb = new NativeSql(jdbc);
				// Only unpaid POLICB rows of the original title are moved. Each one is re-inserted
				// under the new NUFIN and then deleted from the original.
				sqlPolicb.appendSql("SELECT * FROM POLICB WHERE DHBAIXA IS NULL AND NUFIN = :NUFIN");
				sqlPolicb.setReuseStatements(true);
				sqlPolicb.setNamedParameter("NUFIN", nuFin);
				ResultSet rs = sqlPolicb.executeQuery();

				NativeSql sqlPolicb3 = new NativeSql(jdbc);
				sqlPolicb3.appendSql("INSERT INTO POLICB(CODPARC, CODAR, CODPACB, VALOR, NUFIN) VALUES (:CODPARC, :CODAR, :CODPACB, :VALOR, :NUFIN)");
				sqlPolicb3.setReuseStatements(true);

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
