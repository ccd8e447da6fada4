package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.nfe.NFeServiceReturn;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.ejb.FinderException;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

/**
 * Builds and sends CT-e events (correction letter and cancellation) through the shared
 * DocumentoEletronicoHelper flow.
 */
public class ServicosCTeHelper extends DocumentoEletronicoHelper {

	/**
	 * Event codes are compared as text through toString(), so they must stay plain integers with
	 * no scale or exponent.
	 */
	public static interface EventosCTe {
		public static final BigDecimal CARTA_CORREACAO = new BigDecimal("110110");
		public static final BigDecimal CANCELAMENTO = new BigDecimal("110111");
		
		// Contingência
		public static final BigDecimal EPEC = new BigDecimal("110113");
		
		//Multimodal
		public static final BigDecimal REGISTROS_MULTIMODAL = new BigDecimal("110160");
		
		//Guia de Transporte Válida
		public static final BigDecimal GUIA_TRANSP_VAL = new BigDecimal("110170");		
	}
	
	/**
	 * Returns the first procEventoCTe whose infEvento has tpEvento equal to the cancellation code,
	 * or whose xEvento contains "cancelamento" in any case. Returns null when none matches or the
	 * children are missing.
	 */
	private Element getProcEventoCTeCancelamentoElem(Element retConsSitCTe) {
		Namespace nameSpace = retConsSitCTe.getNamespace();
		Element retEvento = null;
		List<Element> procsEventoNFeElem = retConsSitCTe.getChildren("procEventoCTe", nameSpace);
		
		if (procsEventoNFeElem != null) {
			for (Element procEventoCTeElem : procsEventoNFeElem) {
				Element retEventoElem = procEventoCTeElem.getChild("retEventoCTe", nameSpace);
				
				if (retEventoElem != null) {
					Element infEventoElem = retEventoElem.getChild("infEvento", nameSpace);
					
					if (infEventoElem != null) {
						// Verifica se o elemento <tpEvento> contém o código de cancelamento.
						Element tpEventoElem = infEventoElem.getChild("tpEvento", nameSpace);
						// Exact match only, so a code with surrounding spaces falls through to the
						// xEvento check.
						if (tpEventoElem != null && tpEventoElem.getValue().equals(EventosCTe.CANCELAMENTO.toString())) {
							retEvento = procEventoCTeElem;
							break; 
						}
						
						// Caso não tenha em <tpEvento>, verifica na descrição.
						Element xEventoElem = infEventoElem.getChild("xEvento", nameSpace);
						if (xEventoElem != null && xEventoElem.getValue().toLowerCase().indexOf("cancelamento") >= 0) {
							retEvento = procEventoCTeElem;
							break;
						}
					}
				}
			}
		}
		return retEvento;
	}	
	
	/**
	 * Correction letter event. setCamposAlterados must be called before getDetElemento, because a
	 * null list fails on split.
	 */
	private class EventoCartaCorrecaoCTe extends EventoCTe {
		/**
		 * Sent verbatim as xCondUso in every correction letter.
		 */
		private final String CONDICAO_USO_CARTA_CORRECAO = "A Carta de Correcao e disciplinada pelo Art. 58-B do CONVENIO/SINIEF 06/89: Fica permitida a utilizacao de carta de correcao, para regularizacao de erro ocorrido na emissao de documentos fiscais relativos a prestacao de servico de transporte, desde que o erro nao esteja relacionado com: I - as variaveis que determinam o valor do imposto tais como: base de calculo, aliquota, diferenca de preco, quantidade, valor da prestacao;II - a correcao de dados cadastrais que implique mudanca do emitente, tomador, remetente ou do destinatario;III - a data de emissao ou de saida.";
		private final String DESCRICAO_EVENTO = "Carta de Correcao";
		private String camposAlterados;
		
		EventoCartaCorrecaoCTe() {
			super();
		}
		
		@Override
		protected String getMsgErroEnvioSEFAZ() {
			return "Tentativa de envio de CCe para SCAN ou DPEC. A carta de correção só pode ser enviada para a Receita Federal (SEFAZ), no momento essa não se encontra em operação.";
		}	
		
