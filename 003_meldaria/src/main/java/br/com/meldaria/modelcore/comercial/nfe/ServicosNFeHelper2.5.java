package br.com.meldaria.modelcore.comercial.nfe;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.centrais.NotaRemessaHelper;
import br.com.meldaria.modelcore.comercial.centrais.NumeroSerieGlobalHelper;
import br.com.meldaria.modelcore.comercial.centrais.ValidadorNotaRemessa;
import br.com.meldaria.modelcore.util.LockTableUtils;
import br.com.meldaria.nfe.NFeServiceReturn;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.util.Constants;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Document;
import org.jdom.Element;

public class ServicosNFeHelper2 extends DocumentoEletronicoHelper {


    /**
     * Notas cujo DPEC já foi sincronizado e que, por isso, não são reenviadas no lote DPEC.
     */
    private final List<DocumentoEletronico> notasEnviadasDpec = new ArrayList<DocumentoEletronico>();

    /**
     * Indica se está gerando um lote. Deve ser utilizado em conjunto com paramListUFNFeAssincrona,
     * que indica as UFs que fazem o processamento do lote de forma assíncrona.
     */
    private boolean isGerandoLote = false;

    private Set<String> paramListUFNFeAssincrona = new HashSet<String>();

    private List<BigDecimal> listNotasPendentesAutorizacao = new ArrayList<BigDecimal>();


    /**
     * Sends a single EPEC event covering every note of the DPEC lots that has DPEC XML. Nothing is
     * sent when no note has it. The params argument is not read.
     */
    private void enviarEpec(Empresa empresa, Map<String, String> params, ModeloDocumento modeloDocumento) throws Exception {

        RelatorioServicosNfe relatorioServicosNfe = new RelatorioServicosNfe();
        EventoEpecNFe epecEvento = new EventoEpecNFe(relatorioServicosNfe);
        epecEvento.xmlEpec = new ArrayList<>();
        epecEvento.notaPorChave = new HashMap<>();

        for (LoteNFe loteNfe : empresa.lotesDpec) {
            for (DocumentoEletronico nfe : loteNfe.notas) {
                if (nfe.xmlDpec != null) {
                    epecEvento.xmlEpec.add(nfe.xmlDpec);
                    epecEvento.notaPorChave.put(nfe.chave.getChave(), nfe.numeroUnico);
                }
            }
        }

        // The list was just created, so only the empty check decides whether the event is sent.
        if (epecEvento.xmlEpec != null && !epecEvento.xmlEpec.isEmpty()) {
            // Força o EventoEpecNFe a ser executado.
            epecEvento.empresa = empresa;
            epecEvento.modeloDocumento = modeloDocumento;
            String texto = "Nota enviada para EPEC";
            epecEvento.enviar(null, texto);
        }

    }

