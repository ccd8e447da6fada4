package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityKey;
import br.com.meldaria.jape.metadata.EntityKeyMember;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.ejb.FinderException;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Classe utilitária com métodos auxiliares para montagem de valores em determinados
 * componentes da UI.
 */
public class UIComponentHelper {
    private EntityFacade dwfFacade;
    private int sizeMultilist = 0;

    /**
     * Retorna a instância para montar os componentes
     */
    public static UIComponentHelper getInstance() throws Exception{
        UIComponentHelper helper = new UIComponentHelper();
        helper.dwfFacade = EntityFacadeFactory.getDWFFacade();
        return helper;
    }

    /**
     * Retorna a instância para montar os componentes utilizando o dwfFacade passado  como parâmetro
     */
    public static UIComponentHelper getInstance(EntityFacade dwfFacade) throws Exception{
        UIComponentHelper helper = new UIComponentHelper();
        helper.dwfFacade = dwfFacade;
        return helper;
    }

    private UIComponentHelper(){ }

    /**
     * Recupera a configuração da lista para construí-la e monta os itens respeitando a configuração anterior
     * @param responseList informações do componente
     * @param entityName nome da entidade que será utilizada
     * @param resourceID chave de configuração
     * @param userID usuário da configuração
     * @param distinctFieldName campo que será utilizado para montar a descrição
     * @throws Exception
     */
    public void buildConfigMultiList(JsonObject responseList, String entityName, String resourceID, BigDecimal userID, String distinctFieldName) throws Exception{

        Element configElem = null;

        try {
            configElem = getConfig(resourceID, "T", userID);
        } catch(Exception e){}

        JsonArray list = new JsonArray();
        if (configElem != null) {
            // Recupera a configuração

            List<Element> itensConfig = configElem.getChildren("item");
            if (itensConfig != null && itensConfig.size() > 0) {

                List<String> itensValue = new ArrayList<String>();

                String itemValue = null;
                for (Element element : itensConfig) {
                    itemValue = element.getAttributeValue("value");
                    if (itemValue != null) {
                        itensValue.add(itemValue);
                    }
                }

                EntityDAO entityDAO = dwfFacade.getDAOInstance(entityName);
                String pk = getPkFieldName(entityDAO);

                if (pk != null){

                    String presentationFieldName = distinctFieldName == null ? entityDAO.getEntity().getPresentationFieldName() : distinctFieldName;

                    FinderWrapper finder = new FinderWrapper(entityName, SQLUtils.buildINClauseByValues("this."+pk, itensValue));
                    finder.setOrderBy("this."+presentationFieldName+" ASC");
                    finder.setFowardOnly(true);
                    finder.setMaxResults(-1);

                    Collection<DynamicVO> listVOs = this.dwfFacade.findByDynamicFinderAsVO(finder);

                    for (Iterator iterator = listVOs.iterator(); iterator.hasNext();) {
                        DynamicVO vo = (DynamicVO) iterator.next();
                        EntityPrimaryKey primaryKey = (EntityPrimaryKey) vo.getPrimaryKey();

                        Object[] pkValues = primaryKey.getValues();

                        JsonObject item = new JsonObject();
                        item.addProperty("selected", true);
                        item.addProperty("description", vo.asString(presentationFieldName));

                        buildValueEntityList(item, pkValues[0]);
                        list.add(item);
                    }
                }
            }

            String allSelecteds = configElem.getAttributeValue("allSelecteds");

            if (allSelecteds != null) {
                responseList.addProperty("allSelecteds", Boolean.valueOf(allSelecteds));
            }
        }

        responseList.add("itens", list);
    }

