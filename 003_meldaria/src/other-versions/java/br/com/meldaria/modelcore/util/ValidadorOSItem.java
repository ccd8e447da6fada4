/*
 * Validation helpers for service-order items, run against the database. They check hour ranges,
 * derive TEMPGASTO and TERMEXEC on the item VO, look for overlapping schedules of the same
 * executor, and check which services, statuses, reasons and executors are allowed for a project
 * stage. validarAtualizarHorarioItem is the main entry: once it has worked out the time spent, it
 * fills an OSAnalisarConflito and hands it to validarConflitoTempoExecucao. Some methods take a
 * JdbcWrapper from the caller and leave its session alone. The others open their own session from
 * EntityFacadeFactory and close it in a finally block.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import javax.ejb.FinderException;

public class ValidadorOSItem {
	
	/**
	 * Carries the item data that the two conflict checks need. validarConflitoTempoExecucao reads
	 * numOS, numItem, hrInicial, hrFinal, inicExec and codUsuExec. validarConflitoTempoPrevisto
	 * reads numOS, numItem, dhPrevista, tempoPrevisto and codUsuExec, partly straight from the
	 * fields.
	 */
	public static class OSAnalisarConflito {
		/**
		 * HHMM integer as stored in HRFINAL, e.g. 1700 for 17:00. It is compared as-is with other
		 * items' HRFINAL, not converted to minutes.
		 */
		private BigDecimal hrFinal;
		private BigDecimal hrInicial;
		private BigDecimal numOS;
		private BigDecimal numItem;
		
		/**
		 * Planned start; only its calendar day is used to find other items of the same user.
		 */
		private Timestamp dhPrevista;
		private Timestamp inicExec;
		/**
		 * Planned end timestamp; getHora turns it into an hour value, with 2359 when it is null.
		 */
		private Timestamp tempoPrevisto;
		
		private BigDecimal codUsuExec;
	
		public BigDecimal getCodUsuExec() {
			return codUsuExec;
		}
		public Timestamp getDhPrevista() {
			return dhPrevista;
		}
		public BigDecimal getHrFinal() {
			return hrFinal;
		}
		public BigDecimal getHrInicial() {
			return hrInicial;
		}
		public Timestamp getInicExec() {
			return inicExec;
		}
		public BigDecimal getNumItem() {
			return numItem;
		}
		public BigDecimal getNumOS() {
			return numOS;
		}
		public Timestamp getTempoPrevisto() {
			return tempoPrevisto;
		}
		public void setCodUsuExec(BigDecimal codUsuExec) {
			this.codUsuExec = codUsuExec;
		}
		public void setDhPrevista(Timestamp dhPrevista) {
			this.dhPrevista = dhPrevista;
		}
		public void setHrFinal(BigDecimal hrFinal) {
			this.hrFinal = hrFinal;
		}
		public void setHrInicial(BigDecimal hrInicial) {
			this.hrInicial = hrInicial;
		}
		public void setInicExec(Timestamp inicExec) {
			this.inicExec = inicExec;
		}
		public void setNumItem(BigDecimal numItem) {
			this.numItem = numItem;
		}
		public void setNumOS(BigDecimal numOS) {
			this.numOS = numOS;
		}
		public void setTempoPrevisto(Timestamp tempoPrevisto) {
			this.tempoPrevisto = tempoPrevisto;
		}		
	}
	
	/**
	 * 24 * 60. It is added to the end minutes when the end hour falls on the next day.
	 */
	private static final int MINUTOS_DIA = 1440;
	
	/**
	 * True when at least one RelacionamentoUsuario row exists with this CODUSU and TIPO 'F'.
	 * validarConflitoTempoPrevisto skips all checks for such users.
	 */
	public static boolean ehUmaFila(BigDecimal codUsu) throws Exception {
		FinderWrapper finder = new FinderWrapper("RelacionamentoUsuario", "this.CODUSU = ? and this.TIPO = 'F'",
				new Object[] { codUsu });

		return !EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finder).isEmpty();
	}

	/**
	 * Runs the five overlap cases of validarConflitoTempoExecucao on fixed numbers. With existing
	 * [900,1200] and new [900,1600], caso5 holds (same start, later end), so it prints the error
	 * line.
	 */
	public static void main(String[] args) throws Exception {
		int hrInicialExistente = 900;
		int hrFinalExistente = 1200;
		int hrInicial = 900;
		int hrFinal = 1600;
		
		boolean caso1 = hrInicial <= hrInicialExistente && hrFinal > hrInicialExistente && hrFinal <= hrFinalExistente;
		boolean caso2 = hrInicial > hrInicialExistente && hrInicial < hrFinalExistente && hrFinal >= hrFinalExistente;
		boolean caso3 = hrInicial > hrInicialExistente && hrFinal < hrFinalExistente;
		boolean caso4 = hrInicial < hrInicialExistente && hrFinal > hrFinalExistente;
		boolean caso5 = hrInicial == hrInicialExistente && hrFinal > hrFinalExistente;
		if (caso1 || caso2 || caso3 || caso4 || caso5) {
			System.out.println(new StringBuilder().append("Erro : [").append(hrInicialExistente).append(",")
					.append(hrFinalExistente).append("] [").append(hrInicial).append(",").append(hrFinal).append("]")
					.toString());
		} else {
			System.out.println("Blz!!!");
		}
	}

	/**
	 * Rejects any change to a VO whose SITUACAO is "F". Other values, including null, pass.
	 */
	public static void validaAlteracaoOSFechada(DynamicVO vo) {
		if ("F".equals(vo.getProperty("SITUACAO"))) {
			throw new IllegalStateException("Ordem de Serviço fechada. Não pode ser alterada!");
		}
	}

	/**
	 *
	 * Valida a relacao do motivo por servico (TCSSEM).
	 *
	 */
	public static void validaMotivosServico(BigDecimal codServico, BigDecimal codMotivo, JdbcWrapper jdbcWrapper)
			throws Exception {
		// Uses the caller's JdbcWrapper and session; no session is opened or closed here.
		PreparedStatement pstm = null;
		ResultSet rset = null;

		if (codServico == null) {
			throw new IllegalArgumentException("Erro interno: Código do serviço deve ser informado.");
		}

		if (codMotivo == null) {
			throw new IllegalArgumentException("Erro interno: Código do motivo deve ser informado.");
		}

		// MOTIVOINCEXC sets the mode. "I" means only reasons listed in TCSSEM for the service are
		// allowed. "E" means listed reasons are forbidden. Null or empty means no check.
		pstm = jdbcWrapper.getPreparedStatement("SELECT PRO.MOTIVOINCEXC FROM TGFPRO PRO  WHERE  PRO.CODPROD = ?");
		pstm.setBigDecimal(1, codServico);

		rset = pstm.executeQuery();
		if (rset.next()) {
			String incExc = StringUtils.getEmptyAsNull(rset.getString(1));
			if (incExc != null) {
				pstm = jdbcWrapper.getPreparedStatement("SELECT 1 FROM TCSSEM WHERE CODPROD = ? AND CODOCOROS = ?");
				pstm.setBigDecimal(1, codServico);
				pstm.setBigDecimal(2, codMotivo);
				rset = pstm.executeQuery();
				// A row found means the reason is listed for the service. Example: mode "E" with
				// the pair present throws; mode "I" with the pair absent throws; the other
				// combinations pass.
				if (rset.next()) {
					if ("E".equals(incExc)) {
						throw new IllegalStateException("Relação Motivo x Serviço inválida.");
					}
				} else {
					if ("I".equals(incExc)) {
						throw new IllegalStateException("Relação Motivo x Serviço inválida.");
					}
				}
			}
		} else {
			// An unknown service code always fails, whatever mode would have applied.
			throw new IllegalArgumentException(new StringBuilder().append("Serviço não encontrado: ").append(codServico).toString());
		}
	}

	/**
	 *
	 * Valida a relacao do status por servico (TCSSES).
	 *
	 */
	public static void validaStatusServico(BigDecimal codServico, BigDecimal codStatus, JdbcWrapper jdbcWrapper)
			throws Exception {
		PreparedStatement pstm = null;
		ResultSet rset = null;

		// Same pattern as validaMotivosServico, but with STATUSINCEXC and TCSSES keyed by CODSIT;
		// here the status is checked for null before the service.
		if (codStatus == null) {
			throw new IllegalArgumentException("Erro interno: Código do Status da SubOS deve ser informado.");
		}

		if (codServico == null) {
			throw new IllegalArgumentException("Erro interno: Código do serviço da SubOS deve ser informado.");
		}

		pstm = jdbcWrapper.getPreparedStatement("SELECT PRO.STATUSINCEXC FROM TGFPRO PRO  WHERE  PRO.CODPROD = ?");
		pstm.setBigDecimal(1, codServico);

		rset = pstm.executeQuery();
		if (rset.next()) {
			String incExc = StringUtils.getEmptyAsNull(rset.getString(1));
			if (incExc != null) {
				// "I" means only the listed statuses are allowed; "E" means listed statuses are
				// forbidden.
				pstm = jdbcWrapper.getPreparedStatement("SELECT 1 FROM TCSSES WHERE CODPROD = ? AND CODSIT = ?");
				pstm.setBigDecimal(1, codServico);
				pstm.setBigDecimal(2, codStatus);
				rset = pstm.executeQuery();
				if (rset.next()) {
					if ("E".equals(incExc)) {
						throw new IllegalStateException("Relação Status Sub-Os x Serviço inválida.");
					}
				} else {
					if ("I".equals(incExc)) {
						throw new IllegalStateException("Relação Status Sub-Os x Serviço inválida.");
					}
				}
			}
		} else {
			throw new IllegalArgumentException(new StringBuilder().append("Serviço não encontrado: ").append(codServico).toString());
		}
	}

	/**
	 * Valida os campos de hora inicial/final, intervalo e data de execucao
	 *
	 * @throws Exception
	 */
	public static void validarAtualizarHorarioItem(DynamicVO vo, JdbcWrapper jdbcWrapper) throws Exception {

		// HRINICIAL and HRFINAL hold HHMM values (900 for 9:00) and are turned into minutes below.
		// INTERVALO is read the same way.
		BigDecimal hrInicio = (BigDecimal) vo.getProperty("HRINICIAL"); // 9:00
		BigDecimal hrFinal = (BigDecimal) vo.getProperty("HRFINAL"); // 18:00
		BigDecimal interv = (BigDecimal) vo.getProperty("INTERVALO"); // 1:00
		BigDecimal oldTempoGasto = (BigDecimal) vo.getProperty("TEMPGASTO"); // 8:00
		Timestamp inicioExec = (Timestamp) vo.getProperty("INICEXEC");
		BigDecimal newTempoGasto = null;
		boolean temTempoGasto = false;

		// A missing interval counts as zero, so time spent is just end minus start.
		if (interv == null) {
			interv = BigDecimalUtil.ZERO_VALUE;
		}

		// The time fields are derived only when an end hour exists. Without one, the block at the
		// end clears TEMPGASTO and TERMEXEC.
		if (hrFinal != null) {

			if (hrInicio == null) {
				throw new IllegalArgumentException("Hora inicial deve ser informada.");
			}

			if (inicioExec == null) {
				throw new IllegalArgumentException("Data da execução deve ser informada.");
			}

			int inicioMinutos = TimeUtils.time2Minutes(hrInicio).intValue(); // 9:00 = 540
			int finalMinutos = TimeUtils.time2Minutes(hrFinal).intValue(); // 18:00 = 1080
			int intervMinutos = TimeUtils.time2Minutes(interv).intValue(); // 1:00 = 60
			boolean aceitaHoraFinalMenorInicial = (Boolean) MGECoreParameter.getParameter("os.permitir.hora.final.menor.inicial");

			// Compares the raw HHMM values. With the parameter on, 22:00 to 02:00 becomes 1320 and
			// 120 + 1440 = 1560 minutes, a 240-minute span.
			if (hrFinal.intValue() < hrInicio.intValue()) {

				if (!aceitaHoraFinalMenorInicial) {
					throw new IllegalArgumentException("Hora inicial deve ser menor que a final.");
				} else {
					finalMinutos += MINUTOS_DIA;// a hora final cai no dia seguinte
				}

			}

			// Example: 9:00 to 10:00 with a 1:30 interval gives 60 < 90 and is rejected. This also
			// keeps the time spent computed below from going negative.
			if (finalMinutos - inicioMinutos < intervMinutos) {
				throw new IllegalArgumentException("Intervalo maior que tempo gasto.");
			}

			if ("S".equals(vo.getProperty("COBRAR")) && "N".equals(vo.getProperty("RETRABALHO"))) {
			}

			/*
			 * Calculando dias retroativos permitidos para o lançamento de horas.
			 */
			DynamicVO osVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("OrdemServico", vo.asBigDecimal("NUMOS"));

			int diasRetroativo = 0;
			// Orders of TIPO "A" take the limit from os.dias.lcto.retroativo.plano.acao; all
			// others take it from os.dias.lcto.retroativo. A value of zero or less turns the date
			// check off.
			if (!"A".equals(osVO.asString("TIPO"))) {
				diasRetroativo = ((BigDecimal) MGECoreParameter.getParameter("os.dias.lcto.retroativo")).intValue();
			} else {
				diasRetroativo = ((BigDecimal) MGECoreParameter.getParameter("os.dias.lcto.retroativo.plano.acao")).intValue();
			}

			if (diasRetroativo > 0) {
				// Example: with a limit of 3, an INICEXEC earlier than today minus 3 (as
				// TimeUtils.add computes it) is rejected, and the message shows that date as
				// dd/MM/yyyy.
				Timestamp dataMinima = new Timestamp(TimeUtils.add(TimeUtils.getToday(), -diasRetroativo, 5));
				if (inicioExec.before(dataMinima)) {
					throw new IllegalArgumentException(new StringBuilder().append("A data mínima para lançamentos é ")
							.append((new SimpleDateFormat("dd/MM/yyyy")).format(dataMinima)).toString());
				}
			}

			// Calculando tempo gasto
			newTempoGasto = BigDecimalUtil.valueOf(finalMinutos - inicioMinutos - intervMinutos); /*
																									 * 18:00-9:00-1:00 =
																									 * 8:00, ou seja, 480
																									 * minutos
																									 */

			/*
			 * Verificar conflito de hora.
			 */
			if (newTempoGasto.intValue() > 0) {
				// The conflict check gets the raw HHMM hours from the VO, not the minute values
				// used above.
				OSAnalisarConflito osAnalisarConflito = new OSAnalisarConflito();

				osAnalisarConflito.setNumOS((BigDecimal) vo.getProperty("NUMOS"));
				osAnalisarConflito.setNumItem((BigDecimal) vo.getProperty("NUMITEM"));
				osAnalisarConflito.setHrInicial((BigDecimal) vo.getProperty("HRINICIAL"));
				osAnalisarConflito.setHrFinal((BigDecimal) vo.getProperty("HRFINAL"));
				osAnalisarConflito.setInicExec((Timestamp) vo.getProperty("INICEXEC"));
				osAnalisarConflito.setCodUsuExec((BigDecimal) vo.getProperty("CODUSU"));

				validarConflitoTempoExecucao(osAnalisarConflito);
			}

			// The VO is written only when the value actually changes, so an unchanged item leaves
			// these properties untouched.
			if (!newTempoGasto.equals(oldTempoGasto)) {
				vo.setProperty("TEMPGASTO", newTempoGasto);
			}

			/*
			 * Término da execução = INICEXEC + minutos da hora inicial + tempo gasto (somados em minutos).
			 */
			int tempoTotal = TimeUtils.time2Minutes(hrInicio).intValue() + newTempoGasto.intValue();
			Timestamp termExec = new Timestamp(TimeUtils.add((((Timestamp) vo.getProperty("INICEXEC")).getTime()), tempoTotal, 12));

			if (!termExec.equals(vo.getProperty("TERMEXEC"))) {
				vo.setProperty("TERMEXEC", termExec);
			}

			temTempoGasto = true;
		}

		// No end hour was given, so any stale derived values are removed to keep them from
		// outliving their inputs.
		if (!temTempoGasto) {
			if (vo.getProperty("TEMPGASTO") != null) {
				vo.setProperty("TEMPGASTO", null);
			}
			if (vo.getProperty("TERMEXEC") != null) {
				vo.setProperty("TERMEXEC", null);
			}
		}
	}

	/**
	 *
	 * Valida se o horario de execucao para um item de OS existe para o mesmo usuario (operador) e para o mesmo parceiro
	 * (cliente).
	 */
	public static void validarConflitoTempoExecucao(OSAnalisarConflito os) throws Exception {

		JdbcWrapper jdbc = null;
		boolean paramChecarHorarioExecucaoItemOS = false;

		try {

			// The whole check runs only when this parameter is true and the item has both an order
			// number and an item number. Otherwise the method just reaches the finally block.
			paramChecarHorarioExecucaoItemOS = MGECoreParameter.getParameterAsBoolean("mgeos.checar.horario.execucao.item.os");

			if (paramChecarHorarioExecucaoItemOS && os.getNumOS() != null && os.getNumItem() != null) {

				jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				jdbc.setTranslateMacros(true);
				jdbc.openSession();

				int numOS = os.getNumOS().intValue();
				int numItem = os.getNumItem().intValue();
				StringBuffer buf = new StringBuffer();
				// Reads the order's partner: CODPAP for TIPO 'P' orders, CODPARC for the rest. It
				// is used only when the check is per partner.
				buf.append(" SELECT");
				buf.append(" CASE");
				buf.append(" \tWHEN TIPO = 'P'");
				buf.append(" \t\tTHEN CODPAP");
				buf.append(" \tELSE CODPARC");
				buf.append(" END AS CODPARC,");
				buf.append(" TIPO");
				buf.append(" FROM TCSOSE ");
				buf.append(" WHERE NUMOS = ?");

				PreparedStatement pstm = jdbc.getPreparedStatementForSearch(buf.toString());
				pstm.setInt(1, numOS);
				ResultSet rset = pstm.executeQuery();

				BigDecimal codParc = null;
				String tipoOS = null;

				if (rset.next()) {
					codParc = rset.getBigDecimal(1);
					tipoOS = rset.getString(2);
				} else {
					throw new IllegalStateException(new StringBuilder().append("Não foi encontrada Ordem de Serviço (")
							.append(numOS).append(") ligada à este item: ").append(numItem).toString());
				}

				/*
				 * Consultando itens de OSs nesta mesma data de início e com o mesmo executante; quando a validação não
				 * é apenas por executante, também com o mesmo parceiro da OS à qual o item pertence.
				 */
				buf = new StringBuffer();
				// Finds items with exactly the same INICEXEC value and the same executor that have
				// a positive time spent and an end hour. The subquery below can narrow them to the
				// same partner.
				buf.append(" SELECT");
				buf.append(" \tITE.NUMOS,");
				buf.append(" \tITE.NUMITEM,");
				buf.append(" \tITE.HRINICIAL , ");
				buf.append(" \tITE.HRFINAL ");
				buf.append(" FROM ");
				buf.append(" \tTCSITE ITE");
				buf.append(" WHERE");
				buf.append(" \tITE.INICEXEC = ? AND");
				buf.append(" \tITE.CODUSU = ? AND");
				buf.append(" \tITE.TEMPGASTO IS NOT NULL AND");
				buf.append(" \tITE.HRFINAL IS NOT NULL AND");
				buf.append(" \tITE.TEMPGASTO > 0 AND");
				buf.append(" \tITE.NUMOS IN(");
				buf.append("\t    SELECT OSE.NUMOS");
				buf.append("\t\tFROM TCSOSE OSE");
				buf.append("\t\tWHERE");
				buf.append("\t\tOSE.NUMOS = ITE.NUMOS ");

				boolean validaPorExecutante = (Boolean) MGECoreParameter.getParameter("os.valida.datahora.execucao");

				// When os.valida.datahora.execucao is false, the partner filter adds a third
				// placeholder. The binding below adds the third parameter under the same
				// condition, so the placeholder and parameter counts always match.
				if (!validaPorExecutante) {
					if ("P".equalsIgnoreCase(tipoOS)) {
						/*
						 * se projeto
						 */
						buf.append(" AND OSE.CODPAP = ?");
					} else {
						/*
						 * Se OS tradicional
						 */
						buf.append(" AND OSE.CODPARC = ?");
					}
				}

				buf.append("\t)");

				pstm = jdbc.getPreparedStatementForSearch(buf.toString());

				pstm.setTimestamp(1, os.getInicExec());
				pstm.setBigDecimal(2, os.getCodUsuExec());
				if (!validaPorExecutante) {
					pstm.setBigDecimal(3, codParc);
				}

				rset = pstm.executeQuery();

				// Without both hours on the item under check, no overlap test runs and every row
				// is ignored.
				if (os.getHrInicial() != null && os.getHrFinal() != null) {

					/*
					 * Para validar se o horário do item atual não está conflitando com o horário de outro item, que está
					 * dentro da mesma data de início de execução, são utilizados parâmetros de hora (hrInicial e hrFinal). É
					 * realizado um teste lógico com diversas possibilidades de conflito de horário. Havendo conflito é
					 * lançada uma exceção.
					 */
					int hrInicial = os.getHrInicial().intValue();
					int hrFinal = os.getHrFinal().intValue();

					while (rset.next()) {
						int numOSExistente = rset.getInt(1);
						int numItemExistente = rset.getInt(2);

						// Skips the row that is the item itself, so re-saving an item never
						// conflicts with its own stored hours.
						if (numOS != numOSExistente || numItem != numItemExistente) {

							int hrInicialExistente = rset.getInt(3);
							int hrFinalExistente = rset.getInt(4);

							// The five cases cover overlaps that start before, inside, at the same
							// time as, or around the existing range. Touching ends do not
							// conflict: new [1200,1400] against existing [900,1200] matches none
							// of them, because caso2 needs a start before 1200.
							boolean caso1 = hrInicial <= hrInicialExistente && hrFinal > hrInicialExistente && hrFinal <= hrFinalExistente;
							boolean caso2 = hrInicial > hrInicialExistente && hrInicial < hrFinalExistente && hrFinal >= hrFinalExistente;
							boolean caso3 = hrInicial > hrInicialExistente && hrFinal < hrFinalExistente;
							boolean caso4 = hrInicial < hrInicialExistente && hrFinal > hrFinalExistente;
							boolean caso5 = hrInicial == hrInicialExistente && hrFinal > hrFinalExistente;

							// The first overlapping row stops the loop with an exception that
							// names that order/item and both ranges.
							if ((caso1 || caso2 || caso3) || (caso4 || caso5)) {

								/*
								 * hrInicial e hrFinal estão no formato HHMM (09:50 -> 950, 17:00 -> 1700) e são exibidos
								 * assim na mensagem.
								 */
								throw new IllegalStateException(new StringBuilder().append("Conflito de horários com a Ordem de Serviço ")
										.append(numOSExistente).append("/").append(numItemExistente).append(": ").append("[")
										.append(hrInicialExistente).append(",").append(hrFinalExistente).append("] ").append("[")
										.append(hrInicial).append(",").append(hrFinal).append("].").toString());
							}
						}
					}
				}
			}

		} finally {
			// Runs on every exit path, including the exceptions thrown above.
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 *
	 * Valida se o horario previsto para um item de OS conflita com outro agendamento do mesmo usuario (operador) no
	 * mesmo dia.
	 */
	public static void validarConflitoTempoPrevisto(OSAnalisarConflito os) throws Exception {
		// Users with a TIPO 'F' relation are never checked for schedule conflicts.
		boolean ehUmaFila = ehUmaFila(os.codUsuExec);
		if (ehUmaFila) { // é uma fila
			return;
		} else {
			JdbcWrapper jdbcWrapper = null;

			try {
				// A null planned end becomes 2359 through getHora, so an open-ended item counts as
				// running to the end of the day.
				BigDecimal horaFinalDestaOS = getHora(os.tempoPrevisto);
				BigDecimal horaInicialDestaOS = getHora(os.dhPrevista);
				jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				jdbcWrapper.openSession();
				jdbcWrapper.setTranslateMacros(true);

				StringBuffer buf = new StringBuffer();
				buf.append("SELECT");
				buf.append("  ITE.NUMOS,");
				buf.append("  ITE.NUMITEM,");
				buf.append("  ITE.DHPREVISTA,");
				buf.append("  ITE.TEMPPREVISTO ");
				buf.append("FROM TCSITE ITE ");
				// Matches every item of the same user planned on the same calendar day. onlydate
				// is written as a macro, and translation is switched on just above.
				buf.append("WHERE ITE.CODUSU = ? ");
				buf.append("      AND onlydate(ITE.DHPREVISTA) = onlydate(?)");

				PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(buf.toString());
				pstm.setBigDecimal(1, os.getCodUsuExec());
				pstm.setTimestamp(2, os.getDhPrevista());

				ResultSet rs = pstm.executeQuery();
				while (rs.next()) {
					BigDecimal numOs = rs.getBigDecimal("NUMOS");
					BigDecimal numItem = rs.getBigDecimal("NUMITEM");
					// Skips this item itself only when it has an item number. A new item without
					// NUMITEM is compared with every row, including others of the same order.
					if ((numOs.intValue() == os.numOS.intValue()) && ((os.numItem != null) && (numItem.intValue() == os.numItem.intValue()))) {
						continue;
					}
					String message = null;
					Timestamp dhPrevista = rs.getTimestamp("DHPREVISTA");
					BigDecimal horaInicial = getHora(dhPrevista);
					BigDecimal horaFinal = getHora(rs.getTimestamp("TEMPPREVISTO"));

					// CASO 1 - esta OS começa antes da agendada e termina depois do fim dela
					if ((os.dhPrevista.before(dhPrevista)) && (horaFinalDestaOS.intValue() > horaFinal.intValue())) {
						// All four cases build the same message, so a later match only overwrites
						// it; what matters is whether any case matched.
						message = mensagemConflitoAgendamento(numOs, numItem, dhPrevista, horaInicial, horaFinal);
					}

					// CASO 2 - esta OS começa antes da agendada e termina dentro do intervalo dela
					if (((os.dhPrevista.before(dhPrevista))) && (((horaFinalDestaOS.intValue() >= horaInicial.intValue())
							&& (horaFinalDestaOS.intValue() <= horaFinal.intValue())))) {
						message = mensagemConflitoAgendamento(numOs, numItem, dhPrevista, horaInicial, horaFinal);
					}

					// CASO 3 - esta OS começa junto ou depois da agendada e termina até o fim dela
					if (((os.dhPrevista.after(dhPrevista)) || (os.dhPrevista.equals(dhPrevista))) && (horaFinalDestaOS.intValue() <= horaFinal.intValue())) {
						message = mensagemConflitoAgendamento(numOs, numItem, dhPrevista, horaInicial, horaFinal);
					}

					// CASO 4 - esta OS começa dentro do intervalo da agendada e termina depois do fim dela
					if (((os.dhPrevista.after(dhPrevista)) || (os.dhPrevista.equals(dhPrevista)))
							&& ((horaInicialDestaOS.intValue() <= horaFinal.intValue()) && (horaFinalDestaOS.intValue() > horaFinal.intValue()))) {
						message = mensagemConflitoAgendamento(numOs, numItem, dhPrevista, horaInicial, horaFinal);
					}

					if (message == null)
						continue;
					// The first conflicting row ends the method with ConflitoAgendamentoException;
					// later rows are not examined.
					throw new ConflitoAgendamentoException(message);
				}
			} finally {
				JdbcWrapper.closeSession(jdbcWrapper);
			}
		}
	}

	/**
	 * Validacao Executante X Etapa quando chamada pela OS (por itens da OS)
	 *
	 * @param codFap
	 * @param codEtapa
	 * @param codUsu
	 * @throws Exception
	 */
	public static void validarExecutanteEtapaFAP(BigDecimal codFap, BigDecimal codEtapa, BigDecimal codUsu) throws Exception {
		/*
		 * Ao informar a FAP e Etapa no Lançamento de horas o sistema só efetiva o lançamento se o usuário executante
		 * fizer parte da equipe da etapa do projeto, diretamente ou por meio de uma fila.
		 */
		JdbcWrapper jdbcWrapper = null;

		try {

			// Without both a project and a stage there is nothing to check, and no session is
			// opened.
			if (codFap == null || codEtapa == null) {
				/*
				 * Nao fez nenhum vinculo, retorna ao invés de executar a consulta
				 */
				return;
			}

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			StringBuilder buf = new StringBuilder();
			// Passes when the user is on the stage team directly, or when a team member has a TIPO
			// 'F' relation row whose CODUSUREL is this user. That is why codUsu is bound twice.
			buf.append("SELECT 1 ");
			buf.append("FROM TCSFEE FEE ");
			buf.append("     LEFT JOIN TCSRUS RUS ON (FEE.CODUSU = RUS.CODUSU) ");
			buf.append("WHERE NUFAP = ?");
			buf.append("      AND NUMETAPA = ?");
			buf.append("      AND (FEE.CODUSU = ? OR (RUS.TIPO = 'F' AND RUS.CODUSUREL = ?))");

			PreparedStatement ps = jdbcWrapper.getPreparedStatementForSearch(buf.toString());
			ps.setBigDecimal(1, codFap);
			ps.setBigDecimal(2, codEtapa);
			ps.setBigDecimal(3, codUsu);
			ps.setBigDecimal(4, codUsu);

			ResultSet rs = ps.executeQuery();
			if (!rs.next()) {

				String descrEtapa = null;
				// A missing stage only changes the message to "Sem descrição". A failed user
				// lookup below is not caught and propagates instead of the message.
				try {
					DynamicVO vo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EtapaProjeto", new Object[] { codFap, codEtapa });
					descrEtapa = (String) vo.getProperty("DESCRICAO");
				} catch (FinderException e) {
					descrEtapa = "Sem descrição";
				}

				DynamicVO usuarioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[] { codUsu });

				StringBuffer msg = new StringBuffer();
				msg.append("Usuário '");
				msg.append(codUsu);
				msg.append(" - ");
				msg.append(usuarioVO.getProperty("NOMEUSU"));
				msg.append("' não faz parte da equipe do Projeto '");
				msg.append(codFap);
				msg.append("' etapa '");
				msg.append(codEtapa);
				msg.append(" - ");
				msg.append(descrEtapa);
				msg.append("'.");

				throw new IllegalArgumentException(msg.toString());
			}

		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	/**
	 * Validacao Servico X Etapa quando chamada pela OS (por itens da OS)
	 *
	 * @param codFap
	 * @param codEtapa
	 * @param codServ
	 * @throws Exception
	 */
	public static void validarServicoEtapaFAP(BigDecimal codFap, BigDecimal codEtapa, BigDecimal codServ) throws Exception {
		JdbcWrapper jdbcWrapper = null;

		try {

			// Skips the check when no project or stage is linked, before any session is opened.
			if (codFap == null || codEtapa == null)
				return;

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			NativeSql nativeSQL = new NativeSql(jdbcWrapper);

			StringBuffer sql = new StringBuffer();
			// Passes when the service is the stage's own CODPROD in TCSFET, or is listed for the
			// same project and stage in TCSESA. The parameters are added in placeholder order, so
			// codServ goes in twice.
			sql.append(" SELECT 1 ");
			sql.append(" FROM ");
			sql.append(" \tTCSFET FET ");
			sql.append(" WHERE ");
			sql.append(" \tFET.NUFAP = ? AND ");
			sql.append(" \tFET.NUMETAPA = ? AND ");
			sql.append(" \t( FET.CODPROD = ? OR EXISTS(SELECT 1 ");
			sql.append(" \t\t\t\t\t\t\t\t\tFROM TCSESA ESA");
			sql.append(" \t\t\t\t\t\t\t\t\tWHERE");
			sql.append(" \t\t\t\t\t\t\t\t\t\tESA.NUFAP = FET.NUFAP AND");
			sql.append(" \t\t\t\t\t\t\t\t\t\tESA.NUMETAPA = FET.NUMETAPA AND");
			sql.append(" \t\t\t\t\t\t\t\t\t\tESA.CODPROD = ?) )");

			nativeSQL.addParameter(codFap);
			nativeSQL.addParameter(codEtapa);
			nativeSQL.addParameter(codServ);
			nativeSQL.addParameter(codServ);

			ResultSet rs = nativeSQL.executeQuery(sql);
			if (!rs.next()) {
				String descrEtapa = null;
				try {
					// As in validarExecutanteEtapaFAP, only a missing stage has a fallback
					// description; the service lookup is not guarded.
					DynamicVO vo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EtapaProjeto", new Object[] { codFap, codEtapa });
					descrEtapa = (String) vo.getProperty("DESCRICAO");
				} catch (FinderException e) {
					descrEtapa = "Sem descrição";
				}

				DynamicVO servicoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Servico", new Object[] { codServ });

				StringBuffer msg = new StringBuffer();
				msg.append("O serviço '");
				msg.append(codServ);
				msg.append(" - ");
				msg.append(servicoVO.getProperty("DESCRPROD"));
				msg.append("' não foi previsto no Projeto '");
				msg.append(codFap);
				msg.append("' etapa '");
				msg.append(codEtapa);
				msg.append(" - ");
				msg.append(descrEtapa);
				msg.append("'.");

				throw new IllegalArgumentException(msg.toString());
			}

		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	/**
	 * Blocks services that belong to the methodology set in os.metodologia.prevenda. It does this
	 * only when the blocking parameter is true and a methodology code is configured.
	 */
	public static void validarServicoMetodologiaPreVenda(BigDecimal codServ) throws Exception {

		boolean paramBloqSrvMetPreVenda = (Boolean) MGECoreParameter.getParameter("os.bloqueia.servico.metod.prevenda.os.tradicional");

		if (paramBloqSrvMetPreVenda) {

			BigDecimal codModelo = (BigDecimal) MGECoreParameter.getParameter("os.metodologia.prevenda");

			if (codModelo != null) {
				JdbcWrapper jdbcWrapper = null;

				try {
					jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
					jdbcWrapper.openSession();

					PreparedStatement ps = jdbcWrapper
							.getPreparedStatementForSearch("SELECT 1 FROM TCSMOD MOD WHERE MOD.CODMETOD = ? AND MOD.CODPROD = ?");

					ps.setBigDecimal(1, codModelo);
					ps.setBigDecimal(2, codServ);

					ResultSet rs = ps.executeQuery();
					// Any TCSMOD row for the methodology and service is enough to reject it.
					if (rs.next()) {
						throw new IllegalArgumentException(new StringBuilder().append("O serviço ").append(codServ)
								.append(" é utilizado na metodologia do Pré-venda e não pode ser usado nesta Ordem de Serviço!").toString());
					}
				} finally {
					JdbcWrapper.closeSession(jdbcWrapper);
				}
			}
		}
	}

	/**
	 * TimeUtils.getHoraDecimal gives the hour value of a timestamp. Null maps to 2359, the latest
	 * time of the day, so that an end with no time is not treated as earlier than any real end.
	 */
	private static BigDecimal getHora(Timestamp t) {
		return (t != null) ? TimeUtils.getHoraDecimal(t) : BigDecimalUtil.valueOf("2359");
	}

	/**
	 * The date of the scheduled item's start is shown for both start and end; only the times
	 * differ, as getDisplayableTime formats them.
	 */
	private static String mensagemConflitoAgendamento(BigDecimal numOS, BigDecimal numItem, Timestamp dhPrevista, BigDecimal horaIni, BigDecimal horaFim) {
		SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");
		StringBuilder buf = new StringBuilder();
		String data;
		buf.append("Conflito de agenda com a Ordem de Serviço ").append(numOS).append("/").append(numItem);
		data = dtFormat.format(dhPrevista);
		buf.append(" Início: ").append(data).append(" ");
		buf.append(TimeUtils.getDisplayableTime(horaIni));
		buf.append(" Fim: ").append(data).append(" ");
		buf.append(TimeUtils.getDisplayableTime(horaFim));
		return buf.toString();
	}
}
