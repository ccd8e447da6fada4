package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class CentralFaturamento {

	private Collection<String> mensagens;

	private CentralFaturamento.ConfiguracaoFaturamento cfg;
	
	private DynamicVO cabFaturamentoParceiroVO; 

	private DynamicVO cabOrigemVO;

	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

	private JdbcWrapper jdbcWrapper;

	private List<BigDecimal> paramTopsPedidoParcMatriz;

	private boolean agrupaTipNegoc;
	private boolean faturaPeloEstWMS;
	private boolean paramAceitaProdRepetido;
	private boolean paramAgruparFatCompra;
	private boolean paramAgruparProdComum;
	private boolean paramAgruparSempre;
	private boolean paramOrdenaProdDescTotal;
	private boolean paramTemExtensaoGarantia;
	private boolean producaoOtica = false;
	private int paramOrdemItens;
	private int paramTopFechaLote;
	private boolean paramInibeValidacaoMP;
	private boolean faturarPelaConferencia;

	public boolean hasMensagens() {
		return !mensagens.isEmpty();
	}

	public boolean isTopPedidoParceiroMatriz(BigDecimal codTipOper) {
		return paramTopsPedidoParcMatriz.contains(codTipOper);
	}

	public void setConfiguracaoFaturamento(ConfiguracaoFaturamento cfg) {
		this.cfg = cfg;

		validaParamFatEstPendConf();
	}

	private void validarTop(Collection<DynamicVO> notasSelecao) throws Exception {
		if (notasSelecao.size() > 1) {
			for (DynamicVO notaVO : notasSelecao) {
				DynamicVO topOrigemVO = notaVO.asDymamicVO("TipoOperacao");
				BigDecimal codTop;
				if (cfg.usaTopDestino && topOrigemVO.asInt("CODTIPOPERDESTINO") != 0)
					codTop = topOrigemVO.asBigDecimal("CODTIPOPERDESTINO");
				else if (cfg.getCodTipOper() != null)
					codTop = cfg.getCodTipOper();
				else
					throw new Exception("Erro interno: o Tipo de Operação não foi informado.");

				DynamicVO topDestinoVO = getTipoOperacao(codTop);

				if ("S".equals(topDestinoVO.asString("VALTBCOMPCR")) && "N".equals(topOrigemVO.asString("VALTBCOMPCR"))) {
					throw new Exception("Conflito de configurações:\n Para faturamento da nota "
							+ notaVO.asBigDecimal("NUNOTA") + " com a TOP " + topDestinoVO.asBigDecimal("CODTIPOPER")
							+ "-" + topDestinoVO.asString("DESCROPER")
							+ ", deve ser utilizada a marcação 'Validar Tabela de compra por CR' na TOP de origem.");
				}
			}
		} else {
			Collection<DynamicVO> topsDestinoVO = dwfEntityFacade.findByDynamicFinderAsVO(
					new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", new Object[]{cfg.getCodTipOper()}));
			if (!topsDestinoVO.isEmpty()) {
				DynamicVO topDestinoVO = topsDestinoVO.iterator().next();

				if ("S".equals(topDestinoVO.asString("VALTBCOMPCR"))) {
					for (DynamicVO notaVO : notasSelecao) {
						DynamicVO topOrigemVO = notaVO.asDymamicVO("TipoOperacao");
						if (topOrigemVO != null && "N".equals(topOrigemVO.asString("VALTBCOMPCR"))) {
							throw new Exception("Conflito de configurações:\n Para faturamento da nota "
									+ notaVO.asBigDecimal("NUNOTA") + " com a TOP "
									+ topDestinoVO.asBigDecimal("CODTIPOPER") + "-"
									+ topDestinoVO.asString("DESCROPER")
									+ ", deve ser utilizada a marcação 'Validar Tabela de compra por CR' na TOP de origem.");
						}
					}
				}
			}
		}
	}

	private NativeSql abreIte(Collection<BigDecimal> notas, String usoProd) throws Exception {
		if (notas == null || notas.size() == 0) {
			throw new IllegalArgumentException("Nenhuma nota informada para faturamento.");
		}
		if (cfg.isFaturarPorParceiro() && cabFaturamentoParceiroVO == null) {
			throw new IllegalStateException(
					"Erro interno: o faturamento por parceiro foi ativado mas nenhum cabeçalho de nota foi informado.");
		}

		boolean unica = !cfg.isFaturarPorParceiro() || ((notas.size() == 1) && (cfg.getNuConferencia() == null));

		if (cfg.isFaturarTransbordo()) {
			// precisa somar os itens mesmo que seja uma única nota
			unica = false;
		}

		StringBuffer queSomaIte = new StringBuffer();
		Map<String, Object> paramsByName = new HashMap<String, Object>();

		if (!unica) {
			queSomaIte.append("SELECT ");
			queSomaIte.append("  CASE WHEN TGFITE.USOPROD = 'D' THEN ( SELECT ");
			if(dwfEntityFacade.getJdbcWrapper().getDialect() == 0)
				queSomaIte.append(" TO_CHAR(PAI.CODPROD) || '-' || TO_CHAR(PAI.CODLOCALORIG) || '-' || PAI.CONTROLE");
			else
				queSomaIte.append(" CAST(PAI.CODPROD AS VARCHAR) + '-' + CAST(PAI.CODLOCALORIG AS VARCHAR) + '-' + PAI.CONTROLE ");
			queSomaIte.append(" FROM TGFVAR VAR ");
			queSomaIte.append(", TGFITE PAI ");
			queSomaIte.append("WHERE VAR.NUNOTA = TGFITE.NUNOTA ");
			queSomaIte.append("AND VAR.SEQUENCIA = TGFITE.SEQUENCIA ");
			queSomaIte.append("AND VAR.NUNOTAORIG = TGFITE.NUNOTA ");
			queSomaIte.append("AND PAI.NUNOTA = VAR.NUNOTAORIG ");
			queSomaIte.append("AND PAI.SEQUENCIA = VAR.SEQUENCIAORIG ) ");
			queSomaIte.append(" ELSE  ");
			if(dwfEntityFacade.getJdbcWrapper().getDialect() == 0)
				queSomaIte.append(" TO_CHAR(TGFITE.CODPROD) ");
			else
				queSomaIte.append(" CAST(TGFITE.CODPROD AS VARCHAR) ");
			queSomaIte.append(" END AS PRODUTO_PAI ");


			queSomaIte.append(" , TGFITE.* ");

			if (cfg.getNuConferencia() != null) {
				queSomaIte.append(",(SELECT SUM(TGFCOI.QTD) FROM TGFCOI");
				queSomaIte.append(" WHERE TGFCOI.NUCONF = :TGFCOI_NUCONF");
				queSomaIte.append(" AND TGFCOI.NUNOTAORIG = TGFITE.NUNOTA");
				queSomaIte.append(" AND TGFCOI.SEQUENCIAORIG = TGFITE.SEQUENCIA) AS QTDTGFCOI");
				queSomaIte.append(" FROM TGFITE WHERE ");
				paramsByName.put("TGFCOI_NUCONF", cfg.getNuConferencia());
			}
			else if ("1".equals(cfg.getTipMov())) {
				queSomaIte.append(" FROM TGFITE, TGFCAB WHERE TGFCAB.NUNOTA = TGFITE.NUNOTA AND ");
			} else if (faturaPeloEstWMS) {
				queSomaIte.append(", /*QTDWMS*/ FROM TGFITE WHERE ");
			} else if (faturarPelaConferencia) {
				queSomaIte.append(", /*QTDESTCONF*/ FROM TGFITE /*START_MAIN_WHERE*/ WHERE ");
			} else {
				queSomaIte.append(" FROM TGFITE WHERE ");
			}

			queSomaIte.append(" NUNOTA IN ( ");
			Iterator<BigDecimal> ite = notas.iterator();
			while (ite.hasNext()) {
				BigDecimal nuNotaOrigem = ite.next();
				queSomaIte.append(nuNotaOrigem);
				if (ite.hasNext()) {
					queSomaIte.append(",");
				}
			}
			queSomaIte.append(" ) ");

		} else {
			BigDecimal nuNota = notas.iterator().next();
			if ("1".equals(cfg.getTipMov())) {
				queSomaIte.append(
						"SELECT TGFITE.* FROM TGFITE, TGFCAB WHERE TGFCAB.NUNOTA = TGFITE.NUNOTA AND TGFITE.NUNOTA = :NUNOTA ");
			} else if (faturaPeloEstWMS) {
				queSomaIte.append("SELECT /*QTDWMS*/, TGFITE.* FROM TGFITE WHERE NUNOTA = :NUNOTA ");
			} else if (faturarPelaConferencia) {
				queSomaIte.append("SELECT /*QTDESTCONF*/, TGFITE.* FROM TGFITE /*START_MAIN_WHERE*/ WHERE NUNOTA = :NUNOTA ");
			} else {
				queSomaIte.append("SELECT TGFITE.* FROM TGFITE WHERE NUNOTA = :NUNOTA ");
			}
			paramsByName.put("NUNOTA", nuNota);
		}

		if ("P".equals(cfg.getTipMov()) || "O".equals(cfg.getTipMov())) {
			if (paramTemExtensaoGarantia) {
				queSomaIte.append(" AND NOT EXISTS( SELECT 1 FROM TGFGAR WHERE CODGAR = TGFITE.CODPROD ) ");
			}
			if (!producaoOtica) {
				queSomaIte.append(" AND PENDENTE = 'S' ");
			}
			if (paramInibeValidacaoMP) {
				queSomaIte.append(" AND USOPROD <> 'D' ");
			}
		} else if ("V".equals(cfg.getTipMov())) {
			queSomaIte.append(" AND (USOPROD <> 'D' OR QTDNEG <> 0) ");
		}

		if (cabOrigemVO.asInt("CODTIPOPER") == paramTopFechaLote) {
			queSomaIte.append(" AND (USOPROD <> 'M') ");
		}

		if (!faturaPeloEstWMS && !producaoOtica && !faturarPelaConferencia) {
			queSomaIte.append(" AND (ABS(QTDNEG) - ABS(QTDENTREGUE) - QTDCONFERIDA) > 0 ");
		}
		

		if (StringUtils.getEmptyAsNull(usoProd) != null) {
			queSomaIte.append(" AND (").append(usoProd).append(")");
		}

		if (!cfg.isFaturarMarcadoSolCompra()) {
			queSomaIte.append(" AND (TGFITE.SOLCOMPRA IS NULL OR TGFITE.SOLCOMPRA = 'N') ");
		}

		if (!cfg.isFaturarTransbordo() && !unica) {
			if (!agrupaTipNegoc) {
				queSomaIte.append(" AND EXISTS ( SELECT 1 FROM TGFCAB CAB WHERE CAB.NUNOTA = TGFITE.NUNOTA ");
				queSomaIte.append(" AND CAB.CODPARC = ").append(cabFaturamentoParceiroVO.asInt("CODPARC"));
				inserirFiltroPorContato(queSomaIte);
				queSomaIte.append(" AND CAB.CODTIPVENDA = ").append(cabFaturamentoParceiroVO.asInt("CODTIPVENDA"))
						.append(" )");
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
			Iterator<BigDecimal> iteNota = notas.iterator();
			while (iteNota.hasNext()) {
				BigDecimal nuNota = iteNota.next();
				Map<BigDecimal, BigDecimal> itens = cfg.getItensQtdFaturar().get(nuNota);
				queSomaIte.append(" (NUNOTA = ").append(nuNota).append(" AND SEQUENCIA IN( ");

				Iterator<Entry<BigDecimal, BigDecimal>> ite = itens.entrySet().iterator();
				while (ite.hasNext()) {
					Entry<BigDecimal, BigDecimal> entry = ite.next();
					BigDecimal sequencia = entry.getKey();
					queSomaIte.append(sequencia);
					if (ite.hasNext()) {
						queSomaIte.append(" , ");
					}
				}
				queSomaIte.append(" ))");
				if (iteNota.hasNext()) {
					queSomaIte.append(" OR ");
				}
			}
			queSomaIte.append(" )");
		}
		
		queSomaIte.append("/*END_MAIN_WHERE*/");
		queSomaIte.append("/*START_ORDER_BY*/");
		queSomaIte.append(" ORDER BY ");

		if ("1".equals(cfg.getTipMov())) {
			queSomaIte.append(" TGFCAB.DTNEG, TGFCAB.NUNOTA, ");
		}

		if (paramOrdenaProdDescTotal) {
			queSomaIte.append(" CASE WHEN (VLRTOT - VLRDESC - VLRREPRED) = 0 THEN 0 ELSE 1 END, ");
		}

		if (!(unica || paramAceitaProdRepetido) || paramAgruparFatCompra || paramAgruparSempre || paramAgruparProdComum) {
			queSomaIte.append(" CODPROD, CODLOCALORIG, CONTROLE ");
		} else if (paramOrdemItens == 0) {
			queSomaIte.append(" SEQUENCIA ");
		} else {
			queSomaIte.append(" CODPROD, CODLOCALORIG, CONTROLE ");
		}

		if (!unica) {
			queSomaIte.append(", 1");
		}
		
		queSomaIte.append("/*END_ORDER_BY*/");
		
		if (faturaPeloEstWMS) {
			StringUtils.replaceString("/*QTDWMS*/",
					"(SELECT nullValue(SUM(WITE.QTDWMS),0) FROM TGWITE WITE WHERE TGFITE.NUNOTA = WITE.NUNOTA AND TGFITE.SEQUENCIA = WITE.SEQNOTA) AS QTDSEPWMS",
					queSomaIte, true);
		} else if (faturarPelaConferencia) {
			StringBuffer qtdEstConf = new StringBuffer();
			qtdEstConf.append(" (SELECT SUM(nullValue(COI2.QTDCONFVOLPAD,0)) FROM TGFCOI2 COI2 ");
			qtdEstConf.append(" INNER JOIN TGFCON2 CON2 ON(CON2.NUCONF = COI2.NUCONF) ");
			qtdEstConf.append(" INNER JOIN TGFCAB CABCONF ON(CABCONF.NUCONFATUAL = CON2.NUCONF) ");
			qtdEstConf.append(" WHERE CABCONF.NUNOTA = TGFITE.NUNOTA AND ");
			qtdEstConf.append("  \t  COI2.CODPROD = TGFITE.CODPROD AND ");
			qtdEstConf.append(" \t  COI2.CONTROLE = TGFITE.CONTROLE AND");
			qtdEstConf.append("       NOT EXISTS (SELECT 1 FROM TGFPRO PRO WHERE PRO.CODPROD = TGFITE.CODPROD AND PRO.TIPCONTEST = 'L') AND ");
			qtdEstConf.append("       NOT EXISTS (SELECT 1 FROM TGFCCO C INNER JOIN TGFTOP T ON (C.NUCCO = T.NUCCO) WHERE T.CODTIPOPER = CABCONF.CODTIPOPER AND T.DHALTER = CABCONF.DHTIPOPER AND C.EXPLODIRLOTE = 'S'))");
			qtdEstConf.append(" * ((TGFITE.QTDNEG - TGFITE.QTDCONFERIDA - TGFITE.QTDENTREGUE) ");
			qtdEstConf.append(" / (SELECT SUM(I.QTDNEG - I.QTDCONFERIDA - I.QTDENTREGUE) FROM TGFITE I ");
			if(queSomaIte.indexOf("/*START_MAIN_WHERE*/") != -1 && queSomaIte.indexOf("/*END_MAIN_WHERE*/") != -1) {
				qtdEstConf.append(queSomaIte.substring(queSomaIte.indexOf("/*START_MAIN_WHERE*/") + 20, queSomaIte.indexOf("/*END_MAIN_WHERE*/")));
			}else {
				throw new Exception("Erro Interno: Não foi possível montar a consulta que faz o faturamento via Quantidade Conferida.");
			}
			qtdEstConf.append("  AND I.CODPROD = TGFITE.CODPROD AND I.CONTROLE = TGFITE.CONTROLE ");
			qtdEstConf.append(" )) ");
			qtdEstConf.append(" AS QTDESTCONF ");
			StringUtils.replaceString("/*QTDESTCONF*/",qtdEstConf.toString(),queSomaIte, true);
		}
		
		if(faturarPelaConferencia) {
			String orderBy = queSomaIte.substring(queSomaIte.indexOf("/*START_ORDER_BY*/") + 18, queSomaIte.indexOf("/*END_ORDER_BY*/"));
			
			queSomaIte.replace(queSomaIte.indexOf("/*START_ORDER_BY*/"), queSomaIte.indexOf("/*END_ORDER_BY*/"), "");
			
			queSomaIte.insert(0,"SELECT X.* FROM( ");
			queSomaIte.append(") X WHERE X.QTDESTCONF > 0 OR (X.QTDESTCONF IS NULL AND (X.QTDNEG - X.QTDCONFERIDA - X.QTDENTREGUE) > 0) ");
			queSomaIte.append(orderBy);
		}
		
		NativeSql sql = new NativeSql(jdbcWrapper);
		sql.setReuseStatements(true);

		sql.appendSql(queSomaIte.toString());
		for (Entry<String, Object> parameter : paramsByName.entrySet()) {
			sql.setNamedParameter(parameter.getKey(), parameter.getValue());
		}
		
		return sql;

	}

}
