/*
 * Exposes a general CRUD service as an EJB session bean whose public methods each read an XML
 * request from a ServiceContext and append a result element to its response body. Most write and
 * read methods follow one pattern: open a JapeSession handle and a JDBC session, load the logged
 * user into the session context with setupContext, build a DataSet from the request through
 * CRUDUtils, optionally create a CRUDServiceListener by class name, then close both sessions in
 * finally. loadRecords drives doLoadRecords, which caches its DataSet and FinderWrapper under
 * JapeSession properties so a repeated call can reuse them. Metadata requests flow through
 * criaRetornoMetaData into the key, foreign-key and entity builders, with changeOrderFields
 * numbering the fields first. removeRecord, saveRecord and setRecordsOrder mark the container
 * transaction for rollback on failure through the SessionContext stored by setSessionContext.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.InstanceNotFoundException;
import br.com.meldaria.jape.NoSuchRowAtDatabaseError;
import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.dao.RelationshipManager;
import br.com.meldaria.jape.metadata.EntityField;
import br.com.meldaria.jape.metadata.EntityKeyMember;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.jape.metadata.ReferenceLink;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.util.RowSet;
import br.com.meldaria.jape.util.TXManagerUtil;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.DataDictionaryException;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.AuthorizationException;
import br.com.meldaria.modelcore.auth.MGEAuthorization;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.auth.ValidadorAcessosCrud;
import br.com.meldaria.modelcore.crudlisteners.DefaultParallelDataSetCrudListener;
import br.com.meldaria.modelcore.crudlisteners.ParallelDatasetLoader;
import br.com.meldaria.modelcore.crudlisteners.ParallelableDataSetLoader;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO;
import br.com.meldaria.modelcore.helper.PersistenceLogsLoadRecordsHelper;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.monitoring.SnkFlightRecorder;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.rowmetadata.RowMetadataProvider;
import br.com.meldaria.modelcore.util.AsyncAction;
import br.com.meldaria.modelcore.util.AtributoCampo;
import br.com.meldaria.modelcore.util.AuthorizationLayerUtil;
import br.com.meldaria.modelcore.util.CRUDServiceListener;
import br.com.meldaria.modelcore.util.CRUDUtils;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.DataSet;
import br.com.meldaria.modelcore.util.DataSetEntity;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nManager;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ModelSessionManager;
import br.com.meldaria.modelcore.util.SorterListener;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.Base64Impl;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ClasspathUtils;
import com.meldaria.util.ExceptionIterator;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.Pair;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.BufferedReader;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.apache.commons.fileupload.FileItem;
import org.jdom.Element;

/**
 * Servi\u00e7o de uso geral que permite a manipula\u00e7\u00e3o de dados de inst\u00e2ncias (entidades),
 * realizando opera\u00e7\u00f5es como grava\u00e7\u00e3o, remo\u00e7\u00e3o e consulta. Al\u00e9m disso, tamb\u00e9m permite
 * executar consultas em Views, recuperar descri\u00e7\u00f5es de registros de entidades, alterar ordem
 * de registros e obter metadados de entidades.
 */
public class CRUDServiceProviderBean implements SessionBean {

	/**
	 * PATH_SEPARATOR joins relation names into dotted paths in changeOrderFields and
	 * getNameInstanceFromPath, while FIELD_SEPARATOR replaces those dots when buildFieldElement
	 * builds field ids; for example, path "R1.R2" and field "F" give the id "R1_R2_F".
	 */
	private static final String PATH_SEPARATOR = ".";
    private static final String FIELD_SEPARATOR = "_";

    /**
     * These widths replace the column size reported for a field when its user type is "I" (integer
     * width) or is found inside the string "D-F" (decimal width); see buildFieldElement.
     */
    private static final int DEFAULT_WIDTH_INTEGER_FIELD = 5;
    private static final int DEFAULT_WIDTH_DECIMAL_FIELD = 8;
    /**
     * Page size used only when the request carries offsetPage; the response offset is page times
     * this size, so page 3 gives offset 150.
     */
    private static final int DEFAULT_PAGE_SIZE = 50;

    /**
     * Matches a whole field value such as "$file.session.key{abc}" and captures the word
     * characters between the braces (possibly none); getConvertedFields then replaces the value
     * with the request-session attribute of that name.
     */
    private static final Pattern FILE_SESSION_KEY = Pattern.compile("^\\$file\\.session\\.key\\{(\\w*)\\}$");

    /**
     * Resource checked by validateScreenPermission for loadView unless the per-view authorization
     * parameter is on, in which case a control name derived from the view is checked instead.
     */
    private static final String RESOURCE_ID_LOAD_VIEW = "br.com.meldaria.loadView";

    /**
     * The EJB lifecycle callbacks do nothing; the bean keeps no state across calls apart from the
     * container SessionContext.
     */
    public void ejbActivate() throws EJBException, RemoteException {
    }

    public void ejbCreate() throws CreateException {
    }

    public void ejbPassivate() throws EJBException, RemoteException {
    }

    public void ejbRemove() throws EJBException, RemoteException {
    }
	/**
	 * Container SessionContext stored by setSessionContext; it is not the ServiceContext parameter
	 * that the service methods also call ctx, and the write methods reach it as this.ctx to call
	 * setRollbackOnly on failure.
	 */
	private SessionContext ctx;