    /**
     * Recupera a configuração da lista para construí-la e monta os itens respeitando a configuração anterior, utiliza o SQL do
     * DISTINCT para recuperar os dados
     * @param responseList informações do componente
     * @param entityName nome da entidade que será utilizada
     * @param resourceID chave de configuração
     * @param userID usuário da configuração
     * @param distinctFieldName campo que será utilizado para montar a descrição
     * @throws Exception
     */
    public void buildConfigMultiListDistinct(JsonObject responseList, String entityName, String resourceID, BigDecimal userID, String distinctFieldName) throws Exception{

        if(StringUtils.isEmpty(distinctFieldName)) throw new IllegalStateException("O campo informado para o DISTINCT não é válido.");

        Element configElem = null;

        try {
            configElem = getConfig(resourceID, "T", userID);
        } catch(Exception e){}

        JsonArray list = new JsonArray();
        if (configElem != null) {
            // Recupera a configuração

            List<Element> itensConfig = configElem.getChildren("item");
            if (itensConfig != null && itensConfig.size() > 0) {

                List<String> itensValue = new ArrayList<String>();

                String itemValue = null;
                for (Element element : itensConfig) {
                    itemValue = element.getAttributeValue("value");
                    if (itemValue != null) {
                        itensValue.add(itemValue);
                    }
                }

                EntityDAO entityDAO = dwfFacade.getDAOInstance(entityName);
                String tableName = entityDAO.getEntity().getEntityObject(entityDAO.getEntity().getMainObject()).getTable();

                if (tableName != null){

                    JdbcWrapper jdbc = null;
                    ResultSet rset = null;

                    try{

                        jdbc = dwfFacade.getJdbcWrapper();

                        NativeSql sql = new NativeSql(jdbc);
                        sql.appendSql("SELECT DISTINCT(trim(" + distinctFieldName + ")) AS " + distinctFieldName
                                + " FROM " + tableName + " WHERE ");
                        sql.appendSql(SQLUtils.buildINClauseByValuesWithQuotes(distinctFieldName, itensValue));
                        sql.appendSql(" ORDER BY " + distinctFieldName + " ASC");

                        rset = sql.executeQuery();

                        while(rset.next()){
                            String value = rset.getString(1);

                            JsonObject item = new JsonObject();
                            item.addProperty("selected", true);
                            item.addProperty("description", value);

                            buildValueEntityList(item, value);
                            list.add(item);
                        }

                    } finally {
                        JdbcUtils.closeResultSet(rset);
                        JdbcWrapper.closeSession(jdbc);
                    }
                }

            }

            String allSelecteds = configElem.getAttributeValue("allSelecteds");

            if (allSelecteds != null) {
                responseList.addProperty("allSelecteds", Boolean.valueOf(allSelecteds));
            }
        }

        responseList.add("itens", list);
    }

    private String getPkFieldName(EntityDAO entityDAO){
        String pkFieldName = null;
        if (entityDAO != null) {
            EntityKey entityKey = entityDAO.getEntity().getEntityKey();
            Collection keys = entityKey.getMembers();
            // Só vai montar a descrição da lista se for somente uma chave primária
            if (keys.size() == 1) {
                pkFieldName = ((EntityKeyMember)keys.iterator().next()).getFieldName();
            }
        }
        return pkFieldName;
    }

