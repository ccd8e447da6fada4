/*
 * Sends a queued batch of EFD-Reinf events to the tax web service as one numbered lot, then
 * records the outcome on the lot and on every event. The constructor fixes the environment from
 * the first event and returns later events with a different environment to Pendente. It also picks
 * the send URL and builds the schema validator. process() then numbers and saves the lot, builds
 * each event's XML, and validates the lot. It sends the lot over HTTPS and reads the reply event
 * by event, saving state through the two DAOs. Every failure path marks the affected events and
 * cascades the error to their related events; the lot is always merged in the finally block.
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
import br.com.meldaria.modelcore.reinf.eventos.v010302.ResumoEventoR2010V010302;
import br.com.meldaria.modelcore.reinf.eventos.v010302.ResumoEventoR2020V010302;
import br.com.meldaria.modelcore.reinf.eventos.v010302.ResumoEventoR2040V010302;
import br.com.meldaria.modelcore.reinf.eventos.v010302.ResumoEventoR2050V010302;
import br.com.meldaria.modelcore.reinf.eventos.v010302.ResumoEventoR2060V010302;
import br.com.meldaria.modelcore.reinf.ssl.HttpsProcotolFactory;
import br.com.meldaria.modelcore.reinf.util.ReinfConfig;
import br.com.meldaria.modelcore.reinf.util.SituacaoLoteUtils;
import br.com.meldaria.modelcore.reinf.webservice.DocumentRepository;
import br.com.meldaria.modelcore.reinf.webservice.ReinfXMLValidator;
import br.com.meldaria.modelcore.reinf.webservice.RetornoForbiddenException;
import br.com.meldaria.modelcore.reinf.webservice.SanReinfUtils;
import br.com.meldaria.modelcore.reinf.webservice.WebServiceInvoker;
import br.com.meldaria.modelcore.reinf.webservice.WebServiceMetadata;
import br.com.meldaria.modelcore.reinf.webservice.XmlEventBuilder;
import br.com.meldaria.modelcore.reinf.webservice.XmlProcessor;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.net.URL;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.protocol.Protocol;
import org.jdom.Element;

@ServiceName(name = "envLoteReinf")
public class EnvioLoteReinfService extends Service {

	/**
	 * Queue-event DAO, used for every event merge, status update, lookup by key and related-event
	 * query.
	 */
	private EventoFilaReinfDAO dao = new EventoFilaReinfDAO();
	private EventoLoteReinfDAO daoEventoLote = new EventoLoteReinfDAO();
	
	/**
	 * Lot created at the start of each process() call; null until then, so the catch and finally
	 * blocks test it before use.
	 */
	private EventoLoteReinf lote = null;
	/**
	 * Layout version as returned by ReinfInternalUtils.getVersion. It is passed to each status
	 * update and compared as a string in getResumoEvento.
	 */
	private String version = null;
	/**
	 * Used as a set: keys are the chaveEvento of events whose XML could not be built, and every
	 * value is null.
	 */
	private Map<String, Object> eventosComErroValidacao = null;

	/**
	 * Fallback namespace suffix for the lot template, used when no XSD version is selected.
	 */
	private static final String NAMESPACE_VERSION_LOTE = "v1_02_00";

	/**
	 * Static, so these are shared by all instances. TPAMB is set from the first event in the
	 * constructor and reset to null at the end of process(), so the next instance reads it again.
	 */
	private static BigDecimal TPAMB = null;
	private static BigDecimal VERSAOLAYOUT = null;
	private static String URL_ENVIO = null;

	private static final String MSG_LOTE_PROCESSADO_SUCESSO = "Lote processado com sucesso.";
	private static final String MSG_EVENTO_PROCESSADO_SUCESSO = "Evento processado com sucesso.";
	private static final String MSG_EVENTO_EM_PROCESSAMENTO = "Evento aguardando processamento.";
	private static final String MSG_ERRO_EVENTO_PRIORITARIO = "Existe evento priorit\u00c3\u00a1rio que n\u00c3\u00a3o foi processado com sucesso, logo este evento n\u00c3\u00a3o p\u00c3\u00b4de ser enviado.";

	// constantes de situacao
	private static final int LOTE_ENVIADO_SUCESSO = 0;
	private static final int LOTE_ENVIADO_ERRO = 1;

	/**
	 * Matched against each event's cdRetorno in the reply: 0 is accepted, 1 is rejected, and 2
	 * means the event is still being processed.
	 */
	private static final int EVENTO_SUCESSO = 0;
	private static final int EVENTO_ERRO = 1;
	private static final int EVENTO_EM_PROCESSAMENTO = 2;

	/**
	 * The package's event list is inherited as eventos. If it is empty, TPAMB stays null, no
	 * validator is built, and process() stops at its validator check.
	 */
	public EnvioLoteReinfService(PacoteEnvio<EventoFilaReinf> pacote) throws Exception {
		super(pacote);

		ReinfService.getInstance().printFromDebug("Buscando definicoes para URL de envio...");
		for (EventoFilaReinf evento : eventos) {
			// Only the first event sets the environment and layout; ajustarLayoutReinf must run
			// before the XSD lookup below, which reads the selected layout.
			if (TPAMB == null || VERSAOLAYOUT == null) {
				TPAMB = evento.getTpAmb();
				VERSAOLAYOUT = BigDecimalUtil.getValueOrZero(evento.getVersaoLayout());
				ReinfConfig.getInstance().ajustarLayoutReinf(ReinfInternalUtils.resolverLayout(TPAMB, VERSAOLAYOUT, this.dao));
			}

			// The file name is built from the selected layout's version, and the validator is
			// rebuilt on every pass. A failure is only logged, so xmlValidator can stay null and
			// make process() fail.
			URL urlXSD = SanReinfUtils.findXsd(ReinfConfig.getInstance().getPathXsdComunicacaoReinf() + "Envio/", "envioLoteEventos-v" + ReinfInternalUtils.getVersion(ReinfConfig.getInstance().getSelectedXsdReinf()) + ".xsd");
			try {
				this.xmlValidator = new ReinfXMLValidator(urlXSD);
			} catch (Exception e) {
				ReinfService.getInstance().printFromDebug("Erro ao criar o XMLValidator", e);
			}

			// Events whose tpAmb differs from the first one cannot share the lot, so they are
			// saved back as Pendente and dropped from this batch.
			if (TPAMB.compareTo(evento.getTpAmb()) != 0) {
				ReinfService.getInstance().printFromDebug(String.format("Encontrado ambiente [%s] diferente da primeira [%S]. Passando o evento [%s] para [%s]", TPAMB, evento.getTpAmb(), evento.getChaveEvento(), SituacaoEvento.Pendente.getSituacao()));

				evento.setSituacao(SituacaoEvento.Pendente.getSituacao());
				this.dao.merge(evento);

				ReinfService.getInstance().printFromDebug(String.format("Removendo Evento [%s] da fila...", evento.getChaveEvento()));

				evento.setSituacao(SituacaoEvento.Pendente.getSituacao());
				this.eventos.remove(evento);
			}
		}

			// A tpAmb of exactly 1 selects the production URL; any other value, such as 2, selects
			// the pre-production URL.
			if (TPAMB != null) {
				if (TPAMB.compareTo(BigDecimal.ONE) == 0) {
					URL_ENVIO = ReinfConfig.getInstance().getSelectedUrlProdEnvioLoteReinf();
				} else {
					URL_ENVIO = ReinfConfig.getInstance().getSelectedUrlPreProdEnvioLoteReinf();
				}
			}

			// Computed after the layout is adjusted, so it matches the XSD chosen for the
			// validator.
			this.version = ReinfInternalUtils.getVersion(ReinfConfig.getInstance().getSelectedXsdReinf());

			ReinfService.getInstance().printFromDebug(String.format("Definido tpAmb (tipo de ambiente a ser utilizado): [%s]", TPAMB));

			this.eventosComErroValidacao = new HashMap<>();
		}

	@Override
	public void process() throws Exception {
		ReinfService.getInstance().printFromDebug("--> executando evento");
		try {
			if (this.xmlValidator == null) {
				throw new IllegalStateException("Validador para envio de lote n\u00ef\u00bf\u00bdo iniciado.");
			}

			// The lot element must exist before the loop, because each built event is appended
			// under its loteEventos node.
			final Element envioElem = getTemplateLote();
			Element loteEventosElem = XMLUtils.SimpleXPath.selectSingleNode(envioElem, ".//loteEventos");
			
			ReinfService.getInstance().printFromDebug("Criando Lote...");
			// The lot starts as Iniciado and receives its number from mergeAndReturnNuLote.
			// Because lote is assigned before numbering, the finally block still merges it if
			// numbering throws.
			lote = new EventoLoteReinf();
			lote.setTpAmb(TPAMB);
			lote.setStatus(SituacaoLoteUtils.Iniciado.getSituacao());
			lote.setDataHoraRecpcao(TimeUtils.getNow());
			
			try {
				lote.setNumeroLote(daoEventoLote.mergeAndReturnNuLote(lote.buildEntityVO()));
			} catch (Exception e) {
				throw e;
			}
			
			ReinfService.getInstance().printFromDebug(String.format("N\u00ef\u00bf\u00bdmero do lote gerado: %s", lote.getNumeroLote()));
			
			// qtdEventos counts only events whose XML was built. isRemocaoContribuinte is
			// overwritten on each pass, so the value from the last event alone decides whether
			// schema validation runs below.
			int qtdEventos = 0;
			boolean isRemocaoContribuinte = false;

			for (EventoFilaReinf evento : eventos) {
				final XmlProcessor xmlProcessor = XmlEventBuilder.getInstance().build(evento);
				ReinfService.getInstance().printFromDebug("--> Gerando XML evento: " + evento.getTipoEvento() + " - " + evento.getChaveEvento());

				// Each event's XML is wrapped in an evento element that has the lot's namespace
				// and whose id attribute is the event key.
				Element eventParentElem = new Element("evento", loteEventosElem.getNamespace());
				eventParentElem.setAttribute("id", evento.getChaveEvento());

				Element eventoElem = null;
				String msgError = null;

				isRemocaoContribuinte = ReinfInternalUtils.isRemocaoContribuinte(evento);

				// A build exception does not stop the batch; its message is kept as the event's
				// error and the event takes the else branch below.
				try {
					eventoElem = xmlProcessor.buildSendXml();
				} catch (Exception e) {
					msgError = e.getMessage();
				}

				if (eventoElem != null) {
					// detach() lets the built element get a new parent. The XML is stored on the
					// event before sending, and the event moves to Iniciado.
					eventParentElem.addContent(eventoElem.detach());
					loteEventosElem.addContent(eventParentElem);

					evento.setSituacao(SituacaoEvento.Iniciado.getSituacao());
					evento.setXmlEvento(XMLUtils.elementToString(eventoElem));
					dao.merge(evento);

					qtdEventos++;
				} else {
					// A failed event is saved as Erro_Validacao, its related events are flagged,
					// and its key is recorded so later bulk updates can skip it.
					evento.setSituacao(SituacaoEvento.Erro_Validacao.getSituacao());
					evento.setMsg(msgError);

					dao.merge(evento);
					dao.updateStatusEvent(evento, evento.getSituacao(), this.version);
					validarErrosEmEventosRelacionados(evento);

					eventosComErroValidacao.put(evento.getChaveEvento(), null);
				}
			}

			// If no event built, the lot is marked Finalizado_com_Erro and an exception is thrown.
			// The outer catch stores its message on the lot, and the finally block saves the lot.
			if (qtdEventos == 0) {
				ReinfService.getInstance().printFromDebug("Erro: Tentativa de envio de Lote vazio. Abortando...");

				lote.setStatus(SituacaoLoteUtils.Finalizado_com_Erro.getSituacao());      

				throw new Exception("Todos os eventos pertecentes ao lote est\u00ef\u00bf\u00bdo com erros, por isso, o lote n\u00ef\u00bf\u00bdo foi enviado.");
			}

			// The whole lot, including the envelope from the template, is turned into text. That
			// text is validated, sent, and saved as the lot's sent XML.
			String xmlStr = XMLUtils.elementToString(envioElem);
			ReinfService.getInstance().printFromDebug("--> Lote com eventos: [" + xmlStr + "]");

			try {
				if(!isRemocaoContribuinte) {
					xmlValidator.validar(xmlStr.getBytes(), null);
				}
			} catch (Exception e) {
				// A schema failure marks the lot Erro_Validacao. Each event not already recorded
				// gets Erro_Validacao_Lote, the lot number and the validator's message before the
				// rethrow.
				lote.setStatus(SituacaoLoteUtils.Erro_Validacao.getSituacao());

				String msg = "Ocorreu um erro na valida\u00ef\u00bf\u00bd\u00ef\u00bf\u00bdo do lote de enventos para envio. \r\n Erro: " + e.getMessage();
				for (EventoFilaReinf evento : eventos) {
					// The skip test reads getChave(), while the map was filled with
					// getChaveEvento().
					if (this.eventosComErroValidacao.containsKey(evento.getChave())) continue;

					evento.setSituacao(SituacaoEvento.Erro_Validacao_Lote.getSituacao());
					evento.setNulote(BigDecimalUtil.getValueOrZero(lote.getNumeroLote()));
					evento.setMsg(msg);

					dao.merge(evento);
					dao.updateStatusEvent(evento, evento.getSituacao(), this.version);
					validarErrosEmEventosRelacionados(evento);
				}

				throw new Exception("Ocorreu um erro na valida\u00ef\u00bf\u00bd\u00ef\u00bf\u00bdoo do lote de enventos para envio. \r\n Erro: " + e.getMessage(), e);
			}

			WebServiceMetadata wsMetadata = buildWsMetadata();
			final WebServiceInvoker wsi = new WebServiceInvoker(wsMetadata);
			
			Element retorno = null;

			try {
				// Before the call, every event not recorded as failed moves to
				// Iniciado_Comunicacao_Envio under this lot number, and the lot gets the same
				// status.
				this.dao.mudaSituacaoEventos(this.eventos, eventosComErroValidacao, SituacaoEvento.Iniciado_Comunicacao_Envio, lote.getNumeroLote());
				lote.setStatus(SituacaoLoteUtils.Iniciado_Comunicacao_Envio.getSituacao());
				
				/*
				 * -----------------------------------------------------------------------------------
				 * dados para armazenamento dos XMLs
				 */

				DocumentRepository.DocumentToSaveMetadata dmd = new DocumentRepository.DocumentToSaveMetadata();
				// Metadata for DocumentRepository.wrapCall: company CNPJ, environment as an int,
				// result type, integration name and the sent XML.
				dmd.setCnpj(getCnpjEmpresa());
				dmd.setTipoAmb(TPAMB.intValue());
				dmd.setTipoResultado("ret_env_lote");
				dmd.setIntegracao("reinf");
				dmd.setSentXml(xmlStr);

				// retornos com cdRetorno 0 ou 2
				dmd.setConditionRegex("<cdRetorno>(\\s*)(0|2)");
				/*
				 * FIM dados para armazenamento dos XMLs
				 * -----------------------------------------------------------------------------------
				 */

				final Element[] _retorno = new Element[1];

				// The anonymous Runnable can only write to an effectively final local, so the
				// reply is passed out through a one-element array. Checked exceptions are wrapped
				// in IllegalStateException, which is why the catch below inspects getCause().
				DocumentRepository.wrapCall(dmd, new Runnable() {
					@Override
					public void run() {
						try {
							// Registers the "https" scheme in commons-httpclient's global protocol
							// registry on port 443. The socket factory is built for the signer's
							// CNPJ, so it is done right before each call.
							Protocol.registerProtocol("https", new Protocol("https", new HttpsProcotolFactory(getCnpjAssinador()), 443));
							_retorno[0] = wsi.call(URL_ENVIO, xmlStr, true);
						} catch (Exception e) {
							throw new IllegalStateException(e);
						}
					}
				});

				retorno = _retorno[0];
			} catch (Exception e) {
				// A forbidden reply finalizes each unrecorded event with the cause's message and
				// flags its related events. Any other failure bulk-moves the events to
				// Erro_Tentativas_Excedidas. In both cases the lot becomes Erro_Envio and the
				// exception is rethrown to the outer catch.
				if (e.getCause() instanceof RetornoForbiddenException) {
					for (EventoFilaReinf evento : eventos) {
						if (eventosComErroValidacao.containsKey(evento.getChave())) continue;

						evento.setSituacao(SituacaoEvento.Finalizado_com_Erro.getSituacao());
						evento.setNulote(BigDecimalUtil.getValueOrZero(lote.getNumeroLote()));
						evento.setMsg(e.getCause().getMessage());

						dao.merge(evento);
						dao.updateStatusEvent(evento, evento.getSituacao(), this.version);
						validarErrosEmEventosRelacionados(evento);

					}
				} else {
					this.dao.mudaSituacaoEventos(this.eventos, eventosComErroValidacao, SituacaoEvento.Erro_Tentativas_Excedidas, lote.getNumeroLote());
				}

				lote.setStatus(SituacaoLoteUtils.Erro_Envio.getSituacao());
				throw e;
			}

			ReinfService.getInstance().printFromDebug("--> URL_ENVIO: " + URL_ENVIO);
			// Lot-level status from the reply. A missing node or non-numeric text throws here, and
			// the outer catch stores that message on the lot.
			int codResposta = Integer.parseInt(XMLUtils.SimpleXPath.selectSingleNode(retorno, "/retornoLoteEventos/status/cdStatus").getText());

			List<Element> listOcorrencias = null;
			StringBuilder sbOcorrencias = null;

			// cdStatus 0 means the lot was accepted, and each child of retornoEventos is handled
			// by its own cdRetorno; any other value rejects the whole lot in the else branch.
			if (codResposta == 0) {
				Element retornoEventos = XMLUtils.SimpleXPath.selectSingleNode(retorno, "/retornoEventos");
				if (retornoEventos != null) {
					lote.setMsg(MSG_LOTE_PROCESSADO_SUCESSO);
					// The lot's status comes from the SituacaoEvento enum here, while other paths
					// use SituacaoLoteUtils.
					lote.setStatus(SituacaoEvento.Finalizado_com_Sucesso.getSituacao());
					lote.setXmlRetorno(XMLUtils.elementToString(retorno));
					lote.setXmlEvento(xmlStr);

					List<Element> eventosElem = retornoEventos.getChildren();
					for (Element eventoElem : eventosElem) {
						Element reinf = XMLUtils.SimpleXPath.selectSingleNode(eventoElem, "/Reinf");

						Element ideStatus = XMLUtils.SimpleXPath.selectSingleNode(reinf, "/evtTotal/ideRecRetorno/ideStatus");
						int cdRetorno = Integer.parseInt(XMLUtils.SimpleXPath.selectSingleNode(ideStatus, "/cdRetorno").getText());
						
						DadosEvento dadosEvento = new DadosEvento();
						// idEv is the key used to look up the queue event; dhProcess becomes the
						// event's processing time.
						dadosEvento.idEvento = XMLUtils.SimpleXPath.selectSingleNode(reinf, "/evtTotal/infoRecEv/idEv").getText();
						dadosEvento.dhRecebimento = ReinfInternalUtils.parseDataFromElement(XMLUtils.SimpleXPath.selectSingleNode(reinf, "/evtTotal/infoRecEv/dhProcess"));
						

						if (cdRetorno == EVENTO_SUCESSO) {
							dadosEvento.nuLote = lote.getNumeroLote();
							
							Element nroReciboElem = XMLUtils.SimpleXPath.selectSingleNode(reinf, "/evtTotal/infoTotal/nrRecArqBase");
							if (nroReciboElem != null) {
								dadosEvento.nroRecibo = nroReciboElem.getText();
							}
							
							// The accepted event is looked up by idEv. Its summary comes from
							// getResumoEvento using the event's type, and the event is saved as
							// Finalizado_com_Sucesso under this lot with the nrRecArqBase receipt
							// when present.
							EventoFilaReinf evento = this.dao.getEventoFromChave(dadosEvento.idEvento);

							dadosEvento.situacao = SituacaoEvento.Finalizado_com_Sucesso.getSituacao();
							dadosEvento.msg = MSG_EVENTO_PROCESSADO_SUCESSO;

							atualizarDadosEvento(reinf, dadosEvento, evento, getResumoEvento(reinf, evento.getTipoEvento()));
							
							// For type R2098 only, the DAO also runs atualizarDadosReferenciaAtual
							// on the event after it is saved.
							if("R2098".equals(evento.getTipoEvento())) {
								this.dao.atualizarDadosReferenciaAtual(evento);
							}
							
						} else if (cdRetorno == EVENTO_EM_PROCESSAMENTO) { // evento em processamento
							// For an event still in processing, the receipt is read from
							// nrProtEntr instead of nrRecArqBase.
							Element nroReciboElem = XMLUtils.SimpleXPath.selectSingleNode(reinf, "/evtTotal/infoRecEv/nrProtEntr");
							if (nroReciboElem != null) {
								dadosEvento.nroRecibo = nroReciboElem.getText();
							}
							atualizarDadosEventoEmProcessamento(reinf, dadosEvento);
						} else if (cdRetorno == EVENTO_ERRO) {
							// The reply's occurrences are turned into one message. It is then
							// checked for the code MS1078, and it becomes the event's message on
							// the error path.
							listOcorrencias = (List) XMLUtils.SimpleXPath.selectNodes(ideStatus, "/regOcorrs");
							sbOcorrencias = ReinfInternalUtils.processarMensagemRetorno(listOcorrencias, false, this.version);
							
							EventoFilaReinf evento = null;
							
							boolean processarErro = true;
							
							// Special case: with code MS1078 on an R2099 event that has an earlier
							// receipt, the event is not treated as an error. The earlier receipt
							// becomes the lot's protocol and the event is saved as
							// Aguardando_Processamento.
							if(sbOcorrencias.length() > 0 && sbOcorrencias.toString().contains("MS1078")) {
								evento = this.dao.getEventoFromChave(dadosEvento.idEvento);
								if("R2099".equals(evento.getTipoEvento())) {
									String nroReciboAnt = this.dao.getNroReciboAnteriorEventoFechamento(evento);
									if (StringUtils.isNotEmpty(nroReciboAnt)){
										lote.setStatus(SituacaoEvento.Aguardando_Processamento.getSituacao());
										lote.setProtocolo(nroReciboAnt);
										lote.setDhPrevConsulta(TimeUtils.getNow());
										
										dadosEvento.nroRecibo = nroReciboAnt;
										dadosEvento.nuLote = lote.getNumeroLote();
										dadosEvento.situacao = SituacaoEvento.Aguardando_Processamento.getSituacao();
										dadosEvento.msg = MSG_EVENTO_EM_PROCESSAMENTO;

										atualizarDadosEvento(reinf, dadosEvento, evento, null);
										
										processarErro = false;
									}
								}
							}
							
							// Despite cdRetorno 1, the result comes from which receipt is present.
							// With nrRecArqBase the event is saved as Finalizado_com_Sucesso and
							// gets no cascade. With nrProtEntr it is saved as awaiting processing.
							// With neither it is saved as Finalizado_com_Erro.
							if(processarErro) {
								boolean isEventoComErro = true;
								
								Element nroReciboElem = XMLUtils.SimpleXPath.selectSingleNode(reinf, "/evtTotal/infoTotal/nrRecArqBase");
								
								boolean atualizouR2099 = false;
								
								if (nroReciboElem != null) {
									dadosEvento.nroRecibo = nroReciboElem.getText();
									dadosEvento.situacao = SituacaoEvento.Finalizado_com_Sucesso.getSituacao();
									isEventoComErro = false;
								} else {
									nroReciboElem = XMLUtils.SimpleXPath.selectSingleNode(reinf, "/evtTotal/infoRecEv/nrProtEntr");
									if (nroReciboElem != null) {
										dadosEvento.nroRecibo = nroReciboElem.getText();
										atualizarDadosEventoEmProcessamento(reinf, dadosEvento);
										// atualizarDadosEventoEmProcessamento has already saved
										// the event, so this flag skips the second save below.
										atualizouR2099 = true;
									} else {
										dadosEvento.situacao = SituacaoEvento.Finalizado_com_Erro.getSituacao();
									}
								}
								
								// An event looked up in the MS1078 check is reused; otherwise it
								// is looked up only if related events must be flagged.
								if(!atualizouR2099) {
									dadosEvento.nuLote = lote.getNumeroLote();
									dadosEvento.msg = sbOcorrencias.length() > 0 ? sbOcorrencias.toString() : null;

									atualizarDadosEvento(reinf, dadosEvento);
									
									if (isEventoComErro) {
										if(evento == null) {
											evento = this.dao.getEventoFromChave(dadosEvento.idEvento);
										}
										validarErrosEmEventosRelacionados(evento);
									}
								}								
							}
						}
					}
				}
			} else {
				// A rejected lot keeps the lot-level occurrences as its message along with both
				// XMLs. Each event not recorded as failed is finalized with that same message and
				// the lot number.
				listOcorrencias = (List) XMLUtils.SimpleXPath.selectNodes(retorno, "/retornoLoteEventos/status/dadosRegistroOcorrenciaLote/ocorrencias");

				sbOcorrencias = ReinfInternalUtils.processarMensagemRetorno(listOcorrencias, true, this.version);

				lote.setStatus(SituacaoLoteUtils.Finalizado_com_Erro.getSituacao());
				lote.setMsg(sbOcorrencias.toString());
				lote.setXmlRetorno(XMLUtils.elementToString(retorno));
				lote.setXmlEvento(xmlStr);

				for (EventoFilaReinf evento : eventos) {
					if (this.eventosComErroValidacao.containsKey(evento.getChave())) continue;

					evento.setSituacao(SituacaoEvento.Finalizado_com_Erro.getSituacao());
					evento.setNulote(lote.getNumeroLote());
					evento.setMsg(sbOcorrencias.toString());

					dao.merge(evento);
					dao.updateStatusEvent(evento, evento.getSituacao(), this.version);
					validarErrosEmEventosRelacionados(evento);
				}
			}
		} catch (Exception e) {
			// Exceptions end here and are not rethrown. If getEmptyAsNull returns null for the
			// message, a fixed internal-error text is stored on the lot.
			String msg = StringUtils.getEmptyAsNull(e.getMessage());
			if (msg == null) msg = "Erro interno";
			if(lote != null) {
				lote.setMsg(msg);
			}
		} finally { 
			// Resetting the shared static lets the next instance take the environment from its own
			// first event. Merging the lot here saves its final status on every path.
			TPAMB = null;
			
			if(lote != null) {
				daoEventoLote.merge(lote);				
			}
		}
	}

	/**
	 * If a receipt is known, the lot becomes Aguardando_Processamento with that receipt as
	 * protocol and the current time as next check. When several events are awaiting processing,
	 * the last one sets these values.
	 */
	private void atualizarDadosEventoEmProcessamento(Element reinf, DadosEvento dadosEvento) throws Exception {
		if(dadosEvento.nroRecibo != null) {
			lote.setStatus(SituacaoEvento.Aguardando_Processamento.getSituacao());
			lote.setProtocolo(dadosEvento.nroRecibo);
			lote.setDhPrevConsulta(TimeUtils.getNow());
		}
		
		dadosEvento.nuLote = lote.getNumeroLote();
		
		// The event is always looked up by idEv. It is saved with this lot number, the awaiting
		// message and no summary.
		EventoFilaReinf evento = this.dao.getEventoFromChave(dadosEvento.idEvento);
		
		dadosEvento.situacao = SituacaoEvento.Aguardando_Processamento.getSituacao();
		dadosEvento.msg = MSG_EVENTO_EM_PROCESSAMENTO;

		atualizarDadosEvento(reinf, dadosEvento, evento, null);
	}

	private WebServiceMetadata buildWsMetadata() {
		WebServiceMetadata wsMetadata = new WebServiceMetadata();
		wsMetadata.setSoapAction("\"http://sped.fazenda.gov.br/RecepcaoLoteReinf/ReceberLoteEventos\"");
		// Builds the SOAP envelope template; inside sped:loteEventos it holds the literal token
		// _-_payload_-_.
		wsMetadata.setTemplateContent("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:sped=\"http://sped.fazenda.gov.br/\">" + "   <soapenv:Header/>" + "   <soapenv:Body>" + "      <sped:ReceberLoteEventos>" + "\t\t\t<sped:loteEventos>" + "            \t_-_payload_-_" + "\t\t\t</sped:loteEventos>" + "\t   </sped:ReceberLoteEventos>" + "   </soapenv:Body>" + "</soapenv:Envelope>");

		return wsMetadata;
	}

	private Element getTemplateLote() throws Exception {
		Element rootELem = ReinfInternalUtils.getTemplate("EnvioLote.xml").getRootElement();

		// The ${versionLote} placeholder is replaced in the text and the result is parsed again,
		// so the namespace becomes real. For example, "1.05.01" becomes "v1_05_01". With no
		// selected version, the fallback constant is used.
		StringBuffer rootElemSb = new StringBuffer(XMLUtils.elementToString(rootELem));

		String version = ReinfConfig.getInstance().getSelectedXsdReinf();
		if (version != null) StringUtils.replaceString("${versionLote}", "v" + version.replace(".", "_"), rootElemSb);
		else StringUtils.replaceString("${versionLote}", NAMESPACE_VERSION_LOTE, rootElemSb);

		rootELem = XMLUtils.buildDocumentFromString(rootElemSb.toString()).getRootElement();

		return rootELem;
	}

	/**
	 * Método para atualizar os dados de um evento.
	 * 
	 * @param reinf elemento raiz do evento que veio de retorno da recepção.
	 * @param dadosEvento object de Dados para atualização.
	 * @throws Exception caso ocorra erro
	 */
	private void atualizarDadosEvento(Element reinf, DadosEvento dadosEvento) throws Exception {
		atualizarDadosEvento(reinf, dadosEvento, null, null);
	}

	private void atualizarDadosEvento(Element reinf, DadosEvento dadosEvento, EventoFilaReinf evento, ResumoEvento resumoEvento) throws Exception {
		// Uses the given event when the caller already loaded it, otherwise looks it up by idEv;
		// if none is found, nothing is saved. The receipt and message only overwrite when they are
		// non-null. Status, lot number and processing time are always set, even to null.
		EventoFilaReinf evtForUpdate = evento != null ? evento : this.dao.getEventoFromChave(dadosEvento.idEvento);

		if (evtForUpdate != null) {
			
			if (dadosEvento.nroRecibo != null) {
				evtForUpdate.setNrRecibo(dadosEvento.nroRecibo);
			}

			if (dadosEvento.msg != null) {
				evtForUpdate.setMsg(dadosEvento.msg);
			}

			evtForUpdate.setSituacao(dadosEvento.situacao);
			evtForUpdate.setNulote(dadosEvento.nuLote);
			evtForUpdate.setDhProc(dadosEvento.dhRecebimento);
			// The event keeps its own Reinf reply element; the merge saves the entity, and
			// updateStatusEvent also receives the receipt and summary.
			evtForUpdate.setXmlRetorno(XMLUtils.elementToString(reinf));

			this.dao.merge(evtForUpdate);
			this.dao.updateStatusEvent(evtForUpdate, dadosEvento.situacao, this.version, dadosEvento.nroRecibo, resumoEvento);
		}
	}

	/**
	 * Ao haver um erro com um evento, os eventos relacionados a este devem ser atualizados com uma mensagem padronizada.
	 */
	private void validarErrosEmEventosRelacionados(EventoFilaReinf evento) throws Exception {
		// Only the related events the DAO returns directly are updated; their own related events
		// are not followed.
		Collection<EventoFilaReinf> eventos = this.dao.getEventosRelacionados(evento);
		if (eventos == null || eventos.isEmpty()) return;

		for (EventoFilaReinf evtFilaForUpdate : eventos) {
			evtFilaForUpdate.setSituacao(SituacaoEvento.Erro_Em_Evento_Prioritario.getSituacao());
			evtFilaForUpdate.setMsg(MSG_ERRO_EVENTO_PRIORITARIO);

			this.dao.merge(evtFilaForUpdate);
			this.dao.updateStatusEvent(evtFilaForUpdate, evtFilaForUpdate.getSituacao(), this.version);
		}
	}

	/***
	 * Converte os dados de totalização do retorno para o objeto específico de ResumoEvento.
	 * 
	 * @param reinf elemento Reinf do retorno
	 * @param tipoEvento
	 * @return ResumoEvento
	 * @throws Exception caso haja erro
	 */
	private ResumoEvento getResumoEvento(Element reinf, String tipoEvento) throws Exception {
		ResumoEvento resumoEvento = null;
		
		// The versions are compared as strings, so they order correctly only while each part has
		// the same number of digits. For example, 1_04_00 sorts after 1_03_02. From 1_04_00 the
		// totals sit under ideEstab and R2040 is handled. Other types, or missing nodes, give
		// null.
		if (this.version.compareTo("1_04_00") >= 0) {
			if("R2010".equals(tipoEvento)) {
				Element rTom = XMLUtils.SimpleXPath.selectSingleNode(reinf, "/evtTotal/infoTotal/ideEstab/RTom");
				if(rTom != null) {
					resumoEvento = new ResumoEventoR2010V010302();
					ReinfInternalUtils.populaDadosResumoPorEventoV010302(rTom, resumoEvento, "R2010");
				}				
			} else if("R2020".equals(tipoEvento)) {
				Element rPrest = XMLUtils.SimpleXPath.selectSingleNode(reinf, "/evtTotal/infoTotal/ideEstab/RPrest");
				if(rPrest != null) {
					resumoEvento = new ResumoEventoR2020V010302();
					ReinfInternalUtils.populaDadosResumoPorEventoV010302(rPrest, resumoEvento, "R2020");
				}
			} else if("R2040".equals(tipoEvento)) {
				List<Element> listRRecRepAD = (List) XMLUtils.SimpleXPath.selectNodes(reinf, "/evtTotal/infoTotal/ideEstab/RRecRepAD");
				if(listRRecRepAD != null && !listRRecRepAD.isEmpty()) {
					resumoEvento = new ResumoEventoR2040V010302();
					ReinfInternalUtils.populaDadosResumoPorEventoV010302(listRRecRepAD, resumoEvento, "R2040");
				}
			} else if("R2050".equals(tipoEvento)) {
				List<Element> listRComl = (List) XMLUtils.SimpleXPath.selectNodes(reinf, "/evtTotal/infoTotal/ideEstab/RComl");
				if(listRComl != null && !listRComl.isEmpty()) {
					resumoEvento = new ResumoEventoR2050V010302();
					ReinfInternalUtils.populaDadosResumoPorEventoV010302(listRComl, resumoEvento, "R2050");
				}
			} else if("R2060".equals(tipoEvento)) {				
				List<Element> listRCprb = (List) XMLUtils.SimpleXPath.selectNodes(reinf, "/evtTotal/infoTotal/ideEstab/RCPRB");
				if(listRCprb != null && !listRCprb.isEmpty()) {
					resumoEvento = new ResumoEventoR2060V010302();
					ReinfInternalUtils.populaDadosResumoPorEventoV010302(listRCprb, resumoEvento, "R2060");
				}
			}
		} else if (this.version.compareTo("1_03_02") >= 0) {
			if("R2010".equals(tipoEvento)) {
				Element rTom = XMLUtils.SimpleXPath.selectSingleNode(reinf, "/evtTotal/infoTotal/RTom");
				if(rTom != null) {
					resumoEvento = new ResumoEventoR2010V010302();
					ReinfInternalUtils.populaDadosResumoPorEventoV010302(rTom, resumoEvento, "R2010");
				}				
			} else if("R2020".equals(tipoEvento)) {
				Element rPrest = XMLUtils.SimpleXPath.selectSingleNode(reinf, "/evtTotal/infoTotal/RPrest");
				if(rPrest != null) {
					resumoEvento = new ResumoEventoR2020V010302();
					ReinfInternalUtils.populaDadosResumoPorEventoV010302(rPrest, resumoEvento, "R2020");
				}
			} else if("R2040".equals(tipoEvento)) {
				List<Element> listRRecRepAD = (List) XMLUtils.SimpleXPath.selectNodes(reinf, "/evtTotal/infoTotal/RRecRepAD");
				if(listRRecRepAD != null && !listRRecRepAD.isEmpty()) {
					resumoEvento = new ResumoEventoR2040V010302();
					ReinfInternalUtils.populaDadosResumoPorEventoV010302(listRRecRepAD, resumoEvento, "R2040");
				}
			} else if("R2050".equals(tipoEvento)) {
				List<Element> listRComl = (List) XMLUtils.SimpleXPath.selectNodes(reinf, "/evtTotal/infoTotal/RComl");
				if(listRComl != null && !listRComl.isEmpty()) {
					resumoEvento = new ResumoEventoR2050V010302();
					ReinfInternalUtils.populaDadosResumoPorEventoV010302(listRComl, resumoEvento, "R2050");
				}
			} else if("R2060".equals(tipoEvento)) {				
				List<Element> listRCprb = (List) XMLUtils.SimpleXPath.selectNodes(reinf, "/evtTotal/infoTotal/RCPRB");
				if(listRCprb != null && !listRCprb.isEmpty()) {
					resumoEvento = new ResumoEventoR2060V010302();
					ReinfInternalUtils.populaDadosResumoPorEventoV010302(listRCprb, resumoEvento, "R2060");
				}
			}
		} else {
			// Older layouts use the plain summary classes, do not handle R2040, and read one node,
			// not a list, for R2050 and R2060.
			if("R2010".equals(tipoEvento)) {
				Element rTom = XMLUtils.SimpleXPath.selectSingleNode(reinf, "/evtTotal/infoTotal/RTom");
				if(rTom != null) {
					resumoEvento = new ResumoEventoR2010();
					ReinfInternalUtils.populaDadosResumoPorEvento(rTom, resumoEvento, "R2010");
				}				
			} else if("R2020".equals(tipoEvento)) {
				Element rPrest = XMLUtils.SimpleXPath.selectSingleNode(reinf, "/evtTotal/infoTotal/RPrest");
				if(rPrest != null) {
					resumoEvento = new ResumoEventoR2020();
					ReinfInternalUtils.populaDadosResumoPorEvento(rPrest, resumoEvento, "R2020");
				}
			} else if("R2050".equals(tipoEvento)) {
				Element rComl = XMLUtils.SimpleXPath.selectSingleNode(reinf, "/evtTotal/infoTotal/RComl");
				if(rComl != null) {
					resumoEvento = new ResumoEventoR2050();
					ReinfInternalUtils.populaDadosResumoPorEvento(rComl, resumoEvento, "R2050");
				}
			} else if("R2060".equals(tipoEvento)) {
				Element rCprb = XMLUtils.SimpleXPath.selectSingleNode(reinf, "/evtTotal/infoTotal/RCPRB");
				if(rCprb != null) {
					resumoEvento = new ResumoEventoR2060();
					ReinfInternalUtils.populaDadosResumoPorEvento(rCprb, resumoEvento, "R2060");
				}
			}
		}
		
		return resumoEvento;
	}

	/**
	 * Atualiza os eventos da fila para erro.
	 */
	@Override
	public void processError(String msgError) throws Exception {
		// Unlike the bulk updates in process(), this does not skip events recorded in
		// eventosComErroValidacao.
		for (EventoFilaReinf evento : eventos) {
			evento.setSituacao(SituacaoEvento.Finalizado_com_Erro.getSituacao());
			evento.setMsg(msgError);

			this.dao.merge(evento);
			this.dao.updateStatusEvent(evento, evento.getSituacao(), this.version);
			validarErrosEmEventosRelacionados(evento);
		}
	}

	/**
	 * Classe de suporte para atualização de um evento.
	 */
	private class DadosEvento {
		/**
		 * Fields start as null. Each caller fills only what its case needs before passing the
		 * object to atualizarDadosEvento.
		 */
		String nroRecibo, msg, situacao, idEvento;
		BigDecimal nuLote;
		Timestamp dhRecebimento;
	}
	
}
