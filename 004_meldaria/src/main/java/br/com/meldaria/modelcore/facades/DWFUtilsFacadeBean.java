/*
 * Serves data-dictionary lookups to screens and runs lookup searches. It resolves instances,
 * fields, links and key fields through the core metadata facade, and queries data through the data
 * facade. Nearly every public method opens a JapeSession, often a JDBC session too, and closes
 * them in a finally block; failures are rethrown through DataDictionaryException.throwMe or
 * MGEModelException.throwMe. The main search path is aplicaPesquisa. It assembles a where clause
 * and a parallel parameter list from the typed criterion, the links from getLigacoes, the values
 * indexed by buildControlValues, and a control's searchCriteria and keySetExpression properties,
 * then runs a dynamic finder. The field a user last searched by is written to a per-user XML
 * document, and getCamposCriterioPesquisa reads it back to choose the default criterion field.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.DataSourceDescriptor;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.dao.TXLock;
import br.com.meldaria.jape.metadata.EntityKeyMember;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.DataDictionaryException;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.data.vo.AtributoCampoVO;
import br.com.meldaria.modelcore.data.vo.CampoTelaVO;
import br.com.meldaria.modelcore.data.vo.CampoVO;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.data.vo.InstanciaVO;
import br.com.meldaria.modelcore.data.vo.LigacaoCampoVO;
import br.com.meldaria.modelcore.data.vo.PropriedadeControleVO;
import br.com.meldaria.modelcore.data.vo.ScriptVO;
import br.com.meldaria.modelcore.metadata.DataDictionaryCache;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.CampoApresentacaoInfo;
import br.com.meldaria.modelcore.util.ControleUtils;
import br.com.meldaria.modelcore.util.CriterioPesquisa;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.FieldConfigManager;
import br.com.meldaria.modelcore.util.I18nManager;
import br.com.meldaria.modelcore.util.InstancePathNodeBuilder;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ModelSessionManager;
import br.com.meldaria.modelcore.util.RelationshipMetadata;
import br.com.meldaria.modelcore.util.UserConfigXMLDocumentBuilder;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ReflectUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Abstract session bean; the container hands it a context through setSessionContext, and
 * aplicaPesquisa uses that context to mark the transaction for rollback when a search fails.
 */
public abstract class DWFUtilsFacadeBean implements SessionBean {

    /**
     * Context set by the container in setSessionContext; only aplicaPesquisa reads it, to call
     * setRollbackOnly when the search throws.
     */
    private SessionContext ctx;

    /**
     * Delegates to the two-argument form with an empty order-by string.
     */
    public Collection aplicaPesquisa(CriterioPesquisa criterioPesquisa)
            throws DataDictionaryException {
        return aplicaPesquisa(criterioPesquisa, "");
    }

    /**
     * Reads the core parameter named "BUSCA." plus the upper-cased table name, so table abc gives
     * BUSCA.ABC; an empty value is turned into null so callers fall back to their other field
     * choices. A null table name throws NullPointerException.
     */
    private String getCampoBuscaParam(String nomeTabela) throws Exception {
        return StringUtils.getEmptyAsNull((String) (new MGECoreParameter()).getParameter("BUSCA."
                + nomeTabela.toUpperCase(), 2, 0));
    }

