package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.VOProperty;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProcessamentoRetornoHelper {

    private void executaStoredProcedure(final BigDecimal codLayout, final Ocorrencia ocorrencia) throws Exception {
    	if (codLayout != null) {
    		if (this.mapCallableStatement.containsKey(codLayout)) {
    			if (this.mapParametrosCallableStatement.get(codLayout).size() > 0) {
    				JapeSession.SessionHandle hnd = null;
    				final FinalWrapper<String> tituloInfo = new FinalWrapper<>();
    				try {
    					hnd = JapeSession.open();
    					hnd.execWithTX(new JapeSession.TXBlock() {
    						public void doWithTx() throws Exception {				
    							JdbcWrapper j = null;
    							CallableStatement callStpSetIgnoreOcorrBaixa = null; 
    							try {
    					    		j = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
    					    		j.openSession();
    					    		
    					    		// The ignore flag is set to "S" on the same connection before
    					    		// the layout procedure runs. The finally block sets it back to
    					    		// "N", so that reset must stay there whatever the call does.
    					    		callStpSetIgnoreOcorrBaixa = j.getConnection().prepareCall("{call STP_SET_IGNORE_OCORR_BAIXA(?)}");
    					    		callStpSetIgnoreOcorrBaixa.setString(1, "S");
    					    		callStpSetIgnoreOcorrBaixa.execute();
    					    		
    					    		String proc = mapCallableStatement.get(codLayout);
    								CallableStatement cstmt = j.getConnection().prepareCall(proc);
    								
    								int parameterIndex = 1;	
    								
        							BigDecimal nuFin = null;
        							String nossoNum = null;
        							String pValue;
        							Map<String, String> parametrosProcedure = new HashMap<String, String>();
        							// Values are bound by position in the order the placeholders
        							// appeared in SP_CHAMADA. Every value is passed as a string,
        							// and a name missing from mapDeCampos binds null.
        							Iterator<String> ite = mapParametrosCallableStatement.get(codLayout).iterator();
        							while (ite.hasNext()) {
        								String parametro = ite.next();        								

										if ("NOSSONUMERO".equals(parametro)) {
        									nossoNum = mapDeCampos.get(parametro);
        								}
										
        								if ("NUFIN".equals(parametro)) {
        									String sNufin = mapDeCampos.get(parametro);
        									if (sNufin != null) {							
        										try {
        											// Non-digits are stripped before parsing, so
        											// "00.123-4" gives 1234. If nothing numeric is left,
        											// nuFin stays null.
        											nuFin = new BigDecimal(sNufin.replaceAll("[^0-9]", ""));   										
        										} catch (Exception e) { }
        									}
        								}
        								
        								pValue = mapDeCampos.get(parametro);
        								cstmt.setString(parameterIndex, pValue);
        								parametrosProcedure.put(parametro, pValue);
            							parameterIndex++;
        							}        							
        							
        							// parametrosProcedure is a HashMap, so this summary is not in
        							// binding order. A repeated placeholder appears once, with its
        							// last value.
        							StringBuffer bufTituloInfo = new StringBuffer();
        							Iterator iter = parametrosProcedure.entrySet().iterator();
        							while (iter.hasNext()) {
        								Map.Entry entry = (Map.Entry) iter.next();
        								String parametro = (String) entry.getKey();
        								String valor = (String) entry.getValue();
        								if (bufTituloInfo.length()>0) {
        									bufTituloInfo.append("; ");
        								}
        								bufTituloInfo.append(parametro + ": " + valor);
        							}        							
        							// Kept outside the transaction block so the outer catch can
        							// put the parameter values ahead of the error message.
        							tituloInfo.setWrapperReference(bufTituloInfo.toString());        							        							
        							
        							// Counted before execute, so failing calls are included.
        							qtdProcCall++;
        							cstmt.execute();
        							cstmt.close();
        							
    								nossoNum = StringUtils.getEmptyAsNull(nossoNum);
    								
        							// Without NUFIN or NOSSONUMERO there is no title to check, so
        							// the ocorrencia is only logged as processed.
        							if (nuFin == null && nossoNum == null) {									
    									logEntryList.add(new LogEntry(40).oco(ocorrencia).msg("Processado pela procedure: " + proc + " com parâmetros e valores: " + bufTituloInfo.toString()));
    								} else {
    									// The bank code stays -1 unless
    									// usarBancoJuntoComNossoNumero is set and BANCO holds a
    									// parseable value.
    									BigDecimal codBco = BigDecimal.valueOf(-1);
    									if (usarBancoJuntoComNossoNumero) {
    										try {
    											codBco = StringUtils.getEmptyAsNull(mapDeCampos.get("BANCO")) == null ? codBco : BigDecimalUtil.valueOf(mapDeCampos.get("BANCO"));
    										} catch (Exception e) { 
    										}
    									}
    									
    									queBaixadoProc.setNamedParameter("PNUFIN", nuFin);
    									queBaixadoProc.setNamedParameter("PNOSSONUM", nossoNum);
    									queBaixadoProc.setNamedParameter("PCODBCO", codBco);
    									ResultSet rs = queBaixadoProc.executeQuery();
    									if (rs.next()) {
    										rs.getInt("QTDGERAL");
    										int qtdBaixados = rs.getInt("QTDBAIXADOS");	
    										// A title counted as settled logs code 16 with its
    										// keys; otherwise code 40.
    										if (qtdBaixados > 0) {
    											logEntryList.add(new LogEntry(16).oco(ocorrencia).msg(bufTituloInfo.toString() + " (Baixado pela procedure: " + proc + ")").nufin(nuFin).nossoNum(nossoNum));	
    										} else {
    											logEntryList.add(new LogEntry(40).oco(ocorrencia).msg(bufTituloInfo.toString() + " (Processado pela procedure: " + proc + ")"));
    										}										
    									}
    									rs.close();																														
    								}	
        							
									// In preview mode the transaction is rolled back
									if (isPrevia) {
										throw (JapeSession.CanceledTransactionException) SKError.registry(TSLevel.ERROR, "CORE_E04115", new JapeSession.CanceledTransactionException());
									}

    							} finally {
    								// The flag reset runs even when the procedure throws. Its own
    								// errors are ignored so that closeSession always runs.
    								try {
    					    			if (callStpSetIgnoreOcorrBaixa != null) {
    					    				callStpSetIgnoreOcorrBaixa.setString(1, "N");
    					    				callStpSetIgnoreOcorrBaixa.execute();
    					    				callStpSetIgnoreOcorrBaixa.close();
    					    			}    			    			
    			    				} catch (Exception e) { }
    								JdbcWrapper.closeSession(j);
    							}
    						}
    					});
    				} catch (Exception e) {
    					StringBuffer buf = new StringBuffer();
    					if (tituloInfo.getWrapperReference() != null) {
    						buf.append((String)tituloInfo.getWrapperReference());
    						buf.append("\n");
    					}
    					buf.append(e.getMessage());
    					logEntryList.add(new LogEntry(36).oco(ocorrencia).msg(buf.toString()));								
    				} finally {
    					JapeSession.close(hnd);
    				}
    			} else {	
    				// A cached call with no parameters is never executed.
    				logEntryList.add(new LogEntry(28).oco(ocorrencia).msg("Nenhum parâmetro foi encontrado !"));
    			}			
    		} else {
    			DynamicVO retorno = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("RetornoMovimentoBancario", new Object[] {codLayout});
    			StringBuffer storeProcedure = new StringBuffer(StringUtils.getNullAsEmpty(retorno.asString("SP_CHAMADA")));
    			if (StringUtils.getEmptyAsNull(storeProcedure.toString()) != null) {
    				Collection<String> parametros = new ArrayList<String>();
    				// Requires at least one "&" in SP_CHAMADA. "STP_X &NUFIN, &NOSSONUMERO"
    				// becomes "{call STP_X (&NUFIN, &NOSSONUMERO)}", and after the loop below it
    				// becomes "{call STP_X (?, ?)}". The "(" goes before the first "&", found
    				// after "{call " is prepended.
    				storeProcedure.insert(0, "{call ").insert(storeProcedure.indexOf("&"), "(").append(")}");
    				// Each &NAME placeholder becomes a "?" bound to the layout variable NAME
    				Matcher m = Pattern.compile("&\\b\\w+\\b", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL).matcher(storeProcedure);
    				while(m.find()){
    					String pName = m.group();
    					// Upper-cased to match mapDeCampos keys, which criaVariaveis stores
    					// trimmed and upper-cased.
    					pName = pName.substring(1).toUpperCase();
    					parametros.add(pName);
    					// A missing variable is only logged. The call is still cached and run
    					// below.
    					if (!this.mapDeCampos.containsKey(pName)){
    						String msg = "Parâmetros da stored procedure não conferem com as variáveis disponíveis para este Layout. Variável não encontrada = " + pName + ".";
    						logEntryList.add(new LogEntry(29).oco(ocorrencia).msg(msg));
    					}
    					// Each match is replaced and the matcher is reset to rescan the edited
    					// buffer. Every pass takes the first remaining placeholder, so names are
    					// collected in left-to-right binding order.
    					storeProcedure.replace(m.start(), m.end(), "?");
    					m.reset();
    				}
    				this.mapParametrosCallableStatement.put(codLayout, parametros);
    				this.mapCallableStatement.put(codLayout, storeProcedure.toString());
    				// The cache is now filled, so this recursion takes the first branch and runs
    				// the procedure.
    				executaStoredProcedure(codLayout, ocorrencia);
            	} else {
            		// A layout without SP_CHAMADA is handled by processarOcorrencias instead.
            		processarOcorrencias();
            	}            						
            }   
    	}
    }

	/**
	 * Holds the rows of a statement file in memory. persistir writes one ImportacaoExtratoBancario
	 * header and one ExtratoBancario per row in a single transaction.
	 */
	private class ArquivoConciliacaoExtratoBancario {
					
		private EntityFacade dwfEntityFacade;
		private String hashArquivo;
		private String nomeArquivo;
		private Collection<Map<String, String>> linhas;
		private BigDecimal numeroImportacao;
		
		public ArquivoConciliacaoExtratoBancario(EntityFacade dwfEntityFacade, String nomeArquivo, String hashArquivo) {
			super();
			this.dwfEntityFacade = dwfEntityFacade;
			this.linhas = new ArrayList<Map<String, String>>();
			this.hashArquivo = hashArquivo;
			this.nomeArquivo = nomeArquivo;
		}
		
		
		public void adicionarLinha(Map<String, String> linha) throws Exception {
			this.linhas.add(linha);
		}
		
		@SuppressWarnings("unused")
		private void persistir() throws Exception {
			JapeSession.SessionHandle hnd = null;
			try {
				hnd = JapeSession.open();
				hnd.execWithTX(new JapeSession.TXBlock() {
					public void doWithTx() throws Exception {
						// An empty file fails before any record is created.
						if (linhas.size()==0) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04116", new Exception("Não foi possível processar o arquivo, talvez o mesmo não seja compatível com o layout ou não é um arquivo de retorno bancário."));
						}
						DynamicVO registroImportacaoArquivoExtratoBancarioVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ImportacaoExtratoBancario");
						registroImportacaoArquivoExtratoBancarioVO.setProperty("DTIMPORT", TimeUtils.clearTime(TimeUtils.getNow()));
						registroImportacaoArquivoExtratoBancarioVO.setProperty("NOMEARQ", nomeArquivo);
						registroImportacaoArquivoExtratoBancarioVO.setProperty("HASH_ARQUIVO", hashArquivo);						
						
						PersistentLocalEntity registroImportacaoArquivoExtratoBancario = dwfEntityFacade.createEntity("ImportacaoExtratoBancario", (EntityVO) registroImportacaoArquivoExtratoBancarioVO);
						// Re-read after creation to get the generated NUIMPORT that every row
						// references.
						registroImportacaoArquivoExtratoBancarioVO = (DynamicVO) registroImportacaoArquivoExtratoBancario.getValueObject();
						
						EntityDAO dao = dwfEntityFacade.getDAOInstance("ExtratoBancario");
						numeroImportacao = registroImportacaoArquivoExtratoBancarioVO.asBigDecimal("NUIMPORT");
						
						for (Map<String, String> linha : linhas) {
							DynamicVO extratoBancarioVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ExtratoBancario");
							// Only entity properties present as keys in the row are set, and other
							// keys are ignored. DTLANC goes through getDtLanc, and the rest are
							// converted by field type.
							Iterator ite = extratoBancarioVO.iterator();
							while (ite.hasNext()) {
								VOProperty prop = (VOProperty)ite.next();
								String propName = prop.getName();
								if (linha.containsKey(propName)) {
									String propValue = linha.get(propName);
									if ("DTLANC".equals(propName)) {
										extratoBancarioVO.setProperty(propName, getDtLanc(propValue));
									} else {
										extratoBancarioVO.setProperty(propName, dao.getFieldTypedValue(propValue, propName));
									}									
								}
							}

							BigDecimal codCat = extratoBancarioVO.asBigDecimal("CODCATEG");
							// RECDESP comes from the first category matching the account and EDI
							// code. With none, the default is kept.
							if (codConta != null && codCat != null) {
								FinderWrapper finderWrapper = new FinderWrapper("CategoriaLancamentoExtrato", "this.CODCTABCOINT = ? AND this.CODIGOEDI = ?", new Object[] {codConta, codCat});
								Collection<DynamicVO> registros = dwfEntityFacade.findByDynamicFinderAsVO(finderWrapper);
								if (!registros.isEmpty()) {
									DynamicVO categoriaLcto = (DynamicVO) registros.iterator().next();
									extratoBancarioVO.setProperty("RECDESP", categoriaLcto.asBigDecimal("TIPOLANC"));
								}
							}

							extratoBancarioVO.setProperty("NUIMPORT", numeroImportacao);
							dwfEntityFacade.createEntity("ExtratoBancario", (EntityVO) extratoBancarioVO);
						}						
					}
				});
			} finally {
				JapeSession.close(hnd);
			}
		}


	}
		
	private Collection<LogEntry> logEntryList;
	private Map<String, String> mapDeCampos;
	private String paramStrCodRegTrans;
	private String segmentos;
	private String nomeArquivo;
	private boolean isFebraban;
	private boolean isPrevia;
	private boolean usarBancoJuntoComNossoNumero;
	private BigDecimal codLayoutInformadoUsuario; 
	private BigDecimal[] listaSegmentos;
	private EntityFacade dwfEntityFacade;
	private int totalSegmentos;
	private NativeSql queLayout;
	private NativeSql queBaixadoProc;
	private Map<BigDecimal, String> mapCallableStatement;
	private Map<BigDecimal, Collection<String>> mapParametrosCallableStatement;
	private BigDecimal codConta;
	private int qtdProcCall;
	
	@Deprecated
	private void enviarErrosPorEmail() throws Exception {    	    	    	
    }
    
    /**
     * With identifiers, this reloads the segments of the identifier's parent but returns the
     * layout code chosen by the user. Otherwise it returns CODPAI of the matching layout, or null
     * when none matches.
     */
    private BigDecimal mudaSegmento(String linha) throws Exception {
    	BigDecimal result = null;
    	if (temIdentificadores()) {
    		Identificador identificador = getIdentificador(linha);
    		if (identificador != null) {
    			result = identificador.getCodigoPai();
    			mudaSegmento(result);
    		}
    		result = codLayoutInformadoUsuario; 
    	} else {
    		String segmento = getSegmento(linha, isFebraban);    		
    		Collection<?> retorno = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("RetornoMovimentoBancario", "this.CODIGO = ? AND this.TITULO LIKE ?", new Object[] { codLayoutInformadoUsuario, segmento}));
    		if (!retorno.isEmpty()) {
    			result = ((DynamicVO)retorno.iterator().next()).asBigDecimal("CODPAI");
    			mudaSegmento(result);
    		}
    	}    	
    	return result;    	
    }
    
    private int getIndiceSegmento(String linha) {
    	int result = -1;
		if (temIdentificadores()) {
    		Identificador identificador = getIdentificador(linha);
    		if (identificador != null) {
    			// Only the first 10 slots are searched. Null slots compare as zero.
    			for (int i=0; i<10; i++) {
        			if (BigDecimalUtil.getValueOrZero(listaSegmentos[i]).intValue() == identificador.getCodigo().intValue()) {
        				result = i;
        				break;   				
        			}
        		}
    		}
    	} else {
    		// Character offset of the segment code within segmentos, for example "#3B" in "#3A#3B"
    		// gives 3.
    		result = (StringUtils.getNullAsEmpty(segmentos).indexOf(getSegmento(linha, isFebraban)) + 0);
    		result = Math.abs(result);
    	}
    	return result;    	
    }    
    
    private String getSegmento(String linha, boolean isFebraban) {
    	String result = "";
		if (isFebraban) {
    		result = "#3" + StringUtils.copy(linha, 14, 1);
    	} else {
    		result = paramStrCodRegTrans;
    	}
		return result;
    }

    @SuppressWarnings({ "unused", "unchecked" })
	private void mudaSegmento(BigDecimal codPai) throws Exception {    	   
    	for (int i=0; i<10; i++) {
    		listaSegmentos[i] = null;
    	}
    	segmentos = "";
    	totalSegmentos = 0;    	
    	FinderWrapper finder = new FinderWrapper("RetornoMovimentoBancario", "this.CODPAI = ? AND this.ATIVO = 'S'", new Object[] {codPai});
		finder.setOrderBy("this.CODIGO");
		Collection<?> retornoPai = dwfEntityFacade.findByDynamicFinderAsVO(finder);
    	
    	int indice = 0;    	
    	DynamicVO retorno;    
    	for (Iterator<?> ite=retornoPai.iterator(); ite.hasNext();) {
    		retorno = (DynamicVO)ite.next();
    		listaSegmentos[indice] = retorno.asBigDecimal("CODIGO");
    		criaVariaveis(listaSegmentos[indice]);
    		if (!temIdentificadores()) {
    			// The first three characters of each TITULO are appended, so segmentos is a run of
    			// 3-character codes.
    			segmentos = segmentos + StringUtils.copy(retorno.asString("TITULO"), 1, 3);    			
    		}
    		indice++;
    	}    	
    	limpaVariaveis();    	
    	totalSegmentos = indice;   	
    } 
    
    private void criaVariaveis(BigDecimal codLayout) throws Exception {
    	queLayout.setNamedParameter("CODIGO", codLayout);
		java.sql.ResultSet rs = queLayout.executeQuery();
    	while (rs.next()) {
    		// The first definition of a name wins. New variables start as "0".
    		if (!mapDeCampos.containsKey(StringUtils.trim(rs.getString("NOME")).toUpperCase())) {
    			mapDeCampos.put(StringUtils.trim(rs.getString("NOME")).toUpperCase(), "0");
    		}
    	}
    }

}
