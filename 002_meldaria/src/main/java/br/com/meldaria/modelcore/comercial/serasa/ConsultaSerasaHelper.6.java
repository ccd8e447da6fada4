package br.com.meldaria.modelcore.comercial.serasa;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.comercial.serasa.dto.Column;
import br.com.meldaria.modelcore.comercial.serasa.dto.Custom;
import br.com.meldaria.modelcore.comercial.serasa.dto.DataResult;
import br.com.meldaria.modelcore.comercial.serasa.dto.FieldCustom;
import br.com.meldaria.modelcore.comercial.serasa.dto.Grid;
import br.com.meldaria.modelcore.comercial.serasa.dto.MultiLayout;
import br.com.meldaria.modelcore.comercial.serasa.dto.RangeInadimplencia;
import br.com.meldaria.modelcore.comercial.serasa.resources.LoadSql;
import br.com.meldaria.modelcore.comercial.serasa.util.SerasaUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ConsultaSerasaHelper {
	
	/**
	 * Static, so one value is shared by every instance. It is passed to the compromisso,
	 * referencias and historico steps.
	 */
	private static String tipoRelato = "";
	
	/**
	 * Builds the "Renda Estimada" block from the BPRD feature rows of the consultation and appends
	 * it to dataResult.
	 */
	private DataResult montaRendaEstimada(BigDecimal nuConsulta, DataResult dataResult, JdbcWrapper jdbc) throws Exception {
		NativeSql queTSERBSS = null;
		ResultSet rsTserF900 = null;
		String title = "Renda Estimada";
		
		try {
			
			queTSERBSS = new NativeSql(jdbc);
			queTSERBSS.loadSql(LoadSql.class, "queTSERF900.sql");
			queTSERBSS.setNamedParameter("NUCONSULTA", nuConsulta);
			queTSERBSS.setNamedParameter("CODFEAT", "BPRD");
			
			queTSERBSS.setReuseStatements(true);
			
			rsTserF900 = queTSERBSS.executeQuery();
			
			// Only the first BPRD row is used. With no row, nothing is added.
			if (rsTserF900.next()) {
				
				String[] campos = null;
				String subTipo = rsTserF900.getString("SUBTIPO");
				// Subtype "0" shows only the returned message. For any other subtype, a null or
				// zero FATOR adds no block at all.
				if ("0".equals(subTipo)) {
					MultiLayout quadro = new MultiLayout();
					quadro.title = "Renda Estimada";
					createGridHeader(quadro, rsTserF900.getString("MENSAGEM"));

					dataResult.data.add(quadro);
				} else {
					
					if (!BigDecimalUtil.isNullOrZero(rsTserF900.getBigDecimal("FATOR"))) {
						Custom bloco = new Custom("Renda Estimada", "rendaestimada", campos, "DetalhesF900", rsTserF900);
						
						BigDecimal fator = rsTserF900.getBigDecimal("FATOR");
						
						//valor minimo e valor maximo da faixa de renda estimada
						BigDecimal vlrMin = BigDecimal.ZERO;
						BigDecimal vlrMax = BigDecimal.ZERO;
						
						// Picks the 1000-wide band that contains fator, with both ends inclusive.
						// For example, fator 2500 gives 2001 and 3000, and fator 12000 gives
						// 10001.
						if (fator.compareTo(BigDecimal.ZERO) >= 0 && fator.compareTo(BigDecimal.valueOf(1000L)) <= 0) {
							vlrMin = BigDecimal.ZERO;
							vlrMax = BigDecimal.valueOf(1000L);
						} else if (fator.compareTo(BigDecimal.valueOf(1001L)) >= 0 && fator.compareTo(BigDecimal.valueOf(2000L)) <= 0) {
				        	vlrMin = BigDecimal.valueOf(1001L);
							vlrMax = BigDecimal.valueOf(2000L);
				        } else if (fator.compareTo(BigDecimal.valueOf(2001L)) >= 0 && fator.compareTo(BigDecimal.valueOf(3000L)) <= 0) {
				        	vlrMin = BigDecimal.valueOf(2001L);
							vlrMax = BigDecimal.valueOf(3000L);
				        } else if (fator.compareTo(BigDecimal.valueOf(3001L)) >= 0 && fator.compareTo(BigDecimal.valueOf(4000L)) <= 0) {
				        	vlrMin = BigDecimal.valueOf(3001L);
							vlrMax = BigDecimal.valueOf(4000L);
				        } else if (fator.compareTo(BigDecimal.valueOf(4001L)) >= 0 && fator.compareTo(BigDecimal.valueOf(5000L)) <= 0) {
				        	vlrMin = BigDecimal.valueOf(4001L);
							vlrMax = BigDecimal.valueOf(5000L);
				        } else if (fator.compareTo(BigDecimal.valueOf(5001L)) >= 0 && fator.compareTo(BigDecimal.valueOf(6000L)) <= 0) {
				        	vlrMin = BigDecimal.valueOf(5001L);
							vlrMax = BigDecimal.valueOf(6000L);
				        } else if (fator.compareTo(BigDecimal.valueOf(6001L)) >= 0 && fator.compareTo(BigDecimal.valueOf(7000L)) <= 0) {
				        	vlrMin = BigDecimal.valueOf(6001L);
							vlrMax = BigDecimal.valueOf(7000L);
				        } else if (fator.compareTo(BigDecimal.valueOf(7001L)) >= 0 && fator.compareTo(BigDecimal.valueOf(8000L)) <= 0) {
				        	vlrMin = BigDecimal.valueOf(7001L);
							vlrMax = BigDecimal.valueOf(8000L);
				        } else if (fator.compareTo(BigDecimal.valueOf(8001L)) >= 0 && fator.compareTo(BigDecimal.valueOf(9000L)) <= 0) {
				        	vlrMin = BigDecimal.valueOf(8001L);
							vlrMax = BigDecimal.valueOf(9000L);
				        } else if (fator.compareTo(BigDecimal.valueOf(9001L)) >= 0 && fator.compareTo(BigDecimal.valueOf(10000L)) <= 0) {
				        	vlrMin = BigDecimal.valueOf(9001L);
							vlrMax = BigDecimal.valueOf(10000L);
				        } else if (fator.compareTo(BigDecimal.valueOf(10001L)) >= 0) {
				        	vlrMin = BigDecimal.valueOf(10001L);
							vlrMax = BigDecimal.valueOf(99999L);
				        }
						
						String textoMeio = "entre R$";
						textoMeio += SerasaUtils.formatField(vlrMin, 2, "", 2, true);
						textoMeio += " e R$";
						textoMeio += SerasaUtils.formatField(vlrMax, 2, "", 2, true);
						
						// At 10001 or above this replaces the whole middle text, so the 99999
						// upper value is never shown.
						if (fator.compareTo(BigDecimal.valueOf(10001L)) >= 0) {
							textoMeio = "acima de R$";
							textoMeio += SerasaUtils.formatField(vlrMin, 2, "", 2, true);
				        }
						
						String texto = "O consumidor possui uma renda mensal estimada ";
						
						texto += textoMeio;
						texto += ". Esta estimativa é baseada nas melhores práticas e modelos estatísticos, mas pode não refletir a renda real da pessoa consultada.";
						
						bloco.addCustomField("FATOR", rsTserF900, "FATOR", 0);
						// VALOR shows the raw factor itself, not the band chosen above.
						bloco.addCustomField("VALOR", new FieldCustom(""), "R$".concat(SerasaUtils.formatField(fator, 2, "", 2, true)));
						bloco.addCustomField("TEXTO", new FieldCustom(""), texto);
						dataResult.data.add(bloco);
					}
				}
			}
		} catch (Exception e) {
			// Any failure, including while reading the result set, is registered under CORE_E07397
			// and rethrown.
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07397",
					new Exception("Erro ao montar bloco de \"Renda Estimada\"!", e));
		} finally {
			// Runs on every path, so the statement and cursor are released even when building the
			// block fails.
			NativeSql.releaseResources(queTSERBSS);
			
			JdbcUtils.closeResultSet(rsTserF900);
		}
		
		return dataResult;
	}
	
	/**
	 * Builds the "Recomenda Crédito" block from all BPDC feature rows. The header holds the
	 * message, and a grid lists each item with its approval.
	 */
	private DataResult montaRecomendaCredito(BigDecimal nuConsulta, DataResult dataResult, JdbcWrapper jdbc) throws Exception {
		NativeSql queTSERBSS = null;
		ResultSet rsTserF900 = null;
		String title = "Recomenda Crédito";
		
		try {
			
			queTSERBSS = new NativeSql(jdbc);
			queTSERBSS.loadSql(LoadSql.class, "queTSERF900.sql");
			queTSERBSS.setNamedParameter("NUCONSULTA", nuConsulta);
			queTSERBSS.setNamedParameter("CODFEAT", "BPDC");
			
			queTSERBSS.setReuseStatements(true);
			
			rsTserF900 = queTSERBSS.executeQuery();
			
			// An inner class, so it can only be created from an instance of the helper.
			DetalhesRecomendacao detalhesRecomendacao = new DetalhesRecomendacao();
			
			while (rsTserF900.next()) {
				
				String subTipo = rsTserF900.getString("SUBTIPO");
				// Only subtype "003" rows become items. Every other row overwrites the message, so
				// the last such row wins. If there is none, the header keeps the empty default.
				if ("003".equals(subTipo)) {
					detalhesRecomendacao.itensRecomendacao.add(new ItemRecomendacao(rsTserF900.getString("APROVADO"), rsTserF900.getString("MENSAGEM")));
				} else {
					detalhesRecomendacao.setMensagem(rsTserF900.getString("MENSAGEM"));
				}
			}
			
			// The block is added even when the query returns no rows.
			MultiLayout quadro = new MultiLayout();
			quadro.title = "Recomenda Crédito";
			createGridHeader(quadro, detalhesRecomendacao.getMensagem());
			
			Grid grid = new Grid();
			grid.title = "Detalhes da Recomendação";
			grid.columns.add(new ArrayList<Column>());
			// Row 0 is an empty list, so item rows start at index 1.
			grid.rows.add(new ArrayList<String>());
			grid.columns.get(0).add(new Column("MENSAGEM", "Detalhes da Recomendação", 2, true));
			grid.columns.get(0).add(new Column("", "", 0, false, true));
			for (ItemRecomendacao itemRecomendacao : detalhesRecomendacao.getItensRecomendacao()) {
				ArrayList<String> celulas = new ArrayList<String>();
				celulas.add(itemRecomendacao.isAprovado());
				celulas.add(itemRecomendacao.getDescricao());
				
				grid.rows.add(celulas);
			}
			
			quadro.blocks.add(grid);
			
			dataResult.data.add(quadro);
		} catch (Exception e) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07398",
					new Exception("Erro ao montar bloco de \"Recomenda Crédito\"!", e));
		} finally {
			NativeSql.releaseResources(queTSERBSS);
			
			JdbcUtils.closeResultSet(rsTserF900);
		}
		
		return dataResult;
	}
	
	public class DetalhesRecomendacao {
		
		private String mensagem = "";
		private List<ItemRecomendacao> itensRecomendacao = new ArrayList<>();
		
		public String getMensagem() {
			return mensagem;
		}
		
		public void setMensagem(String mensagem) {
			this.mensagem = mensagem;
		}
		
		public List<ItemRecomendacao> getItensRecomendacao() {
			return itensRecomendacao;
		}
		
		public void setItensRecomendacao(List<ItemRecomendacao> itensRecomendacao) {
			this.itensRecomendacao = itensRecomendacao;
		}
	}
	
	public class ItemRecomendacao {
		
		private boolean aprovado;
		private String descricao;
		
		public ItemRecomendacao(String aprovado, String mensagem) {
			// Only an exact "S" counts as approved. Null, lowercase or any other value is treated
			// as not approved.
			this.aprovado = "S".equals(aprovado);
			this.descricao = mensagem;
		}
		
		public String getDescricao() {
			return descricao;
		}
		
		public void setDescricao(String descricao) {
			this.descricao = descricao;
		}
		
		public void setAprovado(boolean aprovado) {
			this.aprovado = aprovado;
		}
		
		/**
		 * Returns the display text "Sim" or "Não", not a boolean.
		 */
		public String isAprovado() {
			return aprovado ? "Sim" : "Não";
		}
	}
	
	/**
	 * A one-column grid under "TEXTO" holding msg as its single row.
	 */
	private Grid buildCustomGridSingleRow(String msg) {
		Grid grid = new Grid();	
		grid.columns.add(new ArrayList<Column>());
		grid.columns.get(0).add(new Column("TEXTO"));
		grid.rows.add(new ArrayList<String>());
		grid.rows.get(0).add(msg);
		return grid;
	}
	
	/**
	 * Builds the "Serasa Score" block from the first bureau row. It shows either the returned
	 * message or the factor with its range and chance.
	 */
	private DataResult montaSerasaScore(BigDecimal nuConsulta, DataResult dataResult, JdbcWrapper jdbc) throws Exception {
		NativeSql queTSERSCRS = null;
		ResultSet rs = null;
		String title = "Serasa Score";
		MultiLayout quadro = new MultiLayout();
		
		try {
			
			queTSERSCRS = new NativeSql(jdbc);
			queTSERSCRS.loadSql(LoadSql.class, "queTSERBUR.sql");
			queTSERSCRS.setNamedParameter("NUCONSULTA", nuConsulta);
			
			queTSERSCRS.setReuseStatements(true);
			
			rs = queTSERSCRS.executeQuery();
			
			if (rs.next()) {
				
				// Return code "999999" shows only the message frase. Score types BPHP and BPHM
				// also extend the title.
				if ("999999".equals(rs.getString("CODIGODERETORNO"))) {
					if ("BPHP".equals(rs.getString("TIPOSCORE")) || "BPHM".equals(rs.getString("TIPOSCORE"))) {
						title = title.concat(" com posivito");
					} 
					quadro.title = title;
					createGridHeader(quadro, rs.getString("RCSMSGFRASE"));
				
					dataResult.data.add(quadro);
				} else {
		   			// Failures in this block, including a null RCSFATOR or an unparsable TAXA,
		   			// print the stack trace and add no score block. They never reach the outer
		   			// handler or CORE_E07399.
		   			try {
		   				BigDecimal fator = rs.getBigDecimal("RCSFATOR");
		   				// A negative factor adds no block.
		   				if (fator.compareTo(BigDecimal.ZERO) >= 0) {
		   					
		   					String taxa = inverteValorTaxa(rs.getString("TAXA"));
		   					
		   					Custom bloco = new Custom(title, "serasascore", new String[] {"RCSFATOR"}, "Bureau", rs);
							RangeInadimplencia faixaScore = RangeInadimplencia.getInadimplencia(fator);
							
							// With no range for this factor, the block is still added, but without
							// RANGEMIN, RANGEMAX and CHANCE.
							if (faixaScore != null) {
								bloco.addCustomField("RANGEMIN", new FieldCustom("RANGEMIN"), Integer.valueOf(faixaScore.getRangeMin()).toString());
								bloco.addCustomField("RANGEMAX", new FieldCustom("RANGEMAX"), Integer.valueOf(faixaScore.getRangeMax()).toString());
								// A non-empty TAXA takes precedence over the chance stored in the
								// range.
								bloco.addCustomField("CHANCE", new FieldCustom("CHANCE"), (StringUtils.isNotEmpty(taxa) ? taxa.concat(" %") : faixaScore.getChance().concat(" %")));
							}
							dataResult.data.add(bloco);
		   				}	
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			// The title may already carry the suffix added above.
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07399",
					new Exception("Erro ao montar bloco de \"" + title + "\"!", e));
		} finally {
			NativeSql.releaseResources(queTSERSCRS);
			
			JdbcUtils.closeResultSet(rs);
		}
		
		return dataResult;
	}
	
	/**
	 * Strips every character that is not a letter or digit before parsing, so "12,34" becomes
	 * 1234, then 12.34 after the division, and the result is 100 - 12.34 = 87.66. This treats the
	 * last two digits as decimals, so "12.3" gives 1.23 and 98.77. Any letter left in the text, or
	 * a null value, makes this throw.
	 */
	private String inverteValorTaxa(String string) throws Exception {
		
		BigDecimal taxa = new BigDecimal(string.replaceAll("[^a-zA-Z0-9]", ""));
		taxa = taxa.divide(BigDecimal.valueOf(100L), BigDecimalUtil.MATH_CTX);
		
		BigDecimal vlrInvertido = taxa.multiply(BigDecimal.valueOf(-1L)).add(BigDecimal.valueOf(100L));
		
		return SerasaUtils.formatField(vlrInvertido, 2, "", 2, true);
	}

	/**
	 * Builds the full relato result for one consultation. When queTSERRLT returns a row, the extra
	 * steps read columns from that row. Without a row, the same sequence runs minus every step
	 * that takes rsTSERRLT. Keep the two lists in step when adding blocks.
	 */
	public void montaRetornoRelato(BigDecimal nuConsulta, EntityFacade dwfEntityFacade, JdbcWrapper jdbc, DataResult dataResult) throws Exception, SQLException {
		
		NativeSql queTSERRLT = new NativeSql(jdbc);
		queTSERRLT.loadSql(LoadSql.class, "queTSERRLT.sql");
		
		queTSERRLT.setNamedParameter("NUCONSULTA", nuConsulta);
		queTSERRLT.setReuseStatements(true);
		
		
		ResultSet rsTSERRLT = queTSERRLT.executeQuery();
		
		// The same two field names are passed to the faturamento and limite steps.
		String[] campos = new String[] { "LIMCREDDHCALCULO", "LIMCREDOBS" };
		if (rsTSERRLT.next()) {
			// Only the first row of rsTSERRLT is read. The cursor stays on it for all the steps
			// below.
			dataResult = montarGrafias(jdbc, nuConsulta, dataResult);
			dataResult = montarRiscoCreditoSetor(rsTSERRLT, dataResult);
			dataResult = montarScoreSocietario(jdbc, nuConsulta, dataResult);
			dataResult = montarFaturamentoPresumido(campos, rsTSERRLT, dataResult);
			dataResult = montarLimiteCredito(campos, rsTSERRLT, dataResult);
			dataResult = montarAlertaNegociosPj(rsTSERRLT, dataResult);
			dataResult = montarAlertaIdentidadePj(rsTSERRLT, dataResult);
			dataResult = montaIndicadorRecuperacaoCredito(rsTSERRLT, dataResult);
			dataResult = montarMosaicBusiness(jdbc, nuConsulta, rsTSERRLT, dataResult);
			dataResult = montarIndiceRelacionamentoMercado(rsTSERRLT, dataResult);
			dataResult = montarQuadroSocietario(jdbc, nuConsulta, rsTSERRLT, dataResult);
			dataResult = montarQuadroAdminstrativo(jdbc, nuConsulta, dataResult);
			
			dataResult = montarQuadroSocialMaisCompleto(jdbc, nuConsulta, dataResult);
			
			dataResult = montarParticipacoes(jdbc, nuConsulta, dataResult);
			dataResult = montarRegistroConsultas(jdbc, nuConsulta, dataResult);
			dataResult = montarUltimosRegistroConsultas(jdbc, nuConsulta, dataResult);
			dataResult = montarPerfilFinanceiro(jdbc, nuConsulta, dataResult);
			dataResult = montarPrincipalFornecedor(jdbc, nuConsulta, dataResult);
			dataResult = montarRelacionamentoFornecedores(jdbc, nuConsulta, dataResult);
			dataResult = montarCompromissoFornecedor(jdbc, nuConsulta, dataResult, tipoRelato);
			dataResult = montarReferenciasNegocio(jdbc, nuConsulta, dataResult, tipoRelato);
			//sumarizados e detalhados
			dataResult = montarAnotacoesSpc(jdbc, nuConsulta, dataResult);
			dataResult = montarRegistroConsultaSpc(jdbc, nuConsulta, dataResult);
			dataResult = montarHistoricoPagamentosQdadeSumarizado(jdbc, nuConsulta, dataResult, tipoRelato);
			dataResult = montarTotalHistoricoPagamentosSumarizado(jdbc, nuConsulta, dataResult);
			dataResult = montarHistoricoPagamentosValoresSumarizado(jdbc, nuConsulta, dataResult, tipoRelato);
			dataResult = montarAnotacoesNegativas(jdbc, nuConsulta, dataResult);
			dataResult = montarResumos(jdbc, nuConsulta, dataResult);
			//referencias
			dataResult = montarRefin(jdbc, nuConsulta, dataResult);
			dataResult = montarPefin(jdbc, nuConsulta, dataResult);
			dataResult = montarDividaVencida(jdbc, nuConsulta, dataResult);
			dataResult = montarFalenciaConcordata(jdbc, nuConsulta, dataResult);
			dataResult = montarParticipacaoFalancia(jdbc, nuConsulta, dataResult);
			dataResult = montarAcoesJudiciais(jdbc, nuConsulta, dataResult);
			dataResult = montarProtestos(jdbc, nuConsulta, dataResult);
			dataResult = montarCheques(jdbc, nuConsulta, dataResult);
			
			dataResult = montarRecheque(jdbc, nuConsulta, dataResult);
			dataResult = montarMonitore(jdbc, nuConsulta, dataResult, rsTSERRLT);
		} else {
			dataResult = montarGrafias(jdbc, nuConsulta, dataResult);
			dataResult = montarScoreSocietario(jdbc, nuConsulta, dataResult);
			
			dataResult = montarQuadroAdminstrativo(jdbc, nuConsulta, dataResult);
			
			dataResult = montarQuadroSocialMaisCompleto(jdbc, nuConsulta, dataResult);
			
			dataResult = montarParticipacoes(jdbc, nuConsulta, dataResult);
			dataResult = montarRegistroConsultas(jdbc, nuConsulta, dataResult);
			dataResult = montarUltimosRegistroConsultas(jdbc, nuConsulta, dataResult);
			dataResult = montarPerfilFinanceiro(jdbc, nuConsulta, dataResult);
			dataResult = montarPrincipalFornecedor(jdbc, nuConsulta, dataResult);
			dataResult = montarRelacionamentoFornecedores(jdbc, nuConsulta, dataResult);
			dataResult = montarCompromissoFornecedor(jdbc, nuConsulta, dataResult, tipoRelato);
			dataResult = montarReferenciasNegocio(jdbc, nuConsulta, dataResult, tipoRelato);
			//sumarizados e detalhados
			dataResult = montarAnotacoesSpc(jdbc, nuConsulta, dataResult);
			dataResult = montarRegistroConsultaSpc(jdbc, nuConsulta, dataResult);
			dataResult = montarHistoricoPagamentosQdadeSumarizado(jdbc, nuConsulta, dataResult, tipoRelato);
			dataResult = montarTotalHistoricoPagamentosSumarizado(jdbc, nuConsulta, dataResult);
			dataResult = montarHistoricoPagamentosValoresSumarizado(jdbc, nuConsulta, dataResult, tipoRelato);
			dataResult = montarAnotacoesNegativas(jdbc, nuConsulta, dataResult);
			dataResult = montarResumos(jdbc, nuConsulta, dataResult);
			//referencias
			
			dataResult = montarRefin(jdbc, nuConsulta, dataResult);
			dataResult = montarPefin(jdbc, nuConsulta, dataResult);
			dataResult = montarDividaVencida(jdbc, nuConsulta, dataResult);
			dataResult = montarFalenciaConcordata(jdbc, nuConsulta, dataResult);
			dataResult = montarParticipacaoFalancia(jdbc, nuConsulta, dataResult);
			dataResult = montarAcoesJudiciais(jdbc, nuConsulta, dataResult);
			dataResult = montarProtestos(jdbc, nuConsulta, dataResult);
			dataResult = montarCheques(jdbc, nuConsulta, dataResult);
			
			dataResult = montarRecheque(jdbc, nuConsulta, dataResult);
		}
		
		NativeSql.releaseResources(queTSERRLT);
		JdbcUtils.closeResultSet(rsTSERRLT);
	}
}
