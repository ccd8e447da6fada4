package br.com.meldaria.modelcore.comercial.nfe;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.StatusNFCom;
import br.com.meldaria.modelcore.comercial.VendaMaisHelper;
import br.com.meldaria.modelcore.gateway.sincronizador.bmv.ComplianceRegistrosHelper;
import br.com.meldaria.modelcore.labs.homologacao.RegistroBaseHelper;
import br.com.meldaria.modelcore.process.telemetry.Trace;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ProcessLogger;
import br.com.meldaria.modelcore.util.ProcessLoggerHelper;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.util.Constants;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;

public class ServicosNFComHelper extends DocumentoEletronicoHelper{
    private static final Logger log = Logger.getLogger(ServicosNFComHelper.class);
    private boolean isGerandoLote;
    private List<BigDecimal> listNotasPendentesAutorizacao = new ArrayList<>();
    private boolean paramRecalcVencAntesAprovar;
    private boolean geracaoAutomatica;
    private boolean hasValorLiquidoItemNfe;
    /**
     * Indica se notas em contingência offline com status R (Aguardando correção)
     * também devem ser carregadas para a busca de processamento de lote.
     */
    private boolean incluirNotasAguardandoCorrecaoBuscaProcessamentoLote;

    /**
     * gerarXMLNota takes its note from ite, not from nfe, and writes ultDocProcessado back for the
     * caller.
     */
    private static class XMLNotaParam {
        ModeloDocumento modeloDocumento;
        Empresa empresa;
        GeradorXmlNFCom geradorXmlNFCom;
        DocumentoEletronico nfe;
        Iterator<DocumentoEletronico> ite;
        Timestamp dhAtualServidorSefaz;
        boolean tipoEmissaoResolvido;
        BigDecimal ultDocProcessado;
    }

