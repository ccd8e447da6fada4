/*
 * Tracks, per user and per entity name, which records were accessed recently and which were marked
 * as favorites. It stores them as EntidadesRecentesFavoritas rows keyed by user code, entity name
 * and a string form of the record's primary key. Writes and removals are queued as AsyncAction
 * tasks that get their own DWF facade, so callers return before the row is saved and never see its
 * errors. Reads run at once on the facade the caller passes. buildKey turns a primary key into the
 * colon-separated PKREGISTRO text and buildPrimaryKeyFromString parses it back, so the two formats
 * must change together.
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
     * Matches timestamps as buildKey writes them: two-digit day and month, four-digit year, then
     * an hour of one or two digits because the H pattern does not pad.
     */
    private static Pattern PATTERN_DATETIME = Pattern.compile("\\d{2}\\/\\d{2}\\/\\d{4} \\d{1,2}:\\d{2}:\\d{2}", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * A null favorite flag makes the task update DHULTIMOACESSO and leave FAVORITO as it is.
     */
    public static void updateEntidadeRecente(final String entityName, final EntityPrimaryKey primaryKey, final BigDecimal codUsu) throws Exception {
        updateEntidadeRecenteFavorita(entityName, primaryKey, codUsu, null);
    }

    /**
     * A non-null flag sets only FAVORITO. A row first created here gets no DHULTIMOACESSO, so it
     * stays out of getEntidadesRecentes, which requires that column.
     */
    public static void updateEntidadeFavorita(final String entityName, final EntityPrimaryKey primaryKey, final BigDecimal codUsu, final Boolean favorito) throws Exception {
        updateEntidadeRecenteFavorita(entityName, primaryKey, codUsu, favorito);
    }

    /**
     * Builds and queues the task, then returns. The lookup, update or insert happen when
     * AsyncAction runs the task, and any exception there is printed, not rethrown.
     */
    private static void updateEntidadeRecenteFavorita(final String entityName, final EntityPrimaryKey primaryKey, final BigDecimal codUsu, final Boolean favorito) throws Exception {
        AsyncAction.AsyncTask task = new AsyncAction.AsyncTask("UpdateEntidadeRecenteFavorita", true, true);

        task.setTaskBody(new Runnable() {
            @Override
            public void run() {
                try {
                    EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
                    // The existing row for this user, entity name and key, or null when the finder
                    // reports none.
                    PersistentLocalEntity entity = getEntidadeRecenteFavorita(dwfFacade, entityName, primaryKey, codUsu);
                    final DynamicVO vo;

                    if(entity != null) {
                        vo = (DynamicVO) entity.getValueObject();
                    } else {
                        // Only a new row needs its key columns set; an existing row already has
                        // them.
                        vo = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("EntidadesRecentesFavoritas");
                        vo.setProperty("CODUSU", codUsu);
                        vo.setProperty("NOMEINSTANCIA", entityName);
                        vo.setProperty("PKREGISTRO", buildKey(primaryKey));
                    }

                    if(favorito != null) {
                        vo.setProperty("FAVORITO", favorito ? "S" : "N");
                    } else {
                        vo.setProperty("DHULTIMOACESSO", TimeUtils.getNow());
                    }

                    // Existing rows are saved by replacing their value object; new ones are
                    // inserted.
                    if(entity != null) {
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

    public static void removeEntidadeRecenteFavorita(final String entityName, final EntityPrimaryKey primaryKey, final BigDecimal codUsu) throws Exception {
        AsyncAction.AsyncTask task = new AsyncAction.AsyncTask("RemoveEntidadeRecente", true, true);

        task.setTaskBody(new Runnable() {
            @Override
            public void run() {
                try {
                    EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
                    // A missing row is not an error here, because there is nothing to remove.
                    PersistentLocalEntity entity = getEntidadeRecenteFavorita(dwfFacade, entityName, primaryKey, codUsu);

                    if(entity != null) {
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
     * FinderException is the not-found case and becomes null; any other exception reaches the
     * caller.
     */
    private static PersistentLocalEntity getEntidadeRecenteFavorita(EntityFacade dwfFacade, String entityName, EntityPrimaryKey primaryKey, BigDecimal codUsu) throws Exception {
        try {
            return dwfFacade.findEntityByPrimaryKey(
                "EntidadesRecentesFavoritas",
                new Object[] { codUsu, entityName, buildKey(primaryKey) });
        } catch(FinderException ex) {
            return null;
        }
    }
    
    /**
     * One page of rows plus whether the finder reported more rows beyond the page size; hasMore is
     * false when no limit was requested.
     */
    public static class EntidadesRecentesFavoritas {
        public Collection<PersistentLocalEntity> entities;
        public boolean hasMore;
    }
    
    /**
     * Builds a dynamic finder query for one user and one entity name. A null primaryKey leaves the
     * key unfiltered. A non-null favorita filters on FAVORITO, while null selects only rows that
     * have an access time. Results are ordered with the newest access first.
     */
    private static EntidadesRecentesFavoritas getEntidadesRecentesFavoritas(EntityFacade dwfFacade, String entityName, EntityPrimaryKey primaryKey, BigDecimal codUsu, String favorita, int limit) throws Exception {
        StringBuilder where = new StringBuilder("this.CODUSU = ? AND this.NOMEINSTANCIA = ?");
        List<Object> values = new ArrayList<Object>();

        values.add(codUsu);
        values.add(entityName);
        
        if(primaryKey != null) {
            where.append(" AND this.PKREGISTRO = ?");
            values.add(buildKey(primaryKey));
        }
        
        if(favorita != null) {
            where.append(" AND this.FAVORITO = ?");
            values.add(favorita);
        } else {
            where.append(" AND this.DHULTIMOACESSO IS NOT NULL");
        }
        
        FinderWrapper finder = new FinderWrapper("EntidadesRecentesFavoritas", where.toString(), values.toArray());
        finder.setOrderBy("DHULTIMOACESSO DESC");
        
        // A limit of zero or less skips pagination and returns every matching row. A positive
        // limit becomes the page size, so limit 10 returns up to ten rows and sets hasMore when
        // there are more.
        if(limit > 0) {
            FinderWrapper.Pagination pagination = new FinderWrapper.Pagination();
            
            pagination.setPageSize(limit);

            finder.setPagination(pagination);
        }
        
        EntidadesRecentesFavoritas result = new EntidadesRecentesFavoritas();
        result.entities = dwfFacade.findByDynamicFinder(finder);
        result.hasMore = finder.getPagination() != null ? finder.getPagination().hasMore() : false;

        return result;
    }

    public static EntidadesRecentesFavoritas getEntidadesRecentes(EntityFacade dwfFacade, String entityName, BigDecimal codUsu, int limit) throws Exception {
        return getEntidadesRecentesFavoritas(dwfFacade, entityName, null, codUsu, null, limit);
    }

    public static EntidadesRecentesFavoritas getEntidadesFavoritas(EntityFacade dwfFacade, String entityName, BigDecimal codUsu, int limit) throws Exception {
        // Favorites are the rows whose FAVORITO is S, still ordered by last access.
        return getEntidadesRecentesFavoritas(dwfFacade, entityName, null, codUsu, "S", limit);
    }
    
    public static boolean isFavorito(EntityFacade dwfFacade, String entityName, EntityPrimaryKey primaryKey, BigDecimal codUsu) throws Exception {
        PersistentLocalEntity entity = getEntidadeRecenteFavorita(dwfFacade, entityName, primaryKey, codUsu);

        // False when there is no row; otherwise the FAVORITO value read as a boolean.
        return entity != null && ((DynamicVO) entity.getValueObject()).asBoolean("FAVORITO");
    }

    /**
     * Parses a PKREGISTRO string into a typed primary key for the entity behind entityDao. For a
     * two-member key stored as 10, a colon and a timestamp, the timestamp is first swapped for
     * {$date_0$}. The text then splits into 10 and the marker, the marker maps back to the
     * timestamp, and each part is converted to its field's type. Values other than timestamps must
     * not contain colons, and there must be at least as many parts as key members.
     */
    public static EntityPrimaryKey buildPrimaryKeyFromString(EntityDAO entityDao, String pkRegistro) throws Exception {
        StringBuffer pkRegistroBuff = new StringBuffer(pkRegistro);
        Map<String, String> datesMap = null;
        int i = 0;
        Matcher m = PATTERN_DATETIME.matcher(pkRegistroBuff);

        // datas contem ":" e quebrariam o split; sao trocadas por marcadores antes
        while(m.find()) {
            if(datesMap == null) {
                datesMap = new HashMap<String, String>();
            }
            
            // The counter gives each date its own marker, so several timestamps in one key each
            // map back to their own text.
            String key = "{$date_" + (i++) + "$}";
            String strDate = pkRegistroBuff.substring(m.start(), m.end());
            
            pkRegistroBuff.replace(m.start(), m.end(), key);
            datesMap.put(key, strDate);
        }
        
        pkRegistro = pkRegistroBuff.toString();
        
        String[] stringValues = pkRegistro.split(":");
        Object[] typedValues = new Object[stringValues.length];
        EntityKey entityKey = entityDao.getEntity().getEntityKey();
        int index = 0;
        String value;

        // Parts are paired with key members by position, so the stored values must be in the same
        // order as entityKey.getMembers().
        for(EntityKeyMember keyMember : entityKey.getMembers()) {
            value = stringValues[index];

            if(datesMap != null && datesMap.containsKey(value)) {
                value = datesMap.get(value);
            }
            
            // The DAO converts the text to the field's type using the member's field name.
            typedValues[index] = entityDao.getFieldTypedValue(value, keyMember.getFieldName());
            index++;
        }

        return EntityPrimaryKey.getInstance(typedValues);
    }
    public static Collection<EntityPrimaryKey> getPksFavoritas(EntityFacade dwfFacade, EntityDAO entityDao, String entityName, BigDecimal codUsu) throws Exception {
        Collection<EntityPrimaryKey> keys = new ArrayList<EntityPrimaryKey>();
        // Limit 0 turns off pagination, so every favorite row is read.
        EntidadesRecentesFavoritas entities = getEntidadesFavoritas(dwfFacade, entityName, codUsu, 0);

        for(PersistentLocalEntity recentEntity : entities.entities) {
            DynamicVO recentVO = (DynamicVO) recentEntity.getValueObject();
            
            keys.add(buildPrimaryKeyFromString(entityDao, recentVO.asString("PKREGISTRO")));
        }
        
        return keys;
    }

    /**
     * Joins the key's values with colons in their order. Timestamps are formatted as dd/MM/yyyy
     * H:mm:ss and all other values use toString, so values 10 and ABC give 10:ABC.
     */
    public static String buildKey(EntityPrimaryKey pk) {
        StringBuilder buf = new StringBuilder();
        // The formatter is created only when the first Timestamp is met, then reused for the rest
        // of this call.
        SimpleDateFormat sdf = null;
        String strValue;

        for(Object value : pk.getValues()) {
            if(value instanceof Timestamp) {
                if(sdf == null) {
                    sdf = new SimpleDateFormat("dd/MM/yyyy H:mm:ss");
                }

                strValue = sdf.format(value);
            } else {
                strValue = value.toString();
            }

            // The separator goes before every value except the first, so a one-value key has no
            // colon.
            if(buf.length() > 0) {
                buf.append(":");
            }

            buf.append(strValue);
        }

        return buf.toString();
    }
}
