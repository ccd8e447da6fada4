/*
 * Looks up company records by primary key through the entity facade inherited from DAO. It reads
 * the main CNPJ from the "Empresa" entity and the proxy CNPJ from the "EmpresaPessoal" entity. It
 * also turns a boolean system parameter into "S" or "N".
 */
package br.com.meldaria.modelcore.reinf.dao;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.math.BigDecimal;
import java.sql.SQLException;

import javax.ejb.FinderException;

public class EmpresaDAO extends DAO {

	public EmpresaDAO() throws SQLException, Exception {
		
	}
	public EmpresaDAO(EntityFacade dwf, JdbcWrapper jdbc) throws SQLException, Exception {
		super(dwf, jdbc);
	}
	
	
	public DynamicVO getEmpresaFromCodigo(String entityName, BigDecimal codEmp) throws Exception {
		if (entityName == null) {
			throw new IllegalArgumentException("É preciso definir o nome da entidade para buscar!");
		}		
		// Only FinderException becomes a null result, so callers must check for null. Any other
		// exception from the facade goes up to the caller.
		try {
			DynamicVO vo = (DynamicVO) getDwf().findEntityByPrimaryKeyAsVO(entityName, codEmp);
			return vo;
		} catch (FinderException e) {
			return null; 
		}
	}
	
	
	
	/**
	 * Recupera o CNPJ principal da empresa
	 * @return String CNPJ
	 */
	public String getCnpjEmpresa(BigDecimal codigoEmpresa)throws Exception{
		String cnpjEmpresa = null;
		DynamicVO empresaVO = this.getEmpresaFromCodigo("Empresa", codigoEmpresa);
		if (empresaVO != null) {
			cnpjEmpresa = empresaVO.asString("CGC");
		}
		return cnpjEmpresa;
	}
	

	public String getCnpjProcurador(BigDecimal codigoEmpresa)throws Exception{
		String cnpjProcurador = null;
		// Uses a different entity than getCnpjEmpresa with the same code. Returns null when no row
		// exists for that company.
		DynamicVO empresaVO = this.getEmpresaFromCodigo("EmpresaPessoal", codigoEmpresa);
		if (empresaVO != null) {
			cnpjProcurador = empresaVO.asString("CNPJPROCURADOR");
		}
		return cnpjProcurador;
	}
	
	
	
	
	
	/**
	 * @return S quando o parametro indica orgao publico, N caso contrario
	 */
	public String getTipOrgao()throws Exception {
		boolean tipoOrg = MGECoreParameter.getParameterAsBoolean("com.folha.orgaos.publicos");
		// A true parameter gives "S" and false gives "N".
		String orgao = tipoOrg ? "S" : "N";
		
		return orgao;
	}

}
