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
	private EntityFacade dwfEntityFacade;

	private NativeSql queLayout;

	private Map<String, String> mapDeCampos;

	private Collection<Ocorrencia> listaDeOcorrencias;

	private int qtdLinhasCarregadas;

	private boolean ehConciliacaoExtratoBancario;

	private void atualizaListaDeCampos() {
		this.processaCamposConta();
		// Missing bank and fine amounts default to "0" so later numeric use never sees an empty
		// value.
		if (StringUtils.getEmptyAsNull(this.mapDeCampos.get("BANCO")) == null) {
			this.mapDeCampos.put("BANCO", "0");
		}
		this.mapDeCampos.put("NOSSONUMERO",
				StringUtils.getNullAsEmpty(this.mapDeCampos.get("NOSSONUMERO")).trim());
		this.mapDeCampos.put("NUFIN", StringUtils.getNullAsEmpty(this.mapDeCampos.get("NUFIN")).trim());
		if (StringUtils.getEmptyAsNull(this.mapDeCampos.get("VALORMULTA")) == null) {
			this.mapDeCampos.put("VALORMULTA", "0");
		}
		// Date de Baixa
		if ((StringUtils.getEmptyAsNull(this.mapDeCampos.get("DATABAIXA")) == null)
				&& (StringUtils.getEmptyAsNull(this.mapDeCampos.get("DATABAIXADDMMYYYY")) != null)) {
			final String dtBaixa = this.mapDeCampos.get("DATABAIXADDMMYYYY");
			this.mapDeCampos.put("DATABAIXA",
					StringUtils.copy(dtBaixa, 1, 2) + StringUtils.copy(dtBaixa, 3, 2) + StringUtils.copy(dtBaixa, 7, 2));
		}
		if ((StringUtils.getEmptyAsNull(this.mapDeCampos.get("DATABAIXA")) == null)
				&& (StringUtils.getEmptyAsNull(this.mapDeCampos.get("DATABAIXAYYYYMMDD")) != null)) {
			final String dtBaixa = this.mapDeCampos.get("DATABAIXAYYYYMMDD");
			this.mapDeCampos.put("DATABAIXA",
					StringUtils.copy(dtBaixa, 7, 2) + StringUtils.copy(dtBaixa, 5, 2) + StringUtils.copy(dtBaixa, 3, 2));
		}
		if ((StringUtils.getEmptyAsNull(this.mapDeCampos.get("DATABAIXA")) == null)
				&& (StringUtils.getEmptyAsNull(this.mapDeCampos.get("DATABAIXAYYMMDD")) != null)) {
			final String dtBaixa = this.mapDeCampos.get("DATABAIXAYYMMDD");
			this.mapDeCampos.put("DATABAIXA",
					StringUtils.copy(dtBaixa, 5, 2) + StringUtils.copy(dtBaixa, 3, 2) + StringUtils.copy(dtBaixa, 1, 2));
		}
		// Date de Credito
		if ((StringUtils.getEmptyAsNull(this.mapDeCampos.get("DATACREDITO")) == null)
				&& (StringUtils.getEmptyAsNull(this.mapDeCampos.get("DATACREDITODDMMYY")) != null)) {
			final String dtCredito = this.mapDeCampos.get("DATACREDITODDMMYY");
			this.mapDeCampos.put("DATACREDITO",
					StringUtils.copy(dtCredito, 1, 2) + StringUtils.copy(dtCredito, 3, 2) + StringUtils.copy(dtCredito, 5, 2));
		}
		if ((StringUtils.getEmptyAsNull(this.mapDeCampos.get("DATACREDITO")) == null)
				&& (StringUtils.getEmptyAsNull(this.mapDeCampos.get("DATACREDITODDMMYYYY")) != null)) {
			final String dtCredito = this.mapDeCampos.get("DATACREDITODDMMYYYY");
			this.mapDeCampos.put("DATACREDITO",
					StringUtils.copy(dtCredito, 1, 2) + StringUtils.copy(dtCredito, 3, 2) + StringUtils.copy(dtCredito, 7, 2));
		}
		if ((StringUtils.getEmptyAsNull(this.mapDeCampos.get("DATACREDITO")) == null)
				&& (StringUtils.getEmptyAsNull(this.mapDeCampos.get("DATACREDITOYYYYMMDD")) != null)) {
			final String dtCredito = this.mapDeCampos.get("DATACREDITOYYYYMMDD");
			this.mapDeCampos.put("DATACREDITO",
					StringUtils.copy(dtCredito, 7, 2) + StringUtils.copy(dtCredito, 5, 2) + StringUtils.copy(dtCredito, 3, 2));
		}
		if ((StringUtils.getEmptyAsNull(this.mapDeCampos.get("DATACREDITO")) == null)
				&& (StringUtils.getEmptyAsNull(this.mapDeCampos.get("DATACREDITOYYMMDD")) != null)) {
			final String dtCredito = this.mapDeCampos.get("DATACREDITOYYMMDD");
			this.mapDeCampos.put("DATACREDITO",
					StringUtils.copy(dtCredito, 5, 2) + StringUtils.copy(dtCredito, 3, 2) + StringUtils.copy(dtCredito, 1, 2));
		}
		// Date de Vencimento
		if ((StringUtils.getEmptyAsNull(this.mapDeCampos.get("DATAVENCIMENTO")) == null)
				&& (StringUtils.getEmptyAsNull(this.mapDeCampos.get("DATAVENCIMENTODDMMYYYY")) != null)) {
			final String dtVencimento = this.mapDeCampos.get("DATAVENCIMENTODDMMYYYY");
			this.mapDeCampos.put("DATAVENCIMENTO", StringUtils.copy(dtVencimento, 1, 2) + StringUtils.copy(dtVencimento, 3, 2)
			+ StringUtils.copy(dtVencimento, 7, 2));
		}
		if ((StringUtils.getEmptyAsNull(this.mapDeCampos.get("DATAVENCIMENTO")) == null)
				&& (StringUtils.getEmptyAsNull(this.mapDeCampos.get("DATAVENCIMENTOYYYYMMDD")) != null)) {
			final String dtVencimento = this.mapDeCampos.get("DATAVENCIMENTOYYYYMMDD");
			this.mapDeCampos.put("DATAVENCIMENTO", StringUtils.copy(dtVencimento, 7, 2) + StringUtils.copy(dtVencimento, 5, 2)
			+ StringUtils.copy(dtVencimento, 3, 2));
		}
		if ((StringUtils.getEmptyAsNull(this.mapDeCampos.get("DATAVENCIMENTO")) == null)
				&& (StringUtils.getEmptyAsNull(this.mapDeCampos.get("DATAVENCIMENTOYYMMDD")) != null)) {
			final String dtVencimento = this.mapDeCampos.get("DATAVENCIMENTOYYMMDD");
			this.mapDeCampos.put("DATAVENCIMENTO", StringUtils.copy(dtVencimento, 5, 2) + StringUtils.copy(dtVencimento, 3, 2)
			+ StringUtils.copy(dtVencimento, 1, 2));
		}
		// Joins date, value and text with single spaces and trims the ends, so missing leading or
		// trailing parts leave no stray spaces, but an empty middle part leaves a double space.
		this.mapDeCampos.put("TEXTOCOMPLEMENTO", (StringUtils.getNullAsEmpty(this.mapDeCampos.get("DATACOMPLEMENTO")) + " "
				+ StringUtils.getNullAsEmpty(this.mapDeCampos.get("VALORCOMPLEMENTO")) + " " + StringUtils
				.getNullAsEmpty(this.mapDeCampos.get("TEXTOCOMPLEMENTO"))).trim());
	}



	private void limpaVariaveis() {
		// Limpa os campos de data/valor antes de ler a linha
		if (this.ehConciliacaoExtratoBancario) {
			this.mapDeCampos.put("DTLANC", null);
			this.mapDeCampos.put("VALOR", null);
		} else {
			this.mapDeCampos.put("DATABAIXA", null);
			this.mapDeCampos.put("DATACREDITO", null);
			this.mapDeCampos.put("DATAVENCIMENTO", null);
		}
	}

	private Ocorrencia processaLinha(final String linha, final int nroLinha, final BigDecimal codLayout, final int tipoIdentificador)
			throws Exception {
		int posicaoInicial, posicaoFinal;
		DynamicVO ocorrenciaVO = null;

		Ocorrencia ocorrencia = null;
		this.queLayout.setNamedParameter("CODIGO", codLayout);
		final ResultSet rs = this.queLayout.executeQuery();

		limpaVariaveis();
		String valor;
		if (rs.next()) {
			this.qtdLinhasCarregadas++;
			do {
				// POSINI is 1-based and inclusive and POSFIM is the inclusive end, so POSINI 5 and
				// POSFIM 10 take characters 4 to 9 counted from zero. Negative positions are
				// clamped to 0.
				posicaoInicial = Math.max(rs.getInt("POSINI") - 1, 0);
				posicaoFinal = Math.max(rs.getInt("POSFIM"), 0);
				valor = "";
				try {
					// A start past the line length, or a start after the end, throws, and the
					// field is stored as "".
					valor = linha.substring(posicaoInicial, Math.min(posicaoFinal, linha.length())).trim();
				} catch (final IndexOutOfBoundsException ignored) {
				}
				// Names are upper-cased and trimmed, and a later layout field with the same name
				// overwrites an earlier one.
				this.mapDeCampos.put(rs.getString("NOME").toUpperCase().trim(), valor);

				if (!this.ehConciliacaoExtratoBancario) {
					// Only the first successful lookup is kept. A missing record or a failed
					// lookup just leaves it null, so later fields may still try.
					if ((ocorrenciaVO == null) && (rs.getString("CODOCORRENCIA") != null)) {
						try {
							final Object[] keyValues = { codLayout, rs.getBigDecimal("SEQUENCIA"), (valor) };
							ocorrenciaVO = (DynamicVO) this.dwfEntityFacade
									.findEntityByPrimaryKeyAsVO("OcorrenciaBancariaRetorno", keyValues);
						} catch (final Exception ignored) {
						}
					}
				}
			} while (rs.next());
		}

		if (this.ehConciliacaoExtratoBancario) {
			this.atualizaListaDeCamposExtratoBancario();
		} else {
			this.atualizaListaDeCampos();
			// The first identifying line always yields an occurrence, even without a matched
			// record. After that, only matched lines do. Otherwise this returns null.
			if ((tipoIdentificador == 1) && ((ocorrenciaVO != null) || (this.listaDeOcorrencias.size() == 0))) {
				ocorrencia = gerarOcorrencia(ocorrenciaVO, nroLinha);
				this.listaDeOcorrencias.add(ocorrencia);
			}
		}
		rs.close();

		return ocorrencia;
	}

}
