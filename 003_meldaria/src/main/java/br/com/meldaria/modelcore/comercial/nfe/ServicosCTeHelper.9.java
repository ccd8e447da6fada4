package br.com.meldaria.modelcore.comercial.nfe;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.core.JapeSession.TXBlock;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.nfe.NFeServiceReturn;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.util.Constants;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

public class ServicosCTeHelper extends DocumentoEletronicoHelper {
	
	 public interface EventosCTe {
		 BigDecimal CARTA_CORREACAO = new BigDecimal("110110");
		 BigDecimal CANCELAMENTO = new BigDecimal("110111");

		 BigDecimal EPEC = new BigDecimal("110113");
		 BigDecimal REGISTROS_MULTIMODAL = new BigDecimal("110160");
	 }

	 private class EventoEpecCTe extends EventoCTe {
		 private static final String DESCRICAO_EVENTO = "EPEC";
		 private static final int CODMODDOC = 57;

		 private Collection<Element> xmlEpec;
		 private Map<String, String> param = null;
		 private Map<String, BigDecimal> notaPorChave;

		 private ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosCTe;

		 EventoEpecCTe(ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosCTe) {
			 super();
			 this.relatorioServicosCTe = relatorioServicosCTe;
			 justificativa = "Contingencia EPEC em decorrencia de problemas tecnicos.";
		 }

		 @Override
		 protected String getMsgErroEnvioSEFAZ() {
			 return "Tentativa de envio de Evento de EPEC de CTe para SVC. O Evento de EPEC de CTe só pode ser enviado para a Receita Federal (SEFAZ) e, no momento, esta não se encontra em operação.";
		 }

		 @Override
		 protected Element getDetElemento() throws Exception {
			 return null;
		 }

		 @Override
		 public BigDecimal getCodigoEvento() {
			 return EventosCTe.EPEC;
		 }

		 @Override
		 protected void salvaXmlEnvio() throws Exception {
			 super.salvaXmlEnvio("XMLENVEPEC");
		 }

		 @Override
		 protected DynamicVO getEventoCTeVO() throws Exception {
			 // Only the first note of the first lot is looked at. Its number becomes nuNota, and
			 // an existing EPEC event for it is reused instead of starting a new sequence. With no
			 // lots or notes, a new sequence is built.
			 for (LoteNFe loteNfe : empresa.lotesDpec) {
				for (DocumentoEletronico nfe : loteNfe.notas) {
					nuNota = nfe.numeroUnico;
					Collection<DynamicVO> eventosCTEVO = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("EventoCTe",
							"this.NUNOTA = ? AND this.CODEVE = ?", new Object[] { nuNota, getCodigoEvento() }));

					if (eventosCTEVO.isEmpty()) {
						return buildNewSequenciaEventoVO();
					} else {
						return eventosCTEVO.iterator().next();
					}
				}
			 }
			 return buildNewSequenciaEventoVO();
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
			return SanNFe.getInstance().cteAssinarXmlEvento(xml, param);
		}
		 
		@Override
		protected NFeServiceReturn cteRecepcaoEvento(Document xml, Map<String, String> param) throws Exception {
			return SanNFe.getInstance().cteRecepcaoEvento(xml, param);
		}

		 @Override
		 protected void adicionaAcompanhamento(String ocorrencia) throws Exception {
			 // Every follow-up entry is also sent to the services report when one was supplied.
			 criarNovoAcompanhamento(ocorrencia);
			 if (relatorioServicosCTe != null) {
				relatorioServicosCTe.addAviso(nuNota, ocorrencia);
			 }
		 }

		 @Override
		 protected void determinaOpcaoServicoEnvio(int statusSefaz, String serieNota) throws Exception {
			 // statusSefaz and serieNota are ignored. EPEC always goes to the SVC chosen by the
			 // company's UF.
			 opcaoEnvio = String.valueOf(SvcCTePorUf.buscaSvcPorUf(empresa.uf));
		 }

		 @SuppressWarnings("unchecked")
		 @Override
		 public Element gerarXmlEnvioEvento(BigDecimal sequenciaEnvio) throws Exception {
			 NFeServiceReturn nfeRet = null;
			 Document xml = null;
			
			 for (Iterator<Element> ite = xmlEpec.iterator(); ite.hasNext();) {
				
				 cteElement = ite.next();
				 XMLUtils.setNamespaceRecursively(cteElement, Constants.NAMESPACE_CTE);
				 
				 // Detaching is required because a JDOM element can have only one parent. The
				 // string round trip below then gives the signer a freshly parsed document with
				 // the CTe namespace already applied.
				 xml = new Document((Element)cteElement.detach());

				 String strXml = XMLUtils.documentToString(xml, "UTF-8");
				 xml = XMLUtils.buildDocumentFromString(strXml);

				 // Faz a assinatura do xml do EPEC.
				 nfeRet = assinarXmlEvento(xml, param);

				 // nuNota changes only when the key is in notaPorChave. An element with an unknown
				 // key is still signed but leaves nuNota and the stored send XML untouched.
				 Element chave = XMLUtils.SimpleXPath.selectSingleNode(cteElement, ".//chCTe");
				 if (notaPorChave.containsKey(chave.getText())) {
					nuNota = notaPorChave.get(chave.getText());
					salvaXmlEnvio("XMLENVEPEC");
				 }
			 }

			 // This explicit validation is why enviar passes validarXml as false.
			 SanNFe.getInstance().cteValidarXmlEvento(nfeRet.getXmlSigned(), param);

			 return nfeRet.getXmlSigned().getRootElement();
		 }

