/*
 * Financial helper routines built on the entity facade and on native SQL. They cover currency-rate
 * lookup with fallbacks chosen by two parameters, renegotiation-number generation, and reversal of
 * bank movements and settled titles. They also validate posting dates, tax mixes and approval
 * limits for discounts and for interest and fine waivers, copy and check cost-sharing (rateio)
 * rows, and group or ungroup the titles of mixed billing with boleto generation. The methods are
 * static and keep no shared state; most open their own JdbcWrapper and close it in finally, while
 * a few use a wrapper passed in by the caller and leave it open. The approval methods share one
 * pattern: read the user's limit, compare it with the requested amount, then either insert an
 * already-released request or hand the request to LiberacaoAlcadaHelper.
 */
package br.com.meldaria.modelcore.financeiro.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.KeyGenerateEvent;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.cheque.RastreabilidadeChequeUtil;
import br.com.meldaria.modelcore.comercial.BoletoHelper;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.comercial.Metas;
import br.com.meldaria.modelcore.dwfdata.keygen.TgfNumKeyGen;
import br.com.meldaria.modelcore.dwfdata.listeners.tgf.FinanceiroListener;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.RateioRecDespVO;
import br.com.meldaria.modelcore.helper.CaixaHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.ResourceLock;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.ejb.FinderException;

public class FinanceiroUtils {
	/**
	 * Precision of 64 digits with HALF_UP rounding. Only the percentage division in
	 * validarDesconto uses it, so a quotient that never terminates, such as 10/3, is rounded
	 * instead of throwing ArithmeticException.
	 */
	private static final MathContext mathContext = new MathContext(64, RoundingMode.HALF_UP);
    public static final BigDecimal TOP_NAO_ATUALIZA_FINANCEIRO = BigDecimal.ZERO;
    /**
     * Returns the TSICOT rate for the currency on a reference date. The date comes from parameter
     * "procedimento.com.moeda", whose codes are listed in ProcedimentoMoeda. When no row exists
     * for exactly that date, parameter "procedimento.com.moeda.inexistente" picks the fallback:
     * the previous rate, the next rate, or their average. If no query finds a row, the method
     * returns the initial ZERO_VALUE.
     */
    public static BigDecimal getCotacaoMoeda(BigDecimal codMoeda, Timestamp dataNeg) throws Exception {
		BigDecimal result = BigDecimalUtil.ZERO_VALUE;
		JdbcWrapper jdbc = null;
		try {
		
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			// Both parameters are read on every call, before any query, and are cast to
			// BigDecimal, so they must be stored as numeric parameters.
			int procMoe = ((BigDecimal) MGECoreParameter.getParameter("procedimento.com.moeda")).intValue();
			int procMoeInex = ((BigDecimal) MGECoreParameter.getParameter("procedimento.com.moeda.inexistente")).intValue();
			
			Timestamp dataMoeda = null;
			
			// Codes 0 and 1 use the date the caller passes, with its time cleared. Passing a null
			// date with code 0 or 1 falls through to today. Code 2 and any code from 5 upward use
			// today, 3 uses the end of the current month and 4 its start, so with code 4 every
			// call in the same month looks up the same row.
			if (procMoe<2 && dataNeg != null) {
				dataMoeda = new Timestamp(TimeUtils.clearTime(dataNeg.getTime()));
			} else {
				dataMoeda = new Timestamp(TimeUtils.getToday());
				if (procMoe==4) {
					dataMoeda = new Timestamp(TimeUtils.getMonthStart(dataMoeda.getTime()));
				} else if (procMoe==3) {
					dataMoeda = new Timestamp(TimeUtils.getMonthEnd(dataMoeda.getTime()));
				}
			}
			
			// A single NativeSql serves every query here. Positional parameters accumulate on it,
			// so each fallback calls cleanParameters before binding again.
			NativeSql sql = new NativeSql(jdbc);
			StringBuffer buf = new StringBuffer();
			
			buf.append(" SELECT COTACAO");
			buf.append(" FROM TSICOT");
			buf.append(" WHERE CODMOEDA = ?");
			buf.append(" AND DTMOV = ?");
			
			sql.addParameter(codMoeda);
			sql.addParameter(dataMoeda);
			
			// Exact-date match on CODMOEDA and DTMOV. When it finds a row, the fallback switch
			// below is skipped.
			ResultSet rset = sql.executeQuery(buf);
			if (rset.next()) {
				result = rset.getBigDecimal(1);
			} else {
				// Rate on the latest DTMOV strictly before the reference date. Binding order is
				// outer CODMOEDA, inner CODMOEDA, then the date, and each case below binds in that
				// order.
				StringBuffer bufAnt = new StringBuffer();
				bufAnt.append(" SELECT COTACAO");
				bufAnt.append(" FROM TSICOT C1");
				bufAnt.append(" WHERE CODMOEDA = ?");
				bufAnt.append(" AND DTMOV =");
				bufAnt.append("  (SELECT MAX(C2.DTMOV) FROM TSICOT C2");
				bufAnt.append("   WHERE C2.CODMOEDA = ?");
				bufAnt.append("   AND C2.DTMOV < ?)");
				// Rate on the earliest DTMOV strictly after the reference date. Its parameters
				// have the same shape and order as the previous query's.
				StringBuffer bufProx = new StringBuffer();
				bufProx.append(" SELECT COTACAO");
				bufProx.append(" FROM TSICOT C1");
				bufProx.append(" WHERE CODMOEDA = ?");
				bufProx.append(" AND DTMOV =");
				bufProx.append(" (SELECT MIN(C2.DTMOV) FROM TSICOT C2");
				bufProx.append(" WHERE C2.CODMOEDA = ?");
				bufProx.append(" AND C2.DTMOV > ?)");
				double cotacaoAnt, cotacaoProx;
				
				switch (procMoeInex) {
				
				// Previous rate. A null COTACAO on the found row becomes zero through
				// getValueOrZero.
				case 0://valor anterior
					sql.cleanParameters();
					sql.addParameter(codMoeda);
					sql.addParameter(codMoeda);
					sql.addParameter(dataMoeda);
					rset = sql.executeQuery(bufAnt);
					if (rset.next()) {
						result = BigDecimalUtil.getValueOrZero(rset.getBigDecimal(1));
					}
					break;
					
				case 1://próximo valor
					sql.cleanParameters();
					sql.addParameter(codMoeda);
					sql.addParameter(codMoeda);
					sql.addParameter(dataMoeda);
					rset = sql.executeQuery(bufProx);
					if (rset.next()) {
						result = BigDecimalUtil.getValueOrZero(rset.getBigDecimal(1));
					}
					break;
					
				// Average of the previous and next rates, computed in double. The second query
				// runs without cleanParameters because both queries bind the same three values in
				// the same order.
				case 2://média anterior com próximo
					
					sql.cleanParameters();
					sql.addParameter(codMoeda);
					sql.addParameter(codMoeda);
					sql.addParameter(dataMoeda);
					rset = sql.executeQuery(bufAnt);
					cotacaoAnt = 0.0;
					if (rset.next()) {
						cotacaoAnt = rset.getDouble(1);
					}
					
					rset = sql.executeQuery(bufProx);
					cotacaoProx = 0.0;
					if (rset.next()) {
						cotacaoProx = rset.getDouble(1);
					}
					
					// A side with no row stays at 0.0, and the other side is then used alone.
					// Example: previous 5.00 and next 5.20 give 5.10; no previous row and next
					// 5.20 give 5.20; neither row gives 0.
					if (cotacaoAnt==0.0) {
						result = BigDecimalUtil.valueOf(cotacaoProx);
					} else if (cotacaoProx ==0.0) {
						result = BigDecimalUtil.valueOf(cotacaoAnt);
					} else {
						result = BigDecimalUtil.valueOf((cotacaoAnt + cotacaoProx) / 2.0);
					}
					
					break;
					
				// Code 3, like any code not listed, runs no query, so result keeps its initial
				// value.
				case 3://valor 1
					break;
				}
			}
			
			return result;
			
		} finally {
			// Only the session opened for the lookup is closed. The ResultSets are left to the
			// wrapper's session cleanup.
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}
	}
    /**
     * Generates the next NURENEG through TgfNumKeyGen over TGFFIN, asking for a transaction lock
     * during generation. The DAO-built wrapper is closed in finally whether or not generation
     * succeeds. vo is cast to EntityVO, so it must be a real entity value object.
     */
    public static BigDecimal getProximoNumeroMovimentoFinanceiro(DynamicVO vo) throws Exception {
		JdbcWrapper jdbc = null;
		
		try {
			
			EntityDAO finDAO = EntityFacadeFactory.getDWFFacade().getDAOInstance("Financeiro");
			jdbc = finDAO.buildJdbcWrapper();
			
			TgfNumKeyGen renegKeyGen = new TgfNumKeyGen("RENEG","TGFFIN", "NURENEG", "RENEG");
			renegKeyGen.setUseTxLock(true);
			return (BigDecimal) renegKeyGen.generateKey(new KeyGenerateEvent(finDAO, jdbc, (EntityVO) vo));
			
		} finally {
			if( jdbc != null ) {
				jdbc.closeSession();	
			}
		}
	}
    /**
     * Documents the codes of the two currency parameters read by getCotacaoMoeda. That method
     * compares the raw ints, not these constants, so a change here does not change its behaviour.
     */
    interface ProcedimentoMoeda {

		public static final int DATA_NEGOCIACAO = 0;
		public static final int DATA_VENCIMENTO = 1;
		public static final int DATA_SERVIDOR = 2;
		public static final int ULTIMO_DIA_MES_SERVIDOR = 3;
		public static final int PRIMEIRO_DIA_MES_SERVIDOR = 4;
		
		public static interface Inexistente {
			public static final int VALOR_ANTERIOR = 0;
			public static final int PROXIMO_VALOR = 1;
			public static final int MEDIA_ANTERIOR_COM_PROXIMO = 2;
			public static final int VALOR_1 = 3;
		}
		
		
	}

    /**
     * Result of verificaAntecipacao: acerto holds NUACERTO, and nuorig holds NUFINORIG, which
     * becomes zero when the column is null.
     */
    public static class Acerto{
		public BigDecimal acerto;
		public BigDecimal nuorig;
	}
    
