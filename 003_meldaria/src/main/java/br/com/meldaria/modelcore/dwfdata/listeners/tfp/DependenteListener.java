/*
 * Keeps two dependent counters on an employee (Funcionario) in step with its dependent rows. After
 * each insert, update or delete of a dependent, it counts that employee's qualifying dependents
 * for income tax ("I") and for family allowance ("S") and writes both totals back. The cutoff date
 * comes from the company reference month and the union rule's day.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tfp;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class DependenteListener extends PersistenceEventAdapter {

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO)event.getVo();
		// Both counts are recomputed on every event, since one change to a dependent can move it
		// into or out of either count.
		calculaContador(vo, "I");
		calculaContador(vo, "S");
	}

	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO)event.getVo();
		calculaContador(vo, "I");
		calculaContador(vo, "S");
	}

	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO)event.getVo();
		calculaContador(vo, "I");
		calculaContador(vo, "S");
	}

	/**
	 * The employee is keyed by CODEMP and CODFUNC from the event VO. tipDpd "I" selects the
	 * income-tax filter, and any other value selects the family-allowance filter.
	 */
	public void calculaContador(DynamicVO vo, String tipDpd) throws Exception {
		/* Adquire todas as entidades necessárias */
		JdbcWrapper jdbcWrapper = null;
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		BigDecimal empresaCtx = (BigDecimal)MGECoreParameter.getParameter("pess.empresa.contexto");
		jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
		DynamicVO empresaCtxVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaPessoal",new Object[] { empresaCtx});
		Timestamp dtReferencia = empresaCtxVO.asTimestamp("REFERENCIA");
		int dia = TimeUtils.getMaximum(dtReferencia, Calendar.DAY_OF_MONTH);
		PersistentLocalEntity persistentLocalfuncionario = dwfEntityFacade.findEntityByPrimaryKey("Funcionario",new Object[] { vo.asBigDecimal("CODEMP"), vo.asBigDecimal("CODFUNC")});
		DynamicVO funcionarioVO = (DynamicVO)persistentLocalfuncionario.getValueObject();
		
		/* Verifica se existe uma data limite para validar o cadastro do dependente */
		int diaRetiraDpd = funcionarioVO.asBigDecimalOrZero("Sindicato.RegraCalculo.DIARETIRADPD").intValue();
		// A zero or missing DIARETIRADPD pins the cutoff to day 1, and a day below the month
		// maximum replaces it. Example: with a maximum of 30 and DIARETIRADPD 15 the cutoff is the
		// 15th, while with 31 it stays the 30th.
		if (diaRetiraDpd == 0) {
			dia = 1;
		} else if (diaRetiraDpd < dia) {
			dia = diaRetiraDpd;
		}
		
		Calendar c = new GregorianCalendar();
		c.setTimeInMillis(dtReferencia.getTime());
		// Only the day changes; month, year and time of day stay those of REFERENCIA.
		c.set(Calendar.DAY_OF_MONTH, dia);
		Timestamp dtLimite = new Timestamp(c.getTimeInMillis());
		
		/* Calcula a quantidade de dependentes do funcionario */
		NativeSql sql = new NativeSql(jdbcWrapper);
		sql.appendSql("SELECT COUNT(DPD.CODFUNC) AS QTDE ");
		sql.appendSql("FROM TFPDPD DPD LEFT JOIN TFPHDP HDP ON HDP.CODEMP = DPD.CODEMP ");
		sql.appendSql("AND HDP.CODFUNC = DPD.CODFUNC ");
		sql.appendSql("AND HDP.SEQUENCIA = DPD.SEQUENCIA ");
		sql.appendSql("AND HDP.REFERENCIA = :REFER ");
		sql.appendSql("WHERE DPD.CODEMP = :CODEMP ");
		sql.appendSql("AND DPD.CODFUNC = :CODFUNC ");
		sql.appendSql("AND DPD.DTNASC <= :DTLIMITE ");
		
		/* Faz a devida tratativa para a quantidade de dependentes de IRRF ou SalFam */
		if ("I".equals(tipDpd)) {
			// Rows with GRAUPARENTESCO 1 also need DTLIMIRF on or after the cutoff, and other
			// grades pass.
			sql.appendSql("AND DPD.DEPENDIRF = 'S' AND DPD.DEPENDIRF = 'S'");
			sql.appendSql("AND (((DPD.GRAUPARENTESCO = 1) AND (DPD.DTLIMIRF >= :DTLIMITE)) OR (DPD.GRAUPARENTESCO <> 1)) ");

		} else {
			// A row qualifies with GRAUPARENTESCO 6, or with GRAUPARENTESCO 1, DTLIMSALFAM on or
			// after the cutoff and SEMATESTADO not 'S'. Under SQL null rules a null SEMATESTADO
			// fails that test.
			sql.appendSql("AND DPD.SALFAM = 'S' AND DPD.SALFAM = 'S'");
			sql.appendSql("AND (((DPD.GRAUPARENTESCO = 1) AND (DPD.DTLIMSALFAM >= :DTLIMITE)  AND (DPD.SEMATESTADO <> 'S')) ");
			sql.appendSql("OR (DPD.GRAUPARENTESCO = 6)) ");
		}
		sql.setNamedParameter("REFER", dtReferencia);
		sql.setNamedParameter("CODEMP", vo.asBigDecimal("CODEMP"));
		sql.setNamedParameter("CODFUNC", vo.asBigDecimal("CODFUNC"));
		sql.setNamedParameter("DTLIMITE", dtLimite);
		ResultSet rs = sql.executeQuery();
		
		// COUNT without GROUP BY yields one row, so an employee with no qualifying dependents gets
		// 0 written.
		if (rs.next()) {
			
			if ("I".equals(tipDpd)) {
				funcionarioVO.setProperty("DEPENDIRF", rs.getBigDecimal(1));
			} else {
				funcionarioVO.setProperty("DEPENDSALFAM", rs.getBigDecimal(1));
			}
			persistentLocalfuncionario.setValueObject((EntityVO)funcionarioVO);
		}
	}

}
