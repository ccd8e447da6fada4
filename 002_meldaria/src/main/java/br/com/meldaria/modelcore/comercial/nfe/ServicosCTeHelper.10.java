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
import com.meldaria.util.StringUtils;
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
 * Builds the CT-e events sent to SEFAZ. Each inner class supplies the event code, the detEvento
 * content, the columns the XML is saved under and how a return status is handled.
 */
public class ServicosCTeHelper extends DocumentoEletronicoHelper {	
	
	/**
	 * Returns the first procEventoCTe whose tpEvento equals the cancellation code, or whose
	 * xEvento contains "cancelamento" in any case. Returns null when none matches or the list is
	 * empty.
	 */
	private Element getProcEventoCTeCancelamentoElem(Element retConsSitCTe) {
		Namespace nameSpace = retConsSitCTe.getNamespace();
		Element procEventoCTeElem = null;
		
		List<Element> procsEventoNFeElem = retConsSitCTe.getChildren("procEventoCTe", nameSpace);
		if (procsEventoNFeElem != null) {
			for (Element _procEventoCTeElem : procsEventoNFeElem) {
				Element retEventoElem = _procEventoCTeElem.getChild("retEventoCTe", nameSpace);
				if (retEventoElem != null) {
					Element infEventoElem = retEventoElem.getChild("infEvento", nameSpace);
					if (infEventoElem != null) {
						Element tpEventoElem = infEventoElem.getChild("tpEvento", nameSpace);
						// Exact text comparison: CANCELAMENTO.toString() gives "110111", so a
						// padded or spaced tpEvento fails here and only the xEvento check can
						// still match.
						if (tpEventoElem != null && tpEventoElem.getValue().equals(EventosCTe.CANCELAMENTO.toString())) {
							procEventoCTeElem = _procEventoCTeElem;
							break;
						}
						Element xEventoElem = infEventoElem.getChild("xEvento", nameSpace);
						if (xEventoElem != null && xEventoElem.getValue().toLowerCase().indexOf("cancelamento") >= 0) {
							procEventoCTeElem = _procEventoCTeElem;
							break;
						}
					}
				}
			}
		}
		
		return procEventoCTeElem;
	}
	
	/**
	 * Event codes are BigDecimal but are compared with the XML by their toString form, so the
	 * scale must stay at zero.
	 */
	public interface EventosCTe {
		public static final BigDecimal CARTA_CORREACAO = new BigDecimal("110110");
		public static final BigDecimal CANCELAMENTO = new BigDecimal("110111");
		public static final BigDecimal EPEC = new BigDecimal("110113");
		public static final BigDecimal REGISTROS_MULTIMODAL = new BigDecimal("110160");
		public static final BigDecimal GUIA_TRANSP_VAL = new BigDecimal("110170");
		public static final BigDecimal COMPROVANTE_ENTREGA = new BigDecimal("110180");
		public static final BigDecimal CANCELAMENTO_COMP_ENTREGA = new BigDecimal("110181");
		public static final BigDecimal INSUCESSO_ENTREGA_CTE = new BigDecimal("110190");
		public static final BigDecimal CANCELAMENTO_INSUCESSO_ENTREGA_CTE = new BigDecimal("110191");
	} 
	
	private class EventoCartaCorrecaoCTe extends EventoCTe {
		private final String CONDICAO_USO_CARTA_CORRECAO = "A Carta de Correcao e disciplinada pelo Art. 58-B do CONVENIO/SINIEF 06/89: Fica "
				+ "permitida a utilizacao de carta de correcao, para regularizacao de erro ocorrido na emissao de documentos"
				+ " fiscais relativos a prestacao de servico de transporte, desde que o erro nao esteja relacionado com: I -"
				+ " as variaveis que determinam o valor do imposto tais como: base de calculo, aliquota, diferenca de preco,"
				+ " quantidade, valor da prestacao;II - a correcao de dados cadastrais que implique mudanca do emitente,"
				+ " tomador, remetente ou do destinatario;III - a data de emissao ou de saida.";
				
		private final String DESCRICAO_EVENTO = "Carta de Correcao";
		private String camposAlterados;
		
		/**
		 * camposAlterados must be set before getDetElemento runs, or the split throws.
		 */
		EventoCartaCorrecaoCTe() {
		}

