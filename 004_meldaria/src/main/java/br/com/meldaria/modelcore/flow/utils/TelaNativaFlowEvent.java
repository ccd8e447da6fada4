/*
 * Static persistence-event hooks that link records of a native screen entity to a shadow table,
 * keyed by process instance, hashcode, scope and task ids read from a values map. The
 * before-insert, before-update and before-delete hooks always check the task situation from the
 * map, whatever the entity. The remaining persistence work runs only in flow mode, when the event
 * entity matches the map's entityName. In that mode buildRegistroTNF produces a Registro whose
 * shadow row is saved after insert, removed after delete, or saved before an update that changes
 * the key. beforeFind rewrites the finder's where clause and arguments so that only rows with a
 * matching shadow entry are returned.
 */
package br.com.meldaria.modelcore.flow.utils;

import br.com.meldaria.extensions.actionbutton.Registro;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.metadata.EntityKeyMember;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.ShadowTableUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.BusinessException;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

public class TelaNativaFlowEvent {			
	
	// Chaves do mapa de valores recebido nos eventos
	private static final String SITUACAO_TAREFA = "situacao";
	private static final String IDINST_PRN = "idInstprn";
	private static final String HASHCODE = "hashcode";
	private static final String ID_TAREFA = "idTarefa";
	private static final String ID_INST_TAREFA = "idInstTarefa";
	private static final String POLITICA_REENTRANCIA = "politicaReentrancia";
	private static final String ESCOPO = "escopo";
	private static final String CARDINALIDADE = "cardinalidade"; 	
	private static final String ENTITY_NAME = "entityName"; // Nome da Tela Nativa
	
	/***
	 * Disparado ao salvar um registro na entidade através de uma instância de tarefa.
	 * Com cardinalidade 1, bloqueia a inserção se já existir registro.
	 *
	 */
	public static void beforeInsert(PersistenceEvent event, Map<String, Object> values) throws Exception {
		// A missing, empty or unrecognised situacao resolves to MY_TASKS through
		// SituacaoTarefa.fromString, and that value passes validation.
		SituacaoTarefa situacao = SituacaoTarefa.fromString( StringUtils.getEmptyAsNull( values.get( SITUACAO_TAREFA ) ) );

		// PRE_VIEW is rejected here explicitly because validaSituacaoTarefa lets it pass;
		// beforeUpdate and beforeDelete do not add this check.
		if (situacao.equals( SituacaoTarefa.PRE_VIEW )) {
			// The exception returned by SKError.registry under the error code is cast back and
			// thrown.
			throw (BusinessException) SKError.registry( TSLevel.ERROR, "CORE_E06465",
					new BusinessException( i18n( "naoInserirPreview" ) ) );
		}
		validaSituacaoTarefa( situacao );

		// Cardinality is compared with the String "1". The uniqueness check runs only in flow
		// mode, and only when the map holds exactly that string.
		if (modoFlow( event, values ) && "1".equals( values.get( CARDINALIDADE ) )) {
			// With filtraPks false the filter holds no key fields. hasRegistroCadastrado therefore
			// finds any shadow row for this instance, hashcode, scope and, depending on
			// visibility, task, and one such row blocks the insert.
			TelaNativaRecord registro = (TelaNativaRecord) buildRegistroTNF( event, values, false );
			if (registro != null) {
				if (registro.hasRegistroCadastrado()) {
					throw (BusinessException) SKError.registry( TSLevel.ERROR, "CORE_E06466",
							new BusinessException( i18n( "bloquearInsercaoDeRegistroTela" ) ) );
				}
			}
		}
	}

	/***
	 * Disparado ao salvar um registro na entidade através de uma instância de
	 * tarefa. Grava o registro associado na tabela sombra da tela.
	 *
	 */
	public static void afterInsert(PersistenceEvent event, Map<String, Object> values) throws Exception {
												
		// Writes the shadow row after the entity insert. filtraPks is true, so the new record's
		// key is both stored and used by save to choose between insert and update.
		if (modoFlow( event, values )) {
			Registro r = buildRegistroTNF( event, values, true );
			if (r != null) {
				r.save();
			}
		}
	}

	/**
	 * 
	 * Disparado ao excluir um registro na entidade através de uma instância de
	 * tarefa.
	 * 
	 */
	public static void beforeDelete(PersistenceEvent event, Map<String, Object> values) throws Exception {
		// Only the task situation is checked before deleting; unlike beforeInsert, PRE_VIEW
		// passes.
		validaSituacaoTarefa( SituacaoTarefa.fromString( StringUtils.getEmptyAsNull( values.get( SITUACAO_TAREFA ) ) ) );
	}

