package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.labs.homologacao.RegistroBaseHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.nfe.NFeServiceReturn;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.util.Constants;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.jdom.Document;
import org.jdom.Element;

public class ServicosCTeHelper extends DocumentoEletronicoHelper
{

    /**
     * Both dates are overwritten on every call to podeGerarQRCode or ehCTeSincrono, so they
     * reflect the last company checked.
     */
    protected Timestamp paramDtInicioCteQrCode;
    protected Timestamp paramDtInicioUltimaNT;

    /**
     * Links the given CT-e to an open contingency for the company, looking first for a manual one
     * ("M") and then an automatic one ("A"). If neither exists, it opens a new automatic one with
     * the given justification.
     */
    private void adicionaContingencia(Empresa empresa, List<DocumentoEletronico> notas, int tipoEmissao, String justificativa) throws Exception
    {
        FinderWrapper finder = new FinderWrapper("Contingencia", "this.CODEMP = ? AND this.TPEMISCTE = ? AND this.TIPOCONTING = ? AND DHFECHAMENTO IS NULL AND TIPODOC = 'C'");

        Object[] finderArguments = null;

        // Tipos 7 e 8: o SVC é definido pela UF da empresa
        if (tipoEmissao == 7 || tipoEmissao == 8)
        {
            // Types 7 and 8 are both stored under the SVC returned for the company's UF. Types 7
            // and 8 therefore share one open contingency per UF.
            finderArguments = new Object[] { empresa.codigo, SvcCTePorUf.buscaSvcPorUf(empresa.uf), "M" };
        }
        else
        {
            finderArguments = new Object[] { empresa.codigo, tipoEmissao, "M" };
        }

        finder.setFinderArguments(finderArguments);
        DynamicVO contingenciaVO = null;

        Collection<DynamicVO> contingencias = dwfFacade.findByDynamicFinderAsVO(finder);
        if (contingencias.isEmpty())
        {
            // Se não houver contingências manuais abertas, são buscadas as automáticas.
            // Se não houver alguma, uma contingência automática é aberta.
            finderArguments[2] = "A";
            // The finder now searches automatic contingencies. The query after creating one reuses
            // this finder, so it returns the record that was just created.
            finder.setFinderArguments(finderArguments);
            contingencias = dwfFacade.findByDynamicFinderAsVO(finder);
            if (contingencias.isEmpty())
            {
                contingenciaVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("Contingencia");
                contingenciaVO.setProperty("CODEMP", empresa.codigo);
                contingenciaVO.setProperty("DHABERTURA", TimeUtils.getNow());
                contingenciaVO.setProperty("TIPODOC", "C");
                contingenciaVO.setProperty("TPEMISNFE", BigDecimal.valueOf(2));

                if (tipoEmissao == 7 || tipoEmissao == 8)
	            {
                    contingenciaVO.setProperty("TPEMISCTE", BigDecimalUtil.valueOf(SvcCTePorUf.buscaSvcPorUf(empresa.uf)));
	            }
	            else
	            {
	                contingenciaVO.setProperty("TPEMISCTE", BigDecimalUtil.valueOf(tipoEmissao));
	            }
                contingenciaVO.setProperty("TIPOCONTING", "A");
                contingenciaVO.setProperty("JUSTIFICATIVA", justificativa);
                dwfFacade.createEntity("Contingencia", (EntityVO) contingenciaVO);
            }
            // The contingency is read back from the database rather than taken from
            // contingenciaVO, so the generated NUCONTING is available.
            contingencias = dwfFacade.findByDynamicFinderAsVO(finder);
        }

        contingenciaVO = contingencias.iterator().next();  //aqui será usada a primeira contingencia encontrada para o tipo de emissão.
        FinderWrapper finderNotaContingencia = new FinderWrapper("NotaContingencia", "this.NUCONTING = " + contingenciaVO.asBigDecimal("NUCONTING"));
        Collection<DynamicVO> notasContingencias = dwfFacade.findByDynamicFinderAsVO(finderNotaContingencia);
        if (notasContingencias.isEmpty()) {
            for (DocumentoEletronico cte : notas)
            {
                DynamicVO notaContingenciaVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("NotaContingencia");
                notaContingenciaVO.setProperty("NUCONTING", contingenciaVO.asBigDecimal("NUCONTING"));
                notaContingenciaVO.setProperty("NUNOTA", cte.numeroUnico);
                dwfFacade.createEntity("NotaContingencia", (EntityVO) notaContingenciaVO);
            }
        }
    }

