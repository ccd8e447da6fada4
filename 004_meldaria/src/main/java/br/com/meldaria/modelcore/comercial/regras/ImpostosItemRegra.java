package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosItemRepetidoHelper;
import br.com.meldaria.modelcore.comercial.impostos.OutrosImpostosNotaHelpper;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.dwfdata.vo.ItemNotaVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.Pair;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.FinderException;

/**
 * Tax rule for note items. Item taxes are calculated before the row is written, so the values are
 * stored with it. Note-level taxes are calculated after the row is written, from the saved item.
 */
public class ImpostosItemRegra extends RegraAdapter {
	
	/**
	 * Carries the result of beforeDelete over to afterDelete through the session. Both hooks must
	 * use this same key. afterDelete always resets it to FALSE, so a later delete in the same
	 * session does not pick up an old mark.
	 */
	private static final String ATRIBUTO_ITEM_POSSUI_IMPOSTOS_GRUPOVLRMIN = "br.com.meldaria.modelcore.dwfdata.listeners.tgf.ItemNotaListener.ATRIBUTO_ITEM_POSSUI_IMPOSTOS_GRUPOVLRMIN";

	@Override
	public void beforeInsert(ContextoRegra ctx) throws Exception {
		calculaImpostosItem(ctx, false);
	}

	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		calculaImpostosItem(ctx, true);
	}

	@Override
	public void afterInsert(ContextoRegra ctx) throws Exception {
		calcularOutrosImpostos(ctx, false, true);
	}

	@Override
	public void afterUpdate(ContextoRegra ctx) throws Exception {
		calcularOutrosImpostos(ctx, true, true);
	}

	@Override
	public void beforeDelete(ContextoRegra ctx) throws Exception {
		// Marca na sessão que o item foi deletado e a nota possui impostos com mínimo definido no grupo de valor mínimo
		if (temImpostosGrupoVlrMin(ctx.getPrePersistEntityState().getOldVO())) {
			JapeSession.putProperty(ATRIBUTO_ITEM_POSSUI_IMPOSTOS_GRUPOVLRMIN, Boolean.TRUE);
		}
	}
	
	/**
	 * Valida se a nota do item possui algum imposto associado com algum mínimo definido no respectivo grupo de valor mínimo
	 */
	private boolean temImpostosGrupoVlrMin(DynamicVO iteVO) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql queTemIMN = new NativeSql(jdbc);
			queTemIMN.appendSql("SELECT 1 FROM TGFIMN IMN INNER JOIN TGFIMC IMC ON (IMN.CODIMP = IMC.CODIMP) ");
			queTemIMN.appendSql("WHERE IMN.NUNOTA = :NUNOTA AND IMC.GRUPOVLRMIN IS NOT NULL ");
			queTemIMN.setNamedParameter("NUNOTA", iteVO.asBigDecimal("NUNOTA"));
			
			ResultSet rset = null;
			try {
				rset = queTemIMN.executeQuery();
				if (rset.next()) {
					return true;
				}
			} finally {
				JdbcUtils.closeResultSet(rset);
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
		return false;
	}

	@Override
	public void afterDelete(ContextoRegra ctx) throws Exception {
		// Runs only when beforeDelete set the mark. The finally block clears the mark even if the
		// recalculation throws.
		if (JapeSession.getPropertyAsBoolean(ATRIBUTO_ITEM_POSSUI_IMPOSTOS_GRUPOVLRMIN, Boolean.FALSE)) {
			try {
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				
				DynamicVO itemApagadoVO = ctx.getPrePersistEntityState().getOldVO();
				DynamicVO notaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", itemApagadoVO.asBigDecimal("NUNOTA"));
				
				// Same guard as the insert/update paths: recalculate unless the TOP's CALCICMS is
				// "G". Even with "G", recalculate when the note status is "L".
				if (!"G".equals(notaVO.asString("TipoOperacao.CALCICMS")) || "L".equals(notaVO.asString("STATUSNOTA"))) {
					OutrosImpostosNotaHelpper outrosImpostos = new OutrosImpostosNotaHelpper();
					//Reprocessa os impostos da nota após apagar o item, pois a nota possui imposto associado ao grupo de valor mínimo
					//Isto aplica os valores mínimos nos impostos associados
					outrosImpostos.calcular((CabecalhoNotaVO) notaVO.wrapInterface(CabecalhoNotaVO.class));
				}
			} finally {
				//Limpa a marca de impostos com grupo de valor mínimo
				JapeSession.putProperty(ATRIBUTO_ITEM_POSSUI_IMPOSTOS_GRUPOVLRMIN, Boolean.FALSE);
			}
		}
		
		ItemNotaVO itemApagadoVO = (ItemNotaVO) ctx.getPrePersistEntityState().getOldVO().wrapInterface(ItemNotaVO.class);
		DynamicVO cabVO = itemApagadoVO.asDymamicVO("CabecalhoNota");
		String cabecalhoStatusNota = itemApagadoVO.asString("CabecalhoNota.STATUSNOTA");
		
		// On a note with status "L", only PIS/COFINS deson is recalculated, and only when the
		// parameter allows it. The return also skips the repeated-item transfer and the final
		// recalculation below.
		if ("L".equalsIgnoreCase(cabecalhoStatusNota)) {
			if (MGECoreParameter.getParameterAsBoolean("modelcore.calc.piscofinsdeson.del.item.nota.confirmada.suframa")) {
				ImpostosHelpper impostosHelpper = new ImpostosHelpper();
				impostosHelpper.calcularPisCofinsDeson(cabVO, true, true);
			}

			return;
		}

		// Se o item que estou apagando for repetido, repasso a diferença de imposto ao item restante
		ImpostosItemRepetidoHelper itemRepetidoHelper = new ImpostosItemRepetidoHelper(itemApagadoVO, "R");

		// The difference is passed on only when the parameter is on and at least one repeated item
		// is left.
		if (itemRepetidoHelper.isParamCalcDifItemRepetido() && !itemRepetidoHelper.getCollectionItensRepetidos().isEmpty()) {

			BigDecimal vlrDiferenca = itemRepetidoHelper.getValorDiferencaItemRepetido();

			if (!BigDecimalUtil.isNullOrZero(vlrDiferenca)) {
				try {
					EntityFacade dwf = EntityFacadeFactory.getDWFFacade();

					// Eu sei que agora só tem um item repetido com a mesma TOP
					DynamicVO itemNotaVO = itemRepetidoHelper.getCollectionItensRepetidos().iterator().next();
					itemNotaVO.setProperty("VLRICMS", itemNotaVO.asBigDecimalOrZero("VLRICMS").add(vlrDiferenca));
					dwf.saveEntity("ItemNota", (EntityVO) itemNotaVO);

					// The ImpostoItemNota row of the remaining item, with fixed key parts 1 and 0,
					// gets the same difference as VLRICMS, so the two values stay in step.
					Object[] key = { itemNotaVO.asBigDecimal("NUNOTA"), itemNotaVO.asBigDecimal("SEQUENCIA"), BigDecimal.ONE, BigDecimal.ZERO };
					DynamicVO impostoItemNotaVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("ImpostoItemNota", key);
					impostoItemNotaVO.setProperty("VALOR", impostoItemNotaVO.asBigDecimalOrZero("VALOR").add(vlrDiferenca));
					dwf.saveEntity("ImpostoItemNota", (EntityVO) impostoItemNotaVO);

				} catch (Exception e) {
					// Ignorar por enquanto!
				}
			}

		}
		
		
		ImpostosHelpper impostosHelpper = new ImpostosHelpper();
		impostosHelpper.calcularPisCofinsDeson(cabVO, true, true);
		
	}

	private void calculaICMS(boolean calculaTudo, ItemNotaVO itemVO, BigDecimal codProdutoPai, ContextoRegra ctx, boolean consideraContextoNotaOutrosImpostos, boolean afterUpdate)
			throws Exception {
		ImpostosHelpper impostosHelpper = new ImpostosHelpper();
		impostosHelpper.setIgnorarCalculoItensKit(true);
		impostosHelpper.setConsideraContextoNotaOutrosImpostos(consideraContextoNotaOutrosImpostos);

		// Valida se permite calcular ICMS de Produto Acabado pelas MPs
		boolean paramIcmsPAnasMPS = (Boolean) MGECoreParameter.getParameter("com.icms.produto.acabado.pelas.mps");
		// With the parameter off, the parent product is ignored. A null parent is also sent as
		// zero below.
		if (!paramIcmsPAnasMPS) {
			codProdutoPai = BigDecimal.ZERO;
		}
		
		impostosHelpper.setCalcularTudo(calculaTudo);
		impostosHelpper.setAfterUpdate(afterUpdate);
		impostosHelpper.calcularImpostosItem(itemVO, BigDecimalUtil.getValueOrZero(codProdutoPai));
		
		// Calculation warnings are passed to the rule bus, so the user sees them without the save
		// failing.
		Iterator<?> ite = impostosHelpper.getMensagens().getWarnings().iterator();

		while (ite.hasNext()) {
			ctx.getBarramentoRegra().addMensagem((String) ite.next());
		}

		impostosHelpper.atualizaCFO(itemVO);

		// Transient properties must be accepted before the marker can be set on the VO.
		itemVO.setAceptTransientProperties(true);
		itemVO.setProperty("__impostos_calculados", Boolean.TRUE);
	}


	/**
	 * Calcular impostos gerais do item, usados para o cálculo de outros impostos.
	 */
	private void calculaImpostosItem(ContextoRegra ctx, boolean editando) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			
			ItemNotaVO itemVO = (ItemNotaVO) ctx.getPrePersistEntityState().getNewVO().wrapInterface(ItemNotaVO.class);
			ItemNotaVO oldItemVO = null;
			if (editando) {
				oldItemVO = (ItemNotaVO) ctx.getPrePersistEntityState().getOldVO().wrapInterface(ItemNotaVO.class);
			}
			CabecalhoNotaVO cabVO = (CabecalhoNotaVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { itemVO.getNUNOTA() }, CabecalhoNotaVO.class);
			DynamicVO topVO = (DynamicVO) cabVO.getTipoOperacao();
			
			// Manual-edit path. It applies only when editing a TOP with CALCICMS "D" that already
			// has BASEICMS, and only while product, total and discount are unchanged. Taxes are
			// recalculated only if the user changed an ICMS, ST or IPI field. Otherwise the typed
			// values stay.
			if (editando && "D".equals(topVO.asString("CALCICMS")) && itemVO.asBigDecimal("BASEICMS") != null && itemVO.asLong("CODPROD") == oldItemVO.asLong("CODPROD")
					&& itemVO.asDouble("VLRTOT") == oldItemVO.asDouble("VLRTOT") && itemVO.asDouble("VLRDESC") == oldItemVO.asDouble("VLRDESC")) {
				
				// Validação para saber se o usuário alterou os valores dos impostos de forma manual
				
				boolean alterouIcms = (itemVO.asDouble("BASEICMS") != oldItemVO.asDouble("BASEICMS") || itemVO.asDouble("VLRICMS") != oldItemVO.asDouble("VLRICMS")
						|| itemVO.asDouble("ALIQICMS") != oldItemVO.asDouble("ALIQICMS") || itemVO.asDouble("CSOSN") != oldItemVO.asDouble("CSOSN")
						|| itemVO.asInt("CODCFO") != oldItemVO.asInt("CODCFO"));
				boolean alterouSt = (itemVO.asDouble("BASESUBSTIT") != oldItemVO.asDouble("BASESUBSTIT") || itemVO.asDouble("VLRSUBST") != oldItemVO.asDouble("VLRSUBST"));
				boolean alterouIpi = (itemVO.asDouble("BASEIPI") != oldItemVO.asDouble("BASEIPI") || itemVO.asDouble("VLRIPI") != oldItemVO.asDouble("VLRIPI"));

				if (alterouIcms || alterouSt || alterouIpi) {

					preencheCamposBaseCheia(itemVO, dwfEntityFacade);

					if (itemVO.asDouble("CSOSN") != oldItemVO.asDouble("CSOSN")) {
						// Necessário para que o cálculo dos impostos seja feito no ImpostoHelper abaixo
						itemVO.setAceptTransientProperties(true);
						itemVO.setProperty("CSOSN_DIGITADO", itemVO.asBigDecimal("CSOSN"));
					}

					BigDecimal codProdutoPai = (BigDecimal) JapeSession.getProperty("ItemNota.codigo.produto.pai.mp");
					boolean calcularTudo = false;
					// A full recalculation is forced only when IPI alone changed and IPI enters
					// the ICMS base (or the parameter forces it). This way the ICMS base is
					// rebuilt with IPI included.
					if (alterouIpi && !alterouIcms && !alterouSt && (ComercialUtils.getIpiIncideICMS(cabVO.getCODEMP(), topVO, cabVO.asDymamicVO("Parceiro"))
							|| ("D".equals(topVO.asString("CALCICMS")) && MGECoreParameter.getParameterAsBoolean("com.icms.forca.recalculo.ipi.digitado.top.calcula.digita")))) {
						// A nota foi alterada pela tela: Foi alterado o ipi, porém o icms não foi alterado, e está marcado para o ipi incidir no icms, sendo assim, enviar true
						// para o lógico calcularTudo forçando o recálculo dos impostos do item, resultando numa base c/ipi

						calcularTudo = true;
					}

					calculaICMS(calcularTudo, itemVO, codProdutoPai, ctx, false, false);
				} else if (itemVO.asDouble("PERCDESCBONIF") != oldItemVO.asDouble("PERCDESCBONIF") && (itemVO.asDouble("PERCDESCBONIF") >= 99.99 || oldItemVO.asDouble("PERCDESCBONIF") >= 99.99)) {
					// Trata o caso de o usuário alterar o desconto de um item com
					// preço zerado
					ImpostosHelpper impostosHelpper = new ImpostosHelpper();
					impostosHelpper.atualizaCFO(itemVO);
				}
			} else {
				if (!"G".equals(topVO.asString("CALCICMS")) || "L".equals(cabVO.getSTATUSNOTA())) {
					BigDecimal codProdutoPai = (BigDecimal) JapeSession.getProperty("ItemNota.codigo.produto.pai.mp");
	
					if ("D".equals(topVO.asString("CALCICMS")) || "B".equals(topVO.asString("CALCICMS"))) {
						// The full-base fields must be filled before calculaICMS reads them.
						preencheCamposBaseCheia(itemVO, dwfEntityFacade);
					}
					
					calculaICMS(false, itemVO, codProdutoPai, ctx, false, false);
				}
			}
	
			// Controla a quantidade de linhas de observação dos itens da nota
			BigDecimal paramQtdMaxLinhasObs = (BigDecimal) MGECoreParameter.getParameter("com.max.linhas.obs.itemnota");
			// The check is skipped for purchases, when the parameter is 0 or less, and when the
			// item has no standard observation. The sum covers the item's observation plus every
			// observation already used by items of this note. For example, a limit of 5 with 3 + 4
			// lines gives 7, which is an error. With no rows, SUM is NULL and getInt returns 0.
			if (!ComercialUtils.ehCompra(topVO.asString("TIPMOV")) && paramQtdMaxLinhasObs.intValue() > 0 && BigDecimalUtil.getValueOrZero(itemVO.getCODOBSPADRAO()).intValue() > 0) {
				jdbc = dwfEntityFacade.getJdbcWrapper();
				NativeSql sql = new NativeSql(jdbc);
	
				sql.appendSql(" SELECT SUM(O.QTDLINHAS) AS CONT");
				sql.appendSql(" FROM TGFOBS O");
				sql.appendSql(" WHERE O.CODOBSPADRAO = ?");
				sql.appendSql(" OR EXISTS(SELECT DISTINCT 1 FROM TGFITE I");
				sql.appendSql("             WHERE NUNOTA = ?");
				sql.appendSql("             AND I.CODOBSPADRAO = O.CODOBSPADRAO)");
	
				sql.addParameter(itemVO.getCODOBSPADRAO());
				sql.addParameter(itemVO.getNUNOTA());
	
				ResultSet rset = sql.executeQuery();
	
				if (rset.next()) {
					int qtdLinhasAtual = rset.getInt(1);
	
					if (qtdLinhasAtual > paramQtdMaxLinhasObs.intValue()) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02906", new Exception("Número máximo de linhas de observações para itens de nota atingido."));
					}
				}
			}
	
			// Limpa o código de antecipação de substituição quando estiver
			// vazio, ou quando for diferente de 'N' e o CODTRIB não for
			// 10, 30 ou 60.
			int codTrib = BigDecimalUtil.getValueOrZero(itemVO.getCODTRIB()).intValue();
			if (StringUtils.getEmptyAsNull(itemVO.getCODANTECIPST()) == null
					|| (!"N".equals(itemVO.getCODANTECIPST()) && codTrib != 10 && codTrib != 30 && codTrib != 60)) {
				itemVO.setCODANTECIPST(null);
			}
		
			DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { itemVO.getCODPROD() });
			ComercialUtils.IpiPorEmpresa ipiPorEmpresa = ComercialUtils.getIpiPorEmpresa(itemVO.getCODPROD(), cabVO.getCODEMP(), "E".equals(topVO.asString("ATUALLIVFIS")));
			boolean ehEntrada = ComercialUtils.ehEntrada(topVO.asString("ATUALLIVFIS"), topVO.asString("TIPMOV"));

			/* TOP de Dev. de Compra com campo Trata IPI marcado e parâmetro Trabalha com IPI em entradas marcado */
			boolean ehDevolucaoDeCompraComCSTIPIInformado = "E".equals(topVO.asString("TIPMOV")) && "S".equals(topVO.asString("TEMIPI")) && ("D".equals(topVO.asString("CALCICMS")) 
					|| "B".equals(topVO.asString("CALCICMS")))&& itemVO.asDouble("QTDNEG") > 0 && itemVO.asDouble("VLRIPI") > 0 && itemVO.getCSTIPI() != null
					&& itemVO.getCSTIPI().intValue() >= 50 && itemVO.getCSTIPI().intValue() <= 99 && cabVO.asBoolean("Empresa.EmpresaFinanceiro.TRABCOMIPI");

			if (!ehDevolucaoDeCompraComCSTIPIInformado) {
				if ("N".equals(topVO.asString("TEMIPI"))) {
					if (ehEntrada) {
						itemVO.setCSTIPI(topVO.asBigDecimal("CSTIPIENT"));
						itemVO.setCODENQIPI(topVO.asBigDecimal("CODENQIPIENT"));
					} else {
						itemVO.setCSTIPI(topVO.asBigDecimal("CSTIPISAI"));
						itemVO.setCODENQIPI(topVO.asBigDecimal("CODENQIPISAI"));
						
						// -1 stands for "not informed" when returned-IPI handling applies. The
						// asInt check keeps an existing -1 from being set again.
						if (ImpostosHelpper.temTratamentoDeIpiDevolvido(itemVO, topVO, cabVO.getCODEMP()) && itemVO.asInt("CSTIPI") != -1) {
							//Sobrepoe o cst, pois se existe tratamento e o usuario nao informou o cst, sera usado o -1 como padrao.
							itemVO.setCSTIPI(BigDecimal.ONE.negate()); 
						}
					}
				} else {
					if (ehEntrada) {
						if (!prodVO.asBoolean("TEMIPICOMPRA")) {
							// Atualiza o CST e ENQ IPI informados na aba Impostos  
							if (ipiPorEmpresa != null && !ipiPorEmpresa.temIpi) {
								itemVO.setCSTIPI(ipiPorEmpresa.cstIpi);
								itemVO.setCODENQIPI(ipiPorEmpresa.enqIpi);
							} else {
								itemVO.setCSTIPI(prodVO.asBigDecimal("CSTIPIENT"));
								itemVO.setCODENQIPI(prodVO.asBigDecimal("CODENQIPIENT"));
							}
						}
					} else {
						if (!prodVO.asBoolean("TEMIPIVENDA")) {
							// Atualiza o CST e ENQ IPI informados na aba Impostos
							if (ipiPorEmpresa != null && !ipiPorEmpresa.temIpi) {
								itemVO.setCSTIPI(ipiPorEmpresa.cstIpi);
								itemVO.setCODENQIPI(ipiPorEmpresa.enqIpi);
							} else {
								itemVO.setCSTIPI(prodVO.asBigDecimal("CSTIPISAI"));
								itemVO.setCODENQIPI(prodVO.asBigDecimal("CODENQIPISAI"));
								
								// Se o usuario selecionou na entrada um cst de devolucao(50 a 99) colocar -1 ou se informou no cabecalho algum modelo de nota
								// para a emp e parceiro, e tambem para a configuração de op nota/empresa de IPI devolvido, não renviar o cst de acordo com o produto
								if (ImpostosHelpper.temTratamentoDeIpiDevolvido(itemVO, topVO, cabVO.getCODEMP()) && itemVO.asInt("CSTIPI") != -1) {
									itemVO.setCSTIPI(BigDecimal.ONE.negate());
								}
							}
						}	
					}
				}
			}

			// This runs even in the purchase-return case above. A product with no IPI on either
			// side always ends with zero IPI fields.
			if (!prodVO.asBoolean("TEMIPICOMPRA") && !prodVO.asBoolean("TEMIPIVENDA")) {
				// Produto sem IPI na compra e na venda: zerar os campos
				itemVO.setALIQIPI(BigDecimal.ZERO);
				itemVO.setBASEIPI(BigDecimal.ZERO);
				itemVO.setVLRIPI(BigDecimal.ZERO);
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	private void preencheCamposBaseCheia(ItemNotaVO itemVO, EntityFacade dwfEntityFacade) throws Exception {
		// Each field is filled at most once per VO. containsProperty keeps an earlier value. The
		// row with key part 1 feeds the ICMS fields and the row with key part 2 feeds the ST
		// fields. If the row is missing, the FinderException leaves the fields unset.
		if (itemVO.asBigDecimal("BASEICMS") != null && !itemVO.containsProperty("BASECHEIAICMS")) {
			DynamicVO dinVO;
			try {
				dinVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ImpostoItemNota", new Object[] { itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA"), BigDecimal.valueOf(1), BigDecimal.valueOf(1) });
				if (dinVO.asDouble("BASE") != dinVO.asDouble("BASERED")) {
					itemVO.setAceptTransientProperties(true);
					// Example: BASE 1000 and BASERED 600 give a ratio of 1.6667. With BASEICMS
					// 600, BASECHEIAICMS becomes 1000.00 and BASEREDICMS becomes 600.
					itemVO.setProperty("BASECHEIAICMS", BigDecimalUtil.getRounded(getProporcaoBaseCheia(dinVO).multiply(itemVO.asBigDecimal("BASEICMS")), 2));
					itemVO.setProperty("BASEREDICMS", itemVO.asBigDecimal("BASEICMS"));
				}
			} catch (FinderException e) {
			}
		}
		if (itemVO.asBigDecimal("BASEICMS") != null && itemVO.asBigDecimal("BASESUBSTIT") != null && !itemVO.containsProperty("BASECHEIAST")) {
			DynamicVO dinVO;
			try {
				dinVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ImpostoItemNota", new Object[] { itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA"), BigDecimal.valueOf(2), BigDecimal.valueOf(1) });
				if (dinVO.asDouble("BASE") != dinVO.asDouble("BASERED")) {
					itemVO.setAceptTransientProperties(true);
					itemVO.setProperty("BASECHEIAST", BigDecimalUtil.getRounded(getProporcaoBaseCheia(dinVO).multiply(itemVO.asBigDecimal("BASESUBSTIT")), 2));
					itemVO.setProperty("BASEREDST", itemVO.asBigDecimal("BASESUBSTIT"));
				}
			} catch (FinderException e) {
			}
		}
	}

	private BigDecimal getProporcaoBaseCheia(DynamicVO dinVO) {
		// A zero BASERED gives 1, which avoids a division by zero. A zero ratio (BASE 0) also
		// becomes 1, so the full base never ends up zero.
		BigDecimal proporcao = dinVO.asDouble("BASERED") == 0 ? BigDecimal.ONE : dinVO.asBigDecimalOrZero("BASE").divide(dinVO.asBigDecimal("BASERED"), BigDecimalUtil.MATH_CTX);
		if (proporcao.compareTo(BigDecimal.ZERO) == 0) {
			proporcao = BigDecimal.ONE;
		}
		return proporcao;
	}

	/**
	 * Calcular outros impostos durante a alteração de itens.
	 */
	private void calcularOutrosImpostos(ContextoRegra ctx, boolean editando, boolean afterUpdate) throws Exception {
		// Após atualizar o valor do item, recalcula os impostos configurados na
		// TOP (tipo de operação)

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		ItemNotaVO itemNotaVO = (ItemNotaVO) ctx.getPrePersistEntityState().getNewVO().wrapInterface(ItemNotaVO.class);
		CabecalhoNotaVO cabVO = (CabecalhoNotaVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { itemNotaVO.getNUNOTA() }, CabecalhoNotaVO.class);
		DynamicVO topVO = (DynamicVO) cabVO.getTipoOperacao();

		Collection<?> impostos = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Imposto", null));

		OutrosImpostosNotaHelpper helper = null;
		if (impostos != null && !impostos.isEmpty()) {
			boolean podeApagar = true;
			helper = new OutrosImpostosNotaHelpper();
			helper.inicializaVariaveis(cabVO);

			// With a minimum-value group, the whole note is used as context, so the minimums apply
			// across all items. In that case existing taxes are cleared only if some calculation
			// applies.
			if (!temImpostosGrupoVlrMin(itemNotaVO)) {
				//Só aplica item modificado no match caso nenhum item da nota possua imposto com grupo de valor mínimo 
				helper.setItemNota(itemNotaVO);
			} else {
				helper.setConsideraContextoNotaOutrosImpostos(true);
				podeApagar = helper.temAlgumCalculo(cabVO, itemNotaVO);
			}

			// Existing taxes are cleared only when afterUpdate is false.
			if (podeApagar && !afterUpdate) {
				helper.apagarImpostos(false);
			}
		}

		if (!"G".equals(topVO.asString("CALCICMS")) || "L".equals(cabVO.getSTATUSNOTA())) {
			if (helper == null)
				helper = new OutrosImpostosNotaHelpper();

			if (helper.temAlgumCalculo(cabVO, itemNotaVO)) {
				boolean temIPI = ImpostosHelpper.temIPI(cabVO, itemNotaVO.asBigDecimal("CODPROD"));
				boolean temICMS = ImpostosHelpper.temICMS(cabVO, itemNotaVO.asBigDecimal("CODPROD"));

				helper.validarConfiguracao(topVO.asString("CALCICMS"), temIPI, temICMS);

				if ("C".equals(topVO.asString("CALCICMS")) || "G".equals(topVO.asString("CALCICMS"))) {
					// Se o cálculo de impostos estiver configurado para
					// 'Somente Outros Impostos', ao incluir um novo item, essa
					// rotina zera os valores de BASEIPI e BASEICMS para que a
					// opção 'Atualizar os Impostos' funcione corretamente.
					itemNotaVO.setBASEICMS(null);
					itemNotaVO.setBASEIPI(null);
				} else if ("D".equals(topVO.asString("CALCICMS"))
						&& ((itemNotaVO.asDouble("BASEICMS") > 0 || itemNotaVO.asDouble("BASESUBSTIT") > 0) || (itemNotaVO.asDouble("BASEICMS") == 0 && itemNotaVO.asDouble("ALIQICMS") > 0))) {

					preencheCamposBaseCheia(itemNotaVO, dwfEntityFacade);
				}

				BigDecimal codProdutoPai = (BigDecimal) JapeSession.getProperty("ItemNota.codigo.produto.pai.mp");
				calculaICMS(false, itemNotaVO, codProdutoPai, ctx, helper.isConsideraContextoNotaOutrosImpostos(), afterUpdate);
			}
		}

		// A note duplication can turn this recalculation off through the session. When the source
		// note is in the session, it is referenced so its values can be used.
		if (!JapeSession.getPropertyAsBoolean("DuplicacaoNotaHelper.evitar.validacao.total", Boolean.FALSE)) {
			ImpostosHelpper impostosHelpper = new ImpostosHelpper();
			
			if (JapeSession.getProperty("DuplicacaoNotaHelper.nota.duplicada") != null) {
				Pair notaDuplicada = (Pair) JapeSession.getProperty("DuplicacaoNotaHelper.nota.duplicada");
				impostosHelpper.referenciarNota((DynamicVO) notaDuplicada.getFirst(), (PersistentLocalEntity) notaDuplicada.getSecond());
			}
			
			impostosHelpper.calcularPisCofinsDeson(cabVO, itemNotaVO, false, true);

			// Na inclusão de item para parceiro Suframa de PIS/COFINS, recalcula todos os impostos do item
			if (!editando && ComercialUtils.ehParceiroSuframaPisCofins(cabVO, false)) {
				BigDecimal codProdutoPai = (BigDecimal) JapeSession.getProperty("ItemNota.codigo.produto.pai.mp");
				calculaICMS(true, itemNotaVO, codProdutoPai, ctx, false, afterUpdate);

				// Persiste as alterações do recálculo
				EntityFacadeFactory.getDWFFacade().saveEntity("ItemNota", itemNotaVO);
			}
		}
	}
}
