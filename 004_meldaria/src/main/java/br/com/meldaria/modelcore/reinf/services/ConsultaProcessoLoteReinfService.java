/*
 * Queries the Reinf web service for the processing result of each lote already sent, and records
 * the outcome on the lote and on its closing event in the queue. The constructor picks the
 * environment, the layout, the query URL and the schema version from the first lote of the
 * package, and stores the first three in static fields shared by every instance. process() then
 * handles each lote in turn: it builds the SOAP query from an XML template filled with the lote
 * protocol and the taxpayer inscription from the closing event's sent XML, calls the service and
 * branches on cdRetorno. Code 0 finishes with success and stores a totalizer summary, 2
 * reschedules the lote, and any other code or any exception finishes with error. Both non-success
 * outcomes go through processarRetornoConsultaLote, which writes the status and a formatted user
 * message.
 */
package br.com.meldaria.modelcore.reinf.services;

import br.com.meldaria.modelcore.reinf.PacoteEnvio;
import br.com.meldaria.modelcore.reinf.ReinfInternalUtils;
import br.com.meldaria.modelcore.reinf.ReinfService;
import br.com.meldaria.modelcore.reinf.SituacaoEvento;
import br.com.meldaria.modelcore.reinf.dao.EventoFilaReinf;
import br.com.meldaria.modelcore.reinf.dao.EventoFilaReinfDAO;
import br.com.meldaria.modelcore.reinf.dao.EventoLoteReinf;
import br.com.meldaria.modelcore.reinf.dao.EventoLoteReinfDAO;
import br.com.meldaria.modelcore.reinf.eventos.ResumoEvento;
import br.com.meldaria.modelcore.reinf.eventos.v010300.ResumoEventoR2010;
import br.com.meldaria.modelcore.reinf.eventos.v010300.ResumoEventoR2020;
import br.com.meldaria.modelcore.reinf.eventos.v010300.ResumoEventoR2050;
import br.com.meldaria.modelcore.reinf.eventos.v010300.ResumoEventoR2060;
import br.com.meldaria.modelcore.reinf.eventos.v010300.ResumoEventoR2099;
import br.com.meldaria.modelcore.reinf.eventos.v010302.ResumoEventoR2010V010302;
import br.com.meldaria.modelcore.reinf.eventos.v010302.ResumoEventoR2020V010302;
import br.com.meldaria.modelcore.reinf.eventos.v010302.ResumoEventoR2040V010302;
import br.com.meldaria.modelcore.reinf.eventos.v010302.ResumoEventoR2050V010302;
import br.com.meldaria.modelcore.reinf.eventos.v010302.ResumoEventoR2060V010302;
import br.com.meldaria.modelcore.reinf.eventos.v010302.ResumoEventoR2099V010302;
import br.com.meldaria.modelcore.reinf.eventos.v010500.ResumoEventoR2055V010500;
import br.com.meldaria.modelcore.reinf.eventos.v010500.ResumoEventoR2099V010500;
import br.com.meldaria.modelcore.reinf.ssl.HttpsProcotolFactory;
import br.com.meldaria.modelcore.reinf.util.ReinfConfig;
import br.com.meldaria.modelcore.reinf.util.SituacaoLoteUtils;
import br.com.meldaria.modelcore.reinf.webservice.DocumentRepository;
import br.com.meldaria.modelcore.reinf.webservice.WebServiceInvoker;
import br.com.meldaria.modelcore.reinf.webservice.WebServiceMetadata;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.List;

import org.apache.commons.httpclient.protocol.Protocol;
import org.jdom.Element;

@ServiceName(name = "consultaProcessLoteReinf")
public class ConsultaProcessoLoteReinfService extends Service {
   /**
    * Queue DAO used to find the closing event of a lote and to persist its status, summary,
    * reference data and notification.
    */
   private EventoFilaReinfDAO daoFila = null;
   /**
    * Lote DAO, used in the constructor for the environment and layout lookups and in process() to
    * merge a successfully consulted lote.
    */
   private EventoLoteReinfDAO daoLote = null;
   /**
    * Schema version string from the selected XSD. getResumoEventoFechamento compares it as text to
    * pick the summary classes.
    */
   private String version = null;

   /**
    * Static, so every new instance overwrites it. An instance built later for a lote in another
    * environment changes the value that earlier instances read.
    */
   private static BigDecimal TPAMB = null;
   /**
    * Layout version of the first lote. It is only used in the constructor to resolve the layout,
    * but it is kept static like TPAMB.
    */
   private static BigDecimal VERSAOLAYOUT = null;
   /**
    * Static query URL. The anonymous Runnable in process() reads this shared value at call time,
    * not a per-instance copy.
    */
   private static String URL_CONSULTA = null;

