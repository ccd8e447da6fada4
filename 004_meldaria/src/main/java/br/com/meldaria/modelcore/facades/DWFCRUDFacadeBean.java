/*
 * Implements a session bean facade for generic create, read, update and delete work on entities.
 * Dictionary entities such as dd.Campo, dd.Tabela and dd.Instancia go through coreEntityFacade,
 * and screen entities go through dwfEntityFacade; the facade also runs the DDL that creates and
 * alters "adicional" tables. A typical public method opens a JapeSession, calls setupContext so
 * the properties from setTXProperty reach JapeSessionContext, does its work, and closes the
 * session in finally; write paths send failures to throwMGEModelExceptionRollingBack. Form writes
 * build a DWFDescriptor from screen values, check authorization, run the control's scripted events
 * around the write, and mirror the change into DWFDataSet. The container's transaction callbacks
 * clear txProperties on commit and run deferred cleanup tasks queued during the transaction.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.bsh.BSHScriptlet;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.BSHScriptedMethod;
import br.com.meldaria.jape.dao.DBColumnMetadata;
import br.com.meldaria.jape.dao.DataSourceDescriptor;
import br.com.meldaria.jape.dao.DefaultScriptEvaluer;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityField;
import br.com.meldaria.jape.metadata.EntityKey;
import br.com.meldaria.jape.metadata.EntityKeyMember;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.jape.sql.EasySQL;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.util.PersistenceTierMessages;
import br.com.meldaria.jape.util.RowSet;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.ValorCampoTela;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.AuthorizationException;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.data.vo.AtributoCampoVO;
import br.com.meldaria.modelcore.data.vo.CampoTelaVO;
import br.com.meldaria.modelcore.data.vo.CampoVO;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.data.vo.InstanciaVO;
import br.com.meldaria.modelcore.data.vo.OpcaoCampoVO;
import br.com.meldaria.modelcore.data.vo.PropriedadeControleVO;
import br.com.meldaria.modelcore.data.vo.TabelaVO;
import br.com.meldaria.modelcore.data.vo.TelaVO;
import br.com.meldaria.modelcore.dwfdata.EntityLoadingUtils;
import br.com.meldaria.modelcore.metadata.DataDictionaryCache;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.AbstractMGEFacade;
import br.com.meldaria.modelcore.util.CRUDRow;
import br.com.meldaria.modelcore.util.ControleUtils;
import br.com.meldaria.modelcore.util.DWFDataSet;
import br.com.meldaria.modelcore.util.DWFInstanciaUtil;
import br.com.meldaria.modelcore.util.DWFVirtualDatasource;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.FieldConfigManager;
import br.com.meldaria.modelcore.util.FieldType;
import br.com.meldaria.modelcore.util.InstancePathNode;
import br.com.meldaria.modelcore.util.InstancePathNodeBuilder;
import br.com.meldaria.modelcore.util.InstanciaInfo;
import br.com.meldaria.modelcore.util.ModelSessionManager;
import br.com.meldaria.modelcore.util.ProdutoUtils;
import br.com.meldaria.modelcore.util.ServiceResult;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.Pair;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.ejb.SessionSynchronization;

import org.jdom.CDATA;
import org.jdom.Element;

/**
 * CRUD generico 
 */
public abstract class DWFCRUDFacadeBean extends AbstractMGEFacade implements SessionBean, SessionSynchronization {

	/**
	 * Chooses what doSaveEntity returns. READ_VO_AFTER_SAVE gives the saved value object; any
	 * other value, as READ_PK_AFTER_SAVE passed by saveEntityBatch, gives the entity's primary
	 * key.
	 */
	private final static int READ_VO_AFTER_SAVE = 0;
	private final static int READ_PK_AFTER_SAVE = 1;
	
    /**
     * Runnables queued while a transaction runs. afterCompletion runs them whether the transaction
     * committed or not, then empties the list. incluirTabelaAdicional queues a TableDropper here
     * when its CREATE TABLE succeeded but a later step failed.
     */
    private  Collection afterCompleteTasks = new ArrayList();

    /**
     * Name/value pairs stored by setTXProperty and copied into JapeSessionContext by every
     * setupContext call. Cleared only when a transaction commits, so after a rollback they carry
     * into the next call. Created in ejbCreate, so it is null before that.
     */
    private  Map txProperties;
	
	public void afterBegin() throws EJBException, RemoteException {
	}

	public void afterCompletion(boolean txCommited) throws EJBException, RemoteException {
		if(txCommited) txProperties.clear();
		
		// Each task runs once. The list is cleared after the loop, so tasks queued in one
		// transaction never run again in the next.
		Iterator ite = afterCompleteTasks.iterator();
		while (ite.hasNext()) {
			Runnable task = (Runnable) ite.next();
			task.run();
		}		
		afterCompleteTasks.clear();
	}	

	/**
	 * Updates the dictionary entry of one field of an additional table. The map keys are
	 * nomeTabela (upper-cased here), nomeCampo (matched as given), descricao, opcoes and
	 * atributos. Only the description is changed on dd.Campo; no DDL runs, so the column type
	 * stays as it is. Options and attributes are rebuilt from the supplied collections, so a null
	 * opcoes or atributos leaves the field with none.
	 */
	public DynamicVO alterarCampoTabelaAdicional(Map data) throws MGEModelException {
		JapeSession.SessionHandle hndSession = null;
		try {
			hndSession = JapeSession.open();
			setupContext();
			
			String nomeCampo = (String) data.get("nomeCampo");
			String nomeTabela = ((String) data.get("nomeTabela")).toUpperCase();

			Collection campo = coreEntityFacade.findByDynamicFinder(new FinderWrapper("dd.Campo", "this.nomeTabela = ? and this.nome = ?", new Object[] { nomeTabela, nomeCampo }));
			if (campo.isEmpty()) {
				// An unknown table and field pair fails with a registered error instead of
				// returning null.
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E04742", new MGEModelException("Campo '" + nomeTabela+ "." + nomeCampo + "' não encontrado."));
			}
			
			PersistentLocalEntity entity = (PersistentLocalEntity) campo.iterator().next();
			CampoVO camVO = (CampoVO) entity.getValueObject();
			camVO.setDescricao((String) data.get("descricao"));
			entity.setValueObject(camVO);
			
			// Options are replaced wholesale: every dd.OpcaoCampo row of this field number is
			// deleted first, then the supplied ones are recreated. The attributes below follow the
			// same pattern.
			FinderWrapper finderOpcoes = new FinderWrapper("dd.OpcaoCampo", "this.numeroCampo = ?", new Object[] { camVO.getNumero() });
			coreEntityFacade.removeByCriteria(finderOpcoes);
			Collection opcoes = (Collection) data.get("opcoes");
			if (opcoes != null) {
				incluirOpcoesCampoTabelaAdicional(camVO.getNumero(), opcoes);
			}

			FinderWrapper finderAtributos = new FinderWrapper("dd.AtributoCampo", "this.numeroCampo = ?", new Object[] { camVO.getNumero() });
			coreEntityFacade.removeByCriteria(finderAtributos);
			Collection atributos = (Collection) data.get("atributos");
			if (atributos != null) {
				incluirAtributosCampoTabelaAdicional(camVO.getNumero(), atributos);
			}
			return (DynamicVO) entity.getValueObject();
		} catch (Exception e) {
			throwMGEModelExceptionRollingBack(e);
			return null;
		} finally {
			JapeSession.close(hndSession);
		}
	}

	/**
	 * Changes only the description of the dd.Tabela row keyed by the upper-cased nome. It then
	 * returns that row's value object with an extra transient QTDREG property holding the row
	 * count of the physical table.
	 */
	public DynamicVO alterarTabelaAdicional(Map data) throws MGEModelException {
		JapeSession.SessionHandle hndSession = null;
		JdbcWrapper jdbc = null;
		try {
			hndSession = JapeSession.open();
			setupContext();
			
			String nomeTabela = ((String) data.get("nome")).toUpperCase();
			String descrTabela = (String) data.get("descricao");

			PersistentLocalEntity entity = coreEntityFacade.findEntityByPrimaryKey("dd.Tabela", nomeTabela);
			TabelaVO vo = (TabelaVO) entity.getValueObject();
			vo.setDescricao(descrTabela);
			entity.setValueObject(vo);
			
			// Read back after setValueObject so the returned object is what the entity now holds.
			vo = (TabelaVO) entity.getValueObject();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			Statement stmt = jdbc.getConnection().createStatement();
			((DynamicVO) vo).setAceptTransientProperties(true);
			((DynamicVO) vo).setProperty("QTDREG", BigDecimalUtil.ZERO_VALUE);
			// QTDREG was set to zero first, so the property exists even if the count query yields
			// no row.
			ResultSet rset = stmt.executeQuery("SELECT COUNT(1) FROM " + vo.getNome());
			if(rset.next()) {
				((DynamicVO) vo).setProperty("QTDREG", rset.getBigDecimal(1));
			}
			return (DynamicVO) vo;
		} catch(Exception e) {
			throwMGEModelExceptionRollingBack(e);
			return null;
		} finally {
			JapeSession.close(hndSession);
			if(jdbc != null) jdbc.closeSession();
		}
	}

	public void beforeCompletion() throws EJBException, RemoteException {
	}

	/**
	 * Answers only whether the key holds as many values as the entity's key has members. It does
	 * not check the value types or whether a row exists. The entity comes from getNomeEntidade, so
	 * a child instance is checked against its parent's key. Example: a two-member key with a
	 * one-value EntityPrimaryKey gives false.
	 */
	public boolean canLoadEntity(BigDecimal numInst, EntityPrimaryKey key) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			setupContext();
			
			InstanciaVO instVO = (InstanciaVO) coreEntityFacade.findEntityByPrimaryKey("dd.Instancia", new Object[] { numInst }).getValueObject();
			
