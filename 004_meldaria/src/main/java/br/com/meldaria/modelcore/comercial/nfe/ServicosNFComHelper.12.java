package br.com.meldaria.modelcore.comercial.nfe;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.nfe.NFeServiceReturn;
import br.com.meldaria.nfe.util.Constants;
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

public class ServicosNFComHelper extends DocumentoEletronicoHelper {

	/**
	 * Gives the six-digit hour used as HRACT and as part of the note tracking key.
	 */
	private DateFormat hhmmss              = new SimpleDateFormat("HHmmss");

	public static void gerarLoteNFCom(Collection<BigDecimal> numerosNotas) throws Exception {
		ServiceContext ctx = ServiceContext.getCurrent();

		Collection<BigDecimal> numeroNotasConfirmadas = new ArrayList<>();
		BarramentoRegra.DadosBarramento dadosBarramento = confirmarNotas(numerosNotas, numeroNotasConfirmadas);

		ServicosNFeHelper2.RelatorioServicosNfe relatorioServico = null;
		// With no confirmed notes, an empty report is still passed on, so montaResultado always
		// receives the bus data.
		if (!numeroNotasConfirmadas.isEmpty()) {
			ServicosNFComHelper nfComHelper = ServicosNFComHelper.build();
			// Defaults to false when the session property is absent. Billing-scheduler runs build
			// contingencies per note, and all other runs build them per company.
			if ((Boolean) JapeSessionContext.getProperty("agendador.faturamento.pedido", false)) {
				nfComHelper.adicionaContingencias(buildContingenciasPorNota(numeroNotasConfirmadas));
			} else {
				nfComHelper.adicionaContingencias(buildContingenciasPorEmpresa(ctx));
			}
			nfComHelper.gerarLotes(numeroNotasConfirmadas);

			relatorioServico = nfComHelper.getRelatorioServicos();
		} else {
			relatorioServico = new  ServicosNFeHelper2.RelatorioServicosNfe() ;
		}
		ComercialNFEUtils.montaResultado(ctx, relatorioServico, dadosBarramento);
	}

	public static void gerarLoteNFComSemIntegracao(Collection<BigDecimal> numerosNotas) throws Exception {
		Collection<BigDecimal> numeroNotasConfirmadas = new ArrayList<>();
		confirmarNotas(numerosNotas, numeroNotasConfirmadas);

		// Without integration, having no confirmed note is an error instead of an empty result.
		if (numeroNotasConfirmadas.isEmpty()) {
			throw new Exception(I18nServerSideBundle.getString("loteNaoEnviado", ServicosNFComHelper.class));
		} else {
			ServicosNFComHelper nfComHelper = ServicosNFComHelper.build();
			nfComHelper.gerarLotes(numeroNotasConfirmadas,false, true);
		}
	}

	private static Collection<BigDecimal> buildListaNotas(ServiceContext ctx) throws Exception {

		// Reads every nunota under the required notas element of the request.
		Element notas = XMLUtils.getRequiredChild(ctx.getRequestBody(), "notas");
		Collection<BigDecimal> numerosNotas = XMLUtils.getChildrenContentAsBigDecimalCollection(notas, "nunota");
		return numerosNotas;
	}

	private void salvaChaveCabNota(DynamicVO notaVO, DocumentoEletronico nfe, String ambiente) {
		notaVO.setProperty("NUMALEATORIO", BigDecimalUtil.valueOf(nfe.chave.getNumeroAleatorio()));
		notaVO.setProperty("CHAVENFCOM", nfe.chave.getChave());
		notaVO.setProperty("TPEMISNFCOM", BigDecimalUtil.valueOf(nfe.chave.getTipoEmissao()));
		notaVO.setProperty("TPAMBNFCOM", ambiente);
		Timestamp now = TimeUtils.getNow();
		Timestamp dataMovimento = notaVO.asTimestamp("DTMOV");
		// HRMOV is refreshed only when the movement date is today; on any other day the stored
		// hour is kept.
		if (TimeUtils.compareOnlyDates(dataMovimento, now) == 0) {
			notaVO.setProperty("HRMOV", TimeUtils.timestamp2BigDecimal(now));
		}
	}

