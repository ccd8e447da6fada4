/*
 * Rejects an update of a note whose load order already has freight calculated, raising CORE_E04444
 * when FRETECALC is set. Users with ID 0, or with U in their access string, skip the check.
 * Otherwise the load order is searched by ORDEMCARGA and by either the note's company or a second
 * company code from getCodEmp2.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

import javax.ejb.FinderException;

public class FreteCalculado extends RegraAdapter {

	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		if (podeRecalcularFrete(ctx.getBarramentoRegra().getAuthInfo().getUserID(), dwfEntityFacade)) {
			return;
		}
		
		DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();

		try {
			// When no load order matches, the FinderException is swallowed and the update goes on.
			DynamicVO ordemCargaVO = (DynamicVO) dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("OrdemCarga", "(this.CODEMP = ? or this.CODEMP = ?) and ORDEMCARGA = ?", new Object[] {cabVO.asBigDecimal("CODEMP"), getCodEmp2(cabVO.asBigDecimal("CODEMP")), cabVO.asBigDecimal("ORDEMCARGA")} ));
			if (ordemCargaVO.asBoolean("FRETECALC"))
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04444", new IllegalStateException("Frete já foi calculado para esta ordem de carga."));
		} catch (FinderException e) {};

	}

	/**
	 * With parameter com.despreza.empresa.frete off, returns codEmp itself, so both company
	 * conditions of the search are equal. With it on, the com.ordemcarga.filtroemp parameter is
	 * evaluated as a SQL expression against DUAL with :CODEMP bound to codEmp, and the first
	 * column becomes the second company. An empty parameter raises CORE_E04445.
	 */
	private BigDecimal getCodEmp2(BigDecimal codEmp) throws Exception {			
		boolean desprezarEmpresa = (Boolean) MGECoreParameter.getParameter("com.despreza.empresa.frete");			
		
		if (desprezarEmpresa) {				
			String paramFilEmpresa = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("com.ordemcarga.filtroemp"));
				
			if (paramFilEmpresa != null) {					
				JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
									
				try {
					NativeSql sql = new NativeSql(jdbc);
					sql.appendSql("SELECT (" + paramFilEmpresa + ") FROM DUAL");
					sql.setNamedParameter("CODEMP", codEmp);
					ResultSet rset = sql.executeQuery();
					
					if (rset.next())  {
						return rset.getBigDecimal(1);
					}else {
						throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04447", new IllegalStateException("Erro SNK9898: verifique sintaxe do parametro 'OCFILTROEMP'"));
					}
				} catch (Exception e) {
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04446", new IllegalStateException(e));
				}finally{
					// Closes the session whether the query returned a value or raised an error.
					JdbcWrapper.closeSession(jdbc);
				}
					
			} else {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04445", new Exception("Erro SNK9898: Favor contactar o nosso suporte."));
			}
		}
			
		return codEmp;
	}
	
	
	
	/**
	 * Returning true skips the freight check. A null or empty CONTACESSO becomes an empty string
	 * and so gives false, while a U anywhere in it gives true.
	 */
	private boolean podeRecalcularFrete(BigDecimal usuarioLogado, EntityFacade dwfEntityFacade) throws Exception {	
		// - Se não for usuário, considera como operação interna do Meldaria.
		if (usuarioLogado.intValue() == 0) {
			return true;
		}
		
		DynamicVO usuVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[] {usuarioLogado});
		String contaAcesso = usuVO.asString("CONTACESSO");
		
		contaAcesso = (StringUtils.getEmptyAsNull(contaAcesso) == null) ? "" : contaAcesso;
		return (contaAcesso.indexOf("U")!=-1);
	}

}
