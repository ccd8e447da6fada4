package br.com.meldaria.modelcore.facades;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityField;
import br.com.meldaria.jape.metadata.EntityKeyMember;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.TXManagerUtil;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.data.vo.AtributoCampoVO;
import br.com.meldaria.modelcore.data.vo.InstanciaVO;
import br.com.meldaria.modelcore.dwfdata.DynamicReference;
import br.com.meldaria.modelcore.helper.TelasAdicionaisHelper;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.ControleUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import org.jdom.Element;

public class TelasAdicionaisBean implements SessionBean {
    /**
     * Attribute name that marks a field as part of the primary key; its value is the field's
     * position in the key. The SQL in this class repeats the literal 'PKOrder', so keep them in
     * sync.
     */
    private static String KEY_PK = "PKOrder";

    private SessionContext context;

    public void carregarCamposTabela(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            hnd = JapeSession.open();
            Element table = XMLUtils.getRequiredChild(ctx.getRequestBody(), "table");
            String nomeTab = XMLUtils.getAttributeAsString(table, "nomeTab");

            NativeSql sqlCampos = new NativeSql(jdbc);
            sqlCampos.appendSql(" SELECT ");
            sqlCampos.appendSql(" \tCAM.NUCAMPO, CAM.NOMECAMPO ");
            sqlCampos.appendSql(" FROM ");
            sqlCampos.appendSql(" \tTDDCAM CAM ");
            sqlCampos.appendSql(" WHERE ");
            sqlCampos.appendSql("\tNOMETAB = :TABNAME ");
            sqlCampos.appendSql(" AND ");
            // Excludes fields that already carry a PKOrder attribute, so only fields still
            // eligible to become keys are listed. With no match, the response holds an empty
            // CAMPOS element.
            sqlCampos.appendSql(" \tCAM.NUCAMPO NOT IN( ");
            sqlCampos.appendSql(" \t\tSELECT ");
            sqlCampos.appendSql(" \t\t\tPCO.NUCAMPO ");
            sqlCampos.appendSql(" \t\tFROM ");
            sqlCampos.appendSql(" \t\t \tTDDPCO PCO ");
            sqlCampos.appendSql(" \t\tWHERE ");
            sqlCampos.appendSql(" \t\t\tPCO.NOME = 'PKOrder') ");
            sqlCampos.setNamedParameter("TABNAME", nomeTab);
            ResultSet rs = sqlCampos.executeQuery();
            Element elementCampos = new Element("CAMPOS");
            while (rs.next()) {
                Element elementCampo = new Element("CAMPO");
                XMLUtils.setAttibuteValue(elementCampo, "NUCAMPO", rs.getString("NUCAMPO"));
                XMLUtils.setAttibuteValue(elementCampo, "NOMECAMPO", rs.getString("NOMECAMPO"));
                elementCampos.addContent(elementCampo);
            }

            ctx.getBodyElement().addContent(elementCampos);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    public void converterTabelaParaView(ServiceContext ctx) throws MGEModelException {
        JdbcWrapper jdbc = null;
        JapeSession.SessionHandle hnd = null;

        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            hnd = JapeSession.open();

            Element instancia = XMLUtils.getRequiredChild(ctx.getRequestBody(), "instancia");
            final String nomeIntancia = XMLUtils.getAttributeAsString(instancia, "nomeinst");
            boolean confirmadoPeloUsuario = XMLUtils.getAttributeAsBoolean(instancia, "confirmado");

            EntityDAO dao = dwfFacade.getDAOInstance(nomeIntancia);
            EntityMetaData emd = dao.getEntity();
            final String tableName = emd.getEntityObject(emd.getMainObject()).getTable();
            int databaseDialect = dao.getDatabaseType();

            // A screen already backed by a view cannot be converted again.
            if (DataDictionaryUtils.tabelaEhView(tableName)) {
                throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03085", new IllegalStateException("A tela atual já utiliza uma VIEW como unidade de dados!"));
            }

            atualizTipoForm(nomeIntancia, dwfFacade);

            TelasAdicionaisHelper helper = new TelasAdicionaisHelper();
            int registrosTabela = helper.getRegistrosTabela(tableName);
            // If the table holds rows, the client gets the row count and the call is cancelled.
            // The client is expected to repeat it with confirmado=true. The catch below marks the
            // transaction rollback-only, so work done earlier in this call's transaction is
            // undone.
            if (!confirmadoPeloUsuario && registrosTabela > 0) {
                ctx.addClientEvent("confirmacao.conversao.view.com.registros",
                        new Element("event").setAttribute("numregistros", String.valueOf(registrosTabela)));
                throw (ServiceCanceledException) SKError.registry(TSLevel.ERROR, "CORE_E03086",
                        new ServiceCanceledException());
            }

            final StringBuilder aliasFields = new StringBuilder();
            final StringBuilder valuesDefault = new StringBuilder();

            List<String> keys = new ArrayList<String>();
            for (Object element : dao.getEntity().getEntityKey().getMembers()) {
                EntityKeyMember m = (EntityKeyMember) element;
                keys.add(m.getFieldName());
            }

            Map<String, EntityPropertyDescriptor> fieldsByName = dao.getSQLProvider().getPersistentFieldsByName();

            for (EntityPropertyDescriptor epd : fieldsByName.values()) {
                EntityField field = epd.getField();
                String fieldName = field.getName();
                String valueDefault = getDefaultValueForType(databaseDialect, field.getSqlType());

                // Key fields receive the PKOrder attribute, so the view keeps the table's key
                // definition. The field's user object must be a map holding nuCampo.
                if (keys.contains(fieldName)) {
                    Map userField = (Map) epd.getField().getUserObject();
                    BigDecimal nuCampo = (BigDecimal) userField.get("nuCampo");
                    helper.definirAtributoComoPK(tableName, nuCampo);
                }

                // Both builders get their separator together, so column names and select
                // expressions stay aligned by position.
                if (aliasFields.length() != 0) {
                    aliasFields.append(",");
                    valuesDefault.append(",");
                }

                aliasFields.append(fieldName);
                valuesDefault.append(valueDefault);
                valuesDefault.append(" AS ");
                valuesDefault.append(fieldName);
            }

            // A tabela só é trocada pela view depois que a transação for confirmada
            TXManagerUtil.addOnSucessListener(new Runnable() {

                public void run() {
                    JdbcWrapper jdbc = null;

                    try {
                        jdbc = EntityFacadeFactory.getCoreFacade().getJdbcWrapper();
                        jdbc.openSession();

                        // Dialect 0 drops referencing constraints through CASCADE CONSTRAINTS.
                        // Dialect 1 has no such clause, so foreign keys from AD_ tables are
                        // dropped first; a plain DROP TABLE is refused while another table's
                        // foreign key points at it.
                        if (jdbc.getDialect() == 0) {
                            NativeSql sqlDropTable = new NativeSql(jdbc);
                        	sqlDropTable.executeUpdate("DROP TABLE " + tableName + " CASCADE CONSTRAINTS");
                        } else if (jdbc.getDialect() == 1) {

                        	removerFKReferenciasAdicionais(jdbc, dao, tableName);

                            NativeSql sqlDropTable = new NativeSql(jdbc);
                        	sqlDropTable.executeUpdate("DROP TABLE " + tableName);
                        } else {
                            // Thrown inside the try, so the catch below still sets the status
                            // message before rethrowing.
                            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07094", new Exception("Não foi possível criar a view, dialeto não suportado"));
                        }

                        // The view returns a single row of type defaults, with the same name and
                        // columns as the dropped table. For example, CODIGO NUMERIC and NOME
                        // VARCHAR give: CREATE VIEW T (CODIGO,NOME) AS SELECT 1.0 AS CODIGO,'' AS
                        // NOME FROM DUAL.
                        NativeSql sqlCreateView = new NativeSql(jdbc);
                        sqlCreateView.appendSql(" CREATE VIEW ");
                        sqlCreateView.appendSql(tableName);
                        sqlCreateView.appendSql(" (");
                        sqlCreateView.appendSql(aliasFields.toString());
                        sqlCreateView.appendSql(") AS SELECT ");
                        sqlCreateView.appendSql(valuesDefault.toString());

                        sqlCreateView.appendSql(" FROM DUAL ");

                        sqlCreateView.executeUpdate();

                        // The entity's cached metadata still describes the table, so it is
                        // reloaded after the object changes.
                        dwfFacade.restartEntity(nomeIntancia);
                    } catch (Exception e) {
                        ServiceContext servCtx = ServiceContext.getCurrent();
                        servCtx.setStatusMessage("Não foi possível criar fisicamente no banco a view personalizada");
                        servCtx.setStatus(0);

                        PersistenceError.throwMe(e);
                    } finally {
                        JdbcWrapper.closeSession(jdbc);
                    }
                }
            });
        } catch (Exception e) {
            // Undoes the dictionary changes, and the success listener is not run.
            context.setRollbackOnly();
            MGEModelException.throwMe(e);
        } finally {
            if (jdbc != null) {
                jdbc.closeSession();
            }
            JapeSession.close(hnd);
        }
    }

