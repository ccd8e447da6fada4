/*
 * Validates and stamps scheduled-event records before they are inserted, updated or deleted, and
 * keeps linked events in step. Unless the session marks an agenda sync, insert and update run the
 * same chain: checkAccess against the launching user (on insert, the parent's launcher),
 * verificaEtapaProjeto, verificaUsuarioInativo, and then verificaInformacoesVinculadas, which
 * copies shared fields between a recurrence parent and its children through
 * atualizaInformacoesVinculadas. Insert also rejects near-duplicate events with a native count
 * query. The session flag AJUSTANDO_CAMPOS_VINCULADOS is true only while a linked entity is being
 * saved, so nested runs of the propagation return at once.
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
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

public class EventoAgendadoListener extends PersistenceEventAdapter {

	/**
	 * Session property name; when it is true, insert and update skip every validation and
	 * propagation, and insert only stamps DHLCTO and CODUSULANCADOR.
	 */
	public static final String SYNC_AGENDA_CLIENT = "sync.agenda.eventos";

	/**
	 * Fields that stay specific to each event of a recurrence: atualizaInformacoesVinculadas
	 * copies every other EventoAgendado field from source to target, so a field not listed here,
	 * such as LOCALEVENTO, is overwritten on linked events.
	 */
	private static final Collection<String> camposNaoVinculados;

	private static final String AJUSTANDO_CAMPOS_VINCULADOS = "AJUSTANDO_CAMPOS_VINCULADOS";

	/**
	 * Columns compared by the duplicate check in beforeInsert; a column whose value is null on the
	 * new event is left out of the WHERE clause.
	 */
	private static final String[] MONITORED_FIELDS = { "DESCRABREV", "DESCRLONGA", "CANCELADO", "DHINICIO", "DHFINAL", "DIATODO", "ICALEXP", "LOCALEVENTO" };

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
		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		final BigDecimal codUsuLogado = JapeSession.getRequiredPropertyAsBigDecimal("usuario_logado");
		final BigDecimal codUsuEve = eventoVO.asBigDecimal("CODUSU");

		if (!JapeSession.getPropertyAsBoolean(SYNC_AGENDA_CLIENT, Boolean.FALSE)) {
			// A recurrence child may only be created by someone who passes checkAccess against the
			// parent's launcher; when the logged user owns the agenda, the error names that
			// launcher instead of giving the generic message.
			if ( eventoVO.asBigDecimal("NUEVENTOPAI") != null ) {
				PersistentLocalEntity eventoPaiEntity = dwfEntityFacade.findEntityByPrimaryKey("EventoAgendado", eventoVO.asBigDecimal("NUEVENTOPAI"));
				DynamicVO eventoPaiVO = (DynamicVO) eventoPaiEntity.getValueObject();
				BigDecimal codUsuLancadorPai = eventoPaiVO.asBigDecimal("CODUSULANCADOR");

				if (!this.checkAccess(codUsuLogado, codUsuLancadorPai)) {
					if (codUsuLogado.intValue() == codUsuEve.intValue()) {
						DynamicVO usuarioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", codUsuLancadorPai);
						throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02021",	new IllegalStateException(
								"Este evento pertence a uma recorrência que foi lançada por <b>" + usuarioVO.asString("NOMEUSU") + "</b> e você não possui permissão para alterá-la."));
					}

					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02020", new IllegalStateException(
							"Você não possui permissões para criar/alterar eventos dessa agenda."));
				}
			}

			/* Inicio - Verifica se evento já existe */
			final NativeSql queEventoJaExiste = new NativeSql(event.getJdbcWrapper());

			// Counts non-cancelled events of the same owner whose monitored columns equal the new
			// values; the matching clauses are appended below, one per non-null value.
			queEventoJaExiste.appendSql(" SELECT COUNT(1) ");
			queEventoJaExiste.appendSql(" FROM ");
			queEventoJaExiste.appendSql(" \tTCSEAG EAG ");
			queEventoJaExiste.appendSql(" WHERE ");
			queEventoJaExiste.appendSql(" \tEAG.CANCELADO <> 'S' ");
			queEventoJaExiste.appendSql(" \tAND EAG.CODUSU = :CODUSU ");

			queEventoJaExiste.setNamedParameter("CODUSU", eventoVO.asBigDecimal("CODUSU"));

			for (final String fieldName : MONITORED_FIELDS ) {
				final Object value = eventoVO.getProperty(fieldName);

				if (value != null) {
					// Under dialect 1 the four text columns are compared through SUBSTRING of
					// their first 4000 characters; other columns and other dialects use plain
					// equality.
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

				// The insert fails only when more than one matching row is counted: with
				// DESCRABREV and DHINICIO set, a count of 1 passes and a count of 2 raises
				// CORE_E02022.
				if (qtdRepeticao > 1) {
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02022", new IllegalStateException(
							"Você está tentando inserir um evento que já existe " + qtdRepeticao + " vezes em sua agenda."));
				}
			}
			/* Final - Verifica se evento já existe */

			this.verificaEtapaProjeto(eventoVO);

			this.verificaUsuarioInativo(eventoVO);
			
			this.verificaInformacoesVinculadas(event);
		}
		
		// Runs even during an agenda sync, so every inserted event gets a launch timestamp; an
		// existing CODUSULANCADOR is kept, otherwise the logged user becomes the launcher.
		eventoVO.setProperty("DHLCTO", new Timestamp(System.currentTimeMillis()));
		
		if ((eventoVO.getProperty("CODUSULANCADOR") == null)) {
			eventoVO.setProperty("CODUSULANCADOR", JapeSession.getRequiredPropertyAsBigDecimal("usuario_logado"));
		}
	}

	/**
	 * An event tied to a project (NUFAP set) must also carry the stage NUMETAPA; with NUFAP null
	 * nothing is checked.
	 */
	private void verificaEtapaProjeto(DynamicVO eventoVO) throws Exception {
		BigDecimal nuFap = eventoVO.asBigDecimal("NUFAP");

		if (nuFap != null) {
			BigDecimal numEtapa = eventoVO.asBigDecimal("NUMETAPA");

			if (numEtapa == null) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02023",
						new IllegalStateException("Evento não foi efetivado pois a etapa do projeto não foi informada."));
			}
		}
	}

	/**
	 * Chooses the direction of propagation from the event: a child (NUEVENTOPAI set) pushes its
	 * values up to the parent, a parent with ICALEXP filled pushes them down to each non-cancelled
	 * child, and an event with neither changes nothing.
	 */
	private void verificaInformacoesVinculadas(PersistenceEvent event) throws Exception {
		
		if(JapeSession.getPropertyAsBoolean(AJUSTANDO_CAMPOS_VINCULADOS, false)) {
			// Ignora novos disparos enquanto estiver ajustando os campos vinculados nas entidades
			return;
		}
		
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		
		DynamicVO eventoVO = (DynamicVO) event.getVo();
		
		BigDecimal nuEventoPai = eventoVO.asBigDecimal("NUEVENTOPAI");
		
		if ( nuEventoPai != null ) {
			PersistentLocalEntity eventoPaiEntity = dwfFacade.findEntityByPrimaryKey("EventoAgendado", new Object[] { nuEventoPai });
			DynamicVO eventoPaiVO = (DynamicVO) eventoPaiEntity.getValueObject();
			atualizaInformacoesVinculadas(eventoVO, eventoPaiVO);
			
			// The flag is raised only around saving the linked entity and lowered in finally, so a
			// nested run for that save returns early and a failed save still leaves the flag
			// false.
			try {
				JapeSession.putProperty(AJUSTANDO_CAMPOS_VINCULADOS, true);
				eventoPaiEntity.setValueObject((EntityVO) eventoPaiVO);
			} finally {
				JapeSession.putProperty(AJUSTANDO_CAMPOS_VINCULADOS, false);
			}
			
		} else if ( eventoVO.asString("ICALEXP") != null ) {
			
			Collection<PersistentLocalEntity> eventosFilhos = dwfFacade.findByDynamicFinder(new FinderWrapper("EventoAgendado", "this.NUEVENTOPAI = ? AND this.CANCELADO = 'N'", new Object[] {
				eventoVO.getProperty("NUEVENTO")
			}));
			
			// Each child is loaded, overwritten and saved separately with its own flag toggle;
			// cancelled children keep their old values.
			for(PersistentLocalEntity eventoFilho : eventosFilhos) {
				DynamicVO eventoFilhoVO = (DynamicVO) eventoFilho.getValueObject();
				
				atualizaInformacoesVinculadas(eventoVO, eventoFilhoVO);
				
				try {
					JapeSession.putProperty(AJUSTANDO_CAMPOS_VINCULADOS, true);
					eventoFilho.setValueObject((EntityVO) eventoFilhoVO);
				} finally {
					JapeSession.putProperty(AJUSTANDO_CAMPOS_VINCULADOS, false);
				}
			}
		}
		
	}
	
	/**
	 * Field names come from the EventoAgendado metadata, so any column is copied unless listed in
	 * camposNaoVinculados; the target VO is only changed here, and the caller saves it.
	 */
	private void atualizaInformacoesVinculadas(DynamicVO sourceVO, DynamicVO voToUpdate) throws Exception {
		Map<String, EntityPropertyDescriptor> fields = EntityFacadeFactory.getDWFFacade().getDAOInstance("EventoAgendado").getSQLProvider().getAllFieldsByName();
		
		for (String propertyName : fields.keySet() ) {
			
			if(!camposNaoVinculados.contains(propertyName)) {
				voToUpdate.setProperty(propertyName, sourceVO.getProperty(propertyName));
			}
		}
	}
	
	/**
	 * Denies only when both codes are present, differ by intValue, and the logged user is not a
	 * services manager for the other user; a null on either side grants access. Example: logged 5,
	 * launcher 7, not a manager gives false; logged 7, launcher 7 gives true.
	 */
	private boolean checkAccess(BigDecimal codUsuLogado, BigDecimal codUsuCtx) throws Exception {
		if ((codUsuCtx != null) && (codUsuLogado != null) && ((codUsuLogado.intValue() != codUsuCtx.intValue()) && !RelacionamentoUsuarioUtils.ehGerenteServicos(codUsuLogado, codUsuCtx))) {
			return false;
		}

		return true;
	}

	@Override
	public void beforeUpdate(final PersistenceEvent event) throws Exception {
		final DynamicVO eventoVO = (DynamicVO) event.getVo();
		
		ModifingFields mf = event.getModifingFields();
		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		final BigDecimal codUsuLogado = JapeSession.getRequiredPropertyAsBigDecimal("usuario_logado");
		final BigDecimal codUsuEve = eventoVO.asBigDecimal("CODUSU");
		final BigDecimal codUsuLancador = eventoVO.asBigDecimal("CODUSULANCADOR");

		if (!JapeSession.getPropertyAsBoolean(SYNC_AGENDA_CLIENT, Boolean.FALSE)) {
			// A cancelled event can only be updated by a change that touches CANCELADO itself; any
			// other edit asks the user to reload.
			if ("S".equals(eventoVO.asString("CANCELADO")) && !mf.isModifing("CANCELADO") ) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02024", new IllegalStateException("Não é possível alterar este evento, ele foi cancelado. Clique no botão <b>Recarregar</b> e tente novamente."));
			}

			// The access check is bypassed when IDOFFICE is among the modified fields, so that
			// field can be written whoever launched the event.
			if (!this.checkAccess(codUsuLogado, codUsuLancador) && !mf.isModifing("IDOFFICE")) {
				if (codUsuLogado.intValue() == codUsuEve.intValue()) {
					DynamicVO usuarioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", codUsuLancador);
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02026",
							new IllegalStateException("Este evento foi lançado por <b>" + usuarioVO.asString("NOMEUSU") + "</b> e você não possui permissão para alterá-lo."));
				}

				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02025",
						new IllegalStateException("Você não possui permissões para criar/alterar eventos dessa agenda."));
			}

			this.verificaEtapaProjeto(eventoVO);

			// An update changing nothing but CANCELADO skips the inactive-user check, so an event
			// of a user whose access has expired can still be cancelled.
			boolean onlyModifingCancelado = mf.size() == 1 && mf.isModifing("CANCELADO");
			
			if (!onlyModifingCancelado)
				this.verificaUsuarioInativo((DynamicVO) event.getVo());

			this.verificaInformacoesVinculadas(event);
		}
	}

	/**
	 * Removes every event whose NUEVENTOPAI is this event, cancelled or not; unlike insert and
	 * update, this also runs during agenda syncs.
	 */
	public void beforeDelete(final PersistenceEvent event) throws Exception {
		final DynamicVO eventoVO = (DynamicVO) event.getVo();
		EntityFacadeFactory.getDWFFacade().removeByCriteria(new FinderWrapper("EventoAgendado", "this.NUEVENTOPAI = ?", new Object[] {
				eventoVO.asBigDecimal("NUEVENTO")
		}));
	}

	/**
	 * Requires CODUSU and rejects a user whose DTLIMACESSO is already past; a null limit means no
	 * expiry, and the error shows the limit as dd/MM/yyyy.
	 */
	private void verificaUsuarioInativo(DynamicVO vo) throws Exception {
		BigDecimal codUsu = vo.asBigDecimal("CODUSU");

		if (codUsu == null) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02027", new IllegalStateException("Usuário é um campo obrigatório"));
		}

		DynamicVO usuarioVo = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Usuario", new Object[] {
				codUsu
		});

		Timestamp limiteAcesso = usuarioVo.asTimestamp("DTLIMACESSO");

		if ((limiteAcesso != null) && (System.currentTimeMillis() > limiteAcesso.getTime())) {
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02028",
					new IllegalStateException(String.format("O usuário \"%s\" está inativo desde %s.", usuarioVo.asString("NOMEUSU"), sdf.format(limiteAcesso)) ));
		}
	}

}
