package br.com.meldaria.modelcore.comercial.nfe;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.labs.homologacao.RegistroBaseHelper;
import br.com.meldaria.nfe.NFeServiceReturn;
import br.com.meldaria.nfe.SanNFe;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.FinderException;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

public class ServicosNFComHelper extends DocumentoEletronicoHelper {
	
	private abstract class EventoNFe {
		protected Element envEventoElem;
		protected BigDecimal nuNota;
		protected Empresa empresa;
		protected String chaveNFCom;
		protected String opcaoEnvio;
		protected JapeSession.SessionHandle hnd;
		
		/**
		 * Opens its own session, picks SEFAZ or SVC from the note's emission type and the company
		 * UF, and signs and sends the event. It then processes the return and marks the event row
		 * processed. Any failure is rethrown as a model exception.
		 */
		public void enviar(final BigDecimal nuNota, String texto) throws Exception {
			try {
				hnd = JapeSession.open();
				texto = ComercialNFEUtils.trocaCaracterPorEspaco(texto);
				DynamicVO cabVo = (DynamicVO) ServicosNFComHelper.this.dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
				DynamicVO empresaVo = (DynamicVO) cabVo.getProperty("Empresa");
				empresa = new Empresa(empresaVo);
				// Each event goes alone in its own batch.
				empresa.maximoNotasPorLote = 1;
				RegistroBaseHelper.verificarAmbienteEmpresaRegistro(empresa.codigo, empresa.ambienteNFCom);
				this.nuNota = nuNota;
				chaveNFCom = cabVo.asString("CHAVENFCOM");
				String protocoloNfe = cabVo.asString("NUMPROTOCNFCOM");
				int statusSefazSvc = 0;
				int codModDoc = cabVo.asInt("TipoOperacao.CODMODDOC");
				
				// Nota emitida em contingência SVC: cancelamento fora do prazo segue para a SEFAZ
				if (cabVo.asInt("TPEMISNFCOM") == SvcPorUf.buscaSvcPorUf(empresa.uf)) {
					boolean ehCancelamento = EventosNFCom.CANCELAMENTO.equals(getCodigoEvento());
					boolean ehCancelamentoForaDoPrazo = false;
					if (ehCancelamento) {
						// Hours run from the protocol time, or from DTNEG when the note has no
						// protocol time.
						BigDecimal qtdHorasNeg = new BigDecimal(TimeUtils.getDifferenceInHour(new Timestamp(System.currentTimeMillis()),
								cabVo.asTimestamp("DHPROTOC") == null ? cabVo.asTimestamp("DTNEG") : cabVo.asTimestamp("DHPROTOC")));
						BigDecimal prazoRegCancelamento = cabVo.asBigDecimalOrZero("Empresa.EmpresaFinanceiro.PRZREGCANNOTA");
						BigDecimal prazoTolCancelamento = cabVo.asBigDecimalOrZero("Empresa.EmpresaFinanceiro.PRZTOLCANNOTA");
						// A cancellation counts as out of deadline only when the elapsed hours
						// exceed both the regular and the tolerance deadlines. Unset deadlines
						// read as zero, so with both unset any elapsed hour counts as late.
						if (qtdHorasNeg.doubleValue() > prazoRegCancelamento.doubleValue()
								&& qtdHorasNeg.doubleValue() > prazoTolCancelamento.doubleValue()) {
							ehCancelamentoForaDoPrazo = true;
						}
					}
					// Out-of-deadline cancellations use the SEFAZ status and pass the series, as a
					// normal note would. Otherwise the SVC status is used and the series is passed
					// as null.
					if (ehCancelamentoForaDoPrazo) {
						statusSefazSvc = ServicosNFComHelper.this.getStatusSEFAZ(empresa, codModDoc);
						determinaOpcaoServicoEnvio(statusSefazSvc, cabVo.asString("SERIENOTA"), codModDoc);
					} else {
						statusSefazSvc = ServicosNFComHelper.this.getStatusSVC(empresa, codModDoc);
						determinaOpcaoServicoEnvio(statusSefazSvc, null, codModDoc);
					}
				} else {
					statusSefazSvc = ServicosNFComHelper.this.getStatusSEFAZ(empresa, codModDoc);
					determinaOpcaoServicoEnvio(statusSefazSvc, cabVo.asString("SERIENOTA"), codModDoc);
				}
				
				Element eventoElem = gerarXmlEnvioEvento(texto, protocoloNfe);
				Map<String, String> param = ServicosNFComHelper.this.buildParams(empresa);
				param.put("tpAmb", empresa.ambienteNFCom);
				param.put("opcaoEnvio", opcaoEnvio);
				ServicosNFComHelper.this.addCustomParams(param, codModDoc, empresa.versaoNFe);
				param.put("versaoQrCode", empresa.versaoQrCode);
				
				// The first signing works on a copy detached from any earlier parent and re-parsed
				// from its UTF-8 text.
				Document xml = new Document((Element) eventoElem.detach());
				String strXml = XMLUtils.documentToString(xml, "UTF-8");
				xml = XMLUtils.buildDocumentFromString(strXml);
				NFeServiceReturn nfComRet = assinarXmlEvento(xml, param);
				
				// The batch number is taken outside the transaction, and the batch is persisted in
				// its own transaction. The event row can then reference it.
				BigDecimal idLote = ComercialUtils.pegaCodigoTGFNUM("NULOTE", "LoteNotaFiscalEletronica", "TGFLNF");
				hnd.execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						ServicosNFComHelper.this.persistirLote(idLote);
					}
				});
				
