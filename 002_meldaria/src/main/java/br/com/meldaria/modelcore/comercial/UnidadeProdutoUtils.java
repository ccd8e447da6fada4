/*
 * Converts product quantities and unit values between the product's registered unit (CODVOL on the
 * Produto entity) and its alternative units. Alternative units are VolumeAlternativo rows keyed by
 * product, unit code and control. Each row's QUANTIDADE is the factor, and its DIVIDEMULTIPLICA
 * flag ("D" or anything else) decides whether that factor multiplies or divides. Conversions
 * between two alternative units go through the registered unit. getVolumeAlternativo loads rows,
 * falls back to the blank control, normalizes MULTIPVLR and caches validated lookups in
 * JapeSession properties. Rounding uses getDecimaisVOA.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Types;

import javax.ejb.FinderException;

public class UnidadeProdutoUtils {

	/**
	 * Shared by every division here: 64 significant digits with HALF_UP, so a non-terminating
	 * quotient such as 1/3 is rounded instead of throwing ArithmeticException.
	 */
	private static MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);  

	public static BigDecimal converteQuantidadePorUnidadeVolume(DynamicVO produtoVO, BigDecimal quantidade, String controle, String codVolAtual, String codVolNovo) throws Exception {
		// Delegates with isProducao false, so the plain rounding path of
		// getQuantidadeVolumeCadastro is used.
		return converteQuantidadePorUnidadeVolume(produtoVO, quantidade, controle, codVolAtual, codVolNovo, false);
	}

	/**
	 * Returns quantidade expressed in codVolNovo. Alternative rows are fetched with validation on,
	 * so an alternative unit with no row for this product makes getVolumeAlternativo throw
	 * CORE_E04524 instead of returning null.
	 */
	public static BigDecimal converteQuantidadePorUnidadeVolume(DynamicVO produtoVO, BigDecimal quantidade, String controle, String codVolAtual, String codVolNovo, boolean isProducao) throws Exception {
		/*
		 * Possíveis situações: 
		 * 1) Produto volume principal -> Produto volume alternativo 
		 * 2) Produto volume alternativo -> Produto volume principal
		 * 3) Produto volume alternativo -> Produto volume alternativo
		 */

		//prioriza volume principal do produto caso volume atual ou novo estejam nulos
		codVolNovo = StringUtils.getEmptyAsNull(codVolNovo);
		// A blank or null unit code falls back to the product's CODVOL. For example, a null
		// codVolAtual with codVolNovo equal to CODVOL returns the quantity untouched at the
		// equality check below.
		codVolAtual = StringUtils.getEmptyAsNull(codVolAtual);
		if (codVolNovo == null) {
			codVolNovo = produtoVO.asString("CODVOL");
		}
		if (codVolAtual == null) {
			codVolAtual = produtoVO.asString("CODVOL");
		}

		//se os dois são iguais não calcula nada: retorna a qtd atual
		if (codVolAtual.equals(codVolNovo)) {
			return quantidade;
		}

		DynamicVO volumeAlternativoVO = null;
		// These comparisons are case-sensitive, while the existence check inside
		// getVolumeAlternativo compares with equalsIgnoreCase.
		boolean novoEhCadastro = codVolNovo.equals(produtoVO.asString("CODVOL"));
		boolean atualEhCadastro = codVolAtual.equals(produtoVO.asString("CODVOL"));
		boolean ambosSaoAlternativos = !novoEhCadastro && !atualEhCadastro;

		BigDecimal codProd = produtoVO.asBigDecimal("CODPROD");

		// Two steps through the registered unit. Example: 2 of CX (QUANTIDADE 12, not "D") becomes
		// 2 × 12 = 24 registered units. Then PC (QUANTIDADE 6, not "D") gives 24 / 6 = 4.
		if (ambosSaoAlternativos) {
			volumeAlternativoVO = getVolumeAlternativo(codProd, codVolAtual, controle, true);
			quantidade = getQuantidadeVolumeCadastro(quantidade, volumeAlternativoVO);
			volumeAlternativoVO = getVolumeAlternativo(codProd, codVolNovo, controle, true);
			quantidade = getQuantidadeVolumeAlternativo(quantidade, volumeAlternativoVO);
		} else if (novoEhCadastro) {//se é UN Padrão converte o valor atual para a UN cadastro
			volumeAlternativoVO = getVolumeAlternativo(codProd, codVolAtual, controle, true);
			// isProducao only changes the "D" branch of getQuantidadeVolumeCadastro.
			if(isProducao) {
				quantidade = getQuantidadeVolumeCadastro(quantidade, volumeAlternativoVO, true);
			}else {
				quantidade = getQuantidadeVolumeCadastro(quantidade, volumeAlternativoVO);
			}
		} else if (atualEhCadastro) {//se a UN Atual é a UN Padrão e pretende ir para uma alternativa aplica pelo volume alternativo.
			volumeAlternativoVO = getVolumeAlternativo(codProd, codVolNovo, controle, true);
			quantidade = getQuantidadeVolumeAlternativo(quantidade, volumeAlternativoVO);
		} else {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04523", new IllegalStateException("converteQuantidadePorUnidadeVolume: situação não conhecida."));
		}

		return quantidade;
	}

	/**
	 * Configures a ConversorUnidadeProduto from the item, then converts QTDNEG as a quantity field
	 * and VLRUNIT as a value field. The boolean here is true; the reverse method passes false plus
	 * a precision.
	 */
	public static void converterUNAlternativaParaUNPadrao(DynamicVO itemVO) throws Exception {
		ConversorUnidadeProduto conversor = new ConversorUnidadeProduto();
		conversor.configurarPeloItemVO(itemVO);
		conversor.converteCamposVo(itemVO, new String[] {"QTDNEG"}, new String[] {"VLRUNIT"}, true);
	}

	public static void converterUNPadraoParaUNAlternativa(DynamicVO itemVO) throws Exception {
		converterUNPadraoParaUNAlternativa(itemVO, -1);
	}

	/**
	 * precisao is passed through to converteCamposVo. The one-argument overload passes -1.
	 */
	public static void converterUNPadraoParaUNAlternativa(DynamicVO itemVO, int precisao) throws Exception {
		ConversorUnidadeProduto conversor = new ConversorUnidadeProduto();
		conversor.configurarPeloItemVO(itemVO);
		conversor.converteCamposVo(itemVO, new String[] {"QTDNEG"}, new String[] {"VLRUNIT"}, false, precisao);
	}

	/**
	 * With "D" the registered quantity is multiplied by QUANTIDADE. Any other flag, including
	 * null, divides using mathCtx. Example: 24 with QUANTIDADE 12 and no "D" gives 2. No rounding
	 * is applied here. A QUANTIDADE of zero on the divide path throws ArithmeticException.
	 */
	public static BigDecimal getQuantidadeVolumeAlternativo(BigDecimal qtdCadastro, DynamicVO voa) throws Exception {
		if ("D".equals(voa.asString("DIVIDEMULTIPLICA"))) {
			//divide
			return qtdCadastro.multiply(voa.asBigDecimal("QUANTIDADE"));
		} else {
			//multiplica
			return qtdCadastro.divide(voa.asBigDecimal("QUANTIDADE"), mathCtx);
		}
	}

	/**
	 * Values move opposite to quantities, which keeps quantity × value constant. Example: factor
	 * 12 with "D" turns 2 units into 24 and a price of 10 into 10/12 ≈ 0.8333; 24 × 0.8333… = 20 =
	 * 2 × 10. A QUANTIDADE of exactly 1.0 returns the value as is.
	 */
	public static BigDecimal getValorVolumeAlternativo(BigDecimal valor, DynamicVO voa) throws Exception {
		//converte para o volume alternativo
		if(voa.asDouble("QUANTIDADE") != 1.0) {
			if ("D".equals(voa.asString("DIVIDEMULTIPLICA"))) {
				//divide
				return valor.divide(voa.asBigDecimal("QUANTIDADE"), mathCtx);
			} else {
				//multiplica
				return valor.multiply(voa.asBigDecimal("QUANTIDADE"));
			}
		}else {
			return valor;
		}
	}

	public static BigDecimal getQuantidadeVolumeCadastro(BigDecimal qtdVoa, DynamicVO voa) throws Exception {
		return getQuantidadeVolumeCadastro(qtdVoa, voa, false);
	}

	/**
	 * A null quantity returns null. A null voa, or a factor of 1.0, returns the quantity
	 * unchanged; this is how the registered unit, for which getVolumeAlternativo may return null,
	 * is handled. Otherwise "D" divides and other flags multiply, rounded to getDecimaisVOA.
	 * Example: 24 with factor 12 and "D" gives 2.
	 */
	public static BigDecimal getQuantidadeVolumeCadastro(BigDecimal qtdVoa, DynamicVO voa, boolean isProducao) throws Exception {

		if (qtdVoa == null) {
			return null;
		}

		if (voa != null && voa.asDouble("QUANTIDADE") != 1.0) {

			if ("D".equals(voa.asString("DIVIDEMULTIPLICA"))) {
				if(isProducao) {
					BigDecimal returnAux = BigDecimalUtil.getRounded(qtdVoa.divide(voa.asBigDecimal("QUANTIDADE"), mathCtx), getDecimaisVOA());
					// Production path. If the rounded quotient is non-zero and still has more than
					// 8 decimal places, the factor 1/QUANTIDADE is fixed at 8 places and then
					// multiplied by the quantity. The non-zero check also keeps qtdVoa/qtdVoa from
					// ever dividing zero by zero. Example: 6 with factor 3 gives 6 × 0.33333333 =
					// 1.99999998.
					if(returnAux.scale() > 8 && returnAux.compareTo(BigDecimal.ZERO)!=0) {
						return qtdVoa.multiply(qtdVoa.divide(qtdVoa, mathCtx).divide(voa.asBigDecimal("QUANTIDADE"),mathCtx).setScale(8, RoundingMode.HALF_UP));
					}else {
						return BigDecimalUtil.getRounded(qtdVoa.divide(voa.asBigDecimal("QUANTIDADE"), mathCtx), getDecimaisVOA());
					}

				}else {
					return BigDecimalUtil.getRounded(qtdVoa.divide(voa.asBigDecimal("QUANTIDADE"), mathCtx), getDecimaisVOA());
				}
			}else {
				return BigDecimalUtil.getRounded(qtdVoa.multiply(voa.asBigDecimal("QUANTIDADE")), getDecimaisVOA());
			}

		}else {
			return qtdVoa;
		}


	}

	/**
	 * Uses the configured parameter with no override.
	 */
	public static int getDecimaisVOA() throws Exception {
		return getDecimaisVOA(null);
	}

	/**
	 * Método padrão para calcular a quantidade de decimais utilizada no volume alternativo
	 * @param decVlr caso informado, é usado no lugar do valor do parâmetro
	 */
	public static int getDecimaisVOA(BigDecimal decVlr) throws Exception {

		// The parameter is read on every call. A non-null decVlr replaces it, and when both are
		// null the default is 9 decimals.
		BigDecimal decVOA = (BigDecimal) MGECoreParameter.getParameter("com.decimais.calc.volume.alternativo");

		if (decVlr != null) {
			decVOA = decVlr;
		}

		if (decVOA == null) {
			decVOA = BigDecimal.valueOf(9);
		}

		/*
		 * Solução paliativa, o máximo de decimais permitido pelo BD para o campo VLRUNIT.
		 * Quando trata para campo do tipo FLOAT ou double, não é considerado a quantidade decimal do campo e sim o SCALE do número.
		 */
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		// On dialect 1 only, the result is capped at the decimal digits of ItemNota's VLRUNIT
		// column, unless that column is FLOAT or DOUBLE. Example: parameter 9 with a column of 6
		// digits returns 6. The cap can lower the value but never raise it.
		boolean isMSSql = dwfFacade.getJdbcWrapper().getDialect() == 1;
		if (isMSSql) {
			JapeSession.SessionHandle hnd = null;
			try {
				// A session is opened just to read DAO metadata. The finally block closes it even
				// when a lookup in between throws.
				hnd = JapeSession.open();
				EntityDAO iteDAO = dwfFacade.getDAOInstance("ItemNota");
				EntityPropertyDescriptor epd = (EntityPropertyDescriptor) iteDAO.getSQLProvider().getPersistentFieldsByName().get("VLRUNIT");
				if (epd.getColumnMetadata().getSqlDataType() != Types.FLOAT && epd.getColumnMetadata().getSqlDataType() != Types.DOUBLE) {
					int decDig = epd.getColumnMetadata().getDecimalDigits();
					if (decDig < decVOA.intValue()) {
						decVOA = BigDecimal.valueOf(decDig);
					}
				}
			} finally {
				JapeSession.close(hnd);
			}
		}

		return decVOA.intValue();
	}

	/**
	 * Inverse of getValorVolumeAlternativo, rounded: "D" multiplies back and other flags divide.
	 * Example: 0.8333… with factor 12 and "D" returns about 10.
	 */
	public static BigDecimal getValorVolumeCadastro(BigDecimal vlrVoa, DynamicVO voa) throws Exception {

		if (voa.asDouble("QUANTIDADE") != 1.0) {
			if ("D".equals(voa.asString("DIVIDEMULTIPLICA"))) {
				//Divide:
					return BigDecimalUtil.getRounded(vlrVoa.multiply(voa.asBigDecimal("QUANTIDADE"), mathCtx), getDecimaisVOA());

			} else {
				//Multiplica:
				return BigDecimalUtil.getRounded(vlrVoa.divide(voa.asBigDecimal("QUANTIDADE"), mathCtx), getDecimaisVOA());
			}

		} else {
			return vlrVoa;
		}
	}

	public static DynamicVO getVolumeAlternativo(BigDecimal codProd, String codVol, String controle) throws Exception {
		// Delegates without validation and without tipMov, so missing rows return null and
		// MULTIPVLR is only checked for null or non-positive values.
		return getVolumeAlternativo(codProd, codVol, controle, false);
	}

	/**
	 * Retorna o volume alternativo do produto. Quando validaExistenciaVolume for
	 * true e o volume não for encontrado (nem for o volume cadastro do produto),
	 * lança um ERROR.
	 * 
	 * @param codProd                <i>BigDecimal</i>
	 * @param codVol                 <i>String</i>
	 * @param controle               <i>String</i>
	 * @param validaExistenciaVolume <i>boolean</i> false se não deve validar se o
	 *                               volume informado é alternativo ou cadastro.
	 */
	public static DynamicVO getVolumeAlternativo(BigDecimal codProd, String codVol, String controle, boolean validaExistenciaVolume) throws Exception {
		return getVolumeAlternativo(codProd, codVol, controle, validaExistenciaVolume, null);
	}
	
	public static DynamicVO getVolumeAlternativo(BigDecimal codProd, String codVol, String controle, String tipMov) throws Exception {
		return getVolumeAlternativo(codProd, codVol, controle, false, tipMov);
	}

	/**
	 * A null codVol returns null without touching the cache or the database. A null or blank
	 * control becomes a single space, the key value of the row without a control.
	 */
	public static DynamicVO getVolumeAlternativo(BigDecimal codProd, String codVol, String controle, boolean validaExistenciaVolume, String tipMov) throws Exception {
		
		DynamicVO result = null;
		
		if (codVol != null) {
			controle = StringUtils.getEmptyAsNull(controle);
			if (controle == null) {
				controle = " ";
			}

			// A cache hit returns at once and skips the fallback, the active check, the existence
			// check and MULTIPVLR handling.
			if(CacheVolumeAlternativoProdutoVO.containsInCache(codProd, codVol, controle)) {
				return CacheVolumeAlternativoProdutoVO.getFromCache(codProd, codVol, controle);
			}
			
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			try {
				result = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("VolumeAlternativo", new Object[] { codProd, codVol, controle });
			} catch (FinderException e) {
				// The retry uses the blank control " ", so a control-specific miss falls back to
				// the general row of that unit. A second miss leaves result null.
				if (StringUtils.getEmptyAsNull(controle) != null) {
					try {
						/*
						 * if volume com controle não encontrou o volume então procura o volume sem o
						 * controle: Não é obrigatório o controle, mas caso tenha controle preenhcido
						 * então tentar achar o volume padrão se o específico não for encontrado.
						 */
						result = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("VolumeAlternativo", new Object[] { codProd, codVol, " " });
					} catch (FinderException e2) {
						//simplesmente ignora e retorna null
					}
				}
			}

			// When the parameter is at or above ValidaVolumeAtivo's value, a row with ATIVO "N"
			// counts as missing, so it goes through the existence check below.
			if (validaExistenciaVolume && MGECoreParameter.getParameterAsInt("br.com.meldaria.valida.codvol.ativo") >= ComercialUtils.TipoValidacaoEnum.ValidaVolumeAtivo
					.getValue()) {
				if ((result != null) && ("N".equals(result.asString("ATIVO")))) {
					result = null;
				}
			}

			// A missing row is only an error when codVol is not the product's own CODVOL, compared
			// case-insensitively. For the registered unit, null is returned.
			if (validaExistenciaVolume && result == null) {

				DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { codProd });

				if (!codVol.equalsIgnoreCase(prodVO.asString("CODVOL"))) {

					Exception exception = new Exception("Erro interno: o volume \"" + codVol + "\" não existe para o produto \"" + codProd + " - "
							+ prodVO.asString("DESCRPROD") + "\" com o controle \"" + controle + "\".");

					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04524", exception);

				}
			}

			if(result != null) {
				// MULTIPVLR is set to 1 on the returned VO when it is null, zero or negative. It
				// is also set to 1 when a tipMov is given, the parameter is on and
				// ComercialUtils.ehVenda rejects that movement.
				boolean paramUsaMultiplicadorDeValorSoEmVendas = MGECoreParameter.getParameterAsBoolean("com.usa.multiplicador.de.valor.so.em.vendas");
				if (result.asBigDecimal("MULTIPVLR") == null || result.asDouble("MULTIPVLR") <= 0
						|| (tipMov != null && paramUsaMultiplicadorDeValorSoEmVendas && !ComercialUtils.ehVenda(tipMov))) {
					result.setProperty("MULTIPVLR", BigDecimal.ONE);
				}
				
				// Only validated lookups are stored, under a key built from product, unit and the
				// normalized control.
				if(validaExistenciaVolume) {
					CacheVolumeAlternativoProdutoVO.putOnCache(codProd, codVol, controle, result);
				}
				
			}

		}

		return result;
	}

	/**
	 * Converts the composition item's QTDMISTURA when its CODVOL differs from the raw material's
	 * CODVOL (compared case-insensitively) and an alternative row exists. With the kit parameter
	 * on, conversion happens only on insert or update, and only when the CODVOL stored in TGFICP
	 * for this CODPROD differs from the item's. A null stored unit means no conversion.
	 */
	public static void converterVolumeAlternativoItemComposicaoProduto(DynamicVO itemComposicaoProdutoVO, boolean ehInsertOrUpdate) throws Exception {

		if (itemComposicaoProdutoVO != null) {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO prodVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { itemComposicaoProdutoVO.asBigDecimal("CODMATPRIMA") });
			boolean volumeIgual = itemComposicaoProdutoVO.asString("CODVOL").equalsIgnoreCase(prodVO.asString("CODVOL"));
			DynamicVO volAltVO = null;

			//Caso o parâmetro com.configuracao.kit.independente esteja com o valor S só converte quando o volume do item foi alterado
			boolean paramConfKitInd = MGECoreParameter.getParameterAsBoolean("com.configuracao.kit.independente");
			boolean podeAlterarVolumeKitInd = false;
			if(paramConfKitInd && ehInsertOrUpdate) {
				String oldUN = NativeSql.getString("CODVOL", "TGFICP", " CODPROD = ?", new Object[] { itemComposicaoProdutoVO.asBigDecimal("CODPROD") });
				if (oldUN != null){
					podeAlterarVolumeKitInd = !oldUN.equalsIgnoreCase(itemComposicaoProdutoVO.asString("CODVOL"));
				}
			}
			if (!volumeIgual && (!paramConfKitInd || podeAlterarVolumeKitInd)) {
				volAltVO = getVolumeAlternativo(itemComposicaoProdutoVO.asBigDecimal("CODMATPRIMA"), itemComposicaoProdutoVO.asString("CODVOL"), itemComposicaoProdutoVO.asString("CONTROLE"));
			}

			// ITEM ALTERNATIVO
			if (volAltVO != null && (!paramConfKitInd || podeAlterarVolumeKitInd)) {
				BigDecimal qtdMistura = converterVolumeAlternativoItemComposicaoProduto(volAltVO, (BigDecimal) itemComposicaoProdutoVO.asBigDecimal("QTDMISTURA"), ehInsertOrUpdate);
				// The converted quantity is stored rounded to 9 decimals, no matter what
				// getDecimaisVOA returns.
				itemComposicaoProdutoVO.setProperty("QTDMISTURA", BigDecimalUtil.getRounded(qtdMistura, 9));
			}
		}

	}

	/**
	 * The direction depends on ehInsertOrUpdate. On insert or update, "D" divides; otherwise "D"
	 * multiplies. A null quantity or null factor becomes zero. Any exception, such as dividing by
	 * a zero factor, leaves qtd as it was before the conversion.
	 */
	private static BigDecimal converterVolumeAlternativoItemComposicaoProduto(DynamicVO volAltVO, BigDecimal qtd, boolean ehInsertOrUpdate) {
		qtd = BigDecimalUtil.getValueOrZero(qtd);
		if (volAltVO != null) {
			boolean divide = ehInsertOrUpdate ? "D".equals(volAltVO.asString("DIVIDEMULTIPLICA")) : !"D".equals(volAltVO.asString("DIVIDEMULTIPLICA"));
			try {
				if (divide) {
					qtd = BigDecimalUtil.getRounded(qtd.divide(BigDecimalUtil.getValueOrZero(volAltVO.asBigDecimal("QUANTIDADE")), mathCtx), getDecimaisVOA());
				} else {
					qtd = BigDecimalUtil.getRounded(qtd.multiply(BigDecimalUtil.getValueOrZero(volAltVO.asBigDecimal("QUANTIDADE")), mathCtx), getDecimaisVOA());
				}
			} catch (Exception e) {
				//em caso de falha mantém a quantidade sem conversão
			}

		}
		return qtd;
	}
	
	/**
	 * Only on dialect 1: looks up TGFVOL case-insensitively and returns the unit code as stored.
	 * With no match, or on any other dialect, the input is returned unchanged. The query and
	 * result set are released in finally.
	 */
	public static String getUnidadeVolume(String codVol, JdbcWrapper jdbc) throws Exception {
		
		//dialeto 1: MSSQL
		if(jdbc.getDialect() == 1){
			
			NativeSql queBuscaVolume = null;
			ResultSet rs = null;
			try{
				
				queBuscaVolume = new NativeSql(jdbc);
				queBuscaVolume.appendSql("SELECT CODVOL FROM TGFVOL WHERE UPPER(CODVOL) = UPPER(:CODVOL)");
				queBuscaVolume.setNamedParameter("CODVOL", codVol);
				rs = queBuscaVolume.executeQuery();
				
				if(rs.next()){
					return rs.getString("CODVOL");
				}
				
			}finally{
				NativeSql.releaseResources(queBuscaVolume);
				JdbcUtils.closeResultSet(rs);
			}
			
		}
		
		return codVol;
	}

	/**
	 * Same factor rule as getValorVolumeAlternativo, but a null row also returns the input, and
	 * the result is rounded to the row's QTDDECIMAISUPF.
	 */
	public static BigDecimal getValorUnitarioFETHABAlternativo(DynamicVO volAltVO, BigDecimal valorUnitario, BigDecimal codProduto, String codVolume, String codControle) throws Exception {

		if (volAltVO != null && volAltVO.asDouble("QUANTIDADE") != 1.0) {
			BigDecimal vlrUnitario;
			if ("D".equals(volAltVO.asString("DIVIDEMULTIPLICA"))) {
				//divide
				vlrUnitario = valorUnitario.divide(volAltVO.asBigDecimal("QUANTIDADE"), mathCtx);
			} else {
				//multiplica
				vlrUnitario = valorUnitario.multiply(volAltVO.asBigDecimal("QUANTIDADE"));
			}
			return BigDecimalUtil.getRounded(vlrUnitario, volAltVO.asInt("QTDDECIMAISUPF"));
		} else {
			return valorUnitario;
		}
	}

	/**
	 * Per-session cache kept in JapeSession properties. Entries live only as long as the current
	 * session's property map.
	 */
	private static class CacheVolumeAlternativoProdutoVO {
	
		private final static String KEY = "UnidadeProdutoUtils.volume.alternativo.por.produto";
		
		private static DynamicVO getFromCache(BigDecimal codProd, String codVol,String controle) {
			return (DynamicVO) JapeSession.getProperty(buildCacheKey(codProd, codVol, controle));
		}
	
		private static boolean containsInCache(BigDecimal codProd, String codVol,String controle) {
			return JapeSession.getProperties().containsKey(buildCacheKey(codProd, codVol, controle));
		}
		
		private static String buildCacheKey(BigDecimal codProd, String codVol,String controle){
			// Key format is KEY:codProd:codVol:controle. The control is already normalized, so the
			// blank control appears as a single space.
			return KEY + ":" + codProd +  ":" + StringUtils.getNullAsEmpty(codVol) + ":" + controle;
		}
		
		private static void putOnCache(BigDecimal codProd, String codVol,String controle, DynamicVO vo) {
			JapeSession.putProperty(buildCacheKey(codProd, codVol, controle), vo);
		}
		
	}

}
