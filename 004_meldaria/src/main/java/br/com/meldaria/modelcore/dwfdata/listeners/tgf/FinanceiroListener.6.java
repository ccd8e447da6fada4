package br.com.meldaria.modelcore.dwfdata.listeners.tgf;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import org.jdom.Element;

public class FinanceiroListener extends PersistenceEventAdapter {

	private void setValorDesdobramento(DynamicVO vo, boolean baixando, ModifingFields modifingFields) throws Exception {
		boolean processaFatCartaoCredito = JapeSession.getPropertyAsBoolean("processa.fatura.cartao.credito", Boolean.FALSE);
		
		if(vo.getProperty("VLRDESDOB") == null) {
			return;
		}
		
		boolean vlrDesdobWasModified = modifingFields == null || modifingFields.isModifing("VLRDESDOB");
		// A null modifingFields counts as a change to VLRDESDOB, so the rounded value is written
		// back whenever no field set is given.
		BigDecimal roundedVlrDesdob = BigDecimalUtil.getRounded(vo.asBigDecimal("VLRDESDOB"), 2);
		
		// With the credit-card invoice session property on, a changed value that rounds to zero is
		// stored and accepted without the write-off zero checks below.
		if(processaFatCartaoCredito && roundedVlrDesdob.doubleValue() == 0 && vlrDesdobWasModified) {
			
			vo.setProperty("VLRDESDOB", roundedVlrDesdob);
			return;
			
		} else if(baixando) {// Estah sendo baixado
			// When the record is being written off, a zero value is rejected unless this parameter
			// allows it.
			boolean paramAceitaValorBaixaIgualZero = MGECoreParameter.getParameterAsBoolean("mgefin.aceita.valor.baixa.igual.zero");

			if(!paramAceitaValorBaixaIgualZero) {
				//Desdobramento de vlr zero e vlrbaixa zero -> throw exception
				//Desdobramento de vlr zero e vlrbaixa não zero -> ok baixar
				if(roundedVlrDesdob.doubleValue() == 0 &&
						(vo.asBigDecimal("VLRBAIXA") == null || vo.asBigDecimal("VLRBAIXA").doubleValue() == 0)) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E02398", new IllegalArgumentException("Erro interno: O valor do desdobramento não pode ser zero."));
				}
				
				//Desdobramento de vlr zero e vlrAliberar zero -> throw exception
				//Desdobramento de vlr zero e vlrAliberar não zero -> ok baixar
				if(roundedVlrDesdob.doubleValue() == 0 && vo.asDouble("VLRALIBERAR") == 0) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E02398", new IllegalArgumentException("Erro interno: O valor do desdobramento não pode ser zero."));
				}			
			}
			
		}

		// The value is replaced only when the field is being changed, so an unchanged stored value
		// keeps its own precision.
		if(vlrDesdobWasModified) {
			vo.setProperty("VLRDESDOB", roundedVlrDesdob);			
		}
	}

	/**
	 * Looks for another TGFFIN record with the same NUMNOTA under the TOP's VALNUM rule. An "N" or
	 * empty VALNUM skips the check entirely.
	 */
	private void validaNumero(DynamicVO finVO, DynamicVO topVO, JdbcWrapper jdbc) throws Exception {
		String valNum = topVO.asString("VALNUM");
		if(!"N".equals(valNum) && !StringUtils.isEmpty(valNum)) {
			NativeSql queValNum = new NativeSql(jdbc);
			queValNum.appendSql(" SELECT DHMOV FROM TGFFIN ");
			queValNum.appendSql(" WHERE NUMNOTA = :NUMNOTA ");
			queValNum.setNamedParameter("NUMNOTA",finVO.asBigDecimalOrZero("NUMNOTA"));
			// Excludes the record itself so an update does not match its own row. Without a NUFIN,
			// every match counts.
			if(!BigDecimalUtil.isEmpty(finVO.asBigDecimal("NUFIN"))) {
				queValNum.appendSql(" AND NUFIN <> :NUFIN ");
				queValNum.setNamedParameter("NUFIN",finVO.asBigDecimal("NUFIN"));
			}
			// With VALNUM "5" the number is checked across all partners, not only the record's
			// CODPARC.
			if(!"5".equals(valNum)) {
				queValNum.appendSql(" AND CODPARC =  :CODPARC");
				queValNum.setNamedParameter("CODPARC",finVO.asBigDecimalOrZero("CODPARC"));
			}
			if("E,3,S,1".indexOf(valNum) != -1) {
				// An empty series is matched with IS NULL, because an equality test never matches
				// NULL in SQL.
				if(StringUtils.isEmpty(finVO.asString("SERIENOTA"))) {
					queValNum.appendSql(" AND SERIENOTA IS NULL ");
				} else {				
					queValNum.appendSql(" AND SERIENOTA = :SERIENOTA ");
					queValNum.setNamedParameter("SERIENOTA",finVO.asString("SERIENOTA"));
				}
			}
			// Same NULL handling as the series: an empty DESDOBRAMENTO only matches rows with no
			// DESDOBRAMENTO.
			if(StringUtils.isEmpty(finVO.asString("DESDOBRAMENTO"))) {
				queValNum.appendSql(" AND DESDOBRAMENTO IS NULL ");
			} else {
				queValNum.appendSql(" AND DESDOBRAMENTO = :DESDOBRAMENTO ");
				queValNum.setNamedParameter("DESDOBRAMENTO",finVO.asString("DESDOBRAMENTO"));
			}
			
			if(!BigDecimalUtil.isEmpty(finVO.asBigDecimal("CODEMP"))) {
				queValNum.appendSql(" AND CODEMP = :CODEMP ");
				queValNum.setNamedParameter("CODEMP",finVO.asBigDecimal("CODEMP"));
			}

			// Only the first matching row is examined, and only if its DHMOV is not null.
			ResultSet rset = queValNum.executeQuery();
			if (rset.next()) {
				if (rset.getTimestamp("DHMOV")!=null) {

					String msg = "Já existe um lançamento com este número no dia "+TimeUtils.formataDDMMYY(rset.getTimestamp("DHMOV"));

					// VALNUM 1 to 4 block the save. Any other value only sends a warning event to
					// the client and lets the save go on.
					if("1-2-3-4".indexOf(valNum)>-1){
						throw SKError.registry(TSLevel.ERROR, "CORE_E02399", new IllegalStateException(msg));
					} else {
						Element response = new Element("response");
			            XMLUtils.setAttibuteValue(response, "mensagem", msg);
						ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgefin.avisa.validacao.numero.financeiro", response);
					}
				}
			}
		}
	}
	
	/**
	 * Runs only for records with a non-zero CODTIPOPER whose ORIGEM is E or F, and only when that
	 * TOP is found.
	 */
	private void validaChaveCte(DynamicVO vo, boolean modificandoChaveCteRef, JdbcWrapper jdbc) throws Exception {
		BigDecimal codTipOper = vo.asBigDecimalOrZero("CODTIPOPER");
		String chaveCTE = StringUtils.getEmptyAsNull(vo.asString("CHAVECTE"));
		String chaveCTERef = StringUtils.getEmptyAsNull(vo.asString("CHAVECTEREF"));
		
		if((codTipOper.intValue() != 0) && 
			(vo.asString("ORIGEM") != null && "E-F".indexOf(vo.asString("ORIGEM")) >= 0)) {
			
			Collection<DynamicVO> topsVo = (EntityFacadeFactory.getDWFFacade()
					.findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", codTipOper)));
			
			if(!topsVo.isEmpty()) {
				DynamicVO topVo = topsVo.iterator().next();
				
				if(topVo.asBigDecimalOrZero("CODMODDOC").intValue() == 57 || 
				   topVo.asBigDecimalOrZero("CODMODDOC").intValue() == 67 || 
				   topVo.asBigDecimalOrZero("CODMODDOC").intValue() == 63) { 
					
					// For models 57, 67 and 63 with TIPMOV "I", a missing CT-e key is an error
					// only when the company's TGFEFR generates D100 entry records.
					if("I".equals(topVo.asString("TIPMOV"))) {
						if(chaveCTE == null) {
							NativeSql query = new NativeSql(jdbc);
							query.appendSql("SELECT 1 ");
							query.appendSql("FROM TGFEFR " );
							query.appendSql("WHERE CODEMP = :CODEMP ");
							query.appendSql("AND BLOCO = 'D' ");
							query.appendSql("AND REGISTRO = 'D100' ");
							query.appendSql("AND GERARREGISTRO = 'S' ");
							query.appendSql("AND GERARENTRADA = 'S'");
							query.setNamedParameter("CODEMP", vo.asBigDecimal("CODEMP"));
						
							ResultSet rset = null;
							try {
								rset = query.executeQuery();
								if(rset.next()) {
									throw SKError.registry(TSLevel.ERROR, "CORE_E02402", new IllegalArgumentException("Modelo 57, 63 e 67 exigem que se informe a Chave CT-e com 44 caracteres."));
								}
							} finally {
								JdbcUtils.closeResultSet(rset);
							}
						}
					}
					
				} else {
					// During cheque return processing, the other models may keep CT-e keys.
					boolean ehDevolucaoCheque = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgefin.model.services.devolucao.cheques", Boolean.FALSE);
					
					if(!ehDevolucaoCheque) {
					
						if (chaveCTE != null) {
							throw SKError.registry(TSLevel.ERROR,"CORE_E02400", new IllegalArgumentException("Não pode informar Chave CT-e para \"Modelo do Documento\" diferente de 57 ou 67."));
						}
					
						if (chaveCTERef != null) {
							throw SKError.registry(TSLevel.ERROR,"CORE_E02401", new IllegalArgumentException("Não pode informar Chave CT-e de Referência para \"Modelo do Documento\" diferente de 57 ou 67."));
						}
						
					}
					
				}
				
				// This length rule applies to every model. A key that is present must have at
				// least 44 characters.
				if(chaveCTE != null && chaveCTE.length() < 44) {
					throw SKError.registry(TSLevel.ERROR,"CORE_E02403", new IllegalArgumentException("O valor informado no campo Chave CT-e não deve ser inferior a 44 caracteres."));
				}
				
				// The reference key length is checked only when that field is being changed, so an
				// existing short value survives unrelated updates.
				if(modificandoChaveCteRef && chaveCTERef != null && chaveCTERef.length() < 44) {
					throw SKError.registry(TSLevel.ERROR,"CORE_E02404", new IllegalArgumentException("O valor informado no campo Chave CT-e de Referência não deve ser inferior a 44 caracteres."));
				}
			}
		}
		
    }
	
	/**
	 * True for a duplicate with DESDOBDUPL "F" and ORIGEM "F", or for ORIGEM "E" with NUNOTA zero.
	 */
	private boolean ehFrete(DynamicVO vo) throws Exception {
		if("F".equals(vo.asString("DESDOBDUPL")) && "F".equals(vo.asString("ORIGEM"))) {
			return true;
		} else if("E".equals(vo.asString("ORIGEM")) && vo.asInt("NUNOTA") == 0) {
			return true;	
		} else { 
			return false;
		}
	}
	
	/**
	 * Skipped when the receivables-advance session property is set. Otherwise a linked title
	 * passes only if it is the advance's NUFINTITORI and STATUSANT is neither "N" nor "A".
	 */
	private void validarAntecipacao(DynamicVO finVO) throws Exception {
    	boolean origem =  (Boolean) JapeSession.getProperty("mgefin.antecipacao.recebiveis", Boolean.FALSE);
		
		if(origem == false && finVO.asBigDecimal("NUANTBANC") != null) {
			DynamicVO antecipacao = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("AntecipacaoRecebiveis", new Object[] {finVO.asBigDecimal("NUANTBANC")});
			
			if(finVO.asBigDecimalOrZero("NUFIN").compareTo(antecipacao.asBigDecimalOrZero("NUFINTITORI")) != 0) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E02407", new Exception("Não é possível efetuar essa operação com títulos Antecipados."));
			}
			
			if("N".equals(antecipacao.asString("STATUSANT"))) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E02407", new Exception("Não é possível efetuar essa operação porque esse título já foi Antecipado e não pago."));
			}
			
			if("A".equals(antecipacao.asString("STATUSANT"))) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E02407", new Exception("Não é possível efetuar essa operação com títulos Antecipados."));
			}
		}
	}
	
	private void validaNatureza(DynamicVO vo) throws Exception {
    	validaCentroResultadoNatureza(vo, "CODNAT", (Boolean) MGECoreParameter.getParameter("fin.exige.natureza.financeiro"));
	}
	
	private void validaCentroResultado(DynamicVO vo) throws Exception {
		validaCentroResultadoNatureza(vo, "CODCENCUS", (Boolean) MGECoreParameter.getParameter("fin.exige.centroresultado.financeiro"));
	}
	
	/**
	 * A zero value fails when the parameter is on. For ORIGEM "E" with a non-empty exemption list,
	 * the check fails only when the note's TIPMOV is found and not in the list.
	 */
	private void validaCentroResultadoNatureza(DynamicVO vo, String campo, boolean parametro) throws Exception {
		if (parametro) {
            if (vo.asInt(campo)==0) {
                String tipMovsSemValidacao = MGECoreParameter.getParameterAsString("fin.lista.tipmov.sem.validacao.natureza.centro.resultado");
                String msgErro = String.format("Erro no financeiro. O %s deve ser informado. O parâmetro '%s' está ligado.", ("CODCENCUS".equals(campo)) ? "Centro de Resultado" : "Natureza", ("CODCENCUS".equals(campo)) ? "EXIGCRCFR" : "EXIGNATCFR");
                if (StringUtils.isNotEmpty(tipMovsSemValidacao) && "E".equals(vo.asString("ORIGEM"))) {
                    String tipMov = NativeSql.getString("TIPMOV", "TGFCAB", "NUNOTA = ?", vo.asBigDecimal("NUNOTA"));
                    if (StringUtils.isNotEmpty(tipMov) && tipMovsSemValidacao.indexOf(tipMov) == -1) {
                        throw SKError.registry(TSLevel.ERROR, "CORE_E07910", new Exception(msgErro));
                    }
                } else {
                    throw SKError.registry(TSLevel.ERROR, "CORE_E07910", new Exception(msgErro));
                }
            }
        }
	}
	
	/**
	 * A contact that cannot be loaded for the record's partner is cleared instead of failing the
	 * save.
	 */
	private void validaContato(DynamicVO finVO) throws Exception {
		
		if(finVO.asBigDecimal("CODCONTATO") != null) {
			try {
				EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Contato", new Object[]{finVO.asBigDecimalOrZero("CODPARC"), finVO.asBigDecimalOrZero("CODCONTATO")});
			}catch(Exception e) {
				finVO.setProperty("CODCONTATO",null);
			}
		}
	}
	
	/**
	 * A blank HISTORICO becomes null. On event type 4, the modified fields are marked for
	 * re-evaluation.
	 */
	private void ajustaHistoricoVazio(PersistenceEvent event) {
		DynamicVO vo = (DynamicVO) event.getVo();
		String historico = vo.asString("HISTORICO");
		if(historico != null && "".equals(historico.trim())) {
			vo.setProperty("HISTORICO", null);
			if(event.getType() == 4) {
				event.getModifingFields().setReavaliate(true);
			}
		}
	}

}
