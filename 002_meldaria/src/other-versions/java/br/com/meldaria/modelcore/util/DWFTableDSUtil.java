/*
 * Stores a user's table definition string as ConfiguracaoUsuario rows, each holding at most 4000
 * characters. Each row is keyed by CODUSU and by a FORM of the form gridId:index. Saving first
 * deletes every row whose FORM starts with gridId: for that user, then writes the new chunks in
 * order. Reading finds the same rows by that prefix, ordered by FORM, and concatenates their CONF
 * values.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.DataDictionaryException;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.ConfiguracaoUsuarioVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.util.Collection;
import java.util.Iterator;

import javax.ejb.FinderException;

public class DWFTableDSUtil {
    /**
     * Old rows are removed before writing, so a shorter definition leaves no trailing chunks from
     * an earlier save. A null or empty definition only removes rows. A 9000-character definition
     * becomes gridId:0 (characters 0 to 3999), gridId:1 (4000 to 7999) and gridId:2 (8000 to
     * 8999).
     */
    public static void saveTableDefinition(String gridId, int userCode, String tableDefinition) throws Exception {
        //Limpa configurações antigas
        removerConfiguracoes(gridId, userCode);
        if (tableDefinition != null && tableDefinition.length() > 0) {
            int i = 0;
            int offset = 0;
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            while (offset < tableDefinition.length()) {
                String id = gridId + ":" + i++;
                // FORM holds at most 20 characters, so the check covers the index suffix too. With
                // a 17-character gridId, indexes 0 to 9 give 19 characters and 10 to 99 give 20,
                // but index 100 gives 21 and throws.
                if (id.length() > 20) {
                    throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04231", new IllegalArgumentException("Identificador de grid excede a largura m\u00e1xima de 20 caracteres: '" + id + "'"));
                }
                ConfiguracaoUsuarioVO confVO = (ConfiguracaoUsuarioVO) dwfEntityFacade.getDefaultValueObjectInstance("ConfiguracaoUsuario", ConfiguracaoUsuarioVO.class);
                confVO.setCODUSU(BigDecimalUtil.valueOf(userCode));
                confVO.setFORM(id);
                // Taking the smaller value keeps the last chunk inside the string, so offset
                // reaches the length exactly and the loop stops.
                int end = Math.min(offset + 4000, tableDefinition.length());
                confVO.setCONF(tableDefinition.substring(offset, end));
                dwfEntityFacade.createEntity("ConfiguracaoUsuario", confVO);
                offset = end;
            }
        }
    }

    /**
     * Joins the CONF of the matching rows in FORM order, then passes the result through
     * StringUtils.getEmptyAsNull. A FinderException yields null, and any other exception goes to
     * DataDictionaryException.throwMe.
     */
    public static String getTableDefinition(String tableID, int userCode) throws Exception {
        String tableDefinition = null;
        try {
            StringBuffer buf = new StringBuffer();
            Collection entities = getConfiguracoes(tableID, userCode);
            Iterator ite = entities.iterator();
            while (ite.hasNext()) {
                DynamicVO vo = (DynamicVO) ((PersistentLocalEntity) ite.next()).getValueObject();
                buf.append((Object) vo.getProperty("CONF"));
            }
            tableDefinition = StringUtils.getEmptyAsNull(buf.toString());
        } catch (FinderException e) {
            tableDefinition = null;
        } catch (Exception e) {
            DataDictionaryException.throwMe(e);
        }
        return tableDefinition;
    }

    private static Collection getConfiguracoes(String id, int userCode) throws Exception {
        EntityFacade mdFacade = EntityFacadeFactory.getDWFFacade();
        // The like pattern id + ":%" matches every chunk of this grid for this user. Saving,
        // loading and removing all use this same finder.
        FinderWrapper finder = new FinderWrapper("ConfiguracaoUsuario", null, "this.FORM like ? and this.CODUSU = ?", new Object[]{id + ":%", BigDecimalUtil.valueOf(userCode)});
        finder.setOrderBy("this.FORM");
        return mdFacade.findByDynamicFinder(finder);
    }

    /**
     * Deletes every row the prefix finder returns; saveTableDefinition relies on this before it
     * writes.
     */
    private static void removerConfiguracoes(String id, int userCode) throws Exception {
        Collection entities = getConfiguracoes(id, userCode);
        Iterator ite = entities.iterator();
        while (ite.hasNext()) {
            ((PersistentLocalEntity) ite.next()).remove();
        }
    }
}