	/**
	 * 
	 * Disparado ao excluir um registro na entidade através de uma instância de
	 * tarefa. Remove o registro associado na tabela sombra da tela nativa.
	 *
	 * Removendo o registro através da condição: TNF_IDINSTPRN | TNF_HASHCODE |
	 * TNF_ESCOPO | TNF_IDTAREFA ou TNF_IDINSTTAR | PK
	 *
	 */
	public static void afterDelete(PersistenceEvent event, Map<String, Object> values) throws Exception {										
		// Key fields join the filter, so only the shadow row tied to the deleted record is
		// removed.
		if (modoFlow( event, values )) {							
			Registro r = buildRegistroTNF(event, values, true);			
			if(r != null) {
				r.remove();
			}
		}
	}

	/**
	 * Disparado ao salvar um registro na entidade através de uma instância de
	 * tarefa.
	 *
	 * Se a chave primária foi alterada, grava o registro associado na tabela
	 * sombra da tela nativa.
	 * 
	 */
	public static void beforeUpdate(PersistenceEvent event, Map<String, Object> values) throws Exception {

		SituacaoTarefa situacao = SituacaoTarefa.fromString( StringUtils.getEmptyAsNull( values.get( SITUACAO_TAREFA ) ) );
		validaSituacaoTarefa( situacao );

		// Runs only when a key member is being modified. The record is built with filtraPks false,
		// so its values and filter carry only the TNF columns, with no key fields.
		if (modoFlow( event, values ) && isDiffPks( event )) {
			Registro r = buildRegistroTNF( event, values, false );
			if (r != null) {
				r.save();
			}
		}
	}


	/**
	 * Returns null when values has no entityName or when that entity has no primary key fields;
	 * every caller skips persistence on null.
	 */
	public static Registro buildRegistroTNF(PersistenceEvent event, Map<String, Object> values, boolean filtraPks) throws Exception {
		String nomeInstancia = StringUtils.getEmptyAsNull( values.get( ENTITY_NAME ) );
		if (nomeInstancia == null) {
			return null;
		}

		Collection<String> pkFields = getPksIntancia( nomeInstancia );

		if (pkFields.size() == 0) {
			return null;
		}

		
		// Empty strings become null and numeric values pass through BigDecimalUtil, so an absent
		// map key leaves the matching column null.
		BigDecimal idInstprn = BigDecimalUtil.getBigDecimal( values.get( IDINST_PRN ) );
		String hashcode = StringUtils.getEmptyAsNull( values.get( HASHCODE ) );

		String idTarefa = StringUtils.getEmptyAsNull( values.get( ID_TAREFA ) );
		BigDecimal idInstTarefa = BigDecimalUtil.getBigDecimal( values.get( ID_INST_TAREFA ) );

		String politicaReentrancia = StringUtils.getEmptyAsNull( values.get( POLITICA_REENTRANCIA ) );
		String escopo = StringUtils.getEmptyAsNull( values.get( ESCOPO ) );
		
		ShadowTableUtil.Condition filter = new ShadowTableUtil.Condition();

		filter.addParam( "TNF_IDINSTPRN", idInstprn );
		filter.addParam( "TNF_HASHCODE", hashcode );
		filter.addParam( "TNF_ESCOPO", escopo );
		// Visibility picks the extra task column. TASK adds TNF_IDTAREFA and INSTANCE_TASK adds
		// TNF_IDINSTTAR. Any other value adds neither, leaving the filter at instance, hashcode
		// and scope.
		ShadowTableUtil.RecordVisibility visibility = TelaNativaFlowUtil.getNivelDeVisibilidade( politicaReentrancia, escopo );
		
			
			switch (visibility) {
				case TASK :
					filter.addParam( "TNF_IDTAREFA", idTarefa );
					break;
				case INSTANCE_TASK :
					filter.addParam( "TNF_IDINSTTAR", idInstTarefa );
					break;
				default :
					break;
			}
		

		// The filter is handed over before the key conditions are added below. TelaNativaRecord
		// keeps the Condition reference it receives, so later addParam calls still shape its
		// queries.
		Registro r = TelaNativaFlowUtil.buildTelaNativaRecord( nomeInstancia, filter );

		// All five TNF columns are written on every record, including the task column that the
		// visibility rule did not filter on.
		r.setCampo( "TNF_IDINSTPRN", idInstprn );
		r.setCampo( "TNF_HASHCODE", hashcode );
		r.setCampo( "TNF_IDTAREFA", idTarefa );
		r.setCampo( "TNF_IDINSTTAR", idInstTarefa );
		r.setCampo( "TNF_ESCOPO", escopo );
			

		// Without filtraPks the record carries no key values and the filter no key conditions.
		if (!filtraPks) {
			return r;
		}

		// With an event, key values come from the event VO. For event type 4 the filter matches on
		// the old VO's key while the new key is written, so a changed key still finds the existing
		// row.
		if (event != null) {
			DynamicVO vo = (DynamicVO) event.getVo();
			for (String fieldName : pkFields) {
				r.setCampo( fieldName, vo.getProperty( fieldName ) );
				// No evento do tipo 4 o filtro usa a chave do VO anterior
				filter.addParam( fieldName,  (event.getType() == 4 ? ((DynamicVO) event.getOldVO()) : vo).getProperty( fieldName ) );
			}
		} else {
						
			// Without an event, key values are read from values under the same field names as the
			// entity's key.
			for (String fieldName : pkFields) {
				r.setCampo( fieldName, values.get( fieldName ) );
				filter.addParam( fieldName, values.get( fieldName ) );
			}
		}

		return r;
	}



