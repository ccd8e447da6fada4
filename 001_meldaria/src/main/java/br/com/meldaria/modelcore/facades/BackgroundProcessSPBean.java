/*
 * Answers web-service requests about background processes: it reports one process's status, lists
 * a type's history, cancels a running process and deletes stored records. Status and history draw
 * on two sources. One is the in-memory map that BackgroundProcess keeps for running processes; the
 * other is the persisted Processo rows read through the DWF EntityFacade. Both are rendered as XML
 * elements and appended to the response body. Read and delete calls open a JapeSession and close
 * it in finally, and failures are rethrown through MGEModelException.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.StatusProcess;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Session bean whose EJB lifecycle callbacks do nothing; the only state it keeps between calls is
 * the container's SessionContext and three date formatters.
 */
public class BackgroundProcessSPBean implements SessionBean {

    /**
     * Container SessionContext set in setSessionContext and read only by
     * throwsMGEExceptionRollingBack; the service methods take a ServiceContext parameter also
     * named ctx, which hides this field inside them.
     */
    private SessionContext ctx;

    /**
     * Date-and-time text used for the dhExecIni and dhExecFim elements.
     */
    private SimpleDateFormat dataHoraFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    /**
     * Date-only text used for dataInicio and dataFim built from in-memory process info.
     */
    private SimpleDateFormat dataFormat = new SimpleDateFormat("dd/MM/yyyy");

    /**
     * Compact date with no separators, written to the dataProcessamento element from the process
     * start time.
     */
    private SimpleDateFormat dataFormatArquivo = new SimpleDateFormat("ddMMyyyy");

    public BackgroundProcessSPBean() {
    }

    public void ejbCreate() throws CreateException {
    }

    public void ejbActivate() throws EJBException, RemoteException {
    }

    public void ejbPassivate() throws EJBException, RemoteException {
    }

    public void ejbRemove() throws EJBException, RemoteException {
    }

