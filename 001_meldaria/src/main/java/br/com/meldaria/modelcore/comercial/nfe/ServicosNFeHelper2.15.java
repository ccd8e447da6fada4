package br.com.meldaria.modelcore.comercial.nfe;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.labs.homologacao.RegistroBaseHelper;
import br.com.meldaria.nfe.NFeServiceReturn;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

public class ServicosNFeHelper2 extends DocumentoEletronicoHelper {

  public static interface EventosNFe {

	public static final BigDecimal CARTA_CORREACAO = new BigDecimal("110110");
	public static final BigDecimal CANCELAMENTO = new BigDecimal("110111");
	public static final BigDecimal EPEC = new BigDecimal("110140");

  }

  private abstract class EventoNFe {
	protected Empresa empresa;

	public void enviar(BigDecimal nuNota, String texto) throws Exception {
	  try {
		hnd = JapeSession.open();
		// The text is normalized once here. The XML and the stored event both get the replaced
		// version.
		texto = ComercialNFEUtils.trocaCaracterPorEspaco(texto);
		DynamicVO cabVo = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
		DynamicVO empresaVo = (DynamicVO) cabVo.getProperty("Empresa");
		empresa = new Empresa(empresaVo);
		// The company environment is checked before any lot or event is written.
		RegistroBaseHelper.verificarAmbienteEmpresaRegistro(empresa.codigo, empresa.ambiente);
		this.nuNota = nuNota;
		chaveNfe = cabVo.asString("CHAVENFE");
		String protocoloNfe = cabVo.asString("NUMPROTOC");
		Element eventoElem;
		Element loteElem;
		int statusSefazSvc = 0;
		int codModDoc = cabVo.asInt("TipoOperacao.CODMODDOC");
		// The note was issued under the state's SVC contingency. Late cancellations and correction
		// letters are still sent through SEFAZ with the note's series; every other event follows
		// the SVC status.
		if (cabVo.asInt("TPEMISNFE") == SvcPorUf.buscaSvcPorUf(empresa.uf)) {
		  boolean ehCancelamento = EventosNFe.CANCELAMENTO.equals(getCodigoEvento());
		  boolean ehCartaCorrecao = EventosNFe.CARTA_CORREACAO.equals(getCodigoEvento());
		  boolean ehCancelamentoForaDoPrazo = false;
		  if (ehCancelamento) {
			// Hours elapsed since the protocol timestamp, or since DTNEG when DHPROTOC is null.
			BigDecimal qtdHorasNeg = new BigDecimal(TimeUtils.getDifferenceInHour(new Timestamp(System.currentTimeMillis()),
				cabVo.asTimestamp("DHPROTOC") == null ? cabVo.asTimestamp("DTNEG") : cabVo.asTimestamp("DHPROTOC")));
			BigDecimal prazoRegCancelamento = cabVo.asBigDecimalOrZero("Empresa.EmpresaFinanceiro.PRZREGCANNOTA");
			BigDecimal prazoTolCancelamento = cabVo.asBigDecimalOrZero("Empresa.EmpresaFinanceiro.PRZTOLCANNOTA");
			// Out of time only when both the regular and the tolerance limits are exceeded. With
			// 24 and 168 configured, 30 hours is still in time. Limits left empty count as zero,
			// so any positive elapsed hour exceeds them.
			if (qtdHorasNeg.doubleValue() > prazoRegCancelamento.doubleValue()
				&& qtdHorasNeg.doubleValue() > prazoTolCancelamento.doubleValue())
			  ehCancelamentoForaDoPrazo = true;
		  }
		  if (ehCancelamentoForaDoPrazo || ehCartaCorrecao) {
			statusSefazSvc = getStatusSEFAZ(empresa, codModDoc);
			determinaOpcaoServicoEnvio(statusSefazSvc, cabVo.asString("SERIENOTA"), codModDoc);
		  } else {
			statusSefazSvc = getStatusSVC(empresa, codModDoc);
			determinaOpcaoServicoEnvio(statusSefazSvc, null, codModDoc);
		  }
		} else {
		  statusSefazSvc = getStatusSEFAZ(empresa, codModDoc);
		  determinaOpcaoServicoEnvio(statusSefazSvc, cabVo.asString("SERIENOTA"), codModDoc);
		}
		// This first XML and signature are built before the lot and sequence exist. The Id and
		// nSeqEvento are filled in later, and the document is signed again; only that second
		// signature is sent.
		eventoElem = gerarXmlEnvioEvento(texto, protocoloNfe);
		Map<String, String> param = buildParams(empresa);
		param.put("opcaoEnvio", this.opcaoEnvio);
		addCustomParams(param, codModDoc, empresa.versaoNFe);
		param.put("versaoQrCode", empresa.versaoQrCode);
		// JDOM allows an element only one parent, so it must be detached before it becomes the
		// root of a new Document. It is detached again for the second pass.
		Document xml = new Document((Element) eventoElem.detach());
		String strXml = XMLUtils.documentToString(xml, "UTF-8");
		xml = XMLUtils.buildDocumentFromString(strXml);
		NFeServiceReturn nfeRet = assinarXmlEvento(xml, param);
		loteElem = XMLUtils.SimpleXPath.selectSingleNode(eventoElem, ".//idLote");
		// The lot number is reserved and persisted in its own transaction before the event record
		// is looked up or created.
		final BigDecimal idLote = ComercialUtils.pegaCodigoTGFNUM("NULOTE", "LoteNotaFiscalEletronica", "TGFLNF");
		hnd.execWithTX(new JapeSession.TXBlock() {
		  public void doWithTx() throws Exception {
			persistirLote(idLote);
		  }
		});
		// A retry reuses the latest event that was never processed, so it keeps the same sequence.
		DynamicVO eventoNFeVO = getEventoNFeVO(idLote, texto);
		BigDecimal seqEvento = eventoNFeVO.asBigDecimal("SEQEVENTO");
		loteElem.setText(idLote.toString());
		StringBuilder idBuf = new StringBuilder();
		// The Id is "ID", then the event code, the access key and the sequence through
		// stringZero(seqEvento, 2). For the correction letter with sequence 1 it starts "ID110110"
		// and continues with the key.
		idBuf.append("ID").append(getCodigoEvento()).append(chaveNfe).append(StringUtils.stringZero(seqEvento, 2));
		Element infEventoElem = XMLUtils.SimpleXPath.selectSingleNode(eventoElem, ".//evento/infEvento");
		infEventoElem.setAttribute("Id", idBuf.toString());
		Element nSeqEventoElem = XMLUtils.SimpleXPath.selectSingleNode(infEventoElem, ".//nSeqEvento");
		nSeqEventoElem.setText(seqEvento.toString());
		xml = new Document((Element) eventoElem.detach());
		strXml = XMLUtils.documentToString(xml, "UTF-8");
		xml = XMLUtils.buildDocumentFromString(strXml);
		nfeRet = assinarXmlEvento(xml, param);
		Document xmlSig = nfeRet.getXmlSigned();
		this.envEventoElem = XMLUtils.SimpleXPath.selectSingleNode(xmlSig.getRootElement(), ".//evento");
		salvaXmlEnvio();
		try {
		  nfeRet = nfeRecepcaoEvento(xmlSig, param);
		} catch (Exception e) {
		  // A null message gives a generic text instead of the event description.
		  String ocorrencia = (e.getMessage() == null) ? "Erro interno." : ("Erro no envio do evento " + getDescricaoEvento() + ": " + e.getMessage());
		  adicionaAcompanhamento(ocorrencia);
		  EventNfeException nfeE = (EventNfeException) SKError.registry(TSLevel.ERROR, "CORE_E04925", new EventNfeException(e.getMessage()));
		  // The new exception's cause is e's cause, not e itself.
		  nfeE.initCause(e.getCause());
		  throw nfeE;
		}
		try {
		  processaRetorno(nfeRet.getElement());
		} catch (Exception e) {
		  adicionaAcompanhamento(e.getMessage());
		  EventNfeException nfeE = (EventNfeException) SKError.registry(TSLevel.ERROR, "CORE_E04925", new EventNfeException(e.getMessage()));
		  nfeE.initCause(e.getCause());
		  throw nfeE;
		}
		salvaXmlAutorizacao();
		// The event is marked processed only after the return was handled and the authorization
		// XML was saved. Any earlier failure leaves it unprocessed for reuse.
		final PersistentLocalEntity persistentEventVo = dwfFacade.findEntityByPrimaryKey("EventoNotaFiscalEletronica",
			new Object[] { nuNota, getCodigoEvento(), seqEvento });
		DynamicVO vo = (DynamicVO) persistentEventVo.getValueObject();
		vo.setProperty("PROCESSADO", "S");
		hnd.execWithTX(new JapeSession.TXBlock() {
		  public void doWithTx() throws Exception {
			persistentEventVo.setValueObject((EntityVO) vo);
		  }
		});
	  } catch (Exception e) {
		// Every failure, including the EventNfeException above, is rethrown through
		// MGEModelException. The session opened above is always closed.
		MGEModelException.throwMe(e);
	  } finally {
		JapeSession.close(hnd);
	  }
	}

