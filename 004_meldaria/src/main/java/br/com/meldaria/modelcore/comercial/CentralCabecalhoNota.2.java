package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.call.service.CallServiceExecutor;
import br.com.meldaria.modelcore.comercial.centrais.NumeroSerieGlobalHelper;
import br.com.meldaria.modelcore.comercial.nfe.NFeUtils;
import br.com.meldaria.modelcore.comercial.nfe.ServicosCTeHelper;
import br.com.meldaria.modelcore.comercial.nfe.ServicosNFComHelper;
import br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2;
import br.com.meldaria.modelcore.comercial.nfse.NFSeHelpper;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.ExceptionIterator;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.naming.OperationNotSupportedException;

import org.jdom.Element;

public class CentralCabecalhoNota {

    private DynamicVO cabVO;
    private PersistentLocalEntity cabEntity;
    private DynamicVO topVO;

    private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

    // Sinaliza o fim com sucesso do bloco transacional, forçando o rollback dele
    private class CancelamentoOKException extends Exception {

    }

    // Tentativas extras de concluir o cancelamento quando o erro casa com autoRetryWhenPattern
    private static Integer maxAutoRetry = Integer.parseInt(System.getProperty("skw.cancel.nota.auto.retry.max", "3"));
    /**
     * The wait is in milliseconds for Thread.sleep. Both properties are parsed once at class load,
     * so a value that is not a number fails class initialization.
     */
    private static Long autoRetryWait = Long.parseLong(System.getProperty("skw.cancel.nota.auto.retry.wait", "1000"));
    private static Pattern autoRetryWhenPattern;

    private int cancelarNota(final CancelamentoNotaCtx cancelCtx, final Element acompanhamentos) throws Exception {

        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();

            // cabVO must be loaded before cancelling. The notes to cancel are derived from it.
            if (cabVO == null) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E02328", new IllegalStateException("Erro interno: É necessário inicializar a CentralCabecalhoNota."));
            }

            final Collection<DynamicVO> notasCancelar = new ArrayList<DynamicVO>();

            if (CentralCabecalhoNota.ehPacoteRemessa(cabVO)) {
                Collection<BigDecimal> notasRemessa = getNotasRemessa(cabVO.asBigDecimal("NUNOTA"));

                for (BigDecimal nuNota : notasRemessa) {
                    // C joins on V.NUNOTAORIG, so the NUREM test applies to nuNota's own header.
                    // Any positive count stops the whole package before anything is changed.
                    BigDecimal count = NativeSql.getBigDecimal("COUNT(1)", "TGFVAR V, TGFCAB C", "V.NUNOTAORIG=? AND C.NUNOTA=V.NUNOTAORIG AND V.NUNOTA <> V.NUNOTAORIG AND C.NUREM IS NULL", nuNota);

                    if (count.compareTo(BigDecimal.ZERO) > 0) {
                        throw SKError.registry(TSLevel.ERROR, "CORE_E02329", new Exception(String.format("O documento de Nro. Único %s não pode ser cancelado pois deu origem a um ou vários documentos que não fazem parte do pacote de remessa.", nuNota.toString())));
                    }

                    adicionaAcompanhamento(nuNota, "As notas de número único: " + cabVO.asBigDecimal("NUNOTA")
                            + " e " + cabVO.asBigDecimal("NUREM") + " Fazem parte de um pacote de remessa.");
                }

                // For a package, every note in it is cancelled, including this one.
                notasCancelar.addAll(getNotasRemessaVO(cabVO.asBigDecimal("NUNOTA")));
            } else {
                notasCancelar.add(cabVO);
            }

