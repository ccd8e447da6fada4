package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;

public class ComercialUtils{

	/**
	 * Holds a table unique number and its sale value. The no-arg constructor leaves both null.
	 */
	public static class PrecoTabela{
		private BigDecimal nuTab;
		private BigDecimal valorVenda;

		public PrecoTabela(){
			this.nuTab = null;
			this.valorVenda = null;
		}

		public PrecoTabela(BigDecimal nuTab, BigDecimal valorVenda){
			this.nuTab = nuTab;
			this.valorVenda = valorVenda;
		}

		public void setNuTab(BigDecimal nuTab){
			this.nuTab = nuTab;
		}

		public void setValorVenda(BigDecimal valorVenda){
			this.valorVenda = valorVenda;
		}

		public BigDecimal getNuTab(){
			return this.nuTab;
		}

		public BigDecimal getValorVenda(){
			return this.valorVenda;
		}
	}

	/**
	 * The fields are package-private and are read directly, for example qtdEst when checking stock
	 * for a promotion's local.
	 */
	public static class ResultadoValidaEstoque{
		BigDecimal qtdEst;
		String valEst;

		public BigDecimal getQtdEst(){
			return qtdEst;
		}

		public String getValEst(){
			return valEst;
		}
	}

	/**
	 * Retorna o parceiro GNRE de uma nota baseado na UF. Consulta o campo 'CODPARCSECRECEST' da UF da cidade do parceiro.
	 *
	 * @param cabVO
	 * @return
	 * @throws Exception
	 */
	public static BigDecimal getParceiroGNRE(DynamicVO cabVO) throws Exception{

		DynamicVO empVO = cabVO.asDymamicVO("Empresa").asDymamicVO("EmpresaFinanceiro");
		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");

		// No GNRE partner is returned when the TOP or the financial company does not generate
		// GNRE, or when both ST values are zero.
		if (!topVO.asBoolean("GERAGNRE") || !empVO.asBoolean("GERAGNRE") || (cabVO.asDouble("VLRSUBST") == 0 && cabVO.asDouble("VLRSTEXTRANOTATOT") == 0)){
			return BigDecimal.ZERO;
		}

		JdbcWrapper jdbcWrapper = null;
		try{
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbcWrapper);
			sql.appendSql("SELECT UFS.CODPARCSECRECEST ");
			sql.appendSql("FROM TGFPAR PAR ");
			sql.appendSql(", TSICID CID ");
			sql.appendSql(", TSIUFS UFS ");
			sql.appendSql("WHERE PAR.CODPARC = ? ");
			sql.appendSql("AND CID.CODCID = PAR.CODCID ");
			sql.appendSql("AND UFS.CODUF = CID.UF ");
			sql.addParameter(cabVO.getProperty("CODPARC"));

			ResultSet rset = sql.executeQuery();
			if (rset.next()){
				// A null CODPARCSECRECEST becomes zero. A partner with no row also ends in zero
				// below.
				return BigDecimalUtil.getValueOrZero(rset.getBigDecimal("CODPARCSECRECEST"));
			}
		}finally{
			// The session is closed even when the method returns from inside the try.
			JdbcWrapper.closeSession(jdbcWrapper);
		}
		return BigDecimal.ZERO;
	}

	/**
	 * M?todo nem c?digo de Parceiro nem c?digo de Local
	 * 
	 * @param data
	 * @param codProd
	 * @param finalidade
	 * @return Percentual de Desconto Promocional
	 * @throws Exception
	 */
	public static DescontoPromocao getPercentualPromocao(Timestamp data, BigDecimal codProd, int finalidade) throws Exception{
		ParametrosPercentualPromocao params = new ParametrosPercentualPromocao();
		params.data = data;
		params.codProd = codProd;
		params.finalidade = 1;
		params.codParc = BigDecimal.ZERO;
		params.codEmp = BigDecimal.ONE;

		return getPercentualPromocao(params);
	}

	/**
	 * M?todo nem c?digo de Parceiro nem c?digo de Local. Necess?rio para buscar promo??o por Tipo de Neg?cio.
	 *
	 * @param data
	 * @param codProd
	 * @param finalidade
	 * @param tgfTPV
	 * @return Percentual de Desconto Promocional
	 * @throws Exception
	 */
	public static DescontoPromocao getPercentualPromocao(Timestamp data, BigDecimal codProd, int finalidade, DynamicVO tgfTPV) throws Exception{
		ParametrosPercentualPromocao params = new ParametrosPercentualPromocao();
		params.data = data;
		params.codProd = codProd;
		params.finalidade = 1;
		params.codParc = BigDecimal.ZERO;
		params.codEmp = BigDecimal.ONE;
		params.tpvVO = tgfTPV;

		return getPercentualPromocao(params);

	}

	/**
	 * M?todo que recupera o maior percentual de desconto promocional utilizando c?digo de parceiro e de localidade
	 * 
	 * @param data
	 * @param codParc
	 * @param codProd
	 * @param codEmp
	 * @param codLocal
	 * @param finalidade
	 * @return Percentual de Desconto Promocional
	 * @throws Exception
	 */
	public static DescontoPromocao getPercentualPromocao(Timestamp data, BigDecimal codParc, BigDecimal codProd, BigDecimal codEmp, BigDecimal codLocal, int finalidade) throws Exception{
		ParametrosPercentualPromocao params = new ParametrosPercentualPromocao();
		params.data = data;
		params.codParc = codParc;
		params.codProd = codProd;
		params.codEmp = codEmp;
		params.codLocal = codLocal;
		params.finalidade = finalidade;

		return getPercentualPromocao(params);
	}

	/**
	 * M?todo que recupera o maior percentual de desconto promocional utilizando c?digo de parceiro e de localidade
	 *
	 * @param data
	 * @param codParc
	 * @param codProd
	 * @param codEmp
	 * @param codLocal
	 * @param finalidade
	 * @param tgfTPV
	 * @return Percentual de Desconto Promocional
	 * @throws Exception
	 */
	public static DescontoPromocao getPercentualPromocao(Timestamp data, BigDecimal codParc, BigDecimal codProd, BigDecimal codEmp, BigDecimal codLocal, int finalidade, DynamicVO tgfTPV) throws Exception{
		ParametrosPercentualPromocao params = new ParametrosPercentualPromocao();
		params.data = data;
		params.codParc = codParc;
		params.codProd = codProd;
		params.codEmp = codEmp;
		params.codLocal = codLocal;
		params.finalidade = finalidade;
		params.tpvVO = tgfTPV;

		return getPercentualPromocao(params);
	}

	/**
	 * Método que recupera o maior percentual de desconto promocional usando parceiro, empresa e vendedor da nota.
	 *
	 * @param notaVO
	 * @param data
	 * @param codProd
	 * @param codLocal
	 * @param finalidade
	 * @param tgfTPV
	 * @return Percentual de Desconto Promocional
	 * @throws Exception
	 */
	public static DescontoPromocao getPercentualPromocao(DynamicVO notaVO, Timestamp data, BigDecimal codProd, BigDecimal codLocal, int finalidade, DynamicVO tgfTPV) throws Exception{
		ParametrosPercentualPromocao params = new ParametrosPercentualPromocao();
		params.data = data;
		params.codParc = notaVO.asBigDecimalOrZero("CODPARC");
		params.codProd = codProd;
		params.codEmp = notaVO.asBigDecimalOrZero("CODEMP");
		params.codLocal = codLocal;
		params.finalidade = finalidade;
		params.codVend = notaVO.asBigDecimalOrZero("CODVEND");
		params.tpvVO = tgfTPV;

		return getPercentualPromocao(params);
	}


	/**
	 * Método que recupera o maior percentual de desconto promocional utilizando os parâmetros passados
	 *
	 *
	 * @return Percentual de Desconto Promocional
	 * @throws Exception
	 */
	public static DescontoPromocao getPercentualPromocao(ParametrosPercentualPromocao params) throws Exception{
		JdbcWrapper jdbc = null;
		DescontoPromocao result = new DescontoPromocao();
		try{
			// The result starts with zero value and local, so a caller gets a zero discount when
			// no promotion row matches.
			result.valor = BigDecimalUtil.ZERO_VALUE;
			result.codLocal = BigDecimalUtil.ZERO_VALUE;

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			boolean habilitaDescPromoPorLocal = MGECoreParameter.getParameterAsBoolean("mgecom.aplicar.desconto.promocional.por.local");
			boolean habilitaDescPromoPorVol = MGECoreParameter.getParameterAsBoolean("mgecom.aplicar.desconto.promocional.por.volume");

			boolean habilitaDescPromoPorControle = MGECoreParameter.getParameterAsBoolean("com.utiliza.controle");

			validarDescontosGrandesCargas();

			DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { params.getCodProd() });

			DynamicVO parcVO = null;

			// The partner is only loaded for a non-zero code. Without it GRUPODESCPARC is bound as
			// an empty string.
			if (BigDecimalUtil.getValueOrZero(params.getCodParc()).intValue() != 0){
				parcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { params.getCodParc() });
			}

			jdbc = dwfEntityFacade.getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);

			sql.loadSql(ComercialUtils.class, "queTGFDES.sql");

			// The same parameter is read again in posicionaMaiorDescontoPromocao, so the
			// uncommented SQL block and the row selection there stay in step.
			if (MGECoreParameter.getParameterAsBoolean("mge.usar.maior.desconto.promocional")){
				sql.removeSQLComment("MAIOR_DESCONTO_PROMOCIONAL");
			}

			// Operação com moeda estrangeira na TOP da nota
			DynamicVO cabVO = null;
			if (params != null && params.getNuNota() != null)
			{
				cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", params.getNuNota());
				DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
				// The foreign currency block is only enabled when a note number is given and the
				// note's TOP has OPERCOMMOEDA = 'S'.
				if (topVO != null && "S".equals(topVO.asString("OPERCOMMOEDA")))
					sql.removeSQLComment("$OPERACAO_MOEDA$");
			}

			sql.setNamedParameter("DT", params.getData());
			sql.setNamedParameter("CODEMP", params.getCodEmp());
			sql.setNamedParameter("CODPARC", params.getCodParc());
			sql.setNamedParameter("CODPROD", params.getCodProd());

			// The user's company is only bound when someone is logged in and the parameters allow
			// it. Otherwise zero is bound.
			if (AuthenticationInfo.getCurrentOrNull() != null && params.permiteEmpresaDoUsuario){
				sql.setNamedParameter("CODEMPUSU", BigDecimalUtil.getValueOrZero(AuthenticationInfo.getCurrent().getUsuVO().getCODEMP()));
			}else{
				sql.setNamedParameter("CODEMPUSU", BigDecimal.ZERO);
			}

			//Busca os descontos promocionais de acordo com a tabela de preço
			BigDecimal codTab = params.getCodTab();

			if (codTab == null){
				if (params.getNutab() != null){
					// The table code is cached per transaction, keyed by nutab and partner. ZERO
					// is cached when no row is found, so later calls in the same transaction skip
					// the query.
					String cacheKey = "ComercialUtils.getPercentualPromocao:" + params.getNutab() + ":" + params.getCodParc();

					JapeSession.TXCacheEntry ce = JapeSession.getFromTXCache(cacheKey);
					if (ce == null){
						NativeSql sqlCodTab = new NativeSql(jdbc);

						// A nutab of zero means the partner's own table, read from TGFPAR joined
						// with TGFCPL. Any other value is looked up in TGFTAB.
						if (params.getNutab().intValue() == 0){
							sqlCodTab.appendSql(" SELECT");
							sqlCodTab.appendSql("    PAR.CODTAB");
							sqlCodTab.appendSql(" FROM TGFCPL CPL, TGFPAR PAR");
							sqlCodTab.appendSql(" WHERE");
							sqlCodTab.appendSql("    PAR.CODPARC = :CODPARC");
							sqlCodTab.appendSql("    AND CPL.CODPARC = PAR.CODPARC");

							sqlCodTab.setNamedParameter("CODPARC", params.getCodParc());
						}else{
							sqlCodTab.appendSql(" SELECT CODTAB FROM TGFTAB WHERE NUTAB = :NUTAB");

							sqlCodTab.setNamedParameter("NUTAB", params.getNutab());
						}

						ResultSet rsetCodTab = sqlCodTab.executeQuery();
						if (rsetCodTab.next()){
							codTab = rsetCodTab.getBigDecimal(1);
						}else{
							codTab = BigDecimal.ZERO;
						}
						JapeSession.putOnTXCache(cacheKey, codTab);
					}else{
						codTab = (BigDecimal) ce.get();
					}
				}else{
					int tipTabPreco = MGECoreParameter.getParameterAsInt("os.tipo.tabela.preco");

					BigDecimal codTipoVenda = params.getTpvVO() != null ? params.getTpvVO().asBigDecimal("CODTIPVENDA") : null;
					codTab = getCodTabelaPreco(params.getCodEmp(), params.getCodParc(), params.getCodVend(), codTipoVenda, params.getCodLocal(), params.getData(), tipTabPreco);
				}
				// codTab is never null after this point. Zero sends the price lookup below to
				// obtemPrecoTabelaZero.
				codTab = BigDecimalUtil.getValueOrZero(codTab);
			}

			sql.setNamedParameter("CODTAB", codTab);

			// Finalidade 0 filters by the given local with 'V'. Finalidade 2 uses 'C' and
			// finalidade 1 or any other value uses 'A', both with local zero.
			if (params.getFinalidade() == 0){
				sql.setNamedParameter("CODLOCAL", params.getCodLocal());
				sql.setNamedParameter("FINALIDADE", "V");
			}else if (params.getFinalidade() == 2){
				sql.setNamedParameter("CODLOCAL", BigDecimal.ZERO);
				sql.setNamedParameter("FINALIDADE", "C");
			}else{
				sql.setNamedParameter("CODLOCAL", BigDecimal.ZERO);
				sql.setNamedParameter("FINALIDADE", "A");
			}

			// Each branch replaces the same placeholder in the SQL buffer. Because they are
			// chained with else-if, at most one local filter is written. With no local given and
			// finalidade 1, the placeholder is left as a comment.
			if (!BigDecimalUtil.isEmpty(params.getCodLocal()) && params.getFinalidade() == 1 && habilitaDescPromoPorLocal){
				StringUtils.replaceString("/* ${DESCONTO_POR_LOCAL} */",
						" AND (nullValue(DES.APLICDESCPORLOCAL, 'N') = 'N' OR (nullValue(DES.APLICDESCPORLOCAL, 'N') = 'S' AND DES.CODLOCAL = :CODLOCALDESC)) ", sql.getSqlBuf());

				sql.setNamedParameter("CODLOCALDESC", params.getCodLocal());
			}else if (params.getCodLocal() != null && params.getCodLocal().compareTo(BigDecimalUtil.ZERO_VALUE) == 0 && params.getFinalidade() == 2){
				StringUtils.replaceString("/* ${DESCONTO_POR_LOCAL} */",
						" AND (nullValue(DES.APLICDESCPORLOCAL, 'N') = 'N' OR (nullValue(DES.APLICDESCPORLOCAL, 'N') = 'S' AND EXISTS (SELECT TGFEST.CODLOCAL FROM TGFEST WHERE TGFEST.ATIVO = 'S' AND TGFEST.CODPROD = :CODPROD AND TGFEST.CODLOCAL = DES.CODLOCAL)))",
						sql.getSqlBuf());

				sql.setNamedParameter("CODPROD", params.getCodProd());
			}else if (params.getCodLocal() != null && params.getCodLocal().compareTo(BigDecimalUtil.ZERO_VALUE) == 0){
				StringUtils.replaceString("/* ${DESCONTO_POR_LOCAL} */", " AND (nullValue(DES.APLICDESCPORLOCAL, 'N') = 'N')", sql.getSqlBuf());
			}

			if (habilitaDescPromoPorVol){
				StringUtils.replaceString("/* ${DESCONTO_POR_VOLUME} */", " AND (DES.CODVOL = :CODVOL OR DES.CODVOL IS NULL )", sql.getSqlBuf());

				sql.setNamedParameter("CODVOL", params.getCodVol());
			}

			if (habilitaDescPromoPorControle){
				// C?digo faz parte da solu??o: com.utiliza.controle.
				if (params.getFinalidade() == 1 || params.getFinalidade() == 0){
					StringUtils.replaceString("/* ${DESCONTO_POR_CONTROLE} */",
							" AND ((nullValue(DES.USADESCCTRL, 'N') = 'S' AND DES.CONTROLE = :CONTROLE) OR DES.CONTROLE IS NULL) ", sql.getSqlBuf());
					sql.setNamedParameter("CONTROLE", StringUtils.getNullAsEmpty(params.controle));
					if (params.controle != null){
						StringUtils.replaceString("/* ${DESCONTO_POR_CONTROLE} */",
								" AND (DES.CONTROLE = :CONTROLE) ", sql.getSqlBuf());
						sql.setNamedParameter("CONTROLE", params.controle);
					}else{
						StringUtils.replaceString("/* ${DESCONTO_POR_CONTROLE} */",
								" AND (DES.CONTROLE IS NULL) ", sql.getSqlBuf());
					}
				}

				String controle = JapeSession.getPropertyAsString("mgecom.consultaprodutos.detalhespreco.controle");

				// A control equal to a single space counts as no control.
				if (params.getFinalidade() == 2 && controle != null && !controle.equals(" ")){
					StringUtils.replaceString("/* ${DESCONTO_POR_CONTROLE} */", " AND (DES.USADESCCTRL = 'S' AND DES.CONTROLE = :CONTROLE) ",
							sql.getSqlBuf());
					sql.setNamedParameter("CONTROLE", StringUtils.getNullAsEmpty(controle));
				}

				if (params.getFinalidade() == 2 && JapeSession.getPropertyAsBoolean("mgecom.vendaassistida.controle", false)){
					StringUtils.replaceString("/* ${DESCONTO_POR_CONTROLE} */", " AND (DES.CONTROLE IS NULL) ", sql.getSqlBuf());
				}
			}

			sql.setNamedParameter("GRUPODESCPARC", parcVO == null ? "" : StringUtils.getNullAsEmpty(parcVO.asString("ComplementoParc.GRUPODESCPARC")));
			sql.setNamedParameter("GRUPODESCPROD", StringUtils.getNullAsEmpty(prodVO.asString("GRUPODESCPROD")));

			BigDecimal codVend = BigDecimalUtil.getValueOrZero(params.getCodVend());
			sql.setNamedParameter("CODVEND", codVend);

			String grupoDescVend = "";
			if (codVend.intValue() != 0){
				try{
					DynamicVO vendedorVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Vendedor", codVend);
					grupoDescVend = StringUtils.getNullAsEmpty(vendedorVO.asString("GRUPODESCVEND"));
				}catch (Exception e){}
			}

			sql.setNamedParameter("GRUPODESCVEND", grupoDescVend);

			// This price is the base used to turn monetary and sale price discounts into
			// percentages.
			PrecoTabela precoTabela = BigDecimalUtil.getValueOrZero(codTab).intValue() == 0? obtemPrecoTabelaZero(params.getCodProd(), null, params.getData(), null,
											null, params.getCodEmp()) : calculaPrecoTabela(codTab, params.getCodProd());

			DescontoPromocao descPromo = posicionaMaiorDescontoPromocao(sql, precoTabela.getValorVenda());
			descPromo = GestaoVerbaHelper.validaVinculoDescontoPromocional(descPromo, params.getCodProd());
			if (descPromo != null){
				result.nuPromocao = descPromo.getNuPromocao();
				result.liquidacao = descPromo.isLiquidacao();
				result.aplicaDescontoPorLocal = descPromo.isAplicaDescontoPorLocal();
				result.codVol = descPromo.getCodVol();

				//Desconto pode ser monetário, valor de venda ou percentual
				if (descPromo.getValor().doubleValue() > 0d){
					result.valor = descPromo.getValor();
					result.tipo = 0;
				}else if (descPromo.getValorVenda().doubleValue() > 0d){
					result.valorVenda = descPromo.getValorVenda();
					result.tipo = 2;
				}else{
					result.valor = descPromo.getPercentual();
					result.tipo = 1;
				}

				//Desconsidera o desconto quando o local da promoção não tem estoque
				if (params.getFinalidade() == 1){
					result.codLocal = descPromo.getCodLocal();
					if (result.codLocal.compareTo(BigDecimal.ZERO) != 0){
						ResultadoValidaEstoque ve = ComercialUtils.validaEstoque(params.getCodEmp(), result.codLocal, params.getCodProd(), "[TODOS]", null);
						if (ve.qtdEst.doubleValue() <= 0d){
							if(result.tipo == 2) result.tipo = 0;
							result.valor = BigDecimalUtil.ZERO_VALUE;
						}
					}
				}else{
					//Compara com o controle de Local
					if (result.aplicaDescontoPorLocal && habilitaDescPromoPorLocal){
						result.codLocal = descPromo.getCodLocal();
					}
				}
			}

			/* Desconto Promoção de acordo com Tipo de Neg?cio somente se n?o for compra */
			DescontoPromocao descProm = null;
			boolean ehCompra = false;
			if (cabVO != null) {
				String tipMov = cabVO.asString("TIPMOV");

				ehCompra = ehCompra(tipMov);
			}
			// A quantity discount is only looked for when the note is not a purchase, a sale type
			// was given and a promotion was found. When one exists, it overwrites value, local and
			// type.
			if(!ehCompra){		
			
				if (params.getTpvVO() != null && result.nuPromocao != null){
					descProm = temDescontoPorQuantidade(result.nuPromocao, params, 1);
				}
			
				if (descProm != null && descProm.isDescontoPorQuantidade()){
					result.valor = descProm.getValor();
					result.codLocal = descProm.getCodLocal();
					result.descontoPorQuantidade = descProm.isDescontoPorQuantidade();
					result.tipo = descProm.getTipo();
				}
			}
		}finally{
			JdbcWrapper.closeSession(jdbc);
		}

		return result;
	}

	/**
	 * Calcula o preço do produto na tabela de preço vigente na data de hoje.
	 * @param codTab
	 * @param codProd
	 * @return
	 * @throws Exception
	 */
	private static PrecoTabela calculaPrecoTabela(BigDecimal codTab, BigDecimal codProd) throws Exception{
		PrecoTabela precoTabela = new PrecoTabela();

		// The price comes from the table in force today, not on the date passed in params.
		Timestamp dataVigor = new Timestamp(TimeUtils.getToday());
		precoTabela.setNuTab(ComercialUtils.getNumeroUnicoTabela(dataVigor, codTab));
		precoTabela.setValorVenda(ComercialUtils.obtemPreco2(precoTabela.getNuTab(), codProd, null));

		return precoTabela;
	}

	/**
	 * Walks the discount rows. When mge.usar.maior.desconto.promocional is off, only the first row
	 * is kept, so the query's row order decides. When it is on, every row is read and the one with
	 * the highest percentage wins, after monetary and sale price discounts are turned into
	 * percentages of precoProd.
	 */
	private static DescontoPromocao posicionaMaiorDescontoPromocao(NativeSql sql, BigDecimal precoProd) throws Exception{
		ResultSet rset = null;
		DescontoPromocao descRetornado = null;
		try{
			rset = sql.executeQuery();

			while (rset.next()){
				DescontoPromocao descPromo = new DescontoPromocao();

				descPromo.setCodTab(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("CODTAB")));
				descPromo.setValor(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRDESC")));
				descPromo.setPercentual(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("PERCENTUAL")));
				descPromo.setValorVenda(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRVENDA")));
				descPromo.setCodLocal(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("CODLOCAL")));
				descPromo.setNuPromocao(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("NUPROMOCAO")));
				descPromo.setLiquidacao("S".equals(rset.getString("LIQUIDACAO")));
				descPromo.setAplicaDescontoPorLocal("S".equals(rset.getString("APLICDESCPORLOCAL")));
				descPromo.setCodVol(rset.getString("CODVOL"));

				if (!MGECoreParameter.getParameterAsBoolean("mge.usar.maior.desconto.promocional")){
					descRetornado = descPromo;
					break;
				}else{
					if (descRetornado == null){
						descRetornado = descPromo;
					}
				}

				if (descPromo.getValor().doubleValue() > 0d){
					//Convertendo o desconto em valor para percentual para ser comparado com o desconto em percentual	
					BigDecimal percentual = descPromo.getValor().multiply(BigDecimal.valueOf(100L)).divide(precoProd, 2, RoundingMode.HALF_UP);
					descPromo.setPercentual(percentual);
				}

				if (descPromo.getValorVenda().doubleValue() > 0d){
					//Convertendo o valor de venda em percentual para ser comparado com o desconto em percentual	
					BigDecimal percentual = precoProd.subtract(descPromo.getValorVenda()).multiply(BigDecimal.valueOf(100L)).divide(precoProd, 2, RoundingMode.HALF_UP);
					descPromo.setPercentual(percentual);
				}

				// The comparison is strict, so on a tie the earlier row stays. The first row is
				// compared against itself.
				if (descPromo.getPercentual().doubleValue() > descRetornado.getPercentual().doubleValue()){
					descRetornado = descPromo;
				}
			}

		}finally{
			JdbcUtils.closeResultSet(rset);
		}

		return descRetornado;
	}

}
