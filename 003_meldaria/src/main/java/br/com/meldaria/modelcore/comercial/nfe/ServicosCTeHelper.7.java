package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SASUtil;
import br.com.meldaria.nfe.AssinadorNFe;
import br.com.meldaria.nfe.NFeServiceReturn;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.FinderException;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

public class ServicosCTeHelper extends DocumentoEletronicoHelper {

	@Override
	protected void updateStatusNota(DocumentoEletronico documentoEletronico, String status)
			throws Exception, PersistenceException {
		// Loads the note by numero unico and writes only STATUSCTE. A missing note fails in the
		// finder.
		PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota",
				documentoEletronico.numeroUnico);
		DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
		notaVO.setProperty("STATUSCTE", status);
		notaEntity.setValueObject((EntityVO) notaVO);
	}

	private void insereLogoMeldariaSePermitido(StringBuffer messageBuf) {
		// The footer is added only when the removal parameter is off.
		if (!paramRemoverLogoMeldariaEmail) {
			messageBuf.append("<HR WIDTH=100% style=\"border:1px solid #228B22;\">");
			messageBuf.append(
					"<a href=\"http://www.fornecedor.example\"><img src= \"http://aplicacoes.fornecedor.example/imagens/logo_fornecedor.jpg\"></a>");
			messageBuf.append(
					"<i>Powered by Fornecedor Exemplo. -</i> <a href=\"http://www.fornecedor.example\">www.fornecedor.example</a><br>");
			messageBuf.append("<HR WIDTH=100% style=\"border:1px solid #228B22;\">");
		}
	}

	@Override
	protected void marcarStatusNotaComoAguardandoCorrecao(DocumentoEletronico documentoEletronico, Element xmlProtocolo, DynamicVO notaVO)
		throws Exception {
		// The in-memory status is kept in step with the VO. The protocol's xMotivo becomes the
		// acompanhamento.
		notaVO.setProperty("STATUSCTE", "R");
		documentoEletronico.status = "R";

		adicionaAcompanhamento(documentoEletronico, XMLUtils.getContentChildAsString(xmlProtocolo, "xMotivo"));
	}
	
	@Override
	protected void validarLicencaDeUso() {
		SASUtil.checarLicencaDeUso(new String[]{"30656"}, 
				"O serviço de emissão de CT-e não está presente em sua licença de uso do sistema, verifique.");
	}

	@Override
	protected void addCustomParams(Map<String, String> params, int codModDoc, int versao) throws Exception {
		params.put("tipo", "cte");
		// The version follows the document model code; the versao argument is not used.
		params.put("versao", ComercialUtils.getVersaoCTe(codModDoc));
	}

	@Override
	protected String getColumnNameTipoEmissao() {
		return "TPEMISCTE";
	}
	
	@Override
	protected String getInstanceNameArquivosXML() {
		return "ArquivoCTe";
	}

	@Override
	protected String getProtocoloTagName() {
		return "protCTe";
	}

	@Override
	protected String getRootTagName() {
		return "cteProc";
	}

	@Override
	protected Namespace getNamespace() {
		return ConstantsCTe.NAMESPACE_CTE;
	}

	@Override
	protected String getTagVersao(String tag, int codModDoc, Empresa empresa) throws Exception {
		// The version is fixed whatever the tag, model or company.
		return "2.00";
	}
	
	@Override
	public void enviarEmailXMLNota(final BigDecimal nuNota) throws Exception {

		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			final DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
					nuNota);

			// Notes that are not CTe, are not approved, or have no XML only add a warning and
			// return.
			if (!ComercialUtils.ehCTE(notaVO)) {
				relatorioServicos.addAviso(nuNota,
						new StringBuilder("A nota ").append(nuNota).append(" Não está configurada para ser CTe.").toString());
				return;
			}

			DynamicVO arquivoCTe = notaVO.asDymamicVO("ArquivoCTe");
			if (!"A".equals(notaVO.asString("STATUSCTE"))
					|| (arquivoCTe.getProperty("XML") == null)) {
				relatorioServicos.addAviso(nuNota, "A nota ainda não foi aprovada.");
				return;
			}

			final DynamicVO empresaFinVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO(
					"EmpresaFinanceiro", notaVO.asBigDecimal("CODEMP"));

			// An empty or "0" TPAMBCTE on the company means no environment is set, so no e-mail is
			// sent.
			if (StringUtils.isEmpty(empresaFinVO.asString("TPAMBCTE"))
					|| "0".equals(empresaFinVO.asString("TPAMBCTE"))) {
				relatorioServicos.addAviso(nuNota, new StringBuilder("O ambiente CTE-e da empresa \"")
						.append(notaVO.asBigDecimal("CODEMP")).append("\" não está em Homologação/Produção.").toString());
				return;
			}

			// The e-mail is sent inside a transaction, and the session is closed in finally.
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					enviarEmailNota(notaVO);
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
	}
		
	

	/**
	 * Base for a CTe event. It holds per-send state in fields, set by enviar, so one instance
	 * serves one send at a time. Subclasses supply the event code, detail element, signing,
	 * transmission and status handling.
	 */
	private abstract class EventoCTe {

		protected String protocoloCTe;
		protected Element cteElement;
		protected Element xmlRet;
		protected BigDecimal nuNota;
		protected Empresa empresa;
		protected String chaveCte;
		protected String opcaoEnvio;
		protected JapeSession.SessionHandle hnd;
		protected String xMotivo;
		protected String justificativa;
		protected String nroRecibo;
		protected Timestamp dhRecibo;
		protected BigDecimal codStatusProcEvento;
		/**
		 * %d takes an integral value. Passing codStatusProcEvento as a BigDecimal would throw
		 * IllegalFormatConversionException, so pass its intValue().
		 */
		protected static final String MSG_EVENTO_NAO_VINCULADO = "Lote de evento para %s processado. Mas o evento não foi vinculado a CTe. Status de retorno: %d, motivo: %s.";

		protected abstract String getMsgErroEnvioSEFAZ();
		protected abstract Element getDetElemento() throws Exception;
		protected abstract BigDecimal getCodigoEvento();
		protected abstract void salvaXmlEnvio() throws Exception;
		protected abstract void salvaXmlAutorizacao() throws Exception;
		protected abstract DynamicVO getEventoCTeVO() throws Exception;
		protected abstract String getDescricaoEvento();
		protected abstract NFeServiceReturn assinarXmlEvento(Document xml, Map<String, String> params) throws Exception;
		protected abstract NFeServiceReturn cteRecepcaoEvento(Document xml, Map<String, String> params) throws Exception;
		protected abstract void adicionaAcompanhamento(String ocorrencia) throws Exception;
		protected abstract void determinaOpcaoServicoEnvio(int codStatus, String motivo) throws Exception;
		protected abstract void verificaStatusRetorno(int codStatus, String motivo) throws Exception;

		EventoCTe() {}

		public Element gerarXmlEnvioEvento(BigDecimal sequenciaEnvio) throws Exception {
			Element eventoCTeElem = new Element("eventoCTe");
			eventoCTeElem.setAttribute("versao", "2.00");

			Element infEventoElem = new Element("infEvento");
			eventoCTeElem.addContent(infEventoElem);

			StringBuilder idBuf = new StringBuilder();
			// The Id is "ID", then the event code, then the CTe key, then the sequence formatted
			// to two places. It must match tpEvento, chCTe and nSeqEvento below.
			idBuf.append("ID").append(getCodigoEvento()).append(chaveCte).append(StringUtils.stringZero(sequenciaEnvio, 2));
			infEventoElem.setAttribute("Id", idBuf.toString());

			XMLUtils.addContentElement(infEventoElem, "cOrgao", empresa.ufIbge);
			XMLUtils.addContentElement(infEventoElem, "tpAmb", empresa.ambienteCTe);
			XMLUtils.addContentElement(infEventoElem, "CNPJ", empresa.cgc);
			XMLUtils.addContentElement(infEventoElem, "chCTe", chaveCte);

			// The event time comes from the per-UF clock under the key "cte_" plus the UF.
			// atualizarTimeZoneByUf corrects that clock when the return has status 634, 635 or
			// 637, so a resend uses the corrected time.
			Date dhEvento = new Date(NfeTimeZone.getInstance().getTimeByUf(new StringBuilder("cte_").append(empresa.uf).toString()));
			// The format has no offset. A new SimpleDateFormat is built per call because instances
			// are not thread-safe.
			SimpleDateFormat formatDhEventoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			String data = formatDhEventoFormat.format(dhEvento);
			XMLUtils.addContentElement(infEventoElem, "dhEvento", data);

			XMLUtils.addContentElement(infEventoElem, "tpEvento", getCodigoEvento());
			XMLUtils.addContentElement(infEventoElem, "nSeqEvento", sequenciaEnvio);

			Element detEventoElem = getDetElemento();
			infEventoElem.addContent(detEventoElem);

			XMLUtils.setNamespaceRecursively(eventoCTeElem, ConstantsCTe.NAMESPACE_CTE);

			return eventoCTeElem;
		}

		/**
		 * Same as buildNewSequenciaEventoVO but for an explicit numero unico and through
		 * dwfFacade. It requires hnd to be open.
		 */
		protected DynamicVO buildNewSequenciaEventoEpecVO(final BigDecimal numeroUnico) throws Exception {
			final DynamicVO newEventoCTeVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("EventoCTe");
			newEventoCTeVO.setProperty("NUNOTA", numeroUnico);
			newEventoCTeVO.setProperty("CODEVE", getCodigoEvento());

			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					dwfFacade.createEntity("EventoCTe", (EntityVO) newEventoCTeVO);
				}
			});

			return newEventoCTeVO;
		}

		/**
		 * Both the event occurrence and the note's acompanhamento are written in one transaction,
		 * so either both persist or neither does.
		 */
		protected void criarNovoAcompanhamento(final String ocorrencia) throws Exception {
			final DynamicVO acompEventoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AcompanhamentoEvento");
			acompEventoVO.setProperty("NUNOTA", nuNota);
			acompEventoVO.setProperty("CODEVENTO", getCodigoEvento());
			acompEventoVO.setProperty("DHOCOR", TimeUtils.getNow());
			acompEventoVO.setProperty("OCORRENCIA", ocorrencia.toCharArray());

			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					// Persiste a ocorrência
					dwfFacade.createEntity("AcompanhamentoEvento", (EntityVO) acompEventoVO);
					// Atualiza o acompanhamento da nota.
					ComercialUtils.addAcompanhamentoNota(nuNota, ocorrencia);
				}

			});
		}

		private BigDecimal processaRetorno(Element retEnvEventoElem) throws Exception {
			// read values from protocolo
			Element infRetornoElem = XMLUtils.SimpleXPath.selectSingleNode(retEnvEventoElem, ".//infEvento");

			xmlRet = retEnvEventoElem;

			// Recupera informações do retorno.
			Element cStatProcEventElem = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//cStat");
			if (cStatProcEventElem == null) {
				throw new Exception(new StringBuilder("Não foi retornado código de status do processamento do evento de ")
						.append(getDescricaoEvento()).append(".").toString());
			}

			// A non-numeric cStat throws NumberFormatException, and enviar records it as an
			// acompanhamento.
			codStatusProcEvento = new BigDecimal(cStatProcEventElem.getText());

			Element xMotivoElem = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//xMotivo");
			xMotivo = xMotivoElem == null ? "Sem motivo" : xMotivoElem.getText();

			Element dhRegEventoElem = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//dhRegEvento");
			if (dhRegEventoElem != null && StringUtils.getEmptyAsNull(dhRegEventoElem.getText()) != null) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				dhRecibo = new Timestamp(sdf.parse(dhRegEventoElem.getText()).getTime());
			}

			Element nProtElement = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//nProt");
			if (nProtElement != null && StringUtils.getEmptyAsNull(nProtElement.getText()) != null) {
				nroRecibo = nProtElement.getText();
			}

			// For any status other than 135, the subclass decides in verificaStatusRetorno whether
			// to throw. If it returns, the event data and XML are still saved below.
			if (codStatusProcEvento.intValue() != 135) {
				switch (codStatusProcEvento.intValue()) {
				case 634:
				case 635:
				case 637:
					atualizarTimeZoneByUf(infRetornoElem);
					break;
				}

				verificaStatusRetorno(codStatusProcEvento.intValue(), xMotivo);
			}

			atualizaInformacoesEvento();
			salvaXmlAutorizacao();

			return codStatusProcEvento;
		}


		private void atualizarTimeZoneByUf(Element infRetornoElem) throws Exception {
			Element dhRegEventoElement = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//dhRegEvento");
			Element cOrgaoElement = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//cOrgao");
			if (dhRegEventoElement != null && cOrgaoElement != null) {
				// cOrgao is trimmed before parsing; non-numeric text throws.
				int codigoUf = new BigDecimal(cOrgaoElement.getText().trim()).intValue();
				NfeTimeZone.getInstance().updateUfTimeZone(br.com.meldaria.nfe.util.Estado.getSiglaEstado(codigoUf), dhRegEventoElement.getText());
			}
		}

		protected void salvaXmlEnvio(final String propertyName) throws Exception {
			// Nothing is saved when no signed element is held.
			if (cteElement != null) {
				hnd.execWithTX(new JapeSession.TXBlock() {

					@Override
					public void doWithTx() throws Exception {

						try {
							PersistentLocalEntity entity = dwfFacade.findEntityByPrimaryKey(
									ServicosCTeHelper.this.getInstanceNameArquivosXML(),
									new Object[] { nuNota });
							DynamicVO cteVO = (DynamicVO) entity.getValueObject();
							char[] xml = XMLUtils.elementToString(cteElement).toCharArray();
							cteVO.setProperty(propertyName, xml);
							entity.setValueObject((EntityVO) cteVO);
						} catch (FinderException e) {
							throw new Exception(
									new StringBuilder(
											"Não foi possível encontrar o registro de arquivos de XML para o CTe com número único ")
													.append(nuNota).append(".")
													.toString());
						}

					}
				});
			}
		}

		protected void atualizaInformacoesEvento() throws Exception {
			// The event VO is fetched outside the transaction. When it is null, nothing is
			// updated.
			DynamicVO eventoVO = getEventoCTeVO();
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					if (eventoVO != null) {
						PersistentLocalEntity eventoEntity = dwfFacade.findEntityByPrimaryKey("EventoCTe",
								new Object[] { eventoVO.asBigDecimal("NUNOTA"), eventoVO.asBigDecimal("CODEVE"),
										eventoVO.asBigDecimal("SEQEVE") });
						setXmlEnvioRetorno(eventoVO, "XML");
						eventoVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
						// Optional fields are written only when present, so blanks never overwrite
						// stored values.
						if (StringUtils.getEmptyAsNull(getDescricaoEvento()) != null)
							eventoVO.setProperty("DESCEVE", getDescricaoEvento());
						if (StringUtils.getEmptyAsNull(justificativa) != null)
							eventoVO.setProperty("JUSTEVE", justificativa);

						if (dhRecibo != null)
							eventoVO.setProperty("DHRECIBO", dhRecibo);
						if (nroRecibo != null)
							eventoVO.setProperty("NRORECIBO", nroRecibo);

						if (codStatusProcEvento != null)
							eventoVO.setProperty("CODSTATUS", codStatusProcEvento);

						eventoEntity.setValueObject((EntityVO) eventoVO);
					}
				}
			});
		}

		protected DynamicVO buildNewSequenciaEventoVO() throws Exception {
			final DynamicVO newEventoCTeVO = (DynamicVO) dwfFacade
					.getDefaultValueObjectInstance("EventoCTe");
			newEventoCTeVO.setProperty("NUNOTA", nuNota);
			newEventoCTeVO.setProperty("CODEVE", getCodigoEvento());

			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					EntityFacadeFactory.getDWFFacade().createEntity("EventoCTe",
							(EntityVO) newEventoCTeVO);
				}
			});

			return newEventoCTeVO;
		}

		protected void salvaXmlAutorizacao(final String propertyNamePROTCANC, final String propertyNameENVCLI)
				throws Exception {
			hnd.execWithTX(new JapeSession.TXBlock() {

				@Override
				public void doWithTx() throws Exception {

					EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
					PersistentLocalEntity cteEntity = dwfEntityFacade.findEntityByPrimaryKey(getInstanceNameArquivosXML(), nuNota);
					DynamicVO cteVO = (DynamicVO) cteEntity.getValueObject();
					// The protocol XML is stored only when a return arrived. The combined event
					// XML also needs the sent element.
					if (xmlRet != null) {
						char[] xml = XMLUtils.elementToString(xmlRet).toCharArray();
						cteVO.setProperty(propertyNamePROTCANC, xml);
					}
					setXmlEnvioRetorno(cteVO, propertyNameENVCLI);
					cteEntity.setValueObject((EntityVO) cteVO);
				}

			});

		}

		private void setXmlEnvioRetorno(DynamicVO vo, String propertyName) throws Exception {
			if (cteElement != null) {
				if (xmlRet != null) {
					Element procEventoNFeElem = new Element("procEventoCTe");
					procEventoNFeElem.setAttribute("versao", "2.00");
					// detach() moves both elements under procEventoCTe. This runs twice per
					// return, once for EventoCTe and once for the XML files record, and each call
					// re-parents them again. That works only because each result is serialized to
					// a string at once.
					procEventoNFeElem.addContent(cteElement.detach());
					procEventoNFeElem.addContent(xmlRet.detach());

					Document docEnvCli = new Document(procEventoNFeElem);
					vo.setProperty(propertyName, XMLUtils.documentToString(docEnvCli, "UTF-8").toCharArray());
				}
			}
		}

		/**
		 * Order: load note and company, reserve a sequence, build, sign, transmit, process the
		 * return, save XML, then store the status.
		 */
		public void enviar(BigDecimal nuNota) throws Exception {
			try {
				hnd = JapeSession.open();
				DynamicVO cabVo = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
				DynamicVO empresaVo = (DynamicVO) cabVo.getProperty("Empresa");
				this.empresa = new Empresa(empresaVo);
				this.nuNota = nuNota;
				this.chaveCte = cabVo.asString("CHAVECTE");
				this.protocoloCTe = cabVo.asString("NUMPROTOCCTE");

				// Recupera sequencia
				DynamicVO eventoCTeVO = buildNewSequenciaEventoVO();
				// SEQEVE is read from the same VO after createEntity, so the create must fill it
				// in. The VO is not reloaded.
				BigDecimal seqEvento = eventoCTeVO.asBigDecimal("SEQEVE");

				// Monta XML de envio
				Element eventoElem = gerarXmlEnvioEvento(seqEvento);

				opcaoEnvio = "1";

				// Monta parâmetros do lote
				Map<String, String> param = this.buildParams(empresa);
				param.put("opcaoEnvio", opcaoEnvio);

				// Constroi documento.
				Document xml = new Document((Element) eventoElem.detach());
				// com isso remove o namespace antigo aplicando o namespace que seria gerado
				// caso o XML fosse montado a partir do XML em String
				String strXml = XMLUtils.documentToString(xml, "UTF-8");
				xml = XMLUtils.buildDocumentFromString(strXml);
				// The company's CNPJ is set for the signer before signing.
				AssinadorNFe.setCurrent(empresa.cgc);
				NFeServiceReturn cteRet = assinarXmlEvento(xml, param);

				// A null return leaves xml unsigned and xmlAssinado at "false".
				if (cteRet != null) {
					param.put("xmlAssinado", "true");
					xml = cteRet.getXmlSigned();
				}

				BigDecimal codStatus;
				try {
					cteRet = cteRecepcaoEvento(xml, param);
				} catch (Exception e) {
					// A null message becomes "Erro interno."; otherwise the event description is
					// prefixed.
					String ocorrencia = e.getMessage() == null ? "Erro interno."
							: new StringBuilder("Erro no envio do evento ").append(getDescricaoEvento()).append(": ").append(e.getMessage()).toString();
					adicionaAcompanhamento(ocorrencia);
					// The new exception takes e's cause, not e itself, as its cause.
					EventNfeException nfeE = new EventNfeException(e.getMessage());
					nfeE.initCause(e.getCause());
					throw nfeE;
				}

				try {
					// The signed root is taken only when setCteElement gave nothing. Detaching
					// leaves xml without a root, so xml must not be used after this.
					if (cteElement == null)
						cteElement = xml.detachRootElement();
					codStatus = processaRetorno(cteRet.getElement());
					salvaXmlEnvio();
				} catch (Exception e) {
					adicionaAcompanhamento(e.getMessage());
					EventNfeException nfeE = new EventNfeException(e.getMessage());
					nfeE.initCause(e.getCause());
					throw nfeE;
				}

				// CODSTATUS is written again in its own transaction, apart from the write in
				// atualizaInformacoesEvento.
				final PersistentLocalEntity persistentEventVo = dwfFacade.findEntityByPrimaryKey("EventoCTe", new Object[] { nuNota,
						getCodigoEvento(), seqEvento });
				DynamicVO vo = (DynamicVO) persistentEventVo.getValueObject();
				vo.setProperty("CODSTATUS", codStatus);

				hnd.execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						persistentEventVo.setValueObject((EntityVO) vo);
					}
				});
			} catch (Exception e) {
				MGEModelException.throwMe(e);
			} finally {
				JapeSession.close(hnd);
			}

		}

		/**
		 * opcaoEnvio starts at "1", and enviar sets it again from the field.
		 */
		private Map<String, String> buildParams(Empresa empresa) {
			Map<String, String> params = new HashMap();
			params.put("xmlAssinado", "false");
			params.put("uf", empresa.uf);
			params.put("cnpj", empresa.cgc);
			params.put("tipoAmbiente", empresa.ambienteCTe);
			params.put("opcaoEnvio", "1");
			return params;
		}

		public void setCteElement(Element cteElement) {
			this.cteElement = cteElement;
		}

	}
}
