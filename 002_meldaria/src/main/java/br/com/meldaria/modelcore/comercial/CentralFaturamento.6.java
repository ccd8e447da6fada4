package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CentralFaturamento {

	private ConfiguracaoFaturamento cfg;
	private DynamicVO cabFaturamentoParceiroVO;
	private DynamicVO cabOrigemVO;
	private EntityFacade dwfEntityFacade;
	private JdbcWrapper jdbcWrapper;
	private boolean agrupaTipNegoc;
	private boolean faturaPeloEstWMS;
	private boolean paramAceitaProdRepetido;
	private boolean paramAgruparFatCompra;
	private boolean paramAgruparProdComum;
	private boolean paramAgruparSempre;
	private boolean paramOrdenaProdDescTotal;
	private boolean paramTemExtensaoGarantia;
	private boolean producaoOtica;
	private int paramOrdemItens;
	private int paramTopFechaLote;
	private boolean paramInibeValidacaoMP;
	private Map<BigDecimal, Collection<BigDecimal>> itensExcluidosFaturamento = null;
	private boolean faturarPelaConferencia;

	private NativeSql abreIte(Collection<BigDecimal> notas, String usoProd) throws Exception {
		if (notas == null || notas.size() == 0) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04636",
					new IllegalArgumentException("Nenhuma nota informada para faturamento."));
		}

		if (cfg.isFaturarPorParceiro() && cabFaturamentoParceiroVO == null)
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04637",
					new IllegalStateException("Erro interno: o faturamento por parceiro foi ativado mas nenhum cabeçalho de nota foi informado."));

		// A single note is read directly unless partner billing groups several notes or a
		// conference is given. Transshipment always takes the multi-note path.
		boolean unica = !cfg.isFaturarPorParceiro() || (notas.size() == 1 && cfg.getNuConferencia() == null);
		if (cfg.isFaturarTransbordo())
			unica = false;

		StringBuffer queSomaIte = new StringBuffer();

		Map<String, Object> paramsByName = new HashMap<>();

		if (unica) {
			BigDecimal nuNota = notas.iterator().next();
			// Types "1" and "N" join TGFCAB, which the ORDER BY for type "1" needs for
			// TGFCAB.DTNEG.
			if ("1".equals(cfg.getTipMov()) || "N".equals(cfg.getTipMov())) {
				queSomaIte.append("SELECT TGFITE.* FROM TGFITE, TGFCAB TGFCAB WHERE TGFCAB.NUNOTA = TGFITE.NUNOTA AND TGFITE.NUNOTA = :NUNOTA ");
			} else if (faturaPeloEstWMS) {
				queSomaIte.append("SELECT /*QTDWMS*/, TGFITE.* FROM TGFITE WHERE NUNOTA = :NUNOTA ");
			} else if (faturarPelaConferencia) {
				queSomaIte.append("SELECT /*QTDESTCONF*/, TGFITE.* FROM TGFITE /*START_MAIN_WHERE*/ WHERE NUNOTA = :NUNOTA ");
			} else {
				queSomaIte.append("SELECT TGFITE.* FROM TGFITE WHERE NUNOTA = :NUNOTA ");
			}
			paramsByName.put("NUNOTA", nuNota);
		} else {
			queSomaIte.append("SELECT ");
			// For items with USOPROD 'D', PRODUTO_PAI is the parent item's product-location-lot;
			// otherwise it is the product code.
			queSomaIte.append("  CASE WHEN TGFITE.USOPROD = 'D' THEN ( SELECT ");
			// Dialect 0 builds the key with TO_CHAR and ||, other dialects with CAST and +. The
			// key must match across both forms.
			if (dwfEntityFacade.getJdbcWrapper().getDialect() == 0) {
				queSomaIte.append(" TO_CHAR(PAI.CODPROD) || '-' || TO_CHAR(PAI.CODLOCALORIG) || '-' || PAI.CONTROLE");
			} else {
				queSomaIte.append(" CAST(PAI.CODPROD AS VARCHAR) + '-' + CAST(PAI.CODLOCALORIG AS VARCHAR) + '-' + PAI.CONTROLE ");
			}

			queSomaIte.append(" FROM TGFVAR VAR ");
			queSomaIte.append(", TGFITE PAI ");
			queSomaIte.append("WHERE VAR.NUNOTA = TGFITE.NUNOTA ");
			queSomaIte.append("AND VAR.SEQUENCIA = TGFITE.SEQUENCIA ");
			queSomaIte.append("AND VAR.NUNOTAORIG = TGFITE.NUNOTA ");
			queSomaIte.append("AND PAI.NUNOTA = VAR.NUNOTAORIG ");
			queSomaIte.append("AND PAI.SEQUENCIA = VAR.SEQUENCIAORIG ) ");
			queSomaIte.append(" ELSE  ");
			if (dwfEntityFacade.getJdbcWrapper().getDialect() == 0) {
				queSomaIte.append(" TO_CHAR(TGFITE.CODPROD) ");
			} else {
				queSomaIte.append(" CAST(TGFITE.CODPROD AS VARCHAR) ");
			}
			queSomaIte.append(" END AS PRODUTO_PAI ");
			queSomaIte.append(" , TGFITE.* ");

			if (cfg.getNuConferencia() != null) {
				// Sums the quantity conferred in this conference for each origin item.
				queSomaIte.append(",(SELECT SUM(TGFCOI.QTD) FROM TGFCOI");
				queSomaIte.append(" WHERE TGFCOI.NUCONF = :TGFCOI_NUCONF");
				queSomaIte.append(" AND TGFCOI.NUNOTAORIG = TGFITE.NUNOTA");
				queSomaIte.append(" AND TGFCOI.SEQUENCIAORIG = TGFITE.SEQUENCIA) AS QTDTGFCOI");

				queSomaIte.append(" FROM TGFITE WHERE ");

				paramsByName.put("TGFCOI_NUCONF", cfg.getNuConferencia());
			} else if (!"1".equals(cfg.getTipMov()) && !"N".equals(cfg.getTipMov())) {
				if (faturaPeloEstWMS) {
					queSomaIte.append(", /*QTDWMS*/ FROM TGFITE WHERE ");
				} else if (faturarPelaConferencia) {
					queSomaIte.append(", /*QTDESTCONF*/ FROM TGFITE /*START_MAIN_WHERE*/ WHERE ");
				} else {
					queSomaIte.append(" FROM TGFITE WHERE ");
				}
			} else {
				queSomaIte.append(" FROM TGFITE TGFITE, TGFCAB TGFCAB WHERE TGFCAB.NUNOTA = TGFITE.NUNOTA AND ");
			}

			// When TGFCAB is joined, NUNOTA must be qualified, since both tables have that column.
			if (!"1".equals(cfg.getTipMov()) && !"N".equals(cfg.getTipMov()))
				queSomaIte.append(" NUNOTA IN ( ");
			else
				queSomaIte.append("TGFCAB.NUNOTA IN ( ");

			
			// Note numbers are written as literals; only NUNOTA and TGFCOI_NUCONF are bound as
			// parameters.
			for (Iterator<BigDecimal> ite = notas.iterator(); ite.hasNext();) {
			  BigDecimal nuNotaOrigem = ite.next();
				queSomaIte.append(nuNotaOrigem);
				if (ite.hasNext())
					queSomaIte.append(",");
			}
			queSomaIte.append(" ) ");
		}
		if ("P".equals(cfg.getTipMov()) || "O".equals(cfg.getTipMov())) {
			if (paramTemExtensaoGarantia)
				queSomaIte.append(" AND NOT EXISTS( SELECT 1 FROM TGFGAR WHERE CODGAR = TGFITE.CODPROD ) ");

			if (!producaoOtica)
				queSomaIte.append(" AND PENDENTE = 'S' ");

			if (paramInibeValidacaoMP)
				queSomaIte.append(" AND USOPROD <> 'D' ");
		} else if ("V".equals(cfg.getTipMov()))
			queSomaIte.append(" AND (USOPROD <> 'D' OR QTDNEG <> 0) ");

		if (cabOrigemVO.asInt("CODTIPOPER") == paramTopFechaLote)
			queSomaIte.append(" AND (USOPROD <> 'M') ");

		// Only items with quantity still open pass. ABS lets negative quantities count, e.g.
		// QTDNEG -10, QTDENTREGUE 4, QTDCONFERIDA 0 leaves 6.
		if (!faturaPeloEstWMS && !producaoOtica && !faturarPelaConferencia && !permiteDevolverNotaDeComplementoComQtdZerada()) {
			queSomaIte.append(" AND (ABS(QTDNEG) - ABS(QTDENTREGUE) - QTDCONFERIDA) > 0 ");
		}

		// usoProd is inserted verbatim as an SQL condition inside parentheses.
		if (StringUtils.getEmptyAsNull(usoProd) != null)
			queSomaIte.append(" AND (").append(usoProd).append(")");
		if (!cfg.isFaturarMarcadoSolCompra())
			queSomaIte.append(" AND (TGFITE.SOLCOMPRA IS NULL OR TGFITE.SOLCOMPRA = 'N') ");

		// Partner, contact, sale type and delivery address filters apply only when several notes
		// are grouped.
		if (!cfg.isFaturarTransbordo() && !unica) {
			if (!agrupaTipNegoc) {
				queSomaIte.append(" AND EXISTS ( SELECT 1 FROM TGFCAB CAB WHERE CAB.NUNOTA = TGFITE.NUNOTA ");
				queSomaIte.append(" AND CAB.CODPARC = ").append(cabFaturamentoParceiroVO.asInt("CODPARC"));
				inserirFiltroPorContato(queSomaIte);
				queSomaIte.append(" AND CAB.CODTIPVENDA = ").append(cabFaturamentoParceiroVO.asInt("CODTIPVENDA")).append(" )");
			} else {

				queSomaIte.append(" AND EXISTS ( SELECT 1 FROM TGFCAB CAB WHERE CAB.NUNOTA = TGFITE.NUNOTA ");
				queSomaIte.append(" AND CAB.CODPARC = ").append(cabFaturamentoParceiroVO.asInt("CODPARC"));
				inserirFiltroPorContato(queSomaIte);
				queSomaIte.append(" )");
			}

			inserirFiltroEnderecoEntrega(queSomaIte);
		}

		if (cfg.getItensQtdFaturar() != null) {
			queSomaIte.append(" AND (");

			for (Iterator<BigDecimal> iteNota = notas.iterator(); iteNota.hasNext(); ) {
				BigDecimal nuNota = iteNota.next();

				// Every note in notas must have an entry with at least one sequence, or the IN
				// list cannot be built.
				Map<BigDecimal, BigDecimal> itens = cfg.getItensQtdFaturar().get(nuNota);

				queSomaIte.append(" (NUNOTA = ").append(nuNota).append(" AND SEQUENCIA IN( ");
				for (Iterator<Map.Entry<BigDecimal, BigDecimal>> ite = itens.entrySet().iterator(); ite.hasNext();) {
					Map.Entry<BigDecimal, BigDecimal> entry = ite.next();
					BigDecimal sequencia = entry.getKey();

					queSomaIte.append(sequencia);

					if (ite.hasNext())
						queSomaIte.append(" , ");
				}
				queSomaIte.append(" ))");

				if (iteNota.hasNext())
					queSomaIte.append(" OR ");
			}

			queSomaIte.append(" )");
		} else if (itensExcluidosFaturamento != null && itensExcluidosFaturamento.size() > 0) {
			
			// Each excluded note yields its own AND NOT (...) term.
			queSomaIte.append(" AND NOT ");
			
			for (Iterator<Map.Entry<BigDecimal, Collection<BigDecimal>>> ite = itensExcluidosFaturamento.entrySet().iterator(); ite.hasNext();) {
				Map.Entry<BigDecimal, Collection<BigDecimal>> entry = ite.next();

				BigDecimal nuNota = entry.getKey();
				
				queSomaIte.append(" (TGFITE.NUNOTA = ").append(nuNota).append(" AND SEQUENCIA IN( ");
				Collection<BigDecimal> sequencias = entry.getValue();

				// The counter places separators, because a for-each loop over a Collection has no
				// hasNext.
				int x = 1;
				for (BigDecimal sequencia : sequencias) {
					queSomaIte.append(sequencia);

					if (x != sequencias.size()) {
						queSomaIte.append(" , ");
					}
					x++;
				}
				queSomaIte.append(" ))");
				
				if (ite.hasNext())
					queSomaIte.append(" AND NOT ");
			}
		}

		// Markers used below to copy the main filter and to move the ORDER BY clause
		queSomaIte.append("/*END_MAIN_WHERE*/");

		queSomaIte.append("/*START_ORDER_BY*/");
		queSomaIte.append(" ORDER BY ");

		if ("1".equals(cfg.getTipMov())) {
			queSomaIte.append(" TGFCAB.DTNEG, TGFCAB.NUNOTA, ");
		}

		if (paramOrdenaProdDescTotal) {
			queSomaIte.append(" CASE WHEN (VLRTOT - VLRDESC - VLRREPRED) = 0 THEN 0 ELSE 1 END, ");
		}

		// Billing that groups by product needs lines of the same product, location and lot next to
		// each other. Sequence order is kept only when no grouping applies.
		if ((unica || paramAceitaProdRepetido)
				&& (!paramAgruparFatCompra || !"O".equals(cfg.getTipMov())) && !paramAgruparSempre && !paramAgruparProdComum) {
			if (paramOrdemItens == 0) {
				queSomaIte.append(" SEQUENCIA ");
			} else {
				queSomaIte.append(" CODPROD, CODLOCALORIG, CONTROLE ");
			}
		} else {
			queSomaIte.append(" CODPROD, CODLOCALORIG, CONTROLE ");
		}
		if (!unica) {
			queSomaIte.append(", 1");
		}

		queSomaIte.append("/*END_ORDER_BY*/");

		if (faturaPeloEstWMS) {
			StringBuffer qtdWmsBuf = new StringBuffer();

			// WMS separated quantity, less the delivered quantity unless the backorder cut
			// parameter is on.
			qtdWmsBuf.append(" (SELECT nullValue(SUM(WITE.QTDWMS),0) ");
			if (!MGECoreParameter.getParameterAsBoolean("wms.utilizar.qtdentregue.corte.backorder"))
				qtdWmsBuf.append(" - nullValue(TGFITE.QTDENTREGUE,0) ");
			qtdWmsBuf.append(" FROM TGWITE WITE WHERE TGFITE.NUNOTA = WITE.NUNOTA AND TGFITE.SEQUENCIA = WITE.SEQNOTA) AS QTDSEPWMS");

			// Replaces the marker in whichever SELECT form was written above.
			StringUtils.replaceString("/*QTDWMS*/", qtdWmsBuf.toString(), queSomaIte, true);
		} else if (faturarPelaConferencia) {
			StringBuffer qtdEstConf = new StringBuffer();

			qtdEstConf.append(" (SELECT SUM(nullValue(COI2.QTDCONFVOLPAD,0)) FROM TGFCOI2 COI2 ");
			qtdEstConf.append(" INNER JOIN TGFCON2 CON2 ON(CON2.NUCONF = COI2.NUCONF) ");
			qtdEstConf.append(" INNER JOIN TGFCAB CABCONF ON(CABCONF.NUCONFATUAL = CON2.NUCONF) ");
			qtdEstConf.append(" WHERE CABCONF.NUNOTA = TGFITE.NUNOTA AND ");
			qtdEstConf.append("  \t  COI2.CODPROD = TGFITE.CODPROD AND ");
			qtdEstConf.append(" \t  ( COI2.CONTROLE = TGFITE.CONTROLE ");

			if (ComercialUtils.usaControleAdicionalEstoquePorEmpresa()) {
				qtdEstConf.append("         OR ( EXISTS (SELECT 1 FROM TGFPRO PRO WHERE PRO.CODPROD = TGFITE.CODPROD AND nullValue((SELECT PEM.TIPCONTEST FROM TGFPEM PEM WHERE PEM.CODEMP = TGFITE.CODEMP AND PEM.CODPROD = TGFITE.CODPROD), PRO.TIPCONTEST) = 'L')");
			} else {
				qtdEstConf.append("         OR ( EXISTS (SELECT 1 FROM TGFPRO PRO WHERE PRO.CODPROD = TGFITE.CODPROD AND PRO.TIPCONTEST = 'L')");
			}

			qtdEstConf.append("              AND (COI2.CONTROLE = TGFITE.CONTROLE OR TGFITE.CONTROLE = ' ')");
			qtdEstConf.append("              AND (NOT EXISTS (SELECT 1 FROM TGFCCO C INNER JOIN TGFTOP T ON (C.NUCCO = T.NUCCO) WHERE T.CODTIPOPER = CABCONF.CODTIPOPER AND T.DHALTER = CABCONF.DHTIPOPER AND nullValue(C.EXPLODIRLOTE,'N') = 'S')");
			qtdEstConf.append("                   OR EXISTS (SELECT 1 FROM TGFCCO C INNER JOIN TGFTOP T ON (C.NUCCO = T.NUCCO) WHERE T.CODTIPOPER = CABCONF.CODTIPOPER AND T.DHALTER = CABCONF.DHTIPOPER AND nullValue(C.IGNORACONTROLELOTE,'N') = 'S')");
			qtdEstConf.append("                  )");
			qtdEstConf.append("             )");
			qtdEstConf.append("       )");
			qtdEstConf.append(" )");
			// Spreads the conferred quantity over the note's items for the same product and lot,
			// in proportion to what each still has pending. For example, 10 conferred with this
			// item pending 3 out of 5 gives 6.
			qtdEstConf.append(" * ((TGFITE.QTDNEG - TGFITE.QTDCONFERIDA - TGFITE.QTDENTREGUE) ");
			// When the pending sum is zero, dividing by 1 avoids division by zero.
			qtdEstConf.append(" / (SELECT CASE WHEN SUM(I.QTDNEG - I.QTDCONFERIDA - I.QTDENTREGUE) = 0 THEN 1 ELSE SUM(I.QTDNEG - I.QTDCONFERIDA - I.QTDENTREGUE) END FROM TGFITE I ");

			// Both markers are present only when the conference template was chosen. When
			// nuConferencia is set on a multi-note query, START_MAIN_WHERE is never written and
			// this throws.
			if (queSomaIte.indexOf("/*START_MAIN_WHERE*/") == -1 || queSomaIte.indexOf("/*END_MAIN_WHERE*/") == -1)
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04638",
						new Exception("Erro Interno: Não foi possível montar a consulta que faz o faturamento via Quantidade Conferida."));

			qtdEstConf.append(queSomaIte.substring(queSomaIte.indexOf("/*START_MAIN_WHERE*/") + 20, queSomaIte.indexOf("/*END_MAIN_WHERE*/")));
			qtdEstConf.append("  AND I.NUNOTA = TGFITE.NUNOTA ");

			if (cabOrigemVO != null) {
				String ignoraComponentKit = cabOrigemVO.asDymamicVO("TipoOperacao").asDymamicVO("ConfiguracaoConferencia").asString("IGNORACOMPONENTKIT");

				if ("S".equals(ignoraComponentKit)) {
					qtdEstConf.append(" AND I.USOPROD <> 'D' ");
				}
			}

			qtdEstConf.append("  AND I.CODPROD = TGFITE.CODPROD AND I.CONTROLE = TGFITE.CONTROLE ");
			qtdEstConf.append(" )) ");
			qtdEstConf.append(" AS QTDESTCONF ");

			StringUtils.replaceString("/*QTDESTCONF*/", qtdEstConf.toString(), queSomaIte, true);
		}

		if (faturarPelaConferencia && !faturaPeloEstWMS) {
			String orderBy = queSomaIte.substring(queSomaIte.indexOf("/*START_ORDER_BY*/") + 18, queSomaIte.indexOf("/*END_ORDER_BY*/"));

			queSomaIte.replace(queSomaIte.indexOf("/*START_ORDER_BY*/"), queSomaIte.indexOf("/*END_ORDER_BY*/"), "");

			queSomaIte.insert(0, "SELECT X.* FROM( ");
			// Keeps rows whose conferred share is positive. Rows with no conference data are kept
			// only if they still have a pending quantity.
			queSomaIte.append(") X WHERE X.QTDESTCONF > 0 OR (X.QTDESTCONF IS NULL AND (X.QTDNEG - X.QTDCONFERIDA - X.QTDENTREGUE) > 0) ");
			queSomaIte.append(orderBy);
		}

		NativeSql sql = new NativeSql(jdbcWrapper);
		// Values are bound by name from paramsByName.
		sql.setReuseStatements(true);
		sql.appendSql(queSomaIte.toString());
		
		for (Map.Entry<String, Object> parameter : paramsByName.entrySet()) {
		  sql.setNamedParameter(parameter.getKey(), parameter.getValue());
		}

		return sql;
	}

}
