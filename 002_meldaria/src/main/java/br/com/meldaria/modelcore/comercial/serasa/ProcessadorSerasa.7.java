package br.com.meldaria.modelcore.comercial.serasa;

import br.com.meldaria.modelcore.fileparser.Row;
import com.meldaria.util.StringUtils;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Partner tagging depends on static state, so rows must be fed in report order and one report at a
 * time.
 */
public class ProcessadorSerasa {

	/**
	 * Static, so this value and isSocio are shared by every InformacoesConsultaRelato and carry
	 * over from one report to the next.
	 */
	private static String socioTemp;
	private static boolean isSocio;

	// Le os campos das linhas do relatorio Serasa e os agrupa em mapas.
	public static class InformacoesConsultaRelato {
		/**
		 * Holds the anotacao being built across L9010xx rows. It is null when none is open.
		 */
		Map<String, Object> anotacoes = null;
		// relato
		private Map<String, Object> relato;
		// consultas por mes
		private Collection<Map<String, Object>> totConsMes;
		// consultas efetuadas
		private Collection<Map<String, Object>> registroConsultaSPC;
		// anotacoes de debito
		private Collection<Map<String, Object>> anotacoesSPC;
		// grafias da consulta
		private Collection<Map<String, Object>> grafias;
		// resumo de ocorrencias
		private Collection<Map<String, Object>> resumos;
		// acoes judiciais
		private Collection<Map<String, Object>> acoesJudiciais;
		// protestos
		private Collection<Map<String, Object>> protestos;
		// divida vencida
		private Collection<Map<String, Object>> dividaVencida;
		// participacao em empresas com falencia
		private Collection<Map<String, Object>> particFalencias;
		// falencia ou concordata
		private Collection<Map<String, Object>> falenciaConcordata;
		// cheque sem fundo achei
		private Collection<Map<String, Object>> chequeSemFundoAchei;
		private Collection<Map<String, Object>> scoreSocios;
		
		/**
		 * Builds one partner score entry per row and appends it to scoreSocios.
		 */
		public void extractL070401(Row row) {
			Map<String, Object> map = new HashMap<String, Object>();

			map.put("DOC", StringUtils.trim(row.getFieldValue("DOC")));
			map.put("FILIAL", StringUtils.trim(row.getFieldValue("FILIAL")));
			map.put("DIGITO", StringUtils.trim(row.getFieldValue("DIG")));
			map.put("SEQ", StringUtils.trim(row.getFieldValue("SEQ")));
			map.put("VINCULO", StringUtils.trim(row.getFieldValue("VINC")));
			map.put("NOME", StringUtils.trim(row.getFieldValue("NOME")));
			map.put("RCSFATOR", row.asBigDecimal("FATOR"));
			map.put("FAIXA", StringUtils.trim(row.getFieldValue("NM-FAIXA")));
			map.put("TAXA", row.asBigDecimal("TAXA"));

			// The document is rebuilt from 9 digits of DOC plus 2 check digits before formatting.
			// For example, DOC 12345678 and DIG 9 give "012345678" + "09" = "01234567809". A
			// missing DOC or DIG counts as zero.
			String cpf = StringUtils.padl(row.asBigDecimalOrZero("DOC"), 9, '0');
			cpf += StringUtils.padl(row.asBigDecimalOrZero("DIG"), 2, '0');
			cpf = StringUtils.formataCgcCpf(cpf);
			map.put("CGC", cpf);

			scoreSocios = addOnCollection(scoreSocios, map);
		}

		
		/**
		 * Metodo usado para obter informacoes sobre o fator RCS
		 * 
		 * @param l090101
		 */
		public void extractL090101(Row l090101) {
			// Stores the raw RCSFATOR text, while extractL070401 stores the factor as a
			// BigDecimal.
			relato = addOnMap(relato, "RCSFATOR", l090101.getFieldValue("RCSFATOR"));
			relato.put("RCSPRINY", l090101.asBigDecimal("PRINY"));
		}
		
		/**
		 * Metodo usado para obter a frase do fator RCS
		 * 
		 * @param l090199
		 */
		public void extractL090199(Row l090199) {
			relato = addOnMap(relato, "RCSMSGFRASE", StringUtils.trim(l090199.getFieldValue("RCSMSGFRASE")));
		}