		 @Override
		 public void enviar(BigDecimal nuNota) throws Exception {
			 try {
				 // This session stays in the hnd field, and removeChaveEpecCte runs its
				 // transaction on it. That method therefore only works while this call is still
				 // open.
				 hnd = JapeSession.open();
				 param = buildParams(empresa);
				 param.put("opcaoEnvio", String.valueOf(SvcCTePorUf.buscaSvcPorUf(empresa.uf)));
				 param.put("validarXml", "false");
				 addCustomParams(param, CODMODDOC, 0);

				 DynamicVO eventoCTeVO = getEventoCTeVO();
				 BigDecimal seqEvento = eventoCTeVO.asBigDecimal("SEQEVE");
				 Element eventoElem = gerarXmlEnvioEvento(seqEvento);

				 Document xmlEnvio = new Document((Element) eventoElem.detach());
				 NFeServiceReturn nfeRet = null;

				 try {
					 //Envia o documento para o servidor.
					 nfeRet = cteRecepcaoEvento(xmlEnvio, param);
				 } catch (Exception e) {
					String ocorrencia = "Erro interno.";
					if (e.getMessage() != null) {
						 ocorrencia = new StringBuilder("Erro no envio do evento ").append(getDescricaoEvento()).append(": ").append(e.getMessage()).toString();
					}
					adicionaAcompanhamento(ocorrencia);

					EventNfeException nfeE = new EventNfeException(e.getMessage());
					// The new exception takes the cause of e, not e itself. e's own stack trace is
					// not chained.
					nfeE.initCause(e.getCause());
					throw nfeE;
				}

				 try {
					 processaRetorno(nfeRet.getElement(), eventoElem);
					 atualizaInformacoesEvento();
				 } catch (Exception e) {
					 adicionaAcompanhamento(e.getMessage());
					 EventNfeException nfeE = new EventNfeException(e.getMessage());
					 nfeE.initCause(e.getCause());
					 throw nfeE;
				 }

			 } catch (Exception e) {
			 	MGEModelException.throwMe(e);
			 } finally {
				 JapeSession.close(hnd);
			 }
		 }

		 private void atualizaDhEmissEpecCabecalho(Element dhEvento) throws Exception {
			 // Only positive note numbers are updated. A zero nuNota skips the write.
			 if (BigDecimal.ZERO.compareTo(nuNota) < 0) {
				 SessionHandle hnd = null;
				 try {
					hnd = JapeSession.open();
					hnd.execWithTX(new TXBlock() {
						public void doWithTx() throws Exception {
							PersistentLocalEntity cabEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("CabecalhoNota",
										 new Object[] { nuNota });
							DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();
							if (cabVO != null && dhEvento != null) {
								// The pattern has no zone. SimpleDateFormat stops after the
								// seconds, so a trailing offset in dhEvento is ignored and the
								// time is read in the JVM default zone.
								DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
								cabVO.setProperty("DHEMISSEPEC", new Timestamp(df.parse(dhEvento.getText()).getTime()));
								cabEntity.setValueObject((EntityVO) cabVO);
							}
						}
					});
				} finally {
					JapeSession.close(hnd);
				}
			 }
		 }

