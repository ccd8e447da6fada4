package br.com.meldaria.modelcore.comercial.nfe;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.ImpressaoSolicitada;
import br.com.meldaria.modelcore.comercial.ServicosNFeHelper;
import br.com.meldaria.modelcore.labs.homologacao.RegistroBaseHelper;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.nfe.NFeServiceReturn;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.exception.InternetNotConnectedException;
import br.com.meldaria.nfe.util.Constants;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.jdom.Document;
import org.jdom.Element;

public class ServicosNFeHelper2 extends DocumentoEletronicoHelper {

	/**
	 * Warnings are keyed by note number and kept in key order, so a later warning for the same
	 * note replaces the earlier one.
	 */
	public static class RelatorioServicosNfe{
		
		private Collection<ImpressaoSolicitada> impressoesSolicitadas;
		Map <BigDecimal, String> avisos;
		private Map<Integer, Collection<ServicosNFeHelper.ResultadoServico>> retornoServicos = new TreeMap<Integer, Collection<ServicosNFeHelper.ResultadoServico>>();
		
		public RelatorioServicosNfe() {
			avisos = new TreeMap<BigDecimal, String>();
			impressoesSolicitadas =  new ArrayList<ImpressaoSolicitada>();
		}
		
		public void addAviso(BigDecimal nuNota, String msg) {
			avisos.put(nuNota, msg);
		}
		
		public void addImpressoesSolicitadas(Collection<ImpressaoSolicitada> c) {
			impressoesSolicitadas.addAll(c);
		}
		
		/**
		 * Results are kept in counter order, and reusing a counter replaces the earlier results.
		 */
		public void addRetornoServicos(int contadorServicos, Collection<ServicosNFeHelper.ResultadoServico> resultadoServico){
			retornoServicos.put(contadorServicos, resultadoServico);
		}
		
		public Map<BigDecimal, String> getAvisos() {
			return avisos;
		}
		public Collection<ImpressaoSolicitada> getImpressoesSolicitadas() {
			return impressoesSolicitadas;
		}
		public Map<Integer, Collection<ServicosNFeHelper.ResultadoServico>> getResultadoServico(){
			return retornoServicos;
		}
		
		/**
		 * Only the warnings are cleared; requested prints and service results are kept.
		 */
		public void reset() {
			avisos.clear();
		}

		public void addAllAvisos(Map<BigDecimal, String> avisos) {
			this.avisos.putAll(avisos);
		}

		public void addImpressaoSolicitada(ImpressaoSolicitada impressao) {
			impressoesSolicitadas.add(impressao);
		}
	}

	@Override
	protected void carregaEmpresasAgrupandoNotas(Collection<BigDecimal> numerosNotas, String filtroStatusDocEletronico, int ignoredCodModDoc) throws Exception {
		if(numerosNotas!=null && !numerosNotas.isEmpty()){
			// Only companies that own at least one of the given notes are loaded; each company's
			// notes are then fetched on their own, filtered by that company's code.
			FinderWrapper finderEmpresa = new FinderWrapper("Empresa", "this.CODEMP IN (SELECT DISTINCT CODEMP FROM TGFCAB CAB WHERE $IN{CAB.NUNOTA}IN$ inCollection[0])");
			finderEmpresa.setFinderArguments( new Object[] {numerosNotas} );
			Collection<DynamicVO> empresasVOs = (Collection<DynamicVO>)dwfFacade.findByDynamicFinderAsVO(finderEmpresa);
			empresas.clear();
			for(DynamicVO empresaVO : empresasVOs){
				// One company that is not set up as an NF-e issuer aborts the whole load, even if
				// other companies are valid.
				if(!NFeUtils.ehNFeNaEmpresa(empresaVO)) throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04898", new Exception("A empresa " + empresaVO.asBigDecimal("CODEMP") + " - " + empresaVO.asString("NOMEFANTASIA") + " não está configurada como emissora de NF-e!"));
				Empresa empresa = new Empresa(empresaVO);
				FinderWrapper finderNotas = new FinderWrapper("CabecalhoNota", "$IN{this.NUNOTA}IN$ inCollection[0] AND this.CODEMP = ?");
				finderNotas.setFinderArguments( new Object[] {numerosNotas, empresa.codigo} );
				Collection<DynamicVO> notas = (Collection<DynamicVO>)dwfFacade.findByDynamicFinderAsVO(finderNotas);
				for(DynamicVO notaVO : notas){
					// A note with no items only gets a warning and is skipped; its company is
					// still added.
					if(notaVO.asCollection("ItemNota").isEmpty()){
						relatorioServicos.addAviso(notaVO.asBigDecimal("NUNOTA"), "A nota " + notaVO.asBigDecimal("NUNOTA") + " deve possuir itens!");
						continue;
					}
					DynamicVO topVO = notaVO.asDymamicVO("TipoOperacao");
					if(NFeUtils.ehNFeNaTop(topVO)){
						NotaFiscalEletronica nfe = new NotaFiscalEletronica(notaVO);
						// A value of zero or less turns this model check off.
						if( ignoredCodModDoc > 0 && ignoredCodModDoc == topVO.asInt("CODMODDOC") ) {
							relatorioServicos.addAviso(nfe.numeroUnico, "Não é possivel carregar a nota. Modelo de documento '"+ ignoredCodModDoc +"' inválido para essa operação.");
							continue;
						}

						/**
						 * Se estiver passando status, carregar apenas as notas
						 * com esse status.
						 */
						if(filtroStatusDocEletronico != null){
							// This is a substring match against the filter string. A note with no
							// status is never loaded while a filter is given, and filtroStatus is
							// then not consulted.
							if( (nfe.status != null) && (filtroStatusDocEletronico.indexOf(nfe.status) > -1) ){
								empresa.addNota(nfe);
							}
							continue;
						}

						// With no filter given, notes whose status appears in filtroStatus are
						// skipped; a note with no status is always kept.
						if (nfe.status != null && filtroStatus.indexOf(nfe.status) >= 0) {
							continue;
						}

						empresa.addNota(nfe);
					}
				}
				// The company is added even when none of its notes passed the checks above.
				empresas.add(empresa);
			}
		}else{
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04897", new IllegalArgumentException("Não há notas selecionadas!"));
		}
	}

