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
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WmsHelper {

	public static class ItemNotaWms {
		BigDecimal nunota;
		BigDecimal seqNota;
		int qtdDisponivel;
	}

	public static class ItemSplit {
		private int qtdSplitUnPad;
		private int qtdOrigSplit;
		private int qtdDestSplit;
		private int qtdUnPad;
		private int qtdOrig;
		private int qtdDest;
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

	private static void ajustarDependencias(EntityFacade dwfEntityFacade, ItemTarefa itemTarefa, DynamicVO ittNovoVO)
			throws Exception {
		// Passes the QTDORIG backup taken at load time, not the possibly adjusted qtdOrig.
		ajustarDependencias(dwfEntityFacade, itemTarefa.nuTarefa, BigDecimal.valueOf(itemTarefa.sequencia),
				itemTarefa.qtdOrigBK, ittNovoVO);
	}

	/**
	 * Divide a quantidade do item entre a parte que vai para o split e o saldo restante,
	 * convertendo entre as unidades de origem, destino e padrao.
	 */
	private static ItemSplit buildItemSplit(DynamicVO prodVO, int qtdSplitUnPad, int qtdUnPad, String controle,
			String codVolOrig, String codVolDest, String codVolUnPad) throws Exception {
		ItemSplit itemSplit = new ItemSplit();
		// intValue drops any fraction, so the split holds only whole origin units. If the
		// conversion gives 2.5, the split keeps 2.
		itemSplit.qtdOrigSplit = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(prodVO,
				BigDecimal.valueOf(qtdSplitUnPad), controle, codVolUnPad, codVolOrig).intValue();
		itemSplit.qtdDestSplit = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(prodVO,
				BigDecimal.valueOf(itemSplit.qtdOrigSplit), controle, codVolOrig, codVolDest).intValue();
		// The standard-unit split is recomputed from the truncated origin quantity, not copied
		// from the qtdSplitUnPad argument. This keeps the split and the remainder on whole origin
		// units.
		itemSplit.qtdSplitUnPad = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(prodVO,
				BigDecimal.valueOf(itemSplit.qtdOrigSplit), controle, codVolOrig, codVolUnPad).intValue();
		// The remainder is the total minus the recomputed split. Origin and destination remainders
		// come from this standard-unit figure, and each is truncated again.
		itemSplit.qtdUnPad = qtdUnPad - itemSplit.qtdSplitUnPad;
		itemSplit.qtdOrig = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(prodVO,
				BigDecimal.valueOf(itemSplit.qtdUnPad), controle, codVolUnPad, codVolOrig).intValue();
		itemSplit.qtdDest = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(prodVO,
				BigDecimal.valueOf(itemSplit.qtdUnPad), controle, codVolUnPad, codVolDest).intValue();
		return itemSplit;
	}

	/**
	 * Returns null when the product or the unit list is null. Otherwise the last entry of the list
	 * is returned.
	 */
	private static String buscaMaiorUnidadeVolume(ProdutoVO produtoVO) throws Exception {
		if (produtoVO == null) {
			return null;
		}
		List<String> unidades = buscaUnidadesVolume(produtoVO, false);
		return unidades != null ? unidades.get(unidades.size() - 1) : null;
	}

	private static BigDecimal qtdeEmpilharDisp(DynamicVO endVO, DynamicVO prodVO) throws Exception {
		BigDecimal empilhamentoMax = empilhamentoMaxVolPad(endVO, prodVO);

		// A zero stacking maximum returns zero. The result can be negative when pending entries
		// plus stock at the address exceed the maximum.
		if (empilhamentoMax.doubleValue() == 0d)
			return BigDecimal.ZERO;

		BigDecimal qtdeUtilizada = BigDecimal.ZERO;

		// This sums every product at the address, not only prodVO.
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
	 * A multi-product address that already holds any stock row allows no further stacking.
	 * Otherwise the product's LASTRO times CAMADAS is used. If that is zero, the first alternative
	 * volume with a nonzero product is used, converted into the product's CODVOL. With none, the
	 * result is zero.
	 */
	private static BigDecimal empilhamentoMaxVolPad(DynamicVO endVO, DynamicVO prodVO) throws Exception {
		if ("S".equals(endVO.asString("MULTIPROD"))) {
			Collection<?> estoques = CacheCenter.getInstance().getEntityFacade()
					.findByDynamicFinder(new FinderWrapper("EstoqueEndereco", "this.CODEND = ?",
							new Object[] { endVO.asBigDecimal("CODEND") }));
			if (!estoques.isEmpty()) {
				return BigDecimal.ZERO;
			}
		}

		BigDecimal empilhamentoMax = BigDecimal.ZERO;
		if ((prodVO.asDouble("LASTRO") * prodVO.asDouble("CAMADAS")) == 0d) {
			Collection<?> volumesAlternativos = CacheCenter.getInstance().getEntityFacade()
					.findByDynamicFinderAsVO(new FinderWrapper("VolumeAlternativo", "this.CODPROD = ?",
							new Object[] { prodVO.asBigDecimal("CODPROD") }));
			Iterator<?> ite = volumesAlternativos.iterator();
			while (ite.hasNext()) {
				DynamicVO voaVO = (DynamicVO) ite.next();
				if (((voaVO.asInt("LASTRO") * voaVO.asInt("CAMADAS")) != 0d)) {
					BigDecimal qtdEmpilhamento = voaVO.asBigDecimal("LASTRO").multiply(voaVO.asBigDecimal("CAMADAS"));
					empilhamentoMax = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(prodVO, qtdEmpilhamento, " ",
							voaVO.asString("CODVOL"), prodVO.asString("CODVOL"));
					return empilhamentoMax;
				}
			}
		} else {
			empilhamentoMax = prodVO.asBigDecimal("LASTRO").multiply(prodVO.asBigDecimal("CAMADAS"));
			return empilhamentoMax;
		}
		return empilhamentoMax;
	}
	private static BigDecimal volumeUtilizado(BigDecimal codEnd) throws Exception {
		BigDecimal volume = BigDecimal.ZERO;

		Collection<?> estoques = CacheCenter.getInstance().getEntityFacade().findByDynamicFinderAsVO(
				new FinderWrapper("EstoqueEndereco", "this.CODEND = ?", new Object[] { codEnd }));
		Iterator<?> ite = estoques.iterator();
		while (ite.hasNext()) {
			DynamicVO estVO = (DynamicVO) ite.next();
			// Occupied volume is (pending entries plus stock) times the product's M3. A missing M3
			// counts as zero.
			volume = volume.add(estVO.asBigDecimalOrZero("ENTRPENDVOLPAD").add(estVO.asBigDecimalOrZero("ESTOQUEVOLPAD"))
					.multiply(estVO.asBigDecimalOrZero("Produto.M3")));
		}

		return volume;
	}

	private static BigDecimal volumeMaximoDisp(DynamicVO enderecoArmazenagemVO) throws Exception {
		// A zero M3MAX means no volume limit and returns zero. The balance can be negative when
		// the address is over capacity.
		if (enderecoArmazenagemVO.asDouble("M3MAX") == 0.0d) {
			return BigDecimal.ZERO;
		} else {
			return enderecoArmazenagemVO.asBigDecimal("M3MAX")
					.subtract(volumeUtilizado(enderecoArmazenagemVO.asBigDecimal("CODEND")));
		}
	}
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
	private static BigDecimal pesoMaximoDisp(DynamicVO endVO) throws Exception {
		// A zero PESOMAX returns zero. Otherwise the result is the remaining weight, which may be
		// negative.
		if (endVO.asBigDecimal("PESOMAX").doubleValue() == 0.0d) {
			return BigDecimal.ZERO;
		} else {
			return endVO.asBigDecimal("PESOMAX").subtract(pesoUtilizado(endVO.asBigDecimal("CODEND")));
		}
	}

	/**
	 * This sums ESTMAXVOLPAD over every matching product-address row. A missing value counts as
	 * zero.
	 */
	private static BigDecimal estoqueMaxVolPad(BigDecimal codProd, BigDecimal codEnd) throws Exception {
		BigDecimal estMax = BigDecimal.ZERO;

		Collection<?> produtosEndereco = CacheCenter.getInstance().getEntityFacade().findByDynamicFinderAsVO(
				new FinderWrapper("ProdutoEndereco", "this.CODPROD = ? AND this.CODEND = ?", new Object[] { codProd, codEnd }));
		Iterator<?> ite = produtosEndereco.iterator();
		while (ite.hasNext()) {
			DynamicVO expVO = (DynamicVO) ite.next();
			estMax = estMax.add(expVO.asBigDecimalOrZero("ESTMAXVOLPAD"));
		}

		return estMax;
	}
	private static BigDecimal estoqueAtualEndVolPad(BigDecimal codProd, BigDecimal codEnd) throws Exception {
		BigDecimal qtdeEstoque = BigDecimal.ZERO;
		Collection<?> estoques = CacheCenter.getInstance().getEntityFacade().findByDynamicFinderAsVO(
				new FinderWrapper("EstoqueEndereco", "this.CODPROD = ? AND this.CODEND = ?", new Object[] { codProd, codEnd }));
		Iterator<?> ite = estoques.iterator();
		while (ite.hasNext()) {
			DynamicVO estVO = (DynamicVO) ite.next();
			// Available quantity is pending entries plus stock minus pending exits, in standard
			// volume.
			qtdeEstoque = qtdeEstoque.add(estVO.asBigDecimal("ENTRPENDVOLPAD").add(estVO.asBigDecimal("ESTOQUEVOLPAD"))
                    .subtract(estVO.asBigDecimal("SAIDPENDVOLPAD")));
		}
		return qtdeEstoque;
	}
	/**
	 * True as soon as any limit applies: a positive maximum stock for the product at the address,
	 * a nonzero PESOMAX or M3MAX, or a nonzero LASTRO times CAMADAS on the product or on any of
	 * its alternative volumes.
	 */
	private static boolean existeRestricaoEstoque(BigDecimal codProd, BigDecimal codEnd) throws Exception {
		if (estoqueMaxVolPad(codProd, codEnd).doubleValue() > 0d)
			return true;

		DynamicVO endVO = (DynamicVO) CacheCenter.getInstance().getEntityFacade().findEntityByPrimaryKeyAsVO("EnderecoArmazenagem", codEnd);
		if ((endVO.asDouble("PESOMAX") == 0d) && (endVO.asDouble("M3MAX") == 0d)) {
			DynamicVO prodVO = (DynamicVO) CacheCenter.getInstance().getEntityFacade().findEntityByPrimaryKeyAsVO("Produto", codProd);
			if ((prodVO.asInt("LASTRO") * prodVO.asInt("CAMADAS")) != 0d) {
				return true;
			} else {
				Collection<?> volumesAlternativos = CacheCenter.getInstance().getEntityFacade().findByDynamicFinderAsVO(
						new FinderWrapper("VolumeAlternativo", "this.CODPROD = ?", new Object[] { codProd }));
				Iterator<?> ite = volumesAlternativos.iterator();
				while (ite.hasNext()) {
					DynamicVO voaVO = (DynamicVO) ite.next();
					if ((voaVO.asInt("LASTRO") * voaVO.asInt("CAMADAS")) != 0d) {
						return true;
					}
				}
			}
		} else {
			return true;
		}

		return false;
	}

	private static List<ItemTarefa> getItensTarefaAreaSep(BigDecimal codAreaSep, BigDecimal nuTarefa, JdbcWrapper jdbc)
			throws Exception {
		NativeSql queBuscarTarefasSeparacoes = new NativeSql(jdbc);
		queBuscarTarefasSeparacoes.setReuseStatements(true);
		queBuscarTarefasSeparacoes.loadSql(WmsHelper.class, "queBuscaTarefasSeparacoes.sql");

		String campoOrdenacao = (String) MGECoreParameter.getParameter("wms.campo.ordenacao.split");
		if (StringUtils.getEmptyAsNull(campoOrdenacao) == null) {
			campoOrdenacao = "SEQUENCIA";
		}

		queBuscarTarefasSeparacoes.setNamedParameter("NUTAREFA", nuTarefa);
		queBuscarTarefasSeparacoes.setNamedParameter("CODAREASEP", codAreaSep);
		// ORDERFIELDS is replaced as raw SQL text with the parameter value, falling back to
		// SEQUENCIA when the parameter is empty.
		StringUtils.replaceString("${ORDERFIELDS}", campoOrdenacao, queBuscarTarefasSeparacoes.getSqlBuf(), true);

		ResultSet rs = queBuscarTarefasSeparacoes.executeQuery();
		List<ItemTarefa> listItemTarefa = new ArrayList<>();
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		while (rs.next()) {
			ItemTarefa itemTarefa = new ItemTarefa();
			itemTarefa.pesoBruto = rs.getDouble("PESOBRUTO");
			itemTarefa.m3 = rs.getDouble("M3TOTAL");
			itemTarefa.nuTarefa = rs.getBigDecimal("NUTAREFA");
			itemTarefa.sequencia = rs.getInt("SEQUENCIA");
			itemTarefa.entity = dwfFacade.findEntityByPrimaryKey("ItemTarefa",
					new Object[] { itemTarefa.nuTarefa, BigDecimal.valueOf(itemTarefa.sequencia) });
			itemTarefa.itemVO = (DynamicVO) itemTarefa.entity.getValueObject();
			// qtdOrigBK keeps QTDORIG as read here. qtdOrig may change later, and
			// ajustarDependencias receives this backup.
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
	 * Quantidade de unidades que ainda cabe na area de separacao, considerando os limites de peso e volume.
	 */
	private static int getQtdCompletaAreaSep(double pesoMax, double m3max, double m3Un, double pesoUn,
			double pesoAcumulado, double m3Acumulado) {
		double saldoPeso = Double.MAX_VALUE;
		double saldoM3 = Double.MAX_VALUE;

		if (pesoMax > 0.0) {
			saldoPeso = pesoMax - pesoAcumulado;
		}
		if (m3max > 0.0) {
			saldoM3 = m3max - m3Acumulado;
		}
		// A balance that is already zero or negative is not divided, so an exceeded limit is
		// returned as that negative amount, truncated.
		if (saldoM3 > 0.0 && m3Un > 0.0) {
			saldoM3 = Math.floor(saldoM3 / m3Un);
		}
		if (saldoPeso > 0.0 && pesoUn > 0.0) {
			saldoPeso = Math.floor(saldoPeso / pesoUn);
		}

		return (int) Math.min(saldoM3, saldoPeso);
	}

	/**
	 * Rows are grouped by the product-and-control key. Each list keeps the query's row order, and
	 * QTDWMS is truncated to int.
	 */
	private static Map<String, ArrayList<ItemNotaWms>> getResumoTGWITE(BigDecimal nuSeparacao, JdbcWrapper jdbc)
			throws Exception {
		Map<String, ArrayList<ItemNotaWms>> result = new HashMap<>();

		NativeSql queBuscaItensNotaSql = new NativeSql(jdbc);
		queBuscaItensNotaSql.loadSql(WmsHelper.class, "queBuscaItensNotaWms.sql");
		queBuscaItensNotaSql.setNamedParameter("NUSEPARACAO_ORIG", nuSeparacao);

		ResultSet rsBuscaItensNota = queBuscaItensNotaSql.executeQuery();
		while (rsBuscaItensNota.next()) {
			String chave = montaChaveProduto(rsBuscaItensNota.getBigDecimal("CODPROD"),
					rsBuscaItensNota.getString("CONTROLE"));
			ArrayList<ItemNotaWms> itensNotaWms = result.get(chave);
			if (itensNotaWms == null) {
				itensNotaWms = new ArrayList<>();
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
	 * Example: product 123 with control L1 gives "123:L1". A null control gives "123:null".
	 */
	private static String montaChaveProduto(BigDecimal codProd, String controle) {
		return new StringBuilder(String.valueOf(codProd.toString())).append(":").append(controle).toString();
	}

	private static void criarNovoItemNotaWms(BigDecimal nuSeparacao, int quantidade, BigDecimal sequenciaNota,
			int sequencia, BigDecimal nunota, EntityFacade dwfEntityFacade) throws Exception {
		DynamicVO novoItemNotaWmsVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNotaWMS");
		novoItemNotaWmsVO.setProperty("QTDWMS", BigDecimal.valueOf(quantidade));
		novoItemNotaWmsVO.setProperty("SEQNOTA", sequenciaNota);
		novoItemNotaWmsVO.setProperty("NUNOTA", nunota);
		novoItemNotaWmsVO.setProperty("SEQUENCIA", BigDecimal.valueOf(sequencia));
		novoItemNotaWmsVO.setProperty("NUSEPARACAO", nuSeparacao);

		PersistentLocalEntity novoItNotaWms = dwfEntityFacade.createEntity("ItemNotaWMS", (EntityVO) novoItemNotaWmsVO);
		novoItNotaWms.getValueObject();
	}

	private static void criarSeparacaoXNotaVo(EntityFacade dwfEntityFacade, BigDecimal nuSeparacao, BigDecimal nunota)
			throws Exception {
		DynamicVO separacaoNotaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("NotaSeparacao");
		separacaoNotaVO.setProperty("NUNOTA", nunota);
		separacaoNotaVO.setProperty("NUSEPARACAO", nuSeparacao);
		dwfEntityFacade.createEntity("NotaSeparacao", (EntityVO) separacaoNotaVO);
	}

	/**
	 * Each executor of the original task is copied onto the new task, with CHAVE set to the new
	 * separation number.
	 */
	private static void criarExecutanteTarefaVo(BigDecimal nuTarefa, BigDecimal nuTarefaOrig, BigDecimal nuSeparacao,
			EntityFacade dwfEntityFacade) throws Exception {
		Collection<PersistentLocalEntity> executanteTarefas = dwfEntityFacade.findByDynamicFinder(
				new FinderWrapper("ExecutanteTarefa", "this.NUTAREFA = ? ", new Object[] { nuTarefaOrig }));
		for (PersistentLocalEntity executanteTarefa : executanteTarefas) {
			DynamicVO executanteTarefaVO = (DynamicVO) executanteTarefa.getValueObject();
			DynamicVO novaExecutanteTarefaVO = executanteTarefaVO.buildClone();
			novaExecutanteTarefaVO.setProperty("NUTAREFA", nuTarefa);
			novaExecutanteTarefaVO.setProperty("CHAVE", nuSeparacao);
			dwfEntityFacade.createEntity("ExecutanteTarefa", (EntityVO) novaExecutanteTarefaVO);
		}
	}

	/**
	 * The clone loses its references, primary key and NUTAREFA, so createEntity stores a new task
	 * instead of the source one. Both dates are set to the same instant.
	 */
	private static DynamicVO criarTarefaVo(DynamicVO tarefaVO, EntityFacade dwfEntityFacade) throws Exception {
		Timestamp now = TimeUtils.getNow();
		DynamicVO novaTarefaVO = tarefaVO.buildClone();
		novaTarefaVO.clearReferences();
		novaTarefaVO.setPrimaryKey(null);

		novaTarefaVO.setProperty("NUTAREFA", null);
		novaTarefaVO.setProperty("DTALTER", now);
		novaTarefaVO.setProperty("DTTAREFA", now);
		PersistentLocalEntity novaTarEntity = dwfEntityFacade.createEntity("Tarefa", (EntityVO) novaTarefaVO);
		return (DynamicVO) novaTarEntity.getValueObject();
	}

	/**
	 * Same cloning rule as the task. The new separation points to the new task and sets TIPOSPLIT
	 * to 1.
	 */
	private static DynamicVO criarNovaSeparacaoVo(DynamicVO sepAntigaVO, BigDecimal novoNuTarefa,
			EntityFacade dwfEntityFacade) throws Exception {
		DynamicVO newSepVO = sepAntigaVO.buildClone();
		newSepVO.clearReferences();
		newSepVO.setPrimaryKey(null);

		newSepVO.setProperty("NUSEPARACAO", null);
		newSepVO.setProperty("NUTAREFA", novoNuTarefa);
		newSepVO.setProperty("TIPOSPLIT", BigDecimal.valueOf(1));
		return (DynamicVO) dwfEntityFacade.createEntity("Separacao", (EntityVO) newSepVO).getValueObject();
	}

	private static DynamicVO criarNovoItemTarefa(DynamicVO itemTarefaAntigoVO, int qtdVolPad, int qtdOrig, int qtdDest,
			BigDecimal novoNuTarefa, EntityFacade dwfEntityFacade) throws Exception {
		DynamicVO novoItemTarefaVO = itemTarefaAntigoVO.buildClone();
		novoItemTarefaVO.setProperty("NUTAREFA", novoNuTarefa);
		// SEQUENCIA is cleared so the copy does not keep the source item's sequence within the new
		// task.
		novoItemTarefaVO.setProperty("SEQUENCIA", null);
		novoItemTarefaVO.setProperty("QTDVOLPAD", BigDecimal.valueOf(qtdVolPad));
		novoItemTarefaVO.setProperty("QTDORIG", BigDecimal.valueOf(qtdOrig));
		novoItemTarefaVO.setProperty("QTDDEST", BigDecimal.valueOf(qtdDest));

		return (DynamicVO) dwfEntityFacade.createEntity("ItemTarefa", (EntityVO) novoItemTarefaVO)
				.getValueObject();
	}
}
