/*
 * When com.exec.altera.servico is on, restricts what the logged user may change on an item of a
 * sales note. beforeUpdate loads the header to confirm a sale, then finds the seller linked to the
 * user through TSIUSU and TGFVEN, and lets sellers of type G through. Anyone else is always
 * refused a change of executor, and refused changes to product, quantity, volume, local or control
 * unless their seller code equals the item's executor. Sellers of type E are also barred from
 * changing unit price or discount.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class AlteracaoExecutanteItem extends RegraAdapter {

	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		
		boolean booSoExecAlt  = (Boolean) MGECoreParameter.getParameter("com.exec.altera.servico");
		if( !booSoExecAlt )
			return;

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO iteVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();
		DynamicVO oldVO = (DynamicVO) ctx.getPrePersistEntityState().getOldVO();
		
		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] {  iteVO.getProperty("NUNOTA") } );
		
		if (!ComercialUtils.ehVenda(cabVO.asString("TIPMOV"))) {
			return;
		}
		
		// User 0 editing an item whose CODEXEC is 0 skips every check below.
		if( AuthenticationInfo.getCurrent().getUserID().intValue() == 0 && iteVO.asInt( "CODEXEC" ) == 0 )
			return;

		StringBuffer query = new StringBuffer();
		query.append( "SELECT " );
		query.append( "  VEN.CODVEND, VEN.TIPVEND " );
		query.append( "FROM " );
		query.append( "  TSIUSU USU, TGFVEN VEN " );
		query.append( "WHERE " );
		query.append( "  USU.CODUSU = ? AND " );
		query.append( "  VEN.CODFUNC = USU.CODFUNC AND " );
		query.append( "  VEN.CODEMP = USU.CODEMP " );

		BigDecimal codVend = null;
		String tipVend = null;
		JdbcWrapper jdbcWrapper = null;

		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			NativeSql queAltServ = new NativeSql( jdbcWrapper );
			// The user id bound here comes from the rule bus's auth info, while the bypass above
			// reads AuthenticationInfo.getCurrent().
			queAltServ.addParameter( ctx.getBarramentoRegra().getAuthInfo().getUserID() );
			
			ResultSet rset = queAltServ.executeQuery( query );
			// Only the first row is used; with no row both values stay null, so the user is
			// neither G nor E and passes only if none of the key fields changed.
			if( rset.next() ) {
				codVend = rset.getBigDecimal( 1 );
				tipVend = rset.getString( 2 );
			}
		} finally {
			// The session is closed in finally so a failing query does not leave it open.
			if( jdbcWrapper != null )
				jdbcWrapper.closeSession();
		}
				
		if( "G".equals( tipVend ) )
			return;
			
		if( oldVO.asInt( "CODEXEC" ) != iteVO.asInt( "CODEXEC" ) )
			throw ( IllegalStateException ) SKError.registry( TSLevel.ERROR, "CORE_E02062", new IllegalStateException( "Executante não pode ser alterado." ) );

		// Quantities are compared after rounding to 3 decimals, so 2.0004 and 2.0001 count as
		// equal; a null or blank CONTROLE on both sides also counts as equal.
		if( ( BigDecimalUtil.getRoundedDouble( oldVO.asDouble( "QTDNEG" ), 3 ) == BigDecimalUtil.getRoundedDouble( iteVO.asDouble( "QTDNEG" ), 3 ) && 
			oldVO.asLong( "CODPROD" ) == iteVO.asLong( "CODPROD" ) && 
			oldVO.asInt( "CODLOCALORIG" ) == iteVO.asInt( "CODLOCALORIG" ) && 
			getControle( oldVO.asString( "CONTROLE" ) ).equals( getControle( iteVO.asString( "CONTROLE" ) ) ) && 
			oldVO.asString( "CODVOL" ).equals( iteVO.asString( "CODVOL" ) ) &&
			oldVO.asInt( "CODEXEC" ) == iteVO.asInt( "CODEXEC" ) ) ||
			( codVend != null && codVend.intValue() == iteVO.asInt( "CODEXEC" ) ) ) {

			// Only seller type E is rejected here; other types may still change price and
			// discount.
			if( oldVO.asDouble( "VLRUNIT" ) != iteVO.asDouble( "VLRUNIT" ) || oldVO.asDouble( "VLRDESC" ) != iteVO.asDouble( "VLRDESC" ) )
				if ("E".equals(tipVend)) {
					throw ( IllegalStateException ) SKError.registry( TSLevel.ERROR, "CORE_E02064", new IllegalStateException( "Usuário logado (EXECUTANTE) não pode alterar o valor unitário ou o valor do desconto." ) );
				}
		}
		else 
			throw ( IllegalStateException ) SKError.registry( TSLevel.ERROR, "CORE_E02063", new IllegalStateException( "Usuário logado não pode alterar:\nExecutante, Produto, Quantidade, Volume, Local e Controle." ) );
	}

	/**
	 * Maps null and empty to a single space, so two missing controls compare equal and equals is
	 * never called on null.
	 */
	private String getControle( String controle ) {
		if( StringUtils.getEmptyAsNull( controle ) == null )
			return " ";
		return controle;
	}

}
