/*
 * Builds access-permission reports as PDFs and hands each one back to the caller through the HTTP
 * session. The three public methods follow the same path: open a Jape session and a JDBC session,
 * load a named SQL file, patch its text and bind parameters, map each result row to a
 * PermissaoAcesso, then pass the collection to gerarPdf. The by-screen report can also add
 * button-action permissions through buscarPermissoesBotaoAcaoPorTela, which calls
 * buscaInstanciasBotaoAcao to find which entity instances count. gerarPdf stores the PDF as a
 * session file and writes its lookup key into the response body.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.data.vo.ItemAcessoVO;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.report.helpper.ItemAcessoBotao;
import br.com.meldaria.modelcore.report.helpper.JRRelatorioPermissao;
import br.com.meldaria.modelcore.report.helpper.PermissaoAcesso;
import br.com.meldaria.modelcore.report.helpper.PermissaoAcessoDataSource;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.report.JasperFacade;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class RelatorioPermissaoAcessoSPBean implements SessionBean {
	
    /**
     * Set by setSessionContext; the report methods use their own ServiceContext parameter of the
     * same name instead, which hides this field.
     */
    private SessionContext ctx;

    /**
     * The container lifecycle callbacks do nothing because the bean keeps no state beyond the
     * context reference.
     */
    public void ejbActivate() throws EJBException, RemoteException {}
    public void ejbPassivate() throws EJBException, RemoteException {}
    public void ejbRemove() throws EJBException, RemoteException {}

	/**
	 * Reports access to the menu items whose resourceID attributes arrive as "item" children of
	 * the request body. An empty selection is rejected with CORE_E01095 before any SQL runs.
	 */
	@SuppressWarnings("unchecked")
	public void permissoesItemMenu(ServiceContext ctx) throws Exception {

    	JapeSession.SessionHandle hnd = null;
    	JdbcWrapper jdbcWrapper = null;
		try {			
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			Collection<PermissaoAcesso> permissoes = new ArrayList<PermissaoAcesso>();
			List<Element> items = ctx.getRequestBody().getChildren("item");
			if (items.isEmpty()) {
	            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01095",
	                    new Exception("Selecione pelo menos um recurso!"));				
			}
			
            // Builds the text that replaces $colection, a comma-separated list of quoted IDs; for
            // items a and b'c it becomes 'a','b''c', after the trailing comma is cut below.
            StringBuffer recursos = new StringBuffer();
            for (Element item : items) {
                String resourceId = XMLUtils.getAttributeAsString(item,"resourceID");
                // Aspas simples duplicadas para não quebrar o literal SQL
                recursos.append("'").append(
                        resourceId == null ? null : resourceId.replace("'", "''")).append("',");
            }
            // Drops the final comma; the list always has at least one entry here because an empty
            // item list was rejected above.
            recursos.setLength(recursos.length() - 1);

            NativeSql nativeSql = new NativeSql(jdbcWrapper);
			
			nativeSql.loadSql(PermissaoAcesso.class, "acessos-item-menu.sql");
			
			// Splices the ID list into the SQL text directly instead of binding it, which is why
			// the quotes were doubled.
			StringUtils.replaceString("$colection", recursos.toString(), nativeSql.getSqlBuf(), true);
			
			// HOJE carries today's timestamp to the query.
			nativeSql.setNamedParameter("HOJE", new java.sql.Timestamp(TimeUtils.getToday()));
			
            //Verifica o banco
            if(jdbcWrapper.getDialect() == 1){
            	String owner = jdbcWrapper.getConnection().getMetaData().getUserName();
            	StringUtils.replaceString("MONTA_PATH_CONTROLE", owner +'.'+ "MONTA_PATH_CONTROLE", nativeSql.getSqlBuf());
            }

			ResultSet rset = nativeSql.executeQuery();
			
			// Columns are read by position, so the column order of acessos-item-menu.sql must
			// match the PermissaoAcesso constructor arguments. Column 7, the group access, becomes
			// a one-element list, or an empty list when it is null.
			while (rset.next()) {
				List acessosGrupo = rset.getString(7) != null
						? Arrays.asList(new String[] { rset.getString(7) })
						: Arrays.asList(new Object[0]);
				PermissaoAcesso permissaoAcesso = new PermissaoAcesso(
						rset.getBigDecimal(1), rset.getString(2),
						rset.getString(3), rset.getString(4),
						rset.getString(5), rset.getString(6), acessosGrupo);
				permissoes.add(permissaoAcesso);
			}
		
			gerarPdf(JRRelatorioPermissao.getPermissaoItemMenu(),	permissoes, "permissoes_itemMenu_", ctx);
		
		} catch (Exception e) {
    		// Any failure goes to MGEModelException.throwMe; the finally block still closes the
    		// JDBC session and then the Jape session opened first.
    		MGEModelException.throwMe(e);
            return;
    	} finally {
    		JdbcWrapper.closeSession(jdbcWrapper);
    		JapeSession.close(hnd);
    	}
	
	}

	/**
	 * Reports every access of a single user, whose codusu attribute on the "param" element is
	 * required. It follows the same flow as permissoesItemMenu but reads columns by name from
	 * acessos-usuario.sql.
	 */
	@SuppressWarnings("unchecked")
	public void permissoesUsuario(ServiceContext ctx) throws Exception {
    	JapeSession.SessionHandle hnd = null;
    	JdbcWrapper jdbcWrapper = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			Collection<PermissaoAcesso> permissoes = new ArrayList<PermissaoAcesso>();

			BigDecimal codusu = XMLUtils.getRequiredAttributeAsBigDecimal(ctx.getRequestBody().getChild("param"),"codusu");
			
            NativeSql nativeSql = new NativeSql(jdbcWrapper);

            nativeSql.loadSql(PermissaoAcesso.class, "acessos-usuario.sql");

            nativeSql.setNamedParameter("HOJE", new java.sql.Timestamp(TimeUtils.getToday()));
            //Verifica o banco
            if(jdbcWrapper.getDialect() == 1){
            	String owner = jdbcWrapper.getConnection().getMetaData().getUserName();
            	StringUtils.replaceString("MONTA_PATH_CONTROLE", owner +'.'+ "MONTA_PATH_CONTROLE", nativeSql.getSqlBuf());
            }
            nativeSql.setNamedParameter("CODUSU", codusu);
			ResultSet rset = nativeSql.executeQuery();
			while (rset.next()) {
				
				// ACESSO_GRU is wrapped the same way as column 7 in the menu report: a one-element
				// list, or empty when null.
				List acessosGrupo = rset.getString("ACESSO_GRU") != null
	                    ? Arrays.asList(new String[] { rset.getString("ACESSO_GRU") })
	                            : Arrays.asList(new Object[0]);
				PermissaoAcesso permissaoAcesso = new PermissaoAcesso(rset
                        .getBigDecimal("CODUSU"), rset
                        .getString("NOMEUSU"), rset.getString("NOMEGRUPO"),
                    rset.getString("IDACESSO"), rset.getString("PATH"),
                        rset.getString("ACESSO_USU"),acessosGrupo
                        );
				permissoes.add(permissaoAcesso);
			}

			gerarPdf(JRRelatorioPermissao.getPermissaoUsuario(), permissoes,
			"permissoes_usuario_", ctx);
  } catch (Exception e) {
	   MGEModelException.throwMe(e);
	   return;
    } finally {
      JdbcWrapper.closeSession(jdbcWrapper);
      JapeSession.close(hnd);
    }
	}

    /**
     * Reports which users hold the selected accesses on one screen. The request carries the
     * screen's resourceID and nuControle, the checked standard accesses ("acesso" elements with a
     * sigla), the checked button actions ("acessoBotaoAcao"), every sigla the screen offers, and
     * an isSimultaneo flag. Standard accesses are matched with bit masks, and button actions are
     * added afterwards.
     */
    public void usuarioAcessoPorTela(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;
        ResultSet rset = null;
        NativeSql nativeSql = null;
        try {
            hnd = JapeSession.open();
            final EntityFacade facade = EntityFacadeFactory.getCoreFacade();
            jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbcWrapper.openSession();

            final int DECIMAL = 10;
            final int HEXADECIMAL = 16;

            // Dialect 1 selects both the $sqlserver$ SQL sections and hexadecimal mask text; other
            // dialects use decimal text and the $oracle$ sections.
            boolean isMssql = jdbcWrapper.getDialect() == 1;
            int formatoNumero = isMssql ? HEXADECIMAL : DECIMAL;
            
            List<String> siglasMarcadas = new ArrayList<String>();
            List<String> siglasTela = new ArrayList<String>();
            
            Collection<PermissaoAcesso> permissoes = new ArrayList<PermissaoAcesso>();

            Element request = XMLUtils.getChild(ctx.getRequestBody(), "request");
            Element permissoesElem = request.getChild("permissoes");
            Element siglasElem = request.getChild("siglas");
            
            List<Element> siglasGrupo = siglasElem.getChildren("sigla");
            List<Element> acessos = permissoesElem.getChildren("acesso");
            List<Element> acessosBotaoAcao = permissoesElem.getChildren("acessoBotaoAcao");
            
            boolean isSimultaneo = XMLUtils.getAttributeAsBoolean(permissoesElem, "isSimultaneo");
            
            String resourceID = XMLUtils.getAttributeAsString(permissoesElem, "resourceID");
            String nuControle = XMLUtils.getAttributeAsString(permissoesElem, "nuControle");
            
            // A missing or empty resourceID is rejected with CORE_E07980, and a request with
            // neither standard nor button accesses with CORE_E07981.
            if (resourceID == null || resourceID.isEmpty()) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07980", new Exception("Selecione pelo menos um recurso!"));
            }
            
            if (acessos.isEmpty() && acessosBotaoAcao.isEmpty()) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07981", new Exception("Selecione pelo menos um acesso!"));
            }
            
            for (Element acesso : acessos) {
            	siglasMarcadas.add(XMLUtils.getAttributeAsString(acesso, "sigla"));
            }
            
            for (Element sigla : siglasGrupo) {
            	siglasTela.add(XMLUtils.getAttributeAsString(sigla, "nome"));
            }

            // The mask query runs only when at least one standard sigla is checked; with only
            // button actions checked, permissoes stays empty until the button step.
            if (!siglasMarcadas.isEmpty()) {            	
            	//Constantes para a geração das mascaras.
            	int tipoAcessoUsuario = 0;
            	int tipoAcessoCoringaGrupos = 2;

            	// mask encodes the checked siglas for user access, while maskCoringaGrupos encodes
            	// every sigla the screen offers, using the group wildcard type.
            	BigInteger mask = getBitMapMask(tipoAcessoUsuario, resourceID, siglasMarcadas);
            	BigInteger maskCoringaGrupos = getBitMapMask(tipoAcessoCoringaGrupos, resourceID, siglasTela);

            	// $signal picks the comparison the SQL applies: " = " when every checked access
            	// must be held at once, " <> " otherwise.
            	String signal = isSimultaneo ? " = " : " <> ";
            	
            	nativeSql = new NativeSql(jdbcWrapper);

            	nativeSql.loadSql(PermissaoAcesso.class, "acessos-usuario-tela.sql");

            	if (isMssql) {
            		String owner = jdbcWrapper.getConnection().getMetaData().getUserName();
            		StringUtils.replaceString("MONTA_PATH_CONTROLE",owner + '.' + "MONTA_PATH_CONTROLE", nativeSql.getSqlBuf());
            		nativeSql.removeSQLComment("$sqlserver$");
            		
            		// For dialect 1 both masks are sent as 128-character binary strings: ZERO_MASK
            		// is always all zeros, and BINARY_MASK holds the real mask only in
            		// simultaneous mode. A mask of 5 becomes 101, left-padded with zeros.
            		String zeroMask = getBinaryBitMask(false, mask);
            		String binaryBitMask = getBinaryBitMask(isSimultaneo, mask);
            		
            		nativeSql.setNamedParameter("BINARY_MASK", binaryBitMask);
            		nativeSql.setNamedParameter("ZERO_MASK", zeroMask);
            	} else {
            		// For other dialects BINARY_MASK is the mask text in simultaneous mode and the
            		// integer 0 otherwise.
            		nativeSql.setNamedParameter("BINARY_MASK", isSimultaneo ? mask.toString(formatoNumero) : 0);
            		nativeSql.removeSQLComment("$oracle$");
            	}
            	
            	// The mask text depends on formatoNumero; a mask of 255 is sent as ff for dialect
            	// 1 and as 255 otherwise.
            	nativeSql.setNamedParameter("MASK", mask.toString(formatoNumero));
            	nativeSql.setNamedParameter("CORINGA_GRUPO", maskCoringaGrupos.toString(formatoNumero));
           
            	nativeSql.setNamedParameter("HOJE", new java.sql.Timestamp(TimeUtils.getToday()));
            	nativeSql.setNamedParameter("RESOURCEID", resourceID);
            	StringUtils.replaceString("$signal", signal, nativeSql.getSqlBuf(), true);
            	
            	rset = nativeSql.executeQuery();

            	while (rset.next()) {
            		// The checked siglas go into each PermissaoAcesso, so the rows carry the
            		// selection the report was filtered by.
            		List<String> acessosGrupo = rset.getString(7) != null ? Collections.singletonList(rset.getString(7)) : Collections.<String> emptyList();
            		PermissaoAcesso permissaoAcesso = new PermissaoAcesso(
            				rset.getBigDecimal(1), rset.getString(2),
            				rset.getString(3), rset.getString(4),
            				rset.getString(5), rset.getString(6), acessosGrupo, siglasMarcadas);
            		permissoes.add(permissaoAcesso);
            	}
            }

            // Button actions are looked up only when some were checked and the standard step did
            // not already rule everyone out. In simultaneous mode with checked siglas and no
            // matching users, no user can hold all the accesses, so the button query is skipped.
            if ((isSimultaneo == false || !permissoes.isEmpty() || siglasMarcadas.isEmpty()) && acessosBotaoAcao != null
                    && !acessosBotaoAcao.isEmpty()) {

                permissoes = buscarPermissoesBotaoAcaoPorTela(acessosBotaoAcao, resourceID, nuControle, jdbcWrapper, isSimultaneo,
                        isMssql, facade, permissoes, siglasMarcadas);

            }

            // MOSTRA_PADRAO is true only when standard siglas were checked, and the report gets
            // the title Acessos por Tela.
            gerarPdf(JRRelatorioPermissao.getPermissaoItemMenu(), permissoes, "permissoes_tela_", ctx, !siglasMarcadas.isEmpty(), "Acessos por Tela");

        } catch (Exception e) {
           MGEModelException.throwMe(e);
           return;
        } finally {
          // Releases the query, closes the JDBC session, closes the result set and finally closes
          // the Jape session.
          NativeSql.releaseResources(nativeSql);
          JdbcWrapper.closeSession(jdbcWrapper);
          JdbcUtils.closeResultSet(rset);
          JapeSession.close(hnd);
        }
    }

    /**
     * Gathers the entity names whose button actions count for screen control nuControle. It reads
     * the entityName, mostrar... and ignorar... settings from TRDPCO, then takes the main entity
     * plus its one-to-many related entities. Without an entityName row the set stays empty.
     */
    private static Collection<String> buscaInstanciasBotaoAcao(String nuControle) throws Exception {

        NativeSql queryGetInstancia = null;
        JdbcWrapper jdbcWrapper = null;
        ResultSet rs = null;
        HashSet<String> instancias = new HashSet<String>();
        try {

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbcWrapper = dwfFacade.getJdbcWrapper();

            queryGetInstancia = new NativeSql(jdbcWrapper);

            queryGetInstancia.appendSql(" SELECT ");
            queryGetInstancia.appendSql("     NOME, ");
            queryGetInstancia.appendSql("     VALOR ");
            queryGetInstancia.appendSql(" FROM ");
            queryGetInstancia.appendSql("     TRDPCO ");
            queryGetInstancia.appendSql(" WHERE ");
            queryGetInstancia.appendSql("     (NOME = 'entityName' OR NOME = 'resourceID' OR " +
                    "NOME = 'mostrarPermissoesDeAcoesDasEntidadesRelacionadas' OR NOME = 'ignorarPermissoesDeAcoesDasEntidadesRelacionadas') AND ");
            queryGetInstancia.appendSql("     NUCONTROLE = :NUCONTROLE");
            // nuControle is parsed as a BigDecimal, so a non-numeric value fails here.
            queryGetInstancia.setNamedParameter("NUCONTROLE", new BigDecimal(nuControle));

            rs = queryGetInstancia.executeQuery();

            String mainEntity = null;
            // Related entities are shown by default; only a stored value of exactly "true" keeps
            // this true once the setting row exists.
            boolean mostrarPermissoesDeAcoesDasEntidadesRelacionadas = true;
            HashSet<String> entidadesIgnorarAcoes = new HashSet<String>();

            while (rs.next()) {

                if ("entityName".equals(rs.getString("NOME"))) {

                    mainEntity = rs.getString("VALOR");
                } else if ("mostrarPermissoesDeAcoesDasEntidadesRelacionadas".equals(rs.getString("NOME"))) {

                    mostrarPermissoesDeAcoesDasEntidadesRelacionadas = "true".equals(rs.getString("VALOR"));
                } else if ("ignorarPermissoesDeAcoesDasEntidadesRelacionadas".equals(rs.getString("NOME"))) {

                    String entidades = StringUtils.getEmptyAsNull(rs.getString("VALOR"));

                    if (entidades != null) {

                        // Splits the comma-separated ignore list into entity names, turning null
                        // tokens into empty strings.
                        entidadesIgnorarAcoes.addAll((Collection) StringUtils.buildTokens(entidades, ",", new StringUtils.TokenBuilder(){

                            @Override
                            public Object buildToken(String pStringToken) {

                                return StringUtils.getNullAsEmpty(pStringToken);
                            }
                        }));
                    }
                }
            }

            if (mainEntity != null) {

                instancias.add(mainEntity);

                Collection<String> references = DataDictionaryUtils.getOneToManyRelationship(dwfFacade, mainEntity, true);

                // A non-empty ignore list takes precedence: related entities not in it are added
                // even when mostrar... is false. Only without an ignore list does that flag decide
                // whether all related entities are added.
                if (!entidadesIgnorarAcoes.isEmpty()) {

                    for (String ref : references) {

                        if (!entidadesIgnorarAcoes.contains(ref)) {
                            instancias.add(ref);
                        }
                    }

                } else if (mostrarPermissoesDeAcoesDasEntidadesRelacionadas) {

                    instancias.addAll(references);
                }
            }
        } finally {
            // Releases the query and result set and closes the session for the DWF wrapper used
            // here.
            NativeSql.releaseResources(queryGetInstancia);
            JdbcWrapper.closeSession(jdbcWrapper);
            JdbcUtils.closeResultSet(rs);
        }

        return instancias;
    }

    /**
     * Runs acessos-botao-acao-tela.sql for the checked button actions and merges each row into
     * permissoes. The collection passed in is changed in place. In simultaneous mode only the
     * permissions that received at least one button row are returned; otherwise the whole merged
     * collection is returned.
     */
    private static Collection<PermissaoAcesso> buscarPermissoesBotaoAcaoPorTela(List<Element> acessosBotaoAcao, String resourceID,
            String nuControle, JdbcWrapper jdbcWrapper, boolean isSimultaneo, boolean isMssql, EntityFacade facade,
            Collection<PermissaoAcesso> permissoes, List<String> siglasMarcadas) throws Exception {

        ResultSet rsetBotoes = null;
        NativeSql nativeSqlBotoes = null;
        ArrayList<PermissaoAcesso> permissoesSimultaneas = new ArrayList<PermissaoAcesso>();
        try {

            // The IN clause uses distinct descriptions, but QTD_SIGLA below counts request
            // elements, so duplicate descriptions make the two differ.
            HashSet<String> siglas = new HashSet<String>();

            for (Element item : acessosBotaoAcao) {
                siglas.add(XMLUtils.getAttributeAsString(item, "descricao"));
            }

            nativeSqlBotoes = new NativeSql(jdbcWrapper);

            nativeSqlBotoes.loadSql(PermissaoAcesso.class, "acessos-botao-acao-tela.sql");
            nativeSqlBotoes.setNamedParameter("HOJE", new java.sql.Timestamp(TimeUtils.getToday()));
            nativeSqlBotoes.setNamedParameter("RESOURCEID", resourceID);
            nativeSqlBotoes.setNamedParameter("NUCONTROLE", nuControle);
            nativeSqlBotoes.setNamedParameter("QTD_SIGLA", acessosBotaoAcao.size());

            String siglasInClause = SQLUtils.buildINClauseByValues("BTA.DESCRICAO",
                    siglas, 1000, true);

            StringUtils.replaceString("$siglasIn", siglasInClause, nativeSqlBotoes.getSqlBuf(), true);

            Collection<String> instanciasBotaoAcao = buscaInstanciasBotaoAcao(nuControle);

            // The $INSTANCIA_OR$ section and its IN list are enabled only when
            // buscaInstanciasBotaoAcao found at least one entity.
            if (!instanciasBotaoAcao.isEmpty()) {

                nativeSqlBotoes.removeSQLComment("$INSTANCIA_OR$");

                String instanciasInClause = SQLUtils.buildINClauseByValues("BTA.NOMEINSTANCIA",
                        instanciasBotaoAcao, 1000, true);

                StringUtils.replaceString("$instanciasIn", instanciasInClause, nativeSqlBotoes.getSqlBuf(), true);
            }

            if (isSimultaneo) {

                nativeSqlBotoes.removeSQLComment("$SIMULATANEO$");
            
                // In simultaneous mode with checked siglas, rows are restricted to users already
                // found by the mask query. If that query found none, the $COD_USU$ section stays
                // commented out.
                if (!siglasMarcadas.isEmpty()) {
                            
                    HashSet<BigDecimal> codsUsu = new HashSet<BigDecimal>();
                    
                    for (PermissaoAcesso permissao : permissoes) {
                        codsUsu.add(permissao.getCodUsu());
                    }
                    
                    if (!codsUsu.isEmpty()) {
                        
                        nativeSqlBotoes.removeSQLComment("$COD_USU$");
                        
                        String usuInClause = SQLUtils.buildINClauseByValues("RSET.CODUSU",
                                codsUsu, 1000, false);
                    
                         StringUtils.replaceString("$codUsuIn", usuInClause, nativeSqlBotoes.getSqlBuf(), true);
                    }
                }
            }

            if (isMssql) {

                nativeSqlBotoes.removeSQLComment("$sqlserver$");

            } else {

                nativeSqlBotoes.removeSQLComment("$oracle$");
            }

            rsetBotoes = nativeSqlBotoes.executeQuery();

            // Each row becomes a button item with sigla C and is attached to every existing
            // permission with the same user name and group name.
            while (rsetBotoes.next()) {

                boolean jaExistePermissao = false;

                ItemAcessoBotao itemAcessoBotao = new ItemAcessoBotao();

                ItemAcessoVO itemAcesso = (ItemAcessoVO) facade
                        .getDefaultValueObjectInstance("dd.ItemAcesso");

                itemAcesso.setIdAcesso(rsetBotoes.getString("IDACESSO"));
                itemAcesso.setDescricao(rsetBotoes.getString("DESCRICAO"));
                itemAcesso.setSigla("C");
                itemAcessoBotao.itemAcessoVO = itemAcesso;
                itemAcessoBotao.acessoGrupo = rsetBotoes.getString("ACESSO_GRU");
                itemAcessoBotao.acessoUsuario = rsetBotoes.getString("ACESSO_USU");
                itemAcessoBotao.codUsu = rsetBotoes.getBigDecimal("CODUSU");

                for (PermissaoAcesso permissao : permissoes) {
                    if (permissao.getNomeUsuario().equals(rsetBotoes.getString("NOMEUSU"))) {
                        if (permissao.getNomeGrupo().equals(rsetBotoes.getString("NOMEGRUPO"))) {

                            jaExistePermissao = true;

                            permissao.itensAcessoBotao.add(itemAcessoBotao);

                            if (!permissoesSimultaneas.contains(permissao)) {
                                permissoesSimultaneas.add(permissao);
                            }
                        }
                    }
                }

                // With no match, a new permission is created with resourceID as its access ID, no
                // user access and no group accesses. Because it is added to permissoes, later rows
                // for the same user and group attach to it.
                if (!jaExistePermissao) {

                    PermissaoAcesso permissaoAcesso = new PermissaoAcesso(rsetBotoes.getBigDecimal("CODUSU"),
                            rsetBotoes.getString("NOMEUSU"),
                            rsetBotoes.getString("NOMEGRUPO"),
                            resourceID,
                            rsetBotoes.getString("PATH"),
                            null, Collections.emptyList(), siglasMarcadas);

                    permissaoAcesso.itensAcessoBotao.add(itemAcessoBotao);

                    permissoes.add(permissaoAcesso);

                    if (!permissoesSimultaneas.contains(permissaoAcesso)) {
                        permissoesSimultaneas.add(permissaoAcesso);
                    }
                }
            }

            // buildItemAcessoBotao is called on every permission in permissoes, including ones
            // that got no button items and ones outside the simultaneous subset.
            for (PermissaoAcesso permissao : permissoes) {
                permissao.buildItemAcessoBotao();
            }

            return isSimultaneo ? permissoesSimultaneas : permissoes;

        } finally {

            NativeSql.releaseResources(nativeSqlBotoes);
            JdbcUtils.closeResultSet(rsetBotoes);
        }
    }

	/**
	 * Shortcut used by the menu and user reports: MOSTRA_PADRAO is true and no title is set.
	 */
	private static void gerarPdf(JasperFacade permissaoItemMenu, Collection<PermissaoAcesso> permissoes, String nomeRecurso, ServiceContext ctx) throws Exception {
    	gerarPdf(permissaoItemMenu, permissoes, nomeRecurso, ctx,  true, null);
    }
    
    /**
     * Fills the report with permissoes through PermissaoAcessoDataSource, stores the PDF in the
     * HTTP session under nomeRecurso plus a generated ID, for example permissoes_tela_ followed by
     * that ID, and returns the key as the valor attribute of a chave element so the client can
     * fetch the file.
     */
    private static void gerarPdf(JasperFacade permissaoItemMenu, Collection<PermissaoAcesso> permissoes, String nomeRecurso, ServiceContext ctx, boolean mostrarAcessoPadrao, String titulo) throws Exception {
    	HashMap<String, Object> params = new HashMap<String, Object>();
    	params.put("MOSTRA_PADRAO", Boolean.valueOf(mostrarAcessoPadrao));
    	if (StringUtils.isNotEmpty(titulo)) {
    		params.put("TITULO", titulo);
    	}
		byte[] pdf = permissaoItemMenu.buildPdf(params, null, new PermissaoAcessoDataSource(permissoes));
		
		SessionFile sessionFile = SessionFile.createSessionFile("Controle de Acessos", "application/pdf", pdf);
		String chave = nomeRecurso+UIDGenerator.getNextID();
		ctx.putHttpSessionAttribute(chave, sessionFile);
		
		ctx.getBodyElement().addContent(new Element("chave").setAttribute("valor", chave));
    }
	
    /**
     * Gives the binary text of mask in simultaneous mode and "00" otherwise, always left-padded
     * with zeros to 128 characters.
     */
    private static String getBinaryBitMask(boolean isSimultaneo, BigInteger mask) {
        String binaryBitMask = isSimultaneo ? mask.toString(2) : "00";
        return StringUtils.padl(binaryBitMask, 128, '0');
    }
    
    /**
     * Delegates to MGEAuthorizationManager, passing the access type, the screen's resourceID and
     * the siglas to encode.
     */
    private static BigInteger getBitMapMask(int tipoAcesso, String resourceID, List<String> siglas) throws Exception {
        return MGEAuthorizationManager.generateBitMapMaskEspecialEPadrao(tipoAcesso, resourceID, siglas);
    }
    
    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        this.ctx = ctx;
    }

}
