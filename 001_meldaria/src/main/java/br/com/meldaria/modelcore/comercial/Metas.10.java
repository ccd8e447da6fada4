package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.VOProperty;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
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
import java.util.Iterator;
import java.util.List;

public class Metas {
	private EntityFacade dwfEntityFacade;

	private BigDecimal nuNota;
	private BigDecimal nuFin;
	private BigDecimal codNat;
	private BigDecimal codCenCus = BigDecimal.ZERO;
	private BigDecimal codProj;
	private BigDecimal codEmp;
	private NativeSql sqlTGMTRAOrig;
	private NativeSql sqlUpdDtRefCompromisso;
	private NativeSql sqlUpdValorCompromisso;

	private List<DynamicVO> processarCompromissos(ParametrosCompromisso param) throws Exception {
		List<DynamicVO> compromissos = new ArrayList<>();
		Timestamp dtAtual = new Timestamp(System.currentTimeMillis());
		BigDecimal numTransf = null;
		ResultSet rsReal = null;
		DynamicVO transfVO = null;

		try {
			// param.seq is advanced once per row and stays advanced, so the caller sees the next
			// free sequence.
			for(rsReal = param.queReal.executeQuery(); rsReal.next(); param.seq = param.seq.add(BigDecimal.ONE)) {
				if(param.isComercial) {
					// The codes are reset for every commercial row so a dimension turned off in
					// the configuration never keeps the previous row's code. The non-commercial
					// path leaves these fields as they were.
					this.codNat = BigDecimal.ZERO;
					this.codCenCus = BigDecimal.ZERO;
					this.codProj = BigDecimal.ZERO;
					if(param.cfgMetaVO.asInt("NATUREZA") != 0) {
						this.codNat = rsReal.getBigDecimal("CODNAT");
					}

					if(param.cfgMetaVO.asInt("CENTRORESULTADO") != 0) {
						this.codCenCus = rsReal.getBigDecimal("CODCENCUS");
					}

					if(param.cfgMetaVO.asInt("PROJETO") != 0) {
						this.codProj = rsReal.getBigDecimal("CODPROJ");
					}

					this.carregaCamposSubstitutos(param.cfgMetaVO.asBigDecimal("CODMETA"));
				}

				transfVO = (DynamicVO)this.dwfEntityFacade.getDefaultValueObjectInstance("Transferencia");
				transfVO.setProperty("NUMTRANSF", numTransf);
				transfVO.setProperty("SEQUENCIA", param.seq);
				if(param.isComercial) {
					transfVO.setProperty("NUFIN", BigDecimal.ZERO);
					transfVO.setProperty("NUNOTA", this.nuNota);
					transfVO.setProperty("SEQUENCIAITE", rsReal.getBigDecimal("SEQUENCIA"));
				} else {
					transfVO.setProperty("NUFIN", this.nuFin);
					transfVO.setProperty("NUNOTA", BigDecimal.ZERO);
					transfVO.setProperty("SEQUENCIAITE", BigDecimal.ZERO);
				}

				// The query must return a column for each significant field's name.
				Iterator<Metas.CampoSignificativo> iCamposSignificativos = param.camposSignificativos.iterator();

				while(iCamposSignificativos.hasNext()) {
					Metas.CampoSignificativo campo = iCamposSignificativos.next();
					transfVO.setProperty(campo.nome, rsReal.getBigDecimal(campo.nome));
				}

				Iterator<VOProperty> iteVOProperties = transfVO.iterator();

				// Codes left empty by the default instance are stored as zero
				while(iteVOProperties.hasNext()) {
					VOProperty voProp = iteVOProperties.next();
					if(voProp.getName().startsWith("COD") && transfVO.getProperty(voProp.getName()) == null) {
						transfVO.setProperty(voProp.getName(), BigDecimal.ZERO);
					}
				}

				// These are set after the zero fill, so they replace any code the fill or the
				// significant fields put there.
				transfVO.setProperty("CODNAT", this.codNat);
				transfVO.setProperty("CODCENCUS", this.codCenCus);
				transfVO.setProperty("CODPROJ", this.codProj);
				transfVO.setProperty("CODMETA", param.codMeta);
				transfVO.setProperty("DTREF", TimeUtils.getInicioPeriodo(rsReal.getTimestamp("DATA"), param.cfgMetaVO.asInt("PERIODO")));
				if(param.isComercial) {
					// Empty CONTROLE and MARCA are stored as a single space.
					if(StringUtils.isEmpty(transfVO.asString("CONTROLE"))) {
						transfVO.setProperty("CONTROLE", " ");
					}

					if(StringUtils.isEmpty(transfVO.asString("MARCA"))) {
						transfVO.setProperty("MARCA", " ");
					}
				}

				if(param.isComercial) {
					// A USOPROD of "S" takes the service index, and anything else takes the
					// product index. The result is rounded to 3 places, so a VALOR of 100 with an
					// index of 0.5 gives 50.000.
					transfVO.setProperty("VALOR", BigDecimalUtil.getRounded(rsReal.getBigDecimal("VALOR").multiply("S".equals(rsReal.getString("USOPROD"))?param.indProdServ.indServ:param.indProdServ.indProd), 3));
				} else {
					// perc defaults to 100, which leaves the value unchanged. A VALOR of 200 with
					// a perc of 25 gives 50.00.
					transfVO.setProperty("VALOR", BigDecimalUtil.getRounded(rsReal.getBigDecimal("VALOR").multiply(param.perc.divide(BigDecimalUtil.CEM_VALUE)), 2));
				}

				// VALOR_ORIG is filled only when rows are built without being saved.
				if(param.persistirCompromissos == false) {
					transfVO.setProperty("VALOR_ORIG", transfVO.getProperty("VALOR"));
				}

				transfVO.setProperty("SINAL", BigDecimal.ONE);
				transfVO.setProperty("TIPO", "C");
				// With no authenticated user, CODUSU is zero.
				transfVO.setProperty("CODUSU", AuthenticationInfo.getCurrentOrNull() != null?AuthenticationInfo.getCurrentOrNull().getUserID():BigDecimal.ZERO);
				transfVO.setProperty("CODUSULIB", BigDecimal.ZERO);
				if(param.isComercial) {
					this.sqlTGMTRAOrig.setNamedParameter("NUNOTA", this.nuNota);
					this.sqlTGMTRAOrig.setNamedParameter("SEQUENCIA", rsReal.getBigDecimal("SEQUENCIA"));
					// An item that has a row in this query is stored as "A", and any other is
					// stored as "P".
					if(this.sqlTGMTRAOrig.executeQuery().next()) {
						transfVO.setProperty("STATUS", "A");
					} else {
						transfVO.setProperty("STATUS", "P");
					}
				} else {
					transfVO.setProperty("STATUS", "A");
				}

				transfVO.setProperty("DTALTER", dtAtual);
				compromissos.add(transfVO);
				if(param.persistirCompromissos) {
					this.dwfEntityFacade.createEntity("Transferencia", (EntityVO)transfVO);
					// The first row is created with a null NUMTRANSF. The number it carries after
					// createEntity is then reused for every later row, so all rows of one call
					// share one transfer number.
					if(numTransf == null) {
						numTransf = transfVO.asBigDecimal("NUMTRANSF");
					}
				}
			}
		} catch (Exception e) {
			// Only a commercial run whose failure message contains "FK_" is turned into the budget
			// message. That check also needs a row already built. Any other error is rethrown
			// unchanged. transfVO is the row built most recently, and the message lists only its
			// non-zero codes.
			if(!(param.isComercial && transfVO != null && StringUtils.isNotEmpty(e.getMessage()) && e.getMessage().indexOf("FK_") > -1)) {
				throw e;
			}

			StringBuffer mensagem = new StringBuffer("Não há previsão no orçamento ").append(param.codMeta).append(" para: ");
			if(transfVO.asLong("CODCENCUS") != 0L) {
				mensagem.append("\nC.R.: ").append(this.getDescricaoCadastro("DESCRCENCUS", "TSICUS", "CODCENCUS", transfVO.asBigDecimal("CODCENCUS")));
			}

			if(transfVO.asLong("CODNAT") != 0L) {
				mensagem.append("\nNatureza: ").append(this.getDescricaoCadastro("DESCRNAT", "TGFNAT", "CODNAT", transfVO.asBigDecimal("CODNAT")));
			}

			if(transfVO.asLong("CODPROJ") != 0L) {
				mensagem.append("\nProjeto: ").append(this.getDescricaoCadastro("IDENTIFICACAO", "TCSPRJ", "CODPROJ", transfVO.asBigDecimal("CODPROJ")));
			}

			throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E00991", new Exception(mensagem.toString(), e));
		} finally {
			JdbcUtils.closeResultSet(rsReal);
		}

		return compromissos;
	}

