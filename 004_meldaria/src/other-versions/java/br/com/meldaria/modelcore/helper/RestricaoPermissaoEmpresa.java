/*
 * Works out which companies a user may access and checks equipment and addresses against that
 * list. The constructor runs one query with TIPO "U" and the user code, putting "P" rows in the
 * permitted set and all other rows in the not-permitted set, and builds comma-joined strings of
 * the same codes. If neither set gets a row, every active company with UTILIZAWMS = 'S' becomes
 * permitted. The query is then reloaded from the SQL resource so that equipamentoPermitidoUsuario
 * can rerun it with TIPO "E" for an equipment key.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Set;

public class RestricaoPermissaoEmpresa {

	/**
	 * The two user sets are filled only in the constructor; the two equipment sets are refilled on
	 * each equipment check.
	 */
	private Set<BigDecimal> empresasPermitidasUsuario = new HashSet<BigDecimal>();
	private Set<BigDecimal> empresasNaoPermitidasUsuario = new HashSet<BigDecimal>();
	private Set<BigDecimal> empresasPermitidasEquipamento = new HashSet<BigDecimal>();
	private Set<BigDecimal> empresasNaoPermitidasEquipamento = new HashSet<BigDecimal>();
	
	/**
	 * Comma-joined codes in row order, e.g. rows 1 then 3 give "1,3"; stays null when no row of
	 * that kind is read.
	 */
	private String empresasPermitidasStr;
	private String empresasNaoPermitidasStr;
	private NativeSql queBuscaPermRestriEmp;
	
	/**
	 * Set only for user code 0, whose query marks every active WMS company as "P".
	 */
	private boolean isSUP = false;
	
	public RestricaoPermissaoEmpresa(JdbcWrapper jdbc, BigDecimal codUsu) throws Exception {
		queBuscaPermRestriEmp = new NativeSql(jdbc);
		
		// Usuario de codigo 0 tem acesso a todas as empresas ativas que utilizam WMS
		if(codUsu != null && codUsu.intValue() == 0) {
			queBuscaPermRestriEmp.appendSql(" SELECT EMP.CODEMP, 'P' AS TIPO FROM TGFEMP EMP WHERE EMP.ATIVO = 'S' AND EMP.UTILIZAWMS = 'S' ");
			isSUP = true;
		} else {
			queBuscaPermRestriEmp.loadSql(this.getClass(), "queBuscaPermissaoRestricaoEmpresa.sql");
		}
		
		// The same NativeSql is kept and rerun by equipamentoPermitidoUsuario, so its statements
		// are reused.
		queBuscaPermRestriEmp.setReuseStatements(true);
		queBuscaPermRestriEmp.setNamedParameter("CHAVE", codUsu);
		queBuscaPermRestriEmp.setNamedParameter("TIPO", "U");
		ResultSet rs = queBuscaPermRestriEmp.executeQuery();
		while(rs.next()) {
			BigDecimal codEmp = rs.getBigDecimal("CODEMP");
			if("P".equals(rs.getString("TIPO"))) {
				empresasPermitidasUsuario.add(codEmp);
				if(empresasPermitidasStr == null) {
					empresasPermitidasStr = codEmp.toString();
				} else {
					empresasPermitidasStr += "," + codEmp;
				}
			} else {
				empresasNaoPermitidasUsuario.add(codEmp);
				if(empresasNaoPermitidasStr == null) {
					empresasNaoPermitidasStr = codEmp.toString();
				} else {
					empresasNaoPermitidasStr += "," + codEmp;
				}
			}
		}
		// With no rows at all for the user, every active WMS company is treated as permitted
		// rather than leaving the user with none.
		if(empresasPermitidasUsuario.isEmpty() && empresasNaoPermitidasUsuario.isEmpty()) {
			queBuscaPermRestriEmp.resetSqlBuf();
			queBuscaPermRestriEmp.appendSql(" SELECT EMP.CODEMP FROM TGFEMP EMP WHERE EMP.ATIVO = 'S' AND EMP.UTILIZAWMS = 'S' ");
			rs = queBuscaPermRestriEmp.executeQuery();
			while(rs.next()) {
				BigDecimal codEmp = rs.getBigDecimal("CODEMP");
				empresasPermitidasUsuario.add(codEmp);
				if(empresasPermitidasStr == null) {
					empresasPermitidasStr = codEmp.toString();
				} else {
					empresasPermitidasStr += "," + codEmp;
				}
			}				
		}
		// Reloads the resource query, so the user 0 path, which replaced it, also leaves the
		// object ready for later equipment queries.
		queBuscaPermRestriEmp.resetSqlBuf();
		queBuscaPermRestriEmp.loadSql(this.getClass(), "queBuscaPermissaoRestricaoEmpresa.sql");
		rs.close();
		
	}	
	
	/**
	 * Allowed when any equipment "P" company is in the user's permitted set: equipment {1,2}
	 * against user {2} gives false for 1, then true and break for 2. With no user permitted set,
	 * it is denied if an equipment "P" company is in the user's not-permitted set. With only
	 * not-permitted equipment rows, it is denied when they overlap the user's not-permitted set.
	 */
	public boolean equipamentoPermitidoUsuario(BigDecimal chave, boolean showError) throws Exception {
	    boolean equipamentoPermitido = true;
	    
	    if(isSUP) {return equipamentoPermitido;}
	    
		// Cleared because these fields are shared between calls and would otherwise keep the
		// previous equipment's companies.
		empresasPermitidasEquipamento.clear();
		empresasNaoPermitidasEquipamento.clear();
		
		queBuscaPermRestriEmp.setNamedParameter("CHAVE", chave);
		queBuscaPermRestriEmp.setNamedParameter("TIPO", "E");
		ResultSet rs = queBuscaPermRestriEmp.executeQuery();
		while(rs.next()) {
			BigDecimal codEmp = rs.getBigDecimal("CODEMP");
			if("P".equals(rs.getString("TIPO"))) {
				empresasPermitidasEquipamento.add(codEmp);
			} else {
				empresasNaoPermitidasEquipamento.add(codEmp);
			}
		}
		rs.close();
		if(!empresasPermitidasEquipamento.isEmpty()) {
			if(!empresasPermitidasUsuario.isEmpty()) {
				for(BigDecimal empresaEquipamento : empresasPermitidasEquipamento) {
					if(!empresasPermitidasUsuario.contains(empresaEquipamento)) {
						equipamentoPermitido = false;
					} else {
						equipamentoPermitido = true;
						break;
					}
				}
			} else {
				for(BigDecimal empresaEquipamento : empresasPermitidasEquipamento) {
					if(empresasNaoPermitidasUsuario.contains(empresaEquipamento)) {
						equipamentoPermitido = false;
						break;
					} 
				}
			}
		} else if(!empresasNaoPermitidasEquipamento.isEmpty() & !empresasNaoPermitidasUsuario.isEmpty()) {
			for(BigDecimal empresaEquipamento : empresasNaoPermitidasEquipamento) {
				if(empresasNaoPermitidasUsuario.contains(empresaEquipamento)) {
					equipamentoPermitido = false;
					break;
				} 
			}
		}
		// Without showError a denial is only returned as false.
		if(!equipamentoPermitido && showError) {
			throw (IllegalStateException)SKError.registry(
				TSLevel.ERROR,
				"CORE_E01052",
				new IllegalStateException("Equipamento " + chave + " pertence a uma empresa que não está disponível para o usuário logado."));
		}
		return equipamentoPermitido;
	}
	
	public boolean enderecoPermitidoUsuario(DynamicVO enderecoVO) throws Exception {
		return enderecoPermitidoUsuario(enderecoVO, true);
	}
	
	/**
	 * A non-empty permitted set is a whitelist for the address CODEMP: permitted {1,2} with CODEMP
	 * 3 is denied. Otherwise only codes in the not-permitted set are denied.
	 */
	public boolean enderecoPermitidoUsuario(DynamicVO enderecoVO, boolean showError) throws Exception {
	    boolean enderecoPermitido = true;
	    if(!empresasPermitidasUsuario.isEmpty()) {
			if(!empresasPermitidasUsuario.contains(enderecoVO.asBigDecimal("CODEMP"))) {
				enderecoPermitido = false;
			}
		} else if(!empresasNaoPermitidasUsuario.isEmpty() && empresasNaoPermitidasUsuario.contains(enderecoVO.asBigDecimal("CODEMP"))) {
			enderecoPermitido = false;
		}
		if(!enderecoPermitido && showError) {
			throw (IllegalStateException)SKError.registry(
				TSLevel.ERROR,
				"CORE_E01053",
				new IllegalStateException("Endereço " + enderecoVO.asString("ENDERECO") + " pertence a empresa " + enderecoVO.asBigDecimal("CODEMP") + " e a mesma não está disponível para o usuário logado."));
		}
		return enderecoPermitido;
	}
	
	
	
	
	public String getEmpresasPermitidasStr() {
		return empresasPermitidasStr;
	}


	public String getEmpresasNaoPermitidasStr() {
		return empresasNaoPermitidasStr;
	}

	
	/**
	 * Returns the field itself, so changes by a caller affect later address and equipment checks.
	 */
	public Set<BigDecimal> getEmpresasPermitidasSet(){
		return empresasPermitidasUsuario;
	}

	public Set<BigDecimal> getEmpresasNaoPermitidasSet(){
		return empresasNaoPermitidasUsuario;
	}
	
	
}
