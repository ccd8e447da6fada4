/*
 * Validates product grid rules for document items and for product records. validarGradePadrao
 * compares an item's QTDNEG with the standard quantity configured for its control value. It checks
 * the closed-grid or the minimum-grid rule, depending on whether the header's TIPMOV is a sale or
 * a purchase. validarExclusaoGradePadrao runs on item deletion inside a service call: it adds a
 * "confirm" client event and cancels the service until the session carries the confirmation flag.
 * validarGradeProduto requires a grid model when TIPCONTEST is "G" and checks the model's
 * dimensions and variations; every failure is thrown through SKError.registry with a CORE_E063xx
 * code.
 */
package br.com.meldaria.modelcore.comercial.centrais;

import br.com.meldaria.commons.xml.Element;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.rowmetadata.ProdutoRowMetadataProvider;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.util.Collection;

public class GradeProdutoHelper
{

    /**
     * Returns without checking when the product has no grid or no standard grid. The closed rule
     * is tested first and wins, so a direction flagged closed never reaches the minimum check.
     * Example: standard quantity 12 for the item's control; a closed sale with QTDNEG 10 or 14
     * fails, while an open minimum-grid sale with 14 passes and with 10 fails.
     */
    public static void validarGradePadrao(DynamicVO iteVO, DynamicVO cabVO) throws Exception
    {

        ProdutoRowMetadataProvider.Grade grade = ProdutoRowMetadataProvider.getGradeProduto(iteVO.asBigDecimal("CODPROD"));
        if (grade == null || grade.getGradePadrao() == null)
            return;

        ProdutoRowMetadataProvider.GradePadrao gradePadrao = grade.getGradePadrao();

        // A control with no configured quantity yields zero, so a closed grid then demands QTDNEG
        // 0 and a minimum grid accepts any quantity not below zero.
        BigDecimal qtdNeg = BigDecimalUtil.getValueOrZero(gradePadrao.getQuantidadePorControle(iteVO.asString("CONTROLE")));

        // Boolean.TRUE.equals treats a null flag as false; a TIPMOV that is neither a sale nor a
        // purchase skips both branches and passes.
        if ((Boolean.TRUE.equals(gradePadrao.getUsaGradeFechadaVenda()) && ComercialUtils.ehVenda(cabVO.asString("TIPMOV")))
                || (Boolean.TRUE.equals(gradePadrao.getUsaGradeFechadaCompra()) && ComercialUtils.ehCompra(cabVO.asString("TIPMOV"))))
        {

            // compareTo is used instead of equals so that 12 and 12.00 count as equal; a missing
            // QTDNEG is read as zero.
            if (qtdNeg.compareTo(iteVO.asBigDecimalOrZero("QTDNEG")) != 0)
            {
                StringBuffer msg = new StringBuffer();
                msg.append("O produto ").append(iteVO.asBigDecimal("CODPROD")).append(" possui grade padrão fechada. ");
                msg.append("A quantidade padrão para realizar esta operação deve ser igual ").append(qtdNeg).append(".");
                // Both failure cases share code CORE_E06301 and differ only in the message text.
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06301", new Exception(msg.toString()));
            }

        }
        else if ((Boolean.TRUE.equals(gradePadrao.getUsaGradePadraoVenda()) && ComercialUtils.ehVenda(cabVO.asString("TIPMOV"))) || (Boolean.TRUE.equals(gradePadrao.getUsaGradePadraoCompra()) && ComercialUtils.ehCompra(cabVO.asString("TIPMOV"))))
        {

            // Strictly less than, so a quantity equal to the standard passes.
            if (iteVO.asBigDecimalOrZero("QTDNEG").compareTo(qtdNeg) < 0)
            {
                StringBuffer msg = new StringBuffer();
                msg.append("O produto ").append(iteVO.asBigDecimal("CODPROD")).append(" possui grade padrão mínima. ");
                msg.append("A quantidade padrão para realizar esta operação deve ser maior ou igual a ").append(qtdNeg).append(".");
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06301", new Exception(msg.toString()));
            }

        }

    }

