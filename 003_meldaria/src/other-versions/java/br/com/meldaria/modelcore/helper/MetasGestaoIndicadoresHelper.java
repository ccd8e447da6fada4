/*
 * Checks dependencies between MetaGestaoIndicadores records and creates one RealizadoMeta row for
 * each period of an exercise. validaReferenciasCiclicas builds a graph of TopologicalSorter nodes
 * by following either the NUMETPAI parent chain or the meta numbers cited in expression fields,
 * and it rejects any cycle. The expression walk also rejects links between metas whose
 * PERIODICIDADE differs. validaPeriodicidadeMetasDependentes checks in the other direction, using
 * the query in getListDependentes to find the metas that cite a given one. The validators share a
 * caller-supplied map from NUMET to value object, which holds unsaved edits and keeps database
 * lookups from repeating. geraPrevistosMetaNoExercicio walks a calendar from DTINI to DTFIN, with
 * avancaCalendarioParaFinalPeriodo finding each period's end and getDescricaoPeriodo labelling it.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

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
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.FinderException;

/**
 * Descrição dos parâmetros de Periodicidade.
 * 1 - Semanal<br>
 * 2 - Quinzenal<br>
 * 3 - Mensal<br>
 * 4 - Bimestral<br>
 * 5 - Trimestral<br>
 * 6 - Semestral<br>
 * 7 - Anual<br>
 * 8 - Bienal<br>
 * 9 - Semanal (Semana de Sunday(1) a Saturday(7))<br>
 *
 */
public class MetasGestaoIndicadoresHelper
{
	/**
	 * Codes stored in PERIODICIDADE. avancaCalendarioParaFinalPeriodo and getDescricaoPeriodo
	 * switch on them, and any other value matches no case in either.
	 */
	private static final int META_SEMANAL = 1;
	private static final int META_QUINZENAL = 2;
	private static final int META_MENSAL = 3;
	private static final int META_BIMESTRAL = 4;
	private static final int META_TRIMESTRAL = 5;
	private static final int META_SEMESTRAL = 6;
	private static final int META_ANUAL = 7;
	private static final int META_BIENAL = 8;
	private static final int META_SEMANAL_DOM_A_SAB = 9;

	/**
	 * Checks only the NUMETPAI parent chain, because a null field list selects the hierarchy walk
	 * in the four-argument overload.
	 */
	public static void validaReferenciasCiclicas( final DynamicVO metaAlteradaVO, final Map<BigDecimal, DynamicVO> cacheMetasVO, final EntityFacade dwfEntityFacade ) throws Exception
	{
		validaReferenciasCiclicas( metaAlteradaVO, null, cacheMetasVO, dwfEntityFacade );
	}

	/**
	 * A null campoJs follows the parent chain; otherwise the named CLOB fields are scanned for
	 * references to other metas. The cache is filled as a side effect and can be reused by later
	 * calls.
	 */
	public static void validaReferenciasCiclicas( final DynamicVO metaAlteradaVO, final String[] campoJs, final Map<BigDecimal, DynamicVO> cacheMetasVO, final EntityFacade dwfEntityFacade ) throws Exception
	{
		// The cache must hold the edited record before the walk, so that the walk sees its unsaved
		// values instead of the stored row. It also guarantees that the starting meta is present
		// when generateMetasNodesPorExpressao compares periodicities.
		cacheMetasVO.put( metaAlteradaVO.asBigDecimal( "NUMET" ), metaAlteradaVO );

		final Map<BigDecimal, Node> metasNodes = new HashMap<BigDecimal, Node>();
		if ( campoJs == null )
		{
			generateMetasNodesPorHierarquia( metaAlteradaVO, cacheMetasVO, metasNodes, dwfEntityFacade );
		}
		else
		{
			generateMetasNodesPorExpressao( campoJs, metaAlteradaVO, cacheMetasVO, metasNodes, dwfEntityFacade );
		}

		// Edges point from a meta to the meta it depends on. Example: if A has parent B and B has
		// parent A, there are edges A→B and B→A, and the sorter reports one of them as the cycle
		// source. The message uses its node names, each a number plus a description.
		final TopologicalSorter sorter = new TopologicalSorter();
		sorter.doTopologicalSort( metasNodes.values() );
		final Edge cycleSource = sorter.getDetectedCycleSource();
		if ( cycleSource != null )
		{
			throw new Exception( new StringBuilder() //
					.append( "Foi detectada uma dependência cíclica entre a meta " ).append( cycleSource.from.name ) //
					.append( " e a meta " ).append( cycleSource.to.name ) //
					.append( "." ).toString() //
			);
		}
	}

