package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Metas {
	private BigDecimal codCenCus = BigDecimal.ZERO;
	private BigDecimal codEmp;
	private BigDecimal codGrupoProd;
	private BigDecimal codNat;
	private BigDecimal codProj;
	private BigDecimal codTipOper;
	private BigDecimal nuNota;
	private EntityFacade dwfEntityFacade;
	private double valor;

	private NativeSql sqlTGMCFG;
	private NativeSql sqlTGFMET;
	private NativeSql sqlInd;

	private static class IndProdServ {
		public BigDecimal indProd;
		public BigDecimal indServ;

		/**
		 * An index of 1 leaves values unchanged.
		 */
		public IndProdServ() {
			indProd = BigDecimal.ONE;
			indServ = BigDecimal.ONE;
		}
	}

	private static class ParametrosCompromisso {
		public boolean isComercial;
		public NativeSql queReal;
		public DynamicVO cfgMetaVO;
		public List<CampoSignificativo> camposSignificativos;
		public BigDecimal seq;
		public BigDecimal codMeta;
		public BigDecimal perc;
		public IndProdServ indProdServ;
		public boolean persistirCompromissos;

		/**
		 * By default, compromises are persisted and the share is 100 percent.
		 */
		public ParametrosCompromisso() {
			this.persistirCompromissos = true;
			this.perc = BigDecimalUtil.CEM_VALUE;
		}
	}

	/**
	 * Checks approved commitment rows (TGMTRA) against the note's current values for one goal
	 * configuration. A mismatch in dimension or a lower approved value throws; a higher approved
	 * value scales the commitment down.
	 */
	private void validarTGMTRA(DynamicVO cabVO, DynamicVO cfgMetaVO,
			boolean possuiRateio, BigDecimal indProd, BigDecimal indServ)
			throws Exception {
		ResultSet rsValidaTGMTRA;
		ResultSet rsReal;
		JdbcWrapper jdbc = null;
		NativeSql sqlValidaTGMTRA;
		List<CampoSignificativo> camposSignificativos;
		int tipo;
		Timestamp dtRef;
		boolean isServico;
		boolean temQueExistir;
		try {
			jdbc = this.dwfEntityFacade.getJdbcWrapper();
			boolean usaValorFinanceiro = "V".equals(cfgMetaVO
					.asString("TIPODATA"));
			temQueExistir = (isCompromisso(cabVO.asDymamicVO("TipoOperacao")))
					&& ("S".equals(cabVO.asString("PENDENTE")));
			if (usaValorFinanceiro)
				sqlValidaTGMTRA = new NativeSql(jdbc, getClass(),
						"Metas_queValidaTGMTRA_DtVenc.sql");
			else
				sqlValidaTGMTRA = new NativeSql(jdbc, getClass(),
						"Metas_queValidaTGMTRA.sql");
			sqlValidaTGMTRA.setNamedParameter("NUNOTA",
					cabVO.asBigDecimal("NUNOTA"));
			sqlValidaTGMTRA.setNamedParameter("CODMETA",
					cfgMetaVO.asBigDecimal("CODMETA"));
			// tipo 0 means financial-date mode, tipo 2 means no product or service adjustment
			// (both indices are 1), and tipo 1 means values are multiplied by an index according
			// to USOPROD.
			if (usaValorFinanceiro)
				tipo = 0;
			else if ((indServ.doubleValue() == 1.0D)
					&& (indProd.doubleValue() == 1.0D))
				tipo = 2;
			else {
				tipo = 1;
			}
			camposSignificativos = carregarCamposSignificativos(cfgMetaVO, "C",
					true);
			NativeSql queReal = getQueReal(cfgMetaVO, camposSignificativos,
					tipo,
					isCompromisso(cabVO.asDymamicVO("TipoOperacao")),
					possuiRateio, jdbc);
			queReal.setNamedParameter("NUNOTA", this.nuNota);
			StringBuffer orderByBuff = new StringBuffer();
			if (cfgMetaVO.asLong("EMPRESA") != 0L)
				orderByBuff.append("TRA.CODEMP, ");
			if (cfgMetaVO.asLong("PROJETO") != 0L)
				orderByBuff.append("TRA.CODPROJ, ");
			if (cfgMetaVO.asLong("CENTRORESULTADO") != 0L)
				orderByBuff.append("TRA.CODCENCUS, ");
			if (cfgMetaVO.asLong("NATUREZA") != 0L)
				orderByBuff.append("TRA.CODNAT, ");
			if ((tipo != 2) && (usaValorFinanceiro))
				orderByBuff.append("TRA.DTREF, ");
			// Removes the comma of the trailing ", ". For example, "TRA.CODEMP, " becomes
			// "TRA.CODEMP ".
			if (orderByBuff.length() > 0)
				orderByBuff.replace(orderByBuff.length() - 2, orderByBuff
						.length() - 1, "");
			if (orderByBuff.length() > 0)
				if (tipo == 2) {
					orderByBuff.insert(0, "ORDER BY ");
				} else if (usaValorFinanceiro) {
					// Both result sets are advanced together and compared row by row, so this
					// ordering has to line up with the row order of queReal. Otherwise rows are
					// paired wrongly, or the count check below fails.
					orderByBuff
							.insert(
									0,
									"ORDER BY  ITE.SEQUENCIA, CASE WHEN ITE.USOPROD = 'S' THEN 'S' ELSE 'N' END, TRA.CODGRUPONAT, ");
					StringUtils
							.replaceString(
									"/*SELUSOPROD*/",
									" CASE WHEN ITE.USOPROD = 'S' THEN 'S' ELSE 'N' END AS USOPROD, ",
									sqlValidaTGMTRA.getSqlBuf());
					StringUtils
							.replaceString(
									"/*GRUUSOPROD*/",
									" CASE WHEN ITE.USOPROD = 'S' THEN 'S' ELSE 'N' END, ",
									sqlValidaTGMTRA.getSqlBuf());
				} else {
					orderByBuff.insert(0,
							"ORDER BY CASE WHEN ITE.USOPROD = 'S' THEN 'S' ELSE 'N' END, ");
					StringUtils
							.replaceString(
									"/*SELUSOPROD*/",
									" CASE WHEN ITE.USOPROD = 'S' THEN 'S' ELSE 'N' END AS USOPROD, ",
									sqlValidaTGMTRA.getSqlBuf());
					StringUtils
							.replaceString(
									"/*GRUUSOPROD*/",
									" CASE WHEN ITE.USOPROD = 'S' THEN 'S' ELSE 'N' END, ",
									sqlValidaTGMTRA.getSqlBuf());
				}
			sqlValidaTGMTRA.appendSql(orderByBuff.toString());
			rsValidaTGMTRA = sqlValidaTGMTRA.executeQuery();
			boolean hasNextValida = rsValidaTGMTRA.next();
			// With no approved rows and no obligation to have them, there is nothing to check.
			if ((!hasNextValida) && (!temQueExistir))
				return;
			rsReal = queReal.executeQuery();
			boolean hasNextReal = rsReal.next();
			StringBuffer msgs = new StringBuffer();
			while (hasNextReal) {
				// When a commitment is required but the approved rows have run out, the row is
				// skipped only if IGNORCNAOPREV is "S". Otherwise CORE_E00987 is raised.
				if ((!temQueExistir) || (hasNextValida)) {
					// Dimensions not enabled in the configuration stay zero, so they are compared
					// against zero in the approved row.
					this.codNat = BigDecimal.ZERO;
					this.codCenCus = BigDecimal.ZERO;
					this.codProj = BigDecimal.ZERO;
					this.codEmp = BigDecimal.ZERO;
					if (cfgMetaVO.asLong("EMPRESA") != 0L)
						this.codEmp = BigDecimalUtil.getValueOrZero(rsReal
								.getBigDecimal("CODEMP"));
					if (cfgMetaVO.asLong("NATUREZA") != 0L)
						this.codNat = BigDecimalUtil.getValueOrZero(rsReal
								.getBigDecimal("CODNAT"));
					if (cfgMetaVO.asLong("CENTRORESULTADO") != 0L)
						this.codCenCus = BigDecimalUtil.getValueOrZero(rsReal
								.getBigDecimal("CODCENCUS"));
					if (cfgMetaVO.asLong("PROJETO") != 0L)
						this.codProj = BigDecimalUtil.getValueOrZero(rsReal
								.getBigDecimal("CODPROJ"));
					carregaCamposSubstitutos(cfgMetaVO
							.asBigDecimal("CODMETA"));
					if (rsValidaTGMTRA.getLong("CODEMP") != this.codEmp
							.longValue())
						msgs
								.append("Empresa aprovada no compromisso diferente da informada atualmente.\n");
					if (rsValidaTGMTRA.getLong("CODNAT") != this.codNat
							.longValue())
						msgs
								.append("Natureza aprovada no compromisso diferente da informada atualmente.\n");
					if (rsValidaTGMTRA.getLong("CODCENCUS") != this.codCenCus
							.longValue())
						msgs
								.append("C.R. aprovado no compromisso diferente do informado atualmente.\n");
					if (rsValidaTGMTRA.getLong("CODPROJ") != this.codProj
							.longValue())
						msgs
								.append("Projeto aprovado no compromisso diferente do informado atualmente.\n");
					// A differing reference period does not reject the note. The approved DTREF is
					// moved to the start of the period containing the current DATA.
					dtRef = TimeUtils.getInicioPeriodo(rsReal
							.getTimestamp("DATA"), cfgMetaVO
							.asInt("PERIODO"));
					if (TimeUtils.getDifference(rsValidaTGMTRA
							.getTimestamp("DTREF"), dtRef) != 0L) {
						updateDtRefCompromisso(cfgMetaVO
								.asBigDecimal("CODMETA"), cabVO
								.asBigDecimal("NUNOTA"), dtRef);
					}
					BigDecimal valor = null;
					if (tipo == 2) {
						valor = BigDecimalUtil.getRounded(BigDecimalUtil
								.getValueOrZero(rsReal
										.getBigDecimal("VALOR")),
								2);
					} else {
						// USOPROD "S" takes the service index, anything else the product index.
						// For example, 100.00 with indProd 1.05 gives 105.00.
						isServico = "S".equals(rsReal.getString("USOPROD"));
						valor = BigDecimalUtil.getRounded(BigDecimalUtil
								.getValueOrZero(
										rsReal.getBigDecimal("VALOR"))
								.multiply((isServico ? indServ
										: indProd), BigDecimalUtil.MATH_CTX),
								2);
					}
					// Rejects only when the approved value falls short of the current one by more
					// than 0.10. For example, approved 99.95 against current 100.00 passes,
					// because 99.95 is not below 99.90.
					if (BigDecimalUtil.getValueOrZero(
							rsValidaTGMTRA.getBigDecimal("VALOR"))
							.compareTo(valor.subtract(BigDecimal
									.valueOf(0.10000000000000001D),
									BigDecimalUtil.MATH_CTX)) < 0)
						msgs
								.append("Valor aprovado no compromisso menor que o informado atualmente.\n Valor anterior: "
										+ rsValidaTGMTRA.getBigDecimal("VALOR")
										+ " Novo Valor: "
										+ valor
										+ "\n");
					// Messages collect every mismatch of the current row and are thrown together.
					// The first row with any mismatch stops validation.
					if (msgs.length() > 0) {
						throw ((IllegalStateException) SKError.registry(
								TSLevel.ERROR, "CORE_E00988",
								new IllegalStateException(msgs.toString())));
					}

					// Approved value above the current one: scale the commitment down
					if (BigDecimalUtil.getValueOrZero(
							rsValidaTGMTRA.getBigDecimal("VALOR"))
							.doubleValue() > valor
							.add(BigDecimal.valueOf(0.029999999999999999D),
									BigDecimalUtil.MATH_CTX)
							.doubleValue()) {
						// With tipo 2 the index applies to "*" rather than to the row's USOPROD,
						// since that branch does not split rows by product or service.
						String usoProd = tipo == 2 ? "*" : rsValidaTGMTRA
								.getString("USOPROD");
						BigDecimal indice = BigDecimalUtil.getRounded(
								valor.divide(
										rsValidaTGMTRA
												.getBigDecimal("VALOR"),
										BigDecimalUtil.MATH_CTX),
								11);
						updateValorCompromisso(cfgMetaVO
								.asBigDecimal("CODMETA"), cabVO
								.asBigDecimal("NUNOTA"), indice, usoProd);
						hasNextReal = rsReal.next();
						hasNextValida = rsValidaTGMTRA.next();
						// If one cursor ends before the other, the approved and current row counts
						// differ, and the whole validation fails with CORE_E00989.
						if (((!hasNextReal) && (hasNextValida))
								|| ((!hasNextValida) && (hasNextReal))) {
							throw ((IllegalStateException) SKError
									.registry(
											TSLevel.ERROR,
											"CORE_E00989",
											new IllegalStateException(
													"Qtd de linhas do compromisso diferente do informado atualmente.")));
						}

					} else {
						hasNextReal = rsReal.next();
						hasNextValida = rsValidaTGMTRA.next();
						if (((!hasNextReal) && (hasNextValida))
								|| ((!hasNextValida) && (hasNextReal))) {
							throw ((IllegalStateException) SKError
									.registry(
											TSLevel.ERROR,
											"CORE_E00989",
											new IllegalStateException(
													"Qtd de linhas do compromisso diferente do informado atualmente.")));
						}

					}
				} else if ("S".equals(cfgMetaVO.asString("IGNORCNAOPREV"))) {
					hasNextReal = rsReal.next();
					hasNextValida = rsValidaTGMTRA.next();
				} else {
					throw ((IllegalStateException) SKError
							.registry(
									TSLevel.ERROR,
									"CORE_E00987",
									new IllegalStateException(
											"Não encontramos compromissos aprovados.\n")));
				}
			}

		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	private static class CampoSignificativo {
		private String nome;
		private String nomeCfg;
		private String sql;
		private int posicao;

		public CampoSignificativo(DynamicVO cfgMetaVO, String nomeCfg,
				String tabela, String nome) {
			this.nome = nome;
			this.nomeCfg = nomeCfg;
			this.sql = new StringBuffer(tabela).append(".").append(nome)
					.toString();
			// A missing configuration value gives position 0.
			this.posicao = cfgMetaVO.asBigDecimalOrZero(nomeCfg).intValue();
		}
	}

	public static class CampoSubstituto {
		private String nome;
		private int grau;

		private CampoSubstituto(String nome, int grau) {
			this.nome = nome;
			this.grau = grau;
		}
	}

	/**
	 * Rejects configurations whose TIPVLR appears within "M-L" (for example "M" or "L") or whose
	 * TIPQTD is "P", because such goals cannot be used for commitments.
	 */
	private DynamicVO getCfgMetaCompromisso(BigDecimal codMeta)
			throws Exception {
		DynamicVO cfgMetaVO = (DynamicVO) this.dwfEntityFacade
				.findEntityByPrimaryKeyAsVO("ConfiguracaoMeta", codMeta);
		if (("M-L".indexOf(cfgMetaVO.asString("TIPVLR")) > -1)
				|| ("P".equals(cfgMetaVO.asString("TIPQTD")))) {
			throw ((IllegalStateException) SKError
					.registry(
							TSLevel.ERROR,
							"CORE_E00990",
							new IllegalStateException(
									"Existe(m) Meta(s) ativa(s) configurada(s) para controle do produto pelo 'PESO BRUTO' e não pode(m) ser usada(s) em Pedido de Requisição ou em Pedido/Nota que fique PENDENTE e PROVISIONA uma despesa no financeiro.")));
		}
		return cfgMetaVO;
	}

	/**
	 * Returns false when any configuration for the operation type uses TIPODATA "B", or when one
	 * with IGNORCNAOPREV "S" finds no matching TGFMET row.
	 */
	private boolean verificaPlanejamentoOrcamentario() throws Exception {
		ResultSet rsetTGFMET;
		ResultSet rsetTGMCFG = null;
		boolean templanejamento = true;
		try {
			this.sqlTGMCFG.cleanParameters();
			this.sqlTGMCFG.setNamedParameter("CODTIPOPER", this.codTipOper);
			this.sqlTGMCFG.setNamedParameter("CODMETA", BigDecimal.ZERO);
			ParametrosTGFMET par = new ParametrosTGFMET();
			par.parCodNat = this.codNat;
			par.parCodCenCus = this.codCenCus;
			par.parCodGrupoProd = this.codGrupoProd;
			par.parCodProj = this.codProj;
			rsetTGMCFG = this.sqlTGMCFG.executeQuery();
			while (rsetTGMCFG.next()) {
				if ("B".equals(rsetTGMCFG.getString("TIPODATA")))
					templanejamento = false;
				Map<String, CampoSubstituto> campoSubstitutoPorCampo = carregaCamposSubstitutos(
						rsetTGMCFG.getBigDecimal("CODMETA"), par);
				ParametrosTGFMET parTGFMET = buildParametrosMeta(
						rsetTGMCFG, campoSubstitutoPorCampo);
				// The statement is reused for every configuration, so parameters from the previous
				// iteration must be cleared first.
				this.sqlTGFMET.cleanParameters();
				parTGFMET.setParametersByName(this.sqlTGFMET);
				rsetTGFMET = null;
				try {
					rsetTGFMET = this.sqlTGFMET.executeQuery();
					if ((!rsetTGFMET.next())
							&& ("S".equals(rsetTGMCFG
									.getString("IGNORCNAOPREV")))) {
						templanejamento = false;
					}
				} finally {
					JdbcUtils.closeResultSet(rsetTGFMET);
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rsetTGMCFG);
		}
		return templanejamento;
	}

	/**
	 * True only when at least one TGMTRA row of the note has STATUS 'A'.
	 */
	private boolean temAprovacao(BigDecimal nuNota) throws Exception {
		JdbcWrapper jdbc = null;
		ResultSet rs = null;
		try {
			jdbc = this.dwfEntityFacade.getJdbcWrapper();
			NativeSql query = new NativeSql(jdbc);
			query
					.appendSql("SELECT COUNT(1) FROM TGMTRA WHERE NUNOTA = ? AND STATUS = 'A'");
			query.addParameter(nuNota);
			rs = query.executeQuery();
			if ((rs.next()) && (rs.getInt(1) > 0))
				return true;
			return false;
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * A commitment is a TIPMOV "J" movement, or one with TIPATUALFIN "P" and ATUALFIN -1.
	 */
	private boolean isCompromisso(DynamicVO topVO) {
		return ("J".equals(topVO.asString("TIPMOV")))
				|| (("P".equals(topVO.asString("TIPATUALFIN")))
						&& (topVO.asInt("ATUALFIN") == -1));
	}

	/**
	 * indProd = 1 + DESPACESS/TOTALPROD and indServ = 1 - VLRDESCSERV/TOTALSERV. For example,
	 * 50/1000 gives 1.05 and 20/200 gives 0.9. Each index stays 1 when either of its operands is
	 * zero, which also avoids division by zero. With no row, both indices stay 1.
	 */
	private IndProdServ getIndProdServ(BigDecimal nuNota) throws Exception {
		IndProdServ ind = new IndProdServ();
		ResultSet rsInd = null;
		try {
			this.sqlInd.setNamedParameter("NUNOTA", nuNota);
			rsInd = this.sqlInd.executeQuery();
			if (rsInd.next()) {
				if ((rsInd.getBigDecimal("TOTALPROD").doubleValue() != 0.0D)
						&& (rsInd.getBigDecimal("DESPACESS").doubleValue() != 0.0D))
					ind.indProd = BigDecimal.ONE
							.add(rsInd.getBigDecimal("DESPACESS").divide(
									rsInd
											.getBigDecimal("TOTALPROD"),
									BigDecimalUtil.MATH_CTX),
									BigDecimalUtil.MATH_CTX);
				if ((rsInd.getBigDecimal("TOTALSERV").doubleValue() != 0.0D)
						&& (rsInd.getBigDecimal("VLRDESCSERV").doubleValue() != 0.0D))
					ind.indServ = BigDecimal.ONE
							.subtract(rsInd.getBigDecimal("VLRDESCSERV")
									.divide(rsInd.getBigDecimal("TOTALSERV"),
											BigDecimalUtil.MATH_CTX),
									BigDecimalUtil.MATH_CTX);
			}
		} finally {
			JdbcUtils.closeResultSet(rsInd);
		}
		return ind;
	}

	/**
	 * Builds commitments for every goal configuration of the operation type in financial-date mode
	 * (tipo 0) and returns them without persisting them.
	 */
	private List<DynamicVO> lancarCompromissos(BigDecimal nuNota,
			BigDecimal codTipOper) throws Exception {
		List<DynamicVO> compromissos = new ArrayList<>();
		ResultSet rsTGMTME = null;
		JdbcWrapper jdbc = null;
		try {
			jdbc = this.dwfEntityFacade.getJdbcWrapper();
			// Apportionment exists when any RateioRecDesp row has ORIGEM 'E' and NUFIN equal to
			// this note number.
			boolean possuiRateios = !this.dwfEntityFacade.findByDynamicFinderAsVO(
					new FinderWrapper("RateioRecDesp",
							"ORIGEM = 'E' AND NUFIN = ?", nuNota)).isEmpty();
			NativeSql queTGMTME = getTGMTME(false, jdbc);
			queTGMTME.addParameter(codTipOper);
			rsTGMTME = queTGMTME.executeQuery();
			while (rsTGMTME.next()) {
				DynamicVO cfgMetaVO = getCfgMetaCompromisso(rsTGMTME
						.getBigDecimal("CODMETA"));
				List<CampoSignificativo> camposSignificativos = carregarCamposSignificativos(
						cfgMetaVO, "C", true);
				NativeSql queReal = getQueReal(cfgMetaVO,
						camposSignificativos, 0, true, possuiRateios, jdbc);
				queReal.setNamedParameter("NUNOTA", nuNota);
				IndProdServ indProdServ = getIndProdServ(nuNota);
				ParametrosCompromisso param = new ParametrosCompromisso();
				param.isComercial = true;
				param.persistirCompromissos = false;
				param.queReal = queReal;
				param.cfgMetaVO = cfgMetaVO;
				param.camposSignificativos = camposSignificativos;
				param.seq = BigDecimal.ONE;
				param.codMeta = cfgMetaVO.asBigDecimal("CODMETA");
				param.perc = BigDecimalUtil.CEM_VALUE;
				param.indProdServ = indProdServ;
				compromissos.addAll(processarCompromissos(param));
			}
		} finally {
			JdbcUtils.closeResultSet(rsTGMTME);
			JdbcWrapper.closeSession(jdbc);
		}
		return compromissos;
	}
}
