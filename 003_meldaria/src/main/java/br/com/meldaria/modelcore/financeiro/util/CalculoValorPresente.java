/*
 * Computes present-value adjustments (AjustaValorPresente rows) for a financial title.
 * calcularValorPresente builds a monthly chain of rate factors from the negotiation date to the
 * due date and discounts VLRDESDOB backward through them. incluirAlterarValorPresente then
 * replaces the unposted rows according to the operation type's AJUSTAVP mode. Instance methods
 * share finVO and topVO, which setFinanceiro must load first; the static calculaValorPresente runs
 * the whole sequence: eligibility check, recalculation, update of the title's JUROSAVP and
 * VALORPRESENTE, then asset recalculation for the same note. The other static methods keep the
 * origin 'P' accounting integration lines in step when a title is deleted, settled or altered, and
 * scale fixed-asset values by the note's present-value ratio, with two session flags telling
 * calculaVPImob which path is running.
 */
package br.com.meldaria.modelcore.financeiro.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.financeiro.helper.BaixaHelper;
import br.com.meldaria.modelcore.util.DynamicEntityNames;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import javax.ejb.FinderException;

// Calcula o ajuste a valor presente dos títulos financeiros.
public class CalculoValorPresente implements DynamicEntityNames {
	
	/**
	 * Codes matched against topVO's AJUSTAVP in incluirAlterarValorPresente: V writes one total at
	 * the due date, M writes each period, A writes every twelve periods, F writes at each December
	 * reference.
	 */
	private static final String TIPO_AJUSTE_VENCIMENTO = "V";
	private static final String TIPO_AJUSTE_MENSAL = "M";
	private static final String TIPO_AJUSTE_ANUAL = "A";
	private static final String TIPO_AJUSTE_FINAL_EXERCICIO = "F";

	public enum TipoJuro { SIMPLES, COMPOSTO }
	
	/**
	 * Obtained once per instance; instance methods use it for finders, entity writes and JDBC
	 * sessions.
	 */
	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

	/**
	 * Holds the last total read by getVlrJuro, reset to zero at each call.
	 */
	private double valorJuroTotal;
	
	/**
	 * Set by setFinanceiro: finVO is the title being adjusted and topVO its operation type, which
	 * supplies CODMOEDAVP and AJUSTAVP; every instance method reads them, so setFinanceiro must
	 * run first.
	 */
	private DynamicVO finVO;
	private DynamicVO topVO;
	
	/**
	 * Unsaved rows built by memorizaValorPresente in discount order (due date backward) and
	 * consumed by incluirAlterarValorPresente; nothing clears this list or indices, so each
	 * calculation expects a fresh instance, as calculaValorPresente creates.
	 */
	private Collection<DynamicVO> valoresPresentesCalculados = new ArrayList<DynamicVO>();

	private List<IndJuro> indices = new ArrayList<IndJuro>();

	/**
	 * Needs setFinanceiro first; incluirAlterarValorPresente calls it before writing, so
	 * recalculated rows replace only the unposted ones.
	 */
	public void excluirNaoContabilizados() throws Exception {
		
		//Limpação de todos os juros que ainda não estão contabilizados
		StringBuffer valorPresenteCriteria = new StringBuffer();
		// A row counts as posted when an origin 'P' TCBINT line for the same title joins a TCBLAN
		// entry (company, reference, batch, entry number and type) whose DTMOV equals the row's
		// REFCTBZ; only rows with no such match are removed.
		valorPresenteCriteria.append("this.NUFIN = ?");
		valorPresenteCriteria.append(" AND NOT EXISTS ("); 
		valorPresenteCriteria.append("\t\tSELECT DISTINCT 1 FROM TCBINT I, TCBLAN LAN");
		valorPresenteCriteria.append("\t\tWHERE I.ORIGEM = 'P'");
		valorPresenteCriteria.append("\t\tAND I.NUNICO = this.NUFIN");
		valorPresenteCriteria.append("\t\tAND I.CODEMP = LAN.CODEMP");
		valorPresenteCriteria.append("\t\tAND I.REFERENCIA = LAN.REFERENCIA");
		valorPresenteCriteria.append("\t\tAND I.NUMLOTE = LAN.NUMLOTE");
		valorPresenteCriteria.append("\t\tAND I.NUMLANC = LAN.NUMLANC");
		valorPresenteCriteria.append("\t\tAND I.TIPLANC = LAN.TIPLANC");		
		valorPresenteCriteria.append("\t\tAND LAN.DTMOV = this.REFCTBZ )");
		
		FinderWrapper valorPresenteFinder = new FinderWrapper("AjustaValorPresente", valorPresenteCriteria.toString(), new Object[] { finVO.asBigDecimal("NUFIN") });
		dwfEntityFacade.removeByCriteria(valorPresenteFinder);
	}

	/**
	 * One period of the chain: indOriginal is the prorated rate as a percentage kept at 6
	 * decimals, indice the factor 1 + rate/100, valorJuro the interest discounted for that period,
	 * referencia the period's end date.
	 */
	private class IndJuro {
		double indice;
		double indOriginal;
		double valorJuro;
		Timestamp referencia;
		
		public IndJuro(double indOriginal, double indice, Timestamp referencia) {
			this.indice = indice;
			this.indOriginal = BigDecimalUtil.getRoundedDouble(indOriginal, 6);
			this.valorJuro = 0;
			this.referencia = referencia;
		}
	}	
	