	/**
	 * Classe abstrata que ira lidar com as especificidades de cada evento.
	 */
	private abstract class EventoNFe {
		protected Element retEventoElem;
		protected Element envEventoElem;
		protected Map<String, BigDecimal> notaPorChave;
		private ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosNfe;
		protected BigDecimal nuNota;
		protected Empresa empresa;
		protected ModeloDocumento modeloDocumento;
		protected String chaveNFCom;
		protected String opcaoEnvio;
		protected JapeSession.SessionHandle hnd;

		protected abstract String getMsgErroEnvioSEFAZ();

		protected abstract Element getDetElemento(String texto, String protocoloNfe) throws Exception;

		protected abstract BigDecimal getCodigoEvento();

		protected abstract void salvaXmlEnvio() throws Exception;

		protected abstract void salvaXmlAutorizacao() throws Exception;

		protected abstract DynamicVO getEventoNFeVO(final BigDecimal naoAlteraCodEvento, String texto) throws Exception;

		protected abstract String getDescricaoEvento();

		protected abstract NFeServiceReturn assinarXmlEvento(Document documentoEnvio, Map<String, String> globalOptions)
				throws Exception;

		protected abstract NFeServiceReturn nfeRecepcaoEvento(Document documentoEnvio, Map<String, String> globalOptions)
				throws Exception;

		protected abstract void adicionaAcompanhamento(String ocorrencia) throws Exception;

		protected abstract void determinaOpcaoServicoEnvio(int versaoCodigoEstado, String descricaoEstado, int tipoEmissao)
				throws Exception;

		protected abstract void verificaStatusRetorno(int status, String xMotivo, Element retEvento) throws Exception;

		protected abstract int getCstatSucesso();

		/**
		 * Uses the company's IBGE UF code by default. Subclasses may override it for a different
		 * issuing body.
		 */
		protected BigDecimal getCodOrigem() {
			return empresa.ufIbge;
		}

		/**
		 * Placeholders are event description (%s), status code (%d) and reason (%s).
		 */
		static final protected String MSG_EVENTO_NAO_VINCULADO = "Evento de %s processado, mas não vinculado a NFCom. \nStatus de retorno: %d, motivo: %s.";

		EventoNFe() {

		}

		EventoNFe(ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosNfe) {
			this.relatorioServicosNfe = relatorioServicosNfe;
		}

		public ServicosNFeHelper2.RelatorioServicosNfe getRelatorioServicosNfe() {
			return relatorioServicosNfe;
		}

		public Element gerarXmlEnvioEvento(String texto, String protocoloNfe) throws Exception {

			// Only the first sequence is ever sent. Padded to three digits, 1 becomes "001" at the
			// end of the event ID.
			BigDecimal seqEvento = BigDecimal.ONE;

			// The event time is taken in the company UF's time zone, and that zone's offset is
			// appended to the formatted text.
			Date dhEvento = new Date(NfeTimeZone.getInstance().getTimeByUf(empresa.uf));
			SimpleDateFormat formatDhEventoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			String data = formatDhEventoFormat.format(dhEvento) + NfeTimeZone.getInstance().getTimeZoneByUf(empresa.uf);


			Element eventoNFComElem = new Element("eventoNFCom");
            Element infEventoElem = new Element("infEvento");

            XMLUtils.addContentElement(infEventoElem, "cOrgao", getCodOrigem());
            XMLUtils.addContentElement(infEventoElem, "tpAmb", empresa.ambienteNFCom);
            XMLUtils.addContentElement(infEventoElem, "CNPJ", empresa.cgc);
            XMLUtils.addContentElement(infEventoElem, "chNFCom", chaveNFCom);
            XMLUtils.addContentElement(infEventoElem, "dhEvento", data);
            XMLUtils.addContentElement(infEventoElem, "tpEvento", getCodigoEvento());
            XMLUtils.addContentElement(infEventoElem, "nSeqEvento", seqEvento);

			StringBuilder idBuf = montaEventoID(seqEvento);
			infEventoElem.setAttribute("Id", idBuf.toString());

            Element detEventoElem = new Element("detEvento");
            detEventoElem.addContent(getDetElemento(texto, protocoloNfe));
            detEventoElem.setAttribute("versaoEvento", ComercialUtils.getVersaoNFCom());

            infEventoElem.addContent(detEventoElem);
            eventoNFComElem.addContent(infEventoElem);

            // Must stay after all children are added, so the detail element from the subclass also
            // gets the NFCom namespace.
            XMLUtils.setNamespaceRecursively(eventoNFComElem, Constants.NAMESPACE_NFCOM);
			XMLUtils.setAttibuteValue(eventoNFComElem, "versao",NFComUtils.getVersaoTag( data, 0,1));
			return eventoNFComElem;

		}

