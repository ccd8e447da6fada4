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
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.fileupload.FileItem;
import org.jdom.Document;
import org.jdom.Element;

import meldaria.crypt.Base64;

public class ServicosCTeHelper extends DocumentoEletronicoHelper {

	/**
	 * Event codes are BigDecimal so they can be bound directly against the CODEVE column.
	 */
	public interface EventosCTe {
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

    public class EventoComprovanteEntregaCTe extends EventoCTe {

    	@Override
    	protected String getMsgErroEnvioSEFAZ() {
    		return "Tentativa de geração de CE. O Evento de geração de Comprovante de Endereço p/ CT-e só pode ser enviado para a Receita Federal (SEFAZ) e, no momento, esta não se encontra em operação.";
    	}

    	@Override
    	protected DynamicVO buildNewSequenciaEventoVO() throws Exception {
            // Reaproveita o último evento ainda sem recibo, se houver
    		FinderWrapper finderEventoCompEntregaSemProt = new FinderWrapper("EventoCTe", "this.NUNOTA = ? AND this.CODEVE = ? AND this.SEQEVE = " + "(SELECT MAX(SEQEVE) FROM TGFECTE E WHERE E.NUNOTA = ? AND E.CODEVE = ?) AND NRORECIBO IS NULL");
		    // An event without a receipt at the highest sequence is returned as is, so retries do
		    // not create another sequence.
		    finderEventoCompEntregaSemProt.setFinderArguments(new Object[] { nuNota, EventosCTe.COMPROVANTE_ENTREGA, nuNota, EventosCTe.COMPROVANTE_ENTREGA });
    		Collection<DynamicVO> eventoCteCol = ServicosCTeHelper.this.dwfFacade.findByDynamicFinderAsVO(finderEventoCompEntregaSemProt);
    		if (!eventoCteCol.isEmpty()) {
    		    DynamicVO eventoCteVO = eventoCteCol.iterator().next();
				return eventoCteVO;
    		}

    		// Ignora o critério da entidade para obter o último evento com recibo
    		FinderWrapper finderEventoCompEntregaComProt = new FinderWrapper("EventoCTe", "this.NUNOTA = ? AND this.CODEVE = ? AND this.SEQEVE = " + "(SELECT MAX(SEQEVE) FROM TGFECTE E WHERE E.NUNOTA = ? AND E.CODEVE = ?) AND NRORECIBO IS NOT NULL");
    		// This lookup ignores the entity criteria, so the last receipted event is found even
    		// where the entity's own filter would hide it. Its SEQEVE plus one becomes the new
    		// sequence, e.g. 3 gives 4.
    		finderEventoCompEntregaComProt.setFinderArguments(new Object[] { nuNota, getCodigoEvento(), nuNota, getCodigoEvento() });
    		finderEventoCompEntregaComProt.setIgnoreEntityCriteria(true);
    		Collection<DynamicVO> eventoCteColComProt = ServicosCTeHelper.this.dwfFacade.findByDynamicFinderAsVO(finderEventoCompEntregaComProt);
    		
    		final DynamicVO newEventoCTeVO = (DynamicVO) ServicosCTeHelper.this.dwfFacade.getDefaultValueObjectInstance("EventoCTe");
			newEventoCTeVO.setProperty("NUNOTA", nuNota);
			newEventoCTeVO.setProperty("CODEVE", getCodigoEvento());
			// With no receipted event, SEQEVE keeps the entity's default value.
			if (!eventoCteColComProt.isEmpty()) {
    		    DynamicVO eventoCte = eventoCteColComProt.iterator().next();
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
    		Element evCECTeElem = new Element("evCECTe");
    		
    		String data = null;
    		String timeZoneByUf = "";
    		SimpleDateFormat formatDhEntregaFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    		data = formatDhEntregaFormat.format(dhEntrega);
    		
    		if (CTeUtils.ehCTeVersao3OuSuperior(empresa.versaoCTe)) {
    			timeZoneByUf = NfeTimeZone.getInstance().getTimeZoneByUf("cte_" + empresa.uf);
    		}
    		
    		// Below version 3 timeZoneByUf stays empty, so dhEntrega goes out without an offset.
    		data = data + timeZoneByUf;
    		
    		// descEvento
    		XMLUtils.addContentElement(evCECTeElem, "descEvento", DESCRICAO_EVENTO);
    		
    		// nProt
    		XMLUtils.addContentElement(evCECTeElem, "nProt", protocoloCTe);
    		
    		// dhEntrega
    		XMLUtils.addContentElement(evCECTeElem, "dhEntrega", data);
    		
    		// nDoc
    		XMLUtils.addContentElement(evCECTeElem, "nDoc", numDocIdentificacao);
    		
    		// xNome
    		XMLUtils.addContentElement(evCECTeElem, "xNome", nome);
    		
    		// latitude
    		if (latitude != null) {
    			XMLUtils.addContentElement(evCECTeElem, "latitude", StringUtils.getNullAsEmpty(latitude));
    		}
    		
    		// longitude
    		if (longitude != null) {
    			XMLUtils.addContentElement(evCECTeElem, "longitude", StringUtils.getNullAsEmpty(longitude));
    		}
    		
    		// hashEntrega
    		XMLUtils.addContentElement(evCECTeElem, "hashEntrega", geraHashEntrega());
    		
    		// dhHashEntrega
    		String dhHashEntrega = formatDhEntregaFormat.format(new Date());
    		if (CTeUtils.ehCTeVersao3OuSuperior(empresa.versaoCTe)) {
    			dhHashEntrega = dhHashEntrega + timeZoneByUf;
    		}
    		XMLUtils.addContentElement(evCECTeElem, "dhHashEntrega", dhHashEntrega);
    		
    		// infEntrega: chaves das NF-e, somente para o tipo de CT-e "N"
    		if ("N".equals(tipoCte)) {
    			for (String chaveNFe : chavesNFe) {
        			Element infEntregaElem = new Element("infEntrega");
        			
        			// chNFe
        			XMLUtils.addContentElement(infEntregaElem, "chNFe", chaveNFe);
        			evCECTeElem.addContent(infEntregaElem);
				}
    		}
    		
    		// Runs after every child is added, so the whole evCECTe subtree gets the CT-e
    		// namespace.
    		XMLUtils.setNamespaceRecursively(evCECTeElem, ConstantsCTe.NAMESPACE_CTE);
    		detEventoElem.addContent(evCECTeElem);
    		return detEventoElem;
    	}

    	private static final String DESCRICAO_EVENTO = "Comprovante de Entrega do CT-e";
    	private static final int CODMODDOC = 57;
    	
    	private Date dhEntrega;
    	private String numDocIdentificacao;
    	private String nome;
    	private Set<String> chavesNFe;
    	private BigDecimal latitude;
    	private BigDecimal longitude;
    	private FileItem arquivoCompEntrega;
    	private String tipoCte;

		EventoComprovanteEntregaCTe(BigDecimal nuNota, Map<String, Object> params) {
    		super();
    		this.nuNota = (BigDecimal) params.get("nuNota");
    		this.dhEntrega = (Date) params.get("dhEntrega");
    		this.numDocIdentificacao = (String) params.get("numDocIdentificacao");
    		this.nome = (String) params.get("nome");
    		this.chavesNFe = (Set<String>) params.get("chaveNFe");
    		this.arquivoCompEntrega = (FileItem) params.get("arquivoCompEntrega");
    		this.tipoCte = (String) params.get("tipoCte");
    	}

		// SHA-1 da chave do CT-e concatenada ao arquivo do comprovante em Base64
		private String geraHashEntrega() throws Exception {
			// arquivoCompEntrega must be non-null here. The digest covers the CT-e key followed by
			// the Base64 text of the file bytes, and getBytes uses the platform default charset. A
			// 20-byte SHA-1 digest encodes to 28 Base64 characters.
			String csrtChave = chaveCte + Base64.encodeBytes(arquivoCompEntrega.get());
			MessageDigest md = MessageDigest.getInstance("SHA1");
			md.update(csrtChave.getBytes());
			byte[] base64 = md.digest();
			return Base64.encodeBytes(base64);
		}

		@Override
		protected BigDecimal getCodigoEvento() {
			return EventosCTe.COMPROVANTE_ENTREGA;
		}

		@Override
		protected void atualizaInformacoesEvento() throws Exception {
			// May insert a new event row through buildNewSequenciaEventoVO when none exists for
			// this note and code.
			final DynamicVO eventoVO = getEventoCTeVO();
			hnd.execWithTX(new JapeSession.TXBlock() {
				
				@Override
				public void doWithTx() throws Exception {
					if (eventoVO != null) {
						// The row is located by its composite key NUNOTA, CODEVE and SEQEVE.
						PersistentLocalEntity eventoEntity = ServicosCTeHelper.this.dwfFacade.findEntityByPrimaryKey("EventoCTe", new Object[] { eventoVO.asBigDecimal("NUNOTA"), eventoVO.asBigDecimal("CODEVE"), eventoVO.asBigDecimal("SEQEVE") });
						EventoComprovanteEntregaCTe.this.setXmlEnvioRetorno(eventoVO, "XML");
						eventoVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
						
						// Each field is written only when it has a value, so values already on the
						// row are kept otherwise.
						if (StringUtils.getEmptyAsNull(EventoComprovanteEntregaCTe.this.getDescricaoEvento()) != null) {
							eventoVO.setProperty("DESCEVE", EventoComprovanteEntregaCTe.this.getDescricaoEvento());
						}
						
						if (StringUtils.getEmptyAsNull(justificativa) != null) {
							eventoVO.setProperty("JUSTEVE", justificativa);
						}
						
						if (dhRecibo != null) {
							eventoVO.setProperty("DHRECIBO", dhRecibo);
						}
						
						if (nroRecibo != null) {
							eventoVO.setProperty("NRORECIBO", nroRecibo);
						}
						
						if (codStatusProcEvento != null) {
							eventoVO.setProperty("CODSTATUS", codStatusProcEvento);
						}
						
						if (arquivoCompEntrega != null) {
							eventoVO.setProperty("ARQUIVO", arquivoCompEntrega.get());
						}
						eventoEntity.setValueObject((EntityVO) eventoVO);
					}
				}
			});
			
		}

		/**
		 * Does nothing for this event. The XML is written onto the event row in
		 * atualizaInformacoesEvento.
		 */
		@Override
		protected void salvaXmlEnvio() throws Exception {
		}

		@Override
		protected void salvaXmlAutorizacao() throws Exception {
		}

		@Override
		protected DynamicVO getEventoCTeVO() throws Exception {
			// Returns the highest sequence whether or not it has a receipt, and only builds a new
			// one when the note has no event of this code.
			FinderWrapper finderEventoCompEntrega = new FinderWrapper("EventoCTe", "this.NUNOTA = ? AND this.CODEVE = ? AND this.SEQEVE = " + "(SELECT MAX(SEQEVE) FROM TGFECTE E WHERE E.NUNOTA = ? AND E.CODEVE = ?)");
			finderEventoCompEntrega.setFinderArguments(new Object[] { nuNota, getCodigoEvento(), nuNota, getCodigoEvento() });
			Collection<DynamicVO> eventosCTEVO = ServicosCTeHelper.this.dwfFacade.findByDynamicFinderAsVO(finderEventoCompEntrega);
			if (eventosCTEVO.isEmpty()) {
				return buildNewSequenciaEventoVO();
			}
			return eventosCTEVO.iterator().next();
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
			final DynamicVO acompEventoVO = (DynamicVO) ServicosCTeHelper.this.dwfFacade.getDefaultValueObjectInstance("AcompanhamentoEvento");
			acompEventoVO.setProperty("NUNOTA", this.nuNota);
			acompEventoVO.setProperty("CODEVENTO", getCodigoEvento());
			acompEventoVO.setProperty("DHOCOR", TimeUtils.getNow());			
			// OCORRENCIA is stored as a char array.
			acompEventoVO.setProperty("OCORRENCIA", ocorrencia.toCharArray());			
			
			// The event follow-up and the note follow-up are written in one transaction, so either
			// both are saved or neither is.
			hnd.execWithTX(new JapeSession.TXBlock() {
				
				@Override
				public void doWithTx() throws Exception {
					ServicosCTeHelper.this.dwfFacade.createEntity("AcompanhamentoEvento", (EntityVO) acompEventoVO);
					ComercialUtils.addAcompanhamentoNota(EventoComprovanteEntregaCTe.this.nuNota, ocorrencia);
				}
			});
			
		}

		@Override
		protected void determinaOpcaoServicoEnvio(int statusSefaz, String serieNota) throws Exception {
		}

		@Override
		protected void verificaStatusRetorno(int codStatusProcEvento, String motivo) throws Exception {
			// Every status handed to this method is treated as an error, with motivo as the
			// message.
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04009", new Exception(motivo));
		}
    }
    