		/**
		 * One entry per month of consultation totals. Values are kept as trimmed text.
		 */
		public void extractL907002(Row row) {
			Map<String, Object> totais = null;
			totais = addOnMap(totais, "ANOCONS", StringUtils.trim(row.getFieldValue("ANOCONS")));
			totais.put("MESCONS", StringUtils.trim(row.getFieldValue("MESCONS")));
			totais.put("MESDESCR", StringUtils.trim(row.getFieldValue("MESDESCR")));
			totais.put("QTDCONS", StringUtils.trim(row.getFieldValue("QTDCONS")));
			totConsMes = addOnCollection(totConsMes, totais);
		}

		/**
		 * One entry per recorded consultation. QTCONS stays as text.
		 */
		public void extractL907001(Row row) {
			Map<String, Object> consultas = null;
			consultas = addOnMap(consultas, "DATCON", StringUtils.trim(row.getFieldValue("DATCON")));
			consultas.put("HORCON", StringUtils.trim(row.getFieldValue("HORCON")));
			consultas.put("NOMASS", StringUtils.trim(row.getFieldValue("NOMASS")));
			consultas.put("CIDADE", StringUtils.trim(row.getFieldValue("CIDADE")));
			consultas.put("UF", StringUtils.trim(row.getFieldValue("UF")));
			consultas.put("ORIGEM", StringUtils.trim(row.getFieldValue("ORIGEM")));
			consultas.put("QTCONS", StringUtils.trim(row.getFieldValue("QTCONS")));
			registroConsultaSPC = addOnCollection(registroConsultaSPC, consultas);
		}

		/**
		 * An anotacao spans L901001, L901002 and L901003. If the previous one was never closed by
		 * L901003, it is saved here so it is not overwritten.
		 */
		public void extractL901001(Row row) {

			// caso exista um segmento de anotacoes anterior ainda pendente, salva-o antes de iniciar o novo
			if (anotacoes != null)  {
				anotacoesSPC = addOnCollection(anotacoesSPC, anotacoes);
			}

			anotacoes = null;
			anotacoes = addOnMap(anotacoes, "DATINC", row.asTimestampSerasa("DATINC"));
			anotacoes.put("DATVEN", row.asTimestampSerasa("DATVEN"));
			anotacoes.put("TPOPER", StringUtils.trim(row.getFieldValue("TPOPER")));
			anotacoes.put("NUMCON", StringUtils.trim(row.getFieldValue("NUMCON")));
			anotacoes.put("VLRDEB", row.asBigDecimal("VLRDEB"));
			anotacoes.put("NOMASS", StringUtils.trim(row.getFieldValue("NOMASS")));
		}

		/**
		 * Adds to the anotacao in progress. If no L901001 came first, this starts a map holding
		 * only these four fields.
		 */
		public void extractL901002(Row row) {
			anotacoes = addOnMap(anotacoes, "CIDADE", StringUtils.trim(row.getFieldValue("CIDADE")));
			anotacoes.put("UF", StringUtils.trim(row.getFieldValue("UF")));
			anotacoes.put("NOMCON", StringUtils.trim(row.getFieldValue("NOMCON")));
			anotacoes.put("ORIGEM", StringUtils.trim(row.getFieldValue("ORIGEM")));
		}

		/**
		 * Closes the anotacao and clears it, so the next L901001 finds nothing pending.
		 */
		public void extractL901003(Row row) {
			anotacoes = addOnMap(anotacoes, "QTDOCOR", row.asBigDecimal("QTDOCOR"));
			anotacoes.put("TOTDEB", row.asBigDecimal("TOTDEB"));

			anotacoesSPC = addOnCollection(anotacoesSPC, anotacoes);
			anotacoes = null;
		}

		/**
		 * Any anotacao still open is discarded without being saved. The message is stored as an
		 * entry of its own in anotacoesSPC.
		 */
		public void extractL911199(Row row) {
			anotacoes = null;
			anotacoes = addOnMap(anotacoes, "MENSAGEM", StringUtils.trim(row.getFieldValue("MENSAGEM")));
			anotacoesSPC = addOnCollection(anotacoesSPC, anotacoes);
		}