	/**
	 * Used when a meta's periodicity is being changed: every meta whose expressions cite metVO
	 * must have the same PERIODICIDADE. Dependents missing from the cache are loaded and then
	 * cached, and a FinderException becomes a message naming the missing number. An empty
	 * dependent list passes without any lookup.
	 */
	public static void validaPeriodicidadeMetasDependentes( final DynamicVO metVO, final Map<BigDecimal, DynamicVO> cacheMetasVO, final EntityFacade dwfEntityFacade ) throws Exception
	{
		final BigDecimal nuMet = metVO.asBigDecimal( "NUMET" );
		final List<BigDecimal> listDependentes = getListDependentes( nuMet, dwfEntityFacade );
		for ( BigDecimal nuMetDependente : listDependentes )
		{
			DynamicVO metDependenteVO = cacheMetasVO.get( nuMetDependente );
			if ( metDependenteVO == null )
			{
				try
				{
					metDependenteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO( "MetaGestaoIndicadores", new Object[] { nuMetDependente } );
				}
				catch ( FinderException e )
				{
					throw new Exception( new StringBuilder().append( "A meta " ).append( nuMetDependente ).append( " não existe." ).toString() );
				}
				cacheMetasVO.put( nuMetDependente, metDependenteVO );
			}

			if ( metVO.asInt( "PERIODICIDADE" ) != metDependenteVO.asInt( "PERIODICIDADE" ) )
			{
				throw new Exception( new StringBuilder() //
						.append( "Não é possível alterar a periodicidade da meta " ).append( nuMet ) //
						.append( " porque a meta dependente " ).append( nuMetDependente ) //
						.append( " possui periodicidade diferente." ).toString() //
				);
			}
		}
	}

	/**
	 * Adds a node for metaPartidaVO and, while NUMETPAI is set, an edge to its parent, recursing
	 * up the chain. The parent's node is created before the recursive call, so reaching a meta
	 * already seen ends the recursion. For A→B→A the walk stops back at A, and the closing edge
	 * B→A is still added for the sorter to find.
	 */
	private static void generateMetasNodesPorHierarquia( final DynamicVO metaPartidaVO, final Map<BigDecimal, DynamicVO> cacheMetasVO, final Map<BigDecimal, Node> metasNodes, final EntityFacade dwfEntityFacade ) throws Exception
	{
		DynamicVO metaPaiVO;
		Node paiNode;
		final BigDecimal nuMetPartida = metaPartidaVO.asBigDecimal( "NUMET" );

		Node metaNode = metasNodes.get( nuMetPartida );
		if ( metaNode == null )
		{
			metaNode = new Node( nuMetPartida + " (" + metaPartidaVO.asString( "DESCRICAO" ) + ")" );
			metasNodes.put( nuMetPartida, metaNode );
		}

		if ( metaPartidaVO.getProperty( "NUMETPAI" ) == null )
		{
			return;
		}

		final BigDecimal nuMetPai = metaPartidaVO.asBigDecimal( "NUMETPAI" );
		// Comparing long values treats numbers that differ only in BigDecimal scale as the same
		// meta. A direct self-reference is rejected here with its own message.
		if ( nuMetPartida.longValue() == nuMetPai.longValue() )
		{
			throw new Exception( "Uma meta não pode ser pai dela mesma." );
		}

		// Looks in the cache first, then the database. A FinderException becomes a message naming
		// both the child and the missing parent.
		metaPaiVO = cacheMetasVO.get( nuMetPai );
		if ( metaPaiVO == null )
		{
			try
			{
				metaPaiVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO( "MetaGestaoIndicadores", new Object[] { nuMetPai } );
			}
			catch ( FinderException e )
			{
				throw new Exception( new StringBuilder().append( "A meta " ).append( nuMetPartida ).append( " depende da meta " ).append( nuMetPai ).append( " que não existe." ).toString() );
			}

			cacheMetasVO.put( nuMetPai, metaPaiVO );
		}

		paiNode = metasNodes.get( nuMetPai );
		if ( paiNode == null )
		{
			paiNode = new Node( nuMetPai + " (" + metaPaiVO.asString( "DESCRICAO" ) + ")" );
			metasNodes.put( nuMetPai, paiNode );
			generateMetasNodesPorHierarquia( metaPaiVO, cacheMetasVO, metasNodes, dwfEntityFacade );
		}
		
		// The edge goes from child to parent and is added after the recursion, so the whole chain
		// above already exists.
		metasNodes.get( nuMetPartida ).addEdge( paiNode );
	}

