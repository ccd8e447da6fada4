/*
 * Keeps fixed-asset rows (Imobilizado), their location history (Local) and their links to note
 * items (BemNotafiscal) in step with one note item, and computes an asset's depreciation and
 * acquisition values from that item's taxes. atualizaImobilizado is the entry point. It opens a
 * JapeSession and a JDBC wrapper and keeps them in fields, reads system parameters, removes
 * deleted assets, then dispatches on the ATUALBEM code to a routine that creates the asset or
 * stamps it with this note. Those routines call inserirLocalImobilizado and inserirBemNotaFiscal
 * once the Imobilizado row exists, because the link insert fails without it. The purchase path
 * stores the note header in cabVo, which calcularValoresImobilizado and its helpers read, and
 * per-sequence caches of ICMS and product values live as long as the instance. removerBensLocacao
 * is a static routine that needs no instance state.
 */
package br.com.meldaria.modelcore.comercial.centrais;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.InstanceNotFoundException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.impostos.DadosCalculoDifICMS;
import br.com.meldaria.modelcore.comercial.impostos.DadosImpostoItemNota;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.comercial.util.CentralNotaBemUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ExceptionIterator;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.ejb.FinderException;

/**
 * The ICMS and product caches are keyed by item sequence alone, so an instance's cached values
 * belong to the note they were first loaded for.
 */
public class ImobilizadoHelper {

    /**
     * Filled by inicializaParametros; consideraVlrAquisicaoSemImposto and subCredICMSCiap may not
     * both be true, or calcularValoresImobilizado throws CORE_E01206.
     */
    private Boolean consideraVlrAquisicaoSemImposto;
    private Boolean subCredICMSCiap;
    private Boolean isGERDIFICMSEMST;
    /**
     * Months count stored as QTDMESESCIAP and passed to TimeUtils.add to compute the CIAP
     * reference end.
     */
    private int qtdMesesCiap;
    /**
     * Threshold for TEMDEPRECIACAO, compared in whole units only.
     */
    private BigDecimal vlrMinAquisicaoDepreciacao;
    /**
     * Opened and closed by atualizaImobilizado; callers that use the public routines directly
     * supply the facade and wrapper through setEntityFacade and setJdbcWrapper.
     */
    private JapeSession.SessionHandle hnd = null;
    private EntityFacade entityFacade = null;
    private JdbcWrapper jdbcWrapper = null;
    /**
     * Lets calcularValoresImobilizado, which can be called from outside, load the parameters only
     * when they haven't been read yet.
     */
    private boolean parametroIniciado = false;
    /**
     * Note header, set by atualizarCompraImobilizado or carregarNota; the value calculation, the
     * regime lookup, getImpostosHelpper and getValoresProduto all read it and fail without it.
     */
    private DynamicVO cabVo;
    private ImpostosHelpper impostosHelpper = null;
    /**
     * Per-unit PIS plus COFINS from descontoPISCOFINSDep; the two dif fields hold each tax's
     * rounding remainder (total minus per-unit times quantity), which is zero or negative because
     * the division rounds up.
     */
    private BigDecimal descPISCOFINSDep = BigDecimal.ZERO;
    private BigDecimal difPISDep = BigDecimal.ZERO;
    private BigDecimal difCOFINSDep = BigDecimal.ZERO;

    /**
     * Sequence of the item whose PIS/COFINS split is held above; it starts at zero, so the first
     * real item triggers the calculation and later assets of the same item reuse it.
     */
    private BigDecimal seqAnteriorItem = BigDecimal.ZERO;
    /**
     * Written on each calcularValoresImobilizado call; the later steps of that method read a local
     * of the same name built from the same query.
     */
    private boolean excluirPISCOFINSDep = false;
 
    /**
     * Neither cache is ever cleared: getValoresIcms fills mapValoresIcms and getValoresProduto
     * fills mapValoresProduto.
     */
    private HashMap<BigDecimal, ValoresIcms> mapValoresIcms = new HashMap<BigDecimal, ValoresIcms>();
	private HashMap<BigDecimal, CentralNotaBemUtil.ValoresProduto> mapValoresProduto = new HashMap<BigDecimal, CentralNotaBemUtil.ValoresProduto>();


    public ImobilizadoHelper() {

    }

