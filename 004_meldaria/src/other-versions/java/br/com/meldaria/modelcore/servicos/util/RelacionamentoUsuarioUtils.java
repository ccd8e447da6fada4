/*
 * Answers questions about user relationship rows, where TIPO 'G' rows tie a manager (CODUSU) to a
 * managed user (CODUSUREL) and 'F' rows tie a queue code to a member user. Yes/no checks go
 * through the DWF entity facade, either by a primary key lookup, where a FinderException means no,
 * or by a dynamic finder, where an empty result means no. The list queries read TCSRUS through
 * cached InMemoryDataSet instances, each holding every row of one TIPO and indexed on one column.
 * getUsuariosSubordinados walks the 'G' rows recursively with ArvoreGerencia. buildWherePreVenda
 * joins subordinates, queues, the user and the salesperson hierarchy into an SQL filter over
 * service orders.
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
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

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

public class RelacionamentoUsuarioUtils implements Serializable {

	/**
	 * True only when the key (editor, "G", edited) exists. A FinderException gives false, and any
	 * other exception reaches the caller unwrapped.
	 */
	public static boolean ehGerenteServicos(BigDecimal codUsuEditor, BigDecimal codUsuEditado) throws Exception {
		boolean result = false;
		try {

			EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("RelacionamentoUsuario", new Object[] {codUsuEditor,"G",codUsuEditado});
			result = true;
		} catch (FinderException fe) {
		}
		return result;
	}
	
	
	/**
	 * True when codUsu appears as CODUSU on at least one 'G' row, so the user manages someone. Any
	 * failure is registered under its error code and rethrown as AppException.
	 */
	public static boolean ehGerenteServicos(BigDecimal codUsu) throws Exception {
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			FinderWrapper finder = new FinderWrapper("RelacionamentoUsuario", "this.CODUSU = ? and this.TIPO = 'G'", new Object[] { codUsu } );

			return !dwfEntityFacade.findByDynamicFinder( finder ).isEmpty(); 
			
		} catch (Exception e) {
			throw (AppException)SKError.registry( TSLevel.ERROR, "CORE_E04783", new AppException( e ) );
		}
	}
	
	
	
	
	
	/**
	 * Gives the CODUSUREL of each 'F' row whose CODUSU is the queue code, so the members of queue
	 * fila, in the order the finder returns them. The list is empty when the queue has no rows.
	 */
	public static Collection getUsuariosFila(int fila) throws AppException{
		try{
			Collection result = new ArrayList();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			FinderWrapper finder = new FinderWrapper("RelacionamentoUsuario", "this.CODUSU = ? and this.TIPO = 'F'", new Object[] {
					BigDecimalUtil.valueOf(fila) });

			Collection dadosFila = dwfEntityFacade.findByDynamicFinderAsVO(finder);
			
			Iterator iter = dadosFila.iterator();
			while (iter.hasNext()) {
				DynamicVO element = (DynamicVO) iter.next();
				result.add(element.getProperty("CODUSUREL"));
			}
			return result;
		}catch( Exception e ){
			throw (AppException)SKError.registry( TSLevel.ERROR, "CORE_E04784", new AppException( e ) );
		}
	}
	
	
	
	/**
	 * A code counts as a queue when it is CODUSU on at least one 'F' row.
	 */
	public static boolean ehUmaFila(int usuario) throws AppException{
		try{
			FinderWrapper finder = new FinderWrapper("RelacionamentoUsuario", "this.CODUSU = ? and this.TIPO = 'F'", new Object[] {
			BigDecimalUtil.valueOf(usuario) });

			return !EntityFacadeFactory.getDWFFacade().findByDynamicFinder( finder ).isEmpty(); 
		}catch( Exception e ){
			throw (AppException)SKError.registry( TSLevel.ERROR, "CORE_E04785", new AppException( e ) );
		}	
		
	}
	
	
	/**
	 * Non-queues return false without loading the user. For a queue, the result is false only when
	 * NOTSLAFILA is exactly "R", so a null value still gives true. usuario must not be null
	 * because intValue is called on it.
	 */
	public static boolean enviaNotificacaoParaFila( BigDecimal usuario ) throws Exception{
		boolean result = false;
		if( ehUmaFila( usuario.intValue() ) ){
			DynamicVO voUser = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Usuario",new Object[]{ usuario });
			result = !"R".equals( voUser.getProperty("NOTSLAFILA") );
		}
		return result;
	}
	
	
	
	
	
	/**
	* Retorna se o usuário tem acesso para visualizar filas.
	*/
	public static boolean temAcessoEmFila( int fila, int codUsu ) throws Exception{
		// Same key pattern as ehGerenteServicos, with the queue first, "F" second and the user
		// third. Only an existing row gives true.
		boolean result = false;
		try{
			EntityFacadeFactory.getDWFFacade().
			findEntityByPrimaryKey("RelacionamentoUsuario",new Object[]{ BigDecimalUtil.valueOf( fila ), "F", BigDecimalUtil.valueOf( codUsu )});
			result = true;
		}catch( FinderException fe ){
		}
		return result;
	}

	
	/**
	* Metodo responsável por retornar as filas de tarefa ao qual o usuário tem acesso
	*/
	public static Collection<BigDecimal> getFilasQueParticipo( BigDecimal codigoUsuario ) throws Exception
	{
		// The method opens its own JDBC session and closes it in finally, even when the dataset or
		// the query fails.
		JdbcWrapper jdbc = null;
		Collection<BigDecimal> codigosFilas = new ArrayList<BigDecimal>();
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			String cacheKey = RelacionamentoUsuarioUtils.class.getName() + ":getFilasQueParticipo_cache";
			String indexKey = "TCSRUS_CODUSUREL_INDEX";
				
			// The preparer loads every 'F' row, not only this user's rows, and indexes them by
			// member (CODUSUREL). Later calls then look up any user in the same cached dataset.
			InMemoryDataSet filaDS = InMemoryDataSet.getDataSet( cacheKey, jdbc, new InMemoryDataSet.DatasetPreparer() {

				public void prepare( NativeSql filasSql, InMemoryDataSet ds ) throws Exception {
					filasSql.appendSql( " SELECT DISTINCT(CODUSU) AS CODUSU, CODUSUREL" );
					filasSql.appendSql( " FROM TCSRUS" );
					filasSql.appendSql( " WHERE TIPO = 'F'" );
					ds.addObservingTable( "TCSRUS" );
					ds.addIndex( "TCSRUS_CODUSUREL_INDEX", new String[] { "CODUSUREL" } );
				}
			});
			InMemoryDataSet.Query q = filaDS.query();
			// Column 1 is CODUSU, the queue. With rows (10,5), (11,5) and (10,6), user 5 gets [10,
			// 11].
			ResultSet rset = q.byIndex( "TCSRUS_CODUSUREL_INDEX", new Object[] { codigoUsuario } ).exec();
			while( rset.next() ){
				codigosFilas.add(rset.getBigDecimal( 1 ));
			}
		} finally {
			JdbcWrapper.closeSession( jdbc );
		}
		return codigosFilas;
	}
	
	
	/**
	 * Collects every user reached downward through 'G' rows at any depth. The manager is left out
	 * unless a cycle leads back to it: if A manages B, and B manages C and A, then A gives {B, C,
	 * A}.
	 */
	public static Set<BigDecimal> getUsuariosSubordinados(BigDecimal codigoGerente) throws Exception{
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			RelacionamentoUsuarioUtils.ArvoreGerencia ag = new RelacionamentoUsuarioUtils.ArvoreGerencia(jdbc);
			ag.traverse(codigoGerente);
			
			Set<BigDecimal> result = new HashSet<BigDecimal>();
			// listaFinal maps each code to itself, so its values are the distinct reached codes.
			result.addAll(ag.listaFinal.values());
			return result;
			
		} finally {
			JdbcWrapper.closeSession( jdbc );
		}
	}
	
	/**
	 * Returns the 'G' rows whose CODUSU is codGer, with CODUSUREL in column 1. The dataset holds
	 * all 'G' rows under one class-wide cache key. The caller owns the ResultSet and must close
	 * it.
	 */
	public static ResultSet getRelacionamentoUsuariosInCache(JdbcWrapper jdbcWrapper, final BigDecimal codGer)  throws Exception{
		String cacheKey = RelacionamentoUsuarioUtils.class.getName() + ":getRelacionamentoUsuariosInCache_cache";
		StringBuffer gerenciaSql = new StringBuffer();
		gerenciaSql.append( " SELECT CODUSUREL,CODUSU " );
		gerenciaSql.append( " FROM TCSRUS " );
		gerenciaSql.append( " WHERE TIPO = 'G' " );
		String index = "TCSRUS_CODUSU_INDEX";

		InMemoryDataSet mds = InMemoryDataSet.getDataSet( cacheKey, jdbcWrapper,new InMemoryDataSet.DatasetPreparer() {
												
			public void prepare( NativeSql sql, InMemoryDataSet ds ) throws Exception {
				sql.appendSql( gerenciaSql.toString() );
				ds.addIndex("TCSRUS_CODUSU_INDEX", new String[] { "CODUSU" });
				ds.addObservingTable("TCSRUS");
			}
		});

		InMemoryDataSet.Query q = mds.query();
		return q.byIndex("TCSRUS_CODUSU_INDEX", new Object[] { codGer }).exec();
	}
	
	
	/**
	 * Holds the state of one traversal. gerentes marks the managers already expanded, so each
	 * manager is queried at most once and cycles end. listaFinal gathers the users reached. The
	 * caller owns the JDBC session.
	 */
	private static class ArvoreGerencia{
		private Map listaFinal = new HashMap();
		private Map gerentes = new HashMap();
		JdbcWrapper jdbc;

		ArvoreGerencia( JdbcWrapper jdbc ){
			this.jdbc = jdbc;
		}

		public void traverse( BigDecimal codGer ) throws Exception {
			if( gerentes.containsKey( codGer )){
				return;
			}
			// The manager is marked before querying, so a path that comes back to it returns at
			// once instead of recursing forever.
			gerentes.put(codGer,null);
			ResultSet rset = null;
			try {
				rset = RelacionamentoUsuarioUtils.getRelacionamentoUsuariosInCache(jdbc, codGer);
				// All codes are read first and the recursion runs after the loop, so nested
				// queries never interleave with this open ResultSet. Recursion depth grows with
				// the length of the management chain.
				Collection<BigDecimal> gerenciados = new ArrayList<BigDecimal>();
				while ( rset.next() ){
					BigDecimal codVend = rset.getBigDecimal(1);
					listaFinal.put( codVend, codVend );
					gerenciados.add( codVend );
				}
				for( BigDecimal codVend : gerenciados ){
					traverse( codVend );                                        
				}
			} finally {
				if ( rset != null ){
					rset.close();
				}
			}
		}
	}

	/**
	 * Returns an empty string when the parameter is off. The parameter must be a Boolean because
	 * it is unboxed directly.
	 */
	public static String buildWherePreVenda(boolean isAgendamento ) throws Exception{
		boolean filtraPreVenda = (Boolean) MGECoreParameter.getParameter( "serv.os.prevenda.filtra.negociacao" );
		StringBuffer whereBuf = new StringBuffer();
		if( filtraPreVenda ){
			DynamicVO usuarioVO = (DynamicVO) JapeSessionContext.getProperty("usuarioVO");
			BigDecimal codigoUsuario = usuarioVO.asBigDecimal("CODUSU");
			
			// Queue codes are user codes, so queues, subordinates and the user share one list.
			// Duplicates may appear, since it is a list and not a set.
			Collection<BigDecimal> usuariosPermitidos = new ArrayList<BigDecimal>();
			usuariosPermitidos.addAll( RelacionamentoUsuarioUtils.getUsuariosSubordinados( codigoUsuario ) ); //usuarios que gerencia
			usuariosPermitidos.addAll( RelacionamentoUsuarioUtils.getFilasQueParticipo( codigoUsuario ) ); //filas que o usuario participa
			usuariosPermitidos.add( codigoUsuario ); //proprio usuario
			
			BigDecimal codigoVendedor = ComercialUtils.getVendedorUsuLogado( codigoUsuario );
			Collection<BigDecimal> vendedoresPermitidos = new ArrayList<BigDecimal>();
			// With no salesperson (null or code <= 0), the vendor list gets the single value 0, so
			// its IN clause still has one value.
			if ( codigoVendedor != null && codigoVendedor.intValue() > 0 ){
				vendedoresPermitidos = ComercialUtils.getVendedoresSubordinados( codigoVendedor );
				vendedoresPermitidos.add( codigoVendedor );
			} else {
				vendedoresPermitidos.add(BigDecimal.ZERO);   
			}
			// The ${field} placeholder is kept, so each IN clause is built once and reused for
			// several columns below.
			String inClauseGerenciadosServico = SQLUtils.buildINClauseByValues( "${field}", usuariosPermitidos );
			String inClauseGerenciadosVendedor = SQLUtils.buildINClauseByValues( "${field}", vendedoresPermitidos );
			// The scheduling variant ties to the order by this.ID_A and to the item by this.ID_B.
			// The other variant uses this.NUMOS. A row passes when its order's TIPO is not 'P'
			// (null becomes '.', which passes) or when any listed column matches.
			if( isAgendamento ){
				whereBuf.append(" (EXISTS(SELECT 1 FROM TCSOSE OSE WHERE OSE.NUMOS = this.ID_A AND nullValue(OSE.TIPO,'.') <> 'P') OR (");
				whereBuf.append(" EXISTS(SELECT 1 FROM TCSITE ITE WHERE ITE.NUMOS = this.ID_A AND ITE.NUMITEM = this.ID_B AND ${inClause1}) OR ");
				whereBuf.append(" EXISTS(SELECT 1 FROM TCSOSE OSE WHERE OSE.NUMOS = this.ID_A AND ${inClause2}) OR ");
				whereBuf.append(" EXISTS(SELECT 1 FROM TCSOSE OSE WHERE OSE.NUMOS = this.ID_A AND ${inClause3}) OR ");
				whereBuf.append(" EXISTS(SELECT 1 FROM TCSOSE OSE WHERE OSE.NUMOS = this.ID_A AND ${inClause4}) OR ");
				whereBuf.append(" EXISTS(SELECT 1 FROM TCSITE ITE WHERE ${inClause5} AND ITE.NUMOS = this.ID_A)))");
				

				// Each placeholder in whereBuf gets an IN clause with ${field} swapped for a
				// concrete column. inClause4 uses the vendor list on CODVEND, and the others use
				// the user list.
				StringUtils.replaceString( "${inClause1}", StringUtils.replaceString(inClauseGerenciadosServico,"${field}","ITE.CODUSU"), whereBuf, false );
				StringUtils.replaceString( "${inClause2}", StringUtils.replaceString(inClauseGerenciadosServico,"${field}","OSE.CODATEND"), whereBuf, false );
				StringUtils.replaceString( "${inClause3}", StringUtils.replaceString(inClauseGerenciadosServico,"${field}","OSE.CODUSURESP"), whereBuf, false );
				StringUtils.replaceString( "${inClause4}", StringUtils.replaceString(inClauseGerenciadosVendedor,"${field}","OSE.CODVEND"), whereBuf, false );
				StringUtils.replaceString( "${inClause5}", StringUtils.replaceString(inClauseGerenciadosServico,"${field}","ITE.CODUSU"), whereBuf, false );

				// Appended after the main parentheses close, so it is ORed at the top level. It
				// admits orders whose partner (TCSPAP via CODPAP) has this salesperson, with the
				// code written straight in as a number.
				if ( codigoVendedor != null && codigoVendedor.intValue() > 0 ){
					whereBuf.append(" OR (EXISTS (SELECT 1 FROM TCSOSE OSE INNER JOIN TCSPAP PAP ON (PAP.CODPAP = OSE.CODPAP) ");
					whereBuf.append(" WHERE OSE.NUMOS = this.ID_A AND PAP.CODVEND = ").append(codigoVendedor).append("))");
				}
				
			} else {
				whereBuf.append(" (EXISTS(SELECT 1 FROM TCSOSE OSEX WHERE OSEX.NUMOS = this.NUMOS AND nullValue(OSEX.TIPO,'.') <> 'P') OR (");
				whereBuf.append(" ${inClause1} OR ");
				whereBuf.append(" EXISTS(SELECT 1 FROM TCSOSE OSE2 WHERE  OSE2.NUMOS = this.NUMOS AND (${inClause2} OR ");
				whereBuf.append("  ${inClause3} OR ");
				whereBuf.append("  ${inClause4})) OR ");
				whereBuf.append(" EXISTS(SELECT 1 FROM TCSITE ITE2 ");
				whereBuf.append(" \tWHERE ${inClause5} AND ITE2.NUMOS = this.NUMOS)))");
				

				// In this variant the first clause tests CODUSU on the filtered entity itself, not
				// inside a subquery.
				StringUtils.replaceString( "${inClause1}", StringUtils.replaceString(inClauseGerenciadosServico,"${field}","this.CODUSU"), whereBuf, false );
				StringUtils.replaceString( "${inClause2}", StringUtils.replaceString(inClauseGerenciadosServico,"${field}","OSE2.CODATEND"), whereBuf, false );
				StringUtils.replaceString( "${inClause3}", StringUtils.replaceString(inClauseGerenciadosServico,"${field}","OSE2.CODUSURESP"), whereBuf, false );
				StringUtils.replaceString( "${inClause4}", StringUtils.replaceString(inClauseGerenciadosVendedor,"${field}","OSE2.CODVEND"), whereBuf, false );
				StringUtils.replaceString( "${inClause5}", StringUtils.replaceString(inClauseGerenciadosServico,"${field}","ITE2.CODUSU"), whereBuf, false );

				if ( codigoVendedor != null && codigoVendedor.intValue() > 0 ){
					whereBuf.append(" OR (EXISTS (SELECT 1 FROM TCSOSE OSE INNER JOIN TCSPAP PAP ON (PAP.CODPAP = OSE.CODPAP) ");
					whereBuf.append(" WHERE OSE.NUMOS = this.NUMOS AND PAP.CODVEND = ").append(codigoVendedor).append("))");
				}
			}
		}
		return whereBuf.toString();
	}
}
