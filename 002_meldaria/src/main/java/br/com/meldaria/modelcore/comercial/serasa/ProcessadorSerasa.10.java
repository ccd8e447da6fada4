package br.com.meldaria.modelcore.comercial.serasa;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.KeyGenerator;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.KeyGenerateEvent;
import br.com.meldaria.jape.keygen.SequenceKeyGen;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.fileparser.Row;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import com.meldaria.util.StringUtils;

import java.io.File;
import java.io.FileWriter;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ProcessadorSerasa {

	/**
	 * Constant names must match the trimmed feature codes exactly, because they are resolved with
	 * valueOf.
	 */
	public enum FEATUREF900 {
		SPF3, RKP9, BPRD, BPPG, BPDC
	}



	/**
	 * Collects parsed rows as column-to-value maps. Each F900 map carries CHAVE, CODFEAT and
	 * SUBTIPO and goes into collectionF900, which stays null until the first row is added.
	 */
	public static class InformacoesConsultaRelato {

		private Map<String, Object> msgConsultas;

		private Map<String, Object> anotacoesConsultaSPC;

		private Map<String, Object> capacidadePagamento;

		private Map<String, Object> riscoCreditoPerfil;

		private Collection<Map<String, Object>> collectionF900;


		/**
		 * The map here is local, so every call adds a separate entry to collectionF900.
		 */
		public void extractF900BPDC002(Row r) {
			Map<String, Object> recomendaCredito = new HashMap<String, Object>();
			recomendaCredito = addOnMap(recomendaCredito, "CHAVE", StringUtils.trim(r.getFieldValue("IDENTIFICADOR")));
			recomendaCredito.put("CODFEAT", "BPDC");
			recomendaCredito.put("SUBTIPO", "002");
			recomendaCredito.put("MENSAGEM", StringUtils.trim(r.getFieldValue("MENSAPV2")));
			this.collectionF900 = addOnCollection(this.collectionF900, recomendaCredito);
		}

		public void extractF900BPDC003(Row r) {
			Map<String, Object> recomendaCredito = new HashMap<String, Object>();
			recomendaCredito = addOnMap(recomendaCredito, "CHAVE", StringUtils.trim(r.getFieldValue("IDENTIFICADOR")));
			recomendaCredito.put("CODFEAT", "BPDC");
			recomendaCredito.put("SUBTIPO", "003");
			recomendaCredito.put("APROVADO", StringUtils.trim(r.getFieldValue("FLAGAPVREPR")));
			recomendaCredito.put("MENSAGEM", StringUtils.trim(r.getFieldValue("MENSAPVREPR")));
			recomendaCredito.put("QTDAPROVREPROV", r.asBigDecimalOrZero("QTDE"));
			this.collectionF900 = addOnCollection(this.collectionF900, recomendaCredito);
		}

		public void extractF900BPDC099(Row r) {
			Map<String, Object> recomendaCredito = new HashMap<String, Object>();
			recomendaCredito = addOnMap(recomendaCredito, "CHAVE", StringUtils.trim(r.getFieldValue("IDENTIFICADOR")));
			recomendaCredito.put("CODFEAT", "BPDC");
			recomendaCredito.put("SUBTIPO", "099");
			recomendaCredito.put("MENSAGEM", StringUtils.trim(r.getFieldValue("MENS")));
			this.collectionF900 = addOnCollection(this.collectionF900, recomendaCredito);
		}

		public void extractF900SPF3001(Row r) {
			// Clearing the field first makes addOnMap build a new map. If the map already added to
			// collectionF900 were reused, its entries would be overwritten and the same map would
			// appear twice.
			anotacoesConsultaSPC = null;
			anotacoesConsultaSPC = addOnMap(anotacoesConsultaSPC, "CHAVE",
					StringUtils.trim(r.getFieldValue("IDENTIFICADOR")));
			anotacoesConsultaSPC.put("CODFEAT", "SPF3");
			anotacoesConsultaSPC.put("SUBTIPO", "001");
			anotacoesConsultaSPC.put("DTINC", r.asTimestampSerasa("DATINC"));
			anotacoesConsultaSPC.put("DTVENC", r.asTimestampSerasa("DATVEN"));
			anotacoesConsultaSPC.put("TIPO", StringUtils.trim(r.getFieldValue("TPOPER")));
			anotacoesConsultaSPC.put("NUMCON", StringUtils.trim(r.getFieldValue("NUMCON")));
			anotacoesConsultaSPC.put("VLRTOT", r.asBigDecimalOrZero("VLRDEB"));
			this.collectionF900 = addOnCollection(this.collectionF900, anotacoesConsultaSPC);

		}

		public void extractF900SPF3002(Row r) {
			anotacoesConsultaSPC = null;
			anotacoesConsultaSPC = addOnMap(anotacoesConsultaSPC, "CHAVE",
					StringUtils.trim(r.getFieldValue("IDENTIFICADOR")));
			anotacoesConsultaSPC.put("CODFEAT", "SPF3");
			anotacoesConsultaSPC.put("SUBTIPO", "002");
			anotacoesConsultaSPC.put("NOMASS", StringUtils.trim(r.getFieldValue("NOMASS")));
			anotacoesConsultaSPC.put("CIDADE", StringUtils.trim(r.getFieldValue("CIDADE")));
			anotacoesConsultaSPC.put("UF", StringUtils.trim(r.getFieldValue("UF")));
			this.collectionF900 = addOnCollection(this.collectionF900, anotacoesConsultaSPC);
		}

		public void extractF900SPF3003(Row r) {
			anotacoesConsultaSPC = null;
			anotacoesConsultaSPC = addOnMap(anotacoesConsultaSPC, "CHAVE",
					StringUtils.trim(r.getFieldValue("IDENTIFICADOR")));
			anotacoesConsultaSPC.put("CODFEAT", "SPF3");
			anotacoesConsultaSPC.put("SUBTIPO", "003");
			anotacoesConsultaSPC.put("ORIGEM", StringUtils.trim(r.getFieldValue("ORIGEM")));
			this.collectionF900 = addOnCollection(this.collectionF900, anotacoesConsultaSPC);
		}

		public void extractF900SPF3004(Row r) {
			anotacoesConsultaSPC = null;
			anotacoesConsultaSPC = addOnMap(anotacoesConsultaSPC, "CHAVE",
					StringUtils.trim(r.getFieldValue("IDENTIFICADOR")));
			anotacoesConsultaSPC.put("CODFEAT", "SPF3");
			anotacoesConsultaSPC.put("SUBTIPO", "004");
			anotacoesConsultaSPC.put("VLRTOT", r.asBigDecimalOrZero("VRTOT"));
			this.collectionF900 = addOnCollection(this.collectionF900, anotacoesConsultaSPC);
		}

		public void extractF900SPF3005(Row r) {
			anotacoesConsultaSPC = null;
			anotacoesConsultaSPC = addOnMap(anotacoesConsultaSPC, "CHAVE",
					StringUtils.trim(r.getFieldValue("IDENTIFICADOR")));
			anotacoesConsultaSPC.put("CODFEAT", "SPF3");
			anotacoesConsultaSPC.put("SUBTIPO", "005");
			anotacoesConsultaSPC.put("QUANTIDADE", r.asBigDecimalOrZero("QTDETOTAL"));
			anotacoesConsultaSPC.put("REFMEN", StringUtils.trim(r.getFieldValue("DATAMEN")));
			anotacoesConsultaSPC.put("REFMAI", StringUtils.trim(r.getFieldValue("DATAMAI")));
			anotacoesConsultaSPC.put("VLRTOT", r.asBigDecimalOrZero("VLRULTIMA"));
			anotacoesConsultaSPC.put("ORIGEM", StringUtils.trim(r.getFieldValue("ORIGEM")));
			anotacoesConsultaSPC.put("DESCRICAO", StringUtils.trim(r.getFieldValue("DESCRICAO")));
			this.collectionF900 = addOnCollection(this.collectionF900, anotacoesConsultaSPC);
		}

		public void extractF900SPF3006(Row r) {
			anotacoesConsultaSPC = null;
			anotacoesConsultaSPC = addOnMap(anotacoesConsultaSPC, "CHAVE",
					StringUtils.trim(r.getFieldValue("IDENTIFICADOR")));
			anotacoesConsultaSPC.put("CODFEAT", "SPF3");
			anotacoesConsultaSPC.put("SUBTIPO", "006");
			anotacoesConsultaSPC.put("DTPROC", r.asTimestampSerasa("DATCON"));
			anotacoesConsultaSPC.put("NOMASS", StringUtils.trim(r.getFieldValue("NOMASS")));
			anotacoesConsultaSPC.put("CNPJASS", StringUtils.trim(r.getFieldValue("CNPJASS")));
			this.collectionF900 = addOnCollection(this.collectionF900, anotacoesConsultaSPC);
		}

		public void extractF900SPF3007(Row r) {
			anotacoesConsultaSPC = null;
			anotacoesConsultaSPC = addOnMap(anotacoesConsultaSPC, "CHAVE",
					StringUtils.trim(r.getFieldValue("IDENTIFICADOR")));
			anotacoesConsultaSPC.put("CODFEAT", "SPF3");
			anotacoesConsultaSPC.put("SUBTIPO", "007");
			anotacoesConsultaSPC.put("QUANTIDADE", r.asBigDecimalOrZero("QTDETOTAL"));
			anotacoesConsultaSPC.put("REFATUAL", StringUtils.trim(r.getFieldValue("DATAATUAL")));
			anotacoesConsultaSPC.put("QUANTATUAL", r.asBigDecimalOrZero("QTDEATUAL"));
			anotacoesConsultaSPC.put("QUANTMES1", r.asBigDecimalOrZero("QTDEMES1"));
			anotacoesConsultaSPC.put("QUANTMES2", r.asBigDecimalOrZero("QTDEMES2"));
			anotacoesConsultaSPC.put("QUANTMES3", r.asBigDecimalOrZero("QTDEMES3"));
			anotacoesConsultaSPC.put("QUANTMES4", r.asBigDecimalOrZero("QTDEMES4"));
			anotacoesConsultaSPC.put("QUANTMES5", r.asBigDecimalOrZero("QTDEMES5"));
			anotacoesConsultaSPC.put("QUANTMES6", r.asBigDecimalOrZero("QTDEMES6"));
			this.collectionF900 = addOnCollection(this.collectionF900, anotacoesConsultaSPC);
		}

		public void extractF900BPPG0(Row r) {
			// Cleared for the same reason as the SPF3 extractors, so every row added to
			// collectionF900 is its own map.
			this.capacidadePagamento = null;
			this.capacidadePagamento = addOnMap(this.capacidadePagamento, "CHAVE",
					StringUtils.trim(r.getFieldValue("IDENTIFICADOR")));
			this.capacidadePagamento.put("CODFEAT", "BPPG");
			this.capacidadePagamento.put("SUBTIPO", "0");
			this.capacidadePagamento.put("MENSAGEM", StringUtils.trim(r.getFieldValue("MENSAGEM")));
			this.collectionF900 = addOnCollection(this.collectionF900, this.capacidadePagamento);
		}

		public void extractF900BPPG1(Row r) {
			this.capacidadePagamento = null;
			this.capacidadePagamento = addOnMap(this.capacidadePagamento, "CHAVE",
					StringUtils.trim(r.getFieldValue("IDENTIFICADOR")));
			this.capacidadePagamento.put("CODFEAT", "BPPG");
			this.capacidadePagamento.put("SUBTIPO", "1");
			this.capacidadePagamento.put("CAPACIDADE", r.asBigDecimalOrZero("CAPACIDADE"));
			this.collectionF900 = addOnCollection(this.collectionF900, this.capacidadePagamento);
		}

		public void extractF900RKP9001(Row r) {
			this.riscoCreditoPerfil = null;
			this.riscoCreditoPerfil = addOnMap(this.riscoCreditoPerfil, "CHAVE",
					StringUtils.trim(r.getFieldValue("IDENTIFICADOR")));
			this.riscoCreditoPerfil.put("CODFEAT", "RKP9");
			this.riscoCreditoPerfil.put("SUBTIPO", "001");
			this.riscoCreditoPerfil.put("DTPROC", r.asTimestampSerasa("DATA"));
			this.riscoCreditoPerfil.put("PRINAD", r.asBigDecimalOrZero("PRINAD"));
			this.riscoCreditoPerfil.put("MEDIA", StringUtils.trim(r.getFieldValue("MEDIA")));
			this.collectionF900 = addOnCollection(this.collectionF900, this.riscoCreditoPerfil);
		}

		public void extractF900BPPG009(Row r) {
			this.riscoCreditoPerfil = null;
			this.riscoCreditoPerfil = addOnMap(this.riscoCreditoPerfil, "CHAVE",
					StringUtils.trim(r.getFieldValue("IDENTIFICADOR")));
			this.riscoCreditoPerfil.put("CODFEAT", "BPPG");
			this.riscoCreditoPerfil.put("SUBTIPO", "009");
			this.riscoCreditoPerfil.put("CODRET", r.asBigDecimalOrZero("CODRET"));
			this.riscoCreditoPerfil.put("MENSAGEM", StringUtils.trim(r.getFieldValue("MENSAGEM")));
			this.collectionF900 = addOnCollection(this.collectionF900, this.riscoCreditoPerfil);
		}

		/**
		 * Records nothing when the message contains the normal-end text. msgConsultas is reused
		 * across calls, so a later T999 row overwrites MSG and CODMSG in the same map.
		 */
		public void extractT999(Row r) {
			String msg = StringUtils.trim(r.getFieldValue("MENSAGEM"));
			if (!msg.contains("PROCESSO ENCERRADO NORMALMENTE")) {
				this.msgConsultas = addOnMap(this.msgConsultas, "CODOPCAO", "T999");
				this.msgConsultas.put("MSG", msg);
				this.msgConsultas.put("CODMSG", r.asBigDecimal("CODIGO"));
			}
		}

		/**
		 * CODCONS is tried first and CODFEAT only when it is absent. valueOf throws
		 * IllegalArgumentException for any trimmed code that is not one of the constants.
		 */
		private FEATUREF900 getFeatureF900(Row r) throws IllegalArgumentException {
			String featureStr = r.getFieldValue("CODCONS"); // Quando for feature
			if (featureStr == null) {
				featureStr = r.getFieldValue("CODFEAT");// Quando for F900
			}
			return FEATUREF900.valueOf(StringUtils.trim(featureStr));
		}

		private Timestamp montaFieldDataHora(final String dataHora) throws ParseException {
			SimpleDateFormat sf = new SimpleDateFormat("yyyyMMddHHmmss");
			Timestamp timeConvert = null;
			try {
				timeConvert = new Timestamp(sf.parse(dataHora).getTime());
			} catch (Exception ignore) {
				SimpleDateFormat sf2 = new SimpleDateFormat("ddMMyyyyHH:mm:ss");
				timeConvert = new Timestamp(sf2.parse(dataHora).getTime());
			}
			return timeConvert;
		}

		private Map<String, Object> concatOnMap(Map<String, Object> map, String key, String value, String joinner) {
			if (map == null) {
				map = new HashMap<String, Object>();
			}
			final String oldValue = (String) map.get(key);
			if (oldValue != null) {
				value = oldValue + joinner + value;
			}
			map.put(key, value);
			return map;
		}

		/**
		 * Creates the map when null. Callers must keep the returned reference, since a new
		 * instance replaces the null they passed.
		 */
		private Map<String, Object> addOnMap(Map<String, Object> map, String key, Object value) {
			if (map == null) {
				map = new HashMap<String, Object>();
			}
			map.put(key, value);
			return map;
		}

		/**
		 * Creates the list when null and keeps insertion order. Callers must reassign the result,
		 * as every extractor does.
		 */
		private Collection<Map<String, Object>> addOnCollection(Collection<Map<String, Object>> collection,
				Map<String, Object> map) {
			if (collection == null) {
				collection = new ArrayList<Map<String, Object>>();
			}
			collection.add(map);
			return collection;
		}

		public void saveAtDatabase(JdbcWrapper jdbc, EntityFacade dwfEntityFacade, Map<String, Object> map,
				String table, String entityName, BigDecimal nuConsulta) throws Exception {

			// Same as the full overload with hasSequencia set to true, so a generated SEQUENCIA
			// column is always added.
			saveAtDatabase(jdbc, dwfEntityFacade, map, table, entityName, nuConsulta, true);

		}

		public void saveAtDatabase(JdbcWrapper jdbc, EntityFacade dwfEntityFacade, Map<String, Object> map,
				String table, String entityName, BigDecimal nuConsulta, boolean hasSequencia) throws Exception {
			StringBuffer fields = new StringBuffer();
			Collection<Object> parameters = new ArrayList<Object>();
			NativeSql sql = null;
			try {
				// A null or empty map writes nothing. Otherwise NUCONSULTA, and SEQUENCIA when
				// requested, always come first, so the map must not carry those keys itself or the
				// INSERT names the column twice.
				if (map != null && !map.isEmpty()) {
					StringBuffer values = new StringBuffer();
					fields.append("NUCONSULTA, ");
					values.append("?, ");
					parameters.add(nuConsulta);

					if (hasSequencia) {
						// GERANDO VALOR PARA SEQUENCIA

						DynamicVO vo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance(entityName);
						vo.setProperty("NUCONSULTA", nuConsulta);

						EntityDAO dao = dwfEntityFacade.getDAOInstance(entityName);
						// The key generator is built from the entity's SEQUENCIA field descriptor,
						// so entityName must map a persistent field with that name. The value
						// object carries NUCONSULTA when the key is generated.
						KeyGenerator keyGen = new SequenceKeyGen(dao.getSQLProvider().getPkObjectUID(),
								(EntityPropertyDescriptor) dao.getSQLProvider().getPersistentFieldsByName()
										.get("SEQUENCIA"),
								dao);

						BigDecimal sequencia = (BigDecimal) keyGen
								.generateKey(new KeyGenerateEvent(dao, jdbc, (EntityVO) vo));
						fields.append("SEQUENCIA, ");
						values.append("?, ");
						parameters.add(sequencia);
					}

					// Columns and placeholders are appended in the same pass over the entries, so
					// each column lines up with its parameter whatever order the HashMap yields.
					// Each map key is written as a column name of the target table.
					Iterator<Map.Entry<String, Object>> ite = map.entrySet().iterator();
					while (ite.hasNext()) {
						Map.Entry<String, Object> entry = ite.next();
						fields.append(entry.getKey());
						values.append("?");
						parameters.add(entry.getValue());

						if (ite.hasNext()) {
							fields.append(",");
							values.append(",");
						}
					}

					sql = new NativeSql(jdbc);
					sql.appendSql("INSERT INTO ");
					sql.appendSql(table);
					sql.appendSql(" ( ").appendSql(fields.toString()).appendSql(" )");
					sql.appendSql(" VALUES ( ").appendSql(values.toString()).appendSql(" )");
					sql.addParameter(parameters);

					sql.executeUpdate();
				}
			} finally {
				// Runs whether the insert succeeds or throws. When the map was empty, sql is still
				// null here.
				NativeSql.releaseResources(sql);
			}
		}

	}

	public static class InformacoesConsultaBureau {

	}

	/**
	 * Faz gravação em disco, Retorno e/ou envio das consultas
	 */
	public void gravarArquivo(String conteudo, Boolean isRetorno) {

		String nomeArquivo;

		try {
			final String repositorio = MGECoreParameter.getParameterAsString("mge.repositorio.arq.serasa");

			// When the repository parameter is empty, nothing is written and no error is raised.
			if (StringUtils.isEmpty(repositorio))
				return;

			if (isRetorno == true)
				nomeArquivo = "Serasa_Retorno_";
			else
				nomeArquivo = "Serasa_Envio_";

			// File names have one-second resolution, as in Serasa_Envio_ddMMyyyy_HHmmss.txt. Two
			// writes of the same kind within one second target the same file, and FileWriter
			// replaces its contents.
			SimpleDateFormat formatoData = new SimpleDateFormat("ddMMyyyy_HHmmss");
			Calendar data = Calendar.getInstance();

			nomeArquivo += (formatoData.format(data.getTime()) + ".txt");

			File newTextFile = new File(repositorio, nomeArquivo);
			FileWriter fw = new FileWriter(newTextFile);

			fw.write(conteudo);
			fw.close();
		} catch (Exception e) {
			// Failures are only printed. The caller never learns that the file was not written.
			e.printStackTrace();
		}
	}

	/**
	 * One row of payment history. It is either a quantity row, which has no month or total, or a
	 * monthly row whose values add up into total.
	 */
	private static class LinhaHistoricoPagamento {
		public InformacoesConsultaRelato info;
		String mes;
		Collection<String> descricao = new ArrayList<String>();
		Collection<BigDecimal> valor = new ArrayList<BigDecimal>();
		Collection<BigDecimal> percentual = new ArrayList<BigDecimal>();
		BigDecimal total = BigDecimal.ZERO;
		boolean isQuantidade = false;

		public LinhaHistoricoPagamento(boolean isQuantidade) {
			this.isQuantidade = isQuantidade;
		}

		/**
		 * The three collections stay parallel, one entry per column. Only non-quantity rows add to
		 * total, and a null value is skipped instead of failing.
		 */
		private void addColumn(String descricao, BigDecimal valor, BigDecimal percentual) {
			this.descricao.add(descricao);
			this.valor.add(valor);
			this.percentual.add(percentual);

			if (!isQuantidade && (valor != null))
				total = total.add(valor);
		}

		private void prepareInsert(BigDecimal nuConsulta, BigDecimal sequencia, NativeSql queryInsert)
				throws Exception {

			String[] desc = descricao.toArray(new String[descricao.size()]);
			BigDecimal[] valor = this.valor.toArray(new BigDecimal[this.valor.size()]);
			BigDecimal[] perc = this.percentual.toArray(new BigDecimal[this.percentual.size()]);

			// The formatter exists only for monthly rows, and mes must be in MM/yy form. It is
			// stored as the first day of that month.
			SimpleDateFormat sdf = null;
			if (!isQuantidade)
				sdf = new SimpleDateFormat("MM/yy");

			queryInsert.setNamedParameter("NUCONSULTA", nuConsulta);
			queryInsert.setNamedParameter("SEQUENCIA", sequencia);

			if (isQuantidade)
				queryInsert.setNamedParameter("QTDFONTESHISTPAG", info.qtdFontesConsultadasHistPag);
			else
				queryInsert.setNamedParameter("MES", new Date(sdf.parse(mes).getTime()));

			int grupo = 1;

			// Groups are numbered from 1, so the first column added fills DESCR1, VALOR1 and
			// PERC1. The insert must declare a named group for every column added.
			for (int i = 0; i < descricao.size(); i++) {
				queryInsert.setNamedParameter("DESCR" + grupo, desc[i]);
				queryInsert.setNamedParameter("VALOR" + grupo, valor[i]);
				queryInsert.setNamedParameter("PERC" + grupo, perc[i]);
				grupo++;
			}

			// Only monthly rows bind TOTAL. Quantity rows bind QTDFONTESHISTPAG instead of MES.
			if (!isQuantidade)
				queryInsert.setNamedParameter("TOTAL", total);

		}
	}
	
}
