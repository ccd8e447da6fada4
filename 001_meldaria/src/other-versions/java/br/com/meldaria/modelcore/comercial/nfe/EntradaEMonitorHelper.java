/*
 * Drains pending rows from the TBDATABASEINTEGRATIONENTRY integration table and applies each XML
 * document to the fiscal-note import records (ImportacaoXMLNotas) and their MDe logs.
 * verificarEntradaEmonitor is the entry point. It first checks the product licence, that both
 * integration tables exist, and the stored next-run time (podeExecutar). It then handles every
 * STATUS 0 row by its KIND. Download rows are imported, while event-return and cancellation rows
 * update an existing import record. Each row is marked processed through atualizaEntradaMonitor,
 * failures are written to MensagensMDe, and salvarProximaExecucao always stores the next run time
 * under the key that podeExecutar reads.
 */
package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.ImportacaoXmlNotaCompraHelper;
import br.com.meldaria.modelcore.comercial.TipoImportacaoCTe;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.sascomm.SASComm;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.FinderException;

import org.jdom.Document;
import org.jdom.Element;

/*
 * Helper da Tela de Monitor - MDe
 * */
public class EntradaEMonitorHelper {

    /**
     * KIND values from the integration table that this class handles; any other KIND is marked
     * processed without being read.
     */
    private static final int ENTRADA_DOC = 0;
    private static final int ENTRADA_CANCELA_DOC = 1;
    private static final int ENTRADA_RET_EVENTO = 5;

    /**
     * Maps the tpEvento code of an event-return document to the SITUACAOMDE value stored on the
     * import record; it is filled at the start of each licensed run.
     */
    private Map<String, String> DESRICAO_OPERACAO = new HashMap<>();

    /**
     * Values written to the STATUS column of LogRegistrosMDe; ERRO_REGISTRAR_EVENTO is the
     * SITUACAOMDE used when cStat is not 135.
     */
    public static final String STATUS_MANIFESTACAO = "M";
    public static final String STATUS_DOWNLOAD = "D";
    public static final String STATUS_CONSULTA = "C";
    public static final String ERRO_REGISTRAR_EVENTO = "6";

    /**
     * Values written to SITUACAONFE, IMPORTADOMDE and SITUACAOMDE on ImportacaoXMLNotas and in the
     * log rows.
     */
    public static final String NFE_USO_AUTORIZADO = "1";
    public static final String NFE_CANCELADA = "3";
    public static final String IMPORTADO_MDE = "S";
    public static final String SITUACAO_MDE_SEMMANIFESTACAO = "0";

    /**
     * Supplies the ParametroSistema key under which podeExecutar reads, and salvarProximaExecucao
     * writes, the next run time.
     */
    private TipoExecucaoServicoMDe consultaMDe;
    /**
     * Whitelist of KIND values, checked before any XML parsing so that unknown kinds are only
     * marked processed.
     */
    private ArrayList<Integer> TiposEntradaNDD = new ArrayList<Integer>();

    public EntradaEMonitorHelper() {
        this.consultaMDe = TipoExecucaoServicoMDe.getTipoExecucao(0x02);

        TiposEntradaNDD.add(ENTRADA_DOC);
        TiposEntradaNDD.add(ENTRADA_CANCELA_DOC);
        TiposEntradaNDD.add(ENTRADA_RET_EVENTO);

    }

