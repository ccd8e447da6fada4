/*
 * Handles the requests of a service-scheduling screen. Each public method reads a "params" element
 * (a "criteria" element for one lookup) from the XML request body, works through the entity facade
 * or native SQL, and writes its answer as a JSON string inside a CDATA "json" element on the
 * response body. Appointments (CabecalhoAgenda) and their service items (ItemAgenda) can be
 * created, edited, repeated over a date range, deleted and marked as attended, and attended ones
 * can be billed into notes cloned from a model note set in the company's financial preferences.
 * Most methods open a JapeSession and often a JDBC session inside try and close both in finally.
 * Methods that write data send exceptions through throwExceptionRollingBack, while most read-only
 * ones use MGEModelException.throwMe. The logged user's company, read from the session property
 * "emp_usu_logado", scopes helpers, queries and new records.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.helper.agendaserv.AgendaServicoHelper;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.SessionBean;

import org.jdom.Element;

/**
 * Keeps no instance fields between calls: each method builds its own facade, helper and SQL
 * objects from the request and the session context.
 */
public class AgendaServicoSPBean extends BaseSPBean implements SessionBean {

	/**
	 * Creates an appointment when no nuAgenda is sent, otherwise updates it. Only attributes
	 * present in the request overwrite stored values. The status is recomputed by
	 * AgendaServicoHelper, the item list is replaced when an "itens" element is sent, and the
	 * optional "alterarTodos" and "fixar" steps spread the change to later appointments of the
	 * same series or generate new repeats. Warnings that the helper collects along the way are
	 * returned as {"avisos": [...]}.
	 */
	public void salvarAgendamento(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			// The JDBC session must be open here because both AgendaServicoHelper and
			// getCodCargaHorariaExecutante run native SQL on this wrapper.
			jdbc.openSession();
			Element configTelaElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nuAgenda = XMLUtils.getAttributeAsBigDecimal(configTelaElem, "nuAgenda");
			BigDecimal codParc = XMLUtils.getAttributeAsBigDecimal(configTelaElem, "codParc");
			BigDecimal codExec = XMLUtils.getAttributeAsBigDecimal(configTelaElem, "codExec");
			Timestamp dtAgenda = XMLUtils.getAttributeAsTimestamp(configTelaElem, "dtAgenda");
			BigDecimal hrAgenda = XMLUtils.getAttributeAsBigDecimal(configTelaElem, "hrAgenda");
			BigDecimal hrFinal = XMLUtils.getAttributeAsBigDecimal(configTelaElem, "hrFinal");
			String status = XMLUtils.getAttributeAsString(configTelaElem, "status");
			String motivoCancelamento = XMLUtils.getAttributeAsString(configTelaElem, "motivoCancelamento");
			String observacao = XMLUtils.getContentAsString(configTelaElem.getChild("observacao"));
			String obsCancelamento = XMLUtils.getContentAsString(configTelaElem.getChild("obsCancelamento"));
			boolean alterarTodos = XMLUtils.getAttributeAsBoolean(configTelaElem, "alterarTodos");
			Element fixarElement = configTelaElem.getChild("fixar");
			Element itens = configTelaElem.getChild("itens");

			// The logged user's company stamps CODEMP on new appointments and scopes the helper's
			// configuration and conflict checks.
			BigDecimal codEmp = (BigDecimal) JapeSessionContext.getProperty("emp_usu_logado");
			AgendaServicoHelper agendaHelper = new AgendaServicoHelper(codEmp, jdbc);

			// The configured agenda window is checked before any record is read or written, so an
			// out-of-range time aborts the save with nothing changed.
			validarHorarioAgendamento(agendaHelper, hrAgenda, hrFinal);

			DynamicVO agendaVO = null;
			PersistentLocalEntity persistentAgenda = null;
			// A missing nuAgenda means creation: the VO starts from the entity's default values
			// and stays unsaved until createEntity further down.
			if (nuAgenda == null) {
				agendaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("CabecalhoAgenda");
				agendaVO.setProperty("CODEMP", codEmp);
			} else {
				persistentAgenda = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoAgenda", new Object[] { nuAgenda });
				agendaVO = (DynamicVO) persistentAgenda.getValueObject();
				// Status "5" is what faturar writes when it bills an appointment, so billed
				// appointments are frozen. The message takes the client's name through the
				// Parceiro reference.
				if ("5".equals(agendaVO.asString("STATUS"))) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02877", new Exception(String.format("Agendamento do cliente %s já está faturado e não pode ser modificado.", agendaVO.asString("Parceiro.NOMEPARC"))));
				}
			}

			// Partial-update rule: an attribute absent from the request leaves the stored field as
			// it was, here and for the fields below.
			if (codParc != null) { agendaVO.setProperty("CODPARC", codParc); }
			if (codExec != null) { agendaVO.setProperty("CODEXEC", codExec); }

			// The workload code is read after CODEXEC may have been replaced, so it belongs to the
			// executor the appointment will end up with. It is null when that executor has no
			// TGFVEN row.
			BigDecimal codCargaHor = getCodCargaHorariaExecutante(jdbc, agendaVO.asBigDecimal("CODEXEC"));

			if (dtAgenda != null) { agendaVO.setProperty("DTAGENDA", dtAgenda); }
			if (hrAgenda != null) { agendaVO.setProperty("HRAGENDA", hrAgenda); }
			if (hrFinal != null) { agendaVO.setProperty("HRFINALAGENDA", hrFinal); }

			// When a status is requested on an existing appointment, the helper gets the merged
			// stored-plus-new values and the appointment's own NUAGENDA. A new appointment has no
			// number yet and goes through getStatusNovoAgendamento. With no requested status, a
			// change of start, end or executor re-evaluates the current stored status. Otherwise
			// STATUS is left untouched.
			if (status != null) {
				if (nuAgenda != null) {
					status = agendaHelper.getStatusAgendamento(status,
						agendaVO.asBigDecimal("HRAGENDA"),
						agendaVO.asBigDecimal("HRFINALAGENDA"),
						agendaVO.asBigDecimal("CODEXEC"),
						agendaVO.asTimestamp("DTAGENDA"),
						codCargaHor,
						agendaVO.asBigDecimal("NUAGENDA"));
				} else {
					// Only request values are passed here, so any attribute the caller omitted
					// reaches the helper as null.
					status = agendaHelper.getStatusNovoAgendamento(status, hrAgenda, hrFinal, codExec, dtAgenda, codCargaHor);
				}
				agendaVO.setProperty("STATUS", status);
			} else if (hrAgenda != null || hrFinal != null || codExec != null) {
				agendaVO.setProperty("STATUS", agendaHelper.getStatusAgendamento(agendaVO.asString("STATUS"),
					agendaVO.asBigDecimal("HRAGENDA"),
					agendaVO.asBigDecimal("HRFINALAGENDA"),
					agendaVO.asBigDecimal("CODEXEC"),
					agendaVO.asTimestamp("DTAGENDA"),
					codCargaHor,
					agendaVO.asBigDecimal("NUAGENDA")));
			}

			// The appointment note is also copied to the client's OBSERVACOES, which is the text
			// getInfoCliente returns for that client later.
			if (observacao != null) {
				agendaVO.setProperty("OBSERVACAO", observacao);

				if (agendaVO.asBigDecimal("CODPARC") != null) {
					PersistentLocalEntity persistentParceiro = dwfEntityFacade.findEntityByPrimaryKey("Parceiro",  new Object[] {agendaVO.asBigDecimal("CODPARC") }); 
					DynamicVO parceiroVO = (DynamicVO) persistentParceiro.getValueObject();
					parceiroVO.setProperty("OBSERVACOES", observacao);
					persistentParceiro.setValueObject((EntityVO) parceiroVO);
				}
			}
			if (obsCancelamento != null) { agendaVO.setProperty("OBSCANCELADO", obsCancelamento); }
			if (motivoCancelamento != null) { agendaVO.setProperty("MOTIVOCANCELADO", motivoCancelamento); }

			// After createEntity the VO is re-read from the persisted entity so the NUAGENDA
			// generated on insert is available to the items, the series update and fixarAgenda.
			if (persistentAgenda == null) {
				persistentAgenda = dwfEntityFacade.createEntity("CabecalhoAgenda", (EntityVO) agendaVO);
				agendaVO = (DynamicVO) persistentAgenda.getValueObject();
			} else {
				persistentAgenda.setValueObject((EntityVO) agendaVO);
			}

			// Item rule: an absent "itens" element keeps the stored items. A present one replaces
			// them all, so an empty "itens" element clears the list. Each child yields one
			// ItemAgenda with its codServ and qtdModulos.
			if (itens != null) {
				List<Element> servicos = itens.getChildren();
				if (nuAgenda != null) {
					dwfEntityFacade.removeByCriteria(new FinderWrapper("ItemAgenda", "this.NUAGENDA = ?", new Object[] { nuAgenda }));
				}

				for (Element servico : servicos) {
					BigDecimal codServ = XMLUtils.getAttributeAsBigDecimal(servico, "codServ");
					DynamicVO itemVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemAgenda");
					// Uses the saved VO's NUAGENDA rather than the request value, because a new
					// appointment only gets its number at creation.
					itemVO.setProperty("NUAGENDA", agendaVO.asBigDecimal("NUAGENDA"));
					itemVO.setProperty("CODSERV", codServ);
					itemVO.setProperty("QTDMODULOS", XMLUtils.getAttributeAsBigDecimal(servico, "qtdModulos"));
					dwfEntityFacade.createEntity("ItemAgenda", (EntityVO) itemVO);
				}
			}