	/**
	 * Joins the text of every CLOB field named in camposExpressao, and each call matched by
	 * patternJs becomes a dependency on the meta whose number it carries. Each newly seen
	 * dependency is explored with the same field list before its edge is added. If none of the
	 * fields holds text, the method returns without creating a node even for metaPartidaVO.
	 */
	private static void generateMetasNodesPorExpressao( final String[] camposExpressao, final DynamicVO metaPartidaVO, final Map<BigDecimal, DynamicVO> cacheMetasVO, final Map<BigDecimal, Node> metasNodes, final EntityFacade dwfEntityFacade ) throws Exception
	{
		final StringBuffer expBuf = new StringBuffer();
		for ( String campo : camposExpressao )
		{
			// Null CLOBs are skipped, so a meta may carry expressions in only some of the fields.
			final char[] expJs = metaPartidaVO.asClob( campo );
			if ( expJs != null )
			{
				expBuf.append( expJs );
			}
		}

		if ( expBuf.length() == 0 )
		{
			return;
		}

		DynamicVO metaDepVO;
		Node depNode;

		final BigDecimal nuMetPartida = metaPartidaVO.asBigDecimal( "NUMET" );
		Node metaNode = metasNodes.get( nuMetPartida );
		if ( metaNode == null )
		{
			metaNode = new Node( nuMetPartida + " (" + metaPartidaVO.asString( "DESCRICAO" ) + ")" );
			metasNodes.put( nuMetPartida, metaNode );
		}

		// Example: the text "prev(10) + realAcum( 7 )" yields group 2 values 10 and then 7, so the
		// two dependencies are processed in that order.
		final Matcher m = patternJs.matcher( expBuf.toString() );
		while ( m.find() )
		{
			// The group holds only the ASCII digits that \d matches, so this constructor always
			// receives a plain integer string.
			final BigDecimal nuMetDep = new BigDecimal( m.group( 2 ) );

			metaDepVO = cacheMetasVO.get( nuMetDep );
			if ( metaDepVO == null )
			{
				try
				{
					metaDepVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO( "MetaGestaoIndicadores", new Object[] { nuMetDep } );
				}
				catch ( FinderException e )
				{
					throw new Exception( new StringBuilder().append( "A meta " ).append( nuMetPartida ).append( " depende da meta " ).append( nuMetDep ).append( " que não existe." ).toString() );
				}

				cacheMetasVO.put( nuMetDep, metaDepVO );
			}

			depNode = metasNodes.get( nuMetDep );
			// The node is created before recursing, so a meta reached again, including through a
			// cycle, is not expanded a second time.
			if ( depNode == null )
			{
				depNode = new Node( nuMetDep + " (" + metaDepVO.asString( "DESCRICAO" ) + ")" );
				metasNodes.put( nuMetDep, depNode );
				generateMetasNodesPorExpressao( camposExpressao, metaDepVO, cacheMetasVO, metasNodes, dwfEntityFacade );
			}

			// Both lookups succeed: the starting meta was cached by validaReferenciasCiclicas or
			// when it was loaded as a dependency, and nuMetDep was cached just above. During
			// recursion, each reference is checked against the meta that cites it, not against the
			// original one.
			if ( cacheMetasVO.get( nuMetPartida ).asInt( "PERIODICIDADE" ) != cacheMetasVO.get( nuMetDep ).asInt( "PERIODICIDADE" ) )
			{
				throw new Exception( new StringBuilder().append( "A meta \"" ).append( metasNodes.get( nuMetPartida ).name ).append( "\" não pode depender da meta \"" ).append( metasNodes.get( nuMetDep ).name ).append( "\" pois possuem periodicidades diferentes." ).toString() );
			}

			// A meta cited several times gets one addEdge call per citation.
			metasNodes.get( nuMetPartida ).addEdge( depNode );
		}
	}