   private static final int EVENTO_SUCESSO = 0;
   private static final int EVENTO_ERRO = 1;
   private static final int EVENTO_EM_PROCESSAMENTO = 2;
   private static final String MSG_LOTE_CONSULTADO_SUCESSO = "Lote consultado com sucesso.";
   private static final String MSG_EVENTO_PROCESSADO_SUCESSO = "Evento processado com sucesso.";

   /**
    * Requires eventosLote, filled by the superclass constructor, to hold at least one lote. With
    * an empty package, iterator().next() throws NoSuchElementException before any lookup.
    */
   public ConsultaProcessoLoteReinfService(PacoteEnvio<EventoLoteReinf> pacote) throws Exception {
      super(pacote, true);
      daoFila = new EventoFilaReinfDAO();
      daoLote = new EventoLoteReinfDAO();
      // Only the first lote decides environment and layout. Every other lote in the package is
      // queried with the same URL and version.
      BigDecimal nuLote = this.eventosLote.iterator().next().getNumeroLote();
      TPAMB = daoLote.getTpAmbUrl(nuLote);
      VERSAOLAYOUT = daoLote.getVersaoLayout(nuLote);
      // Must run before the URL and XSD getters below, because those read the layout selected
      // here. Swapping the order would use the previously selected layout.
      ReinfConfig.getInstance().ajustarLayoutReinf(ReinfInternalUtils.resolverLayout(TPAMB, VERSAOLAYOUT, daoFila));
      // A TPAMB equal to one selects the production URL. Any other value, for example 2, selects
      // pre-production. compareTo is used so that a scale difference such as 1.0 still counts as
      // one.
      if (TPAMB.compareTo(BigDecimal.ONE) == 0)
         URL_CONSULTA = ReinfConfig.getInstance().getSelectedUrlProdConsultaTotalizadorReinf();
      else
         URL_CONSULTA = ReinfConfig.getInstance().getSelectedUrlPreProdConsultaTotalizadorReinf();
      // Read after ajustarLayoutReinf, so the version matches the XSD of the newly selected
      // layout.
      this.version = ReinfInternalUtils.getVersion(ReinfConfig.getInstance().getSelectedXsdReinf());
   }