	protected Element envEventoElem;
	protected BigDecimal nuNota;
	protected String chaveNfe;
	protected String opcaoEnvio;
	protected JapeSession.SessionHandle hnd;
  }

  private class EventoCartaCorrecaoNFe extends EventoNFe {

	/**
	 * Sent verbatim as xCondUso in every correction letter.
	 */
	private final String CONDICAO_USO_CARTA_CORRECAO = "A Carta de Correcao e disciplinada pelo paragrafo 1o-A do art. 7o do Convenio S/N, de 15 de dezembro de 1970 e pode ser utilizada para regularizacao de erro ocorrido na emissao de documento fiscal, desde que o erro nao esteja relacionado com: I - as variaveis que determinam o valor do imposto tais como: base de calculo, aliquota, diferenca de preco, quantidade, valor da operacao ou da prestacao; II - a correcao de dados cadastrais que implique mudanca do remetente ou do destinatario; III - a data de emissao ou de saida.";
	private final String DESCRICAO_EVENTO = "Cartao de Correção";

	EventoCartaCorrecaoNFe() {
	  super();
	}

	EventoCartaCorrecaoNFe(RelatorioServicosNfe relatorioServicosNfe) {
	  super(relatorioServicosNfe);
	}

	protected String getMsgErroEnvioSEFAZ() {
	  return "Tentativa de envio de CCe para SCAN ou DPEC. A carta de correção só pode ser enviada para a Receita Federal (SEFAZ), no momento essa não se encontra em operação.";
	}