	/**
	 * Requires setFinanceiro and throws when DTNEG is missing. Builds one IndJuro per period from
	 * DTNEG to DTVENC, each taking INDICE2 of the CODMOEDAVP quote at its reference date, prorated
	 * on a 30-day month. It then discounts VLRDESDOB period by period and hands the results to
	 * incluirAlterarValorPresente.
	 */
	public void calcularValorPresente() throws Exception {		
		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			
			Timestamp referencia = null;
			Timestamp dtNeg = finVO.asTimestamp("DTNEG");
			Timestamp ultimoDiaMes = null;
			
			if(dtNeg != null){
				
				ultimoDiaMes = new Timestamp(TimeUtils.getMonthEnd(dtNeg.getTime()));
				// First, partial period runs from DTNEG to the earlier of its month end and
				// DTVENC. When DTNEG is after DTVENC, referencia starts at DTNEG and the loop
				// below never runs, so no rows are produced and only the deletion of unposted rows
				// happens.
				if (TimeUtils.compareOnlyDates(dtNeg, finVO.asTimestamp("DTVENC")) <= 0) {
					referencia = (ultimoDiaMes.after(finVO.asTimestamp("DTVENC")) ? finVO.asTimestamp("DTVENC") : ultimoDiaMes);
					DynamicVO cotacaoVO = CalculoJurosMensais.buscarCotacao(topVO.asBigDecimal("CODMOEDAVP"), referencia);
					
					double indice2 = cotacaoVO.asDouble("INDICE2");		
					int qtdDias = TimeUtils.getDifference(dtNeg, referencia);
					
					// Proration on a 30-day basis: with INDICE2 = 1.5 and a 20-day gap, indice2 =
					// 1.5 / 30 * 20 = 1.0, giving factor 1.01; 30 days or more keep the full rate,
					// zero days give no interest.
					if ((qtdDias > 0) && (qtdDias < 30)) {
						indice2 = (indice2 / 30) * qtdDias;
			    	}
								    
					if (qtdDias == 0) {
						indice2 = 0;
					}
									
					indices.add(new IndJuro(indice2, 1+(indice2/100), referencia));
				} else {
					referencia = dtNeg;
				}
			    
				// Each pass moves to the next month end; adding one day first makes a month-end
				// referencia jump to the following month instead of staying put.
				while (TimeUtils.compareOnlyDates(referencia, finVO.asTimestamp("DTVENC")) < 0) {
					referencia = new Timestamp(TimeUtils.getMonthEnd(TimeUtils.add(referencia.getTime(), 1, Calendar.DAY_OF_MONTH)));
		    			
					int qtdDias;
			    	// The final period stops at DTVENC and counts its day of month, capped at 30:
			    	// a due date on the 15th uses 15 days, so half the monthly rate. If DTVENC is
			    	// itself the month end, the test is not greater and a full 30 days is used.
			    	if (TimeUtils.compareOnlyDates(referencia, finVO.asTimestamp("DTVENC")) > 0) {
			    		referencia = finVO.asTimestamp("DTVENC");
			    		Calendar cal = new GregorianCalendar();
			    		cal.setTime(referencia);
			    		int diasMes = cal.get(Calendar.DAY_OF_MONTH);
			    		qtdDias = (diasMes < 30) ? diasMes : 30;
			    	} else {
			    		qtdDias = 30;
			    	}
					
		    		DynamicVO cotacaoVO = CalculoJurosMensais.buscarCotacao(topVO.asBigDecimal("CODMOEDAVP"), referencia);
	
			    	double indice2 = cotacaoVO.asDouble("INDICE2");	
				    
			    	if ((qtdDias > 0) && (qtdDias < 30)) {
			    		indice2 = (indice2 / 30) * qtdDias;
			    	}
			    
			    	if (qtdDias == 0) {
			    		indice2 = 0;
			    	}
						    	
			    	indices.add(new IndJuro(indice2, 1+(indice2/100), referencia));
				}
	
				// Reversing puts the period nearest the due date first, so discounting starts from
				// the face value at DTVENC and walks back toward DTNEG.
				Collections.reverse(indices);
				
				// Example: VLRDESDOB 1000 with factors 1.02 (last period) then 1.01 gives 1000 /
				// 1.02 = 980.392157, interest 19.61; then 980.392157 / 1.01 = 970.685304, interest
				// 9.71. Each base feeds the next division.
				double vlrBaseAnt = finVO.asBigDecimal("VLRDESDOB").doubleValue();
				double vlrBase = finVO.asBigDecimal("VLRDESDOB").doubleValue();
				double juro = 0;
		
				for (IndJuro indJuro : indices) {
					indJuro.indice = BigDecimalUtil.getRoundedDouble(indJuro.indice, 6); // Neste ponto é para realmente manter 6 casas, muda a precisão do cálculo.
					vlrBase = BigDecimalUtil.getRoundedDouble(vlrBaseAnt / indJuro.indice, 6);
					
					juro = (vlrBaseAnt - vlrBase);
					
					vlrBaseAnt = BigDecimalUtil.getRoundedDouble(vlrBase, 6);
					indJuro.valorJuro = BigDecimalUtil.getRoundedDouble(juro, 2);
					
					memorizaValorPresente(indJuro.indOriginal, indJuro.valorJuro, indJuro.referencia);
				}			
				// Runs after every period has been memorized, even when no period was produced.
				incluirAlterarValorPresente();
			} else {
			    throw new Exception("Impossível calcular valor presente. Data de negociação não informada!");
			}
		} finally {
		    JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	/**
	 * Builds an unsaved AjustaValorPresente row for one period; zero interest yields no row, so
	 * periods with no days or no rate leave no record.
	 */
	private void memorizaValorPresente(double indiceMoeda, double vlrJuro, Timestamp referencia) throws Exception {
			
		if (vlrJuro == 0) {
			return;
		}
			    
		//Setando valores do ajustaValorPresente
		DynamicVO ajustaValorPresenteVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AjustaValorPresente");
		ajustaValorPresenteVO.setProperty("NUFIN", finVO.asBigDecimal("NUFIN"));
		// REFJURO and REFCTBZ start equal, time cleared; REFJURO together with NUFIN is the key
		// looked up in incluirAlterarValorPresente.
		ajustaValorPresenteVO.setProperty("REFJURO", TimeUtils.clearTime(referencia));
		ajustaValorPresenteVO.setProperty("REFCTBZ", TimeUtils.clearTime(referencia));
		ajustaValorPresenteVO.setProperty("RECDESP", finVO.asBigDecimal("RECDESP"));
		ajustaValorPresenteVO.setProperty("VLRJURO", BigDecimal.valueOf(vlrJuro));
		ajustaValorPresenteVO.setProperty("CODMOEDA", topVO.asBigDecimal("CODMOEDAVP"));
		ajustaValorPresenteVO.setProperty("INDICE", BigDecimal.valueOf(indiceMoeda));
			    
		//Adicionando valor na lista
		valoresPresentesCalculados.add(ajustaValorPresenteVO);
	}

	/**
	 * Deletes unposted rows, then walks the memorized rows, reusing a surviving row with the same
	 * NUFIN and REFJURO when one exists, and writes interest by topVO's AJUSTAVP mode through
	 * gravaAjustaValorPresente.
	 */
	private void incluirAlterarValorPresente() throws Exception {
		
		//	Excluindo juros antigos
		excluirNaoContabilizados();
		
		DynamicVO ajustaValorPresenteVO = null;
		PersistentLocalEntity ajustaValorPresenteEntity = null;
		    
		double vlrJuroTotal = 0;
		int incMes = 0;

		GregorianCalendar c = new GregorianCalendar();

		for (DynamicVO novoJuroMensalVO : valoresPresentesCalculados) {				
			c.setTimeInMillis(novoJuroMensalVO.asTimestamp("REFJURO").getTime());	
			// Calendar months are zero-based, so the +1 makes 12 mean December for the F mode
			// test.
			int mesRefJuro = c.get(Calendar.MONTH) + 1;
					
		    //Verificando se já existe juro na referência; caso contrário, usa o juro calculado.
			ajustaValorPresenteVO = null;
		    ajustaValorPresenteEntity = null;
		    try {
		    	ajustaValorPresenteEntity = dwfEntityFacade.findEntityByPrimaryKey("AjustaValorPresente", new Object[] { novoJuroMensalVO.asBigDecimal("NUFIN"), novoJuroMensalVO.asTimestamp("REFJURO") });
		    	ajustaValorPresenteVO = (DynamicVO)ajustaValorPresenteEntity.getValueObject();
		    } catch (FinderException e) {
		    	// No stored row for this reference: the new row itself is used, with REFCTBZ
		    	// aligned to REFJURO.
		    	ajustaValorPresenteVO = novoJuroMensalVO;
		    	ajustaValorPresenteVO.setProperty("REFCTBZ", novoJuroMensalVO.asTimestamp("REFJURO"));
		    }
		   
		    // The fresh calculation overwrites these fields on a found row, while its stored
		    // REFCTBZ is kept.
		    ajustaValorPresenteVO.setProperty("RECDESP", novoJuroMensalVO.asBigDecimal("RECDESP"));
		    ajustaValorPresenteVO.setProperty("CODMOEDA", novoJuroMensalVO.asBigDecimal("CODMOEDA"));
		    ajustaValorPresenteVO.setProperty("VLRJURO", novoJuroMensalVO.asBigDecimal("VLRJURO"));
		    ajustaValorPresenteVO.setProperty("INDICE", novoJuroMensalVO.asBigDecimal("INDICE"));
		    
		    // vlrJuroTotal and incMes accumulate across entries and reset only after an A or F
		    // write, so a row written in those modes carries the sum of every period since the
		    // previous write.
		    vlrJuroTotal += novoJuroMensalVO.asDouble("VLRJURO");
		    incMes++;
			
		    // Example for A: with 14 memorized periods, the 12th entry in list order is written
		    // with the sum of the first twelve, and the last two are summed into the remainder
		    // written after the loop. In mode V nothing is written inside the loop.
		    if (vlrJuroTotal > 0) {
			if (TIPO_AJUSTE_ANUAL.equals(topVO.asString("AJUSTAVP"))) {
			    //só armazena valor se chegar no mês 12
			    if (incMes == 12) {
				ajustaValorPresenteVO.setProperty("VLRJURO", BigDecimal.valueOf(vlrJuroTotal));
				gravaAjustaValorPresente(ajustaValorPresenteEntity, ajustaValorPresenteVO);
			    
				vlrJuroTotal = 0;
				incMes = 0;
			    }
			} else if(TIPO_AJUSTE_FINAL_EXERCICIO.equals(topVO.asString("AJUSTAVP"))) {
			    //só armazena valor se chegar no mês 12
			    if (mesRefJuro == 12) {
				ajustaValorPresenteVO.setProperty("VLRJURO", BigDecimal.valueOf(vlrJuroTotal));
				gravaAjustaValorPresente(ajustaValorPresenteEntity, ajustaValorPresenteVO);
			    
				vlrJuroTotal = 0;
				incMes = 0;
			    }
			} else if (TIPO_AJUSTE_MENSAL.equals(topVO.asString("AJUSTAVP"))) {
			    //grava valor a cada iteração
			    gravaAjustaValorPresente(ajustaValorPresenteEntity, ajustaValorPresenteVO);
			}
		    }
		}
		
		//o resto
		if (vlrJuroTotal > 0) {
		    // The remainder goes onto the row of the last entry processed, since
		    // ajustaValorPresenteVO and ajustaValorPresenteEntity keep their values from the final
		    // pass; in mode V the whole total lands there with REFJURO moved to DTVENC. M has no
		    // branch here because each period was already written.
		    if (TIPO_AJUSTE_VENCIMENTO.equals(topVO.asString("AJUSTAVP"))) {
		    	ajustaValorPresenteVO.setProperty("VLRJURO", BigDecimal.valueOf(vlrJuroTotal));
		    	ajustaValorPresenteVO.setProperty("REFJURO", finVO.asTimestamp("DTVENC"));
		    	gravaAjustaValorPresente(ajustaValorPresenteEntity, ajustaValorPresenteVO);
		    }
		    else if(TIPO_AJUSTE_ANUAL.equals(topVO.asString("AJUSTAVP"))) {
			ajustaValorPresenteVO.setProperty("VLRJURO", BigDecimal.valueOf(vlrJuroTotal));
			gravaAjustaValorPresente(ajustaValorPresenteEntity, ajustaValorPresenteVO);
		    }
		    else if(TIPO_AJUSTE_FINAL_EXERCICIO.equals(topVO.asString("AJUSTAVP"))) {
				ajustaValorPresenteVO.setProperty("VLRJURO", BigDecimal.valueOf(vlrJuroTotal));
				gravaAjustaValorPresente(ajustaValorPresenteEntity, ajustaValorPresenteVO);
		    }
		}
	}
	    
	    
	/**
	 * Updates the entity found by primary key when there is one; otherwise inserts the VO as a new
	 * AjustaValorPresente.
	 */
	private void gravaAjustaValorPresente(PersistentLocalEntity ajustaValorPresenteEntity, DynamicVO ajustaValorPresenteVO) throws Exception {
	    if (ajustaValorPresenteEntity != null) {
	    	ajustaValorPresenteEntity.setValueObject((EntityVO)ajustaValorPresenteVO);
	    } else {
	    	dwfEntityFacade.createEntity("AjustaValorPresente", (EntityVO)ajustaValorPresenteVO);
	    }
	}

    /**
     * Loads the operation type by the title's CODTIPOPER and DHTIPOPER; must precede any other
     * instance call.
     */
    public void setFinanceiro(DynamicVO finVO) throws Exception {
    	this.finVO = finVO;
    	this.topVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("TipoOperacao", new Object[] { this.finVO.asBigDecimal("CODTIPOPER"), this.finVO.asTimestamp("DHTIPOPER")});
    }
    
    public EntityFacade getDwfEntityFacade() {
    	return dwfEntityFacade;
    }

    /**
     * Reads TOTALJUROS from queTotalJuros.sql for the title's NUFIN; returns 0 when the query
     * yields no row.
     */
    public double getVlrJuro() throws Exception {
        valorJuroTotal = 0;

		JdbcWrapper jdbcWrapper = null;
		try {
		    jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
		
		    NativeSql sql = new NativeSql(jdbcWrapper);
		    sql.loadSql(getClass(),"queTotalJuros.sql");
		    sql.setNamedParameter("NUFIN", finVO.asBigDecimal("NUFIN"));
		
		    ResultSet rset = sql.executeQuery();
		    if (rset.next()) {
		    	valorJuroTotal = rset.getDouble("TOTALJUROS");
		    }
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
		return valorJuroTotal;
    }

    /**
     * True when TGFAVP holds at least one row for the title's NUFIN; opens and closes its own JDBC
     * session.
     */
    public static boolean temAjusteValorPresente(DynamicVO finVO) throws Exception {
		JdbcWrapper jdbcWrapper = null;
		try {
	
		    jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
		    NativeSql sql = new NativeSql(jdbcWrapper);
		    try {
				sql.appendSql("SELECT *  ");
				sql.appendSql("FROM TGFAVP ");
				sql.appendSql("WHERE NUFIN = :NUFIN ");
				sql.setNamedParameter("NUFIN", finVO.asBigDecimal("NUFIN"));
		
				ResultSet rs = sql.executeQuery();
				return rs.next();
		    } finally {
		    	NativeSql.releaseResources(sql);
		    }
		} finally {
		    if(jdbcWrapper!=null){
		    	JdbcWrapper.closeSession(jdbcWrapper);
		    }	
		}
    }

    /**
     * Eligibility gate for the static entry points: needs both a title type and an operation type,
     * the title type's AJUSTAVP flag on, the operation type's AJUSTAVP other than N, and
     * BaixaHelper.temMoeda true for CODMOEDAVP. A missing CODTIPTIT or CODTIPOPER yields false.
     */
    private static boolean ajustaValorPresente(DynamicVO finVO) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO titVO = null;
		DynamicVO topVO = null;
	
		if (!BigDecimalUtil.isEmpty(finVO.asBigDecimal("CODTIPTIT"))) {
		    titVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TipoTitulo", new Object[] { finVO.asBigDecimal("CODTIPTIT") });
	
		    if (!BigDecimalUtil.isEmpty(finVO.asBigDecimal("CODTIPOPER"))) {
			
		    	topVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TipoOperacao",new Object[] { finVO.asBigDecimal("CODTIPOPER"), finVO.asTimestamp("DHTIPOPER") });
		    	
		    	if (titVO.asBoolean("AJUSTAVP") && !"N".equals(topVO.asString("AJUSTAVP")) && BaixaHelper.temMoeda(topVO.asInt("CODMOEDAVP"), false)) {
					return true;
				}
		    }
		}
		return false;
    }

    /**
     * Looks for an origin 'P' integration line for the row's NUFIN whose REFERENCIA is the first
     * day of REFCTBZ's month. It closes the jdbcWrapper it receives, which is why callers pass a
     * fresh session on each call.
     */
    public static boolean ehJuroValorPresenteContabilizado(DynamicVO ajustaValorPresenteVO, JdbcWrapper jdbcWrapper) throws Exception {
		try {
	    	NativeSql sql = new NativeSql(jdbcWrapper);
	    	try{
				sql.appendSql("SELECT *  ");
				sql.appendSql("FROM TCBINT ");
				sql.appendSql("WHERE NUNICO = :NUNICO AND REFERENCIA = :REFERENCIA AND ORIGEM = 'P' ");
				sql.setNamedParameter("NUNICO", ajustaValorPresenteVO.asBigDecimal("NUFIN"));
				sql.setNamedParameter("REFERENCIA", new Timestamp(TimeUtils.getMonthStart(ajustaValorPresenteVO.asTimestamp("REFCTBZ").getTime())));		    
				ResultSet rs = sql.executeQuery();
				return rs.next();
		    } finally {
		    	NativeSql.releaseResources(sql);
		    }
	    } finally {
		    if(jdbcWrapper!=null){
		    	JdbcWrapper.closeSession(jdbcWrapper);
		    }
		}		    
    }

    /**
     * Title-wide check: true if any origin 'P' integration line exists for NUFIN, whatever its
     * reference.
     */
    public static boolean temJuroValorPresenteContabilizado(DynamicVO finVO) throws Exception {
    	JdbcWrapper jdbc = null;
	
    	try {
    		jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
    		NativeSql sql = new NativeSql(jdbc);
	
    		try {
				sql.appendSql("SELECT * FROM TCBINT ");
				sql.appendSql("WHERE  NUNICO = :NUNICO AND ORIGEM = 'P'");
				sql.setNamedParameter("NUNICO", finVO.asBigDecimal("NUFIN"));
				ResultSet rs = sql.executeQuery();
				return rs.next();
		    }
		    finally {
		    	NativeSql.releaseResources(sql);
		    }
    	}
    	finally {
    		JdbcWrapper.closeSession(jdbc);
    	}
    }

    /**
     * Blocks deletion of an eligible title with posted interest unless the session marks a
     * reversal in progress.
     */
    public static void validaExclusaoFinanceiro(DynamicVO finVO) throws Exception {
		if (ajustaValorPresente(finVO)) {
		    boolean estornando = (Boolean)JapeSession.getProperty("mov.financeiro.estornando", Boolean.FALSE);
		    if (!estornando && temJuroValorPresenteContabilizado(finVO)) {
			throw new Exception(new StringBuilder().append("Financeiro: ").append(finVO.asBigDecimal("NUFIN")).append(" tem juro do valor presente contabilizado!\nNão pode excluir!").toString());
		    }
		}
    }
    /**
     * Raises an error when an eligible title with posted interest has DTNEG, VLRDESDOB,
     * CODTIPOPER, CODTIPTIT or DTVENC changing outside settlement and reversal. Otherwise it
     * recalculates in order: new rows, title totals, then asset values for the same note. A null
     * modifingFields skips the error check and routes the title update through its stored entity.
     */
    public static void calculaValorPresente(DynamicVO finVO, ModifingFields modifingFields) throws Exception {
		if (ajustaValorPresente(finVO)) {
		    boolean baixando = (Boolean)JapeSessionContext.getProperty("mov.financeiro.baixando", Boolean.FALSE);
		    boolean estornando = (Boolean) JapeSession.getProperty("mov.financeiro.estornando", Boolean.FALSE);
		    
		    if (!baixando && !estornando && modifingFields != null && modifingFields.isModifingAny("DTNEG,VLRDESDOB,CODTIPOPER,CODTIPTIT,DTVENC") && temJuroValorPresenteContabilizado(finVO)) {
		    	throw new Exception(new StringBuilder().append("Financeiro: ").append(finVO.asBigDecimal("NUFIN")).append(" tem juro do valor presente contabilizado!\nNão pode alterar!").toString());
		    } else {
			    CalculoValorPresente calculoValorPresenteHelper = new CalculoValorPresente();
			    calculoValorPresenteHelper.setFinanceiro(finVO);
			    calculoValorPresenteHelper.calcularValorPresente();			    
			    calculoValorPresenteHelper.atualizaValorPresenteFinanceiro(modifingFields);
			    calculoValorPresenteHelper.calculaVPImobFinanceiroListener();
		    }
		}
    }

	/**
	 * VALORPRESENTE is VLRDESDOB minus the stored interest total read after the rows were written;
	 * with the earlier example, 1000 - 29.32 = 970.68.
	 */
	private void atualizaValorPresenteFinanceiro(ModifingFields modifingFields) throws Exception {
		double vlrTotalJuros = getVlrJuro();
	    double vlrPresente = finVO.asDouble("VLRDESDOB") - vlrTotalJuros;
	    
	    // Inside a listener the VO in flight is changed and reevaluation requested; without one
	    // the title is reloaded and saved, which also replaces finVO with the stored VO.
	    if (modifingFields != null) {
	    	finVO.setProperty("JUROSAVP", BigDecimal.valueOf(vlrTotalJuros));
			finVO.setProperty("VALORPRESENTE", BigDecimal.valueOf(vlrPresente));
			modifingFields.setReavaliate(true);
	    } else {
	    	PersistentLocalEntity finEntity = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", new Object[] { finVO.asBigDecimal("NUFIN") });
	    	finVO = (DynamicVO) finEntity.getValueObject();
	    	finVO.setProperty("JUROSAVP", BigDecimal.valueOf(vlrTotalJuros));
			finVO.setProperty("VALORPRESENTE", BigDecimal.valueOf(vlrPresente));
			finEntity.setValueObject((EntityVO) finVO);
	    }
	} 

    /**
     * During a settlement, moves the title's posted interest lines to the settling titles in
     * proportion to their values and shifts REFCTBZ on its rows; ineligible titles are left
     * untouched.
     */
    public static void divideTCBINT(Timestamp dataBaixa, DynamicVO finVO, Collection<FinanceiroBaixa> financeirosBaixa, double totalTitulos) throws Exception {
		if (!ajustaValorPresente(finVO)) {
		    return;
		}
	
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Collection<PersistentLocalEntity> integracoes;
		BigDecimal vlrIntDest;
		BigDecimal vlrInt;
	
		FinderWrapper ajustesValorPresenteFinder = new FinderWrapper("AjustaValorPresente", "this.NUFIN = ?", new Object[] { finVO.asBigDecimal("NUFIN") });
	
		Collection<PersistentLocalEntity> ajustesValorPresente = dwfEntityFacade.findByDynamicFinder(ajustesValorPresenteFinder);
		if ((ajustesValorPresente != null) && (!ajustesValorPresente.isEmpty())) {
			for (PersistentLocalEntity ajustaValorPresenteEntity : ajustesValorPresente) {
	    		DynamicVO ajustaValorPresenteVO = (DynamicVO) ajustaValorPresenteEntity.getValueObject();
	    		
	    		// Título possui juros de valor presente. A integração contábil será transferida para os financeiros da baixa
	    		// proporcionalmente ao valor baixado e o 'REFCTBZ' será atualizado para o 'REFJURO' atual.
	    		if (ehJuroValorPresenteContabilizado(ajustaValorPresenteVO, dwfEntityFacade.getJdbcWrapper())) {
	    			// Integration lines are found by the month start of the stored REFCTBZ, so
	    			// REFCTBZ may only change after this lookup.
	    			FinderWrapper integracaoFinder = new FinderWrapper("IntegracaoContabFin", "this.ORIGEM = 'P' AND this.NUNICO = ? AND this.REFERENCIA = onlyDate(?)", new Object[] { ajustaValorPresenteVO.asBigDecimal("NUFIN"), new Timestamp(TimeUtils.getMonthStart(ajustaValorPresenteVO.asTimestamp("REFCTBZ").getTime())) });
	    			integracoes = dwfEntityFacade.findByDynamicFinder(integracaoFinder);
	    			
	    			for (PersistentLocalEntity integracaoEntity : integracoes) {
	    				DynamicVO integracaoVO = (DynamicVO) integracaoEntity.getValueObject();
	    				double vlrLanc = integracaoVO.asDouble("VLRLANC");
	    				for (FinanceiroBaixa financeiroBaixa : financeirosBaixa) {
	    					DynamicVO integracaoDestVO = integracaoVO.buildClone();
	    					integracaoDestVO.setProperty("NUNICO", financeiroBaixa.nufin);
	    					// Each settling title gets round(VLRLANC * its value / totalTitulos,
	    					// 2) and the source line keeps what is left. Example: VLRLANC 100,
	    					// totalTitulos 1000, titles of 600 and 400 get 60 then 40, and the
	    					// source goes from 100 to 40 to 0; vlrLanc stays the value read before
	    					// this loop.
	    					vlrIntDest = BigDecimalUtil.getRounded(vlrLanc * financeiroBaixa.vlrDesdob / totalTitulos, 2);
	    					vlrInt = integracaoDestVO.asBigDecimalOrZero("VLRLANC").subtract(vlrIntDest);
	    					integracaoVO.setProperty("VLRLANC", vlrInt);
	    					integracaoDestVO.setProperty("VLRLANC", vlrIntDest);
	    					integracaoEntity.setValueObject((EntityVO) integracaoVO);
	    					dwfEntityFacade.createEntity("IntegracaoContabFin", (EntityVO) integracaoDestVO);
	    				}
					}
	    			
	    			// Posted rows now point at their own interest reference.
	    			ajustaValorPresenteVO.setProperty("REFCTBZ", ajustaValorPresenteVO.asTimestamp("REFJURO"));
	    		} else if (TimeUtils.compareOnlyDates(ajustaValorPresenteVO.asTimestamp("REFJURO"), dataBaixa) >= 0) {
	    			ajustaValorPresenteVO.setProperty("REFCTBZ", dataBaixa);
	    		}
	    		
	    		ajustaValorPresenteEntity.setValueObject((EntityVO) ajustaValorPresenteVO);
	    	}
		}

		// Second pass over the settling titles flagged alterarRefCTBZ: their own unposted rows
		// dated from the settlement on get REFCTBZ set to it.
		for (FinanceiroBaixa financeiroBaixa : financeirosBaixa) {
	    	if (!financeiroBaixa.alterarRefCTBZ) {
	    		continue;
	    	}
	    	ajustesValorPresenteFinder = new FinderWrapper("AjustaValorPresente", "this.NUFIN = ?", new Object[] { financeiroBaixa.nufin });
	    	ajustesValorPresente = dwfEntityFacade.findByDynamicFinder(ajustesValorPresenteFinder);
	    	if ((ajustesValorPresente != null) && (!ajustesValorPresente.isEmpty())) {
	    		for (PersistentLocalEntity ajustaValorPresenteEntity : ajustesValorPresente) {
	    			DynamicVO ajustaValorPresenteVO = (DynamicVO) ajustaValorPresenteEntity.getValueObject();
	    			if (!ehJuroValorPresenteContabilizado(ajustaValorPresenteVO, dwfEntityFacade.getJdbcWrapper()) && TimeUtils.compareOnlyDates(ajustaValorPresenteVO.asTimestamp("REFJURO"), dataBaixa) >= 0) {
	    				ajustaValorPresenteVO.setProperty("REFCTBZ", dataBaixa);
	    				ajustaValorPresenteEntity.setValueObject((EntityVO) ajustaValorPresenteVO);
	    			}
	    		}
	    	}
	    }
    }

    /**
     * Settling title passed to divideTCBINT: nufin receives a share of the posted lines, vlrDesdob
     * weighs that share against totalTitulos, and alterarRefCTBZ opts its own rows into the
     * REFCTBZ shift.
     */
    public static class FinanceiroBaixa {
		BigDecimal nufin;
		double vlrDesdob;
		boolean alterarRefCTBZ = false;
	
		public FinanceiroBaixa(BigDecimal nufin, double valor, boolean alterarRefCTBZ) {
		    this.nufin = nufin;
		    this.vlrDesdob = valor;
		    this.alterarRefCTBZ = alterarRefCTBZ;
		}
    }
    
    /**
     * After a change to an eligible title, sets each posted integration line to its row's current
     * VLRJURO rounded to 2 places, then sets REFCTBZ to REFJURO on every row; the lookup uses the
     * old REFCTBZ, hence that order.
     */
    public static void alteraVlrLancTCBINT(DynamicVO finVO) throws Exception {
		if (!ajustaValorPresente(finVO)) {
		    return;
		}
			
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Collection<PersistentLocalEntity> integracoes;
		FinderWrapper ajustesValorPresenteFinder = new FinderWrapper("AjustaValorPresente", "this.NUFIN = ?", new Object[] { finVO.asBigDecimal("NUFIN") });
		
		Collection<PersistentLocalEntity> ajustesValorPresente = dwfEntityFacade.findByDynamicFinder(ajustesValorPresenteFinder);
		
		if ((ajustesValorPresente == null) || (ajustesValorPresente.isEmpty())) {
		    return;
		}
	
		for (PersistentLocalEntity ajustaValorPresenteEntity : ajustesValorPresente) {
		    DynamicVO ajustaValorPresenteVO = (DynamicVO) ajustaValorPresenteEntity.getValueObject();
		    // O REFCTBZ será atualizado para o REFJURO atual. O valor contabilizado será atualizado
		    // com o valor do juro, caso a TCBINT dos juros já esteja gerada.
		    if (ehJuroValorPresenteContabilizado(ajustaValorPresenteVO, dwfEntityFacade.getJdbcWrapper())) {
	    		FinderWrapper integracaoFinder = new FinderWrapper("IntegracaoContabFin", "this.ORIGEM = 'P' AND this.NUNICO = ? AND this.REFERENCIA = onlyDate(?)", new Object[] { ajustaValorPresenteVO.asBigDecimal("NUFIN"), new Timestamp(TimeUtils.getMonthStart(ajustaValorPresenteVO.asTimestamp("REFCTBZ").getTime())) });
	    		integracoes = dwfEntityFacade.findByDynamicFinder(integracaoFinder);
	    		
	    		for (PersistentLocalEntity integracaoEntity : integracoes) {
	    			DynamicVO integracaoVO = (DynamicVO) integracaoEntity.getValueObject();
	    			
	    			integracaoVO.setProperty("VLRLANC", BigDecimalUtil.getRounded(ajustaValorPresenteVO.asDouble("VLRJURO"),2) );
	    			integracaoEntity.setValueObject((EntityVO) integracaoVO);
	    		}
		    }
		    ajustaValorPresenteVO.setProperty("REFCTBZ", ajustaValorPresenteVO.asTimestamp("REFJURO"));
		    ajustaValorPresenteEntity.setValueObject((EntityVO) ajustaValorPresenteVO);
		}
    }

    /**
     * Deletes the integration lines matching each posted row of an eligible title, located by
     * REFCTBZ's month; the AjustaValorPresente rows themselves stay.
     */
    public static void removeIntegracaoFin(DynamicVO finVO) throws Exception {
		if (!ajustaValorPresente(finVO)) {
		    return;
		}
	
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Collection<DynamicVO> ajustaValorPresente = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("AjustaValorPresente", " this.NUFIN = " + finVO.asBigDecimal("NUFIN")));
	
		for (DynamicVO ajustaValorPresenteVO : ajustaValorPresente) {
		    if (ehJuroValorPresenteContabilizado(ajustaValorPresenteVO, dwfEntityFacade.getJdbcWrapper())) {
			FinderWrapper integracaoFinder = new FinderWrapper("IntegracaoContabFin", "this.ORIGEM = 'P' AND this.NUNICO = ? AND this.REFERENCIA = onlyDate(?)", new Object[] { ajustaValorPresenteVO.asBigDecimal("NUFIN"), new Timestamp(TimeUtils.getMonthStart(ajustaValorPresenteVO.asTimestamp("REFCTBZ").getTime())) });
			dwfEntityFacade.removeByCriteria(integracaoFinder);
		    }
		}
    }
    