            for (DynamicVO vo : notasCancelar) {

                // This is the same object as cancelCtx, so setting cabVO here overwrites it for
                // every later note.
                final CancelamentoNotaCtx remessaCtx = cancelCtx;
                boolean ehCupomFiscal;

                inicializaNota(vo);

                // The checks below read the cabVO field, not vo.
                remessaCtx.cabVO = cabVO;

                ehCupomFiscal = ComercialUtils.ehCupomFiscal(cabVO.asBigDecimal("NUNOTA"));

                if (ehCupomFiscal) {
                    throw SKError.registry(TSLevel.ERROR, "CORE_E02330", new OperationNotSupportedException("Cupom Fiscal só pode ser cancelado pelo FastService."));
                }

                validacoesBasicasCancelamento(cancelCtx);

                // By operator precedence this reads as STATUSNFE "D" or (STATUSNFSE "D" and
                // ATUALEST found in "E-B"), so the stock-update test only narrows the NFS-e case.
                if ("D".equals(cabVO.asString("STATUSNFE")) || "D".equals(cabVO.asString("STATUSNFSE")) && "E-B".indexOf(topVO.asString("ATUALEST")) > -1) {
                    if (NumeroSerieGlobalHelper.usaSerieGlobal() && NumeroSerieGlobalHelper.notaPossuiProdutosComSerieGlobal(cabVO)) {

                        final PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", cabVO.asBigDecimal("NUNOTA"));
                        final DynamicVO cabPersistentVO = (DynamicVO) cabEntity.getValueObject();

                        // This transaction commits on its own. The series removal and the TOP
                        // change stay even though the note is not cancelled.
                        hnd.execWithTX(new JapeSession.TXBlock() {

                            // não desfaz as renegociações
                            public void doWithTx() throws Exception {
                                JapeSession.putProperty("br.com.meldaria.mgecom.centralnotas.ajuste.nota.denegada", "S");

                                NumeroSerieGlobalHelper.removerSeriesNota(cabVO);
                                ServicosNFeHelper2.trocaTopDenegada(cabPersistentVO, dwfEntityFacade, cabEntity);
                            }
                        });

                        BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");
                        adicionaAcompanhamento(nuNota, String.format("Nota não cancelada pois trata-se de ser NF-e denegada. A top foi alterada para %s.", cabPersistentVO.asBigDecimal("CODTIPOPER")));
                        if (acompanhamentos != null) {
                            Element nota = new Element("nunota");
                            nota.setText(nuNota.toString());
                            acompanhamentos.addContent(nota);
                        }
                        // The whole call stops at the first denied note that matches. Later notes
                        // in notasCancelar are neither checked nor cancelled, and the method
                        // returns 0.
                        return 0;
                    }
                }
            }

