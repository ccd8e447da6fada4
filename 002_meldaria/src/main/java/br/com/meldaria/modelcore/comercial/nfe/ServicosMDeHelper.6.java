package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ImportacaoXMLNotasUtils;
import br.com.meldaria.modelcore.comercial.ImportacaoXmlNotaCompraHelper;
import br.com.meldaria.modelcore.comercial.dfe.EventoDFe;
import br.com.meldaria.nfe.NFeServiceReturn;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.util.Constants;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

public class ServicosMDeHelper {

	private EntityFacade dwfFacade;
	private Element config;
	private Empresa empresa;
	private DynamicVO empresaVO;
	private int tempoEntreExec;
	private int qtdNotasAtualizadas = 0;
	private int versaoMDe;
	private boolean podeExecutar = false;
	private boolean temLicencaPortalImpXml = false;
	private BigDecimal codEmpresa = BigDecimal.ZERO;
	private String tipoConsulta = "N";
	private boolean prefImpNfeParaEmpresaTransp;

	/**
	 * This is always false for a non-transport NF-e, whatever the preference says.
	 */
	protected boolean importarNFeParaEmpTransportadora(boolean isEmpresaTransportadora) throws Exception{
		boolean importar = false;
		if (isEmpresaTransportadora) {
			importar = prefImpNfeParaEmpresaTransp;
		}
		return importar;
	}

