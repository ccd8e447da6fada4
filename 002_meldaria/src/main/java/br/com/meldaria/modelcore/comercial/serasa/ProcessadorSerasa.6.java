package br.com.meldaria.modelcore.comercial.serasa;

import br.com.meldaria.modelcore.fileparser.Row;
import com.meldaria.util.StringUtils;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

public class ProcessadorSerasa {

	/**
	 * Shared by every extract method. The four-digit-year pattern is used only where the date is
	 * rebuilt from a yyyyMMdd field.
	 */
	private static SimpleDateFormat DDMMYYYY = new SimpleDateFormat("dd/MM/yyyy");

    /**
     * With "yy", a two-digit year is placed between 80 years before and 20 years after the moment
     * this format was created, so "01/05/23" gives May 2023. A four-digit year is taken literally.
     */
    private static SimpleDateFormat DDMMYY = new SimpleDateFormat("dd/MM/yy");
    /**
     * This is static, so every instance shares it. extractL040101 and extractL040102 copy whatever
     * value it holds at that moment into CPFCNPJ.
     */
    private static String socioTemp;

	/**
	 * Collects the parsed records of one consultation. Each extractL method reads one record
	 * layout and either appends one map to its collection or adds keys to relato.
	 */
	public static class InformacoesConsultaRelato {
		
		private Map<String, Object> relato;
		private Collection<Map<String, Object>> peFin;
		private Collection<Map<String, Object>> reFin;
		private Collection<Map<String, Object>> histPagamentoValoresIndividualSumarizados;
		private Collection<Map<String, Object>> evolucaoCompromFornecedorIndividualSumarizados;
		private Collection<Map<String, Object>> referenciaisNegociosIndividualSumarizados;
		private Collection<Map<String, Object>> evolucaoCompromFornecedorCedSumarizados;
		private Collection<Map<String, Object>> totaisMercado;
		private Collection<Map<String, Object>> totaisMercadoIndividual;
		
		public void extractL021115(Row r) throws ParseException {
			
			SimpleDateFormat sf = DDMMYY;
			
			// The day is fixed to 01 so the row stands for a whole month. Parsing is lenient by
			// default, so a month of 13 rolls into January of the next year instead of throwing.
			String data = "01/" + StringUtils.trim(r.getFieldValue("MES1PRFSEGC")) + "/" + StringUtils.trim(r.getFieldValue("ANO1PRFSEGC"));
			
			Map<String, Object> histPagamentosSumarizado = null;
			
			// Any value left empty in the row is shown as "-".
			String percFaixa = "-";
			String pmaFaixa = "-";
			String codFaixa = "-";
			String descFaixa = "-";
			
			histPagamentosSumarizado = addOnMap(histPagamentosSumarizado, "DESCRICAO", StringUtils.trim(r.getFieldValue("DESPERSEGC")));
			// MES is stored here as a Timestamp, while the other month-based records store
			// formatted text.
			histPagamentosSumarizado.put("MES", new Timestamp(sf.parse(data).getTime()));
			
			if (StringUtils.getEmptyAsNull(r.getFieldValue("COD1FAIXA")) != null) {
				codFaixa = r.getFieldValue("COD1FAIXA");
			}
			histPagamentosSumarizado.put("CODFAIXA", codFaixa);
			
			if (StringUtils.getEmptyAsNull(r.getFieldValue("DESCR1FAIXA")) != null) {
				descFaixa = r.getFieldValue("DESCR1FAIXA");
			}
			histPagamentosSumarizado.put("DESCRFAIXA", descFaixa);
			
			// Only the lower bound is checked for emptiness. The upper bound field must then also
			// hold at least five characters, or substring throws.
			if (StringUtils.getEmptyAsNull(r.getFieldValue("PERC1FAIXADE")) != null) {
				String percDe = r.getFieldValue("PERC1FAIXADE");
				String percAte = r.getFieldValue("PERC2FAIXAATE");

				// The fields carry three integer and two decimal digits: "05025" becomes "050,25"
				// and then "50,25". Only one leading zero is removed, so "00525" ends as "05,25".
				percDe = percDe.substring(0, 3) + "," + percDe.substring(3, 5);
				percAte = percAte.substring(0, 3) + "," + percAte.substring(3, 5);

				if (percDe.startsWith("0")) {
					percDe = percDe.substring(1, percDe.length());
				}

				if (percAte.startsWith("0")) {
					percAte = percAte.substring(1, percAte.length());
				}

				percFaixa = percDe + "% A " + percAte + "%";
			}
			histPagamentosSumarizado.put("PERCFAIXA", percFaixa);
			
			if (StringUtils.getEmptyAsNull(r.getFieldValue("PMA1FAIXADE")) != null) {
				// Both values are joined untrimmed, so any padding in the source fields is kept
				// around " A ".
				pmaFaixa = r.getFieldValue("PMA1FAIXADE") + " A " + r.getFieldValue("PMA1FAIXAATE");
			}
			histPagamentosSumarizado.put("PMAFAIXA", pmaFaixa);
			
			histPagamentoValoresIndividualSumarizados = addOnCollection(histPagamentoValoresIndividualSumarizados, histPagamentosSumarizado);
			
			
		}
		
