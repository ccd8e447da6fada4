package br.com.meldaria.modelcore.comercial.nfe;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.nfe.NFeServiceReturn;
import br.com.meldaria.nfe.SanNFe;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.util.Map;

import javax.ejb.FinderException;

import org.jdom.Document;
import org.jdom.Element;

public class ServicosNFeHelper2 extends DocumentoEletronicoHelper {

	/**
	 * Event type codes returned by getCodigoEvento. Together with the note number and sequence 1
	 * they form the keys looked up for cancellation.
	 */
	public interface EventosNFe {
		BigDecimal CARTA_CORREACAO = new BigDecimal(110110);
		BigDecimal CANCELAMENTO = new BigDecimal(110111);
		BigDecimal EPEC = new BigDecimal(110140);
	}

	private class EventoCartaCorrecaoNFe extends EventoNFe {

		  /**
		   * Sent unchanged as xCondUso in every CCe detEvento.
		   */
		  private final String CONDICAO_USO_CARTA_CORRECAO = "A Carta de Correcao e disciplinada pelo paragrafo 1o-A do art. 7o do Convenio S/N, de 15 de dezembro de 1970 e pode ser utilizada para regularizacao de erro ocorrido na emissao de documento fiscal, desde que o erro nao esteja relacionado com: I - as variaveis que determinam o valor do imposto tais como: base de calculo, aliquota, diferenca de preco, quantidade, valor da operacao ou da prestacao; II - a correcao de dados cadastrais que implique mudanca do remetente ou do destinatario; III - a data de emissao ou de saida.";
		
		private final String DESCRICAO_EVENTO = "Cartao de Correção";

		EventoCartaCorrecaoNFe() {
			super();
		}

		EventoCartaCorrecaoNFe(RelatorioServicosNfe relatorioServicosNfe) {
			super(relatorioServicosNfe);
		}

		@Override
		protected String getMsgErroEnvioSEFAZ() {
			return "Tentativa de envio de CCe para SCAN ou DPEC. A carta de correção só pode ser enviada para a Receita Federal (SEFAZ), no momento essa não se encontra em operação.";
		}

		@Override
		protected Element getDetElemento(String texto, String protocoloNfe) throws Exception {

			Element detEventoElem = new Element("detEvento");
			detEventoElem.setAttribute("versao", "1.00");

			XMLUtils.addContentElement(detEventoElem,"descEvento","Carta de Correcao");
			XMLUtils.addContentElement(detEventoElem,"xCorrecao",texto);
			XMLUtils.addContentElement(detEventoElem,"xCondUso",CONDICAO_USO_CARTA_CORRECAO);

			return detEventoElem;
		}

		@Override
		public BigDecimal getCodigoEvento() {
			return EventosNFe.CARTA_CORREACAO;
		}

		@Override
		protected void salvaXmlEnvio() throws Exception {
			super.salvaXmlEnvio("XMLENVCARTA");
		}

		@Override
		protected DynamicVO getEventoNFeVO(BigDecimal idLote, String texto) throws Exception {
			// Unlike cancellation, a CCe always builds a new sequence and never reuses an existing
			// event row.
			DynamicVO newEventoNFeVO = buildNewSequenciaEventoVO(idLote, texto);
			return newEventoNFeVO;
		}

		@Override
		protected void salvaXmlAutorizacao() throws Exception {
			super.salvaXmlAutorizacao("XMLPROTAUTCARTA","XMLENVCLICARTA");
		}

		@Override
		protected String getDescricaoEvento() {
			return DESCRICAO_EVENTO;
		}

		@Override
		protected NFeServiceReturn assinarXmlEvento(Document xml, Map<String, String> param) throws Exception {
			return SanNFe.validatorVersion().assinarXmlEventoCCe(xml, param);
		}