    /**
     * Obt\u00e9m os metadados de um DataSet (conjunto de inst\u00e2ncias) descrito no elemento
     * <code>dataSet</code> da requisi\u00e7\u00e3o (atributos <code>rootEntity</code> e <code>crudListener</code>).
     * O retorno \u00e9 um elemento <code>metadata</code> com a chave (<code>id</code>), a chave estrangeira
     * (<code>foreingKey</code>, quando h\u00e1 entidade pai) e os elementos <code>entity</code> com seus campos.
     *
     * @param ctx Par\u00e2metro de servi\u00e7o/processamento (<code>ServiceContext</code>) de entrada.
     */
	public void getMetadados(ServiceContext ctx) throws MGEModelException {
		// Handle and JDBC wrapper are declared before the try so the finally block can close
		// whatever was opened even when a later step throws.
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			// Unlike the other service methods, no setupContext call is made here, so the
			// logged-user properties are not put into the session context for metadata requests.
			Element rootElement = ctx.getRequestBody().getChild("dataSet");

			// *** Modifica\u00e7\u00f5es Flight Recorder
			String rootEntityName = XMLUtils.getAttributeAsString(rootElement, "rootEntity");

			if (rootEntityName != null) {
				SnkFlightRecorder.getSingleton().addOperationProperty("entity", rootEntityName);
			}
			// *** fim flight recorder

			String crudListenerName = XMLUtils.getAttributeAsString(rootElement, "crudListener");

			CRUDServiceListener crudListener = getCRUDServiceListener(crudListenerName);

			// Passes true as the third argument, where the private buildDataSetFromXml helper used
			// by the other methods passes false.
			DataSet dataSet = CRUDUtils.buildDataSetFromXml(rootElement, crudListener, true);

			// The metadata element holds the primary-key id, the optional parent foreign key and
			// the ordered entity elements, built by criaRetornoMetaData.
			ctx.getBodyElement().addContent(this.criaRetornoMetaData(dataSet));
		} catch (Exception e) {
			// Every exception, checked or not, is rethrown through MGEModelException.throwMe; this
			// read path does not mark the transaction for rollback.
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

    /**
     * Carrega registros espec\u00edficos (inst\u00e2ncias) de um DataSet, identificados pelos
     * elementos <code>row</code> do elemento <code>rows</code>.
     * @param ctx Par\u00e2metro de servi\u00e7o/processamento (<code>ServiceContext</code>) de entrada.
     */

    public void loadRecord(ServiceContext ctx) throws MGEModelException {
    	// Loads records one by one by primary key rather than through a criteria finder.
    	JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
    	try {
    		hnd = JapeSession.open();
    		jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
    		jdbc.openSession();
    		
    		// Loads the logged user and related values into JapeSessionContext before any entity
    		// access, so code run during the reads can use them.
    		setupContext(ctx);
    		Element rootElement = ctx.getRequestBody().getChild("dataSet");

    		// *** Modifica\u00e7\u00f5es Flight Recorder
    		List entityList = rootElement.getChildren("entity");
    		String rootEntityName = XMLUtils.getAttributeAsString(rootElement, "rootEntity");
    		if (rootEntityName != null) {
    			SnkFlightRecorder.getSingleton().addOperationProperty("entity", rootEntityName);
    		}
    		// ***

    		ValidadorAcessosCrud.checkPermissionTela(rootEntityName);
    		
    		String crudListenerName = XMLUtils.getAttributeAsString(rootElement, "crudListener");

    		// Transaction properties are put into the JapeSession before the data set is built and
    		// rows are read, so those later steps run with them in place.
    		setupTxProperties(rootElement.getChild("txProperties"));
    		

    		// A dataSet without any entity child is rejected with CORE_E02253.
    		if (entityList.size() == 0) {
    			throw (MGEModelException)SKError.registry(TSLevel.ERROR, "CORE_E02253", new MGEModelException("Elemento entity n\u00e3o encontrado."));
    		}

    		Element rowsElement = rootElement.getChild("rows");

    		CRUDServiceListener crudListener = getCRUDServiceListener(crudListenerName);

    		DataSet dataSet = buildDataSetFromXml(rootElement, crudListener);

    		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

    		Collection result = new ArrayList();

    		// Each row element yields one key whose values are typed by the root DAO in document
    		// order; buildEntityPrimaryKey throws when a row has no children.
    		for (Element rowElem: (List<Element>)rowsElement.getChildren("row")) {
    			EntityPrimaryKey pk = buildEntityPrimaryKey(rowElem, dataSet.getRootEntityDAO());
    			try {
    				DynamicVO vo = (DynamicVO)entityFacade.findEntityByPrimaryKeyAsVO(dataSet.getRootEntityName(), pk);
    				result.add(vo);
    			} catch (FinderException e) {
    			}
    		}

    		// All found value objects are rendered together with the listener, passing true as the
    		// fourth argument.
    		ctx.getBodyElement().addContent(CRUDUtils.criaRetornoLoadRecord(result, dataSet, crudListener, true));
    	} catch (Exception e) {
    		MGEModelException.throwMe(e);
    	} finally {
    		JdbcWrapper.closeSession(jdbc);
    		JapeSession.close(hnd);
    	}
    }

    /**
     * Recupera um conjunto de dados especificado por um determinado crit\u00e9rio de
     * sele\u00e7\u00e3o na forma de um DataSet.
     * @param ctx Par\u00e2metro de servi\u00e7o/processamento (<code>ServiceContext</code>) de entrada.
     */

    public void loadRecords(ServiceContext ctx) throws MGEModelException {
        // The outer try covers the session setup, the retry loop and the finally block, so an
        // exception from any of them reaches MGEModelException.throwMe.
        try {
        	// a primeira p\u00e1gina pode ser solicitada novamente uma \u00fanica vez;
        	// uma terceira solicita\u00e7\u00e3o \u00e9 tratada como erro interno de pagina\u00e7\u00e3o
        	int vezes = 0;
        	FinalWrapper<Boolean> requestAgain = new FinalWrapper<Boolean>();
        	JapeSession.SessionHandle hnd = null;
        	JdbcWrapper jdbc = null;
        	
        	try {
        		Element rootElement = ctx.getRequestBody().getChild("dataSet");
        		// An empty datasetid is treated as absent, giving a plain session instead of one
        		// with a global id.
        		String dataSetID = StringUtils.getEmptyAsNull(rootElement.getAttributeValue("datasetid"));
        		if (dataSetID != null) {
        			AuthenticationInfo ai = (AuthenticationInfo)ctx.getAutentication();
        			// Without authentication info the user id in the global id is 0.
        			int userID = ai == null ? 0 : ai.getUserID().intValue();
        			// The id joins HTTP session, dataset id and user; for session "S1", dataset
        			// "grid" and user 42 it is "loadRecords@S1#grid:42", so repeated requests for
        			// the same grid by the same user in the same HTTP session get the same id.
        			hnd = JapeSession.openWithGlobalID("loadRecords@" + ctx.getHttpSessionId() + "#" + dataSetID + ":" + userID);
        		} else {
        			hnd = JapeSession.open();
        		}
        		// JDBC connection reuse is enabled on the outer handle before doLoadRecords opens
        		// its own nested handle and JDBC session.
        		hnd.setReuseJDBCConnection(true);
        		jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
        		jdbc.openSession();
        		// Trace: a false result breaks at once; a first true result raises vezes to 1 and
        		// repeats after ctx.reset(); a second true result raises vezes to 2 and throws
        		// CORE_E02254. So doLoadRecords runs at most twice per request.
        		do {
        			if (vezes > 0) {
        				// The reset happens only before the second call, never before the first.
        				ctx.reset();
        			}
        			requestAgain.setWrapperReference(doLoadRecords(ctx));
        			if (!requestAgain.getWrapperReference()) {
        				break;
        			}
        			if (++vezes > 1) {
        					throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E02254", new IllegalStateException("Erro interno de pagina\u00e7\u00e3o de dados. Primeira p\u00e1gina solicitada mais de uma vez."));
        			}
        		} while (true);
        	} finally {
        		// Here the handle is closed before the JDBC session, the reverse of the order used
        		// in the other service methods.
        		JapeSession.close(hnd);
        		JdbcWrapper.closeSession(jdbc);
        	}
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        }
    }
    
    /* 
   * Retorna true quando o carregamento paralelo est\u00e1 na primeira p\u00e1gina,
   * indicando que a requisi\u00e7\u00e3o deve ser processada novamente.
   */
	private boolean doLoadRecords(ServiceContext ctx) throws Exception {
		// Opens a session nested inside the one loadRecords already opened; both are closed in
		// this method's finally block.
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			setupContext(ctx);
			Element rootElement = ctx.getRequestBody().getChild("dataSet");
			
			// The pager id is kept as a session property only when the request supplies it.
			String pagerID = XMLUtils.getAttributeAsString(rootElement, "pagerID");
                        if (pagerID != null){
                             JapeSession.putProperty("PAGER_ID", pagerID);
                        }

			String rootEntityName = XMLUtils.getAttributeAsString(rootElement, "rootEntity");
			if (rootEntityName != null) {
				SnkFlightRecorder.getSingleton().addOperationProperty("entity", rootEntityName);
			}

			ValidadorAcessosCrud.checkPermissionTela(rootEntityName);

			// prefixa o id do dataset com a sess\u00e3o HTTP
            String dsId = XMLUtils.getAttributeAsString(rootElement, "datasetid");
            if (dsId != null){
            	dsId = ctx.getHttpSessionId() + "@" + dsId;
            }
            // The property is put even when dsId is null; a request with datasetid "grid" in HTTP
            // session "S1" stores "S1@grid".
            JapeSession.putProperty("ParallelDatasetLoader.datasetid", dsId);


            setupTxProperties(rootElement.getChild("txProperties"));
			
			String crudListenerName = XMLUtils.getAttributeAsString(rootElement, "crudListener");
			// Parallel loading is allowed only when the request attribute parallelLoader is true
			// and the global parameter global.usar.paginacao.de.registros is on.
			boolean canUseParallelLoading = XMLUtils.getAttributeAsBoolean(rootElement, "parallelLoader") && MGECoreParameter.getParameterAsBoolean("global.usar.paginacao.de.registros");
         boolean isUsingParallelLoading = false;
			
			
			BigDecimal offsetPagination = XMLUtils.getAttributeAsBigDecimal(rootElement, "offsetPage");
			String strUseDefaultRowsLimit = XMLUtils.getAttributeAsString(rootElement, "useDefaultRowsLimit");
			// Row-limit rules: without useDefaultRowsLimit the limit is never applied; "false"
			// loads core.max.result.size into rowsLimit; disableRowsLimit, checked afterward,
			// forces -1. A foreign key, a parent link criterion or pagination later clears
			// useDefaultRowsLimit, so setMaxResults receives whichever rowsLimit is current then.
			boolean useDefaultRowsLimit = true;
			int rowsLimit=-1;
			if(strUseDefaultRowsLimit != null) {
				// Boolean.valueOf yields true only for "true" ignoring case, so any other text
				// such as "yes" turns the default off and applies the configured maximum.
				useDefaultRowsLimit = Boolean.valueOf(strUseDefaultRowsLimit);
				if(useDefaultRowsLimit == false) {
					rowsLimit =  ((BigDecimal)MGECoreParameter.getParameter("core.max.result.size")).intValue();
				}
			}
            
            // Checked after useDefaultRowsLimit, so disableRowsLimit overrides a configured
            // maximum.
            boolean disableRowsLimit = XMLUtils.getAttributeAsBoolean(rootElement, "disableRowsLimit");
            if(disableRowsLimit) {
            	//sem limite de registros
            	useDefaultRowsLimit=false;
            	rowsLimit=-1;
            }
			
			CRUDServiceListener crudListener = getCRUDServiceListener(crudListenerName);
			DataSet dataSet = null;

			FinderWrapper finder = null;
            
            // With no listener named but parallel loading allowed, a default parallel listener is
            // created so the parallel path below is taken.
            if( crudListener == null && canUseParallelLoading ) {
               	crudListener = new DefaultParallelDataSetCrudListener();
            }
            
            // For a parallelable listener, the data set and finder are read back from session
            // properties that an earlier call may have stored; when they are null they are built
            // below and stored again.
            if( (crudListener!=null) && (crudListener instanceof ParallelableDataSetLoader) ) {
            	isUsingParallelLoading = true;
                dataSet = (DataSet)JapeSession.getProperty("doLoadRecords.dataSet");
                finder = (FinderWrapper)JapeSession.getProperty("doLoadRecords.mainFinder");
            }
            
            
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			Element criteriaElem = null;
            // Building the finder happens only when no cached data set was found; a cached data
            // set reuses the cached finder as is.
            if(dataSet == null) {

                dataSet = buildDataSetFromXml(rootElement, crudListener);
                criteriaElem = rootElement.getChild("criteria");
                JapeSession.putProperty("doLoadRecords.dataSet", dataSet);

              // The expression starts empty and each source below adds a fragment joined with AND,
              // while parameters are appended in the same order as their placeholders.
              Criteria criteria = new Criteria("");

              Element foreingKeyElem = rootElement.getChild("foreingKey");

                // Each converted foreign-key field adds an equality; fields A=5 and B=1 give
                // "this.A =  ? AND this.B =  ?" with parameters [5, 1] in document order, and the
                // default row limit is dropped.
                if (foreingKeyElem != null) {
                    StringBuffer expressionBuf = new StringBuffer();
                    useDefaultRowsLimit = false;
                    Map camposForeingKey = getConvertedFields(foreingKeyElem,
                                                              dataSet.getRootEntityDAO());

                    Iterator iter = camposForeingKey.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry entry = (Map.Entry)iter.next();
                        String nomeCampo = (String)entry.getKey();
                        Object valor = entry.getValue();
                        expressionBuf.append("this.");
                        expressionBuf.append(nomeCampo);
                        expressionBuf.append(" = ");

                        int dbType =
                            dataSet.getRootEntityDAO().getDatabaseType();

                        // When the DAO database type code is 0 and the value is date-only, the
                        // placeholder is wrapped in trunc.
                        if (dbType == 0 &&
                            valor instanceof TimeUtils.OnlyDate) {
                            // par\u00e2metros somente-data s\u00e3o comparados com trunc
                            expressionBuf.append(" trunc(?)");
                        } else {
                            expressionBuf.append(" ?");
                        }
                        if (iter.hasNext()) {
                            expressionBuf.append(" AND ");
                        }
                        criteria.addParameter(valor);
                    }
                    criteria.expression = expressionBuf.toString();
                }

                // A client expression is combined as "(fk part) AND (client part)", and its typed
                // parameters follow the foreign-key parameters; parameters are read only when the
                // expression text is not empty.
                if (criteriaElem != null) {
                    Element expressionElem = criteriaElem.getChild("expression");
                    if (expressionElem != null) {
                        String expression =
                            StringUtils.getEmptyAsNull(expressionElem.getText());
                        if (expression != null) {
                            if (StringUtils.getEmptyAsNull(criteria.expression) != null) {
                                criteria.expression = "(" + criteria.expression + ") AND (" + expression + ")";
                            } else {
                                criteria.expression = expression;
                            }
                            List paramList = criteriaElem.getChildren("parameter");
                            Iterator iter = paramList.iterator();
                            while (iter.hasNext()) {
                                Element element = (Element)iter.next();
                                Object value = convertParameterToType(element);
                                criteria.addParameter(value);
                            }
                        }
                    }
                }

                // When the data set has a parent, the link criterion of the parent reference is
                // appended as " AND (link)" without wrapping what came before, and the default row
                // limit is dropped.
                if (dataSet.getParentEntityName() != null) {
                    EntityReference entityReference = CRUDUtils.
                        getParentEntityReference(dataSet);

                    if (entityReference != null) {
                        String criterioLigacao =
                            StringUtils.getEmptyAsNull(entityReference.getCriteria());
                        if (criterioLigacao != null) {
                            useDefaultRowsLimit = false;
                            if (StringUtils.getEmptyAsNull(criteria.expression) != null) {
                                criteria.expression += " AND (" +
                                    criterioLigacao + ")";
                            } else {
                                criteria.expression = criterioLigacao;
                            }
                        }
                    }
                }


                // PK \u00fanica restrita a zero: filtra somente valores maiores que zero
                EntityPropertyDescriptor[] pks = dataSet.getRootEntityDAO().getSQLProvider().getPkObjectUID().getFieldDescriptors();
                // For a single-column key flagged zero-restricted whose field type code is 2, rows
                // are limited to positive keys; table T and field ID add "T.ID > 0".
                if (
                    pks.length == 1 &&
                    pks[0].getField().isZeroRestricted() &&
                    pks[0].getField().getType() == 2) {
                    EntityField pkField = pks[0].getField();
                    String tableName = pkField.getParentObject().getTable();
                    String strCriteria = pkField.getName() + " > 0";
                    if (StringUtils.getEmptyAsNull(criteria.expression) != null) {
                        criteria.expression += " AND (" + tableName + "." + strCriteria + ")";
                    } else {
                        criteria.expression = tableName + "." + strCriteria;
                    }
                }

                // The finder takes the final expression and its parameters in placeholder order,
                // and is set to use no-lock reads.
                finder = new FinderWrapper(dataSet.getRootEntityName(), criteria.expression, criteria.parameters.toArray());
                finder.setUseNoLock(true);

                // The raw modifiedSince attribute, possibly null, is handed to the helper together
                // with the finder it may adjust.
                PersistenceLogsLoadRecordsHelper.modifiedSince(rootElement.getAttributeValue("modifiedSince"), dataSet.getRootEntityName(), finder);
                

                // Pagination uses the requested page with DEFAULT_PAGE_SIZE and cancels any row
                // limit, since rowsLimit becomes -1 and the default is off.
                if (offsetPagination != null) {
                    FinderWrapper.Pagination pagination = new FinderWrapper.Pagination();
                    pagination.setPage(offsetPagination.intValue());
                    pagination.setPageSize(DEFAULT_PAGE_SIZE);
                    finder.setPagination(pagination);
                    useDefaultRowsLimit = false;
                    rowsLimit = -1;
                }
                String orderByExpression =
                    XMLUtils.getAttributeAsString(rootElement, "orderByExpression");
                if (orderByExpression != null) {
                    finder.setOrderBy(orderByExpression);
                }
                
				// setMaxResults is called only when the default was turned off, with -1 or the
				// configured maximum.
				if (!useDefaultRowsLimit) {
					finder.setMaxResults(rowsLimit);
				}
                // Storing the finder lets a repeated call for a parallelable listener skip
                // rebuilding it.
                JapeSession.putProperty("doLoadRecords.mainFinder", finder);
            }

			Collection result = null;

            // A parallelable listener first gets the joined columns of every related entity and a
            // beforeFind call; any listener then may supply the rows through loadCustomData, where
            // null means the regular finder is used.
            if (crudListener != null) {
                if( crudListener instanceof ParallelableDataSetLoader){
                    addJoinedColumns(finder, dataSet);
                    crudListener.beforeFind(finder);
                }
				result = crudListener.loadCustomData(finder);
            }
            
            // Returning true here, before any response content is added, is what makes loadRecords
            // repeat the call.
            if((isUsingParallelLoading) && (ParallelDatasetLoader.isFirstPage()) ){
            	// na primeira p\u00e1gina do carregamento paralelo a requisi\u00e7\u00e3o \u00e9 refeita
            	return true;
            }
            
			// Fallback to the facade finder in forward-only mode; for a parallelable listener that
			// returned null, beforeFind runs a second time on the same finder.
			if (result == null) {
				finder.setFowardOnly(true);
				if (crudListener != null) {
					crudListener.beforeFind(finder);
				}
				result = entityFacade.findByDynamicFinderAsVO(finder);
			}

			if (crudListener != null) {
				// A forward-only collection is copied into an ArrayList before afterResult, so the
				// listener receives a list it can walk more than once.
				if (result instanceof EntityDAO.ForwardOnlyVOCollection) {
					Collection newCollection = new ArrayList();
					Iterator iter = result.iterator();
					while (iter.hasNext()) {
						newCollection.add(iter.next());
					}
					result = newCollection;
				}
				crudListener.afterResult(result);
			}

			Element entities = CRUDUtils.criaRetornoLoadRecord(result, dataSet, crudListener, false);

            // With pagination the response carries hasMoreResult, the page and its row offset;
            // page 2 with size 50 gives offset 100.
            if (finder.getPagination() != null) {
                FinderWrapper.Pagination pagination = finder.getPagination();
                entities.setAttribute("hasMoreResult",
                                      String.valueOf(pagination.hasMore()));
                entities.setAttribute("offsetPage",
                                      String.valueOf(pagination.getPage()));
                entities.setAttribute("offset",
                                      String.valueOf(pagination.getPage() *
                                                     pagination.getPageSize()));
                                                     
            }
            
            // limitedResultSize is reported only when the finder reports a positive value.
            if (finder.getLimitedResultSize() > 0) {
                entities.setAttribute("limitedResultSize",
                                      String.valueOf(finder.getLimitedResultSize()));
            }           
            
			ctx.getBodyElement().addContent(entities);
            
            
        } finally {
        	JdbcWrapper.closeSession(jdbc);
        	JapeSession.close(hnd);
        }
        // Returning false tells loadRecords that the response is complete and no repeat is needed.
        return false;
    }
    
	/**
	 * Walks only the non-root entities (those with a path) and adds each of their fields as a
	 * joined column under that path; a field without a property descriptor aborts with
	 * CORE_E02255.
	 */
	private void addJoinedColumns(FinderWrapper finder, DataSet dataSet) throws Exception
    {
		for (Iterator ite = dataSet.getEntities().values().iterator(); ite.hasNext();)
		{
			DataSetEntity entity = (DataSetEntity)ite.next();
			if (entity.getPath() != null) {
				for (Iterator ite2 = entity.getFields().entrySet().iterator(); ite2.hasNext();) {
					Map.Entry entry = (Map.Entry)ite2.next();
					String fieldName = (String)entry.getKey();
					EntityPropertyDescriptor entityPropertyDescriptor = (EntityPropertyDescriptor)entry.getValue();
					if (entityPropertyDescriptor == null) {
						throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E02255", new Exception("Campo: '" + fieldName +
								"', n\u00e3o existe na entidade: '" +
								entity.getEntityName() + "'"));
					}

					finder.addJoinedColumn(entity.getPath(), fieldName);
				}
			}
		}
	}

    /**
     * Exclui registros de uma entidade.
     * O elemento <code>entity</code> informa <code>rootEntity</code>, <code>crudListener</code>,
     * <code>silenceRemove</code> (ignora registros n\u00e3o encontrados) e um elemento <code>id</code>
     * com os campos da chave para cada registro.
     * @param ctx Par\u00e2metro de servi\u00e7o/processamento (<code>ServiceContext</code>) de entrada.
     */
	public void removeRecord(ServiceContext ctx) throws MGEModelException {
		// Deletes each record named by an id element in one transaction, calling the listener
		// before and after each removal.
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			jdbc.openSession();
			
			setupContext(ctx);

			Element rootElement = ctx.getRequestBody().getChild("entity");

			String rootEntity = XMLUtils.getAttributeAsString(rootElement, "rootEntity");
			// silenceRemove makes records missing at lookup or at removal be skipped instead of
			// failing the whole request.
			boolean isSilenceRemove = XMLUtils.getAttributeAsBoolean(rootElement, "silenceRemove");

			// A request without rootEntity fails with CORE_E02256 before any listener is created.
			if (rootEntity == null) {
				throw (MGEModelException)SKError.registry(TSLevel.ERROR, "CORE_E02256", new MGEModelException("Entidade raiz e obrigat\u00f3ria."));
			}

			// *** Modifica\u00e7\u00f5es Flight Recorder ***
			SnkFlightRecorder.getSingleton().addOperationProperty("entity", rootEntity);
			// *** fim flight recorder

			String crudListenerName = XMLUtils.getAttributeAsString(rootElement, "crudListener");

			CRUDServiceListener crudListener = getCRUDServiceListener(crudListenerName);

			setupTxProperties(rootElement.getChild("txProperties"));

			DynamicVO vo = null;
			
			// Each id child of the entity element names one record; its children are the key
			// fields in document order.
			List<Element> records = rootElement.getChildren("id");
			
			for (Element idElem : records) {
				EntityDAO rootDAO = entityFacade.getDAOInstance(rootEntity);
				EntityPrimaryKey pk = buildEntityPrimaryKey(idElem, rootDAO);

				// In silent mode only failures caused by InstanceNotFoundException are skipped;
				// any other failure is rethrown and ends the loop.
				if (isSilenceRemove) {
					try {
						vo = (DynamicVO)entityFacade.findEntityByPrimaryKeyAsVO(rootEntity, pk);
					} catch (Exception e) {
						if (ExceptionIterator.isCausedBy(e, InstanceNotFoundException.class)) {
							continue;
						} else {
							throw e;
						}
					}
				} else {
					vo = (DynamicVO)entityFacade.findEntityByPrimaryKeyAsVO(rootEntity, pk);
				}

				// beforeDelete and afterDelete receive the value object read before removal, since
				// the record no longer exists afterward.
				if (crudListener != null) {
					crudListener.beforeDelete(vo);
				}

				if (isSilenceRemove) {
					try {
						entityFacade.removeEntity(rootEntity, pk);
					} catch (Exception e) {
						if (ExceptionIterator.isCausedBy(e, InstanceNotFoundException.class)) {
							continue;
						} else {
							throw e;
						}
					}
				} else {
					entityFacade.removeEntity(rootEntity, pk);
				}

				if (crudListener != null) {
					crudListener.afterDelete(vo);
				}
			}
		} catch (Exception e) {
			// setRollbackOnly marks the container transaction for rollback before the exception is
			// rethrown, so deletions already made in the loop are undone with it.
			this.ctx.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Grava um registro em um DataSet.
	 * @param ctx ServiceContext
	 * @throws MGEModelException
	 */

	public void saveRecord(ServiceContext ctx) throws MGEModelException {
		// Inserts or updates each dataRow of the root entity, applies values to referenced
		// entities, and returns the resulting records.
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			EntityPrimaryKey key = null;
			// key and mergeOnRootIsDirty live outside the row loop, so they keep values set while
			// handling earlier rows.
			boolean mergeOnRootIsDirty = false;
			jdbc.openSession();

			setupContext(ctx);

			Element rootElement = ctx.getRequestBody().getChild("dataSet");

			String rootEntityName = XMLUtils.getAttributeAsString(rootElement, "rootEntity");

			// *** Modifica\u00e7\u00f5es Flight Recorder ***
			if (rootEntityName != null) {
				SnkFlightRecorder.getSingleton().addOperationProperty("entity", rootEntityName);
			}
			// ***

			String crudListenerName = XMLUtils.getAttributeAsString(rootElement, "crudListener");

			CRUDServiceListener crudListener = getCRUDServiceListener(crudListenerName);

			DataSet dataSet = buildDataSetFromXml(rootElement, crudListener);

			if (dataSet.getRootEntityName() == null) {
				throw (MGEModelException)SKError.registry(TSLevel.ERROR, "CORE_E02257", new MGEModelException("Entidade raiz n\u00e3o informada."));
			}

			setupTxProperties(rootElement.getChild("txProperties"));

            /*
             * Verifica\u00e7\u00e3o se o usuario logado tem permiss\u00e3o de acesso \u00e0 tela:
             */
            boolean ignorePermissionTelaUsuario = JapeSession.getPropertyAsBoolean("ignore.permission.tela.usuario", false);
            
            // Saving Usuario (unless the session property ignore.permission.tela.usuario is true)
            // or CertificacaoRegra also needs launcher permission for the logged user.
            if ((rootEntityName.equals("Usuario") && !ignorePermissionTelaUsuario) || rootEntityName.equals("CertificacaoRegra")) {
                MGEAuthorization.checkPermissionLauncher(rootEntityName, AuthenticationInfo.getCurrent().getUserID());
            }
            
			/*
			 * Verifica\u00e7\u00e3o que indica se \u00e9 poss\u00edvel inserir ou alterar um registro.
			 */
			ValidadorAcessosCrud.checkPermissionTela(rootEntityName);
            
			// Screen permission is checked first, then save access, before any row is read.
			ValidadorAcessosCrud.checkSaveAcess(rootEntityName);

            
            // N\u00e3o permite grava\u00e7\u00e3o na tabela TDDPER
            EntityMetaData entityMetadata = dataSet.getRootEntityDAO().getEntity();
            // Writes are refused with CORE_E02258 when the root entity's main object maps to table
            // TDDPER.
            if (entityMetadata.getEntityObject(entityMetadata.getMainObject()).getTable().equals("TDDPER")) {
                throw (AuthorizationException)SKError.registry(TSLevel.ERROR, "CORE_E02258", new AuthorizationException("Opera\u00e7\u00e3o n\u00e3o permitida."));
            }

			List dataRowList = rootElement.getChildren("dataRow");

			// A request without dataRow elements fails with CORE_E02259.
			if (dataRowList.size() == 0) {
				throw (MGEModelException)SKError.registry(TSLevel.ERROR, "CORE_E02259", new MGEModelException("Elemento entity n\u00e3o encontrado."));
			}

			Collection voAlteradosOuIncluidos = new ArrayList();

			// objectWasDeleted only ever changes from false to true and is never reset between
			// rows; its final value is passed to criaRetornoLoadRecord.
			boolean objectWasDeleted = false;

			for ( Iterator iter = dataRowList.iterator(); iter.hasNext();) {
			    Element dataRowElem = (Element)iter.next();

				Element foreingKeyElem = dataRowElem.getChild("foreingKey");

				// getConvertedFields returns an empty map for a missing element, so foreignKey,
				// key and localFields are all optional per row.
				Map camposForeingKey = getConvertedFields(foreingKeyElem, dataSet.getRootEntityDAO());

				Element keyElem = dataRowElem.getChild("key");
				Map keyFields = getConvertedFields(keyElem, dataSet.getRootEntityDAO());
				
				Element oldKeyElem = dataRowElem.getChild("oldKey");
				Map oldKeyFields = null;
				if (oldKeyElem != null)
					oldKeyFields = getConvertedFields(oldKeyElem, dataSet.getRootEntityDAO());
				
				Element localFieldsElem = dataRowElem.getChild("localFields");
				Map localFields = getConvertedFields(localFieldsElem, dataSet.getRootEntityDAO());

				List referenceFieldsList = dataRowElem.getChildren("referenceFields");

				PersistentLocalEntity persistentRootEntity = null;
				DynamicVO rootVO = null;

                // Merge order gives key values priority over local values and foreign-key values
                // priority over both; local F=1 with key F=2 leaves F=2.
                localFields.putAll(keyFields);
                localFields.putAll(camposForeingKey);

        		// A row without key fields is always an insert: defaults, then merged values, then
        		// beforeInsert, createEntity and afterInsert.
        		if (keyFields.isEmpty()) {
        			rootVO = (DynamicVO)dataSet.getRootEntityDAO().getDefaultValueObjectInstance();
        			ValueObjectManager.getSingleton().updateValueObject(rootVO, localFields);

        			if (crudListener != null) {
        				crudListener.beforeInsert(rootVO);
        			}

        			persistentRootEntity = entityFacade.createEntity(dataSet.getRootEntityName(), (EntityVO)rootVO);
        			rootVO = (DynamicVO)persistentRootEntity.getValueObject();

        			if (crudListener != null) {
        				crudListener.afterInsert(rootVO);
        			}
        		} else {
        			// With key fields, the record is looked up by the old key when oldKey is
        			// present, otherwise by the merged values; a FinderException leaves
        			// persistentRootEntity null, turning the row into an insert.
        			try {
        				if (oldKeyFields != null) {
        					// localiza o registro pela chave antiga
        					Map oldLocalFields = getConvertedFields(localFieldsElem, dataSet.getRootEntityDAO());
        					oldLocalFields.putAll(oldKeyFields);
        					oldLocalFields.putAll(camposForeingKey);
        					key = dataSet.getRootEntityDAO().buildPrimaryKeyFromPKValues(oldLocalFields);
        					persistentRootEntity = entityFacade.findEntityByPrimaryKey(dataSet.getRootEntityName(), key);
        					
        				} else {
        					key = dataSet.getRootEntityDAO().buildPrimaryKeyFromPKValues(localFields);
            				persistentRootEntity = entityFacade.findEntityByPrimaryKey(dataSet.getRootEntityName(), key);
        				}
        			} catch (FinderException e) {
        			}

        			if (persistentRootEntity != null) {
        				rootVO = (DynamicVO)persistentRootEntity.getValueObject();
        				// For an existing record the merged values are written onto its current
        				// value object, beforeUpdate runs, and the object is stored back.
        				ValueObjectManager.getSingleton().updateValueObject(rootVO, localFields);
        				if (crudListener != null) {
        					crudListener.beforeUpdate(rootVO);
        				}
        				persistentRootEntity.setValueObject((EntityVO)rootVO);
        			} else {
        				rootVO = (DynamicVO)dataSet.getRootEntityDAO().getDefaultValueObjectInstance();
        				ValueObjectManager.getSingleton().updateValueObject(rootVO, localFields);
        				if (crudListener != null) {
        					crudListener.beforeInsert(rootVO);
        				}
        				persistentRootEntity = entityFacade.createEntity(dataSet.getRootEntityName(), (EntityVO)rootVO);
        				rootVO = (DynamicVO)persistentRootEntity.getValueObject();
        				if (crudListener != null) {
        					crudListener.afterInsert(rootVO);
        				}
        			}			
        		}
				
				
				// Each referenceFields element must carry a path; the referenced DAO and reference
				// are resolved from it, and its fields are written onto the value object reached
				// from rootVO by that path.
				for (Iterator iterator2 = referenceFieldsList.iterator(); iterator2
						.hasNext();) {
					Element referenceFieldElem = (Element) iterator2.next();

					String path = XMLUtils.getAttributeAsString(
							referenceFieldElem, "path");

					if (path == null) {
						throw (MGEModelException) SKError.registry(
								TSLevel.ERROR,
								"CORE_E02260",
								new MGEModelException(
										"Existe um referenceField que n\u00e3o tem o atributo 'path'."));
					}

					EntityDAO referenceDAO = CRUDUtils.getDAOFromPath(
							dataSet.getRootEntityDAO(), path, entityFacade).getReferenceDAO();
					
					EntityReference ref = getEntityReferenceByPath(
							dataSet.getRootEntityDAO(), path, entityFacade);
					
					// Any reference whose merge-on-root parameter is "true" sets the flag, and
					// once set it stays set for the rest of the request.
					mergeOnRootIsDirty = mergeOnRootIsDirty || Boolean.valueOf((String)ref.getParameter("merge-on-root"));
					
					// Passing the reference makes getConvertedFields skip key fields of
					// merge-on-root references.
					Map fields = getConvertedFields(referenceFieldElem,
							referenceDAO, ref);

					DynamicVO voRef = CRUDUtils.getReferenceVOFromPath(rootVO,
							path, entityFacade);
					ValueObjectManager.getSingleton().updateValueObject(voRef,
							fields);
				}					

				// The root is stored again after reference values were applied, unless its value
				// object is flagged deleted.
				if (!rootVO.isDeleted()) {
					persistentRootEntity.setValueObject((EntityVO) rootVO);
				}

				// A session property named after the root entity plus ".NEW_KEY" (for entity E,
				// "E.NEW_KEY") makes the response reload the record by that key.
				Object newKey = JapeSession.getProperty(dataSet
						.getRootEntityName()
						+ ".NEW_KEY");
				if (newKey != null) {
					rootVO = (DynamicVO) entityFacade
							.findEntityByPrimaryKeyAsVO(dataSet
									.getRootEntityName(), newKey);
				} else {
                    // With merge-on-root and a known key, the record is read again first; a
                    // failure caused by NoSuchRowAtDatabaseError marks it deleted, and any other
                    // PersistenceException is caught too, leaving rootVO as it was.
                    try{
                        if(mergeOnRootIsDirty && key != null){
                            dataSet.getRootEntityDAO().findEntity(key);
                        }
                        rootVO = (DynamicVO)persistentRootEntity.getValueObject();
                    }catch(PersistenceException e){
                        if (ExceptionIterator.isCausedBy(e,
                                                    NoSuchRowAtDatabaseError.class)) {
                            objectWasDeleted = true;
                        }
                    }
				}

				// afterUpdate runs for every row not marked deleted, including rows that already
				// went through afterInsert.
				if (crudListener != null) {
					if (objectWasDeleted) {
						crudListener.afterDelete(rootVO);
					} else {
						crudListener.afterUpdate(rootVO);
					}
				}

				// Rows marked deleted are left out of the returned records.
				if (!objectWasDeleted) {
					voAlteradosOuIncluidos.add(rootVO);
				}
			}

			// The deleted flag is passed as the fifth argument so the response can reflect it.
			ctx.getBodyElement().addContent(
                      CRUDUtils.criaRetornoLoadRecord(voAlteradosOuIncluidos,
                                                      dataSet, crudListener,
                                                      true,
                                                      objectWasDeleted));
        } catch (Exception e) {
            // Marks the container transaction for rollback so all rows saved in this request are
            // undone with the failure.
            this.ctx.setRollbackOnly();
            MGEModelException.throwMe(e);
        } finally {
        	JdbcWrapper.closeSession(jdbc);
        	JapeSession.close(hnd);
        }
    }

    /**
     * Executa uma consulta em uma VIEW e retorna os registros encontrados.
     * O elemento <code>query</code> informa <code>viewName</code>, os campos (<code>fields/field</code>),
     * a cl\u00e1usula <code>where</code> e o atributo <code>orderBy</code>.
     * O resultado \u00e9 um elemento <code>records</code> com um elemento <code>record</code> por linha.
     *
     * @param ctx Par\u00e2metro de servi\u00e7o/processamento (<code>ServiceContext</code>) de entrada.
     */
	public void loadView(ServiceContext ctx) throws MGEModelException {
		// Runs a SELECT on a database view and returns each row as a record element with one child
		// per column.
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			setupContext(ctx);
			// query and its viewName are required; fields, where and orderBy are optional.
			Element queryElem = XMLUtils.getRequiredChild(ctx.getRequestBody(),
					"query");

			String viewName = XMLUtils.getRequiredAttributeAsString(queryElem,
					"viewName");

			Element fieldsElem = XMLUtils.getChild(queryElem, "fields");

			String where = XMLUtils.getContentChildAsString(queryElem, "where");

			String orderBy = XMLUtils.getAttributeAsString(queryElem, "orderBy");

			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

			jdbc = entityFacade.getJdbcWrapper();

			// The name must be known to the data dictionary as a view, otherwise CORE_E02261 is
			// raised before any SQL runs.
			if (!DataDictionaryUtils.tabelaEhView(viewName)) {
				throw (IllegalArgumentException) SKError
						.registry(
								TSLevel.ERROR,
								"CORE_E02261",
								new IllegalArgumentException(
										"Erro interno: O servi\u00e7o CRUDServiceProvider.loadView s\u00f3 permite consultas objetos do tipo VIEW."));
			}

			// The screen check runs only when the system property snk.authorization.layer.enable
			// is "true", ignoring case.
			if (Boolean.valueOf(System.getProperty("snk.authorization.layer.enable", "false"))) {
				AuthenticationInfo authInfo = (AuthenticationInfo)ctx.getAutentication();
				validateScreenPermission(authInfo.getUserID(), viewName);
			}

			// Field texts, where and orderBy are inserted verbatim; fields A and B on view V with
			// where "X=1" and orderBy "A" give " SELECT A,B FROM V WHERE X=1  ORDER BY A".
			StringBuffer buf = new StringBuffer();
			buf.append(" SELECT ");

			boolean first = true;
			if (fieldsElem != null) {
				for ( Iterator ite = fieldsElem.getChildren("field").iterator(); ite
						.hasNext();) {
					Element field = (Element) ite.next();
					if (!first) {
						buf.append(",");
					}
					buf.append(field.getText());
					first = false;
				}
			} else {
				// Without a fields element all columns are selected.
				buf.append(" * ");
			}

			buf.append(" FROM ").append(viewName);
			if (where != null) {
				buf.append(" WHERE ").append(where).append(" ");
			}
			if (orderBy != null) {
				buf.append(" ORDER BY ").append(orderBy);
			}

			NativeSql query = new NativeSql(jdbc);

			ResultSet rs = query.executeQuery(buf.toString());

			// The result set is copied into a RowSet and closed at once; rows are then read from
			// the copy.
			RowSet rowSet = RowSet.buildFromResultSet(rs);
			rs.close();

			Element recordsElem = new Element("records");

			for ( Iterator ite = rowSet.iterator(); ite.hasNext();) {
				RowSet.Row row = (RowSet.Row) ite.next();

				Element recordElem = new Element("record");
				for ( Iterator ite1 = rowSet.getColumnsMetadata()
						.iterator(); ite1.hasNext();) {
					RowSet.ColumnMetadata columnMetadata = (RowSet.ColumnMetadata) ite1
							.next();
					String fieldName = columnMetadata.getName();
					Object value = row.getObject(fieldName);

					// A Clob is read line by line and joined with "\n", reusing buf since the SQL
					// text is no longer needed; "a\r\nb\n" becomes "a\nb".
					if (value instanceof Clob) {
						BufferedReader reader = new BufferedReader(
								((Clob) value).getCharacterStream());
						buf.setLength(0);
						String linha = reader.readLine();
						while (linha != null) {
							buf.append(linha);
							linha = reader.readLine();
							if (linha != null) {
								buf.append("\n");
							}
						}
						value = buf.toString();
					}

					// The final argument is true only for String values, including converted
					// Clobs.
					XMLUtils.addFormatedContentElement(recordElem, fieldName,
							value, value instanceof String);
				}
				recordsElem.addContent(recordElem);
			}
			ctx.getBodyElement().addContent(recordsElem);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Recupera as descri\u00e7\u00f5es de registros referenciados por chaves estrangeiras.
	 * Cada elemento <code>fk</code> informa <code>entityName</code>, <code>descriptionField</code>,
	 * <code>localDescriptionID</code> e os campos da chave em <code>fields</code>.
	 * O resultado \u00e9 um elemento <code>fields</code> com um elemento por <code>localDescriptionID</code>.
	 * 
	 * @param ctx Par\u00e2metro de servi\u00e7o/processamento (<code>ServiceContext</code>) de entrada.
	 */
	public void loadFkDescriptions(ServiceContext ctx) throws MGEModelException {
		// Looks up one record per fk element by its key fields and returns the chosen description
		// field under the caller's local id.
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			setupContext(ctx);
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

			Element fksElem = XMLUtils.getRequiredChild(ctx.getRequestBody(),
					"fks");

			Element fieldsElem = new Element("fields");

			// A record that cannot be found aborts the whole request, so no partial fields element
			// is returned.
			for ( Iterator iter1 = fksElem.getChildren("fk").iterator(); iter1
					.hasNext();) {
				Element fkElem = (Element) iter1.next();

				String entityName = XMLUtils.getAttributeAsString(fkElem,
						"entityName");
				String descriptionFieldName = XMLUtils.getAttributeAsString(
						fkElem, "descriptionField");
				EntityDAO dao = entityFacade.getDAOInstance(entityName);
				DynamicVO vo = (DynamicVO) entityFacade
						.findEntityByPrimaryKeyAsVO(entityName, dao
								.getPrimaryKeyFromXMLElement(fkElem
										.getChild("fields")));

				String localID = XMLUtils.getAttributeAsString(fkElem,
						"localDescriptionID");

				// Each description becomes a CDATA child named by localDescriptionID.
				XMLUtils.addCDATAContentElement(fieldsElem, localID, vo
						.asString(descriptionFieldName));
			}

			ctx.getBodyElement().addContent(fieldsElem);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Estabelece uma nova ordem para registros de uma entidade.<br/>
	 * O elemento <code>entity</code> informa <code>column</code> (coluna de ordena\u00e7\u00e3o),
	 * <code>name</code> (entidade), <code>startIndex</code> (valor inicial), <code>listener</code>
	 * (implementa\u00e7\u00e3o de <code>SorterListener</code>) e um elemento <code>pk</code> por registro.
	 * 
	 * @param ctx Par\u00e2metro de servi\u00e7o/processamento (<code>ServiceContext</code>) de entrada.
	 **/

	public void setRecordsOrder(ServiceContext ctx) throws MGEModelException {
		// Rewrites an ordering column with consecutive numbers for the records listed in pk
		// elements, in their document order.
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			setupContext(ctx);

			Element rootElement = ctx.getRequestBody().getChild("entity");

			if (rootElement == null) {
				throw (MGEModelException)SKError.registry(TSLevel.ERROR, "CORE_E02262", new MGEModelException(
						"Estrutura de requisi\u00e7\u00e3o inv\u00e1lida, elemento 'entity' n\u00e3o informado."));
			}

			String columnName = XMLUtils.getAttributeAsString(rootElement,
					"column");
			String entityName = XMLUtils.getAttributeAsString(rootElement,
					"name");
			String listenerName = XMLUtils.getAttributeAsString(rootElement,
					"listener");
			{
			    String entityToRestart = XMLUtils.getAttributeAsString(
			                                                                                                     rootElement,
			                                                                                                    "entityToRestart");
			    if (entityToRestart == null) {
			        entityToRestart = entityName;
			    }
			}

			// Both column and name are required, checked after the optional attributes were read.
			if (columnName == null) {
				throw (MGEModelException)SKError.registry(TSLevel.ERROR, "CORE_E02263", new MGEModelException(
						"Coluna de ordena\u00e7\u00e3o deve ser informada."));
			}
			if (entityName == null) {
				throw (MGEModelException)SKError.registry(TSLevel.ERROR, "CORE_E02264",
						new MGEModelException("Nome da entidade deve ser informada."));
			}

			BigDecimal startIndex = XMLUtils.getAttributeAsBigDecimal(
					rootElement, "startIndex");

			// Numbering starts at 1 or at startIndex; startIndex 10 with three pk elements gives
			// 10, 11 and 12.
			int nextIndex = 1;

			if (startIndex != null) {
				nextIndex = startIndex.intValue();
			}

			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

			EntityDAO dao = entityFacade.getDAOInstance(entityName);
			// Leitura das chaves de todos os registros informados nas tags 'pk'
			List pks = rootElement.getChildren("pk");
			// One map is shared by all pk elements, so a later pk overwrites member names it
			// repeats and keeps members set by earlier ones.
			Map<String, Object> pkValues = new HashMap<String, Object>();
			Collection<Pair> rows = new ArrayList<Pair>();
			for (Iterator ite = pks.iterator(); ite.hasNext();) {
				Element pkElem = (Element)ite.next();
				List memberElems = pkElem.getChildren();
				for (Iterator ite2 = memberElems.iterator(); ite2.hasNext();) {
					Element memberElem = (Element)ite2.next();
					pkValues.put(memberElem.getName(), memberElem.getText());
				}
				
				EntityPrimaryKey key = dao.buildPrimaryKeyFromPKValues(pkValues);
				PersistentLocalEntity entity = entityFacade.findEntityByPrimaryKey(entityName, key);
				DynamicVO rowVO = (DynamicVO)entity.getValueObject();
				
				// Definir a nova ordem dos registros
				rowVO.setProperty(columnName, BigDecimalUtil.valueOf(nextIndex++));
				Pair p = new Pair(entity, rowVO);
				rows.add(p);
			}
			
			// crud callback
			if (listenerName != null) {
				// The SorterListener is created by class name and may return a different
				// collection of entity and value-object pairs.
				SorterListener lst = (SorterListener)ClasspathUtils.getClassFromContextClassLoader(listenerName).newInstance();
				rows = lst.doBefore(rows);
			}

			// Se a coluna de ordena\u00e7\u00e3o faz parte da PK, os registros s\u00e3o recriados
			boolean columnIsPk = ((EntityPropertyDescriptor) (dao.getSQLProvider()).getAllFieldsByName().get(columnName)).isPrimaryKey();
			if (columnIsPk) {
				for (Pair p : rows) {
					((PersistentLocalEntity)p.getFirst()).remove();					
				}
				for (Pair p : rows) {
					entityFacade.createEntity(entityName, (EntityVO)p.getSecond());					
				}
			} else {
				for (Pair p : rows) {
					((PersistentLocalEntity)p.getFirst()).setValueObject((EntityVO)p.getSecond());					
				}
			}

			// Recording the current time as the DAO's last cache invalidation runs after all
			// records were written.
			dao.setLastCacheInvalidateTime(System.currentTimeMillis());
		} catch (Exception e) {
			this.ctx.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Obt\u00e9m os metadados de linha (<i>Regras de M\u00e1scara</i>) de um campo, conforme o provedor
	 * informado no elemento <code>rowMetadata</code> (atributos <code>metadataName</code> e
	 * <code>fieldName</code>; os elementos filhos trazem os valores da linha).
	 * 
	 * @param ctx Par\u00e2metro de servi\u00e7o/processamento
	 *            (<code>ServiceContext</code>) de entrada.
	 */

	public void loadRowMetadata(ServiceContext ctx) throws MGEModelException {
		// Builds row metadata for one field from a provider, using the row values sent in the
		// request.
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

			jdbc = entityFacade.getJdbcWrapper();
			setupContext(ctx);

			Element rootElement = ctx.getRequestBody().getChild("dataSet");

			String crudListenerName = XMLUtils.getAttributeAsString(rootElement, "crudListener");

			setupTxProperties(rootElement.getChild("txProperties"));

			List entityList = rootElement.getChildren("entity");

			// A missing entity element fails with CORE_E02265 before the data set is built.
			if (entityList.size() == 0) {
				throw (MGEModelException)SKError.registry(TSLevel.ERROR, "CORE_E02265", new MGEModelException(
						"Erro interno: Elemento entity n\u00e3o encontrado."));
			}

			CRUDServiceListener crudListener = getCRUDServiceListener(crudListenerName);

			DataSet dataSet = buildDataSetFromXml(rootElement, crudListener);

			Element rowElem = XMLUtils.getRequiredChild(rootElement, "rowMetadata");

			String metadataName = XMLUtils.getRequiredAttributeAsString(
					rowElem, "metadataName");
			String fieldName = XMLUtils.getRequiredAttributeAsString(rowElem,
					"fieldName");

			// The JDBC session is opened only after the request was validated, right before the
			// provider is prepared.
			jdbc.openSession();
			RowMetadataProvider rmp = CRUDUtils.prepareRMP(jdbc, fieldName, metadataName);

			// With no provider for the field and metadata name, nothing is added to the response.
			if (rmp != null) {
				ArrayList<RowMetadataProvider> rmps = new ArrayList<RowMetadataProvider>();
				rmps.add(rmp);

				DynamicVO vo = (DynamicVO) dataSet.getRootEntityDAO().getDefaultValueObjectInstance();
				{
					// A default value object of the root entity is filled with the rowMetadata
					// children before the metadata is built from it.
					Map fields = getConvertedFields(rowElem, dataSet.getRootEntityDAO());
					ValueObjectManager.getSingleton().updateValueObject(vo, fields);
				}

				Element rowMetadata = CRUDUtils.buildRowMetadata(vo, rmps);

				if (rowMetadata != null)
					ctx.getBodyElement().addContent(rowMetadata);
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

    /**
     * Called by the container; stores the context used by the write methods for rollback.
     */
    public void setSessionContext(SessionContext ctx)
        throws EJBException, RemoteException {
        this.ctx = ctx;
    }

    /**
     * Copies the values of the named attributes onto the field element; a null map does nothing
     * and names absent from the map are skipped.
     */
    private void addAtributosCampo(Element field, Map atts,
                                   String... attNames) throws Exception {
        if (atts == null) {
            return;
        }

        for (int i = 0; i < attNames.length; i++) {
            String attName = attNames[i];
            AtributoCampo vo = (AtributoCampo)atts.get(attName);

            if (vo != null) {
                field.setAttribute(attName, vo.getValor());
            }
        }
    }
    
    /**
     * Returns one OrderInfo per field keyed "path@field"; a root entity with null path gives keys
     * like "null@F". With keepOrder the fields are numbered from orderIndex in map order,
     * otherwise they take the field's own order; orderIndex is a copy, so the caller's counter
     * does not advance.
     */
    private Map addFieldOrder(boolean keepOrder, int orderIndex, DataSetEntity dataSetEntity){
        Map fields = new HashMap();
        for (Iterator iterator = dataSetEntity.getFields().values().iterator(); iterator.hasNext(); ) {
            EntityPropertyDescriptor entityPropertyDescriptor = (EntityPropertyDescriptor)iterator.next();
            String fieldName = entityPropertyDescriptor.getField().getName();
            int i;
            if (keepOrder) {
                i = orderIndex;
                orderIndex++;
            } else {
                i = entityPropertyDescriptor.getField().getOrder();
            }
            int orderField = i;
            fields.put(dataSetEntity.getPath() + "@" + fieldName, new OrderInfo(orderField, fieldName,
                                                                   dataSetEntity.getEntityName(),
                                                                   dataSetEntity.getPath(),
                                                                   entityPropertyDescriptor));
        }
        
        return fields;
    }

    /**
     * Shared helper that builds data sets with false as the third argument of
     * CRUDUtils.buildDataSetFromXml.
     */
    private DataSet buildDataSetFromXml(Element rootElement,
                                        CRUDServiceListener listener) throws Exception {
        return CRUDUtils.buildDataSetFromXml(rootElement, listener,false);
    }

    /**
     * Looks up the instance number in TDDINS by instance name and asks I18nManager for its
     * description; without a matching row the given default is returned.
     */
    private String getEntityDescription(JdbcWrapper jdbc, String entityName,
                                        String defDescription) throws Exception {

        NativeSql sql = new NativeSql(jdbc);
        sql.appendSql("SELECT NUINSTANCIA FROM TDDINS WHERE NOMEINSTANCIA=?");
        sql.addParameter(entityName);
        ResultSet rset = sql.executeQuery();
        if (rset.next()) {
            BigDecimal nuInstancia = rset.getBigDecimal("NUINSTANCIA");
            return I18nManager.getInstance().getDescricaoInstancia(jdbc,
                                                                   nuInstancia,
                                                                   entityName,
                                                                   defDescription);
        } else {
            return defDescription;
        }
    }
    
	/**
	 * Produces one entity element per data set entity in the order from changeOrderFields, root
	 * first, filling each with its field elements and collecting fields by description for the
	 * ambiguity pass.
	 */
	private Collection buildEntityElements(DataSet dataSet) throws Exception {
		Map entitiesByName = dataSet.getEntities();
		EntityDAO rootDAO = dataSet.getRootEntityDAO();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		Collection entities = new ArrayList();
		
		Map entityOrder = changeOrderFields(entitiesByName, dataSet);		
				
        JdbcWrapper jdbc = null;
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            I18nManager i18n = I18nManager.getInstance();
            EntityFieldElement ef;
            Map<String, Collection<EntityFieldElement>> ambiguousFields = new HashMap<String, Collection<EntityFieldElement>>();
			for (Iterator iter = entityOrder.entrySet().iterator(); iter.hasNext();) {
				Map.Entry entry = (Map.Entry)iter.next();
				DataSetEntity entity = (DataSetEntity)entry.getValue();

                boolean isRoot = entity.getPath() == null;

                EntityReference entityReference = null;
                // A joined entity must come from a reference with relation type code 0 or forced
                // one-to-one cardinality, otherwise CORE_E02266 reports the reference as not
                // one-to-one.
                if (!isRoot) {
					entityReference = getEntityReferenceByPath(rootDAO, entity
											.getPath(), dwfEntityFacade);
					if ( !(entityReference.getRelationType() == 0
							|| entityReference.isForceOneToOneCardinality()) ) {
                        throw (MGEModelException)SKError.registry(TSLevel.ERROR, "CORE_E02266", new MGEModelException("Refer\u00eancia '" +
                                rootDAO.getEntity().getName() + "@" + entity.getPath() + "' n\u00e3o \u00e9 1 para 1."));

                    }
                }

                Element entityElem = new Element("entity");

                entityElem.setAttribute("name", entity.getEntityName());
                entityElem.setAttribute("description",
                                        entity.getEntityDescription());
                if (entity.getPath() != null) {
                    entityElem.setAttribute("path", entity.getPath());
                }

                EntityDAO dao = entity.getEntityDAO();

                String path = CRUDUtils.buildIdPath(entity.getPath());
                String entityDescription = null;

                // The reference's own description wins; a value starting with "@res:" has those
                // five characters stripped and is resolved as a resource key, so "@res:k" looks up
                // "k".
                if (entityReference != null && entityReference.getDescription() != null) {
                    entityDescription = entityReference.getDescription();
                    if (entityDescription.startsWith("@res:")) {
                        entityDescription = entityDescription.substring(5);
                        entityDescription = i18n.getDescricao(jdbc, entityDescription, entityDescription);
                    }
                } else {
                    entityDescription = getEntityDescription(jdbc, entity.getEntityName(),
                            entity.getEntityDescription());
                }
                
                dao.getEntity().getPresentationFieldName();

                for (Iterator iterator =  entity.getFields().keySet().iterator(); iterator.hasNext(); ) {
                    String fieldName = (String)iterator.next();
                    String descriptionSufix = null;
					Element fElem = buildFieldElement(jdbc, path, fieldName, dao, entity,
							descriptionSufix);

					entityElem.addContent(fElem);

					// Fields are grouped by their final description attribute so
					// processaCamposAmbiguos can tell which descriptions repeat.
					Collection<EntityFieldElement> efList = (Collection<EntityFieldElement>)ambiguousFields.get(fElem.getAttributeValue("description"));
					if (efList == null) {
						efList = new ArrayList<EntityFieldElement>();
						ambiguousFields.put(fElem.getAttributeValue("description"), efList);
					}

					ef = new EntityFieldElement();
					ef.entity = entity;
					ef.entityDescription = entityDescription;
					ef.fieldElem = fElem;
					// isLocal is true when buildIdPath returned null for the entity's path.
					ef.isLocal = (path == null);
					efList.add(ef);
				}

				entities.add(entityElem);
			}

			/* Renomea\u00e7\u00e3o dos campos ambiguos.
			 */
			if (dataSet.isProcessAmbiguous()) {
					processaCamposAmbiguos(ambiguousFields);
			}				
		} finally {
            JdbcWrapper.closeSession(jdbc);
        }

        return entities;
    }

    /**
     * Descriptions shared by more than one field all get their entity's description appended, so
     * "Code" in entities A and B becomes "Code (A)" and "Code (B)". A single field whose
     * description has at most five characters gets the same suffix unless it is local, so "Name"
     * in entity C becomes "Name (C)".
     */
    private void processaCamposAmbiguos(Map<String, Collection<EntityFieldElement>> fields) {
		for (Iterator ite = fields.entrySet().iterator(); ite.hasNext();) {
			Map.Entry entry = (Map.Entry)ite.next();
			String fieldDescription = (String)entry.getKey();
			Collection<EntityFieldElement> efList = (Collection)entry.getValue();

			if (efList.size() > 1) {
				Iterator<EntityFieldElement> ite2 = efList.iterator();
				while (ite2.hasNext()) {
					EntityFieldElement ef = ite2.next();
					ef.fieldElem.setAttribute("description",  fieldDescription + " (" + ef.entityDescription + ")");
				}
			} else if (fieldDescription.length() <= 5) {
				/* Descri\u00e7\u00f5es curtas recebem a descri\u00e7\u00e3o da entidade.
				 * Se o campo \u00e9 local n\u00e3o devemos renomear.
				 */
				EntityFieldElement ef = efList.iterator().next();
				if (!ef.isLocal) {
					ef.fieldElem.setAttribute("description", fieldDescription + " (" + ef.entityDescription + ")");
				}
			}
		}

    }

    /**
     * Builds a key from the element's children in document order, each text typed by the DAO for
     * the field named by the child element; an element without children fails with CORE_E02267.
     */
    private EntityPrimaryKey buildEntityPrimaryKey(Element idElem,
                                                   EntityDAO rootDAO) throws
            Exception {
        List campos = idElem.getChildren();

        if (campos == null || campos.size() == 0) {
            throw (MGEModelException)SKError.registry(TSLevel.ERROR, "CORE_E02267", new MGEModelException("E obrigat\u00f3rio pelo menos um campo."));
        }

        Collection values = new ArrayList();
        for (Iterator iter = campos.iterator(); iter.hasNext(); ) {
            Element campoElem = (Element)iter.next();
            String nomeCampo = campoElem.getName();
            values.add(rootDAO.getFieldTypedValue(campoElem.getText(),
                                                  nomeCampo));
        }

        EntityPrimaryKey pk = new EntityPrimaryKey(values.toArray());

        return pk;
    }

    /**
     * Builds one field element with its id, description, type, width, flags, foreign-key hints
     * and, when the field has a dictionary number, its visibility, properties and options.
     */
    private Element buildFieldElement(JdbcWrapper jdbc, String path,
                                      String fieldName, EntityDAO dao,
                                      DataSetEntity entity, 
                                      String fieldDescriptionSufix) throws
            Exception {
        EntityPropertyDescriptor epd =
            (EntityPropertyDescriptor)dao.getSQLProvider().getAllFieldsByName().get(fieldName);

        if (epd == null) {
            throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E02268", new Exception("Campo: '" + fieldName +
                        "', n\u00e3o existe na na entidade: '" +
                        entity.getEntityName() + "'"));
        }

        // The order was stored by changeOrderFields; a field missing from that map makes toString
        // fail.
        String strOrder = entity.getOrderFieldsByName().get(fieldName).toString();

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        // A null path gives the bare field name; otherwise dots in the path become underscores, so
        // path "R1.R2" and field "F" give "R1_R2_F".
        String fieldId =
                path == null ? fieldName : path.replaceAll("\\.", FIELD_SEPARATOR) + FIELD_SEPARATOR +
                fieldName;

        String descriptionField = epd.getField().getDescription();

        String autoNumberField = null;

        {
            EntityPropertyDescriptor autoNumberFieldDescriptor =
                dao.getAutoGeneratedProperty();

            if (autoNumberFieldDescriptor != null) {
                autoNumberField =
                        autoNumberFieldDescriptor.getField().getName();
            }
        }

        Element field = new Element("field");
        field.setAttribute("name", fieldName);

        // The field's user object is a map of dictionary data; nuCampo unlocks the localized
        // description and the per-field attributes below.
        Map fieldInfo = (Map)epd.getField().getUserObject();

        BigDecimal nuCampo = null;
        boolean labelDefinedByParam = false;
        if (fieldInfo != null) {
            if (fieldInfo.containsKey("nuCampo")) {
                nuCampo = (BigDecimal)fieldInfo.get("nuCampo");
                String nomeTab = (String)fieldInfo.get("nomeTab");

                descriptionField =
                        I18nManager.getInstance().getDescricaoCampo(jdbc,
                                                                    nuCampo,
                                                                    descriptionField);

                Map atts = (Map)entity.getAttributesByField().get(nuCampo);

                if (atts != null) {
                    // A non-empty labelParam replaces the description and also blocks the
                    // description suffix added later.
                    if (atts.containsKey("labelParam")) {
                        AtributoCampo ac =
                            (AtributoCampo)atts.get("labelParam");

                        if (ac != null &&
                            StringUtils.getEmptyAsNull(ac.getValor()) != null) {
                            descriptionField = ac.getValor();
                            labelDefinedByParam = true;
                        }
                    }
                    if (atts.containsKey("readOnly")) {
                        AtributoCampo ac =
                            (AtributoCampo)atts.get("readOnly");

                        // isReadOnly is "true" only when the attribute value is "S".
                        field.setAttribute("isReadOnly",
                                           String.valueOf("S".equals(ac.getValor())));
                    }
                    if (atts.containsKey("UIGroupName")) {
                        AtributoCampo ac =
                            (AtributoCampo)atts.get("UIGroupName");

                        if (StringUtils.getEmptyAsNull(ac.getValor()) != null) {
                            field.setAttribute("groupName", ac.getValor());
                        }
                    }
                    if (atts.containsKey("UITabName")) {
                        AtributoCampo ac =
                            (AtributoCampo)atts.get("UITabName");

                        if (StringUtils.getEmptyAsNull(ac.getValor()) != null) {
                            field.setAttribute("tabName", ac.getValor());
                        }
                    }
                  if (atts.containsKey("nuCasasDecimais")) {
                     AtributoCampo ac =
                        (AtributoCampo)atts.get("nuCasasDecimais");
     
                     field.setAttribute("nuCasasDecimais", ac.getValor());
                  }
                  if (atts.containsKey("gridFooterOper")) {
                        AtributoCampo ac =
                            (AtributoCampo)atts.get("gridFooterOper");
     
                        field.setAttribute("gridFooterOper", ac.getValor());
                     }
                }
            }
            // Additional and encoded-transport flags come from the same map even when nuCampo is
            // absent.
            if ("S".equals(fieldInfo.get("adicional"))) {
                field.setAttribute("isAdicional", "true");
            }
            if( fieldInfo.containsKey("encodedTransport")
                && (Boolean)fieldInfo.get("encodedTransport") )
            {
                field.setAttribute("encodedTransport", "true");
            }
        }

        String fieldType = epd.getField().getUserType();
        int fieldWidth =
                CRUDUtils.getColumnMetadata(epd).getColumnSize();

        // Width comes from the column metadata except for type "I" and types found inside "D-F",
        // which take the fixed defaults.
        if ("I".equals(fieldType)) {
            fieldWidth = DEFAULT_WIDTH_INTEGER_FIELD;
        } else if ("D-F".indexOf(fieldType) > -1) {
            fieldWidth = DEFAULT_WIDTH_DECIMAL_FIELD;
        }

        EntityReference relPesquisa = null;
        boolean isRoot = entity.getPath() == null;

        // Root fields use the entity's own lookup reference, while fields of joined entities use
        // the data dictionary search relationship.
        if (isRoot) {
            relPesquisa = entity.getLookUpFk(fieldName);
        } else {
            relPesquisa =
                    DataDictionaryUtils.getSearchRelationship(entity.getEntityDAO().getEntityName(),
                                                              epd,
                                                              dwfEntityFacade);
        }

        if (relPesquisa != null) {
            String relationName = relPesquisa.getName();
            Collection<ReferenceLink> membros = relPesquisa.getMembers();
            EntityDAO targetEntityDAO = dwfEntityFacade.getDAOInstance(relPesquisa.getTargetEntity());
            String presentationFieldName = null;

            FieldMetadata fm =
                DataDictionaryUtils.getFieldMetadata(entity.getEntityName(),
                                                     fieldName);

            // Search metadata supplies the presentation field when the field is a search;
            // otherwise the target entity's presentation field is used.
            if (fm != null && fm.isSearch()) {
                presentationFieldName =
                        fm.getSearchMetadata().getDescriptionField();
            } else {
                presentationFieldName =
                        targetEntityDAO.getEntity().getPresentationFieldName();
            }

            field.setAttribute("fkTargetEntityName",
                               relPesquisa.getTargetEntity());
            field.setAttribute("fkRelationName", relationName);

            String formFilter = (String)relPesquisa.getParameter("FORM_FILTER");
            if (formFilter != null) {
                field.setAttribute("formCriteria", formFilter);
            }

            // Entidade relacionada ao campo pela Pesquisa
            if (presentationFieldName != null) {
                // The description field id is relation and presentation field joined by
                // underscores, prefixed by the entity path for joined entities; relation R with
                // field P gives "R_P" on the root and "X_R_P" under path X.
                StringBuffer fieldPathBuf = new StringBuffer();
                if (!isRoot) {
                    fieldPathBuf.append(entity.getPath()).append(FIELD_SEPARATOR);
                }
                fieldPathBuf.append(relationName).append(FIELD_SEPARATOR).append(presentationFieldName);
                field.setAttribute("fkDescriptionField",
                                   fieldPathBuf.toString());
            }

            // With several link members, the one whose local field is this field becomes the
            // principal member and the other mandatory members are listed as "A->X,B->Y".
            ReferenceLink membroPrincipal = null;
            if (membros.size() == 1) {
                membroPrincipal = (ReferenceLink)membros.iterator().next();
            } else {
                // Rela\u00e7\u00e3o composta
                StringBuffer dependentFields = new StringBuffer();
                for (Iterator ite = membros.iterator(); ite.hasNext(); ) {
                    ReferenceLink link = (ReferenceLink)ite.next();
                    if (link.getLocalField().equals(epd.getField().getName())) {
                        membroPrincipal = link;
                    } else {
                        if (link.isMandatory()) {
                            if (dependentFields.length() > 0) {
                                dependentFields.append(",");
                            }
                            dependentFields.append(link.getLocalField() +
                                                   "->" +
                                                   link.getTargetField());
                        }
                    }
                }
                if (dependentFields.length() > 0) {
                    field.setAttribute("fkDependentFields",
                                       dependentFields.toString());
                }
            }
            // fkTargetFieldName is written only when the target field name differs from this
            // field's name.
            if (membroPrincipal != null) {
                String nomeCampoDestino = membroPrincipal.getTargetField();
                if (nomeCampoDestino != null &&
                    !fieldName.equals(nomeCampoDestino)) {
                    field.setAttribute("fkTargetFieldName",
                                       nomeCampoDestino);
                }
            }
        }

        // The suffix is appended unless a label parameter set the description or it already ends
        // with the suffix, compared trimmed and upper-cased.
        if (!labelDefinedByParam && fieldDescriptionSufix != null &&
            !descriptionField.toUpperCase().trim().endsWith(fieldDescriptionSufix.toUpperCase().trim())) {
            descriptionField += " " + fieldDescriptionSufix;
        }

        field.setAttribute("id", fieldId);
        field.setAttribute("description", descriptionField);
        field.setAttribute("type", fieldType);
        field.setAttribute("width", Integer.toString(fieldWidth));
        field.setAttribute("isAutoNum",
                           String.valueOf(fieldName.equals(autoNumberField)));
        field.setAttribute("hasDefaultValue",
                           String.valueOf(CRUDUtils.getColumnMetadata(epd).getDefaultValue() != null));

        if (strOrder != null) {
            field.setAttribute("order", strOrder);
        }

        // Attributes that need the dictionary field number are set only when it is known, and
        // isNuable combines the column metadata with the required attribute.
        if (nuCampo != null) {
            Map atts = (Map)entity.getAttributesByField().get(nuCampo);

            field.setAttribute("isNuable",
                               String.valueOf(isNullable(epd, atts)));
            addAtributosCampo(field, atts, "visivel",
                              "visivelPadrao");

            // The application profile can hide a field, forcing both visivel and visivelPadrao to
            // "N" after the dictionary values were copied.
            if (!ApplicationProfileManager.getInstance().isFieldVisible(nuCampo,
                                                                        field)) {
                field.setAttribute("visivel", "N");
                field.setAttribute("visivelPadrao", "N");
            }


            // Row-metadata properties are added directly to the field, while mtpd properties are
            // wrapped in a properties element.
            Collection props = buildRmPropertiesElement(atts);
            if (!props.isEmpty()) {
                field.addContent(props);
            }

            Collection mtpdProps = buildMtpdPopertiesElement(atts);
            if (!mtpdProps.isEmpty()) {
                Element properties = new Element("properties");
                properties.addContent(mtpdProps);

                field.addContent(properties);
            }

            Map opts = (Map)entity.getOptionsByField().get(nuCampo);

            Collection options = buildOptionsElement(opts);
            if (!options.isEmpty()) {
                field.addContent(options);
            }
        }

        return field;
    }

    /**
     * Returns null when the data set has no parent reference; otherwise each link member becomes a
     * member element with localField set from the link's target field and parentField from its
     * local field.
     */
    private Element buildForeingKeyElem(DataSet dataSet) throws Exception,
            DataDictionaryException {
        Element foreingKeyElem = null;

        EntityReference entityReference =
                CRUDUtils.getParentEntityReference(dataSet);

        if (entityReference != null) {
            foreingKeyElem = new Element("foreingKey");

            for (Iterator iter =
                 entityReference.getMembers().iterator(); iter.hasNext(); ) {
                ReferenceLink referenceLink = (ReferenceLink)iter.next();
                Element memberElem = new Element("member");
                memberElem.setAttribute("localField",
                                        referenceLink.getTargetField());
                memberElem.setAttribute("parentField",
                                        referenceLink.getLocalField());

                foreingKeyElem.addContent(memberElem);
            }
        }

        return foreingKeyElem;
    }

    /**
     * Keeps attributes named "rmp" or starting with "rm_" that have a value, each as an rmProperty
     * key and value; a null map gives an empty list.
     */
    private Collection buildRmPropertiesElement(Map attribs) throws Exception {
        if (attribs == null) {
            return Collections.EMPTY_LIST;
        }
        Collection retorno = new ArrayList();

        for (Iterator ite = attribs.entrySet().iterator(); ite.hasNext(); ) {
            AtributoCampo attrib =
                (AtributoCampo)((Map.Entry)ite.next()).getValue();

            if ((attrib.getNome().equals("rmp") ||
                 attrib.getNome().startsWith("rm_")) &&
                attrib.getValor() != null) {
                Element propElem = new Element("rmProperty");
                propElem.setAttribute("key", attrib.getNome());
                propElem.setAttribute("value", attrib.getValor());
                retorno.add(propElem);
            }
        }

        return retorno;
    }

    /**
     * Keeps attributes starting with "mtpd_" that have a value, each as a property element; a null
     * map gives an empty list.
     */
    private Collection buildMtpdPopertiesElement(Map attribs) throws Exception {
        if (attribs == null) {
            return Collections.EMPTY_LIST;
        }
        Collection retorno = new ArrayList();

        for (Iterator ite = attribs.entrySet().iterator(); ite.hasNext(); ) {
            AtributoCampo attrib =
                (AtributoCampo)((Map.Entry)ite.next()).getValue();

            if (attrib.getNome().startsWith("mtpd_") &&
                attrib.getValor() != null) {
                Element propElem = new Element("property");
                propElem.setAttribute("key", attrib.getNome());
                propElem.setAttribute("value", attrib.getValor());
                retorno.add(propElem);
            }
        }

        return retorno;
    }

    /**
     * Each option becomes an element whose key is the stored value and whose value is the option
     * text; a null map gives an empty list.
     */
    private Collection buildOptionsElement(Map opts) throws Exception {
        if (opts == null) {
            return Collections.EMPTY_LIST;
        }
        Collection retorno = new ArrayList();

        for (Iterator ite = opts.entrySet().iterator(); ite.hasNext(); ) {
            CRUDUtils.OpcaoCampo opcaoVO = (CRUDUtils.OpcaoCampo)((Map.Entry)ite.next()).
                                           getValue();

            Element optionElement = new Element("option");
            optionElement.setAttribute("key", opcaoVO.getValor());
            optionElement.setAttribute("value", opcaoVO.getOpcao());
            retorno.add(optionElement);
        }

        return retorno;
    }

    /**
     * Lists only the names of the root key members, in the order CRUDUtils returns them.
     */
    private Element buildPKIdElement(EntityDAO rootDAO) {

        Collection members = CRUDUtils.getPkMembers(rootDAO).getMembers();

        Element idElem = new Element("id");

        for (Iterator iter = members.iterator(); iter.hasNext(); ) {
            EntityKeyMember entityKeyMember = (EntityKeyMember)iter.next();
            Element memberElem = new Element("member");
            memberElem.setAttribute("name", entityKeyMember.getFieldName());
            idElem.addContent(memberElem);
        }
        return idElem;
    }

    /**
     * Returns the entities with the root first, and assigns each field a display position 1, 2, 3
     * and so on. Fields are sorted per entity, root first, then walked so that each lookup key
     * field is followed by the presentation field of the joined entity it points to. Example: root
     * fields K (order 1) and X (order 2), K referencing relation R whose entity has presentation
     * field P, end up as K=1, P=2, X=3.
     */
    private Map changeOrderFields(Map entitiesName, DataSet dataSet) throws Exception {
        // Works on a copy so removing the root does not change the caller's map, which is still
        // used at the end to assign the positions.
        Map entitiesByName = new LinkedHashMap(entitiesName);
        Map entitiesRet = new LinkedHashMap();
        Map referencesByEntityName = new HashMap();
        Map fields = new HashMap(); //Todos os campos por "path@nome"
        int orderIndex = 1;
        OrderInfo orderInfo;

        //Pega o datasetEntity raiz e adiciona na lista
        DataSetEntity dataSetEntityRoot = (DataSetEntity)entitiesByName.remove(dataSet.getRootEntityName());
        if( dataSetEntityRoot != null ){
            entitiesRet.put(dataSet.getRootEntityName(), dataSetEntityRoot);
            referencesByEntityName.put(dataSet.getRootEntityName(),
                                       dataSetEntityRoot.getEntityDAO().getEntity().getEntityReferences());
            fields.putAll(addFieldOrder(dataSet.isKeepOrder(), orderIndex, dataSetEntityRoot));
        }

        // Coloca todos os campos em ordem
        List listFields = new ArrayList(); 
        List fieldsRoot = new ArrayList(fields.values());
        OrderComparator orderComparator = new OrderComparator();
        Collections.sort(fieldsRoot, orderComparator);
        listFields.addAll(fieldsRoot);
        
        
        // Joined entities are keyed by their path in the returned map, while the root is keyed by
        // its entity name.
        for (Iterator iter = entitiesByName.entrySet().iterator(); iter.hasNext(); ) {
            Map.Entry entry = (Map.Entry)iter.next();
            DataSetEntity dataSetEntity = (DataSetEntity)entry.getValue();
            entitiesRet.put(dataSetEntity.getPath(), dataSetEntity);
            referencesByEntityName.put(dataSetEntity.getEntityName(),
                                       dataSetEntity.getEntityDAO().getEntity().getEntityReferences() );
            
            Map fieldsEntity = addFieldOrder(dataSet.isKeepOrder(), orderIndex, dataSetEntity);
            fields.putAll(fieldsEntity);
            
            // Coloca todos os campos em ordem
            List sortFields = new ArrayList(fieldsEntity.values());
            Collections.sort(sortFields, orderComparator);
            listFields.addAll(sortFields);
        }
        
        List fieldsOrder = new ArrayList();
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        for(Iterator iter = listFields.iterator();iter.hasNext(); ){
            orderInfo = (OrderInfo)iter.next();
            // isProcessed is set on the same OrderInfo objects held by the fields map, so a
            // presentation field moved forward is skipped when the walk reaches it.
            if(orderInfo.isProcessed){
                continue;
            }
            orderInfo.isProcessed = true;
            //Pegar a entidade relacionada ao campo
            //Adicionar o campo e depois sua descri\u00e7\u00e3o
            fieldsOrder.add(orderInfo); 
                        
            String entityNameTarget = null;
            Collection refs = orderInfo.epd.getReferences();
            int fieldType = orderInfo.epd.getField().getType();
            // Only fields with references and type code 1 or 2 are checked for a lookup reference;
            // the target key is the relation name, prefixed by the field's path when it has one.
            if(refs != null && !refs.isEmpty() && ( fieldType == 2 || fieldType == 1 )) {
                EntityReference er = getLookUpFKEntityReference(refs,orderInfo.fieldName,dwfEntityFacade);
                if (er != null){
                    if(orderInfo.path == null){
                        entityNameTarget = er.getName();
                    }else {
                        entityNameTarget = orderInfo.path + PATH_SEPARATOR + er.getName();
                    }
                }
            }
            DataSetEntity targetDataSetEntity = (DataSetEntity)entitiesByName.get(entityNameTarget);
            if(targetDataSetEntity != null){
                String presentationFieldName = targetDataSetEntity.getEntityDAO().getEntity().getPresentationFieldName();
                if(presentationFieldName != null){
                    String keyOrderInfo = targetDataSetEntity.getPath() + "@" + presentationFieldName;
                    OrderInfo orderInfoApres = (OrderInfo)fields.get(keyOrderInfo);
                    if(orderInfoApres != null) {
                        orderInfoApres.isProcessed = true;
                        // Removing before adding moves a presentation field already placed earlier
                        // to the position right after the current key field.
                        fieldsOrder.remove(orderInfoApres);
                        fieldsOrder.add(orderInfoApres);
                    }                    
                }
            }
        }
        
        int order = 1 ; 
        for(Iterator iter = fieldsOrder.iterator();iter.hasNext(); ){
            orderInfo = (OrderInfo)iter.next();
            // Positions are written into the caller's original entities, looked up by path or, for
            // the root, by entity name; entities not found there are skipped.
            DataSetEntity dataSetEntity = (DataSetEntity)entitiesName.get( (orderInfo.path != null)?orderInfo.path:orderInfo.entityName );
            if (dataSetEntity != null) {
                dataSetEntity.addFieldOrder( orderInfo.fieldName, new Integer(order++) );
            }
        }
        
        return entitiesRet;
    }

    /**
     * Every criteria parameter needs a type attribute; without it CORE_E02269 names the parameter.
     */
    private Object convertParameterToType(Element paramElem) throws Exception {

        String type =
                XMLUtils.getAttributeAsString(paramElem, "type");

        if (type == null) {
            throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E02269", new IllegalArgumentException("Tipo do par\u00e2metro '" +
                    XMLUtils.getAttributeAsString(paramElem, "name") +
                    "' deve ser informado"));
        }

        String valueAsString = paramElem.getText();

        return convertStringToType(type, valueAsString);
    }

    /**
     * Converts text by type code; empty text becomes null for every type except "S", and a null
     * value returns null without checking the type, so an unknown type with empty text does not
     * fail.
     */
    private Object convertStringToType(String type, String valueAsString) throws Exception {

        Object value = null;

        if (!"S".equals(type) && valueAsString != null &&
            valueAsString.length() == 0) {
            valueAsString = null;
        }

        if (valueAsString != null) {
            // The type is accepted when it occurs inside "F-I-N-T"; the trimmed text becomes a
            // Double, so " 12 " gives 12.0, and unparsable text fails with CORE_E02271.
            if ("F-I-N-T".indexOf(type) > -1) {
                try {
                    value = Double.valueOf(valueAsString.trim());
                } catch (Exception e) {
                    throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E02271",new IllegalArgumentException("Erro de convers\u00e3o para n\u00famero: " +
                            valueAsString));
                }
            } else if ("D-H".indexOf(type) > -1) {
                // Types found inside "D-H" are parsed by TimeUtils into a date value.
                value = TimeUtils.buildTimeawareDate(valueAsString);
            } else if ("S".equals(type)) {
                value = valueAsString;
            } else {
                // Any other type with a value fails with CORE_E02270.
                throw (PersistenceError)SKError.registry(TSLevel.ERROR, "CORE_E02270", new PersistenceError("Tipo n\u00e3o suportado para : " +
                        type));
            }
        }

        return value;
    }

    /**
     * Assembles the metadata element in a fixed order: key id, then the parent foreign key when
     * the data set has a parent, then the entity elements.
     */
    private Element criaRetornoMetaData(DataSet dataSet) throws
            Exception {

        Element metadataElement = new Element("metadata");

        Element entityPkElem = buildPKIdElement(dataSet.getRootEntityDAO());
        metadataElement.addContent(entityPkElem);

        if (dataSet.getParentEntityName() != null) {
            Element foreingKeyElem = buildForeingKeyElem(dataSet);
            if (foreingKeyElem != null) {
                metadataElement.addContent(foreingKeyElem);
            }
        }

        Collection entitiesElem = buildEntityElements(dataSet);
        metadataElement.addContent(entitiesElem);

        return metadataElement;
    }

    /**
     * Creates a new listener instance on each call by loading the class through the context class
     * loader, so the class needs an accessible no-argument constructor; a null name gives null.
     */
    private CRUDServiceListener getCRUDServiceListener(String listenerClassName) throws Exception {
        CRUDServiceListener crudListener = null;

        if (listenerClassName != null) {
            crudListener =
                    (CRUDServiceListener)ClasspathUtils.getClassFromContextClassLoader( listenerClassName ).newInstance();
        }

        return crudListener;
    }

    private Map getConvertedFields(Element element,
                                   EntityDAO entityDAO) throws Exception {
        return getConvertedFields(element, entityDAO, null);
    }

    /**
     * Converts each child element to a typed value keyed by its name, keeping document order
     * through LinkedHashMap; a null element gives an empty map.
     */
    private Map getConvertedFields(Element element,
                            EntityDAO entityDAO, EntityReference reference) throws Exception {
		Map convertedFields = new LinkedHashMap();

		if (element == null) {
			return convertedFields;
		}

		List campos = element.getChildren();
		Map fieldsByName = entityDAO.getSQLProvider().getAllFieldsByName();

		for (Iterator iter = campos.iterator(); iter.hasNext();) {
			Element campoElem = (Element)iter.next();
			String nomeCampo = campoElem.getName();
			String strValue = campoElem.getText();
			if (strValue != null) {
				Matcher matcher = FILE_SESSION_KEY.matcher(strValue);
				if (matcher.matches()) {
					final String attName = matcher.group(1);
					// A FileItem from the request session is replaced by its bytes; any other
					// attribute value is used as is.
					Object file = ServiceContext.getCurrent()
							.getRequestSessionAttribute(attName);
					if (file instanceof FileItem) {
						file = ((FileItem) file).get();
					}
					convertedFields.put(nomeCampo, file);
					// Removal of the session attribute is registered with TXManagerUtil as an
					// on-success listener, and the typed conversion below is skipped for this
					// field.
					TXManagerUtil.addOnSucessListener(new Runnable() {
						public void run() {
							ServiceContext.getCurrent()
									.removeRequestSessionAttribute(attName);
						}
					});
					continue;
				}
			}

			// Only known fields with text are checked for the merge-on-root key skip and for
			// Base64 decoding; unknown names go straight to the DAO conversion with their raw
			// text.
			if (strValue != null && fieldsByName.containsKey(nomeCampo)) {
				EntityPropertyDescriptor entityPropertyDescriptor = (EntityPropertyDescriptor) fieldsByName
						.get(nomeCampo);

				// Com merge-on-root, os campos de PK da refer\u00eancia n\u00e3o s\u00e3o atualizados
				if (reference != null
						&& Boolean.valueOf((String) reference
								.getParameter("merge-on-root"))
						&& entityPropertyDescriptor.isPrimaryKey()) {
					continue;
				}

				Map fieldInfo = (Map) entityPropertyDescriptor.getField().getUserObject();

				if (fieldInfo.containsKey("encodedTransport")
						&& (Boolean) fieldInfo.get("encodedTransport")) {
					// Decoded bytes become a String with the platform default charset.
					strValue = new String(Base64Impl.decode(strValue));
				}
			}
			convertedFields.put(nomeCampo, entityDAO.getFieldTypedValue(
					strValue, nomeCampo));
		}

        return convertedFields;
    }

    /**
     * Resolves a dotted path one relation at a time and returns the reference of the last segment;
     * "A.B" finds A in this DAO, then B in A's target DAO. An unknown segment fails with
     * CORE_E02272.
     */
    private EntityReference getEntityReferenceByPath(EntityDAO dao, String path,
                                                EntityFacade entityFacade) throws Exception {
        int dotIndex = path.indexOf('.');
        int endRelationName = dotIndex;

        if (endRelationName == -1) {
            endRelationName = path.length();
        }

        String relationName = path.substring(0, endRelationName);

        Map references = dao.getEntity().getEntityReferences();

        EntityReference ref = (EntityReference)references.get(relationName);
        if (ref == null) {
            throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E02272",new Exception("Relacionamento: '" + relationName +
                        "' n\u00e3o encontrado em: '" +
                        dao.getEntity().getName() + "'"));
        }

        String entityName = ref.getTargetEntity();

        EntityDAO referenceDAO = entityFacade.getDAOInstance(entityName);

        if (dotIndex > -1) {
            ref = getEntityReferenceByPath(referenceDAO,
                                           path.substring(dotIndex + 1),
                                           entityFacade);
        }

        return ref;
    }

	/**
	 * Returns the first reference with relation type code 0 or forced one-to-one cardinality whose
	 * link for the local field points to a target field that is a primary key and not a foreign
	 * key; null when none matches.
	 */
	private EntityReference getLookUpFKEntityReference(
			Collection<EntityReference> references, String localFieldName,
			EntityFacade dwfEntityFacade) throws Exception {
		for (EntityReference ref : references) {

			if (ref.getRelationType() == 0
					|| ref.isForceOneToOneCardinality()) {

				EntityDAO targetEntityDAO = null;
				try {
					targetEntityDAO = dwfEntityFacade.getDAOInstance(ref
							.getTargetEntity());
				} catch (PersistenceException pe) {
					// A target DAO that cannot be loaded is rethrown only for same-domain
					// references; otherwise the DAO stays null.
					if (ref.isSameDomain()) {
						throw pe;
					}
				}

				// References without a target DAO are skipped when inconsistent links are ignored
				// globally or the reference is from another domain.
				if (targetEntityDAO == null
						&& (RelationshipManager.IGNORAR_LIGACOES_INCONSISTENTES 
								|| ref != null
							&& !ref.isSameDomain())) {
					continue;
				}

 				Map<String, EntityPropertyDescriptor> fieldsByName = targetEntityDAO
						.getSQLProvider().getAllFieldsByName();
				Collection<ReferenceLink> members = ref.getMembers();
				for (ReferenceLink link : members) {
					if (link.getLocalField().equals(localFieldName)) {
						EntityPropertyDescriptor targetField = (EntityPropertyDescriptor) fieldsByName
								.get(link.getTargetField());
						// a refer\u00eancia vale somente se aponta para uma PK que n\u00e3o \u00e9 chave estrangeira
						if (targetField.isPrimaryKey() && !targetField.isForeingKey()) {
							return ref;
						}
					}
				}
			}
		}

		return null;
	}

    /**
     * Returns the last segment of a dotted path, or the whole path when it has no dot; "A.B.C"
     * gives "C".
     */
    private String getNameInstanceFromPath(String path) {
        String nomeInstancia = null;
        int pos = path.lastIndexOf(".");

        if (pos < 0) {
            nomeInstancia = path;
        } else {
            nomeInstancia = path.substring(pos + PATH_SEPARATOR.length());
        }

        return nomeInstancia;
    }

    /**
     * Starts from the column's nullability; a requerido attribute overrides it, with "S" meaning
     * required and any other value meaning nullable.
     */
    private boolean isNullable(EntityPropertyDescriptor epd,
                               Map atts) throws Exception {
        boolean isNullable =
                CRUDUtils.getColumnMetadata(epd).isNullable();

        if (atts != null) {
            AtributoCampo propertyVO = (AtributoCampo)atts.get("requerido");

            if (propertyVO != null) {
                boolean requerido =
                        "S".equals(propertyVO.getValor());
                isNullable = !requerido;
            }
        }

        return isNullable;
    }

    /**
     * Loads the authenticated user's record and puts the user id, the user's company (zero when
     * null), the current timestamp, today's date, the user value object, the authentication info
     * and the model session into JapeSessionContext.
     */
    private void setupContext(ServiceContext ctx) throws Exception {

        AuthenticationInfo authInfo =
                (AuthenticationInfo)ctx.getAutentication();

        UsuarioVO usuVO =
            (UsuarioVO)((DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Usuario",
                                                                          new Object[]{authInfo.getUserID()})).wrapInterface(UsuarioVO.class);

        JapeSessionContext.putProperty("usuario_logado",
                                       authInfo.getUserID());
        JapeSessionContext.putProperty("emp_usu_logado",
                                       BigDecimalUtil.getValueOrZero(usuVO.getCODEMP()));
        JapeSessionContext.putProperty("dh_atual",
                                       new Timestamp(System.currentTimeMillis()));
        JapeSessionContext.putProperty("d_atual",
                                       new Timestamp(TimeUtils.getToday()));
        JapeSessionContext.putProperty("usuarioVO",
                                       usuVO);
        JapeSessionContext.putProperty("authInfo",
                                       authInfo);
        JapeSessionContext.putProperty("modelSession",
                                       ModelSessionManager.getSingleton().
                                       getSession(authInfo.getAuthenticationID()));
    }

    /**
     * Each prop needs a name; names starting with "ConfigToSaveAt:" queue an async task that saves
     * the Base64-decoded value as the user's configuration, and all other names become JapeSession
     * properties.
     */
    private void setupTxProperties(Element txPropertiesElem) throws Exception {
        if (txPropertiesElem != null) {
            List prop = txPropertiesElem.getChildren("prop");
            if (prop != null) {
                for( Iterator ite = prop.iterator(); ite.hasNext();) {
                    Element propElem = (Element)ite.next();
                    String name = XMLUtils.getRequiredAttributeAsString(propElem, "name");
                    final String value = XMLUtils.getAttributeAsString(propElem, "value", true);
                    if (name.startsWith("ConfigToSaveAt:")) {
                    	// replace removes every occurrence of the prefix text, so
                    	// "ConfigToSaveAt:grid" gives the resource id "grid".
                    	final String resourceID = name.replace("ConfigToSaveAt:","");
                    	// The user id is read now, on the request thread, and captured for the
                    	// task body that runs later.
                    	final BigDecimal userID = AuthenticationInfo.getCurrent().getUserID();
                    	AsyncAction.AsyncTask t = new AsyncAction.AsyncTask(name, true, true);
                    	t.setTaskBody(new Runnable() {
							public void run() {
								try {
									ConfigUtils.salvarConfig(userID, resourceID, new String(Base64Impl.decode(value)));
								} catch (Exception e) {
									// Runnable.run cannot throw checked exceptions, so a failed
									// save is wrapped in an IllegalStateException registered as
									// CORE_E02273.
									throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E02273",new IllegalStateException(e));
								}
							}
						});
                        AsyncAction.addTask(t);
                    } else {
                        JapeSession.putProperty(name, value);
                    }
                }
            }
        }
    }

    /**
     * Checks the "C" authorization of the user on either the general loadView resource or, when
     * snk.authorization.layer.views is on, the control name derived from the view; without it
     * CORE_E07896 is raised.
     */
    private void validateScreenPermission(BigDecimal userID, String viewName) throws MGEModelException, Exception{
    	String resourceId = RESOURCE_ID_LOAD_VIEW;
    	boolean isAuthLayerView = (Boolean)MGECoreParameter.getParameter("snk.authorization.layer.views");
    	if (isAuthLayerView) {
    		resourceId = AuthorizationLayerUtil.getControlName(viewName);
		}

    	MGEAuthorizationManager.MGEResourceAuthorization resourceAuth = MGEAuthorizationManager.getMGEResourceAuthorization(resourceId, userID);
		if (! resourceAuth.hasAuthorization("C")) {
			throw (MGEModelException)SKError.registry(TSLevel.ERROR, "CORE_E07896", new MGEModelException("O usu\u00e1rio logado n\u00e3o possui permiss\u00e3o para acessar a View."));
		}
	}
	/**
	 * Mutable holder for the finder expression and its parameters; the parameter list order must
	 * match the order of the placeholders in the expression.
	 */
	private class Criteria {
		Collection parameters;
		String expression;

		public Criteria() {
			this("");
		}

		public Criteria(String expression) {
			this.expression = expression;
			this.parameters = new ArrayList();
		}

		public void addParameter(Object value) {
			this.parameters.add(value);
		}
	}

    /**
     * Sorts OrderInfo objects by ascending order, returning the difference of the two order
     * values.
     */
    private class OrderComparator implements Comparator {

        public int compare(Object o1, Object o2) {
            OrderInfo order1 = (OrderInfo)o1;
            OrderInfo order2 = (OrderInfo)o2;

            if (order1.order == order2.order) {
                return 0;
            }

            return order1.order - order2.order;
        }
    }

    /**
     * Field position record used by changeOrderFields; isProcessed marks fields already placed in
     * the final sequence.
     */
    private class OrderInfo {
        EntityPropertyDescriptor epd;
        String entityName;
        String fieldName;
        String path;
        boolean isProcessed;
        int order;

        public OrderInfo(int order, String fieldName, String entityName,
                         String path, EntityPropertyDescriptor epd) {
            this.order = order;
            this.fieldName = fieldName;
            this.entityName = entityName;
            this.path = path;
            this.epd = epd;
        }
    }
    
	/**
	 * Links a built field element to its entity, entity description and whether it is local, for
	 * the ambiguous-description pass.
	 */
	private static class EntityFieldElement{
		Element fieldElem;
		DataSetEntity entity;
		String entityDescription;
		boolean isLocal;
	}
}
