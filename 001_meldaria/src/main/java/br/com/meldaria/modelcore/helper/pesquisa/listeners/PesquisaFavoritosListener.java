/*
 * Narrows a search to the current user's favorite records of the searched entity. It loads the
 * favorite primary keys through EntidadesRecentesFavoritasHelper and rewrites the finder's where
 * clause. The existing clause is ANDed with an OR of one equality group per key. The key values
 * are appended as positional arguments after any arguments the finder already had. Results are
 * left untouched after the search.
 */
package br.com.meldaria.modelcore.helper.pesquisa.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.metadata.EntityKey;
import br.com.meldaria.jape.metadata.EntityKeyMember;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.helper.EntidadesRecentesFavoritasHelper;
import br.com.meldaria.modelcore.helper.pesquisa.PesquisaHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * <p>
 * Pesquisador que filtra pelas chaves das entidades favoritas do usuário atual
 * </p>
 */
public class PesquisaFavoritosListener implements PesquisaHelper.PesquisaListener {

    public PesquisaFavoritosListener() {
        super();
    }

    @Override
    public void beforeFind(FinderWrapper finder) throws Exception {
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        String entityName = finder.getEntity();
        // Without current authentication info the user code stays zero, and that zero is what the
        // favorites helper receives.
        BigDecimal codUsu = BigDecimal.ZERO;
        if (AuthenticationInfo.getCurrentOrNull() != null) {
            codUsu = AuthenticationInfo.getCurrentOrNull().getUserID();
        }

        EntityDAO entityDAO = dwfFacade.getDAOInstance(entityName);
        Collection<EntityPrimaryKey> keys = EntidadesRecentesFavoritasHelper.getPksFavoritas(dwfFacade, entityDAO,
                entityName, codUsu);

        StringBuffer where = new StringBuffer();
        // The original clause and its arguments are kept first, so the "?" placeholders and the
        // argument list stay in the same order once the key groups are appended.
        if (finder.getWhere() != null && finder.getWhere().length() > 0) {
            where.append(finder.getWhere());
            where.append(" AND ");
        }

        // The equality group depends only on the entity key, so it is built once and repeated for
        // every favorite key.
        String pkWhere = buildPkWhere(entityDAO.getEntity().getEntityKey());
        List<Object> parameters = new ArrayList<>();
        if (finder.getValues() != null) {
            parameters.addAll(Arrays.asList(finder.getValues()));
        }

        where.append("(");
        Iterator<EntityPrimaryKey> ite = keys.iterator();
        // Each key adds one group, and groups are joined by OR. For a two-column key and two
        // favorites the result is "((A = ? AND B = ? ) OR (A = ? AND B = ? ))", with four values
        // added to the arguments.
        while (true) {
            EntityPrimaryKey key = ite.next();
            where.append(pkWhere);

            // Values are bound in the order getValues returns them, which must match the member
            // order buildPkWhere used for the placeholders.
            for (Object keyValue : key.getValues()) {
                parameters.add(keyValue);
            }

            if (!ite.hasNext()) {
                break;
            }

            where.append(" OR ");
        }

        where.append(")");
        finder.setWhere(where.toString());
        finder.setFinderArguments(parameters.toArray());
    }

    /**
     * Builds one parenthesised group of "field = ?" terms, one per key member, joined by AND, for
     * example "(A = ? AND B = ? )". The length check works because the buffer starts as "(", so a
     * length of 1 means no member has been written yet.
     */
    private String buildPkWhere(EntityKey entityKey) {
        StringBuffer pkWhere = new StringBuffer("(");
        for (EntityKeyMember keyMember : entityKey.getMembers()) {
            if (pkWhere.length() > 1) {
                pkWhere.append(" AND ");
            }
            pkWhere.append(keyMember.getFieldName()).append(" = ? ");
        }
        pkWhere.append(")");
        return pkWhere.toString();
    }

    /**
     * Nothing is needed after the search, because the filtering already happened in the query.
     */
    @Override
    public void afterResult(Collection<DynamicVO> vos) {}

}
