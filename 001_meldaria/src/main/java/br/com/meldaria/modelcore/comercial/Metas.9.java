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

	/**
	 * posicao comes from the configuration field nomeCfg, and is zero when that field is empty.
	 */
	private static class CampoSignificativo{
		private String nome;
		private String nomeCfg;
		private String sql;
		private int posicao;

		public CampoSignificativo(DynamicVO cfgMetaVO,String nomeCfg,String tabela,String nome) {
			this.nome = nome;
			this.nomeCfg = nomeCfg;
			this.sql = new StringBuffer(tabela).append(".").append(nome).toString();
			this.posicao = cfgMetaVO.asBigDecimalOrZero(nomeCfg).intValue();
		}
	}

	public static class CampoSubstituto{
		private String nome;
		private int grau;
		private CampoSubstituto(String nome,int grau) {
			this.nome = nome;
			this.grau = grau;
		}
	}

	/**
	 * An index of 1 leaves values unadjusted.
	 */
	private static class IndProdServ{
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
		/**
		 * Defaults to true; perc defaults to 100.
		 */
		public boolean persistirCompromissos = true;

		public ParametrosCompromisso() {
			perc = BigDecimalUtil.CEM_VALUE;
		}
	}

	/**
	 * Checks the note's approved commitments against the values it carries now. Mismatched
	 * dimensions or a lower approved value throw, and a higher approved value or a shifted period
	 * is updated in place.
	 */
	private void validarTGMTRA(DynamicVO cabVO, DynamicVO cfgMetaVO,boolean possuiRateio,BigDecimal indProd,BigDecimal indServ) throws Exception {
		JdbcWrapper jdbc = null;

		try {
			jdbc = this.dwfEntityFacade.getJdbcWrapper();

			// Commitment operations that are still pending must have approved rows.
			boolean temQueExistir = isCompromisso(cabVO.asDymamicVO("TipoOperacao")) && "S".equals(cabVO.asString("PENDENTE"));

			NativeSql sqlValidaTGMTRA = new NativeSql(jdbc,getClass(),"Metas_queValidaTGMTRA.sql");
			sqlValidaTGMTRA.setNamedParameter("NUNOTA",cabVO.asBigDecimal("NUNOTA"));
			sqlValidaTGMTRA.setNamedParameter("CODMETA",cfgMetaVO.asBigDecimal("CODMETA"));

			int tipo;
			if( (indServ.intValue() == 1) && (indProd.intValue() == 1) ){
				tipo = 2;
			}else{
				tipo = 1;
			}

			List<CampoSignificativo> camposSignificativos = carregarCamposSignificativos(cfgMetaVO,"C",true);
			NativeSql queReal = getQueReal(cfgMetaVO,camposSignificativos,tipo,isCompromisso(cabVO.asDymamicVO("TipoOperacao")),possuiRateio,jdbc);
			queReal.setNamedParameter("NUNOTA",nuNota);

			StringBuffer orderByBuff = new StringBuffer();
			if (cfgMetaVO.asLong("EMPRESA") != 0L) {
				orderByBuff.append("TRA.CODEMP, ");
			}
			if (cfgMetaVO.asLong("PROJETO") != 0L) {
				orderByBuff.append("TRA.CODPROJ, ");
			}
			if (cfgMetaVO.asLong("CENTRORESULTADO") != 0L) {
				orderByBuff.append("TRA.CODCENCUS, ");
			}
			if (cfgMetaVO.asLong("NATUREZA") != 0L) {
				orderByBuff.append("TRA.CODNAT, ");
			}
			// Removes the trailing comma of the last column
			if (orderByBuff.length() > 0) {
				// Deletes only the comma, keeping the space after it: "TRA.CODEMP, TRA.CODNAT, "
				// becomes "TRA.CODEMP, TRA.CODNAT ".
				orderByBuff.replace(orderByBuff.length() - 2,orderByBuff.length() - 1,"");
			}

			if (orderByBuff.length() > 0){
				if (tipo == 2){
					orderByBuff.insert(0,"ORDER BY ");
				}else{
					// Type 1 splits rows by USOPROD, so the validation query must select and group
					// by the same flag through its placeholders to keep rows aligned with the real
					// query.
					orderByBuff.insert(0,"ORDER BY CASE WHEN ITE.USOPROD = 'S' THEN 'S' ELSE 'N' END, ");

					StringUtils.replaceString("/*SELUSOPROD*/"," CASE WHEN ITE.USOPROD = 'S' THEN 'S' ELSE 'N' END AS USOPROD, ",sqlValidaTGMTRA.getSqlBuf());
					StringUtils.replaceString("/*GRUUSOPROD*/"," CASE WHEN ITE.USOPROD = 'S' THEN 'S' ELSE 'N' END, ",sqlValidaTGMTRA.getSqlBuf());
				}
			}

			// Both queries are walked in step, so their rows are paired by position. When no
			// dimension is configured, nothing is appended and the order is left to the database.
			sqlValidaTGMTRA.appendSql(orderByBuff.toString());

			ResultSet rsValidaTGMTRA = sqlValidaTGMTRA.executeQuery();
			boolean hasNextValida = rsValidaTGMTRA.next();

			// With no approved rows and no obligation to have them, there is nothing to compare.
			// If the real query returns no rows, the loop never runs and no error is raised.
			if ((!hasNextValida) && (!temQueExistir)){
				return;
			}

			ResultSet rsReal = queReal.executeQuery();
			boolean hasNextReal = rsReal.next();

			StringBuffer msgs = new StringBuffer();
			Timestamp dtRef;

			while (hasNextReal) {
				if ((temQueExistir) && (!hasNextValida)) {
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR,"CORE_E00987",
							new IllegalStateException("Não encontramos compromissos aprovados.\n"));
				}

				// Reset on every row so that disabled dimensions compare as zero instead of
				// keeping the previous row's value.
				this.codNat = BigDecimal.ZERO;
				this.codCenCus = BigDecimal.ZERO;
				this.codProj = BigDecimal.ZERO;
				this.codEmp = BigDecimal.ZERO;

				if (cfgMetaVO.asLong("EMPRESA") != 0L) {
					this.codEmp = BigDecimalUtil.getValueOrZero(rsReal.getBigDecimal("CODEMP"));
				}
				if (cfgMetaVO.asLong("NATUREZA") != 0L) {
					this.codNat = BigDecimalUtil.getValueOrZero(rsReal.getBigDecimal("CODNAT"));
				}
				if (cfgMetaVO.asLong("CENTRORESULTADO") != 0L) {
					this.codCenCus = BigDecimalUtil.getValueOrZero(rsReal.getBigDecimal("CODCENCUS"));
				}
				if (cfgMetaVO.asLong("PROJETO") != 0L) {
					this.codProj = BigDecimalUtil.getValueOrZero(rsReal.getBigDecimal("CODPROJ"));
				}

				carregaCamposSubstitutos(cfgMetaVO.asBigDecimal("CODMETA"));

				if (rsValidaTGMTRA.getLong("CODEMP") != this.codEmp.longValue()){
					msgs.append("Empresa aprovada no compromisso diferente da informada atualmente.\n");
				}
				if (rsValidaTGMTRA.getLong("CODNAT") != this.codNat.longValue()){
					msgs.append("Natureza aprovada no compromisso diferente da informada atualmente.\n");
				}
				if (rsValidaTGMTRA.getLong("CODCENCUS") != this.codCenCus.longValue()){
					msgs.append("C.R. aprovado no compromisso diferente do informado atualmente.\n");
				}
				if (rsValidaTGMTRA.getLong("CODPROJ") != this.codProj.longValue()){
					msgs.append("Projeto aprovado no compromisso diferente do informado atualmente.\n");
				}

				// A differing reference period moves the stored date to the start of the current
				// period rather than failing validation.
				dtRef = TimeUtils.getInicioPeriodo(rsReal.getTimestamp("DATA"),cfgMetaVO.asInt("PERIODO"));
				if (TimeUtils.getDifference(rsValidaTGMTRA.getTimestamp("DTREF"),dtRef) != 0){
					updateDtRefCompromisso(cfgMetaVO.asBigDecimal("CODMETA"),cabVO.asBigDecimal("NUNOTA"),dtRef);
				}

				BigDecimal valor = null;
				if (tipo == 2){
					valor = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsReal.getBigDecimal("VALOR")),2);
				} else{
					boolean isServico = "S".equals(rsReal.getString("USOPROD"));
					valor = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsReal.getBigDecimal("VALOR")).multiply(isServico ? indServ : indProd,BigDecimalUtil.MATH_CTX),2);
				}

				// A 0.03 tolerance absorbs rounding to two decimals. The value check comes before
				// the throw so its message joins the dimension mismatches of the same row.
				if (BigDecimalUtil.getValueOrZero(rsValidaTGMTRA.getBigDecimal("VALOR")).doubleValue() < valor.subtract(BigDecimal.valueOf(0.03D), BigDecimalUtil.MATH_CTX).doubleValue()) {
					msgs.append("Valor aprovado no compromisso menor que o informado atualmente.\n");
				}
				if (msgs.length() > 0) {
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR,"CORE_E00988",
							new IllegalStateException(msgs.toString()));
				}

				// An approved value more than 0.03 above the current one is scaled down rather
				// than rejected. For example, approved 200.00 and current 150.00 give index 0.75.
				if (BigDecimalUtil.getValueOrZero(rsValidaTGMTRA.getBigDecimal("VALOR")).doubleValue() > valor.add(BigDecimal.valueOf(0.03D), BigDecimalUtil.MATH_CTX).doubleValue()) {
					// "*" marks an index that applies regardless of USOPROD, since type 2 rows are
					// not split.
					String usoProd = (tipo == 2) ? "*" : rsValidaTGMTRA.getString("USOPROD");
					BigDecimal indice = BigDecimalUtil.getRounded(valor.divide(rsValidaTGMTRA.getBigDecimal("VALOR"),BigDecimalUtil.MATH_CTX),11);
					updateValorCompromisso(cfgMetaVO.asBigDecimal("CODMETA"),cabVO.asBigDecimal("NUNOTA"),indice,usoProd);
				}

				hasNextReal = rsReal.next();
				hasNextValida = rsValidaTGMTRA.next();

				// Carries on while both result sets still have rows or both are exhausted; if only
				// one runs out, the row counts differ and this throws.
				if (((hasNextReal) || (!hasNextValida)) && ((!hasNextReal) || (hasNextValida))) {
					continue;
				}
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR,"CORE_E00989",
						new IllegalStateException("Qtd de linhas do compromisso diferente do informado atualmente."));
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	private DynamicVO getCfgMetaCompromisso(BigDecimal codMeta) throws Exception {
		DynamicVO cfgMetaVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ConfiguracaoMeta",codMeta);

		// Rejects configurations valued by M or L, or with quantity type P.
		if (("M-L".indexOf(cfgMetaVO.asString("TIPVLR")) > -1) || ("P".equals(cfgMetaVO.asString("TIPQTD")))) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR,"CORE_E00990",
					new IllegalStateException("Não preparado para Lucro, Margem ou Peso em Orçamento com Pedido de Requisição."));
		}

		return cfgMetaVO;
	}

	/**
	 * Returns false if any configuration uses TIPODATA "B", or one marked IGNORCNAOPREV "S" has no
	 * matching goal. Relies on the instance dimension fields being set and on both statements
	 * being prepared.
	 */
	private boolean verificaPlanejamentoOrcamentario() throws Exception {
		ResultSet rsetTGMCFG = null;
		boolean templanejamento = true;

		try {
			this.sqlTGMCFG.cleanParameters();
			this.sqlTGMCFG.setNamedParameter("CODTIPOPER",this.codTipOper);
			this.sqlTGMCFG.setNamedParameter("CODMETA",BigDecimal.ZERO);

			ParametrosTGFMET par = new ParametrosTGFMET();
			par.parCodNat = this.codNat;
			par.parCodCenCus = this.codCenCus;
			par.parCodGrupoProd = this.codGrupoProd;
			par.parCodProj = this.codProj;
			rsetTGMCFG = this.sqlTGMCFG.executeQuery();

			while (rsetTGMCFG.next()) {
				if ("B".equals(rsetTGMCFG.getString("TIPODATA"))) {
					templanejamento = false;
				}
				Map<String,CampoSubstituto> campoSubstitutoPorCampo = carregaCamposSubstitutos(rsetTGMCFG.getBigDecimal("CODMETA"),par);
				ParametrosTGFMET parTGFMET = buildParametrosMeta(rsetTGMCFG,campoSubstitutoPorCampo);
				this.sqlTGFMET.cleanParameters();
				parTGFMET.setParametersByName(this.sqlTGFMET);

				ResultSet rsetTGFMET = null;
				try {
					rsetTGFMET = this.sqlTGFMET.executeQuery();
					if ((!rsetTGFMET.next()) && ("S".equals(rsetTGMCFG.getString("IGNORCNAOPREV"))))
						templanejamento = false;
				}
				finally {
					JdbcUtils.closeResultSet(rsetTGFMET);
				}
			}
		}
		finally {
			JdbcUtils.closeResultSet(rsetTGMCFG);
		}

		return templanejamento;
	}

	/**
	 * True only when at least one TGMTRA row of the note has status 'A'.
	 */
	private boolean temAprovacao(BigDecimal nuNota) throws Exception {
		JdbcWrapper jdbc = null;
		ResultSet rs = null;
		try {
			jdbc = this.dwfEntityFacade.getJdbcWrapper();
			NativeSql query = new NativeSql(jdbc);
			query.appendSql("SELECT COUNT(1) FROM TGMTRA WHERE NUNOTA = ? AND STATUS = 'A'");
			query.addParameter(nuNota);

			rs = query.executeQuery();
			return (rs.next()) && (rs.getInt(1) > 0);
		}
		finally {
			JdbcUtils.closeResultSet(rs);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * A commitment is a TIPMOV "J" operation, or one with TIPATUALFIN "P" and ATUALFIN -1.
	 */
	private boolean isCompromisso(DynamicVO topVO) {
		return (("J".equals(topVO.asString("TIPMOV"))) || ((("P".equals(topVO.asString("TIPATUALFIN"))) && (topVO.asInt("ATUALFIN") == -1))));
	}

	/**
	 * Without a row, or with a zero total or amount, the index stays 1. For example, products 1000
	 * with accessory expenses 50 give indProd 1.05, and services 400 with discount 20 give indServ
	 * 0.95.
	 */
	private IndProdServ getIndProdServ(BigDecimal nuNota) throws Exception {
		IndProdServ ind = new IndProdServ();
		ResultSet rsInd = null;

		try {
			this.sqlInd.setNamedParameter("NUNOTA",nuNota);
			rsInd = this.sqlInd.executeQuery();
			if (rsInd.next()) {
				if ((rsInd.getBigDecimal("TOTALPROD").doubleValue() != 0.0D) && (rsInd.getBigDecimal("DESPACESS").doubleValue() != 0.0D)) {
					ind.indProd = BigDecimal.ONE.add(rsInd.getBigDecimal("DESPACESS").
							divide(rsInd.getBigDecimal("TOTALPROD"),BigDecimalUtil.MATH_CTX),BigDecimalUtil.MATH_CTX);
				}

				if ((rsInd.getBigDecimal("TOTALSERV").doubleValue() != 0.0D) && (rsInd.getBigDecimal("VLRDESCSERV").doubleValue() != 0.0D)) {
					ind.indServ = BigDecimal.ONE.subtract(rsInd.getBigDecimal("VLRDESCSERV").
							divide(rsInd.getBigDecimal("TOTALSERV"),BigDecimalUtil.MATH_CTX),BigDecimalUtil.MATH_CTX);
				}
			}
		}
		finally {
			JdbcUtils.closeResultSet(rsInd);
		}

		return ind;
	}

	/**
	 * Builds the commitments of every goal linked to the operation type, with persistence switched
	 * off and the full 100 percent applied.
	 */
	private List<DynamicVO> lancarCompromissos(BigDecimal nuNota, BigDecimal codTipOper) throws Exception {
		List<DynamicVO> compromissos = new ArrayList();
		ResultSet rsTGMTME = null;
		JdbcWrapper jdbc = null;
		try {
			jdbc = this.dwfEntityFacade.getJdbcWrapper();

			boolean possuiRateios = !this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("RateioRecDesp","ORIGEM = 'E' AND NUFIN = ?",
					new Object[]{nuNota})).isEmpty();
			NativeSql queTGMTME = getTGMTME(false,jdbc);
			queTGMTME.addParameter(codTipOper);

			rsTGMTME = queTGMTME.executeQuery();

			while (rsTGMTME.next()){
				DynamicVO cfgMetaVO = getCfgMetaCompromisso(rsTGMTME.getBigDecimal("CODMETA"));

				List<CampoSignificativo> camposSignificativos = carregarCamposSignificativos(cfgMetaVO,"C",true);
				NativeSql queReal = getQueReal(cfgMetaVO, camposSignificativos,0,true,possuiRateios,jdbc);
				queReal.setNamedParameter("NUNOTA",nuNota);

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
