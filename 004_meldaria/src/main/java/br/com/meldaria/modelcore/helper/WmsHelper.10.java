package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.helper.wms.IChaveEstoqueMGE;
import br.com.meldaria.modelcore.helper.wms.IEstoqueEnderecoPK;
import br.com.meldaria.modelcore.helper.wms.IWmsHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WmsHelper implements IWmsHelper {

	private static EntityFacade dwfEntityFacade;

	/**
	 * Sums pending entries plus stock minus pending exits over every EstoqueEndereco row for this
	 * product, address and partner.
	 */
	private static BigDecimal estoqueAtualEndVolPad(BigDecimal codProd, BigDecimal codEnd, BigDecimal codParc)
			throws Exception {

		BigDecimal qtdeEstoque = BigDecimal.ZERO;
		Collection<?> estoques = CacheCenter.getInstance().getEntityFacade().findByDynamicFinderAsVO(new FinderWrapper(
				"EstoqueEndereco", "this.CODPROD = ? AND this.CODEND = ? AND this.CODPARC = ?", new Object[] { codProd, codEnd, codParc }));
		Iterator<?> ite = estoques.iterator();

		while (ite.hasNext()) {
			DynamicVO estVO = (DynamicVO) ite.next();
			qtdeEstoque = qtdeEstoque.add(estVO.asBigDecimal("ENTRPENDVOLPAD")
					.add(estVO.asBigDecimal("ESTOQUEVOLPAD")).subtract(estVO.asBigDecimal("SAIDPENDVOLPAD")));
		}

		return qtdeEstoque;
	}

	private static BigDecimal estoqueMaxVolPad(BigDecimal codProd, BigDecimal codEnd) throws Exception {
		BigDecimal estMax = BigDecimal.ZERO;
		Collection<?> produtosEndereco = CacheCenter.getInstance().getEntityFacade().findByDynamicFinderAsVO(
				new FinderWrapper("ProdutoEndereco", "this.CODPROD = ? AND this.CODEND = ?", new Object[] { codProd, codEnd }));
		Iterator<?> ite = produtosEndereco.iterator();
		while (ite.hasNext()) {
			DynamicVO expVO = (DynamicVO) ite.next();
			// A null ESTMAXVOLPAD counts as zero, so no rows or all-null rows mean no maximum.
			estMax = estMax.add(expVO.asBigDecimalOrZero("ESTMAXVOLPAD"));
		}
		return estMax;
	}

	/**
	 * Returns true at the first limit found, in this order: max standard volume, the address
	 * weight or m3 limit, lastro times camadas (per company from TGWLCE when configured, otherwise
	 * from the product), and then any alternative volume with a nonzero lastro times camadas.
	 */
	private static boolean existeRestricaoEstoque(BigDecimal codProd, BigDecimal codEnd) throws Exception {

		if (estoqueMaxVolPad(codProd, codEnd).doubleValue() > 0) {
			return true;
		}

		DynamicVO endVO = (DynamicVO) CacheCenter.getInstance().getEntityFacade()
				.findEntityByPrimaryKeyAsVO("EnderecoArmazenagem", codEnd);
		if (endVO.asDouble("PESOMAX") != 0 || endVO.asDouble("M3MAX") != 0) {
			return true;
		} else {

			DynamicVO prodVO = (DynamicVO) CacheCenter.getInstance().getEntityFacade()
					.findEntityByPrimaryKeyAsVO("Produto", codProd);
			BigDecimal codEmp = NativeSql.getBigDecimal("DISTINCT(CODEMP)", "TGWEST", "CODPROD = ? AND this.CODEND = ?",
					new Object[] { codProd, codEnd });
			BigDecimal lastro = BigDecimal.ZERO;
			BigDecimal camadas = BigDecimal.ZERO;

			if (validaExisteLastroCamadaPorEmpresa(prodVO, codEmp)) {
				lastro = NativeSql.getBigDecimal("LASTRO", "TGWLCE", "ATIVO = 'S' AND CODPROD = ? AND CODEMP = ?",
						new Object[] { prodVO.asBigDecimal("CODPROD"), codEmp });
				camadas = NativeSql.getBigDecimal("CAMADA", "TGWLCE", "ATIVO = 'S' AND CODPROD = ? AND CODEMP = ?",
						new Object[] { prodVO.asBigDecimal("CODPROD"), codEmp });
			} else {
				lastro = prodVO.asBigDecimal("LASTRO");
				camadas = prodVO.asBigDecimal("CAMADAS");
			}
			if (lastro.multiply(camadas).signum() != 0) {
				return true;
			}
			Collection<?> volumesAlternativos = CacheCenter.getInstance().getEntityFacade().findByDynamicFinderAsVO(
					new FinderWrapper("VolumeAlternativo", "this.CODPROD = ?", new Object[] { codProd }));
			Iterator<?> ite = volumesAlternativos.iterator();
			while (ite.hasNext()) {
				DynamicVO voaVO = (DynamicVO) ite.next();
				if (voaVO.asInt("LASTRO") * voaVO.asInt("CAMADAS") != 0) {
					return true;
				}
			}
		}
		return false;
	}

	private static List<ItemTarefa> getItensTarefaAreaSep(BigDecimal codAreaSep, BigDecimal nuTarefa, JdbcWrapper jdbc)
			throws Exception {

		NativeSql queBuscarTarefasSeparacoes = new NativeSql(jdbc);
		queBuscarTarefasSeparacoes.setReuseStatements(true);
		queBuscarTarefasSeparacoes.loadSql(WmsHelper.class, "queBuscaTarefasSeparacoes.sql");
		// The parameter text is pasted straight into the ORDER BY placeholder. An empty or null
		// parameter falls back to SEQUENCIA.
		String campoOrdenacao = (String) MGECoreParameter.getParameter("wms.campo.ordenacao.split");

		if (StringUtils.getEmptyAsNull(campoOrdenacao) == null)
			campoOrdenacao = "SEQUENCIA";
		queBuscarTarefasSeparacoes.setNamedParameter("NUTAREFA", nuTarefa);
		queBuscarTarefasSeparacoes.setNamedParameter("CODAREASEP", codAreaSep);
		StringUtils.replaceString("${ORDERFIELDS}", campoOrdenacao, queBuscarTarefasSeparacoes.getSqlBuf(), true);

		ResultSet rs = queBuscarTarefasSeparacoes.executeQuery();
		List<WmsHelper.ItemTarefa> listItemTarefa = new ArrayList<WmsHelper.ItemTarefa>();
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		while (rs.next()) {
			ItemTarefa itemTarefa = new ItemTarefa();
			itemTarefa.pesoBruto = rs.getDouble("PESOBRUTO");
			itemTarefa.m3 = rs.getDouble("M3TOTAL");
			itemTarefa.nuTarefa = rs.getBigDecimal("NUTAREFA");
			itemTarefa.sequencia = rs.getInt("SEQUENCIA");
			// The ItemTarefa entity is loaded once per row, keyed by NUTAREFA and SEQUENCIA.
			itemTarefa.entity = dwfFacade.findEntityByPrimaryKey("ItemTarefa",
					new Object[] { itemTarefa.nuTarefa, BigDecimal.valueOf(itemTarefa.sequencia) });
			itemTarefa.itemVO = (DynamicVO) itemTarefa.entity.getValueObject();
			// qtdOrigBK and qtdOrig both start from QTDORIG, so qtdOrigBK still holds the value as
			// read if qtdOrig is later changed.
			itemTarefa.qtdOrigBK = itemTarefa.itemVO.asBigDecimal("QTDORIG");
			itemTarefa.qtdOrig = itemTarefa.itemVO.asBigDecimal("QTDORIG");
			itemTarefa.qtdDest = itemTarefa.itemVO.asBigDecimal("QTDDEST");
			itemTarefa.qtdVolPad = itemTarefa.itemVO.asBigDecimal("QTDVOLPAD");
			listItemTarefa.add(itemTarefa);
		}
		rs.close();
		return listItemTarefa;
	}

	/**
	 * Returns how many more units fit, limited by whichever of weight or volume runs out first. A
	 * max of zero or less means there is no limit on that measure. Example: pesoMax 100,
	 * pesoAcumulado 40, pesoUn 7 gives floor(60 / 7) = 8. With m3max 0, volume does not limit, so
	 * the result is 8. With both limits off, the int cast turns Double.MAX_VALUE into
	 * Integer.MAX_VALUE.
	 */
	private static int getQtdCompletaAreaSep(double pesoMax, double m3max, double m3Un, double pesoUn,
			double pesoAcumulado, double m3Acumulado) {

		double saldoPeso = Double.MAX_VALUE;
		double saldoM3 = Double.MAX_VALUE;
		if (pesoMax > 0) {
			saldoPeso = pesoMax - pesoAcumulado;
		}
		if (m3max > 0) {
			saldoM3 = m3max - m3Acumulado;
		}

		// The division only happens on a positive remainder and a positive unit size. Otherwise
		// the raw remainder is returned as is, including a negative one once the limit is
		// exceeded.
		if (saldoM3 > 0 && m3Un > 0) {
			saldoM3 = Math.floor(saldoM3 / m3Un);
		}
		if (saldoPeso > 0 && pesoUn > 0) {
			saldoPeso = Math.floor(saldoPeso / pesoUn);
		}

		return (int) Math.min(saldoM3, saldoPeso);

	}

	/**
	 * Groups the separation's note items by product and control. Each list keeps the query's row
	 * order.
	 */
	private static Map<String, ArrayList<ItemNotaWms>> getResumoTGWITE(BigDecimal nuSeparacao, JdbcWrapper jdbc)
			throws Exception {

		Map<String, ArrayList<ItemNotaWms>> result = new HashMap<String, ArrayList<ItemNotaWms>>();

		NativeSql queBuscaItensNotaSql = new NativeSql(jdbc);

		queBuscaItensNotaSql.loadSql(WmsHelper.class, "queBuscaItensNotaWms.sql");

		queBuscaItensNotaSql.setNamedParameter("NUSEPARACAO_ORIG", nuSeparacao);

		ResultSet rsBuscaItensNota = queBuscaItensNotaSql.executeQuery();

		while (rsBuscaItensNota.next()) {
			String chave = montaChaveProduto(rsBuscaItensNota.getBigDecimal("CODPROD"),
					rsBuscaItensNota.getString("CONTROLE"));
			ArrayList<ItemNotaWms> itensNotaWms = result.get(chave);

			if (itensNotaWms == null) {
				itensNotaWms = new ArrayList<ItemNotaWms>();
				result.put(chave, itensNotaWms);
			}

			ItemNotaWms itemNotaWms = new ItemNotaWms();
			itemNotaWms.nunota = rsBuscaItensNota.getBigDecimal("NUNOTA");
			itemNotaWms.seqNota = rsBuscaItensNota.getBigDecimal("SEQNOTA");
			itemNotaWms.qtdDisponivel = rsBuscaItensNota.getInt("QTDWMS");

			itensNotaWms.add(itemNotaWms);

		}

		rsBuscaItensNota.close();

		return result;
	}

	/**
	 * Example: product 123 with control "L1" gives "123:L1". A null control becomes "123:null".
	 */
	private static String montaChaveProduto(BigDecimal codProd, String controle) {
		return codProd.toString() + ":" + controle;
	}

	/**
	 * Returns zero both when no weight limit is set and when the limit is exactly used up. The
	 * result goes negative once stored weight exceeds PESOMAX. Example: 1000 - 250 = 750.
	 */
	private static BigDecimal pesoMaximoDisp(DynamicVO endVO) throws Exception {
		if (endVO.asBigDecimal("PESOMAX").doubleValue() == 0) {
			return BigDecimal.ZERO;
		}

		return endVO.asBigDecimal("PESOMAX").subtract(pesoUtilizado(endVO.asBigDecimal("CODEND")));
	}

	/**
	 * Counts pending entries plus stock of every product at the address, but not pending exits,
	 * times that product's gross weight. Example: (10 + 30) * 2.5 = 100.
	 */
	private static BigDecimal pesoUtilizado(BigDecimal codEnd) throws Exception {
		BigDecimal peso = BigDecimal.ZERO;
		Collection<?> estoques = CacheCenter.getInstance().getEntityFacade().findByDynamicFinderAsVO(
				new FinderWrapper("EstoqueEndereco", "this.CODEND = ?", new Object[] { codEnd }));
		Iterator<?> ite = estoques.iterator();
		while (ite.hasNext()) {
			DynamicVO estVO = (DynamicVO) ite.next();

			peso = peso.add(estVO.asBigDecimalOrZero("ENTRPENDVOLPAD").add(estVO.asBigDecimalOrZero("ESTOQUEVOLPAD"))
					.multiply(estVO.asBigDecimal("Produto.PESOBRUTO")));
		}
		return peso;
	}

	private static BigDecimal qtdeEmpilharDisp(DynamicVO endVO, DynamicVO prodVO, BigDecimal codEmp) throws Exception {
		BigDecimal empilhamentoMax = empilhamentoMaxVolPad(endVO, prodVO, codEmp);

		if (empilhamentoMax.doubleValue() == 0) {
			return BigDecimal.ZERO;
		}

		// Counts every product stored at the address against the stacking limit, not only prodVO.
		BigDecimal qtdeUtilizada = BigDecimal.ZERO;
		Collection<?> estoques = CacheCenter.getInstance().getEntityFacade().findByDynamicFinderAsVO(
				new FinderWrapper("EstoqueEndereco", "this.CODEND = ?", new Object[] { endVO.asBigDecimal("CODEND") }));
		Iterator<?> ite = estoques.iterator();

		while (ite.hasNext()) {
			DynamicVO estVO = (DynamicVO) ite.next();
			qtdeUtilizada = qtdeUtilizada
					.add(estVO.asBigDecimalOrZero("ENTRPENDVOLPAD").add(estVO.asBigDecimalOrZero("ESTOQUEVOLPAD")));
		}
		return empilhamentoMax.subtract(qtdeUtilizada);
	}

	/**
	 * Same zero rule as pesoMaximoDisp: a zero M3MAX returns zero.
	 */
	private static BigDecimal volumeMaximoDisp(DynamicVO enderecoArmazenagemVO) throws Exception {

		if (enderecoArmazenagemVO.asDouble("M3MAX") == 0) {
			return BigDecimal.ZERO;
		}

		return enderecoArmazenagemVO.asBigDecimal("M3MAX")
				.subtract(volumeUtilizado(enderecoArmazenagemVO.asBigDecimal("CODEND")));
	}

	private static BigDecimal volumeUtilizado(BigDecimal codEnd) throws Exception {
		BigDecimal volume = BigDecimal.ZERO;
		Collection<?> estoques = CacheCenter.getInstance().getEntityFacade().findByDynamicFinderAsVO(
				new FinderWrapper("EstoqueEndereco", "this.CODEND = ?", new Object[] { codEnd }));
		Iterator<?> ite = estoques.iterator();
		while (ite.hasNext()) {
			DynamicVO estVO = (DynamicVO) ite.next();

			// A product with no M3 contributes no volume.
			volume = volume.add(estVO.asBigDecimalOrZero("ENTRPENDVOLPAD").add(estVO.asBigDecimalOrZero("ESTOQUEVOLPAD"))
					.multiply(estVO.asBigDecimalOrZero("Produto.M3")));
		}
		return volume;
	}

	@Override
	public int ajustaEstoqueMgeWms(BigDecimal nuIvt, BigDecimal codProd) throws Exception {
		// This overload always fails and points to the inventory screen instead.
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05091",
				new Exception("Opção não está mais disponível. Faça o ajuste pela tela de inventário."));
	}

	/**
	 * The cast to IChaveEstoqueMGE is what selects the interface overload; without it, the call
	 * would resolve back to this more specific method and recurse forever.
	 */
	public int ajustaEstoqueMgeWms(BigDecimal nuIvt, ChaveEstoqueMGE chaveMGE, Timestamp dtRec) throws Exception {
		return ajustaEstoqueMgeWms(nuIvt, (IChaveEstoqueMGE) chaveMGE, dtRec);
	}

	@Override
	public int ajustaEstoqueMgeWms(BigDecimal nuIvt, IChaveEstoqueMGE chaveMGE, Timestamp dtRec) throws Exception {
		// Stops before anything is cleared or written when the stock and the MGE movements
		// disagree.
		if (estoqueDivergeMovimentacao(chaveMGE)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05092",
					new Exception(
							"Há divergência entre o estoque e as movimentações do MGE. Utilize o utilitário \"Verificação de saldos de estoque\" do MGEConfig antes de continuar.\nProd: "
									+ chaveMGE.getCodProd() + ", controle:" + chaveMGE.getControle() + ", emp:"
									+ chaveMGE.getCodEmp() + ", local:" + chaveMGE.getCodLocal()));
		}

		limparEspeciaisSobraPerda(chaveMGE);

		DynamicVO empFinVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro",
				new Object[] { chaveMGE.getCodEmp() });

		BigDecimal codEndPerda = empFinVO.asBigDecimal("CODENDPERDA");
		BigDecimal codEndSobra = empFinVO.asBigDecimal("CODENDSOBRA");

		NativeSql queEstWMS = new NativeSql(CacheCenter.getJdbc());
		queEstWMS.loadSql(WmsHelper.class, "queEstWMS.sql");
		queEstWMS.setNamedParameter("CODPROD", chaveMGE.getCodProd());
		queEstWMS.setNamedParameter("CONTROLE", chaveMGE.getControle());
		queEstWMS.setNamedParameter("CODEMP", chaveMGE.getCodEmp());

		BigDecimal estWMS = BigDecimal.ZERO;

		ResultSet rset = queEstWMS.executeQuery();
		gravarLogWMS("WMS Inventario Log", "queEstWMS: " + queEstWMS.toString());
		gravarLogWMS("WMS Inventario Log", "chaveMGE.codProd: " + chaveMGE.getCodProd());
		if (rset.next()) {
			estWMS = BigDecimalUtil.getValueOrZero(rset.getBigDecimal(1));
			gravarLogWMS("WMS Inventario Log", "Qtd resultado do queEstWMS.sql: " + estWMS);
		}
		rset.close();

		BigDecimal codLocalWMS = getCodLocalAjusteEstoque(chaveMGE.getCodEmp());

		DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
				new Object[] { chaveMGE.getCodProd() });

		// CODLOCAL 0 makes the TGFEST query below sum every local, so products that do not use
		// locals are compared across all of them.
		if (!produtoVO.asBoolean("USALOCAL")) {
			codLocalWMS = BigDecimal.ZERO;
		}

		NativeSql queEstMge = new NativeSql(CacheCenter.getJdbc());
		queEstMge.appendSql(
				"SELECT SUM(ESTOQUE) FROM TGFEST WHERE CODEMP = :CODEMP AND CODPROD = :CODPROD AND CONTROLE = :CONTROLE AND (:CODLOCAL = 0 OR CODLOCAL = :CODLOCAL)");

		queEstMge.setNamedParameter("CODPROD", chaveMGE.getCodProd());
		queEstMge.setNamedParameter("CODEMP", chaveMGE.getCodEmp());
		queEstMge.setNamedParameter("CONTROLE", chaveMGE.getControle());
		queEstMge.setNamedParameter("CODLOCAL", codLocalWMS);
		rset = queEstMge.executeQuery();

		BigDecimal estMGE = BigDecimal.ZERO;
		gravarLogWMS("WMS Inventario Log", "queEstMge: " + queEstMge.toString());
		if (rset.next()) {
			estMGE = BigDecimalUtil.getValueOrZero(rset.getBigDecimal(1));
			gravarLogWMS("WMS Inventario Log", "Qtd resultado do estMGE: " + estMGE);
		}

		rset.close();

		// MGE minus WMS, rounded to 4 places with mode 4 (ROUND_HALF_UP). Example: MGE 10, WMS
		// 12.5 gives -2.5 and goes to the sobra address. MGE 12, WMS 10 gives 2 and goes to perda.
		// Zero inserts nothing, but the method still returns 1.
		BigDecimal ajuste = estMGE.subtract(estWMS).setScale(4, 4);

		DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", chaveMGE.getCodProd());

		BigDecimal codProdAtual = prodVO.asBigDecimal("CODPROD");
		String codVol = prodVO.asString("CODVOL");

		EstoqueEnderecoPK pk = new EstoqueEnderecoPK(chaveMGE.getCodEmp(), chaveMGE.getCodLocal(), chaveMGE.getControle(),
				null, codProdAtual, codVol, chaveMGE.getCodParc());
		gravarLogWMS("WMS Inventario Log", "Qtd ajuste: " + ajuste.doubleValue());
		// Ajuste negativo: o WMS tem mais estoque que o MGE, lança no endereço de sobra
		if (ajuste.doubleValue() < 0) {
			pk.setCodEnd(codEndSobra);
			// A null or zero sobra address is rejected before any insert.
			if (BigDecimalUtil.getValueOrZero(codEndSobra).intValue() == 0) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05094", new Exception(
						"Endereço de sobra não cadastrado para a empresa " + chaveMGE.getCodEmp() + "."));
			}
			// The signed difference is passed as is, so the sobra entry receives a negative
			// quantity.
			inserirEstoqueEndereco(pk, BigDecimal.ZERO, BigDecimal.ZERO, ajuste, dtRec);
		} else if (ajuste.doubleValue() > 0) {

			pk.setCodEnd(codEndPerda);
			// A null or zero perda address is rejected before any insert.
			if (BigDecimalUtil.getValueOrZero(codEndPerda).intValue() == 0) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05093", new Exception(
						"Endereço de perda não cadastrado para a empresa " + chaveMGE.getCodEmp() + "."));
			}
			inserirEstoqueEndereco(pk, BigDecimal.ZERO, BigDecimal.ZERO, ajuste, dtRec);
		}

		return 1;
	}

	public void atualizaEntradasPendentes(EstoqueEnderecoPK estoquePK, BigDecimal qtdeASomar, Timestamp dtRec,
			Timestamp dtVal) throws Exception {
		// The cast routes to the interface overload; without it, this method would call itself.
		atualizaEntradasPendentes((IEstoqueEnderecoPK) estoquePK, qtdeASomar, dtRec, dtVal);
	}

	@Override
	public void atualizaEntradasPendentes(IEstoqueEnderecoPK estoquePK, BigDecimal qtdeASomar, Timestamp dtRec,
			Timestamp dtVal) throws Exception {
		DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", estoquePK.getCodProd());
		// Converts the quantity from the key's volume unit to the product's standard unit, so the
		// raw and standard pending entries both rise together.
		BigDecimal qtdeASomaVolPad = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(prodVO, qtdeASomar,
				estoquePK.getControle(), estoquePK.getCodVol(), prodVO.asString("CODVOL"));

		AtualizadorEstoque atualizador = CacheCenter.getInstance().getAtualizadorEstoque();
		// The updater comes from CacheCenter, so it is reset before use to drop values left by a
		// previous caller.
		atualizador.reset();
		atualizador.setPK(estoquePK);
		atualizador.setEntPend(qtdeASomar);
		atualizador.setEntPendVolPad(qtdeASomaVolPad);
		atualizador.setDtRec(dtRec);
		// When dtVal is null, the validity date keeps whatever reset left.
		if (dtVal != null) {
			atualizador.setDtVal(dtVal);
		}
		atualizador.adicionarEstoque();
		// Clears cached EstoqueEndereco rows so later finds in this session do not return the
		// stock as it was before this update.
		dwfEntityFacade.clearSessionCache("EstoqueEndereco");
	}

	public void atualizaEntradasPendentes(EstoqueEnderecoPK estoquePK, BigDecimal qtdeASomar, Timestamp dtRec)
			throws Exception {
		atualizaEntradasPendentes((IEstoqueEnderecoPK) estoquePK, qtdeASomar, dtRec);
	}

	public static class ItemNotaWms {

		BigDecimal nunota;
		BigDecimal seqNota;
		int qtdDisponivel;
	}

	public static class ItemTarefa {
		double pesoBruto;
		double m3;
		BigDecimal qtdOrigBK;
		BigDecimal qtdVolPad;
		BigDecimal qtdOrig;
		BigDecimal qtdDest;
		BigDecimal nuTarefa;
		int sequencia;
		PersistentLocalEntity entity;
		DynamicVO itemVO;
	}

}