    /**
     * For a title tied to a note, recalculates the asset matching each note item with USOPROD 'I',
     * taking the first match per item. The session flag set here tells calculaVPImob to keep
     * VLRDEPORIG, and the finally block clears it on every exit, early returns included.
     */
    public void calculaVPImobFinanceiroListener() throws Exception {
		try {
		    if (finVO.asBigDecimal("NUNOTA") == null) {
		    	return;	
		    }
			    
		    JapeSession.putProperty("br.com.meldaria.mge.calcula.valor.presente.financeiro", true);
			    
		    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			    
		    FinderWrapper finder = new FinderWrapper("Financeiro", "this.NUNOTA = ? ", new Object[] { finVO.getProperty("NUNOTA") });
		    Collection<?> financeiros = dwfEntityFacade.findByDynamicFinder(finder);
			    
		    if ((financeiros == null) || (financeiros.isEmpty())) {
			   	return;
		    }
		    
		    Collection<?> itens = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ? and this.USOPROD = 'I'", new Object[] { finVO.asBigDecimal("NUNOTA") }));
		    
		    JdbcWrapper jdbcWrapper = null;
		    try {
		    	jdbcWrapper = dwfEntityFacade.getJdbcWrapper();

			    for (Iterator iterator = itens.iterator(); iterator.hasNext();) {
			    	DynamicVO itemVO = (DynamicVO) iterator.next();
			    	Collection<?> imobilizado = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Imobilizado", "this.NUNOTA = ? AND this.CODPROD = ?", new Object[] { itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("CODPROD") }));
			    	if ((imobilizado != null) && (!imobilizado.isEmpty())) {
			    		PersistentLocalEntity imobilizadoEntity = (PersistentLocalEntity) imobilizado.iterator().next();
			    		DynamicVO imobilizadoVO = (DynamicVO) imobilizadoEntity.getValueObject();
			    		calculaVPImob(imobilizadoVO, jdbcWrapper);
			    		imobilizadoEntity.setValueObject((EntityVO) imobilizadoVO);
			    	}
			    }
		    } finally {			    	
		    	JdbcWrapper.closeSession(jdbcWrapper);
		    }
		} finally {
		    JapeSession.putProperty("br.com.meldaria.mge.calcula.valor.presente.financeiro", false);
		}
    }
    
    
	/**
	 * Asset-side listener: skips assets with a null or zero NUNOTA, runs validaCalculoVPImob, and
	 * recalculates only if the note has an item with USOPROD 'I' for the asset's product; its flag
	 * is cleared in finally.
	 */
	public static void calculaVPImobilizadoListener(DynamicVO imobilizadoVO, ModifingFields modifingFields) throws Exception {
		try {
			if ((imobilizadoVO.asBigDecimal("NUNOTA") == null) || (BigDecimal.ZERO.equals(imobilizadoVO.asBigDecimalOrZero("NUNOTA")))) {
			    return;
			}
		    
			JapeSession.putProperty("br.com.meldaria.mge.calcula.valor.presente.imobilizado", true);
			    
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			
			validaCalculoVPImob(imobilizadoVO.asBigDecimal("NUNOTA"), dwfEntityFacade);			    		
			    
			Collection<?> itens = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.USOPROD = 'I' AND this.CODPROD = ?", new Object[] { imobilizadoVO.asBigDecimal("NUNOTA"), imobilizadoVO.asBigDecimal("CODPROD") }));
						    
			JdbcWrapper jdbcWrapper = null;
			
			try {
				jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
				if ((itens != null) && (!itens.isEmpty())) {
			    	
					calculaVPImob(imobilizadoVO, jdbcWrapper);
						
			    	if (modifingFields != null) {
							modifingFields.setReavaliate(true);
			    	}
				}
			} finally {			    	
			    JdbcWrapper.closeSession(jdbcWrapper);
			}		    	    
		    
		} finally {
			JapeSession.putProperty("br.com.meldaria.mge.calcula.valor.presente.imobilizado", false);
		}
	}
	
