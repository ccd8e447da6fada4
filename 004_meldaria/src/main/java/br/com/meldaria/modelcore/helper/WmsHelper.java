package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.dwfdata.vo.ProdutoVO;
import br.com.meldaria.modelcore.dwfdata.vo.VolumeAlternativoVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.EstoqueEnderecoVO;
import br.com.meldaria.modelcore.helper.wms.IWmsHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ProcedureCaller;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.ejb.FinderException;

public class WmsHelper implements IWmsHelper {
	public static final int CASAS_DECIMAIS = 4;

	/**
	 * A leading zero makes a literal octal. The values 01 to 07 equal their decimal value, but 08
	 * or 09 would not compile.
	 */
	public static final int TIPO_TAREFA_CONFERENCIA = 01;
	public static final int TIPO_TAREFA_CONFERENCIA_PEDIDO = 13;
	public static final int TIPO_TAREFA_ARMAZENAGEM = 02;
	public static final int TIPO_TAREFA_SEPARACAO = 03;
	public static final int TIPO_TAREFA_REABASTECIMENTO = 04;
	public static final int TIPO_TAREFA_REABASTECIMENTO_CORRETIVO = 15;
	public static final int TIPO_TAREFA_TRANSFERENCIA = 05;
	public static final int TIPO_TAREFA_INVENTARIO = 06;
	public static final int TIPO_TAREFA_SEPARACAO_BALCAO = 17;
	public static final int TIPO_TAREFA_SEPARACAO_ESTEIRA = 26;
	public static final int TIPO_TAREFA_SEPARACAO_POR_AREA = 27;
	public static final String LOG_INVENTARIO_WMS = "WMS Inventario Log";

	static private final String LOG_PATH = "Wms-logs/logs";
	static private StringBuffer mgsLog = null;
	
	/**
	 * A 64-digit context keeps BigDecimal.divide from throwing on non-terminating quotients such
	 * as 1/3.
	 */
	private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
	private static ThreadLocal<CacheCenter> tlCacheCenter = new ThreadLocal();

	private static final Comparator<EstoqueEnderecoVO> estFIFOCompare = new Comparator<EstoqueEnderecoVO>() {
		@Override
		public int compare(EstoqueEnderecoVO est1, EstoqueEnderecoVO est2) {
			int dtValComp = 0;
			// Reference equality only catches both null or the same object. Equal but distinct
			// dates fall through to compareTo. A null validity sorts last, and ties are broken by
			// receipt date, also with nulls last.
			if (est1.getDTVAL() == est2.getDTVAL()) {
				dtValComp = 0;
			} else if (est1.getDTVAL() == null) {
				dtValComp = 1;
			} else if (est2.getDTVAL() == null) {
				dtValComp = -1;
			}
			if (dtValComp == 0 && est1.getDTVAL() != null && est2.getDTVAL() != null) {
				dtValComp = est1.getDTVAL().compareTo(est2.getDTVAL());
			}
			if (dtValComp != 0) {
				return dtValComp;
			}
			if (est1.getDTREC() == est2.getDTREC()) {
				return 0;
			} else if (est1.getDTREC() == null) {
				return 1;
			} else if (est2.getDTREC() == null) {
				return -1;
			} else {
				return est1.getDTREC().compareTo(est2.getDTREC());
			}
		}
	};
	
	private static final Comparator<EstoqueEnderecoVO> fefoCompare = new Comparator<EstoqueEnderecoVO>() {
		@Override
		public int compare(EstoqueEnderecoVO o1, EstoqueEnderecoVO o2) {
			// Orders by validity date alone, earliest first, with nulls last. Distinct but equal
			// dates reach compareTo.
			if (o1.getDTVAL() == o2.getDTVAL()) {
				return 0;
			} else if (o1.getDTVAL() == null) {
				return 1;
			} else if (o2.getDTVAL() == null) {
				return -1;
			} else {
				return o1.getDTVAL().compareTo(o2.getDTVAL());
			}
		}
	};