    /**
     * A null argument only opens and closes the session. Deletions run before the dispatch, and an
     * ATUALBEM value outside the handled codes leaves only the deletions done.
     */
    public void atualizaImobilizado(ParamImobilizado paramImobilizado) throws Exception {

        try {

            // Stored in fields because the private routines use entityFacade and jdbcWrapper
            // instead of opening their own.
            hnd = JapeSession.open();
            entityFacade = EntityFacadeFactory.getDWFFacade();
            jdbcWrapper = entityFacade.getJdbcWrapper();

            if (paramImobilizado != null) {

                // Parameters are re-read on every call, before any routine that depends on them.
                inicializaParametros();

                if (paramImobilizado.getBensDeletados() != null) {
                    deletarBens(paramImobilizado);
                }

                if (paramImobilizado.getBens() != null) {
                    // C creates new assets or renames existing ones. B or 1 stamps NUNOTABAIXA. T
                    // sets the contract and NUNOTASAIDA. D clears the contract and stamps
                    // NUNOTADEV. E stamps NUNOTADEVVENDA.
                    if ("C".equals(paramImobilizado.getAtualBem())) {
                        atualizarCompraImobilizado(paramImobilizado);
                    } else if ("B".equals(paramImobilizado.getAtualBem()) || "1".equals(paramImobilizado.getAtualBem())) {
                        atualizarBaixaImobilizado(paramImobilizado);
                    } else if ("T".equals(paramImobilizado.getAtualBem())) {
                        atualizarTransferenciaImobilizado(paramImobilizado);
                    } else if ("D".equals(paramImobilizado.getAtualBem())) {
                        atualizarRetornoImobilizado(paramImobilizado);
                    } else if ("E".equals(paramImobilizado.getAtualBem())) {
                        atualizarDevolucaoVendaBensImobilizado(paramImobilizado);
                    }
                }

            }
        } finally {
            // Both resources are released even when a routine throws.
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbcWrapper);
        }

    }

    /**
     * Removes the note-item link and then the location row keyed by the bem's dtInicioDep; the
     * Imobilizado row itself stays.
     */
    private void deletarBens(ParamImobilizado paramImobilizado) throws Exception {

        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

        for (Bem bem : paramImobilizado.getBensDeletados()) {

            try {
                entityFacade.removeEntity("BemNotafiscal", new Object[] { paramImobilizado.getNunota(), paramImobilizado.getSequencia(), bem.getCodBem(), paramImobilizado.getCodProd() });
                entityFacade.removeEntity("Local", new Object[] { paramImobilizado.getCodProd(), bem.getCodBem(), bem.getDtInicioDep() });
            } catch (Exception e) {
                // A missing row is tolerated, but the continue skips the rest of this bem. So when
                // the link is already gone, the location row is not removed either. Any other
                // failure aborts the loop.
                if (ExceptionIterator.isCausedBy(e, InstanceNotFoundException.class)) {
                    continue;
                } else {
                    throw e;
                }
            }
        }
    }

    /**
     * Uses its own wrapper taken from the facade and closes it in finally, so it needs no instance
     * or open session fields.
     */
    public static void removerBensLocacao(DynamicVO cabVO) throws Exception {
        JdbcWrapper jdbc = null;
        NativeSql nSql = null;

        ResultSet rs;
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            nSql = new NativeSql(jdbc);
        
            // The date is DTREMRET when present, otherwise DTNEG. It must equal the block's
            // DTINICIO for a block to match below.
            nSql.appendSql(" SELECT C.NUMCONTRATO, T.ATUALBEM, nullvalue(CON.LOCACAOBEM, 'N') AS LOCACAOBEM, ");
            nSql.appendSql(" (CASE WHEN C.DTREMRET  IS NOT NULL THEN C.DTREMRET ELSE C.DTNEG END) AS DTNEG ");
            nSql.appendSql("     FROM TGFCAB C LEFT JOIN TCSCON CON ON CON.NUMCONTRATO = C.NUMCONTRATO, TGFTOP T ");
            nSql.appendSql("          WHERE C.NUNOTA = :NUNOTA            ");
            nSql.appendSql("          \tAND C.CODTIPOPER = T.CODTIPOPER   ");
            nSql.appendSql("          \tAND C.DHTIPOPER = T.DHALTER       ");

            nSql.setNamedParameter("NUNOTA", cabVO.getProperty("NUNOTA"));

            rs = nSql.executeQuery();

            // Only the first header row is checked. Nothing changes unless the contract's rental
            // flag is 'S' and the operation type's ATUALBEM is 'T'.
            if (rs.next() && "S".equals(rs.getString("LOCACAOBEM")) && "T".equals(rs.getString("ATUALBEM"))) {
                BigDecimal numContrato = rs.getBigDecimal("NUMCONTRATO");
                Timestamp dtNeg = rs.getTimestamp("DTNEG");

                nSql = new NativeSql(jdbc);
                // Picks the assets linked to this note in TCIIBE that have a TCSBLO row for the
                // same product and asset.
                nSql.appendSql(" SELECT IIBE.CODPROD,IIBE.CODBEM               ");
                nSql.appendSql(" \tFROM TCIIBE IIBE INNER JOIN TCSBLO BLO ON  ");
                nSql.appendSql(" \tIIBE.CODPROD = BLO.CODPROD AND IIBE.CODBEM = BLO.CODBEM ");
                nSql.appendSql(" \tWHERE IIBE.NUNOTA = :NUNOTA                ");
                nSql.appendSql(" \t\tAND BLO.NUMCONTRATO = :NUMCONTRATO_NF  ");
                nSql.appendSql(" \t\tAND BLO.DTINICIO = :DTNEG  ");

                nSql.setNamedParameter("NUNOTA", cabVO.getProperty("NUNOTA"));
                nSql.setNamedParameter("NUMCONTRATO_NF", numContrato);
                nSql.setNamedParameter("DTNEG", dtNeg);

                rs = nSql.executeQuery();

                // Each matched asset gets its own DELETE, limited to product, asset, contract and
                // start date, so blocks of other contracts or dates stay.
                while (rs.next()) {
                    nSql = new NativeSql(jdbc);
                    nSql.appendSql(" DELETE FROM TCSBLO       ");
                    nSql.appendSql(" WHERE CODPROD = :CODPROD ");
                    nSql.appendSql("   AND CODBEM  = :CODBEM  ");
                    nSql.appendSql("   AND NUMCONTRATO = :NUMCONTRATO_NF ");
                    nSql.appendSql("   AND DTINICIO    = :DTNEG          ");

                    nSql.setNamedParameter("CODPROD", rs.getBigDecimal("CODPROD"));
                    nSql.setNamedParameter("CODBEM", rs.getString("CODBEM"));
                    nSql.setNamedParameter("NUMCONTRATO_NF", numContrato);
                    nSql.setNamedParameter("DTNEG", dtNeg);

                    nSql.executeUpdate();
                }
            }
        } finally {
            NativeSql.releaseResources(nSql);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    private void inicializaParametros() throws Exception {

        consideraVlrAquisicaoSemImposto = (Boolean) MGECoreParameter.getParameterAsBoolean("mge.valor.aquisicao.sem.imposto");
        // intValue drops any fractional part of the parameter.
        qtdMesesCiap = ((BigDecimal) MGECoreParameter.getParameter("com.qtd.meses.ciap")).intValue();
        vlrMinAquisicaoDepreciacao = ((BigDecimal) MGECoreParameter.getParameter("com.vlr.min.aquisicao.depreciacao.bem"));
        subCredICMSCiap = (Boolean) MGECoreParameter.getParameter("contab.subtrai.credito.icmp.ciap");
        isGERDIFICMSEMST = (Boolean) MGECoreParameter.getParameterAsBoolean("liv.gera.aliq.consumo.imob.sem.st");

        parametroIniciado = true;
    }

    /**
     * The header and its operation type are loaded once, because every bem's contract check
     * compares against them.
     */
    private void atualizarRetornoImobilizado(ParamImobilizado paramImobilizado) throws Exception {
        DynamicVO cabVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { paramImobilizado.getNunota() });
        DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");

        for (Bem bem : paramImobilizado.getBens()) {

            // Bens not flagged new are skipped entirely: no update, no location, no link.
            if (!bem.bemEhNovo)
                continue;

            try {
                PersistentLocalEntity imobilizadoEntity = entityFacade.findEntityByPrimaryKey("Imobilizado", new Object[] { bem.getCodBem(), paramImobilizado.getCodProd() });
                DynamicVO imobilizadoVO = (DynamicVO) imobilizadoEntity.getValueObject();
                if ((bem.getCodBem().equals(imobilizadoVO.asString("CODBEM")) && !"<TODOS>".equals(imobilizadoVO.asString("CODBEM")) &&
                        validarNumContrato(paramImobilizado.getAtualBem(), topVO.asString("INFCONTRATO"), imobilizadoVO.asBigDecimal("NUMCONTRATO"), cabVO.asBigDecimal("CODPARCDEST"))) 
                        
                        && imobilizadoVO.asLong("CODPROD") == paramImobilizado.getCodProd().longValue() && (imobilizadoVO.asInt("NUNOTADEV") == 0 || imobilizadoVO.asInt("NUNOTADEV") < paramImobilizado.getNunota().intValue())) {
                    // An asset that already has NUNOTABAIXA, or whose contract differs from the
                    // header's, aborts the whole call rather than just this bem.
                    if (imobilizadoVO.asInt("NUNOTABAIXA") != 0)
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01202", new Exception("N\u00e3o \u00e9 poss\u00edvel transferir um bem que j\u00e1 foi baixado"));
                    
                    if (cabVO.asInt("NUMCONTRATO") != imobilizadoVO.asInt("NUMCONTRATO")) 
                    	throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01203", new Exception("Contrato do bem n\u00e3o confere com o da nota"));
				
                    // The contract is reset to zero and this note recorded, and setValueObject
                    // persists the change before the location and link are written.
                    imobilizadoVO.setProperty("NUMCONTRATO", BigDecimal.ZERO);
               	    imobilizadoVO.setProperty("NUNOTADEV", paramImobilizado.getNunota());
               	    imobilizadoEntity.setValueObject((EntityVO) imobilizadoVO);
               	    
                    inserirLocalImobilizado(paramImobilizado, bem);
                    inserirBemNotaFiscal(paramImobilizado, bem);
                }
            } catch (FinderException e) {
                // No Imobilizado for this bem and product: the bem is skipped without error.
                continue;
            }
        }
    }

    /**
     * Returns false when the asset's contract state conflicts with the operation; a null contract
     * counts as zero.
     */
    private boolean validarNumContrato(String atualBem, String infContrato, BigDecimal codContrato, BigDecimal codigoParcDest){
			
    	// The indexOf test accepts any substring of "D-T", so D or T. For them, INFCONTRATO 'N'
    	// forbids a contract and 'S' requires one. For example, D with contract 0 and INFCONTRATO
    	// S gives false.
    	if("D-T".indexOf(atualBem) > -1){
			if(BigDecimalUtil.getValueOrZero(codContrato).intValue() != 0 && "N".equals(infContrato)){
				return false;
			}else if (BigDecimalUtil.getValueOrZero(codContrato).intValue() == 0 && "S".equals(infContrato)) {
				return false;
			}
    	}else if("B-E-1".indexOf(atualBem) > -1){
    		// For B, E and 1, any contract at all rejects the asset.
    		if(BigDecimalUtil.getValueOrZero(codContrato).intValue() != 0){
				return false;
    		}
    	}else if(atualBem == "I" && BigDecimalUtil.getValueOrZero(codContrato).intValue() == 0 && BigDecimalUtil.getValueOrZero(codigoParcDest).intValue() != 0){
			return false;
	 	}
    	
		return true;
	}
    
    private void atualizarDevolucaoVendaBensImobilizado(ParamImobilizado paramImobilizado) throws Exception {

        // Bens without an Imobilizado row for this product are skipped through the
        // FinderException.
        for (Bem bem : paramImobilizado.getBens()) {

            if (!bem.bemEhNovo)
                continue;

            try {
                PersistentLocalEntity imobilizadoEntity = entityFacade.findEntityByPrimaryKey("Imobilizado", new Object[] { bem.getCodBem(), paramImobilizado.getCodProd() });
                DynamicVO imobilizadoVO = (DynamicVO) imobilizadoEntity.getValueObject();

                // Same match rule as the write-off, keyed on NUNOTADEVVENDA. CODPROD is compared
                // with BigDecimal.equals, which also compares scale.
                if ((bem.getCodBem().equals(imobilizadoVO.asString("CODBEM")) && !"<TODOS>".equals(imobilizadoVO.asString("CODBEM"))) &&
                        imobilizadoVO.asBigDecimal("CODPROD").equals(paramImobilizado.getCodProd()) && (imobilizadoVO.asInt("NUNOTADEVVENDA") == 0 || imobilizadoVO.asInt("NUNOTADEVVENDA") < paramImobilizado.getNunota().intValue())) {
                    imobilizadoVO.setProperty("NUNOTADEVVENDA", paramImobilizado.getNunota());
                    imobilizadoEntity.setValueObject((EntityVO) imobilizadoVO);
                }

                // Location and link are written for every new bem that was found, whether or not
                // the flag changed. A second location on the same date goes through the fallback
                // in inserirLocalImobilizado.
                inserirLocalImobilizado(paramImobilizado, bem);
                inserirBemNotaFiscal(paramImobilizado, bem);

            } catch (FinderException e) {
                continue;
            }
        }
    }

    private void atualizarTransferenciaImobilizado(ParamImobilizado paramImobilizado) throws Exception {
        DynamicVO cabVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { paramImobilizado.getNunota() });

        for (Bem bem : paramImobilizado.getBens()) {

            if (!bem.bemEhNovo)
                continue;

            try {
                PersistentLocalEntity imobilizadoEntity = entityFacade.findEntityByPrimaryKey("Imobilizado", new Object[] { bem.getCodBem(), paramImobilizado.getCodProd() });
                DynamicVO imobilizadoVO = (DynamicVO) imobilizadoEntity.getValueObject();
                // Only assets without a contract qualify. CODPROD is compared through doubleValue,
                // which ignores scale.
                if ((bem.getCodBem().equals(imobilizadoVO.asString("CODBEM")) && !"<TODOS>".equals(imobilizadoVO.asString("CODBEM"))) &&
                        imobilizadoVO.asInt("NUMCONTRATO") == 0 && imobilizadoVO.asBigDecimal("CODPROD").doubleValue() == paramImobilizado.getCodProd().doubleValue() && (imobilizadoVO.asInt("NUNOTASAIDA") == 0 || imobilizadoVO.asInt("NUNOTASAIDA") < paramImobilizado.getNunota().intValue())) {
                    // A written-off asset aborts the whole call.
                    if (imobilizadoVO.asInt("NUNOTABAIXA") != 0)
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01204", new Exception("N\u00e3o \u00e9 poss\u00edvel transferir um bem que j\u00e1 foi baixado"));
                    
					// The header's contract and this note as NUNOTASAIDA are stored together,
					// which later makes the asset fail the no-contract test above.
					imobilizadoVO.setProperty("NUMCONTRATO", cabVO.asBigDecimal("NUMCONTRATO"));
					imobilizadoVO.setProperty("NUNOTASAIDA", paramImobilizado.getNunota());
                    imobilizadoEntity.setValueObject((EntityVO) imobilizadoVO);
                }

                // For this T operation, getCodEmp takes the location's company from codEmpNegoc.
                inserirLocalImobilizado(paramImobilizado, bem);
                inserirBemNotaFiscal(paramImobilizado, bem);
            } catch (FinderException e) {
                continue;
            }

        }

    }

    private void atualizarBaixaImobilizado(ParamImobilizado paramImobilizado) throws Exception {
        // The path used by atualizaImobilizado leaves each bem's dtInicioDep as the caller sent
        // it.
        atualizarBaixaImobilizado(paramImobilizado, false);
    }

    /**
     * With atualizaInfobBem, each bem's dtInicioDep is replaced by the stored DTINICIODEP before
     * the location is written, so the Local row carries the asset's depreciation start. The
     * location and link inserts use the entityFacade and jdbcWrapper fields, not the local facade,
     * so direct callers set those fields first.
     */
    public void atualizarBaixaImobilizado(ParamImobilizado paramImobilizado, boolean atualizaInfobBem) throws Exception {

        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
        String where = "this.CODBEM = ? AND this.CODPROD = ? AND (this.NUNOTABAIXA IS NULL OR this.NUNOTABAIXA < ?)";

        for (Bem bem : paramImobilizado.getBens()) {

            if (!bem.bemEhNovo)
                continue;

            try {
                PersistentLocalEntity imobilizadoEntity = entityFacade.findEntityByPrimaryKey("Imobilizado", new Object[] { bem.getCodBem(), paramImobilizado.getCodProd() });
                DynamicVO imobilizadoVO = (DynamicVO) imobilizadoEntity.getValueObject();
                if (atualizaInfobBem)
                    bem.setDtInicioDep(imobilizadoVO.asTimestamp("DTINICIODEP"));

                // Matches on bem and product, with NUNOTABAIXA empty or older than this note. For
                // example, NUNOTABAIXA 0 with note 700 is stamped 700, while NUNOTABAIXA 700 is
                // left as it is.
                if ((bem.getCodBem().equals(imobilizadoVO.asString("CODBEM")) && !"<TODOS>".equals(imobilizadoVO.asString("CODBEM"))) &&
                        imobilizadoVO.asBigDecimal("CODPROD").equals(paramImobilizado.getCodProd()) && (imobilizadoVO.asInt("NUNOTABAIXA") == 0 || imobilizadoVO.asInt("NUNOTABAIXA") < paramImobilizado.getNunota().intValue())) {
                    imobilizadoVO.setProperty("NUNOTABAIXA", paramImobilizado.getNunota());
                    imobilizadoEntity.setValueObject((EntityVO) imobilizadoVO);
                }
                inserirLocalImobilizado(paramImobilizado, bem);
                inserirBemNotaFiscal(paramImobilizado, bem);

            } catch (FinderException e) {
                continue;
            }
        }
    }

    private void atualizarCompraImobilizado(ParamImobilizado paramImobilizado) throws Exception {
        DynamicVO itemNotaVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[] { paramImobilizado.getNunota(), paramImobilizado.getSequencia() });
        // Stored in the field because calcularValoresImobilizado, the regime lookup and the tax
        // and product helpers read the header from there.
        cabVo = itemNotaVO.asDymamicVO("CabecalhoNota");
        DynamicVO topVO = cabVo.asDymamicVO("TipoOperacao");
        DynamicVO produtoVO = itemNotaVO.asDymamicVO("Produto");
        boolean temCiap = (boolean) produtoVO.asBoolean("TEMCIAP");

        for (Bem newBem : paramImobilizado.getBens()) {

            // Any Imobilizado with this CODBEM from another note, whatever its product, aborts
            // with CORE_E01205. Rows from this same note pass, so rerunning the note is allowed.
            Collection<DynamicVO> imobilizadosVO = entityFacade.findByDynamicFinderAsVO(new FinderWrapper("Imobilizado", "this.CODBEM = ? AND this.NUNOTA <> ?", new Object[] { newBem.getCodBem(), paramImobilizado.getNunota() }));

            if (!imobilizadosVO.isEmpty())
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01205", new Exception("Bem " + newBem.codBem + " j\u00e1 existe"));

            // For bens not flagged new, updateImobilizado only refreshes DESCRBEM; values are not
            // recalculated.
            if (newBem.bemEhNovo) {
                DynamicVO imobilizadoVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("Imobilizado");
                imobilizadoVO.setProperty("CODBEM", newBem.getCodBem());
                imobilizadoVO.setProperty("CODPROD", itemNotaVO.asBigDecimal("CODPROD"));
                imobilizadoVO.setProperty("DESCRBEM", newBem.getDescrBem());
                imobilizadoVO.setProperty("DESCRABREV", newBem.getDescrAbrev());
                imobilizadoVO.setProperty("DTCOMPRA", cabVo.asTimestamp("DTENTSAI"));
                imobilizadoVO.setProperty("NUNOTA", itemNotaVO.asBigDecimal("NUNOTA"));
                imobilizadoVO.setProperty("NUMNOTA", cabVo.asBigDecimal("NUMNOTA"));
                imobilizadoVO.setProperty("NUMCONTRATO", BigDecimal.ZERO);
                imobilizadoVO.setProperty("CODEMP", cabVo.asBigDecimal("CODEMP"));
                // Depreciation starts at the note's entry date unless the bem brings its own date.
                if (newBem.getDtInicioDep() == null) {
                    imobilizadoVO.setProperty("DTINICIODEP", cabVo.asTimestamp("DTENTSAI"));
                } else {
                    imobilizadoVO.setProperty("DTINICIODEP", newBem.getDtInicioDep());
                }
                if (newBem.getDtFimDep() != null) {
                    imobilizadoVO.setProperty("DTFIMDEP", (Timestamp) newBem.getDtFimDep());
                }
                if (temCiap) {
                    // The CIAP reference starts at the first instant of the entry month, and its
                    // end is that start moved by qtdMesesCiap through TimeUtils.add.
                    imobilizadoVO.setProperty("DTINIREFCIAP", new Timestamp(TimeUtils.getMonthStart(cabVo.asTimestamp("DTENTSAI").getTime())));
                    imobilizadoVO.setProperty("DTFIMREFCIAP", new Timestamp(TimeUtils.add(TimeUtils.getMonthStart(cabVo.asTimestamp("DTENTSAI").getTime()), qtdMesesCiap, 2)));
                    imobilizadoVO.setProperty("QTDMESESCIAP", BigDecimal.valueOf(qtdMesesCiap));
                }

                // Values are computed before createEntity so the row is stored complete. The row
                // is created before the location and link because inserirBemNotaFiscal fails when
                // it can't find the Imobilizado.
                calcularValoresImobilizado(imobilizadoVO, itemNotaVO, topVO, entityFacade);
                entityFacade.createEntity("Imobilizado", (EntityVO) imobilizadoVO);
                inserirLocalImobilizado(paramImobilizado, newBem);
                inserirBemNotaFiscal(paramImobilizado, newBem);
            } else {
                updateImobilizado(paramImobilizado, newBem);
            }
        }
    }

    /**
     * Reads only the first regime found for the company that is active today with
     * EXCLUIPISCOFINSBASEDEP 'S'. It returns true only when that regime's CODINCTRIB is 1 and the
     * header's operation type has ATUALBEM 'C'. With no regime, codIncidencia stays 0 and the
     * result is false.
     */
    private boolean descontarImpostosBaseCalculo(EntityFacade entityFacade) throws Exception {		

		int codEmp = cabVo.asInt("CODEMP");
		DynamicVO topVO = cabVo.asDymamicVO("TipoOperacao"); 
		
		Collection<PersistentLocalEntity> regimes = entityFacade.findByDynamicFilter("RegimeApurContribSocAproCred","this.CODEMP = " + codEmp + 
		       " AND EXCLUIPISCOFINSBASEDEP = 'S' AND DTINIREGIME <= DBDATE() AND (DTFIMREGIME IS NULL OR DTFIMREGIME >= DBDATE())");
		
		int codIncidencia = 0;		
		
		if (regimes != null && !regimes.isEmpty()) {		
	          Iterator iterator = regimes.iterator();
	          if (iterator.hasNext()) {
	            PersistentLocalEntity reg = (PersistentLocalEntity)iterator.next();
	            DynamicVO regimeVO = (DynamicVO)reg.getValueObject();
                codIncidencia = regimeVO.asInt("CODINCTRIB");
              
	          } 
        } 
		
		if ("C".equals(topVO.asString("ATUALBEM")) && codIncidencia == 1) {
			return true;
		}
		
		return false;		
    } 
    
  /**
   * Computes PIS and COFINS for the item with a separate ImpostosHelpper that doesn't save, and
   * returns their per-unit sum. Each tax is divided by QTDNEG at scale 2 with rounding mode 2
   * (ROUND_CEILING). For example, PIS 10.00 over 3 units gives 3.34, and 3.34 × 3 = 10.02, so
   * difPISDep is -0.02. A zero QTDNEG makes divide throw ArithmeticException.
   */
  private BigDecimal descontoPISCOFINSDep(DynamicVO itemNotaVO) throws Exception {
        BigDecimal valorTotal = BigDecimal.ZERO;
        BigDecimal valorUnit = BigDecimal.ZERO;
        BigDecimal qtdNegItem = itemNotaVO.asBigDecimal("QTDNEG");
        
               
	    ImpostosHelpper helpper = new ImpostosHelpper();
        helpper.setSalvarImposto(false);
        helpper.carregarNota(cabVo);

        
        Collection<DadosImpostoItemNota> pis = helpper.calcularPIS(itemNotaVO.asBigDecimal("SEQUENCIA"));
        // Only the first PIS record is used; none counts as zero.
        BigDecimal valorPIS = (pis != null && !pis.isEmpty() ? BigDecimalUtil.getValueOrZero(((DadosImpostoItemNota) pis.iterator().next()).getValor()) : BigDecimal.ZERO);

        valorUnit = valorPIS.divide(qtdNegItem, 2, 2);
        difPISDep = valorPIS.subtract(valorUnit.multiply(qtdNegItem));
        valorTotal = valorTotal.add(valorUnit);

        Collection<DadosImpostoItemNota> cofins = helpper.calcularCOFINS(itemNotaVO.asBigDecimal("SEQUENCIA"));
        
        BigDecimal valorCOFINS = (cofins != null && !cofins.isEmpty() ? BigDecimalUtil.getValueOrZero(((DadosImpostoItemNota) cofins.iterator().next()).getValor()) : BigDecimal.ZERO);
        valorUnit = valorCOFINS.divide(qtdNegItem, 2, 2);
        difCOFINSDep = valorCOFINS.subtract(valorUnit.multiply(qtdNegItem));
        
        valorTotal = valorTotal.add(valorUnit);

        return valorTotal;
    }  
    
    /**
     * Sets VLRDEP, VLRAQUISICAO, VLRTOTDESPESABEM, TEMDEPRECIACAO, VLRCOMPRAAQUISICAO and, for
     * CIAP products, the CIAP ICMS fields on the VO passed in, without saving it; the values are
     * per unit of the item. It needs cabVo and jdbcWrapper already set, as
     * atualizarCompraImobilizado does, or carregarNota with setJdbcWrapper.
     */
    public void calcularValoresImobilizado(DynamicVO imobilizadoVO, DynamicVO itemNotaVO, DynamicVO topVO, EntityFacade entityFacade) throws Exception {

        if (!parametroIniciado)
            inicializaParametros();

        this.excluirPISCOFINSDep = descontarImpostosBaseCalculo(entityFacade); 	
    	
    	
    	// The PIS/COFINS split is recomputed only when the item sequence changes, so several
    	// assets from one item share one calculation and its remainders.
    	if (this.excluirPISCOFINSDep && seqAnteriorItem.compareTo(itemNotaVO.asBigDecimal("SEQUENCIA"))!= 0) {
    		seqAnteriorItem = (BigDecimal) itemNotaVO.asBigDecimal("SEQUENCIA");
    		descPISCOFINSDep = descontoPISCOFINSDep(itemNotaVO);
    	}
    	
    	CentralNotaBemUtil.ValoresProduto valoresProduto = getValoresProduto(topVO, itemNotaVO, entityFacade);
        DynamicVO produtoVO = itemNotaVO.asDymamicVO("Produto");
        DynamicVO empresaVO = cabVo.asDymamicVO("Empresa");
        DynamicVO empFinanceiroVO = empresaVO.asDymamicVO("EmpresaFinanceiro");

        BigDecimal vlrDepreciacao = BigDecimal.ZERO;
        BigDecimal vlrDiferencialICMS = BigDecimal.ZERO;
        BigDecimal vlrAquisicao = BigDecimal.ZERO;
        boolean temCiap = (boolean) produtoVO.asBoolean("TEMCIAP");
        BigDecimal qtdNeg = itemNotaVO.asBigDecimal("QTDNEG");
        
        BigDecimal vlrIcmsSt = BigDecimal.ZERO;
        
		// ICMS base, value, internal FCP rate and ST value of this item, taken from the cache or
		// from one TGFDIN query.
		ValoresIcms valoresIcms = getValoresIcms(itemNotaVO.asBigDecimal("NUNOTA"), itemNotaVO.asBigDecimal("SEQUENCIA"));

        DadosCalculoDifICMS dadosCalculoDifICMS = new DadosCalculoDifICMS();
        // The item-level differential is turned off for purchases with ST when the parameter is on
        // and USOPROD is C or I; otherwise it is computed.
        if ("C".equals(topVO.asString("TIPMOV")) && isGERDIFICMSEMST && itemNotaVO.asBigDecimalOrZero("VLRSUBST").doubleValue() > 0.0D && "C-I".indexOf(itemNotaVO.asString("USOPROD")) > -1) {
            dadosCalculoDifICMS.setCalcDifItem(false);
        } else {
            dadosCalculoDifICMS.setCalcDifItem(true);
        }

        dadosCalculoDifICMS.setGravarSeparado(true);
        dadosCalculoDifICMS.setMetodoDeCalculo(empFinanceiroVO.asString("METCALCDIFICMS"));
        dadosCalculoDifICMS.setConsideraFcpInterno(empFinanceiroVO.asBoolean("DIFALIQFCPINT"));
        dadosCalculoDifICMS.setCalcDifICMS(topVO.asString("CALCDIFICMS"));
        dadosCalculoDifICMS.setOrigem("E");
        dadosCalculoDifICMS.setNuNota(itemNotaVO.asBigDecimal("NUNOTA"));
        dadosCalculoDifICMS.setSequencia(itemNotaVO.asBigDecimal("SEQUENCIA"));
        dadosCalculoDifICMS.setUfEmp(empresaVO.asDymamicVO("Cidade").asBigDecimal("UF"));
        // The accounting value is the per-unit product value times QTDNEG. The resulting
        // differential is divided back by QTDNEG with rounding mode 2 (ceiling) at its own scale,
        // so 30.00 over 3 units gives 10.00 per unit.
        dadosCalculoDifICMS.setVlrContabil(BigDecimal.valueOf(valoresProduto.getVlrProduto()).multiply(qtdNeg));
        dadosCalculoDifICMS.setBaseICMS(valoresIcms.base);
        dadosCalculoDifICMS.setAliqICMS((BigDecimal) itemNotaVO.asBigDecimal("ALIQICMS"));
        dadosCalculoDifICMS.setVlrICMS(valoresIcms.vlrIcms);
        dadosCalculoDifICMS.setVlrIPI(itemNotaVO.asBigDecimalOrZero("VLRIPI"));
        dadosCalculoDifICMS.setAliqFcpInterno(valoresIcms.percFcpInt);
        getImpostosHelpper().calculaDiferencialAliqICMS(dadosCalculoDifICMS);

        if (BigDecimalUtil.getValueOrZero(dadosCalculoDifICMS.getVlrDifICMS()).doubleValue() > 0.0D) {
            vlrDiferencialICMS = dadosCalculoDifICMS.getVlrDifICMS().divide(qtdNeg, 2);
        }

        BigDecimal vlrDifIcmsFreteExtraNota = BigDecimal.ZERO;

        // Freight outside the note (TIPFRETE 'N' with ICMS on the freight) gets its own
        // differential, with origin F, the freight base and ICMS, and zero IPI and accounting
        // value. The previous result is zeroed first so the item's differential doesn't leak into
        // it.
        boolean temFreteExtraNota = "N".equals(cabVo.asString("TIPFRETE")) && cabVo.asDouble("ICMSFRETE") > 0.0D ? true : false;
        if (temFreteExtraNota) {
            dadosCalculoDifICMS.setOrigem("F");
            dadosCalculoDifICMS.setBaseICMS(cabVo.asBigDecimal("BASEICMSFRETE"));
            dadosCalculoDifICMS.setVlrICMS((BigDecimal) cabVo.asBigDecimal("ICMSFRETE"));
            dadosCalculoDifICMS.setVlrIPI(BigDecimal.ZERO);
            dadosCalculoDifICMS.setVlrContabil(BigDecimal.ZERO);
            dadosCalculoDifICMS.setVlrDifICMS(BigDecimal.ZERO);
            getImpostosHelpper().calculaDiferencialAliqICMS(dadosCalculoDifICMS);

            if (BigDecimalUtil.getValueOrZero(dadosCalculoDifICMS.getVlrDifICMS()).doubleValue() > 0.0D) {
                vlrDifIcmsFreteExtraNota = dadosCalculoDifICMS.getVlrDifICMS().divide(qtdNeg, 2);
            }

        }

		double desconto = 0.0;
		
		// This local, from a fresh regime query, governs all the remaining steps.
		boolean excluirPISCOFINSDep = descontarImpostosBaseCalculo(entityFacade); 		 
        if (excluirPISCOFINSDep) {
        	desconto = descPISCOFINSDep.doubleValue();
        	// A negative remainder means the per-unit tax was rounded up, so one cent per tax
        	// comes back off the discount and the remainder moves toward zero. Since the
        	// remainders persist per item, a remainder of -0.02 takes a cent from each of the
        	// first two assets of that item.
        	if(difPISDep.compareTo(BigDecimal.ZERO) < 0) {
        		difPISDep = (difPISDep.add(BigDecimal.valueOf(0.01)));
        		desconto = BigDecimalUtil.subtractDouble(desconto, 0.01);
        	}
        	
        	if(difCOFINSDep.compareTo(BigDecimal.ZERO) < 0) {
        		difCOFINSDep = (difCOFINSDep.add(BigDecimal.valueOf(0.01)));
        		desconto = BigDecimalUtil.subtractDouble(desconto, 0.01);
        	}
        }
        
        // The ST value is made per unit the same way as the differential; a zero ST stays zero
        // without dividing.
        vlrIcmsSt = valoresIcms.vlrIcmsSt;
        
        if (vlrIcmsSt.doubleValue() > 0.0D) {
        	vlrIcmsSt = vlrIcmsSt.divide(qtdNeg, 2);
        }
        
        // The check runs on every call, after the differential has already been computed.
        if (subCredICMSCiap) {
            if (consideraVlrAquisicaoSemImposto) {
                throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E01206", new MGEModelException("Os par\u00e2metros VLRAQUISSEMIMP e SUBCREDICMSCIAP est\u00e3o ligados, apenas um deles pode ficar ligado. Verifique!"));
            }
        }

        if (consideraVlrAquisicaoSemImposto) {
            // Value without taxes is (product − ICMS) × total index with freight, rounded to 2
            // places. For example, product 1000, ICMS 120 and index 1.05 give 1050 − 126 = 924.00.
            vlrDepreciacao = BigDecimalUtil.getRounded(valoresProduto.getVlrProduto() *
                    valoresProduto.getIndiceTotalComFreteExtraNota() -
                    valoresProduto.getVlrICM() *
                            valoresProduto.getIndiceTotalComFreteExtraNota(), 2);

        } else {
            // Otherwise it is the product plus the per-unit differential, plus the header's
            // VLRFRETE and the freight differential when the freight is outside the note.
            vlrDepreciacao = BigDecimal.valueOf(valoresProduto.getVlrProduto()).add(vlrDiferencialICMS);
            if (temFreteExtraNota) {
                vlrDepreciacao = vlrDepreciacao.add(cabVo.asBigDecimalOrZero("VLRFRETE")).add(vlrDifIcmsFreteExtraNota);
            }
        }

        // The acquisition value keeps this figure unless subCredICMSCiap copies the CIAP-reduced
        // depreciation into it below.
        vlrAquisicao = vlrDepreciacao;

        if (temCiap && valoresProduto.getVlrICM() > 0.0D) {
            BigDecimal vlrIcmsCiap = BigDecimal.ZERO;
            BigDecimal vlrIcmsFreteCiap = BigDecimal.ZERO;
            BigDecimal vlrIcmsRateio = BigDecimal.ZERO;

            // When freight carries part of the ICMS, that share is split out. For example, ICMS
            // 120, freight index 0.1 and total index 1.05 give freight 12.6 and item 126 − 12.6 =
            // 113.4. Otherwise the plain per-unit ICMS is used.
            if (valoresProduto.getIndiceIcmsFreteExtraNota() > 0.0D) {
                vlrIcmsFreteCiap = BigDecimal.valueOf(valoresProduto.getVlrICM() * valoresProduto.getIndiceIcmsFreteExtraNota() * valoresProduto.getIndiceTotalComFreteExtraNota());
                vlrIcmsCiap = BigDecimal.valueOf(valoresProduto.getVlrICM() * valoresProduto.getIndiceTotalComFreteExtraNota()).subtract(vlrIcmsFreteCiap);
                imobilizadoVO.setProperty("VLRICMSFRTCIAP", (BigDecimal) BigDecimalUtil.getRounded(vlrIcmsFreteCiap, 2));
            } else {

                vlrIcmsCiap = BigDecimal.valueOf(valoresProduto.getVlrICM());
            }

            // Adds the ICMS of apportionments with STATUSRATEIO 'C' for this product and asset;
            // none counts as zero.
            vlrIcmsRateio = BigDecimalUtil.getValueOrZero((BigDecimal) NativeSql.getBigDecimal("SUM(VLRICMSRATEIO)", "TCIDIBI", "CODPROD = ? AND CODBEM = ? AND EXISTS(SELECT 1 FROM TCIDIB WHERE TCIDIB.NURATEIO = TCIDIBI.NURATEIO AND STATUSRATEIO = 'C')", new Object[] { imobilizadoVO.asBigDecimalOrZero("CODPROD"), imobilizadoVO.asString("CODBEM") }));

            imobilizadoVO.setProperty("VLRICMSCIAP", (BigDecimal) BigDecimalUtil.getRounded(vlrIcmsCiap.add(vlrIcmsRateio), 2));

            if (vlrDiferencialICMS.doubleValue() > 0.0D || vlrDifIcmsFreteExtraNota.doubleValue() > 0.0D) {
                imobilizadoVO.setProperty("VLRICMSDIFCIAP", (BigDecimal) BigDecimalUtil.getRounded(vlrDiferencialICMS.add(vlrDifIcmsFreteExtraNota), 2));
            }
            
			if (vlrIcmsSt.doubleValue() > 0.0D) {
				imobilizadoVO.setProperty("VLRICMSSTCIAP", (BigDecimal) BigDecimalUtil.getRounded(vlrIcmsSt, 2));
			}
			
            // Every ICMS credit part is taken out of the depreciation, unless the PIS/COFINS
            // exclusion or the tax-free acquisition value already governs it.
            if (!(excluirPISCOFINSDep) && !consideraVlrAquisicaoSemImposto) {
                vlrDepreciacao = vlrDepreciacao.subtract(vlrIcmsCiap)
                        .subtract(vlrDiferencialICMS)
                        .subtract(vlrIcmsFreteCiap)
						.subtract(vlrDifIcmsFreteExtraNota)
						.subtract(vlrIcmsSt);
            }

            if (subCredICMSCiap) {
                vlrAquisicao = vlrDepreciacao;
            }

        }
        
		if (excluirPISCOFINSDep) {        	
			// With the PIS/COFINS exclusion, depreciation is rebuilt as product value minus the
			// discount, replacing every adjustment above; for example, 1000 − 92.50 = 907.50.
			vlrDepreciacao = BigDecimalUtil.getRounded((valoresProduto.getVlrProduto() - desconto), 2);									
		}

        // Installation expenses from apportionments with STATUSRATEIO 'C' are added to both
        // depreciation and acquisition, and are also stored on their own.
        BigDecimal vlrDespesasInstalacaoBem = BigDecimalUtil.getValueOrZero((BigDecimal) NativeSql.getBigDecimal("SUM(VLRRATEIO)", "TCIDIBI", "CODPROD = ? AND CODBEM = ? AND EXISTS(SELECT 1 FROM TCIDIB WHERE TCIDIB.NURATEIO = TCIDIBI.NURATEIO AND STATUSRATEIO = 'C')", new Object[] { imobilizadoVO.asBigDecimalOrZero("CODPROD"), imobilizadoVO.asString("CODBEM") }));

        if (vlrDepreciacao != null)
            imobilizadoVO.setProperty("VLRDEP", BigDecimalUtil.getRounded(vlrDepreciacao.add(vlrDespesasInstalacaoBem), 2));

        if (vlrAquisicao != null) {
            imobilizadoVO.setProperty("VLRAQUISICAO", (BigDecimal) BigDecimalUtil.getRounded(vlrAquisicao.add(vlrDespesasInstalacaoBem), 2));
        }
        imobilizadoVO.setProperty("VLRTOTDESPESABEM", vlrDespesasInstalacaoBem);

        // Compared in truncated whole units, so 1200.99 against a minimum of 1200 gives 1200 >
        // 1200, which is false and yields N. A null minimum counts as zero.
        if (BigDecimalUtil.getValueOrZero(vlrDepreciacao).intValue() > BigDecimalUtil.getValueOrZero(vlrMinAquisicaoDepreciacao).intValue()) {
            imobilizadoVO.setProperty("TEMDEPRECIACAO", "S");
        } else {
            imobilizadoVO.setProperty("TEMDEPRECIACAO", "N");
        }
        // Raw per-unit product value, with no tax or freight adjustment.
        imobilizadoVO.setProperty("VLRCOMPRAAQUISICAO", (BigDecimal) BigDecimalUtil.getRounded(valoresProduto.getVlrProduto(), 2));
    }

    

    /**
     * Sequence 0 loads every item of the note in one query and caches each row under its own
     * sequence; the value returned is then the last row read. A real sequence loads only that row.
     * Sequence 0 itself is never a cache key, and a sequence without ICMS rows returns zeros
     * without being cached, so it is queried again next time.
     */
    private ValoresIcms getValoresIcms(BigDecimal nuNota, BigDecimal sequencia) throws Exception {
		ValoresIcms result = new ValoresIcms();

		if (mapValoresIcms.containsKey(sequencia)) {
			result = mapValoresIcms.get(sequencia);
		} else {
			ResultSet rs = null;
			try {
				NativeSql sql = new NativeSql(jdbcWrapper);
				sql.appendSql(" SELECT  ");
				sql.appendSql("    SUM(CASE WHEN DIN.CODIMP = 1 THEN nullvalue(DIN.VALOR, 0) ELSE 0 END) AS VLRICMS, ");
				sql.appendSql("    SUM(CASE WHEN DIN.CODIMP = 1 THEN nullvalue(DIN.BASE, 0) ELSE 0 END) AS BASE, ");
				sql.appendSql("    MAX(CASE WHEN DIN.CODIMP = 1 THEN nullvalue(DIN.PERCFCPINT, 0) ELSE 0 END) AS PERCFCPINT, ");
				sql.appendSql("    SUM(CASE WHEN DIN.CODIMP = 2 THEN nullvalue(DIN.VALOR, 0) ELSE 0 END) AS VLRICMSST, ");
				sql.appendSql("    DIN.SEQUENCIA ");
				sql.appendSql(" FROM TGFDIN DIN  ");
				// Passing 0 as :SEQUENCIA turns the sequence filter off.
				sql.appendSql(" WHERE (:SEQUENCIA = 0 OR DIN.SEQUENCIA = :SEQUENCIA) ");
				sql.appendSql("   AND DIN.NUNOTA = :NUNOTA  ");
				sql.appendSql("   AND DIN.CODIMP IN (1, 2) ");
				sql.appendSql("GROUP BY DIN.SEQUENCIA ");

				sql.setNamedParameter("NUNOTA", nuNota);
				sql.setNamedParameter("SEQUENCIA", sequencia);					
				rs = sql.executeQuery();

				while (rs.next()) {
					result = new ValoresIcms();
					result.base = rs.getBigDecimal("BASE");
					result.vlrIcms = rs.getBigDecimal("VLRICMS");
					result.percFcpInt = rs.getBigDecimal("PERCFCPINT");
					result.vlrIcmsSt = rs.getBigDecimal("VLRICMSST");
					mapValoresIcms.put(rs.getBigDecimal("SEQUENCIA"), result);
				}

			} catch (Exception e) {
				// Any failure is printed and rethrown as CORE_E01207, carrying only the message.
				e.printStackTrace();
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01207", new Exception(e.getMessage()));
			}

			finally {
				JdbcUtils.closeResultSet(rs);
			}
		}

		return result;
	}


    /**
     * The lookup only proves the asset exists for this product; a FinderException becomes
     * CORE_E01208. A failure while creating the link is not caught here and propagates.
     */
    private void inserirBemNotaFiscal(ParamImobilizado paramImobilizado, Bem newBem) throws Exception {

        try {
            entityFacade.findEntityByPrimaryKey("Imobilizado", new Object[] { newBem.getCodBem(), paramImobilizado.getCodProd() });
            DynamicVO bemNotaFiscalVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("BemNotafiscal");

            bemNotaFiscalVO.setProperty("NUNOTA", paramImobilizado.getNunota());
            bemNotaFiscalVO.setProperty("SEQUENCIA", paramImobilizado.getSequencia());
            bemNotaFiscalVO.setProperty("CODPROD", paramImobilizado.getCodProd());
            bemNotaFiscalVO.setProperty("CODBEM", newBem.getCodBem());
            bemNotaFiscalVO.setProperty("ORDEM", newBem.getOrdemBem());

            entityFacade.createEntity("BemNotafiscal", (EntityVO) bemNotaFiscalVO);

        } catch (FinderException e) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01208", new Exception("O bem " + newBem.getCodBem() + " n\u00e3o existe para o produto " + paramImobilizado.getCodProd()));
        }

    }

    private void inserirLocalImobilizado(ParamImobilizado paramImobilizado, Bem newBem) throws Exception {
        Timestamp dtInic = null;
        // Purchases never take the fallback, so any failure creating their location becomes
        // CORE_E01209.
        boolean naoEhCompra = !"C".equals(paramImobilizado.atualBem);
        try {
            entityFacade.createEntity("Local", (EntityVO) criarLocalImobilizado(paramImobilizado, newBem, newBem.getDtInicioDep()));
        } catch (Exception f) {
            if (naoEhCompra) {
                // local já existe na data: grava nova entrada um minuto após a última do dia
                try {
                    // Finds the latest location entry between dtInicioDep and an upper bound that
                    // TimeUtils.add computes from it. When that range has no entry, nothing is
                    // created and no error is raised.
                    NativeSql sql = new NativeSql(jdbcWrapper);
                    sql.setReuseStatements(true);
                    sql.appendSql(" SELECT ");
                    sql.appendSql("\t\tMAX(DTENTRADA) AS DTENTRADA");
                    sql.appendSql(" FROM TCILOC");
                    sql.appendSql("\tWHERE CODPROD = :CODPROD ");
                    sql.appendSql(" AND\tCODBEM = :CODBEM");
                    sql.appendSql(" AND\tDTENTRADA >= :DTINI AND DTENTRADA < :DTFIM");

                    sql.setNamedParameter("CODPROD", paramImobilizado.getCodProd());
                    sql.setNamedParameter("CODBEM", newBem.getCodBem());
                    sql.setNamedParameter("DTINI", newBem.getDtInicioDep());
                    // The range is half-open: entries at the upper bound are excluded.
                    sql.setNamedParameter("DTFIM", new Timestamp(TimeUtils.add(newBem.getDtInicioDep().getTime(), 1, 7)));

                    ResultSet rs = sql.executeQuery();

                    if (rs.next()) {
                        if (rs.getTimestamp("DTENTRADA") != null) {
                            dtInic = new Timestamp(TimeUtils.add(rs.getTimestamp("DTENTRADA").getTime(), 1, 12));
                            entityFacade.createEntity("Local", (EntityVO) criarLocalImobilizado(paramImobilizado, newBem, dtInic));
                        }
                    }
                } catch (Exception e) {
                    // Any failure in the fallback, including creating the second entry, becomes
                    // CORE_E01210.
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01210", new Exception(e.getMessage()));
                }

            } else {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01209", new Exception(f.getMessage()));
            }
        }

    }

    /**
     * Builds the location VO without saving it; the caller creates the entity. The company comes
     * from getCodEmp.
     */
    private DynamicVO criarLocalImobilizado(ParamImobilizado paramImobilizado, Bem newBem, Timestamp dtEntrada) throws Exception {
        DynamicVO novoLocalImobilizadoVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("Local");

        novoLocalImobilizadoVO.setProperty("CODPROD", paramImobilizado.getCodProd());
        novoLocalImobilizadoVO.setProperty("CODBEM", newBem.getCodBem());
        novoLocalImobilizadoVO.setProperty("DTENTRADA", dtEntrada);
        novoLocalImobilizadoVO.setProperty("CODEMP", getCodEmp(paramImobilizado));
        novoLocalImobilizadoVO.setProperty("CODDEPTO", newBem.getCodDepto());
        novoLocalImobilizadoVO.setProperty("NUNOTA", paramImobilizado.getNunota());
        novoLocalImobilizadoVO.setProperty("SEQUENCIA", paramImobilizado.getSequencia());
        novoLocalImobilizadoVO.setProperty("CODUSU", paramImobilizado.getCodUsuLogado());

        return novoLocalImobilizadoVO;
    }

    /**
     * Only DESCRBEM changes. Any failure, a missing asset included, is swallowed and the asset is
     * left as it was.
     */
    private void updateImobilizado(ParamImobilizado paramImobilizado, Bem bem) throws Exception {
        if (bem != null && paramImobilizado != null) {

            PersistentLocalEntity imobilizadoPersistentEntity = null;
            DynamicVO imobilizadoVO = null;
            try {
                imobilizadoPersistentEntity = entityFacade.findEntityByPrimaryKey("Imobilizado", new Object[] { bem.codBem, paramImobilizado.codProd });
                imobilizadoVO = (DynamicVO) imobilizadoPersistentEntity.getValueObject();
                imobilizadoVO.setProperty("DESCRBEM", bem.descrBem);
                imobilizadoPersistentEntity.setValueObject((EntityVO) imobilizadoVO);
            } catch (Exception e) {
            }
        }
    }

    /**
     * T takes the negotiation company, and every other code takes the note's company.
     */
    private BigDecimal getCodEmp(ParamImobilizado paramImobilizado) {

        BigDecimal codEmp = null;
        if ("T".equals(paramImobilizado.getAtualBem())) {
            codEmp = paramImobilizado.getCodEmpNegoc();
        } else {
            codEmp = paramImobilizado.getCodEmp();
        }
        return codEmp;
    }

    // --------------------------------------------------------------------------------------------//
    // CLASSES INTERNAS
    // --------------------------------------------------------------------------------------------//

    public static class ParamImobilizado {
        // carregados sem nenhuma validaçao
        private BigDecimal nunota;
        private BigDecimal sequencia;
        /**
         * Together with each bem's code, this forms the Imobilizado key, and with dtInicioDep as
         * well, the Local key.
         */
        private BigDecimal codProd;
        private BigDecimal codEmp;
        private BigDecimal codEmpNegoc;
        private BigDecimal codUsuLogado;
        /**
         * Operation code dispatched by atualizaImobilizado; it also decides the location's company
         * and whether inserirLocalImobilizado may fall back.
         */
        private String atualBem;
        private Collection<Bem> bens;
        /**
         * Processed before bens; each entry needs codBem and dtInicioDep to find the rows it
         * removes.
         */
        private Collection<Bem> bensDeletados;

        public void setCodProd(BigDecimal codProd) {
            this.codProd = codProd;
        }

        public BigDecimal getCodProd() {
            return codProd;
        }

        public void setNunota(BigDecimal nunota) {
            this.nunota = nunota;
        }

        public BigDecimal getNunota() {
            return nunota;
        }

        public void setSequencia(BigDecimal sequencia) {
            this.sequencia = sequencia;
        }

        public BigDecimal getSequencia() {
            return sequencia;
        }

        public void setAtualBem(String atualBem) {
            this.atualBem = atualBem;
        }

        public String getAtualBem() {
            return atualBem;
        }

        public Collection<Bem> getBens() {
            return bens;
        }

        public void setBens(Collection<Bem> bens) {
            this.bens = bens;
        }

        public BigDecimal getCodEmp() {
            return codEmp;
        }

        public void setCodEmp(BigDecimal codEmp) {
            this.codEmp = codEmp;
        }

        public BigDecimal getCodEmpNegoc() {
            return codEmpNegoc;
        }

        public void setCodEmpNegoc(BigDecimal codEmpNegoc) {
            this.codEmpNegoc = codEmpNegoc;
        }

        public Collection<Bem> getBensDeletados() {
            return bensDeletados;
        }

        public void setBensDeletados(Collection<Bem> bensDeletados) {
            this.bensDeletados = bensDeletados;
        }

        public BigDecimal getCodUsuLogado() {
            return codUsuLogado;
        }

        public void setCodUsuLogado(BigDecimal codUsuLogado) {
            this.codUsuLogado = codUsuLogado;
        }

    }

    /**
     * One asset entry of the note item, filled by the caller and read by every routine above.
     */
    public static class Bem {
        // carregados sem nenhuma validaçao
        private String codBem;
        private BigDecimal codDepto;
        private String descrBem;
        private String descrAbrev;
        /**
         * Used as the location's DTENTRADA and as part of the location key on deletion; the
         * write-off path can overwrite it with the stored date.
         */
        private Timestamp dtInicioDep;
        private Timestamp dtFimDep;
        private BigDecimal ordemBem;
        /**
         * The routines other than purchase skip bens where this is false; in the purchase path,
         * false means only the description is refreshed.
         */
        private boolean bemEhNovo;

        public String getCodBem() {
            return codBem;
        }

        public void setCodBem(String codBem) {
            this.codBem = codBem;
        }

        public String getDescrBem() {
            return descrBem;
        }

        public void setDescrBem(String descrBem) {
            this.descrBem = descrBem;
        }

        public String getDescrAbrev() {
            return descrAbrev;
        }

        public void setDescrAbrev(String descrAbrev) {
            this.descrAbrev = descrAbrev;
        }

        public Timestamp getDtInicioDep() {
            return dtInicioDep;
        }

        public void setDtInicioDep(Timestamp dtInicioDep) {
            this.dtInicioDep = dtInicioDep;
        }

        public Timestamp getDtFimDep() {
            return dtFimDep;
        }

        public void setDtFimDep(Timestamp dtFimDep) {
            this.dtFimDep = dtFimDep;
        }

        public BigDecimal getCodDepto() {
            return codDepto;
        }

        public void setCodDepto(BigDecimal codDepto) {
            this.codDepto = codDepto;
        }

        public BigDecimal getOrdemBem() {
            return ordemBem;
        }

        public void setOrdemBem(BigDecimal ordemBem) {
            this.ordemBem = ordemBem;
        }

        public Boolean getBemEhNovo() {
            return bemEhNovo;
        }

        /**
         * The Boolean is unboxed into the primitive field, so passing null throws
         * NullPointerException.
         */
        public void setBemEhNovo(Boolean bemEhNovo) {
            this.bemEhNovo = bemEhNovo;
        }

    }

	/**
	 * For callers outside atualizaImobilizado; getValoresIcms and the location fallback read this
	 * field.
	 */
	public void setJdbcWrapper(JdbcWrapper jdbcWrapper) {
		this.jdbcWrapper = jdbcWrapper;
	}

	/**
	 * Sets the header and preloads the ICMS data of all items by passing sequence 0. jdbcWrapper
	 * must already be set.
	 */
	public void carregarNota(DynamicVO cabVo) throws Exception {
		this.cabVo = cabVo;
		getValoresIcms(cabVo.asBigDecimal("NUNOTA"), BigDecimal.ZERO);
	}

	/**
	 * Reuses the helper while it holds the same NUNOTA as cabVo, and otherwise loads a new one for
	 * the current header.
	 */
	private ImpostosHelpper getImpostosHelpper() throws Exception {
		if (impostosHelpper == null
			|| impostosHelpper.getNotaVO().asBigDecimal("NUNOTA").compareTo(cabVo.asBigDecimal("NUNOTA")) != 0) {
			
			impostosHelpper = new ImpostosHelpper();
			impostosHelpper.carregarNota(cabVo);
		}
		return impostosHelpper;
	}
	
	/**
	 * Indices from the header and the operation type's SOMASUBST flag are computed only on a cache
	 * miss, then stored under the item's sequence.
	 */
	private CentralNotaBemUtil.ValoresProduto getValoresProduto(DynamicVO topVO, DynamicVO itemNotaVO, EntityFacade entityFacade) throws Exception {
		CentralNotaBemUtil.ValoresProduto result = null;
		if (mapValoresProduto.containsKey(itemNotaVO.asBigDecimal("SEQUENCIA"))) {
			result = mapValoresProduto.get(itemNotaVO.asBigDecimal("SEQUENCIA"));
		} else {
			CentralNotaBemUtil.Indices indices = CentralNotaBemUtil.calculaIndices(cabVo, topVO.asBoolean("SOMASUBST"), entityFacade);
			result = CentralNotaBemUtil.calcularValoresProduto(itemNotaVO, indices, entityFacade);
			mapValoresProduto.put(itemNotaVO.asBigDecimal("SEQUENCIA"), result);
		}
		return result;
	}
	
	/**
	 * The zero defaults mean an item without ICMS rows adds nothing to the calculations.
	 */
	class ValoresIcms {
		BigDecimal base = BigDecimal.ZERO;
		BigDecimal vlrIcms = BigDecimal.ZERO;
		BigDecimal percFcpInt = BigDecimal.ZERO;
		BigDecimal vlrIcmsSt = BigDecimal.ZERO;
    }


	/**
	 * For callers outside atualizaImobilizado, which otherwise sets this field itself; the
	 * location and link inserts read it.
	 */
	public void setEntityFacade(EntityFacade entityFacade) {
		this.entityFacade = entityFacade;
		
	}


}