	/**
	 * Matches a function name, optional whitespace and a parenthesised integer; group 1 is the
	 * name and group 2 the meta number. Case is ignored, so PREV(3) and prev(3) both match.
	 * prevAcum still matches even though prev is listed first, because the regex backtracks when
	 * prev is not followed by a parenthesis.
	 */
	public static final Pattern patternJs = Pattern.compile( "(temPrevAcum|temRealAcum|temPrev|temReal|prev|prevAcum|real|realAcum)\\s*\\(\\s*(\\d+)\\s*\\)", Pattern.DOTALL | Pattern.CASE_INSENSITIVE );

	/**
	 * Loads the exercise by CODEXE and the meta by NUMET through the DWF facade, then delegates to
	 * the two-record overload.
	 */
	public static void geraPrevistosMetaNoExercicio( final DynamicVO metaExercicioVO ) throws Exception
	{
		final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		final DynamicVO exercicioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO( "ExercicioGestaoIndicadores", new Object[] { metaExercicioVO.asBigDecimal( "CODEXE" ) } );
		final DynamicVO metaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO( "MetaGestaoIndicadores", new Object[] { metaExercicioVO.asBigDecimal( "NUMET" ) } );

		geraPrevistosMetaNoExercicio( metaVO, exercicioVO );
	}

	/**
	 * Splits DTINI to DTFIN into consecutive periods of the meta's PERIODICIDADE and creates one
	 * RealizadoMeta per period. Example, fortnightly from the 1st of a 31-day month: periods 1–15
	 * and 16–31, then the 1st of the next month starts the third period. The loop test comes after
	 * the body, so at least one row is always created.
	 */
	public static void geraPrevistosMetaNoExercicio( final DynamicVO metaVO, final DynamicVO exercicioVO ) throws Exception
	{
		final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Timestamp dtIni = exercicioVO.asTimestamp( "DTINI" );
		Timestamp dtFin = exercicioVO.asTimestamp( "DTFIN" );

		final int periodoMeta = metaVO.asInt( "PERIODICIDADE" );
		final Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis( dtIni.getTime() );

		Timestamp perIni;
		do
		{
			// Takes a new Timestamp because the same calendar keeps being changed.
			perIni = new Timestamp( cal.getTimeInMillis() );
			avancaCalendarioParaFinalPeriodo( cal, periodoMeta, dtFin );
			// Each call creates and saves one RealizadoMeta row for the period that has just been
			// computed.
			geraPrevistoNoPeriodo( metaVO.asBigDecimal( "NUMET" ), exercicioVO.asBigDecimal( "CODEXE" ), periodoMeta, perIni, cal, dwfEntityFacade );

			// The day after the period end is the next start. The end's time fields were cleared,
			// so the next start is at midnight.
			cal.add( Calendar.DAY_OF_MONTH, 1 );
		}
		while ( cal.getTimeInMillis() <= dtFin.getTime() );
	}

	/**
	 * Starts from the entity's default value object, sets FAROL and FAROLACUM to zero, both change
	 * timestamps to the current time and CODUSU to the current user. PERFIN is copied from the
	 * calendar's milliseconds, so later changes to calFinalPeriodo do not reach the saved row.
	 */
	private static void geraPrevistoNoPeriodo( final BigDecimal nuMet, final BigDecimal codExe, final int periodoMeta, final Timestamp perIni, final Calendar calFinalPeriodo, final EntityFacade dwfEntityFacade ) throws Exception
	{
		final DynamicVO rmeVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance( "RealizadoMeta" );
		rmeVO.setProperty( "NUMET", nuMet );
		rmeVO.setProperty( "CODEXE", codExe );
		rmeVO.setProperty( "PERINI", perIni );
		rmeVO.setProperty( "PERFIN", new Timestamp( calFinalPeriodo.getTimeInMillis() ) );
		rmeVO.setProperty( "FAROL", BigDecimal.ZERO );
		rmeVO.setProperty( "FAROLACUM", BigDecimal.ZERO );
		rmeVO.setProperty( "DESCRPERIODO", getDescricaoPeriodo( periodoMeta, calFinalPeriodo ) );
		rmeVO.setProperty( "DHALTERREAL", TimeUtils.getNow() );
		rmeVO.setProperty( "DHALTERPREV", TimeUtils.getNow() );
		rmeVO.setProperty( "CODUSU", AuthenticationInfo.getCurrent().getUserID() );

		dwfEntityFacade.createEntity( "RealizadoMeta", (EntityVO) rmeVO );
	}

