/*
 * Registro implementation for a row in a native screen's shadow table, named from the entity's
 * main table plus "_TNF". Values passed to setCampo accumulate in a map. The Condition given at
 * construction selects the target row for the existence check, the save and the delete. save picks
 * update or insert through hasRegistroCadastrado and lets ShadowTableUtil.buildQuerySave build the
 * statement. Each operation opens its own JdbcWrapper from the DWF facade and closes it in a
 * finally block.
 */
package br.com.meldaria.modelcore.flow.utils;

import br.com.meldaria.extensions.actionbutton.Registro;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.ShadowTableUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

/***
 * <p>
 * Classe que representa um registro na tabela sombra referente a Tela Nativa.
 * <p/>
 */
public class TelaNativaRecord implements Registro {

	/**
	 * Taken when the record is constructed, and used to open a new JdbcWrapper for each query.
	 */
	private EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

	private Map<String, Object> values = new HashMap<>();

	/**
	 * Kept by reference, so conditions a caller adds after construction apply to later existence
	 * checks, saves and deletes.
	 */
	private ShadowTableUtil.Condition filter;

	private EntityDAO dao;

	private String tableName;

	public TelaNativaRecord(String entityName, ShadowTableUtil.Condition filter) throws Exception {
		this.filter = filter;
		this.dao = DataDictionaryUtils.getDao( entityName, dwfFacade );
		this.tableName = new StringBuilder().append( dao.getEntity().getEntityObject( dao.getEntity().getMainObject() ).getTable() )
				.append( "_" ).append( "TNF" ).toString();
	}

	@Override
	public void save() {
		JdbcWrapper jdbc = null;
		NativeSql querySave = null;

		try {
			jdbc = dwfFacade.getJdbcWrapper();

			// A row matching the filter makes the statement an update; otherwise it is an insert.
			// The check runs in its own session, separate from jdbc.
			boolean isUpdate = hasRegistroCadastrado();
			/*
			 * Cria query de insert / update.
			 */
			querySave = ShadowTableUtil.buildQuerySave( jdbc, tableName, dao, isUpdate, values, filter );
			querySave.executeUpdate();
		} catch (Exception e) {
			// Any failure is wrapped in an IllegalStateException with the original as its cause,
			// so callers receive an unchecked exception.
			IllegalStateException ile = (IllegalStateException) SKError.registry( TSLevel.ERROR, "CORE_E06728",
					new IllegalStateException( "Erro ao tentar salvar registro na " + tableName ) );
			ile.initCause( e );
			throw ile;
		} finally {
			NativeSql.releaseResources( querySave );
			JdbcWrapper.closeSession( jdbc );
		}

	}

	/**
	 * True when at least one row matches the filter, false on zero rows. Unlike save and remove,
	 * failures propagate unwrapped.
	 */
	public boolean hasRegistroCadastrado() throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql queryBusca = null;

		try {
			jdbc = dwfFacade.getJdbcWrapper();
			/*
			 * Busca o registro
			 */
			queryBusca = new NativeSql( jdbc );
			queryBusca.appendSql( "SELECT 1" ).appendSql( " FROM " ).appendSql( tableName );
			filter.apply( queryBusca );
			ResultSet rs = queryBusca.executeQuery();
			return rs.next();
		} finally {
			NativeSql.releaseResources( queryBusca );
			JdbcWrapper.closeSession( jdbc );
		}
	}

	@Override
	public void remove() {
		JdbcWrapper jdbc = null;
		NativeSql queryRemove = null;

		try {
			jdbc = dwfFacade.getJdbcWrapper();

			queryRemove = new NativeSql( jdbc );

			// Deletes every row that matches the filter.
			queryRemove.appendSql( "DELETE FROM" ).appendSql( " " ).appendSql( tableName );
			filter.apply( queryRemove );

			queryRemove.executeUpdate();
		} catch (Exception e) {
			IllegalStateException ile = (IllegalStateException) SKError.registry( TSLevel.ERROR, "CORE_E06729",
					new IllegalStateException( "Erro ao tentar remover registro na " + tableName ) );
			ile.initCause( e );
			throw ile;
		} finally {
			NativeSql.releaseResources( queryRemove );
			JdbcWrapper.closeSession( jdbc );
		}
	}

	@Override
	public void setCampo(String nomeCampo, Object valor) throws Exception {
		if (valor != null) {
			// String values for properties the DAO knows are converted to the field's type; null
			// and other non-array values are stored as given.
			if (valor instanceof String && dao.containsProperty( nomeCampo )) {
				valor = dao.getFieldTypedValue( (String) valor, nomeCampo );
			} else if (valor.getClass().isArray()) {
				// An array value is read as a char[] and stored as a String.
				valor = new String( (char[]) valor );
			}
		}
		values.put( nomeCampo, valor );
	}

	@Override
	public Object getCampo(String nome) {
		return values.get( nome );
	}

}
