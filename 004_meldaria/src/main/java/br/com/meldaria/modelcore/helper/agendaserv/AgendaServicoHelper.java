/*
 * Builds a service-scheduling agenda for one company: it reads the agenda configuration, lists
 * executors with their appointments and off-duty blocks over a day or date range, and decides or
 * validates the status of new or moved appointments. getAgendamentos drives the read path: it
 * loads the configuration, queries executors, and for each one adds the gaps outside its work
 * shifts (getAgendamentosCargaHoraria) followed by stored appointments enriched with services,
 * fixed flags and overdue-debt checks. The status path (getStatusAgendamento,
 * validarConflitoHorariosAoFixar) checks blocked slots, overlapping appointments and work shifts,
 * either throwing registered errors or reclassifying the status and recording a message in
 * mensagensStatus. Four prepared queries built in the constructor are shared across calls and
 * released at the end of getAgendamentos. setResourceIdAgenda must be called before
 * getConfigAgenda for access rights and executor filters to be filled.
 */
package br.com.meldaria.modelcore.helper.agendaserv;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.FinderException;

import org.jdom.Document;
import org.jdom.Element;

public class AgendaServicoHelper {

	/**
	 * Connection used by every query in this helper, including those created per call.
	 */
	private JdbcWrapper jdbc;

	/**
	 * Company code bound as CODEMP in almost every query, so all results are scoped to this
	 * company.
	 */
	private BigDecimal codEmp;

	/**
	 * Shared appointment query; getAgendamentos appends date and status conditions to it and
	 * rebinds CODEXEC once per executor.
	 */
	private NativeSql queAgendamentos;

	private NativeSql queItensAgendamento;

	private NativeSql queValorAtrasadoParceiro;

	private NativeSql queAgendamentoFixado;

	/**
	 * Messages collected by getStatusAgendamento when it reclassifies a status; only ever appended
	 * to, so they accumulate over all calls on this instance.
	 */
	private List<String> mensagensStatus;

	/**
	 * Resource id used for authorization checks and to build the filter configuration key; while
	 * null, getConfigAgenda leaves acessos and filtroExecutantes unset.
	 */
	private String resourceIdAgenda;

	/**
	 * Authorization codes checked in getAcessosAgenda, alongside the generic I, A and E codes.
	 */
	private static final String SIGLA_AGENDADOS = "Agendados";

	private static final String SIGLA_ENCAIXAR = "Encaixar";

	private static final String SIGLA_MOVER = "Mover";

	private static final String SIGLA_CANCELAR = "Cancelar";

	private static final String SIGLA_BLOQUEAR = "Bloquear";

	private static final String SIGLA_HISTORICO = "Historico";

	private static final String SIGLA_MODULO = "Modulo";

	/**
	 * Status codes as stored in the appointment STATUS column; they are also the keys of
	 * ConfigAgenda.cores.
	 */
	public static final String STATUS_AGENDADO = "0";

	public static final String STATUS_FIXADO = "1";

	public static final String STATUS_BLOQUEADO = "2";

	public static final String STATUS_ENCAIXADO = "3";

	public static final String STATUS_ATENDIDO = "4";

	public static final String STATUS_FATURADO = "5";

	public static final String STATUS_CANCELADO = "6";

	/**
	 * Fallback colors used by getConfigCores when the configured color value is zero.
	 */
	private static final String COR_DEFAULT_AGENDADO = "#668CD9";

	private static final String COR_DEFAULT_FIXADO = "#A7A77D";

	private static final String COR_DEFAULT_BLOQUEADO = "#D96666";

	private static final String COR_DEFAULT_ENCAIXADO = "#E0C240";

	private static final String COR_DEFAULT_ATENDIDO = "#4CB052";

	private static final String COR_DEFAULT_FATURADO = "#29527A";

	public static final String TIPO_REPETICAO_TODO_DIA = "0";

	public static final String TIPO_REPETICAO_TODA_SEMANA = "1";

	public static final String TIPO_REPETICAO_SEMANA_ALTERNADA = "2";

	public static final String TIPO_CANCELAMENTO_CLIENTE = "0";

	public static final String TIPO_CANCELAMENTO_USUARIO = "1";

	public static final String TIPO_CANCELAMENTO_FALTA = "2";

	/**
	 * Only SEMANAL changes the range built by buildCalendarAgenda; any other value leaves both
	 * dates null.
	 */
	public static final String SEMANAL = "1";

	public static final String MENSAL = "2";

	/**
	 * Prepares the shared queries once, with statement reuse enabled, because getAgendamentos
	 * executes them once per executor or per appointment row.
	 */
	public AgendaServicoHelper(BigDecimal codEmp, JdbcWrapper jdbc) throws Exception {

		this.jdbc = jdbc;

		this.codEmp = codEmp;

		this.mensagensStatus = new ArrayList<String>();

		queAgendamentos = new NativeSql(jdbc, getClass(), "AgendaServicoHelper_queAgendamentos.sql");

		queAgendamentos.setReuseStatements(true);

		queItensAgendamento = new NativeSql(jdbc, getClass(), "AgendaServicoHelper_queItensAgendamento.sql");

		queItensAgendamento.setReuseStatements(true);

		queValorAtrasadoParceiro = new NativeSql(jdbc, getClass(), "AgendaServicoHelper_queValorAtrasadoParceiro.sql");

		queValorAtrasadoParceiro.setReuseStatements(true);

		// Unlike the others this query is inline: it finds rows whose NUAGENDAORIGEM points at the
		// given appointment, which is how isFixado detects a fixed parent.
		queAgendamentoFixado = new NativeSql(jdbc);

		queAgendamentoFixado.appendSql("SELECT 1 FROM TGFCAS WHERE NUAGENDAORIGEM = :NUAGENDA");

		queAgendamentoFixado.setReuseStatements(true);
	}

