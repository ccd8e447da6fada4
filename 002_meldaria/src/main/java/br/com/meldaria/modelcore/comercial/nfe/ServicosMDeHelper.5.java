package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ImportacaoXMLNotasUtils;
import br.com.meldaria.modelcore.comercial.ImportacaoXmlNotaCompraHelper;
import br.com.meldaria.modelcore.comercial.dfe.EventoDFe;
import br.com.meldaria.modelcore.util.enuns.TipoNota;
import br.com.meldaria.nfe.util.Constants;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.jdom.Element;

/**
 * Turns DF-e query results into ImportacaoXMLNotas and EmailReciver rows, and collects access keys
 * to be manifested in batches.
 */
public class ServicosMDeHelper {
	private EntityFacade dwfFacade;

	private Element config;
	private Empresa empresa;
	private int qtdNotasLocalizadas = 0;
	private int tipoServico = 0;
	private boolean temLicencaPortalImpXml = false;
	private String chaveNFe;

	private List<String> chavesNFeParaManifestar = new ArrayList<String>();
	private List<String> chavesNFeParaDownload = new ArrayList<String>();

	private static final String NFE = "N";
	
	/**
	 * Dispatches on the schema name of the returned document. When atualizarVarInternas is false,
	 * the located-notes counter and the manifestation list are left unchanged.
	 */
	public void tratarRetorno(final EventoDFe eventoDFe, boolean atualizarVarInternas) throws Exception {

		// An event without a company code is assigned to the current company.
		if (eventoDFe != null && eventoDFe.getCodEmp() == null) {
			eventoDFe.setCodEmp(empresa.codigo);
		}

		Collection<PersistentLocalEntity> importacoes;
		DynamicVO importacaoVO;
		PersistentLocalEntity importacao;
		
		if (eventoDFe.getSchema().contains("resNFe")) {
			eventoDFe.processaXml();
			// A document number longer than 11 digits is a CNPJ, so the lookup is scoped by
			// company. An 11-digit CPF matches on the access key alone.
			if(empresa.getCgc().length() > 11) {
				importacoes = dwfFacade.findByDynamicFinder(new FinderWrapper("ImportacaoXMLNotas", "this.CHAVEACESSO = ? AND this.CODEMP = ? ", new Object[] {eventoDFe.getChaveAcesso(), empresa.codigo}));
			} else {
				importacoes = dwfFacade.findByDynamicFinder(new FinderWrapper("ImportacaoXMLNotas", "this.CHAVEACESSO = ?", new Object[] {eventoDFe.getChaveAcesso()}));
			}
			// No import row exists for this key yet, so a summary row is created from the resNFe
			// data.
			if (importacoes.size() == 0) {
				JapeSession.SessionHandle hnd = null;
				try {
					hnd = JapeSession.open();
						// Summaries whose emitter is the company itself are not inserted.
						if (eventoDFe.getCnpjCpfEmitente() != null
								&& !eventoDFe.getCnpjCpfEmitente().equals(empresa.cgc)) {
								hnd.execEnsuringTX(new JapeSession.TXBlock() {
									public void doWithTx() throws Exception {
										final DynamicVO importacaoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ImportacaoXMLNotas");
										Collection<PersistentLocalEntity> notas = dwfFacade.findByDynamicFinder(new FinderWrapper("CabecalhoNota", "this.CHAVENFE = ? AND this.TIPMOV = 'C'", new Object[] {eventoDFe.getChaveAcesso()}));
										if (!notas.isEmpty()) {
											PersistentLocalEntity nota = notas.iterator().next();
											DynamicVO notaVO = (DynamicVO) nota.getValueObject();
											importacaoVO.setProperty("NUNOTA", notaVO.asBigDecimal("NUNOTA"));
										}
										importacaoVO.setProperty("IMPORTADOMDE", "S");
										importacaoVO.setProperty("NOMEARQUIVO", "Arquivo baixado pelo DF-e");
										importacaoVO.setProperty("CODEMP", empresa.codigo);
										importacaoVO.setProperty("SITUACAONFE", eventoDFe.getSituacao());
										importacaoVO.setProperty("CHAVEACESSO", eventoDFe.getChaveAcesso());
										importacaoVO.setProperty("TIPO", eventoDFe.getTipoDocFiscal());
										importacaoVO.setProperty("CODUSUIMP", BigDecimal.ZERO);
										importacaoVO.setProperty("DHIMPORT", TimeUtils.getNow());

										if (eventoDFe.getDescrEvento() != null) {
											importacaoVO.setProperty("ULTEVEDFE", eventoDFe.getDescrEvento());
										}
										if (temLicencaPortalImpXml) {
											importacaoVO.setProperty("VLRNOTA", eventoDFe.getVlrNota());
											importacaoVO.setProperty("NUMNOTA", eventoDFe.getNroNota());
											if (!StringUtils.isEmpty(eventoDFe.getDhEvento())) {
												importacaoVO.setProperty("DHEMISS", eventoDFe.getDhEvento());
											}
										}
										importacaoVO.setProperty("CNPJPARC", eventoDFe.getCnpjCpfEmitente());
										Collection<DynamicVO> parceiros = ImportacaoXMLNotasUtils
												.buscarParceiroFornecedor(eventoDFe.getCnpjCpfEmitente(),dwfFacade);
										if (!parceiros.isEmpty()) {
											// Only the first partner returned is used, because of
											// the break.
											for (Iterator iterator = parceiros.iterator(); iterator.hasNext();) {
												DynamicVO parcVO = (DynamicVO) iterator.next();
												BigDecimal codParc = parcVO.asBigDecimal("CODPARC");
												importacaoVO.setProperty("CODPARC", codParc);
												eventoDFe.setCodParcEmitente(codParc);
												break;
											}
										}								
										dwfFacade.createEntity("ImportacaoXMLNotas", (EntityVO) importacaoVO);
										eventoDFe.setStatus("C");
										MDeUtils.gravarEvento(dwfFacade, eventoDFe);
									}
								});
							}
					}finally {
					if (atualizarVarInternas) {
						JapeSession.close(hnd);
					}
				}
				
				// The counter goes up for every unseen key, even when the emitter check skipped
				// the insert.
				if(atualizarVarInternas) {
					qtdNotasLocalizadas++;
				} 
			} else {
				importacao = importacoes.iterator().next();
				importacaoVO = (DynamicVO) importacao.getValueObject();

				// The row is touched only when the situation changed, and only then is it counted.
				if (!StringUtils.getNullAsEmpty(eventoDFe.getSituacao()).equals(importacaoVO.asString("SITUACAONFE"))) {
					importacaoVO.setProperty("SITUACAONFE", eventoDFe.getSituacao());
					alterarDadosImportacao(importacao, importacaoVO, eventoDFe);
					if(atualizarVarInternas) {
						qtdNotasLocalizadas++;
					}
				}
			}

			// Only keys in situation "1" are queued, and only when the cienciaAutomatizada
			// attribute is set in config.
			if (atualizarVarInternas && 
					"1".equals(eventoDFe.getSituacao())
							&& XMLUtils.getAttributeAsBoolean(config, "cienciaAutomatizada")) {
				chavesNFeParaManifestar = MDeUtils.buildOrAddChavesNfe(eventoDFe.getChaveAcesso(), chavesNFeParaManifestar);
			}
		} else if (eventoDFe.getSchema().contains("resEvento")) {
			eventoDFe.processaXml();
			processarRetornoEvento(eventoDFe, atualizarVarInternas);
		} else if (eventoDFe.getSchema().contains("procEventoNFe")) {
			eventoDFe.processaXml();
			processarRetornoEvento(eventoDFe, atualizarVarInternas);
		} else if (eventoDFe.getSchema().contains("procNFe")) {
			eventoDFe.processaXml();
			final boolean isEmpresaTransportadora = isEmpresaTransportadora(eventoDFe, empresa);
			eventoDFe.setIsEventoParaEmpTransp(isEmpresaTransportadora);
			if(eventoDFe.getXmlEvento() != null) {
				// Full documents are stored only when they carry a protNFe/infProt node and an
				// access key.
				Element infProt = XMLUtils.SimpleXPath.selectSingleNode(eventoDFe.getXmlEvento(), "//protNFe//infProt");
				if(infProt != null && eventoDFe.getChaveAcesso() != null) {
					JapeSession.SessionHandle hnd = null;
					try {
						hnd = JapeSession.open();
							hnd.execWithTX(new JapeSession.TXBlock() {
							@Override
							public void doWithTx() throws Exception {
								final boolean importarNfeParaEmpTransp = importarNFeParaEmpTransportadora(eventoDFe.isEventoParaEmpTransp());
								// For a transport company the situation is forced to "1" before
								// the EmailReciver row is written or compared.
								if(eventoDFe.isEventoParaEmpTransp()) {
									Collection<PersistentLocalEntity> emailReciverCol = dwfFacade.findByDynamicFinder(new FinderWrapper("EmailReciver", "this.CHAVEDOC = ? ", new Object[] {eventoDFe.getChaveAcesso()}));
									eventoDFe.setSituacao("1");
									if(emailReciverCol.isEmpty()) {
										final DynamicVO emailReciverVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("EmailReciver");
										emailReciverVO.setProperty("DTDOWNLOAD", TimeUtils.getNow());
										emailReciverVO.setProperty("TIPONOTA", TipoNota.NFE.getValue());
										// The namespace is applied before serializing, so the
										// stored XML carries it on every element.
										XMLUtils.setNamespaceRecursively(eventoDFe.getXmlEvento(), Constants.NAMESPACE);
										emailReciverVO.setProperty("XML", XMLUtils.elementToString(eventoDFe.getXmlEvento()).toCharArray());
										emailReciverVO.setProperty("CHAVEDOC", eventoDFe.getChaveAcesso());
										emailReciverVO.setProperty("SITUACAONFE", eventoDFe.getSituacao());
										dwfFacade.createEntity("EmailReciver", (EntityVO) emailReciverVO);
										eventoDFe.setStatus("C");
										// When the note will also be imported, the event is
										// recorded later with status "D" instead.
										if(!importarNfeParaEmpTransp) {
											MDeUtils.gravarEvento(dwfFacade, eventoDFe);											
										}
									} else {
										final PersistentLocalEntity emailReciverEntity = emailReciverCol.iterator().next();
										final DynamicVO emailReciverVO = (DynamicVO) emailReciverEntity.getValueObject();
										// A row already in situation "1" keeps it.
										if(!("1".equals(emailReciverVO.asString("SITUACAONFE")))) {
											emailReciverVO.setProperty("SITUACAONFE", eventoDFe.getSituacao());
											emailReciverEntity.setValueObject((EntityVO) emailReciverVO);	
										}
									}
								}
								final Element infNFe = XMLUtils.SimpleXPath.selectSingleNode(eventoDFe.getXmlEvento(),".//infNFe");
								Collection<PersistentLocalEntity> importacoes = dwfFacade.findByDynamicFinder(new FinderWrapper("ImportacaoXMLNotas", "this.CHAVEACESSO = ? AND this.CODEMP = ? ", new Object[] {eventoDFe.getChaveAcesso(), empresa.codigo}));
								// A transport company gets an import row created on the fly.
								// Anyone else needs one from an earlier resNFe.
								if(importacoes.isEmpty() && importarNfeParaEmpTransp) {
									importacoes = inserirDocParaEmpTransportadora(eventoDFe);
								}
								if (!importacoes.isEmpty()) {
									final PersistentLocalEntity importacao = importacoes.iterator().next();
									final DynamicVO importacaoVO = (DynamicVO) importacao.getValueObject();	
									BigDecimal codParc = null;
										final String cpfCnpjFileImportedEmit = ImportacaoXmlNotaCompraHelper.getCpfCnpjFileImported(infNFe, "E");
										// Rows already typed "B" keep that type. finalidadeNFe
										// then stays null and the supplier search is used.
										final boolean tipoNfeDestinadaTransporte = "B".equals(importacaoVO.asString("TIPONFE"));
										if(!StringUtils.isEmpty(cpfCnpjFileImportedEmit)) {
											String finalidadeNFe = null;								
											if( !tipoNfeDestinadaTransporte) {
												finalidadeNFe = ImportacaoXMLNotasUtils.getTipoNFe(infNFe);	
												importacaoVO.setProperty("TIPONFE", finalidadeNFe);
											}
											Collection<DynamicVO> parceiros= null;							
											// For finalidade "D", any active partner with that
											// CGC_CPF qualifies. Ordering by CODPARC makes the
											// lowest code win.
											if("D".equals(finalidadeNFe)) {
												final FinderWrapper finder = new FinderWrapper("Parceiro", "this.CGC_CPF = ? AND this.ATIVO = 'S'", new Object[] {cpfCnpjFileImportedEmit});
												finder.setOrderBy("this.CODPARC ASC");
												parceiros =  dwfFacade.findByDynamicFinderAsVO(finder);
											} else {
												parceiros = ImportacaoXMLNotasUtils.buscarParceiroFornecedor(cpfCnpjFileImportedEmit, dwfFacade);												
											}
											if (!parceiros.isEmpty()) {
												for (Iterator iterator = parceiros.iterator(); iterator.hasNext();) {
													DynamicVO parcVO = (DynamicVO) iterator.next();
													codParc = parcVO.asBigDecimal("CODPARC");
													importacaoVO.setProperty("CODPARC", codParc);
													break;
												}
												// The operation type and seller are looked up only
												// if one of them is missing and the row is not
												// linked to a note yet. Values already set are never
												// overwritten.
												if(empresa != null && (importacaoVO.getProperty("CODTIPOPER") == null || importacaoVO.getProperty("CODVEND") == null) && importacaoVO.getProperty("NUNOTA") == null) {
													// A missing partner is passed as zero.
													Map<String,BigDecimal> mapTopComprador = ImportacaoXMLNotasUtils.buscarTopCompradorImportacao(infNFe, empresa.codigo,BigDecimalUtil.getValueOrZero(codParc),dwfFacade);
													
													if(mapTopComprador != null) {
														if(mapTopComprador.get("CODTIPOPER") != null && importacaoVO.getProperty("CODTIPOPER") == null) {
															importacaoVO.setProperty("CODTIPOPER", mapTopComprador.get("CODTIPOPER"));														
														}
														if(mapTopComprador.get("CODVEND") != null && importacaoVO.getProperty("CODVEND") == null) {
															importacaoVO.setProperty("CODVEND", mapTopComprador.get("CODVEND"));															
														}
													}
												}
												
											}
										}
										// The stored XML is replaced by the full procNFe document.
										importacaoVO.setProperty("XML", XMLUtils.elementToString(eventoDFe.getXmlEvento()).toCharArray());
										getChavesReferenciadas(importacaoVO, eventoDFe);
										
										if (!StringUtils.isEmpty(eventoDFe.getDescrEvento())) {
											importacaoVO.setProperty("ULTEVEDFE", eventoDFe.getDescrEvento());
										}
										importacaoVO.setProperty("DTVENC", eventoDFe.getDtVencimento());
										importacaoVO.setProperty("SERIEDOC", eventoDFe.getSerie());
										importacaoVO.setProperty("NATUREZAOPER", eventoDFe.getDescrNatOper());
										importacaoVO.setProperty("DTAUTORIZACAO", eventoDFe.getDtAutorizacao());
										importacaoVO.setProperty("PLACAVEIC", eventoDFe.getPlacaVeiculo());
										importacaoVO.setProperty("CNPJTRANSP", eventoDFe.getCnpjCpfTransportadora());
										
										importacaoVO.setProperty("CODPARCTRANSP", eventoDFe.getCodParcTransportadora());
										
										importacaoVO.setProperty("CNPJPARC", eventoDFe.getCnpjCpfEmitente());
										importacaoVO.setProperty("CNPJREMET", eventoDFe.getCnpjCpfRemetente());
										importacaoVO.setProperty("CODPARCREMET", eventoDFe.getCodParcRemetente());
										
										importacaoVO.setProperty("CNPJDEST", eventoDFe.getCnpjCpfDestinatario());
										
										importacaoVO.setProperty("CNPJEXPED", eventoDFe.getCnpjCpfExpedidor());
										importacaoVO.setProperty("CODPARCEXPED", eventoDFe.getCodParcExpedidor());
										
										importacaoVO.setProperty("CNPJRECEB", eventoDFe.getCnpjCpfRecebedor());
										importacaoVO.setProperty("CODPARCRECEB", eventoDFe.getCodParcRecebedor());
										
										importacaoVO.setProperty("CFOPXML", eventoDFe.getCfops());
										importacaoVO.setProperty("ENTSAINFE", eventoDFe.getEntradaSaida());
										importacaoVO.setProperty("XNOMEEMIT", eventoDFe.getNomeEmitente());
										importacaoVO.setProperty("XNOMEDEST", eventoDFe.getNomeDestinatario());
										importacaoVO.setProperty("XNOMETRANSP", eventoDFe.getNomeTransportadora());
										importacaoVO.setProperty("XNOMETOMA", eventoDFe.getNomeTomador());
										// The row is persisted before the referenced documents are
										// inserted under its NUARQUIVO.
										importacao.setValueObject((EntityVO) importacaoVO);			
										MDeUtils.inserirDocsReferenciados(dwfFacade,
												importacaoVO.asBigDecimal("NUARQUIVO"), eventoDFe.getChavesRef());	
										// Status "D" marks a full download. The summary path
										// records "C".
										eventoDFe.setStatus("D");
										MDeUtils.gravarEvento(dwfFacade, eventoDFe);
										// With service type 1 the configured chaveNFe, not the
										// event key, is dropped from the pending download list.
										if(tipoServico == 1) {
											MDeUtils.removeChaveNFeSeExisteNaLista(chavesNFeParaDownload, chaveNFe);												
										}
									
								} else {
									// A procNFe with no matching import row is only logged. No
									// event is recorded.
									System.out.println("Retorno de MDe.procNFe de documento n\u00e3o localizado em consultas anteriores: [" + XMLUtils.elementToString(eventoDFe.getXmlEvento()) +"]");
								}
							}
						});
					} finally {
						JapeSession.close(hnd);
					}
				}
			}
		}
		// Queued keys are sent as event 210210 once 20 are collected, or earlier when the query
		// reached the last NSU.
		if (atualizarVarInternas  && !chavesNFeParaManifestar.isEmpty() && (chavesNFeParaManifestar.size() == 20 || eventoDFe.isMaxNSUAtingido())) {
			registrarManifestacao(empresa.codigo, "210210", MDeUtils.TipoOperacaoMDe.NAO_TEM_JUSTIFICATIVA);
		}
	}
}