	/**
	 * Returns an empty string when no row matches. The method opens and closes its own session.
	 */
	private String getDescricaoCadastro(String campo, String tabela, String campoPk, Object pkValue) throws Exception {
		String descr = "";
		ResultSet rs = null;
		JdbcWrapper jdbc = null;

		try {
			jdbc = this.dwfEntityFacade.getJdbcWrapper();
			NativeSql queDescr = new NativeSql(jdbc);
			queDescr.appendSql("SELECT ").appendSql(campo);
			queDescr.appendSql(" FROM ").appendSql(tabela);
			queDescr.appendSql(" WHERE ").appendSql(campoPk).appendSql(" = ?");
			queDescr.addParameter(pkValue);

			rs = queDescr.executeQuery();
			if(rs.next()) {
				descr = rs.getString(1);
			}
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcWrapper.closeSession(jdbc);
		}

		return descr;
	}

	private void updateDtRefCompromisso(BigDecimal codMeta, BigDecimal nuNota, Timestamp dtRef) throws Exception {
		// Clearing first keeps bindings from an earlier call from carrying over. The code fields
		// are those of the row processed last.
		this.sqlUpdDtRefCompromisso.cleanParameters();
		this.sqlUpdDtRefCompromisso.setNamedParameter("CODMETA", codMeta);
		this.sqlUpdDtRefCompromisso.setNamedParameter("CODEMP", this.codEmp);
		this.sqlUpdDtRefCompromisso.setNamedParameter("CODNAT", this.codNat);
		this.sqlUpdDtRefCompromisso.setNamedParameter("CODCENCUS", this.codCenCus);
		this.sqlUpdDtRefCompromisso.setNamedParameter("CODPROJ", this.codProj);
		this.sqlUpdDtRefCompromisso.setNamedParameter("NUNOTA", nuNota);
		this.sqlUpdDtRefCompromisso.setNamedParameter("DTREF", dtRef);
		this.sqlUpdDtRefCompromisso.executeUpdate();
	}