   @Override
   public void process() throws Exception {
      ReinfService.getInstance().printFromDebug("Iniciando processo de CONSULTA DE LOTES...");
      for (EventoLoteReinf eventoLote : this.eventosLote) {
         // Declared outside the try so that the catch block can still pass whatever was loaded,
         // possibly null, to processarRetornoConsultaLote.
         EventoFilaReinf eventoFechamento = null;
         try {
            ReinfService.getInstance().printFromDebug(String.format("Iniciando consulta do lote : [%s]", eventoLote.getNumeroLote()));
            eventoFechamento = this.daoFila.getEventoFromNuLote(eventoLote.getNumeroLote());
            // A lote with no closing event in the queue cannot be queried. The exception goes to
            // the catch below, and its message becomes the error text recorded for the lote.
            if (eventoFechamento == null)
               throw new Exception("N\u00c3\u00a3o foi encontrado evento de fechamento na EVTFILAREINF para o lote informado. Nro. Lote: " + eventoLote.getNumeroLote() + ".");
            // Built before any status change, so a template or parsing failure leaves the attempt
            // counter unchanged.
            String xmlStr = getTemplateLote(eventoLote, eventoFechamento);
            ReinfService.getInstance().printFromDebug(String.format("XML consulta lote: [\n %s \n]", xmlStr));
            final WebServiceMetadata wsMetadata = buildWsMetadata();
            final WebServiceInvoker wsi = new WebServiceInvoker(wsMetadata);
            ReinfService.getInstance().printFromDebug(String.format("Executando chamada de consulta do lote : [%s]. Setando situacao do lote para [%s]",
                                                                    new Object[] {eventoLote.getNumeroLote(),
                                                                                  SituacaoLoteUtils.Iniciado_Comunicacao_Consulta.getSituacao()}));
            // Marks the lote as communicating before the call. These in-memory values are
            // overwritten on every outcome below, so this status is not what process() leaves in
            // the end.
            eventoLote.setStatus(SituacaoLoteUtils.Iniciado_Comunicacao_Consulta.getSituacao());
            eventoLote.setXmlEvento(xmlStr);
            // A null counter counts as zero. A first attempt goes from null to 1, and a lote
            // queried three times before goes from 3 to 4. The new count appears in the formatted
            // message.
            BigDecimal qtdConsultaRealizada = BigDecimalUtil.getValueOrZero(eventoLote.getQtdConsultaRealizada());
            eventoLote.setQtdConsultaRealizada(qtdConsultaRealizada.add(BigDecimal.ONE));

            // Metadata for DocumentRepository.wrapCall, describing the call as a lote query result
            // for this company and environment in the reinf integration.
            DocumentRepository.DocumentToSaveMetadata dmd = new DocumentRepository.DocumentToSaveMetadata();

            dmd.setCnpj(getCnpjEmpresa());
            dmd.setTipoAmb(TPAMB.intValue());
            dmd.setTipoResultado("ret_busca_lote");
            dmd.setIntegracao("reinf");
            // Regex over the response that matches a cdRetorno element whose value starts with 0
            // after optional whitespace, the same code process() treats as success.
            dmd.setConditionRegex("<cdRetorno>(\\s*)0");

            // holder so the anonymous Runnable can hand back the response
            final Element elementoRetornoRef[] = new Element[1];
            DocumentRepository.wrapCall(dmd, new Runnable() {
                @Override
                public void run() {
                    try {
                        // The https handler is registered right before each call, using a socket
                        // factory built from the signer's CNPJ on port 443.
                        // Protocol.registerProtocol is global to commons-httpclient, so it affects
                        // every https use in the process.
                        Protocol.registerProtocol("https",
                                                  new Protocol("https",
                                                               new HttpsProcotolFactory(ConsultaProcessoLoteReinfService.this.getCnpjAssinador()),
                                                               443));
                        // The response element goes into slot 0 of the holder array for the code
                        // after wrapCall.
                        elementoRetornoRef[0] = wsi.call(ConsultaProcessoLoteReinfService.URL_CONSULTA, xmlStr);
                    } catch (Exception e) {
                        // Runnable.run cannot throw checked exceptions, so any failure is wrapped.
                        // The wrapped exception's message is the cause's toString(), which is what
                        // the catch below records.
                        throw new IllegalStateException(e);
                    }
                }
            });

            Element elementoRetorno = elementoRetornoRef[0];

            // Two response shapes are accepted. The ideStatus under evtTotalContrib is tried
            // first, then the one under evtTotal.
            Element ideStatus = XMLUtils.SimpleXPath.selectSingleNode(elementoRetorno, "/evtTotalContrib/ideRecRetorno/ideStatus");
            if (ideStatus == null)
               ideStatus = XMLUtils.SimpleXPath.selectSingleNode(elementoRetorno, "/evtTotal/ideRecRetorno/ideStatus");
            // A non-numeric cdRetorno makes parseInt throw NumberFormatException, which goes to
            // the catch and finishes the lote with error.
            int codResposta = Integer.parseInt(XMLUtils.SimpleXPath.selectSingleNode(ideStatus, "/cdRetorno").getText());
            ReinfService.getInstance().printFromDebug(String.format("Lote [%s]. Conte\u00c3\u00bado de URL_CONSULTA: %s", new Object[] {eventoLote.getNumeroLote(), URL_CONSULTA}));
            ReinfService.getInstance().printFromDebug(String.format("Lote [%s]. C\u00c3\u00b3digo de resposta [%s]", new Object[] {eventoLote.getNumeroLote(), Integer.valueOf(codResposta)}));
            // Success path. The lote is merged through daoLote with the response XML, then the
            // closing event is marked finished, merged and updated in the order shown. continue
            // skips the error handling below.
            if (codResposta == 0) {
               // Parsed before any state change. getResumoEventoFechamento only reads
               // evtTotalContrib, so an evtTotal response yields a null summary, which is passed
               // as is to updateDadosResumoFechamento.
               ResumoEvento resumoEvento = getResumoEventoFechamento(elementoRetorno);
               eventoLote.setMsg("Lote consultado com sucesso.");
               eventoLote.setStatus(SituacaoLoteUtils.Finalizado_com_Sucesso.getSituacao());
               eventoLote.setXmlRetorno(XMLUtils.elementToString(elementoRetorno));
               this.daoLote.merge(eventoLote.buildEntityVO());
               eventoFechamento.setSituacao(SituacaoEvento.Finalizado_com_Sucesso.getSituacao());
               eventoFechamento.setMsg("Evento processado com sucesso.");
               this.daoFila.merge(eventoFechamento);
               this.daoFila.updateStatusEventFechamento(eventoFechamento, eventoLote);
               this.daoFila.updateDadosResumoFechamento(eventoFechamento, resumoEvento, this.version);
               this.daoFila.atualizarDadosReferenciaAtual(eventoFechamento);
               this.daoFila.enviarNotificacaoConclusaoFechamento(eventoFechamento);
               continue;
            }
            // Code 2 means the lote is still being processed. The true flag makes
            // processarRetornoConsultaLote reschedule the lote instead of finishing it with error.
            if (codResposta == 2) {
               processarRetornoConsultaLote(eventoLote, eventoFechamento, null, elementoRetorno, true);
               continue;
            }
            // Any other code collects the regOcorrs occurrences under ideStatus.
            // ReinfInternalUtils turns them into the error text stored on the lote and on the
            // event.
            List<Element> listOcorrencias = (List<Element>)XMLUtils.SimpleXPath.selectNodes(ideStatus, "/regOcorrs");
            StringBuilder sbOcorrencias = ReinfInternalUtils.processarMensagemRetorno(listOcorrencias, false, this.version);
            processarRetornoConsultaLote(eventoLote, eventoFechamento, sbOcorrencias.toString(), elementoRetorno);
         } catch (Exception e) {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            ReinfService.getInstance().printFromDebug(String.format("Lote [%s]", new Object[] {eventoLote.getNumeroLote()}), e);
            // An empty or null message becomes Erro interno, so the user message never ends with a
            // blank error.
            String msg = StringUtils.getEmptyAsNull(e.getMessage());
            if (msg == null)
               msg = "Erro interno";
            // No response element is passed, so the stored return XML of the lote and of the event
            // is set to null.
            processarRetornoConsultaLote(eventoLote, eventoFechamento, msg, null);
         }
      }
      ReinfService.getInstance().printFromDebug("CONSULTA DE LOTES CONCLUIDA");
   }

