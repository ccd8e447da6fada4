package br.com.meldaria.modelcore.comercial.nfe;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.CentralCabecalhoNota;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.ServicosNFeHelper;
import br.com.meldaria.modelcore.comercial.centrais.NumeroSerieGlobalHelper;
import br.com.meldaria.nfe.NFeServiceReturn;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.exception.InternetNotConnectedException;
import br.com.meldaria.nfe.util.Constants;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

public class ServicosNFeHelper2 extends DocumentoEletronicoHelper {

    private void cancelarNFe(final BigDecimal numeroNota, Empresa empresa, ServicosNFeHelper.ResultadoCancelamentoNFe resultCanNFe, RelatorioServicosNfe relatorioServicosNfe) throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();

            // CHAVENFE and NUMPROTOC must be non-null, since trim is called on them directly.
            String chaveNFE = cancelamentoContext.cabVO().asString("CHAVENFE").trim();
            String numProtocNFE = cancelamentoContext.cabVO().asString("NUMPROTOC").trim();
            String opcaoEnvio = null;
            NFeServiceReturn nfeServiceReturn = null;
            Element cabServicoEl = new Element("cancNFe", Constants.NAMESPACE);

            XMLUtils.setAttibuteValue(cabServicoEl, "versao", NFeUtils.getVersaoTag("cancNFe",
                    cancelamentoContext.cabVO().asInt("TipoOperacao.CODMODDOC"), empresa.versaoNFe));

            Element infCanc = new Element("infCanc");

            XMLUtils.setAttibuteValue(infCanc, "Id", new StringBuilder("ID").append(chaveNFE).toString());
            XMLUtils.addContentElement(infCanc, "tpAmb", empresa.ambiente);
            XMLUtils.addContentElement(infCanc, "xServ", "CANCELAR");
            XMLUtils.addContentElement(infCanc, "chNFe", chaveNFE);
            XMLUtils.addContentElement(infCanc, "nProt", numProtocNFE);

            String justificativa = cancelamentoContext.motivoCancelamento();

            if (justificativa.length() < 15) {
                throw new IllegalArgumentException("A justificativa do cancelamento deve ter pelo menos 15 caracteres.");
            }

            XMLUtils.addContentElement(infCanc, "xJust", justificativa);

            cabServicoEl.addContent(infCanc);

            // infCanc and its children are built without a namespace, so the namespace is applied
            // to the whole tree here.
            XMLUtils.setNamespaceRecursively(cabServicoEl, Constants.NAMESPACE);

            // The note was issued in the UF's SVC contingency. The age is counted from DHPROTOC,
            // or from DTNEG when there is no protocol date.
            if (cancelamentoContext.cabVO().asInt("TPEMISNFE") == SvcPorUf.buscaSvcPorUf(empresa.uf)) {
                Timestamp dtInicio = null;
                if (cancelamentoContext.cabVO().asTimestamp("DHPROTOC") == null) {
                    dtInicio = cancelamentoContext.cabVO().asTimestamp("DTNEG");
                } else {
                    dtInicio = cancelamentoContext.cabVO().asTimestamp("DHPROTOC");
                }

                // Após 7 dias a nota emitida em SVC é cancelada pela opção de envio normal
                int qtdDiasNeg = TimeUtils.getDifference(new Timestamp(System.currentTimeMillis()), dtInicio);
                if (qtdDiasNeg > 7) {
                    opcaoEnvio = "1";
                } else {
                    opcaoEnvio = String.valueOf(SvcPorUf.buscaSvcPorUf(empresa.uf));
                }
            } else {
                // Outside SVC, the send option comes only from the series.
                opcaoEnvio = getOpcaoEnvio(cancelamentoContext.cabVO().asString("SERIENOTA"));
            }

            Map<String, String> params = new HashMap<>();
            params.put("xmlAssinado", "false");
            params.put("uf", empresa.uf);
            params.put("cnpj", empresa.cgc);
            params.put("tipoAmbiente", empresa.ambiente);
            params.put("opcaoEnvio", opcaoEnvio);