		public void extractL021116(Row r) throws ParseException {
			
			SimpleDateFormat sf = DDMMYY;
			
			// Gives the month abbreviated in Portuguese followed by a two-digit year. The format
			// is built on every call.
			SimpleDateFormat df2 = new SimpleDateFormat("MMM/yy", new Locale("pt", "BR"));
			
			String data = "01/" + StringUtils.trim(r.getFieldValue("MESEVOSEGC")) + "/" + StringUtils.trim(r.getFieldValue("ANOEVOSEGC"));
			
			Timestamp dataTime = new Timestamp(sf.parse(data).getTime());
			String mes = df2.format(dataTime);
			
			Map<String, Object> evolucaoComprFornec = null;
			
			String codFaixa = "-";
			String descFaixa = "-";
			
			// Uses the same output keys as extractL021126. The two differ only in their source
			// fields and target collection.
			evolucaoComprFornec = addOnMap(evolucaoComprFornec, "MES", mes);
			
			if (StringUtils.getEmptyAsNull(r.getFieldValue("CODFAIXASVEN")) != null) {
				codFaixa = r.getFieldValue("CODFAIXASVEN");
			}
			evolucaoComprFornec.put("CODFAIXAVENC", codFaixa);
			
			if (StringUtils.getEmptyAsNull(r.getFieldValue("DESCRFAIXASVEN")) != null) {
				descFaixa = r.getFieldValue("DESCRFAIXASVEN");
			}
			evolucaoComprFornec.put("DESCRFAIXAVENC", descFaixa);
			
			// Reset so that a missing second range shows "-" instead of repeating the first
			// range's values.
			codFaixa = "-";
			descFaixa = "-";
			if (StringUtils.getEmptyAsNull(r.getFieldValue("CODFAIXASAVE")) != null) {
				codFaixa = r.getFieldValue("CODFAIXASAVE");
			}
			evolucaoComprFornec.put("CODFAIXAAVEN", codFaixa);

			if (StringUtils.getEmptyAsNull(r.getFieldValue("DESCRFAIXASAVE")) != null) {
				descFaixa = r.getFieldValue("DESCRFAIXASAVE");
			}
			evolucaoComprFornec.put("DESCRFAIXAAVEN", descFaixa);
			
			evolucaoCompromFornecedorIndividualSumarizados = addOnCollection(evolucaoCompromFornecedorIndividualSumarizados, evolucaoComprFornec);
			
		}
		
		public void extractL021117(Row r) throws ParseException {

			SimpleDateFormat sf = DDMMYYYY;
			SimpleDateFormat df2 = new SimpleDateFormat("MMM/yy", new Locale("pt", "BR"));

			String dataMMyyyy = StringUtils.trim(r.getFieldValue("AAAAMMDDSEGC"));

			// The source is yyyyMMdd. The day is dropped and replaced by 01, so "20230815" becomes
			// "01/08/2023". Input with fewer than six characters throws.
			dataMMyyyy = "01" + "/" + dataMMyyyy.substring(4, 6) + "/" + dataMMyyyy.substring(0, 4);

			Timestamp dataTime = new Timestamp(sf.parse(dataMMyyyy).getTime());
			String mes = df2.format(dataTime);

			Map<String, Object> refNegocios = null;

			String codFaixa = "-";
			String descFaixa = "-";

			refNegocios = addOnMap(refNegocios, "DESCRICAO", StringUtils.trim(r.getFieldValue("POTENCSEGC")));
			refNegocios.put("MES", mes);

			if (StringUtils.getEmptyAsNull(r.getFieldValue("CODFXASGC")) != null) {
				codFaixa = r.getFieldValue("CODFXASGC");
			}
			refNegocios.put("CODFAIXAPOT", codFaixa);

			if (StringUtils.getEmptyAsNull(r.getFieldValue("DESCRFXASGC")) != null) {
				descFaixa = r.getFieldValue("DESCRFXASGC");
			}
			refNegocios.put("DESCRFAIXAPOT", descFaixa);

			// Reset so that an empty average range shows "-" instead of the potential range's
			// values.
			codFaixa = "-";
			descFaixa = "-";
			if (StringUtils.getEmptyAsNull(r.getFieldValue("CODFXAMEDSGC")) != null) {
				codFaixa = r.getFieldValue("CODFXAMEDSGC");
			}
			refNegocios.put("CODFAIXAMED", codFaixa);

			if (StringUtils.getEmptyAsNull(r.getFieldValue("DESCRFXAMEDSGC")) != null) {
				descFaixa = r.getFieldValue("DESCRFXAMEDSGC");
			}
			refNegocios.put("DESCRFAIXAMED", descFaixa);
			
			referenciaisNegociosIndividualSumarizados = addOnCollection(referenciaisNegociosIndividualSumarizados, refNegocios);

		}
		