	/**
	 * Returns null when the company has no configuration row; callers such as getAgendamentos then
	 * fail when they read configAgenda.cores.
	 */
	public ConfigAgenda getConfigAgenda() throws Exception {
		ConfigAgenda config = null;
		NativeSql queConfigAgenda = new NativeSql(jdbc, getClass(), "AgendaServicoHelper_queConfigAgenda.sql");
		queConfigAgenda.setNamedParameter("CODEMP", codEmp);
		ResultSet rsConfig = queConfigAgenda.executeQuery();
		if (rsConfig.next()) {
			config = new ConfigAgenda();
			// Only the exact value "S" enables CPF/CNPJ validation; null or any other value
			// disables it.
			config.cpfObrigatorio = "S".equals(rsConfig.getString("VALIDACPFCNPJ"));
			config.horaInicial = rsConfig.getBigDecimal("HORAINICIAL");
			config.horaFinal = rsConfig.getBigDecimal("HORAFINAL");
			config.minutosModulo = rsConfig.getBigDecimal("INTERVALO");
			config.codEmp = codEmp;
			config.modeloNuNota = rsConfig.getBigDecimal("NOTAMODELODAGENDA");
			// QTDLIMITEMES is stored here and exposed through getMesesHistorico.
			config.qtdDiasHistorico = rsConfig.getInt("QTDLIMITEMES");
			config.codTipParc = rsConfig.getBigDecimal("CODTIPPARC");
			config.cores = getConfigCores(rsConfig);

			// When the parameter allows seeing users of other companies, the day span becomes the
			// earliest start and latest end across all companies, the module is forced to 15
			// minutes and the partner-type filter is cleared.
			if (MGECoreParameter.getParameterAsBoolean("mgecore.agenda.servico.visualizar.usuarios.outras.empresas")) {
				NativeSql sqlCustom = new NativeSql(jdbc);
				
				final ResultSet rsHorarios = sqlCustom
						.executeQuery("SELECT MIN(EMP.HORAINICIAL) as HORAINICIAL, MAX(EMP.HORAFINAL) as HORAFINAL FROM TGFEMP EMP");
				if (rsHorarios.next()) {
					config.horaInicial = rsHorarios.getBigDecimal("HORAINICIAL");
					config.horaFinal = rsHorarios.getBigDecimal("HORAFINAL");
					config.minutosModulo = new BigDecimal(15);
					config.codTipParc = null;
				}
				
			}

			// Access rights and executor filters depend on the resource id, so they are filled
			// only after setResourceIdAgenda.
			if (resourceIdAgenda != null) {
				config.acessos = getAcessosAgenda();
				config.filtroExecutantes = getFiltroExecutantes();
			}
		}

		return config;
	}

