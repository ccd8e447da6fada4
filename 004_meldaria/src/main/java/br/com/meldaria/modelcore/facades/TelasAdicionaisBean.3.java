package br.com.meldaria.modelcore.facades;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEventListener;
import br.com.meldaria.jape.metadata.EntityKeyMember;
import br.com.meldaria.jape.metadata.EntityMetadataImpl;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.jape.metadata.EventListener;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.TXManagerUtil;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.data.vo.AtributoCampoVO;
import br.com.meldaria.modelcore.data.vo.CampoVO;
import br.com.meldaria.modelcore.data.vo.InstanciaVO;
import br.com.meldaria.modelcore.data.vo.LigacaoVO;
import br.com.meldaria.modelcore.data.vo.OpcaoCampoVO;
import br.com.meldaria.modelcore.data.vo.TabelaVO;
import br.com.meldaria.modelcore.dwfdata.EntityLoadingUtils;
import br.com.meldaria.modelcore.dwfdata.listeners.HierarquiaListener;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import org.apache.commons.lang.BooleanUtils;
import org.jdom.Element;

/**
 * Session bean that creates user tables prefixed "AD_". It registers the table, its fields and an
 * instance in the data dictionary inside the current transaction, and issues the physical CREATE
 * TABLE only after that transaction succeeds.
 */
public class TelasAdicionaisBean implements SessionBean {
    private SessionContext context;

    public void createUserTable(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            EntityFacade coreEntityFacade = EntityFacadeFactory.getCoreFacade();
            Element tableElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "table");
            Element pkElem = XMLUtils.getRequiredChild(tableElem, "pk");
            List pkFieldElement = pkElem.getChildren("field");
            // At least one PK field is required. This also guarantees pkFields is non-empty when
            // the hierarchy block takes its first element.
            if (pkFieldElement.isEmpty()) {
                throw (IllegalAccessException)SKError.registry(TSLevel.ERROR, "CORE_E03091", new IllegalAccessException("Erro interno: Os campos de PK não foram definidos na requisição."));
            }
            String instcName = XMLUtils.getAttributeAsString(tableElem, "name");
            String tipoForm = XMLUtils.getAttributeAsString(tableElem, "tipoForm");
            String tableDescription = XMLUtils.getAttributeAsString(tableElem, "description");
            BigDecimal parentEntityNum = XMLUtils.getAttributeAsBigDecimal(tableElem, "parentEntity");
            String mask = XMLUtils.getAttributeAsString(tableElem, "mask");
            String presField = XMLUtils.getAttributeAsString(tableElem, "presField");
            String presFieldDesc = XMLUtils.getAttributeAsString(tableElem, "presFieldDesc");
            String autoNumFieldName = XMLUtils.getAttributeAsString(pkElem, "autoNumField");
            // Uppercased to match the field names, which are uppercased as they are read, when the
            // field is looked up by name after the table is created.
            if (autoNumFieldName != null) {
                autoNumFieldName = autoNumFieldName.toUpperCase();
            }

            // Only name and description are required. tipoForm, parentEntity, mask and the
            // presentation field are optional.
            if (instcName == null || tableDescription == null) {
                throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E03092", new IllegalArgumentException("Erro interno: Informe todos os atributos do elemento 'table'."));
            }

            // A request name of "cliente" yields both table and instance "AD_CLIENTE".
            String tableName = "AD_" + instcName.toUpperCase();
            String instanceName = tableName;
            jdbc = coreEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            Connection connection = jdbc.getConnection();
            DatabaseMetaData dbmd = connection.getMetaData();
            String extraNameChars = dbmd.getExtraNameCharacters();
            // The table name is concatenated into the CREATE TABLE text, so it is limited to
            // letters, digits, '_' and the driver's extra name characters. Field names and
            // presField get the same check for the same reason.
            this.checkIdentifier(tableName, extraNameChars);
            // Any column returned for this name in the current user's schema means the table
            // already exists physically.
            if (dbmd.getColumns(null, dbmd.getUserName(), tableName, null).next()) {
                throw (MGEModelException)SKError.registry(TSLevel.ERROR, "CORE_E03093", new MGEModelException("Já existe uma tabela com o nome '" + tableName + "' no banco de dados."));
            }