	/**
	 * Looks up AcertoFrete rows for the title with TIPACERTO 'N'. It returns null when there are
	 * none. When several exist, it takes the first row the iterator yields, and the finder sets no
	 * order.
	 */
	public static Acerto verificaAntecipacao(BigDecimal nufin, EntityFacade dwfEntityFacade) throws Exception {
		Acerto acerto = null;
		
		FinderWrapper finder = new FinderWrapper("AcertoFrete", null, "this.NUFIN = ? AND this.TIPACERTO = 'N'", new Object[] { nufin });
		Collection acertos = dwfEntityFacade.findByDynamicFinderAsVO(finder);
		
		if (!acertos.isEmpty()) {
			acerto = new Acerto();
			DynamicVO acertoVO = (DynamicVO) acertos.iterator().next();
			acerto.acerto = acertoVO.asBigDecimal("NUACERTO");
			
			acerto.nuorig = acertoVO.asBigDecimalOrZero("NUFINORIG");
		}
		
		return acerto;
	}
	
	/**
	 * Cash-box-only variant. It never removes the movement, and it returns true only when a
	 * counter-movement was created in the open cash box.
	 */
	public static boolean ajustarEstornoCredACompensar(BigDecimal nuBco, EntityFacade dwfEntityFacade,
			Collection copyEstornos) throws Exception {
		return	ajustarEstorno(nuBco,dwfEntityFacade,copyEstornos,true);
	}
	
