/*
 * Guards product-group records on top of the hierarchy rules inherited from HierarquiaListener,
 * and every override runs the parent handler first. Deleting a group is refused while TGFPRO
 * products still reference it. Inserts and updates pass field validations and a check on the
 * average tax-burden percentages. On update, a change of VISIVELAPPOS is pushed down to the
 * group's products or child groups, and turning a group synthetic is refused while TGFGEM rows
 * point at it. Failures reach the caller through PersistenceException.throwMe.
 */
package br.com.meldaria.modelcore.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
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

import com.meldaria.util.JdbcUtils;

import java.sql.ResultSet;
import java.util.Collection;

public class GrupoProdutoListener extends HierarquiaListener {

	@Override
    public void beforeDelete(PersistenceEvent event) throws Exception {
		// The inherited check for child groups runs before the product check, so a group with both
		// children and products reports the children first.
		super.beforeDelete(event);
    	DynamicVO vo = (DynamicVO) event.getVo();
        try {
        	JdbcWrapper jdbc = event.getJdbcWrapper();
        	jdbc.openSession();
	    	NativeSql buscaProdutoNSql = new NativeSql(jdbc);
        	buscaProdutoNSql.appendSql("SELECT 1 FROM TGFPRO P, TGFGRU G");
        	buscaProdutoNSql.appendSql(" WHERE  P.CODGRUPOPROD = G.CODGRUPOPROD AND G.CODGRUPOPROD = :CODGRUPOPROD");
        	buscaProdutoNSql.setNamedParameter("CODGRUPOPROD", vo.asBigDecimal("CODGRUPOPROD"));
        	
        	ResultSet produtoRSet = buscaProdutoNSql.executeQuery();
        	
            // The query only tests existence: one row is enough to reject the delete.
            if (produtoRSet.next()) {
	            	throw new Exception("Esse registro não pode ser removido porque está sendo usado por um ou mais produtos,\neles devem ser removidos primeiro.");
            }       	
	    } catch (Exception e) {
	    	PersistenceException.throwMe(e);
	    } 	
    }

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
    	// super.beforeInsert can fill ANALITICO from the code mask when it was left empty, so the
    	// validations must run after it to see that value.
    	super.beforeInsert(event);
    	DynamicVO vo = (DynamicVO) event.getVo();
        validations(vo);
        validaCargaMediaTributaria(vo);
    }

    @Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
    	super.beforeUpdate(event);
        DynamicVO vo = (DynamicVO) event.getVo();
        validations(vo); 
        // When isSasPresent is false, the propagation below is always enabled; otherwise it
        // depends on the licensed-products map containing that key.
        boolean usaAppOS = MGEUtils.isSasPresent() ? SASComm.getLicensedProducts().containsKey("30675") : true;

        ModifingFields mf = event.getModifingFields();
		if ( usaAppOS && mf.isModifing("VISIVELAPPOS") ) {
		
			// For an analytic group ('S'), a single UPDATE copies the new flag to every TGFPRO row
			// whose CODGRUPOPROD is this group.
			if ( "S".equals(vo.asString("ANALITICO"))) {
			
				try {
					JdbcWrapper jdbc = event.getJdbcWrapper();
		        	jdbc.openSession();
			    	NativeSql updProdutosSql = new NativeSql(jdbc);
		        	updProdutosSql.appendSql(" UPDATE TGFPRO P SET P.VISIVELAPPOS = :VISIVELAPPOS ");
		        	updProdutosSql.appendSql(" WHERE  P.CODGRUPOPROD = :CODGRUPOPROD ");
		        	updProdutosSql.setNamedParameter("VISIVELAPPOS", vo.asString("VISIVELAPPOS"));
		        	updProdutosSql.setNamedParameter("CODGRUPOPROD", vo.asBigDecimal("CODGRUPOPROD"));
		        	updProdutosSql.executeUpdate();	
		        } catch (Exception e) {
		        	PersistenceException.throwMe(e);
		        }

			} else {
			
				// For a synthetic group, only direct children (CODGRUPAI equal to this code) are
				// found, and each one gets the new flag written back through its entity.
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				Collection<PersistentLocalEntity> gruposFilhosEntity = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("GrupoProduto", "this.CODGRUPAI = ?", new Object[] {vo.getProperty("CODGRUPOPROD")}));
		
				for ( PersistentLocalEntity  grupoFilhoEntity : gruposFilhosEntity ) {
		
					DynamicVO grupoFilhoVO = (DynamicVO) grupoFilhoEntity.getValueObject();
					grupoFilhoVO.setProperty("VISIVELAPPOS", vo.getProperty("VISIVELAPPOS"));
					grupoFilhoEntity.setValueObject((EntityVO) grupoFilhoVO);
		
				} //for(PersistentLocalEntity  grupoFilhoEntity : gruposFilhosEntity)
			
			}
    	} //if ( usaAppOS && mf.isModifing("VISIVELAPPOS") )
    	
    	// On update, the tax-burden check runs only when one of the four percentages changes,
    	// whereas insert always runs it.
    	if(mf.isModifingAny("PERCCMTNAC,PERCCMTFED,PERCCMTEST,PERCCMTMUN")) {
        	validaCargaMediaTributaria(vo);
        }
    	
    	// Switching a group to synthetic ('N') is refused if any TGFGEM row references it. The
    	// finally block closes the result set and the session whether or not the check throws.
    	if (mf.isModifing("ANALITICO") && "N".equals(vo.asString("ANALITICO"))) {
		    
		    	JdbcWrapper jdbc = null;
		        ResultSet rsetImpPorEmp = null;
		        
		        try {
		        	jdbc = event.getJdbcWrapper();
		        	jdbc.openSession();
		        	
		        	NativeSql sqlImpPorEmp = new NativeSql(jdbc);
		        	sqlImpPorEmp.appendSql(" SELECT 1 ");
		        	sqlImpPorEmp.appendSql("   FROM TGFGEM GEM");
		        	sqlImpPorEmp.appendSql("   WHERE GEM.CODGRUPOPROD = :CODGRUPOPROD ");
		        	sqlImpPorEmp.setNamedParameter("CODGRUPOPROD", vo.asBigDecimal("CODGRUPOPROD"));    	
		        	rsetImpPorEmp = sqlImpPorEmp.executeQuery();
		        	
					if (rsetImpPorEmp.next()) {
							throw new Exception(I18nServerSideBundle.getString("grupoSinteticoSemImposto", GrupoProdutoListener.class));
					}     
						
		        } catch (Exception e) {
                    PersistenceException.throwMe(e);
                } finally {
		            JdbcUtils.closeResultSet(rsetImpPorEmp);
		            JdbcWrapper.closeSession(jdbc);
                } 
    	}
    	

	}
	
	private void validations(DynamicVO vo) throws Exception {
        // Setting this session property to true skips all of these checks.
        if ( JapeSession.getPropertyAsBoolean("br.com.core.ignorar.validadoes.correcao.VerificacaoSaldoEstoque", false) ) {
            return;
        }

        // This parameter decides whether the PEDIRLIB rules below apply.
        boolean usaLibLim = (Boolean) MGECoreParameter.getParameter("com.usa.liberacao.limite");

        // Missing limits count as zero. For example, 60 and 50 sum to 110 and are rejected, while
        // 60 and 40 sum to exactly 100 and pass.
        if (vo.asBigDecimalOrZero("LIMCURVA_B").floatValue() + vo.asBigDecimalOrZero("LIMCURVA_C").floatValue() > 100) {
            throw new PersistenceException("A somatória dos Limites das Curvas não pode ultrapassar a 100%.");
        }

        if ("N".equals(vo.asString("ANALITICO")) && "S".equals(vo.asString("SOLCOMPRA")) ) {
            throw new PersistenceException("Grupo sintético deve ter a opção \"Participa da opção \"Gerar Solicitação de Compra na Confirmação?\" do cadastro de TOP?\" desmarcada.");
        }
                
        // With the parameter on and PEDIRLIB set to 'S', a synthetic group is always rejected; an
        // analytic group is rejected only when VALEST is 'N'.
        if (usaLibLim && "S".equals(vo.asString("PEDIRLIB"))) {
        	if("N".equals(vo.asString("ANALITICO"))) {
        		throw new PersistenceException("Grupo sintético deve ter a opção \"Pedir Liberação?\" desmarcada.");	
        	} else if("N".equals(vo.asString("VALEST"))) {
        		throw new PersistenceException("Grupo Analítico que não valida estoque deve ter a opção \"Pedir Liberação?\" desmarcada.");	
        	}
        }
        
    }
	
	private void validaCargaMediaTributaria(DynamicVO vo) throws Exception {
		double PERCCMTNAC = vo.asDouble("PERCCMTNAC");
        
        // The national percentage cannot be combined with any federal, state or municipal one. NAC
        // 10 with EST 5 is rejected; NAC 0 with FED 3 passes, and so does NAC 10 with all the
        // others at 0.
        if ((PERCCMTNAC != 0d) && (vo.asDouble("PERCCMTFED") != 0d || vo.asDouble("PERCCMTEST") != 0d || vo.asDouble("PERCCMTMUN") != 0d)) {
              throw new Exception(I18nServerSideBundle.getString("impostosSinteticoOuAnaliticos", GrupoProdutoListener.class));
        }
	}    
}