		@Override
		protected String getMsgErroEnvioSEFAZ() {
			return "Tentativa de envio de CCe para SCAN ou DPEC. A carta de correção só pode ser enviada para a Receita Federal (SEFAZ), no momento essa não se encontra em operação.";
		}

		@Override
		protected Element getDetElemento() throws Exception {
			Element detEventoElem = new Element("detEvento");
			detEventoElem.setAttribute("versaoEvento", CTeUtils.getVersaoTag(empresa.versaoCTe).toString());

			// camposAlterados is a comma-separated list of hyphen-separated paths, where the last
			// segment may end in "=n". For example, "infCarga-infQ-qCarga=2" gives group infQ,
			// field qCarga, item 02 and XPath .//infCarga/infQ/qCarga.
			String[] alteracoes = camposAlterados.split(",");
			
			Element evCCeCTe = new Element("evCCeCTe");
			XMLUtils.addContentElement(evCCeCTe, "descEvento", DESCRICAO_EVENTO);
			for (String alteracao : alteracoes) {
				Element infCorrecao = new Element("infCorrecao");
				String[] pathStructure = alteracao.split("-");
				// Each path needs at least two segments; with one, length-2 is -1 and the indexing
				// throws.
				String grupoAlterado = pathStructure[pathStructure.length-2];
				String campoAlterado = pathStructure[pathStructure.length-1];
				// The "=n" suffix is dropped before the path becomes an XPath.
				alteracao = alteracao.split("=")[0];
				
				String sequencia = null;
				if (campoAlterado.contains("=")) {
					String[ ] campoSeq = campoAlterado.split("=");
					campoAlterado = campoSeq[0];
					if (campoSeq.length > 1) {
						sequencia = campoSeq[1];
						// Item numbers 1 to 99 are padded to two digits, so "2" and "02" compare
						// equal. Zero, values over 99 and non-numeric text are kept as given.
						if (StringUtils.isNotEmpty(sequencia) && StringUtils.isNumeric(sequencia)) {
							int seqInt = Integer.parseInt(sequencia);
							if (seqInt <= 99 && seqInt > 0) {
								sequencia = StringUtils.formatNumeric("00", sequencia);
							}
						}
					}
				}
				
				String xPath = ".//" + alteracao.replaceAll("-", "/");
				// Corrections are looked up only inside infCte of the CT-e currently held in
				// cteElement.
				Element infCte = XMLUtils.SimpleXPath.selectSingleNode(cteElement, ".//infCte");
				Collection<Element> elementosAlterado = XMLUtils.SimpleXPath.selectNodes(infCte, xPath);
				for (Element elementoAlterado : elementosAlterado) {
					Element grupoElement = elementoAlterado.getParentElement();
					XMLUtils.SimpleXPath.selectSingleNode(infCte, ".//" + grupoAlterado);
					String sequenciaXml = XMLUtils.getAttributeAsString(grupoElement, "sequencia");
					if (StringUtils.isNotEmpty(sequenciaXml) && StringUtils.isNumeric(sequenciaXml)) {
						int seqIntXml = Integer.parseInt(sequenciaXml);
						if (seqIntXml <= 99 && seqIntXml > 0) {
							sequenciaXml = StringUtils.formatNumeric("00", sequenciaXml);
						}
					}

					// A match is skipped only when both sides carry an item number and they
					// differ. If either is missing, every matching element is reported.
					if (sequencia != null && sequenciaXml != null && !sequencia.equals(sequenciaXml)) {
						continue;
					}

					// Every accepted match appends its own group, field and value to the same
					// infCorrecao. Several matches therefore repeat these three children inside
					// one infCorrecao.
					XMLUtils.addContentElement(infCorrecao, "grupoAlterado", grupoAlterado);
					XMLUtils.addContentElement(infCorrecao, "campoAlterado", campoAlterado);
					// The value sent is the content already present in the CT-e XML, so the XML
					// must hold the corrected value before the event is built.
					XMLUtils.addContentElement(infCorrecao, "valorAlterado", XMLUtils.getContentAsString(elementoAlterado));
					if (sequencia != null) {
						XMLUtils.addContentElement(infCorrecao, "nroItemAlterado", sequencia);
					}
				}

				// infCorrecao is added even when nothing matched, and it stays empty then.
				evCCeCTe.addContent(infCorrecao);
			}

			XMLUtils.addContentElement(evCCeCTe, "xCondUso", CONDICAO_USO_CARTA_CORRECAO);
			detEventoElem.addContent(evCCeCTe);
			
			// cteElement is cleared once it has been read. Building again needs cteElement set
			// again first.
			cteElement = null;
			return detEventoElem;	
		}