		public void extractL021126(Row r) throws ParseException {

		    SimpleDateFormat sf = DDMMYY;
		    SimpleDateFormat df2 = new SimpleDateFormat("MMM/yy", new Locale("pt", "BR"));

		    String data = "01/" + StringUtils.trim(r.getFieldValue("MESEVO")) + "/" + StringUtils.trim(r.getFieldValue("ANOEVO"));

		    Timestamp dataTime = new Timestamp(sf.parse(data).getTime());
		    String mes = df2.format(dataTime);

		    Map<String, Object> evolucaoComprFornec = null;

		    String codFaixa = "-";
		    String descFaixa = "-";

		    evolucaoComprFornec = addOnMap(evolucaoComprFornec, "MES", mes);

		    if (StringUtils.getEmptyAsNull(r.getFieldValue("CODFAIXAVENC")) != null) {
			codFaixa = r.getFieldValue("CODFAIXAVENC");
		    }
		    evolucaoComprFornec.put("CODFAIXAVENC", codFaixa);

		    if (StringUtils.getEmptyAsNull(r.getFieldValue("DESCRFAIXAVENC")) != null) {
			descFaixa = r.getFieldValue("DESCRFAIXAVENC");
		    }
		    evolucaoComprFornec.put("DESCRFAIXAVENC", descFaixa);

			codFaixa = "-";
			descFaixa = "-";

			if (StringUtils.getEmptyAsNull(r.getFieldValue("CODFAIXAAVEN")) != null) {
			codFaixa = r.getFieldValue("CODFAIXAAVEN");
		    }
		    evolucaoComprFornec.put("CODFAIXAAVEN", codFaixa);

		    if (StringUtils.getEmptyAsNull(r.getFieldValue("DESCRFAIXAAVEN")) != null) {
			descFaixa = r.getFieldValue("DESCRFAIXAAVEN");
		    }
		    evolucaoComprFornec.put("DESCRFAIXAAVEN", descFaixa);

		    evolucaoCompromFornecedorCedSumarizados = addOnCollection(evolucaoCompromFornecedorCedSumarizados, evolucaoComprFornec);

		}

		/**
		 * Same as extractL023415, except the percentage range goes under PERCMEDFAIXA and the
		 * result is added to totaisMercado.
		 */
		public void extractL023405(Row r) {

		    Map<String, Object> totMercado = null;

		    String percFaixa = "-";
		    String codFaixa = "-";
		    String descFaixa = "-";

		    totMercado = addOnMap(totMercado, "DESCRICAO", StringUtils.trim(r.getFieldValue("DESCRICAO")));

		    if (StringUtils.getEmptyAsNull(r.getFieldValue("TOTCODFAIXA")) != null) {
			codFaixa = r.getFieldValue("TOTCODFAIXA");
		    }
		    totMercado.put("CODFAIXA", codFaixa);

		    if (StringUtils.getEmptyAsNull(r.getFieldValue("TOTDESCFAIXA")) != null) {
			descFaixa = r.getFieldValue("TOTDESCFAIXA");
		    }
		    totMercado.put("DESCRFAIXA", descFaixa);

			codFaixa = "-";
			descFaixa = "-";

			if (StringUtils.getEmptyAsNull(r.getFieldValue("TOTCODMEDFAIXA")) != null) {
			codFaixa = r.getFieldValue("TOTCODMEDFAIXA");
		    }
		    totMercado.put("CODMEDFAIXA", codFaixa);

		    if (StringUtils.getEmptyAsNull(r.getFieldValue("TOTDESCMEDFAIXA")) != null) {
			descFaixa = r.getFieldValue("TOTDESCMEDFAIXA");
		    }
		    totMercado.put("DESCRMEDFAIXA", descFaixa);

		    if (StringUtils.getEmptyAsNull(r.getFieldValue("TOTPERCFAIXADE")) != null) {
			String percDe = r.getFieldValue("TOTPERCFAIXADE");
			String percAte = r.getFieldValue("TOTPERCFAIXAATE");

			// Same rule as the history record: "10000" becomes "100,00", and "00000" becomes
			// "00,00".
			percDe = percDe.substring(0, 3) + "," + percDe.substring(3, 5);
			percAte = percAte.substring(0, 3) + "," + percAte.substring(3, 5);

			if (percDe.startsWith("0")) {
			    percDe = percDe.substring(1, percDe.length());
			}

			if (percAte.startsWith("0")) {
			    percAte = percAte.substring(1, percAte.length());
			}

			percFaixa = percDe + "% A " + percAte + "%";
		    }
		    totMercado.put("PERCMEDFAIXA", percFaixa);

			totaisMercado = addOnCollection(totaisMercado, totMercado);

		}
		