			// Propagates the same non-null changes to later appointments of the series. The series
			// is found through NUAGENDAORIGEM and only DTAGENDA strictly after this appointment's
			// date. For example, with origin 100 and copies 101 (day 2) and 102 (day 3), editing
			// 101 selects DTAGENDA > day 2 with NUAGENDAORIGEM 100 or 101, so only 102 changes.
			if (alterarTodos) {
				Collection<DynamicVO> itensAgenda = null;
				if (itens != null) {
					// Items are read back after the replacement above, so the series receives the
					// new list. Every service must allow fixing or the whole save fails.
					itensAgenda = getItensAgendaParaFixar(dwfEntityFacade, nuAgenda);
				}
				StringBuffer strWhere = new StringBuffer();
				strWhere.append("this.DTAGENDA > ? AND ");
				Collection<Object> params = new ArrayList<Object>();
				params.add(agendaVO.asTimestamp("DTAGENDA"));
				// An origin reading as 0 means this appointment heads its series, so its copies
				// point straight at its own number.
				if (agendaVO.asInt("NUAGENDAORIGEM") == 0) {
					strWhere.append("this.NUAGENDAORIGEM = ?");
					params.add(agendaVO.asBigDecimal("NUAGENDA"));
				} else {
					strWhere.append("(this.NUAGENDAORIGEM = ? OR this.NUAGENDAORIGEM = ?)");
					params.add(agendaVO.asBigDecimal("NUAGENDAORIGEM"));
					params.add(agendaVO.asBigDecimal("NUAGENDA"));
				}
				Collection<PersistentLocalEntity> agendasFixas = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("CabecalhoAgenda", strWhere.toString(), params.toArray()));
				for (PersistentLocalEntity persistentAgendaFixa : agendasFixas) {
					DynamicVO agendaFixaVO = (DynamicVO) persistentAgendaFixa.getValueObject();
					if (codParc != null) { agendaFixaVO.setProperty("CODPARC", codParc); }
					if (codExec != null) { agendaFixaVO.setProperty("CODEXEC", codExec); }
					if (hrAgenda != null) { agendaFixaVO.setProperty("HRAGENDA", hrAgenda); }
					if (hrFinal != null) { agendaFixaVO.setProperty("HRFINALAGENDA", hrFinal); }
					if (status != null) { agendaFixaVO.setProperty("STATUS", status); }
					if (observacao != null) { agendaFixaVO.setProperty("OBSERVACAO", observacao); }
					if (obsCancelamento != null) { agendaFixaVO.setProperty("OBSCANCELADO", obsCancelamento); }
					if (motivoCancelamento != null) { agendaFixaVO.setProperty("MOTIVOCANCELADO", motivoCancelamento); }

					// When the times change, each later appointment is checked for conflicts on
					// its own date before its status is recomputed. The edited appointment's
					// status is the one passed to the conflict check.
					if (hrAgenda != null || hrFinal != null) {
						agendaHelper.validarConflitoHorariosAoFixar(codCargaHor,
							agendaFixaVO.asBigDecimal("CODEXEC"),
							agendaFixaVO.asTimestamp("DTAGENDA"),
							agendaFixaVO.asBigDecimal("HRAGENDA"),
							agendaFixaVO.asBigDecimal("HRFINALAGENDA"),
							agendaVO.asString("STATUS"));
						agendaFixaVO.setProperty("STATUS", agendaHelper.getStatusAgendamento(agendaFixaVO.asString("STATUS"),
							agendaFixaVO.asBigDecimal("HRAGENDA"),
							agendaFixaVO.asBigDecimal("HRFINALAGENDA"),
							agendaFixaVO.asBigDecimal("CODEXEC"),
							agendaFixaVO.asTimestamp("DTAGENDA"),
							codCargaHor,
							agendaFixaVO.asBigDecimal("NUAGENDA")));
					}
					persistentAgendaFixa.setValueObject((EntityVO) agendaFixaVO);
					// Each later appointment's items are dropped and rebuilt from the same VO list
					// that copiarItensAgenda resets on every call.
					if (itensAgenda != null) {
						dwfEntityFacade.removeByCriteria(new FinderWrapper("ItemAgenda", "this.NUAGENDA = ?", new Object[] { agendaFixaVO.asBigDecimal("NUAGENDA") }));
						copiarItensAgenda(agendaFixaVO.asBigDecimal("NUAGENDA"), itensAgenda, dwfEntityFacade);
					}
				}
			}

			// For an existing appointment, copies still at status '1' are deleted before
			// regenerating, so repeating the fix does not duplicate them. Copies at any other
			// status are kept.
			if (fixarElement != null) {
				if (nuAgenda != null) {
					dwfEntityFacade.removeByCriteria(new FinderWrapper("CabecalhoAgenda", "this.NUAGENDAORIGEM = ? AND this.STATUS = '1'", new Object[] { nuAgenda }));
				}
				fixarAgenda(dwfEntityFacade, agendaHelper, fixarElement, agendaVO, codCargaHor);
			}

			// No "json" element is added when the helper produced no messages.
			if (!agendaHelper.getMensagensStatus().isEmpty()) {
				Gson gson = new Gson();
				Map<String, Collection<String>> avisos = new HashMap<>();
				avisos.put("avisos", agendaHelper.getMensagensStatus());
				XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "json", gson.toJson(avisos));
			}
		}
		catch (Exception e) {
			throwExceptionRollingBack(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Times arrive as integers and the configured agenda hours are scaled by 100 before comparing.
	 * With a configured start of 8 and end of 18, the window is 800 to 1800: a start of 745 is
	 * rejected, and an end of 1830 or 700 is rejected as well. intValue drops any fraction left
	 * after scaling. Each bound is checked only when that time was sent.
	 */
	private void validarHorarioAgendamento(AgendaServicoHelper agendaHelper, BigDecimal hrInicial, BigDecimal hrFinal) throws Exception {
		if (hrInicial != null || hrFinal != null) {
			AgendaServicoHelper.ConfigAgenda config = agendaHelper.getConfigAgenda();
			if (hrInicial != null) {
				BigDecimal hrInicialAgenda = config.getHoraInicial();
				hrInicialAgenda = hrInicialAgenda.multiply(BigDecimal.valueOf(100));
				if (hrInicial.intValue() < hrInicialAgenda.intValue()) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02878", new Exception("Não é possível criar um agendamento que inicie antes do horário inicial da agenda."));
				}
			}

			if (hrFinal != null) {
				BigDecimal hrFinalAenda = config.getHoraFinal();
				hrFinalAenda = hrFinalAenda.multiply(BigDecimal.valueOf(100));
				BigDecimal hrInicialAgenda = config.getHoraInicial();
				hrInicialAgenda = hrInicialAgenda.multiply(BigDecimal.valueOf(100));
				if (hrFinal.intValue() > hrFinalAenda.intValue() || hrFinal.intValue() < hrInicialAgenda.intValue()) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02879", new Exception("Não é possível criar um agendamento que ultrapasse o horário final da agenda."));
				}
			}
		}
	}

	/**
	 * Returns CODCARGAHOR of the TGFVEN row whose CODVEND equals the executor code. Only the first
	 * row is read, and the result is null when no row matches.
	 */
	private BigDecimal getCodCargaHorariaExecutante(JdbcWrapper jdbc, BigDecimal codExec) throws Exception {
		BigDecimal codCargaHor = null;
		NativeSql sqlExecutante = new NativeSql(jdbc);
		sqlExecutante.appendSql("SELECT CODCARGAHOR FROM TGFVEN WHERE CODVEND = ?");
		sqlExecutante.addParameter(codExec);

		ResultSet rsExecutante = sqlExecutante.executeQuery();
		if (rsExecutante.next()) {
			codCargaHor = rsExecutante.getBigDecimal(1);
		}
		rsExecutante.close();
		return codCargaHor;
	}

	/**
	 * Generates repeat copies of the saved appointment from the start date up to dtFinalFixar
	 * inclusive. tipoRepeticao "0" steps one day, "1" one week and "2" two weeks. Each copy points
	 * back through NUAGENDAORIGEM to the appointment saved by salvarAgendamento, keeps the
	 * original length when the hour is moved, and gets status "2" if the original has it,
	 * otherwise "1".
	 */
	private void fixarAgenda(EntityFacade dwfEntityFacade, AgendaServicoHelper agendaHelper, Element fixarElement, DynamicVO agendaVO, BigDecimal codCargaHor) throws Exception {
		BigDecimal nuAgenda = agendaVO.asBigDecimal("NUAGENDA");
		String tipoRepeticao = XMLUtils.getAttributeAsString(fixarElement, "tipoRepeticao");
		Timestamp dtInicioFixar = XMLUtils.getAttributeAsTimestamp(fixarElement, "dtInicioFixar");
		Timestamp dtFinalFixar = XMLUtils.getAttributeAsTimestamp(fixarElement, "dtFinalFixar");
		BigDecimal horaFixar = XMLUtils.getAttributeAsBigDecimal(fixarElement, "horaFixar");

		// dtFinalFixar has no fallback, unlike the start date and hour below, so it must be sent.
		long longDtFinal = dtFinalFixar.getTime();
		// A missing start date or hour defaults to the appointment's own date and start hour.
		if (dtInicioFixar == null) { dtInicioFixar = agendaVO.asTimestamp("DTAGENDA"); }
		if (horaFixar == null) { horaFixar = agendaVO.asBigDecimal("HRAGENDA"); }

		// The first repeat may not fall before the original. On the same date, the hour must also
		// be at least the original start: with the original on day D at 900, a start of D at 800
		// fails, while D at 1000 passes.
		if (dtInicioFixar.getTime() < agendaVO.asTimestamp("DTAGENDA").getTime() || (dtInicioFixar.getTime() == agendaVO.asTimestamp("DTAGENDA").getTime() && horaFixar.intValue() < agendaVO.asInt("HRAGENDA"))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02880", new Exception("Data inicial para fixar o agendamento deve ser maior ou igual a data do agendamento original."));
		}

		Calendar calDtIni = new GregorianCalendar();
		calDtIni.setTimeInMillis(dtInicioFixar.getTime());

		BigDecimal horaFinalFixar = agendaVO.asBigDecimal("HRFINALAGENDA");
		Collection<DynamicVO> itensAgenda = null;
		// Items are skipped for status "2". Otherwise they are loaded and validated once, before
		// the loop, so a service that cannot be fixed aborts before any copy is created.
		if (!"2".equals(agendaVO.asString("STATUS"))) {
			itensAgenda = getItensAgendaParaFixar(dwfEntityFacade, nuAgenda);
		}

		// When the hour moves, the end becomes the new start plus the original length, worked out
		// in minutes through TimeUtils. For example, a 900 to 1030 appointment moved to 1400 ends
		// at 1530.
		if (agendaVO.asInt("HRAGENDA") != horaFixar.intValue()) {
			BigDecimal minutosHrInit = TimeUtils.time2Minutes(agendaVO.asBigDecimal("HRAGENDA"));
			BigDecimal minutosHrFin = TimeUtils.time2Minutes(agendaVO.asBigDecimal("HRFINALAGENDA"));
			BigDecimal minutosDiferenca = minutosHrFin.subtract(minutosHrInit);
			BigDecimal minutosHrFixar = TimeUtils.time2Minutes(horaFixar);
			BigDecimal minutosHrFinalFixar = minutosHrFixar.add(minutosDiferenca);

			horaFinalFixar = TimeUtils.minutes2Time(minutosHrFinalFixar);
		}

		// Starting on the original's own date would recreate the original, so the first step is
		// taken before the loop.
		if (dtInicioFixar.getTime() == agendaVO.asTimestamp("DTAGENDA").getTime()) {
			if ("0".equals(tipoRepeticao)) {
				calDtIni.add(Calendar.DATE, 1);
			} else if ("1".equals(tipoRepeticao)) {
				// Adding to WEEK_OF_MONTH moves the calendar forward by whole weeks: 1 here, 2 in
				// the next branch.
				calDtIni.add(Calendar.WEEK_OF_MONTH, 1);
			} else if ("2".equals(tipoRepeticao)) {
				calDtIni.add(Calendar.WEEK_OF_MONTH, 2);
			}
		}

		// The bound compares milliseconds, so the end date is inclusive. A daily repeat of an
		// appointment on the 10th up to the 13th creates copies on the 11th, 12th and 13th.
		while (calDtIni.getTimeInMillis() <= longDtFinal) {
			Timestamp novaDtAgenda = new Timestamp(calDtIni.getTimeInMillis());
			// Each date is checked for a conflict before it is written. A clash throws and ends
			// the whole save.
			agendaHelper.validarConflitoHorariosAoFixar(codCargaHor, agendaVO.asBigDecimal("CODEXEC"), novaDtAgenda, horaFixar, horaFinalFixar, agendaVO.asString("STATUS"));
			// The same VO serves as template each time. Clearing the key and NUAGENDA makes
			// createEntity insert a new row. The number captured at the top of the method keeps
			// every copy pointing at the original even though agendaVO is replaced below.
			agendaVO.setPrimaryKey(null);
			agendaVO.setProperty("NUAGENDA", null);
			agendaVO.setProperty("DTAGENDA", novaDtAgenda);
			agendaVO.setProperty("HRAGENDA", horaFixar);
			agendaVO.setProperty("HRFINALAGENDA", horaFinalFixar);
			agendaVO.setProperty("NUAGENDAORIGEM", nuAgenda);

			// Status "2" is carried into the copies, and any other status becomes "1". After the
			// first copy the template already holds one of these two values.
			if ("2".equals(agendaVO.asString("STATUS"))) {
				agendaVO.setProperty("STATUS", "2");
			} else {
				agendaVO.setProperty("STATUS", "1");
			}
			PersistentLocalEntity persistentAgenda = dwfEntityFacade.createEntity("CabecalhoAgenda", (EntityVO) agendaVO);
			// The template is replaced by the stored copy so the next NUAGENDA read gets the
			// number that was just generated.
			agendaVO = (DynamicVO) persistentAgenda.getValueObject();

			if (itensAgenda != null) {
				copiarItensAgenda(agendaVO.asBigDecimal("NUAGENDA"), itensAgenda, dwfEntityFacade);
			}

			// Advances the calendar by the same step as before the loop.
			if ("0".equals(tipoRepeticao)) {
				calDtIni.add(Calendar.DATE, 1);
			} else if ("1".equals(tipoRepeticao)) {
				calDtIni.add(Calendar.WEEK_OF_MONTH, 1);
			} else if ("2".equals(tipoRepeticao)) {
				calDtIni.add(Calendar.WEEK_OF_MONTH, 2);
			}
		}
	}

	/**
	 * Loads an appointment's items and throws on the first one whose service does not have
	 * FIXOAGENDA "S". The returned VOs are later reused by copiarItensAgenda. An appointment
	 * without items yields an empty collection.
	 */
	private Collection<DynamicVO> getItensAgendaParaFixar(EntityFacade dwfEntityFacade, BigDecimal nuAgenda) throws Exception {
		Collection<DynamicVO> itens = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemAgenda", "this.NUAGENDA = ?", new Object[] { nuAgenda }));
		for (DynamicVO itemVO : itens) {
			if (!"S".equals(itemVO.asString("Servico.FIXOAGENDA"))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02881", new Exception(String.format("Não é possível fixar este agendamento, pois o serviço %s-%s não permite fixar na agenda.",
					itemVO.asBigDecimal("CODSERV"), itemVO.asString("Servico.DESCRPROD"))));
			}
		}

		return itens;
	}

	/**
	 * Mutates the given VOs in place: the key and SEQUENCIA are cleared and NUAGENDA is retargeted
	 * before each insert. This lets the same collection be copied to several appointments in a
	 * row, because every call resets these fields first.
	 */
	private void copiarItensAgenda(BigDecimal nuAgenda, Collection<DynamicVO> itensAgenda, EntityFacade dwfEntityFacade) throws Exception {
		for (DynamicVO servicoVO : itensAgenda) {
			servicoVO.setPrimaryKey(null);
			servicoVO.setProperty("NUAGENDA", nuAgenda);
			servicoVO.setProperty("SEQUENCIA", null);
			dwfEntityFacade.createEntity("ItemAgenda", (EntityVO) servicoVO);
		}
	}

	/**
	 * Returns the calendar period built by the static AgendaServicoHelper.buildCalendarAgenda from
	 * dtIni and the view type. No session is opened, so both handles reach finally as null.
	 */
	public void getPeriodoInicialFinal(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			Element configTelaElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			String tipoVisualizacao = XMLUtils.getAttributeAsString(configTelaElem, "tipo");
			Timestamp dtIni = XMLUtils.getAttributeAsTimestamp(configTelaElem, "dtIni");

			Gson gson = new Gson();
			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "json", gson.toJson(AgendaServicoHelper.buildCalendarAgenda(dtIni, tipoVisualizacao)));
		}
		catch (Exception e) {
			throwExceptionRollingBack(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Deletes one appointment, allowed only when its status is "0", "1", "2" or "3", so attended
	 * ("4") and billed ("5") ones are refused. With excluirTodos, it then deletes later
	 * appointments of the same series whose status is '1' or '2'.
	 */
	public void excluirAgendamento(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element configTelaElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nuAgenda = XMLUtils.getAttributeAsBigDecimal(configTelaElem, "nuAgenda");
			boolean excluirTodos = XMLUtils.getAttributeAsBoolean(configTelaElem, "excluirTodos");

			// The VO is read before remove, and its date, number and origin are still used
			// afterwards to build the series criteria.
			PersistentLocalEntity persistentAgendamentoOrig = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoAgenda", new Object[] { nuAgenda });
			DynamicVO agendaVO = (DynamicVO) persistentAgendamentoOrig.getValueObject();
			String status = agendaVO.asString("STATUS");
			if (!"0".equals(status) && !"2".equals(status) && !"3".equals(status) && !"1".equals(status)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02882", new Exception("Não foi possível excluir este agendamento. Status do agendamento não permite a exclusão: " + status));
			}
			persistentAgendamentoOrig.remove();
			if (excluirTodos) {
				StringBuffer where = new StringBuffer();
				Collection<Object> params = new ArrayList<Object>();
				where.append("this.DTAGENDA > ? AND this.STATUS IN ('1', '2') ");
				params.add(agendaVO.asTimestamp("DTAGENDA"));
				// The series is selected the same way as in salvarAgendamento: an appointment with
				// no origin matches its own copies, and a copy matches both its origin and itself.
				if (agendaVO.asInt("NUAGENDAORIGEM") == 0) {
					where.append(" AND this.NUAGENDAORIGEM = ?");
					params.add(agendaVO.asBigDecimal("NUAGENDA"));
				} else {
					where.append(" AND (this.NUAGENDAORIGEM = ? OR this.NUAGENDAORIGEM = ?)");
					params.add(agendaVO.asBigDecimal("NUAGENDA"));
					params.add(agendaVO.asBigDecimal("NUAGENDAORIGEM"));
				}
				dwfEntityFacade.removeByCriteria(new FinderWrapper("CabecalhoAgenda", where.toString(), params.toArray()));
			}
		}

		catch (Exception e) {
			throwExceptionRollingBack(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Registers a new individual client (TIPPESSOA "F", CLASSIFICMS "C") with the partner type
	 * taken from the company's financial preferences and the city taken from the company. It
	 * returns {"codParc": generated code}.
	 */
	public void inserirParceiro(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element configTelaElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			String nome = XMLUtils.getContentAsString(configTelaElem.getChild("nome"));
			String fone = XMLUtils.getAttributeAsString(configTelaElem, "fone", true);
			String cpf = XMLUtils.getAttributeAsString(configTelaElem, "cpf");
			String sexo = XMLUtils.getAttributeAsString(configTelaElem, "sexo");
			String email = XMLUtils.getAttributeAsString(configTelaElem, "email");
			String observacao = XMLUtils.getContentAsString(configTelaElem.getChild("observacao"));
			String comoConheceu = XMLUtils.getContentAsString(configTelaElem.getChild("comoConheceu"));

			BigDecimal codEmpUsuLogado = (BigDecimal) JapeSessionContext.getProperty("emp_usu_logado");
			DynamicVO empresaFinanceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", new Object[] { codEmpUsuLogado });
			// When the company demands a CPF/CNPJ, an absent or empty cpf is refused before
			// anything is created.
			if ("S".equals(empresaFinanceiroVO.asString("VALIDACPFCNPJ")) && StringUtils.getEmptyAsNull(cpf) == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02883", new Exception("Configuração da empresa determina que o CPF deve ser informado."));
			}

			DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[] { codEmpUsuLogado });
			DynamicVO parceiroVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Parceiro");
			parceiroVO.setProperty("NOMEPARC", nome);
			parceiroVO.setProperty("TIPPESSOA", "F");
			parceiroVO.setProperty("CODTIPPARC", empresaFinanceiroVO.asBigDecimal("CODTIPPARC"));
			parceiroVO.setProperty("CGC_CPF", cpf);
			parceiroVO.setProperty("SEXO", sexo);
			parceiroVO.setProperty("EMAIL", email);
			parceiroVO.setProperty("TELEFONE", fone);
			parceiroVO.setProperty("OBSERVACOES", observacao);
			parceiroVO.setProperty("COMOCONHECEU", comoConheceu);
			parceiroVO.setProperty("CLASSIFICMS", "C");
			parceiroVO.setProperty("CODCID", empresaVO.asBigDecimal("CODCID"));
			PersistentLocalEntity persistentParceiro = dwfEntityFacade.createEntity("Parceiro", (EntityVO) parceiroVO);
			// Re-read after creation because CODPARC is only known once the row is inserted.
			parceiroVO = (DynamicVO) persistentParceiro.getValueObject();

			Map<String, String> parceiro = new HashMap<String, String>();
			parceiro.put("codParc", parceiroVO.asBigDecimal("CODPARC").toString());

			Gson gson = new Gson();
			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "json", gson.toJson(parceiro));
		}
		catch (Exception e) {
			throwExceptionRollingBack(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Lists appointments for the calendar by passing the raw executor and status filter strings,
	 * the date range and the "somenteExecutantes" flag (true only for "S") to
	 * AgendaServicoHelper.getAgendamentos.
	 */
	public void getAgendamentos(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			jdbc.openSession();
			Element configTelaElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			String strExecutantes = XMLUtils.getAttributeAsString(configTelaElem, "executantes");
			String strStatus = XMLUtils.getAttributeAsString(configTelaElem, "status");
			boolean somenteExecutantes = "S".equals(XMLUtils.getAttributeAsString(configTelaElem, "somenteExecutantes"));
			Timestamp dtIni = XMLUtils.getAttributeAsTimestamp(configTelaElem, "dtIni");
			Timestamp dtFin = XMLUtils.getAttributeAsTimestamp(configTelaElem, "dtFin");

			BigDecimal codEmpUsuLogado = (BigDecimal) JapeSessionContext.getProperty("emp_usu_logado");
			AgendaServicoHelper helper = new AgendaServicoHelper(codEmpUsuLogado, jdbc);

			Gson gson = new Gson();
			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "json", gson.toJson(helper.getAgendamentos(strExecutantes, strStatus, dtIni, dtFin, somenteExecutantes)));
		}
		catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns the agenda configuration as JSON. The resource ID from the request is set on the
	 * helper before getConfigAgenda is called.
	 */
	public void getConfigAgenda(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			jdbc.openSession();

			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			String resourceID = XMLUtils.getAttributeAsString(paramsElem, "resourceID");
			BigDecimal codEmpUsuLogado = (BigDecimal) JapeSessionContext.getProperty("emp_usu_logado");
			AgendaServicoHelper helper = new AgendaServicoHelper(codEmpUsuLogado, jdbc);
			helper.setResourceIdAgenda(resourceID);
			Gson gson = new Gson();
			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "json", gson.toJson(helper.getConfigAgenda()));
		}
		catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Autocomplete for the "how did you hear about us" field: distinct COMOCONHECEU values,
	 * matched case-insensitively when a query is typed.
	 */
	public void getComoConheceu(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			jdbc.openSession();
			// At most five rows come back. Blank values are dropped only after fetching, so a null
			// row still takes one of the five places.
			jdbc.setMaxRows(5);

			Element configTelaElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criteria");
			String query = XMLUtils.getContentChildAsString(configTelaElem, "query");

			NativeSql queComoConheceu = new NativeSql(jdbc);
			queComoConheceu.appendSql("SELECT DISTINCT(COMOCONHECEU) FROM TGFPAR ");
			if (StringUtils.getEmptyAsNull(query) != null) {
				queComoConheceu.appendSql(" WHERE ignorecase(COMOCONHECEU) like ignorecase(?) ");
				// The typed text is wrapped in wildcards, so "ind" becomes "%ind%" and matches it
				// anywhere in the value.
				queComoConheceu.addParameter("%" + query + "%");
			}
			queComoConheceu.appendSql(" ORDER BY 1");
			ResultSet rs = queComoConheceu.executeQuery();

			List<Map<String, Object>> resultList = new ArrayList<>();
			while (rs.next()) {
				if (StringUtils.getEmptyAsNull(rs.getString(1)) != null) {
					Map<String, Object> item = new HashMap<>();
					item.put("comoConheceu", rs.getString(1));
					resultList.add(item);
				}
			}

			Map<String, Object> result = new HashMap<>();
			result.put("data", resultList);
			// hasMore is always false, even when the five-row cap cut the list short.
			result.put("hasMore", false);
			Gson gson = new Gson();
			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "json", gson.toJson(result));
		}
		catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns how many scheduling modules a service takes and its description. Nothing is written
	 * to the response when no product with USOPROD 'S' matches codServ.
	 */
	public void getModulosServico(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element configTelaElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codServ = XMLUtils.getAttributeAsBigDecimal(configTelaElem, "codServ");
			BigDecimal codEmpUsuLogado = (BigDecimal) JapeSessionContext.getProperty("emp_usu_logado");
			DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", new Object[] {codEmpUsuLogado });
			Collection<DynamicVO> servicoCol = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Servico", "this.USOPROD = 'S' AND this.CODPROD = ?", new Object[] { codServ }));

			if (!servicoCol.isEmpty()) {
				DynamicVO servicoVO = servicoCol.iterator().next();
				Timestamp tempoServico = servicoVO.asTimestamp("TEMPOSERV");
				// A company with no interval configured reads as zero.
				BigDecimal intervaloMinutos = empresaVO.asBigDecimalOrZero("INTERVALO");
				BigDecimal qtdModulos = BigDecimal.ONE;
				// The module count is the service time in minutes divided by the company interval,
				// rounded up, and it stays 1 when there is no time or the time fits in one
				// interval. For example, 100 minutes with a 30-minute interval gives 4, and 90
				// gives 3. A zero interval with a positive time makes divide throw
				// ArithmeticException.
				if (tempoServico != null) {
					// The time of day of TEMPOSERV is formatted as HHmm digits and then converted
					// to minutes.
					SimpleDateFormat sdf = new SimpleDateFormat("HHmm");
					String strTempo = sdf.format(tempoServico);
					BigDecimal minutos = TimeUtils.time2Minutes(new BigDecimal(strTempo));
					if (intervaloMinutos.intValue() < minutos.intValue()) {
						qtdModulos = minutos.divide(intervaloMinutos, RoundingMode.UP);
					}
				}

				Map<String, String> result = new HashMap<String, String>();
				result.put("qtdModulos", qtdModulos.toString());
				result.put("descrProd", servicoVO.asString("DESCRPROD"));

				Gson gson = new Gson();
				XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "json", gson.toJson(result));
			}
		}
		catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns the client's stored observations (empty string when null) and the string form of the
	 * helper's debt check for that client.
	 */
	public void getInfoCliente(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			Element configTelaElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codParc = XMLUtils.getAttributeAsBigDecimal(configTelaElem, "codParc");
			BigDecimal codEmpUsuLogado = (BigDecimal) JapeSessionContext.getProperty("emp_usu_logado");
			DynamicVO parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] {codParc });
			AgendaServicoHelper helper = new AgendaServicoHelper(codEmpUsuLogado, jdbc);
			Map<String, String> result = new HashMap<String, String>();
			result.put("observacao", StringUtils.getNullAsEmpty(parceiroVO.asString("OBSERVACOES")));
			result.put("emDebito", String.valueOf(helper.clienteEmDebito(codParc)));

			Gson gson = new Gson();
			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "json", gson.toJson(result));
		}
		catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Builds a client's recent history: the appointments of the last qtdDias days, with executor,
	 * status label and note, plus three money totals from SQL files, each zero when the query
	 * returns no row or a null value.
	 */
	public void getExecutantesHistorico(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			Element configTelaElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codParc = XMLUtils.getAttributeAsBigDecimal(configTelaElem, "codParc");
			BigDecimal qtdDias = XMLUtils.getAttributeAsBigDecimal(configTelaElem, "qtdDias");
			String status = XMLUtils.getAttributeAsString(configTelaElem, "status");

			BigDecimal codEmpUsuLogado = (BigDecimal) JapeSessionContext.getProperty("emp_usu_logado");
			BigDecimal codUsuLogado = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");

			boolean filtraStatusInformado = false;
			StringBuffer strWhere = new StringBuffer();
			strWhere.append("this.CODEMP = ? AND this.DTAGENDA >= ? AND this.CODPARC = ? AND this.STATUS IN ( ");
			// Status filter: none selects '4', '5' and '6'. "F" selects status '6' with
			// MOTIVOCANCELADO '2'. "6" selects status '6' with reasons '0' or '1'. Any other value
			// is bound as a parameter, and that is the only case needing a fourth finder
			// parameter.
			if (status == null) {
				strWhere.append(" '4','5','6' )");
			} else if ("F".equals(status)) {
				strWhere.append(" '6' ) AND this.MOTIVOCANCELADO = '2'");
			} else if ("6".equals(status)) {
				strWhere.append(" '6' ) AND this.MOTIVOCANCELADO IN ('0', '1')");
			} else {
				strWhere.append("?)");
				filtraStatusInformado = true;
			}

			// The lower bound is now minus qtdDias days with the current time of day kept. With
			// qtdDias 30, an appointment dated exactly 30 days ago at midnight falls just outside
			// it.
			Calendar cal = new GregorianCalendar();
			cal.setTimeInMillis(System.currentTimeMillis());
			cal.add(Calendar.DATE, qtdDias.negate().intValue());
			Timestamp dataInicial = new Timestamp(cal.getTimeInMillis());
			Object[] finderParams = filtraStatusInformado
					? new Object[] { codEmpUsuLogado, dataInicial, codParc, status }
					: new Object[] { codEmpUsuLogado, dataInicial, codParc };
			FinderWrapper finder = new FinderWrapper("CabecalhoAgenda", strWhere.toString(), finderParams);
			finder.setOrderBy("this.DTAGENDA DESC, this.HRAGENDA DESC");

			// Adds a restriction on the Empresa reference for the logged user to the finder before
			// it runs.
			CentralCertificacaoUtils.adicionaRegraInstanciaEstrangeira(codUsuLogado, finder, "Empresa", "CODEMP");

			Collection<PersistentLocalEntity> agendamentos = dwfEntityFacade.findByDynamicFinder(finder);
			Collection<Map<String, Object>> executantes = new ArrayList<Map<String, Object>>();
			for (PersistentLocalEntity agendamento : agendamentos) {
				DynamicVO agendaVO = (DynamicVO) agendamento.getValueObject();
				Map<String, Object> agendamentoHistorico = new HashMap<String, Object>();
				agendamentoHistorico.put("nuAgenda", agendaVO.asBigDecimal("NUAGENDA"));
				agendamentoHistorico.put("horario", TimeUtils.formataDDMMYYYY(agendaVO.asTimestamp("DTAGENDA")) + " " + TimeUtils.getDisplayableTime(agendaVO.asBigDecimal("HRAGENDA")));
				agendamentoHistorico.put("executante", agendaVO.asString("Vendedor.APELIDO"));
				// A cancellation (status 6) with reason '2' is labelled "Falta". Every other row
				// uses the data dictionary description of its STATUS option on TGFCAS.
				if ("6".equals(agendaVO.asString("STATUS")) && "2".equals(agendaVO.asString("MOTIVOCANCELADO"))) {
					agendamentoHistorico.put("status", "Falta");
				} else {
					agendamentoHistorico.put("status", DataDictionaryUtils.getFieldOptionPorValor("TGFCAS", "STATUS", agendaVO.asString("STATUS")).getDescription());
				}
				// Cancelled appointments show the cancellation note instead of the regular
				// observation.
				if ("6".equals(agendaVO.asString("STATUS"))) {
					agendamentoHistorico.put("observacao", agendaVO.asString("OBSCANCELADO"));
				} else {
					agendamentoHistorico.put("observacao", agendaVO.asString("OBSERVACAO"));
				}
				executantes.add(agendamentoHistorico);
			}

			BigDecimal vlrReceber = BigDecimal.ZERO;
			BigDecimal vlrRecebido = BigDecimal.ZERO;
			BigDecimal vlrMedia = BigDecimal.ZERO;

			NativeSql queReceber = new NativeSql(jdbc, AgendaServicoHelper.class, "AgendaServicoHelper_queValorAtrasadoParceiro.sql");
			queReceber.setNamedParameter("CODPARC", codParc);
			queReceber.setNamedParameter("CODEMP", codEmpUsuLogado);
			// Only the overdue query receives the current moment as its DTAGENDA reference.
			queReceber.setNamedParameter("DTAGENDA", TimeUtils.getNow());
			ResultSet rsReceber = queReceber.executeQuery();

			if (rsReceber.next()) {
				vlrReceber = BigDecimalUtil.getValueOrZero(rsReceber.getBigDecimal(1));
			}
			rsReceber.close();

			NativeSql queRecebido = new NativeSql(jdbc, AgendaServicoHelper.class, "AgendaServicoHelper_queValorRecebido.sql");
			queRecebido.setNamedParameter("CODPARC", codParc);
			queRecebido.setNamedParameter("CODEMP", codEmpUsuLogado);
			ResultSet rsRecebido = queRecebido.executeQuery();

			if (rsRecebido.next()) {
				vlrRecebido = BigDecimalUtil.getValueOrZero(rsRecebido.getBigDecimal(1));
			}
			rsRecebido.close();

			NativeSql queMedia = new NativeSql(jdbc, AgendaServicoHelper.class, "AgendaServicoHelper_queMediaPorVisita.sql");
			queMedia.setNamedParameter("CODPARC", codParc);
			queMedia.setNamedParameter("CODEMP", codEmpUsuLogado);
			ResultSet rsMedia = queMedia.executeQuery();

			if (rsMedia.next()) {
				vlrMedia = BigDecimalUtil.getValueOrZero(rsMedia.getBigDecimal(1));
			}
			rsMedia.close();

			Map<String, Object> historico = new HashMap<String, Object>();
			historico.put("executantes", executantes);
			historico.put("vlrReceber", BigDecimalUtil.toCurrency(vlrReceber));
			historico.put("vlrRecebido", BigDecimalUtil.toCurrency(vlrRecebido));
			historico.put("vlrMedia", BigDecimalUtil.toCurrency(vlrMedia));

			Gson gson = new Gson();
			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "json", gson.toJson(historico));
		}
		catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Lists the services, and for billed appointments also the products, of one appointment. An
	 * appointment without an invoice note gets estimated prices from the company's model note,
	 * while a billed one reads the stored lines of its invoice note.
	 */
	public void getItensHistorico(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			Element configTelaElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nuAgenda = XMLUtils.getAttributeAsBigDecimal(configTelaElem, "nuAgenda");
			BigDecimal codEmpUsuLogado = (BigDecimal) JapeSessionContext.getProperty("emp_usu_logado");
			DynamicVO agendaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoAgenda", new Object[] { nuAgenda });
			Collection<Map<String, String>> servicos = new ArrayList<Map<String, String>>();
			Collection<Map<String, String>> produtos = new ArrayList<Map<String, String>>();
			if (agendaVO.asInt("NUNOTAFATURA") == 0) {
				DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", new Object[] { codEmpUsuLogado });
				// Pricing needs the model note configured in the company's financial preferences.
				// Without one the request fails.
				if (empresaVO.asInt("NOTAMODELODAGENDA") == 0) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02884", new Exception("Não é possível calcular o preço dos serviços pois não foi encontrado 'Modelo de nota e pedidos' configurado nas preferências da empresa."));
				}

				DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { empresaVO.asBigDecimal("NOTAMODELODAGENDA") });
				NativeSql queItens = new NativeSql(jdbc, AgendaServicoHelper.class, "AgendaServicoHelper_queServicosHistorico.sql");
				queItens.setNamedParameter("NUAGENDA", nuAgenda);
				ResultSet rs = queItens.executeQuery();
				CentralItemNota centralItemNota = new CentralItemNota();
				EntityDAO cabDAO = dwfEntityFacade.getDAOInstance("CabecalhoNota");

				// The pricing context is set up once, with today's date, this client and the
				// company applied to the model header. Each service is then priced as a line with
				// local 0 and control " ", and a missing unit price is shown as 0.
				centralItemNota.inicializaNota(getNotaCalculoPreco(cabVO, agendaVO.asBigDecimal("CODPARC"), codEmpUsuLogado, cabDAO, dwfEntityFacade));
				while (rs.next()) {
					Map<String, String> servico = new HashMap<String, String>();
					servico.put("servico", rs.getString("DESCRPROD"));
					CentralItemNota.ParamsInicializacaoProduto p = new CentralItemNota.ParamsInicializacaoProduto();
					p.codProd = rs.getBigDecimal("CODSERV");
					p.codLocal = BigDecimal.ZERO;
					p.controle = " ";
					p.nuNota = empresaVO.asBigDecimal("NOTAMODELODAGENDA");

					ComercialUtils.PrecoUnitarioInfo pui = centralItemNota.inicializaProduto(p);
					servico.put("valor", BigDecimalUtil.getValueOrZero(pui.getVlrUnit()).toString());
					servicos.add(servico);
				}
				rs.close();
			} else {
				NativeSql queItens = new NativeSql(jdbc, AgendaServicoHelper.class, "AgendaServicoHelper_queItensNotaHistorico.sql");
				queItens.setNamedParameter("NUNOTA", agendaVO.asBigDecimal("NUNOTAFATURA"));
				ResultSet rs = queItens.executeQuery();
				while (rs.next()) {
					// Invoice lines with USOPROD "S" are reported as services, and all other lines
					// are reported as products with their quantity.
					if ("S".equals(rs.getString("USOPROD"))) {
						Map<String, String> servico = new HashMap<String, String>();
						servico.put("servico", rs.getString("DESCRPROD"));
						servico.put("valor", BigDecimalUtil.getValueOrZero(rs.getBigDecimal("VLRTOT")).toString());
						servicos.add(servico);
					} else {
						Map<String, String> produto = new HashMap<String, String>();
						produto.put("codprod", rs.getString("CODPROD"));
						produto.put("codvol", rs.getString("CODVOL"));

						// When the product has an alternative unit for this volume, QTDNEG is
						// converted: divided by QUANTIDADE when DIVIDEMULTIPLICA is "M",
						// multiplied otherwise. For 12 units and a factor of 6, that gives 2 or
						// 72.
						DynamicVO uniAltVO = UnidadeProdutoUtils.getVolumeAlternativo(rs.getBigDecimal("CODPROD"), rs.getString("CODVOL"), rs.getString("CONTROLE"), false);
						if (uniAltVO == null) {
							produto.put("qtdneg", rs.getBigDecimal("QTDNEG").toString());
						} else {
							BigDecimal qtdNeg = rs.getBigDecimal("QTDNEG");
							if ("M".equals(uniAltVO.asString("DIVIDEMULTIPLICA"))) {
								qtdNeg = qtdNeg.divide(uniAltVO.asBigDecimalOrZero("QUANTIDADE"), BigDecimalUtil.MATH_CTX);
							} else {
								qtdNeg = qtdNeg.multiply(uniAltVO.asBigDecimalOrZero("QUANTIDADE"));
							}
							produto.put("qtdneg", qtdNeg.toString());
						}
						produto.put("produto", rs.getString("DESCRPROD"));
						produto.put("valor", BigDecimalUtil.getValueOrZero(rs.getBigDecimal("VLRTOT")).toString());
						produtos.add(produto);
					}
				}
				rs.close();
			}

			Map<String, Collection<Map<String, String>>> itens = new HashMap<String, Collection<Map<String, String>>>();
			itens.put("produtos", produtos);
			itens.put("servicos", servicos);

			Gson gson = new Gson();
			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "json", gson.toJson(itens));
		}
		catch (Exception e) {
			JdbcWrapper.closeSession(jdbc);
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void getClientesFaturar(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			Element configTelaElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codExec = XMLUtils.getAttributeAsBigDecimal(configTelaElem, "codExec");
			BigDecimal codParc = XMLUtils.getAttributeAsBigDecimal(configTelaElem, "codParc");
			String status = XMLUtils.getAttributeAsString(configTelaElem, "status");
			BigDecimal horaIni = XMLUtils.getAttributeAsBigDecimal(configTelaElem, "horaIni");
			BigDecimal horaFim = XMLUtils.getAttributeAsBigDecimal(configTelaElem, "horaFim");
			Timestamp dataIni = XMLUtils.getRequiredAttributeAsTimestamp(configTelaElem, "dataIni");
			Timestamp dataFim = XMLUtils.getRequiredAttributeAsTimestamp(configTelaElem, "dataFim");
			BigDecimal codEmpUsuLogado = (BigDecimal) JapeSessionContext.getProperty("emp_usu_logado");
			DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", new Object[] { codEmpUsuLogado });
			if (empresaVO.asInt("NOTAMODELODAGENDA") == 0) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02885", new Exception("Não é possível calcular o preço dos serviços pois não foi encontrado 'Modelo de nota e pedidos' configurado nas preferências da empresa."));
			}
			DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { empresaVO.asBigDecimal("NOTAMODELODAGENDA") });
			EntityDAO cabDAO = dwfEntityFacade.getDAOInstance("CabecalhoNota");
			StringBuffer where = new StringBuffer();

			NativeSql queClientesUnicos = new NativeSql(jdbc, AgendaServicoHelper.class, "AgendaServicoHelper_queDiferentesClientesFaturar.sql");
			NativeSql queAgendamentos = new NativeSql(jdbc, AgendaServicoHelper.class, "AgendaServicoHelper_queClientesFaturar.sql");
			queAgendamentos.setReuseStatements(true);

			NativeSql queItensAgenda = new NativeSql(jdbc);
			queItensAgenda.appendSql("SELECT * FROM TGFIAS WHERE NUAGENDA = :NUAGENDA");
			queItensAgenda.setReuseStatements(true);

			Map<String, Object> parametros = new HashMap<String, Object>();
			parametros.put("CODEMP", codEmpUsuLogado);
			parametros.put("DTINI", dataIni);
			parametros.put("DTFIM", dataFim);

			// With a start hour, appointments on dataIni count only from that hour, while later
			// dates count whole. Without one, the whole of dataIni counts. The end bound mirrors
			// this: with dataFim on the 5th and horaFim 1200, a 1300 appointment on the 5th is
			// left out.
			if (horaIni != null) {
				where.append("AND (CAS.DTAGENDA > :DTINI OR (CAS.DTAGENDA = :DTINI AND CAS.HRAGENDA >= :HRINI) )");
				parametros.put("HRINI", horaIni);
			} else {
				where.append(" AND CAS.DTAGENDA >= :DTINI ");
			}

			if (horaFim != null) {
				where.append(" AND (CAS.DTAGENDA < :DTFIM OR (CAS.DTAGENDA = :DTFIM AND CAS.HRAGENDA <= :HRFIM) ) ");
				parametros.put("HRFIM", horaFim);
			} else {
				where.append(" AND CAS.DTAGENDA <= :DTFIM ");
			}

			if (codParc != null) {
				where.append(" AND CAS.CODPARC = :CODPARC");
				parametros.put("CODPARC", codParc);
			}

			if (codExec != null) {
				where.append(" AND CAS.CODEXEC = :CODEXEC");
				parametros.put("CODEXEC", codExec);
			}

			// "N" is a pseudo-status meaning neither '4' nor '5'. Any other value filters on that
			// exact status.
			if (status != null) {
				if ("N".equals(status)) {
					where.append(" AND CAS.STATUS NOT IN ('4', '5') ");
				} else {
					where.append(" AND CAS.STATUS = :STATUS");
					parametros.put("STATUS", status);
				}
			}

			if (where.length() > 0) {
				StringUtils.replaceString("/*FILTROS*/", where.toString(), queAgendamentos.getSqlBuf());
				StringUtils.replaceString("/*FILTROS*/", where.toString(), queClientesUnicos.getSqlBuf());
			}

			for (String nome : parametros.keySet()) {
				Object valor = parametros.get(nome);
				queAgendamentos.setNamedParameter(nome, valor);
				queClientesUnicos.setNamedParameter(nome, valor);
			}

			ResultSet rsClientesUnicos = queClientesUnicos.executeQuery();
			Collection<Map<String, String>> clientes = new ArrayList<>();
			// The LinkedHashMap keeps the query's row order and only the first name seen for each
			// client code.
			Map<BigDecimal, String> clientesUnicos = new LinkedHashMap<>();
			while (rsClientesUnicos.next()) {
				if (!clientesUnicos.containsKey(rsClientesUnicos.getBigDecimal("CODPARC"))) {
					clientesUnicos.put(rsClientesUnicos.getBigDecimal("CODPARC"), rsClientesUnicos.getString("NOMEPARC"));
				}
			}
			rsClientesUnicos.close();

			for (BigDecimal codParceiro : clientesUnicos.keySet()) {
				Map<String, String> cliente = new HashMap<String, String>();
				cliente.put("codParc", codParceiro.toString());
				cliente.put("nome", clientesUnicos.get(codParceiro));

				// With statement reuse, the appointment query is rebound for each client instead
				// of being rebuilt.
				queAgendamentos.setNamedParameter("CODPARC", codParceiro);

				CentralItemNota centralItemNota = new CentralItemNota();
				// Prices depend on the client, so the pricing context is rebuilt for each one from
				// the shared model header.
				centralItemNota.inicializaNota(getNotaCalculoPreco(cabVO, codParceiro, codEmpUsuLogado, cabDAO, dwfEntityFacade));

				ResultSet rsAgendamentos = queAgendamentos.executeQuery();

				BigDecimal totalGeral = BigDecimal.ZERO;
				BigDecimal totalFatura = BigDecimal.ZERO;
				// Both flags start true and are lowered per appointment. All "5" gives "F", all
				// "4" or "5" gives "A", and anything else gives "N". For example, 5/5 gives F, 4/5
				// gives A and 4/0 gives N. A client whose query returns no rows stays "F".
				boolean isStatusFaturado = true;
				boolean isStatusAtendido = true;
				while (rsAgendamentos.next()) {
					BigDecimal nuAgenda = rsAgendamentos.getBigDecimal("NUAGENDA");
					String statusAgenda = rsAgendamentos.getString("STATUS");
					if (!"5".equals(statusAgenda)) {
						isStatusFaturado = false;
						if (!"4".equals(statusAgenda)) {
							isStatusAtendido = false;
						}
					}

					queItensAgenda.setNamedParameter("NUAGENDA", nuAgenda);
					ResultSet rsItens = queItensAgenda.executeQuery();
					while (rsItens.next()) {
						CentralItemNota.ParamsInicializacaoProduto p = new CentralItemNota.ParamsInicializacaoProduto();
						p.codProd = rsItens.getBigDecimal("CODSERV");
						p.codLocal = BigDecimal.ZERO;
						p.controle = " ";
						p.nuNota = empresaVO.asBigDecimal("NOTAMODELODAGENDA");

						ComercialUtils.PrecoUnitarioInfo pui = centralItemNota.inicializaProduto(p);

						// Each item row adds one unit price regardless of its module quantity.
						// Billed appointments count toward totalGeral but not totalFatura.
						totalGeral = totalGeral.add(BigDecimalUtil.getValueOrZero(pui.getVlrUnit()));
						if (!"5".equals(statusAgenda)) {
							totalFatura = totalFatura.add(BigDecimalUtil.getValueOrZero(pui.getVlrUnit()));
						}
					}
					rsItens.close();
				}
				rsAgendamentos.close();
				cliente.put("totalGeral", totalGeral.toString());
				cliente.put("totalFatura", totalFatura.toString());
				String strStatus = null;
				if (isStatusFaturado) {
					strStatus = "F";
				} else if (isStatusAtendido) {
					strStatus = "A";
				} else {
					strStatus = "N";
				}
				cliente.put("status", strStatus);
				clientes.add(cliente);
			}
			NativeSql.releaseResources(queItensAgenda);
			NativeSql.releaseResources(queAgendamentos);

			Map<String, Object> result = new HashMap<String, Object>();
			result.put("clientes", clientes);

			Gson gson = new Gson();
			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "json", gson.toJson(result));
		}
		catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Prepares the model note header as a pricing context by setting today's date, the client and
	 * the company, clearing the two DH fields and letting the DAO populate the detached VO. The
	 * same VO object is changed and returned, so callers that loop over clients overwrite it on
	 * every call.
	 */
	private DynamicVO getNotaCalculoPreco(DynamicVO cabVO, BigDecimal codParceiro, BigDecimal codEmpUsuLogado, EntityDAO cabDAO, EntityFacade dwfEntityFacade) throws Exception {
		cabVO.setProperty("DTNEG", TimeUtils.getNow());
		cabVO.setProperty("CODPARC", codParceiro);
		cabVO.setProperty("CODEMP", codEmpUsuLogado);
		cabVO.setProperty("DHTIPOPER", null);
		cabVO.setProperty("DHTIPVENDA", null);
		cabDAO.populateDeattachedValueObject(cabVO, null, false);
		return cabVO;
	}

	/**
	 * Lists one client's appointments in the billing window with executor, date and time, an
	 * "atendido" flag ("S" only for status "4") and the FATURADO value read from the query.
	 */
	public void getExecutantesFaturar(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			Element configTelaElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codExec = XMLUtils.getAttributeAsBigDecimal(configTelaElem, "codExec");
			BigDecimal codParc = XMLUtils.getRequiredAttributeAsBigDecimal(configTelaElem, "codParc");
			String status = XMLUtils.getAttributeAsString(configTelaElem, "status");
			BigDecimal horaIni = XMLUtils.getAttributeAsBigDecimal(configTelaElem, "horaIni");
			BigDecimal horaFim = XMLUtils.getAttributeAsBigDecimal(configTelaElem, "horaFim");
			Timestamp dataIni = XMLUtils.getRequiredAttributeAsTimestamp(configTelaElem, "dataIni");
			Timestamp dataFim = XMLUtils.getRequiredAttributeAsTimestamp(configTelaElem, "dataFim");
			BigDecimal codEmpUsuLogado = (BigDecimal) JapeSessionContext.getProperty("emp_usu_logado");
			NativeSql queAgendamentos = new NativeSql(jdbc, AgendaServicoHelper.class, "AgendaServicoHelper_queExecutantesFaturar.sql");
			queAgendamentos.setNamedParameter("CODEMP", codEmpUsuLogado);
			queAgendamentos.setNamedParameter("DTINI", dataIni);
			queAgendamentos.setNamedParameter("DTFIM", dataFim);
			queAgendamentos.setNamedParameter("CODPARC", codParc);
			StringBuffer where = new StringBuffer();

			if (horaIni != null) {
				where.append("AND (CAS.DTAGENDA > :DTINI OR (CAS.DTAGENDA = :DTINI AND CAS.HRAGENDA >= :HRINI) )");
				queAgendamentos.setNamedParameter("HRINI", horaIni);
			} else {
				where.append(" AND CAS.DTAGENDA >= :DTINI ");
			}

			if (horaFim != null) {
				where.append(" AND (CAS.DTAGENDA < :DTFIM OR (CAS.DTAGENDA = :DTFIM AND CAS.HRAGENDA <= :HRFIM) ) ");
				queAgendamentos.setNamedParameter("HRFIM", horaFim);
			} else {
				where.append(" AND CAS.DTAGENDA <= :DTFIM ");
			}

			if (codExec != null) {
				where.append(" AND CAS.CODEXEC = :CODEXEC");
				queAgendamentos.setNamedParameter("CODEXEC", codExec);
			}

			if (status != null) {
				if ("N".equals(status)) {
					where.append(" AND CAS.STATUS NOT IN ('4', '5') ");
				} else {
					where.append(" AND CAS.STATUS = :STATUS");
					queAgendamentos.setNamedParameter("STATUS", status);
				}
			}

			if (where.length() > 0) {
				StringUtils.replaceString("/*FILTROS*/", where.toString(), queAgendamentos.getSqlBuf());
			}

			ResultSet rsAgendamentos = queAgendamentos.executeQuery();
			Collection<Map<String, String>> executantes = new ArrayList<>();
			while (rsAgendamentos.next()) {
				Map<String, String> executante = new HashMap<String, String>();
				executante.put("codExec", rsAgendamentos.getString("CODEXEC"));
				executante.put("nuAgenda", rsAgendamentos.getString("NUAGENDA"));
				executante.put("nomeExec", rsAgendamentos.getString("APELIDO"));
				executante.put("horario", TimeUtils.formataDDMMYYYY(rsAgendamentos.getTimestamp("DTAGENDA")) + " " + TimeUtils.getDisplayableTime(rsAgendamentos.getBigDecimal("HRAGENDA")));
				executante.put("atendido", "4".equals(rsAgendamentos.getString("STATUS")) ? "S" : "N");
				executante.put("faturado", rsAgendamentos.getString("FATURADO"));
				executantes.add(executante);
			}
			rsAgendamentos.close();

			Map<String, Object> result = new HashMap<String, Object>();
			result.put("executantes", executantes);

			Gson gson = new Gson();
			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "json", gson.toJson(result));
		}
		catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Lists the items of one appointment with their start and end hours formatted by
	 * AgendaServicoHelper.getHoraFromNumber. JDBC getInt returns 0 for a SQL NULL, so an item
	 * without hours is formatted from 0.
	 */
	public void getServicosFaturar(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			Element configTelaElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nuAgenda = XMLUtils.getRequiredAttributeAsBigDecimal(configTelaElem, "nuAgenda");
			NativeSql queServicos = new NativeSql(jdbc, AgendaServicoHelper.class, "AgendaServicoHelper_queItensAgendamento.sql");
			queServicos.setNamedParameter("NUAGENDA", nuAgenda);
			ResultSet rsServicos = queServicos.executeQuery();
			Collection<Map<String, String>> servicos = new ArrayList<Map<String, String>>();
			while (rsServicos.next()) {
				Map<String, String> servico = new HashMap<String, String>();
				servico.put("codServ", rsServicos.getString("CODSERV"));
				servico.put("nuAgenda", rsServicos.getString("NUAGENDA"));
				servico.put("sequencia", rsServicos.getString("SEQUENCIA"));
				servico.put("nomeServico", rsServicos.getString("DESCRPROD"));
				servico.put("horaInicial", AgendaServicoHelper.getHoraFromNumber(rsServicos.getInt("HORAINICIAL")));
				servico.put("horaFinal", AgendaServicoHelper.getHoraFromNumber(rsServicos.getInt("HORAFINAL")));
				servicos.add(servico);
			}
			rsServicos.close();

			Map<String, Object> result = new HashMap<String, Object>();
			result.put("servicos", servicos);

			Gson gson = new Gson();
			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "json", gson.toJson(result));
		}
		catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Marks as attended (status "4") every appointment in the billing window for each client in
	 * the comma-separated codParcs. Appointments already at "5" are left as they are. The window
	 * and status filters are built the same way as in getClientesFaturar.
	 */
	public void marcarClientesComoAtendido(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			Element configTelaElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codExec = XMLUtils.getAttributeAsBigDecimal(configTelaElem, "codExec");
			String codParcs = XMLUtils.getRequiredAttributeAsString(configTelaElem, "codParcs");
			String status = XMLUtils.getAttributeAsString(configTelaElem, "status");
			BigDecimal horaIni = XMLUtils.getAttributeAsBigDecimal(configTelaElem, "horaIni");
			BigDecimal horaFim = XMLUtils.getAttributeAsBigDecimal(configTelaElem, "horaFim");
			Timestamp dataIni = XMLUtils.getRequiredAttributeAsTimestamp(configTelaElem, "dataIni");
			Timestamp dataFim = XMLUtils.getRequiredAttributeAsTimestamp(configTelaElem, "dataFim");
			BigDecimal codEmpUsuLogado = (BigDecimal) JapeSessionContext.getProperty("emp_usu_logado");

			NativeSql queAgendamentos = new NativeSql(jdbc, AgendaServicoHelper.class, "AgendaServicoHelper_queExecutantesFaturar.sql");
			queAgendamentos.setReuseStatements(true);
			queAgendamentos.setNamedParameter("CODEMP", codEmpUsuLogado);
			queAgendamentos.setNamedParameter("DTINI", dataIni);
			queAgendamentos.setNamedParameter("DTFIM", dataFim);

			StringBuffer where = new StringBuffer();

			if (horaIni != null) {
				where.append("AND (CAS.DTAGENDA > :DTINI OR (CAS.DTAGENDA = :DTINI AND CAS.HRAGENDA >= :HRINI) )");
				queAgendamentos.setNamedParameter("HRINI", horaIni);
			} else {
				where.append(" AND CAS.DTAGENDA >= :DTINI ");
			}

			if (horaFim != null) {
				where.append(" AND (CAS.DTAGENDA < :DTFIM OR (CAS.DTAGENDA = :DTFIM AND CAS.HRAGENDA <= :HRFIM) ) ");
				queAgendamentos.setNamedParameter("HRFIM", horaFim);
			} else {
				where.append(" AND CAS.DTAGENDA <= :DTFIM ");
			}

			if (codExec != null) {
				where.append(" AND CAS.CODEXEC = :CODEXEC");
				queAgendamentos.setNamedParameter("CODEXEC", codExec);
			}

			if (status != null) {
				if ("N".equals(status)) {
					where.append(" AND CAS.STATUS NOT IN ('4', '5') ");
				} else {
					where.append(" AND CAS.STATUS = :STATUS");
					queAgendamentos.setNamedParameter("STATUS", status);
				}
			}

			if (where.length() > 0) {
				StringUtils.replaceString("/*FILTROS*/", where.toString(), queAgendamentos.getSqlBuf());
			}

			// "10,20" runs the query once for client 10 and once for 20, binding each code as a
			// string.
			for (String codParc : codParcs.split(",")) {
				queAgendamentos.setNamedParameter("CODPARC", codParc);
				ResultSet rsAgendamentos = queAgendamentos.executeQuery();
				while (rsAgendamentos.next()) {
					PersistentLocalEntity persistentAgenda = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoAgenda", new Object[] { rsAgendamentos.getBigDecimal("NUAGENDA") });
					DynamicVO agendaVO = (DynamicVO) persistentAgenda.getValueObject();
					if (!"5".equals(agendaVO.asString("STATUS"))) {
						agendaVO.setProperty("STATUS", "4");
						persistentAgenda.setValueObject((EntityVO) agendaVO);
					}
				}
				rsAgendamentos.close();
			}
			NativeSql.releaseResources(queAgendamentos);
		}
		catch (Exception e) {
			throwExceptionRollingBack(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Sets each appointment in the comma-separated nuAgendas to attended ("4" when atendido is
	 * "S") or back to "0", then lets getStatusAgendamento adjust the requested status for its
	 * times, executor and workload. A billed appointment anywhere in the list throws, ending the
	 * call through throwExceptionRollingBack.
	 */
	public void marcarAgendamentosComoAtendido(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			Element configTelaElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			String nuAgendas = XMLUtils.getRequiredAttributeAsString(configTelaElem, "nuAgendas");
			String atendido = XMLUtils.getAttributeAsString(configTelaElem, "atendido");
			BigDecimal codEmpUsuLogado = (BigDecimal) JapeSessionContext.getProperty("emp_usu_logado");
			AgendaServicoHelper helper = new AgendaServicoHelper(codEmpUsuLogado, jdbc);
			// Any atendido value other than "S", including none, requests status "0".
			String status = "S".equals(atendido) ? "4" : "0";

			for (String nuAgenda : nuAgendas.split(",")) {
				PersistentLocalEntity persistentAgenda = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoAgenda", new Object[] { new BigDecimal(nuAgenda) });
				DynamicVO agendaVO = (DynamicVO) persistentAgenda.getValueObject();
				if ("5".equals(agendaVO.asString("STATUS"))) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02886", new Exception(String.format("Agendamento do cliente %s já está faturado, não é possível alterar.", agendaVO.asString("Parceiro.NOMEPARC"))));
				}

				BigDecimal codCargaHor = getCodCargaHorariaExecutante(jdbc, agendaVO.asBigDecimal("CODEXEC"));
				agendaVO.setProperty("STATUS", helper.getStatusAgendamento(status,
					agendaVO.asBigDecimal("HRAGENDA"),
					agendaVO.asBigDecimal("HRFINALAGENDA"),
					agendaVO.asBigDecimal("CODEXEC"),
					agendaVO.asTimestamp("DTAGENDA"),
					codCargaHor,
					agendaVO.asBigDecimal("NUAGENDA")));

				persistentAgenda.setValueObject((EntityVO) agendaVO);
			}
		}
		catch (Exception e) {
			throwExceptionRollingBack(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Saves the start and end hours of one appointment item located by its composite key, nuAgenda
	 * plus sequencia. An omitted hour keeps its stored value.
	 */
	public void salvarHorarioServico(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element configTelaElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nuAgenda = XMLUtils.getRequiredAttributeAsBigDecimal(configTelaElem, "nuAgenda");
			BigDecimal sequencia = XMLUtils.getRequiredAttributeAsBigDecimal(configTelaElem, "sequencia");
			BigDecimal horaInicial = XMLUtils.getAttributeAsBigDecimal(configTelaElem, "horaInicial");
			BigDecimal horaFinal = XMLUtils.getAttributeAsBigDecimal(configTelaElem, "horaFinal");
			PersistentLocalEntity persistentItemAgenda = dwfEntityFacade.findEntityByPrimaryKey("ItemAgenda", new Object[] { nuAgenda, sequencia });
			DynamicVO itemAgendaVO = (DynamicVO) persistentItemAgenda.getValueObject();
			if (horaInicial != null) { itemAgendaVO.setProperty("HORAINICIAL", horaInicial); }
			if (horaFinal != null) { itemAgendaVO.setProperty("HORAFINAL", horaFinal); }
			persistentItemAgenda.setValueObject((EntityVO) itemAgendaVO);
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Accumulator for faturar: one entry per executor and service pair, with qtdItens counting how
	 * many item rows of that pair were found across a client's attended appointments.
	 */
	private class ItemServicoExecutante {
		BigDecimal codServ;
		BigDecimal codExec;
		BigDecimal qtdItens;
	}

	/**
	 * Bills attended appointments. For each client in "parceiros" it creates one note from the
	 * company's model note, marks the client's status "4" appointments in the window as billed,
	 * and adds one line per executor and service pair with the occurrence count as quantity. When
	 * the company demands a CPF/CNPJ and any listed client lacks one, nothing is billed and the
	 * response names the first such client with an HTML message.
	 */
	public void faturar(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			Element configTelaElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codExec = XMLUtils.getAttributeAsBigDecimal(configTelaElem, "codExec");
			BigDecimal horaIni = XMLUtils.getAttributeAsBigDecimal(configTelaElem, "horaIni");
			BigDecimal horaFim = XMLUtils.getAttributeAsBigDecimal(configTelaElem, "horaFim");
			Timestamp dataIni = XMLUtils.getRequiredAttributeAsTimestamp(configTelaElem, "dataIni");
			Timestamp dataFim = XMLUtils.getRequiredAttributeAsTimestamp(configTelaElem, "dataFim");
			BigDecimal codEmpUsuLogado = (BigDecimal) JapeSessionContext.getProperty("emp_usu_logado");

			Element parceirosElement = configTelaElem.getChild("parceiros");
			Map<String, Object> result = new HashMap<>();
			if (parceirosElement != null) {
				List<Element> parceiros = parceirosElement.getChildren();
				DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", new Object[] { codEmpUsuLogado });
				StringBuffer msgParceiros = new StringBuffer();
				BigDecimal primeiroParceiro = null;
				if (empresaVO.asInt("NOTAMODELODAGENDA") == 0) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02887", new Exception("Não é possível realizar o faturamento pois não foi encontrado 'Modelo de nota e pedidos' configurado nas preferências da empresa."));
				}

				// Every listed client is checked before any note is created, so the message lists
				// all clients missing a CPF at once.
				if ("S".equals(empresaVO.asString("VALIDACPFCNPJ"))) {
					for (Element parceiro : parceiros) {
						BigDecimal codParc = XMLUtils.getRequiredAttributeAsBigDecimal(parceiro, "codParc");
						DynamicVO parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { codParc });
						if (StringUtils.getEmptyAsNull(parceiroVO.asString("CGC_CPF")) == null) {
							if (primeiroParceiro == null) {
								primeiroParceiro = parceiroVO.asBigDecimal("CODPARC");
							}
							if (msgParceiros.length() == 0) {
								msgParceiros.append("<br>O(s) parceiro(s) abaixo deve(m) ter o CPF informado:");
							}
							msgParceiros.append(String.format("<br>%s - %s", parceiroVO.asBigDecimal("CODPARC"), parceiroVO.asString("NOMEPARC")));
						}
					}
				}

				if (primeiroParceiro == null) {
					DynamicVO cabModeloVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { empresaVO.asInt("NOTAMODELODAGENDA") });
					DynamicVO topVO = cabModeloVO.asDymamicVO("TipoOperacao");
					CACHelper cacHelper = new CACHelper();
					BigDecimal nuNotaFatura = null;

					NativeSql queAgendamentos = new NativeSql(jdbc, AgendaServicoHelper.class, "AgendaServicoHelper_queExecutantesFaturar.sql");
					queAgendamentos.setReuseStatements(true);
					queAgendamentos.setNamedParameter("CODEMP", codEmpUsuLogado);
					queAgendamentos.setNamedParameter("DTINI", dataIni);
					queAgendamentos.setNamedParameter("DTFIM", dataFim);
					StringBuffer where = new StringBuffer();

					if (horaIni != null) {
						where.append("AND (CAS.DTAGENDA > :DTINI OR (CAS.DTAGENDA = :DTINI AND CAS.HRAGENDA >= :HRINI) )");
						queAgendamentos.setNamedParameter("HRINI", horaIni);
					} else {
						where.append(" AND CAS.DTAGENDA >= :DTINI ");
					}

					if (horaFim != null) {
						where.append(" AND (CAS.DTAGENDA < :DTFIM OR (CAS.DTAGENDA = :DTFIM AND CAS.HRAGENDA <= :HRFIM) ) ");
						queAgendamentos.setNamedParameter("HRFIM", horaFim);
					} else {
						where.append(" AND CAS.DTAGENDA <= :DTFIM ");
					}

					where.append(" AND CAS.STATUS = :STATUS");
					queAgendamentos.setNamedParameter("STATUS", "4");

					// Both this filter and its binding happen before the client loop, so
					// reassigning codExec inside the loop does not change which executor is
					// queried.
					if (codExec != null) {
						where.append(" AND CAS.CODEXEC = :CODEXEC");
						queAgendamentos.setNamedParameter("CODEXEC", codExec);
					}

					if (where.length() > 0) {
						StringUtils.replaceString("/*FILTROS*/", where.toString(), queAgendamentos.getSqlBuf());
					}

					for (Element parceiro : parceiros) {
						BigDecimal codParc = XMLUtils.getRequiredAttributeAsBigDecimal(parceiro, "codParc");
						String observacao = XMLUtils.getContentAsString(parceiro.getChild("observacao"));
						queAgendamentos.setNamedParameter("CODPARC", codParc);
						ResultSet rsAgendamentos = queAgendamentos.executeQuery();
						Timestamp dtAgenda = null;
						Map<String, ItemServicoExecutante> itens = new HashMap<>();
						Collection<BigDecimal> agendamentosFaturados = new ArrayList<>();
						while (rsAgendamentos.next()) {
							BigDecimal nuAgenda = rsAgendamentos.getBigDecimal("NUAGENDA");
							// The note date ends up as the DTAGENDA of the last row read for the
							// client.
							dtAgenda = rsAgendamentos.getTimestamp("DTAGENDA");
							codExec = rsAgendamentos.getBigDecimal("CODEXEC");
							agendamentosFaturados.add(nuAgenda);
							Collection<DynamicVO> itensAgenda = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemAgenda", "this.NUAGENDA = ?", new Object[] { nuAgenda }));
							for (DynamicVO itemAgendaVO : itensAgenda) {
								BigDecimal codServ = itemAgendaVO.asBigDecimal("CODSERV");
								// The key joins executor and service: executor 7 with service 1001
								// gives "7:1001". Two appointments each carrying that service
								// yield one line with quantity 2.
								String chaveItem = codExec + ":" + codServ;
								ItemServicoExecutante item = itens.get(chaveItem);
								if (item == null) {
									item = new ItemServicoExecutante();
									item.codExec = codExec;
									item.codServ = codServ;
									item.qtdItens = BigDecimal.ONE;
									itens.put(chaveItem, item);
								} else {
									item.qtdItens = item.qtdItens.add(BigDecimal.ONE);
								}
							}
						}
						rsAgendamentos.close();
						// A client with no attended appointments in the window gets no note.
						if (dtAgenda != null) {
							// The model header is cloned with its key and NUNOTA cleared, so
							// CACHelper inserts a new note. The new number is read back from the
							// rule bus state.
							DynamicVO newCabVO = cabModeloVO.buildClone();
							newCabVO.setPrimaryKey(null);
							newCabVO.setProperty("NUNOTA", null);
							newCabVO.setProperty("DTNEG", dtAgenda);
							newCabVO.setProperty("TIPMOV", topVO.asString("TIPMOV"));
							newCabVO.setProperty("CODPARC", codParc);
							newCabVO.setProperty("OBSERVACAO", observacao);
							newCabVO.setProperty("CODEMP", codEmpUsuLogado);
							newCabVO.setProperty("DHTIPOPER", null);
							newCabVO.setProperty("DHTIPVENDA", null);

							PrePersistEntityState cabState = PrePersistEntityState.build(dwfEntityFacade, "CabecalhoNota", newCabVO, null, null);
							BarramentoRegra barramento = cacHelper.incluirAlterarCabecalho(ctx, cabState);
							newCabVO = barramento.getState().getNewVO();
							nuNotaFatura = newCabVO.asBigDecimal("NUNOTA");
							// Each billed appointment gets status "5", FATURADO "S" and the note
							// number. This is the status that later edits, deletions and
							// attendance changes refuse to touch.
							for (BigDecimal nuAgenda : agendamentosFaturados) {
								PersistentLocalEntity persistentAgenda = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoAgenda", new Object[] { nuAgenda });
								DynamicVO agendaVO = (DynamicVO) persistentAgenda.getValueObject();
								agendaVO.setProperty("STATUS", "5");
								agendaVO.setProperty("FATURADO", "S");
								agendaVO.setProperty("NUNOTAFATURA", nuNotaFatura);
								persistentAgenda.setValueObject((EntityVO) agendaVO);
							}

							Element itensElem = new Element("itens");
							for (String chave : itens.keySet()) {
								ItemServicoExecutante item = itens.get(chave);
								DynamicVO servicoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Servico", new Object[] { item.codServ });
								Element itemElem = new Element("item");
								// Item lines are described as XML for
								// CACHelper.incluirAlterarItem, with empty NUNOTA and SEQUENCIA,
								// the service's volume and usage flag, control " ", origin local
								// "0" and the counted quantity.
								itemElem.addContent(new Element("NUNOTA").setText(null));
								itemElem.addContent(new Element("SEQUENCIA").setText(null));
								itemElem.addContent(new Element("CODPROD").setText(item.codServ.toString()));
								itemElem.addContent(new Element("CODEXEC").setText(item.codExec.toString()));
								itemElem.addContent(new Element("CODVOL").setText(servicoVO.asString("CODVOL")));
								itemElem.addContent(new Element("USOPROD").setText(servicoVO.asString("USOPROD")));
								itemElem.addContent(new Element("CONTROLE").setText(" "));
								itemElem.addContent(new Element("CODLOCALORIG").setText("0"));
								itemElem.addContent(new Element("QTDNEG").setText(item.qtdItens.toString()));
								itensElem.addContent(itemElem);
							}

							cacHelper.incluirAlterarItem(nuNotaFatura, ServiceContext.getCurrent(), itensElem, true);
						}
					}
					NativeSql.releaseResources(queAgendamentos);
					// The note number is returned only for a single-client request, and only when
					// a note was actually created.
					if (parceiros.size() == 1 && nuNotaFatura != null) {
						result.put("nuNotaFatura", nuNotaFatura);
					}
				} else {
					result.put("codParc", primeiroParceiro);
					result.put("msgCPF", msgParceiros.toString());
				}
			}

			Gson gson = new Gson();
			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "json", gson.toJson(result));
		}
		catch (Exception e) {
			throwExceptionRollingBack(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
}
