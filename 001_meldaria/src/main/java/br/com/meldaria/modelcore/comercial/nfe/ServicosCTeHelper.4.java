package br.com.meldaria.modelcore.comercial.nfe;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.ServicosNFeHelper;
import br.com.meldaria.modelcore.comercial.centrais.NumeroSerieGlobalHelper;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.NumeracaoNotaHelper;
import br.com.meldaria.nfe.NFeServiceReturn;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.exception.InvalidXMLException;
import br.com.meldaria.nfe.util.Constants;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.ExceptionIterator;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

/**
 * Sends CT-e lots, reads their status and protocols, numbers the documents, asks the user about
 * contingency and cancels by event, writing each outcome back to CabecalhoNota and
 * LoteNotaFiscalEletronica.
 */
public class ServicosCTeHelper extends DocumentoEletronicoHelper {

    private void solicitarAutorizacao(final Empresa empresa, final Map<String, String> params, final ModeloDocumento modeloDocumento) throws Exception, ParseException, PersistenceException {
        for (final LoteNFe loteCTe : modeloDocumento.lotes) {
            // An empty lot is rejected here because the branches below read the first document of
            // the lot with iterator().next().
            if (loteCTe.notas.size() < 1) {
                throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E03980", new IllegalStateException("Lote de CT-e est\u00e1 vazio!"));
            }
            params.put("idLote", String.valueOf(loteCTe.numeroLote));
            this.addCustomParams(params, loteCTe.codModDoc, empresa.versaoCTe);
            Element enviCTe = null;
            // A lot is treated as CT-e OS only when it holds exactly one document and that
            // document is flagged ehCTeOS.
            final boolean ehCTeOS = loteCTe.notas.size() == 1 && ((DocumentoEletronico)loteCTe.notas.iterator().next()).ehCTeOS;
            // In OS or synchronous mode only the first document's own XML is sent, with no enviCTe
            // wrapper around it.
            if (ehCTeOS || this.ehCTeSincrono(empresa)) {
                enviCTe = ((DocumentoEletronico)loteCTe.notas.iterator().next()).xml;
            }
            else {
                enviCTe = new Element("enviCTe");
                XMLUtils.setAttibuteValue(enviCTe, "versao", CTeUtils.getVersaoTag(empresa.versaoCTe));
                XMLUtils.addContentElement(enviCTe, "idLote", loteCTe.numeroLote);
                // The namespace is applied before the CTe children are added, so only the wrapper
                // and its idLote are changed by it.
                XMLUtils.setNamespaceRecursively(enviCTe, Constants.NAMESPACE_CTE);
                for (final DocumentoEletronico cte : loteCTe.notas) {
                    enviCTe.addContent(cte.xml);
                }
            }
            NFeServiceReturn retornoSefaz = null;
            try {
                final Document cteDoc = new Document(enviCTe);
                if (ehCTeOS) {
                    retornoSefaz = SanNFe.getInstance().cteRecepcaoOS(cteDoc, params);
                }
                else if (this.ehCTeSincrono(empresa)) {
                    params.put("ehCTeSincrono", "S");
                    retornoSefaz = SanNFe.getInstance().cteRecepcaoLoteSincrono(cteDoc, params);
                }
                else {
                    params.put("ehCTeSincrono", "N");
                    retornoSefaz = SanNFe.getInstance().cteRecepcaoLote(cteDoc, params);
                }
            }
            catch (Exception e) {
                if (ExceptionIterator.isCausedBy(e, InvalidXMLException.class)) {
                    final String errorMessage = this.formatErrorMessage(e.getMessage());
                    throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E03981", new IllegalStateException(errorMessage));
                }
                throw e;
            }
            finally {
                // JDOM lets an element have only one parent, so the CTe elements are detached from
                // the wrapper even when sending fails, leaving cte.xml free to be attached again.
                // For OS the sent element is the document itself, so nothing is stripped.
                if (!ehCTeOS) {
                    enviCTe.removeChildren("CTe", Constants.NAMESPACE_CTE);
                }
            }
            // With no return, the lot is skipped and its notes and lot record are left unchanged.
            if (retornoSefaz == null) {
                continue;
            }
            final Element xmlRetorno = retornoSefaz.getElement();

            // The namespace is cleared so the getChild and content lookups below can use plain
            // names.
            XMLUtils.setNamespaceRecursively(xmlRetorno, Namespace.getNamespace("", ""));
            if (ehCTeOS || this.ehCTeSincrono(empresa)) {
                this.processaRetornoSincronoCTeOS(empresa, modeloDocumento, loteCTe, retornoSefaz);
            }
            else {
                this.japeSession.execWithTX(new JapeSession.TXBlock() {
                    @Override
                    public void doWithTx() throws Exception {
                        final int statusServico = XMLUtils.getContentChildAsBigDecimal(xmlRetorno, "cStat").intValue();
                        String observacao = null;
                        String numeroRecebimento = null;
                        // 103 is the only status handled as received here. The receipt number and
                        // mean time are kept on the lot, and every document is marked "E" in the
                        // same transaction as the lot record.
                        if (statusServico == 103) {
                            final Element infRec = xmlRetorno.getChild("infRec");
                            numeroRecebimento = XMLUtils.getContentChildAsString(infRec, "nRec");
                            loteCTe.numeroRecebimento = numeroRecebimento;
                            loteCTe.tempoMedio = XMLUtils.getContentChildAsString(infRec, "tMed");
                            for (final DocumentoEletronico cte : loteCTe.notas) {
                                final PersistentLocalEntity notaEntity = ServicosCTeHelper.this.dwfFacade.findEntityByPrimaryKey("CabecalhoNota", cte.numeroUnico);
                                final DynamicVO notaVO = (DynamicVO)notaEntity.getValueObject();
                                notaVO.setProperty("STATUSCTE", "E");
                                notaEntity.setValueObject((EntityVO)notaVO);
                                cte.status = "E";
                            }
                            // Emission types 7 and 8 both record contingency 7. Any other type
                            // closes the open contingencies of the company.
                            if (modeloDocumento.tipoEmissao == 7 || modeloDocumento.tipoEmissao == 8) {
                                ServicosCTeHelper.this.adicionaContingencia(empresa, loteCTe.notas, 7, "Contingencia SVC em decorrencia de problemas tecnicos.");
                            }
                            else {
                                ServicosCTeHelper.this.fechaContingencias(empresa);
                            }
                        }
                        else {
                            // Any other status is stored as "<cStat> - <xMotivo>", for example
                            // "225 - " followed by the reason text.
                            observacao = statusServico + " - " + XMLUtils.getContentChildAsString(xmlRetorno, "xMotivo");
                        }
                        final PersistentLocalEntity loteEntity = ServicosCTeHelper.this.dwfFacade.findEntityByPrimaryKey("LoteNotaFiscalEletronica", loteCTe.numeroLote);
                        final DynamicVO loteVO = (DynamicVO)loteEntity.getValueObject();
                        // NUMRECEB and OBSERVACAO are always written, so a value from an earlier
                        // attempt is overwritten with null when this result does not supply one.
                        loteVO.setProperty("NUMRECEB", numeroRecebimento);
                        loteVO.setProperty("DHRECEB", ServicosCTeHelper.this.parseDataRecebimento(xmlRetorno));
                        loteVO.setProperty("OBSERVACAO", observacao);
                        loteEntity.setValueObject((EntityVO)loteVO);
                    }
                });
            }
        }
    }

