package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.data.vo.AtributoCampoVO;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.ObjectNotFoundException;

public class TelasAdicionaisHelper {
	
	EntityFacade dwfFacade = null;
	private static final String GRIDFOOTER_ATTR = "gridFooterOper";
	
	public TelasAdicionaisHelper(){
		// The DWF facade is fetched once and shared by every method of this instance.
		dwfFacade = EntityFacadeFactory.getDWFFacade();
	}
	
	/**
	 * Obtem todos os atributos de um campo.
	 * 
	 * @param nuCampo
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("static-access")
	public Map<String, String> getAtributosCampo(BigDecimal nuCampo) throws Exception{
		Map<String,String> atributos = new HashMap<String,String>();
		JdbcWrapper jdbc = null;
		ResultSet rset = null;
		try{
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql( "SELECT RTRIM(NOME), VALOR" );
			sql.appendSql( " FROM TDDPCO" );
			sql.appendSql( " WHERE NUCAMPO = :NUCAMPO" );
			// The filter compares upper-cased trimmed names, but the map key keeps the stored
			// case. If a name appears twice, the last row read wins. An empty map means none of
			// these attributes are set.
			sql.appendSql( " AND UPPER(RTRIM(NOME)) IN ");
			sql.appendSql( "('NUCASASDECIMAIS', 'VISIVEL', 'REQUERIDO', 'READONLY','UITABNAME','UIGROUPNAME','COMBOBOX', 'NULLABLE')" );
			sql.setNamedParameter("NUCAMPO", nuCampo);
			rset = sql.executeQuery();
			while(rset.next())
				atributos.put(rset.getString(1), rset.getString(2));
	
		}catch( Exception e ){
			MGEModelException.throwMe(e);
		}finally{
			if (rset!=null)rset.close();
			jdbc.closeSession(jdbc);
		}
		return atributos;
	}
	
	
	/**
	 * Cria uma restricao NOT NULL em um campo, desde que a tabela nao tenha registros onde o campo esta com valor nulo
	 * 
	 * @param nomeInstancia
	 * @param campoVO
	 * @return TRUE se nao possuir campos nulos, do contrario FALSE
	 * @throws Exception
	 */
	public boolean makeFieldNotNull(String nomeInstancia, DynamicVO campoVO) throws Exception {
		boolean isNotNull = false;
		JdbcWrapper jdbc = null;
		PreparedStatement ps = null;
		
		CampoData fieldData = new CampoData(campoVO);
		
		// The null check comes first: a NOT NULL constraint cannot be added while any row holds
		// NULL in the column. The method returns true whenever no NULLs exist, even if the column
		// was already NOT NULL and no DDL ran.
		if(!this.hasNullValues(fieldData.tableName, fieldData.fieldName)) {
	        
			if(this.isNullable(nomeInstancia, fieldData.fieldName)) {
				jdbc = dwfFacade.getJdbcWrapper();
		        try {
		            jdbc.openSession();
		            String alterTableSQL="";
		        
		            // Dialect 1 needs the column type restated in ALTER COLUMN. Other dialects use
		            // MODIFY, with the COLUMN keyword added for MySQL, e.g. " ALTER TABLE T MODIFY
		            // COLUMN C NOT NULL ".
		            switch(jdbc.getDialect()) {
		            case 1: // SQL Server exige o tipo da coluna no ALTER COLUMN
		            	
		            	String tipoColuna = getTipoColuna(jdbc,fieldData.tableName, fieldData.fieldName);
		            	
		            	alterTableSQL = String.format(" ALTER TABLE %s ALTER COLUMN %s %s NOT NULL ",
		                		fieldData.tableName, fieldData.fieldName, tipoColuna);
		                break;
		                            
		    		default:
		    			boolean mysql = jdbc.getDatabaseVendor().contains("mysql");
		    			alterTableSQL = String.format(" ALTER TABLE %s MODIFY %s%s NOT NULL ",
		    					fieldData.tableName, mysql ? "COLUMN " : "", fieldData.fieldName);
		    			break;
		            }
		            
		            ps = jdbc.getPreparedStatement(alterTableSQL);
		            ps.executeUpdate();
		            // The entity is restarted only after the DDL succeeded, so it is reloaded
		            // against the altered table.
		            DataDictionaryUtils.restartEntity(fieldData.tableName);
		        }
		        catch (Exception e) {
		        	MGEModelException.throwMe(e);
		        }
		        finally{
		            jdbc.closeSession(jdbc);
		        }
			}
			isNotNull = true; 
		}
		
		
		return isNotNull;
	}
	
