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

/**
 * CT-e helper. Includes the event that registers the transport value guide
 * (GTV) for a CT-e: it gathers the note, company and partner data, builds the
 * event XML, signs and sends it to the tax authority, and records the outcome.
 */
public class ServicosCTeHelper extends DocumentoEletronicoHelper {

	private static final DecimalFormat dfValor2_en = new DecimalFormat("#0.00", ServicosCTeHelper.DS_POINT);
	private static final DecimalFormat dfValor4_en = new DecimalFormat("#0.0000", ServicosCTeHelper.DS_POINT);

	private boolean imprimeCteCancelado;

	public interface EventosCTe {
		public final BigDecimal CARTA_CORREACAO = new BigDecimal("110110");
		public final BigDecimal CANCELAMENTO = new BigDecimal("110111");
		public final BigDecimal EPEC = new BigDecimal("110113");
		public final BigDecimal REGISTROS_MULTIMODAL = new BigDecimal("110160");
		public final BigDecimal GUIA_TRANSP_VAL = new BigDecimal("110170");
		public final BigDecimal COMPROVANTE_ENTREGA = new BigDecimal("110180");
		public final BigDecimal CANCELAMENTO_COMP_ENTREGA = new BigDecimal("110181");
		public final BigDecimal INSUCESSO_ENTREGA_CTE = new BigDecimal("110190");
		public final BigDecimal CANCELAMENTO_INSUCESSO_ENTREGA_CTE = new BigDecimal("110191");
	}