		@Override
		protected NFeServiceReturn nfeRecepcaoEvento(Document xml, Map<String, String> param) throws Exception {
			return SanNFe.validatorVersion().nfeRecepcaoEventoCCe(xml, param);
		}

		@Override
		protected NFeServiceReturn validarXmlEpec(Document xml, Map<String, String> param) throws Exception {
			return null;
		}

		@Override
		protected void adicionaAcompanhamento(String ocorrencia) throws Exception {
			criarNovoAcompanhamento(ocorrencia);
		}

		@Override
		protected void determinaOpcaoServicoEnvio(int statusSefaz, String serieNota) throws Exception {
			// A CCe is sent only when the status is 107, always with option "1". Any other status
			// aborts with getMsgErroEnvioSEFAZ.
			if (statusSefaz != 107) {
				throw new Exception(getMsgErroEnvioSEFAZ());
			}
			opcaoEnvio = "1";
		}

		@Override
		protected void verificaStatusRetorno(int codStatusProcEvento, String motivo, Element xmlRet) throws Exception {
			// For CCe every status reaching this method is an error. No return code is accepted
			// here.
			throw new Exception(String.format("Lote de evento para %s processado. Mas o evento não foi vinculado a NFe. Status de retorno: %d, motivo: %s.",
					getDescricaoEvento(), codStatusProcEvento, motivo));
		}
	}

	private class EventoCancelamentoNFe extends EventoNFe {

		private final String DESCRICAO_EVENTO = "Cancelamento de Nota";

		EventoCancelamentoNFe() {
			super();
		}

		EventoCancelamentoNFe(RelatorioServicosNfe relatorioServicosNfe) {
			super(relatorioServicosNfe);
		}

		@Override
		protected String getMsgErroEnvioSEFAZ() {
			return "Tentativa de envio de Evento de Cancelamento de NFe para SCAN ou DPEC. O Evento de Cancelamento de NFe só pode ser enviado para a Receita Federal (SEFAZ), no momento essa não se encontra em operação.";
		}

		@Override
		protected Element getDetElemento(String texto, String protocoloNfe) throws Exception {

			Element detEventoElem = new Element("detEvento");
			detEventoElem.setAttribute("versao", "1.00");

			// Cancellation carries the note's authorization protocol in nProt and the
			// justification text in xJust.
			XMLUtils.addContentElement(detEventoElem,"descEvento","Cancelamento");
			XMLUtils.addContentElement(detEventoElem,"nProt",protocoloNfe);
			XMLUtils.addContentElement(detEventoElem,"xJust",texto);

			return detEventoElem;
		}

		@Override
		public BigDecimal getCodigoEvento() {
			return EventosNFe.CANCELAMENTO;
		}

		@Override
		protected void salvaXmlEnvio() throws Exception {
			super.salvaXmlEnvio("XMLCANC");
		}

		@Override
		protected DynamicVO getEventoNFeVO(BigDecimal idLote, String texto) throws Exception {
			DynamicVO eventoNFeVO = null;
			// Cancellation reuses the event row keyed by note, event code and sequence 1,
			// resetting NULOTE and PROCESSADO to "N" and replacing the text. Only a
			// FinderException falls back to a new sequence; other errors propagate.
			try {
				final PersistentLocalEntity eventoNFeEntity = dwfFacade.findEntityByPrimaryKey("EventoNotaFiscalEletronica",
						new Object[]{nuNota, getCodigoEvento(), BigDecimal.ONE});
				final DynamicVO updEventoNFeVO = (DynamicVO) eventoNFeEntity.getValueObject();

				updEventoNFeVO.setProperty("NULOTE", idLote);
				updEventoNFeVO.setProperty("PROCESSADO", "N");
				// A null texto throws NullPointerException here, before anything is written.
				updEventoNFeVO.setProperty("TEXTOCORRECAO", texto.toCharArray());
				
				// The update runs in its own transaction through hnd.
				hnd.execWithTX(new JapeSession.TXBlock() {
					public void doWithTx() throws Exception {
						eventoNFeEntity.setValueObject((EntityVO) updEventoNFeVO);
					}
				});
				eventoNFeVO = updEventoNFeVO;
			} catch (FinderException e) {
				eventoNFeVO = buildNewSequenciaEventoVO(idLote, texto);
			}

			return eventoNFeVO;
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
			return SanNFe.validatorVersion().assinarXmlEventoCancelamento(xml, param);
		}