		/**
		 * Monta o ID do evento.
		 *
		 * @param seqEvento - número sequencial do evento
		 * @return StringBuilder - ID do evento
		 */
		private StringBuilder montaEventoID(BigDecimal seqEvento) {

			// ID is "ID", then the event code, then the NFCom key, then the sequence zero-padded
			// to three digits.
			StringBuilder idBuf = new StringBuilder();
			idBuf.append("ID").append(getCodigoEvento()).append(chaveNFCom)
					.append(StringUtils.stringZero(seqEvento, 3));
			return idBuf;
		}

		/**
		 * This overload wraps the pair in procEventoNFe.
		 */
		private String buildXmlEnvioRetorno() throws Exception {

            return buildXmlEnvioRetorno("procEventoNFe");
        }

		private String buildXmlEnvioRetorno(String tagPrincipal) throws Exception {
			Element procEventoNFeElem = new Element(tagPrincipal);
            procEventoNFeElem.setAttribute("versao", NFComUtils.getVersaoTag());
            // detach() moves both elements out of their current parents and into this wrapper, so
            // afterwards envEventoElem and retEventoElem belong to the new document.
            procEventoNFeElem.addContent(envEventoElem.detach());
            procEventoNFeElem.addContent(retEventoElem.detach());

            // The namespace is applied after both children are attached, so the stored return
            // element also carries the NFCom namespace when serialized later.
            XMLUtils.setNamespaceRecursively(procEventoNFeElem, Constants.NAMESPACE_NFCOM);
			Document docEnvCli = new Document(procEventoNFeElem);

			return XMLUtils.documentToString(docEnvCli, "UTF-8");
		}

