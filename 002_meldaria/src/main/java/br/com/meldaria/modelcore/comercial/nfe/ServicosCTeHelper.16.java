package br.com.meldaria.modelcore.comercial.nfe;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.nfe.NFeServiceReturn;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import org.jdom.Document;
import org.jdom.Element;

public class ServicosCTeHelper extends DocumentoEletronicoHelper {
	/**
	 * Event codes stored as CODEVE in TGFECTE and used in the event lookups.
	 */
	public interface EventosCTe {
		// eventos do CTe
		public static final BigDecimal CARTA_CORREACAO = new BigDecimal("110110");
		public static final BigDecimal CANCELAMENTO = new BigDecimal("110111");
		public static final BigDecimal EPEC = new BigDecimal("110113");
		public static final BigDecimal REGISTROS_MULTIMODAL = new BigDecimal("110160");
		public static final BigDecimal GUIA_TRANSP_VAL = new BigDecimal("110170");
		public static final BigDecimal COMPROVANTE_ENTREGA = new BigDecimal("110180");
		public static final BigDecimal CANCELAMENTO_COMP_ENTREGA = new BigDecimal("110181");
		public static final BigDecimal INSUCESSO_ENTREGA_CTE = new BigDecimal("110190");
		public static final BigDecimal CANCELAMENTO_INSUCESSO_ENTREGA_CTE = new BigDecimal("110191");
	}

	/**
	 * Cancellation-of-delivery-failure event for CT-e. It stores one TGFECTE row per sequence and
	 * keeps a history for the note.
	 */
	public class EventoCancelamentoInsucessoEntregaCTe extends EventoCTe {

		private static final String DESCRICAO_EVENTO = "Cancelamento do Insucesso de Entrega do CT-e";
		private static final int CODMODDOC = 57;

		private String nProt;
		private BigDecimal nuNota;
		private String descEvento;
		private String nProtIE;

		EventoCancelamentoInsucessoEntregaCTe(BigDecimal nuNota, Map<String, Object> params) {

			this.nuNota = (BigDecimal) params.get("nuNota");
			this.nProt = (String) params.get("nProt");
			this.descEvento = (String) params.get("descEvento");
			this.nProtIE = (String) params.get("nProtIE");
		}

		@Override
		protected String getMsgErroEnvioSEFAZ() {
			return "Tentativa de geração de CE. O Evento de geração de Cancelamento do Insucesso de Entrega de CT-e "
					+ "só pode ser enviado para a Receita Federal (SEFAZ) e, no momento, esta não se encontra em operação.";
		}

