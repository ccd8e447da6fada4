/*
 * Runs when a note header's CODEMP changes and brings dependent data into line before the update
 * is saved. It resets ISS withholding and may clear ISS fields on items, updates CFO and ICMS
 * through one ImpostosHelpper loaded with the header, copies series and model from the company for
 * sales, resets unit prices under TOP pricing, and reprices items when table type, FOB discount or
 * dynamic pricing requires it. It then validates stock, recalculates the flexible discount, calls
 * LiberacaoHelper.verificarLiberacaoEvento44 and finally refreshes the pre-persist new value
 * object.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.CalculoPrecoDinamico;
import br.com.meldaria.modelcore.comercial.CentralCabecalhoNota;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.EstoqueHelpper;
import br.com.meldaria.modelcore.comercial.PrecificadorTopHelper;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.eventos.liberacao.LiberacaoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.util.Collection;

@SuppressWarnings("rawtypes")
public class AlteracaoEmpresa extends RegraAdapter
{
	public AlteracaoEmpresa() {
	}

	@Override
	public void beforeUpdate( ContextoRegra ctx ) throws Exception
	{
		ModifingFields mf = ctx.getPrePersistEntityState().getModifingFields();
		if( mf.containsKey( "CODEMP" ) )
		{
			DynamicVO cabVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();
			DynamicVO parceiroVO = cabVO.asDymamicVO( "Parceiro" );
			DynamicVO empresaVO = cabVO.asDymamicVO( "Empresa" );
			DynamicVO oldCabVO = (DynamicVO) ctx.getPrePersistEntityState().getOldVO();
			BigDecimal nuNota = cabVO.asBigDecimal( "NUNOTA" );
			// This is a substring test on the movement type: "V" is found in "P-V-D" at index 2,
			// so it counts as a sale, and "C" in "O-C-E" counts as a purchase.
			boolean ehVenda = "P-V-D".indexOf( cabVO.asString( "TIPMOV" ) ) > -1;
			boolean ehCompra = "O-C-E".indexOf( cabVO.asString( "TIPMOV" ) ) > -1;

			// The withholding steps run only when the partner is not changing as well, and are
			// skipped while a note is being duplicated, which is marked by the
			// Cabecalho.nunota.duplicando session property.
			if( !mf.containsKey( "CODPARC" ) )
			{
				boolean ehDuplicacaoNota = JapeSession.getProperty( "Cabecalho.nunota.duplicando" ) != null;
				if( !ehDuplicacaoNota )
				{
					cabVO.setProperty( "ISSRETIDO", ImpostosHelpper.notaRetemIss( cabVO ) );
					
					// Item ISS is cleared only for purchases from a Simples supplier with a
					// positive ALIQISSRETSIMPLES that ImpostosHelpper reports as ISS-withheld for
					// the company.
					boolean recalcularIss = ehCompra && "S".equals( parceiroVO.asString( "SIMPLES" ) ) && "S".equals( parceiroVO.asString( "FORNECEDOR" ) ) && parceiroVO.asDouble( "ALIQISSRETSIMPLES" ) > 0 && ImpostosHelpper.ehIssRetido( parceiroVO, empresaVO.asBigDecimal( "CODEMP" ) );
					if( recalcularIss )
					{
						EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
						Collection<PersistentLocalEntity> itensNota = dwfEntityFacade.findByDynamicFinder( new FinderWrapper( "ItemNota", "this.NUNOTA = ?", new Object[] { nuNota } ) );
						for( PersistentLocalEntity itemNotaEntity : itensNota ) {
							DynamicVO itemNotaVO = (DynamicVO) itemNotaEntity.getValueObject();
							// Only items with USOPROD S lose BASEISS, VLRISS and ALIQISS, yet
							// every item is written back.
							if( "S".equals( itemNotaVO.asString( "USOPROD" ) ) )
							{
								itemNotaVO.setProperty( "BASEISS", null );
								itemNotaVO.setProperty( "VLRISS", null );
								itemNotaVO.setProperty( "ALIQISS", null );
							}
							itemNotaEntity.setValueObject( (EntityVO) itemNotaVO );
						}
					}
				}
			}
			
			ImpostosHelpper impostosHelper = new ImpostosHelpper();
			// The helper is loaded with the header here, and this same instance is reused for the
			// CFO update, the ICMS recalculation and the later calculaICMS.
			impostosHelper.carregarNota( cabVO );
			impostosHelper.atualizaCFO( cabVO.asBigDecimal( "NUNOTA" ) );
			if( "S".equals( cabVO.asString( "TIPFRETE" ) ) && "S".equals( parceiroVO.asString( "RETEMINSS" ) ) ) {
				impostosHelper.getVlrIRFFrete();
			}
			
			if( empresaVO != null && "V-D".indexOf( cabVO.asString( "TIPMOV" ) ) > -1  )
			{
				cabVO.setProperty( "SERIENFDES", empresaVO.asString( "SERIENFDES" ) );
			    cabVO.setProperty( "MODELONFDES", empresaVO.asString( "MODELONFDES" ) );
			}

			DynamicVO topVO = cabVO.asDymamicVO( "TipoOperacao" );
			
			if( MGECoreParameter.getParameterAsBoolean( "usa.precificacao.pela.top" ) )
			{
				DynamicVO oldTopVO = null;
				boolean usavaPPT = false;

				// Prices are reset if either the old or the new TOP has a price table, so leaving
				// a TOP that had one also triggers the reset; with no old header only the new TOP
				// is checked.
				if( oldCabVO != null )
				{
					oldTopVO  = oldCabVO.asDymamicVO( "TipoOperacao" );
					usavaPPT = oldTopVO != null && PrecificadorTopHelper.topTemTabelaDePreco( oldTopVO.asBigDecimal( "CODTIPOPER" ) );
				}
				
				if( usavaPPT || PrecificadorTopHelper.topTemTabelaDePreco( topVO.asBigDecimal( "CODTIPOPER" ) ) )
					ComercialUtils.renicializaVlrUnit(cabVO);
			}
			
			// Any CALCICMS other than B forces the recalculation, and recalculoICMS receives both
			// the new and the old header.
			if( !"B".equals( topVO.asString( "CALCICMS" ) ) )
				impostosHelper.setForcarRecalculo( true );
			impostosHelper.recalculoICMS( cabVO, oldCabVO );
			
			// A missing table-type parameter counts as 0.
			int tipTabPreco = BigDecimalUtil.getValueOrZero( (BigDecimal) MGECoreParameter.getParameter( "os.tipo.tabela.preco" ) ).intValue();
			boolean usaDescontoFOB = (Boolean) MGECoreParameter.getParameter( "com.usa.desconto.fob" );
			boolean usaPercDescontoRegFOB = (Boolean) MGECoreParameter.getParameter( "com.usa.perc.desconto.regiao.fob" );
			
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			
			// Items are repriced in any of three cases: table type 9 on a non-purchase, FOB
			// discount settings on a sale, or dynamic pricing on a sale. For example, a sale with
			// table type 0, both FOB flags off and dynamic pricing off skips this block. ICMS is
			// calculated again only after all items are stored.
			if( ( !ehCompra && tipTabPreco == 9 ) || ( ehVenda && ( usaDescontoFOB || usaPercDescontoRegFOB ) ) || ( ehVenda && CalculoPrecoDinamico.isCalcularPrecoDinamico(cabVO)))
			{
				Collection<PersistentLocalEntity> itensNota = dwfEntityFacade.findByDynamicFinder( new FinderWrapper( "ItemNota", "this.NUNOTA = ?", new Object[] { nuNota } ) );
				for( PersistentLocalEntity itemNotaEntity : itensNota ) {
					DynamicVO itemNotaVO = (DynamicVO) itemNotaEntity.getValueObject();
					CentralItemNota centralItemNota = new CentralItemNota();
					centralItemNota.inicializaNota( cabVO, itemNotaVO.asBigDecimal( "CODPROD" ) );
					// CODEMP is passed as the changed field, so each item recalculates for the
					// company change.
					centralItemNota.recalcularValores( "CODEMP", null, itemNotaVO, nuNota );
					itemNotaEntity.setValueObject( (EntityVO) itemNotaVO );
				}
				impostosHelper.calculaICMS( true );
			}
			
			validarEstoque(ctx);
			
			CentralCabecalhoNota centralCabecalhoNota = new CentralCabecalhoNota();
			centralCabecalhoNota.inicializaNota( cabVO );
			centralCabecalhoNota.calculaDescontoAcrescimoFlex( cabVO );
			
			LiberacaoHelper.verificarLiberacaoEvento44(cabVO);
			
			// Runs last, after every change above to the header and its items.
			ctx.getPrePersistEntityState().refreshNewVO( dwfEntityFacade );
			
		}
	}

	/**
	 * Derives the batch status from the TOP's STATUSBAIXAEST and runs the shared stock check for
	 * the whole note, together with the service-stock parameter.
	 */
	private void validarEstoque(ContextoRegra ctx) throws Exception {
		DynamicVO cabVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();
		DynamicVO topVO = cabVO.asDymamicVO( "TipoOperacao" );
		boolean atualServ = (Boolean) MGECoreParameter.getParameter( "com.atualiza.estoque.servico" );
		String statusLote = EstoqueHelpper.getStatusLote( topVO.asString( "STATUSBAIXAEST" ) );
		
		ComercialUtils.validarEstoque( cabVO.asBigDecimal( "NUNOTA" ), atualServ, false, statusLote, topVO, ctx );
	}
}