            addCustomParams(params, cancelamentoContext.cabVO().asInt("TipoOperacao.CODMODDOC"), empresa.versaoNFe);

            SanNFe sanNfe = SanNFe.validatorVersion();
            Document xmlCancelamento = new Document(cabServicoEl);
            nfeServiceReturn = sanNfe.assinarXmlCancelamento(xmlCancelamento, params);
            final Document xmlCancelamentoAssinado = nfeServiceReturn.getXmlSigned();

            // The signed request is written in its own transaction before the service is called,
            // so it is stored before the cancellation is sent.
            hnd.execWithTX(new JapeSession.TXBlock() {

                @Override
                public void doWithTx() throws Exception {
                    salvarXmlCancelamento(numeroNota, xmlCancelamentoAssinado);
                }
            });
            // From here on, the document passed is the signed one, so the service must not sign it
            // again.
            params.put("xmlAssinado", "true");
            nfeServiceReturn = sanNfe.nfeCancelamentoNF(xmlCancelamentoAssinado, params);
            final Element retCancNFe = nfeServiceReturn.getElement();

            Element infCancEl = retCancNFe.getChild("infCanc", Constants.NAMESPACE);
            // If the response has no infCanc, the method records nothing, sends no e-mail and
            // leaves the context's result unset.
            if (infCancEl != null) {

                Element cStatEl = infCancEl.getChild("cStat", Constants.NAMESPACE);

                Element dhRecbtoNotaEl = infCancEl.getChild("dhRecbto", Constants.NAMESPACE);
                String strDhRecbtoNota = "";
                Timestamp dhRecbtoNota = null;

                Element xMotivo = infCancEl.getChild("xMotivo", Constants.NAMESPACE);
                String motivoCancelamento = "";
                if (xMotivo != null) {
                    motivoCancelamento = xMotivo.getText();
                }

                if (dhRecbtoNotaEl != null) {
                    strDhRecbtoNota = ComercialNFEUtils.formatoddmmmaaaahhmm(dhRecbtoNotaEl.getText());
                    dhRecbtoNota = TimeUtils.buildTimestamp(strDhRecbtoNota);
                }

                Element nProtEl = infCancEl.getChild("nProt", Constants.NAMESPACE);
                String nProt = "";
                if (nProtEl != null) {
                    nProt = nProtEl.getText();
                }

                // cStat must be present and numeric; otherwise the parse throws.
                int cStat = Integer.valueOf(cStatEl.getText()).intValue();

                int status = NFeUtils.StatusServicoNFe.getStatusServicoNFe(cStat);

                final Element xmlCancelamentoRoot = xmlCancelamentoAssinado.getRootElement();

                // Both trees are detached here because JDOM will not add an element that already
                // has a parent, and salvarXmlAutorizacaoCancelamento places them under a new
                // procCancNFe element.
                retCancNFe.detach();
                xmlCancelamentoRoot.detach();

                if (status == 101) {

                    resultCanNFe.setNroProtocolo(nProt);
                    resultCanNFe.setDhRecbtoNota(dhRecbtoNota);

                    hnd.execWithTX(new JapeSession.TXBlock() {

                        @Override
                        public void doWithTx() throws Exception {
                            salvarXmlAutorizacaoCancelamento(numeroNota, retCancNFe, xmlCancelamentoRoot);
                        }
                    });
                } else {
                    // 218 e 420: a nota já consta como cancelada, então consulta a situação dela
                    if ((cStat == 218) || (cStat == 420)) {
                        // The consulted status replaces cStat, so setStatusServ further down
                        // reports the status from the query rather than 218 or 420. If that status
                        // is not 101, nothing is saved, but the e-mail and the result are still
                        // produced.
                        Element infProtEl = XMLUtils.SimpleXPath.selectSingleNode(consultarStatusDaNota(numeroNota), ".//infCanc");
                        cStatEl = infProtEl.getChild("cStat", Constants.NAMESPACE);
                        cStat = Integer.valueOf(cStatEl.getText()).intValue();
                        dhRecbtoNotaEl = infProtEl.getChild("dhRecbto", Constants.NAMESPACE);
                        strDhRecbtoNota = ComercialNFEUtils.formatoddmmmaaaahhmm(dhRecbtoNotaEl.getText());
                        dhRecbtoNota = TimeUtils.buildTimestamp(strDhRecbtoNota);
                        nProtEl = infProtEl.getChild("nProt", Constants.NAMESPACE);
                        nProt = nProtEl.getText();

                        status = NFeUtils.StatusServicoNFe.getStatusServicoNFe(cStat);

                        if (status == 101) {
                            resultCanNFe.setNroProtocolo(nProt);
                            resultCanNFe.setDhRecbtoNota(dhRecbtoNota);

                            hnd.execWithTX(new JapeSession.TXBlock() {

                                @Override
                                public void doWithTx() throws Exception {
                                    salvarXmlAutorizacaoCancelamento(numeroNota, retCancNFe, xmlCancelamentoRoot);
                                }
                            });
                        }
                    } else {
                        // Any other status aborts with the xMotivo text, which is empty when the
                        // response has none.
                        throw new Exception(motivoCancelamento);
                    }
                }

                // E-mail failures never abort the cancellation; they are turned into a warning in
                // the report.
                enviarXmlCancelamentoPorEmail(hnd, numeroNota, relatorioServicosNfe);

                resultCanNFe.setStatusServ(cStat);

                // opcaoEnvio is always numeric here, either "1", "3" or the SVC code.
                montaRetornoConsulta(nfeServiceReturn, "gerarCancelamentoDeNFE", relatorioServicosNfe, Integer.parseInt(opcaoEnvio));

                resultCanNFe.setRelatorioServNFe(relatorioServicosNfe);

                cancelamentoContext.setResultadoCancelamentoNFe(resultCanNFe);
            }
        } catch (InternetNotConnectedException ince) {
            throw new Exception("Não foi possível obter conexão com a internet");
        } catch (Exception e) {
            throw e;
        } finally {
            // The session is closed on every path, including failures.
            JapeSession.close(hnd);
        }
    }

    private void enviarXmlCancelamentoPorEmail(JapeSession.SessionHandle hnd, final BigDecimal numeroNota, final RelatorioServicosNfe relatorioServicosNfe) {
        this.enviarXmlCancelamentoPorEmail(hnd, numeroNota, relatorioServicosNfe, false);
    }

    /**
     * Runs in its own transaction, so an e-mail failure does not undo the work already saved.
     */
    public void enviarXmlCancelamentoPorEmail(JapeSession.SessionHandle hnd, final BigDecimal numeroNota, final RelatorioServicosNfe relatorioServicosNfe, final boolean notaJaCancelada) {
        try {
            hnd.execWithTX(new JapeSession.TXBlock() {

                @Override
                public void doWithTx() throws Exception {
                    enviarXmlCancelamentoPorEmail(numeroNota, notaJaCancelada);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // The exception message is shown only when the note was already cancelled; otherwise
            // the warning is generic.
            relatorioServicosNfe.addAviso(numeroNota, "Erro ao enviar e-mail de cancelamento" + (notaJaCancelada ? ": " + e.getMessage() : ""));
        }
    }

    private void cancelarNFePorEvento(final BigDecimal numeroNota, ServicosNFeHelper.ResultadoCancelamentoNFe resultCanNFe, final RelatorioServicosNfe relatorioServicosNfe) throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            String motivoCancelamento = cancelamentoContext.motivoCancelamento();
            // The event route enforces 15 to 255 characters, while the older route above checks
            // only the minimum.
            if ((motivoCancelamento.length() < 15) || (motivoCancelamento.length() > 255)) {
                throw new IllegalArgumentException("A justificativa do cancelamento deve ter pelo menos 15 e no máximo 255 caracteres.");
            }
            EventoCancelamentoNFe eventoCancelamentoNFe = new EventoCancelamentoNFe(relatorioServicosNfe);
            eventoCancelamentoNFe.enviar(numeroNota, motivoCancelamento);
            Element infCancEl = null;
            // Without a return event, infCancEl stays null and nothing is recorded.
            if (eventoCancelamentoNFe.retEventoElem != null) {
                infCancEl = XMLUtils.SimpleXPath.selectSingleNode(eventoCancelamentoNFe.retEventoElem, ".//infEvento");
            }
            if (infCancEl != null) {
                Element cStatEl = XMLUtils.SimpleXPath.selectSingleNode(infCancEl, ".//cStat");

                int cStat = Integer.valueOf(cStatEl.getText()).intValue();

                Element dhRegEventoEl = XMLUtils.SimpleXPath.selectSingleNode(infCancEl, ".//dhRegEvento");
                String strDhRegEvento = "";
                Timestamp dhRegEvento = null;

                if (dhRegEventoEl != null) {
                    // Only the first 19 characters are kept, which drops anything after the
                    // seconds, such as an offset. A shorter value throws
                    // StringIndexOutOfBoundsException.
                    strDhRegEvento = ComercialNFEUtils.formatoddmmmaaaahhmm(dhRegEventoEl.getText().substring(0, 19));
                    dhRegEvento = TimeUtils.buildTimestamp(strDhRegEvento);
                }

                Element nProtEl = XMLUtils.SimpleXPath.selectSingleNode(infCancEl, ".//nProt");
                String nProt = "";
                if (nProtEl != null) {
                    nProt = nProtEl.getText();
                }

                // Here the protocol and date are stored whatever cStat is. The status itself is
                // passed on unchanged.
                resultCanNFe.setNroProtocolo(nProt);
                resultCanNFe.setDhRecbtoNota(dhRegEvento);

                resultCanNFe.setStatusServ(cStat);

                enviarXmlCancelamentoPorEmail(hnd, numeroNota, relatorioServicosNfe);

                resultCanNFe.setRelatorioServNFe(relatorioServicosNfe);

                cancelamentoContext.setResultadoCancelamentoNFe(resultCanNFe);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            JapeSession.close(hnd);
        }
    }

    private String getOpcaoEnvio(String serieNota) throws Exception {
        NFeUtils.validaSerie(serieNota);

        // Séries de 900 a 999 usam a opção de envio 3
        int serie = BigDecimalUtil.valueOf(serieNota).intValue();
        // For example, series "899" gives "1", while "900" and "999" give "3".
        boolean isSerieSEFAZ = (serie < 900) || (serie > 999);

        return isSerieSEFAZ ? "1" : "3";
    }

    /**
     * The row keyed by numeroNota is expected to exist. XMLPROTCANC receives the return alone, and
     * XMLENVCLICANC receives procCancNFe with the request first and the return second. Both
     * elements must already be detached.
     */
    private void salvarXmlAutorizacaoCancelamento(BigDecimal numeroNota, Element retCancNFe, Element xmlCancelamento) throws Exception {
        PersistentLocalEntity arquivoNotaEntity = this.dwfFacade.findEntityByPrimaryKey("ArquivoNFe", numeroNota);
        DynamicVO arquivoNotaVO = (DynamicVO) arquivoNotaEntity.getValueObject();

        arquivoNotaVO.setProperty("XMLPROTCANC", this.xmlOut.outputString(retCancNFe).toCharArray());


        Element procCancNFe = new Element("procCancNFe");

        procCancNFe.addContent(xmlCancelamento);
        procCancNFe.addContent(retCancNFe);

        arquivoNotaVO.setProperty("XMLENVCLICANC", this.xmlOut.outputString(procCancNFe).toCharArray());

        arquivoNotaEntity.setValueObject((EntityVO) arquivoNotaVO);
    }

    @Override
    public Element consultarStatusDaNota(BigDecimal numeroNota) throws Exception {
        // Only this one note is loaded, so the first company is the note's company.
        carregaEmpresasAgrupandoNotas(Arrays.asList(new BigDecimal[]{numeroNota}));
        Empresa empresa = (Empresa) this.empresas.iterator().next();

        DynamicVO notaVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", numeroNota);
        String chave = notaVO.asString("CHAVENFE");
        String tipoEmissao = String.valueOf(notaVO.asInt("TPEMISNFE"));

        // Without a key, no query is made; a warning is added and null is returned.
        if (chave == null) {
            this.relatorioServicos.addAviso(numeroNota, "A nota " + numeroNota + " não tem chavenfe.");
            return null;
        }
        try {
            consultarStatusNotaPelaChave(empresa, notaVO);

            // The emission type doubles as the send option used in the report.
            montaRetornoConsulta(this.respostaServico, "consultarStatusDaNota", this.relatorioServicos, Integer.parseInt(tipoEmissao));
        } catch (InternetNotConnectedException ince) {
            throw new Exception("Não foi possível obter conexão com a internet");
        }

        return this.respostaServico.getElement();
    }

    private void consultarStatusNotaPelaChave(Empresa empresa, BigDecimal nuNota) throws Exception {
        DynamicVO notaVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
        consultarStatusNotaPelaChave(empresa, notaVO);
    }

    private void consultarStatusNotaPelaChave(Empresa empresa, DynamicVO notaVO) throws Exception {
        int codModDoc = notaVO.asInt("TipoOperacao.CODMODDOC");

        Element cabServicoEl = new Element("consSitNFe", Constants.NAMESPACE);

        XMLUtils.setAttibuteValue(cabServicoEl, "versao", NFeUtils.getVersaoTag("consSitNFe", codModDoc, empresa.versaoNFe));
        XMLUtils.addContentElement(cabServicoEl, "tpAmb", empresa.ambiente);
        XMLUtils.addContentElement(cabServicoEl, "xServ", "CONSULTAR");
        XMLUtils.addContentElement(cabServicoEl, "chNFe", notaVO.asString("CHAVENFE"));

        XMLUtils.setNamespaceRecursively(cabServicoEl, Constants.NAMESPACE);

        Map<String, String> params = buildParams(empresa);
        // Emission types 4 and 9 are queried with send option 1. Every other type is sent as its
        // own option.
        if ((4 == notaVO.asInt("TPEMISNFE")) || (9 == notaVO.asInt("TPEMISNFE"))) {
            params.put("opcaoEnvio", String.valueOf(1));
        } else {
            params.put("opcaoEnvio", String.valueOf(notaVO.asInt("TPEMISNFE")));
        }

        addCustomParams(params, codModDoc, empresa.versaoNFe);

        // The reply is kept in respostaServico, which consultarStatusDaNota reads after this call
        // returns.
        this.respostaServico = SanNFe.validatorVersion().nfeConsultaNF(new Document(cabServicoEl), params);
    }

    public static boolean validarCancelamentoNFE(CentralCabecalhoNota.CancelamentoNotaCtx cancelamentoContext) throws Exception {
        DynamicVO notaVO = cancelamentoContext.cabVO();

        return validarCancelamentoNFE(notaVO, cancelamentoContext);
    }

    public static boolean validarCancelamentoNFE(DynamicVO notaVO) throws Exception {
        return validarCancelamentoNFE(notaVO, null);
    }

    public static boolean validarCancelamentoNFE(DynamicVO notaVO, CentralCabecalhoNota.CancelamentoNotaCtx cancelamentoContext) throws Exception {
        // ATUALEST is matched with indexOf against "E-B", so "E" and "B" count. Only such
        // global-series notes may be cancelled while denied.
        boolean ehNotaSerieGlobalDenegada = NumeroSerieGlobalHelper.usaSerieGlobal() && NumeroSerieGlobalHelper.notaPossuiProdutosComSerieGlobal(notaVO) && "E-B".indexOf(notaVO.asString("TipoOperacao.ATUALEST")) > -1;

        if ("D".equals(notaVO.asString("STATUSNFE")) && !ehNotaSerieGlobalDenegada) {
            throw new IllegalStateException(new StringBuilder().append("Nota ").append(notaVO.asBigDecimal("NUNOTA")).append(" DENEGADA não pode ser Cancelada.").toString());
        }

        // Only approved notes, or denied notes under the global-series exception, reach the
        // deadline check. Every other status throws below.
        if (("A".equals(notaVO.asString("STATUSNFE"))) || (("D".equals(notaVO.asString("STATUSNFE"))) && (ehNotaSerieGlobalDenegada))) {
            BigDecimal qtdHorasNeg = new BigDecimal(TimeUtils.getDifferenceInHour(new Timestamp(System.currentTimeMillis()), notaVO.asTimestamp("DHPROTOC") == null ? notaVO.asTimestamp("DTNEG") : notaVO.asTimestamp("DHPROTOC")));
            BigDecimal prazoRegCancelamento = notaVO.asBigDecimalOrZero("Empresa.EmpresaFinanceiro.PRZREGCANNOTA");
            BigDecimal prazoTolCancelamento = notaVO.asBigDecimalOrZero("Empresa.EmpresaFinanceiro.PRZTOLCANNOTA");
            boolean temDenunciaEspontanea = notaVO.asBoolean("Empresa.EmpresaFinanceiro.TEMDENUESPONT");

            // The deadline applies only when a context is given. The one-argument overload never
            // blocks on time. For example, with a regular deadline of 24 and a tolerance of 168, a
            // note 200 hours old exceeds both.
            if ((qtdHorasNeg.doubleValue() > prazoRegCancelamento.doubleValue()) && (qtdHorasNeg.doubleValue() > prazoTolCancelamento.doubleValue()) && (cancelamentoContext != null)) {
                CentralCabecalhoNota.ProtocoloCancelamentoNfeAcimaTolerancia protocolo = cancelamentoContext.getProtocoloCancelamento(notaVO.asBigDecimal("NUNOTA"));

                // When no protocol has been supplied, the note may be rejected outright. Otherwise
                // it is listed in a client event, and false is returned so the cancellation does
                // not go ahead.
                if ((protocolo == null) || (StringUtils.isEmpty(protocolo.getNumeroProtocolo()))) {

                    if (!ComercialNFEUtils.ehPossivelCancelarComProtocolo(qtdHorasNeg, prazoRegCancelamento, prazoTolCancelamento, temDenunciaEspontanea)) {
                        // The message cites the tolerance deadline, or the regular deadline when
                        // the tolerance is zero.
                        throw new Exception(new StringBuilder().append("Nota Nro. Único ").append(notaVO.asBigDecimal("NUNOTA")).append(". O cancelamento de nota NF-e após ").append(prazoTolCancelamento.doubleValue() == 0.0D ? prazoRegCancelamento.toString() : prazoTolCancelamento.toString()).append(" horas da 'Dt. Protocolo NF-e' é permitido somente se a empresa estiver configurada com denúncia espontânea nas preferências da empresa, aba NF-e.").toString());
                    }

                    Element nota = new Element("nota");

                    XMLUtils.setAttibuteValue(nota, "nuNota", notaVO.asBigDecimal("NUNOTA"));
                    XMLUtils.setAttibuteValue(nota, "numeroNota", notaVO.asBigDecimal("NUMNOTA"));

                    // When the event already exists in this service call, the note is appended to
                    // it, so several notes gather under one cancelamento element.
                    if (ServiceContext.getCurrent().hasClientEvent("br.com.meldaria.mgecom.cancelamento.nfeAcimaTolerancia")) {
                        Element cancelamento = (Element) ServiceContext.getCurrent().getClientEvents().get("br.com.meldaria.mgecom.cancelamento.nfeAcimaTolerancia");

                        cancelamento.addContent(nota);
                    } else {
                        Element cancelamento = new Element("cancelamento");

                        cancelamento.addContent(nota);

                        ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgecom.cancelamento.nfeAcimaTolerancia", cancelamento);
                    }

                    return false;
                }
            }

        } else {
            throw new IllegalStateException(new StringBuilder().append("Nota ").append(notaVO.asBigDecimal("NUNOTA")).append(" não está aprovada na SEFAZ, ela não pode ser cancelada.").toString());
        }

        return true;
    }
}
