/*
 * Validates goals ("metas") and generates their per-period records. The cycle checks build a graph
 * of TopologicalSorter Node objects keyed by NUMET, taken either from NUMETPAI parent links or
 * from goal numbers cited in expression text, and report the first cycle the sorter detects. A
 * caller-owned cacheMetasVO map is shared by the validators: each goal fetched is stored there so
 * later lookups in the same run reuse it. geraPrevistosMetaNoExercicio walks an exercise's date
 * range one period at a time, following the goal's periodicity, and creates one RealizadoMeta row
 * per period. The remaining methods check break entities and parameter names with finders, and
 * each failure throws an SKError-registered exception.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.TopologicalSorter;
import com.meldaria.util.TopologicalSorter.Edge;
import com.meldaria.util.TopologicalSorter.Node;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.FinderException;

public class MetasGestaoIndicadoresHelper {
	
	/**
	 * Periodicity codes compared with the PERIODICIDADE column. Both date switches below key on
	 * them. An unmatched code leaves the period end at its start, which gives one-day periods, and
	 * it yields an empty description.
	 */
	private static final int META_SEMANAL= 1;
	private static final int META_QUINZENAL= 2;
	private static final int META_MENSAL= 3;
	private static final int META_BIMESTRAL=4;
	private static final int META_TRIMESTRAL=5;
	private static final int META_SEMESTRAL=6;
	private static final int META_ANUAL= 7;
	private static final int META_BIENAL= 8;
	private static final int META_SEMANAL_DOM_A_SAB= 9;
	
	/**
	 * Finds an expression function followed by a parenthesised integer, with any case and any
	 * whitespace, for example "Real( 12 )". Group 2 holds the referenced goal number. Because
	 * there is no word boundary, a match can begin inside a longer identifier.
	 */
	public static final Pattern patternJs = Pattern.compile("(temPrevAcum|temRealAcum|temPrev|temReal|prev|prevAcum|real|realAcum)\\s*\\(\\s*(\\d+)\\s*\\)", Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
	
	/**
	 * Checks the parent hierarchy. A null expression-field list selects the NUMETPAI walk.
	 */
	public static void validaReferenciasCiclicas(DynamicVO metaAlteradaVO, Map<BigDecimal, DynamicVO> cacheMetasVO, EntityFacade dwfEntityFacade) throws Exception{
		validaReferenciasCiclicas(metaAlteradaVO, null, cacheMetasVO, dwfEntityFacade);
	}
	
	/**
	 * The edited goal is cached first, so graph building reads its unsaved values instead of the
	 * stored row. Later checks, such as the periodicity comparison, also expect it to be in the
	 * cache.
	 */
	public static void validaReferenciasCiclicas(DynamicVO metaAlteradaVO, String[] campoJs, Map<BigDecimal, DynamicVO> cacheMetasVO, EntityFacade dwfEntityFacade) throws Exception{
		cacheMetasVO.put(metaAlteradaVO.asBigDecimal("NUMET"), metaAlteradaVO);
		Map<BigDecimal, Node> metasNodes = new HashMap<BigDecimal, Node>();
		
		if (campoJs==null){
			generateMetasNodesPorHierarquia(metaAlteradaVO, cacheMetasVO, metasNodes, dwfEntityFacade);
		} else{
			generateMetasNodesPorExpressao(campoJs, metaAlteradaVO, cacheMetasVO, metasNodes, dwfEntityFacade);
		}
		
		
		// All nodes go to the sorter at once, so a cycle is found even when it does not pass
		// through the edited goal.
		TopologicalSorter sorter = new TopologicalSorter();
		sorter.doTopologicalSort(metasNodes.values());
		
		// A non-null edge means a cycle. Its endpoint names are the "NUMET (DESCRICAO)" labels
		// built when the nodes were created.
		Edge cycleSource = sorter.getDetectedCycleSource();
		if(cycleSource!=null){
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01494", new Exception("Foi detectada uma dependência cíclica entre a meta " + cycleSource.from.name + " e a meta " + cycleSource.to.name + "."));
		}
	}
	
	/**
	 * Takes each goal whose expressions cite this one, loading it from the cache or the database
	 * and caching it, and requires the same periodicity as the changed goal. It stops at the first
	 * mismatch or at the first dependent that cannot be found.
	 */
	public static void validaPeriodicidadeMetasDependentes(DynamicVO metVO, Map<BigDecimal, DynamicVO> cacheMetasVO, EntityFacade dwfEntityFacade) throws Exception{
		
		BigDecimal nuMet = metVO.asBigDecimal("NUMET");
		List<BigDecimal> listDependentes = getListDependentes(nuMet, dwfEntityFacade);
		for (BigDecimal nuMetDependente : listDependentes){
			DynamicVO metDependenteVO = cacheMetasVO.get(nuMetDependente);
			if (metDependenteVO == null){
				try{
					metDependenteVO = ((DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("MetaGestaoIndicadores", new Object[] {nuMetDependente}));
				}catch(FinderException e){
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01495", new Exception("A meta " + nuMetDependente + " não existe."));
				}
				
				cacheMetasVO.put(nuMetDependente, metDependenteVO);
			}
			
			if (!(metVO.asInt("PERIODICIDADE")== metDependenteVO.asInt("PERIODICIDADE"))){
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01496", new Exception("Não é possível alterar a periodicidade da meta " + nuMet + " porque a meta dependente "+ nuMetDependente+" possui periodicidade diferente."));
			}
		}
	}

	/**
	 * Adds an edge from child to parent and recurses only when the parent node is new. A revisit
	 * therefore ends the walk, and the sorter sees the loop. Example with 5→7→5: create node 5,
	 * create node 7 and recurse, find 5 existing and add edge 7→5, return, then add edge 5→7.
	 */
	private static void generateMetasNodesPorHierarquia(DynamicVO metaPartidaVO,
			Map<BigDecimal, DynamicVO> cacheMetasVO,
			Map<BigDecimal, Node> metasNodes, EntityFacade dwfEntityFacade) throws Exception {
		BigDecimal nuMetPartida = metaPartidaVO.asBigDecimal("NUMET");
		
		// The node may already exist if this goal was reached earlier as some other goal's parent.
		Node metaNode = metasNodes.get(nuMetPartida);
		if(metaNode==null){
			metaNode = new Node(""+nuMetPartida+" ("+metaPartidaVO.asString("DESCRICAO")+")");
			metasNodes.put(nuMetPartida, metaNode);
		}
		
		if (metaPartidaVO.getProperty("NUMETPAI")!=null){
			BigDecimal nuMetPai = metaPartidaVO.asBigDecimal("NUMETPAI");
			// longValue comparison catches direct self-parenting before any lookup, whatever the
			// BigDecimal scale.
			if (nuMetPartida.longValue()==nuMetPai.longValue()){
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01497", new Exception("Uma meta não pode ser pai dela mesma."));
			}
			
			DynamicVO metaPaiVO = cacheMetasVO.get(nuMetPai);
			if (metaPaiVO == null){
				try{
					metaPaiVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("MetaGestaoIndicadores", new Object[] {nuMetPai});
				}catch(FinderException e){
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01498", new Exception("A meta " + nuMetPartida + " depende da meta " + nuMetPai + " que não existe."));
				}
				
				cacheMetasVO.put(nuMetPai, metaPaiVO);
			}
			
			Node paiNode = metasNodes.get(nuMetPai);
			if (paiNode ==null){
				paiNode=new Node(""+nuMetPai+" ("+metaPaiVO.asString("DESCRICAO")+")");
				metasNodes.put(nuMetPai,paiNode);
				
				generateMetasNodesPorHierarquia(metaPaiVO, cacheMetasVO, metasNodes, dwfEntityFacade);
			}
			
			metasNodes.get(nuMetPartida).addEdge(paiNode);
		}
	}
	
	/**
	 * Recursion reuses the same field list for every referenced goal, so the whole reachable
	 * dependency graph is checked against the same set of expression fields.
	 */
	private static void generateMetasNodesPorExpressao(String[] camposExpressao, DynamicVO metaPartidaVO,
			Map<BigDecimal, DynamicVO> cacheMetasVO,
			Map<BigDecimal, Node> metasNodes, EntityFacade dwfEntityFacade) throws Exception {
		StringBuffer expBuf = new StringBuffer();
		// A field counts only when it is non-null and its type column (see getTypeExp) is "C" in
		// any case. Fields with any other type, or with no known type, are skipped.
		for (String campo : camposExpressao) {
			char[] expJs = metaPartidaVO.asClob(campo);
			if (expJs!=null && "C".equalsIgnoreCase(getTypeExp(metaPartidaVO, campo))) {
				expBuf.append(expJs);
			}
		}
		
		// A goal without qualifying expression text gets no node of its own here. A referencing
		// goal may still have created one for it before recursing.
		if (expBuf.length() == 0){
			return;
		}
		
		BigDecimal nuMetPartida = metaPartidaVO.asBigDecimal("NUMET");
		
		Node metaNode = metasNodes.get(nuMetPartida);
		if(metaNode==null){
			metaNode = new Node(""+nuMetPartida+" ("+metaPartidaVO.asString("DESCRICAO")+")");
			metasNodes.put(nuMetPartida, metaNode);
		}
		
		Matcher m = patternJs.matcher(expBuf.toString());
	    // Each reference, including a repeated one, fetches and caches the cited goal, checks
	    // periodicity and adds an edge to it.
	    while (m.find()) {
	    	BigDecimal nuMetDep = new BigDecimal(m.group(2));
	    	DynamicVO metaDepVO = cacheMetasVO.get(nuMetDep);
			
			if (metaDepVO == null){
				try{
					metaDepVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("MetaGestaoIndicadores", new Object[] {nuMetDep});
				}catch(FinderException e){
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01499", new Exception("A meta " + nuMetPartida + " depende da meta " + nuMetDep + " que não existe."));
				}
				
				cacheMetasVO.put(nuMetDep, metaDepVO);
			}
			
			Node depNode = metasNodes.get(nuMetDep);
			// Recursion happens only for a newly seen goal. This bounds the walk and leaves
			// back-references as edges for the sorter to flag.
			if (depNode ==null){
				depNode=new Node(""+nuMetDep+" ("+metaDepVO.asString("DESCRICAO")+")");
				metasNodes.put(nuMetDep,depNode);
				
				generateMetasNodesPorExpressao(camposExpressao, metaDepVO, cacheMetasVO, metasNodes, dwfEntityFacade);
			}
			
			// Both goals are in the cache at this point: the starting goal was cached either in
			// validaReferenciasCiclicas or before its own recursive call.
			if ( !(cacheMetasVO.get(nuMetPartida).asInt("PERIODICIDADE")==cacheMetasVO.get(nuMetDep).asInt("PERIODICIDADE"))){
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01500", new Exception("A meta \""+ metasNodes.get(nuMetPartida).name + "\" não pode depender da meta \""+metasNodes.get(nuMetDep).name +"\" pois possuem periodicidades diferentes."));
			}
			
			metasNodes.get(nuMetPartida).addEdge(depNode);
	    }
	}
		

	/**
	 * Resolves the exercise and the goal from the CODEXE and NUMET keys of the goal-exercise row,
	 * then delegates.
	 */
	public static void geraPrevistosMetaNoExercicio(DynamicVO metaExercicioVO) throws Exception{
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		DynamicVO exercicioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ExercicioGestaoIndicadores", new Object[] {metaExercicioVO.asBigDecimal("CODEXE")});
		
		DynamicVO metaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("MetaGestaoIndicadores", new Object[] {metaExercicioVO.asBigDecimal("NUMET")});
		
		geraPrevistosMetaNoExercicio(metaVO, exercicioVO);
	}
	
	/**
	 * Each pass records the period start, moves the calendar to the period end (never past DTFIN),
	 * creates the row, then steps one day to the next start. The do-while creates at least one
	 * row. Example: a monthly goal over an exercise spanning one calendar year yields twelve rows.
	 */
	public static void geraPrevistosMetaNoExercicio(DynamicVO metaVO, DynamicVO exercicioVO) throws Exception{
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		Timestamp dtIni = exercicioVO.asTimestamp("DTINI");
		Timestamp dtFin = exercicioVO.asTimestamp("DTFIN");
		int periodoMeta = metaVO.asInt("PERIODICIDADE");
		
		Calendar cal = new GregorianCalendar();
		Timestamp perIni;
		cal.setTimeInMillis(dtIni.getTime());
		do{
			perIni = new Timestamp(cal.getTimeInMillis());
			avancaCalendarioParaFinalPeriodo(cal, periodoMeta, dtFin);
			geraPrevistoNoPeriodo(metaVO.asBigDecimal("NUMET"), exercicioVO.asBigDecimal("CODEXE"), periodoMeta, perIni, cal, dwfEntityFacade);
			cal.add(Calendar.DATE, 1);
		}while(cal.getTimeInMillis()<=dtFin.getTime());
		
	}

	/**
	 * Builds a RealizadoMeta from the entity defaults, fills keys and period bounds, starts both
	 * FAROL values at zero, stamps both change times with the same clock and the current user, and
	 * persists it.
	 */
	private static void geraPrevistoNoPeriodo(BigDecimal nuMet,
			BigDecimal codExe, int periodoMeta, Timestamp perIni,
			Calendar calFinalPeriodo, EntityFacade dwfEntityFacade) throws Exception {
		DynamicVO rmeVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("RealizadoMeta");
		
		rmeVO.setProperty("NUMET", nuMet);
		rmeVO.setProperty("CODEXE", codExe);
		rmeVO.setProperty("PERINI", perIni);
		rmeVO.setProperty("PERFIN", new Timestamp(calFinalPeriodo.getTimeInMillis()));
		rmeVO.setProperty("FAROL", BigDecimal.ZERO);
		rmeVO.setProperty("FAROLACUM", BigDecimal.ZERO);
		// The description is derived from the period end, not the start.
		rmeVO.setProperty("DESCRPERIODO", getDescricaoPeriodo(periodoMeta, calFinalPeriodo));
		rmeVO.setProperty("DHALTERREAL", TimeUtils.getNow());
		rmeVO.setProperty("DHALTERPREV", TimeUtils.getNow());
		rmeVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
		
		
		dwfEntityFacade.createEntity("RealizadoMeta", (EntityVO)rmeVO);
	}

	/**
	 * Labels are computed from the period end date. Calendar.MONTH is zero-based, which the
	 * divisions below rely on.
	 */
	private static String getDescricaoPeriodo(int periodoMeta, Calendar calFinPeriodo) {
		SimpleDateFormat df = new SimpleDateFormat();
		StringBuffer descricao = new StringBuffer();
		
		switch (periodoMeta) {
			case META_SEMANAL:
				df.applyLocalizedPattern("MMM yyyy");
				// DAY_OF_WEEK_IN_MONTH is 1 for days 1–7, 2 for days 8–14 and so on. This matches
				// the seven-day blocks from the 1st that the period advance uses.
				descricao.append(calFinPeriodo.get(Calendar.DAY_OF_WEEK_IN_MONTH)).append("ª sem. ").append(df.format(calFinPeriodo.getTime()));
				break;
				
			case META_QUINZENAL:
				// Days 1–15 give 15/16=0, so "1ª". Days 16–31 give 1, so "2ª".
				int quinzena = 1 + (calFinPeriodo.get(Calendar.DAY_OF_MONTH) / 16);
				df.applyLocalizedPattern("MMM yyyy");
				descricao.append(quinzena).append("ª quinz. ").append(df.format(calFinPeriodo.getTime()));
				break;
				
			case META_MENSAL:
				df.applyLocalizedPattern("MMM yyyy");
				descricao.append(df.format(calFinPeriodo.getTime()));
				break;
				
			case META_BIMESTRAL:
			    // Example: an end in April has month index 3, so 3/2=1 and the label is "2º bim.".
			    int bimestre = 1 + (calFinPeriodo.get(Calendar.MONTH)/2);
				descricao.append(bimestre).append("º bim. ").append(calFinPeriodo.get(Calendar.YEAR));
				break;
				
			case META_TRIMESTRAL:
				// Example: month index 3 gives 3/3=1, so "2º trim.".
				int trimestre = 1 + (calFinPeriodo.get(Calendar.MONTH)/3);
				descricao.append(trimestre).append("º trim. ").append(calFinPeriodo.get(Calendar.YEAR));
				
				break;
				
			case META_SEMESTRAL:
				int semestre = 1 + (calFinPeriodo.get(Calendar.MONTH)/6);
				descricao.append(semestre).append("º semestre ").append(calFinPeriodo.get(Calendar.YEAR));
				
				break;
				
			case META_ANUAL:
				descricao.append(calFinPeriodo.get(Calendar.YEAR));
				break;
			
			case META_BIENAL:
				int anoBienio = calFinPeriodo.get(Calendar.YEAR);
				// An odd year drops to the even year before it, giving the same (even, odd) pairs
				// as YEAR/2 in the period advance. The label shows that even year and the last two
				// digits of the following year.
				anoBienio -= (anoBienio % 2);
				int anoFinalResumido = (anoBienio + 1) % 100;
				descricao.append(anoBienio).append("/").append(anoFinalResumido);
				
				break;
				
			case META_SEMANAL_DOM_A_SAB:
				Calendar anoPeriodo = new GregorianCalendar();
				anoPeriodo.setTime(calFinPeriodo.getTime());
				
				// Sunday is 1 and Saturday is 7, so this moves to the Saturday that closes the
				// week. Its year labels the week, which matters for weeks that straddle the year
				// end.
				anoPeriodo.add(Calendar.DAY_OF_WEEK, (7-calFinPeriodo.get(Calendar.DAY_OF_WEEK) ));						
				
				Calendar anoCompCal = Calendar.getInstance();
				
				anoCompCal.setTime(calFinPeriodo.getTime());
				
				df.applyLocalizedPattern(" yyyy");
				// WEEK_OF_YEAR follows the calendar's first-day-of-week settings, which come from
				// the default locale. The " yyyy" pattern supplies its own leading space.
				descricao.append(calFinPeriodo.get(Calendar.WEEK_OF_YEAR)).append("ª sem. ").append(df.format(anoPeriodo.getTime()));
				
		}
		
		return descricao.toString();
	}

	/**
	 * Moves calendarAtual in place from a period start to that period's last day, then caps it at
	 * the exercise end. The caller reads the result directly.
	 */
	private static void avancaCalendarioParaFinalPeriodo(
			Calendar calendarAtual, int periodoMeta, Timestamp dtFinExercicio) {
		int semana, quinzena, bimestre, trimestre, semestre,bienio;
		switch (periodoMeta) {
			case META_SEMANAL:
				semana = calendarAtual.get(Calendar.DAY_OF_WEEK_IN_MONTH);
				// Steps day by day until the seven-day block index changes, then backs up one day.
				// Example: starting on day 8 (block 2) reaches day 15 (block 3) and ends on day
				// 14. Day 29 onward is block 5, which runs to the month end.
				while(semana==calendarAtual.get(Calendar.DAY_OF_WEEK_IN_MONTH)){
					calendarAtual.add(Calendar.DATE, 1);
				}
				calendarAtual.add(Calendar.DATE, -1);
				break;
				
			case META_QUINZENAL:
				quinzena = calendarAtual.get(Calendar.DAY_OF_MONTH) / 16;
				// Starting on day 1 reaches day 16 and ends on day 15. Starting on day 16 runs
				// until the next month's day 1, then backs up to the last day of the month.
				while(quinzena==(calendarAtual.get(Calendar.DAY_OF_MONTH) / 16)){
					calendarAtual.add(Calendar.DATE, 1);
				}
				calendarAtual.add(Calendar.DATE, -1);
				break;
				
			case META_MENSAL:
				calendarAtual.setTimeInMillis(TimeUtils.getMonthEnd(calendarAtual.getTimeInMillis()));
				break;
				
			case META_BIMESTRAL:
				bimestre = calendarAtual.get(Calendar.MONTH) / 2;
				// Advances by whole months until the month pair changes, then backs up one month,
				// so getMonthEnd is applied to the last month of the block. The trimestral and
				// semestral cases below follow the same pattern.
				while(bimestre==calendarAtual.get(Calendar.MONTH ) / 2){
					calendarAtual.add(Calendar.MONTH, 1);
				}
				calendarAtual.add(Calendar.MONTH, -1);
				calendarAtual.setTimeInMillis(TimeUtils.getMonthEnd(calendarAtual.getTimeInMillis()));
				break;
				
			case META_TRIMESTRAL:
				trimestre = calendarAtual.get(Calendar.MONTH) / 3;
				while(trimestre==(calendarAtual.get(Calendar.MONTH) / 3)){
					calendarAtual.add(Calendar.MONTH, 1);
				}
				calendarAtual.add(Calendar.MONTH, -1);
				calendarAtual.setTimeInMillis(TimeUtils.getMonthEnd(calendarAtual.getTimeInMillis()));
				break;
				
			case META_SEMESTRAL:
				semestre = calendarAtual.get(Calendar.MONTH) / 6;
				while(semestre==(calendarAtual.get(Calendar.MONTH) / 6)){
					calendarAtual.add(Calendar.MONTH, 1);
				}
				calendarAtual.add(Calendar.MONTH, -1);
				calendarAtual.setTimeInMillis(TimeUtils.getMonthEnd(calendarAtual.getTimeInMillis()));
				break;
				
			case META_ANUAL:
				calendarAtual.set(Calendar.MONTH, Calendar.DECEMBER);
				calendarAtual.set(Calendar.DAY_OF_MONTH, 31);
				break;
				
			case META_BIENAL:
				// YEAR/2 groups years into (even, odd) pairs. Advancing until the pair changes and
				// backing up one year lands in the odd year of the pair.
				bienio = calendarAtual.get(Calendar.YEAR) / 2;
				while(bienio==(calendarAtual.get(Calendar.YEAR) / 2)){
					calendarAtual.add(Calendar.YEAR, 1);
				}
				calendarAtual.add(Calendar.YEAR, -1);
				calendarAtual.set(Calendar.DAY_OF_YEAR, calendarAtual.getMaximum(Calendar.DAY_OF_YEAR));
				calendarAtual.add(Calendar.DATE, -1);
				break;
				
			case META_SEMANAL_DOM_A_SAB:
			    // Example: a Wednesday (4) start adds 3 days to reach Saturday. A Sunday start
			    // adds 6.
			    int diasDefasagem = (7-calendarAtual.get(Calendar.DAY_OF_WEEK));
			    calendarAtual.add(Calendar.DAY_OF_WEEK, diasDefasagem);		
		
			    break;

				
		}
		
		// Cleared before the cap, so a capped end keeps DTFIN's exact time.
		clearCalendar(calendarAtual);
		
		if (calendarAtual.getTimeInMillis() > dtFinExercicio.getTime()){
			calendarAtual.setTimeInMillis(dtFinExercicio.getTime());
		}
	}

	/**
	 * Clearing these fields makes the calendar resolve to the start of its day on the next
	 * computation, so period bounds carry no time of day.
	 */
	private static void clearCalendar(Calendar c) {
		c.clear(Calendar.HOUR_OF_DAY);
		c.clear(Calendar.HOUR);
		c.clear(Calendar.MINUTE);
		c.clear(Calendar.SECOND);
		c.clear(Calendar.MILLISECOND);
		c.clear(Calendar.AM_PM);
	}

	/**
	 * Returns the NUMETs of goals whose four value expressions contain PREV(n) or REAL(n) for this
	 * goal, where each column is uppercased so the match ignores case. For NUMET 12 the patterns
	 * are %PREV(12)% and %REAL(12)%, and the closing parenthesis keeps PREV(123) out. A goal
	 * citing itself would appear in its own list.
	 */
	public static List<BigDecimal> getListDependentes(BigDecimal nuMet, EntityFacade dwfEntityFacade) throws Exception {
		List<BigDecimal> listDependentes = new ArrayList<BigDecimal>();
		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			NativeSql queDependentes = new NativeSql(jdbc);

			queDependentes.appendSql("");

			queDependentes.appendSql(" SELECT NUMET ");

			queDependentes.appendSql(" FROM TMIMET ");

			queDependentes.appendSql(" WHERE ");

			queDependentes.appendSql("         upperText(EXPVALPREVACUM) LIKE concatstr('%PREV(', convertToVarchar(:NUMET) ,')%') OR ");
			queDependentes.appendSql("         upperText(EXPVALPREVPER) LIKE concatstr('%PREV(', convertToVarchar(:NUMET) ,')%') OR ");
			queDependentes.appendSql("         upperText(EXPVALREALPER) LIKE concatstr('%REAL(', convertToVarchar(:NUMET) ,')%') OR ");
			queDependentes.appendSql("         upperText(EXPVALREALACUM) LIKE concatstr('%REAL(', convertToVarchar(:NUMET) ,')%') OR ");
			queDependentes.appendSql("         upperText(EXPVALPREVACUM) LIKE concatstr('%REAL(', convertToVarchar(:NUMET) ,')%') OR ");
			queDependentes.appendSql("         upperText(EXPVALPREVPER) LIKE concatstr('%REAL(', convertToVarchar(:NUMET) ,')%') OR ");
			queDependentes.appendSql("         upperText(EXPVALREALPER) LIKE concatstr('%PREV(', convertToVarchar(:NUMET) ,')%') OR ");
			queDependentes.appendSql("         upperText(EXPVALREALACUM) LIKE concatstr('%PREV(', convertToVarchar(:NUMET),')%') ");
		
			queDependentes.setNamedParameter("NUMET",nuMet);
			ResultSet rset = null;
			try{
				rset = queDependentes.executeQuery();
				while (rset.next()){
					listDependentes.add(rset.getBigDecimal(1));		}
			}finally{
				JdbcUtils.closeResultSet(rset);
			}
		}
		finally
		{
			
			JdbcWrapper.closeSession(jdbc);
		}
		return listDependentes;
	}

	/**
	 * Maps each value or SQL expression field to the column holding that expression's type. Any
	 * other name returns null, which never equals "C".
	 */
	private static String getTypeExp(DynamicVO metaPartidaVO, String campo) {
		if ("EXPVALREALACUM".equalsIgnoreCase(campo) || "EXPSQLREALACUM".equalsIgnoreCase(campo)) {
			return metaPartidaVO.asString("TIPOREALACUM");
		} else if ("EXPVALPREVACUM".equalsIgnoreCase(campo) || "EXPSQLPREVACUM".equalsIgnoreCase(campo)) {
			return metaPartidaVO.asString("TIPOACUMPREV");
		} else if ("EXPVALPREVPER".equalsIgnoreCase(campo) || "EXPSQLPREVPER".equalsIgnoreCase(campo)) {
			return metaPartidaVO.asString("TIPPREV");
		} else if ("EXPVALREALPER".equalsIgnoreCase(campo) || "EXPSQLREALPER".equalsIgnoreCase(campo)) {
			return metaPartidaVO.asString("TIPOREAL");
		}
		
		return null;
	}
	
	public static void validaEntidadeQuebra(DynamicVO vo) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		// Changing the break entity is refused while any break item still references this goal as
		// NUMETBASE.
		Collection<DynamicVO> itensQuebra = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("QuebraItensMeta", "this.NUMETBASE = ?", new Object[] {vo.asBigDecimal("NUMET")}));
		if(itensQuebra.size()>0) {
			throw (Exception ) SKError.registry(TSLevel.ERROR, "CORE_E01494", new Exception("Para alterar a Entidade da Quebra é necessário que a Lista de Valores esteja vazia."));
		}
		// When a break instance is set, its entity must have a single-field primary key. Entities
		// whose key has more than one field descriptor are rejected.
		if(vo.asBigDecimal("CODINSTQUEBRA") != null) {
			DynamicVO instanciaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Instancia", vo.asBigDecimal("CODINSTQUEBRA"));
			EntityDAO dao = DataDictionaryUtils.getDao(instanciaVO.asString("NOMEINSTANCIA"), dwfEntityFacade);
			EntityPropertyDescriptor[] fds = dao.getSQLProvider().getPkObjectUID().getFieldDescriptors();
			
			if (fds.length>1) {
				throw (Exception ) SKError.registry(TSLevel.ERROR, "CORE_E01494", new Exception("Favor, selecionar uma entidade que tenha apenas um campo em sua chave (PK simples)."));
			}
		}
		
	}
	
	public static void validarDuplicidadeNomesParametros(BigDecimal numet, String nomePar) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		// Name comparison ignores case on both sides, so "Taxa" and "TAXA" collide. The goal's own
		// parameters are checked before the break parameters that have no CODQUEBRA.
		Collection<DynamicVO> parametrosMeta = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ParametroMeta", "this.NUMET = ? AND UPPER(this.NOMEPAR) = UPPER(?)", new Object[] {numet, nomePar}));
		if(parametrosMeta.size()>=1) {
			throw (Exception ) SKError.registry(TSLevel.ERROR, "CORE_E01494", new Exception("Já existe um parâmetro criado com este nome em Parâmetros de Metas"));
		}
		Collection<DynamicVO> parametrosQuebra = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ParametrosDaQuebraDaMeta", "UPPER(this.NOMEPAR) = UPPER(?) AND this.NUMETBASE = ? AND this.CODQUEBRA IS NULL ", new Object[] {nomePar, numet}));
		if(parametrosQuebra.size()>=1) {
			throw (Exception ) SKError.registry(TSLevel.ERROR, "CORE_E01494", new Exception("Já existe um parâmetro criado com este nome em Quebras"));
		}
	}
	
	/**
	 * Resolves the base goal's break instance, lists that table's fields flagged APRESENTACAO='S',
	 * loads the break record by codQuebra, and returns the value of the first listed field.
	 * Returns an empty string when no field is flagged.
	 */
	public String calculaDescricaoQuebraMeta(BigDecimal numetBase, BigDecimal codQuebra) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		DynamicVO metaBaseVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("MetaGestaoIndicadores", new Object[] {numetBase});
		DynamicVO instanciaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Instancia", new Object[] {metaBaseVO.asBigDecimal("CODINSTQUEBRA")});
		
		
		Collection<DynamicVO> camposVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Campo", "this.NOMETAB = ? AND this.APRESENTACAO = 'S' ", new Object[] {instanciaVO.asString("NOMETAB")}));
		
		for (Iterator iterator = camposVO.iterator();iterator.hasNext();) {
			DynamicVO dynamicVO = (DynamicVO) iterator.next();
			
			DynamicVO nomeIntanciaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(instanciaVO.asString("NOMEINSTANCIA"), new Object[] {codQuebra});
			
			return nomeIntanciaVO.asString(dynamicVO.asString("NOMECAMPO"));
		}
		return "";
	}
}
