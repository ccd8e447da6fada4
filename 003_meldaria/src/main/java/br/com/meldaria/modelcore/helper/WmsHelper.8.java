package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.dwfdata.vo.ProdutoVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.ItemTarefaVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.TarefaVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;

public class WmsHelper {

	/**
	 * The codes are explicit and not contiguous, and getCodTarefa matches them against CODTAREFA.
	 * Reordering the constants does not change the codes.
	 */
	public enum TipoTarefa {
		CONFERENCIA(1),
		ARMAZENAGEM(2),
		SEPARACAO(3),
		REABASTECIMENTO(4),
		TRANSFERENCIA(5),
		INVENTARIO(6),
		CONFERENCIA_PEDIDO(13),
		REABASTECIMENTO_CORRETIVO(15);

		private final int codTarefa;

		TipoTarefa(int codTarefa) {
			this.codTarefa = codTarefa;
		}

		public int getCodTarefa() {
			return codTarefa;
		}
	}


	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

	/**
	 * This overload always throws; adjustment by product alone is refused.
	 */
	public int ajustaEstoqueMgeWms(BigDecimal nuIvt, BigDecimal codProd) throws Exception {
		throw new Exception("Opção não está mais disponível. Faça o ajuste pela tela de inventário.");
	}

	/**
	 * Ajusta o estoque do MGE, conforme o estoque do WMS.
	 */
	public int ajustaEstoqueMgeWms(BigDecimal nuIvt, ChaveEstoqueMGE chaveMGE) throws Exception{

		// The divergence check runs before anything is written, so a failing key leaves the
		// special addresses untouched.
		if(estoqueDivergeMovimentacao(chaveMGE)){
			throw new Exception("Há divergência entre o estoque e as movimentações do MGE. Utilize o utilitário \"Verificação de saldos de estoque\" do MGEConfig antes de continuar.\n" +
					"Prod: "+ chaveMGE.codProd+", controle:"+chaveMGE.controle+", emp:"+chaveMGE.codEmp+", local:"+chaveMGE.codLocal);
		}

		// This runs before both stock reads, so the WMS and MGE totals reflect its result.
		limparEspeciaisSobraPerda(chaveMGE);

		DynamicVO empFinVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", new Object[] { chaveMGE.codEmp });

		BigDecimal codEndPerda = empFinVO.asBigDecimal("CODENDPERDA");
		BigDecimal codEndSobra = empFinVO.asBigDecimal("CODENDSOBRA");

		NativeSql queEstWMS = new NativeSql(CacheCenter.getJdbc());
		queEstWMS.loadSql(WmsHelper.class, "queEstWMS.sql");
		queEstWMS.setNamedParameter("CODPROD", chaveMGE.codProd);
		queEstWMS.setNamedParameter("CONTROLE", chaveMGE.controle);
		queEstWMS.setNamedParameter("CODEMP", chaveMGE.codEmp);

		BigDecimal estWMS = BigDecimal.ZERO;
		ResultSet rset = queEstWMS.executeQuery();
		if (rset.next()) {
			estWMS = BigDecimalUtil.getValueOrZero(rset.getBigDecimal(1));
		}
		rset.close();

		BigDecimal codLocalWMS = getCodLocalAjusteEstoque(chaveMGE.codEmp);

		//Produto sem controle de Local, zera para ajustar sem considerar o campo (não considerando o local).
		DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { chaveMGE.codProd });
		// A product without local control is compared over all locals, through the zero case of
		// the MGE query below.
		if(!produtoVO.asBoolean("USALOCAL")){
			codLocalWMS = BigDecimal.ZERO;
		}

		NativeSql queEstMge = new NativeSql(CacheCenter.getJdbc());
		// A CODLOCAL of zero drops the local filter, so the sum covers every local of the product,
		// company and control.
		queEstMge.appendSql("SELECT SUM(ESTOQUE) FROM TGFEST WHERE CODEMP = :CODEMP AND CODPROD = :CODPROD AND CONTROLE = :CONTROLE AND (:CODLOCAL = 0 OR CODLOCAL = :CODLOCAL)");
		queEstMge.setNamedParameter("CODPROD", chaveMGE.codProd);
		queEstMge.setNamedParameter("CODEMP", chaveMGE.codEmp);
		queEstMge.setNamedParameter("CONTROLE", chaveMGE.controle);
		queEstMge.setNamedParameter("CODLOCAL", codLocalWMS);

