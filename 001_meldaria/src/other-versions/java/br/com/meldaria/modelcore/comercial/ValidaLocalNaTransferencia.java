/*
 * Validates stock locations and lot controls on invoice items, mainly for transfers, where the
 * header TIPMOV is "T". validaItensNota loads the items of one header and passes each to valida,
 * which rejects a transfer within one company whose origin and destination match.
 * validaInformacaoLocal checks separately whether origin and destination locations must be filled
 * or must stay empty, depending on the com.utiliza.local parameter and the product's USALOCAL
 * flag. Errors are registered through SKError and thrown as IllegalArgumentException, carrying the
 * item SEQUENCIA or CODPROD in the message.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;

public class ValidaLocalNaTransferencia {
    public static void validaItensNota(DynamicVO cabVO) throws Exception {
        boolean booTransferencia = "T".equals(cabVO.asString("TIPMOV"));
        // Caso não for uma transferência, não é necessário validar os locais
        if (!booTransferencia) {
            return;
        }
        // Verifica se a nota está sendo duplicada
        boolean duplicandoNota = (BigDecimal) JapeSession.getProperty("Cabecalho.nunota.duplicando") != null;
        boolean validaTransferencia = booTransferencia && !duplicandoNota;

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        // Only items with SEQUENCIA greater than zero are loaded, so items with zero or negative
        // sequence are never validated here.
        Collection<DynamicVO> itens = dwfEntityFacade
                .findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.SEQUENCIA > 0", new Object[] { cabVO.asBigDecimal("NUNOTA") }));
        Iterator<DynamicVO> iterator = itens.iterator();
        while (iterator.hasNext()) {
            DynamicVO iteVO = (DynamicVO) iterator.next();
            valida(iteVO, cabVO, validaTransferencia);
        }
    }

    public static void valida(DynamicVO iteVO, DynamicVO cabVO, boolean validaTransferencia) throws Exception {
        // Takes the product VO from the item's "Produto" reference before applying the full rules.
        valida(iteVO, cabVO, iteVO.asDymamicVO("Produto"), validaTransferencia);
    }

    public static void valida(DynamicVO iteVO, DynamicVO cabVO, DynamicVO proVO, boolean validaTransferencia) throws Exception {
        boolean fUtilizaLocal = (Boolean) MGECoreParameter.getParameter("com.utiliza.local");

        // Checks run only when CODEMP equals CODEMPNEGOC, so a transfer between two companies may
        // keep the same location and control.
        if (validaTransferencia && cabVO.asInt("CODEMP") == cabVO.asInt("CODEMPNEGOC")) {

            String tipoControleEstoque = ComercialUtils.getTipoControleEstoque(ComercialUtils.getEmpresaControleEstoque(iteVO, cabVO),
                    proVO.asBigDecimal("CODPROD"));
            // Origem e destino (local e/ou controle) não podem ser iguais na
            // transferência dentro da mesma empresa.

            if (fUtilizaLocal && proVO.asBoolean("USALOCAL")) {
                // Type "N" means no stock control, so only the locations are compared:
                // CODLOCALORIG 10 and CODLOCALDEST 10 raise CORE_E00775, while 10 and 20 pass.
                if ("N".equals(tipoControleEstoque)) {
                    if (iteVO.asInt("CODLOCALORIG") == iteVO.asInt("CODLOCALDEST")) {
                        throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E00775",
                                new IllegalArgumentException("Sequência: " + iteVO.asBigDecimal("SEQUENCIA") + ".\n" + "Local de Destino não pode ser o mesmo da Origem."));
                    }
                } else {
                    // With stock control, equal locations are accepted unless the controls also
                    // match; different locations always pass.
                    if (iteVO.asInt("CODLOCALORIG") == iteVO.asInt("CODLOCALDEST")) {
                        // An empty origin CONTROLE skips the comparison, even when both locations
                        // are equal.
                        if (StringUtils.getEmptyAsNull(iteVO.asString("CONTROLE")) != null) {
                            if (iteVO.asString("CONTROLE").equals(iteVO.asString("CONTROLEDEST"))) {
                                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E00774", new IllegalArgumentException("Sequência: "
                                        + iteVO.asBigDecimal("SEQUENCIA") + ".\n" + "Local/Controle de Destino não podem ser os mesmos da Origem."));
                            }
                        }
                    }
                }
            } else if (!"N".equals(tipoControleEstoque)) {
                // Controle nulo ou vazio é tratado como " " para comparar origem
                // e destino.
                String controle = StringUtils.getEmptyAsNull(iteVO.asString("CONTROLE")) == null ? " " : iteVO.asString("CONTROLE");
                // When locations are not used, only controls are compared, with null or empty
                // normalized to " ". CONTROLE null and CONTROLEDEST "" both become " " and raise
                // CORE_E00773.
                String controleDest = StringUtils.getEmptyAsNull(iteVO.asString("CONTROLEDEST")) == null ? " " : iteVO.asString("CONTROLEDEST");

                if (controle.equals(controleDest)) {
                    throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E00773",
                            new IllegalArgumentException("Sequência: " + iteVO.asBigDecimal("SEQUENCIA") + ".\n" + "Controle de Destino não pode ser o mesmo da Origem."));
                }
            }

        }
    }

    public static void validaInformacaoLocal(DynamicVO iteVO, DynamicVO cabVO, DynamicVO proVO, boolean duplicandoNota, boolean validaTransferencia)
            throws Exception {
        boolean fUtilizaLocal = (Boolean) MGECoreParameter.getParameter("com.utiliza.local");

        // Products using locations must have them filled; others must leave them at zero.
        if (fUtilizaLocal && proVO.asBoolean("USALOCAL")) {
            // A session flag set during XML import simulation skips all location checks, but only
            // in the location-using branch.
            if (JapeSession.getPropertyAsBoolean("ignorar.validacao.local.simulacao.importacao.xml", Boolean.FALSE)) {
                // Na simulação de importação de XML a validação de local é ignorada
                return;
            }

            // Contract billing may bypass the origin check for items with USOPROD "S".
            boolean ignorarValidacaoLocal = "S".equals(iteVO.asString("USOPROD"))
                    && JapeSession.getPropertyAsBoolean("ignorar.validacao.local.faturamento.contratos", Boolean.FALSE);

            // Origin zero is rejected unless USOPROD is "D" or the note is being duplicated; the
            // destination check runs only when this first check passes.
            if (!ignorarValidacaoLocal && iteVO.asInt("CODLOCALORIG") == 0 && !"D".equals(iteVO.asString("USOPROD")) && !duplicandoNota) {
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E00778",
                        new IllegalArgumentException("Local deve ser informado para o produto " + iteVO.asBigDecimal("CODPROD") + "."));
            } else if (validaTransferencia && iteVO.asInt("CODLOCALDEST") == 0) {
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E00779",
                        new IllegalArgumentException("Local de Destino deve ser informado para o produto " + iteVO.asBigDecimal("CODPROD") + "."));
            }
        } else {
            // True when USOPROD is a substring of "M-D", for example "M" or "D".
            boolean fMP = (iteVO.asString("USOPROD") == null) ? false : ("M-D".indexOf(iteVO.asString("USOPROD")) != -1);
            boolean fDescIndenizacao = (Boolean) MGECoreParameter.getParameter("com.calcular.desconto.indenizacao");

            // An exchange (TIPMOV "P" with the indemnity discount parameter on) may keep a
            // non-zero origin location even though the product does not use locations.
            boolean booTroca = fMP && fDescIndenizacao && "P".equals(cabVO.asString("TIPMOV"));

            // A null origin is written back as zero into the item VO, which the caller then sees.
            if (iteVO.getProperty("CODLOCALORIG") == null) {
                iteVO.setProperty("CODLOCALORIG", BigDecimal.ZERO);
            } else if (iteVO.asInt("CODLOCALORIG") != 0 && !booTroca) {
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E00776",
                        new IllegalArgumentException("Local não pode ser informado para o produto " + iteVO.asBigDecimal("CODPROD") + "."));
            }
            // Destination location is only checked or defaulted when the transfer is being
            // validated.
            if (validaTransferencia) {
                if (iteVO.getProperty("CODLOCALDEST") == null) {
                    iteVO.setProperty("CODLOCALDEST", BigDecimal.ZERO);
                } else if (iteVO.asInt("CODLOCALDEST") != 0) {
                    throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E00777",
                            new IllegalArgumentException("Local de Destino não pode ser informado para o produto " + iteVO.asBigDecimal("CODPROD") + "."));
                }
            }
        }
    }
}
