/*
 * Validates product-group records before they are deleted, inserted or updated, always running the
 * matching HierarquiaListener hook first. Insert and update share the checks in validations and
 * the tax-load rule in validaCargaMediaTributaria. Update also copies a changed VISIVELAPPOS flag
 * down the hierarchy: straight into TGFPRO for an analytic group, or into the direct child groups
 * for a synthetic one. Update also refuses to turn a group synthetic while TGFGEM still has rows
 * for it. Delete is refused while any product in TGFPRO points at the group.
 */
package br.com.meldaria.modelcore.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.sascomm.SASComm;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;

import java.sql.ResultSet;
import java.util.Collection;

/**
 * <p>Listener para a Entidade <b>Grupos de Produtos</b>.</p>
 * 
 * @see HierarquiaListener
 */
public class GrupoProdutoListener extends HierarquiaListener 
{
    /**
     * Antes da exclusão da entidade.
     * 
     * @param event
     * @throws Exception
     */
    @Override
    public void beforeDelete(PersistenceEvent event) throws Exception 
    {    	
    	// The parent hierarchy checks run first, so if they throw, the product lookup below is
    	// never executed.
    	super.beforeDelete(event);   
    	
    	DynamicVO vo = (DynamicVO) event.getVo();
        
        try 
        {
        	JdbcWrapper jdbc = event.getJdbcWrapper();
        	jdbc.openSession();
        	
        	NativeSql buscaProdutoNSql = new NativeSql(jdbc);
        	
        	// The join yields one row per product in this group, but only whether a first row
        	// exists matters, so a single next() call is enough.
        	buscaProdutoNSql.appendSql("SELECT 1 FROM TGFPRO P, TGFGRU G");
        	buscaProdutoNSql.appendSql(" WHERE  P.CODGRUPOPROD = G.CODGRUPOPROD AND G.CODGRUPOPROD = :CODGRUPOPROD");
        	buscaProdutoNSql.setNamedParameter("CODGRUPOPROD", vo.asBigDecimal("CODGRUPOPROD"));
        	
        	ResultSet produtoRSet = buscaProdutoNSql.executeQuery();
        	
        	if (produtoRSet.next())
        	{
        		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04155", new Exception("Esse registro não pode ser removido porque está sendo usado por um ou mais produtos,\neles devem ser removidos primeiro."));
        	}
        } catch (Exception e) 
        {
            // Both the blocking error registered above and any SQL failure reach this catch and
            // are handed to PersistenceException.throwMe.
            PersistenceException.throwMe(e);
        }
    }
    
    /**
     * Antes da inserção da entidade.
     *
     * @param event
     * @throws Exception
     */
    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
    	
        super.beforeInsert(event);
        
        DynamicVO vo = (DynamicVO) event.getVo();
        
        // The general field rules run before the tax-load rule, so a group breaking both reports
        // the curve, purchase-request or release error first.
        validations(vo);
        
