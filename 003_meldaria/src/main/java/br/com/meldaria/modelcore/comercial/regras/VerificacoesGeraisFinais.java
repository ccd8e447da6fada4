/*
 * Checks the NF-e access key after a note is inserted and before it is updated, depending on
 * whether NFeUtils treats the note as a third-party NF-e. Such notes need a 44-character key with
 * no spaces, and all other notes must leave the key blank.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.comercial.nfe.NFeUtils;

import com.meldaria.util.StringUtils;

public class VerificacoesGeraisFinais extends RegraAdapter {

	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		DynamicVO notaVO = ctx.getPrePersistEntityState().getNewVO();
		validacoes(notaVO);
	}

	@Override
	public void afterInsert(ContextoRegra ctx) throws Exception {
		DynamicVO notaVO = ctx.getPrePersistEntityState().getNewVO();
		validacoes(notaVO);
	}

	/**
	 * <p>
	 * Efetuar as verificações da chave NF-e da nota.
	 * </p>
	 * 
	 * @param notaVO DynamicVO da nota
	 * @throws Exception qualquer falha na intepretação das regras
	 */

	private void validacoes(DynamicVO notaVO) throws Exception {

		// A null key becomes an empty string, so the emptiness, space and length checks below need
		// no separate null test.
		String chaveNfe = StringUtils.getNullAsEmpty(notaVO.asString("CHAVENFE"));

		if (NFeUtils.ehNFeDeTerceiro(notaVO)) {
			if (StringUtils.isEmpty(chaveNfe) || chaveNfe.contains(" ")) {
				throw new Exception(
						"Impostos: TOP com NF-e de Terceiros deve ter a chave NF-e informada com 44 caracteres e sem espaço em branco.");

			} else if (chaveNfe.length() != 44) {
				throw new Exception("Impostos: TOP com NF-e de Terceiros deve ter a chave NF-e informada com 44 caracteres e sem espaço em branco.");
			}

		} else if (StringUtils.isNotEmpty(chaveNfe)) {
			// A note that is not a third-party NF-e is rejected whenever it carries any key at
			// all.
			throw new Exception("Impostos: TOP com NF-e de Terceiros está com \"Modelo do Documento Fiscal\" que não permite informar a chave NF-e.");
		}

	}

}