		/**
		 * Each row adds one alternative spelling of the name under NOME.
		 */
		public void extractL040201(Row row) {
			Map<String, Object> grafia = null;
			grafia = addOnMap(grafia, "NOME", StringUtils.trim(row.getFieldValue("GRAFIA")));
			grafias = addOnCollection(grafias, grafia);
		}

		/**
		 * One occurrence summary per row. The extractors for protests, lawsuits, overdue debt and
		 * cheques read GRUPORESUMO and VALORTOTAL from these entries.
		 */
		public void extractL040202(Row row) {
			Map<String, Object> resumo = null;
			resumo = addOnMap(resumo, "QTDRESUMO", row.asBigDecimal("QTDERES"));
			resumo.put("GRUPORESUMO", StringUtils.trim(row.getFieldValue("DISC")));
			resumo.put("DESCRMESINI", StringUtils.trim(row.getFieldValue("MESIDES")));
			resumo.put("MESINI", StringUtils.trim(row.getFieldValue("MESI")));
			resumo.put("ANOINI", StringUtils.trim(row.getFieldValue("ANOI")));
			resumo.put("DESCRMESFIM", StringUtils.trim(row.getFieldValue("MESFDES")));
			resumo.put("MESFIM", StringUtils.trim(row.getFieldValue("MESF")));
			resumo.put("ANOFIM", StringUtils.trim(row.getFieldValue("ANOF")));
			resumo.put("MOEDA", StringUtils.trim(row.getFieldValue("MOED")));
			resumo.put("VALOR", row.asBigDecimalOrZero("VALO"));
			resumo.put("ORIGEM", StringUtils.trim(row.getFieldValue("ORIG")));
			resumo.put("AGENCIA", StringUtils.trim(row.getFieldValue("AGPR")));
			resumo.put("VALORTOTAL", StringUtils.trim(row.getFieldValue("TOTALRES")));
			resumo.put("NATUREZA", StringUtils.trim(row.getFieldValue("NATUREZA")));
			resumo.put("VALORTOTAL", row.asBigDecimalOrZero("TOTALRES")); 
			
			try {
				// The summary row is tagged with socioTemp only after at least one L040701 or
				// L040401 row has filled dividaVencida or acoesJudiciais. Until then it carries
				// the all-zero CPFCNPJ that the later extractors match against. isSocio becomes
				// true here, and no method in this class sets it back to false.
				if (dividaVencida == null && acoesJudiciais == null) {
					resumo.put("CPFCNPJ", "00000000000000");
				} else {
					resumo.put("CPFCNPJ", socioTemp);
					isSocio = true;
				}	
			} catch (Exception e) {}
			
			// Uses the raw field values, so padding spaces are kept, and a null field shows up as
			// the text "null". Example: "JAN/2020 - MAR/2020".
			String periodo = row.getFieldValue("MESIDES") + "/" + row.getFieldValue("ANOI") + " - " + row.getFieldValue("MESFDES") + "/" + row.getFieldValue("ANOF");
			resumo.put("PERIODO", periodo);
			
			resumos = addOnCollection(resumos, resumo);
		}