		rset = queEstMge.executeQuery();
		BigDecimal estMGE = BigDecimal.ZERO;
		if (rset.next()) {
			estMGE = BigDecimalUtil.getValueOrZero(rset.getBigDecimal(1));
		}
		rset.close();

		// Negative means the WMS holds more than the MGE and goes to the sobra address; positive
		// means a loss and goes to the perda address. For example, MGE 8 and WMS 10 give -2, a
		// sobra; zero writes nothing.
		BigDecimal ajuste = estMGE.subtract(estWMS);

		DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", chaveMGE.codProd);
		BigDecimal codProdAtual = prodVO.asBigDecimal("CODPROD");
		String codVol = prodVO.asString("CODVOL");

		EstoqueEnderecoPK pk = new EstoqueEnderecoPK(chaveMGE.codEmp, chaveMGE.codLocal, chaveMGE.controle, null, codProdAtual, codVol, BigDecimal.ZERO);

		if (ajuste.doubleValue() < 0) { // Sobra
			pk.setCodEnd(codEndSobra);
			// The address is set on the key first, but nothing is written unless a nonzero address
			// is configured.
			if (BigDecimalUtil.getValueOrZero(codEndSobra).intValue() == 0) {
				throw new Exception("Endereço de sobra não cadastrado para a empresa " + chaveMGE.codEmp + ".");
			}

			inserirEstoqueEndereco(pk, BigDecimal.ZERO, BigDecimal.ZERO, ajuste, null);

		} else if (ajuste.doubleValue() > 0) { // Perda

			pk.setCodEnd(codEndPerda);
			if (BigDecimalUtil.getValueOrZero(codEndPerda).intValue() == 0) {
				throw new Exception("Endereço de perda não cadastrado para a empresa " + chaveMGE.codEmp + ".");
			}

			inserirEstoqueEndereco(pk, BigDecimal.ZERO, BigDecimal.ZERO, ajuste, null);
		}

