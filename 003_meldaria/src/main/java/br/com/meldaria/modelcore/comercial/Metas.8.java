package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.VOProperty;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Metas {

	/**
	 * Position comes from the configuration column named nomeCfg, zero when absent; sql holds
	 * "table.column".
	 */
	private static class CampoSignificativo {

		private String nome;
		private String nomeCfg;
		private String sql;
		private int posicao;

		public CampoSignificativo(final DynamicVO cfgMetaVO, final String nomeCfg, final String tabela, final String nome) {
			this.nome = nome;
			this.nomeCfg = nomeCfg;
			this.sql = new StringBuffer(tabela).append(".").append(nome).toString();
			this.posicao = cfgMetaVO.asBigDecimalOrZero(nomeCfg).intValue();
		}
	}

	private static class IndProdServ {

		/**
		 * An index of one leaves values unchanged.
		 */
		public BigDecimal indProd = BigDecimal.ONE;
		public BigDecimal indServ = BigDecimal.ONE;

		public IndProdServ() {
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
		public boolean persistirCompromissos = true;

		public ParametrosCompromisso() {
			// 100 percent keeps the full value.
			this.perc = BigDecimalUtil.CEM_VALUE;
		}
	}

	private EntityFacade dwfEntityFacade;

	/** NUNOTA **/
	private BigDecimal nuNota;

	/** NUFIN **/
	private BigDecimal nuFin;

	/** NATUREZA **/
	private BigDecimal codNat;

	/** CENTRORESULTADO **/
	private BigDecimal codCenCus = BigDecimal.ZERO;

	/** PROJETO **/
	private BigDecimal codProj;

	/** EMPRESA **/
	private BigDecimal codEmp;

	private double valor;

	/** TGMTRA ORIGEM **/
	private NativeSql sqlTGMTRAOrig;

	/** INDICE **/
	private NativeSql sqlInd;

	/**
	 * Checks the current note against its approved commitments, rescaling a higher approved value
	 * and failing on any other mismatch.
	 */
	private void validarTGMTRA(final DynamicVO cabVO, final DynamicVO cfgMetaVO, final boolean possuiRateio,
			final BigDecimal indProd, final BigDecimal indServ) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = this.dwfEntityFacade.getJdbcWrapper();

			//TGMTRA
			final boolean temQueExistir = this.isCompromisso(cabVO.asDymamicVO("TipoOperacao")) && "S".equals(cabVO.asString("PENDENTE"));
			final NativeSql sqlValidaTGMTRA = new NativeSql(jdbc, this.getClass(), "Metas_queValidaTGMTRA.sql");
			sqlValidaTGMTRA.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
			sqlValidaTGMTRA.setNamedParameter("CODMETA", cfgMetaVO.asBigDecimal("CODMETA"));

			//QUE_REAL
			final int tipo;
			// Tipo 2 compares plain totals; tipo 1 applies the product or service index to each
			// row.
			if (indServ.intValue() == 1 && indProd.intValue() == 1) {
				tipo = 2;
			} else {
				tipo = 1;
			}
			final List<CampoSignificativo> camposSignificativos = this.carregarCamposSignificativos(cfgMetaVO, "C", true);
			final NativeSql queReal = this.getQueReal(cfgMetaVO, camposSignificativos, tipo, this.isCompromisso(cabVO.asDymamicVO("TipoOperacao")), possuiRateio, jdbc);
			queReal.setNamedParameter("NUNOTA", this.nuNota);

			//ORDER BY
			final StringBuffer orderByBuff = new StringBuffer();
			if (cfgMetaVO.asLong("EMPRESA") != 0) {
				orderByBuff.append("TRA.CODEMP, ");
			}
			if (cfgMetaVO.asLong("NATUREZA") != 0) {
				orderByBuff.append("TRA.CODNAT, ");
			}
			if (cfgMetaVO.asLong("CENTRORESULTADO") != 0) {
				orderByBuff.append("TRA.CODCENCUS, ");
			}
			if (cfgMetaVO.asLong("PROJETO") != 0) {
				orderByBuff.append("TRA.CODPROJ, ");
			}
			if (orderByBuff.length() > 0) {
				// Drops the comma of the last entry but keeps its trailing space, so "TRA.CODEMP,
				// TRA.CODNAT, " becomes "TRA.CODEMP, TRA.CODNAT ".
				orderByBuff.replace(orderByBuff.length() - 2, orderByBuff.length() - 1, "");
			}
			if (orderByBuff.length() > 0) {
				// With tipo 1 the rows are ordered by USOPROD first, separating products from
				// services, because each row then uses its own product or service index.
				if (tipo == 2) {
					orderByBuff.insert(0, "ORDER BY ");
					StringUtils.replaceString("/*SELUSOPROD*/",
							"CASE WHEN ITE.USOPROD = 'S' THEN 'S' ELSE 'N' END AS USOPROD, ",
							sqlValidaTGMTRA.getSqlBuf());
					StringUtils.replaceString("/*GRUUSOPROD*/",
							"CASE WHEN ITE.USOPROD = ''S'' THEN ''S'' ELSE ''N'' END, ",
							sqlValidaTGMTRA.getSqlBuf());
				} else {
					orderByBuff.insert(0, "ORDER BY CASE WHEN ITE.USOPROD = 'S' THEN 'S' ELSE 'N' END, ");
					StringUtils.replaceString("/*SELUSOPROD*/",
							"CASE WHEN ITE.USOPROD = ''S'' THEN ''S'' ELSE ''N'' END AS USOPROD, ",
							sqlValidaTGMTRA.getSqlBuf());
					StringUtils.replaceString("/*GRUUSOPROD*/",
							"CASE WHEN ITE.USOPROD = ''S'' THEN ''S'' ELSE ''N'' END, ",
							sqlValidaTGMTRA.getSqlBuf());
				}
			}
			sqlValidaTGMTRA.appendSql(orderByBuff.toString());

			final ResultSet rsValidaTGMTRA = sqlValidaTGMTRA.executeQuery();
			boolean hasNextValida = rsValidaTGMTRA.next();
			// The check only runs when approved rows exist or the operation requires a pending
			// commitment.
			if (hasNextValida || temQueExistir) {
				final ResultSet rsReal = queReal.executeQuery();
				boolean hasNextReal = rsReal.next();
				final StringBuffer msgs = new StringBuffer();
				// Walks the real rows and the approved rows in lockstep, one approved row per real
				// row, so both result sets must come back in matching order.
				while (true) {
					if (!hasNextReal) {
						break;
					}
					// A document that must have a commitment fails here as soon as a real row
					// exists without an approved one.
					if (temQueExistir && !hasNextValida) {
						throw new IllegalStateException("Não encontramos compromissos aprovados.\n");
					}
					// Reset on every row so that dimensions not enabled in the configuration are
					// compared as zero.
					this.codNat = BigDecimal.ZERO;
					this.codCenCus = BigDecimal.ZERO;
					this.codProj = BigDecimal.ZERO;
					this.codEmp = BigDecimal.ZERO;
					if (cfgMetaVO.asLong("EMPRESA") != 0) {
						this.codEmp = BigDecimalUtil.getValueOrZero(rsReal.getBigDecimal("CODEMP"));
					}
					if (cfgMetaVO.asLong("NATUREZA") != 0) {
						this.codNat = BigDecimalUtil.getValueOrZero(rsReal.getBigDecimal("CODNAT"));
					}
					if (cfgMetaVO.asLong("CENTRORESULTADO") != 0) {
						this.codCenCus = BigDecimalUtil.getValueOrZero(rsReal.getBigDecimal("CODCENCUS"));
					}
					if (cfgMetaVO.asLong("PROJETO") != 0) {
						this.codProj = BigDecimalUtil.getValueOrZero(rsReal.getBigDecimal("CODPROJ"));
					}

					this.carregaCamposSubstitutos(cfgMetaVO.asBigDecimal("CODMETA"));

					if (rsValidaTGMTRA.getLong("CODEMP") != this.codEmp.longValue()) {
						msgs.append("Empresa aprovada no compromisso diferente da informada atualmente.\n");
					}
					if (rsValidaTGMTRA.getLong("CODNAT") != this.codNat.longValue()) {
						msgs.append("Natureza aprovada no compromisso diferente da informada atualmente.\n");
					}
					if (rsValidaTGMTRA.getLong("CODCENCUS") != this.codCenCus.longValue()) {
						msgs.append("C.R. aprovado no compromisso diferente do informado atualmente.\n");
					}
					if (rsValidaTGMTRA.getLong("CODPROJ") != this.codProj.longValue()) {
						msgs.append("Projeto aprovado no compromisso diferente do informado atualmente.\n");
					}

					// A different reference period is not an error; the commitment is moved to the
					// period that starts at the current date.
					final Timestamp dtRef = TimeUtils.getInicioPeriodo(rsReal.getTimestamp("DATA"),
							cfgMetaVO.asInt("PERIODO"));
					if (TimeUtils.getDifference(rsValidaTGMTRA.getTimestamp("DTREF"), dtRef) != 0) {
						this.updateDtRefCompromisso(cfgMetaVO.asBigDecimal("CODMETA"), cabVO.asBigDecimal("NUNOTA"), dtRef);
					}
					BigDecimal valor = null;
					if (tipo == 2) {
						valor = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsReal.getBigDecimal("VALOR")), 2);
					} else {
						final boolean isServico = "S".equals(rsReal.getString("USOPROD"));
						valor = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsReal.getBigDecimal("VALOR"))
								.multiply(isServico ? indServ : indProd, BigDecimalUtil.MATH_CTX), 2);
					}
					// Allows a tolerance of 0.03. An approved value below the current value minus
					// 0.03 is an error; one above it plus 0.03 is scaled down instead.
					if (BigDecimalUtil.getValueOrZero(rsValidaTGMTRA.getBigDecimal("VALOR")).doubleValue() < valor.subtract(BigDecimal.valueOf(0.03), BigDecimalUtil.MATH_CTX).doubleValue()) {
						msgs.append("Valor aprovado no compromisso menor que o informado atualmente.\n");
					}
					// All mismatches of the row are reported together in one exception; the value
					// is only rescaled when no mismatch was found.
					if (msgs.length() > 0) {
						throw new IllegalStateException(msgs.toString());
					} else if (BigDecimalUtil.getValueOrZero(rsValidaTGMTRA.getBigDecimal("VALOR")).doubleValue() > valor.add(BigDecimal.valueOf(0.03), BigDecimalUtil.MATH_CTX).doubleValue()) {
						final String usoProd = tipo == 2 ? "*" : rsValidaTGMTRA.getString("USOPROD");
						// Scaling index is current over approved, to 11 places; approved 100.00
						// and current 80.00 give 0.80000000000.
						final BigDecimal indice = BigDecimalUtil.getRounded(
							    valor.divide(rsValidaTGMTRA.getBigDecimal("VALOR"), BigDecimalUtil.MATH_CTX), 11);
						this.updateValorCompromisso(cfgMetaVO.asBigDecimal("CODMETA"), cabVO.asBigDecimal("NUNOTA"), indice, usoProd);
					}

					hasNextReal = rsReal.next();
					hasNextValida = rsValidaTGMTRA.next();

					// Both cursors advanced together; if one runs out before the other, the row
					// counts differ and the whole check fails.
					if (!hasNextReal && hasNextValida || hasNextReal && !hasNextValida) {
						throw new IllegalStateException("Qtd de linhas do compromisso diferente do informado atualmente.");
					}
				}
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	private DynamicVO getCfgMetaCompromisso(final BigDecimal codMeta) throws Exception {
		final DynamicVO cfgMetaVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ConfiguracaoMeta", codMeta);
		// Rejects Margem and Lucro value types and Peso quantity, which this flow does not handle.
		if ("M-L".indexOf(cfgMetaVO.asString("TIPVLR")) > -1 || "P".equals(cfgMetaVO.asString("TIPQTD"))) {
			throw new IllegalStateException("Não preparado para Lucro, Margem ou Peso em Orçamento com Pedido de Requisição.");
		}
		return cfgMetaVO;
	}

	private boolean temAprovacao(final BigDecimal nuNota) throws Exception {
		JdbcWrapper jdbc = null;
		ResultSet rs = null;
		try {
			jdbc = this.dwfEntityFacade.getJdbcWrapper();
			final NativeSql query = new NativeSql(jdbc);
			// Counts only approved ("A") rows of the note.
			query.appendSql("SELECT COUNT(1) FROM TGMTRA WHERE NUNOTA = ? AND STATUS = 'A'");
			query.addParameter(nuNota);
			rs = query.executeQuery();
			if (rs.next()) {
				if (rs.getInt(1) > 0) {
					return true;
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcWrapper.closeSession(jdbc);
		}

		return false;
	}

	private boolean isCompromisso(final DynamicVO topVO) {
		// A commitment is a TIPMOV "J" operation, or one with provisional financial update ("P")
		// and ATUALFIN -1.
		if ("J".equals(topVO.asString("TIPMOV")) ||
				("P".equals(topVO.asString("TIPATUALFIN")) && topVO.asInt("ATUALFIN") == -1)) {
			return true;
		}
		return false;
	}

	private IndProdServ getIndProdServ(final BigDecimal nuNota) throws Exception {
		final IndProdServ ind = new IndProdServ();
		ResultSet rsInd = null;
		try {
			this.sqlInd.setNamedParameter("NUNOTA", nuNota);
			rsInd = this.sqlInd.executeQuery();
			// With no row both indices stay 1, leaving values unchanged.
			if (rsInd.next()) {
				// Product index is 1 + DESPACESS / TOTALPROD, e.g. 10 on 200 gives 1.05. A zero
				// total or zero expense keeps 1, which also avoids dividing by zero.
				if ((rsInd.getBigDecimal("TOTALPROD").doubleValue() != 0) && (rsInd.getBigDecimal("DESPACESS").doubleValue() != 0)) {
					ind.indProd = BigDecimal.ONE.add(rsInd.getBigDecimal("DESPACESS")
							.divide(rsInd.getBigDecimal("TOTALPROD"), BigDecimalUtil.MATH_CTX), BigDecimalUtil.MATH_CTX);
				}
				// Service index is 1 - VLRDESCSERV / TOTALSERV, e.g. 20 on 400 gives 0.95.
				if ((rsInd.getBigDecimal("TOTALSERV").doubleValue() != 0) && (rsInd.getBigDecimal("VLRDESCSERV").doubleValue() != 0)) {
					ind.indServ = BigDecimal.ONE.subtract(rsInd.getBigDecimal("VLRDESCSERV")
							.divide(rsInd.getBigDecimal("TOTALSERV"), BigDecimalUtil.MATH_CTX), BigDecimalUtil.MATH_CTX);
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rsInd);
		}
		return ind;
	}

	/**
	 * Builds the commitment records for every goal tied to the operation type of the note, without
	 * saving them.
	 */
	private List<DynamicVO> lancarCompromissos(final BigDecimal nuNota, final BigDecimal codTipOper) throws Exception {
		final List<DynamicVO> compromissos = new ArrayList<DynamicVO>();
		ResultSet rsTGMTME = null;
		JdbcWrapper jdbc = null;
		try {
			jdbc = this.dwfEntityFacade.getJdbcWrapper();
			final boolean possuiRateios = !this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper(
					"RateioRecDesp", "ORIGEM = 'E' AND NUFIN = ?", nuNota)).isEmpty();
			final NativeSql queTGMTME = this.getTGMTME(false, jdbc);
			queTGMTME.addParameter(codTipOper);
			rsTGMTME = queTGMTME.executeQuery();
			while (rsTGMTME.next()) {
				final DynamicVO cfgMetaVO = this.getCfgMetaCompromisso(rsTGMTME.getBigDecimal("CODMETA"));
				final List<CampoSignificativo> camposSignificativos = this.carregarCamposSignificativos(cfgMetaVO, "C", true);
				final NativeSql queReal = this.getQueReal(cfgMetaVO, camposSignificativos, 0, true, possuiRateios, jdbc);
				queReal.setNamedParameter("NUNOTA", nuNota);
				final IndProdServ indProdServ = this.getIndProdServ(nuNota);

				final ParametrosCompromisso param = new ParametrosCompromisso();
				param.isComercial = true;
				// Records are built and returned but not created; the sequence restarts at one for
				// each goal.
				param.persistirCompromissos = false;
				param.queReal = queReal;
				param.cfgMetaVO = cfgMetaVO;
				param.camposSignificativos = camposSignificativos;
				param.seq = BigDecimal.ONE;
				param.codMeta = cfgMetaVO.asBigDecimal("CODMETA");
				param.perc = BigDecimalUtil.CEM_VALUE;
				param.indProdServ = indProdServ;
				compromissos.addAll(this.processarCompromissos(param));
			}
		} finally {
			JdbcUtils.closeResultSet(rsTGMTME);
			JdbcWrapper.closeSession(jdbc);
		}
		return compromissos;
	}

	/**
	 * Turns each real row into a Transferencia record of type "C" and sign 1, saving it only when
	 * persistirCompromissos is set.
	 */
	private List<DynamicVO> processarCompromissos(final ParametrosCompromisso param) throws Exception {

		final List<DynamicVO> compromissos = new ArrayList<DynamicVO>();

		final Timestamp dtAtual = new Timestamp(System.currentTimeMillis());
		BigDecimal numTransf = null;
		ResultSet rsReal = null;
		DynamicVO transfVO = null;
		try {
			rsReal = param.queReal.executeQuery();
			while (rsReal.next()) {
				if (param.isComercial) {
					this.codNat = BigDecimal.ZERO;
					this.codCenCus = BigDecimal.ZERO;
					this.codProj = BigDecimal.ZERO;
					if (param.cfgMetaVO.asInt("NATUREZA") != 0) {
						this.codNat = rsReal.getBigDecimal("CODNAT");
					}
					if (param.cfgMetaVO.asInt("CENTRORESULTADO") != 0) {
						this.codCenCus = rsReal.getBigDecimal("CODCENCUS");
					}
					if (param.cfgMetaVO.asInt("PROJETO") != 0) {
						this.codProj = rsReal.getBigDecimal("CODPROJ");
					}

					this.carregaCamposSubstitutos(param.cfgMetaVO.asBigDecimal("CODMETA"));
				}

				transfVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("Transferencia");
				// Null on the first row. After the first entity is created its generated NUMTRANSF
				// is reused, so every row of one run shares that number. It stays null when
				// nothing is persisted.
				transfVO.setProperty("NUMTRANSF", numTransf);
				transfVO.setProperty("SEQUENCIA", param.seq);
				if (param.isComercial) {
					transfVO.setProperty("NUFIN", BigDecimal.ZERO);
					transfVO.setProperty("NUNOTA", nuNota);
					transfVO.setProperty("SEQUENCIAITE", rsReal.getBigDecimal("SEQUENCIA"));
				} else {
					transfVO.setProperty("NUFIN", this.nuFin);
					transfVO.setProperty("NUNOTA", BigDecimal.ZERO);
					transfVO.setProperty("SEQUENCIAITE", BigDecimal.ZERO);
				}
				for (final CampoSignificativo campo : param.camposSignificativos) {
					transfVO.setProperty(campo.nome, rsReal.getBigDecimal(campo.nome));
				}
				Iterator<VOProperty> iteVOProperties = transfVO.iterator();
				while (iteVOProperties.hasNext()) {
					final VOProperty voProp = iteVOProperties.next();
					// Any COD* property still null is set to zero before the dimension fields are
					// written below.
					if (voProp.getName().startsWith("COD") && (transfVO.getProperty(voProp.getName()) == null)) {
						transfVO.setProperty(voProp.getName(), BigDecimal.ZERO);
					}
				}
				transfVO.setProperty("CODNAT", this.codNat);
				transfVO.setProperty("CODCENCUS", this.codCenCus);
				transfVO.setProperty("CODPROJ", this.codProj);
				transfVO.setProperty("CODMETA", param.codMeta);
				transfVO.setProperty("DTREF", TimeUtils.getInicioPeriodo(rsReal.getTimestamp("DATA"), param.cfgMetaVO.asInt("PERIODO")));
				if (param.isComercial) {
					// Blank CONTROLE and MARCA are stored as a single space.
					if (StringUtils.isEmpty(transfVO.asString("CONTROLE"))) {
						transfVO.setProperty("CONTROLE", " ");
					}
					if (StringUtils.isEmpty(transfVO.asString("MARCA"))) {
						transfVO.setProperty("MARCA", " ");
					}
				}
				if (param.isComercial) {
					transfVO.setProperty("VALOR", BigDecimalUtil.getRounded(rsReal.getBigDecimal("VALOR")
							.multiply("S".equals(rsReal.getString("USOPROD")) ? param.indProdServ.indServ : param.indProdServ.indProd), 2));
				} else {
					// Non-commercial value is scaled by perc / 100; perc 25 keeps a quarter of
					// VALOR.
					transfVO.setProperty("VALOR", BigDecimalUtil.getRounded(rsReal.getBigDecimal("VALOR")
							.multiply(param.perc.divide(BigDecimalUtil.CEM_VALUE)), 2));
				}
				// Records that are not persisted keep their computed value in VALOR_ORIG as well.
				if (!param.persistirCompromissos) {
					transfVO.setProperty("VALOR_ORIG", transfVO.getProperty("VALOR"));
				}
				transfVO.setProperty("SINAL", BigDecimal.ONE);
				transfVO.setProperty("TIPO", "C");
				// Falls back to user zero when no authenticated user is present.
				transfVO.setProperty("CODUSU", AuthenticationInfo.getCurrentOrNull() != null ? AuthenticationInfo.getCurrentOrNull().getUserID()
						: BigDecimal.ZERO);
				transfVO.setProperty("CODUSULIB", BigDecimal.ZERO);
				if (param.isComercial) {
					this.sqlTGMTRAOrig.setNamedParameter("NUNOTA", nuNota);
					this.sqlTGMTRAOrig.setNamedParameter("SEQUENCIA", rsReal.getBigDecimal("SEQUENCIA"));
					// Commercial rows are approved only when an origin record exists for the same
					// note and item; otherwise they stay pending.
					if (this.sqlTGMTRAOrig.executeQuery().next()) {
						transfVO.setProperty("STATUS", "A");
					} else {
						transfVO.setProperty("STATUS", "P");
					}
				} else {
					transfVO.setProperty("STATUS", "A");
				}

				transfVO.setProperty("DTALTER", dtAtual);

				compromissos.add(transfVO);

				if (param.persistirCompromissos) {
					this.dwfEntityFacade.createEntity("Transferencia", (EntityVO) transfVO);
					if (numTransf == null) {
						numTransf = transfVO.asBigDecimal("NUMTRANSF");
					}
				}

				// Sequence is kept in param, so after the call it holds the last sequence plus
				// one.
				param.seq = param.seq.add(BigDecimal.ONE);
			}
		} catch (final Exception e) {
			// Only commercial failures with a built record and an "FK_" message are rewrapped,
			// naming the result center, nature and project of the last record. Any other failure
			// is rethrown unchanged.
			if (param.isComercial && (transfVO != null)) {
				if (StringUtils.isNotEmpty(e.getMessage())) {
					if (e.getMessage().indexOf("FK_") > -1) {
						final StringBuffer mensagem = new StringBuffer("Não há previsão no orçamento ").append(param.codMeta).append(" para: ");
						if (transfVO.asLong("CODCENCUS") != 0) {
							mensagem.append("\nC.R.: ").append(this.getDescricaoCadastro("DESCRCENCUS", "TSICUS", "CODCENCUS", transfVO.asBigDecimal("CODCENCUS")));
						}
						if (transfVO.asLong("CODNAT") != 0) {
							mensagem.append("\nNatureza: ").append(this.getDescricaoCadastro("DESCRNAT", "TGFNAT", "CODNAT", transfVO.asBigDecimal("CODNAT")));
						}
						if (transfVO.asLong("CODPROJ") != 0) {
							mensagem.append("\nProjeto: ").append(this.getDescricaoCadastro("IDENTIFICACAO", "TCSPRJ", "CODPROJ", transfVO.asBigDecimal("CODPROJ")));
						}
						throw new Exception(mensagem.toString(), e);
					}
				}
			}
			throw e;
		} finally {
			JdbcUtils.closeResultSet(rsReal);
		}
		return compromissos;
	}

}