	/**
	 * Labels a period by its end date. Month names come from SimpleDateFormat's default locale,
	 * and a periodicity outside the nine codes gives an empty string.
	 */
	private static String
	getDescricaoPeriodo( final int periodoMeta, final Calendar calFinPeriodo )
	{
		final SimpleDateFormat df = new SimpleDateFormat();
		final StringBuffer descricao = new StringBuffer();
		switch ( periodoMeta )
		{
			case META_SEMANAL:
				df.applyLocalizedPattern( "MMM yyyy" );
				// DAY_OF_WEEK_IN_MONTH is 1 for days 1–7, 2 for days 8–14 and so on, the same
				// split used to cut weekly periods. An end on the 14th gives "2ª sem." followed by
				// the month and year.
				descricao.append( calFinPeriodo.get( Calendar.DAY_OF_WEEK_IN_MONTH ) ).append( "ª sem. " ).append( df.format( calFinPeriodo.getTime() ) );
				break;
			case META_QUINZENAL:
				// Days 1–15 give 1 + 0 = 1 and days 16–31 give 1 + 1 = 2, the same split as the
				// period loop.
				int quinzena = 1 + calFinPeriodo.get( Calendar.DAY_OF_MONTH ) / 16;
				df.applyLocalizedPattern( "MMM yyyy" );
				descricao.append( quinzena ).append( "ª quinz. " ).append( df.format( calFinPeriodo.getTime() ) );
				break;
			case META_MENSAL:
				df.applyLocalizedPattern( "MMM yyyy" );
				descricao.append( df.format( calFinPeriodo.getTime() ) );
				break;
			case META_BIMESTRAL:
				// MONTH is zero-based, so January and February give 1 + 0 = 1, and November and
				// December give 1 + 10/2 = 6.
				final int bimestre = 1 + calFinPeriodo.get( Calendar.MONTH ) / 2;
				descricao.append( bimestre ).append( "º bim. " ).append( calFinPeriodo.get( Calendar.YEAR ) );
				break;
			case META_TRIMESTRAL:
				// December (11) gives 1 + 11/3 = 4.
				final int trimestre = 1 + calFinPeriodo.get( Calendar.MONTH ) / 3;
				descricao.append( trimestre ).append( "º trim. " ).append( calFinPeriodo.get( Calendar.YEAR ) );
				break;
			case META_SEMESTRAL:
				// July (6) gives 1 + 6/6 = 2.
				final int semestre = 1 + calFinPeriodo.get( Calendar.MONTH ) / 6;
				descricao.append( semestre ).append( "º semestre " ).append( calFinPeriodo.get( Calendar.YEAR ) );
				break;
			case META_ANUAL:
				descricao.append( calFinPeriodo.get( Calendar.YEAR ) );
				break;
			case META_BIENAL:
				// Rounds the year down to an even number and shows the next year by its last two
				// digits, with no leading zero. An odd year Y gives Y-1, a slash, then Y % 100.
				final int anoBienio = calFinPeriodo.get( Calendar.YEAR ) - calFinPeriodo.get( Calendar.YEAR ) % 2;
				final int anoFinalResumido = ( anoBienio + 1 ) % 100;
				descricao.append( anoBienio ).append( "/" ).append( anoFinalResumido );
				break;
			case META_SEMANAL_DOM_A_SAB:
				final Calendar anoPeriodo = new GregorianCalendar();
				anoPeriodo.setTime( calFinPeriodo.getTime() );
				// Moves a copy of the end date forward to the Saturday of its week, so the printed
				// year is that Saturday's year. The week number still comes from the end date
				// itself, which can differ from Saturday's when the end was clamped to DTFIN.
				anoPeriodo.add( Calendar.DAY_OF_WEEK, 7 - calFinPeriodo.get( Calendar.DAY_OF_WEEK ) );
				final Calendar mesPeriodo = Calendar.getInstance();
				mesPeriodo.setTime( calFinPeriodo.getTime() );
				df.applyLocalizedPattern( " yyyy" );
				descricao.append( calFinPeriodo.get( Calendar.WEEK_OF_YEAR ) ).append( "ª sem. " ).append( df.format( anoPeriodo.getTime() ) );
				break;
		}

		return descricao.toString();
	}

