package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import org.jdom.Element;

public class Imobilizado extends RegraAdapter
{
  @Override
  public void afterInsert(ContextoRegra ctx) throws Exception
  {
    // Insert and update share the same validation and client event.
    DynamicVO itemVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();
    validarBens(itemVO);
  }

  @Override
  public void afterUpdate(ContextoRegra ctx) throws Exception
  {
    DynamicVO itemVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();
    validarBens(itemVO);
  }

  @Override
  public void afterDelete(ContextoRegra ctx) throws Exception
  {
    DynamicVO itemVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();
    DynamicVO cabecalhoNota = itemVO.asDymamicVO("CabecalhoNota");
    DynamicVO top = cabecalhoNota.asDymamicVO("TipoOperacao");
    String atualBem = top.asString("ATUALBEM");

    if ("I".equals(itemVO.asString("USOPROD")))
    {
      if (!"N".equals(atualBem))
      {
        // Apagar o bem imobilizado quando ocorre exclusão do item.
        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

        // Imobilizado rows are matched by note and product without the sequence, unlike the two
        // removals below.
        entityFacade.removeByCriteria(new FinderWrapper("Imobilizado", "this.NUNOTA = ? AND this.CODPROD = ?", new Object[] { itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("CODPROD") }));

        entityFacade.removeByCriteria(new FinderWrapper("BemNotafiscal", "this.NUNOTA = ? AND this.SEQUENCIA = ? AND this.CODPROD = ?", new Object[] { itemVO.asBigDecimal("NUNOTA"),
            itemVO.asBigDecimal("SEQUENCIA"), itemVO.asBigDecimal("CODPROD") }));

        entityFacade.removeByCriteria(new FinderWrapper("Local", "this.NUNOTA = ? AND this.SEQUENCIA = ? AND this.CODPROD = ?", new Object[] { itemVO.asBigDecimal("NUNOTA"),
            itemVO.asBigDecimal("SEQUENCIA"), itemVO.asBigDecimal("CODPROD") }));
      }
    }
  }

  /**
   * Validates header fields according to ATUALBEM, then sends the product to the client as event
   * "br.com.meldaria.mgecom.imobilizado".
   */
  private void validarBens(DynamicVO itemVO) throws Exception
  {
    DynamicVO cabecalhoNotaVO = itemVO.asDymamicVO("CabecalhoNota");
    DynamicVO topVO = cabecalhoNotaVO.asDymamicVO("TipoOperacao");
    DynamicVO produtoVO = itemVO.asDymamicVO("Produto");
    String atualBem = topVO.asString("ATUALBEM");

    // Items not flagged I, or with ATUALBEM N, pass with no checks and no event.
    if ("I".equals(itemVO.asString("USOPROD")))
    {
      if (!"N".equals(atualBem))
      {

        // indexOf tests membership in the code list: D is found at index 2, so both C and D
        // require DTENTSAI.
        if ("C-D".indexOf(atualBem) > -1)
        {
          if ((cabecalhoNotaVO.asTimestamp("DTENTSAI")) == null)
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02056", new Exception("Data de Entrada/Saida deve estar informada"));
        }
        else if ("B-E-1".indexOf(atualBem) > -1)
        {
          // For B, E and 1 the header must not carry a contract.
          if (cabecalhoNotaVO.asInt("NUMCONTRATO") != 0)
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02055", new Exception("Contrato da nota deve ser igual a zero."));
        }
        else if ("I".equals(atualBem))
        {
          // For I, a header without a contract may not name a destination partner; with a contract
          // the partner is not checked.
          if (cabecalhoNotaVO.asInt("NUMCONTRATO") == 0)
          {
            if (cabecalhoNotaVO.asInt("CODPARCDEST") != 0)
            {
              throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02054", new Exception("Transferência Interna não pode ter Parceiro Destinatário."));
            }
          }
        }
        
        // The event is built only after the checks pass, since each failing check throws before
        // this point.
        Element produtoElem = new Element("Produto");

        produtoElem.setAttribute("codProd", produtoVO.asBigDecimal("CODPROD").toString());
        produtoElem.setAttribute("descrProd", produtoVO.asString("DESCRPROD"));
        // Sequence and quantity fall back to zero when absent, while CODPROD is read without a
        // default.
        produtoElem.setAttribute("sequencia", itemVO.asBigDecimalOrZero("SEQUENCIA").toString());
        produtoElem.setAttribute("qtdNeg", itemVO.asBigDecimalOrZero("QTDNEG").toString());

        ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgecom.imobilizado", produtoElem);
      }
    }

  }

}