    /**
     * Closes every open automatic CT-e contingency of types 4, 5, 7 and 8 for the company by
     * stamping DHFECHAMENTO. Manual contingencies are left open.
     */
    private void fechaContingencias(Empresa empresa) throws Exception
    {
        FinderWrapper finder = new FinderWrapper("Contingencia", "this.CODEMP = ? AND this.TPEMISCTE IN (4,5,7,8) AND this.TIPOCONTING = 'A' AND DHFECHAMENTO IS NULL AND TIPODOC = 'C'");
        finder.setFinderArguments(new Object[] {empresa.codigo});
        Collection<PersistentLocalEntity> contingencias = dwfFacade.findByDynamicFinder(finder);
        for (PersistentLocalEntity contingenciaEntity : contingencias)
        {
            DynamicVO contingenciaVO = (DynamicVO) contingenciaEntity.getValueObject();
            contingenciaVO.setProperty("DHFECHAMENTO", TimeUtils.getNow());
            // Writing the value object back to the entity is what persists the closing timestamp.
            contingenciaEntity.setValueObject((EntityVO) contingenciaVO);
        }
    }

    /**
     * Generates EPEC batches by forcing emission type 4 on every document model before the normal
     * flow runs.
     */
    public void gerarEPEC(final Collection<BigDecimal> numerosNotas) throws Exception
    {
        carregaEmpresasAgrupandoNotas(numerosNotas);
        for (Empresa empresa : empresas)
        {
            RegistroBaseHelper.verificarAmbienteEmpresaRegistro(empresa.codigo, empresa.ambienteCTe);

            for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values())
            {
                modeloDocumento.tipoEmissao = 4;
            }
        }

