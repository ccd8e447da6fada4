/*
 * Builds the grid rows for a budget transfer screen. loadCustomData reads the selected goal,
 * filter JSON and reversal settings from JapeSession properties and returns MetaAtual value
 * objects. filtrarMetasAtuais runs the TransferenciaOrcamentariaSPBean_queRecursoDisponivel.sql
 * query for the goal, has inserirFiltros enable and bind one condition per filter key, and copies
 * each row into a MetaAtual VO with rounded amounts. In reversal mode filtrarMetasEstorno reads
 * the negative-sign TGMTRA lines of a transfer, turns each line's key columns into a filter map
 * keyed by ChaveEntidade names, and calls filtrarMetasAtuais once per line, concatenating the
 * results.
 */
package br.com.meldaria.modelcore.crudlisteners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.facades.TransferenciaOrcamentariaSPBean;
import br.com.meldaria.modelcore.util.DatasetCRUDListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TransferenciaOrcamentariaCrudListener extends DatasetCRUDListenerAdapter {

	/**
	 * Key columns of a TGMTRA line, used as the SELECT list in filtrarMetasEstorno and then looked
	 * up one by one in ChaveEntidade to build a filter map; every entry matches some ChaveEntidade
	 * value, so every column read becomes a filter.
	 */
	private static String[] camposSignificativos = {"DTREF",
			"CODEMP",
			"CODPARC",
			"CODLOCAL",
			"CODREG",
			"CODPROD",
			"CODGRUPOPROD",
			"CODCENCUS",
			"CODNAT",
			"CODUF",
			"CODCID",
			"CODPAIS",
			"CODTIPPARC",
			"CODVEND",
			"CODGER",
			"CODPROJ",
			"MARCA",
			"CODGRUPONAT"
	};

	@Override
	public Collection loadCustomData(FinderWrapper finder) throws Exception {
		Collection voCollection = new ArrayList();		
		BigDecimal codMeta = BigDecimalUtil.getValueOrZero(JapeSession.getPropertyAsBigDecimal("br.com.meldaria.transferencia.orcamentaria.meta.selecionada"));
		String filtrosString = JapeSession.getPropertyAsString("br.com.meldaria.transferencia.orcamentaria.filtros.selecionados");
		// The transfer code defaults to zero and the reversal flag to false when their properties
		// are absent.
		BigDecimal codTransf = BigDecimalUtil.getValueOrZero(JapeSession.getPropertyAsBigDecimal("br.com.meldaria.transferencia.orcamentaria.transferencia.estorno"));
		boolean filtrarEstorno = JapeSession.getPropertyAsBoolean("br.com.meldaria.transferencia.orcamentaria.filtrar.estorno", false);
		if (codMeta.compareTo(BigDecimal.ZERO) > 0) {
			// Reversal mode ignores the filter string and rebuilds filters from the transfer's own
			// lines.
			if (filtrarEstorno) {
				voCollection = this.filtrarMetasEstorno(codMeta, codTransf);
			}else {
				voCollection = this.filtrarMetasAtuais(codMeta, filtrosString, null);
			}
		}		
		return voCollection;
	}

	/**
	 * Only one filter source is applied: a non-blank JSON string takes precedence over filtrosMap,
	 * and when neither is given the query runs with only CODMETA bound and inserirFiltros is never
	 * called.
	 */
	private Collection filtrarMetasAtuais(BigDecimal codMeta, String filtrosString, Map<String, Object> filtrosMap) throws Exception {
		Collection voCollection = new ArrayList();
		JdbcWrapper jdbc = null;
    	NativeSql queRecursoDisponivel = null;
    	
    	try {
    		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    		jdbc = dwfEntityFacade.getJdbcWrapper();
    		// The session is opened before the query is built and closed in the outermost finally,
    		// after the result set and the NativeSql resources are released in the inner ones.
    		jdbc.openSession();
    		
    		try {
	    		queRecursoDisponivel = new NativeSql(jdbc);
    			queRecursoDisponivel.loadSql(TransferenciaOrcamentariaSPBean.class, "TransferenciaOrcamentariaSPBean_queRecursoDisponivel.sql");
    			queRecursoDisponivel.setNamedParameter("CODMETA", codMeta);    			
    			if ((filtrosString != null) && (StringUtils.getEmptyAsNull(filtrosString) != null)) {
    				// The JSON is read as a map from ChaveEntidade names such as EMPRESA to lists
    				// of values, the shape inserirFiltros casts each entry to.
    				queRecursoDisponivel = this.inserirFiltros(queRecursoDisponivel, JsonUtils.convertStringToJsonObjectToMap(filtrosString));
    			}else if ((filtrosMap != null) && (!filtrosMap.isEmpty())) {
    				queRecursoDisponivel = this.inserirFiltros(queRecursoDisponivel, filtrosMap);
    			}
    			
    			ResultSet rs = null;
    			
    			try {
	    			EntityDAO dao = dwfEntityFacade.getDAOInstance("MetaAtual");    			
	    			// The MetaAtual field descriptors drive the copy: each field is filled from
	    			// the column of the same name when the query returns one, otherwise set to
	    			// null.
	    			Map fields = dao.getSQLProvider().getAllFieldsByName();    			
	    			
	    			rs = queRecursoDisponivel.executeQuery();    			
	    			while (rs.next()) {    				
	    				DynamicVO vo = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("MetaAtual");    				
	    				vo.setAceptTransientProperties(true);    				
	    				Iterator ite = fields.entrySet().iterator();    				
	    				while (ite.hasNext()) {    					
	    					EntityPropertyDescriptor epd = (EntityPropertyDescriptor)((Map.Entry)ite.next()).getValue();    					
	    					String name = epd.getField().getName();    					
	    					try {    					
	    						// findColumn throws SQLException for a column the query does not
	    						// return, and that exception is what sends a field to the null
	    						// branch.
	    						rs.findColumn(name);    				
			    				vo.setProperty(name, dao.getColumnFromResultSet(rs, epd, name));    					
	    					}catch (SQLException e) { //Other columns
			    				vo.setProperty(name, null);    					
	    					}    				
	    				}    				
	    				
	    				// These amounts overwrite whatever the field loop copied; nulls become
	    				// zero before rounding to 2 decimals. SALDO is orcado minus realizado
	    				// taken before rounding, and EXTRAS does not enter it: ORCADO 1000 and
	    				// REALIZADO 250.5 give SALDO 749.50.
	    				BigDecimal orcado = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("ORCADO"));    				
	    				BigDecimal realizado = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("REALIZADO"));    				
	    				BigDecimal extras = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("EXTRAS"));
	    				
	    				vo.setProperty("ORCADO", BigDecimalUtil.getRounded(orcado, 2));    				
	    				vo.setProperty("REALIZADO", BigDecimalUtil.getRounded(realizado, 2));    				
	    				vo.setProperty("EXTRAS", BigDecimalUtil.getRounded(extras, 2));    				
	    				vo.setProperty("SALDO", BigDecimalUtil.getRounded(orcado.subtract(realizado), 2));	
	    				// Each row starts with a zero VLRTRANSF.
	    				vo.setProperty("VLRTRANSF", BigDecimal.ZERO);    				
	    				vo.setProperty("DHALTERMAX", rs.getTimestamp("DHALTERMAX"));    				
	    				
	    				dao.populateDeattachedValueObject(vo, null, true, false, false, false);    				
	    				
	    				voCollection.add(vo);
	    			}
    			}finally {    				
	    			JdbcUtils.closeResultSet(rs);
    			}
    		}finally {    			
    			NativeSql.releaseResources(queRecursoDisponivel);
    		}
    	}finally {    		
    		JdbcWrapper.closeSession(jdbc);
    	}
    	
    	return voCollection;
	}

	/**
	 * Reads the lines of transfer codTrans for the goal with negative SINAL and runs
	 * filtrarMetasAtuais once per line, so a goal row matched by several lines appears once for
	 * each of them in the returned collection.
	 */
	private Collection filtrarMetasEstorno(BigDecimal codMeta, BigDecimal codTrans) throws Exception {
		Collection voCollection = new ArrayList();
		JdbcWrapper jdbc = null;
    	NativeSql query = null;
    	
    	try {
    		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    		jdbc = dwfEntityFacade.getJdbcWrapper();
    		// The nested filtrarMetasAtuais calls open and close their own sessions while this
    		// result set is still being read.
    		jdbc.openSession();
    		
    		try {
    			jdbc = dwfEntityFacade.getJdbcWrapper();
    			query = new NativeSql(jdbc);
    			query.appendSql(" SELECT ");
    			// Because the SELECT list is exactly camposSignificativos, every getObject by name
    			// in the loop below finds its column.
    			query.appendSql(StringUtils.getArrayCommaSeparated(camposSignificativos));
    			query.appendSql(" FROM ");
    			query.appendSql("   TGMTRA ");
    			query.appendSql(" WHERE ");
    			query.appendSql(" 	SINAL < 0 ");
    			query.appendSql(" 	AND CODMETA = :CODMETA AND NUTVO = :NUTVO ");
    			query.setNamedParameter("CODMETA", codMeta);
    			query.setNamedParameter("NUTVO", codTrans);
    			
    			ResultSet rs = null;
    			Map<String, Object> filtros = new HashMap();				
    			List<Object> valores = new ArrayList();				
    			try {
    				rs = query.executeQuery();
    				while(rs.next()) {    					
    					valores = new ArrayList();    					
    					filtros = new HashMap();
    					// Each column becomes a one-element list under its ChaveEntidade name, and
    					// a null column value is still stored as a list holding null. CODVEND is
    					// stored under VENDEDORITEM, since valueOfAlter returns the first constant
    					// with that value.
    					for (int i = 0; i < this.camposSignificativos.length; i++) {						
    						valores = new ArrayList();
    						String nomeColuna = this.camposSignificativos[i];    						
    						valores.add(rs.getObject(nomeColuna));    						
    						ChaveEntidade entidade = ChaveEntidade.valueOfAlter(nomeColuna);    						
    						if (entidade!= null) {    							
    							if (filtros.containsKey(nomeColuna)) {    								
    								filtros.put(entidade.name(), ((List) filtros.get(nomeColuna)).addAll(valores));
    							}else {    								
    								filtros.put(entidade.name(), valores);
    							}
	    					}
    					}
    					// The map goes in as filtrosMap with a null string, so the JSON path is
    					// skipped.
    					voCollection.addAll(this.filtrarMetasAtuais(codMeta, null, filtros));
    				}
    			}finally {    				
    				JdbcUtils.closeResultSet(rs);
    			}
    		}finally {    			
    			NativeSql.releaseResources(query);    		
    		}
    	}finally {    		
    		JdbcWrapper.closeSession(jdbc);    	
    	}
    	return voCollection;
	}

	/**
	 * For each key that names a ChaveEntidade constant, calls removeSQLComment with that entity's
	 * column name and then binds the key's values; keys matching no constant are ignored, and a
	 * key whose value is null is only passed to removeSQLComment, with nothing bound. Integer,
	 * Double and BigDecimal values are converted to BigDecimal before binding.
	 */
	private NativeSql inserirFiltros(NativeSql queRecursoDisponivel, Map<String, Object> filtros) {
		for (String entidade : filtros.keySet()) {	
			ChaveEntidade enumEntidade = ChaveEntidade.hasName(entidade);			
			if (enumEntidade != null) {				
				queRecursoDisponivel.removeSQLComment(enumEntidade.getValue());				
				if (filtros.get(entidade) != null) {					
					List<Object> valoresEntidadeOldList = (List) filtros.get(entidade);					
					List<Object> valoresEntidadeNewList = new LinkedList();					
					// With several values, the text "= :COL" in the SQL buffer is rewritten to an
					// IN list of numbered parameters bound in list order: CODEMP with values 1, 2
					// and 3 becomes IN over :CODEMP_0, :CODEMP_1 and :CODEMP_2.
					if (valoresEntidadeOldList.size() > 1) {						
						List<String> nomesParametros = new LinkedList();
						int indice = 0;
						for (Object valorEntidade : valoresEntidadeOldList) {							
							nomesParametros.add(enumEntidade.getValue() + "_" + indice++);
							if ((valorEntidade instanceof Integer) || (valorEntidade instanceof Double) || (valorEntidade instanceof BigDecimal)) {								
								valoresEntidadeNewList.add(BigDecimalUtil.getBigDecimal(valorEntidade));							
							}else if (valorEntidade instanceof char[]) {								
								valoresEntidadeNewList.add(new String((char[]) valorEntidade));							
							}else {								
								valoresEntidadeNewList.add(valorEntidade);
							}
						}						
						List<String> marcadoresParametros = new LinkedList();
						for (String nomeParametro : nomesParametros) {
							marcadoresParametros.add(":" + nomeParametro);
						}
						String  valoresEntidadeString = StringUtils.getCollectionCommaSeparated(marcadoresParametros);						
						if (valoresEntidadeOldList.size() > 1) {							
							StringUtils.replaceString("= :"+enumEntidade.getValue(), "IN ("+valoresEntidadeString+")", queRecursoDisponivel.getSqlBuf());
						}else {							
							StringUtils.replaceString(":"+enumEntidade.getValue(), valoresEntidadeString, queRecursoDisponivel.getSqlBuf());
						}
						for (int i = 0; i < nomesParametros.size(); i++) {
							queRecursoDisponivel.setNamedParameter(nomesParametros.get(i), valoresEntidadeNewList.get(i));
						}
					}else {												
						// A single value is bound under the column name itself; an empty list
						// makes get(0) throw IndexOutOfBoundsException.
						Object valorEntidade = valoresEntidadeOldList.get(0);						
						if ((valorEntidade instanceof Integer) || (valorEntidade instanceof Double) || (valorEntidade instanceof BigDecimal)) {							
							queRecursoDisponivel.setNamedParameter(enumEntidade.getValue(), BigDecimalUtil.getBigDecimal(valorEntidade));						
						}else {							
							queRecursoDisponivel.setNamedParameter(enumEntidade.getValue(), valorEntidade);
						}
					}
				}
			}
		}
		return queRecursoDisponivel;
	}
	
	/**
	 * Maps filter names, the constant names, to the column names that serve both as SQL parameter
	 * names and as the argument to removeSQLComment. VENDEDORITEM and VENDEDOR share CODVEND, so
	 * lookups by value return VENDEDORITEM while hasName tells the two apart.
	 */
	protected static enum ChaveEntidade
	  {
	    EMPRESA("CODEMP"),
	    PARCEIRO("CODPARC"),
	    LOCALESTOQUE("CODLOCAL"),
	    REGIAO("CODREG"),
	    PRODUTO("CODPROD"),
	    GRUPOPRODUTO("CODGRUPOPROD"),
	    CENTRORESULTADO("CODCENCUS"),
	    NATUREZA("CODNAT"),
	    UNIDADEFEDERATIVA("CODUF"),
	    CIDADE("CODCID"),
	    PAIS("CODPAIS"),
	    PERFIL("CODTIPPARC"),
	    VENDEDORITEM("CODVEND"),
	    VENDEDOR("CODVEND"),
	    GERENTE("CODGER"),
	    PROJETO("CODPROJ"),
	    MARCA("MARCA"),
	    GRUPONAT("CODGRUPONAT"),
	    DTREF("DTREF");
	    
	    private String value;
	    
	    private ChaveEntidade(String value)
	    {
	      this.value = value;
	    }
	    
	    public String getValue()
	    {
	      return this.value;
	    }
	    
	    /**
	     * True when some constant has column name s.
	     */
	    public static boolean contains(String s)
	    {
	      for (ChaveEntidade c : values()) {
	        if (c.getValue().equals(s)) {
	          return true;
	        }
	      }
	      return false;
	    }
	    
	    /**
	     * Lookup by column name; returns the first match in declaration order, or null when none
	     * matches.
	     */
	    public static ChaveEntidade valueOfAlter(String s)
	    {
	      for (ChaveEntidade c : values()) {
	        if (c.getValue().equals(s)) {
	          return c;
	        }
	      }
	      return null;
	    }
	    
	    /**
	     * Lookup by exact constant name; returns null for an unknown name, where valueOf would
	     * throw.
	     */
	    public static ChaveEntidade hasName(String s)
	    {
	      for (ChaveEntidade c : values()) {
	        if (c.name().equals(s)) {
	          return c;
	        }
	      }
	      return null;
	    }
	  }
	
}
