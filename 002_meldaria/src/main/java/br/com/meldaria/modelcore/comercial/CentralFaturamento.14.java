package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ProcedureCaller;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;

public class CentralFaturamento {
	private EntityFacade dwfEntityFacade;
	private JdbcWrapper jdbcWrapper;
    private DynamicVO topFaturaVO;

    
	
    /**
     * Opens its own session for the procedure call and closes it in finally, even when the call
     * fails. The call stops after 60 seconds.
     */
    private void procDescParc(DynamicVO newFinVO) throws Exception {
    	JdbcWrapper jdbc = null;
    	try {
    		jdbc = dwfEntityFacade.getJdbcWrapper();
    		jdbc.openSession();
    		
    		CallableStatement cstmt = jdbc.getConnection().prepareCall("{call AD_STP_CALCULADESPARC(?)}");
    		cstmt.setQueryTimeout(60);

    		cstmt.setBigDecimal(1, newFinVO.asBigDecimal("NUFIN"));  
    		cstmt.execute();
    	} 
    	finally {
    		JdbcWrapper.closeSession(jdbc);
    	}
    }
    
    /**
     * Runs only when WMS stock validation on billing is off. It uses the class's shared
     * connection, not a separate session. A failure is registered as CORE_E04658 with the cause
     * kept.
     */
    private void ligaFaturarEstWms() throws Exception {
    	Boolean validarEstoqueWms = MGECoreParameter.getParameterAsBoolean("wms.validar.estoque.faturamento");
    	//verifica a procedure se o parametro nao está ativo.
    	if(!validarEstoqueWms) {

    		ProcedureCaller procCaller = new ProcedureCaller("STP_LIGA_FATURARESTWMS");
    		try {
    			procCaller.execute(jdbcWrapper.getConnection());
    		}
    		catch (Exception e) {
    			throw(Exception)SKError.registry(TSLevel.ERROR,
    					"CORE_E04658", new Exception("Verifique a Procedure STP_LIGA_FATURARESTWMS.",e));
    		}    		
    	}	
    }
    
    /**
     * Same condition and connection as ligaFaturarEstWms. A failure is registered as CORE_E04659.
     */
    private void desligaFaturarEstWms() throws Exception {
    	Boolean validarEstoqueWms = MGECoreParameter.getParameterAsBoolean("wms.validar.estoque.faturamento");
    	//verifica a procedure se o parametro nao está ativo.
    	if(!validarEstoqueWms) {

    		ProcedureCaller procCaller = new ProcedureCaller("STP_DESLIGA_FATURARESTWMS");
    		try {
    			procCaller.execute(jdbcWrapper.getConnection());
    		}
    		catch (Exception e) {
    			throw(Exception)SKError.registry(TSLevel.ERROR,
    					"CORE_E04659", new Exception("Verifique a Procedure STP_DESLIGA_FATURARESTWMS.",e));
    		}    		
    	}	
    }

    /**
     * Delegates with false as the first flag.
     */
    private PersistentLocalEntity incluiCab(String criterio) throws Exception {
    	return incluiCab(false, criterio);
    }	
    
	/**
	 * With CALCICMS "D", the parameter picks the movement types: 0 none, 1 TIPMOV "D", 2 TIPMOV
	 * "E", 3 both. Any other value gives false. With CALCICMS "B", only TIPMOV "D" counts,
	 * whatever the parameter.
	 */
	private boolean precisaCopiarImpostos() throws Exception {
		if ("D".equals(topFaturaVO.asString("CALCICMS"))) {
	        int movimentoCopiarImpostos = MGECoreParameter.getParameterAsInt("com.copia.impostos.top.calcula.digita");
			switch (movimentoCopiarImpostos) {
	            case 0:
	            	break;
	            case 1:
	                if ("D".equals(topFaturaVO.asString("TIPMOV"))) {
	                	return true;
	                }
	                break;
	            case 2:
	                if ("E".equals(topFaturaVO.asString("TIPMOV"))) {
	                	return true;
	                }
	                break;
	            case 3:
	                if ("D".equals(topFaturaVO.asString("TIPMOV")) || "E".equals(topFaturaVO.asString("TIPMOV"))) {
	                	return true;
	                }
	                break;
	        }
		} else if ("B".equals(topFaturaVO.asString("CALCICMS")) && "D".equals(topFaturaVO.asString("TIPMOV"))) {
			return true;
		}
		return false;
	}