		@Override
		protected NFeServiceReturn nfeRecepcaoEvento(Document xml, Map<String, String> param) throws Exception {
			return SanNFe.validatorVersion().nfeRecepcaoEventoCancelamento(xml, param);
		}

		@Override
		protected NFeServiceReturn validarXmlEpec(Document xml, Map<String, String> param) throws Exception {
			return null;
		}

		@Override
		protected void adicionaAcompanhamento(String ocorrencia) throws Exception {
			// The tracking row with sequence 1 is updated in place when it exists, otherwise a new
			// one is created. Either way the occurrence is also added as a notice when a report is
			// attached.
			try {
				final PersistentLocalEntity acompEventoNFeEntity = dwfFacade
						.findEntityByPrimaryKey("AcompanhamentoEvento", new Object[]{nuNota, getCodigoEvento(), BigDecimal.ONE});
				final DynamicVO updAcompEventoNFeVO = (DynamicVO) acompEventoNFeEntity.getValueObject();

				updAcompEventoNFeVO.setProperty("DHOCOR", TimeUtils.getNow());
				updAcompEventoNFeVO.setProperty("OCORRENCIA", ocorrencia.toCharArray());

				hnd.execWithTX(new JapeSession.TXBlock() {
					public void doWithTx() throws Exception {
						acompEventoNFeEntity.setValueObject((EntityVO) updAcompEventoNFeVO);
					}
				});
			} 
			catch (FinderException e) {
				criarNovoAcompanhamento(ocorrencia);
			}

			if (getRelatorioServicosNfe() != null) {
				getRelatorioServicosNfe().addAviso(nuNota, ocorrencia);
			}
		}

		@Override
		protected void determinaOpcaoServicoEnvio(int statusSefaz, String serieNota) throws Exception {
			// With no series, the send option comes from the contingency service mapped to the
			// company's UF. Otherwise it is derived from the series.
			if (serieNota == null) {
				opcaoEnvio = String.valueOf(SvcPorUf.buscaSvcPorUf(empresa.uf));
			} 
			else {
				opcaoEnvio = ServicosNFeHelper2.this.getOpcaoEnvio(serieNota);
			}
		}

