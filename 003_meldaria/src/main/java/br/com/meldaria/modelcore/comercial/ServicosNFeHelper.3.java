package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.nfe.NFeServiceReturn;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.exception.InternetNotConnectedException;
import br.com.meldaria.nfe.exception.InvalidXMLException;
import br.com.meldaria.nfe.exception.SanNFeException;
import br.com.meldaria.nfe.util.Constants;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.transaction.Transaction;
import org.jdom.Element;

/**
 * Serviços para executar NF-e
 */
public class ServicosNFeHelper {
	/**
	 * A protNFe whose chNFe is 44 zeros carries no note key. It is only turned into messages and
	 * never updates a note.
	 */
	private static final String CHAVENFE_IGUAL_ZERO = StringUtils.stringZero("0", 44);
	
	/**
	 * Armazena as propriedades do lote 
	 */
	private InformacoesLoteNfe informacoesLoteNfe;
	
	/**
	 * Armazena os relatorios e mensagens 
	 */
	private ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosNfe;
	
	/**
	 * Utilizado para selecionar as notas e gerar o lote, se houverem
	 */
	public void gerarLote() throws Exception {
		// The version check runs before anything else, even when no note is selected.
		validarVersaoObsoleta();
		
		if (informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()) {
			return;
		}
		
		Map<BigDecimal, Object> mapNotasSefaz = new HashMap<>();
		Map<Integer, Integer> serviceBlackList = new HashMap<>();
		int posServicoAtual = 0;
		int proxServ = 0;
		int posServicoAtivo = 0;
		// 1 = SEFAZ, 3 = SCAN, 4 = DPEC
		int ordemExecucaoServicos[] = new int[]{
				1,
				3,
				4
				
		};
		informacoesLoteNfe.setServicoAtivo(buscaServicoAtivo(true));
		
		/**
		 * Recupera as notas que serao enviadas pelo servico ativo.
		 */
		selecionaNotasServico();
		
		if (informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()) {
			return;
		}
		
		// Maps the service code to its position in ordemExecucaoServicos: 1 -> 0, 3 -> 1, any
		// other code -> 2 (DPEC).
		if (informacoesLoteNfe.getServicoAtivo() == 1) {
			posServicoAtual = 0;
		} else if (informacoesLoteNfe.getServicoAtivo() == 3) {
			posServicoAtual = 1;
		} else {
			posServicoAtual = 2;
		}
		
		// The company is read once. SEFAZ and DPEC both use its UF.
		DynamicVO empVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Empresa", new Object[] {informacoesLoteNfe.getCodEmpLote()});
		
		// Tenta cada servico a partir do ativo ate o lote ser enviado
		for (int i = posServicoAtual; i < ordemExecucaoServicos.length; i++) {
			if (ordemExecucaoServicos[i] == 1 ||
					ordemExecucaoServicos[i] == 3	) {
				
				if (ordemExecucaoServicos[i] == 3) {
					System.out.println("Executando SCAN...");
					// SCAN uses the literal UF "SCAN" instead of the company state.
					informacoesLoteNfe.setStrUFServico("SCAN");
				} else if (ordemExecucaoServicos[i] == 1){
					informacoesLoteNfe.setStrUFServico(empVO.asString("Cidade.UnidadeFederativa.UF"));
					System.out.println("Executando SEFAZ...");
				}
				
				informacoesLoteNfe.setXmlNotas(gerarMapXMLNota());					
				
				Map<BigDecimal, String> errosValidacaoBasica = validacaoBasicaSanNFE();
				
				if (errosValidacaoBasica != null &&  ! errosValidacaoBasica.isEmpty()) {
					salvarTGFACT(errosValidacaoBasica);
				}
	
				// Notes are numbered after their validation errors are saved. The key map is built
				// only after numbering.
				numerarNotasValidadas();
	
				informacoesLoteNfe.setNotasPorChaveNfe(buidMapChaveNFE());
				
				enviarLote();
					
				if (informacoesLoteNfe.isLoteEnviado()) {
					buscaProcessamentoLote();
				}
			} else if (ordemExecucaoServicos[i] == 4) {		
				marcarDpec();
				selecaoNotasDPEC(true);
				
				// The DPEC selection may leave no notes. In that case the batch ends without
				// sending and without the failure warnings.
				if (informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()) {
					return;
				}
				System.out.println("Executando DPEC...");
				informacoesLoteNfe.setStrUFServico(empVO.asString("Cidade.UnidadeFederativa.UF"));
				
				informacoesLoteNfe.setXmlNotas(gerarMapXMLNota());
				informacoesLoteNfe.setXmlNotasDpec(gerarMapXMLDPEC());
				
				/*
				 * Para Validacao Basica do DPEC a UF da empresa deve ser do estado emissor.
				 */
				Map<BigDecimal, String> errosValidacaoBasica = validacaoBasicaSanNFE();
			
				/*
				 * Validacao Basica do DPEC com a UF de servico "DPEC".
				 */
				informacoesLoteNfe.setStrUFServico("DPEC");
				// Basic validation above ran with the issuer UF. Only the DPEC validation runs
				// with the UF set to "DPEC".
				Map<BigDecimal, String> errosValidacaoDPEC = validacaoBasicaDPEC();
				
				if (errosValidacaoBasica != null &&  ! errosValidacaoBasica.isEmpty()) {
					salvarTGFACT(errosValidacaoBasica);
				}
				
				if (errosValidacaoDPEC != null &&  ! errosValidacaoDPEC.isEmpty()) {
					salvarTGFACT(errosValidacaoDPEC);
				}
				
				numerarNotasValidadas();
				informacoesLoteNfe.setNotasPorChaveNfe(buidMapChaveNFE());
				enviarDPEC(false);
			}
			
			/*
			 * Se loteEnviado for true significa que todas notas incluidas no lote foram enviadas
			 */
			
			if (! informacoesLoteNfe.isLoteEnviado()) {
				proxServ = i;
				posServicoAtivo = 0;
				proxServ++;
				serviceBlackList.put(i, i);
				
				// The DPEC pass leaves the UF as "DPEC". It is restored to the company UF before
				// the active service is queried again.
				if (informacoesLoteNfe.getStrUFServico().equals("DPEC")) {
					informacoesLoteNfe.setStrUFServico(empVO.asString("Cidade.UnidadeFederativa.UF"));
				}
				
				int newServicoAtivo = buscaServicoAtivo(true);
				
				if (newServicoAtivo == 1) {
					posServicoAtivo = 0;
				} else if (newServicoAtivo == 3) {
					posServicoAtivo = 1;
				} else {
					posServicoAtivo = 2;
				}
				
				// The blacklist is keyed by position in ordemExecucaoServicos. A position that
				// already failed is never chosen again, and proxServ keeps i + 1.
				if (serviceBlackList.get(posServicoAtivo) == null) {
					posServicoAtual = posServicoAtivo;
					proxServ = posServicoAtivo;
				}
				
				// mapNotasSefaz is filled only after a SEFAZ pass fails, so the contingency step
				// can use those values.
				if (ordemExecucaoServicos[i] == 1) {
					armazenarValoresNotaSefaz(mapNotasSefaz); 
				}
				
				/*
				 * SEFAZ, SCAN e DPEC executados e nao retornou lote enviado = true
				 */
				if (proxServ >= ordemExecucaoServicos.length && ! informacoesLoteNfe.isLoteEnviado()) {
					// Every note still selected receives the warning before the contingency values
					// are stored.
					for (Iterator<?> iterator = informacoesLoteNfe.getLisNotasSelecionadas().iterator(); iterator.hasNext();) {
						BigDecimal nuNota = (BigDecimal) iterator.next();
						relatorioServicosNfe.addAviso(nuNota, "Todos os serviços de envio do lote falharam para a nota. Nota não enviada!");
					}
					
					armazenarValoresNotaContigencia(mapNotasSefaz);
					return;
				}
				
				// Resetar o relatorio utilizado nas validacoes
				relatorioServicosNfe.reset();	
				informacoesLoteNfe.setLoteEnviado(true);
				
				// proxServ is below the array length here, because the check above returns when it
				// is not. Contingency values are stored only when the next position is DPEC or
				// SEFAZ.
				if (ordemExecucaoServicos[proxServ] == 4 ||
						ordemExecucaoServicos[proxServ] == 1 ) {
					
					armazenarValoresNotaContigencia(mapNotasSefaz); // Nota foi enviada pela contigencia				
				}
				
			}
		}
	}
	
