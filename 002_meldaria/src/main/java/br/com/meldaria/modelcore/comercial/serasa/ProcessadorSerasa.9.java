package br.com.meldaria.modelcore.comercial.serasa;

import br.com.meldaria.modelcore.fileparser.Row;
import com.meldaria.util.StringUtils;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ProcessadorSerasa {

	/**
	 * Gathers the parsed records of one credit consultation. Each extractXxx method handles one
	 * record kind. Repeating kinds are appended to a collection of maps keyed by field name.
	 * Single-instance kinds keep one map that later records overwrite.
	 */
	public static class InformacoesConsultaRelato {

		Map<String, Object> endTelAlt = null;

		private Map<String, Object> msgConsultas;

		private Collection<Map<String, Object>> recheque;

		private Collection<Map<String, Object>> consultaCreditoCheque;

		private Map<String, Object> detalheConsultaCredCheque;

		private Collection<Map<String, Object>> participacaoSocietaria;

		private Collection<Map<String, Object>> chequeRecheque;

		private Collection<Map<String, Object>> contumanciaSustacao;

		private Collection<Map<String, Object>> resumoConcentre;

		private Collection<Map<String, Object>> detalhePendPagamento;

		private Collection<Map<String, Object>> detalheChequeSemFundo;

		private Collection<Map<String, Object>> detalheProtesto;

		private Collection<Map<String, Object>> detalheAcoesJudiciais;

		private Collection<Map<String, Object>> detalheFalencias;

		private Collection<Map<String, Object>> detalheDividaVencida;

		private Collection<Map<String, Object>> endTelAlternativos;

		private Map<String, Object> anotacoesConsultaSPC;

		private Collection<Map<String, Object>> collectionF900;

		/**
		 * Each call appends a new map, so one entry is kept per company-participation record, in
		 * arrival order.
		 */
		public void extractB352(Row r) {
			Map<String, Object> partSocietaria = null;

			partSocietaria = addOnMap(partSocietaria, "EMPRESA", StringUtils.trim(r.getFieldValue("EMPRESA")));
			partSocietaria.put("CNPJ", StringUtils.trim(r.getFieldValue("CNPJ")));
			partSocietaria.put("PARTIC", StringUtils.trim(r.getFieldValue("PARTIC")));
			partSocietaria.put("ESTADO", StringUtils.trim(r.getFieldValue("ESTADO")));
			partSocietaria.put("SITUACAO", StringUtils.trim(r.getFieldValue("SITUACAO")));
			partSocietaria.put("DTINIPARTIC", r.asTimestampSerasa("DTINIPARTIC"));
			partSocietaria.put("DTULTATU", r.asTimestampSerasa("DTULTATU"));
			participacaoSocietaria = addOnCollection(participacaoSocietaria, partSocietaria);
		}

		/**
		 * Holds one map, not a collection. A later B353 record overwrites every key, so only the
		 * last record's counts remain.
		 */
		public void extractB353(Row r) {
			detalheConsultaCredCheque = addOnMap(detalheConsultaCredCheque, "QTDETOTALCRED",
					r.asBigDecimal("QTDETOTALCRED"));
			detalheConsultaCredCheque.put("QTDEMES1CRED", r.asBigDecimal("QTDEMES1CRED"));
			detalheConsultaCredCheque.put("QTDEMES2CRED", r.asBigDecimal("QTDEMES2CRED"));
			detalheConsultaCredCheque.put("QTDEMES3CRED", r.asBigDecimal("QTDEMES3CRED"));
			detalheConsultaCredCheque.put("QTDETOTALCHEQ", r.asBigDecimal("QTDETOTALCHEQ"));
			detalheConsultaCredCheque.put("QTDEATUALCHEQ", r.asBigDecimal("QTDEATUALCHEQ"));
			detalheConsultaCredCheque.put("QTDEMES1CHEQ", r.asBigDecimal("QTDEMES1CHEQ"));
			detalheConsultaCredCheque.put("QTDEMES2CHEQ", r.asBigDecimal("QTDEMES2CHEQ"));
			detalheConsultaCredCheque.put("QTDEMES3CHEQ", r.asBigDecimal("QTDEMES3CHEQ"));
		}

		public void extractB354(Row r) {
			Map<String, Object> consultas = null;

			consultas = addOnMap(consultas, "DTOCORR", r.asTimestampSerasa("DTOCORR"));
			consultas.put("ORIGEM", StringUtils.trim(r.getFieldValue("ORIGEM")));
			consultas.put("MODALIDADE", StringUtils.trim(r.getFieldValue("MODALIDADE")));
			consultas.put("TIPOMOEDA", StringUtils.trim(r.getFieldValue("TIPOMOEDA")));
			consultas.put("VALOR", StringUtils.trim(r.getFieldValue("VALOR")));
			consultaCreditoCheque = addOnCollection(consultaCreditoCheque, consultas);
		}

		/**
		 * The local map hides the field named recheque. Entries go into chequeRecheque, and the
		 * recheque field is not touched here.
		 */
		public void extractB373(Row r) {
			Map<String, Object> recheque = null;

			recheque = addOnMap(recheque, "NOMECORRENT", StringUtils.trim(r.getFieldValue("NOMECORRENT")));
			recheque.put("DTABERTURADACTA", StringUtils.trim(r.getFieldValue("DTABERTURADACTA")));
			recheque.put("MSGSITUACTA", StringUtils.trim(r.getFieldValue("MSGSITUACTA")));
			recheque.put("BANCO", StringUtils.trim(r.getFieldValue("BANCO")));
			recheque.put("AGENCIA", StringUtils.trim(r.getFieldValue("AGENCIA")));
			recheque.put("CTACORRENTE", StringUtils.trim(r.getFieldValue("CTACORRENTE")));
			recheque.put("CHQINICIAL", StringUtils.trim(r.getFieldValue("CHQINICIAL")));
			recheque.put("CHQFINAL", StringUtils.trim(r.getFieldValue("CHQFINAL")));
			recheque.put("MOTIVO", StringUtils.trim(r.getFieldValue("MOTIVO")));
			chequeRecheque = addOnCollection(chequeRecheque, recheque);
		}

		public void extractB355(Row r) {
			Map<String, Object> sustacao = null;

			sustacao = addOnMap(sustacao, "DTOCORR", r.asTimestampSerasa("DTOCORR"));
			sustacao.put("ORIGEM", StringUtils.trim(r.getFieldValue("ORIGEM")));
			sustacao.put("AGENCIA", StringUtils.trim(r.getFieldValue("AGENCIA")));
			sustacao.put("CONTACORR", StringUtils.trim(r.getFieldValue("CONTACORR")));
			sustacao.put("CHINICIAL", StringUtils.trim(r.getFieldValue("CHINICIAL")));
			sustacao.put("CHFINAL", StringUtils.trim(r.getFieldValue("CHFINAL")));
			sustacao.put("MOTIVOSUSTA", StringUtils.trim(r.getFieldValue("MOTIVOSUSTA")));
			sustacao.put("QTDEOCORR", StringUtils.trim(r.getFieldValue("QTDEOCORR")));
			contumanciaSustacao = addOnCollection(contumanciaSustacao, sustacao);
		}

		public void extractB357(Row r) {
			extractResumoConcentre(r);
		}

		public void extractB359(Row r) {
			extractResumoConcentre(r);
		}

		public void extractB361(Row r) {
			extractResumoConcentre(r);
		}

		public void extractB363(Row r) {
			extractResumoConcentre(r);
		}

		public void extractB365(Row r) {
			extractResumoConcentre(r);
		}

		public void extractB367(Row r) {
			extractResumoConcentre(r);
		}

		public void extractB358(Row r) {
			Map<String, Object> map = null;

			map = addOnMap(map, "DTOCORR", r.asTimestampSerasa("DTOCORR"));
			map.put("SIGLAMOD", StringUtils.trim(r.getFieldValue("SIGLAMOD")));
			map.put("PRINCIPAL", StringUtils.trim(r.getFieldValue("PRINCIPAL")));
			map.put("TIPOMOEDA", StringUtils.trim(r.getFieldValue("TIPOMOEDA")));
			map.put("VALOR", StringUtils.trim(r.getFieldValue("VALOR")));
			map.put("CONTRATO", StringUtils.trim(r.getFieldValue("CONTRATO")));
			map.put("ORIGEM", StringUtils.trim(r.getFieldValue("ORIGEM")));
			map.put("FILIAL", StringUtils.trim(r.getFieldValue("FILIAL")));
			map.put("QTDEOCORR", StringUtils.trim(r.getFieldValue("QTDEOCORR")));
			map.put("CODBANCO", StringUtils.trim(r.getFieldValue("CODBANCO")));
			map.put("SUBJUDX", StringUtils.trim(r.getFieldValue("SUBJUDX")));
			map.put("UF", StringUtils.trim(r.getFieldValue("UF")));
			detalhePendPagamento = addOnCollection(detalhePendPagamento, map);
		}

		public void extractB360(Row r) {
			Map<String, Object> map = null;

			map = addOnMap(map, "DTOCORR", r.asTimestampSerasa("DTOCORR"));
			map.put("NUMCHEQUE", StringUtils.trim(r.getFieldValue("NUMCHEQUE")));
			map.put("ALINEA", StringUtils.trim(r.getFieldValue("ALINEA")));
			map.put("QTDE", StringUtils.trim(r.getFieldValue("QTDE")));
			map.put("TIPOMOEDA", StringUtils.trim(r.getFieldValue("TIPOMOEDA")));
			map.put("VALOR", StringUtils.trim(r.getFieldValue("VALOR")));
			map.put("BANCO", StringUtils.trim(r.getFieldValue("BANCO")));
			map.put("AGENCIA", StringUtils.trim(r.getFieldValue("AGENCIA")));
			map.put("CIDADE", StringUtils.trim(r.getFieldValue("CIDADE")));
			map.put("UF", StringUtils.trim(r.getFieldValue("UF")));
			map.put("QTDEOCORR", StringUtils.trim(r.getFieldValue("QTDEOCORR")));
			map.put("TIPOCONTA", StringUtils.trim(r.getFieldValue("TIPOCONTA")));
			map.put("CONTA", StringUtils.trim(r.getFieldValue("CONTA")));
			detalheChequeSemFundo = addOnCollection(detalheChequeSemFundo, map);
		}

		public void extractB362(Row r) {
			Map<String, Object> map = null;

			map = addOnMap(map, "DTOCORR", r.asTimestampSerasa("DTOCORR"));
			map.put("TIPOMOEDA", StringUtils.trim(r.getFieldValue("TIPOMOEDA")));
			map.put("VALOR", StringUtils.trim(r.getFieldValue("VALOR")));
			map.put("CARTORIO", StringUtils.trim(r.getFieldValue("CARTORIO")));
			map.put("CIDADE", StringUtils.trim(r.getFieldValue("CIDADE")));
			map.put("UF", StringUtils.trim(r.getFieldValue("UF")));
			map.put("QTDEOCORR", StringUtils.trim(r.getFieldValue("QTDEOCORR")));
			// The protest date is read from the field DATA and kept as trimmed text, not converted
			// like DTOCORR.
			map.put("DTPROT", StringUtils.trim(r.getFieldValue("DATA")));
			detalheProtesto = addOnCollection(detalheProtesto, map);
		}

		public void extractB364(Row r) {
			Map<String, Object> map = null;

			map = addOnMap(map, "DTOCORR", r.asTimestampSerasa("DTOCORR"));
			map.put("NATUREZA", StringUtils.trim(r.getFieldValue("NATUREZA")));
			map.put("PRINCIPAL", StringUtils.trim(r.getFieldValue("PRINCIPAL")));
			map.put("TIPOMOEDA", StringUtils.trim(r.getFieldValue("TIPOMOEDA")));
			map.put("VALOR", StringUtils.trim(r.getFieldValue("VALOR")));
			map.put("DISTRIBUID", StringUtils.trim(r.getFieldValue("DISTRIBUID")));
			map.put("VARA", StringUtils.trim(r.getFieldValue("VARA")));
			map.put("CIDADE", StringUtils.trim(r.getFieldValue("CIDADE")));
			map.put("UF", StringUtils.trim(r.getFieldValue("UF")));
			map.put("QTDEOCORR", StringUtils.trim(r.getFieldValue("QTDEOCORR")));
			detalheAcoesJudiciais = addOnCollection(detalheAcoesJudiciais, map);
		}

		public void extractB366(Row r) {
			Map<String, Object> map = null;

			// The occurrence date here is kept as trimmed text, unlike the other detail records,
			// which convert DTOCORR with asTimestampSerasa.
			map = addOnMap(map, "DATAOCOR", StringUtils.trim(r.getFieldValue("DATAOCOR")));
			map.put("TIPOOCOR", StringUtils.trim(r.getFieldValue("TIPOOCOR")));
			map.put("CNPJPIE", StringUtils.trim(r.getFieldValue("CNPJPIE")));
			map.put("EMPRESA", StringUtils.trim(r.getFieldValue("EMPRESA")));
			map.put("TOTALOCOR", StringUtils.trim(r.getFieldValue("TOTALOCOR")));
			map.put("QUALIF", StringUtils.trim(r.getFieldValue("QUALIF")));
			map.put("VARACIVIL", StringUtils.trim(r.getFieldValue("VARACIVIL")));
			detalheFalencias = addOnCollection(detalheFalencias, map);
		}

		public void extractB368(Row r) {
			Map<String, Object> map = null;

			map = addOnMap(map, "DTOCORR", r.asTimestampSerasa("DTOCORR"));
			map.put("MODALID", StringUtils.trim(r.getFieldValue("MODALID")));
			map.put("TIPOMOEDA", StringUtils.trim(r.getFieldValue("TIPOMOEDA")));
			map.put("VALOR", StringUtils.trim(r.getFieldValue("VALOR")));
			map.put("TITULO", StringUtils.trim(r.getFieldValue("TITULO")));
			map.put("ORIGEM", StringUtils.trim(r.getFieldValue("ORIGEM")));
			map.put("LOCAL", StringUtils.trim(r.getFieldValue("LOCAL")));
			map.put("QTDEOCORR", StringUtils.trim(r.getFieldValue("QTDEOCORR")));
			detalheDividaVencida = addOnCollection(detalheDividaVencida, map);
		}

		/**
		 * Starts an alternative address entry that extractB3702 completes and appends. endTelAlt
		 * is cleared first so this record does not write into the map the previous B3702 already
		 * appended. A B3702 with no B3701 before it reuses whatever endTelAlt holds.
		 */
		public void extractB3701(Row r) {
			endTelAlt = null;
			endTelAlt = addOnMap(endTelAlt, "DDDDOTEL", r.asBigDecimal("DDDDOTEL"));
			// With both DDD and number present, NROFONE is the formatted String of their
			// concatenation. With only the number, it is the raw BigDecimal. With no number, there
			// is no NROFONE key at all.
			if (r.getFieldValue("DDDDOTEL") != null && r.getFieldValue("NROFONE") != null) {
				endTelAlt.put("NROFONE", StringUtils.trim(StringUtils.formataTelefone3(
						String.valueOf(r.asBigDecimal("DDDDOTEL")) + String.valueOf(r.asBigDecimal("NROFONE")))));
			} else if (r.getFieldValue("DDDDOTEL") == null && r.getFieldValue("NROFONE") != null) {
				endTelAlt.put("NROFONE", r.asBigDecimal("NROFONE"));
			}
			endTelAlt.put("ENDERECO", StringUtils.trim(r.getFieldValue("ENDERECO")));
			endTelAlt.put("BAIRRO", StringUtils.trim(r.getFieldValue("BAIRRO")));
			endTelAlt.put("CEP", StringUtils.formataCep(r.getFieldValue("CEP")));
		}

		/**
		 * Must follow extractB3701. The entry reaches endTelAlternativos only here, so a B3701
		 * never followed by a B3702 is dropped.
		 */
		public void extractB3702(Row r) {
			endTelAlt = addOnMap(endTelAlt, "CIDADE", StringUtils.trim(r.getFieldValue("CIDADE")));
			endTelAlt.put("UF", StringUtils.trim(r.getFieldValue("UF")));
			endTelAlt.put("NOME", StringUtils.trim(r.getFieldValue("NOME")));
			endTelAlternativos = addOnCollection(endTelAlternativos, endTelAlt);
		}

		/**
		 * Shared by B357, B359, B361, B363, B365 and B367, so all six land in resumoConcentre with
		 * the same keys. DATAMENOR and DATAMAIOR are read untrimmed as yyyyMM: "202403" gives year
		 * "2024" and month "03", which meses turns into "MAR", so PERIODO reads like "MAR/2024 a
		 * OUT/2024". The month part must be exactly "01" to "12". Any other text, including
		 * trailing spaces, makes the month null. A null date throws NullPointerException. A value
		 * under four characters throws StringIndexOutOfBoundsException.
		 */
		private void extractResumoConcentre(Row r) {

			Map<String, String> meses = new HashMap<String, String>();
			meses.put("01", "JAN");
			meses.put("02", "FEV");
			meses.put("03", "MAR");
			meses.put("04", "ABR");
			meses.put("05", "MAI");
			meses.put("06", "JUN");
			meses.put("07", "JUL");
			meses.put("08", "AGO");
			meses.put("09", "SET");
			meses.put("10", "OUT");
			meses.put("11", "NOV");
			meses.put("12", "DEZ");

			Map<String, Object> resumo = null;
			resumo = addOnMap(resumo, "QTDETOTAL", r.asBigDecimal("QTDETOTAL"));
			resumo.put("DESCRICAO", StringUtils.trim((r.getFieldValue("DESCRICAO"))));
			String dataMenor = r.getFieldValue("DATAMENOR");
			String anoMenor = dataMenor.substring(0, 4);
			String mesMenor = meses.get(dataMenor.substring(4, dataMenor.length()));

			String dataMaior = r.getFieldValue("DATAMAIOR");
			String anoMaior = dataMaior.substring(0, 4);
			String mesMaior = meses.get(dataMaior.substring(4, dataMaior.length()));
			resumo.put("PERIODO", mesMenor + "/" + anoMenor + " a " + mesMaior + "/" + anoMaior);

			resumo.put("DATAMENOR", StringUtils.trim(r.getFieldValue("DATAMENOR")));
			resumo.put("DATAMAIOR", StringUtils.trim(r.getFieldValue("DATAMAIOR")));
			resumo.put("VLRULTIMA", r.asBigDecimal("VLRULTIMA"));
			resumo.put("ORIGEM", StringUtils.trim(r.getFieldValue("ORIGEM")));
			// UF is added only when the row has that field. Rows without it yield maps with no UF
			// key rather than a null value.
			if (r.contains("UF")) {
				resumo.put("UF", StringUtils.trim(r.getFieldValue("UF")));
			}
			resumoConcentre = addOnCollection(resumoConcentre, resumo);
		}

		/**
		 * The three IP20 extractors write the same keys into the single msgConsultas map, so only
		 * the last message of any of these kinds survives. The source fields CDOPCAO and CDOMSG
		 * are stored under CODOPCAO and CODMSG.
		 */
		public void extractIP20RTMI(Row r) {
			msgConsultas = addOnMap(msgConsultas, "CODOPCAO", StringUtils.trim(r.getFieldValue("CDOPCAO")));
			msgConsultas.put("MSG", StringUtils.trim(r.getFieldValue("MSG")));
			msgConsultas.put("CODMSG", r.asBigDecimal("CDOMSG"));
		}

		public void extractIP20RTME(Row r) {
			msgConsultas = addOnMap(msgConsultas, "CODOPCAO", StringUtils.trim(r.getFieldValue("CDOPCAO")));
			msgConsultas.put("MSG", StringUtils.trim(r.getFieldValue("MSG")));
			msgConsultas.put("CODMSG", r.asBigDecimal("CDOMSG"));
		}

		public void extractIP20RTMC(Row r) {
			msgConsultas = addOnMap(msgConsultas, "CODOPCAO", StringUtils.trim(r.getFieldValue("CDOPCAO")));
			msgConsultas.put("MSG", StringUtils.trim(r.getFieldValue("MSG")));
			msgConsultas.put("CODMSG", r.asBigDecimal("CDOMSG"));
		}

		/**
		 * The map is reset before building so each record becomes its own entry in collectionF900
		 * instead of rewriting the one appended before.
		 */
		public void extractF900SPF3000(Row r) {
			anotacoesConsultaSPC = null;
			anotacoesConsultaSPC = addOnMap(anotacoesConsultaSPC, "CHAVE",
					StringUtils.trim(r.getFieldValue("IDENTIFICADOR")));
			anotacoesConsultaSPC.put("CODFEAT", "SPF3");
			anotacoesConsultaSPC.put("SUBTIPO", "000");
			anotacoesConsultaSPC.put("TIPO", StringUtils.trim(r.getFieldValue("TIPO")));
			anotacoesConsultaSPC.put("MENSAGEM", StringUtils.trim(r.getFieldValue("MENSAGEM")));
			collectionF900 = addOnCollection(collectionF900, anotacoesConsultaSPC);
		}

		/**
		 * Every F900 extractor appends to the same collectionF900. Entries are told apart only by
		 * CODFEAT and SUBTIPO. SUBTIPO is a String, so "0" and "000" are different values.
		 */
		public void extractF900BPRD0(Row r) {
			Map<String, Object> rendaEstimada = new HashMap<String, Object>();

			rendaEstimada = addOnMap(rendaEstimada, "CHAVE", StringUtils.trim(r.getFieldValue("IDENTIFICADOR")));
			rendaEstimada.put("CODFEAT", "BPRD");
			rendaEstimada.put("SUBTIPO", "0");
			rendaEstimada.put("MENSAGEM", StringUtils.trim(r.getFieldValue("MSG")));
			collectionF900 = addOnCollection(collectionF900, rendaEstimada);
		}

		public void extractF900BPRD1(Row r) {
			Map<String, Object> rendaEstimada = new HashMap<String, Object>();

			rendaEstimada = addOnMap(rendaEstimada, "CHAVE", StringUtils.trim(r.getFieldValue("IDENTIFICADOR")));
			rendaEstimada.put("CODFEAT", "BPRD");
			rendaEstimada.put("SUBTIPO", "1");
			// FATOR is kept as a BigDecimal from the RENDA field, while the message variant in
			// extractF900BPRD0 stores MENSAGEM instead.
			rendaEstimada.put("FATOR", r.asBigDecimalOrZero("RENDA"));
			collectionF900 = addOnCollection(collectionF900, rendaEstimada);
		}

		public void extractF900BPDC001(Row r) {
			Map<String, Object> recomendaCredito = new HashMap<String, Object>();

			recomendaCredito = addOnMap(recomendaCredito, "CHAVE", StringUtils.trim(r.getFieldValue("IDENTIFICADOR")));
			recomendaCredito.put("CODFEAT", "BPDC");
			recomendaCredito.put("SUBTIPO", "001");
			recomendaCredito.put("GRAUAPROV", StringUtils.trim(r.getFieldValue("GRAUAPV")));
			recomendaCredito.put("MENSAGEM", StringUtils.trim(r.getFieldValue("MENSAPV1")));
			collectionF900 = addOnCollection(collectionF900, recomendaCredito);
		}

	}

}