		/**
		 * One protest entry per row. VALORTOTAL is copied from the matching "PROTESTO" summary.
		 */
		public void extractL040301(Row row) {
			Map<String, Object> protesto = null;
			protesto = addOnMap(protesto, "QTDPROTESTO", StringUtils.trim(row.getFieldValue("OCORPROT")));
			protesto.put("DATAPROTESTO", row.asTimestampSerasa("DATAPROT"));
			protesto.put("MOEDA", StringUtils.trim(row.getFieldValue("MOEDPROT")));
			protesto.put("VALOR", row.asBigDecimal("VALOPROT"));
			protesto.put("CARTORIO", StringUtils.trim(row.getFieldValue("CART")));
			protesto.put("CIDADE", StringUtils.trim(row.getFieldValue("CIDAPROT")));
			protesto.put("UF", StringUtils.trim(row.getFieldValue("UFPROT")));
			protesto.put("MSGSUBJUDICE", StringUtils.trim(row.getFieldValue("MSGSUBJUDICE")));
			protesto.put("PRACASUBJUDICE", StringUtils.trim(row.getFieldValue("PRACAPRO")));
			protesto.put("DISTRITOSUBJUDICE", StringUtils.trim(row.getFieldValue("DISTRPRO")));
			protesto.put("VARASUBJUDICE", StringUtils.trim(row.getFieldValue("VARAPRO")));
			protesto.put("PROCESSOSUBJUDICE", StringUtils.trim(row.getFieldValue("PROCPRO")));
			protesto.put("CODNATUREZA", StringUtils.trim(row.getFieldValue("CDNATUPRO")));
			protesto.put("TIPCARTAANUENCIA", StringUtils.trim(row.getFieldValue("TPANUEPROT")));
			protesto.put("DTRECEBANUENCIA", row.asTimestampSerasa("DTANUEPROT"));
			protesto.put("MSGSUBJUDICE2", StringUtils.trim(row.getFieldValue("MSGSUBJUD")));

			// Untrimmed values, unlike CIDADE and UF above, so field padding stays in the combined
			// text.
			String cidadeUF = row.getFieldValue("CIDAPROT") + "/" + row.getFieldValue("UFPROT");
			protesto.put("CIDUFPROT", cidadeUF);

			try {
				// Any exception in this block is swallowed, including one from a null resumos or a
				// null GRUPORESUMO. The row is still added with the CPFCNPJ already put and may
				// lack VALORTOTAL. L040202 summary rows must come first for the total to be found.
				// If several summaries match, the last one wins.
				if (isSocio) {
					protesto.put("CPFCNPJ", socioTemp);
					for (Map<String, Object> resumo : resumos) {
						if (resumo.get("GRUPORESUMO").equals("PROTESTO") && !resumo.get("CPFCNPJ").equals("00000000000000")) {
							protesto.put("VALORTOTAL", resumo.get("VALORTOTAL"));
						}
					}
				} else {
					protesto.put("CPFCNPJ", "00000000000000");
					for (Map<String, Object> resumo : resumos) {
						if (resumo.get("GRUPORESUMO").equals("PROTESTO") && resumo.get("CPFCNPJ").equals("00000000000000")) {
							protesto.put("VALORTOTAL", resumo.get("VALORTOTAL"));
						}
					}
				}
			} catch (Exception e) {}

			protestos = addOnCollection(protestos, protesto);
		}