    /**
     * Returns the accumulated message text; it is empty when the licence is absent or every check
     * passes. Rethrows any failure outside the per-row handlers as a model exception. forceInit
     * bypasses the next-run time check, but not the table check.
     */
    public String verificarEntradaEmonitor(final JapeSession.SessionHandle hnd, final EntityFacade dwfFacade, final JdbcWrapper jdbc, Element config, boolean forceInit)
            throws Exception {
        @SuppressWarnings("unchecked")
        Map<String, Boolean> licences = SASComm.getLicensedProducts();
        StringBuilder msgRet = new StringBuilder();
        // Without this licensed product code nothing runs and no next run time is saved.
        final boolean NF3E_LICENCIADO = licences != null && licences.containsKey("30428");
        if (NF3E_LICENCIADO) {
            // Verificar as tabelas necessárias para rodar a consulta MDe.

            if (!validaEstrutura(jdbc, msgRet) || !podeExecutar(dwfFacade, forceInit)) {
                // A missing table or a run before the stored time still pushes the next run time
                // forward before returning the table messages.
                salvarProximaExecucao(config, hnd);
                return msgRet.toString();
            }

            /* Tipo Operacao = 210220 -> Desconhecimento Operacao */
            DESRICAO_OPERACAO.put("210200", "1");
            // Repeated calls put the same four keys again, so the map never grows; an unmapped
            // tpEvento yields null from get.
            DESRICAO_OPERACAO.put("210220", "2");
            DESRICAO_OPERACAO.put("210240", "3");
            DESRICAO_OPERACAO.put("210210", "4");

            ResultSet rsEntrada = null;

            // Declared outside the loop so the error handlers can capture the company resolved for
            // the current row.
            BigDecimal codEmp = BigDecimal.ZERO;
            try {

                NativeSql sqlEntrada = new NativeSql(jdbc);
                // Only rows still at STATUS 0 are read; atualizaEntradaMonitor sets STATUS 1, so a
                // handled row is not picked up again.
                sqlEntrada.appendSql("SELECT * FROM TBDATABASEINTEGRATIONENTRY WHERE STATUS = 0");
                rsEntrada = sqlEntrada.executeQuery();
                while (rsEntrada.next()) {

                    final BigDecimal id = rsEntrada.getBigDecimal("CONNECTORINTEGRATIONID");
                    // Unknown kinds are flagged as processed right away, so they do not come back
                    // on later runs.
                    if (!TiposEntradaNDD.contains(rsEntrada.getInt("KIND"))) {
                        atualizaEntradaMonitor(jdbc, id);
                        continue;
                    }

                    // The bytes are decoded with the platform default charset before being parsed
                    // as XML.
                    String docXml = new String(rsEntrada.getBytes("DOCUMENTDATA"));
                    final Document doc = XMLUtils.buildDocumentFromString(docXml);
                    final String chaveAcesso = XMLUtils.getContentAsString(XMLUtils.SimpleXPath.selectSingleNode(doc.getRootElement(), ".//chNFe"));
                    final String tpEvento = XMLUtils.getContentAsString(XMLUtils.SimpleXPath.selectSingleNode(doc.getRootElement(), ".//tpEvento"));
                    final String strStat = StringUtils.getNullAsEmpty(XMLUtils.getContentAsString(XMLUtils.SimpleXPath.selectSingleNode(doc.getRootElement(), ".//cStat")));
                    // An absent or empty cStat becomes zero. sitMDE then maps tpEvento through
                    // DESRICAO_OPERACAO only when cStat equals 135; any other value, including
                    // that zero, gives ERRO_REGISTRAR_EVENTO.
                    final BigDecimal cStat = "".equals(strStat) ? BigDecimal.ZERO : BigDecimalUtil.valueOf(strStat);

                    String dhRegEvento =  XMLUtils.getContentAsString(XMLUtils.SimpleXPath.selectSingleNode(doc.getRootElement(), ".//dhRegEvento"));
                    final String xMotivo = XMLUtils.getContentAsString(XMLUtils.SimpleXPath.selectSingleNode(doc.getRootElement(), ".//xMotivo"));
                    DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
                    // dhRegEvento must carry an ISO offset such as -03:00, or a ParseException
                    // reaches the outer catch and stops the loop. When the element is absent, the
                    // current time is used.
                    final Timestamp dhTimestamp = dhRegEvento !=null ? new Timestamp(df.parse(dhRegEvento).getTime()) : TimeUtils.getNow();

                    // ver o cstat para tratar erros
                    final String sitMDE = new BigDecimal(135).compareTo(cStat) == 0 ? DESRICAO_OPERACAO.get(tpEvento) : ERRO_REGISTRAR_EVENTO;

                    // Looks up an existing import by access key. The first match supplies the
                    // company and NUARQUIVO that the event-return and cancellation branches need.
                    FinderWrapper notaFW = new FinderWrapper("ImportacaoXMLNotas", "CHAVEACESSO = ?", new Object[]{chaveAcesso});

                    Collection<DynamicVO> dynamicVOs = dwfFacade.findByDynamicFinderAsVO(notaFW);
                    BigDecimal nuArquivo = null;

                    if (!dynamicVOs.isEmpty()) {
                        DynamicVO documento = dynamicVOs.iterator().next();
                        codEmp = BigDecimalUtil.getValueOrZero(documento.asBigDecimal("CODEMP"));
                        nuArquivo = documento.asBigDecimal("NUARQUIVO");
                    } else {
                        // With no prior import, the company is resolved from the CNPJ in the XML;
                        // nuArquivo stays null.
                        codEmp = getEmpFromXml(dwfFacade, doc);
                    }

                    // Each branch marks the row processed before its transaction. Any exception in
                    // the branch is logged to MensagensMDe in its own transaction and the loop
                    // moves on.
                    if (rsEntrada.getInt("KIND") == ENTRADA_DOC) {
                        try {
                            atualizaEntradaMonitor(jdbc, id);

                            if (chaveAcesso != null) {
                                hnd.execWithTX(new JapeSession.TXBlock() {

                                    public void doWithTx() throws Exception {

                                        ImportacaoXmlNotaCompraHelper importacaoHelper = new ImportacaoXmlNotaCompraHelper(null, null, null, null, dwfFacade, null,
                                                null);
                                        // saveArquivo stores the whole document; the returned
                                        // element is read for the new nuarquivo.
                                        Element retorno = importacaoHelper.saveArquivo(doc, "Importação MD-e NDD", null, null, null);
                                        BigDecimal nuArq = BigDecimal.ZERO;

                                        // Only when the import reports a nuarquivo is the record
                                        // flagged as an MDe import, with no manifestation yet and
                                        // authorized use, and a download log row is added.
                                        if (XMLUtils.getContentAsString(XMLUtils.SimpleXPath.selectSingleNode(retorno, ".//nuarquivo")) != null) {
                                            nuArq = new BigDecimal(XMLUtils.getContentAsString(XMLUtils.SimpleXPath.selectSingleNode(retorno, ".//nuarquivo")));

                                            atualizaInfoIXN(dwfFacade, nuArq, IMPORTADO_MDE, SITUACAO_MDE_SEMMANIFESTACAO, NFE_USO_AUTORIZADO);
                                            gravarLog(dwfFacade, chaveAcesso, SITUACAO_MDE_SEMMANIFESTACAO, NFE_USO_AUTORIZADO, STATUS_DOWNLOAD, "Nota baixada");
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {
                            // The handler writes the XML reason plus the exception message, with
                            // the row's cStat and event time, so the failure is recorded even
                            // though the row is already processed.
                            e.printStackTrace();
                            final BigDecimal codempresa = codEmp;
                            hnd.execWithTX(new JapeSession.TXBlock() {
                                public void doWithTx() throws Exception {
                                    gravarLogMensagensErro(dwfFacade, codempresa, cStat, dhTimestamp, StringUtils.getNullAsEmpty(xMotivo) + "\n" + e.getMessage(), chaveAcesso);
                                }
                            });

                            continue;
                        }
                    } else if (rsEntrada.getInt("KIND") == ENTRADA_RET_EVENTO) {
                        try {
                            atualizaEntradaMonitor(jdbc, id);

                            // Event returns only touch a note that was already imported; otherwise
                            // the row is just marked processed. The new SITUACAOMDE comes from
                            // sitMDE, and SITUACAONFE is set to authorized.
                            if (chaveAcesso != null && nuArquivo != null) {
                                final BigDecimal nuArq = nuArquivo;
                                hnd.execWithTX(new JapeSession.TXBlock() {

                                    public void doWithTx() throws Exception {
                                        atualizaInfoIXN(dwfFacade, nuArq, IMPORTADO_MDE, sitMDE, NFE_USO_AUTORIZADO);
                                        gravarLog(dwfFacade, chaveAcesso, sitMDE, NFE_USO_AUTORIZADO, STATUS_MANIFESTACAO, xMotivo);
                                    }
                                });
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            final BigDecimal codempresa = codEmp;
                            hnd.execWithTX(new JapeSession.TXBlock() {
                                public void doWithTx() throws Exception {
                                    gravarLogMensagensErro(dwfFacade, codempresa, cStat, dhTimestamp, StringUtils.getNullAsEmpty(xMotivo) + "\n" + e.getMessage(), chaveAcesso);
                                }
                            });

                            continue;
                        }
                    } else if (rsEntrada.getInt("KIND") == ENTRADA_CANCELA_DOC) {
                        try {
                            // Unlike the other branches, a cancellation row without an access key
                            // is not marked processed and stays at STATUS 0.
                            if (chaveAcesso != null) {

                                atualizaEntradaMonitor(jdbc, id);

                                if (chaveAcesso != null && nuArquivo != null) {
                                    final BigDecimal nuArq = nuArquivo;
                                    hnd.execWithTX(new JapeSession.TXBlock() {

                                        public void doWithTx() throws Exception {
                                            // SITUACAOMDE is passed as null, so atualizaInfoIXN
                                            // leaves the manifestation situation unchanged and
                                            // only sets the note to cancelled.
                                            atualizaInfoIXN(dwfFacade, nuArq, IMPORTADO_MDE, null, NFE_CANCELADA);
                                            gravarLog(dwfFacade, chaveAcesso, null, NFE_CANCELADA, STATUS_CONSULTA, xMotivo);
                                        }
                                    });
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            final BigDecimal codempresa = codEmp;
                            hnd.execWithTX(new JapeSession.TXBlock() {
                                public void doWithTx() throws Exception {
                                    gravarLogMensagensErro(dwfFacade, codempresa, cStat, dhTimestamp, StringUtils.getNullAsEmpty(xMotivo) + "\n" + e.getMessage(), chaveAcesso);
                                }
                            });

                        }
                    }
                }
            } catch (Exception e) {
                // Reached by query, parse or lookup failures outside the per-row handlers. The
                // rest of the rows wait for the next run.
                e.printStackTrace();
                MGEModelException.throwMe(e);
            } finally {
                JdbcUtils.closeResultSet(rsEntrada);
                // Runs on success and on failure alike, so a failing run is still rescheduled.
                salvarProximaExecucao(config, hnd);
            }
        }
        return msgRet.toString();
    }

    /**
     * Finds the company whose CGC equals the XML's destination CPF/CNPJ and returns the lowest
     * CODEMP above zero. It returns zero when no company matches or anything throws.
     */
    private BigDecimal getEmpFromXml(EntityFacade dwfFacade, Document doc) throws Exception {
        BigDecimal codEmpresa = BigDecimal.ZERO;
        try {
            Element root = doc.getRootElement();
            /* Recupera dados conteudo XML */
            Element info = XMLUtils.SimpleXPath.selectSingleNode(root, ".//infNFe");
            // NF-e documents carry infNFe; the code falls back to infCte for CT-e documents.
            if (info == null) {
                info = XMLUtils.SimpleXPath.selectSingleNode(root, ".//infCte");
            }
            String cpfCnpjDest = ImportacaoXmlNotaCompraHelper.getCpfCnpjFileImported(info, "D");
            String cpfCnpjEmit = ImportacaoXmlNotaCompraHelper.getCpfCnpjFileImported(info, "E");

            String cpfCnpjEmpresa = null;
            TipoImportacaoCTe tipoImportacaoCTe = TipoImportacaoCTe.INDEFINIDO;
            // tipoImportacaoCTe is fixed at INDEFINIDO here, so the else branch runs and the
            // destination document is used.
            if (TipoImportacaoCTe.EMISSAOPROPRIA.equals(tipoImportacaoCTe)) {
                cpfCnpjEmpresa = cpfCnpjEmit;
            } else {
                cpfCnpjEmpresa = cpfCnpjDest;
            }

            Collection<DynamicVO> empresas = null;
            FinderWrapper finder = null;

            // Filtra pelo cnpj para verificar se xml é da mesma empresa.
            finder = new FinderWrapper("Empresa", "this.CGC = ? AND this.CODEMP > 0");
            finder.setFinderArguments(new Object[]{cpfCnpjEmpresa});
            // Ascending order makes the smallest matching CODEMP win when several companies share
            // a CGC.
            finder.setOrderBy("this.CODEMP ASC");
            empresas = dwfFacade.findByDynamicFinderAsVO(finder);
            Iterator empresasIterator = empresas.iterator();
            if (empresasIterator.hasNext()) {
                DynamicVO empVO = (DynamicVO) empresasIterator.next();
                codEmpresa = empVO.asBigDecimal("CODEMP");
            }

            return codEmpresa;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return BigDecimal.ZERO;
    }

    /**
     * Returns true when forced, when no next-run parameter row exists yet, or when the current
     * time is strictly after the stored DATA.
     */
    private boolean podeExecutar(EntityFacade dwfFacade, boolean forceInit) throws Exception {
        if (forceInit) {
            return true;
        }

        Timestamp agora = new Timestamp(System.currentTimeMillis());
        PersistentLocalEntity persistent = null;
        DynamicVO parametroVO = null;
        Timestamp proximaExecucao = null;

        try {
            // The parameter row is keyed by the consultaMDe key and user code zero, the same key
            // salvarProximaExecucao writes. A FinderException leaves proximaExecucao null.
            persistent = dwfFacade.findEntityByPrimaryKey("ParametroSistema", new Object[]{consultaMDe.getChaveProximaExecucao(), BigDecimal.ZERO});
            parametroVO = (DynamicVO) persistent.getValueObject();
            proximaExecucao = parametroVO.asTimestamp("DATA");
        } catch (FinderException ignore) {
        }
        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0); // zera os milisegundos
        cal.add(Calendar.HOUR_OF_DAY, -1);
        return (proximaExecucao == null || (proximaExecucao != null && agora.after(proximaExecucao)));
    }

    /**
     * Runs a plain SELECT on each integration table, and a query that does not throw counts as the
     * table existing. Returns true only when both exist, appending one message per missing table.
     */
    public static boolean validaEstrutura(JdbcWrapper jdbc, StringBuilder msgRet) {
        boolean hasInputTable = false;
        boolean hasOutputTable = false;

        NativeSql sql = new NativeSql(jdbc);
        ResultSet rs = null;

        try {
            sql.appendSql("SELECT *  ");
            sql.appendSql("FROM TBDATABASEINPUTENTRY");
            rs = sql.executeQuery();
            // a consulta sem erro indica que a tabela existe, mesmo vazia
            hasInputTable = true;
        } catch (Exception ignored) {
        } finally {
            JdbcUtils.closeResultSet(rs);
            NativeSql.releaseResources(sql);
        }

        // The buffer is cleared so the second query does not carry the first table's SQL.
        sql.resetSqlBuf();
        try {
            sql.appendSql("SELECT *  ");
            sql.appendSql("FROM TBDATABASEINTEGRATIONENTRY");
            rs = sql.executeQuery();
            hasOutputTable = true;
        } catch (Exception ignored) {
        } finally {
            JdbcUtils.closeResultSet(rs);
            NativeSql.releaseResources(sql);
        }

        if (!hasInputTable) {
            msgRet.append("Tabela de integração: TBDATABASEINPUTENTRY não encontrada, entrar em contato com o DBA\n");
        }
        if (!hasOutputTable) {
            msgRet.append("Tabela de integração: TBDATABASEINTEGRATIONENTRY não encontrada, entrar em contato com o DBA\n");
        }
        return hasInputTable && hasOutputTable;
    }

    /**
     * Runs in its own transaction and swallows every exception, so a failed save never fails the
     * caller.
     */
    private void salvarProximaExecucao(Element config, final JapeSession.SessionHandle hnd) throws Exception {
        hnd.execWithTX(new JapeSession.TXBlock() {
            public void doWithTx() throws Exception {
                try {
                    int horasAdicionais = XMLUtils.getAttributeAsBigDecimalOrZero(config, "intervaloConsulta").intValue();
                    // A missing or zero intervaloConsulta attribute becomes one hour.
                    horasAdicionais = (horasAdicionais == 0 ? 1 : horasAdicionais);
                    Calendar cal = new GregorianCalendar();
                    cal.setTimeInMillis(System.currentTimeMillis());
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0); // zera os milisegundos
                    // The time is truncated to the hour, then the interval is added. For example,
                    // a run at 14:37 with intervaloConsulta 3 stores 17:00.
                    cal.add(Calendar.HOUR_OF_DAY, horasAdicionais);
                    Timestamp horarioExec = new Timestamp(cal.getTimeInMillis());

                    // Uses the facade from EntityFacadeFactory rather than one passed in by the
                    // caller.
                    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                    PersistentLocalEntity persistent = null;
                    DynamicVO parametroVO = null;

                    try {
                        persistent = dwfEntityFacade.findEntityByPrimaryKey("ParametroSistema", new Object[]{consultaMDe.getChaveProximaExecucao(), BigDecimal.ZERO});
                        parametroVO = (DynamicVO) persistent.getValueObject();
                    } catch (FinderException f) {
                        parametroVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ParametroSistema");
                    }
                    parametroVO.setProperty("DATA", horarioExec);

                    // A null persistent means the finder failed. A new row is then created with
                    // the key, user zero, a description and type D; otherwise only DATA is updated
                    // on the existing row.
                    if (persistent == null) {
                        parametroVO.setProperty("CHAVE", consultaMDe.getChaveProximaExecucao());
                        parametroVO.setProperty("CODUSU", BigDecimal.ZERO);
                        parametroVO.setProperty("DESCRICAO", "Parâmetro do sistema(não alterar)");
                        parametroVO.setProperty("TIPO", "D");
                        dwfEntityFacade.createEntity("ParametroSistema", (EntityVO) parametroVO);
                    } else {
                        persistent.setValueObject((EntityVO) parametroVO);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

    }

    /**
     * Loads the import record by its primary key NUARQUIVO and copies only the non-null arguments,
     * so a null argument leaves that column unchanged.
     */
    private void atualizaInfoIXN(EntityFacade dwfFacade,final BigDecimal nuArquivo,String impMDE,String sitMDe, String sitNFe) throws Exception {

                PersistentLocalEntity persistentLocalEntity = dwfFacade.findEntityByPrimaryKey("ImportacaoXMLNotas", nuArquivo);
                EntityVO vo = persistentLocalEntity.getValueObject();
                DynamicVO dynamicVO = (DynamicVO) vo;
                if(impMDE !=null) dynamicVO.setProperty("IMPORTADOMDE", impMDE);
                if(sitMDe !=null) dynamicVO.setProperty("SITUACAOMDE", sitMDe);
                if(sitNFe !=null) dynamicVO.setProperty("SITUACAONFE", sitNFe);
                persistentLocalEntity.setValueObject(vo);
    }

    /**
     * Adds one LogRegistrosMDe row per call. CHAVEACESSO is always set, while the other columns
     * are set only when not null and otherwise keep the defaults of the new value object.
     */
    private void gravarLog(EntityFacade dwfFacade,String chaveAcesso, String sitMDe, String sitNFe, String status, String motivo) throws Exception{
        EntityVO LogRegistrosMDeVO = dwfFacade.getDefaultValueObjectInstance("LogRegistrosMDe");
        DynamicVO dynamicLogVO = (DynamicVO) LogRegistrosMDeVO;
        dynamicLogVO.setProperty("CHAVEACESSO", chaveAcesso);
        if(sitMDe !=null) dynamicLogVO.setProperty("SITUACAOMDE", sitMDe);
        if(sitNFe !=null) dynamicLogVO.setProperty("SITUACAONFE", sitNFe);
        if(status !=null) dynamicLogVO.setProperty("STATUS", status);
        if(motivo !=null) dynamicLogVO.setProperty("MOTIVONDDIGITAL", motivo);
        dwfFacade.createEntity("LogRegistrosMDe", LogRegistrosMDeVO);
    }

    /**
     * Adds one MensagensMDe row per call with all five values as given, null included. The per-row
     * handlers in verificarEntradaEmonitor use it to record failures.
     */
    private void gravarLogMensagensErro(EntityFacade dwfFacade, BigDecimal codEmp,BigDecimal statusResposta, Timestamp dhResposta,String motivoResp, String chaveNFe) throws Exception {

        DynamicVO logMdeVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("MensagensMDe");
        logMdeVO.setProperty("CODEMP", codEmp);
        logMdeVO.setProperty("STATUSRESP", statusResposta);
        logMdeVO.setProperty("MOTIVORESP", motivoResp);
        logMdeVO.setProperty("DHRESP", dhResposta);
        logMdeVO.setProperty("CHAVEACESSO", chaveNFe);
        dwfFacade.createEntity("MensagensMDe", (EntityVO) logMdeVO);
    }

    /**
     * Sets STATUS to 1 for the row with this CONNECTORINTEGRATIONID, so the STATUS 0 query in
     * verificarEntradaEmonitor skips it on later runs.
     */
    private void atualizaEntradaMonitor(JdbcWrapper jdbc, BigDecimal id) throws Exception {
        NativeSql sqlEntrada = new NativeSql(jdbc);
        try {
            sqlEntrada.appendSql("UPDATE TBDATABASEINTEGRATIONENTRY ");
            sqlEntrada.appendSql("SET STATUS = :STATUS ");
            sqlEntrada.appendSql("WHERE CONNECTORINTEGRATIONID = :ID");

            sqlEntrada.setNamedParameter("STATUS", BigDecimal.ONE);
            sqlEntrada.setNamedParameter("ID", id);

            sqlEntrada.executeUpdate();
        } catch (Exception e) {
            // Any SQL failure is registered under error code CORE_E03359 and rethrown as
            // EventNfeException; inside the per-row handlers this becomes a MensagensMDe entry.
            throw (EventNfeException) SKError.registry(TSLevel.ERROR, "CORE_E03359", new EventNfeException(e.getMessage()));
        } finally {
            NativeSql.releaseResources(sqlEntrada);
        }
    }

}