	/**
	 * Builds a where clause in buf and an ordered params list, runs them as a dynamic finder on
	 * the destination entity and returns value objects. Each fragment adds its values to params at
	 * the moment it appends its '?' marks, so placeholders and values stay aligned by position;
	 * every fragment after the first is joined with AND. The JDBC session, the session context
	 * properties and the JapeSession are all released in finally.
	 */
	public Collection aplicaPesquisa(CriterioPesquisa criterioPesquisa, 
			String orderBy) throws DataDictionaryException {
        JapeSession.SessionHandle hnd     = null;
        I18nManager               i18n    = I18nManager.getInstance();
        JdbcWrapper               jdbc    = null;

        try {
            hnd = JapeSession.open();
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            // With an authentication ID, the user's model session is published in
            // JapeSessionContext for code that runs under this session; finally clears it again.
            if (criterioPesquisa.getAuthenticationID() != null) {
                JapeSessionContext.putProperty("modelSession", ModelSessionManager.getSingleton().getSession(criterioPesquisa.getAuthenticationID()));
            }
            
            InstanciaVO       instDestVO = criterioPesquisa.getRsmd().getInstApresentacao();
            InstanciaVO       instOrigVO = criterioPesquisa.getRsmd().getInstOrigem();
            boolean           autoReferencia = false; 
        
            // Without a presentation instance the search runs on the origin instance itself;
            // autoReferencia then skips the entity-reference criteria further down, which only
            // apply between two distinct instances.
            if (instDestVO == null) {
                instDestVO = instOrigVO;
                autoReferencia = true;
            }
    
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            // DAOs are looked up through getNomeEntidade, so a child instance searches through its
            // parent's entity.
            EntityDAO        targetDao = dwfEntityFacade.getDAOInstance(getNomeEntidade(instDestVO));
            DataSourceDescriptor targetDSDescriptor = targetDao.getDSDescriptorForData();
            // Dialect code 1 sets isSqlServer, which, together with the collation check below,
            // decides whether the text criterion is wrapped in ignorecase(...).
            boolean isSqlServer = targetDSDescriptor.getDialect() == 1;
    
            EntityDAO        rootDao = dwfEntityFacade.getDAOInstance(getNomeEntidade(instOrigVO));
            StringBuffer      buf = new StringBuffer();
            // Main object alias of the destination entity, used to qualify the criterion field and
            // the linked destination fields.
            String            objectName = targetDao.getEntity().getMainObject();
            Collection        params     = new ArrayList();
            String            criterio = null;
    
            // A blank value or the literal text "null" means no typed criterion, so only the link,
            // extra, literal and control criteria filter the result.
            if ((StringUtils.getEmptyAsNull(criterioPesquisa.getValor()) != null) && (!"null".equals(criterioPesquisa.getValor()))) {
                criterio = criterioPesquisa.getValor();
            }

            if (criterio != null) {
                CampoVO    campoCriterio = criterioPesquisa.getCampoCriterio();
                String     nomeTabela = campoCriterio.getNomeTabela();
                boolean    ehNumerico = "N-I-F".indexOf(campoCriterio.getTipo()) > -1;
                String     nomeCampo = null;

                // Column choice, in order: for a presentation field ("S"), unless the caller asked
                // to use the field picked in the popup, the BUSCA.<TABLE> parameter may name
                // another column; then a calculated field may use its secondaryPresentation
                // attribute value; otherwise the field's own name is used.
                if ("S".equals(campoCriterio.getApresentacao()) && !criterioPesquisa.isUsaCampoSelecionadoPopUP()) {
                    nomeCampo = getCampoBuscaParam(nomeTabela);
                }
                if (nomeCampo == null) {
                    if ("S".equals(campoCriterio.getCalculado())) {
                        AtributoCampoVO attrSecondaryPresentation = (AtributoCampoVO)campoCriterio.getAtributos("secondaryPresentation");
                        if (attrSecondaryPresentation!=null) {
                            nomeCampo = attrSecondaryPresentation.getValor();
                        }
                    }
                }
                if (nomeCampo == null) {
                    nomeCampo = campoCriterio.getNome();
                }
                // By default the column is qualified with the main object, e.g. Obj.NOME.
                String instFieldName = objectName + "." + nomeCampo;
                // A field from a table other than the destination's must carry an instanciaVO
                // property; it is then reached through the relation path instanceName->field
                // instead of the main object, and without that property the search fails.
                if (!nomeTabela.equals(instDestVO.getNomeTabela())) {
                    if (!((DynamicVO)campoCriterio).containsProperty("instanciaVO"))
                        throw (IllegalStateException) SKError.registry(
                            TSLevel.ERROR, "CORE_E01959",  new IllegalStateException(i18n.getDescricao(jdbc, "excepCampoInstancSemInfo",  "Erro interno: Campo de instancia estrangeira sem informações de instancia.")));
                    
                    InstanciaVO targetInstVO = (InstanciaVO) ((DynamicVO)campoCriterio).getProperty("instanciaVO");
                    instFieldName = targetInstVO.getNome() + "->" + nomeCampo;
                }
                // Numeric criteria use equality after a decimal comma is turned into a dot, so
                // "1,5" becomes BigDecimal 1.5; text that does not parse is reported as an invalid
                // criterion for a numeric type.
                if (ehNumerico) {
                    buf.append(instFieldName).append(" = ?");
                    try {
                        if (criterio != null) {
                            params.add(BigDecimalUtil.valueOf(criterio.replace(",", ".")));
                        }
                    } catch (Exception e) {
                        throw (DataDictionaryException) SKError.registry(
                            TSLevel.ERROR,  "CORE_E01960", new DataDictionaryException(i18n.getDescricao(jdbc, "exceptionCriterioInvalido",  "Critério inválido para um tipo numérico: ") + criterio));
                    }
                } else {
                    // Text criteria use like; ignorecase(...) is left out only when the target is
                    // isSqlServer and getCaseInsensitiveAccentInsensitive returns true for the
                    // current connection.
                    if ((isSqlServer) && (targetDSDescriptor.getCaseInsensitiveAccentInsensitive(jdbc.getConnection()))) {
                        buf.append(instFieldName).append(" like ? ");
                    } else {
                        buf.append("ignorecase(").append(instFieldName).append(") like ignorecase(?)");
                    }
                    // A trailing % is appended when absent and the value is upper-cased, so "abc"
                    // becomes "ABC%", a prefix match; a % placed elsewhere by the user also acts
                    // as a wildcard.
                    if (criterio.charAt(criterio.length() - 1) != '%') {
                        criterio = criterio + '%';
                    }
                    params.add(criterio.toUpperCase());
                }
            }
    
            // These are the origin-to-destination links other than the origin field's own link
            // (see getLigacoes(RelationshipMetadata)); each may add an equality between a
            // destination field and a value taken from the caller's screen.
            Collection ligacoes = getLigacoes(criterioPesquisa.getRsmd());
            Iterator          ite = null;
            ControlValues     controlValues = null;
    
            // Link values are indexed only when the caller supplied valoresLigacoes; with none,
            // every link is treated as having no value.
            if (criterioPesquisa.getValoresLigacoes() != null) {
                controlValues = buildControlValues(criterioPesquisa);
            }
            if (!ligacoes.isEmpty()) {
                ite = ligacoes.iterator();
                while (ite.hasNext()) {
                    LigacaoCampoVO ligVO     = (LigacaoCampoVO) ite.next();
                    CampoVO           camOrig   = ligVO.getCampoOrigem();
                    CampoVO           camDest   = ligVO.getCampoDestino();
                    // Values are looked up by origin field name, the index buildControlValues
                    // fills in both of its modes.
                    Object            paramValue = controlValues != null ? controlValues.getByFieldName(camOrig.getNome()) : null;
        
                    // A link with a value adds objectName.destField = ? with the value converted
                    // to the origin field's type; a link without one is skipped unless its origin
                    // is mandatory ("S"), in which case the search fails naming the missing
                    // field's description.
                    if (paramValue != null) {
                        if (buf.length() > 0) {
                            buf.append(" and ");
                        }
        
                        buf.append(objectName);
                        buf.append('.');
                        buf.append(camDest.getNome());
                        buf.append(" = ?");
        
                        params.add(ControleUtils.getValorCampoTipado(camOrig.getTipo(), paramValue));
                    } else {
                        if ("S".equals(ligVO.getOrigemObrigatoria())) {
                            throw (DataDictionaryException) SKError.registry(TSLevel.ERROR, "CORE_E01961",new DataDictionaryException(i18n.getDescricao(jdbc, "excepInforNeceparapesq",
                                            "Informação necessária para esta pesquisa: ") + camOrig.getDescricao()));
                        }
                    }
                }
            }

            // Extra criteria map destination field names to values; each becomes this.field = ?
            // with the value converted by the DAO to that field's type, in the map's iteration
            // order.
            if (criterioPesquisa.getOutrosCriterios() != null) {
                ite = criterioPesquisa.getOutrosCriterios().entrySet().iterator();
                while (ite.hasNext()) {
                    Map.Entry e = (Map.Entry) ite.next();
        
                    if (buf.length() > 0) {
                        buf.append(" and ");
                    }
        
                    buf.append("this.").append(e.getKey()).append(" = ?");

                    params.add(targetDao.getFieldTypedValue(e.getValue(), (String) e.getKey()));
                }
            }
    
            // Literal criteria text is appended as given and its parameter list is appended after
            // the values already collected, so the '?' marks in that text must match that list in
            // order.
            if (StringUtils.getEmptyAsNull(criterioPesquisa.getLiteralCriteria()) != null) {
                if (buf.length() > 0) {
                    buf.append(" and ");
                }
                
                buf.append(criterioPesquisa.getLiteralCriteria());
                
                if (criterioPesquisa.getLiteralCriterioParameters() != null) {
                    params.addAll(criterioPesquisa.getLiteralCriterioParameters());
                }
            }
            

            // When searching a distinct destination instance, the root entity's reference to it
            // may carry its own criteria; that text is appended and adds no parameters.
            if (!autoReferencia) {
                EntityReference reference = rootDao.getEntity().getEntityReference(instDestVO.getNome());
                
                if ((reference != null) && (reference.getCriteria() != null)) {
                    if (buf.length() > 0) {
                        buf.append(" AND ");
                    }
                    buf.append(reference.getCriteria());
                }
            }

            
            // The control's searchCriteria becomes a parenthesized clause; buildCriterioVariavel
            // appends its own values to params, so it has to run after every earlier fragment has
            // added its values.
            String criterioVar = buildCriterioVariavel(criterioPesquisa, controlValues, params);
            if (criterioVar != null) {
            	if (buf.length() > 0) {
            		 buf.append(" AND ");
            	}
            	buf.append("(").append(criterioVar).append(")");
            }
            
            // The control's keySetExpression limits results to keys returned by an IN subquery;
            // the empty string returned when there is none becomes null here and adds nothing.
            String keySetSql = StringUtils.getEmptyAsNull(processKeySetExpression(criterioPesquisa, targetDao));
            if (keySetSql != null) {
            	if (buf.length() > 0) {
            		 buf.append(" AND ");
            	}
            	buf.append(keySetSql);
            }
            
            String nomeEntidade = getNomeEntidade(instDestVO);
            // When requested, finder listeners are switched off for the destination entity on this
            // session handle before the finder runs.
            if (criterioPesquisa.isIgnoreFinderListener())  hnd.addIgnoreFinderListener(nomeEntidade);
            	
            // An empty parameter list is passed as null rather than as an empty array.
            FinderWrapper finder = new FinderWrapper(nomeEntidade, null, buf.toString(), params.isEmpty()?null:params.toArray());
            finder.setIgnoreEntityCriteria(criterioPesquisa.isIgnoreEntityCriteria());
            finder.setOrderBy(orderBy);
            // The finder returns entities; each one is converted to its value object for the
            // caller.
            Collection        c          = dwfEntityFacade.findByDynamicFinder(finder);
            Collection        result     = new ArrayList();
            ite = c.iterator();
            while (ite.hasNext()) {
                
                result.add(((PersistentLocalEntity) ite.next()).getValueObject());
            }
            
            // When requested, the criterion field used here is stored as the user's last search
            // field for the destination instance; getCamposCriterioPesquisa reads it back through
            // getUltimoCampoPesquisa.
            if (criterioPesquisa.isSalvarEstadoPesquisa()) {
            	salvarEstadoPesquisa(criterioPesquisa, instDestVO.getNome());
            }
            
            
            return result;
        } catch (Exception e) {
            ctx.setRollbackOnly();
            DataDictionaryException.throwMe(e);
            return null;
        }
        finally {
            // Cleanup order on every exit: JDBC session, then the context properties put above,
            // then the JapeSession.
            JdbcWrapper.closeSession(jdbc);
            JapeSessionContext.clear();
            JapeSession.close(hnd);
        }
    }