	/**
	 * Collects the field names of the entity's primary key descriptors in descriptor order; an
	 * empty result makes buildRegistroTNF return null.
	 */
	private static Collection<String> getPksIntancia(String nomeInstancia) throws Exception {
		EntityDAO dao = DataDictionaryUtils.getDao( nomeInstancia, EntityFacadeFactory.getDWFFacade() );
		EntityPropertyDescriptor[] entityProperty = dao.getSQLProvider().getPkObjectUID().getFieldDescriptors();
		Collection<String> pkFields = new ArrayList<>();
		for (int i = 0; i < entityProperty.length; i++) {
			pkFields.add( entityProperty[i].getField().getName() );
		}
		return pkFields;
	}

	/**
	 * 
	 * Alterar o SQL montado para o select das tabela de tarefa.
	 * 
	 */
	public static void beforeFind(FinderWrapper finder, Map<String, Object> values) throws Exception {
		SituacaoTarefa situacao = SituacaoTarefa.fromString( StringUtils.getEmptyAsNull( values.get( SITUACAO_TAREFA ) ) );

		// For PRE_VIEW the where clause is replaced by an always-false condition, discarding any
		// existing where; the finder arguments are left unchanged.
		if (situacao.equals( SituacaoTarefa.PRE_VIEW )) {
			/*
			 * Retorna um resultSet vazio
			 */
			finder.setWhere( " 1 <> 1 " );
		} else {

			// Existing finder arguments are copied first, so the placeholders appended below
			// follow them in the same order as the SQL, where the existing where clause comes
			// first.
			Collection<Object> params = finder.getValues() != null ? new ArrayList<>( Arrays.asList( finder.getValues() ) ) : new ArrayList<>();
			StringBuffer where = new StringBuffer();

			// O filtro informado só se aplica sem entidade ou quando a busca é na própria entidade da tela
			String entityName = StringUtils.getEmptyAsNull( values.get( ENTITY_NAME ) );
			// True only when the finder searches the screen's own entity; a null entityName makes
			// it false.
			boolean ehGerenciaFlow = finder.getEntity().equals( entityName );
			// The filtro value is appended as given, in parentheses, and adds no arguments.
			if (entityName == null || ehGerenciaFlow) {
				String filtro = StringUtils.getEmptyAsNull( values.get( "filtro" ) );
				if (filtro != null) {
					where.append( "(" ).append( filtro ).append( ")" );
				}
			}

			// Dados informados na instancia da tarefa
			if (ehGerenciaFlow) {
				if (where.length() > 0) {
					where.append( " AND " );
				}

				BigDecimal idInstprn = BigDecimalUtil.getBigDecimal( values.get( IDINST_PRN ) );
				String hashcode = StringUtils.getEmptyAsNull( values.get( HASHCODE ) );

				String idTarefa = StringUtils.getEmptyAsNull( values.get( ID_TAREFA ) );
				BigDecimal idInstTarefa = BigDecimalUtil.getBigDecimal( values.get( ID_INST_TAREFA ) );

				String politicaReentrancia = StringUtils.getEmptyAsNull( values.get( POLITICA_REENTRANCIA ) );
				String escopo = StringUtils.getEmptyAsNull( values.get( ESCOPO ) );

				// The shadow table is the entity's main table name plus "_TNF"; main table ABC
				// gives ABC_TNF.
				EntityDAO dao = DataDictionaryUtils.getDao( entityName, EntityFacadeFactory.getDWFFacade() );
				String tableName = new StringBuilder()
						.append( dao.getEntity().getEntityObject( dao.getEntity().getMainObject() ).getTable() )
						.append( "_" )
						.append( "TNF" )
						.toString();

				where.append( " ( EXISTS ( SELECT 1 FROM " ).append( tableName ).append( " WHERE " );
				// The process instance id is preferred. Only when it is absent does the hashcode,
				// which may be null, become the correlation value.
				if (idInstprn != null) {
					where.append( tableName ).append( ".TNF_IDINSTPRN" ).append( "  = ? " );
					params.add( idInstprn );
				} else {
					where.append( tableName ).append( ".TNF_HASHCODE" ).append( "  = ? " );
					params.add( hashcode );
				}

				where.append( " AND " ).append( tableName ).append( ".TNF_ESCOPO" ).append( " = ? " );
				params.add( escopo );
				ShadowTableUtil.RecordVisibility visibility = TelaNativaFlowUtil.getNivelDeVisibilidade( politicaReentrancia, escopo );
				
					switch (visibility) {
						case INSTANCE_TASK :
							where.append( " AND " ).append( tableName ).append( ".TNF_IDINSTTAR" ).append( " = ? " );
							params.add( idInstTarefa );
							break;
						case TASK :
							where.append( " AND " ).append( tableName ).append( ".TNF_IDTAREFA" ).append( " = ? " );
							params.add( idTarefa );
							break;
						default :
							break;
					}
				

				// Each entity key field ties the shadow row to the outer row through this., for
				// example AND ABC_TNF.CODX = this.CODX.
				Collection<EntityKeyMember> keys = dao.getEntity().getEntityKey().getMembers();
				for (EntityKeyMember member : keys) {
					where.append( " AND " ).append( tableName ).append( "." ).append( member.getFieldName() )
							.append( " = this." ).append( member.getFieldName() );
				}

				where.append( " )) " );
			}

			// New conditions are ANDed after any existing where, for example: <existing> AND
			// (filtro) AND ( EXISTS ( SELECT 1 FROM ABC_TNF WHERE ABC_TNF.TNF_IDINSTPRN = ? AND
			// ABC_TNF.TNF_ESCOPO = ? AND ABC_TNF.TNF_IDTAREFA = ? AND ABC_TNF.CODX = this.CODX )).
			StringBuffer whereFinder = finder.getWhere() != null ? new StringBuffer( finder.getWhere() ) : new StringBuffer();
			if (where.length() > 0) {
				if (whereFinder.length() > 0) {
					whereFinder.append( " AND " );
				}
				whereFinder.append( where );
			}

			finder.setWhere( whereFinder.toString() );
			// The arguments are replaced with the combined list, whose order matches the
			// placeholders.
			finder.setFinderArguments( params.toArray() );
		}
	}