	public void cancelarNFe() throws Exception {
		if(!validarCancelamentoNFE(this.cancelamentoContext)) {
			return;
		}
		
		ServicosNFeHelper.ResultadoCancelamentoNFe resultCanNFe = new ServicosNFeHelper.ResultadoCancelamentoNFe();
		
		BigDecimal numeroNota = this.cancelamentoContext.cabVO().asBigDecimal("NUNOTA");
		// This reloads empresas with this single note, and the read of the first company further
		// down depends on that load returning at least one company.
		this.carregaEmpresasAgrupandoNotas(Arrays.asList(numeroNota));
		Collection<DynamicVO> notasCanceladas = (Collection<DynamicVO>) dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("NotaCancelada", "this.NUNOTA = ?", numeroNota));
		
		RelatorioServicosNfe relatorioServicosNfe = new RelatorioServicosNfe();
		
		if(!notasCanceladas.isEmpty()){
			DynamicVO notaCanceladaVO = notasCanceladas.iterator().next();
			// An existing cancellation protocol only adds a warning; the cancellation still goes
			// ahead.
			if (!StringUtils.isEmpty(notaCanceladaVO.asString("NUMPROTOCCAN"))) {
				relatorioServicosNfe.addAviso(numeroNota, "Nota já está cancelada.");
			}
		}
		
		Empresa empresa = (Empresa) this.empresas.iterator().next();
		RegistroBaseHelper.verificarAmbienteEmpresaRegistro(empresa.codigo, empresa.ambiente);

