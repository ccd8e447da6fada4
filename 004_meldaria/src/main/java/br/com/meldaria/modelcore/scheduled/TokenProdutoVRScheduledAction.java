/*
 * Rebuilds the product search-token index for products waiting in the TGFATTKVR queue, at most
 * once every five minutes. onTime reads the queued product codes in blocks of 500 and deletes
 * their existing TSITOKP links. It then runs one query per configured entity to fetch each
 * product's text columns, and splits each value into tokens whose code is a CRC value. New token
 * texts go into TSITOK, with code collisions moved to a free code, and product–token links with
 * relevance are written to TSITOKP before the block leaves the queue. The run's start time is kept
 * in static state and saved after every block.
 */
package br.com.meldaria.modelcore.scheduled;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.core.JapeSession.TXBlock;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.helper.TokenProdutoHelper;
import br.com.meldaria.modelcore.helper.TokenProdutoHelper.CampoToken;
import br.com.meldaria.modelcore.helper.TokenProdutoHelper.TokenProduto;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.BlockNavigator;
import com.meldaria.util.BlockNavigator.BlockBuilder;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.TimeUtils;

import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

/**
 * The static fields hold the last-run time and the running flag for the whole class, so every
 * instance of the action sees the same values.
 */
public class TokenProdutoVRScheduledAction implements ScheduledAction {
    /**
     * Number of product codes per block. It sizes the navigator blocks, the IN clauses built by
     * SQLUtils.buildINClause and the padding in preparedQuery, so all three stay in step only
     * through this one constant.
     */
    private final static int blockSize = 500;
    
    /**
     * Start time of the latest run that passed the five-minute gate. It is null until the first
     * run, which therefore always proceeds.
     */
    private static Timestamp ultimaExecucao; 
    /**
     * Set true when a run starts and false in onTime's finally block. onTime never reads it; it is
     * read only through isExecutando.
     */
    private static boolean executando;
    
