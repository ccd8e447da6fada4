/*
 * Validates and links agenda events around insert, update and delete. Unless the session flag
 * sync.agenda.eventos is true, insert and update check the user's right to edit, the project stage
 * and the owner's access limit, and insert also rejects duplicate events. Both then copy shared
 * fields between a recurrence parent (NUEVENTOPAI) and its children. The
 * AJUSTANDO_CAMPOS_VINCULADOS session flag makes a nested propagation return early. Deleting an
 * event first removes its children.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tcs;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.servicos.util.RelacionamentoUsuarioUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

public class EventoAgendadoListener extends PersistenceEventAdapter {

	/**
	 * Session property name; when true, validations and linked-field copying are skipped, but
	 * insert still stamps DHLCTO and the launcher.
	 */
	public static final String SYNC_AGENDA_CLIENT = "sync.agenda.eventos";

	/**
	 * Fields that stay specific to each event and are never copied between a parent and its
	 * children; every other field of EventoAgendado is copied.
	 */
	private static final Collection<String> camposNaoVinculados;

	/**
	 * Session flag set around each linked save so that verificaInformacoesVinculadas returns at
	 * once if it is called again during that save.
	 */
	private static final String AJUSTANDO_CAMPOS_VINCULADOS = "AJUSTANDO_CAMPOS_VINCULADOS";

	/**
	 * Fields compared by the duplicate check on insert; only those not null on the new event
	 * become conditions.
	 */
	private static final String[] MONITORED_FIELDS = {"DESCRABREV", "DESCRLONGA", "CANCELADO", "DHINICIO", "DHFINAL", "DIATODO", "ICALEXP", "LOCALEVENTO"};

	static {
		camposNaoVinculados = new HashSet<>();
		camposNaoVinculados.add("NUEVENTO");
		camposNaoVinculados.add("DHINICIO");
		camposNaoVinculados.add("DHFINAL");
		camposNaoVinculados.add("CONFIRMADO");
		camposNaoVinculados.add("DESCRABREV");
		camposNaoVinculados.add("DESCRLONGA");
		camposNaoVinculados.add("ICALEXP");
		camposNaoVinculados.add("NUEVENTOPAI");
		camposNaoVinculados.add("IDSINC");
		camposNaoVinculados.add("IDOFFICE");
		camposNaoVinculados.add("DHALTERSINC");
		camposNaoVinculados.add("SINCRONIZAR");
		camposNaoVinculados.add("DHINICIOPAI");
		camposNaoVinculados.add("CANCELADO");
		camposNaoVinculados.add("DIATODO");
		camposNaoVinculados.add("DHLCTO");
		camposNaoVinculados.add("CODUSULANCADOR");
		camposNaoVinculados.add("CHANGEKEY");
		camposNaoVinculados.add("DHCANCELAMENTO");
		camposNaoVinculados.add("MOTIVO");
	}

	@Override
	public void beforeInsert(final PersistenceEvent event) throws Exception {
		final DynamicVO eventoVO = (DynamicVO) event.getVo();
		final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		final BigDecimal codUsuLogado = JapeSession.getRequiredPropertyAsBigDecimal("usuario_logado");
		final BigDecimal codUsuEve = eventoVO.asBigDecimal("CODUSU");

		if (!JapeSession.getPropertyAsBoolean(SYNC_AGENDA_CLIENT, Boolean.FALSE)) {
			// For a child of a recurrence, permission is judged against the parent's launcher, not
			// the child's.
			if (eventoVO.asBigDecimal("NUEVENTOPAI") != null) {
				final PersistentLocalEntity eventoPaiEntity = dwfEntityFacade.findEntityByPrimaryKey("EventoAgendado", eventoVO.asBigDecimal("NUEVENTOPAI"));
				final DynamicVO eventoPaiVO = (DynamicVO) eventoPaiEntity.getValueObject();
				final BigDecimal codUsuLancadorPai = eventoPaiVO.asBigDecimal("CODUSULANCADOR");

				if (!this.checkAccess(codUsuLogado, codUsuLancadorPai)) {
					// The owner of the agenda gets a message naming the parent's launcher; anyone
					// else gets the generic refusal.
					if (codUsuLogado.intValue() == codUsuEve.intValue()) {
						final DynamicVO usuarioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", codUsuLancadorPai);
						throw new IllegalStateException(
								new StringBuilder("Este evento pertence a uma recorrência que foi lançada por <b>").append(usuarioVO.asString("NOMEUSU")).append("</b> e você não possui permissão para alterá-la.").toString());
					} else {
						throw new IllegalStateException("Você não possui permissões para criar/alterar eventos dessa agenda.");
					}
				}
			}


			// Counts uncancelled events of the same owner whose monitored fields equal the new
			// event's values. The new row is not stored yet, so only existing rows are counted.
			final NativeSql queEventoJaExiste = new NativeSql(event.getJdbcWrapper());
			queEventoJaExiste.appendSql(" SELECT COUNT(1) ");
			queEventoJaExiste.appendSql(" FROM ");
			queEventoJaExiste.appendSql(" \tTCSEAG EAG ");
			queEventoJaExiste.appendSql(" WHERE ");
			queEventoJaExiste.appendSql(" \tEAG.CANCELADO <> 'S' ");
			queEventoJaExiste.appendSql(" \tAND EAG.CODUSU = :CODUSU ");
			queEventoJaExiste.setNamedParameter("CODUSU", eventoVO.asBigDecimal("CODUSU"));
			for (final String fieldName : MONITORED_FIELDS) {
				final Object value = eventoVO.getProperty(fieldName);
				if (value != null) {
					// When the dialect code is 1, the four text fields are compared through
					// SUBSTRING(..., 1, 4000). The indexOf test on the comma list matches only
					// DESCRABREV, ICALEXP, DESCRLONGA and LOCALEVENTO among the monitored names.
					if (event.getJdbcWrapper().getDialect() == 1) {
						if ("DESCRABREV,ICALEXP,DESCRLONGA,LOCALEVENTO".indexOf(fieldName) > -1) {
							queEventoJaExiste.appendSql(" AND SUBSTRING(EAG.").appendSql(fieldName).appendSql(", 1, 4000) = :").appendSql(fieldName);
						} else {
							queEventoJaExiste.appendSql(" AND EAG.").appendSql(fieldName).appendSql(" = :").appendSql(fieldName);
						}
					} else {
						queEventoJaExiste.appendSql(" AND EAG.").appendSql(fieldName).appendSql(" = :").appendSql(fieldName);
					}
					queEventoJaExiste.setNamedParameter(fieldName, value);
				}
			}

			final ResultSet rsQueExisteEventoRepetido = queEventoJaExiste.executeQuery();
			if (rsQueExisteEventoRepetido.next()) {
				final int qtdRepeticao = rsQueExisteEventoRepetido.getInt(1);
				// Only a count above one rejects: with one matching event the insert passes, and
				// with two it fails and the message quotes 2.
				if (qtdRepeticao > 1) {
					throw new IllegalStateException(new StringBuilder("Você está tentando inserir um evento que já existe ").append(qtdRepeticao).append(" vezes em sua agenda.").toString());
				}
			}

			this.verificaEtapaProjeto(eventoVO);
			this.verificaUsuarioInativo(eventoVO);
			this.verificaInformacoesVinculadas(event);
		}

		// Runs even when the sync flag skipped the checks; a launcher already supplied by the
		// caller is kept.
		eventoVO.setProperty("DHLCTO", new Timestamp(System.currentTimeMillis()));
		if (eventoVO.getProperty("CODUSULANCADOR") == null) {
			eventoVO.setProperty("CODUSULANCADOR", JapeSession.getRequiredPropertyAsBigDecimal("usuario_logado"));
		}
	}


	/**
	 * An event tied to a project (NUFAP set) must name its stage in NUMETAPA; without NUFAP the
	 * stage is not checked.
	 */
	private void verificaEtapaProjeto(final DynamicVO eventoVO) throws Exception {
		final BigDecimal nuFap = eventoVO.asBigDecimal("NUFAP");
		if (nuFap != null) {
			final BigDecimal numEtapa = eventoVO.asBigDecimal("NUMETAPA");
			if (numEtapa == null) {
				throw new IllegalStateException("Evento não foi efetivado pois a etapa do projeto não foi informada.");
			}
		}
	}

	/**
	 * Copies in one direction per call: a child copies its values onto its parent, and a parent
	 * that has ICALEXP copies onto each child that is not cancelled. An event with neither a
	 * parent nor ICALEXP changes nothing.
	 */
	private void verificaInformacoesVinculadas(final PersistenceEvent event) throws Exception {

		if (JapeSession.getPropertyAsBoolean(AJUSTANDO_CAMPOS_VINCULADOS, false)) {
			return;
		}

		final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		final DynamicVO eventoVO = (DynamicVO) event.getVo();

		final BigDecimal nuEventoPai = eventoVO.asBigDecimal("NUEVENTOPAI");

		if (nuEventoPai != null) {

			final PersistentLocalEntity eventoPaiEntity = dwfFacade.findEntityByPrimaryKey("EventoAgendado", new Object[]{nuEventoPai});
			final DynamicVO eventoPaiVO = (DynamicVO) eventoPaiEntity.getValueObject();

			this.atualizaInformacoesVinculadas(eventoVO, eventoPaiVO);

			try {

				// Set only around the save, so that if the save re-enters
				// verificaInformacoesVinculadas, that call returns at once. The finally block sets
				// the flag back to false even when the save throws.
				JapeSession.putProperty(AJUSTANDO_CAMPOS_VINCULADOS, true);
				eventoPaiEntity.setValueObject((EntityVO) eventoPaiVO);

			} finally {

				JapeSession.putProperty(AJUSTANDO_CAMPOS_VINCULADOS, false);

			}

		} else if (eventoVO.asString("ICALEXP") != null) {

			// Children are found by NUEVENTOPAI equal to this event's NUEVENTO; cancelled children
			// keep their values.
			final Collection<PersistentLocalEntity> eventosFilhos = dwfFacade.findByDynamicFinder(new FinderWrapper("EventoAgendado", "this.NUEVENTOPAI = ? AND this.CANCELADO = 'N'", new Object[]{eventoVO.getProperty("NUEVENTO")}));

			for (final PersistentLocalEntity eventoFilho : eventosFilhos) {

				final DynamicVO eventoFilhoVO = (DynamicVO) eventoFilho.getValueObject();

				this.atualizaInformacoesVinculadas(eventoVO, eventoFilhoVO);

				try {

					JapeSession.putProperty(AJUSTANDO_CAMPOS_VINCULADOS, true);
					eventoFilho.setValueObject((EntityVO) eventoFilhoVO);

				} finally {

					JapeSession.putProperty(AJUSTANDO_CAMPOS_VINCULADOS, false);

				}

			}

		}

	}

	private void atualizaInformacoesVinculadas(final DynamicVO sourceVO, final DynamicVO voToUpdate) throws Exception {

		// Walks every field the EventoAgendado SQL provider knows, so any field added to the
		// entity is copied unless camposNaoVinculados lists it.
		final Map<String, EntityPropertyDescriptor> fields = EntityFacadeFactory.getDWFFacade().getDAOInstance("EventoAgendado").getSQLProvider().getAllFieldsByName();

		for (final String propertyName : fields.keySet()) {
			if (!camposNaoVinculados.contains(propertyName)) {
				voToUpdate.setProperty(propertyName, sourceVO.getProperty(propertyName));
			}
		}

	}

	/**
	 * True when either id is null or both ids have the same int value; otherwise the result comes
	 * from RelacionamentoUsuarioUtils.ehGerenteServicos. For example, logged user 5 with launcher
	 * 5 passes, while 5 with 7 passes only if that call returns true.
	 */
	private boolean checkAccess(final BigDecimal codUsuLogado, final BigDecimal codUsuCtx) throws Exception {
		return !(codUsuCtx != null && codUsuLogado != null && codUsuLogado.intValue() != codUsuCtx.intValue()) || RelacionamentoUsuarioUtils.ehGerenteServicos(codUsuLogado, codUsuCtx);
	}

	@Override
	public void beforeUpdate(final PersistenceEvent event) throws Exception {
		final DynamicVO eventoVO = (DynamicVO) event.getVo();
		final ModifingFields mf = event.getModifingFields();
		final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		final BigDecimal codUsuLogado = JapeSession.getRequiredPropertyAsBigDecimal("usuario_logado");
		final BigDecimal codUsuEve = eventoVO.asBigDecimal("CODUSU");
		final BigDecimal codUsuLancador = eventoVO.asBigDecimal("CODUSULANCADOR");

		if (!JapeSession.getPropertyAsBoolean(SYNC_AGENDA_CLIENT, Boolean.FALSE)) {
			final String cancelado = eventoVO.asString("CANCELADO");
			// A cancelled event rejects any update that does not itself change CANCELADO, so
			// changing the cancel state stays possible.
			if ("S".equals(cancelado) && !mf.isModifing("CANCELADO")) {
				throw new IllegalStateException("Não é possível alterar este evento, ele foi cancelado. Clique no botão <b>Recarregar</b> e tente novamente.");
			}

			// A change to IDOFFICE is exempt from the launcher check and goes through even for
			// users without rights to the event.
			if (!this.checkAccess(codUsuLogado, codUsuLancador) && !mf.isModifing("IDOFFICE")) {
				if (codUsuLogado.intValue() == codUsuEve.intValue()) {
					final DynamicVO usuarioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", codUsuLancador);
					throw new IllegalStateException(new StringBuilder("Este evento foi lançado por <b>").append(usuarioVO.asString("NOMEUSU")).append("</b> e você não possui permissão para alterá-lo.").toString());
				} else {
					throw new IllegalStateException("Você não possui permissões para criar/alterar eventos dessa agenda.");
				}
			}

			this.verificaEtapaProjeto(eventoVO);

			// Skips the inactive-user check when CANCELADO is the only field changing, so an event
			// of a user whose access has expired can still be cancelled; any second modified field
			// brings the check back.
			final boolean onlyModifingCancelado = mf.size() == 1 && mf.isModifing("CANCELADO");
			if (!onlyModifingCancelado) {
				this.verificaUsuarioInativo((DynamicVO) event.getVo());
			}

			this.verificaInformacoesVinculadas(event);
		}
	}

	/**
	 * Removes every child whose NUEVENTOPAI is this event's NUEVENTO, cancelled or not, before the
	 * event itself goes; this runs even under the sync flag.
	 */
	public void beforeDelete(PersistenceEvent event) throws Exception {
		final DynamicVO eventoVO = (DynamicVO) event.getVo();

		EntityFacadeFactory.getDWFFacade().removeByCriteria(new FinderWrapper("EventoAgendado", "this.NUEVENTOPAI = ?", new Object[]{eventoVO.asBigDecimal("NUEVENTO")}));

	}

	/**
	 * CODUSU is required. The owner counts as inactive only when DTLIMACESSO is set and has
	 * passed, and the message shows that limit as day/month/year.
	 */
	private void verificaUsuarioInativo(final DynamicVO vo) throws Exception {
		final BigDecimal codUsu = vo.asBigDecimal("CODUSU");
		if (codUsu == null) {
			throw new IllegalStateException("Usuário é um campo obrigatório");
		}

		final DynamicVO usuarioVo = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Usuario", new Object[]{codUsu});
		final java.sql.Timestamp limiteAcesso = usuarioVo.asTimestamp("DTLIMACESSO");
		if (limiteAcesso != null && System.currentTimeMillis() > limiteAcesso.getTime()) {
			final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
			throw new IllegalStateException(String.format("O usuário \"%s\" está inativo desde %s.", usuarioVo.asString("NOMEUSU"), sdf.format(limiteAcesso)));
		}
	}

}
