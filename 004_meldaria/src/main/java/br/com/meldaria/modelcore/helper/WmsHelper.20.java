package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.ItemTarefaVO;
import br.com.meldaria.modelcore.helper.wms.IChaveEstoqueMGE;
import br.com.meldaria.modelcore.helper.wms.IWmsHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import javax.ejb.FinderException;

public class WmsHelper implements IWmsHelper
{
	private static EntityFacade dwfEntityFacade;
	private boolean paramUsaMovimentacaoVertical;
	private boolean paramReabastecerEstMinZero;
	private boolean paramPriorizaPickingReabastecimento;
	private boolean paramSeparacaoPorAreaConferencia;
	private BigDecimal paramCodEndGarantia;
	private int paramEnderecoCheckoutIndefinido;
	private boolean paramUtilizaMultProdutoConexao;
	private static boolean paramUSARECCUMCONENT;
	private static boolean paramConfirmacaoNotaEntradaManual;
	private BigDecimal codUsu;

	// /////////////////////////////////////////////////////////////////////////////////////
	// ////// IDENTIFICACAO DAS TAREFAS //////
	// /////////////////////////////////////////////////////////////////////////////////////
	public enum TipoTarefa
	{
		CONFERENCIA       (1),
		ARMAZENAGEM       (2),
		SEPARACAO         (3),
		REABASTECIMENTO   (4),
		TRANSFERENCIA     (5),
		INVENTARIO        (6),
		CONFERENCIA_PEDIDO(13),
		REABASTECIMENTO_CORRETIVO(15);

		private final int codTarefa;
		TipoTarefa(int codTarefa)
		{ this.codTarefa = codTarefa; }

		public int getCodTarefa()
		{ return codTarefa; }
	}

	/**
	 * Atualiza o estoque de origem e de destino de uma transferencia especial. Quando a tarefa nao eh atomica, movimenta as
	 * quantidades pendentes e registra a tarefa em transito.
	 *
	 * @param estOrigWmsPK
	 *            Identificacao do estoque a ser movimentado
	 * @param qtdAvariada
	 *            Quantidade a ser movimentada
	 * @throws Exception
	 */
	public static void atualizarEstoqueTransferenciaEspecial(EstoqueEnderecoPK estOrigWmsPK, BigDecimal qtdAvariada,
															 BigDecimal qtdAvariadaConvertida, String codVolDestino, BigDecimal codEndDest, boolean tarefaAtomica,
															 Timestamp dtVal, EntityFacade dwfEntityFacade, ItemTarefaVO itTrfVOOld, BigDecimal qtdeAvariadaVolPad)
			throws Exception
	{
		// Origin and destination are written with the same updater, so reset() must run before
		// each side; otherwise values set for the origin, such as its PK or validity date, would
		// carry into the destination entry.
		AtualizadorEstoque atualizador = CacheCenter.getInstance().getAtualizadorEstoque();
		// ORIGEM
		Timestamp dtRec = getMinDtRec(estOrigWmsPK.getCodProd(), estOrigWmsPK.getControle(), estOrigWmsPK.getCodEnd(), codEndDest);

		atualizador.reset();
		atualizador.setDtRec(dtRec); // usa o menor Dt rec encontrado
		atualizador.setPK(estOrigWmsPK);

		// An atomic task moves stock at once, taking it from the origin. A non-atomic one only
		// books a pending exit here and a pending entry at the destination, and leaves the move to
		// be finished from the transit record.
		if( tarefaAtomica )
		{
			atualizador.setEstoque(qtdAvariada.negate());
			atualizador.setEstVolPad(qtdeAvariadaVolPad.negate());
		}
		else
		{
			atualizador.setSaiPend(qtdAvariada);
			atualizador.setSaiPendVolPad(qtdeAvariadaVolPad);
		}

		// The origin entry carries the earliest validity date still held at that address. The
		// destination uses the dtVal passed in, and keeps the updater's default when that is null.
		EstoqueDataValidadeHelper estoqueDtValHelper = new EstoqueDataValidadeHelper(dwfEntityFacade, dwfEntityFacade.getJdbcWrapper());
		Timestamp dtMinVal = estoqueDtValHelper.buscaMenorDataValidadeEstoque(estOrigWmsPK.getCodEmp(), estOrigWmsPK.getCodEnd(), estOrigWmsPK.getCodProd(), estOrigWmsPK.getControle(), estOrigWmsPK.getCodParc());
		if( dtMinVal != null )
			atualizador.setDtVal(dtMinVal);
		atualizador.adicionarEstoque();

		// DESTINO
		atualizador.reset();
		atualizador.setDtRec(dtRec);
		atualizador.setCodEnd(codEndDest);
		atualizador.setCodVol(codVolDestino);

		if( tarefaAtomica )
		{
			// The destination gets the converted quantity while the origin used the unconverted
			// one. The standard-volume quantity is the same on both sides.
			atualizador.setEstoque(qtdAvariadaConvertida);
			atualizador.setEstVolPad(qtdeAvariadaVolPad);
		}
		else
		{
			atualizador.setEntPend(qtdAvariadaConvertida);
			atualizador.setEntPendVolPad(qtdeAvariadaVolPad);
		}

		if( dtVal != null )
		{
			atualizador.setDtVal(dtVal);
		}
		atualizador.adicionarEstoque();

		// insere tarefa em transito
		if( !tarefaAtomica )
			insereTarefaEmTransito(itTrfVOOld.getNUTAREFA(), itTrfVOOld.getSEQUENCIA());

		// Clears cached EstoqueEndereco entities so later reads in this session see the balances
		// just written.
		dwfEntityFacade.clearSessionCache("EstoqueEndereco");

	}