	/**
	 * Outside the financeiro path, the current VLRDEP is copied to VLRDEPORIG first and becomes
	 * the base the ratio scales; in the financeiro path the stored base is kept, so the ratio
	 * applies to it rather than to an already scaled VLRDEP.
	 */
	private static void calculaVPImob(DynamicVO imobilizadoVO, JdbcWrapper jdbcWrapper) throws Exception {
		boolean calculaVpFin = ((Boolean)JapeSession.getProperty("br.com.meldaria.mge.calcula.valor.presente.financeiro", Boolean.FALSE)).booleanValue();
	    if (!calculaVpFin) {
	    	imobilizadoVO.setProperty("VLRDEPORIG", imobilizadoVO.getProperty("VLRDEP"));
	    }
	    		
	    double indiceValorPresente = indiceValorPresente(imobilizadoVO.asBigDecimal("NUNOTA"), jdbcWrapper);
	    
	    // Example: note titles totalling 1000 with present value 950 give ratio 0.95; VLRAQUISICAO
	    // 2000 becomes VALORPRESENTE 1900 and VLRDEPORIG 300 becomes VLRDEP 285. A zero ratio
	    // leaves VLRDEP equal to VLRDEPORIG.
	    double valorPresente = imobilizadoVO.asDouble("VLRAQUISICAO") * indiceValorPresente;
	    imobilizadoVO.setProperty("VALORPRESENTE", BigDecimal.valueOf(BigDecimalUtil.getRoundedDouble(valorPresente, 2)));
	    
	    double vlrDep = (indiceValorPresente == 0) ? imobilizadoVO.asDouble("VLRDEPORIG") : imobilizadoVO.asDouble("VLRDEPORIG") * indiceValorPresente;
	    imobilizadoVO.setProperty("VLRDEP", BigDecimalUtil.getRounded(vlrDep,2));
	}
    
