/*
 * Keeps per-user "recent" and "favorite" marks for records of any entity in one
 * EntidadesRecentesFavoritas row. Each row is keyed by user, entity name and a string form of the
 * record's primary key. Writes (touch as recent, set favorite, remove) are queued as AsyncAction
 * tasks, so they run later, and their errors are only printed. Reads run at once on the caller's
 * facade. buildKey turns a key into colon-joined text, and buildPrimaryKeyFromString parses it
 * back, hiding the colons inside timestamps before splitting.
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.FinderException;

public class EntidadesRecentesFavoritasHelper {


	/**
	 * Matches the "dd/MM/yyyy H:mm:ss" text that buildKey writes for Timestamp values. The hour
	 * takes one or two digits because of "H".
	 */
	private static Pattern PATTERN_DATETIME = Pattern.compile("\\d{2}\\/\\d{2}\\/\\d{4} \\d{1,2}:\\d{2}:\\d{2}", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	public static void updateEntidadeRecente(final String entityName, final EntityPrimaryKey primaryKey, final BigDecimal codUsu) throws Exception{
		updateEntidadeRecenteFavorita(entityName, primaryKey, codUsu, null);
	}
	public static void updateEntidadeFavorita(final String entityName, final EntityPrimaryKey primaryKey, final BigDecimal codUsu, final Boolean favorito) throws Exception{
		updateEntidadeRecenteFavorita(entityName, primaryKey, codUsu, favorito);
	}

	/**
	 * Finds the existing row or builds a new one with CODUSU, NOMEINSTANCIA and PKREGISTRO. A null
	 * favorito means a recent access and sets only DHULTIMOACESSO. Otherwise only FAVORITO is set
	 * to "S" or "N", so favoriting does not count as an access. The row is then updated or
	 * created.
	 */
	private static void updateEntidadeRecenteFavorita(final String entityName, final EntityPrimaryKey primaryKey, final BigDecimal codUsu, final Boolean favorito) throws Exception {
		AsyncAction.AsyncTask task = new AsyncAction.AsyncTask("UpdateEntidadeRecenteFavorita", true, true);
		task.setTaskBody(new Runnable() {
			@Override
			public void run() {
				try {
					EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
					PersistentLocalEntity entity = EntidadesRecentesFavoritasHelper.getEntidadeRecenteFavorita(dwfFacade, entityName, primaryKey, codUsu);

					DynamicVO vo;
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
					// Failures surface only on stdout, since the caller has already returned after
					// queueing the task.
					System.out.println("Não foi possível fazer update de uma entidade recente: "+ primaryKey.toString() +", codUsu: "+ codUsu +", entidade: "+ entityName);
					e.printStackTrace();
				}
			}
		});
		AsyncAction.addTask(task);
	}

	/**
	 * Deletes the whole row, so the recent and favorite state go together.
	 */
	public static void removeEntidadeRecenteFavorita(final String entityName, final EntityPrimaryKey primaryKey, final BigDecimal codUsu) throws Exception {
		AsyncAction.AsyncTask task = new AsyncAction.AsyncTask("RemoveEntidadeRecente", true, true);
		task.setTaskBody(new Runnable() {
			@Override
			public void run() {
				try {
					PersistentLocalEntity entity = EntidadesRecentesFavoritasHelper.getEntidadeRecenteFavorita(EntityFacadeFactory.getDWFFacade(), entityName, primaryKey, codUsu);
					if (entity != null) {
						entity.remove();
					}
				} catch (Exception e) {
					System.out.println("Não foi possível fazer update de uma entidade recente: "+ primaryKey.toString() +", codUsu: "+ codUsu +", entidade: "+ entityName);
					e.printStackTrace();
				}
			}
		});
		AsyncAction.addTask(task);
	}

	/**
	 * A FinderException means no row exists and yields null. Other exceptions propagate.
	 */
	private static PersistentLocalEntity getEntidadeRecenteFavorita(EntityFacade dwfFacade,String entityName, EntityPrimaryKey primaryKey, BigDecimal codUsu) throws Exception{
		try{
			return dwfFacade.findEntityByPrimaryKey("EntidadesRecentesFavoritas", new Object[] { codUsu, entityName, buildKey(primaryKey) });
		}catch(FinderException ex){
			return null;
		}
	}

	/**
	 * Parameters are added in the same order as their "?" placeholders. Without favorita the query
	 * means "recent" and requires an access time. Both modes order by DHULTIMOACESSO descending.
	 * limit > 0 adds a page of that size. hasMore is false when there is no limit.
	 */
	private static EntidadesRecentesFavoritas getEntidadesRecentesFavoritas(EntityFacade dwfFacade, String entityName, EntityPrimaryKey primaryKey, BigDecimal codUsu, String favorita, int limit) throws Exception{

		StringBuilder where = new StringBuilder("this.CODUSU = ? AND this.NOMEINSTANCIA = ?");

		List<Object> values = new ArrayList<>();
		values.add(codUsu);
		values.add(entityName);

		if(primaryKey != null){
			where.append(" AND this.PKREGISTRO = ?");
			values.add(buildKey(primaryKey));
		}

		if(favorita != null){
			where.append(" AND this.FAVORITO = ?");
			values.add(favorita);
		}else{
			where.append(" AND this.DHULTIMOACESSO IS NOT NULL");
		}

		FinderWrapper finder = new FinderWrapper("EntidadesRecentesFavoritas", where.toString(), values.toArray());
		finder.setOrderBy("DHULTIMOACESSO DESC");

		if(limit > 0){
			FinderWrapper.Pagination pagination = new FinderWrapper.Pagination();
			pagination.setPageSize(limit);
			finder.setPagination(pagination);
		}

		EntidadesRecentesFavoritas result = new EntidadesRecentesFavoritas();
		result.entities = dwfFacade.findByDynamicFinder(finder);
		result.hasMore = finder.getPagination() != null ? finder.getPagination().hasMore() : false;

		return result;
	}

	public static EntidadesRecentesFavoritas getEntidadesRecentes(EntityFacade dwfFacade, String entityName, BigDecimal codUsu, int limit) throws Exception{
		return getEntidadesRecentesFavoritas(dwfFacade, entityName, null, codUsu, null, limit);
	}

	public static EntidadesRecentesFavoritas getEntidadesFavoritas(EntityFacade dwfFacade, String entityName, BigDecimal codUsu, int limit) throws Exception{
		return getEntidadesRecentesFavoritas(dwfFacade, entityName, null, codUsu, "S", limit);
	}

	public static boolean isFavorito(EntityFacade dwfFacade, String entityName, EntityPrimaryKey primaryKey, BigDecimal codUsu) throws Exception{
		PersistentLocalEntity entity = getEntidadeRecenteFavorita(dwfFacade,entityName, primaryKey, codUsu);
		// True only when a row exists and its FAVORITO reads as true.
		return entity != null && ((DynamicVO)entity.getValueObject()).asBoolean("FAVORITO");
	}

	public static class EntidadesRecentesFavoritas{
		public Collection<PersistentLocalEntity> entities;
		public boolean hasMore;
	}


	/**
	 * Trace: a key of 10 and a timestamp is stored as "10:dd/MM/yyyy H:mm:ss". The timestamp
	 * becomes "{$date_0$}", the split gives ["10", "{$date_0$}"], and each part is restored and
	 * then typed by getFieldTypedValue. Parts are taken in the order of the entity's key members.
	 */
	@SuppressWarnings("unchecked")
	public static EntityPrimaryKey buildPrimaryKeyFromString(EntityDAO entityDao, String pkRegistro) throws Exception {


		StringBuffer pkRegistroBuff = new StringBuffer(pkRegistro);

		Matcher m = PATTERN_DATETIME.matcher(pkRegistroBuff);

		// Datas contêm ":" e são substituídas por marcadores antes do split
		Map<String, String> datesMap = null;
		int i = 0;
		while (m.find()) {
			if (datesMap == null)
				datesMap = new HashMap<>();
			String key = "{$date_" + (i++) + "$}";
			String strDate = pkRegistroBuff.substring(m.start(), m.end());
			pkRegistroBuff.replace(m.start(), m.end(), key);
			datesMap.put(key, strDate);
		}

		pkRegistro = pkRegistroBuff.toString();

		String[] stringValues = pkRegistro.split(":");
		Object[] typedValues = new Object[stringValues.length];
		EntityKey entityKey = entityDao.getEntity().getEntityKey();
		@SuppressWarnings("rawtypes")
		Iterator iter = entityKey.getMembers().iterator();
		int index = 0;
		while (iter.hasNext()) {
			EntityKeyMember keyMember = (EntityKeyMember) iter.next();
			String value = stringValues[index];

			if (datesMap != null && datesMap.containsKey(value))
				value = datesMap.get(value);

			typedValues[index] = entityDao.getFieldTypedValue(value, keyMember.getFieldName());
			index++;
		}
		return EntityPrimaryKey.getInstance(typedValues);
	}

	/**
	 * A limit of 0 means no pagination, so every favorite's PKREGISTRO is parsed back.
	 */
	public static Collection<EntityPrimaryKey> getPksFavoritas(EntityFacade dwfFacade, EntityDAO entityDao, String entityName, BigDecimal codUsu) throws Exception {
		Collection<EntityPrimaryKey> keys = new ArrayList<>();
		EntidadesRecentesFavoritas entities = getEntidadesFavoritas(dwfFacade, entityName, codUsu, 0);
		for(PersistentLocalEntity recentEntity : entities.entities) {
			DynamicVO recentVO = (DynamicVO)recentEntity.getValueObject();

			keys.add(buildPrimaryKeyFromString(entityDao, recentVO.asString("PKREGISTRO")));
		}
		return keys;
	}

	/**
	 * Values are joined with ":" in key order. For example, 3 and "A" give "3:A". Only Timestamp
	 * values are formatted; all others use toString. The formatter is created at most once per
	 * call.
	 */
	public static String buildKey(EntityPrimaryKey pk){

		StringBuilder buf = new StringBuilder();

		SimpleDateFormat sdf = null;

		for(Object value : pk.getValues()){

			String strValue;

			if(value instanceof java.sql.Timestamp){
				if(sdf == null){
					sdf = new SimpleDateFormat("dd/MM/yyyy H:mm:ss");
				}
				strValue = sdf.format(value);
			}else{
				strValue = value.toString();
			}
			if(buf.length() > 0){
				buf.append(":");
			}
			buf.append(strValue);
		}

		return buf.toString();
	}
}