   /**
    * The SOAP action and the envelope are fixed. The body contains only the _-_payload_-_ marker,
    * which stands where the query XML is placed.
    */
   private WebServiceMetadata buildWsMetadata() {
      WebServiceMetadata wsMetadata = new WebServiceMetadata();
      wsMetadata.setSoapAction("http://sped.fazenda.gov.br/ConsultasReinf/ConsultaResultadoFechamento2099");
      wsMetadata
                .setTemplateContent("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:sped=\"http://sped.fazenda.gov.br/\">   <soapenv:Header/>   <soapenv:Body>   \t_-_payload_-_   </soapenv:Body></soapenv:Envelope>");
      return wsMetadata;
   }

   /**
    * Fills the template with the lote protocol, then adds the sped prefix to every tag. Example:
    * <a>x</a> first becomes <sped:a>x<sped:/a>, and the second replacement turns it into
    * <sped:a>x</sped:a>. The second replacement depends on the first having run.
    */
   private String getTemplateLote(EventoLoteReinf eventoLote, EventoFilaReinf eventoFechamento) throws Exception {
      String templateName = "ConsultaLote_v1_05_01.xml";
      Element rootElem = ReinfInternalUtils.getTemplate(templateName).getRootElement();
      StringBuffer rootElemSb = new StringBuffer(XMLUtils.elementToString(rootElem));
      StringUtils.replaceString("${NUMEROPROTOCOLOFECHAMENTO}", eventoLote.getProtocolo(), rootElemSb);
      StringUtils.replaceString("<", "<sped:", rootElemSb);
      StringUtils.replaceString("<sped:/", "</sped:", rootElemSb);
      // Runs after the prefixing. The ${...} placeholders contain no angle brackets, so the
      // prefixing leaves them intact.
      preencherDadosEmpresa(rootElemSb, eventoFechamento);
      return rootElemSb.toString();
   }