            try {
                // This pass runs the whole cancellation, including PRE_CANCELAMENTO, only to
                // surface errors. It always ends by throwing, so the transaction is undone and
                // nothing it wrote persists.
                hnd.execWithTX(new JapeSession.TXBlock() {

                    public void doWithTx() throws Exception {

                        BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");
                        // This runs in the rolled-back pass and only for the note loaded when the
                        // pass starts.
                        WmsHelper.retornarOrrenciasEstoque(nuNota, dwfEntityFacade);
                        // desfaz as renegociações
                        VendaMaisHelper.desfazRenegociacoesVendaMais(notasCancelar, false);

                        final Map<BigDecimal, BigDecimal> nuRemByNuNota = limparNuRem(notasCancelar);

                        for (DynamicVO vo : notasCancelar) {

                            // limparNuRem changed the stored headers, so the VO is read again.
                            // Otherwise the copy in the list would still carry the old NUREM.
                            if (nuRemByNuNota.size() > 0) {
                                vo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{vo.asBigDecimal("NUNOTA")});
                            }

                            CentralCabecalhoNota.this.inicializaNota(vo);
                            cancelCtx.cabVO = cabVO;

                            if (!ComercialUtils.ehNFE(cabVO) && (!ComercialUtils.ehNFSE(cabVO) || ComercialUtils.ehCancelamentoNFSeManual(cabVO)) && !ComercialUtils.ehCTE(cabVO) && !ComercialUtils.ehCTeOS(cabVO)
                                    && !ComercialUtils.ehNFCom(cabVO)) {
                                // Notes that are not electronic documents only reach
                                // concluirCancelamento in this pass when limparNuRem returned
                                // entries.
                                if (nuRemByNuNota.size() > 0) {
                                    concluirCancelamento(cabVO, cancelCtx);
                                }

                                continue;
                            }

                            String motivoCancelamento = cancelCtx.motivoCancelamento();
                            // NFS-e skips the length rule. For the other electronic types a reason
                            // of 14 or 256 characters is rejected.
                            if ((motivoCancelamento.length() >= 15) && (motivoCancelamento.length() <= 255) || ComercialUtils.ehNFSE(cabVO)) {
                                concluirCancelamento(cabVO, cancelCtx);
                            } else {
                                throw SKError.registry(TSLevel.ERROR, "CORE_E04903", new IllegalArgumentException("A justificativa do cancelamento deve ter pelo menos 15 e no mximo 255 caracteres."));
                            }
                        }

                        if (CallServiceExecutor.isCallServices()) {
                            int i = 0;
                            CallServiceExecutor executor = new CallServiceExecutor();
                            for (DynamicVO cabVO : notasCancelar) {
                                executor.addParam("I", i++, "NUNOTA", cabVO.asBigDecimal("NUNOTA"));
                            }
                            executor.call("PRE_CANCELAMENTO");
                        }

                        atualizarNuRemCanceladas(nuRemByNuNota);

                        throw SKError.registry(TSLevel.ERROR, "CORE_E02331", new CancelamentoOKException()); // força um rollback
                    }
                });
            } catch (CentralCabecalhoNota.CancelamentoOKException e) {
                // concluido com sucesso
            }

            // While an NFS-e substitution is being validated, only the rolled-back pass runs. The
            // count is returned with nothing persisted.
            Boolean validandoSubstituicaoNfse = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecom.centralnotas.validacaoSubstituicaoNfse", Boolean.FALSE);
            // se está validando a substituição, não continua a execução
            if (validandoSubstituicaoNfse) {
                return notasCancelar.size();
            }

            // With this client event present, no cancellation is made. Only the WMS receipt data
            // is added to the event's response, and the method returns 0.
            if (!ServiceContext.getCurrent().hasClientEvent("br.com.meldaria.mgecom.cancelamento.nfeAcimaTolerancia")) {

                // The map is filled inside the transaction block, which can only reach final
                // locals, and read later by the conclusion step.
                final Map<BigDecimal, BigDecimal> nuRemByNuNota = new HashMap<BigDecimal, BigDecimal>();

                hnd.execWithTX(new JapeSession.TXBlock() {

                    public void doWithTx() throws Exception {

                        //desfaz as renegociações
                        VendaMaisHelper.desfazRenegociacoesVendaMais(notasCancelar, true);
                        // This time the undo is not part of a rolled-back pass and is kept.
                        nuRemByNuNota.putAll(limparNuRem(notasCancelar));
                    }
                });

                for (DynamicVO vo : notasCancelar) {

                    // Each note is read again because the previous transaction changed the stored
                    // headers.
                    vo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{vo.asBigDecimal("NUNOTA")});
                    inicializaNota(vo);
                    cancelCtx.cabVO = cabVO;

                    // The NF-e, NFS-e, CT-e and NFCom cancellations run outside any transaction
                    // opened here, before the local conclusion below. A failed retry loop does not
                    // repeat or undo them.
                    if (ComercialUtils.ehNFE(cabVO)) {//cancela NFe

                        Collection<BigDecimal> notas = new ArrayList<BigDecimal>();
                        notas.add(cabVO.asBigDecimal("NUNOTA"));

                        int versaoNfe = ServicosNFeHelper2.resolveVersoesNFe(notas);
                        // Versions below 2 cannot be cancelled here.
                        if (versaoNfe < 2) {
                            throw SKError.registry(TSLevel.ERROR, "CORE_E02332", new Exception(NFeUtils.getMsgErroVersaoNfe()));
                        }
                        ServicosNFeHelper2 helper = ServicosNFeHelper2.build();
                        helper.setCancelamentoContext(cancelCtx);
                        helper.cancelarNFe();

                    } else {
                        if (ComercialUtils.ehNFSE(cabVO)) {

                            if (!"M".equals(cabVO.asString("Empresa.EmpresaFinanceiro.TIPTRANSMNFSE")) && !ComercialUtils.ehCancelamentoNFSeManual(cabVO)) {
                                NFSeHelpper helpper = new NFSeHelpper();
                                Collection<BigDecimal> notasParaCancelar = Arrays.asList(cabVO.asBigDecimal("NUNOTA"));

                                helpper.cancelarNotas(notasParaCancelar, cancelCtx.motivoCancelamento());

                                if (helpper.getQtdNFSeCanceladas() < 1) {

                                    Element nota = new Element("nunota");
                                    nota.setText(cabVO.asBigDecimal("NUNOTA").toString());
                                    acompanhamentos.addContent(nota);
                                    // The call stops here with 0 when the provider cancelled no
                                    // NFS-e. Notes after this one in the list are left untouched.
                                    return 0;
                                }
                            }
                        } else {
                            if (ComercialUtils.ehCTE(cabVO) || ComercialUtils.ehCTeOS(cabVO)) {
                                ServicosCTeHelper helper = new ServicosCTeHelper();
                                helper.setCancelamentoContext(cancelCtx);
                                helper.cancelarCTe();
                            } else {
                                if (ComercialUtils.ehNFCom(cabVO)) {
                                    ServicosNFComHelper nfComHelper = ServicosNFComHelper.build();
                                    nfComHelper.setCancelamentoContext(cancelCtx);
                                    nfComHelper.cancelarNFCom();
                                }
                            }
                        }
                    }

                    // Only the local conclusion is retried. With the defaults (3 retries, 1000
                    // ms), a matching error allows at most 4 runs and 3 seconds of waiting. Any
                    // other error is rethrown on the first failure.
                    int tentativas = 0;
                    while (true) {
                        try {
                            hnd.execWithTX(new JapeSession.TXBlock() {

                                public void doWithTx() throws Exception {
                                    concluirCancelamento(cabVO, cancelCtx);
                                    atualizarNuRemNotaCancelada(cabVO.asBigDecimal("NUNOTA"), nuRemByNuNota.get(cabVO.asBigDecimal("NUNOTA")));
                                }
                            });
                            break;
                        } catch (Exception e) {
                            if (tentativas < maxAutoRetry && mustExecuteAgain(e)) {
                                Thread.sleep(autoRetryWait);
                                tentativas++;
                            } else {
                                throw e;
                            }
                        }
                    }
                }

                // PRE_CANCELAMENTO runs here a second time, after the notes are cancelled, with
                // the same NUNOTA list as in the rolled-back pass.
                if (CallServiceExecutor.isCallServices()) {
                    int indice = 0;
                    CallServiceExecutor executor = new CallServiceExecutor();
                    for (DynamicVO cabVO : notasCancelar) {
                        executor.addParam("I", indice++, "NUNOTA", cabVO.asBigDecimal("NUNOTA"));
                    }
                    executor.call("PRE_CANCELAMENTO");
                }
                return notasCancelar.size();
            } else {

                //devemos atualizar o elemento de resposta caso tenha data/doca de recebimento
                if (cancelCtx.docaRecebimentoWMS != null) {
                    Element clientResponse = (Element) ServiceContext.getCurrent().getClientEvents().get("br.com.meldaria.mgecom.cancelamento.nfeAcimaTolerancia");
                    Element e = new Element("recebimento");
                    XMLUtils.addAttributeElement(e, "doca", cancelCtx.docaRecebimentoWMS);
                    XMLUtils.addAttributeElement(e, "data", TimeUtils.formataDDMMYYYY(cancelCtx.dtRecebimentoWMS));
                    clientResponse.addContent(e);
                }
            }

        } finally {
            // The session is closed on every path, including the early returns.
            JapeSession.close(hnd);
        }

        return 0;

    }

    /**
     * This variant covers only the current note. It has no package expansion, no validation pass
     * and no transmission. The map stays empty, so the NUREM passed on is always null.
     */
    private int cancelarNotaSistema(final CancelamentoNotaCtx cancelCtx, final Element acompanhamentos) throws Exception {

        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();

            if (cabVO == null) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E02333", new IllegalStateException("Erro interno: É necessário inicializar a CentralCabecalhoNota."));
            }

            final Collection<DynamicVO> notasCancelar = new ArrayList<DynamicVO>();
            notasCancelar.add(cabVO);

            // Same as cancelarNota, the tolerance event skips the cancellation, and this variant
            // returns 0.
            if (ServiceContext.getCurrent().hasClientEvent("br.com.meldaria.mgecom.cancelamento.nfeAcimaTolerancia")) {
                return 0;
            }

            final Map<BigDecimal, BigDecimal> nuRemByNuNota = new HashMap<BigDecimal, BigDecimal>();


            for (DynamicVO vo : notasCancelar) {

                vo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{vo.asBigDecimal("NUNOTA")});
                inicializaNota(vo);
                cancelCtx.cabVO = cabVO;

                int i = 0;
                while (true) {
                    try {
                        hnd.execWithTX(new JapeSession.TXBlock() {

                            public void doWithTx() throws Exception {
                                concluirCancelamento(cabVO, cancelCtx);
                                atualizarNuRemNotaCancelada(cabVO.asBigDecimal("NUNOTA"), nuRemByNuNota.get(cabVO.asBigDecimal("NUNOTA")));

                            }
                        });
                        break;
                    } catch (Exception e) {
                        if (i < maxAutoRetry && mustExecuteAgain(e)) {
                            Thread.sleep(autoRetryWait);
                            i++;
                        } else {
                            throw e;
                        }
                    }
                }
            }
            return notasCancelar.size();
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * The cause chain is walked. Causes with a null message are skipped, and the first message
     * containing a match of the pattern makes the error retryable.
     */
    private boolean mustExecuteAgain(Throwable e) {
        // With no pattern set, no error is ever retried.
        if (autoRetryWhenPattern == null) {
            return false;
        }

        final FinalWrapper<Boolean> found = new FinalWrapper<Boolean>();
        found.setWrapperReference(Boolean.FALSE);

        ExceptionIterator.iterate(e, new ExceptionIterator.CauseIterator() {
            @Override
            public boolean onNextCause(Throwable cause) {
                if (cause.getMessage() != null) {

                    Matcher m = autoRetryWhenPattern.matcher(cause.getMessage());
                    // find() accepts a match anywhere in the message, not only the whole text.
                    if (m.find()) {
                        found.setWrapperReference(Boolean.TRUE);
                        return true;
                    }
                }

                return false;
            }

        });

        return found.getWrapperReference();
    }

    /**
     * Cria o rateio para a nota, considerando o rateio do produto.
     *
     * @throws Exception
     */
    public void criarRateioParaNota() throws Exception {
        // Same as criarRateioParaNota(true).
        criarRateioParaNota(true);
    }

}
