/*
 * Checks the NF-e access key on a note header after insert and before update, and throws a
 * registered error when the key does not suit the document's NF-e type.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.comercial.nfe.NFeUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

public class VerificacoesGeraisFinais extends RegraAdapter {
	@Override
	public void beforeUpdate(ContextoRegra controlador) throws Exception {
		DynamicVO notaVO = controlador.getPrePersistEntityState().getNewVO();
		this.validacoes(notaVO);
	}

	@Override
	public void afterInsert(ContextoRegra controlador) throws Exception {
		DynamicVO notaVO = controlador.getPrePersistEntityState().getNewVO();
		this.validacoes(notaVO);
	}

	private void validacoes(DynamicVO notaVO) throws Exception {
		// A null key is turned into an empty string, so the checks below never see null.
		String chaveNfe = StringUtils.getNullAsEmpty(notaVO.asString("CHAVENFE"));

		if (NFeUtils.ehNFeDeTerceiro(notaVO)) {
			// Example: a 43-character key, or a 44-character key with a space, is rejected with
			// CORE_E02763.
			if (StringUtils.isEmpty(chaveNfe) || chaveNfe.contains(" ") || chaveNfe.length() != 44) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02763",
						new Exception(
								"Impostos: TOP com NF-e de Terceiros deve ter a chave NF-e informada com 44 caracteres e sem espaço em branco."));
			}
		} else {
			// For other notes a key is allowed only on own-issue NF-e; any key on another model
			// fails with CORE_E05557.
			if (StringUtils.isNotEmpty(chaveNfe) && !NFeUtils.ehNFeDeEmissaoPropria(notaVO)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05557", new Exception(
						"Impostos: O \"Modelo do Documento Fiscal\" definido na TOP, não permite informar a chave NF-e."));
			}
		}
	}
}
