/*
 * Resolves a product's stock-control settings for a company, starting from the Produto row and
 * letting an EmpresaProdutoImpostos row override them field by field. Results are cached per
 * JapeSession under a key made of the class name, company and product. Repeated calls in one
 * session therefore return the same ControleEstoqueInfo instance, and changes to its public fields
 * are seen by later callers.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;

import javax.ejb.FinderException;

public class ControleEstoqueHelper {
	public static ControleEstoqueInfo getControleInfo(BigDecimal codEmp, BigDecimal codProd) throws Exception {
		String cacheKey = ControleEstoqueHelper.class.getName() + ":controleEstoque_produto_cachekey" + "_" + codEmp
				+ "_" + codProd;
		// A null company is looked up as zero.
		codEmp = BigDecimalUtil.getValueOrZero(codEmp);
		ControleEstoqueInfo ci = null;
		if (JapeSession.hasCurrentSession())
			ci = (ControleEstoqueInfo) JapeSession.getProperty(cacheKey);
		if (ci == null) {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO pemVO = null;
			// A missing company row is not an error. Only the product lookup can fail with
			// FinderException.
			try {
				pemVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("EmpresaProdutoImpostos",
						new Object[] { codEmp, codProd });
			} catch (FinderException e) {
			}
			DynamicVO prodVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { codProd });
			ci = new ControleEstoqueInfo();
			ci.configPorEmpresa = "N";
			ci.tipContEst = prodVO.asString("TIPCONTEST");
			ci.lisContEst = prodVO.asString("LISCONTEST");
			ci.titContEst = prodVO.asString("TITCONTEST");
			ci.usaDataFab = prodVO.asBoolean("USALOTEDTFAB");
			ci.usaDataVal = prodVO.asBoolean("USALOTEDTVAL");
			ci.localizacao = prodVO.asString("LOCALIZACAO");
			ci.estMax = prodVO.asBigDecimal("ESTMAX");
			ci.estMin = prodVO.asBigDecimal("ESTMIN");
			// The company row overrides only when its TIPCONTEST is set. Each other field falls
			// back to the product value when null, while lisContEst and titContEst are blanked.
			// For example, a product USALOTEDTFAB of true with a null company value stays true,
			// while a company value of N gives false.
			if ((pemVO != null) && (pemVO.asString("TIPCONTEST") != null)) {
				ci.configPorEmpresa = "S";
				ci.tipContEst = (String) nullValue(pemVO.asString("TIPCONTEST"), ci.tipContEst);
				ci.lisContEst = "";
				ci.titContEst = "";
				ci.usaDataFab = "S".equals(nullValue(pemVO.asString("USALOTEDTFAB"), ci.usaDataFab ? "S" : "N"));
				ci.usaDataVal = "S".equals(nullValue(pemVO.asString("USALOTEDTVAL"), ci.usaDataVal ? "S" : "N"));
				ci.localizacao = (String) nullValue(pemVO.asString("LOCALIZACAO"), ci.localizacao);
				ci.estMax = (BigDecimal) nullValue(pemVO.asBigDecimal("ESTMAX"), ci.estMax);
				ci.estMin = (BigDecimal) nullValue(pemVO.asBigDecimal("ESTMIN"), ci.estMin);
			}

			// Without a session nothing is cached, so each call reloads both rows.
			if (JapeSession.hasCurrentSession())
				JapeSession.putProperty(cacheKey, ci);
		}
		return ci;
	}

	private static Object nullValue(Object o, Object def) {
		return o != null ? o : def;
	}

	public static class ControleEstoqueInfo {
		public String configPorEmpresa;

		public String tipContEst;

		public String titContEst;

		public String lisContEst;

		public String localizacao;

		public boolean usaDataVal;

		public boolean usaDataFab;

		public BigDecimal estMax;

		public BigDecimal estMin;
	}
}