		/**
		 * One lawsuit entry per row. VALORGERAL is copied from the matching "ACAO JUDICIAL"
		 * summary.
		 */
		public void extractL040401(Row row) {
			Map<String, Object> acaoJudicial = null;
			acaoJudicial = addOnMap(acaoJudicial, "QTDACOES", StringUtils.trim(row.getFieldValue("OCORACAO")));
			acaoJudicial.put("DATAACAO", row.asTimestampSerasa("DATAACAO"));
			acaoJudicial.put("NATUREZA", StringUtils.trim(row.getFieldValue("NATU")));
			// An empty or blank avalista field becomes "N". Otherwise the untrimmed field value is
			// stored.
			acaoJudicial.put("AVALISTA", StringUtils.getEmptyAsNull(row.getFieldValue("AVALACAO")) == null ? "N" : row.getFieldValue("AVALACAO"));
			acaoJudicial.put("MOEDA", StringUtils.trim(row.getFieldValue("MOEDACAO")));
			acaoJudicial.put("VALOR", StringUtils.trim(row.getFieldValue("VALOACAO")));
			acaoJudicial.put("DISTRITO", StringUtils.trim(row.getFieldValue("DIST")));
			acaoJudicial.put("VARA", StringUtils.trim(row.getFieldValue("VARAACAO")));
			acaoJudicial.put("CIDADE", StringUtils.trim(row.getFieldValue("CIDAACAO")));
			acaoJudicial.put("UF", StringUtils.trim(row.getFieldValue("UFACAO")));
			acaoJudicial.put("MSGSUBJUDICE", StringUtils.trim(row.getFieldValue("MSGSUBJUDICE")));
			acaoJudicial.put("PRACASUBJUDICE", StringUtils.trim(row.getFieldValue("PRACAACO")));
			acaoJudicial.put("DISTRITOSUBJUDICE", StringUtils.trim(row.getFieldValue("DISTRACO")));
			acaoJudicial.put("VARASUBJUDICE", StringUtils.trim(row.getFieldValue("VARAACO")));
			acaoJudicial.put("DATASUBJUDICE", row.asTimestampSerasa("DATAACO"));
			acaoJudicial.put("PROCESSOSUBJUDICE", StringUtils.trim(row.getFieldValue("PROCACO")));
			acaoJudicial.put("CODNATUREZA", StringUtils.trim(row.getFieldValue("CDNATUACO")));
			acaoJudicial.put("MSGSUBJUDICE2", StringUtils.trim(row.getFieldValue("MSGSUBJUD")));

			String cidadeUF = row.getFieldValue("CIDAACAO") + "/" + row.getFieldValue("UFACAO");
			acaoJudicial.put("CIDUFACAO", cidadeUF);

			try {
				// In this branch only summaries tagged with a non-zero CPFCNPJ are used. The other
				// branch uses only the all-zero ones, so totals from the two groups are never
				// mixed.
				if (isSocio) {
					acaoJudicial.put("CPFCNPJ", socioTemp);
					for (Map<String, Object> resumo : resumos) {
						if (resumo.get("GRUPORESUMO").equals("ACAO JUDICIAL") && !resumo.get("CPFCNPJ").equals("00000000000000")) {
							acaoJudicial.put("VALORGERAL", resumo.get("VALORTOTAL"));
						}
					}
				} else {
					acaoJudicial.put("CPFCNPJ", "00000000000000");
					for (Map<String, Object> resumo : resumos) {
						if (resumo.get("GRUPORESUMO").equals("ACAO JUDICIAL") && resumo.get("CPFCNPJ").equals("00000000000000")) {
							acaoJudicial.put("VALORGERAL", resumo.get("VALORTOTAL"));
						}
					}
				}
			} catch (Exception e) {}

			acoesJudiciais = addOnCollection(acoesJudiciais, acaoJudicial);
		}

		public void extractL040501(Row row) {
			Map<String, Object> map = null;
			map = addOnMap(map, "QTDEOCOR", row.asBigDecimalOrZero("OCORPIE"));
			map.put("DATAOCOR", row.asTimestampSerasa("DATAPIE"));
			map.put("TIPOPIE", row.getFieldValue("TIPOPIE"));
			map.put("CNPJ", row.getFieldValue("CNPJ"));
			map.put("EMPRESAPIE", row.getFieldValue("EMPRESAPIE"));

			try {
				// Same tagging rule as the other extractors, without a summary lookup.
				if (isSocio) {
					map.put("CPFCNPJ", socioTemp);
				} else {
					map.put("CPFCNPJ", "00000000000000");
				}
			} catch (Exception e) {}
			particFalencias = addOnCollection(particFalencias, map);
		}

		/**
		 * QTDE-style counts default to zero when the field is empty. The other fields are kept
		 * untrimmed.
		 */
		public void extractL040601(Row row) {
			Map<String, Object> map = null;
			map = addOnMap(map, "OCORFAC", row.asBigDecimalOrZero("OCORFAC"));
			map.put("DATAFAC", row.asTimestampSerasa("DATAFAC"));
			map.put("TIPOFAC", row.getFieldValue("TIPOFAC"));
			map.put("ORIGEMFAC", row.getFieldValue("ORIGEMFAC"));
			map.put("VARAFAC", row.getFieldValue("VARAFAC"));
			map.put("CIDAFAC", row.getFieldValue("CIDAFAC"));
			map.put("UFFAC", row.getFieldValue("UFFAC"));

			try {
				if (isSocio) {
					map.put("CPFCNPJ", socioTemp);
				} else {
					map.put("CPFCNPJ", "00000000000000");
				}
			} catch (Exception e) {}
			falenciaConcordata = addOnCollection(falenciaConcordata, map);
		}

