/*
 * Validates the items of transfer notes (movement type "T") so that origin and destination
 * locations and controls are consistent. validaItensNota loads every item with SEQUENCIA above
 * zero for the header's NUNOTA and passes each one to valida. valida looks up the item's product
 * and rejects a destination identical to the origin. validaInformacaoLocal is called separately
 * and decides whether locations must or must not be filled, based on the "com.utiliza.local"
 * parameter and the product's USALOCAL flag. Every failure is an IllegalArgumentException naming
 * the item sequence or the product code.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;

/**
 * Validacoes de local e controle de origem/destino para notas de transferencia.
 */
public class ValidaLocalNaTransferencia {

    /**
     * Valida os itens da nota se ela for de Transferencia
     * 
     * @param cabVO
     * @throws Exception
     */
    public static void validaItensNota(DynamicVO cabVO) throws Exception {
        // Any other movement type returns at once without loading items.
        boolean booTransferencia = ("T".equals(cabVO.asString("TIPMOV")));
        if (!booTransferencia) {
            return;
        }
        //Se estiver duplicando nao deve validar...
        final boolean duplicandoNota = (BigDecimal) JapeSession.getProperty("Cabecalho.nunota.duplicando") != null; //Tag que indica que esta duplicando a nota
        // After the early return booTransferencia is always true, so this is false only while the
        // note is being duplicated; valida still runs for each item but then throws nothing.
        boolean validaTransferencia = booTransferencia && !duplicandoNota;

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        // Items with SEQUENCIA zero or below are excluded from the check.
        Collection<DynamicVO> itens = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.SEQUENCIA > 0", new Object[] { cabVO.asBigDecimal("NUNOTA") }));
        Iterator iterator = itens.iterator();
        while (iterator.hasNext()) {
            DynamicVO iteVO = (DynamicVO) iterator.next();
            valida(iteVO, cabVO, validaTransferencia);
        }
    }

    /**
     * Realiza a validacao dos dados do produto
     * 
     * @param iteVO
     * @param cabVO
     * @param validaTransferencia
     * @throws Exception
     */
    public static void valida(DynamicVO iteVO, DynamicVO cabVO, boolean validaTransferencia) throws Exception {
        // The product comes from the item's "Produto" reference.
        valida(iteVO, cabVO, (DynamicVO) iteVO.asDymamicVO("Produto"), validaTransferencia);
    }

    /**
     * Valida o local orig, local dest, controle e controle dest
     * 
     * @param iteVO
     * @param cabVO
     * @param proVO
     * @param validaTransferencia
     * @throws Exception
     */
    public static void valida(DynamicVO iteVO, DynamicVO cabVO, DynamicVO proVO, boolean validaTransferencia) throws Exception {
        boolean fUtilizaLocal = ((Boolean) MGECoreParameter.getParameter("com.utiliza.local")).booleanValue();
        // Checks apply only when CODEMP equals CODEMPNEGOC, that is a transfer inside the same
        // company; every other case passes.
        if ((validaTransferencia) && (cabVO.asInt("CODEMP") == cabVO.asInt("CODEMPNEGOC"))) {
            if ((fUtilizaLocal) && (proVO.asBoolean("USALOCAL"))) {
                // With TIPCONTEST "N" the product has no control, so the locations alone must
                // differ. Otherwise the same location is accepted unless CONTROLE is non-empty and
                // equal to CONTROLEDEST: location 1 to 1 with "A" to "B" passes, "A" to "A" fails.
                if ("N".equals(proVO.asString("TIPCONTEST"))) {
                    if (iteVO.asInt("CODLOCALORIG") == iteVO.asInt("CODLOCALDEST"))
                        throw new IllegalArgumentException("Sequ\u00eancia: " + iteVO.asBigDecimal("SEQUENCIA") + ".\nLocal de Destino n\u00e3o pode ser o mesmo da Origem.");
                } else if ((iteVO.asInt("CODLOCALORIG") == iteVO.asInt("CODLOCALDEST")) && (StringUtils.getEmptyAsNull(iteVO.asString("CONTROLE")) != null) && (iteVO.asString("CONTROLE").equals(iteVO.asString("CONTROLEDEST"))))
                    throw new IllegalArgumentException("Sequ\u00eancia: " + iteVO.asBigDecimal("SEQUENCIA") + ".\nLocal/Controle de Destino n\u00e3o podem ser os mesmos da Origem.");
            } else if (!"N".equals(proVO.asString("TIPCONTEST"))) {
                // Without locations only the controls are compared; null or empty controls become
                // " ", so two blank controls count as equal and are rejected.
                String controle = StringUtils.getEmptyAsNull(iteVO.asString("CONTROLE")) == null ? " " : iteVO.asString("CONTROLE");
                String controleDest = StringUtils.getEmptyAsNull(iteVO.asString("CONTROLEDEST")) == null ? " " : iteVO.asString("CONTROLEDEST");
                if (controle.equals(controleDest))
                    throw new IllegalArgumentException("Sequ\u00eancia: " + iteVO.asBigDecimal("SEQUENCIA") + ".\nControle de Destino n\u00e3o pode ser o mesmo da Origem.");
            }
        }
    }

