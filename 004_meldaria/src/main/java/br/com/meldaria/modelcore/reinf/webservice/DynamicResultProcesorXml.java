/*
 * Handles the web service's reply for a queued event and never builds an outgoing message.
 * processResultXml walks the reply's children and hands each retornoEvento element to
 * processReturnEvent. That method classifies the response code as server error, event error or
 * success, and builds a message text and, on success, a receipt number. It then updates any linked
 * EVTOUTROS row and stores the outcome through EventoFilaReinfDAO. The situacao field carries the
 * chosen status from the classification into retornoOutrosIntegra, so those steps must run in that
 * order.
 */
package br.com.meldaria.modelcore.reinf.webservice;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.reinf.ReinfService;
import br.com.meldaria.modelcore.reinf.SituacaoEvento;
import br.com.meldaria.modelcore.reinf.dao.EventoFilaReinf;
import br.com.meldaria.modelcore.reinf.dao.EventoFilaReinfDAO;
import br.com.meldaria.modelcore.reinf.util.FindOccurrenceHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.XMLUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

@XmlEvento(codigo = "$dynamicResultProcessor", descricao = "Processador de retonor para eventos de cadastros")
public class DynamicResultProcesorXml extends XmlProcessor {
	
	/**
	 * Created in the constructor and used to persist each processed reply.
	 */
	EventoFilaReinfDAO daoFila = null;

	/**
	 * Dash-separated code lists. A response code is matched by plain substring search, so 404 is
	 * found at index 12 of EVENTO_ERRO.
	 */
	private final static String EVENTO_ERRO = "401-402-403-404-405-406-407-408-409-410-411";

	private final static String EVENTO_SUCESSO = "201-202";

	private final static String ERRO_SERVDOR_ESOCIAL = "301";

	/**
	 * Status chosen by the latest processReturnEvent call; this instance state is read later by
	 * retornoOutrosIntegra.
	 */
	String situacao = null;

	public DynamicResultProcesorXml(EventoFilaReinf eventoFila, XmlProcessorContext ctx)
			throws Exception {
		super(eventoFila, ctx);
		daoFila = new EventoFilaReinfDAO();
	}

	@Override
	public Element buildSendXml() {

		throw new RuntimeException(
				"Este processador Ã© especÃ­fico para retorno. MÃ©todo nÃ£o implementado.");
	}

	@Override
	public synchronized void processResultXml(Element evento) throws Exception {

		List<Element> listProcessReturn = evento.getChildren();
		for (Element element : listProcessReturn) {
			if (element.getName().equals("retornoEvento")) {
				processReturnEvent(element);
			}
			if (element.getName().equals("tot")) {
				element.getAttributeValue("tipo");
			}
		}
	}