	/**
	 * Moves the calendar from a period's first day to that period's last day, clears the time
	 * fields and clamps the result to the exercise end. Most cases step forward until a period
	 * index changes (day/16, month/2, month/3, month/6, year/2 or the week in the month), then
	 * step back one unit. Unknown codes leave the date unchanged, so the caller gets one-day
	 * periods.
	 */
	private static void avancaCalendarioParaFinalPeriodo( final Calendar calendarAtual, final int periodoMeta, final Timestamp dtFinExercicio )
	{
		switch ( periodoMeta )
		{
			case META_SEMANAL:
				final int semana = calendarAtual.get( Calendar.DAY_OF_WEEK_IN_MONTH );
				// Example: from the 29th the index is 5 until the 1st of the next month, where it
				// becomes 1, so that week ends on the last day of the month. Weeks therefore never
				// cross a month boundary.
				while ( semana == calendarAtual.get( Calendar.DAY_OF_WEEK_IN_MONTH ) )
				{
					calendarAtual.add( Calendar.DAY_OF_MONTH, 1 );
				}
				calendarAtual.add( Calendar.DAY_OF_MONTH, -1 );
				break;
			case META_QUINZENAL:
				final int quinzena = calendarAtual.get( Calendar.DAY_OF_MONTH ) / 16;
				while ( quinzena == calendarAtual.get( Calendar.DAY_OF_MONTH ) / 16 )
				{
					calendarAtual.add( Calendar.DAY_OF_MONTH, 1 );
				}
				calendarAtual.add( Calendar.DAY_OF_MONTH, -1 );
				break;
			case META_MENSAL:
				calendarAtual.setTimeInMillis( TimeUtils.getMonthEnd( calendarAtual.getTimeInMillis() ) );
				break;
			case META_BIMESTRAL:
				final int bimestre = calendarAtual.get( Calendar.MONTH ) / 2;
				// Steps one month at a time from the start day. A January start (index 0) reaches
				// March (index 1), steps back to February, then moves to the date
				// TimeUtils.getMonthEnd returns for it.
				while ( bimestre == calendarAtual.get( Calendar.MONTH ) / 2 )
				{
					calendarAtual.add( Calendar.MONTH, 1 );
				}
				calendarAtual.add( Calendar.MONTH, -1 );
				calendarAtual.setTimeInMillis( TimeUtils.getMonthEnd( calendarAtual.getTimeInMillis() ) );
				break;
			case META_TRIMESTRAL:
				final int trimestre = calendarAtual.get( Calendar.MONTH ) / 3;
				while ( trimestre == calendarAtual.get( Calendar.MONTH ) / 3 )
				{
					calendarAtual.add( Calendar.MONTH, 1 );
				}
				calendarAtual.add( Calendar.MONTH, -1 );
				calendarAtual.setTimeInMillis( TimeUtils.getMonthEnd( calendarAtual.getTimeInMillis() ) );
				break;
			case META_SEMESTRAL:
				final int semestre = calendarAtual.get( Calendar.MONTH ) / 6;
				while ( semestre == calendarAtual.get( Calendar.MONTH ) / 6 )
				{
					calendarAtual.add( Calendar.MONTH, 1 );
				}
				calendarAtual.add( Calendar.MONTH, -1 );
				calendarAtual.setTimeInMillis( TimeUtils.getMonthEnd( calendarAtual.getTimeInMillis() ) );
				break;
			case META_ANUAL:
				calendarAtual.set( Calendar.DAY_OF_YEAR, calendarAtual.getMaximum( Calendar.DAY_OF_YEAR ) );
				break;
			case META_BIENAL:
				// The loop stops at the first year whose year/2 differs, then steps back one year.
				final int bienio = calendarAtual.get( Calendar.YEAR ) / 2;
				while ( bienio == calendarAtual.get( Calendar.YEAR ) / 2 )
				{
					calendarAtual.add( Calendar.YEAR, 1 );
				}
				calendarAtual.add( Calendar.YEAR, -1 );
				calendarAtual.set( Calendar.DAY_OF_YEAR, calendarAtual.getMaximum( Calendar.DAY_OF_YEAR ) );
				calendarAtual.add( Calendar.DAY_OF_MONTH, -1 );
				break;
			case META_SEMANAL_DOM_A_SAB:
				// DAY_OF_WEEK runs from Sunday 1 to Saturday 7, so adding 7 minus it lands on
				// Saturday. A Wednesday (4) moves 3 days.
				calendarAtual.add( Calendar.DAY_OF_WEEK, 7 - calendarAtual.get( Calendar.DAY_OF_WEEK ) );
				break;
		}

		// The time is cleared before the comparison, so the period end is compared with DTFIN at
		// midnight of its own date.
		clearCalendar( calendarAtual );

		// Clamping ends the last period at DTFIN, and the caller's one-day step then ends its
		// loop.
		if ( calendarAtual.getTimeInMillis() > dtFinExercicio.getTime() )
		{
			calendarAtual.setTimeInMillis( dtFinExercicio.getTime() );
		}
	}