		/**
		 * The result goes into totaisMercadoIndividual, and the percentage range is stored under
		 * PERCFAIXA.
		 */
		public void extractL023415(Row r) {

		    Map<String, Object> totMercado = null;

		    String percFaixa = "-";
		    String codFaixa = "-";
		    String descFaixa = "-";

		    totMercado = addOnMap(totMercado, "DESCRICAO", StringUtils.trim(r.getFieldValue("DESCRICAO")));

			if (StringUtils.getEmptyAsNull(r.getFieldValue("TOTCODFAIXA")) != null) {
			codFaixa = r.getFieldValue("TOTCODFAIXA");
		    }
		    totMercado.put("CODFAIXA", codFaixa);

			if (StringUtils.getEmptyAsNull(r.getFieldValue("TOTDESCFAIXA")) != null) {
			descFaixa = r.getFieldValue("TOTDESCFAIXA");
		    }
		    totMercado.put("DESCRFAIXA", descFaixa);

			codFaixa = "-";
			descFaixa = "-";

			if (StringUtils.getEmptyAsNull(r.getFieldValue("TOTCODMEDFAIXA")) != null) {
			codFaixa = r.getFieldValue("TOTCODMEDFAIXA");
		    }
		    totMercado.put("CODMEDFAIXA", codFaixa);

		    if (StringUtils.getEmptyAsNull(r.getFieldValue("TOTDESCMEDFAIXA")) != null) {
			descFaixa = r.getFieldValue("TOTDESCMEDFAIXA");
		    }
		    totMercado.put("DESCRMEDFAIXA", descFaixa);

		    if (StringUtils.getEmptyAsNull(r.getFieldValue("TOTPERCFAIXADE")) != null) {
			String percDe = r.getFieldValue("TOTPERCFAIXADE");
			String percAte = r.getFieldValue("TOTPERCFAIXAATE");

			percDe = percDe.substring(0, 3) + "," + percDe.substring(3, 5);
			percAte = percAte.substring(0, 3) + "," + percAte.substring(3, 5);

			if (percDe.startsWith("0")) {
			    percDe = percDe.substring(1, percDe.length());
			}

			if (percAte.startsWith("0")) {
			    percAte = percAte.substring(1, percAte.length());
			}

			percFaixa = percDe + "% A " + percAte + "%";
		    }
			totMercado.put("PERCFAIXA", percFaixa);

		    totaisMercadoIndividual = addOnCollection(totaisMercadoIndividual, totMercado);

		}

		public void extractL040101(Row r) {
			
			Map<String, Object> pendencias = null;
			
			// Differs from extractL040102 only in this first key, the source fields ending in PEF,
			// and the target collection peFin.
			pendencias = addOnMap(pendencias, "QTDPENDENCIA", StringUtils.trim(r.getFieldValue("QTDEOCOR")));
			pendencias.put("QTDULTOCOR", StringUtils.trim(r.getFieldValue("ULTOCOR")));
			// Dates here come from the row's own Serasa conversion, not from the formats above.
			pendencias.put("DTOCORRENCIA", r.asTimestampSerasa("DATAPEF"));
			pendencias.put("DESCRICAO", StringUtils.trim(r.getFieldValue("TITULOPEF")));
			pendencias.put("AVALISTA", StringUtils.trim(r.getFieldValue("AVALPEF")));
			pendencias.put("VALOR", StringUtils.trim(r.getFieldValue("VALOR")));
			pendencias.put("CONTRATO", StringUtils.trim(r.getFieldValue("CONTRA")));
			pendencias.put("ORIGEM", StringUtils.trim(r.getFieldValue("ORIGEM")));
			pendencias.put("FILIAL", StringUtils.trim(r.getFieldValue("FILIAL")));
			pendencias.put("MSGSUBJUDICE", StringUtils.trim(r.getFieldValue("MSGSUBJUDICE")));
			pendencias.put("PRACA", StringUtils.trim(r.getFieldValue("PRACAPEF")));
			pendencias.put("DISTRITO", StringUtils.trim(r.getFieldValue("DISTRPEF")));
			pendencias.put("VARA", StringUtils.trim(r.getFieldValue("VARAPEF")));
			pendencias.put("DATASUBJUDICE", r.asTimestampSerasa("DATASUBPEF"));
			pendencias.put("PROCESSO", StringUtils.trim(r.getFieldValue("PROCPEF")));
			pendencias.put("NATUREZA", StringUtils.trim(r.getFieldValue("CDNATUPEF")));
			pendencias.put("MSGSUBJUDICE2", StringUtils.trim(r.getFieldValue("MSGSUBJUD")));
			pendencias.put("VALORTOTAL", r.asBigDecimal("QTDEVALO"));

            try {
                pendencias.put("CPFCNPJ", socioTemp);
            } catch (Exception e) {
            }

            peFin = addOnCollection(peFin, pendencias);
		}
		