		@Override
		protected Element getDetElemento() throws Exception {
			Element detEventoElem = new Element("detEvento");
			detEventoElem.setAttribute("versaoEvento", CTeUtils.getVersaoTag(empresa.versaoCTe).toString());
			
			// Comma-separated list of paths. Each path is "-"-separated, and the last segment may
			// carry "=sequence", for example "a-grupo-campo=3".
			String[] alteracoes = camposAlterados.split(",");
			
			Element evCCeCTe = new Element("evCCeCTe");
			XMLUtils.addContentElement(evCCeCTe, "descEvento", DESCRICAO_EVENTO);
			
			for (String alteracao : alteracoes) {
				Element infCorrecao = new Element("infCorrecao");
				
				// Caminho separado por "-", opcionalmente com "=sequencia" no último campo
				String[] pathStructure = alteracao.split("-");
				// Every path needs at least two segments. With one, length - 2 is -1 and the index
				// throws.
				String grupoAlterado = pathStructure[pathStructure.length - 2];
				String campoAlterado = pathStructure[pathStructure.length - 1];
				// For "a-grupo-campo=3" this gives group "grupo", field "campo", sequence "3" and
				// XPath ".//a/grupo/campo".
				alteracao = alteracao.split("=")[0];
				String sequencia = null;
				
				if (campoAlterado.contains("=")) {
					String[] campoSeq = campoAlterado.split("=");
					campoAlterado = campoSeq[0];
					if (campoSeq.length > 1)
						sequencia = campoSeq[1];
				}
					
				String xPath = ".//" + alteracao.replaceAll("-", "/");
				Element infCte = XMLUtils.SimpleXPath.selectSingleNode(cteElement, ".//infCte");
				// The value sent is whatever cteElement currently holds at that path, so the
				// corrected value must already be in the document.
				Collection<Element> elementosAlterado = XMLUtils.SimpleXPath.selectNodes(infCte, xPath);
				for (Element elementoAlterado : elementosAlterado) {
					Element grupoElement = elementoAlterado.getParentElement();
					XMLUtils.SimpleXPath.selectSingleNode(infCte, ".//" + grupoAlterado);
					// A sequence only filters out groups whose "sequencia" attribute differs.
					// Groups with no such attribute are always kept.
					if (sequencia != null && XMLUtils.getAttributeAsString(grupoElement, "sequencia") != null && !sequencia.equals(XMLUtils.getAttributeAsString(grupoElement, "sequencia"))) {
						continue;
					}

					// Every matching element appends its triple to the same infCorrecao.
					XMLUtils.addContentElement(infCorrecao, "grupoAlterado", grupoAlterado);
					XMLUtils.addContentElement(infCorrecao, "campoAlterado", campoAlterado);
					XMLUtils.addContentElement(infCorrecao, "valorAlterado", XMLUtils.getContentAsString(elementoAlterado));
					if (sequencia != null)
						XMLUtils.addContentElement(infCorrecao, "nroItemAlterado", sequencia);
				}
				
				// Added even when the path matched nothing, which leaves the infCorrecao empty.
				evCCeCTe.addContent(infCorrecao);
			}
			XMLUtils.addContentElement(evCCeCTe, "xCondUso", CONDICAO_USO_CARTA_CORRECAO);
			
			detEventoElem.addContent(evCCeCTe);
			
			this.cteElement = null;
			return detEventoElem;
		}

		@Override
		public BigDecimal getCodigoEvento() {
			return EventosCTe.CARTA_CORREACAO;
		}

