package br.com.meldaria.modelcore.comercial.nfe;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.nfe.AssinadorNFe;
import br.com.meldaria.nfe.NFeServiceReturn;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import org.jdom.Document;
import org.jdom.Element;

public class ServicosCTeHelper extends DocumentoEletronicoHelper {
	public interface EventosCTe {
		
		public static final BigDecimal CARTA_CORREACAO = new BigDecimal("110110");
		public static final BigDecimal CANCELAMENTO = new BigDecimal("110111");
		public static final BigDecimal EPEC = new BigDecimal("110113");
		public static final BigDecimal REGISTROS_MULTIMODAL = new BigDecimal("110160");
		public static final BigDecimal GUIA_TRANSP_VAL = new BigDecimal("110170");
		 
	}
	
	/** Formatos de valor com 2 e 4 casas decimais.
	     * Utilizam ponto como separador decimal. */
	    private static final DecimalFormat dfValor2_en = new DecimalFormat("#0.00", DS_POINT);
	    private static final DecimalFormat dfValor4_en = new DecimalFormat("#0.0000", DS_POINT);
	
	private boolean imprimeCteCancelado;
	
	public void setImprimeCteCancelado(boolean imprimeCteCancelado) {
		this.imprimeCteCancelado = imprimeCteCancelado;
	}
	
	private class EventoGuiaTranspValCte extends EventoCTe {
		
		private DynamicVO notaVO;
		private DynamicVO empVO;
		private DynamicVO parcVO;
		private DynamicVO gtvVO;
		
		protected String versao;
		protected Element xmlEnv;
		
