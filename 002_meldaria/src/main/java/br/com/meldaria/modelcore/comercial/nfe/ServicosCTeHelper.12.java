package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.dfe.EventoDFe;
import br.com.meldaria.modelcore.comercial.dfe.EventoDFeCTe;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.nfe.AssinadorNFe;
import br.com.meldaria.nfe.NFeServiceReturn;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import org.jdom.Document;
import org.jdom.Element;

public class ServicosCTeHelper extends DocumentoEletronicoHelper {

	/**
	 * Sends the service-disagreement event and never throws. The result holds concluido "S" or
	 * "N", and on failure a mensagem with the exception text is added before concluido.
	 */
	public Element eventoPrestacaoServicoDesarco(final InfoEventoPrestServDesacordo info) throws Exception {
		Element retorno = new Element("retorno");
		final Element concluido = new Element("concluido");

		JapeSession.SessionHandle hnd = null;
		try {
			try {
				hnd = JapeSession.open();
				hnd.execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						EventoPrestacaoServicoDesacordoCTe evento = new EventoPrestacaoServicoDesacordoCTe();
						evento.enviarEventoPrestServDesacordo(info);
						// This is set only after the send and all response processing return
						// without error.
						concluido.setText("S");
					}
				});
			} finally {
				JapeSession.close(hnd);
			}
		} catch (Exception e) {
			e.printStackTrace();
			concluido.setText("N");
			Element msg = new Element("mensagem");
			msg.setText(e.getMessage());
			retorno.addContent(msg);
		}
		retorno.addContent(concluido);

		return retorno;
	}

	private class EventoPrestacaoServicoDesacordoCTe extends EventoCTe {

		protected String observacao;
		protected Timestamp dhEvento;
		protected BigDecimal codUsu;
		protected Element xmlEnv;
		protected String versao;

		/**
		 * Opens its own session, closed in finally. Any failure, including one from the status
		 * check, is rethrown as MGEModelException.
		 */
		public void enviarEventoPrestServDesacordo(InfoEventoPrestServDesacordo info) throws MGEModelException {
			try {
				hnd = JapeSession.open();
				DynamicVO empresaVo = (DynamicVO) ServicosCTeHelper.this.dwfFacade.findEntityByPrimaryKeyAsVO("Empresa",
						info.getCodEmp());
				empresa = new Empresa(empresaVo);
				codUsu = info.getCodUsu();
				chaveCte = info.getChaveCTe();
				observacao = info.getObservacao();
				versao = CTeUtils.getVersaoTag(empresa.versaoCTe);

				Element eventoElem = gerarXmlEnvioEvento(info.getSequencia());
				opcaoEnvio = "1";

				Map<String, String> param = ServicosCTeHelper.this.buildParams(empresa);
				param.put("xmlAssinado", "true");
				// The first two digits of the CT-e access key give the state code used to look up
				// the state abbreviation. A non-numeric prefix throws and is rethrown below as
				// MGEModelException.
				param.put("uf", Estado.getSiglaEstado(Integer.parseInt(chaveCte.substring(0, 2))));
				param.put("cnpj", empresa.cgc);
				param.put("tipoAmbiente", empresa.ambiente);
				param.put("opcaoEnvio", opcaoEnvio);
				param.put("versao", versao);

				// If the parameter cannot be read, the debug flag is simply left unset.
				try {
					param.put("debug.xml.log", String
							.valueOf(MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log")));
				} catch (Exception e) {
				}

				// The element is detached and then rebuilt from a UTF-8 string, so a new Document
				// built from text goes to signing.
				Document xml = new Document((Element) eventoElem.detach());
				String strXml = XMLUtils.documentToString(xml, "UTF-8");
				xml = XMLUtils.buildDocumentFromString(strXml);
				AssinadorNFe.setCurrent(empresa.cgc);

				NFeServiceReturn cteRet = assinarXmlEvento(xml, param);

				if (cteRet != null) {
					param.put("xmlAssinado", "true");
					xml = cteRet.getXmlSigned();
				}

				this.xmlEnv = xml.getRootElement();
				cteRet = cteRecepcaoEvento(xml, param);

				BigDecimal codStatus = null;
				// An element already held in cteElement is kept, so the signed document is not
				// detached again.
				if (this.cteElement == null) {
					this.cteElement = xml.detachRootElement();
				}
				// Requests from the XML import portal record the result as a DFe event and update
				// the import. Other requests only process the status.
				if ("PORTALIMPORTACAOXML".equals(info.getTelaOrigem())) {
					EventoDFe eventoDFe = new EventoDFeCTe();
					eventoDFe.setXmlEvento(cteRet.getElement());
					eventoDFe.setChaveAcesso(info.getChaveCTe());
					eventoDFe.setCodEmp(info.getCodEmp());

					processaRetorno(eventoDFe);
					MDeUtils.gravarEvento(ServicosCTeHelper.this.dwfFacade, eventoDFe);
				} else {
					codStatus = this.processaRetorno(cteRet.getElement());
				}

			} catch (Exception e) {
				MGEModelException.throwMe(e);
			} finally {
				JapeSession.close(hnd);
			}
		}

		@Override
		protected BigDecimal processaRetorno(Element retEnvEventoElem) throws Exception {
			Element infRetornoElem = XMLUtils.SimpleXPath.selectSingleNode(retEnvEventoElem, ".//infEvento");
			this.xmlRet = retEnvEventoElem;

			Element cStatProcEventElem = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//cStat");
			if (cStatProcEventElem == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03992",
						new Exception("Não foi retornado código de status do processamento do evento de "
								+ this.getDescricaoEvento() + "."));
			}

			// A non-numeric cStat throws NumberFormatException here.
			this.codStatusProcEvento = new BigDecimal(cStatProcEventElem.getText());

			Element xMotivoElem = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//xMotivo");
			this.xMotivo = xMotivoElem == null ? "Sem motivo" : xMotivoElem.getText();

			Element dhRegEventoElem = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//dhRegEvento");
			if (dhRegEventoElem != null && StringUtils.getEmptyAsNull(dhRegEventoElem.getText()) != null) {
				// The pattern has no offset, and SimpleDateFormat ignores trailing text. The time
				// is therefore read in the JVM's default zone.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				this.dhRecibo = new Timestamp(sdf.parse(dhRegEventoElem.getText()).getTime());
			}

			Element nProtElement = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//nProt");
			if (nProtElement != null && StringUtils.getEmptyAsNull(nProtElement.getText()) != null) {
				this.nroRecibo = nProtElement.getText();
			}

			// Only status 135 passes. verificaStatusRetorno always throws, so the record is saved
			// only for 135.
			if (this.codStatusProcEvento.intValue() != 135) {
				verificaStatusRetorno(this.codStatusProcEvento.intValue(), this.xMotivo);
			}

			salvaXmlAutorizacao();

			return this.codStatusProcEvento;
		}

		/**
		 * A failure while reading the response is held back so the import record is still updated.
		 * It is then rethrown as CORE_E04007, keeping only the original message.
		 */
		private void processaRetorno(final EventoDFe eventoDFe) throws Exception {
			Exception exception = null;
			try {
				this.processaRetorno(eventoDFe.getXmlEvento());
			} catch (Exception e) {
				exception = e;
			}

			// Status 218 is handled as the CT-e being canceled. If processing failed before cStat
			// was read, the status stays null and this is false.
			boolean cteCancelado = this.codStatusProcEvento != null
					&& new BigDecimal(218).compareTo(this.codStatusProcEvento) == 0;
			// The event fields are filled only when the CT-e is not canceled.
			if (!cteCancelado) {
				eventoDFe.setDescrEvento("Desacordo da Prestação de Serviço");
				eventoDFe.setStatus("M");
				eventoDFe.setDhEvento(this.dhRecibo);
				eventoDFe.setNumProtocolo(this.nroRecibo);
				eventoDFe.setCodEmp(empresa.codigo);
				eventoDFe.setInfComplementar(this.observacao);
				eventoDFe.setTipoAmbiente(empresa.ambiente);
				eventoDFe.setSituacaoMDe(MDeUtils.TipoOperacaoMDe.getCodigo("5"));
			}
			Collection<PersistentLocalEntity> importacoes = ServicosCTeHelper.this.dwfFacade.findByDynamicFinder(
					new FinderWrapper("ImportacaoXMLNotas", "this.CHAVEACESSO = ? AND this.CODEMP = ? ",
							new Object[] { eventoDFe.getChaveAcesso(), eventoDFe.getCodEmp() }));
			// Only the first matching import for this key and company is updated.
			if (!importacoes.isEmpty()) {
				PersistentLocalEntity importacao = importacoes.iterator().next();
				DynamicVO importacaoVO = (DynamicVO) importacao.getValueObject();
				// A canceled CT-e whose SITUACAOCTE is already "C" goes to the else branch and
				// gets the MDe update.
				if (cteCancelado && !"C".equals(importacaoVO.asString("SITUACAOCTE"))) {
					importacaoVO.setProperty("SITUACAOCTE", "C");
					importacaoVO.setProperty("STATUS", BigDecimal.valueOf(1));
					importacaoVO.setProperty("ULTEVEDFE", "CT-e cancelado");
				} else {
					importacaoVO.setProperty("SITUACAOMDE", MDeUtils.TipoOperacaoMDe.getCodigo("5"));
					importacaoVO.setProperty("ULTEVEDFE", eventoDFe.getDescrEvento());
				}
				importacao.setValueObject((EntityVO) importacaoVO);
			}
			if (exception != null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04007",
						new Exception(exception.getMessage()));
			}
		}

		@Override
		protected String getMsgErroEnvioSEFAZ() {
			return null;
		}

		@Override
		protected Element getDetElemento() throws Exception {
			Element detEventoElem = new Element("detEvento");
			detEventoElem.setAttribute("versaoEvento", CTeUtils.getVersaoTag(empresa.versaoCTe));
			Element evPrestDesacordo = new Element("evPrestDesacordo");
			Element descEvento = new Element("descEvento");
			descEvento.setText("Prestacao do Servico em Desacordo");
			evPrestDesacordo.addContent(descEvento);

			Element indDesacordoOper = new Element("indDesacordoOper");
			indDesacordoOper.setText("1");
			evPrestDesacordo.addContent(indDesacordoOper);

			Element xObs = new Element("xObs");

			// The length rule is checked on the raw text, before special characters are removed.
			// This runs while the XML is being built, so nothing is sent when it fails.
			if (StringUtils.isEmpty(observacao) || observacao.length() < 15 || observacao.length() > 255) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04008", new Exception(
						"Observação deve ter tamanho mínimo de 15 e máximo de 255 caracteres"));
			}
			xObs.setText(NFeUtils.removeCaracteresEspeciais(observacao));
			evPrestDesacordo.addContent(xObs);
			detEventoElem.addContent(evPrestDesacordo);
			return detEventoElem;
		}

		@Override
		protected BigDecimal getCodigoEvento() {
			return new BigDecimal("610110");
		}

		@Override
		protected String getDescricaoEvento() {
			return null;
		}

		@Override
		protected void adicionaAcompanhamento(String ocorrencia) throws Exception {
		}

		@Override
		protected void salvaXmlEnvio() throws Exception {
		}

		@Override
		protected void salvaXmlAutorizacao() throws Exception {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			DynamicVO eventoServicoDesacordoVO = (DynamicVO) dwfEntityFacade
					.getDefaultValueObjectInstance("EventoServicoDesacordo");
			eventoServicoDesacordoVO.setProperty("CODEMP", empresa.codigo);
			eventoServicoDesacordoVO.setProperty("DHEVENTO", this.dhEvento);
			eventoServicoDesacordoVO.setProperty("DHPROTOC", this.dhRecibo);
			eventoServicoDesacordoVO.setProperty("NUMPROTOC", this.nroRecibo);
			eventoServicoDesacordoVO.setProperty("OBS", this.observacao);
			eventoServicoDesacordoVO.setProperty("TPAMB", empresa.ambiente);
			// Both documents are serialized before getXMLEnvCli runs. That call moves xmlEnv and
			// xmlRet into a new procEventoCTe element, so this order must be kept.
			eventoServicoDesacordoVO.setProperty("XML", XMLUtils.elementToString(this.xmlEnv).toCharArray());
			eventoServicoDesacordoVO.setProperty("XMLPROTAUT", XMLUtils.elementToString(this.xmlRet).toCharArray());
			eventoServicoDesacordoVO.setProperty("XMLENVCLI", this.getXMLEnvCli().toCharArray());
			eventoServicoDesacordoVO.setProperty("CODUSU", this.codUsu);
			eventoServicoDesacordoVO.setProperty("CHAVECTE", this.chaveCte);
			dwfEntityFacade.createEntity("EventoServicoDesacordo", (EntityVO) eventoServicoDesacordoVO);
		}

		private String getXMLEnvCli() throws Exception {
			Element xmlEnvCli = new Element("procEventoCTe");
			xmlEnvCli.setAttribute("versao", versao);
			xmlEnvCli.addContent(this.xmlEnv);
			// A JDOM element can only be added to one parent, so xmlRet is detached first. After
			// this call, xmlRet no longer belongs to the SEFAZ response.
			this.xmlRet.detach();
			xmlEnvCli.addContent(this.xmlRet);
			return XMLUtils.elementToString(xmlEnvCli);
		}

		@Override
		public Element gerarXmlEnvioEvento(BigDecimal sequenciaEnvio) throws Exception {
			Element retorno = null;
			Element eventoCTeElem = new Element("eventoCTe");
			eventoCTeElem.setAttribute("versao", CTeUtils.getVersaoTag(empresa.versaoCTe));
			retorno = eventoCTeElem;
			Element infEventoElem = new Element("infEvento");
			eventoCTeElem.addContent(infEventoElem);
			StringBuilder idBuf = new StringBuilder();
			// Version 4.00 pads the sequence to 3 digits; other versions pad to 2. For example,
			// sequence 1 gives "ID" + "610110" + key + "001" under 4.00, and "...01" otherwise.
			if ("4.00".equals(CTeUtils.getVersaoTag(empresa.versaoCTe).toString())) {
				idBuf.append("ID").append(getCodigoEvento()).append(chaveCte)
						.append(StringUtils.stringZero(sequenciaEnvio, 3));
			} else {
				idBuf.append("ID").append(getCodigoEvento()).append(chaveCte)
						.append(StringUtils.stringZero(sequenciaEnvio, 2));
			}
			infEventoElem.setAttribute("Id", idBuf.toString());
			XMLUtils.addContentElement(infEventoElem, "cOrgao", this.chaveCte.substring(0, 2));
			XMLUtils.addContentElement(infEventoElem, "tpAmb", empresa.ambiente);
			XMLUtils.addContentElement(infEventoElem, "CNPJ", empresa.cgc);
			XMLUtils.addContentElement(infEventoElem, "chCTe", this.chaveCte);
			// The same instant is used for the XML text and for the dhEvento field saved later
			// with the event.
			Date dhEvento = new Date(
					NfeTimeZone.getInstance().getTimeByUf("cte_" + empresa.uf));
			SimpleDateFormat formatDhEventoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			String data = formatDhEventoFormat.format(dhEvento) + NfeTimeZone.getInstance()
					.getTimeZoneByUf("cte_" + empresa.uf);
			this.dhEvento = new Timestamp(dhEvento.getTime());
			XMLUtils.addContentElement(infEventoElem, "dhEvento", data);
			XMLUtils.addContentElement(infEventoElem, "tpEvento", getCodigoEvento());
			XMLUtils.addContentElement(infEventoElem, "nSeqEvento", sequenciaEnvio);
			Element detEventoElem = getDetElemento();
			infEventoElem.addContent(detEventoElem);

			// The namespace is applied after detEvento is attached, so it covers the whole tree.
			XMLUtils.setNamespaceRecursively(retorno, ConstantsCTe.NAMESPACE_CTE);
			return retorno;
		}

		@Override
		protected DynamicVO getEventoCTeVO() throws Exception {
			return null;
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
		protected void determinaOpcaoServicoEnvio(int statusSefaz, String serieNota) throws Exception {
		}

		@Override
		protected void verificaStatusRetorno(int codStatusProcEvento, String motivo) throws Exception {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04009", new Exception(motivo));
		}

		@Override
		protected void atualizaInformacoesEvento() throws Exception {
		}

		private EventoPrestacaoServicoDesacordoCTe() {
		}
	}
}
