package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.centrais.ContaCorrenteFlexHelper;
import br.com.meldaria.modelcore.comercial.centrais.ItemFaturadoHelper;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.dwfdata.vo.ItemNotaVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Collection;

import javax.ejb.FinderException;

/**
 * Recalculates one note item after a single field edit. The header, product and TOP VOs and the
 * param flags in the fields are read by recalcularValores after inicializaNota runs at its start,
 * so one instance serves one note at a time.
 */
public class CentralItemNota {
	
	/**
	 * Every BigDecimal division here passes this context. A non-terminating quotient such as 10 /
	 * 3 would otherwise throw ArithmeticException. 64 digits is far beyond the precision that is
	 * stored after rounding.
	 */
	private static final MathContext mathCtx                   = new MathContext(64, RoundingMode.HALF_UP);
	private static final BigDecimal  BIGD_100                  = BigDecimalUtil.valueOf(100L);

	private DynamicVO            cabVO                        = null;
	private DynamicVO            prodVO                       = null;
	private DynamicVO            topVO                        = null;
	private DynamicVO            tpvVO                        = null;
	
	private EntityFacade           dwfEntityFacade              = EntityFacadeFactory.getDWFFacade();

	private ImpostosHelpper        impostosHelpper              = null;
	
	private boolean                calcPrecoICMS                = false;
	private boolean                ehCompra                     = false;
	private boolean                ehCupomFiscal                = false;
	private boolean                paramArredondaDesconto2CasasDecimais = false;
	private boolean                paramPodeAlterarSemFin       = false;
	private boolean                paramPrecoUnidAlt            = false;
    private boolean				   paramUsaDescontoPorRegiaoFOB	= false;
	private boolean				   paramUtilizaControle			= false;
	private boolean				   paramExcluiUtilizaControle	= false;
	private boolean				   paramPrecoPorControle	    = false;
	private boolean				   paramControlaCustoPorControle= false;
	private boolean				   usaDescontoBonificacao		= false;
	private boolean                validarQtdEntrege            = false;
	private int                    paramDecPreco;	
	private boolean                utilizaControleCustoParaPreco;
	

	/**
	 * Arguments for reinicializaVlrUnit. The no-arg constructor lets a caller fill the fields one
	 * by one, as the PERCDESCFOB branch does.
	 */
	private static class ParamsReinicializacaoProduto{
		private DynamicVO itemNotaVO;
		private BigDecimal nuNota;
		private boolean calculaICMS, recalculaDesconto;
        private String campoAlterado;

		public ParamsReinicializacaoProduto(DynamicVO itemNotaVO, BigDecimal nuNota, boolean calculaICMS, boolean recalculaDesconto, String campoAlterado) {
			this.itemNotaVO = itemNotaVO;
			this.nuNota = nuNota;
			this.calculaICMS = calculaICMS;
			this.recalculaDesconto = recalculaDesconto;
            this.campoAlterado = campoAlterado;
		}

		public ParamsReinicializacaoProduto() {
		}
	}