	/**
	 * Performs only the version check.
	 */
	public void gerarLoteServico() throws Exception {
		validarVersaoObsoleta();
	}
	
	public static void main(String[] args) throws Exception {
	}
	
	public void buscaProcessamentoLote() throws Exception {
		if (informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()) {
			return;
		}
		
		// The key map is rebuilt when empty, so this method also works without a preceding
		// gerarLote.
		if (informacoesLoteNfe.getNotasPorChaveNfe().size() == 0)
			informacoesLoteNfe.setNotasPorChaveNfe(buidMapChaveNFE());
		
		JapeSession.SessionHandle hnd = null;
		EntityFacade dwfEntityFacade = null;
		Transaction tx = null;
		
		try {
			hnd = JapeSession.open();
			tx = hnd.beginTransaction();
			dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			BigDecimal nuNota = BigDecimalUtil.valueOf(0L);
	
			PersistentLocalEntity cabNotaEntity = null;
			DynamicVO cabVO = null;
			
			// The first note that still exists supplies the batch number and emission type.
			// Missing notes are skipped.
			Iterator<?> ite = informacoesLoteNfe.getNotasPorChaveNfe().entrySet().iterator();
			while(ite.hasNext()) {
				Map.Entry<?, ?> entry = (Map.Entry<?, ?>) ite.next();
				nuNota = (BigDecimal) entry.getValue();
				
				try {
					cabNotaEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("CabecalhoNota", new Object[] {nuNota});
				} catch (javax.ejb.FinderException e) {
					continue;
				}

				cabVO = (DynamicVO) cabNotaEntity.getValueObject();
				if (cabVO != null)
					break;
			}
						
			if (cabVO == null) {
				throw new Exception("Não tem nota para buscar processamento!");
			}
			
			// -1 means no batch number in memory. It is taken from the note, and 0 is rejected.
			if (informacoesLoteNfe.getNuLote() == -1) {
				if (cabVO.asInt("NULOTENFE") == 0) {
					throw new Exception("Nota " + nuNota + " sem NULOTENFE ");
				}
				informacoesLoteNfe.setNuLote(cabVO.asInt("NULOTENFE"));
			}
			
			if (informacoesLoteNfe.getCodEmpLote() == -1) {
				throw new Exception("Erro interno informacoesLoteNfe.getCodEmpLote() com valor -1");
			}
			
			// An empty service UF is derived: TPEMISNFE 3 uses "SCAN", anything else uses the
			// company UF.
			if (informacoesLoteNfe.getStrUFServico().equals("")) {
				if (cabVO.asInt("TPEMISNFE") == 3) {
					informacoesLoteNfe.setStrUFServico("SCAN");
				} else {
					DynamicVO empVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Empresa", new Object[] {BigDecimalUtil.valueOf(informacoesLoteNfe.getCodEmpLote())});
					informacoesLoteNfe.setStrUFServico(empVO.asString("Cidade.UnidadeFederativa.UF"));
				}
			}
			
			
			// Without an in-memory receipt number, the stored batch must have NUMRECEB, or the
			// query cannot be made.
			if (StringUtils.getEmptyAsNull(informacoesLoteNfe.getNumReceb()) == null) {
				PersistentLocalEntity loteNfeEntity = null;
				DynamicVO loteVO = null;
				
				try {
					loteNfeEntity = dwfEntityFacade.findEntityByPrimaryKey("LoteNotaFiscalEletronica", new Object[] {BigDecimalUtil.valueOf(informacoesLoteNfe.getNuLote())});
					loteVO = (DynamicVO) loteNfeEntity.getValueObject();
				} catch (javax.ejb.FinderException e) {
					throw new Exception("Lote " + informacoesLoteNfe.getNuLote() + " não encontrado na base.");
				}
				
				if (StringUtils.getEmptyAsNull(loteVO.asString("NUMRECEB")) == null) {
					throw new Exception("Retorno do Processamento de Notas por Lote: 'nfeRetRecepcao'. Lote não possui o número do recebimento.");
				} else {
					informacoesLoteNfe.setNumReceb(loteVO.asString("NUMRECEB"));
				}
			}
			
			// An empty TMed defaults to "1".
			if (StringUtils.getEmptyAsNull(informacoesLoteNfe.getTMed()) == null) {
				informacoesLoteNfe.setTMed("1");
			}
			
			DynamicVO empVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[] {BigDecimalUtil.valueOf(informacoesLoteNfe.getCodEmpLote())});

				NFeServiceReturn ret = null;

				try {
	
					ret = SanNFe.getInstance().nfeRetRecepcao(XMLUtils.buildDocumentFromString(montaCabServico("consReciNFe", empVO)), buildParamSanNfeRecLote());
	
					if (ret == null) {
						throw new Exception("Erro interno: retorno nulo de nfeRetRecepcao!");
					}

					int intQtdNormal = 0;
					int intQtdRejeitada = 0;
					int intQtdDenegada = 0;
					int intQtdNaoPrevista = 0;
					int intQtdErroAtualizacao = 0;
					int cStat;
					
					Element cStatEl = ret.getElement().getChild("cStat", Constants.NAMESPACE);
					cStat = Integer.valueOf(cStatEl.getText());
					
					// Only cStat 104 (batch processed) walks the protNFe list. Any other status
					// leaves this block without committing.
					List<?> notasProcessadasXml = ret.getElement().getChildren("protNFe", Constants.NAMESPACE);
					
					// Lote Processado...
					if (cStat == 104) {
						
						Collection<String> mensagensNota = null;
						for (Iterator<?> iterator = notasProcessadasXml.iterator(); iterator.hasNext();) {
							
							try {
								mensagensNota = new ArrayList<String>();
								
								Element nfeElement = (Element) iterator.next();
								Element infProtElem = nfeElement.getChild("infProt", Constants.NAMESPACE);
								
								Element infNFeElem = infProtElem.getChild("chNFe", Constants.NAMESPACE);
								String chaveNFE = infNFeElem.getText();
								
								Element cStatNotaEl = infProtElem.getChild("cStat", Constants.NAMESPACE);
								Element nProtNotaEl = infProtElem.getChild("nProt", Constants.NAMESPACE);
								Element dhRecbtoNotaEl = infProtElem.getChild("dhRecbto", Constants.NAMESPACE);
	
								String strDhRecbtoNota = ComercialNFEUtils.formatoddmmmaaaahhmm(dhRecbtoNotaEl.getText());
								Timestamp dhRecbtoNota = TimeUtils.buildTimestamp(strDhRecbtoNota);
								
								int cStatNota = Integer.valueOf(cStatNotaEl.getText());

								if (chaveNFE.equals(ServicosNFeHelper.CHAVENFE_IGUAL_ZERO)) {
									mensagensNota = montaRetornoNota(nfeElement, null);
									continue;
								}
								
								nuNota = (BigDecimal) informacoesLoteNfe.getNotasPorChaveNfe().get(chaveNFE);
		
								// Keys that do not belong to this batch are skipped.
								if (nuNota == null) {
									continue;
								}
								
								try {
									cabNotaEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] {nuNota});
								} catch (javax.ejb.FinderException e) {
									continue;
								}
								
								cabVO = (DynamicVO) cabNotaEntity.getValueObject();
								mensagensNota = montaRetornoNota(nfeElement, nuNota);
								// DANFE is set to NUNOTA for every matched note, whatever its
								// status.
								cabVO.setProperty("DANFE", cabVO.asBigDecimal("NUNOTA"));
								
								// 100 means authorized ("A"). 201-299, 401-488 and 999 mean
								// rejected ("R"). 110, 301 and 302 mean denied ("D"), which also
								// switches the TOP and updates item stock.
								if (cStatNota == 100) {
									cabVO.setProperty("NUMPROTOC", nProtNotaEl.getText());
									cabVO.setProperty("DHPROTOC", dhRecbtoNota);
									cabVO.setProperty("STATUSNFE", "A");
									intQtdNormal++;
								} else if ((cStatNota >= 201 && cStatNota <= 299) ||
										(cStatNota >= 401 && cStatNota <= 488) ||
										cStatNota == 999)	{
									
									cabVO.setProperty("STATUSNFE", "R");
									gravaAcompanhamentoNota(nuNota, mensagensNota);										
									intQtdRejeitada++;
								} else if (cStatNota == 110 ||
										cStatNota == 301 ||
										cStatNota == 302) {
									
									// Denial needs the parameter to be non-zero and to name an
									// existing TipoOperacao. Otherwise the note fails and is
									// counted as an update error.
									int paramTOPNFEDENEG = ((BigDecimal) MGECoreParameter.getParameter("top.nfe.denegada")).intValue();
									if (paramTOPNFEDENEG == 0) {
										throw new Exception("Nota Denegada. Parâmetro TOPNFEDENEG deve ter uma TOP informada.");
									}
									
									Collection<?> topsEntity = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", new Object[] {Integer.valueOf(paramTOPNFEDENEG)}));							
									if (topsEntity == null || topsEntity.isEmpty()) {
										throw new Exception("Nota Aguardando Autoriz. Parâmetro TOPNFEPENRET não é uma TOP válida.");
									}
										
									PersistentLocalEntity topEntity = (PersistentLocalEntity) topsEntity.iterator().next();
									DynamicVO topVO = (DynamicVO) topEntity.getValueObject();				
									
									cabVO.setProperty("NUMPROTOC", nProtNotaEl.getText());
									cabVO.setProperty("DHPROTOC", dhRecbtoNota);
									cabVO.setProperty("STATUSNFE", "D");							
									cabVO.setProperty("CODTIPOPER", topVO.asBigDecimal("CODTIPOPER"));
									cabVO.setProperty("DHTIPOPER", topVO.asTimestamp("DHALTER"));
									 
									atualizaEstoqueItens(nuNota);
									intQtdDenegada++;
								} else {
									relatorioServicosNfe.addAviso(nuNota, "Código de retorno não previsto para a nota " + nuNota);
									intQtdNaoPrevista++;
								}
								
								// The note is saved for every status, including unexpected ones.
								cabNotaEntity.setValueObject((EntityVO) cabVO);
								
								// The signed XML is stored only for authorized and denied notes.
								if (cStatNota == 100 ||
										cStatNota == 110 ||
										cStatNota == 301 ||
										cStatNota == 302) {
									
									gravaXmlNotaSigned("", nuNota, chaveNFE, XMLUtils.elementToString(nfeElement, "UTF-8"));
								}
							} catch (Exception ignoredException) {
								// An error on one note is counted and the loop continues with the
								// remaining notes.
								intQtdErroAtualizacao++;
							}
						}
						
						// Para garantir que as notas autorizadas sejam registradas, independente do erro em uma nota
						tx.commit();
						// The note updates are committed first and a new transaction is opened for
						// DANFE printing. A printing failure then rolls back only the printing,
						// and authorized, rejected and denied statuses stay recorded.
						tx = hnd.beginTransaction();
						
						imprimeDanfe(notasProcessadasXml);
						tx.commit();
					}
	
				} catch (InternetNotConnectedException ince) {
					throw new Exception("Não foi possível obter conexão com a internet");
				} catch (InvalidXMLException ixmle) {
					String erros = analisaErros(ixmle.getMessage());
					// Schema errors ("cvc-") are rethrown with the analyzed message and keep the
					// original cause. Other XML errors pass through unchanged.
					if (erros.indexOf("cvc-") > -1) {
						Exception ex = new Exception(erros);
						ex.initCause(ixmle.getCause());
						throw ex;
					} else {
						throw ixmle;
					}
				} catch (SanNFeException snfeex) {
					throw snfeex;
				} catch (Exception e1) {
					throw e1;
				}
					
		} catch (Exception e1) {
			// This rolls back only the transaction that is current. After the commit above, only
			// the printing work is undone.
			if (tx != null) {
				tx.rollback();
			}
			throw e1;
		} finally {
			// Muito importante
			JapeSession.getCurrentSession().cleanContextTransaction();
			JapeSession.close(hnd);			
		}
		
		// Envio do XML por e-mail das notas autorizadas
		try {
			// Emails run in a separate session after the status commit, and only for notes with
			// STATUSNFE "A". Each note has its own transaction, so one failure only adds a
			// warning.
			hnd = JapeSession.open();
	
			Iterator<?> ite = informacoesLoteNfe.getNotasPorChaveNfe().entrySet().iterator();
	
			while (ite.hasNext()) {
				Map.Entry<?, ?> entry = (Map.Entry<?, ?>) ite.next();
				final	BigDecimal nuNota = (BigDecimal) entry.getValue();
							
				DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
				if ("A".equals(cabVO.asString("STATUSNFE")) && nuNota != null) {
					try {
						hnd.execWithTX(new JapeSession.TXBlock() {
							public void doWithTx()throws Exception {
								enviarEmailXMLNota(nuNota);		
							}
						});
					} catch (Exception e) {
						relatorioServicosNfe.addAviso(nuNota, e.getMessage());
						final IllegalStateException error = new IllegalStateException("Erro ao tentar enviar o XML da nota \"" + nuNota + "\" por e-mail. ", e);
						error.printStackTrace();
					}
				}
			}

		} finally {
			JapeSession.close(hnd);
		}

	}
	
	/**
	 * Envia email com XML da nota em anexo
	 */
	public void enviarEmailXMLNota() throws Exception {
		if (informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()) {
			return;
		}
		
		JapeSession.SessionHandle hnd = null;
		Transaction tx = null;
		
		try {
			hnd = JapeSession.open();
			tx = hnd.beginTransaction();		
	
			for (Iterator<?> ite = informacoesLoteNfe.getLisNotasSelecionadas().iterator(); ite.hasNext();) {
				BigDecimal nuNota = (BigDecimal) ite.next();
				
				enviarEmailXMLNota(nuNota);
			}
			
			// All emails share one transaction, so a failure for any note rolls back the whole
			// loop.
			tx.commit();
		} catch (Exception e) {
			if (tx != null) {
				tx.rollback();
			}
			throw e;
		} finally {
			// Muito importante
			JapeSession.getCurrentSession().cleanContextTransaction();
			
			JapeSession.close(hnd);
		}
	}
}
