package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ProcedureCaller;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;

public class CentralFaturamento {
    private DynamicVO topFaturaVO;

    private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

    private JdbcWrapper jdbcWrapper;

    private void ligaFaturarEstWms() throws Exception {
        ProcedureCaller procCaller = new ProcedureCaller("STP_LIGA_FATURARESTWMS");
        try {
            procCaller.execute(jdbcWrapper.getConnection());
        } catch (Exception e) {
            // The error is wrapped so the message names the procedure that failed.
            throw new Exception("Verifique a Procedure STP_LIGA_FATURARESTWMS.", e);
        }
    }

    private void desligaFaturarEstWms() throws Exception {
        ProcedureCaller procCaller = new ProcedureCaller("STP_DESLIGA_FATURARESTWMS");
        try {
            procCaller.execute(jdbcWrapper.getConnection());
        } catch (Exception e) {
            throw new Exception("Verifique a Procedure STP_DESLIGA_FATURARESTWMS.", e);
        }
    }

    /**
     * Verifica se deve copiar os impostos conforme o calculo de ICMS e o tipo de movimento da TOP de faturamento
     */
    private boolean precisaCopiarImpostos() throws Exception {
        // With CALCICMS "D", the parameter selects the TIPMOV: 0 none, 1 "D", 2 "E", 3 both. Any
        // other value copies nothing. With "B", only TIPMOV "D" copies, and any other CALCICMS
        // never copies.
        if ("D".equals(topFaturaVO.asString("CALCICMS"))) {
            int movimentoCopiarImpostos = MGECoreParameter.getParameterAsInt("com.copia.impostos.top.calcula.digita");
            switch (movimentoCopiarImpostos) {
                case 0:
                    return false;
                case 1:
                    if ("D".equals(topFaturaVO.asString("TIPMOV"))) {
                        return true;
                    }
                    break;
                case 2:
                    if ("E".equals(topFaturaVO.asString("TIPMOV"))) {
                        return true;
                    }
                    break;
                case 3:
                    if ("D".equals(topFaturaVO.asString("TIPMOV")) || "E".equals(topFaturaVO.asString("TIPMOV"))) {
                        return true;
                    }
                    break;
                default:
                    break;
            }
        } else if ("B".equals(topFaturaVO.asString("CALCICMS"))) {
            if ("D".equals(topFaturaVO.asString("TIPMOV"))) {
                return true;
            }
        }
        return false;
    }

