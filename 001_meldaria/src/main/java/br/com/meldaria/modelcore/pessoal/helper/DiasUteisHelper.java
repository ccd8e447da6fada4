package br.com.meldaria.modelcore.pessoal.helper;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.construtor.expressoes.FuncoesPessoal;

import com.meldaria.util.TimeUtils;

import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Working days of an employee for the payroll formulas.
 */
public class DiasUteisHelper {

	/**
	 * The counts run through the FuncoesPessoal queries, each on a session of its own, so the
	 * caller's connection is not used by them.
	 */
	public DiasUteisHelper(JdbcWrapper jdbc) {
	}

	/**
	 * Days worked in the reference after dataRef (the following month): the company's working days
	 * of that month less those inside the employee's vacations, counted as FuncoesPessoal.fDiasTrab
	 * counts them. The count is the same for every benefit codBen.
	 */
	public int diasTrabProximaReferencia(int codEmp, int codFunc, String dataRef, int codBen) throws Exception {
		Calendar proximaReferencia = Calendar.getInstance();
		proximaReferencia.setTimeInMillis(TimeUtils.getMonthStart(TimeUtils.buildTimestamp(dataRef).getTime()));
		proximaReferencia.add(Calendar.MONTH, 1);

		return FuncoesPessoal.fDiasTrab(codEmp, codFunc, TimeUtils.formataDDMMYYYY(new Timestamp(proximaReferencia.getTimeInMillis())));
	}
}
