package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ProcedureCaller;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;

public class CentralFaturamento {

	private DynamicVO topFaturaVO;
	private EntityFacade dwfEntityFacade;
	private JdbcWrapper jdbcWrapper;

	// Chama a procedure AD_STP_CALCULADESPARC para o financeiro informado
	private void procDescParc(DynamicVO newFinVO) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			CallableStatement cstmt = jdbc.getConnection().prepareCall("{call AD_STP_CALCULADESPARC(?)}");
			// The call is cut off after 60 seconds. The session is closed in finally whether or
			// not the call fails.
			cstmt.setQueryTimeout(60);
			cstmt.setBigDecimal(1, newFinVO.asBigDecimal("NUFIN"));
			cstmt.execute();
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	private void ligaFaturarEstWms() throws Exception {
		ProcedureCaller procCaller = new ProcedureCaller("STP_LIGA_FATURARESTWMS");
		try {
			procCaller.execute(jdbcWrapper.getConnection());
		} catch (Exception e) {
			// The original failure is kept as the cause under a registered error code. The same is
			// done in the "desliga" counterpart.
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04658",
					new Exception("Verifique a Procedure STP_LIGA_FATURARESTWMS.", e));
		}
	}

	private void desligaFaturarEstWms() throws Exception {
		ProcedureCaller procCaller = new ProcedureCaller("STP_DESLIGA_FATURARESTWMS");
		try {
			procCaller.execute(jdbcWrapper.getConnection());
		} catch (Exception e) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04659",
					new Exception("Verifique a Procedure STP_DESLIGA_FATURARESTWMS.", e));
		}
	}

	private boolean precisaCopiarImpostos() throws Exception {

		boolean result = false;

		// With CALCICMS "D", the parameter chooses the movements: 0 none, 1 only D, 2 only E, 3
		// both. Any other parameter value also gives false. With "B", only TIPMOV D copies, and
		// every other CALCICMS value never copies.
		if ("D".equals(topFaturaVO.asString("CALCICMS"))) {
			int movimentoCopiarImpostos = MGECoreParameter.getParameterAsInt("com.copia.impostos.top.calcula.digita");

			// o parâmetro define para quais tipos de movimento (D, E ou ambos) os impostos são copiados
			switch (movimentoCopiarImpostos) {
			case 0:
				result = false;
				break;
			case 1:
				if ("D".equals(topFaturaVO.asString("TIPMOV"))) {
					result = true;
				}
				break;
			case 2:
				if ("E".equals(topFaturaVO.asString("TIPMOV"))) {
					result = true;
				}
				break;
			case 3:
				if ("D".equals(topFaturaVO.asString("TIPMOV")) || "E".equals(topFaturaVO.asString("TIPMOV"))) {
					result = true;
				}
				break;
			}
		} else if ("B".equals(topFaturaVO.asString("CALCICMS"))) {
			if ("D".equals(topFaturaVO.asString("TIPMOV"))) {
				result = true;
			}
		}

		return result;
	}

	// Copia os impostos dos itens de origem para os itens da nota, proporcionalizando
	// pela quantidade devolvida quando ela difere da quantidade original
	private boolean copiarProporcionalizarImpostosDevolucao(DynamicVO cabVO) throws Exception {

		boolean teveProporcionalizacao = false;
		// Only links to a different note are read. A row pointing back to the same NUNOTA would
		// copy an item's taxes onto itself.
		FinderWrapper finder = new FinderWrapper("CompraVendavariosPedido",
				"this.NUNOTA = ? AND this.NUNOTA <> this.NUNOTAORIG", new Object[] { cabVO.asBigDecimal("NUNOTA") });
		Collection<?> buscaTgfVar = dwfEntityFacade.findByDynamicFinderAsVO(finder);
		if (!buscaTgfVar.isEmpty()) {
			StringBuffer where = new StringBuffer();
			where.append("this.NUNOTA = ? ");
			where.append("AND this.SEQUENCIA = ? ");
			where.append("AND NOT EXISTS (SELECT D2.NUNOTA FROM TGFDIN D2 WHERE D2.NUNOTA = ? ");
			where.append("                AND D2.SEQUENCIA = ? ");
			where.append("                AND D2.CODIMP = this.CODIMP ");
			where.append("                AND D2.CODINC = this.CODINC) ");
			FinderWrapper finderDinOrigem = new FinderWrapper("ImpostoItemNota", where.toString());
			finderDinOrigem.setMaxResults(-1);

			// The user is read once, so every copied row gets the same CODUSU. DHALTER is still
			// taken per row.
			BigDecimal usuarioLogado = AuthenticationInfo.getCurrent().getUserID();

			Iterator<?> iteratorVar = buscaTgfVar.iterator();
			while (iteratorVar.hasNext()) {
				DynamicVO variosPedidosVO = (DynamicVO) iteratorVar.next();
				Object[] params = { variosPedidosVO.asBigDecimal("NUNOTAORIG"),
						variosPedidosVO.asBigDecimal("SEQUENCIAORIG"), variosPedidosVO.asBigDecimal("NUNOTA"),
						variosPedidosVO.asBigDecimal("SEQUENCIA") };
				finderDinOrigem.setFinderArguments(params);
				Collection<?> impostosItemNota = dwfEntityFacade.findByDynamicFinderAsVO(finderDinOrigem);

				DynamicVO itemOrigemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[] {
						variosPedidosVO.asBigDecimal("NUNOTAORIG"), variosPedidosVO.asBigDecimal("SEQUENCIAORIG") });
				DynamicVO itemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota",
						new Object[] { variosPedidosVO.asBigDecimal("NUNOTA"), variosPedidosVO.asBigDecimal("SEQUENCIA") });
				// Missing quantities count as zero, which avoids a null in the comparison and the
				// division below.
				BigDecimal qtdNeg = itemOrigemVO.asBigDecimalOrZero("QTDNEG");
				BigDecimal qtdDevolvida = itemVO.asBigDecimalOrZero("QTDNEG");

				BigDecimal percDevolvido = BigDecimal.ZERO;

				// Values are scaled only when the returned quantity differs from the original and
				// the original is positive. A zero original skips the division, and the rows are
				// then copied at full value. Example: original 10, returned 4 gives a ratio of
				// 0.4, so a BASE of 250.00 becomes 100.00.
				if (qtdDevolvida.compareTo(qtdNeg) != 0 && qtdNeg.doubleValue() > 0) {
					teveProporcionalizacao = true;
					percDevolvido = qtdDevolvida.divide(qtdNeg, BigDecimalUtil.MATH_CTX);
				}

				Iterator<?> iteratorDin = impostosItemNota.iterator();
				while (iteratorDin.hasNext()) {
					DynamicVO dinOrigVO = (DynamicVO) iteratorDin.next();

					// The clone loses its key and references so createEntity inserts a new row for
					// the destination item instead of addressing the origin row.
					DynamicVO dinDestVO = dinOrigVO.buildClone();
					dinDestVO.setPrimaryKey(null);
					dinDestVO.clearReferences();
					dinDestVO.setProperty("NUNOTA", variosPedidosVO.asBigDecimal("NUNOTA"));
					dinDestVO.setProperty("SEQUENCIA", variosPedidosVO.asBigDecimal("SEQUENCIA"));
					dinDestVO.setProperty("CODUSU", usuarioLogado);
					dinDestVO.setProperty("DHALTER", new Timestamp(System.currentTimeMillis()));

					// The ratio stays zero when quantities match, and then the copied values are
					// kept unchanged. A returned quantity of zero against a positive original also
					// gives a zero ratio, so those rows are copied unscaled even though the flag
					// was set.
					if (percDevolvido.doubleValue() > 0) {

						// Each field is multiplied and rounded to 2 decimals on its own. Totals
						// rebuilt from these fields can therefore be off by a cent from the scaled
						// total.
						dinDestVO.setProperty("BASE",
								BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("BASE")
										.multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));

						dinDestVO.setProperty("BASERED",
								BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("BASERED")
										.multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
						dinDestVO.setProperty("VLRREPRED",
								BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("VLRREPRED")
										.multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
						dinDestVO.setProperty("VALOR", BigDecimalUtil.getRounded(
								dinDestVO.asBigDecimalOrZero("VALOR").multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));

						dinDestVO.setProperty("VLRDIFALDEST",
								BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("VLRDIFALDEST")
										.multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
						dinDestVO.setProperty("VLRDIFALREM",
								BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("VLRDIFALREM")
										.multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
						dinDestVO.setProperty("VLRFCP", BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("VLRFCP")
								.multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));

						dinDestVO.setProperty("VLRICMSPARADIFAL",
								BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("VLRICMSPARADIFAL")
										.multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
						dinDestVO.setProperty("VLRREPDIFALFCP",
								BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("VLRREPDIFALFCP")
										.multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
						dinDestVO.setProperty("VALORDIFERENCIAL",
								BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("VALORDIFERENCIAL")
										.multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));

						dinDestVO.setProperty("BASEFCPINT",
								BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("BASEFCPINT")
										.multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
						dinDestVO.setProperty("VLRFCPINT",
								BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("VLRFCPINT")
										.multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));

						dinDestVO.setProperty("VLRREPREDSEMDESC",
								BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("VLRREPREDSEMDESC")
										.multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
						dinDestVO.setProperty("VLRCRED", BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("VLRCRED")
								.multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));

						dinDestVO.setProperty("BASEDIFAL",
								BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("BASEDIFAL")
										.multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
						dinDestVO.setProperty("BASEFCP", BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("BASEFCP")
								.multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
						dinDestVO.setProperty("BASEREDEFET",
								BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("BASEREDEFET")
										.multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
						dinDestVO.setProperty("VALOREFET",
								BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("VALOREFET")
										.multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
					}

					dwfEntityFacade.createEntity("ImpostoItemNota", (EntityVO) dinDestVO);
				}
			}
		}

		// True if at least one item had its taxes scaled, even when the ratio came out zero.
		return teveProporcionalizacao;
	}

	private PersistentLocalEntity incluiCab() throws Exception {
		return incluiCab(false);
	}
}