			EntityDAO dao = (EntityDAO) dwfEntityFacade.getDAOInstance(getNomeEntidade(instVO));
			Collection c = dao.getEntity().getEntityKey().getMembers();
			return key.getValues().length == c.size();
		} catch(Exception e) {
			MGEModelException.throwMe(e);
			return false;
		} finally {
			JapeSession.close(hnd);
		}
	}

    /**
     * Cria uma nova instancia
     * 
     * @param valores lista de objetos br.com.meldaria.modelcore.ValorCampoTela que conterão os valores do form
     * 
     * @param dependencias mapa adicional de valores para os atributos que não são representados na tela
     * 
     * @param idTela id do controle pai (tela) referente ao formulario 
     * 
     * @return vo da nova entidae instanciada 
     * 
     */
    public EntityVO createEntity(Collection valores, Map dependencias, BigDecimal idTela) throws MGEModelException {
        // Delegates with a null previous key, so the DuplicarRegistro session property is null for
        // a plain insert. The four-argument overload opens its own session nested in this one.
        JapeSession.SessionHandle hnd = null;
    	try {
    		hnd = JapeSession.open();
    		return createEntity(valores, dependencias, idTela, null);
    	} finally {
    		JapeSession.close(hnd);
    	}
    }

	/**
	 * oldEntityPrimaryKey is put into the JapeSession under the DuplicarRegistro key before
	 * createDWF runs, so code running during the insert can read it. It is null when the insert is
	 * not a duplication.
	 */
	public EntityVO createEntity(Collection valores, Map dependencias, BigDecimal idTela, EntityPrimaryKey oldEntityPrimaryKey) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			setupContext();
			
			JapeSession.putProperty("DWFCRUDFacade.DuplicarRegistro.oldEntityPrimaryKey", oldEntityPrimaryKey);
			
			DWFDescriptor des = buildDWFDescriptor(valores, dependencias, idTela);
			return createDWF(des);
		} catch(Exception e) {
			throwMGEModelExceptionRollingBack(e);
			return null;
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Indica se a tabela 'tabelaExtensao' tem uma instancia que é extensão da instancia 'instanciaPrincipal'
	 * 
	 * @return 'true' se 'tabelaExtensao' for extensão de 'instanciaPrincipal'; 'false' caso contrario. 
	 */
	public boolean ehInstanciaExtensao(String instanciaPrincipal, String tabelaExtensao) throws MGEModelException {
		// Joins TDDINS to itself. INS is the instance row for table tabelaExtensao, and INS2 is
		// the instance that INS.NUINSTANCIAEXT points to. Any row whose INS2 is named
		// instanciaPrincipal gives true. Both names are compared exactly as passed, with no
		// upper-casing.
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			StringBuffer buf = new StringBuffer();
			buf.append(" SELECT 1 FROM");
			buf.append(" TDDINS INS");
			buf.append(" INNER JOIN TDDINS INS2 ON (INS2.NUINSTANCIA = INS.NUINSTANCIAEXT)");
			buf.append(" WHERE");
			buf.append(" INS.NOMETAB = ? AND");
			buf.append(" INS2.NOMEINSTANCIA = ?");
			PreparedStatement pstm = jdbc.getPreparedStatement(buf.toString());
			pstm.setString(1, tabelaExtensao);
			pstm.setString(2, instanciaPrincipal);
			ResultSet rs = pstm.executeQuery();
			return rs.next();
		} catch(Exception e) {
			MGEModelException.throwMe(e);
			return false;
		} finally {
			JapeSession.close(hnd);
			if(jdbc != null) jdbc.closeSession();
		}
	}

	/**
	 * initialize receives the caller's authentication. txProperties must be created here because
	 * setupContext and setTXProperty dereference it on every call.
	 */
	public void ejbCreate(AuthenticationInfo authInfo) throws CreateException {
		initialize(authInfo);
		txProperties = new HashMap();
	}	

	public void ejbRemove() throws EJBException, RemoteException {
	}

	/**
	 * Deletes a field of an additional table in this order: its dd.Campo row, then the physical
	 * column if the database metadata still lists it, then a fresh registration of the INS_<table>
	 * instance so its cached definition drops the field. Both names are upper-cased first. If no
	 * dd.Campo row matches, nothing is done, not even a column drop.
	 */
	public void excluirCampoTabelaAdicional(String nomeTabela, String nomeCampo) throws MGEModelException {
		JapeSession.SessionHandle hndSession = null;
		JdbcWrapper jdbc = null;
		try {
			hndSession = JapeSession.open();
			setupContext();
			
			nomeTabela = nomeTabela.toUpperCase();
			nomeCampo = nomeCampo.toUpperCase();

			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			Connection c = jdbc.getConnection();

			FinderWrapper camposFinder = new FinderWrapper("dd.Campo", "this.nomeTabela = ? and this.nome = ?", new Object[] { nomeTabela, nomeCampo });
			Collection campos = coreEntityFacade.findByDynamicFinder(camposFinder);
			if (!campos.isEmpty()) {
				PersistentLocalEntity entity = (PersistentLocalEntity) campos.iterator().next();
				entity.remove();
				if (campoExisteEmTabela(nomeCampo, nomeTabela, c)) {
					Statement stm = c.createStatement();
					// Identifiers pass through quoteIdentifier, so they keep the upper-case form
					// produced above.
					stm.executeUpdate("ALTER TABLE " + quoteIdentifier(c, nomeTabela) + " DROP COLUMN " + quoteIdentifier(c, nomeCampo));
				}

				// Follows the INS_ prefix that incluirTabelaAdicional gives to an additional
				// table's instance. The entity is unregistered and then registered again through
				// DWFInstanciaUtil.
				String nomeInstancia = "INS_" + nomeTabela;
				dwfEntityFacade.unregistryEntity(nomeInstancia);
				DWFInstanciaUtil.registrarInstancia(nomeInstancia);
			}
		} catch(Throwable e) {
			throwMGEModelExceptionRollingBack(e);
		} finally {
			JapeSession.close(hndSession);
			if(jdbc != null) jdbc.closeSession();
		}
	}

	/**
	 * Deletes the rows of an additional table that match every entry of campos plus IDLINHA.
	 * IDLINHA is removed from the map first, so it appears once and last, and the caller's map
	 * loses that key. Example: {CODIGO=5, IDLINHA=2} builds "this.CODIGO = ?  AND  this.IDLINHA =
	 * ?" with parameters [5, 2]. An empty map leaves just the IDLINHA condition.
	 */
	public void excluirLinhaTabelaAdicional(Map campos, String nomeInstancia) throws MGEModelException {
		JapeSession.SessionHandle hndSession = null;
		try {
			hndSession = JapeSession.open();
			setupContext();
			
			Object idLinha = campos.remove("IDLINHA");
			
			Collection param = new ArrayList();
			StringBuffer whereBuf = new StringBuffer();
			Iterator iter = campos.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				// Map keys are put into the criteria text as given; only the values are bound as
				// parameters.
				whereBuf.append("this.").append(entry.getKey());
				whereBuf.append(" = ? ");
				whereBuf.append(" AND ");
				param.add(entry.getValue());
			}
			whereBuf.append(" this.IDLINHA = ?");
			param.add(idLinha);
			dwfEntityFacade.removeByCriteria(new FinderWrapper(nomeInstancia, whereBuf.toString(), param.toArray()));
		} catch (Exception e) {
			throwMGEModelExceptionRollingBack(e);
		} finally {
			JapeSession.close(hndSession);
		}
	}

	/**
	 * Removes an additional table in this order: its dd.Campo rows, the dd.Tabela row, the
	 * INS_<table> dd.Instancia row, the physical table, and finally the cached entity
	 * registration. Each dictionary step skips silently when nothing matches, so the method also
	 * clears what is left of a partly created table.
	 */
	public void excluirTabelaAdicional(String nomeTabela) throws MGEModelException {
		JapeSession.SessionHandle hndSession = null;
		JdbcWrapper jdbc = null;
		try {
			nomeTabela = nomeTabela.toUpperCase();
			hndSession = JapeSession.open();
			setupContext();
			
			String nomeInstancia = "INS_" + nomeTabela;

			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Connection c = jdbc.getConnection();

			FinderWrapper camposFinder = new FinderWrapper("dd.Campo", "this.nomeTabela = ?", new Object[] { nomeTabela });
			coreEntityFacade.removeByCriteria(camposFinder);

			Collection tabela = coreEntityFacade.findByDynamicFinder(new FinderWrapper("dd.Tabela", "this.nome = ?", new Object[] { nomeTabela }));
			if (!tabela.isEmpty()) {
				((PersistentLocalEntity) tabela.iterator().next()).remove();
			}

			Collection instancia = coreEntityFacade.findByDynamicFinder(new FinderWrapper("dd.Instancia", "this.nome = ?", new Object[] { nomeInstancia }));
			if (!instancia.isEmpty()) {
				((PersistentLocalEntity) instancia.iterator().next()).remove();
			}

			DatabaseMetaData dbmd = c.getMetaData();
			// A null column pattern lists every column of the table in the schema named by
			// getUserName. Any row at all means the table exists there.
			ResultSet rset = dbmd.getColumns(null, dbmd.getUserName(), nomeTabela, null);
			if (rset.next()) {
				Statement stm = c.createStatement();
				stm.executeUpdate("DROP TABLE " + quoteIdentifier(c, nomeTabela));
			}
			dwfEntityFacade.unregistryEntity(nomeInstancia);
		} catch(Throwable e) {
			throwMGEModelExceptionRollingBack(e);
		} finally {
			JapeSession.close(hndSession);
			if(jdbc != null) jdbc.closeSession();
		}
	}	
	
    /**
     * Looks up the DAO without opening a JapeSession or calling setupContext; any failure is
     * passed to MGEModelException.throwMe.
     */
    public EntityDAO getEntityDAO(String nomeInstancia) throws MGEModelException {
		EntityDAO dao = null;
		try {
			dao = (EntityDAO) dwfEntityFacade.getDAOInstance(nomeInstancia);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
		return dao;
	}

	/**
	 * Returns the non-null values of the column bound to a 'CP' control, read straight from that
	 * instance's table. The control property distinctData set to true adds DISTINCT. Numeric
	 * fields come back as BigDecimal; other types come back as whatever getObject returns. A
	 * control of another type, or one with no bound field, raises IllegalArgumentException.
	 */
	public Collection getFieldData(BigDecimal idControle) throws PersistenceException {
		Collection result;
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			
			result = new ArrayList();
			ControleTelaVO conVO = (ControleTelaVO) coreEntityFacade.findEntityByPrimaryKey("dd.ControleTela", new Object[] { idControle }).getValueObject();
			if(!"CP".equals(conVO.getTipo())) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04743", new IllegalArgumentException("Controle " + idControle + " não é do tipo 'Campo'."));
			}
			
			CampoTelaVO camTelVO = (CampoTelaVO) conVO.getSubControle();
			if(camTelVO == null) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04744", new IllegalArgumentException("Controle " + idControle + " não tem ligação com dados."));
			}
			
			InstanciaVO instVO = camTelVO.getInstancia();
			String entityName = getNomeEntidade(instVO);			
			
			PropriedadeControleVO propDistinctDataVO = conVO.getPropriedades("distinctData"); 
			// Example with column NOME on table TAB and distinctData set: "SELECT DISTINCT NOME
			// FROM TAB WHERE NOME IS NOT NULL". The names come from the dictionary and are not
			// quoted.
			StringBuffer sql = new StringBuffer("SELECT ");
			if(propDistinctDataVO != null && Boolean.valueOf(propDistinctDataVO.getValor())) {
				sql.append("DISTINCT ");
			}
			sql.append(camTelVO.getCampo().getNome());
			sql.append(" FROM ");
			sql.append(instVO.getNomeTabela());
			sql.append(" WHERE ").append(camTelVO.getCampo().getNome()).append(" IS NOT NULL");
			JdbcWrapper jdbc = null;
			try {
				// The wrapper is requested for this entity's name, unlike the no-argument
				// getJdbcWrapper used by most other methods here.
				jdbc = dwfEntityFacade.getJdbcWrapper(entityName);
				jdbc.openSession();
				
				PreparedStatement pstm = jdbc.getPreparedStatement(sql.toString());
				ResultSet rset = pstm.executeQuery();
				// tipo bruto 2 = numerico
				boolean isNumber = FieldType.getType(camTelVO.getCampo().getTipo()).getRawType() == 2;
				
				while(rset.next()) {
					if(isNumber) {
						result.add(rset.getBigDecimal(1));
					} else {
						result.add(rset.getObject(1));
					}
				}
			} finally {
				if(jdbc != null) jdbc.closeSession();
			}
		} catch(Exception e) {
			PersistenceException.throwMe(e);
			return null;
		} finally {
			JapeSession.close(hnd);
		}
		return result;
	}

	/**
	 * Returns the column metadata of one field, taken from the DAO's map of fields by name. A name
	 * not in that map raises IllegalArgumentException, which is handed to
	 * PersistenceException.throwMe like every other failure.
	 */
	public DBColumnMetadata getInfoCampo(String entityName, String fieldName) throws PersistenceException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			
			Map fieldsByName = DataDictionaryUtils.getDao(entityName, dwfEntityFacade).getSQLProvider().getAllFieldsByName();
			EntityPropertyDescriptor fieldDescriptor = (EntityPropertyDescriptor) fieldsByName.get(fieldName);
			if(fieldDescriptor == null) {
				throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E04745", new IllegalArgumentException("O campo '" + fieldName + "' não existe na entidade '" + entityName + "'."));
			}
			return fieldDescriptor.getColumnMetadata();
		} catch (Exception e) {
			PersistenceException.throwMe(e);
			return null;
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Builds and caches the info for one instance: its VO, each field's data type, the entity
	 * metadata and a presentation field. A cache hit returns the stored object at once. Dictionary
	 * changes are therefore not seen while the entry stays in DataDictionaryCache.
	 */
	public InstanciaInfo getInstanciaInfo(String nomeInstancia) throws PersistenceException {
		InstanciaInfo info;
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try { 
			hnd = JapeSession.open();
			
			info = null;
			if (DataDictionaryCache.getSingleton().existsInstanciaInfoOnCache(nomeInstancia)) {
				info = (InstanciaInfo) DataDictionaryCache.getSingleton().getInstanciaInfoFromCache(nomeInstancia);
			} else {
				InstanciaVO instVO = ControleUtils.getInstanciaPorNome(nomeInstancia);
				if (instVO == null) {
					throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E04746", new PersistenceException("Instancia não econtrada: " + nomeInstancia));	
				}	
				info = new InstanciaInfo();
				info.setInstanciaVO(instVO);
	
				String daoName = ControleUtils.getNomeEntidade(instVO);
				// This local variable shadows the dwfEntityFacade field and comes from
				// EntityFacadeFactory.
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				EntityDAO localDAO = dwfEntityFacade.getDAOInstance(daoName);
				Map fields = localDAO.getSQLProvider().getAllFieldsByName();
				
				Iterator ite = fields.entrySet().iterator();
				while (ite.hasNext()) {
					Map.Entry entry = (Map.Entry) ite.next();
					String fieldName = (String) entry.getKey();
					EntityPropertyDescriptor epd = (EntityPropertyDescriptor) entry.getValue();
					info.addFieldDataType(fieldName, epd.getField().getType());
				}
	
				jdbc = dwfEntityFacade.getJdbcWrapper();
				jdbc.openSession();
				// Presentation field choice, in order. First, the field named by
				// EntityLoadingUtils.getPresentatioFieldFromParam for this table. Otherwise, for
				// an instance with adicional = 'S', any field flagged apresentacao = 'S'.
				// Otherwise, a flagged field that is not itself adicional. Only the first match is
				// used.
				String nomeCampoApresentacao = EntityLoadingUtils.getPresentatioFieldFromParam(jdbc.getConnection(), instVO.getNomeTabela());			
				Collection c = null;
				if(StringUtils.getEmptyAsNull(nomeCampoApresentacao) != null) {
					c = coreEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("dd.Campo", "this.nomeTabela = ? and this.nome = ?", new Object[] { instVO.getNomeTabela(), nomeCampoApresentacao }));
				} else if ("S".equals(instVO.getAdicional())) {
					c = coreEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("dd.Campo", "this.nomeTabela = ? and this.apresentacao = 'S'", new Object[] { instVO.getNomeTabela() }));
				} else {
					c = coreEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("dd.Campo",	"this.nomeTabela = ? and this.apresentacao = 'S' and (this.adicional = 'N' or this.adicional IS NULL)", new Object[] { instVO.getNomeTabela() }));
				}
				
				// When the instance has no presentation field of its own, the first merge-to-find
				// reference whose linked table has a flagged field supplies one. That CampoVO gets
				// a transient instanciaVO property so buildEntityXMLElement can read the value
				// through the linked instance. If no reference qualifies, campoApresentacao stays
				// unset.
				if (c.isEmpty()) {
					Map references = localDAO.getEntity().getEntityReferences();
					ite = references.entrySet().iterator();
					while (ite.hasNext()) {
						EntityReference r = (EntityReference) ((Map.Entry) ite.next()).getValue();
						boolean mergeToFind = "true".equals(r.getParameter("merge-to-find"));
						if (mergeToFind) {
							InstanciaVO instLigacaoVO = ControleUtils.getInstanciaPorNome(r.getName());
							Collection apresentacaoLigacao = coreEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("dd.Campo", "this.nomeTabela = ? and this.apresentacao = 'S'", new Object[] { instLigacaoVO.getNomeTabela() }));						
							if(!apresentacaoLigacao.isEmpty()) {
								CampoVO campoVO = (CampoVO) apresentacaoLigacao.iterator().next();
								((DynamicVO) campoVO).setAceptTransientProperties(true);
								((DynamicVO) campoVO).setProperty("instanciaVO", instLigacaoVO);						
								info.setCampoApresentacao(campoVO);
								break;
							}
						}
					}
				} else {
					info.setCampoApresentacao((CampoVO) c.iterator().next());
				}
				info.setEntityMetaData(localDAO.getEntity());
				DataDictionaryCache.getSingleton().addInstanciaInfoToCache(nomeInstancia, info);
			}
		} catch(Exception e) {
			PersistenceException.throwMe(e);
			return null;
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
		return info;
	}

	/**
	 * Returns the dictionary CampoVO of each key member of the instance's entity, in key-member
	 * order. Fields are looked up on the table of the first dd.Instancia row with this name. One
	 * FinderWrapper on entity 'Campo' is reused by resetting its arguments for each member. A
	 * member with no dictionary row raises IllegalStateException.
	 */
	public Collection getPkFields(String nomeInstancia) throws PersistenceException {
		Collection fields = null;
		JapeSession.SessionHandle hnd = null;
		try {
			  hnd = JapeSession.open();
			  
			  EntityDAO parentDAO = DataDictionaryUtils.getDao(nomeInstancia, dwfEntityFacade);
			  if(parentDAO == null) {
			  	  throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E04747", new IllegalStateException( "Erro interno: Não foi localizada DAO para a instância '" + nomeInstancia));
			  }
			  Collection instancia = coreEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("dd.Instancia", "this.nome = ?", new Object[] { nomeInstancia }));
			  InstanciaVO instaciaVO = (InstanciaVO) instancia.iterator().next();
			  String nomeTab = instaciaVO.getNomeTabela();
			  fields = new ArrayList();
			  FinderWrapper fieldFinder = new FinderWrapper("Campo", "this.NOMETAB = ? and this.NOMECAMPO = ?", (Object[]) null);
			  Iterator ite = parentDAO.getEntity().getEntityKey().getMembers().iterator();
			  while (ite.hasNext()) {
					EntityKeyMember keyMember = (EntityKeyMember) ite.next();
					fieldFinder.setFinderArguments(new Object[] { nomeTab, keyMember.getFieldName() });
					Collection campoVOCollection = dwfEntityFacade.findByDynamicFinderAsVO(fieldFinder);
					if (campoVOCollection.isEmpty()) {
						throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04748", new IllegalStateException("Erro interno: Campo '" + nomeTab + "->" + keyMember.getFieldName()+ "' não encontrado no dicionário de dados do sistema."));
					}
					fields.add((DynamicVO) campoVOCollection.iterator().next());
			 }
		 } catch (Exception e) {
		 	PersistenceException.throwMe(e);
		 	return null;
		 } finally {
		 	JapeSession.close(hnd);
		 }
		 return fields;
	}
	
	/**
	 * Delegates the price lookup to ProdutoUtils over the default JDBC wrapper.
	 */
	public BigDecimal getPrecoTabelaProduto(BigDecimal codProduto, BigDecimal codParceiro, BigDecimal codVendedor, BigDecimal codTipoVenda) throws PersistenceException {
		JdbcWrapper conn = null;
		JapeSession.SessionHandle hnd = null;		
		try {
			hnd = JapeSession.open();

			conn = dwfEntityFacade.getJdbcWrapper();
			ProdutoUtils pu = new ProdutoUtils(conn);
			return pu.getPrecoTabela(codProduto, codParceiro, codVendedor, codTipoVenda);
		} catch (Exception e) {
			PersistenceException.throwMe(e);
			return null;
		} finally {
			if(conn != null) conn.closeSession();
			JapeSession.close(hnd);
		}
	}

	/**
	 * Same as the two-argument form, with no row counts.
	 */
	public Collection getTabelasAdicionais(String nomeInstanciaExtensao) throws PersistenceException {
		return getTabelasAdicionais(nomeInstanciaExtensao, false);
	}

	/**
	 * Returns the dd.Tabela VOs of tables whose instance extends the instance named
	 * nomeInstanciaExtensao, through an EXISTS over TDDINS joined to itself. When
	 * retornarQtdRegistros is true, each VO gets a transient QTDREG row count. A count that fails
	 * is swallowed and leaves QTDREG at zero, so one unreadable table does not fail the list. An
	 * empty result skips the connection entirely.
	 */
	public Collection getTabelasAdicionais(String nomeInstanciaExtensao, boolean retornarQtdRegistros) throws PersistenceException {
		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			FinderWrapper finder = new FinderWrapper("dd.Tabela", "EXISTS(SELECT 1 FROM TDDINS INS INNER JOIN TDDINS INS_EXT ON (INS.NUINSTANCIAEXT = INS_EXT.NUINSTANCIA) WHERE INS.NOMETAB = this.nome AND INS_EXT.NOMEINSTANCIA = ?)", new Object[] {nomeInstanciaExtensao});
			Collection c = coreEntityFacade.findByDynamicFinderAsVO(finder);			

			if(!c.isEmpty() && retornarQtdRegistros) {
				jdbc = dwfEntityFacade.getJdbcWrapper();
				jdbc.openSession();
				Statement stmt = jdbc.getConnection().createStatement();
				
				Iterator ite = c.iterator();
				while(ite.hasNext()) {
					DynamicVO vo = (DynamicVO) ite.next();
					vo.setAceptTransientProperties(true);
					vo.setProperty("QTDREG", BigDecimalUtil.ZERO_VALUE);
					try {
						ResultSet rset = stmt.executeQuery("SELECT COUNT(1) FROM " + vo.getProperty("nome"));
						if(rset.next()) {
							vo.setProperty("QTDREG", rset.getBigDecimal(1));
						}
					} catch(Exception ignored) {}
				}

			}
			
			return c;
		} catch(Exception e) {
			PersistenceException.throwMe(e);
			return null;
		} finally {
			if(jdbc != null) jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}

	/**
	 * Retorna o proximo codigo para um no de uma estrutura de arvore: o maior codigo
	 * entre os registros com o mesmo pai do registro atual, mais um.
	 * 
	 * @param idTela - Numero do controle de tela do form
	 * @param nomeCampoPai - Nome do campo que aponta para o pai
	 * @param codigoAtual - Codigo do registro selecionado na arvore
	 */
	public BigDecimal getUltimoCodigoArvore(BigDecimal idTela, String nomeCampoPai, BigDecimal codigoAtual) throws PersistenceException {
		// Computes the next code for a new node under the same parent as codigoAtual. It reads the
		// parent value from the selected row, takes MAX of the first key member over the rows with
		// that parent, and adds one. Example: siblings with codes 10, 11 and 14 give 15.
		BigDecimal proximo = BigDecimalUtil.valueOf(0L);
		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			ControleTelaVO controleTelaVO = ControleUtils.getControleTelaVO(idTela);
			InstanciaVO instanciaVO = ControleUtils.getRootInstance(controleTelaVO);

			EntityDAO dao = ControleUtils.getMainDaoByForm(idTela);
			dao.getEntity().getEntityKey().getMembers();
			// The parent field must be a mapped field of the form's main DAO. Its name is also put
			// into the SQL text as given.
			if (dao.getSQLProvider().getAllFieldsByName().get(nomeCampoPai) == null) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04745", new IllegalArgumentException("O campo '" + nomeCampoPai + "' não existe na entidade '" + instanciaVO.getNome() + "'."));
			}
			// Only the first key member is used as the code column; on a composite key the other
			// members take no part.
			EntityKeyMember key = (EntityKeyMember) dao.getEntity().getEntityKey().getMembers().iterator().next();
			String campoInstancia = key.getFieldName();
			StringBuffer sql = new StringBuffer("SELECT");
			sql.append(" MAX(").append(campoInstancia).append(')');
			sql.append(" FROM ").append(instanciaVO.getNomeTabela());
			sql.append(" WHERE ");
			sql.append(nomeCampoPai).append(" = ?");
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			PreparedStatement pstm = jdbc.getPreparedStatement(sql.toString());
			
			// codigoAtual is used as the whole primary key of the selected row, and that row's
			// parent value must be a BigDecimal.
			DynamicVO voSelecionado = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(instanciaVO.getNome(), codigoAtual);
			BigDecimal codigoPai = (BigDecimal) voSelecionado.getProperty(nomeCampoPai);
			
			pstm.setBigDecimal(1, codigoPai);

			ResultSet rset = pstm.executeQuery();
			if(rset.next()) {
				proximo = rset.getBigDecimal(1);
			}
			
			proximo = proximo.add(BigDecimalUtil.valueOf(1L));
		} catch(Exception e) {
			PersistenceException.throwMe(e);
		} finally {
			if(jdbc != null) jdbc.closeSession();
			JapeSession.close(hnd);
		}
		
		return proximo;
	}
	
	/**
	 * Returns the virtual datasource handle of a screen control. A control not set up as virtual
	 * is rejected with PersistenceException instead of falling back to its table.
	 */
	public DWFVirtualDatasource.DWFVirtualDatasourceHandle getVirtualDatasourceHandle(BigDecimal idTela) throws PersistenceException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			ControleTelaVO conVO = ControleUtils.getControleTelaVO(idTela);
			if (!ControleUtils.isVirtual(conVO)) {
				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E04749", new PersistenceException("Erro interno: Tela " + idTela	+ " não está configurada para usar DSV."));
			}
			return ControleUtils.getDSVForControl(conVO, authInfo);
		} catch (Exception e) {
			PersistenceException.throwMe(e);
			return null;
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Opens the named virtual datasource for the current user's authentication ID.
	 */
	public DWFVirtualDatasource.DWFVirtualDatasourceHandle getVirtualDatasourceHandle(String nome) throws PersistenceException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			return DWFVirtualDatasource.getSingleton().open(nome, authInfo.getAuthenticationID().intValue());
		} catch (Exception e) {
			PersistenceException.throwMe(e);
			return null;
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Reads every row of the screen's virtual datasource. The handle lookup opens its own
	 * JapeSession nested in this one.
	 */
	public Collection getVirtualDatasourceRows(BigDecimal idTela) throws MGEModelException {
		JapeSession.SessionHandle hndSession = null;
		try {
			hndSession = JapeSession.open();
			DWFVirtualDatasource.DWFVirtualDatasourceHandle hnd = getVirtualDatasourceHandle(idTela);
			return DWFVirtualDatasource.getSingleton().getRows(hnd);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
			return null;
		} finally {
			JapeSession.close(hndSession);
		}
	}
	
	public Collection getVirtualDatasourceRows(String nome) throws PersistenceException {
		JapeSession.SessionHandle hndSession = null;
		try {
			hndSession = JapeSession.open();
			DWFVirtualDatasource.DWFVirtualDatasourceHandle hnd = getVirtualDatasourceHandle(nome);
			return DWFVirtualDatasource.getSingleton().getRows(hnd);
		} catch (Exception e) {
			PersistenceException.throwMe(e);
			return null;
		} finally {
			JapeSession.close(hndSession);
		}		
	}

	/**
	 * Insert-or-update for one additional-table row. The key is built from campos and the row is
	 * looked up; a FinderException simply means "insert". On update, the key fields are removed
	 * from the caller's map first so updateValueObject leaves the key untouched. On insert, a
	 * default VO is filled with every value and created.
	 */
	public DynamicVO incluirAlterarLinhaTabelaAdicional(Map campos, String nomeInstancia) throws MGEModelException {
		JapeSession.SessionHandle hndSession = null;
		try {
			hndSession = JapeSession.open();
			setupContext();
			
			boolean ehAletracao = false;
			EntityDAO dao = dwfEntityFacade.getDAOInstance(nomeInstancia);
			EntityPrimaryKey pk = dao.getPrimaryKeyFromMap(campos);
			PersistentLocalEntity entityProxy = null;
			try {
			   entityProxy = dwfEntityFacade.findEntityByPrimaryKey(nomeInstancia, pk);
			   ehAletracao = true;
			} catch(FinderException e) {}
			
			if(ehAletracao) {
				Collection pkMemb = dao.getEntity().getEntityKey().getMembers();
				Iterator iter = pkMemb.iterator();
				while(iter.hasNext()) {
					EntityKeyMember element = (EntityKeyMember) iter.next();
					campos.remove(element.getFieldName());
				}
				DynamicVO vo = (DynamicVO) entityProxy.getValueObject();
				ValueObjectManager.getSingleton().updateValueObject(vo, campos);
				entityProxy.setValueObject((EntityVO) vo);
			} else {
				DynamicVO dynamicVO = (DynamicVO) dao.getDefaultValueObjectInstance();
				ValueObjectManager.getSingleton().updateValueObject(dynamicVO, campos);
				entityProxy = dwfEntityFacade.createEntity(nomeInstancia, (EntityVO) dynamicVO);
			}
			return (DynamicVO) entityProxy.getValueObject();
		} catch (Exception e) {
			throwMGEModelExceptionRollingBack(e);
			return null;
		} finally {
			JapeSession.close(hndSession);
		}
	}

	/**
	 * Adds a column to an additional table and describes it in the dictionary, in this order.
	 * First it checks that the dd.Tabela row exists, that no dd.Campo row has the name, and that
	 * no physical column has it. Then it runs ALTER TABLE ADD with the type from
	 * getTipoColunaSGBD, creates dd.Campo and its options and attributes, and registers
	 * INS_<table> again.
	 */
	public DynamicVO incluirCampoTabelaAdicional(Map data) throws MGEModelException {
		JapeSession.SessionHandle hndSession = null;
		JdbcWrapper jdbc = null;
		String nomeTabela = null;
		String nomeCampo = null;
		boolean alterTableExecutado = false;
		
		try {
			hndSession = JapeSession.open();
			setupContext();
			
			nomeTabela = ((String) data.get("nomeTabela")).toUpperCase();
			String nomeInstancia = "INS_" + nomeTabela;			
			nomeCampo = ((String) data.get("nomeCampo")).toUpperCase();
			String tipoCampo = (String) data.get("tipo");
			String tipoApresentacao = (String) data.get("apresentacao");
			String descricao = (String) data.get("descricao");
			
			try {
				// Called only for its FinderException, which is turned into a readable "table does
				// not exist" error.
				coreEntityFacade.findEntityByPrimaryKey("dd.Tabela", nomeTabela);
			} catch(FinderException ignored) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E04750", new MGEModelException("Tabela '" + nomeTabela+ "' não existe."));
			}
			
			if (!coreEntityFacade.findByDynamicFinder(new FinderWrapper("dd.Campo", "this.nomeTabela = ? and this.nome = ?", new Object[] { nomeTabela, nomeCampo })).isEmpty()) {
				throw (MGEModelException)SKError.registry(TSLevel.ERROR, "CORE_E04751",  new MGEModelException("Já existe um campo com o nome '" + nomeCampo + "' nos metadados da tabela '" + nomeTabela + "'."));
			}
			
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			Connection c = jdbc.getConnection();			

			if (campoExisteEmTabela(nomeCampo, nomeTabela, c)) {
				throw (MGEModelException)SKError.registry(TSLevel.ERROR, "CORE_E04752", new MGEModelException("Já existe um campo com o nome '" + nomeCampo + "' no banco de dados."));
			} 

			StringBuffer sqlBuf = new StringBuffer();
			String tipoSgdb = getTipoColunaSGBD(tipoCampo, tipoApresentacao);
			sqlBuf.append("ALTER TABLE ").append(quoteIdentifier(c, nomeTabela)).append(" ADD ").append(quoteIdentifier(c, nomeCampo)).append(" ").append(tipoSgdb);
			Statement stm = c.createStatement();
			stm.executeUpdate(sqlBuf.toString());
			// Set right after the ALTER succeeds, so the catch block knows the column exists and
			// must be dropped if any dictionary step below fails.
			alterTableExecutado = true;

			CampoVO camVO = (CampoVO) ValueObjectManager.getSingleton().getValueObjectProxy(CampoVO.class);
			camVO.setNome(nomeCampo);
			camVO.setNomeTabela(nomeTabela);
			camVO.setDescricao(descricao);
			camVO.setTipo(tipoCampo);
			camVO.setTipoApresentacao(tipoApresentacao);
			PersistentLocalEntity entity = coreEntityFacade.createEntity("dd.Campo", camVO);
			camVO = (CampoVO) entity.getValueObject();
			if (data.containsKey("opcoes")) {
				incluirOpcoesCampoTabelaAdicional(camVO.getNumero(), (Collection) data.get("opcoes"));
			}
			if (data.containsKey("atributos")) {
				incluirAtributosCampoTabelaAdicional(camVO.getNumero(), (Collection) data.get("atributos"));
			}
			dwfEntityFacade.unregistryEntity(nomeInstancia);
			DWFInstanciaUtil.registrarInstancia(nomeInstancia);
			
			return (DynamicVO) entity.getValueObject();
		} catch(Throwable e) {
			// Drops the new column so it does not outlive the failed dictionary changes. Errors
			// from the drop itself are swallowed so that the original failure is the one reported.
			try {
				if(alterTableExecutado) {
					Connection  c = jdbc.getConnection();			
					Statement stm = c.createStatement();
					stm.executeUpdate("ALTER TABLE " + quoteIdentifier(c, nomeTabela) + " DROP COLUMN " + quoteIdentifier(c, nomeCampo));
				}
			} catch(Throwable ignored) {}
			throwMGEModelExceptionRollingBack(e);
			return null;
		} finally {
			JapeSession.close(hndSession);
			if(jdbc != null) jdbc.closeSession();
		}
	}

	/**
	 * Creates an additional table from data. The keys are nome, instanciaext (the instance it
	 * extends), descricao and campos, a collection of maps with nome, tipo, apresentacao, chave,
	 * descricao, sistema, ordem and opcoes. Validation comes first: no physical table, no
	 * dd.Tabela row and no INS_<nome> instance may already use the name; the extension instance
	 * must exist; there must be at least one field and at least one key field. Then it runs CREATE
	 * TABLE, writes dd.Tabela, each dd.Campo with its options and the dd.Instancia, and registers
	 * the instance.
	 */
	public DynamicVO incluirTabelaAdicional(Map data) throws MGEModelException {
		JapeSession.SessionHandle hndSession = null;
		JdbcWrapper jdbc = null;
		boolean createTableExecutado = false;
		String nomeTabela = null;
        try {
            hndSession = JapeSession.open();
            setupContext();

            nomeTabela = ((String) data.get("nome")).toUpperCase();
            String nomeInstancia = "INS_" + nomeTabela;
            String nomeInstanciaExtensao = (String) data.get("instanciaext");
            String descrTabela = (String) data.get("descricao");

            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            Connection c = jdbc.getConnection();
            DatabaseMetaData dbmd = c.getMetaData();
            // Any column row for this name in the user's schema means a table of that name already
            // exists.
            ResultSet rset = dbmd.getColumns(null, dbmd.getUserName(), nomeTabela, null);
            if (rset.next()) {
                throw (MGEModelException) SKError.registry(TSLevel.ERROR,
                        "CORE_E04753",
                        new MGEModelException("Já existe uma tabela com o nome '" + nomeTabela
                                + "' no banco de dados."));
            }

            // Reversed lookup: finding the dd.Tabela row is the error, and FinderException is the
            // expected path. The MGEModelException thrown inside the try is not a FinderException,
            // so it leaves the method.
            try {
                coreEntityFacade.findEntityByPrimaryKey("dd.Tabela", nomeTabela);
                throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E04754",
                        new MGEModelException(
                                "Já existe uma tabela com o nome '" + nomeTabela
                                        + "' na definição de metadados."));
            } catch(FinderException ignored) {
            }

            FinderWrapper finder = new FinderWrapper("dd.Instancia", "this.nome = ?",new Object[] { nomeInstancia });
            if (!coreEntityFacade.findByDynamicFinder(finder).isEmpty()) {
                throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E04755",
                        new MGEModelException(
                                "Já existe uma instancia o nome '" + nomeInstancia
                                        + "' na definição de metadados."));
            }

            // The same finder is reused to look up the extension instance by name.
            finder.setFinderArguments(new Object[] { nomeInstanciaExtensao });
            Collection instExtensao = coreEntityFacade.findByDynamicFinderAsVO(finder);
            if (instExtensao.isEmpty()) {
                throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E04756",
                        new MGEModelException("Instancia de extensão '"
                                + nomeInstanciaExtensao + "' não existe na definição de metadados."));
            }

            InstanciaVO instExtVO = (InstanciaVO) instExtensao.iterator().next();
            Collection campos = (Collection) data.get("campos");
            if (campos == null || campos.isEmpty()) {
                throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E04757",
                        new MGEModelException(
                                "Erro interno: Nenhum campo foi informado para a criação da tabela adicional."));
            }

            StringBuffer createSQLBuf = new StringBuffer();
            createSQLBuf.append("CREATE TABLE ").append(quoteIdentifier(c, nomeTabela)).append(" (");
            Collection pks = new ArrayList();
            Collection camposVO = new ArrayList();
            Map opcoesPorCampo = new HashMap();
            Iterator ite = campos.iterator();
			while (ite.hasNext()) {
				Map campo = (Map) ite.next();
				String nomeCampo = ((String) campo.get("nome")).toUpperCase();
				String tipo = (String) campo.get("tipo");
				String apresentacao = (String) campo.get("apresentacao");
				// chave counts as key only when it is the string "true" in any letter case; null
				// or any other value means not a key.
				boolean ehChave = Boolean.valueOf((String) campo.get("chave")).booleanValue();
				// Options are kept by upper-cased field name and applied later, once each dd.Campo
				// row exists and has its number.
				opcoesPorCampo.put(nomeCampo, campo.get("opcoes"));

				String tipoSgdb = getTipoColunaSGBD(tipo, apresentacao);
				if (tipoSgdb == null) {
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E04758",
							new MGEModelException("Tipo dado ou tipo de apresentação inválidos: [" + tipo + "," + apresentacao + "]"));
				}
				createSQLBuf.append(quoteIdentifier(c, nomeCampo)).append(" ").append(tipoSgdb);
				if (ehChave) {
					createSQLBuf.append(" NOT NULL");
					pks.add(nomeCampo);
				}
				// Every column ends with a comma; the primary key clause that follows makes the
				// trailing comma valid SQL.
				createSQLBuf.append(",");

				CampoVO camVO = (CampoVO) ValueObjectManager.getSingleton().getValueObjectProxy(CampoVO.class);
				camVO.setNome(nomeCampo);
				camVO.setTipoApresentacao(apresentacao);
				camVO.setTipo(tipo);
				camVO.setNomeTabela(nomeTabela);
				camVO.setDescricao((String) campo.get("descricao"));
				camVO.setSistema((String) campo.get("sistema"));
				BigDecimal ordem = (BigDecimal) campo.get("ordem");
				if (ordem != null) camVO.setOrdem(ordem);
				camposVO.add(camVO);
			}
			if (pks.isEmpty()) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E04759",
						new MGEModelException("Erro interno: Nenhuma coluna foi definida como primary-key."));
			}
			createSQLBuf.append(" primary key(");
			Iterator ite1 = pks.iterator();
			while (ite1.hasNext()) {
				createSQLBuf.append(quoteIdentifier(c, (String) ite1.next()));
				if (ite1.hasNext()) {
					createSQLBuf.append(',');
				}
			}
			createSQLBuf.append("))");
			Statement stm = c.createStatement();
            stm.executeUpdate(createSQLBuf.toString());
			// From here on a failure leaves a physical table behind, so the catch block queues its
			// drop.
			createTableExecutado = true;

			TabelaVO tabVO = (TabelaVO) ValueObjectManager.getSingleton().getValueObjectProxy(TabelaVO.class);
			tabVO.setNome(nomeTabela);
			tabVO.setDescricao(descrTabela);
			tabVO.setTipoNumeracao("M");
			tabVO = (TabelaVO) coreEntityFacade.createEntity("dd.Tabela", tabVO).getValueObject();

			((DynamicVO) tabVO).setAceptTransientProperties(true);
			((DynamicVO) tabVO).setProperty("QTDREG", BigDecimalUtil.ZERO_VALUE);

			Iterator ite2 = camposVO.iterator();
			while (ite2.hasNext()) {
                CampoVO camVO = (CampoVO) ite2.next();
                PersistentLocalEntity campoEntity = coreEntityFacade.createEntity("dd.Campo", camVO);

                Collection opcoes = (Collection) opcoesPorCampo.get(camVO.getNome());
                if (opcoes != null && !opcoes.isEmpty()) {
                    // The new field's number is read as the first value of the created entity's
                    // primary key.
                    incluirOpcoesCampoTabelaAdicional((BigDecimal) ((EntityPrimaryKey)campoEntity.getPrimaryKey()).getValues()[0], opcoes);
                }
            }

			InstanciaVO instVO = (InstanciaVO) ValueObjectManager.getSingleton().getValueObjectProxy(InstanciaVO.class);
			instVO.setNome(nomeInstancia);
			instVO.setDescricao("Instância padrão para a tabela adicional '" + nomeTabela + "'.");
			instVO.setNomeTabela(nomeTabela);
			// Links the new instance to the instance it extends, by that instance's number.
			instVO.setNumeroExtensao(instExtVO.getNumero());
			coreEntityFacade.createEntity("dd.Instancia", instVO);

			DWFInstanciaUtil.registrarInstancia(nomeInstancia);
            return (DynamicVO) tabVO;
		} catch(Throwable e) {
			if(createTableExecutado) {
				// The drop does not run here: TableDropper runs from afterCompletion, once the
				// transaction has ended, in its own JDBC session.
				afterCompleteTasks.add(new TableDropper(nomeTabela));
			}
			throwMGEModelExceptionRollingBack(e);
			return null;
		} finally {
			JapeSession.close(hndSession);
			if(jdbc != null) jdbc.closeSession();
		}
	}

    /**
     * Resolves the instance by name and delegates to the InstanciaVO overload.
     */
    public EntityVO loadEntity(String nomeInstancia, Map pkValues) throws MGEModelException {
    	 InstanciaVO instVO = null;
    	 JapeSession.SessionHandle hnd = null;
    	 try {
    	 	hnd = JapeSession.open();
    	 	instVO = ControleUtils.getInstanciaPorNome(nomeInstancia);
    	 	return loadEntity(instVO, pkValues);
    	 } catch(Exception e) {
    	 	MGEModelException.throwMe(e);
    	 	return null;
    	 } finally {
    	 	JapeSession.close(hnd);
    	 }
    }
    
     /**
      * Resolves the instance by number in dd.Instancia and delegates to the InstanciaVO overload.
      */
     public EntityVO loadEntity(BigDecimal numInstRoot, Map pkValues) throws MGEModelException {
     	InstanciaVO instVO = null;
     	JapeSession.SessionHandle hnd = null;
    	 try {
    	 	hnd = JapeSession.open();    	 	
	        instVO = (InstanciaVO) coreEntityFacade.findEntityByPrimaryKey("dd.Instancia", new Object[] { numInstRoot }).getValueObject();
    	 	return loadEntity(instVO, pkValues);
    	 } catch(Exception e) {
    	 	MGEModelException.throwMe(e);
    	 	return null;
    	 } finally {
    	 	JapeSession.close(hnd);
    	 }
    }

    /**
     * Loads a row from a map of key values that may be partial. Each present member's value is
     * converted to the field's type. Missing members are put into the map as null, and
     * dao.fillMissingKeyValues is asked to supply them before the key is built. The caller's
     * pkValues map is changed in place. A child instance loads from its parent's entity, through
     * getNomeEntidade.
     */
    public EntityVO loadEntity(InstanciaVO instVO, Map pkValues) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;    	
		try {
    	 	hnd = JapeSession.open();    	 	
	        setupContext();
	        
	        EntityDAO dao = dwfEntityFacade.getDAOInstance(getNomeEntidade(instVO));
	        Collection keyMembers = dao.getEntity().getEntityKey().getMembers();
	        boolean hasMissingMembers = false;
	        Iterator ite = keyMembers.iterator();
	        while(ite.hasNext()) {
	            EntityKeyMember keyMember = (EntityKeyMember) ite.next();
	            Object keyValue = pkValues.get(keyMember.getFieldName());
	            if(keyValue == null) {
	                pkValues.put(keyMember.getFieldName(), null);
	                hasMissingMembers = true;
	            } else {
	                pkValues.put(keyMember.getFieldName(), dao.getFieldTypedValue(keyValue, keyMember.getFieldName()));
	            }
	        }
	        
	        if(hasMissingMembers) {
	            dao.fillMissingKeyValues(pkValues);
	        }
	
	        EntityPrimaryKey key = dao.buildPrimaryKeyFromPKValues(pkValues);
	        PersistentLocalEntity entity = dwfEntityFacade.findEntityByPrimaryKey(getNomeEntidade(instVO), key);
	        return entity.getValueObject();
	    } catch(Exception e) {
    	 	MGEModelException.throwMe(e);
    	 	return null;
    	 } finally {
    	 	JapeSession.close(hnd);
    	 }
    }

    /**
     * Looks up the instance by number and loads the row from its entity by a ready-made key.
     */
    public EntityVO loadEntity(BigDecimal numInstRoot, EntityPrimaryKey key) throws MGEModelException {
    	JapeSession.SessionHandle hnd = null;
    	try {
    		hnd = JapeSession.open();
    		setupContext();
    		
    		InstanciaVO instVO = (InstanciaVO) coreEntityFacade.findEntityByPrimaryKey("dd.Instancia", new Object[]{numInstRoot}).getValueObject();
    		PersistentLocalEntity entity = dwfEntityFacade.findEntityByPrimaryKey(getNomeEntidade(instVO), key);
    		return entity.getValueObject();
    	} catch(Exception e) {
    	 	MGEModelException.throwMe(e);
    	 	return null;
    	 } finally {
    	 	JapeSession.close(hnd);
    	 }    	
    }

    /**
     * Loads directly by entity name, with no instance lookup and no getNomeEntidade mapping.
     */
    public EntityVO loadEntity(String nomeInstancia, EntityPrimaryKey key) throws MGEModelException {
    	JapeSession.SessionHandle hnd = null;
    	try {
    		hnd = JapeSession.open();
    		setupContext();
    		EntityVO entity = dwfEntityFacade.findEntityByPrimaryKeyAsVO(nomeInstancia, key);
    		return entity;
    	} catch(Exception e) {
    	 	MGEModelException.throwMe(e);
    	 	return null;
    	 } finally {
    	 	JapeSession.close(hnd);
    	 }
    }

	/**
	 * Passes null fields, so every field of the entity is written.
	 */
	public Element loadEntityAsXml(String nomeInstancia, Map pkValues) throws MGEModelException {
		return loadEntityAsXml(nomeInstancia, pkValues, null);
	}

    /**
     * Wraps the single loaded VO in a collection so it goes through the same XML builder as finder
     * results, including the display fields of one-to-one references.
     */
    public Element loadEntityAsXml(String nomeInstancia, Map pkValues, Collection fields) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
    	try {
    		hnd = JapeSession.open();
	    	DynamicVO vo = (DynamicVO) loadEntity(nomeInstancia, pkValues);
	    	Collection vos = new ArrayList();
	    	vos.add(vo);
	    	return buildEntityXMLElement(nomeInstancia, vos, fields);
    	} catch(Exception e) {
    		MGEModelException.throwMe(e);
    		return null;
    	} finally {
    		JapeSession.close(hnd);
    	}
    }
    
    public Element loadEntityAsXml(String nomeInstancia, EntityPrimaryKey pk) throws MGEModelException {
		return loadEntityAsXml(nomeInstancia, pk, null);
	}

    /**
     * Resolves the instance number from its name, then loads the row through the numeric key
     * overload.
     */
    public Element loadEntityAsXml(String nomeInstancia, EntityPrimaryKey pk, Collection fields) throws MGEModelException {
	   	InstanciaVO instVO = null;
		JapeSession.SessionHandle hnd = null;
	   	try {
	   		hnd = JapeSession.open();    	 	
	   		instVO = ControleUtils.getInstanciaPorNome(nomeInstancia);
	
	   		DynamicVO vo = (DynamicVO) loadEntity(instVO.getNumero(), pk);
	   		Collection vos = new ArrayList();
	   		vos.add(vo);
	   		return buildEntityXMLElement(nomeInstancia, vos, fields);
	  	} catch(Exception e) {
	   		MGEModelException.throwMe(e);
	   		return null;
	   	} finally {
	   		JapeSession.close(hnd);
	   	}
    }
    
    /**
     * Turns key values given as strings into a typed EntityPrimaryKey for the form's main DAO.
     * There must be exactly one value per key member, in key-member order, and none may be empty.
     * Example: for a key of two numeric members, ["10", "3"] becomes a key of BigDecimal 10 and 3.
     */
    public EntityVO loadFormEntity(BigDecimal idTela, Collection pkValuesAsString) throws MGEModelException {
    	JapeSession.SessionHandle hnd = null;
    	try {
    		hnd = JapeSession.open();
	    	EntityDAO dao = ControleUtils.getMainDaoByForm(idTela);
	    	EntityKey key = dao.getEntity().getEntityKey();
	    	List listOfValues = new ArrayList(pkValuesAsString);
			if (key.getMembers().size() != listOfValues.size()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04760", new Exception("Valores informados insuficientes para montagem da PK."));
			}		
			int i = 0;
			Collection pkValues = new ArrayList();
			Iterator ite = key.getMembers().iterator();
			while (ite.hasNext()) {
				EntityKeyMember member = (EntityKeyMember) ite.next();
				String keyValue = StringUtils.getEmptyAsNull((String) listOfValues.get(i));
				if (keyValue == null) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04761", new Exception("Elemento de PK com valor não informado para '" + member.getFieldName()+ "'.")); 
				}
	
				EntityPropertyDescriptor fd = (EntityPropertyDescriptor) dao.getSQLProvider().getAllFieldsByName().get(member.getFieldName());
				// Date-time members are parsed with TimeUtils and numeric ones with
				// BigDecimalUtil; members of other types stay strings.
				Object typedValue = getPrimaryKeyMemberTypedValue(keyValue, fd);
				pkValues.add(typedValue);
				i++;
			}
			return loadFormEntity(idTela, new EntityPrimaryKey(pkValues.toArray()));
    	} catch(Exception e) {
    		MGEModelException.throwMe(e);
    		return null;
    	} finally {
    		JapeSession.close(hnd);
    	}
    }

    /**
     * Reads the form's row either from the root instance's entity or, for a virtual control, from
     * its virtual datasource, using the same key.
     */
    public EntityVO loadFormEntity(BigDecimal idTela, EntityPrimaryKey key) throws MGEModelException {
		JapeSession.SessionHandle hndSession = null;
    	try {
    		hndSession = JapeSession.open();
	        setupContext();
	        
	        EntityVO resultVO = null;
	        ControleTelaVO conVO = ControleUtils.getControleTelaVO(idTela);
	        InstanciaVO rootInstVO = getRootInstance(idTela);
	        
	        if(!ControleUtils.isVirtual(conVO)) {
	            PersistentLocalEntity entity = dwfEntityFacade.findEntityByPrimaryKey(getNomeEntidade(rootInstVO), key);
	            resultVO = entity.getValueObject();
	        } else {
	            DWFVirtualDatasource.DWFVirtualDatasourceHandle hnd = getVirtualDatasourceHandle(idTela);
	            resultVO = (EntityVO) DWFVirtualDatasource.getSingleton().getRow(hnd, key);
	        }
	        return resultVO;
    	} catch(Exception e) {
    		MGEModelException.throwMe(e);
    		return null;
    	} finally {
    		JapeSession.close(hndSession);
    	}
    }
    
    /**
     * Returns the control's datasource handle without loading rows.
     */
    public DWFVirtualDatasource.DWFVirtualDatasourceHandle openVirtualDatasource(BigDecimal idTela) throws MGEModelException {
    	JapeSession.SessionHandle hnd = null;
    	try {
    		hnd = JapeSession.open();
	        setupContext();
	        return ControleUtils.getDSVForControl(ControleUtils.getControleTelaVO(idTela), authInfo);
    	} catch(Exception e) {
    		MGEModelException.throwMe(e);
    		return null;
    	} finally {
    		// Unlike most methods here, finally also clears JapeSessionContext, removing what
    		// setupContext put into it.
    		JapeSessionContext.clear();
    		JapeSession.close(hnd);
    	}
    }

    /**
     * Opens the control's handle and fills it with the root entity's rows that match criteria. The
     * criteria string and its parameters go straight into a FinderWrapper.
     */
    public DWFVirtualDatasource.DWFVirtualDatasourceHandle openVirtualDatasource(BigDecimal idTela, String criteria, Object[] criteriaParams) throws MGEModelException {
		JapeSession.SessionHandle hndSession = null;
    	try {
    		hndSession = JapeSession.open();
	        setupContext();
	        
	        ControleTelaVO conVO = ControleUtils.getControleTelaVO(idTela);
	        InstanciaVO instVO = getRootInstance(idTela);
	
	        DWFVirtualDatasource.DWFVirtualDatasourceHandle hnd = ControleUtils.getDSVForControl(conVO, authInfo);
	        populateVDS(hnd, getNomeEntidade(instVO), criteria, criteriaParams);
	        return hnd;
    	} catch(Exception e) {
    		MGEModelException.throwMe(e);
    		return null;
    	} finally {
    		JapeSessionContext.clear();
    		JapeSession.close(hndSession);
    	}
    }
    
    /**
     * Same as the numeric overload, but the control is found by name and its root instance comes
     * from ControleUtils instead of the private getRootInstance.
     */
    public DWFVirtualDatasource.DWFVirtualDatasourceHandle openVirtualDatasource(String controlName, String criteria, Object[] criteriaParams) throws MGEModelException {
		JapeSession.SessionHandle hndSession = null;
    	try {
    		hndSession = JapeSession.open();
	        setupContext();
	        
	        ControleTelaVO conVO = ControleUtils.getControleTelaVO(controlName);
	        InstanciaVO instVO = ControleUtils.getRootInstance(conVO);
	
	        DWFVirtualDatasource.DWFVirtualDatasourceHandle hnd = ControleUtils.getDSVForControl(conVO, authInfo);
	        populateVDS(hnd, getNomeEntidade(instVO), criteria, criteriaParams);
	        return hnd;
    	} catch(Exception e) {
    		MGEModelException.throwMe(e);
    		return null;
    	} finally {
    		JapeSessionContext.clear();
    		JapeSession.close(hndSession);
    	}
    }

	public void pingModule() {
	}

    /**
     * Stores the key of the row in focus on a screen in the CRUDRow attribute of the user's model
     * session. That attribute must already be present in the session.
     */
    public void registerCurrentRow(BigDecimal idTela, EntityPrimaryKey pk) throws MGEModelException {
		JapeSession.SessionHandle hndSession = null;
    	try {
    		hndSession = JapeSession.open();
			ModelSessionManager.ModelSession modelSession = (ModelSessionManager.ModelSession) ModelSessionManager.getSingleton().getSession(authInfo.getAuthenticationID());
			CRUDRow crudRow = (CRUDRow) modelSession.getAttribute("CRUDRow");
			crudRow.setCurrentRow(idTela, pk, authInfo);
    	} catch(Exception e) {
    		MGEModelException.throwMe(e);
    	} finally {
    		JapeSession.close(hndSession);
    	}
    }
    
	/**
	 * Deletes every DWF entity row that matches the finder.
	 */
	public void removeByCritera(FinderWrapper finder) throws MGEModelException {
		JapeSession.SessionHandle hndSession = null;
		try {
			hndSession = JapeSession.open();
			setupContext();
			dwfEntityFacade.removeByCriteria(finder);
		} catch(Exception e) {
			throwMGEModelExceptionRollingBack(e);
		} finally {
			JapeSession.close(hndSession);
		}		
	}

	/**
	 * Builds the key from the values map with the entity's DAO and removes that row. Unlike
	 * removeDWFEntityBatch, a FinderException is not caught here; it reaches the rollback path.
	 */
	public void removeDWFEntity(String nomeInstancia, Map values) throws MGEModelException {
		JapeSession.SessionHandle hndSession = null;
		try {
			hndSession = JapeSession.open();
			setupContext();
			EntityDAO dao = dwfEntityFacade.getDAOInstance(nomeInstancia);
			EntityPrimaryKey key = dao.buildPrimaryKeyFromPKValues(values);
			dwfEntityFacade.removeEntity(nomeInstancia, key);			
		} catch(Exception e) {
			throwMGEModelExceptionRollingBack(e);			
		} finally {
			JapeSession.close(hndSession);
		}
	}

	/**
	 * pksByEntity maps each entity name to a collection of key-value maps. Rows that cannot be
	 * found are skipped because FinderException is ignored, so repeated or already deleted keys do
	 * not fail the batch. Any other error goes to the rollback path.
	 */
	public void removeDWFEntityBatch(Map pksByEntity) throws MGEModelException {
		JapeSession.SessionHandle hndSession = null;
		try {
			hndSession = JapeSession.open();
			setupContext();
			Iterator ite = pksByEntity.entrySet().iterator();
			while(ite.hasNext()) {
				Map.Entry entry = (Map.Entry) ite.next();
				EntityDAO dao = dwfEntityFacade.getDAOInstance((String)entry.getKey());
				Collection rows = (Collection) entry.getValue();
				Iterator ite2 = rows.iterator();
				while(ite2.hasNext()) {
					Map pkValue = (Map) ite2.next();
					EntityPrimaryKey key = dao.buildPrimaryKeyFromPKValues(pkValue);
					try {
						dwfEntityFacade.removeEntity((String)entry.getKey(), key);
					} catch(FinderException ignored) {}
				}
			}
		} catch(Exception e) {
			throwMGEModelExceptionRollingBack(e);			
		} finally {
			JapeSession.close(hndSession);
		}
	}

	/**
	 * Deletes a form's row. A descriptor with no field values is built only to get the control,
	 * root instance and virtual flag, and right 'E' is checked. scriptBeforeDelete runs with the
	 * row's VO, the row is removed from the table or from the virtual datasource, and
	 * scriptAfterDelete runs with the same VO. Finally the row is dropped from the user's
	 * DWFDataSet entry.
	 */
	public void removeEntity(BigDecimal idTela, EntityPrimaryKey key) throws MGEModelException {
		JapeSession.SessionHandle hndSession = null;
		try {
			hndSession = JapeSession.open();
			
			setupContext();
			
			DWFDescriptor des = buildDWFDescriptor(new ArrayList(), new HashMap(), idTela);
			checkAccess(des, "E");
			
			DynamicVO vo = null;
			if(!des.virtualDatasource) {
				// The root instance is reloaded from dd.Instancia by its number before its entity
				// name is resolved.
				InstanciaVO instVO = (InstanciaVO) coreEntityFacade.findEntityByPrimaryKey("dd.Instancia", new Object[]{des.rootsInstVO.getNumero()}).getValueObject();
				String entityName = getNomeEntidade(instVO);
				PersistentLocalEntity entity = dwfEntityFacade.findEntityByPrimaryKey(entityName, key);

				vo = (DynamicVO) entity.getValueObject();
				fireCrudEvent(des, vo, "scriptBeforeDelete");
				entity.remove();
			} else {
				DWFVirtualDatasource.DWFVirtualDatasourceHandle hnd = ControleUtils.getDSVForControl(des.controleVO, authInfo);
				vo = (DynamicVO) DWFVirtualDatasource.getSingleton().getRow(hnd, key);
				fireCrudEvent(des, vo, "scriptBeforeDelete");
				DWFVirtualDatasource.getSingleton().remove(hnd, key);
			}
			fireCrudEvent(des, vo, "scriptAfterDelete");

			DWFDataSet.DataSetEntry entry = DWFDataSet.getSingleton().getEntry(authInfo.getAuthenticationID(), des.controleVO.getNumero() );
			entry.removeRow(key);
		} catch(Exception e) {
			throwMGEModelExceptionRollingBack(e);
		} finally {
			JapeSession.close(hndSession);
		}
	}

	/**
	 * Runs a finder against dictionary entities and returns value objects.
	 */
	public Collection runCoreFinder(FinderWrapper finder) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			setupContext();
			Collection c = coreEntityFacade.findByDynamicFinderAsVO(finder);
			return c;
		} catch(Exception e) {
			MGEModelException.throwMe(e);
			return null;
		} finally {
			JapeSession.close(hnd);
		}
	}

	public Collection runFinder(FinderWrapper finder) throws MGEModelException {
		return runFinder(finder, false);
	}

	/**
	 * Runs a finder against DWF entities and turns each found entity into its value object. When
	 * ignoreFinderListener is set, the session handle is told to skip finder listeners for the
	 * finder's entity, for this session only.
	 */
	public Collection runFinder(FinderWrapper finder, boolean ignoreFinderListener) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			setupContext();

			if(ignoreFinderListener) {
				hnd.addIgnoreFinderListener(finder.getEntity());
			}
			
			Collection c = dwfEntityFacade.findByDynamicFinder(finder);
			
			Collection result = new ArrayList();
			Iterator ite = c.iterator();
			while(ite.hasNext()) {
				result.add(((PersistentLocalEntity)ite.next()).getValueObject());
			}
			return result;
		} catch(Exception e) {
			MGEModelException.throwMe(e);
			return null;
		} finally {
			JapeSession.close(hnd);
		}
	}

	public Element runFinderAsXml(FinderWrapper finder, Map referenceFieldsToFetch) throws MGEModelException {
		return runFinderAsXml(finder, referenceFieldsToFetch, null);
	}

	public Element runFinderAsXml(FinderWrapper finder, Map referenceFieldsToFetch, Collection fields) throws MGEModelException {
		return runFinderAsXml(finder, referenceFieldsToFetch, fields, true);
	}

	/**
	 * Builds one <entidades> element from the finder's rows. No catch is needed: runFinder and
	 * buildEntityXMLElement both report failures as MGEModelException.
	 */
	public Element runFinderAsXml(FinderWrapper finder, Map referenceFieldsToFetch, Collection fields, boolean getPresentations) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Collection result = runFinder(finder);
			return buildEntityXMLElement(finder.getEntity(), result, referenceFieldsToFetch, fields, getPresentations);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Runs a native SELECT and returns each row as an Object array. The trimmed text must start
	 * with "SELECT" in any letter case. Macro translation is on, and maxRows 0 means no row limit.
	 * Each column's class from the metadata picks the getter, so numbers come back as BigDecimal,
	 * java.sql and java.util dates as Timestamp, strings as String, and anything else through
	 * getObject.
	 */
	public Collection runNativeSelect(String sqlCommand, Collection params, int maxRows) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			setupContext();
			
			sqlCommand = sqlCommand.trim();
			String validationKey = "SELECT";
			if(!sqlCommand.substring(0, validationKey.length()).equalsIgnoreCase(validationKey)) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E04762", new MGEModelException("Somente o comando SELECT pode ser executado por este método."));
			}
			
			Collection result = new ArrayList();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.setTranslateMacros(true);
			if(maxRows != 0) {
				jdbc.setMaxRows(maxRows);
			}
			NativeSql sql = new NativeSql(jdbc);
			ResultSet rset = sql.executeQuery(sqlCommand, params);
			ResultSetMetaData rsmd = rset.getMetaData();
			int columnsCout = rsmd.getColumnCount();
			// codigos internos de leitura: 1 = texto, 3 = numero, 91 = data, 1111 = outro
			int[] types = new int[columnsCout];
			for(int i = 0; i < columnsCout; i++) {
				// The class is loaded once per column from the name the driver reports; the code
				// stored for it picks the getter for every row.
				Class type  = Class.forName(rsmd.getColumnClassName(i + 1));
				if(Number.class.isAssignableFrom(type)) {
					types[i] = 3;
				} else if(Date.class.isAssignableFrom(type) || java.util.Date.class.isAssignableFrom(type)) {
					types[i] = 91;
				}
				else if(String.class.isAssignableFrom(type)) {					
					types[i] = 1;
				}
				else {
					types[i] = 1111;
				}
			}
			
			while(rset.next()) {
				Object[] row = new Object[columnsCout];
				// i indexes the arrays from 0, while col is the 1-based JDBC column number.
				for(int i = 0, col = 1; i < columnsCout; i++, col++) {
					Object value = null;
					switch(types[i]) {
						case 1:
							value = rset.getString(col);
							break;
						case 3:
							value = rset.getBigDecimal(col);
							break;
						case 91:
							value = rset.getTimestamp(col);
							break;
						default:
							value = rset.getObject(col);
					}
					row[i] = value;
				}
				result.add(row);
			}
			return result;
		} catch(Exception e) {
			MGEModelException.throwMe(e);
			return null;
		} finally {
			if(jdbc != null) jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * dsName picks the data source. When DataSourceDescriptor.isDefaultDs accepts it (the
	 * three-argument overload passes null), the default wrapper is used; otherwise a wrapper for
	 * that named source is used. The result set is copied into a RowSet before the wrapper is
	 * closed in finally.
	 */
	public RowSet runNativeSelect(Collection params, String sqlCommand, int maxRows, String dsName) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			setupContext();						
			sqlCommand = sqlCommand.trim();
			
			if(DataSourceDescriptor.isDefaultDs(dsName)) {
				jdbc = dwfEntityFacade.getJdbcWrapper();
			} else {
				jdbc = EntityFacade.getJdbcWrapperFromOtherDataSource(dsName);
			}		
			
			jdbc.setTranslateMacros(true);
			if(maxRows != 0) {
				jdbc.setMaxRows(maxRows);
			}
			NativeSql sql = new NativeSql(jdbc);
			ResultSet rset = sql.executeQuery(sqlCommand, params);
			RowSet rowSet = RowSet.buildFromResultSet(rset);
			return rowSet;
		} catch(Exception e) {
			MGEModelException.throwMe(e);
			return null;
		} finally {
			if(jdbc != null) jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}

	public RowSet runNativeSelect(Collection params, String sqlCommand, int maxRows) throws MGEModelException {
		return runNativeSelect(params, sqlCommand, maxRows, null);
	}

	/**
	 * Inserts or updates one dictionary entity from a name-value map through doSaveEntity, and
	 * returns the saved value object.
	 */
	public EntityVO saveCoreEntity(String nomeInstancia, Map valores) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			setupContext();
			
		   	return (EntityVO) doSaveEntity(nomeInstancia, valores, READ_VO_AFTER_SAVE, coreEntityFacade);
		} catch(Exception e) {
			throwMGEModelExceptionRollingBack(e);
			return null;
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Saves many dictionary rows. The map goes from entity name to a collection of row maps, and
	 * the result maps each name to the saved primary keys.
	 */
	public Map saveCoreEntityBatch(Map rowsByEntity) throws MGEModelException {
		return saveEntityBatch(rowsByEntity, coreEntityFacade);
	}

	public EntityVO saveDWFEntity(String nomeInstancia, Map valores) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			setupContext();
			
		   	return (EntityVO) doSaveEntity(nomeInstancia, valores, READ_VO_AFTER_SAVE, dwfEntityFacade);
		} catch(Exception e) {
			throwMGEModelExceptionRollingBack(e);
			return null;
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * runnable runs after the save in the same session, so an exception from it takes the same
	 * rollback path as a failed save.
	 */
	public EntityVO saveDWFEntity(String nomeInstancia, Map valores, Runnable runnable) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			setupContext();
			EntityVO vo = (EntityVO) doSaveEntity(nomeInstancia, valores, READ_VO_AFTER_SAVE, dwfEntityFacade);
			if(runnable != null) {
				runnable.run();
			}
		   	return vo;
		} catch(Exception e) {
			throwMGEModelExceptionRollingBack(e);
			return null;
		} finally {
			JapeSession.close(hnd);
		}
	}
    
	/**
	 * Same as saveCoreEntityBatch, but against DWF entities.
	 */
	public Map saveDWFEntityBatch(Map rowsByEntity) throws MGEModelException {
		return saveEntityBatch(rowsByEntity, dwfEntityFacade);
	}

	/**
	 * Saves the rows of each entity and returns one XML element per entity, built from the saved
	 * value objects.
	 */
	public Collection saveDWFEntityBatchAsXML(Map rowsByEntity) throws MGEModelException {
		JapeSession.SessionHandle hndSession = null;
		try {
			hndSession = JapeSession.open();
			setupContext();
			
			return doSaveDWFEntityBatchAsXML(rowsByEntity);
		} catch (Exception e) {
			throwMGEModelExceptionRollingBack(e);
			return null;
		} finally {
			JapeSession.close(hndSession);
		}
	}

	/**
	 * popMessages runs after the batch, so the messages gathered by PersistenceTierMessages while
	 * saving are returned next to the XML result.
	 */
	public ServiceResult saveDWFEntityBatchServiceResult(Map rowsByEntity) throws MGEModelException {
		JapeSession.SessionHandle hndSession = null;
		try {
			hndSession = JapeSession.open();
			setupContext();
			
			PersistenceTierMessages messages = PersistenceTierMessages.getSingleton();
			ServiceResult sr = new ServiceResult();
			sr.setResult(doSaveDWFEntityBatchAsXML(rowsByEntity));
			sr.setMessages(messages.popMessages());
			return sr;
		} catch (Exception e) {
			throwMGEModelExceptionRollingBack(e);
			return null;
		} finally {
			JapeSession.close(hndSession);
		}
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.ctx = ctx;
	}

	/**
	 * Stored only on the bean. The value reaches JapeSessionContext at the next setupContext call
	 * and stays until a transaction commits.
	 */
	public void setTXProperty(String name, Object value) throws PersistenceException {
		txProperties.put(name, value);
	}

    /**
     * Altera uma entidade com os valores do formulario.
     *  
     * @param valores lista de objetos br.com.meldaria.modelcore.ValorCampoTela que conterão os valores do form
     * 
     * @param key chave primaria da entidade a ser alterada
     * 
     * @param idTela id do controle de tela referente ao formulario 
     * 
     * @return a entidade alterada
     * 
     */
    public EntityVO updateEntity(Collection valores, EntityPrimaryKey key, BigDecimal idTela) throws MGEModelException {
		// Passes null dependencias, so only the values shown on the screen are written.
		JapeSession.SessionHandle hnd = null;
    	try {
    		hnd = JapeSession.open();
    		setupContext();
    
    		DWFDescriptor des = buildDWFDescriptor(valores, null, idTela);
    		return updateDWF(key, des);    		
    	} catch(Exception e) {
            throwMGEModelExceptionRollingBack(e);
            return null;
    	} finally {
    		JapeSession.close(hnd);
    	}
    }

	/**
	 * Sets every given property on every DWF row that matches the finder, then writes each value
	 * object back.
	 */
	public void updateEntity(FinderWrapper finder, Map<String, Object> values) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Collection<PersistentLocalEntity> entitys = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finder);
			for(PersistentLocalEntity entity : entitys) {
				DynamicVO vo = (DynamicVO) entity.getValueObject();
				for(Map.Entry<String, Object> entry : values.entrySet()) {
					vo.setProperty(entry.getKey(), entry.getValue());
				}				
				entity.setValueObject((EntityVO) vo);
			}
		} catch(Exception e) {
			throwMGEModelExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Runs the base setup first, then copies every txProperties entry into JapeSessionContext.
	 * This is how values from setTXProperty reach the code that runs later in the call.
	 */
	protected void setupContext() throws Exception {
		super.setupContext();
		Iterator ite = txProperties.entrySet().iterator();
		while (ite.hasNext()) {
			Map.Entry entry = (Map.Entry) ite.next();
			JapeSessionContext.putProperty((String) entry.getKey(), entry.getValue());
		}
	}	
	
	/**
	 * Groups screen values by instance. For each field control chosen by buildUniqueFieldsList,
	 * the value goes into a map keyed by field name, inside a map keyed by instance number.
	 * dependencias are merged into the root instance's map, so that map must exist, meaning the
	 * root has a screen value, whenever dependencias is not empty. Finally it reads the
	 * virtualDatasource property and resolves the path from the root to each instance.
	 */
	private DWFDescriptor buildDWFDescriptor(Collection valores, Map dependencias, BigDecimal idTela) throws Exception {
        Map propriedadesPorInstancia = new HashMap();
        Map instancias = new HashMap();

        ControleTelaVO controleVO = (ControleTelaVO) coreEntityFacade.findEntityByPrimaryKey("dd.ControleTela", new Object[]{idTela}).getValueObject();
        TelaVO telaVO = (TelaVO) controleVO.getSubControle();
        if(telaVO == null) {
            throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E04763", new PersistenceException("Controle " + idTela + " não está relacionado à uma tela."));
        }

        InstanciaVO rootInstVO = (InstanciaVO) coreEntityFacade.findEntityByPrimaryKey("dd.Instancia", new Object[]{telaVO.getNumeroInstancia()}).getValueObject();
        Map uniqueFields = buildUniqueFieldsList(valores);	        
        Iterator ite = valores.iterator();
        while(ite.hasNext()) {
            ValorCampoTela valor = (ValorCampoTela) ite.next();
            // Only the control chosen for each field passes, so a field placed twice on a form
            // contributes one value.
            if(uniqueFields.containsKey(valor.getVo().getNumeroControle())) {
                InstanciaVO instanciaVO = valor.getVo().getInstancia();
                Map propriedades = (Map) propriedadesPorInstancia.get(instanciaVO.getNumero());
                if (propriedades == null) {
                    propriedades = new HashMap();
                    propriedadesPorInstancia.put(instanciaVO.getNumero(), propriedades);
                }
                instancias.put(instanciaVO.getNumero(), instanciaVO);
                propriedades.put(valor.getVo().getCampo().getNome(), valor.getValue());
            }
        }
        
        if (dependencias != null && !dependencias.isEmpty()) {
            Map propriedadesRoot = (Map) propriedadesPorInstancia.get(rootInstVO.getNumero());
            propriedadesRoot.putAll(dependencias);
        }

        PropriedadeControleVO propVirtualDs = controleVO.getPropriedades("virtualDatasource");
	    DWFDescriptor d = new DWFDescriptor(propriedadesPorInstancia, instancias, rootInstVO);
        d.controleVO = controleVO;
	    d.virtualDatasource = propVirtualDs != null && Boolean.valueOf(propVirtualDs.getValor());
	    
	    InstancePathNodeBuilder pathNodeBuilder = new InstancePathNodeBuilder(d.instancias, d.rootsInstVO);
		d.setPathNodes(pathNodeBuilder.buildPathNodes(new InstancePathNodeBuilder.FinderDelegate() {
			
			// The path builder checks existence through the core facade; the entity found is
			// discarded.
			public void entityExists(String name, EntityPrimaryKey key) throws Exception {
				coreEntityFacade.findEntityByPrimaryKey(name, key);
			}
		}));
		return d;
	}

	/**
	 * Builds <nomeCampo> holding the value, or an empty element when the value is null or empty.
	 * In CDATA mode, line breaks become the literal marker ${nl} and any other control character
	 * below 32 becomes a space. Example: "a\r\nb\tc" becomes CDATA "a${nl}b c".
	 */
	private Element buildEntityFieldXMLElement(String nomeCampo, String valor, boolean useCdata) {
	    Element element = new Element(nomeCampo);
	    valor = StringUtils.getEmptyAsNull(valor);
	    
	    if (valor != null) {
			if (useCdata) {
				StringBuffer buf = new StringBuffer(valor);
				// CR LF is replaced before LF and CR alone, so a Windows line break yields one
				// marker, not two.
				StringUtils.replaceString("\r\n", "${nl}", buf, true);
				StringUtils.replaceString("\n", "${nl}", buf, true);
				StringUtils.replaceString("\r", "${nl}", buf, true);
				
				for (int i = 0; i < buf.length(); i++) {
					int c = buf.charAt(i);
					if (c < 32) {
						buf.setCharAt(i, ' ');
					}
				}

				CDATA cdata = new CDATA(buf.toString());
				element.addContent(cdata);
			} else {
				element.addContent(valor);
			}
		}
	    return element;
	}
	
	private Element buildEntityXMLElement(String nomeInstancia, Collection entitiesVO, Collection fields) throws MGEModelException {
	    return buildEntityXMLElement(nomeInstancia, entitiesVO, null, fields, true);
	}
	
	/**
	 * Builds <entidades nome=...> with one <entidade> per VO. Each holds, in order: the main
	 * object's fields other than type 3, limited to fields when given; then a display value for
	 * each one-to-one reference; then the fields of each path in referenceFieldsToFecth, named
	 * with the dots of the path turned into underscores.
	 */
	private Element buildEntityXMLElement(String nomeInstancia, Collection entitiesVO, Map referenceFieldsToFecth, Collection fields, boolean getPresentations) throws MGEModelException {
		try {
		    Element entidadesElement = new Element("entidades");
		    entidadesElement.setAttribute("nome", nomeInstancia);
		    
		    EntityDAO dao = dwfEntityFacade.getDAOInstance(nomeInstancia);	    	    
		    ArrayList<String> fieldsNotVisible= new ArrayList<String>();
		    // For the TSIUSU table these fields are written with empty content, whatever their
		    // stored value.
		    fieldsNotVisible.add("INTERNO");
		    fieldsNotVisible.add("ACCOUNTTOKEN");
		    fieldsNotVisible.add("ACCOUNTID");
		    fieldsNotVisible.add("ACCOUNTEMAIL");
		    
		    fieldsNotVisible.add("USUARIOSMTP");
		    fieldsNotVisible.add("SENHASMTP");
		    
		    if(referenceFieldsToFecth == null) {
		        referenceFieldsToFecth = new HashMap();
		    }
		    Collection referencesOneToOne = new ArrayList();
		    Map entityFields = dao.getEntity().getEntityObject(dao.getEntity().getMainObject()).getFields();
		    if (getPresentations) {
		    	Map entityReferences = dao.getEntity().getEntityReferences();
				Iterator iter = entityReferences.entrySet().iterator();
				while(iter.hasNext()) {
				    Map.Entry entry = (Map.Entry) iter.next();
				    EntityReference ref = (EntityReference) entry.getValue();
				    // A reference qualifies for a display field when its relation type is 0 or it
				    // forces one-to-one cardinality. getInstanciaInfo runs once per reference
				    // here, not once per row.
				    if(ref.getRelationType() == 0 || ref.isForceOneToOneCardinality()) {
				        InstanciaInfo instInfo = getInstanciaInfo(ref.getName());
				        referencesOneToOne.add(new Pair(ref, instInfo));
				    }
				}		    	
			}
		    
		    Iterator iterVo = entitiesVO.iterator();
		    while(iterVo.hasNext()) {
		        DynamicVO vo = (DynamicVO) iterVo.next();
		        Element entidadeElement = new Element("entidade");
		        		        		        
		        Iterator iter = entityFields.entrySet().iterator();
		        while(iter.hasNext()) {
					Map.Entry entry = (Map.Entry) iter.next();
					EntityField entityField = (EntityField) entry.getValue();
					String nomeCampo = entityField.getName();
					int tipoDadosCampo = entityField.getType();
					
					// tipo 3 = colecao; tipo 1 = texto (gravado em CDATA)
					if (tipoDadosCampo != 3 && (fields == null || fields.contains(nomeCampo))) {				
						String valorCampoString = ControleUtils.getValueAsString(tipoDadosCampo, nomeCampo, vo.getProperty(nomeCampo));
						if("TSIUSU".equals(dao.getTableName()) && fieldsNotVisible.contains(nomeCampo)){
					    	valorCampoString = "";
					    }
						entidadeElement.addContent(buildEntityFieldXMLElement(nomeCampo, valorCampoString, (entityField.getType() == 1)));
					}
		        }
		        
		        Iterator ite2 = referencesOneToOne.iterator();
		        while(ite2.hasNext()) {
		            Pair p = (Pair) ite2.next();
		            EntityReference ref = (EntityReference) p.getFirst();
		            InstanciaInfo refInfo = (InstanciaInfo) p.getSecond();
		            
		            // A reference listed in referenceFieldsToFecth is skipped here because the
		            // next loop writes its fields in full.
		            if(!referenceFieldsToFecth.containsKey(ref.getName()) && refInfo.getCampoApresentacao() != null) {
		                DynamicVO targetVO = (DynamicVO) vo.getProperty(ref.getName());
		                String targetDisplayFieldValue = "";
		                DynamicVO campoApresVO = (DynamicVO) refInfo.getCampoApresentacao();
		                String fieldPath = refInfo.getCampoApresentacao().getNome();
		                String nomeCampoApres = ref.getName() + "_" + refInfo.getCampoApresentacao().getNome();
		                // A presentation field borrowed through merge-to-find lives on the linked
		                // instance, so both the property path and the element name include it.
		                // Example: reference Ref, linked instance Lig and field NOME read Lig.NOME
		                // from the Ref VO and write element Ref_Lig_NOME.
		                if(campoApresVO.containsProperty("instanciaVO")) {
		                	InstanciaVO instLigacaoVO = (InstanciaVO) campoApresVO.getProperty("instanciaVO");
		                	fieldPath = instLigacaoVO.getNome() + "." + refInfo.getCampoApresentacao().getNome();
		                	nomeCampoApres = ref.getName() + "_" + instLigacaoVO.getNome() +"_" + refInfo.getCampoApresentacao().getNome();
		                }	
		                if(targetVO != null) {
		                    targetDisplayFieldValue = targetVO.getProperty(fieldPath) == null? "" : targetVO.getProperty(fieldPath).toString();
		                }		                
		                entidadeElement.addContent(buildEntityFieldXMLElement(nomeCampoApres, targetDisplayFieldValue, true));
		            }                        
		        }
		        
			    Iterator ite21 = referenceFieldsToFecth.entrySet().iterator();
			    while(ite21.hasNext()) {
				    Map.Entry entry = (Map.Entry) ite21.next();
				    String entityPath = (String) entry.getKey();
				    // The path is read from the VO as one property name, and a null target adds
				    // nothing. Metadata comes from the path's last segment: 'A.B' uses instance B
				    // and writes elements named A_B_<field>.
				    DynamicVO targetVO = (DynamicVO) vo.getProperty(entityPath);
				    if(targetVO != null) {
				    Collection fieldsToFetch = (Collection) entry.getValue();
				    String lastEntityFromPath = entityPath;
				    if(lastEntityFromPath.indexOf(".") > -1) {
				    	lastEntityFromPath = lastEntityFromPath.substring(lastEntityFromPath.lastIndexOf(".") + 1);
				    }
				    EntityMetaData targetEntity = dwfEntityFacade.getDAOInstance(ControleUtils.getNomeEntidade(ControleUtils.getInstanciaPorNome(lastEntityFromPath))).getEntity();
				    Map targetEntityFields = targetEntity.getEntityObject(targetEntity.getMainObject()).getFields();
				    entityPath = entityPath.replaceAll("\\.", "_");
					    
				    // A non-empty field list writes just those fields and fails on an unknown
				    // name; a null or empty list writes every field of the target's main object.
				    if(fieldsToFetch != null && !fieldsToFetch.isEmpty()) {
				    	Iterator ite3 = fieldsToFetch.iterator();
				    	while(ite3.hasNext()) {
						String fieldName = (String) ite3.next();
						EntityField field = (EntityField) targetEntityFields.get(fieldName);
						if(field == null) {
						    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04764", new Exception("'" + targetEntity.getName()+ "->" + fieldName + "' não existe."));
						}
						String valorCampoString = ControleUtils.getValueAsString(field.getType(), field.getName(), targetVO.getProperty(field.getName()));
						entidadeElement.addContent(buildEntityFieldXMLElement(entityPath +"_"+ field.getName(), valorCampoString, (field.getType() == 1)));
				    	}
				   } else {
					    Iterator ite3 = targetEntityFields.entrySet().iterator();
					    while(ite3.hasNext()) {
						EntityField field = (EntityField) ((Map.Entry) ite3.next()).getValue();
						String valorCampoString = ControleUtils.getValueAsString(field.getType(), field.getName(), targetVO.getProperty(field.getName()));
						entidadeElement.addContent(buildEntityFieldXMLElement(entityPath +"_"+ field.getName(), valorCampoString, (field.getType() == 1)));
					    }
				    }
				 }					    
			    }					    				    		        
		        entidadesElement.addContent(entidadeElement);
		    }
		    return entidadesElement;
		} catch(Exception e) {
			MGEModelException.throwMe(e);
		    return null;
		}
	}
	
	/**
	 * Picks one control per dictionary field. A control is persisted when it has no persistedField
	 * property, or one whose value is "true". Among the persisted ones, the first control seen for
	 * a field number wins. The result is keyed by control number with null values and is used as a
	 * set. Example: controls 7 and 9 both bound to field 100 give {7=null}.
	 */
	private Map buildUniqueFieldsList(Collection valores) throws Exception {
        Map uniqueFields = new HashMap();	        
        Iterator ite = valores.iterator();
        while(ite.hasNext()) {
            ValorCampoTela valor = (ValorCampoTela) ite.next();
            CampoTelaVO camTelVO = valor.getVo();
            BigDecimal id = camTelVO.getNumeroCampo();
            ControleTelaVO conVO = ControleUtils.getControleTelaVO(valor.getVo().getNumeroControle());
            PropriedadeControleVO persistedPropVO = conVO.getPropriedades("persistedField"); 
            boolean isPersisted = persistedPropVO == null || Boolean.valueOf(persistedPropVO.getValor());
			if (isPersisted && !uniqueFields.containsKey(id)) {
				uniqueFields.put(id, camTelVO.getNumeroControle());
			}
        }
        Map result = new HashMap();
        Iterator ite1 = uniqueFields.entrySet().iterator();
		while (ite1.hasNext()) {
			Map.Entry entry = (Map.Entry) ite1.next();
			result.put(entry.getValue(), null);
		}       
        return result;
	}

	/**
	 * Wraps a name in the driver's identifier quote string and doubles any quote inside it; with "
	 * as the quote, A"B becomes "A""B". A blank quote string, which JDBC returns when quoting is
	 * not supported, leaves the name unchanged. Callers upper-case names first, which matters
	 * because quoted identifiers keep their case.
	 */
	private static String quoteIdentifier(Connection c, String name) throws SQLException {
		String quote = c.getMetaData().getIdentifierQuoteString();
		if (quote == null || quote.trim().length() == 0) {
			return name;
		}
		return quote + name.replace(quote, quote + quote) + quote;
	}

	/**
	 * Asks DatabaseMetaData for that column of that table in the user's schema. Any returned row
	 * means the column exists.
	 */
	private boolean campoExisteEmTabela(String nomeCampo, String nomeTabela, Connection c) throws Exception {		
		DatabaseMetaData dbmd = c.getMetaData();
		ResultSet rset = dbmd.getColumns(null, dbmd.getUserName(), nomeTabela, nomeCampo);
		return rset.next();
	}

	/**
	 * Checks the user's right named by sigla on the control's resourceID ('I' from createDWF, 'A'
	 * from updateDWF, 'E' from removeEntity). A control without resourceID, or with no
	 * authorization record, passes unchecked.
	 */
	private void checkAccess(DWFDescriptor des, String sigla) throws Exception {
		PropriedadeControleVO resourceID = des.controleVO.getPropriedades("resourceID");
		if(resourceID != null) {
			MGEAuthorizationManager.MGEResourceAuthorization authorization = MGEAuthorizationManager.getMGEResourceAuthorization(resourceID.getValor(), authInfo.getUserID());
			if(authorization != null && !authorization.hasAuthorization(sigla)) {
				throw (AuthorizationException)SKError.registry(TSLevel.ERROR, "CORE_E04765", new AuthorizationException("Usuário sem autorização para esta opção."));
			}
		}
	}

	/**
	 * Inserts a form's record. A fresh default root VO is built, and for each instance with
	 * values, defaults fill the empty fields and the values go onto the VO reached by that
	 * instance's path. scriptBeforeInsert runs, the entity is created (or, for a virtual
	 * datasource, the detached VO is filled and added), scriptAfterInsert runs with the result,
	 * and the result is added to the user's DWFDataSet entry.
	 */
	private EntityVO createDWF(DWFDescriptor des) throws Exception {
		checkAccess(des, "I");
		Map propriedadesPorInstancia = des.propriedadesPorInstancia;
		InstanciaVO rootInstVO = des.rootsInstVO;
		String entityName = getNomeEntidade(rootInstVO);
		DynamicVO rootVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance(entityName);

		FieldConfigManager dvm = new FieldConfigManager(authInfo, des.controleVO.getNumero(), new FieldConfigManager.DefaultFieldProvider());
		dvm.setResolveRelations(false);
		FieldConfigManager.DefaultValueResolver defaultValueResolver = dvm.buildDefaultValueResolver();

		Iterator ite = propriedadesPorInstancia.entrySet().iterator();
		while (ite.hasNext()) {
			Map.Entry entry = (Map.Entry) ite.next();
			Map propriedades = (Map) entry.getValue();
			
			// Valores default
			fillDefaultValues(defaultValueResolver, ((BigDecimal) entry.getKey()), propriedades);
			// Defaults are merged before the values are placed, so the VO receives user values and
			// defaults together.
			setInstanceProperties(rootVO, (InstancePathNode) des.instancePathNodes.get(entry.getKey()), propriedades);
		}
		
		EntityVO result = null;
		fireCrudEvent(des, rootVO, "scriptBeforeInsert");
		if (!des.virtualDatasource) {
			result = dwfEntityFacade.createEntity(getNomeEntidade(rootInstVO), (EntityVO) rootVO).getValueObject();
		} else {
			EntityDAO dao = (EntityDAO) dwfEntityFacade.getDAOInstance(entityName);
			// A virtual row never reaches the table, so the DAO fills the detached VO here before
			// it is added to the datasource.
			dao.populateDeattachedValueObject(rootVO, null, true);
			DWFVirtualDatasource.DWFVirtualDatasourceHandle hnd = ControleUtils.getDSVForControl(des.controleVO, authInfo);
			DWFVirtualDatasource.getSingleton().add(hnd, rootVO);
			result = (EntityVO) rootVO;
		}
		fireCrudEvent(des, (DynamicVO)result, "scriptAfterInsert");
		DWFDataSet.DataSetEntry entry = DWFDataSet.getSingleton().getEntry(authInfo.getAuthenticationID(), des.controleVO.getNumero());
		entry.addRow((DynamicVO) result);
		return result;
	}

	/**
	 * Entries whose key ends in _referenceFetch are not entities. They are pulled out first, which
	 * also removes them from the caller's map, and serve as the referenceFieldsToFecth of the
	 * entity with the same prefix. Example: keys Pedido and Pedido_referenceFetch save the Pedido
	 * rows and fetch the reference fields listed under Pedido_referenceFetch.
	 */
	private Collection doSaveDWFEntityBatchAsXML(Map rowsByEntity) throws Exception {
		Collection result = new ArrayList();
		Map fetchReferences = new HashMap();
		Iterator ite = rowsByEntity.entrySet().iterator();
		while (ite.hasNext()) {
			Map.Entry entry = (Map.Entry) ite.next();
			if (((String) entry.getKey()).endsWith("_referenceFetch")) {
				fetchReferences.put(entry.getKey(), entry.getValue());
				ite.remove();
			}
		}

		Iterator ite1 = rowsByEntity.entrySet().iterator();
		while (ite1.hasNext()) {
			Map.Entry entry = (Map.Entry) ite1.next();
			String entityName = (String) entry.getKey();
			Collection rows = (Collection) entry.getValue();

			Collection resultVOs = new ArrayList();
			Iterator ite2 = rows.iterator();
			while (ite2.hasNext()) {
				resultVOs.add(doSaveEntity(entityName, (Map) ite2.next(), READ_VO_AFTER_SAVE, dwfEntityFacade));
			}

			Map referenceFetchMap = (Map) fetchReferences.get(entityName + "_referenceFetch");
			result.add(buildEntityXMLElement(entityName, resultVOs, referenceFetchMap, null, true));
		}

		return result;
	}

	/**
	 * Insert-or-update for one row. Any entity whose main table is TDDPER is rejected. Values are
	 * first converted to their field types in the caller's map. With an incomplete key a new row
	 * is created; with a complete key the row is updated if found and created with that key
	 * otherwise.
	 */
	private Object doSaveEntity(String nomeInstancia, Map valores, int statusAfterSave, EntityFacade entityFacade) throws Exception {
		EntityDAO dao = (EntityDAO) entityFacade.getDAOInstance(nomeInstancia);
		DynamicVO vo = null;
		PersistentLocalEntity entity = null;
		EntityMetaData entityMetadata = dao.getEntity();
		if(entityMetadata.getEntityObject(entityMetadata.getMainObject()).getTable().equals("TDDPER")){
			throw (AuthorizationException)SKError.registry(TSLevel.ERROR, "CORE_E04766", new AuthorizationException("Operação não permitida."));
		}
		Iterator ite = valores.entrySet().iterator();
		while (ite.hasNext()) {
			Map.Entry entry = (Map.Entry) ite.next();
			Object typedValue = dao.getFieldTypedValue(entry.getValue(), (String) entry.getKey());
			// put on a key already present only replaces its value and is not a structural change,
			// so the entry-set iterator stays valid.
			valores.put((String) entry.getKey(), typedValue);
		}

		// isPrimaryKeyFilled decides the branch: an incomplete key never triggers a lookup and
		// goes straight to creation.
		if (!dao.isPrimaryKeyFilled(valores)) {
			vo = (DynamicVO) dao.getDefaultValueObjectInstance();
			ValueObjectManager.getSingleton().updateValueObject(vo, valores);
			entity = entityFacade.createEntity(nomeInstancia, (EntityVO) vo);
		} else {
			try {
				EntityPrimaryKey key = dao.buildPrimaryKeyFromPKValues(valores);
				entity = entityFacade.findEntityByPrimaryKey(nomeInstancia, key);
			} catch (FinderException ignored) {
			}

			if (entity != null) {
				vo = (DynamicVO) entity.getValueObject();
				ValueObjectManager.getSingleton().updateValueObject(vo, valores);
				entity.setValueObject((EntityVO) vo);
			} else {
				vo = (DynamicVO) dao.getDefaultValueObjectInstance();
				ValueObjectManager.getSingleton().updateValueObject(vo, valores);
				entity = entityFacade.createEntity(nomeInstancia, (EntityVO) vo);
			}
		}
		return READ_VO_AFTER_SAVE == statusAfterSave ? entity.getValueObject() : entity.getPrimaryKey();
	}

	/**
	 * Merges the defaults of one instance into its values. A default is used when the field is
	 * missing, null or an empty string. Example: defaults {A=1, B=2, C=3} with values {A="", B=5}
	 * give {A=1, B=5, C=3}.
	 */
	private void fillDefaultValues(FieldConfigManager.DefaultValueResolver defaultValueResolver, BigDecimal instanceId, Map propriedades) throws Exception {
		Map defaultValues = defaultValueResolver.getDefaultValue(instanceId);
		Iterator ite = defaultValues.entrySet().iterator();
		while (ite.hasNext()) {
			Map.Entry defValueEntry = (Map.Entry) ite.next();
			if (!propriedades.containsKey(defValueEntry.getKey())) {
				propriedades.put(defValueEntry.getKey(), defValueEntry.getValue());
			} else {
				Object curValue = propriedades.get(defValueEntry.getKey());
				if (curValue instanceof String) {
					curValue = StringUtils.getEmptyAsNull((String) curValue);	
				}
				if (curValue == null) {	
					curValue = defValueEntry.getValue();
					propriedades.put(defValueEntry.getKey(), curValue);
				}
			}
		}
	}

	/**
	 * Runs the script stored in the control property named type, if it is not empty. The script is
	 * added to the shared CRUDEventDomain under the id type:controlNumber, and the filter limits
	 * the batch to that id, so other scriptlets in the domain do not run. The script gets the root
	 * instance's DAO and the VO.
	 */
	private void fireCrudEvent(final DWFDescriptor des, DynamicVO vo, String type) throws Exception {
		PropriedadeControleVO propVO = des.controleVO.getPropriedades(type);
		if (propVO != null) {
			String script = StringUtils.getEmptyAsNull(propVO.getValor());
			if (script != null) {
				String scriptletId = type + ":" + des.controleVO.getNumero();
				Map scriptletFilter = new HashMap();
				scriptletFilter.put(scriptletId, null);
				BSHScriptlet.Domain domain = BSHScriptlet.getSharedInstance().getDomain("DWFShared", "CRUDEventDomain");
				domain.addNewScriptlet(scriptletId, script, 0);
				BSHScriptlet.Domain.ExecutionEnvironment executionEnvironment = domain.buildExecutionEnvironment();
				EntityDAO dao = dwfEntityFacade.getDAOInstance(getNomeEntidade(des.rootsInstVO));
				executionEnvironment.setDao(dao);
				executionEnvironment.setVo(vo);
				executionEnvironment.setScriptletFilter(scriptletFilter);
				executionEnvironment.executeBatch(null);
			}
		}
	}

	/**
	 * An instance with a parent resolves to the parent's name; a root instance uses its own name.
	 */
	private String getNomeEntidade(InstanciaVO vo) {
		return vo.getNumeroPai() == null ? vo.getNome() : vo.getInstanciaPai().getNome();
	}

	/**
	 * Converts a key value only when it is not already the field's type; values of other field
	 * types pass through unchanged.
	 */
	private Object getPrimaryKeyMemberTypedValue(Object value, EntityPropertyDescriptor fd) throws Exception {
		Object typedValue = value;
		// tipo 0 = data/hora, tipo 2 = numero
		switch(fd.getField().getType()) {
			case 0: if(!(value instanceof Timestamp)) {
				 						  typedValue = TimeUtils.buildTimestamp(value.toString());
									  } 
									  break;
			case 2: if(!(value instanceof BigDecimal)) {
						   			   typedValue = BigDecimalUtil.valueOf(value.toString()); 
								   } 
								   break;
		}
		return typedValue;
	}

	/**
	 * Same lookup as at the start of buildDWFDescriptor: control, then its screen, then the
	 * screen's instance. A control with no screen raises PersistenceException.
	 */
	private InstanciaVO getRootInstance(BigDecimal idTela) throws Exception {
		ControleTelaVO controleVO = (ControleTelaVO) coreEntityFacade.findEntityByPrimaryKey("dd.ControleTela", new Object[]{idTela}).getValueObject();
		TelaVO telaVO = (TelaVO) controleVO.getSubControle();
		if(telaVO == null) {
			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E04767", new PersistenceException("Controle " + idTela + " não está relacionado à uma tela."));
		}
		return (InstanciaVO) coreEntityFacade.findEntityByPrimaryKey("dd.Instancia", new Object[]{telaVO.getNumeroInstancia()}).getValueObject();
	}

	private String getTipoColunaSGBD(String tipo, String tipoApresentacao) {
		if("S".equals(tipo)) {
			if(tipoApresentacao.equals("O")) {
				return "VARCHAR(10)";
			} else if(tipoApresentacao.equals("T")) {
				return "VARCHAR2(1000)";
			} else {
				return "VARCHAR(50)";
			}
		} else if("I".equals(tipo)) {
			return "NUMBER(10)";
		} else if("F".equals(tipo)){
			return "FLOAT";
		} else if("D-H".indexOf(tipo) > -1) {
			return "DATE";
		} else if("T".indexOf(tipo) > -1) {
			return "NUMBER(5)";
		} else if("B".equals(tipo)) {
			return "BLOB";
		} else if("C".equals(tipo)) {
			return "CLOB";
		}
		throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E04768", new IllegalArgumentException("Tipo de coluna não pode ser convertido para um tipo SGDB válido: " + tipo + ", " + tipoApresentacao));
	}

	/**
	 * Creates one dd.AtributoCampo per map, taking keys nome and valor, all bound to field number
	 * nuCampo.
	 */
	private void incluirAtributosCampoTabelaAdicional(BigDecimal nuCampo, Collection atributos) throws Exception {
		Iterator ite = atributos.iterator();
		while (ite.hasNext()) {
			Map atributo = (Map) ite.next();
			AtributoCampoVO atribVO = (AtributoCampoVO) ValueObjectManager.getSingleton().getValueObjectProxy(AtributoCampoVO.class);
			atribVO.setNumeroCampo(nuCampo);
			atribVO.setNome((String) atributo.get("nome"));
			atribVO.setValor((String) atributo.get("valor"));
			coreEntityFacade.createEntity("dd.AtributoCampo", atribVO);
		}
	}

	/**
	 * Creates one dd.OpcaoCampo per map for field nuCampo. The map key descricao fills the option
	 * text; valor and padrao fill their namesakes.
	 */
	private void incluirOpcoesCampoTabelaAdicional(BigDecimal nuCampo, Collection opcoes) throws Exception {
		Iterator ite = opcoes.iterator();
		while (ite.hasNext()) {
			Map opcao = (Map) ite.next();
			OpcaoCampoVO opVO = (OpcaoCampoVO) ValueObjectManager.getSingleton().getValueObjectProxy(OpcaoCampoVO.class);
			opVO.setNumeroCampo(nuCampo);
			opVO.setOpcao((String) opcao.get("descricao"));
			opVO.setValor((String) opcao.get("valor"));
			opVO.setPadrao((String) opcao.get("padrao"));
			coreEntityFacade.createEntity("dd.OpcaoCampo", opVO);
		}
	}
	
	/**
	 * Loads the matching DWF rows as value objects and hands them to the virtual datasource as its
	 * initial contents.
	 */
	private void populateVDS(DWFVirtualDatasource.DWFVirtualDatasourceHandle hnd, String entityName, String criteria, Object[] criteriaParams) throws Exception {
        FinderWrapper finder = new FinderWrapper(entityName, criteria, criteriaParams);
        Collection result = dwfEntityFacade.findByDynamicFinderAsVO(finder);
        DWFVirtualDatasource.getSingleton().initialize(hnd, result);
	}
	
	/**
	 * Used on update: values are applied only for the root instance (empty path) and for instances
	 * reached through a one-to-one path. Values for other instances in the descriptor are not
	 * written.
	 */
	private void populateValueObject(DynamicVO rootVO, Map propriedadesPorInstancia, DWFDescriptor des) throws Exception {
	    Iterator ite = propriedadesPorInstancia.entrySet().iterator();
	    while(ite.hasNext()) {
	        Map.Entry entry = (Map.Entry) ite.next();
	        Map propriedades = (Map) entry.getValue();
	        InstancePathNode pathNode = (InstancePathNode) des.instancePathNodes.get(entry.getKey());
	        if(pathNode.getPathList().isEmpty() || pathNode.isOneToOne()) {
				setInstanceProperties(rootVO, (InstancePathNode) des.instancePathNodes.get(entry.getKey()), propriedades);
	        }
	    }
	}

	/**
	 * Saves each row map of each entity through doSaveEntity in key mode. The result maps every
	 * entity name to the list of saved primary keys, in row order.
	 */
	private Map saveEntityBatch(Map rowsByEntity, EntityFacade entityFacade) throws MGEModelException {
		JapeSession.SessionHandle hndSession = null;
		try {
			hndSession = JapeSession.open();
			setupContext();
			
			Map result = new HashMap();
			Iterator ite = rowsByEntity.entrySet().iterator();
			while(ite.hasNext()) {
				Map.Entry entry = (Map.Entry) ite.next();
				String entityName = (String) entry.getKey();
				Collection rows = (Collection) entry.getValue();
				Collection pks = new ArrayList();
				result.put(entityName, pks);
				Iterator ite2 = rows.iterator();
				while (ite2.hasNext()) {
					pks.add(doSaveEntity(entityName, (Map) ite2.next(), READ_PK_AFTER_SAVE, entityFacade));
				}
			}
			return result;
		} catch(Exception e) {
			throwMGEModelExceptionRollingBack(e);
			return null;
		} finally {
			JapeSession.close(hndSession);
		}
	}

	/**
	 * Walks the path from the root VO, creating a default VO for each missing step and attaching
	 * it under the instance name, then writes the properties on the last VO. An empty path writes
	 * on the root itself. Example: path [A, B] fills root.A.B, creating A and B when absent.
	 */
	private void setInstanceProperties(DynamicVO rootVO, InstancePathNode pathNode, Map properties) throws Exception {
		DynamicVO settingVO = rootVO;
		DynamicVO vo;

		Iterator ite = pathNode.getPathList().iterator();
		while (ite.hasNext()) {
			InstancePathNode curPathNode = (InstancePathNode) ite.next();
			InstanciaVO instVO = curPathNode.getInstanciaVO();
			String nomeInstancia = instVO.getNome();

			vo = (DynamicVO) settingVO.getProperty(nomeInstancia);
			if (vo == null) {
				vo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance(getNomeEntidade(instVO));
				settingVO.setProperty(nomeInstancia, vo);
			}
			settingVO = vo;
		}

		ValueObjectManager.getSingleton().updateValueObject(settingVO, properties);
	}

	/**
	 * Updates a form's row after checking right 'A'. The row is loaded from the entity, or, for a
	 * virtual datasource, the cached row is cloned so changes reach the datasource only through
	 * virtualDs.update. The values are applied and scriptBeforeUpdate runs before the write,
	 * scriptAfterUpdate runs after it, and the row is replaced in the user's DWFDataSet entry.
	 */
	private EntityVO updateDWF(EntityPrimaryKey key, DWFDescriptor des) throws Exception {
		checkAccess(des, "A");
		JdbcWrapper jdbcWrapper = null;
		try {
			DynamicVO rootVO = null;
			EntityVO result = null;
			Map propriedadesPorInstancia = des.propriedadesPorInstancia;
			InstanciaVO rootInstVO = des.rootsInstVO;
			String entityName = getNomeEntidade(rootInstVO);
			if (!des.virtualDatasource) {
				PersistentLocalEntity entityProxy = dwfEntityFacade.findEntityByPrimaryKey(entityName, key);
				rootVO = (DynamicVO) entityProxy.getValueObject();
				populateValueObject(rootVO, propriedadesPorInstancia, des);
				fireCrudEvent(des, rootVO, "scriptBeforeUpdate");
				entityProxy.setValueObject((EntityVO) rootVO);
				result = entityProxy.getValueObject();
			} else {
				DWFVirtualDatasource.DWFVirtualDatasourceHandle hnd = ControleUtils.getDSVForControl(des.controleVO, authInfo);
				DWFVirtualDatasource virtualDs = DWFVirtualDatasource.getSingleton();
				rootVO = virtualDs.getRow(hnd, key);
				rootVO = (DynamicVO) rootVO.buildClone();

				populateValueObject(rootVO, propriedadesPorInstancia, des);
				fireCrudEvent(des, rootVO, "scriptBeforeUpdate");
				virtualDs.update(hnd, rootVO);
				
				EntityDAO dao = dwfEntityFacade.getDAOInstance(entityName);
				dao.populateDeattachedValueObject(rootVO, null, false);
				result = (EntityVO) rootVO;
			}
			
			fireCrudEvent(des, (DynamicVO) result, "scriptAfterUpdate");
			DWFDataSet.DataSetEntry entry = DWFDataSet.getSingleton().getEntry(authInfo.getAuthenticationID(), des.controleVO.getNumero() );
			entry.updateRow(key, (DynamicVO) result);
			return result;
		} finally {
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
		}
	}

	/**
	 * Everything one form write needs, filled by buildDWFDescriptor: the screen control, the root
	 * instance, values grouped by instance number, the InstanciaVO per number, the path node per
	 * number, and whether the control uses a virtual datasource.
	 */
	private class DWFDescriptor {

		ControleTelaVO controleVO;
		
	    InstanciaVO rootsInstVO;

	    Map instancePathNodes;
	    
	    Map instancias;

	    Map propriedadesPorInstancia;
	    
	    boolean virtualDatasource;
	    
	    public DWFDescriptor(Map propriedadesPorInstancia, Map instancias, InstanciaVO rootsInstVO) {
	        this.propriedadesPorInstancia = propriedadesPorInstancia;
	        this.instancias = instancias;
	        this.rootsInstVO = rootsInstVO;
	    }
	    
	    public void setPathNodes(Map nodes) {
	    	this.instancePathNodes = nodes;
	    }
	}	
	
	/**
	 * Deferred cleanup that drops a table in its own JDBC session. Errors are printed and not
	 * rethrown, so the other tasks in afterCompletion still run.
	 */
	private static class TableDropper implements Runnable {

		private String tableName;
		
		public TableDropper(String tName) {
			this.tableName = tName;
		}

		public void run() {
			JdbcWrapper c = null;
			try {
				c = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				c.openSession();
				Statement stm = c.getConnection().createStatement();
				stm.executeUpdate("DROP TABLE " + quoteIdentifier(c.getConnection(), tableName));
			} catch(Throwable ignored) {
				ignored.printStackTrace();
			} finally {
				if(c != null) c.closeSession();
			}
		}
	}
	
	/**
	 * Script evaluator with a void result that runs scriptText against one VO per eval call. Each
	 * call compiles, injects the context variables, and exposes the VO as vo and an EasySQL
	 * limited to 100 rows as sql.
	 */
	public static class CRUDScriptEvaluer extends DefaultScriptEvaluer {
		
		private BSHScriptedMethod scriptedMethod;
		
		private EntityDAO dao;
		
		private String scriptText;
		
		public CRUDScriptEvaluer(String scriptText, EntityDAO dao) {
			this.scriptText = scriptText;
			this.dao = dao;
			setVoidResult(true);
		}

		public void eval(DynamicVO vo) throws Exception {
			EasySQL easySQL = null;
    		try {
	    		compile();
	    		Map localVars = new HashMap();
	    		easySQL = new EasySQL(dao.buildJdbcWrapper());
	    		easySQL.setMaxRows(100);
	    		this.injectContext(localVars);
	    		localVars.put("vo", vo);
	    		localVars.put("sql", easySQL);
	    		try {
	    			scriptedMethod.executeVoid(localVars);
	    		} catch(Exception e) {
				    // Any script failure is reported with the script text, keeping the original
				    // exception as its cause.
				    PersistenceException error = (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E04769", new PersistenceException("CRUD Script inválido para tela DWF: " + scriptText));
				    error.initCause(e);
				    throw error;
	    		}
    		} finally {
    			// The EasySQL is closed even when the script fails.
    			if(easySQL != null) easySQL.close();
    		}
		}

		/**
		 * Builds the one scripted method that eval runs from scriptText.
		 */
		protected void prepareScriptedMethods() throws Exception {
			this.scriptedMethod = buildScriptedMethod(scriptText);
		}
	}
}