		 private void processaRetorno(Element retEnvEventoElem, Element eventoElem) throws Exception {
			 Element cStatElem = XMLUtils.SimpleXPath.selectSingleNode(retEnvEventoElem, ".//cStat");
			 if (cStatElem == null) {
				 throw new Exception(new StringBuilder("Xml retornado para evento de ").append(getDescricaoEvento()).append(
							 " não é válido. Não possui o retorno do status (<cStat>).").toString());
			 }

			 // statusRet is the batch status. The per-event status read below from infEvento is
			 // what drives verificaStatusRetorno, so the two can differ.
			 int statusRet = Integer.parseInt(cStatElem.getText());
			 // Caso a URF tenha validado o EPEC ou o lote já tenha sido processado. Prossegue o processamento normalmente.
			 if (statusRet == 136 || statusRet == 639) {
				Element chave = XMLUtils.SimpleXPath.selectSingleNode(retEnvEventoElem, ".//chCTe");
				if (retEnvEventoElem == null) {
				 throw new Exception(new StringBuilder("Xml retornado para evento de ").append(getDescricaoEvento()).append(
							 " não é válido. Não possui o elemento (<retEventoCTe>).").toString());
				}

				Element infRetornoElem = XMLUtils.SimpleXPath.selectSingleNode(retEnvEventoElem, ".//infEvento");
				Element cStatProcEventElem = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//cStat");
				if (cStatProcEventElem == null) {
				 	throw new Exception(new StringBuilder("Não foi retornado código de status do processamento do evento de ").append(getDescricaoEvento()).append(".").toString());
				}

				xmlRet = retEnvEventoElem;
				codStatusProcEvento = new BigDecimal(cStatProcEventElem.getText());

				Element xMotivoElem = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//xMotivo");
				xMotivo = xMotivoElem == null ? "Sem motivo" : xMotivoElem.getText();

				verificaStatusRetorno(codStatusProcEvento.intValue(), xMotivo);

				// Caso a URF validou o EPEC com sucesso, grava o xml na base.
				if (statusRet == 136) {
					Element dhRegEventoElem = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//dhRegEvento");
					if (dhRegEventoElem != null && StringUtils.getEmptyAsNull(dhRegEventoElem.getText()) != null) {
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
						dhRecibo = new Timestamp(sdf.parse(dhRegEventoElem.getText()).getTime());
					}

					Element nProtElement = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//nProt");
					if (nProtElement != null && StringUtils.getEmptyAsNull(nProtElement.getText()) != null) {
						nroRecibo = nProtElement.getText();
					}
					
					if (notaPorChave.containsKey(chave.getText())) {
						salvaXmlAutorizacaoEpec(retEnvEventoElem, notaPorChave.get(chave.getText()));
					}
					
					if (eventoElem != null) {
						atualizaDhEmissEpecCabecalho(XMLUtils.SimpleXPath.selectSingleNode(eventoElem, ".//dhEvento"));
					}
				}
			 } else {
				Element xMotivoElem = XMLUtils.SimpleXPath.selectSingleNode(retEnvEventoElem, ".//xMotivo");
				throw new Exception(String.format(new StringBuilder("Lote de evento para ").append(getDescricaoEvento()).append(
							 " não processado. Status de retorno: %d, motivo: %s").toString(), statusRet, xMotivoElem == null ? "Sem motivo" : xMotivoElem.getText()));
			 }
		 }

		 private void salvaXmlAutorizacaoEpec(final Element envEventoElem, final BigDecimal nuNota) throws Exception {
			 SessionHandle hnd = null;
			 try {
				hnd = JapeSession.open();
				// envEventoElem is checked but not written. The stored authorization XML is
				// xmlRet, set in processaRetorno before this call.
				if (envEventoElem == null || xmlRet == null) {
				 throw new IllegalArgumentException("Erro interno ao gravar xml de autorização do evento: É necessário informar um valor válido para os elementos <retEventoCTe> e <eventoCTe>.");
				}

				hnd.execWithTX(new TXBlock() {
					public void doWithTx() throws Exception {
						PersistentLocalEntity arquivoNFeEntity = dwfFacade.findEntityByPrimaryKey("ArquivoCTe", nuNota);
						DynamicVO arquivoCTeVo = (DynamicVO) arquivoNFeEntity.getValueObject();
						arquivoCTeVo.setProperty("XMLPROTAUTEPEC", XMLUtils.elementToString(xmlRet).toCharArray());

						if (cteElement != null) {
						 arquivoCTeVo.setProperty("XMLENVEPEC", XMLUtils.elementToString(cteElement).toCharArray());
						}

						arquivoNFeEntity.setValueObject((EntityVO) arquivoCTeVo);
					}
				});
			 } finally {
				 JapeSession.close(hnd);
			 }
		 }
		
		 @Override
		 protected void verificaStatusRetorno(int codStatusProcEvento, String motivo) throws Exception {
			 String msgErroEventoNaoVinculado = String.format("Status de retorno: %d, motivo: %s.", codStatusProcEvento, motivo);
			 // Only 136 and 639 change the note. Any other status is recorded as a follow-up entry
			 // and no exception is raised.
			 switch (codStatusProcEvento) {
				 case 136:
					 processaRetornoEpec();
					 break;
				 case 639:
					 resetarProcessoEmissaoEpec(msgErroEventoNaoVinculado);
					 break;
				 default:
					 adicionaAcompanhamento(msgErroEventoNaoVinculado);
					 break;
			 }
		 }

