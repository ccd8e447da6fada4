package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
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
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.jdom.Document;
import org.jdom.Element;

public class ServicosCTeHelper extends DocumentoEletronicoHelper {

    /**
     * Data de início da obrigatoriedade de usar ou não o QR Code no DACTE, parâmetro configurável ou padrão de acordo com a UF.
     */
    protected Timestamp paramDtInicioCteQrCode;

    /**
     * Data de início da obrigatoriedade de usar a tag de versão da última nota técnica de acordo com a UF.
     */
    protected Timestamp paramDtInicioUltimaNT;

    public void gerarEPEC( Collection<BigDecimal> numerosNotas ) throws Exception {
        carregaEmpresasAgrupandoNotas( numerosNotas );

        for( Empresa empresa : empresas ) {
            RegistroBaseHelper.verificarAmbienteEmpresaRegistro( empresa.codigo, empresa.ambienteCTe );

            for( ModeloDocumento modeloDocumento : empresa.modelosDocumento.values() ) {
                // Forcing type 4 routes every model to gerarLotesEpec and to the EPEC branch of
                // enviarLotes.
                modeloDocumento.tipoEmissao = 4;
            }
        }

        // Passing false keeps the companies loaded above. Reloading them would throw away the
        // forced tipoEmissao 4.
        gerarLotes( numerosNotas, false );
    }

	public static void gerarLoteCTe( Collection<BigDecimal> numerosNotas ) throws Exception {
        ServiceContext ctx = ServiceContext.getCurrent();

        // Only notes confirmed here go on to lot generation. When none are confirmed, an empty
        // report still lets montaResultado build the response.
        Collection<BigDecimal> numeroNotasConfirmadas = new ArrayList<>();
        BarramentoRegra.DadosBarramento dadosBarramento = confirmarNotas( numerosNotas, numeroNotasConfirmadas );

        ServicosNFeHelper2.RelatorioServicosNfe relatorioServico = null;

        if( !numeroNotasConfirmadas.isEmpty() ) {
            ServicosCTeHelper cteHelper = new ServicosCTeHelper();
            cteHelper.adicionaContingencias( buildContingenciasPorEmpresa( ctx ) );

            cteHelper.gerarLotes( numeroNotasConfirmadas );
            relatorioServico = cteHelper.getRelatorioServicos();
        } else {
            relatorioServico = new ServicosNFeHelper2.RelatorioServicosNfe();
        }

        ComercialNFEUtils.montaResultado( ctx, relatorioServico, dadosBarramento );

        Collection<BigDecimal> notasAcompanhamento = new ArrayList<>();
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        for( BigDecimal nuNota : numeroNotasConfirmadas ) {
            DynamicVO notaVO = ( DynamicVO ) dwfEntityFacade.findEntityByPrimaryKeyAsVO( "CabecalhoNota", nuNota );

            // A note whose STATUSCTE is anything but "A", null included, is listed in the
            // follow-up element.
            if( !"A".equals( notaVO.asString( "STATUSCTE" ) ) ) {
                notasAcompanhamento.add( nuNota );
            }
        }

        Element acompanhamentosNotas = ComercialUtils.buscaAcompanhamentosNotas( notasAcompanhamento );
        ctx.getBodyElement().addContent( acompanhamentosNotas );
    }

    public void gerarLotes( Collection<BigDecimal> numerosNotas ) throws Exception {
        gerarLotes( numerosNotas, true );
    }