    private void gerarXMLNota(XMLNotaParam params) throws Exception {
        Trace.Span gerarXMLNotaTracer = Trace.start("MGE-Modelcore", null, "br.com.meldaria.modelcore.comercial.nfe.ServicosNFComHelper.gerarXMLNota");
        try {
            ModeloDocumento modeloDocumento = params.modeloDocumento;
            Empresa empresa = params.empresa;
            GeradorXmlNFCom geradorXmlNFCom = params.geradorXmlNFCom;
            Iterator<DocumentoEletronico> ite = params.ite;
            Timestamp dhAtualServidorSefaz = params.dhAtualServidorSefaz;
            boolean tipoEmissaoResolvido = params.tipoEmissaoResolvido;
            // Consumes exactly one note per call, so the caller must check hasNext first.
            // ultDocProcessado is set before any lookup, so after an exception it names the note
            // that failed.
            DocumentoEletronico nfe = ite.next();
            params.ultDocProcessado = nfe.numeroUnico;

            PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", nfe.numeroUnico);
            DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();

            if ((nfe.status == null || Arrays.asList(StatusNFCom.COM_ERRO_VALIDACAO.getValue(), StatusNFCom.AGUARDANDO_CORRECAO.getValue()).contains(nfe.status)) && notaVO.asInt("TPEMISNFCOM") != 2) {
                boolean salvaChaveCab = true;
                // A note without a number gets 1 in the VO only so a key can be assembled; its key
                // is rebuilt and the header is not written back here. numerarNotas runs after XML
                // generation in gerarLotes.
                if (notaVO.asInt("NUMNOTA") == 0) {
                    salvaChaveCab = false;
                    notaVO.setProperty("NUMNOTA", BigDecimal.ONE);
                    nfe.chave = null;
                    printDebug(nfe);
                }

                if (!tipoEmissaoResolvido) {
                    resolveTiposEmissao(empresa, modeloDocumento);
                }

                // The key carries its emission type, so a key built under another type is
                // discarded and rebuilt with the current one.
                if (nfe.chave != null && nfe.chave.getTipoEmissao() != modeloDocumento.tipoEmissao) {
                    nfe.chave = null;
                }

                if (nfe.chave == null) {
                    nfe.chave = ChaveNFCom.montaChaveNFCom(notaVO, modeloDocumento.tipoEmissao);
                    if (nfe.chave == null) {
                        throw new IllegalStateException("Chave NFCom da nota não foi gerada.");
                    }
                }

                nfe.xml = geradorXmlNFCom.gerarXmlNota(nfe.numeroUnico, ChaveNFCom.parseChave(nfe.chave.getChave()));
                // Overwritten for each note, so it reflects the last note generated.
                this.hasValorLiquidoItemNfe = geradorXmlNFCom.hasValorLiquidoItemNfe();

                if (salvaChaveCab) {
                    salvaChaveCabNota(notaVO, nfe, empresa.ambienteNFCom);
                    notaEntity.setValueObject((EntityVO) notaVO);
                }
            } else if (notaVO.asInt("TPEMISNFCOM") == 2 && nfe.status != null && Arrays.asList(StatusNFCom.COM_ERRO_VALIDACAO.getValue(), StatusNFCom.AGUARDANDO_CORRECAO.getValue()).contains(nfe.status)) {
                if (nfe.chave == null) {
                    String status = "R".equals(nfe.status) ? "Aguardando Correção" : "Erro de Validação";
                    throw new Exception("Erro interno: a nota " + nfe.numeroUnico + " está marcada como Danfe de segurança e possui status \"" + status + "\" mas não tem uma chave NFCom.");
                }

                if (!tipoEmissaoResolvido) {
                    resolveTiposEmissao(empresa, modeloDocumento);
                }

                boolean gerandoDanfeSegParaCorrecaoValidacao = "V".equals(nfe.status) && modeloDocumento.tipoEmissao == 2;
                // Resending is allowed only when the current type is 1, which the message treats
                // as the SEFAZ service, or when a "V" note is regenerated while type 2 is still
                // active.
                if (modeloDocumento.tipoEmissao != 1 && !gerandoDanfeSegParaCorrecaoValidacao) {
                    throw new Exception("Nota em contingência offline só pode ser enviada se o serviço ativo for SEFAZ e o serviço ativo no momento não é SEFAZ.");
                }

                nfe.xml = geradorXmlNFCom.gerarXmlNota(nfe.numeroUnico, (ChaveNFCom) nfe.chave);
                this.hasValorLiquidoItemNfe = geradorXmlNFCom.hasValorLiquidoItemNfe();

                if (gerandoDanfeSegParaCorrecaoValidacao) {
                    updateStatusNota(nfe, null);
                }
            } else {
                // Any other status outside the correction cases just reloads the stored XML.
                if (!StatusNFCom.ENVIADA.getValue().equals(nfe.status)) {
                    carregarXmlNota(notaVO, nfe);
                    return;
                }

                int tipoEmissaoNota = notaVO.asInt("TPEMISNFCOM");
                // A note already sent under the current type is loaded but not resent. One sent
                // under another type is dropped from modeloDocumento.notas.
                if (tipoEmissaoNota == modeloDocumento.tipoEmissao) {
                    nfe.enviar = false;
                    carregarXmlNota(notaVO, nfe);
                } else {
                    ite.remove();
                }
            }

        } finally {
            gerarXMLNotaTracer.end();
        }
    }

