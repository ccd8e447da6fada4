package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.StatusNFCom;
import br.com.meldaria.modelcore.comercial.nfcom.StatusServicoNFCom;
import br.com.meldaria.modelcore.process.telemetry.Trace;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.nfe.NFeServiceReturn;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.exception.InvalidXMLException;
import br.com.meldaria.nfe.util.Constants;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ExceptionIterator;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Sends NFCom batches for authorization and queries their processing. The results are written back
 * to the note header (CabecalhoNota) and to contingency records.
 */
public class ServicosNFComHelper extends DocumentoEletronicoHelper {
    private static final Logger log = Logger.getLogger(ServicosNFComHelper.class);
    private boolean isGerandoLote;

    private Set<String> paramListUFNFComAssincrona = new HashSet<>();
    private List<BigDecimal> listNotasPendentesAutorizacao = new ArrayList<>();

    private boolean updateStatusNoteSynchAndAsynch;

    private void enviarLotes() throws Exception {
        Trace.Span enviarLotesTracer = Trace.start("MGE-Modelcore", null, "br.com.meldaria.modelcore.comercial.nfe.ServicosNFComHelper.enviarLotes");
        try {
         
            // A fresh params map is built for every company and document model, so keys from one
            // model never leak into the next.
            for (Empresa empresa : empresas) {
                for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
                    Map<String, String> params = new HashMap<>();
                    params.put("tpAmb", empresa.ambienteNFCom);
                    params.put("xmlAssinado", "true");
                    params.put("uf", empresa.uf);
                    params.put("cnpj", empresa.cgc);
                    params.put("tipoAmbiente", empresa.ambienteNFCom);
                    params.put("versaoQrCode", empresa.versaoQrCode);
                    // Only the presence of the prontaEntrega key matters; its value is empty.
                    if (JapeSession.getPropertyAsBoolean("Processando.Pronta.Entrega",false))
                   	 params.put("prontaEntrega", "");

                    params.put("opcaoEnvio", String.valueOf(modeloDocumento.tipoEmissao));
                    // If the debug parameter cannot be read, the error is swallowed and the key is
                    // left out.
                    try {
                        params.put("debug.xml.log", String.valueOf(MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log")));
                    } catch (Exception ignored) {
                    }
                    // only normal emission (1) sends the batches for authorization
                    switch (modeloDocumento.tipoEmissao) {
                            case 1:
                                solicitarAutorizacao(empresa, params, modeloDocumento);
                                break;

                            default:
                               break;
                        }
                    }
                }
        } finally {
            enviarLotesTracer.end();
        }
    }

    /**
     * Sends each lote of the model. An empty lote throws and stops every lote after it. The params
     * map is shared across lotes, so idLote and chNFCom are overwritten on each pass.
     */
    private void solicitarAutorizacao(final Empresa empresa, Map<String, String> params, final ModeloDocumento modeloDocumento) throws Exception, ParseException, PersistenceException {
        for (final LoteNFe loteNFCom : modeloDocumento.lotes) {
            if (loteNFCom.notas.size() < 1) {
                throw new IllegalStateException("Lote de NFCom está vazio!");
            }

            // addCustomParams runs after idLote is set, so it can see or override that value.
            params.put("idLote", String.valueOf(loteNFCom.numeroLote));
            addCustomParams(params, loteNFCom.codModDoc, empresa.versaoNFe);

            Element enviNFCom = new Element("enviNFCom");
 
            XMLUtils.setAttibuteValue(enviNFCom, "versao", NFComUtils.getVersaoTag());
            XMLUtils.addContentElement(enviNFCom, "idLote", loteNFCom.numeroLote);
      	  	
            addIndicadorProcessamento(enviNFCom, loteNFCom.codModDoc, empresa);
          
            XMLUtils.setNamespaceRecursively(enviNFCom, Constants.NAMESPACE_NFCOM);

            // Stays null only when the service itself returns null. In that case the lote is
            // skipped below without touching its notes.
            NFeServiceReturn retornoSefaz = null;
            long inicio = System.currentTimeMillis();
            Trace.Span solicitarAutorizacaoTracer = Trace.start("MGE-Modelcore", null, "br.com.meldaria.modelcore.comercial.nfe.ServicosNFComHelper.solicitarAutorizacao");
            try {
                
                Document nfComDoc = new Document(enviNFCom);
            	// The request document is replaced by the first note's own XML and key. The
            	// enviNFCom element only receives the idLote, the version and the processing
            	// indicator.
            	DocumentoEletronico nfe = loteNFCom.notas.get(0);
            	nfComDoc = new Document(nfe.xml);
            	params.put("chNFCom", nfe.chave.getChave());
            	retornoSefaz = SanNFe.validatorVersion().nfcomRecepcao(nfComDoc, params);

            } catch (Exception e) {
                // Only XML validation failures mark the notes. Any other exception is rethrown
                // unchanged and leaves note status as it was.
                if (ExceptionIterator.isCausedBy(e, InvalidXMLException.class)) {
                    String errorMessage = formatErrorMessage(e.getMessage());
                    // Adds guidance when an ISSQN validation error occurs and the session names a
                    // service code. The original validation text is kept after the guidance.
                    if (errorMessage.contains("'ISSQN'") && JapeSession.getProperty("xml.enviado.com.produto.uf.diferente.de.df")!=null) {
                    	errorMessage = "Nota com código do serviço "+JapeSession.getProperty("xml.enviado.com.produto.uf.diferente.de.df")+ " configurado na tela de serviço, somente pode ser emitido como NF-e em caso de nota mista (produtos e serviços)\n"
                    			+ "Realize a configuração correta do serviço. \n\n"+errorMessage;
                    }
                    // Messages about a field value are stored without the "Erro durante validação"
                    // prefix. analisaErros always receives the raw exception message, not the
                    // augmented one.
                    final String erros = errorMessage.contains("O valor do campo") ? analisaErros(e.getMessage()) : "Erro durante validação do XML do lote: " + analisaErros(e.getMessage());
                    // Every note in the lote gets the validation-error status and has NULOTENFCOM
                    // cleared, which detaches it from this lote.
                    japeSession.execWithTX(new JapeSession.TXBlock() {
                        @Override
                        public void doWithTx() throws Exception {
                            for (DocumentoEletronico nfe : loteNFCom.notas) {
                                PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", nfe.numeroUnico);
                                DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
                                notaVO.setProperty("STATUSNFCOM", StatusNFCom.COM_ERRO_VALIDACAO.getValue());
                                notaVO.setProperty("NULOTENFCOM", null);
                                // The follow-up text is capped at 4000 characters. For example, a
                                // 4500-character error keeps its first 4000 characters, trimmed.
                                adicionaAcompanhamento(nfe, erros.length() > 4000 ? erros.substring(0, 4000).trim() : erros);
                                notaEntity.setValueObject((EntityVO) notaVO);
                                printDebug(nfe);
                            }
                        }
                    });
                    // Thrown after the transaction block has run, so the status changes above are
                    // made before the caller sees the failure.
                    throw new IllegalStateException(errorMessage);
                }
                throw e;
            } finally {
                // The timing line is printed in finally, so it also appears for failed sends. It
                // is reported under the first note.
                if (JapeSession.getPropertyAsBoolean("DEBUG::DETALHAR_TEMPOS_NOTA", false)) {
                    DocumentoEletronico nfe = loteNFCom.notas.iterator().next();
                    System.out.println(String.format("NUNOTA[%s] - Envio de lote NFE (solicitarAutorizacao): %s ms ", nfe.numeroUnico, (System.currentTimeMillis() - inicio)));
                }
                enviNFCom.removeChildren("NFCom", Constants.NAMESPACE_NFCOM);
                solicitarAutorizacaoTracer.end();
            }
            if (retornoSefaz == null) {
                continue;
            }
            final Element xmlRetorno = retornoSefaz.getElement();
            XMLUtils.setNamespaceRecursively(xmlRetorno, null);
           
            // Only model 62 is handled. Open automatic contingencies are closed before the
            // returned protocols are processed, all in one transaction.
            japeSession.execWithTX(new JapeSession.TXBlock() {
                @Override
                public void doWithTx() throws Exception {
                	if (loteNFCom.codModDoc == 62) {
                        fechaContingencias(empresa);
                        tratarProtNfe(loteNFCom, xmlRetorno);
                    }
                }
            });

        }
    }
    /**
     * Stamps DHFECHAMENTO on every open automatic ('A') contingency of the company with
     * TPEMISNFCOM 2. If none exist, nothing changes.
     */
    private void fechaContingencias(Empresa empresa) throws Exception {
        FinderWrapper finder = new FinderWrapper("Contingencia", "this.CODEMP = ? AND this.TPEMISNFCOM IN (2) AND this.TIPOCONTING = 'A' AND DHFECHAMENTO IS NULL");
        finder.setFinderArguments(new Object[]{empresa.codigo});
        Collection<PersistentLocalEntity> contingencias = dwfFacade.findByDynamicFinder(finder);
        for (PersistentLocalEntity contingenciaEntity : contingencias) {
            DynamicVO contingenciaVO = (DynamicVO) contingenciaEntity.getValueObject();
            contingenciaVO.setProperty("DHFECHAMENTO", TimeUtils.getNow());
            contingenciaEntity.setValueObject((EntityVO) contingenciaVO);
        }
    }

    /**
     * Records the emission type on each note header. The %S format upper-cases the values in the
     * debug line.
     */
    private void marcarNotasComo(List<DocumentoEletronico> listaNotas, int tipoEmissao) throws Exception, PersistenceException {
        for (DocumentoEletronico nfe : listaNotas) {
            PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", nfe.numeroUnico);
            DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
            notaVO.setProperty("TPEMISNFCOM", BigDecimal.valueOf(tipoEmissao));
            notaEntity.setValueObject((EntityVO) notaVO);
            printDebug(String.format("numeroUnico: %S, status: %S, chave: %S, tpEmissaoNFe: %S", nfe.numeroUnico, notaVO.asString("STATUSNFCOM"), notaVO.asString("CHAVENFCOM"), notaVO.asBigDecimal("TPEMISNFCOM")));
        }
    }
    /**
     * Links the notes to an open contingency of the given emission type. A manual ('M')
     * contingency is preferred, then an automatic ('A') one. If neither exists, an automatic one
     * is created.
     */
    private void adicionaContingencia(Empresa empresa, List<DocumentoEletronico> notas, int tipoEmissao, String justificativa) throws Exception {
        FinderWrapper finder = new FinderWrapper("Contingencia", "this.CODEMP = ? AND this.TPEMISNFCOM = ? AND this.TIPOCONTING = ? AND DHFECHAMENTO IS NULL");
        Object[] finderArguments = null;
        finderArguments = new Object[]{empresa.codigo, tipoEmissao, "M"};
        finder.setFinderArguments(finderArguments);
        DynamicVO contingenciaVO = null;

        Collection<DynamicVO> contingencias = dwfFacade.findByDynamicFinderAsVO(finder);
        if (contingencias.isEmpty()) {
            // The same argument array is reused; only TIPOCONTING changes from 'M' to 'A'.
            finderArguments[2] = "A";
            finder.setFinderArguments(finderArguments);
            contingencias = dwfFacade.findByDynamicFinderAsVO(finder);

            if (contingencias.isEmpty()) {
                contingenciaVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("Contingencia");
                contingenciaVO.setProperty("CODEMP", empresa.codigo);
                contingenciaVO.setProperty("DHABERTURA", TimeUtils.getNow());
                contingenciaVO.setProperty("TPEMISNFE", BigDecimalUtil.valueOf(tipoEmissao));
                contingenciaVO.setProperty("TPEMISNFCOM", BigDecimalUtil.valueOf(tipoEmissao));
                contingenciaVO.setProperty("TIPOCONTING", "A");
                contingenciaVO.setProperty("JUSTIFICATIVA", justificativa);
                contingenciaVO.setProperty("TIPODOC", "O");

                dwfFacade.createEntity("Contingencia", (EntityVO) contingenciaVO);
            }
            // Queries again so the created record is read back with its NUCONTING.
            contingencias = dwfFacade.findByDynamicFinderAsVO(finder);


        }
        // When several contingencies are open, the first one returned is used.
        contingenciaVO = (DynamicVO) contingencias.iterator().next();

        for (DocumentoEletronico nfe : notas) {
            // Any failure while linking a note is logged as an existing link, and the loop
            // continues with the next note.
            try {
                DynamicVO notaContingenciaVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("NotaContingencia");
                notaContingenciaVO.setProperty("NUCONTING", contingenciaVO.asBigDecimal("NUCONTING"));
                notaContingenciaVO.setProperty("NUNOTA", nfe.numeroUnico);
                dwfFacade.createEntity("NotaContingencia", (EntityVO) notaContingenciaVO);
            } catch (Exception e) {
                log.info("Nota " + nfe.numeroUnico + " já adicionada a contingência.");
            }
        }
    }
    @Override
    protected void buscarProcessamentoLotes() throws Exception {
        Trace.Span buscarProcessamentoLotesTracer = Trace.start("MGE-Modelcore", null, "br.com.meldaria.modelcore.comercial.nfe.ServicosNFComHelper.buscarProcessamentoLotes");

        int loteContador = 0;
        try {
            // This map is shared by all companies. Keys set for one company, such as
            // prontaEntrega, remain for the companies after it.
            Map<String, String> params = new HashMap<>();
            for (final Empresa empresa : empresas) {

                // Asynchronous handling applies only while batches are being generated. The UF is
                // compared upper-cased against the parameter list.
                boolean isAssincrono = isGerandoLote && (isGeracaoLoteAssincrona() || paramListUFNFComAssincrona.contains(empresa.uf.toUpperCase()));
                for (final ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {

                    // In asynchronous mode no query is made. Notes awaiting authorization are
                    // collected once each, and the lotes are not counted.
                    if (isAssincrono) {
                        for (LoteNFe loteNFe : modeloDocumento.lotes) {
                            for (DocumentoEletronico doc : loteNFe.notas) {
                                if (StatusNFCom.AGUARDANDO_AUTORIZACAO.getValue().equals(doc.status) && !listNotasPendentesAutorizacao.contains(doc.numeroUnico)) {
                                    listNotasPendentesAutorizacao.add(doc.numeroUnico);
                                }
                            }
                        }
                        continue;
                    }

                    params.put("uf", empresa.uf);
                    params.put("cnpj", empresa.cgc);
                    params.put("tipoAmbiente", empresa.ambienteNFCom);
                    params.put("versaoQrCode", empresa.versaoQrCode);
                    if (JapeSession.getPropertyAsBoolean("Processando.Pronta.Entrega",false))
                    	params.put("prontaEntrega", "");
                    
                    try {
                        params.put("debug.xml.log", String.valueOf(MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log")));
                    } catch (Exception e) {
                    }

                    for (final LoteNFe loteNFe : modeloDocumento.lotes) {
                        loteContador++;

                        // Both alternatives require model 62. The lote is queried when either
                        // synchronous flag is off, or when updateStatusNoteSynchAndAsynch is set.
                        boolean buscarProcessamentoLote = (loteNFe.codModDoc == 62 && (!empresa.envioSincronoNfe || updateStatusNoteSynchAndAsynch)) ||
                                (loteNFe.codModDoc == 62 && (!empresa.envioSincronoNfce || updateStatusNoteSynchAndAsynch));
                        
                        if (buscarProcessamentoLote) {
                    
                        		params.put("idLote", String.valueOf(loteNFe.numeroLote));
	                            params.put("opcaoEnvio", String.valueOf(loteNFe.opcaoEnvio));
		                        addCustomParams(params, loteNFe.codModDoc, empresa.versaoNFe);
	    
	                            final FinalWrapper<NFeServiceReturn> retorno = new FinalWrapper<>();
	                            long inicio = System.currentTimeMillis();
	                            try {
	                                // The status query runs only when incluirStatusEnviada is set
	                                // or the lote has no receipt number. It works on exactly one
	                                // note.
	                                if (incluirStatusEnviada || loteNFe.numeroRecebimento == null) {
	                                    if (loteNFe.notas.size() > 1) {
	                                        throw new IllegalStateException("Erro interno: O processamento de lotes usando o serviço de consulta situação de NFCom, não pode trabalhar com várias notas.");
	                                    }
	                                    String chNFCom = loteNFe.notas.iterator().next().chave.toString();
	                                    Element cabServicoEl = new Element("consSitNFCom", Constants.NAMESPACE_NFCOM);
	
	                                    XMLUtils.setAttibuteValue(cabServicoEl, "versao", NFComUtils.getVersaoTag());
	                                    XMLUtils.addContentElement(cabServicoEl, "tpAmb", empresa.ambienteNFCom);
	                                    XMLUtils.addContentElement(cabServicoEl, "xServ", "CONSULTAR");
	                                    XMLUtils.addContentElement(cabServicoEl, "chNFCom", chNFCom);
	                                    
	                                    XMLUtils.setNamespaceRecursively(cabServicoEl, Constants.NAMESPACE_NFCOM);
	                                    // tpAmb is taken from empresa.ambiente, while the request
	                                    // XML carries ambienteNFCom.
	                                    params.put("tpAmb", empresa.ambiente);
	                                    params.put("chNFCom", chNFCom);
	                                    respostaServico = SanNFe.validatorVersion().nfcomConsulta(new Document(cabServicoEl), params);
	                                    // A cached result means the query limit was hit. A warning
	                                    // with the limits from the response is filed under the
	                                    // note's NUNOTA.
	                                    if (respostaServico.isResultadoCacheado()) {
	                                        relatorioServicos.avisos.put(loteNFe.notas.iterator().next().numeroUnico, String.format("Devido ao intervalo entre as consultas realizadas para essa nota ser muito curto, o resultado da consulta atual foi considerado o mesmo da última consulta válida.\n"
	                                                + "A SEFAZ permite apenas %d consultas a cada %d minutos, por documento.", respostaServico.getConfiguracaoPrevencaoUsoIndevido().getConfiguracoesConsultasPorPeriodo().getMaxConsultasPeriodo(),
	                                                respostaServico.getConfiguracaoPrevencaoUsoIndevido().getConfiguracoesConsultasPorPeriodo().getPeriodoEmMinutos()));
	                                    }
	                                    retorno.setWrapperReference(respostaServico);
	                                }
	
	                            } finally {
	                                if (JapeSession.getPropertyAsBoolean("DEBUG::DETALHAR_TEMPOS_NOTA", false)) {
	                                    DocumentoEletronico nfe = loteNFe.notas.iterator().next();
	                                    System.out.println(String.format("NUNOTA[%s] - Processamento do lote NFCom (buscarProcessamentoLotes): %s ms ", nfe.numeroUnico, (System.currentTimeMillis() - inicio)));
	                                }
	
	                            }
	                            // Reuses a transaction that is already open. Otherwise a session
	                            // is opened only if none exists and is closed only if it was
	                            // opened here.
	                            if (JapeSession.getCurrentSession() != null && JapeSession.getCurrentSession().hasTransaction()) {
	                                tratarProtNfe(loteNFe, retorno.getWrapperReference().getElement());
	                            } else {
	                                boolean localSession = false;
	                                if (japeSession == null) {
	                                    japeSession = JapeSession.open();
	                                    localSession = true;
	                                }
	                                try {
	                                    japeSession.execWithTX(new JapeSession.TXBlock() {
	                                        @Override
	                                        public void doWithTx() throws Exception {
	                                            tratarProtNfe(loteNFe, retorno.getWrapperReference().getElement());
	                                        }
	                                    });
	                                } finally {
	                                    if (localSession) {
	                                        JapeSession.close(japeSession);
	                                    }
	                                }
	                            }
                        	
                        }
                    }
                }
            }

        } finally {
            // The count includes every synchronous lote visited, whether or not it was queried.
            buscarProcessamentoLotesTracer.end(loteContador);
        }
    }

    /**
     * Namespaces are cleared so the unqualified child lookups below match.
     */
    private void tratarProtNfe(final LoteNFe loteNFe, final Element xmlRetorno) throws Exception {
        XMLUtils.setNamespaceRecursively(xmlRetorno, null);

        // When protocols are present, each infProt is stored by its chNFCom key; a repeated key
        // keeps the last one. Lote-level status is read only when there are no protocols.
        List<Element> xmlProtocolos = xmlRetorno.getChildren("protNFCom");

        if (xmlProtocolos != null && !xmlProtocolos.isEmpty()) {
            for (Element xmlProtocolo : xmlProtocolos) {
                String chaveNFCom = XMLUtils.getRequiredContentChildAsString(xmlProtocolo.getChild("infProt"), "chNFCom");
                protocolosPorChave.put(chaveNFCom, xmlProtocolo.getChild("infProt"));
            }
        } else {
            // A missing cStat is read as 0 before it is mapped.
            int codStatusLote = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(xmlRetorno, "cStat")).intValue();
            int codigoStatus = StatusServicoNFCom.getStatusServicoNFCom(codStatusLote);
 
            // The state award check runs for every note, whatever the lote status.
            for (DocumentoEletronico nfe : loteNFe.notas) {
                processaDezenaPremiada(nfe.numeroUnico, xmlRetorno);
            }

            // -1 from the mapping marks every note of the lote as awaiting correction.
            if (codigoStatus == -1) {
                for (DocumentoEletronico nfe : loteNFe.notas) {
                    PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", nfe.numeroUnico);
                    DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
                    marcarStatusNotaComoAguardandoCorrecao(nfe, xmlRetorno, notaVO);
                    notaEntity.setValueObject((EntityVO) notaVO);
                }
            }
        }
    }

    /**
     * Searches the whole return for cMsg. Only the value "200" stores xMsg, or an empty string if
     * xMsg is absent, into PREMIACAOESTADUAL.
     */
    private void processaDezenaPremiada(final BigDecimal nuNota, final Element xmlRetorno) throws Exception, PersistenceException {
        String cMsg = StringUtils.getNullAsEmpty(XMLUtils.SimpleXPath.getNodeText(xmlRetorno, ".//cMsg"));
        if (StringUtils.isNotEmpty(cMsg) && "200".equals(cMsg)) {
            PersistentLocalEntity notaEntityPremiacao = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", nuNota);
            DynamicVO notaVOPremiacao = (DynamicVO) notaEntityPremiacao.getValueObject();

            String xMsg = StringUtils.getNullAsEmpty(XMLUtils.SimpleXPath.getNodeText(xmlRetorno, ".//xMsg"));

            notaVOPremiacao.setProperty("PREMIACAOESTADUAL", xMsg);
            notaEntityPremiacao.setValueObject((EntityVO) notaVOPremiacao);
        }
    }

}