	public static void insereTarefaEmTransito(BigDecimal nuTarefa, BigDecimal sequencia) throws Exception
	{
		insereTarefaEmTransito(nuTarefa, sequencia, BigDecimal.ZERO);
	}

	/**
	 * Does nothing when a transit record for (nuTarefa, sequencia) already exists. In that case
	 * qtdPegaConexao is not written to it.
	 */
	public static void insereTarefaEmTransito(BigDecimal nuTarefa, BigDecimal sequencia, BigDecimal qtdPegaConexao) throws Exception
	{
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		try
		{
			dwfEntityFacade.findEntityByPrimaryKey("TarefaEmTransito", new Object[] { nuTarefa, sequencia });
		}
		catch( FinderException e )
		{
			DynamicVO tarefaEmTransitoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TarefaEmTransito");
			tarefaEmTransitoVO.setProperty("SEQUENCIA", sequencia);
			tarefaEmTransitoVO.setProperty("NUTAREFA", nuTarefa);
			tarefaEmTransitoVO.setProperty("QTDDIVERGCONEX", qtdPegaConexao);
			dwfEntityFacade.createEntity("TarefaEmTransito", (EntityVO) tarefaEmTransitoVO);
		}
	}

	/**
	 * Retorna um vo clone do vo do cabecalho, zerado para entrada de nota
	 */
	public static DynamicVO getNovoCabecalhoNota(CabecalhoNotaVO cabVO)
	{
		// Primary key, NUNOTA and NUMNOTA are cleared so that saving the clone creates a new note
		// instead of overwriting the source.
		DynamicVO novaCabVO = cabVO.buildClone();
		novaCabVO.setProperty("VLRNOTA", BigDecimal.ZERO);
		novaCabVO.setProperty("DTALTER", null);
		novaCabVO.setProperty("DTNEG", new Timestamp(new Date().getTime()));
		novaCabVO.setProperty("DTENTSAI", new Timestamp(new Date().getTime()));
		novaCabVO.setProperty("HRENTSAI", null);
		novaCabVO.setProperty("DTMOV", new Timestamp(new Date().getTime()));
		novaCabVO.setProperty("DTFATUR", null);
		novaCabVO.setProperty("HRMOV", null);
		novaCabVO.setProperty("HRMOV", null);
		novaCabVO.setProperty("NUMNOTA", null);
		novaCabVO.setProperty("NUNOTA", null);
		novaCabVO.setProperty("CHAVENFE", null);
		novaCabVO.setProperty("VLRFRETE", BigDecimal.ZERO);
		novaCabVO.setPrimaryKey(null);
		return novaCabVO;
	}