    public void gerarLotes( Collection<BigDecimal> numerosNotas, boolean carregarEmpresas ) throws Exception {
        if( numerosNotas.isEmpty() ) {
            return;
        }

        // The field is cleared so a session left by an earlier call on this helper is not reused.
        // The license is checked before any session is opened.
        japeSession = null;
        validarLicencaDeUso();

        try {
            japeSession = JapeSession.open();

            try {
                /*****************************
                 * Validações 							 
                 *****************************/
                if( carregarEmpresas ) {
                    carregaEmpresasAgrupandoNotas( numerosNotas );
                }

                if( empresas.isEmpty() ) return;

                for( Empresa empresa : empresas ) {
                    RegistroBaseHelper.verificarAmbienteEmpresaRegistro( empresa.codigo, empresa.ambienteCTe );
                }

                /*****************************
                 * Contingências							 
                 *****************************/
                if( solicitarContingenciasCTe() ) return;

                /*****************************
                 * LOTE														 
                 *****************************/
                japeSession.execWithTX( new JapeSession.TXBlock() {
                    public void doWithTx() throws Exception {
                        gerarXmlNotas();
                    }
                } );

                // Validation runs before numerarNotas, so only notes that passed are numbered.
                // Companies left with no valid note are dropped from later steps.
                if( aplicarValidacaoBasica ) {
                    // Remove as notas invalidas
                    validarXmlsNotas();
                    removeEmpresasSemNotasValidas();
                }

                japeSession.execWithTX( new JapeSession.TXBlock() {
                    public void doWithTx() throws Exception {
                        numerarNotas();
                    }
                } );

                // Signing runs outside a transaction. Each signed XML is saved in its own
                // transaction inside assinarXmlsNotas.
                assinarXmlsNotas();

                /*****************************
                 * QRCODE														 
                 *****************************/
                japeSession.execWithTX( new JapeSession.TXBlock() {
                    public void doWithTx() throws Exception {
                        gerarUrlQRCode();
                    }
                } );

                japeSession.execWithTX( new JapeSession.TXBlock() {
                    public void doWithTx() throws Exception {
                        adicionaInfSuplementarNoXml();
                    }
                } );

                /*****************************
                 * Transmissão										 
                 *****************************/
                japeSession.execWithTX( new JapeSession.TXBlock() {
                    public void doWithTx() throws Exception {
                        consultarNotasQueJaForamEnviadas();
                    }
                } );

                // Building, sending and polling lots run outside an enclosing transaction. Lot
                // rows are persisted in their own transactions.
                gerarLotes();
                enviarLotes();
                buscarProcessamentoLotes();

                japeSession.execWithTX( new JapeSession.TXBlock() {
                    public void doWithTx() throws Exception {
                        processaRetornoLotes();
                    }
                } );

                /*****************************
                 * Finalizações											 
                 *****************************/
                processarCompensacao();

                japeSession.execWithTX( new JapeSession.TXBlock() {
                    public void doWithTx() throws Exception {
                        solicitaImpressoes();
                    }
                } );

                /*****************************
                 * Envio de emails										 
                 *****************************/
                japeSession.execWithTX( new JapeSession.TXBlock() {
                    public void doWithTx() throws Exception {
                        enviarEmails();
                    }
                } );
            } finally {
                // This runs even when a step throws or returns early, so occurrences are always
                // recorded. Note statuses are reset only when a connection failure was flagged.
                japeSession.execWithTX( new JapeSession.TXBlock() {
                    public void doWithTx() throws Exception {
                        registrarOcorrencias();

                        if( houveFalhaConexao ) {
                            resetStatusNotas();
                        }
                    }
                } );
            }

            // This runs only if the inner block ends normally. Early returns at 118 and 127 and
            // any exception skip it, although the session is still closed.
            processarNotasRemessa();
        } finally {
            JapeSession.close( japeSession );
        }
    }

    private boolean podeGerarQRCode( Empresa empresa ) {
        paramDtInicioUltimaNT  = NFeUtils.getDataInicioNotaTecnica( "mgecom.data.inicio.ult.nota.tecnica.cte", empresa.uf, CTeUtils.DATA_INI_ULT_NT_CTE );
        paramDtInicioCteQrCode = NFeUtils.getDataInicioNotaTecnica( "mgecom.data.inicio.cte.qrcode", empresa.uf, CTeUtils.DATA_INI_QR_CODE );

        // Both dates must be null or strictly in the past, and versaoNTCTe must be 9999 or 0. A
        // date equal to now counts as not started. As a side effect, both date fields are
        // overwritten with the values for this company's UF.
        if( ( paramDtInicioUltimaNT == null   || paramDtInicioUltimaNT.getTime()   < System.currentTimeMillis() )
         && ( paramDtInicioCteQrCode == null  || paramDtInicioCteQrCode.getTime()  < System.currentTimeMillis() ) 
         && ( empresa.versaoNTCTe == 9999 || empresa.versaoNTCTe == 0 ) ) {
            return true;
        }

        return false;
    }

