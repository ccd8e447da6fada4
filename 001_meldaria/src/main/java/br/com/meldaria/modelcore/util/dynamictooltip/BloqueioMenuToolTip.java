/*
 * Builds an HTML tooltip that explains why a screen is blocked. It first reads the resourceID
 * parameter stored in TRDPCO for the given control number, then loads the BloqueioControle entity
 * with that ID, and finally formats its reason, user and inclusion time. It returns null when
 * either lookup finds nothing.
 */
package br.com.meldaria.modelcore.util.dynamictooltip;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.ToolTipProcessor;

import com.meldaria.util.TimeUtils;

import java.sql.ResultSet;

import javax.ejb.FinderException;

/** 
 * Formatação da mensagem de erro de bloqueio de acesso ao menu.
 */
public class BloqueioMenuToolTip implements ToolTipProcessor
{
	/**
	 * The pk is bound as the NUCONTROLE parameter. The JDBC session is closed before the entity
	 * lookup, so the second step does not depend on it.
	 */
	public String getToolTip( String pk ) throws Exception
	{
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();

		String resourceID = null;
		try
		{
			NativeSql sql = new NativeSql( jdbc );
			sql.appendSql( " SELECT " );
			sql.appendSql( " PCO.VALOR " );
			sql.appendSql( " FROM TRDPCO PCO " );
			sql.appendSql( " WHERE PCO.NOME = 'resourceID' " );
			sql.appendSql( " AND NUCONTROLE = :NUCONTROLE " );
			sql.setNamedParameter( "NUCONTROLE", pk );

			ResultSet rset = sql.executeQuery();
			// Only the first row is read. An empty result ends the method with no tooltip.
			if ( !rset.next() )
			{
				return null;
			}

			resourceID = rset.getString( 1 );
		}
		finally
		{
			// Runs on the early null return as well, so the session is released on every path out
			// of the query.
			JdbcWrapper.closeSession( jdbc );
		}

		DynamicVO vo = null;
		try
		{
			vo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO( "BloqueioControle", new Object[] { resourceID } );
		}
		catch (FinderException e)
		{
			return null;
		}

		StringBuffer buffer = new StringBuffer();
		buffer.append( String.format( "<font color=\"#000099\" size=\"12\"><b>%s</b></font><br/>", "Tela indisponível" ) );
		buffer.append( String.format( "<br/><b><u>Motivo:</u></b> %s<br/>", getStrValue( vo.asString( "MOTIVO" ) ) ) );
		buffer.append( String.format( "<br/><b><u>Usuário:</u></b> %s<br/>", vo.asBigDecimal( "CODUSU" ) + " - " + getStrValue( vo.asDymamicVO( "Usuario" ).asString( "NOMEUSU" ) ) ) );
		buffer.append( String.format( "<br/><b><u>Data:</u></b> %s<br/>", TimeUtils.buildPrintableTimestamp( vo.asTimestamp( "DHINC" ).getTime(), "dd/MM/yyyy HH:mm:SS" ) ) );
		return buffer.toString();
	}

	private String getStrValue( String v )
	{
		if ( v == null )
		{
			return null;
		}
		// The & is replaced first so the entities added by the later replacements are not escaped
		// a second time; for example, "a<b" becomes "a&lt;b" and not "a&amp;lt;b".
		return v.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ).replace( "\"", "&quot;" );
	}
}
