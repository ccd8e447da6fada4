package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.serasa.ProcessadorSerasa;
import br.com.meldaria.modelcore.helper.cartaovisita.CartaoVisitaHelper;
import br.com.meldaria.modelcore.helper.pesquisa.PesquisaHelper;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.ejb.SessionBean;

public class ConsultaSerasaSPBean implements SessionBean {

	private static SimpleDateFormat DDMMYYYY = new SimpleDateFormat("dd/MM/yyyy");

	public class DataResult {
		public PesquisaHelper.ResultSearch cartao;
		public List<Layout> data = new ArrayList<Layout>();
		public Map<String, String> info = new HashMap<String, String>();
		public BigDecimal limiteCredito;
		public BigDecimal limiteCreditoAtual;
		public BigDecimal qtdDiasExpira;
		public BigDecimal nuConsulta;
		public String dataConsulta;
		public String dataExpiraCons;
	}

	/**
	 * Fills cartao and the credit fields of dataResult. A partner or prospect code takes
	 * precedence over the stored Serasa query. When neither code nor nuConsulta is given,
	 * dataResult is left unchanged.
	 */
	private void buildCard(JdbcWrapper jdbc, EntityFacade dwfEntityFacade, String cpfCnpj, String produtoSerasa,
			BigDecimal codParc, BigDecimal codProspect, BigDecimal nuConsulta, DataResult dataResult) throws Exception {
		if (!BigDecimalUtil.isEmpty(codParc) || !BigDecimalUtil.isEmpty(codProspect)) {
			String entityName = codParc != null ? "Parceiro" : "ParceiroProspect";
			DynamicVO parcProspVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(entityName,
					new Object[] { codParc != null ? codParc : codProspect });
			// Only partners carry a current credit limit; for prospects limiteCreditoAtual stays
			// unset.
			if (!BigDecimalUtil.isEmpty(codParc))
				dataResult.limiteCreditoAtual = parcProspVO.asBigDecimalOrZero("LIMCRED");
			// A zero or missing analysis interval on the record falls back to the system-wide day
			// interval parameter.
			if (BigDecimalUtil.isEmpty(parcProspVO.asBigDecimalOrZero("INTERVANALISCRED")))
				dataResult.qtdDiasExpira = (BigDecimal) MGECoreParameter
						.getParameter("mgecom.intervalo.dias.consulta.serasa");
			else
				dataResult.qtdDiasExpira = parcProspVO.asBigDecimalOrZero("INTERVANALISCRED");
			dataResult.cartao = CartaoVisitaHelper.buildFromVO(dwfEntityFacade, jdbc, entityName, parcProspVO);
			// The Serasa-based card below is built only when no partner or prospect code is given.
			return;
		}
		if (nuConsulta != null)
			try {
				DynamicVO dadosCadastraisVO = (DynamicVO) dwfEntityFacade
						.findEntityByPrimaryKeyAsVO("InformacaoGeralSerasa", new Object[] { nuConsulta });
				Map<String, Object> data = new HashMap<String, Object>();
				CartaoVisitaHelper.SearchFieldMetadata fm = new CartaoVisitaHelper.SearchFieldMetadata();
				// RELATO builds a company card keyed on RAZAO. Any other product builds a person
				// card keyed on NOME.
				if (isProdutoRelato(produtoSerasa)) {
					dataResult.cartao = new PesquisaHelper.ResultSearch();
					dataResult.cartao.pkField = "NUCONSULTA";
					dataResult.cartao.allPks = Arrays.asList(new String[] { "NUCONSULTA" });
					dataResult.cartao.fieldsMetadata = new ArrayList<>();
					dataResult.cartao.descriptionField = "RAZAO";
					// The list holds this same map by reference, so the puts below still reach the
					// card.
					dataResult.cartao.data = Arrays.asList(new Map[] { data });
					data.put("NUCONSULTA", dadosCadastraisVO.asBigDecimal("NUCONSULTA").toString());
					data.put("RAZAO", dadosCadastraisVO.asString("RAZAO"));

					fm.entityName = "InformacaoGeralSerasa";
					fm.fieldName = "CGCCPF";
					fm.description = "CPF/CNPJ";
					fm.type = "S";
					dataResult.cartao.fieldsMetadata.add(fm);
					data.put("CGCCPF", StringUtils.formataCgcCpf(cpfCnpj));

					fm = new CartaoVisitaHelper.SearchFieldMetadata();
					fm.entityName = "InformacaoGeralSerasa";
					fm.fieldName = "DESCRSITRF";
					fm.description = "Situação do CNPJ";
					fm.type = "S";
					dataResult.cartao.fieldsMetadata.add(fm);
					data.put("DESCRSITRF", dadosCadastraisVO.asString("DESCRSITRF"));
					fm = new CartaoVisitaHelper.SearchFieldMetadata();
					fm.entityName = "InformacaoGeralSerasa";
					fm.fieldName = "NOMEFANTASIA";
					fm.description = "Empresa";
					fm.type = "S";
					dataResult.cartao.fieldsMetadata.add(fm);
					data.put("NOMEFANTASIA", dadosCadastraisVO.asString("NOMEFANTASIA"));
					fm = new CartaoVisitaHelper.SearchFieldMetadata();
					fm.entityName = "InformacaoGeralSerasa";
					fm.fieldName = "HOMEPAGE";
					fm.description = "Homepage";
					fm.type = "L";
					dataResult.cartao.fieldsMetadata.add(fm);
					if (!"http://".equals(dadosCadastraisVO.asString("HOMEPAGE")))
						data.put("HOMEPAGE", dadosCadastraisVO.asString("HOMEPAGE"));
					fm = new CartaoVisitaHelper.SearchFieldMetadata();
					fm.entityName = "InformacaoGeralSerasa";
					fm.fieldName = "RAMOATV";
					fm.description = "Ramo atividade";
					fm.type = "S";
					dataResult.cartao.fieldsMetadata.add(fm);
					data.put("RAMOATV", dadosCadastraisVO.asString("RAMOATV"));
					fm = new CartaoVisitaHelper.SearchFieldMetadata();
					fm.entityName = "InformacaoGeralSerasa";
					fm.fieldName = "FONECOM";
					fm.description = "Telefone";
					fm.type = "S";
					dataResult.cartao.fieldsMetadata.add(fm);
					data.put("FONECOM", dadosCadastraisVO.asString("FONECOM"));

				} else {
					dataResult.cartao = new PesquisaHelper.ResultSearch();
					dataResult.cartao.pkField = "NUCONSULTA";
					dataResult.cartao.allPks = Arrays.asList(new String[] { "NUCONSULTA" });
					dataResult.cartao.fieldsMetadata = new ArrayList<>();
					dataResult.cartao.descriptionField = "NOME";
					dataResult.cartao.data = Arrays.asList(new Map[] { data });
					data.put("NUCONSULTA", dadosCadastraisVO.asBigDecimal("NUCONSULTA").toString());
					data.put("NOME", dadosCadastraisVO.asString("NOME"));
					// Codes outside 1 to 3 map to null, so SITCPF is then stored as null.
					Map<BigDecimal, String> situacao = new HashMap<BigDecimal, String>();
					situacao.put(new BigDecimal(1), "ATIVO");
					situacao.put(new BigDecimal(2), "REGULAR");
					situacao.put(new BigDecimal(3), "PENDENTE DE REGULARIZAÇÃO");

					fm = new CartaoVisitaHelper.SearchFieldMetadata();
					fm.entityName = "InformacaoGeralSerasa";
					fm.fieldName = "SITCPF";
					fm.description = "Situação do CPF";
					fm.type = "S";
					dataResult.cartao.fieldsMetadata.add(fm);
					data.put("SITCPF", situacao.get(dadosCadastraisVO.asBigDecimal("SITCPF")));

					fm = new CartaoVisitaHelper.SearchFieldMetadata();
					fm.entityName = "InformacaoGeralSerasa";
					fm.fieldName = "DATANASC";
					fm.description = "Data Nascimento";
					fm.type = "D";
					dataResult.cartao.fieldsMetadata.add(fm);
					// DATANASC is only put when present and is formatted as dd/MM/yyyy.
					if (dadosCadastraisVO.asTimestamp("DATANASC") != null)
						data.put("DATANASC", DDMMYYYY.format(dadosCadastraisVO.asTimestamp("DATANASC")));
					fm = new CartaoVisitaHelper.SearchFieldMetadata();
					fm.entityName = "InformacaoGeralSerasa";
					fm.fieldName = "FONERES";
					fm.description = "Telefone";
					fm.type = "S";
					dataResult.cartao.fieldsMetadata.add(fm);
					data.put("FONERES", dadosCadastraisVO.asString("FONERES"));
					fm = new CartaoVisitaHelper.SearchFieldMetadata();
					fm.entityName = "InformacaoGeralSerasa";
					fm.fieldName = "ENDERECO";
					fm.description = "Endereço";
					fm.type = "S";
					dataResult.cartao.fieldsMetadata.add(fm);
					data.put("ENDERECO", dadosCadastraisVO.asString("ENDERECO"));
				}

			} catch (Exception e) {
				return;
			}
	}