    /**
     * The same params map is reused for every note. chaveNFe and tipoCte are overwritten on each
     * pass, and every other entry is shared by all notes.
     */
    public void gerarComprovanteEntregaCTe(final Collection<BigDecimal> lisNotasSelecionadas, Map<String, Object> params) throws Exception {
        japeSession = null;
        try {
            japeSession = JapeSession.open();
    		for (BigDecimal nunota : lisNotasSelecionadas) {
    			final DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nunota);

    			// Keys go into a set, so a key repeated across rows is sent once.
    			Collection<?> nfesCTe = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("NotaConhecimentoTransporte", "this.NUNOTA = ?", new Object[]{nunota}));
    			Set<String> chavesNFe = new HashSet<String>();
    			for (Iterator<?> ite = nfesCTe.iterator(); ite.hasNext();) {
    				DynamicVO nctVO = (DynamicVO) ite.next();
    				chavesNFe.add(nctVO.asString("CHAVENFE"));
    			}
    			params.put("chaveNFe", chavesNFe);
    			// TIPOCTE is read through the TipoOperacao relation of the note header.
    			params.put("tipoCte", notaVO.asString("TipoOperacao.TIPOCTE"));
    			EventoComprovanteEntregaCTe geraComprovanteEntregaCTe = new EventoComprovanteEntregaCTe(nunota, params);
    			// Notes are sent one at a time. The first exception stops the remaining notes and
    			// is rethrown after the session is closed.
    			geraComprovanteEntregaCTe.enviar(nunota);
    		}
        }
        catch (Exception e) {
            throw e;
        }
        finally {
    		JapeSession.close(japeSession);
        }
    }
}