   /**
    * Takes the first tpInsc and nrInsc found anywhere in the closing event's sent XML.
    */
   private void preencherDadosEmpresa(StringBuffer rootElemSb, EventoFilaReinf eventoFechamento) throws Exception {
      Element xmlEnvio = XMLUtils.buildDocumentFromString(eventoFechamento.getXmlEvento()).getRootElement();
      if (xmlEnvio != null) {
         Element tpInsc = XMLUtils.SimpleXPath.selectSingleNode(xmlEnvio, ".//tpInsc");
         Element nrInsc = XMLUtils.SimpleXPath.selectSingleNode(xmlEnvio, ".//nrInsc");
         // The placeholders are replaced only when both elements exist. If either is missing, both
         // ${...} markers stay in the query text.
         if (tpInsc != null && nrInsc != null) {
            StringUtils.replaceString("${TIPOINSCRICAOCONTRIBUINTE}", tpInsc.getText(), rootElemSb);
            StringUtils.replaceString("${NUMEROINSCRICAOCONTRIBUINTE}", nrInsc.getText(), rootElemSb);
         }
      }
   }

   /**
    * Builds the closing totalizer summary from evtTotalContrib and returns null when
    * infoTotalContrib is absent. Each RTom, RPrest, RRecRepAD, RComl, RAquis or RCPRB child
    * becomes one per-event summary in the matching list.
    */
   private ResumoEvento getResumoEventoFechamento(Element reinf) throws Exception {
      ResumoEvento resumoEvento = null;
      Element infoTotalContrib = XMLUtils.SimpleXPath.selectSingleNode(reinf, "/evtTotalContrib/infoTotalContrib");
      Element infoRecEv = XMLUtils.SimpleXPath.selectSingleNode(reinf, "/evtTotalContrib/infoRecEv");
      if (infoTotalContrib != null) {
         List<Element> rTomList = (List<Element>)XMLUtils.SimpleXPath.selectNodes(infoTotalContrib, "/RTom");
         List<Element> rPrestList = (List<Element>)XMLUtils.SimpleXPath.selectNodes(infoTotalContrib, "/RPrest");
         List<Element> rRecRepADList = (List<Element>)XMLUtils.SimpleXPath.selectNodes(infoTotalContrib, "/RRecRepAD");
         List<Element> rComlList = (List<Element>)XMLUtils.SimpleXPath.selectNodes(infoTotalContrib, "/RComl");
         List<Element> rAquisList = (List<Element>)XMLUtils.SimpleXPath.selectNodes(infoTotalContrib, "/RAquis");
         List<Element> rCprbList = (List<Element>)XMLUtils.SimpleXPath.selectNodes(infoTotalContrib, "/RCPRB");
         String nrRecArqBase = ReinfInternalUtils.getStringValueFromElement(infoTotalContrib, "nrRecArqBase");
         String indExistInfo = ReinfInternalUtils.getStringValueFromElement(infoTotalContrib, "indExistInfo");
         // Versions are compared as strings, which works because they share the fixed n_nn_nn
         // form. For example, 1_05_01 takes this branch, 1_04_00 takes the 1_03_02 branch, and
         // 1_03_00 falls to the last branch.
         if (this.version.compareTo("1_05_00") >= 0) {
            resumoEvento = new ResumoEventoR2099V010500();
            ((ResumoEventoR2099V010500)resumoEvento).setNrRecArqBase(nrRecArqBase);
            ((ResumoEventoR2099V010500)resumoEvento).setIndExistInfo(BigDecimalUtil.valueOf(indExistInfo));
            // infoRecEv is optional. When it is absent, the processing time and event id stay
            // unset.
            if (infoRecEv != null) {
               ((ResumoEventoR2099V010500)resumoEvento).setDhProcessamento(ReinfInternalUtils.parseDataFromElement(XMLUtils.SimpleXPath.selectSingleNode(infoRecEv, "/dhProcess")));
               ((ResumoEventoR2099V010500)resumoEvento).setIdEvento(XMLUtils.SimpleXPath.selectSingleNode(infoRecEv, "/idEv").getText());
            }
            if (rTomList != null && !rTomList.isEmpty())
               for (Element rTom : rTomList) {
                  ResumoEventoR2010V010302 resumoEventoR2010V010302 = new ResumoEventoR2010V010302();
                  ReinfInternalUtils.populaDadosResumoPorEventoV010302(rTom, resumoEventoR2010V010302, "R2010");
                  ((ResumoEventoR2099V010500)resumoEvento).getListResumoEventoR2010V010302().add(resumoEventoR2010V010302);
               }
            if (rPrestList != null && !rPrestList.isEmpty())
               for (Element rPrest : rPrestList) {
                  ResumoEventoR2020V010302 resumoEventoR2020V010302 = new ResumoEventoR2020V010302();
                  ReinfInternalUtils.populaDadosResumoPorEventoV010302(rPrest, resumoEventoR2020V010302, "R2020");
                  ((ResumoEventoR2099V010500)resumoEvento).getListResumoEventoR2020V010302().add(resumoEventoR2020V010302);
               }
            if (rRecRepADList != null && !rRecRepADList.isEmpty())
               for (Element rRecRepAD : rRecRepADList) {
                  ResumoEventoR2040V010302 resumoEventoR2040V010302 = new ResumoEventoR2040V010302();
                  ReinfInternalUtils.populaDadosResumoPorEventoV010302(rRecRepAD, resumoEventoR2040V010302, "R2040");
                  ((ResumoEventoR2099V010500)resumoEvento).getListResumoEventoR2040V010302().add(resumoEventoR2040V010302);
               }
            if (rComlList != null && !rComlList.isEmpty())
               for (Element rComl : rComlList) {
                  ResumoEventoR2050V010302 resumoEventoR2050V010302 = new ResumoEventoR2050V010302();
                  ReinfInternalUtils.populaDadosResumoPorEventoV010302(rComl, resumoEventoR2050V010302, "R2050");
                  ((ResumoEventoR2099V010500)resumoEvento).getListResumoEventoR2050V010302().add(resumoEventoR2050V010302);
               }
            // Only this branch reads RAquis, and it fills it as R2055 with the 1.05 populator. The
            // other groups reuse the 1.03.02 summary classes.
            if (rAquisList != null && !rAquisList.isEmpty())
               for (Element rAquis : rAquisList) {
                  ResumoEventoR2055V010500 resumoEventoR2055V010500 = new ResumoEventoR2055V010500();
                  ReinfInternalUtils.populaDadosResumoPorEventoV010500(rAquis, resumoEventoR2055V010500, "R2055");
                  ((ResumoEventoR2099V010500)resumoEvento).getListResumoEventoR2055V010500().add(resumoEventoR2055V010500);
               }
            if (rCprbList != null && !rCprbList.isEmpty())
               for (Element rCprb : rCprbList) {
                  ResumoEventoR2060V010302 resumoEventoR2060V010302 = new ResumoEventoR2060V010302();
                  ReinfInternalUtils.populaDadosResumoPorEventoV010302(rCprb, resumoEventoR2060V010302, "R2060");
                  ((ResumoEventoR2099V010500)resumoEvento).getListResumoEventoR2060V010302().add(resumoEventoR2060V010302);
               }
         } else if (this.version.compareTo("1_03_02") >= 0) {
            resumoEvento = new ResumoEventoR2099V010302();
            ((ResumoEventoR2099V010302)resumoEvento).setNrRecArqBase(nrRecArqBase);
            ((ResumoEventoR2099V010302)resumoEvento).setIndExistInfo(BigDecimalUtil.valueOf(indExistInfo));
            if (infoRecEv != null) {
               ((ResumoEventoR2099V010302)resumoEvento).setDhProcessamento(ReinfInternalUtils.parseDataFromElement(XMLUtils.SimpleXPath.selectSingleNode(infoRecEv, "/dhProcess")));
               ((ResumoEventoR2099V010302)resumoEvento).setIdEvento(XMLUtils.SimpleXPath.selectSingleNode(infoRecEv, "/idEv").getText());
            }
            if (rTomList != null && !rTomList.isEmpty())
               for (Element rTom : rTomList) {
                  ResumoEventoR2010V010302 resumoEventoR2010V010302 = new ResumoEventoR2010V010302();
                  ReinfInternalUtils.populaDadosResumoPorEventoV010302(rTom, resumoEventoR2010V010302, "R2010");
                  ((ResumoEventoR2099V010302)resumoEvento).getListResumoEventoR2010V010302().add(resumoEventoR2010V010302);
               }
            if (rPrestList != null && !rPrestList.isEmpty())
               for (Element rPrest : rPrestList) {
                  ResumoEventoR2020V010302 resumoEventoR2020V010302 = new ResumoEventoR2020V010302();
                  ReinfInternalUtils.populaDadosResumoPorEventoV010302(rPrest, resumoEventoR2020V010302, "R2020");
                  ((ResumoEventoR2099V010302)resumoEvento).getListResumoEventoR2020V010302().add(resumoEventoR2020V010302);
               }
            if (rRecRepADList != null && !rRecRepADList.isEmpty())
               for (Element rRecRepAD : rRecRepADList) {
                  ResumoEventoR2040V010302 resumoEventoR2040V010302 = new ResumoEventoR2040V010302();
                  ReinfInternalUtils.populaDadosResumoPorEventoV010302(rRecRepAD, resumoEventoR2040V010302, "R2040");
                  ((ResumoEventoR2099V010302)resumoEvento).getListResumoEventoR2040V010302().add(resumoEventoR2040V010302);
               }
            if (rComlList != null && !rComlList.isEmpty())
               for (Element rComl : rComlList) {
                  ResumoEventoR2050V010302 resumoEventoR2050V010302 = new ResumoEventoR2050V010302();
                  ReinfInternalUtils.populaDadosResumoPorEventoV010302(rComl, resumoEventoR2050V010302, "R2050");
                  ((ResumoEventoR2099V010302)resumoEvento).getListResumoEventoR2050V010302().add(resumoEventoR2050V010302);
               }
            if (rCprbList != null && !rCprbList.isEmpty())
               for (Element rCprb : rCprbList) {
                  ResumoEventoR2060V010302 resumoEventoR2060V010302 = new ResumoEventoR2060V010302();
                  ReinfInternalUtils.populaDadosResumoPorEventoV010302(rCprb, resumoEventoR2060V010302, "R2060");
                  ((ResumoEventoR2099V010302)resumoEvento).getListResumoEventoR2060V010302().add(resumoEventoR2060V010302);
               }
         } else {
            resumoEvento = new ResumoEventoR2099();
            ((ResumoEventoR2099)resumoEvento).setNrRecArqBase(nrRecArqBase);
            ((ResumoEventoR2099)resumoEvento).setIndExistInfo(BigDecimalUtil.valueOf(indExistInfo));
            if (infoRecEv != null) {
               ((ResumoEventoR2099)resumoEvento).setDhProcessamento(ReinfInternalUtils.parseDataFromElement(XMLUtils.SimpleXPath.selectSingleNode(infoRecEv, "/dhProcess")));
               ((ResumoEventoR2099)resumoEvento).setIdEvento(XMLUtils.SimpleXPath.selectSingleNode(infoRecEv, "/idEv").getText());
            }
            if (rTomList != null && !rTomList.isEmpty())
               for (Element rTom : rTomList) {
                  ResumoEventoR2010 resumoEventoR2010 = new ResumoEventoR2010();
                  ReinfInternalUtils.populaDadosResumoPorEvento(rTom, resumoEventoR2010, "R2010");
                  ((ResumoEventoR2099)resumoEvento).getListResumoEvento2010().add(resumoEventoR2010);
               }
            if (rPrestList != null && !rPrestList.isEmpty())
               for (Element rPrest : rPrestList) {
                  ResumoEventoR2020 resumoEventoR2020 = new ResumoEventoR2020();
                  ReinfInternalUtils.populaDadosResumoPorEvento(rPrest, resumoEventoR2020, "R2020");
                  ((ResumoEventoR2099)resumoEvento).getListResumoEvento2020().add(resumoEventoR2020);
               }
            if (rComlList != null && !rComlList.isEmpty())
               for (Element rComl : rComlList) {
                  ResumoEventoR2050 resumoEventoR2050 = new ResumoEventoR2050();
                  ReinfInternalUtils.populaDadosResumoPorEvento(rComl, resumoEventoR2050, "R2050");
                  ((ResumoEventoR2099)resumoEvento).getListResumoEvento2050().add(resumoEventoR2050);
               }
            if (rCprbList != null && !rCprbList.isEmpty())
               for (Element rCprb : rCprbList) {
                  ResumoEventoR2060 resumoEventoR2060 = new ResumoEventoR2060();
                  ReinfInternalUtils.populaDadosResumoPorEvento(rCprb, resumoEventoR2060, "R2060");
                  ((ResumoEventoR2099)resumoEvento).getListResumoEvento2060().add(resumoEventoR2060);
               }
         }
      }
      return resumoEvento;
   }