    /**
     * Valida se o local de origem e o de destino devem ou nao ser informados
     * para o produto
     * 
     * @param iteVO
     * @param duplicandoNota
     * @param validaTransferencia
     * @throws Exception
     */
    public static void validaInformacaoLocal(DynamicVO iteVO, DynamicVO cabVO, DynamicVO proVO, boolean duplicandoNota, boolean validaTransferencia) throws Exception {
        boolean fUtilizaLocal = ((Boolean) MGECoreParameter.getParameter("com.utiliza.local")).booleanValue();
        if ((fUtilizaLocal) && (proVO.asBoolean("USALOCAL"))) {
            // An origin location of 0 is an error unless USOPROD is "D" or the note is being
            // duplicated.
            if ((iteVO.asInt("CODLOCALORIG") == 0) && (!"D".equals(iteVO.asString("USOPROD"))) && (!duplicandoNota)) {
                throw new IllegalArgumentException("Local deve ser informado para o produto " + iteVO.asBigDecimal("CODPROD") + ".");
            }
            if ((validaTransferencia) && (iteVO.asInt("CODLOCALDEST") == 0)) {
                throw new IllegalArgumentException("Local de Destino deve ser informado para o produto " + iteVO.asBigDecimal("CODPROD") + ".");
            }
        } else {
            // True when USOPROD occurs within "M-D", for example "M" or "D".
            boolean fMP = (iteVO.asString("USOPROD") != null) && ("M-D".indexOf(iteVO.asString("USOPROD")) != -1);
            boolean fDescIndenizacao = ((Boolean) MGECoreParameter.getParameter("com.calcular.desconto.indenizacao")).booleanValue();
            // An exchange may keep an origin location even though the product does not use
            // locations.
            boolean booTroca = (fMP) && (fDescIndenizacao) && ("P".equals(cabVO.asString("TIPMOV")));
            // A null origin is set to zero so later code reads 0; a non-zero origin is refused
            // unless this is an exchange.
            if (iteVO.getProperty("CODLOCALORIG") == null) {
                iteVO.setProperty("CODLOCALORIG", BigDecimal.ZERO);
            } else if ((iteVO.asInt("CODLOCALORIG") != 0) && (!booTroca)) {
                throw new IllegalArgumentException("Local n\u00e3o pode ser informado para o produto " + iteVO.asBigDecimal("CODPROD") + ".");
            }

            // The destination is zeroed or checked only for transfers, and unlike the origin it
            // has no exchange exception.
            if (validaTransferencia) {
                if (iteVO.getProperty("CODLOCALDEST") == null) {
                    iteVO.setProperty("CODLOCALDEST", BigDecimal.ZERO);
                } else if (iteVO.asInt("CODLOCALDEST") != 0) {
                    throw new IllegalArgumentException("Local de Destino n\u00e3o pode ser informado para o produto " + iteVO.asBigDecimal("CODPROD") + ".");
                }
            }
        }
    }
}
