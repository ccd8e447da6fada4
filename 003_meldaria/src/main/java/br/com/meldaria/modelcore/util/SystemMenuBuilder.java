/*
 * Loads menu controls of types FB and MN from TRDCON into SystemMenuInfo/Controle objects,
 * together with their click events (TRDEVE), parent-child links (TRDFCO), attributes (TRDPCO),
 * per-user configurations (TRDCFC) and blocks (TRDBLC). getSystemMenuInfo builds the full menu,
 * getStartupMenuItens returns only the controls whose "inicializar" configuration marks them for
 * startup, getSystemMenuInfoLancador loads childless MN controls that carry an entityName
 * attribute, getControleByResourceID looks up a single MN control by resourceID, and
 * writePathFromUniqueControle walks parent links upward to build a "parent->child" label. The bulk
 * attribute queries only read attribute names listed in the static knownProperties collection,
 * which getParams turns into an SQL IN list. Configuration queries return a user's own row when
 * one exists and otherwise fall back to the CODUSU 0 row with the same name.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.SystemMenuInfo.Controle;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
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


public class SystemMenuBuilder {

	/**
	 * Configuration key whose value marks a control for startup in getStartupMenuItens; any value
	 * other than "N" selects the control, and the same value is the sort key for the returned
	 * list.
	 */
	public static final String CONFIG_CONTROLE_INICIALIZAR = "inicializar";
	/**
	 * Configuration key whose non-empty value replaces the control's description as its own label
	 * in writePathFromUniqueControle.
	 */
	public static final String CONFIG_CONTROLE_APELIDO = "apelido";
	/**
	 * Attribute names that the bulk attribute queries load, in insertion order; TRDPCO rows with
	 * any other name are not read by getStartupMenuItens, getSystemMenuInfo or
	 * getSystemMenuInfoLancador. getQueryAtributos does not use this filter and loads every
	 * attribute.
	 */
	private static Collection<String> knownProperties = new ArrayList();
	
	static {
		knownProperties.add("resourceID");
		knownProperties.add("resourceIDLancador");
		knownProperties.add("showMenu");
		knownProperties.add("showLauncherList");
		knownProperties.add("contexto");
		knownProperties.add("resourceIDAcessos");
		knownProperties.add("resourceIDReferencia");
		knownProperties.add("tipoLancador");
		knownProperties.add("paramMenuAtivo");
		knownProperties.add("freeAuthorization");
		knownProperties.add("canDisable");
		knownProperties.add("entityName");
		// The module and option description IDs come from the profile manager and are resolved
		// once, when the class is initialized.
		knownProperties.add(ApplicationProfileManager.getInstance().getDescriptionModuleID());
		knownProperties.add("menub2b");
		knownProperties.add("modulo");
		knownProperties.add(ApplicationProfileManager.getInstance().getDescriptionOptID());
		knownProperties.add("aliasId");
	}

	/**
	 * Builds the whole FB/MN control graph in memory, the same way getSystemMenuInfo does, and
	 * returns only the controls marked for startup, sorted by their "inicializar" value.
	 * Attributes and links must be loaded before the configuration loop, because the selection
	 * test reads the "contexto" and "showMenu" attributes and walks parent links.
	 */
	public static Collection getStartupMenuItens(JdbcWrapper jdbc , BigDecimal userID) throws Exception{
		try {
			// The session opened here is closed in the finally block, so it is released on every
			// exit path, including failed queries.
			jdbc.openSession();				
			
			StringBuffer sqlControle = new StringBuffer();
			sqlControle.append(" SELECT");
			sqlControle.append(" CON.NUCONTROLE,");
			sqlControle.append(" CON.TIPOCONTROLE,");
			sqlControle.append(" CON.DESCRCONTROLE,");
			sqlControle.append(" CON.ADICIONAL,");			
			sqlControle.append(" EVE.ONCLICK,");
			sqlControle.append(" CON.NOME");
			sqlControle.append(" FROM");
			sqlControle.append(" TRDCON CON");
			sqlControle.append(" LEFT JOIN TRDEVE EVE ON (EVE.NUCONTROLE = CON.NUCONTROLE)");
			sqlControle.append(" WHERE");
			sqlControle.append(" CON.TIPOCONTROLE IN ('FB','MN')");
			
			ResultSet rsetControles = jdbc.getPreparedStatement(sqlControle.toString()).executeQuery();
			
			SystemMenuInfo menu = new SystemMenuInfo();
			SystemMenuInfo.Controle con;
		    BigDecimal nuControle;
		    String nomeControle;
		    String descricao;
		    I18nManager i18n = I18nManager.getInstance();

		    // Each row becomes one Controle. The label is resolved through I18nManager from the
		    // control number, its name and the raw DESCRCONTROLE text.
		    while (rsetControles.next()) {
				nuControle = rsetControles.getBigDecimal(1);
				nomeControle = rsetControles.getString(6);
				descricao = i18n.getDescricaoMenu(jdbc, nuControle, nomeControle, rsetControles.getString(3));
				con = new SystemMenuInfo.Controle(
					nuControle,
                    rsetControles.getString(2),
                    descricao,
                    rsetControles.getString(4),
                    rsetControles.getString(5),
                    nomeControle);

				menu.adicionaControle(con);
			}

			StringBuffer sqlFilhos = new StringBuffer();
			sqlFilhos.append(" SELECT");
			sqlFilhos.append(" FCO.NUCONTROLE,");
			sqlFilhos.append(" FCO.NUCONTROLEFILHO,");
			sqlFilhos.append(" FCO.ORDEM,");
			sqlFilhos.append(" FCO.ATIVO");
			sqlFilhos.append(" FROM TRDFCO FCO");
			sqlFilhos.append(" WHERE");
			// A null ATIVO is treated as 'S', so a link is dropped only when it is explicitly
			// marked inactive.
			sqlFilhos.append(" nullValue(FCO.ATIVO,'S') = 'S' AND");
			sqlFilhos.append(" EXISTS(");
			// A link is kept when either end is an FB/MN control. The end that is not loaded is
			// then resolved to null by menu.getControle.
			sqlFilhos.append("    SELECT 1 FROM TRDCON CON WHERE (CON.NUCONTROLE = FCO.NUCONTROLE OR CON.NUCONTROLE = FCO.NUCONTROLEFILHO) AND CON.TIPOCONTROLE IN ('FB','MN')");
			sqlFilhos.append(" )");						
			// Sorting by parent and then ORDEM means each parent receives its children in display
			// order through adicionaFilho.
			sqlFilhos.append(" ORDER BY FCO.NUCONTROLE, FCO.ORDEM");
			
			ResultSet rsetFilhos = jdbc.getPreparedStatement(sqlFilhos.toString()).executeQuery();
			
			while (rsetFilhos.next()) {
				SystemMenuInfo.Controle c = menu.getControle(rsetFilhos.getBigDecimal(1));
				// Links whose parent is not a loaded FB/MN control are skipped.
				if (c != null) {
					c.adicionaFilho(menu.getControle(rsetFilhos.getBigDecimal(2)));
				}
			}
			
			
			StringBuffer sqlAtributos = new StringBuffer();
			sqlAtributos.append(" SELECT");
			sqlAtributos.append(" PCO.NUCONTROLE,");
			sqlAtributos.append(" PCO.NOME,");
			sqlAtributos.append(" PCO.VALOR");
			sqlAtributos.append(" FROM");
			sqlAtributos.append(" TRDPCO PCO");
			// The join repeats the FB/MN filter, so every attribute row belongs to a control
			// loaded by the first query, and the Controle passed to adicionaAtributoControle is
			// found.
			sqlAtributos.append(" INNER JOIN TRDCON CON ON (CON.NUCONTROLE = PCO.NUCONTROLE AND CON.TIPOCONTROLE IN ('FB','MN'))");
			sqlAtributos.append(" WHERE");			
			// getParams expands to an inline list such as "( 'resourceID','showMenu', ... )".
			sqlAtributos.append(" PCO.NOME IN" + getParams().toString());
			
			ResultSet rsetAtributos = jdbc.getPreparedStatement(sqlAtributos.toString()).executeQuery();
		    
			while (rsetAtributos.next()) {
				SystemMenuInfo.Controle c = menu.getControle(rsetAtributos.getBigDecimal(1));
				adicionaAtributoControle(c, StringUtils.getEmptyAsNull(rsetAtributos.getString(2)), StringUtils.getEmptyAsNull(rsetAtributos.getString(3)), jdbc, userID);
			}
			
			StringBuffer sqlConfiguracoes = new StringBuffer();
			sqlConfiguracoes.append("SELECT");
			sqlConfiguracoes.append(" 	CFC.NUCONTROLE,");
			sqlConfiguracoes.append(" 	CFC.NOME,");
			sqlConfiguracoes.append(" 	CFC.VALOR");
			sqlConfiguracoes.append(" FROM");
			sqlConfiguracoes.append("	TRDCFC CFC");
			sqlConfiguracoes.append("	INNER JOIN TRDCON CON ON (CON.NUCONTROLE = CFC.NUCONTROLE AND CON.TIPOCONTROLE IN ('FB','MN'))");
			sqlConfiguracoes.append(" WHERE");
			// Default and override selection. For user 5 and control 10, if rows exist with CODUSU
			// 0 and CODUSU 5 for the same NOME, only the CODUSU 5 row is returned; if only the
			// CODUSU 0 row exists, that row is returned.
			sqlConfiguracoes.append("	CFC.CODUSU = ? OR (");
			sqlConfiguracoes.append("		CFC.CODUSU = 0 AND");
			sqlConfiguracoes.append("		NOT EXISTS(");
			sqlConfiguracoes.append("			SELECT 1 FROM TRDCFC CFC2 WHERE CFC2.NUCONTROLE = CFC.NUCONTROLE AND CFC2.NOME = CFC.NOME AND CFC2.CODUSU = ?");
			sqlConfiguracoes.append("		)");
			sqlConfiguracoes.append("	)");
			sqlConfiguracoes.append(" ORDER BY CFC.NUCONTROLE, CFC.NOME");
			
			PreparedStatement stmConfiguracoes = jdbc.getPreparedStatement(sqlConfiguracoes.toString());
			// The same user ID binds both placeholders: the direct match and the NOT EXISTS check
			// for an override.
			stmConfiguracoes.setBigDecimal(1, userID);
			stmConfiguracoes.setBigDecimal(2, userID);
			
			ResultSet rsetConfig = stmConfiguracoes.executeQuery();
			List marcadosParaInicializar = new ArrayList();
			while (rsetConfig.next()) {
				SystemMenuInfo.Controle c = menu.getControle(rsetConfig.getBigDecimal(1));
				if (c != null) {
					String nome = StringUtils.getEmptyAsNull(rsetConfig.getString(2));
					String valor = StringUtils.getEmptyAsNull(rsetConfig.getString(3));
					c.adicionaConfiguracao(nome, valor);					
					// A control qualifies only when all of these hold: its "inicializar" value is
					// not "N" (null counts as qualifying), it has a "contexto" attribute, and
					// temFrameBuilderAtivo finds it visible with an FB control on itself or on an
					// ancestor.
					if (CONFIG_CONTROLE_INICIALIZAR.equals(nome) && !"N".equals(valor) && c.getAtributo("contexto")!=null && temFrameBuilderAtivo(c)) {
						marcadosParaInicializar.add(c);
					}
				}
			}
			
			// The comparison is plain String ordering, so the values "10" and "9" sort as "10"
			// before "9".
			Collections.sort(marcadosParaInicializar, new Comparator<SystemMenuInfo.Controle>(){
				public int compare(Controle o1, Controle o2) {
					String ordem1 = o1.getConfiguracao(CONFIG_CONTROLE_INICIALIZAR);					
					String ordem2 = o2.getConfiguracao(CONFIG_CONTROLE_INICIALIZAR);
					return ordem1.compareTo(ordem2);
				}				
			});
			
			return marcadosParaInicializar;
			
		} finally {
			jdbc.closeSession();
		}
	}
	
	/**
	 * Returns false at once when "showMenu" is set to anything that Boolean.valueOf does not read
	 * as true, except the literal "acessOnly". For example, "false" or "no" returns false, while
	 * "TRUE" and "acessOnly" go on to the next checks. An FB control then counts as active. An MN
	 * control is active only if some parent, checked recursively, is active, and the loop stops at
	 * the first parent that is. A control with no parents returns false.
	 */
	private static boolean temFrameBuilderAtivo(Controle c) {
		if ((c.getAtributo("showMenu")!=null) && (!Boolean.valueOf(c.getAtributo("showMenu")).booleanValue()) && (!"acessOnly".equals(c.getAtributo("showMenu")))) {
			return false;
		} 
		
		if (c.getTipo().equals("FB")) {
			return true;
		}
		
		boolean result = false;
		
		Iterator ite = c.getPais().iterator();
		while (!result && ite.hasNext()) {
			Controle pai = (Controle) ite.next();
			result = temFrameBuilderAtivo(pai);
		}
		
		return result;
	}

    /**
     * Looks up each resource ID with one shared set of three queries that reuse their statements
     * across iterations. The result maps each ID to its control, or to null when no MN control
     * matches. A null or empty collection gives an empty map.
     */
    public static Map<String, SystemMenuInfo.Controle> getControleByResourceID(Collection<String> resourceIDCollection , BigDecimal userID , JdbcWrapper jdbc) throws Exception {
    	Map<String, SystemMenuInfo.Controle> controles = new HashMap<String, SystemMenuInfo.Controle>();
    	if(resourceIDCollection != null && !resourceIDCollection.isEmpty()){
    		NativeSql queryControle = getQueryControle(jdbc);
            NativeSql queryAtributos = getQueryAtributos(jdbc);
            NativeSql queryConfig = getQueryConfig(jdbc);
            
            queryControle.setReuseStatements(true);
            queryAtributos.setReuseStatements(true);
            queryConfig.setReuseStatements(true);
            for(String resourceID : resourceIDCollection){
    	    	controles.put(resourceID, getControleByResourceID(jdbc, resourceID, userID , queryControle, queryAtributos, queryConfig));
    	    }
        	return controles;
    	}
    	
    	return controles;
    }

    /**
     * Single lookup that builds fresh queries for this call only.
     */
    public static Controle getControleByResourceID(String resourceID, BigDecimal userID, JdbcWrapper jdbc) throws Exception {
    	return getControleByResourceID(jdbc, resourceID , userID, getQueryControle(jdbc), getQueryAtributos(jdbc) , getQueryConfig(jdbc));
	} 
	
	/**
	 * Reads only configuration rows stored exactly for the given user. Unlike the other
	 * configuration queries, it has no fallback to CODUSU 0 rows.
	 */
	private static NativeSql getQueryConfig(JdbcWrapper jdbc) {
		NativeSql query;
		query = new NativeSql(jdbc);
		
		query.appendSql(" SELECT");
		query.appendSql(" 	CFC.NOME,");
		query.appendSql(" 	CFC.VALOR");
		query.appendSql(" FROM");
		query.appendSql(" 	TRDCFC CFC");
		query.appendSql(" WHERE");
		query.appendSql(" 	CFC.CODUSU = :CODUSU AND");
		query.appendSql(" 	CFC.NUCONTROLE = :NUCONTROLE");
		return query;
	}

	/**
	 * Loads every attribute of one control, without the knownProperties filter.
	 */
	private static NativeSql getQueryAtributos(JdbcWrapper jdbc) {
		NativeSql query;
		query = new NativeSql(jdbc);		
		query.appendSql(" SELECT");
		query.appendSql(" 	PCO.NOME,");
		query.appendSql(" 	PCO.VALOR");
		query.appendSql(" FROM");
		query.appendSql(" 	TRDPCO PCO");
		query.appendSql(" WHERE");
		query.appendSql(" 	PCO.NUCONTROLE = :NUCONTROLE");
		return query;
	}

	/**
	 * Finds MN controls through their "resourceID" attribute. Because the match uses LIKE, a
	 * resource ID containing '%' or '_' acts as a pattern.
	 */
	private static NativeSql getQueryControle(JdbcWrapper jdbc) {
		NativeSql query;
		query = new NativeSql(jdbc);
		query.appendSql(" SELECT");
		query.appendSql(" 	PCO.NUCONTROLE,");		
		query.appendSql(" 	CON.DESCRCONTROLE AS LABEL,");
		query.appendSql(" 	CON.ADICIONAL,");
		query.appendSql(" 	EVE.ONCLICK AS EVENTO,");
		query.appendSql("   CON.NOME");
		query.appendSql(" FROM TRDPCO PCO");
		query.appendSql(" 	INNER JOIN TRDCON CON ON (CON.NUCONTROLE = PCO.NUCONTROLE AND CON.TIPOCONTROLE = 'MN')");
		query.appendSql(" 	LEFT JOIN TRDEVE EVE ON (EVE.NUCONTROLE = PCO.NUCONTROLE)");
		query.appendSql(" WHERE");
		query.appendSql(" 	PCO.NOME = 'resourceID' AND");
		query.appendSql(" 	PCO.VALOR LIKE :RESOURCEID");
		return query;
	}

	/**
	 * Only the first matching control row is used. Its attributes and then its user-specific
	 * configurations are loaded through the supplied queries, which callers can reuse across
	 * lookups. The method returns null when nothing matches the resource ID, and in that case the
	 * other two queries are never run.
	 */
	public static Controle getControleByResourceID(JdbcWrapper jdbc, String resourceID , BigDecimal userID, NativeSql queryControle, NativeSql queryAtributos, NativeSql queryConfig) throws Exception {
		Controle controle = null;
		queryControle.setNamedParameter("RESOURCEID", resourceID);
		ResultSet rs = queryControle.executeQuery();
		BigDecimal nuControle;
		String nomeControle;
		String descricao;
		I18nManager i18n = I18nManager.getInstance();

		if (rs.next()){
			nuControle = rs.getBigDecimal(1);
			nomeControle = rs.getString(5);
			descricao = i18n.getDescricaoMenu(jdbc, nuControle, nomeControle, rs.getString(2));
			// The type is fixed to "MN", because queryControle only returns MN controls.
			controle = new Controle(nuControle, "MN", descricao, rs.getString(3), rs.getString(4), nomeControle);
			
			queryAtributos.setNamedParameter("NUCONTROLE", controle.getNuControle());
			rs = queryAtributos.executeQuery();
			while (rs.next()){
				controle.adicionaAtributo(StringUtils.getEmptyAsNull(rs.getString(1)), StringUtils.getEmptyAsNull(rs.getString(2)));
			}
			
			queryConfig.setNamedParameter("CODUSU", userID);
			queryConfig.setNamedParameter("NUCONTROLE", controle.getNuControle());
			
			rs = queryConfig.executeQuery();
			while (rs.next()) {
				controle.adicionaConfiguracao(StringUtils.getEmptyAsNull(rs.getString(1)), StringUtils.getEmptyAsNull(rs.getString(2)));
			}
		}
		return controle;
	}
	
    

    
    
    /**
     * Builds a breadcrumb label by starting from the control's own label (its "apelido"
     * configuration, or else its description) and repeatedly prepending the first active parent's
     * label plus "->". For example, a control "Pedidos" under "Vendas", which is under
     * "Comercial", yields "Comercial->Vendas->Pedidos". The walk ends at the first control that
     * has no active FB/MN parent link.
     */
    public static String writePathFromUniqueControle(JdbcWrapper jdbc, Controle con) throws Exception {
   	 
    	JapeSession.SessionHandle hnd = null;
    	StringBuffer path = null;
    	
    	try{
    	
			// The parent query runs on the facade's JdbcWrapper inside its own JapeSession; the
			// jdbc argument is used only for label translation.
			hnd = JapeSession.open();
			JdbcWrapper jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			
	        BigDecimal nuControle = con.getNuControle();
	        String label = StringUtils.getEmptyAsNull(con.getConfiguracao("apelido"));
	        label = label!=null?label:con.getDescricao();
	        path = new StringBuffer( label );
	        
	        NativeSql controlePaiSql = new NativeSql(jdbcWrapper);
	        
	        controlePaiSql.appendSql(" SELECT");
	        controlePaiSql.appendSql(" 	FCO.NUCONTROLE,");
			controlePaiSql.appendSql(" 	CON1.DESCRCONTROLE,");
			controlePaiSql.appendSql(" 	CON1.NOME");			
			controlePaiSql.appendSql(" FROM");
			controlePaiSql.appendSql(" 	TRDFCO FCO");
			controlePaiSql.appendSql(" 	INNER JOIN TRDCON CON1 ON (FCO.NUCONTROLE = CON1.NUCONTROLE AND CON1.TIPOCONTROLE IN ('FB','MN'))");
			controlePaiSql.appendSql(" WHERE");
			controlePaiSql.appendSql(" 	nullValue(FCO.ATIVO,'S') = 'S' AND");
			controlePaiSql.appendSql(" 	FCO.NUCONTROLEFILHO = :NUCONTROLE");
	
			// The statement is reused, so every level of the walk only rebinds :NUCONTROLE.
			controlePaiSql.setReuseStatements(true);
	
			final String LABEL_SEPARADOR = "->";			
			StringBuffer labelControlePai;			
						
	        while (true){
	        	controlePaiSql.setNamedParameter("NUCONTROLE", nuControle);
	        	ResultSet rsetPai = controlePaiSql.executeQuery();

	        	I18nManager i18n = I18nManager.getInstance();
	 			
	        	// No active parent row means the top of the tree has been reached.
	        	if (!rsetPai.next()){
	        		break; 
	        	}
				String nomeControle = rsetPai.getString(3);
				String descricao = i18n.getDescricaoMenu(jdbc, nuControle, nomeControle, rsetPai.getString(2));
				
				labelControlePai = new StringBuffer(descricao);
				labelControlePai.append(LABEL_SEPARADOR);
				path.insert(0, labelControlePai);
				// Moves one level up, so the next iteration looks for the parent of this parent.
				nuControle = rsetPai.getBigDecimal(1);
	        }
    	}finally{
			// The session context is cleared before the handle is closed, on every exit path.
			JapeSessionContext.clear();
    		JapeSession.close(hnd);
    	}    		
        return path.toString();
   }

	 
    
	/**
	 * Loads MN controls that are not parents of any TRDFCO link and that have an "entityName"
	 * attribute. For each of them, it runs one attribute query and one configuration query.
	 * Parent-child links are not loaded, so the returned controls have no children or parents
	 * attached.
	 */
	public static SystemMenuInfo getSystemMenuInfoLancador(JdbcWrapper jdbc, BigDecimal userID) throws Exception {
		JapeSession.SessionHandle hnd = null;
		SystemMenuInfo systemMenuInfo = null;
		try {		
			hnd = JapeSession.open();
			JdbcWrapper jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			
			NativeSql controlesSql = new NativeSql(jdbcWrapper);
			controlesSql.appendSql(" SELECT");
			controlesSql.appendSql(" 	CON.NUCONTROLE,");
			controlesSql.appendSql(" 	CON.TIPOCONTROLE,");
			controlesSql.appendSql(" 	CON.DESCRCONTROLE,");
			controlesSql.appendSql(" 	CON.ADICIONAL,");
			controlesSql.appendSql(" 	EVE.ONCLICK,");
			controlesSql.appendSql(" 	CON.NOME");
			controlesSql.appendSql(" FROM");
			controlesSql.appendSql(" 	TRDCON CON");
			controlesSql.appendSql(" 	LEFT JOIN TRDEVE EVE ON (EVE.NUCONTROLE = CON.NUCONTROLE)");
			controlesSql.appendSql(" WHERE ");
			controlesSql.appendSql(" 	CON.TIPOCONTROLE = 'MN' AND");
			controlesSql.appendSql(" 	NOT EXISTS (");
			controlesSql.appendSql(" 		SELECT 1 FROM TRDFCO FCO");
			controlesSql.appendSql(" 		WHERE ");
			// This NOT EXISTS keeps only controls that appear as a parent in no link, whether
			// active or inactive.
			controlesSql.appendSql(" 		FCO.NUCONTROLE = CON.NUCONTROLE");
			controlesSql.appendSql(" 	) AND");
			controlesSql.appendSql(" 	EXISTS (");
			controlesSql.appendSql(" 		SELECT 1 FROM TRDPCO PCO");
			controlesSql.appendSql(" 		WHERE");
			controlesSql.appendSql(" 		PCO.NUCONTROLE = CON.NUCONTROLE AND");
			controlesSql.appendSql(" 		PCO.NOME = 'entityName'");
			controlesSql.appendSql(" 	)");
			
			ResultSet controles = controlesSql.executeQuery();
			
			systemMenuInfo = new SystemMenuInfo();
			Controle con;
		    BigDecimal nuControle;
		    String nomeControle;
		    String descricao;
		    I18nManager i18n = I18nManager.getInstance();
			
		    NativeSql atributosControleSql = new NativeSql(jdbcWrapper);
		    		
			atributosControleSql.appendSql(" SELECT");
			atributosControleSql.appendSql(" 	PCO.NUCONTROLE,");
			atributosControleSql.appendSql(" 	PCO.NOME,");
			atributosControleSql.appendSql(" 	PCO.VALOR");
			atributosControleSql.appendSql(" FROM");
			atributosControleSql.appendSql(" 	TRDPCO PCO");
			atributosControleSql.appendSql(" 	INNER JOIN TRDCON CON ON (CON.NUCONTROLE = PCO.NUCONTROLE)");
			atributosControleSql.appendSql(" WHERE");			
			// The known-property filter is combined with a per-control bind, so this statement is
			// executed once for each control.
			atributosControleSql.appendSql(" PCO.NOME IN" + getParams().toString() + " AND");
			atributosControleSql.appendSql(" 	PCO.NUCONTROLE = :NUCONTROLE");
			atributosControleSql.setReuseStatements(true);
			
			NativeSql configuracoesControleSql = new NativeSql(jdbcWrapper);
			
			configuracoesControleSql.appendSql("SELECT");
			configuracoesControleSql.appendSql(" 	CFC.NUCONTROLE,");
			configuracoesControleSql.appendSql(" 	CFC.NOME,");
			configuracoesControleSql.appendSql(" 	CFC.VALOR");
			configuracoesControleSql.appendSql(" FROM");
			configuracoesControleSql.appendSql("	TRDCFC CFC");
			// The control filter sits in the join, so it applies to both branches of the OR below.
			// Without it, the direct CODUSU match would return rows for every control.
			configuracoesControleSql.appendSql("	INNER JOIN TRDCON CON ON (CON.NUCONTROLE = CFC.NUCONTROLE AND CON.NUCONTROLE = :NUCONTROLE)");
			configuracoesControleSql.appendSql(" WHERE");
			configuracoesControleSql.appendSql("	CFC.CODUSU = :CODUSU OR (");
			configuracoesControleSql.appendSql("		CFC.CODUSU = 0 AND");
			configuracoesControleSql.appendSql("		NOT EXISTS(");
			configuracoesControleSql.appendSql("			SELECT 1 FROM TRDCFC CFC2 WHERE CFC2.NUCONTROLE = CFC.NUCONTROLE AND CFC2.NOME = CFC.NOME AND CFC2.CODUSU = :CODUSU");
			configuracoesControleSql.appendSql("		)");
			configuracoesControleSql.appendSql("	)");
			configuracoesControleSql.appendSql(" ORDER BY CFC.NUCONTROLE, CFC.NOME");
			// CODUSU is bound once before the loop; each iteration rebinds only NUCONTROLE.
			configuracoesControleSql.setNamedParameter("CODUSU", userID);
			configuracoesControleSql.setReuseStatements(true);			
		    
			ResultSet atributosControle;
			
			ResultSet configuracoesControle;
			
			while (controles.next()){
				nuControle = controles.getBigDecimal(1);
				nomeControle = controles.getString(6);
				descricao = i18n.getDescricaoMenu(jdbc, nuControle, nomeControle, controles.getString(3));
				con = new SystemMenuInfo.Controle(
					nuControle,
                    controles.getString(2),
                    descricao,
                    controles.getString(4),
                    controles.getString(5),
                    nomeControle);

				systemMenuInfo.adicionaControle(con);
				
				atributosControleSql.setNamedParameter("NUCONTROLE", nuControle);
				atributosControle = atributosControleSql.executeQuery();
				while (atributosControle.next()){
					// Goes through adicionaAtributoControle, so a "paramMenuAtivo" attribute runs
					// its query and sets the control's active flag.
					adicionaAtributoControle(con, StringUtils.getEmptyAsNull(atributosControle.getString(2)), StringUtils.getEmptyAsNull(atributosControle.getString(3)) , jdbc, userID);
				}
				
				configuracoesControleSql.setNamedParameter("NUCONTROLE", nuControle);
				configuracoesControle = configuracoesControleSql.executeQuery();
				while (configuracoesControle.next()) {
					con.adicionaConfiguracao(StringUtils.getEmptyAsNull(configuracoesControle.getString(2)), StringUtils.getEmptyAsNull(configuracoesControle.getString(3)));
				}
			}
			
			return systemMenuInfo;
			
		} finally {
			JapeSessionContext.clear();
			JapeSession.close(hnd);
		}
	}
    
    /**
     * Every attribute is stored on the control first. Only "paramMenuAtivo" has an extra effect:
     * its value is run as SQL with :CODUSU bound to the user, and the control is active exactly
     * when that query returns at least one row.
     */
    private static void adicionaAtributoControle(Controle c, String nome, String valor , JdbcWrapper jdbc, BigDecimal userID) throws Exception {
    	c.adicionaAtributo(nome, valor);

    	// the attribute value is a query; the control is active when it returns a row for the user
    	if ("paramMenuAtivo".equals(nome)) {
    		NativeSql sql = new NativeSql(jdbc);
    		sql.appendSql(valor);
    		sql.setNamedParameter("CODUSU", userID);
    		c.setAtivo(sql.executeQuery().next());
    		// Resources are released right after the single next() call, so only the existence of
    		// a row is ever read.
    		NativeSql.releaseResources(sql);
		}
	}
    
	/**
	 * Builds the full FB/MN menu for a user in six passes over one session: controls, inactive
	 * roots, attributes, links, configurations (which also collect favorites), and blocks. Links
	 * and attributes must be loaded before the configuration pass, because the favorite test reads
	 * "contexto" and walks parents through temFrameBuilderAtivo.
	 */
	public static SystemMenuInfo getSystemMenuInfo(JdbcWrapper jdbc, BigDecimal userID) throws Exception {
		try {
			jdbc.openSession();				
			
			StringBuffer sqlControle = new StringBuffer();
			sqlControle.append(" SELECT");
			sqlControle.append(" CON.NUCONTROLE,");
			sqlControle.append(" CON.TIPOCONTROLE,");
			sqlControle.append(" CON.DESCRCONTROLE,");
			sqlControle.append(" CON.ADICIONAL,");			
			sqlControle.append(" EVE.ONCLICK,");
			sqlControle.append(" CON.NOME");
			sqlControle.append(" FROM");
			sqlControle.append(" TRDCON CON");
			sqlControle.append(" LEFT JOIN TRDEVE EVE ON (EVE.NUCONTROLE = CON.NUCONTROLE)");
			sqlControle.append(" WHERE");
			sqlControle.append(" CON.TIPOCONTROLE IN ('FB','MN')");
			
			PreparedStatement pstm = jdbc.getPreparedStatementForSearch(sqlControle.toString());
			ResultSet rset = pstm.executeQuery();
			
			SystemMenuInfo menu = new SystemMenuInfo();
			SystemMenuInfo.Controle con;
		    BigDecimal nuControle;
		    String nomeControle;
		    String descricao;
		    I18nManager i18n = I18nManager.getInstance();

		    while (rset.next()) {
				nuControle = rset.getBigDecimal(1);
				nomeControle = rset.getString(6);
				descricao = i18n.getDescricaoMenu(jdbc, nuControle, nomeControle, rset.getString(3));
				
				con = new SystemMenuInfo.Controle(
					nuControle,
                    rset.getString(2),
                    descricao,
                    rset.getString(4),
                    rset.getString(5),
                    nomeControle);

				menu.adicionaControle(con);
			}
			// Each pass closes its statement before the next one is prepared.
			pstm.close();

			StringBuffer sqlLigacoesInativas = new StringBuffer();
			sqlLigacoesInativas.append(" SELECT");
			sqlLigacoesInativas.append(" FCO.NUCONTROLEFILHO");
			sqlLigacoesInativas.append(" FROM TRDFCO FCO");
			sqlLigacoesInativas.append(" WHERE");
			// Selects children whose links are all inactive. A child with one active link and one
			// inactive link is not returned.
			sqlLigacoesInativas.append(" nullValue(FCO.ATIVO,'S') = 'N' AND");
			sqlLigacoesInativas.append(" NOT EXISTS(SELECT 1 FROM TRDFCO FCO2 WHERE FCO2.NUCONTROLEFILHO = FCO.NUCONTROLEFILHO AND nullValue(FCO2.ATIVO,'S') = 'S' )");
						
			pstm = jdbc.getPreparedStatementForSearch(sqlLigacoesInativas.toString());
			rset = pstm.executeQuery();
			while (rset.next()) {
				SystemMenuInfo.Controle c = menu.getControle(rset.getBigDecimal(1));
				// The control is passed as found, without a null check.
				menu.adicionaRootInativo(c);
			}
			pstm.close();
			
			StringBuffer sqlAtributos = new StringBuffer();
			sqlAtributos.append(" SELECT");
			sqlAtributos.append(" PCO.NUCONTROLE,");
			sqlAtributos.append(" PCO.NOME,");
			sqlAtributos.append(" PCO.VALOR");
			sqlAtributos.append(" FROM");
			sqlAtributos.append(" TRDPCO PCO");
			sqlAtributos.append(" INNER JOIN TRDCON CON ON (CON.NUCONTROLE = PCO.NUCONTROLE AND CON.TIPOCONTROLE IN ('FB','MN'))");
			sqlAtributos.append(" WHERE");			
			sqlAtributos.append(" PCO.NOME IN" + getParams().toString());
			
			pstm = jdbc.getPreparedStatementForSearch(sqlAtributos.toString());
			rset = pstm.executeQuery();
			while (rset.next()) {
				SystemMenuInfo.Controle c = menu.getControle(rset.getBigDecimal(1));
				// The join on FB/MN types guarantees that the control was loaded in the first
				// pass.
				adicionaAtributoControle(c, StringUtils.getEmptyAsNull(rset.getString(2)), StringUtils.getEmptyAsNull(rset.getString(3)), jdbc , userID);
			}
			pstm.close();
			
			StringBuffer sqlFilhos = new StringBuffer();
			sqlFilhos.append(" SELECT");
			sqlFilhos.append(" FCO.NUCONTROLE,");
			sqlFilhos.append(" FCO.NUCONTROLEFILHO,");
			sqlFilhos.append(" FCO.ORDEM,");
			sqlFilhos.append(" FCO.ATIVO,");
			sqlFilhos.append(" FCO.ADICIONAL");
			sqlFilhos.append(" FROM TRDFCO FCO");
			sqlFilhos.append(" WHERE");
			sqlFilhos.append(" nullValue(FCO.ATIVO,'S') = 'S' AND");
			sqlFilhos.append(" EXISTS(");
			sqlFilhos.append("    SELECT 1 FROM TRDCON CON WHERE (CON.NUCONTROLE = FCO.NUCONTROLE OR CON.NUCONTROLE = FCO.NUCONTROLEFILHO) AND CON.TIPOCONTROLE IN ('FB','MN')");
			sqlFilhos.append(" )");						
			sqlFilhos.append(" ORDER BY FCO.NUCONTROLE, FCO.ORDEM");
			
			pstm = jdbc.getPreparedStatementForSearch(sqlFilhos.toString());
			rset = pstm.executeQuery();
			while (rset.next()) {
				SystemMenuInfo.Controle c = menu.getControle(rset.getBigDecimal(1));
				if (c != null) {
					// Unlike in getStartupMenuItens, the link's own ADICIONAL column is passed on
					// as a flag, which is true only for "S".
					c.adicionaFilho(menu.getControle(rset.getBigDecimal(2)), "S".equals(rset.getString("ADICIONAL")));
				}
			}
			pstm.close();
			
			StringBuffer sqlConfiguracoes = new StringBuffer();
			sqlConfiguracoes.append("SELECT");
			sqlConfiguracoes.append(" 	CFC.NUCONTROLE,");
			sqlConfiguracoes.append(" 	CFC.NOME,");
			sqlConfiguracoes.append(" 	CFC.VALOR");
			sqlConfiguracoes.append(" FROM");
			sqlConfiguracoes.append("	TRDCFC CFC");
			sqlConfiguracoes.append("	INNER JOIN TRDCON CON ON (CON.NUCONTROLE = CFC.NUCONTROLE AND CON.TIPOCONTROLE IN ('FB','MN'))");
			sqlConfiguracoes.append(" WHERE");
			// Same default-and-override rule as in getStartupMenuItens: the user's own row wins,
			// otherwise the CODUSU 0 row is used.
			sqlConfiguracoes.append("	CFC.CODUSU = ? OR (");
			sqlConfiguracoes.append("		CFC.CODUSU = 0 AND");
			sqlConfiguracoes.append("		NOT EXISTS(");
			sqlConfiguracoes.append("			SELECT 1 FROM TRDCFC CFC2 WHERE CFC2.NUCONTROLE = CFC.NUCONTROLE AND CFC2.NOME = CFC.NOME AND CFC2.CODUSU = ?");
			sqlConfiguracoes.append("		)");
			sqlConfiguracoes.append("	)");
			sqlConfiguracoes.append(" ORDER BY CFC.NUCONTROLE, CFC.NOME");
			
			PreparedStatement stmConfiguracoes = jdbc.getPreparedStatement(sqlConfiguracoes.toString());
			stmConfiguracoes.setBigDecimal(1, userID);
			stmConfiguracoes.setBigDecimal(2, userID);
			
			rset = stmConfiguracoes.executeQuery();
			while (rset.next()) {
				SystemMenuInfo.Controle c = menu.getControle(rset.getBigDecimal(1));
				if (c != null) {
					String nome = StringUtils.getEmptyAsNull(rset.getString(2));
					String valor = StringUtils.getEmptyAsNull(rset.getString(3));
				    c.adicionaConfiguracao(nome, valor);					
					// A control becomes a favorite only with the value "S", a "contexto" attribute
					// and an active FB path found by temFrameBuilderAtivo.
					if ("favorito".equals(nome) && "S".equals(valor) && c.getAtributo("contexto")!=null && temFrameBuilderAtivo(c)) {
						menu.adicionarControleFavorito(c);
					}					
				}
			}
			stmConfiguracoes.close();
			
			StringBuffer sqlBloqueioControle = new StringBuffer();
			sqlBloqueioControle.append(" SELECT ");
			sqlBloqueioControle.append(" PCO.NUCONTROLE ");
			// A control is blocked when its "resourceID" attribute equals a RESOURCEID listed in
			// TRDBLC. The match is exact here, unlike the LIKE lookup in getQueryControle.
			sqlBloqueioControle.append(" FROM TRDBLC BLC, TRDPCO PCO ");
			sqlBloqueioControle.append(" WHERE BLC.RESOURCEID = PCO.VALOR ");
			sqlBloqueioControle.append(" AND PCO.NOME = 'resourceID' ");
			
			pstm = jdbc.getPreparedStatementForSearch(sqlBloqueioControle.toString());
			rset = pstm.executeQuery();
			while (rset.next()) {
				SystemMenuInfo.Controle c = menu.getControle(rset.getBigDecimal(1));
				if (c != null) {
					c.setBloqueado(true);
				}					
					
			}
			pstm.close();
			
			return menu;
		} finally {
			jdbc.closeSession();
		}
	}
	
	/**
	 * Renders knownProperties as an SQL IN list, with each name in single quotes and a comma
	 * between names. For example, for the names a, b, c it returns "( 'a','b','c' )". The names
	 * are inserted as literals rather than bound as parameters.
	 */
	private static StringBuffer getParams() {
		StringBuffer params = new StringBuffer();
		params.append("( ");

		Iterator iter = knownProperties.iterator();
		while (iter.hasNext()) {
			String param = (String) iter.next();

			params.append("'" + param + "'");
			if (iter.hasNext()) {
				params.append(",");
			}
		}

		params.append(" )");
		return params;
	}

    
}