	private void geraDependencia(BigDecimal nuTarefaOrigem, BigDecimal nuTarefaDestino) throws Exception
	{
		// This first lookup only decides whether to go on. Origin items are looked up again per
		// destination item below.
		Collection<?> itensTarefasOrigem = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemTarefa", "this.NUTAREFA = ?", new Object[] { nuTarefaOrigem }));
		if( itensTarefasOrigem.isEmpty() )
			return;
		// Cancelled ('C') and finished ('F') destination items get no dependency.
		Collection<?> itensTarefasDestino = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemTarefa", "this.NUTAREFA = ? and this.SITUACAO NOT IN ('C','F')", new Object[] { nuTarefaDestino }));

		FinderWrapper finderOrigem = new FinderWrapper("ItemTarefa", "this.NUTAREFA = ? AND this.CODEMP = ? AND this.CODPROD = ? AND this.CONTROLE = ? AND this.CODLOCAL = ?");

		for( Iterator<?> ite = itensTarefasDestino.iterator(); ite.hasNext(); )
		{
			DynamicVO ittDestinoVO = (DynamicVO) ite.next();

			// CONTROLE is passed through trimControleEstoque so it compares in the same form as
			// the stored value.
			finderOrigem.setFinderArguments(new Object[] { nuTarefaOrigem, ittDestinoVO.asBigDecimal("CODEMP"), ittDestinoVO.asBigDecimal("CODPROD"), ComercialUtils.trimControleEstoque(ittDestinoVO.asString("CONTROLE")), ittDestinoVO.asBigDecimal("CODLOCAL") });

			itensTarefasOrigem = dwfEntityFacade.findByDynamicFinderAsVO(finderOrigem);

			BigDecimal qtde = ittDestinoVO.asBigDecimalOrZero("QTDDEST");
			for( Iterator<?> ite2 = itensTarefasOrigem.iterator(); ite2.hasNext(); )
			{
				DynamicVO ittOrigemVO = (DynamicVO) ite2.next();

				BigDecimal qtdeDep;
				if( ittDestinoVO.asDouble("QTDDEST") < qtde.doubleValue() )
					qtdeDep = ittDestinoVO.asBigDecimalOrZero("QTDDEST");
				else
					qtdeDep = qtde;
				qtde = qtde.subtract(qtdeDep);

				// The destination item goes into NUTAREFADEP/SEQUENCIADEP and the origin item into
				// NUTAREFA/SEQUENCIA.
				insereDependencia(ittDestinoVO.asBigDecimal("NUTAREFA"), ittDestinoVO.asBigDecimal("SEQUENCIA"), ittOrigemVO.asBigDecimal("NUTAREFA"), ittOrigemVO.asBigDecimal("SEQUENCIA"), qtdeDep, dwfEntityFacade);
			}
		}
	}

	private void gerarArmazenagemItensSeparados(BigDecimal nuTarefa, BigDecimal nuNota) throws Exception
	{
		List<DynamicVO> itensTarefas = new ArrayList<>();
		// In-progress items are added before separated items, and both go into one new storage
		// task.
		itensTarefas.addAll(armazenaItensEmAndamento(nuTarefa));
		itensTarefas.addAll(armazenaItensSeparados(nuTarefa));

		PersistentLocalEntity tarEntity = insereTarefa(TipoTarefa.ARMAZENAGEM);
		DynamicVO tarVO = (DynamicVO) tarEntity.getValueObject();

		insereItensTarefa(TipoTarefa.ARMAZENAGEM, tarVO.asBigDecimal("NUTAREFA"), itensTarefas);
	}

	private BigDecimal getCodEndPai(BigDecimal codEmp) throws Exception
	{
		DynamicVO empVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", new Object[] { codEmp });
		return empVO.asBigDecimal("CODENDWMS");
	}