	private void processarRetornoEvento(final EventoDFe eventoDFe, final boolean atualizarVarInternas) throws Exception {

		final String tpEvento = eventoDFe.getTipoEvento();
		// Status is set first so that every branch that persists the event stores it as "C".
		eventoDFe.setStatus("C");

		// This event type sets situation "3" before the EmailReciver and import updates below, so
		// those updates store "3".
		if("110111".equals(tpEvento)) {
			eventoDFe.setSituacao("3");
			gravarEventoCancelamento(eventoDFe);
		}

		// EmailReciver is matched by access key only, with no company filter, and only the first
		// row found is updated.
		Collection<PersistentLocalEntity>  emailReciverCol = dwfFacade.findByDynamicFinder(new FinderWrapper(
				"EmailReciver",
				"this.CHAVEDOC = ? ", 
				new Object[]{ eventoDFe.getChaveAcesso() }
		));

		if(!emailReciverCol.isEmpty()) {
			PersistentLocalEntity emailReciverEntity =  emailReciverCol.iterator().next();
			final DynamicVO emailReciverVO = (DynamicVO)emailReciverEntity.getValueObject();
			JapeSession.SessionHandle hnd = null;
			try {
				hnd = JapeSession.open();
				String ultSituacaoNFe = emailReciverVO.asString("SITUACAONFE");
				final PersistentLocalEntity epleEmailReci = emailReciverEntity;
				// Because && binds tighter than ||, this reads (stored situation non-empty and
				// equal to the event's) or (event situation is not "1"). So an event with
				// situation "1" updates the row only when the stored situation is already "1". Any
				// other situation always updates it.
				if (!StringUtils.isEmpty(ultSituacaoNFe) && ultSituacaoNFe.equals(eventoDFe.getSituacao()) ||
						!"1".equals(eventoDFe.getSituacao()) 
						) {
					hnd.execWithTX(new JapeSession.TXBlock() {
						@Override
						public void doWithTx() throws Exception {
							emailReciverVO.setProperty("SITUACAONFE", eventoDFe.getSituacao());
							epleEmailReci.setValueObject((EntityVO) emailReciverVO);
							MDeUtils.gravarEvento(dwfFacade, eventoDFe);
							// The counter changes only when atualizarVarInternas is true, and only
							// after the writes above in the same transaction.
							if(atualizarVarInternas) qtdNotasAtualizadas++;
						}

					});
				}
			}finally {
				JapeSession.close(hnd);
			}						
		}

		Collection<PersistentLocalEntity>  importacoes = dwfFacade.findByDynamicFinder(new FinderWrapper(
				"ImportacaoXMLNotas", 
				"this.CHAVEACESSO = ? AND this.CODEMP = ? ",
				new Object[]{ eventoDFe.getChaveAcesso(), empresa.codigo }
		));

		if(!importacoes.isEmpty()) {

			PersistentLocalEntity importacao = importacoes.iterator().next();
			DynamicVO importacaoVO = (DynamicVO) importacao.getValueObject();
			boolean nfeDestinaTransporte = "B".equals(importacaoVO.asString("TIPONFE"));
			boolean importarNFeParaEmpTransp = importarNFeParaEmpTransportadora(nfeDestinaTransporte);

			// The import record is only touched when there is no EmailReciver row for the key, or
			// when the NF-e is of type "B" and the transport-company preference is on.
			if(emailReciverCol.isEmpty() || importarNFeParaEmpTransp){
				String ultEventoDfe = importacaoVO.asString("ULTEVEDFE");

				// An empty ULTEVEDFE skips the update entirely. So does a last event equal to this
				// event's description. This keeps a repeated event from being written or counted
				// twice.
				if(!StringUtils.isEmpty(ultEventoDfe) && (!ultEventoDfe.equals(eventoDFe.getDescrEvento()) )){
					String situacaoNFe = StringUtils.getNullAsEmpty(importacaoVO.asString("SITUACAONFE"));
					if(!StringUtils.isEmpty(eventoDFe.getSituacao()) && !situacaoNFe.equals(eventoDFe.getSituacao())) {
						importacaoVO.setProperty("SITUACAONFE", eventoDFe.getSituacao());
					}				
					alterarDadosImportacao(importacao, importacaoVO, eventoDFe);
					if(atualizarVarInternas) qtdNotasAtualizadas++;
				}
			}
		}else {
			// No import record exists for this key and company, so only the event itself is
			// recorded.
			JapeSession.SessionHandle hnd = null;
			try {
				hnd = JapeSession.open();
				hnd.execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						MDeUtils.gravarEvento(dwfFacade, eventoDFe);
					}

				});
			}finally {
				JapeSession.close(hnd);
			}
		}

	}

	/**
	 * This runs in its own session and transaction. It always reassigns CODEMP to the current
	 * company. ULTEVEDFE is overwritten only by a non-empty description that differs from the
	 * stored one.
	 */
	private void alterarDadosImportacao(final PersistentLocalEntity importacao, final DynamicVO importacaoVO, final EventoDFe eventoDFe) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					importacaoVO.setProperty("CODEMP", empresa.codigo);
					boolean atualizarUltEvento = !StringUtils.isEmpty(eventoDFe.getDescrEvento()) 
							&& !StringUtils.getNullAsEmpty(importacaoVO.asString("ULTEVEDFE")).equals(eventoDFe.getDescrEvento());
					if(atualizarUltEvento) {
						importacaoVO.setProperty("ULTEVEDFE", eventoDFe.getDescrEvento());
					}
					importacao.setValueObject((EntityVO) importacaoVO);
					MDeUtils.gravarEvento(dwfFacade, eventoDFe);
				}
			});
		}finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * This returns an empty collection when the emitter CNPJ/CPF is null or equals the company's
	 * own CGC. Otherwise it returns exactly one newly created record.
	 */
	private Collection<PersistentLocalEntity> inserirDocParaEmpTransportadora(EventoDFe eventoDFe) throws Exception{
		Collection<PersistentLocalEntity> importacoes = new ArrayList<PersistentLocalEntity>();
		DynamicVO importacaoVO = null;
		if(eventoDFe.getCnpjCpfEmitente() != null && !eventoDFe.getCnpjCpfEmitente().equals(empresa.cgc)){
			importacaoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ImportacaoXMLNotas");
			importacaoVO.setProperty("IMPORTADOMDE", "S");
			importacaoVO.setProperty("NOMEARQUIVO", "Arquivo baixado pelo DF-e");
			importacaoVO.setProperty("CODEMP", empresa.codigo);
			importacaoVO.setProperty("SITUACAONFE", eventoDFe.getSituacao());
			importacaoVO.setProperty("CHAVEACESSO", eventoDFe.getChaveAcesso());
			importacaoVO.setProperty("TIPO", "N");
			importacaoVO.setProperty("CODUSUIMP", BigDecimal.ZERO);
			importacaoVO.setProperty("DHIMPORT", TimeUtils.getNow());
			importacaoVO.setProperty("TIPONFE", "B");

			if(eventoDFe.getDescrEvento() != null) {
				importacaoVO.setProperty("ULTEVEDFE", eventoDFe.getDescrEvento());
			}
			// Value, number and emission date are filled only when temLicencaPortalImpXml is set.
			if(temLicencaPortalImpXml) {
				importacaoVO.setProperty("VLRNOTA", eventoDFe.getVlrNota());
				importacaoVO.setProperty("NUMNOTA", eventoDFe.getNroNota());
				if(!StringUtils.isEmpty(eventoDFe.getDhEvento())) {
					importacaoVO.setProperty("DHEMISS", eventoDFe.getDhEvento());
				}
			}

			if(!StringUtils.isEmpty(eventoDFe.getCnpjCpfEmitente())) {	
				importacaoVO.setProperty("CNPJPARC", eventoDFe.getCnpjCpfEmitente());
				Collection<DynamicVO> parceiros = ImportacaoXMLNotasUtils.buscarParceiroAtivo(eventoDFe.getCnpjCpfEmitente(), dwfFacade);
				if(!parceiros.isEmpty()) {
					// Only the first active partner found is used. Any further matches are
					// ignored.
					for (DynamicVO parcVO : parceiros) {
						BigDecimal codParc = parcVO.asBigDecimal("CODPARC");
						importacaoVO.setProperty("CODPARC", codParc);
						break;
					}	
				}
			}

			if(!StringUtils.isEmpty(eventoDFe.getCnpjCpfDestinatario())) {
				importacaoVO.setProperty("CNPJDEST", eventoDFe.getCnpjCpfDestinatario());
				Collection<DynamicVO> parceirosDest = ImportacaoXMLNotasUtils.buscarParceiroAtivo(eventoDFe.getCnpjCpfDestinatario(), dwfFacade);
				if(!parceirosDest.isEmpty()) {
					for (DynamicVO parcVO : parceirosDest) {
						BigDecimal codParcDest = parcVO.asBigDecimal("CODPARC");
						importacaoVO.setProperty("CODPARCDEST", codParcDest);
						break;
					}	
				}
			}

			importacoes.add(dwfFacade.createEntity("ImportacaoXMLNotas", (EntityVO)importacaoVO));
		}
		return importacoes;
	}

	/**
	 * codEmpresa is assigned before podeExecutar runs. A versaoMDe above 101 uses the DF-e path,
	 * and 101 or below uses this MDe download.
	 */
	public void downloadXMLNFe(final BigDecimal codEmp, final String chaveNFe) throws Exception {	
		codEmpresa = codEmp;
		mensageDebug("Início downloadXMLNFe CODEMP: " + codEmp + " CHAVENFE: " + chaveNFe );
		if(podeExecutar(1)) {
			prepararDados(codEmp);
			if(versaoMDe > 101) {
				downloadXMLNFeDFe(chaveNFe);
			} else {
				downloadXMLNFeMDe(empresaVO, chaveNFe );
			}

		}
		mensageDebug("Fim downloadXMLNFe CODEMP: " + codEmp + " CHAVENFE: " + chaveNFe);
	}

	private void downloadXMLNFeMDe(final DynamicVO empresaVO, final String chaveNFe ) throws Exception {

		// The wait of tempoEntreExec milliseconds happens before every request, including the
		// first.
		Thread.sleep(tempoEntreExec);
		final BigDecimal codEmp = empresaVO.asBigDecimal("CODEMP");

		Map<String, String> params = buildParamsManifestos(empresa);

		final Element consNFeDestEl = new Element("downloadNFe");
		XMLUtils.setAttibuteValue(consNFeDestEl, "versao", "1.00");
		XMLUtils.addContentElement(consNFeDestEl, "tpAmb", empresa.ambiente);
		XMLUtils.addContentElement(consNFeDestEl, "xServ", "DOWNLOAD NFE");
		XMLUtils.addContentElement(consNFeDestEl, "CNPJ", empresa.cgc);
		XMLUtils.addContentElement(consNFeDestEl, "chNFe", chaveNFe);
		XMLUtils.setNamespaceRecursively(consNFeDestEl, Constants.NAMESPACE);
		try {
			NFeServiceReturn serviceReturn = SanNFe.validatorVersion().nfeDownloadNF(new Document(consNFeDestEl), params);
			Element xmlRetorno = serviceReturn.getElement();
			// The namespace is stripped so that the child lookups below can match plain names such
			// as cStat and xMotivo.
			XMLUtils.setNamespaceRecursively(xmlRetorno, null);
			BigDecimal statusResposta = XMLUtils.getContentChildAsBigDecimal(xmlRetorno, "cStat");
			Timestamp dhResposta = getDataHoraTimestamp(xmlRetorno, "dhResp");
			String motivoResp = "Download: " + XMLUtils.getContentChildAsString(xmlRetorno, "xMotivo");

			// Per-document results are read only under status 139. Any other status only logs the
			// overall response.
			switch (statusResposta.intValue()) {
			case 139:
				for (Element retorno : XMLUtils.SimpleXPath.selectNodes(xmlRetorno, "//retNFe")) {					
					final String chNFe = XMLUtils.getContentChildAsString(retorno, "chNFe");
					final BigDecimal codSituacao = XMLUtils.getContentChildAsBigDecimal(retorno, "cStat");
					final String xMotivo = "Download: " + XMLUtils.getContentChildAsString(retorno, "xMotivo");

					switch (codSituacao.intValue()) {
					case 140://XML de NF-e retornado com sucesso
						final Element nfeElem = XMLUtils.SimpleXPath.selectSingleNode(retorno,"//procNFe//nfeProc");
						if(nfeElem != null) {
							JapeSession.SessionHandle hnd = null;
							try {
								hnd = JapeSession.open();
								hnd.execWithTX(new JapeSession.TXBlock() {
									@Override
									public void doWithTx() throws Exception {
										Element info = XMLUtils.SimpleXPath.selectSingleNode(nfeElem, ".//infNFe");
										Collection<PersistentLocalEntity>  importacoes = dwfFacade.findByDynamicFinder(new FinderWrapper(
												"ImportacaoXMLNotas", 
												"this.CHAVEACESSO = ? ",
												new Object[] { chNFe }));
										// This assumes a record with this access key already
										// exists. An empty result makes next() throw.
										PersistentLocalEntity importacao = importacoes.iterator().next();
										DynamicVO importacaoVO = (DynamicVO) importacao.getValueObject();
										BigDecimal codParc = null;
										BigDecimal codEmpCPF = null;
										// For an 11-character company CGC, the lowest CODEMP whose
										// state registration matches the recipient's is chosen
										// among active MDe/transport-DF-e companies. When that
										// code is non-zero, it takes precedence over codEmp in the
										// TOP/buyer lookup.
										if (empresaVO.asString("CGC").length() == 11) {
											String ieDest = ImportacaoXmlNotaCompraHelper.getIEFileImported(info, "D");
											if (StringUtils.isNotEmpty(ieDest)) {														
												String queyConsultaMDE = "AND CODEMP IN (SELECT CODEMP FROM TGFEMP WHERE (UTILIZAMDE  <> 'N' OR UTILIZADFETRANSP ='S') AND NFE <> 0 AND ATIVO = 'S')";
												codEmpCPF = NativeSql.getBigDecimal("MIN(CODEMP)", "TSIEMP", "INSCESTAD = ? " + queyConsultaMDE, new Object[] { ieDest});
											}
										}

										String cpfCnpjEmit = ImportacaoXmlNotaCompraHelper.getCpfCnpjFileImported(info, "E");
										if(!StringUtils.isEmpty(cpfCnpjEmit)) {													
											Collection<DynamicVO> parceiros = ImportacaoXMLNotasUtils.buscarParceiroFornecedor(cpfCnpjEmit, dwfFacade);
											if(!parceiros.isEmpty()) {
												for (DynamicVO parcVO : parceiros) {
													codParc = parcVO.asBigDecimal("CODPARC");
													importacaoVO.setProperty("CODPARC", codParc);
													break;
												}
												if (codEmp != null || codEmpCPF != null) {
													Map mapTopComprador = ImportacaoXMLNotasUtils.buscarTopCompradorImportacao(info,
															BigDecimalUtil.isNullOrZero(codEmpCPF) ? codEmp : codEmpCPF,
																	BigDecimalUtil.getValueOrZero(codParc), dwfFacade);
													// TOP and seller are only filled while the record
													// has no NUNOTA, so a record that already has a note
													// keeps its values.
													if (mapTopComprador != null && importacaoVO.getProperty("NUNOTA") == null) {
														importacaoVO.setProperty("CODTIPOPER", mapTopComprador.get("CODTIPOPER"));
														importacaoVO.setProperty("CODVEND", mapTopComprador.get("CODVEND"));
													}
												}
											}
										}
										importacaoVO.setProperty("XML", XMLUtils.elementToString(nfeElem).toCharArray());
										importacao.setValueObject((EntityVO) importacaoVO);
										MDeUtils.gravarLogRegistros(dwfFacade, importacaoVO, "D", nfeElem);
									}
								});
							}finally {
								JapeSession.close(hnd);
							}
						}
						break;
					default:
						MDeUtils.gravarLogMensagens(dwfFacade, empresa.codigo, codSituacao, dhResposta, xMotivo, chNFe);
						break;
					}
				}
				// The overall response is logged after a status-139 reply only when the
				// configuration enables logConsulta.
				if(config != null && XMLUtils.getAttributeAsBoolean(config, "logConsulta")) {
					MDeUtils.gravarLogMensagens(dwfFacade, empresa.codigo, statusResposta, dhResposta, motivoResp, chaveNFe);
				}
				break;
			default:
				MDeUtils.gravarLogMensagens(dwfFacade, empresa.codigo, statusResposta, dhResposta, motivoResp, chaveNFe);
				break;
			}
		} catch (Exception e) {

			// Any failure stores the key and the request XML as an unprocessed document. TPDOC is
			// 0 when tipoConsulta is "N" and 1 otherwise. If that insert also fails, the error is
			// only printed. The method returns normally in both cases, so the caller never sees
			// the exception.
			final String msgErro = e.getMessage() != null ? e.getMessage() : "Sem mensagem de erro.";

			JapeSession.SessionHandle hnd = null;
			try {
				hnd = JapeSession.open();
				hnd.execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						DynamicVO docNaoProcessadoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("DocumentoNaoProcessadoMDe");
						docNaoProcessadoVO.setProperty("CHAVEACESSO", chaveNFe);
						docNaoProcessadoVO.setProperty("CODEMP", codEmp);
						docNaoProcessadoVO.setProperty("TPDOC", "N".equals(tipoConsulta) ? BigDecimal.ZERO : BigDecimal.ONE);
						docNaoProcessadoVO.setProperty("XMLEVENTO", XMLUtils.elementToString(consNFeDestEl).toCharArray());
						docNaoProcessadoVO.setProperty("MSGERRO", msgErro);
						docNaoProcessadoVO.setProperty("DHALTER", TimeUtils.getNow());

						dwfFacade.createEntity("DocumentoNaoProcessadoMDe", (EntityVO) docNaoProcessadoVO);
					}
				});

			}catch (Exception eDnp) {
				StringBuilder sb = new StringBuilder();
				sb.append("#Documento não processado: não foi possível inserir a chave na tabela de documentos não processados.\n");
				sb.append("Chave: [" + chaveNFe + "]\n");
				sb.append("Erro: [" + msgErro + "]\n");
				System.out.println(sb.toString());
				eDnp.printStackTrace();
			}finally {
				JapeSession.close(hnd);
			}

			return;
		}

	}

	/**
	 * This reads only the global CONFIGURACAOMDE parameter row (CODUSU 0). It returns null when
	 * the row is absent. It also returns null on any read or parse error, which is printed and not
	 * rethrown.
	 */
	public Element getConfiguracaoExecucao() throws Exception {
		Element configuration = null;
		NativeSql sqlParam = null;
		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			sqlParam = new NativeSql(jdbc);
			sqlParam.appendSql("SELECT TEXTO FROM TSIPAR WHERE CHAVE = ? AND CODUSU = 0");
			sqlParam.addParameter("CONFIGURACAOMDE");
			rs = sqlParam.executeQuery();
			if (rs.next()) {		
				Document doc = XMLUtils.buildDocumentFromString(rs.getString(1));
				configuration = doc.detachRootElement();
			}	
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			if(rs != null) rs.close();
			NativeSql.releaseResources(sqlParam);
			JdbcUtils.closeResultSet(rs);
			JdbcWrapper.closeSession(jdbc);
		}
		return configuration;
	}

	/**
	 * This overload passes false as the second argument.
	 */
	public String registrarManifestacao(Element paramsElem) throws Exception {
		return registrarManifestacao(paramsElem , false);
	}
}
