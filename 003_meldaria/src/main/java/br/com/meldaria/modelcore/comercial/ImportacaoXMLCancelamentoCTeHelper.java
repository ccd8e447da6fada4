/*
 * Imports a CT-e cancellation event document in two steps: salvarArquivo stores the raw XML as an
 * ImportacaoXMLNotas row and links it to the single CabecalhoNota whose CHAVECTE equals the key in
 * the XML, and processar later cancels that note. The parsed XML values and the note lookup are
 * cached in fields on first use, so every method of one instance works from the same key and the
 * same match. On save and on relink, a summary document of both sides is serialized into CONFIG.
 * processar reloads the stored XML and retries the link when NUNOTA is empty. When a note is
 * linked, it cancels the note, records an EventoCTe, updates ArquivoCTe and marks the row as
 * imported; a failure marks divergence and writes the message into CONFIG.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class ImportacaoXMLCancelamentoCTeHelper {

	/**
	 * Root of the cancellation document; the lookups below expect an eventoCTe child and a
	 * retEventoCTe somewhere beneath it. processar overwrites it with the XML stored on the import
	 * row.
	 */
	private Element xml;
	private EntityFacade dwfEntityFacade;
	/**
	 * Both caches are filled lazily and never cleared, so replacing xml after they are filled does
	 * not refresh them.
	 */
	private DadosXMLCancelamento dadosXMLCancelamento;
	private DadosCTeSistema dadosCTeSistema;
	private XMLOutputter xmlOut;

	/**
	 * Both codes are "C"; one goes to TIPO and the other to TIPIMPCTE on the import row.
	 */
	private final static String CANCELAMENTO_CTE = "C";
	private final static String CTE = "C";
	/**
	 * STATUS values written to ImportacaoXMLNotas: a new or relinked row starts at 0, a successful
	 * cancellation sets 2, and an unmatched key or a failed cancellation sets 4.
	 */
	private final static int STATUS_PENDENTE = 0;
	private final static int STATUS_IMPORTADO = 2;
	private final static int STATUS_DIVERGENCIA = 4;

	/**
	 * Used only for the CONFIG attributes: dtProtocolo keeps the time, while dtNegociacao is
	 * written as a date only.
	 */
	private final static SimpleDateFormat ddMMyyyHHmm = new SimpleDateFormat("dd/MM/yyyy HH:mm");
	private final static SimpleDateFormat ddMMyyy = new SimpleDateFormat("dd/MM/yyyy");

	public ImportacaoXMLCancelamentoCTeHelper(Element xml, EntityFacade dwfEntityFacade) {
		this.dwfEntityFacade = dwfEntityFacade;
		this.xml = xml;
		xmlOut = new XMLOutputter(Format.getCompactFormat());
	}
	
	/**
	 * The null check comes before the cache, so a null xml throws even if data was cached earlier.
	 * eventoCTe and infEvento must be direct children, evCancCTe may sit at any depth under
	 * infEvento, and the response infEvento is searched anywhere in the document.
	 */
	private DadosXMLCancelamento getDadosXMLCancelamento() throws Exception{
		if(xml == null){
			throw new Exception("Não foi possível obter os dados do XML de Cancelamento de CT-e");
		}

		if(dadosXMLCancelamento != null){
			return dadosXMLCancelamento;
		}

		Element eventoCTe = XMLUtils.SimpleXPath.selectSingleNode(xml, "eventoCTe");
		if(eventoCTe == null){
			throw new Exception("Não foi possível localizar a tag 'eventoCTe'");
		}
		
		Element infEvento = XMLUtils.SimpleXPath.selectSingleNode(eventoCTe, "infEvento");
		if(infEvento == null){
			throw new Exception("Não foi possível localizar a tag 'infEvento'");
		}
		
		Element evCancCTe = XMLUtils.SimpleXPath.selectSingleNode(infEvento, ".//evCancCTe");
		if(evCancCTe == null){
			throw new Exception("Não foi possível localizar a tag 'evCancCTe'");
		}
		
		Element infEventoRet = XMLUtils.SimpleXPath.selectSingleNode(xml, ".//retEventoCTe/infEvento");
		if(infEventoRet == null){
			throw new Exception("Não foi possível localizar a tag 'retEventoCTe/infEvento'");
		}
		
		dadosXMLCancelamento = new DadosXMLCancelamento();
		// CNPJ and key come from the request's infEvento; protocol number and registration time
		// come from the response's infEvento.
		dadosXMLCancelamento.cnpj = getElementText(infEvento, "CNPJ");
		dadosXMLCancelamento.chave = getElementText(infEvento, "chCTe");
		dadosXMLCancelamento.motivo = getElementText(evCancCTe, "xJust");
		dadosXMLCancelamento.protocolo = getElementText(infEventoRet, "nProt");
		dadosXMLCancelamento.dtProtocolo = new Timestamp(TimeUtils.toDate(getElementText(infEventoRet, "dhRegEvento"), "yyyy-MM-dd'T'HH:mm:ss"));

		return dadosXMLCancelamento;
	}

	/**
	 * Fills the record's fields only when exactly one note matches; qtdCTeEncontrados separates
	 * the no-match, one-match and many-match cases. For example, two notes sharing the key give a
	 * count of 2 with every field null, which callers treat as divergence. A count of 0 is cached
	 * too, so this instance never queries again.
	 */
	private DadosCTeSistema buscarNotaCTe() throws Exception{

		if(dadosCTeSistema != null){
			return dadosCTeSistema;
		}

		dadosCTeSistema = new DadosCTeSistema();
		Collection<DynamicVO> notasCTeVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota", "this.CHAVECTE = ?", new Object[] { getDadosXMLCancelamento().getChave() }));
		
		if (notasCTeVO != null && !notasCTeVO.isEmpty()){
			if (notasCTeVO.size() == 1) {
				DynamicVO notaVO = notasCTeVO.iterator().next();
				dadosCTeSistema.nunota = notaVO.asBigDecimal("NUNOTA");
				dadosCTeSistema.numCTe = notaVO.asBigDecimal("NUMNOTA");
				dadosCTeSistema.chave = notaVO.asString("CHAVECTE");
				dadosCTeSistema.dtNegociacao = notaVO.asTimestamp("DTNEG");
				dadosCTeSistema.codParcTomador = notaVO.asBigDecimal("CODPARC");
				dadosCTeSistema.codParcRemetente = notaVO.asBigDecimal("CODPARCREMETENTE");
				// Columns map as they stand: the redespacho column feeds codParcRebedor and the
				// consignatario column feeds codParcExpedidor, which criaXMLConfig publishes as
				// codParcRecebedor and codParcExpedidor.
				dadosCTeSistema.codParcRebedor = notaVO.asBigDecimal("CODPARCREDESPACHO");
				dadosCTeSistema.codParcExpedidor = notaVO.asBigDecimal("CODPARCCONSIGNATARIO");
				dadosCTeSistema.codParcDestinatario = notaVO.asBigDecimal("CODPARCDEST");
				// The OrZero readers keep valor and codemp non-null; the other numeric fields may
				// stay null.
				dadosCTeSistema.valor = notaVO.asBigDecimalOrZero("VLRNOTA");
				dadosCTeSistema.codemp = notaVO.asBigDecimalOrZero("CODEMP");
				dadosCTeSistema.serieNota = notaVO.asString("SERIENOTA");
				dadosCTeSistema.codMaq = notaVO.asBigDecimal("CODMAQ");
			}
			
			dadosCTeSistema.qtdCTeEncontrados = notasCTeVO.size();
		} else {
			dadosCTeSistema.qtdCTeEncontrados = 0;
		}

		return dadosCTeSistema;
	}

	/**
	 * Builds validacoes/cancelamentoCTe, holding one dadosXMLCancelamento element with the values
	 * read from the XML and one dadosCTeSistema element with the matched note. It reuses both
	 * caches, so calling it after buscarNotaCTe runs no extra query.
	 */
	private Element criaXMLConfig() throws Exception{
		Element xmlConfig = new Element("validacoes");
		Element cancelamentoCTe = new Element("cancelamentoCTe");
		Element dadosXMLCancelamento = null;
		Element dadosCTe = null;
		
		dadosXMLCancelamento = new Element("dadosXMLCancelamento");
		dadosXMLCancelamento.setAttribute("chave", getDadosXMLCancelamento().getChave());
		dadosXMLCancelamento.setAttribute("motivo", getDadosXMLCancelamento().getMotivo());
		dadosXMLCancelamento.setAttribute("protocolo", getDadosXMLCancelamento().getProtocolo());
		
		if (getDadosXMLCancelamento().getDtProtocolo() != null){
			dadosXMLCancelamento.setAttribute("dtProtocolo", ddMMyyyHHmm.format(getDadosXMLCancelamento().getDtProtocolo()));
		}

		cancelamentoCTe.addContent(dadosXMLCancelamento);
		DadosCTeSistema dadosCTeSistema = buscarNotaCTe();
		dadosCTe = new Element("dadosCTeSistema");

		// Note attributes are written only for a single match, and null numbers become "0" through
		// getValueOrZero. With zero or several matches, the element carries only the count.
		if (dadosCTeSistema.qtdCTeEncontrados == 1) {
			dadosCTe.setAttribute("nuNota", BigDecimalUtil.getValueOrZero(dadosCTeSistema.getNunota()).toString());
			dadosCTe.setAttribute("numCTe", BigDecimalUtil.getValueOrZero(dadosCTeSistema.getNumCTe()).toString());
			dadosCTe.setAttribute("chave", dadosCTeSistema.getChave());

			dadosCTe.setAttribute("codParcDestinatario", BigDecimalUtil.getValueOrZero(dadosCTeSistema.getCodParcDestinatario()).toString());
			dadosCTe.setAttribute("codParcExpedidor", BigDecimalUtil.getValueOrZero(dadosCTeSistema.getCodParcExpedidor()).toString());
			dadosCTe.setAttribute("codParcRecebedor", BigDecimalUtil.getValueOrZero(dadosCTeSistema.getCodParcRebedor()).toString());
			dadosCTe.setAttribute("codParcRemetente", BigDecimalUtil.getValueOrZero(dadosCTeSistema.getCodParcRemetente()).toString());
			dadosCTe.setAttribute("codParcTomador", BigDecimalUtil.getValueOrZero(dadosCTeSistema.getCodParcTomador()).toString());

			dadosCTe.setAttribute("valor", BigDecimalUtil.getValueOrZero(dadosCTeSistema.getValor()).toString());
			dadosCTe.setAttribute("codEmp", BigDecimalUtil.getValueOrZero(dadosCTeSistema.getCodemp()).toString());
			dadosCTe.setAttribute("serie", dadosCTeSistema.getSerieNota());
			dadosCTe.setAttribute("codMaq", BigDecimalUtil.getValueOrZero(dadosCTeSistema.getCodMaq()).toString());
			
			if (dadosCTeSistema.getDtNegociacao() != null){
				dadosCTe.setAttribute("dtNegociacao", ddMMyyy.format(dadosCTeSistema.getDtNegociacao()));
			}
		}
		
		// Always written, so a key with no matching note yields qtdCTeEncontrados="0".
		dadosCTe.setAttribute("qtdCTeEncontrados", String.valueOf(dadosCTeSistema.getQtdCTeEncontrados()));
		cancelamentoCTe.addContent(dadosCTe);
		
		xmlConfig.addContent(cancelamentoCTe);
		return xmlConfig;
	}

	/**
	 * The xml parameter is the raw text to store and shadows the field; the key and dates come
	 * from the Element given to the constructor. The new key is read back from the same value
	 * object after createEntity.
	 */
	public BigDecimal salvarArquivo(String nomeArquivo, String xml, BigDecimal userID) throws Exception{

		PersistentLocalEntity persistentXmlNota = null;
		DynamicVO importacaoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ImportacaoXMLNotas");
		importacaoVO.setProperty("NOMEARQUIVO", nomeArquivo);
		importacaoVO.setProperty("CHAVEACESSO", getDadosXMLCancelamento().chave);
		importacaoVO.setProperty("XML", xml.toCharArray());
		importacaoVO.setProperty("DHIMPORT", TimeUtils.getNow());
		importacaoVO.setProperty("STATUS", BigDecimal.valueOf(STATUS_PENDENTE));
		importacaoVO.setProperty("CODUSUIMP", userID);
		importacaoVO.setProperty("TIPO", CANCELAMENTO_CTE);
		importacaoVO.setProperty("TIPIMPCTE", CTE);
		// DHEMISS receives the event registration time from the response, not an issue date of the
		// note.
		importacaoVO.setProperty("DHEMISS", getDadosXMLCancelamento().dtProtocolo);
		
		DadosCTeSistema dadosCTeSistema = buscarNotaCTe();
		// Without exactly one match, status 4 replaces the pending status set above, but the row
		// is still created so processar can try the link again.
		if (dadosCTeSistema.qtdCTeEncontrados == 1){
			importacaoVO.setProperty("NUNOTA", dadosCTeSistema.nunota);
			importacaoVO.setProperty("NUMNOTA", dadosCTeSistema.numCTe);
			importacaoVO.setProperty("CODPARC", dadosCTeSistema.codParcTomador);
			importacaoVO.setProperty("VLRNOTA", dadosCTeSistema.valor);
		} else {
			importacaoVO.setProperty("STATUS", BigDecimal.valueOf(STATUS_DIVERGENCIA));
		}
		
		// CONFIG is built after the link step, so it records the same match count and note data
		// that were just applied to the row.
		importacaoVO.setProperty("CONFIG", xmlOut.outputString(criaXMLConfig()).toCharArray());
		persistentXmlNota = dwfEntityFacade.createEntity("ImportacaoXMLNotas", (EntityVO) importacaoVO);
		persistentXmlNota.setValueObject((EntityVO) importacaoVO);

		return importacaoVO.asBigDecimal("NUARQUIVO");
	}

	/**
	 * Returns true when the file ends in divergence. It starts as true, so a row that still has no
	 * note after the retry returns true without any cancellation.
	 */
	public boolean processar(BigDecimal codUsuLogado, final BigDecimal nuArquivo) throws Exception{
		boolean possuiDivergencia = true;

		PersistentLocalEntity impXMLNotaEntity = dwfEntityFacade.findEntityByPrimaryKey("ImportacaoXMLNotas",nuArquivo);
		DynamicVO importacaoXMLNotaVO = (DynamicVO)impXMLNotaEntity.getValueObject();
		BigDecimal nuNota = importacaoXMLNotaVO.asBigDecimal("NUNOTA");
		
		// The field must hold the stored document before the relink below, because the lookup
		// reads its key from it; this only takes effect if the caches are still empty.
		Document doc = XMLUtils.buildDocumentFromString(new String(importacaoXMLNotaVO.asClob("XML")));
		xml = doc.getRootElement();
		
		// A null or zero NUNOTA means no note was linked at save time, so the lookup is retried
		// against the current notes.
		if (BigDecimalUtil.getValueOrZero(nuNota).intValue() == 0){
			atualizaImportacaoXMLNota(impXMLNotaEntity);
			// Re-read after the relink so the check below sees any NUNOTA it set.
			importacaoXMLNotaVO = (DynamicVO)impXMLNotaEntity.getValueObject();
		}
		
		if (importacaoXMLNotaVO.asBigDecimalOrZero("NUNOTA").intValue() > 0){
			possuiDivergencia = processarCancelamentoCTe(nuArquivo, codUsuLogado);
		}
		
		return possuiDivergencia;
	}

	/**
	 * Runs in its own transaction, before and apart from the cancellation. With one match it links
	 * the note and sets status back to 0; otherwise it sets 4. CONFIG is rebuilt in both cases.
	 */
	private void atualizaImportacaoXMLNota(final PersistentLocalEntity impXMLNotaEntity) throws Exception {

		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {

					DynamicVO importacaoXMLNotaVO = (DynamicVO)impXMLNotaEntity.getValueObject();
					DadosCTeSistema dadosCTeSistema =  buscarNotaCTe();
	
					if (dadosCTeSistema.qtdCTeEncontrados == 1){
						importacaoXMLNotaVO.setProperty("NUNOTA", dadosCTeSistema.nunota);
						importacaoXMLNotaVO.setProperty("NUMNOTA", dadosCTeSistema.numCTe);
						importacaoXMLNotaVO.setProperty("CODPARC", dadosCTeSistema.codParcTomador);
						importacaoXMLNotaVO.setProperty("VLRNOTA", dadosCTeSistema.valor);
						importacaoXMLNotaVO.setProperty("STATUS", BigDecimal.valueOf(STATUS_PENDENTE));
					} else {
						importacaoXMLNotaVO.setProperty("STATUS", BigDecimal.valueOf(STATUS_DIVERGENCIA));
					}
					
					importacaoXMLNotaVO.setProperty("CONFIG", xmlOut.outputString(criaXMLConfig()).toCharArray());
					impXMLNotaEntity.setValueObject((EntityVO)importacaoXMLNotaVO);
				}
			});
			
		} finally {
			JapeSession.close(hnd);
		}

	}
	

	/**
	 * Returns false when the whole block completes. Any exception from it is printed, recorded on
	 * the row in a separate transaction and turned into a true result instead of being rethrown.
	 */
	private boolean processarCancelamentoCTe(final BigDecimal nuArquivo, final BigDecimal codUsuLogado) throws Exception{
		boolean possuiDivergencia = false;
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {

					// Reloads the row inside this transaction rather than using the entity that
					// processar read.
					PersistentLocalEntity impXMLNotaEntity = dwfEntityFacade.findEntityByPrimaryKey("ImportacaoXMLNotas",nuArquivo);
					DynamicVO importacaoXMLNotaVO = (DynamicVO)impXMLNotaEntity.getValueObject();
					BigDecimal nuNota = importacaoXMLNotaVO.asBigDecimalOrZero("NUNOTA");
					
					// Parses the stored XML into a local xml that shadows the field; the
					// justification passed to the cancellation is the first xJust found anywhere
					// in it.
					Document configDoc = XMLUtils.buildDocumentFromString(new String(importacaoXMLNotaVO.asClob("XML")));
					Element xml = configDoc.getRootElement();
					
					ArrayList<BigDecimal> numNotasCancelar = new ArrayList<BigDecimal>();
					numNotasCancelar.add(nuNota);

					CentralCabecalhoNota centralCabecalhoNota = new CentralCabecalhoNota();
					CentralCabecalhoNota.CancelamentoNotaCtx cancelNotaCtx = new CentralCabecalhoNota.CancelamentoNotaCtx(codUsuLogado, getElementText(xml, ".//xJust"));

					DadosXMLCancelamento dadosXMLCancelamento = getDadosXMLCancelamento();
					ServicosNFeHelper.ResultadoCancelamentoNFe resultadoCancelNFe = new ServicosNFeHelper.ResultadoCancelamentoNFe();
					resultadoCancelNFe.setNroProtocolo(dadosXMLCancelamento.getProtocolo());
					resultadoCancelNFe.setDhRecbtoNota(dadosXMLCancelamento.getDtProtocolo());

					cancelNotaCtx.resultadoCancelNFe = resultadoCancelNFe;

					// Both session flags are set to "S" just before cancelamentoCTePeloXML runs
					// and to "N" after it returns, so code run by that call can tell it comes from
					// this import.
					JapeSession.putProperty("br.com.meldaria.mgecom.centralnotas.NotaSendoCancelada", "S");
					JapeSession.putProperty("br.com.meldaria.mgecom.portalImportacao.cancelamentoCTe", "S");

					centralCabecalhoNota.cancelamentoCTePeloXML(nuNota, cancelNotaCtx);

					//RESETANDO PROPRIEDADE
					JapeSession.putProperty("br.com.meldaria.mgecom.centralnotas.NotaSendoCancelada", "N");
					JapeSession.putProperty("br.com.meldaria.mgecom.portalImportacao.cancelamentoCTe", "N");

					// After the cancellation returns, the row is marked imported with the
					// processing user. The event record and the file update then run in the same
					// block.
					importacaoXMLNotaVO.setProperty("STATUS", BigDecimal.valueOf(STATUS_IMPORTADO));
					importacaoXMLNotaVO.setProperty("CODUSUPROC", codUsuLogado);
					impXMLNotaEntity.setValueObject((EntityVO)importacaoXMLNotaVO);

					criarEventoCancelamentoCTe(xml, nuNota, codUsuLogado);
					atualizarArquivoCTE(xml, nuNota);
				}
			});

		} catch(Exception e){
			e.printStackTrace();
			registroErroProcessamentoCancelamentoCTe(nuArquivo, e.getMessage());
			possuiDivergencia = true;
		}finally {
			JapeSession.close(hnd);
		}

		return possuiDivergencia;
	}

	/**
	 * Sets status 4 and, when CONFIG has a dadosCTeSistema element, adds
	 * erroProcessarCancelamento="true" and the message in a msgErro child. An existing msgErro is
	 * reused, so a later failure replaces the earlier text. Without that element, only the status
	 * changes.
	 */
	private void registroErroProcessamentoCancelamentoCTe(final BigDecimal nuArquivo, final String msgErro) throws Exception{

		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					Document configDoc = null;
					Element configElement = null;
					DynamicVO importacaoXMLNotaVO = null;
					PersistentLocalEntity impXMLNotaEntity = dwfEntityFacade.findEntityByPrimaryKey("ImportacaoXMLNotas",nuArquivo);
					importacaoXMLNotaVO = (DynamicVO)impXMLNotaEntity.getValueObject();

					importacaoXMLNotaVO.setProperty("STATUS", BigDecimal.valueOf(STATUS_DIVERGENCIA));

					configDoc = XMLUtils.buildDocumentFromString(new String(importacaoXMLNotaVO.asClob("CONFIG")));
					configElement = configDoc.getRootElement();
					Element dadosCTESistemaElement = XMLUtils.SimpleXPath.selectSingleNode(configElement, ".//dadosCTeSistema");

					if (dadosCTESistemaElement != null && !"S".equals(dadosCTESistemaElement.getAttribute("erroProcessarCancelamento"))){
						dadosCTESistemaElement.setAttribute("erroProcessarCancelamento", "true");

						Element erro = XMLUtils.SimpleXPath.selectSingleNode(dadosCTESistemaElement, "msgErro");
						if (erro == null){
							erro = new Element("msgErro");
							dadosCTESistemaElement.addContent(erro);
						}
						
						erro.setText(msgErro);
						importacaoXMLNotaVO.setProperty("CONFIG", xmlOut.outputString(configElement).toCharArray());
					}

					impXMLNotaEntity.setValueObject((EntityVO)importacaoXMLNotaVO);

				}
			});
		}finally {
			JapeSession.close(hnd);
		}

	}

	/**
	 * Event fields come from retEventoCTe and evCancCTe found at any depth; numeric fields go
	 * through getElementBigDecimal. The full document is stored in the event's XML column.
	 */
	private void criarEventoCancelamentoCTe(Element xml, final BigDecimal nuNota, final BigDecimal codUsuLogado) throws Exception{

		PersistentLocalEntity persistentEventoCTe = null;
		Element retEventoCTe = XMLUtils.SimpleXPath.selectSingleNode(xml, ".//retEventoCTe");
		Element evCancCTe = XMLUtils.SimpleXPath.selectSingleNode(xml, ".//evCancCTe");
		DynamicVO eventoCTeVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("EventoCTe");
		
		eventoCTeVO.setProperty("NUNOTA", nuNota);
		eventoCTeVO.setProperty("CODEVE", getElementBigDecimal(retEventoCTe, ".//tpEvento"));
		eventoCTeVO.setProperty("SEQEVE", getElementBigDecimal(retEventoCTe, ".//nSeqEvento"));
		eventoCTeVO.setProperty("DESCEVE", getElementText(retEventoCTe, ".//xEvento"));
		eventoCTeVO.setProperty("NRORECIBO", getElementText(retEventoCTe, ".//nProt"));
		// Same registration timestamp that getDadosXMLCancelamento stores as dtProtocolo.
		eventoCTeVO.setProperty("DHRECIBO", new Timestamp(TimeUtils.toDate(getElementText(retEventoCTe, ".//dhRegEvento"), "yyyy-MM-dd'T'HH:mm:ss")));
		eventoCTeVO.setProperty("CODSTATUS", getElementBigDecimal(retEventoCTe, ".//cStat"));
		eventoCTeVO.setProperty("JUSTEVE", getElementText(evCancCTe, ".//xJust"));
		eventoCTeVO.setProperty("CODUSU", codUsuLogado);
		eventoCTeVO.setProperty("XML", xmlOut.outputString(xml).toCharArray());
		
		persistentEventoCTe = dwfEntityFacade.createEntity("EventoCTe", (EntityVO) eventoCTeVO);
		persistentEventoCTe.setValueObject((EntityVO) eventoCTeVO);
	}

	/**
	 * The ArquivoCTe row is keyed by the note number. It receives the request element, the
	 * response element and the whole document in three separate columns.
	 */
	private void atualizarArquivoCTE(Element xml, final BigDecimal nuNota) throws Exception{
		PersistentLocalEntity persistentArquivoCTe = null;
		persistentArquivoCTe = dwfEntityFacade.findEntityByPrimaryKey("ArquivoCTe", nuNota);
		
		Element eventoCTe = XMLUtils.SimpleXPath.selectSingleNode(xml, ".//eventoCTe");
		Element retEventoCTe = XMLUtils.SimpleXPath.selectSingleNode(xml, ".//retEventoCTe");
		DynamicVO arquivoCTeVO = (DynamicVO)persistentArquivoCTe.getValueObject();
		
		arquivoCTeVO.setProperty("XMLCANC", xmlOut.outputString(eventoCTe).toCharArray());
		arquivoCTeVO.setProperty("XMLPROTCANC", xmlOut.outputString(retEventoCTe).toCharArray());
		arquivoCTeVO.setProperty("XMLENVCLICANC", xmlOut.outputString(xml).toCharArray());
		
		
		persistentArquivoCTe.setValueObject((EntityVO) arquivoCTeVO);
	}

	/**
	 * Returns null when getNodeText finds no text. Otherwise the text must be a plain decimal:
	 * "135" becomes 135, while text such as "abc" makes the BigDecimal constructor throw
	 * NumberFormatException.
	 */
	private BigDecimal getElementBigDecimal(final Element base, final String path) throws Exception
    {
        String result = XMLUtils.SimpleXPath.getNodeText(base, path);

        if (result == null)
        {
            return null;
        }

        return new BigDecimal(result);
    }

    /**
     * Paths starting with ".//" search all descendants of base, while a plain name such as "CNPJ"
     * is looked up among its direct children.
     */
    private String getElementText(final Element base, final String path) throws Exception
    {
        return XMLUtils.SimpleXPath.getNodeText(base, path);
    }
}
