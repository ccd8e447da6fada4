/*
 * Computes the actual (realized) value of each active accounting goal and writes it back to the
 * goal's persisted entity, returning how many goals were updated. For each goal row,
 * apurarRealizado reads the goal's periodicity and builds a date window that starts at the
 * reference date and ends at a period end, both clamped to the accounting period's bounds. It then
 * sums the matching ledger entries, filtering only by the dimensions the goal fills in, and stores
 * the total in the goal's REALIZADO property. The private helpers map periodicity codes, remove
 * milliseconds from timestamps, and split a date range into first-of-month references aligned to
 * the periodicity.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.List;

import javax.ejb.FinderException;

import org.jdom.Element;

public class ApuradorRealPlanejOrcaContabilHelpper
{

	/**
	 * Walks every goal row selected by the optional filters in configElem. Any error aborts the
	 * whole run, including a goal whose entity cannot be found or an unknown periodicity code.
	 * Goals updated before the error keep their new value in the entity layer, and the method
	 * returns no partial count.
	 */
	public int apurarRealizado(JdbcWrapper jdbc, EntityFacade dwfEntityFacade, Element configElem) throws Exception
	{
		// # CORE_E01501=Erro ao atualizar realizado, meta contábil não foi encontrada.
		// # CORE_E01502=Periocidade da meta não pode ser usado no planejamento.
		int qtdRegistroAtualizados = 0;

		// Dialeto 0 corresponde ao Oracle
		boolean isOracle = dwfEntityFacade.getJdbcWrapper().getDialect() == 0;

		// An absent attribute leaves its default, so the matching SQL filter is not added and
		// every value is accepted.
		boolean somenteLancComMovimentacao = false;
		BigDecimal codEmp = null;
		BigDecimal codConfig = null;
		BigDecimal codPeriodo = null;

		if (configElem.getAttribute("lancComMovimentacao") != null)
		{
			// Only an attribute value of exactly "S" turns on the filter; any other value leaves
			// it off.
			somenteLancComMovimentacao = "S".equals(configElem.getAttribute("lancComMovimentacao").getValue());
		}
		if (configElem.getAttribute("codEmp") != null)
		{
			codEmp = BigDecimalUtil.valueOf(configElem.getAttributeValue("codEmp"));
		}
		if (configElem.getAttribute("codConfig") != null)
		{
			codConfig = BigDecimalUtil.valueOf(configElem.getAttributeValue("codConfig"));
		}
		if (configElem.getAttribute("codPeriodo") != null)
		{
			codPeriodo = BigDecimalUtil.valueOf(configElem.getAttributeValue("codPeriodo"));
		}

		// The query and result set are declared outside the try so the finally block can close
		// them even when executeQuery or the loop throws.
		ResultSet rsQueTCBMET = null;
		NativeSql queTCBMET = null;
		try
		{
			queTCBMET = new NativeSql(jdbc);
			queTCBMET.appendSql("SELECT MET.CODEMP");
			queTCBMET.appendSql("\t, MET.CODCTACTB");
			queTCBMET.appendSql("\t, MET.CODPROJ");
			queTCBMET.appendSql("\t, MET.CODCENCUS");
			queTCBMET.appendSql("\t, MET.DTREF");
			queTCBMET.appendSql("   , MET.RECDESP");
			queTCBMET.appendSql("   , MET.CODCCO");
			queTCBMET.appendSql("   , MET.CODCCO");
			queTCBMET.appendSql("   , MET.NUPERIODOCTB");
			queTCBMET.appendSql("   , CCO.PERIODIC");
			queTCBMET.appendSql("   , PCT.INICIOPERIODO");
			queTCBMET.appendSql("   , PCT.FIMPERIODO");
			queTCBMET.appendSql("   , PCT.FIMPERIODO");
			queTCBMET.appendSql("   , EMP.CODCTACTBENCRES");
			queTCBMET.appendSql("   , CCO.ZERARCTACTAB");
			queTCBMET.appendSql(" FROM TCBMET MET ");
			queTCBMET.appendSql(" INNER JOIN TCBCCO CCO ON CCO.CODCCO = MET.CODCCO ");
			queTCBMET.appendSql(" INNER JOIN TCBPCT PCT ON PCT.NUPERIODOCTB = MET.NUPERIODOCTB ");
			queTCBMET.appendSql(" LEFT JOIN TCBEMP EMP ON EMP.CODEMP = MET.CODEMP ");
			// Only goals whose configuration is active are processed; the filters below narrow the
			// selection further by company, configuration and accounting period.
			queTCBMET.appendSql(" WHERE CCO.ATIVO = 'S'");
			if (codEmp != null)
			{
				queTCBMET.appendSql(" AND MET.CODEMP = :CODEMP");
				queTCBMET.setNamedParameter("CODEMP", codEmp);
			}
			if (codConfig != null)
			{
				queTCBMET.appendSql(" AND CCO.CODCCO = :CODCCO");
				queTCBMET.setNamedParameter("CODCCO", codConfig);
			}
			if (codPeriodo != null)
			{
				queTCBMET.appendSql(" AND PCT.NUPERIODOCTB = :NUPERIODO");
				queTCBMET.setNamedParameter("NUPERIODO", codPeriodo);
			}
			rsQueTCBMET = queTCBMET.executeQuery();
			while (rsQueTCBMET.next())
			{
				/* Obtem o periodo/intervalo do periodo contabil vigente */
				Periocidade periocidade = getPeriocidade(rsQueTCBMET.getString("PERIODIC"));
				Timestamp inicioPeriodo = rsQueTCBMET.getTimestamp("INICIOPERIODO");
				Timestamp fimPeriodo = rsQueTCBMET.getTimestamp("FIMPERIODO");
				Timestamp referencia = rsQueTCBMET.getTimestamp("DTREF");
				/*
				 * Ajusta o inicio e fim da referencia, para respeitar o período do Período Contábil. Caso o campo data de referência seja menor que o
				 * período contábil, usar o período contábil
				 */
				Timestamp inicio = (referencia.getTime() > inicioPeriodo.getTime() ? referencia : inicioPeriodo);
				// The end is the last day of the month that is (span − 1) months after the
				// reference month, capped at the accounting period's end.
				Timestamp fim = null;

				// Se o ultimo dia calculado for maior que o final do período contábil, usar o final do período contábil
				if (Periocidade.BIMESTRAL.equals(periocidade)) {
					// The month offset is one less than the span length. Example: a bimonthly goal
					// with DTREF on 15 March and a period ending 31 December adds 1 month to reach
					// April, so fim is the end of April; if the period ended 10 April, fimPeriodo
					// would be used instead.
					fim = TimeUtils.getMonthEndMax(TimeUtils.add(referencia.getTime(), 1, Calendar.MONTH)) < fimPeriodo.getTime() ? new Timestamp(
							TimeUtils.getMonthEndMax(TimeUtils.add(referencia.getTime(), 1, Calendar.MONTH))) : fimPeriodo;
				} else if (Periocidade.TRIMESTRAL.equals(periocidade))
				{
					fim = TimeUtils.getMonthEndMax(TimeUtils.add(referencia.getTime(), 2, Calendar.MONTH)) < fimPeriodo.getTime() ? new Timestamp(
							TimeUtils.getMonthEndMax(TimeUtils.add(referencia.getTime(), 2, Calendar.MONTH))) : fimPeriodo;
				} else if (Periocidade.QUADRIMESTRAL.equals(periocidade))
				{
					fim = TimeUtils.getMonthEndMax(TimeUtils.add(referencia.getTime(), 3, Calendar.MONTH)) < fimPeriodo.getTime() ? new Timestamp(
							TimeUtils.getMonthEndMax(TimeUtils.add(referencia.getTime(), 3, Calendar.MONTH))) : fimPeriodo;
				} else if (Periocidade.SEMESTRAL.equals(periocidade))
				{
					fim = TimeUtils.getMonthEndMax(TimeUtils.add(referencia.getTime(), 5, Calendar.MONTH)) < fimPeriodo.getTime() ? new Timestamp(
							TimeUtils.getMonthEndMax(TimeUtils.add(referencia.getTime(), 5, Calendar.MONTH))) : fimPeriodo;
				} else if (Periocidade.ANUAL.equals(periocidade))
				{
					fim = TimeUtils.getMonthEndMax(TimeUtils.add(referencia.getTime(), 11, Calendar.MONTH)) < fimPeriodo.getTime() ? new Timestamp(
							TimeUtils.getMonthEndMax(TimeUtils.add(referencia.getTime(), 11, Calendar.MONTH))) : fimPeriodo;
				} else
				{
					// Neste caso, mensal, o período contábil, não tem intervalo de meses
					fim = TimeUtils.getMonthEndMax(referencia.getTime()) < fimPeriodo.getTime() ? new Timestamp(TimeUtils.getMonthEndMax(referencia
							.getTime())) : fimPeriodo;
				}

				if (!isOracle)
				{
					// Fora do Oracle, remove os milissegundos da data final
					fim = getTimeNotMillisecond(fim);
				}

				// JDBC getDouble returns 0 for SQL NULL, so a goal with an empty project, cost
				// center or account does not filter or group by that dimension.
				boolean projetoParticipa = (rsQueTCBMET.getDouble("CODPROJ") > 0);
				boolean centroResultadoParticipa = (rsQueTCBMET.getDouble("CODCENCUS") > 0);
				boolean contaContabilParticipa = (rsQueTCBMET.getDouble("CODCTACTB") > 0);
				//Desconsiderar lançamentos da conta associada a empresa no cadastro do CC (conta do ensaio de fechamento)
				boolean ZerarCtaCtb = "S".equals(rsQueTCBMET.getString("ZERARCTACTAB"));

				NativeSql queTCBLAN = null;
				ResultSet rsQueTCBLAN = null;
				try
				{
					// The optional columns selected here must match the GROUP BY added below; the
					// two condition sets are kept identical so that the SQL stays valid.
					queTCBLAN = new NativeSql(jdbc);
					queTCBLAN.appendSql("SELECT LAN.CODEMP");
					if (projetoParticipa)
					{
						queTCBLAN.appendSql("\t, LAN.CODPROJ");
					}
					if (centroResultadoParticipa)
					{
						queTCBLAN.appendSql("\t, LAN.CODCENCUS");
					}
					if (contaContabilParticipa)
					{
						queTCBLAN.appendSql("\t, LAN.CODCTACTB");
					}
					queTCBLAN.appendSql("\t, PLA.RECDESP");
					queTCBLAN.appendSql("\t, PLA.CODGRUPOCTA");
					if (contaContabilParticipa)
					{
						// When an account is part of the goal, entries of type 'R' are subtracted
						// and all other entries are added. Without an account, values are summed
						// as stored, and the TIPLANC filter below chooses the side instead.
						queTCBLAN.appendSql("\t, SUM(CASE WHEN LAN.TIPLANC = 'R' THEN LAN.VLRLANC * - 1 ELSE LAN.VLRLANC END) AS REALIZADO");
					} else
					{
						queTCBLAN.appendSql(" , SUM(LAN.VLRLANC) AS REALIZADO");
					}
					queTCBLAN.appendSql(" FROM TCBLAN LAN");
					queTCBLAN.appendSql(" INNER JOIN TCBPLA PLA ON PLA.CODCTACTB = LAN.CODCTACTB ");
					// The start bound passes through the SNK_TRUNC_DATE function with 'DD', and
					// the end bound is bound as computed, with milliseconds already removed
					// outside Oracle.
					queTCBLAN.appendSql(" WHERE LAN.DTMOV BETWEEN ${user.name}.SNK_TRUNC_DATE(:DTINICIO, 'DD') AND :DTFIM ");
					if (ZerarCtaCtb) {
						queTCBLAN.appendSql(" AND LAN.CODCONPAR <> :CODCONPAR");
						// The excluded counterpart account comes from the company row, which is
						// reached by a LEFT JOIN.
						queTCBLAN.setNamedParameter("CODCONPAR", rsQueTCBMET.getBigDecimal("CODCTACTBENCRES"));
					}
					if (somenteLancComMovimentacao)
					{
						queTCBLAN
								.appendSql(" AND EXISTS (SELECT * FROM TCBINT INT WHERE INT.CODEMP = LAN.CODEMP AND INT.REFERENCIA = LAN.REFERENCIA AND INT.NUMLOTE = LAN.NUMLOTE AND INT.NUMLANC = LAN.NUMLANC AND INT.TIPLANC = LAN.TIPLANC AND INT.SEQUENCIA = LAN.SEQUENCIA)");
					}
					// Entries are always restricted to the goal's own company, whatever configElem
					// filtered on.
					queTCBLAN.appendSql(" AND LAN.CODEMP = :CODEMP ");
					queTCBLAN.setNamedParameter("CODEMP", rsQueTCBMET.getBigDecimal("CODEMP"));
					if (projetoParticipa)
					{
						queTCBLAN.appendSql(" AND LAN.CODPROJ = :CODPROJ ");
						queTCBLAN.setNamedParameter("CODPROJ", rsQueTCBMET.getBigDecimal("CODPROJ"));
					}
					if (centroResultadoParticipa)
					{
						queTCBLAN.appendSql(" AND LAN.CODCENCUS = :CODCENCUS ");
						queTCBLAN.setNamedParameter("CODCENCUS", rsQueTCBMET.getBigDecimal("CODCENCUS"));
					}
					if (contaContabilParticipa)
					{
						queTCBLAN.appendSql(" AND LAN.CODCTACTB = :CODCTACTB ");
						queTCBLAN.setNamedParameter("CODCTACTB", rsQueTCBMET.getBigDecimal("CODCTACTB"));
					}
					// Without an account dimension, the goal's RECDESP value is compared against
					// the entry type, so that only entries of the goal's side are summed for a
					// project or cost center goal.
					if ((projetoParticipa || centroResultadoParticipa) && !contaContabilParticipa)
					{
						queTCBLAN.appendSql(" AND LAN.TIPLANC = :TIPLANC");
						queTCBLAN.setNamedParameter("TIPLANC", rsQueTCBMET.getString("RECDESP"));
					}
					// Grouping by account group and RECDESP splits the sum so that the sign can be
					// adjusted per group in Java before the groups are added together.
					queTCBLAN.appendSql(" GROUP BY LAN.CODEMP ");
					if (projetoParticipa)
					{
						queTCBLAN.appendSql("\t, LAN.CODPROJ ");
					}
					if (centroResultadoParticipa)
					{
						queTCBLAN.appendSql("\t, LAN.CODCENCUS ");
					}
					if (contaContabilParticipa)
					{
						queTCBLAN.appendSql("\t, LAN.CODCTACTB ");
					}
					queTCBLAN.appendSql("   , PLA.RECDESP ");
					queTCBLAN.appendSql("   , PLA.CODGRUPOCTA ");
					queTCBLAN.setNamedParameter("DTINICIO", inicio);
					queTCBLAN.setNamedParameter("DTFIM", fim);
					// The value starts at zero, so a goal with no matching entries is still
					// updated, with REALIZADO set to 0.
					BigDecimal realizado = BigDecimal.ZERO;
					rsQueTCBLAN = queTCBLAN.executeQuery();
					while (rsQueTCBLAN.next())
					{
						BigDecimal multiplicador = BigDecimal.ONE;
						if (contaContabilParticipa)
						{
							// For group "04" with RECDESP "S", the sign of the group's sum is
							// flipped. Example: group 04/S summing 100 and another group summing
							// 50 give −100 + 50 = −50.
							if ("04".equals(rsQueTCBLAN.getString("CODGRUPOCTA")) && "S".equals(rsQueTCBLAN.getString("RECDESP")))
							{
								multiplicador = new BigDecimal(-1);
							}
						}
						realizado = realizado.add(rsQueTCBLAN.getBigDecimal("REALIZADO").multiply(multiplicador));
					}
					// The array order must follow the placeholders in the where string:
					// configuration, company, account, project, cost center, RECDESP, and DTREF
					// with its time cleared.
					Object[] parametros = new Object[] { rsQueTCBMET.getBigDecimal("CODCCO"), rsQueTCBMET.getBigDecimal("CODEMP"),
							rsQueTCBMET.getBigDecimal("CODCTACTB"), rsQueTCBMET.getBigDecimal("CODPROJ"), rsQueTCBMET.getBigDecimal("CODCENCUS"),
							rsQueTCBMET.getString("RECDESP"), TimeUtils.clearTime(rsQueTCBMET.getTimestamp("DTREF")) };
					// The date is compared through onlyDate so that any time part stored in DTREF
					// does not prevent a match.
					String where = "(CODCCO = ? AND CODEMP = ? AND CODCTACTB = ? AND CODPROJ = ? AND CODCENCUS = ? AND RECDESP = ? AND onlyDate(DTREF) = ? )";
					FinderWrapper finder = new FinderWrapper("MetaContabil", where, parametros);
					Collection<PersistentLocalEntity> metaContabilEntitys = dwfEntityFacade.findByDynamicFinder(finder);
					// An empty result raises CORE_E01501, the same error that a FinderException
					// raises below.
					if (metaContabilEntitys.isEmpty())
					{
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01501",
								new Exception("Erro ao atualizar realizado, meta contábil não foi encontrada"));
					}
					// If more than one entity matches the key, only the first one returned by the
					// iterator is updated.
					PersistentLocalEntity metaContabilEntity = metaContabilEntitys.iterator().next();
					DynamicVO metaContabilVO = (DynamicVO) metaContabilEntity.getValueObject();
					metaContabilVO.setProperty("REALIZADO", realizado);
					// Setting the value object back on the entity is the step that applies the
					// change; editing the VO alone does not update the entity.
					metaContabilEntity.setValueObject((EntityVO) metaContabilVO);
				} catch (FinderException e)
				{
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01501", new Exception("Erro ao atualizar realizado, meta contábil não foi encontrada"));
				} finally
				{
					// The ledger query's resources are released once per goal, so iterating over
					// many goals does not hold one open cursor per goal.
					JdbcUtils.closeResultSet(rsQueTCBLAN);
					NativeSql.releaseResources(queTCBLAN);
				}
				// This line is reached only after a successful update, so the count equals the
				// number of goals processed before any exception.
				qtdRegistroAtualizados++;
			}
		} finally
		{
			JdbcUtils.closeResultSet(rsQueTCBMET);
			NativeSql.releaseResources(queTCBMET);
		}
		return qtdRegistroAtualizados;
	}

	/**
	 * Maps the one-letter codes A, B, M, S and T to the annual, bimonthly, monthly, half-yearly
	 * and quarterly periodicities. Any other value, including null, raises CORE_E01502, which
	 * stops the whole calculation.
	 */
	private Periocidade getPeriocidade(String tipoPeriodo) throws Exception
	{
		Periocidade periocidade = null;

		if ("A".equals(tipoPeriodo))
		{
			periocidade = Periocidade.ANUAL;
		} else if ("B".equals(tipoPeriodo))
		{
			periocidade = Periocidade.BIMESTRAL;
		} else if ("M".equals(tipoPeriodo))
		{
			periocidade = Periocidade.MENSAL;
		} else if ("S".equals(tipoPeriodo))
		{
			periocidade = Periocidade.SEMESTRAL;
		} else if ("T".equals(tipoPeriodo))
		{
			periocidade = Periocidade.TRIMESTRAL;
		}

		if (periocidade == null)
		{
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01502",
					new Exception("Periocidade da meta não pode ser usado no planejamento."));
		}
		return periocidade;
	}

	/**
	 * Splits a date range into years and collects the aligned monthly references for each year.
	 * Example: 10 November 2023 to 5 February 2024 gives months 10–11 for 2023 and months 0–1 for
	 * 2024.
	 */
	private List<Timestamp> getReferenciasDoPeriodo(Periocidade periocidade, Timestamp dtInicio, Timestamp dtFim)
	{
		List<Timestamp> referencias = new ArrayList<>();
		Calendar calInicial = GregorianCalendar.getInstance();
		calInicial.setTimeInMillis(dtInicio.getTime());
		int mesInicial = calInicial.get(Calendar.MONTH); // 0 até 11
		int anoInicial = calInicial.get(Calendar.YEAR);

		Calendar calFinal = GregorianCalendar.getInstance();
		calFinal.setTimeInMillis(dtFim.getTime());
		int mesFinal = calFinal.get(Calendar.MONTH); // 0 até 11
		int anoFinal = calFinal.get(Calendar.YEAR);

		for (int anoCurrent = anoInicial; anoCurrent <= anoFinal; anoCurrent++)
		{
			// Only the first year starts at the start month, and only the last year stops at the
			// end month; the years between cover months 0 to 11.
			int mesInicialAnoCurrent = (anoCurrent > anoInicial) ? 0 : mesInicial;
			int mesFinalAnoCurrent = (anoCurrent < anoFinal) ? 11 : mesFinal;
			referencias.addAll(getIntervaloPeriodoContabil(mesInicialAnoCurrent, mesFinalAnoCurrent, anoCurrent, periocidade));

		}
		return referencias;
	}

	private List<Timestamp> getIntervaloPeriodoContabil(int mesInicial, int mesFinal, int ano, Periocidade periocidade)
	{
		// Gera as referências do ano percorrendo os meses no passo da periodicidade
		List<Timestamp> intervalos = new ArrayList<>();
		// Any periodicity without its own branch, including monthly and annual, steps one month at
		// a time.
		int qtdMesesIntervalo = 1;
		if (Periocidade.BIMESTRAL.equals(periocidade))
		{
			qtdMesesIntervalo = 2;
		} else if (Periocidade.TRIMESTRAL.equals(periocidade))
		{
			qtdMesesIntervalo = 3;
		} else if (Periocidade.QUADRIMESTRAL.equals(periocidade))
		{
			qtdMesesIntervalo = 4;
		} else if (Periocidade.SEMESTRAL.equals(periocidade))
		{
			qtdMesesIntervalo = 6;
		}
		// Blocks always start at January and advance by the span, so references line up with
		// calendar boundaries and not with the range's start month.
		int mesCurrent = 0;
		do
		{
			adicionarIntervalo(mesInicial, mesCurrent, mesFinal, ano, intervalos, periocidade, qtdMesesIntervalo);
			mesCurrent = mesCurrent + qtdMesesIntervalo;
		} while (mesCurrent <= 11);
		return intervalos;
	}

	/**
	 * Adds the reference for the block that begins at mesCurrent when that block overlaps the
	 * month range. Example: quarterly with months 4–7 checks blocks 0, 3, 6 and 9; blocks 3 and 6
	 * overlap, so the references are 1 April and 1 July.
	 */
	private void adicionarIntervalo(int mesInical, int mesCurrent, int mesFinal, int ano, List<Timestamp> referencias, Periocidade periocidade,
			int qtdMesesIntervalo)
	{
		// The block [mesCurrent, mesCurrent + span − 1] overlaps the range when its last month is
		// not before mesInical and its first month is not after mesFinal.
		if (mesInical <= (mesCurrent + (qtdMesesIntervalo - 1)) && mesCurrent <= mesFinal)
		{
			int mesReferencia = 0;
			if (Periocidade.BIMESTRAL.equals(periocidade))
			{
				if (mesCurrent <= 1)
				{
					mesReferencia = 0;
				} else if (mesCurrent <= 3)
				{
					mesReferencia = 2;
				} else if (mesCurrent <= 5)
				{
					mesReferencia = 4;
				} else if (mesCurrent <= 7)
				{
					mesReferencia = 6;
				} else if (mesCurrent <= 9)
				{
					mesReferencia = 8;
				} else if (mesCurrent <= 11)
				{
					mesReferencia = 10;
				}
			} else if (Periocidade.TRIMESTRAL.equals(periocidade))
			{
				if (mesCurrent <= 2)
				{
					mesReferencia = 0;
				} else if (mesCurrent <= 5)
				{
					mesReferencia = 3;
				} else if (mesCurrent <= 8)
				{
					mesReferencia = 6;
				} else
				{
					mesReferencia = 9;
				}
			} else if (Periocidade.QUADRIMESTRAL.equals(periocidade))
			{
				if (mesCurrent <= 3)
				{
					mesReferencia = 0;
				} else if (mesCurrent <= 7)
				{
					mesReferencia = 4;
				} else
				{
					mesReferencia = 8;
				}
			} else if (Periocidade.SEMESTRAL.equals(periocidade))
			{
				if (mesCurrent <= 5)
				{
					mesReferencia = 0;
				} else
				{
					mesReferencia = 6;
				}
			} else
			{
				mesReferencia = mesCurrent;
			}
			// The java.sql.Date constructor takes the year minus 1900 and a 0-based month, giving
			// the first day of the reference month at midnight local time.
			referencias.add(new Timestamp(new Date(ano - 1900, mesReferencia, 1).getTime()));
		}
	}

	/**
	 * The periodicity of a goal, used to size both the calculation window and the reference month
	 * blocks.
	 */
	enum Periocidade
	{
		MENSAL, BIMESTRAL, TRIMESTRAL, QUADRIMESTRAL, SEMESTRAL, ANUAL, INTERVALO_UNICO;
	}

	/* Retira os millisegundos do tempo */
	private Timestamp getTimeNotMillisecond(Timestamp time) {
		// Only the millisecond field is cleared, so for example a value ending at 23:59:59.999
		// becomes 23:59:59.000 and stays within the same second.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time.getTime());

		calendar.set(Calendar.MILLISECOND, 0);

		time = new Timestamp(calendar.getTimeInMillis());
		return time;
	}

}