	private void processReturnEvent(Element elementoEvento) throws Exception {
		
		String nrRecibo = null;
		// The code node must exist: a reply without processamento/cdResposta fails here on
		// getText.
		String codResposta = XMLUtils.SimpleXPath
				.selectSingleNode(elementoEvento, "/retornoEvento/processamento/cdResposta").getText();
		StringBuffer strMsgOcorrencias = null;
		// Checked first, so code 301 is treated as a server error, and the message carries only
		// the code and a fixed text.
		if (ERRO_SERVDOR_ESOCIAL.indexOf(codResposta) > -1) {
			situacao = SituacaoEvento.Finalizado_com_Erro.getSituacao();
			strMsgOcorrencias = new StringBuffer();
			strMsgOcorrencias.append("Erro: " + codResposta + " - ");
			strMsgOcorrencias.append("Erro servidor eSocial.");
		} else if (EVENTO_ERRO.indexOf(codResposta) > -1) {
			situacao = SituacaoEvento.Finalizado_com_Erro.getSituacao();
			strMsgOcorrencias = new StringBuffer();
			if (XMLUtils.SimpleXPath.selectSingleNode(elementoEvento,
					"/retornoEvento/processamento") != null) {
				String cdResposta = XMLUtils.SimpleXPath.selectSingleNode(elementoEvento,
						"/retornoEvento/processamento/cdResposta").getText();
				strMsgOcorrencias.append(cdResposta);
				strMsgOcorrencias.append(" - ");
				String descResposta = XMLUtils.SimpleXPath.selectSingleNode(elementoEvento,
						"/retornoEvento/processamento/descResposta").getText();
				strMsgOcorrencias.append(descResposta);
			}
			if (XMLUtils.SimpleXPath.selectSingleNode(elementoEvento,
					"/retornoEvento/processamento/ocorrencias") != null) {
				List<Element> listOcorrencias = XMLUtils.SimpleXPath.selectSingleNode(elementoEvento,
						"/retornoEvento/processamento/ocorrencias").getChildren();
				for (Element ocorrencia : listOcorrencias) {
					if (XMLUtils.SimpleXPath.selectSingleNode(ocorrencia, "/tipo") != null) {
						String tipo = XMLUtils.SimpleXPath.selectSingleNode(ocorrencia, "/tipo")
								.getText();
						// Occurrence type 1 is labelled as an error, and any other value as a
						// warning.
						if (tipo.equals("1")) {
							tipo = "Erro ";
						} else {
							tipo = "AdvertÃªncia ";
						}
						strMsgOcorrencias.append(tipo);
					}
					if (XMLUtils.SimpleXPath.selectSingleNode(ocorrencia, "/codigo") != null) {
						String codigo = XMLUtils.SimpleXPath.selectSingleNode(ocorrencia, "/codigo")
								.getText();
						strMsgOcorrencias.append(codigo);
						strMsgOcorrencias.append(" - ");
					}
					if (XMLUtils.SimpleXPath.selectSingleNode(ocorrencia, "/descricao") != null) {
						String descricao = XMLUtils.SimpleXPath.selectSingleNode(ocorrencia,
								"/descricao").getText();
						strMsgOcorrencias.append(descricao);
					}
					if (XMLUtils.SimpleXPath.selectSingleNode(ocorrencia, "/localizacao") != null) {
						String localizacao = XMLUtils.SimpleXPath.selectSingleNode(ocorrencia,
								"/localizacao").getText();
						if (!localizacao.equals("")) {
							strMsgOcorrencias.append(" Elemento:");
							strMsgOcorrencias.append(localizacao);
							// A lookup failure does not abort processing; the message records that
							// the element was not found instead.
							try {
								strMsgOcorrencias.append(" [" + new FindOccurrenceHelper().getFindValueElement(localizacao,
										XMLUtils.stringToElement(eventoFila.getXmlEvento())) + "]");
							} catch (Exception e) {
								strMsgOcorrencias.append(" [ nao localizado ]");
							}
							strMsgOcorrencias.append(" \n\n");
						}
					}
				}
			}
		} else if (EVENTO_SUCESSO.indexOf(codResposta) > -1) {
			// Success also reads recibo/nrRecibo, which becomes the receipt number stored with the
			// event.
			situacao = SituacaoEvento.Finalizado_com_Sucesso.getSituacao();
			strMsgOcorrencias = new StringBuffer();
			String descResposta = XMLUtils.SimpleXPath.selectSingleNode(elementoEvento,
					"/retornoEvento/processamento/descResposta").getText();
			strMsgOcorrencias.append(descResposta);
			nrRecibo = XMLUtils.SimpleXPath.selectSingleNode(elementoEvento,
					"/retornoEvento/recibo/nrRecibo").getText();
		}

		// When the code is in none of the lists, msg and nrRecibo stay null and situacao keeps the
		// value from the previous reply handled by this instance.
		String msg = strMsgOcorrencias != null ? strMsgOcorrencias.toString() : null;
		// new BigDecimal throws NumberFormatException for a non-numeric code, before anything is
		// persisted.
		BigDecimal codRetorno = new BigDecimal(codResposta);
		String xmlRetorno = XMLUtils.elementToString(elementoEvento);
		// The linked row is updated before the queue record is written, and both use the current
		// situacao.
		retornoOutrosIntegra(eventoFila ,nrRecibo, xmlRetorno);
		daoFila.gravarRetornoXml(eventoFila ,situacao, nrRecibo, codRetorno, xmlRetorno, msg);
	}