    private boolean ehCTeSincrono( Empresa empresa ) {
        paramDtInicioUltimaNT = NFeUtils.getDataInicioNotaTecnica( "mgecom.data.inicio.ult.nota.tecnica.cte", empresa.uf, CTeUtils.DATA_INI_ULT_NT_CTE );

        // This uses the same date and version rule as podeGerarQRCode, plus envioSincronoCTe must
        // be "S". It also overwrites paramDtInicioUltimaNT.
        if( ( paramDtInicioUltimaNT == null  || paramDtInicioUltimaNT.getTime() < System.currentTimeMillis() ) 
         && ( empresa.versaoNTCTe == 9999 || empresa.versaoNTCTe == 0 ) 
         && "S".equals( empresa.envioSincronoCTe ) ) {
            return true;
        }
        
        return false;
    }

    /*@ TRANSMISSAO CT-E (MOD57) - GERAR  */

    private void assinarXmlsNotas() throws Exception {
        for( Empresa empresa : empresas ) {
            for( ModeloDocumento modeloDocumento : empresa.modelosDocumento.values() ) {
                // One map serves every note of the model. Per-note keys such as ehCteOS and
                // ehSincrono are set again on each pass, and ehCteOS is set even for notes skipped
                // as already signed.
                Map<String, String> params = new HashMap<String, String>();

                params.put( "idLote"       , "1" );
                params.put( "uf"           , empresa.uf );
                params.put( "cnpj"         , empresa.cgc );
                params.put( "tipoAmbiente" , empresa.ambienteCTe );
                params.put( "opcaoEnvio"   , CTeUtils.getOpcaoEnvioPorTipoEmissao( modeloDocumento.tipoEmissao, empresa.uf ) );

                try {
                    params.put( "debug.xml.log", String.valueOf( MGECoreParameter.getParameterAsBoolean( "com.imprimir.xml.sannfe.log" ) ) );
                } catch( Exception ignored ) {
                    // Silenciando. Apenas NÃO vai imprimir o XML.
                }

                for( Iterator<DocumentoEletronico> ite = modeloDocumento.notas.iterator(); ite.hasNext(); ) {
                    final DocumentoEletronico cte = ite.next();

                    params.put( "ehCteOS", cte.ehCTeOS ? "S" : "N" );

                    if( cte.xmlAssinado ) continue;

                    addCustomParams( params, cte.codModDoc, empresa.versaoCTe );

                    String ehSincrono = ehCTeSincrono( empresa ) ? "S" : "N";
                    params.put( "ehSincrono", ehSincrono );

                    Element enviCTe;
                    // CT-e OS and synchronous sends are signed as the bare CTe element. Otherwise
                    // the CTe is wrapped in enviCTe with idLote 1, and the signed CTe is taken
                    // back out of the returned root at 306.
                    if( cte.ehCTeOS || "S".equals( ehSincrono ) ) {
                        enviCTe = cte.xml;

                        // Caso seja CT-e OS, o Serviço Web converte o xml para o formato de processamento de lote, portanto, é necessário o atributo versao
                        if( cte.ehCTeOS ) {
                            XMLUtils.setAttibuteValue( enviCTe, "versao", CTeUtils.getVersaoTag( empresa.versaoCTe ) );
                        }
                    } else {
                        enviCTe = new Element( "enviCTe" );
                        XMLUtils.setAttibuteValue( enviCTe, "versao", CTeUtils.getVersaoTag( empresa.versaoCTe ) );
                        XMLUtils.addContentElement( enviCTe, "idLote", "1" );
                        enviCTe.addContent( cte.xml );
                    }

                    XMLUtils.setNamespaceRecursively( enviCTe, Constants.NAMESPACE_CTE );

                    NFeServiceReturn retornoServico = null;

                    try {
                        retornoServico = SanNFe.getInstance().cteAssinarXml( new Document( enviCTe ), params );

                        // A null return leaves the note unsigned and saves nothing.
                        if( retornoServico != null ) {
                            Element returnElement = retornoServico.getXmlSigned().getRootElement();
                            if( cte.ehCTeOS || "S".equals( ehSincrono ) ) {
                                cte.xml = returnElement;
                            } else {
                                cte.xml = returnElement.getChild( "CTe", Constants.NAMESPACE_CTE );
                            }

                            japeSession.execWithTX( new JapeSession.TXBlock() {
                                public void doWithTx() throws Exception {
                                    salvarXmlNota( cte );
                                }
                            } );
                        }
                    } catch( Exception e ) {
                        // A failure on one note goes to tratarXmlInvalido together with the
                        // iterator, and the loop continues with the next note.
                        tratarXmlInvalido( ite, cte, e );
                    } finally {
                        // Detaching in every outcome leaves cte.xml without a parent. In the
                        // wrapped case it is a child of the signed root, or of enviCTe after a
                        // failure. JDOM refuses to add an element that already has a parent, so
                        // later steps could not reuse it otherwise.
                        cte.xml.detach();
                    }
                }
            }
        }
    }

