package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.nfe.NFeServiceReturn;
import br.com.meldaria.nfe.util.Constants;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import javax.ejb.FinderException;

import org.jdom.Document;
import org.jdom.Element;

public class ServicosNFeHelper2 extends DocumentoEletronicoHelper {
	/**
	 * The hour is formatted as six digits, e.g. 14:05:09 gives "140509", which becomes the HRACT
	 * key value 140509.
	 */
	private DateFormat hhmmss = new SimpleDateFormat("HHmmss");

	public static void gerarLoteNFeVersao2SemInteracao(Collection<BigDecimal> numerosNotas) throws Exception {

		Collection<BigDecimal> numeroNotasConfirmadas = new ArrayList<BigDecimal>();
		confirmarNotas(numerosNotas, numeroNotasConfirmadas);

		// Only notes that confirmarNotas put into the confirmed list are batched. If none are
		// confirmed, CORE_E04918 is thrown and no batch is generated.
		if (!numeroNotasConfirmadas.isEmpty()) {
			ServicosNFeHelper2 nfeHelper = ServicosNFeHelper2.build();
			nfeHelper.gerarLotes(numeroNotasConfirmadas, false, true);
		} else {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04918",
					new Exception(I18nServerSideBundle.getString("loteNaoEnviado", ServicosNFeHelper2.class)));
		}
	}

	private static Collection<BigDecimal> buildListaNotas(ServiceContext ctx) throws Exception {
		Element notasElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "notas");
		// Every nunota child of the required notas element in the request body becomes one note
		// number.
		return XMLUtils.getChildrenContentAsBigDecimalCollection(notasElement, "nunota");
	}

	/**
	 * This only sets properties on notaVO; persisting them is left to the caller.
	 */
	private void salvaChaveCabNota(DynamicVO notaVO, DocumentoEletronico nfe, String ambiente) {
		notaVO.setProperty("NUMALEATORIO", BigDecimalUtil.valueOf(nfe.chave.getNumeroAleatorio()));
		notaVO.setProperty("CHAVENFE", nfe.chave.getChave());
		notaVO.setProperty("TPEMISNFE", BigDecimalUtil.valueOf(nfe.chave.getTipoEmissao()));
		notaVO.setProperty("TPAMBNFE", ambiente);

		// Regra: Se a nota for emitida no dia atual, muda o horario da
		// movimentação
		Timestamp now = TimeUtils.getNow();
		Timestamp dataMovimento = notaVO.asTimestamp("DTMOV");
		// HRMOV is replaced only when DTMOV falls on today's date. Notes dated on other days keep
		// their movement time.
		if (TimeUtils.compareOnlyDates(dataMovimento, now) == 0) {
			notaVO.setProperty("HRMOV", TimeUtils.timestamp2BigDecimal(now));
		}
	}

	// ******************************************************************************************************//
	// ***********************************   Evento NFe
	private abstract class EventoNFe {

		/**
		 * Base for one NFe event. Subclasses supply the event code, the det element, signing,
		 * sending, validation and status handling; this class builds the envelope, processes the
		 * return and persists the XML.
		 */
		protected Element retEventoElem;
		protected Element envEventoElem;
		protected Collection<Element> xmlEpec;
		protected Map<String, BigDecimal> notaPorChave;
		private RelatorioServicosNfe relatorioServicosNfe;

		protected BigDecimal nuNota;
		protected Empresa empresa;
		protected ModeloDocumento modeloDocumento;

		protected String chaveNfe;

		protected String opcaoEnvio;
		protected JapeSession.SessionHandle hnd;

		/**
		 * Format arguments in order are the event description, the numeric status and the reason.
		 */
		protected static final String MSG_EVENTO_NAO_VINCULADO = "Lote de evento para %s processado. Mas o evento não foi vinculado a NFe. Status de retorno: %d, motivo: %s.";

		protected abstract String getMsgErroEnvioSEFAZ();

		protected abstract Element getDetElemento(String texto, String protocoloNfe) throws Exception;

		protected abstract BigDecimal getCodigoEvento();

		protected abstract void salvaXmlEnvio() throws Exception;

		protected abstract void salvaXmlAutorizacao() throws Exception;

		protected abstract DynamicVO getEventoNFeVO(BigDecimal nunota, String texto) throws Exception;

		protected abstract String getDescricaoEvento();

		protected abstract NFeServiceReturn assinarXmlEvento(Document docEnvio, Map<String, String> nfeNamespace)
				throws Exception;

		protected abstract NFeServiceReturn nfeRecepcaoEvento(Document envDocEvento, Map<String, String> nfeNamespace)
				throws Exception;

		protected abstract NFeServiceReturn validarXmlEpec(Document doc, Map<String, String> nfeNamespace)
				throws Exception;

		protected abstract void adicionaAcompanhamento(String ocorrencia) throws Exception;

		protected abstract void determinaOpcaoServicoEnvio(int codStatus, String xMotivo, int tipoNota)
				throws Exception;

		protected abstract void verificaStatusRetorno(int codStatus, String xMotivo, Element retEnvEventoElem)
				throws Exception;

		/**
		 * cOrgao defaults to the company's UF code; subclasses may override it.
		 */
		protected BigDecimal getCodOrigem() {
			return empresa.ufIbge;
		}

		EventoNFe() {
		}

		EventoNFe(RelatorioServicosNfe relatorioServicosNfe) {
			this.relatorioServicosNfe = relatorioServicosNfe;
		}

		public RelatorioServicosNfe getRelatorioServicosNfe() {
			return relatorioServicosNfe;
		}

		/*
		 * Cria o xml de envio do evento no padrão do layout 1.00, com o detalhe
		 * montado por getDetElemento.
		 */
		public Element gerarXmlEnvioEvento(String texto, String protocoloNfe) throws Exception {

			BigDecimal seqEvento = BigDecimal.ONE;
			seqEvento = new BigDecimal(4);

			// This local shadows the envEventoElem field, so building the XML never sets the
			// field. The caller must store the returned element there before salvaXmlEnvio or
			// salvaXmlAutorizacao, or those methods throw.
			Element envEventoElem = new Element("envEvento");
			envEventoElem.setAttribute("versao", "1.00");

			Element idLoteElem = new Element("idLote");
			idLoteElem.setText("1");

			envEventoElem.addContent(idLoteElem);

			Element eventoElem = new Element("evento");
			eventoElem.setAttribute("versao", "1.00");

			envEventoElem.addContent(eventoElem);

			Element infEventoElem = new Element("infEvento");

			eventoElem.addContent(infEventoElem);

			// The Id is "ID", then the event code, then the key, then the sequence padded to two
			// digits. For example, seqEvento 4 gives "04".
			StringBuilder idBuf = new StringBuilder();
			idBuf // ID
					.append("ID").append(getCodigoEvento()).append(chaveNfe)
					.append(StringUtils.stringZero(seqEvento, 2));
			infEventoElem.setAttribute("Id", idBuf.toString());

			XMLUtils.addContentElement(infEventoElem, "cOrgao", getCodOrigem());
			XMLUtils.addContentElement(infEventoElem, "tpAmb", empresa.ambiente);

			// A value of exactly 11 characters after trimming is sent as CPF. Anything else,
			// including null, which becomes empty, is sent as CNPJ.
			if (StringUtils.getNullAsEmpty(empresa.cgc).trim().length() == 11) {
				XMLUtils.addContentElement(infEventoElem, "CPF", empresa.cgc);
			} else {
				XMLUtils.addContentElement(infEventoElem, "CNPJ", empresa.cgc);
			}

			XMLUtils.addContentElement(infEventoElem, "chNFe", chaveNfe);

			Date dhEvento = new Date(NfeTimeZone.getInstance().getTimeByUf(empresa.uf));
			SimpleDateFormat formatDhEventoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			// The pattern has no offset, so the UF's time-zone suffix from NfeTimeZone is appended
			// to the formatted local time.
			String data = formatDhEventoFormat.format(dhEvento) + NfeTimeZone.getInstance().getTimeZoneByUf(empresa.uf);

			XMLUtils.addContentElement(infEventoElem, "dhEvento", data);
			XMLUtils.addContentElement(infEventoElem, "tpEvento", getCodigoEvento());
			XMLUtils.addContentElement(infEventoElem, "nSeqEvento", seqEvento);
			XMLUtils.addContentElement(infEventoElem, "verEvento", "1.00");

			// TAG DET ESTA DENTRO DO INF_EVENTO
			Element detEventoElem = getDetElemento(texto, protocoloNfe);
			infEventoElem.addContent(detEventoElem);

			// This runs after every child, det included, has been added, so the namespace covers
			// the whole tree.
			XMLUtils.setNamespaceRecursively(envEventoElem, Constants.NAMESPACE);

			return envEventoElem;
		}

		private String buildXmlEnvioRetorno() throws Exception {

			Element procEventoNFeElem = new Element("procEventoNFe");
			procEventoNFeElem.setAttribute("versao", "1.00");

			// A JDOM element can have only one parent, so both elements are detached before being
			// added. Afterwards both fields still point at them, now children of procEventoNFe.
			procEventoNFeElem.addContent(envEventoElem.detach());
			procEventoNFeElem.addContent(retEventoElem.detach());

			XMLUtils.setNamespaceRecursively(procEventoNFeElem, Constants.NAMESPACE);

			Document docEnvCli = new Document(procEventoNFeElem);

			return XMLUtils.documentToString(docEnvCli, "UTF-8");
		}

		protected void criarNovoAcompanhamento(String ocorrencia) throws Exception {
			DynamicVO acompEventoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AcompanhamentoEvento");
			acompEventoVO.setProperty("NUNOTA", nuNota);
			acompEventoVO.setProperty("CODEVENTO", getCodigoEvento());
			acompEventoVO.setProperty("DHOCOR", TimeUtils.getNow());
			// ocorrencia must not be null, because toCharArray is called on it.
			acompEventoVO.setProperty("OCORRENCIA", ocorrencia.toCharArray());

			// The event follow-up and the note follow-up commit in separate transactions. A
			// failure in salvarAcompanhamentoNota leaves this row already committed.
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					dwfFacade.createEntity("AcompanhamentoEvento", (EntityVO) acompEventoVO);
				}
			});

			salvarAcompanhamentoNota(nuNota, ocorrencia);
		}

		protected void salvarAcompanhamentoNota(final BigDecimal nuNota, final String ocorrencia) throws Exception {
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					PersistentLocalEntity actEntity = null;
					DynamicVO actVO = null;

					// The key is NUNOTA, SEQUENCIA 0, today and the hour as HHmmss. Calls within
					// the same second append to one row; any other second creates a new row.
					Timestamp hoje = new Timestamp(TimeUtils.getToday());
					BigDecimal hora = BigDecimalUtil.valueOf(hhmmss.format(new Date()));

					try {
						actEntity = dwfFacade.findEntityByPrimaryKey("AcompanhamentoNota",
								new Object[] { nuNota, BigDecimal.ZERO, hoje, hora });
						actVO = (DynamicVO) actEntity.getValueObject();
					} catch (FinderException e) {
						actVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AcompanhamentoNota");
						actVO.setProperty("NUNOTA", nuNota);
						actVO.setProperty("SEQUENCIA", BigDecimal.ZERO);
						actVO.setProperty("DHOCOR", hoje);
						actVO.setProperty("HRACT", hora);
					}

					StringBuffer msg = new StringBuffer();
					msg.append(ocorrencia);
					if (actVO.asString("OCORRENCIAS") != null) {
						// Earlier text comes first, then a dashed separator line, then the new
						// occurrence.
						msg.insert(0, actVO.asString("OCORRENCIAS") + "\n---------------\n");
					}

					// An existing row is updated in place; otherwise the row prepared in the catch
					// block is created.
					actVO.setProperty("OCORRENCIAS", msg.toString());
					if (actEntity == null) {
						dwfFacade.createEntity("AcompanhamentoNota", (EntityVO) actVO);
					} else {
						actEntity.setValueObject((EntityVO) actVO);
					}
				}
			});
		}

		private void processaRetorno(Element retEnvEventoElem) throws Exception {
			Element cStatElem = XMLUtils.SimpleXPath.selectSingleNode(retEnvEventoElem, ".//cStat");
			if (cStatElem == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04919",
						new Exception("Xml retornado para evento de " + getDescricaoEvento()
								+ " não é válido. Não possui o retorno do status (<cStat>)."));
			}

			// A non-numeric cStat makes parseInt throw NumberFormatException.
			int statusRet = Integer.parseInt(cStatElem.getText());

			// Only batch status 128 lets processing continue. Any other status throws, with
			// xMotivo when it is present.
			if (statusRet != 128) { // 128 Lote de evento processado

				Element xMotivoElem = XMLUtils.SimpleXPath.selectSingleNode(retEnvEventoElem, ".//xMotivo");

				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04920",
						new Exception(String.format(
								"Lote de evento para " + getDescricaoEvento()
										+ " não processado. Status de retorno: %d, motivo: %s",
								statusRet, (xMotivoElem == null ? "Sem motivo" : xMotivoElem.getText()))));
			}

			Element retornoEventoElem = XMLUtils.SimpleXPath.selectSingleNode(retEnvEventoElem, ".//retEvento");
			if (retornoEventoElem == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04921",
						new Exception("Xml retornado para evento de " + getDescricaoEvento()
								+ " não é válido. Não possui o elemento (<retEvento>)."));
			}
			// The field is set only once the batch status is 128 and retEvento exists.
			// salvaXmlAutorizacao depends on it being set.
			retEventoElem = retornoEventoElem;

			Element infRetornoElem = XMLUtils.SimpleXPath.selectSingleNode(retornoEventoElem, ".//infEvento");
			Element cStatProcEventElem = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//cStat");

			if (cStatProcEventElem == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04922",
						new Exception("Não foi retornado código de status do processamento do evento de "
								+ getDescricaoEvento() + "."));
			}

			int codStatusProcEvento = Integer.parseInt(cStatProcEventElem.getText());

			// Statuses other than 135 are not rejected here. verificaStatusRetorno decides what
			// happens, after 577–579 have refreshed the UF time zone.
			if (codStatusProcEvento != 135) { // 135 Evento registrado e
												// vinculado à NF-e
				Element xMotivoElem = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//xMotivo");

				String xMotivo = (xMotivoElem == null ? "Sem motivo" : xMotivoElem.getText());

				switch (codStatusProcEvento) {
					case 577:
					case 578:
					case 579:
						// Atualiza o fuso horário da UF com a data de registro do evento
						atualizarTimeZoneByUf(infRetornoElem);
						break;
					default:
						break; // Nenhum tratamento específico
				}

				verificaStatusRetorno(codStatusProcEvento, xMotivo, retEnvEventoElem);
			}
		}

		protected void atualizarTimeZoneByUf(Element infRetornoElem) throws Exception {
			Element dhRegEventoElement = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//dhRegEvento");
			Element cOrgaoElement = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//cOrgao");

			// The time zone is updated only when both dhRegEvento and cOrgao are present;
			// otherwise nothing changes.
			if ((dhRegEventoElement != null) && (cOrgaoElement != null)) {
				// cOrgao is trimmed and read as a number. Non-numeric text throws
				// NumberFormatException.
				int codigoUf = (new BigDecimal(cOrgaoElement.getText().trim())).intValue();
				NfeTimeZone.getInstance().updateUfTimeZone(br.com.meldaria.nfe.util.Estado.getSiglaEstado(codigoUf),
						dhRegEventoElement.getText());
			}
		}

		protected void salvaXmlEnvio(String propertyName) throws Exception {
			if (envEventoElem == null) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04923",
						new IllegalArgumentException(
								"Erro interno ao gravar xml de envio do evento: É necessário informar um valor válido para o elemento <evento>."));
			}

			// The ArquivoNFe row for nuNota must already exist. It is read outside the
			// transaction, and only the write runs inside it.
			final PersistentLocalEntity arquivoNFeEntity = dwfFacade.findEntityByPrimaryKey("ArquivoNFe", nuNota);
			final DynamicVO arquivoNFeVo = (DynamicVO) arquivoNFeEntity.getValueObject();
			arquivoNFeVo.setProperty(propertyName, XMLUtils.elementToString(envEventoElem).toCharArray());

			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					arquivoNFeEntity.setValueObject((EntityVO) arquivoNFeVo);
				}
			});
		}

		protected DynamicVO buildNewSequenciaEventoVO(BigDecimal idLote, final String texto) throws Exception {

			final DynamicVO newEventoNFeVO = (DynamicVO) dwfFacade
					.getDefaultValueObjectInstance("EventoNotaFiscalEletronica");

			newEventoNFeVO.setProperty("NULOTE", idLote);
			newEventoNFeVO.setProperty("NUNOTA", nuNota);
			newEventoNFeVO.setProperty("CODEVENTO", getCodigoEvento());
			// texto must not be null, because toCharArray is called on it.
			newEventoNFeVO.setProperty("TEXTOCORRECAO", texto.toCharArray());

			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					dwfFacade.createEntity("EventoNotaFiscalEletronica", (EntityVO) newEventoNFeVO);
				}
			});

			return newEventoNFeVO;
		}

		protected void salvaXmlAutorizacao(String propertyNamePROTCANC, String propertyNameENVCLI) throws Exception {
			if ((envEventoElem == null) || (retEventoElem == null)) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04924",
						new IllegalArgumentException(
								"Erro interno ao gravar xml de autorização do evento: É necessário informar um valor válido para os elementos <retEvento> e <evento>."));
			}

			final PersistentLocalEntity arquivoNFeEntity = dwfFacade.findEntityByPrimaryKey("ArquivoNFe", nuNota);
			final DynamicVO arquivoNFeVo = (DynamicVO) arquivoNFeEntity.getValueObject();

			// This detaches retEventoElem before it is serialized on the next lines. Serializing
			// still works because only its parent changes, not its content.
			final String xmlEnvioRetorno = buildXmlEnvioRetorno();

			arquivoNFeVo.setProperty(propertyNamePROTCANC, XMLUtils.elementToString(retEventoElem).toCharArray());
			arquivoNFeVo.setProperty(propertyNameENVCLI, xmlEnvioRetorno.toCharArray());

			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					arquivoNFeEntity.setValueObject((EntityVO) arquivoNFeVo);
				}
			});
		}
	}
}