    /**
     * Acts only when a service context exists, the client registered the gradeProduto event and
     * the session confirmation property is false (false when absent). Otherwise it returns and the
     * deletion goes ahead unchecked. When a prompt is needed, it attaches a "confirm" element
     * carrying the message and throws ServiceCanceledException. A call made with the property set
     * to true skips the prompt.
     */
    public static void validarExclusaoGradePadrao(DynamicVO iteVO, DynamicVO cabVO) throws Exception
    {

        //Recupera o contexto da chamada do serviço
        ServiceContext ctx = ServiceContext.getCurrent();
        //Verifica se na chamada do serviço já foi confirmado a exclusão
        boolean isConfimouExclusao = JapeSession.getPropertyAsBoolean("br.com.meldaria.exclusao.gradeProduto.confirmacao", false);

        //Se está em uma chamada de serviço e se não foi confirmado a exclusão então verifica se o produto possui grade padrão e
        // solicita a confirmação para o usuário
        if ((ctx != null) && ctx.clientEventIsRegistered("br.com.meldaria.exclusao.gradeProduto") && (!isConfimouExclusao))
        {

            ProdutoRowMetadataProvider.Grade grade = ProdutoRowMetadataProvider.getGradeProduto(iteVO.asBigDecimal("CODPROD"));
            if (grade == null || grade.getGradePadrao() == null)
                return;
            ProdutoRowMetadataProvider.GradePadrao gradePadrao = grade.getGradePadrao();

            boolean usaGradePadraoVenda = false;
            boolean usaGradePadraoCompra = false;

            // The null checks are needed because unboxing a null Boolean inside && would throw
            // NullPointerException.
            if (gradePadrao.getUsaGradePadraoVenda() != null)
            {
                //Se usar grade padrão e o tipo de movimento for VENDA_LIKE então o tipo da operação deve ser de VENDA
                usaGradePadraoVenda = (gradePadrao.getUsaGradePadraoVenda() && ComercialUtils.ehVenda(cabVO.asString("TIPMOV")));
            }
            if (gradePadrao.getUsaGradePadraoCompra() != null)
            {
                //Se usar grade padrão e o tipo de movimento for COMPRA_LIKE então o tipo do movimento deve ser de [COMPRA]
                usaGradePadraoCompra = (gradePadrao.getUsaGradePadraoCompra() && ComercialUtils.ehCompra(cabVO.asString("TIPMOV")));
            }

            if (usaGradePadraoCompra || usaGradePadraoVenda)
            {

                // The closed flag only counts for the direction already matched; a sale on a
                // product closed only for purchases takes the else branch.
                boolean usaGradePadraoFechada =
                        (usaGradePadraoCompra && Boolean.TRUE.equals(gradePadrao.getUsaGradeFechadaCompra())) ||
                                (usaGradePadraoVenda && Boolean.TRUE.equals(gradePadrao.getUsaGradeFechadaVenda()));

                if (usaGradePadraoFechada)
                {
                    StringBuffer msg = new StringBuffer();
                    msg.append("O produto ").append(iteVO.asBigDecimal("CODPROD")).append(" possui grade padrão fechada. ");
                    msg.append("Todos os itens do produto serão excluidos. Deseja continuar? ");
                    Element confirmElem = new Element("confirm");
                    confirmElem.setAttribute("msg", msg.toString());
                    ctx.addClientEvent("br.com.meldaria.exclusao.gradeProduto", confirmElem);
                    // Both prompts use the same event name and code CORE_E06302.
                    throw (ServiceCanceledException) SKError.registry(TSLevel.ERROR, "CORE_E06302", new ServiceCanceledException());

                }
                else
                {

                    // For an open grid, confirmation is asked only when the control's standard
                    // quantity is positive; zero or an unconfigured control deletes without a
                    // prompt.
                    BigDecimal qtdControle = BigDecimalUtil.getValueOrZero(gradePadrao.getQuantidadePorControle(iteVO.asString("CONTROLE")));

                    if (qtdControle.compareTo(BigDecimal.ZERO) > 0)
                    {
                        StringBuffer msg = new StringBuffer();
                        msg.append("O produto ").append(iteVO.asBigDecimal("CODPROD")).append(" possui quantidade mínima de produtos. ");
                        msg.append("Todos os itens do produto serão excluidos. Deseja continuar? ");
                        Element confirmElem = new Element("confirm");
                        confirmElem.setAttribute("msg", msg.toString());
                        ctx.addClientEvent("br.com.meldaria.exclusao.gradeProduto", confirmElem);
                        throw (ServiceCanceledException) SKError.registry(TSLevel.ERROR, "CORE_E06302", new ServiceCanceledException());
                    }

                }
            }

        }

    }

    /**
     * vo is a product record. TIPCONTEST "G" with IDGRADE zero or missing fails at once. Any
     * nonzero IDGRADE, whatever TIPCONTEST holds, loads the ConfiguracaoGradeProduto model and
     * checks its structure.
     */
    public static void validarGradeProduto(DynamicVO vo) throws Exception
    {
        //Valida se produto controlado por grade está preenchendo um IDGRADE de modelo de grade válido.
        if (("G".equals(vo.asString("TIPCONTEST"))) && (vo.asBigDecimalOrZero("IDGRADE").compareTo(BigDecimal.ZERO) == 0))
        {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06303", new Exception("Produto controlado por grade. Favor informar o Modelo de Grade."));
        }

        //Valida o modelo de grade informado no produto.
        if (vo.asBigDecimalOrZero("IDGRADE").compareTo(BigDecimal.ZERO) != 0)
        {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            DynamicVO gradeVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ConfiguracaoGradeProduto", new Object[]{vo.asBigDecimalOrZero("IDGRADE")});
            Collection<DynamicVO> dimensoes = gradeVO.asCollection("DimensaoGrade");

            //Valida se a config de grade, tem pelo menos duas dimensões de grade.
            if (dimensoes.isEmpty() || dimensoes.size() < 2)
            {
                // A model with zero or one dimension fails; the message shows the model's IDGRADE
                // and NOMGRD.
                StringBuffer msg = new StringBuffer();
                msg.append("A configuração de grade deve possuir pelo menos duas dimensões. Verifique o cadastro de Modelo de Grade");
                msg.append(String.format(" [%s - %s].", gradeVO.getProperty("IDGRADE"), gradeVO.getProperty("NOMGRD")));
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06304", new Exception(msg.toString()));
            }

            // Stops at the first dimension without variations, so only that dimension is reported.
            for (DynamicVO dmVO : dimensoes)
            {
                Collection<DynamicVO> variacoes = dmVO.asCollection("VariacaoDimensaoGrade");
                //Valida se dimensoes possuem variacoes, mínimo uma.
                if (variacoes.isEmpty())
                {
                    StringBuffer msg = new StringBuffer();
                    msg.append("Cada dimensão da grade deve possuir pelo menos uma variação. Verifique o cadastro de Modelo de Grade");
                    // %S prints the model name in upper case in this message, unlike %s in the
                    // dimension-count message.
                    msg.append(String.format(" [%s - %S], Dimensão [%s - %s].", gradeVO.getProperty("IDGRADE"), gradeVO.getProperty("NOMGRD"), dmVO.getProperty("IDATB"), dmVO.getProperty("NOMEATB")));
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06304", new Exception(msg.toString()));
                }
            }
        }
    }
}