	/**
	 * UNASSIGNED, FINISHED and CANCELED each throw a registered BusinessException; MY_TASKS,
	 * PRE_VIEW and MY_TASKS_UNASSIGNED pass.
	 */
	private static void validaSituacaoTarefa(SituacaoTarefa situacao) throws BusinessException {
		switch (situacao) {
			case UNASSIGNED :
				throw (BusinessException) SKError.registry( TSLevel.ERROR, "CORE_E06467",
						new BusinessException( i18n( "alterarTarefaQuandoUsuarioCandidato" ) ) );
			case FINISHED :
				throw (BusinessException) SKError.registry( TSLevel.ERROR, "CORE_E06468",
						new BusinessException( i18n( "alterarRegistroTarefaConcluida" ) ) );
			case CANCELED :
				throw (BusinessException) SKError.registry( TSLevel.ERROR, "CORE_E06469",
						new BusinessException( i18n( "alterarRegistroTarefaCancelada" ) ) );
			case MY_TASKS :
			default :
				break;
		}
	}

	/**
	 * True as soon as any entity key member is among the fields being modified; an entity key with
	 * no members gives false.
	 */
	private static boolean isDiffPks(PersistenceEvent event) {
		ModifingFields modifingFields = event.getModifingFields();

		for (EntityKeyMember member : event.getEntity().getEntityKey().getMembers()) {
			String fieldName = member.getFieldName();
			if (modifingFields.isModifing( fieldName )) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Flow mode holds only when the event entity's name equals the entityName value; a missing
	 * value gives false.
	 */
	private static boolean modoFlow(PersistenceEvent event, Map<String, Object> values) {
		return event.getEntity().getName().equals( values.get( ENTITY_NAME ) );
	}

	private static String i18n(String key) {
		return i18n( key, (Object[]) null );
	}

	/**
	 * Resolves keys against TelaNativaFlowEvent.class, not against the class used by
	 * CredenciaisProcessoI18n.
	 */
	private static String i18n(String key, Object... params) {
		return I18nServerSideBundle.getString( key, TelaNativaFlowEvent.class, params );
	}
}
