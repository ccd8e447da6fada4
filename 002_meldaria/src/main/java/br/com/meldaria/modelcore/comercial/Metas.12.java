package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import com.meldaria.util.ReflectUtils;
import com.meldaria.util.StringUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Metas {
	private final CacheCampos cacheCampos = new CacheCampos();

	private static class CampoSignificativo {
		private String nome;
		private String nomeCfg;
		private String sql;
		private int posicao;

		/**
		 * The position is read from the configuration column named nomeCfg, with zero when empty;
		 * sql is "tabela.nome".
		 */
		public CampoSignificativo(DynamicVO cfgMetaVO, String nomeCfg, String tabela, String nome) {
			this.nome = nome;
			this.nomeCfg = nomeCfg;
			this.sql = new StringBuffer(tabela).append(".").append(nome).toString();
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

	private NativeSql getQueReal(DynamicVO cfgMetaVO, List<CampoSignificativo> camposSignificativos, int tipo,
			boolean isPendente, boolean possuiRateio, JdbcWrapper jdbc) throws Exception {
		NativeSql queReal = new NativeSql(jdbc);
		StringBuffer whereBuff = new StringBuffer();

		String[] groupBySignificativos = new String[camposSignificativos.size()];
		for (int i = 0; i < camposSignificativos.size(); i++) {
			CampoSignificativo campo = camposSignificativos.get(i);
			// The alias comes from the "CODEXEC AS CODVEND" name given to EXECUTANTE. An alias
			// cannot appear in GROUP BY, so only the bare column is grouped.
			if ("ITE.CODEXEC AS CODVEND".equals(campo.sql)) {
				groupBySignificativos[i] = "ITE.CODEXEC";
			} else if ("TGFVEN.CODGER, VEX.CODGER AS GEREXEC".equals(campo.sql)) {
				groupBySignificativos[i] = "TGFVEN.CODGER, VEX.CODGER";
			} else {
				groupBySignificativos[i] = campo.sql;
			}
		}

		Map<String, CampoSubstituto> camposSubstitutos = carregaCamposSubstitutos(
				cfgMetaVO.asBigDecimal("CODMETA"));
		Map<?, ?> camposSignificativosByNome = ReflectUtils
				.buildMapFromCollection(camposSignificativos, new ReflectUtils.KeyBuilder() {
					public Object build(Object item) {
						return ((Metas.CampoSignificativo) item).nomeCfg;
					}
				});

		boolean substituiuRegiao = false;
		String campoSubsCodCenCus = null;
		String campoSubsProjeto = null;
		String campoSubsNatureza = null;
		// Only substitutes whose key names a selected significant field take effect; others are
		// ignored.
		for (String campoSubst : camposSubstitutos.keySet()) {
			if ((StringUtils.isNotEmpty(campoSubst))
					&& (camposSignificativosByNome.containsKey(campoSubst))) {
				CampoSignificativo campoSignificativo = (CampoSignificativo) camposSignificativosByNome.get(campoSubst);
				CampoSubstituto campoSubstituto = camposSubstitutos.get(campoSubst);
				if ("CODCENCUS".equals(campoSignificativo.nome)) {
					if (StringUtils.getEmptyAsNull(campoSubstituto.nome) != null) {
						campoSubsCodCenCus = campoSubstituto.nome;
					}
				}
				if ("CODPROJ".equals(campoSignificativo.nome)) {
					if (StringUtils.getEmptyAsNull(campoSubstituto.nome) != null) {
						campoSubsProjeto = campoSubstituto.nome;
					}
				}
				if ("CODNAT".equals(campoSignificativo.nome)) {
					if (StringUtils.getEmptyAsNull(campoSubstituto.nome) != null) {
						campoSubsNatureza = campoSubstituto.nome;
					}
				}
				int posCampo = campoSignificativo.posicao;
				// A substitute replaces the select expression but keeps the original column name
				// as alias, so readers of the result see the same column names.
				campoSignificativo.sql = (campoSubstituto.nome + " AS " + campoSignificativo.nome);
				groupBySignificativos[posCampo] = campoSubstituto.nome;
				// A region substitute reads from TSIREG, which needs the PAR and TSIREG joins
				// added further down.
				if ((campoSignificativo.sql.indexOf("TSIREG.") > -1)) {
					substituiuRegiao = true;
				}
			}
		}
		StringBuffer buffGroupBy = new StringBuffer();
		StringBuffer buffOrderBy = new StringBuffer();

		// tipo 0 yields one row per item sequence, tipo 1 one row per usage flag, any other value
		// one row per note.
		if (tipo == 0) {
			queReal.appendSql("SELECT ITE.SEQUENCIA, CASE WHEN ITE.USOPROD = 'S' THEN 'S' ELSE 'N' END AS USOPROD");

			buffGroupBy.append(
					" GROUP BY ITE.SEQUENCIA, CASE WHEN ITE.USOPROD = 'S' THEN 'S' ELSE 'N' END");
			buffOrderBy
					.append(" ORDER BY ITE.SEQUENCIA, CASE WHEN ITE.USOPROD = 'S' THEN 'S' ELSE 'N' END");
		} else if (tipo == 1) {
			queReal
					.appendSql("SELECT CASE WHEN ITE.USOPROD = 'S' THEN 'S' ELSE 'N' END AS USOPROD");

			buffGroupBy
					.append(" GROUP BY CASE WHEN ITE.USOPROD = 'S' THEN 'S' ELSE 'N' END");
			buffOrderBy
					.append(" ORDER BY CASE WHEN ITE.USOPROD = 'S' THEN 'S' ELSE 'N' END");
		} else {
			queReal.appendSql("SELECT ITE.NUNOTA");

			buffGroupBy.append(" GROUP BY ITE.NUNOTA");
			buffOrderBy.append(" ORDER BY ITE.NUNOTA");
		}
		if (cfgMetaVO.asLong("PROJETO") != 0L) {
			if (StringUtils.getEmptyAsNull(campoSubsProjeto) != null) {
				buffOrderBy.append(", ");
				buffOrderBy.append(campoSubsProjeto);
			} else {
				buffOrderBy.append(", TGFCAB.CODPROJ");
			}
		}

		if (cfgMetaVO.asLong("CENTRORESULTADO") != 0L) {
			if (StringUtils.getEmptyAsNull(campoSubsCodCenCus) != null) {
				buffOrderBy.append(", ");
				buffOrderBy.append(campoSubsCodCenCus);
			} else {
				buffOrderBy.append(", TGFCAB.CODCENCUS");
			}
		}
		if (cfgMetaVO.asLong("NATUREZA") != 0L) {
			if (StringUtils.getEmptyAsNull(campoSubsNatureza) != null) {
				buffOrderBy.append(", ");
				buffOrderBy.append(campoSubsNatureza);
			} else {
				buffOrderBy.append(", TGFCAB.CODNAT");
			}
		}

		for (CampoSignificativo campo : camposSignificativos) {
			queReal.appendSql(", ").appendSql(campo.sql);
		}

		String strData = null;
		boolean usaValorFinanceiro = false;
		if ("L".equals(cfgMetaVO.asString("TIPODATA")))
			strData = "TGFCAB.DTMOV";
		else if ("E".equals(cfgMetaVO.asString("TIPODATA")))
			strData = "TGFCAB.DTENTSAI";
		else if ("V".equals(cfgMetaVO.asString("TIPODATA"))) {
			strData = "PARCELA.DTVENC";
			usaValorFinanceiro = true;
		} else {
			strData = "TGFCAB.DTNEG";
		}
		String strPeriodo = null;
		// The PARCELA subquery already truncates DTVENC to the month, so the due date is used as
		// the period directly.
		if (usaValorFinanceiro)
			strPeriodo = strData;
		else {
			strPeriodo = getPeriodo(cfgMetaVO.asInt("PERIODO"), strData, jdbc
					.getDialect() == 0);
		}

		// TIPODATA "10" takes the date from the :DATINI parameter and matches the note against the
		// goal's configured items. FIN. references here end up on TGFCAB.
		if ("10".equals(cfgMetaVO.asString("TIPODATA"))) {
			queReal.appendSql(", CAST(:DATINI AS DATETIME) as Data");
			whereBuff.append(" AND TGFCAB.CODTIPOPER = TME.CODTIPOPER");
			whereBuff.append(" AND MI.CODMETA = TME.CODMETA");
			whereBuff.append(" AND MI.CODEMP IN (0, FIN.CODEMP)");
			whereBuff.append(" AND MI.CODPARC IN (0, FIN.CODPARC)");
			whereBuff
					.append(" AND (MI.CODCENCUS = 0 OR FIN.CODCENCUS BETWEEN MI.CODCENCUS AND MI.CODCENCUSFIM)");
			whereBuff.append(" AND MI.CODPROJ IN (0, FIN.CODPROJ)");
		} else {
			queReal.appendSql(", ").appendSql(strPeriodo).appendSql(" AS DATA");
		}

		// Apportionment only applies when the note has one and the goal is split by nature, cost
		// center or project.
		boolean isComRateio = (possuiRateio)
				&& ((cfgMetaVO.asLong("NATUREZA") != 0L) || (cfgMetaVO
						.asLong("CENTRORESULTADO") != 0L) || (cfgMetaVO
						.asLong("PROJETO") != 0L));

		// The parcel value is split in proportion to the items. For example, VLRDESDOB 500 with
		// items worth 300 on a note of 1000 gives 150.
		if ((usaValorFinanceiro) && (isComRateio)) {
			// valor da parcela proporcional aos itens (com impostos) rateados sobre o valor da nota
			queReal
					.appendSql(
							", ROUND(PARCELA.VLRDESDOB * SUM( (ite.vlrtot - ite.vlrdesc - ite.vlrrepred + ite.vlrsubst + ite.vlripi) * rat.percrateio / 100) ")
							.appendSql(" / vlrnota,2) ").appendSql(" AS VALOR");
		} else if (usaValorFinanceiro) {
			queReal
					.appendSql(
							", ROUND(PARCELA.VLRDESDOB * SUM ( ite.vlrtot - ite.vlrdesc - ite.vlrrepred + ite.vlrsubst + ite.vlripi) / vlrnota, 2) ")
					.appendSql(" AS VALOR");
		} else if (isComRateio) {
			queReal
					.appendSql(", SUM((ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED + ITE.VLRSUBST + ITE.VLRIPI)")
					.appendSql(" * RAT.PERCRATEIO / 100) AS VALOR");
		} else {
			queReal
					.appendSql(", SUM(ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED + ITE.VLRSUBST + ITE.VLRIPI) AS VALOR");
		}
		queReal.appendSql(" FROM TGFCAB ");

		if (usaValorFinanceiro) {
			queReal.appendSql(" INNER JOIN (SELECT SUM(VLRDESDOB) AS VLRDESDOB, NUNOTA, truncMonth(DTVENC) AS DTVENC FROM TGFFIN ")
					.appendSql(" WHERE  NUNOTA = :NUNOTA GROUP BY NUNOTA, truncMonth(DTVENC)) PARCELA ON PARCELA.NUNOTA = TGFCAB.NUNOTA ");
		}

		if (usaValorFinanceiro) {
			// Parcel value and note value are selected outside the SUM, so they must be grouped.
			buffGroupBy.append(" , parcela.vlrdesdob, tgfcab.vlrnota ");
		}

		queReal.appendSql(" , TGFITE ITE");



		if ("10".equals(cfgMetaVO.asString("TIPODATA"))) {
			queReal.appendSql(", TGMTME TME ");
			queReal.appendSql(", TGMCFGI MI ");
		}
		if (cfgMetaVO.asInt("GRUPONAT") != 0) {
			queReal.appendSql(", TGFNAT NAT");

			whereBuff.append(" AND TGFCAB.CODNAT = NAT.CODNAT ");
		}

		if (substituiuRegiao) {
			queReal.appendSql(", TGFPAR PAR ");
			queReal.appendSql(", TSIREG ");
			whereBuff.append(" AND TGFCAB.CODPARC = PAR.CODPARC");
			whereBuff.append(" AND PAR.CODREG = TSIREG.CODREG");
		} else if ((cfgMetaVO.asLong("REGIAO") != 0L)
				|| (cfgMetaVO.asLong("CIDADE") != 0L)
				|| (cfgMetaVO.asInt("UF") != 0)
				|| (cfgMetaVO.asInt("PAIS") != 0)
				|| (cfgMetaVO.asLong("PERFIL") != 0L)) {
			queReal.appendSql(", TGFPAR PAR");
			whereBuff.append(" AND TGFCAB.CODPARC = PAR.CODPARC");
		}

		// CID joins through PAR, which the previous block adds whenever UF or PAIS is set.
		if ((cfgMetaVO.asInt("UF") != 0) || (cfgMetaVO.asInt("PAIS") != 0)) {
			queReal.appendSql(", TSICID CID");
			whereBuff.append(" AND PAR.CODCID = CID.CODCID");
		}

		// UFS joins through CID, which the previous block adds whenever PAIS is set.
		if (cfgMetaVO.asInt("PAIS") != 0) {
			queReal.appendSql(", TSIUFS UFS");
			whereBuff.append(" AND CID.UF = UFS.CODUF");
		}

		if ((cfgMetaVO.asLong("CODGER") != 0L)
				|| ("L-M".indexOf(cfgMetaVO.asString("TIPVLR")) > -1)) {
			queReal.appendSql(", TGFVEN");

			// With both item seller and executor, VEX is a second TGFVEN alias for the executor,
			// matching the GEREXEC column.
			if ((cfgMetaVO.asInt("VENDITEM") != 0) && (cfgMetaVO.asInt("EXECUTANTE") != 0)) {
				queReal.appendSql(", TGFVEN VEX");

				whereBuff.append(" AND ITE.CODVEND = TGFVEN.CODVEND");
				whereBuff.append(" AND ITE.CODEXEC = VEX.CODVEND");
			} else if (cfgMetaVO.asInt("VENDITEM") != 0) {
				whereBuff.append(" AND ITE.CODVEND = TGFVEN.CODVEND");
			} else if (cfgMetaVO.asInt("EXECUTANTE") != 0) {
				whereBuff.append(" AND ITE.CODEXEC = TGFVEN.CODVEND");
			} else {
				whereBuff.append(" AND TGFCAB.CODVEND = TGFVEN.CODVEND");
			}
		}

		if ((cfgMetaVO.asInt("GRUPO") != 0) || (cfgMetaVO.asInt("MARCA") != 0)) {
			queReal.appendSql(", TGFPRO PRO");

			whereBuff.append(" AND ITE.CODPROD = PRO.CODPROD");
		}
		if (isComRateio) {
			queReal.appendSql(", TGFRAT RAT");
		}

		queReal.appendSql(" WHERE TGFCAB.NUNOTA = :NUNOTA");

		queReal.appendSql(" AND TGFCAB.NUNOTA = ITE.NUNOTA");

		if ("N".equals(cfgMetaVO.asString("INCCOMP"))) {
			queReal.appendSql(" AND ITE.USOPROD <> 'D'");
		}
		if (isComRateio) {
			queReal.appendSql(" AND RAT.ORIGEM = 'E'");
			queReal.appendSql(" AND TGFCAB.NUNOTA = RAT.NUFIN");

		}
		if (isPendente) {
			queReal.appendSql(" AND ITE.PENDENTE = 'S'");
		}
		// Only items with a positive value and an undelivered quantity count toward the pending
		// value.
		queReal.appendSql(" AND ITE.QTDNEG > 0");
		queReal.appendSql(" AND ITE.VLRTOT > 0");
		queReal.appendSql(" AND ITE.QTDNEG > ITE.QTDENTREGUE ");
		queReal.appendSql(whereBuff.toString());
		queReal.appendSql(buffGroupBy.toString());
		for (String campo : groupBySignificativos) {
			queReal.appendSql(", ").appendSql(campo);
		}
		// The period closes both GROUP BY and ORDER BY, after the significant fields.
		queReal.appendSql(", ").appendSql(strPeriodo);
		queReal.appendSql(buffOrderBy.toString());

		queReal.appendSql(", ").appendSql(strPeriodo);

		// Runs before the rateio replacements, so FIN.CODNAT from NATUREZA first becomes
		// TGFCAB.CODNAT and then RAT.CODNAT. Swapping the two steps would leave it on TGFCAB.
		StringUtils.replaceString("FIN.", "TGFCAB.", queReal.getSqlBuf(), true);
		// With rateio, nature, cost center and project come from each apportionment row instead of
		// the header, in select, group by and order by alike.
		if (isComRateio) {
			StringUtils.replaceString("TGFCAB.CODNAT", "RAT.CODNAT", queReal.getSqlBuf(), true);
			StringUtils.replaceString("TGFCAB.CODCENCUS", "RAT.CODCENCUS", queReal.getSqlBuf(), true);
			StringUtils.replaceString("TGFCAB.CODPROJ", "RAT.CODPROJ", queReal.getSqlBuf(), true);
		}
		return queReal;
	}

	public List<CampoSignificativo> carregarCamposSignificativos(
			DynamicVO cfgMetaVO, String tipMeta, boolean isComercial) {
		// The list is cached per configuration, goal type and commercial flag.
		List<CampoSignificativo> camposSignificativos = this.cacheCampos
				.getCamposSignificativos(cfgMetaVO, tipMeta, isComercial);
		if (camposSignificativos != null) {
			return camposSignificativos;
		}

		camposSignificativos = new ArrayList<CampoSignificativo>();

		camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "REGIAO", "PAR", "CODREG"));
		camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "CIDADE", "PAR", "CODCID"));
		camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "UF", "CID", "UF"));
		camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "PAIS", "UFS", "CODPAIS"));
		camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "PERFIL", "PAR", "CODTIPPARC"));

		if (!isComercial) {
			camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "VENDEDOR", "FIN", "CODVEND"));
			camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "CODPARC", "FIN", "CODPARC"));
			camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "CODGER", "TGFVEN", "CODGER"));
			camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "EMPRESA", "FIN", "CODEMP"));
		} else {
			camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "CENTRORESULTADO", "TGFCAB", "CODCENCUS"));
			camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "NATUREZA", "FIN", "CODNAT"));
			camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "GRUPONAT", "NAT", "CODGRUPONAT"));
			camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "PROJETO", "TGFCAB", "CODPROJ"));
			camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "VENDEDOR", "TGFCAB", "CODVEND"));
			camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "CODPARC", "TGFCAB", "CODPARC"));

			if ("C".equals(tipMeta)) {
				camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "EMPRESA", "ITE", "CODEMP"));
				camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "CONTROLE", "ITE", "CONTROLE"));
				camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "LOCAL", "ITE", "CODLOCALORIG"));
				camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "PRODUTO", "ITE", "CODPROD"));
				camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "GRUPO", "PRO", "CODGRUPOPROD"));
				camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "MARCA", "PRO", "MARCA"));

				camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "VENDITEM", "ITE", "CODVEND"));

				// Without both flags set, the executor is aliased as CODVEND so it fills the
				// seller column.
				if ((cfgMetaVO.asInt("VENDITEM") != 0) && (cfgMetaVO.asInt("EXECUTANTE") != 0)) {
					camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "EXECUTANTE", "ITE", "CODEXEC"));
				} else {
					camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "EXECUTANTE", "ITE", "CODEXEC AS CODVEND"));
				}
				// The CODGER column follows the same seller or executor choice that getQueReal
				// uses to join TGFVEN.
				if (cfgMetaVO.asInt("CODGER") != 0)
					if ((cfgMetaVO.asInt("VENDITEM") != 0) && (cfgMetaVO.asInt("EXECUTANTE") != 0))
						camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "CODGER", "TGFVEN", "CODGER, VEX.CODGER AS GEREXEC"));
					else if (cfgMetaVO.asInt("VENDITEM") != 0)
						camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "CODGER", "TGFVEN", "CODGER"));
					else if (cfgMetaVO.asInt("EXECUTANTE") != 0) {
						camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "CODGER", "TGFVEN", "CODGER"));
					}
				
				
			} else {
				camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "CODGER", "TGFVEN", "CODGER"));
				camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "EMPRESA", "FIN", "CODEMP"));
			}

		}
		Iterator<CampoSignificativo> ite = camposSignificativos.iterator();
		while (ite.hasNext()) {
			CampoSignificativo c = ite.next();
			// Fields whose configured position is zero, negative or absent drop out here, so only
			// fields the goal configuration actually uses become columns.
			if (c.posicao <= 0) {
				ite.remove();
			}
		}

		Collections.sort(camposSignificativos, new Comparator<CampoSignificativo>() {
			@Override
			public int compare(Metas.CampoSignificativo o1,
					Metas.CampoSignificativo o2) {
				return o1.posicao - o2.posicao;
			}
		});
		// Renumbers positions to 0-based list indexes after sorting, e.g. configured 3, 1, 5
		// become 0, 1, 2. getQueReal relies on this when it writes a substitute into
		// groupBySignificativos[posicao].
		for (int i = 0; i < camposSignificativos.size(); i++) {
			camposSignificativos.get(i).posicao = i;
		}

		this.cacheCampos.putCamposSignificativos(cfgMetaVO, tipMeta, isComercial, camposSignificativos);
		return camposSignificativos;
	}
}
