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

    // Número do processamento do arquivo, gravado no campo NUOBCLOG da tabela TSIOBCLOG.
    private final FinalWrapper nuobclog = new FinalWrapper();
    private int qtdProcCall;
    private int qtdOcorrencias;
    private int qtdLinhasCarregadas;
    private int nroLinhasArquivo;
    private int nroLinhasProcessadas;
    private int nroLinhasProcComSucesso;
    private int nroLinhasProcComErro;
    private Timestamp dtProcessamento;


    /**
     * The log number is taken in its own short transaction that is closed before reading starts,
     * so it is already set when the first log entry is written.
     */
    public String processarArquivo(FileItem file, boolean isPrevia) throws Exception {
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

        // These counters are fields, so each call resets them to keep totals from a previous file
        // out of this one.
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

            // A duplicate statement file returns before any line is read, but the log number has
            // already been consumed.
            if (arquivoConciliacaoExtratoBancarioJaImportado(hashArquivoConciliacaoExtratoBancario))
                return "Arquivo de Extrato para concilia\u00e7\u00e3o banc\u00e1ria j\u00e1 importado.";

            arquivoConciliacaoExtratoBancario = new ArquivoConciliacaoExtratoBancario(dwfEntityFacade, nomeArquivo, hashArquivoConciliacaoExtratoBancario);
        }

        BufferedReader bufReader = null;
        try {
            // BOMInputStream with false strips a leading byte order mark, so the mark does not add
            // to the first line's length and break the 240-character test.
            bufReader = new BufferedReader(new InputStreamReader(new BOMInputStream(file.getInputStream(), false)));

            String linha = bufReader.readLine();
            // Only the first line's length decides FEBRABAN mode for the whole file. An empty file
            // leaves it false.
            isFebraban = (linha != null && linha.length() == 240);

            // inicializa variaveis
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

            // inicio da leitura
            while (linha != null) {
                nroLinha++;

                // arquivo FEBRABAN ou com identificadores de registro
                if (isFebraban || temIdentificadores()) {
                    int tipoIdentificador = this.getTipoIdentificador(linha);

                    // Only type 2 (header) and type 1 (detail) are handled. Other lines are
                    // skipped but still counted in nroLinha.
                    switch (tipoIdentificador) {
                        case 2 : {
                            qtdHeaders++;

                            // A new header closes any pending multi-segment group; indice -1 marks
                            // that nothing is pending.
                            if (indice > -1 && totalSegmentos > 1) {
                                // Executa o procedimento nao executado
                                this.executaStoredProcedure(codLayoutProcedure, ocorrencia);
                                indice = -1;
                            }
                            BigDecimal codigoLayoutHeader = null;
                            if (temIdentificadores()) {
                                codigoLayoutHeader = codLayoutHeader;
                            } else {
                                // Só processa se o layout escolhido possuir o segmento
                                // identificado por #1
                                Collection<?> retornos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("RetornoMovimentoBancario", "this.CODIGO = ? AND TITULO LIKE ?", new Object[] {this.codLayoutInformadoUsuario, "%#1%"}));
                                if (!retornos.isEmpty()) {
                                    codigoLayoutHeader = this.codLayoutInformadoUsuario;
                                }
                            }
                            if (codigoLayoutHeader != null) {
                                criaVariaveis(codigoLayoutHeader);

                                ocorrencia = processaLinha(linha, nroLinha, codLayoutHeader, 2);
                            }
                            break;
                        }
                        case 1 : {
                            qtdDetails++;

                            if (getIndiceSegmento(linha) == -1) {
                                codLayoutProcedure = mudaSegmento(linha);
                                if (totalSegmentos > 1) {
                                    // Resetting to -1 after a segment switch makes the next
                                    // comparison see a higher index, so the first line after the
                                    // switch never runs the procedure.
                                    indice = -1;
                                } else {
                                    indice = 0;
                                }
                            }
                            if (totalSegmentos > 1) {
                                int indiceAnterior = indice;
                                indice = getIndiceSegmento(linha);

                                // Se não for conciliação de extrato bancário então executa a proc.
                                if (!ehConciliacaoExtratoBancario) {
                                    // Se o segmento atual for menor ou igual o anterior
                                    // executa a proc.
                                    if (indice <= indiceAnterior) {
                                        executaStoredProcedure(codLayoutProcedure, ocorrencia);
                                    }
                                }
                            }

                            ocorrencia = processaLinha(linha, nroLinha, listaSegmentos[indice], 1);

                            // In statement reconciliation mode, detail lines only collect fields
                            // and never run the procedure.
                            if (ehConciliacaoExtratoBancario && arquivoConciliacaoExtratoBancario != null) {
                                // A copy is stored so that later changes to mapDeCampos do not
                                // alter lines already added.
                                arquivoConciliacaoExtratoBancario.adicionarLinha(new HashMap<String, String>(mapDeCampos));

                            } else {
                                // Se tiver apenas 1 segmento executa a proc.
                                if (totalSegmentos == 1) {
                                    executaStoredProcedure(codLayoutProcedure, ocorrencia);
                                }
                            }
                            break;
                        }
                    }
                } else {
                    // Sem identificadores de registro: todas as linhas são tratadas como DETAIL.
                    if (!isFebraban) {
                        qtdDetails++;
                        codLayoutProcedure = mudaSegmento(linha);
                        ocorrencia = this.processaLinha(linha, nroLinha, listaSegmentos[0], 1);

                        // A null parameter compares as an empty string, so ocorrências are then
                        // processed only when CODMOV is empty or absent.
                        if (StringUtils.getNullAsEmpty(this.paramStrCodRegTrans).equals(mapDeCampos.get("CODMOV"))) {
                            this.processarOcorrencias();
                        }
                    }
                }

                linha = bufReader.readLine();

                // Linha em branco encerra a leitura
                if (linha != null && linha.trim().length() == 0)
                    linha = null;
            }

            // The reconciliation file is persisted only after the whole file has been read.
            if (ehConciliacaoExtratoBancario && arquivoConciliacaoExtratoBancario != null) {
                arquivoConciliacaoExtratoBancario.persistir();
                numeroImportacaoExtratoBancario = arquivoConciliacaoExtratoBancario.numeroImportacao;
            } else {
                // Se tiver mais de um segmento executa a proc, pois a condição de quebra
                // para executar a proc só é atingida se não for a última linha do arquivo.
                if (totalSegmentos != 1) {
                    executaStoredProcedure(codLayoutProcedure, ocorrencia);
                }

                // The correspondent bank step runs once, after all lines, using the last
                // ocorrência.
                if (possuiTabelaCorrespondenteBancario && utilizaCorrespondenteBancario) {
                    atualizaCorrespondenteBancario(ocorrencia);
                }
            }

            // These checks only write log entries; the summary is still returned.
            if (nroLinha == 0) {
                new LogEntry(38).oco(ocorrencia).msg("Arquivo sem linhas.").save();
            }
            if (qtdHeaders + qtdDetails <= 0) {
                new LogEntry(38).oco(ocorrencia).msg("Nenhum segmento do arquivo foi reconhecido pelo layout.").save();
            }
            if (qtdProcCall + qtdOcorrencias <= 0) {
                new LogEntry(38).oco(ocorrencia).msg("Nenhuma ocorr\u00eancia ou chamada de procedimento de baixa foi realizado.").save();
            }

            resultadoProcessarArquivo = infoProcessamento(dwfEntityFacade.getJdbcWrapper(), nroLinha);
        } finally {
            if (bufReader != null) {
                bufReader.close();
            }
        }

        return resultadoProcessarArquivo;
    }


    /**
     * Monta o resumo do processamento a partir do log gravado em TSIOBCLOG.
     */
    private String infoProcessamento(JdbcWrapper jdbc, int nroLinhas) throws Exception {
        String resultado = null;
        try {
            // calcula qtd de linhas processadas
            StringBuffer sql = new StringBuffer();
            // Grouping by NROLINHA counts distinct file lines rather than log rows, since one line
            // can produce several log rows. Rows with NROLINHA of 0 or less are not counted.
            sql.append("SELECT  COUNT(NROLINHA),NROLINHA FROM TSIOBCLOG ");
            sql.append("WHERE ");
            sql.append("NUOBCLOG = :NUOBCLOG AND NROLINHA > 0 GROUP BY NROLINHA ORDER BY NROLINHA ");

            nroLinhasProcessadas = getQtdLinhaProc(jdbc, sql);

            // calcula qtd de linhas com erro
            sql = new StringBuffer();
            // @formatter:off
            sql.append("SELECT  COUNT(NROLINHA),NROLINHA FROM TSIOBCLOG ");
            sql.append("WHERE ");
            // Only the codes listed here count a line as an error; every other logged line counts
            // toward processed with restriction or success.
            sql.append("NROLINHA > 0 AND CODMSGERRO IN (10,14,7,30,31,32,33,34,35,36,37,38) AND NUOBCLOG = :NUOBCLOG GROUP BY NROLINHA ORDER BY NROLINHA");
            // @formatter:on
            nroLinhasProcComErro = getQtdLinhaProc(jdbc, sql);

            // monta informação de processamento
            StringBuffer sb = new StringBuffer();
            if (isPrevia) {
                sb.append("Execu\u00e7\u00e3o em modo Pr\u00e9via!!\n\n");
            } else {
                sb.append("Processamento realizado com sucesso.\n\n");
            }

            nroLinhasArquivo = nroLinhas;
            // A line that has both an error entry and a non-error entry counts as an error line.
            // For example, if lines 1, 2 and 3 are logged and line 2 has code 10, the result is 3
            // - 1 = 2 successful lines.
            nroLinhasProcComSucesso = (nroLinhasProcessadas - nroLinhasProcComErro);
            sb.append("Nro de linhas presentes no arquivo: " + nroLinhas + "\n");
            sb.append("Nro de linhas do arquivo processadas: " + nroLinhasProcessadas + "\n");
            sb.append("Nro de linhas do arquivo processadas com restri\u00e7\u00e3o ou com sucesso: " + nroLinhasProcComSucesso + "\n");
            sb.append("Nro de linhas do arquivo processadas com erro: " + nroLinhasProcComErro + "\n");
            sb.append("---------------------------------------------------------------\n");
            sb.append("Aten\u00e7\u00e3o: uma mesma linha do arquivo pode gerar mais de uma linha de log");

            return sb.toString();
        } catch (Exception e) {
            resultado = "Problema ao gerar informa\u00e7\u00e3o do log de processamento. " + e.getMessage();
        }

        return resultado;
    }


    /**
     * Executa a query da contagem de linhas que foram processadas/com erro e retorna o total de linhas contadas.
     */
    private int getQtdLinhaProc(JdbcWrapper jdbc, StringBuffer sql) throws Exception {
        ResultSet rs;
        int qtdProc = 0;

        NativeSql nativeSql = new NativeSql(jdbc);
        nativeSql.appendSql(sql.toString());
        nativeSql.setNamedParameter("NUOBCLOG", (BigDecimal) nuobclog.getWrapperReference());
        rs = nativeSql.executeQuery();
        while (rs.next()) {
            // Each grouped row is one distinct file line, so the row count is the total.
            qtdProc++;
        }
        NativeSql.releaseResources(nativeSql);

        return qtdProc;
    }


    private boolean arquivoConciliacaoExtratoBancarioJaImportado(String md5Arquivo) throws Exception {
        // Only imports still marked PROCESSADO = 'N' block a new import. A file whose earlier
        // import was already processed can be imported again.
        FinderWrapper finderWrapper = new FinderWrapper("ImportacaoExtratoBancario", "this.HASH_ARQUIVO = ? and this.PROCESSADO = 'N'", new Object[] {md5Arquivo});
        Collection<DynamicVO> registros = dwfEntityFacade.findByDynamicFinderAsVO(finderWrapper);

        return !registros.isEmpty();
    }


    private String getHashArquivoConciliacaoExtratoBancario(FileItem file) throws Exception {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        // The whole file is loaded into memory to compute the hash.
        md5.update(file.get());

        BigInteger md5Int = new BigInteger(1, md5.digest());
        // toString(16) drops leading zeros, so the hash can be shorter than 32 characters. Stored
        // hashes must be built the same way or duplicates will not match.
        String md5Value = md5Int.toString(16);
        return md5Value;
    }


    private void atualizaCorrespondenteBancario(Ocorrencia ocorrencia) throws Exception {
        JapeSession.SessionHandle hnd = JapeSession.open();
        try {
            final FinalWrapper<Ocorrencia> finalOcorrencia = new FinalWrapper<Ocorrencia>();
            finalOcorrencia.setWrapperReference(ocorrencia);

            // The redoable block may run more than once, so everything inside must tolerate
            // repetition within the new transaction.
            hnd.execWithTX(new JapeSession.TXBlockRedoable() {
                @Override
                public void doWithTx() throws Exception {
                    int qtdErros = 0;
                    int qtdErrosDeadLock = 0;
                    Throwable deadLockError = null;

                    for (Map.Entry<BigDecimal, TituloCorrespondenteBancario> entry : mapTitulosCorrespondenteBancario.entrySet()) {
                        TituloCorrespondenteBancario titulo = entry.getValue();

                        Ocorrencia ocorrencia = finalOcorrencia.getWrapperReference();
                        try {
                            baixarCorrespondenteBancario(titulo, ocorrencia);
                        } catch (Exception e) {
                            // Outside FEBRABAN the first failure aborts the whole block. In
                            // FEBRABAN each failure is logged and the loop goes on with the next
                            // title.
                            if (!isFebraban) {
                                throw new Exception(e.getCause());
                            }

                            qtdErros++;

                            if (TXLock.isDatabaseDeadLockException(e)) {
                                deadLockError = e;
                                qtdErrosDeadLock++;
                            }

                            String msg = String.format("ERRO NA BAIXA: NUFIN=%s, V.TITULO=%s, V.RECEBIDO=%s, %s", titulo.getNuFin().toString(), mapDeCampos.get("VALORTITULO"), mapDeCampos.get("VALORBAIXA"), e.getMessage());
                            new LogEntry(10).oco(ocorrencia).getCamposMap().msg(msg).save();

                            possuiErro = true;
                        }
                    }

                    // Cancela a transação para nova tentativa quando todos os erros foram deadlock
                    if (qtdErrosDeadLock > 0 && qtdErrosDeadLock == qtdErros) {
                        JapeSession.CanceledTransactionException error = new JapeSession.CanceledTransactionException();
                        error.initCause(deadLockError);
                        throw error;
                    }
                }
            });

        } finally {
            JapeSession.close(hnd);
        }
    }


    /**
     * retorna o NUFIN do novo financeiro da diferença que não foi recebida.
     */
    private BigDecimal gerarDiferenca(BigDecimal nuFin, BigDecimal vlrDesc) throws Exception {
        BigDecimal result = null;

        PersistentLocalEntity persistentLocalFinanceiro = null;
        try {
            persistentLocalFinanceiro = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", nuFin);
        } catch (Exception e) {
            throw new Exception("Financeiro n\u00e3o encontrado.");
        }
        DynamicVO financeiroVO = (DynamicVO) persistentLocalFinanceiro.getValueObject();

        if (financeiroVO.asTimestamp("DHBAIXA") != null) {
            throw new Exception("Financeiro j\u00e1 baixado.");
        } else if ("S".equals(financeiroVO.asString("PROVISAO"))) {
            throw new Exception("Financeiro de provis\u00e3o n\u00e3o pode ser baixado.");
        } else if (financeiroVO.asInt("RECDESP") == 0) {
            throw new Exception("Financeiro renegociiado n\u00e3o pode ser baixado.");
        } else if (financeiroVO.asDouble("VLRVENDOR") > 0) {
            throw new Exception("Financeiro com Vendor n\u00e3o pode ser recebido a menor gerando diferen\u00e7a.");
        }

        // ATUALIZA O FINANCEIRO ORIGINAL

        financeiroVO.setProperty("VLRBAIXA", BigDecimal.ZERO);
        // The unpaid part is split off. For example, with VLRDESDOB 100 and vlrDesc 30, the
        // original becomes 70 and the new title gets 30.
        financeiroVO.setProperty("VLRDESDOB", financeiroVO.asBigDecimalOrZero("VLRDESDOB").subtract(vlrDesc));

        if (BigDecimalUtil.getValueOrZero(paramCodTipTitBaixa).doubleValue() != 0) {
            financeiroVO.setProperty("CODTIPTIT", paramCodTipTitBaixa);
        }

        persistentLocalFinanceiro.setValueObject((EntityVO) financeiroVO);

        // MONTA O NOVO TITULO A PARTIR DO FINANCEIRO ORIGINAL
        DynamicVO newFinanceiroVO = getCloneFinanceiroVO(financeiroVO);

        // ALTERA CODTIPTIT DO TITULO
        if (BigDecimalUtil.getValueOrZero(paramCodTipTitPendBaixa).doubleValue() != 0) {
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
        newFinanceiroVO.setProperty("HISTORICO", "Diferen\u00e7a n\u00e3o recebida em pagto banc\u00e1rio");

        // GRAVA UM NOVO TITULO COM A DIFERENCA QUE NAO FOI RECEBIDA
        result = ((DynamicVO) dwfEntityFacade.createEntity("Financeiro", (EntityVO) newFinanceiroVO).getValueObject()).asBigDecimal("NUFIN");

        // Open POLICB rows of the original title are copied to the new title and removed from the
        // original. deleteRow needs an updatable result set.
        if (isBaixaPolic) {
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