		@Override
		public BigDecimal getCodigoEvento() {
			return EventosCTe.CARTA_CORREACAO;
		}

		@Override
		protected void salvaXmlEnvio() throws Exception {
			super.salvaXmlEnvio("XMLENVCARTA");
			
			// The CartaCorrecaoCTE row gets its own transaction. Every call inserts a new row
			// holding the raw path list and the XML.
			hnd.execWithTX(new JapeSession.TXBlock() {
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
			// An existing EventoCTe row for this note and event code is reused. If there are
			// several, the first one returned wins.
			Collection<DynamicVO> eventosCTEVO = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("EventoCTe", "this.NUNOTA = ? AND this.CODEVE = ?", new Object[]{nuNota, getCodigoEvento()}));
			if (eventosCTEVO.isEmpty()) {
				return buildNewSequenciaEventoVO();
			} else {
				return eventosCTEVO.iterator().next();
			}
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
			// Any SEFAZ status other than 107 stops the sending with CORE_E03995.
			if (statusSefaz != 107) {
				throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E03995", new Exception(getMsgErroEnvioSEFAZ()));
			} else {
				opcaoEnvio = "1";
			}
		}
		
		@Override
		protected void verificaStatusRetorno(int codStatusProcEvento, String motivo) throws Exception {
			// Não tem análise de status específicos como o serviço de cancelamento
			throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E03996", new Exception(String.format("Lote de evento para %s processado. Mas o evento não foi vinculado a CTe. Status de retorno: %d, motivo: %s.", getDescricaoEvento(), codStatusProcEvento, motivo)));
		}

		public void setCamposAlterados(String camposAlterados) {
			this.camposAlterados = camposAlterados;
		}
	}
	
	private class EventoCancelamentoCTe extends EventoCTe {		
		private final String DESCRICAO_EVENTO = "Cancelamento";
		
		private ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosCTe;
		private Element retEventoElem;
		private Element envEventoElem;
		