	protected Element getDetElemento(String texto, String protocoloNfe) throws Exception {
	  Element detEventoElem = new Element("detEvento");
	  detEventoElem.setAttribute("versao", "1.00");
	  XMLUtils.addContentElement(detEventoElem, "descEvento", "Carta de Correcao");
	  XMLUtils.addContentElement(detEventoElem, "xCorrecao", texto);
	  XMLUtils.addContentElement(detEventoElem, "xCondUso", this.CONDICAO_USO_CARTA_CORRECAO);
	  return detEventoElem;
	}

	public BigDecimal getCodigoEvento() {
	  return EventosNFe.CARTA_CORREACAO;
	}

	protected void salvaXmlEnvio() throws Exception {
	  super.salvaXmlEnvio("XMLENVCARTA");
	}

	/**
	 * Picks the highest SEQEVENTO for this note and event code. A new sequence is built when none
	 * exists or the latest is already processed.
	 */
	protected DynamicVO getEventoNFeVO(BigDecimal idLote, String texto) throws Exception {
	  StringBuffer whereUltEvento = new StringBuffer();
	  whereUltEvento.append(" this.NUNOTA = ? ");
	  whereUltEvento.append(" AND this.CODEVENTO = ? ");
	  whereUltEvento.append(
		  " AND this.SEQEVENTO = (SELECT MAX(ENFE.SEQEVENTO) FROM TGFENFE ENFE WHERE ENFE.NUNOTA = this.NUNOTA AND ENFE.CODEVENTO = this.CODEVENTO) ");
	  DynamicVO newEventoNFeVO = null;
	  Collection<?> eventos = dwfFacade.findByDynamicFinderAsVO(
		  new FinderWrapper("EventoNotaFiscalEletronica", whereUltEvento.toString(), new Object[] { this.nuNota, getCodigoEvento() }));
	  if (!eventos.isEmpty() && !"S".equals(((DynamicVO) eventos.iterator().next()).asString("PROCESSADO"))) {
		newEventoNFeVO = (DynamicVO) eventos.iterator().next();
	  } else {
		newEventoNFeVO = buildNewSequenciaEventoVO(idLote, texto);
	  }
	  return newEventoNFeVO;
	}

	protected void salvaXmlAutorizacao() throws Exception {
	  super.salvaXmlAutorizacao("XMLPROTAUTCARTA", "XMLENVCLICARTA");
	}

	protected String getDescricaoEvento() {
	  return "Cartao de Correção";
	}

	protected NFeServiceReturn assinarXmlEvento(Document xml, Map<String, String> param) throws Exception {
	  return SanNFe.validatorVersion().assinarXmlEventoCCe(xml, param);
	}

	protected NFeServiceReturn nfeRecepcaoEvento(Document xml, Map<String, String> param) throws Exception {
	  return SanNFe.validatorVersion().nfeRecepcaoEventoCCe(xml, param);
	}

	protected NFeServiceReturn validarXmlEpec(Document xml, Map<String, String> param) throws Exception {
	  return null;
	}

	protected void adicionaAcompanhamento(String ocorrencia) throws Exception {
	  criarNovoAcompanhamento(ocorrencia);
	}

	/**
	 * Only status 107 lets a correction letter go out, always with send option "1". Any other
	 * status raises CORE_E04926.
	 */
	protected void determinaOpcaoServicoEnvio(int statusSefaz, String serieNota, int codModDoc) throws Exception {
	  if (statusSefaz != 107)
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04926", new Exception(getMsgErroEnvioSEFAZ()));
	  this.opcaoEnvio = "1";
	}

	/**
	 * Any status reaching this method is treated as "lot processed but event not linked" and
	 * raised as an error.
	 */
	protected void verificaStatusRetorno(int codStatusProcEvento, String motivo, Element retEnvEventoElem) throws Exception {
	  throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04927", new Exception(String.format(
		  "Lote de evento para %s processado. Mas o evento não foi vinculado a NFe. Status de retorno: %d, motivo: %s.", new Object[] {
			  getDescricaoEvento(), Integer.valueOf(codStatusProcEvento), motivo })));
	}
  }
}