	public void setImprimeCteCancelado(final boolean imprimeCteCancelado) {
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
				versao = CTeUtils.getVersaoTag(empresa.versaoCTe);

				// This event is always sent with sequence 1.
				BigDecimal seqEvento = BigDecimal.ONE;

				Element eventoElem = gerarXmlEnvioEvento(seqEvento);

				// This is the same option determinaOpcaoServicoEnvio sets for status 107.
				opcaoEnvio = "1";

				Map<String, String> param = buildParams(empresa);
				param.put("xmlAssinado", "true");
				// The state code is the first two digits of CHAVECTE; for example, a key starting
				// "35" passes 35. The key must be non-null and at least two characters, otherwise
				// this throws.
				param.put("uf", Estado.getSiglaEstado(Integer.parseInt(notaVO.asString("CHAVECTE").substring(0, 2))));
				param.put("cnpj", empresa.cgc);
				param.put("tipoAmbiente", empresa.ambiente);
				param.put("opcaoEnvio", opcaoEnvio);
				param.put("versao", versao);
				// If this parameter cannot be read, "debug.xml.log" is simply left out of the
				// parameters.
				try {
					param.put("debug.xml.log", String.valueOf(MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log")));
				} catch (Exception ignored) {

				}

				// Detaching gives the event element no parent, so it can be the root of a new
				// Document. The text round-trip means signing works on a document rebuilt from its
				// UTF-8 form.
				Document xml = new Document((Element) eventoElem.detach());
				String strXml = XMLUtils.documentToString(xml, "UTF-8");
				xml = XMLUtils.buildDocumentFromString(strXml);

				// The signer must be pointed at the company CNPJ before signing.
				AssinadorNFe.setCurrent(empresa.cgc);

				// [ASSINATURA]
				NFeServiceReturn cteRet = assinarXmlEvento(xml, param);

				// When signing returns a result, its signed document replaces xml for sending.
				if (cteRet != null) {
					param.put("xmlAssinado", "true");
					xml = cteRet.getXmlSigned();
				}

				xmlEnv = xml.getRootElement();
				cteRet = cteRecepcaoEvento(xml, param);
				// An existing cteElement is kept. Otherwise the root is detached from xml, and
				// xmlEnv still refers to that same element.
				if (cteElement == null) {
					cteElement = xml.detachRootElement();
				}

				// Errors from reading the return or updating the event row are recorded as
				// follow-up on the note and not rethrown. Other errors are wrapped by the outer
				// catch.
				try {
					BigDecimal codStatus = processaRetorno(cteRet.getElement());

					// The EventoCTe row must already exist under note, event code and sequence 1,
					// otherwise this throws into the inner catch.
					final PersistentLocalEntity persistentEventVo = dwfFacade.findEntityByPrimaryKey("EventoCTe",
							new Object[] { nuNota, getCodigoEvento(), seqEvento });

					final DynamicVO vo = (DynamicVO) persistentEventVo.getValueObject();

					vo.setProperty("CODSTATUS", codStatus);

					hnd.execWithTX(new JapeSession.TXBlock() {

						@Override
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
				// The session is closed whether sending succeeds or fails.
				JapeSession.close(hnd);
			}
		}

		private EventoGuiaTranspValCte() {
			super();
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

			// The fields of every GTV item are appended, in iteration order, to the single infGtv
			// element created above.
			Collection infoGTV = gtvVO.asCollection("InformacoesGTV");
			Iterator iterator = infoGTV.iterator();

			while (iterator.hasNext()) {
				DynamicVO infGtvVO = (DynamicVO) iterator.next();

				XMLUtils.addContentElement(infGtv, "nDoc", infGtvVO.asString("NUMINFGTV"));
				XMLUtils.addContentElement(infGtv, "id", infGtvVO.asString("IDINFGTV"));
				XMLUtils.addContentElement(infGtv, "serie", infGtvVO.asString("SERINFGTV"));
				XMLUtils.addContentElement(infGtv, "subserie", infGtvVO.asString("SUBSERINFGTV"));

				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				// Every item gets the note's DTNEG as issue date, formatted like 2024-01-31.
				XMLUtils.addContentElement(infGtv, "dEmi", sdf.format(notaVO.asTimestamp("DTNEG")));

				XMLUtils.addContentElement(infGtv, "nDV", Integer.valueOf(infGtvVO.asInt("DIGVERINFGTV")));
				// Loads always get four decimals, for example 12.5 gives "12.5000". A null load
				// makes DecimalFormat throw, unlike vEspecie below, which defaults to zero and
				// gives "0.00".
				XMLUtils.addContentElement(infGtv, "qCarga", ServicosCTeHelper.dfValor4_en.format(infGtvVO.asBigDecimal("CARGAINFGTV")));

				Collection especGTV = infGtvVO.asCollection("EspeciesGTV");

				Iterator iteratorEspec = especGTV.iterator();
				while (iteratorEspec.hasNext()) {
					DynamicVO especGtvVO = (DynamicVO) iteratorEspec.next();

					Element infEspecie = new Element("infEspecie");
					infGtv.addContent(infEspecie);

					XMLUtils.addContentElement(infEspecie, "tpEspecie", Integer.valueOf(especGtvVO.asInt("TIPOESPECIE")));
					XMLUtils.addContentElement(infEspecie, "vEspecie", ServicosCTeHelper.dfValor2_en.format(especGtvVO.asBigDecimalOrZero("VLRESPECIE")));
				}

				Element rem = new Element("rem");
				infGtv.addContent(rem);

				String empCgc = empVO.asString("CGC");
				// A 14-character company CGC is sent as CNPJ, any other length as CPF. The partner
				// is chosen by TIPPESSOA "J" instead.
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
				if ("J".equals(parcVO.asString("TIPPESSOA"))) {
					XMLUtils.addContentElement(dest, "CNPJ", parcVO.asString("CGC_CPF"));
				} else {
					XMLUtils.addContentElement(dest, "CPF", parcVO.asString("CGC_CPF"));
				}
				XMLUtils.addContentElement(dest, "IE", parcVO.asString("INSCESTADNAUF"));
				XMLUtils.addContentElement(dest, "UF", parcVO.asString("Cidade.UnidadeFederativa.UF"));
				XMLUtils.addContentElement(dest, "xNome", parcVO.asString("RAZAOSOCIAL"));

				DynamicVO veiculoVO = infGtvVO.asDymamicVO("Veiculo");

				// Plate and UF are only written when the item has a vehicle.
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

		/**
		 * Does nothing: this event stores neither the sent XML nor the authorized XML.
		 */
		@Override
		protected void salvaXmlEnvio() throws Exception {
		}

		@Override
		protected void salvaXmlAutorizacao() throws Exception {
		}

		@Override
		protected DynamicVO getEventoCTeVO() throws Exception {
			// The first existing row for this note and event is reused. A new sequence is built
			// only when none exists.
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

		/**
		 * Assina o XML do evento.
		 */
		@Override
		protected NFeServiceReturn assinarXmlEvento(Document xml, Map<String, String> param) throws Exception {
			return SanNFe.getInstance().cteAssinarXmlEvento(xml, param);
		}

		/**
		 * Envia XML e recebe o evento autorizado
		 */
		@Override
		protected NFeServiceReturn cteRecepcaoEvento(Document xml, Map<String, String> param) throws Exception {
			return SanNFe.getInstance().cteRecepcaoEvento(xml, param);
		}

		@Override
		protected void adicionaAcompanhamento(final String ocorrencia) throws Exception {
			DynamicVO acompEventoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AcompanhamentoEvento");
			acompEventoVO.setProperty("NUNOTA", nuNota);
			acompEventoVO.setProperty("CODEVENTO", getCodigoEvento());
			acompEventoVO.setProperty("DHOCOR", TimeUtils.getNow());
			acompEventoVO.setProperty("OCORRENCIA", ocorrencia.toCharArray());

			hnd.execWithTX(new JapeSession.TXBlock() {

				@Override
				public void doWithTx() throws Exception {
					dwfFacade.createEntity("AcompanhamentoEvento", (EntityVO) acompEventoVO);
					ComercialUtils.addAcompanhamentoNota(nuNota, ocorrencia);
				}
			});
		}

		@Override
		protected void determinaOpcaoServicoEnvio(int statusSefaz, String serieNota) throws Exception {
			// Only status 107 allows sending. Any other status raises CORE_E03995, whose message
			// is null because getMsgErroEnvioSEFAZ returns null.
			switch (statusSefaz) {
				case 107:
					opcaoEnvio = "1";
					break;
				default:
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03995", new Exception(getMsgErroEnvioSEFAZ()));
			}
		}

		@Override
		protected void verificaStatusRetorno(int codStatusProcEvento, String motivo) throws Exception {
			// Whenever this is called it throws CORE_E04009 carrying the authority's reason.
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04009", new Exception(motivo));
		}
	}
}
