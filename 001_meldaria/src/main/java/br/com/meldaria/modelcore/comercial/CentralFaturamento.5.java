package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class CentralFaturamento {

    private ConfiguracaoFaturamento cfg; //recebe a configuração
    private DynamicVO contatoFaturamentoParceiroVO; //VO do contato do pedido
    private DynamicVO parceiroFaturamentoVO; // VO do parceiro do pedido
    private DynamicVO cabFaturamentoParceiroVO; //VO do pedido
    private DynamicVO cabOrigemVO; //VO da nota pai
    private DynamicVO topFaturaVO; //VO da top da nota final
    private EntityFacade dwfEntityFacade;
    private JdbcWrapper jdbcWrapper;
    private boolean agrupaTipNegoc; //variável para ativação do agrupamento por tipo de negociação
	private boolean faturaPeloEstWMS; //variável para recuperar a quantidade separada pelo WMS
	private boolean paramTemExtensaoGarantia;
	private boolean producaoOtica;
	private boolean paramInibeValidacaoMP;
    private boolean faturarPelaConferencia;
     
    private boolean paramFaturamentoPorContato;
	private boolean paramFaturamentoPorEnderecoEntrega;
    
  /**
     * Este método é utilizado na parte de pegar os dados dos itens para serem faturados
	 * @param notas lista de notas de origem
	 * @param usoProd filtro adicional aplicado aos itens, padrão = null
	 * @throws Exception
	 */
	private NativeSql abreIteAgrupada(Collection<BigDecimal> notas, String usoProd) throws Exception {
	    // The query sums the items of the origin notes for a single product. It leaves :CODPROD
	    // unbound for the caller to set. The same is true of :CODLOCAL and :CONTROLE outside
	    // transbordo, :VLRUNIT when tipMov is "2", and :USOPROD and :PRODUTO_PAI when the
	    // multi-note filter at the IN list is built.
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
	    sql.appendSql(" , SUM(TGFITE.BASESUBSTSEMRED) as BASESUBSTSEMRED ");
	    sql.appendSql(" , SUM(TGFITE.VLRSUBST) as VLRSUBST ");
		sql.appendSql(" , SUM(TGFITE.VLRDESCBONIF) as VLRDESCBONIF ");
	    sql.appendSql(" , SUM(TGFITE.VLRREPRED) AS VLRREPRED ");
	    sql.appendSql(" , SUM(TGFITE.BASEISS) AS BASEISS ");
	    sql.appendSql(" , SUM(TGFITE.VLRISS) AS VLRISS ");
	    sql.appendSql(" , SUM(TGFITE.VLRACRESCDESC) as VLRACRESCDESC ");
	    sql.appendSql(" , SUM(TGFITE.VLRRETENCAO) AS VLRRETENCAO ");
	    sql.appendSql(" , (SUM(TGFITE.VLRTOT) /  SUM(TGFITE.QTDNEG)) AS VLRUNIT ");

	    if ("1".equals(cfg.getTipMov())) {
		    sql.appendSql(",TGFCAB.DTNEG ,TGFCAB.NUNOTA ");
	    }

	    if (cfg.isFaturarTransbordo()) {
		    sql.appendSql(" , TGFPRO.CODVOL");
	        sql.appendSql(" FROM TGFITE /*FATWMS_QTDWMS*/ /*FATESTCONF_QTDESTCONF*/, TGFPRO ");
		} else {
		    // Outside transbordo the unit is not grouped. The count of distinct units lets a
		    // result above 1 reveal mixed units among the summed items.
		    sql.appendSql(" , COUNT(DISTINCT TGFITE.CODVOL) as CODVOL ");
	        sql.appendSql(" FROM TGFITE /*FATWMS_QTDWMS*/ /*FATESTCONF_QTDESTCONF*/ ");
	    }

	    if (faturaPeloEstWMS) {
			// The markers in the FROM text must stay in sync with these replacements. Only one of
			// them is replaced, and the other remains as an inert SQL comment.
			StringUtils.replaceString("/*FATWMS_QTDWMS*/", "LEFT JOIN (SELECT NUNOTA, SEQNOTA, QTDWMS FROM TGWITE ) WITE ON(WITE.NUNOTA = TGFITE.NUNOTA AND WITE.SEQNOTA = TGFITE.SEQUENCIA)", sql.getSqlBuf());
		} else if (faturarPelaConferencia) {
			StringUtils.replaceString("/*FATESTCONF_QTDESTCONF*/", "LEFT JOIN (SELECT CABCONF.NUNOTA, COI2.CODPROD, COI2.CODVOL, COI2.CONTROLE, SUM(COI2.QTDCONFVOLPAD) AS QTDESTCONF FROM TGFCOI2 COI2 INNER JOIN TGFCON2 CON2 ON(CON2.NUCONF = COI2.NUCONF) INNER JOIN TGFCAB CABCONF ON(CABCONF.NUCONFATUAL = CON2.NUCONF) WHERE NOT EXISTS (SELECT 1 FROM TGFPRO PRO WHERE PRO.CODPROD = COI2.CODPROD AND PRO.TIPCONTEST = 'L') AND NOT EXISTS (SELECT 1 FROM TGFCCO C INNER JOIN TGFTOP T ON (C.NUCCO = T.NUCCO) WHERE T.CODTIPOPER = CABCONF.CODTIPOPER AND T.DHALTER = CABCONF.DHTIPOPER AND C.EXPLODIRLOTE = 'S') GROUP BY CABCONF.NUNOTA,COI2.CODPROD, COI2.CODVOL, COI2.CONTROLE) CONF ON (CONF.NUNOTA = TGFITE.NUNOTA AND CONF.CODPROD = TGFITE.CODPROD AND CONF.CONTROLE = TGFITE.CONTROLE)", sql.getSqlBuf());
	    }

		if ("1".equals(cfg.getTipMov())) {
			sql.appendSql(",TGFCAB ");
		}

		// Precedence makes this "not by partner, OR (one note AND no conferência)". When not
		// invoicing by partner, only the first note is queried and the rest of the collection is
		// not read. notas must not be empty here.
		boolean unica = (!cfg.isFaturarPorParceiro() || notas.size() == 1 && (cfg.getNuConferencia() == null ));

		if (cfg.isFaturarTransbordo()) {
			unica = false;
		}

		if (unica) {
			BigDecimal nuNota = notas.iterator().next();

			sql.appendSql(" WHERE TGFITE.NUNOTA = :NUNOTA ");
			sql.setNamedParameter("NUNOTA", nuNota);
		} else {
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

			// Use-and-consumption items coming from a variation are matched by the parent item's
			// product, local and control. They are joined as "CODPROD-CODLOCALORIG-CONTROLE", so
			// 10, 100 and 'A' give '10-100-A', compared with :PRODUTO_PAI.
			if (StringUtils.isEmpty(usoProd)){
				/*
				 * Itens de uso e consumo que vieram de variação são filtrados pelo produto, local e controle
				 * do item originário da variação
				 */
				buf.append("AND ((:USOPROD <> 'D' AND TGFITE.USOPROD <> 'D') OR (:USOPROD = 'D' AND TGFITE.USOPROD = 'D' AND ");

				// Dialect 0 concatenates with TO_CHAR and ||, and the other dialect uses CAST and
				// +. Both must produce the same text for :PRODUTO_PAI.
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
				buf.append(" = :PRODUTO_PAI)) ");
			}

			if (cfg.isFaturarTransbordo()) {
	            sql.appendSql(buf.toString());
	        } else if (agrupaTipNegoc == false) {
				sql.appendSql(buf.toString());
				sql.appendSql(" AND EXISTS ( SELECT 1 FROM TGFCAB CAB WHERE CAB.NUNOTA = TGFITE.NUNOTA ");
				sql.appendSql(" AND CAB.CODPARC = ").appendSql(String.valueOf(cabFaturamentoParceiroVO.asInt("CODPARC")));
				inserirFiltroPorContato(sql.getSqlBuf());
				sql.appendSql(" AND CAB.CODTIPVENDA = ").appendSql(String.valueOf(cabFaturamentoParceiroVO.asInt("CODTIPVENDA"))).appendSql(")");
				inserirFiltroEnderecoEntrega(sql.getSqlBuf());

			} else {
				sql.appendSql(buf.toString());

				// Transbordo is already handled at the first branch, so this condition always
				// holds here.
				if (!cfg.isFaturarTransbordo()) {
					sql.appendSql(" AND EXISTS ( SELECT 1 FROM TGFCAB CAB WHERE CAB.NUNOTA = TGFITE.NUNOTA");
					sql.appendSql(" AND CAB.CODPARC = ").appendSql(String.valueOf(cabFaturamentoParceiroVO.asInt("CODPARC")));
					inserirFiltroPorContato(sql.getSqlBuf());
					sql.appendSql(")");
					inserirFiltroEnderecoEntrega(sql.getSqlBuf());
				}
		    }
		}

		// condiciona pelo código do produto e pelo código do controle
		sql.appendSql(" AND TGFITE.CODPROD = :CODPROD ");

	    if (!cfg.isFaturarTransbordo()) {
		    sql.appendSql(" AND TGFITE.CODLOCALORIG = :CODLOCAL ");
		    sql.appendSql(" AND TGFITE.CONTROLE = :CONTROLE ");
	    }

	    // tipMov must not be null here, because indexOf rejects null. Both "P" and "O" count as
	    // orders.
	    boolean ehPedido = (("P-O").indexOf(cfg.getTipMov())) > -1;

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
	    } else if ("V".equals(cfg.getTipMov())) {
	    	//Nao considerar itens de uso e consumo com a quantidade igual a 0
	        sql.appendSql(" AND (TGFITE.USOPROD <> 'D' OR TGFITE.QTDNEG <> 0) ");
	    }

	    // The pending balance is required only when quantities do not come from WMS, optical
	    // production or conferência. For example QTDNEG 10, QTDENTREGUE 4 and QTDCONFERIDA 6 give
	    // 0, so the item is excluded, while QTDCONFERIDA 3 gives 3 and keeps it.
	    if (!faturaPeloEstWMS && !producaoOtica && !faturarPelaConferencia) {
			sql.appendSql(" AND (ABS(TGFITE.QTDNEG) - ABS(TGFITE.QTDENTREGUE) - TGFITE.QTDCONFERIDA) > 0 ");
	    }
	    //inclui o filtro informado
	    if (StringUtils.getEmptyAsNull(usoProd) != null) {
			// usoProd is appended as written and must be a complete SQL boolean expression.
			sql.appendSql(" AND (").appendSql(usoProd).appendSql(")");
		}
	   
	    if (cfg.isFaturarMarcadoSolCompra() == false) {
			sql.appendSql(" AND (TGFITE.SOLCOMPRA IS NULL OR TGFITE.SOLCOMPRA = 'N') ");
	    }

        // Verifica se deve faturar parcialmente os itens
    	if (cfg.getItensQtdFaturar() != null) {
    		sql.appendSql(" AND (");
        	Iterator<BigDecimal> iteNota = notas.iterator();
        	while (iteNota.hasNext()) {
            	BigDecimal nuNota = iteNota.next();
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

	    // All WHERE conditions must be appended before this GROUP BY.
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
	        // topFaturaVO must be loaded whenever transbordo is on.
	        sql.setNamedParameter("CODTIPOPER", topFaturaVO.asBigDecimal("CODTIPOPER"));
	        sql.setNamedParameter("ORDEMCARGA", cfg.getOrdemCarga());
	   }

	    if ("1".equals(cfg.getTipMov())) {
	        sql.appendSql(" AND TGFCAB.NUNOTA = TGFITE.NUNOTA ");
	        sql.appendSql(" GROUP BY TGFCAB.DTNEG, TGFCAB.NUNOTA ");
	        sql.appendSql(" ORDER BY TGFCAB.DTNEG, TGFCAB.NUNOTA ");
	    }

	    if ("2".equals(cfg.getTipMov())) {
            sql.appendSql(" AND TGFITE.VLRUNIT = :VLRUNIT ");
        }
	    //chave nula para ser preenchida com a sequência a ser faturada se for o caso
	    sql.setNamedParameter("SEQUENCIA", null);

	    return sql;
	}

	/**
	 * Verifica se o parâmetro está ativo e se o pedido correspondente está configurado para faturar por endereço de entrega
	 * @return boolean
	 */
	private boolean isFaturamentoPorEnderecoEntrega() throws Exception{
		// Both checks require a loaded origin note whose TIPMOV is "P".
		return (paramFaturamentoPorEnderecoEntrega && cabOrigemVO != null && "P".equals(cabOrigemVO.asString("TIPMOV")));
	}

	/**
	 * Verifica se o parâmetro está ativo e se o pedido correspondente está configurado para faturar por contato
	 * @return boolean
	 */
	private boolean isFaturamentoPorContato() throws Exception{
		return (paramFaturamentoPorContato && cabOrigemVO != null && "P".equals(cabOrigemVO.asString("TIPMOV")));
	}

	/**
	 * Busca o parceiro e, quando for o caso, o contato do pedido para o endereço de entrega
	 * @throws Exception Erro ao buscar a entidade de endereço de entrega
	 */
	private void carregarDadosFaturamentoEnderecoEntrega() throws Exception {
		if (isFaturamentoPorEnderecoEntrega()) {
			try {
				parceiroFaturamentoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[]{cabFaturamentoParceiroVO.asBigDecimal("CODPARC")});

				// The contact is loaded only when the partner delivers to the contact's address
				// and the order has a non-zero contact. Otherwise the filter compares the contact
				// address with 0 and '0'.
				if (parceiroFaturamentoVO.asBoolean("ENTREGAENDCONTATO")
						&& (cabFaturamentoParceiroVO.asBigDecimalOrZero("CODCONTATO").intValue() != 0)) {
					contatoFaturamentoParceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Contato", new Object[]{cabFaturamentoParceiroVO.asBigDecimal("CODPARC"), cabFaturamentoParceiroVO.asBigDecimal("CODCONTATO")});
				}
			} catch (Exception ex) {
				// A failure in either lookup is rethrown as this registered error.
				throw (Exception) SKError.registry(TSLevel.ERROR,"CORE_E04639", new Exception("Ocorreu um erro no agrupamento por endereço de entrega. Erro: Não foi possível encontrar o contato do pedido de Nro. único "+cabFaturamentoParceiroVO.asBigDecimal("NUNOTA")+"."));
			}
		}
	}

	/**
	 * Inclui a clausula FROM caso flag de agrupamento por endereço de entrega esteja marcada
	 * @param query Query a ser incluída da clausula FROM
	 * @throws Exception Erro ao inserir FROM
	 */
	private void inserirFrom(NativeSql query) throws Exception {
		if (isFaturamentoPorEnderecoEntrega()) {
			StringBuffer sbFrom = new StringBuffer();
			sbFrom.append(" INNER JOIN TGFPAR PAR ON(PAR.CODPARC = CAB.CODPARC) ");
			sbFrom.append(" LEFT JOIN TGFCTT CTT ON(CTT.CODPARC = PAR.CODPARC AND CTT.CODCONTATO = CAB.CODCONTATO) ");
			// The marker is replaced in both branches, so the final text never depends on it.
			StringUtils.replaceString("/* ${FROM_ENDERECO_ENTREGA} */",sbFrom.toString(), query.getSqlBuf(), false);
		} else {
			StringUtils.replaceString("/* ${FROM_ENDERECO_ENTREGA} */","", query.getSqlBuf(), false);
		}
	}

	/**
	 * Inclui o tipo de agrupamento de faturamento no Group By, quando necessário
	 * @param query Query a ser incluída na clausula Group by
	 * @throws Exception Erro ao inserir Group By
	 */
	private void inserirGroupBy(NativeSql query) throws Exception{
		if (isFaturamentoPorEnderecoEntrega()) {
			StringBuffer sbGroupBy = new StringBuffer();

			// The address key is CODEND, CODBAI and NUMEND concatenated, so 12, 3 and '45' give
			// '12345'. Dialect 0 uses ||, and the other dialect uses +.
			if(dwfEntityFacade.getJdbcWrapper().getDialect() == 0) {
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
			// Grouping by contact applies only when delivery address grouping is off.
			query.getSqlBuf().append(", CAB.CODCONTATO ");
		}
	}

	/**
	 * Inclui clausula WHERE com o trecho de endereço de entrega a ser utilizado.
	 * @param sb Query a ser incluída da clausula WHERE
	 * @throws Exception Erro ao inserir WHERE
	 */
	private void inserirFiltroEnderecoEntrega(StringBuffer sb) throws Exception{
		if (isFaturamentoPorEnderecoEntrega()) {
			// The defaults 0 and '0' mirror the nullValue defaults in the SQL, so a missing value
			// matches a null column.
			BigDecimal codEnd = contatoFaturamentoParceiroVO != null ? contatoFaturamentoParceiroVO.asBigDecimalOrZero("CODEND") : BigDecimal.ZERO;
			BigDecimal codBai = contatoFaturamentoParceiroVO != null ? contatoFaturamentoParceiroVO.asBigDecimalOrZero("CODBAI") : BigDecimal.ZERO;
			String numEnd = contatoFaturamentoParceiroVO != null && contatoFaturamentoParceiroVO.asString("NUMEND") != null ? contatoFaturamentoParceiroVO.asString("NUMEND") : "0";

			StringBuffer sbWhere = new StringBuffer();
			sbWhere.append(" AND EXISTS (");
			sbWhere.append("    SELECT 1");
			sbWhere.append("    FROM TGFCAB CAB");
			sbWhere.append("      INNER JOIN TGFPAR PAR ON(PAR.CODPARC = CAB.CODPARC)");
			sbWhere.append("      LEFT JOIN TGFCTT CTT ON(CTT.CODPARC = PAR.CODPARC AND CTT.CODCONTATO = CAB.CODCONTATO)");
			sbWhere.append("    WHERE");
			sbWhere.append("      CAB.NUNOTA = TGFITE.NUNOTA");
			sbWhere.append("      AND CAB.CODPARC = ").append(String.valueOf(cabFaturamentoParceiroVO.asInt("CODPARC")));
			sbWhere.append(" \t  AND ((nullValue(PAR.ENTREGAENDCONTATO,'N') = 'N'");
			// parceiroFaturamentoVO must already be loaded by
			// carregarDadosFaturamentoEnderecoEntrega.
			sbWhere.append(" \t        AND nullValue(PAR.CODEND,0) = ").append(parceiroFaturamentoVO.asBigDecimalOrZero("CODEND"));
			sbWhere.append("            AND nullValue(PAR.CODBAI,0) = ").append(parceiroFaturamentoVO.asBigDecimalOrZero("CODBAI"));
			// NUMEND is text inside quotes, so quotes are doubled and O'Neil becomes 'O''Neil'.
			sbWhere.append("            AND nullValue(PAR.NUMEND,'0') = '").append(escaparLiteral(parceiroFaturamentoVO.asString("NUMEND") != null ? parceiroFaturamentoVO.asString("NUMEND") : "0")).append("'");
			sbWhere.append("           )");
			sbWhere.append("\t\t  OR (nullValue(PAR.ENTREGAENDCONTATO,'N') = 'S'");
			sbWhere.append("            AND nullValue(CTT.CODEND,0) = ").append(codEnd);
			sbWhere.append("\t\t\tAND nullValue(CTT.CODBAI,0) = ").append(codBai);
			sbWhere.append("\t\t\tAND nullValue(CTT.NUMEND,'0') = '").append(escaparLiteral(numEnd)).append("'");
			sbWhere.append("\t\t  ))) ");

			sb.append(sbWhere.toString());
		}
	}

	/**
	 * Duplica as aspas simples para uso do valor dentro de um literal SQL
	 * @param valor texto a ser incluído entre aspas simples
	 * @return texto com as aspas simples duplicadas
	 */
	private static String escaparLiteral(String valor) {
		// null stays null.
		return valor == null ? null : valor.replace("'", "''");
	}

	private void inserirFiltroPorContato(StringBuffer sb) throws Exception {
		// A zero or absent CODCONTATO means the order has no contact, and no filter is added.
		if (cfg.isFaturarPorParceiro()
				&& paramFaturamentoPorContato
				&& (cabFaturamentoParceiroVO.asBigDecimalOrZero("CODCONTATO").intValue() != 0)
				&& cabOrigemVO != null
				&& "P".equals(cabOrigemVO.asString("TIPMOV"))) {

			sb.append(" AND CAB.CODCONTATO = ").append(String.valueOf(cabFaturamentoParceiroVO.asBigDecimal("CODCONTATO"))).append(" ");
		}
	}

    private void ajustarSegundaFase(DynamicVO cabVO) {
        // Always throws the registered CORE_E04640 error.
        throw (IllegalStateException) SKError.registry(TSLevel.ERROR,"CORE_E04640", new IllegalStateException("Erro SNK9898: Favor entrar em contato com nosso suporte"));
    }

}
