/*
 * Fills empty fields of a note header from its partner before insert and update, and on insert
 * rejects a partner outside the logged user's seller portfolio. Both hooks run validacoes, with
 * editando true only on update. A header whose CODPARC is 0 is skipped entirely. The seller and
 * ISS withholding defaults apply on both paths, while the carrier, negotiation type and portfolio
 * check apply only on insert.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.util.Collection;

public class VerificacoesParceiro extends RegraAdapter
{
  @Override
  public void beforeInsert(ContextoRegra ctx)
    throws Exception
  {
    validacoes(false, ctx);
  }

  @Override
  public void beforeUpdate(ContextoRegra ctx) throws Exception
  {
    validacoes(true, ctx);
  }

  private void validacoes(boolean editando, ContextoRegra ctx) throws Exception
  {
    DynamicVO cabVO = (DynamicVO)ctx.getPrePersistEntityState().getNewVO();

    // A zero or empty partner code means there is no partner to read defaults from, so nothing is
    // filled or checked.
    if (cabVO.asInt("CODPARC") == 0) {
      return;
    }
    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

    DynamicVO parceiroVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { cabVO.getProperty("CODPARC") });

    // The partner's seller is copied only when the header has no seller, TIPMOV is a sale and the
    // partner has a non-zero CODVEND.
    if ((cabVO.getProperty("CODVEND") == null) && (ComercialUtils.ehVenda(cabVO.asString("TIPMOV"))) && (parceiroVO.asInt("CODVEND") != 0)) {
      cabVO.setProperty("CODVEND", parceiroVO.getProperty("CODVEND"));
    }
    // Whatever RETEMISS holds is copied, but only into a header whose ISSRETIDO is still null.
    if (cabVO.getProperty("ISSRETIDO") == null) {
      cabVO.setProperty("ISSRETIDO", parceiroVO.getProperty("RETEMISS"));
    }
    if (!editando) {
      DynamicVO cplParcVO = parceiroVO.asDymamicVO("ComplementoParc");

      if (cplParcVO != null) {
        // The partner's carrier replaces any CODPARCTRANSP already on the header whenever it is
        // non-zero.
        if (cplParcVO.asInt("CODPARCTRANSP") != 0) {
          cabVO.setProperty("CODPARCTRANSP", cplParcVO.getProperty("CODPARCTRANSP"));
        }

        // Purchases take the entry suggestion SUGTIPNEGENTR and every other movement the exit
        // suggestion SUGTIPNEGSAID; a CODTIPVENDA already set is kept.
        if (ComercialUtils.ehCompra(cabVO.asString("TIPMOV"))) {
          if ((cplParcVO.asInt("SUGTIPNEGENTR") != 0) && (cabVO.getProperty("CODTIPVENDA") == null))
            cabVO.setProperty("CODTIPVENDA", cplParcVO.getProperty("SUGTIPNEGENTR"));
        }
        else if ((cplParcVO.asInt("SUGTIPNEGSAID") != 0) && (cabVO.getProperty("CODTIPVENDA") == null)) {
          cabVO.setProperty("CODTIPVENDA", cplParcVO.getProperty("SUGTIPNEGSAID"));
        }

      }

      BigDecimal codUsuLogado = ctx.getBarramentoRegra().getAuthInfo().getUserID();
      Collection<BigDecimal> vendedores = ComercialUtils.getVendedoresRestricaoParceiro(codUsuLogado);
      // An empty seller list means the user has no portfolio restriction, so any partner is
      // accepted.
      if (vendedores.isEmpty()) {
        return;
      }
      // Matches the partner only if it has no seller (null or 0) or its seller is in the user's
      // list; no match raises CORE_E01471.
      Collection parceiroList = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(new FinderWrapper("Parceiro", "this.CODPARC = ? AND (this.CODVEND IS NULL OR this.CODVEND = 0 OR $IN{this.CODVEND}IN$ inCollection[])", new Object[] { parceiroVO.asBigDecimal("CODPARC"), vendedores }));

      if (parceiroList.isEmpty())
        throw ((IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E01471", new IllegalStateException("Parceiro \"" + parceiroVO.asBigDecimal("CODPARC") + "\" não faz parte da carteira do vendedor logado.")));
    }
  }
}