		/**
		 * justificativa is sent unchanged as xJust. relatorioServicosCTe may be null and is
		 * checked before every use.
		 */
		EventoCancelamentoCTe(ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosCTe, String justificativa) {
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
			Collection<DynamicVO> eventosCTEVO = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("EventoCTe", "this.NUNOTA = ? AND this.CODEVE = ?", new Object[]{nuNota, getCodigoEvento()}));
			if (eventosCTEVO.isEmpty()) {
				return buildNewSequenciaEventoVO();
			} else {
				return eventosCTEVO.iterator().next();
			}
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
				// Only the tracking row with sequence 1 is updated. If it is missing, a new one is
				// created instead. In both cases the report receives the warning.
				final PersistentLocalEntity acompEventoNFeEntity = dwfFacade.findEntityByPrimaryKey("AcompanhamentoEvento", new Object[]{nuNota, getCodigoEvento(), BigDecimal.ONE});
				final DynamicVO updAcompEventoNFeVO = (DynamicVO) acompEventoNFeEntity.getValueObject();
				updAcompEventoNFeVO.setProperty("DHOCOR", TimeUtils.getNow());
				updAcompEventoNFeVO.setProperty("OCORRENCIA", ocorrencia.toCharArray());
				// Only the write runs inside the transaction. The lookup and the field changes
				// happen before it.
				hnd.execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						acompEventoNFeEntity.setValueObject((EntityVO) updAcompEventoNFeVO);
					}
				});
			} catch(FinderException e) {
				criarNovoAcompanhamento(ocorrencia);
			}
			
			if (getRelatorioServicosCTe() != null) {
				getRelatorioServicosCTe().addAviso(nuNota, ocorrencia);
			}
		}

		@Override
		protected void verificaStatusRetorno(int codStatusProcEvento, String motivo) throws Exception {
			String msgErroEventoNaoVinculado = String.format("Lote de evento para %s processado. Mas o evento não foi vinculado a CTe. Status de retorno: %d, motivo: %s.", getDescricaoEvento(), codStatusProcEvento, motivo);
			String msgErroEspecifico = "\nErro na consulta da situação de cancelamento por evento da nota: %s";
			switch(codStatusProcEvento) {					
				// For 155 only a report warning is added, and the method returns normally.
				case 155:
					if (getRelatorioServicosCTe() != null) {
						getRelatorioServicosCTe().addAviso(nuNota, motivo);
					}
					break;
					
				// For these codes the CT-e is queried again by its key. The cancellation is
				// accepted only if the event returned matches chaveCte and carries cStat 135 or
				// 155. Any missing element throws its own error code.
				case 135:
				case 218:
				case 420:
				case 573:
				case 631: {
					consultarStatusNotaPelaChave(empresa, nuNota);
					Element retConsSitCTe = respostaServico.getElement();
					Element procEventoCTeElem = getProcEventoCTeCancelamentoElem(retConsSitCTe);
					if (procEventoCTeElem != null) {
						Element eventoElem = XMLUtils.SimpleXPath.selectSingleNode(procEventoCTeElem, ".//eventoCTe");
						if (eventoElem != null) {
							Element retornoEventoElem = XMLUtils.SimpleXPath.selectSingleNode(procEventoCTeElem, ".//retEventoCTe");
							if (retornoEventoElem != null) {
								Element chCTeElem = XMLUtils.SimpleXPath.selectSingleNode(retornoEventoElem, ".//infEvento/chCTe");
								if (chCTeElem != null && chCTeElem.getValue().equals(chaveCte)) {
									Element cStatEventoElem = XMLUtils.SimpleXPath.selectSingleNode(retornoEventoElem, ".//infEvento/cStat");
									if (cStatEventoElem != null) {
										// A non-numeric cStat makes parseInt throw
										// NumberFormatException.
										int cStatusEvento = Integer.parseInt(cStatEventoElem.getText());
										if (cStatusEvento == 135 || cStatusEvento == 155) {
											retEventoElem = retornoEventoElem;
											envEventoElem = eventoElem;
											
											// The eventoCTe found by the query replaces cteElement
											// before salvaXmlEnvio runs. The save step therefore
											// works from the returned event and not from the one
											// built locally.
											cteElement = envEventoElem;
											salvaXmlEnvio();
										} else {
											Element xMotivoElem = XMLUtils.SimpleXPath.selectSingleNode(retornoEventoElem, ".//infEvento/xMotivo");
											String xMotivo = xMotivoElem == null ? "Não foi retornado o elemento <retEventoCTe><infEvento><xMotivo>" : xMotivoElem.getText();
											throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04002", new Exception(msgErroEventoNaoVinculado + String.format(msgErroEspecifico, xMotivo)));											
										}
									} else {
										throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04001", new Exception(msgErroEventoNaoVinculado + String.format(msgErroEspecifico, "Não foi retornado o elemento <retEventoCTe><infEvento><cStat>.")));
									}
								} else {
								throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04000", new Exception(msgErroEventoNaoVinculado + String.format(msgErroEspecifico, "Não foi retornado o elemento <retEventoCTe><infEvento><chCTe> ou a chave recebida não corresponde a chave enviada.")));
								}
							} else {
								throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E03999", new Exception(msgErroEventoNaoVinculado + String.format(msgErroEspecifico, "Não foi retornado o elemento <retEventoCTe>.")));
							}
						} else {
							throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E03998", new Exception(msgErroEventoNaoVinculado + String.format(msgErroEspecifico, "Não foi retornado o elemento <eventoCTe>.")));
						}
					} else {
						throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E03997", new Exception(msgErroEventoNaoVinculado + String.format(msgErroEspecifico, "Não foi retornado o elemento <procEventoCTe>.")));						
					}
					break;
				}
				
				// Every other status fails with CORE_E05660.
				default:
					throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E05660", new Exception(msgErroEventoNaoVinculado));
			}
		}

		@Override
		protected void determinaOpcaoServicoEnvio(int statusSefaz, String serieNota) throws Exception {
			// Unlike the correction letter, cancellation always uses option "1", whatever the
			// SEFAZ status.
			opcaoEnvio = "1";
		}
		
		@Override
		protected DynamicVO buildNewSequenciaEventoVO() throws Exception{
			try {
				// The row with sequence 1 is reused when present. Otherwise a row with default
				// values plus NUNOTA and CODEVE is inserted in its own transaction, and that VO is
				// returned.
				return (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("EventoCTe", new Object[]{nuNota, getCodigoEvento(), BigDecimal.ONE});
			} catch(FinderException e) {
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