    /**
     * Builds and sends one envDPEC request per DPEC lot. For each lot, idLote in params is
     * overwritten.
     */
    private void enviarDpec(Empresa empresa, Map<String, String> params) throws Exception {
        for (final LoteNFe loteNfe : empresa.lotesDpec) {
            params.put("idLote", String.valueOf(loteNfe.numeroLote));
            addCustomParams(params, loteNfe.codModDoc, empresa.versaoNFe);

            Element envDpec = new Element("envDPEC");
            XMLUtils.setAttibuteValue(envDpec, "versao", NFeUtils.getVersaoTag("envDPEC", loteNfe.codModDoc, empresa.versaoNFe));
            Element infDpec = new Element("infDPEC");
            XMLUtils.setAttibuteValue(infDpec, "Id", new StringBuilder("DPEC").append(empresa.cgc).toString());
            // A JDOM element can have only one parent, and this emitter element is reused for
            // every lot. Detaching it from the previous lot's infDPEC lets it be added here;
            // without the detach, the second lot would fail.
            empresa.xmlEmitenteDpec.detach();
            infDpec.addContent(empresa.xmlEmitenteDpec);

            boolean podeEnviarDpec = false;

            for (DocumentoEletronico nfe : loteNfe.notas) {

                if (sincronizarDpec(nfe)) {
                    // Nota com DPEC já sincronizado não é enviada novamente.
                    notasEnviadasDpec.add(nfe);
                    continue;
                }

                // Detaching moves the note's DPEC element into this request. After this,
                // nfe.xmlDpec no longer belongs to any earlier tree.
                infDpec.addContent(nfe.xmlDpec.detach());
                // Marca quando uma nota estiver pronta para ser enviada.
                podeEnviarDpec = true;
            }
            envDpec.addContent(infDpec);
            XMLUtils.setNamespaceRecursively(envDpec, Constants.NAMESPACE);

            // If every note of the lot was already synchronized, no request is sent for it.
            if (podeEnviarDpec) {
                respostaServico = SanNFe.validatorVersion().sceRecepcaoDPEC(new Document(envDpec), params);
                Element xmlRetorno = respostaServico.getElement();

                XMLUtils.setNamespaceRecursively(xmlRetorno, null);
                final Element infoRetornoDpec = xmlRetorno.getChild("infDPECReg");

                final int status = NFeUtils.StatusServicoNFe.getStatusServicoNFe(XMLUtils.getContentChildAsBigDecimal(infoRetornoDpec, "cStat").intValue());

                japeSession.execWithTX(new JapeSession.TXBlock() {
                    @Override
                    public void doWithTx() throws Exception {
                        // Only the mapped statuses 124 and -1 have handling. Any other status
                        // leaves the notes and the database unchanged.
                        switch (status) {
                            case 124:

                                for (DocumentoEletronico nfe : loteNfe.notas) {
                                    if (notasEnviadasDpec.contains(nfe))
                                        continue;

                                    nfe.status = "S";
                                    // Status S is set, and the note is removed from its lot
                                    // (NULOTENFE cleared).
                                    PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", nfe.numeroUnico);
                                    DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
                                    notaVO.setProperty("STATUSNFE", "S");
                                    notaVO.setProperty("NULOTENFE", null);
                                    // The registration number and time come from the lot response,
                                    // so every note of the lot receives the same values.
                                    String numeroRecebimento = XMLUtils.getContentChildAsString(infoRetornoDpec, "nRegDPEC");
                                    String dhRecebimento = XMLUtils.getContentChildAsString(infoRetornoDpec, "dhRegDPEC");
                                    notaVO.setProperty("NUMREGDPEC", numeroRecebimento);
                                    notaVO.setProperty("DHREGDPEC", new Timestamp(formatDhRecebimento.parse(dhRecebimento).getTime()));
                                    notaEntity.setValueObject((EntityVO) notaVO);
                                }

                                // All notes of the lot are linked, including ones skipped above
                                // because their DPEC was already synchronized.
                                adicionaContingencia(empresa, loteNfe.notas, 4, "Contingência DPEC em decorrência de problemas técnicos.");

                                break;
                            case -1:
                                String chaveErrada = XMLUtils.getContentChildAsString(infoRetornoDpec, "chNFe");
                                for (DocumentoEletronico nfe : loteNfe.notas) {
                                    // Only the first not-yet-synchronized note whose key matches
                                    // chNFe gets the reason. The break leaves the loop, and the
                                    // outer break leaves the switch.
                                    if (!notasEnviadasDpec.contains(nfe) && chaveErrada != null && chaveErrada.equals(nfe.chave.getChave())) {
                                        adicionaAcompanhamento(nfe, XMLUtils.getContentChildAsString(infoRetornoDpec, "xMotivo"));
                                        relatorioServicos.avisos.put(nfe.numeroUnico, XMLUtils.getContentChildAsString(infoRetornoDpec, "xMotivo"));
                                        break;
                                    }
                                }
                                break;
                        }
                    }
                });
            }
        }
    }