   /**
    * Shortcut for the error outcome, where the lote is not treated as still in processing.
    */
   private void processarRetornoConsultaLote(EventoLoteReinf eventoLote, EventoFilaReinf eventoFechamento, String msgRetorno, Element elementoRetorno) throws Exception {
      processarRetornoConsultaLote(eventoLote, eventoFechamento, msgRetorno, elementoRetorno, false);
   }

   /**
    * Applies one outcome to both records. If isLoteEmProcessamento is true, the lote and event
    * wait with a new planned query time; if false, both are finished with error. Unlike the
    * success path, this method does not call daoLote.merge. The lote's new values reach storage
    * only as an argument to updateStatusEventFechamento.
    */
   private void processarRetornoConsultaLote(EventoLoteReinf eventoLote, EventoFilaReinf eventoFechamento, String msgRetorno, Element elementoRetorno, boolean isLoteEmProcessamento) throws Exception {
      // Computed first, so the message shows the attempt count as it stands after process()
      // incremented it. A failure before the increment shows the previous count.
      String msgRetornoFormatada = getMensagemRetornoFormatada(eventoLote, msgRetorno, isLoteEmProcessamento);
      String statusLote = "";
      String situacaoEvento = "";
      if (isLoteEmProcessamento) {
         // The next planned query time is derived from the current time through TimeUtils.add.
         eventoLote.setDhPrevConsulta(new Timestamp(TimeUtils.add(TimeUtils.getNow().getTime(), 1, 12)));
         statusLote = SituacaoLoteUtils.Aguardando_Processamento.getSituacao();
         // Both records take their value from SituacaoLoteUtils, so the event receives the lote
         // situation code.
         situacaoEvento = SituacaoLoteUtils.Aguardando_Processamento.getSituacao();
      } else {
         statusLote = SituacaoLoteUtils.Finalizado_com_Erro.getSituacao();
         situacaoEvento = SituacaoLoteUtils.Finalizado_com_Erro.getSituacao();
      }
      eventoLote.setMsg(msgRetornoFormatada);
      eventoLote.setStatus(statusLote);
      // A null response, as on the exception path, clears the stored return XML instead of keeping
      // an older one.
      eventoLote.setXmlRetorno((elementoRetorno == null) ? null : XMLUtils.elementToString(elementoRetorno));
      eventoFechamento.setMsg(msgRetornoFormatada);
      eventoFechamento.setSituacao(situacaoEvento);
      eventoFechamento.setXmlRetorno((elementoRetorno == null) ? null : XMLUtils.elementToString(elementoRetorno));
      this.daoFila.merge(eventoFechamento);
      this.daoFila.updateStatusEventFechamento(eventoFechamento, eventoLote);
   }

