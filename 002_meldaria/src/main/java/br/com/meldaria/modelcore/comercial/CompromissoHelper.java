/*
 * Turns expense provisions that match a goal/budget forecast into real financial records, and
 * reverses that conversion. faturar handles each provision in its own transaction: it validates
 * the provision, settles it, zeroes its TGMTRA commitment rows, creates a real record copied from
 * it, and then inserts a TGMLPR row that links the two. estornar uses that link to delete the real
 * record, reopen the provision and, on request, delete it too. getPrevisaoOrcamentaria matches a
 * record against the goal configurations; validation, the info element and the change check all
 * rely on it. Outcomes are collected per NUFIN in ResumoEstornoFaturamento.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.financeiro.util.FinanceiroUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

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
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Element;

public class CompromissoHelper {

	/**
	 * Only static members are used, so the class is never instantiated.
	 */
	private CompromissoHelper(){}

	/**
	 * Opens one session and runs one transaction per provision. Messages go into the returned
	 * summary, keyed by the provision's NUFIN.
	 */
	public static ResumoEstornoFaturamento faturar(final FaturamentoParams params) throws Exception{
		JapeSession.SessionHandle hnd = null;

		try {
			// Inicia uma nova sessão; cada provisão é faturada em sua própria transação
			hnd = JapeSession.open();
			
			// These flags are set once for the whole session, before any transaction starts. They
			// stay set until the session is closed in the finally block, so every provision in
			// this call sees them.
			JapeSession.putProperty("validacao.metas.modo.financeiro", true);
			JapeSession.putProperty("solicitacao.liberacao.orcamento.confirmada", true);
			
			final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			final ResumoEstornoFaturamento resumo = new ResumoEstornoFaturamento();
			
			for(final BigDecimal nuFinProvisao : params.provisoes){
				boolean fatura = true;
				// The check does not depend on the provision, so when configuration is missing
				// every provision gets the same error. qtdProvisoesComErro counts each one.
				if(!Metas.temMetas() || !Metas.temNivAprov()){
					fatura = false;
					StringBuffer msg = new StringBuffer();
					msg.append("O financeiro de Nro. único ").append(nuFinProvisao).append(" não foi faturado, pois não existe configuração");
					msg.append(" de meta/orçamento ou nível de aprovação.");
					resumo.addMsgErro(nuFinProvisao, msg.toString());
				}
				if(fatura){
					// The order matters. Validation runs before any write, so a rejected provision
					// changes nothing. The link row is inserted last because it needs the NUFIN of
					// the real record just created.
					hnd.execWithTX(new JapeSession.TXBlock() {
						public void doWithTx() throws Exception {
							JdbcWrapper jdbc = null;
							try{
								// Each transaction gets its own JDBC session, which is closed in
								// the finally block whether the steps succeed or fail.
								jdbc = dwfFacade.getJdbcWrapper();
								jdbc.openSession();
								
								//Valida se a provisão pode ser faturada
								validarProvisao(jdbc, nuFinProvisao);
								
								//Baixa a provisão
								baixarProvisao(jdbc, nuFinProvisao);
								
								//Zera compromisso da provisão
								zerarCompromissoProvisao(jdbc, nuFinProvisao);
								
								//Gera o financeiro real
								DynamicVO finRealVO = gerarFinanceiroReal(params, nuFinProvisao);
								
								//Relaciona provisão com o financeiro real
								registrarLigacaoProvisaoReal(jdbc, nuFinProvisao, finRealVO.asBigDecimal("NUFIN"));
								
								StringBuffer msgSucesso = new StringBuffer();
								msgSucesso.append("O financeiro de Nro. único ").append(nuFinProvisao).append(" foi faturado com sucesso.");
								msgSucesso.append("\nFoi gerada a despesa real de Nro. único ").append(finRealVO.asBigDecimal("NUFIN"));
								// Zero is still counted as a success; only the message text
								// changes.
								if(finRealVO.asDouble("VLRDESDOB") == 0){
									msgSucesso.append(" aguardando liberação orçamentária");
								}
								msgSucesso.append(".");
								resumo.addMsgSucesso(nuFinProvisao, msgSucesso.toString());
							} catch(Exception e){
								// The message is recorded before the cancel exception is thrown,
								// so the summary keeps the reason even though this transaction is
								// abandoned.
								resumo.addMsgErro(nuFinProvisao, e.getMessage());
								throw(JapeSession.CanceledTransactionException)SKError.registry(TSLevel.ERROR, "CORE_E06117", new JapeSession.CanceledTransactionException());
							} finally{
								JdbcWrapper.closeSession(jdbc);
							}
						}
					});
				}
			}
			return resumo;
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * A given NUFIN may be either the provision or the real record, because the link lookup
	 * matches either column. Errors are keyed by the NUFIN that was passed in. Successes are keyed
	 * by the real record's NUFIN.
	 */
	public static ResumoEstornoFaturamento estornar(final EstornoParams params) throws Exception{
		JapeSession.SessionHandle hnd = null;

		try {
			// Inicia uma nova sessão; cada financeiro é estornado em sua própria transação
			hnd = JapeSession.open();
			
			final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			final ResumoEstornoFaturamento resumo = new ResumoEstornoFaturamento();
			for(final BigDecimal nuFin : params.financeiros){
				hnd.execWithTX(new JapeSession.TXBlock() {
					public void doWithTx() throws Exception {
						JdbcWrapper jdbc = null;
						try{
							jdbc = dwfFacade.getJdbcWrapper();
							jdbc.openSession();
							
							LigacaoCompromissoReal ligacao = getLigacaoCompromissoReal(jdbc, nuFin);
							// A record with no TGMLPR row in either column was never produced by
							// faturar, so it is rejected before anything is changed.
							if(!ligacao.temLigacao){
								StringBuffer msg = new StringBuffer("O financeiro de Nro. único ");
								msg.append(nuFin).append(" não foi gerado pelo Faturamento de provisão (Meta/Orçamento).");
								throw(Exception)SKError.registry(TSLevel.ERROR, "CORE_E06118", new Exception(msg.toString()));
							}
							
							//Validações para deixar estornar uma provisão ou um financeiro real de meta/orçamento
							validarFinanceiroReal(jdbc, ligacao.nuFinReal);

							//Remove ligação entre provisão e financeiro real
							excluirLigacaoProvisaoReal(jdbc, ligacao.nuFinProvisao, ligacao.nuFinReal);
							
							//Excluir despesa real
							try{
								// The flag makes validarExclusaoFinanceiroReal skip its check
								// during this deletion only. The finally block resets it to false,
								// not to any earlier value, so later deletions in the session are
								// checked again.
								JapeSession.putProperty("mgefin.estorno.faturamento.provisao.orcamentario", true);
								excluirFinanceiro(ligacao.nuFinReal);
							} finally {
								JapeSession.putProperty("mgefin.estorno.faturamento.provisao.orcamentario", false);
							}
							
							//Realiza o estorno da provisão
							estornarProvisao(jdbc, ligacao.nuFinProvisao);
							
							//Excluir provisão
							if(params.excluirProvisoes){
								// The skip flag is not set for this deletion.
								// validarExclusaoFinanceiroReal only checks records whose PROVISAO
								// is N.
								excluirFinanceiro(ligacao.nuFinProvisao);
							}
							
							StringBuffer msgSucesso = new StringBuffer();
							msgSucesso.append("O financeiro real de Nro. único ").append(ligacao.nuFinReal).append(" foi excluído com sucesso.");
							msgSucesso.append(" A provisão de Nro. único ").append(ligacao.nuFinProvisao).append(" foi estornada");
							if(params.excluirProvisoes){
								msgSucesso.append(" e excluída com sucesso");
							}
							msgSucesso.append(".");
							resumo.addMsgSucesso(ligacao.nuFinReal, msgSucesso.toString());
						} catch(Exception e){
							resumo.addMsgErro(nuFin, e.getMessage());
							throw(JapeSession.CanceledTransactionException)SKError.registry(TSLevel.ERROR, "CORE_E06117", new JapeSession.CanceledTransactionException());
						} finally{
							JdbcWrapper.closeSession(jdbc);
						}
					}
				});
			}
			return resumo;
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * This runs only when the mgefin parameter is on. If the record matches any configuration with
	 * a positive forecast, the change is refused. The date field picked by the configuration's
	 * TIPODATA (DTVENC, DHMOV or DTENTSAI) must be non-null on the VO.
	 */
	public static void validarAlteracaoProvisao(DynamicVO finProvisaoVO) throws Exception{
		if(usaFaturamentoProvisaoOrcamentaria()){
			JdbcWrapper jdbc = null;
			try{
				jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				jdbc.openSession();
				
				Meta meta = getPrevisaoOrcamentaria(jdbc, finProvisaoVO);
				if(meta != null){
					StringBuffer msg = new StringBuffer();
					msg.append("Não é permitido alteração do campo provisão em financeiros com previsão de Meta/Orçamento.");
					msg.append("\nMeta/Orçamento: ").append(meta.codMeta);
					msg.append(", Financeiro: ").append(finProvisaoVO.asBigDecimalOrZero("NUFIN"));
					throw(Exception)SKError.registry(TSLevel.ERROR, "CORE_E06119", new Exception(msg.toString()));
				}
			} finally{
				JdbcWrapper.closeSession(jdbc);
			}
		}
	}
	
	/**
	 * The check applies only to real records (PROVISAO N), only while goals and approval levels
	 * exist, and not while estornar has set the skip flag. The record is refused when TGMLPR links
	 * it as NUFINREAL. getValueOrZero treats a missing result as 0.
	 */
	public static void validarExclusaoFinanceiroReal(DynamicVO finRealVO) throws Exception{
		boolean ignorarValidacao = JapeSession.getPropertyAsBoolean("mgefin.estorno.faturamento.provisao.orcamentario", false);
		if(! ignorarValidacao && usaFaturamentoProvisaoOrcamentaria() && "N".equals(finRealVO.asString("PROVISAO"))){
			if(Metas.temMetas() && Metas.temNivAprov()){
		        BigDecimal count = NativeSql.getBigDecimal("1", "TGMLPR", "NUFINREAL = ?", new Object[]{finRealVO.asBigDecimalOrZero("NUFIN")});
		        if(BigDecimalUtil.getValueOrZero(count).intValue() > 0){
		        	throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E06866", new Exception("Não é permitido excluir financeiro gerado pelo faturamento de provisão de Meta/Orçamento. Realize o estorno do financeiro de Nro. único "+
	        			finRealVO.asBigDecimalOrZero("NUFIN")+"."));
		        }
			}
		}
	}
	
	/**
	 * Builds the defaults shown before billing. Provisions with no forecast are skipped. All
	 * provisions that do match must share one goal. For example, A (goal 5), B (none) and C (goal
	 * 5) pass, with DTVENC and VLRDESDOB taken from A. If C matched goal 7 instead, CORE_E06867 is
	 * thrown.
	 */
	public static Element getInfoFaturamentoProvisao(JdbcWrapper jdbc, InfoParams params) throws Exception{
		Element infoElem = new Element("info");
		
		Map<BigDecimal, Meta> metas = new HashMap();
		Timestamp dtVenc = null;
		BigDecimal vlrDesdob = null;
		NativeSql queTGFFIN = null;
		try{
			String fields = getCamposFinanceiro();
			queTGFFIN = new NativeSql(jdbc);
			// One statement is reused for every provision. cleanParameters clears the previous
			// NUFIN before each new bind.
			queTGFFIN.setReuseStatements(true);
			queTGFFIN.appendSql("SELECT ");
			queTGFFIN.appendSql(fields);
			queTGFFIN.appendSql(" FROM TGFFIN WHERE NUFIN = :NUFIN");
			
			for(BigDecimal nuFinProvisao : params.provisoes){
				queTGFFIN.cleanParameters();
				queTGFFIN.setNamedParameter("NUFIN", nuFinProvisao);
				// A NUFIN with no TGFFIN row leaves the collection empty, and next() then throws
				// NoSuchElementException.
				DynamicVO finProvisaoVO = (DynamicVO) queTGFFIN.asVOCollection("Financeiro", fields).iterator().next();
				
				Meta meta = getPrevisaoOrcamentaria(jdbc, finProvisaoVO);
				if(meta != null){
					// Only the first matching provision sets dtVenc and vlrDesdob. Later
					// provisions with the same goal add nothing.
					if(metas.isEmpty()){
						metas.put(meta.codMeta, meta);
						dtVenc = finProvisaoVO.asTimestamp("DTVENC");
						vlrDesdob = finProvisaoVO.asBigDecimal("VLRDESDOB");
					} else if(!metas.containsKey(meta.codMeta)){
						throw(Exception)SKError.registry(TSLevel.ERROR, "CORE_E06867", new Exception("Financeiros de metas/orçamentos diferentes não podem ser faturados em conjunto."));
					}
				}
			}
		} finally{
			NativeSql.releaseResources(queTGFFIN);
		}
		
		// Both error paths share this buffer, but only one of them can throw.
		StringBuffer msg = new StringBuffer();
		if(metas.isEmpty()){
			msg.append("Não foi encontrado previsão de meta/orçamento para ");
			// Singular or plural wording depends on how many provisions were requested, not on how
			// many matched.
			msg.append(params.provisoes.size() > 1 ? "os financeiros selecionados.":"o financeiro selecionado.");
			throw(Exception)SKError.registry(TSLevel.ERROR, "CORE_E06122", new Exception(msg.toString()));
		}
		
		// The map holds at most one goal here, since a second distinct goal throws earlier.
		Meta meta = metas.values().iterator().next();
		if(meta.topsFinanceiras.isEmpty()){
			msg.append("Não foi encontrado TOP para faturamento ");
			msg.append(params.provisoes.size() > 1 ? "dos financeiros selecionados.":"do financeiro selecionado.");
			msg.append(" Verifique a Configuração da Estrutura de Metas/Orçamentos, aba TOP [Meta: ").append(meta.codMeta).append("].");
			throw(Exception)SKError.registry(TSLevel.ERROR, "CORE_E06122", new Exception(msg.toString()));
		}
		
		// TOP codes are sent as one comma-separated attribute.
		XMLUtils.addAttributeElement(infoElem, "TOPS", StringUtils.buildCollectionAsString(meta.topsFinanceiras, ","));
		if(dtVenc != null){
			XMLUtils.addAttributeElement(infoElem, "DTVENC", TimeUtils.formataDDMMYYYY(dtVenc));
		}
		if(vlrDesdob != null){
			XMLUtils.addAttributeElement(infoElem, "VLRDESDOB", vlrDesdob);
		}
		return infoElem;
	}
	
	/**
	 * Collects the TOP codes set up for the goal. They are limited to rows that are not
	 * commitments, are expenses (RECDESP -1) and have TIPMOV I. Each TOP is joined only at its
	 * latest DHALTER version, so older versions of the same TOP do not add duplicate rows.
	 */
	private static Collection<BigDecimal> getTopsFinanceirasPorMetaOrcamento(JdbcWrapper jdbc, BigDecimal codMeta) throws Exception{
		Collection<BigDecimal> topsFinanceira = new ArrayList();
		NativeSql queTGMTME = null;
		try{
			queTGMTME = new NativeSql(jdbc);
			queTGMTME.appendSql("SELECT M.* FROM TGMTME M");
			queTGMTME.appendSql(" INNER JOIN TGFTOP T ON(T.CODTIPOPER = M.CODTIPOPER AND T.DHALTER = (SELECT MAX(TPO.DHALTER) FROM TGFTOP TPO WHERE TPO.CODTIPOPER = T.CODTIPOPER))");
			queTGMTME.appendSql(" WHERE");
			queTGMTME.appendSql("    CODMETA = :CODMETA");
			queTGMTME.appendSql("    AND nullValue(COMPROMISSO, 'N') = 'N'");
			queTGMTME.appendSql("    AND RECDESP = -1");
			queTGMTME.appendSql("    AND T.TIPMOV = 'I'");
			queTGMTME.setNamedParameter("CODMETA", codMeta);
			ResultSet rs = queTGMTME.executeQuery();
			while(rs.next()){
				topsFinanceira.add(rs.getBigDecimal("CODTIPOPER"));
			}
		} finally{
			NativeSql.releaseResources(queTGMTME);
		}
		return topsFinanceira;
	}
	
	/**
	 * Goes through the configurations that match the record's CODTIPOPER, in the order the SQL
	 * file returns them. The first configuration whose first TGFMET row has PREVDESP above 0 wins.
	 * It returns null when none qualifies.
	 */
	private static Meta getPrevisaoOrcamentaria(JdbcWrapper jdbc, DynamicVO finProvisaoVO) throws Exception{
		NativeSql queTGMCFG = null;
		NativeSql queTGMMET = null;
		try{
			queTGMCFG = new NativeSql(jdbc);
			queTGMCFG.loadSql(Metas.class, "Metas_queTGMCFG.sql");
			queTGMCFG.setNamedParameter("CODTIPOPER", finProvisaoVO.asBigDecimal("CODTIPOPER"));
			queTGMCFG.setNamedParameter("CODMETA", BigDecimal.ZERO);
			
			queTGMMET = new NativeSql(jdbc);
			queTGMMET.setReuseStatements(true);
			queTGMMET.loadSql(Metas.class, "Metas_queTGFMET.sql");
			
			ResultSet rsetTGMCFG = queTGMCFG.executeQuery();
			while(rsetTGMCFG.next()){
				Timestamp dtRef = null;
				// The configuration decides which date of the record places it in a period. The
				// time of day is cleared before getInicioPeriodo moves the date to the start of
				// the PERIODO.
				if("V".equals(rsetTGMCFG.getString("TIPODATA"))){
					dtRef = new Timestamp(TimeUtils.clearTime(finProvisaoVO.asTimestamp("DTVENC").getTime()));
				} else if("L".equals(rsetTGMCFG.getString("TIPODATA"))){
					dtRef = new Timestamp(TimeUtils.clearTime(finProvisaoVO.asTimestamp("DHMOV").getTime()));
				} else if("E".equals(rsetTGMCFG.getString("TIPODATA"))){
					dtRef = new Timestamp(TimeUtils.clearTime(finProvisaoVO.asTimestamp("DTENTSAI").getTime()));
				}
				
				Metas.ParametrosTGFMET paramsTGMMET = new Metas.ParametrosTGFMET();
				paramsTGMMET.parCodMeta = rsetTGMCFG.getBigDecimal("CODMETA");
				paramsTGMMET.parDtRef = TimeUtils.getInicioPeriodo(dtRef, rsetTGMCFG.getInt("PERIODO"));
				// A configuration flag of 0 sends 0 for that dimension. Otherwise the record's
				// value is sent, with null mapped to 0. For example, EMPRESA 0 gives 0, while
				// EMPRESA 1 with CODEMP 3 gives 3.
				paramsTGMMET.parCodEmp = valorOuZero(rsetTGMCFG.getInt("EMPRESA"), finProvisaoVO.asBigDecimal("CODEMP"));
				paramsTGMMET.parCodCenCus = valorOuZero(rsetTGMCFG.getInt("CENTRORESULTADO"), finProvisaoVO.asBigDecimal("CODCENCUS"));
				paramsTGMMET.parCodNat = valorOuZero(rsetTGMCFG.getInt("NATUREZA"), finProvisaoVO.asBigDecimal("CODNAT"));
				paramsTGMMET.parCodProj = valorOuZero(rsetTGMCFG.getInt("PROJETO"), finProvisaoVO.asBigDecimal("CODPROJ"));
				paramsTGMMET.parCodParc = valorOuZero(rsetTGMCFG.getInt("CODPARC"), finProvisaoVO.asBigDecimal("CODPARC"));
				// These dimensions have no field on the financial record, so they are 0 whichever
				// way the flag is set.
				paramsTGMMET.parCodReg = valorOuZero(rsetTGMCFG.getInt("REGIAO"), BigDecimal.ZERO);
				paramsTGMMET.parCodGer = valorOuZero(rsetTGMCFG.getInt("CODGER"), BigDecimal.ZERO);
				paramsTGMMET.parCodVend = valorOuZero(rsetTGMCFG.getInt("VENDEDOR"), finProvisaoVO.asBigDecimal("CODVEND"));
				paramsTGMMET.parCodCid = valorOuZero(rsetTGMCFG.getInt("CIDADE"), BigDecimal.ZERO);
				paramsTGMMET.parCodUf = valorOuZero(rsetTGMCFG.getInt("UF"), BigDecimal.ZERO);
				paramsTGMMET.parCodPais = valorOuZero(rsetTGMCFG.getInt("PAIS"), BigDecimal.ZERO);
				paramsTGMMET.parCodTipParc = valorOuZero(rsetTGMCFG.getInt("PERFIL"), BigDecimal.ZERO);
				paramsTGMMET.parCodProd = valorOuZero(rsetTGMCFG.getInt("PRODUTO"), BigDecimal.ZERO);
				paramsTGMMET.parCodGrupoProd = valorOuZero(rsetTGMCFG.getInt("GRUPO"), BigDecimal.ZERO);
				paramsTGMMET.parCodLocal = valorOuZero(rsetTGMCFG.getInt("LOCAL"), BigDecimal.ZERO);
				// For text dimensions, flag 0 gives a single space and any other flag gives an
				// empty string, because the value passed in is always empty.
				paramsTGMMET.parMarca = valorOuBranco(rsetTGMCFG.getInt("MARCA"), "");
				paramsTGMMET.parControle = valorOuBranco(rsetTGMCFG.getInt("CONTROLE"), "");
				paramsTGMMET.parCodGrupoNat = valorOuZero(rsetTGMCFG.getInt("GRUPONAT"), BigDecimal.ZERO);
				
				// queTGMMET is reused for each configuration, so its old parameters are cleared
				// before the new set is bound.
				queTGMMET.cleanParameters();
				paramsTGMMET.setParametersByName(queTGMMET);
				
				ResultSet rs = queTGMMET.executeQuery();
				// Only the first row is examined. If it has no positive PREVDESP, the next
				// configuration is tried.
				if(rs.next()){
					if(rs.getDouble("PREVDESP") > 0){
						Meta meta = new Meta();
						meta.codMeta = rsetTGMCFG.getBigDecimal("CODMETA");
						// The TOP query runs on the same connection while the configuration result
						// set is still open.
						meta.topsFinanceiras.addAll(getTopsFinanceirasPorMetaOrcamento(jdbc, rsetTGMCFG.getBigDecimal("CODMETA")));
						return meta;
					}
				}
			}
			
		} finally{
			// Both queries are released even when a Meta is returned from inside the loop.
			NativeSql.releaseResources(queTGMMET);
			NativeSql.releaseResources(queTGMCFG);
		}
		return null;
	}
	
	/**
	 * Shared column list for getInfoFaturamentoProvisao and validarProvisao. It must include every
	 * date and dimension that getPrevisaoOrcamentaria reads from the VO.
	 */
	private static String getCamposFinanceiro(){
		return "NUFIN,DHBAIXA,PROVISAO,RECDESP,ORIGEM,CODEMP,CODCENCUS,CODNAT,CODPROJ,CODPARC,CODVEND,CODTIPOPER,DTVENC,DHMOV,DTENTSAI,VLRDESDOB";
	}
	
	/**
	 * Settles the provision at the current time for its full VLRDESDOB. estornarProvisao undoes
	 * exactly these two columns.
	 */
	private static void baixarProvisao(JdbcWrapper jdbc, BigDecimal nuFin) throws Exception{
		NativeSql updBaixaProv = null;
		try{
			updBaixaProv = new NativeSql(jdbc);
			updBaixaProv.appendSql("UPDATE TGFFIN SET DHBAIXA = :DHBAIXA, VLRBAIXA = VLRDESDOB WHERE NUFIN = :NUFIN");
			updBaixaProv.setNamedParameter("NUFIN",nuFin);
			updBaixaProv.setNamedParameter("DHBAIXA", TimeUtils.getNow());
			updBaixaProv.executeUpdate();
		} finally{
			NativeSql.releaseResources(updBaixaProv);
		}
	}
	
	private static void estornarProvisao(JdbcWrapper jdbc, BigDecimal nuFin) throws Exception{
		NativeSql updBaixaProv = null;
		try{
			updBaixaProv = new NativeSql(jdbc);
			updBaixaProv.appendSql("UPDATE TGFFIN SET DHBAIXA = NULL, VLRBAIXA = 0 WHERE NUFIN = :NUFIN");
			updBaixaProv.setNamedParameter("NUFIN",nuFin);
			updBaixaProv.executeUpdate();
		} finally{
			NativeSql.releaseResources(updBaixaProv);
		}
	}
	
	/**
	 * The checks run in a fixed order and the first failure throws CORE_E06123. The TOP check
	 * comes first because getPrevisaoOrcamentaria filters configurations by CODTIPOPER.
	 */
	private static void validarProvisao(JdbcWrapper jdbc, BigDecimal nuFinProvisao) throws Exception{
		NativeSql queValFin = null;
		try {
			String fields = getCamposFinanceiro();
			queValFin = new NativeSql(jdbc);
			queValFin.appendSql("SELECT ${FIELDS} FROM TGFFIN WHERE NUFIN = :NUFIN");
			queValFin.setNamedParameter("NUFIN", nuFinProvisao);
			// The placeholder is substituted directly in the SQL buffer after the statement text
			// has been appended.
			StringUtils.replaceString("${FIELDS}", fields, queValFin.getSqlBuf());
			
			DynamicVO finProvisaoVO = (DynamicVO)queValFin.asVOCollection("Financeiro", fields).iterator().next();
			if(finProvisaoVO != null){
				StringBuffer msg = new StringBuffer();
				msg.append("O financeiro de Nro. único ").append(nuFinProvisao);
				
				if(BigDecimalUtil.getValueOrZero(finProvisaoVO.asBigDecimal("CODTIPOPER")).compareTo(BigDecimal.ZERO) == 0){
					msg.append(" não possui Tipo de Operação informado.");
					throw(Exception)SKError.registry(TSLevel.ERROR, "CORE_E06123", new Exception(msg.toString()));
				}
				
				if(getPrevisaoOrcamentaria(jdbc, finProvisaoVO) == null){
					msg.append(" não se enquadra em nenhum orçamento cadastrado ou não tem previsão orçamentária (PREVDESP = 0).")
						.append(" Verifique Centro Resultado, Natureza, TOP, Projeto e as demais informações na Configuração da Estrutura de Metas/Orçamentos.");
					throw(Exception)SKError.registry(TSLevel.ERROR, "CORE_E06123", new Exception(msg.toString()));
				}
				
				String provisao = finProvisaoVO.asString("PROVISAO");
				if(!"S".equals(provisao)){
					msg.append(" não é uma provisão e não pode ser utilizado nesta operação.");
					throw(Exception)SKError.registry(TSLevel.ERROR, "CORE_E06123", new Exception(msg.toString()));
				}
				
				BigDecimal recDesp = BigDecimalUtil.getValueOrZero(finProvisaoVO.asBigDecimal("RECDESP"));
				if(recDesp.intValue() != -1){
					msg.append(" não é uma despesa e não pode ser utilizado nesta operação.");
					throw(Exception)SKError.registry(TSLevel.ERROR, "CORE_E06123", new Exception(msg.toString()));
				}
				
				String origem = finProvisaoVO.asString("ORIGEM");
				if(!"F".equals(origem)){
					msg.append(" não é de origem financeira e não pode ser utilizado nesta operação.");
					throw(Exception)SKError.registry(TSLevel.ERROR, "CORE_E06123", new Exception(msg.toString()));
				}
				
				Timestamp dhBaixa = finProvisaoVO.asTimestamp("DHBAIXA");
				if(dhBaixa != null){
					msg.append(" está baixado e não pode ser utilizado nesta operação.");
					throw(Exception)SKError.registry(TSLevel.ERROR, "CORE_E06123", new Exception(msg.toString()));
				}
				
				// A zero VLRDESDOB is always rejected. VLRALIBERAR only decides whether the
				// message says the record is awaiting release or has no value.
				if(finProvisaoVO.asDouble("VLRDESDOB") == 0){
					if(finProvisaoVO.asDouble("VLRALIBERAR") > 0){
						msg.append(" está aguardando liberação e não pode ser utilizado nessa rotina.");
					} else{
						msg.append(" não possui Vlr. desdobramento e não pode ser utilizado nesta operação.");
					}
					throw(Exception)SKError.registry(TSLevel.ERROR, "CORE_E06123", new Exception(msg.toString()));
				}
			}
		} finally{
			NativeSql.releaseResources(queValFin);
		}
	}

	/**
	 * A real record can be reversed only if it is linked in TGMLPR, not settled, not renegotiated
	 * (RECDESP 0) and not a card receipt.
	 */
	private static void validarFinanceiroReal(JdbcWrapper jdbc, BigDecimal nuFinReal) throws Exception{
		NativeSql queValFin = null;
		ResultSet rs = null;
		try {
			StringBuffer msg = new StringBuffer();
			msg.append("O financeiro de Nro. único ").append(nuFinReal);

			queValFin = new NativeSql(jdbc);
			queValFin.appendSql("SELECT * FROM TGMLPR");
			queValFin.appendSql(" WHERE ");
			queValFin.appendSql("    NUFINREAL = :NUFINREAL");
			queValFin.setNamedParameter("NUFINREAL", nuFinReal);
			rs = queValFin.executeQuery();
			if(!rs.next()){
				msg.append(" não foi gerado pela rotina de faturamento de provisões financeiras.");
				throw(Exception)SKError.registry(TSLevel.ERROR, "CORE_E06124", new Exception(msg.toString()));
			}
			
			// The record is reloaded through the entity facade, so the check sees the full record
			// and not just the columns read from TGMLPR.
			DynamicVO finRealVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Financeiro", new Object[]{nuFinReal});
			if(finRealVO.getProperty("DHBAIXA") != null){
				msg.append(" está baixado, realize o estorno antes de efetuar esta operação.");
				throw(Exception)SKError.registry(TSLevel.ERROR, "CORE_E06124", new Exception(msg.toString()));
			}

			if(finRealVO.asInt("RECDESP") == 0){
				msg.append(" está renegociado, não pode ser utilizado nesta operação.");
				throw(Exception)SKError.registry(TSLevel.ERROR, "CORE_E06124", new Exception(msg.toString()));
			}
			
			if(finRealVO.asBoolean("RECEBCARTAO")){
				msg.append(" é um recebimento de cartão, realize o cancelamento do cartão antes de efetuar está operação.");
				throw(Exception)SKError.registry(TSLevel.ERROR, "CORE_E06124", new Exception(msg.toString()));
			}
		} finally{
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(queValFin);
		}
	}
	
	/**
	 * Copies the provision into a new record and overrides only the fields listed below. A
	 * non-zero params.valor replaces the provision's value. For example, valor null or 0 keeps a
	 * provision value of 150.00, while valor 80 gives 80. CODTIPOPER always comes from params.
	 */
	private static DynamicVO gerarFinanceiroReal(FaturamentoParams params, BigDecimal nuFinProvisao) throws Exception{
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO finOrigVO = (DynamicVO)entityFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[]{nuFinProvisao});
		
		DynamicVO finDestVO = (DynamicVO)entityFacade.getDefaultValueObjectInstance("Financeiro");
		ValueObjectManager.getSingleton().copyValueObject(finOrigVO, finDestVO);
		
		Timestamp dtVenc = params.dtVenc != null ? params.dtVenc : finOrigVO.asTimestamp("DTVENC");
		BigDecimal vlrDesdob = BigDecimalUtil.getValueOrZero(params.valor).doubleValue() != 0 ? params.valor : finOrigVO.asBigDecimal("VLRDESDOB");
		
		// The key, references and NUFIN are cleared so createEntity stores a new record instead of
		// reusing the provision's identity.
		finDestVO.setPrimaryKey(null);
		finDestVO.clearReferences();
		finDestVO.setProperty("NUFIN", null); 
		finDestVO.setProperty("DHBAIXA", null);
		finDestVO.setProperty("VLRBAIXA", BigDecimal.ZERO);
		finDestVO.setProperty("PROVISAO", "N");
		finDestVO.setProperty("DTVENC", dtVenc);
		finDestVO.setProperty("VLRDESDOB", vlrDesdob);
		
		finDestVO.setProperty("CODTIPOPER", params.codTipOper);
		finDestVO.setProperty("DHTIPOPER", null);
		
		entityFacade.createEntity("Financeiro", (EntityVO) finDestVO);
		
		// Cost allocation is copied after creation, because the destination record must already
		// exist.
		if(params.copiarRateio){
			FinanceiroUtils.duplicarRateio(finOrigVO, finDestVO);
		}
		
		return finDestVO;
	}
	
	/**
	 * Deletes any financial record by NUFIN. estornar uses it for the real record and for the
	 * provision.
	 */
	private static void excluirFinanceiro(BigDecimal nuFinReal) throws Exception{
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		entityFacade.removeByCriteria(new FinderWrapper("Financeiro", "this.NUFIN = ?", new Object[]{nuFinReal}));
	}
	
	/**
	 * The commitment rows are kept with VALOR 0, not deleted.
	 */
	private static void zerarCompromissoProvisao(JdbcWrapper jdbc, BigDecimal nuFin) throws Exception{
		NativeSql updCompromissoTGMTRA = null;
		try{
			updCompromissoTGMTRA = new NativeSql(jdbc);
			updCompromissoTGMTRA.appendSql("UPDATE TGMTRA SET VALOR = 0 WHERE NUFIN = :NUFIN");
			updCompromissoTGMTRA.setNamedParameter("NUFIN",nuFin);
			updCompromissoTGMTRA.executeUpdate();
		} finally{
			NativeSql.releaseResources(updCompromissoTGMTRA);
		}
	}
	
	/**
	 * Each TGMLPR row is a provision/real pair. getLigacaoCompromissoReal and
	 * validarExclusaoFinanceiroReal look up these rows.
	 */
	private static void registrarLigacaoProvisaoReal(JdbcWrapper jdbc, BigDecimal nuFinProvisao, BigDecimal nuFinReal) throws Exception{
		NativeSql insertTGMLPR = null;
		try{
			insertTGMLPR = new NativeSql(jdbc);
			insertTGMLPR.appendSql("INSERT INTO TGMLPR(NUFINPROV, NUFINREAL) VALUES(:NUFINPROV, :NUFINREAL)");
			insertTGMLPR.setNamedParameter("NUFINPROV",nuFinProvisao);
			insertTGMLPR.setNamedParameter("NUFINREAL",nuFinReal);
			insertTGMLPR.executeUpdate();
		} finally {
			NativeSql.releaseResources(insertTGMLPR);
		}
	}
	
	private static void excluirLigacaoProvisaoReal(JdbcWrapper jdbc, BigDecimal nuFinProvisao, BigDecimal nuFinReal) throws Exception{
		NativeSql deleteTGMLPR = null;
		try{
			deleteTGMLPR = new NativeSql(jdbc);
			deleteTGMLPR.appendSql("DELETE FROM TGMLPR WHERE NUFINREAL = :NUFINREAL AND NUFINPROV = :NUFINPROV");
			deleteTGMLPR.setNamedParameter("NUFINPROV",nuFinProvisao);
			deleteTGMLPR.setNamedParameter("NUFINREAL",nuFinReal);
			deleteTGMLPR.executeUpdate();
		} finally {
			NativeSql.releaseResources(deleteTGMLPR);
		}
	}
	
	/**
	 * Matches the NUFIN in either column and uses only the first row. With no row, temLigacao
	 * stays false and both NUFINs stay null.
	 */
	private static LigacaoCompromissoReal getLigacaoCompromissoReal(JdbcWrapper jdbc, BigDecimal nuFin) throws Exception{
		NativeSql queLigacao = null;
		try{
			queLigacao = new NativeSql(jdbc);
			queLigacao.appendSql("SELECT * FROM TGMLPR");
			queLigacao.appendSql(" WHERE NUFINPROV = :NUFIN OR NUFINREAL = :NUFIN");
			queLigacao.setNamedParameter("NUFIN",nuFin);
			ResultSet rs = queLigacao.executeQuery();
			LigacaoCompromissoReal ligacao = new LigacaoCompromissoReal();
			if(rs.next()){
				ligacao.nuFinProvisao = rs.getBigDecimal("NUFINPROV");
				ligacao.nuFinReal = rs.getBigDecimal("NUFINREAL");
				ligacao.temLigacao = true;
			}
			return ligacao;
		} finally {
			NativeSql.releaseResources(queLigacao);
		}
	}
	
	/**
	 * posicao 0 gives a single space. Any other value gives valor, or an empty string when valor
	 * is null.
	 */
	private static String valorOuBranco(int posicao, String valor){
		if(posicao == 0){
			return " ";
		} else{
			return valor == null ? "" : valor;
		}
	}
	
	/**
	 * posicao 0 gives ZERO. Any other value gives valor, with null mapped to ZERO.
	 */
	private static BigDecimal valorOuZero(int posicao, BigDecimal valor){
		if(posicao == 0){
			return BigDecimal.ZERO;
		} else{
			return BigDecimalUtil.getValueOrZero(valor);
		}
	}
	
	/**
	 * The parameter is read again on every call and is not cached here.
	 */
	public static boolean usaFaturamentoProvisaoOrcamentaria() throws Exception{
		return MGECoreParameter.getParameterAsBoolean("mgefin.usa.faturamento.provisao.orcamentaria");
	}

	/**
	 * Holds the provisions that getInfoFaturamentoProvisao checks. Both adders append, so
	 * duplicates are kept and checked again.
	 */
	public static class InfoParams{
		
		private Collection<BigDecimal> provisoes = new ArrayList();
		
		public void addProvisao(Collection<BigDecimal> provisoes){
			this.provisoes.addAll(provisoes);
		}
		
		public void addProvisao(BigDecimal provisao){
			this.provisoes.add(provisao);
		}
	}
	
	/**
	 * Input for faturar. Every provision listed is billed with the same codTipOper, due date,
	 * value and allocation choice. Null or zero values fall back to the provision's own data in
	 * gerarFinanceiroReal.
	 */
	public static class FaturamentoParams{
		
		private Collection<BigDecimal> provisoes = new ArrayList<BigDecimal>();
		private BigDecimal codTipOper;
		private Timestamp dtVenc;
		private BigDecimal valor;
		private boolean copiarRateio;
		
		public void addProvisao(Collection<BigDecimal> provisoes){
			this.provisoes.addAll(provisoes);
		}
		
		public void addProvisao(BigDecimal provisao){
			this.provisoes.add(provisao);
		}
		
		public void setCodTipOper(BigDecimal codTipOper) {
			this.codTipOper = codTipOper;
		}
		
		public void setDtVenc(Timestamp dtVenc) {
			this.dtVenc = dtVenc;
		}
		
		public void setValor(BigDecimal valor) {
			this.valor = valor;
		}
		
		public void setCopiarRateio(boolean copiarRateio) {
			this.copiarRateio = copiarRateio;
		}
		
	}
	
	/**
	 * Input for estornar. Each NUFIN may be a provision or a real record. excluirProvisoes also
	 * deletes the reopened provision.
	 */
	public static class EstornoParams{
		
		private Collection<BigDecimal> financeiros = new ArrayList<BigDecimal>();
		private boolean excluirProvisoes;
		
		public void addNuFin(Collection<BigDecimal> nuFinList){
			this.financeiros.addAll(nuFinList);
		}
		
		public void addNuFin(BigDecimal nuFin){
			this.financeiros.add(nuFin);
		}
		
		public void setExcluirProvisoes(boolean excluirProvisoes) {
			this.excluirProvisoes = excluirProvisoes;
		}
	}
	
	/**
	 * Shared by faturar and estornar. The counters go up once per message added, not once per
	 * distinct NUFIN.
	 */
	public static class ResumoEstornoFaturamento{
		
		private Map<BigDecimal, Collection<String>> msgSucessoPorFinanceiro = new HashMap<BigDecimal, Collection<String>>();
		private Map<BigDecimal, Collection<String>> msgErroPorFinanceiro = new HashMap<BigDecimal, Collection<String>>();
		
		private int qtdProvisoesFaturadas;
		private int qtdProvisoesComErro;
		
		public void addMsgSucesso(BigDecimal nuFin, String msg){
			addMsg(msgSucessoPorFinanceiro, nuFin, msg);
			qtdProvisoesFaturadas++;
		}
		
		public void addMsgErro(BigDecimal nuFin, String msg){
			addMsg(msgErroPorFinanceiro, nuFin, msg);
			qtdProvisoesComErro++;
		}
		
		/**
		 * The message list for a NUFIN is created the first time that NUFIN is seen. Later
		 * messages are appended to it.
		 */
		private void addMsg(Map<BigDecimal, Collection<String>> msgPorFinanceiro, BigDecimal nuFin, String msg){
			Collection<String> message = msgPorFinanceiro.get(nuFin);
			if(message == null){
				message = new ArrayList<String>();
				msgPorFinanceiro.put(nuFin, message);
			}
			message.add(msg);
		}
		
		/**
		 * Successes come first, then errors. The separator is added only when there is success
		 * text, so a run with only errors starts directly with the error block.
		 */
		public Element buildElement(){
			StringBuffer msg = new StringBuffer();
			msg.append(buildMsg(msgSucessoPorFinanceiro));
			if(msg.length() > 0){
				msg.append("\n");
				msg.append("-------------------------------------");
				msg.append("\n");	
			}
			msg.append(buildMsg(msgErroPorFinanceiro));
			
			Element info = new Element("info");
			XMLUtils.addAttributeElement(info, "qtdProvisoesFaturadas", qtdProvisoesFaturadas);
			XMLUtils.addAttributeElement(info, "qtdProvisoesComErro", qtdProvisoesComErro);
			XMLUtils.addCDATAContentElement(info, "msg", msg.toString());
			return info;
		}
		
		@SuppressWarnings("unchecked")
		private String buildMsg(Map<BigDecimal, Collection<String>> msgPorFinanceiro){
			StringBuffer msg = new StringBuffer();
			Iterator it = msgPorFinanceiro.entrySet().iterator();
			while(it.hasNext()){
				Map.Entry entry =  (Map.Entry)it.next();
				BigDecimal nuFin = (BigDecimal)entry.getKey();
				Collection<String> messages = (Collection)entry.getValue();
				msg.append("Financeiro: ").append(nuFin);
				msg.append("\n");
				Iterator<String> itMsg = messages.iterator();
				while(itMsg.hasNext()){
					msg.append(itMsg.next());
					if(itMsg.hasNext()){
						msg.append("\n");
					}
				}
				if(it.hasNext()){
					msg.append("\n");
					msg.append("-------------------------------------");
					msg.append("\n");	
				}
			}
			return msg.toString();
		}
	}
	
	/**
	 * A row read from TGMLPR. Until a row is found, temLigacao stays false and both NUFINs stay
	 * null.
	 */
	private static class LigacaoCompromissoReal{
		
		private BigDecimal nuFinProvisao;
		private BigDecimal nuFinReal;
		private boolean temLigacao;
		
	}
	
	/**
	 * A matched goal and the TOP codes allowed for billing it. The list starts empty, so
	 * getInfoFaturamentoProvisao can test it with isEmpty.
	 */
	private static class Meta{
		
		private BigDecimal codMeta;
		private Collection<BigDecimal> topsFinanceiras = new ArrayList();
		
	}
	
}