	/**
	 * Insere um valor requisitado em campos que ja estejam criados mas ainda nao possuem valor nas tabelas
	 * 
	 * @param campoVO que o sistema pede
	 * @param valueToSave valor a ser inserido
	 * @throws Exception
	 */
	public void saveDefaultValues(DynamicVO campoVO, String valueToSave) throws Exception {
		JdbcWrapper jdbc = dwfFacade.getJdbcWrapper();
		PreparedStatement ps = null;
		CampoData fieldData = new CampoData(campoVO);
		
        try {
            jdbc.openSession();
            // Only rows where the column is NULL are updated, so existing values are never
            // overwritten. The value is bound as a parameter, while table and column names are
            // formatted into the text.
            String alterTableSQL=String.format(" UPDATE %s SET %s=? WHERE %s IS NULL ",
            				fieldData.tableName, fieldData.fieldName, fieldData.fieldName);
        
            ps = jdbc.getPreparedStatement(alterTableSQL);
            ps.setObject(1, valueToSave);			
			ps.executeUpdate();
			// The entity is restarted after the update, using the same table name as the
			// statement.
			DataDictionaryUtils.restartEntity(fieldData.tableName);
            
		}catch (Exception e) {
			MGEModelException.throwMe(e);
		}
		finally{
            jdbc.closeSession(jdbc);
        }
	}
	
	/**
	 * Verifica se dentro de um de tabela ha campos que estejam com valores nullos
	 * 
	 * @param nomeTab nome da tabela a ser pesquisada
	 * @param nomeCampo nome do campo a ser pesquisado
	 * @return TRUE se encontrar um ou mais registros, do contrario FALSE
	 * @throws Exception
	 */
	public boolean hasNullValues(String nomeTab, String nomeCampo)throws Exception{
		boolean hasNull = false;
		JdbcWrapper jdbc = null;
		ResultSet rset = null;
		String selectNullSQL=String.format(" SELECT COUNT(*) FROM  %s WHERE %s IS NULL ",
				nomeTab, nomeCampo);
		jdbc = dwfFacade.getJdbcWrapper();
        try {
            jdbc.openSession();
            
            NativeSql sql = new NativeSql(jdbc);
            sql.appendSql(selectNullSQL);
    
            rset = sql.executeQuery();
            // COUNT(*) always returns exactly one row, so next() is not checked.
            rset.next(); 
            hasNull = rset.getInt(1) > 0;
        }catch (Exception e) {
        	MGEModelException.throwMe(e);
        }finally{
        	if(null!=rset)rset.close();
        	jdbc.closeSession(jdbc);
        }
		return hasNull;
	}
	
	/**
	 * Verifica e modifica o campo para que aceite valores nulos.
	 * 
	 * @param nomeInstancia nome da instancia da entidade do campo
	 * @param campoVO
	 * @throws Exception
	 */
	
