/*
 * Checks the execution times of scheduled-task rows and manages the current user's filter
 * configurations tied to them. Inserts and updates both validate DHULTEXEC against DHPROXEXEC. An
 * insert also fills a missing DHPROXEXEC through AgendamentoTarefaHelper and defaults TIPOEXEC to
 * "A". When session properties ask for it, afterInsert copies ConfiguracaoRecurso rows of type F
 * from the source schedule to the new one, and beforeDelete removes the deleted schedule's rows;
 * both select the rows by a LIKE key built from resourceID and the schedule number.
 */
package br.com.meldaria.modelcore.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.helper.AgendamentoTarefaHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Iterator;

public class AgendamentoTarefaListener extends PersistenceEventAdapter {
	/**
	 * 2 * 60 * 1000 = 120000 ms, the smallest gap verificaDataAgendamento allows between
	 * DHPROXEXEC and DHULTEXEC.
	 */
	private static final long PERMISSIVIDADE_PROX_EXEC_MILISEGUNDOS = 2 * 60 * 1000;

	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO agendamentoTarefaVO = (DynamicVO) event.getVo();

		// This check runs before DHPROXEXEC is filled, so it compares only a caller-supplied
		// DHPROXEXEC with DHULTEXEC.
		verificaDataAgendamento(agendamentoTarefaVO);

		Timestamp dtProxDisparo = (Timestamp) agendamentoTarefaVO.getProperty("DHPROXEXEC");
		if (dtProxDisparo == null) {
			// Without a supplied value, the next run is computed from the current time.
			dtProxDisparo = AgendamentoTarefaHelper.getProximoDisparo(agendamentoTarefaVO,
					new Timestamp(System.currentTimeMillis()));
		}

		agendamentoTarefaVO.setProperty("DHPROXEXEC", dtProxDisparo);

		if (StringUtils.getEmptyAsNull(agendamentoTarefaVO.asString("TIPOEXEC")) == null) {
			agendamentoTarefaVO.setProperty("TIPOEXEC", "A");
		}
	}

	public void afterInsert(PersistenceEvent event) throws Exception {
		// Copying needs nuagendamento.old in the session as a String of digits; otherwise the cast
		// or Integer.valueOf throws.
		if (JapeSession.getProperty("duplicar.agendamento") != null) {
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

			// novo nuAgendamento
			int nuAgendamento = ((DynamicVO) event.getVo()).asInt("NUAGENDAMENTO");

			// nuAgendamento de onde foi copiado o filtro
			int nuAgenOld = Integer.valueOf((String) JapeSession.getProperty("nuagendamento.old"));

			// In LIKE, % matches any run of characters and _ matches exactly one, so resourceID
			// "R" with source 15 gives the pattern "R%_15".
			String chave = String.valueOf(JapeSession.getProperty("resourceID")) + "%" + "_" + nuAgenOld;
			String tipo = "F";
			BigDecimal userID = ((AuthenticationInfo) JapeSessionContext.getRequiredProperty("authInfo")).getUserID();
			FinderWrapper finder = new FinderWrapper("ConfiguracaoRecurso", "this.CHAVE like ? AND this.CODUSU = ? " + "AND TIPO = ?", new Object[] { chave, userID, tipo });

			Collection<?> filtros = entityFacade.findByDynamicFinder(finder);

			Iterator<?> ite = filtros.iterator();
			while (ite.hasNext()) {
				PersistentLocalEntity entityConfigOldVO = (PersistentLocalEntity) ite.next();
				DynamicVO configOldVO = (DynamicVO) entityConfigOldVO.getValueObject();
				DynamicVO configVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("ConfiguracaoRecurso");
				// replaceAll replaces every occurrence of the old number in the key, so going from
				// 15 to 16 turns "_15" into "_16". Digits carry no regex meaning, so the match is
				// literal.
				configVO.setProperty("CHAVE", configOldVO.asString("CHAVE").replaceAll(String.valueOf(nuAgenOld), String.valueOf(nuAgendamento)));
				configVO.setProperty("TIPO", tipo);
				configVO.setProperty("CODUSU", userID);
				configVO.setProperty("CONFIG", configOldVO.asClob("CONFIG"));
				entityFacade.createEntity("ConfiguracaoRecurso", (EntityVO) configVO);
			}
		}
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		// Filters are removed only when the session carries excluir.filtros. They are matched with
		// the same key pattern used in afterInsert and removed before the schedule row itself.
		if (JapeSession.getProperty("excluir.filtros") != null) {
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			BigDecimal nuAgendamento = ((DynamicVO) event.getVo()).asBigDecimal("NUAGENDAMENTO");

			String chave = String.valueOf(JapeSession.getProperty("resourceID")) + "%" + "_" + nuAgendamento.toString();
			BigDecimal userID = ((AuthenticationInfo) JapeSessionContext.getRequiredProperty("authInfo")).getUserID();
			String tipo = "F";
			entityFacade.removeByCriteria(new FinderWrapper("ConfiguracaoRecurso", "this.CHAVE like ? AND this.CODUSU = ? " + "AND TIPO = ?", new Object[] { chave, userID, tipo }));
		}
	}

	public void beforeUpdate(PersistenceEvent event) throws Exception {
		verificaDataAgendamento((DynamicVO) event.getVo());
	}

	/**
	 * Throws when DHULTEXEC is earlier than DHPROXEXEC, or less than two minutes after it; a null
	 * in either value skips both checks.
	 */
	private void verificaDataAgendamento(DynamicVO vo) throws Exception {
		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:Ss");
		Timestamp dhUltExec = vo.asTimestamp("DHULTEXEC");
		Timestamp dhProxExec = vo.asTimestamp("DHPROXEXEC");

		// Nunca deve terminar antes de ter iniciado.
		if (dhUltExec != null && dhProxExec != null && dhUltExec.getTime() < dhProxExec.getTime()) {
			throw new Exception("Data final de execução (" + df.format(vo.asTimestamp("DHULTEXEC")) + ") não pode ser menor que a data inicial de agendamento(" + df.format(vo.asTimestamp("DHPROXEXEC")) + ").");
		}

		// A DHPROXEXEC não pode ser dentro de 2 minutos em relação a DHULTEXEC.
		if (dhUltExec != null && dhProxExec != null) {
			// Comparing the values after TimeUtils.clear, a DHPROXEXEC of 10:00 needs a DHULTEXEC
			// of 10:02 or later, because 10:01 is below 10:00 plus 120000 ms.
			if (TimeUtils.clear(dhUltExec.getTime(), 13) < (TimeUtils.clear(dhProxExec.getTime(), 13) + PERMISSIVIDADE_PROX_EXEC_MILISEGUNDOS)) {
				throw new IllegalArgumentException("Data limite para a execução deve ser superior em 2 minutos a data inicial da execução");
			}
		}
	}

}