				DynamicVO eventoNFeVO = getEventoNFeVO(idLote, texto);
				BigDecimal seqEvento = eventoNFeVO.asBigDecimal("SEQEVENTO");
				
				// Atualiza o Id e a sequência do evento e assina novamente
				StringBuilder idBuf = montaEventoID(seqEvento);
				Element infEventoElem = XMLUtils.SimpleXPath.selectSingleNode(eventoElem, ".//infEvento");
				infEventoElem.setAttribute("Id", idBuf.toString());
				Element nSeqEventoElem = XMLUtils.SimpleXPath.selectSingleNode(infEventoElem, ".//nSeqEvento");
				nSeqEventoElem.setText(seqEvento.toString());
				
				// eventoElem was made the root of the first document. Detaching it again moves it
				// into the new one.
				xml = new Document((Element) eventoElem.detach());
				strXml = XMLUtils.documentToString(xml, "UTF-8");
				xml = XMLUtils.buildDocumentFromString(strXml);
				nfComRet = assinarXmlEvento(xml, param);
				Document xmlSig = nfComRet.getXmlSigned();
				// Serialising and re-parsing gives the signer a separate tree, so envEventoElem is
				// the unsigned element. Only xmlSig carries the signature.
				envEventoElem = eventoElem;
				salvaXmlEnvio();
				
				// This map is only for processaRejeicoesPorNota. The reception call below uses
				// param.
				Map<String, String> params = new HashMap<>();
				params.put("uf", empresa.uf);
				params.put("cnpj", empresa.cgc);
				params.put("tipoAmbiente", empresa.ambienteNFCom);
				params.put("opcaoEnvio", "1");
				params.put("versao", NFComUtils.getVersaoTag());
				params.put("servico", "NFComRecepcaoEvento");
				param.put("tpAmb", empresa.ambienteNFCom);
				param.put("chNFCom", chaveNFCom);
				if (JapeSession.getPropertyAsBoolean("Processando.Pronta.Entrega", false)) {
					params.put("prontaEntrega", "");
				}
				ServicosNFComHelper.this.processaRejeicoesPorNota(params, envEventoElem, nuNota);
				
				try {
					nfComRet = nfeRecepcaoEvento(xmlSig, param);
				} catch (Exception e) {
					// A null message becomes a generic text. The thrown EventNfeException copies
					// the message and the cause of e, not e itself.
					String ocorrencia = e.getMessage() == null ? "Erro interno." : "Erro no envio do evento " + getDescricaoEvento() + ": " + e.getMessage();
					adicionaAcompanhamento(ocorrencia);
					EventNfeException nfeE = new EventNfeException(e.getMessage());
					nfeE.initCause(e.getCause());
					throw nfeE;
				}
				