    void removerFKReferenciasAdicionais(JdbcWrapper jdbc, EntityDAO dao, String targetTable) throws Exception {
        for(DynamicReference ref : dao.getEntity().getEntityReferences().values()) {
        	String originTable = ref.getTargetEntity();

        	// Each reference's target entity name is used as a table name. Only names starting
        	// with AD_ have their foreign keys dropped.
        	if(!originTable.startsWith("AD_")) { // tabela não adicional.
        		continue;
        	}

            // Lists the foreign keys declared on originTable. Only those whose referenced table
            // equals targetTable exactly, case included, are dropped below.
            String fkQuery = "SELECT  object_name(parent_object_id) ParentTableName," +
                    " object_name(referenced_object_id) RefTableName, " +
                    " name FROM sys.foreign_keys " +
                    " WHERE parent_object_id = object_id('"+originTable+"')";

            NativeSql sqlQueryFKsByTable = new NativeSql(jdbc);
            sqlQueryFKsByTable.appendSql(fkQuery);
            ResultSet rs = sqlQueryFKsByTable.executeQuery();

            while (rs.next()) {
                if(targetTable.equals(rs.getString("RefTableName"))) {
                    String fkName = rs.getString("name");
                    NativeSql sqlDropFK = new NativeSql(jdbc);
                    sqlDropFK.executeUpdate("ALTER TABLE " + originTable + " DROP CONSTRAINT " + fkName);
                }
            }
        }
    }

