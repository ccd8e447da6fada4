/*
 * Registers custom entity metadata in the data dictionary. createDDInstance creates or updates the
 * table (dd.Tabela), the instance (dd.Instancia) and each field, with the field's attributes and
 * options. createDDRelationShip then looks up instance and field numbers through reused native
 * queries on TDDINS and TDDCAM, and adds links for the declared relationships and references.
 * Links whose field pairs already exist are skipped. Every name it looks up must already be in the
 * dictionary, or the lookup throws IllegalStateException, so createDDInstance has to run first for
 * each instance involved. createUpdateField is shared by both public methods.
 */
package br.com.meldaria.modelcore.metadata.custom.datadictionary;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityKey;
import br.com.meldaria.jape.metadata.EntityKeyMember;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.data.vo.AtributoCampoVO;
import br.com.meldaria.modelcore.data.vo.CampoVO;
import br.com.meldaria.modelcore.data.vo.InstanciaVO;
import br.com.meldaria.modelcore.data.vo.LigacaoVO;
import br.com.meldaria.modelcore.data.vo.OpcaoCampoVO;
import br.com.meldaria.modelcore.data.vo.TabelaVO;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.FinderException;

import org.jdom.Element;

public class CustomDataDictionaryManager {

    

    /**
     * Builds the instance lookup with a named NOMEINSTANCIA parameter, which getNuInstancia sets
     * before each run, so one statement can serve many names.
     */
    public static NativeSql buildInstanceQuery(JdbcWrapper jdbc){
         NativeSql query = new NativeSql(jdbc);
         query.appendSql("SELECT NUINSTANCIA FROM TDDINS WHERE NOMEINSTANCIA = :NOMEINSTANCIA");
         return query;
    }
    
    /**
     * Counts TDDLGC rows between the two named instances that match any of the given field pairs
     * (origin number as key, destination as value), and reports true when the count covers the
     * number of pairs. Example: with 2 pairs and only 1 stored, the count is 1, which is less than
     * 2, so the result is false.
     */
    private static boolean existsRelationShip(JdbcWrapper jdbc,String instOrig,String instDest, Map<BigDecimal, BigDecimal> fields) throws Exception {
        NativeSql query = new NativeSql(jdbc);
        query.appendSql(" SELECT ");
        query.appendSql(" 	  COUNT(1) ");
        query.appendSql(" FROM ");
        query.appendSql("     TDDLIG LIG ");
        query.appendSql("     INNER JOIN TDDLGC LGC ON LGC.NUINSTORIG = LIG.NUINSTORIG AND LGC.NUINSTDEST = LIG.NUINSTDEST ");
        query.appendSql("     INNER JOIN TDDINS INSORIG ON INSORIG.NUINSTANCIA = LIG.NUINSTORIG ");
        query.appendSql("     INNER JOIN TDDINS INSDEST ON INSDEST.NUINSTANCIA = LIG.NUINSTDEST  ");
        query.appendSql(" WHERE ");
        query.appendSql("     INSORIG.NOMEINSTANCIA = ? AND ");
        query.addParameter(instOrig);
        
        query.appendSql("     INSDEST.NOMEINSTANCIA = ? AND ");
        query.addParameter(instDest);
        query.appendSql("     ( ");
        boolean first = true;
        // Positional parameters line up in text order: origin name, destination name, then for
        // each pair its origin and destination numbers, matching the two placeholders appended in
        // the same iteration.
        for (BigDecimal localField : fields.keySet()) {
            query.addParameter(localField);
            query.addParameter(fields.get(localField));
            if(!first){
                query.appendSql(" OR ");
            }            
            query.appendSql(" (LGC.NUCAMPOORIG = ? AND LGC.NUCAMPODEST = ?) ");
            first = false;
        }
        query.appendSql("     ) ");
        
        ResultSet rs = query.executeQuery();
        if(rs.next()){
            // Using >= rather than == still reports true when the same pair is stored under more
            // than one link and the count exceeds the map size.
            if(rs.getInt(1) >= fields.size()){
                return true;
            }else{
                return false;
            }
        }
        return false;
    }

