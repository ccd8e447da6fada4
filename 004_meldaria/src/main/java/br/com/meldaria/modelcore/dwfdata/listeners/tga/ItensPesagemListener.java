/*
 * Validates the item rows of a multiple weighing (PesagemMultipla) as they are inserted, updated
 * or deleted, and truncates their PESOROMANEIO with getTruncarValores. Before insert, the new item
 * is compared with one existing item of the same weighing that has a different contract. The
 * insert is rejected if PADCLASS differs, or if REGLAUDSAIDA differs when the weighing TIPO is
 * "3". After insert, before update and after delete, validarStatusPesagem throws once the weighing
 * has status G or D and a positive NUNOTA. After insert, validarContratosNfTrans also checks that
 * the transport note belongs to the item's contract.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tga;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.helper.ArmazensGeraisHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.util.Collection;

public class ItensPesagemListener extends PersistenceEventAdapter {

    private static final long serialVersionUID = 1L;


    /**
     * Evento beforeInsert é chamado logo após a aplicação chamar o método EntityFacade.create
     * mas antes desta instrução ser executada dentro da transação corrente.
     * 
     */
    @Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO pesagemItensVO = (DynamicVO) event.getVo();
        EntityFacade entity = EntityFacadeFactory.getDWFFacade();

        BigDecimal numPesagem = pesagemItensVO.asBigDecimal("NUMPESAGEM");

        // Only items under another contract are fetched, so if every existing item shares the new
        // item's contract the list is empty and no comparison runs.
        Collection<DynamicVO> itensPesagemVO = entity.findByDynamicFinderAsVO(new FinderWrapper("ItensPesagem",
                "this.NUMPESAGEM = ? AND this.NUMCONTRATO <> ?",
                new Object[]{numPesagem, pesagemItensVO.asBigDecimal("NUMCONTRATO")}));
        
        // TIPO of the parent weighing decides below whether the REGLAUDSAIDA rule applies.
        String tipoPes = NativeSql.getString("TIPO", "TGAPES", "NUMPESAGEM = ?", numPesagem);

        if(!itensPesagemVO.isEmpty()){
            // Only the first returned item is compared against the new one.
            DynamicVO itemPesagemAdicionadoVO = itensPesagemVO.iterator().next();

            DynamicVO contratoArmazenagemAdicionandoVO = (DynamicVO) entity.findEntityByPrimaryKeyAsVO("ContratoArmazenagemGeral", pesagemItensVO.asBigDecimal("NUMCONTRATO"));
            DynamicVO contratoArmazenagemAdicionadoVO = (DynamicVO) entity.findEntityByPrimaryKeyAsVO("ContratoArmazenagemGeral", itemPesagemAdicionadoVO.asBigDecimal("NUMCONTRATO"));

            // A missing PADCLASS reads as zero on both sides, so two contracts without it pass
            // this check.
            if (contratoArmazenagemAdicionandoVO.asBigDecimalOrZero("PADCLASS").compareTo(contratoArmazenagemAdicionadoVO.asBigDecimalOrZero("PADCLASS")) != 0) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06524", new Exception("Proibido a inclusão de contratos com padrões de classificação diferentes."));
            }else if("3".equals(tipoPes) && contratoArmazenagemAdicionandoVO.asString("REGLAUDSAIDA").compareTo(contratoArmazenagemAdicionadoVO.asString("REGLAUDSAIDA")) != 0){
            	// Reached only when PADCLASS matches, TIPO is "3" and REGLAUDSAIDA differs between
            	// the two contracts.
            	throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07375", new Exception("A pesagem de contratos com configurações diferentes quanto à regra do laudo de saída não é permitida."));
            }
        }
    }

    /**
     * Evento afterInsert é chamado logo após a inserção da entidade.
     * 
     */
    @Override
	public void afterInsert(PersistenceEvent event) throws Exception {
        DynamicVO pesagemItensVO = (DynamicVO) event.getVo();
        // Status is checked first, so an item added to a weighing with generated romaneios fails
        // before any truncation or note check.
        validarStatusPesagem(pesagemItensVO.asBigDecimal("NUMPESAGEM"));
        // Zero, negative or null weights are left as they are, and only positive ones are passed
        // to getTruncarValores with 0.
        if (pesagemItensVO.asBigDecimalOrZero("PESOROMANEIO").compareTo(BigDecimalUtil.ZERO_VALUE) > 0) {
            pesagemItensVO.setProperty("PESOROMANEIO", ArmazensGeraisHelper.getTruncarValores(pesagemItensVO.asBigDecimal("PESOROMANEIO"), 0));
        }
        // A null note or contract reads as zero here, which makes validarContratosNfTrans skip its
        // query.
        validarContratosNfTrans(EntityFacadeFactory.getDWFFacade(), pesagemItensVO.asBigDecimalOrZero("NUMNOTATRANS"), pesagemItensVO.asBigDecimalOrZero("NUMCONTRATO"));
    }


    /**
     * Evento beforeUpdate é chamado antes dos dados da entidade serem persistidos ou submetidos
     * ao banco de dados ou antes do próximo passo de navegação (durante o preenchimento dos VOs).
     * Neste evento, modificações nos campos são permitidas. Os campos alterados podem ser obtidos
     * através do método getModifingFields. Referências a elementos especializados baseadas
     * em outras entidades estarão disponíveis caso os mesmos não sejam nulos.
     * 
     */
    @Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO pesagemItensVO = (DynamicVO) event.getVo();
        // Runs on every update, whichever fields changed.
        validarStatusPesagem(pesagemItensVO.asBigDecimal("NUMPESAGEM"));
        ModifingFields mod = event.getModifingFields();
        // Truncation happens only when PESOROMANEIO itself is being modified, so edits to other
        // fields leave the stored weight untouched.
        if (mod.isModifing("PESOROMANEIO")) {
            if (pesagemItensVO.asBigDecimalOrZero("PESOROMANEIO").compareTo(BigDecimalUtil.ZERO_VALUE) > 0) {
                pesagemItensVO.setProperty("PESOROMANEIO", ArmazensGeraisHelper.getTruncarValores(pesagemItensVO.asBigDecimal("PESOROMANEIO"), 0));
            }
        }
    }
    
    /**
     * Evento afterDelete é chamado logo após a exclusão da entidade.
     * 
     */
    @Override
	public void afterDelete(PersistenceEvent event) throws Exception {
        DynamicVO pesagemItensVO = (DynamicVO) event.getVo();
        // The parent weighing is checked after the row is removed, and the exception propagates
        // out of the delete event.
        validarStatusPesagem(pesagemItensVO.asBigDecimal("NUMPESAGEM"));
    }
    
    public void validarStatusPesagem(BigDecimal numPesagem) throws Exception {
        DynamicVO pesagemVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("PesagemMultipla", new Object[] { numPesagem });
        // For example, STATUS "G" with NUNOTA 15 throws, while STATUS "G" with a null NUNOTA
        // passes because null reads as zero.
        if (("G".equals(pesagemVO.asString("STATUS")) || "D".equals(pesagemVO.asString("STATUS"))) && pesagemVO.asBigDecimalOrZero("NUNOTA").compareTo(BigDecimalUtil.ZERO_VALUE) > 0) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06525", new Exception("Pesagem não pode ser alterada pois já existem romaneios gerados."));
        }
    }
    
    public void validarContratosNfTrans(EntityFacade entity, BigDecimal numNotaTrans, BigDecimal numContrato) throws Exception {
        // Both values must be positive, and if either is zero or negative the check is skipped.
        if ((BigDecimalUtil.ZERO_VALUE.compareTo(numNotaTrans) < 0) && (BigDecimalUtil.ZERO_VALUE.compareTo(numContrato) < 0)) {
            // Looks for a note with this NUNOTA and contract and TIPMOV 'N' whose operation type
            // in TGFTOP is active, has TIPMOV 'N' and has ARMTIPAPU '2'.
            Collection<DynamicVO> itensPesagemVO = entity.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota", "this.NUMCONTRATO = ? AND this.NUNOTA = ? AND this.TIPMOV = 'N' AND EXISTS( SELECT 1 FROM TGFTOP T WHERE T.ARMTIPAPU = '2' AND T.ATIVO = 'S' AND T.TIPMOV = 'N' AND T.CODTIPOPER = this.CODTIPOPER)", new Object[] { numContrato, numNotaTrans }));
            if (itensPesagemVO.isEmpty()) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06526", new Exception("Nota de Transporte não pertence a este contrato."));
            }
        }
    }
}