				try {
					processaRetorno(nfComRet.getXmlSigned().detachRootElement());
				} catch (Exception e) {
					adicionaAcompanhamento(e.getMessage());
					EventNfeException nfeE = new EventNfeException(e.getMessage());
					nfeE.initCause(e.getCause());
					throw nfeE;
				}
				
				salvaXmlAutorizacao();
				
				// The key is note, event code and the sequence read from the event row. PROCESSADO
				// becomes "S" only after the return was processed and the authorization XML saved.
				// Any earlier failure leaves the row as "N".
				PersistentLocalEntity persistentEventVo = ServicosNFComHelper.this.dwfFacade.findEntityByPrimaryKey("EventoNotaFiscalEletronica", new Object[] { nuNota, getCodigoEvento(), seqEvento });
				DynamicVO vo = (DynamicVO) persistentEventVo.getValueObject();
				vo.setProperty("PROCESSADO", "S");
				hnd.execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						persistentEventVo.setValueObject((EntityVO) vo);
					}
				});
			} catch (Exception e) {
				// Every failure leaves through MGEModelException, and the session is always
				// closed.
				MGEModelException.throwMe(e);
			} finally {
				JapeSession.close(hnd);
			}
		}
	}
	
	private class EventoCancelamentoNFCom extends EventoNFe {
		private final String DESCRICAO_EVENTO = "Cancelamento";
		
		EventoCancelamentoNFCom() {
			super();
		}
		
		EventoCancelamentoNFCom(ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosNfe) {
			super(relatorioServicosNfe);
		}
		
		@Override
		protected String getMsgErroEnvioSEFAZ() {
			return "Tentativa de envio de Evento de Cancelamento de NFCom para SCAN. O Evento de Cancelamento de NFCom só pode ser enviado para a Receita Federal (SEFAZ), no momento essa não se encontra em operação.";
		}
		
		@Override
		protected Element getDetElemento(String texto, String protocoloNfe) throws Exception {
			Element detEventoElem = new Element("evCancNFCom");
			XMLUtils.addContentElement(detEventoElem, "descEvento", DESCRICAO_EVENTO);
			XMLUtils.addContentElement(detEventoElem, "nProt", protocoloNfe);
			XMLUtils.addContentElement(detEventoElem, "xJust", texto);
			return detEventoElem;
		}
		
		@Override
		public BigDecimal getCodigoEvento() {
			return EventosNFCom.CANCELAMENTO;
		}
		
		@Override
		protected void salvaXmlEnvio() throws Exception {
			super.salvaXmlEnvio("XMLCANC");
		}
		
		@Override
		protected DynamicVO getEventoNFeVO(final BigDecimal idLote, String texto) throws Exception {
			
			DynamicVO eventoNFeVO = null;
			
			try {
				// Cancellation always uses sequence 1. An existing row is reused with the new
				// batch, reset to unprocessed and given the new text. Only when none exists is a
				// new sequence row built.
				PersistentLocalEntity eventoNFeEntity = ServicosNFComHelper.this.dwfFacade.findEntityByPrimaryKey("EventoNotaFiscalEletronica", new Object[] { nuNota, getCodigoEvento(), BigDecimal.ONE });
				
				final DynamicVO updEventoNFeVO = (DynamicVO) eventoNFeEntity.getValueObject();
				updEventoNFeVO.setProperty("NULOTE", idLote);
				updEventoNFeVO.setProperty("PROCESSADO", "N");
				// The justification is stored as a char array.
				updEventoNFeVO.setProperty("TEXTOCORRECAO", texto.toCharArray());
				
				hnd.execWithTX(new JapeSession.TXBlock() {
					@Override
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
			return SanNFe.validatorVersion().nfcomAssinarEventoCancelamento(xml, param);
		}
		
		@Override
		protected NFeServiceReturn nfeRecepcaoEvento(Document xml, Map<String, String> param) throws Exception {
			return SanNFe.validatorVersion().nfcomRecepcaoEventoCancelamento(xml, param);
		}
		
		@Override
		protected void adicionaAcompanhamento(String ocorrencia) throws Exception {
			try {
				// The follow-up row is also keyed on sequence 1. It is updated in place when found
				// and created otherwise.
				PersistentLocalEntity acompEventoNFeEntity = ServicosNFComHelper.this.dwfFacade.findEntityByPrimaryKey("AcompanhamentoEvento", new Object[] { nuNota, getCodigoEvento(), BigDecimal.ONE });
				
				final DynamicVO updAcompEventoNFeVO = (DynamicVO) acompEventoNFeEntity.getValueObject();
				updAcompEventoNFeVO.setProperty("DHOCOR", TimeUtils.getNow());
				updAcompEventoNFeVO.setProperty("OCORRENCIA", ocorrencia.toCharArray());
				
				final PersistentLocalEntity persistentLocalEntity = acompEventoNFeEntity;
				hnd.execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						persistentLocalEntity.setValueObject((EntityVO) updAcompEventoNFeVO);
					}
				});
			} catch (FinderException e) {
				criarNovoAcompanhamento(ocorrencia);
			}
			
			if (getRelatorioServicosNfe() != null) {
				getRelatorioServicosNfe().addAviso(nuNota, ocorrencia);
			}
			
		}
		
		@Override
		protected void determinaOpcaoServicoEnvio(int statusSefaz, String serieNota, int codModDoc) throws Exception {
			// For cancellation the status is ignored. The send option depends only on series, CNPJ
			// and document model.
			opcaoEnvio = ServicosNFComHelper.this.getOpcaoEnvio(serieNota, empresa.cgc, codModDoc);
		}

		@Override
		protected void verificaStatusRetorno(int codStatusProcEvento, String motivo, Element xmlRet) throws Exception {
			String msgErroEventoNaoVinculado = String.format("Evento de %s processado, mas não vinculado a NFCom. \nStatus de retorno: %d, motivo: %s.", getDescricaoEvento(), codStatusProcEvento, motivo);
			String msgErroEspecifico = "\nErro na consulta da situação de cancelamento por evento da nota: %s";
			// Status 155 is accepted with just a warning. The listed rejections trigger a query by
			// key to see whether the cancellation was linked anyway. The break inside the try is
			// the only normal way out of that case, since every other path throws, so it never
			// falls through to default.
			switch (codStatusProcEvento) {
				case 155:
					if (getRelatorioServicosNfe() != null) {
						getRelatorioServicosNfe().addAviso(nuNota, motivo);
					}
					break;
				case 218:
				case 420:
				case 501: // Rejeição: Prazo de cancelamento superior ao previsto na Legislação
				case 573:
				case 580:

					// Consulta a nota pela chave para verificar se o evento de cancelamento foi vinculado
					try {
						ServicosNFComHelper.this.consultarStatusNotaPelaChave(empresa, nuNota);
						Element retConsSitNFe = ServicosNFComHelper.this.respostaServico.getElement();
						
						Element procEventoNFComElem = ServicosNFComHelper.this.getProcEventoNFeCancelamentoElem(retConsSitNFe);
						if (procEventoNFComElem == null) {
							throw new Exception(msgErroEventoNaoVinculado + String.format(msgErroEspecifico, "Não foi retornado o elemento <procEventoNFCom>."));
						}
						Element eventoElem = XMLUtils.SimpleXPath.selectSingleNode(procEventoNFComElem, ".//eventoNFCom");
						if (eventoElem == null) {
							throw new Exception(msgErroEventoNaoVinculado + String.format(msgErroEspecifico, "Não foi retornado o elemento <eventoNFCom>."));
						}
						Element retornoEventoElem = XMLUtils.SimpleXPath.selectSingleNode(procEventoNFComElem, ".//retEventoNFCom");
						if (retornoEventoElem == null) {
							throw new Exception(msgErroEventoNaoVinculado + String.format(msgErroEspecifico, "Não foi retornado o elemento <retEventoNFCom>."));
						}
						Element chNFeElem = XMLUtils.SimpleXPath.selectSingleNode(retornoEventoElem, ".//infEvento/chNFCom");
						if (chNFeElem == null || !chNFeElem.getValue().equals(chaveNFCom)) {
							throw new Exception(msgErroEventoNaoVinculado + String.format(msgErroEspecifico, "Não foi retornado o elemento <retEventoNFCom><infEvento><chNFCom> ou a chave recebida no corresponde a chave enviada."));
						}
						Element cStatEventoElem = XMLUtils.SimpleXPath.selectSingleNode(retornoEventoElem, ".//infEvento/cStat");
						if (cStatEventoElem == null) {
							throw new Exception(msgErroEventoNaoVinculado + String.format(msgErroEspecifico, "Não foi retornado o elemento <retEventoNFCom><infEvento><cStat>."));
						}
						int cStatusEvento = Integer.parseInt(cStatEventoElem.getText());
						
						// Aceita o status de sucesso (135) ou 155
						if (cStatusEvento == getCstatSucesso() || cStatusEvento == 155) {
							retEventoElem = retornoEventoElem;
							envEventoElem = eventoElem;
							
							salvaXmlEnvio();
						} else {
							Element xMotivoElem = XMLUtils.SimpleXPath.selectSingleNode(retornoEventoElem, ".//infEvento/xMotivo");
							String xMotivo = xMotivoElem == null ? "Não foi retornado o elemento <retEventoNFCom><infEvento><xMotivo>" : xMotivoElem.getText();
							throw new Exception(msgErroEventoNaoVinculado + String.format(msgErroEspecifico, xMotivo));
						}
						break;
					} catch (Exception e) {
						// A 501 is always rethrown under a fixed message and reported as a
						// warning, whatever the query's own failure was.
						if (codStatusProcEvento == 501) {
							String msg = "501 - Rejeição: Prazo de cancelamento superior ao previsto na Legislação";
							if (getRelatorioServicosNfe() != null) {
								getRelatorioServicosNfe().addAviso(nuNota, msg);
							}
							throw new Exception(msg, e);
						}
						throw e;
					}
				default:
					throw new Exception(msgErroEventoNaoVinculado);
			}
						
		}

		@Override
		protected int getCstatSucesso() {
			return 135;
		}		
	}
	
	/**
	 * Returns the first procEventoNFCom whose retEvento/infEvento has tpEvento equal to the
	 * cancellation code, or an xEvento containing "cancelamento" in any case. Returns null when
	 * none matches. Children are looked up in the namespace of the given root.
	 */
	private Element getProcEventoNFeCancelamentoElem(Element retConsSitNFe) {
		Namespace nameSpace = retConsSitNFe.getNamespace();
		Element retEvento = null;
		
		List<Element> procsEventoNFComElem = retConsSitNFe.getChildren("procEventoNFCom", nameSpace);
		if (procsEventoNFComElem != null) {
			for (Element procEventoNFComElem : procsEventoNFComElem) {
				Element retEventoElem = procEventoNFComElem.getChild("retEvento", nameSpace);
				if (retEventoElem != null) {
					Element infEventoElem = retEventoElem.getChild("infEvento", nameSpace);
					
					if (infEventoElem != null) {
						Element tpEventoElem = infEventoElem.getChild("tpEvento", nameSpace);
						if (tpEventoElem != null) {
							// The code compares as text, and BigDecimal("110111").toString() gives
							// "110111".
							if (tpEventoElem.getValue().equals(EventosNFCom.CANCELAMENTO.toString())) {
								retEvento = procEventoNFComElem;
								break;
							}
						}
						
						Element xEventoElem = infEventoElem.getChild("xEvento", nameSpace);
						if (xEventoElem != null) {
							if (xEventoElem.getValue().toLowerCase().indexOf("cancelamento") >= 0) {
								retEvento = procEventoNFComElem;
								break;
							}
						}
						
					}
				}
			}
		}
		
		return retEvento;
	}
	
	public interface EventosNFCom {
		final BigDecimal CANCELAMENTO = new BigDecimal("110111");
		
	}
	
	private void addIndicadorProcessamento(Element infNfe, int codModDoc, Empresa empresa) throws Exception {
	}
}