   /**
    * The message always opens by stating that the lote was sent, with the protocol and the receipt
    * time, because it is only built for lotes that already have a protocol. It then appends either
    * the waiting notice or the error block.
    */
   private String getMensagemRetornoFormatada(EventoLoteReinf eventoLote, String msgRetorno, boolean isLoteEmProcessamento) throws Exception {
      StringBuilder sbMsgErro = new StringBuilder();
      sbMsgErro.append("O envio do lote foi executado com sucesso.\n");
      sbMsgErro.append("Nro. do Protocolo recebido: " + eventoLote.getProtocolo() + ".\n");
      sbMsgErro.append("Dt. do Recebimento do Protocolo: " + StringUtils.formatTimestamp(eventoLote.getDataHoraRecpcao(), "dd/MM/yyyy HH:mm:ss") + ".\n\n");
      if (isLoteEmProcessamento) {
         sbMsgErro.append("Contudo, o lote ainda est\u00e1 em processamento. Confira as informa\u00e7\u00f5es abaixo:\n");
         sbMsgErro.append("Qtd. de tentativas realizadas: " + eventoLote.getQtdConsultaRealizada() + ".\n");
         // The timestamp of the last attempt is taken when the message is built, not when the web
         // service call ran.
         sbMsgErro.append("Dt. da \u00daltima tentativa: " + StringUtils.formatTimestamp(TimeUtils.getNow(), "dd/MM/yyyy HH:mm:ss") + ".\n");
         sbMsgErro.append("Aguarde a pr\u00f3xima tentativa de consulta.");
      } else {
         sbMsgErro.append("Contudo, houve erro na consulta do lote. Confira as informa\u00e7\u00f5es abaixo:\n");
         sbMsgErro.append("Qtd. de tentativas realizadas: " + eventoLote.getQtdConsultaRealizada() + ".\n");
         sbMsgErro.append("Dt. da \u00daltima tentativa: " + StringUtils.formatTimestamp(TimeUtils.getNow(), "dd/MM/yyyy HH:mm:ss") + ".\n");
         // A null msgRetorno is printed as empty text after Erro recebido.
         sbMsgErro.append("Erro recebido: " + StringUtils.getNullAsEmpty(msgRetorno));
      }
      return sbMsgErro.toString();
   }

   /**
    * Empty: failures are recorded per lote inside process(), so nothing is done here.
    */
   @Override
   public void processError(String msgError) throws Exception {}
}
