package br.com.meldaria.modelcore.comercial.nfe;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.labs.homologacao.RegistroBaseHelper;
import br.com.meldaria.nfe.NFeServiceReturn;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.FinderException;

import org.jdom.Document;
import org.jdom.Element;

public class ServicosNFeHelper2 extends DocumentoEletronicoHelper {

	/**
	 * Event type codes; getCodigoEvento returns one of them and it is stored as CODEVENTO and used
	 * in the event table keys.
	 */
	public interface EventosNFe {
		public static final BigDecimal CARTA_CORREACAO = new BigDecimal("110110");
		public static final BigDecimal CANCELAMENTO = new BigDecimal("110111");
		public static final BigDecimal EPEC = new BigDecimal("110140");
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
			XMLUtils.addContentElement(detEventoElem, "descEvento", "Cancelamento");
			XMLUtils.addContentElement(detEventoElem, "nProt", protocoloNfe);
			XMLUtils.addContentElement(detEventoElem, "xJust", texto);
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
			// Cancellation always uses sequence 1. An existing row for (nuNota, code, 1) is reset
			// to unprocessed with the new lot and text; a new row is built only when none exists.
			try {
				final PersistentLocalEntity eventoNFeEntity = dwfFacade.findEntityByPrimaryKey("EventoNotaFiscalEletronica", new Object[] { nuNota, getCodigoEvento(), BigDecimal.ONE });
				final DynamicVO updEventoNFeVO = (DynamicVO) eventoNFeEntity.getValueObject();
				updEventoNFeVO.setProperty("NULOTE", idLote);
				updEventoNFeVO.setProperty("PROCESSADO", "N");
				updEventoNFeVO.setProperty("TEXTOCORRECAO", texto.toCharArray());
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
			// Não possui validação para o Xml de Cancelamento
			return null;
		}

		@Override
		protected void adicionaAcompanhamento(String ocorrencia) throws Exception {
			// Same key as the event row, so a new occurrence overwrites the previous one instead
			// of adding a row.
			try {
				final PersistentLocalEntity acompEventoNFeEntity = dwfFacade.findEntityByPrimaryKey("AcompanhamentoEvento", new Object[] { nuNota, getCodigoEvento(), BigDecimal.ONE });
				final DynamicVO updAcompEventoNFeVO = (DynamicVO) acompEventoNFeEntity.getValueObject();
				updAcompEventoNFeVO.setProperty("DHOCOR", TimeUtils.getNow());
				updAcompEventoNFeVO.setProperty("OCORRENCIA", ocorrencia.toCharArray());
				hnd.execWithTX(new JapeSession.TXBlock() {
					public void doWithTx() throws Exception {
						acompEventoNFeEntity.setValueObject((EntityVO) updAcompEventoNFeVO);
					}
				});
			} catch (FinderException e) {
				criarNovoAcompanhamento(ocorrencia);
			}
			if (getRelatorioServicosNfe() != null)
				getRelatorioServicosNfe().addAviso(nuNota, ocorrencia);

		}

		@Override
		protected void determinaOpcaoServicoEnvio(int statusSefaz, String serieNota, int codModDoc) throws Exception {
			// Without a series the service is chosen by the company's state; otherwise by series,
			// CNPJ and document model.
			if (serieNota == null)
				opcaoEnvio = String.valueOf(SvcPorUf.buscaSvcPorUf(empresa.uf));
			else
				opcaoEnvio = getOpcaoEnvio(serieNota, empresa.cgc, codModDoc);
		}