    /**
     * Builds a search control in memory from three names. It resolves the origin and destination
     * instances, the origin field in the origin table and a presentation field of the destination
     * table, failing with a distinct error code for each one not found. The result is a
     * ControleTelaVO of type "CP", the type buildControlValues requires. Its CampoTelaVO ties the
     * origin field to the destination presentation field.
     */
    public ControleTelaVO buildControlePesquisa(String nomeInstanciaOrig, String nomeCampoOrig, String nomeInstanciaDest) throws DataDictionaryException {
        JapeSession.SessionHandle hnd = null;
        I18nManager i18n = I18nManager.getInstance();
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();

            EntityFacade mdFacade = EntityFacadeFactory.getCoreFacade();

            FinderWrapper finder = new FinderWrapper("dd.Instancia", null, "instancia.nome = ?", new Object[] { nomeInstanciaOrig });

            Collection c = mdFacade.findByDynamicFinderAsVO(finder);

            if (c.isEmpty()) {
                throw (DataDictionaryException) SKError.registry(TSLevel.ERROR, "CORE_E01962", new DataDictionaryException(i18n.getDescricao(jdbc, "excepImpossivelMontarControlePesq", "Impossível montar controle de pesquisa. Instância de origem não encontrada: ") + nomeInstanciaOrig));
            }

            InstanciaVO instOrigVO = (InstanciaVO) c.iterator().next();

            finder = new FinderWrapper("dd.Instancia", null, "instancia.nome = ?", new Object[] { nomeInstanciaDest });

            c = mdFacade.findByDynamicFinderAsVO(finder);

            if (c.isEmpty()) {
                throw (DataDictionaryException) SKError.registry(TSLevel.ERROR, "CORE_E01963", new DataDictionaryException(i18n.getDescricao(jdbc, "excepInstanciaDestNaoEncontrdo", "Impossível montar controle de pesquisa. Instância de destino não encontrada: ") + nomeInstanciaDest));
            }

            InstanciaVO instDestVO = (InstanciaVO) c.iterator().next();

            finder = new FinderWrapper("dd.Campo", null, "campo.nome = ? and campo.nomeTabela = ?", new Object[] { nomeCampoOrig, instOrigVO.getNomeTabela() });

            c = mdFacade.findByDynamicFinderAsVO(finder);

            if (c.isEmpty()) {
                throw (DataDictionaryException) SKError.registry(TSLevel.ERROR, "CORE_E01964", new DataDictionaryException(i18n.getDescricao(jdbc, "excepCampoOrigNaoencontrdo", "Impossível montar controle de pesquisa. Campo origem não encontrada: ") + nomeCampoOrig));
            }

            CampoVO camOrigVO = (CampoVO) c.iterator().next();

            // A destination table may have several presentation fields ('S'); the first one the
            // finder returns is used.
            finder = new FinderWrapper("dd.Campo", null, "campo.nomeTabela = ? and campo.apresentacao = 'S'", new Object[] { instDestVO.getNomeTabela() });

            c = mdFacade.findByDynamicFinderAsVO(finder);

            if (c.isEmpty()) {
                throw (DataDictionaryException) SKError.registry(TSLevel.ERROR, "CORE_E01965", new DataDictionaryException(i18n.getDescricao(jdbc, "excepInstancDestTemCampoDef", "Impossível montar controle de pesquisa. Instância de destino não possui campo de apresentação definido: ") + nomeInstanciaDest));
            }

            CampoVO camDestVO = (CampoVO) c.iterator().next();
            // Both value objects are proxies created by ValueObjectManager and are not written
            // anywhere by this method.
            ControleTelaVO conVO = (ControleTelaVO) ValueObjectManager.getSingleton().getValueObjectProxy(ControleTelaVO.class);
            CampoTelaVO camTelVO = (CampoTelaVO) ValueObjectManager.getSingleton().getValueObjectProxy(CampoTelaVO.class);

            // The sub-control is a non-key field with display type "E"; the resolved value objects
            // are also set as dynamic properties, so callers can reach them without more lookups.
            camTelVO.setChave("N");
            camTelVO.setNumeroCampo(camOrigVO.getNumero());
            camTelVO.setNumeroCampoApresentacao(camDestVO.getNumero());
            camTelVO.setNumeroInstancia(instOrigVO.getNumero());
            camTelVO.setNumeroInstanciaApresentacao(instDestVO.getNumero());
            camTelVO.setTipoExibicao("E");

            ((DynamicVO) camTelVO).setProperty("campo", camOrigVO);
            ((DynamicVO) camTelVO).setProperty("campoApresentacao", camDestVO);
            ((DynamicVO) camTelVO).setProperty("instancia", instOrigVO);
            ((DynamicVO) camTelVO).setProperty("instanciaApresentacao", instDestVO);
            conVO.setSubControle(camTelVO);
            conVO.setTipo("CP");
            return conVO;
        } catch (Exception e) {
            DataDictionaryException.throwMe(e);
            return null;
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    public void ejbCreate() throws CreateException {
    }

    /**
     * Maps origin field number to a CampoApresentacaoInfo for each reference of the instance's
     * entity that has relation type 0 and a single member. Only destination instances joined to
     * the origin by exactly one link row are included. The map is empty when no reference
     * qualifies.
     */
    public Map getCampoApresRelacionamentosUmParaUm(String nomeInstancia)
            throws DataDictionaryException {
        JapeSession.SessionHandle hnd  = null;
        JdbcWrapper               conn = null;
        I18nManager               i18n = I18nManager.getInstance();

        try {
            hnd = JapeSession.open();
            conn = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            conn.openSession();
            nomeInstancia = StringUtils.getEmptyAsNull(nomeInstancia);

            if (nomeInstancia == null) {
                throw (DataDictionaryException) SKError.registry(TSLevel.ERROR, "CORE_E01966", new DataDictionaryException(i18n.getDescricao(conn, "excepNomeInstancNaoInformed", "Erro interno: Nome de instância não informado.")));
            }

            // getInstancia resolves a child instance to its parent, so the references come from
            // the parent's entity.
            InstanciaVO instVO = getInstancia(nomeInstancia);
            EntityDAO        dao = EntityFacadeFactory.getDWFFacade().getDAOInstance(instVO.getNome());
            Collection        params = new ArrayList();

            Iterator ite = dao.getEntity().getEntityReferences().entrySet().iterator();

            while (ite.hasNext()) {
                EntityReference ref = (EntityReference) ((Map.Entry) ite.next()).getValue();

                // Only references with relation type 0 and exactly one member are candidates;
                // their names feed the IN list below.
                if ((ref.getRelationType() == 0) && (ref.getMembers().size() == 1)) {
                    params.add(ref.getName());
                }
            }

            Map result = new HashMap();

            if (!params.isEmpty()) {
                StringBuffer buf = new StringBuffer();

                // Result columns by position: 1 origin field number, 2 destination instance name,
                // 3 its description, 4 the highest field number among the destination table's
                // presentation fields, 5 destination instance number; names and descriptions are
                // right-trimmed.
                buf.append(" SELECT").append(" CO.NUCAMPO AS CAMPO_ORIG,")
                    .append(" RTRIM(INSD.NOMEINSTANCIA) AS INST_DEST,")
                    .append(" RTRIM(INSD.DESCRINSTANCIA) AS DESC_INST_DEST,")
                    .append(" (SELECT MAX(CA.NUCAMPO) FROM TDDCAM CA WHERE CA.NOMETAB = INSD.NOMETAB AND CA.APRESENTACAO = 'S')")
                    .append(" AS CAMPO_APRES,").append(" INSD.NUINSTANCIA AS NU_INST_DEST").append(" FROM TDDLGC LGC ")
                    .append(" INNER JOIN TDDCAM CO ON (CO.NUCAMPO = LGC.NUCAMPOORIG)")
                    .append(" INNER JOIN TDDCAM CD ON (CD.NUCAMPO = LGC.NUCAMPODEST)")
                    .append(" INNER JOIN TDDINS INSD ON (INSD.NUINSTANCIA = LGC.NUINSTDEST)")
                    .append(" INNER JOIN TDDINS INSO ON (INSO.NUINSTANCIA = LGC.NUINSTORIG)")
                    .append(" WHERE").append(" INSO.NOMEINSTANCIA = ? AND").append(" INSD.NOMEINSTANCIA IN(");

                NativeSql         sql = new NativeSql(conn);
                int               size = params.size();

                // One placeholder per candidate name, so two references give IN(?,?).
                for (int i = 0; i < size; i++) {
                    if (i > 0) {
                        buf.append(",");
                    }

                    buf.append("?");
                }

                // The origin instance name binds the first '?'; the candidate name collection is
                // then added for the IN list.
                sql.addParameter(instVO.getNome());
                sql.addParameter(params);

                // The correlated count keeps only origin/destination pairs joined by a single
                // link, so each row's origin field identifies one relation.
                buf.append(") AND")
                    .append(" (SELECT COUNT(1) FROM TDDLGC LGC2 WHERE LGC2.NUINSTORIG = LGC.NUINSTORIG AND LGC2.NUINSTDEST = LGC.NUINSTDEST) = 1");

                ResultSet         rset = sql.executeQuery(buf);

                // Each row loads its presentation field and a translated instance description; a
                // row where either step throws is left out, so the map can hold fewer entries than
                // the query returned, and a later row with the same origin field number replaces
                // an earlier one.
                while (rset.next()) {
                    try {
                        CampoVO                 camVO     = (CampoVO) EntityFacadeFactory
                            .getCoreFacade().findEntityByPrimaryKeyAsVO("dd.Campo", rset.getBigDecimal(4));
                        String                  descricao = i18n.getDescricaoInstancia(conn, rset.getBigDecimal(5),
                                rset.getString(2), rset.getString(3));
                        CampoApresentacaoInfo   info      = new CampoApresentacaoInfo(rset.getString(2), descricao,
                                camVO);

                        result.put(rset.getBigDecimal(1), info);
                    } catch (Exception e) {
                    }
                    
                }
            }

            return result;
        } catch (Exception e) {
            DataDictionaryException.throwMe(e);
            return null;
        } finally {
            // Here the JapeSession is closed before the JDBC session, the reverse of the order
            // used in most other methods.
            JapeSession.close(hnd);

            if (conn != null) {
                conn.closeSession();
            }
        }
    }

    /**
     * Treats an empty instance name as missing and fails on it, otherwise delegates the lookup to
     * DataDictionaryUtils.getFieldMetadata.
     */
    public FieldMetadata getCampo(String nomeInstancia, String nomeCampo)
            throws DataDictionaryException {
        JapeSession.SessionHandle hnd  = null;
        I18nManager               i18n = I18nManager.getInstance();
        JdbcWrapper               jdbc = null;

        try {
            hnd = JapeSession.open();
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            nomeInstancia = StringUtils.getEmptyAsNull(nomeInstancia);

            if (nomeInstancia == null) {
                throw (DataDictionaryException) SKError.registry(TSLevel.ERROR, "CORE_E01967",  new DataDictionaryException(i18n.getDescricao(jdbc, "excepNomeInstancNaoInformed", "Erro interno: Nome de instância não informado.")));
            }

            return DataDictionaryUtils.getFieldMetadata(nomeInstancia, nomeCampo);
        } catch (Exception e) {
            DataDictionaryException.throwMe(e);
            return null;
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Returns the instance's own fields plus the merge-to-find fields from getCamposMergeToFind,
     * and, when asked, the merge-to-search fields of related entities, all sorted by ascending
     * order value.
     */
    public Collection<FieldMetadata> getCampos(String nomeInstancia, boolean addCamposMergeToSearch) throws DataDictionaryException {
        JapeSession.SessionHandle hnd  = null;
        I18nManager               i18n = I18nManager.getInstance();
        JdbcWrapper               jdbc = null;

        try {
            hnd = JapeSession.open();
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            nomeInstancia = StringUtils.getEmptyAsNull(nomeInstancia);

            if (nomeInstancia == null) {
                throw (DataDictionaryException) SKError.registry(TSLevel.ERROR, "CORE_E01968", new DataDictionaryException(i18n.getDescricao(jdbc, "excepNomeInstancNaoInformed", "Erro interno: Nome de instância não informado.")));
            }
            
            Collection<FieldMetadata> fieldsMetadata = DataDictionaryUtils.getFieldsMetadata(nomeInstancia);
            // addAll adds to the collection returned by getFieldsMetadata itself rather than to a
            // new list.
            fieldsMetadata.addAll(getCamposMergeToFind(nomeInstancia));
            
            if (addCamposMergeToSearch) {
            	fieldsMetadata.addAll(getCamposMergeToSearch(nomeInstancia));
            }
            
            // The cast needs that collection to be a List; the sort is in place and stable, so
            // fields with the same order value keep their insertion order (own fields first, then
            // merged ones).
            Collections.sort((List)fieldsMetadata, new Comparator<FieldMetadata>() {
				@Override
				public int compare(FieldMetadata o1, FieldMetadata o2) {
					return (Integer.valueOf(o1.getOrder())).compareTo(o2.getOrder());
				}
            });

			return fieldsMetadata;
        } catch (Exception e) {
            DataDictionaryException.throwMe(e);
            return null;
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }
    
    /**
     * For each reference whose merge-to-find parameter is "true" and whose name resolves to a
     * dictionary instance, adds the related entity's first presentation field, tagged with the
     * target instance and the merge-to-find flag. The list is built once per entity name and then
     * served from DataDictionaryCache.
     */
    private Collection<FieldMetadata> getCamposMergeToFind(String entityName) throws Exception {
    	Collection<FieldMetadata> mergeToFindFields = null;
    	
    	if (DataDictionaryCache.getSingleton().existsMergeToFindOnCache(entityName)) {
    		mergeToFindFields = DataDictionaryCache.getSingleton().getMergeToFindFromCache(entityName);
    	} else {
	    	mergeToFindFields = new ArrayList<FieldMetadata>();
	    	EntityFacade mdFacade = EntityFacadeFactory.getCoreFacade();
	    	JdbcWrapper    jdbc          = null;
	    	jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
	        jdbc.openSession();
	        Collection<InstanciaVO> instVOList = mdFacade.findByDynamicFinderAsVO(new FinderWrapper("dd.Instancia", "this.nome = ?",	new Object[]{entityName}));
	
	        // An entity name with no dictionary instance is an internal error, and nothing is
	        // cached for it.
	        if (instVOList.isEmpty()) {
	            I18nManager i18n = I18nManager.getInstance();
	            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01969", new IllegalStateException(I18nManager.getInstance().getDescricao(jdbc, "excepEntityNaoEncontrdo", "Erro interno: Não foi possível localizar a entidade '") + " '" + entityName + "' "
	                                                                + i18n.getDescricao(jdbc, "noDicionarioDados", "' no dicionário de dados.")));
	        }
		
	        InstanciaVO    instVO    = (InstanciaVO) instVOList.iterator().next();
	        // References are read from the parent entity when the instance has one.
	        EntityDAO localDAO = EntityFacadeFactory.getDWFFacade().getDAOInstance(getNomeEntidade(instVO));
	        Map                 references = localDAO.getEntity().getEntityReferences();
	        Iterator            ite        = references.entrySet().iterator();
	
	        while (ite.hasNext()) {
	            EntityReference entityReference = (EntityReference) ((Map.Entry) ite.next()).getValue();
	            // Only the exact string "true" enables merging; a reference whose name has no
	            // dictionary instance is skipped.
	            boolean mergeToFind = "true".equals(entityReference.getParameter("merge-to-find"));
	           
	            if (mergeToFind) {
	                FinderWrapper finder = new FinderWrapper("dd.Instancia", null, "instancia.nome = ?", new Object[] { entityReference.getName() });
	                Collection    result = mdFacade.findByDynamicFinderAsVO(finder);
	
	                if (!result.isEmpty()) {
	                    InstanciaVO targetInstVO = (InstanciaVO) result.iterator().next();
	                    
	                	Collection<FieldMetadata> fieldsMetadata = DataDictionaryUtils.getFieldsMetadata(entityReference.getName());
	                	// At most one field per reference: the loop stops at the first
	                	// presentation field.
	                	for (FieldMetadata fieldMetadata : fieldsMetadata) {
	                		if (fieldMetadata.isPresentation()) {
	                			fieldMetadata.setInstanciaVO(targetInstVO);               			
	                			fieldMetadata.setMergeToFind(true);
	                			mergeToFindFields.add(fieldMetadata);
	                			break;
	                		}
	                	}
	                }
	            }
	
	        }
	        JdbcWrapper.closeSession(jdbc);
	        DataDictionaryCache.getSingleton().addToMergeToFindCache(entityName, mergeToFindFields);
    	}
    
        return mergeToFindFields;
	}
    
    /**
     * Works like getCamposMergeToFind but picks references with relation type 0 or the forced
     * one-to-one cardinality flag, and takes every field of the related entity whose
     * merge-to-search property is "S", not just one. The collected list is cached per entity name
     * in DataDictionaryCache.
     */
    private Collection<FieldMetadata> getCamposMergeToSearch(String entityName) throws Exception {
    	Collection<FieldMetadata> fields = null;
    	
    	if (DataDictionaryCache.getSingleton().existsOnMergeToSearchCache(entityName)) {
    		fields = DataDictionaryCache.getSingleton().getFromMergeToSearchCache(entityName);
    	} else {
	    	fields = new ArrayList<FieldMetadata>();
	    	EntityFacade mdFacade = EntityFacadeFactory.getCoreFacade();
	    	I18nManager        i18n          = I18nManager.getInstance();
	    	JdbcWrapper    jdbc          = null;
	    	jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
	        jdbc.openSession();
	        Collection<InstanciaVO> instVOList = mdFacade.findByDynamicFinderAsVO(new FinderWrapper("dd.Instancia", "this.nome = ?",	new Object[]{entityName}));
	
	        if (instVOList.isEmpty()) {
	            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01970", new IllegalStateException(i18n.getDescricao(jdbc, "excepEntityNaoEncontrdo", "Erro interno: Não foi possível localizar a entidade '") + " '" + entityName + "' "
									+ i18n.getDescricao(jdbc, "noDicionarioDados",  "' no dicionário de dados.")));
	        }
		
	        InstanciaVO    instVO    = (InstanciaVO) instVOList.iterator().next();
	        EntityDAO localDAO = EntityFacadeFactory.getDWFFacade().getDAOInstance(getNomeEntidade(instVO));
	        Map                 references = localDAO.getEntity().getEntityReferences();
	        Iterator            ite        = references.entrySet().iterator();
	
	        while (ite.hasNext()) {
	            EntityReference entityReference = (EntityReference) ((Map.Entry) ite.next()).getValue();
	           
	            if (((entityReference.getRelationType() == 0) || (entityReference.isForceOneToOneCardinality()))) {
	                FinderWrapper finder = new FinderWrapper("dd.Instancia", null, "instancia.nome = ?", new Object[] { entityReference.getName() });
	                Collection    result = mdFacade.findByDynamicFinderAsVO(finder);
	
	                if (!result.isEmpty()) {
	                    InstanciaVO targetInstVO = (InstanciaVO) result.iterator().next();
	                    
	                	Collection<FieldMetadata> fieldsMetadata = DataDictionaryUtils.getFieldsMetadata(entityReference.getName());
	                	for (FieldMetadata fieldMetadata : fieldsMetadata) {
	                		if ("S".equals(fieldMetadata.getProperty("merge-to-search"))) {
	                			fieldMetadata.setInstanciaVO(targetInstVO);  
	                			fieldMetadata.setMergeToSearch(true);
	                			fields.add(fieldMetadata);
	                		}
	                	}
	                }
	            }
	
	        }
	        
	        JdbcWrapper.closeSession(jdbc);
	        DataDictionaryCache.getSingleton().addToMergeToSearchCache(entityName, fields);
    	}
    
        return fields;
    }