	// //////////////////////////////////////////////////
	// //////////////// REABASTECIMENTO ////////////////
	// //////////////////////////////////////////////////

	private Collection<PersistentLocalEntity> getTarefasReabastecimentoPendentes(BigDecimal nuTarefa, BigDecimal sequencia) throws Exception
	{
		StringBuffer where = new StringBuffer();
		where.append(" this.SITUACAO = 'A' ");
		where.append(" AND (Tarefa->CODTAREFA = 4 OR Tarefa->CODTAREFA = 15) ");
		where.append(" AND EXISTS ( ");
		where.append("   SELECT 1 FROM TGWTDP TDP ");
		where.append("   WHERE TDP.NUTAREFA = this.NUTAREFA ");
		where.append("   AND TDP.SEQUENCIA = this.SEQUENCIA ");
		where.append("   AND TDP.NUTAREFADEP = ? AND TDP.SEQUENCIADEP = ?)");
		// Returns open ('A') replenishment items (codes 4 and 15, REABASTECIMENTO and
		// REABASTECIMENTO_CORRETIVO) that have a TGWTDP row pointing at the given item. The
		// literals must match TipoTarefa.
		Collection<PersistentLocalEntity> tarefasReabastecimento = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemTarefa", where.toString(), new Object[] { nuTarefa, sequencia }));
		return tarefasReabastecimento;
	}

	/**
	 * The two static flags set here are shared by every instance, so each call overwrites them for
	 * all.
	 */
	private void inicializaParametros() throws Exception
	{
		paramSeparacaoPorAreaConferencia = MGECoreParameter.getParameterAsBoolean("wms.separacao.area.conferencia");
		paramEnderecoCheckoutIndefinido = MGECoreParameter.getParameterAsInt("wms.endereco.checkout.indefinido");
		paramUsaMovimentacaoVertical = MGECoreParameter.getParameterAsBoolean("wms.usa.movimentacao.vertical");
		paramReabastecerEstMinZero = MGECoreParameter.getParameterAsBoolean("com.reabastecimento.estmin.zero");
		paramConfirmacaoNotaEntradaManual = MGECoreParameter.getParameterAsBoolean("wms.confirmacao.nota.entrada.manual");
		paramPriorizaPickingReabastecimento = MGECoreParameter.getParameterAsBoolean("wms.prioriza.picking.reabastecimento");
		paramCodEndGarantia = BigDecimal.valueOf(MGECoreParameter.getParameterAsInt("wms.endereco.garantia"));
		paramUtilizaMultProdutoConexao = MGECoreParameter.getParameterAsBoolean("mgewms.utiliza.multi.produto.endereco.conexao"); //Recupera conteudo do parametro de produto em multiplos enderecos conexao
		paramUSARECCUMCONENT = MGECoreParameter.getParameterAsBoolean("wms.utiliza.recontagem.cumulativa.conferencia");
	}

	/**
	 * The first pair names the item depended on, and the second pair names the dependent item the
	 * record belongs to.
	 */
	public static PersistentLocalEntity insereDependencia(BigDecimal nuTarefaDep, BigDecimal sequenciaDep, BigDecimal nuTarefa, BigDecimal sequencia, BigDecimal qtdeDep, EntityFacade dwfEntityFacade) throws Exception
	{
		DynamicVO tdpVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TarefaDependente");
		tdpVO.setProperty("NUTAREFA", nuTarefa);
		tdpVO.setProperty("SEQUENCIA", sequencia);
		tdpVO.setProperty("NUTAREFADEP", nuTarefaDep);
		tdpVO.setProperty("SEQUENCIADEP", sequenciaDep);
		tdpVO.setProperty("QTDDEP", qtdeDep);
		return dwfEntityFacade.createEntity("TarefaDependente", (EntityVO) tdpVO);
	}