    /**
     * Builds one statusProcess element for the requested IDPROC. It answers from the in-memory
     * running status when one exists and otherwise falls back to the stored Processo rows.
     */
    public void getStatusProcess(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            // The request must carry a criterio child with TIPO and IDPROC; XMLUtils' required
            // getters are relied on to reject a request that lacks either.
            Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
            String tipo = XMLUtils.getRequiredAttributeAsString(criterio, "TIPO");
            String idProc = XMLUtils.getRequiredAttributeAsString(criterio, "IDPROC");

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

            Element statusProcessEl = new Element("statusProcess");
            // A non-null status means the process is still registered as running in this server's
            // BackgroundProcess instance, so everything below comes from memory rather than the
            // database.
            BackgroundProcess.ProcessStatus status = BackgroundProcess.getInstance().getStatus(idProc);

            if (status != null) {
                // Shows the live progress message while it is non-empty and falls back to the
                // result message otherwise, so the client gets whichever text is current.
                String resultado = (status.info.getProgressMsg() != null && !"".equals(status.info.getProgressMsg())) ? status.info.getProgressMsg() : status.info.getMsgResult();
                XMLUtils.addContentElement(statusProcessEl, "codigo", status.id);
                XMLUtils.addContentElement(statusProcessEl, "usuario", status.info.getNomeUsu());
                XMLUtils.addContentElement(statusProcessEl, "tipo", status.info.getType());
                XMLUtils.addContentElement(statusProcessEl, "resultado", resultado);
                XMLUtils.addContentElement(statusProcessEl, "empresa", status.info.getCodEmpresa());
                XMLUtils.addContentElement(statusProcessEl, "descEmpresa", status.info.getDescEmpresa());
                XMLUtils.addContentElement(statusProcessEl, "codDescEmp", status.info.getCodEmpresa() + " - " + status.info.getDescEmpresa());
                XMLUtils.addContentElement(statusProcessEl, "uf", status.info.getUf());
                XMLUtils.addContentElement(statusProcessEl, "dhExecIni", status.info.getDtProcessamento() != null ? dataHoraFormat.format(status.info.getDtProcessamento()) : "");
                // The process has not finished, so the end time reported is the moment of this
                // request.
                XMLUtils.addContentElement(statusProcessEl, "dhExecFim", dataHoraFormat.format(new Date()));
                XMLUtils.addContentElement(statusProcessEl, "dataProcessamento", status.info.getDtProcessamento() != null ? dataFormatArquivo.format(status.info.getDtProcessamento()) : "");
                // Elapsed time is now minus the recorded start in milliseconds. For example, a
                // start 3,725,000 ms ago passes 3725000 to TimeUtils.milisegundos2HHmmss. This
                // line reads getDtProcessamento() without the null check used two lines above.
                XMLUtils.addContentElement(statusProcessEl, "tempoExec", TimeUtils.milisegundos2HHmmss(System.currentTimeMillis() - status.info.getDtProcessamento().getTime()));
                XMLUtils.addContentElement(statusProcessEl, "status", StatusProcess.EXECUCAO.getValor());
                // Running entries are labelled X, the same STATUS value that the history and
                // delete finders in this class exclude from stored rows.
                XMLUtils.addContentElement(statusProcessEl, "statusLabel", "X");

                // Start and end dates of the processed period are added only when present, so
                // clients must treat dataInicio and dataFim as optional here.
                if (status.info.getDtInicial() != null) {
                    XMLUtils.addContentElement(statusProcessEl, "dataInicio", dataFormat.format(status.info.getDtInicial()));
                }

                if (status.info.getDtFinal() != null) {
                    XMLUtils.addContentElement(statusProcessEl, "dataFim", dataFormat.format(status.info.getDtFinal()));
                }

                if (status.info.getParams() != null && !"".equals(status.info.getParams())) {
                    XMLUtils.addContentElement(statusProcessEl, "parametros", status.info.getParams());
                }

                if (StringUtils.isNotEmpty(status.info.getNomeArquivo())) {
                    XMLUtils.addContentElement(statusProcessEl, "nomeArquivo", status.info.getNomeArquivo());
                }
            } else {
                // These four types are the only ones treated as possibly spread over several
                // Processo rows sharing one IDPROC. The choice switches both the sort order and
                // the merging branch below.
                boolean ehGeracaoDeArquivoDoLivroFiscal = Arrays.asList("EFD", "EFDPISCOF", "SINTEGRA", "SSINTEGRA").contains(tipo);

                // Every row returned already matches IDPROC, so the order set next decides which
                // row each branch uses.
                FinderWrapper finder = new FinderWrapper("Processo", "this.IDPROC = ? ", new Object[]{idProc});
                if (ehGeracaoDeArquivoDoLivroFiscal) {
                    // Ascending by start and then NROUNICO, so per-company results are joined in
                    // start order and the last row iterated is the most recently started.
                    finder.setOrderBy("this.DHINI, this.NROUNICO");
                } else {
                    // Newest first, so the single-record branch below takes the latest row for
                    // this IDPROC.
                    finder.setOrderBy("this.DHINI DESC");
                }

                // An empty result leaves statusProcessEl with no children, and that empty element
                // is still added to the response.
                Collection<PersistentLocalEntity> processos = dwfFacade.findByDynamicFinder(finder);
                if (!processos.isEmpty()) {
                    // Only a listed file type with more than one row takes the merging path. A
                    // single row, or any other type, goes to the one-record branch.
                    if (processos.size() > 1 && ehGeracaoDeArquivoDoLivroFiscal) {
                        // Several records under the same IDPROC: join each company's result into one message
                        StringBuilder sb = new StringBuilder();

                        DynamicVO processoVO = null;
                        for (PersistentLocalEntity entity : processos) {
                            // processoVO stays assigned after the loop, so the code after it reads
                            // the last row visited.
                            processoVO = (DynamicVO) entity.getValueObject();

                            Element parametros = null;
                            // PARAMS is stored as XML text whose root holds a parametros child
                            // with value-attribute children such as codEmp; an empty PARAMS leaves
                            // parametros null.
                            if (StringUtils.isNotEmpty(processoVO.asString("PARAMS"))) {
                                Document params = XMLUtils.buildDocumentFromString(processoVO.asString("PARAMS"), true);
                                Element config = params.getRootElement();
                                parametros = config.getChild("parametros");
                            }

                            // Rows without parametros add nothing to the joined message, though
                            // they can still be the last row whose status is reported.
                            if (parametros != null) {
                                String empresa = (parametros.getChild("codEmp") != null) ? XMLUtils.getAttributeAsString(parametros.getChild("codEmp"), "value") : "";
                                // MSGRESULT is a CLOB returned as a char array; a null value
                                // becomes an empty string.
                                String resultado = (processoVO.asClob("MSGRESULT") != null) ? new String(processoVO.asClob("MSGRESULT")) : "";

                                // A blank line separates companies. For example, codEmp 1 and 2
                                // with results ok and erro give "Empresa 1: ok", a blank line,
                                // then "Empresa 2: erro".
                                if (sb.length() > 0) {
                                    sb.append("\n\n");
                                }
                                sb.append("Empresa " + empresa + ": " + resultado);
                            }
                        }

                        // Status, code and type come from the last row visited, which is the
                        // latest-started row under the ascending order, not from an aggregate of
                        // all rows.
                        String statusLabel = processoVO.asString("STATUS");
                        XMLUtils.addContentElement(statusProcessEl, "codigo", processoVO.asString("IDPROC"));
                        XMLUtils.addContentElement(statusProcessEl, "tipo", processoVO.asString("TIPO"));
                        XMLUtils.addContentElement(statusProcessEl, "resultado", sb.length() > 0 ? sb.toString() : "");
                        // StatusProcess.getById maps the stored STATUS code to the value sent as
                        // status, while the raw code is sent as statusLabel.
                        XMLUtils.addContentElement(statusProcessEl, "status", StatusProcess.getById(statusLabel).getValor());
                        XMLUtils.addContentElement(statusProcessEl, "statusLabel", statusLabel);

                        // Tells the client that resultado holds one entry per company rather than
                        // a single process message.
                        XMLUtils.addContentElement(statusProcessEl, "multiEmpresa", "true");
                    } else {
                        // Under DHINI DESC the first matching row is the newest; break stops after
                        // it, so exactly one row is reported.
                        for (PersistentLocalEntity entity : processos) {
                            DynamicVO dynamicVO = (DynamicVO) entity.getValueObject();
                            // The finder already restricts IDPROC, so this check holds for the
                            // first row in normal use.
                            if (dynamicVO.asString("IDPROC").equals(idProc)) {
                                String statusLabel = dynamicVO.asString("STATUS");
                                XMLUtils.addContentElement(statusProcessEl, "codigo", dynamicVO.asString("IDPROC"));
                                XMLUtils.addContentElement(statusProcessEl, "tipo", dynamicVO.asString("TIPO"));
                                XMLUtils.addContentElement(statusProcessEl, "resultado", dynamicVO.asClob("MSGRESULT") != null ? new String(dynamicVO.asClob("MSGRESULT")) : "");

                                // Timestamps missing in the row become empty strings instead of
                                // formatted text.
                                XMLUtils.addContentElement(statusProcessEl, "dhExecIni", dynamicVO.asTimestamp("DHINI") != null ? dataHoraFormat.format(dynamicVO.asTimestamp("DHINI")) : "");
                                XMLUtils.addContentElement(statusProcessEl, "dhExecFim", dynamicVO.asTimestamp("DHFIM") != null ? dataHoraFormat.format(dynamicVO.asTimestamp("DHFIM")) : "");
                                XMLUtils.addContentElement(statusProcessEl, "dataProcessamento", dynamicVO.asTimestamp("DHINI") != null ? dataFormatArquivo.format(dynamicVO.asTimestamp("DHINI")) : "");

                                XMLUtils.addContentElement(statusProcessEl, "status", StatusProcess.getById(statusLabel).getValor());
                                XMLUtils.addContentElement(statusProcessEl, "statusLabel", statusLabel);

                                Element parametros = null;
                                if (StringUtils.isNotEmpty(dynamicVO.asString("PARAMS"))) {
                                    Document params = XMLUtils.buildDocumentFromString(dynamicVO.asString("PARAMS"), true);
                                    Element config = params.getRootElement();
                                    parametros = config.getChild("parametros");
                                }

                                // nomeArquivo appears only when PARAMS has a parametros block; it
                                // is then the value attribute or an empty string.
                                if (parametros != null) {
                                    Element nomeArquivo = parametros.getChild("nomeArquivo");
                                    if (nomeArquivo != null) {
                                        XMLUtils.addContentElement(statusProcessEl, "nomeArquivo", XMLUtils.getAttributeAsString(nomeArquivo, "value"));
                                    } else {
                                        XMLUtils.addContentElement(statusProcessEl, "nomeArquivo", "");
                                    }
                                }
                                break;
                            }
                        }
                    }
                }
            }

            // Appended in every case, including the empty element when nothing matched.
            ctx.getBodyElement().addContent(statusProcessEl);

        } catch (Exception e) {
            // Errors are wrapped and rethrown, but unlike the delete methods this path does not
            // mark the transaction rollback-only.
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Lists every process of the requested type: running entries from memory first, then stored
     * rows, all under one processos element.
     */
    public void getHistoryOfProcess(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
            String tipo = XMLUtils.getRequiredAttributeAsString(criterio, "TIPO");

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

            Element elementItens = new Element("processos");

            // Running entries go in first so they head the list above the stored history.
            buildList(BackgroundProcess.getInstance().getRunningInfo(), elementItens, tipo);

            // Stored rows with STATUS X are left out. Rows come newest start first, with NROUNICO
            // descending as the tie-breaker.
            FinderWrapper finder = new FinderWrapper("Processo", "this.TIPO = ? AND this.STATUS <> 'X' ", new Object[]{tipo});
            finder.setOrderBy("this.DHINI DESC, this.NROUNICO DESC");
            Collection<PersistentLocalEntity> processos = dwfFacade.findByDynamicFinder(finder);
            buildList(processos, elementItens, dwfFacade);

            ctx.getBodyElement().addContent(elementItens);

        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Adds in-memory running processes whose type equals tipo. A null or empty map adds nothing,
     * and type matching uses equals on the stored type, so that type must not be null.
     */
    private void buildList(Map<String, BackgroundProcess.ProcessStatus> runningInfo, Element elementItens, String tipo) throws Exception {
        if (runningInfo != null && !runningInfo.isEmpty()) {
            for (BackgroundProcess.ProcessStatus processStatus : runningInfo.values()) {
                // The break at the end of this block stops after the first matching entry, so at
                // most one running process of a type is listed per call.
                if (processStatus.info.getType().equals(tipo)) {
                    Element parametros = null;
                    // Parameter XML is parsed only to read the period dates; the raw text is still
                    // copied into parametros below.
                    if (StringUtils.isNotEmpty(processStatus.info.getParams())) {
                        Document params = XMLUtils.buildDocumentFromString(processStatus.info.getParams(), true);
                        Element config = params.getRootElement();
                        parametros = config.getChild("parametros");
                    }
                    Element processo = new Element("processo");
                    XMLUtils.addContentElement(processo, "codigo", processStatus.id);
                    XMLUtils.addContentElement(processo, "tipo", processStatus.info.getType());
                    XMLUtils.addContentElement(processo, "usuario", processStatus.info.getNomeUsu());
                    XMLUtils.addContentElement(processo, "uf", processStatus.info.getUf());
                    XMLUtils.addContentElement(processo, "empresa", processStatus.info.getCodEmpresa());
                    XMLUtils.addContentElement(processo, "descEmpresa", processStatus.info.getDescEmpresa());
                    XMLUtils.addContentElement(processo, "codDescEmp", processStatus.info.getCodEmpresa() + " - " + processStatus.info.getDescEmpresa());
                    XMLUtils.addContentElement(processo, "resultado", processStatus.info.getProgressMsg());
                    XMLUtils.addContentElement(processo, "dhExecIni", processStatus.info.getDtProcessamento() != null ? dataHoraFormat.format(processStatus.info.getDtProcessamento()) : "");
                    // dhExecFim is the request time, and tempoExec is measured up to now, because
                    // the process is still running.
                    XMLUtils.addContentElement(processo, "dhExecFim", dataHoraFormat.format(new Date()));
                    XMLUtils.addContentElement(processo, "dataProcessamento", processStatus.info.getDtProcessamento() != null ? dataFormatArquivo.format(processStatus.info.getDtProcessamento()) : "");
                    XMLUtils.addContentElement(processo, "tempoExec", TimeUtils.milisegundos2HHmmss(System.currentTimeMillis() - processStatus.info.getDtProcessamento().getTime()));
                    XMLUtils.addContentElement(processo, "status", StatusProcess.EXECUCAO.getValor());
                    XMLUtils.addContentElement(processo, "statusLabel", "X");

                    XMLUtils.addContentElement(processo, "parametros", processStatus.info.getParams());

                    if (parametros != null) {
                        if (parametros.getChild("datIni") != null) {
                            String dtIni = XMLUtils.getAttributeAsString(parametros.getChild("datIni"), "value");
                            // Only values longer than 10 characters are cut to their first 10, for
                            // example the date part of a 19-character date-time. A value of 10
                            // characters or fewer becomes an empty string.
                            XMLUtils.addContentElement(processo, "dataInicio", dtIni.length() > 10 ? dtIni.substring(0, 10) : "");
                        } else {
                            XMLUtils.addContentElement(processo, "dataInicio", "");
                        }
                        if (parametros.getChild("datFim") != null) {
                            String dtFim = XMLUtils.getAttributeAsString(parametros.getChild("datFim"), "value");
                            XMLUtils.addContentElement(processo, "dataFim", dtFim.length() > 10 ? dtFim.substring(0, 10) : "");
                        } else {
                            XMLUtils.addContentElement(processo, "dataFim", "");
                        }
                    }

                    if (StringUtils.isNotEmpty(processStatus.info.getNomeArquivo())) {
                        XMLUtils.addContentElement(processo, "nomeArquivo", processStatus.info.getNomeArquivo());
                    }

                    elementItens.addContent(processo);
                    // Ends the loop after one match; see the note above.
                    break;
                }
            }
        }
    }

    /**
     * Renders each stored Processo row as a processo element. Company, user, UF, period, file
     * version and file name come from the PARAMS XML when it has a parametros block; otherwise
     * only the user name is resolved, from the Usuario entity.
     */
    private void buildList(Collection<PersistentLocalEntity> processos, Element elementItens, EntityFacade dwfFacade) throws Exception {
        if (processos != null && !processos.isEmpty()) {
            for (PersistentLocalEntity entity : processos) {
                DynamicVO dynamicVO = (DynamicVO) entity.getValueObject();
                Element parametros = null;
                if (StringUtils.isNotEmpty(dynamicVO.asString("PARAMS"))) {
                    Document params = XMLUtils.buildDocumentFromString(dynamicVO.asString("PARAMS"), true);
                    Element config = params.getRootElement();
                    parametros = config.getChild("parametros");
                }

                Element processo = new Element("processo");
                XMLUtils.addContentElement(processo, "codigo", dynamicVO.asString("IDPROC"));
                XMLUtils.addContentElement(processo, "tipo", dynamicVO.asString("TIPO"));
                XMLUtils.addContentElement(processo, "resultado", dynamicVO.asClob("MSGRESULT") != null ? new String(dynamicVO.asClob("MSGRESULT")) : "");
                XMLUtils.addContentElement(processo, "dhExecIni", dynamicVO.asTimestamp("DHINI") != null ? dataHoraFormat.format(dynamicVO.asTimestamp("DHINI")) : "");
                XMLUtils.addContentElement(processo, "dhExecFim", dynamicVO.asTimestamp("DHFIM") != null ? dataHoraFormat.format(dynamicVO.asTimestamp("DHFIM")) : "");
                XMLUtils.addContentElement(processo, "dataProcessamento", dynamicVO.asTimestamp("DHINI") != null ? dataFormatArquivo.format(dynamicVO.asTimestamp("DHINI")) : "");
                // getById converts the stored STATUS code to the value sent as status; the code
                // itself goes out as statusLabel.
                XMLUtils.addContentElement(processo, "status", StatusProcess.getById(dynamicVO.asString("STATUS")).getValor());
                XMLUtils.addContentElement(processo, "statusLabel", dynamicVO.asString("STATUS"));
                XMLUtils.addContentElement(processo, "parametros", dynamicVO.asString("PARAMS"));

                // Duration is added only when both start and end exist. For example, DHINI
                // 10:00:00 and DHFIM 10:05:30 give 330,000 ms.
                if (dynamicVO.asTimestamp("DHINI") != null && dynamicVO.asTimestamp("DHFIM") != null) {
                    XMLUtils.addContentElement(processo, "tempoExec", TimeUtils.milisegundos2HHmmss(dynamicVO.asTimestamp("DHFIM").getTime() - dynamicVO.asTimestamp("DHINI").getTime()));
                }

                if (parametros != null) {
                    // Company fields are filled only when both codEmp and descEmp are present;
                    // otherwise all three are empty, so codDescEmp never shows a half pair.
                    if (parametros.getChild("codEmp") != null && parametros.getChild("descEmp") != null) {
                        String codEmp = XMLUtils.getAttributeAsString(parametros.getChild("codEmp"), "value");
                        String desEmp = XMLUtils.getAttributeAsString(parametros.getChild("descEmp"), "value");

                        XMLUtils.addContentElement(processo, "empresa", codEmp);
                        XMLUtils.addContentElement(processo, "descEmpresa", desEmp);
                        XMLUtils.addContentElement(processo, "codDescEmp", codEmp + " - " + desEmp);
                    } else {
                        XMLUtils.addContentElement(processo, "empresa", "");
                        XMLUtils.addContentElement(processo, "descEmpresa", "");
                        XMLUtils.addContentElement(processo, "codDescEmp", "");
                    }

                    if (parametros.getChild("nomeUsu") != null) {
                        XMLUtils.addContentElement(processo, "usuario", XMLUtils.getAttributeAsString(parametros.getChild("nomeUsu"), "value"));
                    } else {
                        XMLUtils.addContentElement(processo, "usuario", "");
                    }

                    if (parametros.getChild("uf") != null) {
                        XMLUtils.addContentElement(processo, "uf", XMLUtils.getAttributeAsString(parametros.getChild("uf"), "value"));
                    } else {
                        XMLUtils.addContentElement(processo, "uf", "");
                    }

                    if (parametros.getChild("datIni") != null) {
                        String dtIni = XMLUtils.getAttributeAsString(parametros.getChild("datIni"), "value");
                        // Same cut as for running entries: longer values keep their first 10
                        // characters, and shorter ones become empty.
                        XMLUtils.addContentElement(processo, "dataInicio", dtIni.length() > 10 ? dtIni.substring(0, 10) : "");
                    } else {
                        XMLUtils.addContentElement(processo, "dataInicio", "");
                    }

                    if (parametros.getChild("datFim") != null) {
                        String dtFim = XMLUtils.getAttributeAsString(parametros.getChild("datFim"), "value");
                        XMLUtils.addContentElement(processo, "dataFim", dtFim.length() > 10 ? dtFim.substring(0, 10) : "");
                    } else {
                        XMLUtils.addContentElement(processo, "dataFim", "");
                    }

                    Element versaoArquivo = parametros.getChild("versaoArquivo");
                    if (versaoArquivo != null) {
                        XMLUtils.addContentElement(processo, "versaoArquivo", XMLUtils.getAttributeAsString(versaoArquivo, "value"));
                    } else {
                        XMLUtils.addContentElement(processo, "versaoArquivo", "");
                    }

                    Element nomeArquivo = parametros.getChild("nomeArquivo");
                    if (nomeArquivo != null) {
                        XMLUtils.addContentElement(processo, "nomeArquivo", XMLUtils.getAttributeAsString(nomeArquivo, "value"));
                    } else {
                        XMLUtils.addContentElement(processo, "nomeArquivo", "");
                    }
                } else {
                    // Without parametros the row gives no user name, so it is read from Usuario by
                    // the row's CODUSU. Company, UF and period elements are then omitted
                    // altogether.
                    DynamicVO usuVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[]{dynamicVO.asBigDecimal("CODUSU")});
                    XMLUtils.addContentElement(processo, "usuario", usuVO.asString("NOMEUSU"));
                }
                elementItens.addContent(processo);
            }
        }
    }

    /**
     * Asks the BackgroundProcess singleton to cancel the given IDPROC. No JapeSession is opened
     * here, and any failure rolls back the EJB transaction before being rethrown.
     */
    public void finalizarProcesso(ServiceContext ctx) throws MGEModelException {
        try {
            Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
            String processo = XMLUtils.getRequiredAttributeAsString(criterio, "IDPROC");

            BackgroundProcess.getInstance().cancelProcess(processo);
        } catch (Exception e) {
            throwsMGEExceptionRollingBack(e);
        }
    }

    /**
     * Bulk-deletes stored rows of a type whose status is not X and whose DHINI is earlier than
     * dbDate() minus 10, then reports how many were removed.
     */
    public void excluirProcessos(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
            String tipo = XMLUtils.getRequiredAttributeAsString(criterio, "TIPO");
            Element processos = new Element("processos");
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            FinderWrapper finder = new FinderWrapper("Processo",
                    "this.TIPO = ? AND this.STATUS <> 'X' AND this.DHINI < dbDate() - 10 ",
                    new Object[]{tipo});

            // removeByCriteria returns the number of rows removed, which is sent back as
            // quantidade; zero means nothing matched.
            int result = dwfFacade.removeByCriteria(finder);
            XMLUtils.addContentElement(processos, "quantidade", result);

            ctx.getBodyElement().addContent(processos);
        } catch (Exception e) {
            // Marks the transaction rollback-only, so removals made in this call are not committed
            // if anything failed.
            throwsMGEExceptionRollingBack(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Deletes the stored row or rows for one IDPROC of the given type, again skipping status X,
     * and returns the count removed.
     */
    public void excluirProcessoIndividual(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();

            Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
            String tipo = XMLUtils.getRequiredAttributeAsString(criterio, "TIPO");
            String idProc = XMLUtils.getRequiredAttributeAsString(criterio, "IDPROC");

            Element processos = new Element("processos");
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            FinderWrapper finder = new FinderWrapper("Processo",
                    "this.TIPO = ? AND this.STATUS <> 'X' AND IDPROC = ?",
                    new Object[]{tipo, idProc});

            int result = dwfFacade.removeByCriteria(finder);
            XMLUtils.addContentElement(processos, "quantidade", result);

            ctx.getBodyElement().addContent(processos);
        } catch (Exception e) {
            throwsMGEExceptionRollingBack(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Deletes every stored row of the type except those with status X, with no age limit, and
     * returns the count removed.
     */
    public void excluirTodosProcessos(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();

            Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
            String tipo = XMLUtils.getRequiredAttributeAsString(criterio, "TIPO");

            Element processos = new Element("processos");
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            FinderWrapper finder = new FinderWrapper("Processo",
                    "this.TIPO = ? AND this.STATUS <> 'X' ",
                    new Object[]{tipo});

            int result = dwfFacade.removeByCriteria(finder);
            XMLUtils.addContentElement(processos, "quantidade", result);

            ctx.getBodyElement().addContent(processos);
        } catch (Exception e) {
            throwsMGEExceptionRollingBack(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Called by the container; the stored context is what allows the rollback helper to work.
     */
    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        this.ctx = ctx;
    }

    /**
     * Marks the current container transaction for rollback before rethrowing, so the caller sees
     * the exception and no partial change is committed. It needs setSessionContext to have run
     * first.
     */
    private void throwsMGEExceptionRollingBack(Throwable e) throws MGEModelException {
        ctx.setRollbackOnly();
        MGEModelException.throwMe(e);
    }
}