    private void salvarXmlNota( DocumentoEletronico cte ) throws Exception {
        // Existing rows for this NUNOTA are deleted first, so only the latest XML remains for the
        // note.
        dwfFacade.removeByCriteria( new FinderWrapper( getInstanceNameArquivosXML(), "this.NUNOTA = " + cte.numeroUnico ) );

        DynamicVO arquivoNFeVO = ( DynamicVO ) dwfFacade.getDefaultValueObjectInstance( getInstanceNameArquivosXML() );

        arquivoNFeVO.setProperty( "NUNOTA", cte.numeroUnico );
        arquivoNFeVO.setProperty( "CHAVECTE", cte.chave.getChave() );
        arquivoNFeVO.setProperty( "XML", xmlOut.outputString( cte.xml ).toCharArray() );
        dwfFacade.createEntity( "ArquivoCTe", ( EntityVO ) arquivoNFeVO );
    }

    private void gerarLotes() throws Exception {
        for( Empresa empresa : empresas ) {
            if( !empresa.notasAhEnviar ) continue;

            for( ModeloDocumento modeloDocumento : empresa.modelosDocumento.values() ) {
                // Types 1, 7 and 8 go to the regular authorization batches and 4 goes to EPEC. Any
                // other type gets no lot.
                switch( modeloDocumento.tipoEmissao ) {
                    case 1:
                    case 7:
                    case 8:
                        gerarLotesSefaz( empresa, modeloDocumento );
                        break;
                    case 4:
                        gerarLotesEpec( empresa, modeloDocumento );
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void gerarLotesSefaz( final Empresa empresa, ModeloDocumento modeloDocumento ) throws Exception {
        // A null or empty list returns before any lot number is taken.
        if( modeloDocumento.notas == null || modeloDocumento.notas.size() < 1 ) {
            return;
        }

        // The first lot is persisted before the loop, even if every note later turns out to have
        // enviar false.
        LoteNFe novoLoteCTe = buildLoteCTe( modeloDocumento.codigo );
        final LoteNFe lote = novoLoteCTe;

        japeSession.execWithTX( new JapeSession.TXBlock() {
            public void doWithTx() throws Exception {
                persistirLote( empresa, lote );
            }
        } );

        modeloDocumento.addLote( novoLoteCTe, empresa.uf );

        for( final DocumentoEletronico conhecimentoTransporteEletronico : modeloDocumento.notas ) {
            // Nao prossegue se nota nao deve ser enviada a Sefaz
            if( !conhecimentoTransporteEletronico.enviar ) continue;

            int tamanhoXmlNotaEmBytes = getXmlSizeInBytes( conhecimentoTransporteEletronico.xml );
            int tamanhoEstimado = tamanhoXmlNotaEmBytes + novoLoteCTe.tamanhoLote;

            // Cria um novo lote caso o novo xml exceda o limite de 500000 bytes ou o limite de notas por lote.
            // Se CT-e OS ou Sincrono, há apenas uma nota por lote
            if( tamanhoEstimado > 500000 || novoLoteCTe.notas.size() >= empresa.maximoNotasPorLote || ( conhecimentoTransporteEletronico.ehCTeOS || ehCTeSincrono( empresa ) ) && novoLoteCTe.notas.size() == 1 ) {

                novoLoteCTe = buildLoteCTe( modeloDocumento.codigo );
                final LoteNFe loteCTe2 = novoLoteCTe;

                japeSession.execWithTX( new JapeSession.TXBlock() {
                    public void doWithTx() throws Exception {
                        persistirLote( empresa, loteCTe2 );
                    }
                } );

                modeloDocumento.addLote( novoLoteCTe, empresa.uf );
            }

            novoLoteCTe.addNota( conhecimentoTransporteEletronico, getXmlSizeInBytes( conhecimentoTransporteEletronico.xml ) );

            final LoteNFe loteCTe3 = novoLoteCTe;
            // Each note gets its lot number and status "I" in its own transaction. The in-memory
            // status is set to match.
            japeSession.execWithTX( new JapeSession.TXBlock() {
                public void doWithTx() throws Exception {
                    PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey( "CabecalhoNota", conhecimentoTransporteEletronico.numeroUnico );

                    DynamicVO notaVO = ( DynamicVO ) notaEntity.getValueObject();

                    notaVO.setProperty( "NULOTECTE", loteCTe3.numeroLote );
                    notaVO.setProperty( "STATUSCTE", "I" );
                    notaEntity.setValueObject( ( EntityVO ) notaVO );
                    conhecimentoTransporteEletronico.status = "I";
                }
            } );
        }
    }

    private void gerarLotesEpec( Empresa empresa, ModeloDocumento modeloDocumento ) throws Exception {
        boolean loteEhNovo = true;

        // This lot is added to lotesDpec at once but persisted only when the first note reaches
        // it. With no notes, an unpersisted empty lot stays in the list.
        LoteNFe loteCTe = buildLoteCTe();
        empresa.lotesDpec.add( loteCTe );

        for( DocumentoEletronico nfe : modeloDocumento.notas ) {
            int xmlSizeBytes = getXmlSizeInBytes( nfe.xmlDpec );

            // Because of notas.size() >= 1, every EPEC note gets a lot of its own, whatever its
            // size.
            if( loteCTe.tamanhoLote + xmlSizeBytes > 500000 || loteCTe.notas.size() >= 1 ) {
                loteCTe = buildLoteCTe();
                empresa.lotesDpec.add( loteCTe );
                loteEhNovo = true;
            }

            if( loteEhNovo ) {
                final LoteNFe lotePersistente = loteCTe;
                japeSession.execWithTX( new JapeSession.TXBlock() {
                    public void doWithTx() throws Exception {
                        persistirLote( empresa, lotePersistente );
                    }
                } );

                loteEhNovo = false;
            }

            loteCTe.notas.add( nfe );
            loteCTe.tamanhoLote += xmlSizeBytes;
            // opcaoEnvio and codModDoc are set on each note; the last note's values win, which is
            // that lot's only note.
            loteCTe.opcaoEnvio = Integer.valueOf( CTeUtils.getOpcaoEnvioPorTipoEmissao( modeloDocumento.tipoEmissao, empresa.uf ) );
            loteCTe.codModDoc = nfe.codModDoc;
        }
    }

    private LoteNFe buildLoteCTe( int codModDoc ) throws Exception {
        LoteNFe loteNFe = buildLoteCTe();
        loteNFe.codModDoc = codModDoc;

        return loteNFe;
    }

    private LoteNFe buildLoteCTe() throws Exception {
        LoteNFe loteCTe = new LoteNFe();

        // Lot numbers come from the NULOTE counter, so each lot built here uses up a number even
        // if it stays empty.
        loteCTe.numeroLote = ComercialUtils.pegaCodigoTGFNUM( "NULOTE", "LoteNotaFiscalEletronica", "TGFLNF" );

        return loteCTe;
    }

    private void enviarLotes() throws Exception {
        for( final Empresa empresa : empresas ) {
            if( !empresa.notasAhEnviar ) continue;

            for( ModeloDocumento modeloDocumento : empresa.modelosDocumento.values() ) {
                // Novo padrão trabalha com a flag indicando que o XML já vem assinado
                // Informamos para o middleware não assinar o XML novamente
                Map<String, String> params = new HashMap<String, String>();
                // The XMLs were signed in assinarXmlsNotas, so the service is told not to sign
                // them again.
                params.put( "xmlAssinado", "true" );
                params.put( "uf", empresa.uf );
                params.put( "cnpj", empresa.cgc );
                params.put( "tipoAmbiente", empresa.ambienteCTe );
                params.put( "opcaoEnvio", CTeUtils.getOpcaoEnvioPorTipoEmissao( modeloDocumento.tipoEmissao, empresa.uf ) );
                params.put( "versao", CTeUtils.getVersaoTag( empresa.versaoCTe ).toString() );

                try {
                    params.put( "debug.xml.log", String.valueOf( MGECoreParameter.getParameterAsBoolean( "com.imprimir.xml.sannfe.log" ) ) );
                } catch( Exception ignored ) {
                    // Silenciando. Apenas NÃO vai imprimir o XML.
                }

                switch( modeloDocumento.tipoEmissao ) {
                    case 1:
                    case 7:
                    case 8:
                        solicitarAutorizacao( empresa, params, modeloDocumento );
                        break;
                    case 4:
                        // TPEMISNFE is set to 4 on every EPEC note before the event is sent.
                        marcarNotasEpec( empresa );
                        enviarEpec( empresa, params );
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void enviarEpec( final Empresa empresa, Map<String, String> params ) throws Exception {

        ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosCTe = new ServicosNFeHelper2.RelatorioServicosNfe();

        EventoEpecCTe epecEvento = new EventoEpecCTe( relatorioServicosCTe );
        epecEvento.xmlEpec = new ArrayList<>();
        epecEvento.notaPorChave = new HashMap<>();

        // A separate session is used here, and each contingency is recorded in its own
        // transaction. The event is sent only after that session is closed.
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();

            // All EPEC notes from every lot of the company go into one event. notaPorChave maps
            // access key to NUNOTA, and a repeated key keeps the last NUNOTA.
            for( LoteNFe loteCTe : empresa.lotesDpec ) {
                for( final DocumentoEletronico cte : loteCTe.notas ) {
                    epecEvento.xmlEpec.add( cte.xmlDpec );
                    epecEvento.notaPorChave.put( cte.chave.getChave(), cte.numeroUnico );

                    hnd.execWithTX( new JapeSession.TXBlock() {
                        public void doWithTx() throws Exception {
                            adicionaContingencia( empresa, Arrays.asList( cte ), 4, "Contingencia EPEC em decorrencia de problemas tecnicos." );
                        }
                    } );
                }
            }
        } finally {
            JapeSession.close( hnd );
        }

        epecEvento.empresa = empresa;
        epecEvento.enviar( null );
    }

    private void marcarNotasEpec( final Empresa empresa ) throws Exception {
        japeSession.execWithTX( new JapeSession.TXBlock() {
            public void doWithTx() throws Exception {
                for( LoteNFe loteCTe : empresa.lotesDpec ) {
                    marcarNotasComo( loteCTe.notas, 4 );
                }
            }
        } );
    }

    /**
     * This only updates entities, so the caller must supply the transaction.
     */
    private void marcarNotasComo( List<DocumentoEletronico> listaNotas, int tipoEmissao ) throws Exception, PersistenceException {
        for( DocumentoEletronico nfe : listaNotas ) {
            PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey( "CabecalhoNota", nfe.numeroUnico );
            DynamicVO notaVO = ( DynamicVO ) notaEntity.getValueObject();

            notaVO.setProperty( "TPEMISNFE", BigDecimal.valueOf( tipoEmissao ) );
            notaEntity.setValueObject( ( EntityVO ) notaVO );
        }
    }
}
