/*
 * Reads and writes the per-company counter in TGFNUM, and answers lookups on TFPFUN, TSIEMP and
 * TFPEMP: whether a code value is already taken, which head-office company a company falls under,
 * and the company's GERAMATRICULA setting. Every method builds one NativeSql statement on the
 * caller's JdbcWrapper and runs it. It then releases the statement, and any ResultSet, in finally
 * and rethrows failures unchanged. The class keeps no state between calls.
 */
package br.com.meldaria.modelcore.folha.repository;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;

import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class FuncionariosRepository {
	/**
	 * Returns null when no TGFNUM row exists for the ARQUIVO and company pair, and zero when the
	 * row's ULTCOD is null. A caller can therefore tell a missing counter from an existing one
	 * before choosing insertUltCodTGFNUM or updateUltCodTGFNUM.
	 */
	public BigDecimal getUltCodTGFNUM(JdbcWrapper jdbc, String arquivo, BigDecimal codEmp) throws Exception {
			ResultSet res  = null;
			NativeSql   sql = null;
			try {
				sql = new NativeSql(jdbc);
				sql.appendSql(" SELECT COALESCE(ULTCOD, 0) AS ULTCOD FROM TGFNUM ");
				sql.appendSql(" 	WHERE ARQUIVO = :ARQUIVO ");
				sql.appendSql(" 	AND CODEMP = :CODEMP");
				sql.setNamedParameter("CODEMP", codEmp);
				sql.setNamedParameter("ARQUIVO", arquivo);
				res = sql.executeQuery();
				
				if (!res.next())
					return null;
				
				return (res.getBigDecimal("ULTCOD") != null) ? res.getBigDecimal("ULTCOD") : BigDecimal.ZERO;
			} catch (Exception e) {
				throw e;
			} finally {
				NativeSql.releaseResources(sql);
				JdbcUtils.closeResultSet(res);
			}
		}
	
	public void insertUltCodTGFNUM(JdbcWrapper jdbc, String arquivo, BigDecimal codEmp, BigDecimal ultCod) throws Exception {
		NativeSql   sql = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(" INSERT INTO TGFNUM(ARQUIVO, CODEMP, ULTCOD) ");
			sql.appendSql(" VALUES (:ARQUIVO, :CODEMP, :ULTCOD) ");
			sql.setNamedParameter("ARQUIVO", arquivo);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("ULTCOD", ultCod);
			sql.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			NativeSql.releaseResources(sql);
		}
	}
	
	/**
	 * Changes no rows when the pair has no TGFNUM row yet, so the counter must first be created
	 * with insertUltCodTGFNUM.
	 */
	public void updateUltCodTGFNUM(JdbcWrapper jdbc, String arquivo, BigDecimal codEmp, BigDecimal ultCod) throws Exception {
		NativeSql   sql = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(" UPDATE TGFNUM SET ULTCOD = :ULTCOD ");
			sql.appendSql(" 	WHERE ARQUIVO = :ARQUIVO ");
			sql.appendSql(" 	AND CODEMP = :CODEMP ");
			sql.setNamedParameter("ULTCOD", ultCod);
			sql.setNamedParameter("ARQUIVO", arquivo);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			NativeSql.releaseResources(sql);
		}
	}
	
	public boolean isCodigoEmUsoTFPFUN(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codigo, String column) throws Exception {
		ResultSet res  = null;
		NativeSql   sql = null;
		
		// Only the MATRICULA column widens the search from the one company to every company under
		// the same head office; any other column is checked for codEmp alone.
		boolean isBuscaPorEmpresaMatriz = "MATRICULA".equals(column);
		
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT 1 FROM TFPFUN ");
			if (isBuscaPorEmpresaMatriz) {
				// A TSIEMP row is included when its CODEMPMATRIZ, or its own CODEMP if that is
				// null, equals codEmp. For example, with company 1 having no matriz and company 2
				// having matriz 1, passing 1 searches both, while passing 2 matches neither. So
				// codEmp should be the head-office code, as getCodEmpMatriz returns.
				sql.appendSql(" WHERE CODEMP IN ");
				sql.appendSql(" (SELECT TSIEMP.CODEMP FROM TSIEMP ");
				sql.appendSql("		WHERE COALESCE(TSIEMP.CODEMPMATRIZ, TSIEMP.CODEMP) = ?) ");
			} else {
				sql.appendSql(" WHERE CODEMP = ? ");
			}
			sql.appendSql(" AND " + column + " = ? ");
			// Positional parameters bind in the order added, matching the two ? markers: company
			// first, then the code.
			sql.addParameter(codEmp);
			sql.addParameter(codigo);
			res = sql.executeQuery();
			
			if (!res.next()) {
				return false;
			}
			
			return true;
		} catch (Exception e) {
			throw e;
		} finally {
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(res);
		}
	}
	
	/**
	 * Falls back to codEmp itself when TSIEMP has no row for it.
	 */
	public BigDecimal getCodEmpMatriz(JdbcWrapper jdbc, BigDecimal codEmp) throws Exception {
		ResultSet res  = null;
		NativeSql   sql = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT nullValue(CODEMPMATRIZ, CODEMP) AS CODEMPMATRIZ FROM TSIEMP ");
			sql.appendSql(" 	WHERE CODEMP = :CODEMP ");
			sql.setNamedParameter("CODEMP", codEmp);
			res = sql.executeQuery();
			
			if (!res.next())
				return codEmp;
			
			return res.getBigDecimal("CODEMPMATRIZ");
		} catch (Exception e) {
			throw e;
		} finally {
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(res);
		} 
	}
	
	/**
	 * Returns null both when TFPEMP has no row for the company and when GERAMATRICULA is null in
	 * that row.
	 */
	public String getConfigGeraMatricula(JdbcWrapper jdbc, BigDecimal codEmp) throws Exception {
	    NativeSql sql = null;
	    ResultSet rs = null;
	    try {
	        sql = new NativeSql(jdbc);
	        sql.appendSql("SELECT GERAMATRICULA FROM TFPEMP WHERE CODEMP = :CODEMP");
	        sql.setNamedParameter("CODEMP", codEmp);
	        rs = sql.executeQuery();
	        
	        if (!rs.next()) {
	            return null;
	        }
	        
	        return rs.getString("GERAMATRICULA");
	    } catch (Exception e) {
	        throw e;
	    } finally {
	        NativeSql.releaseResources(sql);
	        JdbcUtils.closeResultSet(rs);
	    }
	}
}
