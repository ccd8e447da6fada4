/*
 * Detects manual edits to DCTF declaration records and marks the header Dctf record for full
 * reprocessing. It can also delete all of a header's child records. Each entity name maps to a
 * record code in registros. verificarAlteracaoManual uses that code to choose which fields count,
 * and calls registrarAlteracaoManual when any of them is being modified. removerRegistrosFilhos
 * deletes every mapped child entity with the header's CODEMP and DTREF, and holds a session flag
 * while it does so.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DctfHelper {

    /**
     * Session property key. removerRegistrosFilhos sets it to true for the length of its deletes
     * and back to false afterwards.
     */
    public static final String REMOVENDO_REG_FILHO = "br.com.mgeliv.dctf.removendo.registros.filhos";

    public static final int REG_DCTF = 0;
    public static final int REG_PAR = 1;
    public static final int REG_COD_REC = 2;
    public static final int REG_T9 = 9;
    public static final int REG_R10 = 10;
    public static final int REG_R11 = 11;
    public static final int REG_R12 = 12;
    public static final int REG_R14 = 14;

    /**
     * Maps each entity name to its record code. Apart from the Dctf header, its keys are also the
     * child entities that removerRegistrosFilhos deletes.
     */
    private static final Map<String, Integer> registros = new HashMap<String, Integer>();

    static {
        registros.put("DctfRegistroR11", REG_R11);
        registros.put("DctfRegistroR12", REG_R12);
        registros.put("DctfRegistroR14", REG_R14);

        registros.put("Dctf", REG_DCTF);
        registros.put("DctfParceiros", REG_PAR);
        registros.put("DctfCodigosReceita", REG_COD_REC);
        registros.put("DctfRegistroT9", REG_T9);
        registros.put("DctfRegistroR10", REG_R10);
    }

    public static void verificarAlteracaoManual(String entityName, DynamicVO vo, ModifingFields modifingFields) throws Exception {

        boolean reprocessar = false;
        // The header is always checked. A child record is checked only when its DIGITADO property
        // is present and true. entityName must be a key of registros, because the switch unboxes
        // the Integer it looks up.
        if ("Dctf".equals(entityName) || (vo.containsProperty("DIGITADO") && vo.asBoolean("DIGITADO"))) {
            Integer registro = registros.get(entityName);
            switch (registro) {
                case REG_DCTF:
                case REG_PAR:
                case REG_COD_REC:
                case REG_T9:
                case REG_R10:
                    // The header and the first four record types share one field list. For
                    // example, editing VALORDEBITO on a typed R10 record triggers reprocessing,
                    // while editing only fields outside the list does not.
                    reprocessar = modifingFields.isModifingAny("CNPJCONTRIB,CODRECEITA,ORDEMESTB,CNPJCEI,VALORDEBITO");
                    break;
                case REG_R11:
                    reprocessar = modifingFields.isModifingAny("ORDEMESTB,CNPJCEI,CNPJDARF,DTVENC,NUMREFERENCIA,VLRPRINCIPAL,VLRMULTA,VLRJURO,VLRPAGO,CODRECEITADARF,PERAPUR");
                    break;
                case REG_R12:
                    reprocessar = modifingFields.isModifingAny("ORDEMESTB,CNPJCEI,VLRCOMPENSADO,FORMAPEDIDO,NUMPROCESSO");
                    break;
                case REG_R14:
                    reprocessar = modifingFields.isModifingAny("ORDEMESTB,CNPJCEI,VLRSUSPENSO,MOTIVOSUSPENSAO,DEPOSITO,NUMPROCESSO,VARA,IDENTDEPOSITO,CPFCNPJ,CODRECEITADARF,DTVENC,VLRPRINCIPAL,VLRMULTA,VLRJURO");
                    break;
            }
        }

        if (reprocessar) {
            registrarAlteracaoManual(entityName, vo);
        }
    }

    /**
     * A header edit sets the flag directly on the VO being saved. A child edit instead loads its
     * header by the primary key CODEMP and DTREF, with a missing CODEMP read as zero.
     */
    public static void registrarAlteracaoManual(String entityName, DynamicVO vo) throws Exception {
        if ("Dctf".equals(entityName)) {
            vo.setProperty("REPROCESSATOT", "S");
        } else {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            PersistentLocalEntity dctfEntity = dwfFacade.findEntityByPrimaryKey("Dctf", new Object[]{vo.asBigDecimalOrZero("CODEMP"), vo.asTimestamp("DTREF")});
            DynamicVO dctfVO = (DynamicVO) dctfEntity.getValueObject();
            // The header is written back only when REPROCESSATOT is not already set. This saves
            // repeated updates when several children change.
            if (!dctfVO.asBoolean("REPROCESSATOT")) {
                dctfVO.setProperty("REPROCESSATOT", "S");
                dctfEntity.setValueObject((EntityVO) dctfVO);
            }
        }
    }

    public static void removerRegistrosFilhos(DynamicVO vo) throws Exception {
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        try {
            JapeSession.putProperty(REMOVENDO_REG_FILHO, true);
            String where = "this.CODEMP = ? AND this.DTREF = ?";
            List parameters = Arrays.asList(vo.getProperty("CODEMP"), vo.getProperty("DTREF"));
            // HashMap iteration gives no fixed order, so the child entities are removed in an
            // unspecified sequence. The Dctf header itself is skipped and kept.
            for (String entityName : registros.keySet()) {
                if ("Dctf".equals(entityName)) {
                    continue;
                }
                dwfFacade.removeByCriteria(new FinderWrapper(entityName, where, parameters.toArray()));
            }
        } finally {
            // Resetting the flag in finally clears it even when a removal throws.
            JapeSession.putProperty(REMOVENDO_REG_FILHO, false);
        }
    }

}