		@Override
		protected DynamicVO buildNewSequenciaEventoVO() throws Exception {

			// reaproveita o último evento que ainda não tem protocolo
			FinderWrapper finderEventoCancInsucessoEntSemProt = new FinderWrapper("EventoCTe",
					"this.NUNOTA = ? AND this.CODEVE = ? AND this.SEQEVE = (SELECT MAX(SEQEVE) FROM TGFECTE E WHERE E.NUNOTA = ? AND E.CODEVE = ?) AND NRORECIBO IS NULL");

			finderEventoCancInsucessoEntSemProt.setFinderArguments(new Object[]{
					nuNota, EventosCTe.CANCELAMENTO_INSUCESSO_ENTREGA_CTE,
					nuNota, EventosCTe.CANCELAMENTO_INSUCESSO_ENTREGA_CTE});

			Collection<DynamicVO> eventoCteCol = (Collection<DynamicVO>) dwfFacade.findByDynamicFinderAsVO(finderEventoCancInsucessoEntSemProt);

			// A row at the highest SEQEVE that still has no NRORECIBO is returned as is, so a
			// resend reuses that sequence instead of opening a new one.
			if (!eventoCteCol.isEmpty()) {
				DynamicVO eventoCteVO = eventoCteCol.iterator().next();
				return eventoCteVO;
			}

			FinderWrapper finderEventoCancInsucessoEntComProt = new FinderWrapper("EventoCTe",
					"this.NUNOTA = ? AND this.CODEVE = ? AND this.SEQEVE = (SELECT MAX(SEQEVE) FROM TGFECTE E WHERE E.NUNOTA = ? AND E.CODEVE = ?) AND NRORECIBO IS NOT NULL");

			finderEventoCancInsucessoEntComProt.setFinderArguments(new Object[]{
					nuNota, getCodigoEvento(),
					nuNota, getCodigoEvento()});
			finderEventoCancInsucessoEntComProt.setIgnoreEntityCriteria(true);

			Collection<DynamicVO> eventoCteColComProt = (Collection<DynamicVO>) dwfFacade.findByDynamicFinderAsVO(finderEventoCancInsucessoEntComProt);

			final DynamicVO newEventoCTeVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("EventoCTe");

			newEventoCTeVO.setProperty("NUNOTA", nuNota);
			newEventoCTeVO.setProperty("CODEVE", getCodigoEvento());

			// nova sequência após o último evento já protocolado
			if (!eventoCteColComProt.isEmpty()) {
				DynamicVO eventoCte = eventoCteColComProt.iterator().next();
				// The new sequence is one past the latest protocolled event, e.g. SEQEVE 2 with a
				// receipt gives 3. When no protocolled event exists, SEQEVE keeps whatever default
				// getDefaultValueObjectInstance supplied.
				newEventoCTeVO.setProperty("SEQEVE", eventoCte.asBigDecimal("SEQEVE").add(BigDecimal.ONE));
			}

			// The new row is created in its own transaction, so it stays stored even if sending
			// the event fails afterwards.
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					EntityFacadeFactory.getDWFFacade().createEntity("EventoCTe",(EntityVO) newEventoCTeVO);
				}
			});

			return newEventoCTeVO;
		}

		@Override
		protected Element getDetElemento() throws Exception {
			Element detEventoElem = new Element("detEvento");
			// The versaoEvento attribute follows the company's configured CT-e version.
			detEventoElem.setAttribute("versaoEvento", CTeUtils.getVersaoTag(empresa.versaoCTe).toString());

			Element evCancIECTeElem = new Element("evCancIECTe");
			XMLUtils.addContentElement(evCancIECTeElem, "descEvento", DESCRICAO_EVENTO);
			// nProt is the CT-e protocol held by the base class. nProtIE is the value read from
			// params in the constructor.
			XMLUtils.addContentElement(evCancIECTeElem, "nProt", protocoloCTe);
			XMLUtils.addContentElement(evCancIECTeElem, "nProtIE", nProtIE);

			// The namespace is set on the evCancIECTe subtree only, before it is attached, so
			// detEvento itself keeps no CT-e namespace from this call.
			XMLUtils.setNamespaceRecursively(evCancIECTeElem, ConstantsCTe.NAMESPACE_CTE);

			detEventoElem.addContent(evCancIECTeElem);

			return detEventoElem;
		}

		@Override
		protected BigDecimal getCodigoEvento() {
			return EventosCTe.CANCELAMENTO_INSUCESSO_ENTREGA_CTE;
		}

		@Override
		protected void atualizaInformacoesEvento() throws Exception {

			// This may create and persist a new event row when none exists yet for this note and
			// code (see getEventoCTeVO).
			final DynamicVO eventoVO = getEventoCTeVO();

			hnd.execWithTX(new JapeSession.TXBlock() {

				@Override
				public void doWithTx() throws Exception {

					if (eventoVO != null) {
						PersistentLocalEntity eventoEntity = dwfFacade.findEntityByPrimaryKey("EventoCTe",
								new Object[]{eventoVO.asBigDecimal("NUNOTA"),
								eventoVO.asBigDecimal("CODEVE"),
								eventoVO.asBigDecimal("SEQEVE")});

						EventoCancelamentoInsucessoEntregaCTe.this.setXmlEnvioRetorno(eventoVO, "XML");
						eventoVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());

						// Each field is written only when the value is non-empty or non-null, so
						// values already stored on the row are never cleared by an empty return.
						if (StringUtils.getEmptyAsNull(EventoCancelamentoInsucessoEntregaCTe.this.getDescricaoEvento()) != null) {
							eventoVO.setProperty("DESCEVE", EventoCancelamentoInsucessoEntregaCTe.this.getDescricaoEvento());
						}

						if (StringUtils.getEmptyAsNull(EventoCancelamentoInsucessoEntregaCTe.this.justificativa) != null) {
							eventoVO.setProperty("JUSTEVE", EventoCancelamentoInsucessoEntregaCTe.this.justificativa);
						}

						if (EventoCancelamentoInsucessoEntregaCTe.this.dhRecibo != null) {
							eventoVO.setProperty("DHRECIBO", EventoCancelamentoInsucessoEntregaCTe.this.dhRecibo);
						}

						if (EventoCancelamentoInsucessoEntregaCTe.this.nroRecibo != null) {
							eventoVO.setProperty("NRORECIBO", EventoCancelamentoInsucessoEntregaCTe.this.nroRecibo);
						}

						if (EventoCancelamentoInsucessoEntregaCTe.this.codStatusProcEvento != null) {
							eventoVO.setProperty("CODSTATUS", EventoCancelamentoInsucessoEntregaCTe.this.codStatusProcEvento);
						}

						// The entity is found by its full key (NUNOTA, CODEVE, SEQEVE) and
						// overwritten with the updated VO. When eventoVO is null, nothing is
						// written.
						eventoEntity.setValueObject((EntityVO) eventoVO);
					}
				}
			});
		}

		@Override
		protected void salvaXmlEnvio() throws Exception {
		}

		@Override
		protected void salvaXmlAutorizacao() throws Exception {
		}

		@Override
		protected DynamicVO getEventoCTeVO() throws Exception {

			FinderWrapper finderEventoCompEntrega = new FinderWrapper("EventoCTe",
					"this.NUNOTA = ? AND this.CODEVE = ? AND this.SEQEVE = (SELECT MAX(SEQEVE) FROM TGFECTE E WHERE E.NUNOTA = ? AND E.CODEVE = ?)");

			finderEventoCompEntrega.setFinderArguments(new Object[]{nuNota, getCodigoEvento(), nuNota, getCodigoEvento()});
			Collection<DynamicVO> eventosCTEVO = (Collection<DynamicVO>) dwfFacade.findByDynamicFinderAsVO(finderEventoCompEntrega);

			if (eventosCTEVO.isEmpty()) {
				return buildNewSequenciaEventoVO();
			} else {
				return eventosCTEVO.iterator().next();
			}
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
		protected void adicionaAcompanhamento(final String ocorrencia) throws Exception {

			final DynamicVO acompEventoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AcompanhamentoEvento");
			acompEventoVO.setProperty("NUNOTA", nuNota);
			acompEventoVO.setProperty("CODEVENTO", getCodigoEvento());
			acompEventoVO.setProperty("DHOCOR", TimeUtils.getNow());
			// OCORRENCIA is stored as a char array. The event history row and the note history
			// entry are written in the same transaction.
			acompEventoVO.setProperty("OCORRENCIA", ocorrencia.toCharArray());

			hnd.execWithTX(new JapeSession.TXBlock() {

				@Override
				public void doWithTx() throws Exception {
					dwfFacade.createEntity("AcompanhamentoEvento",(EntityVO) acompEventoVO);
					ComercialUtils.addAcompanhamentoNota(nuNota, ocorrencia);
				}
			});

		}

		@Override
		protected void determinaOpcaoServicoEnvio(int statusSefaz, String serieNota) throws Exception {
		}

		@Override
		protected void verificaStatusRetorno(int codStatusProcEvento, String motivo) throws Exception{
			// Every status that reaches this method is raised as error CORE_E04009, with the SEFAZ
			// reason as its message.
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04009", new Exception(motivo));
		}

	}

	/**
	 * One JapeSession covers all selected notes. An exception on any note stops the remaining
	 * ones, and the session is still closed in finally.
	 */
	public void gerarCancelamentoInsucessoEntregaCTe(final Collection<BigDecimal> lisNotasSelecionadas, Map<String, Object> params) throws Exception {
		japeSession = null;
		try {
			japeSession = JapeSession.open();

			for(BigDecimal nunota :lisNotasSelecionadas){

				DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nunota );
				Collection nfesCTe = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("NotaConhecimentoTransporte", "this.NUNOTA = ?", new Object[] {nunota}));

				// The Set drops repeated NF-e keys linked to the same note.
				Set<String> chavesNFe = new HashSet();
				Iterator ite = nfesCTe.iterator();
				while(ite.hasNext()) {
					DynamicVO nctVO = (DynamicVO) ite.next() ;
					chavesNFe.add(nctVO.asString("CHAVENFE"));
				}

				// The same params map is reused for every note, so chaveNFe and tipoCte are
				// overwritten on each pass.
				params.put("chaveNFe", chavesNFe);
				// TIPOCTE is read through the note's TipoOperacao relation.
				params.put("tipoCte", notaVO.asString("TipoOperacao.TIPOCTE"));

				final EventoCancelamentoInsucessoEntregaCTe geraCancelamentoInsucessoEntregaCTe = new EventoCancelamentoInsucessoEntregaCTe(nunota, params);
				geraCancelamentoInsucessoEntregaCTe.enviar(nunota);

			}

		} finally {
			JapeSession.close(japeSession);
		}

	}

	/**
	 * Cancellation-of-delivery-proof event for CT-e. It refers back to the latest protocolled
	 * delivery proof of the same note.
	 */
	public class EventoCancelamentoComprovanteEntregaCTe extends EventoCTe {

		private static final String DESCRICAO_EVENTO = "Cancelamento do Comprovante de Entrega do CT-e";
		private static final int CODMODDOC = 57;

		EventoCancelamentoComprovanteEntregaCTe(BigDecimal nunota) {
			nuNota = nunota;
		}

		@Override
		protected String getMsgErroEnvioSEFAZ() {
			return "Tentativa de cancelamento de CE. O Evento de cancelamento de Comprovante de Endereço p/ CT-e "
					+ "só pode ser enviado para a Receita Federal (SEFAZ) e, no momento, esta não se encontra em operação.";
		}

		@Override
		protected DynamicVO buildNewSequenciaEventoVO() throws Exception {

			// reaproveita o último evento que ainda não tem protocolo
			FinderWrapper finderEventoCompEntregaSemProt = new FinderWrapper("EventoCTe",
					"this.NUNOTA = ? AND this.CODEVE = ? AND this.SEQEVE = (SELECT MAX(SEQEVE) FROM TGFECTE E WHERE E.NUNOTA = ? AND E.CODEVE = ?) AND NRORECIBO IS NULL");

			finderEventoCompEntregaSemProt.setFinderArguments(new Object[]{nuNota, getCodigoEvento(), nuNota, getCodigoEvento()});
			Collection<DynamicVO> eventoCteCol = (Collection<DynamicVO>) dwfFacade.findByDynamicFinderAsVO(finderEventoCompEntregaSemProt);

			if (!eventoCteCol.isEmpty()) {
				DynamicVO eventoCteVO = eventoCteCol.iterator().next();
				return eventoCteVO;
			}

			FinderWrapper finderEventoCompEntregaComProt = new FinderWrapper("EventoCTe",
					"this.NUNOTA = ? AND this.CODEVE = ? AND this.SEQEVE = (SELECT MAX(SEQEVE) FROM TGFECTE E WHERE E.NUNOTA = ? AND E.CODEVE = ? AND NRORECIBO IS NOT NULL) ");

			finderEventoCompEntregaComProt.setFinderArguments(new Object[]{nuNota, getCodigoEvento(), nuNota, getCodigoEvento()});
			finderEventoCompEntregaComProt.setIgnoreEntityCriteria(true);

			Collection<DynamicVO> eventoCteColComProt = (Collection<DynamicVO>) dwfFacade.findByDynamicFinderAsVO(finderEventoCompEntregaComProt);

			final DynamicVO newEventoCTeVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("EventoCTe");

			newEventoCTeVO.setProperty("NUNOTA", nuNota);
			newEventoCTeVO.setProperty("CODEVE", getCodigoEvento());

			// nova sequência após o último evento já protocolado
			if (!eventoCteColComProt.isEmpty()) {
				DynamicVO eventoCte = eventoCteColComProt.iterator().next();
				// Same rule as the other event, e.g. last receipted SEQEVE 4 gives 5. With no
				// receipted row, the default SEQEVE is kept.
				newEventoCTeVO.setProperty("SEQEVE", eventoCte.asBigDecimal("SEQEVE").add(BigDecimal.ONE));
			}

			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					EntityFacadeFactory.getDWFFacade().createEntity("EventoCTe", (EntityVO) newEventoCTeVO);
				}
			});

			return newEventoCTeVO;
		}

		@Override
		protected Element getDetElemento() throws Exception {
			Element detEventoElem = new Element("detEvento");
			detEventoElem.setAttribute("versaoEvento", CTeUtils.getVersaoTag(empresa.versaoCTe).toString());

			Element evCancCECTe = new Element("evCancCECTe");
			XMLUtils.addContentElement(evCancCECTe, "descEvento", DESCRICAO_EVENTO);
			XMLUtils.addContentElement(evCancCECTe, "nProt", protocoloCTe);

			// protocolo do último comprovante de entrega autorizado
			FinderWrapper finderEventoCompEntrega = new FinderWrapper("EventoCTe",
					"this.NUNOTA = ? AND this.CODEVE = ? AND this.SEQEVE = (SELECT MAX(SEQEVE) FROM TGFECTE E WHERE E.NUNOTA = ? AND E.CODEVE = ? AND E.NRORECIBO IS NOT NULL)");

			finderEventoCompEntrega.setFinderArguments(new Object[]{nuNota, EventosCTe.COMPROVANTE_ENTREGA, nuNota, EventosCTe.COMPROVANTE_ENTREGA});
			finderEventoCompEntrega.setIgnoreEntityCriteria(true);

			Collection<DynamicVO> eventoCteCol = (Collection<DynamicVO>) dwfFacade.findByDynamicFinderAsVO(finderEventoCompEntrega);

			// If no delivery proof has a receipt yet, nProtCE is still written, with an empty
			// value.
			String nProtCT = "";
			if (!eventoCteCol.isEmpty()) {
				DynamicVO eventoVO = eventoCteCol.iterator().next();
				nProtCT = eventoVO.asString("NRORECIBO");
			}

			XMLUtils.addContentElement(evCancCECTe, "nProtCE", nProtCT);

			XMLUtils.setNamespaceRecursively(evCancCECTe, ConstantsCTe.NAMESPACE_CTE);

			detEventoElem.addContent(evCancCECTe);

			return detEventoElem;
		}

		@Override
		protected BigDecimal getCodigoEvento() {
			return EventosCTe.CANCELAMENTO_COMP_ENTREGA;
		}

		@Override
		protected void salvaXmlEnvio() throws Exception {
		}

		@Override
		protected void salvaXmlAutorizacao() throws Exception {
		}

		@Override
		protected DynamicVO getEventoCTeVO() throws Exception {

			FinderWrapper finderEventoCompEntrega = new FinderWrapper("EventoCTe",
					"this.NUNOTA = ? AND this.CODEVE = ? AND this.SEQEVE = (SELECT MAX(SEQEVE) FROM TGFECTE E WHERE E.NUNOTA = ? AND E.CODEVE = ?)");

			finderEventoCompEntrega.setFinderArguments(new Object[]{nuNota, getCodigoEvento(), nuNota, getCodigoEvento()});
			Collection<DynamicVO> eventosCTEVO = (Collection<DynamicVO>) dwfFacade.findByDynamicFinderAsVO(finderEventoCompEntrega);

			if (eventosCTEVO.isEmpty()) {
				return buildNewSequenciaEventoVO();
			} else {
				return eventosCTEVO.iterator().next();
			}
		}

		@Override
		protected String getDescricaoEvento() {
			return DESCRICAO_EVENTO;
		}

		@Override
		protected NFeServiceReturn assinarXmlEvento(Document xml, Map<String, String> param) throws Exception {
			return null;
		}

		@Override
		protected NFeServiceReturn cteRecepcaoEvento(Document xml, Map<String, String> param) throws Exception {
			return SanNFe.getInstance().cteRecepcaoEvento(xml, param);
		}

		@Override
		protected void adicionaAcompanhamento(String ocorrencia) throws Exception {
		}

		@Override
		protected void determinaOpcaoServicoEnvio(int statusSefaz, String serieNota) throws Exception {
		}

		@Override
		protected void verificaStatusRetorno(int codStatusProcEvento, String motivo) throws Exception{
			// Every status that reaches this method is raised as error CORE_E04009, carrying the
			// reason text.
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04009", new Exception(motivo));
		}
	}

	/**
	 * Notes are sent one at a time in a single session. The first failure stops the loop and is
	 * rethrown after the session closes.
	 */
	public void cancelarComprovanteEntregaCTe(final Collection<BigDecimal> lisNotasSelecionadas) throws Exception {
		japeSession = null;
		try {
			japeSession = JapeSession.open();

			for(BigDecimal nunota :lisNotasSelecionadas){
				final EventoCancelamentoComprovanteEntregaCTe cancelarComprovanteEntregaCTe = new EventoCancelamentoComprovanteEntregaCTe(nunota);
				cancelarComprovanteEntregaCTe.enviar(nunota);

			}

		} catch (Exception e) {
			throw e;
		} finally {
			JapeSession.close(japeSession);
		}
	}
}
