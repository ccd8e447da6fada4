/*
 * Checks partner financial-discount periods before they are inserted, updated or deleted, and
 * throws PersistenceException to stop the write when a rule fails. Insert and update both go
 * through validacoesBasicas. It checks the date order, a 30-day limit on back-dating, the
 * percentage range and that the value is not negative. It then runs the check that delete also
 * uses: no financial entry may already have used this discount within the period.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.TimeUtils;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;

public class DescontoFinanceiroParcPeriodoListener
		extends PersistenceEventAdapter {


	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		validacoesBasicas(event);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		validacoesBasicas(event);
	}

	private void validacoesBasicas( PersistenceEvent event) throws Exception
	{
		DynamicVO vo = (DynamicVO) event.getVo();
		
		// The two date checks run only while this session property is unset. Any non-null value
		// skips both, but the percentage, value and usage checks still run.
		if (JapeSession.getProperty("br.com.mgecom.duplicando.descontos.filiais") == null) {
			if (vo.asTimestamp("DTINICIO").after(vo.asTimestamp("DTFIM"))) {
				throw new PersistenceException("Data Final deve ser maior ou igual a Data Inicial.");
			}
	
			// The limit is the current instant minus 30 days. A negative result from
			// compareOnlyDates means DTINICIO falls before that limit, which rejects the record.
			Timestamp dtLimiteRetroativo = new Timestamp(
					TimeUtils.add(System.currentTimeMillis(), -30, Calendar.DAY_OF_MONTH));
	
			if (TimeUtils.compareOnlyDates(vo.asTimestamp("DTINICIO"), dtLimiteRetroativo) < 0) {
	
				throw new PersistenceException("Data inicial não pode ser anterior a 30 dias a partir de hoje.");
			}
		}
		
		// PERCDESC must lie between 0 and 100 with both ends allowed: 0 and 100 pass, -0.01 and
		// 100.01 fail.
		if (vo.asDouble("PERCDESC") < (0d)) {
			throw new PersistenceException("% Desc. não pode ser negativo.");
		}
		
		if(vo.asDouble("PERCDESC")>100)
		{
			throw new PersistenceException("% Desc. não pode ser maior que 100.");
		}
		
		if(vo.asDouble("VLRDESC")<0)
		{
			throw new PersistenceException("Vlr Desconto não pode ser negativo.");
		}
		
		this.validarDescontoJaUtilizado(event);
		
		
	}
	
	public void beforeDelete(PersistenceEvent event) throws Exception
	{
		validarDescontoJaUtilizado(event);
	}

	private void validarDescontoJaUtilizado(PersistenceEvent event) throws Exception
	{
		DynamicVO vo = (DynamicVO) event.getVo();
		
		NativeSql nativeSqValidarDescontoAplicado = new NativeSql(event.getJdbcWrapper());
		
		// Joins discount applications (TGFDFA) for this CODDESC to financial entries (TGFFIN) of
		// the same CODPARC whose DTNEG falls between DTINICIO and DTFIM, both ends included. Any
		// count above zero blocks the insert, update or delete.
		nativeSqValidarDescontoAplicado.appendSql("SELECT COUNT(1) from TGFDFA DFA, TGFFIN FIN"
													+"	where DFA.CODDESC = :CODDESC AND DFA.NUFIN = FIN.NUFIN"
													+" AND FIN.DTNEG >= :DTINICIO AND FIN.DTNEG <= :DTFIM AND FIN.CODPARC = :CODPARC");
		
		nativeSqValidarDescontoAplicado.setNamedParameter("CODDESC", vo.asBigDecimal("CODDESC"));
		nativeSqValidarDescontoAplicado.setNamedParameter("CODPARC", vo.asBigDecimal("CODPARC"));
		nativeSqValidarDescontoAplicado.setNamedParameter("DTINICIO", vo.asTimestamp("DTINICIO"));
		nativeSqValidarDescontoAplicado.setNamedParameter("DTFIM", vo.asTimestamp("DTFIM"));
		
		
		ResultSet resultValidarDescontoAplicado = nativeSqValidarDescontoAplicado.executeQuery();
		
		// A COUNT without GROUP BY yields a single row, so only its value decides the outcome.
		if(resultValidarDescontoAplicado.next())
		{
			if(resultValidarDescontoAplicado.getInt(1)>0)
				throw new PersistenceException("Já existe desconto aplicado para este período.");
		}
		
		
	}
}
