/*
 * Validates the NF-e access key of a note header before update and after insert. When
 * NFeUtils.ehNFeDeTerceiro marks the note as a third-party NF-e, the key must have exactly 44
 * characters and no spaces. Any other note is rejected if it carries a non-empty key.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.comercial.nfe.NFeUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

public class VerificacoesGeraisFinais extends RegraAdapter
{
  @Override
  public void beforeUpdate(ContextoRegra ctx)
    throws Exception
  {
    DynamicVO notaVO = ((DynamicVO)ctx.getPrePersistEntityState().getNewVO());
    validacoes(notaVO);
  }

  @Override
  public void afterInsert(ContextoRegra ctx) throws Exception
  {
    DynamicVO notaVO = ((DynamicVO)ctx.getPrePersistEntityState().getNewVO());
    validacoes(notaVO);
  }

  private void validacoes(DynamicVO notaVO) throws Exception
  {
    // A null key becomes an empty string, so the length and space checks below receive a non-null
    // string.
    String chaveNfe = StringUtils.getNullAsEmpty(notaVO.asString("CHAVENFE"));
    if (NFeUtils.ehNFeDeTerceiro(notaVO)) {
      // A 43-character key, or a 44-character one containing a space, raises CORE_E02763.
      if ((StringUtils.isEmpty(chaveNfe)) || (chaveNfe.contains(" ")) || (chaveNfe.length() != 44)) {
        throw ((Exception)SKError.registry(TSLevel.ERROR, "CORE_E02763", new Exception("Impostos: TOP com NF-e de Terceiros deve ter a chave NF-e informada com 44 caracteres e sem espaço em branco.")));
      }

    }
    else if (StringUtils.isNotEmpty(chaveNfe))
      throw ((Exception)SKError.registry(TSLevel.ERROR, "CORE_E05557", new Exception("Impostos: O \"Modelo do Documento Fiscal\" definido na TOP, não permite informar a chave NF-e.")));
  }
}