	public void setCampoAsNullable(String nomeInstancia, DynamicVO campoVO) throws Exception {

		JdbcWrapper jdbc = null;
		CampoData fieldData = new CampoData(campoVO);
		
		try {
			
			// The DDL runs only when the entity metadata reports the column as NOT NULL. Otherwise
			// nothing is changed.
			if (!isNullable(nomeInstancia,fieldData.fieldName)) {

				jdbc = dwfFacade.getJdbcWrapper();
				jdbc.openSession();
	
				
				String alterTableSQL="";
				
				switch(jdbc.getDialect()) {
	            // This uses the same dialect split as makeFieldNotNull, with NULL in place of NOT
	            // NULL.
	            case 1: // SQL Server exige o tipo da coluna no ALTER COLUMN
	            	
	            	String tipoColuna = getTipoColuna(jdbc, fieldData.tableName, fieldData.fieldName);
	            	
	            	alterTableSQL = String.format(" ALTER TABLE %s ALTER COLUMN %s %s NULL ",
	                		fieldData.tableName, fieldData.fieldName, tipoColuna);
	                break;
	                            
	    		default:
	    			boolean mysql = jdbc.getDatabaseVendor().contains("mysql");
	    			alterTableSQL = String.format(" ALTER TABLE %s MODIFY %s%s NULL ",
	    					fieldData.tableName, mysql ? "COLUMN " : "", fieldData.fieldName);
	    			break;
	            }
				
				PreparedStatement ps = jdbc.getPreparedStatement(alterTableSQL);
				
				ps.executeUpdate();
				DataDictionaryUtils.restartEntity(fieldData.tableName);
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			jdbc.closeSession(jdbc);
		}
	}

	
	/**
	 * Verifica se um campo aceita valor nullo ou nao
	 * 
	 * @param nomeInstancia
	 * @param nomeCampo
	 * @return TRUE se o campo aceitar nulo, do contrario FALSE
	 * @throws Exception
	 */
	public boolean isNullable(String nomeInstancia, String nomeCampo) throws Exception{
		EntityDAO entityDAO = dwfFacade.getDAOInstance(nomeInstancia);
        // nomeCampo is looked up exactly as given among the entity's fields by name.
        Map fields = entityDAO.getSQLProvider().getAllFieldsByName();
        EntityPropertyDescriptor epd = (EntityPropertyDescriptor) fields.get(nomeCampo);    

        return epd.getColumnMetadata().isNullable();
	}
	
	/**
	 * Metodo responsavel por criar ou alterar um atributo do campo.
	 * O atributo gridFooterOper e' removido quando o valor vier vazio.
	 * @param nuCampo
	 * @param nome
	 * @param valor
	 * @throws Exception
	 */
	public void createOrUpdateAtributoCampo(BigDecimal nuCampo, String nome, String valor) throws Exception {
		AtributoCampoVO atributoVO = null;
		final EntityFacade coreFacade = EntityFacadeFactory.getCoreFacade(); 
		try {
			// A missing attribute raises ObjectNotFoundException, which sends the flow to the
			// create branch below.
			atributoVO = (AtributoCampoVO) coreFacade.findEntityByPrimaryKeyAsVO("dd.AtributoCampo",new Object[]{nuCampo, nome}, AtributoCampoVO.class);
			atributoVO.setValor(valor);
			
			//Se for o gridFooterOper e se o usuario quiser apagar o valor setado
			if(GRIDFOOTER_ATTR.equals(nome)){
				// Only gridFooterOper is deleted when the value is empty or null. Other attributes
				// keep an empty value.
				if (StringUtils.getEmptyAsNull(valor)==null){
					coreFacade.removeEntity("dd.AtributoCampo", new Object[]{nuCampo, nome});
				}else{
					PersistentLocalEntity atributoEntity = coreFacade.findEntityByPrimaryKey("dd.AtributoCampo",	new Object[] { nuCampo, nome });
					atributoEntity.setValueObject(atributoVO);
				}
			}else{
				PersistentLocalEntity atributoEntity = coreFacade.findEntityByPrimaryKey("dd.AtributoCampo",	new Object[] { nuCampo, nome });
				atributoEntity.setValueObject(atributoVO);
			}
		} catch (ObjectNotFoundException e) {
			// No record is created for an empty gridFooterOper, so clearing an attribute that does
			// not exist does nothing.
			if(!GRIDFOOTER_ATTR.equals(nome)|| StringUtils.getEmptyAsNull(valor)!=null){
				atributoVO = (AtributoCampoVO) coreFacade.getDefaultValueObjectInstance("dd.AtributoCampo", AtributoCampoVO.class);
				atributoVO.setNumeroCampo(nuCampo);
				atributoVO.setNome(nome);
				atributoVO.setValor(valor);
				coreFacade.createEntity("dd.AtributoCampo", atributoVO);
			}
		}
	}
	
	/**
	 * Metodo responsavel por buscar o tipo de uma determinada coluna de uma tabela
	 * Necessario para alterar colunas em sql server, que exige o tipo da coluna
	 * @param jdbc
	 * @param tabela
	 * @param coluna
	 * @return
	 * @throws SQLException
	 */
	public String getTipoColuna(JdbcWrapper jdbc, String tabela, String coluna) throws SQLException {
	  
		
		String tipo = null;
	  // The type is rebuilt from JDBC metadata, e.g. DECIMAL with size 10 and 2 digits gives
	  // "DECIMAL(10,2)" and VARCHAR with size 20 gives "VARCHAR(20)". Any other type name is
	  // returned as is, and null is returned when no metadata row matches.
	  DatabaseMetaData meta = jdbc.getConnection().getMetaData();
	  ResultSet rs = meta.getColumns(null, null, tabela, coluna);
	  if (rs.next()){
		 
		  tipo = rs.getString("TYPE_NAME");
		  // The match is case-sensitive, and any name containing CHAR (NVARCHAR too) gets a size.
		  if(tipo.contains("CHAR") || tipo.contains("DECIMAL")){
			  tipo += "("+rs.getString("COLUMN_SIZE");
			  if(tipo.contains("DECIMAL")){
				  tipo += ","+rs.getString("DECIMAL_DIGITS");
			  }
			  tipo += ")";
		  }		  
	  }
	  return tipo;
	}
	
	/**
	 * Classe usada para facilitar a manipulacao de campos recebidos no formato VO
	 */
	static class CampoData{
		
		String tableName;
		String fieldName;
		String fieldType;
		String fieldPresentation;

		/**
		 * Values are read from the NOMETAB, NOMECAMPO, TIPCAMPO and TIPOAPRESENTACAO properties of
		 * the field VO.
		 */
		CampoData(DynamicVO campoData){
			this.tableName = (String) campoData.getProperty("NOMETAB");
			this.fieldName = (String) campoData.getProperty("NOMECAMPO");
			this.fieldType = (String) campoData.getProperty("TIPCAMPO");
			this.fieldPresentation = (String) campoData.getProperty("TIPOAPRESENTACAO");
		}
		
		String getFieldScript() throws Exception{
			StringBuffer fieldScript = new StringBuffer();
			String SGDBType = DataDictionaryUtils.getSGDBColulmnType(fieldType, fieldPresentation);

    		// This produces the column name, a space, and the database type mapped from the field
    		// type and presentation.
    		fieldScript.append(fieldName).append(" ").append(SGDBType);

			return fieldScript.toString();
		
		}
		
		
	}

}