    private boolean copiarProporcionalizarImpostosDevolucao(DynamicVO cabVO) throws Exception {
        boolean teveProporcionalizacao = false;

        // Only items linked to another note are handled; rows where NUNOTA equals NUNOTAORIG are
        // excluded.
        FinderWrapper finder = new FinderWrapper("CompraVendavariosPedido", "this.NUNOTA = ? AND this.NUNOTA <> this.NUNOTAORIG", new Object[]{cabVO.asBigDecimal("NUNOTA")});
        Collection<?> buscaTgfVar = dwfEntityFacade.findByDynamicFinderAsVO(finder);

        if (!buscaTgfVar.isEmpty()) {
            // Selects the origin item's tax rows that have no row with the same CODIMP and CODINC
            // on the destination item yet, so running this again does not duplicate taxes.
            // Argument order: origin note, origin sequence, destination note, destination
            // sequence.
            StringBuffer where = new StringBuffer();
            where.append("this.NUNOTA = ? ");
            where.append("AND this.SEQUENCIA = ? ");
            where.append("AND NOT EXISTS (SELECT D2.NUNOTA FROM TGFDIN D2 WHERE D2.NUNOTA = ? ");
            where.append("                AND D2.SEQUENCIA = ? ");
            where.append("                AND D2.CODIMP = this.CODIMP ");
            where.append("                AND D2.CODINC = this.CODINC) ");

            FinderWrapper finderDinOrigem = new FinderWrapper("ImpostoItemNota", where.toString());
            finderDinOrigem.setMaxResults(-1);

            // The user is read once, so every copied row gets the same CODUSU.
            BigDecimal usuarioLogado = AuthenticationInfo.getCurrent().getUserID();

            Iterator<?> iteratorVar = buscaTgfVar.iterator();
            while (iteratorVar.hasNext()) {
                DynamicVO variosPedidosVO = (DynamicVO) iteratorVar.next();

                Object[] params = {variosPedidosVO.asBigDecimal("NUNOTAORIG"), variosPedidosVO.asBigDecimal("SEQUENCIAORIG"), variosPedidosVO.asBigDecimal("NUNOTA"), variosPedidosVO.asBigDecimal("SEQUENCIA")};
                finderDinOrigem.setFinderArguments(params);
                Collection<?> impostosItemNota = dwfEntityFacade.findByDynamicFinderAsVO(finderDinOrigem);

                DynamicVO itemOrigemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[]{variosPedidosVO.asBigDecimal("NUNOTAORIG"), variosPedidosVO.asBigDecimal("SEQUENCIAORIG")});

                DynamicVO itemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[]{variosPedidosVO.asBigDecimal("NUNOTA"), variosPedidosVO.asBigDecimal("SEQUENCIA")});

                BigDecimal qtdNeg = itemOrigemVO.asBigDecimalOrZero("QTDNEG");
                BigDecimal qtdDevolvida = itemVO.asBigDecimalOrZero("QTDNEG");
                BigDecimal percDevolvido = BigDecimal.ZERO;

                //Fazendo a proporcao do percentual devolvido
                if (qtdDevolvida.compareTo(qtdNeg) < 0) {
                    if (qtdNeg.doubleValue() > 0) {
                        teveProporcionalizacao = true;
                        // For example, 3 returned of 10 sold gives 0.3.
                        percDevolvido = qtdDevolvida.divide(qtdNeg, BigDecimalUtil.MATH_CTX);
                    }
                }

                Iterator<?> iteratorDin = impostosItemNota.iterator();
                while (iteratorDin.hasNext()) {
                    DynamicVO dinOrigVO = (DynamicVO) iteratorDin.next();

                    DynamicVO dinDestVO = dinOrigVO.buildClone();

                    // The primary key and references are cleared so createEntity inserts a new row
                    // for the destination item instead of pointing at the origin row.
                    dinDestVO.setPrimaryKey(null);
                    dinDestVO.clearReferences();
                    dinDestVO.setProperty("NUNOTA", variosPedidosVO.asBigDecimal("NUNOTA"));
                    dinDestVO.setProperty("SEQUENCIA", variosPedidosVO.asBigDecimal("SEQUENCIA"));
                    dinDestVO.setProperty("CODUSU", usuarioLogado);
                    dinDestVO.setProperty("DHALTER", new Timestamp(System.currentTimeMillis()));

                    // With a factor of 0.3, a BASE of 150.00 becomes 45.00. Each value is rounded
                    // to 2 decimals on its own, so rounded parts may not add up to the origin
                    // totals.
                    if (percDevolvido.doubleValue() > 0) {
                        // No caso onde nao devolvesse integralmente o item,
                        // deve-se fazer a proporcao para os impostos ir na mesma proporcao.
                        dinDestVO.setProperty("BASE", BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("BASE").multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
                        dinDestVO.setProperty("BASERED", BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("BASERED").multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
                        dinDestVO.setProperty("VLRREPRED", BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("VLRREPRED").multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
                        dinDestVO.setProperty("VALOR", BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("VALOR").multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
                        dinDestVO.setProperty("VLRDIFALDEST", BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("VLRDIFALDEST").multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
                        dinDestVO.setProperty("VLRDIFALREM", BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("VLRDIFALREM").multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
                        dinDestVO.setProperty("VLRFCP", BigDecimalUtil.getRounded(dinDestVO.asBigDecimalOrZero("VLRFCP").multiply(percDevolvido, BigDecimalUtil.MATH_CTX), 2));
                    }

                    dwfEntityFacade.createEntity("ImpostoItemNota", (EntityVO) dinDestVO);
                }
            }
        }

        // True if at least one item was scaled, false when every item was copied unchanged or
        // nothing was found.
        return teveProporcionalizacao;
    }

    private PersistentLocalEntity incluiCab() throws Exception {
        return incluiCab(false);
    }
}