    /**
     * For each declared relationship it resolves numbers, validates the new link, builds its flags
     * and writes it only when the pairs are not yet linked; references are then written with this
     * instance as the destination.
     */
    public static void createDDRelationShip(JdbcWrapper jdbc, EntityFacade coreFacade,
            CustomInstanceMetadata instance) throws Exception {

        NativeSql instQuery = CustomDataDictionaryManager.buildInstanceQuery(jdbc);
        // Both lookups run once per name inside the loops, so statement reuse avoids re-preparing
        // them on every call.
        instQuery.setReuseStatements(true);
         
        NativeSql campoQuery = new NativeSql(jdbc);
        campoQuery.appendSql("SELECT NUCAMPO FROM TDDCAM WHERE NOMETAB = :NOMETABELA AND NOMECAMPO = :NOMECAMPO");
        campoQuery.setReuseStatements(true);
        
        // Throws IllegalStateException when the local instance has not been registered yet.
        BigDecimal nuLocalInstance = getNuInstancia(instQuery, instance.getInstanceName());

        Collection<CustomRelationShipMetadata> relationShip = instance.getRelationShip();
        if (relationShip != null) {
            for (CustomRelationShipMetadata rel : relationShip) {
                BigDecimal nuTargetInstance = getNuInstancia(instQuery, rel.getEntityName());

                // Keys are local field numbers and values target field numbers, kept in
                // declaration order; two local names that resolve to the same number would
                // overwrite each other.
                LinkedHashMap<BigDecimal, BigDecimal> fields = new LinkedHashMap<BigDecimal, BigDecimal>();
                
                // Field names (local to target) are kept apart from the numbers because the target
                // key check in createConstraintInTarget compares names.
                HashMap<String,String> fieldNames = new HashMap<String,String>();
                List<Element> fieldsList = new ArrayList();
                for (String localField : rel.getFields().keySet()) {
                    // Each pair is also expressed as a "fields" element carrying both numbers as
                    // attributes, the form validarNovaLigacao takes.
                    Element fieldElem = new Element("fields");
                    String targetField = rel.getFields().get(localField);
                    fieldNames.put(localField,targetField);
                    BigDecimal nuLocalField = getNuCampo(campoQuery,instance.getTableName(), localField);
                    BigDecimal nuTargetField = getNuCampo(campoQuery,rel.getTableName(), targetField);
                    fields.put(nuLocalField,nuTargetField);
                    fieldElem.setAttribute("targetField", nuTargetField.toString());
                    fieldElem.setAttribute("localField", nuLocalField.toString());
                    fieldsList.add(fieldElem);
                }

                
                // When validation returns false nothing is written for this relationship and the
                // loop moves on with no error.
                boolean podeCriarLigacao = DataDictionaryUtils.validarNovaLigacao(coreFacade,nuLocalInstance, nuTargetInstance, fieldsList, true);
                if(podeCriarLigacao){
                    // The link is written against the number of the instance returned here rather
                    // than nuTargetInstance directly.
                    InstanciaVO targetInstanceVO = DataDictionaryUtils.getInstanceToAditionalRelationship(coreFacade, jdbc,
                            nuLocalInstance, nuTargetInstance);
                    LigacaoVO ligacaoVO = (LigacaoVO) ValueObjectManager.getSingleton().getValueObjectProxy(LigacaoVO.class);
                    // The boolean flags are stored as "S"/"N" strings.
                    ligacaoVO.setInserir(rel.isInsertFlag() ? "S" : "N");
                    ligacaoVO.setExcluir(rel.isRemoveFlag() ? "S" : "N");
                    ligacaoVO.setAlterar(rel.isUpdateFlag() ? "S" : "N");
                    ligacaoVO.setTipo(rel.getType());
                    ligacaoVO.setExpressao(rel.getExpression());
                    // The existence check by instance names and field pairs keeps repeated runs
                    // from adding the same link twice.
                    if(!existsRelationShip(jdbc,instance.getInstanceName(),rel.getEntityName(), fields)){
                        // The constraint is created on the target only when the target field names
                        // cover its whole primary key.
                        boolean createOnTarget = createConstraintInTarget(instance.getInstanceName(),rel.getEntityName(),fieldNames);
                        DataDictionaryUtils.criarRelacionamentoAdicional(
                                nuLocalInstance, targetInstanceVO.getNumero(),
                                fields, true, createOnTarget, ligacaoVO);
                    }
                }
            }
        }

        Collection<CustomReferenceMetadata> references = instance.getReferences();
        if (references != null) {
       
        // For references the direction is reversed: the referenced entity is the origin, so keys
        // are source field numbers and values the local foreign-key field numbers.
        for (CustomReferenceMetadata ref : references) {
            LinkedHashMap<BigDecimal, BigDecimal> fields = new LinkedHashMap<BigDecimal,BigDecimal>();
            Map<String, CustomFieldMetadata> fieldsMetadata = ref.getFields();
            for (String localField : fieldsMetadata.keySet()) {
                CustomFieldMetadata sourceField = fieldsMetadata.get(localField);
                // The source field is created or updated in the referenced table first, so its
                // number exists before it is read.
                PersistentLocalEntity fieldEntity = createUpdateField(coreFacade,ref.getTableName(), sourceField);
                CampoVO fieldVO = (CampoVO) fieldEntity.getValueObject();
                //Chave estrangeira é o local field
                BigDecimal nuLocalField = getNuCampo(campoQuery,instance.getTableName(), localField);
                //Campo original que é referenciado pela instancia
                BigDecimal nuSourceField = fieldVO.getNumero();
                fields.put(nuSourceField,nuLocalField);
            }
            
            BigDecimal nuSourceInstance = getNuInstancia(instQuery, ref.getEntityName());
            if(!existsRelationShip(jdbc, ref.getEntityName(), instance.getInstanceName(), fields )) {
                // References are written without a LigacaoVO and with constraint creation on the
                // target turned off.
                DataDictionaryUtils.criarRelacionamentoAdicional(
                    nuSourceInstance, nuLocalInstance, fields, true, false);
            }
            
        }    
        }
    }
    