    /**
     * Handles the reply to a synchronous or OS send. 104 is the success status on this path, while
     * the asynchronous path uses 103.
     */
    private void processaRetornoSincronoCTeOS(final Empresa empresa, final ModeloDocumento modeloDocumento, final LoteNFe loteCTe, final NFeServiceReturn retorno) throws Exception {
        this.japeSession.execWithTX(new JapeSession.TXBlock() {
            @Override
            public void doWithTx() throws Exception {
                final Element xmlRetorno = retorno.getElement();
                final int statusLote = XMLUtils.getContentChildAsBigDecimal(xmlRetorno, "cStat").intValue();
                String observacao = null;
                if (statusLote == 104) {
                    if (modeloDocumento.tipoEmissao == 7 || modeloDocumento.tipoEmissao == 8) {
                        ServicosCTeHelper.this.adicionaContingencia(empresa, loteCTe.notas, 7, "Contingencia SVC em decorrencia de problemas tecnicos.");
                    }
                    else {
                        ServicosCTeHelper.this.fechaContingencias(empresa);
                    }
                }
                else {
                    observacao = statusLote + " - " + XMLUtils.getContentChildAsString(xmlRetorno, "xMotivo");
                }
                final PersistentLocalEntity loteEntity = ServicosCTeHelper.this.dwfFacade.findEntityByPrimaryKey("LoteNotaFiscalEletronica", loteCTe.numeroLote);
                final DynamicVO loteVO = (DynamicVO)loteEntity.getValueObject();
                loteVO.setProperty("DHRECEB", ServicosCTeHelper.this.parseDataRecebimento(xmlRetorno));
                loteVO.setProperty("OBSERVACAO", observacao);
                loteEntity.setValueObject((EntityVO)loteVO);
            }
        });
        // Runs after the lot transaction has committed and reads the result of the first document
        // only, matching the single document sent.
        this.processaRetornoBuscaProcessamento(loteCTe, (DocumentoEletronico)loteCTe.notas.iterator().next(), retorno);
    }