	/**
	 * Full variant. Besides the cash-box handling, it deletes movements on accounts whose CLASSE
	 * is not "Z". Its boolean result is discarded.
	 */
	public static void ajustarEstorno(BigDecimal nuBco, EntityFacade dwfEntityFacade, Collection copyEstornos) throws Exception {
		ajustarEstorno(nuBco,dwfEntityFacade,copyEstornos,false);
	}
	
	
	/**
	 * The account's CLASSE selects the path. For "Z", a mirror movement with opposite RECDESP is
	 * created in the logged user's open cash box, with a cash entry for each reversed title. For
	 * any other class, and only when apenasCaixa is false, the movement is stamped and removed. If
	 * the class is "Z" but no cash box is open for the user, nothing changes and the method
	 * returns false.
	 */
	private static boolean ajustarEstorno(BigDecimal nuBco, EntityFacade dwfEntityFacade, Collection copyEstornos, boolean apenasCaixa) throws Exception {
		Timestamp dataHoje = new Timestamp(System.currentTimeMillis());
		JdbcWrapper jdbcWrapper = null;
		boolean ajustouEstorno = false;
		
		try {
		
			// The entity is kept as well as the VO so the same row can later be saved with
			// NUMTRANSF or removed.
			PersistentLocalEntity movBancarioEntity      = dwfEntityFacade.findEntityByPrimaryKey("MovimentoBancario", new Object[] { nuBco });
			DynamicVO             movimentoBancarioVO     = (DynamicVO) movBancarioEntity.getValueObject(); 
	
			DynamicVO		      contaVO   =  (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[] {movimentoBancarioVO.asBigDecimal("CODCTABCOINT")});
			
			if("Z".equals(contaVO.asString("CLASSE"))){
				
				
				BigDecimal codUsuLogado    = AuthenticationInfo.getCurrent().getUserID();
			    // Cash box open for the logged user. When it is null, the whole "Z" path is
			    // skipped silently.
			    DynamicVO  caixaVO         = CaixaHelper.getVOCaixaAberto(codUsuLogado);
				
			    if(caixaVO != null){
				    
			    	BigDecimal codConta        = contaVO.asBigDecimalOrZero("CODCTABCOINT");
				    
			    	// The movement's account must be the one of the open cash box. Otherwise
			    	// CORE_E02190 is thrown before anything is written.
			    	if(caixaVO.asInt("CODCTABCOINT") == codConta.intValue()){
		    
				    	// Runs before the new movement is built, so a failing account check leaves
				    	// no partial records.
				    	CaixaHelper.validarContaBancaria(codConta,codUsuLogado);
				   
			            // New movement built from the entity's default values. Most fields are
			            // copied from the original, DTLANC and DTINCLUSAO are set to now, and
			            // CODUSU is the current user.
			            DynamicVO movBancarioVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("MovimentoBancario");
			            Timestamp dtHoje = new Timestamp(System.currentTimeMillis());
			            
			            movBancarioVO.setProperty("CODLANC", movimentoBancarioVO.asBigDecimal("CODLANC"));
			            movBancarioVO.setProperty("DTLANC", dtHoje);
			            movBancarioVO.setProperty("CODTIPOPER", movimentoBancarioVO.asBigDecimal("CODTIPOPER"));
			            movBancarioVO.setProperty("DHTIPOPER", movimentoBancarioVO.asTimestamp("DHTIPOPER"));
			            movBancarioVO.setProperty("DTCONTAB", movimentoBancarioVO.asTimestamp("DTCONTAB"));            
			            movBancarioVO.setProperty("HISTORICO", movimentoBancarioVO.asString("HISTORICO"));
			            movBancarioVO.setProperty("CODCTABCOINT", codConta);
			            movBancarioVO.setProperty("VLRLANC", movimentoBancarioVO.asBigDecimal("VLRLANC"));
			            movBancarioVO.setProperty("TALAO", movimentoBancarioVO.asBigDecimal("TALAO"));
			            movBancarioVO.setProperty("PREDATA", movimentoBancarioVO.asTimestamp("PREDATA"));
			            movBancarioVO.setProperty("CONCILIADO", movimentoBancarioVO.asString("CONCILIADO"));
			            movBancarioVO.setProperty("DHCONCILIACAO", movimentoBancarioVO.asTimestamp("DHCONCILIACAO"));
			            movBancarioVO.setProperty("ORIGMOV", movimentoBancarioVO.asString("ORIGMOV"));
			            movBancarioVO.setProperty("NUMTRANSF", nuBco);
			            movBancarioVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
			            movBancarioVO.setProperty("DTALTER", movimentoBancarioVO.asTimestamp("DTALTER"));
			            movBancarioVO.setProperty("DTINCLUSAO", dtHoje);
			            movBancarioVO.setProperty("NUMDOC",     movimentoBancarioVO.asBigDecimal("NUMDOC"));
			            
			            // Direction is inverted. For example, an original with RECDESP -1
			            // (outflow) yields a counter-movement with RECDESP 1.
			            movBancarioVO.setProperty("RECDESP", movimentoBancarioVO.asBigDecimal("RECDESP").negate());
			            
			            // Created before the loop because each cash entry needs the NUBCO that
			            // this insert generates.
			            PersistentLocalEntity newMovimentacaoBancaria = dwfEntityFacade.createEntity("MovimentoBancario", (EntityVO) movBancarioVO);
			            
			            
	                    
			            // When copyEstornos comes from estornoFinanceirosPorNubco, each element is
			            // a copy taken before VLRBAIXA was zeroed, so the cash entries receive the
			            // amounts that were actually settled, with RECDESP negated.
			            Iterator ite = copyEstornos.iterator();
			            
						while (ite.hasNext()) {
							
							DynamicVO financeiroVO = (DynamicVO) ite.next();
	                        
							CaixaHelper.gravarMovimentoCaixa(financeiroVO.asBigDecimal("NUFIN"),
									financeiroVO.asBigDecimal("RECDESP").negate(),
									((DynamicVO)newMovimentacaoBancaria.getValueObject()).asBigDecimal("NUBCO"),
									"F", //origem
									financeiroVO.asBigDecimal("VLRBAIXA"),codUsuLogado);

						}
						
						// The original and the new movement both end with NUMTRANSF equal to the
						// original NUBCO, which ties the pair together.
						movimentoBancarioVO.setProperty("NUMTRANSF", nuBco);
						movBancarioEntity.setValueObject((EntityVO) movimentoBancarioVO);
				    	
				    	ajustouEstorno = true;
				    } else {
				    	throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02190", new Exception("A movimentação bancária não é da conta do caixa que está aberto!"));
				    }
				} 

			}else if (!apenasCaixa){
				
				// The user and the change date are written and saved on the movement before it is
				// removed.
				movimentoBancarioVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
				movimentoBancarioVO.setProperty("DTALTER", dataHoje);
				movBancarioEntity.setValueObject((EntityVO) movimentoBancarioVO);
				DynamicVO contaBancariaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria",new Object[] { movimentoBancarioVO.getProperty("CODCTABCOINT") });
				// Only for an account with a non-zero CODMOEDA and an outflow (RECDESP -1) are the
				// SaldoMoeda rows whose NUBCODESP points to this movement deleted first.
				if (contaBancariaVO.asInt("CODMOEDA")!=0 && movimentoBancarioVO.asInt("RECDESP") == -1) {
					dwfEntityFacade.removeByCriteria(new FinderWrapper("SaldoMoeda", "this.NUBCODESP  = ?", new Object[] { nuBco }));
				}
				movBancarioEntity.remove();
				
			
			}
			
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	
        return ajustouEstorno;
	}
	
	
	/**
	 * Accepts dtLanc only within a window around today, with both bounds read from per-user
	 * financial parameters. The comparisons are strict on milliseconds, so a date equal to either
	 * limit passes. The parameters are cast to BigDecimal and must be present.
	 */
	public static void validaBaixaNoPeriodoPermitido(Timestamp dtLanc, int codUsu) throws Exception {
		BigDecimal diasRetroacao = (BigDecimal) MGEFinParameter.getParameter("dias.retroacao", codUsu);
		BigDecimal diasFuturos = (BigDecimal) MGEFinParameter.getParameter("dias.futuros", codUsu);
		
		// The retroaction value is negated to move back from today. A negative parameter would
		// move the lower limit forward instead.
		Timestamp dtLimRetroacao = new Timestamp(TimeUtils.add(TimeUtils.getToday(), diasRetroacao.intValue() * -1, 6));
		
		if( dtLanc.getTime() < dtLimRetroacao.getTime() ) {
			// The formatter is built only on the failure path. The message shows the limit in
			// dd/MM/yyyy form.
			SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E02191", new MGEModelException("Data da baixa fora do período permitido. A data limite para retroação é "+dtFormat.format(dtLimRetroacao)+"."));
		}
		
		Timestamp dtLimFuturo = new Timestamp(TimeUtils.add(TimeUtils.getToday(), diasFuturos.intValue(), 6));
		
		if( dtLanc.getTime() > dtLimFuturo.getTime() ) {
			SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E02192", new MGEModelException("Data da baixa fora do período permitido. A data limite para lançamentos futuros é "+dtFormat.format(dtLimFuturo)+"."));
		}
	}
	
	
	/**
	 * Sums INSS, ISS and IRF per side (RECDESP 1 receipt, -1 expense), split by the matching
	 * RETIDO flag being "S". Rows with any other RECDESP are ignored, and an empty collection
	 * passes. Mixing receipts and expenses with any non-zero tax total fails first; after that,
	 * each side fails when a tax is both retained and not retained. Example: two receipts, one
	 * with VLRISS 10 and ISSRETIDO "S" and one with VLRISS 5 and no flag, leave both ISS totals
	 * non-zero and throw CORE_E02195.
	 */
	public static void validaReceitaDespesasOrig(Collection vos) throws Exception {
		double totInssRetidoReceita = 0, totIssRetidoReceita = 0, totIrfRetidoReceita = 0, totInssReceita = 0, totIssReceita = 0, totIrfReceita = 0;
		double totInssRetidoDespesa = 0, totIssRetidoDespesa = 0, totIrfRetidoDespesa = 0, totInssDespesa = 0, totIssDespesa = 0, totIrfDespesa = 0;
		boolean temReceita = false, temDespesa = false;
		
		Iterator ite = vos.iterator();
		while (ite.hasNext()) {
			DynamicVO vo = (DynamicVO) ite.next();
			
			if( vo.asInt("RECDESP") == 1 ) {// Receita
				temReceita = true;
				if( "S".equals(vo.asString("INSSRETIDO")) ) {
					totInssRetidoReceita += vo.asDouble("VLRINSS");
				} else {
					totInssReceita += vo.asDouble("VLRINSS");
				}
				if( "S".equals(vo.asString("ISSRETIDO")) ) {
					totIssRetidoReceita += vo.asDouble("VLRISS");
				} else {
					totIssReceita += vo.asDouble("VLRISS");
				}
				if( "S".equals(vo.asString("IRFRETIDO")) ) {
					totIrfRetidoReceita += vo.asDouble("VLRIRF");
				} else {
					totIrfReceita += vo.asDouble("VLRIRF");
				}
			}
			
			if( vo.asInt("RECDESP") == -1 ) {// Despesa
				temDespesa = true;
				if( "S".equals(vo.asString("INSSRETIDO")) ) {
					totInssRetidoDespesa += vo.asDouble("VLRINSS");
				} else {
					totInssDespesa += vo.asDouble("VLRINSS");
				}
				if( "S".equals(vo.asString("ISSRETIDO")) ) {
					totIssRetidoDespesa += vo.asDouble("VLRISS");
				} else {
					totIssDespesa += vo.asDouble("VLRISS");
				}
				if( "S".equals(vo.asString("IRFRETIDO")) ) {
					totIrfRetidoDespesa += vo.asDouble("VLRIRF");
				} else {
					totIrfDespesa += vo.asDouble("VLRIRF");
				}
			}
		}
		
		// Checks run on totals, not on single rows, so positive and negative amounts that cancel
		// to zero count as no tax.
		if( temReceita && temDespesa && 
				(	totInssReceita != 0 || totIssReceita != 0 || totIrfReceita != 0 ||      
				 	totInssRetidoReceita != 0 || totIssRetidoReceita != 0 || totIrfRetidoReceita != 0 || 
					totInssDespesa != 0 || totIssDespesa != 0 || totIrfDespesa != 0 || 
					totInssRetidoDespesa != 0 || totIssRetidoDespesa != 0 || totIrfRetidoDespesa != 0 ) ) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02193", new Exception("Sistema não preparado para renegociar receitas e despesas juntas e que tenham INSS ou ISS ou IRF!"));
		}
		
		if( temReceita && 
				totInssReceita != 0 && totInssRetidoReceita != 0 ) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02194", new Exception("Sistema não preparado para renegociar receitas que tenham INSS e INSS Retido!"));
		}
		if( temReceita &&
				totIssReceita != 0 && totIssRetidoReceita != 0 ) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02195", new Exception("Sistema não preparado para renegociar receitas que tenham ISS e ISS Retido!"));
		}
		if( temReceita &&
				totIrfReceita != 0 && totIrfRetidoReceita != 0 ) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02196", new Exception("Sistema não preparado para renegociar receitas que tenham IRF e IRF Retido!"));
		}
		if( temDespesa && 
				totInssDespesa != 0 && totInssRetidoDespesa != 0 ) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02197", new Exception("Sistema não preparado para renegociar despesas que tenham INSS e INSS Retido!"));
		}
		if( temDespesa && 
				totIssDespesa != 0 && totIssRetidoDespesa != 0 ) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02198", new Exception("Sistema não preparado para renegociar despesas que tenham ISS e ISS Retido!"));
		}
		if( temDespesa && 
				totIrfDespesa != 0 && totIrfRetidoDespesa != 0 ) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02199", new Exception("Sistema não preparado para renegociar despesas que tenham IRF e IRF Retido!"));
		}
	}

	/**
	 * Outcome of a release check. liberacaoSolicitada is set only when the request stays pending,
	 * msg only when the user's own limit covered the amount, and both can be null.
	 */
	public static class Liberacao {
		LiberacaoSolicitada liberacaoSolicitada;
		String msg;
		public LiberacaoSolicitada getLiberacaoSolicitada() {
			return liberacaoSolicitada;
		}
		public String getMsg() {
			return msg;
		}
		
	}
	
	
	/**
	 * Discount approval for receipt titles only; any other RECDESP returns null. A zero VLRDESC
	 * withdraws pending requests and returns null. Otherwise the discount is measured against the
	 * user's limit for the event. It is either inserted as already released by this user, or sent
	 * to LiberacaoAlcadaHelper, with the request exposed only while it is pending.
	 */
	public static Liberacao validarDesconto(DynamicVO finVO, BigDecimal codUsu) throws Exception {
		
		if( finVO.asInt("RECDESP") != 1 ) {//Somente financeiros de receita entram em liberação de desconto
			return null;
		}
		
		BigDecimal nuFin = finVO.asBigDecimal("NUFIN");
		BigDecimal vlrDesc = finVO.asBigDecimalOrZero("VLRDESC");
		BigDecimal vlrDesdob = finVO.asBigDecimalOrZero("VLRDESDOB");
		
		/**
		 * Evento 32 se o parceiro tem desconto vigente (TGFDFP) na data de negociação,
		 * senão evento 29
		 */
		int evento = getTipoEventoDesconto(nuFin);
		
		// The compare is done in double, so 0 and 0.00 both count as no discount.
		if( vlrDesc.doubleValue() == 0 ) {
			
			// Removes only requests that are neither reproved nor released (DHLIB null), so
			// decided history remains.
			EntityFacadeFactory.getDWFFacade().removeByCriteria(new FinderWrapper("LiberacaoLimite", "NUCHAVE = ? AND TABELA = ? AND EVENTO = ? AND REPROVADO = 'N' AND DHLIB IS NULL", new Object[] { nuFin, "TGFFIN", Integer.valueOf(evento) }));
			
			return null;
		}
		
		BigDecimal total = BigDecimalUtil.ZERO_VALUE;
		BigDecimal valorLimite = BigDecimalUtil.ZERO_VALUE;
		
		Liberacao lib = new Liberacao();
		String tipoEvento = "V";
		BigDecimal curLimite = BigDecimal.ZERO;
		// Key is (user, 0, event). A missing limit row is swallowed and leaves type "V" with limit
		// zero, so any positive discount goes to processarLiberacao.
		try {
			DynamicVO limiteVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("LimiteLiberacao", new Object[] {codUsu, BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.valueOf(evento) });
			tipoEvento = limiteVO.asString("TIPOEVENTO");
			curLimite = limiteVO.asBigDecimalOrZero("LIMITE");
		} catch( FinderException ex ) {
		}
		
		// In "V" the discount value is compared with the limit value. In "P" both sides are
		// percentages: VLRDESC 15 on VLRDESDOB 200 gives 0.075 moved two places, that is 7.5, and
		// a 10% limit gives valorLimite 20.0000, so 10 >= 7.5 releases it.
		if( "V".equals(tipoEvento) ) {//Valor
			total = vlrDesc;
			valorLimite = curLimite;
		} else if( "P".equals(tipoEvento) ) {//Porcentagem
			BigDecimal valorDesconto = vlrDesc;
			total = valorDesconto.divide(vlrDesdob, mathContext);
			total = total.movePointRight(2);
			valorLimite = BigDecimalUtil.getRounded((vlrDesdob.multiply(curLimite)).movePointLeft(2), 4);
		}
		
		LiberacaoSolicitada ls = new LiberacaoSolicitada(nuFin, "TGFFIN", evento, BigDecimalUtil.ZERO_VALUE);
		ls.setLiberador(BigDecimalUtil.ZERO_VALUE);
		ls.setSolicitante(codUsu);
		ls.setDescricao("");
		ls.setCodTipOper(finVO.asBigDecimal("CODTIPOPER"));
		ls.setCodCenCus(finVO.asBigDecimal("CODCENCUS"));
		
		// Compared in double. On this path the user becomes the liberador and the released value
		// equals the requested discount.
		if( curLimite.doubleValue() >= total.doubleValue() ) {
			// O usuário pode liberar!
			
			ls.setVlrLimite(valorLimite);
			ls.setVlrAtual(vlrDesc);
			ls.setVlrLiberado(vlrDesc);
			ls.setVlrTotal(vlrDesdob);

			ls.setLiberador(codUsu);
			LiberacaoAlcadaHelper.inserirSolicitacaoLiberada(ls);
			
			lib.msg = "Solicitação de desconto já incluída e liberada!";
		} else {
			
			ls.setVlrLimite(valorLimite);
			ls.setVlrAtual(vlrDesc);
			ls.setVlrTotal(vlrDesdob);
			
			// The helper decides what happens to the request. Only a pending result is handed
			// back, and lib.msg stays null on this path.
			LiberacaoAlcadaHelper.processarLiberacao(ls);
			if( ls.isPendente() ) {
				lib.liberacaoSolicitada = ls;
			}
		}
		
		return lib;
	}
	
	/**
	 * Returns true when nureneg is non-zero and no TGFFIN row with that absolute NURENEG has
	 * RECDESP 0. A null or zero number returns false without any query. Example: a renegotiation
	 * whose rows all still have non-zero RECDESP counts 0 and yields true.
	 */
	private static boolean getParcial(BigDecimal nureneg) throws Exception{
		boolean parcial = false;
		JdbcWrapper jdbc = null;
		try{
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			if( BigDecimalUtil.getValueOrZero(nureneg).intValue() != 0 ) {
				StringBuffer reneg = new StringBuffer("SELECT COUNT(1) AS CONT FROM TGFFIN");
				reneg.append(" WHERE ABS(NURENEG) = ? AND RECDESP = 0");
				PreparedStatement ps = jdbc.getPreparedStatement(reneg.toString());
				ps.setBigDecimal(1, nureneg);
				ResultSet rs = ps.executeQuery();
				if( rs.next() ) {
					parcial = (rs.getInt("CONT") == 0? true:false);
				}
			}
		}finally{
			JdbcWrapper.closeSession(jdbc);
		}
		return parcial;
	}
	
	/**
	 * Reverses every title settled through bank movement nuBco. For each one it records cheque
	 * traceability when enabled, snapshots the VO, clears the settlement fields, detaches NUBCO
	 * and saves. It returns the snapshots, which hold the values from before the reset, for the
	 * cash-box counter-entries built in ajustarEstorno.
	 */
	public static Collection estornoFinanceirosPorNubco(BigDecimal nureneg, BigDecimal nuBco) throws Exception {
		// Evaluated once, before the loop, so every title of the movement gets the same NURENEG
		// treatment.
		boolean parcial = getParcial(nureneg);
		
		FinderWrapper finderEstorno = new FinderWrapper("Financeiro", null, "this.NUBCO = ?", nuBco);
		finderEstorno.setMaxResults(-1);
		Collection estornos = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finderEstorno);
		
		Collection copyEstornos = new ArrayList();
		
		// Fixed base timestamp, parsed once per call, written into DHTIPOPERBAIXA instead of null.
		// agora is also shared, so all titles get the same DTALTER.
		Timestamp baseDate = new Timestamp(TimeUtils.toDate("01/01/1998 00:00:00"));
		Timestamp agora = new Timestamp(System.currentTimeMillis());
		
		Iterator ite = estornos.iterator();
		while (ite.hasNext()) {
			PersistentLocalEntity entity = (PersistentLocalEntity) ite.next();
			FinanceiroVO vo = (FinanceiroVO) ((DynamicVO) entity.getValueObject()).wrapInterface(FinanceiroVO.class);
			
			if( RastreabilidadeChequeUtil.usaRastreabilidadeCheque() ) {
				RastreabilidadeChequeUtil.registrarEstorno(vo);
			}
			
			DynamicVO copyVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().getDefaultValueObjectInstance("Financeiro");
			// The copy is taken before any setter runs, so it still carries VLRBAIXA, DHBAIXA,
			// NUBCO and the other settlement values.
			ValueObjectManager.getSingleton().copyValueObject(vo, copyVO);
			copyEstornos.add(copyVO);//Para possibilitar o estorno para transferencia bancaria.
			
			// Partial renegotiation (see getParcial): the title is detached from it.
			if( parcial ) {
				vo.setNURENEG(null);
			}
			// Boolean parameters are unboxed here, so they must be defined as booleans.
			if( (Boolean) MGEFinParameter.getParameter("zerar.multa.estorno") ) {
				vo.setVLRMULTA(BigDecimalUtil.ZERO_VALUE);
			}
			vo.setCODEMPBAIXA(vo.getCODEMP());
			vo.setDHTIPOPERBAIXA(baseDate);//Data base
			// The exchange-variation and currency-settlement amounts are zeroed unless this
			// parameter is on.
			if (!(Boolean) MGECoreParameter.getParameter("fin.utiliza.sankhyacivil")) {
				vo.setVLRVARCAMBIAL(BigDecimalUtil.ZERO_VALUE);
				vo.setVLRMOEDABAIXA(BigDecimalUtil.ZERO_VALUE);
			}
			
			vo.setCODTIPOPERBAIXA(BigDecimalUtil.ZERO_VALUE);
			vo.setDHBAIXA(null);
			
			vo.setVLRBAIXA(BigDecimalUtil.ZERO_VALUE);
			vo.setCODUSUBAIXA(AuthenticationInfo.getCurrent().getUserID());
			vo.setDTALTER(agora);
			vo.setNUBCO(null);
			
			// Saved per entity inside the loop, so a failure on a later title leaves the earlier
			// ones already updated within the same transaction.
			entity.setValueObject(vo);
		}
		return copyEstornos;
	}
	
	/**
	 * Remover impostos marcados como mensais
	 * @param nuBco
	 * @throws Exception
	 */
	public static void removeImpostosMensais(BigDecimal nuBco) throws Exception {
		
		// Selects ImpostoFinanceiro rows of titles still settled through nuBco, limited to taxes
		// whose TGFIMC.CALCBASEMENSAL is 'S'. The rows are removed one entity at a time. Rows are
		// found only while the titles still carry NUBCO; once estornoFinanceirosPorNubco has
		// cleared it, nothing matches.
		StringBuffer impMen = new StringBuffer("this.NUFIN IN ( SELECT FIM.NUFIN "); 
		 impMen.append(" FROM TGFFIN FIM");
		 impMen.append(" WHERE FIM.NUBCO = ? ) AND ");
		 impMen.append("this.CODIMP IN ( SELECT IMC.CODIMP FROM TGFIMC IMC WHERE IMC.CALCBASEMENSAL = 'S'  )");

		FinderWrapper finder = new FinderWrapper("ImpostoFinanceiro", null, impMen.toString(), nuBco);

		Collection impostos = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finder);
		
		Iterator ite = impostos.iterator();
		while (ite.hasNext()) {
			PersistentLocalEntity entiy = (PersistentLocalEntity) ite.next();
			entiy.remove();
		}
	}
	
	/* ************************************************************************************************************ */
	/* Liberação de limite de alçadas */
	
	public static Liberacao validarPerdaoJuro(DynamicVO finVO, BigDecimal codUsu) throws Exception {
		// The total interest is VLRJURO + VLRJUROEMBUT + VLRJURONEGOC, with nulls as zero, rounded
		// to 2 places. A zero VLRJUROLIB withdraws pending event-31 requests and returns null, and
		// a waiver above the total throws CORE_E02200. Example: 10 + 2.50 + 0 gives 12.50; a
		// waiver of 5 in "P" mode is 40.00%, and a 50% limit gives valorLimite 6.2500, so it is
		// released by the user.
		BigDecimal total = BigDecimalUtil.ZERO_VALUE;
		BigDecimal valorLimite = BigDecimalUtil.ZERO_VALUE;
		BigDecimal juroTotal = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(finVO.asBigDecimal("VLRJURO"))
				.doubleValue()
				+ BigDecimalUtil.getValueOrZero(finVO.asBigDecimal("VLRJUROEMBUT")).doubleValue()
				+ BigDecimalUtil.getValueOrZero(finVO.asBigDecimal("VLRJURONEGOC")).doubleValue(), 2);
		BigDecimal vlrJuroLib = finVO.asBigDecimalOrZero("VLRJUROLIB");
		
		if( vlrJuroLib.doubleValue() == 0 ) {
			removerEventoLiberacao(finVO, BigDecimal.valueOf(31));
			return null;
		} else if( vlrJuroLib.doubleValue() > juroTotal.doubleValue() ) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E02200", new MGEModelException("Valor do Perdão Juro não pode ser maior que o Total dos Juros!"));
		}
		
		Liberacao lib = new Liberacao();
		
		String tipoEvento = "V";
		BigDecimal curLimite = BigDecimal.ZERO;
		
		try {
			// A missing limit row is swallowed, leaving type "V" with limit zero, so any positive
			// waiver goes to processarLiberacao.
			DynamicVO limiteVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("LimiteLiberacao", new Object[] { codUsu, BigDecimalUtil.ZERO_VALUE, new BigDecimal(31) });
			tipoEvento = limiteVO.asString("TIPOEVENTO");
			curLimite = limiteVO.asBigDecimalOrZero("LIMITE");
 
		} catch( FinderException ex ) {
		}
		
		if( "V".equals(tipoEvento) ) {// Valor
			total = vlrJuroLib;
			valorLimite = curLimite;
		} else if( "P".equals(tipoEvento) ) {// Porcentagem
			// By this point the waiver is non-zero and not above juroTotal, so for a positive
			// waiver the divisor is positive.
			total = BigDecimalUtil.getRounded((vlrJuroLib.doubleValue() / juroTotal.doubleValue()) * 100, 2);
			valorLimite = BigDecimalUtil.getRounded((juroTotal.doubleValue() * curLimite.doubleValue()) / 100, 4);
		}
		
		LiberacaoSolicitada ls = new LiberacaoSolicitada(finVO.asBigDecimal("NUFIN"), "TGFFIN", 31, BigDecimalUtil.ZERO_VALUE);
		ls.setLiberador(BigDecimalUtil.ZERO_VALUE);
		ls.setSolicitante(codUsu);
		ls.setDescricao("");
		ls.setCodTipOper(finVO.asBigDecimal("CODTIPOPER"));
		ls.setCodCenCus(finVO.asBigDecimal("CODCENCUS"));
		
		// O usuário pode liberar!
		if( curLimite.doubleValue() >= total.doubleValue() ) {
			ls.setVlrLimite(valorLimite);
			ls.setVlrAtual(vlrJuroLib);
			ls.setVlrLiberado(vlrJuroLib);
			ls.setVlrTotal(juroTotal);
			
			ls.setLiberador(codUsu);
			LiberacaoAlcadaHelper.inserirSolicitacaoLiberada(ls);
			lib.msg = "Solicitação de Perdão de Juros já incluída e liberada!";
		} else {
			ls.setVlrLimite(valorLimite);
			ls.setVlrAtual(vlrJuroLib);
			ls.setVlrTotal(juroTotal);
			
			LiberacaoAlcadaHelper.processarLiberacao(ls);
			if( ls.isPendente() ) {
				lib.liberacaoSolicitada = ls;
			} else {
				// A decided request whose released value is below the requested waiver is rejected
				// rather than accepted in part.
				if( ls.getVlrLiberado().doubleValue() < ls.getVlrAtual().doubleValue() ) {
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E02201", new MGEModelException("Perdão de Juros acima do permitido na liberação!"));
				}
			}
		}
		
		return lib;
	}
	
	/**
	 * Same flow as validarPerdaoJuro over VLRMULTA, VLRMULTAEMBUT, VLRMULTANEGOC and VLRMULTALIB.
	 * Requests and withdrawals use event 30, and CORE_E02202 and CORE_E02203 are its errors.
	 */
	public static Liberacao validarPerdaoMulta(DynamicVO finVO, BigDecimal codUsu) throws Exception {
		BigDecimal total = BigDecimalUtil.ZERO_VALUE;
		BigDecimal valorLimite = BigDecimalUtil.ZERO_VALUE;
		BigDecimal multaTotal = BigDecimalUtil.getRounded(
				BigDecimalUtil.getValueOrZero(finVO.asBigDecimal("VLRMULTA")).doubleValue()
						+ BigDecimalUtil.getValueOrZero(finVO.asBigDecimal("VLRMULTAEMBUT")).doubleValue()
						+ BigDecimalUtil.getValueOrZero(finVO.asBigDecimal("VLRMULTANEGOC")).doubleValue(), 2);
		BigDecimal multaLib = finVO.asBigDecimalOrZero("VLRMULTALIB");
		
		if( multaLib.doubleValue() == 0 ) {
			removerEventoLiberacao(finVO, BigDecimal.valueOf(30));
			return null;
		} else if( multaLib.doubleValue() > multaTotal.doubleValue() ) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E02202", new MGEModelException("Valor do Perdão Multa não pode ser maior que o Total das Multas!"));
		}
		
		Liberacao lib = new Liberacao();
		
		String tipoEvento = "V";
		BigDecimal curLimite = BigDecimal.ZERO;
		
		try {
			DynamicVO limiteVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("LimiteLiberacao", new Object[] { codUsu, BigDecimalUtil.ZERO_VALUE, new BigDecimal(31) });
			tipoEvento = limiteVO.asString("TIPOEVENTO");
			curLimite = limiteVO.asBigDecimalOrZero("LIMITE");
		} catch( FinderException ex ) {
		}
		
		if( "V".equals(tipoEvento) ) {// Valor
			total = multaLib;
			valorLimite = curLimite;
		} else if( "P".equals(tipoEvento) ) {// Porcentagem
			// Example: total fines 20.00 and a waiver of 5 give 25.00%. With a 30% limit,
			// valorLimite is 6.0000 and the user releases it.
			total = BigDecimalUtil.getRounded((multaLib.doubleValue() / multaTotal.doubleValue()) * 100, 2);
			valorLimite = BigDecimalUtil.getRounded((multaTotal.doubleValue() * curLimite.doubleValue()) / 100, 4);
		}
		
		LiberacaoSolicitada ls = new LiberacaoSolicitada(finVO.asBigDecimal("NUFIN"), "TGFFIN", 30, BigDecimalUtil.ZERO_VALUE);
		ls.setLiberador(BigDecimalUtil.ZERO_VALUE);
		ls.setSolicitante(codUsu);
		ls.setDescricao("");
		ls.setCodTipOper(finVO.asBigDecimal("CODTIPOPER"));
		ls.setCodCenCus(finVO.asBigDecimal("CODCENCUS"));
		
		// O usuário pode liberar!
		if( curLimite.doubleValue() >= total.doubleValue() ) {
			ls.setVlrLimite(valorLimite);
			ls.setVlrAtual(multaLib);
			ls.setVlrLiberado(multaLib);
			ls.setVlrTotal(multaTotal);
			
			ls.setLiberador(codUsu);
			LiberacaoAlcadaHelper.inserirSolicitacaoLiberada(ls);
			lib.msg = "Solicitação de Perdão de Multa já incluída e liberada!";
		} else {
			
			ls.setVlrLimite(valorLimite);
			ls.setVlrAtual(multaLib);
			ls.setVlrTotal(multaTotal);
			
			LiberacaoAlcadaHelper.processarLiberacao(ls);
			if( ls.isPendente() ) {
				lib.liberacaoSolicitada = ls;
			} else {
				if( ls.getVlrLiberado().doubleValue() < ls.getVlrAtual().doubleValue() ) {
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E02203",
							new MGEModelException("Perdão de multa acima do permitido na liberação!"));
				}
			}
		}
		
		return lib;
	}
	
	/**
	 * Deletes the title's open LiberacaoLimite requests for one event, those neither reproved nor
	 * with DHLIB set. A request created by an earlier non-zero waiver is thereby withdrawn when
	 * the waiver drops to zero.
	 */
	private static void removerEventoLiberacao(DynamicVO finVO, BigDecimal evento) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		String where = "this.NUCHAVE = ? AND this.TABELA = ? AND this.EVENTO = ? AND this.REPROVADO = 'N' AND this.DHLIB IS NULL";
		List<Object> parameters = new ArrayList<Object>();
		parameters.add(finVO.asBigDecimal("NUFIN"));
		parameters.add("TGFFIN");
		parameters.add(evento);
		FinderWrapper finder = new FinderWrapper("LiberacaoLimite", where, parameters.toArray());
		dwfFacade.removeByCriteria(finder);
	}
	
	/**
	 * Returns 32 when the title is a receipt whose partner has a TGFDFP period containing DTNEG,
	 * with both bounds inclusive. It returns 29 otherwise, including when no title matches nuFin.
	 */
	private static int getTipoEventoDesconto(BigDecimal nuFin) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			
			NativeSql nativeSql = new NativeSql(jdbc);
			
			nativeSql.appendSql(" SELECT FIN.NUFIN");
			nativeSql.appendSql(" FROM TGFFIN FIN, TGFDFP DFP");
			nativeSql.appendSql(" WHERE FIN.NUFIN = :NUFIN");
			nativeSql.appendSql(" AND DFP.CODPARC = FIN.CODPARC");
			nativeSql.appendSql(" AND DFP.DTINICIO <= FIN.DTNEG");
			nativeSql.appendSql(" AND DFP.DTFIM >= FIN.DTNEG");
			nativeSql.appendSql(" AND FIN.RECDESP = 1");
			
			nativeSql.setNamedParameter("NUFIN", nuFin);
			
			ResultSet rs = nativeSql.executeQuery();
			
			if( rs.next() ) {
				return 32;
			} else {
				return 29;
			}
			
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	public static ResultadoValidacaoMetas validarMetas(DynamicVO finVO) throws Exception {
		return validarMetas(finVO, false);
	}
	
	/**
	 * Collects goal-based release requests and messages, but only for expense titles with ORIGEM
	 * "F" when goals exist. With preparaContexto, it also pushes the messages to the client and
	 * moves VLRDESDOB into VLRALIBERAR when there are requests. The move happens before event -1
	 * requests are discarded, so it occurs even when every request is later dropped. Example:
	 * VLRDESDOB 300 becomes VLRALIBERAR 300 with VLRDESDOB and VLRVENDOR set to 0.
	 */
	public static ResultadoValidacaoMetas validarMetas(DynamicVO finVO, boolean preparaContexto) throws Exception {
		ResultadoValidacaoMetas result = new ResultadoValidacaoMetas();
		result.liberacoes = new ArrayList<LiberacaoSolicitada>();
		result.msgMetas = new ArrayList<String>();
		
		if( (finVO.asInt("RECDESP") == -1) && ("F".equals(finVO.asString("ORIGEM")) ) && (Metas.temMetas()) ) {
			Metas metas = new Metas();
			metas.validarMetasFinanceiro(BigDecimal.ZERO, finVO);

			result.liberacoes.addAll(metas.getLiberacoesSolicitadas());
			result.msgMetas.addAll(metas.getMensagens());
		}
		
		if( preparaContexto ) {
			// Envia a mensagem de metas ao cliente, se o evento estiver registrado no contexto do serviço
			ServiceContext ctx = ServiceContext.getCurrent();
			// There is no context outside a service call, and the event is only sent when the
			// client registered it.
			if( (ctx != null) && (ctx.clientEventIsRegistered("br.com.meldaria.mgefin.mensagem.metas")) ) {
				ctx.addClientEvent("br.com.meldaria.mgefin.mensagem.metas", FinanceiroListener.buildXMLMensagemMetas(result.getMessages()));
			}
			
			if( !(result.liberacoes.isEmpty()) ) {
				// Move o valor do desdobramento para o valor a liberar
				
				if( finVO.asDouble("VLRDESDOB") != 0 ) {
					finVO.setProperty("VLRALIBERAR", finVO.asBigDecimal("VLRDESDOB"));
					finVO.setProperty("VLRDESDOB", BigDecimal.ZERO);
					finVO.setProperty("VLRVENDOR", BigDecimal.ZERO);
				}
				
				// Descarta as liberações de evento -1
				Collection<LiberacaoSolicitada> liberacoesIgnoradas = new ArrayList<LiberacaoSolicitada>();
				for( LiberacaoSolicitada liberacao : result.liberacoes ) {
					if( liberacao.getEvento() == -1 ) {
						liberacoesIgnoradas.add(liberacao);
					}
				}
				if( liberacoesIgnoradas.size() > 0 ) {
					result.liberacoes.removeAll(liberacoesIgnoradas);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Resolves the pair of term (prazo) and due date from the note's DTNEG. Both null throws
	 * CORE_E02204. With only the term, the due date is DTNEG plus the term through TimeUtils.add.
	 * With only the due date, the term is its difference from DTNEG. A resulting negative term
	 * throws the same error, for example a due date before DTNEG.
	 */
	public static PrazoVencimento getPrazoVencimento(BigDecimal nuNota, BigDecimal prazo, Timestamp dtVenc) throws Exception {
		DynamicVO cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
		Timestamp dtNeg = cabVO.asTimestamp("DTNEG");
		
		PrazoVencimento prazoVencimento = new PrazoVencimento();
		
		if( (prazo == null) && (dtVenc == null) ) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E02204", new IllegalArgumentException("A data de vencimento deve ser maior ou igual a data de negociação."));
		} else if( (prazo != null) && (dtVenc == null) ) {
			prazoVencimento.prazo = prazo;
			prazoVencimento.dtVenc = new Timestamp(TimeUtils.add(dtNeg.getTime(), prazo.intValue(), 5));
		} else if( (prazo == null) && (dtVenc != null) ) {
			prazoVencimento.dtVenc = dtVenc;
			prazoVencimento.prazo = BigDecimal.valueOf(TimeUtils.getDifference(dtVenc, dtNeg, false));
		} else {
			if( TimeUtils.getDifference(dtVenc, dtNeg) != prazo.intValue() ) {
				prazoVencimento.prazo = BigDecimal.valueOf(TimeUtils.getDifference(dtVenc, dtNeg, false));
			}
		}
		
		if( BigDecimalUtil.getValueOrZero(prazoVencimento.prazo).intValue() < 0 ) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E02204", new IllegalArgumentException("A data de vencimento deve ser maior ou igual a data de negociação."));
		}
		
		return prazoVencimento;
	}
	
	/**
	 * Result holder whose package-private fields are filled by getPrazoVencimento. Either getter
	 * may return null.
	 */
	public static class PrazoVencimento {
		BigDecimal prazo;
		Timestamp dtVenc;
		
		public BigDecimal getPrazo() {
			return prazo;
		}
		
		public Timestamp getDtVenc() {
			return dtVenc;
		}
	}
	
	/**
	 * Verifica se títulos a PAGAR ou a RECEBER foi contabilizado como PDD.
	 *
	 * @param nufin : NUFIN
	 * @return true, se títulos a PAGAR ou a RECEBER foi contabilizado como PDD; Segundo a regra: TCBINT.ORIGEM = '1'
	 * @throws Exception
	 */
	public static boolean isFinPddContabilizado(BigDecimal nufin) throws Exception {
		// The title's number is matched against TCBINT.NUNICO. The result is true only when an
		// ORIGEM '1' row exists and no ORIGEM '2' row exists for the same NUNICO.
		boolean contabilizadoPdd = false;
		
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT NUNICO ");
			sql.appendSql(" FROM TCBINT ");
			sql.appendSql(" WHERE ORIGEM = '1' ");
			sql.appendSql("   AND NUNICO = :NUNICO ");
			sql.appendSql("   AND NOT EXISTS ( SELECT 1 FROM TCBINT I WHERE I.ORIGEM = '2' AND I.NUNICO = TCBINT.NUNICO ) ");
			sql.setNamedParameter("NUNICO", nufin);

			ResultSet rs = sql.executeQuery();

			if(rs.next()){
				contabilizadoPdd = true;
			}

			rs.close();
		} finally {
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
		}
		return contabilizadoPdd;
	}
	 
	/**
	 * With the vehicle cost-sharing parameter on, the result comes from the counts in
	 * queExisteRat.sql. Otherwise it is true when RateioRecDesp rows with ORIGEM 'F' exist for the
	 * title.
	 */
	public static boolean existeRateio(BigDecimal nuFin) throws Exception{
		boolean paramRateioPorVeiculo = MGECoreParameter.getParameterAsBoolean("mge.usar.rateio.por.veiculo");
		if(paramRateioPorVeiculo){
			return temRateioPorVeiculo(nuFin, "F");
		}
		return temRateioPorNaturezaRecDesp(nuFin);
	}

	/**
	 * Copies the source title's cost-sharing rows onto the duplicated title. Vehicle rows are used
	 * only when the parameter is on and temRatSemRav is false. Example: parameter on with NUMRAT 2
	 * and NUMRAV 0 makes temRatSemRav true, so RateioRecDesp rows are copied. Nothing happens when
	 * either VO is null or the chosen collection is empty.
	 */
	public static void duplicarRateio(DynamicVO financeiroOrigemVO, DynamicVO financeiroDuplicadoVO) throws Exception{
		if(financeiroOrigemVO != null && financeiroDuplicadoVO != null){
			boolean paramRateioPorVeiculo = MGECoreParameter.getParameterAsBoolean("mge.usar.rateio.por.veiculo");
			boolean rateioVeiculo = (paramRateioPorVeiculo && !temRatSemRav(financeiroOrigemVO.asBigDecimal("NUFIN"), "F"));
			Collection resultRateio = null;
			if(rateioVeiculo){
				resultRateio = financeiroOrigemVO.asCollection("RateioVeiculo");
			}else{
				resultRateio = financeiroOrigemVO.asCollection("RateioRecDesp"); 
			}
			if(resultRateio != null && !resultRateio.isEmpty()){
				EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
				Iterator iter = resultRateio.iterator();
				while(iter.hasNext()){
					DynamicVO voOrigem = (DynamicVO)iter.next();
					// The source VOs themselves are changed: NUFIN is pointed at the duplicate and
					// the key cleared, so each insert gets a new key. The origin VO's child
					// collection no longer describes the origin afterwards.
					voOrigem.setProperty("NUFIN", financeiroDuplicadoVO.getProperty("NUFIN"));
					voOrigem.setPrimaryKey(null);
					if(rateioVeiculo){
						entityFacade.createEntity("RateioVeiculo", (EntityVO)voOrigem);			
					}else{
						entityFacade.createEntity("RateioRecDesp", (EntityVO)voOrigem);	
					}
				}				
			}
		}
	}
	
	
	private static boolean temRateioPorNaturezaRecDesp(BigDecimal nuFin) throws Exception{		
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		Collection result = entityFacade.findByDynamicFinderAsVO(new FinderWrapper("RateioRecDesp", "this.ORIGEM = 'F' AND this.NUFIN = ?", new Object[] { nuFin }));
		return  (result != null && !result.isEmpty()); 
		
	}
	
	/**
	 * Returns false when the parameter is off or the query returns no row. Otherwise it is true
	 * when either the NUMRAT or the NUMRAV count is positive. The SQL is loaded from the resource
	 * queExisteRat.sql next to this class.
	 */
	private static boolean temRateioPorVeiculo(BigDecimal nuFin, String origem) throws Exception{
		JdbcWrapper jdbcWrapper = null;
		NativeSql sql = null;
		ResultSet rs = null;
		
		boolean rateio = false;
		
		try{
			boolean paramRateioPorVeiculo = MGECoreParameter.getParameterAsBoolean("mge.usar.rateio.por.veiculo");
			if(paramRateioPorVeiculo){
				EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
				jdbcWrapper = entityFacade.getJdbcWrapper();
				NativeSql queryExisteRat = new NativeSql(jdbcWrapper);
				queryExisteRat.loadSql(FinanceiroUtils.class, "queExisteRat.sql");
				queryExisteRat.setNamedParameter("ORIGEM", origem);
				queryExisteRat.setNamedParameter("NUFIN", nuFin);
				rs = queryExisteRat.executeQuery();

				if (rs.next()) {
					rateio = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("NUMRAT")).intValue() > 0 ||
				             BigDecimalUtil.getValueOrZero(rs.getBigDecimal("NUMRAV")).intValue() > 0;
				} 		
			}
		}finally{
			JdbcUtils.closeResultSet(rs);		
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbcWrapper);				
		}
		return rateio;
		
	}
	
	/**
	 * Starts as true and stays true when the parameter is off or no row comes back. With a row, it
	 * is true only when NUMRAT > 0 and NUMRAV == 0; for example, 3 and 1 give false.
	 */
	private static boolean temRatSemRav(BigDecimal nuFin, String origem) throws Exception{
		JdbcWrapper jdbcWrapper = null;
		NativeSql sql = null;
		ResultSet rs = null;
		
		boolean rateio = true;
		
		try{
			boolean paramRateioPorVeiculo = MGECoreParameter.getParameterAsBoolean("mge.usar.rateio.por.veiculo");
			if(paramRateioPorVeiculo){
				EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
				jdbcWrapper = entityFacade.getJdbcWrapper();
				NativeSql queryExisteRat = new NativeSql(jdbcWrapper);
				queryExisteRat.loadSql(FinanceiroUtils.class, "queExisteRat.sql");
				queryExisteRat.setNamedParameter("ORIGEM", origem);
				queryExisteRat.setNamedParameter("NUFIN", nuFin);
				rs = queryExisteRat.executeQuery();

				if (rs.next()) {
					rateio = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("NUMRAT")).intValue() > 0 &&
						     BigDecimalUtil.getValueOrZero(rs.getBigDecimal("NUMRAV")).intValue() == 0;
				} 		
			}
		}finally{
			JdbcUtils.closeResultSet(rs);		
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbcWrapper);				
		}
		return rateio;
		
	}
	
	/**
	 * A RestricaoTipoTitulo row for the pair from source type to target type marks the swap as
	 * restricted.
	 */
	private static boolean getRestricaoTipoTitulo(BigDecimal codTipTitOld, BigDecimal codTipTitNew) throws Exception{
		Collection restricoesTipTit = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(new FinderWrapper("RestricaoTipoTitulo", "this.CODTIPTITORI = ? AND this.CODTIPTITDES = ?", new Object[]{codTipTitOld, codTipTitNew}));
		if(!restricoesTipTit.isEmpty()){
			return true;
		}
		return false;
	}
	
	/**
	 * Enforced only when the parameter is on and the logged user is a cashier. A restricted pair
	 * then throws CORE_E02205.
	 */
	public static void validaRestricaoTipoTitulo(BigDecimal usuLogado, BigDecimal codTipTitOri, BigDecimal codTipTitDes) throws Exception{
		boolean usaRestTrocaTitRec = (Boolean)MGECoreParameter.getParameter("fin.usa.restricao.troca.titulo.recebimento");
		if(usaRestTrocaTitRec && CaixaHelper.usuarioEhCaixa(usuLogado)){
			if(getRestricaoTipoTitulo(codTipTitOri, codTipTitDes)){
				throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E02205", new Exception("Troca de tipo de título não permitida."));
			}			
		}
	}
	
	/**
	 * For unsettled titles only (DHBAIXA null), it sets CARTAODESC to VLRDESDOB × CARTAOTAXA /
	 * 100, rounded to 2 places. For example, 250.00 at 3.5 gives 8.75. BigDecimal.equals also
	 * compares scale, so a stored 0.00 rate takes the multiply path, which still yields zero.
	 * Division by 100 always terminates, so divide needs no MathContext.
	 */
	public static void calculaTaxaTipoNegociacao(DynamicVO financeiroVO) throws Exception{
		Timestamp dhBaixaMov =  financeiroVO.asTimestamp("DHBAIXA");
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		if(dhBaixaMov == null){
			BigDecimal codTipTit = financeiroVO.asBigDecimalOrZero("CODTIPTIT");
			DynamicVO tipoTituloVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("TipoTitulo", new Object[]{codTipTit});
			BigDecimal cartaoTaxa = tipoTituloVO.asBigDecimalOrZero("CARTAOTAXA");
			BigDecimal cartaoDesc = BigDecimal.ZERO;
			if(!cartaoTaxa.equals(BigDecimal.ZERO)){
				cartaoDesc = BigDecimalUtil.getRounded(financeiroVO.asBigDecimalOrZero("VLRDESDOB").multiply(cartaoTaxa).divide(new BigDecimal(100)), 2);
			}
			financeiroVO.setProperty("CARTAODESC", cartaoDesc);
		}	
	}
	
	/**
	 * Filled by validarMetas, which always sets both lists. The getters return those lists
	 * themselves, not copies.
	 */
	public static class ResultadoValidacaoMetas {
		private Collection<String> msgMetas;
		private Collection<LiberacaoSolicitada> liberacoes;
		
		public Collection<String> getMessages() {
			return msgMetas;
		}
		
		public Collection<LiberacaoSolicitada> getLiberacoes() {
			return liberacoes;
		}
		
	}	
	
	/**
	* Método que utilizado para verificar se existe registro no portal de importação de XML a partir do financeiro.
	* @param jdbc 
	* @param nuFin
	* @return
	* @throws Exception
	*/
	public static boolean existeRegistroPortalImportacaoXML(JdbcWrapper jdbc, BigDecimal nuFin) throws Exception {
		// Runs on the caller's wrapper, opening and closing no session; only its own ResultSet is
		// closed.
		boolean existeRegistroPortalImportacao = false;
		ResultSet rsetPortalImportacao = null;
		try {
			NativeSql sqlPortalImportacao = new NativeSql(jdbc);
			sqlPortalImportacao.appendSql(" SELECT 1 ");
			sqlPortalImportacao.appendSql(" FROM TGFIXN ");
			sqlPortalImportacao.appendSql(" WHERE NUFIN = :NUFIN ");
			sqlPortalImportacao.setNamedParameter("NUFIN", nuFin);
			rsetPortalImportacao = sqlPortalImportacao.executeQuery();
			
			if (rsetPortalImportacao.next()) {
				existeRegistroPortalImportacao = true;
			}
		} finally {
			JdbcUtils.closeResultSet(rsetPortalImportacao);
		} 
		
		return existeRegistroPortalImportacao;
	}

	
	/* ************************************************************************************************************ */
	/* Métodos, auxiliares, do agrupamento/estorno de financeiros de faturamento misto */
	public static boolean agruparFinanceiroFaturamentoMisto(DynamicVO cabVO, boolean gerarBoletos) throws Exception {
		// Returns false unless boletos were actually generated. Both the confirmed note and its
		// separation note must pass podeAgrupar, and a named ResourceLock must be obtained. When
		// both notes have open, non-provision, non-card titles, they are grouped by title type and
		// due date and both headers are marked "S". Otherwise the titles are only collected. With
		// gerarBoletos, the titles are sorted by DTVENC ascending and boletos are generated.
		// Grouping is not undone when the method later returns false.
		if (!podeAgrupar(cabVO)) {
			return false;
		}
		
		JdbcWrapper jdbc = null;
		ResourceLock.LockHandle lhnd = null;
		try {
			// A null handle means the lock was not obtained, and the method returns without doing
			// anything. release in finally is also reached with a null handle.
			lhnd = ResourceLock.getLock("br.com.meldaria.modelcore.comercial.ConfirmacaoNotaHelper.agruparFinanceirosSeparacao");
			if (lhnd == null) {
				return false;
			}
			
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			
			DynamicVO notaSeparacaoVO = getNotaSeparacaoVO(dwfFacade, jdbc, cabVO.asBigDecimal("NUNOTA"));
			
			//se não encontrar nota de separação, ou a nota de separação não puder ser agrupada, não executa a rotina
			if (notaSeparacaoVO == null || !podeAgrupar(notaSeparacaoVO)) {
				return false;
			}
			
			// Only open titles count: not settled, non-zero RECDESP, PROVISAO 'N', and RECEBCARTAO
			// not 'S' (null counts as 'N').
			String whereFinParaAgrup = "this.NUNOTA = ? AND this.DHBAIXA IS NULL AND this.RECDESP <> 0 AND this.PROVISAO = 'N' AND nullValue(this.RECEBCARTAO, 'N') = 'N'";
			
			//financeiros da nota confirmada
			Collection<DynamicVO> financeirosVO = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("Financeiro",whereFinParaAgrup, new Object[] { cabVO.asBigDecimal("NUNOTA")}));
			
			//financeiros da nota de separacao
			Collection<DynamicVO> financeirosSeparacaoVO = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("Financeiro",whereFinParaAgrup, new Object[] { notaSeparacaoVO.asBigDecimal("NUNOTA")}));
			
			Collection<DynamicVO> finParaImpressaoVO = new ArrayList<>();
			if (!financeirosSeparacaoVO.isEmpty() && !financeirosVO.isEmpty()) {
				
				/*
				 *  agrupa os financeiros em aberto das duas notas e imprime os títulos agrupados
				 *  junto com os que não foram agrupados
				 */
				
				Collection<BigDecimal> nuFinCollection = new ArrayList<>();
				
				for (DynamicVO finVO : financeirosVO) {
					nuFinCollection.add(finVO.asBigDecimal("NUFIN"));
				}
				
				for (DynamicVO finVO : financeirosSeparacaoVO) {
					nuFinCollection.add(finVO.asBigDecimal("NUFIN"));
				}
				
				RenegociacaoHelper helper = new RenegociacaoHelper();
				
				// Both notes' titles go into one collection, so a single renegotiation covers the
				// two notes.
				finParaImpressaoVO = helper.agruparTitulos(null, nuFinCollection, RenegociacaoHelper.TipoAgrupamentoRenegociacao.TIPO_TITULO_VENCIMENTO);
				
				// Re-reads the original titles and keeps only those with non-zero RECDESP. They
				// are added to the print list next to those returned by agruparTitulos.
				Collection<DynamicVO> financeirosNaoAgrupadosVO = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("Financeiro","$IN{this.NUFIN}IN$ inCollection[0] AND this.RECDESP <> 0", new Object[] { nuFinCollection }));
				
				for (DynamicVO vo : financeirosNaoAgrupadosVO) {
					finParaImpressaoVO.add(vo);
				}
				
				// A header already marked "S" is not rewritten.
				if (!"S".equals(cabVO.asString("AGRUPFINNOTA"))) {
					marcarCabecalhoAgrupado(dwfFacade, cabVO.asBigDecimal("NUNOTA"));
				}
				
				if (!"S".equals(notaSeparacaoVO.asString("AGRUPFINNOTA"))) {
					marcarCabecalhoAgrupado(dwfFacade, notaSeparacaoVO.asBigDecimal("NUNOTA"));
				}
			} else {
				for (DynamicVO finVO : financeirosVO) {
					finParaImpressaoVO.add(finVO);
				}
				
				for (DynamicVO finVO : financeirosSeparacaoVO) {
					finParaImpressaoVO.add(finVO);
				}
			}
			
			if (!gerarBoletos || finParaImpressaoVO.isEmpty()) {
				// gerar apenas caso haja financeiros para impressão
				return false;
			}
				
			// Sorted by due date so the boletos are generated in due-date order.
			Collections.sort((List)finParaImpressaoVO, new Comparator() {
				@Override
				public int compare(Object o1, Object o2) {
					DynamicVO dyn1 = (DynamicVO)o1;
					DynamicVO dyn2 = (DynamicVO)o2;
					
					return dyn1.asTimestamp("DTVENC").compareTo(dyn2.asTimestamp("DTVENC"));
				}
			});
			
			Collection<BigDecimal> nuFinImpCollection = new ArrayList<>();
			
			for (DynamicVO finVO : finParaImpressaoVO) {
				nuFinImpCollection.add(finVO.asBigDecimal("NUFIN"));
			}
			
			//gerar boletos agrupados
			BoletoHelper.ConfiguracaoBoleto cfg = new BoletoHelper.ConfiguracaoBoleto();
			
			cfg.setGerarNumeroBoleto(true);
			cfg.setUsaContaBcoFinanceiros(true);
			cfg.setFinanceirosSelecionados(nuFinImpCollection);
			
			BoletoHelper boletoHelper = new BoletoHelper();
			boletoHelper.gerarBoleto(cfg);
		} finally {
			ResourceLock.release(lhnd);
			
			JdbcWrapper.closeSession(jdbc);
		}
		
		return true;
	}
	
	/**
	 * Only for notes marked "S". It finds the titles whose NURENEG equals the absolute NURENEG
	 * found on this note's titles, with non-zero RECDESP, and generates their boletos. The session
	 * is closed before generation, and no boleto is generated when nothing matches.
	 */
	public static void imprimirBoletoAgrupamentoMisto(DynamicVO cabVO) throws Exception {
		if ("S".equals(cabVO.asString("AGRUPFINNOTA"))) {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			
			Collection<BigDecimal> nuFinImpCollection = new ArrayList<BigDecimal>();
			
			JdbcWrapper jdbc = null;
			NativeSql queFinAgrupados = null;
			try {
				jdbc = dwfFacade.getJdbcWrapper();
				jdbc.openSession();
				
				queFinAgrupados = new NativeSql(jdbc);
				
				queFinAgrupados.appendSql("SELECT");
				queFinAgrupados.appendSql("    F.NUFIN");
				queFinAgrupados.appendSql(" FROM TGFFIN F");
				queFinAgrupados.appendSql(" WHERE");
				queFinAgrupados.appendSql("    F.NURENEG IS NOT NULL");
				queFinAgrupados.appendSql("    AND F.RECDESP <> 0");
				queFinAgrupados.appendSql("    AND F.NURENEG IN(SELECT");
				queFinAgrupados.appendSql("                        ABS(ORIG.NURENEG)");
				queFinAgrupados.appendSql("                     FROM TGFFIN ORIG");
				queFinAgrupados.appendSql("                     WHERE");
				queFinAgrupados.appendSql("                        ORIG.NUNOTA = :NUNOTA");
				queFinAgrupados.appendSql("                        AND ORIG.NURENEG IS NOT NULL)");
				
				queFinAgrupados.setNamedParameter("NUNOTA",cabVO.asBigDecimal("NUNOTA"));
				
				ResultSet rs = null;
				try {
					rs = queFinAgrupados.executeQuery();
					
					while (rs.next()) {
						nuFinImpCollection.add(rs.getBigDecimal("NUFIN"));
					}
				} finally {
					JdbcUtils.closeResultSet(rs);
				}
			} finally {
				NativeSql.releaseResources(queFinAgrupados);
				
				JdbcWrapper.closeSession(jdbc);
			}
			
			if (!nuFinImpCollection.isEmpty()) {
				BoletoHelper.ConfiguracaoBoleto cfg = new BoletoHelper.ConfiguracaoBoleto();
				
				cfg.setGerarNumeroBoleto(true);
				cfg.setUsaContaBcoFinanceiros(true);
				cfg.setFinanceirosSelecionados(nuFinImpCollection);
							
				BoletoHelper boletoHelper = new BoletoHelper();
				
				boletoHelper.gerarBoleto(cfg);
			}
		}
	}
	
	/**
	 * Loads the header entity and saves AGRUPFINNOTA "S" through setValueObject.
	 */
	private static void marcarCabecalhoAgrupado(EntityFacade dwfFacade, BigDecimal nuNota) throws Exception {
		PersistentLocalEntity cabEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] {nuNota});
		DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();
		
		cabVO.setProperty("AGRUPFINNOTA", "S");
		cabEntity.setValueObject((EntityVO) cabVO);
	}
	
	/**
	 * Undoes every renegotiation referenced by the note's titles, using the caller's wrapper, and
	 * returns true when at least one was undone. The JapeSession flag is true during the undo and
	 * reset to false in finally. The notes taking part in each renegotiation are queried before
	 * desfazer runs for that number, and afterwards each of them is marked "E".
	 */
	public static boolean estornarFinanceiroFaturamentoMisto(JdbcWrapper jdbc, DynamicVO cabVO) throws Exception {
		boolean estornou = false;
		
		if (cabVO.asBoolean("AGRUPFINNOTA")) {
			JapeSession.putProperty("mov.financeiro.renegociacao", Boolean.TRUE);
		
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			
			Set<BigDecimal> notas = new HashSet<BigDecimal>();
			
			NativeSql queReneg = null;
			NativeSql queNotas = null;
			try {
				queReneg = new NativeSql(jdbc);
				
				queReneg.appendSql("SELECT DISTINCT NURENEG");
				queReneg.appendSql(" FROM TGFFIN F");
				queReneg.appendSql(" WHERE");
				queReneg.appendSql("    F.NUNOTA = :NUNOTA");
				queReneg.appendSql("    AND F.NURENEG IS NOT NULL");
				
				queReneg.setNamedParameter("NUNOTA",cabVO.asBigDecimal("NUNOTA"));
				
				queNotas = new NativeSql(jdbc);
				// One statement is re-executed for each NURENEG with a new parameter.
				queNotas.setReuseStatements(true);
				
				queNotas.appendSql("SELECT C.NUNOTA AS NUNOTA");
				queNotas.appendSql(" FROM TGFFIN F");
				queNotas.appendSql("   INNER JOIN TGFCAB C ON(F.NUNOTA = C.NUNOTA)");
				queNotas.appendSql(" WHERE");
				queNotas.appendSql("    F.NURENEG = :NURENEG");
				queNotas.appendSql("    AND C.AGRUPFINNOTA = 'S'");
				queNotas.appendSql(" GROUP BY");
				queNotas.appendSql("    C.NUNOTA");
				
				ResultSet rs = null;
				try {
					rs = queReneg.executeQuery();
					
					while (rs.next()) {
						queNotas.setNamedParameter("NURENEG", rs.getBigDecimal("NURENEG"));
						
						// A Set avoids handling a note twice when several renegotiations share it.
						notas.addAll(getNotasEmEstorno(queNotas));
						
						estornou = true;
						
						RenegociacaoHelper helper = new RenegociacaoHelper();
						
						helper.setCodigoUsuario(AuthenticationInfo.getCurrent().getUserID());
						helper.desfazer(rs.getBigDecimal("NURENEG"), dwfFacade, jdbc);
					}
				} finally {
					JdbcUtils.closeResultSet(rs);
				}
			} finally {
				NativeSql.releaseResources(queReneg);
				NativeSql.releaseResources(queNotas);
				
				JapeSession.putProperty("mov.financeiro.renegociacao", Boolean.FALSE);
			}
			
			Iterator<BigDecimal> itNotas = notas.iterator();
			while (itNotas.hasNext()) {
				BigDecimal nuNota = itNotas.next();
				
				PersistentLocalEntity entity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] {nuNota});
				DynamicVO vo = (DynamicVO) entity.getValueObject();
				
				vo.setProperty("AGRUPFINNOTA", "E");
				
				entity.setValueObject((EntityVO) vo);
			}
		}
		
		return estornou;
	}
	
	/**
	 * Runs the prepared query once and closes its ResultSet, returning the distinct NUNOTA values.
	 */
	private static Set<BigDecimal> getNotasEmEstorno(NativeSql queNotas) throws Exception {
		Set<BigDecimal> notas = new HashSet<BigDecimal>();
	
		ResultSet rs = null;
		try {
			rs = queNotas.executeQuery();
			
			while (rs.next()) {
				notas.add(rs.getBigDecimal("NUNOTA"));
			}
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		
		return notas;
	}
	
	/**
	 * Finds another note that shares an origin note with nuNota in TGFVAR, has AGRUPFINNOTA in
	 * 'S', 'E' or 'M', and is not nuNota itself. Only the first row is used. A missing, null or
	 * non-positive number yields null. Both :NUNOTA placeholders take the same value.
	 */
	private static DynamicVO getNotaSeparacaoVO(EntityFacade dwfFacade, JdbcWrapper jdbc, BigDecimal nuNota) throws Exception {
		DynamicVO notaSeparacaoVO = null;
		
		NativeSql queNotaSeparacao = null;
		try {
			queNotaSeparacao = new NativeSql(jdbc);
			
			queNotaSeparacao.appendSql("SELECT V.NUNOTA AS NUNOTA");
			queNotaSeparacao.appendSql(" FROM TGFVAR V");
			queNotaSeparacao.appendSql("    INNER JOIN TGFCAB C ON(V.NUNOTA = C.NUNOTA)");
			queNotaSeparacao.appendSql(" WHERE");
			queNotaSeparacao.appendSql("    V.NUNOTAORIG IN");
			queNotaSeparacao.appendSql("         (SELECT V2.NUNOTAORIG");
			queNotaSeparacao.appendSql("           FROM TGFVAR V2");
			queNotaSeparacao.appendSql("           WHERE V2.NUNOTA = :NUNOTA)");
			queNotaSeparacao.appendSql("    AND V.NUNOTA <> :NUNOTA");
			queNotaSeparacao.appendSql("    AND C.AGRUPFINNOTA IN('S','E','M')");
			
			queNotaSeparacao.setNamedParameter("NUNOTA",nuNota);
			
			ResultSet rs = null;
			try {
				rs = queNotaSeparacao.executeQuery();
				
				if (rs.next()) {
					BigDecimal nuNotaSeparacao = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("NUNOTA"));
					
					if (nuNotaSeparacao.compareTo(BigDecimal.ZERO) > 0) {
						notaSeparacaoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] {nuNotaSeparacao});
					}
				}
			} finally {
				JdbcUtils.closeResultSet(rs);
			}
		} finally {
			NativeSql.releaseResources(queNotaSeparacao);
		}
		
		return notaSeparacaoVO;
	}
	
	/**
	 * The note must have STATUSNOTA "L". NF-e and NFS-e notes must also be approved, and any other
	 * note may be grouped.
	 */
	private static boolean podeAgrupar(DynamicVO cabVO) throws Exception {
		boolean podeAgrupar;
		
		if (!"L".equals(cabVO.asString("STATUSNOTA"))) {
		//a nota precisa estar liberada
			podeAgrupar = false;
		} else if (ComercialUtils.ehNFE(cabVO)) {
		//se for NF-e, então verificar se ela está aprovada para continuar com o agrupamento
			podeAgrupar = ComercialUtils.ehNFEAprovada(cabVO);
		} else if (ComercialUtils.ehNFSE(cabVO)) {
		//se for NF-Se, então verificar se ela está aprovada para continuar com o agrupamento
			podeAgrupar = ComercialUtils.ehNFSEAprovada(cabVO);
		} else {
			podeAgrupar = true;
		}
		
		return podeAgrupar;
	}
	
	/**
	 * Reads the HISTORICO column size of MovimentoBancario from the DAO metadata. It falls back to
	 * 45 when the descriptor or metadata is missing or any exception occurs.
	 */
	public static int getTamanhoHistorico() {
		int size = 45;
		
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			EntityDAO dao = dwfFacade.getDAOInstance("MovimentoBancario");
			
			EntityPropertyDescriptor epd = (EntityPropertyDescriptor) dao.getSQLProvider().getAllFieldsByName().get("HISTORICO");
			
			if (epd != null && epd.getColumnMetadata() != null) {
				size = epd.getColumnMetadata().getColumnSize();
			}
		} catch (Exception e) {
			//validação opcional, ignorar eventuais erros
		}
		
		return size;
	}
	
	/**
	 * Builds new RateioRecDesp VOs from the title's current rows. Seven fields are copied, ORIGEM
	 * is forced to "F", and NUFIN keeps the default instance's value. Nothing is persisted, and a
	 * title without rows yields an empty list.
	 */
	public static Collection<DynamicVO> cloneRateio(DynamicVO financeiroVO) throws Exception {
		Collection oldRateios = financeiroVO.asCollection("RateioRecDesp");
		
		Collection<DynamicVO> newRateios = new ArrayList<DynamicVO>();
		if (!oldRateios.isEmpty()) {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			
			Iterator ite = oldRateios.iterator();
			while (ite.hasNext()) {
				RateioRecDespVO rateioOrigemVO = (RateioRecDespVO) ((DynamicVO) ite.next()).wrapInterface(RateioRecDespVO.class);
				RateioRecDespVO rateioDestinoVO = (RateioRecDespVO) dwfEntityFacade.getDefaultValueObjectInstance("RateioRecDesp", RateioRecDespVO.class);
				
				rateioDestinoVO.setCODCENCUS(rateioOrigemVO.getCODCENCUS());
				rateioDestinoVO.setCODNAT(rateioOrigemVO.getCODNAT());
				rateioDestinoVO.setCODPROJ(rateioOrigemVO.getCODPROJ());
				rateioDestinoVO.setORIGEM("F");
				rateioDestinoVO.setCODPARC(rateioOrigemVO.getCODPARC());
				rateioDestinoVO.setCODSITE(rateioOrigemVO.getCODSITE());
				rateioDestinoVO.setPERCRATEIO(rateioOrigemVO.getPERCRATEIO());
				
				newRateios.add(rateioDestinoVO);
			}
		}
		return newRateios;			
	}
}