	private void updateValorCompromisso(BigDecimal codMeta, BigDecimal nuNota, BigDecimal indice, String usoProd) throws Exception {
		this.sqlUpdValorCompromisso.cleanParameters();
		this.sqlUpdValorCompromisso.setNamedParameter("CODMETA", codMeta);
		this.sqlUpdValorCompromisso.setNamedParameter("CODEMP", this.codEmp);
		this.sqlUpdValorCompromisso.setNamedParameter("CODNAT", this.codNat);
		this.sqlUpdValorCompromisso.setNamedParameter("CODCENCUS", this.codCenCus);
		this.sqlUpdValorCompromisso.setNamedParameter("CODPROJ", this.codProj);
		this.sqlUpdValorCompromisso.setNamedParameter("NUNOTA", nuNota);
		this.sqlUpdValorCompromisso.setNamedParameter("INDICE", indice);
		this.sqlUpdValorCompromisso.setNamedParameter("USOPROD", usoProd);
		this.sqlUpdValorCompromisso.executeUpdate();
	}

	/**
	 * By default perc is 100 and rows are saved.
	 */
	private static class ParametrosCompromisso {
		public boolean isComercial;
		public NativeSql queReal;
		public DynamicVO cfgMetaVO;
		public List<Metas.CampoSignificativo> camposSignificativos;
		public BigDecimal seq;
		public BigDecimal codMeta;
		public BigDecimal perc;
		public Metas.IndProdServ indProdServ;
		public boolean persistirCompromissos;

		public ParametrosCompromisso() {
			this.perc = BigDecimalUtil.CEM_VALUE;
			this.persistirCompromissos = true;
		}
	}

	private static class CampoSignificativo {
		private String nome;
		private String nomeCfg;
		private String sql;
		private int posicao;

		public CampoSignificativo(DynamicVO cfgMetaVO, String nomeCfg, String tabela, String nome) {
			this.nome = nome;
			this.nomeCfg = nomeCfg;
			this.sql = (new StringBuffer(tabela)).append(".").append(nome).toString();
			// posicao is zero when the configuration field is empty.
			this.posicao = cfgMetaVO.asBigDecimalOrZero(nomeCfg).intValue();
		}
	}
}
