/*
 * Keeps per-user "recent" and "favorite" marks on records of any entity, stored as rows of
 * EntidadesRecentesFavoritas keyed by user code, entity name and the record's primary key
 * flattened to text. Writes go through updateEntidadeRecenteFavorita and
 * removeEntidadeRecenteFavorita, which queue background tasks on AsyncAction and only print
 * failures. Reads use a dynamic finder filtered by user and entity and ordered by last access.
 * buildKey and buildPrimaryKeyFromString convert keys to and from the colon-joined text, so both
 * must keep the same date format.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.metadata.EntityKey;
import br.com.meldaria.jape.metadata.EntityKeyMember;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.AsyncAction;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.FinderException;

public class EntidadesRecentesFavoritasHelper {
	/**
	 * Matches the text buildKey writes for a Timestamp ("dd/MM/yyyy H:mm:ss"). The hour allows one
	 * or two digits because the format uses H.
	 */
	private static Pattern PATTERN_DATETIME = Pattern.compile("\\d{2}\\/\\d{2}\\/\\d{4} \\d{1,2}:\\d{2}:\\d{2}", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	public static void updateEntidadeRecente(final String entityName, final EntityPrimaryKey primaryKey, final BigDecimal codUsu) throws Exception {
		updateEntidadeRecenteFavorita(entityName, primaryKey, codUsu, null);
	}

	public static void updateEntidadeFavorita(final String entityName, final EntityPrimaryKey primaryKey, final BigDecimal codUsu, final Boolean favorito) throws Exception {
		updateEntidadeRecenteFavorita(entityName, primaryKey, codUsu, favorito);
	}

	/**
	 * A null favorito means "record an access" and only stamps DHULTIMOACESSO. A non-null value
	 * only sets FAVORITO to "S" or "N" and leaves the last access as it was. The work runs later
	 * on the task queue, so the caller returns before the row is written and never sees an error.
	 */
	private static void updateEntidadeRecenteFavorita(final String entityName, final EntityPrimaryKey primaryKey, final BigDecimal codUsu, final Boolean favorito) throws Exception {
		AsyncAction.AsyncTask task = new AsyncAction.AsyncTask("UpdateEntidadeRecenteFavorita", true, true);
		task.setTaskBody(new Runnable() {

			@Override
			public void run() {
				try {
					EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
					PersistentLocalEntity entity = getEntidadeRecenteFavorita(dwfFacade, entityName, primaryKey, codUsu);
					DynamicVO vo;
					// An existing row is reused so its other flag is kept. Otherwise a new row is
					// started from the entity's default value object and filled with the three key
					// columns.
					if (entity != null) {
						vo = (DynamicVO) entity.getValueObject();
					} else {
						vo = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("EntidadesRecentesFavoritas");
						vo.setProperty("CODUSU", codUsu);
						vo.setProperty("NOMEINSTANCIA", entityName);
						vo.setProperty("PKREGISTRO", buildKey(primaryKey));
					}
					if (favorito != null) {
						vo.setProperty("FAVORITO", favorito ? "S" : "N");
					} else {
						vo.setProperty("DHULTIMOACESSO", TimeUtils.getNow());
					}
					if (entity != null) {
						entity.setValueObject((EntityVO) vo);
					} else {
						dwfFacade.createEntity("EntidadesRecentesFavoritas", (EntityVO) vo);
					}
				} catch (Exception e) {
					System.out.println("Não foi possível fazer update de uma entidade recente: " + primaryKey.toString() + ", codUsu: " + codUsu + ", entidade: " + entityName);
					e.printStackTrace();
				}
			}
		});
		AsyncAction.addTask(task);
	}

	/**
	 * Queues deletion of the user's row for this record. A missing row is simply ignored.
	 */
	public static void removeEntidadeRecenteFavorita(final String entityName, final EntityPrimaryKey primaryKey, final BigDecimal codUsu) throws Exception {
		AsyncAction.AsyncTask task = new AsyncAction.AsyncTask("RemoveEntidadeRecente", true, true);
		task.setTaskBody(new Runnable() {

			@Override
			public void run() {
				try {
					EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
					PersistentLocalEntity entity = getEntidadeRecenteFavorita(dwfFacade, entityName, primaryKey, codUsu);
					if (entity != null) {
						entity.remove();
					}
				} catch (Exception e) {
					System.out.println("Não foi possível fazer update de uma entidade recente: " + primaryKey.toString() + ", codUsu: " + codUsu + ", entidade: " + entityName);
					e.printStackTrace();
				}
			}
		});
		AsyncAction.addTask(task);
	}

	/**
	 * Looks the row up by its composite key: user, entity name and the text form of the record
	 * key. A FinderException is taken to mean "no such row" and becomes null.
	 */
	private static PersistentLocalEntity getEntidadeRecenteFavorita(EntityFacade dwfFacade, String entityName, EntityPrimaryKey primaryKey, BigDecimal codUsu) throws Exception {
		try {
			return dwfFacade.findEntityByPrimaryKey("EntidadesRecentesFavoritas", new Object[] { codUsu, entityName, buildKey(primaryKey) });
		} catch (FinderException ex) { }
		return null;
	}

	/**
	 * Shared query for the recent and favorite lists. Without favorita, only rows with a last
	 * access are returned, so a row that was only ever marked favorite does not count as recent. A
	 * limit of zero or less adds no pagination, so every match is returned and hasMore stays
	 * false.
	 */
	private static EntidadesRecentesFavoritas getEntidadesRecentesFavoritas(EntityFacade dwfFacade, String entityName, EntityPrimaryKey primaryKey, BigDecimal codUsu, String favorita, int limit) throws Exception {
		StringBuilder where = new StringBuilder("this.CODUSU = ? AND this.NOMEINSTANCIA = ?");
		List<Object> values = new ArrayList<Object>();
		values.add(codUsu);
		values.add(entityName);
		if (primaryKey != null) {
			where.append(" AND this.PKREGISTRO = ?");
			values.add(buildKey(primaryKey));
		}
		if (favorita != null) {
			where.append(" AND this.FAVORITO = ?");
			values.add(favorita);
		} else {
			where.append(" AND this.DHULTIMOACESSO IS NOT NULL");
		}

		FinderWrapper finder = new FinderWrapper("EntidadesRecentesFavoritas", where.toString(), values.toArray());
		finder.setOrderBy("DHULTIMOACESSO DESC");
		if (limit > 0) {
			FinderWrapper.Pagination pagination = new FinderWrapper.Pagination();
			pagination.setPageSize(limit);
			finder.setPagination(pagination);
		}
		EntidadesRecentesFavoritas result = new EntidadesRecentesFavoritas();
		result.entities = dwfFacade.findByDynamicFinder(finder);
		result.hasMore = (finder.getPagination() != null ? finder.getPagination().hasMore() : false);

		return result;
	}

	public static EntidadesRecentesFavoritas getEntidadesRecentes(EntityFacade dwfFacade, String entityName, BigDecimal codUsu, int limit) throws Exception {
		return getEntidadesRecentesFavoritas(dwfFacade, entityName, null, codUsu, null, limit);
	}

	public static EntidadesRecentesFavoritas getEntidadesFavoritas(EntityFacade dwfFacade, String entityName, BigDecimal codUsu, int limit) throws Exception {
		return getEntidadesRecentesFavoritas(dwfFacade, entityName, null, codUsu, "S", limit);
	}

	/**
	 * True only when a row exists and its FAVORITO column reads as true. A missing row gives
	 * false.
	 */
	public static boolean isFavorito(EntityFacade dwfFacade, String entityName, EntityPrimaryKey primaryKey, BigDecimal codUsu) throws Exception {
		PersistentLocalEntity entity = getEntidadeRecenteFavorita(dwfFacade, entityName, primaryKey, codUsu);
		if (entity != null) {
			if (((DynamicVO) entity.getValueObject()).asBoolean("FAVORITO")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reverses buildKey. Date-time texts contain colons, so each one is first swapped for a
	 * placeholder like "{$date_0$}" before splitting on ":". For example, a key written as "7:"
	 * plus a timestamp becomes "7:{$date_0$}", which splits into two parts. The placeholder is
	 * mapped back to its date text and each part is typed by the entity's key member in the same
	 * order.
	 */
	public static EntityPrimaryKey buildPrimaryKeyFromString(EntityDAO entityDao, String pkRegistro) throws Exception {
		StringBuffer pkRegistroBuff = new StringBuffer(pkRegistro);
		Map<String, String> datesMap = null;
		Matcher m = PATTERN_DATETIME.matcher(pkRegistroBuff);
		for (int i = 0; m.find(); i++) {
			if (datesMap == null) 
				datesMap = new HashMap<String, String>();
			String key = "{$date_" + i + "$}";
			String strDate = pkRegistroBuff.substring(m.start(), m.end());
			pkRegistroBuff.replace(m.start(), m.end(), key);
			datesMap.put(key, strDate);
			// the buffer changed length, so the search restarts over the updated text
			m.reset();
		}
		pkRegistro = pkRegistroBuff.toString();
		String[] stringValues = pkRegistro.split(":");
		Object[] typedValues = new Object[ stringValues.length ];
		EntityKey entityKey = entityDao.getEntity().getEntityKey();
		int index = 0;
		for (EntityKeyMember keyMember : entityKey.getMembers()) {
			String value = stringValues[index];
			if (datesMap != null && datesMap.containsKey(value)) {
				value = datesMap.get(value);
			}
			typedValues[index] = entityDao.getFieldTypedValue(value, keyMember.getFieldName());
			index++;
		}
		return EntityPrimaryKey.getInstance(typedValues);
	}

	public static Collection<EntityPrimaryKey> getPksFavoritas(EntityFacade dwfFacade, EntityDAO entityDao, String entityName, BigDecimal codUsu) throws Exception {
		Collection<EntityPrimaryKey> keys = new ArrayList<EntityPrimaryKey>();
		// A limit of 0 turns off pagination, so all of the user's favorites for the entity are
		// loaded.
		EntidadesRecentesFavoritas entities = getEntidadesFavoritas(dwfFacade, entityName, codUsu, 0);
		for (PersistentLocalEntity recentEntity : entities.entities) {
			DynamicVO recentVO = (DynamicVO) recentEntity.getValueObject();
			keys.add(buildPrimaryKeyFromString(entityDao, recentVO.asString("PKREGISTRO")));
		}
		return keys;
	}

	/**
	 * Result of a list query. hasMore comes from the finder's pagination and is false when no
	 * limit was given.
	 */
	public static class EntidadesRecentesFavoritas {
		public Collection<PersistentLocalEntity> entities;
		public boolean hasMore;		
	}

	/**
	 * Joins the key values with ":" in getValues order. Timestamps use the fixed day/month/year
	 * format that PATTERN_DATETIME recognizes, and any other value uses toString. This text is
	 * stored in PKREGISTRO and compared on lookup, so changing the format would stop existing rows
	 * from matching.
	 */
	public static String buildKey(EntityPrimaryKey pk) {
		StringBuilder buf = new StringBuilder();

		SimpleDateFormat sdf = null;

		for (Object value : pk.getValues()) {
			String strValue;

			if (value instanceof Timestamp) {
				if (sdf == null) {
					sdf = new SimpleDateFormat("dd/MM/yyyy H:mm:ss");
				}
				strValue = sdf.format(value);
			} else {
				strValue = value.toString();
			}

			if (buf.length() > 0) {
				buf.append(":");
			}
			buf.append(strValue);
		}

		return buf.toString();
	}
}