		 private void processaRetornoEpec() throws Exception {
			 if (this.xmlRet != null) {
				 // getChild finds direct children in the CTe namespace only. infEvento must sit
				 // directly under xmlRet, unlike the XPath lookups in processaRetorno.
				 Element infEvento = this.xmlRet.getChild("infEvento", Constants.NAMESPACE_CTE);
				 
				 Element chave = infEvento.getChild("chCTe", Constants.NAMESPACE_CTE);

				 if (notaPorChave.containsKey(chave.getText())) {
					BigDecimal nuNota = notaPorChave.get(chave.getText());
					PersistentLocalEntity entity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });

					Element dhRegEvento = infEvento.getChild("dhRegEvento", Constants.NAMESPACE_CTE);
					String strDhRecbtoNota = "";
					Timestamp dhRecbtoNota = null;
					if (dhRegEvento != null) {
					 strDhRecbtoNota = ComercialNFEUtils.formatoddmmmaaaahhmmEpec(dhRegEvento.getText());
					 dhRecbtoNota = TimeUtils.buildTimestamp(strDhRecbtoNota);
					}

					Element nProt = infEvento.getChild("nProt", Constants.NAMESPACE_CTE);

					// número do registro do DPEC recebido da SEFAZ Virtual do Ambiente Nacional no processamento do evento de contingência DPEC
					String nRegDPEC = "";
					if (nProt != null) {
						nRegDPEC = nProt.getText();
					}

					// An empty or missing nProt leaves the note unchanged.
					if (StringUtils.isNotEmpty(nRegDPEC)) {
						marcarComoEnviadoEpec(entity, nuNota, dhRecbtoNota, nRegDPEC);
					}
				 }
			 }
		 }

		 private void resetarProcessoEmissaoEpec(String msgErroEventoNaoVinculado) throws Exception {
			 // The rollback applies only with a return XML and a positive nuNota.
			 if (this.xmlRet != null && BigDecimal.ZERO.compareTo(nuNota) < 0) {
				 if (!StringUtils.isEmpty(msgErroEventoNaoVinculado)) {
					// Adiciona movimentação da nota com o status retornado pela SEFAZ
					adicionaAcompanhamento(msgErroEventoNaoVinculado);
				 }

				 // Reseta as informações da nota para desfazer o processamento do evento
				 removeChaveEpecCte(nuNota);
			 }
		 }

		 /**
		  * The CTe key, emission type and random number are cleared, and the status is set to R,
		  * so the note can go through emission again.
		  */
		 private void removeChaveEpecCte(final BigDecimal numeroUnico) throws Exception {
			 hnd.execWithTX(new TXBlock() {
				 public void doWithTx() throws Exception {
					 PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", numeroUnico);
					 DynamicVO cabVO = (DynamicVO) notaEntity.getValueObject();
					 cabVO.setProperty("CHAVECTE", null);
					 cabVO.setProperty("TPEMISCTE", null);
					 cabVO.setProperty("NUMALEATORIOCTE", null);
					 cabVO.setProperty("STATUSCTE", "R");
					notaEntity.setValueObject((EntityVO) cabVO);
				 }
			 });
		 }

		 private void marcarComoEnviadoEpec(final PersistentLocalEntity entity, final BigDecimal nuNota,
		  		final Timestamp dhRecbtoNota, final String nRegDPEC) throws Exception {
			 SessionHandle hnd = null;
			 try {
				hnd = JapeSession.open();
				// The values are set outside the transaction. Only the write-back to the entity
				// runs inside it.
				final DynamicVO cabVO = (DynamicVO) entity.getValueObject();
				// STATUSCTE becomes S only when both the timestamp and the registry number are
				// present. processaRetornoEpec already requires the number, so the else branch is
				// reached only when dhRegEvento was absent.
				if (dhRecbtoNota != null && !StringUtils.isEmpty(nRegDPEC)) {
					 cabVO.setProperty("STATUSCTE", "S");
					 cabVO.setProperty("NULOTECTE", null);
					 cabVO.setProperty("NUMREGDPEC", nRegDPEC);
					 cabVO.setProperty("DHREGDPEC", dhRecbtoNota);
				} else {
					 cabVO.setProperty("NUMREGDPEC", null);
					 cabVO.setProperty("DHREGDPEC", dhRecbtoNota);
				}

				hnd.execWithTX(new TXBlock() {
					public void doWithTx() throws Exception {
						entity.setValueObject((EntityVO) cabVO);
					}
				});
			 } finally {
				JapeSession.close(hnd);
			 }
		    }
    	}
  private boolean notaJaEnviadaEPEC(DynamicVO vo) throws Exception {		

	  // Both DHREGDPEC and NUMREGDPEC must be filled. Either one alone does not count as sent.
	  if(!StringUtils.isEmpty((Object) vo.getProperty("DHREGDPEC")) && !StringUtils.isEmpty((Object) vo.getProperty("NUMREGDPEC"))) {
		  return true;
	  }else {
		  return false;
	  }
	
	}
}
