/*
 * Answers service requests about background processes by reading a required "criterio" element
 * from the request body and appending an XML result to the response body. Processes still running
 * are read from the in-memory BackgroundProcess registry and reported with status EXECUCAO and
 * label "X". Finished ones come from persisted "Processo" entities through the DWF facade. Each
 * read or delete opens a JapeSession and closes it in finally. The cancel and delete operations
 * mark the container transaction rollback-only on failure, which needs the SessionContext the
 * container passes to setSessionContext first.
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

import java.math.BigDecimal;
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
 * SB responsável por consultar e gerenciar processos executados em background.
 */
public class BackgroundProcessSPBean implements SessionBean {

    /**
     * Session context saved by setSessionContext. Business methods take a ServiceContext parameter
     * also named ctx, which hides this field inside them; only throwsMGEExceptionRollingBack reads
     * the field.
     */
    private SessionContext ctx;

    /**
     * Day/month/year with 24-hour time, used for the dhExecIni and dhExecFim elements. All methods
     * share these formatter instances.
     */
    private SimpleDateFormat dataHoraFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    /**
     * Date-only format used for the dataInicio and dataFim elements of running processes.
     */
    private SimpleDateFormat dataFormat = new SimpleDateFormat("dd/MM/yyyy");
    /**
     * Day, month and year with no separators, used for the dataProcessamento element.
     */
    private SimpleDateFormat dataFormatArquivo = new SimpleDateFormat("ddMMyyyy");

    /**
     * The container lifecycle callbacks are empty because the bean holds no resources between
     * calls; sessions are opened and closed inside each method.
     */
    public void ejbCreate() throws CreateException {
    }

    public void ejbActivate() throws EJBException, RemoteException {
    }

    public void ejbPassivate() throws EJBException, RemoteException {
    }

    public void ejbRemove() throws EJBException, RemoteException {
    }