        /* 
		 * Critica para Verificar se o % de Impostos está sendo informado de forma Sintética e Analítica 
		 * */
        validaCargaMediaTributaria(vo);
        
    }
    
    /**
     * Antes da Atualização da entidade.
     *
     * @param event
     * @throws Exception
     */
    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception 
    {
        super.beforeUpdate(event);
        
        DynamicVO vo = (DynamicVO) event.getVo();
        
        validations(vo);
        
        // The visibility propagation runs when no SAS is present at all, or when SAS lists the
        // product key shown among its licensed products.
        boolean usaAppOS = !MGEUtils.isSasPresent() || SASComm.getLicensedProducts().containsKey("30675");
        ModifingFields mf = event.getModifingFields();
        
        if(usaAppOS) 
        {
        	if(mf.isModifing("VISIVELAPPOS")) 
            {
            	// An analytic group holds products directly, so they are updated in bulk by SQL;
            	// otherwise the new value is copied to the group's direct children instead.
            	if("S".equals(vo.asString("ANALITICO"))) 
            	{
            		try
                	{
            			JdbcWrapper jdbc = event.getJdbcWrapper();
            			jdbc.openSession();
            			
            			NativeSql updProdutosSql = new NativeSql(jdbc);
            			
            			updProdutosSql.appendSql(" UPDATE TGFPRO SET VISIVELAPPOS = :VISIVELAPPOS ");
            			updProdutosSql.appendSql(" WHERE CODGRUPOPROD = :CODGRUPOPROD ");
            			
            			// The value written is the group's new VISIVELAPPOS, so a change from "S"
            			// to "N" is copied to every product of the group.
            			updProdutosSql.setNamedParameter("VISIVELAPPOS", vo.asString("VISIVELAPPOS"));
            			updProdutosSql.setNamedParameter("CODGRUPOPROD", vo.asBigDecimal("CODGRUPOPROD"));
            			
            			updProdutosSql.executeUpdate();
                	}                     
            		catch (Exception e) 
            		{
            			PersistenceException.throwMe(e);
            		}                  
            	} 
            	else
            	{
            		// Procura grupos que possuem o grupo modificado como pai e os atualiza.
                  	EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                  	
                  	// Only groups whose CODGRUPAI equals this group's code are found, and each one
                  	// is written back through its own entity.
                  	Collection<PersistentLocalEntity> gruposFilhosEntity = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("GrupoProduto", "this.CODGRUPAI = ?", new Object[] { vo.getProperty("CODGRUPOPROD") }));
                     
                  	for (PersistentLocalEntity grupoFilhoEntity : gruposFilhosEntity) 
                   	{
                  		DynamicVO grupoFilhoVO = (DynamicVO) grupoFilhoEntity.getValueObject();
                  		grupoFilhoVO.setProperty("VISIVELAPPOS", vo.getProperty("VISIVELAPPOS"));
                  		grupoFilhoEntity.setValueObject((EntityVO) grupoFilhoVO);
                  	}
            	}
            }           	         
        }
        
        /* 
		 * Critica para verificar se a carga média tributária sintética está sendo informada
		 * O percentual de impostos(Carga Média) esta sendo informado de forma sintética e analítica
		 * */
        if (mf.isModifingAny("PERCCMTNAC,PERCCMTFED,PERCCMTEST,PERCCMTMUN")) {
        	// The tax-load rule is rechecked only when one of the four percentages changes, so
        	// updates to other fields never raise it.
        	validaCargaMediaTributaria(vo);
        }
        
        
        if (mf.isModifing("ANALITICO")) {
			// The check applies only when ANALITICO is changing to "N"; any TGFGEM row for the
			// group blocks the change with a localized message.
			if ("N".equals(vo.asString("ANALITICO"))) {
				JdbcWrapper jdbc = null;
				ResultSet rsetImpPorEmp = null;

				try {
					jdbc = event.getJdbcWrapper();
					jdbc.openSession();

					NativeSql sqlImpPorEmp = new NativeSql(jdbc);

					sqlImpPorEmp.appendSql(" SELECT 1 ");
					sqlImpPorEmp.appendSql("   FROM TGFGEM GEM");					
					sqlImpPorEmp.appendSql("   WHERE GEM.CODGRUPOPROD = :CODGRUPOPROD ");					
					sqlImpPorEmp.setNamedParameter("CODGRUPOPROD",
							vo.asBigDecimal("CODGRUPOPROD"));

					rsetImpPorEmp = sqlImpPorEmp.executeQuery();

					if (rsetImpPorEmp.next()) {
						throw (Exception) SKError.registry(
								TSLevel.ERROR,
								"CORE_E04156",
								new Exception(I18nServerSideBundle.getString("grupoSinteticoSemImposto",
										GrupoProdutoListener.class)));
					}
				} catch (Exception e) {
					PersistenceException.throwMe(e);
				} finally {
					// The finally block closes the result set and the session even when the
					// blocking error is thrown.
					JdbcUtils.closeResultSet(rsetImpPorEmp);
					JdbcWrapper.closeSession(jdbc);
				}
			}
		}
                 
    }
    
    
    
    private void validations(DynamicVO vo) throws Exception {
    	
    	// The parameter comes back as an Object and is unboxed into a boolean here.
    	boolean usaLibLim = (Boolean) MGECoreParameter.getParameter("com.usa.liberacao.limite");
    	
		// The B and C curve limits together must stay within 100: 60 and 40 add up to 100 and
		// pass, while 60 and 50 add up to 110 and throw.
		if( vo.asBigDecimalOrZero("LIMCURVA_B").floatValue() + vo.asBigDecimalOrZero("LIMCURVA_C").floatValue() > 100 ) {        	
        	throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E04157", new PersistenceException("A somatória dos Limites das Curvas não pode ultrapassar a 100%."));
        }
		
		// A synthetic group (ANALITICO "N") may not take part in purchase-request generation, so
		// SOLCOMPRA "S" is rejected.
		if ("N".equals(vo.asString("ANALITICO")) && "S".equals(vo.asString("SOLCOMPRA"))) {
			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E04158", new PersistenceException("Grupo sintético deve ter a opção \"Participa da opção \"Gerar Solicitação de Compra na Confirmação?\" do cadastro de TOP?\" desmarcada."));
		}
		
		// The PEDIRLIB rules apply only when the com.usa.liberacao.limite parameter is on;
		// otherwise any PEDIRLIB value is accepted.
		if (usaLibLim && "S".equals(vo.asString("PEDIRLIB"))) {
			
			if ("N".equals(vo.asString("ANALITICO"))) {
				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E04159", new PersistenceException("Grupo sintético deve ter a opção \"Pedir Liberação?\" desmarcada."));
			}
			
			// Here the group is analytic, so asking for release is allowed only when it also
			// validates stock.
			if("N".equals(vo.asString("VALEST"))) {
				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E04160", new PersistenceException("Grupo Analítico que não valida estoque deve ter a opção \"Pedir Liberação?\" desmarcada."));
			}
		}
	}
    
    private void validaCargaMediaTributaria(DynamicVO vo) throws Exception {
    	// The national percentage may not be given together with any of the federal, state or
    	// municipal ones: NAC 10 with EST 5 throws, NAC 10 alone passes, and FED 3 with NAC 0
    	// passes.
    	if (vo.asDouble("PERCCMTNAC") != 0
				&& (vo.asDouble("PERCCMTFED") != 0
						|| vo.asDouble("PERCCMTEST") != 0 || vo
						.asDouble("PERCCMTMUN") != 0)) {
			throw (Exception) SKError
					.registry(
							TSLevel.ERROR,
							"CORE_E04161",
							new Exception(I18nServerSideBundle.getString("impostosSinteticoOuAnaliticos",
											GrupoProdutoListener.class)));
		}
    }
    
}
