package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.event.TransactionListener;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.StringUtils;

public class CabecalhoNotaListener extends PersistenceEventAdapter implements TransactionListener {

	/**
	 * Valida o indicador de negociável em multimodal. Se for nulo, deixa como "0".
	 */
	private void validaIndicadoNegociavelMultimodal(DynamicVO notaVO) {
		if (notaVO.asString("INDNEGMODAL") == null) {
			notaVO.setProperty("INDNEGMODAL", "0");
		}
	}

	/**
	 * Preenche a série com zeros à esquerda.
	 */
	private String preencheSerieComZeroAEsquerda(String serieNfse) {
		String serieNfseTratada = "";
		if (serieNfse != null) {
			// Null gives ""; length 1 or 2 is left-padded to three digits, e.g. "7" -> "007", "12"
			// -> "012"; any other length, including three, gives "000".
			serieNfseTratada = serieNfse.length() == 1 ? "00".concat(serieNfse)
					: serieNfse.length() == 2 ? "0".concat(serieNfse) : "000";
		}
		return serieNfseTratada;
	}

	/**
	 * Verifica se a Top Tipo de Operação da Nota possui configuração associada à um tipo de operação de Pré-venda
	 * parametrizada na chave mge.cod.top.pre.venda.
	 * 
	 * @throws Exception
	 */
	private boolean ehPreVenda(DynamicVO topVO) throws Exception {
		int codTopPreVenda = MGECoreParameter.getParameterAsInt("mge.cod.top.pre.venda");
		// A parameter of zero or less never matches, so pre-sale detection stays off until a
		// positive code is set.
		return codTopPreVenda > 0 && codTopPreVenda == topVO.asInt("CODTIPOPER");
	}

	/**
	 * Se o parâmetro 'EXIGNATCFR' estiver ligado e a nota for diferente dos tipos financeiros sem
	 * validação de natureza e centro de resultado, a Natureza deve ser informada.
	 * 
	 * @throws Exception
	 */
	private void validaNatureza(DynamicVO notaVO) throws Exception {
		String tipMovsSemValidacao = (String) MGECoreParameter
				.getParameter("fin.lista.tipmov.sem.validacao.natureza.centro.resultado");
		// The exemption list is checked as a substring, so a TIPMOV is exempt if its text appears
		// anywhere in the parameter value. An empty list exempts nothing.
		if (StringUtils.isEmpty(tipMovsSemValidacao)
				|| tipMovsSemValidacao.indexOf(notaVO.asString("TIPMOV")) == -1) {
			boolean exigeNatureza = (Boolean) MGECoreParameter.getParameter("fin.exige.natureza.financeiro");
			if (exigeNatureza && notaVO.asInt("CODNAT") == 0
					&& !JapeSession.getPropertyAsBoolean("pedido.transferencia.filiais.libera.cr.nat", Boolean.FALSE)) {
				String msg = "Erro na nota. A Natureza deve ser informada.\nO parâmetro 'EXIGNATCFR' está ligado.";
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E00899",
						new IllegalArgumentException(msg));
			}
		}
	}

	/**
	 * Se o contato informado não estiver cadastrado para o parceiro joga uma exceção.
	 * 
	 * @throws Exception
	 */
	private void validaContato(DynamicVO notaVO) throws Exception {
		if (notaVO.asBigDecimal("CODCONTATO") != null) {
			// Any failure of the lookup, not only a missing row, is reported as an unregistered
			// contact. A null CODPARC is looked up as zero.
			try {
				EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Contato",
						new Object[] { notaVO.asBigDecimalOrZero("CODPARC"), notaVO.asBigDecimalOrZero("CODCONTATO") });
			} catch (Exception e) {
				throw (IllegalArgumentException) SKError.registry(
						TSLevel.ERROR,
						"CORE_E00900",
						new IllegalArgumentException("O contato " + notaVO.asBigDecimalOrZero("CODCONTATO")
								+ " não foi cadastrado para o parceiro " + notaVO.asBigDecimalOrZero("CODPARC")));
			}
		}
	}

	/**
	 * Se o parâmetro 'EXIGCRCFR' estiver ligado e a nota for diferente dos tipos financeiros sem
	 * validação de natureza e centro de resultado, o Centro de Resultado deve ser informado.
	 * 
	 * @throws Exception
	 */
	private void validaCentroResultado(DynamicVO notaVO) throws Exception {
		String tipMovsSemValidacao = (String) MGECoreParameter
				.getParameter("fin.lista.tipmov.sem.validacao.natureza.centro.resultado");
		if (StringUtils.isEmpty(tipMovsSemValidacao)
				|| tipMovsSemValidacao.indexOf(notaVO.asString("TIPMOV")) == -1) {
			boolean exigeCentroResultado = (Boolean) MGECoreParameter.getParameter("fin.exige.centroresultado.financeiro");
			// The same session flag waives the result-center rule as well.
			if (exigeCentroResultado && notaVO.asLong("CODCENCUS") == 0
					&& !JapeSession.getPropertyAsBoolean("pedido.transferencia.filiais.libera.cr.nat", Boolean.FALSE)) {
				String msg = "Erro na nota. O Centro de Resultado deve ser informado.\nO parâmetro 'EXIGCRCFR' está ligado.";
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E00901",
						new IllegalArgumentException(msg));
			}
		}
	}

	/**
	 * Método que zera o STATUSNFE quando o status é 'M' ou 'T'.
	 */
	private void ajustaStatusNFe(DynamicVO notaVO) {
		String statusNFe = StringUtils.getEmptyAsNull(notaVO.asString("STATUSNFE"));
		// This is a substring test, so "M", "T" and any other substring of "M-T" clear the status.
		if (statusNFe != null && "M-T".indexOf(statusNFe) > -1) {
			notaVO.setProperty("STATUSNFE", null);
		}
	}

	/**
	 * Método que zera o STATUSCTE quando o status é 'M'.
	 */
	private void ajustaStatusCTe(DynamicVO notaVO) {
		String statusCTe = StringUtils.getEmptyAsNull(notaVO.asString("STATUSCTE"));
		if (statusCTe != null && "M".equals(statusCTe)) {
			notaVO.setProperty("STATUSCTE", null);
		}
	}

	/**
	 * Método que zera o NUSESSAO, RETORNOEQUIPFISCAL e coloca o STATUSCFE = 'N'.
	 */
	private void ajustaStatusCFE(DynamicVO notaVO) {
		// All three fields are always reset, whatever their current values.
		notaVO.setProperty("STATUSCFE", "N");
		notaVO.setProperty("NUSESSAO", null);
		notaVO.setProperty("RETORNOEQUIPFISCAL", null);
	}

}