            // Finding the entry is the error case. The normal path continues in the
            // FinderException handler, which holds the rest of the method.
            try {
                coreEntityFacade.findEntityByPrimaryKey("dd.Tabela", tableName);
                throw (MGEModelException)SKError.registry(TSLevel.ERROR, "CORE_E03094", new MGEModelException("Já existe uma tabela com o nome '" + tableName + "' registrada no dicionário de dados do sistema."));
            } catch (FinderException e) {
                // The table is not yet in the data dictionary, so it can be created.
                if (!coreEntityFacade.findByDynamicFinder(new FinderWrapper("dd.Instancia", "this.nome = ?", new Object[]{instanceName})).isEmpty()) {
                    throw (MGEModelException)SKError.registry(TSLevel.ERROR, "CORE_E03095", new MGEModelException("Já existe uma instancia o nome '" + instanceName + "' no dicionário de dados do sistema."));
                }

                Map fkFieldsMap = new LinkedHashMap();
                Map fieldsVO = new HashMap();
                StringBuffer pkFieldsBuf = new StringBuffer();
                StringBuffer fieldsBuf = new StringBuffer();
                EntityDAO parentDAO = null;
                if (parentEntityNum != null) {
                    InstanciaVO parentInstanceVO = (InstanciaVO)coreEntityFacade.findEntityByPrimaryKeyAsVO("dd.Instancia", parentEntityNum);
                    parentDAO = dwfEntityFacade.getDAOInstance(parentInstanceVO.getNome());
                    FinderWrapper campoSample = new FinderWrapper("dd.Campo", "this.nomeTabela = ? and this.nome = ?", (Object[])null);
                    Iterator ite = parentDAO.getEntity().getEntityKey().getMembers().iterator();

                    // Copies the parent's key fields into the new table as part of its primary key.
                    while(ite.hasNext()) {
                        EntityKeyMember keyMember = (EntityKeyMember)ite.next();
                        campoSample.setFinderArguments(new Object[]{parentInstanceVO.getNomeTabela(), keyMember.getFieldName()});
                        Collection campoVOCollection = coreEntityFacade.findByDynamicFinderAsVO(campoSample);
                        if (campoVOCollection.isEmpty()) {
                            throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E03096", new IllegalStateException("Erro interno: Campo '" + parentInstanceVO.getNome() + "->" + keyMember.getFieldName() + "' não encontrado no dicionário de dados do sistema."));
                        }

                        CampoVO camVO = (CampoVO)campoVOCollection.iterator().next();
                        // An instance may not share its name with any of the parent's key fields.
                        if (instanceName.equals(camVO.getNome())) {
                            StringBuilder msg = new StringBuilder();
                            msg.append("Não é permitido criar instâncias cujo o nome seja igual a algum campo da entidade pai.");
                            msg.append(" Esta nova instância ('");
                            msg.append(instanceName);
                            msg.append("') possui o mesmo nome de um campo da entidade pai (");
                            msg.append(parentInstanceVO.getNome());
                            msg.append("->");
                            msg.append(instanceName);
                            msg.append(")");
                            throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E03097", new IllegalArgumentException(msg.toString()));
                        }

                        Collection fieldOptions = new ArrayList();
                        Iterator optionIte = camVO.getOpcoes().iterator();

                        while(optionIte.hasNext()) {
                            OpcaoCampoVO optionVO = (OpcaoCampoVO)optionIte.next();
                            ((DynamicVO)optionVO).setPrimaryKey(null);
                            optionVO.setNumeroCampo(null);
                            fieldOptions.add(optionVO);
                        }

                        // The parent's field number must be captured here, before setNumero(null)
                        // clears it. The relationship built at the end maps this number to the
                        // copied field. LinkedHashMap keeps the parent key order.
                        fkFieldsMap.put(camVO.getNome(), camVO.getNumero());
                        ((DynamicVO)camVO).setPrimaryKey(null);
                        ((DynamicVO)camVO).clearReferences();
                        camVO.setNomeTabela(tableName);
                        camVO.setNumero(null);
                        camVO.setAdicional("S");
                        camVO.setOpcoes(fieldOptions);
                        fieldsVO.put(camVO.getNome(), camVO);
                        if (fieldsBuf.length() > 0) {
                            fieldsBuf.append(", ");
                        }

                        fieldsBuf.append(this.getAtomicFieldSQLScript(camVO.getNome(), camVO.getApresentacao(), camVO.getTipo(), true));
                        if (pkFieldsBuf.length() > 0) {
                            pkFieldsBuf.append(", ");
                        }

                        pkFieldsBuf.append(camVO.getNome());
                    }
                }

                String maskName = null;
                Collection pkFields = new ArrayList();
                // Request PK fields get negative orders ending at -1, so they sort ahead of fields
                // with non-negative orders. With three PK fields the orders are -3, -2 and -1, and
                // the IDTAREFA field added for "FF" forms then gets 0. Fields copied from the
                // parent keep the order they had there.
                int order = -pkFieldElement.size();
                Iterator pkFieldIte = pkFieldElement.iterator();

                while(pkFieldIte.hasNext()) {
                    Element fieldElement = (Element)pkFieldIte.next();
                    String fieldName = XMLUtils.getAttributeAsString(fieldElement, "id");
                    String fieldPresentationType = XMLUtils.getAttributeAsString(fieldElement, "presentationType");
                    String fieldType = XMLUtils.getAttributeAsString(fieldElement, "type");
                    String fieldDescription = XMLUtils.getAttributeAsString(fieldElement, "description");
                    if (fieldName == null) {
                        throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E03098", new IllegalArgumentException("Erro interno: Informe o atributo 'id' para o elemento 'field'."));
                    }

                    fieldName = fieldName.toUpperCase();
                    this.checkIdentifier(fieldName, extraNameChars);
                    CampoVO fieldVO = (CampoVO)ValueObjectManager.getSingleton().getValueObjectProxy(CampoVO.class);
                    fieldVO.setNome(fieldName);
                    fieldVO.setTipoApresentacao(fieldPresentationType);
                    fieldVO.setTipo(fieldType);
                    fieldVO.setNomeTabela(tableName);
                    fieldVO.setDescricao(fieldDescription);
                    fieldVO.setAdicional("S");
                    fieldVO.setPermitePesquisa("S");
                    fieldVO.setVisivelGridPesquisa("S");
                    fieldVO.setOrdem(BigDecimalUtil.valueOf(order));
                    // Rejects a PK field named like a field copied from the parent or an earlier
                    // PK field of the request.
                    if (fieldsVO.containsKey(fieldName)) {
                        throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E03099", new IllegalStateException("O campo '" + fieldName + "' já foi criado ou é parte da ligação com a fonte de dados principal."));
                    }

                    // checkIdentifier accepts digits anywhere, so a leading digit is rejected
                    // separately.
                    if (Character.isDigit(fieldName.charAt(0))) {
                        throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E05700", new IllegalStateException("Não são permitidos nomes começando com números. Por favor, informe outro nome."));
                    }

                    fieldsVO.put(fieldName, fieldVO);
                    fieldVO.setOpcoes(this.getFieldOptions(fieldElement, XMLUtils.getAttributeAsString(fieldElement, "defaultOption")));
                    Collection<Element> fieldAttributes = fieldElement.getChildren("attribute");
                    if (!fieldAttributes.isEmpty()) {
                        Map<String, AtributoCampoVO> attributes = new HashMap();
                        Iterator attributeIte = fieldAttributes.iterator();

                        while(attributeIte.hasNext()) {
                            Element attributeElement = (Element)attributeIte.next();
                            String name = attributeElement.getAttributeValue("name");
                            String value = attributeElement.getAttributeValue("value");
                            AtributoCampoVO atributoCampoVO = (AtributoCampoVO)ValueObjectManager.getSingleton().getValueObjectProxy(AtributoCampoVO.class);
                            atributoCampoVO.setNome(name);
                            atributoCampoVO.setValor(value);
                            attributes.put(name, atributoCampoVO);
                            // If several PK fields carry this attribute, the last one read wins.
                            if ("mascaraHierarquia".equals(name)) {
                                maskName = value;
                            }
                        }

                        fieldVO.setAtributos(attributes);
                    }

                    if (fieldsBuf.length() > 0) {
                        fieldsBuf.append(", ");
                    }

                    fieldsBuf.append(this.getAtomicFieldSQLScript(fieldName, fieldPresentationType, fieldType, true));
                    if (pkFieldsBuf.length() > 0) {
                        pkFieldsBuf.append(", ");
                    }

                    pkFieldsBuf.append(fieldName);
                    pkFields.add(fieldName);
                    order++;
                }

                // "FF" forms get an IDTAREFA column, VARCHAR(100) in the table and marked not
                // visible, which is not part of the primary key.
                if ("FF".equals(tipoForm)) {
                    String nomeCampo = "IDTAREFA";
                    CampoVO fieldVO = (CampoVO)ValueObjectManager.getSingleton().getValueObjectProxy(CampoVO.class);
                    fieldVO.setNome(nomeCampo);
                    fieldVO.setTipoApresentacao("P");
                    fieldVO.setTipo("S");
                    fieldVO.setNomeTabela(tableName);
                    fieldVO.setDescricao("Tarefa");
                    fieldVO.setAdicional("S");
                    fieldVO.setOrdem(BigDecimalUtil.valueOf(order));
                    Map<String, AtributoCampoVO> attributes = new HashMap();
                    AtributoCampoVO attributeVO = (AtributoCampoVO)ValueObjectManager.getSingleton().getValueObjectProxy(AtributoCampoVO.class);
                    attributeVO.setNome("visivel");
                    attributeVO.setValor("N");
                    attributes.put("visivel", attributeVO);
                    fieldVO.setAtributos(attributes);
                    fieldsVO.put(nomeCampo, fieldVO);
                    if (fieldsBuf.length() > 0) {
                        fieldsBuf.append(",");
                    }

                    fieldsBuf.append(nomeCampo).append(" ").append(" VARCHAR(100) ");
                    order++;
                }

                if (mask != null) {
                    // Hierarchical tables get degree, analytic and parent-key fields.
                    String pkFieldName = (String)pkFields.iterator().next();
                    String grau = "GRAU";
                    String analitico = "ANALITICO";
                    String pai = pkFieldName + "PAI";
                    fieldsVO.put(grau, this.buildHierarchyFieldVO(grau, "Grau", null, "I", tableName, false));
                    CampoVO analiticoCampoVO = this.buildHierarchyFieldVO(analitico, "Analítico", "P", "S", tableName, true);
                    Collection<OpcaoCampoVO> opcoes = new ArrayList();
                    OpcaoCampoVO simVO = (OpcaoCampoVO)ValueObjectManager.getSingleton().getValueObjectProxy(OpcaoCampoVO.class);
                    simVO.setOpcao("Sim");
                    simVO.setValor("S");
                    OpcaoCampoVO naoVO = (OpcaoCampoVO)ValueObjectManager.getSingleton().getValueObjectProxy(OpcaoCampoVO.class);
                    naoVO.setOpcao("Não");
                    naoVO.setValor("N");
                    opcoes.add(simVO);
                    opcoes.add(naoVO);
                    analiticoCampoVO.setOpcoes(opcoes);
                    Map<String, AtributoCampoVO> attributes = new HashMap();
                    AtributoCampoVO atributoCampoVO = (AtributoCampoVO)ValueObjectManager.getSingleton().getValueObjectProxy(AtributoCampoVO.class);
                    atributoCampoVO.setNome("UITabName");
                    atributoCampoVO.setValor("__main");
                    attributes.put("UITabName", atributoCampoVO);
                    analiticoCampoVO.setAtributos(attributes);
                    fieldsVO.put(analitico, analiticoCampoVO);
                    fieldsVO.put(pai, this.buildHierarchyFieldVO(pai, pkFieldName + " pai", null, "I", tableName, false));
                    if (presField != null && presFieldDesc != null) {
                        this.checkIdentifier(presField, extraNameChars);
                        CampoVO apresentacaoCampoVO = this.buildHierarchyFieldVO(presField, presFieldDesc, null, "S", tableName, true);
                        apresentacaoCampoVO.setApresentacao("S");
                        apresentacaoCampoVO.setVisivelGridPesquisa("S");
                        apresentacaoCampoVO.setPermitePesquisa("S");
                        fieldsVO.put(presField, apresentacaoCampoVO);
                    }

                    // Column order in the DDL is GRAU, ANALITICO with a database default of 'S',
                    // the parent column, then the presentation field when both presField and
                    // presFieldDesc are given.
                    if (fieldsBuf.length() > 0) {
                        fieldsBuf.append(",");
                    }

                    fieldsBuf.append(this.getAtomicFieldSQLScript(grau, null, "T", false));
                    fieldsBuf.append(",");
                    fieldsBuf.append(this.getAtomicFieldSQLScript(analitico, "F", "S", false));
                    fieldsBuf.append(" DEFAULT 'S',");
                    fieldsBuf.append(this.getAtomicFieldSQLScript(pai, null, "I", false));
                    if (presField != null && presFieldDesc != null) {
                        fieldsBuf.append(",");
                        fieldsBuf.append(this.getAtomicFieldSQLScript(presField, null, "S", true));
                    }
                }

                TabelaVO tabVO = (TabelaVO)ValueObjectManager.getSingleton().getValueObjectProxy(TabelaVO.class);
                tabVO.setNome(tableName);
                tabVO.setDescricao(tableDescription);
                tabVO.setTipoNumeracao(autoNumFieldName == null ? "M" : "A");
                tabVO.setAdicional("S");
                tabVO.setCampos(new ArrayList(fieldsVO.values()));
                PersistentLocalEntity tableEntity = coreEntityFacade.createEntity("dd.Tabela", tabVO);
                tabVO = (TabelaVO)tableEntity.getValueObject();
                // The auto-number field can only be resolved once the table and its fields exist
                // in the dictionary. Its name must match a field sent or copied, after
                // uppercasing, or the request fails.
                if (autoNumFieldName != null) {
                    FinderWrapper finder = new FinderWrapper("dd.Campo", "this.nomeTabela = ? and this.nome = ?", new Object[]{tableName, autoNumFieldName});
                    Collection c = coreEntityFacade.findByDynamicFinder(finder);
                    if (c.isEmpty()) {
                        throw (MGEModelException)SKError.registry(TSLevel.ERROR, "CORE_E03100", new MGEModelException("Erro interno: O campo informado para autonumeração não foi encontrado na entidade."));
                    }

                    PersistentLocalEntity campoEntity = (PersistentLocalEntity)c.iterator().next();
                    // The first key value of the field entity is its field number.
                    BigDecimal nuCampo = (BigDecimal)((EntityPrimaryKey)campoEntity.getPrimaryKey()).getValues()[0];
                    tabVO.setCampoAutoNum(nuCampo);
                    tableEntity.setValueObject(tabVO);
                }

                InstanciaVO instVO = (InstanciaVO)ValueObjectManager.getSingleton().getValueObjectProxy(InstanciaVO.class);
                instVO.setNome(instanceName);
                instVO.setDescricao(tableDescription);
                instVO.setNomeTabela(tableName);
                instVO.setAdicional("S");
                if (tipoForm != null) {
                    instVO.setTipoForm(tipoForm);
                }

                PersistentLocalEntity instEntity = coreEntityFacade.createEntity("dd.Instancia", instVO);
                // The instance number is returned to the caller in the "instancia" element at the
                // end.
                BigDecimal nuInstancia = (BigDecimal)((EntityPrimaryKey)instEntity.getPrimaryKey()).getValues()[0];
                // With a copied parent key CODEMP and a PK field ID this becomes "CREATE TABLE
                // AD_CLIENTE ( <fields> , CONSTRAINT PK_AD_CLIENTE PRIMARY KEY (CODEMP, ID))".
                // Parent key fields are always listed before the request's PK fields.
                StringBuffer createSQLBuf = new StringBuffer("CREATE TABLE ${table.name} ( ${fields} , CONSTRAINT PK_${table.name} PRIMARY KEY (${pk.names}))");
                StringUtils.replaceString("${table.name}", tableName, createSQLBuf, true);
                StringUtils.replaceString("${fields}", fieldsBuf.toString(), createSQLBuf, true);
                StringUtils.replaceString("${pk.names}", pkFieldsBuf.toString(), createSQLBuf, true);
                // Copies for the anonymous Runnable, which can only capture effectively final
                // locals.
                EntityDAO finalParentDao = parentDAO;
                boolean isHierarchy = mask != null;
                // The physical table is created and registered only after the transaction commits.
                TXManagerUtil.addOnSucessListener(new Runnable() {
                    @Override
                    public void run() {
                        JdbcWrapper jdbcWrapper = null;

                        try {
                            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
                            jdbcWrapper.openSession();
                            Statement stm = jdbcWrapper.getConnection().createStatement();
                            stm.executeUpdate(createSQLBuf.toString());
                            EventListener eventListener = null;
                            // Hierarchy tables are registered with HierarquiaListener, named by
                            // class, with no listener instance.
                            if (isHierarchy) {
                                eventListener = new EventListener() {
                                    public String getClassName() {
                                        return HierarquiaListener.class.getName();
                                    }

                                    public Map getExcludeMethods() {
                                        return null;
                                    }

                                    public Map getIncludeMethods() {
                                        return null;
                                    }

                                    public PersistenceEventListener getListenerInstance() {
                                        return null;
                                    }

                                    public void setListenerInstance(PersistenceEventListener l) {
                                    }
                                };
                            }

                            // Metadata is read from the physical table, so this must follow the
                            // CREATE TABLE.
                            EntityMetadataImpl entity = DataDictionaryUtils.buildEntityMetadata(instanceName, eventListener, jdbcWrapper.getConnection());
                            dwfEntityFacade.registryEntity(entity);
                            TelasAdicionaisBean.this.sendClusterEventCreateEntity(instanceName, BooleanUtils.toStringTrueFalse(isHierarchy));
                            // Only the first reference found is attached to the parent.
                            // refreshRelations makes the parent DAO pick it up.
                            if (finalParentDao != null) {
                                Collection c = EntityLoadingUtils.getReferencesForInstance(finalParentDao.getEntity().getName(), jdbcWrapper.getConnection(), instanceName);
                                if (!c.isEmpty()) {
                                    finalParentDao.getEntity().addEntityReference((EntityReference)c.iterator().next());
                                    finalParentDao.refreshRelations();
                                }
                            }
                        } catch (Exception e) {
                            ServiceContext servCtx = ServiceContext.getCurrent();
                            servCtx.setStatusMessage("Não foi possível criar fisicamente no banco a tabela personalizada");
                            servCtx.setStatus(0);
                            PersistenceError.throwMe(e);
                        } finally {
                            if (jdbcWrapper != null) {
                                jdbcWrapper.closeSession();
                            }

                        }

                    }
                });
                // Maps each parent key field number to the number of its copy in the new table, in
                // parent key order.
                if (parentEntityNum != null) {
                    LinkedHashMap<BigDecimal, BigDecimal> camposLigacao = new LinkedHashMap();
                    Iterator ite = fkFieldsMap.entrySet().iterator();

                    while(ite.hasNext()) {
                        Map.Entry fkFieldEntry = (Map.Entry)ite.next();
                        camposLigacao.put((BigDecimal)fkFieldEntry.getValue(), ((CampoVO)fieldsVO.get(fkFieldEntry.getKey())).getNumero());
                    }

                    LigacaoVO ligacaoVO = (LigacaoVO)ValueObjectManager.getSingleton().getValueObjectProxy(LigacaoVO.class);
                    ligacaoVO.setExcluir("S");
                    DataDictionaryUtils.criarRelacionamentoAdicional(parentEntityNum, nuInstancia, camposLigacao, true, true, ligacaoVO);
                }

                // The mask parameter is created only when both a mask and a "mascaraHierarquia"
                // field attribute were sent.
                if (mask != null && maskName != null) {
                    DataDictionaryUtils.createMaskParameter(EntityFacadeFactory.getDWFFacade(), maskName, mask, "Máscara para " + tableDescription);
                }

                Element instanciaElement = new Element("instancia");
                instanciaElement.setAttribute("numero", nuInstancia.toString());
                ctx.getBodyElement().addContent(instanciaElement);
            }
        } catch (Exception e) {
            // Marks the container transaction for rollback so the dictionary rows created above
            // are undone.
            this.context.setRollbackOnly();
            MGEModelException.throwMe(e);
        } finally {
            if (jdbc != null) {
                jdbc.closeSession();
            }

            JapeSession.close(hnd);
        }

    }

    /**
     * Rejects an empty name or one with a character other than a letter, digit, '_' or one of
     * extraNameChars. A null extraNameChars allows no extras. Character.isLetterOrDigit also
     * accepts non-ASCII letters. "AD_CLIENTE" passes, while "AD-CLIENTE" fails unless the driver
     * reports '-' as an extra character.
     */
    private void checkIdentifier(String name, String extraNameChars) {
        String extra = extraNameChars == null ? "" : extraNameChars;
        boolean valid = name.length() > 0;
        for (int i = 0; valid && i < name.length(); i++) {
            char c = name.charAt(i);
            valid = Character.isLetterOrDigit(c) || c == '_' || extra.indexOf(c) >= 0;
        }
        if (!valid) {
            throw new IllegalArgumentException("Nome inválido: '" + name + "'.");
        }
    }


}