	private static EntityFacade dwfEntityFacade;
	private static NativeSql nativeSql;
	private Map<BigDecimal, Set<String>> cacheDivergenciaEstMovPorEmpresa;
	private boolean paramUsaMovimentacaoVertical;
	private boolean paramReabastecerEstMinZero;
	private boolean paramPriorizaPickingReabastecimento;
	private boolean paramSeparacaoPorAreaConferencia;
	private BigDecimal paramCodEndGarantia;
	private int paramEnderecoCheckoutIndefinido;
	private boolean paramUtilizaMultProdutoConexao;
	private boolean processandoRetornoSeparacaoCancelada = false;
	private static boolean paramUSARECCUMCONENT;
	private static boolean paramConfirmacaoNotaEntradaManual;

	private BigDecimal codUsu;

	/**
	 * These fields are static, so each new instance replaces the facade and SQL object seen by
	 * every static method of the class.
	 */
	public WmsHelper(BigDecimal codUsu) throws Exception {
		dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		nativeSql = new NativeSql(dwfEntityFacade.getJdbcWrapper());
		this.codUsu = codUsu;
		cacheDivergenciaEstMovPorEmpresa = new HashMap<BigDecimal, Set<String>>();
		inicializaParametros();
	}
	
	public WmsHelper(BigDecimal codUsu, NativeSql nativeSql, EntityFacade dwfEntityFacade) throws Exception {
		this.codUsu = codUsu;
		this.nativeSql = nativeSql;
		this.dwfEntityFacade = dwfEntityFacade;
		cacheDivergenciaEstMovPorEmpresa = new HashMap<BigDecimal, Set<String>>();
		// Registers the given facade and caches its connection, so static helpers calling
		// CacheCenter.getJdbc() share this connection.
		CacheCenter.registryInstance(this.dwfEntityFacade);
		CacheCenter.getInstance().putJdbcOnCache(this.nativeSql.getConn());
		inicializaParametros();
	}

	/**
	 * Lazily creates the facade when no constructor has set it.
	 */
	private static EntityFacade getDwfEntityFacade() {
		if (dwfEntityFacade == null) {
			dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		}
		return dwfEntityFacade;
	}

	public static void alterarEnderecoDestino(EntityFacade dwfEntityFacade, BigDecimal enderecoOrigem, PersistentLocalEntity itemTarefaEntity, BigDecimal enderecoDestino, AtualizadorEstoque atualizador) throws Exception {
    	alterarEnderecoDestino(dwfEntityFacade, enderecoOrigem, itemTarefaEntity, enderecoDestino, null, atualizador);
    }

	public static void alterarEnderecoDestino(EntityFacade dwfEntityFacade, BigDecimal enderecoOrigem, PersistentLocalEntity itemTarefaEntity, BigDecimal enderecoDestino, String codVolDestino, AtualizadorEstoque atualizador) throws Exception {
    	alterarEnderecoDestino(dwfEntityFacade, enderecoOrigem, itemTarefaEntity, enderecoDestino, codVolDestino, atualizador, false);
    }