	private void retornoOutrosIntegra(EventoFilaReinf evtFila, String nrRecibo, String xmlRetorno) throws Exception{
		
		// Only events with a matching EVTFILA row flagged OUTROS = 'S' for the same company,
		// reference, key and type go on; a null or zero count returns at once.
		BigDecimal count = NativeSql.getBigDecimal("COUNT(1)", "EVTFILA", " CODEMP = ? AND REFERENCIA = ? AND CHAVE = ? AND TIPOEVENTO = ? AND OUTROS = ?", new Object[]{evtFila.getCodEmp(), evtFila.getReferencia(), evtFila.getChave(), evtFila.getTipoEvento(), "S"});
		if(BigDecimalUtil.isNullOrZero(count)) {return;}
		
		EntityFacade dwf = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;

		// The statement and session are released in finally even when the update throws; the debug
		// line prints only after a successful update.
		try {

			dwf = EntityFacadeFactory.getDWFFacade();
			jdbc = dwf.getJdbcWrapper();
			sql = new NativeSql(jdbc);
			
			sql.appendSql("UPDATE EVTOUTROS SET STATUS = ?, NRORECIBO = ?, STATUS = 'F', XMLRETORNO = ? WHERE CHAVE = ? AND REFERENCIA = ? AND TIPOEVENTO = ?");
			sql.addParameter(Arrays.asList(new Serializable[]{situacao, nrRecibo, xmlRetorno, evtFila.getChave(), evtFila.getReferencia(), evtFila.getTipoEvento()}));
			sql.executeUpdate();
			
		} finally {
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
		}
		ReinfService.getInstance().printFromDebug("Execução de eventos integrados finalizada!!!");

	}
	
	/**
	 * Caso o tipo da apuração seja mensal colocar o mês informado no periodo de
	 * apuração, caso contrário utilizar DEZEMBRO como mês.
	 * 
	 * @param strDate
	 * @return
	 * @throws ParseException
	 */
	private Date convertStringToDate(String indApuracao, String strDate)
			throws ParseException {
		// For indApuracao 1 or null, strDate is read as a year in characters 0 to 3 and a month in
		// 5 to 6, giving the first day of that month. Any other value treats strDate as a year
		// alone and uses December. Input that is too short throws StringIndexOutOfBoundsException.
		String stringDate = null;
		if (indApuracao != null) {
			if (indApuracao.equals("1")) {
				String ano = null;
				String mes = null;
				ano = strDate.substring(0, 4);
				mes = strDate.substring(5, 7);
				stringDate = "01/" + mes + "/" + ano;
			} else {
				stringDate = "01/12/" + strDate;
			}
		} else {
			String ano = null;
			String mes = null;
			ano = strDate.substring(0, 4);
			mes = strDate.substring(5, 7);
			stringDate = "01/" + mes + "/" + ano;
		}
		// The day/month/year pattern matches the string built above.
		DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
		Date date = formatter.parse(stringDate);

		return date;
	}
	
	/**
	 * Each non-null path is looked up below elem, and when the node exists its text is stored
	 * under the path itself. Missing nodes add no entry, so any existing map value for them is
	 * kept.
	 */
	public void readAttrib(Element elem, Map<String,String> map, String...paths) {

		for (String path : paths) {
			if(path != null && XMLUtils.SimpleXPath.selectSingleNode(elem, '/' + path) != null) {
				String nomeElement = XMLUtils.SimpleXPath.selectSingleNode(elem, '/' + path).getText();
				map.put(path, nomeElement);
			}
		}
	}
}
