/*
 * This EJB session bean runs the automatic XML-processing schedules of type PXM that are due.
 * onSchedule first runs a file-saving pass. Then, for each due schedule, it loads the JSON CONFIG
 * into confAgendamentoXML and runs ProcessamentoXMLJobHelper. When the helper reports no abort, it
 * moves DHPROXEXEC forward and saves the schedule. The session handle, agendaVO,
 * confAgendamentoXML and processouSemAbortar are instance fields, so the public helper methods
 * only work after onSchedule has set them.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.facades.importacaoxml.ConfiguracoesAgendamentoProcXML;
import br.com.meldaria.modelcore.facades.importacaoxml.ProcessamentoXMLJobHelper;
import br.com.meldaria.modelcore.facades.importacaoxml.SemaforoProcessamentoXML;
import br.com.meldaria.modelcore.helper.AgendamentoTarefaHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class ProcessamentoXMLJobBean implements SessionBean {

	private static final String TIPO_AGENDAMENTO = "PXM";
	private EntityFacade dwfFacade;
	private JapeSession.SessionHandle hnd = null;
	private DynamicVO agendaVO = null;
	private ConfiguracoesAgendamentoProcXML confAgendamentoXML = new ConfiguracoesAgendamentoProcXML();
	/**
	 * Reset to true per schedule, then overwritten by the helper's result; false skips
	 * rescheduling, so the schedule stays due.
	 */
	private Boolean processouSemAbortar;

	public void onSchedule() throws Exception, MGEModelException {

		// When this parameter is false the job does nothing, not even the file-saving pass.
		if (!MGECoreParameter.getParameterAsBoolean("mge.executar.rotina.superficial.job.processamentoxml.onSchedule")) {
			return;
		}

		Timestamp dtAtual = new Timestamp(System.currentTimeMillis());

		try {
			dwfFacade = EntityFacadeFactory.getDWFFacade();
			hnd = JapeSession.open();

			// Active automatic PXM schedules whose next run is at or before dtAtual, and whose
			// DHULTEXEC is null or later than dtAtual.
			FinderWrapper finder = new FinderWrapper("AgendamentoTarefa", "TIPOAGE = 'PXM' AND ATIVO = 'S' AND TIPOEXEC = 'A' AND (this.DHULTEXEC IS NULL OR this.DHULTEXEC > ?) and (this.DHPROXEXEC <= ? )");

			finder.setFinderArguments(new Object[]{dtAtual, dtAtual});

			Collection<PersistentLocalEntity> agendamentosEntity = dwfFacade.findByDynamicFinder(finder);
			
			// Salvar os arquivos
			prepararParaSalvarArquivos();

			for (PersistentLocalEntity agendaEntity : agendamentosEntity) {

				processouSemAbortar = true;

				// A screen-driven run in progress ends the whole pass, and the remaining schedules
				// wait for a later call.
				if (SemaforoProcessamentoXML.existeProcessamentoTela()) return;

				agendaVO = (DynamicVO) agendaEntity.getValueObject();

				Timestamp horaAgendamento = agendaVO.asTimestamp("DHPROXEXEC");
				// Rechecked against the current time, since dtAtual was taken before the query and
				// the file pass ran.
				if (horaAgendamento.after(TimeUtils.getNow())) {
					continue;
				}

				prepararConfiguracoes();
				prepararProcessamento();

				// With excutarDuranteFaturamento '0', the default, the next run is now plus the
				// interval, 50 minutes unless configured. Otherwise the schedule's own recurrence
				// decides through agendarProximoDisparo.
				if ("0".equals(confAgendamentoXML.excutarDuranteFaturamento) && processouSemAbortar) {
					agendaVO.setProperty("DHPROXEXEC", new Timestamp(TimeUtils.add(TimeUtils.getNow().getTime(), confAgendamentoXML.intervaloMinutosExecucao.intValue(), Calendar.MINUTE)));
					persistirAgenda();
				} else if (processouSemAbortar) {
					agendarProximoDisparo();
				}

			}

		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Reads CONFIG and fills defaults: filter '1 = 1', 20 files per run, 50 minutes, and '0' for
	 * excutarDuranteFaturamento. Null or zero counts are replaced.
	 */
	public void prepararConfiguracoes() throws Exception {

		JsonObject configAgendamento = JsonUtils.convertStringToJsonObject(agendaVO.asString("CONFIG"));

		confAgendamentoXML.excutarDuranteFaturamento = JsonUtils.getString(configAgendamento, "excutarDuranteFaturamento");
		confAgendamentoXML.processarEnqntArq = JsonUtils.getBoolean(configAgendamento, "processarEnqntArq");
		confAgendamentoXML.qtdArquivosPorExecucao = JsonUtils.getBigDecimal(configAgendamento, "qtdArquivosPorExecucao");
		confAgendamentoXML.qtdTentativasProc = JsonUtils.getBigDecimalOrZero(configAgendamento, "qtdTentativasProc");
		confAgendamentoXML.intervaloMinutosExecucao = JsonUtils.getBigDecimal(configAgendamento, "intervaloMinutosExecucao");
		confAgendamentoXML.filtroPersonalizado = JsonUtils.getString(configAgendamento, "filtroPersonalizado");

		if (StringUtils.isEmpty(confAgendamentoXML.filtroPersonalizado)) {
			confAgendamentoXML.filtroPersonalizado = "1 = 1";
		}

		if (BigDecimalUtil.isNullOrZero(confAgendamentoXML.qtdArquivosPorExecucao)) {
			confAgendamentoXML.qtdArquivosPorExecucao = BigDecimal.valueOf(20);
		}

		if (BigDecimalUtil.isNullOrZero(confAgendamentoXML.intervaloMinutosExecucao)) {
			confAgendamentoXML.intervaloMinutosExecucao = BigDecimal.valueOf(50);
		}

		if (StringUtils.isEmpty(confAgendamentoXML.excutarDuranteFaturamento)) {
			confAgendamentoXML.excutarDuranteFaturamento = "0";
		}

	}

	public void prepararParaSalvarArquivos() throws Exception {
		// Built without config or schedule and with save mode on; it runs once per onSchedule,
		// before any schedule.
		ProcessamentoXMLJobHelper procXmlHelper = new ProcessamentoXMLJobHelper(null, null);

		procXmlHelper.setSaveArquivo(true);
		procXmlHelper.processar();
	}

	public void prepararProcessamento() throws Exception {
		ProcessamentoXMLJobHelper procXmlHelper = new ProcessamentoXMLJobHelper(confAgendamentoXML, agendaVO);
		processouSemAbortar = procXmlHelper.processar();
	}

	public void persistirAgenda() throws Exception {
		// Saves a clone within the handle opened by onSchedule; errors are printed and not
		// rethrown, so the loop goes on.
		final DynamicVO dynamicVO = agendaVO.buildClone();
		try {
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					dwfFacade.saveEntity("AgendamentoTarefa", (EntityVO) dynamicVO);
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	public void agendarProximoDisparo() throws Exception {
		// A null DHULTEXEC becomes now. Example: next fire 10:00 and last run 09:00 give DHULTEXEC
		// 10:02, so the finder's DHULTEXEC-later-than-now test still holds when 10:00 arrives.
		Timestamp dhUltExec = TimeUtils.getValueOrNow(agendaVO.asTimestamp("DHULTEXEC"));
		Timestamp dhProxExec = AgendamentoTarefaHelper.getProximoDisparo(agendaVO, new Timestamp(System.currentTimeMillis()));

		if (dhUltExec != null && dhProxExec != null && dhUltExec.getTime() < dhProxExec.getTime()) {// ajusta a última execução para dois minutos após o próximo disparo
			agendaVO.setProperty("DHULTEXEC", new Timestamp(TimeUtils.add(dhProxExec.getTime(), 2, Calendar.MINUTE)));
		}

		agendaVO.setProperty("DHPROXEXEC", dhProxExec);
		agendaVO.setProperty("DHEXECUCAO", TimeUtils.getNow());

		persistirAgenda();
	}

	// ----------------------------------------------------------------- //
	// seta o contexto da sessão do EJB
	public void setSessionContext(SessionContext context) throws EJBException, RemoteException {
	}

	// recupera uma instância da sessão do EJB
	public void ejbActivate() throws EJBException, RemoteException {
	}

	// pré-destrói o EJB
	public void ejbRemove() throws EJBException, RemoteException {
	}

	// coloca o EJB em estado de espera
	public void ejbPassivate() throws EJBException, RemoteException {
	}

}