		public void extractL040102(Row r) {
			
			Map<String, Object> pendencias = null;
			
			// Mirrors extractL040101 with source fields ending in REF, and appends to reFin.
			pendencias = addOnMap(pendencias, "QTDREFERENCIA", StringUtils.trim(r.getFieldValue("QTDEOCOR")));
			pendencias.put("QTDULTOCOR", StringUtils.trim(r.getFieldValue("ULTOCOR")));
			pendencias.put("DTOCORRENCIA", r.asTimestampSerasa("DATAREF"));
			pendencias.put("DESCRICAO", StringUtils.trim(r.getFieldValue("TITULOREF")));
			pendencias.put("AVALISTA", StringUtils.trim(r.getFieldValue("AVALREF")));
			pendencias.put("VALOR", StringUtils.trim(r.getFieldValue("VALOR")));
			pendencias.put("CONTRATO", StringUtils.trim(r.getFieldValue("CONTRA")));
			pendencias.put("ORIGEM", StringUtils.trim(r.getFieldValue("ORIGEM")));
			pendencias.put("FILIAL", StringUtils.trim(r.getFieldValue("FILIAL")));
			pendencias.put("MSGSUBJUDICE", StringUtils.trim(r.getFieldValue("MSGSUBJUDICE")));
			pendencias.put("PRACA", StringUtils.trim(r.getFieldValue("PRACAREF")));
			pendencias.put("DISTRITO", StringUtils.trim(r.getFieldValue("DISTRREF")));
			pendencias.put("VARA", StringUtils.trim(r.getFieldValue("VARAREF")));
			pendencias.put("DATASUBJUDICE", r.asTimestampSerasa("DATASUBREF"));
			pendencias.put("PROCESSO", StringUtils.trim(r.getFieldValue("PROCREF")));
			pendencias.put("NATUREZA", StringUtils.trim(r.getFieldValue("CDNATUREF")));
			pendencias.put("MSGSUBJUDICE2", StringUtils.trim(r.getFieldValue("MSGSUBJUD")));
			pendencias.put("VALORTOTAL", r.asBigDecimal("QTDEVALO"));
			try {
                pendencias.put("CPFCNPJ", socioTemp);
            } catch (Exception e) {
            }
			reFin = addOnCollection(reFin, pendencias);
			
		}
		
		/**
		 * The three relato methods write distinct keys into one shared map, so their order does
		 * not matter. A repeated record replaces the earlier values of the keys it sets with put.
		 */
		public void extractL530101(Row r) {
			relato = addOnMap(relato, "IRCPONTUACAO", r.asBigDecimal("PONTUACAO"));
			relato.put("IRCCLASSE", StringUtils.trim(r.getFieldValue("CLASSE")));
			relato.put("IRCINTERPRETACAO", StringUtils.trim(r.getFieldValue("INTERPRETACAO")));
		}
		
		public void extractL530199(Row r) {
			relato = addOnMap(relato, "IRCCODMENSAGEM", r.asBigDecimal("CDMENSAGEM"));
			relato.put("IRCMENSAGEM", StringUtils.trim(r.getFieldValue("MENSAGEM")));
		}
		
		public void extractL301001(Row r) {
			relato = addOnMap(relato, "IRMVALOR", StringUtils.trim(r.getFieldValue("INDICE")));
			relato.put("IRMFRASE", StringUtils.trim(r.getFieldValue("FRASEIRM")));
			relato.put("IRMDTATUALIZACAO", r.asTimestampSerasa("DTATUALIZA"));
		}
		

	}

}