		/**
		 * One overdue-debt entry per row. Adding it here makes later L040202 summaries take the
		 * partner tag.
		 */
		public void extractL040701(Row row) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("QTDEOCORR", row.asBigDecimalOrZero("OCORDIV"));
			map.put("DTOCORR", row.asTimestampSerasa("DATADIV"));
			map.put("MODALID", StringUtils.trim(row.getFieldValue("MODALI")));
			map.put("TIPOMOEDA", StringUtils.trim(row.getFieldValue("MOEDDIV")));
			map.put("VALOR", StringUtils.trim(row.getFieldValue("VALODIV")));
			map.put("TITULO", StringUtils.trim(row.getFieldValue("TITULODIV")));
			map.put("ORIGEM", StringUtils.trim(row.getFieldValue("INSTFI")));
			map.put("LOCAL", StringUtils.trim(row.getFieldValue("LOCALDIV")));
			map.put("VALORTOTAL", StringUtils.trim(row.getFieldValue("VALODIV")));

			try {
				// VALORGERAL comes from the matching summary, while VALOR and VALORTOTAL both hold
				// this row's own VALODIV text.
				if (isSocio) {
					map.put("CPFCNPJ", socioTemp);
					for (Map<String, Object> resumo : resumos) {
						if (resumo.get("GRUPORESUMO").equals("DIVIDA VENCIDA") && !resumo.get("CPFCNPJ").equals("00000000000000")) {
							map.put("VALORGERAL", resumo.get("VALORTOTAL"));
						}
					}
				} else {
					map.put("CPFCNPJ", "00000000000000");
					for (Map<String, Object> resumo : resumos) {
						if (resumo.get("GRUPORESUMO").equals("DIVIDA VENCIDA") && resumo.get("CPFCNPJ").equals("00000000000000")) {
							map.put("VALORGERAL", resumo.get("VALORTOTAL"));
						}
					}
				}
			} catch (Exception e) {}

			dividaVencida = addOnCollection(dividaVencida, map);
		}

		/**
		 * All fields except the date are stored untrimmed as they come from the row.
		 */
		public void extractL040801(Row row) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("QTDEOCOR", row.getFieldValue("OCORACHEI"));
			map.put("DATAOCOR", row.asTimestampSerasa("DATAACHEI"));
			map.put("NMRCHEQUE", row.getFieldValue("CHEQUEACHEI"));
			map.put("ALIN", row.getFieldValue("ALIN"));
			map.put("QTDEBANCO", row.getFieldValue("QTDEACHEI"));
			map.put("MOEDA", row.getFieldValue("MOEDACHEI"));
			map.put("VALOR", row.getFieldValue("VALOACHEI"));
			map.put("BANCOCCF", row.getFieldValue("BANCOACHEI"));
			map.put("AGENCIACCF", row.getFieldValue("AGENCACHEI"));
			map.put("CIDACCF", row.getFieldValue("CIDAACHEI"));
			map.put("UFCCF", row.getFieldValue("UFACHEI"));
			map.put("CDNATU", row.getFieldValue("CDNATUACHEI"));
			map.put("RESERVADOSERASA", row.getFieldValue("RESERVADOSERASA"));
			// Fixed "N" for every row read from this record.
			map.put("CCF", "N");

			try {
				if (isSocio) {
					map.put("CPFCNPJ", socioTemp);
					for (Map<String, Object> resumo : resumos) {
						if (resumo.get("GRUPORESUMO").equals("CHEQUE") && !resumo.get("CPFCNPJ").equals("00000000000000")) {
							map.put("VALORTOTAL", resumo.get("VALORTOTAL"));
						}
					}
				} else {
					map.put("CPFCNPJ", "00000000000000");
					for (Map<String, Object> resumo : resumos) {
						if (resumo.get("GRUPORESUMO").equals("CHEQUE") && resumo.get("CPFCNPJ").equals("00000000000000")) {
							map.put("VALORTOTAL", resumo.get("VALORTOTAL"));
						}
					}
				}
			} catch (Exception e) {}

			chequeSemFundoAchei = addOnCollection(chequeSemFundoAchei, map);
		}
	}

}
