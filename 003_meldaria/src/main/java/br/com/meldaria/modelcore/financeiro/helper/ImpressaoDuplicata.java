/*
 * Fills a print environment with variables for a document built from one or more financial
 * records. prepararAmbiente first writes protest-office data for the record held on entry and
 * pre-fills the indexed slots with blanks. It then reloads each record listed by ambImp, summing
 * amounts, grouping paid values by title type through acumularTipoTitulo and collecting invoice
 * keys through preparaFatura. Totals, the amount in words, per-type totals and invoice lines are
 * written last. All queries share one JdbcWrapper, closed in the finally block.
 */
package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.processors.AmbienteImpressaoFinanceiroHelper;
import br.com.meldaria.modelcore.comercial.processors.EnvironmentProcessor;
import br.com.meldaria.modelcore.comercial.processors.resources.LoaderSql;
import br.com.meldaria.modelcore.helper.AmbienteImpressaoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.Extenso;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class ImpressaoDuplicata implements AmbienteImpressaoFinanceiroHelper.ImpressaoFinanceiro {

	@Override
	public void prepararAmbiente(AmbienteImpressaoFinanceiroHelper ambImp) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();

			EnvironmentProcessor env = ambImp.getEnvironment();
			DynamicVO finVO = ambImp.getFinVO();

			// Runs before the loop below replaces finVO, so the protest-office data comes from the
			// record ambImp held on entry.
			variaveisCartorio(finVO.asBigDecimal("NUFIN"), env, jdbc);

			env.putVariable("numdesdob", StringUtils.padl(finVO.asString("DESDOBRAMENTO"), 9));
			// Despite its name, vencTitulo is formatted from DTNEG.
			env.putVariable("vencTitulo", TimeUtils.formataDDMMYYYY(finVO.asTimestamp("DTNEG")));

			int i;
			// Slots 01 to 50 start blank so that invoice lines without a matching entry in
			// sMapNotas still print fixed-width blanks.
			for (i = 1; i <= 50; i++) {
				String ind = StringUtils.stringZero(Integer.valueOf(i), 2);
				env.putVariable("ddatneg", ind, AmbienteImpressaoHelper.VAZIO_08);
				env.putVariable("dnumnot", ind, AmbienteImpressaoHelper.VAZIO_06);
				env.putVariable("dvlrnot", ind, AmbienteImpressaoHelper.VAZIO_14);
			}
			
			// inicializa as variaveis para que fiquem em branco, caso não haja registro nos titulos
			for (i = 1; i <= 12; i++) {
				ambImp.addFinanceiroLimpo(i);
				String ind = StringUtils.stringZero(Integer.valueOf(i), 2);
				env.putVariable("numnot", ind, AmbienteImpressaoHelper.VAZIO_14);
				env.putVariable("sernot", ind, AmbienteImpressaoHelper.VAZIO_14);
				env.putVariable("sernot3", ind, AmbienteImpressaoHelper.VAZIO_14);
				env.putVariable("tiptit", ind, AmbienteImpressaoHelper.VAZIO_15);
				env.putVariable("tottiptit", ind, AmbienteImpressaoHelper.VAZIO_14);
			}

			Map<BigDecimal, ValoresTipoTitulo> varTipTit = new HashMap<BigDecimal, ValoresTipoTitulo>();
			SortedMap<BigDecimal, BigDecimal> sMapNotas = new TreeMap<BigDecimal, BigDecimal>();

			double totJuro = 0;
			double totDesc = 0;
			double totMulta = 0;
			double totBaixa = 0;
			double vlrTotDup = 0;

			i = 1;
			Iterator<?> iterator = ambImp.getFinanceiros().iterator();
			while (iterator.hasNext()) {
				BigDecimal nuFin = (BigDecimal) iterator.next();
				// After the loop, ambImp's current nuFin and finVO are those of the last record in
				// the list.
				ambImp.setNuFin(nuFin);
				finVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[] { nuFin });
				ambImp.setFinVO(finVO);

				// Only records with a positive paid value count toward the per-type totals.
				if (finVO.asDouble("VLRBAIXA") > 0) {
					acumularTipoTitulo(finVO.asBigDecimal("CODTIPTIT"), finVO.asDouble("VLRBAIXA"), varTipTit);
				}

				preparaFatura(finVO.asBigDecimal("NURENEG"), sMapNotas, jdbc);

				ambImp.addFinanceiro(i, finVO);
				String ind = StringUtils.stringZero(Integer.valueOf(i), 2);
				env.putVariable("numnot", ind, StringUtils.padl(finVO.asBigDecimal("NUMNOTA"), 6));
				env.putVariable("sernot", ind, StringUtils.padr(finVO.asString("SERIENOTA"), 6));
				env.putVariable("sernot3", ind, StringUtils.padr(finVO.asString("SERIENOTA"), 6));

				// Each record adds its VLRDESDOB plus the other-taxes sum; for example, 100.00
				// with 5.00 of taxes adds 105.00.
				vlrTotDup += finVO.asDouble("VLRDESDOB") + getOutrosImpostos(finVO.asBigDecimal("NUFIN"), jdbc);
				totJuro += finVO.asDouble("VLRJURO");
				totDesc += finVO.asDouble("VLRDESC");
				totMulta += finVO.asDouble("VLRMULTA");
				totBaixa += finVO.asDouble("VLRBAIXA");
				i++;
			}

			// totnot and totdup carry the same total.
			env.putVariable("totnot", StringUtils.formatNumeric("###,###,##0.00", Double.valueOf(vlrTotDup)));
			env.putVariable("totdup", StringUtils.formatNumeric("###,###,##0.00", Double.valueOf(vlrTotDup)));
			env.putVariable("totjuro", StringUtils.formatNumeric("###,###,##0.00", Double.valueOf(totJuro)));
			env.putVariable("totmulta", StringUtils.formatNumeric("###,###,##0.00", Double.valueOf(totMulta)));
			env.putVariable("totdesc", StringUtils.formatNumeric("###,###,##0.00", Double.valueOf(totDesc)));
			env.putVariable("totbaixa", StringUtils.formatNumeric("###,###,##0.00", Double.valueOf(totBaixa)));

			// extenso
			String extenso = StringUtils.padr(Extenso.getExtenso(BigDecimal.valueOf(vlrTotDup)), 250, '#');
			env.putVariable("extenso", extenso);
			env.putVariable("extensoL1", extenso.substring(0, 65));
			env.putVariable("extensoL2", extenso.substring(66, 70));

			// extenso baixa
			String extensoBaixa = StringUtils.padr(Extenso.getExtenso(BigDecimal.valueOf(vlrTotDup)), 250, '#');
			env.putVariable("extensobaixa", extensoBaixa);
			env.putVariable("extensoL1baixa", extensoBaixa.substring(0, 65));
			env.putVariable("extensoL2baixa", extensoBaixa.substring(66, 70));

			// totaliza os tipos de titulos
			int m = 1;
			// HashMap order decides which slot number each title type gets, so slots do not follow
			// the order of the records.
			Iterator<ValoresTipoTitulo> ite = varTipTit.values().iterator();
			while (ite.hasNext()) {
				ValoresTipoTitulo vTit = ite.next();
				String sufixo = StringUtils.stringZero(Integer.valueOf(m++), 2);
				DynamicVO TipoTituloVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TipoTitulo", vTit.codTipTit);
				env.putVariable("tiptit", sufixo, StringUtils.padl(TipoTituloVO.asString("DESCRTIPTIT"), 15));
				env.putVariable("tottiptit", sufixo, StringUtils.formatNumeric("###,###,##0.00", Double.valueOf(vTit.vlrTipTit)));
			}

			// m is already the next free slot and rises with j, so with two types (m = 3) slots 03
			// to 99 get a blank name and a formatted zero.
			for (int j = m; j < 100; j++) {
				String sufixo = StringUtils.stringZero(Integer.valueOf(m++), 2);
				env.putVariable("tiptit", sufixo, AmbienteImpressaoHelper.VAZIO_15);
				env.putVariable("tottiptit", sufixo, StringUtils.formatNumeric("###,###,##0.00", Integer.valueOf(0)));
			}

			int k = 1;
			// TreeMap iteration gives ascending nuNota, and an invoice found through several
			// records appears only once.
			Iterator<?> ite1 = sMapNotas.entrySet().iterator();
			while (ite1.hasNext()) {
				Map.Entry<?, ?> entry = (Map.Entry<?, ?>) ite1.next();
				String sufixo = StringUtils.stringZero(Integer.valueOf(k), 2);
				BigDecimal nuNota = (BigDecimal) entry.getKey();
				// For such keys only dnumnot is set; dvlrnot and ddatneg keep the blanks written
				// earlier.
				if (BigDecimalUtil.isEmpty(nuNota)) {
					env.putVariable("dnumnot", sufixo, "******");
				} else {
					DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
					env.putVariable("dnumnot", sufixo, StringUtils.padl(cabVO.asBigDecimal("NUMNOTA"), 6));
					env.putVariable("dvlrnot", sufixo, StringUtils.formatNumeric("###,###,##0.00", cabVO.asBigDecimal("VLRNOTA")));
					env.putVariable("ddatneg", sufixo, TimeUtils.formataDDMMYYYY(cabVO.asTimestamp("DTNEG")));
				}
				k++;
			}
		} finally {
			// Runs even when a query or lookup throws, so the session opened at the start is
			// always released.
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Reads only the first row of queCartorio.sql, loaded as a resource next to LoaderSql; with no
	 * row, each variable gets a blank of the width used for the filled case.
	 */
	private void variaveisCartorio(BigDecimal nuFin, EnvironmentProcessor env, JdbcWrapper jdbc) throws Exception {
		NativeSql queCartorio = null;
		try {
			queCartorio = new NativeSql(jdbc);

			queCartorio.loadSql(LoaderSql.class, "queCartorio.sql");
			queCartorio.setNamedParameter("NUFIN", nuFin);

			ResultSet rset = queCartorio.executeQuery();
			if (rset.next()) {
				env.putVariable("nomeParc_prot", StringUtils.padr(rset.getString("NOMEPARC_CART"), 40));
				env.putVariable("endParc_prot", StringUtils.padr(rset.getString("ENDERECO_CART"), 40));
				env.putVariable("cidParc_prot", StringUtils.padr(rset.getString("NOMECID_CART"), 40));
				env.putVariable("codParc_prot", StringUtils.padl(rset.getString("CODPARC_CART"), 9));
				env.putVariable("ufParc_prot", StringUtils.padr(rset.getString("ESTADO_CART"), 23));
				env.putVariable("cepParc_prot", StringUtils.formataCep(rset.getString("CEP_CART")));
				env.putVariable("foneParc_prot", StringUtils.formataTelefone(rset.getString("TELEFONE_CART")));
			} else {
				env.putVariable("nomeParc_prot", AmbienteImpressaoHelper.VAZIO_40);
				env.putVariable("endParc_prot", AmbienteImpressaoHelper.VAZIO_40);
				env.putVariable("cidParc_prot", AmbienteImpressaoHelper.VAZIO_40);
				env.putVariable("codParc_prot", AmbienteImpressaoHelper.VAZIO_09);
				env.putVariable("ufParc_prot", AmbienteImpressaoHelper.VAZIO_23);
				env.putVariable("cepParc_prot", AmbienteImpressaoHelper.VAZIO_14);
				env.putVariable("foneParc_prot", AmbienteImpressaoHelper.VAZIO_10);
			}
		} finally {
			NativeSql.releaseResources(queCartorio);
		}
	}

	/**
	 * Running total of paid value for one title type, keyed in the map by the same code.
	 */
	private static class ValoresTipoTitulo {
		BigDecimal codTipTit = null;
		double vlrTipTit = 0.0;
	}

	/**
	 * The first record of a type creates its entry and later ones add to it; types 4 with 50.00
	 * and then 30.00 end at 80.00.
	 */
	private void acumularTipoTitulo(BigDecimal codTipTit, double vlrTiptit, Map<BigDecimal, ValoresTipoTitulo> varTipTit) {
		ValoresTipoTitulo vtit = varTipTit.get(codTipTit);

		if (vtit == null) {
			vtit = new ValoresTipoTitulo();
			vtit.codTipTit = codTipTit;
			vtit.vlrTipTit = vlrTiptit;
			varTipTit.put(codTipTit, vtit);
		} else {
			vtit.vlrTipTit += vlrTiptit;
		}
	}

	/**
	 * Sums VALOR times TIPIMP over the record's rows in TGFIMF, leaving out taxes whose TGFIMC
	 * entry has CALCBASEMENSAL = 'S'.
	 */
	private double getOutrosImpostos(BigDecimal nuFin, JdbcWrapper jdbc) throws Exception {
		double outrosImpostos = 0.0;
		NativeSql queOutrosImp = null;
		try {
			queOutrosImp = new NativeSql(jdbc);
			queOutrosImp.appendSql("SELECT SUM(VALOR * TIPIMP) AS VALOR ");
			queOutrosImp.appendSql("FROM TGFIMF ");
			queOutrosImp.appendSql("WHERE NUFIN = :NUFIN AND ");
			queOutrosImp.appendSql("CODIMP NOT IN ( SELECT CODIMP FROM TGFIMC WHERE CALCBASEMENSAL = 'S') ");
			queOutrosImp.setNamedParameter("NUFIN", nuFin);
			ResultSet rset = queOutrosImp.executeQuery();

			// SUM over no rows gives SQL NULL, and getDouble turns that into 0.0, so records
			// without such taxes add nothing.
			if (rset.next()) {
				outrosImpostos = rset.getDouble("VALOR");
			}
		} finally {
			NativeSql.releaseResources(queOutrosImp);
		}
		return outrosImpostos;
	}

	/**
	 * Adds the invoice keys tied to a renegotiation to sMapNotas, each mapped to nuReneg.
	 */
	private void preparaFatura(BigDecimal nuReneg, SortedMap<BigDecimal, BigDecimal> sMapNotas, JdbcWrapper jdbc) throws Exception {
		if (BigDecimalUtil.isEmpty(nuReneg)) {
			// Records without renegotiation contribute a single zero key, which repeats across
			// records and so is kept only once by the map.
			sMapNotas.put(BigDecimal.ZERO, BigDecimal.ZERO);
		} else {
			NativeSql queReneg = null;
			try {
				queReneg = new NativeSql(jdbc);

				queReneg.appendSql("SELECT FIN.NUNOTA ");
				queReneg.appendSql("FROM TGFFIN FIN  ");
				queReneg.appendSql("WHERE FIN.RECDESP = 0 ");
				// Matches the renegotiation number in either sign; for nuReneg 15 the query
				// accepts both 15 and -15.
				queReneg.appendSql("AND (FIN.NURENEG = :NURENEG OR FIN.NURENEG = :NURENEGNEG)");

				queReneg.setNamedParameter("NURENEG", nuReneg);
				queReneg.setNamedParameter("NURENEGNEG", nuReneg.negate());

				ResultSet rset = queReneg.executeQuery();
				while (rset.next()) {
					// A null NUNOTA is stored as zero, which the print loop treats like the key
					// from records without renegotiation.
					sMapNotas.put(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("NUNOTA")), nuReneg);
				}
			} finally {
				NativeSql.releaseResources(queReneg);
			}
		}
	}
}
