/*
 * Resolves the stock-control settings of a product for a company by reading the Produto entity and
 * letting a matching EmpresaProdutoImpostos record override it field by field. The result is a
 * ControleEstoqueInfo holder that is cached as a JapeSession property, so repeated calls for the
 * same pair in one session read the database only once. Without a current session nothing is
 * cached, and every call queries both entities.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;

import javax.ejb.FinderException;

public class ControleEstoqueHelper {
	
	public static ControleEstoqueInfo getControleInfo( BigDecimal codEmp,  BigDecimal codProd ) throws Exception {
		// The key is built before codEmp goes through getValueOrZero, so it carries the company
		// value as passed in rather than the normalized one.
		String cacheKey = new StringBuilder( String.valueOf( ControleEstoqueHelper.class.getName() ) ).append( ":controleEstoque_produto_cachekey" ).append( "_" ).append( codEmp ).append( "_" ).append( codProd ).toString();
		
		codEmp = BigDecimalUtil.getValueOrZero( codEmp );
		
		ControleEstoqueInfo ci = null;
		// A cached instance is shared by every caller in the session, so changing its public
		// fields changes what later calls return.
		if ( JapeSession.hasCurrentSession() ) ci = (ControleEstoqueInfo)JapeSession.getProperty( cacheKey );
		
		if ( ci == null ) {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			
			DynamicVO pemVO = null;
			// A missing company record is not an error: the FinderException is swallowed, pemVO
			// stays null, and the product values stay in force.
			try {
				pemVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO( "EmpresaProdutoImpostos", new Object[] { codEmp, codProd } );
			}
			catch ( FinderException e ) {
			}
			
			DynamicVO prodVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO( "Produto", new Object[] { codProd } );
			
			
			ci = new ControleEstoqueInfo();
			
			ci.configPorEmpresa = "N";
			
			ci.tipContEst = prodVO.asString( "TIPCONTEST" );
			ci.lisContEst = prodVO.asString( "LISCONTEST" );
			ci.titContEst = prodVO.asString( "TITCONTEST" );
			ci.usaDataFab = prodVO.asBoolean( "USALOTEDTFAB" );
			ci.usaDataVal = prodVO.asBoolean( "USALOTEDTVAL" );
			ci.localizacao = prodVO.asString( "LOCALIZACAO" );
			ci.estMax = prodVO.asBigDecimal( "ESTMAX" );
			ci.estMin = prodVO.asBigDecimal( "ESTMIN" );
			
			// The company record takes over only when its own TIPCONTEST is filled. Each field
			// then keeps the product value wherever the company column is null.
			if ( pemVO != null && pemVO.asString( "TIPCONTEST" ) != null ) {
				ci.configPorEmpresa = "S";
				
				ci.tipContEst = (String)nullValue( pemVO.asString( "TIPCONTEST" ), ci.tipContEst );
				
				// The list and title settings are not read from the company record; they are
				// blanked instead of being inherited from the product.
				ci.lisContEst = "";
				ci.titContEst = "";
				
				// Booleans are rebuilt from S/N text. With the product flag true and the company
				// column null, nullValue yields "S" and the flag stays true; a company value of
				// "N" turns it false.
				ci.usaDataFab = "S".equals( nullValue( pemVO.asString( "USALOTEDTFAB" ), ci.usaDataFab ? "S" : "N" ) );
				ci.usaDataVal = "S".equals( nullValue( pemVO.asString( "USALOTEDTVAL" ), ci.usaDataVal ? "S" : "N" ) );
				ci.localizacao = (String)nullValue( pemVO.asString( "LOCALIZACAO" ), ci.localizacao );
				ci.estMax = (BigDecimal)nullValue( pemVO.asBigDecimal( "ESTMAX" ), ci.estMax );
				ci.estMin = (BigDecimal)nullValue( pemVO.asBigDecimal( "ESTMIN" ), ci.estMin );
			}
			
			if ( JapeSession.hasCurrentSession() ) JapeSession.putProperty( cacheKey, ci );
		}
		
		return ci;
	}
	
	private static  Object nullValue(  Object o,  Object def ) {
		return o != null ? o : def;
	}
	
	public static class ControleEstoqueInfo {
		public String configPorEmpresa;
		public String tipContEst;
		public String titContEst;
		public String lisContEst;
		public String localizacao;
		public boolean usaDataVal;
		public boolean usaDataFab;
		public BigDecimal estMax;
		public BigDecimal estMin;
	}
}
