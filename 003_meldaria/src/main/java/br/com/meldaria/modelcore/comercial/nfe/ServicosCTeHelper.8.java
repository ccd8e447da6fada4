package br.com.meldaria.modelcore.comercial.nfe;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.nfe.NFeServiceReturn;
import br.com.meldaria.nfe.SanNFe;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import com.meldaria.util.XMLUtils.SimpleXPath;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.ejb.FinderException;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

/**
 * Builds and handles CT-e events for the correction letter and for cancellation.
 */
public class ServicosCTeHelper extends DocumentoEletronicoHelper {

	/**
	 * Correction-letter event: the fields listed in camposAlterados are looked up in the CT-e XML
	 * and their current values are sent.
	 */
	private class EventoCartaCorrecaoCTe extends EventoCTe {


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

			detEventoElem.setAttribute("versaoEvento", "2.00");


			// camposAlterados must be set through setCamposAlterados before the detail is built. A
			// null value throws here.
			String[] alteracoes = this.camposAlterados.split(",");


			Element evCCeCTe = new Element("evCCeCTe");
			XMLUtils.addContentElement(evCCeCTe, "descEvento", "Carta de Correcao");

			for (String alteracao : alteracoes) {

				Element infCorrecao = new Element("infCorrecao");

				// Each entry is a dash-separated path whose last two parts are the group and the
				// field, with an optional "=n" item number on the field. For example,
				// "grupo-campo=3" gives grupoAlterado "grupo", campoAlterado "campo" and sequencia
				// "3". An entry with fewer than two parts throws ArrayIndexOutOfBoundsException.
				String[] pathStructure = alteracao.split("-");
				String grupoAlterado = pathStructure[pathStructure.length - 2];
				String campoAlterado = pathStructure[pathStructure.length - 1];
				// The "=n" suffix is dropped before the XPath is built, so the path only selects
				// by element names.
				alteracao = alteracao.split("=")[0];
				String sequencia = null;
				if (campoAlterado.contains("=")) {
					String[] campoSeq = campoAlterado.split("=");
					campoAlterado = campoSeq[0];
					if (campoSeq.length > 1) {
						sequencia = campoSeq[1];
					}
				}

				// "a-grupo-campo" becomes ".//a/grupo/campo" and is searched under infCte.
				String xPath = new StringBuilder(".//").append(alteracao.replaceAll("-", "/")).toString();
				Element infCte = SimpleXPath.selectSingleNode(cteElement, ".//infCte");
				Collection<Element> elementosAlterado = SimpleXPath.selectNodes(infCte, xPath);

				for (Element elementoAlterado : elementosAlterado) {
					Element grupoElement = elementoAlterado.getParentElement();
					SimpleXPath.selectSingleNode(infCte, new StringBuilder(".//").append(grupoAlterado).toString());

					// An element is kept when no item number was requested, when its parent has no
					// "sequencia" attribute, or when that attribute equals the requested number.
					if (sequencia == null || XMLUtils.getAttributeAsString(grupoElement, "sequencia") == null
							|| sequencia.equals(XMLUtils.getAttributeAsString(grupoElement, "sequencia"))) {
						XMLUtils.addContentElement(infCorrecao, "grupoAlterado", grupoAlterado);
						XMLUtils.addContentElement(infCorrecao, "campoAlterado", campoAlterado);
						XMLUtils.addContentElement(infCorrecao, "valorAlterado",
								XMLUtils.getContentAsString(elementoAlterado));

						if (sequencia != null) {
							XMLUtils.addContentElement(infCorrecao, "nroItemAlterado", sequencia);
						}
					}
				}

				// One infCorrecao is appended for every entry, even when nothing matched. Every
				// matching element adds its own group, field and value children to that same
				// infCorrecao.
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
			// After the base save to XMLENVCARTA, a CartaCorrecaoCTE row is also created in its
			// own transaction, holding the raw path string and the current cteElement.
			super.salvaXmlEnvio("XMLENVCARTA");

			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					DynamicVO vo = (DynamicVO) ServicosCTeHelper.this.dwfFacade.getDefaultValueObjectInstance("CartaCorrecaoCTE");

					vo.setProperty("NUNOTA", nuNota);
					vo.setProperty("PATHALT", camposAlterados);
					vo.setProperty("XMLCCE", XMLUtils.elementToString(cteElement).toCharArray());
					ServicosCTeHelper.this.dwfFacade.createEntity("CartaCorrecaoCTE", (EntityVO) vo);
				}
			});
		}

		@Override
		protected DynamicVO getEventoCTeVO() throws Exception {
			// Reuses the first event row found for this note and event code. Otherwise a new one
			// is built.
			Collection<DynamicVO> eventosCTEVO = ServicosCTeHelper.this.dwfFacade
					.findByDynamicFinderAsVO(new FinderWrapper("EventoCTe", "this.NUNOTA = ? AND this.CODEVE = ?",
							new Object[] { this.nuNota, getCodigoEvento() }));
			if (eventosCTEVO.isEmpty()) {
				return buildNewSequenciaEventoVO();
			} else {
				return (DynamicVO) eventosCTEVO.iterator().next();
			}
		}

		@Override
		protected void salvaXmlAutorizacao() throws Exception {
			super.salvaXmlAutorizacao("XMLENVCARTROTAUT", "XMLENVCARTENVCLI");
		}

		@Override
		protected String getDescricaoEvento() {
			return "Carta de Correcao";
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
			// Only status 107 lets a correction letter go out, with option "1". Any other status
			// throws.
			if (statusSefaz == 107) {
				this.opcaoEnvio = "1";
			} else {
				throw new Exception(getMsgErroEnvioSEFAZ());
			}
		}

		@Override
		protected void verificaStatusRetorno(int codStatusProcEvento, String motivo) throws Exception {
			// Every return status that reaches this check is treated as unlinked and raises an
			// error.
			throw new Exception(String.format(
					"Lote de evento para %s processado. Mas o evento não foi vinculado a CTe. Status de retorno: %d, motivo: %s.",
					getDescricaoEvento(), codStatusProcEvento, motivo));
		}

		public void setCamposAlterados(String camposAlterados) {
			this.camposAlterados = camposAlterados;
		}
	}

	private Element getProcEventoCTeCancelamentoElem(Element retConsSitCTe) {
		Namespace nameSpace = retConsSitCTe.getNamespace();
		Element retEvento = null;
		// Returns the first procEventoCTe whose tpEvento equals the cancellation code, or whose
		// xEvento contains "cancelamento" in any case. Returns null when none matches.
		List<Element> procsEventoNFeElem = retConsSitCTe.getChildren("procEventoCTe", nameSpace);
		if (procsEventoNFeElem != null) {
			for (Element procEventoCTeElem : procsEventoNFeElem) {
				Element retEventoElem = procEventoCTeElem.getChild("retEventoCTe", nameSpace);
				if (retEventoElem != null) {
					Element infEventoElem = retEventoElem.getChild("infEvento", nameSpace);
					if (infEventoElem != null) {
						Element tpEventoElem = infEventoElem.getChild("tpEvento", nameSpace);
						if ((tpEventoElem != null)
								&& (tpEventoElem.getValue().equals(EventosCTe.CANCELAMENTO.toString()))) {
							retEvento = procEventoCTeElem;
							break;
						} else {
							Element xEventoElem = infEventoElem.getChild("xEvento", nameSpace);

							if ((xEventoElem != null)
									&& (xEventoElem.getValue().toLowerCase().indexOf("cancelamento") >= 0)) {
								retEvento = procEventoCTeElem;
								break;
							}
						}
					}
				}
			}
		}
		return retEvento;
	}

	/**
	 * Cancellation event. It carries the protocol and the justification, and checks the
	 * authority's return through a status query.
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

			detEventoElem.setAttribute("versaoEvento", "2.00");

			Element evCancCTe = new Element("evCancCTe");

			XMLUtils.addContentElement(evCancCTe, "descEvento", "Cancelamento");

			XMLUtils.addContentElement(evCancCTe, "nProt", this.protocoloCTe);

			XMLUtils.addContentElement(evCancCTe, "xJust", this.justificativa);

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
			Collection<DynamicVO> eventosCTEVO = ServicosCTeHelper.this.dwfFacade
					.findByDynamicFinderAsVO(new FinderWrapper("EventoCTe", "this.NUNOTA = ? AND this.CODEVE = ?",
							new Object[] { this.nuNota, getCodigoEvento() }));
			if (eventosCTEVO.isEmpty()) {
				return buildNewSequenciaEventoVO();
			} else {
				return (DynamicVO) eventosCTEVO.iterator().next();
			}
		}

		@Override
		protected void salvaXmlAutorizacao() throws Exception {
			super.salvaXmlAutorizacao("XMLPROTCANC", "XMLENVCLICANC");
		}

		@Override
		protected String getDescricaoEvento() {
			return "Cancelamento";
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
				// The follow-up row is keyed by note, event code and sequence 1. It is updated
				// when found and created otherwise. The warning is added to the report in both
				// cases.
				final PersistentLocalEntity acompEventoNFeEntity = ServicosCTeHelper.this.dwfFacade
						.findEntityByPrimaryKey("AcompanhamentoEvento", new Object[] { this.nuNota, getCodigoEvento(),
								BigDecimal.ONE });
				DynamicVO updAcompEventoNFeVO = (DynamicVO) acompEventoNFeEntity.getValueObject();
				updAcompEventoNFeVO.setProperty("DHOCOR", TimeUtils.getNow());
				updAcompEventoNFeVO.setProperty("OCORRENCIA", ocorrencia.toCharArray());
				final DynamicVO finalUpdAcompaEventoNFeVO = updAcompEventoNFeVO;
				hnd.execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						acompEventoNFeEntity.setValueObject((EntityVO) finalUpdAcompaEventoNFeVO);
					}
				});
			} catch (FinderException e) {
				criarNovoAcompanhamento(ocorrencia);
			}

			if (getRelatorioServicosCTe() != null) {
				getRelatorioServicosCTe().addAviso(this.nuNota, ocorrencia);
			}
		}

		@Override
		protected void verificaStatusRetorno(int codStatusProcEvento, String motivo) throws Exception {
			String msgErroEventoNaoVinculado = String.format(
					"Lote de evento para %s processado. Mas o evento não foi vinculado a CTe. Status de retorno: %d, motivo: %s.",
					getDescricaoEvento(), codStatusProcEvento, motivo);
			String msgErroEspecifico = "\nErro na consulta da situação de cancelamento por evento da nota: %s";
			// For 135, 218, 420, 573 and 631 the cancellation is confirmed by querying the CT-e
			// status by key. This case only exits through the break after the XML is saved; every
			// other path throws. So it never falls through into case 155.
			switch (codStatusProcEvento) {
			case 135:
			case 218:
			case 420:
			case 573:
			case 631:
				ServicosCTeHelper.this.consultarStatusNotaPelaChave(this.empresa, this.nuNota);
				Element retConsSitCTe = ServicosCTeHelper.this.respostaServico.getElement();
				Element procEventoCTeElem = ServicosCTeHelper.this.getProcEventoCTeCancelamentoElem(retConsSitCTe);
				if (procEventoCTeElem == null) {
					throw new Exception(msgErroEventoNaoVinculado + String.format(msgErroEspecifico,
							"Não foi retornado o elemento <procEventoCTe>."));
				}

				Element eventoElem = SimpleXPath.selectSingleNode(procEventoCTeElem, ".//eventoCTe");
				if (eventoElem == null) {
					throw new Exception(msgErroEventoNaoVinculado + String.format(msgErroEspecifico,
							"Não foi retornado o elemento <eventoCTe>."));
				}

				Element retornoEventoElem = SimpleXPath.selectSingleNode(procEventoCTeElem, ".//retEventoCTe");
				if (retornoEventoElem == null) {
					throw new Exception(msgErroEventoNaoVinculado + String.format(msgErroEspecifico,
							"Não foi retornado o elemento <retEventoCTe>."));
				}

				Element chCTeElem = SimpleXPath.selectSingleNode(retornoEventoElem, ".//infEvento/chCTe");
				// The returned event counts only when its chCTe equals the key that was sent.
				// Otherwise the exception below is thrown.
				if ((chCTeElem != null) && (chCTeElem.getValue().equals(this.chaveCte))) {
					Element cStatEventoElem = SimpleXPath.selectSingleNode(retornoEventoElem, ".//infEvento/cStat");
					if (cStatEventoElem == null) {
						throw new Exception(msgErroEventoNaoVinculado + String.format(msgErroEspecifico,
								"Não foi retornado o elemento <retEventoCTe><infEvento><cStat>."));
					}

					// A non-numeric cStat throws NumberFormatException.
					int cStatusEvento = Integer.parseInt(cStatEventoElem.getText());
					// Only event statuses 135 and 155 are accepted as a linked cancellation.
					if ((cStatusEvento == 135) || (cStatusEvento == 155)) {
						this.retEventoElem = retornoEventoElem;
						this.envEventoElem = eventoElem;

						// cteElement is swapped to the eventoCTe returned by the query, so
						// salvaXmlEnvio stores that element.
						this.cteElement = this.envEventoElem;
						salvaXmlEnvio();

						break;
					}

					Element xMotivoElem = SimpleXPath.selectSingleNode(retornoEventoElem, ".//infEvento/xMotivo");
					String xMotivo = xMotivoElem == null
							? "Não foi retornado o elemento <retEventoCTe><infEvento><xMotivo>"
							: xMotivoElem.getText();
					throw new Exception(
							msgErroEventoNaoVinculado + String.format(msgErroEspecifico, new Object[] { xMotivo }));
				}

				throw new Exception(msgErroEventoNaoVinculado + String.format(msgErroEspecifico,
						"Não foi retornado o elemento <retEventoCTe><infEvento><chCTe> ou a chave recebida não corresponde a chave enviada."));
			// A direct 155 return only records the motive as a warning, when a report is present.
			// Nothing is queried or saved.
			case 155:
				if (getRelatorioServicosCTe() != null) {
					getRelatorioServicosCTe().addAviso(this.nuNota, motivo);
				}
				break;
			default:
				throw new Exception(msgErroEventoNaoVinculado);
			}
		}

		@Override
		protected void determinaOpcaoServicoEnvio(int statusSefaz, String serieNota) throws Exception {
			// Cancellation always uses option "1", whatever the status.
			this.opcaoEnvio = "1";
		}

		@Override
		protected DynamicVO buildNewSequenciaEventoVO() throws Exception {

			// Reuses the event row with sequence 1 when it exists. Otherwise a new row is created
			// in its own transaction and returned.
			try {
				return (DynamicVO) ServicosCTeHelper.this.dwfFacade.findEntityByPrimaryKeyAsVO("EventoCTe",
						new Object[] { this.nuNota, getCodigoEvento(), BigDecimal.ONE });
			} catch (FinderException e) {
				final DynamicVO newEventoCTeVO = (DynamicVO) ServicosCTeHelper.this.dwfFacade
						.getDefaultValueObjectInstance("EventoCTe");

				newEventoCTeVO.setProperty("NUNOTA", this.nuNota);
				newEventoCTeVO.setProperty("CODEVE", getCodigoEvento());
				hnd.execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						EntityFacadeFactory.getDWFFacade()
								.createEntity("EventoCTe", (EntityVO) newEventoCTeVO);
					}
				});
				return newEventoCTeVO;
			}
		}
	}

	public interface EventosCTe {
		/**
		 * Event type codes. The same values are sent in tpEvento and stored in CODEVE.
		 */
		public static final BigDecimal CARTA_CORREACAO = new BigDecimal("110110");
		public static final BigDecimal CANCELAMENTO = new BigDecimal("110111");
		public static final BigDecimal EPEC = new BigDecimal("110113");
		public static final BigDecimal REGISTROS_MULTIMODAL = new BigDecimal("110160");
	}

}