    @Override
    public void onTime(ScheduledActionContext ctx) {
        Timestamp agora = TimeUtils.getNow();

        // The first call, with no previous time, always runs; after that a run needs at least 5
        // minutes since the last one. For example, last run 10:00 and now 10:04 gives 4 and the
        // call does nothing, while 10:05 gives 5 and it runs.
        if(getUltimaExecucao() == null || (TimeUtils.getDifferenceInMinutes(agora, getUltimaExecucao()) >= 5)) {            
            setExecutando(true);
            
            // Recorded before any work, so a run that finds an empty queue or fails still delays
            // the next attempt by five minutes.
            setUltimaExecucao(agora);
            SessionHandle hnd = null;
            JdbcWrapper jdbc = null;
            try {           
                hnd = JapeSession.open();
                // The session is set not to time out, since the whole queue is processed inside
                // this one session.
                hnd.setCanTimeout(false);
                EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
                jdbc = dwfFacade.getJdbcWrapper();
                jdbc.openSession();
                
                // Cria navegador de dados com os produtos da fila de processamento de tokens
                BlockNavigator navigator = getBlockNavigator(jdbc);
                
                // An empty queue ends the run here; the outer finally still resets the flag and
                // closes the session and the JDBC connection.
                if (!navigator.hasNext()) {
                    return;
                }
                
                // Recupera campos para indexação
                TokenProduto tp = TokenProdutoHelper.getConfigTokenVR();
                
                // Monta queries para sincronizar campos do catálogo de produto
                Map<String, NativeSql> querys = addProdutoQuery(tp);
                // Both delete statements are built once and reused for every block. The queue
                // delete captures its DTEXEC timestamp at this moment (see getDeleteFilaQuery).
                NativeSql deleteLigacaoTokenProduto = getDeleteLigacaoQuery(jdbc);
                NativeSql deleteFilaProcessamentoToken = getDeleteFilaQuery(jdbc);
                TokenProdutoVRHelper helper = null;
                
                try {
                    // percorre blocos de produtos
                    while(navigator.hasNext()) {
                        // recupera conjunto de produtos do bloco
                        Collection<BigDecimal> produtos = navigator.nextBlock();
                        // remove ligações de tokens existentes para estes produtos
                        executeUpdate(deleteLigacaoTokenProduto, produtos, blockSize);
                        // Reinicia objeto que agrega informações para indexação de tokens
                        helper = new TokenProdutoVRHelper();
                        // The helper is recreated per block, so its token maps hold only this
                        // block's tokens. Within the block they accumulate across all entity
                        // queries, in configuration order.
                        Iterator<Entry<String, NativeSql>> itSql = querys.entrySet().iterator(); 
                        
                        while(itSql.hasNext()) {
                            Entry<String, NativeSql> entry = itSql.next();
                            String entidade = entry.getKey();
                            NativeSql nativeSql = entry.getValue();
                            helper.setTokenProduto(tp);
                            helper.setEntidade(entidade);
                            // Binds this block's codes into the entity's reusable statement;
                            // processarResultSet closes the result set when it is done.
                            helper.setResultSet(executeQuery(nativeSql, produtos, blockSize));
                            processarResultSet(helper);
                        }                    
                        
                        // insere tokens novos
                        inserirTokens(helper, jdbc);
                        // Gera ligação entre tokens e produtos
                        ligarTokensProduto(helper, jdbc);
                        // remove da fila de processamento estes produtos
                        executeUpdate(deleteFilaProcessamentoToken, produtos, blockSize);                    
                        
                        // Executed once per completed block, after its queue rows were deleted.
                        // The value stored is the run's start time captured at the gate, the same
                        // for every block.
                        hnd.execWithTX(new TXBlock() {                            
                            @Override
                            public void doWithTx() throws Exception {
                                // Grava última execução deste processamento
                                TokenProdutoHelper.salvarUltimaExecucaoVR(ultimaExecucao);
                            }
                        });
                    }
                }  finally {
                    // Released whether the block loop ends normally or through an exception.
                    NativeSql.releaseResources(deleteFilaProcessamentoToken);
                    NativeSql.releaseResources(deleteLigacaoTokenProduto);
                }
            } catch (Exception e) {
                // Any failure is only printed. Earlier blocks stay processed and dequeued, and if
                // the failure came before the block's queue delete, its rows remain in TGFATTKVR
                // for a later run.
                e.printStackTrace();
            } finally {
                setExecutando(false);
                JapeSession.close(hnd);
                JdbcWrapper.closeSession(jdbc);
            }            
        }
    }
    
	/**
	 * Reads the distinct queued product codes and wraps the result in a BlockNavigator that yields
	 * BigDecimal collections of up to blockSize. Several queue rows for one product therefore
	 * yield a single code.
	 */
	private BlockNavigator getBlockNavigator(JdbcWrapper jdbc) throws Exception {
        NativeSql nativeSql = null;
        
        try {            
            nativeSql = new NativeSql(jdbc);
            nativeSql.appendSql("SELECT DISTINCT CODPROD FROM TGFATTKVR");
            
            ResultSet rs = nativeSql.executeQuery();
            
            return new BlockNavigator(rs, blockSize, new BlockBuilder() {
                @Override
                public Object buildValue(ResultSet rs) throws Exception {
                    return rs.getBigDecimal("CODPROD");
                }});
        } finally {
            NativeSql.releaseResources(nativeSql);
        }
    }    
    
    // consulta se o token já existe no base de dados
    private boolean existeToken(NativeSql queExisteToken, Token token) throws Exception {
        ResultSet rs = null;
        
        try {
            queExisteToken.setNamedParameter("CODTOK", token.getCodTok());
            rs = queExisteToken.executeQuery();
            
            // COUNT returns one row; the token exists when that count is above zero, e.g. QTD 1
            // gives true.
            if(rs.next() && rs.getLong("QTD") > 0) {
                return true;
            }
        } finally {
            JdbcUtils.closeResultSet(rs);                                            
        }
        
        return false;
    }
    