	// Recalcula os valores do item conforme o campo alterado.
	public void recalcularValores( String campoAlterado, String valorAnterior, DynamicVO itemVO, BigDecimal nuNota ) throws Exception {
		// Must run first, because every check below reads the product, TOP and header state it
		// loads for this note and product.
		inicializaNota( nuNota, itemVO.asBigDecimal( "CODPROD" ) );

		// An item with a delivered quantity is locked. The exception is a partially invoiced note
		// that allows edits, or a TOP without financial effect when the param allows edits without
		// financial.
		if (validarQtdEntrege && itemVO.asDouble( "QTDENTREGUE" ) != 0.0 && !ItemFaturadoHelper.alteraItemFatParcial( nuNota ) && (!paramPodeAlterarSemFin || topVO.asInt( "ATUALFIN" ) != 0)) {
			throw SKError.registry( TSLevel.ERROR, "CORE_E02001", new Exception("Este produto já foi faturado, veja 'Qtde Entregue'. Não pode ser alterado.") );
		}

		// volumeAlternativo needs both a unit that differs from the product's and an
		// alternative-unit record. A different unit with no record leaves both flags false.
		boolean volumeIgual = prodVO.asString( "CODVOL" ).equals( itemVO.asString( "CODVOL" ) );
		DynamicVO volAltVO = UnidadeProdutoUtils.getVolumeAlternativo( itemVO.asBigDecimal( "CODPROD" ), itemVO.asString( "CODVOL" ), itemVO.asString( "CONTROLE" ), cabVO.asString( "TIPMOV" ) );
		boolean volumeAlternativo = !volumeIgual && volAltVO != null;

		boolean ehNotaComplemento = "S".equals( cabVO.asString( "TipoOperacao.COMPLEMENTO" ) );
		boolean ehNotaAjuste = "A".equals( cabVO.asString( "TipoOperacao.COMPLEMENTO" ) );
		boolean ehCteComplemento = "C".equals( cabVO.asString( "TipoOperacao.TIPOCTE" ) );
		
		// When the TOP types ICMS (B) on a complement, adjustment or CT-e complement, the ICMS and
		// IPI branches below are skipped, so typed tax values are kept as entered.
		boolean digitandoComplemento = topVO != null && "B".equals( topVO.asString( "CALCICMS" ) ) && ( ehNotaComplemento || ehNotaAjuste || ehCteComplemento );
		// ISS derivation further down also needs CALCICMS B or D and the ISS param.
		boolean digita = topVO != null && ( "B".equals( topVO.asString( "CALCICMS" ) ) || "D".equals( topVO.asString( "CALCICMS" ) ) );
		boolean atualizaCalculoISS = MGECoreParameter.getParameterAsBoolean( "mgecom.central.item.atualiza.calculo.iss" );

        if ( "VLRTOT".equals( campoAlterado ) ) {
			// Guards the VLRTOT / QTDNEG division below. For example, VLRTOT 100.00 over QTDNEG 3
			// gives 33.333…, which is then rounded to the price decimals.
			if ( itemVO.asDouble( "QTDNEG" ) == 0 ) {
				throw SKError.registry( TSLevel.ERROR, "CORE_E02006", new Exception("Informe a quantidade primeiro.") );
			}

			// Purchases use the global price decimals. Sales use the decimals chosen for the unit
			// in use.
			if ( ehCompra ) {
				itemVO.setProperty( "VLRUNIT", BigDecimalUtil.getRounded( itemVO.asBigDecimalOrZero( "VLRTOT" ).divide( itemVO.asBigDecimal( "QTDNEG" ), mathCtx ), ComercialUtils.getDecimaisPrecoGlobal() ) );
			} else {
				itemVO.setProperty( "VLRUNIT", BigDecimalUtil.getRounded( itemVO.asBigDecimalOrZero( "VLRTOT" ).divide( itemVO.asBigDecimal( "QTDNEG" ), mathCtx ), getCasasDecimais(volumeAlternativo) ) );
			}
	
			// VLRUNIDPAD always holds the price in the product's registered unit. With an
			// alternative unit it is converted, otherwise it equals VLRUNIT.
			if ( volumeAlternativo ) {
				itemVO.setProperty( "VLRUNIDPAD", UnidadeProdutoUtils.getValorVolumeCadastro( itemVO.asBigDecimalOrZero( "VLRUNIT" ), volAltVO ) );
			} else {
				itemVO.setProperty( "VLRUNIDPAD", itemVO.asBigDecimalOrZero( "VLRUNIT" ) );
			}

			// Order matters. Taxes are cleared, then VLRDESC is rebuilt from the kept percentage
			// on the new total, then the bonus discount is rebuilt from that.
			limpaImpostos( itemVO );

			recalculaValorDesconto( itemVO, volumeAlternativo );

			recalculaValorDescontoBonificacao( itemVO );
		} else if ( "QTDNEG".equals( campoAlterado ) ) {
            // The dynamic price is recalculated only if the cart has not asked to keep its unit
            // price and the price is not being informed by hand.
            boolean manterVrlUnitInformadoPeloCarrinho = itemVO.containsProperty("MANTERVLRUNITINFORMADO") && itemVO.asBoolean("MANTERVLRUNITINFORMADO");
            boolean informarPreco = itemVO.containsProperty( "INFORMARPRECO" ) ? (Boolean)itemVO.getProperty( "INFORMARPRECO" ) : false;

            if(!manterVrlUnitInformadoPeloCarrinho && !informarPreco ){
                recalcularPrecoDinamico( itemVO, volAltVO, volumeAlternativo );
            }

			// The header is reloaded from storage to read its negotiation type. A type that no
			// longer exists stops the edit.
			DynamicVO tgfCabVO =  (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",nuNota);
			Collection<DynamicVO> tgfTpv = dwfEntityFacade.findByDynamicFinderAsVO( new FinderWrapper("TipoNegociacao","this.CODTIPVENDA = ?", new Object[]{tgfCabVO.asBigDecimal( "CODTIPVENDA" )} ) );

			if (tgfTpv.isEmpty()) {
				throw SKError.registry( TSLevel.ERROR, "CORE_E02005", new PersistenceException("Tipo de negociação não existente") );
			}

			DynamicVO tgfTpvVO = tgfTpv.iterator().next();

			boolean ignorarDescontQtd = (itemVO.containsProperty( "IGNOREDESCPROMOQTD" ) && itemVO.asBoolean( "IGNOREDESCPROMOQTD" ));

			// The quantity-promotion lookup is skipped when the item opts out through
			// IGNOREDESCPROMOQTD.
			if ( !ignorarDescontQtd && tgfTpvVO.asString( "DESCPROM" ) != null && ( "D-Q".indexOf( tgfTpvVO.asString( "DESCPROM" ) ) > -1 ) ) {
				ComercialUtils.ParametrosPercentualPromocao params = new ComercialUtils.ParametrosPercentualPromocao();
				params.data = tgfCabVO.asTimestamp( "DTNEG" );
				params.codEmp = tgfCabVO.asBigDecimal( "CODEMP" );
				params.codProd = itemVO.asBigDecimal( "CODPROD" );
				params.codParc = tgfCabVO.asBigDecimal( "CODPARC" );
				params.codLocal = itemVO.asBigDecimal( "CODLOCALORIG" );
				params.finalidade = 1;
				params.tpvVO = tgfTpvVO;

				// The promotion bands are checked against the quantity in the registered unit only
				// when the item asks for central calculation.
				if (volumeAlternativo && itemVO.containsProperty( "CALCULAVALORESCENTRAL" ) && itemVO.asBoolean( "CALCULAVALORESCENTRAL" )) {
					params.qtdNeg = UnidadeProdutoUtils.getQuantidadeVolumeCadastro( itemVO.asBigDecimalOrZero( "QTDNEG" ), volAltVO);
				} else {
					params.qtdNeg = itemVO.asBigDecimalOrZero( "QTDNEG" );
				}
				
				params.itemVO = itemVO;
				params.nuNota = nuNota;
				params.codVend = tgfCabVO.asBigDecimal( "CODVEND" );
				// The price table is resolved lazily. The item's NUTAB is used if it is positive,
				// else the product's default table from initialization, else zero.
				params.recuperaCodTab = new ComercialUtils.RecuperaCodTab() {
					
					@Override
					public BigDecimal getNuTab() throws Exception {

						if (itemVO.asInt( "NUTAB" ) > 0) {
							return itemVO.asBigDecimal( "NUTAB" );
						}
						
						ComercialUtils.PrecoUnitarioInfo pui;
				
						pui = CentralItemNota.this.inicializaProduto(
							itemVO.asBigDecimal( "CODPROD" ),
							itemVO.asString( "CODVOL" ),
							itemVO.asBigDecimal( "CODLOCALORIG" ),
							itemVO.asString( "CONTROLE" ),
							nuNota
						);
						
						return BigDecimalUtil.getValueOrZero(pui.getNuTab());
					}
				};
				
				ComercialUtils.DescontoPromocao dp = ComercialUtils.getPercentualPromocao( params );
				
				if ( dp.isDescontoPorQuantidade() ) {
					// Type 1 carries a discount percentage in dp.valor. Any other type carries a
					// promotional unit price instead.
					if ( dp.getTipo() == 1 ) {
					
						if ( itemVO.asDouble( "NUPROMOCAO" ) > 0d && itemVO.asDouble( "VLRVENDAPROMO" ) > 0d ) {
							BigDecimal precoTabela = itemVO.asBigDecimal( "VLRCUS" );
							if ( precoTabela != null ) {
								itemVO.setProperty( "VLRCUS", precoTabela );
	
								if ( volumeAlternativo ) {
									precoTabela = UnidadeProdutoUtils.getValorVolumeAlternativo( precoTabela, volAltVO );
								}
	
								itemVO.setProperty( "VLRUNIT", precoTabela );
								itemVO.setProperty( "VLRVENDAPROMO", BigDecimal.ZERO );
							}
						}
						itemVO.setProperty( "PERCDESC", dp.valor );
						itemVO.setProperty( "PERCDESCTGFDES", dp.valor );
					} else {						
						itemVO.setProperty( "PERCDESC", BigDecimal.ZERO );
						itemVO.setProperty( "PERCDESCTGFDES", BigDecimal.ZERO );

						boolean temAlgumaFaixaDePromoAplicada = itemVO.asDouble("NUPROMOCAO") > 0d && itemVO.asDouble("VLRVENDAPROMO") > 0;
						// If the promotional price is not below PRECOBASE and no band price is
						// already applied, the item keeps PRECOBASE as its unit price.
						if( dp.getValor().compareTo( itemVO.asBigDecimalOrZero("PRECOBASE") ) > -1 && !temAlgumaFaixaDePromoAplicada ){
							itemVO.setProperty( "VLRUNIT", itemVO.getProperty("PRECOBASE") );
						}else{
							// VLRVENDAPROMO keeps the promotional price as returned. Only VLRUNIT
							// is converted to the alternative unit.
							BigDecimal precoVendaPromocao = dp.getValor();
							itemVO.setProperty( "VLRVENDAPROMO",  precoVendaPromocao );

							if ( volumeAlternativo ) {
								precoVendaPromocao = UnidadeProdutoUtils.getValorVolumeAlternativo( precoVendaPromocao, volAltVO );
							}

							itemVO.setProperty( "VLRUNIT", precoVendaPromocao  );
						}
					}

                    itemVO.setProperty( "NUPROMOCAO", dp.nuPromocao );
					
					// PRECOBASE is rebuilt through the flex current-account helper from the price
					// and discount just set.
					ComercialUtils.PrecoUnitarioInfo pui = new ComercialUtils.PrecoUnitarioInfo( itemVO.asBigDecimal( "CODPROD" ) );
					pui.setVlrUnit( itemVO.asBigDecimal( "VLRUNIT" ) );
					pui.setPercDesc( itemVO.asBigDecimalOrZero( "PERCDESCTGFDES" ) );
					pui.setNuTab( itemVO.asBigDecimal( "NUTAB" ) );
					pui.setVlrCus( itemVO.asBigDecimal( "VLRCUS" ) );
					pui.setControle( itemVO.asString( "CONTROLE" ) );
					pui.setCodLocalOrig( itemVO.asBigDecimal( "CODLOCALORIG" ) );
				
					ContaCorrenteFlexHelper ccFlexHelp = new ContaCorrenteFlexHelper();
					ccFlexHelp.setCabecalhoNota( cabVO );
					ccFlexHelp.setDescontoFob( MGECoreParameter.getParameterAsBoolean( "com.usa.desconto.fob" ) );
					ccFlexHelp.setCodProduto( itemVO.asBigDecimal( "CODPROD" ) );
					ccFlexHelp.setPrecoUnitarioInfo( pui );
					ccFlexHelp.calculaPrecoBaseFlex();

					itemVO.setProperty( "PRECOBASE", pui.getPrecoBase() );
				}
			}

			// The item volume is QTDNEG times M3, taken from the product or from the alternative
			// unit. A different unit without an alternative record leaves M3 unchanged.
			if ( volumeIgual ) {
				itemVO.setProperty( "M3", itemVO.asBigDecimalOrZero( "QTDNEG" ).multiply( prodVO.asBigDecimalOrZero( "M3" ) ) );
			} else if ( volAltVO != null ) {
				itemVO.setProperty( "M3", itemVO.asBigDecimalOrZero( "QTDNEG" ).multiply( volAltVO.asBigDecimalOrZero( "M3" ) ) );
			}

			if ( volumeAlternativo && itemVO.containsProperty( "CALCULAVALORESCENTRAL" ) && itemVO.asBoolean( "CALCULAVALORESCENTRAL" ) ) {
				itemVO.setProperty( "QTDUNIDPAD", UnidadeProdutoUtils.getQuantidadeVolumeCadastro( itemVO.asBigDecimalOrZero( "QTDNEG" ), volAltVO ) );
			} else {
				itemVO.setProperty( "QTDUNIDPAD", itemVO.asBigDecimalOrZero( "QTDNEG" ) );
			}

			// Must run before the PRECOBASE step, which reads the new VLRTOT.
			calcularValorTotal( true, itemVO, false, volumeAlternativo );
			
			if (isRecalcularPrecoBase(itemVO)) {
				// The discount is computed in double and rounded to 2 places before dividing. For
				// example, VLRTOT 200.00 with PERCDESCBASE 10 gives 200.00 − 20.00 = 180.00, and
				// 180.00 over QTDUNIDPAD 4 gives 45.
				BigDecimal precoBase = 
						itemVO.asBigDecimal("VLRTOT")
						.subtract(BigDecimalUtil.getRounded(itemVO.asDouble("VLRTOT") * itemVO.asDouble("PERCDESCBASE") / 100.0d, 2))
						.divide(itemVO.asBigDecimal("QTDUNIDPAD"), mathCtx);

				itemVO.setProperty("PRECOBASE", precoBase);
			}

		} else if ( "VLRUNITLIQ".equals( campoAlterado ) || "VLRUNITLIQMOE".equals( campoAlterado ) ) {
			// An empty previous value counts as zero, so any nonzero new value is treated as a
			// change.
			BigDecimal vlrAnterior = StringUtils.getEmptyAsNull( valorAnterior ) == null ? BigDecimal.ZERO : BigDecimalUtil.valueOf( valorAnterior );
			BigDecimal vlrDesc;
			BigDecimal valor;

			if ( StringUtils.getEmptyAsNull( "VLRUNITLIQ" ) == null ) {
				throw SKError.registry( TSLevel.ERROR, "CORE_E02003", new Exception("Valor não foi informado.") );
			}

			// Without a product or unit, the entered net price is used unrounded.
			if ( itemVO.getProperty( "CODPROD" ) == null || itemVO.asString( "CODVOL" ) == null ) {
				valor = itemVO.asBigDecimal( "VLRUNITLIQ" );
			} else if (ehCompra) {
				valor = BigDecimalUtil.getRounded( itemVO.asBigDecimalOrZero("VLRUNITLIQ"),paramDecPreco );
			} else {
				valor = BigDecimalUtil.getRounded( itemVO.asBigDecimalOrZero("VLRUNITLIQ"), getCasasDecimais(volumeAlternativo) );
			}

			// The discount is the gross total minus the net total at 2 places. For example, VLRTOT
			// 100.00 with QTDNEG 4 at 22.50 gives 100.00 − 90.00 = 10.00. A net price above the
			// gross price yields a negative discount.
			vlrDesc = itemVO.asBigDecimal( "VLRTOT" ).subtract( BigDecimalUtil.getRounded( itemVO.asBigDecimal( "QTDNEG" ).multiply( valor ), 2 ), mathCtx );

			if ( ehCupomFiscal && vlrDesc.doubleValue() < 0 ) {
				throw SKError.registry( TSLevel.ERROR, "CORE_E02004", new Exception("TOP de Cupon Fiscal não pode ter Desconto negativo.") );
			}

			// Nothing is recalculated when the net price is unchanged, unless ICMS-embedded
			// pricing is on.
			if ( valor.doubleValue() != vlrAnterior.doubleValue() || calcPrecoICMS ) {
				
				if ( calcPrecoICMS ) {
					DynamicVO parcEmpVO = null;
					
					try {
						// A missing partner/company ICMS group record is treated as no embedded
						// index.
						parcEmpVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO( "ParceiroEmpresGrupoIcms", new Object[]{ cabVO.getProperty( "CODEMP" ), cabVO.getProperty( "CODPARC" ) } );
					} catch ( FinderException e ) {}
				
					if ( parcEmpVO != null && parcEmpVO.asDouble( "INDPRECOEMBUT" ) != 0 ) {
						BigDecimal precoEmbut = BigDecimal.ZERO;
						
						// The embedded index is applied only when the TOP's CALCICMS is neither B
						// nor A and product/company info 1 is S.
						if ( !"B".equals( topVO.asString( "CALCICMS" ) ) && !"A".equals( topVO.asString( "CALCICMS" ) ) && "S".equals( ComercialUtils.getInfoProdutoEmpresa( 1, cabVO.asInt( "CODEMP" ), itemVO.asBigDecimalOrZero( "CODPROD" ) ) ) ) {
							DynamicVO empVO = (DynamicVO)cabVO.asDymamicVO( "Empresa.EmpresaFinanceiro" );						
							
							impostosHelpper = getImpostosHelpper( );
		
							if ( "S".equals( empVO.asString( "CALCICMS" ) ) ) {
								ImpostosHelpper.ContextoAliquotaICMS ctxAliq = new ImpostosHelpper.ContextoAliquotaICMS();
								
								ctxAliq.setCodEmp( cabVO.asBigDecimal( "CODEMP" ) );
								ctxAliq.setCodEmpNeg( cabVO.asBigDecimal( "CODEMPNEGOC" ) );
								ctxAliq.setCodGrupoProd( prodVO.asBigDecimal( "CODGRUPOPROD" ) );
								ctxAliq.setCodParc( cabVO.asBigDecimal( "CODPARC" ) );
								ctxAliq.setCodParcDestino( cabVO.asBigDecimal( "CODPARCDEST" ) );
								ctxAliq.setCodParcRemetente( cabVO.asBigDecimal( "CODPARCREMETENTE" ) );
								ctxAliq.setCodProd( itemVO.asBigDecimal( "CODPROD" ) );								
								ctxAliq.setCodContatoEntrega( cabVO.asBigDecimal( "CODCONTATOENTREGA" ) );
								ctxAliq.setCodFinalidadeOperacao( itemVO.asBigDecimal( "NUFOP" ) );
								ctxAliq.setCodCidIniCTe( cabVO.asBigDecimal( "CODCIDINICTE" ) );
								ctxAliq.setCodCidFimCTe( cabVO.asBigDecimal( "CODCIDFIMCTE" ) );
								impostosHelpper.abreAliquota( ctxAliq );
							}
		
							BigDecimal grpICMSParceiro = ComercialUtils.getGrupoICMSParceiro( cabVO.asBigDecimal( "CODEMP" ), cabVO.asBigDecimal( "CODPARC" ) );
		
							// The index is used only when either restriction of the opened rate is
							// an exception (E) whose code equals the partner's ICMS group.
							if ( "E".equals( impostosHelpper.getInfoAliquota().tipoRestricao ) && grpICMSParceiro.compareTo( impostosHelpper.getInfoAliquota().codigoRestricao ) == 0
									|| "E".equals( impostosHelpper.getInfoAliquota().tipoRestricao2 ) && grpICMSParceiro.compareTo( impostosHelpper.getInfoAliquota().codigoRestricao2 ) == 0 ) {
								precoEmbut = parcEmpVO.asBigDecimalOrZero( "INDPRECOEMBUT" );
							}
		
							// This runs whether or not a rate was opened above.
							impostosHelpper.reinicializaAliquota();
						}
						
						if ( precoEmbut.doubleValue() != 0 ) {
							// The gross price is the net price × (1 + index/100). For example, net
							// 10.00 with index 12 gives 11.20. With QTDNEG 2, VLRTOT becomes 22.40
							// and VLRDESC becomes 22.40 − 20.00 = 2.40.
							itemVO.setProperty( "VLRUNIT", BigDecimalUtil.getRounded( valor.multiply( BigDecimal.ONE.add( precoEmbut.divide( BigDecimal.valueOf( 100l ), mathCtx ) ) ), getCasasDecimais(volumeAlternativo) ) );

							if ( volumeAlternativo ) {
								itemVO.setProperty( "VLRUNIDPAD", UnidadeProdutoUtils.getValorVolumeCadastro( itemVO.asBigDecimalOrZero( "VLRUNIT" ), volAltVO ) );
							} else {
								itemVO.setProperty( "VLRUNIDPAD", itemVO.asBigDecimalOrZero( "VLRUNIT" ) );
							}

							calcularValorTotal( true, itemVO, false, volumeAlternativo );
							
							vlrDesc = itemVO.asBigDecimal( "VLRTOT" ).subtract( BigDecimalUtil.getRounded( itemVO.asBigDecimal( "QTDNEG" ).multiply( valor ), 2 ) );
						}
					}
				}
				
				if ( !"B".equals( topVO.asString( "CALCICMS" ) ) && itemVO.asDouble( "BASEICMS" ) == 0d && vlrAnterior.doubleValue() == 0d ) {
					itemVO.setProperty( "BASEICMS", null );
				}

				// Without a product, the discount is kept unrounded, matching the unrounded net
				// price above.
				if ( itemVO.getProperty( "CODPROD" ) == null ) {
					itemVO.setProperty( "VLRDESC", vlrDesc );
				} else if (ehCompra) {
					itemVO.setProperty( "VLRDESC", BigDecimalUtil.getRounded( vlrDesc, paramDecPreco ) );
				} else {
					// A param can force 2 decimals for the discount in sales, whatever the price
					// decimals are.
					int precisao = paramArredondaDesconto2CasasDecimais ? 2 : getCasasDecimais(volumeAlternativo); 
					itemVO.setProperty( "VLRDESC", BigDecimalUtil.getRounded( vlrDesc, precisao ) );
				}

				BigDecimal valorTotalDesconto = getValorTotalParaDesconto( itemVO );

				// The percentage is skipped on a null or zero base to avoid dividing by zero, so
				// PERCDESC keeps its old value. For example, VLRDESC 10.00 on a base of 90.00
				// gives 11.11.
				if (valorTotalDesconto != null && valorTotalDesconto.doubleValue() != 0) {
					BigDecimal valorDesconto = itemVO.asBigDecimalOrZero( "VLRDESC" );
					BigDecimal percentualDesconto = (valorDesconto.divide( valorTotalDesconto, mathCtx )).multiply( BIGD_100 );
					percentualDesconto = BigDecimalUtil.getRounded( percentualDesconto, 2 );

					itemVO.setProperty( "PERCDESC", percentualDesconto );
				}

				limpaImpostos( itemVO );
			}
		} else if ("PERCDESC".equals( campoAlterado ) ) {
			// Only purchases round the typed percentage.
			if (ehCompra) {
				itemVO.setProperty( "PERCDESC", BigDecimalUtil.getRounded( itemVO.asBigDecimalOrZero( "PERCDESC" ), ComercialUtils.getDecimaisPrecoGlobal() ) );
			}

			limpaImpostos( itemVO );

			recalculaValorDesconto( itemVO, volumeAlternativo );

			// Tratamento de desconto digitado na planilha de item da central de notas.
			limparDescontoDigitadoItemPromocao( itemVO );
		} else if ( ! ( "VLRDESC".equals( campoAlterado ) || "VLRDESCMOE".equals( campoAlterado ) ) ) {
			// Whichever of the two prices was typed drives the other. VLRUNIT and VLRUNITMOE drive
			// VLRUNIDPAD, and VLRUNIDPAD drives VLRUNIT.
			if ( "VLRUNIT-VLRUNIDPAD-VLRUNITMOE".indexOf( campoAlterado ) > -1 ) {
				if (ehCompra) {
					itemVO.setProperty( "VLRUNIT", BigDecimalUtil.getRounded( itemVO.asBigDecimalOrZero( "VLRUNIT" ), ComercialUtils.getDecimaisPrecoGlobal() ) );
				} else {
					itemVO.setProperty( "VLRUNIT", BigDecimalUtil.getRounded( itemVO.asBigDecimalOrZero( "VLRUNIT" ), getCasasDecimais(volumeAlternativo) ) );
				}

				if ( volumeAlternativo ) {
					if( campoAlterado.equals( "VLRUNIT" ) || campoAlterado.equals( "VLRUNITMOE" )) {
						itemVO.setProperty( "VLRUNIDPAD", UnidadeProdutoUtils.getValorVolumeCadastro( itemVO.asBigDecimalOrZero( "VLRUNIT" ), volAltVO ) );
					}else{
						itemVO.setProperty( "VLRUNIT", UnidadeProdutoUtils.getValorVolumeAlternativo(itemVO.asBigDecimalOrZero( "VLRUNIDPAD" ), volAltVO ) );
					}

				} else {
					if ( "VLRUNIT".equals( campoAlterado ) || "VLRUNITMOE".equals( campoAlterado )) {
						itemVO.setProperty( "VLRUNIDPAD", itemVO.asBigDecimalOrZero( "VLRUNIT" ) );
					}else{
						itemVO.setProperty( "VLRUNIT", itemVO.asBigDecimalOrZero( "VLRUNIDPAD" ) );
					}
				}

                validaBloqueioVlrMenorTabPreco( itemVO, volumeAlternativo, volAltVO );

                double vlrUnitAnterior = StringUtils.getEmptyAsNull( valorAnterior ) == null ? 0 : BigDecimalUtil.valueOf( valorAnterior ).doubleValue();

                if ( !"B".equals( topVO.asString( "CALCICMS" ) ) && itemVO.asDouble( "BASEICMS" ) == 0d && vlrUnitAnterior == 0d ) {
                    itemVO.setProperty( "BASEICMS", null );
                }

                // The total is computed in the registered unit and the item is then converted
                // back. When VLRUNIT itself was typed, the typed value, which the round trip could
                // alter, is put back and the total is recomputed from it.
                BigDecimal vlrUnitBeforeVOAConvert = itemVO.asBigDecimalOrZero( "VLRUNIT" );

                if ( volumeAlternativo ) {
                    UnidadeProdutoUtils.converterUNAlternativaParaUNPadrao( itemVO );
                }

                calcularValorTotal( true, itemVO, false, volumeAlternativo );

                if ( volumeAlternativo ) {
                    UnidadeProdutoUtils.converterUNPadraoParaUNAlternativa( itemVO );
                }

                if ( volumeAlternativo && "VLRUNIT".equals( campoAlterado ) ) {
                    itemVO.setProperty( "VLRUNIT", vlrUnitBeforeVOAConvert );

                    calcularValorTotal( true, itemVO, false, volumeAlternativo );
                }
			} else if ("AD_PRECO".equals( campoAlterado )) {
				if (ehCompra) {
					itemVO.setProperty( "AD_PRECO", BigDecimalUtil.getRounded( itemVO.asBigDecimalOrZero( "AD_PRECO" ), ComercialUtils.getDecimaisPrecoGlobal() ) );
				} else {
					itemVO.setProperty( "AD_PRECO", BigDecimalUtil.getRounded( itemVO.asBigDecimalOrZero( "AD_PRECO" ), getCasasDecimais(volumeAlternativo) ) );
				}

				// AD_PRECO is moved to the registered unit before the partner/company price
				// formula runs and moved back afterwards. VLRUNIT is then converted along with it.
				ConversorUnidadeProduto conversor = new ConversorUnidadeProduto();
				conversor.configurarPeloItemVO( itemVO );

				if ( volumeAlternativo ) {
					conversor.converteCamposVo( itemVO, null, new String[] {"AD_PRECO"}, true );
				}

				ComercialUtils.PrecoUnitarioInfo pui = new ComercialUtils.PrecoUnitarioInfo( itemVO.asBigDecimal( "CODPROD" ) );
				pui.setVlrUnit( itemVO.asBigDecimal( "AD_PRECO" ) );

                // A null result leaves VLRUNIT as it was.
                BigDecimal vlrUnit = ComercialUtils.aplicaFormulaPrecoParceiroEmpresa( cabVO, null, pui );

                if ( vlrUnit != null ) {
					itemVO.setProperty( "VLRUNIT", BigDecimalUtil.getRounded( vlrUnit, getCasasDecimais(volumeAlternativo) ) );
				}

				calcularValorTotal( false, itemVO, false, volumeAlternativo );

				if ( volumeAlternativo ) {
					conversor.converteCamposVo( itemVO, null, new String[] {"AD_PRECO", "VLRUNIT"}, false );
				}

				BigDecimal vlrAnterior = StringUtils.getEmptyAsNull( valorAnterior ) == null ? BigDecimal.ZERO : BigDecimalUtil.valueOf( valorAnterior );

				if ( !"B".equals( topVO.asString( "CALCICMS" ) ) && itemVO.asDouble( "BASEICMS" ) == 0d && vlrAnterior.doubleValue() == 0d ) {
					itemVO.setProperty( "BASEICMS", null );
				}

				limpaImpostos( itemVO );
			} else if ("CAMPO_PRECO_DINAMICO".equals( campoAlterado )) {
				
				reinicializaVlrUnit( itemVO, nuNota, true );
				
			} else if ("CODVEND".equals( campoAlterado )) {
				
				reinicializaVlrUnit( itemVO, nuNota, true );
				
			} else if ("CODPARC".equals( campoAlterado )) {
                // A partner change reinitializes the price without ICMS but with the discount
                // recalculated.
                reinicializaVlrUnit( new ParamsReinicializacaoProduto(itemVO,nuNota,false, true, "CODPARC") );
			} else if ("CODEMP".equals( campoAlterado )) {
				reinicializaVlrUnit( itemVO, nuNota, false );
				
				// With no origin location and no partner-location suggestion from the TOP, the
				// company's default location is used. This is the header's company when the item
				// has none, else the item's company.
				if (itemVO.asInt( "CODLOCALORIG" ) == 0 && !"S".equals( topVO.asString( "SUGERELOCALPARC" ) )) {
					if (itemVO.asInt( "CODEMP" ) == 0) {
						DynamicVO empVO     = cabVO.asDymamicVO( "Empresa" );
						DynamicVO empFinVO  = empVO.asDymamicVO( "EmpresaFinanceiro" );
						
						itemVO.setProperty( "CODLOCALORIG", empFinVO.asBigDecimalOrZero( "LOCALPAD" ) );
					} else {
						DynamicVO empFinVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO( "EmpresaFinanceiro", new Object[]{ itemVO.asBigDecimal( "CODEMP" ) } );
						
						itemVO.setProperty( "CODLOCALORIG", empFinVO.asBigDecimalOrZero( "LOCALPAD" ) );
					}
				}
			} else if ("CODTIPVENDA".equals( campoAlterado )) {
				// ICMS is recalculated unless the TOP's CALCICMS is G, although a note with status
				// L always recalculates it.
				boolean calculaIcms = !"G".equals( topVO.asString( "CALCICMS" ) ) || "L".equals( cabVO.asString("STATUSNOTA") ) ;
				
				reinicializaVlrUnit( itemVO, nuNota, calculaIcms, true );
			} else if ("CODVOL".equals( campoAlterado )) {
				boolean refazerVlrUnit = false;
				// With TIPMOV E and no price source, no new price is fetched. The existing price
				// is only converted from the previous unit, passed as valorAnterior, at the step
				// below.
				boolean devCompraUsarComoPrecoNenhum = "E".equals( topVO.asString( "TIPMOV" ) ) && "N".equals( topVO.asString( "USARPRECOCUSTO" ) );

				if( !devCompraUsarComoPrecoNenhum ) {
                    // With price by alternative unit, cost and price are multiplied by MULTIPVLR
                    // when it is not 1. For example, VLRCUS 5.00 × 12 gives 60.00.
                    if ( paramPrecoUnidAlt ) {
                        inicializarPUI( itemVO, nuNota );
                        refazerVlrUnit = false;

                        if ( volumeAlternativo && volAltVO.asDouble( "MULTIPVLR" ) != 1d) {
                            itemVO.setProperty( "VLRCUS",  BigDecimalUtil.getRounded( itemVO.asBigDecimal( "VLRCUS" ).multiply(volAltVO.asBigDecimal( "MULTIPVLR" ) ), getCasasDecimais(volumeAlternativo) ) );
                            itemVO.setProperty( "VLRUNIT",  BigDecimalUtil.getRounded( itemVO.asBigDecimal( "VLRUNIT" ).multiply(volAltVO.asBigDecimal( "MULTIPVLR" ) ), getCasasDecimais(volumeAlternativo) ) );
                            calcularValorTotal( true, itemVO, false, volumeAlternativo );
                        } else {
                            limpaImpostos( itemVO );
                        }
                    } else if ( !informarDimensoes() ) {
                        inicializarPUI( itemVO, nuNota );
                        refazerVlrUnit = true;
                    }
				}

				// Only reached after the branch that fetched a fresh price without pricing by
				// alternative unit. A zero cost leaves the price untouched.
				if ( refazerVlrUnit && itemVO.asDouble( "VLRCUS" ) != 0d ) {
					if ( volumeAlternativo ) {
						if ( volAltVO.asDouble( "MULTIPVLR" ) != 1d ) {
							itemVO.setProperty( "VLRCUS", BigDecimalUtil.getRounded( itemVO.asBigDecimal( "VLRCUS" ).multiply( volAltVO.asBigDecimal( "MULTIPVLR" ) ), getCasasDecimais(volumeAlternativo) ) );
							itemVO.setProperty( "VLRUNIT", itemVO.asBigDecimal( "VLRCUS" ) );
							itemVO.setProperty( "PRECOBASE", BigDecimalUtil.getRounded( itemVO.asBigDecimal( "PRECOBASE" ).multiply( volAltVO.asBigDecimal( "MULTIPVLR" ) ), getCasasDecimais(volumeAlternativo) ) );

							calcularValorTotal( true, itemVO, false, volumeAlternativo );
						}
					} else if ( itemVO.asDouble( "VLRUNIT" ) != itemVO.asDouble( "VLRCUS" ) ) {
					
						itemVO.setProperty( "VLRUNIT", itemVO.getProperty( "VLRCUS" ) );
	
						calcularValorTotal( true, itemVO, false, volumeAlternativo );
						
						// PRECOBASE is the new price minus its base discount at 2 places. For
						// example, 50.00 with PERCDESCBASE 10 gives 50.00 − 5.00 = 45.00.
						if( itemVO.asBigDecimalOrZero( "PERCDESCBASE" ).doubleValue() > 0 ) {
							BigDecimal precoBase = itemVO.asBigDecimal("VLRUNIT").subtract(
									BigDecimalUtil.getRounded( itemVO.asBigDecimal("VLRUNIT").multiply( itemVO.asBigDecimal( "PERCDESCBASE" ) ).divide(
											BIGD_100, mathCtx), 2));
							
							itemVO.setProperty("PRECOBASE", precoBase);
						} else {
							itemVO.setProperty("PRECOBASE", itemVO.asBigDecimal( "VLRUNIT" ));
						}
					}
				}
				// The last argument is the product's registered unit when an alternative unit is
				// used, otherwise the previous unit.
				if ( volumeAlternativo || devCompraUsarComoPrecoNenhum ) {
					BigDecimal vlrUnit  = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume( prodVO, itemVO.asBigDecimalOrZero( "VLRUNIT" ), itemVO.asString( "CONTROLE" ), itemVO.asString( "CODVOL" ), volumeAlternativo ? prodVO.asString( "CODVOL" ) : valorAnterior );
					
					itemVO.setProperty( "VLRUNIT", vlrUnit );
				}

				// The quantity is converted from the previous unit, then checked by rounding a
				// round trip through the alternative factor. For example, with QUANTIDADE 12 (not
				// D) and 0 VOA decimals, 30 fails the check because 30 / 12 = 2.5 does not round
				// back to 30, while 36 passes.
				if ( itemVO.asDouble( "QTDNEG" ) != 0d && volumeAlternativo && volAltVO.asDouble( "QUANTIDADE" ) != 1 ) {
					BigDecimal qtdVolPadrao = null;
					
					itemVO.setProperty( "QTDNEG", UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume( prodVO, itemVO.asBigDecimal( "QTDNEG" ),  itemVO.asString( "CONTROLE" ), valorAnterior, prodVO.asString( "CODVOL" ) ) );
					
					if ( "D".equals( volAltVO.asString( "DIVIDEMULTIPLICA" ) ) ) { 
						qtdVolPadrao = BigDecimalUtil.getRounded( itemVO.asDouble( "QTDNEG" ) * volAltVO.asDouble( "QUANTIDADE" ), UnidadeProdutoUtils.getDecimaisVOA())
								.divide( volAltVO.asBigDecimal( "QUANTIDADE" ), mathCtx );
					} else {
					    qtdVolPadrao = BigDecimalUtil.getRounded( itemVO.asDouble( "QTDNEG" ) / volAltVO.asDouble( "QUANTIDADE" ), UnidadeProdutoUtils.getDecimaisVOA())
					    		.multiply( volAltVO.asBigDecimal( "QUANTIDADE" ) );
					}

					// Quantidade que nao fecha com a unidade alternativa zera o item.
					if ( BigDecimalUtil.getRoundedDouble( qtdVolPadrao.doubleValue(), 6) != BigDecimalUtil.getRoundedDouble( itemVO.asDouble( "QTDNEG" ), 6) ) {
						itemVO.setProperty( "QTDNEG", BigDecimal.ZERO );
						itemVO.setProperty( "VLRTOT", BigDecimal.ZERO );
					} else {
						itemVO.setProperty( "QTDNEG", UnidadeProdutoUtils.getQuantidadeVolumeAlternativo( itemVO.asBigDecimal( "QTDNEG" ), volAltVO ) );
					}
				} else if ( !volumeAlternativo ) {
					BigDecimal quantidade = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume( prodVO, itemVO.asBigDecimal( "QTDNEG" ), itemVO.asString( "CONTROLE" ), valorAnterior, itemVO.asString( "CODVOL" ) );

					// The quantity is rounded to the product's DECQTD. A null quantity stays null.
					itemVO.setProperty( "QTDNEG", quantidade != null ? BigDecimalUtil.getRounded( quantidade, prodVO.asInt( "DECQTD" ) ) : quantidade );
				}

				if ( volumeAlternativo ) {
					itemVO.setProperty( "VLRUNIDPAD", UnidadeProdutoUtils.getValorVolumeCadastro( itemVO.asBigDecimal( "VLRUNIT" ), volAltVO ) );
				} else {
					itemVO.setProperty( "VLRUNIDPAD", itemVO.asBigDecimal( "VLRUNIT" ) );
				}

				calcularValorTotal( true, itemVO, false, volumeAlternativo );

				// The product's M3 is preferred. When it is null, an alternative unit ends up with
				// zero volume.
				if ( prodVO.getProperty( "M3" ) != null ) {
					itemVO.setProperty( "M3", itemVO.asBigDecimalOrZero( "QTDNEG" ).multiply( prodVO.asBigDecimal( "M3" ) ) );
				} else if ( volumeAlternativo ) {
					itemVO.setProperty( "M3", itemVO.asBigDecimalOrZero( "QTDNEG" ).multiply( prodVO.asBigDecimalOrZero( "M3" ) ) );
				}

				// The quantity branch is rerun so promotions, M3, QTDUNIDPAD and totals follow the
				// new unit. That branch never recurses, so this nests only one level.
				if (itemVO.asBigDecimal( "QTDNEG" ) != null) {

					recalcularValores( "QTDNEG", itemVO.asBigDecimal( "QTDNEG" ).toString(), itemVO, itemVO.asBigDecimal( "NUNOTA" ) );
				}
			} else if ("VLRICMS".equals( campoAlterado ) && !digitandoComplemento ) {
				// The same rule holds for the ICMS, IPI and ISS triads. A typed value derives the
				// rate = value / base × 100 when the rate is zero or disagrees at 2 places. For
				// example, 180.00 on a base of 1000 gives 18.00. A zero value or zero base zeros
				// the rate.
				if ( itemVO.asDouble( "VLRICMS" ) != 0d && itemVO.asDouble( "BASEICMS" ) != 0d ) {
					if ( itemVO.asDouble( "ALIQICMS" ) == 0d ) {
						itemVO.setProperty( "ALIQICMS", BigDecimalUtil.getRounded( itemVO.asDouble( "VLRICMS" ) / itemVO.asDouble( "BASEICMS" ) * 100d, 2 ) );
					} else if ( BigDecimalUtil.getRoundedDouble( itemVO.asDouble( "BASEICMS" ) * itemVO.asDouble( "ALIQICMS" ) / 100d, 2 ) != itemVO.asDouble( "VLRICMS" ) ) {
						itemVO.setProperty( "ALIQICMS", BigDecimalUtil.getRounded( itemVO.asDouble( "VLRICMS" ) / itemVO.asDouble( "BASEICMS" ) * 100d, 2 ) );
					}
				} else {
					itemVO.setProperty( "ALIQICMS", BigDecimal.ZERO );
				}
			} else if ("ALIQICMS".equals( campoAlterado ) && !digitandoComplemento ) {
				// A typed rate derives value = base × rate / 100. For example, base 1000 at 18
				// gives 180.00. A zero rate or zero base zeros the value.
				if ( itemVO.asDouble( "ALIQICMS" ) != 0d && itemVO.asDouble( "BASEICMS" ) != 0d ) {
					if ( itemVO.asDouble( "VLRICMS" ) == 0d ) {
						itemVO.setProperty( "VLRICMS", BigDecimalUtil.getRounded( itemVO.asDouble( "BASEICMS" ) * itemVO.asDouble( "ALIQICMS" ) / 100d, 2 ) );
					} else if ( BigDecimalUtil.getRoundedDouble( itemVO.asDouble( "BASEICMS" ) * itemVO.asDouble( "ALIQICMS" ) / 100d, 2 ) != itemVO.asDouble( "VLRICMS" ) ) {
						itemVO.setProperty( "VLRICMS", BigDecimalUtil.getRounded( itemVO.asDouble( "BASEICMS" ) * itemVO.asDouble( "ALIQICMS" ) / 100d, 2 ) );
					}
				} else {
					itemVO.setProperty( "VLRICMS", BigDecimal.ZERO );
				}
			} else if ("BASEICMS".equals( campoAlterado ) && !digitandoComplemento ) {
				// When the base changes, the rate wins if it is set, otherwise the value is kept
				// and the rate is derived. Both being zero leaves both at zero.
				if ( itemVO.asDouble( "ALIQICMS" ) == 0d && itemVO.asDouble( "VLRICMS" ) == 0d ) {
					itemVO.setProperty( "VLRICMS", BigDecimal.ZERO );
					itemVO.setProperty( "ALIQICMS", BigDecimal.ZERO );
				} else if ( itemVO.asDouble( "ALIQICMS" ) != 0d ) {
					itemVO.setProperty( "VLRICMS", BigDecimalUtil.getRounded( itemVO.asDouble( "BASEICMS" ) * itemVO.asDouble( "ALIQICMS" ) / 100d, 2 ) );
				} else if ( itemVO.asDouble( "VLRICMS" ) != 0d ) {
					itemVO.setProperty( "ALIQICMS", BigDecimalUtil.getRounded( itemVO.asDouble( "VLRICMS" ) / itemVO.asDouble( "BASEICMS" ) * 100d, 2 ) );
				}
			} else if ("VLRIPI".equals( campoAlterado ) && !digitandoComplemento ) {
				if ( itemVO.asDouble( "VLRIPI" ) != 0d && itemVO.asDouble( "BASEIPI" ) != 0d ) {
					if ( itemVO.asDouble( "ALIQIPI" ) == 0d ) {
						itemVO.setProperty( "ALIQIPI", BigDecimalUtil.getRounded( itemVO.asDouble( "VLRIPI" ) / itemVO.asDouble( "BASEIPI" ) * 100d, 2 ) );
					} else if ( BigDecimalUtil.getRoundedDouble( itemVO.asDouble( "BASEIPI" ) * itemVO.asDouble( "ALIQIPI" ) / 100d, 2 ) != itemVO.asDouble( "VLRIPI" ) ) {
						itemVO.setProperty( "ALIQIPI", BigDecimalUtil.getRounded( itemVO.asDouble( "VLRIPI" ) / itemVO.asDouble( "BASEIPI" ) * 100d, 2 ) );
					}
				} else {
					itemVO.setProperty( "ALIQIPI", BigDecimal.ZERO );
				}
			} else if ("ALIQIPI".equals( campoAlterado ) && !digitandoComplemento ) {
				if ( itemVO.asDouble( "ALIQIPI" ) != 0d && itemVO.asDouble( "BASEIPI" ) != 0d ) {
					if ( itemVO.asDouble( "VLRIPI" ) == 0d ) {
						itemVO.setProperty( "VLRIPI", BigDecimalUtil.getRounded( itemVO.asDouble( "BASEIPI" ) * itemVO.asDouble( "ALIQIPI" ) / 100d, 2 ) );
					} else if ( BigDecimalUtil.getRoundedDouble( itemVO.asDouble( "BASEIPI" ) * itemVO.asDouble( "ALIQIPI" ) / 100d, 2 ) != itemVO.asDouble( "VLRIPI" ) ) {
						itemVO.setProperty( "VLRIPI", BigDecimalUtil.getRounded( itemVO.asDouble( "BASEIPI" ) * itemVO.asDouble( "ALIQIPI" ) / 100d, 2 ) );
					}
				} else {
					itemVO.setProperty( "VLRIPI", BigDecimal.ZERO );
				}
			} else if ("BASEIPI".equals( campoAlterado ) && !digitandoComplemento ) {
				if ( itemVO.asDouble( "ALIQIPI" ) == 0d && itemVO.asDouble( "VLRIPI" ) == 0d ) {
					itemVO.setProperty( "VLRIPI", BigDecimal.ZERO );
					itemVO.setProperty( "ALIQIPI", BigDecimal.ZERO );
				} else if ( itemVO.asDouble( "ALIQIPI" ) != 0d ) {
					itemVO.setProperty( "VLRIPI", BigDecimalUtil.getRounded( itemVO.asDouble( "BASEIPI" ) * itemVO.asDouble( "ALIQIPI" ) / 100d, 2 ) );
				} else if ( itemVO.asDouble( "VLRIPI" ) != 0d ) {
					itemVO.setProperty( "ALIQIPI", BigDecimalUtil.getRounded( itemVO.asDouble( "VLRIPI" ) / itemVO.asDouble( "BASEIPI" ) * 100d, 2 ) );
				}
			} else if ("VLRISS".equals( campoAlterado ) && digita && !ehCteComplemento && !ehNotaAjuste && !ehNotaComplemento && atualizaCalculoISS ) {
				if ( itemVO.asDouble( "VLRISS" ) != 0d && itemVO.asDouble( "BASEISS" ) != 0d ) {
					if ( itemVO.asDouble( "ALIQISS" ) == 0d ) {
						itemVO.setProperty( "ALIQISS", BigDecimalUtil.getRounded( itemVO.asDouble( "VLRISS" ) / itemVO.asDouble( "BASEISS" ) * 100d, 2 ) );
					} else if ( BigDecimalUtil.getRoundedDouble( itemVO.asDouble( "BASEISS" ) * itemVO.asDouble( "ALIQISS" ) / 100d, 2 ) != itemVO.asDouble( "VLRISS" ) ) {
						itemVO.setProperty( "ALIQISS", BigDecimalUtil.getRounded( itemVO.asDouble( "VLRISS" ) / itemVO.asDouble( "BASEISS" ) * 100d, 2 ) );
					}
				} else {
					itemVO.setProperty( "ALIQISS", BigDecimal.ZERO );
				}
			} else if ("ALIQISS".equals( campoAlterado ) && digita && !ehCteComplemento && !ehNotaAjuste && !ehNotaComplemento && atualizaCalculoISS ) {
				if ( itemVO.asDouble( "ALIQISS" ) != 0d && itemVO.asDouble( "BASEISS" ) != 0d ) {
					if ( itemVO.asDouble( "VLRISS" ) == 0d ) {
						itemVO.setProperty( "VLRISS", BigDecimalUtil.getRounded( itemVO.asDouble( "BASEISS" ) * itemVO.asDouble( "ALIQISS" ) / 100d, 2 ) );
					} else if ( BigDecimalUtil.getRoundedDouble( itemVO.asDouble( "BASEISS" ) * itemVO.asDouble( "ALIQISS" ) / 100d, 2 ) != itemVO.asDouble( "VLRISS" ) ) {
						itemVO.setProperty( "VLRISS", BigDecimalUtil.getRounded( itemVO.asDouble( "BASEISS" ) * itemVO.asDouble( "ALIQISS" ) / 100d, 2 ) );
					}
				} else {
					itemVO.setProperty( "VLRISS", BigDecimal.ZERO );
				}
			} else if ("BASEISS".equals( campoAlterado ) && digita && !ehCteComplemento && !ehNotaAjuste && !ehNotaComplemento && atualizaCalculoISS ) {
				if ( itemVO.asDouble( "ALIQISS" ) == 0d && itemVO.asDouble( "VLRISS" ) == 0d ) {
					itemVO.setProperty( "VLRISS", BigDecimal.ZERO );
					itemVO.setProperty( "ALIQISS", BigDecimal.ZERO );
				} else if ( itemVO.asDouble( "ALIQISS" ) != 0d ) {
					itemVO.setProperty( "VLRISS", BigDecimalUtil.getRounded( itemVO.asDouble( "BASEISS" ) * itemVO.asDouble( "ALIQISS" ) / 100d, 2 ) );
				} else if ( itemVO.asDouble( "VLRISS" ) != 0d ) {
					itemVO.setProperty( "ALIQISS", BigDecimalUtil.getRounded( itemVO.asDouble( "VLRISS" ) / itemVO.asDouble( "BASEISS" ) * 100d, 2 ) );
				}
			} else if ( "PERCDESCDIGITADO".equals( campoAlterado ) ) {
				// The third argument is true only when the typed discount is a percentage.
				calcularValorTotal( true, itemVO, true, volumeAlternativo );
			} else if ("VLRDESCDIGITADO".equals( campoAlterado ) ) {
				calcularValorTotal( true, itemVO, false, volumeAlternativo );
			} else if ("VLRDESCBONIF".equals( campoAlterado ) ) {
				if ( usaDescontoBonificacao ) {
					recalculaPercDescontoBonificado( itemVO );
				}
			} else if ("PERCDESCBONIF".equals( campoAlterado ) ) {
				if ( usaDescontoBonificacao ) {
					recalculaValorDescontoBonificacao( itemVO );
				}
			} else if ( "CONTROLE".equals( campoAlterado ) ) {
				
				if ( paramUtilizaControle ) {
					boolean controleVazio = StringUtils.getEmptyAsNull( itemVO.asString( "CONTROLE" ) ) == null;  
					ComercialUtils.PrecoUnitarioInfo pui = null;
					
					// The cost per control is looked up only for a non-empty control when cost is
					// tracked by control.
					if ( !controleVazio && paramControlaCustoPorControle ) {
						pui = inicializaProduto(
							itemVO.asBigDecimal( "CODPROD" ),
							itemVO.asString( "CODVOL" ),
							itemVO.asBigDecimal( "CODLOCALORIG" ),
							itemVO.asString( "CONTROLE" ),
							nuNota,
							itemVO.asBigDecimal( "SEQUENCIA" )
						);
						
						itemVO.setProperty( "CUSTO", pui.getCusto() );
					}
					
					// Repricing by control happens for a non-empty control when prices are per
					// control, unless the param excludes control type L. Alternatively it happens
					// when control cost is used as the price.
					if ( !controleVazio && ( paramPrecoPorControle && 
							( !paramExcluiUtilizaControle || !"L".equals(ComercialUtils.getTipoControleEstoque(ComercialUtils.getEmpresaControleEstoque( itemVO, cabVO ), prodVO.asBigDecimal( "CODPROD" ) ) ) ) ||
							utilizaControleCustoParaPreco ) ) {
							
						// The product info already fetched for the cost is reused.
						pui = ( pui != null ? pui : 
									inicializaProduto(
									itemVO.asBigDecimal( "CODPROD" ),
									itemVO.asString( "CODVOL" ),
									itemVO.asBigDecimal( "CODLOCALORIG" ),
									itemVO.asString( "CONTROLE" ),
									nuNota,
									itemVO.asBigDecimal( "SEQUENCIA" )
							));
							
						setPUIData( pui, itemVO );

						calcularValorTotal( true, itemVO, false, volumeAlternativo );
					}
				}
				
			} else if ("PERCDESCFOB".equals( campoAlterado ) ) {
				ParamsReinicializacaoProduto paramsReinicializacao = new ParamsReinicializacaoProduto();
				paramsReinicializacao.itemNotaVO = itemVO;
				paramsReinicializacao.nuNota = nuNota;
				paramsReinicializacao.calculaICMS = true;
				paramsReinicializacao.recalculaDesconto = true;
                paramsReinicializacao.campoAlterado = campoAlterado;
	
				reinicializaVlrUnit( paramsReinicializacao );
			} else if ( paramUsaDescontoPorRegiaoFOB && "CIF_FOB".equals( campoAlterado ) ) {
				reinicializaVlrUnit( itemVO, nuNota, true, true );
			} else if ("VLRTOTLIQREF".equals( campoAlterado )) {
                // Para digitar o valor total liquido do item, iremos ir ajustando o desconto ate atingir o valor desejado
				ImpostosHelpper impostosHelpper = new ImpostosHelpper();
				impostosHelpper.setAtualizaImpostos(false);
				impostosHelpper.setCalcularTudo(false);

                // A throwaway item carries only the fields the tax calculation needs. Its VLRTOT
                // is VLRUNIT × QTDNEG at 2 places.
                ItemNotaVO itemFakeVO = (ItemNotaVO) ((DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance( "ItemNota" )).wrapInterface(ItemNotaVO.class);

                itemFakeVO.setNUNOTA(itemVO.asBigDecimal("NUNOTA"));
                itemFakeVO.setCODEMP(cabVO.asBigDecimal("CODEMP"));
                itemFakeVO.setCODPROD(itemVO.asBigDecimal("CODPROD"));
                itemFakeVO.setVLRUNIT(itemVO.asBigDecimal("VLRUNIT"));
                itemFakeVO.setQTDNEG(itemVO.asBigDecimal("QTDNEG"));
                itemFakeVO.setVLRTOT(BigDecimalUtil.getRounded(itemFakeVO.getVLRUNIT().multiply(itemFakeVO.getQTDNEG()), 2));

                // Calculo dos impostos
                impostosHelpper.calcularImpostosItem(itemFakeVO, BigDecimal.ZERO);

				// A target above the gross total is rejected before this flag is checked. A zero
				// target, or a zero total, leaves the item unchanged.
				boolean calcular = itemVO.asBigDecimalOrZero("VLRTOTLIQREF").doubleValue() > 0D && itemFakeVO.asBigDecimalOrZero("VLRTOT").doubleValue() > 0D;
				
				if (itemVO.asBigDecimalOrZero("VLRTOTLIQREF").doubleValue() > itemFakeVO.asBigDecimalOrZero("VLRTOT").doubleValue()) {
					throw SKError.registry( TSLevel.ERROR, "CORE_E02002", new MGEModelException("O valor líquido desejado não pode ser superior ao valor total.") );
				}

				if (calcular) {

					resolveVlrDescTotLiqRef( itemVO, itemFakeVO, impostosHelpper.getInfoAliquota() );

					limpaImpostos( itemVO );

                    ajustarCasasDecimaisDesconto( itemVO, volumeAlternativo );
				}
			} else if ("TIPOSEPARACAO".equals( campoAlterado ) ) {
				// Separation type S forces USOPROD F. Any other type restores the product's usage.
				if ( "S".equals( itemVO.asString( "TIPOSEPARACAO" ) ) ) {
					itemVO.setProperty( "USOPROD", "F" );
				} else {
					ComercialUtils.PrecoUnitarioInfo pui = inicializaProduto( itemVO.asBigDecimal( "CODPROD" ), itemVO.asString( "CODVOL" ), itemVO.asBigDecimal( "CODLOCALORIG" ), itemVO.asString( "CONTROLE" ), nuNota );

					itemVO.setProperty( "USOPROD", pui.getUsoProd() );
				}
			}
		} else {
			// Reached only for VLRDESC or VLRDESCMOE edits. A zero discount zeros the percentage.
			if ( itemVO.asDouble( "VLRDESC" ) == 0d ) {
				itemVO.setProperty( "PERCDESC", BigDecimal.ZERO );
			} else {
                ajustarCasasDecimaisDesconto( itemVO, volumeAlternativo );
			}
			
			// Tratamento de desconto digitado na planilha de item da central de notas.
			limparDescontoDigitadoItemPromocao( itemVO );
			
			limpaImpostos( itemVO );
		}
		
		// End if campo alterado
		itemVO.setAceptTransientProperties(true);
		// Derived for every edit. For example, VLRTOT 100.00 with VLRDESC 10.00 gives VLRTOTLIQ
		// 90.00, and with QTDNEG 3 that gives VLRUNITLIQ 30.
		itemVO.setProperty( "VLRTOTLIQ", itemVO.asBigDecimalOrZero( "VLRTOT" ).subtract( itemVO.asBigDecimalOrZero( "VLRDESC" ) ) );
		// A zero quantity gives a zero net unit price instead of dividing by zero.
		if (itemVO.asBigDecimalOrZero( "QTDNEG" ).compareTo( BigDecimal.ZERO ) == 0) {
			itemVO.setProperty( "VLRUNITLIQ", BigDecimal.ZERO );
		} else {
			itemVO.setProperty( "VLRUNITLIQ", (itemVO.asBigDecimal( "VLRTOTLIQ" )).divide( itemVO.asBigDecimal( "QTDNEG" ), mathCtx ) );
		}
	}

}