    /**
     * Loads the target entity's DAO through the DWF facade and reports whether the given target
     * field names contain every member of its primary key.
     */
    private static boolean createConstraintInTarget(String localEntityName, String targetEntityName,Map<String, String> fieldNames) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        boolean createConstraint = true;
        EntityDAO targetDAO = DataDictionaryUtils.getDao(targetEntityName, dwfEntityFacade);
        if (!pkIsComplete(targetDAO, fieldNames.values())) {
            createConstraint = false;
        }
        return createConstraint;
    }

    /**
     * Returns false at the first key member whose field name is not among the names; extra names
     * do not matter. Example: key (A,B) with names {A,B,C} gives true, with {A} gives false; an
     * entity with no key members gives true.
     */
    private static boolean pkIsComplete(EntityDAO dao, Collection<String> fieldNames) {
        // PK da entidade
        EntityKey pk = dao.getEntity().getEntityKey();
        for (Object member : pk.getMembers()) {
            EntityKeyMember m = (EntityKeyMember) member;
            if (!fieldNames.contains(m.getFieldName())) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Reuses the prepared query by resetting both named parameters and returns NUCAMPO from the
     * first row only; throws IllegalStateException when the table has no such field.
     */
    private static BigDecimal getNuCampo(NativeSql query,String nomeTabela,String nomeCampo) throws Exception{
        query.setNamedParameter("NOMETABELA", nomeTabela);
        query.setNamedParameter("NOMECAMPO", nomeCampo);
        ResultSet rs = query.executeQuery();
        if(rs.next()){
            return rs.getBigDecimal("NUCAMPO");
        }else{
            throw new IllegalStateException(String.format("Erro interno: Campo não foi localizado. [Tabela=%s, Campo=%s]",nomeTabela,nomeCampo));
        }
        
    }

    /**
     * Same pattern as getNuCampo for instances: the first row's NUINSTANCIA is returned, and
     * IllegalStateException is thrown when the name is not registered.
     */
    public static BigDecimal getNuInstancia(NativeSql query, String nomeInstancia) throws Exception {
        query.setNamedParameter("NOMEINSTANCIA", nomeInstancia);
        ResultSet rs = query.executeQuery();
        if(rs.next()){
            return rs.getBigDecimal("NUINSTANCIA");
        }else{
            throw new IllegalStateException(String.format("Erro interno: A instância \"%s\" não existe no Dicionário de dados.",nomeInstancia));
        }
    }

    /**
     * Finds the field by name and table, or starts from a default value object, then writes its
     * descriptive columns and marks it as additional. Its attributes and options are then created
     * or updated, keyed by the field's number. Existing system fields are returned untouched.
     */
    private static PersistentLocalEntity createUpdateField(EntityFacade coreFacade, String tableName,
            final CustomFieldMetadata fieldMetadata) throws Exception {
        
        PersistentLocalEntity campoEntity = null;
        CampoVO campoVO = null;
        
        Collection<PersistentLocalEntity> entities = coreFacade.findByDynamicFinder(new FinderWrapper(
                "dd.Campo",
                "this.nome = ? AND this.nomeTabela = ?", new Object[] { fieldMetadata.getFieldName(), tableName }));
        
        if (!entities.isEmpty()) {
            campoEntity = entities.iterator().next();
            campoVO = (CampoVO) campoEntity.getValueObject();
            // Only fields that already exist are skipped this way; a system field not yet in the
            // dictionary is still created below.
            if(fieldMetadata.isSystemField()){
                //n atualizar propriedades dos campos de sistema
                return campoEntity;
            }
        } else {
            campoVO = (CampoVO) coreFacade.getDefaultValueObjectInstance("dd.Campo",
                    CampoVO.class);
        }
        
        String nomeCampo = fieldMetadata.getFieldName();

        campoVO.setNomeTabela(tableName);
        campoVO.setNome(nomeCampo);
        campoVO.setDescricao(fieldMetadata.getDescription());
        campoVO.setTipo(fieldMetadata.getDataType());
        campoVO.setTipoApresentacao(fieldMetadata.getPresentationType());
        campoVO.setExpressao(fieldMetadata.getExpression());
        campoVO.setPermitePesquisa(fieldMetadata.isAllowSearch() ? "S" : "N");
        campoVO.setCalculado(fieldMetadata.isCalculated() ? "S" : "N");
        campoVO.setPermitePadrao(fieldMetadata.isAllowDefault() ? "S" : "N");
        campoVO.setVisivelGridPesquisa(fieldMetadata.isVisibleOnSearch() ? "S" : "N");
        campoVO.setAdicional("S");
        if (campoEntity == null) {
            campoEntity = coreFacade.createEntity("dd.Campo", campoVO);
        } else {
            campoEntity.setValueObject(campoVO);
        }
        // The value object is read back after create/update because a new field only gets its
        // number on creation, and the attribute and option keys below need it.
        campoVO = (CampoVO) campoEntity.getValueObject();
        
        Map<String, String> propertiesMap = fieldMetadata.getProperties();
        if (propertiesMap != null) {
            for (String propName : propertiesMap.keySet()) {
                String propValue = propertiesMap.get(propName);
                
                if ("mascaraHierarquia".equals(propName)) {
                    // A value shaped NAME_PARAMVALUE=mask is split: NAME is stored as the
                    // attribute and a mask parameter is created with the rest. Example:
                    // "M1_PARAMVALUE=9.99" stores "M1" and creates a mask "9.99". Values that
                    // don't match are stored unchanged.
                    Matcher m = Pattern.compile("^(\\w+)_PARAMVALUE=(.+)$").matcher(propValue);
                    if (m.matches()){
                        propValue = m.group(1);
                        String maskValue = m.group(2);
                        DataDictionaryUtils.createMaskParameter(EntityFacadeFactory.getDWFFacade(), propValue,
                                maskValue, "Máscara para " + tableName);
                    }
                }

                // Attributes are keyed by (field number, property name); a FinderException means
                // none exists, so the catch branch creates it.
                try {
                    PersistentLocalEntity attributoEntity = coreFacade.findEntityByPrimaryKey(
                            "dd.AtributoCampo",
                            new Object[] { campoVO.getNumero(), propName });
                    AtributoCampoVO propertyVO = (AtributoCampoVO) attributoEntity.getValueObject();
                    propertyVO.setValor(propValue);
                    attributoEntity.setValueObject(propertyVO);
                } catch (FinderException finderException) {
                    AtributoCampoVO propertyVO = (AtributoCampoVO) coreFacade
                            .getDefaultValueObjectInstance("dd.AtributoCampo",
                                    AtributoCampoVO.class);
                    propertyVO.setNumeroCampo(
                            campoVO.getNumero() );
                    propertyVO.setNome(propName);
                    propertyVO.setValor(propValue);
                    coreFacade.createEntity("dd.AtributoCampo",
                            propertyVO);
                }
            }

        }

        Map<String, String> optionsMap = fieldMetadata.getOptions();
        if (optionsMap != null) {
            // Option order starts at 0 and follows the map's iteration order; map keys are stored
            // values and map values are their labels.
            int ordem = 0;
            for (String optValue : optionsMap.keySet()) {
                String optName = optionsMap.get(optValue);

                PersistentLocalEntity opcaoEntity = null;
                OpcaoCampoVO optionVO = null;
                // Options are keyed by (field number, value); a FinderException leads to creating
                // the option.
                try {
                    opcaoEntity = coreFacade.findEntityByPrimaryKey(
                            "dd.OpcaoCampo",
                            new Object[] { campoVO.getNumero(), optValue });
                    optionVO = (OpcaoCampoVO) opcaoEntity.getValueObject();
                    optionVO.setOpcao(optName);
                } catch (FinderException finderException) {
                    optionVO = (OpcaoCampoVO) coreFacade
                            .getDefaultValueObjectInstance("dd.OpcaoCampo",
                                    AtributoCampoVO.class);
                    
                    optionVO.setNumeroCampo(campoVO.getNumero());
                    optionVO.setValor(optValue);
                    optionVO.setOpcao(optName);
                    opcaoEntity = coreFacade.createEntity("dd.OpcaoCampo", optionVO);
                    // The created entity's value object is taken back so the default flag and
                    // order below update the stored row.
                    optionVO = (OpcaoCampoVO) opcaoEntity.getValueObject();
                }
                // Only the option whose value equals the field's default option gets "S"; all
                // others are set to "N" on every run.
                optionVO.setPadrao(
                        optValue.equals(fieldMetadata.getDefaultOption()) ? "S" : "N");
                optionVO.setOrdem(new BigDecimal(ordem++));
                // This runs for both branches, so a newly created option is written a second time
                // with its default flag and order.
                opcaoEntity.setValueObject(optionVO);
            }
        }

        return campoEntity;

    }

    /**
     * Creates or updates the table by name, then the instance by name and table, and then every
     * field. The table is written before the fields so it can be updated again with the
     * auto-number field once that field's number is known.
     */
    public static void createDDInstance(EntityFacade coreFacade, CustomInstanceMetadata instance) throws Exception {

        PersistentLocalEntity tabelaEntity = null;
        TabelaVO tabelaVO = null;
        try {
            tabelaEntity = coreFacade
                    .findEntityByPrimaryKey("dd.Tabela", new Object[] {instance.getTableName() });
            tabelaVO = (TabelaVO) tabelaEntity.getValueObject();
        } catch (FinderException finderException) {
            tabelaVO = (TabelaVO) coreFacade
                    .getDefaultValueObjectInstance("dd.Tabela", InstanciaVO.class);
        }
        tabelaVO.setNome(instance.getTableName());
        tabelaVO.setDescricao(instance.getTableDescription());
        tabelaVO.setAdicional("S");

        tabelaVO.setTipoNumeracao(instance.getSequenceType());

        if (tabelaEntity != null) {
            tabelaEntity.setValueObject(tabelaVO);
        } else {
            tabelaEntity = coreFacade.createEntity("dd.Tabela", tabelaVO);
        }
        // Re-reading the table's value object lets the later setCampoAutoNum update start from the
        // stored state.
        tabelaVO = (TabelaVO) tabelaEntity.getValueObject();

        PersistentLocalEntity instanciaEntity = null;
        InstanciaVO instanciaVO = null;

        // Instances are matched on both name and table, so the same instance name on another table
        // creates a new row.
        Collection<PersistentLocalEntity> entities = coreFacade.findByDynamicFinder(new FinderWrapper(
                "dd.Instancia", "this.nome = ? AND this.nomeTabela = ?",
                new Object[] { instance.getInstanceName(), instance.getTableName() }));

        if (!entities.isEmpty()) {
            instanciaEntity = entities.iterator().next();
            instanciaVO = (InstanciaVO) instanciaEntity.getValueObject();
        } else {
            instanciaVO = (InstanciaVO) coreFacade.getDefaultValueObjectInstance("dd.Instancia",
                    InstanciaVO.class);
        }
        
        instanciaVO.setNomeTabela(instance.getTableName());
        instanciaVO.setNome(instance.getInstanceName());
        instanciaVO.setDescricao(instance.getInstanceDescription());
        instanciaVO.setExpressao(instance.getExpression());
        instanciaVO.setAdicional("S");
        if (instanciaEntity == null) {
            coreFacade.createEntity("dd.Instancia", instanciaVO);
        } else {
            instanciaEntity.setValueObject(instanciaVO);
        }

        String autoNumField = instance.getSequenceFieldName();

        // Fields are processed only after the table and instance rows exist.
        for (CustomFieldMetadata fieldMetadata : instance.getFields()) {
            PersistentLocalEntity campoEntity = createUpdateField(coreFacade,instance.getTableName(), fieldMetadata);
            CampoVO campoVO = (CampoVO) campoEntity.getValueObject();
            String nomeCampo = campoVO.getNome();
            
            // Only the matching field is set to "S"; other fields' presentation flag is left as it
            // was.
            if (nomeCampo.equals(instance.getPresentationField())) {
                campoVO.setApresentacao("S");
                campoEntity.setValueObject(campoVO);
            }

            // The table's auto-number column stores the field number, which exists only after
            // createUpdateField has persisted the field.
            if (nomeCampo.equals(autoNumField)) {
                tabelaVO.setCampoAutoNum(campoVO.getNumero());
                tabelaEntity.setValueObject(tabelaVO);
            }
        }
    }

}