    /**
     * Returns the key field names of the entity behind the instance with this number, in the order
     * the entity key lists its members; returns null when there is no DAO for it.
     */
    public Collection getCamposChavePorInstancia(BigDecimal idInstancia) throws DataDictionaryException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();

            InstanciaVO instVO = (InstanciaVO) EntityFacadeFactory.getCoreFacade().findEntityByPrimaryKeyAsVO("dd.Instancia", idInstancia);
            // The entity name comes from ControleUtils.getNomeEntidade here, not from the private
            // getNomeEntidade of this class.
            EntityDAO dao = EntityFacadeFactory.getDWFFacade().getDAOInstance(ControleUtils.getNomeEntidade(instVO));

            if (dao == null) {
                return null;
            }

            Collection keys = dao.getEntity().getEntityKey().getMembers();
            Collection result = new ArrayList();
            Iterator ite = keys.iterator();

            while (ite.hasNext()) {
                EntityKeyMember member = (EntityKeyMember) ite.next();

                result.add(member.getFieldName());
            }

            return result;
        } catch (Exception e) {
            DataDictionaryException.throwMe(e);
            return null;
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Same key-field listing as getCamposChavePorInstancia, but for the main entity of a screen,
     * resolved by ControleUtils.getMainDaoByForm; null when no DAO is found.
     */
    public Collection getCamposChavePorTela(BigDecimal idTela) throws DataDictionaryException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();

            EntityDAO dao = ControleUtils.getMainDaoByForm(idTela);

            if (dao == null) {
                return null;
            }

            Collection keys = dao.getEntity().getEntityKey().getMembers();
            Collection result = new ArrayList();
            Iterator ite = keys.iterator();

            while (ite.hasNext()) {
                EntityKeyMember member = (EntityKeyMember) ite.next();

                result.add(member.getFieldName());
            }

            return result;
        } catch (Exception e) {
            DataDictionaryException.throwMe(e);
            return null;
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Overload without user info, so the user's last search field is never consulted.
     */
    public Collection getCamposCriterioPesquisa(String nomeInstancia) throws DataDictionaryException {
        return getCamposCriterioPesquisa(nomeInstancia, null);
    }

    /**
     * Lists the fields offered as search criteria for an instance: the selected field first, then
     * the other searchable fields of type N, I, F or S sorted by description without regard to
     * case. Fields the application profile reports as not visible are left out.
     */
    public Collection getCamposCriterioPesquisa(String nomeInstancia, AuthenticationInfo authenticationInfo) throws DataDictionaryException {
        JapeSession.SessionHandle hnd = null;
        I18nManager i18n = I18nManager.getInstance();
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();

            //Coleta informações da instancia na camada lógica
            EntityFacade mdFacade = EntityFacadeFactory.getCoreFacade();

            FinderWrapper finder = new FinderWrapper("dd.Instancia", null, "instancia.nome = ?", new Object[] {nomeInstancia});

            Collection finderResult = mdFacade.findByDynamicFinderAsVO(finder);

            if (finderResult.isEmpty()) {
                    throw (DataDictionaryException)SKError.registry(TSLevel.ERROR,
                            "CORE_E01971",  new DataDictionaryException(i18n.getDescricao(jdbc,
                            "excepInstanNaoEncontrdo",  "Instância não encontrada: ") + nomeInstancia));
            }
            
            InstanciaVO localInstVO = (InstanciaVO) finderResult.iterator().next();
            Collection c = getCampos(nomeInstancia, false);
            List result = new ArrayList();
            // The selected field comes from the BUSCA.<TABLE> parameter, else from the last field
            // this user searched by, else from the first presentation field met in getCampos
            // order.
            String nomeCampoSelecionado = getCampoBuscaParam(localInstVO.getNomeTabela());
            
            if (nomeCampoSelecionado == null) {
                String nomeEntidade = nomeInstancia;
                nomeCampoSelecionado = getUltimoCampoPesquisa(nomeEntidade, authenticationInfo);
            }
            
            FieldMetadata campoSelecionado = null;
            Iterator ite = c.iterator();

            while (ite.hasNext()) {
                FieldMetadata fieldMetadata = ((FieldMetadata) ite.next());

                // The fallback to a presentation field is taken before the visibility check, so a
                // hidden presentation field can be chosen and then skipped, which leaves no
                // selected field.
                if ((fieldMetadata.isPresentation()) && (nomeCampoSelecionado == null)) {
                    nomeCampoSelecionado = fieldMetadata.getName();
                }
                if (!ApplicationProfileManager.getInstance().isFieldVisible(fieldMetadata.getId(), fieldMetadata)) {
                	continue;
                }
                // The selected field is kept apart instead of joining the sorted list; every other
                // field needs canSearch and a user type found in "N-I-F-S".
                if (fieldMetadata.getName().equals(nomeCampoSelecionado)) {
                	campoSelecionado = fieldMetadata;
                } else {
                	if ((fieldMetadata.canSearch()) && ("N-I-F-S".indexOf(fieldMetadata.getUserType()) > -1)) {
                		result.add(fieldMetadata);
                	}
                }
            }
            
            if (localInstVO.getNumeroPai() != null) {
            	localInstVO = localInstVO.getInstanciaPai(); 
            }
            
            Collections.sort(result, new Comparator() {
				@Override
				public int compare(Object o1, Object o2) {
					return ((FieldMetadata)o1).getDescription().compareToIgnoreCase(((FieldMetadata)o2).getDescription());
				}
            });
            
            // The selected field goes to index 0 only if it can be searched; its type is not
            // checked. Example: selected NOME plus fields described Codigo and apelido yields
            // NOME, apelido, Codigo.
            if ((campoSelecionado != null) && (campoSelecionado.canSearch())) {
            	result.add(0, campoSelecionado);
            }

            return result;
        } catch (Exception e) {
            DataDictionaryException.throwMe(e);
            return null;
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }
    

    /**
     * Builds a screen's field configuration for a user through FieldConfigManager with its default
     * field provider, without resolving relations.
     */
    public Collection getConfiguracaoCampos(BigDecimal idTela, AuthenticationInfo authInfo) throws DataDictionaryException {
        JapeSession.SessionHandle hnd = null;
        
        try {
            hnd = JapeSession.open();

            FieldConfigManager dfm = new FieldConfigManager(authInfo, idTela, new FieldConfigManager.DefaultFieldProvider());
            dfm.setResolveRelations(false);
            return dfm.buildFieldsConfig();
        } catch (Exception e) {
            DataDictionaryException.throwMe(e);	
            return null;
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Tells the caller which field carries the key back from a search ("chave") and which field
     * holds the description ("descricao"). Without a presentation instance only "chave" is set, to
     * the origin field's name. With one, "descricao" is the presentation field's name, or null
     * when there is no presentation field.
     */
    public Map getDadosTransferenciaPesquisa(RelationshipMetadata rsmd) throws DataDictionaryException {
        JapeSession.SessionHandle hnd  = null;
        I18nManager               i18n = I18nManager.getInstance();
        JdbcWrapper               jdbc = null;

        try {
            hnd = JapeSession.open();
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();

            InstanciaVO instDestVO = rsmd.getInstApresentacao();
            InstanciaVO instOrigVO = rsmd.getInstOrigem();
            Map         result = new HashMap();

            if (instDestVO != null) {
                String campoDestino = null;

                // For two different instances the key is the destination field of the link from
                // the origin field to the destination, using the origin's parent number when it
                // has one, so origin field A linked to destination field B gives chave B; no such
                // link is an error. For the same instance the origin field name is used.
                if (!instDestVO.getNumero().equals(instOrigVO.getNumero())) {
                    FinderWrapper finder = new FinderWrapper("dd.LigacaoCampo", null,
                            "this.numInstanciaOrigem = ? and this.numInstanciaDestino = ? and this.numCampoOrigem = ?",
                            new Object[] {
                                (instOrigVO.getNumeroPai() == null) ? instOrigVO.getNumero() : instOrigVO.getNumeroPai(),
                                instDestVO.getNumero(), rsmd.getCampoOrigem().getNumero()
                            });
                    Collection ligacoes = EntityFacadeFactory.getCoreFacade().findByDynamicFinder(finder);

                    if (ligacoes.isEmpty()) {
                        throw (DataDictionaryException) SKError.registry(TSLevel.ERROR,
                            "CORE_E01972", new DataDictionaryException(i18n.getDescricao(jdbc,
                            "excepLigacaoNaoencontrdo",  "Não foi encontrado ligação para")
                        + " '" + instOrigVO.getNome()  + "->" + rsmd.getCampoOrigem().getDescricao() + "' "
                        + i18n.getDescricao(jdbc,  "em", "em") + " '"  + instDestVO.getNome() + "'."));
                    }

                    LigacaoCampoVO ligacaoCampoVO = (LigacaoCampoVO) ((PersistentLocalEntity) ligacoes.iterator().next()).getValueObject();
                    campoDestino = ligacaoCampoVO.getCampoDestino().getNome();
                } else {
                    campoDestino = rsmd.getCampoOrigem().getNome();
                }

                result.put("chave", campoDestino);
                result.put("descricao",
                    (rsmd.getCampoApresentacao() != null) ? rsmd.getCampoApresentacao().getNome() : null);
            } else {
                result.put("chave", rsmd.getCampoOrigem().getNome());
            }

            return result;
        } catch (Exception e) {
            DataDictionaryException.throwMe(e);
            return null;
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Same as the three-argument form with unresolved instances not ignored.
     */
    public Map getInstancesPathNodes(Collection instanceList, BigDecimal instRoot) throws DataDictionaryException {
        return getInstancesPathNodes(instanceList, instRoot, false);
    }
    
    /**
     * Indexes the given instances by number, a later one with the same number replacing an earlier
     * one. It then loads the root instance by primary key and lets InstancePathNodeBuilder build
     * the path nodes. The builder checks existence through the delegate, which looks the key up in
     * the core facade and lets any exception from that lookup reach the builder.
     */
    public Map getInstancesPathNodes(Collection instanceList, BigDecimal instRoot, boolean ignoreUnresolvedInstances) throws DataDictionaryException {
        JapeSession.SessionHandle hnd  = null;
        I18nManager               i18n = I18nManager.getInstance();
        JdbcWrapper               jdbc = null;

        try {
            hnd = JapeSession.open();

            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            
            Map instancias       = new HashMap();

            InstanciaVO rootInstVO = null;
            Iterator ite        = instanceList.iterator();

            while (ite.hasNext()) {
                InstanciaVO vo = (InstanciaVO) ite.next();

                instancias.put(vo.getNumero(), vo);
            }

            // A null root is rejected with IllegalArgumentException, which throwMe below rethrows.
            if (instRoot == null) {
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR,
                    "CORE_E01973",  new IllegalArgumentException(i18n.getDescricao(jdbc,
                    "excepNenhumaInstRaizInformed", "Nenhuma instância raiz foi informada.")));
            }

            final EntityFacade mdFacade = EntityFacadeFactory.getCoreFacade();

            rootInstVO =
                (InstanciaVO) mdFacade.findEntityByPrimaryKey("dd.Instancia", new Object[] { instRoot })
                                      .getValueObject();

            InstancePathNodeBuilder pathNodeBuilder = new InstancePathNodeBuilder(instancias, rootInstVO);
            pathNodeBuilder.setIgnoreUnresolved(ignoreUnresolvedInstances);
            return pathNodeBuilder.buildPathNodes(
                new InstancePathNodeBuilder.FinderDelegate() {
                    @Override
                    public void entityExists(String name, EntityPrimaryKey key) throws Exception {
                        mdFacade.findEntityByPrimaryKey(name, key);
                    }
                });

        } catch (Exception e) {
            DataDictionaryException.throwMe(e);
            return null;
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Returns, as value objects, the links from the origin instance (its parent when it has one)
     * to the presentation instance, excluding the origin field's own link. aplicaPesquisa applies
     * them as extra filters; the excluded link is the one getDadosTransferenciaPesquisa looks up.
     * The list is empty when there is no presentation instance.
     */
    public Collection getLigacoes(RelationshipMetadata rsmd) throws DataDictionaryException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();

            Collection result = new ArrayList();

            InstanciaVO instDestVO = rsmd.getInstApresentacao();
            InstanciaVO instOrigVO = rsmd.getInstOrigem();

            if (instDestVO != null) {
                FinderWrapper finder = new FinderWrapper("dd.LigacaoCampo", null,
                        "this.numInstanciaOrigem = ? and this.numInstanciaDestino = ? and this.numCampoOrigem <> ?",
                        new Object[] {
                            (instOrigVO.getNumeroPai() == null) ? instOrigVO.getNumero() : instOrigVO.getNumeroPai(),
                            instDestVO.getNumero(), rsmd.getCampoOrigem().getNumero()
                        });
                Collection ligacoes = EntityFacadeFactory.getCoreFacade().findByDynamicFinder(finder);

                Iterator ite = ligacoes.iterator();

                while (ite.hasNext()) {
                    result.add(((PersistentLocalEntity) ite.next()).getValueObject());
                }
            }

            return result;
        } catch (Exception e) {
            DataDictionaryException.throwMe(e);
            return null;
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Returns every link between the two instances, with the origin mapped to its parent when it
     * has one, or an empty list when the destination number is null; the origin is loaded by
     * primary key, so it must exist.
     */
    public Collection getLigacoes(BigDecimal numeroInstOrigem, BigDecimal numeroInstDestino) throws DataDictionaryException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();

            Collection result = new ArrayList();

            if (numeroInstDestino != null) {
                InstanciaVO instOrigVO = (InstanciaVO) EntityFacadeFactory.getCoreFacade()
                                                               .findEntityByPrimaryKey("dd.Instancia", numeroInstOrigem)
                                                               .getValueObject();

                FinderWrapper finder = new FinderWrapper("dd.LigacaoCampo", null,
                        "this.numInstanciaOrigem = ? and this.numInstanciaDestino = ?",
                        new Object[] {
                            (instOrigVO.getNumeroPai() == null) ? instOrigVO.getNumero() : instOrigVO.getNumeroPai(),
                            numeroInstDestino
                        });
                Collection ligacoes = EntityFacadeFactory.getCoreFacade().findByDynamicFinder(finder);

                Iterator ite = ligacoes.iterator();

                while (ite.hasNext()) {
                    result.add(((PersistentLocalEntity) ite.next()).getValueObject());
                }
            }

            return result;
        } catch (Exception e) {
            DataDictionaryException.throwMe(e);
            return null;
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Returns the macro map from FieldConfigManager inside a session; there is no catch, so any
     * failure leaves the method as thrown.
     */
    public Map getMacrosDisponiveis() throws DataDictionaryException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            return FieldConfigManager.getMacros();
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Returns the metadata of the data-facade entity with this name, taken from its DAO.
     */
    public EntityMetaData getMetadadosEntidade(String nome) throws DataDictionaryException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            return EntityFacadeFactory.getDWFFacade().getDAOInstance(nome).getEntity();
        } catch (Exception e) {
            DataDictionaryException.throwMe(e);
            return null;
        } finally {
            JapeSession.close(hnd);
        }
    }

	public Object getParameter(String chave, BigDecimal codUsu) throws DataDictionaryException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;

		try {
			hnd = JapeSession.open();

			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbcWrapper.openSession();

			PreparedStatement ps = jdbcWrapper
					.getPreparedStatement("SELECT TIPO, TEXTO, DATA, NUMDEC, LOGICO, INTEIRO " + " FROM TSIPAR "
							+ "WHERE CODUSU=? AND CHAVE =? ");

			ps.setBigDecimal(1, codUsu);
			ps.setString(2, chave.trim());

			ResultSet rs = ps.executeQuery();

			Object ret = null;

			if (rs.next()) {
				if (rs.getString("TIPO").equals("L"))
					ret = rs.getString("LOGICO");
				else if (rs.getString("TIPO").equals("I"))
					ret = rs.getBigDecimal("INTEIRO");
				else if (rs.getString("TIPO").equals("T"))
					ret = rs.getString("TEXTO");
				else if (rs.getString("TIPO").equals("D"))
					ret = rs.getTimestamp("DATA");
				else if (rs.getString("TIPO").equals("F"))
					ret = rs.getBigDecimal("NUMDEC");
				else if (rs.getString("TIPO").equals("C")) 
					ret = rs.getString("TEXTO");
				else 
					ret = rs.getString(1);
			}

			return ret;

		} catch (Exception e) {
			DataDictionaryException.throwMe(e);
			return null;
		} finally {
			JapeSession.close(hnd);

			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
		}
	}

    
    /**
     * Returns the saved preference text for a resource and user, stored under key (resourceID,
     * "T", user ID) as a char array in CONFIG. No record or an empty CONFIG gives null; other
     * errors are rethrown through MGEModelException.throwMe.
     */
    public String getScreenPreference(String resourceID, AuthenticationInfo auth) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            try {
                DynamicVO configRecursoVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("ConfiguracaoRecurso", new Object[] {resourceID, "T", auth.getUserID()});
                char[] config = (char[]) configRecursoVO.getProperty("CONFIG");
                if (config == null) {
                    return null;
                }
                return String.valueOf(config);
            } catch (FinderException e) {
                return null;
            }
        } catch (Exception e) {
            MGEModelException.throwMe(e);
            return null;
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Loads a script value object by its composite key (name, type) from the core facade.
     */
    public ScriptVO getScript(String nome, String tipo) throws DataDictionaryException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();

            return (ScriptVO) EntityFacadeFactory.getCoreFacade()
                                                 .findEntityByPrimaryKey("dd.Script", new Object[] {nome, tipo})
                                                 .getValueObject();
        } catch (Exception e) {
            DataDictionaryException.throwMe(e);
            return null;
        } finally {
            JapeSession.close(hnd);
        }
    }
    
    /**
     * True only when the reference exists on the entity and its auto-search parameter is the exact
     * string "true"; opens no JapeSession and lets exceptions through unwrapped.
     */
    public boolean isAutoSearchRelation(String nomeInstancia, String relationName) throws Exception {
        EntityDAO dao = EntityFacadeFactory.getDWFFacade().getDAOInstance(nomeInstancia);

        EntityReference ref = dao.getEntity().getEntityReference(relationName);
        return (ref!=null) && ("true".equals(ref.getParameter("auto-search")));
    }

    /**
     * Returns the resource ID of the first dictionary instance with this name, or null when none
     * is found; exceptions are not wrapped.
     */
    public String getResourceIdCadastro(String nomeInstancia) throws Exception {
        String resourceID = null;
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            
            Collection<InstanciaVO> instanciaVO = EntityFacadeFactory.getCoreFacade().findByDynamicFinderAsVO(new FinderWrapper("dd.Instancia", "this.nome = ?", new Object[] {nomeInstancia}));
            
            if (!instanciaVO.isEmpty()) { 
            	resourceID = ((InstanciaVO) instanciaVO.iterator().next()).getResourceID();
            }
            
        } finally {
            JapeSession.close(hnd);
        }
        
        return resourceID;
    }

    /**
     * Loads a core-facade entity by name and primary key and returns its value object.
     */
    public EntityVO loadMDEntity(String name, EntityPrimaryKey key) throws DataDictionaryException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();

            EntityFacade mdFacade = EntityFacadeFactory.getCoreFacade();

            return mdFacade.findEntityByPrimaryKey(name, key).getValueObject();
        } catch (Exception e) {
            DataDictionaryException.throwMe(e);
            return null;
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Runs a finder on the data facade and converts each returned entity into its value object.
     */
    public Collection runDWFFinder(FinderWrapper finder) throws DataDictionaryException {
        JapeSession.SessionHandle hnd = null;
        Collection                c = null;

        try {
            hnd = JapeSession.open();

            Collection        beans   = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finder);
            Iterator ite     = null;
            c = new ArrayList();

            ite = beans.iterator();

            while (ite.hasNext()) {
                c.add(((PersistentLocalEntity) ite.next()).getValueObject());
            }
        } catch (Exception e) {
            DataDictionaryException.throwMe(e);
            return c;
        } finally {
            JapeSession.close(hnd);
        }

        return c;
    }

    /**
     * Runs a finder on the core facade, which returns value objects directly.
     */
    public Collection runMDFinder(FinderWrapper finder) throws DataDictionaryException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();

            return EntityFacadeFactory.getCoreFacade().findByDynamicFinderAsVO(finder);
        } catch (Exception e) {
            DataDictionaryException.throwMe(e);
            return null;
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Creates or updates the preference record under key (resourceID, "T", user ID), the key
     * getScreenPreference reads. A FinderException only means there is no record yet. CONFIG is
     * always written as a char array, so a null preferenceValue fails at toCharArray.
     */
    public void saveScreenPreference(String resourceID, String preferenceValue, AuthenticationInfo auth) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            PersistentLocalEntity entityConfigRecurso = null;
            DynamicVO configRecursoVO = null;

            BigDecimal codUsuLogado = auth.getUserID();

            try {
                entityConfigRecurso = entityFacade.findEntityByPrimaryKey("ConfiguracaoRecurso",  new Object[] { resourceID, "T", codUsuLogado });
            } catch (FinderException e) {}
            // A new record gets its key fields on a default value object and is created; an
            // existing one is updated through setValueObject after CONFIG is replaced.
            if (entityConfigRecurso == null) {
                configRecursoVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("ConfiguracaoRecurso");
                configRecursoVO.setProperty("CHAVE", resourceID);
                configRecursoVO.setProperty("TIPO", "T");
                configRecursoVO.setProperty("CODUSU", codUsuLogado);
            } else {
                configRecursoVO = (DynamicVO) entityConfigRecurso.getValueObject();
            }

            configRecursoVO.setProperty("CONFIG", preferenceValue.toCharArray());
            if (entityConfigRecurso == null) {
                entityFacade.createEntity("ConfiguracaoRecurso", (EntityVO) configRecursoVO);
            } else {
                entityConfigRecurso.setValueObject((EntityVO) configRecursoVO);
            }
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Keeps the container's context for aplicaPesquisa's rollback on failure.
     */
    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        this.ctx = ctx;
    }

    /**
     * Indexes the caller's link values. With isLigacoesPorNomeCampo the keys are field names and
     * are stored as given. Otherwise each key is a control number loaded from dd.ControleTela,
     * which must be of type "CP", and the value is stored under its control name and its field's
     * name. In field-name mode getByControlName finds nothing, so any $C{...} expression is later
     * dropped.
     */
    private ControlValues buildControlValues(CriterioPesquisa criterioPesquisa) throws Exception {
        ControlValues result = new ControlValues();
        EntityFacade coreEntityFacade = EntityFacadeFactory.getCoreFacade();
        Map valoresLigacoes = criterioPesquisa.getValoresLigacoes();

        if (criterioPesquisa.isLigacoesPorNomeCampo()) {
            Iterator ite = valoresLigacoes.entrySet().iterator();

            while (ite.hasNext()) {
                Map.Entry e = (Map.Entry) ite.next();

                result.addControlValue((String) e.getKey(), e.getValue());
            }
        } else {
            Iterator ite = valoresLigacoes.entrySet().iterator();

            while (ite.hasNext()) {
                Map.Entry e = (Map.Entry) ite.next();

                ControleTelaVO conVO = (ControleTelaVO) coreEntityFacade.findEntityByPrimaryKey("dd.ControleTela",new Object[] { e.getKey() }).getValueObject();

                // Only field controls carry a field to bind to; any other control type is rejected
                // with its number and description.
                if (!"CP".equals(conVO.getTipo()))
                    throw (IllegalArgumentException) SKError.registry( TSLevel.ERROR, "CORE_E01974", new IllegalArgumentException(
                                        "Controle não é do tipo campo: " + conVO.getNumero() + " - "  + conVO.getDescricao())); 
                result.addControlValue(conVO, e.getValue());
            }
        }

        return result;
    }

    /**
     * Turns the searchCriteria property of the search's control into SQL. Each $C{name} becomes
     * '?', and the named control's value is added to sqlParams in the order of appearance. If any
     * named control has no value, or no values were given, the expression is dropped and null is
     * returned. Example: "this.A = $C{x} and this.B = $C{y}" with x=1, y=2 gives "this.A = ? and
     * this.B = ?" and adds 1 then 2.
     */
    private String buildCriterioVariavel(CriterioPesquisa criterioPesquisa, ControlValues controlValue,
            Collection sqlParams) throws Exception {
        String result = null;

        if (criterioPesquisa.getNumeroControle() != null) {
            ControleTelaVO conVO = (ControleTelaVO) EntityFacadeFactory.getCoreFacade().findEntityByPrimaryKey("dd.ControleTela", new Object[] {criterioPesquisa.getNumeroControle()}).getValueObject();
            PropriedadeControleVO propSearchCriteria = conVO.getPropriedades("searchCriteria");

            if (propSearchCriteria != null) {
                String expression = StringUtils.getEmptyAsNull(propSearchCriteria.getValor());

                if (expression != null) {
                    // The lookbehind and lookahead make each match the bare text between $C{ and
                    // the next }, so m.group() is just the control name; DOTALL lets the name span
                    // line breaks.
                    java.util.regex.Pattern regex = java.util.regex.Pattern.compile("(?<=\\$C\\{).*?(?=\\})", java.util.regex.Pattern.DOTALL);
                    java.util.regex.Matcher m = regex.matcher(expression);
                    ArrayList names = new ArrayList();
                    boolean insertExpression = true;

                    while (m.find()) {
                        String nomeControle = m.group();
                        // A stored null counts as missing, since getByControlName returns null for
                        // both cases.
                        if (controlValue == null || controlValue.getByControlName(nomeControle) == null) {
                            insertExpression = false;
                            break;
                        }
                        names.add(m.group());
                    }

                    // The placeholders are replaced before the decision, but the text is returned
                    // and the values added only when every reference had a value, so a dropped
                    // expression adds no parameters.
                    expression = expression.replaceAll("\\$C\\{.*?\\}", "?");
                    if (insertExpression) {
                        // An expression without $C{...} references is returned unchanged and adds
                        // no parameters.
                        if (names.size() > 0) {

                            Iterator ite = names.iterator();

                            while (ite.hasNext()) {
                                sqlParams.add(controlValue.getByControlName((String)ite.next()));
                            }
                        }
                        result = expression;
                    }
                }

            }
        }

        return result;
    }

    /**
     * Finds the instance by name, failing when the name is empty or unknown, and returns its
     * parent instance when it has one.
     */
    private InstanciaVO getInstancia(String nomeInstancia) throws Exception {
        nomeInstancia = StringUtils.getEmptyAsNull(nomeInstancia);
        I18nManager        i18n          = I18nManager.getInstance();
        JdbcWrapper    jdbc          = null;
        jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
        jdbc.openSession();
        if (nomeInstancia == null)
            throw (DataDictionaryException) SKError.registry(TSLevel.ERROR, "CORE_E01975", new DataDictionaryException(i18n.getDescricao(jdbc, "excepNomeInstancNaoInformed", "Erro interno: Nome de instância não informado.")));

        EntityFacade mdFacade = EntityFacadeFactory.getCoreFacade();
        new ArrayList();

        FinderWrapper finder = new FinderWrapper("dd.Instancia", null, "instancia.nome = ?", new Object[] { nomeInstancia });

        Collection    c = mdFacade.findByDynamicFinder(finder);

        if (c.isEmpty())
            throw (DataDictionaryException) SKError.registry(TSLevel.ERROR, "CORE_E01976",  new DataDictionaryException(i18n.getDescricao(jdbc, "excepInstanNaoEncontrdo", "Instância não encontrada: ")  + nomeInstancia));

        InstanciaVO instanciaVO = (InstanciaVO) ((PersistentLocalEntity) c.iterator().next()).getValueObject();
        if (instanciaVO.getNumeroPai() != null) {
        	instanciaVO = instanciaVO.getInstanciaPai(); 
        }
        JdbcWrapper.closeSession(jdbc);
        return instanciaVO;
        
    }

    /**
     * Entity name used for DAO lookups: a child instance maps to its parent's name.
     */
    private String getNomeEntidade(InstanciaVO vo) {
        return (vo.getNumeroPai() == null) ? vo.getNome() : vo.getInstanciaPai().getNome();
    }

    /**
     * Reads the user's jvPesquisa document and returns the ultimoCampo attribute of the entidade
     * element whose nome matches; null without user info, document or matching element.
     */
    private String getUltimoCampoPesquisa(String nomeEntidade, AuthenticationInfo authenticationInfo) throws Exception {
        String result = null;

        if (authenticationInfo != null) {
            Document xmlDoc = UserConfigXMLDocumentBuilder.buildDocument("jvPesquisa", authenticationInfo.getUserID());

            if (xmlDoc != null) {
                Element root = xmlDoc.getRootElement();
                Map children = ReflectUtils.buildMapFromCollection(root.getChildren("entidade"), new ReflectUtils.KeyBuilder() {
                            public Object build(Object item) {
                                return ((Element) item).getAttributeValue("nome");
                            }
                        });

                Element entityElem = (Element) children.get(nomeEntidade);
                if (entityElem != null) {
                    result = entityElem.getAttributeValue("ultimoCampo");
                }
            }
        }

        return result;
    }
    

	/**
	 * Builds mainObject.keyField IN (expression) from the control's keySetExpression property,
	 * using the first key member only; main object Obj, key ID and expression "select id from t"
	 * give Obj.ID IN (select id from t). Returns an empty string when there is no control,
	 * property or expression.
	 */
	private String processKeySetExpression(CriterioPesquisa criterioPesquisa, EntityDAO targetDao) throws Exception {
        StringBuffer buf = new StringBuffer();

        if (criterioPesquisa.getNumeroControle() != null) {
            ControleTelaVO conVO = (ControleTelaVO) EntityFacadeFactory.getCoreFacade()
                                                                       .findEntityByPrimaryKey("dd.ControleTela", new Object[] {criterioPesquisa.getNumeroControle()})
                                                                       .getValueObject();
            PropriedadeControleVO propKeySetExpression = conVO.getPropriedades("keySetExpression");

            if (propKeySetExpression != null) {
                String keySetExpression = StringUtils.getEmptyAsNull(propKeySetExpression.getValor());

                if (keySetExpression != null) {
                	EntityMetaData md = targetDao.getEntity();
                	String mainObjectName = md.getMainObject();
                	String pkFieldName = (((EntityKeyMember)md.getEntityKey().getMembers().iterator().next()).getFieldName());
                	buf.append(mainObjectName).append('.').append(pkFieldName).append(" IN (").append(keySetExpression).append(")");
                }
            }
        }

        return buf.toString();
    }

	/**
	 * Stores the criterion field's name as ultimoCampo on the matching entidade element of the
	 * user's jvPesquisa document, creating the document (root entidades) and the element when
	 * absent, then saves it. Does nothing without auth info; the criterion field must be set,
	 * since its name is read unconditionally.
	 */
	private void salvarEstadoPesquisa(CriterioPesquisa criterioPesquisa, String nomeEntidade) throws Exception {
		AuthenticationInfo authenticationInfo = criterioPesquisa.getAuthInfo();
		
		if (authenticationInfo != null) {
			// The lock name joins the class name, "salvarEstadoPesquisa:" and the user ID, so only
			// saves for the same user contend for it around the read-modify-write of that user's
			// document.
			TXLock.getSingleton().lockResource(this.getClass().getName() + "salvarEstadoPesquisa:" + authenticationInfo.getUserID());
			
	        Document xmlDoc = UserConfigXMLDocumentBuilder.buildDocument("jvPesquisa", authenticationInfo.getUserID());
	        
	        if (xmlDoc == null) {
	        	xmlDoc = new Document();
	        	Element root = new Element("entidades");
	        	xmlDoc.setRootElement(root);
	        }
	        
	    	Element root = xmlDoc.getRootElement();
	        
	    	// Existing entidade elements are indexed by their nome attribute so the matching one
	    	// can be updated instead of duplicated.
	    	Map children = ReflectUtils.buildMapFromCollection(root.getChildren("entidade"), new ReflectUtils.KeyBuilder() {
	                        public Object build(Object item) {
	                            return ((Element) item).getAttributeValue("nome");
	                        }
	                    });
	
	        Element entityElem = (Element) children.get(nomeEntidade);
	        
	        if (entityElem == null) {
	            entityElem = new Element("entidade");
	            entityElem.setAttribute("nome", nomeEntidade);
	            root.addContent(entityElem);
	        } 
	     
	        entityElem.setAttribute("ultimoCampo", criterioPesquisa.getCampoCriterio().getNome());
			UserConfigXMLDocumentBuilder.saveDocument(xmlDoc, "jvPesquisa", authenticationInfo.getUserID());
    
		}	
	}
	
    /****************** Inner Classes ***********************/
    private static class ControlValues {
        /**
         * Values by control name, filled only for controls that have a name; read by
         * buildCriterioVariavel for $C{...} references.
         */
        Map byControlName = new HashMap();
        /**
         * Values by field name, filled in both modes of buildControlValues and read by
         * aplicaPesquisa for links.
         */
        Map byFieldName = new HashMap();

        /**
         * Stores the value under the control's name when it has one, and always under the name of
         * the field its CampoTelaVO sub-control points to; a later value for the same name
         * replaces the earlier one.
         */
        void addControlValue(ControleTelaVO conVO, Object value) {
            if (conVO.getNome() != null) {
                byControlName.put(conVO.getNome(), value);
            }

            byFieldName.put(((CampoTelaVO) conVO.getSubControle()).getCampo().getNome(), value);
        }

        /**
         * Field-name mode fills only the field index, so getByControlName stays empty.
         */
        void addControlValue(String fieldName, Object value) {
            byFieldName.put(fieldName, value);
        }

        Object getByControlName(String cName) {
            return byControlName.get(cName);
        }

        Object getByFieldName(String fName) {
            return byFieldName.get(fName);
        }
    }

}
