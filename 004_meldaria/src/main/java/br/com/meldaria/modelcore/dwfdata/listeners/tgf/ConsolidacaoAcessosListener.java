/*
 * Before an access-control record is inserted, looks for an existing one with the same CODCONFIG,
 * CODUSU and CODGRUPO, with a null user or group read as zero. If one is found, the insert stops
 * with a registered error naming the user or group. A FinderException means there is no such row,
 * and the insert goes ahead.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import javax.ejb.FinderException;

public class ConsolidacaoAcessosListener extends PersistenceEventAdapter
{
	@Override
	public void beforeInsert( PersistenceEvent evt ) throws Exception
	{
		try
		{
			DynamicVO vo = ( DynamicVO ) evt.getVo();
			DynamicVO acessoVO = ( DynamicVO ) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO( "ConsolidacaoAcessos" , new Object[]
			{ vo.asBigDecimal( "CODCONFIG" ) , vo.asBigDecimalOrZero( "CODUSU" ) , vo.asBigDecimalOrZero( "CODGRUPO" ) } );

			StringBuffer msg = new StringBuffer( "Controle de acesso já existente para: " );

			// The group is named only when the user is null and the group is set; in every other
			// case, including both null, the user branch runs.
			if ( vo.asBigDecimal( "CODUSU" ) == null && vo.asBigDecimal( "CODGRUPO" ) != null )
			{
				msg.append( "Grupo: " ).append( vo.asBigDecimal( "CODGRUPO" ) ).append( " - " ).append( acessoVO.asString( "GrupoUsuario.NOMEGRUPO" ) );
			}
			else
			{
				msg.append( "Usuário: " ).append( vo.asBigDecimal( "CODUSU" ) ).append( " - " ).append( acessoVO.asString( "Usuario.NOMEUSU" ) );
			}

			// This exception is not a FinderException, so the catch below does not swallow it.
			throw ( Exception ) SKError.registry( TSLevel.ERROR , "CORE_E00864" , new Exception( msg.toString() ) );
		}

		catch ( FinderException e )
		{
			// no existing access control: insert may proceed
		}
	}
}
