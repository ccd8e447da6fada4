package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.dwfdata.vo.ProdutoVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.RecebimentoVO;
import br.com.meldaria.modelcore.helper.wms.IProdutoPesoVariavel;
import br.com.meldaria.modelcore.helper.wms.IUnidadeQuantidade;
import br.com.meldaria.modelcore.helper.wms.IWmsHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class WmsHelper implements IWmsHelper{

	private static EntityFacade dwfEntityFacade;
	
	/**
	 * Each constant carries a fixed task code that does not follow its ordinal, and the codes have
	 * gaps (13, 15). Reordering the constants is harmless, but changing a code is not.
	 */
	public static enum TipoTarefa {
		CONFERENCIA (1),
		ARMAZENAGEM (2),
		SEPARACAO (3),
		REABASTECIMENTO (4),
		TRANSFERENCIA (5),
		INVENTARIO (6),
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

	/**
	 * The weight constructor keeps both tolerances at 0 and the weight control on. The tolerance
	 * constructor leaves the weight null and cut registration off.
	 */
	public static class ProdutoPesoVariavel implements IProdutoPesoVariavel {

		private double percTolPesoMaior = 0;
		private double percTolPesoMenor = 0;
		private boolean usaContrPesoVar = true;
		private boolean registrarCorte;
		private BigDecimal peso;

		public ProdutoPesoVariavel(BigDecimal peso, boolean registrarCorte) {
			this.registrarCorte = registrarCorte;
			this.peso = peso;
		}

		public ProdutoPesoVariavel(double percTolPesoMaior, double percTolPesoMenor, boolean usaContrPesoVar) {
			this.percTolPesoMaior = percTolPesoMaior;
			this.percTolPesoMenor = percTolPesoMenor;
			this.usaContrPesoVar = usaContrPesoVar;
		}

		@Override
		public boolean isRegistrarCorte() {
			return registrarCorte;
		}

		@Override
		public void setRegistrarCorte(boolean registrarCorte) {
			this.registrarCorte = registrarCorte;
		}

		@Override
		public BigDecimal getPeso() {
			return peso;
		}

		@Override
		public void setPeso(BigDecimal peso) {
			this.peso = peso;
		}

		@Override
		public double getPercTolPesoMaior() {
			return percTolPesoMaior;
		}

		@Override
		public void setPercTolPesoMaior(double percTolPesoMaior) {
			this.percTolPesoMaior = percTolPesoMaior;
		}

		@Override
		public double getPercTolPesoMenor() {
			return percTolPesoMenor;
		}

		@Override
		public void setPercTolPesoMenor(double percTolPesoMenor) {
			this.percTolPesoMenor = percTolPesoMenor;
		}

		@Override
		public boolean isUsaContrPesoVar() {
			return usaContrPesoVar;
		}

		@Override
		public void setUsaContrPesoVar(boolean usaContrPesoVar) {
			this.usaContrPesoVar = usaContrPesoVar;
		}
	}
	
	public static enum TipoProduto {
		SSCC, DATAMATRIX, EAN
	}
	
	public static class UnidadeQuantidade implements IUnidadeQuantidade {
		BigDecimal qtd;
		String codVol;
		
		@Override
		public String getCodVol() {
			return codVol;
		}
		@Override
		public BigDecimal getQtd() {
			return qtd;
		}
		@Override
		public void setCodVol(String codVol) {
			this.codVol = codVol;
		}
		@Override
		public void setQtd(BigDecimal qtd) {
			this.qtd = qtd;
		}
	}
	
	public static class UnidadeAlternativaInfo {
		String codVol;
		BigDecimal qtd;
		String divideMultiplica;
		public String getCodVol() {
			return codVol;
		}
		public String getDivideMultiplica() {
			return divideMultiplica;
		}
		public BigDecimal getQtd() {
			return qtd;
		}
		public void setCodVol(String codVol) {
			this.codVol = codVol;
		}
		public void setDivideMultiplica(String divideMultiplica) {
			this.divideMultiplica = divideMultiplica;
		}
		public void setQtd(BigDecimal qtd) {
			this.qtd = qtd;
		}
	}

	public static class ItemTarefa {
		PersistentLocalEntity entity;
		DynamicVO itemVO;
		int sequencia;
		
		BigDecimal nuTarefa;
		BigDecimal qtdDest;
		BigDecimal qtdOrig;
		BigDecimal qtdVolPad;
		BigDecimal qtdOrigBK;
		double m3;
		double pesoBruto;
	} 

	public static class ItemSplit {
		private int qtdOrig;
		private int qtdDest;
		private int qtdSplitUnPad;
		private int qtdOrigSplit;
		private int qtdDestSplit;
		private int qtdUnPad;
	}
	
	public static class UNPadrao {
		public BigDecimal qtdUnPadrao;
		public boolean historico;
	}
	
	public static void validaQtdConferida(DynamicVO iteVO) throws Exception {
		DynamicVO cabVO = iteVO.asDymamicVO("CabecalhoNota");

		// Applies only to WMS notes whose TIPMOV is P. The conferred quantity may not exceed
		// QTDNEG minus QTDWMS: with 10 negotiated and 4 already in WMS, the limit is 6. Any item
		// carrying the ITEM_EXCLUIDO_FATURAMENTO property skips the check, whatever its value.
		if (WmsHelper.notaUsaWMS(cabVO) && "P".equals(cabVO.asString("TipoOperacao.TIPMOV"))) {
			// qtd qtdconferida > qtd pendente
			if (iteVO.asDouble("QTDCONFERIDA") > (iteVO.asDouble("QTDNEG") - iteVO.asDouble("QTDWMS")) && !iteVO.containsProperty("ITEM_EXCLUIDO_FATURAMENTO")) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E05115", new Exception("Corte acima da quantidade pendente no WMS."));
			}
		}
	}
	
	public static void validaCapacidadePesoCubagemEndereco(DynamicVO produtoEnderecoVO) throws Exception {
		// Loads the address by the CODEND of the product-address record, then delegates.
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO enderecoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EnderecoArmazenagem",produtoEnderecoVO.asBigDecimal("CODEND"));

		validaCapacidadePesoCubagemEndereco(produtoEnderecoVO, enderecoVO, dwfEntityFacade);
	}

	public static void validaCapacidadePesoCubagemEndereco(DynamicVO produtoEnderecoVO, DynamicVO enderecoVO,
			EntityFacade dwfEntityFacade) throws Exception {
		// Addresses with PROIBIRPRODUTO S, or with PICKING N, are not checked, so capacity is
		// enforced only on picking addresses.
		if ("S".equals(enderecoVO.asString("PROIBIRPRODUTO"))) {
			return;
		}

		if ("N".equals(enderecoVO.asString("PICKING"))) {
			return;
		}

		BigDecimal codProd = produtoEnderecoVO.asBigDecimal("CODPROD");
		DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { codProd });

		validaCapacidadePesoEndereco(prodVO, produtoEnderecoVO, enderecoVO, dwfEntityFacade);
		validaCapacidadeCubagemEndereco(prodVO, produtoEnderecoVO, enderecoVO, dwfEntityFacade);
	}

	public static void validaCapacidadePesoEndereco(DynamicVO prodVO, DynamicVO produtoEnderecoVO, DynamicVO enderecoVO,
			EntityFacade dwfEntityFacade) throws Exception {
		double pesoMaxEnder = enderecoVO.asDouble("PESOMAX");
		// The total is gross weight times maximum stock in the standard unit: 2.5 × 40 = 100 is
		// compared with PESOMAX. A zero PESOMAX is not skipped here, so any positive total exceeds
		// it.
		double pesoTotalProduto = prodVO.asDouble("PESOBRUTO") * produtoEnderecoVO.asDouble("ESTMAXVOLPAD");

		if (pesoTotalProduto > pesoMaxEnder) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E05116", new Exception("O peso bruto do produto " + prodVO.asBigDecimal("CODPROD") + " multiplicado pelo estoque máximo ( " + prodVO.asDouble("PESOBRUTO") + " * " + produtoEnderecoVO.asDouble("ESTMAXVOLPAD") + " = " + pesoTotalProduto + " ) excede o peso máximo permitido pelo endereço de armazenagem."));
		}
	}

	public static void validaCapacidadeCubagemEndereco(DynamicVO prodVO, DynamicVO produtoEnderecoVO, DynamicVO enderecoVO,
			EntityFacade dwfEntityFacade) throws Exception {
		double m3MaxEnder = enderecoVO.asDouble("M3MAX");
		double cubagemTotalProduto = prodVO.asDouble("M3") * produtoEnderecoVO.asDouble("ESTMAXVOLPAD");

		if (cubagemTotalProduto > m3MaxEnder) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E05117", new Exception("O volume do produto " + prodVO.asBigDecimal("CODPROD") + " multiplicado pelo estoque máximo ( " + prodVO.asDouble("M3") + " * " + produtoEnderecoVO.asDouble("ESTMAXVOLPAD") + " = " + cubagemTotalProduto + " ) excede o volume máximo permitido pelo endereço de armazenagem."));
		}
	}

	public static void validaEntradaPesoEndereco(EstoqueEnderecoPK estEndereco, ProdutoVO produtoVO, DynamicVO enderecoVO, BigDecimal qtdEntrada) throws Exception {
		BigDecimal pesoMaximoEndereco = enderecoVO.asBigDecimalOrZero("PESOMAX");
		// A missing or zero maximum weight means the address has no limit.
		if (pesoMaximoEndereco.doubleValue() == 0) {
			return;
		}

		// The entry quantity is converted from the stock-address unit to the product's standard
		// unit before it is added to current stock.
		BigDecimal qtdEntradaVolPad = converteQuantidadePorUnidadeVolume(produtoVO, qtdEntrada, estEndereco.getCodVol(), produtoVO.getCODVOL());
		BigDecimal estoqueVolPad = getQtdEstoqueVolPad(enderecoVO.asBigDecimal("CODEND"), produtoVO.getCODPROD(), estEndereco.getControle(), estEndereco.getCodParc());

		// Projected weight is PESOBRUTO × (current + entering), e.g. 1.2 × (50 + 10) = 72.
		BigDecimal pesoEndereco = produtoVO.asBigDecimalOrZero("PESOBRUTO").multiply(estoqueVolPad.add(qtdEntradaVolPad));
		
		if (pesoEndereco.doubleValue() > pesoMaximoEndereco.doubleValue()) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E05118", new Exception("O endereço não suporta o peso que a entrada do produto irá gerar. Peso atual mais peso a entrar: " + pesoEndereco +". Peso máximo: " + pesoMaximoEndereco + "."));
		}
	}

	public static void validaEntradaM3Endereco(EstoqueEnderecoPK estEndereco, ProdutoVO produtoVO, DynamicVO enderecoVO, BigDecimal qtdEntrada) throws Exception {
		BigDecimal m3MaximoEndereco = enderecoVO.asBigDecimalOrZero("M3MAX");
		// A missing or zero maximum volume means the address has no limit.
		if (m3MaximoEndereco.doubleValue() == 0) {
			return;
		}

		BigDecimal qtdEntradaVolPad = converteQuantidadePorUnidadeVolume(produtoVO, qtdEntrada, estEndereco.getCodVol(), produtoVO.getCODVOL());

		BigDecimal estoqueVolPad = getQtdEstoqueVolPad(enderecoVO.asBigDecimal("CODEND"), produtoVO.getCODPROD(), estEndereco.getControle(), estEndereco.getCodParc());

		// Projected volume is M3 × (current + entering), e.g. 0.02 × (50 + 10) = 1.2.
		BigDecimal m3Endereco = produtoVO.asBigDecimalOrZero("M3").multiply(estoqueVolPad.add(qtdEntradaVolPad));
		
		if (m3Endereco.doubleValue() > m3MaximoEndereco.doubleValue()) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E05119", new Exception("O endereço não suporta a cubagem que a entrada do produto irá gerar. Cubagem atual mais cubagem a entrar: " + m3Endereco + ". Cubagem máxima: " + m3MaximoEndereco + "."));
		}
	}

	/**
	 * Sums standard-unit stock over every matching row for the address, product, control and
	 * partner. No rows, or a null sum, gives zero. The control is passed through
	 * trimControleEstoque before binding.
	 */
	public static BigDecimal getQtdEstoqueVolPad(BigDecimal codEnd, BigDecimal codProd, String controle, BigDecimal codParc) throws Exception {
		NativeSql queEstoqueVolPad = new NativeSql(CacheCenter.getJdbc());

		queEstoqueVolPad.appendSql(
				"SELECT SUM(ESTOQUEVOLPAD) FROM TGWEST WHERE CODPROD = :CODPROD AND CODEND = :CODEND AND CONTROLE = :CONTROLE AND CODPARC = :CODPARC");
		queEstoqueVolPad.setNamedParameter("CODPROD", codProd);
		queEstoqueVolPad.setNamedParameter("CODEND", codEnd);
		queEstoqueVolPad.setNamedParameter("CONTROLE", ComercialUtils.trimControleEstoque(controle));
		queEstoqueVolPad.setNamedParameter("CODPARC", codParc);

		ResultSet rset = null;
		BigDecimal estoqueVolPad = BigDecimal.ZERO;
		try {
			rset = queEstoqueVolPad.executeQuery();
			if (rset.next()) {
				estoqueVolPad = BigDecimalUtil.getValueOrZero(rset.getBigDecimal(1));
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
		}
	
		return estoqueVolPad;
	}
	
	/**
	 * Returns true only when all of these hold: filtered conference items exist, every row of the
	 * receipt query matches its conferred quantity with no damage, and no task item for the
	 * conference is still open. An empty conference returns false.
	 */
	public static boolean validaTarefasDoRecebimento(RecebimentoVO recVO) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		BigDecimal nuConferencia = recVO.getNUCONFERENCIA();
		Collection<DynamicVO> itensConferencia;
		
		//@formatter:off
		StringBuffer coiWhere = new StringBuffer();
			// The filter leaves out recount rows, ignored rows, zero counts and the FLOWRACK
			// barcode. It also leaves out items whose validity date is before the minimum, but
			// only when both dates are set.
			coiWhere.append("this.NUCONFERENCIA = ? ");
			coiWhere.append("AND this.RECONTAGEM = 'N' ");
			coiWhere.append("AND this.IGNORAR = 'N' ");
			coiWhere.append("AND this.QTDECONF <> 0 ");
			coiWhere.append("AND this.CODBARRA <> 'FLOWRACK' ");
			coiWhere.append("AND (this.DTVAL IS NULL OR this.DTVALMIN IS NULL OR this.DTVAL >= this.DTVALMIN) ");
		Collection<Object> params = new ArrayList<Object>();
			params.add(nuConferencia);
		
		// Na conferencia parcial, considera apenas os produtos ja conferidos
		boolean ehConferenciaParcial = recVO != null && recVO.asBoolean("USACONFPARCIAL");
		if (ehConferenciaParcial) {
				coiWhere.append("AND this.CODPROD IN (SELECT DISTINCT COI.CODPROD FROM TGWCOI COI WHERE COI.NUCONFERENCIA = ?) ");
				params.add(nuConferencia);
		}
		itensConferencia = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemConferencia", coiWhere.toString(), params.toArray()));
		//@formatter:on
		if (itensConferencia.isEmpty()) {
			return false;
		}

		// Holds QTDECONF summed per CODPROD over the filtered conference items, e.g. lot A 3 and
		// lot B 5 gives 8. It is filled only when lot explosion is enabled.
		Map<BigDecimal, BigDecimal> mapQtdProdutoExplosaoLote = new HashMap<BigDecimal, BigDecimal>();

		// The session property defaults to false when it is absent.
		boolean utilizaExplosaoLote = (Boolean) JapeSessionContext.getProperty("br.com.meldaria.mgewms.utiliza.explosao.lote", Boolean.valueOf(false));
		if (utilizaExplosaoLote) {
			for (DynamicVO itemConferenciaVO : itensConferencia) {
				if (mapQtdProdutoExplosaoLote.containsKey(itemConferenciaVO.asBigDecimal("CODPROD"))) {
					BigDecimal qtTotalConf = mapQtdProdutoExplosaoLote.get(itemConferenciaVO.asBigDecimal("CODPROD")).add(itemConferenciaVO.asBigDecimal("QTDECONF"));
					mapQtdProdutoExplosaoLote.put(itemConferenciaVO.asBigDecimal("CODPROD"), qtTotalConf);
				} else {
					mapQtdProdutoExplosaoLote.put(itemConferenciaVO.asBigDecimal("CODPROD"), itemConferenciaVO.asBigDecimal("QTDECONF"));
				}
			}
		}

		CacheCenter cacheCodBarras = CacheCenter.getInstance();
		JdbcWrapper jdbc = null;
		ResultSet rset = null;
		ResultSet rsExisteRecontagem = null;

		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();

			NativeSql queItensRecebimento = new NativeSql(jdbc);
			queItensRecebimento.loadSql(WmsHelper.class, "queProdVendConfRec.sql");
			// Removing the $CONFPARCIAL$ marker turns on the partial-conference fragment of the
			// SQL file. That fragment is the only one that needs NUCONFERENCIA bound.
			if (ehConferenciaParcial) {
				queItensRecebimento.removeSQLComment("$CONFPARCIAL$");
				queItensRecebimento.setNamedParameter("NUCONFERENCIA", recVO.getNUCONFERENCIA());
			}
			queItensRecebimento.setNamedParameter("NURECEBIMENTO", recVO.getNURECEBIMENTO());

			rset = queItensRecebimento.executeQuery();
			while (rset.next()) {
				BigDecimal qtdConferida = BigDecimal.ZERO;
				BigDecimal qtdAvaria = BigDecimal.ZERO;

				BigDecimal qtdNota = rset.getBigDecimal("QTDE");
				String controle = StringUtils.getNullAsEmpty(rset.getString("CONTROLE")).trim();

				boolean utilizaLote = "S".equals(rset.getString("TIPCONTESTWMS")) && "L".equals(rset.getString("TIPCONTEST"));
				boolean usaExplosaoLote = utilizaExplosaoLote && utilizaLote;

				boolean utilizaControleLista = "S".equals(rset.getString("TIPCONTEST"));
				boolean controleInformado = !StringUtils.isEmpty(controle);

				for (Iterator<?> ite2 = itensConferencia.iterator(); ite2.hasNext();) {
					DynamicVO coiVO = (DynamicVO) ite2.next();

					CodProdCodVolPair codProdCodVolPair = cacheCodBarras.buscaPorCodBarras(coiVO.asString("CODBARRA"));

					// Conference items are matched to the note row by the product their barcode
					// resolves to, not by the item's own CODPROD. A barcode with no product
					// resolves to 0.
					if (BigDecimalUtil.getValueOrZero(codProdCodVolPair.getCodProd()).longValue() == rset.getLong("CODPROD")) {
						// With lot explosion on, a lot-controlled product whose note row has no
						// control gets the product's total across all lots from the map. That
						// total is assigned, not added. Damage is overwritten by each matching
						// item, so the last one wins.
						if (usaExplosaoLote && !controleInformado && mapQtdProdutoExplosaoLote.containsKey(coiVO.asBigDecimal("CODPROD"))) {
							qtdConferida = mapQtdProdutoExplosaoLote.get(coiVO.asBigDecimal("CODPROD"));
							qtdAvaria = coiVO.asBigDecimal("QTDAVARIA");
							continue;
						}

						// Products with neither lot nor list control add up every matching item.
						// Otherwise only items whose trimmed CONTROLE equals the note row's
						// control count.
						if (!utilizaLote && !utilizaControleLista) {
							qtdConferida = qtdConferida.add(coiVO.asBigDecimal("QTDECONF"));
							qtdAvaria = qtdAvaria.add(coiVO.asBigDecimal("QTDAVARIA"));
						} else if (StringUtils.getNullAsEmpty(coiVO.asString("CONTROLE")).trim().equals(controle)) {
							qtdConferida = qtdConferida.add(coiVO.asBigDecimal("QTDECONF"));
							qtdAvaria = qtdAvaria.add(coiVO.asBigDecimal("QTDAVARIA"));
						}
					}
				}
				
				// Any damage, or any difference from the note quantity, ends the check with false.
				// For example, QTDE 10 against counts 6 + 4 with no damage passes; the comparison
				// is done in double.
				if (qtdAvaria.doubleValue() != 0 || qtdConferida.doubleValue() != qtdNota.doubleValue()) {
					return false;
				}
			}
			
			//Verificar se possui tarefa de reconferencia em aberto
			NativeSql sqlExisteRecontagemEmAberto = new NativeSql(jdbc);
			sqlExisteRecontagemEmAberto.appendSql(" SELECT 1 ");
			sqlExisteRecontagemEmAberto.appendSql("  FROM TGWITT ITT ");
			sqlExisteRecontagemEmAberto.appendSql("  INNER JOIN TGWTAR TAR ON (TAR.NUTAREFA = ITT.NUTAREFA) ");
			sqlExisteRecontagemEmAberto.appendSql("  INNER JOIN TGWTTR TTR ON (TTR.CODTAREFA = TAR.CODTAREFA) ");
			sqlExisteRecontagemEmAberto.appendSql(" WHERE TAR.NUCONFERENCIA = :NUCONFERENCIA ");
			// Any task item whose status is other than C or F counts as open. One such row is
			// enough to fail.
			sqlExisteRecontagemEmAberto.appendSql("   AND ITT.SITUACAO NOT IN ('C','F') ");
			sqlExisteRecontagemEmAberto.setNamedParameter("NUCONFERENCIA", nuConferencia);
			
			rsExisteRecontagem = sqlExisteRecontagemEmAberto.executeQuery();
			if (rsExisteRecontagem.next()) {
				return false;
			}
			
		} finally {
			// Both result sets and the session are closed even on the early returns inside the
			// try.
			JdbcUtils.closeResultSet(rset);
			JdbcUtils.closeResultSet(rsExisteRecontagem);
			JdbcWrapper.closeSession(jdbc);
		}
		return true;
	}
	
	/**
	 * Recebe como parâmetro o número único da nota para o processamento do estorno da saída no WMS
	 */
	@Override
	public void processarEstornoSaidaWMS(BigDecimal nuNota, Timestamp dtRecebimento, BigDecimal codDoca) throws Exception{
		// Loads the note header by its number and hands it to the overload that takes the header.
		DynamicVO notacancelada =  (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
		processarEstornoSaidaWMS(notacancelada, dtRecebimento, codDoca);
	}
	
}