	/**
	 * Reads the saved executor filter for the logged-in user and returns executor code to
	 * nickname, in the order the XML lists them; returns an empty map when no configuration is
	 * found.
	 */
	private Map<String, String> getFiltroExecutantes() throws Exception {
		BigDecimal codUsuLogado = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		String tipo = "T";
		Map<String, String> executantes = new LinkedHashMap<String, String>();
		Element rootElement = null;
		Document doc = null;

		// The configuration key combines the agenda resource, the literal ".filtro." and the
		// company, so each company keeps its own filter.
		String resourceId = resourceIdAgenda + ".filtro." + codEmp;
		try {
			DynamicVO confVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ConfiguracaoRecurso",
					new Object[] { resourceId, tipo, codUsuLogado });
			doc = XMLUtils.buildDocumentFromString(new String((char[]) confVO.getProperty("CONFIG")));
			rootElement = (Element) doc.detachRootElement();
		} catch (Exception e) {
			// A missing per-user record falls back to the record stored for user zero; any other
			// exception is swallowed and leaves rootElement null, giving an empty map.
			if (e instanceof PersistenceException || e instanceof FinderException) {
				try {
					// Exceptions other than the two caught here propagate out of the fallback
					// lookup.
					DynamicVO confVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ConfiguracaoRecurso",
							new Object[] { resourceId, tipo, BigDecimal.ZERO });
					doc = XMLUtils.buildDocumentFromString(new String((char[]) confVO.getProperty("CONFIG")));
					rootElement = (Element) doc.detachRootElement();
				} catch (PersistenceException e1) {
				} catch (FinderException e1) {
				}
			}
		}

		if (rootElement != null) {
			Element executantesElement = rootElement.getChild("executantes");
			if (executantesElement != null) {
				List<Element> execs = executantesElement.getChildren("executante");

				for (Element exec : execs) {
					BigDecimal codVend = XMLUtils.getAttributeAsBigDecimal(exec, "codigo");
					// Each filtered executor code is resolved to its Vendedor record to get the
					// nickname shown in the filter.
					DynamicVO vendedorVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Vendedor",
							new Object[] { codVend });
					executantes.put(codVend.toString(), vendedorVO.asString("APELIDO"));
				}
			}
		}

		return executantes;
	}

	/**
	 * Translates the logged-in user's rights on the agenda resource into named boolean flags for
	 * the client.
	 */
	private Map<String, Boolean> getAcessosAgenda() throws Exception {
		BigDecimal codUsuLogado = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");

		MGEAuthorizationManager.MGEResourceAuthorization auth = MGEAuthorizationManager.getMGEResourceAuthorization(resourceIdAgenda,
				codUsuLogado);

		Map<String, Boolean> acessos = new HashMap<String, Boolean>();
		acessos.put("incluir", auth.hasAuthorization("I"));
		acessos.put("alterar", auth.hasAuthorization("A"));
		acessos.put("excluir", auth.hasAuthorization("E"));
		acessos.put("agendados", auth.hasAuthorization(SIGLA_AGENDADOS));
		acessos.put("encaixar", auth.hasAuthorization(SIGLA_ENCAIXAR));
		acessos.put("mover", auth.hasAuthorization(SIGLA_MOVER));
		acessos.put("cancelar", auth.hasAuthorization(SIGLA_CANCELAR));
		acessos.put("bloquear", auth.hasAuthorization(SIGLA_BLOQUEAR));
		acessos.put("historico", auth.hasAuthorization(SIGLA_HISTORICO));
		acessos.put("modulo", auth.hasAuthorization(SIGLA_MODULO));
		return acessos;
	}

	/**
	 * Maps each status to a CSS-style color: zero means not configured and uses the default,
	 * otherwise the integer is written as hex with a leading "#", without zero padding (a stored
	 * 255 yields "#ff").
	 */
	private Map<String, String> getConfigCores(ResultSet rsConfig) throws Exception {
		Map<String, String> colorFromStatus = new HashMap<String, String>();
		String hashTag = "#";

		if (rsConfig.getInt("CORAGENDADO") == 0) {
			colorFromStatus.put(STATUS_AGENDADO, COR_DEFAULT_AGENDADO);
		} else {
			colorFromStatus.put(STATUS_AGENDADO, hashTag + Integer.toHexString(rsConfig.getInt("CORAGENDADO")));
		}

		if (rsConfig.getInt("CORFIXADO") == 0) {
			colorFromStatus.put(STATUS_FIXADO, COR_DEFAULT_FIXADO);
		} else {
			colorFromStatus.put(STATUS_FIXADO, hashTag + Integer.toHexString(rsConfig.getInt("CORFIXADO")));
		}

		if (rsConfig.getInt("CORBLOQUEADO") == 0) {
			colorFromStatus.put(STATUS_BLOQUEADO, COR_DEFAULT_BLOQUEADO);
		} else {
			colorFromStatus.put(STATUS_BLOQUEADO, hashTag + Integer.toHexString(rsConfig.getInt("CORBLOQUEADO")));
		}

		if (rsConfig.getInt("CORENCAIXADO") == 0) {
			colorFromStatus.put(STATUS_ENCAIXADO, COR_DEFAULT_ENCAIXADO);
		} else {
			colorFromStatus.put(STATUS_ENCAIXADO, hashTag + Integer.toHexString(rsConfig.getInt("CORENCAIXADO")));
		}

		if (rsConfig.getInt("CORATENDIDO") == 0) {
			colorFromStatus.put(STATUS_ATENDIDO, COR_DEFAULT_ATENDIDO);
		} else {
			colorFromStatus.put(STATUS_ATENDIDO, hashTag + Integer.toHexString(rsConfig.getInt("CORATENDIDO")));
		}

		if (rsConfig.getInt("CORFATURADO") == 0) {
			colorFromStatus.put(STATUS_FATURADO, COR_DEFAULT_FATURADO);
		} else {
			colorFromStatus.put(STATUS_FATURADO, hashTag + Integer.toHexString(rsConfig.getInt("CORFATURADO")));
		}

		return colorFromStatus;
	}

	/**
	 * Returns executors, ordered by nickname, for this company; with somenteExecutantes only codes
	 * and names are filled, otherwise each executor carries its off-shift blocks followed by its
	 * appointments between dtIni and dtFin (or on dtIni alone when dtFin is null).
	 */
	public List<Executante> getAgendamentos(String strExecutantes, String status, Timestamp dtIni, Timestamp dtFin, boolean somenteExecutantes)
			throws Exception {

		List<Executante> executantes = new ArrayList<Executante>();

		NativeSql queExecutante = new NativeSql(jdbc, getClass(), "AgendaServicoHelper_queExecutantes.sql");

		ConfigAgenda configAgenda = getConfigAgenda();

		queExecutante.setNamedParameter("CODEMP", codEmp);

		// A comma-separated list such as "3, 7" becomes "3,7"; each part is parsed as a number, so
		// a non-numeric part throws before any query runs.
		if (StringUtils.getEmptyAsNull(strExecutantes) != null) {
			// only numeric codes go into the IN clause
			StringBuilder codigos = new StringBuilder();
			for (String codigo : strExecutantes.split(",")) {
				if (codigos.length() > 0) {
					codigos.append(",");
				}
				codigos.append(new BigDecimal(codigo.trim()).toPlainString());
			}
			queExecutante.appendSql(" AND VEN.CODVEND IN (").appendSql(codigos.toString()).appendSql(") ");
		}

		queExecutante.appendSql(" ORDER BY VEN.APELIDO ");

		// Date and status conditions are added only when appointments will be loaded; the shared
		// query keeps CODEXEC for the per-executor binding below.
		if (!somenteExecutantes) {

			if (StringUtils.getEmptyAsNull(status) != null) {
				queAgendamentos.appendSql(" AND CAS.STATUS = :STATUS ");
				queAgendamentos.setNamedParameter("STATUS", status);
			}

			if (dtFin == null) {
				queAgendamentos.appendSql(" AND CAS.DTAGENDA = :DTINI ");
				queAgendamentos.setNamedParameter("DTINI", dtIni);
			} else {
				queAgendamentos.appendSql(" AND CAS.DTAGENDA >= :DTINI ");
				queAgendamentos.appendSql(" AND CAS.DTAGENDA <= :DTFIN ");
				queAgendamentos.setNamedParameter("DTINI", dtIni);
				queAgendamentos.setNamedParameter("DTFIN", dtFin);
			}
		}

		// Without the cross-company parameter the marked EXECUTANTES_POR_EMPRESA fragment of the
		// executor query is stripped.
		if (!MGECoreParameter.getParameterAsBoolean("mgecore.agenda.servico.visualizar.usuarios.outras.empresas")) {
			queExecutante.removeSQLComment("EXECUTANTES_POR_EMPRESA");
		}		

		ResultSet rsExecutantes = queExecutante.executeQuery();

		while (rsExecutantes.next()) {
			Executante executante = new Executante();
			executante.codExec = rsExecutantes.getBigDecimal("CODVEND");
			executante.nomeExec = rsExecutantes.getString("APELIDO");

			if (!somenteExecutantes) {
				executante.agendamentos = new ArrayList<Agendamento>();
				// Off-shift blocks come first in the list, before the stored appointments of the
				// same executor.
				executante.agendamentos.addAll(
						getAgendamentosCargaHoraria(rsExecutantes.getBigDecimal("CODCARGAHOR"), configAgenda, dtIni, dtFin));

				queAgendamentos.setNamedParameter("CODEXEC", rsExecutantes.getBigDecimal("CODVEND"));

				ResultSet rsAgenda = queAgendamentos.executeQuery();

				while (rsAgenda.next()) {
					Agendamento agenda = new Agendamento();
					agenda.codParc = rsAgenda.getBigDecimal("CODPARC");
					agenda.nomeParc = rsAgenda.getString("NOMEPARC");
					agenda.foneParc = rsAgenda.getString("TELEFONE");
					agenda.nuAgenda = rsAgenda.getBigDecimal("NUAGENDA");
					agenda.data = TimeUtils.formataDDMMYYYY(rsAgenda.getTimestamp("DTAGENDA"));
					// HRAGENDA and HRFINALAGENDA are HHMM integers, formatted for display by
					// getHoraFromNumber.
					agenda.horaInicial = getHoraFromNumber(rsAgenda.getInt("HRAGENDA"));
					agenda.horaFinal = getHoraFromNumber(rsAgenda.getInt("HRFINALAGENDA"));
					agenda.status = rsAgenda.getString("STATUS");
					// The color comes from the status map; a status without an entry, such as
					// cancelled, gets null.
					agenda.cor = configAgenda.cores.get(agenda.status);
					agenda.isFixadoPai = isFixado(rsAgenda);
					// getInt returns 0 for SQL NULL, so an appointment with no origin is not a
					// fixed child.
					agenda.isFixadoFilho = rsAgenda.getInt("NUAGENDAORIGEM") != 0;
					// Passes false so the shared debt query stays open across rows; it is released
					// with the others after the loop.
					agenda.clienteAtrasado = clienteEmAtraso(rsAgenda.getBigDecimal("CODPARC"), false);
					agenda.servicos = getServicos(agenda.nuAgenda);
					agenda.observacao = StringUtils.getNullAsEmpty(rsAgenda.getString("OBSERVACAO"));
					executante.agendamentos.add(agenda);
				}

				rsAgenda.close();
			}

			executantes.add(executante);
		}

		// Releases the shared statements only after all executors are processed, since each was
		// reused for every row.
		NativeSql.releaseResources(queAgendamentoFixado);
		NativeSql.releaseResources(queValorAtrasadoParceiro);
		NativeSql.releaseResources(queItensAgendamento);
		NativeSql.releaseResources(queAgendamentos);
		rsExecutantes.close();
		return executantes;
	}

	/**
	 * Returns an empty collection when the executor has no workload code (null or zero). Otherwise
	 * it builds off-shift blocks for dtIni alone, or for each day from dtIni to dtFin inclusive.
	 */
	private Collection<Agendamento> getAgendamentosCargaHoraria(BigDecimal codCargaHor, ConfigAgenda configAgenda, Timestamp dtIni,
			Timestamp dtFin) throws Exception {
		Collection<Agendamento> agendamentos = new ArrayList<Agendamento>();

		if (BigDecimalUtil.getValueOrZero(codCargaHor).intValue() != 0) {
			Calendar calIni = new GregorianCalendar();
			calIni.setTimeInMillis(dtIni.getTime());
			if (dtFin == null) {
				int dia = calIni.get(Calendar.DAY_OF_WEEK);
				Collection<Turno> turnos = getCargaHoraria(codCargaHor, dia);
				agendamentos.addAll(getAgendamentosFromTurnos(turnos, configAgenda, new Timestamp(calIni.getTimeInMillis())));
			} else {
				// Shifts are cached by weekday, so a range of any length runs at most seven
				// workload queries; a 14-day range reuses each weekday's shifts twice.
				Map<Integer, Collection<Turno>> mapTurnos = new HashMap<Integer, Collection<Turno>>();
				while (calIni.getTimeInMillis() <= dtFin.getTime()) {
					int dia = calIni.get(Calendar.DAY_OF_WEEK);
					Collection<Turno> turnos = mapTurnos.get(dia);
					if (turnos == null) {
						turnos = getCargaHoraria(codCargaHor, dia);
						mapTurnos.put(dia, turnos);
					}
					agendamentos.addAll(getAgendamentosFromTurnos(turnos, configAgenda, new Timestamp(calIni.getTimeInMillis())));

					// Adding to DAY_OF_WEEK advances the calendar by one day, rolling into the
					// next month or year as needed.
					calIni.add(Calendar.DAY_OF_WEEK, 1);
				}
			}
		}

		return agendamentos;
	}

	/**
	 * Turns shifts into the gaps between them within the configured day, using HHMM integers. With
	 * a day of 8 to 19 (800 to 1900) and shifts 800–1200 and 1330–1800, no block is made before
	 * the first shift, a 12:00–13:30 block is made between shifts, and a closing 18:00–19:00 block
	 * is added.
	 */
	private Collection<Agendamento> getAgendamentosFromTurnos(Collection<Turno> turnos, ConfigAgenda configAgenda, Timestamp timestamp)
			throws Exception {
		Collection<Agendamento> agendamentos = new ArrayList<Agendamento>();

		// Multiplying by 100 turns a whole configured hour such as 8 into 800, the HHMM form used
		// by the shift columns.
		int horaInicial = configAgenda.horaInicial.multiply(BigDecimal.valueOf(100)).intValue();
		int horaFinal = 0;

		for (Turno turno : turnos) {
			horaFinal = turno.entrada;

			// Consecutive shifts that touch, or a first shift starting at the day start, produce
			// no block.
			if (horaInicial != horaFinal) {
				Agendamento agendamento = new Agendamento();
				agendamento.data = TimeUtils.formataDDMMYYYY(timestamp);
				agendamento.isCargaHoraria = true;
				agendamento.horaInicial = getHoraFromNumber(horaInicial);
				agendamento.horaFinal = getHoraFromNumber(horaFinal);
				agendamentos.add(agendamento);
			}

			horaInicial = turno.saida;
		}

		// The closing block from the last shift exit to the day end is always added; with no
		// shifts it covers the whole configured day.
		horaFinal = configAgenda.horaFinal.multiply(BigDecimal.valueOf(100)).intValue();
		Agendamento agendamento = new Agendamento();
		agendamento.isCargaHoraria = true;
		agendamento.data = TimeUtils.formataDDMMYYYY(timestamp);
		agendamento.horaInicial = getHoraFromNumber(horaInicial);
		agendamento.horaFinal = getHoraFromNumber(horaFinal);
		agendamentos.add(agendamento);

		return agendamentos;
	}

	/**
	 * Uses the shared item query, rebinding NUAGENDA for each appointment, and returns the
	 * services with their module counts.
	 */
	private List<Servico> getServicos(BigDecimal nuAgenda) throws Exception {
		queItensAgendamento.setNamedParameter("NUAGENDA", nuAgenda);
		ResultSet rsItens = queItensAgendamento.executeQuery();
		List<Servico> servicos = new ArrayList<Servico>();

		while (rsItens.next()) {
			Servico servico = new Servico();
			servico.codServ = rsItens.getBigDecimal("CODPROD");
			servico.descrServ = rsItens.getString("DESCRPROD");
			servico.qtdModulos = rsItens.getBigDecimal("QTDMODULOS");
			servicos.add(servico);
		}

		rsItens.close();
		return servicos;
	}

	/**
	 * Public entry for the debt check that releases the shared statement afterwards, for use
	 * outside getAgendamentos.
	 */
	public boolean clienteEmDebito(BigDecimal codParc) throws Exception {
		return clienteEmAtraso(codParc, true);
	}

	/**
	 * A partner is overdue when the first column of the first row, evaluated against the current
	 * time and this company, is greater than zero; no row means not overdue.
	 */
	private boolean clienteEmAtraso(BigDecimal codParc, boolean fecharConexao) throws Exception {
		boolean emAtraso = false;
		
		queValorAtrasadoParceiro.setNamedParameter("CODPARC", codParc);
		queValorAtrasadoParceiro.setNamedParameter("DTAGENDA", new Timestamp(System.currentTimeMillis()));
		queValorAtrasadoParceiro.setNamedParameter("CODEMP", codEmp);
		ResultSet rsValorAtrasado = queValorAtrasadoParceiro.executeQuery();

		if (rsValorAtrasado.next()) {
			emAtraso = rsValorAtrasado.getDouble(1) > 0;
		}

		rsValorAtrasado.close();

		if (fecharConexao) {
			NativeSql.releaseResources(queValorAtrasadoParceiro);
		}

		return emAtraso;
	}

	/**
	 * True when at least one other appointment names this one as its origin.
	 */
	private boolean isFixado(ResultSet rsAgenda) throws Exception {
		queAgendamentoFixado.setNamedParameter("NUAGENDA", rsAgenda.getBigDecimal("NUAGENDA"));
		ResultSet rsFixado = queAgendamentoFixado.executeQuery();
		boolean isFixado = rsFixado.next();
		rsFixado.close();
		return isFixado;
	}

	/**
	 * For a new appointment there is no id to exclude, which also makes a new ENCAIXADO status
	 * skip the overlap and workload checks.
	 */
	public String getStatusNovoAgendamento(String status, BigDecimal hrInicial, BigDecimal hrFinal, BigDecimal codExec, Timestamp dtAgenda,
			BigDecimal codCargaHor) throws Exception {
		return getStatusAgendamento(status, hrInicial, hrFinal, codExec, dtAgenda, codCargaHor, null);
	}

	/**
	 * Decides the final status: ATENDIDO and CANCELADO pass through unchanged; a blocked slot
	 * always throws. An overlap throws for a block and otherwise turns the status into ENCAIXADO
	 * with a message naming the other partner; without overlap an existing appointment returns to
	 * AGENDADO or FIXADO depending on its origin.
	 */
	public String getStatusAgendamento(String status, BigDecimal hrInicial, BigDecimal hrFinal, BigDecimal codExec, Timestamp dtAgenda,
			BigDecimal codCargaHor, BigDecimal nuAgenda) throws Exception {

		if (!(STATUS_ATENDIDO.equals(status) || STATUS_CANCELADO.equals(status))) {
			if (horarioEstaBloqueado(codExec, dtAgenda, hrInicial, hrFinal)) {
				if (STATUS_BLOQUEADO.equals(status)) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04359",
							new Exception("Bloqueio em horário já bloqueado não é permitido."));
				} else {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04358",
							new Exception("Agendamento em horário bloqueado não é permitido."));
				}
			} else {
				// The overlap and workload checks are skipped only for a new appointment already
				// marked as encaixado.
				if (!(STATUS_ENCAIXADO.equals(status) && nuAgenda == null)) {
					NativeSql queAgendamentosHorario = new NativeSql(jdbc, getClass(),
							"AgendaServicoHelper_queAgendamentosPorHorario.sql");
					queAgendamentosHorario.setNamedParameter("HRINICIAL", hrInicial);
					queAgendamentosHorario.setNamedParameter("HRFINAL", hrFinal);
					queAgendamentosHorario.setNamedParameter("DTAGENDA", dtAgenda);
					queAgendamentosHorario.setNamedParameter("CODEMP", codEmp);
					queAgendamentosHorario.setNamedParameter("CODEXEC", codExec);

					// When editing, the appointment itself is excluded so it does not overlap with
					// its own stored slot.
					if (nuAgenda != null) {
						queAgendamentosHorario.appendSql(" AND CAS.NUAGENDA <> :NUAGENDA");
						queAgendamentosHorario.setNamedParameter("NUAGENDA", nuAgenda);
					}

					ResultSet rs = queAgendamentosHorario.executeQuery();

					if (rs.next()) {
						if (STATUS_BLOQUEADO.equals(status)) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04360",
									new Exception("Bloqueio em horário já agendado não é permitido."));
						} else {
							status = STATUS_ENCAIXADO;
							mensagensStatus.add(String.format("Agendamento entrará no horário do '%s'.", rs.getString("NOMEPARC")));
						}
					} else if (nuAgenda != null) {
						DynamicVO agendaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoAgenda",
								new Object[] { nuAgenda });
						// An appointment with no origin reverts to AGENDADO and one with an origin
						// to FIXADO, undoing an earlier ENCAIXADO once the conflict is gone.
						if (agendaVO.asInt("NUAGENDAORIGEM") == 0) {
							status = STATUS_AGENDADO;
						} else {
							status = STATUS_FIXADO;
						}
					}

					// Blocks are exempt from the workload check; any other status outside every
					// shift becomes ENCAIXADO with a message.
					if (BigDecimalUtil.getValueOrZero(codCargaHor).intValue() != 0 && !STATUS_BLOQUEADO.equals(status)
							&& !horarioEstaDentroCargaHoraria(codCargaHor, dtAgenda, hrInicial, hrFinal)) {
						status = STATUS_ENCAIXADO;
						mensagensStatus.add("Agendamento entrará fora da carga horária do executante.");
					}
				}
			}
		}

		return status;
	}

	/**
	 * Returns the live list, so callers see messages from every status decision made by this
	 * instance.
	 */
	public Collection<String> getMensagensStatus() {
		return mensagensStatus;
	}

	/**
	 * Stricter counterpart of getStatusAgendamento for fixing appointments: each conflict throws
	 * instead of reclassifying. The checks run in order: blocked slot, then shift coverage
	 * (skipped for blocks), then, for blocks only, overlap with existing appointments.
	 */
	public void validarConflitoHorariosAoFixar(BigDecimal codCargaHor, BigDecimal codExec, Timestamp dtAgenda, BigDecimal hrInicial,
			BigDecimal hrFinal, String status) throws Exception {
		if (horarioEstaBloqueado(codExec, dtAgenda, hrInicial, hrFinal)) {
			if (STATUS_BLOQUEADO.equals(status)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04362",
						new Exception("Bloqueio fixado em horário bloqueado não é permitido."));
			} else {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04361",
						new Exception("Agendamento fixado em horário bloqueado não é permitido."));
			}
		}

		if (BigDecimalUtil.getValueOrZero(codCargaHor).intValue() != 0 && !STATUS_BLOQUEADO.equals(status)
				&& !horarioEstaDentroCargaHoraria(codCargaHor, dtAgenda, hrInicial, hrFinal)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04363",
					new Exception("Agendamento fixado fora da carga horária do executante não é permitido."));
		}

		if (STATUS_BLOQUEADO.equals(status)) {
			// No appointment is excluded here, unlike the editing path in getStatusAgendamento.
			NativeSql queAgendamentosHorario = new NativeSql(jdbc, getClass(), "AgendaServicoHelper_queAgendamentosPorHorario.sql");
			queAgendamentosHorario.setNamedParameter("HRINICIAL", hrInicial);
			queAgendamentosHorario.setNamedParameter("HRFINAL", hrFinal);
			queAgendamentosHorario.setNamedParameter("DTAGENDA", dtAgenda);
			queAgendamentosHorario.setNamedParameter("CODEMP", codEmp);
			queAgendamentosHorario.setNamedParameter("CODEXEC", codExec);

			ResultSet rs = queAgendamentosHorario.executeQuery();

			if (rs.next()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04364",
						new Exception("Bloqueio fixado em horário já agendado não é permitido."));
			}
		}
	}

	/**
	 * True when the blocking query returns any row for this executor, day and time range in the
	 * company.
	 */
	private boolean horarioEstaBloqueado(BigDecimal codExec, Timestamp dtAgenda, BigDecimal hrInicial, BigDecimal hrFinal) throws Exception {
		NativeSql queAgendamentosBloqueado = new NativeSql(jdbc, getClass(),
				"AgendaServicoHelper_queAgendamentoHorarioBloqueado.sql");
		queAgendamentosBloqueado.setNamedParameter("CODEMP", codEmp);
		queAgendamentosBloqueado.setNamedParameter("CODEXEC", codExec);
		queAgendamentosBloqueado.setNamedParameter("DTAGENDA", dtAgenda);
		queAgendamentosBloqueado.setNamedParameter("HRINICIAL", hrInicial);
		queAgendamentosBloqueado.setNamedParameter("HRFINAL", hrFinal);
		ResultSet rsBloqueado = queAgendamentosBloqueado.executeQuery();
		return rsBloqueado.next();
	}

	/**
	 * The slot counts as inside the workload only if a single shift on that weekday contains it
	 * entirely. For 1100–1230 against shifts 800–1200 and 1330–1800 it is outside, since it
	 * crosses the break.
	 */
	private boolean horarioEstaDentroCargaHoraria(BigDecimal codCargaHor, Timestamp dtAgenda, BigDecimal hrInicial, BigDecimal hrFinal)
			throws Exception {
		Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis(dtAgenda.getTime());
		int dia = cal.get(Calendar.DAY_OF_WEEK);
		Collection<Turno> cargaHoraria = getCargaHoraria(codCargaHor, dia);
		boolean dentroDaCargaHoraria = false;

		for (Turno turno : cargaHoraria) {
			// intValue drops any fractional part of the times before comparing them with the HHMM
			// shift bounds.
			if (hrInicial.intValue() >= turno.entrada && hrFinal.intValue() <= turno.saida) {
				dentroDaCargaHoraria = true;
				break;
			}
		}

		return dentroDaCargaHoraria;
	}

	/**
	 * Returns the shifts of the workload for a Calendar weekday (1 = Sunday to 7 = Saturday), in
	 * the order the query returns them.
	 */
	private Collection<Turno> getCargaHoraria(BigDecimal codCargaHor, int dia) throws Exception {
		Collection<Turno> turnos = new ArrayList<Turno>();
		NativeSql queCarcaHoraria = new NativeSql(jdbc, getClass(), "AgendaServicoHelper_queCargaHoraria.sql");
		queCarcaHoraria.setNamedParameter("DIA", BigDecimal.valueOf(dia));
		queCarcaHoraria.setNamedParameter("CODCARGAHOR", codCargaHor);
		ResultSet rs = queCarcaHoraria.executeQuery();
		while (rs.next()) {
			int entrada = rs.getInt("ENTRADA");
			int saida = rs.getInt("SAIDA");
			// Shifts whose entry is not before their exit are dropped, so empty or inverted shifts
			// create no gaps or coverage.
			if (entrada < saida) {
				turnos.add(new Turno(rs.getInt("TURNO"), entrada, saida));
			}
		}

		return turnos;
	}

	/**
	 * For weekly view the start date moves to the calendar's first day of the week and the end to
	 * Saturday of that same week; both use the default locale's calendar.
	 */
	public static CalendarAgenda buildCalendarAgenda(Timestamp dtInicial, String tipoVisualizacao) {
		Calendar calendar = new GregorianCalendar();
		calendar.setTimeInMillis(dtInicial.getTime());
		CalendarAgenda calendarAgenda = new CalendarAgenda();

		if (SEMANAL.equals(tipoVisualizacao)) {
			calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
			calendarAgenda.dtInicial = TimeUtils.formataDDMMYYYY(calendar.getTimeInMillis());
			calendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
			calendarAgenda.dtFinal = TimeUtils.formataDDMMYYYY(calendar.getTimeInMillis());
		}

		return calendarAgenda;
	}

	public void setResourceIdAgenda(String resourceID) {
		this.resourceIdAgenda = resourceID;
	}

	/**
	 * Formats an HHMM integer as text: 1430 gives "14:30", 930 gives "9:30", 45 gives "0:45", 5
	 * and 0 give "0:05" and "0:00"; with five or more digits only the first four are used.
	 */
	public static String getHoraFromNumber(int hora) {
		String strHora = String.valueOf(hora);

		if (strHora.length() >= 4) {
			strHora = strHora.substring(0, 2) + ":" + strHora.substring(2, 4);
		} else if (strHora.length() == 3) {
			strHora = strHora.substring(0, 1) + ":" + strHora.substring(1);
		} else if (strHora.length() == 2) {
			strHora = "0:" + strHora.substring(0);
		} else if (strHora.length() == 1) {
			strHora = "0:0" + strHora.substring(0);
		}

		return strHora;
	}

	/**
	 * One executor with its list of agenda entries; the list stays null when only executors are
	 * requested.
	 */
	public static class Executante {
		BigDecimal codExec;
		String nomeExec;
		List<Agendamento> agendamentos;
	}

	/**
	 * One entry shown on the agenda: either a stored appointment or, with isCargaHoraria, an
	 * off-shift block that has only date and times.
	 */
	public static class Agendamento {
		BigDecimal nuAgenda;
		String horaInicial;
		String horaFinal;
		BigDecimal codParc;
		String nomeParc;
		String foneParc;
		String data;
		String status;
		String cor;
		List<Servico> servicos;
		boolean clienteAtrasado;
		/**
		 * isFixadoPai marks an appointment that others use as origin; isFixadoFilho marks one that
		 * has an origin.
		 */
		boolean isFixadoPai;
		boolean isFixadoFilho;
		boolean isCargaHoraria;
		String observacao;
	}

	public static class Servico {
		BigDecimal codServ;
		String descrServ;
		BigDecimal qtdModulos;
	}

	/**
	 * Agenda settings returned to the client; acessos and filtroExecutantes are set only when a
	 * resource id was given.
	 */
	public static class ConfigAgenda {
		BigDecimal horaInicial;
		BigDecimal horaFinal;
		BigDecimal codEmp;
		BigDecimal minutosModulo;
		BigDecimal modeloNuNota;
		BigDecimal codTipParc;
		int qtdDiasHistorico;
		boolean cpfObrigatorio;
		Map<String, String> cores;
		Map<String, Boolean> acessos;
		Map<String, String> filtroExecutantes;

		public BigDecimal getHoraInicial() {
			return horaInicial;
		}

		public void setHoraInicial(BigDecimal horaInicial) {
			this.horaInicial = horaInicial;
		}

		public BigDecimal getHoraFinal() {
			return horaFinal;
		}

		public void setHoraFinal(BigDecimal horaFinal) {
			this.horaFinal = horaFinal;
		}

		public BigDecimal getMinutosModulo() {
			return minutosModulo;
		}

		public void setMinutosModulo(BigDecimal minutosModulo) {
			this.minutosModulo = minutosModulo;
		}

		/**
		 * Returns the value read from QTDLIMITEMES.
		 */
		public int getMesesHistorico() {
			return qtdDiasHistorico;
		}

		public void setMesesHistorico(int mesesHistorico) {
			this.qtdDiasHistorico = mesesHistorico;
		}

		public BigDecimal getModeloNuNota() {
			return modeloNuNota;
		}

		public void setModelNuNota(BigDecimal modeloNuNota) {
			this.modeloNuNota = modeloNuNota;
		}

		public BigDecimal getCodTipParc() {
			return codTipParc;
		}

		public void setCodTipParc(BigDecimal codTipParc) {
			this.codTipParc = codTipParc;
		}

		public boolean isCpfObrigatorio() {
			return cpfObrigatorio;
		}

		public void setCpfObrigatorio(boolean cpfObrigatorio) {
			this.cpfObrigatorio = cpfObrigatorio;
		}

		public Map<String, String> getCores() {
			return cores;
		}

		public void setCores(Map<String, String> cores) {
			this.cores = cores;
		}

	}

	/**
	 * Date range of the calendar view, as formatted dates; both stay null unless the view is
	 * weekly.
	 */
	public static class CalendarAgenda {
		String dtInicial;
		String dtFinal;
	}

	/**
	 * A work shift with entry and exit as HHMM integers, as read from the workload query.
	 */
	private static class Turno {
		int turno;
		int entrada;
		int saida;

		public Turno(int turno, int entrada, int saida) {
			this.turno = turno;
			this.entrada = entrada;
			this.saida = saida;
		}
	}

}
