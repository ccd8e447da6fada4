/*
 * Resolves partner and cost-center filter options from the database into lists of code/description
 * pairs, plus the cost center and products tied to a partner's latest contract. The two getFiltro
 * entry points choose among three lookups: an exact lookup by code, a search by text, or an
 * unfiltered listing. Every query method opens its own session from the DWF facade, runs one
 * native SQL statement, and closes the result set, statement and session in a finally block, so no
 * connection state is shared between calls. Database errors are swallowed: single-value lookups
 * yield null and list lookups yield whatever rows were read before the failure.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.fap.model.dto.KeyValueObjectSubList;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;

public class FiltrosHelper {
	
	/**
	 * A non-null code wins over the search text; with a code the list holds at most one entry and
	 * is empty, never null, when the partner is not found.
	 */
	public static ArrayList<KeyValueObjectSubList> getFiltroParceiro(Long codigo, String busca) {
		ArrayList<KeyValueObjectSubList> filtro = new ArrayList<KeyValueObjectSubList>();
		if(codigo != null) {
			String descricao = null;
			descricao = FiltrosHelper.getDescricaoParceiro(codigo);
			if(descricao != null) {
				filtro.add(new KeyValueObjectSubList(codigo.toString(), descricao));
			}
			return filtro;
		}else if( busca != null) {
			// busca is known to be non-null here, so this caller never reaches the null return
			// path of buscaParceiroByNome.
			return FiltrosHelper.buscaParceiroByNome(busca);
		}else{
			return FiltrosHelper.buscaParceiro();
		}
	}

	/**
	 * Returns NOMEPARC of the first row matching the code, or null when the code is null, no row
	 * matches, or the query throws.
	 */
	public static String getDescricaoParceiro(Long codPar) {
		String descricao;
		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		NativeSql nSql = null;
		EntityFacade dwfFacade;

		if (codPar == null) {
			return null;
		}

		try {
			dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			nSql = new NativeSql(jdbc);

			nSql.appendSql("SELECT NOMEPARC FROM TGFPAR WHERE CODPARC = :COD");
			nSql.setNamedParameter("COD", BigDecimal.valueOf(codPar));

			rs = nSql.executeQuery();

			// The loop body returns on the first row; the finally block still closes the result
			// set, statement and session before the value reaches the caller.
			while (rs.next()) {
				descricao = rs.getString("NOMEPARC");
				return descricao;
			}
		} catch (Exception e) {
			return null;
		} finally {
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(nSql);
			JdbcWrapper.closeSession(jdbc);
		}
		return null;
	}
	
	/**
	 * Lists partners without a filter, capped at 100 rows by ROWNUM < 101; there is no ORDER BY,
	 * so row order is whatever the database returns.
	 */
	public static ArrayList<KeyValueObjectSubList> buscaParceiro() {
		ArrayList<KeyValueObjectSubList> filtro = new ArrayList<KeyValueObjectSubList>();
		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		NativeSql nSql = null;
		EntityFacade dwfFacade;
		try{
			dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			nSql = new NativeSql(jdbc);
			nSql.appendSql("SELECT CODPARC AS CODIGO, NOMEPARC FROM TGFPAR WHERE ROWNUM < 101");
	
			rs = nSql.executeQuery();
			while(rs.next()){
				filtro.add(new KeyValueObjectSubList(rs.getString("CODIGO"), rs.getString("NOMEPARC")));
			}
		}catch(Exception e){
			// On failure the rows already added are returned, so a caller can receive a partial
			// list rather than an error.
			return filtro;
		}finally{
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(nSql);
			JdbcWrapper.closeSession(jdbc);
		}
		return filtro;
	}
	
	/**
	 * Prefix search on partner name, capped at 100 rows.
	 */
	public static ArrayList<KeyValueObjectSubList> buscaParceiroByNome(String busca) {
		ArrayList<KeyValueObjectSubList> filtro = new ArrayList<KeyValueObjectSubList>();
		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		NativeSql nSql = null;
		EntityFacade dwfFacade;

		// Null input yields null rather than an empty list, unlike the failure path below.
		if (busca == null) {
			return null;
		}

		try {
			dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			nSql = new NativeSql(jdbc);

			nSql.appendSql("SELECT CODPARC AS CODIGO, NOMEPARC FROM TGFPAR WHERE (NOMEPARC) LIKE :BUSCA AND ROWNUM < 101");
			// The pattern is upper-cased and anchored at the start, so "sil" becomes "SIL%" and
			// matches names beginning with SIL; NOMEPARC itself is compared as stored.
			nSql.setNamedParameter("BUSCA", busca.toUpperCase() + "%");
			rs = nSql.executeQuery();
			while(rs.next()){
				filtro.add(new KeyValueObjectSubList(rs.getString("CODIGO"), rs.getString("NOMEPARC")));
			}
		}catch(Exception e){
			return filtro;
		}finally{
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(nSql);
			JdbcWrapper.closeSession(jdbc);
		}
		return filtro;
	}

	/**
	 * Same dispatch as getFiltroParceiro, applied to cost centers in TSICUS.
	 */
	public static ArrayList<KeyValueObjectSubList> getFiltroCentroResultado(Long codigo, String busca) {
		ArrayList<KeyValueObjectSubList> filtro = new ArrayList<KeyValueObjectSubList>();
		if(codigo != null) {
			String descricao = null;
			descricao = FiltrosHelper.getDescricaoCentroResultado(codigo);
			if(descricao != null) {
				filtro.add(new KeyValueObjectSubList(codigo.toString(), descricao));
			}
			return filtro;
		}else if( busca != null) {
			return FiltrosHelper.buscaCRByDescricao(busca);
		}else{
			return FiltrosHelper.buscaCR();
		}
	}

	/**
	 * Returns DESCRCENCUS of the first row for the cost-center code, or null on null input, no
	 * match, or any exception.
	 */
	public static String getDescricaoCentroResultado(Long codCencus) {
		String descricao;
		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		NativeSql nSql = null;
		EntityFacade dwfFacade;

		if (codCencus == null) {
			return null;
		}

		try {
			dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			nSql = new NativeSql(jdbc);

			nSql.appendSql("SELECT DESCRCENCUS FROM TSICUS WHERE CODCENCUS = :CODCENCUS");
			nSql.setNamedParameter("CODCENCUS", BigDecimal.valueOf(codCencus));

			rs = nSql.executeQuery();

			while (rs.next()) {
				descricao = rs.getString("DESCRCENCUS");
				return descricao;
			}
		} catch (Exception e) {
			return null;
		} finally {
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(nSql);
			JdbcWrapper.closeSession(jdbc);
		}
		return null;
	}

	public static ArrayList<KeyValueObjectSubList> buscaCR() {
		ArrayList<KeyValueObjectSubList> filtro = new ArrayList<KeyValueObjectSubList>();
		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		NativeSql nSql = null;
		EntityFacade dwfFacade;
		try{
			dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			nSql = new NativeSql(jdbc);
			// At most 100 cost centers, in no guaranteed order.
			nSql.appendSql("SELECT CODCENCUS,DESCRCENCUS FROM TSICUS WHERE ROWNUM < 101");

			rs = nSql.executeQuery();
			while(rs.next()){
				filtro.add(new KeyValueObjectSubList(rs.getString("CODCENCUS"), rs.getString("DESCRCENCUS")));
			}
		}catch(Exception e){
			return filtro;
		}finally{
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(nSql);
			JdbcWrapper.closeSession(jdbc);
		}
		return filtro;
	}

	/**
	 * Substring search on the description, with no row cap.
	 */
	public static ArrayList<KeyValueObjectSubList> buscaCRByDescricao(String busca) {
		ArrayList<KeyValueObjectSubList> filtro = new ArrayList<KeyValueObjectSubList>();
		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		NativeSql nSql = null;
		EntityFacade dwfFacade;

		if (busca == null) {
			return null;
		}

		try {
			dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			nSql = new NativeSql(jdbc);

			nSql.appendSql("SELECT CODCENCUS,DESCRCENCUS FROM TSICUS WHERE UPPER(DESCRCENCUS) LIKE :BUSCA");
			// Both sides are upper-cased and the term is wrapped in wildcards, so "vend" becomes
			// "%VEND%" and matches any description containing it, regardless of case.
			nSql.setNamedParameter("BUSCA", "%" + busca.toUpperCase() + "%");
			rs = nSql.executeQuery();
			while(rs.next()){
				filtro.add(new KeyValueObjectSubList(rs.getString("CODCENCUS"), rs.getString("DESCRCENCUS")));
			}
		}catch(Exception e){
			return filtro;
		}finally{
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(nSql);
			JdbcWrapper.closeSession(jdbc);
		}
		return filtro;
	}
	
	/**
	 * Returns the cost center of the partner's contract with the highest NUMCONTRATO, or null when
	 * codParc is null, nothing matches, or the query fails.
	 */
	public static KeyValueObjectSubList getCentroResultadoByParceiro(BigDecimal codParc) {
		KeyValueObjectSubList centroResultado = null;
		
		if (codParc == null) {
			return null;
		}
		
		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		NativeSql nSql = null;
		EntityFacade dwfFacade;
		
		try{
			dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			nSql = new NativeSql(jdbc);
			nSql.appendSql("SELECT CUS.CODCENCUS AS ID, CUS.DESCRCENCUS AS DESCRICAO " +
						   "FROM VGFCARTEIRA CART INNER JOIN TSICUS CUS ON CUS.CODCENCUS = CART.CODCENCUS ");
			// The correlated subquery restricts the join to the partner's highest contract number
			// in VGFCARTEIRA; for example, with contracts 10 and 15 only 15 is kept.
			nSql.appendSql("WHERE CART.CODPARC = :CODPARC AND CART.NUMCONTRATO = (SELECT MAX(NUMCONTRATO) " +
									   "FROM VGFCARTEIRA " + 
			                           "WHERE CODPARC = CART.CODPARC)");
			nSql.setNamedParameter("CODPARC", codParc);

			rs = nSql.executeQuery();
			// Only the first row is used; if that contract yields several rows, the rest are
			// ignored.
			if(rs.next()){
				centroResultado = new KeyValueObjectSubList(rs.getString("ID"), rs.getString("DESCRICAO"));
			}
		}catch(Exception e){
			return centroResultado;
		}finally{
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(nSql);
			JdbcWrapper.closeSession(jdbc);
		}
		return centroResultado;
	}

	/**
	 * Lists the products of the partner's highest-numbered contract, skipping lines whose SITPROD
	 * is 'C'; null input returns null, and a failure returns the rows read so far.
	 */
	public static ArrayList<KeyValueObjectSubList> getProdutosByParceiro(BigDecimal codParc) {
		ArrayList<KeyValueObjectSubList> filtro = new ArrayList<KeyValueObjectSubList>();
		
		if (codParc == null) {
			return null;
		}
		
		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		NativeSql nSql = null;
		EntityFacade dwfFacade;
		
		try{
			dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			nSql = new NativeSql(jdbc);
			nSql.appendSql("SELECT PRO.CODPROD AS ID, PRO.DESCRPROD AS DESCRICAO " +
					       "FROM VGFCARTEIRA CART INNER JOIN TCSPSC PSC ON PSC.NUMCONTRATO = CART.NUMCONTRATO " +
		                   "INNER JOIN TGFPRO PRO ON PRO.CODPROD = PSC.CODPROD AND PSC.SITPROD <> 'C' " +
					       "WHERE CART.CODPARC = :CODPARC AND CART.NUMCONTRATO = (SELECT MAX(NUMCONTRATO) " +
									   "FROM VGFCARTEIRA " + 
			                           "WHERE CODPARC = CART.CODPARC)");
			nSql.setNamedParameter("CODPARC", codParc);

			rs = nSql.executeQuery();
			while(rs.next()){
				filtro.add(new KeyValueObjectSubList(rs.getString("ID"), rs.getString("DESCRICAO")));
			}
		}catch(Exception e){
			return filtro;
		}finally{
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(nSql);
			JdbcWrapper.closeSession(jdbc);
		}
		return filtro;
	}


}
