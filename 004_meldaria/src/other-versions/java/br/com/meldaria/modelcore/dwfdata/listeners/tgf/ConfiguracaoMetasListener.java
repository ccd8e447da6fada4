/*
 * Enforces the rules of a goal configuration keyed by CODMETA across insert, update and delete.
 * Insert and update both end in validaConfigEstrutura, which checks how the significant fields
 * combine with TIPMETA, TIPODATA, TIPOMSG, TIPVLR and PERIODO, and writes DATA and INCCOMP into
 * the record being saved. Update also blocks structural edits on active, approved or already
 * filled goals. When the set of enabled fields changes, it clears planning rows through native
 * SQL, or, if rows exist and a session flag is unset, raises a client event and cancels. Delete
 * refuses approved goals and removes the dependent rows first.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.cfg.metas.util.ConfiguracaoMetasUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.BusinessException;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;

public class ConfiguracaoMetasListener extends PersistenceEventAdapter
{
	/**
	 * Runs after the update is saved. When the saved configuration does not count as
	 * single-interval, its limitation log rows and then its limitation rows for the same CODMETA
	 * are removed.
	 */
	@Override
	public void afterUpdate( PersistenceEvent event ) throws Exception
	{
		DynamicVO configMetaVO = ( DynamicVO ) event.getVo();
		if ( !ConfiguracaoMetasUtils.ehIntervaloUnico( configMetaVO ) )
		{
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			dwfFacade.removeByCriteria( new FinderWrapper( "LogLimitacoesIntervaloUnico" , "this.CODMETA = ?" , new Object[]
			{ configMetaVO.asBigDecimal( "CODMETA" ) } ) );
			dwfFacade.removeByCriteria( new FinderWrapper( "LimitacoesIntervaloUnico" , "this.CODMETA = ?" , new Object[]
			{ configMetaVO.asBigDecimal( "CODMETA" ) } ) );
		}
	}

	/**
	 * An approved goal, one with DTAPROV set, cannot be deleted. Otherwise messages, substitute
	 * fields, goal types, the limitation log and limitations tied to CODMETA are removed before
	 * the configuration row itself.
	 */
	public void beforeDelete( PersistenceEvent event ) throws Exception
	{
		DynamicVO configMetaVO = ( DynamicVO ) event.getVo();
		if ( configMetaVO.asTimestamp( "DTAPROV" ) != null )
		{
			throw ( Exception ) SKError.registry( TSLevel.ERROR , "CORE_E02907" , new Exception( I18nServerSideBundle.getString( "metaNaoExcluida" , ConfiguracaoMetasListener.class ) + "." ) );
		}

		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		dwfFacade.removeByCriteria( new FinderWrapper( "Mensagem" , "this.CODMETA = ?" , new Object[]
		{ configMetaVO.asBigDecimal( "CODMETA" ) } ) );
		dwfFacade.removeByCriteria( new FinderWrapper( "CampoSubstituto" , "this.CODMETA = ?" , new Object[]
		{ configMetaVO.asBigDecimal( "CODMETA" ) } ) );
		dwfFacade.removeByCriteria( new FinderWrapper( "TipoMeta" , "this.CODMETA = ?" , new Object[]
		{ configMetaVO.asBigDecimal( "CODMETA" ) } ) );
		dwfFacade.removeByCriteria( new FinderWrapper( "LogLimitacoesIntervaloUnico" , "this.CODMETA = ?" , new Object[]
		{ configMetaVO.asBigDecimal( "CODMETA" ) } ) );
		dwfFacade.removeByCriteria( new FinderWrapper( "LimitacoesIntervaloUnico" , "this.CODMETA = ?" , new Object[]
		{ configMetaVO.asBigDecimal( "CODMETA" ) } ) );
	}

	@Override
	public void beforeInsert( PersistenceEvent event ) throws Exception
	{
		DynamicVO configMetaVO = ( DynamicVO ) event.getVo();
		// A single-interval configuration cannot be created already active, so it must be inserted
		// with ATIVO off. Every other case goes on to the structural checks.
		if ( ConfiguracaoMetasUtils.ehIntervaloUnico( configMetaVO ) && configMetaVO.asBoolean( "ATIVO" ) )
		{
			throw ( BusinessException ) SKError.registry( TSLevel.ERROR , "CORE_E02908" , new BusinessException( I18nServerSideBundle.getString( "msgPeriodoMeta" , ConfiguracaoMetasListener.class ) + "." ) );
		}

		validaConfigEstrutura( configMetaVO );
	}

	@Override
	public void beforeUpdate( PersistenceEvent event ) throws Exception
	{
		DynamicVO configMetaVO = ( DynamicVO ) event.getVo();
		DynamicVO configMetaVOOld = ( DynamicVO ) event.getOldVO();
		// Runs before every later check, so an exception here stops the update before them.
		ConfiguracaoMetasUtils.validaMetaSimplicada( configMetaVO );

		ModifingFields modFields = event.getModifingFields();

		boolean isModifing = Boolean.FALSE;

		// Each available field counts as enabled when its integer value is above zero, so only a
		// switch across zero is a change. For example, 0 to 2 sets the flag but 1 to 3 does not;
		// the loop stops at the first switch.
		for ( String c : ConfiguracaoMetasUtils.camposDisponiveis )
		{
			boolean oldValue = configMetaVOOld.asInt( c ) > 0 ? true : false;
			boolean newValue = configMetaVO.asInt( c ) > 0 ? true : false;

			if ( oldValue != newValue )
			{
				isModifing = Boolean.TRUE;
				break;
			}
		}

		// Structural edits, meaning an enabled-field switch or a change to any listed column, are
		// refused for active goals whose old PERIODO was 10, for approved goals, and for goals
		// that already have MetaAtual rows.
		if ( isModifing
				|| modFields.isModifingAny( "PERCAVISO,VALORBRUTO,TIPOMSG,PERIODO,TIPODATA,TIPQTD,TIPVLR" ) )
		{
			// compareTo ignores scale, so an old PERIODO of 10.00 also matches TEN here.
			if ( configMetaVO.asBoolean( "ATIVO" ) && BigDecimal.TEN.compareTo( ( BigDecimal ) modFields.getOldValue( "PERIODO" ) ) == 0 )
				throw ( Exception ) SKError.registry( TSLevel.ERROR , "CORE_E02909" , new Exception( I18nServerSideBundle.getString( "msgPropAtivaIntervalo" , ConfiguracaoMetasListener.class ) + "." ) );
			if ( configMetaVO.asTimestamp( "DTAPROV" ) != null )
				throw ( Exception ) SKError.registry( TSLevel.ERROR , "CORE_E02910" , new Exception( I18nServerSideBundle.getString( "msgPropMetaAprovada" , ConfiguracaoMetasListener.class ) + "." ) );
			if ( !configMetaVO.asCollection( "MetaAtual" ).isEmpty() )
				throw ( Exception ) SKError.registry( TSLevel.ERROR , "CORE_E02911" , new Exception( I18nServerSideBundle.getString( "msgPropMetaCadastrada" , ConfiguracaoMetasListener.class ) + "." ) );

		}

		// Limitations are checked against the configuration only when the related
		// LimitacoesIntervaloUnico record exists.
		DynamicVO limitacoesIntervaloUnicoVO = configMetaVO.asDymamicVO( "LimitacoesIntervaloUnico" );
		if ( limitacoesIntervaloUnicoVO != null )
		{
			ConfiguracaoMetasUtils.ValidarLimitacoes( configMetaVO , limitacoesIntervaloUnicoVO );
		}

		validaConfigEstrutura( configMetaVO );

		// Planning data is checked only after an enabled-field switch, not when the change is
		// limited to the listed columns.
		if ( isModifing )
		{
			validaInicioPlanejamento( configMetaVO );
		}
	}

	/**
	 * Checks three tables for rows tied to this goal through one JDBC session. Each result set is
	 * read once with next and closed at once, so only whether rows exist is kept.
	 */
	private void validaInicioPlanejamento( DynamicVO configMetaVO ) throws Exception
	{
		JdbcWrapper jdbc = null;
		NativeSql queryTGFPMO = null;
		NativeSql queryTGMSLO = null;
		NativeSql queryTGMFCT = null;

		try
		{
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			BigDecimal codMeta = configMetaVO.asBigDecimal( "CODMETA" );

			queryTGFPMO = new NativeSql( jdbc );
			// Matches keys that start with the planning prefix followed by the goal code between
			// hashes. For CODMETA 12 the pattern ends in #12#%, which skips keys for 123.
			ResultSet rsTGFPMO = queryTGFPMO.executeQuery( "SELECT CHAVE FROM TGFPMO WHERE CHAVE LIKE 'br.com.meldaria.com.cfg.planejamentoOrcamentario#" + codMeta + "#%'" );
			boolean isTGFPMO = rsTGFPMO.next();
			rsTGFPMO.close();

			queryTGMSLO = new NativeSql( jdbc );
			ResultSet rsTGMSLO = queryTGMSLO.executeQuery( "SELECT 1 FROM TGMSLO WHERE STATUS = 'P' AND CODMETA = " + codMeta );
			boolean isTGMSLO = rsTGMSLO.next();
			rsTGMSLO.close();

			queryTGMFCT = new NativeSql( jdbc );
			ResultSet rsTGMFCT = queryTGMFCT.executeQuery( "SELECT 1 FROM TGMFCT WHERE CODMETA = " + codMeta );
			boolean isTGMFCT = rsTGMFCT.next();
			rsTGMFCT.close();

			// If any table has rows and the session flag is not set, the client gets an event and
			// the service is cancelled with nothing deleted. Otherwise only the tables found to
			// have rows are cleared.
			if ( ( isTGFPMO || isTGMSLO || isTGMFCT ) && !JapeSession.getPropertyAsBoolean( "br.com.meldaria.mge.configuracao.metas" , false ) )
			{
				ServiceContext.getCurrent().addClientEvent( "br.com.meldaria.mge.configuracao.metas.orcamentos" , null );
				throw ( ServiceCanceledException ) SKError.registry( TSLevel.ERROR , "CORE_E02912" , new ServiceCanceledException() );
			}
			else
			{
				if ( isTGFPMO )
				{
					// The same NativeSql object is reused for the delete, so its buffer is reset
					// first.
					queryTGFPMO.resetSqlBuf();
					queryTGFPMO.executeUpdate( " DELETE TGFPMO WHERE CHAVE LIKE 'br.com.meldaria.com.cfg.planejamentoOrcamentario#" + codMeta + "#%'" );
				}

				if ( isTGMSLO )
				{
					queryTGMSLO.resetSqlBuf();
					queryTGMSLO.executeUpdate( " DELETE TGMSLO WHERE STATUS = 'P' AND CODMETA = " + codMeta );
				}

				if ( isTGMFCT )
				{
					queryTGMFCT.resetSqlBuf();
					queryTGMFCT.executeUpdate( " DELETE TGMFCT WHERE CODMETA = " + codMeta );
				}
			}
		}
		finally
		{
			NativeSql.releaseResources( queryTGFPMO );
			NativeSql.releaseResources( queryTGMSLO );
			NativeSql.releaseResources( queryTGMFCT );
			JdbcWrapper.closeSession( jdbc );
		}
	}

	/**
	 * Validates the field selection and type flags of the configuration, throwing a registered
	 * error at the first broken rule. It sets DATA, and possibly INCCOMP, on the same record
	 * before any later check can fail.
	 */
	@SuppressWarnings ( "deprecation" )
	private void validaConfigEstrutura( DynamicVO configMetaVO ) throws Exception
	{
		Collection<String> camposSignificativos = ConfiguracaoMetasUtils.getListaCamposSignificativos( configMetaVO );

		// Having no significant field is an error. Otherwise DATA takes their count, so three
		// fields give DATA 3.
		if ( camposSignificativos.size() == 0 )
		{
			throw ( BusinessException ) SKError.registry( TSLevel.ERROR , "CORE_E02913" , new BusinessException( I18nServerSideBundle.getString( "msgNaoCamposLista" , ConfiguracaoMetasListener.class ) + "." ) );
		}
		else
			configMetaVO.setProperty( "DATA" , new BigDecimal( camposSignificativos.size() ) );

		// TIPVLR L or M forces INCCOMP to N. For example, "M" is found at index 2, while "V" gives
		// -1 and leaves INCCOMP as it is.
		if ( "L-M".indexOf( configMetaVO.asString( "TIPVLR" ) ) > -1 )
		{
			configMetaVO.setProperty( "INCCOMP" , "N" );
		}

		// A DTINICORC of -1 is refused; a null value reads as zero and passes.
		if ( configMetaVO.asBigDecimalOrZero( "DTINICORC" ).intValue() == -1 )
			throw ( Exception ) SKError.registry( TSLevel.ERROR , "CORE_E05883" , new Exception( I18nServerSideBundle.getString( "msgCampoDtInicioVazio" , ConfiguracaoMetasListener.class ) + "." ) );

		if ( ConfiguracaoMetasUtils.ehIntervaloUnico( configMetaVO ) )
		{
			if ( "S".equals( configMetaVO.asString( "TIPOMSG" ) ) )
			{
				throw ( BusinessException ) SKError.registry( TSLevel.ERROR , "CORE_E02914" , new BusinessException( I18nServerSideBundle.getString( "msgPeriodoIntervUnicNaExige" , ConfiguracaoMetasListener.class ) + "." ) );
			}

			if ( "F".equals( configMetaVO.asString( "TIPMETA" ) ) )
			{
				// Financial single-interval goals accept only TIPODATA N, E or L, found by a
				// substring search in "N-E-L".
				if ( "N-E-L".indexOf( configMetaVO.asString( "TIPODATA" ) ) < 0 )
				{
					throw ( BusinessException ) SKError.registry( TSLevel.ERROR , "CORE_E02916" , new BusinessException( I18nServerSideBundle.getString( "msgTipDtSoPodeNegocMovim" , ConfiguracaoMetasListener.class ) + "." ) );
				}

				for ( String campo : camposSignificativos )
				{
					// Substring search in "DATA-NATUREZA": DATA and NATUREZA pass, while GRUPONAT
					// or PRODUTO fail.
					if ( "DATA-NATUREZA".indexOf( campo ) < 0 )
					{
						throw ( BusinessException ) SKError.registry( TSLevel.ERROR , "CORE_E02917" , new BusinessException( I18nServerSideBundle.getString( "msgTipFinInterUniNatureza" , ConfiguracaoMetasListener.class ) + "." ) );
					}
				}
			}
			else if ( "C".equals( configMetaVO.asString( "TIPMETA" ) ) )
			{
				for ( String campo : camposSignificativos )
				{
					// Commercial single-interval goals may use only DATA, PRODUTO, MARCA, NATUREZA
					// and GRUPO, again checked by substring search.
					if ( "DATA-PRODUTO-MARCA-NATUREZA-GRUPO".indexOf( campo ) < 0 )
					{
						throw ( BusinessException ) SKError.registry( TSLevel.ERROR , "CORE_E02915" , new BusinessException( I18nServerSideBundle.getString( "msgTipComercialPodecampos" , ConfiguracaoMetasListener.class ) + "." ) );
					}
				}
			}
		}

		// TIPODATA E is allowed only when the delivery-date budget parameter is on.
		if ( !MGECoreParameter.getParameterAsBoolean( "mge.utiliza.orcamento.dt.entrega.saida" ) && "E".equals( configMetaVO.asString( "TIPODATA" ) ) )
		{
			throw ( Exception ) SKError.registry( TSLevel.ERROR , "CORE_E02918" , new Exception( I18nServerSideBundle.getString( "msgTituloParam" , ConfiguracaoMetasListener.class ) + "." ) );
		}

		// Commercial goals cannot be investments and take only TIPODATA N, E or L.
		if ( "C".equals( configMetaVO.asString( "TIPMETA" ) ) )
		{
			if ( configMetaVO.asBoolean( "INVESTIMENTO" ) )
			{
				throw ( BusinessException ) SKError.registry( TSLevel.ERROR , "CORE_E02919" , new BusinessException( I18nServerSideBundle.getString( "msgInvestiMeta" , ConfiguracaoMetasListener.class ) + "." ) );
			}

			if ( "N-E-L".indexOf( configMetaVO.asString( "TIPODATA" ) ) < 0 )
			{
				throw ( BusinessException ) SKError.registry( TSLevel.ERROR , "CORE_E02920" , new BusinessException( I18nServerSideBundle.getString( "msgTipoDtInvaMeta" , ConfiguracaoMetasListener.class ) + "." ) );
			}
		}

		if ( camposSignificativos.contains( "NATUREZA" ) && camposSignificativos.contains( "GRUPONAT" ) )
		{
			throw ( BusinessException ) SKError.registry( TSLevel.ERROR , "CORE_E02921" , new BusinessException( I18nServerSideBundle.getString( "msgMetaNatureGrupo" , ConfiguracaoMetasListener.class ) + "." ) );
		}

		// count is never reset, so it keeps growing through the next three checks. VENDITEM with
		// EXECUTANTE gives 2 and fails here, as does either one alongside VENDEDOR.
		int count = 0;

		if ( camposSignificativos.contains( "VENDITEM" ) )
			count++;
		if ( camposSignificativos.contains( "EXECUTANTE" ) )
			count++;
		if ( ( count == 1 && camposSignificativos.contains( "VENDEDOR" ) ) || count > 1 )
		{
			throw ( BusinessException ) SKError.registry( TSLevel.ERROR , "CORE_E02922" , new BusinessException( I18nServerSideBundle.getString( "msgMetaVendItemExecutante" , ConfiguracaoMetasListener.class ) + "." ) );
		}

		if ( camposSignificativos.contains( "CONTROLE" ) )
			count++;
		if ( camposSignificativos.contains( "LOCAL" ) )
			count++;
		// Here count covers VENDITEM, EXECUTANTE, CONTROLE and LOCAL, and a single-interval goal
		// refuses any of them; with only LOCAL, count is 1 and the check fails.
		if ( count > 0 && ConfiguracaoMetasUtils.ehIntervaloUnico( configMetaVO ) )
		{
			throw ( BusinessException ) SKError.registry( TSLevel.ERROR , "CORE_E02923" , new BusinessException( I18nServerSideBundle.getString( "msgIntervaloNaoUsa" , ConfiguracaoMetasListener.class ) + "." ) );
		}

		if ( camposSignificativos.contains( "PRODUTO" ) )
			count++;
		if ( camposSignificativos.contains( "MARCA" ) )
			count++;
		if ( camposSignificativos.contains( "GRUPO" ) )
			count++;

		// True when any of the seven counted fields is chosen; for example, PRODUTO alone gives
		// count 1. Such goals must be commercial.
		boolean escolheuTGFITE = ( count > 0 );
		if ( escolheuTGFITE && !"C".equals( configMetaVO.asString( "TIPMETA" ) ) )
		{
			throw ( BusinessException ) SKError.registry( TSLevel.ERROR , "CORE_E02924" , new BusinessException( I18nServerSideBundle.getString( "msgCamposUsadosCom" , ConfiguracaoMetasListener.class ) + "." ) );
		}

		// Unless TIPOMSG is I, the counted fields need PERIODO 10, and TIPODATA B and any TIPVLR
		// other than V are refused. equals is scale-sensitive, so 10.0 does not match TEN.
		if ( !"I".equals( configMetaVO.asString( "TIPOMSG" ) ) )
		{
			if ( escolheuTGFITE && !BigDecimal.TEN.equals( configMetaVO.asBigDecimal( "PERIODO" ) ) )
			{
				throw ( BusinessException ) SKError.registry( TSLevel.ERROR , "CORE_E02926" , new BusinessException( I18nServerSideBundle.getString( "msgCampoUsadoTipoNaoAvisa" , ConfiguracaoMetasListener.class ) + "." ) );
			}

			if ( "B".equals( configMetaVO.asString( "TIPODATA" ) ) )
			{
				throw ( BusinessException ) SKError.registry( TSLevel.ERROR , "CORE_E02927" , new BusinessException( I18nServerSideBundle.getString( "msgdataBaixaComTipoNaoAvisa" , ConfiguracaoMetasListener.class ) + "." ) );
			}

			if ( !"V".equals( configMetaVO.asString( "TIPVLR" ) ) )
			{
				throw ( BusinessException ) SKError.registry( TSLevel.ERROR , "CORE_E02928" , new BusinessException( I18nServerSideBundle.getString( "msgPodeValorVenda" , ConfiguracaoMetasListener.class ) + "." ) );
			}
		}

		// VALORBRUTO is allowed only with TIPVLR V.
		if ( configMetaVO.asBoolean( "VALORBRUTO" ) && !"V".equals( configMetaVO.asString( "TIPVLR" ) ) )
		{
			throw ( BusinessException ) SKError.registry( TSLevel.ERROR , "CORE_E02929" , new BusinessException( I18nServerSideBundle.getString( "msgVlBrutoValorVenda" , ConfiguracaoMetasListener.class ) + "." ) );
		}

		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		// dialect 0 is Oracle
		boolean isOracle = dwfFacade.getJdbcWrapper().getDialect() == 0;

		// Outside the Oracle dialect, VALORBRUTO also requires a commercial goal.
		if ( !isOracle && configMetaVO.asBoolean( "VALORBRUTO" ) && !"C".equals( configMetaVO.asString( "TIPMETA" ) ) )
		{
			throw ( BusinessException ) SKError.registry( TSLevel.ERROR , "CORE_E02930" , new BusinessException( I18nServerSideBundle.getString( "msgVlBrutoComercial" , ConfiguracaoMetasListener.class ) + "." ) );
		}
	}
}