	public static void alterarEnderecoDestino(EntityFacade dwfEntityFacade, BigDecimal enderecoOrigem, PersistentLocalEntity itemTarefaEntity, BigDecimal enderecoDestino, String codVolDestino, AtualizadorEstoque atualizador, boolean regDtVal) throws Exception {
		int intCodEndOrig = enderecoOrigem.intValue();
		Timestamp dtVal = null;
        DynamicVO itemTarefaVO = (DynamicVO) itemTarefaEntity.getValueObject();
		// Only items whose destination is still the origin address are moved; a SITUACAO of "C" or
		// "F" (or any other substring of "C-F") leaves the item untouched.
		if(itemTarefaVO.asInt("CODENDDESTINO") == intCodEndOrig && "C-F".indexOf(itemTarefaVO.asString("SITUACAO")) <= -1) {
			// Altera endereco
			itemTarefaVO.setProperty("CODENDDESTINO", enderecoDestino);
			itemTarefaEntity.setValueObject((EntityVO) itemTarefaVO);
			// Capturar dtVal do est origem
			try {
				if (regDtVal) {
					dtVal = EstoqueEnderecoPK.montaPorEndOrigem(itemTarefaVO).find(dwfEntityFacade).asTimestamp("DTVAL");
				}
			} catch(FinderException e) {
				e.printStackTrace();
			}
			// obter quantidade corrigida em VolPad
			ProdutoVO prodVO = (ProdutoVO) ((DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] {itemTarefaVO.asBigDecimal("CODPROD")})).wrapInterface(ProdutoVO.class);
			BigDecimal qtd = itemTarefaVO.asBigDecimal("QTDDEST");
			BigDecimal qtdVolPad = converteQuantidadePorUnidadeVolume(prodVO, qtd, itemTarefaVO.asString("CODVOLDEST"), prodVO.getCODVOL());
			// DtRec min
			Timestamp dtRec = getMinDtRec(itemTarefaVO.asBigDecimal("CODPROD"), itemTarefaVO.asString("CONTROLE"), enderecoOrigem, enderecoDestino);
			// Realiza alteracao das movimentacoes de estoque
			atualizador.reset();

			atualizador.setDtRec(dtRec);
			atualizador.setPK(itemTarefaVO.asBigDecimal("CODEMP"),
					itemTarefaVO.asBigDecimal("CODLOCAL"),
					getControle(itemTarefaVO.asString("CONTROLE")),
					enderecoOrigem,
					itemTarefaVO.asBigDecimal("CODPROD"),
					itemTarefaVO.asString("CODVOLDEST"),
					itemTarefaVO.asDymamicVO("Tarefa").asBigDecimalOrZero("CODPARC"));
			atualizador.setEntPend(qtd);
			atualizador.setEntPendVolPad(qtdVolPad);
			// Stock is taken from the origin with the item's original volume and quantity before
			// the address and volume are switched. Reordering these calls would move the wrong
			// quantity.
			atualizador.subtrairEstoque();
			atualizador.setCodEnd(enderecoDestino);
			if (dtVal != null) {
				atualizador.setDtVal(dtVal);
			}

			// A volume change rewrites QTDDEST and the pending entry in the new unit.
			// EntPendVolPad keeps the value computed from the original unit, because the quantity
			// in the standard unit does not change.
			if (StringUtils.isNotEmpty(codVolDestino) && !codVolDestino.equals(itemTarefaVO.asString("CODVOLDEST"))) {
				BigDecimal qtdDest = converteQuantidadePorUnidadeVolume(prodVO, qtd, itemTarefaVO.asString("CODVOLDEST"), codVolDestino);
				itemTarefaVO.setProperty("CODVOLDEST", codVolDestino);
				itemTarefaVO.setProperty("QTDDEST", qtdDest);
				itemTarefaEntity.setValueObject((EntityVO) itemTarefaVO);
				atualizador.setEntPend(qtdDest);
				atualizador.setCodVol(codVolDestino);
			}
			atualizador.adicionarEstoque();
		}
	}
	
	public static void alterarEnderecoDestino(EntityFacade dwfEntityFacade, BigDecimal enderecoOrigem, Collection<PersistentLocalEntity> itens, BigDecimal enderecoDestino) throws Exception {
		AtualizadorEstoque atualizador = CacheCenter.getInstance().getAtualizadorEstoque();
		for (PersistentLocalEntity itemTarefaEntity : itens) {
			alterarEnderecoDestino(dwfEntityFacade, enderecoOrigem, itemTarefaEntity, enderecoDestino, null, atualizador, true);
		}
		// Stock rows changed for every item, so the cached EstoqueEndereco entities are dropped
		// once after the loop.
		dwfEntityFacade.clearSessionCache("EstoqueEndereco");
	}

	public static CodProdCodVolPair buscaCodProdPorCodBarras(String codBarras, EntityFacade dwfEntityFacade) throws Exception {
		JdbcWrapper jdbc = null;
		boolean closeJdbc = false;
		JapeSession.SessionHandle hnd = null;
		try {
			// Reuses the thread's cached connection when there is one. Only a connection opened
			// here is closed in the finally block.
			jdbc = CacheCenter.getJdbc();
			if (jdbc == null) {
				jdbc = dwfEntityFacade.getJdbcWrapper();
				closeJdbc = true;
			}
			String procTratarCodBarras = MGECoreParameter.getParameterAsString("mge.wms.procedure.tratar.codigo.barras");
			if (StringUtils.isNotEmpty(procTratarCodBarras)) {
				jdbc.openSession();
				ProcedureCaller stpCodigoLido = new ProcedureCaller(procTratarCodBarras);
				stpCodigoLido.addInputParameter(codBarras);
				stpCodigoLido.addOutputParameter(Types.VARCHAR, "OUT_CODIGO");
				stpCodigoLido.execute(jdbc.getConnection());
				String codBarrasParsed = stpCodigoLido.resultAsString("OUT_CODIGO");
				// The procedure's output replaces the scanned code only when it is not empty;
				// otherwise the raw code is searched.
				if (StringUtils.isNotEmpty(codBarrasParsed)) {
					codBarras = codBarrasParsed;
				}
			}
			NativeSql sql = new NativeSql(jdbc);
			sql.loadSql(WmsHelper.class, "queBuscaCodProdPorCodBarras.sql");
			sql.setNamedParameter("CODBARRAS", codBarras);

			ResultSet rset = sql.executeQuery();
			if (!rset.next()) {
				// No matching barcode returns null rather than throwing.
				return null;
			}

			DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] {rset.getBigDecimal("CODPROD")});
			// A single space marks no batch control for products without WMS stock control.
			String controle = " ";
			if ("S".equals(prodVO.asString("TIPCONTESTWMS"))) {
				controle = ComercialUtils.trimControleEstoque(rset.getString("CONTROLE"));
			}
			String codVol = rset.getString("CODVOL");
			BigDecimal lastro = rset.getBigDecimal("LASTRO");
			BigDecimal camadas = rset.getBigDecimal("CAMADAS");
			// Pallet figures are taken as a pair: if either is missing from the barcode row, both
			// come from the product.
			if (lastro == null || camadas == null) {
				lastro = prodVO.asBigDecimal("LASTRO");
				camadas = prodVO.asBigDecimal("CAMADAS");
			}
			boolean utilizaControlePorLista = 
								"S".equals(prodVO.asString("TIPCONTESTWMS")) &&
								"S".equals(prodVO.asString("TIPCONTEST")) &&
								MGECoreParameter.getParameterAsBoolean("com.utiliza.controle");
			// Valida se o barras pesquisado possui o controle, caso o produto utilize controle por lista.
			if (utilizaControlePorLista && StringUtils.isEmpty(controle)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06730", new Exception("Não há controle relacionado ao código de barras \"" + codBarras + "\". Para produtos controlados por lista, é necesário bipar códigos de barras com controle."));				
			}

			return new CodProdCodVolPair(prodVO.asBigDecimal("CODPROD"), codVol != null ? codVol : prodVO.asString("CODVOL"), BigDecimal.ZERO, controle, lastro, camadas);
		} finally {
			if (closeJdbc) {
				JdbcWrapper.closeSession(jdbc);				
			}
		}
	}

	public static Collection buscaUnidades(BigDecimal codProd, EntityFacade dwfEntityFacade) throws Exception {
		ProdutoVO prodVO = (ProdutoVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { codProd }, ProdutoVO.class);
		// Select
		Collection volumesAlterantivos  =  dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("VolumeAlternativo", "this.CODPROD = ?", new Object[] {codProd}), VolumeAlternativoVO.class);

		// The product's base unit is forced to multiply by 1, so it sorts with factor 1.0. This
		// changes the returned VOs in place.
		if(StringUtils.getEmptyAsNull(prodVO.getCODVOL()) != null) {
			Iterator ite = volumesAlterantivos.iterator();
			while(ite.hasNext()) {
				VolumeAlternativoVO voaVO = (VolumeAlternativoVO) ite.next();
				if(prodVO.getCODVOL().equals(voaVO.getCODVOL())) {
					voaVO.setDIVIDEMULTIPLICA("M");
					voaVO.setQUANTIDADE(BigDecimal.valueOf(1));
				}
			}
		}

		Collections.sort((List)volumesAlterantivos, new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
		        if (o1 == o2) {
		            return 0;
		        }
		        if (o1 == null) {
		            return 1;
		        }
		        if (o2 == null) {
		            return -1;
		        }
		        
				VolumeAlternativoVO voaVO1 = (VolumeAlternativoVO) o1;
				VolumeAlternativoVO voaVO2 = (VolumeAlternativoVO) o2;

				// The sort key is ascending size relative to the base unit. "M" with 12 gives 1/12
				// ≈ 0.083, and a divisor of 2 gives 2. Null entries go last.
				double fator1 = "M".equals(voaVO1.getDIVIDEMULTIPLICA()) ? 1.0 / voaVO1.getQUANTIDADE().doubleValue() : voaVO1.getQUANTIDADE().doubleValue();
				double fator2 = "M".equals(voaVO2.getDIVIDEMULTIPLICA()) ? 1.0 / voaVO2.getQUANTIDADE().doubleValue() : voaVO2.getQUANTIDADE().doubleValue();

				return (new Double(fator1)).compareTo(new Double(fator2));
			}
		});
		
		return volumesAlterantivos;
	}

	/** 
	 * Busca unidades relacionadas ao produto 
	 * @param produtoVO - Se for null, retorna null
	*/
	public static List<String> buscaUnidadesVolume(DynamicVO produtoVO, boolean somenteOpcaoSeparacao) throws Exception {
		return buscaUnidadesVolume(produtoVO, somenteOpcaoSeparacao, true);
	}	

	public static List<String> buscaUnidadesVolume(DynamicVO produtoVO, boolean somenteOpcaoSeparacao, boolean ordemCrescente) throws Exception {
		if (produtoVO == null) {
			return null;
		}
		List<String> unidades = new ArrayList<String>();
		NativeSql queOrdemUnidade = new NativeSql(CacheCenter.getJdbc());
		queOrdemUnidade.loadSql(WmsHelper.class, "queOrdemUnidade.sql");
		queOrdemUnidade.addParameter(produtoVO.asBigDecimal("CODPROD"));
	
		// Adiciona critérios
		StringUtils.replaceString("/* ${criteria} */", (somenteOpcaoSeparacao ? "AND OPCAOSEP = 'S'" : ""), queOrdemUnidade.getSqlBuf(), false);
		ResultSet rset = queOrdemUnidade.executeQuery();

		boolean fatorMaiorQueUm = false;
		boolean fatorIgualUm = false;
		while (rset.next()) {
			BigDecimal fator = rset.getBigDecimal("FATOR");
			// The base unit is inserted once, just before the first row with a factor above 1,
			// unless a factor-1 row has already been seen.
			if (fator.doubleValue() > 1.0 && !fatorIgualUm && !fatorMaiorQueUm) {
				unidades.add(produtoVO.asString("CODVOL"));
				unidades.add(rset.getString("CODVOL"));
				fatorMaiorQueUm = true;
			} else if (fator.doubleValue() == 1.0) {
				unidades.add(rset.getString("CODVOL"));
				fatorIgualUm = true;
			} else {
				unidades.add(rset.getString("CODVOL"));
			}
		}		
		if (!unidades.isEmpty()) {
			// When every factor is below 1, the base unit is appended after all rows.
			if (!fatorIgualUm && !fatorMaiorQueUm) {
				unidades.add(produtoVO.asString("CODVOL"));
			}
			// A ordem crescente ou decrescente tambem depende da busca SQL, 
			// que pode ser invertida se o método assim demandar.
			if (ordemCrescente) {
				Collections.reverse(unidades);
			}
		}
		// An empty result is returned as null, the same as for a null product.
		return unidades.isEmpty() ? null : unidades;
	}
	
	/**
	 * Função utilizada para calcular a quantidade disponível para armazenar a partir de um produto, endereço, e parceiro.
	 */
	public static BigDecimal calcularQtdeDisponivelArmazenarVolPad(BigDecimal codProd, BigDecimal codEnd, BigDecimal codParc) throws Exception {
		BigDecimal qtdeDisponivel = BigDecimal.ZERO;
		
		BigDecimal estMax = estoqueMaxVolPad(codProd, codEnd);
		if(estMax.doubleValue() != 0){
		qtdeDisponivel = estMax.subtract(estoqueAtualEndVolPad(codProd, codEnd, codParc));
		}
		
		DynamicVO prodVO = (DynamicVO) CacheCenter.getInstance().getEntityFacade().findEntityByPrimaryKeyAsVO("Produto", codProd);
		DynamicVO endVO = (DynamicVO) CacheCenter.getInstance().getEntityFacade().findEntityByPrimaryKeyAsVO("EnderecoArmazenagem", codEnd);
		
		// Só realiza novas validações se não houver excedente no estoque sobre o estoque máximo (saldo positivo ou zeros na subtração)
		if(qtdeDisponivel.doubleValue() > 0 || estMax.doubleValue() == 0) {
			
		//Calcula a quantidade disponivel para armazenar de acordo com o m3 disponível
		BigDecimal qtdeDispM3 = BigDecimal.ZERO;
		if((prodVO.asDouble("M3") != 0) && (volumeMaximoDisp(endVO).doubleValue() != 0)) {
		qtdeDispM3 = ((volumeMaximoDisp(endVO)).divide(prodVO.asBigDecimal("M3"), mathCtx));
		} else {
			qtdeDispM3 = qtdeDisponivel;
		}
		
		//Calcula a quantidade disponivel para armazenar de acordo com o Peso Disponível
		BigDecimal qtdeDispPeso = BigDecimal.ZERO;
		if((prodVO.asDouble("PESOBRUTO") != 0) && (pesoMaximoDisp(endVO).doubleValue() != 0)){
		qtdeDispPeso = ((pesoMaximoDisp(endVO)).divide(prodVO.asBigDecimal("PESOBRUTO"), mathCtx));
		} else {
			qtdeDispPeso = qtdeDisponivel;
		}
		
		// Reads the company of this product, address and partner stock, which the stacking limit
		// depends on.
		BigDecimal codEmp = NativeSql.getBigDecimal("DISTINCT(CODEMP)", "TGWEST", "CODPROD = ? AND this.CODEND = ? AND this.CODPARC = ?", new Object[] {
				codProd, codEnd, codParc });

		//Calcula a quantidade disponivel para armazenar de acordo com o Máximo de Empilhamento.
		BigDecimal qtdeDispEmpilhar = BigDecimal.ZERO;
		BigDecimal empilhamentoMax = empilhamentoMaxVolPad(endVO, prodVO, codEmp);
		
		// A zero stacking maximum means there is no stacking limit, so the current figure is
		// carried over.
		if(empilhamentoMax.doubleValue() == 0) {
			qtdeDispEmpilhar = qtdeDisponivel;
		} else {
			qtdeDispEmpilhar = qtdeEmpilharDisp(endVO, prodVO, codEmp);
		}

		//Calcula o min entre os atributos.
		if(qtdeDisponivel.doubleValue() == 0){
			// A zero here counts as no figure yet, both when estMax is unset and when the address
			// is exactly full. The first nonzero capacity from volume, then weight, then stacking
			// is taken, in that order.
			qtdeDisponivel = qtdeDispM3;
		} 
		if(qtdeDisponivel.doubleValue() == 0){
				qtdeDisponivel = qtdeDispPeso;
			} 
		if(qtdeDisponivel.doubleValue() == 0){
			qtdeDisponivel = qtdeDispEmpilhar;
		}
		// Each limit lowers the result only when it is nonzero and actually configured on the
		// address. For example, with estMax 100 and 40 stored, the result is 60; M3 gives 2.0 /
		// 0.05 = 40, so 40 is returned.
		if((qtdeDispM3.doubleValue() < qtdeDisponivel.doubleValue()) && (qtdeDispM3.doubleValue() != 0) && (endVO.asDouble("M3MAX") != 0)) {
			qtdeDisponivel = qtdeDispM3;
		}
		if((qtdeDispPeso.doubleValue() < qtdeDisponivel.doubleValue()) && (qtdeDispPeso.doubleValue() != 0) && (endVO.asDouble("PESOMAX") != 0)) {
			qtdeDisponivel = qtdeDispPeso;
		} 
		if((empilhamentoMax.doubleValue() != 0) && (qtdeDispEmpilhar.doubleValue() < qtdeDisponivel.doubleValue())) {
			qtdeDisponivel = qtdeDispEmpilhar;
		}
			
		}
		return qtdeDisponivel;
	}

	public static BigDecimal converteQuantidadePorUnidadeVolume(ProdutoVO produto, BigDecimal quantidade, String codVolAtual, String codVolNovo) throws Exception {
		return converteQuantidadePorUnidadeVolume(produto, quantidade, codVolAtual, codVolNovo, null);
	}

}
