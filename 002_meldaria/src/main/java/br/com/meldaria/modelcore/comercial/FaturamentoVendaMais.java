/*
 * Runs after a note is invoiced. It registers the note with VendaMaisHelper only when four
 * conditions all hold: the parameter fin.habilitar.servico.venda.mais is on, the operation type
 * has USAVENDAMAIS, the negotiation type has EXVENDAMAIS, and TIPMOV is "V".
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.math.BigDecimal;

public class FaturamentoVendaMais
{
  public static void depoisDeFaturarNota(BigDecimal nuNotaFaturada, DynamicVO cabVO)
    throws Exception
  {
    DynamicVO toneVO = cabVO.asDymamicVO("TipoNegociacao");
    DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
    if ((MGECoreParameter.getParameterAsBoolean("fin.habilitar.servico.venda.mais")) && 
      (topVO
      .asBoolean("USAVENDAMAIS")) && 
      (toneVO
      .asBoolean("EXVENDAMAIS")) && 
      ("V"
      .equals(cabVO
      .asString("TIPMOV"))))
    {
      VendaMaisHelper.registraNotaFaturadaVendaMais(nuNotaFaturada);
    }
  }
}
