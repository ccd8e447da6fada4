/*
 * Answers questions about user relationships stored in the RelacionamentoUsuario entity (table
 * TCSRUS): rows with TIPO 'G' link a manager in CODUSU to a managed user in CODUSUREL, and rows
 * with TIPO 'F' link a queue in CODUSU to a member user in CODUSUREL. Single lookups go through
 * the DWF entity facade, while the subordinate search walks the 'G' rows recursively through
 * ArvoreGerencia over a cached in-memory copy of the table. buildWherePreVenda combines
 * subordinates, queues and the seller hierarchy of the logged user into one SQL filter. The two
 * methods that open a JDBC session close it in a finally block.
 */
package br.com.meldaria.modelcore.servicos.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.InMemoryDataSet;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.servicos.exceptions.AppException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.ejb.FinderException;

@SuppressWarnings("serial")
public class RelacionamentoUsuarioUtils implements Serializable {

    /** whether the given user is manager of the other given user or not */ 
    public static boolean ehGerenteServicos( BigDecimal codUsuEditor, BigDecimal codUsuEditado ) throws Exception {
        
        // The answer comes from whether the lookup throws: findEntityByPrimaryKey with key
        // (editor, 'G', edited) returns only if that manager row exists.
        boolean result = false;
        
        try {
            EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey( "RelacionamentoUsuario", new Object[]{codUsuEditor, "G",  codUsuEditado} );
            result = true;
            
        } catch (FinderException fEx) {
            //nao eh gerente
        }
        
        return result;
    }
    
    
    public static boolean ehGerenteServicos( BigDecimal codUsu ) throws Exception {
        
        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();        
            FinderWrapper finder = new FinderWrapper( "RelacionamentoUsuario", "this.CODUSU = ? and this.TIPO = 'G'", new Object[] { codUsu } );
            
            // True when the user has at least one 'G' row as CODUSU, that is, manages anyone at
            // all; any failure is wrapped by AppException, which keeps the cause and prefixes its
            // simple class name.
            return !dwfEntityFacade.findByDynamicFinder( finder ).isEmpty();
            
        } catch ( Exception e ) {
            throw new AppException( e );
        }
    }
    
    
    /**
     * Returns the CODUSUREL values of the 'F' rows whose CODUSU is the queue code, as a raw
     * collection; it is empty when the code has no members or is not a queue.
     */
    public static Collection getUsuariosFila( int fila ) throws AppException {
        
        try {
            Collection result = new ArrayList();
            
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            FinderWrapper finder = new FinderWrapper( "RelacionamentoUsuario", "this.CODUSU = ? and this.TIPO = 'F'", new Object[] { BigDecimalUtil.valueOf(fila) } );
            
            Collection dadosFila = dwfEntityFacade.findByDynamicFinderAsVO( finder );
            Iterator iter = dadosFila.iterator();
            DynamicVO element = null;
            
            while ( iter.hasNext() ) {
                element = (DynamicVO)iter.next();
                result.add( element.getProperty("CODUSUREL") );
            }
            
            return result;
            
        } catch ( Exception e ) {
            throw new AppException( e );
        }
    }
    
    
    public static boolean ehUmaFila( int usuario ) throws AppException {
        
        try {
            // A code counts as a queue only if it has at least one member row, so a queue with no
            // members is reported as not a queue.
            FinderWrapper finder = new FinderWrapper( "RelacionamentoUsuario", "this.CODUSU = ? and this.TIPO = 'F'", new Object[] { BigDecimalUtil.valueOf(usuario) } );
            
            return !EntityFacadeFactory.getDWFFacade().findByDynamicFinder( finder ).isEmpty();
            
        } catch ( Exception e ) {
            throw new AppException( e );
        }
    }
    
    
    /** verificar se existe fila para o solicitante da OS */
    public static boolean enviaNotificacaoParaFila( BigDecimal usuario ) throws Exception {
        
        boolean result = false;
        
        // For a code that is not a queue, the result stays false and the Usuario record is never
        // loaded; a null usuario fails here on intValue.
        if ( ehUmaFila( usuario.intValue() ) ) {
            DynamicVO voUser = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO( "Usuario", new Object[] { usuario } );
            // Any NOTSLAFILA value other than "R", null included, lets the notification go to the
            // queue.
            result = !"R".equals( voUser.getProperty("NOTSLAFILA") );
        }
        
        return result;
    }
    
    
    public static boolean temAcessoEmFila( int fila, int codUsu ) throws Exception {
        
        boolean result = false;        
        try {
            // Same exception-driven existence test as the two-argument ehGerenteServicos, with key
            // (queue, 'F', user).
            EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey( "RelacionamentoUsuario", new Object[]{ BigDecimalUtil.valueOf(fila), "F",  BigDecimalUtil.valueOf(codUsu)} );
            result = true;
            
        } catch ( FinderException fEx ) {
            //usuario nao participa da fila
        }
        
        return result;
    }
    
    
    
    /** 
     * Retorna uma Collection com os codigos (BigDecimal) das filas de servico em que o <i>codigoUsuario</i> participa
     * @param codigoUsuario user pk 
     */
    public static Collection<BigDecimal> getFilasQueParticipo( BigDecimal codigoUsuario ) throws Exception {
        
        JdbcWrapper jdbc = null;
        Collection<BigDecimal> codigosFilas = new ArrayList<BigDecimal>();
        
        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            
            NativeSql filasSql = new NativeSql( jdbc );
            // DISTINCT makes each queue appear once even if the membership row is repeated.
            filasSql.appendSql( " SELECT DISTINCT CODUSU" );
            filasSql.appendSql( " FROM TCSRUS" );
            filasSql.appendSql( " WHERE CODUSUREL = :USU AND TIPO = 'F'" );
            
            filasSql.setNamedParameter( "USU", codigoUsuario );
            ResultSet rset = filasSql.executeQuery();
            
            while ( rset.next() ) {
                codigosFilas.add( rset.getBigDecimal(1) );
            }
            
            return codigosFilas;
            
        } finally { 
            // Runs on both success and failure, so the session opened above never outlives this
            // call.
            JdbcWrapper.closeSession( jdbc );
        }
    }
    
    /**
     * Retorna todos os codigos dos usuarios que estao subordinados pelo usuario atual
     */
    public static Set<BigDecimal> getUsuariosSubordinados(BigDecimal codigoGerente) throws Exception {
        JdbcWrapper jdbc = null;
        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            // traverse fills ag.listaFinal with every user reachable through 'G' rows starting
            // from codigoGerente.
            ArvoreGerencia ag = new ArvoreGerencia(jdbc);
            ag.traverse(codigoGerente);

            Set<BigDecimal> result = new HashSet<BigDecimal>();
            // The manager itself appears only if a cycle leads back to it: if A manages B and B
            // manages A, traverse(A) adds B, traverse(B) adds A, and the result is {A, B}.
            result.addAll(ag.listaFinal.values());
            
            return result;
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }
    
    //Usado para verificar a subordinacao
    private static class ArvoreGerencia {
        /**
         * listaFinal maps each subordinate found to itself, which removes duplicates; gerentes
         * records the managers already expanded.
         */
        private Map listaFinal = new HashMap();
        private Map gerentes   = new HashMap();
        JdbcWrapper jdbc;
        
        ArvoreGerencia(JdbcWrapper jdbc) {
            this.jdbc = jdbc;
        }
        
        public void traverse(BigDecimal codGer) throws Exception {
            // Stops cycles and avoids querying the same manager twice when it is reached through
            // several paths.
            if (gerentes.containsKey(codGer)) {
                return;
            }

            // Marked before querying, so a cycle that returns to this manager during the recursion
            // ends at the check above.
            gerentes.put(codGer, null);
            ResultSet rset = null;
            try {
                rset = getRelacionamentoUsuariosInCache(jdbc, codGer);

                // Children are collected first and expanded only after the loop, so this result
                // set is read to the end before nested calls open their own.
                Collection<BigDecimal> gerenciados = new ArrayList<BigDecimal>();
                while (rset.next()) {
                    BigDecimal codVend = rset.getBigDecimal(1);
                    listaFinal.put(codVend, codVend);
                    gerenciados.add(codVend);
                }
                for (BigDecimal codVend : gerenciados) {
                    traverse(codVend);
                }
            } finally {
                // Closed even when a deeper traverse throws.
                if (rset != null) {
                    rset.close();
                }
            }
        }
    };

    /** Recupera os usuários subordinados (caso exista) */
    public static ResultSet getRelacionamentoUsuariosInCache(final JdbcWrapper jdbcWrapper, final BigDecimal codGer) throws Exception {

        // A fixed key, so every call and every manager share one cached dataset of all 'G' rows.
        String cacheKey = RelacionamentoUsuarioUtils.class.getName() + ":getRelacionamentoUsuariosInCache_cache";
        
        /* A consulta em si (todos os relacionamentos de gerência) */
        final StringBuffer gerenciaSql = new StringBuffer();
        // Loads every manager relationship without filtering by manager; the per-manager selection
        // happens in memory in the filter below.
        gerenciaSql.append(" SELECT CODUSUREL,CODUSU ");
        gerenciaSql.append(" FROM TCSRUS ");
        gerenciaSql.append(" WHERE TIPO = 'G' ");
        
        InMemoryDataSet mds = InMemoryDataSet.getDataSet(cacheKey, jdbcWrapper, 
                new InMemoryDataSet.DatasetPreparer() {
                    @Override
                    public void prepare(NativeSql sql, InMemoryDataSet ds) throws Exception {
                        sql.appendSql(gerenciaSql.toString());
                        // Registers TCSRUS as the observed table of this dataset.
                        ds.addObservingTable("TCSRUS");
                    }
                });
        
        /* Executa a query e obtem o resultSet */
        InMemoryDataSet.Query q = mds.query();
        ResultSet rset = q.filter(new InMemoryDataSet.Filter() {           
            @Override
            public boolean aceptRow(InMemoryDataSet.Filter.Row r) {
                // Null codes become zero on both sides, so a null codGer matches rows whose CODUSU
                // is null or 0; compareTo ignores scale, so 5 and 5.00 match.
                BigDecimal rowCodUsu = BigDecimalUtil.getValueOrZero(r.asBigDecimal("CODUSU"));
                if (rowCodUsu.compareTo(BigDecimalUtil.getValueOrZero(codGer)) == 0)
                    return true;
                return false;
            }
        }).exec();
        return rset;
    }    
        
    /** constroi a clausula Where para as OSs de pre-venda do/a transaction/view  */
    public static String buildWherePreVenda( boolean isAgendamento ) throws Exception {
        
        // When this parameter is false the method returns an empty string and adds no filter.
        boolean filtraPreVenda = ((Boolean)MGECoreParameter.getParameter( "serv.os.prevenda.filtra.negociacao" )).booleanValue();
        StringBuffer whereBuf = new StringBuffer();
        
        if ( filtraPreVenda ) {
            // The logged user is read from the session property usuarioVO.
            DynamicVO usuarioVO = (DynamicVO)JapeSessionContext.getProperty( "usuarioVO" );
            BigDecimal codigoUsuario = usuarioVO.asBigDecimal( "CODUSU" );
            
            Collection<BigDecimal> usuariosPermitidos = new ArrayList<BigDecimal>();
            // Allowed users are the subordinates, the queues the user belongs to and the user
            // itself; the ArrayList may hold repeated codes.
            usuariosPermitidos.addAll( getUsuariosSubordinados( codigoUsuario ) ); //usuarios subordinados ao logado
            usuariosPermitidos.addAll( getFilasQueParticipo( codigoUsuario ) );    //filas que o logado faz parte
            usuariosPermitidos.add( codigoUsuario );                               //usuario logado
            
            BigDecimal codigoVendedor =  ComercialUtils.getVendedorUsuLogado( codigoUsuario );
            Collection<BigDecimal> vendedoresPermitidos = new ArrayList<BigDecimal>();
            
            // Without a seller, or with code 0 or below, the seller list holds only 0, so the
            // CODVEND clause matches only seller code 0.
            if ( codigoVendedor != null && codigoVendedor.intValue() > 0  ) {
                vendedoresPermitidos = ComercialUtils.getVendedoresSubordinados( codigoVendedor );
                vendedoresPermitidos.add( codigoVendedor );
                
            } else {
                vendedoresPermitidos.add( BigDecimal.ZERO );
            }
            
            // Both IN clauses keep the ${field} placeholder, so each copy below gets its own
            // column substituted.
            String inClauseGerenciadosServico = SQLUtils.buildINClauseByValues( "${field}", usuariosPermitidos );
            String inClauseGerenciadosVendedor = SQLUtils.buildINClauseByValues( "${field}", vendedoresPermitidos );
            
            if ( isAgendamento ) {
                // An OS whose TIPO is not 'P' (null read as '.') passes outright; only 'P' orders
                // must match a user or seller clause. Here this.ID_A is joined as the OS number
                // and this.ID_B as the item number.
                whereBuf.append( " (EXISTS(SELECT 1 FROM TCSOSE OSE WHERE OSE.NUMOS = this.ID_A AND nullValue(OSE.TIPO,'.') <> 'P') OR ("  );
                whereBuf.append( " EXISTS(SELECT 1 FROM TCSITE ITE WHERE ITE.NUMOS = this.ID_A AND ITE.NUMITEM = this.ID_B AND ${inClause1}) OR "  );
                whereBuf.append( " EXISTS(SELECT 1 FROM TCSOSE OSE WHERE OSE.NUMOS = this.ID_A AND ${inClause2}) OR "  );
                whereBuf.append( " EXISTS(SELECT 1 FROM TCSOSE OSE WHERE OSE.NUMOS = this.ID_A AND ${inClause3}) OR "  );
                whereBuf.append( " EXISTS(SELECT 1 FROM TCSOSE OSE WHERE OSE.NUMOS = this.ID_A AND ${inClause4}) OR "  );
                whereBuf.append( " EXISTS(SELECT 1 FROM TCSITE ITE WHERE ${inClause5} AND ITE.NUMOS = this.ID_A)))"  );
                
                // Each ${inClauseN} is replaced in whereBuf itself by the user or seller IN clause
                // with that column filled in; the placeholders are distinct, so the order of
                // replacement does not change the result.
                StringUtils.replaceString( "${inClause1}", StringUtils.replaceString( inClauseGerenciadosServico, "${field}", "ITE.CODUSU" ), whereBuf, false );
                StringUtils.replaceString( "${inClause2}", StringUtils.replaceString( inClauseGerenciadosServico, "${field}", "OSE.CODATEND" ), whereBuf, false );
                StringUtils.replaceString( "${inClause3}", StringUtils.replaceString( inClauseGerenciadosServico, "${field}", "OSE.CODUSURESP" ), whereBuf, false );
                StringUtils.replaceString( "${inClause4}", StringUtils.replaceString( inClauseGerenciadosVendedor, "${field}", "OSE.CODVEND" ), whereBuf, false );
                StringUtils.replaceString( "${inClause5}", StringUtils.replaceString( inClauseGerenciadosServico, "${field}", "ITE.CODUSU" ), whereBuf, false );
            }
            
            else {
                // Same rule for the OS entity itself: this.NUMOS identifies the order, and
                // this.CODUSU is tested directly by inClause1.
                whereBuf.append( " (EXISTS(SELECT 1 FROM TCSOSE OSEX WHERE OSEX.NUMOS = this.NUMOS AND nullValue(OSEX.TIPO,'.') <> 'P') OR ("  );
                whereBuf.append( " ${inClause1} OR "             );
                whereBuf.append( " EXISTS(SELECT 1 FROM TCSOSE OSE2 WHERE  OSE2.NUMOS = this.NUMOS AND (${inClause2} OR "   );
                whereBuf.append( "  ${inClause3} OR "            );
                whereBuf.append( "  ${inClause4})) OR "  );
                whereBuf.append( " EXISTS(SELECT 1 FROM TCSITE ITE2 " );
                whereBuf.append( " \tWHERE ${inClause5} AND ITE2.NUMOS = this.NUMOS)))" );
                
                StringUtils.replaceString( "${inClause1}", StringUtils.replaceString( inClauseGerenciadosServico, "${field}", "this.CODUSU" ), whereBuf, false );
                StringUtils.replaceString( "${inClause2}", StringUtils.replaceString( inClauseGerenciadosServico, "${field}", "OSE2.CODATEND" ), whereBuf, false );
                StringUtils.replaceString( "${inClause3}", StringUtils.replaceString( inClauseGerenciadosServico, "${field}", "OSE2.CODUSURESP" ), whereBuf, false );
                StringUtils.replaceString( "${inClause4}", StringUtils.replaceString( inClauseGerenciadosVendedor, "${field}", "OSE2.CODVEND" ), whereBuf, false );
                StringUtils.replaceString( "${inClause5}", StringUtils.replaceString( inClauseGerenciadosServico, "${field}", "ITE2.CODUSU" ), whereBuf, false );
            }
        } 
        
        // Empty when the parameter is off; otherwise the full parenthesized condition, ready to be
        // appended to a where clause.
        return whereBuf.toString();
    }
}