    @Override
    protected void carregarXmlNotas() throws Exception {
        Trace.Span carregarXmlNotasTracer = Trace.start("MGE-Modelcore", null, "br.com.meldaria.modelcore.comercial.nfe.ServicosNFComHelper.carregarXmlNotas");

        int numNotasCarregadas = 0;
        try {
            for (Empresa empresa : empresas) {
                for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
                    Iterator<DocumentoEletronico> ite = modeloDocumento.notas.iterator();
                    while (ite.hasNext()) {
                        DocumentoEletronico docEletronico = ite.next();
                        // Resolved again for every note before its emission type is compared.
                        resolveTiposEmissao(empresa, modeloDocumento);
                        PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", docEletronico.numeroUnico);
                        DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
                        int tipoEmissaoNota = notaVO.asInt("TPEMISNFCOM");
                        // Model 65 notes skip the emission-type filter. Mismatched notes stay only
                        // as offline contingency awaiting authorization, sent, or awaiting
                        // correction when the flag allows it.
                        if (docEletronico.codModDoc != 65 && tipoEmissaoNota != modeloDocumento.tipoEmissao) {
                            if (tipoEmissaoNota == 2 && (StatusNFCom.AGUARDANDO_AUTORIZACAO.getValue().equals(docEletronico.status) || StatusNFCom.ENVIADA.getValue().equals(docEletronico.status)
                                    || (StatusNFCom.AGUARDANDO_CORRECAO.getValue().equals(docEletronico.status) && this.incluirNotasAguardandoCorrecaoBuscaProcessamentoLote))) {
                                for (LoteNFe loteNFe : modeloDocumento.lotes) {
                                    // Keeping such a note switches every batch of this model to
                                    // the model's current emission type.
                                    loteNFe.opcaoEnvio = modeloDocumento.tipoEmissao;
                                }
                            } else {
                                ite.remove();
                                continue;
                            }
                        }
                        carregarXmlNota(notaVO, docEletronico);
                        // A note that passes the filter must come back with a key.
                        if (docEletronico.chave == null) {
                            throw new IllegalStateException("Chave NF-e da nota não foi carregada.");
                        }

                        numNotasCarregadas++;
                    }
                }
            }

            // Notes removed above do not count, so this fires when every selected note was
            // filtered out.
            if (numNotasCarregadas == 0) {
                throw new IllegalStateException("Não foi possivel buscar autorização de nenhuma das notas selecionadas.\nIsso geralmente acontece quando o orgão que recebeu (SEFAZ/SCAN) as notas está indisponivel no momento.");
            }

        } finally {
            carregarXmlNotasTracer.end();
        }
    }

    @Override
    protected void validarXmlsNotas() throws Exception {
        Trace.Span validarXmlsNotasTracer = Trace.start("MGE-Modelcore", null, "br.com.meldaria.modelcore.comercial.nfe.ServicosNFComHelper.validarXmlsNotas");
        try {
            for (Empresa empresa : empresas) {
                if (!isGeracaoLoteAssincrona() && !aplicarValidacaoBasica) {
                    continue;
                }

                for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
                    // One map is shared by all notes of the model. addCustomParams adds to it per
                    // note, so earlier entries stay for later notes.
                    Map<String, String> params = new HashMap<String, String>();
                    // Validation always receives batch id "1".
                    params.put("idLote", "1");
                    params.put("uf", empresa.uf);
                    params.put("cnpj", empresa.cgc);
                    params.put("tipoAmbiente", empresa.ambienteNFCom);

                    // Only the presence of the key matters; its value is empty.
                    if (JapeSession.getPropertyAsBoolean("Processando.Pronta.Entrega", false)) {
                        params.put("prontaEntrega", "");
                    }

                    // If the parameter cannot be read, debug.xml.log is simply left out.
                    try {
                        params.put("debug.xml.log", String.valueOf(MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log")));
                    } catch (Exception e) {
                        // Ignora
                    }

                    params.put("opcaoEnvio", String.valueOf(modeloDocumento.tipoEmissao));

                    Iterator<DocumentoEletronico> ite = modeloDocumento.notas.iterator();
                    while (ite.hasNext()) {
                        DocumentoEletronico nfe = ite.next();
                        addCustomParams(params, nfe.codModDoc, empresa.versaoNFe);
                        if (nfe == null) {
                            ite.remove();
                            continue;
                        }

                        // Already signed XML counts as valid without being checked again.
                        if (nfe.xmlAssinado) {
                            empresa.notasValidas++;
                            continue;
                        }

                        // Applied before validation because the NFCom schema expects its namespace
                        // on every element.
                        XMLUtils.setNamespaceRecursively(nfe.xml, Constants.NAMESPACE_NFCOM);
                        try {
                            Document nfComDoc = new Document(nfe.xml);
                            SanNFe.validatorVersion().validarNFCom(nfComDoc, params);
                            empresa.notasValidas++;
                        } catch (Exception e) {
                            if(this.isGeracaoLoteAssincrona()) {
                                e.printStackTrace();
                            }
                            // Receives the iterator so the invalid note can be removed from the
                            // model.
                            tratarXmlInvalido(ite, nfe, e);
                        } finally {
                            // A JDOM element can have only one parent, so the note XML is detached
                            // from the temporary Document even when validation fails. Otherwise it
                            // could not be attached to another document later.
                            nfe.xml.detach();
                        }
                    }
                }
            }
        } finally {
            validarXmlsNotasTracer.end();
        }
    }

    public void gerarLotes(Collection<BigDecimal> numerosNotas) throws Exception {
        gerarLotes(numerosNotas, true);
    }

    public void gerarLotes(Collection<BigDecimal> numerosNotas, boolean solicitarImpressao) throws Exception {
        gerarLotes(numerosNotas, solicitarImpressao, false);
    }

    public void gerarLotes(Collection<BigDecimal> numerosNotas, boolean solicitarImpressao, boolean geracaoAutomatica) throws Exception {
        // The compliance check runs before the empty-collection return.
        ComplianceRegistrosHelper.isMovBloq("CAB", numerosNotas);
        Trace.Span gerarLoteTracer = Trace.start("MGE-Modelcore", null, "br.com.meldaria.modelcore.comercial.nfe.ServicosNFComHelper.gerarLotes");
        gerarLoteTracer.setContext("GerarLote");
        gerarLoteTracer.markAsParent();
        if (numerosNotas.isEmpty()) {
            return;
        }
        this.geracaoAutomatica = geracaoAutomatica;
        japeSession = null;
        validarLicencaDeUso();
        try {
            isGerandoLote = true;

            japeSession = JapeSession.open();

            // Defaults to 1, so the dump session opens only when the property is above 1. It is
            // closed in the outer finally either way.
            if (Integer.getInteger("retry.number.ssl.handshake.exception", 1) > 1) {
                SanNFe.validatorVersion().openNFeDumpSession();
            }

            try {

                carregaEmpresasAgrupandoNotas(numerosNotas);

                if (empresas.isEmpty()) {
                    return;
                }

                for (Empresa empresa : empresas) {
                    RegistroBaseHelper.verificarAmbienteEmpresaRegistro(empresa.codigo, empresa.ambienteNFCom);
                }

                // If any company needs the user to choose contingency, the client is notified and
                // nothing is generated in this run.
                if (solicitarContingencias()) {
                    return;
                }

                japeSession.execWithTX(new JapeSession.TXBlock() {
                    public void doWithTx() throws Exception {
                        atualizaDataNegociacao();
                    }
                });

                if (this.paramRecalcVencAntesAprovar) {
                    japeSession.execWithTX(new JapeSession.TXBlock() {
                        public void doWithTx() throws Exception {
                            recalcularVencimentoFinanceiro();
                        }
                    });
                }

                // Synchronous generation runs in one transaction, so one failing note rolls back
                // XML generation for all notes. Asynchronous generation has no enclosing
                // transaction.
                if (isGeracaoLoteAssincrona()) {
                    gerarXmlNotas();
                } else {
                    japeSession.execWithTX(new JapeSession.TXBlock() {
                        public void doWithTx() throws Exception {
                            gerarXmlNotas();
                        }
                    });
                }

                numerarNotas();
                gerarUrlQRCode();
                adicionaInfSuplementarNoXml();

                // Companies left without valid notes are removed before signing, so they are not
                // signed, batched or sent.
                if (this.aplicarValidacaoBasica || isGeracaoLoteAssincrona()) {
                    validarXmlsNotas();
                    // após a validação elimina as empresas que ficaram sem notas válidas
                    removeEmpresasSemNotasValidas();
                }

                assinarXmlsNotas();

                consultarNotasQueJaForamEnviadas();

                gerarLotes();
                enviarLotes();
                // When this property stops the run here, the inner finally still records
                // occurrences, but processarNotasRemessa and processarAgrupamentoFinanceiro are
                // skipped. The same holds for the returns on no companies and on a contingency
                // request.
                if (JapeSession.getPropertyAsBoolean("nfe.para.processamento.apos.envio.lote", false)) {
                    return;
                }
                buscarProcessamentoLotes();
                processaRetornoLotes();

                if (JapeSession.getPropertyAsBoolean("adiciona.impressao.nota.remessa.relatorio.servico", Boolean.FALSE) && impressaoSolicitada != null && !impressaoSolicitada.isEmpty()) {
                    relatorioServicos.addImpressoesSolicitadas(impressaoSolicitada);
                }

                processarCompensacao();

                if (MGECoreParameter.getParameterAsBoolean("fin.habilitar.servico.venda.mais")) {
                    // Works on a copy, so numerosNotas is untouched. Notes still pending
                    // authorization are not sent to Venda Mais.
                    Collection<BigDecimal> notasAutorizadas = new ArrayList<>(numerosNotas);
                    notasAutorizadas.removeAll(listNotasPendentesAutorizacao);
                    VendaMaisHelper.enviaNfeVendaMais(notasAutorizadas);
                }

                if (solicitarImpressao) {
                    // The first note only labels the timing line. The collection is known to be
                    // non-empty here.
                    BigDecimal nuNota = numerosNotas.iterator().next();
                    long inicio = System.currentTimeMillis();
                    try {
                        solicitaImpressoes();
                    } finally {
                        if (JapeSession.getPropertyAsBoolean("DEBUG::DETALHAR_TEMPOS_NOTA", false)) {
                            System.out.println(String.format("NUNOTA[%s] - Impressões NFCom (gerarLotes): %s ms ", nuNota, System.currentTimeMillis() - inicio));
                        }
                    }
                }

                japeSession.execWithTX(new JapeSession.TXBlock() {
                    public void doWithTx() throws Exception {
                        enviarEmails();
                    }
                });
            } finally {
                // Runs even when a step above throws. After a connection failure, note statuses
                // are reset in the same transaction as the occurrence log.
                japeSession.execWithTX(new JapeSession.TXBlock() {
                    public void doWithTx() throws Exception {
                        registrarOcorrencias();
                        if (houveFalhaConexao) {
                            resetStatusNotas();
                        }
                    }
                });
            }

            processarNotasRemessa();
            // Printing for financial grouping is turned off during pronta entrega processing.
            processarAgrupamentoFinanceiro(solicitarImpressao && !JapeSession.getPropertyAsBoolean("Processando.Pronta.Entrega", false));
        } finally {
            isGerandoLote = false;

            JapeSession.close(japeSession);

            SanNFe.validatorVersion().closeNFeDumpSession();

            // Runs last, even after a failure, so logged messages still reach the service report.
            adicionarAvisosDoLogger(empresas);

            gerarLoteTracer.end();
        }
    }

    private void adicionarAvisosDoLogger(Set<Empresa> empresas) throws Exception {
        for (Empresa empresa : empresas) {
            for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
                for (DocumentoEletronico nfe : modeloDocumento.notas) {
                    // Each note's numeroUnico is the sub ID, and it is parsed back into a
                    // BigDecimal when warnings are saved.
                    ProcessLoggerHelper.selectSubID("br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2.LOGGER_ERRO_VALIDACAO_ESTORNO_FINANCEIRO", nfe.numeroUnico.toString());
                    ProcessLoggerHelper.save("br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2.LOGGER_ERRO_VALIDACAO_ESTORNO_FINANCEIRO", new ProcessLoggerHelper.LoggerSaver() {
                        public void save(final Collection<ProcessLogger> loggers) {
                            for (ProcessLogger logger : loggers) {
                                String log = logger.getLog();
                                relatorioServicos.addAviso(new BigDecimal(logger.getSubID()), log);
                            }
                        }
                    });
                }
            }
        }
    }

    private void gerarXmlNotas() throws Exception, SQLException {
        gerarXmlNotas(false);
    }

    private boolean solicitarContingencias() throws Exception {
        Element listaEmpresas = new Element("listaEmpresas");

        for (Empresa empresa : empresas) {
            for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
                resolveTiposEmissao(empresa, modeloDocumento);

                // A company is added once for each model checked after its flag is set.
                if (empresa.solicitarContingenciaUsuario) {
                    Element empresaElement = new Element("empresa");
                    XMLUtils.addContentElement(empresaElement, "codigo", empresa.codigo);
                    XMLUtils.addContentElement(empresaElement, "nomeFantasia", empresa.nomeFantasia);
                    XMLUtils.setAttibuteValue(listaEmpresas, "tipoContingencia", "NFCom");
                    listaEmpresas.addContent(empresaElement);
                }
            }
        }

        if (listaEmpresas.getChildren("empresa") != null && !listaEmpresas.getChildren("empresa").isEmpty()) {
            ServiceContext currentContext = ServiceContext.getCurrent();
            currentContext.addClientEvent("br.com.meldaria.comercial.solicitaContingencia", listaEmpresas);
            System.out.println("ClientEvent br.com.meldaria.comercial.solicitaContingencia:");
            XMLUtils.printFromDebug(listaEmpresas);
            // true tells gerarLotes to stop before generating anything.
            return true;
        } else {
            return false;
        }
    }
}
