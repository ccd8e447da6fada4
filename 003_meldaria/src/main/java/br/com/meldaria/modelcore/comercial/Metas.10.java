package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.helper.AtualizacaoRealizadoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Metas {

	private BigDecimal codCenCus = BigDecimal.ZERO;
	private BigDecimal codNat;
	private BigDecimal codProj;
	private EntityFacade dwfEntityFacade;
	private double valor;

	private BigDecimal vlrRealizado = BigDecimal.ZERO;

	private BigDecimal vlrRealizadoAno = BigDecimal.ZERO;

	private void incluirCompromissoFin(DynamicVO cfgMetaVO, BigDecimal nuFin, BigDecimal codMeta, BigDecimal codNat, BigDecimal codCencus, BigDecimal codProj, BigDecimal seq, BigDecimal perc) throws Exception {
		JdbcWrapper jdbc = null;

		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();

			List<CampoSignificativo> camposSignificativos = carregarCamposSignificativos(cfgMetaVO, null, false);

			StringBuffer sqlBuff = new StringBuffer("SELECT ");

			StringBuffer whereBuff = new StringBuffer(" WHERE NUFIN = ?");

			Iterator<CampoSignificativo> ite = camposSignificativos.iterator();
			while (ite.hasNext()) {
				CampoSignificativo campo = ite.next();
				sqlBuff.append(campo.sql).append(", ");
			}

			String strData = null;
			// Any TIPODATA other than V or L, null included, uses FIN.DTNEG.
			String tipoData = cfgMetaVO.asString("TIPODATA");
			if ("V".equals(tipoData)) {
				strData = "FIN.DTVENC";
			} else if ("L".equals(tipoData)) {
				strData = "FIN.DHMOV";
			} else {
				strData = "FIN.DTNEG";
			}

			// Dialect 0 takes the Oracle branch of getPeriodo. Any other dialect takes the second
			// branch.
			String strPeriodo = getPeriodo(cfgMetaVO.asInt("PERIODO"), strData, jdbc.getDialect() == 0);

			sqlBuff.append(" ").append(strPeriodo);

			sqlBuff.append(" AS DATA");

			StringBuffer buffVlrBruto = new StringBuffer();

			if (cfgMetaVO.asBoolean("VALORBRUTO")) {
				buffVlrBruto.append(", (FIN.VLRDESDOB / ");
				buffVlrBruto.append("\t\tCASE WHEN FIN.NUNOTA > 0 ");
				buffVlrBruto.append("\t\tTHEN (SELECT (VLRNOTA / ");
				buffVlrBruto.append("             \t(VLRNOTA + nullValue((SELECT SUM(VALOR) FROM TGFIMN I WHERE I.NUNOTA = FIN.NUNOTA AND I.TIPIMP = -1),0)))");
				
				if(MGECoreParameter.getParameterAsBoolean("mge.com.considera.imposto.retido.nota")) {
					buffVlrBruto.append("             \t+ CASE WHEN IRFRETIDO = 'S' THEN VLRINSS ELSE 0 END + VLRIRF + CASE WHEN ISSRETIDO = 'S' THEN VLRISS ELSE 0 END ");
				}				
				
				buffVlrBruto.append("             \tFROM TGFCAB WHERE NUNOTA = FIN.NUNOTA) ");
				buffVlrBruto.append("\t\tELSE 1 END + ) ");
				buffVlrBruto.append("\t\tisNull((SELECT SUM(VALOR) FROM TGFIMF I WHERE I.NUFIN = FIN.NUFIN AND I.TIPIMP = -1),0)) AS VALOR ");
				sqlBuff.append(buffVlrBruto);
				sqlBuff.append("\t\tFROM TGFFIN FIN ");
				} else {
				buffVlrBruto.append(", VLRLIQUIDO AS VALOR");
				sqlBuff.append(buffVlrBruto);
				sqlBuff.append(" FROM VGFFIN FIN");
			}

			// Strips the alias so the same value expression can be appended to the GROUP BY list
			// below. It still starts with ", ", so it joins that list directly.
			StringUtils.replaceString(" AS VALOR", "", buffVlrBruto, true);

			// The partner join is added whenever any location or profile filter is set. UF and
			// PAIS also rely on it, because the city and state joins below refer to PAR.
			if ((cfgMetaVO.asInt("REGIAO") != 0) || (cfgMetaVO.asInt("CIDADE") != 0) || (cfgMetaVO.asInt("UF") != 0) || (cfgMetaVO.asInt("PAIS") != 0) || (cfgMetaVO.asInt("PERFIL") != 0)) {
				sqlBuff.append(" , TGFPAR PAR");

				whereBuff.append(" AND FIN.CODPARC = PAR.CODPARC");
			}

			// Builds on the partner join above. Both conditions here are also in that check, so
			// PAR is always present when CID is joined.
			if ((cfgMetaVO.asInt("UF") != 0) || (cfgMetaVO.asInt("PAIS") != 0)) {
				sqlBuff.append(" , TSICID CID");

				whereBuff.append(" AND PAR.CODCID = CID.CODCID");
			}

			// Requires CID, which is always joined when PAIS is nonzero.
			if (cfgMetaVO.asInt("PAIS") != 0) {
				sqlBuff.append(" , TSIUFS UFS");

				whereBuff.append(" AND CID.UF = UFS.CODUF");
			}

			// The test matches a TIPVLR of "L" or "M", or any other substring of "L-M". A null
			// TIPVLR makes indexOf throw.
			if ((cfgMetaVO.asInt("CODGER") != 0) || ("L-M".indexOf(cfgMetaVO.asString("TIPVLR")) > -1)) {
				sqlBuff.append(" , TGFVEN");

				whereBuff.append(" AND FIN.CODVEND = TGFVEN.CODVEND ");
			}

			sqlBuff.append(whereBuff);

			// Groups by the same period expression that is selected as DATA, so there is one row
			// per period per combination of field values.
			sqlBuff.append(" GROUP BY ").append(strPeriodo).append(", ");

			ite = camposSignificativos.iterator();
			while (ite.hasNext()) {
				CampoSignificativo campo = ite.next();

				sqlBuff.append(campo.nome);

				if (ite.hasNext()) {
					sqlBuff.append(", ");
				}
			}

			// When there are no significant fields, the GROUP BY ends in "strPeriodo, ". The comma
			// is found at the trimmed length and removed so that the value expression, which
			// brings its own comma, can follow.
			if (sqlBuff != null) {
				int tamanho = sqlBuff.toString().trim().length();
				String valor = sqlBuff.substring(tamanho - 1, tamanho);
				if (",".equals(valor.trim())) {
					sqlBuff.deleteCharAt(tamanho - 1);
				}
			}

			// Appends the value expression, without its alias, as the last GROUP BY term.
			sqlBuff.append(buffVlrBruto);

			NativeSql queRealFin = new NativeSql(jdbc);
			queRealFin.appendSql(sqlBuff.toString());
			// NUFIN is the only bound parameter, and the query has just one placeholder.
			queRealFin.addParameter(nuFin);

			// These instance fields are overwritten on every call, so a Metas instance holds the
			// values of its latest call.
			this.codProj = codProj;
			this.codNat = codNat;
			this.codCenCus = codCencus;

			ParametrosCompromisso param = new ParametrosCompromisso();
			param.isComercial = false;
			param.queReal = queRealFin;
			param.cfgMetaVO = cfgMetaVO;
			param.camposSignificativos = camposSignificativos;
			param.seq = seq;
			param.codMeta = codMeta;
			// Replaces the constructor's default of 100 with the given percentage.
			param.perc = perc;

			processarCompromissos(param);
		} finally {

			JdbcWrapper.closeSession(jdbc);
		}
	}

	public static void deletarTransferencias(BigDecimal chave, String tipo) throws Exception {

		// Deletes transfers of any type except C and M that belong to the given note when tipo is
		// "E", and to the given financial record otherwise.
		StringBuffer where = new StringBuffer("this.TIPO <> 'C' AND this.TIPO <> 'M'");

		if ("E".equals(tipo)) {
			where.append("AND this.NUNOTA = ?");
		} else {
			where.append("AND this.NUFIN = ?");
		}

		EntityFacadeFactory.getDWFFacade().removeByCriteria(new FinderWrapper("Transferencia", where.toString(), chave));
	}

	// Builds the SQL expression that truncates campoData to the start of its period
	private String getPeriodo(int periodo, String campoData, boolean isOrcl) {

		String resultado = null;

		if (isOrcl) {
			switch (periodo) {
			case 0:

				resultado = String.format("TRUNC(%s)", campoData);
				break;
			case 1:

				resultado = String.format("TRUNC(%s, 'D')", campoData);
				break;
			case 2:

				// Shifts to the start of the ten-day block. Day 15 gives TRUNC(14/10)=1, which
				// adds 10 and yields the 11th. Day 25 gives 2, which adds 20 and yields the 21st.
				resultado = String.format("TRUNC(%s, 'MM') + DECODE(TRUNC((TO_CHAR(%s,'DD')-1)/10),0,0,1,10,20)", campoData, campoData);
				break;
			case 3:
				// Day 20 gives TRUNC(19/15)=1, which adds 15 and yields the 16th. Days 1 to 15
				// stay on the 1st.
				resultado = String.format("TRUNC(%s, 'MM') + DECODE(TRUNC((TO_CHAR(%s,'DD')-1)/15),0,0,15)", campoData, campoData);
				break;
			case 4:
				resultado = String.format("TRUNC(%s, 'MM')", campoData);
				break;
			case 5:
				// Month 5 gives TRUNC(4/2)*2=4, and January plus 4 months is May, the start of
				// that two-month block.
				resultado = String.format("ADD_MONTHS(TRUNC(%s, 'YYYY'), TRUNC((TO_CHAR(%s, 'MM')-1) / 2) * 2)", campoData, campoData);
				break;
			case 6:
				resultado = String.format("TRUNC(%s, 'Q')", campoData);
				break;
			case 7:
				// Month 6 gives TRUNC(5/4)*4=4, so the block starts in May.
				resultado = String.format("ADD_MONTHS(TRUNC(%s, 'YYYY'), TRUNC((TO_CHAR(%s, 'MM')-1) / 4) * 4)", campoData, campoData);
				break;
			case 8:
				// Month 9 gives TRUNC(8/6)*6=6, so the half-year starts in July.
				resultado = String.format("ADD_MONTHS(TRUNC(%s, 'YYYY'), TRUNC((TO_CHAR(%s, 'MM')-1) / 6) * 6)", campoData, campoData);
				break;
			case 9:
				resultado = String.format("TRUNC(%s, 'YYYY')", campoData);
				break;
			case 10:
				// Period 10 gives the same result as period 0. An unknown period leaves the result
				// null.
				resultado = String.format("TRUNC(%s)", campoData);
				break;
			}

		} else {
			switch (periodo) {
			case 0:
				// Flooring the float value of a datetime drops the time of day.
				resultado = String.format("cast(floor(CAST(%s AS float)) as datetime)", campoData);
				return resultado;
			case 1:
				// The weekday number depends on the session's DATEFIRST setting. With the default,
				// adding 2 lands on Monday.
				resultado = String.format("cast(floor(CAST(%s AS float)) as datetime) - DatePart(dw,%s) + 2 ", campoData, campoData);
				return resultado;
			case 2:
				resultado = String.format("cast(floor(CAST(%s AS float)) as datetime) - day(%s) + case when day(%s) <= 10 then 1 when day(%s) <= 20 then 11 else 21 end", campoData, campoData, campoData,
						campoData);
				return resultado;
			case 3:
				resultado = String.format("cast(floor(CAST(%s AS float)) as datetime) - day(%s) + case when day(%s) <= 15 then 1 else 16 end", campoData, campoData, campoData);
				return resultado;
			case 4:
				resultado = String.format("cast(floor(CAST(%s AS float)) as datetime) - day(%s) + 1", campoData, campoData);
				return resultado;
			case 5:
				// Counts months from the zero date, which is the start of 1900, to the block
				// start. Month 5 adds floor(4/2)*2=4 months within the year.
				resultado = String.format("dateadd(month,((year(%s)-1900)*12)+( floor((month(%s)-1) / 2) * 2 ),0)", campoData, campoData);
				return resultado;
			case 6:
				resultado = String.format("dateadd(month,((year(%s)-1900)*12)+( floor((month(%s)-1) / 3) * 3 ),0)", campoData, campoData);
				return resultado;
			case 7:
				resultado = String.format("dateadd(month,((year(%s)-1900)*12)+( floor((month(%s)-1) / 4) * 4 ),0)", campoData, campoData);
				return resultado;
			case 8:
				resultado = String.format("dateadd(month,((year(%s)-1900)*12)+( floor((month(%s)-1) / 6) * 6 ),0)", campoData, campoData);
				return resultado;
			case 9:
				resultado = String.format("dateadd(month,((year(%s)-1900)*12),0)", campoData);
				return resultado;
			case 10:
				// Falls through to the plain day truncation after the switch. The default case
				// returns null.
				break;
			default:
				return resultado;
			}

			resultado = String.format("cast(floor(CAST(%s AS float)) as datetime)", campoData);
		}

		return resultado;
	}

	private static class CampoSignificativo {
		private String nome;
		private String nomeCfg;
		private String sql;
		private int posicao;

		public CampoSignificativo(DynamicVO cfgMetaVO, String nomeCfg, String tabela, String nome) {
			this.nome = nome;
			this.nomeCfg = nomeCfg;
			sql = new StringBuffer(tabela).append(".").append(nome).toString();
			// The position comes from the configuration column named nomeCfg. It is zero when that
			// column is null.
			posicao = cfgMetaVO.asBigDecimalOrZero(nomeCfg).intValue();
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

	private static class CacheCampos {
		private final Map<BigDecimal, Map<String, CampoSubstituto>> campoSubstitutoPorMeta = new HashMap<BigDecimal, Map<String, CampoSubstituto>>();
		private final Map<String, List<CampoSignificativo>> campoSignificativoPorMeta = new HashMap<String, List<CampoSignificativo>>();

		private void putCamposSubstitutos(BigDecimal codigoMeta, Map<String, CampoSubstituto> camposSubstitutosPorCampo) {
			campoSubstitutoPorMeta.put(codigoMeta, camposSubstitutosPorCampo);
		}

		private Map<String, CampoSubstituto> getCamposSubstitutos(BigDecimal codigoMeta) {
			return campoSubstitutoPorMeta.get(codigoMeta);
		}

		private void putCamposSignificativos(DynamicVO cfgMetaVO, String tipMeta, boolean isComercial, List<CampoSignificativo> camposSignificativos) {
			campoSignificativoPorMeta.put(buildKeyCampoSignificativo(cfgMetaVO, tipMeta, isComercial), camposSignificativos);
		}

		private List<CampoSignificativo> getCamposSignificativos(DynamicVO cfgMetaVO, String tipMeta, boolean isComercial) {
			return campoSignificativoPorMeta.get(buildKeyCampoSignificativo(cfgMetaVO, tipMeta, isComercial));
		}

		/**
		 * The key joins the goal code, tipMeta and the comercial flag as plain text.
		 */
		private String buildKeyCampoSignificativo(DynamicVO cfgMetaVO, String tipMeta, boolean isComercial) {
			return cfgMetaVO.asBigDecimal("CODMETA") + tipMeta + String.valueOf(isComercial);
		}
	}

	public static class StatusAprovacao {
		public String statusAprovacao;
		public String nomeLiberador;
	}

	private static class IndProdServ {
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
			perc = BigDecimalUtil.CEM_VALUE;
		}
	}

	public static class ParametrosTGFMET {
		public BigDecimal parCodCenCus;
		public BigDecimal parCodCid;
		public BigDecimal parCodEmp;
		public BigDecimal parCodGer;
		public BigDecimal parCodGrupoProd;
		public BigDecimal parCodLocal;
		public BigDecimal parCodMeta;
		public BigDecimal parCodNat;
		public BigDecimal parCodGrupoNat;
		public BigDecimal parCodPais;
		public BigDecimal parCodParc;
		public BigDecimal parCodProd;
		public BigDecimal parCodProj;
		public BigDecimal parCodReg;
		public BigDecimal parCodTipParc;
		public BigDecimal parCodUf;
		public BigDecimal parCodVend;
		public String parControle;
		public String parMarca;
		public Timestamp parDtRef;

		/**
		 * The order must match the positional placeholders of the query that uses it.
		 */
		public Collection<Object> getParameters() {
			Collection<Object> params = new ArrayList<Object>();
			params.add(this.parCodMeta);
			params.add(this.parDtRef);
			params.add(this.parCodEmp);
			params.add(this.parCodGer);
			params.add(this.parCodVend);
			params.add(this.parCodProd);
			params.add(this.parCodGrupoProd);
			params.add(this.parCodLocal);
			params.add(this.parCodCenCus);
			params.add(this.parCodNat);
			params.add(this.parCodReg);
			params.add(this.parMarca);
			params.add(this.parCodProj);
			params.add(this.parControle);
			params.add(this.parCodParc);
			params.add(this.parCodCid);
			params.add(this.parCodUf);
			params.add(this.parCodPais);
			params.add(this.parCodTipParc);
			params.add(this.parCodGrupoNat);

			return params;
		}

		public void setParametersByName(NativeSql sql) {
			sql.setNamedParameter("CODMETA", this.parCodMeta);
			sql.setNamedParameter("DTREF", this.parDtRef);
			sql.setNamedParameter("CODEMP", this.parCodEmp);
			sql.setNamedParameter("CODGER", this.parCodGer);
			sql.setNamedParameter("CODVEND", this.parCodVend);
			sql.setNamedParameter("CODPROD", this.parCodProd);
			sql.setNamedParameter("CODGRUPOPROD", this.parCodGrupoProd);
			sql.setNamedParameter("CODLOCAL", this.parCodLocal);
			sql.setNamedParameter("CODCENCUS", this.parCodCenCus);
			sql.setNamedParameter("CODNAT", this.parCodNat);
			sql.setNamedParameter("CODREG", this.parCodReg);
			sql.setNamedParameter("MARCA", this.parMarca);
			sql.setNamedParameter("CODPROJ", this.parCodProj);
			sql.setNamedParameter("CONTROLE", this.parControle);
			sql.setNamedParameter("CODPARC", this.parCodParc);
			sql.setNamedParameter("CODCID", this.parCodCid);
			sql.setNamedParameter("CODUF", this.parCodUf);
			sql.setNamedParameter("CODPAIS", this.parCodPais);
			sql.setNamedParameter("CODTIPPARC", this.parCodTipParc);
		}
	}

	public BigDecimal getVlrRealizado() {
		return vlrRealizado;
	}

	public void setVlrRealizado(BigDecimal vlrRealizado) {
		this.vlrRealizado = vlrRealizado;
	}

	public BigDecimal getVlrRealizadoAno() {
		return vlrRealizadoAno;
	}

	public void setVlrRealizadoAno(BigDecimal vlrRealizadoAno) {
		this.vlrRealizadoAno = vlrRealizadoAno;
	}

	public int atualizarRealizadoMetas(BigDecimal codMeta) throws Exception {
		return atualizarRealizadoMetas(codMeta, false);
	}

	public int atualizarRealizadoMetas(BigDecimal codMeta, boolean limparMetas) throws Exception {
		AtualizacaoRealizadoHelper helper = new AtualizacaoRealizadoHelper();

		// With no goal code, every goal code from 0 to 9999 is processed.
		if (!BigDecimalUtil.isEmpty(codMeta)) {
			helper.setCodigoMetaInicial(codMeta);
			helper.setCodigoMetaFinal(codMeta);
		} else {
			helper.setCodigoMetaInicial(BigDecimal.ZERO);
			helper.setCodigoMetaFinal(BigDecimal.valueOf(9999L));
		}

		helper.setValidaPeriodo(true);
		// The update runs from the start of the goal period up to now.
		helper.setDataInicial(helper.buscarPeriodoInicialMeta(TimeUtils.getNow()));
		helper.setDataFinal(TimeUtils.getNow());

		if (limparMetas) {
			// Clearing happens before the update, so the totals are rebuilt from scratch.
			helper.limparMetas();
		}

		return helper.atualizaRealizadoMetas();
	}
}