		@Override
		protected void verificaStatusRetorno(int codStatusProcEvento, String motivo, Element xmlRet) throws Exception {

			String msgErroEventoNaoVinculado = 
				String.format("Lote de evento para %s processado. Mas o evento não foi vinculado a NFe. Status de retorno: %d, motivo: %s.",
					getDescricaoEvento(), codStatusProcEvento, motivo);

			String msgErroEspecifico = "\nErro na consulta da situação de cancelamento por evento da nota: %s";

			// Only 155 and the five codes below can end without an exception. 155 just records the
			// motive as a notice when a report is attached. Any other status throws the not-linked
			// message.
			switch (codStatusProcEvento) {

			case 155:
				if (getRelatorioServicosNfe() != null) {
					getRelatorioServicosNfe().addAviso(nuNota, motivo);
				}
				break;

			// Status que exigem consultar a nota pela chave para confirmar o evento
			case 218:
			case 420:
			case 501: // Prazo de cancelamento superior ao previsto na Legislação
			case 573:
			case 580:
				// For these codes the note is queried by its key, and the cancellation event
				// returned there is taken as proof. Any failure inside this block lands in the
				// catch below.
				try {
					ServicosNFeHelper2.this.consultarStatusNotaPelaChave(empresa, nuNota);

					final Element retConsSitNFe = ServicosNFeHelper2.this.respostaServico.getElement();
					final Element procEventoNFeElem = ServicosNFeHelper2.this.getProcEventoNFeCancelamentoElem(retConsSitNFe);

					if (procEventoNFeElem == null) {
						throw new Exception(msgErroEventoNaoVinculado + String.format(msgErroEspecifico,
								"Não foi retornado o elemento <procEventoNFe>."));
					}

					final Element eventoElem = (Element) XMLUtils.SimpleXPath.selectSingleNode(procEventoNFeElem, ".//evento");
					if (eventoElem == null) {
						throw new Exception(
								msgErroEventoNaoVinculado + String.format(msgErroEspecifico, "Não foi retornado o elemento <evento>."));
					}

					final Element retornoEventoElem = (Element) XMLUtils.SimpleXPath.selectSingleNode(procEventoNFeElem, ".//retEvento");
					if (retornoEventoElem == null) {
						throw new Exception(msgErroEventoNaoVinculado
								+ String.format(msgErroEspecifico, "Não foi retornado o elemento <retEvento>."));
					}

					final Element chNFeElem = (Element) XMLUtils.SimpleXPath.selectSingleNode(retornoEventoElem, ".//infEvento/chNFe");
					// The key in retEvento must equal this note's chaveNfe, so an event returned
					// for a different note is never saved as this note's cancellation.
					if ((chNFeElem == null) || (!chNFeElem.getValue().equals(chaveNfe))) {
						throw new Exception(msgErroEventoNaoVinculado + String.format(msgErroEspecifico,
								"Não foi retornado o elemento <retEvento><infEvento><chNFe> ou a chave recebida não corresponde a chave enviada."));
					}

					final Element cStatEventoElem = (Element) XMLUtils.SimpleXPath.selectSingleNode(retornoEventoElem,
							".//infEvento/cStat");
					if (cStatEventoElem == null) {
						throw new Exception(msgErroEventoNaoVinculado + String.format(msgErroEspecifico,
								"Não foi retornado o elemento <retEvento><infEvento><cStat>."));
					}

					// Non-numeric cStat text throws NumberFormatException, which the catch handles
					// like the other failures.
					final int cStatusEvento = Integer.parseInt(cStatEventoElem.getText());
					// Only 135 or 155 counts as linked. The consulted elements replace
					// retEventoElem and envEventoElem before salvaXmlEnvio runs.
					if ((cStatusEvento == 135) || (cStatusEvento == 155)) {
						this.retEventoElem = retornoEventoElem;
						this.envEventoElem = eventoElem;
						salvaXmlEnvio();
					} else {
						// Busca o motivo em retEvento/infEvento/xMotivo
						final Element xMotivoElem = (Element) XMLUtils.SimpleXPath.selectSingleNode(retornoEventoElem,
								".//infEvento/xMotivo");
						final String xMotivo = xMotivoElem == null
								? "Não foi retornado o elemento <retEvento><infEvento><xMotivo>"
								: xMotivoElem.getText();
						throw new Exception(
								msgErroEventoNaoVinculado + String.format(msgErroEspecifico, xMotivo));
					}
				} catch (Exception e) {
					// For 501, any failure is replaced by the fixed 501 message, keeping the
					// failure as its cause, and is also added as a notice. Other codes rethrow the
					// failure unchanged.
					if (codStatusProcEvento == 501) { 
						// Prazo superior previsto em lei
						final String msg = "501 - Rejeição: Prazo de cancelamento superior ao previsto na Legislação";
						if (getRelatorioServicosNfe() != null) {
							getRelatorioServicosNfe().addAviso(nuNota, msg);
						}
						throw new Exception(msg, e);
					} else {
						throw e;
					}
				}
				break;

			default:
				throw new Exception(msgErroEventoNaoVinculado);
			}
		}
	}

}
