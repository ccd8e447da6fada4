/*
 * Before a ControlePonto record is inserted, this listener creates absence records for each
 * scheduled shift the employee skipped between the latest earlier punch day and the new record's
 * date, then truncates the new record's DTMOV to midnight. beforeInsert opens a JDBC session.
 * atualizaFalta finds the latest punch day and its highest shift, and atualizaPonto walks forward
 * one day at a time. For each day it resolves the work schedule through getCodCargaHoraria and
 * inserts one absence entity per missing shift. The session property "ponto.incluindo.falta" is
 * shared state: it reads "true" while those absence entities are created, so their own
 * beforeInsert skips gap filling, and is reset to "false" afterwards.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tfp;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class ControlePontoListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert( PersistenceEvent event ) throws Exception {
		JdbcWrapper jdbcWrapper = null;
		DynamicVO vo = ( DynamicVO ) event.getVo();
		try {
			// Boolean.valueOf on a null property gives false, so gap filling runs unless the
			// property is exactly "true", which happens only during the nested inserts made by
			// atualizaPonto.
			if ( !Boolean.valueOf( ( String ) JapeSessionContext.getProperty( "ponto.incluindo.falta" ) ) ) {
				EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

				jdbcWrapper = entityFacade.getJdbcWrapper();
				jdbcWrapper.openSession();
				jdbcWrapper.setTranslateMacros( true );

				atualizaFalta( ( DynamicVO ) event.getVo(), jdbcWrapper );
			}

			// The time part is cleared only after gap filling has read the original value; a null
			// DTMOV is left untouched here.
			if ( vo.asTimestamp( "DTMOV" ) != null )
				vo.setProperty( "DTMOV", new Timestamp( TimeUtils.clearTime( vo.asTimestamp( "DTMOV" ).getTime() ) ) );
		} finally {
			// The wrapper is non-null only when gap filling ran, so the session is closed only if
			// it was opened.
			if ( jdbcWrapper != null )
				jdbcWrapper.closeSession();
		}
	}

	//Atualiza os dias faltantes do colaborador desde o último ponto registrado.
	private void atualizaFalta( DynamicVO vo, JdbcWrapper jdbcWrapper ) throws Exception {

		// Returns the rows of the latest punch day on or before the new date, limited to that
		// day's highest TURNO. Example: punches on the 3rd for shifts 1 and 2 and a new record on
		// the 6th give day 3, shift 2.
		StringBuilder quePonto = new StringBuilder();
		quePonto.append( "SELECT " );
		quePonto.append( "  onlyDate(P1.DTMOV) as DTMOV " );
		quePonto.append( "  ,P1.TURNO " );
		quePonto.append( "  ,nullValue(P1.ENTRADA,0) AS ENTRADA " );
		quePonto.append( "  ,nullValue(P1.SAIDA,0) AS SAIDA " );
		quePonto.append( "FROM TFPPON P1 " );
		quePonto.append( "WHERE P1.CODEMP = ? " );
		quePonto.append( "  AND P1.CODFUNC = ? " );
		quePonto.append( "  AND onlyDate(P1.DTMOV) = (SELECT MAX(onlyDate(P2.DTMOV)) " );
		quePonto.append( "                  FROM TFPPON P2" );
		quePonto.append( "                  WHERE P2.CODEMP = P1.CODEMP " );
		quePonto.append( "                    AND P2.CODFUNC = P1.CODFUNC" );
		quePonto.append( "                    AND onlyDate(P2.DTMOV) <= ?) " );
		quePonto.append( "AND P1.TURNO = (SELECT MAX(P3.TURNO) " );
		quePonto.append( "                FROM TFPPON P3 " );
		quePonto.append( "                WHERE onlyDate(P3.DTMOV) = onlyDate(P1.DTMOV)" );
		quePonto.append( "                    AND P3.CODEMP = P1.CODEMP" );
		quePonto.append( "                    AND P3.CODFUNC = P1.CODFUNC)" );
		PreparedStatement psPonto = jdbcWrapper.getPreparedStatement( quePonto.toString() );

		// Truncated to midnight so it compares as a whole day against the onlyDate expressions and
		// can be matched day by day later.
		Timestamp dtMov = new Timestamp( TimeUtils.clearTime( vo.asTimestamp( "DTMOV" ).getTime() ) );
		BigDecimal codEmp = ( BigDecimal ) vo.getProperty( "CODEMP" );
		BigDecimal codFunc = ( BigDecimal ) vo.getProperty( "CODFUNC" );

		psPonto.setBigDecimal( 1, codEmp );
		psPonto.setBigDecimal( 2, codFunc );
		psPonto.setTimestamp( 3, dtMov );

		ResultSet rsPonto = psPonto.executeQuery();

		// Only the first row is used; an employee with no earlier punch gets no absences filled.
		if ( rsPonto.next() ) {
			atualizaPonto( codEmp, codFunc, rsPonto.getBigDecimal( "TURNO" ), rsPonto.getTimestamp( "DTMOV" ), dtMov, jdbcWrapper );
		}
	}

	//Efetivamente inclui os dias faltantes.
	private void atualizaPonto( BigDecimal codEmp, BigDecimal codFunc, BigDecimal turno, Timestamp dtInicial, Timestamp dtFinal, JdbcWrapper jdbcWrapper ) throws Exception {

		// Schedule rows for one schedule code and weekday, ordered by shift, so absences for a day
		// are created in shift order.
		StringBuilder queCargaHor = new StringBuilder();
		queCargaHor.append( "SELECT " );
		queCargaHor.append( " H.TURNO" );
		queCargaHor.append( " ,nullValue(H.ENTRADA,0) AS ENTRADA " );
		queCargaHor.append( " ,nullValue(H.SAIDA,0) AS SAIDA " );
		queCargaHor.append( " ,H.DESCANSOSEM " );
		queCargaHor.append( "FROM TFPHOR H " );
		queCargaHor.append( "WHERE H.CODCARGAHOR =  ? " );
		queCargaHor.append( "      AND H.DIASEM = ? " );
		queCargaHor.append( "ORDER BY H.TURNO" );

		PreparedStatement psCargaHor = jdbcWrapper.getPreparedStatement( queCargaHor.toString() );

		// The walk covers dtInicial inclusive up to dtFinal exclusive. For a last punch on the 3rd
		// and a new record on the 6th, it visits the 3rd, 4th and 5th. If both fall on the same
		// day, it visits nothing.
		Calendar calIni = new GregorianCalendar();
		calIni.setTimeInMillis( dtInicial.getTime() );
		Calendar calFim = new GregorianCalendar();
		calFim.setTimeInMillis( dtFinal.getTime() );
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		try {
			while ( calIni.before( calFim ) ) {
				Timestamp dtMov = new Timestamp( TimeUtils.clearTime( calIni.getTimeInMillis() ) );

				// The schedule code is resolved again for every day because it depends on the
				// date, so a schedule change inside the gap takes effect from its own day.
				psCargaHor.setBigDecimal( 1, getCodCargaHoraria( codEmp, codFunc, dtMov, jdbcWrapper ) );
				// Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday and is bound as
				// DIASEM.
				psCargaHor.setInt( 2, calIni.get( Calendar.DAY_OF_WEEK ) );
				ResultSet rsCargaHor = psCargaHor.executeQuery();

				while ( rsCargaHor.next() ) {
					// On the starting day, shifts up to and including the last punched one are
					// skipped. Any row whose DESCANSOSEM is not "N", including null, is skipped
					// too. With shift 2 punched on the 3rd, only shifts 3 and 4 can be added for
					// that day.
					if ( ( dtMov.equals( dtInicial ) && ( turno.intValue() >= rsCargaHor.getBigDecimal( "TURNO" ).intValue() ) ) || !"N".equals( rsCargaHor.getString( "DESCANSOSEM" ) ) ) {
						continue;
					}

					DynamicVO voPonto = ( DynamicVO ) dwfEntityFacade.getDefaultValueObjectInstance( "ControlePonto" );

					voPonto.setProperty( "CODEMP", codEmp );
					voPonto.setProperty( "CODFUNC", codFunc );
					voPonto.setProperty( "DTMOV", dtMov );
					voPonto.setProperty( "TURNO", rsCargaHor.getBigDecimal( "TURNO" ) );
					voPonto.setProperty( "ENTRADA", BigDecimalUtil.ZERO_VALUE );
					voPonto.setProperty( "SAIDA", BigDecimalUtil.ZERO_VALUE );
					voPonto.setProperty( "FALTA", "S" );
					// Set before each createEntity so the nested beforeInsert sees "true" and does
					// not start a recursive gap fill for the absence itself.
					JapeSessionContext.putProperty("ponto.incluindo.falta", "true");
					dwfEntityFacade.createEntity( "ControlePonto", ( EntityVO ) voPonto );
				}

				// Adding to DAY_OF_MONTH rolls over month and year ends, so gaps crossing them are
				// walked correctly.
				calIni.add( Calendar.DAY_OF_MONTH, 1 );
			}

		} finally {
			// Reset in finally, so a failing insert cannot leave the flag on and suppress gap
			// filling for later inserts in the same session.
			JapeSessionContext.putProperty("ponto.incluindo.falta", "false");
		}
	}

	/**
	 * Returns the schedule code in effect on dtRef. It prefers the TFPFHO change with the latest
	 * DHALTER day on or before dtRef and otherwise falls back to the employee's CODCARGAHOR in
	 * TFPFUN.
	 */
	private BigDecimal getCodCargaHoraria( BigDecimal codEmp, BigDecimal codFunc, Timestamp dtRef, JdbcWrapper jdbcWrapper ) throws Exception {

		StringBuilder queHor = new StringBuilder();
		queHor.append( "SELECT H.CODCARGAHOR " );
		queHor.append( "FROM TFPFHO H " );
		queHor.append( "WHERE H.CODEMP = ? " );
		queHor.append( "  AND H.CODFUNC = ?" );
		queHor.append( "  AND H.DHALTER = (SELECT MAX(H2.DHALTER) " );
		queHor.append( "                   FROM TFPFHO H2 " );
		queHor.append( "                   WHERE H2.CODEMP = H.CODEMP " );
		queHor.append( "                     AND H2.CODFUNC = H.CODFUNC " );
		queHor.append( "                     AND onlyDate(H2.DHALTER) <= ?) " );

		PreparedStatement psHor = jdbcWrapper.getPreparedStatement( queHor.toString() );

		psHor.setBigDecimal( 1, codEmp );
		psHor.setBigDecimal( 2, codFunc );
		psHor.setTimestamp( 3, dtRef );

		ResultSet rsHor = psHor.executeQuery();
		BigDecimal result = null;

		// Any row here carries the latest dated change. The TFPFUN default is read only when no
		// change exists on or before dtRef.
		if ( rsHor.next() ) {
			result = rsHor.getBigDecimal( 1 );
		} else {
			StringBuilder queHorFun = new StringBuilder();

			queHorFun.append( "SELECT CODCARGAHOR " );
			queHorFun.append( " FROM TFPFUN " );
			queHorFun.append( " WHERE CODEMP = ? " );
			queHorFun.append( "  AND CODFUNC = ? " );
			PreparedStatement psHorFun = jdbcWrapper.getPreparedStatement( queHorFun.toString() );

			psHorFun.setBigDecimal( 1, codEmp );
			psHorFun.setBigDecimal( 2, codFunc );

			ResultSet rsHorFun = psHorFun.executeQuery();

			if ( rsHorFun.next() ) {
				result = rsHorFun.getBigDecimal( 1 );
			}
		}

		// Also thrown when a row exists but its CODCARGAHOR is null, so callers never receive
		// null.
		if ( result == null ) {
			throw new IllegalStateException( new StringBuilder().append( "Carga horária não encontrada para o funcionário: " ).append( codFunc ).append( " empresa: " ).append( codEmp ).toString() );
		}

		return result;
	}

}
