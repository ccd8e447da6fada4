/*
 * Works out which company codes (CODEMP) a user may or may not access, then checks equipment and
 * address records against them. The constructor runs one query for the user (TIPO 'U') and fills
 * the permitted and restricted sets and their comma-joined strings. If the user has neither, every
 * active company with UTILIZAWMS = 'S' counts as permitted. User code 0 gets that same company
 * list directly and is marked so that equipment checks always pass. The statement is then reloaded
 * from the SQL resource and reused by equipamentoPermitidoUsuario, which rebinds CHAVE and TIPO to
 * 'E' on each call.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Set;

public class RestricaoPermissaoEmpresa {
	
	private Set<BigDecimal> empresasPermitidasUsuario;
	private Set<BigDecimal> empresasNaoPermitidasUsuario;

	/**
	 * Scratch sets that equipamentoPermitidoUsuario clears and refills on each call; they hold the
	 * last equipment checked.
	 */
	private Set<BigDecimal> empresasPermitidasEquipamento;
	private Set<BigDecimal> empresasNaoPermitidasEquipamento;
	
	/**
	 * Codes joined in row order, e.g. rows 1 then 3 give "1,3"; null when there is no code of that
	 * kind.
	 */
	private String empresasPermitidasStr;
	private String empresasNaoPermitidasStr;
	
	/**
	 * The single statement used for every query of the instance; after the constructor it holds
	 * the SQL loaded from the resource file.
	 */
	private NativeSql queBuscaPermRestriEmp;
	
	private boolean isSUP = false;
	
	public RestricaoPermissaoEmpresa(JdbcWrapper jdbc, BigDecimal codUsu) throws Exception{
		this.empresasPermitidasUsuario = new HashSet<BigDecimal>();
		this.empresasNaoPermitidasUsuario = new HashSet<BigDecimal>();
		this.empresasPermitidasEquipamento = new HashSet<BigDecimal>();
		this.empresasNaoPermitidasEquipamento = new HashSet<BigDecimal>();
		this.queBuscaPermRestriEmp = new NativeSql(jdbc);
		
		// A null codUsu takes the else branch and binds CHAVE as null; only a user code whose int
		// value is 0 gets the literal query.
		if (codUsu != null && codUsu.intValue() == 0) {
			// Every row is tagged 'P', so all active WMS companies become permitted for this user.
			queBuscaPermRestriEmp.appendSql(" SELECT EMP.CODEMP, 'P' AS TIPO FROM TGFEMP EMP WHERE EMP.ATIVO = 'S' AND EMP.UTILIZAWMS = 'S' ");
			isSUP = true;
		} else {
			queBuscaPermRestriEmp.loadSql(getClass(), "queBuscaPermissaoRestricaoEmpresa.sql");
		}
		queBuscaPermRestriEmp.setReuseStatements(true);
		queBuscaPermRestriEmp.setNamedParameter("CHAVE", codUsu);
		queBuscaPermRestriEmp.setNamedParameter("TIPO", "U");
		
		ResultSet rs = queBuscaPermRestriEmp.executeQuery();
		
		BigDecimal codEmp;
		
		while(rs.next()) {
			codEmp = rs.getBigDecimal("CODEMP");
			// Any TIPO other than "P", including null, is treated as a restriction.
			if ("P".equals(rs.getString("TIPO"))) {
				empresasPermitidasUsuario.add(codEmp);
				if (empresasPermitidasStr == null) {
					empresasPermitidasStr = codEmp.toString();
				} else {
					empresasPermitidasStr += "," + codEmp;
				}
			} else {
				empresasNaoPermitidasUsuario.add(codEmp);
				if (empresasNaoPermitidasStr == null) {
					empresasNaoPermitidasStr = codEmp.toString();
				} else {
					empresasNaoPermitidasStr += "," + codEmp;
				}
			}					
		}
		
		// Fallback for a user with no rows: all active WMS companies become permitted, so address
		// checks pass only for those companies.
		if (empresasPermitidasUsuario.isEmpty() && empresasNaoPermitidasUsuario.isEmpty()) {
			queBuscaPermRestriEmp.resetSqlBuf();
			queBuscaPermRestriEmp.appendSql(" SELECT EMP.CODEMP FROM TGFEMP EMP WHERE EMP.ATIVO = 'S' AND EMP.UTILIZAWMS = 'S' ");
			
			rs = queBuscaPermRestriEmp.executeQuery();
			
			while(rs.next()) {
				codEmp = rs.getBigDecimal("CODEMP");
				empresasPermitidasUsuario.add(codEmp);
				if (empresasPermitidasStr == null) {
					empresasPermitidasStr = codEmp.toString();
				} else {
					empresasPermitidasStr += "," + codEmp;
				}
			}				
		}
		
		// Reloads the resource query so later equipment checks run it; setReuseStatements was
		// already set above.
		queBuscaPermRestriEmp.resetSqlBuf();
		queBuscaPermRestriEmp.loadSql(getClass(), "queBuscaPermissaoRestricaoEmpresa.sql");
		
		rs.close();
	}
	
	public boolean equipamentoPermitidoUsuario(BigDecimal chave, boolean showError) throws Exception{
		boolean equipamentoPermitido = true;
		
		if (isSUP) {
			return equipamentoPermitido;
		}
		
		// Cleared because the sets outlive the call; without this, companies from an earlier
		// equipment would affect this check.
		empresasPermitidasEquipamento.clear();
		empresasNaoPermitidasEquipamento.clear();

		queBuscaPermRestriEmp.setNamedParameter("CHAVE", chave);
		queBuscaPermRestriEmp.setNamedParameter("TIPO", "E");
		
		ResultSet rs = queBuscaPermRestriEmp.executeQuery();
		
		BigDecimal codEmp;
		
		while(rs.next()) {
			codEmp = rs.getBigDecimal("CODEMP");
			if ("P".equals(rs.getString("TIPO"))) {
				empresasPermitidasEquipamento.add(codEmp);
			} else {
				empresasNaoPermitidasEquipamento.add(codEmp);
			}
		}		
		rs.close();
		
		// Se existirem empresas cadastradas com uma determinada restrição e usuário,
		//   verifica se alguma das empresas do equipamento está dentro das empresas que o usuário pode acessar.
		// Se não existem empresas cadastradas com uma determinada restrição e usuário,
		//   Verifica se nenhum empresa do equipamento está dentro das empresas que o usuário não pode acessar.		
		if (!empresasPermitidasEquipamento.isEmpty()){
			// Allowed if any equipment company is user-permitted: for equipment {1,2} and user
			// {2}, the loop reaches 2 and breaks with true; for user {3}, every pass sets false.
			if(!empresasPermitidasUsuario.isEmpty()){
				for(BigDecimal empresaEquipamento : empresasPermitidasEquipamento){
					if(empresasPermitidasUsuario.contains(empresaEquipamento)){
						equipamentoPermitido = true;
						break;
					}else{
						equipamentoPermitido = false;
					}
				}
			}else{
				// With no user-permitted list, a single equipment company in the user's restricted
				// set denies access, e.g. equipment {1} and user restricted {1}.
				for(BigDecimal empresaEquipamento : empresasPermitidasEquipamento){
					if(empresasNaoPermitidasUsuario.contains(empresaEquipamento)){
						equipamentoPermitido = false;
						break;
					}
				}
			}
		}else if(!empresasNaoPermitidasEquipamento.isEmpty() & !empresasNaoPermitidasUsuario.isEmpty()){
			for(BigDecimal empresaEquipamento : empresasNaoPermitidasEquipamento){
				if(empresasNaoPermitidasUsuario.contains(empresaEquipamento)){
					equipamentoPermitido = false;
					break;
				}
			}
		}
		
		// With showError true a denial throws IllegalStateException naming the key; with false the
		// caller just gets false.
		if(!equipamentoPermitido && showError){
			throw new IllegalStateException("Equipamento "+chave+" pertence a uma empresa que não está disponível para o usuário logado.");
		}
		
		return equipamentoPermitido;
	}
	
	public boolean enderecoPermitidoUsuario(DynamicVO enderecoVO) throws Exception{
		// Defaults showError to true, so a denied address throws.
		return enderecoPermitidoUsuario(enderecoVO, true);
	}
	
	public boolean enderecoPermitidoUsuario(DynamicVO enderecoVO, boolean showError) throws Exception{
		boolean enderecoPermitido = true;
		
		// The permitted set takes precedence: when non-empty, only its companies pass, e.g.
		// permitted {1,2} and CODEMP 3 gives false. The restricted set is consulted only when the
		// permitted set is empty, and with both empty every address passes.
		if(!empresasPermitidasUsuario.isEmpty()){
			if (!empresasPermitidasUsuario.contains(enderecoVO.asBigDecimal("CODEMP")) ) {
				enderecoPermitido = false;
			}
		}else if(!empresasNaoPermitidasUsuario.isEmpty()){
			if (empresasNaoPermitidasUsuario.contains(enderecoVO.asBigDecimal("CODEMP")) ) {
				enderecoPermitido = false;
			}			
		}
		
		if(!enderecoPermitido && showError){
			throw new IllegalStateException("Endereço "+enderecoVO.asString("ENDERECO")+" pertence a empresa "+enderecoVO.asBigDecimal("CODEMP")+" e a mesma não está disponível para o usuário logado.");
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
	 * Returns the instance's own set, so changes made by a caller alter later address and
	 * equipment checks.
	 */
	public Set<BigDecimal> getEmpresasPermitidasSet() {
		return empresasPermitidasUsuario;
	}

	public Set<BigDecimal> getEmpresasNaoPermitidasSet() {
		return empresasNaoPermitidasUsuario;
	}	
	
}