	private BigDecimal getCodEndMovVertical(BigDecimal codEndQuebra, BigDecimal codEndPref, BigDecimal codEndSec) throws Exception
	{
		BigDecimal codEndMovVertical = null;
		// The preferred address is used only when it holds no stock and is active. Otherwise the
		// secondary one is searched, and if none is found an error is raised.
		if( (!existeEstoqueEndereco(codEndPref)) && (!estaInativo(codEndPref, dwfEntityFacade)) )
		{
			codEndMovVertical = codEndPref;
		}
		else if( codEndSec.intValue() != 0 )
		{
			codEndMovVertical = buscaEndMovVertSec(codEndSec);
		}
		codEndMovVertical = BigDecimalUtil.getValueOrZero(codEndMovVertical);

		if( codEndMovVertical.intValue() == 0 )
		{
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05102", new Exception("Erro na geração das tarefas. Não existe endereço de movimentação vertical disponível para o Endereço: " + codEndQuebra + " - " + getDescricaoEndereco(codEndQuebra, dwfEntityFacade)));
		}
		return codEndMovVertical;
	}

	/**
	 * Insere itens da coleta na tabela fisica ItemTarefa
	 */
	@Override
	public void insereItensTarefa(TipoTarefa tipoTarefa, BigDecimal nuTarefa, List<DynamicVO> itensTarefas) throws Exception
	{
		// Opens its own Jape and JDBC sessions, and closes both in finally even when an item fails
		// part way.
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try
		{
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			WmsHelper.organizarTarefas(tipoTarefa, itensTarefas, "A", codUsu, dwfEntityFacade);

			EstoqueDataValidadeHelper dtHelp = new EstoqueDataValidadeHelper(dwfEntityFacade, jdbc);

			Timestamp dtVal = null;

			for( DynamicVO ittVO : itensTarefas )
			{
				// The validity date is read from the item as received, before NUTAREFA is
				// overwritten.
				dtVal = EstoqueDataValidadeHelper.buscaDataValidadeLigacaoTarefa(ittVO, jdbc);
				ittVO.setProperty("NUTAREFA", nuTarefa);
				// Stock is updated before the item is persisted. The VO is then replaced by the
				// persisted one, so the vertical move and the validity link see the values filled
				// in on creation.
				atualizaEstoqueTarefa(ittVO, ittVO.asBigDecimal("QTDORIG"), ittVO.asBigDecimal("QTDDEST"), null);
				PersistentLocalEntity ittEntity = dwfEntityFacade.createEntity("ItemTarefa", (EntityVO) ittVO);
				ittVO = (DynamicVO) ittEntity.getValueObject();
				insereMovimentacaoVertical(ittVO);

				if( dtVal != null )
				{
					dtHelp.registraDataValidadeLigacaoTarefa((ItemTarefaVO) ittVO.wrapInterface(ItemTarefaVO.class), dtVal);
				}
			}

		}
		finally
		{
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	private PersistentLocalEntity insereTarefa(TipoTarefa tipoTarefa) throws Exception
	{
		return insereTarefa(tipoTarefa, null, null);
	}

	private PersistentLocalEntity insereTarefa(TipoTarefa tipoTarefa, BigDecimal codEmpOC, BigDecimal ordemCarga) throws Exception
	{
		return insereTarefa(tipoTarefa, codEmpOC, ordemCarga, null);
	}

	@Override
	public PersistentLocalEntity insereTarefa(TipoTarefa tipoTarefa, BigDecimal codEmpOC, BigDecimal ordemCarga, BigDecimal nuConferencia) throws Exception
	{
		// Always passes null for NUCONFERENCIA and zero for CODPARC.
		return insereTarefa(tipoTarefa, codEmpOC, ordemCarga, null, BigDecimal.ZERO);
	}

	@Override
	public PersistentLocalEntity insereTarefa(TipoTarefa tipoTarefa, BigDecimal codEmpOC, BigDecimal ordemCarga, BigDecimal nuConferencia, BigDecimal codParc) throws Exception
	{
		DynamicVO tarVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Tarefa");
		tarVO.setProperty("CODTAREFA", BigDecimal.valueOf(tipoTarefa.getCodTarefa()));
		tarVO.setProperty("SITUACAO", "A");
		// Null or zero load company and load order are both stored as null.
		if( BigDecimalUtil.getValueOrZero(codEmpOC).intValue() == 0 )
		{
			tarVO.setProperty("CODEMPOC", null);
		}
		else
		{
			tarVO.setProperty("CODEMPOC", codEmpOC);
		}
		if( BigDecimalUtil.getValueOrZero(ordemCarga).intValue() == 0 )
		{
			tarVO.setProperty("ORDEMCARGA", null);
		}
		else
		{
			tarVO.setProperty("ORDEMCARGA", ordemCarga);
		}
		// When nuConferencia is null the property keeps the default from
		// getDefaultValueObjectInstance.
		if( nuConferencia != null )
		{
			tarVO.setProperty("NUCONFERENCIA", nuConferencia);
		}
		tarVO.setProperty("CODUSU", codUsu);
		tarVO.setProperty("DTALTER", TimeUtils.getNow());
		tarVO.setProperty("DTTAREFA", TimeUtils.getNow());
		tarVO.setProperty("CODPARC", codParc);
		PersistentLocalEntity tarEntity = dwfEntityFacade.createEntity("Tarefa", (EntityVO) tarVO);
		return tarEntity;
	}

	/**
	 * Desfaz a doca das ordens de carga informadas
	 */
	private void limpaDocaOrdemCarga(BigDecimal codEmpOC, BigDecimal ordemCarga) throws Exception
	{
		// codEmpOC = 0 matches load orders of every company. Otherwise the company's CODEMPOC is
		// used, or the company itself when that is null. codEmpOC is bound twice because the
		// filter uses it twice.
		Collection<?> ordensCarga = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("OrdemCarga",
																						  "((? = 0) OR this.CODEMP = (SELECT CASE WHEN CODEMPOC IS NULL THEN CODEMP ELSE CODEMPOC END FROM TGFEMP WHERE CODEMP = ?)) AND this.ORDEMCARGA = ?",
																						  new Object[] { codEmpOC, codEmpOC, ordemCarga }));
		for( Iterator<?> ite = ordensCarga.iterator(); ite.hasNext(); )
		{
			PersistentLocalEntity ocEntity = (PersistentLocalEntity) ite.next();
			DynamicVO ocVO = (DynamicVO) ocEntity.getValueObject();
			ocVO.setProperty("CODDOCA", null);
			ocEntity.setValueObject((EntityVO) ocVO);
		}
	}


	/**
	 * Remove os registros da tabela de IVolumeConferidoColetor
	 *
	 * @param codUsu
	 */
	public static void limparVolumesConferidosUsuario(BigDecimal codUsu, EntityFacade dwfEntityFacade) throws Exception
	{
		try
		{
			dwfEntityFacade.removeByCriteria(new FinderWrapper("VolumeConferidoColetor", " this.CODUSUCONF = ? ", codUsu));
		}
		catch( Exception e )
		{
			// falha na remocao e ignorada
		}

	}

	private void limparEspeciaisSobraPerda(IChaveEstoqueMGE chaveMGE) throws Exception
	{
		StringBuffer where = new StringBuffer();
		Collection<Object> params = new ArrayList<>();
		where.append("this.ESTOQUE <> 0 AND EXISTS(SELECT 1 FROM TGFEMP WHERE this.CODEND IN(CODENDSOBRA,CODENDPERDA) AND CODEMP = ?)");
		params.add(chaveMGE.getCodEmp());

		where.append(" AND this.CODPROD = ?");
		params.add(chaveMGE.getCodProd());

		where.append(" AND this.CONTROLE = ?");
		params.add(chaveMGE.getControle());
		
		// The log entry is written before the removal, so it exists even if the removal fails.
		gravarLogWMS("WMS Inventario Log", "Limpou end.CODENDSOBRA,CODENDPERDA do produto: " + chaveMGE.getCodProd());
		
		dwfEntityFacade.removeByCriteria(new FinderWrapper("EstoqueEndereco", where.toString(), params.toArray()));
	}

}
