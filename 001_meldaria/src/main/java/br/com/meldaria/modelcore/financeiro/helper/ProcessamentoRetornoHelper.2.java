package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Map;

public class ProcessamentoRetornoHelper {

	private Collection<Ocorrencia> listaDeOcorrencias;

	private Map<String, String> mapDeCampos;

	private EntityFacade dwfEntityFacade;

	private NativeSql queLayout;
	private boolean ehConciliacaoExtratoBancario;
	private int qtdLinhasCarregadas;

	private void atualizaListaDeCampos() {

		//Carrega os campos da conta
		processaCamposConta();

		//Trata os campos necessários para funcionar independentemente do que nao foi populado
		if (StringUtils.getEmptyAsNull(mapDeCampos.get("BANCO")) == null) {
			// A bank of "0" stands in when none was read, so later steps always find a value.
			mapDeCampos.put("BANCO", "0");
		}
		mapDeCampos.put("NOSSONUMERO", StringUtils.getNullAsEmpty(mapDeCampos.get("NOSSONUMERO")).trim());
		mapDeCampos.put("NUFIN", StringUtils.getNullAsEmpty(mapDeCampos.get("NUFIN")).trim());
		if (StringUtils.getEmptyAsNull(mapDeCampos.get("VALORMULTA")) == null) {
			mapDeCampos.put("VALORMULTA", "0");
		}

		//Determina a data dependendo do formato padronizado do campo
		if ((StringUtils.getEmptyAsNull(mapDeCampos.get("DATABAIXA")) == null) &&
				(StringUtils.getEmptyAsNull(mapDeCampos.get("DATABAIXADDMMYYYY")) != null)) {
			String dtBaixa = mapDeCampos.get("DATABAIXADDMMYYYY");
			// Each date target is filled by the first format present, in this order. This one
			// turns DDMMYYYY into DDMMYY with 1-based copy(position, length), dropping the century
			// digits.
			mapDeCampos.put("DATABAIXA", StringUtils.copy(dtBaixa, 1, 2) +
					StringUtils.copy(dtBaixa, 3, 2) +
					StringUtils.copy(dtBaixa, 7, 2)
					);
		}
		if ((StringUtils.getEmptyAsNull(mapDeCampos.get("DATABAIXA")) == null) &&
				(StringUtils.getEmptyAsNull(mapDeCampos.get("DATABAIXAYYYYMMDD")) != null)) {
			String dtBaixa = mapDeCampos.get("DATABAIXAYYYYMMDD");
			// YYYYMMDD becomes DDMMYY by taking day at 7, month at 5 and the last two year digits
			// at 3.
			mapDeCampos.put("DATABAIXA", StringUtils.copy(dtBaixa, 7, 2) +
					StringUtils.copy(dtBaixa, 5, 2) +
					StringUtils.copy(dtBaixa, 3, 2)
					);
		}
		if ((StringUtils.getEmptyAsNull(mapDeCampos.get("DATABAIXA")) == null) &&
				(StringUtils.getEmptyAsNull(mapDeCampos.get("DATABAIXAYYMMDD")) != null)) {
			String dtBaixa = mapDeCampos.get("DATABAIXAYYMMDD");
			// YYMMDD is reversed into DDMMYY.
			mapDeCampos.put("DATABAIXA", StringUtils.copy(dtBaixa, 5, 2) +
					StringUtils.copy(dtBaixa, 3, 2) +
					StringUtils.copy(dtBaixa, 1, 2)
					);
		}
		if ((StringUtils.getEmptyAsNull(mapDeCampos.get("DATACREDITO")) == null) &&
				(StringUtils.getEmptyAsNull(mapDeCampos.get("DATACREDITODDMMYY")) != null)) {
			String dtCredito = mapDeCampos.get("DATACREDITODDMMYY");
			// Already DDMMYY, so this keeps the first six characters in the same order.
			mapDeCampos.put("DATACREDITO", StringUtils.copy(dtCredito, 1, 2) +
					StringUtils.copy(dtCredito, 3, 2) +
					StringUtils.copy(dtCredito, 5, 2)
					);
		}
		if ((StringUtils.getEmptyAsNull(mapDeCampos.get("DATACREDITO")) == null) &&
				(StringUtils.getEmptyAsNull(mapDeCampos.get("DATACREDITODDMMYYYY")) != null)) {
			String dtCredito = mapDeCampos.get("DATACREDITODDMMYYYY");
			mapDeCampos.put("DATACREDITO", StringUtils.copy(dtCredito, 1, 2) +
					StringUtils.copy(dtCredito, 3, 2) +
					StringUtils.copy(dtCredito, 7, 2)
					);
		}
		if ((StringUtils.getEmptyAsNull(mapDeCampos.get("DATACREDITO")) == null) &&
				(StringUtils.getEmptyAsNull(mapDeCampos.get("DATACREDITOYYYYMMDD")) != null)) {
			String dtCredito = mapDeCampos.get("DATACREDITOYYYYMMDD");
			mapDeCampos.put("DATACREDITO", StringUtils.copy(dtCredito, 7, 2) +
					StringUtils.copy(dtCredito, 5, 2) +
					StringUtils.copy(dtCredito, 3, 2)
					);
		}
		if ((StringUtils.getEmptyAsNull(mapDeCampos.get("DATACREDITO")) == null) &&
				(StringUtils.getEmptyAsNull(mapDeCampos.get("DATACREDITOYYMMDD")) != null)) {
			String dtCredito = mapDeCampos.get("DATACREDITOYYMMDD");
			mapDeCampos.put("DATACREDITO", StringUtils.copy(dtCredito, 5, 2) +
					StringUtils.copy(dtCredito, 3, 2) +
					StringUtils.copy(dtCredito, 1, 2)
					);
		}
		if ((StringUtils.getEmptyAsNull(mapDeCampos.get("DATAVENCIMENTO")) == null) &&
				(StringUtils.getEmptyAsNull(mapDeCampos.get("DATAVENCIMENTODDMMYYYY")) != null)) {
			String dtVencimento = mapDeCampos.get("DATAVENCIMENTODDMMYYYY");
			mapDeCampos.put("DATAVENCIMENTO", StringUtils.copy(dtVencimento, 1, 2) +
					StringUtils.copy(dtVencimento, 3, 2) +
					StringUtils.copy(dtVencimento, 7, 2)
					);
		}
		if ((StringUtils.getEmptyAsNull(mapDeCampos.get("DATAVENCIMENTO")) == null) &&
				(StringUtils.getEmptyAsNull(mapDeCampos.get("DATAVENCIMENTOYYYYMMDD")) != null)) {
			String dtVencimento = mapDeCampos.get("DATAVENCIMENTOYYYYMMDD");
			mapDeCampos.put("DATAVENCIMENTO", StringUtils.copy(dtVencimento, 7, 2) +
					StringUtils.copy(dtVencimento, 5, 2) +
					StringUtils.copy(dtVencimento, 3, 2)
					);
		}
		if ((StringUtils.getEmptyAsNull(mapDeCampos.get("DATAVENCIMENTO")) == null) &&
				(StringUtils.getEmptyAsNull(mapDeCampos.get("DATAVENCIMENTOYYMMDD")) != null)) {
			String dtVencimento = mapDeCampos.get("DATAVENCIMENTOYYMMDD");
			mapDeCampos.put("DATAVENCIMENTO", StringUtils.copy(dtVencimento, 5, 2) +
					StringUtils.copy(dtVencimento, 3, 2) +
					StringUtils.copy(dtVencimento, 1, 2)
					);
		}		

		//Atualiza a concatenacao dos campos de complemento
		mapDeCampos.put("TEXTOCOMPLEMENTO", (StringUtils.getNullAsEmpty(mapDeCampos.get("DATACOMPLEMENTO")) + " " +
				StringUtils.getNullAsEmpty(mapDeCampos.get("VALORCOMPLEMENTO")) + " " +
				StringUtils.getNullAsEmpty(mapDeCampos.get("TEXTOCOMPLEMENTO"))).trim());
	}