    /**
     * Buscar o status do processo selecionado que está sendo feito em background.
     */
    public void getStatusProcess(ServiceContext ctx) throws MGEModelException {
        // Declared outside the try block so the finally block can reach it whichever step fails.
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();

            // TIPO is read here but only affects the persisted-row branch, where it selects
            // ordering and multi-company handling.
            Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
            String tipo = XMLUtils.getRequiredAttributeAsString(criterio, "TIPO");
            String idProc = XMLUtils.getRequiredAttributeAsString(criterio, "IDPROC");

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            Element statusProcessEl = new Element("statusProcess");

            // The in-memory registry is checked first. A non-null status means the process is
            // still known to be running, so the database is not queried at all.
            BackgroundProcess.ProcessStatus status = BackgroundProcess.getInstance().getStatus(idProc);

            if (status != null) {
                String resultado;
                // resultado prefers the progress message while one is set and not empty, and falls
                // back to the result message. resultBoletos always carries the result message.
                if (status.info.getProgressMsg() != null && !"".equals(status.info.getProgressMsg())) {
                    resultado = status.info.getProgressMsg();
                } else {
                    resultado = status.info.getMsgResult();
                }
                XMLUtils.addContentElement(statusProcessEl, "codigo", status.id);
                XMLUtils.addContentElement(statusProcessEl, "usuario", status.info.getNomeUsu());
                XMLUtils.addContentElement(statusProcessEl, "tipo", status.info.getType());
                XMLUtils.addContentElement(statusProcessEl, "resultado", resultado);
                XMLUtils.addContentElement(statusProcessEl, "resultBoletos", status.info.getMsgResult());
                XMLUtils.addContentElement(statusProcessEl, "empresa", status.info.getCodEmpresa());
                XMLUtils.addContentElement(statusProcessEl, "descEmpresa", status.info.getDescEmpresa());
                XMLUtils.addContentElement(statusProcessEl, "codDescEmp", status.info.getCodEmpresa() + " - " + status.info.getDescEmpresa());
                XMLUtils.addContentElement(statusProcessEl, "uf", status.info.getUf());
                XMLUtils.addContentElement(statusProcessEl, "dhExecIni", status.info.getDtProcessamento() != null ? dataHoraFormat.format(status.info.getDtProcessamento()) : "");
                // For a running process the end time is simply the current time. tempoExec is the
                // milliseconds elapsed since the start, so a process started 90000 ms ago reports
                // that duration.
                XMLUtils.addContentElement(statusProcessEl, "dhExecFim", dataHoraFormat.format(new Date()));
                XMLUtils.addContentElement(statusProcessEl, "dataProcessamento", status.info.getDtProcessamento() != null ? dataFormatArquivo.format(status.info.getDtProcessamento()) : "");
                XMLUtils.addContentElement(statusProcessEl, "tempoExec", status.info.getDtProcessamento() != null ? TimeUtils.milisegundos2HHmmss(System.currentTimeMillis() - status.info.getDtProcessamento().getTime()) : "");
                XMLUtils.addContentElement(statusProcessEl, "status", StatusProcess.EXECUCAO.getValor());
                XMLUtils.addContentElement(statusProcessEl, "statusLabel", "X");

                // The optional elements below are added only when their values exist, so clients
                // must accept a response that lacks dataInicio, dataFim, parametros or
                // nomeArquivo.
                if (status.info.getDtInicial() != null) {
                    XMLUtils.addContentElement(statusProcessEl, "dataInicio", dataFormat.format(status.info.getDtInicial()));
                }

                if (status.info.getDtFinal() != null) {
                    XMLUtils.addContentElement(statusProcessEl, "dataFim", dataFormat.format(status.info.getDtFinal()));
                }


                if (!(status.info.getParams() == null || "".equals(status.info.getParams()))) {
                    XMLUtils.addContentElement(statusProcessEl, "parametros", status.info.getParams());
                }

                if (StringUtils.isNotEmpty(status.info.getNomeArquivo())) {
                    XMLUtils.addContentElement(statusProcessEl, "nomeArquivo", status.info.getNomeArquivo());
                }
            } else {

                // The four fiscal-book file types can store several rows under one IDPROC. Those
                // rows are read oldest first (DHINI, then NROUNICO), while other types are read
                // newest first.
                boolean ehGeracaoDeArquivoDoLivroFiscal = Arrays.asList("EFD", "EFDPISCOF", "SINTEGRA", "SSINTEGRA").contains(tipo);

                FinderWrapper finder = new FinderWrapper("Processo", "this.IDPROC = ? ", new Object[]{idProc});

                if (ehGeracaoDeArquivoDoLivroFiscal) {
                    finder.setOrderBy("this.DHINI, this.NROUNICO");
                } else {
                    finder.setOrderBy("this.DHINI DESC");
                }


                Collection<PersistentLocalEntity> processos = dwfFacade.findByDynamicFinder(finder);

                // When no row matches, an empty statusProcess element is still returned.
                if (!processos.isEmpty()) {
                    // Several fiscal rows are merged into one resultado with one line per company,
                    // separated by a blank line, for example "Empresa 1: ..." followed by "Empresa
                    // 2: ...". Rows whose PARAMS lack a parametros element are left out of the
                    // text.
                    if (processos.size() > 1 && ehGeracaoDeArquivoDoLivroFiscal) {
                        StringBuilder sb = new StringBuilder();
                        DynamicVO processoVO = null;
                        for (PersistentLocalEntity entity : processos) {
                            processoVO = (DynamicVO) entity.getValueObject();
                            Element parametros = null;
                            if (StringUtils.isNotEmpty(processoVO.asString("PARAMS"))) {
                                Document params = XMLUtils.buildDocumentFromString(processoVO.asString("PARAMS"), true);
                                Element config = params.getRootElement();
                                parametros = config.getChild("parametros");
                            }

                            if (parametros != null) {
                                String empresa = parametros.getChild("codEmp") != null ? XMLUtils.getAttributeAsString(parametros.getChild("codEmp"), "value") : "";
                                String resultado = processoVO.asClob("MSGRESULT") != null ? new String(processoVO.asClob("MSGRESULT")) : "";

                                if (sb.length() > 0) {
                                    sb.append("\n\n");
                                }

                                sb.append("Empresa " + empresa + ": " + resultado);
                            }
                        }


                        // After the loop processoVO holds the last row. In the ascending DHINI
                        // order that is the most recently started one, and its IDPROC, TIPO and
                        // STATUS are reported for the whole group.
                        String statusLabel = processoVO.asString("STATUS");
                        XMLUtils.addContentElement(statusProcessEl, "codigo", processoVO.asString("IDPROC"));
                        XMLUtils.addContentElement(statusProcessEl, "tipo", processoVO.asString("TIPO"));
                        XMLUtils.addContentElement(statusProcessEl, "resultado", sb.length() > 0 ? sb.toString() : "");
                        XMLUtils.addContentElement(statusProcessEl, "status", StatusProcess.getById(statusLabel).getValor());
                        XMLUtils.addContentElement(statusProcessEl, "statusLabel", statusLabel);
                        XMLUtils.addContentElement(statusProcessEl, "multiEmpresa", "true");
                    } else {
                        // The finder already filters by IDPROC, so the first row matches and the
                        // break stops after it. For non-fiscal types that is the newest row.
                        for (PersistentLocalEntity entity : processos) {
                            DynamicVO dynamicVO = (DynamicVO) entity.getValueObject();
                            if (dynamicVO.asString("IDPROC").equals(idProc)) {
                                String statusLabel = dynamicVO.asString("STATUS");
                                XMLUtils.addContentElement(statusProcessEl, "codigo", dynamicVO.asString("IDPROC"));
                                XMLUtils.addContentElement(statusProcessEl, "tipo", dynamicVO.asString("TIPO"));
                                XMLUtils.addContentElement(statusProcessEl, "resultado", dynamicVO.asClob("MSGRESULT") != null ? new String(dynamicVO.asClob("MSGRESULT")) : "");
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

                                if (parametros != null) {

                                    // nomeArquivo comes from the value attribute of the parameter
                                    // element, or is empty when that element is missing. When
                                    // PARAMS has no parametros element at all, no nomeArquivo
                                    // element is written.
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

            ctx.getBodyElement().addContent(statusProcessEl);
        } catch (Exception e) {
            // Any failure, including malformed PARAMS XML, is rethrown as MGEModelException
            // without marking the transaction for rollback.
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Lists the processes of one TIPO, with running entries from the registry first and then
     * persisted rows newest first. codEmpresa is optional and reads as zero when absent. It
     * filters only the persisted rows, never the running ones.
     */
    public void getHistoryOfProcess(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();

            Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
            String tipo = XMLUtils.getRequiredAttributeAsString(criterio, "TIPO");
            BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimalOrZero(criterio, "codEmpresa");

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            Element elementItens = new Element("processos");

            Map<String, BackgroundProcess.ProcessStatus> runningInfo = BackgroundProcess.getInstance().getRunningInfo();
            buildList(runningInfo, elementItens, tipo);

            // Rows whose STATUS is 'X', the label this bean also gives running processes, are left
            // out of this list. NROUNICO breaks ties between rows that started at the same moment.
            FinderWrapper finder = new FinderWrapper("Processo", "this.TIPO = ? AND this.STATUS <> 'X' ", new Object[]{tipo});
            finder.setOrderBy("this.DHINI DESC, this.NROUNICO DESC");

            Collection<PersistentLocalEntity> processos = dwfFacade.findByDynamicFinder(finder);
            buildList(processos, elementItens, dwfFacade, codEmp);

            ctx.getBodyElement().addContent(elementItens);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Adds at most one running process, the first entry of the requested type in the map's
     * iteration order, because of the break below.
     */
    private void buildList(Map<String, BackgroundProcess.ProcessStatus> runningInfo, Element elementItens, String tipo) throws Exception {
        if (runningInfo != null && !runningInfo.isEmpty()) {
            for (BackgroundProcess.ProcessStatus processStatus : runningInfo.values()) {
                if (processStatus.info.getType().equals(tipo)) {
                    Element parametros = null;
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
                    XMLUtils.addContentElement(processo, "dhExecFim", dataHoraFormat.format(new Date()));
                    XMLUtils.addContentElement(processo, "dataProcessamento", processStatus.info.getDtProcessamento() != null ? dataFormatArquivo.format(processStatus.info.getDtProcessamento()) : "");
                    XMLUtils.addContentElement(processo, "tempoExec", processStatus.info.getDtProcessamento() != null ? TimeUtils.milisegundos2HHmmss(System.currentTimeMillis() - processStatus.info.getDtProcessamento().getTime()) : "");
                    XMLUtils.addContentElement(processo, "status", StatusProcess.EXECUCAO.getValor());
                    XMLUtils.addContentElement(processo, "statusLabel", "X");
                    // Unlike getStatusProcess, the raw parameter string is always written here,
                    // even when it is null or empty.
                    XMLUtils.addContentElement(processo, "parametros", processStatus.info.getParams());

                    // datIni and datFim values longer than 10 characters are cut to their first
                    // 10, so a 19-character value keeps only its first 10. A missing element
                    // yields an empty string.
                    if (parametros != null) {
                        if (parametros.getChild("datIni") != null) {
                            String dtIni = XMLUtils.getAttributeAsString(parametros.getChild("datIni"), "value");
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

                    break;
                }
            }
        }
    }

    /**
     * Parses each row's PARAMS to find its codEmp (zero when PARAMS is empty). It then lets a
     * fresh BackgroundProcess decide whether the row matches the requested company and, if so,
     * build the row's XML into elementItens.
     */
    private void buildList(Collection<PersistentLocalEntity> processos, Element elementItens, EntityFacade dwfFacade, BigDecimal codEmpresa) throws Exception {
        if (processos != null && !processos.isEmpty()) {
            BackgroundProcess backgroundProcess;
            for (PersistentLocalEntity entity : processos) {
                DynamicVO dynamicVO = (DynamicVO) entity.getValueObject();
                backgroundProcess = new BackgroundProcess();
                Element parametros = null;
                BigDecimal codEmpParametro = BigDecimal.ZERO;
                if (StringUtils.isNotEmpty(dynamicVO.asString("PARAMS"))) {
                    Document params = XMLUtils.buildDocumentFromString(dynamicVO.asString("PARAMS"), true);
                    Element config = params.getRootElement();
                    parametros = config.getChild("parametros");
                    // Reaching here requires PARAMS to contain a parametros element; the codEmp
                    // value inside it defaults to zero when absent.
                    codEmpParametro = XMLUtils.getAttributeAsBigDecimalOrZero(parametros.getChild("codEmp"), "value");
                }

                Element processo = new Element("processo");
                if (backgroundProcess.validaRegistroPorEmpresa(codEmpresa, codEmpParametro)) {
                    backgroundProcess.buildProcesso(dwfFacade, elementItens, parametros, processo, dynamicVO);
                }

            }
        }
    }

    /**
     * Cancels by IDPROC through the in-memory registry only. No JapeSession is opened, and on
     * failure the transaction is marked for rollback.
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
     * Deletes persisted processes of one TIPO whose start is more than 10 units before the
     * database date and whose STATUS is not 'X'. Company filtering and file handling (extension,
     * path) are left to excluirProcessoRepositorio. The number it reports goes back in
     * "quantidade".
     */
    public void excluirProcessos(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();

            Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
            String tipo = XMLUtils.getRequiredAttributeAsString(criterio, "TIPO");
            String extensionFile = XMLUtils.getRequiredAttributeAsString(criterio, "extensionFile");
            String path = XMLUtils.getRequiredAttributeAsString(criterio, "path");
            BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimalOrZero(criterio, "codEmpresa");
            BackgroundProcess backgroundProcess = new BackgroundProcess();

            Element processos = new Element("processos");
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

            FinderWrapper finder = new FinderWrapper("Processo", "this.TIPO = ? AND this.STATUS <> 'X' AND this.DHINI < dbDate() - 10 ", new Object[]{tipo});
            Collection<DynamicVO> processosVO = dwfFacade.findByDynamicFinderAsVO(finder);

            int qtdProcessosExcluidos = backgroundProcess.excluirProcessoRepositorio(processosVO, tipo, extensionFile, path, codEmp);
            XMLUtils.addContentElement(processos, "quantidade", qtdProcessosExcluidos);
            ctx.getBodyElement().addContent(processos);
        } catch (Exception e) {
            // Rolling back here undoes any removals made before the failure.
            throwsMGEExceptionRollingBack(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Removes the persisted rows matching both TIPO and IDPROC and reports how many went, which is
     * zero when none match. Rows with STATUS 'X' are never removed by this query.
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

            FinderWrapper finder = new FinderWrapper("Processo", "this.TIPO = ? AND this.STATUS <> 'X' AND IDPROC = ?", new Object[]{tipo, idProc});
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
     * Removes every non-'X' row of the given TIPO regardless of company or age, and returns the
     * count in "quantidade".
     */
    public void excluirTodosProcessos(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();

            Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
            String tipo = XMLUtils.getRequiredAttributeAsString(criterio, "TIPO");

            Element processos = new Element("processos");

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

            FinderWrapper finder = new FinderWrapper("Processo", "this.TIPO = ? AND this.STATUS <> 'X' ", new Object[]{tipo});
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
     * Called by the container before any business method. The stored context is what lets
     * throwsMGEExceptionRollingBack mark the transaction.
     */
    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        this.ctx = ctx;
    }

    /**
     * Marks the transaction rollback-only before rethrowing so the container discards partial
     * work. It relies on setSessionContext having stored the field.
     */
    private void throwsMGEExceptionRollingBack(Throwable e) throws MGEModelException {
        ctx.setRollbackOnly();
        MGEModelException.throwMe(e);
    }

}