        // As empresas já foram carregadas acima
        gerarLotes(numerosNotas, false);

    }

    /**
     * Service entry point. Only notes that confirmarNotas confirms are transmitted. The result and
     * the follow-up list are appended to the current service response.
     */
    public static void gerarLoteCTe(Collection<BigDecimal> numerosNotas) throws Exception
    {
        ServiceContext ctx = ServiceContext.getCurrent();
        Collection<BigDecimal> numeroNotasConfirmadas = new ArrayList<BigDecimal>();

        BarramentoRegra.DadosBarramento dadosBarramento = confirmarNotas(numerosNotas, numeroNotasConfirmadas);
        ServicosNFeHelper2.RelatorioServicosNfe relatorioServico = null;

        if (!numeroNotasConfirmadas.isEmpty())
        {

            ServicosCTeHelper cteHelper = new ServicosCTeHelper();
            cteHelper.adicionaContingencias(buildContingenciasPorEmpresa(ctx));
            cteHelper.gerarLotes(numeroNotasConfirmadas);
            relatorioServico = cteHelper.getRelatorioServicos();
        }
        else
        {
            // With nothing confirmed, an empty report still goes to montaResultado, so the
            // response always has a result section.
            relatorioServico = new ServicosNFeHelper2.RelatorioServicosNfe();
        }

        ComercialNFEUtils.montaResultado(ctx, relatorioServico, dadosBarramento);
        
        Collection<BigDecimal> notasAcompanhamento = new ArrayList<BigDecimal>();
        
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO notaVO;
        // Notes are re-read after processing. Every confirmed note whose STATUSCTE is not "A" is
        // returned in the follow-up list.
        for (BigDecimal nuNota : numeroNotasConfirmadas)
        {
            notaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
            
            if (!"A".equals(notaVO.asString("STATUSCTE")))
            {
                notasAcompanhamento.add(nuNota);
            }
        }
                
                
        Element acompanhamentosNotas = ComercialUtils.buscaAcompanhamentosNotas(notasAcompanhamento);
        ctx.getBodyElement().addContent(acompanhamentosNotas);
    }

    public void gerarLotes(final Collection<BigDecimal> numerosNotas) throws Exception
    {
        gerarLotes(numerosNotas, true);
    }

    /**
     * Runs the full CT-e pipeline. The order matters: XML generation, validation, numbering,
     * signing, QR code, supplementary info, a query for notes already sent, batching, sending,
     * polling, return handling, compensation, printing and e-mail. Each transactional step commits
     * on its own, so the work of earlier steps survives a failure in a later one.
     */
    public void gerarLotes(Collection<BigDecimal> numerosNotas, boolean carregarEmpresas) throws Exception
    {
        // An empty input returns before the license check and before any session is opened.
        if (numerosNotas.isEmpty())
        {
            return;
        }

        japeSession = null;

        validarLicencaDeUso();

        try
        {
            japeSession = JapeSession.open();

            try
            {
                if (carregarEmpresas)
                {
                    carregaEmpresasAgrupandoNotas(numerosNotas);
                }

                if (empresas.isEmpty())
                {
                    // Early returns here and at the contingency check still run the finally block
                    // below. They skip processarNotasRemessa.
                    return;
                }

                for (Empresa empresa : empresas)
                {
                    RegistroBaseHelper.verificarAmbienteEmpresaRegistro(empresa.codigo, empresa.ambienteCTe);
                }

                // When contingencies are requested, the whole generation stops at this point.
                if (solicitarContingenciasCTe())
                {
                    return;
                }

                japeSession.execWithTX(new JapeSession.TXBlock()
                {
                    @Override
                    public void doWithTx() throws Exception
                    {
                        gerarXmlNotas();
                    }
                });

                if (aplicarValidacaoBasica)
                {
                    validarXmlsNotas();
                    // Companies left with no valid notes are dropped before numbering, so invalid
                    // notes are never numbered.
                    removeEmpresasSemNotasValidas();
                }

                japeSession.execWithTX(new JapeSession.TXBlock()
                {
                    @Override
                    public void doWithTx() throws Exception
                    {
                        numerarNotas();
                    }
                });

                // Signing is not wrapped in a transaction here. Each signed XML is saved in its
                // own transaction inside assinarXmlsNotas.
                assinarXmlsNotas();

                japeSession.execWithTX(new JapeSession.TXBlock()
                {
                    @Override
                    public void doWithTx() throws Exception
                    {
                        gerarUrlQRCode();
                    }
                });

                japeSession.execWithTX(new JapeSession.TXBlock()
                {
                    @Override
                    public void doWithTx() throws Exception
                    {
                        adicionaInfSuplementarNoXml();
                    }
                });

                japeSession.execWithTX(new JapeSession.TXBlock()
                {
                    @Override
                    public void doWithTx() throws Exception
                    {
                        consultarNotasQueJaForamEnviadas();
                    }
                });

                gerarLotes();
                enviarLotes();
                buscarProcessamentoLotes();

                japeSession.execWithTX(new JapeSession.TXBlock()
                {
                    @Override
                    public void doWithTx() throws Exception
                    {
                        processaRetornoLotes();
                    }
                });

                processarCompensacao();

                japeSession.execWithTX(new JapeSession.TXBlock()
                {
                    @Override
                    public void doWithTx() throws Exception
                    {
                        solicitaImpressoes();
                    }
                });

                japeSession.execWithTX(new JapeSession.TXBlock()
                {
                    @Override
                    public void doWithTx() throws Exception
                    {
                        enviarEmails();
                    }
                });
            }
            finally
            {
                // Occurrences are always recorded, even on exceptions or early returns. Note
                // statuses are reset only when a connection failure was flagged.
                japeSession.execWithTX(new JapeSession.TXBlock()
                {
                    @Override
                    public void doWithTx() throws Exception
                    {
                        registrarOcorrencias();
                        if (houveFalhaConexao)
                        {
                            resetStatusNotas();
                        }
                    }
                });
            }

            // This step runs only when the inner block finishes without returning early or
            // throwing.
            processarNotasRemessa();
        }
        finally
        {
            JapeSession.close(japeSession);
        }
    }

    /**
     * The QR code is allowed only when neither start date lies in the future and the company's NT
     * version is 9999 or 0. A null date counts as already in effect. A date equal to the current
     * instant still blocks the QR code.
     */
    private boolean podeGerarQRCode(Empresa empresa)
    {
        paramDtInicioUltimaNT = NFeUtils.getDataInicioNotaTecnica("mgecom.data.inicio.ult.nota.tecnica.cte", empresa.uf, CTeUtils.DATA_INI_ULT_NT_CTE);
        paramDtInicioCteQrCode = NFeUtils.getDataInicioNotaTecnica("mgecom.data.inicio.cte.qrcode", empresa.uf, CTeUtils.DATA_INI_QR_CODE);

        if ((paramDtInicioUltimaNT != null && paramDtInicioUltimaNT.getTime() >= System.currentTimeMillis()) ||
            (paramDtInicioCteQrCode != null && paramDtInicioCteQrCode.getTime() >= System.currentTimeMillis()) ||
            (empresa.versaoNTCTe != 9999 && empresa.versaoNTCTe != 0))
        {
            return false;
        }

        return true;
    }

    /**
     * Synchronous sending requires the latest technical note to be in effect, an NT version of
     * 9999 or 0, and envioSincronoCTe equal to "S". The parameter is re-read on every call.
     */
    private boolean ehCTeSincrono(Empresa empresa)
    {
        paramDtInicioUltimaNT = NFeUtils.getDataInicioNotaTecnica("mgecom.data.inicio.ult.nota.tecnica.cte", empresa.uf, CTeUtils.DATA_INI_ULT_NT_CTE);

        if ((paramDtInicioUltimaNT != null && paramDtInicioUltimaNT.getTime() >= System.currentTimeMillis()) ||
                (empresa.versaoNTCTe != 9999 && empresa.versaoNTCTe != 0) 
                || !"S".equals(empresa.envioSincronoCTe))
        {
            return false;
        }

        return true;
    }

    private void assinarXmlsNotas() throws Exception
    {
        for (Empresa empresa : empresas)
        {
            for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values())
            {
                // One map is shared by all notes of a model. ehCteOS, ehSincrono and any keys
                // added by addCustomParams carry over from note to note.
                Map<String, String> params = new HashMap<String, String>();
                params.put("idLote", "1");
                params.put("uf", empresa.uf);
                params.put("cnpj", empresa.cgc);
                params.put("tipoAmbiente", empresa.ambienteCTe);
                params.put("opcaoEnvio", CTeUtils.getOpcaoEnvioPorTipoEmissao(modeloDocumento.tipoEmissao, empresa.uf));

                try
                {
                    // If reading the debug parameter fails, signing goes ahead without it.
                    params.put("debug.xml.log", String.valueOf(MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log")));
                }
                catch (Exception e1)
                {}

                Iterator<DocumentoEletronico> ite = modeloDocumento.notas.iterator();

                while (ite.hasNext())
                {
                    final DocumentoEletronico cte = ite.next();
                    params.put("ehCteOS", cte.ehCTeOS ? "S" : "N");

                    // Notes that are already signed are neither signed nor saved again.
                    if (cte.xmlAssinado)
                    {
                        continue;
                    }

                    addCustomParams(params, cte.codModDoc, empresa.versaoCTe);
                    String ehSincrono = ehCTeSincrono(empresa) ? "S" : "N";
                    params.put("ehSincrono", ehSincrono);

                    // CT-e OS e envio síncrono assinam o próprio documento; os demais vão dentro de um enviCTe
                    Element enviCTe;
                    if (cte.ehCTeOS || "S".equals(ehSincrono))
                    {
                        enviCTe = cte.xml;

                        if (cte.ehCTeOS)
                        {
                            XMLUtils.setAttibuteValue(enviCTe, "versao", CTeUtils.getVersaoTag(empresa.versaoCTe));
                        }
                    }
                    else
                    {
                        enviCTe = new Element("enviCTe");
                        XMLUtils.setAttibuteValue(enviCTe, "versao", CTeUtils.getVersaoTag(empresa.versaoCTe));
                        XMLUtils.addContentElement(enviCTe, "idLote", "1");
                        // The CT-e element is detached first because a JDOM element can have only
                        // one parent.
                        enviCTe.addContent(cte.xml.detach());
                    }

                    XMLUtils.setNamespaceRecursively(enviCTe, Constants.NAMESPACE_CTE);

                    NFeServiceReturn retornoServico = null;

                    try
                    {
                        retornoServico = SanNFe.getInstance().cteAssinarXml(new Document(enviCTe), params);

                        if (retornoServico != null)
                        {
                            Element returnElement = retornoServico.getXmlSigned().getRootElement();

                            if (cte.ehCTeOS || "S".equals(ehSincrono))
                            {
                                cte.xml = returnElement;
                            }
                            else
                            {
                                // For a wrapped batch, only the signed CTe child is kept as the
                                // note's XML.
                                cte.xml = returnElement.getChild("CTe", Constants.NAMESPACE_CTE);
                            }

                            // Each signed XML is committed on its own. When the service returns
                            // null, the XML is left unchanged and nothing is saved.
                            japeSession.execWithTX(new JapeSession.TXBlock()
                            {
                                @Override
                                public void doWithTx() throws Exception
                                {
                                    salvarXmlNota(cte);
                                }
                            });
                        }
                    }
                    catch (Exception e)
                    {
                        // tratarXmlInvalido receives the iterator, so the note can be removed
                        // while iterating.
                        tratarXmlInvalido(ite, cte, e);
                    }
                    finally
                    {
                        // Detaching leaves cte.xml without a parent, so it can be added to a new
                        // enviCTe or document later.
                        cte.xml.detach();
                    }
                }
            }
        }
    }

    /**
     * Existing XML rows for the note are deleted before the insert, which keeps one XML row per
     * note.
     */
    private void salvarXmlNota(DocumentoEletronico cte) throws Exception
    {
        dwfFacade.removeByCriteria(new FinderWrapper(getInstanceNameArquivosXML(), "this.NUNOTA = " + cte.numeroUnico));
        DynamicVO arquivoNFeVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance(getInstanceNameArquivosXML());
        arquivoNFeVO.setProperty("NUNOTA", cte.numeroUnico);
        arquivoNFeVO.setProperty("CHAVECTE", cte.chave.getChave());
        arquivoNFeVO.setProperty("XML", xmlOut.outputString(cte.xml).toCharArray());
        dwfFacade.createEntity("ArquivoCTe", (EntityVO) arquivoNFeVO);
    }

    /**
     * Companies with nothing to send are skipped. Types 1, 7 and 8 are sent to SEFAZ or SVC
     * batches, type 4 goes to EPEC, and any other type produces no batch here.
     */
    private void gerarLotes() throws Exception
    {
        for (final Empresa empresa : empresas)
        {
            if (!empresa.notasAhEnviar)
            {
                continue;
            }

            for (final ModeloDocumento modeloDocumento : empresa.modelosDocumento.values())
            {
                switch (modeloDocumento.tipoEmissao)
                {

                    case 1:
                    case 7:
                    case 8:
                        gerarLotesSefaz(empresa, modeloDocumento);
                        break;
                    case 4:
                        gerarLotesEpec(empresa, modeloDocumento);
                        break;
                }
            }
        }
    }

    private void gerarLotesSefaz(final Empresa empresa, final ModeloDocumento modeloDocumento) throws Exception
    {
        // A null or empty note list returns before any batch is persisted.
        if (modeloDocumento.notas == null || modeloDocumento.notas.size() < 1)
        {
            return;
        }

        LoteNFe loteCTe = buildLoteCTe(modeloDocumento.codigo);
        final LoteNFe loteNFe = loteCTe;

        this.japeSession.execWithTX(new JapeSession.TXBlock()
        {
            public void doWithTx() throws Exception
            {
                persistirLote(empresa, loteNFe);
            }
        });

        modeloDocumento.addLote(loteCTe, empresa.uf);

        for (final DocumentoEletronico conhecimentoTransporteEletronico : modeloDocumento.notas)
        {
            if (!conhecimentoTransporteEletronico.enviar)
            {
                continue;
            }

            // The estimate adds this note's XML size to the bytes already in the batch. For
            // example, 480000 + 30000 = 510000, which exceeds 500000 and opens a new batch.
            int tamanhoXmlNotaEmBytes = this.getXmlSizeInBytes(conhecimentoTransporteEletronico.xml);
            int tamanhoEstimado = tamanhoXmlNotaEmBytes + loteCTe.tamanhoLote;

            // Novo lote ao exceder o tamanho ou a quantidade máxima; CT-e OS e envio síncrono vão um por lote
            if ((tamanhoEstimado > 500000) || (loteCTe.notas.size() >= empresa.maximoNotasPorLote) || 
                    ((conhecimentoTransporteEletronico.ehCTeOS || ehCTeSincrono(empresa)) && loteCTe.notas.size() == 1))
            {
                loteCTe = buildLoteCTe(modeloDocumento.codigo);

                LoteNFe loteCTe2 = loteCTe;

                this.japeSession.execWithTX(new JapeSession.TXBlock()
                {
                    public void doWithTx() throws Exception
                    {
                        persistirLote(empresa, loteCTe2);
                    }
                });

                modeloDocumento.addLote(loteCTe, empresa.uf);
            }

            // The batch's size is updated with the recomputed XML size of the note.
            loteCTe.addNota(conhecimentoTransporteEletronico, getXmlSizeInBytes(conhecimentoTransporteEletronico.xml));
            LoteNFe loteCTe3 = loteCTe;

            // Each note is marked "I" with its batch number in its own transaction, and the
            // in-memory status is updated to match.
            this.japeSession.execWithTX(new JapeSession.TXBlock()
            {

                public void doWithTx() throws Exception
                {
                    PersistentLocalEntity notaEntity = ServicosCTeHelper.this.dwfFacade.findEntityByPrimaryKey("CabecalhoNota", conhecimentoTransporteEletronico.numeroUnico);

                    DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
                    notaVO.setProperty("NULOTECTE", loteCTe3.numeroLote);
                    notaVO.setProperty("STATUSCTE", "I");
                    notaEntity.setValueObject((EntityVO) notaVO);
                    conhecimentoTransporteEletronico.status = "I";
                }
            });
        }
    }

    /**
     * Builds EPEC batches from xmlDpec sizes. Because a batch that already holds a note forces a
     * new one, every EPEC batch carries exactly one note.
     */
    private void gerarLotesEpec(final Empresa empresa, final ModeloDocumento modeloDocumento) throws Exception
    {
        boolean loteEhNovo = true;
        LoteNFe loteCTe = buildLoteCTe();
        empresa.lotesDpec.add(loteCTe);

        for (final DocumentoEletronico nfe : modeloDocumento.notas)
        {
            int xmlSizeBytes = getXmlSizeInBytes(nfe.xmlDpec);
            // Cada lote EPEC leva uma única nota
            if (loteCTe.tamanhoLote + xmlSizeBytes > 500000 || (loteCTe.notas.size() >= 1))
            {
                loteCTe = buildLoteCTe();
                empresa.lotesDpec.add(loteCTe);
                loteEhNovo = true;
            }

            // A batch is persisted only when it receives its first note.
            if (loteEhNovo)
            {
                final LoteNFe lotePersistente = loteCTe;
                this.japeSession.execWithTX(new JapeSession.TXBlock()
                {
                    public void doWithTx() throws Exception
                    {
                        persistirLote(empresa, lotePersistente);
                    }
                });

                loteEhNovo = false;
            }

            loteCTe.notas.add(nfe);
            loteCTe.tamanhoLote += xmlSizeBytes;
            // The send option comes from the emission type and the UF of the model's company.
            loteCTe.opcaoEnvio = Integer.valueOf(CTeUtils.getOpcaoEnvioPorTipoEmissao(modeloDocumento.tipoEmissao, empresa.uf));
            loteCTe.codModDoc = nfe.codModDoc;
        }
    }

    /**
     * Same as buildLoteCTe(), but also records the document model code on the batch.
     */
    private LoteNFe buildLoteCTe(int codModDoc) throws Exception
    {
        LoteNFe loteNFe = buildLoteCTe();
        loteNFe.codModDoc = codModDoc;
        return loteNFe;
    }
}