	/**
	 * Runs the stored Serasa response for nuConsulta through ProcessadorSerasa again, using the
	 * document, partner and prospect saved with it. Returns the processor's query number. If there
	 * is no row or no stored response, the given nuConsulta is returned.
	 */
	private BigDecimal reprocessaConsulta(JdbcWrapper jdbc, EntityFacade dwfEntityFacade, BigDecimal nuConsulta,
			String produtoSerasa) throws Exception {
		StringBuffer respostaSerasa = null;
		NativeSql queTSERACS = new NativeSql(jdbc);
		queTSERACS.loadSql(getClass(), "queTSERACS.sql");
		queTSERACS.setNamedParameter("NUCONSULTA", nuConsulta);
		queTSERACS.setReuseStatements(true);
		ResultSet rsTSERACS = queTSERACS.executeQuery();
		if (rsTSERACS.next() && rsTSERACS.getClob("RESPOSTA") != null) {
			char[] bytes = getClobToChar(rsTSERACS.getClob("RESPOSTA"));
			if (bytes != null) {
				respostaSerasa = new StringBuffer();
				respostaSerasa.append(bytes);
				Map<String, String> resposta = new HashMap<String, String>();
				// The stored text is handed to the processor under the key "reprocessamento".
				resposta.put("reprocessamento", respostaSerasa.toString());
				ProcessadorSerasa processor = new ProcessadorSerasa();
				nuConsulta = processor.processar(jdbc, dwfEntityFacade, resposta, produtoSerasa,
						rsTSERACS.getString("DOCUMENTO"), rsTSERACS.getBigDecimal("CODPARC"),
						rsTSERACS.getBigDecimal("CODPAP"));
			}
		}
		return nuConsulta;
	}

	// Reads the whole CLOB in a single read; a partial read is reported as a persistence error.
	private char[] getClobToChar(Clob clob) throws Exception {
		char[] result = null;
		if (clob != null) {
			Reader reader = clob.getCharacterStream();
			// The array size comes from the CLOB length cast to int.
			char[] charArray = new char[(int) clob.length()];
			int charsReaden = reader.read(charArray);
			// A read that returns 0 or -1 passes this check. An empty CLOB therefore yields a
			// zero-length array, not an error. For example, a length of 5000 with 4096 chars read
			// throws CORE_E03518.
			if (charsReaden > 0 && charsReaden != (int) clob.length()) {
				throw (PersistenceError) SKError.registry(TSLevel.ERROR, "CORE_E03518",
						new PersistenceError("Erro ao ler coluna CLOB (larg: " + clob.length() + ", lidos:"
								+ charsReaden + ")."));
			}
			result = charArray;
		}
		return result;
	}

	/**
	 * Exact, case-sensitive match; null gives false.
	 */
	private boolean isProdutoRelato(String produtoSerasa) {
		return "RELATO".equals(produtoSerasa);
	}
}