	/**
	 * Copies the origin item taxes onto each returned item, scaling them by the returned share.
	 * Returns true if any item was scaled, meaning some amounts are no longer plain copies of the
	 * origin.
	 */
	private boolean copiarProporcionalizarImpostosDevolucao(DynamicVO cabVO) throws Exception {
		
		boolean teveProporcionalizacao = false;
		
		// Only links whose destination note differs from the origin note are handled, so a row
		// pointing back at its own note never copies taxes onto itself. No links means nothing is
		// copied and false is returned.
		FinderWrapper finder = new FinderWrapper("CompraVendavariosPedido", "this.NUNOTA = ? AND this.NUNOTA <> this.NUNOTAORIG", new Object[] { cabVO.asBigDecimal("NUNOTA") });
		Collection<?> buscaTgfVar = dwfEntityFacade.findByDynamicFinderAsVO(finder);
		if (!buscaTgfVar.isEmpty()) {
			// The NOT EXISTS clause skips origin taxes whose CODIMP and CODINC pair already exists
			// on the destination item, so running this again does not duplicate rows.
			StringBuffer where = new StringBuffer();
	        where.append("this.NUNOTA = ? ");
	        where.append("AND this.SEQUENCIA = ? ");
	        where.append("AND NOT EXISTS (SELECT D2.NUNOTA FROM TGFDIN D2 WHERE D2.NUNOTA = ? ");
	        where.append("                AND D2.SEQUENCIA = ? ");
	        where.append("                AND D2.CODIMP = this.CODIMP ");
	        where.append("                AND D2.CODINC = this.CODINC) ");
	        FinderWrapper finderDinOrigem = new FinderWrapper("ImpostoItemNota", where.toString());
	        finderDinOrigem.setMaxResults(-1);
	        StringBuffer whereImn = new StringBuffer();
	        whereImn.append("this.NUNOTA = ? ");
	        whereImn.append("AND this.SEQUENCIA = ? ");
	        // This check uses only note and sequence, so if the destination already has any row
	        // for that sequence, nothing is copied for it.
	        whereImn.append("AND NOT EXISTS (SELECT D2.NUNOTA FROM TGFIMN D2 WHERE D2.NUNOTA = ? ");
	        whereImn.append("                AND D2.SEQUENCIA = ? )");
	        FinderWrapper finderImnOrigem = new FinderWrapper("ImpostoNota", whereImn.toString());
	        finderImnOrigem.setMaxResults(-1);
	        
	        BigDecimal usuarioLogado = AuthenticationInfo.getCurrent().getUserID();
	        
	        Iterator<?> iteratorVar = buscaTgfVar.iterator();
	        while (iteratorVar.hasNext()) {
	        	DynamicVO variosPedidosVO = (DynamicVO) iteratorVar.next();
	        	
	        	Object[] params = { variosPedidosVO.asBigDecimal("NUNOTAORIG"),
	        						variosPedidosVO.asBigDecimal("SEQUENCIAORIG"),
	        						variosPedidosVO.asBigDecimal("NUNOTA"),
	        						variosPedidosVO.asBigDecimal("SEQUENCIA") };
	        	finderDinOrigem.setFinderArguments(params);
	        	Collection<?> impostosItemNota = dwfEntityFacade.findByDynamicFinderAsVO(finderDinOrigem);
	        	
	        	DynamicVO itemOrigemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[] { variosPedidosVO.asBigDecimal("NUNOTAORIG"), variosPedidosVO.asBigDecimal("SEQUENCIAORIG") });
	        	DynamicVO itemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[] { variosPedidosVO.asBigDecimal("NUNOTA"), variosPedidosVO.asBigDecimal("SEQUENCIA") });
	        	BigDecimal qtdNeg = (BigDecimal) itemOrigemVO.asBigDecimalOrZero("QTDNEG");
	        	BigDecimal qtdDevolvida = (BigDecimal) itemVO.asBigDecimalOrZero("QTDNEG");
	        	BigDecimal percDevolvido = BigDecimal.ZERO;
	        	// The ratio is set only when the returned quantity differs from the origin
	        	// quantity and the origin quantity is positive. For example, 4 returned out of 10
	        	// gives 0.4, so a BASE of 250.00 becomes 100.00. In every other case it stays
	        	// zero, and the copied values keep the origin amounts.
	        	if ((qtdDevolvida.compareTo(qtdNeg) != 0) && (qtdNeg.doubleValue() > 0D)) {
	        		teveProporcionalizacao = true;
	        		percDevolvido = qtdDevolvida.divide(qtdNeg, BigDecimalUtil.MATH_CTX);
	        	}
	        	
	        	Iterator<?> iteratorDin = impostosItemNota.iterator();
		        while (iteratorDin.hasNext()) {
		        	DynamicVO dinOrigVO = (DynamicVO) iteratorDin.next();
		        	DynamicVO dinDestVO = dinOrigVO.buildClone();
		        	// Clearing the key and references lets createEntity insert a new row instead
		        	// of touching the origin one.
		        	dinDestVO.setPrimaryKey(null);
		        	dinDestVO.clearReferences();
	        		dinDestVO.setProperty("NUNOTA", variosPedidosVO.asBigDecimal("NUNOTA"));
	        		dinDestVO.setProperty("SEQUENCIA", variosPedidosVO.asBigDecimal("SEQUENCIA"));
	        		dinDestVO.setProperty("CODUSU", usuarioLogado);
	        		dinDestVO.setProperty("DHALTER", new Timestamp(System.currentTimeMillis()));
		        	// Each value is multiplied at full context precision and rounded to 2 places
		        	// only at the end. Amounts are not adjusted, so rounded shares can fall a cent
		        	// away from the origin total.
		        	if (percDevolvido.doubleValue() > 0D) {
		        		dinDestVO.setProperty("BASE", BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("BASE").multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
		        		dinDestVO.setProperty("BASERED", BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("BASERED").multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
		        		dinDestVO.setProperty("VLRREPRED", BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("VLRREPRED").multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
		        		dinDestVO.setProperty("VALOR", BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("VALOR").multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
		        		dinDestVO.setProperty("VLRDIFALDEST", BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("VLRDIFALDEST").multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
		        		dinDestVO.setProperty("VLRDIFALREM", BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("VLRDIFALREM").multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
		        		dinDestVO.setProperty("VLRFCP", BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("VLRFCP").multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
		        		dinDestVO.setProperty("VLRICMSPARADIFAL", BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("VLRICMSPARADIFAL").multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
		        		dinDestVO.setProperty("VLRREPDIFALFCP", BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("VLRREPDIFALFCP").multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
		        		dinDestVO.setProperty("VALORDIFERENCIAL", BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("VALORDIFERENCIAL").multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
		        		dinDestVO.setProperty("BASEFCPINT", BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("BASEFCPINT").multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
		        		dinDestVO.setProperty("VLRFCPINT", BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("VLRFCPINT").multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
		        		dinDestVO.setProperty("VLRREPREDSEMDESC", BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("VLRREPREDSEMDESC").multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
		        		dinDestVO.setProperty("VLRCRED", BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("VLRCRED").multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
		        		dinDestVO.setProperty("BASEDIFAL", BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("BASEDIFAL").multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
		        		dinDestVO.setProperty("BASEFCP", BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("BASEFCP").multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
		        		dinDestVO.setProperty("BASEREDEFET", BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("BASEREDEFET").multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
		        		dinDestVO.setProperty("VALOREFET", BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("VALOREFET").multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
		        	}
		        	dwfEntityFacade.createEntity("ImpostoItemNota", (EntityVO) dinDestVO);
		        }
	        	
	        	copiarOutrosImpostosDevolucao(finderImnOrigem, variosPedidosVO, percDevolvido);
	        }
		}
		return teveProporcionalizacao;
	}	
	
	/**
	 * Copies note-level rows, then item-level rows, and only when com.copia.impostos.devolucao is
	 * on. The same ratio and rounding rules apply as for item taxes.
	 */
	private void copiarOutrosImpostosDevolucao(FinderWrapper finderImnOrigem, DynamicVO variosPedidosVO, BigDecimal percDevolvido)  throws Exception {
		if (MGECoreParameter.getParameterAsBoolean("com.copia.outros.impostos.devolucao")) {
	    	// Sequence 0 selects the note-level rows. Because this runs once per link, only the
	    	// first link finds rows to copy, and the NOT EXISTS check finds the destination filled
	    	// after that. Those rows are therefore scaled by the first link's ratio.
	    	Object[] paramsImnNota = { variosPedidosVO.asBigDecimal("NUNOTAORIG"),
	        						   new BigDecimal(0),
	        						   variosPedidosVO.asBigDecimal("NUNOTA"),
	        						   new BigDecimal(0) };
	    	finderImnOrigem.setFinderArguments(paramsImnNota);
	    	Collection<?> outrosImpostosNota = dwfEntityFacade.findByDynamicFinderAsVO(finderImnOrigem);

	    	Iterator<?> iteratorOutrosImp = outrosImpostosNota.iterator();
	        while (iteratorOutrosImp.hasNext()) {
	        	DynamicVO outrosImpOrigVO = (DynamicVO) iteratorOutrosImp.next();
	        	DynamicVO outrosImpDestVO = outrosImpOrigVO.buildClone();
	        	// SEQUENCIA is not set here, so it stays 0 from the source row and the copy
	        	// remains note-level.
	        	outrosImpDestVO.setPrimaryKey(null);
	        	outrosImpDestVO.clearReferences();
	        	outrosImpDestVO.setProperty("NUNOTA", variosPedidosVO.asBigDecimal("NUNOTA"));
	        	if (percDevolvido.doubleValue() > 0D) {
	        		outrosImpDestVO.setProperty("BASE", BigDecimalUtil.getRounded(outrosImpDestVO.asBigDecimalOrZero("BASE").multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
	        		outrosImpDestVO.setProperty("VALOR", BigDecimalUtil.getRounded(outrosImpDestVO.asBigDecimalOrZero("VALOR").multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
	        		outrosImpDestVO.setProperty("VLRINSSESPECIAL", BigDecimalUtil.getRounded(outrosImpDestVO.asBigDecimalOrZero("VLRINSSESPECIAL").multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
	        	}
	        	dwfEntityFacade.createEntity("ImpostoNota", (EntityVO) outrosImpDestVO);
	        }

	    	Object[] paramsImnItemNota = { variosPedidosVO.asBigDecimal("NUNOTAORIG"),
	        						   		   variosPedidosVO.asBigDecimal("SEQUENCIAORIG"),
	        						   		   variosPedidosVO.asBigDecimal("NUNOTA"),
	        						   		   variosPedidosVO.asBigDecimal("SEQUENCIA") };
	    	// The same finder is reused for item-level rows, so its arguments must be reset before
	    	// each query.
	    	finderImnOrigem.setFinderArguments(paramsImnItemNota);
	    	Collection<?> outrosImpostosItemNota = dwfEntityFacade.findByDynamicFinderAsVO(finderImnOrigem);

	    	Iterator<?> iteratorOutrosImpItems = outrosImpostosItemNota.iterator();
	        while (iteratorOutrosImpItems.hasNext()) {
	        	DynamicVO outrosImpOrigVO = (DynamicVO) iteratorOutrosImpItems.next();
	        	DynamicVO outrosImpDestVO = outrosImpOrigVO.buildClone();
	        	outrosImpDestVO.setPrimaryKey(null);
	        	outrosImpDestVO.clearReferences();
	        	outrosImpDestVO.setProperty("NUNOTA", variosPedidosVO.asBigDecimal("NUNOTA"));
	        	outrosImpDestVO.setProperty("SEQUENCIA", variosPedidosVO.asBigDecimal("SEQUENCIA"));
	        	if (percDevolvido.doubleValue() > 0D) {
	        		outrosImpDestVO.setProperty("BASE", BigDecimalUtil.getRounded(outrosImpDestVO.asBigDecimalOrZero("BASE").multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
	        		outrosImpDestVO.setProperty("VALOR", BigDecimalUtil.getRounded(outrosImpDestVO.asBigDecimalOrZero("VALOR").multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
	        		outrosImpDestVO.setProperty("VLRINSSESPECIAL", BigDecimalUtil.getRounded(outrosImpDestVO.asBigDecimalOrZero("VLRINSSESPECIAL").multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
	        	}
	        	dwfEntityFacade.createEntity("ImpostoNota", (EntityVO) outrosImpDestVO);
	        }
		}
	}
}