    /**
     * Queries by key every document still in status "I". A status the mapping does not recognise
     * (-1) marks the document for sending. Any other status marks it as not to be sent.
     */
    private void consultarNotasQueJaForamEnviadas() throws Exception {
        for (final Empresa empresa : this.empresas) {
            for (final ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
                for (final DocumentoEletronico cte : modeloDocumento.notas) {
                    if (!"I".equals(cte.status)) {
                        continue;
                    }
                    this.consultarStatusNotaPelaChave(empresa, cte.numeroUnico);
                    final Element xmlRetorno = this.respostaServico.getElement();
                    XMLUtils.setNamespaceRecursively(xmlRetorno, Namespace.getNamespace("", ""));
                    int codigoStatus = XMLUtils.getContentChildAsBigDecimal(xmlRetorno, "cStat").intValue();
                    codigoStatus = NFeUtils.StatusServicoNFe.getStatusServicoNFe(codigoStatus);
                    // -1 is what getStatusServicoNFe returns for a status it does not recognise,
                    // so the document is sent again.
                    if (codigoStatus == -1) {
                        cte.enviar = true;
                    }
                    else {
                        cte.enviar = false;
                        final PersistentLocalEntity notaEntity = this.dwfFacade.findEntityByPrimaryKey("CabecalhoNota", cte.numeroUnico);
                        final DynamicVO notaVO = (DynamicVO)notaEntity.getValueObject();
                        // Every recognised status reads protCTe/infProt, so the reply has to carry
                        // it or getChild yields null here. Recognised statuses other than 100, 110
                        // and 301-303 write nothing to the note.
                        final Element xmlProtocolo = xmlRetorno.getChild("protCTe").getChild("infProt");
                        final Timestamp dhRecebimento = this.parseDataRecebimento(xmlProtocolo);
                        String numeroProtocolo = XMLUtils.getContentChildAsString(xmlProtocolo, "nProt");
                        switch (codigoStatus) {
                            // Authorised: the protocol and receipt time are stored, the status
                            // becomes "A" and the authorised XML is saved.
                            case 100: {
                                notaVO.setProperty("NUMPROTOCCTE", numeroProtocolo);
                                notaVO.setProperty("DHPROTOCCTE", dhRecebimento);
                                notaVO.setProperty("STATUSCTE", "A");
                                cte.status = "A";
                                this.salvarXmlAutorizado(cte, xmlProtocolo, empresa);
                                notaEntity.setValueObject((EntityVO)notaVO);
                                break;
                            }
                            // Denied statuses: the status becomes "D" and the protocol is stored.
                            case 110:
                            case 301:
                            case 302:
                            case 303: {
                                numeroProtocolo = XMLUtils.getContentChildAsString(xmlProtocolo, "nProt");
                                notaVO.setProperty("NUMPROTOCCTE", numeroProtocolo);
                                notaVO.setProperty("DHPROTOCCTE", dhRecebimento);
                                notaVO.setProperty("STATUSCTE", "D");
                                cte.status = "D";
                                // The TOP is swapped unless all three hold: global serial numbers
                                // are in use, ATUALEST is found in "E-B" (for example "E" or "B"),
                                // and the note has products with a global serial.
                                if (!NumeroSerieGlobalHelper.usaSerieGlobal() || !"E-B".contains(notaVO.asString("TipoOperacao.ATUALEST")) || !NumeroSerieGlobalHelper.notaPossuiProdutosComSerieGlobal(notaVO)) {
                                    this.trocaTopDenegada(notaVO, this.dwfFacade, notaEntity);
                                }
                                this.salvarXmlAutorizado(cte, xmlProtocolo, empresa);
                                break;
                            }
                        }
                    }
                }
            }
        }
        // Sets notasAhEnviar from the enviar flags assigned above.
        for (final Empresa empresa : this.empresas) {
            for (final ModeloDocumento modeloDocumento2 : empresa.modelosDocumento.values()) {
                empresa.notasAhEnviar = false;
                for (final DocumentoEletronico cte : modeloDocumento2.notas) {
                    if (cte.enviar) {
                        empresa.notasAhEnviar = true;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Resolves the emission type of every model and lists the companies that need a contingency
     * answer from the user. Returns true only when at least one company was listed and the client
     * event was raised.
     */
    private boolean solicitarContingenciasCTe() throws Exception {
        final Element listaEmpresas = new Element("listaEmpresas");
        XMLUtils.setAttibuteValue(listaEmpresas, "tipoContingencia", "CTe");
        for (final Empresa empresa : this.empresas) {
            for (final ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
                this.resolveTiposEmissao(empresa, modeloDocumento);
                if (empresa.solicitarContingenciaUsuario) {
                    final Element empresaElement = new Element("empresa");
                    XMLUtils.addContentElement(empresaElement, "codigo", empresa.codigo);
                    XMLUtils.addContentElement(empresaElement, "nomeFantasia", empresa.nomeFantasia);
                    listaEmpresas.addContent(empresaElement);
                }
            }
        }
        if (listaEmpresas.getChildren("empresa") != null && !listaEmpresas.getChildren("empresa").isEmpty()) {
            final ServiceContext currentContext = ServiceContext.getCurrent();
            currentContext.addClientEvent("br.com.meldaria.comercial.solicitaContingencia", listaEmpresas);
            return true;
        }
        return false;
    }

    /**
     * Numbers only notes whose NUMNOTA is still 0, so running it again leaves numbered notes
     * alone. The key is rebuilt after numbering because it is built from the note, and tpEmis, cDV
     * and the billing numbers in the XML are rewritten to match it.
     */
    private void numerarNotas() throws Exception {
        final NumeracaoNotaHelper helper = new NumeracaoNotaHelper();
        for (final Empresa empresa : this.empresas) {
            for (final ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
                for (final DocumentoEletronico cte : modeloDocumento.notas) {
                    final PersistentLocalEntity notaEntity = this.dwfFacade.findEntityByPrimaryKey("CabecalhoNota", cte.numeroUnico);
                    final DynamicVO notaVO = (DynamicVO)notaEntity.getValueObject();
                    if (notaVO.asInt("NUMNOTA") == 0) {
                        helper.numerarNota(notaVO);
                        cte.chave = ChaveNFe.montaChaveNFe(notaVO, modeloDocumento.tipoEmissao);
                        this.salvaChaveCabNota(notaVO, cte, empresa.ambienteCTe);
                        final Element infCTe = cte.xml.getChild("infCTe", Constants.NAMESPACE_CTE);
                        // Without infCTe the XML is left as it is, but the note is still saved
                        // with its new number and key.
                        if (infCTe != null) {
                            final Element ide = infCTe.getChild("ide", Constants.NAMESPACE_CTE);
                            XMLUtils.setText(ide.getChild("tpEmis", Constants.NAMESPACE_CTE), cte.chave.getTipoEmissao());
                            XMLUtils.setText(ide.getChild("cDV", Constants.NAMESPACE_CTE), cte.chave.getDigitoVerificador());
                            atualizarNumNotaCobranca(infCTe, cte.chave.getNumeroNota());
                        }
                        notaEntity.setValueObject((EntityVO)notaVO);
                    }
                }
            }
        }
    }

    /**
     * Puts the new note number into nFat and into the number part of each nDup. Both arguments
     * must be non-null.
     */
    private void atualizarNumNotaCobranca(Element infCTe, final BigDecimal numNota) throws Exception {
        if (infCTe == null) {
            throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E03982", new Exception("Elemento infCTe n\u00e3o informado."));
        }
        if (numNota == null) {
            throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E03983", new Exception("N\u00famero da Nota n\u00e3o informado."));
        }
        Element cobrElem = XMLUtils.SimpleXPath.selectSingleNode(infCTe, "//cobr");
        if (cobrElem != null) {
            Element fatElem = XMLUtils.SimpleXPath.selectSingleNode(cobrElem, "//fat//nFat");
            if (fatElem != null) {
                XMLUtils.setText(fatElem, numNota);
            }
            XMLUtils.iterateOnChildren("dup", cobrElem, new XMLUtils.ChildIterator() {
                public void nextChild(final Element dupElem) throws Exception {
                    final String nDup = XMLUtils.SimpleXPath.getNodeText(dupElem, "nDup");
                    if (nDup != null) {
                        // Only values with exactly one "-" are rewritten. For example, with
                        // numNota 123 and nDup "45-2", the result is stringZero(123, 9) + "-2",
                        // which keeps the installment part.
                        final String[] numNotaENumParcela = nDup.split("-");
                        if (numNotaENumParcela.length == 2) {
                            final String novoNDup = StringUtils.stringZero(numNota, 9) + "-" + numNotaENumParcela[1];
                            XMLUtils.setText(XMLUtils.SimpleXPath.selectSingleNode(dupElem, "nDup"), novoNDup);
                        }
                    }
                }
            });
        }
    }

    /**
     * Later entries replace earlier ones for the same company key.
     */
    public void adicionaContingencias(final Map<BigDecimal, String> contingenciasPorEmpresa) {
        this.contingenciasSelecionadasPeloUsuario.putAll(contingenciasPorEmpresa);
    }

    @Override
    protected Map<String, String> buildParams(final Empresa empresa) {
        final Map<String, String> params = new HashMap<String, String>();
        params.put("xmlAssinado", "true");
        params.put("uf", empresa.uf);
        params.put("cnpj", empresa.cgc);
        params.put("tipoAmbiente", empresa.ambienteCTe);
        params.put("opcaoEnvio", "1");
        params.put("versao", CTeUtils.getVersaoTag(empresa.versaoCTe).toString());
        try {
            // If the parameter cannot be read, debug.xml.log is simply left out and the other
            // parameters are still returned.
            params.put("debug.xml.log", String.valueOf(MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log")));
        }
        catch (Exception ex) {}
        return params;
    }

    public void cancelarCTe() throws Exception {

        // A failed validation ends the call silently, with no result set on the context.
        if (!this.validarCancelamentoNFE(this.cancelamentoContext)) {
            return;
        }
        final ServicosNFeHelper.ResultadoCancelamentoNFe resultCanCTe = new ServicosNFeHelper.ResultadoCancelamentoNFe();
        final BigDecimal numeroNota = this.cancelamentoContext.cabVO().asBigDecimal("NUNOTA");

        this.carregaEmpresasAgrupandoNotas(Arrays.asList(new BigDecimal[] { numeroNota }));

        Collection<?> notasCanceladas = this.dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("NotaCancelada", "this.NUNOTA = ?", numeroNota));
        final ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosCTe = new ServicosNFeHelper2.RelatorioServicosNfe();
        // An already cancelled note only adds a warning to the report. The cancellation event is
        // still sent.
        if (!notasCanceladas.isEmpty()) {
            final DynamicVO notaCanceladaVO = (DynamicVO)notasCanceladas.iterator().next();
            if (!StringUtils.isEmpty(notaCanceladaVO.asString("NUMPROTOCCANCTE"))) {
                relatorioServicosCTe.addAviso(numeroNota, "Nota j\u00e1 est\u00e1 cancelada.");
            }
        }
        this.cancelarCTePorEvento(numeroNota, resultCanCTe,
                relatorioServicosCTe);
    }

    private void cancelarCTePorEvento(final BigDecimal numeroNota, final ServicosNFeHelper.ResultadoCancelamentoNFe resultCanCTe, final ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosCTe) throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();

            final String motivoCancelamento = this.cancelamentoContext.motivoCancelamento();

            // The justification must be 15 to 255 characters long, inclusive. A 14-character text
            // is rejected before anything is sent.
            if (motivoCancelamento.length() < 15 || motivoCancelamento.length() > 255) {

                throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E03984", new IllegalArgumentException(
                        "A justificativa do cancelamento deve ter pelo menos 15 e no m\u00e1ximo 255 caracteres."));
            }
            final EventoCancelamentoCTe eventoCancelamentoCTe = new EventoCancelamentoCTe(relatorioServicosCTe, motivoCancelamento);
            eventoCancelamentoCTe.enviar(numeroNota);
            Element infCancEl = null;
            // Without a return XML or an infEvento, no result is set on the cancellation context.
            if (eventoCancelamentoCTe.xmlRet != null) {
                infCancEl = XMLUtils.SimpleXPath.selectSingleNode(eventoCancelamentoCTe.xmlRet, ".//infEvento");
            }

            if (infCancEl != null) {
                final Element cStatEl = XMLUtils.SimpleXPath.selectSingleNode(infCancEl, ".//cStat");
                // cStat is expected inside infEvento and to be an integer. Otherwise this throws.
                final int cStat = Integer.valueOf(cStatEl.getText());
                final Element dhRegEventoEl = XMLUtils.SimpleXPath.selectSingleNode(infCancEl, ".//dhRegEvento");
                String strDhRegEvento = "";
                Timestamp dhRegEvento = null;
                if (dhRegEventoEl != null) {
                    // The first 19 characters are the date and time down to the seconds, which
                    // drops any time zone suffix. The text must be at least that long.
                    strDhRegEvento = ComercialNFEUtils.formatoddmmmaaaahhmm(dhRegEventoEl.getText().substring(0, 19));
                    dhRegEvento = TimeUtils.buildTimestamp(strDhRegEvento);
                }
                final Element nProtEl = XMLUtils.SimpleXPath.selectSingleNode(infCancEl, ".//nProt");
                String nProt = "";
                if (nProtEl != null) {
                    nProt = nProtEl.getText();
                }
                resultCanCTe.setNroProtocolo(nProt);
                resultCanCTe.setDhRecbtoNota(dhRegEvento);
                resultCanCTe.setStatusServ(cStat);

                // The email goes out before the result is stored. Failures inside it are only
                // turned into a warning, so they do not stop the cancellation result.
                this.enviarXmlCancelamentoPorEmail(hnd, numeroNota, relatorioServicosCTe);

                resultCanCTe.setRelatorioServNFe(relatorioServicosCTe);

                this.cancelamentoContext.setResultadoCancelamentoNFe(resultCanCTe);
            }
        }
        catch (Exception e) {
            throw e;
        }
        finally {
            // Runs whether or not the event succeeded, and closes the session opened above.
            JapeSession.close(hnd);
        }
    }

    private void enviarXmlCancelamentoPorEmail(final JapeSession.SessionHandle hnd, final BigDecimal numeroNota, final ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosCTe) {
        this.enviarXmlCancelamentoPorEmail(hnd, numeroNota, relatorioServicosCTe, false);
    }

    /**
     * Sends the cancellation XML in its own transaction. An error is only logged and added as a
     * warning, and its message is appended only when cteJacancelado is true.
     */
    public void enviarXmlCancelamentoPorEmail(final JapeSession.SessionHandle hnd, final BigDecimal numeroNota, final ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosCTe, final boolean cteJacancelado) {
        try {
            hnd.execWithTX(new JapeSession.TXBlock() {
                @Override
                public void doWithTx() throws Exception {
                    ServicosCTeHelper.this.enviarXmlCancelamentoPorEmail(numeroNota, cteJacancelado);
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
            relatorioServicosCTe.addAviso(numeroNota, "Erro ao enviar e-mail de cancelamento" + (cteJacancelado ? (": " + e.getMessage()) : ""));
        }
    }
}