	/**
	 * Unsets the time-of-day fields, so the next time computation puts the calendar at midnight of
	 * its date.
	 */
	private static void clearCalendar( Calendar c )
	{
		c.clear( Calendar.HOUR_OF_DAY );
		c.clear( Calendar.HOUR );
		c.clear( Calendar.MINUTE );
		c.clear( Calendar.SECOND );
		c.clear( Calendar.MILLISECOND );
		c.clear( Calendar.AM_PM );
	}

	/**
	 * Finds, with a native query on TMIMET, the metas whose four expression columns cite nuMet as
	 * PREV(n) or REAL(n). The pattern includes the closing parenthesis, so n = 5 matches neither
	 * PREV(15) nor PREV(50). The inner finally closes the result set and the outer one closes the
	 * session, even when the query fails. No rows gives an empty list.
	 */
	public static List<BigDecimal> getListDependentes( BigDecimal nuMet, EntityFacade dwfEntityFacade ) throws Exception
	{
		List<BigDecimal> listDependentes = new ArrayList<BigDecimal>();
		JdbcWrapper jdbc = null;
		NativeSql queDependentes = null;
		ResultSet rset = null;

		try
		{
			jdbc = dwfEntityFacade.getJdbcWrapper();
			queDependentes = new NativeSql( jdbc );

			queDependentes.appendSql( "" );
			queDependentes.appendSql( " SELECT NUMET " );
			queDependentes.appendSql( " FROM TMIMET " );
			queDependentes.appendSql( " WHERE " );
			queDependentes.appendSql( "         upperText(EXPVALPREVACUM) LIKE concatstr('%PREV(', convertToVarchar(:NUMET) ,')%') OR " );
			queDependentes.appendSql( "         upperText(EXPVALPREVPER) LIKE concatstr('%PREV(', convertToVarchar(:NUMET) ,')%') OR " );
			queDependentes.appendSql( "         upperText(EXPVALREALPER) LIKE concatstr('%REAL(', convertToVarchar(:NUMET) ,')%') OR " );
			queDependentes.appendSql( "         upperText(EXPVALREALACUM) LIKE concatstr('%REAL(', convertToVarchar(:NUMET) ,')%') OR " );
			queDependentes.appendSql( "         upperText(EXPVALPREVACUM) LIKE concatstr('%REAL(', convertToVarchar(:NUMET) ,')%') OR " );
			queDependentes.appendSql( "         upperText(EXPVALPREVPER) LIKE concatstr('%REAL(', convertToVarchar(:NUMET) ,')%') OR " );
			queDependentes.appendSql( "         upperText(EXPVALREALPER) LIKE concatstr('%PREV(', convertToVarchar(:NUMET) ,')%') OR " );
			queDependentes.appendSql( "         upperText(EXPVALREALACUM) LIKE concatstr('%PREV(', convertToVarchar(:NUMET),')%') " );

			// A single named parameter supplies the number to all eight conditions.
			queDependentes.setNamedParameter( "NUMET", nuMet );
			
			try 
			{
				rset = queDependentes.executeQuery();
				while ( rset.next() )
				{
					listDependentes.add( rset.getBigDecimal( 1 ) );
				}
			} 
			finally 
			{
				JdbcUtils.closeResultSet( rset );
			}
		}
		finally
		{
			JdbcWrapper.closeSession( jdbc );
		}
		return listDependentes;
	}

}