		// Every path that does not throw returns 1.
		return 1;
	}

	public void atualizaEntradasPendentes(EstoqueEnderecoPK estoquePK, BigDecimal qtdeASomar, Timestamp dtRec) throws Exception {
		DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", estoquePK.getCodProd());
		// The pending quantity is stored both in the key's volume and converted to the product's
		// default volume.
		BigDecimal qtdeASomaVolPad = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(prodVO, qtdeASomar, estoquePK.controle,
				estoquePK.codVol, prodVO.asString("CODVOL"));

		// This uses the current CacheCenter instance and, unlike atualizaSaidasPendentes, does not
		// register one.
		AtualizadorEstoque atualizador = CacheCenter.getInstance().getAtualizadorEstoque();
		atualizador.reset();
		atualizador.setPK(estoquePK);
		atualizador.setEntPend(qtdeASomar);
		atualizador.setEntPendVolPad(qtdeASomaVolPad);
		if (dtRec != null) {
			atualizador.setDtRec(dtRec);
		}
		atualizador.adicionarEstoque();

		// The cached EstoqueEndereco entries are dropped so later reads in this session see the
		// updated stock.
		dwfEntityFacade.clearSessionCache("EstoqueEndereco");
	}

	public void atualizaEstoqueTarefa(DynamicVO ittVO, BigDecimal qtdeOrigem, BigDecimal qtdeDestino, Timestamp dtRec)
			throws Exception {
		// An origin or destination of zero means the item has no such address, and that side is
		// skipped.
		if (ittVO.asInt("CODENDORIGEM") != 0) {
			EnderecosEspeciais endEspeciais = getEnderecosEspeciais(ittVO.asBigDecimal("CODEMP"));
			int codTarefa = ittVO.asInt("Tarefa.CODTAREFA");

			// An armazenagem task whose destination is the perda address does not update the
			// origin's pending exits. Every other task with an origin does.
			if ((codTarefa != TipoTarefa.ARMAZENAGEM.getCodTarefa())
					|| (ittVO.asInt("CODENDDESTINO") != endEspeciais.getCodEndPerda().intValue())) {
				EstoqueEnderecoPK estoquePK = new EstoqueEnderecoPK(ittVO, true);
				atualizaSaidasPendentes(estoquePK, qtdeOrigem, dtRec);
			}
		}

		if (ittVO.asInt("CODENDDESTINO") != 0) {
			EstoqueEnderecoPK estoquePK = new EstoqueEnderecoPK(ittVO, false);
			atualizaEntradasPendentes(estoquePK, qtdeDestino, dtRec);
		}
	}

	public void atualizaSaidasPendentes(EstoqueEnderecoPK estoquePK, BigDecimal qtdeASomar, Timestamp dtRec)
			throws Exception {
		DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", estoquePK.getCodProd());
		BigDecimal qtdeASomaVolPad = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(prodVO, qtdeASomar, estoquePK.controle, estoquePK.codVol,
				prodVO.asString("CODVOL"));

		// The facade is registered and its JDBC cached before the stock updater is fetched from
		// CacheCenter.
		CacheCenter.registryInstance(dwfEntityFacade);
		CacheCenter.getInstance().putJdbcOnCache(dwfEntityFacade.getJdbcWrapper());

		AtualizadorEstoque atualizador = CacheCenter.getInstance().getAtualizadorEstoque();
		atualizador.reset();
		atualizador.setPK(estoquePK);
		atualizador.setSaiPend(qtdeASomar);
		atualizador.setSaiPendVolPad(qtdeASomaVolPad);
		if (dtRec != null) {
			atualizador.setDtRec(dtRec);
		}
		atualizador.adicionarEstoque();

		dwfEntityFacade.clearSessionCache("EstoqueEndereco");
	}

	public void cancelarSeparacaoWms(BigDecimal nuNota) throws Exception {
		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });

		// Notes that do not use the WMS are left as they are.
		if (!notaUsaWMS(cabVO)) {
			return;
		}

		JdbcWrapper jdbcWrapper = null;
		Collection<?> ite;
		Iterator<?> iteit;

		try{
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			CacheCenter.registryInstance(dwfEntityFacade);
			CacheCenter.getInstance().putJdbcOnCache(jdbcWrapper);


			ite = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Separacao", "EXISTS (SELECT 1 FROM TGWSXN SXN WHERE SXN.NUSEPARACAO = this.NUSEPARACAO AND SXN.NUNOTA = ?)", new Object[] { nuNota }));
			iteit = ite.iterator();
			while (iteit.hasNext()) {
				PersistentLocalEntity sepEntity = (PersistentLocalEntity) iteit.next();
				DynamicVO sepVO = (DynamicVO) sepEntity.getValueObject();

				BigDecimal nuSeparacao = sepVO.asBigDecimal("NUSEPARACAO");
				int qtdNotasSeparacao = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("NotaSeparacao", "this.NUSEPARACAO = ?",
						new Object[] { nuSeparacao })).size();

				int situacao = sepVO.asInt("SITUACAO");

				// A separation counts as not started if its situation is 0, or if it is 1 with no
				// task still in progress.
				if (situacao == 0 || (situacao == 1 && !existeTarefaEmAndamento(sepVO.asBigDecimal("NUTAREFA")))) {
					cancelarSeparacaoNaoIniciadaWms(nuSeparacao, nuNota, BigDecimal.ZERO);
				} else {
					// Open task items are cancelled only when this note is the only one in the
					// separation.
					if (situacao == 1 && qtdNotasSeparacao == 1) {
						BigDecimal nuTarefa = sepVO.asBigDecimal("NUTAREFA");

						Collection<?> itensTarefa = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemTarefa",
								"this.NUTAREFA = ? AND this.SITUACAO = 'A'", new Object[] { nuTarefa }));

						Iterator<?> iteItens = itensTarefa.iterator();

						while (iteItens.hasNext()) {
							PersistentLocalEntity ittEntity = (PersistentLocalEntity) iteItens.next();
							DynamicVO ittVO = (DynamicVO) ittEntity.getValueObject();

							ittVO.setProperty("SITUACAO", "C");

							// Writing the value object back persists the 'C' situation before the
							// next query reads the items again.
							ittEntity.setValueObject((EntityVO) ittVO);
						}

						// This re-reads every item of the task, so stock is reversed using the
						// negated original and destination quantities of each item in 'C'.
						itensTarefa = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemTarefa", "this.NUTAREFA = ?",
								new Object[] { nuTarefa }));

						Iterator<?> iteItensCancelados = itensTarefa.iterator();

						while (iteItensCancelados.hasNext()) {
							PersistentLocalEntity ittEntity = (PersistentLocalEntity) iteItensCancelados.next();
							DynamicVO ittVO = (DynamicVO) ittEntity.getValueObject();

							if ("C".equals(ittVO.asString("SITUACAO"))) {
								atualizaEstoqueTarefa(ittVO, ittVO.asBigDecimal("QTDORIG").negate(),
										ittVO.asBigDecimal("QTDDEST").negate(), null);
								cancelaDependencias(ittVO);
							}
						}

						if (!existeTarefaEmAndamento(nuTarefa)) {
							finalizaTarefa(nuTarefa);
						}

						gerarArmazenagemItensSeparados(nuTarefa, nuNota);
						cancelaNotaTGWSXN(nuSeparacao, nuTarefa, nuNota);
					} else {
						// A situation of 3 blocks cancellation while checkout conference runs,
						// unless nuNota is zero.
						if (situacao == 3 && nuNota.intValue() != 0) {
							throw new Exception("Nota/Pedido não pode ser cancelado. Conferência no checkout em andamento, aguarde a conclusão.");
						} else if (situacao < 6 || situacao == 7) {
							BigDecimal nuTarefaArm = armazenaNotaCancelada(nuNota, nuSeparacao);
							geraDependencia(sepVO.asBigDecimal("NUTAREFA"), nuTarefaArm);
							cancelaNotaTGWSXN(sepVO.asBigDecimal("NUSEPARACAO"), nuTarefaArm, nuNota);
						}
					}
				}

				// NUNOTA is cleared on every separation found, whichever branch ran above.
				sepVO.setProperty("NUNOTA", null);
				sepEntity.setValueObject((EntityVO) sepVO);
			}
		} finally {
			CacheCenter.unregistry();
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	/**
	 * Retorna verdadeiro caso o endereço seja do tipo multi produto.
	 */
	public boolean ehEnderecoMultiProduto(BigDecimal codEnd) throws Exception {
		DynamicVO endVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EnderecoArmazenagem", codEnd);

		return ("S".equals(endVO.asString("MULTIPROD")));
	}

	public ItemTarefaVO geraTransferenciaEntreEstoques(ProdutoVO produtoVO, EstoqueEnderecoPK estOrigPK, EstoqueEnderecoPK estDestPK,
			BigDecimal qtdVolOrig, BigDecimal codUsu) throws Exception {
		return geraTransferenciaEntreEstoques(produtoVO, estOrigPK, estDestPK, qtdVolOrig, codUsu, false);
	}

	public ItemTarefaVO geraTransferenciaEntreEstoques(ProdutoVO produtoVO, EstoqueEnderecoPK estOrigPK,
			EstoqueEnderecoPK estDestPK, BigDecimal qtdVolOrig, BigDecimal codUsu, boolean tarefaAtomica) throws Exception {
		TarefaVO tarVO = (TarefaVO) ((DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Tarefa")).wrapInterface(TarefaVO.class);

		Timestamp now = TimeUtils.getNow();

		// Code 5 is TipoTarefa.TRANSFERENCIA.
		tarVO.setCODTAREFA(BigDecimal.valueOf(5));
		tarVO.setCODUSU(codUsu);
		// An atomic transfer is created already finished ("F"). Otherwise it stays open ("A") and
		// only pending quantities are booked.
		tarVO.setSITUACAO(tarefaAtomica ? "F" : "A");
		tarVO.setDTALTER(now);
		tarVO.setDTTAREFA(now);

		PersistentLocalEntity tarEntity = dwfEntityFacade.createEntity("Tarefa", tarVO);
		// The value object is re-read after creation so NUTAREFA holds the generated key.
		tarVO = (TarefaVO) ((DynamicVO) tarEntity.getValueObject()).wrapInterface(TarefaVO.class);

		BigDecimal qtdVolDest = converteQuantidadePorUnidadeVolume(produtoVO, qtdVolOrig, estOrigPK.getCodVol(), estDestPK.getCodVol());
		qtdVolDest = qtdVolDest.round(new MathContext(0, RoundingMode.CEILING));

		ItemTarefaVO ittVO = (ItemTarefaVO) ((DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemTarefa"))
				.wrapInterface(ItemTarefaVO.class);

		ittVO.setNUTAREFA(tarVO.getNUTAREFA());
		ittVO.setCODEMP(estOrigPK.getCodEmp());
		ittVO.setCODENDORIGEM(estOrigPK.getCodEnd());
		ittVO.setCODENDDESTINO(estDestPK.getCodEnd());
		ittVO.setCODVOLORIG(estOrigPK.getCodVol());
		ittVO.setCODVOLDEST(estDestPK.getCodVol());
		ittVO.setQTDORIG(qtdVolOrig);
		ittVO.setQTDDEST(qtdVolDest);
		ittVO.setCONTROLE(estOrigPK.getControle());
		ittVO.setCODPROD(estOrigPK.getCodProd());
		ittVO.setCODLOCAL(estOrigPK.getCodLocal());
		ittVO.setSITUACAO(tarefaAtomica ? "F" : "A");

		if (tarefaAtomica) {
			ittVO.setCODUSUEXEC(codUsu);
			ittVO.setDHINICIALEXEC(now);
			ittVO.setDHFINALEXEC(now);
		}

		PersistentLocalEntity ittEntity = dwfEntityFacade.createEntity("ItemTarefa", ittVO);

		ittVO = (ItemTarefaVO) ((DynamicVO) ittEntity.getValueObject()).wrapInterface(ItemTarefaVO.class);

		BigDecimal qtdOrigVolPad = converteQuantidadePorUnidadeVolume(produtoVO, qtdVolOrig, estOrigPK.getCodVol(),
				produtoVO.getCODVOL());
		BigDecimal qtdDestVolPad = converteQuantidadePorUnidadeVolume(produtoVO, qtdVolDest, estDestPK.getCodVol(),
				produtoVO.getCODVOL());

		AtualizadorEstoque atualizador = CacheCenter.getInstance().getAtualizadorEstoque();

		atualizador.reset();
		atualizador.setPK(estOrigPK);
		// An atomic transfer moves the stock itself. A non-atomic one books a pending exit at the
		// origin and a pending entry at the destination.
		if (tarefaAtomica) {
			atualizador.setEstoque(qtdVolOrig.negate());
			atualizador.setEstVolPad(qtdOrigVolPad.negate());
		} else {
			atualizador.setSaiPend(qtdVolOrig);
			atualizador.setSaiPendVolPad(qtdOrigVolPad);
		}
		atualizador.adicionarEstoque();

		atualizador.reset();
		atualizador.setPK(estDestPK);
		if (tarefaAtomica) {
			atualizador.setEstoque(qtdVolDest);
			atualizador.setEstVolPad(qtdDestVolPad);
		} else {
			atualizador.setEntPend(qtdVolDest);
			atualizador.setEntPendVolPad(qtdDestVolPad);
		}
		atualizador.adicionarEstoque();

		dwfEntityFacade.clearSessionCache("EstoqueEndereco");

		insereTransferenciaWmsEmAberto(tarVO.getNUTAREFA(), codUsu, tarefaAtomica, dwfEntityFacade);

		if (!tarefaAtomica) {
			// Vertical movement is recorded only for open, non-atomic transfers.
			insereMovimentacaoVertical(ittVO);
		}

		return ittVO;
	}

	public EnderecosEspeciais getEnderecosEspeciais(BigDecimal codEmp) throws Exception {
		DynamicVO empVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
		// Unset special addresses come back as zero, not null.
		return new EnderecosEspeciais(
				empVO.asBigDecimalOrZero("CODENDPERDA"),
				empVO.asBigDecimalOrZero("CODENDSOBRA"),
				empVO.asBigDecimalOrZero("CODENDDIVERG"),
				empVO.asBigDecimalOrZero("CODENDAVARIA"),
				empVO.asBigDecimalOrZero("CODENDARMINDEF"));
	}

	/**
	 * Obtem o estoque do produto nas docas de entrada.
	 */
	public static BigDecimal getEstoqueDocasEntradaPorProduto(BigDecimal codProd, String controle) throws Exception {
		// A null local is passed on to the fuller overloads.
		return getEstoqueDocasEntradaPorProduto(codProd, controle, null);
	}

	public static BigDecimal getEstoqueDocasEntradaPorProduto(BigDecimal codProd, String controle, BigDecimal codLocal) throws Exception {
		return getEstoqueDocasEntradaPorProduto(codProd, controle, codLocal, null);
	}

}