	/** Limpa os campos para nao carregar os do registro anterior */
	private void limpaVariaveis() {
		if (ehConciliacaoExtratoBancario) {
			mapDeCampos.put("DTLANC", null);
			mapDeCampos.put("VALOR", null);
		} else {
			mapDeCampos.put("DATABAIXA", null);
			mapDeCampos.put("DATACREDITO", null);
			mapDeCampos.put("DATAVENCIMENTO", null);
		}
	}

	private Ocorrencia processaLinha(String linha, int nroLinha, BigDecimal codLayout,
	                                 int tipoIdentificador) throws Exception {
		DynamicVO ocorrenciaVO = null;
		Ocorrencia ocorrencia = null;

		//Carrega as partes da linha
		queLayout.setNamedParameter("CODIGO", codLayout);
		ResultSet rs = queLayout.executeQuery();
		// Cleared before parsing because the date conversions below only fill a field that is
		// still empty, so a value left from the previous line would block them.
		limpaVariaveis();
		if (rs.next()) {
			// Counted once per line whose layout returned at least one field.
			qtdLinhasCarregadas++;

			do {
				// POSINI and POSFIM are 1-based inclusive positions. POSINI 5 and POSFIM 10 give
				// substring(4, 10), which is characters 5 to 10. The end is cut to the line
				// length. A start past the end throws, and the field then stays "".
				int posicaoInicial = Math.max(rs.getInt("POSINI") - 1, 0);
				int posicaoFinal = Math.max(rs.getInt("POSFIM"), 0);
				String valor = "";
				try {
					valor = linha.substring(posicaoInicial, Math.min(posicaoFinal, linha.length())).trim();
				} catch (IndexOutOfBoundsException ignored) {
				}
				// Keys are upper-cased and trimmed. A later field with the same name overwrites
				// the earlier one.
				mapDeCampos.put(rs.getString("NOME").toUpperCase().trim(), valor);

				if (!ehConciliacaoExtratoBancario) {
					// Only the first field that has CODOCORRENCIA and finds a match sets the
					// occurrence. A failed lookup leaves it null, so later such fields still try.
					if ((ocorrenciaVO == null) && (rs.getString("CODOCORRENCIA") != null)) {
						try {
							var keyValues = new Object[3];
							keyValues[0] = codLayout;
							keyValues[1] = rs.getBigDecimal("SEQUENCIA");
							keyValues[2] = valor;
							ocorrenciaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OcorrenciaBancariaRetorno",
							                                                          keyValues);
						} catch (Exception ignore) {
						}
					}
				}
			} while (rs.next());
		}

		if (ehConciliacaoExtratoBancario) {
			atualizaListaDeCamposExtratoBancario();
		} else {
			//Determina uma ocorrencia para a linha sendo carregada
			atualizaListaDeCampos();
			// Only identifier type 1 produces an occurrence. The first one in the list is created
			// even without a matching record.
			if ((tipoIdentificador == 1) && ((ocorrenciaVO != null) || (listaDeOcorrencias.size() == 0))) {
				ocorrencia = gerarOcorrencia(ocorrenciaVO, nroLinha);
				listaDeOcorrencias.add(ocorrencia);
			}
		}
		rs.close();
		return ocorrencia;
	}

}
