package br.com.meldaria.modelcore.comercial.serasa;
import br.com.meldaria.modelcore.fileparser.Row;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ProcessadorSerasa {
	
	private static SimpleDateFormat DDMMYYYY = new SimpleDateFormat("dd/MM/yyyy");
	private static SimpleDateFormat DDMMYY = new SimpleDateFormat("dd/MM/yy");

	/**
	 * One setter per record type. Each extractLxxxxxx reads a Row of that type into the fields
	 * below. A field whose record type never appears keeps its initial null.
	 */
	public static class InformacoesConsultaRelato {
		private BigDecimal qtdFontesConsultadasHistPag;
		private Map<String, Object> dadosCadastrais;
		private Map<String, Object> relato;
		private Collection<Map<String, Object>> princFornecedores;
		private Collection<Map<String, Object>> relacinamentoFornecedor;
		private Collection<Map<String, Object>> registrosConsultas;
		private Collection<Map<String, Object>> ultimasConsultas;
		private Map<String, LinhaHistoricoPagamento> histPagamentoValores;
		private LinhaHistoricoPagamento histPagamentoQtdTitulos;
		private Collection<Map<String, Object>> evolucaoCompromFornecedor;
		private Collection<Map<String, Object>> referenciaisNegocios;
		private Collection<Map<String, Object>> histPagamentoValoresSumarizados;
		private Collection<Map<String, Object>> evolucaoCompromFornecedorSumarizados;
		private Collection<Map<String, Object>> referenciaisNegociosSumarizados;
		private Collection<Map<String, Object>> histPagamentoQtdTitulosSumarizados;
		
		//Principais Fornecedores
		public void extractL020101(Row row) {
			Map<String, Object> fornecedores = null;
			String cnpj = row.getFieldValue("NRCNPJ");
			// Keeps the last 8 characters, so NRCNPJ must have at least 8. The result is those 8,
			// then NRFILIAL, then a check digit padded to 2. For example "0012345678" gives
			// "12345678" + filial + "09".
			cnpj = cnpj.substring(cnpj.length() - 8);
			cnpj = cnpj + row.getFieldValue("NRFILIAL");
			cnpj = cnpj + StringUtils.padl(row.getFieldValue("NRDGCNPJ"), 2, '0');
			fornecedores = addOnMap(fornecedores, "NOMEFORNECEDOR", StringUtils.trim(row.getFieldValue("NMFORNEC")));
			fornecedores.put("CNPJ", StringUtils.formataCgcCpf(cnpj));
			princFornecedores = addOnCollection(princFornecedores, fornecedores);
		}

		public void extractL020102(Row row) {
			qtdFontesConsultadasHistPag = row.asBigDecimal("FTCONSULTHIST");
		}
		
		//Relacionamento com Fornecedores
		public void extractL020103(Row row) {
			Map<String, Object> relacFornecedores = null;
			relacFornecedores = addOnMap(relacFornecedores, "DESCRPERIODO", StringUtils.trim(row.getFieldValue("DESREL")));
			relacFornecedores.put("QUANTIDADE", row.asBigDecimalOrZero("QTDREL"));
			relacinamentoFornecedor = addOnCollection(relacinamentoFornecedor, relacFornecedores);
		}

		//Onde a Empresa Consultou
		public void extractL030101(Row row) {
			Map<String, Object> consultas = null;
			// The year arrives with two digits and is prefixed with "20", so "24" becomes "2024".
			consultas = addOnMap(consultas, "ANOCONS", "20" + StringUtils.trim(row.getFieldValue("ANOCONS")));
			consultas.put("MESCONS", StringUtils.trim(row.getFieldValue("MESCONS")));
			consultas.put("MESDESCOM", StringUtils.trim(row.getFieldValue("MESDESCOM")));
			consultas.put("QTDCONS", StringUtils.trim(row.getFieldValue("QTDCONS")));
			consultas.put("QTDBCOCONS", StringUtils.trim(row.getFieldValue("QTDBCOCONS")));
			consultas.put("INDBCOEMP", StringUtils.trim(row.getFieldValue("INDBCOEMP")));
			registrosConsultas = addOnCollection(registrosConsultas, consultas);
		}

		//Últimas consultas ao nosso cadastro
		public void extractL030102(Row row) {
			// Rows with a blank CNPJCONS are dropped, so a later L030303/L030304 row can never
			// fill in their CNPJ.
			if (!"".equals(StringUtils.trim(row.getFieldValue("CNPJCONS")))) {
				Map<String, Object> ultConsultas = null;
				ultConsultas = addOnMap(ultConsultas,"DATACONS", row.asTimestampSerasa("DATACONS"));
				ultConsultas.put("RAZAOSOCIAL",	StringUtils.trim(row.getFieldValue("NMCONS")));
				ultConsultas.put("QUANTIDADE", row.asBigDecimal("QTCONS"));
				ultConsultas.put("CNPJCONS", row.getFieldValue("CNPJCONS"));
				ultimasConsultas = addOnCollection(ultimasConsultas, ultConsultas );
			}
		}

		public void extractL030303(Row row) {
			for (Map<String, Object> consulta : ultimasConsultas) {
				// Each matching entry is updated, not just the first. A match needs an equal date,
				// the row's untrimmed RZSCCONS containing the stored trimmed name, and an equal
				// quantity. BigDecimal.equals also compares scale. ultimasConsultas must be
				// non-null, so an L030102 row with a CNPJ must come first.
				if (consulta.get("DATACONS").equals(row.asTimestampSerasa("DTCONS"))
						&& row.getFieldValue("RZSCCONS").contains((String)consulta.get("RAZAOSOCIAL"))
						&& consulta.get("QUANTIDADE").equals(row.asBigDecimal("QTDECONS"))) {
					String cpfCnpj = row.getFieldValue("CNPJCONS") +  row.getFieldValue("FILIALCONS")  + row.getFieldValue("DIGCONS");
					consulta.put("CNPJCONS", StringUtils.formataCgcCpf(cpfCnpj));
				}
			}
		}
		
		public void extractL030304(Row row) {
			for (Map<String, Object> consulta : ultimasConsultas) {
				if (consulta.get("DATACONS").equals(row.asTimestampSerasa("DTCONS"))
						&& row.getFieldValue("RZSCCONS").contains((String)consulta.get("RAZAOSOCIAL"))
						&& consulta.get("QUANTIDADE").equals(row.asBigDecimal("QTDECONS"))) {
					String cpfCnpj = row.getFieldValue("CNPJCONS") +  row.getFieldValue("FILIALCONS")  + row.getFieldValue("DIGCONS");
					consulta.put("CNPJCONS", StringUtils.formataCgcCpf(cpfCnpj));
				}
			}
		}

		
		//Observação Comercial
		public void extractL030103(Row row) {
			relato = concatOnMap(relato, "FRASEALERTA", StringUtils.trim(row.getFieldValue("FRASEALERTA")), " ");
			// Unlike the other relato writers, FRASEALERTA goes through concatOnMap with a " "
			// separator. DATAALERTA is overwritten on every row, so the last row's date is kept.
			relato.put("DATAALERTA", row.asTimestampSerasa("DATAALERTA"));
		}
		
		
		
		//SCISCO Pontuação
		public void extractL110101(Row row) {
			relato = addOnMap(relato, "IDPJPONTUACAO", row.getFieldValue("IDPJPONTUACAO"));
			relato.put("IDPJMENSPROD", StringUtils.trim(row.getFieldValue("IDPJMENSPROD")));
		}
		
		//SCISCO Frases
		public void extractL110102(Row row) {
			relato = addOnMap(relato, "IDPJFRASE", row.getFieldValue("IDPJFRASE"));
		}
		
		public void extractL110103(Row row) {
			// Same key as L110102 and L110199, but only this record type trims the value.
			relato = addOnMap(relato, "IDPJFRASE", StringUtils.trim(row.getFieldValue("IDPJFRASE")));
		}
		
		public void extractL110199(Row row) {
			relato = addOnMap(relato, "IDPJFRASE", row.getFieldValue("IDPJFRASE"));
			relato.put("IDPJVISAO", StringUtils.trim(row.getFieldValue("IDPJVISAO")));
		}
		

		//Mosaic
		public void extractL120101(Row row) {
			// dadosCadastrais is written directly, so it must already be non-null when Mosaic rows
			// arrive.
			dadosCadastrais.put("CODMOSAIC", row.getFieldValue("CODIGO"));
			dadosCadastrais.put("DTATUALIZACAO", row.asTimestampSerasa("DATA"));
		}
		
		public void extractL120199(Row row) {
			dadosCadastrais.put("MSGMOSAIC", row.getFieldValue("MSG"));
		}
		
		//Histórico de Pagamentos - Valores e Períodos
		public void extractL020105(Row row) {
			// Rows are grouped by month key, for example MES1PRF "03" and ANO1PRF "24" give
			// "03/24". Each row adds one column to that month's line. The HashMap does not keep
			// month order.
			String mes = row.getFieldValue("MES1PRF") + "/" + row.getFieldValue("ANO1PRF");
			if(histPagamentoValores == null) {
				histPagamentoValores = new HashMap<String, LinhaHistoricoPagamento>();
			}
			LinhaHistoricoPagamento linha = histPagamentoValores.get(mes);
			if(linha == null) {
				linha = new LinhaHistoricoPagamento(false);
				linha.mes = mes;
				histPagamentoValores.put(mes, linha);
			}
			linha.addColumn(row.getFieldValue("DESPER"), row.asBigDecimalOrZero("VAL"), row.asBigDecimalOrZero("PER"));
		}
		
		
		//Histórico de Pagamentos - Quantidades de Títulos
		public void extractL020108(Row row) {
			if(histPagamentoQtdTitulos == null) {
				// This is the only line that gets the back-reference to this object.
				histPagamentoQtdTitulos = new LinhaHistoricoPagamento(true);
				histPagamentoQtdTitulos.info = this;
			}
			histPagamentoQtdTitulos.addColumn(row.getFieldValue("DESHIS"), row.asBigDecimalOrZero("QTDHIS"), row.asBigDecimalOrZero("PERHIS"));
		}

		//Evolução do Compromentimento
		public void extractL020106(Row row) {
			Map<String, Object> evolucaoComprFornec = null;
			evolucaoComprFornec = addOnMap(evolucaoComprFornec, "ANOEVO", row.asBigDecimal("ANOEVO"));
			evolucaoComprFornec.put("MESEVO", row.asBigDecimal("MESEVO"));
			evolucaoComprFornec.put("DESCRICAOMES", StringUtils.trim(row.getFieldValue("MESDESE")));
			evolucaoComprFornec.put("VENCIDOS", row.asBigDecimal("VENC"));
			evolucaoComprFornec.put("AVENCER", row.asBigDecimal("AVENC"));
			// Unlike DESCRICAOMES, this uses the untrimmed MESDESE.
			evolucaoComprFornec.put("MESANO", row.getFieldValue("MESDESE") + "/" + String.valueOf(row.asBigDecimal("ANOEVO")));
			evolucaoCompromFornecedor = addOnCollection(evolucaoCompromFornecedor, evolucaoComprFornec);
		}

		//Referenciais de Negócios
		public void extractL020107(Row row) {
			Map<String, Object> refNegocios = null;
			refNegocios = addOnMap	(refNegocios, "DESCRICAO", StringUtils.trim(row.getFieldValue("POTENC")));
			refNegocios.put("DTPOTENCIAL", row.asTimestampSerasa("AAAAMMDD"));
			refNegocios.put("VALORPOTENCIAL", row.asBigDecimal("VRPOT"));
			refNegocios.put("MEDIAPOTENCIAL", row.asBigDecimal("MEDPOT"));
			referenciaisNegocios = addOnCollection(referenciaisNegocios, refNegocios);
		}
		
		public void extractL021105(Row row) throws ParseException {
			SimpleDateFormat sf = DDMMYY;
			String data = ("01/" + StringUtils.trim(row.getFieldValue("MES1PRF"))) + "/" + StringUtils.trim(row.getFieldValue("ANO1PRF"));
			Map<String, Object> histPagamentosSumarizado = null;
			String percFaixa = "-";
			String pmaFaixa = "-";
			String codFaixa = "-";
            String descFaixa = "-";
			histPagamentosSumarizado = addOnMap(histPagamentosSumarizado, "DESCRICAO", StringUtils.trim(row.getFieldValue("DESPER")));
			// sf is the shared static DDMMYY instance, not a copy. With the "yy" pattern,
			// SimpleDateFormat places two-digit years within 80 years before and 20 after the
			// current time.
			histPagamentosSumarizado.put("MES", new Timestamp((sf.parse(data)).getTime()));
			// Blank or empty fields are stored as "-".
			if(StringUtils.getEmptyAsNull(row.getFieldValue("CODFAIXA")) != null){
				codFaixa = row.getFieldValue("CODFAIXA");
			}
			histPagamentosSumarizado.put("CODFAIXA",codFaixa);
			if(StringUtils.getEmptyAsNull(row.getFieldValue("DESCRFAIXA")) != null){
				descFaixa = row.getFieldValue("DESCRFAIXA");
			}
			histPagamentosSumarizado.put("DESCRFAIXA",descFaixa);
			if(StringUtils.getEmptyAsNull(row.getFieldValue("PERCFAIXADE")) != null){
				String percDe = row.getFieldValue("PERCFAIXADE");
				String percAte = row.getFieldValue("PERCFAIXAATE");
				// Expects at least 5 digits, with 2 implied decimals. For example "01250" becomes
				// "012,50" and then "12,50". Only one leading zero is removed, so "00500" gives
				// "05,00". Only PERCFAIXADE is checked for emptiness, and PERCFAIXAATE is assumed
				// to hold 5 digits too.
				percDe = percDe.substring(0, 3) + "," + percDe.substring(3, 5);
				percAte = percAte.substring(0, 3) + "," + percAte.substring(3, 5);
				// Retirada do zero à esquerda do percentual
				if (percDe.startsWith("0")) {
					percDe = percDe.substring(1, percDe.length());
				}
				if (percAte.startsWith("0")) {
					percAte = percAte.substring(1, percAte.length());
				}
				percFaixa = percDe + "% A " + percAte + "%";
			}
			histPagamentosSumarizado.put("PERCFAIXA", percFaixa);
			if(StringUtils.getEmptyAsNull(row.getFieldValue("PMAFAIXADE")) != null){
				// Only PMAFAIXADE is tested, and PMAFAIXAATE is appended as it comes.
				pmaFaixa = row.getFieldValue("PMAFAIXADE") + " A " + row.getFieldValue("PMAFAIXAATE");
			}
			histPagamentosSumarizado.put("PMAFAIXA", pmaFaixa);
			histPagamentoValoresSumarizados = addOnCollection(histPagamentoValoresSumarizados, histPagamentosSumarizado);	
		}

		public void extractL021106(Row row) throws ParseException {
			SimpleDateFormat sf = DDMMYY;
			// Abbreviated Portuguese month, so the exact text depends on the JDK's locale data.
			SimpleDateFormat df2 = new SimpleDateFormat("MMM/yy", new Locale( "pt", "BR" ));
			String data =  ("01/" + StringUtils.trim(row.getFieldValue("MESEVO"))) + "/" + StringUtils.trim(row.getFieldValue("ANOEVO"));
			Timestamp dataTime = new Timestamp((sf.parse(data)).getTime());
			String mes = df2.format(dataTime);
			Map<String, Object> evolucaoComprFornec = null;
			String codFaixa = "-";
            String descFaixa = "-";
			evolucaoComprFornec = addOnMap(evolucaoComprFornec, "MES", mes);
			if(StringUtils.getEmptyAsNull(row.getFieldValue("CODFAIXAVENC")) != null){
				codFaixa = row.getFieldValue("CODFAIXAVENC");
			}
			evolucaoComprFornec.put("CODFAIXAVENC", codFaixa);
			if(StringUtils.getEmptyAsNull(row.getFieldValue("DESCRFAIXAVENC")) != null){
				descFaixa = row.getFieldValue("DESCRFAIXAVENC");
			}
			evolucaoComprFornec.put("DESCRFAIXAVENC", descFaixa);
			// Reset before the second pair so that a blank CODFAIXAAVEN or DESCRFAIXAAVEN gives
			// "-" instead of repeating the first pair's value.
			codFaixa = "-";
			descFaixa = "-";
			if(StringUtils.getEmptyAsNull(row.getFieldValue("CODFAIXAAVEN")) != null){
				codFaixa = row.getFieldValue("CODFAIXAAVEN");
			}
			evolucaoComprFornec.put("CODFAIXAAVEN", codFaixa);
			if(StringUtils.getEmptyAsNull(row.getFieldValue("DESCRFAIXAAVEN")) != null){
				descFaixa = row.getFieldValue("DESCRFAIXAAVEN");
			}
			evolucaoComprFornec.put("DESCRFAIXAAVEN", descFaixa);
			evolucaoCompromFornecedorSumarizados = addOnCollection(evolucaoCompromFornecedorSumarizados, evolucaoComprFornec);
		}
		
		public void extractL021107(Row row) throws ParseException {
			SimpleDateFormat sf = DDMMYYYY;
			SimpleDateFormat df2 = new SimpleDateFormat("MMM/yy", new Locale( "pt", "BR" ));
			String dataMMyyyy = StringUtils.trim(row.getFieldValue("AAAAMM"));
			// AAAAMM is yyyyMM and needs at least 6 characters. For example "202403" becomes
			// "01/03/2024".
			dataMMyyyy = "01/" + dataMMyyyy.substring(4, 6) + "/" + dataMMyyyy.substring(0, 4);
			Timestamp dataTime = new Timestamp((sf.parse(dataMMyyyy)).getTime());
			String mes = df2.format(dataTime);
			Map<String, Object> refNegocios = null;
			String codFaixa = "-";
            String descFaixa = "-";
			refNegocios = addOnMap	(refNegocios, "DESCRICAO", StringUtils.trim(row.getFieldValue("POTENC")));
			refNegocios.put("MES", mes);
			if(StringUtils.getEmptyAsNull(row.getFieldValue("CODFAIXAPOT")) != null){
				codFaixa = row.getFieldValue("CODFAIXAPOT");
			}
			refNegocios.put("CODFAIXAPOT",codFaixa);
			if(StringUtils.getEmptyAsNull(row.getFieldValue("DESCRFAIXAPOT")) != null){
				descFaixa = row.getFieldValue("DESCRFAIXAPOT");
			}
			refNegocios.put("DESCRFAIXAPOT",descFaixa);
			// Reset before the second pair so that a blank CODFAIXAMED or DESCRFAIXAMED gives "-"
			// instead of repeating the first pair's value.
			codFaixa = "-";
			descFaixa = "-";
			if(StringUtils.getEmptyAsNull(row.getFieldValue("CODFAIXAMED")) != null){
				codFaixa = row.getFieldValue("CODFAIXAMED");
			}
			refNegocios.put("CODFAIXAMED", codFaixa);
			if(StringUtils.getEmptyAsNull(row.getFieldValue("DESCRFAIXAMED")) != null){
				descFaixa = row.getFieldValue("DESCRFAIXAMED");
			}
			refNegocios.put("DESCRFAIXAMED", descFaixa);
			referenciaisNegociosSumarizados = addOnCollection(referenciaisNegociosSumarizados, refNegocios);
		}
		
		/**
		 * Nothing here parses a date, although ParseException is declared.
		 */
		public void extractL021108(Row row) throws ParseException {
			Map<String, Object> histPagamentosSumarizado = null;
			String percFaixa = "-";
			String codFaixa = "-";
			String descFaixa = "-";
			histPagamentosSumarizado = addOnMap(histPagamentosSumarizado, "DESCRICAO", StringUtils.trim(row.getFieldValue("DESHIS")));
			if(StringUtils.getEmptyAsNull(row.getFieldValue("TOTCODHIS")) != null){
				codFaixa = row.getFieldValue("TOTCODHIS");
			}
			histPagamentosSumarizado.put("CODFAIXA", codFaixa);
			if(StringUtils.getEmptyAsNull(row.getFieldValue("TOTDESCRHIS")) != null){
				descFaixa = row.getFieldValue("TOTDESCRHIS");
			}
			histPagamentosSumarizado.put("DESCRFAIXA", descFaixa);
			if(StringUtils.getEmptyAsNull(row.getFieldValue("PERCHISDE")) != null){
				String percDe = row.getFieldValue("PERCHISDE");
				String percAte = row.getFieldValue("PERCHISATE");
				// Same layout as L021105. For example "09975" becomes "099,75" and then "99,75".
				// PERCHISATE is not checked for emptiness.
				percDe = percDe.substring(0, 3) + "," + percDe.substring(3, 5);
				percAte = percAte.substring(0, 3) + "," + percAte.substring(3, 5);
				// Retirada do zero à esquerda do percentual
				if (percDe.startsWith("0")) {
					percDe = percDe.substring(1, percDe.length());
				}
				if (percAte.startsWith("0")) {
					percAte = percAte.substring(1, percAte.length());
				}
				percFaixa = percDe + "% A " + percAte + "%";
			}
			histPagamentosSumarizado.put("PERCFAIXA", percFaixa);
			// Copies the value set by L020102. If that row has not been read yet, this stores
			// null.
			histPagamentosSumarizado.put("QTDFONTESHISTPAG", qtdFontesConsultadasHistPag);
			histPagamentoQtdTitulosSumarizados = addOnCollection(histPagamentoQtdTitulosSumarizados, histPagamentosSumarizado);
		}
		
	}
}