		@Override
		protected void verificaStatusRetorno(int codStatusProcEvento, String motivo, Element xmlRet) throws Exception {
			String msgErroEventoNaoVinculado = String.format("Lote de evento para %s processado. Mas o evento não foi vinculado a NFe. Status de retorno: %d, motivo: %s.", getDescricaoEvento(), codStatusProcEvento, motivo);
			String msgErroEspecifico = "\nErro na consulta da situação de cancelamento por evento da nota: %s";
			switch (codStatusProcEvento) {
			// 155 only adds a warning to the report; nothing is thrown.
			case 155:
				if (getRelatorioServicosNfe() != null)
					getRelatorioServicosNfe().addAviso(nuNota, motivo);
				break;
			// For these rejections the event may already be registered, so the note is queried by
			// its key and cancellation is accepted only if the returned event matches this key and
			// carries cStat 135 or 155.
			case 218:
			case 420:
			case 501:
			case 573:
			case 580:
				try {
					consultarStatusNotaPelaChave(empresa, nuNota);
					Element retConsSitNFe = respostaServico.getElement();

					Element procEventoNFeElem = getProcEventoNFeCancelamentoElem(retConsSitNFe);
					if (procEventoNFeElem == null) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04929", new Exception(msgErroEventoNaoVinculado + String.format(msgErroEspecifico, "Não foi retornado o elemento <procEventoNFe>.")));
					}
					Element eventoElem = XMLUtils.SimpleXPath.selectSingleNode(procEventoNFeElem, ".//evento");
					if (eventoElem == null) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04930", new Exception(msgErroEventoNaoVinculado + String.format(msgErroEspecifico, "Não foi retornado o elemento <evento>.")));
					}

					Element retornoEventoElem = XMLUtils.SimpleXPath.selectSingleNode(procEventoNFeElem, ".//retEvento");
					if (retornoEventoElem == null) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04931", new Exception(msgErroEventoNaoVinculado + String.format(msgErroEspecifico, "Não foi retornado o elemento <retEvento>.")));
					}

					Element chNFeElem = XMLUtils.SimpleXPath.selectSingleNode(retornoEventoElem, ".//infEvento/chNFe");
					// A missing key, or one different from chaveNfe, means the returned event
					// belongs to another note, and its XML must not be saved as this note's
					// cancellation.
					if (chNFeElem == null || !chNFeElem.getValue().equals(chaveNfe)) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04932", new Exception(msgErroEventoNaoVinculado + String.format(msgErroEspecifico, "Não foi retornado o elemento <retEvento><infEvento><chNFe> ou a chave recebida não corresponde a chave enviada.")));
					}

