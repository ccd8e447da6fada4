package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class CentralFaturamento {

	private ConfiguracaoFaturamento cfg;

	private DynamicVO contatoFaturamentoParceiroVO;
	private DynamicVO parceiroFaturamentoVO;
	private DynamicVO cabFaturamentoParceiroVO;
    private DynamicVO cabOrigemVO;
	private DynamicVO topFaturaVO;
	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	private JdbcWrapper jdbcWrapper;
	/**
	 * Flag se deve agrupar os tipos de negociacao
	 */
	private boolean agrupaTipNegoc;

	/**
	 * Flag se o parametro diz pra enviar somente as quantidades do WMS ou nao
	 */
	private boolean faturaPeloEstWMS;
	/**
	 * Flag se extencao de garantia estah instalada
	 */
	private boolean paramTemExtensaoGarantia;
	/**
	 * Utilizado para a producao de otica
	 */
	private boolean producaoOtica = false;
	private boolean paramInibeValidacaoMP;
	private boolean faturarPelaConferencia;
	
	private boolean paramFaturamentoPorContato;
	private boolean paramFaturamentoPorEnderecoEntrega;	

	/**
	 * Monta a consulta dos itens agrupados das notas de origem
	 */
	
	private NativeSql abreIteAgrupada(Collection<BigDecimal> notas, String usoProd) throws Exception {
		// Callers bind :CODPROD, plus :CODLOCAL and :CONTROLE outside transbordo, and :VLRUNIT
		// when tipMov is "2".
		NativeSql sql = new NativeSql(jdbcWrapper);
		sql.setReuseStatements(true);
		sql.appendSql("SELECT SUM(TGFITE.QTDNEG) AS QTDNEG, SUM(TGFITE.QTDENTREGUE) AS QTDENTREGUE ");
		sql.appendSql(" , SUM(TGFITE.QTDCONFERIDA) AS QTDCONFERIDA ");


		if (faturaPeloEstWMS) {
			sql.appendSql(" , SUM(nullValue(WITE.QTDWMS,0)) AS QTDSEPWMS ");
		} else if (faturarPelaConferencia) {
			sql.appendSql(" , SUM(nullValue(CONF.QTDESTCONF,0)) AS QTDESTCONF ");
		}

		sql.appendSql(" , SUM(TGFITE.VLRDESC) AS VLRDESC");
		sql.appendSql(" , SUM(TGFITE.VLRTOT) AS VLRTOT ");
		sql.appendSql(" , SUM(TGFITE.BASEIPI) as BASEIPI ");
		sql.appendSql(" , SUM(TGFITE.VLRIPI) as VLRIPI ");
		sql.appendSql(" , SUM(TGFITE.BASEICMS) as BASEICMS ");
		sql.appendSql(" , SUM(TGFITE.VLRICMS) as VLRICMS ");
		sql.appendSql(" , SUM(TGFITE.BASESUBSTIT) as BASESUBSTIT ");
		sql.appendSql(" , SUM(TGFITE.VLRSUBST) as VLRSUBST ");
		sql.appendSql(" , SUM(TGFITE.VLRDESCBONIF) as VLRDESCBONIF ");
		sql.appendSql(" , SUM(TGFITE.VLRREPRED) AS VLRREPRED ");
		sql.appendSql(" , SUM(TGFITE.BASEISS) AS BASEISS ");
		sql.appendSql(" , SUM(TGFITE.VLRISS) AS VLRISS ");
		sql.appendSql(" , SUM(TGFITE.VLRACRESCDESC) as VLRACRESCDESC ");
		sql.appendSql(" , SUM(TGFITE.VLRRETENCAO) AS VLRRETENCAO ");


		
		// This is the average unit value of the group, for example VLRTOT 100 over QTDNEG 4 gives
		// 25.
		sql.appendSql(" , (SUM(TGFITE.VLRTOT) /  SUM(TGFITE.QTDNEG)) AS VLRUNIT ");

		if ("1".equals(cfg.getTipMov())) {
			sql.appendSql(",TGFCAB.DTNEG ,TGFCAB.NUNOTA ");
		}

		if (cfg.isFaturarTransbordo()) {
			sql.appendSql(" , TGFPRO.CODVOL");
			sql.appendSql(" FROM TGFITE /*FATWMS_QTDWMS*/ /*FATESTCONF_QTDESTCONF*/, TGFPRO ");
		} else {		
			// This counts the distinct units rather than returning a unit. Transbordo instead
			// groups by the real TGFPRO.CODVOL.
			sql.appendSql(" , COUNT(DISTINCT TGFITE.CODVOL) as CODVOL ");
			sql.appendSql(" FROM TGFITE /*FATWMS_QTDWMS*/ /*FATESTCONF_QTDESTCONF*/ ");
		}

		// envia a qtd. confirmada do wms
		if (faturaPeloEstWMS) {
			// This replacement must come after the FROM clause is appended, because the
			// placeholder only exists from then on. It also supplies the WITE alias that the
			// QTDSEPWMS column above depends on. If the placeholder is not replaced, it stays an
			// SQL comment.
			StringUtils.replaceString("/*FATWMS_QTDWMS*/",
					"LEFT JOIN (SELECT NUNOTA, SEQNOTA, QTDWMS FROM TGWITE ) WITE ON(WITE.NUNOTA = TGFITE.NUNOTA AND WITE.SEQNOTA = TGFITE.SEQUENCIA)",
					sql.getSqlBuf());
		} else if (faturarPelaConferencia) {
			// The conference join leaves out products with TIPCONTEST 'L' and operation types
			// whose CCO explodes lots, so those items get QTDESTCONF 0 through nullValue.
			StringUtils.replaceString("/*FATESTCONF_QTDESTCONF*/",
					"LEFT JOIN (SELECT CABCONF.NUNOTA, COI2.CODPROD, COI2.CODVOL, COI2.CONTROLE, SUM(COI2.QTDCONFVOLPAD) AS QTDESTCONF"
							+ " FROM TGFCOI2 COI2"
							+ " INNER JOIN TGFCON2 CON2 ON(CON2.NUCONF = COI2.NUCONF)"
							+ " INNER JOIN TGFCAB CABCONF ON(CABCONF.NUCONFATUAL = CON2.NUCONF)"
							+ " WHERE NOT EXISTS (SELECT 1 FROM TGFPRO PRO WHERE PRO.CODPROD = COI2.CODPROD AND PRO.TIPCONTEST = 'L')"
							+ " AND NOT EXISTS (SELECT 1 FROM TGFCCO C INNER JOIN TGFTOP T ON (C.NUCCO = T.NUCCO) WHERE T.CODTIPOPER = CABCONF.CODTIPOPER AND T.DHALTER = CABCONF.DHTIPOPER AND C.EXPLODIRLOTE = 'S')"
							+ " GROUP BY CABCONF.NUNOTA,COI2.CODPROD, COI2.CODVOL, COI2.CONTROLE) CONF ON (CONF.NUNOTA = TGFITE.NUNOTA AND CONF.CODPROD = TGFITE.CODPROD AND CONF.CONTROLE = TGFITE.CONTROLE)",
					sql.getSqlBuf());
		}

		if ("1".equals(cfg.getTipMov())) {
			sql.appendSql(",TGFCAB ");
		}

		// define se a consulta filtra por uma unica nota ou pela lista de notas
		boolean unica = !cfg.isFaturarPorParceiro() || (notas.size() == 1 && cfg.getNuConferencia() == null);
		// Transbordo always takes the list path, whatever the size of notas.
		if (cfg.isFaturarTransbordo()) {
			unica = false;
		}

		if (!unica) {
			StringBuffer buf = new StringBuffer();
			buf.append(" WHERE TGFITE.NUNOTA IN ( ");
			Iterator<BigDecimal> ite = notas.iterator();
			while (ite.hasNext()) {
				BigDecimal nuNotaOrigem = ite.next();
				buf.append(nuNotaOrigem);
				if (ite.hasNext()) {
					buf.append(",");
				}
			}
			buf.append(" ) ");

			if (StringUtils.isEmpty(usoProd)) {
				// When usoProd is empty, the caller must bind :USOPROD and :PRODUTO_PAI.
				buf.append("AND ((:USOPROD <> 'D' AND TGFITE.USOPROD <> 'D') OR (:USOPROD = 'D' AND TGFITE.USOPROD = 'D' AND ");
				// Dialect 0 builds the key with TO_CHAR and ||, and other dialects use CAST and +.
				if (dwfEntityFacade.getJdbcWrapper().getDialect() == 0) {
					buf.append("(SELECT TO_CHAR(PAI.CODPROD) || '-' || TO_CHAR(PAI.CODLOCALORIG) || '-' || PAI.CONTROLE");
				} else {
					buf.append("(SELECT CAST(PAI.CODPROD AS VARCHAR) + '-' + CAST(PAI.CODLOCALORIG AS VARCHAR) + '-' + PAI.CONTROLE ");									
				}
				
				buf.append(" FROM TGFVAR VAR ");
				buf.append(", TGFITE PAI ");
				buf.append(" WHERE VAR.NUNOTA = TGFITE.NUNOTA ");
				buf.append(" AND VAR.SEQUENCIA = TGFITE.SEQUENCIA ");
				buf.append(" AND VAR.NUNOTAORIG = TGFITE.NUNOTA ");
				buf.append(" AND PAI.NUNOTA = VAR.NUNOTAORIG ");
				buf.append(" AND PAI.SEQUENCIA = VAR.SEQUENCIAORIG ) ");
				// The parent item key is CODPROD-CODLOCALORIG-CONTROLE, so product 10, location 2
				// and control A compare as '10-2-A'.
				buf.append(" = :PRODUTO_PAI)) ");
			}

			if (cfg.isFaturarTransbordo()) {
				sql.appendSql(buf.toString());
			} else if (!agrupaTipNegoc) {
				sql.appendSql(buf.toString());
				sql.appendSql(" AND EXISTS ( SELECT 1 FROM TGFCAB CAB WHERE CAB.NUNOTA = TGFITE.NUNOTA ");
				sql.appendSql(" AND CAB.CODPARC = ").appendSql(String.valueOf(cabFaturamentoParceiroVO.asInt("CODPARC")));
				// The contact filter is inserted while the EXISTS subquery is still open, so it
				// applies to the CAB rows. The subquery is closed only after it.
				inserirFiltroPorContato(sql.getSqlBuf());
				sql.appendSql(" AND CAB.CODTIPVENDA = ").appendSql(String.valueOf(cabFaturamentoParceiroVO.asInt("CODTIPVENDA")));
				sql.appendSql(")");
				inserirFiltroEnderecoEntrega(sql.getSqlBuf());
			} else {
				sql.appendSql(buf.toString());
				if (!cfg.isFaturarTransbordo()) {
					sql.appendSql(" AND EXISTS ( SELECT 1 FROM TGFCAB CAB WHERE CAB.NUNOTA = TGFITE.NUNOTA");
					sql.appendSql(" AND CAB.CODPARC = ").appendSql(String.valueOf(cabFaturamentoParceiroVO.asInt("CODPARC")));
					inserirFiltroPorContato(sql.getSqlBuf());
					sql.appendSql(")");
					inserirFiltroEnderecoEntrega(sql.getSqlBuf());
				}
			}
		} else {
			BigDecimal nuNota = notas.iterator().next();
			sql.appendSql(" WHERE TGFITE.NUNOTA = :NUNOTA ");
			sql.setNamedParameter("NUNOTA", nuNota);
		}

		sql.appendSql(" AND TGFITE.CODPROD = :CODPROD ");
		if (!cfg.isFaturarTransbordo()) {
			sql.appendSql(" AND TGFITE.CODLOCALORIG = :CODLOCAL ");
			sql.appendSql(" AND TGFITE.CONTROLE = :CONTROLE ");
		}

		// This is a substring test on "P-O", so it matches "P" and "O" but also "-" or "P-". A
		// null TIPMOV throws NullPointerException here.
		boolean ehPedido = "P-O".indexOf(cfg.getTipMov()) > -1;
		if (ehPedido) {
			if (paramTemExtensaoGarantia) {
				sql.appendSql(" AND NOT EXISTS( SELECT 1 FROM TGFGAR WHERE CODGAR = TGFITE.CODPROD )");
			}
			if (!producaoOtica) {
				sql.appendSql(" AND TGFITE.PENDENTE = 'S' ");
			}
			if (paramInibeValidacaoMP) {
				sql.appendSql(" AND TGFITE.USOPROD <> 'D' ");
			}
		} else if ("V".equals(cfg.getTipMov())) {// Inibe os itens com valores zerados, quando apenas gerarem var!
			sql.appendSql(" AND (TGFITE.USOPROD <> 'D' OR TGFITE.QTDNEG <> 0) ");
		}

		if (!faturaPeloEstWMS && !producaoOtica && !faturarPelaConferencia) {
			// Keeps only items with quantity still to invoice. For example, 10 negotiated, 4
			// delivered and 3 conferred leaves 3, so the item is kept; with 7 delivered it leaves
			// 0 and is dropped. ABS lets items with negative quantities count the same way.
			sql.appendSql(" AND (ABS(TGFITE.QTDNEG) - ABS(TGFITE.QTDENTREGUE) - TGFITE.QTDCONFERIDA) > 0 ");
		}

		if (StringUtils.getEmptyAsNull(usoProd) != null) {
			sql.appendSql(" AND (").appendSql(usoProd).appendSql(")");
		}

		if (!cfg.isFaturarMarcadoSolCompra()) {
			sql.appendSql(" AND (TGFITE.SOLCOMPRA IS NULL OR TGFITE.SOLCOMPRA = 'N') ");
		}

		// se houver itens especificos para faturar
		if (cfg.getItensQtdFaturar() != null) {
			sql.appendSql(" AND (");
			Iterator<BigDecimal> iteNota = notas.iterator();
			while (iteNota.hasNext()) {
				BigDecimal nuNota = iteNota.next();

				@SuppressWarnings("unchecked")
				Map<BigDecimal, BigDecimal> itens = (Map) cfg.getItensQtdFaturar().get(nuNota);
				sql.appendSql(" (NUNOTA = ").appendSql(nuNota.toString()).appendSql(" AND SEQUENCIA IN( ");

				Iterator<Map.Entry<BigDecimal, BigDecimal>> ite = itens.entrySet().iterator();
				while (ite.hasNext()) {
					Map.Entry<BigDecimal, BigDecimal> entry = ite.next();
					BigDecimal sequencia = entry.getKey();

					sql.appendSql(sequencia.toString());

					if (ite.hasNext()) {
						sql.appendSql(" , ");
					}
				}
				sql.appendSql(" ))");
				if (iteNota.hasNext()) {
					sql.appendSql(" OR ");
				}
			}
			sql.appendSql(" )");
		}

		if (cfg.isFaturarTransbordo()) {
			sql.appendSql(" AND TGFPRO.CODPROD = TGFITE.CODPROD ");
			sql.appendSql(" AND NOT EXISTS( ");
			sql.appendSql(" SELECT 1 FROM TGFVAR, TGFCAB ");
			sql.appendSql(" WHERE TGFVAR.NUNOTAORIG = TGFITE.NUNOTA ");
			sql.appendSql(" AND TGFVAR.SEQUENCIAORIG = TGFITE.SEQUENCIA ");
			sql.appendSql(" AND TGFCAB.NUNOTA = TGFVAR.NUNOTA ");
			sql.appendSql(" AND TGFCAB.CODTIPOPER = :CODTIPOPER ");
			sql.appendSql(" AND TGFCAB.ORDEMCARGA = :ORDEMCARGA) ");

			sql.appendSql(" GROUP BY TGFPRO.CODVOL ");

			sql.setNamedParameter("CODTIPOPER", topFaturaVO.asBigDecimal("CODTIPOPER"));
			sql.setNamedParameter("ORDEMCARGA", cfg.getOrdemCarga());
		}

		// Agrupa e ordena por data de negociacao e nota
		if ("1".equals(cfg.getTipMov())) {
			sql.appendSql(" AND TGFCAB.NUNOTA = TGFITE.NUNOTA ");
			sql.appendSql(" GROUP BY TGFCAB.DTNEG, TGFCAB.NUNOTA ");
			sql.appendSql(" ORDER BY TGFCAB.DTNEG, TGFCAB.NUNOTA ");
		}

		// Filtra pelo valor unitario
		if ("2".equals(cfg.getTipMov())) {
			sql.appendSql(" AND TGFITE.VLRUNIT = :VLRUNIT ");
		}

		sql.setNamedParameter("SEQUENCIA", null);

		return sql;
	}
	
	private boolean isFaturamentoPorEnderecoEntrega() throws Exception {
		// This applies only when the parameter is on and the origin header is an order with TIPMOV
		// 'P'. A null cabOrigemVO gives false.
		if (paramFaturamentoPorEnderecoEntrega && (cabOrigemVO != null) && "P".equals(cabOrigemVO.asString("TIPMOV"))) {
			return true;
		} 

		return false;
	}
	
	private boolean isFaturamentoPorContato() throws Exception {
		if (paramFaturamentoPorContato && (cabOrigemVO != null) && "P".equals(cabOrigemVO.asString("TIPMOV"))) {
			return true;
		} 

		return false;
	}
	
	private void carregarDadosFaturamentoEnderecoEntrega() throws Exception{
    	if (isFaturamentoPorEnderecoEntrega()) {    		
    		try {
    			parceiroFaturamentoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", 
    					new Object[] { cabFaturamentoParceiroVO.asBigDecimal("CODPARC") });
    			// The contact is loaded only when the partner delivers to the contact address and
    			// the header has a nonzero CODCONTATO.
    			if (parceiroFaturamentoVO.asBoolean("ENTREGAENDCONTATO") && 
    					(cabFaturamentoParceiroVO.asBigDecimalOrZero("CODCONTATO").intValue() != 0)) {
    				contatoFaturamentoParceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Contato", 
    						new Object[] { cabFaturamentoParceiroVO.asBigDecimal("CODPARC"), 
			        				cabFaturamentoParceiroVO.asBigDecimal("CODCONTATO") });
    			}    			
    		} catch (Exception ex) {
    			// Any failure in this block, including the partner lookup, is reported as a
    			// missing contact for the header's NUNOTA.
    			throw new Exception("Ocorreu um erro no agrupamento por endere\u00e7o de entrega. Erro: " +
    					"N\u00e3o foi poss\u00edvel encontrar o contato do pedido de Nro. \u00fanico " + 
    					cabFaturamentoParceiroVO.asBigDecimal("NUNOTA") + ".");
    		}
    	}
	}
	
	private void inserirFrom(NativeSql query) throws Exception {
    	if (isFaturamentoPorEnderecoEntrega()) {
        	StringBuffer sbFrom = new StringBuffer();
			sbFrom.append(" INNER JOIN TGFPAR PAR ON(PAR.CODPARC = CAB.CODPARC) ");
			sbFrom.append(" LEFT JOIN TGFCTT CTT ON(CTT.CODPARC = PAR.CODPARC AND CTT.CODCONTATO = CAB.CODCONTATO) ");			
			// The query must carry this placeholder. The PAR and CTT aliases it adds are what the
			// CASE built in inserirGroupBy reads, so both methods must run on the same query.
			StringUtils.replaceString("/* ${FROM_ENDERECO_ENTREGA} */", sbFrom.toString(), query.getSqlBuf(), false);
    	} else {
    		StringUtils.replaceString("/* ${FROM_ENDERECO_ENTREGA} */", "", query.getSqlBuf(), false);
    	}
    }
	
	private void inserirGroupBy(NativeSql query) throws Exception {
		if (isFaturamentoPorEnderecoEntrega()) {
			StringBuffer sbGroupBy = new StringBuffer();
			
    		if (dwfEntityFacade.getJdbcWrapper().getDialect() == 0) {
    			// The address key comes from the contact when the partner's ENTREGAENDCONTATO is
    			// 'S', and from the partner otherwise. It starts with a comma, so the query must
    			// already end in a GROUP BY list.
    			sbGroupBy.append(", CASE");
    			sbGroupBy.append("    WHEN nullValue(PAR.ENTREGAENDCONTATO,'N') = 'S' THEN nullValue(CTT.CODEND,0) || nullValue(CTT.CODBAI,0) || nullValue(CTT.NUMEND,'0')");
        		sbGroupBy.append("    ELSE nullValue(PAR.CODEND,0) || nullValue(PAR.CODBAI,0) || nullValue(PAR.NUMEND,'0')");
        		sbGroupBy.append("  END");
    		} else {
    			sbGroupBy.append(", CASE");
    			sbGroupBy.append("    WHEN nullValue(PAR.ENTREGAENDCONTATO,'N') = 'S' THEN nullValue(CTT.CODEND,0) + nullValue(CTT.CODBAI,0) + nullValue(CTT.NUMEND,'0')");
        		sbGroupBy.append("    ELSE nullValue(PAR.CODEND,0) + nullValue(PAR.CODBAI,0) + nullValue(PAR.NUMEND,'0')");
        		sbGroupBy.append("  END");
    		}
    		query.appendSql(sbGroupBy.toString());
    	} else if (isFaturamentoPorContato()) {
    		// Grouping by contact applies only when grouping by delivery address is off.
    		query.getSqlBuf().append(", CAB.CODCONTATO ");
    	}
	}
}