    /**
     * Gera os itens com o a descrição a partir <b>do campo DISTINCT</b> para montar um recurso tipo <b>Multi-Lista</b> usando <b>SQL</b>
     * @param responseList JsonObject que será montado
     * @param entityName nome da entidade
     * @param configElem configuração de acordo com a chave do recurso
     * @param search procura por descrição da entidade
     * @param criteria critérios para filtrar os elementos da lista
     * @param allSelecteds define se todos os itens devem ser obrigatoriamente marcados como selecionados
     * @param distinctFieldName campo que será utilizado para montar a descrição
     * @throws Exception
     */
    public void buildMultiListDistinct(JsonObject responseList, String entityName, Element configElem, String search, CRUDUtils.Criteria criteria, Boolean allSelecteds, String distinctFieldName) throws Exception{

        if(StringUtils.isEmpty(distinctFieldName)) throw new IllegalStateException("O campo informado para o DISTINCT não é válido.");

        if (allSelecteds == null) {
            String allSelectedsConfig = configElem != null ? configElem.getAttributeValue("allSelecteds") : null;
            allSelecteds = allSelectedsConfig == null ? false : Boolean.valueOf(allSelectedsConfig);
        }

        EntityDAO entityDAO = dwfFacade.getDAOInstance(entityName);
        String tableName = entityDAO.getEntity().getEntityObject(entityDAO.getEntity().getMainObject()).getTable();

        JdbcWrapper jdbc = null;
        ResultSet rset = null;
        JsonArray list = new JsonArray();
        try{
            jdbc = dwfFacade.getJdbcWrapper();
            NativeSql sql = new NativeSql(jdbc);

            sql.appendSql(" SELECT");
            sql.appendSql("\t\tDISTINCT(trim(" + distinctFieldName + ")) AS " + distinctFieldName);
            sql.appendSql(" FROM " + tableName + " this");
            sql.appendSql(" WHERE ");

            StringBuffer where = new StringBuffer();

            if (StringUtils.getEmptyAsNull(search) == null) {
                where.append("1 = 1");
            } else {
                where.append("upperText(this." + distinctFieldName + ") LIKE ':SEARCH%'");
                sql.setNamedParameter("SEARCH", search.toUpperCase());
            }

            if (criteria != null) {
                where.append(" AND ").append(criteria.getExpression());
                int paramIndex = 0;
                for (Object param : criteria.getConvertedParameters()) {
                    sql.setParameter(paramIndex, param);
                    paramIndex++;
                }
            }

            sql.appendSql(where.toString());
            sql.appendSql(" ORDER BY " + distinctFieldName + " ASC");

            rset = sql.executeQuery();

            List<Element> itensConfig = configElem != null ? configElem.getChildren("item") : null;

            while(rset.next()){

                JsonObject item = new JsonObject();
                String value = rset.getString(1);

                buildValueEntityList(item, value);

                if (allSelecteds){
                    item.addProperty("selected", true);
                } else {
                    buildSelectedEntityList(item, value, itensConfig);
                }

                item.addProperty("description", value);

                list.add(item);
            }

        } finally {
            JdbcUtils.closeResultSet(rset);
            JdbcWrapper.closeSession(jdbc);
        }

        responseList.add("itens", list);
    }

    /**
     * Gera os itens com o a descrição para montar um recurso tipo <b>Multi-Lista</b> usando <b>DynamicFinder</b>
     * @param responseList JsonObject que será montado
     * @param entityName nome da entidade
     * @param configElem configuração de acordo com a chave do recurso
     * @param search procura por descrição da entidade
     * @param criteria critérios para filtrar os elementos da lista
     * @param pagination paginação
     * @param allSelecteds define se todos os itens devem ser obrigatoriamente marcados como selecionados
     * @param descriptionFieldName campo que será utilizado para montar a descrição
     * @throws Exception
     */
    public void buildMultiList(JsonObject responseList, String entityName, Element configElem, String search, CRUDUtils.Criteria criteria, FinderWrapper.Pagination pagination, Boolean allSelecteds, String descriptionFieldName) throws Exception{

        EntityDAO entityDAO = dwfFacade.getDAOInstance(entityName);

        List<Element> itensConfig = configElem != null ? configElem.getChildren("item") : null;

        JsonArray list = new JsonArray();

        String presentationFieldName = descriptionFieldName;
        if(presentationFieldName == null){
            presentationFieldName = entityDAO.getEntity().getPresentationFieldName();
        }
        String pkColumnName = null;
        Collection<EntityKeyMember> pkMembers = entityDAO.getEntity().getEntityKey().getMembers();

        if (pkMembers.size() == 1) {
            for (EntityKeyMember keyMember : pkMembers) {
                pkColumnName = keyMember.getFieldName();
            }
        }

        if (allSelecteds == null) {
            String allSelectedsConfig = configElem != null ? configElem.getAttributeValue("allSelecteds") : null;
            allSelecteds = allSelectedsConfig == null ? false : Boolean.valueOf(allSelectedsConfig);
        }

        Collection<Object> params = new ArrayList<Object>();
        StringBuffer where = new StringBuffer();
        if (StringUtils.getEmptyAsNull(search) == null) {
            where.append("1 = 1");
        } else {
            params.add(search.toUpperCase());
            where.append("upperText(this." + presentationFieldName + ") LIKE '%?%'");
            if (pkColumnName != null) {
                where.append(" OR this." + pkColumnName + " LIKE '?%'");
                params.add(search.toUpperCase());
            }
        }

        if (criteria != null) {
            where.append(" AND ").append(criteria.getExpression());
            for (Object param : criteria.getConvertedParameters()) {
                params.add(param);
            }
        }

        FinderWrapper finder = new FinderWrapper(entityName, where.toString(), params.toArray());
        finder.setPagination(pagination);
        finder.setOrderBy(presentationFieldName + " ASC");
        finder.setMaxResults(-1);
        finder.setFowardOnly(true);

        Collection<DynamicVO> listVOs = this.dwfFacade.findByDynamicFinderAsVO(finder);

        for (Iterator iterator = listVOs.iterator(); iterator.hasNext();) {
            DynamicVO vo = (DynamicVO) iterator.next();
            EntityPrimaryKey pk = (EntityPrimaryKey) vo.getPrimaryKey();

            Object[] pkValues = pk.getValues();

            JsonObject item = new JsonObject();

            buildValueEntityList(item, pkValues[0]);

            if (allSelecteds){
                item.addProperty("selected", true);
            } else {
                buildSelectedEntityList(item, pkValues[0], itensConfig);
            }

            item.addProperty("description", vo.asString(presentationFieldName));

            list.add(item);
        }

        if (pagination != null) {
            responseList.addProperty("page", pagination.getPage());
            responseList.addProperty("nextPage", pagination.hasMore());
        }

        responseList.add("itens", list);
    }