		String estadosNaoCancelamNFePorEvento = StringUtils.getNullAsEmpty((String) MGECoreParameter.getParameter("com.estados.nao.cancelam.nfe.por.evento"));
		// A missing parameter becomes an empty string, so every state then takes the event route.
		// The state code is matched as a substring of the parameter.
		if( estadosNaoCancelamNFePorEvento.indexOf(empresa.uf) > -1 ) {
			cancelarNFe(numeroNota, empresa, resultCanNFe, relatorioServicosNfe);
		} else {
			cancelarNFePorEvento(numeroNota, resultCanNFe, relatorioServicosNfe);
		}
		
	}
	
	private void cancelarNFe(BigDecimal numeroNota, Empresa empresa, ServicosNFeHelper.ResultadoCancelamentoNFe resultCanNFe, RelatorioServicosNfe relatorioServicosNfe) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {	
			hnd = JapeSession.open();
			String chaveNFE = this.cancelamentoContext.cabVO().asString("CHAVENFE").trim();
			String numProtocNFE = this.cancelamentoContext.cabVO().asString("NUMPROTOC").trim();
			NFeServiceReturn nfeServiceReturn = null;
			
			Element cabServicoEl = new Element("cancNFe", Constants.NAMESPACE);
			XMLUtils.setAttibuteValue(cabServicoEl, "versao", NFeUtils.getVersaoTag("cancNFe", this.cancelamentoContext.cabVO().asInt("TipoOperacao.CODMODDOC"), empresa.versaoNFe));

			Element infCanc = new Element("infCanc");
			XMLUtils.setAttibuteValue(infCanc, "Id", "ID"+chaveNFE);
			XMLUtils.addContentElement(infCanc, "tpAmb", empresa.ambiente);
			XMLUtils.addContentElement(infCanc, "xServ", "CANCELAR");
			XMLUtils.addContentElement(infCanc, "chNFe", chaveNFE);
			XMLUtils.addContentElement(infCanc, "nProt", numProtocNFE);
			
			String justificativa = this.cancelamentoContext.motivoCancelamento();
			// This route needs at least 15 characters and has no upper limit. The event route also
			// caps the text at 255.
			if (justificativa.length() < 15) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04901", new IllegalArgumentException("A justificativa do cancelamento deve ter pelo menos 15 caracteres."));
			}
			XMLUtils.addContentElement(infCanc, "xJust", justificativa);
			cabServicoEl.addContent(infCanc);
			
			XMLUtils.setNamespaceRecursively(cabServicoEl,Constants.NAMESPACE);
			String opcaoEnvio = null;
			// For a note issued through its state's SVC, the start date is DHPROTOC, or DTNEG when
			// there is no protocol. More than 7 days after it (for example, 10 days) gives "1";
			// otherwise the state's SVC code is used.
			if(this.cancelamentoContext.cabVO().asInt("TPEMISNFE")== SvcPorUf.buscaSvcPorUf(empresa.uf)){
				Timestamp dtInicio = null;
				if(this.cancelamentoContext.cabVO().asTimestamp("DHPROTOC")==null)
					dtInicio = this.cancelamentoContext.cabVO().asTimestamp("DTNEG");
				else
					dtInicio = this.cancelamentoContext.cabVO().asTimestamp("DHPROTOC");
				int qtdDiasNeg = TimeUtils.getDifference(new Timestamp(System.currentTimeMillis()), dtInicio);
				if(qtdDiasNeg > 7){
					opcaoEnvio = "1";
				}else{
					opcaoEnvio = String.valueOf(SvcPorUf.buscaSvcPorUf(empresa.uf));
				}
			}else{
				DynamicVO empresaVO = this.cancelamentoContext.cabVO().asDymamicVO("Empresa");
				DynamicVO topVO = this.cancelamentoContext.cabVO().asDymamicVO("TipoOperacao");
				opcaoEnvio = getOpcaoEnvio(this.cancelamentoContext.cabVO().asString("SERIENOTA"), empresaVO.asString("CGC"), topVO.asInt("CODMODDOC"));					
			}
			
			Map<String, String> params = new HashMap<String, String>();
			params.put("xmlAssinado", "false");
			params.put("uf", empresa.uf);
			params.put("cnpj", empresa.cgc);
			params.put("tipoAmbiente", empresa.ambiente);
			params.put("opcaoEnvio", opcaoEnvio);
			
			try {
				// If the debug parameter cannot be read, the key is left out and the call goes on.
				params.put("debug.xml.log", String.valueOf(MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log")));
			} catch (Exception ex) {}
			
			addCustomParams(params, this.cancelamentoContext.cabVO().asInt("TipoOperacao.CODMODDOC"), empresa.versaoNFe);
        	
			SanNFe sanNfe = SanNFe.validatorVersion();    
			Document xmlCancelamento = new org.jdom.Document(cabServicoEl);
			
			nfeServiceReturn = sanNfe.assinarXmlCancelamento(xmlCancelamento, params);
			final Document xmlCancelamentoAssinado = nfeServiceReturn.getXmlSigned();
			// The signed XML is saved in its own transaction before sending, so it stays stored
			// even if the send below fails.
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					salvarXmlCancelamento(numeroNota, xmlCancelamentoAssinado);
				}
			});

			// Marks the document as already signed for the send call.
			params.put("xmlAssinado", "true");
			nfeServiceReturn = sanNfe.nfeCancelamentoNF(xmlCancelamentoAssinado, params);
			final Element retCancNFe = nfeServiceReturn.getElement();
			Element infCancEl = retCancNFe.getChild("infCanc",Constants.NAMESPACE);
	
			// With no infCanc in the reply, nothing is saved, no result is set on the context, and
			// no error is raised.
			if (infCancEl!= null) {
			
				Element cStatEl = infCancEl.getChild("cStat", Constants.NAMESPACE);
				Element dhRecbtoNotaEl = infCancEl.getChild("dhRecbto", Constants.NAMESPACE);
				String strDhRecbtoNota = "";
				Timestamp dhRecbtoNota = null;
				Element xMotivo = infCancEl.getChild("xMotivo",Constants.NAMESPACE);
				String motivoCancelamento = "";
				if (xMotivo != null) {
					motivoCancelamento = (String) xMotivo.getText();
				}
			 	if (dhRecbtoNotaEl != null) {
			 		strDhRecbtoNota = ComercialNFEUtils.formatoddmmmaaaahhmm(dhRecbtoNotaEl.getText());
			 		dhRecbtoNota = TimeUtils.buildTimestamp(strDhRecbtoNota);					
				}
				Element nProtEl = infCancEl.getChild("nProt", Constants.NAMESPACE);
				String nProt = "";
				if (nProtEl != null) {
					nProt = nProtEl.getText();
				}					
		
				int cStat = Integer.valueOf(cStatEl.getText());
				int status = NFeUtils.StatusServicoNFe.getStatusServicoNFe(cStat);		
				
				final Element xmlCancelamentoRoot = xmlCancelamentoAssinado.getRootElement();
				// Both elements are detached from their documents because JDOM will not add an
				// element that still has a parent to another document.
				retCancNFe.detach();
				xmlCancelamentoRoot.detach();
				
				if (status == 101) {
					resultCanNFe.setNroProtocolo(nProt);
					resultCanNFe.setDhRecbtoNota(dhRecbtoNota);
					hnd.execWithTX(new JapeSession.TXBlock() {
						public void doWithTx() throws Exception {
							salvarXmlAutorizacaoCancelamento(numeroNota, retCancNFe, xmlCancelamentoRoot);
						}
					});
				} else if (cStat == 218 || cStat == 420) {
					// Consulta a situação atual da nota para obter os dados do cancelamento
					infCancEl = XMLUtils.SimpleXPath.selectSingleNode(consultarStatusDaNota(numeroNota), ".//infCanc");
					cStatEl = infCancEl.getChild("cStat", Constants.NAMESPACE);
					cStat = Integer.valueOf(cStatEl.getText());
					dhRecbtoNotaEl = infCancEl.getChild("dhRecbto", Constants.NAMESPACE);
			 		strDhRecbtoNota = ComercialNFEUtils.formatoddmmmaaaahhmm(dhRecbtoNotaEl.getText());
			 		dhRecbtoNota = TimeUtils.buildTimestamp(strDhRecbtoNota);
			 		nProtEl = infCancEl.getChild("nProt", Constants.NAMESPACE);
					nProt = nProtEl.getText();
					status = NFeUtils.StatusServicoNFe.getStatusServicoNFe(cStat);
					if (status == 101) {
						resultCanNFe.setNroProtocolo(nProt);
						resultCanNFe.setDhRecbtoNota(dhRecbtoNota);
						hnd.execWithTX(new JapeSession.TXBlock() {
							public void doWithTx() throws Exception {
								salvarXmlAutorizacaoCancelamento(numeroNota, retCancNFe, xmlCancelamentoRoot);
							}
						});
					}
				} else {
					throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04902", new Exception(motivoCancelamento));
				}
				
				// A failure to send the e-mail never fails the cancellation; it turns into a
				// warning in the report.
				enviarXmlCancelamentoPorEmail(hnd, numeroNota, relatorioServicosNfe);
				
				resultCanNFe.setStatusServ(cStat);
				// opcaoEnvio always holds a numeric string at this point, from either branch
				// above.
				montaRetornoConsulta(nfeServiceReturn,"gerarCancelamentoDeNFE",relatorioServicosNfe,Integer.parseInt(opcaoEnvio));
				resultCanNFe.setRelatorioServNFe(relatorioServicosNfe);
				this.cancelamentoContext.setResultadoCancelamentoNFe(resultCanNFe);
			} 
		} catch (InternetNotConnectedException ince) {
			throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04900", new Exception("Não foi possível obter conexão com a internet"));
		} catch (Exception e) {
			throw e;
		} finally {
			JapeSession.close(hnd);
		}
	}

	private void enviarXmlCancelamentoPorEmail(JapeSession.SessionHandle hnd, BigDecimal numeroNota, RelatorioServicosNfe relatorioServicosNfe) {
		enviarXmlCancelamentoPorEmail(hnd, numeroNota, relatorioServicosNfe, false);
	}
	
	/**
	 * Any error is caught and becomes a warning on the note. The exception message is added only
	 * when notaJaCancelada is true.
	 */
	public void enviarXmlCancelamentoPorEmail(JapeSession.SessionHandle hnd, final BigDecimal numeroNota, final RelatorioServicosNfe relatorioServicosNfe, final boolean notaJaCancelada) {
		try {
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					enviarXmlCancelamentoPorEmail(numeroNota, notaJaCancelada);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			relatorioServicosNfe.addAviso(numeroNota, "Erro ao enviar e-mail de cancelamento" + (notaJaCancelada ? ": " + e.getMessage() : ""));
		}
	}
	
	private void cancelarNFePorEvento(BigDecimal numeroNota, ServicosNFeHelper.ResultadoCancelamentoNFe resultCanNFe, RelatorioServicosNfe relatorioServicosNfe) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {	
			hnd = JapeSession.open();
			
			String motivoCancelamento = this.cancelamentoContext.motivoCancelamento();
			// The limits are inclusive: 15 to 255 characters.
			if (motivoCancelamento.length() < 15 || motivoCancelamento.length() > 255) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04903", new IllegalArgumentException("A justificativa do cancelamento deve ter pelo menos 15 e no máximo 255 caracteres."));
			}
			EventoCancelamentoNFe eventoCancelamentoNFe = new EventoCancelamentoNFe(relatorioServicosNfe);
			
			eventoCancelamentoNFe.enviar(numeroNota, motivoCancelamento);
			Element infCancEl = null;
			// With no event reply, no result is set on the context and no error is raised.
			if( eventoCancelamentoNFe.retEventoElem != null ) {
				infCancEl = XMLUtils.SimpleXPath.selectSingleNode(eventoCancelamentoNFe.retEventoElem, ".//infEvento");
			}
			if (infCancEl != null) {
				Element cStatEl = XMLUtils.SimpleXPath.selectSingleNode(infCancEl, ".//cStat");
				int cStat = Integer.valueOf(cStatEl.getText());
				Element dhRegEventoEl = XMLUtils.SimpleXPath.selectSingleNode(infCancEl, ".//dhRegEvento");
				String strDhRegEvento = "";
				Timestamp dhRegEvento = null;
				if (dhRegEventoEl != null) {
					// Keeps only the first 19 characters (date and time to the second), dropping
					// anything after them, such as an offset. Shorter text throws.
					strDhRegEvento = ComercialNFEUtils.formatoddmmmaaaahhmm(dhRegEventoEl.getText().substring(0, 19));
					dhRegEvento = TimeUtils.buildTimestamp(strDhRegEvento);
				}
				Element nProtEl = XMLUtils.SimpleXPath.selectSingleNode(infCancEl, ".//nProt");
				String nProt = "";
				if (nProtEl != null) {
					nProt = nProtEl.getText();
				}
				resultCanNFe.setNroProtocolo(nProt);
				resultCanNFe.setDhRecbtoNota(dhRegEvento);
				resultCanNFe.setStatusServ(cStat);
				enviarXmlCancelamentoPorEmail(hnd, numeroNota, relatorioServicosNfe);
				resultCanNFe.setRelatorioServNFe(relatorioServicosNfe);
				this.cancelamentoContext.setResultadoCancelamentoNFe(resultCanNFe);
			} 
		} catch (Exception e) {
			throw e;
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	private String getOpcaoEnvio(String serieNota, String cpfCnpj, int modeloDocumento) throws Exception {
		// Validation runs first, so an invalid series is rejected before it is parsed.
		NFeUtils.validaSerie(serieNota, cpfCnpj, modeloDocumento);
		
		int serie = BigDecimalUtil.valueOf(serieNota).intValue();
       	String opcaoEnvio = "";
       	// Series 0 to 889 and 920 to 969 give "1", and any other series gives "3". For example,
       	// 950 gives "1" and 890 gives "3".
       	if( ((serie>=0) && (serie<=889)) || ((serie>=920) && (serie<=969)) ) {
       		opcaoEnvio = "1";
       	} else {
       		opcaoEnvio = "3";
       	}
       	
       	return opcaoEnvio;
	}
}
