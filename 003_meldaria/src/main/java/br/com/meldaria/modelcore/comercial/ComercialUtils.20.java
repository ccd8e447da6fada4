package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ProcedureCaller;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;

import javax.ejb.FinderException;

import org.apache.commons.io.FileUtils;

public class ComercialUtils {

	public static void validaAlteracaoCorte(DynamicVO vo, DynamicVO produtoVO) throws Exception {
		boolean valAgrupMinCorte = (boolean) MGECoreParameter.getParameter("com.valida.agrupamento.minimo.corte");
		if (valAgrupMinCorte) {
			// A zero conferred quantity means nothing is being cut, so neither check runs.
			if (vo.asBigDecimalOrZero("QTDCONFERIDA").doubleValue() == 0d) {
				return;
			} else {
				BigDecimal qtdPendente = vo.asBigDecimalOrZero("QTDNEG").subtract(vo.asBigDecimalOrZero("QTDENTREGUE"));
				if (vo.asBigDecimalOrZero("QTDCONFERIDA").doubleValue() > qtdPendente.doubleValue()) {
					throw new IllegalArgumentException(
							new StringBuilder("Quantidade para o corte ")
									.append(String.valueOf(vo.asBigDecimalOrZero("QTDCONFERIDA")).replaceAll("\\.", ","))
									.append(" n\u00e3o pode ser maior que a quantidade ")
									.append(String.valueOf(qtdPendente).replaceAll("\\.", ",")).append(" pendente.")
									.toString());
				}

				double agrupMin = produtoVO.asDouble("AGRUPMIN");
				// The grouping rule applies to what stays pending after the cut, not to the cut
				// itself. With QTDNEG 10, QTDENTREGUE 2, QTDCONFERIDA 2 and AGRUPMIN 3, pending is
				// 8 and then 6, which is valid.
				qtdPendente = qtdPendente.subtract(vo.asBigDecimalOrZero("QTDCONFERIDA"));
				if (!agrupamentoMinimoValido(agrupMin, qtdPendente.doubleValue())) {
					StringBuffer msg = new StringBuffer(
							"Ap\u00f3s o corte a quantidade deve respeitar o agrupamento m\u00ednimo de ").append(agrupMin)
									.append(".");
					throw new IllegalArgumentException(msg.toString());
				}

			}
		}
	}

	public static void validaAgrupamentoMinimoNoCorte(DynamicVO proVO, double qtdCorte) throws Exception {
		boolean valAgrupMinCorte = (boolean) MGECoreParameter.getParameter("com.valida.agrupamento.minimo.corte");
		if (valAgrupMinCorte) {
			if (!agrupamentoMinimoValido(proVO.asDouble("AGRUPMIN"), qtdCorte)) {
				StringBuffer msg = new StringBuffer(
						"Corte não está de acordo com o agrupamento mínimo do produto.");
				throw new Exception(msg.toString());
			}
		}

	}

	public static boolean agrupamentoMinimoValido(double agrupMin, double qtd) throws Exception {
		// A zero grouping means the product has no minimum grouping. Returning here also avoids
		// dividing by zero.
		if (agrupMin == 0D) {
			return true;
		}
		// Rounds qtd to the nearest whole multiple of agrupMin and accepts only when the gap
		// rounds to zero at 3 decimals, which absorbs floating-point noise. With agrupMin 6, qtd
		// 12 gives 2 × 6 = 12 and is valid, while qtd 13 gives round(2.17) = 2, so 12, a gap of 1,
		// and is invalid.
		double minimo = Math.round((qtd / agrupMin)) * agrupMin;
		if (BigDecimalUtil.getRoundedDouble((qtd - minimo), 3) == 0D) {
			return true;
		}
		return false;
	}

	public static boolean aceitaVlrUnitZero(DynamicVO cabVO) throws Exception {
		boolean ehNotaComplemento = "S".equals(cabVO.asString("TipoOperacao.COMPLEMENTO"));
		boolean ehNotaAjuste = "A".equals(cabVO.asString("TipoOperacao.COMPLEMENTO"));
		boolean ehCteComplemento = "C".equals(cabVO.asString("TipoOperacao.TIPOCTE"));

		// Complement, adjustment and CT-e complement documents accept a zero unit value whatever
		// the parameters say.
		if (ehNotaComplemento || ehNotaAjuste || ehCteComplemento) {
			return true;
		} else {
			// Otherwise the global parameter must be on, and then the per-document parameter
			// decides. Documents that are not NF-e, NFS-e or CT-e are accepted.
			if (MGECoreParameter.getParameterAsBoolean("com.aceita.vlrunit.zero.venda")) {
				if (ehNFE(cabVO)) {
					return MGECoreParameter.getParameterAsBoolean("permite.valor.unitario.zero.nfe");
				} else if (ehNFSE(cabVO)) {
					return MGECoreParameter.getParameterAsBoolean("permite.valor.unitario.zero.nfse");
				} else if (ehCTE(cabVO)) {
					return MGECoreParameter.getParameterAsBoolean("permite.valor.unitario.zero.cte");
				} else {
					return true;
				}
			} else {
				return false;
			}
		}
	}