		@Override
		protected void salvaXmlEnvio() throws Exception {
			// The base save runs first. After that, a new CartaCorrecaoCTE row with the raw path
			// list and cteElement is created in its own transaction, once per call.
			super.salvaXmlEnvio("XMLENVCARTA");
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					DynamicVO vo = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("CartaCorrecaoCTE");
					vo.setProperty("NUNOTA", nuNota);
					vo.setProperty("PATHALT", camposAlterados);
					vo.setProperty("XMLCCE", XMLUtils.elementToString(cteElement).toCharArray());
					dwfFacade.createEntity("CartaCorrecaoCTE", (EntityVO) vo);
				}
			});
		}
		
		@Override
		protected DynamicVO getEventoCTeVO() throws Exception {
			// Reuses the first existing event row for this note and code. A new sequence is built
			// only when none exists.
			Collection<DynamicVO> eventosCTEVO = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("EventoCTe", "this.NUNOTA = ? AND this.CODEVE = ?", new Object[] {nuNota, getCodigoEvento()}));
			if (eventosCTEVO.isEmpty())
				return buildNewSequenciaEventoVO();
			return eventosCTEVO.iterator().next();
		}
		
		@Override
		protected void salvaXmlAutorizacao() throws Exception {
			super.salvaXmlAutorizacao("XMLENVCARTROTAUT", "XMLENVCARTENVCLI");
		}
		
		@Override
		protected String getDescricaoEvento() {
			return DESCRICAO_EVENTO;
		}

		@Override
		protected NFeServiceReturn assinarXmlEvento(Document xml, Map<String, String> param) throws Exception {
			return SanNFe.getInstance().cteAssinarXmlEvento(xml, param);
		}

		@Override
		protected NFeServiceReturn cteRecepcaoEvento(Document xml, Map<String, String> param) throws Exception {
			return SanNFe.getInstance().cteRecepcaoEvento(xml, param);
		}
		
		@Override
		protected void adicionaAcompanhamento(String ocorrencia) throws Exception {
			criarNovoAcompanhamento(ocorrencia);
		}

		@Override
		protected void determinaOpcaoServicoEnvio(int statusSefaz, String serieNota) throws Exception {
			// Any status other than 107 aborts with the "not in operation" message. Contingency
			// services are never chosen here.
			if (statusSefaz != 107)
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03995", new Exception(getMsgErroEnvioSEFAZ()));
			this.opcaoEnvio = "1";
		}

		@Override
		protected void verificaStatusRetorno(int codStatusProcEvento, String motivo) throws Exception {
			// Always fails. For a correction letter, reaching this check means the event was not
			// linked.
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03996", new Exception(String.format("Lote de evento para %s processado. Mas o evento não foi vinculado a CTe. Status de retorno: %d, motivo: %s.",
					getDescricaoEvento(), codStatusProcEvento, motivo)));
		}
		
		public void setCamposAlterados(String camposAlterados) {
			this.camposAlterados = camposAlterados;
		}
	}
	
	/**
	 * Cancellation event. The report is optional, and warnings go to it only when it is non-null.
	 */
	private class EventoCancelamentoCTe extends EventoCTe {
		private final String DESCRICAO_EVENTO = "Cancelamento";
		private ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosCTe;
		private Element retEventoElem;
		private Element envEventoElem;
		
		EventoCancelamentoCTe(ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosCTe, String justificativa) {
			super();
			this.relatorioServicosCTe = relatorioServicosCTe;
			this.justificativa = justificativa;
		}
		
		public ServicosNFeHelper2.RelatorioServicosNfe getRelatorioServicosCTe() {
			return relatorioServicosCTe;
		}
		
		@Override
		protected String getMsgErroEnvioSEFAZ() {
			return "Tentativa de envio de Evento de Cancelamento de CTe para SVC ou EPEC. O Evento de Cancelamento de CTe só pode ser enviado para a Receita Federal (SEFAZ), no momento esta não se encontra em operação.";
		}	
		
		@Override
		protected Element getDetElemento() throws Exception {
			Element detEventoElem = new Element("detEvento");
			detEventoElem.setAttribute("versaoEvento", CTeUtils.getVersaoTag(empresa.versaoCTe).toString());
			
			Element evCancCTe = new Element("evCancCTe");
			XMLUtils.addContentElement(evCancCTe, "descEvento", DESCRICAO_EVENTO);
			XMLUtils.addContentElement(evCancCTe, "nProt", protocoloCTe);
			XMLUtils.addContentElement(evCancCTe, "xJust", justificativa);
			detEventoElem.addContent(evCancCTe);
			
			return detEventoElem;
		}
		
		@Override
		public BigDecimal getCodigoEvento() {
			return EventosCTe.CANCELAMENTO;
		}

		@Override
		protected void salvaXmlEnvio() throws Exception {
			super.salvaXmlEnvio("XMLCANC");
		}
		
		@Override
		protected DynamicVO getEventoCTeVO() throws Exception {
			Collection<DynamicVO> eventosCTEVO = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("EventoCTe", "this.NUNOTA = ? AND this.CODEVE = ?", new Object[] {nuNota, getCodigoEvento()}));
			if (eventosCTEVO.isEmpty())
				return buildNewSequenciaEventoVO();
			return eventosCTEVO.iterator().next();
		}		
		
		@Override
		protected void salvaXmlAutorizacao() throws Exception {
			super.salvaXmlAutorizacao("XMLPROTCANC", "XMLENVCLICANC");
		}
		
		@Override
		protected String getDescricaoEvento() {
			return DESCRICAO_EVENTO;
		}

		@Override
		protected NFeServiceReturn assinarXmlEvento(Document xml, Map<String, String> param) throws Exception {
			return SanNFe.getInstance().cteAssinarXmlEvento(xml, param);
		}

		@Override
		protected NFeServiceReturn cteRecepcaoEvento(Document xml, Map<String, String> param) throws Exception {
			return SanNFe.getInstance().cteRecepcaoEvento(xml, param);
		}
		
		@Override
		protected void adicionaAcompanhamento(String ocorrencia) throws Exception {
			try {
				// Updates the single follow-up row with sequence 1 in its own transaction. Only a
				// FinderException falls back to creating a new one.
				final PersistentLocalEntity acompEventoNFeEntity = dwfFacade.findEntityByPrimaryKey("AcompanhamentoEvento", new Object[] {nuNota, getCodigoEvento(), BigDecimal.ONE});
				final DynamicVO updAcompEventoNFeVO = (DynamicVO) acompEventoNFeEntity.getValueObject();
				updAcompEventoNFeVO.setProperty("DHOCOR", TimeUtils.getNow());
				updAcompEventoNFeVO.setProperty("OCORRENCIA", ocorrencia.toCharArray());
				
				 hnd.execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						acompEventoNFeEntity.setValueObject((EntityVO) updAcompEventoNFeVO);
					}
				});
			} catch (FinderException e) {
				criarNovoAcompanhamento(ocorrencia);
			}
			
			// The warning reaches the report whether the row was updated or created.
			if (getRelatorioServicosCTe() != null) {
				getRelatorioServicosCTe().addAviso(nuNota, ocorrencia);
			}
		}
		
		@Override
		protected void verificaStatusRetorno(int codStatusProcEvento, String motivo) throws Exception {
			String msgErroEventoNaoVinculado = String.format("Lote de evento para %s processado. Mas o evento não foi vinculado a CTe. Status de retorno: %d, motivo: %s.",
					getDescricaoEvento(), codStatusProcEvento, motivo);
			String msgErroEspecifico = "\nErro na consulta da situação de cancelamento por evento da nota: %s";
			
			switch (codStatusProcEvento) {
			// Accepted out of time: only a warning is recorded. No query is made and nothing is
			// saved.
			case 155: { // Cancelamento homologado fora de prazo.
				if (getRelatorioServicosCTe() != null) {
					getRelatorioServicosCTe().addAviso(nuNota, motivo);
				}
				break;
			}
			case 135: // Evento registrado e vinculado a CTe.
			// For these statuses the cancellation is confirmed by querying the CT-e situation by
			// key instead of trusting the batch return.
			case 218:
			case 420:
			case 573:
			case 631: {
				String xMotivo = null;
				Element retConsSitCTe;
				Element procEventoCTeElem;
				consultarStatusNotaPelaChave(empresa, nuNota);
				retConsSitCTe = respostaServico.getElement();
				procEventoCTeElem = getProcEventoCTeCancelamentoElem(retConsSitCTe);
				
				// Se o procEventoCTeElem for nulo.
				if (procEventoCTeElem == null) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03997",
							new Exception(msgErroEventoNaoVinculado + String.format(msgErroEspecifico, "Não foi retornado o elemento <procEventoCTe>.")));
				}
				
				// Consulta do evento de cancelamento na consulta.
				Element eventoElem = XMLUtils.SimpleXPath.selectSingleNode(procEventoCTeElem, ".//eventoCTe");
				if (eventoElem == null) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03998",
							new Exception(msgErroEventoNaoVinculado + String.format(msgErroEspecifico, "Não foi retornado o elemento <eventoCTe>.")));
				}
				
				Element retornoEventoElem = XMLUtils.SimpleXPath.selectSingleNode(procEventoCTeElem, ".//retEventoCTe");
				if (retornoEventoElem == null) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03999",
							new Exception(msgErroEventoNaoVinculado + String.format(msgErroEspecifico, "Não foi retornado o elemento <retEventoCTe>.")));
				}
				
				Element chCTeElem = XMLUtils.SimpleXPath.selectSingleNode(retornoEventoElem, ".//infEvento/chCTe");
				// The returned key must equal the key sent, character for character.
				if (chCTeElem == null|| !chCTeElem.getValue().equals(this.chaveCte)){					
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04000",
							new Exception(msgErroEventoNaoVinculado + String.format(msgErroEspecifico, "Não foi retornado o elemento <retEventoCTe><infEvento><chCTe> ou a chave recebida não corresponde a chave enviada.")));
				}

				Element cStatEventoElem = XMLUtils.SimpleXPath.selectSingleNode(retornoEventoElem, ".//infEvento/cStat");
				if (cStatEventoElem == null) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04001",
							new Exception(msgErroEventoNaoVinculado + String.format(msgErroEspecifico, "Não foi retornado o elemento <retEventoCTe><infEvento><cStat>.")));
				}
				
				// A non-numeric or padded cStat throws NumberFormatException here rather than an
				// SKError.
				int cStatusEvento = Integer.parseInt(cStatEventoElem.getText());
				// Only 135 and 155 are accepted inside the queried event, matching the statuses
				// handled above.
				if (cStatusEvento != 135 && cStatusEvento != 155) {
					Element xMotivoElem = XMLUtils.SimpleXPath.selectSingleNode(retornoEventoElem, ".//infEvento/xMotivo");
					xMotivo = (xMotivoElem == null) ? "Não foi retornado o elemento <retEventoCTe><infEvento><xMotivo>" : xMotivoElem.getText();
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04002", new Exception(msgErroEventoNaoVinculado + String.format(msgErroEspecifico, xMotivo)));
				} else {
					this.retEventoElem = retornoEventoElem;
					this.envEventoElem = eventoElem;
				}
				
				// Set before salvaXmlEnvio, so that the XMLCANC save runs with the eventoCTe
				// returned by the query in place.
				this.cteElement = this.envEventoElem;
				salvaXmlEnvio();
				break;
			}
			default:
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05660", new Exception(msgErroEventoNaoVinculado));
			}
		}
		
		@Override
		protected void determinaOpcaoServicoEnvio(int statusSefaz, String serieNota) throws Exception {
			// Unlike the correction letter, the status is not checked, and option "1" is always
			// used.
			this.opcaoEnvio = "1";
		}
		
		@Override
		protected DynamicVO buildNewSequenciaEventoVO() throws Exception {
			try {
				return (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("EventoCTe", new Object[] {nuNota, getCodigoEvento(), BigDecimal.ONE});
			} catch (FinderException e) {
				final DynamicVO newEventoCTeVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("EventoCTe");
				newEventoCTeVO.setProperty("NUNOTA", nuNota);
				newEventoCTeVO.setProperty("CODEVE", getCodigoEvento());
				
				hnd.execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						EntityFacadeFactory.getDWFFacade().createEntity("EventoCTe", (EntityVO) newEventoCTeVO);
					}
				});
				return newEventoCTeVO;
			}
		}
	}
	
}
