package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.ProdutoVO;
import br.com.meldaria.modelcore.helper.wms.IWmsHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class WmsHelper implements IWmsHelper {

	/**
	 * Sixty-four digits with HALF_UP let non-terminating quotients such as 1/3 divide without an
	 * ArithmeticException. Results are then rounded to 4 places.
	 */
	private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);

	public static class UnidadeAlternativaInfo {
		String codVol;
		BigDecimal qtd;
		String divideMultiplica;

		public String getCodVol() {
			return codVol;
		}

		public String getDivideMultiplica() {
			return divideMultiplica;
		}

		public BigDecimal getQtd() {
			return qtd;
		}

		public void setCodVol(String codVol) {
			this.codVol = codVol;
		}

		public void setDivideMultiplica(String divideMultiplica) {
			this.divideMultiplica = divideMultiplica;
		}

		public void setQtd(BigDecimal qtd) {
			this.qtd = qtd;
		}
	}

	/**
	 * 
	 * Converte uma quantidade do volume codVolAtual para o respectivo valor no
	 * volume codVolNovo.
	 * 
	 * @param produto   ProdutoVO
	 * @param quantidade
	 * @param codVolAtual
	 * @param codVolNovo
	 * @param uas unidades alternativas do produto, ou null para buscá-las
	 * @return quantidade no volume codVolNovo
	 * @throws Exception
	 */

	public static BigDecimal converteQuantidadePorUnidadeVolume(ProdutoVO produto, BigDecimal quantidade, String codVolAtual,
			String codVolNovo, Map<String, UnidadeAlternativaInfo> uas) throws Exception {

		// Equal volumes return the quantity unchanged and unrounded, with no unit lookup, even for
		// a product without alternative units.
		if (codVolAtual.equals(codVolNovo)) {
			return quantidade;
		}

		EntityFacade dwfEntityFacade = CacheCenter.getInstance() == null ? EntityFacadeFactory.getDWFFacade()
				: CacheCenter.getInstance().getEntityFacade();
		JdbcWrapper jdbc = null;

		try {

			BigDecimal codProd = produto.getCODPROD();
			CacheCenter cp = CacheCenter.getInstance();

			// Units come from the caller, then from the cache, and only then from TGFVOA. The
			// queried map is keyed by CODVOL and is cached even when empty.
			if (uas == null && cp != null) {
				uas = cp.getUnidadesProduto(codProd);
			}

			if (uas == null) {
				uas = new HashMap<>();

				jdbc = dwfEntityFacade.getJdbcWrapper();
				NativeSql sql = new NativeSql(jdbc);
				sql.appendSql("SELECT VOA.CODVOL,VOA.QUANTIDADE,VOA.DIVIDEMULTIPLICA FROM TGFVOA VOA"
						+ " WHERE VOA.CODPROD = :CODPROD");
				sql.setNamedParameter("CODPROD", codProd);

				ResultSet rset = sql.executeQuery();
				while (rset.next()) {
					UnidadeAlternativaInfo ui = new UnidadeAlternativaInfo();
					ui.setDivideMultiplica(rset.getString("DIVIDEMULTIPLICA"));
					ui.setQtd(rset.getBigDecimal("QUANTIDADE"));
					ui.setCodVol(rset.getString("CODVOL"));
					uas.put(ui.getCodVol(), ui);
				}
				JdbcUtils.closeResultSet(rset);				

				if (cp != null) {
					cp.putUnidadesProduto(codProd, uas);
				}
			}

			// A product with no alternative units cannot be converted between different volumes.
			if (uas.isEmpty()) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E05065", new IllegalArgumentException(
						"Não foi possível converter o volume para o produto " + produto.getCODPROD() + " de "
								+ codVolAtual + " para " + codVolNovo));
			}

			/*
			 * Montando o vetor para as conversões
			 */

			UnidadeAlternativaInfo uiConvert = null;
			if (codVolNovo.equals(produto.getCODVOL())) {
				uiConvert = uas.get(codVolAtual);
			} else if (codVolAtual.equals(produto.getCODVOL())) {
				uiConvert = uas.get(codVolNovo);
			} else {
				// Neither volume is the product's standard one, so the quantity is first converted
				// to standard by recursion. The same map is passed down so the units are not
				// looked up twice. After the recursion, the lookup below finds the entry whose
				// codVol equals codVolNovo.
				quantidade = converteQuantidadePorUnidadeVolume(produto, quantidade, codVolAtual, produto.getCODVOL(),
						uas);
				codVolAtual = produto.getCODVOL();
				uiConvert = uas.get(codVolNovo);
			}

			if (uiConvert == null) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E05065", new IllegalArgumentException(
						"Não foi possível converter o volume para o produto " + produto.getCODPROD() + " de "
								+ codVolAtual + " para " + codVolNovo));
			}

			// Standard to alternative: "D" multiplies by the factor and anything else divides.
			// With QUANTIDADE 12 and no "D", 24 becomes 2.0000. A zero or null factor throws
			// inside the try and is reported as CORE_E05068.
			if (uiConvert.getCodVol().equals(codVolNovo)) {
				try {
					if ("D".equals(uiConvert.getDivideMultiplica()))
						return BigDecimalUtil
								.getRounded(quantidade.multiply(uiConvert.getQtd()), 4);
					else
						return BigDecimalUtil
								.getRounded(quantidade.divide(uiConvert.getQtd(), mathCtx), 4);
				} catch (Exception e) {
					throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E05068",
							new IllegalArgumentException("Não foi possível encontrar o volume alternativo " + codVolAtual
									+ " para o produto " + produto.getCODPROD()));
				}
			}
			// VOL original em alt. para padrão
			else if (uiConvert.getCodVol().equals(codVolAtual)) {
				try {
					if ("D".equals(uiConvert.getDivideMultiplica()))
						return BigDecimalUtil
								.getRounded(quantidade.divide(uiConvert.getQtd(), mathCtx), 4);
					else
						return BigDecimalUtil
								.getRounded(quantidade.multiply(uiConvert.getQtd()), 4);
				} catch (Exception e) {
					throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E05067",
							new IllegalArgumentException("Não foi possível encontrar o volume alternativo " + codVolNovo
									+ " para o produto " + produto.getCODPROD()));
				}
			} else {
				// Reached only when an entry's codVol differs from the key it was found under.
				// That can happen only with a map supplied by the caller.
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E05066",
						new IllegalArgumentException("Não foi possível converter o volume " + codVolAtual
								+ " para o volume " + codVolNovo + " para o produto " + produto.getCODPROD()));
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public static class UNPadrao {
		public BigDecimal qtdUnPadrao;
		public boolean historico;
	}

	public static UNPadrao converteUNCodBarrasParaUNPadrao(ProdutoVO prodVO, String codVol, String codBarras, BigDecimal qtdUn)
			throws Exception {
		return converteUNCodBarrasParaUNPadrao(prodVO, codVol, codBarras, qtdUn, false);
	}

	public static UNPadrao converteUNCodBarrasParaUNPadrao(ProdutoVO prodVO, String codVol, String codBarras, BigDecimal qtdUn,
			boolean priorizarVOAParaMesmoCodBarrasCodVol) throws Exception {
		Collection<?> historicosUnAlt = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(
				new FinderWrapper("HistoricoUnidadeAlternativa", "this.CODPROD = ? AND this.CODBARRA = ?",
						new Object[] { prodVO.asBigDecimal("CODPROD"), codBarras }));

		UNPadrao result = new UNPadrao();

		DynamicVO histVO = null;
		if (!historicosUnAlt.isEmpty()) {
			// Only the first history row found for the product and barcode is used.
			histVO = (DynamicVO) ((PersistentLocalEntity) historicosUnAlt.iterator().next()).getValueObject();
		}
		
		// A null history CODVOL is treated as empty, so it only matches an empty codVol.
		if (!historicosUnAlt.isEmpty() && codVol.equals(StringUtils.getNullAsEmpty(histVO.asString("CODVOL")))) {
			if (priorizarVOAParaMesmoCodBarrasCodVol && codVol.equals(histVO.asString("CODVOL"))) {
				Collection<?> volumesAlternativos = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(
						new FinderWrapper("VolumeAlternativo", "this.CODPROD = ? AND this.CODBARRA = ?",
								new Object[] { prodVO.asBigDecimal("CODPROD"), codBarras }));

				// With the priority flag set and an alternative volume carrying the same barcode,
				// the product's regular conversion is used and historico stays false.
				if (!volumesAlternativos.isEmpty()) {
					result.qtdUnPadrao = converteQuantidadePorUnidadeVolume(prodVO, qtdUn, codVol,
							prodVO.asString("CODVOL"));
					return result;
				}
			}
			// A single-entry map built from the history row makes the conversion use the factor
			// and flag recorded with the barcode. A missing QUANTIDADE becomes zero, which gives
			// either zero or a CORE_E05067 error depending on the flag.
			UnidadeAlternativaInfo uai = new UnidadeAlternativaInfo();
			uai.setCodVol(histVO.asString("CODVOL"));
			uai.setDivideMultiplica(histVO.asString("VolumeAlternativo.DIVIDEMULTIPLICA"));
			uai.setQtd(histVO.asBigDecimalOrZero("QUANTIDADE"));

			Map<String, UnidadeAlternativaInfo> uais = new HashMap<String, UnidadeAlternativaInfo>();
			uais.put(histVO.asString("CODVOL"), uai);

			result.qtdUnPadrao = converteQuantidadePorUnidadeVolume(prodVO, qtdUn, histVO.asString("CODVOL"),
					prodVO.asString("CODVOL"), uais);
			// Marks that the rate came from the barcode history.
			result.historico = true;
		} else {
			result.qtdUnPadrao = converteQuantidadePorUnidadeVolume(prodVO, qtdUn, codVol, prodVO.asString("CODVOL"));
		}

		return result;
	}

	public static void vinculaItensTarefaUMA(DynamicVO endUmaVO, BigDecimal nuSeparacao, JdbcWrapper jdbc,
			EntityFacade dwfEntityFacade) throws Exception {
		BigDecimal nuTarefa = BigDecimal.ZERO;
		BigDecimal codEmp = BigDecimal.ZERO;
		ResultSet rset = null;
		NativeSql queSep = null;

		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			queSep = new NativeSql(jdbc);
			queSep.appendSql("SELECT NUTAREFA, CODEMPOC FROM TGWSEP WHERE NUSEPARACAO = :NUSEPARACAO");
			queSep.setNamedParameter("NUSEPARACAO", nuSeparacao);

			rset = queSep.executeQuery();

			// A separation is required to find its task and the company whose checkout address is
			// checked.
			if (!rset.next()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05069",
						new Exception("Erro interno: não foi possível encontrar a separação " + nuSeparacao));
			}
			nuTarefa = rset.getBigDecimal("NUTAREFA");
			codEmp = rset.getBigDecimal("CODEMPOC");
		} finally {
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(queSep);
		}

		int endCheckoutIndefinido = WmsHelper.getEnderecoCheckoutIndefinido(codEmp, dwfEntityFacade).intValue();

		// Zero means the company has no undefined checkout address, so there is nothing to relink.
		if (endCheckoutIndefinido == 0) {
			return;
		}

		// Open items only: cancelled and finished items keep their destination.
		FinderWrapper finderTarefasVincularUMA = new FinderWrapper("ItemTarefa",
				"this.NUTAREFA = ? AND this.CODENDDESTINO = ? AND this.SITUACAO NOT IN ('C','F')");
		finderTarefasVincularUMA.setFinderArguments(new Object[] { nuTarefa, BigDecimal.valueOf(endCheckoutIndefinido) });
		Collection<?> tarefasVincularUMA = dwfEntityFacade.findByDynamicFinder(finderTarefasVincularUMA);

		// With no open items, only conference items of the task tied to nuSeparacao as a child
		// separation are relinked. Their pending entries are not adjusted.
		if (tarefasVincularUMA.isEmpty()) {
			// Não existem itens para vincular pode ser uma picagem de item único.
			// Verifica se é uma tarefa mãe e se existem itens de conferência para vincular
			StringBuffer whereTarefasFilhas = new StringBuffer();
			whereTarefasFilhas.append(" this.NUTAREFA = ? AND this.CODENDDESTINO = ? AND this.SITUACAO = 'C' ");
			whereTarefasFilhas.append(" AND EXISTS (SELECT 1 FROM TGWSVAR SVAR, TGWSEP SEP ");
			whereTarefasFilhas.append("              WHERE SEP.NUSEPARACAO = ? AND SVAR.NUSEPFILHA = SEP.NUSEPARACAO  ");
			whereTarefasFilhas.append("              AND SEP.NUTAREFA = this.NUTAREFA) ");

			FinderWrapper finderTarefasFilhasVincularUMA = new FinderWrapper("ItemTarefa", whereTarefasFilhas.toString());

			finderTarefasFilhasVincularUMA
					.setFinderArguments(new Object[] { nuTarefa, BigDecimal.valueOf(endCheckoutIndefinido), nuSeparacao });
			Collection<?> tarefasFilhasVincularUMA = dwfEntityFacade.findByDynamicFinder(finderTarefasFilhasVincularUMA);

			Iterator<?> ite = tarefasFilhasVincularUMA.iterator();

			while (ite.hasNext()) {
				PersistentLocalEntity ittFilhaEntity = (PersistentLocalEntity) ite.next();
				DynamicVO ittFilhaVO = (DynamicVO) ittFilhaEntity.getValueObject();
				ittFilhaVO.setProperty("CODENDDESTINO", endUmaVO.asBigDecimal("CODEND"));
				ittFilhaEntity.setValueObject((EntityVO) ittFilhaVO);
			}

			return;
		}

		WmsHelper helper = new WmsHelper(AuthenticationInfo.getCurrent().getUserID());

		FinderWrapper finderTGWTEC = new FinderWrapper("TarefaExecucaoColetor", "this.NUTAREFA = ? and this.SEQUENCIATAREFA = ?");

		Iterator<?> ite = tarefasVincularUMA.iterator();

		while (ite.hasNext()) {
			PersistentLocalEntity ittEntity = (PersistentLocalEntity) ite.next();
			DynamicVO ittVO = (DynamicVO) ittEntity.getValueObject();

			// The pending entry must come off the old destination before CODENDDESTINO changes and
			// go back on afterwards. In the other order, the quantity would be counted twice at
			// the new address and never removed from the old one. A missing QTDDEST counts as
			// zero.
			helper.atualizaEntradasPendentes(EstoqueEnderecoPK.montaPorEndDestino(ittVO),
					ittVO.asBigDecimalOrZero("QTDDEST").negate(), null);

			ittVO.setProperty("CODENDDESTINO", endUmaVO.asBigDecimal("CODEND"));
			ittEntity.setValueObject((EntityVO) ittVO);

			helper.atualizaEntradasPendentes(EstoqueEnderecoPK.montaPorEndDestino(ittVO),
					ittVO.asBigDecimalOrZero("QTDDEST"), null);

			// Atualiza TarefaExecucaoColetor
			finderTGWTEC.setFinderArguments(new Object[] { ittVO.asBigDecimal("NUTAREFA"), ittVO.asBigDecimal("SEQUENCIA") });
			Collection<?> tarefasExecucaoColetor = dwfEntityFacade.findByDynamicFinder(finderTGWTEC);
			Iterator<?> ite2 = tarefasExecucaoColetor.iterator();
			while (ite2.hasNext()) {
				PersistentLocalEntity tecEntity = (PersistentLocalEntity) ite2.next();
				DynamicVO tecVO = (DynamicVO) tecEntity.getValueObject();
				tecVO.setProperty("ENDDESTINO", endUmaVO.asString("ENDERECO"));
				tecVO.setProperty("DESCRENDDESTINO", endUmaVO.asString("DESCREND"));
				tecEntity.setValueObject((EntityVO) tecVO);
			}
		}
	}

	/**
	 * Returns true when no other item of the grouped mother task, linked to child separation
	 * items, is still in situation E or A. The caller's jdbc is used and stays open.
	 */
	public static boolean ehUltimoItemTarefaAgrupada(BigDecimal nuTarefa, BigDecimal senqencia, JdbcWrapper jdbc)
			throws Exception {
		NativeSql queBuscaTarefasAbertas = null;
		ResultSet rs = null;
		try {
			queBuscaTarefasAbertas = new NativeSql(jdbc);
			queBuscaTarefasAbertas.setReuseStatements(true);

			queBuscaTarefasAbertas.appendSql("SELECT ITTM.* ");
			queBuscaTarefasAbertas.appendSql(" FROM TGWITT ITTM ");
			queBuscaTarefasAbertas.appendSql(" INNER JOIN TGWSEP SEPM ON (ITTM.NUTAREFA = SEPM.NUTAREFA) ");
			queBuscaTarefasAbertas.appendSql(
					" INNER JOIN TGWSVAR SVAR ON (SVAR.NUSEPMAE = SEPM.NUSEPARACAO AND ITTM.SEQUENCIA = SVAR.SEQITTMAE) ");
			queBuscaTarefasAbertas.appendSql(" INNER JOIN TGWSEP SEP ON (SEP.NUSEPARACAO = SVAR.NUSEPFILHA) ");
			queBuscaTarefasAbertas
					.appendSql(" INNER JOIN TGWITT ITT ON (ITT.NUTAREFA = SEP.NUTAREFA AND ITT.SEQUENCIA = SVAR.SEQITTFILHA) ");
			queBuscaTarefasAbertas.appendSql("WHERE ITTM.NUTAREFA = :NUTAREFA ");
			queBuscaTarefasAbertas.appendSql(" AND ITTM.SITUACAO IN ('E','A') ");
			queBuscaTarefasAbertas.appendSql(" AND ITTM.SEQUENCIA <> :SEQUENCIA ");
			queBuscaTarefasAbertas.setNamedParameter("NUTAREFA", nuTarefa);
			queBuscaTarefasAbertas.setNamedParameter("SEQUENCIA", senqencia);

			rs = queBuscaTarefasAbertas.executeQuery();

			if (!rs.next()) {
				return true;
			}

			return false;
		} finally {
			NativeSql.releaseResources(queBuscaTarefasAbertas);
			JdbcUtils.closeResultSet(rs);
		}
	}
}