	public static boolean isNotaAcompanhamentoCF(BigDecimal nuNota) throws Exception {

		JdbcWrapper jdbc = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			BigDecimal nuNotaVar = null;

			NativeSql queVar = new NativeSql(jdbc);
			queVar.appendSql(" SELECT VAR.NUNOTAORIG ");
			queVar.appendSql(" FROM TGFVAR VAR ");
			queVar.appendSql(" WHERE VAR.NUNOTA = :NUNOTA ");
			queVar.setReuseStatements(true);
			queVar.setNamedParameter("NUNOTA", nuNota);

			ResultSet rset = null;

			try {
				rset = queVar.executeQuery();

				if (rset.next()) {
					nuNotaVar = rset.getBigDecimal("NUNOTAORIG");
				}
			} finally {
				JdbcUtils.closeResultSet(rset);
			}

			// The note only counts when it has an origin in TGFVAR. The second query then looks
			// for another sale derived from that origin, using the company's fiscal-printer
			// operation type. The VAR.NUNOTAORIG <> VAR.NUNOTA condition excludes the origin's own
			// row.
			if (nuNotaVar != null) {

				NativeSql queVarOrig = new NativeSql(jdbc);

				queVarOrig.appendSql(" SELECT DISTINCT CAB.NUNOTA, CAB.NUMNOTA, CAB.DTNEG ");
				queVarOrig.appendSql(" FROM TGFVAR VAR, TGFCAB CAB ");
				queVarOrig.appendSql(" WHERE VAR.NUNOTAORIG = :NUNOTA ");
				queVarOrig.appendSql(" AND VAR.NUNOTAORIG <> VAR.NUNOTA ");
				queVarOrig.appendSql(" AND VAR.NUNOTA = CAB.NUNOTA ");
				queVarOrig.appendSql(" AND CAB.CODTIPOPER = :CODTIPOPER ");
				queVarOrig.appendSql(" AND CAB.TIPMOV IN ('V') ");

				queVarOrig.setReuseStatements(true);

				DynamicVO notaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
						.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNotaVar);
				queVarOrig.setNamedParameter("NUNOTA", nuNotaVar);

				BigDecimal codTopImpFiscal = null;
				try {
					codTopImpFiscal = getTopImpFiscal(notaVO.asBigDecimal("CODEMP")).asBigDecimal("CODTIPOPER");
				} catch (Exception e) {
					codTopImpFiscal = BigDecimal.ZERO;
				}

				queVarOrig.setNamedParameter("CODTIPOPER", codTopImpFiscal);
				ResultSet rsetQueVarOrig = null;

				try {
					rsetQueVarOrig = queVarOrig.executeQuery();

					if (rsetQueVarOrig.next()) {
						return true;
					}
				} finally {
					JdbcUtils.closeResultSet(rsetQueVarOrig);
				}
			}
		} finally {
			// The session is closed here on every path, including the early return true.
			JdbcWrapper.closeSession(jdbc);
		}

		return false;
	}

	public static Collection<BigDecimal> getAnexosBoletos(EntityFacade dwfFacade, BigDecimal nuNota) throws Exception {
		Collection<BigDecimal> listaAnexos = new ArrayList<BigDecimal>();

		// The folder is created up front so the repository path exists even before any slip has
		// been generated.
		File dirBoletos = new File(SWRepositoryUtils.getBaseFolder(), "Sistema/" + "boletos");
		if (!dirBoletos.exists()) {
			dirBoletos.mkdirs();
		}

		DynamicVO anexoBoletoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AnexoMensagem");

		try {
			// For nuNota 123 the file name is "boleto_123.pdf". The result holds at most one
			// attachment id.
			String fileNameBoleto = new StringBuilder("boleto_").append(nuNota.toString()).append(".pdf").toString();
			File boletoPDF = SWRepositoryUtils.getFile("Sistema/boletos/" + fileNameBoleto);

			byte[] bytePDF = FileUtils.readFileToByteArray(boletoPDF);

			anexoBoletoVO.setProperty("TIPO", "application/pdf");
			anexoBoletoVO.setProperty("NOMEARQUIVO", boletoPDF.getName());
			anexoBoletoVO.setProperty("ANEXO", bytePDF);

			PersistentLocalEntity anexoEntity = dwfFacade.createEntity("AnexoMensagem",
					(EntityVO) anexoBoletoVO);

			anexoBoletoVO = (DynamicVO) anexoEntity.getValueObject();

			listaAnexos.add(anexoBoletoVO.asBigDecimal("NUANEXO"));
		} catch (FileNotFoundException e) {
			// Sem boleto gerado para a nota: nenhum anexo
		}

		return listaAnexos;
	}

	public static boolean validarNotaCFSATConfirmada(DynamicVO cabVO) throws Exception {
		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");

		// A blank access key counts as not confirmed.
		if (ehCFSAT(topVO) && StringUtils.getEmptyAsNull(cabVO.asString("CHAVENFE")) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Does nothing unless the batch financial-provision parameter is on.
	 */
	public static void ligaProvisaoFinBatch(JdbcWrapper jdbc) throws Exception {
		if (MGECoreParameter.getParameterAsBoolean("com.habilita.batch.provisao.financeira")) {

			// The session opened here is left open. Closing it is up to the caller that owns jdbc.
			jdbc.openSession();

			ProcedureCaller procCaller = new ProcedureCaller("STP_LIGA_PROV_FIN_BATCH");

			try {
				procCaller.execute(jdbc.getConnection());
			} catch (Exception e) {
				e.printStackTrace();
				Exception ex = new Exception(
						new StringBuilder("Erro ao executar a Procedure STP_LIGA_PROV_FIN_BATCH ").append(e.getMessage())
								.toString());

				ex.initCause(e.getCause());

				throw ex;
			}
		}
	}

	/**
	 * Does nothing unless the batch financial-provision parameter is on. The session it opens on
	 * jdbc is left to the caller.
	 */
	public static void processaProvisaoFinBatch(JdbcWrapper jdbc) throws Exception {
		if (MGECoreParameter.getParameterAsBoolean("com.habilita.batch.provisao.financeira")) {

			jdbc.openSession();

			ProcedureCaller procCaller = new ProcedureCaller("STP_PROC_PROV_FIN_BATCH");

			try {
				procCaller.execute(jdbc.getConnection());
			} catch (Exception e) {
				e.printStackTrace();
				Exception ex = new Exception(
						new StringBuilder("Erro ao executar a Procedure STP_PROC_PROV_FIN_BATCH ").append(e.getMessage())
								.toString());

				ex.initCause(e.getCause());

				throw ex;
			}
		}
	}

	private interface IndicadorPagamento {
		String A_VISTA = "0";
		String A_PRAZO = "1";
		String OUTROS = "2";
		String SEM_PAGAMENTO = "9";
	}

	private interface SubTipoNegociacao {
		String A_PRAZO = "2";
		String A_VISTA = "1";
	}

	private interface ImpressaoNotaLivroFiscal {
		int KIT = 0;
		int COMPONENTE = 1;
		int KIT_E_COMPONENTE = 2;
	}

	public interface RecuperaCodTab {
		BigDecimal getNuTab() throws Exception;
	}

	public static void validarReducaoFOB(DynamicVO cabVO) throws Exception {
		boolean paramUsaPercDescFOBVenda = MGECoreParameter
				.getParameterAsBoolean("mgecom.usa.perc.desconto.fob.cabecalho.nota.venda");
		boolean ehVenda = ComercialUtils.ehVenda(cabVO.asString("TIPMOV"));
		BigDecimal percDescFOB = cabVO.asBigDecimalOrZero("PERCDESCFOB");

		if (paramUsaPercDescFOBVenda && ehVenda && percDescFOB.doubleValue() > 0) {
			BigDecimal maxPercDescFOB = BigDecimal.ZERO;

			// The region limit comes from the destination partner when one is set, otherwise from
			// the note's partner.
			if (cabVO.asBigDecimalOrZero("CODPARCDEST").compareTo(BigDecimal.ZERO) != 0) {
				maxPercDescFOB = BigDecimalUtil.getValueOrZero(getDescontoFOBRegiao(cabVO.asBigDecimal("CODPARCDEST")));
			} else {
				maxPercDescFOB = BigDecimalUtil.getValueOrZero(getDescontoFOBRegiao(cabVO.asBigDecimal("CODPARC")));
			}

			// A missing limit counts as zero, so any positive FOB discount is then rejected.
			if (percDescFOB.compareTo(maxPercDescFOB) > 0) {
				throw new Exception("O limite para desconto FOB foi excedido.");
			}
		}
	}

	public static class InfoProdutoEmpresaParam {
		private int tipo;
		private int codEmp;
		private BigDecimal codProd;
		private DynamicVO produtoVO;
		private boolean usarImpostosPorEmpresa;

		public int getTipo() {
			return tipo;
		}

		public void setTipo(int tipo) {
			this.tipo = tipo;
		}

		public int getCodEmp() {
			return codEmp;
		}

		public void setCodEmp(int codEmp) {
			this.codEmp = codEmp;
		}

		public BigDecimal getCodProd() {
			return codProd;
		}

		public void setCodProd(BigDecimal codProd) {
			this.codProd = codProd;
		}

		public DynamicVO getProdutoVO() {
			return produtoVO;
		}

		public void setProdutoVO(DynamicVO produtoVO) {
			this.produtoVO = produtoVO;
		}

		public boolean isUsarImpostosPorEmpresa() {
			return usarImpostosPorEmpresa;
		}

		public void setUsarImpostosPorEmpresa(boolean usarImpostosPorEmpresa) {
			this.usarImpostosPorEmpresa = usarImpostosPorEmpresa;
		}
	}

	public static String getVersaoMDFe(int versao) throws Exception {
		// 300 and above give "3.00", and 299 gives "1.00".
		return versao >= 300 ? "3.00" : "1.00";
	}

	public static String getVersaoMDe(int versao) throws Exception {
		// 102 and above give "2.00", and 101 gives "1.01".
		return versao > 101 ? "2.00" : "1.01";
	}

	public static boolean isRastreamento(DynamicVO prodVO, BigDecimal codEmp) throws Exception {
		boolean result = false;
		DynamicVO impEmpProdVO = null;
		try {
			impEmpProdVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(
					"EmpresaProdutoImpostos", new Object[] { codEmp, prodVO.asBigDecimal("CODPROD") });
		} catch (FinderException e) {
			// Sem configuração por empresa: usa a do produto
		}

		// The company-level setting wins only when its TEMRASTROLOTE is filled in. Otherwise the
		// product's flag is used.
		if (impEmpProdVO != null && impEmpProdVO.asString("TEMRASTROLOTE") != null) {
			result = impEmpProdVO.asBoolean("TEMRASTROLOTE");
		} else {
			result = prodVO.asBoolean("TEMRASTROLOTE");
		}

		return result;
	}

	public static String getIndicadorPagamento(int atualFin, int codTipVenda, int indiceVersaoAtual,
			int indiceVersaoOutros, String subTipoVenda) {
		String indPag = IndicadorPagamento.OUTROS;

		// The sub-type only matters when both atualFin and codTipVenda are nonzero. An unknown
		// sub-type stays OUTROS.
		if ((atualFin != 0) && (codTipVenda != 0)) {
			if (SubTipoNegociacao.A_VISTA.equals(subTipoVenda)) {
				indPag = IndicadorPagamento.A_VISTA;
			} else if (SubTipoNegociacao.A_PRAZO.equals(subTipoVenda)) {
				indPag = IndicadorPagamento.A_PRAZO;
			}
		}

		// OUTROS becomes SEM_PAGAMENTO only when both version indexes are positive and the current
		// one is below indiceVersaoOutros.
		if (IndicadorPagamento.OUTROS.equals(indPag) && indiceVersaoAtual > 0 && indiceVersaoOutros > 0 && indiceVersaoAtual < indiceVersaoOutros) {
			indPag = IndicadorPagamento.SEM_PAGAMENTO;
		}

		return indPag;
	}

	public static String getTipoCancelamentoNFSe(DynamicVO cabVO) {
		String tipoCancelamentoNFSe = null;
		if (ehNFSE(cabVO)) {
			tipoCancelamentoNFSe = cabVO.asString("Empresa.Cidade.TIPCANCNFSE");
		}
		return tipoCancelamentoNFSe;
	}

	public static boolean ehCancelamentoNFSeManual(DynamicVO cabVO) {
		boolean cancelamentoNFSeManual = false;

		String tipoCancelamentoNFSe = getTipoCancelamentoNFSe(cabVO);

		BigDecimal vlrLimiteCancelamento = cabVO.asBigDecimalOrZero("Empresa.Cidade.VLRLIMCANCNFSE");
		BigDecimal vlrNota = cabVO.asBigDecimalOrZero("VLRNOTA");

		// Type "2" is manual only when a nonzero limit exists and the note value exceeds it. Types
		// "3" and "4" are always manual. Non-NFS-e notes have a null type and return false.
		if ((("2".equals(tipoCancelamentoNFSe))
				&& (vlrLimiteCancelamento.compareTo(BigDecimal.ZERO) != 0
						&& vlrNota.compareTo(vlrLimiteCancelamento) > 0))
				|| ("3".equals(tipoCancelamentoNFSe)) || ("4".equals(tipoCancelamentoNFSe))) {
			cancelamentoNFSeManual = true;
		}

		return cancelamentoNFSeManual;
	}

	public static boolean isFreteCIF(String tipoFrete) throws Exception {
		// A null freight type is neither CIF nor FOB.
		if (("C".equals(tipoFrete)) || ("R".equals(tipoFrete))) {
			return true;
		}
		return false;
	}

	public static boolean isFreteFOB(String tipoFrete) throws Exception {
		if (("F".equals(tipoFrete)) || ("D".equals(tipoFrete))) {
			return true;
		}
		return false;
	}
}
