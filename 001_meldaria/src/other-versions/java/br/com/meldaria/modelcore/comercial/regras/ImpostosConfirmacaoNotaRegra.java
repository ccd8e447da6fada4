/*
 * Runs before a note header is updated to refresh its charges and taxes. It exits early when
 * releases are pending, and during approval it exits for fiscal coupon notes. Otherwise it binds
 * one ImpostosHelpper to the note, then handles the boleta fee, the ICMS base, the monthly
 * retention and the purchase checks for operation types whose COMPLEMENTO is not found in "S-A".
 * Unless the procedure parameter is on, it then recalculates PIS, COFINS, CSSL and the
 * proportional taxes. After the update, items with CODTRIB 60 get their previous ST value
 * recomputed from an internal rate.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.CentralFinanceiro;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.comercial.impostos.OutrosImpostosNotaHelpper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;

public class ImpostosConfirmacaoNotaRegra extends RegraAdapter {

	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		// Any requested release on the rule bus makes the rule do nothing, so no tax is
		// recalculated and no validation is thrown while approvals are pending.
		if (!ctx.getBarramentoRegra().getLiberacoesSolicitadas().isEmpty()) {
			return;
		}

		DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();

		ImpostosHelpper impostosHelpper = new ImpostosHelpper();

		// When this is true, only the final local calculation block is skipped; the boleta, ICMS
		// base and monthly retention steps still run.
		boolean paramImpostosViaProcedure = MGECoreParameter.getParameterAsBoolean("mge.calcular.impostos.via.procedure");

		// carrega dados cabVO
		impostosHelpper.referenciarNota(cabVO, ctx.getPrePersistEntityState().getEntity());

		// Tratar Cupom fiscal
		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");

		// The coupon check is only made during approval, and a fiscal coupon note then leaves
		// before any recalculation.
		if (JapeSession.getPropertyAsBoolean("CabecalhoNota.aprovando.nota", Boolean.FALSE)) {
			if ( ComercialUtils.ehCupomFiscal( cabVO, topVO ) ) {
				return;
			}
		}

		// Somente notas que nao sao de complemento nem de ajuste
		if ((topVO.asString("COMPLEMENTO") != null) && (("S-A".indexOf(topVO.asString("COMPLEMENTO"))) < 0)) {
			// implantação da taxa de boleta no total da nota
			boolean paramTaxaBoletaTotalNota = (Boolean) MGECoreParameter.getParameter("com.taxa.boleta.total.nota");
			// A note whose CODTIPOPER equals this fiscal-coupon operation type never gets the
			// boleta fee applied.
			int paramTopImpressoraFiscal = ((BigDecimal) MGECoreParameter.getParameter("com.top.impressao.cupomfiscal")).intValue();

			// An empty parameter counts as missing and defaults to "V". Matching uses indexOf, so
			// a value such as "VC" enables the fee for TIPMOV V and for C.
			String paramTipMovCalculaTaxaBoleto = StringUtils.getEmptyAsNull(MGECoreParameter.getParameterAsString("mge.calc.taxa.boleto.tipo.mov"));
			if( paramTipMovCalculaTaxaBoleto == null ) {
				paramTipMovCalculaTaxaBoleto = "V";
			}

			if (paramTaxaBoletaTotalNota && (paramTipMovCalculaTaxaBoleto.indexOf(cabVO.asString("TIPMOV")) > -1) && !cabVO.asBoolean("Parceiro.ComplementoParc.ISENTOTAXAMINBOLETA") && (cabVO.asInt("CODTIPOPER") != paramTopImpressoraFiscal) ) {
				
				// taxa de boleta no total da nota.
				BigDecimal taxaBoleta = impostosHelpper.getTaxaBoleta();

				// The fee is only reapplied when it differs from both VLRJURO and VLRJURODIST. For
				// example, a fee of 5.00 with VLRJURO already 5.00 leaves the note unchanged.
				if ((taxaBoleta.doubleValue() != cabVO.asDouble("VLRJURO")) && 
					(taxaBoleta.doubleValue() != cabVO.asDouble("VLRJURODIST"))) {
					DynamicVO tpvVO = cabVO.asDymamicVO("TipoNegociacao");
					// A nonzero fee combined with a negotiation type whose TIPJURO is "O" and
					// TIPTAXA is "U" is rejected instead of being written.
					if ((taxaBoleta.doubleValue() != 0.0D) && ("O".equals(tpvVO.asString("TIPJURO"))) && 
						("U".equals(tpvVO.asString("TIPTAXA")))) {
						throw (Exception) SKError.registry( TSLevel.ERROR, "CORE_E00343", new Exception("Sistema n\u00e3o preparado para Taxa para Boleta (Conta banc\u00e1ria) e Taxa Destacada (Tipo de Negocia\u00e7\u00e3o).") );
					}
					// The discount is read before VLRJURO is set. If that write alters VLRDESCTOT,
					// the earlier value is restored below and validarAlteracaoVlrDescTot compares
					// it with the value read afterwards.
					BigDecimal vlrDesc = cabVO.asBigDecimalOrZero("VLRDESCTOT");
					cabVO.setProperty("VLRJURO", taxaBoleta);
					// Evita a altera\u00e7\u00e3o do JAVA sobre o DESCONTO da nota
					if (vlrDesc.doubleValue() != 0.0D) {
						BigDecimal vlrDescTotAnt = cabVO.asBigDecimal("VLRDESCTOT");
						cabVO.setProperty("VLRDESCTOT", vlrDesc);
						ComercialUtils.validarAlteracaoVlrDescTot( cabVO, vlrDescTotAnt );
					}

					// se icms per nao fizer reentrada na regra de calculo encargos
					if (!"G".equals(topVO.asString("CALCICMS"))) {
						// Only non-"G" notes recalculate here. "G" notes are always recalculated
						// right after this block, so they are not recalculated twice.
						impostosHelpper.recalculoICMS(cabVO.asBigDecimal("NUNOTA"));
					}
				}
			}

			// calcula a base de icms se nota "per nao"
			if ("G".equals(topVO.asString("CALCICMS"))) {
				impostosHelpper.recalculoICMS(cabVO.asBigDecimal("NUNOTA"));
			}

			// calcula outros impostos
			if (!JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmacao.proibir.calculo.impostos.mensais", Boolean.FALSE) ) {
				OutrosImpostosNotaHelpper outrosImpostosNota = new OutrosImpostosNotaHelpper();
				// A positive retention is taken off VLRNOTA. For example, VLRNOTA 1000.00 with a
				// retention of 15.00 becomes 985.00.
				double vlrImpostoMensal = outrosImpostosNota.reterImpostoMensalNota(impostosHelpper.getNotaVO());

				if ( vlrImpostoMensal > 0 ) {
					cabVO.setProperty("VLRNOTA", cabVO.asBigDecimalOrZero("VLRNOTA").subtract( BigDecimalUtil.valueOf( vlrImpostoMensal ) ) );

					CentralFinanceiro centralFinanceiro = null;
					// A CentralFinanceiro already stored on the rule bus is reused. Otherwise a
					// new one is initialised with the new and old VOs before checarFinanceiro runs
					// against the reduced note value.
					if ( ctx.getBarramentoRegra().getAttribute( "objeto.CentralFinanceiro" ) == null ) {
						centralFinanceiro = new CentralFinanceiro();

						//Inicializar a nota para o controle de modificação.
						centralFinanceiro.inicializaNota(cabVO, ctx.getPrePersistEntityState().getOldVO());
					} else {
						centralFinanceiro = (CentralFinanceiro) ctx.getBarramentoRegra().getAttribute( "objeto.CentralFinanceiro" );
					}

					centralFinanceiro.checarFinanceiro();
				}
			}

			// nao permite valor da substituicao negativo.
			if (cabVO.asDouble("VLRSUBST") < 0.0D) {
				throw (Exception) SKError.registry( TSLevel.ERROR, "CORE_E00344", new Exception( "Valor da Subst. Tribut\u00e1tia Negativo." ) );
			}

			/* inicio calculo baseicms */

			/*
			 * Calculo do Rural
			 */ 

			double curFunRural = 0D;
			// VLRINSS is added back to the note value only when IRFRETIDO is "S". For example,
			// VLRNOTA 900 plus VLRINSS 100 against BASEICMS 1000 is not less, so it passes.
			if( "S".equals(cabVO.asString("IRFRETIDO") ) ) {
				curFunRural = cabVO.asDouble( "VLRINSS" );
			}
			
			
			/*
			 * o valor da nota tem que ser igual ou maior que a base do ICMS
			 */ 
			
			if (ComercialUtils.ehCompra(topVO.asString("TIPMOV"))) {
				// Setting this parameter to true disables the base-greater-than-total check for
				// purchases.
				boolean aceitaVlrNotaMenorICMS = (Boolean) MGECoreParameter.getParameter("com.aceita.vlrnota.menor.icms");
				if (!aceitaVlrNotaMenorICMS && ((cabVO.asDouble("VLRNOTA") + curFunRural) < cabVO.asDouble("BASEICMS"))) {
					throw (Exception) SKError.registry( TSLevel.ERROR, "CORE_E00345", new Exception( "Base do ICMS MAIOR que o TOTAL da nota." ) );
				}
			}
			/* final calculo baseicms */
		}

		// Removendo os impostos que forem realizados do forma proporcional
		if (!paramImpostosViaProcedure) {
			// The proportional tax records are cleared first, so the calculations that follow
			// rebuild them for the current note values.
			impostosHelpper.removerDadosImpostosProporcional(cabVO.asBigDecimal("NUNOTA"));

			impostosHelpper.calcularPIS();

			impostosHelpper.calcularCOFINS();

			impostosHelpper.calcularCSSL();

			impostosHelpper.calcularImpostosProporcional();

			impostosHelpper.calculaDifAliqICMSTotal( cabVO );

			impostosHelpper.calcularTotalFCPInterno();

			validarValorProdutosComRepasse( cabVO, topVO );

			impostosHelpper.validaIgualdadeBasesPisCofins();

			// Atualizar aliquota de icms efetivo para central
			impostosHelpper.calcularIcmsEfetivo();
		}
	}

	@Override
	public void afterUpdate(ContextoRegra ctx) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();
		
		
		
		// The company's ICMS classification for this operation type and partner decides, together
		// with the company record, whether the decree recalculation applies.
		String classifICms = ImpostosHelpper.getClassifICMSEmp( cabVO.asBigDecimal( "CODEMP" ), cabVO.asDymamicVO( "TipoOperacao" ), cabVO.asDymamicVO( "Parceiro" ) );
		
		if ( ImpostosHelpper.isCalcularDecreto54308_2018(cabVO.asDymamicVO("Empresa"), classifICms) ) {
			// The items are loaded as entities rather than VOs so that each can be written back
			// through setValueObject.
			Collection<?> itens = dwfEntityFacade.findByDynamicFinder(
					new FinderWrapper("ItemNota", "this.NUNOTA = ? AND nullValue(this.BASESUBSTITANT, 0) > 0 AND this.CODTRIB = 60", new Object[]{ cabVO.asBigDecimal( "NUNOTA" ) }));

			if (!itens.isEmpty() ) {
				// A missing parameter counts as zero. When the rate is not positive, the first
				// AliquotaICMS row whose origin and destination both equal the company's UF, with
				// both restriction flags "S", supplies it if its rate is above zero.
				BigDecimal aliqInterna = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("aliquota.interna.decreto.54308.2018.rs"));
				if (aliqInterna.doubleValue() <= 0) {
					BigDecimal uf = cabVO.asBigDecimal("Empresa.Cidade.UF");
					// Busca a do estado
					FinderWrapper finder = new FinderWrapper("AliquotaICMS", " this.UFORIG = ? AND this.UFDEST = ?  AND this.TIPRESTRICAO = 'S' AND this.TIPRESTRICAO2 = 'S' " );
					finder.setFinderArguments(new Object[]{ uf, uf });
					finder.setMaxResults( 1 );
					Collection<?> aliquotasVO = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);
					DynamicVO aliqInternaVO = aliquotasVO.isEmpty() ? null : (DynamicVO) aliquotasVO.iterator().next();
					if ((aliqInternaVO != null) && (aliqInternaVO.asDouble("ALIQUOTA") > 0.0D)) {
						aliqInterna = aliqInternaVO.asBigDecimalOrZero("ALIQUOTA");
					}
				}
				// When no positive rate is found, the items are left unchanged.
				if (aliqInterna.doubleValue() > 0.0D ) {
					Iterator<?> iterator = itens.iterator();
					while (iterator.hasNext()) {
						PersistentLocalEntity itemEntity = (PersistentLocalEntity) iterator.next();
						DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
						// VLRSUBSTANT is the previous ST base times the rate over 100, rounded to
						// 2 places. For example, a base of 200.00 at 18 gives 36.00, and the rate
						// itself is stored in ALIQSTFCPSTANT.
						BigDecimal vlrIcmsAnt = itemVO.asBigDecimal("BASESUBSTITANT").multiply(aliqInterna).divide( BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX );
						itemVO.setProperty("VLRSUBSTANT", BigDecimalUtil.getRounded( vlrIcmsAnt, 2 ) );
						itemVO.setProperty("ALIQSTFCPSTANT", aliqInterna );
						itemEntity.setValueObject((EntityVO) itemVO);
					}
				}
			}
		}
	}

	/**
	 * Applies only when the note has a positive VLRREPREDTOT and is not a complement, adjustment
	 * or CT-e complement. The query lists each item with SEQUENCIA above zero whose total, less
	 * its discount and its reduction repasse, is not above zero. Any hit raises an error that
	 * lists the product codes.
	 */
	private void validarValorProdutosComRepasse(DynamicVO cabVO, DynamicVO topVO) throws Exception, SQLException {
		boolean ehNotaComplemento = "S".equals(cabVO.asString("TipoOperacao.COMPLEMENTO"));
		boolean ehNotaAjuste = "A".equals(cabVO.asString("TipoOperacao.COMPLEMENTO"));
		boolean ehCteComplemento = "C".equals(cabVO.asString("TipoOperacao.TIPOCTE"));

		if (ehNotaComplemento || ehNotaAjuste || ehCteComplemento) {
			return;
		}

		if (cabVO.asDouble("VLRREPREDTOT") > 0) {
			JdbcWrapper jdbc = null;
			NativeSql queIteValorNeg = null;
			ResultSet rs = null;
			try {
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				jdbc = dwfEntityFacade.getJdbcWrapper();
				queIteValorNeg = new NativeSql(jdbc);
				
				queIteValorNeg.appendSql(" SELECT ITE.SEQUENCIA ");
				queIteValorNeg.appendSql(" , ITE.CODPROD ");
				queIteValorNeg.appendSql(" FROM TGFITE ITE ");
				queIteValorNeg.appendSql(" WHERE ITE.NUNOTA = :NUNOTA ");
				queIteValorNeg.appendSql(" AND ITE.SEQUENCIA > 0 ");
				queIteValorNeg.appendSql(" AND VLRTOT - VLRDESC - ");
				// An item with a null or zero VLRREPRED has nothing subtracted. Otherwise the
				// rounded sum of its TGFDIN rows with CODIMP 1 is subtracted. For example, VLRTOT
				// 100 less VLRDESC 10 less a repasse of 90 gives 0, so the item is flagged.
				queIteValorNeg.appendSql("     (CASE WHEN nullValue(ITE.VLRREPRED,0) = 0 THEN 0 ");
				queIteValorNeg.appendSql("           ELSE (SELECT ROUND(SUM(nullValue(DIN.VLRREPRED,0)),2) ");
				queIteValorNeg.appendSql("                 FROM TGFDIN DIN ");
				queIteValorNeg.appendSql("                 WHERE DIN.NUNOTA = :NUNOTA ");
				queIteValorNeg.appendSql("                 AND DIN.SEQUENCIA = ITE.SEQUENCIA ");
				queIteValorNeg.appendSql("                 AND DIN.CODIMP = 1) END) <= 0 ");
				// An extra condition on ITE, built from the note and its operation type for kit
				// printing, is appended before execution.
				queIteValorNeg.appendSql( ComercialUtils.getFiltroTipoImpressaoKit( cabVO, topVO, "ITE" ) );
				queIteValorNeg.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));

				rs = queIteValorNeg.executeQuery();

				StringBuffer produtos = new StringBuffer();
				boolean produtosComValorInsuficiente = false;

				while (rs.next()) {
					// A separator is added only between codes, giving text such as "10, 25".
					produtos.append((produtos.length() > 0) ? ", " : "");
					produtos.append(rs.getBigDecimal("CODPROD"));

					produtosComValorInsuficiente = true;
				}

				if (produtosComValorInsuficiente) {
					throw (Exception) SKError.registry( TSLevel.ERROR, "CORE_E00346", new Exception( "H\u00e1 um ou mais produtos cujo valor n\u00e3o \u00e9 suficiente para subtrair os valores de desconto e de repasse de redu\u00e7\u00e3o: " + produtos ) );
				}

			} finally {
				// The cleanup runs even when the error above is thrown, releasing the result set,
				// then the query, then the JDBC session.
				JdbcUtils.closeResultSet(rs);
				NativeSql.releaseResources(queIteValorNeg);
				JdbcWrapper.closeSession(jdbc);
			}
		}
	}
}
