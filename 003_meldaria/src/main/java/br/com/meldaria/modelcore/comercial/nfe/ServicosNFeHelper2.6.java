package br.com.meldaria.modelcore.comercial.nfe;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.BoletoHelper;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ImpressaoNotaHelpper;
import br.com.meldaria.modelcore.comercial.ImpressaoSolicitada;
import br.com.meldaria.modelcore.comercial.ServicosNFeHelper;
import br.com.meldaria.modelcore.util.LockTableUtils;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.CustomByteArrayOutputStream;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.io.CharArrayReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class ServicosNFeHelper2 extends DocumentoEletronicoHelper {

    @Override
    protected void marcarStatusNotaComoAguardandoCorrecao(DocumentoEletronico nfe, Element xmlProtocolo, DynamicVO notaVO) throws Exception {
        // The status is set on both the row and the in-memory note, so later steps in the same run
        // see R. The protocol's xMotivo is recorded as a follow-up entry.
        notaVO.setProperty("STATUSNFE", "R");
        nfe.status = "R";
        adicionaAcompanhamento(nfe, XMLUtils.getContentChildAsString(xmlProtocolo, "xMotivo"));
    }

    @Override
    protected void addCustomParams(Map<String, String> params, int codModDoc, int versao) throws Exception {
        params.put("tipo", ComercialUtils.getTipoDocumento(codModDoc));
        params.put("versao", ComercialUtils.getVersaoNFe(codModDoc, versao));
    }

    @Override
    protected void solicitaImpressoes() throws Exception {
        final ImpressaoNotaHelpper impressaoNotaHelper = new ImpressaoNotaHelpper();
        final BoletoHelper boletoHelper = new BoletoHelper();

        for (Empresa empresa : empresas) {
            for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
                // Contingência (Danfe de Segurança ou Off-Line NFC-e): imprime todas as notas do modelo e registra a contingência
                if ((modeloDocumento.tipoEmissao == 2) || (modeloDocumento.tipoEmissao == 9)) {
                    for (final DocumentoEletronico nfe : modeloDocumento.notas) {
                        BlocoExecucao impNotaTask = new BlocoExecucao() {
                            @Override
                            public void executa() throws Exception {
                                // The note row is locked first, inside its own transaction. Each
                                // note is handled in a separate executeOnTransaction call.
                                LockTableUtils.lockNotaBD(nfe.numeroUnico);

                                impressaoNotaHelper.inicializaNota(nfe.numeroUnico);
                                impressaoNotaHelper.validacoesImpressaoNota();
                                impressaoNotaHelper.imprimirNota();

                                // A failure in the additional print only adds a warning. A failure
                                // in the main print or its validations propagates out of the
                                // block.
                                try {
                                    impressaoNotaHelper.imprimirNotaAdicional(true);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    relatorioServicos.addAviso(nfe.numeroUnico, "Erro ao imprimir nota adicional: " + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
                                }
                            }
                        };
                        executeOnTransaction(impNotaTask);
                    }

                    // The contingency is registered for all notes of the model after they have
                    // been printed.
                    if (modeloDocumento.tipoEmissao == 2) {
                        adicionaContingencia(empresa, modeloDocumento.notas, 2, "Contingência em Danfe de Segurança em decorrência de problemas técnicos.");
                    } else if (modeloDocumento.tipoEmissao == 9) {
                        adicionaContingencia(empresa, modeloDocumento.notas, 9, "Contingência Off-Line NFC-e em decorrência de problemas técnicos.");
                    }

                } else {
                    for (LoteNFe loteNfe : modeloDocumento.lotes) {
                        for (final DocumentoEletronico nfe : loteNfe.notas) {
                            BlocoExecucao impNotaTask = new BlocoExecucao() {
                                @Override
                                public void executa() throws Exception {
                                    LockTableUtils.lockNotaBD(nfe.numeroUnico);

                                    if ((nfe.emiteNota || nfe.emiteBoleto) && nfe.codModDoc == 65) {// NFC-e
                                        if (("E".equals(nfe.status)) || ("I".equals(nfe.status))) {
                                            String msg = "NFC-e ainda não autorizada. Se desejar, pode realizar a impressão manualmente.";
                                            relatorioServicos.addAviso(nfe.numeroUnico, msg);
                                            BarramentoRegra barramentoRegra = (BarramentoRegra) ServiceContext.getCurrent().getAttribute("barramento.regras.confirmacao");
                                            if (barramentoRegra != null) {
                                                barramentoRegra.getDadosBarramento().addMensagem(msg);
                                            }
                                            return;
                                        }
                                    }


                                    // Only notes in status A or S are printed. Notes in any other
                                    // status are skipped without a warning.
                                    if ("A".equals(nfe.status) || "S".equals(nfe.status)) {
                                        if (nfe.emiteNota) {
                                            impressaoNotaHelper.inicializaNota(nfe.numeroUnico);
                                            impressaoNotaHelper.validacoesImpressaoNota();
                                            impressaoNotaHelper.imprimirNota();
                                            try {
                                                impressaoNotaHelper.imprimirNotaAdicional(true);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                relatorioServicos.addAviso(nfe.numeroUnico, "Erro ao imprimir nota adicional: " + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
                                            }
                                        }
                                        if (nfe.emiteBoleto) {
                                            boletoHelper.gerarBoletoPorNota(nfe.numeroUnico);
                                        }
                                    }
                                }
                            };
                            executeOnTransaction(impNotaTask);
                        }
                    }
                }
            }
        }

        if (impressaoNotaHelper.hasImpressoesPendentes()) {
            relatorioServicos.addImpressoesSolicitadas(impressaoNotaHelper.getImpressoesSolicitadas());
        }
        if (boletoHelper.hasImpressoesPendentes()) {
            relatorioServicos.addImpressoesSolicitadas(boletoHelper.getImpressoesSolicitadas());
        }

        // The list is rebuilt so that all prints sharing a note key sit next to each other, in
        // order of first appearance. For example, keys 10, 20, 10 come out as 10, 10, 20. A
        // missing or non-numeric key becomes zero, so all such prints end up together in one
        // group.
        if (MGECoreParameter.getParameterAsBoolean("imprimir.danfe.boleto.agrupado")) {
            Map<BigDecimal, Collection<ImpressaoSolicitada>> impressoesNota = new LinkedHashMap<BigDecimal, Collection<ImpressaoSolicitada>>();

            for (ImpressaoSolicitada imp : relatorioServicos.getImpressoesSolicitadas()) {
                BigDecimal nuNota = BigDecimalUtil.getValueOrZero(imp.getChave());
                Collection<ImpressaoSolicitada> impressoes = impressoesNota.get(nuNota);

                if (impressoes == null) {
                    impressoes = new ArrayList<ImpressaoSolicitada>();
                    impressoesNota.put(nuNota, impressoes);
                }

                impressoes.add(imp);
            }

            // getImpressoesSolicitadas returns the report's own list. It can only be cleared after
            // grouping has copied every entry into impressoesNota; clearing it earlier would lose
            // them.
            relatorioServicos.getImpressoesSolicitadas().clear();
            for (Map.Entry<BigDecimal, Collection<ImpressaoSolicitada>> entryImpressao : impressoesNota.entrySet()) {
                relatorioServicos.addImpressoesSolicitadas(entryImpressao.getValue());
            }
        }
    }

    @Override
    protected void updateStatusNota(DocumentoEletronico nfe, String status) throws Exception, PersistenceException {
        // Only the persisted STATUSNFE column changes here. nfe.status in memory keeps its
        // previous value.
        PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", nfe.numeroUnico);
        DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
        notaVO.setProperty("STATUSNFE", status);
        notaEntity.setValueObject((EntityVO) notaVO);
    }

    @Override
    protected void resetStatusNotas() throws PersistenceException, Exception {
        for (Empresa empresa : empresas) {
            for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
                for (DocumentoEletronico nfe : modeloDocumento.notas) {
                    PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", nfe.numeroUnico);
                    DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
                    // Every loaded note gets its persisted status cleared to null.
                    notaVO.setProperty("STATUSNFE", null);
                    notaEntity.setValueObject((EntityVO) notaVO);
                }
            }
        }
    }

    private LoteNFe buildLoteNFe(int codModDoc) throws Exception {
        LoteNFe loteNFe = this.buildLoteNFe();
        loteNFe.codModDoc = codModDoc;
        return loteNFe;
    }

    /**
     * Each call takes a new number from the NULOTE sequence, so numbers are consumed even if the
     * batch is never sent.
     */
    private LoteNFe buildLoteNFe() throws Exception {
        LoteNFe loteNFe = new LoteNFe();
        loteNFe.numeroLote = ComercialUtils.pegaCodigoTGFNUM("NULOTE", "LoteNotaFiscalEletronica", "TGFLNF");
        return loteNFe;
    }

    public byte[] gerarXMLDaNotaEmArquivo( BigDecimal numeroNota) throws Exception {
        DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", numeroNota);

        DynamicVO arquivoNotaVO = null;
        try {
            BigDecimal nunota = notaVO.asBigDecimal("NUNOTA");
            arquivoNotaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ArquivoNFe", nunota);
        } catch (Exception e) {

        }

        Document docNfe = null;
        // XML already stored in ArquivoNFe takes precedence. If that lookup fails, the error is
        // swallowed and the XML is generated from the note instead.
        if ((arquivoNotaVO != null) && (arquivoNotaVO.asClob("XML") != null)) {
            docNfe = xmlIn.build(new CharArrayReader(arquivoNotaVO.asClob("XML")));
        } else {
            GeradorXmlNFe2 geradorXml = GeradorXmlNFe2.getInstance();
            ChaveNFe chaveNFe = ChaveNFe.montaChaveNFe(notaVO, 1);
            Element xmlNfe = geradorXml.gerarXmlNota( numeroNota, chaveNFe);
            docNfe = new Document(xmlNfe);
            
            // Generator resources are released only on the generation path. Stored XML never
            // touches the generator.
            geradorXml.releaseResources();
        }

        XMLOutputter xmlOut = new XMLOutputter(Format.getPrettyFormat());
        CustomByteArrayOutputStream out = new CustomByteArrayOutputStream();
        xmlOut.output(docNfe, out);
        return out.getInternalBuffer();
    }



    /*
     * Marca as notas para que sejam nota em contingência de Danfe de Segurança
     */
    public void marcarDanfeSeguranca(Collection<BigDecimal> numerosNotas) throws Exception {
        marcarDanfeContigencia(numerosNotas, false);
    }


    /*
     * Marca as notas para que sejam emitidas com contingência Off-Line de NFCe
     */
    public void marcarContigenciaOffLine(Collection<BigDecimal> numerosNotas) throws Exception {
        marcarDanfeContigencia(numerosNotas, true);
    }

    private void marcarDanfeContigencia(final Collection<BigDecimal> numerosNotas, final boolean ehContigenciaNFCe) throws Exception {
        JapeSession.SessionHandle hnd = null;

        // A null or empty selection returns before any session is opened.
        if ((numerosNotas == null) || (numerosNotas.isEmpty())) {
            return;
        }

        try {
            // The whole run happens in one transaction, and the session is closed even on failure.
            hnd = JapeSession.open();
            hnd.execWithTX(new JapeSession.TXBlock() {
                public void doWithTx() throws Exception {
                    try {
                        if (ehContigenciaNFCe) {
                            carregaEmpresasAgrupandoNotas(numerosNotas);
                        } else {
                            // The Danfe de Segurança path loads notes with no status filter and
                            // leaves out model 65. Any NFC-e in the selection gets a warning
                            // instead of being marked.
                            carregaEmpresasAgrupandoNotas(numerosNotas, null, 65/*NFC-e*/);
                        }

                        for (Empresa empresa : empresas) {
                            for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
                                // Every loaded model gets tipoEmissao 2 or 9 before anything else
                                // runs. solicitaImpressoes depends on this value to take the
                                // contingency branch, which prints every note of the model and
                                // registers the contingency.
                                modeloDocumento.tipoEmissao = (ehContigenciaNFCe ? 9 : 2);
                            }
                        }

                        // Order matters here: generate, number, sign when needed, save the XML,
                        // mark the notes, then print.
                        gerarXmlNotas(true);
                        numerarNotas();
                        if (!ehContigenciaNFCe) {
                            assinarXmlsNotas(true);
                        }
                        salvarXmlNotasDanfe();
                        for (Empresa empresa : empresas) {
                            for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
                                marcarNotasComo(modeloDocumento.notas, (ehContigenciaNFCe ? 9 : 2));
                            }
                        }
                        solicitaImpressoes();
                    } finally {
                        // Occurrences are registered even when a step above throws, but only for
                        // Danfe de Segurança. The NFC-e offline path never registers them.
                        if (!ehContigenciaNFCe) {
                            registrarOcorrencias();
                        }
                    }
                }
            });
        } finally {
            JapeSession.close(hnd);
        }
    }

    private void salvarXmlNotasDanfe() throws Exception {
        for (Empresa empresa : empresas) {
            for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
                for (DocumentoEletronico nfe : modeloDocumento.notas) {
                    salvarXmlNota(nfe);
                }
            }
        }
    }

    /**
     * Run report. It holds one warning per note number, and a later warning for the same note
     * replaces the earlier one. Getters return the live collections.
     */
    public static class RelatorioServicosNfe {
        private Collection<ImpressaoSolicitada> impressoesSolicitadas;
        Map<BigDecimal, String> avisos;

        private Map<Integer, Collection<ServicosNFeHelper.ResultadoServico>> retornoServicos = new TreeMap<>();

        public RelatorioServicosNfe() {
            this.avisos = new TreeMap<>();
            this.impressoesSolicitadas = new ArrayList<>();
        }

        public void addAviso(BigDecimal nuNota, String msg) {
            this.avisos.put(nuNota, msg);
        }

        public void addImpressoesSolicitadas(Collection<ImpressaoSolicitada> c) {
            this.impressoesSolicitadas.addAll(c);
        }

        /**
         * Results are kept in counter order, and a repeated counter replaces the previous entry.
         */
        public void addRetornoServicos(int contadorServicos, Collection<ServicosNFeHelper.ResultadoServico> resultadoServico) {
            this.retornoServicos.put(contadorServicos, resultadoServico);
        }

        public Map<BigDecimal, String> getAvisos() {
            return this.avisos;
        }

        public Collection<ImpressaoSolicitada> getImpressoesSolicitadas() {
            return this.impressoesSolicitadas;
        }

        public Map<Integer, Collection<ServicosNFeHelper.ResultadoServico>> getResultadoServico() {
            return this.retornoServicos;
        }

        /**
         * Only the warnings are cleared. Requested prints and service results are kept.
         */
        public void reset() {
            this.avisos.clear();
        }

        public void addAllAvisos(Map<BigDecimal, String> avisos) {
            this.avisos.putAll(avisos);
        }

        public void addImpressaoSolicitada(ImpressaoSolicitada impressao) {
            this.impressoesSolicitadas.add(impressao);
        }
    }

    @Override
    protected void carregaEmpresasAgrupandoNotas(Collection<BigDecimal> numerosNotas, final String filtroStatusDocEletronico, int ignoredCodModDoc) throws Exception {
        if ((numerosNotas == null) || (numerosNotas.isEmpty())) {
            throw new IllegalArgumentException("Não há notas selecionadas!");
        }

        FinderWrapper finderEmpresa = new FinderWrapper("Empresa", "this.CODEMP IN (SELECT DISTINCT CODEMP FROM TGFCAB CAB WHERE CAB.NUNOTA inCollection[0])");
        finderEmpresa.setFinderArguments(new Object[]{numerosNotas});
        Collection<DynamicVO> empresasVOs = dwfFacade.findByDynamicFinderAsVO(finderEmpresa);
        // The company list is cleared before validation. If a company that is not set up for NF-e
        // throws, the list is left partial.
        empresas.clear();
        for (DynamicVO empresaVO : empresasVOs) {
            if (!NFeUtils.ehNFeNaEmpresa(empresaVO)) {
                throw new Exception("A empresa " + empresaVO.asBigDecimal("CODEMP") + " - " + empresaVO.asString("NOMEFANTASIA") + " não está configurada como emissora de NF-e!");
            }

            Empresa empresa = new Empresa(empresaVO);

            FinderWrapper finderNotas = new FinderWrapper("CabecalhoNota", "this.NUNOTA inCollection[0] AND this.CODEMP = ?");
            finderNotas.setFinderArguments(new Object[]{numerosNotas, empresa.codigo});
            Collection<DynamicVO> notas = dwfFacade.findByDynamicFinderAsVO(finderNotas);

            for (DynamicVO notaVO : notas) {
                // A note without items aborts the whole load.
                if (notaVO.asCollection("ItemNota").isEmpty()) {
                    throw new Exception("A nota " + notaVO.asBigDecimal("NUNOTA") + " deve possuir itens!");
                }

                DynamicVO topVO = notaVO.asDymamicVO("TipoOperacao");
                // Notes whose operation type is not NF-e are skipped without any warning.
                if (NFeUtils.ehNFeNaTop(topVO)) {
                    NotaFiscalEletronica nfe = new NotaFiscalEletronica(notaVO);

                    // se for informado um tipo de modelo documento inválido a nota não será carregada.
                    if ((ignoredCodModDoc > 0) && (ignoredCodModDoc == topVO.asInt("CODMODDOC"))) {
                        relatorioServicos.addAviso(nfe.numeroUnico, "Não é possivel carregar a nota. Modelo de documento '" + ignoredCodModDoc + "' inválido para essa operação.");
                        continue;
                    }

                    // With an explicit filter, only notes whose status appears in that filter
                    // string are loaded. Notes with a null status are excluded.
                    if (filtroStatusDocEletronico != null) {
                        if (((nfe.status != null) && (filtroStatusDocEletronico.indexOf(nfe.status) > -1))) {
                            empresa.addNota(nfe);
                        }
                    } else if ((nfe.status == null) || (filtroStatus.indexOf(nfe.status) < 0)) {
                        empresa.addNota(nfe);
                    }
                }
            }
            // A company is added even when none of its notes passed the filters.
            empresas.add(empresa);
        }
    }

    public void cancelarNFe() throws Exception {
        // Nothing is done when the cancellation validation fails.
        if (!validarCancelamentoNFE(cancelamentoContext)) {
            return;
        }

        ServicosNFeHelper.ResultadoCancelamentoNFe resultCanNFe = new ServicosNFeHelper.ResultadoCancelamentoNFe();
        BigDecimal numeroNota = cancelamentoContext.cabVO().asBigDecimal("NUNOTA");

        carregaEmpresasAgrupandoNotas(Arrays.asList(numeroNota));

        Collection<DynamicVO> notasCanceladas = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("NotaCancelada", "this.NUNOTA = ?", numeroNota));
        RelatorioServicosNfe relatorioServicosNfe = new RelatorioServicosNfe();
        if (!notasCanceladas.isEmpty()) {
            DynamicVO notaCanceladaVO = notasCanceladas.iterator().next();
            // A note with a cancellation protocol only gets a warning in this local report.
            // Cancellation still goes ahead afterwards.
            if (!StringUtils.isEmpty(notaCanceladaVO.asString("NUMPROTOCCAN"))) {
                relatorioServicosNfe.addAviso(numeroNota, "Nota já está cancelada.");
            }
        }

        // As UFs listadas no parâmetro não cancelam a NF-e por evento
        Empresa empresa = empresas.iterator().next();
        String estadosNaoCancelamNFePorEvento = StringUtils.getNullAsEmpty((String) MGECoreParameter.getParameter("com.estados.nao.cancelam.nfe.por.evento"));
        // The match is plain containment of the company's UF within the parameter text. For
        // example, "SP,RJ" matches "RJ". A null parameter is treated as empty.
        if (estadosNaoCancelamNFePorEvento.indexOf(empresa.uf) > -1) {
            //Cancela a NF-e sem evento
            cancelarNFe(numeroNota, empresa, resultCanNFe, relatorioServicosNfe);
        } else {
            //Cancela a NF-e por Evento
            cancelarNFePorEvento(numeroNota, resultCanNFe, relatorioServicosNfe);
        }
    }
}