    /**
     * Finds the open contingency (no DHFECHAMENTO) for the company and emission type. A manual
     * ("M") one is preferred, then an automatic ("A") one. If neither exists, an "A" one is
     * created. For type 6 the emission type stored and searched is the one SvcPorUf returns for
     * the company's UF.
     */
    private void adicionaContingencia(Empresa empresa, List<DocumentoEletronico> notas, int tipoEmissao, String justificativa) throws Exception {
        FinderWrapper finder = new FinderWrapper("Contingencia",
                "this.CODEMP = ? AND this.TPEMISNFE = ? AND this.TIPOCONTING = ? AND DHFECHAMENTO IS NULL");

        Object[] finderArguments = null;

        if (tipoEmissao == 6) {
            finderArguments = new Object[]{empresa.codigo, SvcPorUf.buscaSvcPorUf(empresa.uf), "M"};
        } else {
            finderArguments = new Object[]{empresa.codigo, tipoEmissao, "M"};
        }

        finder.setFinderArguments(finderArguments);
        DynamicVO contingenciaVO = null;
        Collection<DynamicVO> contingencias = dwfFacade.findByDynamicFinderAsVO(finder);

        if (contingencias.isEmpty()) {
            // Only the TIPOCONTING argument changes. Company and emission type stay the same for
            // the second search.
            finderArguments[2] = "A";
            finder.setFinderArguments(finderArguments);
            contingencias = dwfFacade.findByDynamicFinderAsVO(finder);
            if (contingencias.isEmpty()) {
                contingenciaVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("Contingencia");
                contingenciaVO.setProperty("CODEMP", empresa.codigo);
                contingenciaVO.setProperty("DHABERTURA", TimeUtils.getNow());

                if (tipoEmissao == 6) {
                    contingenciaVO.setProperty("TPEMISNFE", BigDecimalUtil.valueOf(SvcPorUf.buscaSvcPorUf(empresa.uf)));
                } else {
                    contingenciaVO.setProperty("TPEMISNFE", BigDecimalUtil.valueOf(tipoEmissao));
                }

                contingenciaVO.setProperty("TIPOCONTING", "A");
                contingenciaVO.setProperty("JUSTIFICATIVA", justificativa);

                dwfFacade.createEntity("Contingencia", (EntityVO) contingenciaVO);
            }
            // The search is run again after creation, so the record read below is the persisted
            // one carrying NUCONTING. When an "A" record already existed, this repeats the same
            // query.
            contingencias = dwfFacade.findByDynamicFinderAsVO(finder);
        }

        contingenciaVO = (DynamicVO) contingencias.iterator().next();

        FinderWrapper finderNotaContingencia = new FinderWrapper("NotaContingencia", "this.NUCONTING = " + contingenciaVO.asBigDecimal("NUCONTING"));
        Collection<DynamicVO> notasContingencias = dwfFacade.findByDynamicFinderAsVO(finderNotaContingencia);

        // Notes are linked only while the contingency has no linked notes yet. If it already has
        // any, none of the given notes is added.
        if (notasContingencias.isEmpty()) {
            for (DocumentoEletronico nfe : notas) {
                DynamicVO notaContingenciaVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("NotaContingencia");
                notaContingenciaVO.setProperty("NUCONTING", contingenciaVO.asBigDecimal("NUCONTING"));
                notaContingenciaVO.setProperty("NUNOTA", nfe.numeroUnico);
                dwfFacade.createEntity("NotaContingencia", (EntityVO) notaContingenciaVO);
            }
            return;
        }
    }

