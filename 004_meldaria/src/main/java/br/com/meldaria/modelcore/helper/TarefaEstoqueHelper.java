/*
 * Creates WMS transfer task records through the EntityFacade given to the constructor.
 * gerarTarefaTransferencia persists a Tarefa header, and each gerarItemTarefa variant persists one
 * ItemTarefa, filled from the origin stock address key and linked to its header through nuTarefa.
 * Each overload that takes a WmsHelper.EstoqueEnderecoPK only casts it to IEstoqueEnderecoPK and
 * delegates. The tarefaAtomica flag decides whether records are stored open (A) or already
 * finished (F), with execution user and times filled in.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.dwfdata.vo.ProdutoVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.ItemTarefaVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.TarefaVO;
import br.com.meldaria.modelcore.helper.wms.IEstoqueEnderecoPK;
import br.com.meldaria.modelcore.helper.wms.ITarefaEstoqueHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;

public class TarefaEstoqueHelper implements ITarefaEstoqueHelper {
	
	/**
	 * Used for every Tarefa and ItemTarefa created here. buscarIdPaletePorUma does not use it and
	 * gets its own facade.
	 */
	private final EntityFacade dwfEntityFacade;
	
	public TarefaEstoqueHelper(EntityFacade dwfEntityFacade) {
		this.dwfEntityFacade = dwfEntityFacade;
	}
	
	public TarefaVO gerarTarefaTransferencia(WmsHelper.EstoqueEnderecoPK estOrigWmsPK, BigDecimal codUsu, boolean tarefaAtomica, Timestamp now) throws Exception, PersistenceException {
		// The cast makes the call resolve to the interface overload. Without it, this more
		// specific overload would be chosen again and the call would recurse until the stack
		// overflows; the same holds for every delegating overload below.
		return gerarTarefaTransferencia((IEstoqueEnderecoPK) estOrigWmsPK, codUsu, tarefaAtomica, now);
	}

	@Override
	public TarefaVO gerarTarefaTransferencia(IEstoqueEnderecoPK estOrigWmsPK, BigDecimal codUsu, boolean tarefaAtomica, Timestamp now) throws Exception, PersistenceException {
		// Starts from the entity's default value object, so fields not set here keep their
		// defaults.
		TarefaVO tarVO = (TarefaVO) ((DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("Tarefa")).wrapInterface(TarefaVO.class);
		tarVO.setCODTAREFA(BigDecimal.valueOf(5L)); // 5 = Transferencia
		tarVO.setCODUSU(codUsu);
		// F when atomic, A otherwise. The item methods apply the same rule, so header and items
		// agree when given the same flag.
		tarVO.setSITUACAO(tarefaAtomica?"F":"A");
		tarVO.setDTALTER(now);
		tarVO.setDTTAREFA(now);
		tarVO.setCODPARC(estOrigWmsPK.getCodParc());
		PersistentLocalEntity tarEntity = dwfEntityFacade.createEntity("Tarefa", tarVO);
		// Rewrapped from the created entity, so the caller receives that entity's value object
		// rather than the input one.
		tarVO = (TarefaVO) ((DynamicVO)tarEntity.getValueObject()).wrapInterface(TarefaVO.class);
		
		return tarVO;
	}

	/**
	 * @param tarefaAtomica se verdadeiro, a tarefa ja sera inserida com situacao fechada e preenchura codusuexec, dhinicialexec e dhfinalexec
	 * @throws Exception
	 */
	public ItemTarefaVO gerarItemTarefa(WmsHelper.EstoqueEnderecoPK estOrigWmsPK, BigDecimal qtdAvariada, String codVolDestino, BigDecimal codEndDest, BigDecimal codUsu, boolean tarefaAtomica, BigDecimal nuTarefa, ProdutoVO prodVO, Timestamp now, BigDecimal quantidadeConvertidade) throws Exception {
		return gerarItemTarefa((IEstoqueEnderecoPK) estOrigWmsPK, qtdAvariada, codVolDestino, codEndDest, codUsu, tarefaAtomica, nuTarefa, prodVO, now,quantidadeConvertidade);
	}

	/**
	 * @param tarefaAtomica se verdadeiro, a tarefa ja sera inserida com situacao fechada e preenchura codusuexec, dhinicialexec e dhfinalexec
	 * @throws Exception
	 */
	@Override
	public ItemTarefaVO gerarItemTarefa(IEstoqueEnderecoPK estOrigWmsPK, BigDecimal qtdAvariada, String codVolDestino, BigDecimal codEndDest, BigDecimal codUsu, boolean tarefaAtomica, BigDecimal nuTarefa, ProdutoVO prodVO, Timestamp now,BigDecimal quantidadeConvertidade) throws Exception {
		// This variant takes an explicit destination volume and quantity. QTDORIG gets
		// qtdAvariada, while QTDDEST and QTDVOLPAD both get quantidadeConvertidade: 12 units moved
		// as 1 converted unit give QTDORIG 12, QTDDEST 1 and QTDVOLPAD 1.
		ItemTarefaVO ittVO = (ItemTarefaVO) ((DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("ItemTarefa")).wrapInterface(ItemTarefaVO.class);
		ittVO.setNUTAREFA(nuTarefa);
		ittVO.setCODEMP(estOrigWmsPK.getCodEmp());
		
		ittVO.setCODENDORIGEM(estOrigWmsPK.getCodEnd());
		ittVO.setCODENDDESTINO(codEndDest);
		
		ittVO.setCODVOLORIG(estOrigWmsPK.getCodVol());
		ittVO.setCODVOLDEST(codVolDestino);
		
		ittVO.setQTDORIG(qtdAvariada);
		ittVO.setQTDDEST(quantidadeConvertidade);
		
		ittVO.setCONTROLE(estOrigWmsPK.getControle());
		ittVO.setCODPROD(estOrigWmsPK.getCodProd());
		ittVO.setSITUACAO(tarefaAtomica?"F":"A");
		ittVO.setCODLOCAL(estOrigWmsPK.getCodLocal());
		
		ittVO.setProperty("QTDVOLPAD", quantidadeConvertidade);
		
		// se a tarefa ja vier como atomica, ja preenchemos os campos corretamente e o ITT ficara finalizado assim que salvo
		if (tarefaAtomica) {
			// Execution start and end take the same instant, so an atomic item records zero
			// duration.
			ittVO.setCODUSUEXEC(codUsu);
			ittVO.setDHINICIALEXEC(now);
			ittVO.setDHFINALEXEC(now);
		}
		PersistentLocalEntity ittEntity = this.dwfEntityFacade.createEntity("ItemTarefa", ittVO);
		// Rewrapped from the created entity, as in gerarTarefaTransferencia.
		ittVO = (ItemTarefaVO)((DynamicVO)ittEntity.getValueObject()).wrapInterface(ItemTarefaVO.class);
		return ittVO;
	}

	public ItemTarefaVO gerarItemTarefa(WmsHelper.EstoqueEnderecoPK estOrigWmsPK, BigDecimal qtdAvariada, BigDecimal codEndDest, BigDecimal codUsu, boolean tarefaAtomica, BigDecimal nuTarefa, ProdutoVO prodVO, Timestamp now,BigDecimal quantidadeConvertidade) throws Exception {
		
		// Same cast-and-delegate pattern as the overloads above.
		return gerarItemTarefa((IEstoqueEnderecoPK) estOrigWmsPK, qtdAvariada, codEndDest, codUsu, tarefaAtomica, nuTarefa, prodVO, now,quantidadeConvertidade);
	}
	
	
	@Override
	public ItemTarefaVO gerarItemTarefa(IEstoqueEnderecoPK estOrigWmsPK, BigDecimal qtdAvariada, BigDecimal codEndDest, BigDecimal codUsu, boolean tarefaAtomica, BigDecimal nuTarefa, ProdutoVO prodVO, Timestamp now, BigDecimal quantidadeConvertidade) throws Exception {
		// Without a destination volume argument, the item keeps the origin volume on both sides
		// and moves qtdAvariada unchanged. With qtdAvariada 10 and quantidadeConvertidade 2,
		// QTDORIG and QTDDEST are 10 and QTDVOLPAD is 2.
		ItemTarefaVO ittVO = (ItemTarefaVO) ((DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("ItemTarefa")).wrapInterface(ItemTarefaVO.class);
		ittVO.setNUTAREFA(nuTarefa);
		ittVO.setCODEMP(estOrigWmsPK.getCodEmp());
		
		ittVO.setCODENDORIGEM(estOrigWmsPK.getCodEnd());
		ittVO.setCODENDDESTINO(codEndDest);
		
		ittVO.setCODVOLORIG(estOrigWmsPK.getCodVol());
		ittVO.setCODVOLDEST(estOrigWmsPK.getCodVol());
		
		ittVO.setQTDORIG(qtdAvariada);
		ittVO.setQTDDEST(qtdAvariada);
		
		ittVO.setCONTROLE(estOrigWmsPK.getControle());
		ittVO.setCODPROD(estOrigWmsPK.getCodProd());
		ittVO.setSITUACAO(tarefaAtomica?"F":"A");
		ittVO.setCODLOCAL(estOrigWmsPK.getCodLocal());
		
		ittVO.setProperty("QTDVOLPAD", quantidadeConvertidade);
		
		// se a tarefa ja vier como atomica, ja preenchemos os campos corretamente e o ITT ficara finalizado assim que salvo
		if (tarefaAtomica) {
			ittVO.setCODUSUEXEC(codUsu);
			ittVO.setDHINICIALEXEC(now);
			ittVO.setDHFINALEXEC(now);
		}
		PersistentLocalEntity ittEntity = this.dwfEntityFacade.createEntity("ItemTarefa", ittVO);
		ittVO = (ItemTarefaVO)((DynamicVO)ittEntity.getValueObject()).wrapInterface(ItemTarefaVO.class);
		return ittVO;
	}
	
	public ItemTarefaVO gerarItemTarefa(WmsHelper.EstoqueEnderecoPK estOrigWmsPK, BigDecimal qtdAvariada, BigDecimal codEndDest, BigDecimal codUsu, boolean tarefaAtomica, BigDecimal nuTarefa, ProdutoVO prodVO, Timestamp now,BigDecimal quantidadeConvertidade, String UMA) throws Exception {
		// Delegates like the others, passing UMA through for the pallet lookup.
		return gerarItemTarefa((IEstoqueEnderecoPK) estOrigWmsPK, qtdAvariada, codEndDest, codUsu, tarefaAtomica, nuTarefa, prodVO, now,quantidadeConvertidade,UMA);
	}
	
	@Override
	public ItemTarefaVO gerarItemTarefa(IEstoqueEnderecoPK estOrigWmsPK, BigDecimal qtdAvariada, BigDecimal codEndDest, BigDecimal codUsu, boolean tarefaAtomica, BigDecimal nuTarefa, ProdutoVO prodVO, Timestamp now, BigDecimal quantidadeConvertidade, String UMA) throws Exception {
        // Fills the same fields as the previous overload, plus IDPALETE resolved from the UMA.
        ItemTarefaVO ittVO = (ItemTarefaVO) ((DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("ItemTarefa")).wrapInterface(ItemTarefaVO.class);
        ittVO.setNUTAREFA(nuTarefa);
        ittVO.setCODEMP(estOrigWmsPK.getCodEmp());

        ittVO.setCODENDORIGEM(estOrigWmsPK.getCodEnd());
        ittVO.setCODENDDESTINO(codEndDest);

        ittVO.setCODVOLORIG(estOrigWmsPK.getCodVol());
        ittVO.setCODVOLDEST(estOrigWmsPK.getCodVol());

        ittVO.setQTDORIG(qtdAvariada);
        ittVO.setQTDDEST(qtdAvariada);

        ittVO.setCONTROLE(estOrigWmsPK.getControle());
        ittVO.setCODPROD(estOrigWmsPK.getCodProd());
        ittVO.setSITUACAO(tarefaAtomica ? "F" : "A");
        ittVO.setCODLOCAL(estOrigWmsPK.getCodLocal());

        ittVO.setProperty("QTDVOLPAD", quantidadeConvertidade);

        // The lookup runs before createEntity, so an unknown UMA throws and no item is created.
        ittVO.setIDPALETE(buscarIdPaletePorUma(UMA));
        // se a tarefa ja vier como atomica, ja preenchemos os campos corretamente e o ITT ficara finalizado assim que salvo
        if (tarefaAtomica) {
            ittVO.setCODUSUEXEC(codUsu);
            ittVO.setDHINICIALEXEC(now);
            ittVO.setDHFINALEXEC(now);
        }
        PersistentLocalEntity ittEntity = this.dwfEntityFacade.createEntity("ItemTarefa", ittVO);
        ittVO = (ItemTarefaVO) ((DynamicVO) ittEntity.getValueObject()).wrapInterface(ItemTarefaVO.class);
        return ittVO;
    }

	@Override
    public BigDecimal buscarIdPaletePorUma(String UMA) throws Exception {

        JdbcWrapper jdbc = null;
        // Uses the factory's facade, not the one given to the constructor; this local shadows the
        // field.
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        jdbc = dwfEntityFacade.getJdbcWrapper();
        NativeSql queBuscaIdPalete = new NativeSql(jdbc);
        queBuscaIdPalete.appendSql("SELECT IDPALETE ");
        queBuscaIdPalete.appendSql("FROM TGWRUMA ");
        queBuscaIdPalete.appendSql("WHERE UMA = :UMA");
        queBuscaIdPalete.setNamedParameter("UMA", UMA);
        ResultSet rset = queBuscaIdPalete.executeQuery();
        if (rset.next()) {
            // Only the first matching row is read, and an SQL NULL IDPALETE comes back as null.
            return rset.getBigDecimal(1);
        }

        // The value returned by SKError.registry is cast to Exception and thrown, so callers get
        // an exception rather than a null id when the UMA is unknown.
        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07532", new Exception("UMA n\u00e3o encontrada"));

    }
}
