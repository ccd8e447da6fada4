package br.com.meldaria.modelcore.comercial.nfe;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.NumeracaoNotaHelper;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.util.Constants;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

public class ServicosNFeHelper2 extends DocumentoEletronicoHelper {

    /**
     * Maps a SCAN series to its SEFAZ series; scanPorSefaz holds the reverse. Used when the series
     * must match the emission type.
     */
    private Map<String, String> sefazPorScan;
    private Map<String, String> scanPorSefaz;

    @Override
    protected void carregarXmlNotas() throws Exception {
        int numNotasCarregadas = 0;
        for (Empresa empresa : empresas) {
            for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
                Iterator<DocumentoEletronico> ite = modeloDocumento.notas.iterator();
                while (ite.hasNext()) {
                    DocumentoEletronico docEletronico = ite.next();
                    resolveTiposEmissao(empresa, modeloDocumento);
                    PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", docEletronico.numeroUnico);
                    DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
                    int tipoEmissaoNota = notaVO.asInt("TPEMISNFE");
                    //Se o tipo emissao da nota for diferente do configurado no modelo (exceto modelo 65), so segue nos casos abaixo; senao ignora a nota
                    if (docEletronico.codModDoc != 65 && tipoEmissaoNota != modeloDocumento.tipoEmissao) {
                        // A type 4 note with status "E" is kept, and the model's lots are sent
                        // with the model's emission type.
                        if (tipoEmissaoNota == 4 && "E".equals(docEletronico.status)) {
                            //Usa o tipo de emissao do modelo como opcao de envio dos lotes.
                            for (LoteNFe loteNFe : modeloDocumento.lotes) {
                                loteNFe.opcaoEnvio = modeloDocumento.tipoEmissao;
                            }
                        } else if (tipoEmissaoNota == 6 && "E".equals(docEletronico.status)) {
                            //Usa a emissao 6 nos lotes e no modelo.
                            for (LoteNFe loteNFe : modeloDocumento.lotes) {
                                // This changes the model itself, so later notes of the same model
                                // compare against 6 and are kept when their own type is 6.
                                loteNFe.opcaoEnvio = 6;
                                modeloDocumento.tipoEmissao = 6;
                            }
                        } else {
                            // Removing the note from the model drops it from validation, numbering
                            // and sending, and it is not counted as loaded.
                            ite.remove();
                            continue;
                        }
                    }
                    carregarXmlNota(notaVO, docEletronico);
                    // A note that loads without a key aborts the whole load, not just that note.
                    if (docEletronico.chave == null) {
                        throw new IllegalStateException("Chave NF-e da nota não foi carregada.");
                    }
                    numNotasCarregadas++;
                }
            }
        }
        // Reached when every note was skipped by the emission type check.
        if (numNotasCarregadas == 0) {
            throw new IllegalStateException("Não foi possivel buscar autorização de nenhuma das notas selecionadas.\n" +
                    "Isso geralmente acontece quando o orgão que recebeu (SEFAZ/SCAN) as notas está indisponivel no momento.");
        }
    }

    @Override
    protected void validarXmlsNotas() throws Exception {
        for (Empresa empresa : empresas) {
            if (!ufUsaDpec(empresa.uf)) {
                // A validação só é feita nas UFs que usam DPEC.
                continue;
            }
            for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
                // The map is shared by all notes of the model. addCustomParams adds to it for each
                // note, and the DPEC pass below overwrites opcaoEnvio and versao.
                Map<String, String> params = new HashMap<String, String>();
                params.put("idLote", "1");
                params.put("uf", empresa.uf);
                params.put("cnpj", empresa.cgc);
                params.put("tipoAmbiente", empresa.ambiente);
                if (modeloDocumento.tipoEmissao == 3) {
                    params.put("opcaoEnvio", String.valueOf(modeloDocumento.tipoEmissao));
                } else if (modeloDocumento.tipoEmissao == 6) {
                    params.put("opcaoEnvio", String.valueOf(SvcPorUf.buscaSvcPorUf(empresa.uf)));
                } else {
                    params.put("opcaoEnvio", "1");
                }

                Iterator<DocumentoEletronico> ite = modeloDocumento.notas.iterator();
                while (ite.hasNext()) {
                    DocumentoEletronico nfe = ite.next();
                    addCustomParams(params, nfe.codModDoc, empresa.versaoNFe);
                    if (nfe == null) {
                        ite.remove();
                        continue;
                    } else if (nfe.xmlAssinado) {
                        empresa.notasValidas++;
                        continue;
                    }
                    Element enviNFe = new Element("enviNFe");
                    XMLUtils.setAttibuteValue(enviNFe, "versao", NFeUtils.getVersaoTag("enviNFe", nfe.codModDoc, empresa.versaoNFe));
                    XMLUtils.addContentElement(enviNFe, "idLote", "1");
                    addIndicadorProcessamento(enviNFe, nfe.codModDoc, empresa.versaoNFe);
                    // A JDOM element can have only one parent, so nfe.xml is attached to the
                    // wrapper just for validation and detached in the finally block to leave it
                    // free for later steps.
                    enviNFe.addContent(nfe.xml);
                    XMLUtils.setNamespaceRecursively(enviNFe, Constants.NAMESPACE);
                    try {
                        Document nfeDoc = new Document(enviNFe);
                        SanNFe.validatorVersion().validarNota(nfeDoc, params);
                        empresa.notasValidas++;
                    } catch (Exception e) {
                        tratarXmlInvalido(ite, nfe, e);
                    } finally {
                        nfe.xml.detach();
                    }
                }
                // The DPEC pass runs only over notes that passed the first validation, since
                // failed ones were removed from the iterator.
                if (modeloDocumento.tipoEmissao == 4) {
                    params.put("opcaoEnvio", String.valueOf(4));
                    params.put("versao", "1.00");
                    Iterator<DocumentoEletronico> ite1 = modeloDocumento.notas.iterator();
                    while (ite1.hasNext()) {
                        DocumentoEletronico nfe = ite1.next();
                        if (nfe == null) {
                            ite1.remove();
                            continue;
                        }
                        Element envDpec = new Element("envDPEC");
                        XMLUtils.setAttibuteValue(envDpec, "versao", NFeUtils.getVersaoTag("envDPEC", nfe.codModDoc, empresa.versaoNFe));
                        Element infDpec = new Element("infDPEC");
                        // The DPEC Id is "DPEC" followed by the company CNPJ.
                        XMLUtils.setAttibuteValue(infDpec, "Id", new StringBuilder("DPEC")
                                .append(empresa.cgc).toString());
                        infDpec.addContent(empresa.xmlEmitenteDpec);
                        infDpec.addContent(nfe.xmlDpec);
                        envDpec.addContent(infDpec);
                        XMLUtils.setNamespaceRecursively(envDpec, Constants.NAMESPACE);
                        try {
                            SanNFe.validatorVersion().validarDPEC(new Document(envDpec), params);
                            empresa.notaDpecValidas++;
                        } catch (Exception e) {
                            // The note is removed from sending but kept in
                            // notasComErroValidacaoBasica so its error is still reported.
                            ite1.remove();
                            String erros = formatErrorMessage(e.getMessage());
                            // The note is listed here so its error is recorded.
                            notasComErroValidacaoBasica.add(nfe); // garante que a nota vai ter o erro devidamente registrado
                            errosValidacaoBasica.put(nfe.numeroUnico, erros);
                        } finally {
                            // The emitter element is shared by every note of the company, so it
                            // must be detached after each note or the next addContent would fail.
                            empresa.xmlEmitenteDpec.detach();
                            nfe.xmlDpec.detach();
                        }
                    }
                }
            }
        }
    }

    private void gerarXmlNotas() throws Exception, SQLException {
        gerarXmlNotas(false);
    }

    /**
     * True only while gerarLotes is running.
     */
    private boolean isGerandoLote;

    /**
     * Returns true when some company asks the user to choose contingency; gerarLotes then stops
     * before generating XML. A company with several models is listed once per model.
     */
    private boolean solicitarContingencias() throws Exception {
        Element listaEmpresas = new Element("listaEmpresas");
        for (Empresa empresa : empresas) {
            for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
                resolveTiposEmissao(empresa, modeloDocumento);
                if (empresa.solicitarContingenciaUsuario) {
                    Element empresaElement = new Element("empresa");
                    XMLUtils.addContentElement(empresaElement, "codigo", empresa.codigo);
                    XMLUtils.addContentElement(empresaElement, "nomeFantasia", empresa.nomeFantasia);
                    listaEmpresas.addContent(empresaElement);
                }
            }
        }

        if (listaEmpresas.getChildren("empresa") != null && !listaEmpresas.getChildren("empresa").isEmpty()) {
            ServiceContext currentContext = ServiceContext.getCurrent();
            currentContext.addClientEvent("br.com.meldaria.comercial.solicitaContingencia", listaEmpresas);
            return true;
        }
        return false;
    }

    private void numerarNotas() throws Exception {
        final NumeracaoNotaHelper helper = new NumeracaoNotaHelper();
        for (final Empresa empresa : empresas) {
            for (final ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
                for (final DocumentoEletronico nfe : modeloDocumento.notas) {
                    // The current transaction is reused if there is one. Otherwise each note is
                    // numbered in its own transaction, so notes numbered before a failure stay
                    // committed.
                    if (JapeSession.getCurrentSession().hasTransaction()) {
                        processaNumeracaoNota(nfe, empresa, modeloDocumento, helper);
                    } else {
                        japeSession.execWithTX(new JapeSession.TXBlock() {
                            public void doWithTx() throws Exception {
                                processaNumeracaoNota(nfe, empresa, modeloDocumento, helper);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Processa a numeração de uma nota.
     */
    private void processaNumeracaoNota(DocumentoEletronico nfe, Empresa empresa, ModeloDocumento modeloDocumento,
                                       NumeracaoNotaHelper helper) throws Exception, PersistenceException {
        PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", nfe.numeroUnico);
        DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();

        String serieNota = notaVO.asString("SERIENOTA");
        if (modeloDocumento.tipoEmissao == 1 && ehSerieScan(serieNota)) {
            // If the map has no entry for this series, get returns null and ehSerieScan throws the
            // SERIENFESCAN parameter error rather than a NullPointerException.
            serieNota = this.sefazPorScan.get(serieNota);
            if (ehSerieScan(serieNota))
                throw new IllegalStateException("A nota " + nfe.numeroUnico + " não pode ser enviada para SEFAZ "
                        + " com a série " + serieNota);
        } else if (modeloDocumento.tipoEmissao == 3
                && !ehSerieScan(serieNota)) {
            serieNota = this.scanPorSefaz.get(serieNota);
            if (!ehSerieScan(serieNota))
                throw new IllegalStateException("A nota " + nfe.numeroUnico + " não pode ser enviada para SCAN "
                        + " com a série " + serieNota);
        }
        // The series is stored before numbering so that numerarNota and the key use the swapped
        // series.
        notaVO.setProperty("SERIENOTA", serieNota);
        // Only notes without a number get numbered and keyed. Notes already numbered keep their
        // key and XML, and only their emission type and environment are adjusted.
        if (notaVO.asInt("NUMNOTA") == 0) {
            helper.numerarNota(notaVO);
            if (modeloDocumento.tipoEmissao == 6) {
                // For emission type 6 the key takes the SVC code of the UF instead of 6.
                nfe.chave = ChaveNFe.montaChaveNFe(notaVO, SvcPorUf.buscaSvcPorUf(empresa.uf));
            } else {
                nfe.chave = ChaveNFe.montaChaveNFe(notaVO, modeloDocumento.tipoEmissao);
            }
            salvaChaveCabNota(notaVO, nfe, empresa.ambiente);
            // In UFs without DPEC, xmlDpec holds an event with infEvento, whose Id is built from
            // the new key.
            if (modeloDocumento.tipoEmissao == 4 && !ufUsaDpec(empresa.uf)) {
                Element infEvento = nfe.xmlDpec.getChild("infEvento", Constants.NAMESPACE);
                if (infEvento == null) {
                    infEvento = nfe.xmlDpec.getChild("infEvento");
                }
                StringBuilder idBuf = new StringBuilder();
                // The event Id is "ID", the fixed code 110140, the 44-digit key and a sequence
                // padded to two digits, 54 characters in all.
                idBuf.append("ID").append("110140").append(nfe.chave.getChave()).append(StringUtils.stringZero("1", 2));
                infEvento.setAttribute("Id", idBuf.toString());
            }
            // The ide fields are rewritten from the key so that cNF, nNF, tpEmis and cDV match it.
            Element infNFe = nfe.xml.getChild("infNFe", Constants.NAMESPACE);
            XMLUtils.setAttibuteValue(infNFe, "Id", new StringBuilder("NFe").append(nfe.chave.getChave()).toString());
            Element ide = infNFe.getChild("ide", Constants.NAMESPACE);
            XMLUtils.setText(ide.getChild("cNF", Constants.NAMESPACE),
                    nfe.chave.getNumeroAleatorio());
            XMLUtils.setText(ide.getChild("serie", Constants.NAMESPACE),
                    notaVO.getProperty("SERIENOTA"));
            XMLUtils.setText(ide.getChild("nNF", Constants.NAMESPACE),
                    nfe.chave.getNumeroNota());
            XMLUtils.setText(ide.getChild("tpEmis", Constants.NAMESPACE),
                    nfe.chave.getTipoEmissao());
            XMLUtils.setText(ide.getChild("cDV", Constants.NAMESPACE),
                    nfe.chave.getDigitoVerificador());
            if (modeloDocumento.tipoEmissao == 4) {
                // chNFe is searched with the namespace, then without it, then under infEvento.
                Element chNfeElemDpec = nfe.xmlDpec.getChild("chNFe", Constants.NAMESPACE);
                if (chNfeElemDpec == null)
                    chNfeElemDpec = nfe.xmlDpec.getChild("chNFe");
                if (chNfeElemDpec == null) {
                    Element inf = nfe.xmlDpec.getChild("infEvento");
                    chNfeElemDpec = inf.getChild("chNFe");
                }
                XMLUtils.setText(chNfeElemDpec, nfe.chave.getChave());
            }
            //Atualiza o numero da nota em nFat e nDup dentro do cobr do infNFe
            atualizarNumNotaCobranca(infNFe, nfe.chave.getNumeroNota());
            notaEntity.setValueObject((EntityVO) notaVO);
        } else {
            // A SCAN series on a note with no emission type switches the whole model to 3, which
            // also affects the model's later notes.
            if (notaVO.asInt("TPEMISNFE") == 0 && ehSerieScan(notaVO.asString("SERIENOTA"))) {
                //Se SERIENOTA for SCAN o tipo de emissao deve ser 3
                modeloDocumento.tipoEmissao = 3;
            }
            notaVO.setProperty("TPAMBNFE", empresa.ambiente);
            notaEntity.setValueObject((EntityVO) notaVO);
        }
    }

    /**
     * Atualiza o numero da nota no campo &lt;nFat&gt; e nos campos &lt;nDup&gt; do elemento cobr dentro do infNFe
     *
     * @param infNfe elemento infNFe da nota
     * @param numNota numero da nota
     * @throws Exception se infNfe ou numNota nao forem informados
     */
    private void atualizarNumNotaCobranca(final Element infNfe, BigDecimal numNota)
            throws Exception {
        if (infNfe == null) {
            throw new Exception("Elemento infNFe não informado.");
        }
        if (numNota == null) {
            throw new Exception("Número da Nota não informado.");
        }
        final Element cobrElem = XMLUtils.SimpleXPath.selectSingleNode(infNfe, "//cobr");
        if (cobrElem != null) {
            final Element fatElem = XMLUtils.SimpleXPath.selectSingleNode(cobrElem, "//fat//nFat");
            if (fatElem != null) {
                XMLUtils.setText(fatElem, numNota);
            }
            XMLUtils.iterateOnChildren("dup", cobrElem, new XMLUtils.ChildIterator() {
                public void nextChild(Element dupElem) throws Exception {
                    String nDup = XMLUtils.SimpleXPath.getNodeText(dupElem, "nDup");
                    if (nDup != null) {
                        // Only an nDup with exactly one hyphen is rewritten. With note 4521,
                        // "12-002" becomes "000004521-002"; "12" or "1-2-3" stay as they are.
                        String[] numNotaENumParcela = nDup.split("-");
                        if (numNotaENumParcela.length == 2) {
                            String novoNDup = new StringBuilder(String.valueOf(StringUtils.stringZero(numNota,9)))
                                    .append("-").append(numNotaENumParcela[1]).toString();
                            XMLUtils.setText(XMLUtils.SimpleXPath.selectSingleNode(dupElem, "nDup"), novoNDup);
                        }
                    }
                }
            });
        }
    }

    /**
     * Null or empty throws IllegalArgumentException, and a non-numeric series throws
     * NumberFormatException. SCAN series are 900 to 999 inclusive.
     */
    private static boolean ehSerieScan(String serieNota) {
        if (StringUtils.getEmptyAsNull(serieNota) == null) {
            throw new IllegalArgumentException("Verificação de série para SCAN falhou. Verifique o parâmetro: 'SERIENFESCAN'.\n "
                    + "Esse Parâmetro deve ter o seguinte conteúdo:\nO valor esperado é xxx=yyy. Onde: "
                    + "xxx é a série da nota e yyy a série da nota para SCAN.");
        }
        int serie = Integer.parseInt(serieNota);
        return 900 <= serie && serie <= 999;
    }

    private List<BigDecimal> listNotasPendentesAutorizacao = new ArrayList<>();

    public void gerarLotes(Collection<BigDecimal> numerosNotas) throws Exception {
        gerarLotes(numerosNotas, true);
    }

    public void gerarLotes(Collection<BigDecimal> numerosNotas, boolean solicitarImpressao) throws Exception {
        // An empty collection returns before the license check and before any session is opened.
        if (numerosNotas.isEmpty()) {
            return;
        }
        // Cleared so that no session from an earlier call stays in the field.
        japeSession = null;
        validarLicencaDeUso();
        try {
            isGerandoLote = true;
            japeSession = JapeSession.open();
            try {
                carregaEmpresasAgrupandoNotas(numerosNotas);
                // These early returns still run the inner finally, which records occurrences, but
                // they skip processarNotasRemessa.
                if (empresas.isEmpty()) {
                    return;
                }
                if (solicitarContingencias()) {
                    return;
                }
                if (paramRecalcVencAntesAprovar)
                {
                    japeSession.execWithTX(new JapeSession.TXBlock()
                    {
                        public void doWithTx() throws Exception
                        {
                            recalcularVencimentoFinanceiro();
                        }
                    });
                }
                japeSession.execWithTX(new JapeSession.TXBlock()
                {
                    public void doWithTx() throws Exception
                    {
                        gerarXmlNotas();
                    }
                });
                // Companies left without any valid note are dropped before numbering.
                if (aplicarValidacaoBasica)
                {
                    validarXmlsNotas();
                    removeEmpresasSemNotasValidas();
                }
                // Numbering must run before signing, because it rewrites the infNFe Id and the ide
                // fields; signing first would leave a signature over outdated content.
                numerarNotas();
                assinarXmlsNotas();
                gerarUrlQRCode();
                adicionaInfSuplementarNoXml();
                japeSession.execWithTX(new JapeSession.TXBlock() {
                    public void doWithTx() throws Exception {
                        consultarNotasQueJaForamEnviadas();
                    }
                });
                gerarLotes();
                enviarLotes();
                // Stopping here leaves the lots unprocessed. Occurrences are still recorded, but
                // note remittance is skipped.
                if (JapeSession.getPropertyAsBoolean("nfe.para.processamento.apos.envio.lote", false)) {
                    return;
                }
                buscarProcessamentoLotes();
                processaRetornoLotes();
                if (JapeSession.getPropertyAsBoolean("adiciona.impressao.nota.remessa.relatorio.servico", Boolean.FALSE) &&
                        (impressaoSolicitada != null && !impressaoSolicitada.isEmpty())) {
                    relatorioServicos.addImpressoesSolicitadas(impressaoSolicitada);
                }
                processarCompensacao();
                if (solicitarImpressao) {
                    // The first number is used only to label the timing log.
                    BigDecimal nuNota = numerosNotas.iterator().next();
                    long inicio = System.currentTimeMillis();
                    try {
                        solicitaImpressoes();
                    } finally {
                        if (JapeSession.getPropertyAsBoolean("DEBUG::DETALHAR_TEMPOS_NOTA", false)) {
                            System.out.println(String.format("NUNOTA[%s] - Impressões NFE (gerarLotes): %s ms ", nuNota, (System.currentTimeMillis() - inicio)));
                        }
                    }
                }
                japeSession.execWithTX(new JapeSession.TXBlock()
                {
                    public void doWithTx() throws Exception
                    {
                        enviarEmails();
                    }
                });
                // The pending-authorization step runs only when some note was added to the list.
                if (!listNotasPendentesAutorizacao.isEmpty())
                {
                    japeSession.execWithTX(new JapeSession.TXBlock()
                    {
                        public void doWithTx() throws Exception
                        {
                            salvarNotasPendentesAutorizacao();
                        }
                    });
                }
            } finally {
                // This runs even when a step above throws. Note status is reset only after a
                // connection failure.
                japeSession.execWithTX(new JapeSession.TXBlock() {
                    public void doWithTx() throws Exception {
                        registrarOcorrencias();
                        if (houveFalhaConexao) {
                            resetStatusNotas();
                        }
                    }
                });
            }
            // Reached only when no step above returned early or threw.
            processarNotasRemessa();
        } finally {
            // The flag and the session are always cleared, even on failure.
            isGerandoLote = false;
            JapeSession.close(japeSession);
        }
    }

    private boolean paramRecalcVencAntesAprovar;

}
