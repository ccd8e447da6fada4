/*
 * Fills defaults on a note header from its selected partner and, on insert, enforces the logged
 * user's partner portfolio restriction. validacoes skips all of this when CODPARC is 0. Otherwise
 * it loads the partner by primary key and copies the salesperson and ISS retention into empty
 * header fields. Only on insert it suggests carrier and negotiation type from the partner
 * complement, then, if the user has restricting salespeople, looks for the partner among those
 * with no salesperson or one of them.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.util.Collection;

/**
 * Rotinas de verificação dos dados do Parceiro selecionado na nota.
 */
public class VerificacoesParceiro extends RegraAdapter {

    public VerificacoesParceiro() {
	super();
    }

    @Override
    public void beforeInsert(ContextoRegra ctx) throws Exception {
	validacoes(false, ctx);
    }

    @Override
    public void beforeUpdate(ContextoRegra ctx) throws Exception {
	validacoes(true, ctx);
    }

    private void validacoes(boolean editando, ContextoRegra ctx) throws Exception {
	DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();
	// No partner chosen, so there is nothing to default or restrict.
	if (cabVO.asInt("CODPARC") == 0) {
	    return;
	}

	EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	DynamicVO parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[]{cabVO.getProperty("CODPARC")});
	// The salesperson is copied only for sales movements, only when the header has none and only
	// when the partner's is nonzero.
	if (cabVO.getProperty("CODVEND") == null && ComercialUtils.ehVenda(cabVO.asString("TIPMOV")) && parceiroVO.asInt("CODVEND") != 0) {
	    cabVO.setProperty("CODVEND", parceiroVO.getProperty("CODVEND"));
	}
	// ISS retention is defaulted on both insert and update whenever the header value is still
	// null, taken from the partner's RETEMISS.
	if (cabVO.getProperty("ISSRETIDO") == null) {
	    cabVO.setProperty("ISSRETIDO", parceiroVO.getProperty("RETEMISS"));
	}

	if (!editando) {
	    // Sugere transportadora e tipo de negociação a partir do complemento do parceiro.
	    DynamicVO cplParcVO = parceiroVO.asDymamicVO("ComplementoParc");
	    if (cplParcVO != null) {
		// A nonzero carrier from the complement replaces any carrier already on the header, while
		// the negotiation type below is filled only when empty.
		if (cplParcVO.asInt("CODPARCTRANSP") != 0) {
		    cabVO.setProperty("CODPARCTRANSP", cplParcVO.getProperty("CODPARCTRANSP"));
		}
		// Purchases take the entry suggestion, and every other movement type takes the exit
		// suggestion.
		if (ComercialUtils.ehCompra(cabVO.asString("TIPMOV"))) {
		    if (cplParcVO.asInt("SUGTIPNEGENTR") != 0 && cabVO.getProperty("CODTIPVENDA") == null) {
			cabVO.setProperty("CODTIPVENDA", cplParcVO.getProperty("SUGTIPNEGENTR"));
		    }
		} else {
		    if (cplParcVO.asInt("SUGTIPNEGSAID") != 0 && cabVO.getProperty("CODTIPVENDA") == null) {
			cabVO.setProperty("CODTIPVENDA", cplParcVO.getProperty("SUGTIPNEGSAID"));
		    }
		}
	    }

	    // Com restrição de carteira, o parceiro deve ser sem vendedor ou de um dos vendedores do usuário logado.
	    BigDecimal codUsuLogado = ctx.getBarramentoRegra().getAuthInfo().getUserID();
	    Collection<BigDecimal> vendedores = ComercialUtils.getVendedoresRestricaoParceiro(codUsuLogado);
	    // An empty collection means no restriction for this user. Otherwise the finder matches the
	    // partner only if its CODVEND is null, 0 or in the collection: with vendedores {5, 7} and
	    // partner CODVEND 9 nothing is found, and the save fails with IllegalStateException.
	    if (!vendedores.isEmpty()) {
		Collection<?> parceiroList = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(new FinderWrapper("Parceiro", "this.CODPARC = ? AND (this.CODVEND IS NULL OR this.CODVEND = 0 OR this.CODVEND inCollection[])", new Object[]{parceiroVO.asBigDecimal("CODPARC"), vendedores}));
		if (parceiroList.isEmpty()) {
		    throw new IllegalStateException(new StringBuilder("Parceiro \"").append(parceiroVO.asBigDecimal("CODPARC")).append("\" não faz parte ").append("da carteira do vendedor logado.").toString());
		}
	    }
	}
    }
}
