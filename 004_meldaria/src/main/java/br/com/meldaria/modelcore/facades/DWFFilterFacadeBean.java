/*
 * Stores, lists, compiles and runs saved search filters for screens. User filters are
 * ConfiguracaoUsuario rows keyed by a FORM ID (built from the screen number and a filter index)
 * plus the user code. Index 0 in that key space holds a marker naming the active filter, while
 * built-in filters are read from dd.FiltroTela. A loaded filter's expression is compiled once with
 * CriteriaCompiler and kept in filterCache, and currentFilter mirrors the index-0 marker in
 * memory. aplicarFiltro joins static criteria, the chosen filter and the screen's main criteria
 * into one finder, runs it, saves state in a transaction and fills the session data set.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.bsh.BSHScriptlet;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityField;
import br.com.meldaria.jape.metadata.EntityKeyMember;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.metadata.EntityObject;
import br.com.meldaria.jape.metadata.EntityTreeNode;
import br.com.meldaria.jape.sql.CriteriaCompiler;
import br.com.meldaria.jape.sql.CriteriaParameter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.data.vo.CampoTelaVO;
import br.com.meldaria.modelcore.data.vo.CampoVO;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.data.vo.FiltroTelaVO;
import br.com.meldaria.modelcore.data.vo.InstanciaVO;
import br.com.meldaria.modelcore.data.vo.LigacaoCampoVO;
import br.com.meldaria.modelcore.data.vo.PropriedadeControleVO;
import br.com.meldaria.modelcore.data.vo.TelaVO;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.ConfiguracaoUsuarioVO;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO;
import br.com.meldaria.modelcore.filter.DescritorEntidade;
import br.com.meldaria.modelcore.filter.FilterDescriptor;
import br.com.meldaria.modelcore.filter.FilterException;
import br.com.meldaria.modelcore.filter.ParametroFiltro;
import br.com.meldaria.modelcore.util.AppliedFilterVariables;
import br.com.meldaria.modelcore.util.ControleUtils;
import br.com.meldaria.modelcore.util.DWFDataSet;
import br.com.meldaria.modelcore.util.DWFFilterUtils;
import br.com.meldaria.modelcore.util.DWFInstanciaUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.EstruturaControle;
import br.com.meldaria.modelcore.util.FieldConfig;
import br.com.meldaria.modelcore.util.FieldConfigManager;
import br.com.meldaria.modelcore.util.ModelSessionManager;
import br.com.meldaria.modelcore.util.ResolveColumnListener;
import br.com.meldaria.modelcore.util.StaticCriteriaBuilder;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ClasspathUtils;
import com.meldaria.util.ReflectUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.regex.RegexUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.PreparedStatement;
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
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.ejb.CreateException;
import javax.ejb.EJBContext;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.transaction.Transaction;

public abstract class DWFFilterFacadeBean implements SessionBean {

    
    /**
     * Holds the user ID, which is the second key part of every ConfiguracaoUsuario row used here,
     * and the authentication ID, which keys the model session and the data set; it is set in
     * ejbCreate after initialize.
     */
    private AuthenticationInfo authInfo;

    /**
     * Maps a screen number to the FilterDescriptor active for it. It is filled by makeActive and
     * getFiltroCorrente and emptied per screen by desativarFiltro; aplicarFiltro(idTela,
     * parametros) and getParametrosFiltro(idTela) read only this map, not the stored index-0 row.
     */
    @SuppressWarnings("rawtypes")
	private Map currentFilter;

    /**
     * Maps a cache ID ("B-" or "U-" plus the FORM ID) to a FilterCacheEntry, so each filter
     * expression is compiled only on its first load. Entries are evicted when a user filter is
     * changed or removed.
     */
    @SuppressWarnings("unused")
	private Map filterCache;

    /**
     * Facade for data-dictionary entities such as dd.ControleTela, dd.FiltroTela, dd.CampoTela and
     * dd.Instancia.
     */
    private EntityFacade coreEntityFacade;

    /**
     * Facade for ConfiguracaoUsuario, Usuario and the screens' data entities; it also supplies the
     * JDBC wrappers.
     */
    private EntityFacade dwfEntityFacade;

    /**
     * Set by setSessionContext and used only to mark the transaction rollback-only before a write
     * failure is rethrown.
     */
    private EJBContext ejbContext;

    
    /**
     * Saves a new user filter and returns its descriptor. The name and expression are validated
     * first, and an empty string counts as missing. The row gets the next free index for this user
     * and screen, and its CONF holds the name and expression in FilterProperties format. Any
     * failure marks the transaction rollback-only and is rethrown as FilterException.
     */
    public FilterDescriptor adicionarFiltro(
    		BigDecimal idTela,
    		String nome,
    		String expressao) throws FilterException
    {
    	JapeSession.SessionHandle hnd = null;
    	try
	    {
	        hnd = JapeSession.open();
	
	        nome      = StringUtils.getEmptyAsNull(nome);
	        expressao = StringUtils.getEmptyAsNull(expressao);
	
	        if (nome == null)
	        {
	            throw (FilterException)SKError.registry(TSLevel.ERROR, "CORE_E01029",
	                   new FilterException("Nome do filtro deve ser " +
	                                       "informado."));
	        }
	
	        if (expressao == null)
	        {
	            throw (FilterException)SKError.registry(TSLevel.ERROR, "CORE_E01030",
	                   new FilterException("Expressão do filtro deve ser " +
	                                       "informada."));
	        }
	
	        FilterProperties fp   = new FilterProperties(nome, expressao);
			ConfiguracaoUsuarioVO confVO = (ConfiguracaoUsuarioVO)this.dwfEntityFacade
			        .getDefaultValueObjectInstance("ConfiguracaoUsuario",
			        							   ConfiguracaoUsuarioVO.class);
			// The index is chosen before the row is built, so FORM and the returned descriptor
			// carry the same number. For example, if the highest existing index is 2, the new
			// filter gets 3.
			BigDecimal filterIndex = this.getNextFilterIndex(idTela);
			confVO.setCODUSU(this.authInfo.getUserID());
			confVO.setFORM(this.buildID(idTela, filterIndex));
			confVO.setCONF(fp.toString());
	
			this.dwfEntityFacade.createEntity("ConfiguracaoUsuario", confVO);
	
			return new FilterDescriptor(nome, filterIndex, false);
        }
	    catch (Exception e)
	    {
	        this.throwFilterExceptionRollingBack(e);
	        return null;
		}
		finally
		{
			JapeSession.close(hnd);
		}
    }

    /**
     * Rejects built-in filters and delegates user filters to alteraFiltroImpl, which uses only the
     * descriptor's index.
     */
    public FilterDescriptor alterarFiltro(
    		BigDecimal idTela,
            FilterDescriptor fd,
            String nome,
            String expressao) throws FilterException
    {
		JapeSession.SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open();
			if (fd.isBuildIn())
			{
				throw (FilterException)SKError.registry(TSLevel.ERROR, "CORE_E01031",
				       new FilterException("Filtro nativo da tela. Não " +
				                           "pode ser alterado."));
			}
			return this.alteraFiltroImpl(idTela, fd.getIndex(), nome, expressao);
		}
		catch (Exception e)
		{
		    this.throwFilterExceptionRollingBack(e);
		    return null;
		}
		finally
		{
			JapeSession.close(hnd);
		}
    }
    
    /**
     * Unlike the descriptor overload, this one has no built-in check: the index is always treated
     * as a user filter row owned by the current user.
     */
    public FilterDescriptor alterarFiltro(
    		BigDecimal idTela,
    		BigDecimal filterIndex,
            String nome,
            String expressao) throws FilterException
    {
		JapeSession.SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open();
			return this.alteraFiltroImpl(idTela,
										 filterIndex,
 								   		 nome,
 								   		 expressao);
		}
		catch (Exception e)
		{
		    this.throwFilterExceptionRollingBack(e);
		    return null;
		}
		finally
		{
			JapeSession.close(hnd);
		}
    }

    /**
     * Runs the filter without static-criteria variables, so only the filter and the screen's main
     * criteria make up the expression.
     */
    public Collection aplicarFiltro(BigDecimal idTela, FilterDescriptor fd, Map parametros)
            throws FilterException
    {
        return this.aplicarFiltro(idTela, fd, parametros, null);
    }

    /**
     * Runs a screen query. The steps are: check query permission, add the static criteria built
     * from varsStaticCriteria, add the given filter's compiled expression, and add the screen's
     * mainCriteria property. The joined expression then runs as a forward-only finder. After the
     * query, one transaction saves the static-criteria state, the filter history and variables,
     * and the active filter. The rows are then stored in the DWFDataSet entry for this
     * authentication and screen, and an optional resolveColumnListener post-processes them. fd may
     * be null, in which case only static and main criteria apply.
     */
    public Collection aplicarFiltro(
    		final BigDecimal idTela,
            FilterDescriptor fd,
            final Map parametros,
            Map varsStaticCriteria)
    		throws FilterException
    {
        JapeSession.SessionHandle hnd   = null;
        JdbcWrapper jdbc                = null;
        try
        {
			hnd = JapeSession.open();
			jdbc = this.dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
            FilterCacheEntry cacheEntry = null;

            // Puts the user and current-date properties into JapeSessionContext before any
            // criteria or finder is evaluated; saveFilterVariables later copies these properties
            // into the history.
            this.setupContext();

            // A LinkedHashMap keeps insertion order, and these values become positional finder
            // arguments, so static-criteria parameters must be added before the filter's. If a
            // filter key repeats a static-criteria key, the old slot keeps its position and takes
            // the new value.
            Map inputParams = new LinkedHashMap();

            ControleTelaVO telaVO = ControleUtils.getControleTelaVO(idTela);
            PropriedadeControleVO resourceIDPropVO =
                telaVO.getPropriedades("resourceID");
            // The permission check runs only when the screen has a resourceID property; screens
            // without one are queried with no check.
            if (resourceIDPropVO != null)
            {
                MGEAuthorizationManager.MGEResourceAuthorization authorization =
                    MGEAuthorizationManager.getMGEResourceAuthorization(
                    		resourceIDPropVO.getValor(),
                    		this.authInfo.getUserID());
                if (!authorization.hasAuthorization("C"))
                {
                    throw (FilterException)SKError.registry(TSLevel.ERROR, "CORE_E01032",
                           new FilterException("Usuário não tem permisão " +
                                               "de consulta nessa tela!"));
                }
            }
            // The finder runs against the screen's main entity, or against the parent instance's
            // entity when the main instance has a parent.
            EntityDAO dao = this.getMainEntityDAO(telaVO);

            //Configura o FinderWrapper.
            StringBuffer filterExpression = new StringBuffer();

            boolean saveStaticCriteria = false;
            // Static criteria come first in the expression, so their parameters also come first in
            // inputParams; saveStaticCriteria records that the field values must be persisted
            // later.
            if (varsStaticCriteria != null && !varsStaticCriteria.isEmpty())
            {
            	StaticCriteriaBuilder builder = new StaticCriteriaBuilder(idTela,
            			this.authInfo.getAuthenticationID(),
            			varsStaticCriteria);
            	StaticCriteriaBuilder.StaticCriteriaDescriptor criteria = builder.build();
            	if (criteria != null)
            	{
            		filterExpression.append(criteria.getExpression());
            		inputParams.putAll(criteria.getParameters());
            		saveStaticCriteria = true;
            	}
            }

            ControleTelaVO conVO = (ControleTelaVO)this.coreEntityFacade
            		.findEntityByPrimaryKey("dd.ControleTela", new Object[]{idTela})
            		.getValueObject();

            PropriedadeControleVO formCriteriaPropVO = conVO.getPropriedades("mainCriteria");

            // loadFilter compiles the expression on first use. The caller's parameters are copied
            // through a TreeMap, so their values are bound in the string order of their keys (p1,
            // p2, ...), matching the keys loadFilter assigns.
            if (fd != null)
            {
                cacheEntry = this.loadFilter(idTela, fd);
                if (parametros != null && !parametros.isEmpty())
                {
                    inputParams.putAll(new TreeMap(parametros));
                }

                // The filter expression is wrapped in parentheses so that any OR inside it cannot
                // escape the AND with the static criteria.
                filterExpression.append(filterExpression.length() > 0 ? " AND " :
                                        "").
                				 append('(').append(cacheEntry.readyExpression).append(')');
            }
            // The list is passed to processMainCriteria, and a scriptlet may append more arguments
            // to it there. This is why it is turned into an array only after that call.
            Collection inputParamList = new ArrayList();
            inputParamList.addAll(inputParams.values());
            
            this.processMainCriteria(filterExpression, formCriteriaPropVO, dao, telaVO, inputParamList);
            
            EntityMetaData entity = dao.getEntity();
            FinderWrapper finder = new FinderWrapper(entity.getName(),
                                                     null,
                                                     filterExpression.toString(),
                                                     inputParamList.toArray());
            // Forward-only results are read once by collectVOs into value objects right after the
            // query.
            finder.setFowardOnly(true);


            //Executa consulta.
            Collection result = ValueObjectManager.collectVOs(this.dwfEntityFacade.findByDynamicFinderAsVO(finder));

            // State is written only after the query succeeds. If any save step fails, the
            // transaction is rolled back and suspended and the exception is rethrown, so the data
            // set below is not replaced.
            Transaction tx = null;
            try
            {
                tx = hnd.beginTransaction();
                if (saveStaticCriteria)
                {
                	this.saveStaticCriteriaState2(idTela, varsStaticCriteria);
                }
                
                this.saveFilterVariables(idTela, varsStaticCriteria, finder);
                
                // A null cacheEntry means no filter was given, so the active filter is left as it
                // was.
                if (cacheEntry != null)
                {
                    this.makeActive(idTela, fd);
                }
                tx.commit();
                hnd.suspendCurrentTransaction();
            }
            catch (Exception e)
            {
                if (tx != null)
                {
                    tx.rollback();
                    hnd.suspendCurrentTransaction();
                }
                throw e;
            }

            // Each call replaces all rows of this user's data set for the screen with the new
            // result.
            DWFDataSet.DataSetEntry entry = DWFDataSet.getSingleton().
                                            getEntry(this.authInfo.getAuthenticationID(),
                                                     idTela);

            entry.clear();
            entry.addRows(result);
            
            // The property value is a class name loaded from the context class loader and
            // instantiated with its no-argument constructor. It must implement
            // ResolveColumnListener, which may adjust the result rows in place before they are
            // returned; the data set already holds the same row objects.
            PropriedadeControleVO prop = telaVO.getPropriedades("resolveColumnListener");
            if (prop != null)
            {
            	String className = StringUtils.getEmptyAsNull(prop.getValor());
            	if (className != null)
            	{
            		Object obj = ClasspathUtils.getClassFromContextClassLoader(className).newInstance();
            		if (!(obj instanceof ResolveColumnListener))
            		{
            			  throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E01033",
            			  		 new IllegalArgumentException("valor da propriedade 'buildColumnListener' " +
            			  		 							  "não implementa " +
            			  		 							  "br.com.meldaria.dwf.controller.form.BuilderColumnListener"));
            		}
            		((ResolveColumnListener)obj).resolveColumns(result);
            	}
            }
            return result;
        }
        catch (Exception e)
        {
            FilterException.throwMe(e);
        }
        finally
        {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
        }
        return null;
    }

    /**
     * Reapplies whatever filter is active in memory for the screen. If getFiltroCorrente or
     * makeActive has not filled currentFilter in this bean, it fails with CORE_E01034 even when an
     * index-0 row exists.
     */
    public Collection aplicarFiltro(BigDecimal idTela, Map parametros)
            throws FilterException
    {
		JapeSession.SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open();
			FilterDescriptor fd = (FilterDescriptor)this.currentFilter.get(idTela);
			if (fd == null)
			{
				throw (FilterException)SKError.registry(TSLevel.ERROR, "CORE_E01034",
					   new FilterException("Nenhum filtro está ativo nesta tela: " + idTela));
			}

			return this.aplicarFiltro(idTela, fd, parametros);
		}
	    catch (Exception e)
	    {
	        this.throwFilterExceptionRollingBack(e);
		}
	    finally
	    {
	    	JapeSession.close(hnd);
	    }
        return null;
    }

    /**
     * Clears the active filter for the screen by deleting its index-0 row and dropping the
     * in-memory entry. A missing row raises FinderException, which is ignored, so calling this
     * with no active filter is allowed.
     */
    @SuppressWarnings("unchecked")
	public void desativarFiltro(BigDecimal idTela) throws FilterException
    {
		JapeSession.SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open();
			String id = this.buildID(idTela, BigDecimalUtil.valueOf(0L));
			try
			{
				this.dwfEntityFacade.removeEntity("ConfiguracaoUsuario",
						 new Object[]{id, this.authInfo.getUserID()});
			}
			catch (FinderException e)
			{
				//NO-OP
			}
			this.currentFilter.remove(idTela);
		}
	    catch (Exception e)
	    {
	        this.throwFilterExceptionRollingBack(e);
		}
	    finally
	    {
	    	JapeSession.close(hnd);
	    }
    }

    /**
     * initialize runs first and sets up the facades and both maps; authInfo is then kept for the
     * life of the bean.
     */
    public void ejbCreate(AuthenticationInfo authInfo) throws CreateException
    {
        try
        {
            this.initialize();
            this.authInfo = authInfo;
        }
        catch (Exception e)
        {
			CreateException error = (CreateException)SKError.registry(TSLevel.ERROR,
	                "CORE_E01035", new CreateException(e.getMessage()));
			error.initCause(e);
        }
    }

    /**
     * Lists every field of every object in the screen's main entity as a Campo. The type and
     * description come from the field's user object map under "tipo" and "descricao", and the path
     * is "object.field"; that map must be present for each field.
     */
    public DescritorEntidade getDescritorEntidade(BigDecimal idTela)
            throws FilterException
    {
    	JapeSession.SessionHandle hnd = null;
        try
        {
            hnd = JapeSession.open();

            EntityDAO   dao = this.getMainEntityDAO(idTela);
            EntityMetaData  emd = dao.getEntity();
            DescritorEntidade de  = new DescritorEntidade(emd.getName());

            for (Iterator ite = emd.getEntityObjects().entrySet().iterator();ite.hasNext();)
            {
                EntityObject obj = (EntityObject) ((Map.Entry)ite.next()).getValue();
                for (Iterator ite2 = obj.getFields().entrySet().iterator();ite2.hasNext();)
                {
                    EntityField field = (EntityField) ((Map.Entry)ite2.next()).getValue();
                    Map fieldInfo     = (Map) field.getUserObject();

                    de.addCampo(new DescritorEntidade.Campo((String)fieldInfo.get("tipo"),
                                 							(String)fieldInfo.get("descricao"),
                                							obj.getName() + '.' + field.getName()));
                }
            }
            return de;
		}
        catch(Exception e)
		{
        	FilterException.throwMe(e);
        	return null;
		}
    	finally
    	{
		JapeSession.close(hnd);
    	}
    }

    /**
     * Returns the field tree of the screen's main entity, resolved through getMainEntityDAO.
     */
    public EntityTreeNode getEntityTreeNode(BigDecimal idTela)
            throws FilterException
    {
    	JapeSession.SessionHandle hnd = null;
        try
        {
            hnd = JapeSession.open();
            EntityDAO dao = this.getMainEntityDAO(idTela);
            return dao.buildEntityTree();
		}
        catch(Exception e)
		{
        	FilterException.throwMe(e);
			return null;
		}
    	finally
    	{
		JapeSession.close(hnd);
    	}
    }
    
    /**
     * Same as the screen overload, but the entity is named directly.
     */
    public EntityTreeNode getEntityTreeNode(String nomeEntidade) throws FilterException
    {
    	JapeSession.SessionHandle hnd = null;
        try
        {
            hnd = JapeSession.open();
            EntityDAO dao = this.dwfEntityFacade.getDAOInstance(nomeEntidade);
            return dao.buildEntityTree();
		}
        catch(Exception e)
		{
        	FilterException.throwMe(e);
        	return null;
		}
    	finally
    	{
		JapeSession.close(hnd);
    	}
    }

    /**
     * Returns the design-time expression as stored, not the preprocessed one; a user filter comes
     * from its ConfiguracaoUsuario row and a built-in one from dd.FiltroTela.
     */
    public String getExpressaoFiltro(BigDecimal idTela, FilterDescriptor fd)
            throws FilterException
    {
    	JapeSession.SessionHandle hnd = null;
        try
        {
            hnd = JapeSession.open();
            FilterProperties fp = this.buildFilterProp(idTela,
													   fd.getIndex(),
													   fd.isBuildIn());
            return fp.expression;
		}
    	catch(Exception e)
		{
			FilterException.throwMe(e);
			return null;
		}
		finally
		{
			JapeSession.close(hnd);
		}
    }

	/**
	 * Reads a user filter by index and returns a descriptor with its stored name. A missing row
	 * ends as a FilterException through throwMe.
	 */
	public FilterDescriptor getFiltro(
			BigDecimal idTela,
			BigDecimal filterIndex) throws FilterException
    {
    	JapeSession.SessionHandle hnd = null;
 		try
	 	{
			hnd = JapeSession.open();
			DynamicVO voDyn = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO(
				 					 "ConfiguracaoUsuario",
				 					 new Object[]{this.buildID(idTela, filterIndex),
								   	 		   	  this.authInfo.getUserID()});
			ConfiguracaoUsuarioVO vo = (ConfiguracaoUsuarioVO)voDyn.wrapInterface(
	 												ConfiguracaoUsuarioVO.class);
			FilterProperties fp = FilterProperties.buildFromConfig(vo.getCONF());
	
	        return new FilterDescriptor(fp.name, filterIndex, false);
        }

		catch(Exception e)
		{
		    FilterException.throwMe(e);
		    return null;
		}
		finally
		{
		    JapeSession.close(hnd);
		}
    }

    //pesquisando configuração de form
    public FilterDescriptor getFiltroCorrente(BigDecimal idTela)
            throws FilterException
    {
    	JapeSession.SessionHandle hnd = null;
        try
        {
            hnd = JapeSession.open();

            FilterDescriptor fd = (FilterDescriptor)this.currentFilter.get(idTela);
            //Caso não exista filtro ativo em cache, procura por filtro default.
            if (fd == null)
            {
                try
                {
                    String curId = this.buildID(idTela,
                                                BigDecimalUtil.valueOf(0L));
                    ConfiguracaoUsuarioVO curVO = this.getConf(curId, false);
                    CurrentFilter curFilter = new CurrentFilter(curVO.getCONF());
                    FilterProperties fp = this.buildFilterProp(idTela,
                                                               curFilter.getIndex(),
                                                               curFilter.isBuildIn());
                    fd = new FilterDescriptor( fp.name, curFilter.getIndex(),
                                               curFilter.isBuildIn());
                    this.currentFilter.put(idTela, fd);
                }
                catch (FinderException e)
                {
                    //NO-OP
                }
            }
            return fd;
        }
        catch (Exception e)
        {
            FilterException.throwMe(e);
        }
    	finally
    	{
			JapeSession.close(hnd);
    	}
        return null;
    }

    /**
     * Lists the user's filters and the screen's built-in filters together, sorted by name ignoring
     * case.
     */
    public Collection getFiltros(BigDecimal idTela) throws FilterException
    {
    	JapeSession.SessionHandle hnd = null;
        try
        {
            hnd = JapeSession.open();

            // The LIKE prefix matches every index for this user and screen, including the index-0
            // marker row, which the loop skips.
            Object[] finderArgs = new Object[]{this.authInfo.getUserID(),
                                               this.buildIDPrefix(idTela) + '%'};
            FinderWrapper finder = new FinderWrapper("ConfiguracaoUsuario",
                                                     null,
                                                     "this.CODUSU = ? and this.FORM like ?",
                                                     finderArgs);

            Collection confs = this.dwfEntityFacade.findByDynamicFinderAsVO(finder);
            Collection result = new ArrayList();
            for (Iterator ite = confs.iterator(); ite.hasNext();)
            {
                DynamicVO voDyn  = (DynamicVO)ite.next();
                ConfiguracaoUsuarioVO vo = (ConfiguracaoUsuarioVO)voDyn.
                        					wrapInterface(ConfiguracaoUsuarioVO.class);
                BigDecimal index = this.getIndexFromID(vo.getFORM());
                //Ignora o registro de índice 0, que guarda o filtro corrente
                if (index.intValue() > 0)
                {
                    FilterProperties fp = FilterProperties.buildFromConfig(vo.getCONF());
                    result.add(new FilterDescriptor(fp.name, index, false));
                }
            }

            // Built-in filters use their sequence number as the index and are flagged as built-in,
            // so later loads read them from dd.FiltroTela.
            FinderWrapper filtrosTelaFinder = new FinderWrapper(
            		"dd.FiltroTela",
            		null,
                	"filtroTela.numeroControle = ?",
                	new Object[]{idTela});        
            
            Collection buildins = this.coreEntityFacade.findByDynamicFinder(filtrosTelaFinder);
            for (Iterator ite = buildins.iterator(); ite.hasNext();)
            {
                FiltroTelaVO filtroTelaVO = (FiltroTelaVO)((PersistentLocalEntity)ite.next()).getValueObject();
                result.add(new FilterDescriptor(
                        filtroTelaVO.getNome(),
                        filtroTelaVO.getSequencia(),
                        true));
            }

            Collections.sort((List)result, new Comparator()
            {

	            public int compare(Object o1, Object o2)
	            {
	                return ((FilterDescriptor)o1).getName().compareToIgnoreCase(
	                        ((FilterDescriptor)o2).getName());
	            }

            });
            
            return result;
        }
        catch (Exception e)
        {
            FilterException.throwMe(e);
        }
    	finally
    	{
			JapeSession.close(hnd);
    	}
        return null;
    }

    /**
     * Returns the parameter descriptions (key pN to ParametroFiltro) of a user filter, looked up
     * by index. The index is re-read from the stored FORM, and 0 returns null because that row is
     * the active-filter marker. Any exception here is printed and null is returned rather than a
     * FilterException.
     */
    public Map getParametrosFiltro(BigDecimal idTela, BigDecimal filterIndex)
    {
    	JapeSession.SessionHandle hnd = null;
        try
        {
            hnd = JapeSession.open();

            String id = this.buildID(idTela, filterIndex);
            DynamicVO vo = (DynamicVO)this.dwfEntityFacade.
            			   findEntityByPrimaryKeyAsVO("ConfiguracaoUsuario",
            									  new Object[]{id,
            												   this.authInfo.getUserID()});
            ConfiguracaoUsuarioVO confVO = (ConfiguracaoUsuarioVO)vo.
            		wrapInterface(ConfiguracaoUsuarioVO.class);
            //Relê o índice a partir do FORM gravado
            BigDecimal index = getIndexFromID(confVO.getFORM());
            if (index.intValue() <= 0)
            {
            	//índice 0 guarda o filtro corrente, logo, não há parâmetros
            	return null;
            }
            FilterProperties fp = FilterProperties.buildFromConfig(confVO.getCONF());

			// The descriptor has no entity name, so loadFilter compiles against the screen's main
			// entity.
			FilterCacheEntry cacheEntry = this.loadFilter(idTela,
														  new FilterDescriptor(fp.name,
																			   index,
																			   false));
            // A copy is returned so callers cannot change the cached parameter map.
            return new TreeMap(cacheEntry.expParams);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    	finally
    	{
			JapeSession.close(hnd);
    	}
        return null;
    }

    /**
     * Compiles or reuses the cached filter and returns a copy of its parameter descriptions.
     */
    public Map getParametrosFiltro(BigDecimal idTela, FilterDescriptor fd)
            throws FilterException
    {
    	JapeSession.SessionHandle hnd = null;
        try
        {
            hnd = JapeSession.open();
            FilterCacheEntry cacheEntry = this.loadFilter(idTela, fd);
            return new TreeMap(cacheEntry.expParams);
        }
        catch (Exception e)
        {
            FilterException.throwMe(e);
        }
    	finally
    	{
    		JapeSession.close(hnd);
    	}
        return null;
    }

    /**
     * Uses the in-memory active filter only; CORE_E01036 is raised when none has been loaded for
     * the screen.
     */
    public Map getParametrosFiltro(BigDecimal idTela) throws FilterException
    {
    	JapeSession.SessionHandle hnd = null;
        try
        {
            hnd = JapeSession.open();
            FilterDescriptor fd = (FilterDescriptor)this.currentFilter.get(idTela);
            if (fd == null)
            {
                throw (FilterException)SKError.registry(TSLevel.ERROR, "CORE_E01036",
                	   new FilterException("Não existe filtro ativo para esta tela: " + idTela));
            }

            FilterCacheEntry cacheEntry = this.loadFilter(idTela, fd);
            return new TreeMap(cacheEntry.expParams);
        }
        catch (Exception e)
        {
            FilterException.throwMe(e);
        }
    	finally
    	{
			JapeSession.close(hnd);
    	}
        return null;
    }

    /**
     * Builds a map from control number to the current value of each filter-panel control: the last
     * saved value, or else the evaluated default. For a related field (display type "E") with a
     * presentation field and target instance, the value becomes a map with "cod" (the value) and
     * "desc" (the target record's display field). desc stays "" when the target key cannot be
     * formed or a lookup raises FinderException.
     */
    public Map getVariaveisTela(BigDecimal idTela) throws FilterException
    {
    	JapeSession.SessionHandle hnd = null;
        try
        {
            hnd = JapeSession.open();
            this.setupContext();

            Map result = new HashMap();

            FieldConfigManager.FieldProvider fProvider = new FieldConfigManager.FieldProvider()
            {
                public Map getControls(EstruturaControle ec)
                {
                    return ec.getFilterControls();
                }
            };

            FieldConfigManager dfm = new FieldConfigManager(this.authInfo,
            												idTela,
            												fProvider);
            // Relations are not resolved here because the second loop resolves the display
            // descriptions itself.
            dfm.setResolveRelations(false);
            Collection fields = dfm.buildFieldsConfig();
            Map defaults = dfm.evaluateFields();

            // campoTelaVOs and resolvedValuesByFieldName are filled only for controls with a
            // non-null value. Composite-key lookups below can use only those fields as key parts.
            Map campoTelaVOs = new HashMap();
            Map resolvedValuesByFieldName = new HashMap();

            for (Iterator ite =  fields.iterator();ite.hasNext();)
            {
                FieldConfig fcfg = (FieldConfig)ite.next();
                Object lastValue = fcfg.getLastValue();
                if (lastValue == null)
                {
                    lastValue = defaults.get(fcfg.getNumeroControle());
                }

                result.put(fcfg.getNumeroControle(), lastValue);
                if (lastValue != null)
                {
                    CampoTelaVO camTelVO = (CampoTelaVO)this.coreEntityFacade
     											.findEntityByPrimaryKey("dd.CampoTela",
                                                                        new Object[]{
                                                                        fcfg.getNumeroControle()}
                                                                       )
                                                                       .getValueObject();
                    campoTelaVOs.put(fcfg.getNumeroControle(), camTelVO);
                    CampoVO campoVO = camTelVO.getCampo();
                    if (campoVO != null)
                    {
                        resolvedValuesByFieldName.put(campoVO.getNome(), lastValue);
                    }

                }
            }

            // The second pass needs every control's value from the first pass, because a composite
            // target key may draw on other controls' values.
            for (Iterator ite = result.entrySet().iterator(); ite.hasNext();)
            {
                Map.Entry entry = (Map.Entry)ite.next();
                if (entry.getValue() != null)
                {
                    Object value = entry.getValue();

                    try
                    {
                        CampoTelaVO camTelVO = (CampoTelaVO)campoTelaVOs.get(entry.getKey());

                        if ("E".equals(camTelVO.getTipoExibicao()) &&        //relacionado
                            camTelVO.getCampoApresentacao() != null && //tem campo apresentação
                            camTelVO.getInstanciaApresentacao() != null //tem instancia alvo
                            )
                        {
                            EntityDAO targetDAO = this.dwfEntityFacade.getDAOInstance(
                                    this.getNomeEntidade(camTelVO.
	                                                             getInstanciaApresentacao()));

                            Map m = new HashMap();
                            // value is switched to the map before any lookup, so a failed lookup
                            // still leaves the {cod, desc:""} map in the result.
                            value = m;
                            m.put("cod", entry.getValue());
                            m.put("desc", "");

                            Collection targetPKMembers = targetDAO
                            		.getEntity()
                            		.getEntityKey()
                            		.getMembers();
                            EntityPrimaryKey targetKey  = null;

                            // With a composite target key, each key member is matched by field
                            // name to a field link, and the value comes from the link's origin
                            // field. For example, a target key (CODEMP, CODPARC) linked from
                            // origin fields EMP and PARC needs values for both EMP and PARC. If
                            // either is missing, the loop stops and no lookup is made.
                            if (targetPKMembers.size() != 1)
                            {
                                Collection ligacoes = DWFInstanciaUtil
                                	.getLigacoes(camTelVO.getNumeroInstancia(),
                                			     camTelVO.getNumeroInstanciaApresentacao());

                                Map ligacoesByTargetFields = ReflectUtils
                                		.buildMapFromCollection(ligacoes,
			                                			  		new ReflectUtils.KeyBuilder()
                                                             {
						                                         public Object build(
						                                                 Object item)
						                                         {
												            	   	 return ((LigacaoCampoVO)item).
												            	     		getCampoDestino().
												            	     		getNome();
						                                         }
                                                             });

                                Collection keyValues = new ArrayList();
                                for (Iterator ite2 = targetPKMembers.iterator();ite2.hasNext();)
                                {
                                    EntityKeyMember keyMember = (EntityKeyMember)ite2.next();
                                    LigacaoCampoVO ligacaoCampoVO =
                                        (LigacaoCampoVO)ligacoesByTargetFields.
                                        get(keyMember.getFieldName());
                                    if (!resolvedValuesByFieldName.containsKey(ligacaoCampoVO.
                                            getCampoOrigem().getNome()))
                                    {
                                        break;
                                    }
                                    keyValues.add(resolvedValuesByFieldName.get(ligacaoCampoVO.
                                            getCampoOrigem().getNome()));
                                }

                                if (keyValues.size() == targetPKMembers.size())
                                {
                                    targetKey = new EntityPrimaryKey(keyValues.toArray());
                                }
                            }
                            else
                            {
                                // A single-column key uses the control's own value directly.
                                targetKey = new EntityPrimaryKey(new Object[]{entry.getValue()});
                            }

                            if (targetKey != null)
                            {
                                DynamicVO targetVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKey(targetDAO
                                        .getEntity().getName(), targetKey).getValueObject();
                                String displayField = camTelVO.getCampoApresentacao().getNome();

                                ControleTelaVO conVO = ControleUtils.
                                        getControleTelaVO(camTelVO.getNumeroControle());

                                // A non-empty displayPath property on the control overrides the
                                // presentation field as the property read from the target record.
                                PropriedadeControleVO propDisplayPath = conVO.
                                        getPropriedades("displayPath");
                                if (propDisplayPath != null &&
                                       StringUtils.getEmptyAsNull(propDisplayPath.getValor()) != null)
                                {
                                    displayField = propDisplayPath.getValor();
                                }

                                m.put("desc", targetVO.getProperty(displayField));
                            }
                        }
                    }
                    catch (FinderException e)
                    {
                        //NO-OP
                    }
                    entry.setValue(value);
                }
            }
            return result;
        }
        catch (Exception e)
        {
            FilterException.throwMe(e);
        }
    	finally
    	{
			JapeSession.close(hnd);
    	}

        return null;
    }

    /**
     * Reads a variable recorded by saveFilterVariables under the screen's control name and the
     * variable's control name. It returns null when no filter with variables has been applied in
     * this model session.
     */
    public Object getVariavelFiltro(String formName, String varName)
            throws FilterException
    {
    	JapeSession.SessionHandle hnd = null;
        try
        {
            hnd = JapeSession.open();
            ModelSessionManager.ModelSession modelSession = ModelSessionManager
            		.getSingleton()
            		.getSession(this.authInfo.getAuthenticationID());
            AppliedFilterVariables appliedFilterVariables = (AppliedFilterVariables)modelSession
            		.getAttribute("appliedFilterVariables");

            if (appliedFilterVariables == null)
            {
                return null;
            }
            return appliedFilterVariables.get(formName, varName);
        }
        catch (Exception e)
        {
            FilterException.throwMe(e);
        }
    	finally
    	{
			JapeSession.close(hnd);
    	}
        return null;
    }

    /**
     * Returns the last saved value of one filter-panel control. The provider narrows the controls
     * to that one, and it throws IllegalArgumentException (CORE_E01037) when the control is not in
     * the filter panel.
     */
    public Object getVariavelTela(
    		BigDecimal idTela,
            final BigDecimal idControle) throws FilterException
    {
    	JapeSession.SessionHandle hnd = null;
        try
        {
            hnd = JapeSession.open();
            this.setupContext();

            FieldConfigManager.FieldProvider fProvider = new FieldConfigManager.FieldProvider()
            {
                public Map getControls(EstruturaControle ec)
                {
                    if (!ec.getFilterControls().containsKey(idControle))
                    {
                         throw (IllegalArgumentException)SKError.registry(
                        		 TSLevel.ERROR, "CORE_E01037",
                        		 new IllegalArgumentException("Controle '" + idControle +
                                     "' não existe no painel de filtros."));
                    }
                    Map result = new HashMap();
                    result.put(idControle, ec.getFilterControls().get(idControle));
                    return result;
                }

            };
            FieldConfigManager dfm = new FieldConfigManager(this.authInfo,
            												idTela,
            												fProvider);
            dfm.setResolveRelations(false);
            Collection fields = dfm.buildFieldsConfig();

            // Deverá ter somente uma coleção com somente uma config pois assim foi estabelecioda acima.
            FieldConfig fcfg = (FieldConfig)fields.iterator().next();
            return fcfg.getLastValue();
        }
        catch (Exception e)
        {
            FilterException.throwMe(e);
        }
    	finally
    	{
			JapeSession.close(hnd);
    	}
        return null;
    }

    /**
     * Makes the filter active for the screen. The current index-0 row is deleted first, since the
     * new marker row uses the same key. The CONF written is "BUILDIN:n" or "USER:n", the format
     * CurrentFilter parses back, and the in-memory map is updated last.
     */
    public void makeActive(BigDecimal idTela, FilterDescriptor fd)
            throws FilterException
    {
    	JapeSession.SessionHandle hnd = null;
        try
        {
            hnd = JapeSession.open();

            this.desativarFiltro(idTela);
            String id = this.buildID(idTela, BigDecimalUtil.valueOf(0L));
            DynamicVO vo = (DynamicVO)this.dwfEntityFacade.getDefaultValueObjectInstance(
            						"ConfiguracaoUsuario");
            vo.setProperty("FORM", id);
            vo.setProperty("CODUSU", this.authInfo.getUserID());
            vo.setProperty("CONF",
            			   (fd.isBuildIn() ? "BUILDIN:" : "USER:") +
            			   fd.getIndex());
            this.dwfEntityFacade.createEntity("ConfiguracaoUsuario",
            							 	  (EntityVO)vo);
            this.currentFilter.put(idTela, fd);
        }
        catch (Exception e)
        {
            this.throwFilterExceptionRollingBack(e);
		}
    	finally
    	{
			JapeSession.close(hnd);
    	}
    }

    public void pingModule()
    {
        //No-OP.
    }

    /**
     * Reruns the last finder applied to this screen in the current model session, after restoring
     * the JapeSessionContext properties saved with it. The result is returned as the finder gives
     * it, and the data set entry is not changed. Without history, it throws IllegalStateException
     * (CORE_E01038).
     */
    public Collection reaplicarFiltro(BigDecimal idTela) throws FilterException
    {
    	JapeSession.SessionHandle hnd = null;
        try
        {
            hnd = JapeSession.open();

            ModelSessionManager.ModelSession modelSession = ModelSessionManager
            		.getSingleton()
            		.getSession(this.authInfo.getAuthenticationID());

            AppliedFilterHistory filterHistory = (AppliedFilterHistory)modelSession
					.getAttribute("lastAppliedFilterByForm:" +
								  idTela.toString());
            if (filterHistory == null)
            {
            	throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E01038",
            		   new IllegalStateException("Impossível reaplicar filtro. Não há histórico nesta sessão para esta tela."));

            }

            JapeSessionContext.reactivateSession(filterHistory.japeSessionContextProperties);
            return this.dwfEntityFacade.findByDynamicFinderAsVO(filterHistory.finder);
        }
        catch (Exception e)
        {
            FilterException.throwMe(e);
        }
	    finally
	    {
			JapeSession.close(hnd);
	    }

        return null;
    }

    /**
     * Rejects built-in filters and removes user filters by index through removerFiltroImpl.
     */
    public void removerFiltro(BigDecimal idTela, FilterDescriptor fdToRemove)
            throws FilterException
    {
    	JapeSession.SessionHandle hnd = null;
        try
        {
            hnd = JapeSession.open();

            if (fdToRemove.isBuildIn())
            {
                throw (FilterException)SKError.registry(TSLevel.ERROR, "CORE_E01039",
            		   new FilterException("Filtro nativo da tela. Não pode " +
                                                "ser removido"));
            }

            this.removerFiltroImpl(idTela, fdToRemove.getIndex());
        }
        catch (Exception e)
        {
            this.throwFilterExceptionRollingBack(e);
		}
    	finally
    	{
			JapeSession.close(hnd);
    	}
    }
    
    /**
     * No built-in check: the index always names a user filter row of the current user.
     */
    public void removerFiltro(BigDecimal idTela, BigDecimal filterIndex)
            throws FilterException
    {
    	JapeSession.SessionHandle hnd = null;
        try
        {
            hnd = JapeSession.open();
            this.removerFiltroImpl(idTela, filterIndex);
        }
        catch (Exception e)
        {
            this.throwFilterExceptionRollingBack(e);
		}
    	finally
    	{
			JapeSession.close(hnd);
    	}
    }
    
    /**
     * The context is needed by throwFilterExceptionRollingBack, so it must be set before any write
     * method fails.
     */
    public void setSessionContext(SessionContext ctx) throws EJBException,
            RemoteException
    {
        this.ejbContext = ctx;
    }

    //******************
    //Metodos privados *
    //******************

    private FilterDescriptor alteraFiltroImpl(
    		BigDecimal idTela,
    		BigDecimal filterIndex,
            String nome,
            String expressao) throws Exception
    {
		JapeSession.SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open();
			
		    nome      = StringUtils.getEmptyAsNull(nome);
		    expressao = StringUtils.getEmptyAsNull(expressao);
	
		    if (nome == null)
		    {
		        throw (FilterException)SKError.registry(TSLevel.ERROR, "CORE_E01040",
		        	   new FilterException("Nome do filtro deve ser informado."));
		    }
	
		    if (expressao == null)
		    {
		        throw (FilterException)SKError.registry(TSLevel.ERROR, "CORE_E01041",
		        	   new FilterException("Expressão do filtro deve ser informada."));
		    }
	
		    FilterProperties fp   = new FilterProperties(nome, expressao);
	
		    String           id   = this.buildID(idTela, filterIndex);
		    PersistentLocalEntity entity = this.dwfEntityFacade
		    	.findEntityByPrimaryKey("ConfiguracaoUsuario",
		    							new Object[]{id,
									    			 this.authInfo.getUserID()});
		    DynamicVO confVO = (DynamicVO)entity.getValueObject();
		    confVO.setProperty("CONF", fp.toString());
		    entity.setValueObject((EntityVO)confVO);
	
		    this.removeFromCache(this.buildCacheID(idTela, filterIndex, false));
	
		    return new FilterDescriptor(nome, filterIndex, false);
		}
		finally
		{
			JapeSession.close(hnd);
		}
    }

    /**
     * Prefixes the FORM ID with "B-" for built-in and "U-" for user filters, so a built-in and a
     * user filter with the same index get separate cache entries.
     */
    private String buildCacheID(BigDecimal idTela, BigDecimal ind, boolean isBuildin)
    {
        return (isBuildin ? "B-" : "U-") + this.buildID(idTela, ind);
    }

    /**
     * Reads a filter's name and expression: from the user's ConfiguracaoUsuario row for user
     * filters, or from dd.FiltroTela keyed by (screen, index) for built-in ones.
     */
    private FilterProperties buildFilterProp(
    		BigDecimal idTela, 
    		BigDecimal indFilter, 
    		boolean isBuildin) throws Exception
    {
		FilterProperties fp = null;
		if (!isBuildin)
		{
		    ConfiguracaoUsuarioVO filterBodyVO =
		        this.getConf(this.buildID(idTela, indFilter), isBuildin);
		    fp = FilterProperties.buildFromConfig(filterBodyVO.getCONF());
		}
		else
		{
		    FiltroTelaVO filtroTelaVO = (FiltroTelaVO)this.coreEntityFacade
	    		.findEntityByPrimaryKey("dd.FiltroTela", new Object[]{idTela, indFilter})
	    		.getValueObject();
		    fp = new FilterProperties(filtroTelaVO.getNome(),
									  filtroTelaVO.getExpressao());
		}
		return fp;
    }
    
    /**
     * The FORM ID is the screen prefix followed by the index formatted by stringZero at width 4.
     * getIndexFromID reverses this by parsing the text after ':', so a stored "...:0003" reads
     * back as 3.
     */
    private String buildID(BigDecimal idTela, BigDecimal ind)
    {
        return new StringBuffer(this.buildIDPrefix(idTela)).
        		   append(StringUtils.stringZero(ind, 4)).toString();
    }

    /**
     * The prefix is "JDYN", the screen number formatted by stringZero at width 11, and ':'.
     * getFiltros and getNextFilterIndex match it with LIKE prefix%.
     */
    private String buildIDPrefix(BigDecimal idTela)
    {
        return new StringBuffer().append("JDYN").
        		   append(StringUtils.stringZero(idTela, 11)).append(':').
        		   			  	  					 			  toString();
    }

    /**
     * With isBuildin true, the user key part is -1 instead of the current user.
     */
    private ConfiguracaoUsuarioVO getConf(String id, boolean isBuildin)
    	throws Exception
    {
		DynamicVO vo = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO(
							 "ConfiguracaoUsuario",
							 new Object[]{id, isBuildin ?
							 		BigDecimalUtil.valueOf(-1L) :
							 			this.authInfo.getUserID()});
		return (ConfiguracaoUsuarioVO)vo.wrapInterface(ConfiguracaoUsuarioVO.class);
    }
    
    /**
     * Parses the filter index after the first ':' of a FORM ID. A missing ':', a non-numeric part
     * or a negative number each raise IllegalArgumentException; the NumberFormatException is kept
     * as the cause.
     */
    private BigDecimal getIndexFromID(String id)
    {
        int separator = -1;
        try
        {
	        separator = id.indexOf(':');
	        if (separator == -1)
	        {
	            throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E01043",
	            	   new IllegalArgumentException("Identificador de filtro inválido: " + id));
	        }
	        int index = Integer.parseInt(id.substring(separator + 1));
	        if (index < 0)
	        {
	            throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E01044",
	            	   new IllegalArgumentException("Identificador de filtro com índice inválido: " + id));
	        }
	        return BigDecimalUtil.valueOf(index);
        }
        catch (NumberFormatException e)
        {
            IllegalArgumentException error = (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E01042",
            			new IllegalArgumentException("Identificador de filtro com índice inválido: " + id));
            error.initCause(e);
            
            throw error;
        } 
    }

    private EntityDAO getMainEntityDAO(BigDecimal idTela) throws Exception
    {
        return this.getMainEntityDAO(ControleUtils.getControleTelaVO(idTela));
    }

    /**
     * Requires the control to have a TelaVO sub-control linked to a data instance, and raises
     * FilterException otherwise. If the instance has a parent, the DAO of the parent instance's
     * entity is returned instead.
     */
    private EntityDAO getMainEntityDAO(ControleTelaVO conVO) throws Exception
    {
        TelaVO   telaVO = (TelaVO)conVO.getSubControle();
        BigDecimal idTela  = conVO.getNumero();
        if (telaVO == null)
        {
            throw (FilterException)SKError.registry(TSLevel.ERROR, "CORE_E01045",
                   new FilterException("Controle não configurado como uma tela: " + idTela));
        }

        if (telaVO.getNumeroInstancia() == null)
        {
            throw (FilterException)SKError.registry(TSLevel.ERROR, "CORE_E01046",
                   new FilterException("Tela sem ligação com instância de dados: " + idTela));
        }

        InstanciaVO mainInstVO = (InstanciaVO)this.coreEntityFacade
        		.findEntityByPrimaryKey("dd.Instancia",
                                        new Object[]{telaVO.getNumeroInstancia()})
        		.getValueObject();

        EntityDAO dao = this.dwfEntityFacade.getDAOInstance(
                        mainInstVO.getNumeroPai() == null ?
                        mainInstVO.getNome() :
                        mainInstVO.getInstanciaPai().getNome());
        return dao;
    }

    /**
     * Finds the highest FORM for this user and screen with a direct SQL MAX and returns its index
     * plus one, or 1 when there is none. The comparison is on strings, so it matches numeric order
     * while the index parts have equal width. For example, rows ending in ":0000" and ":0002" give
     * MAX ":0002" and a next index of 3. The index-0 marker row is included in the MAX but only
     * matters when it is the sole row.
     */
    private BigDecimal getNextFilterIndex(BigDecimal idTela) throws Exception
    {
    	JdbcWrapper conn = null;
        try
        {
			conn = this.dwfEntityFacade.getJdbcWrapper("ConfiguracaoUsuario");
			conn.openSession();
	        PreparedStatement pstm = conn.getPreparedStatement(
	                "SELECT MAX(RTRIM(FORM)) FROM TSICONF " +
	                "WHERE CODUSU = ? AND FORM LIKE ?");
	        pstm.setBigDecimal(1, this.authInfo.getUserID());
	        pstm.setString(2, new StringBuffer(this.buildIDPrefix(idTela)).
	        			  append('%').toString());
	        ResultSet rset = pstm.executeQuery();
	        int nextIndex = 1;
	        if (rset.next())
	        {
	            String maxResult = StringUtils.getEmptyAsNull(rset.getString(1));
	            if (maxResult != null)
	            {
	                // Only the text after the last ':' is parsed, which removes the fixed prefix;
	                // RTRIM in the SQL strips trailing blanks that would break Integer.valueOf.
	                maxResult = maxResult.substring(maxResult.lastIndexOf(':') + 1);
	                nextIndex = Integer.valueOf(maxResult).intValue() + 1;
	            }
	        }
	        return BigDecimalUtil.valueOf(nextIndex);
        }
		finally
		{
		    if (conn != null)
		    {
		    	conn.closeSession();
		    }
		}    
     }

    /**
     * Same rule as getMainEntityDAO: a child instance resolves to its parent's entity name.
     */
    private String getNomeEntidade(InstanciaVO vo)
    {
        return vo.getNumeroPai() == null ? vo.getNome() :
               vo.getInstanciaPai().getNome();
    }

    private UsuarioVO getUsuarioVO() throws Exception
    {
        DynamicVO vo = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKey("Usuario",
                          new Object[]{this.authInfo.getUserID()})
                          .getValueObject();
        return (UsuarioVO)vo.wrapInterface(UsuarioVO.class);
    }

    /**
     * Called once from ejbCreate; every other method expects the facades and maps to be set.
     */
    private void initialize()
    {
        this.dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        this.coreEntityFacade = EntityFacadeFactory.getCoreFacade();
        this.filterCache = new HashMap();

        this.currentFilter = new HashMap();
    }

    /**
     * Returns the compiled form of a filter, building it on a cache miss. The expression is
     * preprocessed by DWFFilterUtils, compiled against the filter's entity (or the screen's main
     * entity when fd has none), and each parameter of type 0 is given the key p1, p2, ... in
     * compile order. Each key maps to its CriteriaParameter in params and to a ParametroFiltro in
     * expParams. Cache hits skip every database read, so a changed stored expression is seen only
     * after removeFromCache.
     */
    @SuppressWarnings("unchecked")
	private FilterCacheEntry loadFilter(
			BigDecimal idTela,
			FilterDescriptor fd) throws Exception
    {
        String id = this.buildID(idTela, fd.getIndex());
        String cacheId = this.buildCacheID(idTela, fd.getIndex(), fd.isBuildIn());
        FilterCacheEntry entry = (FilterCacheEntry)this.filterCache.get(cacheId);
        String entityName = StringUtils.getEmptyAsNull(fd.getEntityName());

        if (entry == null)
        {
            EntityDAO dao = null;
            if (entityName == null)
            {
            	dao = this.getMainEntityDAO(idTela);
            }else
            {
            	dao = this.dwfEntityFacade.getDAOInstance(entityName);
            }

            //Verifica se o Filtro é uma configuração de usuário.
            FilterProperties fp = null;
            if (!fd.isBuildIn())
            {
                ConfiguracaoUsuarioVO vo = this.getConf(id, false);
                fp = FilterProperties.buildFromConfig(vo.getCONF());
            }
            else
            //Ou uma configuração nativa da tela.
            {
                FiltroTelaVO filtroTelaVO = (FiltroTelaVO)this.coreEntityFacade
                		.findEntityByPrimaryKey("dd.FiltroTela", new Object[]{idTela,
                        				   fd.getIndex()})
                        				   .getValueObject();
                fp = new FilterProperties(filtroTelaVO.getNome(),
                                          filtroTelaVO.getExpressao());
            }

            String designExp = fp.expression;
            String name = fp.name;
            String readyExp = DWFFilterUtils.preprocessFilterExpression(designExp);

            CriteriaCompiler comp = new CriteriaCompiler(dao, readyExp);
            comp.compile();

            Collection params = comp.getCriteriaParams();
            Map mParams = new TreeMap();
            Map expParams = new TreeMap();
            int pIndex = 1;
            for(Iterator ite = params.iterator();ite.hasNext();)
            {
                CriteriaParameter p = (CriteriaParameter)ite.next();
                // Only parameters of type 0 get keys; other types are skipped and do not advance
                // pIndex.
                if (p.getType() == 0)
                {
                    String pKey = "p" + (pIndex++);
                    mParams.put(pKey, p);

                    //Recupera o tipo
                    String userType = null;
                    // The user type comes from the bound field's user object "tipo"; without a
                    // field, the parameter's own data type is used. If both are missing, the whole
                    // load fails with IllegalStateException.
                    if (p.getField() != null)
                    {
                        Map fieldInfo = (Map)p.getField().getUserObject();
                        userType = (String) fieldInfo.get("tipo");
                    }else
                    {
                        //Sem campo associado, usa o tipo de dado do parâmetro.
                        userType = p.getDataType();
                    }
                    if (userType ==  null)
                    {
                        throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01047",
                        	   new IllegalStateException("Tipo do parametro de consulta não pode ser " +
                                                        "resolvido."));
                    }
                    expParams.put(pKey, new ParametroFiltro(p.getRelatedExpression(), userType));
                }
            }

            entry = new FilterCacheEntry(mParams, readyExp, designExp, name,
                                         expParams);
            this.filterCache.put(cacheId, entry);
        }

        return entry;
    }

    /**
     * Appends the screen's mainCriteria property to the expression. Plain text is appended as is
     * after " AND ". A value containing "bsh[" is run as a BeanShell scriptlet in the shared
     * DWFShared domain, with the DAO and the current argument list as the local variable
     * "inputParams". The scriptlet's string result is appended in parentheses, and an empty result
     * adds nothing. The scriptlet may add arguments to inputParamList for any '?' it writes.
     */
    private void processMainCriteria(
    		StringBuffer filterExpression, 
    		PropriedadeControleVO formCriteriaPropVO, 
    		EntityDAO dao,
    		final ControleTelaVO telaVO,
    		final Collection inputParamList) throws Exception 
    {
        if (formCriteriaPropVO != null && StringUtils.getEmptyAsNull(formCriteriaPropVO
                .getValor()) != null)
        {
            
            String mainCriteria = StringUtils.getEmptyAsNull(formCriteriaPropVO.getValor());
            if (mainCriteria.indexOf("bsh[") < 0)
            {
	            if (filterExpression.length() > 0 && mainCriteria != null)
	            {
	                filterExpression.append(" AND ");
	            }
	            filterExpression.append(formCriteriaPropVO.getValor());
            }
            else
            {
            	// The scriptlet ID includes the screen number, so each screen has its own entry in
            	// the shared domain, and the filter map limits the batch to that one entry.
            	String scriptletId = "mainCriteria:" + telaVO.getNumero();
	            Map scriptletFilter = new HashMap();
	            scriptletFilter.put(scriptletId, null);
	            
	            BSHScriptlet.Domain domain = BSHScriptlet.getSharedInstance()
	                								 .getDomain("DWFShared",
	                								 			"CRUDEventDomain");
	    
	            // substring(4) drops the first four characters, which are the marker only when the
	            // value starts with "bsh["; each "]bsh" is replaced by a space.
	            mainCriteria = mainCriteria.substring(4);
	            mainCriteria = mainCriteria.replaceAll("]bsh", " ");
	            
	            domain.addNewScriptlet(scriptletId, 
	                                   mainCriteria, 
	                                   1);
	    
	            BSHScriptlet.Domain.ExecutionEnvironment executionEnvironment = domain.buildExecutionEnvironment();
	    
	            executionEnvironment.setDao(dao);
	            executionEnvironment.setScriptletFilter(scriptletFilter);
	            
	            Map varLocais = new HashMap();
	            varLocais.put("inputParams", inputParamList);
	
	            
	            Map result = executionEnvironment.executeBatch(varLocais);
	            
	            String where = StringUtils.getEmptyAsNull((String)result.get(scriptletId));
	            if (where != null)
	            {
		            if (filterExpression.length() > 0) 
		            {
		       		   filterExpression.append(" and ");
		            }
		            filterExpression.append('(').
		                        append(where).
		                        append(')');
	            }
            }
        }
    }

    @SuppressWarnings("unchecked")
	private void removeFromCache(String id)
    {
        this.filterCache.remove(id);
    }

	/**
	 * Deletes a user filter row and its "U-" cache entry. If the active filter for the screen has
	 * the same index, the filter is also deactivated, so the index-0 marker no longer points at a
	 * removed row.
	 */
	private void removerFiltroImpl(BigDecimal idTela, BigDecimal filterIndex)
	throws Exception
	{
		JapeSession.SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open();
            String filterId = this.buildID(idTela, filterIndex);
            this.dwfEntityFacade.removeEntity(
            				"ConfiguracaoUsuario",
            				new Object[]{filterId, this.authInfo.getUserID()});
            this.removeFromCache(this.buildCacheID(idTela, filterIndex, false));

            FilterDescriptor fd = (FilterDescriptor)this.currentFilter.get(idTela);
            if (fd != null && fd.getIndex().intValue() ==
                                filterIndex.intValue())
            {
                this.desativarFiltro(idTela);
            }
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Stores two things in the model session. First, the finder and the current JapeSessionContext
	 * properties as this screen's history, which reaplicarFiltro uses. Second, each
	 * static-criteria variable under (screen control name, variable control name), which
	 * getVariavelFiltro reads. Variables are skipped when the screen or the variable control has
	 * no name, and the history is stored even when varsStaticCriteria is null.
	 */
	private void saveFilterVariables(final BigDecimal idTela, 
									 Map varsStaticCriteria,
									 FinderWrapper finder) 
		throws Exception 
	{
		
		ModelSessionManager.ModelSession modelSession = ModelSessionManager.getSingleton().getSession(this.authInfo.getAuthenticationID());

		//Historico .
		
		AppliedFilterHistory appliedFilterHistory = new AppliedFilterHistory();
		appliedFilterHistory.finder = finder;
		appliedFilterHistory.japeSessionContextProperties = JapeSessionContext.getProperties();
		modelSession.putAttribute("lastAppliedFilterByForm:" + idTela.toString(), appliedFilterHistory);
		
		// A single AppliedFilterVariables object per model session is created on first use and
		// shared by all screens.
		AppliedFilterVariables appliedFilterVariables = (AppliedFilterVariables)modelSession.getAttribute("appliedFilterVariables");
		if (appliedFilterVariables == null)
		{
			appliedFilterVariables = new AppliedFilterVariables();
			modelSession.putAttribute("appliedFilterVariables", appliedFilterVariables);
		}
		
		//Variaveis
		ControleTelaVO controleTelaVO = ControleUtils.getControleTelaVO(idTela);
		String nomeForm = StringUtils.getEmptyAsNull(controleTelaVO.getNome());
		if (nomeForm != null && varsStaticCriteria != null)
		{
			
			for(Iterator iter = varsStaticCriteria.entrySet().iterator();iter.hasNext();)
			{
				Map.Entry var = (Map.Entry)iter.next();
				// Variable keys must be control numbers (BigDecimal) so their control names can be
				// found.
				ControleTelaVO vo = ControleUtils.getControleTelaVO((BigDecimal)var.getKey());
				if (vo.getNome() != null)
				{
					appliedFilterVariables.add(nomeForm, vo.getNome(), var.getValue());
				}
		 	}
			
		}
	}

    /**
     * Persists the static-criteria values as each filter-panel field's last value. A field with no
     * entry in vars gets null, so fields left out are cleared rather than kept. getVariaveisTela
     * and getVariavelTela read these values back.
     */
    @SuppressWarnings("unchecked")
	private void saveStaticCriteriaState2(BigDecimal idTela,
                                          Map vars) throws Exception
    {

        FieldConfigManager.FieldProvider fProvider = new FieldConfigManager.FieldProvider()
        {

            public Map getControls(EstruturaControle ec)
            {
                return ec.getFilterControls();
            }
        };
        FieldConfigManager dfm = new FieldConfigManager(this.authInfo, idTela,
                fProvider);
        dfm.setResolveRelations(false);
        Collection fields = dfm.buildFieldsConfig();
        for (Iterator ite = fields.iterator(); ite.hasNext();)
        {
            FieldConfig fcfg = (FieldConfig)ite.next();
            fcfg.setLastValue(vars.get(fcfg.getNumeroControle()));
        }

        dfm.saveFieldsConfig(fields);
    }

    /**
     * Loads the user's record and publishes the logged user, the user's company, the current
     * timestamp, today's date, the user VO and the model session as JapeSessionContext properties
     * for criteria, scriptlets and field defaults.
     */
    private void setupContext() throws Exception
    {
        DynamicVO vo = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKey("Usuario",
            new Object[]{this.authInfo.getUserID()}).
            getValueObject();
        UsuarioVO usuVO = (UsuarioVO)vo.wrapInterface(UsuarioVO.class);
        JapeSessionContext.putProperty("usuario_logado", this.authInfo.getUserID());
        JapeSessionContext.putProperty("emp_usu_logado", usuVO.getCODEMP());
        JapeSessionContext.putProperty("dh_atual", new Timestamp(System.
            currentTimeMillis()));
        JapeSessionContext.putProperty("d_atual", new Timestamp(TimeUtils.
            getToday()));
        JapeSessionContext.putProperty("usuarioVO", usuVO);
        JapeSessionContext.putProperty("modelSession", ModelSessionManager.getSingleton().getSession(this.authInfo.getAuthenticationID()));
    }

    /**
     * Marks the EJB transaction rollback-only, so writes made in this call are not committed, and
     * then rethrows e as a FilterException through throwMe.
     */
    private void throwFilterExceptionRollingBack(Throwable e) throws FilterException
    {
        this.ejbContext.setRollbackOnly();
        FilterException.throwMe(e);
    }

    /**
     * Everything reaplicarFiltro needs to rerun a query: the finder with its expression and
     * arguments, and the session context properties active when it first ran.
     */
    private class AppliedFilterHistory implements Serializable
    {
        FinderWrapper finder;
        Map japeSessionContextProperties;
        
    }
    
    /**
     * Parses the CONF of the index-0 marker row. "BUILDIN:n" gives a built-in filter and "USER:n"
     * a user filter, each with index n; any other prefix raises IllegalArgumentException. For
     * example, "USER:3" gives index 3 with buildIn false.
     */
    private class CurrentFilter implements Serializable
    {

        BigDecimal index;
        boolean buildIn;

        CurrentFilter(String in)
        {
            if (in.startsWith("BUILDIN:"))
            {
                this.buildIn = true;
            }
            else if (!in.startsWith("USER:"))
            {
                throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E01049",
                										 new IllegalArgumentException("Descritor de filtro " +
                                                                     "corrente inválido."));
            }
            this.index = BigDecimalUtil.valueOf(in.substring(in.indexOf(':') + 1));
        }

        public BigDecimal getIndex()
        {
            return this.index;
        }

        public boolean isBuildIn()
        {
            return this.buildIn;
        }

    }
    
    /**
     * A compiled filter. expression is the stored design text and readyExpression the preprocessed
     * text that goes into the finder. params and expParams map the same pN keys to the
     * CriteriaParameter and to the ParametroFiltro shown to callers.
     */
    private class FilterCacheEntry implements Serializable
    {
        Map expParams;
        Map params;
        String expression;
        String name;
        String readyExpression;

        FilterCacheEntry(Map params, String readyExpression, String expression,
                         String name, Map expParams)
        {
            this.params = params;
            this.readyExpression = readyExpression;
            this.expression = expression;
            this.name = name;
            this.expParams = expParams;
        }
    }
    
    /**
     * A filter's name and expression, and their stored CONF text of the form
     * <name>...</name><expression>...</expression>.
     */
    private static class FilterProperties implements Serializable
    {
        private String expression;
        private String name;

        public FilterProperties(String name, String expression)
        {
            this.name = name;
            this.expression = expression;
        }

        /**
         * Pulls out the text between the name tags and between the expression tags. DOTALL lets an
         * expression span lines. Anything other than exactly two matches raises
         * IllegalArgumentException, and the first match is taken as the name, so the name tag must
         * come first, as toString writes it.
         */
        public static FilterProperties buildFromConfig(String s)
        {
            List itens = RegexUtils.matcher("(?<=<name>).+(?=</name>)|(?<=<expression>).+(?=</expression>)",
                    s,
                    Pattern.DOTALL);
            if (itens.size() != 2)
            {
                throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E01048",
                									   new IllegalArgumentException("Expressão de filtro inválida: " + s));
            }

            FilterProperties fp = new FilterProperties((String)itens.get(0),
                                                       (String)itens.get(1));
            return fp;
        }

        /**
         * Fills the fixed template by replacing ${name} and ${exp}. The name is replaced first, so
         * a name containing "${exp}" would also receive the expression.
         */
        public String toString()
        {
            StringBuffer buf = new StringBuffer("<name>${name}</name>" +
                                                "<expression>${exp}</expression>");

            StringUtils.replaceString("${name}", this.name, buf, true);
            StringUtils.replaceString("${exp}", this.expression, buf, true);
            return buf.toString();
        }
    }

}
