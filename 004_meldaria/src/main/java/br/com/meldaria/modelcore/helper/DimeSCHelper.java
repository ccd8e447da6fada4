/*
 * Detects manual edits to DIME SC declaration records and marks the header DimeSC record for full
 * reprocessing. It can also delete every record and configuration entity that belongs to a header.
 * registros maps each entity name to its record code. verificarAlteracaoManual uses that code to
 * pick the relevant fields, and calls registrarAlteracaoManual when any of them is being modified.
 * removerRegistrosFilhos deletes the mapped child records and then the configuration entities in
 * cfgReg30_80_90. All of them are matched on the header's CODEMP and DTREF, while a session flag
 * marks the removal as in progress.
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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DimeSCHelper {

    /**
     * Session property key. removerRegistrosFilhos sets it to true while it deletes and back to
     * false when it finishes or fails.
     */
    public static final String REMOVENDO_REG_FILHO = "br.com.mgeliv.dimesc.removendo.registros.filhos";

    public static final int REG_CFG = 0;
    public static final int REG_22 = 22;
    public static final int REG_23 = 23;
    public static final int REG_24 = 24;
    public static final int REG_25 = 25;
    public static final int REG_26 = 26;
    public static final int REG_30 = 30;
    public static final int REG_31 = 31;
    public static final int REG_32 = 32;
    public static final int REG_33 = 33;
    public static final int REG_34 = 34;
    public static final int REG_35 = 35;
    public static final int REG_36 = 36;
    public static final int REG_37 = 37;
    public static final int REG_46 = 46;
    public static final int REG_47 = 47;
    public static final int REG_48 = 48;
    public static final int REG_49 = 49;
    public static final int REG_50 = 50;
    public static final int REG_51 = 51;
    public static final int REG_80 = 80;
    public static final int REG_81 = 81;
    public static final int REG_82 = 82;
    public static final int REG_83 = 83;
    public static final int REG_84 = 84;
    public static final int REG_85 = 85;
    public static final int REG_90 = 90;
    public static final int REG_91 = 91;
    public static final int REG_92 = 92;
    public static final int REG_93 = 93;
    public static final int REG_94 = 94;
    public static final int REG_98 = 98;
    public static final int REG_99 = 99;

    /**
     * Maps each entity name to its record code. Apart from the DimeSC header, these keys are also
     * the record entities that removerRegistrosFilhos deletes.
     */
    private static final Map<String, Integer> registros = new HashMap<String, Integer>();
    /**
     * Entities with no record code, whose names refer to records 30, 33, 48 and 81 to 85. They are
     * deleted only in removerRegistrosFilhos, and never checked for manual edits.
     */
    private static final Set<String> cfgReg30_80_90;

    static {
        registros.put("DimeSC", REG_CFG);
        registros.put("DimeSCReg22", REG_22);
        registros.put("DimeSCReg23", REG_23);
        registros.put("DimeSCReg24", REG_24);
        registros.put("DimeSCReg25", REG_25);
        registros.put("DimeSCReg26", REG_26);
        registros.put("DimeSCReg30", REG_30);
        registros.put("DimeSCReg31", REG_31);
        registros.put("DimeSCReg32", REG_32);
        registros.put("DimeSCReg33", REG_33);
        registros.put("DimeSCReg34", REG_34);
        registros.put("DimeSCReg35", REG_35);
        registros.put("DimeSCReg36", REG_36);
        registros.put("DimeSCReg37", REG_37);
        registros.put("DimeSCReg46", REG_46);
        registros.put("DimeSCReg47", REG_47);
        registros.put("DimeSCReg48", REG_48);
        registros.put("DimeSCReg49", REG_49);
        registros.put("DimeSCReg50", REG_50);
        registros.put("DimeSCReg51", REG_51);
        registros.put("DimeSCReg80", REG_80);
        registros.put("DimeSCReg81", REG_81);
        registros.put("DimeSCReg82", REG_82);
        registros.put("DimeSCReg83", REG_83);
        registros.put("DimeSCReg84", REG_84);
        registros.put("DimeSCReg85", REG_85);
        registros.put("DimeSCReg90", REG_90);
        registros.put("DimeSCReg91", REG_91);
        registros.put("DimeSCReg92", REG_92);
        registros.put("DimeSCReg93", REG_93);
        registros.put("DimeSCReg94", REG_94);
        registros.put("DimeSCReg98", REG_98);
        registros.put("DimeSCReg99", REG_99);

        // LinkedHashSet keeps the insertion order shown here. The deletion loop visits the
        // entities in that order, unlike the HashMap.
        cfgReg30_80_90 = new LinkedHashSet<>();
        cfgReg30_80_90.add("DimeSCReg81Contas");
        cfgReg30_80_90.add("DimeSCReg82Contas");
        cfgReg30_80_90.add("DimeSCReg83Contas");
        cfgReg30_80_90.add("DimeSCReg84Contas");
        cfgReg30_80_90.add("DimeSCReg85Contas");

        cfgReg30_80_90.add("DimeSCReg81Ativo");
        cfgReg30_80_90.add("DimeSCReg82Passivo");
        cfgReg30_80_90.add("DimeSCReg83DRE");
        cfgReg30_80_90.add("DimeSCReg84Despesas");
        cfgReg30_80_90.add("DimeSCReg85FiaFei");
        cfgReg30_80_90.add("DimeSCReg30Ajuste");

        cfgReg30_80_90.add("DimeSCReg33Config");
        cfgReg30_80_90.add("DimeSCReg48Config");
        cfgReg30_80_90.add("DimeSCReg48Top");
    }

    public static void verificarAlteracaoManual(String entityName, DynamicVO vo, ModifingFields modifingFields) throws Exception {

        boolean reprocessar = false;
        // The header is always checked. A record is checked only when its DIGITADO property is
        // present and true. entityName must be a key of registros, since the switch unboxes the
        // Integer it looks up, so entities in cfgReg30_80_90 do not belong here.
        if ("DimeSC".equals(entityName) || (vo.containsProperty("DIGITADO") && vo.asBoolean("DIGITADO"))) {
            Integer registro = registros.get(entityName);
            // Record codes with no case below are 24, 98 and 99. For them reprocessar stays false,
            // so their edits never mark the header.
            switch (registro) {
                // On the DimeSC header itself, only the three INF fields decide whether
                // reprocessing is needed.
                case REG_CFG:
                    reprocessar = modifingFields.isModifingAny("INFREGESPECIAL,INFANUAL,INFENCERRAMENTO");
                    break;
                case REG_22:
                    reprocessar = modifingFields.isModifingAny("VLRCTB,BASECALC,IMPOSTOCRED,ISENTASNAOTRIB,OUTRAS,BASECALCIMPRET,IMPOSTORETIDO,DIFALIQUOTA");
                    break;
                case REG_23:
                    reprocessar = modifingFields.isModifingAny("VLRCTB,BASECALC,IMPOSTODEBIT,ISENTASNAOTRIB,OUTRAS,BASECALCIMPRET,IMPOSTORETIDO,DIFALIQUOTA");
                    break;
                // This group of item records compares only VLRITEM. For example, a typed
                // DimeSCReg90 whose VLRITEM changes marks the header, while a change to any other
                // column does not.
                case REG_25:
                case REG_26:
                case REG_30:
                case REG_31:
                case REG_32:
                case REG_34:
                case REG_35:
                case REG_37:
                case REG_51:
                case REG_80:
                case REG_81:
                case REG_82:
                case REG_83:
                case REG_84:
                case REG_85:
                case REG_90:
                case REG_91:
                case REG_92:
                case REG_93:
                case REG_94:
                    reprocessar = modifingFields.isModifingAny("VLRITEM");
                    break;
                // Record 33 reacts to its collection origin, revenue code, due date and collected
                // amount.
                case REG_33:
                    reprocessar = modifingFields.isModifingAny("TPORIGEMRECOL,CODRECEITA,DTVENCIMENTO,VLRRECOLHIDO");
                    break;
                case REG_36:
                    reprocessar = modifingFields.isModifingAny("SUBTIPODCIP,BASEICMSEXONERADO,VLRICMSEXONERADO,VLRFUMDES,VLRFUNDOSOCIAL,BASEICMSDEVOLUCAO,VLRICMSEXODEVOL,VLRFUMDESDEVOL,VLRFUNDOSOCIALDEVOL");
                    break;
                // Records 46 to 50 each list their own value columns. A change to any listed
                // column is enough to set reprocessar.
                case REG_46:
                    reprocessar = modifingFields.isModifingAny("VLRCREDUTILAPUR,TIPCRED");
                    break;
                case REG_47:
                    reprocessar = modifingFields.isModifingAny("VLRCOMPRA");
                    break;
                case REG_48:
                    reprocessar = modifingFields.isModifingAny("VLRRECPERC");
                    break;
                case REG_49:
                    reprocessar = modifingFields.isModifingAny("VLRCTB,BASECALC,OUTRAS,VLRPETRENERG,OUTROSPROD");
                    break;
                case REG_50:
                    reprocessar = modifingFields.isModifingAny("VLRCTBNAOCONTRIB,VLRCTBCONTRIB,BASECALCNAOCONTRIB,BASECALCCONTRIB,OUTRAS,ICMSSUBSTIT");
                    break;
            }
        }

        // Reprocessing is registered only when the record passed the DIGITADO gate and one of its
        // listed fields changed.
        if (reprocessar) {
            registrarAlteracaoManual(entityName, vo);
        }
    }

    /**
     * A header edit sets the flag on the VO being saved. A record edit loads the header by the key
     * CODEMP and DTREF instead, with a missing CODEMP read as zero.
     */
    public static void registrarAlteracaoManual(String entityName, DynamicVO vo) throws Exception {
        if ("DimeSC".equals(entityName)) {
            vo.setProperty("REPROCESSATOT", "S");
        } else {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            PersistentLocalEntity dimeEntity = dwfFacade.findEntityByPrimaryKey("DimeSC", new Object[]{vo.asBigDecimalOrZero("CODEMP"), vo.asTimestamp("DTREF")});
            DynamicVO dimeVO = (DynamicVO) dimeEntity.getValueObject();
            // The header is written back only when REPROCESSATOT is not yet set. This saves
            // repeated updates when several records change in one operation.
            if (!dimeVO.asBoolean("REPROCESSATOT")) {
                dimeVO.setProperty("REPROCESSATOT", "S");
                dimeEntity.setValueObject((EntityVO) dimeVO);
            }
        }
    }

    public static void removerRegistrosFilhos(DynamicVO vo) throws Exception {
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        try {
            JapeSession.putProperty(REMOVENDO_REG_FILHO, true);
            String where = "this.CODEMP = ? AND this.DTREF = ?";
            // Both loops reuse the header's CODEMP and DTREF as the two positional parameters of
            // the shared where clause.
            List parameters = Arrays.asList(vo.getProperty("CODEMP"), vo.getProperty("DTREF"));
            // Mapped records are removed in HashMap order, which is unspecified. The DimeSC header
            // is skipped and kept.
            for (String entityName : registros.keySet()) {
                if ("DimeSC".equals(entityName)) {
                    continue;
                }
                dwfFacade.removeByCriteria(new FinderWrapper(entityName, where, parameters.toArray()));
            }
            // Configuration entities are removed after the mapped records, using the same criteria
            // and in insertion order.
            for (String entityName : cfgReg30_80_90) {
                dwfFacade.removeByCriteria(new FinderWrapper(entityName, where, parameters.toArray()));
            }
        } finally {
            // Resetting the flag in finally clears it even when a removal throws.
            JapeSession.putProperty(REMOVENDO_REG_FILHO, false);
        }
    }

}