    /**
     * Builds one reusable SELECT per entity in the token configuration, keyed by entity name and
     * kept in configuration order. Each query returns TGFPRO.CODPROD plus the configured columns
     * and is filtered by a blockSize-wide IN list on TGFPRO.CODPROD. A failure is printed, and the
     * map built so far is returned.
     */
    private Map<String, NativeSql> addProdutoQuery(TokenProdutoHelper.TokenProduto tp) throws Exception {
        Map<String, NativeSql> querys = new LinkedHashMap<String, NativeSql>();
        Map<String, Collection<CampoToken>> camposPorEntidade = tp.getCampos();
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        
        try {            
            hnd = JapeSession.open();
            hnd.setCanTimeout(false);
            
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            Iterator<Entry<String, Collection<CampoToken>>> it = camposPorEntidade.entrySet().iterator();
            
            while(it.hasNext()) {
                Entry<String, Collection<CampoToken>> entry = it.next();
                String entityName = entry.getKey();
                Collection<CampoToken> campos = entry.getValue();
                EntityDAO dao = dwfFacade.getDAOInstance(entityName);
                EntityMetaData em = dao.getEntity();
                NativeSql query = new NativeSql(jdbc);
                
                query.setReuseStatements(true);
                query.appendSql("SELECT TGFPRO.CODPROD, ");
                
                String tableName = null;
                
                // The fixed names for ClassificacaoProduto and ModeloVeiculo match the aliases of
                // the joins added below. Any other entity takes the table of its main metadata
                // object.
                if(entityName.equalsIgnoreCase("ClassificacaoProduto")) {
                    tableName = "TGFCLA";
                } else if(entityName.equalsIgnoreCase("ModeloVeiculo")) {
                    tableName = "TGFMVE";
                } else {
                    tableName = em.getEntityObject(em.getMainObject()).getTable();
                }                
                
                Iterator<CampoToken> it2 = campos.iterator();

                while(it2.hasNext()) {
                    CampoToken campo = it2.next();
                    // Columns are qualified with the table name, e.g. fields A and B on TGFMVE
                    // give TGFMVE.A, TGFMVE.B, with a comma only between items.
                    query.appendSql(tableName).appendSql(".").appendSql(campo.getNome());
                    
                    if(it2.hasNext()) {
                        query.appendSql(", ");
                    }
                }
                
                query.appendSql(" FROM ").appendSql(" TGFPRO TGFPRO");
                
                if(entityName.equalsIgnoreCase("ClassificacaoProduto")) {
                    // A product linked to several classifications, or below to several vehicle
                    // models, returns one row per link, so its code repeats across rows.
                    query.appendSql(" 	INNER JOIN TGFCLP TGFCLP ON (TGFPRO.CODPROD = TGFCLP.CODPROD)");
                    query.appendSql(" 	INNER JOIN TGFCLA TGFCLA ON (TGFCLP.CODCLASSIF = TGFCLA.CODCLASSIF) ");
                }
                
                if(entityName.equalsIgnoreCase("ModeloVeiculo")) {
                    query.appendSql(" 	INNER JOIN TGFPLM TGFPLM ON (TGFPRO.CODPROD = TGFPLM.CODPROD)");
                    query.appendSql(" 	INNER JOIN TGFMVE TGFMVE ON (TGFPLM.CODMODVEI = TGFMVE.CODMODVEI) ");
                }
                
                query.appendSql(" WHERE ");
                // Placeholders come from SQLUtils.buildINClause for blockSize values.
                // preparedQuery fills them by the names P0, P1 and so on, so both must agree.
                query.appendSql(SQLUtils.buildINClause("TGFPRO.CODPROD", blockSize, 1000, true));
                
                // guarda query da entidade
                querys.put(entityName, query);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            setExecutando(false);
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
        }
                        
        return querys;
    }
    
    /**
     * Returns the text of a character or CLOB column, and null for any other SQL type such as the
     * numeric CODPROD column. A null CLOB also gives null.
     */
    private String getConteudoColuna(ColumnMetaData cm, ResultSet rs) throws Exception {
        String conteudo = null;
        
        switch(cm.getType()) {
            case Types.VARCHAR:
            case Types.CHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
                conteudo = rs.getString(cm.getName());
                break;
            case Types.CLOB:
                Clob clob = rs.getClob(cm.getName());
                char[] bytes = null;
                
                if(clob != null) {
                    bytes = getClobToChar(clob);
                    conteudo = new String(bytes);
                }
                break;
        }
        
        return conteudo;
    }
    
    /**
     * Consumes the entity result set stored in the helper. For every row and column it resets the
     * column relevance, tokenizes the text, and records each token both by its CRC code and under
     * the row's product. The result set is closed at the end, even on failure.
     */
    private void processarResultSet(TokenProdutoVRHelper helper) throws Exception {
        ResultSet rs = helper.getResultSet();
        
        try {
            Collection<ColumnMetaData> columns = getColumnsMetadata(rs);
            
            while(rs.next()) {
                // guarda campos de referência para o produto atual
                helper.setCodProd(rs.getBigDecimal("CODPROD"));
                
                String conteudo = null;

                // percorre as colunas
                for(ColumnMetaData column : columns) {
                    conteudo = getConteudoColuna(column, rs);
                    // cria relevância do token
                    helper.createNewRelevanciaToColumn(column.getName());
                    
                    // separa conteudo em tokens e monta mapa de tokens por produto
                    for(String token : TokenProdutoHelper.getTokens(conteudo)) {
                        // The helper carries per-token state between these calls, so their order
                        // matters. The text comes first, then the CRC that becomes the code, then
                        // the Token lookup, which sets the helper token that addTokensPorCodProd
                        // uses.
                        helper.setChaveToken(token);
                        // calcula hash de cada sequência de tokens
                        helper.updateCRC32(token);                        
                        // agrupa tokens por código
                        addTokensPorCodTok(helper);
                        // agrupa tokens por produto
                        addTokensPorCodProd(helper);
                    }        
                }
            }
        } finally {
            JdbcUtils.closeResultSet(rs);
        }  
    }
    
    /**
     * Maps the helper's CRC to a Token in the block-wide map. For a code seen before, only its
     * relevance for the current product is raised to the higher value: stored 2 and new 5 gives 5,
     * while new 1 keeps 2. An unseen code creates a Token with the current text, and either way
     * that Token becomes the helper's current token.
     */
    private void addTokensPorCodTok(TokenProdutoVRHelper helper) {
        // The CRC value becomes the token code directly; inserirTokens may change it later if
        // TSITOK holds a different text under that code.
        BigDecimal codTok = BigDecimal.valueOf(helper.getCrc().getValue());
        Token token = helper.getToken(codTok);
        
        if(token != null) {
            // tokens foram marcados anteriormente para inserção
            BigDecimal oldRelevancia = token.getRelevancia(helper.getCodProd());
                        
            if(oldRelevancia == null || helper.getNewRelevancia().compareTo(oldRelevancia) > 0) {
                // Atualiza relevância atual do token
                token.setRelevancia(helper.getCodProd(), helper.getNewRelevancia());
            }
        } else {
            // monta objeto do token para ser inserido posteriormente
            token = new Token();
            token.setCodTok(codTok);
            token.setToken(helper.getChaveToken());
            token.setRelevancia(helper.getCodProd(), helper.getNewRelevancia());
            // guarda referência do token
            helper.getTokenPorCodTok().put(codTok, token);
        }
        
        helper.setToken(token);
    }
    
    private void addTokensPorCodProd(TokenProdutoVRHelper helper) {
        // Adds the current token to the product's set, creating the set on first use; adding the
        // same Token instance again leaves the set unchanged.
        Set<Token> tokens = helper.getTokensPorCodProd().get(helper.getCodProd());
        
        if(tokens == null) {
            tokens = new HashSet<Token>();
        }
        
        tokens.add(helper.getToken());
        helper.getTokensPorCodProd().put(helper.getCodProd(), tokens);        
    }
    
    /**
     * Reports a collision when TSITOK already holds this code with a text that differs ignoring
     * case. No row, or the same text in another case, gives false.
     */
    private boolean colisaoToken(NativeSql queConteudoToken, Token token) throws Exception {
        ResultSet rsConteudoTok = null;
        
        try {
            // Recupera conteudo do token já existente no banco
            queConteudoToken.setNamedParameter("CODTOK", token.getCodTok());
            rsConteudoTok = queConteudoToken.executeQuery();
            
            if(rsConteudoTok.next() && !token.getToken().equalsIgnoreCase(rsConteudoTok.getString(1))) {
                // conteúdo do token difere do informado; isto indica que há uma colisão
                System.out.println("Iniciando recuperação do codTok " + token.getCodTok() + " devido colisão entre tokens (novo/existente): " + token.getToken() + " / " + rsConteudoTok.getString(1));
                return true;                    
            }
        } finally {
            JdbcUtils.closeResultSet(rsConteudoTok);
        }
        
        return false;        
    }

    /**
     * Retorna um vetor de caracteres com o conteúdo de um Clob.
     *
     * @param clob onde está o conteúdo.
     * @return char[] com conteúdo alocado.
     * @throws Exception caso haja falha ou conteúdo incompleto.
     */
    private char[] getClobToChar(Clob clob) throws Exception
    {
        char[] result = null;

        if(clob != null)
        {
            Reader reader = clob.getCharacterStream();

            // The buffer is sized from the CLOB length cast to int and filled by a single read
            // call. Any count other than the full length, apart from zero or end of stream, raises
            // CORE_E03368; e.g. length 10 with 6 chars read throws.
            char[] charArray = new char[(int) clob.length()];
            int charsReaden = reader.read(charArray);

            if((charsReaden > 0) && (charsReaden != (int) clob.length()))
                throw SKError.registry(TSLevel.ERROR, "CORE_E03368", new PersistenceError("Erro ao ler coluna CLOB (larg: " + clob.length() + ", lidos:" + charsReaden + ")."));

            result = charArray;
        }

        return (result);
    }    
	
    /**
     * Collects name, type and table for each result column in order, JDBC columns being numbered
     * from 1; getConteudoColuna later reads each value by this name and type.
     */
    private Collection<ColumnMetaData> getColumnsMetadata(ResultSet rs) throws Exception {
        Collection<ColumnMetaData> columnsMetadata = new ArrayList<ColumnMetaData>();
        
        ResultSetMetaData rsMetaData = rs.getMetaData();
        
        for(int i=1; i <= rsMetaData.getColumnCount(); i++) {
            ColumnMetaData cm = new ColumnMetaData();
            cm.setName(rsMetaData.getColumnName(i));
            cm.setType(rsMetaData.getColumnType(i));
            cm.setTable(rsMetaData.getTableName(i));        
            columnsMetadata.add(cm);
        }
        
        return columnsMetadata;
    }
    
	/**
	 * Writes each token of the block to TSITOK. An unknown code is inserted as is, and a known
	 * code with the same text needs no insert. A known code with a different text is first moved
	 * to a free code and then inserted. Because the Token object itself is changed,
	 * ligarTokensProduto, which runs next, links products under the new code.
	 */
	private void inserirTokens(TokenProdutoVRHelper helper, JdbcWrapper jdbc) throws Exception {
		ResultSet rs = null;
    	NativeSql insertToken = getInsertTokenQuery(jdbc);
    	NativeSql queExisteToken = getExisteTokenQuery(jdbc);
    	NativeSql queConteudoToken = getConteudoTokenQuery(jdbc);
    	
        try {
            // percorre todos os tokens para inserção
            Iterator<Entry<BigDecimal, Token>> it = helper.getTokenPorCodTok().entrySet().iterator();
            
        	while(it.hasNext()) {
                Entry<BigDecimal, Token> entry = it.next();
                Token token = entry.getValue();
                queExisteToken.setNamedParameter("CODTOK", token.getCodTok());
                rs = queExisteToken.executeQuery();
                
                // COUNT always returns one row, so the else branch is taken when the code already
                // exists.
                if(rs.next() && rs.getLong("QTD") == 0) {
                    //token não existe então o inclui
                    insertToken.setNamedParameter("CONTEUDO", token.getToken());
                    insertToken.setNamedParameter("CODTOK", token.getCodTok());
                    insertToken.addBatch();                    
                } else {
                	// Verifica se há tokens com mesmo código (CODTOK) porém com conteúdo (CONTEUDO) diferente
                	int tentativasRecuperacao = 0;

	                // Recovery example: code 4000000001 collides, so the first attempt takes the
	                // integer quotient by 2, which is 2000000000. If that exists too, later
	                // attempts try 2000000001, 2000000002 and so on until existeToken finds a free
	                // code. The outer while then checks again: a free code has no TSITOK row, so
	                // colisaoToken returns false and the loop ends.
	                while(colisaoToken(queConteudoToken, token)) {
	                	do {
	                		// na primeira tentativa de recuperação gera um novo codTok dividindo o atual por 2
		                    if(tentativasRecuperacao == 0) {
		                    	token.setCodTok(token.getCodTok().divideAndRemainder(BigDecimal.valueOf(2), BigDecimalUtil.MATH_CTX)[0]);
		                    } else {
		                    	// incrementa o código
		                    	token.setCodTok(token.getCodTok().add(BigDecimal.ONE));
		                    }
		                    
		                    tentativasRecuperacao++;
	                	} while(existeToken(queExisteToken, token)); // evita que o código gerado já exista na base de dados
	                }
	                
	                // Zero attempts means the code already existed with the same text, so the
	                // stored token is reused without an insert.
	                if(tentativasRecuperacao > 0) {
		                System.out.println("Código para o Token " + token.getToken() + " recuperado em " + tentativasRecuperacao + " tentativa(s). Novo código: " + token.getCodTok());
	                	
	                	insertToken.setNamedParameter("CONTEUDO", token.getToken());
	                	insertToken.setNamedParameter("CODTOK", token.getCodTok());
	                	insertToken.addBatch();
	                }                   
                }

                // flushBatchTail runs once per token inside the loop, not once after it as in
                // ligarTokensProduto.
                insertToken.flushBatchTail();
            }
        } finally {
        	NativeSql.releaseResources(queExisteToken);
        	NativeSql.releaseResources(queConteudoToken);
        	NativeSql.releaseResources(insertToken);
        	JdbcUtils.closeResultSet(rs);
        }
	}   

	/**
	 * COUNT query by token code, used for the first existence check and again inside the recovery
	 * loop.
	 */
	private NativeSql getExisteTokenQuery(JdbcWrapper jdbc) {
		NativeSql queExisteToken = new NativeSql(jdbc);
    	queExisteToken.setReuseStatements(true);
		queExisteToken.appendSql("SELECT COUNT(1) AS QTD FROM TSITOK WHERE CODTOK = :CODTOK");
		
		return queExisteToken;
	}

	/**
	 * Reusable insert with a batch size of 100; inserirTokens adds rows only for new or recovered
	 * codes.
	 */
	private NativeSql getInsertTokenQuery(JdbcWrapper jdbc) {
		NativeSql insertToken = new NativeSql(jdbc);
    	insertToken.setReuseStatements(true);
    	insertToken.setBatchUpdateSize(100);
		insertToken.appendSql("INSERT INTO TSITOK (CONTEUDO, CODTOK) VALUES ( :CONTEUDO, :CODTOK )");
		
		return insertToken;
	}	 
	
	private NativeSql getConteudoTokenQuery(JdbcWrapper jdbc) {
		NativeSql queConteudoToken = new NativeSql(jdbc);
		queConteudoToken.setReuseStatements(true);
		queConteudoToken.appendSql("SELECT CONTEUDO FROM TSITOK WHERE CODTOK = :CODTOK");
		
		return queConteudoToken;
	}
	
	/**
	 * Links each product of the block to each of its tokens in TSITOKP, with the relevance
	 * recorded for that product. Pairs the COUNT query already finds are skipped, and the batch is
	 * flushed once after all products.
	 */
	private void ligarTokensProduto(TokenProdutoVRHelper helper, JdbcWrapper jdbc) throws Exception {
		ResultSet rs = null;
    	NativeSql queExisteTokenProduto = getExisteTokenProdutoQuery(jdbc);
    	NativeSql insertLigacaoTokenProduto = getInsertLigacaoQuery(jdbc);
    	
        try {
	    	Iterator<Entry<BigDecimal, Set<Token>>> it = helper.getTokensPorCodProd().entrySet().iterator();
	    	
	    	while(it.hasNext()) {
	    		Entry<BigDecimal, Set<Token>> entry = it.next();
	    		BigDecimal codProd = entry.getKey();
	    		Collection<Token> tokens = entry.getValue(); 
	    		
	    		for(Token tk : tokens) {
	    			// Inserir ligação entre Token e Produto
	    			// verifica se já existe esta ligação
	    			queExisteTokenProduto.setNamedParameter("CODPROD", codProd);
	    			queExisteTokenProduto.setNamedParameter("CODTOK", tk.getCodTok());
	    			rs = queExisteTokenProduto.executeQuery();
	    			
	    			if(rs.next() && rs.getLong("QTD") == 0) {
	    				insertLigacaoTokenProduto.setNamedParameter("CODPROD", codProd);
	    				insertLigacaoTokenProduto.setNamedParameter("CODTOK", tk.getCodTok());
	    				// Relevance is stored per product on the Token, so one token can carry
	    				// different relevance values for different products.
	    				insertLigacaoTokenProduto.setNamedParameter("RELEVANCIA", tk.getRelevancia(codProd));
	    				insertLigacaoTokenProduto.addBatch();
	    			}
	    		}
	    	}
	    	
	    	insertLigacaoTokenProduto.flushBatchTail();
        } finally {
        	NativeSql.releaseResources(queExisteTokenProduto);
        	NativeSql.releaseResources(insertLigacaoTokenProduto);
        	JdbcUtils.closeResultSet(rs);
        }
	}

	private NativeSql getExisteTokenProdutoQuery(JdbcWrapper jdbc) {
		NativeSql queExisteTokenProduto = new NativeSql(jdbc);
		queExisteTokenProduto.setReuseStatements(true);
		queExisteTokenProduto.appendSql("SELECT COUNT(1) AS QTD FROM TSITOKP WHERE CODPROD = :CODPROD AND CODTOK = :CODTOK");
		
		return queExisteTokenProduto;
	}

	private NativeSql getInsertLigacaoQuery(JdbcWrapper jdbc) {
		NativeSql insertLigacaoTokenProduto = new NativeSql(jdbc);
		insertLigacaoTokenProduto.setReuseStatements(true);
		insertLigacaoTokenProduto.setBatchUpdateSize(100);
		insertLigacaoTokenProduto.appendSql("INSERT INTO TSITOKP (CODPROD, CODTOK, RELEVANCIA) VALUES ( :CODPROD, :CODTOK, :RELEVANCIA )");
		
		return insertLigacaoTokenProduto;
	}

    /**
     * Removes every existing link for the block's products before new tokens are gathered, so
     * tokens no longer present in a product's text lose their links.
     */
    private NativeSql getDeleteLigacaoQuery(JdbcWrapper jdbc) {
        NativeSql deleteLigacaoTokenProduto = new NativeSql(jdbc);
        deleteLigacaoTokenProduto.setReuseStatements(true);
        deleteLigacaoTokenProduto.appendSql("DELETE FROM TSITOKP WHERE ");
        deleteLigacaoTokenProduto.appendSql(SQLUtils.buildINClause("CODPROD", blockSize, 1000, true));
        
        return deleteLigacaoTokenProduto;
    }

    private NativeSql getDeleteFilaQuery(JdbcWrapper jdbc) {
        NativeSql deleteFilaProcessamentoToken = new NativeSql(jdbc);
        deleteFilaProcessamentoToken.setReuseStatements(true);
        deleteFilaProcessamentoToken.appendSql("DELETE FROM TGFATTKVR WHERE ");
        // DTEXEC is fixed once per run, when this statement is built. A queue row whose DHALTER is
        // later than that moment survives the delete, and its product is processed again on a
        // later run.
        deleteFilaProcessamentoToken.appendSql(" DHALTER <= :DTEXEC AND ");
        deleteFilaProcessamentoToken.appendSql(SQLUtils.buildINClause("CODPROD", blockSize, 1000, true));
        deleteFilaProcessamentoToken.setNamedParameter("DTEXEC", TimeUtils.getNow());
        
        return deleteFilaProcessamentoToken;
    }
   
    private ResultSet executeQuery(NativeSql query, Collection<BigDecimal> produtos, int blockSize) throws Exception {
        preparedQuery(query, produtos, blockSize);
        return query.executeQuery();
    }

    private void executeUpdate(NativeSql query, Collection<BigDecimal> produtos, int blockSize) throws Exception {
        preparedQuery(query, produtos, blockSize);
        query.executeUpdate();
    }    
    
    /**
     * Binds the block's codes to P0, P1 and onward, then pads the remaining names up to blockSize
     * so every execution sets all blockSize parameters. For example, codes 10, 20, 30 with
     * blockSize 500 bind P0=10, P1=20, P2=30.
     */
    private void preparedQuery(NativeSql query, Collection<BigDecimal> produtos, int blockSize) throws Exception {
        int param = 0;
        
        for(BigDecimal nuNota : produtos) {
            query.setNamedParameter("P" + param++, nuNota);
        }
        
        // Se o conjunto de produtos vindo da fila de processamento for menor que o tamamnho do bloco, então repete o mesmo último valor
        // porque o objeto NativeSql está configurado para reutilizar estatements, então é garantida a reutilização da query
        if(produtos.size() < blockSize) {
            // The padding value is the first code of the collection, so in the example P3 to P499
            // are all 10, which adds no rows to the IN match. An empty collection makes
            // iterator().next() throw NoSuchElementException.
            BigDecimal nuNota = produtos.iterator().next();
            
            while(param < blockSize) {
                query.setNamedParameter("P" + param++, nuNota);
            }
        }
    }

	/**
	 * Accessors for the state shared by every instance; through setUltimaExecucao other code can
	 * also move the time the next run is allowed.
	 */
	public static Timestamp getUltimaExecucao() {
		return ultimaExecucao;
	}

	public static void setUltimaExecucao(Timestamp ultimaExecucao) {
		TokenProdutoVRScheduledAction.ultimaExecucao = ultimaExecucao;
	}

	public static boolean isExecutando() {
		return executando;
	}

	public static void setExecutando(boolean executando) {
		TokenProdutoVRScheduledAction.executando = executando;
	}
}
