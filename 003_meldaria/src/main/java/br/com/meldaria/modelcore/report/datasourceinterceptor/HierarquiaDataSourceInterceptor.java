/*
 * Reformats hierarchy codes in report rows. For each registered pair of report type and field, it
 * finds the entity, builds or reuses that entity's mask and returns the value passed through
 * MGEUtils.applyMask. Other values pass through untouched. The field-to-entity table is static and
 * filled once at class load, while masks are cached per interceptor instance.
 */
package br.com.meldaria.modelcore.report.datasourceinterceptor;

import br.com.meldaria.modelcore.util.BuilderHierarqUtil;
import br.com.meldaria.modelcore.util.JRDataSetMeldaria;
import br.com.meldaria.modelcore.util.MGEReportBuilder;
import br.com.meldaria.modelcore.util.MGEUtils;

import com.meldaria.util.BigDecimalUtil;

import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRField;

public class HierarquiaDataSourceInterceptor implements JRDataSetMeldaria.DataSourceInterceptor {

	/**
	 * Masks keyed by entity name, built on first use and kept for this instance's lifetime.
	 */
	private Map<String, int[]> mascaraPorEntidade = new HashMap<String, int[]>();

	/**
	 * Keys take the form "tipoRelatorio.campo"; for example "FINRNATR.Natureza Pai" maps to
	 * "natureza".
	 */
	private static final Map<String, String> entidades = new HashMap<String, String>();

	static {
		addChaveEntidade("BASRCUS", "Código", "centro.resultado");
		addChaveEntidade("BASRCUS", "Cód.do Pai", "centro.resultado");
		addChaveEntidade("FINRNATR", "Centro de Resultado", "centro.resultado");
		addChaveEntidade("FINRNATR", "Natureza", "natureza");
		addChaveEntidade("FINRNATR", "Natureza Pai", "natureza");
	}

	private static void addChaveEntidade(String tipoRelatorio, String nomeCampo, String entidade) {
		entidades.put(tipoRelatorio + "." + nomeCampo, entidade);
		// Also registers the stripped form of the field name, so a lookup matches whether the
		// field carries the raw header text or its stripped version.
		entidades.put(tipoRelatorio + "." + MGEReportBuilder.stripSpecialChars(nomeCampo), entidade);
	}

	@Override
	public Object interceptFieldValue(JRDataSetMeldaria dataSet, String tipoRelatorio, JRField field, Object value)
			throws Exception {
		// Null values are returned as null without any lookup.
		if (value != null) {
			// Busca a entidade do campo no relatório (esse nome é igual ao texto do
			// cabeçalho)
			String nomeEntidade = entidades.get(tipoRelatorio + "." + field.getName());

			if (nomeEntidade != null) {
				int[] mascara = getMascara(nomeEntidade);
				// The value is turned into a BigDecimal through its string form before the mask is
				// applied.
				value = MGEUtils.applyMask(mascara, BigDecimalUtil.valueOf(String.valueOf(value)));
			}
		}
		return value;
	}

	private int[] getMascara(String entidade) throws Exception {
		int[] mascara;
		// A cached entry is reused without calling the builder again, even when the cached mask is
		// null.
		if (mascaraPorEntidade.containsKey(entidade)) {
			mascara = mascaraPorEntidade.get(entidade);
		} else {
			mascara = BuilderHierarqUtil.buildMascaraEntidade(entidade);
			mascaraPorEntidade.put(entidade, mascara);
		}
		return mascara;
	}

}