    /**
     * Reads the note header and, when it has an operation type, returns at the first of: AJUSTAVP
     * N or no currency per BaixaHelper.temMoeda, ATUALBEM N, or any title of the note whose title
     * type has AJUSTAVP S.
     */
    private static void validaCalculoVPImob(BigDecimal nunota, EntityFacade dwfEntityFacade) throws Exception {
    	DynamicVO cabVO =  (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] {nunota});
		
    	DynamicVO topVO = null;
    	
    	// Verifica o tipo de operação
    	if (!BigDecimalUtil.isEmpty(cabVO.asBigDecimal("CODTIPOPER"))) {
    		
    		topVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TipoOperacao", new Object[] {cabVO.asBigDecimal("CODTIPOPER"), cabVO.asTimestamp("DHTIPOPER")});
    		
			if (("N".equals(topVO.asString("AJUSTAVP"))) || (!BaixaHelper.temMoeda(topVO.asInt("CODMOEDAVP"), false))) {
			    return;
			}
	
			if ("N".equals(topVO.asString("ATUALBEM"))) {
			    return;
			}
	
			FinderWrapper finder = new FinderWrapper("Financeiro", "this.NUNOTA = ? AND TipoTitulo->AJUSTAVP = 'S' ", new Object[] { cabVO.getProperty("NUNOTA") });
			Collection<?> financeiros = dwfEntityFacade.findByDynamicFinder(finder);
			if ((financeiros != null) && (!financeiros.isEmpty())) {
			    return;
			}
    	} 
    }
    
    /**
     * Ratio of summed VALORPRESENTE to summed VLRDESDOB over the note's titles. With no titles the
     * sums are SQL NULL, which getDouble reads as 0, so like any non-positive total it falls
     * through to 1 and leaves asset values unscaled.
     */
    private static double indiceValorPresente(BigDecimal nunota, JdbcWrapper jdbcWrapper) throws Exception {
    	NativeSql sql = new NativeSql(jdbcWrapper);
    	try {
    		sql.appendSql("SELECT SUM(VLRDESDOB) AS TOTVLRDESDOB, SUM(VALORPRESENTE) AS TOTVALORPRESENTE ");
    		sql.appendSql("FROM TGFFIN ");
    		sql.appendSql("WHERE NUNOTA = :NUNOTA ");
    		sql.setNamedParameter("NUNOTA", nunota);
    	
    		ResultSet rs = sql.executeQuery();
    		if (rs.next()) {
    	    	double totValorPresente = rs.getDouble("TOTVALORPRESENTE");
    	    	double totVlrDesdob = rs.getDouble("TOTVLRDESDOB");
    	    	if (totVlrDesdob > 0) {
    	    		double indice = totValorPresente / totVlrDesdob;
    	    		return indice;
    	    	}
    	    }
	    } finally {
	    	NativeSql.releaseResources(sql);
	    }
	    return 1;
    }
}