    @Override
    protected void buscarProcessamentoLotes() throws Exception {
        Map<String, String> params = new HashMap<String, String>();

        for (Empresa empresa : empresas) {

            // The UF is upper-cased before the lookup, so entries in paramListUFNFeAssincrona must
            // be upper case to match.
            boolean isAssincrono = isGerandoLote && paramListUFNFeAssincrona.contains(empresa.uf.toUpperCase());

            for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
                if (modeloDocumento.tipoEmissao != 4 && modeloDocumento.tipoEmissao != 2 && modeloDocumento.tipoEmissao != 9) {

                    // For asynchronous UFs no query is sent. Notes with status E are only
                    // recorded, and each number is recorded once.
                    if (isAssincrono) {
                        // No processamento assíncrono, apenas registra as notas com status E como pendentes de autorização.

                        for (LoteNFe loteNFe : modeloDocumento.lotes) {
                            for (DocumentoEletronico doc : loteNFe.notas) {
                                if ("E".equals(doc.status) && !listNotasPendentesAutorizacao.contains(doc.numeroUnico)) {
                                    listNotasPendentesAutorizacao.add(doc.numeroUnico);
                                }
                            }
                        }

                        // Pulo para o próximo ModeloDocumento.
                        continue;
                    }

                    // The same params map is reused across companies and lots. Keys such as nRec
                    // and tMed, set for one lot, stay in the map for later lots unless they are
                    // overwritten.
                    params.put("uf", empresa.uf);
                    params.put("cnpj", empresa.cgc);
                    params.put("tipoAmbiente", empresa.ambiente);

                    for (final LoteNFe loteNFe : modeloDocumento.lotes) {
                        params.put("idLote", String.valueOf(loteNFe.numeroLote));

                        // Para a opção de envio 9, ou 4 em SP com modelo 65, a consulta usa o tipo de emissão do modelo de documento.
                        if (loteNFe.opcaoEnvio == 9
                                || (("SP".equals(empresa.uf)) && (modeloDocumento.codigo == 65) && (loteNFe.opcaoEnvio == 4))) {
                            params.put("opcaoEnvio", String.valueOf(modeloDocumento.tipoEmissao));
                        } else {
                            params.put("opcaoEnvio", String.valueOf(loteNFe.opcaoEnvio));
                        }

                        addCustomParams(params, loteNFe.codModDoc, empresa.versaoNFe);
                        NFeServiceReturn retorno = null;
                        long inicio = System.currentTimeMillis();

                        try {

                            // When sent notes are included, or the lot has no receipt number, the
                            // query goes by access key through consSitNFe. That request carries a
                            // single chNFe, so the lot must hold exactly one note.
                            if (incluirStatusEnviada || loteNFe.numeroRecebimento == null) {
                                if (loteNFe.notas.size() > 1) {
                                    throw new IllegalStateException("Erro interno: O processamento de lotes usando o serviço de consulta situação de NFE, não pode trabalhar com várias notas.");
                                }

                                Element cabServicoEl = new Element("consSitNFe", Constants.NAMESPACE);
                                XMLUtils.setAttibuteValue(cabServicoEl, "versao", NFeUtils.getVersaoTag("consSitNFe", loteNFe.codModDoc, empresa.versaoNFe));
                                XMLUtils.addContentElement(cabServicoEl, "tpAmb", empresa.ambiente);
                                XMLUtils.addContentElement(cabServicoEl, "xServ", "CONSULTAR");

                                // With an empty lot, next() throws NoSuchElementException.
                                XMLUtils.addContentElement(cabServicoEl, "chNFe", loteNFe.notas.iterator().next().chave);
                                XMLUtils.setNamespaceRecursively(cabServicoEl, Constants.NAMESPACE);

                                retorno = SanNFe.validatorVersion().nfeConsultaNF(new Document(cabServicoEl), params);

                            } else {
                                params.put("nRec", loteNFe.numeroRecebimento.toString());
                                params.put("tMed", loteNFe.tempoMedio);

                                Element consReciNFe = new Element("consReciNFe");
                                XMLUtils.setAttibuteValue(consReciNFe, "versao", NFeUtils.getVersaoTag("consReciNFe", loteNFe.codModDoc, empresa.versaoNFe));
                                XMLUtils.addContentElement(consReciNFe, "tpAmb", empresa.ambiente);
                                XMLUtils.addContentElement(consReciNFe, "nRec", loteNFe.numeroRecebimento);
                                XMLUtils.setNamespaceRecursively(consReciNFe, Constants.NAMESPACE);

                                retorno = SanNFe.validatorVersion().nfeRetRecepcao(new Document(consReciNFe), params);
                            }

                        } finally {
                            if (JapeSession.getPropertyAsBoolean("DEBUG::DETALHAR_TEMPOS_NOTA", false)) {
                                DocumentoEletronico nfe = loteNFe.notas.iterator().next();
                                System.out.println(String.format("NUNOTA[%s] - Processamento do lote NFE (buscarProcessamentoLotes): %s ms ", nfe.numeroUnico, (System.currentTimeMillis() - inicio)));

                            }
                        }

                        Element xmlRetorno = retorno.getElement();
                        XMLUtils.setNamespaceRecursively(xmlRetorno, null);

                        List<Element> xmlProtocolos = xmlRetorno.getChildren("protNFe");

                        // With no protNFe there is no per-note result. Only the lot status is
                        // checked, and either way the next lot follows.
                        if (xmlProtocolos == null || xmlProtocolos.isEmpty()) {

                            // Verificar status do lote recebido.

                            int codStatusLote = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(xmlRetorno, "cStat")).intValue();
                            int codigoStatus = NFeUtils.StatusServicoNFe.getStatusServicoNFe(codStatusLote);
                            // When the mapped status is -1, every note of the lot is marked as
                            // awaiting correction. This runs in its own session and transaction,
                            // which is closed even on failure.
                            if (codigoStatus == -1) {
                                JapeSession.SessionHandle hnd = null;
                                try {
                                    hnd = JapeSession.open();
                                    hnd.execWithTX(new JapeSession.TXBlock() {
                                        public void doWithTx() throws Exception {
                                            for (DocumentoEletronico nfe : loteNFe.notas) {

                                                PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", nfe.numeroUnico);
                                                DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
                                                marcarStatusNotaComoAguardandoCorrecao(nfe, xmlRetorno, notaVO);
                                                notaEntity.setValueObject((EntityVO) notaVO);

                                            }
                                        }
                                    });
                                } finally {
                                    JapeSession.close(hnd);
                                }
                            }

                            continue;
                        }

                        for (Element xmlProtocolo : xmlProtocolos) {
                            String chaveNfe = XMLUtils.getRequiredContentChildAsString(xmlProtocolo.getChild("infProt"), "chNFe");
                            // Results are kept by access key for processaRetornoLotes. A later
                            // protocol with the same key replaces an earlier one.
                            protocolosPorChave.put(chaveNfe, xmlProtocolo.getChild("infProt"));
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void processaRetornoLotes() throws ParseException, Exception, PersistenceException {
        for (Empresa empresa : empresas) {

            // Empresas com processamento assíncrono não são processadas aqui.
            boolean isAssincrono = isGerandoLote && paramListUFNFeAssincrona.contains(empresa.uf.toUpperCase());
            if (isAssincrono)
                continue;

            for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
                if (modeloDocumento.tipoEmissao == 4 || modeloDocumento.tipoEmissao == 2 || modeloDocumento.tipoEmissao == 9) {
                    continue; // Modelos com tipo de emissão 2, 4 ou 9 não são processados aqui
                }

                for (LoteNFe loteNFe : modeloDocumento.lotes) {

                    for (final DocumentoEletronico nfe : loteNFe.notas) {
                        Element p = protocolosPorChave.get(nfe.chave.getChave());
                        if (p == null) {
                            continue;
                        }
                        final Element xmlProtocolo = p;

                        BlocoExecucao procNotaTask = new BlocoExecucao() {

                            @Override
                            public void executa() throws Exception {

                                // The note lock is taken before the entity is read, so the read
                                // and the update below run under it. Each note is processed in its
                                // own task.
                                LockTableUtils.lockNotaBD(nfe.numeroUnico);

                                Timestamp dhRecebimento = parseDataRecebimento(xmlProtocolo);
                                int codigoStatus = XMLUtils.getContentChildAsBigDecimal(xmlProtocolo, "cStat").intValue();
                                String numeroProtocolo = XMLUtils.getContentChildAsString(xmlProtocolo, "nProt");

                                PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", nfe.numeroUnico);
                                DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();

                                // The raw cStat is mapped before the switch, and the cases test
                                // the mapped code.
                                codigoStatus = NFeUtils.StatusServicoNFe.getStatusServicoNFe(codigoStatus);

                                switch (codigoStatus) {
                                    case 100:
                                    case 150: {
                                        notaVO.setProperty("NUMPROTOC", numeroProtocolo);
                                        notaVO.setProperty("DHPROTOC", dhRecebimento);
                                        notaVO.setProperty("STATUSNFE", "A");
                                        nfe.status = "A";

                                        // The authorized XML is saved before the note entity is
                                        // written.
                                        salvarXmlAutorizado(nfe, xmlProtocolo, empresa);

                                        notaEntity.setValueObject((EntityVO) notaVO);

                                        // A failure while generating the shipment note is
                                        // swallowed, so the note stays authorized.
                                        try {
                                            if (ValidadorNotaRemessa.deveGerarRemessa(notaVO)) {
                                                NotaRemessaHelper helper = new NotaRemessaHelper();
                                                // These lists are replaced for each authorized note
                                                // that generates a shipment. After the loop they
                                                // hold only the last such note's results.
                                                notasRemessa = new ArrayList<>();
                                                notasRemessa.addAll(helper.gerarNotaRemessa(notaVO.asBigDecimal("NUNOTA"), false));
                                                impressaoSolicitada = new ArrayList<>();
                                                impressaoSolicitada.addAll(helper.getImpressaoSolicitada());
                                                for (String aviso : helper.getAvisos()) {
                                                    relatorioServicos.addAviso(notaVO.asBigDecimal("NUNOTA"), aviso);
                                                }
                                            }
                                        } catch (Exception e) {
                                            // Falha na geração da remessa não interrompe a autorização da nota.
                                        }

                                        break;
                                    }
                                    case 110:
                                    case 301:
                                    case 302:
                                    case 303: {
                                        numeroProtocolo = XMLUtils.getContentChildAsString(xmlProtocolo, "nProt");
                                        notaVO.setProperty("NUMPROTOC", numeroProtocolo);
                                        notaVO.setProperty("DHPROTOC", dhRecebimento);
                                        notaVO.setProperty("STATUSNFE", "D");
                                        nfe.status = "D";

                                        // With global serial numbering, an ATUALEST value found in
                                        // "E-B" and products using a global serial, the denied
                                        // note keeps its operation type and is only saved.
                                        // Otherwise trocaTopDenegada handles it.
                                        if (NumeroSerieGlobalHelper.usaSerieGlobal() && "E-B".indexOf(notaVO.asString("TipoOperacao.ATUALEST")) != -1 && NumeroSerieGlobalHelper.notaPossuiProdutosComSerieGlobal(notaVO)) {
                                            notaEntity.setValueObject((EntityVO) notaVO);
                                        } else {
                                            trocaTopDenegada(notaVO, dwfFacade, notaEntity);
                                        }

                                        salvarXmlAutorizado(nfe, xmlProtocolo, empresa);

                                        break;
                                    }
                                    // Status 656 only records a follow-up. STATUSNFE and the
                                    // entity are left as they were.
                                    case 656:
                                        adicionaAcompanhamento(nfe, XMLUtils.getContentChildAsString(xmlProtocolo, "xMotivo") + " Excedeu a quantidade máxima de processamento da SEFAZ em 5 minutos.");
                                        break;
                                    default:
                                        marcarStatusNotaComoAguardandoCorrecao(nfe, xmlProtocolo, notaVO);

                                        notaEntity.setValueObject((EntityVO) notaVO);

                                }
                            }

                        };

                        executeOnTransaction(procNotaTask);
                    }

                }
            }
        }
    }
}