		protected void criarNovoAcompanhamento(String ocorrencia) throws Exception {

			final DynamicVO acompEventoVO = (DynamicVO) dwfFacade
					.getDefaultValueObjectInstance("AcompanhamentoEvento");

			acompEventoVO.setProperty("NUNOTA", nuNota);
			acompEventoVO.setProperty("CODEVENTO", getCodigoEvento());
			acompEventoVO.setProperty("DHOCOR", TimeUtils.getNow());
			// ocorrencia must not be null.
			acompEventoVO.setProperty("OCORRENCIA", ocorrencia.toCharArray());

			// The event tracking row is committed in its own transaction, apart from the note
			// tracking below, so a failure there does not undo it.
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					dwfFacade.createEntity("AcompanhamentoEvento", (EntityVO) acompEventoVO);
				}
			});

			// salva acompanhamento nota
			salvarAcompanhamentoNota(nuNota, ocorrencia);
		}

		protected void salvarAcompanhamentoNota(final BigDecimal nuNota, final String ocorrencia) throws Exception {

			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					PersistentLocalEntity actEntity = null;
					DynamicVO actVO = null;
					// The key is the note, sequence zero, today's date and the current time to the
					// second, so a row is reused only when two occurrences land in the same
					// second.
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

					// se já existir ocorrencia, acrescenta nova
					if (actVO.asString("OCORRENCIAS") != null) {
						msg.insert(0, actVO.asString("OCORRENCIAS") + "\n---------------\n");
					}

					actVO.setProperty("OCORRENCIAS", msg.toString());

					// A row that was not found is created; an existing one is updated with the
					// appended text.
					if (actEntity == null) {
						dwfFacade.createEntity("AcompanhamentoNota", (EntityVO) actVO);
					} else {
						actEntity.setValueObject((EntityVO) actVO);
					}
				}
			});

		}

		/**
		 * Processa o retorno da SEFAZ
		 *
		 * @param retEnvEventoElem
		 * @throws Exception
		 */
		@SuppressWarnings("incomplete-switch")
		private void processaRetorno(Element retEnvEventoElem) throws Exception {

			// A missing return element is reported with the event description.
			if (retEnvEventoElem == null) {
				throw new Exception("Xml retornado para evento de " + getDescricaoEvento()
						+ " não é válido. Não possui o elemento (<retEventoNFCom>).");
			}
			// Pega o retEvento do WS
			retEventoElem = retEnvEventoElem;
			// pega o infEvento do retWS
			Element infRetornoElem = XMLUtils.SimpleXPath.selectSingleNode(retEnvEventoElem, ".//infEvento");

			Element cStatProcEventElem = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//cStat");

			if (cStatProcEventElem == null) {
				throw new Exception(
						"Não foi retornado código de status do processamento do evento de " + getDescricaoEvento() + ".");
			}

			// A non-numeric cStat throws NumberFormatException here.
			int codStatusProcEvento = Integer.parseInt(cStatProcEventElem.getText());
			// verifica se o código de sucesso foi atingido
			if (codStatusProcEvento != getCstatSucesso()) {

				Element xMotivoElem = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//xMotivo");
				String xMotivo = xMotivoElem == null ? "Sem motivo" : xMotivoElem.getText();

				// For these statuses the UF time zone is refreshed from the returned dhRegEvento.
				// This happens before verificaStatusRetorno, which may throw and would skip it.
				switch (codStatusProcEvento) {
					case 577:
					case 578:
					case 579:
						atualizarTimeZoneByUf(infRetornoElem);
						break;
				}
				verificaStatusRetorno(codStatusProcEvento, xMotivo, retEnvEventoElem);

				// The rejection is saved only if verificaStatusRetorno returns without throwing.
				salvaRejeicaoNFCom(envEventoElem, nuNota, codStatusProcEvento);

			}
		}

		protected void atualizarTimeZoneByUf(Element infRetornoElem) throws Exception {
			Element dhRegEventoElement = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//dhRegEvento");
			Element cOrgaoElement = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//cOrgao");

			// The time zone changes only when both dhRegEvento and cOrgao are present; otherwise
			// the return is ignored.
			if (dhRegEventoElement != null && cOrgaoElement != null) {
				int codigoUf = (new BigDecimal(cOrgaoElement.getText().trim())).intValue();
				NfeTimeZone.getInstance().updateUfTimeZone(br.com.meldaria.nfe.util.Estado.getSiglaEstado(codigoUf),
						dhRegEventoElement.getText());
			}
		}

		/**
		 *  Salva em um campo do tipo xml o Evento de NFCom enviado para a SEFAZ.
		 *
		 * @param propertyName
		 * @throws Exception
		 */
		protected void salvaXmlEnvio(String propertyName) throws Exception {
			if (envEventoElem == null) {
				throw new IllegalArgumentException(
						"Erro interno ao gravar xml de envio do evento: É necessário informar um valor válido para o elemento <evento>.");
			}

			PersistentLocalEntity arquivoNFeEntity = dwfFacade
					.findEntityByPrimaryKey("ArquivoNFe", nuNota);
			DynamicVO arquivoNFeVo = (DynamicVO) arquivoNFeEntity.getValueObject();
			arquivoNFeVo.setProperty(propertyName, XMLUtils.elementToString(envEventoElem).toCharArray());
			// Only the write runs inside the transaction; the lookup and the property change
			// happen before it.
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					arquivoNFeEntity.setValueObject((EntityVO) arquivoNFeVo);
				}
			});

		}

		protected DynamicVO buildNewSequenciaEventoVO(BigDecimal idLote, String texto) throws Exception {
			final DynamicVO newEventoNFeVO = (DynamicVO) dwfFacade
					.getDefaultValueObjectInstance("EventoNotaFiscalEletronica");
			newEventoNFeVO.setProperty("NULOTE", idLote);
			newEventoNFeVO.setProperty("NUNOTA", nuNota);
			newEventoNFeVO.setProperty("CODEVENTO", getCodigoEvento());
			// texto must not be null.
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

			// Both the sent event and the return must be set, because both are stored and wrapped
			// together.
			if (envEventoElem == null || retEventoElem == null) {
				throw new IllegalArgumentException(
						"Erro interno ao gravar xml de autorização do evento: É necessário informar um valor válido para os elementos <retEvento> e <evento>.");
			}

			PersistentLocalEntity arquivoNFeEntity = dwfFacade
					.findEntityByPrimaryKey("ArquivoNFe", nuNota);
			DynamicVO arquivoNFeVo = (DynamicVO) arquivoNFeEntity.getValueObject();

			// The wrapper is built before retEventoElem is serialized, so the PROTCANC value
			// already has the NFCom namespace that buildXmlEnvioRetorno sets.
			String xmlEnvioRetorno = buildXmlEnvioRetorno("procEventoNFCom");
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