    public void definirCampoComoPK(ServiceContext ctx) throws MGEModelException {
        JdbcWrapper jdbc = null;
        JapeSession.SessionHandle hnd = null;

        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            hnd = JapeSession.open();

            String nomeTab = XMLUtils.getAttributeAsString(ctx.getRequestBody().getChild("params"), "nomeTab");
            BigDecimal nuCampo = XMLUtils.getAttributeAsBigDecimal(ctx.getRequestBody().getChild("params"), "nuCampo");

            TelasAdicionaisHelper helper = new TelasAdicionaisHelper();
            helper.definirAtributoComoPK(nomeTab, nuCampo);
        } catch (Exception e) {
            context.setRollbackOnly();
            MGEModelException.throwMe(e);
        } finally {
            if (jdbc != null) {
                jdbc.closeSession();
            }
            JapeSession.close(hnd);
        }
    }

    public void removerCampoPK(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;

        try {
            Element campomElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal nuCampo = XMLUtils.getAttributeAsBigDecimal(campomElem, "nuCampo");
            String nomeTab = XMLUtils.getAttributeAsString(campomElem, "nomeTab");
            hnd = JapeSession.open();

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getCoreFacade();

            // Keeps at least one key field. A count of 0 is refused as well.
            if (getQuantidadePKsTabela(dwfEntityFacade, nomeTab) <= 1) {
                throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03087", new IllegalStateException("A unidade de dados dessa tela, requer no mínimo uma PK."));
            }

            // Removes this field's PKOrder attribute. The remaining key positions are then
            // renumbered so they have no gap.
            dwfEntityFacade.removeByCriteria(new FinderWrapper("dd.AtributoCampo", " this.numeroCampo = ? AND this.nome = ? ", new Object[] { nuCampo, KEY_PK }));

            reordenarCamposPK(nomeTab);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    private int getQuantidadePKsTabela(EntityFacade entityFacade, String nomeTab) throws Exception {
        JdbcWrapper jdbcWrapper = null;
        int qtdPKs = 0;

        try {
            jdbcWrapper = entityFacade.getJdbcWrapper();

            NativeSql sql = new NativeSql(jdbcWrapper);
            sql.appendSql(" SELECT COUNT(CAM.NUCAMPO) AS QTDPKS ");
            sql.appendSql(" FROM TDDCAM CAM ");
            sql.appendSql(" INNER JOIN TDDPCO PCO ON(PCO.NUCAMPO = CAM.NUCAMPO) ");
            sql.appendSql(" WHERE CAM.NOMETAB = :NOMETAB ");
            sql.appendSql(" AND PCO.NOME = 'PKOrder' ");
            sql.setNamedParameter("NOMETAB", nomeTab);

            ResultSet rs = sql.executeQuery();
            // COUNT returns exactly one row. The result stays 0 if nothing is read.
            while (rs.next()) {
                qtdPKs = rs.getInt("QTDPKS");
            }
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }

        return qtdPKs;
    }

    /**
     * Renumbers the remaining key fields 1..n in their current order. For example, positions 1, 3
     * and 4 become 1, 2 and 3. VALOR is stored as text and converted to a number so that 10 sorts
     * after 2. ORDER BY 2 refers to that converted column.
     */
    private void reordenarCamposPK(String nomeTab) throws Exception {
        JdbcWrapper jdbcWrapper = null;

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
        NativeSql sql = new NativeSql(jdbcWrapper);
        if (dwfEntityFacade.getDSDescriptor().getDialect() == 1) {
            sql.appendSql(" SELECT P.NUCAMPO,CONVERT(NUMERIC,CONVERT(VARCHAR, P.VALOR)) AS VALOR ");
        } else {
            sql.appendSql(" SELECT P.NUCAMPO,convertToNumber(P.VALOR) AS VALOR ");
        }

        sql.appendSql(" FROM TDDPCO P ");
        sql.appendSql(" INNER JOIN TDDCAM C ON(C.NUCAMPO = P.NUCAMPO) ");
        sql.appendSql(" WHERE C.NOMETAB = :NOMETAB ");
        sql.appendSql(" AND P.NOME = 'PKOrder' ");
        sql.appendSql(" ORDER BY 2 ");
        sql.setNamedParameter("NOMETAB", nomeTab);
        ResultSet rs = sql.executeQuery();

        int ordemPK = 0;
        while (rs.next()) {
            ordemPK++;
            BigDecimal nuCampo = rs.getBigDecimal("NUCAMPO");
            reordenarPK(nuCampo, ordemPK);
        }
    }

    private void reordenarPK(BigDecimal nuCampo, int ordemPK) throws Exception {
        EntityFacade coreFacade = EntityFacadeFactory.getCoreFacade();
        AtributoCampoVO atributoVO = null;
        PersistentLocalEntity atributoNotaEntity = null;

        // dd.AtributoCampo is keyed by (field number, attribute name).
        atributoNotaEntity = coreFacade.findEntityByPrimaryKey("dd.AtributoCampo", new Object[] { nuCampo, KEY_PK });
        atributoVO = (AtributoCampoVO) atributoNotaEntity.getValueObject();

        // The new position is stored as text, matching how VALOR is read back.
        atributoVO.setValor(String.valueOf(ordemPK));
        atributoNotaEntity.setValueObject(atributoVO);
    }

    /**
     * Gives the literal each column shows in the view. Types not listed get NULL. The date default
     * is the literal 01/01/1970 in each dialect's syntax.
     */
    private String getDefaultValueForType(int databaseDialect, int type) {
        String valorDefault = "NULL";
        switch (type) {
        case Types.NUMERIC:
        case Types.DECIMAL:
        case Types.FLOAT:
            valorDefault = "1.0";
            break;
        case Types.CHAR:
        case Types.VARCHAR:
            valorDefault = "''";
            break;
        case Types.INTEGER:
            valorDefault = "0";
            break;
        case Types.DATE:
        case Types.TIMESTAMP:
            if ( databaseDialect == 1 ) {
                valorDefault = " DATEADD(DAY, DATEDIFF(DAY, 0, '01/01/1970'), 0) ";
            } else {
                valorDefault = " TO_DATE('01/01/1970') ";
            }
            break;
        case Types.BLOB:
            if ( databaseDialect == 1 ) {
                valorDefault = " CAST(NULL AS IMAGE) ";
            } else {
                valorDefault = " EMPTY_BLOB() ";
            }
        }

        return valorDefault;
    }

    public void createUserRelationship(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();
            EntityFacade coreFacade = EntityFacadeFactory.getCoreFacade();
            jdbc = coreFacade.getJdbcWrapper();

            Element relationshipElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "relationship");
            BigDecimal localInstanceNum = XMLUtils.getAttributeAsBigDecimal(relationshipElem, "localInstanceNum");
            BigDecimal targetInstanceNum = XMLUtils.getAttributeAsBigDecimal(relationshipElem, "targetInstanceNum");
            List fields = relationshipElem.getChildren("field");

            InstanciaVO instanciaLocal = (InstanciaVO) coreFacade.findEntityByPrimaryKeyAsVO("dd.Instancia", localInstanceNum);
            // A child instance is resolved through its parent's entity.
            String nomeEntidadeLocal = (instanciaLocal.getNumeroPai() == null) ? instanciaLocal.getNome() : instanciaLocal.getInstanciaPai().getNome();
            EntityDAO localDao = DataDictionaryUtils.getDao(nomeEntidadeLocal, EntityFacadeFactory.getDWFFacade());

            String targetInstanceName = ((InstanciaVO) coreFacade.findEntityByPrimaryKeyAsVO("dd.Instancia", targetInstanceNum)).getNome();

            // A local field named exactly like the target instance blocks the relationship.
            for (Object fieldName : localDao.getSQLProvider().getAllFieldsByName().keySet()) {
                if (targetInstanceName.equals(fieldName)) {
                    StringBuilder msg = new StringBuilder();
                    msg.append("Não é permitido efetuar a ligação da instância '");
                    msg.append(instanciaLocal.getNome());
                    msg.append("' para a instâcia '");
                    msg.append(targetInstanceName);
                    msg.append("' pois a instância '");
                    msg.append(instanciaLocal.getNome());
                    msg.append("' possui um campo com o nome '");
                    msg.append(targetInstanceName);
                    msg.append("'.");

                    throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03088", new IllegalArgumentException(msg.toString()));
                }
            }

            if ((localInstanceNum == null) || (targetInstanceNum == null)) {
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03089", new IllegalArgumentException("Erro interno: Informe todos os atributos do elemento 'relationship'."));
            }

            DataDictionaryUtils.validarNovaLigacao(coreFacade, localInstanceNum, targetInstanceNum, fields, false);

            InstanciaVO instanciaDestinoVO = DataDictionaryUtils.getInstanceToAditionalRelationship(coreFacade, jdbc, localInstanceNum, targetInstanceNum);
            // From here on, the target is the instance chosen for the additional relationship,
            // which may differ from the requested one.
            targetInstanceNum = instanciaDestinoVO.getNumero();

            // Keeps the field pairs in request order. A repeated localField keeps its first
            // position but takes the last targetField given.
            LinkedHashMap<BigDecimal, BigDecimal> campos = new LinkedHashMap<BigDecimal, BigDecimal>();

            Iterator ite = fields.iterator();
            while (ite.hasNext()) {
                Element fieldElem = (Element) ite.next();
                BigDecimal targetFieldNum = XMLUtils.getAttributeAsBigDecimal(fieldElem, "targetField");
                BigDecimal localFieldNum = XMLUtils.getAttributeAsBigDecimal(fieldElem, "localField");
                if ((targetFieldNum == null) || (localFieldNum == null)) {
                    throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03090", new IllegalArgumentException("Erro interno: Informe todos os atributos do elemento 'field'."));
                }
                campos.put(localFieldNum, targetFieldNum);
            }

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            EntityDAO destinoDAO = dwfEntityFacade.getDAOInstance(ControleUtils.getNomeEntidade(instanciaDestinoVO));

            boolean criarConstraintFK = true;

            EntityMetaData em = destinoDAO.getEntity();

            // No physical foreign key is created when the target has a composite key or reads its
            // data from another datasource.
            if ((em.getEntityKey().getMembers().size() > 1) || (em.getDatasourceForData() != null)) {
                criarConstraintFK = false;
            }

            DataDictionaryUtils.criarRelacionamentoAdicional(localInstanceNum, targetInstanceNum, campos, criarConstraintFK, false);
        } catch (Exception e) {
            context.setRollbackOnly();
            MGEModelException.throwMe(e);
        } finally {
            if (jdbc != null) {
                jdbc.closeSession();
            }
            JapeSession.close(hnd);
        }
    }
}