    /**
     * Gera o elemento de acordo com a configuração do recurso
     * @param chave chave de configuração
     * @param tipo tipo do componente da configuração (Multi-Lista, Tabela ...)
     * @param userID usuário da configuração
     * @throws Exception
     */
    public Element getConfig(String chave, String tipo, BigDecimal userID) throws Exception{

        Element configElem = null;

        try {
            DynamicVO confVO = (DynamicVO)this.dwfFacade.findEntityByPrimaryKeyAsVO("ConfiguracaoRecurso", new Object[] { chave, tipo, userID });

            Document doc = XMLUtils.buildDocumentFromString(new String((char[])confVO.getProperty("CONFIG")));
            configElem = doc.detachRootElement();
        } catch (Exception e) {
            if (((e instanceof PersistenceException)) || ((e instanceof FinderException))) {
                // Sem configuração do usuário: tenta a configuração padrão (usuário zero)
                userID = BigDecimal.ZERO;
                try {
                    DynamicVO confVO = (DynamicVO)this.dwfFacade.findEntityByPrimaryKeyAsVO("ConfiguracaoRecurso", new Object[] { chave, tipo, userID });

                    Document doc = XMLUtils.buildDocumentFromString(new String((char[])confVO.getProperty("CONFIG")));
                    configElem = doc.detachRootElement();
                } catch (PersistenceException e1) {

                } catch (FinderException e1) {

                }
            }
        }

        return configElem;
    }

    private void buildValueEntityList(JsonObject item, Object pkValue) {
        String propertyName = "value";
        if (pkValue == null) {
            item.addProperty(propertyName, "");
        } else if ((pkValue instanceof BigDecimal)) {
            item.addProperty(propertyName, (BigDecimal)pkValue);
        } else {
            item.addProperty(propertyName, pkValue.toString());
        }
    }

    private void buildSelectedEntityList(JsonObject item, Object pkValue, List<Element> itensConfig) {
        boolean isSelected = false;
        if ((pkValue != null) && (itensConfig != null) && (itensConfig.size() > 0)) {
            for (Element element : itensConfig) {
                if (element.getAttributeValue("value").equals(pkValue.toString())) {
                    isSelected = true;
                    break;
                }
            }
        }
        item.addProperty("selected", isSelected);
    }
}