					Element cStatEventoElem = XMLUtils.SimpleXPath.selectSingleNode(retornoEventoElem, ".//infEvento/cStat");
					if (cStatEventoElem == null) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04933", new Exception(msgErroEventoNaoVinculado + String.format(msgErroEspecifico, "Não foi retornado o elemento <retEvento><infEvento><cStat>.")));
					}

					int cStatusEvento = Integer.parseInt(cStatEventoElem.getText());
					// The returned evento and retEvento replace the ones from this send before
					// saving, so the stored XML is the pair linked to the note.
					if (cStatusEvento == 135 || cStatusEvento == 155) {

						retEventoElem = retornoEventoElem;

						envEventoElem = eventoElem;

						salvaXmlEnvio();
					} else {

						Element xMotivoElem = XMLUtils.SimpleXPath.selectSingleNode(retornoEventoElem, ".//infEvento/xMotivo");
						String xMotivo = xMotivoElem == null ? "Não foi retornado o elemento <retEvento><infEvento><xMotivo>" : xMotivoElem.getText();

						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04934", new Exception(msgErroEventoNaoVinculado + String.format(msgErroEspecifico, xMotivo)));
					}
					// Every path through this try either breaks or throws, so the default case is
					// never reached from this group.
					break;
				} catch (Exception e) {

					// Under 501 any failure above is reported with the fixed deadline message,
					// keeping the original as cause; other codes rethrow it unchanged.
					if (codStatusProcEvento == 501) {
						String msg = "501 - Rejeição: Prazo de cancelamento superior ao previsto na Legislação";
						if (getRelatorioServicosNfe() != null)
							getRelatorioServicosNfe().addAviso(nuNota, msg);
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04928", new Exception(msg, e));
					} else {
						throw e;
					}
				}
			default:
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05679", new Exception(msgErroEventoNaoVinculado));
			}
		}
	}

	private class EventoEpecNFe extends EventoNFe {

		private final String DESCRICAO_EVENTO = "EPEC";
		Map<String, String> param = null;
		/**
		 * Stays 55 unless enviar switches to NFC-e.
		 */
		private int codModDoc = 55;

		EventoEpecNFe() {
			super();
		}

		EventoEpecNFe(RelatorioServicosNfe relatorioServicosNfe) {
			super(relatorioServicosNfe);
		}

		@Override
		protected String getMsgErroEnvioSEFAZ() {
			return "Tentativa de envio de Evento de EPEC de NFe para SCAN ou DPEC. O Evento de EPEC de NFe só pode ser enviado para a Receita Federal (SEFAZ), no momento essa não se encontra em operação.";
		}

		@Override
		protected Element getDetElemento(String texto, String protocoloNfe) throws Exception {

			return null;
		}

		@Override
		public BigDecimal getCodigoEvento() {
			return EventosNFe.EPEC;
		}

		@Override
		protected void salvaXmlEnvio() throws Exception {
			super.salvaXmlEnvio("XMLENVEPEC");
		}

		@Override
		protected BigDecimal getCodOrigem() {
			return new BigDecimal("91");
		}

		@Override
		protected DynamicVO getEventoNFeVO(BigDecimal idLote, String texto) throws Exception {
			DynamicVO eventoNFeVO = null;
			// One event row per note of every EPEC lot. nuNota is left on the last note and only
			// the last built VO is returned; with no notes the result is null.
			for (LoteNFe loteNfe : empresa.lotesDpec) {
				for (DocumentoEletronico nfe : loteNfe.notas) {
					nuNota = nfe.numeroUnico;
					eventoNFeVO = buildNewSequenciaEventoVO(idLote, texto);
				}
			}
			return eventoNFeVO;
		}

		@Override
		protected void salvaXmlAutorizacao() throws Exception {
			super.salvaXmlAutorizacao("XMLPROTAUTEPEC", "XMLENVEPEC");

		}

		@Override
		protected String getDescricaoEvento() {
			return DESCRICAO_EVENTO;
		}

		@Override
		protected NFeServiceReturn assinarXmlEvento(Document xml, Map<String, String> param) throws Exception {
			return SanNFe.validatorVersion().assinarXmlEventoEpec(xml, param);
		}

		@Override
		protected NFeServiceReturn nfeRecepcaoEvento(Document xml, Map<String, String> param) throws Exception {
			return SanNFe.validatorVersion().nfeRecepcaoEventoEpec(xml, param);
		}

		@Override
		protected NFeServiceReturn validarXmlEpec(Document xml, Map<String, String> param) throws Exception {
			return SanNFe.validatorVersion().validarXmlEpec(xml, param);
		}

		@Override
		protected void adicionaAcompanhamento(String ocorrencia) throws Exception {
			// nuNota is switched per note so each one gets its own follow-up, then cleared so no
			// later step acts on the last note of the loop.
			for (LoteNFe loteNfe : empresa.lotesDpec) {
				for (DocumentoEletronico nfe : loteNfe.notas) {
					nuNota = nfe.numeroUnico;
					criarNovoAcompanhamento(ocorrencia);
					if (getRelatorioServicosNfe() != null)
						getRelatorioServicosNfe().addAviso(nuNota, ocorrencia);
				}
			}
			nuNota = null;
		}

		@Override
		protected void determinaOpcaoServicoEnvio(int statusSefaz, String serieNota, int codModDoc) throws Exception {
			// EPEC always uses option 998 here, whatever the status, series or model.
			opcaoEnvio = "998";
		}

		private void criaAcompanhamentoEpec(String ocorrencia, BigDecimal numeroNota) throws Exception {
			final DynamicVO acompEventoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AcompanhamentoEvento");
			acompEventoVO.setProperty("NUNOTA", numeroNota);
			acompEventoVO.setProperty("CODEVENTO", getCodigoEvento());
			acompEventoVO.setProperty("DHOCOR", TimeUtils.getNow());
			acompEventoVO.setProperty("OCORRENCIA", ocorrencia.toCharArray());
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					dwfFacade.createEntity("AcompanhamentoEvento", (EntityVO) acompEventoVO);
				}
			});

			salvarAcompanhamentoNota(numeroNota, ocorrencia);
		}

		/**
		 * Runs in its own transaction; key, emission type and random number are cleared together
		 * and status set to R, so the note no longer carries the EPEC key.
		 */
		private void removeChaveEpec(final BigDecimal numeroUnico) throws Exception {
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", numeroUnico);
					DynamicVO cabVO = (DynamicVO) notaEntity.getValueObject();
					cabVO.setProperty("CHAVENFE", null);
					cabVO.setProperty("TPEMISNFE", null);
					cabVO.setProperty("NUMALEATORIO", null);
					cabVO.setProperty("STATUSNFE", "R");
					notaEntity.setValueObject((EntityVO) cabVO);
				}
			});
		}

		@Override
		protected void verificaStatusRetorno(int codStatusProcEvento, String motivo, Element xmlRet) throws Exception {
			String msgErroEventoNaoVinculado = String.format("Status de retorno: %d, motivo: %s.", codStatusProcEvento, motivo);
			switch (codStatusProcEvento) {
			case 136:
				processaRetornoEpec(xmlRet);
				break;
			case 142: {
				String msgChaves = null;

				// Pending keys are joined with " / ", e.g. two keys A and B give "A / B"; with
				// none the text stays null.
				for (Iterator ite = XMLUtils.SimpleXPath.selectNodes(xmlRet, ".//chNFePend").iterator(); ite.hasNext();) {
					Element chavePendente = (Element) ite.next();
					if (msgChaves == null) {
						msgChaves = chavePendente.getText();
					} else {
						msgChaves += " / " + chavePendente.getText();
					}
				}
				Element chaveNfe = XMLUtils.SimpleXPath.selectSingleNode(xmlRet, ".//chNFe");
				// Only notes of this batch, found through notaPorChave, get the follow-up and have
				// their key removed; other returned keys are ignored.
				if (notaPorChave.containsKey(chaveNfe.getText())) {
					msgErroEventoNaoVinculado += ", Notas Pendentes: " + msgChaves;
					criaAcompanhamentoEpec(msgErroEventoNaoVinculado, notaPorChave.get(chaveNfe.getText()));
					removeChaveEpec(notaPorChave.get(chaveNfe.getText()));
				}
			}
				break;
			default:
				Element chaveNfeErro = XMLUtils.SimpleXPath.selectSingleNode(xmlRet, ".//chNFe");
				if (notaPorChave.containsKey(chaveNfeErro.getText())) {
					criaAcompanhamentoEpec(msgErroEventoNaoVinculado, notaPorChave.get(chaveNfeErro.getText()));
					removeChaveEpec(notaPorChave.get(chaveNfeErro.getText()));
				}

			}

		}

		public void enviar(BigDecimal nuNota, final String texto) throws Exception {
			try {
				hnd = JapeSession.open();
				RegistroBaseHelper.verificarAmbienteEmpresaRegistro(empresa.codigo, empresa.ambiente);
				String textoAux = ComercialNFEUtils.trocaCaracterPorEspaco(texto);
				param = buildParams(empresa);

				// NFC-e (model 65) in a state listed for EPEC NFC-e goes with option 997 and model
				// 65; everything else keeps model 55 with 998.
				if (modeloDocumento.codigo == 65 && NFeUtils.getEmpresasUtilizamEpecNFCe().contains(empresa.uf)) {
					param.put("opcaoEnvio", "997");
					this.codModDoc = 65;
				} else {
					param.put("opcaoEnvio", "998");
				}

				param.put("validarXml", "false");

				addCustomParams(param, codModDoc, empresa.versaoNFe);
				Element eventoElem = gerarXmlEnvioEvento(textoAux, null);
				Element loteElem = XMLUtils.SimpleXPath.selectSingleNode(eventoElem, ".//idLote");
				// The lot id is read back from the generated XML and persisted in its own
				// transaction before sending.
				final BigDecimal idLote = new BigDecimal(loteElem.getText());
				hnd.execWithTX(new JapeSession.TXBlock() {
					public void doWithTx() throws Exception {
						ServicosNFeHelper2.this.persistirLote(idLote);
					}
				});

				// A JDOM element can have only one parent, so it must be detached before becoming
				// the root of a new document.
				Document xmlSig = new Document((Element) eventoElem.detach());

				NFeServiceReturn nfeRet = null;
				try {
					nfeRet = nfeRecepcaoEvento(xmlSig, param);
				} catch (Exception e) {
					// The follow-up is written before rethrowing so the failure is recorded on the
					// notes; a null message becomes "Erro interno.".
					String ocorrencia = e.getMessage() == null ? "Erro interno." : "Erro no envio do evento " + getDescricaoEvento() + ": " + e.getMessage();
					adicionaAcompanhamento(ocorrencia);
					EventNfeException nfeE = (EventNfeException) SKError.registry(TSLevel.ERROR, "CORE_E04925", new EventNfeException(e.getMessage()));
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
				// Event rows for the notes are created only after the return was processed without
				// error.
				for (LoteNFe loteNfe : empresa.lotesDpec) {
					for (DocumentoEletronico nfe : loteNfe.notas) {
						buildNewSequenciaEventoEpecVO(idLote, textoAux, nfe.numeroUnico);
					}
				}
			} catch (Exception e) {
				// Every failure, including the wrapped ones above, leaves through
				// MGEModelException; the session is closed on every path.
				MGEModelException.throwMe(e);
			} finally {
				JapeSession.close(hnd);
			}
		}

	}
}