		public void enviarEventoGuiaTranspVal(final BigDecimal nuNota) throws MGEModelException {
			try {
				hnd = JapeSession.open();
				
				notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
				empVO = notaVO.asDymamicVO("Empresa");
				parcVO = notaVO.asDymamicVO("Parceiro");
				gtvVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("GuiaTransporteValores", new Object[] { nuNota });
				
				chaveCte = notaVO.asString("CHAVECTE");
				
				empresa = new Empresa(empVO);
				
				versao = "3.00";
				
				// This event is always sent with sequence 1, which also keys the EventoCTe lookup
				// below.
				BigDecimal seqEvento = BigDecimal.ONE;
				Element eventoElem = gerarXmlEnvioEvento(seqEvento);
				
				opcaoEnvio = "1";
				Map<String, String> param = buildParams(empresa);
				param.put("xmlAssinado", "true");
				// The first two digits of CHAVECTE are the numeric state code that is mapped to
				// the state abbreviation. A key shorter than two characters or not numeric throws,
				// and the outer catch rethrows it.
				param.put("uf", Estado.getSiglaEstado(Integer.parseInt(notaVO.asString("CHAVECTE").substring(0, 2))));
				param.put("cnpj", empresa.cgc);
				param.put("tipoAmbiente", empresa.ambiente);
				param.put("opcaoEnvio", opcaoEnvio);
				param.put("versao", versao);
				
				// If the parameter cannot be read, debug.xml.log stays unset.
				try {
					param.put("debug.xml.log", String.valueOf(MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log")));
				} catch (Exception ignored) {
				}
				
				// The root is detached because a JDOM element that still has a parent cannot be
				// placed in a new Document.
				Document xml = new Document((Element) eventoElem.detach());

				// The signer gets a document freshly parsed from the UTF-8 text, not the tree
				// built in memory.
				String strXml = XMLUtils.documentToString(xml, "UTF-8");
				xml = XMLUtils.buildDocumentFromString(strXml);
				
				// This must run before assinarXmlEvento, because it selects the signer for the
				// company's CNPJ.
				AssinadorNFe.setCurrent(empresa.cgc);
				 
				NFeServiceReturn cteRet = assinarXmlEvento(xml, param);
				// When signing returns null, the document built above is sent as it is.
				if (cteRet != null) {
					param.put("xmlAssinado", "true");
					xml = cteRet.getXmlSigned();
				}
				xmlEnv = xml.getRootElement();
				cteRet = cteRecepcaoEvento(xml, param);
				// Detaching leaves xml without a root, but xmlEnv still holds the element that was
				// sent.
				if (cteElement == null)
					cteElement = xml.detachRootElement();
				
				// Failures in reading the response or saving CODSTATUS are only recorded as a
				// follow-up entry, so the method still returns normally.
				try {
					BigDecimal codStatus = processaRetorno(cteRet.getElement());
					
					final PersistentLocalEntity persistentEventVo = dwfFacade.findEntityByPrimaryKey("EventoCTe", new Object[] { nuNota, getCodigoEvento(), seqEvento });
					final DynamicVO vo = (DynamicVO) persistentEventVo.getValueObject();
					vo.setProperty("CODSTATUS", codStatus);
					hnd.execWithTX(new JapeSession.TXBlock() {
						public void doWithTx() throws Exception {
							persistentEventVo.setValueObject((EntityVO) vo);
						}
					});
				} catch (Exception e) {
					adicionaAcompanhamento(e.getMessage());
				}
				
			} catch (Exception e) {
				MGEModelException.throwMe(e);
			} finally {
				// The session is closed even when sending fails.
				JapeSession.close(hnd);
			}
		}

		@Override
		protected String getMsgErroEnvioSEFAZ() {
			return null;
		}

		@Override
		protected Element getDetElemento() throws Exception {
			Element detEventoElem = new Element("detEvento");
			detEventoElem.setAttribute("versaoEvento", CTeUtils.getVersaoTag(empresa.versaoCTe).toString());
			Element gtv = new Element("evGTV");
			detEventoElem.addContent(gtv);
			XMLUtils.addContentElement(gtv, "descEvento", gtvVO.asString("DESCEVENTO"));
			Element infGtv = new Element("infGTV");
			gtv.addContent(infGtv);
			
			// Each InformacoesGTV row appends its whole field sequence to the same infGTV element.
			// Changing the order of the addContent calls changes the XML output.
			Collection infoGTV = gtvVO.asCollection("InformacoesGTV");
			
			Iterator iterator = infoGTV.iterator();
			while (iterator.hasNext()) {
				DynamicVO infGtvVO = (DynamicVO)iterator.next();
				XMLUtils.addContentElement(infGtv, "nDoc", infGtvVO.asString("NUMINFGTV"));
				XMLUtils.addContentElement(infGtv, "id", infGtvVO.asString("IDINFGTV"));
				XMLUtils.addContentElement(infGtv, "serie", infGtvVO.asString("SERINFGTV"));
				XMLUtils.addContentElement(infGtv, "subserie", infGtvVO.asString("SUBSERINFGTV"));
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				// Every row uses the note's DTNEG, not a date of its own.
				XMLUtils.addContentElement(infGtv, "dEmi", sdf.format(notaVO.asTimestamp("DTNEG")));
				XMLUtils.addContentElement(infGtv, "nDV", infGtvVO.asInt("DIGVERINFGTV"));
				// A load of 12.5 is written as "12.5000". A null load fails formatting, unlike
				// vEspecie below.
				XMLUtils.addContentElement(infGtv, "qCarga", dfValor4_en.format(infGtvVO.asBigDecimal("CARGAINFGTV")));
				
				Collection especGTV = infGtvVO.asCollection("EspeciesGTV");
				Iterator iteratorEspec = especGTV.iterator();
				while (iteratorEspec.hasNext()) {
					DynamicVO especGtvVO = (DynamicVO)iteratorEspec.next();
					Element infEspecie = new Element("infEspecie");
					infGtv.addContent(infEspecie);
					XMLUtils.addContentElement(infEspecie, "tpEspecie", especGtvVO.asInt("TIPOESPECIE"));
					// A null value is written as "0.00".
					XMLUtils.addContentElement(infEspecie, "vEspecie", dfValor2_en.format(especGtvVO.asBigDecimalOrZero("VLRESPECIE")));
				}
				
				Element rem = new Element("rem");
				infGtv.addContent(rem);
				String empCgc = empVO.asString("CGC");
				// A 14-character CGC is sent as CNPJ and any other length as CPF. A null CGC
				// throws.
				if (empCgc.length() == 14) {
					XMLUtils.addContentElement(rem, "CNPJ", empVO.asString("CGC"));
				} else {					
					XMLUtils.addContentElement(rem, "CPF", empVO.asString("CGC"));
				}
				XMLUtils.addContentElement(rem, "IE", empVO.asString("INSCESTAD"));
				XMLUtils.addContentElement(rem, "UF", empVO.asString("Cidade.UnidadeFederativa.UF"));
				XMLUtils.addContentElement(rem, "xNome", empVO.asString("RAZAOSOCIAL"));
				
				Element dest = new Element("dest");
				infGtv.addContent(dest);
				// The recipient is chosen by TIPPESSOA, not by the length of the document.
				if ("J".equals(parcVO.asString("TIPPESSOA"))) {
					XMLUtils.addContentElement(dest, "CNPJ", parcVO.asString("CGC_CPF"));
				} else {
					XMLUtils.addContentElement(dest, "CPF", parcVO.asString("CGC_CPF"));
				}
				XMLUtils.addContentElement(dest, "IE", parcVO.asString("INSCESTADNAUF"));
				XMLUtils.addContentElement(dest, "UF", parcVO.asString("Cidade.UnidadeFederativa.UF"));
				XMLUtils.addContentElement(dest, "xNome", parcVO.asString("RAZAOSOCIAL"));
				
				DynamicVO veiculoVO = infGtvVO.asDymamicVO("Veiculo");
				// Plate and vehicle UF are only written when a vehicle is linked.
				if (veiculoVO != null) {
					XMLUtils.addContentElement(infGtv, "placa", veiculoVO.asString("PLACA"));
					XMLUtils.addContentElement(infGtv, "UF", veiculoVO.asString("Cidade.UnidadeFederativa.UF"));
				}
				
				XMLUtils.addContentElement(infGtv, "RNTRC", empVO.asString("RNTRC"));
			}
			
			return detEventoElem;
		}

		@Override
		public BigDecimal getCodigoEvento() {
			return EventosCTe.GUIA_TRANSP_VAL;
		}

		@Override
		protected void salvaXmlEnvio() throws Exception {				
		}

		@Override
		protected void salvaXmlAutorizacao() throws Exception {
		}

		@Override
		protected DynamicVO getEventoCTeVO() throws Exception {
			// The first stored event for this note and code is reused. Only when there is none is
			// a new sequence row built.
			Collection<DynamicVO> eventosCTEVO = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("EventoCTe", "this.NUNOTA = ? AND this.CODEVE = ?", new Object[] { nuNota, getCodigoEvento() }));
			if (eventosCTEVO.isEmpty()) {
				return buildNewSequenciaEventoVO();
			}
			return eventosCTEVO.iterator().next();
		}

		@Override
		protected String getDescricaoEvento() {
			return null;
		}

		@Override
		protected NFeServiceReturn assinarXmlEvento(Document xml, Map<String, String> param)
				throws Exception {
			return SanNFe.getInstance().cteAssinarXmlEvento(xml, param);
		}

		@Override
		protected NFeServiceReturn cteRecepcaoEvento(Document xml, Map<String, String> param)
				throws Exception {
			return SanNFe.getInstance().cteRecepcaoEvento(xml, param);
		}

		@Override
		protected void adicionaAcompanhamento(final String ocorrencia)
				throws Exception {
			final DynamicVO acompEventoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AcompanhamentoEvento");
			acompEventoVO.setProperty("NUNOTA", nuNota);
			acompEventoVO.setProperty("CODEVENTO", getCodigoEvento());
			acompEventoVO.setProperty("DHOCOR", TimeUtils.getNow());
			// A null ocorrencia, such as an exception without a message, throws here.
			acompEventoVO.setProperty("OCORRENCIA", ocorrencia.toCharArray());
			
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					// The event follow-up and the note follow-up are written in one transaction.
					dwfFacade.createEntity("AcompanhamentoEvento", (EntityVO) acompEventoVO);
					ComercialUtils.addAcompanhamentoNota(nuNota, ocorrencia);
				}
			});
		}

		@Override
		protected void determinaOpcaoServicoEnvio(int statusSefaz,
				String serieNota) throws Exception {
			// Any status other than 107 aborts the send, and the error message is null here.
			if (statusSefaz != 107) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03995", new Exception(getMsgErroEnvioSEFAZ()));
			}
			opcaoEnvio = "1";
		}

		@Override
		protected void verificaStatusRetorno(int codStatusProcEvento, String motivo)
				throws Exception {
			// Every call throws and carries the response reason.
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04009", new Exception(motivo));
		}
	}
}
