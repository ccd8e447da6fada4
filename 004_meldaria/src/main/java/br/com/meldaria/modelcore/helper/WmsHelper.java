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
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import br.com.meldaria.modelcore.helper.wms.IHistoricoCodBarras;
import com.meldaria.util.XMLUtils;
import org.jdom.Element;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.EmpresaFinanceiroVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.EnderecoArmazenagemVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.EquipamentoWMSVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.ItemTarefaVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.TipoEquipamentoVO;
import br.com.meldaria.jape.dao.TXLock;
import br.com.meldaria.modelcore.servicos.listeners.MgeWmsSPListener;
import com.meldaria.util.ListSorter;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.RecebimentoVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.SeparacaoVO;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.helper.wms.IChaveEstoqueMGE;
import br.com.meldaria.modelcore.helper.wms.IEstoqueEnderecoPK;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.TarefaVO;
import com.meldaria.util.Pair;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.ProdutoEnderecoVO;
import java.util.Arrays;
import br.com.meldaria.jape.PersistenceException;
import javax.ejb.RemoveException;
import java.util.HashSet;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import java.util.Date;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.ConfirmacaoNotaHelper;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.ws.ServiceContext;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.ItemConferenciaVO;
import br.com.meldaria.modelcore.helper.wms.IDadosSeparacao;
import br.com.meldaria.modelcore.helper.wms.IDataMatrix;
import br.com.meldaria.modelcore.helper.wms.IEnderecosEspeciais;
import br.com.meldaria.modelcore.helper.wms.IItemTarefaPK;
import br.com.meldaria.modelcore.helper.wms.IProdutoEstoqueAjuste;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import br.com.meldaria.modelcore.helper.wms.IProdutoPesoVariavel;
import br.com.meldaria.modelcore.helper.wms.IUnidadeQuantidade;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.jape.dao.DBEncoder;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.modelcore.util.MGEUtils;
import com.meldaria.util.Base64Impl;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.TarefaDependenteVO;
import com.meldaria.util.CollectionUtils;
import javax.ejb.SessionContext;
import static com.meldaria.util.BigDecimalUtil.ZERO_VALUE;
import static com.meldaria.util.BigDecimalUtil.isNullOrZero;
import java.util.Calendar;
import java.text.SimpleDateFormat;
import javax.ejb.EJBException;
import org.apache.commons.lang.time.DateUtils;
import br.com.meldaria.modelcore.helper.wms.IAjusteDivergenciaWMS;
import br.com.meldaria.modelcore.helper.wms.IDivergenciaEstoque;
import br.com.meldaria.modelcore.util.enuns.RegraWMS;
import br.com.meldaria.jape.vo.DynamicVOPojo;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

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

	/**
	 * Shared by all instances and used by every method without a null check, so it must be
	 * assigned before any call.
	 */
	private static EntityFacade dwfEntityFacade;
	private static NativeSql nativeSql;
	private Map<BigDecimal, Set<String>> cacheDivergenciaEstMovPorEmpresa;
	private boolean paramUsaMovimentacaoVertical;
	private boolean paramReabastecerEstMinZero;
	private boolean paramPriorizaPickingReabastecimento;
	/**
	 * When false, buscaDestinoSeparacao always returns CODENDDOCA and the indefinite-checkout
	 * check in validaCancelamentoWMS is skipped.
	 */
	private boolean paramSeparacaoPorAreaConferencia;
	private BigDecimal paramCodEndGarantia;
	private int paramEnderecoCheckoutIndefinido;
    /**
     * When true, buscaEndMovVertSec removes the MULTPRO comment block from its SQL and takes the
     * first returned address without the stock check.
     */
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

	/**
	 * 
	 * Converte uma quantidade do volume codVolAtual para o respectivo valor no
	 * volume codVolNovo.
	 * 
	 * @param produto   ProdutoVO
	 * @param quantidade
	 * @param codVolAtual
	 * @param codVolNovo
	 * @param uas unidades alternativas do produto, ou null para buscá-las
	 * @return quantidade no volume codVolNovo
	 * @throws Exception
	 */

	public static BigDecimal converteQuantidadePorUnidadeVolume(ProdutoVO produto, BigDecimal quantidade, String codVolAtual,
			String codVolNovo, Map<String, UnidadeAlternativaInfo> uas) throws Exception {

		// Equal volumes return the quantity unchanged and unrounded, with no unit lookup, even for
		// a product without alternative units.
		if (codVolAtual.equals(codVolNovo)) {
			return quantidade;
		}

		EntityFacade dwfEntityFacade = CacheCenter.getInstance() == null ? EntityFacadeFactory.getDWFFacade()
				: CacheCenter.getInstance().getEntityFacade();
		JdbcWrapper jdbc = null;

		try {

			BigDecimal codProd = produto.getCODPROD();
			CacheCenter cp = CacheCenter.getInstance();

			// Units come from the caller, then from the cache, and only then from TGFVOA. The
			// queried map is keyed by CODVOL and is cached even when empty.
			if (uas == null && cp != null) {
				uas = cp.getUnidadesProduto(codProd);
			}

			if (uas == null) {
				uas = new HashMap<>();

				jdbc = dwfEntityFacade.getJdbcWrapper();
				NativeSql sql = new NativeSql(jdbc);
				sql.appendSql("SELECT VOA.CODVOL,VOA.QUANTIDADE,VOA.DIVIDEMULTIPLICA FROM TGFVOA VOA"
						+ " WHERE VOA.CODPROD = :CODPROD");
				sql.setNamedParameter("CODPROD", codProd);

				ResultSet rset = sql.executeQuery();
				while (rset.next()) {
					UnidadeAlternativaInfo ui = new UnidadeAlternativaInfo();
					ui.setDivideMultiplica(rset.getString("DIVIDEMULTIPLICA"));
					ui.setQtd(rset.getBigDecimal("QUANTIDADE"));
					ui.setCodVol(rset.getString("CODVOL"));
					uas.put(ui.getCodVol(), ui);
				}
				JdbcUtils.closeResultSet(rset);				

				if (cp != null) {
					cp.putUnidadesProduto(codProd, uas);
				}
			}

			// A product with no alternative units cannot be converted between different volumes.
			if (uas.isEmpty()) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E05065", new IllegalArgumentException(
						"Não foi possível converter o volume para o produto " + produto.getCODPROD() + " de "
								+ codVolAtual + " para " + codVolNovo));
			}

			/*
			 * Montando o vetor para as conversões
			 */

			UnidadeAlternativaInfo uiConvert = null;
			if (codVolNovo.equals(produto.getCODVOL())) {
				uiConvert = uas.get(codVolAtual);
			} else if (codVolAtual.equals(produto.getCODVOL())) {
				uiConvert = uas.get(codVolNovo);
			} else {
				// Neither volume is the product's standard one, so the quantity is first converted
				// to standard by recursion. The same map is passed down so the units are not
				// looked up twice. After the recursion, the lookup below finds the entry whose
				// codVol equals codVolNovo.
				quantidade = converteQuantidadePorUnidadeVolume(produto, quantidade, codVolAtual, produto.getCODVOL(),
						uas);
				codVolAtual = produto.getCODVOL();
				uiConvert = uas.get(codVolNovo);
			}

			if (uiConvert == null) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E05065", new IllegalArgumentException(
						"Não foi possível converter o volume para o produto " + produto.getCODPROD() + " de "
								+ codVolAtual + " para " + codVolNovo));
			}

			// Standard to alternative: "D" multiplies by the factor and anything else divides.
			// With QUANTIDADE 12 and no "D", 24 becomes 2.0000. A zero or null factor throws
			// inside the try and is reported as CORE_E05068.
			if (uiConvert.getCodVol().equals(codVolNovo)) {
				try {
					if ("D".equals(uiConvert.getDivideMultiplica()))
						return BigDecimalUtil
								.getRounded(quantidade.multiply(uiConvert.getQtd()), 4);
					else
						return BigDecimalUtil
								.getRounded(quantidade.divide(uiConvert.getQtd(), mathCtx), 4);
				} catch (Exception e) {
					throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E05068",
							new IllegalArgumentException("Não foi possível encontrar o volume alternativo " + codVolAtual
									+ " para o produto " + produto.getCODPROD()));
				}
			}
			// VOL original em alt. para padrão
			else if (uiConvert.getCodVol().equals(codVolAtual)) {
				try {
					if ("D".equals(uiConvert.getDivideMultiplica()))
						return BigDecimalUtil
								.getRounded(quantidade.divide(uiConvert.getQtd(), mathCtx), 4);
					else
						return BigDecimalUtil
								.getRounded(quantidade.multiply(uiConvert.getQtd()), 4);
				} catch (Exception e) {
					throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E05067",
							new IllegalArgumentException("Não foi possível encontrar o volume alternativo " + codVolNovo
									+ " para o produto " + produto.getCODPROD()));
				}
			} else {
				// Reached only when an entry's codVol differs from the key it was found under.
				// That can happen only with a map supplied by the caller.
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E05066",
						new IllegalArgumentException("Não foi possível converter o volume " + codVolAtual
								+ " para o volume " + codVolNovo + " para o produto " + produto.getCODPROD()));
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public static class UNPadrao {
		public BigDecimal qtdUnPadrao;
		public boolean historico;
	}

	public static UNPadrao converteUNCodBarrasParaUNPadrao(ProdutoVO prodVO, String codVol, String codBarras, BigDecimal qtdUn)
			throws Exception {
		return converteUNCodBarrasParaUNPadrao(prodVO, codVol, codBarras, qtdUn, false);
	}

	public static UNPadrao converteUNCodBarrasParaUNPadrao(ProdutoVO prodVO, String codVol, String codBarras, BigDecimal qtdUn,
			boolean priorizarVOAParaMesmoCodBarrasCodVol) throws Exception {
		Collection<?> historicosUnAlt = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(
				new FinderWrapper("HistoricoUnidadeAlternativa", "this.CODPROD = ? AND this.CODBARRA = ?",
						new Object[] { prodVO.asBigDecimal("CODPROD"), codBarras }));

		UNPadrao result = new UNPadrao();

		DynamicVO histVO = null;
		if (!historicosUnAlt.isEmpty()) {
			// Only the first history row found for the product and barcode is used.
			histVO = (DynamicVO) ((PersistentLocalEntity) historicosUnAlt.iterator().next()).getValueObject();
		}
		
		// A null history CODVOL is treated as empty, so it only matches an empty codVol.
		if (!historicosUnAlt.isEmpty() && codVol.equals(StringUtils.getNullAsEmpty(histVO.asString("CODVOL")))) {
			if (priorizarVOAParaMesmoCodBarrasCodVol && codVol.equals(histVO.asString("CODVOL"))) {
				Collection<?> volumesAlternativos = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(
						new FinderWrapper("VolumeAlternativo", "this.CODPROD = ? AND this.CODBARRA = ?",
								new Object[] { prodVO.asBigDecimal("CODPROD"), codBarras }));

				// With the priority flag set and an alternative volume carrying the same barcode,
				// the product's regular conversion is used and historico stays false.
				if (!volumesAlternativos.isEmpty()) {
					result.qtdUnPadrao = converteQuantidadePorUnidadeVolume(prodVO, qtdUn, codVol,
							prodVO.asString("CODVOL"));
					return result;
				}
			}
			// A single-entry map built from the history row makes the conversion use the factor
			// and flag recorded with the barcode. A missing QUANTIDADE becomes zero, which gives
			// either zero or a CORE_E05067 error depending on the flag.
			UnidadeAlternativaInfo uai = new UnidadeAlternativaInfo();
			uai.setCodVol(histVO.asString("CODVOL"));
			uai.setDivideMultiplica(histVO.asString("VolumeAlternativo.DIVIDEMULTIPLICA"));
			uai.setQtd(histVO.asBigDecimalOrZero("QUANTIDADE"));

			Map<String, UnidadeAlternativaInfo> uais = new HashMap<String, UnidadeAlternativaInfo>();
			uais.put(histVO.asString("CODVOL"), uai);

			result.qtdUnPadrao = converteQuantidadePorUnidadeVolume(prodVO, qtdUn, histVO.asString("CODVOL"),
					prodVO.asString("CODVOL"), uais);
			// Marks that the rate came from the barcode history.
			result.historico = true;
		} else {
			result.qtdUnPadrao = converteQuantidadePorUnidadeVolume(prodVO, qtdUn, codVol, prodVO.asString("CODVOL"));
		}

		return result;
	}

	public static void vinculaItensTarefaUMA(DynamicVO endUmaVO, BigDecimal nuSeparacao, JdbcWrapper jdbc,
			EntityFacade dwfEntityFacade) throws Exception {
		BigDecimal nuTarefa = BigDecimal.ZERO;
		BigDecimal codEmp = BigDecimal.ZERO;
		ResultSet rset = null;
		NativeSql queSep = null;

		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			queSep = new NativeSql(jdbc);
			queSep.appendSql("SELECT NUTAREFA, CODEMPOC FROM TGWSEP WHERE NUSEPARACAO = :NUSEPARACAO");
			queSep.setNamedParameter("NUSEPARACAO", nuSeparacao);

			rset = queSep.executeQuery();

			// A separation is required to find its task and the company whose checkout address is
			// checked.
			if (!rset.next()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05069",
						new Exception("Erro interno: não foi possível encontrar a separação " + nuSeparacao));
			}
			nuTarefa = rset.getBigDecimal("NUTAREFA");
			codEmp = rset.getBigDecimal("CODEMPOC");
		} finally {
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(queSep);
		}

		int endCheckoutIndefinido = WmsHelper.getEnderecoCheckoutIndefinido(codEmp, dwfEntityFacade).intValue();

		// Zero means the company has no undefined checkout address, so there is nothing to relink.
		if (endCheckoutIndefinido == 0) {
			return;
		}

		// Open items only: cancelled and finished items keep their destination.
		FinderWrapper finderTarefasVincularUMA = new FinderWrapper("ItemTarefa",
				"this.NUTAREFA = ? AND this.CODENDDESTINO = ? AND this.SITUACAO NOT IN ('C','F')");
		finderTarefasVincularUMA.setFinderArguments(new Object[] { nuTarefa, BigDecimal.valueOf(endCheckoutIndefinido) });
		Collection<?> tarefasVincularUMA = dwfEntityFacade.findByDynamicFinder(finderTarefasVincularUMA);

		// With no open items, only conference items of the task tied to nuSeparacao as a child
		// separation are relinked. Their pending entries are not adjusted.
		if (tarefasVincularUMA.isEmpty()) {
			// Não existem itens para vincular pode ser uma picagem de item único.
			// Verifica se é uma tarefa mãe e se existem itens de conferência para vincular
			StringBuffer whereTarefasFilhas = new StringBuffer();
			whereTarefasFilhas.append(" this.NUTAREFA = ? AND this.CODENDDESTINO = ? AND this.SITUACAO = 'C' ");
			whereTarefasFilhas.append(" AND EXISTS (SELECT 1 FROM TGWSVAR SVAR, TGWSEP SEP ");
			whereTarefasFilhas.append("              WHERE SEP.NUSEPARACAO = ? AND SVAR.NUSEPFILHA = SEP.NUSEPARACAO  ");
			whereTarefasFilhas.append("              AND SEP.NUTAREFA = this.NUTAREFA) ");

			FinderWrapper finderTarefasFilhasVincularUMA = new FinderWrapper("ItemTarefa", whereTarefasFilhas.toString());

			finderTarefasFilhasVincularUMA
					.setFinderArguments(new Object[] { nuTarefa, BigDecimal.valueOf(endCheckoutIndefinido), nuSeparacao });
			Collection<?> tarefasFilhasVincularUMA = dwfEntityFacade.findByDynamicFinder(finderTarefasFilhasVincularUMA);

			Iterator<?> ite = tarefasFilhasVincularUMA.iterator();

			while (ite.hasNext()) {
				PersistentLocalEntity ittFilhaEntity = (PersistentLocalEntity) ite.next();
				DynamicVO ittFilhaVO = (DynamicVO) ittFilhaEntity.getValueObject();
				ittFilhaVO.setProperty("CODENDDESTINO", endUmaVO.asBigDecimal("CODEND"));
				ittFilhaEntity.setValueObject((EntityVO) ittFilhaVO);
			}

			return;
		}

		WmsHelper helper = new WmsHelper(AuthenticationInfo.getCurrent().getUserID());

		FinderWrapper finderTGWTEC = new FinderWrapper("TarefaExecucaoColetor", "this.NUTAREFA = ? and this.SEQUENCIATAREFA = ?");

		Iterator<?> ite = tarefasVincularUMA.iterator();

		while (ite.hasNext()) {
			PersistentLocalEntity ittEntity = (PersistentLocalEntity) ite.next();
			DynamicVO ittVO = (DynamicVO) ittEntity.getValueObject();

			// The pending entry must come off the old destination before CODENDDESTINO changes and
			// go back on afterwards. In the other order, the quantity would be counted twice at
			// the new address and never removed from the old one. A missing QTDDEST counts as
			// zero.
			helper.atualizaEntradasPendentes(EstoqueEnderecoPK.montaPorEndDestino(ittVO),
					ittVO.asBigDecimalOrZero("QTDDEST").negate(), null);

			ittVO.setProperty("CODENDDESTINO", endUmaVO.asBigDecimal("CODEND"));
			ittEntity.setValueObject((EntityVO) ittVO);

			helper.atualizaEntradasPendentes(EstoqueEnderecoPK.montaPorEndDestino(ittVO),
					ittVO.asBigDecimalOrZero("QTDDEST"), null);

			// Atualiza TarefaExecucaoColetor
			finderTGWTEC.setFinderArguments(new Object[] { ittVO.asBigDecimal("NUTAREFA"), ittVO.asBigDecimal("SEQUENCIA") });
			Collection<?> tarefasExecucaoColetor = dwfEntityFacade.findByDynamicFinder(finderTGWTEC);
			Iterator<?> ite2 = tarefasExecucaoColetor.iterator();
			while (ite2.hasNext()) {
				PersistentLocalEntity tecEntity = (PersistentLocalEntity) ite2.next();
				DynamicVO tecVO = (DynamicVO) tecEntity.getValueObject();
				tecVO.setProperty("ENDDESTINO", endUmaVO.asString("ENDERECO"));
				tecVO.setProperty("DESCRENDDESTINO", endUmaVO.asString("DESCREND"));
				tecEntity.setValueObject((EntityVO) tecVO);
			}
		}
	}

	/**
	 * Returns true when no other item of the grouped mother task, linked to child separation
	 * items, is still in situation E or A. The caller's jdbc is used and stays open.
	 */
	public static boolean ehUltimoItemTarefaAgrupada(BigDecimal nuTarefa, BigDecimal senqencia, JdbcWrapper jdbc)
			throws Exception {
		NativeSql queBuscaTarefasAbertas = null;
		ResultSet rs = null;
		try {
			queBuscaTarefasAbertas = new NativeSql(jdbc);
			queBuscaTarefasAbertas.setReuseStatements(true);

			queBuscaTarefasAbertas.appendSql("SELECT ITTM.* ");
			queBuscaTarefasAbertas.appendSql(" FROM TGWITT ITTM ");
			queBuscaTarefasAbertas.appendSql(" INNER JOIN TGWSEP SEPM ON (ITTM.NUTAREFA = SEPM.NUTAREFA) ");
			queBuscaTarefasAbertas.appendSql(
					" INNER JOIN TGWSVAR SVAR ON (SVAR.NUSEPMAE = SEPM.NUSEPARACAO AND ITTM.SEQUENCIA = SVAR.SEQITTMAE) ");
			queBuscaTarefasAbertas.appendSql(" INNER JOIN TGWSEP SEP ON (SEP.NUSEPARACAO = SVAR.NUSEPFILHA) ");
			queBuscaTarefasAbertas
					.appendSql(" INNER JOIN TGWITT ITT ON (ITT.NUTAREFA = SEP.NUTAREFA AND ITT.SEQUENCIA = SVAR.SEQITTFILHA) ");
			queBuscaTarefasAbertas.appendSql("WHERE ITTM.NUTAREFA = :NUTAREFA ");
			queBuscaTarefasAbertas.appendSql(" AND ITTM.SITUACAO IN ('E','A') ");
			queBuscaTarefasAbertas.appendSql(" AND ITTM.SEQUENCIA <> :SEQUENCIA ");
			queBuscaTarefasAbertas.setNamedParameter("NUTAREFA", nuTarefa);
			queBuscaTarefasAbertas.setNamedParameter("SEQUENCIA", senqencia);

			rs = queBuscaTarefasAbertas.executeQuery();

			if (!rs.next()) {
				return true;
			}

			return false;
		} finally {
			NativeSql.releaseResources(queBuscaTarefasAbertas);
			JdbcUtils.closeResultSet(rs);
		}
	}

	/**
	 * Classe simples para encapsular a quantidade a criar de uma determinada TGWITT e o pedido em questão
	 *
	 */
	public static class ItemNotaWms {
		BigDecimal seqNota;
		/**
		 * This is decremented while quantities are distributed. The entry is removed from its list
		 * once nothing is left.
		 */
		int qtdDisponivel;
		BigDecimal nunota;
	}

	@SuppressWarnings("resource")
	/**
	 * Desfaz o vínculo com todas as tarefas associadas a um U.M.A., escolhendo um End. de Checkout indefinido.
	 * @param codUsu
	 * @param endUmaVO
	 * @param nuSeparacao
	 * @param jdbc
	 * @param dwfEntityFacade
	 * @throws Exception
	 */
	public static void desfazVinculoItemTarefaUMA(BigDecimal codUsu, DynamicVO endUmaVO, BigDecimal nuSeparacao, JdbcWrapper jdbc, EntityFacade dwfEntityFacade) throws Exception {
		BigDecimal nuTarefa = null;
		BigDecimal codEmp = null;
		ResultSet rset = null;
		NativeSql queValidaRemocaoUMA = null;
		NativeSql quePermiteUsuarioRemoverUMA = null;
		
		try {
			// The jdbc argument is replaced by the facade's wrapper, so all queries here run on
			// that wrapper.
			jdbc = dwfEntityFacade.getJdbcWrapper();
			quePermiteUsuarioRemoverUMA = new NativeSql(jdbc);
			quePermiteUsuarioRemoverUMA.appendSql(" SELECT 1 ");
			quePermiteUsuarioRemoverUMA.appendSql("   FROM TGWEAX EAX ");
			quePermiteUsuarioRemoverUMA.appendSql("  WHERE EAX.NUSEPARACAO = :NUSEPARACAO ");
			quePermiteUsuarioRemoverUMA.appendSql("    AND EAX.CODENDCHECKOUT = :CODEND ");
			quePermiteUsuarioRemoverUMA.appendSql("    AND EAX.CODUSU = :CODUSU ");
			quePermiteUsuarioRemoverUMA.setNamedParameter("NUSEPARACAO", nuSeparacao);
			quePermiteUsuarioRemoverUMA.setNamedParameter("CODEND", endUmaVO.asBigDecimal("CODEND"));
			quePermiteUsuarioRemoverUMA.setNamedParameter("CODUSU", codUsu);
			rset = quePermiteUsuarioRemoverUMA.executeQuery();
			
			// With no row, the current user is not the one who linked this U.M.A. to the
			// separation. The error names the user who linked it.
			if (!rset.next()) {
				NativeSql queBuscaUsuarioGravouUMA = null;
				ResultSet rsetQueBuscaUsuarioGravouUMA = null;
				
				try {
					queBuscaUsuarioGravouUMA = new NativeSql(jdbc);
					queBuscaUsuarioGravouUMA.appendSql(" SELECT EAX.CODUSU, USU.NOMEUSU ");
					queBuscaUsuarioGravouUMA.appendSql("  FROM TGWEAX EAX ");
					queBuscaUsuarioGravouUMA.appendSql("  INNER JOIN TSIUSU USU ON (USU.CODUSU = EAX.CODUSU) ");
					queBuscaUsuarioGravouUMA.appendSql("  WHERE EAX.NUSEPARACAO = :NUSEPARACAO ");
					queBuscaUsuarioGravouUMA.appendSql("  AND EAX.CODENDCHECKOUT = :CODEND ");
					queBuscaUsuarioGravouUMA.setNamedParameter("NUSEPARACAO", nuSeparacao);
					queBuscaUsuarioGravouUMA.setNamedParameter("CODEND", endUmaVO.asBigDecimal("CODEND"));
					rsetQueBuscaUsuarioGravouUMA = queBuscaUsuarioGravouUMA.executeQuery();
					String usuarioVinculadaUMA = null;
					
					if (rsetQueBuscaUsuarioGravouUMA.next()) {
						usuarioVinculadaUMA = rsetQueBuscaUsuarioGravouUMA.getBigDecimal("CODUSU") + " - " + rsetQueBuscaUsuarioGravouUMA.getString("NOMEUSU");
					}
					
					DynamicVO usuVOLogado = ((DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", codUsu));
					StringBuffer msgErro = new StringBuffer("O U.M.A. ").append(endUmaVO.asString("ENDERECO")).append(" não pode ser removido pelo usuário: ").append(codUsu).append(" - ").append(usuVOLogado.asString("NOMEUSU")).append(",").append(" somente pelo usuário que o adicionou na separação: ").append(usuarioVinculadaUMA);
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05070", new Exception(msgErro.toString()));
				} finally {
					NativeSql.releaseResources(queBuscaUsuarioGravouUMA);
					JdbcUtils.closeResultSet(rsetQueBuscaUsuarioGravouUMA);
				}
			}
			
			// The first result set is closed before the variable is reused. The finally block only
			// closes the second one.
			JdbcUtils.closeResultSet(rset);
			queValidaRemocaoUMA = new NativeSql(jdbc);
			queValidaRemocaoUMA.loadSql(WmsHelper.class, "queValidaRemocaoUMA.sql");
			queValidaRemocaoUMA.setNamedParameter("NUSEPARACAO", nuSeparacao);
			queValidaRemocaoUMA.setNamedParameter("CODUMA", endUmaVO.asBigDecimal("CODEND"));
			rset = queValidaRemocaoUMA.executeQuery();
			
			// With no row, the U.M.A. is used only by finished tasks. Only the first row's task
			// and company are used.
			if (!rset.next()) {
				String msgErro = "O U.M.A. " + endUmaVO.asString("ENDERECO") + " não pode ser removido pois é utilizado em tarefas já finalizadas.";
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05071", new Exception(msgErro));
			}
			
			nuTarefa = rset.getBigDecimal("NUTAREFA");
			codEmp = rset.getBigDecimal("CODEMPOC");
		} finally {
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(queValidaRemocaoUMA);
			NativeSql.releaseResources(quePermiteUsuarioRemoverUMA);
		}
		
		// Busca os itens da tarefa destinados ao U.M.A.
		StringBuffer whereUMA = new StringBuffer();
		// The placeholders are bound in this order: task, U.M.A. address, separation. Items are
		// taken when they are neither 'C' nor 'F', or when they are 'C' and a separation with the
		// given number is linked to the same task as a child separation.
		whereUMA.append(" this.NUTAREFA = ? AND this.CODENDDESTINO = ? ");
		whereUMA.append(" \t\t AND (this.SITUACAO NOT IN ('C','F') ");
		whereUMA.append(" \t\t     OR this.SITUACAO = 'C' ");
		whereUMA.append(" \t\t     AND EXISTS (SELECT 1 FROM TGWSVAR SVAR, TGWSEP SEP ");
		whereUMA.append(" \t\t                  WHERE SEP.NUSEPARACAO = ? AND SVAR.NUSEPFILHA = SEP.NUSEPARACAO ");
		whereUMA.append(" \t\t                    AND SEP.NUTAREFA = this.NUTAREFA) ) ");
		
		FinderWrapper finderItensTarefa = new FinderWrapper("ItemTarefa", whereUMA.toString());
		finderItensTarefa.setFinderArguments(new Object[]{nuTarefa, endUmaVO.asBigDecimal("CODEND"), nuSeparacao});
		Collection<?> itensTarefaUMA = dwfEntityFacade.findByDynamicFinder(finderItensTarefa);
		// With nothing to re-point, the checkout address is never looked up.
		if (itensTarefaUMA.isEmpty())
			return;
		
		WmsHelper helper = new WmsHelper(AuthenticationInfo.getCurrent().getUserID());
		// percorre os itens da tarefa para disponibilizar o endereço
		BigDecimal codEndCheckoutIndefinido = null;
		DynamicVO endIndefVO = null;
		// The finder is built once. Its arguments are reset for each task item.
		FinderWrapper finderTGWTEC = new FinderWrapper("TarefaExecucaoColetor", "this.NUTAREFA = ? and this.SEQUENCIATAREFA = ?");
		Iterator ite = itensTarefaUMA.iterator();
		while (ite.hasNext()) {
			PersistentLocalEntity ittEntity = (PersistentLocalEntity) ite.next();
			DynamicVO ittVO = (DynamicVO) ittEntity.getValueObject();
			// Pending entries are keyed by the item's current CODENDDESTINO, so this runs before
			// the destination is changed and subtracts QTDDEST at the old U.M.A. address. Items
			// with SITUACAO 'C' skip both adjustments but are still moved to the undefined
			// checkout address.
			if (!"C".equals(ittVO.asString("SITUACAO"))) {
				helper.atualizaEntradasPendentes(EstoqueEnderecoPK.montaPorEndDestino(ittVO), ittVO.asBigDecimalOrZero("QTDDEST").negate(), null);
			}
			
			// buscar o endereço do checkout indefinido
			if(codEndCheckoutIndefinido == null){
				codEndCheckoutIndefinido = getEnderecoCheckoutIndefinido(codEmp, dwfEntityFacade);
				endIndefVO = ((DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EnderecoArmazenagem", new Object[]{codEndCheckoutIndefinido}));
			}
			
			// troca o end destino do item da tarefa para endereço de checkout indefinido
			ittVO.setProperty("CODENDDESTINO", codEndCheckoutIndefinido);
			ittEntity.setValueObject((EntityVO) ittVO);
			
			// soma novamente o estoque no endereço indefinido
			if (!"C".equals(ittVO.asString("SITUACAO"))) {
				helper.atualizaEntradasPendentes(EstoqueEnderecoPK.montaPorEndDestino(ittVO), ittVO.asBigDecimalOrZero("QTDDEST"), null);	
			}
			
			// atualiza o endereço de destino da execução no coletor para o end. de checkout indefinido
			finderTGWTEC.setFinderArguments(new Object[]{ittVO.asBigDecimal("NUTAREFA"), ittVO.asBigDecimal("SEQUENCIA")});
			Collection<?> tarefasExecucaoColetor = dwfEntityFacade.findByDynamicFinder(finderTGWTEC);
			Iterator<?> ite2 = tarefasExecucaoColetor.iterator();
			while (ite2.hasNext()) {
				PersistentLocalEntity tecEntity = (PersistentLocalEntity) ite2.next();
				DynamicVO tecVO = (DynamicVO) tecEntity.getValueObject();
				// Collector executions store the undefined address text and description, not its
				// code.
				tecVO.setProperty("ENDDESTINO", endIndefVO.asString("ENDERECO"));
				tecVO.setProperty("DESCRENDDESTINO", endIndefVO.asString("DESCREND"));
				tecEntity.setValueObject((EntityVO) tecVO);

			}
		}
	}

	/**
	 * Verifica se um produto dentro de uma nota está dentro do limite de expedição exigida para o produto.
	 * @param dtVal
	 * @param produtoVO
	 */
	public static boolean dentroLimiteExpedicao(Timestamp dtVal, DynamicVO produtoVO) throws Exception {
		// A missing validity date never blocks shipping.
		if (dtVal == null) return true;
			
		long today = TimeUtils.getToday();

		// A validity date of today or earlier is always outside the limit.
		if (dtVal.getTime() <= today)
			return false;
		
		// When DIASEXPEDICAO is zero, only the check above applies. Example: validity on the 20th
		// with 10 shipping days gives a limit on the 10th, so from the 11th this returns false.
		if (produtoVO.asInt("DIASEXPEDICAO") != 0) {
			// a data limite é a validade menos os dias de expedição do produto
			Timestamp diaLimiteDtVal = new Timestamp(TimeUtils.add(dtVal.getTime(), -produtoVO.asInt("DIASEXPEDICAO"), 5));
			if (today > diaLimiteDtVal.getTime()) {
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Verifica se uma nota possui itens a serem enviados ao WMS.
	 * @param nuNota
	 * @param jdbc
	 * @return boolean
	 * @throws Exception
	 */
	public static boolean existemItensEnviarWMS(BigDecimal nuNota, JdbcWrapper jdbc) throws Exception {
		NativeSql queItensEnviarWMS = new NativeSql(jdbc);
		queItensEnviarWMS.loadSql(WmsHelper.class, "queItensEnviarWMS.sql");
		queItensEnviarWMS.setNamedParameter("NUNOTA", nuNota);
		ResultSet rset = queItensEnviarWMS.executeQuery();

		boolean temItensAEnviar = false;
		// Any row returned means the note has at least one item to send.
		if (rset.next()) {
			temItensAEnviar = true;
		}
		
		rset.close();
		return temItensAEnviar;
	}

	/**
	 * @param nuTarefa
	 * @param dwfEntityFacade
	 * @return A Próxima SEQUENCIA do item da tarefa.
	 * @throws Exception
	 */
	public static BigDecimal geraProximoSequenciaTgwitt(BigDecimal nuTarefa, EntityFacade dwfEntityFacade) throws Exception {

		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			// The sequence is the current maximum plus one, so a maximum of 7 gives 8. This runs
			// on its own session, which is closed in the finally block.
			PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch("SELECT MAX(SEQUENCIA) FROM TGWITT WHERE NUTAREFA = ?");
			pstm.setBigDecimal(1, nuTarefa);
			ResultSet rset = pstm.executeQuery();

			if (rset.next()) {
				BigDecimal seq = rset.getBigDecimal(1);
				if (seq != null) {
					seq = seq.add(BigDecimal.valueOf(1));
					return seq;
				}
			}
		} finally {
			if(jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
		}
		// With no items, MAX returns null and the first sequence is 1.
		return BigDecimal.valueOf(1);
	}

	/**
	 * Gera os vínculos entre a separação e as notas, distribuindo proporcionalmente as TGWITE entre as tarefas que foram fracionadas e ficaram pendentes
	 * @param dwfEntityFacade
	 * @param separacaoOriginalVO
	 * @param separacoesTarefasGeradas
	 */
	public static void gerarItensSeparacoesNovas(EntityFacade dwfEntityFacade, DynamicVO separacaoOriginalVO, Map<BigDecimal, BigDecimal> separacoesTarefasGeradas) throws Exception, SQLException {
		// An empty map leaves the original separation and its links unchanged.
		if (!separacoesTarefasGeradas.isEmpty()) {
			final boolean exigeNroPalete = MGECoreParameter.getParameterAsBoolean("wms.exige.nro.palete.destino");

			JdbcWrapper jdbc = null;
			jdbc = dwfEntityFacade.getJdbcWrapper();
			try {

				// monta um resumo das notas e quanto existe "utilizado" de cada uma em cada item de checkin
				Map<String, ArrayList<ItemNotaWms>> itensNotaWmsAntigoMap = getResumoTGWITE(separacaoOriginalVO.asBigDecimal("NUSEPARACAO"), jdbc);

				// removemos todos os vínculos entre nota e separação desse cara
				dwfEntityFacade.removeByCriteria(new FinderWrapper("ItemNotaWMS", "this.NUSEPARACAO = ?", separacaoOriginalVO.asBigDecimal("NUSEPARACAO")));
				dwfEntityFacade.removeByCriteria(new FinderWrapper("NotaSeparacao", "this.NUSEPARACAO = ?", separacaoOriginalVO.asBigDecimal("NUSEPARACAO")));

				// verifica se a tarefa original ainda possui itens
				NativeSql buscaQtdItensTarefaOriginalSql = new NativeSql(jdbc);
				buscaQtdItensTarefaOriginalSql.appendSql(" SELECT ");
				buscaQtdItensTarefaOriginalSql.appendSql("   COUNT(1) AS QTDITENS");
				buscaQtdItensTarefaOriginalSql.appendSql(" FROM ");
				buscaQtdItensTarefaOriginalSql.appendSql("   TGWITT ITT ");
				buscaQtdItensTarefaOriginalSql.appendSql(" WHERE ");
				buscaQtdItensTarefaOriginalSql.appendSql("   ITT.NUTAREFA = :NUTAREFA ");

				buscaQtdItensTarefaOriginalSql.setNamedParameter("NUTAREFA", separacaoOriginalVO.asBigDecimal("NUTAREFA"));
				ResultSet rsItens = buscaQtdItensTarefaOriginalSql.executeQuery();
				// COUNT always returns exactly one row, so next() is not checked.
				rsItens.next();
				
				int itensRemanecentes = rsItens.getInt("QTDITENS");
				NativeSql.releaseResources(buscaQtdItensTarefaOriginalSql);

				// This adds the original separation to the caller's map, so it is also processed
				// in the loop below and the caller sees the extra entry.
				if (itensRemanecentes > 0) {
					// a separação original ficou com itens e também recebe os novos vínculos
					separacoesTarefasGeradas.put(separacaoOriginalVO.asBigDecimal("NUSEPARACAO"), separacaoOriginalVO.asBigDecimal("NUTAREFA"));
				} else {
					// esta tarefa não será mais necessária, apagaremos a separação, a tarefa e seus executantes
					dwfEntityFacade.removeByCriteria(new FinderWrapper("Separacao", "this.NUTAREFA = ?", separacaoOriginalVO.asBigDecimal("NUTAREFA")));
					dwfEntityFacade.removeByCriteria(new FinderWrapper("Tarefa", "this.NUTAREFA = ?", separacaoOriginalVO.asBigDecimal("NUTAREFA")));
					dwfEntityFacade.removeByCriteria(new FinderWrapper("ExecutanteTarefa", "this.NUTAREFA = ?", separacaoOriginalVO.asBigDecimal("NUTAREFA")));
				}
			
				NativeSql itensTarefaSQL = new NativeSql(jdbc);
				// Both queries are reused for every separation in the map, with only the parameter
				// changed.
				itensTarefaSQL.setReuseStatements(true);
				itensTarefaSQL.appendSql(" SELECT ");
				itensTarefaSQL.appendSql("   SUM(ITT.QTDVOLPAD) AS QTDVOLPAD ");
				itensTarefaSQL.appendSql("   ,ITT.CODPROD ");
				itensTarefaSQL.appendSql(" \t ,ITT.CONTROLE ");
				itensTarefaSQL.appendSql(" FROM ");
				itensTarefaSQL.appendSql("   TGWITT ITT ");
				itensTarefaSQL.appendSql(" WHERE ");
				itensTarefaSQL.appendSql("   ITT.NUTAREFA = :NUTAREFA ");
				itensTarefaSQL.appendSql(" GROUP BY ITT.CODPROD, ITT.CONTROLE ");

				NativeSql buscaSepNotas = new NativeSql(jdbc);
				buscaSepNotas.setReuseStatements(true);
				buscaSepNotas.appendSql(" SELECT ");
				buscaSepNotas.appendSql("  DISTINCT(ITE.NUNOTA) ");
				buscaSepNotas.appendSql(" FROM");
				buscaSepNotas.appendSql(" \tTGWITE ITE");
				buscaSepNotas.appendSql(" WHERE ");
				buscaSepNotas.appendSql(" \tITE.NUSEPARACAO = :NUSEPARACAO");

				// varre todas as separações geradas por aqui
				Iterator<Map.Entry<BigDecimal, BigDecimal>> ite = separacoesTarefasGeradas.entrySet().iterator();
				while (ite.hasNext()) {
					Map.Entry<BigDecimal, BigDecimal> entrySep = ite.next();
					BigDecimal nuSeparacao = entrySep.getKey();
					BigDecimal nuTarefa = entrySep.getValue();
					itensTarefaSQL.setNamedParameter("NUTAREFA", nuTarefa);

					// agrupa as qtdVolPad por cod prod e controle para todos os itens da tgwitt desta tarefa
					// fracionada
					ResultSet rsItensTarefa = itensTarefaSQL.executeQuery();
					// This restarts at 0 for each separation. It only advances (1, 2, 3...) per
					// grouped product/control row when the pallet number parameter is on;
					// otherwise every item is created with 0.
					int seqTGWITE = 0;
					while (rsItensTarefa.next()) {
						int qtdVolPad = rsItensTarefa.getInt("QTDVOLPAD");
						
						if(exigeNroPalete){
							seqTGWITE++;
						}

						BigDecimal codProd = rsItensTarefa.getBigDecimal("CODPROD");
						String controle = rsItensTarefa.getString("CONTROLE");

						// Lists are shared by every separation in the map, so consumption carries
						// over from one separation to the next. Notes are used in list order.
						// Example: 10 volumes needed with notes of 6 and 7 available creates 6 for
						// the first note, which is removed, and 4 for the second, which keeps 3.
						ArrayList<ItemNotaWms> itensNotaWmsOriginal = itensNotaWmsAntigoMap.get(montaChaveProduto(codProd, controle));
						if (itensNotaWmsOriginal == null || itensNotaWmsOriginal.isEmpty()) {
							// No remaining note quantity for a product and control of a task is
							// treated as an internal error.
							throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E05072", new IllegalStateException("erro interno: Não há mais itens das TGWITE da separação original "+separacaoOriginalVO.asInt("NUSEPARACAO")+" para o produto "+codProd));
						}

						// sabemos que temos o produto, precisamos controlar o consumo
						// das quantidades a criar em notas anteriores
						for (Iterator<ItemNotaWms> ite2 = itensNotaWmsOriginal.iterator(); ite2.hasNext() && qtdVolPad > 0;) {
							ItemNotaWms itemNotaWms = ite2.next();

							if (itemNotaWms.qtdDisponivel >= qtdVolPad) {
								// temos qtd para nota..
								itemNotaWms.qtdDisponivel -= qtdVolPad;

								// cria o item com a qtd para esta nota
								criarNovoItemNotaWms(nuSeparacao, qtdVolPad, itemNotaWms.seqNota, seqTGWITE, itemNotaWms.nunota, dwfEntityFacade);

								// não temos mais itens
								qtdVolPad = 0;

								// a quantidade disponível acabou para esta nota do produto? retira da lista ...
								if (itemNotaWms.qtdDisponivel <= 0) {
									// An exactly consumed note is removed so later rows and
									// separations skip it.
									ite2.remove();
								}
							} else  {
								// a quantidade da nota é insuficiente: consome toda ela e segue para a próxima nota
								criarNovoItemNotaWms(nuSeparacao, itemNotaWms.qtdDisponivel, itemNotaWms.seqNota, seqTGWITE, itemNotaWms.nunota, dwfEntityFacade);

								// The whole remainder of this note is used, and the shortfall
								// moves on to the next note in the list.
								qtdVolPad -= itemNotaWms.qtdDisponivel;
								ite2.remove();
							}
						}
					}

					rsItensTarefa.close();

					// cria os vínculos entre a separação e as notas com base nas TGWITE desta separação
					buscaSepNotas.setNamedParameter("NUSEPARACAO", nuSeparacao);
					ResultSet rsSepNotas = buscaSepNotas.executeQuery();
					
					while (rsSepNotas.next()) {
						criarSeparacaoXNotaVo(dwfEntityFacade, nuSeparacao, rsSepNotas.getBigDecimal("NUNOTA"));
					}

					rsSepNotas.close();
				}

			} finally {
				jdbc.closeSession();
			}
		}
	}

    public static class HistoricoCodBarras implements IHistoricoCodBarras {
        public String codVol;
        public String codBarras;
        public String controle;
        public BigDecimal quantidade;
        public String divideMultiplica;
    }

    /**
     * Holds the moved amount (the *Split fields) and the remainder left on the original item (the
     * other fields).
     */
    public static class ItemSplit {
        private int qtdSplitUnPad;
        private int qtdOrigSplit;
        private int qtdDestSplit;
        private int qtdUnPad;
        private int qtdOrig;
        private int qtdDest;
    }

    /**
     * Working copy of a task item. Quantities and weight change here during a split, while entity
     * and itemVO keep the stored row.
     */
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

    /**
     * Splits the items of each returned area's task into new tasks and separations, so each new
     * separation stays within the area's weight and m3 limits. Original items are moved whole or
     * in part, and each is deleted once its whole quantity has been moved.
     */
    public static void gerarSplitSeparacoes(BigDecimal codEmp, BigDecimal codOrdemCarga, BigDecimal codAreaSep, JdbcWrapper jdbc, EntityFacade dwfEntityFacade) throws Exception {

        int percMaxOcupacaoAreaSep = MGECoreParameter.getParameterAsInt("wms.perc.max.ocupacao.area.sep");

        NativeSql queBuscaSeqConexao = new NativeSql(jdbc);
        // Statement reuse matters because this query runs once per item processed.
        queBuscaSeqConexao.setReuseStatements(true);
        queBuscaSeqConexao.appendSql(" SELECT ");
        queBuscaSeqConexao.appendSql(" \t TDP.SEQUENCIADEP ");
        queBuscaSeqConexao.appendSql(" FROM TGWTDP TDP ");
        queBuscaSeqConexao.appendSql(" WHERE ");
        queBuscaSeqConexao.appendSql("   TDP.NUTAREFA = TDP.NUTAREFADEP ");
        queBuscaSeqConexao.appendSql("   AND TDP.NUTAREFA = :NUTAREFA ");
        queBuscaSeqConexao.appendSql("   AND TDP.SEQUENCIA = :SEQUENCIA ");

        NativeSql queBuscaAreasSep = new NativeSql(jdbc);
        queBuscaAreasSep.setReuseStatements(true);
        queBuscaAreasSep.loadSql(WmsHelper.class, "queBuscaAreasSep.sql");
        queBuscaAreasSep.setNamedParameter("CODEMP", codEmp);
        queBuscaAreasSep.setNamedParameter("ORDEMCARGA", codOrdemCarga);
        queBuscaAreasSep.setNamedParameter("CODAREASEP", codAreaSep);
        ResultSet rs = queBuscaAreasSep.executeQuery();


        DynamicVO separacaoOriginalVO = null;

        // Guarda a relação entre as novas separações e tarefas geradas a partir do split da seguinte forma
        // Key-> NUSEPARACAO, Value-> NUTAREFA
        Map<BigDecimal, BigDecimal> separacoesTarefasGeradas = new HashMap<>();

        while (rs.next()) {
            // The area is taken from each row, so the codAreaSep argument only filters the query.
            codAreaSep = rs.getBigDecimal("CODAREASEP");

            double pesoMaxAreaSep = rs.getDouble("PESOMAX");
            double m3MaxAreaSep = rs.getDouble("M3MAX");

            // Se não houver nem peso nem m3 para a área de separação passada, não é possível fazer o split.
            if ((pesoMaxAreaSep == 0) && (m3MaxAreaSep == 0)) {
                continue;
            }

            double totalPesoAcumulado = 0;
            double totalm3Acumulado = 0;

            DynamicVO novaTarefaVO = null;
            DynamicVO novaSeparacaoVO = null;

            BigDecimal nuTarefaOrig = rs.getBigDecimal("NUTAREFA");

            List<ItemTarefa> listItemTarefaAreaSep = getItensTarefaAreaSep(codAreaSep, nuTarefaOrig, jdbc);

            ItemTarefa itemTarefaAtual = null;
            PersistentLocalEntity separacaoEntityAntiga = null;
            PersistentLocalEntity tarefaEntityAntiga = null;
            PersistentLocalEntity itemTarefaConexao = null;
            boolean primeiroItemTarefa = false;

            if (!listItemTarefaAreaSep.isEmpty()) {

                FinderWrapper findSep = new FinderWrapper("Separacao", "this.NUTAREFA = ?", new Object[]{nuTarefaOrig});
                // Assumes every task in the result has a Separacao. An empty result makes next()
                // throw NoSuchElementException.
                separacaoEntityAntiga = (PersistentLocalEntity) dwfEntityFacade.findByDynamicFinder(findSep).iterator().next();
                separacaoOriginalVO = (DynamicVO) separacaoEntityAntiga.getValueObject();
                tarefaEntityAntiga = dwfEntityFacade.findEntityByPrimaryKey("Tarefa", nuTarefaOrig);
                DynamicVO tarefaAntigaVO = (DynamicVO) tarefaEntityAntiga.getValueObject();

                // An item leaves the list only when it is fully moved. After a partial split, the
                // same head item is processed again with its reduced quantities, against a new
                // separation.
                do {
                    boolean removerItemOriginal = false;

                    if (itemTarefaAtual == null) {
                        itemTarefaAtual = listItemTarefaAreaSep.get(0);
                    }

                    itemTarefaConexao = null;

                    // A new task, separation and executant are created lazily, on the first item
                    // after start or after a limit hit.
                    if (novaSeparacaoVO == null) {
                        // === 1. Cria a tarefa de destino ===
                        novaTarefaVO = criarTarefaVo(tarefaAntigaVO, dwfEntityFacade);

                        // === 2. Cria a separação vinculada ===
                        novaSeparacaoVO = criarNovaSeparacaoVo(separacaoOriginalVO, novaTarefaVO.asBigDecimal("NUTAREFA"), dwfEntityFacade);
                        // === 2. Gera a Tarefa Executante
                        criarExecutanteTarefaVo(novaTarefaVO.asBigDecimal("NUTAREFA"), nuTarefaOrig, novaSeparacaoVO.asBigDecimal("NUSEPARACAO"), dwfEntityFacade);

                        // irá sinalizar que esse é o primeiro ITTAR da separação nova.
                        primeiroItemTarefa = true;

                        separacoesTarefasGeradas.put(novaSeparacaoVO.asBigDecimal("NUSEPARACAO"), novaTarefaVO.asBigDecimal("NUTAREFA"));
                    }

                    // Zero means the item has no connection in the same task, so no connection
                    // item is copied.
                    BigDecimal sequenciaDep = BigDecimal.ZERO;

                    queBuscaSeqConexao.setNamedParameter("NUTAREFA", tarefaAntigaVO.asBigDecimal("NUTAREFA"));
                    queBuscaSeqConexao.setNamedParameter("SEQUENCIA", itemTarefaAtual.itemVO.asBigDecimal("SEQUENCIA"));
                    ResultSet rsCon = queBuscaSeqConexao.executeQuery();

                    if (rsCon.next()) {
                        sequenciaDep = rsCon.getBigDecimal("SEQUENCIADEP");
                    }

                    rsCon.close();

                    // === 4. VERIFICA SE LIMITE DE PESO OU M3 FOI ATINGIDO ===
                    if ((totalPesoAcumulado + itemTarefaAtual.pesoBruto) > pesoMaxAreaSep || ((m3MaxAreaSep > 0) && (totalm3Acumulado + itemTarefaAtual.m3) > m3MaxAreaSep)) {
                        // === 4 a. Não bateu no peso, então faz verificação do % da ocupação da área de separação
                        if (primeiroItemTarefa || ((pesoMaxAreaSep > 0) && ((totalPesoAcumulado / pesoMaxAreaSep) * 100) < percMaxOcupacaoAreaSep) || ((m3MaxAreaSep > 0) && ((totalm3Acumulado / m3MaxAreaSep) * 100) < percMaxOcupacaoAreaSep)) {

                            DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", itemTarefaAtual.itemVO.asBigDecimal("CODPROD"));

                            String codVolOrig = itemTarefaAtual.itemVO.asString("CODVOLORIG");
                            String codVolDest = itemTarefaAtual.itemVO.asString("CODVOLDEST");
                            String controle = itemTarefaAtual.itemVO.asString("CONTROLE");
                            controle = getControle(controle);

                            String codVolUnPad = prodVO.asString("CODVOL");
                            double pesoUn = prodVO.asDouble("PESOBRUTO");
                            double m3Un = prodVO.asDouble("M3");

                            // intValue drops any fraction, so split quantities are whole standard
                            // units.
                            int qtdUnPad = itemTarefaAtual.qtdVolPad.intValue();
                            int qtdAjustadaUnPad = getQtdCompletaAreaSep(pesoMaxAreaSep, m3MaxAreaSep, m3Un, pesoUn, totalPesoAcumulado, totalm3Acumulado);

                            // Zero or less means no unit fits the remaining space. Nothing is
                            // copied, and the separation is still closed.
                            if (qtdAjustadaUnPad > 0) {
                                // Never moves more than the item still holds.
                                if (qtdAjustadaUnPad > qtdUnPad) {
                                    qtdAjustadaUnPad = qtdUnPad;
                                }

                                ItemSplit itemSplit = buildItemSplit(prodVO, qtdAjustadaUnPad, qtdUnPad, controle, codVolOrig, codVolDest, codVolUnPad);

                                // === Criação do ITENSTAREFA ===
                                DynamicVO novoItemVO = criarNovoItemTarefa(itemTarefaAtual.itemVO, itemSplit.qtdSplitUnPad, itemSplit.qtdOrigSplit, itemSplit.qtdDestSplit, novaTarefaVO.asBigDecimal("NUTAREFA"), dwfEntityFacade);
                                ajustarDependencias(dwfEntityFacade, itemTarefaAtual, novoItemVO);

                                if (sequenciaDep.intValue() != 0) {
                                    itemTarefaConexao = getItemTarefaConexao(tarefaAntigaVO.asBigDecimal("NUTAREFA"), sequenciaDep, dwfEntityFacade);
                                    if (itemTarefaConexao != null) {
                                        DynamicVO ittConexaoVOAnt = (DynamicVO) itemTarefaConexao.getValueObject();
                                        DynamicVO ittConexaoVONovo = criarNovoItemTarefa(ittConexaoVOAnt, itemSplit.qtdSplitUnPad, itemSplit.qtdOrigSplit, itemSplit.qtdDestSplit, novaTarefaVO.asBigDecimal("NUTAREFA"), dwfEntityFacade);
                                        vincularTarefaConexao(dwfEntityFacade, novoItemVO, ittConexaoVONovo);
                                    }
                                }

                                // Only the in-memory item is reduced here, and its weight and m3
                                // are recomputed from the product's unit values. The stored
                                // original row keeps its old quantities.
                                if (itemSplit.qtdUnPad > 0) {
                                    // posso atualizar o itemtarefaOriginal
                                    itemTarefaAtual.qtdVolPad = BigDecimal.valueOf(itemSplit.qtdUnPad);
                                    itemTarefaAtual.qtdOrig = BigDecimal.valueOf(itemSplit.qtdOrig);
                                    itemTarefaAtual.qtdDest = BigDecimal.valueOf(itemSplit.qtdDest);
                                    itemTarefaAtual.pesoBruto = itemSplit.qtdUnPad * pesoUn;
                                    itemTarefaAtual.m3 = itemSplit.qtdUnPad * m3Un;
                                } else {
                                    // o itemOriginal pode ser removido pois não tem mais
                                    removerItemOriginal = true;
                                }
                            }
                        }

                        // Once a limit is exceeded, the current separation is closed whether or
                        // not anything was split, so the next pass opens a new task and
                        // separation.
                        novaSeparacaoVO = null;
                        totalPesoAcumulado = 0;
                        totalm3Acumulado = 0;
                    } else {
                        totalPesoAcumulado += itemTarefaAtual.pesoBruto;
                        totalm3Acumulado += itemTarefaAtual.m3;

                        // === 5. Copia item da tarefa original ===
                        DynamicVO novoItemVO = criarNovoItemTarefa(itemTarefaAtual.itemVO, itemTarefaAtual.qtdVolPad.intValue(), itemTarefaAtual.qtdOrig.intValue(), itemTarefaAtual.qtdDest.intValue(), novaTarefaVO.asBigDecimal("NUTAREFA"), dwfEntityFacade);
                        ajustarDependencias(dwfEntityFacade, itemTarefaAtual, novoItemVO);

                        if (sequenciaDep.intValue() != 0) {
                            itemTarefaConexao = getItemTarefaConexao(tarefaAntigaVO.asBigDecimal("NUTAREFA"), sequenciaDep, dwfEntityFacade);

                            if (itemTarefaConexao != null) {
                                DynamicVO ittConexaoVO = (DynamicVO) itemTarefaConexao.getValueObject();
                                DynamicVO novaIttConexaoVO = criarNovoItemTarefa(ittConexaoVO, itemTarefaAtual.qtdVolPad.intValue(), itemTarefaAtual.qtdOrig.intValue(), itemTarefaAtual.qtdDest.intValue(), novaTarefaVO.asBigDecimal("NUTAREFA"), dwfEntityFacade);
                                vincularTarefaConexao(dwfEntityFacade, novoItemVO, novaIttConexaoVO);
                            }
                        }

                        removerItemOriginal = true;
                    }

                    // Only the first item after opening a separation may force a split regardless
                    // of occupancy.
                    primeiroItemTarefa = false;

                    // === 6. Remove item da tarefa original ===
                    if (removerItemOriginal) {
                        // Dependency rows are removed from both sides, where the item depends and
                        // where it is depended on, before the item itself is deleted.
                        dwfEntityFacade.removeByCriteria(new FinderWrapper("TarefaDependente", "(this.NUTAREFADEP = ? AND this.SEQUENCIADEP = ?) OR (this.NUTAREFA = ? AND this.SEQUENCIA = ?)",
                                new Object[]{itemTarefaAtual.itemVO.asBigDecimal("NUTAREFA"), itemTarefaAtual.itemVO.asBigDecimal("SEQUENCIA"), itemTarefaAtual.itemVO.asBigDecimal("NUTAREFA"), itemTarefaAtual.itemVO.asBigDecimal("SEQUENCIA")}));
                        itemTarefaAtual.entity.remove();

                        itemTarefaAtual = null;
                        // Clearing the current item makes the next pass take the new list head.
                        listItemTarefaAreaSep.remove(0);

                        // The connection item is deleted only together with its original item.
                        if (itemTarefaConexao != null) {
                            itemTarefaConexao.remove();
                        }
                    }

                } while (!listItemTarefaAreaSep.isEmpty());
            }
        }

        // Runs once after all areas, using the separation of the last area that had items. It
        // stays null if no area had any.
        gerarItensSeparacoesNovas(dwfEntityFacade, separacaoOriginalVO, separacoesTarefasGeradas);

        rs.close();
    }

    /**
     * Links the new item to its new connection item. The dependent quantity is taken from the
     * connection item's QTDORIG.
     */
    private static void vincularTarefaConexao(EntityFacade dwfFacade, DynamicVO novoItemVO, DynamicVO ittConexaoVONovo) throws Exception {
        DynamicVO depVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("TarefaDependente");
        depVO.setProperty("NUTAREFA", novoItemVO.asBigDecimal("NUTAREFA"));
        depVO.setProperty("SEQUENCIA", novoItemVO.asBigDecimal("SEQUENCIA"));
        depVO.setProperty("NUTAREFADEP", ittConexaoVONovo.asBigDecimal("NUTAREFA"));
        depVO.setProperty("SEQUENCIADEP", ittConexaoVONovo.asBigDecimal("SEQUENCIA"));
        depVO.setProperty("QTDDEP", ittConexaoVONovo.asBigDecimal("QTDORIG"));
        dwfFacade.createEntity("TarefaDependente", (EntityVO) depVO);
    }

    /**
     * Returns the first matching item, or null when none exists.
     */
    public static PersistentLocalEntity getItemTarefaConexao(BigDecimal nuTarefaAntigo, BigDecimal sequenciaCon, EntityFacade dwfEntityFacade) throws Exception {
        Collection<PersistentLocalEntity> colItemTarefaConexaoVO = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemTarefa", "this.NUTAREFA = ? and this.SEQUENCIA = ?", new Object[]{nuTarefaAntigo, sequenciaCon}));

        if (!colItemTarefaConexaoVO.isEmpty()) {
            return colItemTarefaConexaoVO.iterator().next();
        }

        return null;
    }

    /**
     * Null is returned as is. Values with more than 4 decimals are rounded to 4, so 1.234567
     * becomes a 4-decimal value, while 1.5 keeps its scale.
     */
    public static BigDecimal getRoundedContentChild(Element element, String tagName) {
        BigDecimal content = XMLUtils.getContentChildAsBigDecimal(element, tagName);
        if ((content != null) && (content.scale() > 4)) {
            content = BigDecimalUtil.getRounded(content, 4);
        }
        return content;
    }

    /**
     * Null or empty control becomes a single space; any other value is trimmed.
     */
    public static String getControle(String controle) {
        return StringUtils.getEmptyAsNull(controle) == null ? " " : controle.trim();
    }

    /**
     * Returns a condition fragment that refers to EnderecoArmazenagem->ENDERECO. It only works
     * inside a query where that path resolves. It matches addresses falling between a range's
     * start and end addresses.
     */
    public static String getFiltroEstoqueControlado() {
        StringBuffer where = new StringBuffer();
        where.append(" EXISTS (SELECT 1 FROM TGWFEG FEG ");
        where.append("\t\t\tINNER JOIN TGWEND EDI ON (EDI.CODEND = FEG.CODENDINI) ");
        where.append(" \t\t\tINNER JOIN TGWEND EDF ON (EDF.CODEND = FEG.CODENDFIN) ");
        where.append(" \t\t\tWHERE ");
        where.append("\t\t\t\t  EnderecoArmazenagem->ENDERECO BETWEEN EDI.ENDERECO AND EDF.ENDERECO)");
        return where.toString();
    }

    /**
     * Returns null when the barcode maps to no product, or when no history entry remains.
     */
    public static HistoricoCodBarras getHistoricoCodBarras(String codBarras, EntityFacade dwfEntityFacade) throws Exception {

        CodProdCodVolPair prodVolPair = buscaCodProdPorCodBarras(codBarras, dwfEntityFacade);

        if ((prodVolPair != null) && (prodVolPair.codProd != null)) {

            // This lookup uses the global DWF facade rather than the facade argument. It skips
            // history entries whose barcode is active in TGFVOA with a different quantity.
            Collection<?> historicosUnAlt = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(new FinderWrapper("HistoricoUnidadeAlternativa",
                    "this.CODPROD = ? AND this.CODBARRA = ? AND NOT EXISTS (SELECT 1 FROM TGFVOA WHERE TGFVOA.CODPROD = this.CODPROD AND TGFVOA.CODVOL = this.CODVOL AND TGFVOA.CODBARRA = this.CODBARRA AND TGFVOA.QUANTIDADE <> this.QUANTIDADE AND TGFVOA.ATIVO = 'S')",
                    new Object[]{prodVolPair.codProd, codBarras}));


            if (historicosUnAlt.isEmpty()) {
                return null;
            }

            DynamicVO histVO = (DynamicVO) ((PersistentLocalEntity) historicosUnAlt.iterator().next()).getValueObject();

            HistoricoCodBarras historico = new HistoricoCodBarras();
            historico.codVol = histVO.asString("CODVOL");
            // Read through the VolumeAlternativo relation, so it may be null when no such volume
            // row exists.
            historico.divideMultiplica = histVO.asString("VolumeAlternativo.DIVIDEMULTIPLICA");
            // A null quantity becomes zero.
            historico.quantidade = histVO.asBigDecimalOrZero("QUANTIDADE");
            historico.codBarras = codBarras;

            return historico;
        }

        return null;
    }

    public static BigDecimal getNroItensVolume(BigDecimal nuConferencia, JdbcWrapper jdbc) throws Exception {

        NativeSql queNroVolumes = new NativeSql(jdbc);
        queNroVolumes.appendSql("SELECT COUNT(1) FROM TGWIVL WHERE NUCONFERENCIA = :NUCONFERENCIA");
        queNroVolumes.setNamedParameter("NUCONFERENCIA", nuConferencia);

        ResultSet rset = null;

        try {
            rset = queNroVolumes.executeQuery();

            // COUNT always yields one row, so the zero fallback is reached only if the query
            // returns none.
            if (rset.next()) {
                return rset.getBigDecimal(1);
            }
        } finally {
            JdbcUtils.closeResultSet(rset);
        }

        return BigDecimal.ZERO;
    }

    public static BigDecimal getPesoAtualEquipamento(DynamicVO tipoEquipVO, BigDecimal codUsu, JdbcWrapper jdbc) throws Exception {

        // Returns zero without querying when PESOMAX is 99999999 or more.
        if (tipoEquipVO.asInt("PESOMAX") >= 99999999) {
            return BigDecimal.ZERO;
        }

        NativeSql queBuscaPesoAtual = new NativeSql(jdbc);
        queBuscaPesoAtual.appendSql("SELECT SUM(PESOBRUTO) ");
        queBuscaPesoAtual.appendSql("  FROM TGWTEC ");
        queBuscaPesoAtual.appendSql(" WHERE CODUSU = :CODUSU ");
        // Sums only this user's rows with SITUACAO 'F'. The SUM is null when there are none, which
        // becomes zero below.
        queBuscaPesoAtual.appendSql("   AND SITUACAO = 'F'");

        queBuscaPesoAtual.setNamedParameter("CODUSU", codUsu);

        ResultSet rset = queBuscaPesoAtual.executeQuery();
        BigDecimal pesoBruto = BigDecimal.ZERO;

        if (rset.next()) {
            pesoBruto = BigDecimalUtil.getValueOrZero(rset.getBigDecimal(1));
        }

        rset.close();

        return pesoBruto;
    }

    /**
     * Any failure, including a missing item, is logged and returns zero, so callers cannot tell an
     * error from no stock.
     */
    public static BigDecimal getQtdDisponivelOutrosEnderecos(BigDecimal nuTarefa, BigDecimal sequencia) {
        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            DynamicVO ittVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemTarefa", new Object[]{nuTarefa, sequencia});

            EstoqueEnderecoPK estPK = EstoqueEnderecoPK.montaPorEndDestino(ittVO);

            return getQtdDisponivelOutrosEnderecos(estPK);
        } catch (Exception e) {
            System.err.println("[LiberacaoOcorrencia - QTDOUTROSEND:] " + e.getMessage());
            e.printStackTrace();
            return BigDecimal.ZERO;
        }
    }

	/**
	 * @param estPK estoque endereço (empresa, endereço, produto, local, controle, parceiro e volume) do produto que foi recebido
	 *
	 * @return O total de produtos disponíveis em outros endereços na mesma empresa, não sendo considerados os endereços de avaria, perda, sobra, divergência e garantia
	 * @throws Exception
	 */
	public static BigDecimal getQtdDisponivelOutrosEnderecos(EstoqueEnderecoPK estPK) throws Exception
	{
		// Inicia a obtenção de EntityFacade
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		// Obtem endereços da empresa
		DynamicVO empVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", estPK.getCodEmp());
		BigDecimal codEndAvaria = empVO.asBigDecimal("CODENDAVARIA");
		BigDecimal codEndPerda = empVO.asBigDecimal("CODENDPERDA");
		BigDecimal codEndSobra = empVO.asBigDecimal("CODENDSOBRA");
		BigDecimal codEndDivergencia = empVO.asBigDecimal("CODENDDIVERG");
		// Monta finder para EstoqueEndereco
		Collection<Object> params = new ArrayList<>();
		// Each appended clause ends in " AND ", and only the last CODPARC clause leaves it off, so
		// new clauses go before that one. Every "?" must get its param added right then, because
		// the values bind in the order they were added.
		StringBuffer where = new StringBuffer();
		where.append("this.CODEND <> ? AND ");
		params.add(estPK.getCodEnd()); // não pode ser o mesmo endereço
		where.append("NOT EXISTS(SELECT 1 FROM TGWDCA WHERE CODEND = this.CODEND) AND ");
		where.append("NOT EXISTS(SELECT 1 FROM TGWEND WHERE CODEND = this.CODEND AND BLOQUEADO = 'S') AND "); // não bloqueado
		where.append("EnderecoArmazenagem->EXCLCONF = 'N' AND ");
		where.append("EnderecoArmazenagem->EXPEDICAO = 'S' AND ");
		// picking intermediário: apenas estoque controlado
		DynamicVO endVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EnderecoArmazenagem", estPK.getCodEnd());
		// When the receiving address is intermediate picking, only rows passing the
		// controlled-stock filter count.
		if ("S".equals(endVO.asString("PICKINGINTERMEDIARIO")))
			where.append(getFiltroEstoqueControlado()).append(" AND ");
		// Company special addresses that are null add no exclusion and no param.
		if (codEndAvaria != null)
		{
			where.append("this.CODEND <> ? AND ");
			params.add(codEndAvaria); // não pode ser o endereço de avaria
		}
		if (codEndPerda != null)
		{
			where.append("this.CODEND <> ? AND ");
			params.add(codEndPerda); // não pode ser o endereço de perda
		}
		if (codEndSobra != null)
		{
			where.append("this.CODEND <> ? AND ");
			params.add(codEndSobra); // não pode ser o endereço de sobra
		}
		if (codEndDivergencia != null)
		{
			where.append("this.CODEND <> ? AND ");
			params.add(codEndDivergencia); // não pode ser o de divergência
		}


		// Verifica endereço configurado para garantia
		BigDecimal codEndGarantia = getWmsEnderecoGarantia(endVO.asBigDecimal("CODEMP"), dwfEntityFacade);
		// se existir
		if (codEndGarantia.intValue() != 0)
		{
			where.append("this.CODEND <> ? AND ");
			// A guarantee address of zero means none is configured, so nothing is excluded.
			params.add(codEndGarantia);
		}

		where.append("this.CODPROD = ? AND ");
		params.add(estPK.getCodProd()); // mesmo produto
		where.append("this.CODLOCAL = ? AND ");
		params.add(estPK.getCodLocal()); // mesmo local
		where.append("this.CONTROLE = ? AND ");
		params.add(estPK.getControle());
		where.append("this.CODEMP = ? AND ");
		params.add(estPK.getCodEmp()); // mesmo emp
		where.append("this.CODPARC = ? ");
		params.add(estPK.getCodParc()); // mesmo parceiro

		// The params array is bound by position against the "?" marks in where, in the order they
		// were appended.
		Collection<?> enderecos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("EstoqueEndereco", where.toString(), params.toArray()), EstoqueEnderecoVO.class); // Cria finder e retorna como VO

		// No matching rows gives zero. A row whose SAIDASPEND is above its ESTOQUE (for example 4
		// - 6 = -2) lowers the total.
		BigDecimal qtd = BigDecimal.ZERO; // zera quantidade
		// Faz loop para popular quantidade
		Iterator<?> ite = enderecos.iterator();
		while (ite.hasNext())
		{
			EstoqueEnderecoVO outroEstVO = (EstoqueEnderecoVO) ite.next();
			// Soma o valor das quantidades dos outros endereços
			BigDecimal qtdDispo = outroEstVO.getESTOQUE().subtract(outroEstVO.getSAIDASPEND()); // Quantidade disponível = estoque - saídas pendentes
			// Rows whose CODVOL equals the receiving volume are added as they are. Every other row
			// does its own Produto lookup.
			if (!estPK.getCodVol().equals(outroEstVO.getCODVOL())) // caso a configuração de volume do outro endereço seja diferente da configuração do endereço que está recebendo o produto
			{
				// converte o volume
				ProdutoVO produto = (ProdutoVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]
				{ estPK.getCodProd() }, ProdutoVO.class);

				// Converts the row's available quantity into the receiving address's volume. A
				// null result counts as zero, and the result is cut to a whole number: 7 units
				// that convert to 3.5 add 3.
				qtdDispo = BigDecimal.valueOf(BigDecimalUtil.getValueOrZero(WmsHelper.converteQuantidadePorUnidadeVolume(produto, qtdDispo, outroEstVO.getCODVOL(), estPK.getCodVol())).intValue()); // obtem a quantidade correspondente à do outro endereço, porém utilizando a unidade de medida do endereço que está dando entrada do produto
			}
			qtd = qtd.add(qtdDispo); // soma a quantidade
		}
		return qtd; // retorna a quantidade total

	}

	/**
	 * @param nuNota Nota a ser pesquisada
	 * @return String com a situação WMS da nota
	 * @throws Exception
	 */
	public static String getSituacaoWMS(BigDecimal nuNota) throws Exception
	{
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = null;
		ResultSet rset = null;

		try
		{
			jdbc = dwfEntityFacade.getJdbcWrapper();
			NativeSql queSituacaoWMS = new NativeSql(jdbc);

			queSituacaoWMS.loadSql(WmsHelper.class, "queSituacaoWMS.sql");
			queSituacaoWMS.setNamedParameter("NUNOTA", nuNota);
			rset = queSituacaoWMS.executeQuery();

			String result = "";

			// Only the first row is read. With no row the result is an empty string.
			if (rset.next())
				result = encode(jdbc, rset.getString(1));

			return result;

		}
		finally
		{
			// The result set is closed before the session it came from.
			JdbcUtils.closeResultSet(rset);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public static String getSituacaoRecebimentoWMS(BigDecimal nuRecebimento) throws Exception
	{
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = null;
		ResultSet rset = null;

		try
		{
			jdbc = dwfEntityFacade.getJdbcWrapper();
			NativeSql queSituacaoWMS = new NativeSql(jdbc);

			queSituacaoWMS.loadSql(WmsHelper.class, "queSituacaoRecebimentoWMS.sql");
			queSituacaoWMS.setNamedParameter("NURECEBIMENTO", nuRecebimento);
			rset = queSituacaoWMS.executeQuery();

			String result = "";

			if (rset.next())
				result = encode(jdbc, rset.getString(1));

			return result;

		}
		finally
		{
			JdbcUtils.closeResultSet(rset);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public static String getNomeConferente(BigDecimal nuConferencia) throws Exception
	{
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = null;
		ResultSet rset = null;

		try
		{
			jdbc = dwfEntityFacade.getJdbcWrapper();
			NativeSql queNomeConferente = new NativeSql(jdbc);

			queNomeConferente.appendSql(" SELECT NOMEUSU ");
			queNomeConferente.appendSql(" FROM TSIUSU USU ");
			queNomeConferente.appendSql(" WHERE USU.CODUSU = ( ");
			// MAX picks the highest CODUSU among the conference items, so only one name comes back
			// even when several users took part. No items gives no row and an empty string.
			queNomeConferente.appendSql("\t\t\t\t\t\tSELECT MAX(COI.CODUSU) AS CODUSUCONF ");
			queNomeConferente.appendSql("\t\t\t\t\t\tFROM TGWCOI COI ");
			queNomeConferente.appendSql("\t\t\t\t\t\tWHERE COI.NUCONFERENCIA = :NUCONFERENCIA ");
			queNomeConferente.appendSql("\t\t\t\t\t\t)");
			queNomeConferente.setNamedParameter("NUCONFERENCIA", nuConferencia);

			rset = queNomeConferente.executeQuery();

			String result = "";

			if (rset.next())
				result = encode(jdbc, rset.getString(1));

			return result;

		}
		finally
		{
			JdbcUtils.closeResultSet(rset);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public static String getStatusWMS(BigDecimal nuNota) throws Exception
	{
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = null;
		ResultSet rset = null;

		try
		{
			jdbc = dwfEntityFacade.getJdbcWrapper();
			NativeSql queStatusWMS = new NativeSql(jdbc);

			queStatusWMS.loadSql(WmsHelper.class, "queStatusWMS.sql");
			queStatusWMS.setNamedParameter("NUNOTA", nuNota);
			rset = queStatusWMS.executeQuery();

			String result = "";

			if (rset.next())
				result = encode(jdbc, rset.getString(1));

			return result;

		}
		finally
		{
			JdbcUtils.closeResultSet(rset);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public static String getSituacaoSeparacaoWMS(BigDecimal nuSeparacao) throws Exception
	{
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = null;
		ResultSet rset = null;

		try
		{
			jdbc = dwfEntityFacade.getJdbcWrapper();
			NativeSql queSituacaoWMS = new NativeSql(jdbc);

			queSituacaoWMS.loadSql(WmsHelper.class, "queSituacaoSeparacaoWMS.sql");
			queSituacaoWMS.setNamedParameter("NUSEPARACAO", nuSeparacao);
			rset = queSituacaoWMS.executeQuery();

			String result = "";

			if (rset.next())
				result = encode(jdbc, rset.getString(1));

			return result;

		}
		finally
		{
			JdbcUtils.closeResultSet(rset);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public static String getQtdEmpenhoVendaRestante(BigDecimal codProd, BigDecimal nuNota) throws Exception
	{
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = null;
		ResultSet rset = null;

		try
		{
			jdbc = dwfEntityFacade.getJdbcWrapper();
			NativeSql queQtdRestanteEmpenhoVenda = new NativeSql(jdbc);

			queQtdRestanteEmpenhoVenda.loadSql(WmsHelper.class, "queQtdRestanteEmpenhoVenda.sql");
			queQtdRestanteEmpenhoVenda.setNamedParameter("CODPROD", codProd);
			queQtdRestanteEmpenhoVenda.setNamedParameter("NUNOTA", nuNota);
			rset = queQtdRestanteEmpenhoVenda.executeQuery();

			// Unlike the situation getters, a missing row returns "0" here, so callers can read
			// the result as a number.
			String result = "0";

			if (rset.next())
				result = encode(jdbc, rset.getString(1));

			return result;

		}
		finally
		{
			JdbcUtils.closeResultSet(rset);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public static String getQtdEmpenhoCompraRestante(BigDecimal codProd, BigDecimal nuNota) throws Exception
	{
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = null;
		ResultSet rset = null;

		try
		{
			jdbc = dwfEntityFacade.getJdbcWrapper();
			NativeSql queQtdRestanteEmpenhoCompra = new NativeSql(jdbc);

			queQtdRestanteEmpenhoCompra.loadSql(WmsHelper.class, "queQtdRestanteEmpenhoCompra.sql");
			queQtdRestanteEmpenhoCompra.setNamedParameter("CODPROD", codProd);
			queQtdRestanteEmpenhoCompra.setNamedParameter("NUNOTA", nuNota);
			rset = queQtdRestanteEmpenhoCompra.executeQuery();

			String result = "0";

			if (rset.next())
				result = encode(jdbc, rset.getString(1));

			return result;

		}
		finally
		{
			JdbcUtils.closeResultSet(rset);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Obtem as tarefas que estão vinculadas ao endereço especificado, possuem transferência e que não foram finalizadas/canceladas.
	 *
	 * @param estPK - Estoque endereço de origem (endereço, produto, empresa, volume e controle)
	 * @return Collection<ItemTarefaVO>
	 * @throws Exception
	 */
	public static Collection<ItemTarefaVO> getTarefasEmTransito(EstoqueEnderecoPK estPK) throws Exception
	{
		// Only items that are neither finished (F) nor cancelled (C) and that have a TGWTRAN row
		// for the same NUTAREFA and SEQUENCIA are returned.
		Collection<ItemTarefaVO> itensTarefa = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper("ItemTarefa", "this.CODENDORIGEM = ? and " + "this.CODPROD = ? and " + "this.CODEMP = ? and "
		        + "this.CODVOLORIG = ? and " + "this.CONTROLE = ? and " + "this.SITUACAO NOT IN('F','C') and "
		        + "exists (select 1 from TGWTRAN trn " + "where trn.NUTAREFA = this.NUTAREFA and " + "trn.SEQUENCIA = this.SEQUENCIA)", new Object[]
			{ estPK.getCodEnd(), estPK.getCodProd(), estPK.getCodEmp(), estPK.getCodVol(), estPK.getControle() }), ItemTarefaVO.class);
		return itensTarefa;

	}

	/**
	 * Obtem a quantidade total vinculada em tarefas em trânsito para o estoque endereço informado.
	 *
	 * @param estPK - Estoque endereço de origem
	 * @return BigDecimal
	 * @throws Exception
	 */
	public static BigDecimal getQtdEmTransito(EstoqueEnderecoPK estPK) throws Exception
	{
		BigDecimal result = BigDecimal.ZERO;

		Iterator<ItemTarefaVO> ite = getTarefasEmTransito(estPK).iterator();
		while (ite.hasNext())
		{
			// Sums QTDORIG, the quantity in the origin volume given by estPK. No tasks gives zero.
			result = result.add(ite.next().getQTDORIG());
		}

		return result;
	}

	/**
	 * Subtrai a quantidade em trânsito da quantidade atual do endereço de origem da tarefa informada no parâmetro
	 *
	 * @param nuTarefa - NUTAREFA da tarefa
	 * @param sequencia - SEQUENCIA do item
	 * @return BigDecimal
	 */

	public static BigDecimal getQtdAtualEnderecoOrigemTarefa(BigDecimal nuTarefa, BigDecimal sequencia)
	{
		DynamicVO estVO = null;
		EstoqueEnderecoPK estPK = null;
		try
		{
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			DynamicVO ittVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemTarefa", new Object[]
			{ nuTarefa, sequencia });

			estPK = EstoqueEnderecoPK.montaPorEndOrigem(ittVO);

			estVO = estPK.find(dwfEntityFacade);

			// A null ESTOQUE counts as zero. With 50 in stock and 12 in open transfer tasks, the
			// result is 38.
			return estVO.asBigDecimalOrZero("ESTOQUE").subtract(getQtdEmTransito(estPK));

		}
		catch (FinderException e)
		{
			// Every failure is printed to stderr and ends in zero, so callers cannot tell a
			// failure from an empty address.
			System.err.println("[LiberacaoOcorrencia - QTDENDATUAL:] " + e.getMessage());
			e.printStackTrace();
		}
		catch (Exception e)
		{
			System.err.println("[LiberacaoOcorrencia - QTDENDATUAL:] " + e.getMessage());
			e.printStackTrace();
		}

		return BigDecimal.ZERO;

	}

	/**
	 * @param nuTarefa - NUTAREFA da tarefa
	 * @param sequencia - SEQUENCIA do item
	 * @return BigDecimal
	 */

	public static BigDecimal getTotalSaidasPendentesEnderecoOrigemTarefa(BigDecimal nuTarefa, BigDecimal sequencia)
	{
		DynamicVO estVO = null;
		EstoqueEnderecoPK estPK = null;
		try
		{

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			DynamicVO ittVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemTarefa", new Object[]
			{ nuTarefa, sequencia });

			estPK = EstoqueEnderecoPK.montaPorEndOrigem(ittVO);

			estVO = estPK.find(dwfEntityFacade);

			return estVO.asBigDecimalOrZero("SAIDASPEND");

		}
		catch (FinderException e)
		{
			// As above, lookup errors turn into a zero SAIDASPEND.
			System.err.println("[LiberacaoOcorrencia - QTDSAIDASPEND:] " + e.getMessage());
			e.printStackTrace();
		}
		catch (Exception e)
		{
			System.err.println("[LiberacaoOcorrencia - QTDSAIDASPEND:] " + e.getMessage());
			e.printStackTrace();
		}

		return BigDecimal.ZERO;
	}

	/**
	 * Task code 6 returns null without looking up or checking the equipment, so callers must
	 * accept null. For other codes the equipment must exist and must not be registered as stopped.
	 */
	public static TipoEquipamentoVO getTipoEquipamento(BigDecimal codEquipamento, BigDecimal codTarefa, JdbcWrapper jdbc) throws Exception
	{
		// tarefa 6 não exige equipamento
		if (codTarefa.intValue() != 6)
		{
			EquipamentoWMSVO equipamentoVO = null;

			try
			{
				// The lookup goes through the CacheCenter facade, not through a facade passed in.
				// A missing equipment becomes an IllegalStateException registered as CORE_E05073.
				equipamentoVO = (EquipamentoWMSVO) CacheCenter.getInstance().getEntityFacade().findEntityByPrimaryKeyAsVO("EquipamentoWMS", codEquipamento, EquipamentoWMSVO.class);
			}
			catch (FinderException e)
			{
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E05073", new IllegalStateException("Não foi possível encontrar o equipamento " + codEquipamento));
			}

			/* Validações */
			{
				NativeSql queValidaTipoEquipamento = new NativeSql(jdbc);
				// The equipment counts as stopped while it has a TGWRPR record with no end time or
				// with an end time later than now.
				queValidaTipoEquipamento.appendSql("SELECT COUNT(1) FROM TGWRPR WHERE CODEQUIP = :CODEQUIP AND (DHFIM IS NULL OR :DTNOW < DHFIM)");
				queValidaTipoEquipamento.setNamedParameter("CODEQUIP", codEquipamento);
				queValidaTipoEquipamento.setNamedParameter("DTNOW", TimeUtils.getNow());

				ResultSet rset = queValidaTipoEquipamento.executeQuery();

				boolean equipamentoParado = rset.next() && rset.getInt(1) > 0;

				rset.close();

				if (equipamentoParado)
					throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E05074", new IllegalArgumentException("O equipamento selecionado está registrado como parado."));
			}

			// equipamentoVO is non-null here, because a failed lookup has already thrown.
			return (TipoEquipamentoVO) ((DynamicVO) equipamentoVO.getTipoEquipamento()).wrapInterface(TipoEquipamentoVO.class);
		}
		else
		{
			return null;
		}
	}

	public static PersistentLocalEntity insereTransferenciaWmsEmAberto(BigDecimal nuTarefa, BigDecimal codUsu, boolean tarefaAtomica, EntityFacade dwfEntityFacade) throws Exception
	{
		return insereTransferenciaWmsEmAberto(nuTarefa, codUsu, tarefaAtomica, dwfEntityFacade, null);
	}

	public static PersistentLocalEntity insereTransferenciaWmsEmAberto(BigDecimal nuTarefa, BigDecimal codUsu, boolean tarefaAtomica, EntityFacade dwfEntityFacade, BigDecimal nuRecebimento) throws Exception
	{
		DynamicVO transferenciaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TransferenciaWMS");

		// Tarefa atômica já é classificada como finalizada.
		transferenciaVO.setProperty("SITUACAO", tarefaAtomica ? "F" : "A");

		// SITUACAO is already set: "F" for an atomic task and "A" otherwise.
		transferenciaVO.setProperty("NUTAREFA", nuTarefa);

		transferenciaVO.setProperty("CODUSU", codUsu);

		transferenciaVO.setProperty("DTALTER", TimeUtils.getNow());

		// The four-argument overload passes null here, so the transfer is created with no receipt
		// link.
		transferenciaVO.setProperty("NURECEBIMENTO", nuRecebimento);

		return dwfEntityFacade.createEntity("TransferenciaWMS", (EntityVO) transferenciaVO);
	}

	public static boolean isEnderecoValido(EnderecoArmazenagemVO endVO, BigDecimal codEmp, EntityFacade dwfEntityFacade) throws Exception
	{
		// Verifica se existe estoque positivo para outra empresa nesse endereço.

		{
			// Any other company with ESTOQUE + ENTRADASPEND above zero at this address makes it
			// invalid. Stock 0 with 5 pending entries is enough. This check runs before the
			// company settings are read.
			Collection estoqueOutrasEmpresas = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("EstoqueEndereco", "this.CODEND = ? and this.CODEMP <> ? and this.ESTOQUE + this.ENTRADASPEND > 0", new Object[]
			{ endVO.getCODEND(), codEmp }));

			if (!estoqueOutrasEmpresas.isEmpty())
				return false;
		}

		try
		{
			// A company that cannot be found ends in the catch below and returns false.
			EmpresaFinanceiroVO empresaVO = (EmpresaFinanceiroVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", new Object[]
			{ codEmp }, EmpresaFinanceiroVO.class);

			/* Se o CODENDWMS estiver 0 ou nulo, não há restrições. Qualquer endereço é válido. */
			if (empresaVO.getCODENDWMS() == null || empresaVO.getCODENDWMS().intValue() == 0)
			{
				return true;
			}

			/* Pega o endereço pai raiz */
			EnderecoArmazenagemVO enderecoPaiVO = (EnderecoArmazenagemVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EnderecoArmazenagem", new Object[]
			{ empresaVO.getCODENDWMS() }, EnderecoArmazenagemVO.class);

			/* Se o endereço não começar com o nome do endereço pai, então não é válido */
			if (!endVO.getENDERECO().startsWith(enderecoPaiVO.getENDERECO()))
				return false;

			// Reached only when the address text starts with the text of the company's root WMS
			// address.
			return true;
		}
		catch (FinderException e)
		{
			return false;
		}
	}

	public static boolean notaPossuiItensWMS(DynamicVO cabVO) throws Exception
	{
		JdbcWrapper jdbc = null;
		ResultSet rset = null;
		try
		{
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			NativeSql queItensWMS = new NativeSql(jdbc);
			queItensWMS.loadSql(WmsHelper.class, "queItensWMS.sql");

			// Type-T notes whose operation has TRANSFWMS = 'D' are checked against items with
			// negative SEQUENCIA. All other notes are checked against positive ones.
			if ("T".equals(cabVO.asString("TIPMOV")) && "D".equals(cabVO.asString("TipoOperacao.TRANSFWMS")))
			{
				StringUtils.replaceString("/*SEQUENCIA*/", " AND ITE.SEQUENCIA < 0 ", queItensWMS.getSqlBuf(), true);
			}
			else
			{
				StringUtils.replaceString("/*SEQUENCIA*/", " AND ITE.SEQUENCIA > 0 ", queItensWMS.getSqlBuf(), true);
			}

			queItensWMS.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
			rset = queItensWMS.executeQuery();

			// A single returned row is enough to report that the note has WMS items.
			if (!rset.next())
			{
				return false;
			}
			else
			{
				return true;
			}
		}
		finally
		{
			JdbcUtils.closeResultSet(rset);
			JdbcWrapper.closeSession(jdbc);
		}
	}

    /**
     * Task codes are not contiguous, and methods compare tasks by getCodTarefa.
     */
    public enum TipoTarefa {
        CONFERENCIA(1),
        ARMAZENAGEM(2),
        SEPARACAO(3),
        REABASTECIMENTO(4),
        TRANSFERENCIA(5),
        INVENTARIO(6),
        CONFERENCIA_PEDIDO(13),
        REABASTECIMENTO_CORRETIVO(15),;

        private final int codTarefa;

        TipoTarefa(int codTarefa) {
            this.codTarefa = codTarefa;
        }

        public int getCodTarefa() {
            return codTarefa;
        }
    }

    public static boolean notaUsaWMS(DynamicVO cabVO) throws Exception {
        JdbcWrapper jdbc = null;
        ResultSet rset = null;
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
            // For TIPATUALWMS "E", the note uses WMS when it has at least one TGWRXN row. For "B",
            // the separation query below decides. Any other value, including null, gives false.
            if ("E".equals(topVO.asString("TIPATUALWMS"))) {
                NativeSql queRecMultiplasNotas = new NativeSql(jdbc);
                queRecMultiplasNotas.appendSql("SELECT COUNT(*) FROM TGWRXN WHERE NUNOTA = :NUNOTA");
                queRecMultiplasNotas.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
                rset = queRecMultiplasNotas.executeQuery();
                // COUNT(*) always returns one row, so the result depends only on the count.
                if (rset.next() && rset.getInt(1) > 0) {
                    return true;
                } else {
                    return false;
                }
            } else if (!"B".equals(topVO.asString("TIPATUALWMS"))) {
                return false;
            }

            NativeSql queSeparacoes = new NativeSql(jdbc);
            queSeparacoes.appendSql("SELECT COUNT(*) FROM TGWSXN SXN  ");
            queSeparacoes.appendSql(" WHERE SXN.NUNOTA = :NUNOTA ");
            queSeparacoes.appendSql("  AND ( ");
            queSeparacoes.appendSql("       (SXN.STATUSNOTA <> 'C') "); // nota ainda não enviada ao WMS
            queSeparacoes.appendSql("        OR ");
            queSeparacoes.appendSql("       (SXN.STATUSNOTA = 'C' "); //nota enviada ao WMS
            queSeparacoes.appendSql("       AND EXISTS(SELECT 1 "); //contem algum item de tarefa aberto ou executando
            queSeparacoes.appendSql("                    FROM TGWITT ITT ");
            queSeparacoes.appendSql("                         WHERE ITT.NUTAREFA = SXN.NUTAREFACAN ");
            queSeparacoes.appendSql("                               AND ITT.SITUACAO IN ('A','E')) ");
            queSeparacoes.appendSql("        ) ");
            queSeparacoes.appendSql("       ) ");

            queSeparacoes.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
            rset = queSeparacoes.executeQuery();
            if (rset.next() && rset.getInt(1) > 0) {
                return true;
            } else {
                return false;
            }
        } finally {
            JdbcUtils.closeResultSet(rset);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    public static DynamicVO organizarTarefas(TipoTarefa tipoTarefa, List<DynamicVO> itensTarefas, String situacao, BigDecimal codUsu, EntityFacade dwfEntityFacade) throws Exception {
        // A null or empty list gives null.
        if (itensTarefas == null || itensTarefas.size() == 0) {
            return null;
        } else if (itensTarefas.size() == 1) {
            return itensTarefas.iterator().next();
        }

        // Checks once whether the user has any open link. The per-task query is prepared only in
        // that case; otherwise every item gets TAREFARESERVADA 1.
        NativeSql sqlTemAlgumVinculo = new NativeSql(CacheCenter.getJdbc());
        sqlTemAlgumVinculo.appendSql("SELECT 1 FROM TGWUXT WHERE CODUSUEXEC = :CODUSU AND SITTAREFA = 'A'");
        sqlTemAlgumVinculo.setNamedParameter("CODUSU", codUsu);
        ResultSet rset = sqlTemAlgumVinculo.executeQuery();

        NativeSql sqlVinculo = null;
        if (rset.next()) {
            sqlVinculo = new NativeSql(CacheCenter.getJdbc());
            sqlVinculo.setReuseStatements(true);
            sqlVinculo.appendSql("SELECT 1 FROM TGWUXT WHERE CODUSUEXEC = :CODUSU AND SITTAREFA = 'A' AND NUTAREFA = :NUTAREFA");
            sqlVinculo.setNamedParameter("CODUSU", codUsu);
        }
        NativeSql.releaseResources(sqlTemAlgumVinculo);
        for (DynamicVO itemTarefaVO : itensTarefas) {
            itemTarefaVO.setAceptTransientProperties(true);

            if (tipoTarefa.getCodTarefa() == TipoTarefa.ARMAZENAGEM.getCodTarefa()) {
                DynamicVO endVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EnderecoArmazenagem", new Object[]{itemTarefaVO.asBigDecimal("CODENDDESTINO")});
                // Only storage tasks rank by destination: a picking destination gets 0, any other
                // gets 1. All other task types get 1.
                if ("S".equals(endVO.asString("PICKING"))) {
                    itemTarefaVO.setProperty("PICKING", 0);
                } else {
                    itemTarefaVO.setProperty("PICKING", 1);
                }
            } else {
                itemTarefaVO.setProperty("PICKING", 1);
                itemTarefaVO.setProperty("TAREFADEPENDENTE", Integer.MAX_VALUE);
            }

            if (sqlVinculo != null) {
                sqlVinculo.setNamedParameter("NUTAREFA", itemTarefaVO.asBigDecimal("NUTAREFA"));
                ResultSet rsetVinculo = sqlVinculo.executeQuery();
                // 0 when the user already has an open link to this task, 1 otherwise. This is the
                // first sort key.
                itemTarefaVO.setProperty("TAREFARESERVADA", !rsetVinculo.next() ? 1 : 0);
                rsetVinculo.close();
            } else {
                itemTarefaVO.setProperty("TAREFARESERVADA", 1);
            }

            EnderecoArmazenagemVO enderecoArmazenagemVO = (EnderecoArmazenagemVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EnderecoArmazenagem", itemTarefaVO.asBigDecimal("CODENDORIGEM"), EnderecoArmazenagemVO.class);
            itemTarefaVO.setProperty("ORDEM", enderecoArmazenagemVO.getORDEM());
            itemTarefaVO.setProperty("ENDERECO", enderecoArmazenagemVO.getENDERECO());

            int oc = itemTarefaVO.asInt("Tarefa.ORDEMCARGA");
            int empOc = itemTarefaVO.asInt("Tarefa.CODEMPOC");
            // A missing load order (0) is stored as Integer.MAX_VALUE for both parts, e.g.
            // "2147483647:2147483647". Otherwise the key is load order and company, e.g. "15:1".
            if (oc == 0) {
                oc = Integer.MAX_VALUE;
                empOc = Integer.MAX_VALUE;
            }
            itemTarefaVO.setProperty("OC", oc + ":" + empOc);

        }

        NativeSql.releaseResources(sqlVinculo);

        // Sort keys in priority order. The properties set in the loop above must exist on every
        // item before sorting.
        ListSorter sorter = new ListSorter("TAREFARESERVADA,Tarefa.PRIORIDADE,PICKING,OC,ORDEM,ENDERECO,NUTAREFA", 1);
        sorter.setDataSource(new ListSorter.DataSource() {
            public Object getPropertyValue(String name, Object targetObject) {
                return ((DynamicVO) targetObject).getProperty(name);
            }
        });

        // Null property values compare as greater than any value.
        sorter.setNullGreater(true);
        sorter.sort(itensTarefas);

        Iterator<?> ite = itensTarefas.iterator();
        // Clears this session's cached ItemTarefa entries so the re-read below does not come from
        // the session cache, and SITUACAO is checked against the current row.
        dwfEntityFacade.clearSessionCache("ItemTarefa");
        DynamicVO vo = null;
        while (ite.hasNext()) {
            try {
                vo = (DynamicVO) ite.next();
                // Each item is locked by a key built from task and sequence, e.g.
                // "item.tarefa.12:3". If the lock cannot be acquired, the catch skips the item and
                // the next one in sorted order is tried.
                String lockKey = "item.tarefa." + vo.asInt("NUTAREFA") + ":" + vo.asInt("SEQUENCIA");
                TXLock.getSingleton().lockResource(lockKey, false);
                FinderWrapper finder = new FinderWrapper("ItemTarefa", "this.NUTAREFA = ? and this.SEQUENCIA = ?", new Object[]{vo.asInt("NUTAREFA"), vo.asInt("SEQUENCIA")});
                Collection<DynamicVO> itensTarefa = dwfEntityFacade.findByDynamicFinderAsVO(finder);
                // When the finder returns no row, the VO from the sorted list is kept and its own
                // SITUACAO is compared.
                if (!itensTarefa.isEmpty()) {
                    vo = itensTarefa.iterator().next();
                }
                // situacao must not be null. The first locked item whose SITUACAO matches is
                // returned.
                if (situacao.equals(vo.asString("SITUACAO"))) {
                    return vo;
                }
            } catch (TXLock.LockNotAcquiredException e) {
            }
            // Cleared on every miss so the method returns null when no item is both lockable and
            // in the wanted situation.
            vo = null;
        }
        return vo;
    }

    public static void validaAlteracaoOC(DynamicVO cabVO) throws Exception {
        if (!notaUsaWMS(cabVO)) {
            return;
        }

        // The statement is kept in the CacheCenter and reused across calls, so a CacheCenter
        // instance must be registered. NUNOTA is set again on every call.
        NativeSql queTemSeparacoesWMS = CacheCenter.getInstance().getSQLFromCache("queTemSeparacoesWMS.sql");
        if (queTemSeparacoesWMS == null) {
            queTemSeparacoesWMS = new NativeSql(CacheCenter.getJdbc());
            queTemSeparacoesWMS.appendSql("SELECT 1 FROM TGWSXN WHERE NUNOTA = :NUNOTA AND STATUSNOTA = 'N'");
            queTemSeparacoesWMS.setReuseStatements(true);
            CacheCenter.getInstance().putSQLOnCache("queTemSeparacoesWMS.sql", queTemSeparacoesWMS);
        }
        queTemSeparacoesWMS.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));

        ResultSet rset = null;
        try {
            rset = queTemSeparacoesWMS.executeQuery();
            // Any separation with STATUSNOTA 'N' blocks the change of load order.
            if (rset.next()) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05075", new Exception("O pedido com número único " + cabVO.asBigDecimal("NUNOTA") + " já foi enviado para separação no WMS e não pode ter a ordem de carga alterada."));
            }
        } finally {
            JdbcUtils.closeResultSet(rset);
        }
    }

    public static void validaConfirmacaoRecebimento(BigDecimal nuNota) throws Exception {
        JdbcWrapper jdbc = null;
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            NativeSql queRecebimentos = new NativeSql(jdbc);
            queRecebimentos.appendSql("SELECT NURECEBIMENTO, SITUACAO FROM TGWREC WHERE NUNOTA = :NUNOTA");
            queRecebimentos.setNamedParameter("NUNOTA", nuNota);
            ResultSet rset = queRecebimentos.executeQuery();
            // The first receipt in situation 0, 1 or 2 throws. Other situations let confirmation
            // go on. A SQL NULL SITUACAO reads as 0 through getInt and so throws the first error.
            while (rset.next()) {
                int situacao = rset.getInt("SITUACAO");
                int nuRecebimento = rset.getInt("NURECEBIMENTO");
                switch (situacao) {
                    case 0: {
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05681", new Exception("Nota não pode ser confirmada. Recebimento: " + nuRecebimento + " ainda não passou pelo processo de conferência."));
                    }
                    case 1: {
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05682", new Exception("Nota não pode ser confirmada. Recebimento: " + nuRecebimento + " está em processo de conferência."));
                    }
                    case 2: {
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05683", new Exception("Nota não pode ser confirmada. Processo de conferência do recebimento: " + nuRecebimento + " com divergências."));
                    }
                }
            }
            rset.close();
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    private static boolean validaExisteLastroCamadaPorEmpresa(DynamicVO produtoVO, BigDecimal codEmp) throws Exception {
        // True when the product has at least one active TGWLCE row for the company.
        return NativeSql.getBigDecimal("COUNT(*)", "TGWLCE", "ATIVO = 'S' AND CODPROD = ? AND CODEMP = ?", new Object[]{produtoVO.asBigDecimal("CODPROD"), codEmp}).intValue() > 0;

    }

    public static void validaExigenciaNormaPaletizacao(DynamicVO produtoVO, JdbcWrapper jdbc, BigDecimal codEmp) throws Exception {

        // The check runs only when this parameter is on. Products with EXIGELASTROCAMADAS "N" are
        // exempt; null or any other value is checked.
        if (MGECoreParameter.getParameterAsBoolean("wms.exige.normal.paletizacao")) {

            if ("N".equals(produtoVO.asString("EXIGELASTROCAMADAS"))) {
                return;
            }

            boolean erroUNPad = false;
            int errosVOA = 0;
            // The default unit fails only when the product has no active TGWLCE row for the
            // company and its own LASTRO or CAMADAS is zero.
            if (!validaExisteLastroCamadaPorEmpresa(produtoVO, codEmp)) {
                if (produtoVO.asDouble("LASTRO") == 0 || produtoVO.asDouble("CAMADAS") == 0) {
                    erroUNPad = true;
                }
            }
            // Runs on the caller's connection, which is not closed here.
            NativeSql queValLastroCamadasVOA = new NativeSql(jdbc);
            queValLastroCamadasVOA.appendSql(" SELECT COUNT(1) FROM TGFVOA WHERE CODPROD = :CODPROD AND ATIVO = 'S' ");
            // Null LASTRO or CAMADAS counts as zero, so such alternative units are reported too.
            queValLastroCamadasVOA.appendSql(" AND (nullValue(LASTRO, 0) = 0 OR nullValue(CAMADAS, 0) = 0) ");
            queValLastroCamadasVOA.setNamedParameter("CODPROD", produtoVO.asBigDecimal("CODPROD"));

            ResultSet rset = null;
            try {
                rset = queValLastroCamadasVOA.executeQuery();
                if (rset.next()) {
                    errosVOA = rset.getInt(1);
                }
            } finally {
                JdbcUtils.closeResultSet(rset);
            }

            if (erroUNPad || errosVOA > 0) {
                // Message example for a failing default unit plus two alternative units:
                // "...informados para sua unidade padrão e 2 unidades alternativas."
                String descrProd = produtoVO.asInt("CODPROD") + " - " + WmsHelper.getDescricaoProduto(produtoVO) + (StringUtils.getEmptyAsNull(produtoVO.asString("COMPLDESC")) == null ? "" : (" [" + produtoVO.asString("COMPLDESC") + "]"));
                StringBuffer msgErro = new StringBuffer();
                msgErro.append("O produto ").append(descrProd).append(" não possui lastro ou camadas informados para ");
                if (erroUNPad) {
                    msgErro.append("sua unidade padrão");
                    if (errosVOA > 0) {
                        msgErro.append(" e ");
                    }
                }
                if (errosVOA > 0) {
                    if (errosVOA == 1) {
                        msgErro.append("uma unidade alternativa");
                    } else {
                        msgErro.append(errosVOA).append(" unidades alternativas");
                    }
                }
                msgErro.append(".");

                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05076", new Exception(msgErro.toString()));
            }

        }
    }

    public static String getDescricaoProduto(DynamicVO produto) throws Exception {
        boolean mostrarReferenciaDescricaoProduto = MGECoreParameter.getParameterAsBoolean("wms.mostrar.referencia.descricao.produto");
        if (mostrarReferenciaDescricaoProduto) {
            return produto.asString("REFERENCIA") + " " + produto.asString("DESCRPROD");
        }
        return produto.asString("DESCRPROD");
    }

    public static boolean temOcorrenciaEstoqueWMS(BigDecimal nuNota, JdbcWrapper jdbc) throws Exception {
        // Uses the caller's connection and leaves it open.
        NativeSql queTgwenp = new NativeSql(jdbc);

        queTgwenp.appendSql("SELECT 1 FROM TGWENP WHERE NUNOTA = :NUNOTA");
        queTgwenp.setNamedParameter("NUNOTA", nuNota);
        boolean temTGWENP = false;
        ResultSet rset = queTgwenp.executeQuery();

        if (rset.next()) {
            temTGWENP = true;
        }
        rset.close();
        return temTGWENP;
    }

    public static void retornarOrrenciasEstoque(BigDecimal nuNota, EntityFacade dwfEntityFacade) throws Exception {
        retornarOrrenciasEstoque(nuNota, dwfEntityFacade, null);
    }

    public static void retornarOrrenciasEstoque(BigDecimal nuNota, EntityFacade dwfEntityFacade, BigDecimal sequencia) throws Exception {
        // When no CacheCenter exists, this method registers one together with the thread-local
        // map, and removes both in the finally block. An existing CacheCenter is left untouched.
        boolean hasCacheCenter = CacheCenter.getInstance() != null;
        JdbcWrapper jdbc = null;
        try {
            jdbc = dwfEntityFacade.getJdbcWrapper();
            if (!hasCacheCenter) {
                MgeWmsSPListener.produtosAtualizadosPorEndereco.set(new HashMap<>());
                // Garante um cache center
                CacheCenter.registryInstance(dwfEntityFacade);
                CacheCenter.getInstance().putJdbcOnCache(jdbc);

            }
            Collection<PersistentLocalEntity> estoquesNotaEntity = null;
            // With no sequence, every stock row of the note is returned.
            if (sequencia != null) {
                estoquesNotaEntity = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("EstoqueNotaProduto", " this.NUNOTA = ? AND this.SEQUENCIA = ? ", new Object[]{nuNota, sequencia}));
            } else {
                estoquesNotaEntity = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("EstoqueNotaProduto", " this.NUNOTA = ? ", new Object[]{nuNota}));
            }

            PersistentLocalEntity entityCabNota = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]{nuNota});
            DynamicVO cabVO = (DynamicVO) entityCabNota.getValueObject();
            DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
            // The partner is part of the stock key only when the operation type updates WMS stock
            // by partner; otherwise zero is used.
            BigDecimal codParc = WmsHelper.atalizaEstoqueWMS(topVO) ? cabVO.asBigDecimal("CODPARC") : BigDecimal.ZERO;
            for (PersistentLocalEntity persistentEntity : estoquesNotaEntity) {
                DynamicVO estoqueNotaVO = (DynamicVO) persistentEntity.getValueObject();
                BigDecimal codEmp = estoqueNotaVO.asBigDecimal("CODEMP");
                // The location is always zero in the stock key written back here.
                BigDecimal codLocal = BigDecimal.ZERO;
                BigDecimal codProd = estoqueNotaVO.asBigDecimal("CODPROD");
                String controle = estoqueNotaVO.asString("CONTROLE");
                BigDecimal codEnd = estoqueNotaVO.asBigDecimal("CODEND");
                String codVol = estoqueNotaVO.asString("CODVOL");
                // The updater comes from the cache and is reused for every row, so each row sets
                // its key and amounts again before adding.
                AtualizadorEstoque atualizador = CacheCenter.getInstance().getAtualizadorEstoque();
                atualizador.setPK(codEmp, codLocal, controle, codEnd, codProd, codVol, codParc);
                atualizador.reset();
                atualizador.setEstoque(estoqueNotaVO.asBigDecimal("ESTOQUE"));
                atualizador.setEstVolPad(estoqueNotaVO.asBigDecimal("ESTOQUEVOLPAD"));
                // The row's quantity is added back to stock and then the row is deleted, so a
                // note's stock occurrences are returned only once.
                atualizador.adicionarEstoque();
                persistentEntity.remove();
            }
        } finally {
            if (!hasCacheCenter) {
                MgeWmsSPListener.produtosAtualizadosPorEndereco.remove();
                CacheCenter.unregistry();
            }
            JdbcWrapper.closeSession(jdbc);
        }
    }

    public static boolean tipMovPermiteWms(String tipMov) {
        // Matches by substring of "C-O-P-V-D-E-J-Q-L-T", e.g. "V" gives true and "X" false. A null
        // tipMov throws.
        return ("C" + "-O" + "-P" + "-V" + "-D" + "-E" + "-J" + "-Q" + "-L" + "-T").indexOf(tipMov) >= 0;
    }

	/**
	 * Exactly one of sepVO and recVO must be given. Passing both raises CORE_E05077. It returns
	 * true only when every expected product's counted quantity matches.
	 */
	public static boolean validaConferencia(SeparacaoVO sepVO, RecebimentoVO recVO) throws Exception {
		// NOTE: Não deveria validar separação e recebimento ao mesmo tempo, uma vez que
		// o método é utilizado para confirmar conferência com base na separação ou
		// recebimento.
		if (sepVO != null && recVO != null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05077",
					new Exception("Erro interno: deve-se validar uma separação ou um recebimento por vez."));
		}

		// A flow-rack separation is accepted without checking any items.
		if (sepVO != null && "S".equals(sepVO.getFLOWRACK()))
			return true;

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		StringBuffer coiWhere = new StringBuffer();
		coiWhere.append("this.NUCONFERENCIA = ? ");
		coiWhere.append("AND this.RECONTAGEM = 'N' ");
		coiWhere.append("AND this.IGNORAR = 'N' ");
		coiWhere.append("AND this.QTDECONF <> 0 ");
		coiWhere.append("AND this.CODBARRA <> 'FLOWRACK' ");

		Collection<Object> params = new ArrayList<>();
		params.add(sepVO != null ? sepVO.getNUCONFERENCIA() : recVO.getNUCONFERENCIA());

		// Conferência parcial: restringe aos produtos conferidos.
		boolean ehConferenciaParcial = (recVO != null && recVO.asBoolean("USACONFPARCIAL"));
		if (ehConferenciaParcial) {
			// This adds a second placeholder, so its parameter must be added after the first one.
			coiWhere.append("AND this.CODPROD IN (SELECT DISTINCT COI.CODPROD FROM TGWCOI COI WHERE COI.NUCONFERENCIA = ?) ");
			params.add(recVO.getNUCONFERENCIA());
		}

		Collection<DynamicVO> itensConferencia = dwfEntityFacade
				.findByDynamicFinderAsVO(new FinderWrapper("ItemConferencia", coiWhere.toString(), params.toArray()));

		// With no counted item, the conference is never valid.
		if (itensConferencia.isEmpty()) {
			return false;
		}

		boolean utilizaExplosaoLote = ((Boolean) JapeSessionContext.getProperty("br.com.meldaria.mgewms.utiliza.explosao.lote",
				Boolean.valueOf(false))).booleanValue();

		CacheCenter cacheCodBarras = CacheCenter.getInstance();

		if (recVO != null) {
			JdbcWrapper jdbc = null;
			ResultSet rset = null;

			try {
				jdbc = dwfEntityFacade.getJdbcWrapper();
				/* Obtém aqui os produtos do(s) pedido(s) para validar a conferência se deve
				 * ser gerado aviso do WMS */
				NativeSql queQtdRec = new NativeSql(jdbc);
				queQtdRec.setReuseStatements(true);
				queQtdRec.loadSql(WmsHelper.class, "queProdVendConfRec.sql");
				// Removing the marker enables the partial-conference filter in the SQL.
				// NUCONFERENCIA is bound only then.
				if (ehConferenciaParcial) {
					queQtdRec.removeSQLComment("$CONFPARCIAL$");
					queQtdRec.setNamedParameter("NUCONFERENCIA", recVO.getNUCONFERENCIA());
				}
				queQtdRec.setNamedParameter("NURECEBIMENTO", recVO.getNURECEBIMENTO());
				Timestamp dtHoje = new Timestamp(TimeUtils.getToday());

				rset = queQtdRec.executeQuery();
				boolean usaControlePesoVariavel = MGECoreParameter.getParameterAsBoolean("wms.habilita.controle.prod.peso.variavel");

				while (rset.next()) {
					BigDecimal qtdeConf = null;
					boolean usaExplosaoLote = (utilizaExplosaoLote && "S".equals(rset.getString("TIPCONTESTWMS"))
							&& "L".equals(rset.getString("TIPCONTEST")));
					boolean utilizaControle = ("S".equals(rset.getString("TIPCONTESTWMS"))
							&& ("L".equals(rset.getString("TIPCONTEST")) || "S".equals(rset.getString("TIPCONTEST"))));
					boolean aceitarDiferenca = false;

					Iterator<?> ite2 = itensConferencia.iterator();
					while (ite2.hasNext()) {
						DynamicVO coiVO = (DynamicVO) ite2.next();

						// An item counts for this row when lot explosion applies and the row has
						// no control, when control is not used, or when both trimmed controls are
						// equal.
						if (((usaExplosaoLote && StringUtils.isEmpty(rset.getString("CONTROLE"))) || !utilizaControle
								|| ComercialUtils.trimControleEstoque(coiVO.asString("CONTROLE")).equals(ComercialUtils.trimControleEstoque(rset.getString("CONTROLE")))))
						{
							CodProdCodVolPair codProdCodVolPair = cacheCodBarras.buscaPorCodBarras(coiVO.asString("CODBARRA"));

							// A barcode with no known product aborts validation instead of being
							// skipped.
							if (codProdCodVolPair == null || codProdCodVolPair.getCodProd() == null) {
								throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05078",
										new Exception("Não foi possível encontrar o produto para o código de barras '"
												+ coiVO.asString("CODBARRA") + "'."));
							}

							DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", codProdCodVolPair.codProd);
							int shelfLife = prodVO.asInt("SHELFLIFE");
							int shelfLifeMin = prodVO.asInt("SHELFLIFEMIN");
							Timestamp dtVal = coiVO.asTimestamp("DTVAL");
							// The shelf-life check runs only when SHELFLIFE is positive. If the
							// day difference is 10 and SHELFLIFEMIN is 30, the conference fails
							// unless ACEITARDIF is something other than "N".
							if (shelfLife > 0 && dtVal != null) {
								int shelfLifeAtual = TimeUtils.getDifference(dtVal, dtHoje, false);
								if (shelfLifeAtual < shelfLifeMin && ("N".equals(coiVO.asString("ACEITARDIF")))) {
									return false;
								}
							}

							if (codProdCodVolPair != null
									&& BigDecimalUtil.getValueOrZero(codProdCodVolPair.getCodProd()).longValue() == rset
									.getLong("CODPROD")) {
								if (qtdeConf == null) {
									qtdeConf = BigDecimal.ZERO;
								}
								qtdeConf = qtdeConf.add(coiVO.asBigDecimalOrZero("QTDECONF"));
								// Only the last matching item's ACEITARDIF counts for the
								// variable-weight tolerance below.
								aceitarDiferenca = "S".equals(coiVO.asString("ACEITARDIF"));
							}
						}
					}

					// Quantities are compared as doubles, so a scale difference such as 5.0
					// against 5.000 still matches. A null qtdeConf means no item matched this
					// product, which fails the conference.
					if (qtdeConf == null || qtdeConf.doubleValue() != rset.getDouble("QTDE")) {
						/* Neste caso, valida parâmetro de controle de itens com
						 * peso/unidade variável */
						if (qtdeConf != null && usaControlePesoVariavel && "S".equals(rset.getString("USACONTPESOVAR"))) {
							// Permite valor diferente quando for controlado por Peso/Unidade Variável e o
							// usuário aceitar a diferença.
							if (!aceitarDiferenca) {
								return false;
							}
						} else {
							return false;
						}
					}
				}
			} finally {
				// This runs on every early return as well.
				JdbcUtils.closeResultSet(rset);
				JdbcWrapper.closeSession(jdbc);
			}
		} else if (sepVO != null) {
			boolean utilizaControleGlobal = ((Boolean) MGECoreParameter.getParameter("com.utiliza.controle")).booleanValue();
			/* Obtém aqui os produtos da separação para validar a conferência se
			 * deve ser gerado aviso do WMS */
			JdbcWrapper jdbc = null;
			ResultSet rset = null;
			try {
				jdbc = dwfEntityFacade.getJdbcWrapper();
				NativeSql sql = new NativeSql(jdbc);
				sql.loadSql(WmsHelper.class, "queProdVendConf.sql");
				sql.setNamedParameter("NUSEPARACAO", sepVO.getNUSEPARACAO());

				sql.removeSQLComment("$VALCONFSEP$");
				rset = sql.executeQuery();

				while (rset.next()) { // Este while é por produto + controle da nota.
					long codProd = rset.getLong("CODPROD");
					// Localiza prodVO
					DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
							new Object[] { BigDecimal.valueOf(codProd) });
					boolean utilizaControle = ("S".equals(prodVO.asString("TIPCONTESTWMS"))
							&& ("L".equals(prodVO.asString("TIPCONTEST")) || "S".equals(prodVO.asString("TIPCONTEST"))));
					// For example, 1.23456 becomes 1.2346. The counted total is not rounded.
					BigDecimal qtdeNota = rset.getBigDecimal("QTDE").setScale(4, RoundingMode.HALF_UP);
					int codLocal = rset.getInt("CODLOCAL");
					String controleNota = ComercialUtils.trimControleEstoque(rset.getString("CONTROLE"));
					boolean utilizaExpLoteSep = "S".equals(rset.getString("UTILIZAEXPLOTESEP"));

					BigDecimal qtdeConf = null;
					Iterator<?> ite2 = itensConferencia.iterator();
					while (ite2.hasNext()) {
						DynamicVO coiVO = (DynamicVO) ite2.next();

						// Buscando a quantidade de peças conferidas para o produto/controle.
						BigDecimal qtdPecas = coiVO.asBigDecimalOrZero("QTDPECAS");
						String controle = ComercialUtils.trimControleEstoque(coiVO.asString("CONTROLE"));

						// The ROM count for this conference, product and control must equal the
						// QTDPECAS the item recorded. The result is used only when the item's
						// CODPROD is the current row's product.
						if (qtdPecas.intValue() > 0) {
							NativeSql queBuscaQtdPecas = null;
							ResultSet rsQtdPecas = null;
							try {
								queBuscaQtdPecas = new NativeSql(jdbc);
								queBuscaQtdPecas.appendSql(" SELECT COUNT(1) AS QTDPECAS  ");
								queBuscaQtdPecas.appendSql("   FROM TGWROM ROM ");
								queBuscaQtdPecas.appendSql("  INNER JOIN TGWSEP SEP ON (SEP.NUSEPARACAO = ROM.NUSEPARACAO) ");
								queBuscaQtdPecas.appendSql("  WHERE SEP.NUCONFERENCIA = :NUCONFERENCIA ");
								queBuscaQtdPecas.appendSql("    AND ROM.CODPROD = :CODPROD ");
								queBuscaQtdPecas.appendSql("    AND ROM.CONTROLE = :CONTROLE ");

								queBuscaQtdPecas.setNamedParameter("NUCONFERENCIA", coiVO.asBigDecimal("NUCONFERENCIA"));
								queBuscaQtdPecas.setNamedParameter("CODPROD", codProd);
								queBuscaQtdPecas.setNamedParameter("CONTROLE", coiVO.asString("CONTROLE"));

								rsQtdPecas = queBuscaQtdPecas.executeQuery();

								if (codProd == coiVO.asLong("CODPROD")) {
									if (rsQtdPecas.next()) {
										if (qtdPecas.longValue() != rsQtdPecas.getLong("QTDPECAS")) {
											return false;
										}
									}
								}
							} finally {
								// Only the per-item statement is released here. The outer session
								// stays open for the remaining rows.
								NativeSql.releaseResources(queBuscaQtdPecas);
								JdbcUtils.closeResultSet(rsQtdPecas);
							}
						}

						CodProdCodVolPair codProdCodVolPair = cacheCodBarras.buscaPorCodBarras(coiVO.asString("CODBARRA"));

						if (codProdCodVolPair == null || codProdCodVolPair.getCodProd() == null) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05078",
									new Exception("Não foi possível encontrar o produto para o código de barras '"
											+ coiVO.asString("CODBARRA") + "'."));
						}

						boolean possuiControle = utilizaControleGlobal && StringUtils.getEmptyAsNull(codProdCodVolPair.getControle()) != null;

						// Ignora itens com controle divergente da nota ou de outro produto/local.
						if ((!utilizaExpLoteSep && !ComercialUtils.trimControleEstoque(controle).equals(controleNota))
								|| ((!utilizaExpLoteSep || (utilizaExplosaoLote && possuiControle)) && (utilizaControle || possuiControle)
										&& !ComercialUtils.trimControleEstoque(coiVO.asString("CONTROLE")).equals(controleNota))
								|| !(codProdCodVolPair != null && BigDecimalUtil.getValueOrZero(codProdCodVolPair.getCodProd()).intValue() == codProd
										&& BigDecimalUtil.getValueOrZero(codProdCodVolPair.getCodLocal()).intValue() == codLocal))
							continue;

						// Once any item matches, the total starts at zero. A matched item that
						// adds nothing still yields 0, which is then compared with the invoice
						// quantity.
						if (qtdeConf == null) {
							qtdeConf = BigDecimal.ZERO;
						}
						if (utilizaExpLoteSep) {
							// Under lot explosion, only items whose control equals the invoice
							// control add to the total, and never when that control is
							// "#EXPLOTESEP".
							if (controleNota.equals(controle) && !controleNota.equals("#EXPLOTESEP")) {
								qtdeConf = qtdeConf.add(coiVO.asBigDecimalOrZero("QTDECONF"));
							}
						} else {
							qtdeConf = qtdeConf.add(coiVO.asBigDecimalOrZero("QTDECONF"));
						}
					}
					// Se divergiu a quantidade, a conferência não é válida.
					if (qtdeConf == null || qtdeConf.doubleValue() != qtdeNota.doubleValue()) {
						return false;
					}
				}
			} finally {
				JdbcUtils.closeResultSet(rset);
				JdbcWrapper.closeSession(jdbc);
			}
		}
		return true;
	}

	/**
	 * Indica que a data de validade conferida ou movimentada difere do que o
	 * endereço aceita.
	 */
	public static class DataValidadeDiferenteException extends Exception {

		public DataValidadeDiferenteException() {
			super();
		}

		public DataValidadeDiferenteException(String message) {
			super(message);
		}

		public DataValidadeDiferenteException(String message, Throwable cause) {
			super(message, cause);
		}

		public DataValidadeDiferenteException(Throwable cause) {
			super(cause);
		}

	}

	public static boolean validaConferencia(SeparacaoVO sepVO, RecebimentoVO recVO, Boolean verificaEntrada)
			throws Exception {

		// Callers validate one conference at a time, either a separation or a receipt. Passing
		// both is rejected before any query runs.
		if ((sepVO != null) && (recVO != null)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05077",
					new Exception("Erro interno: deve-se validar uma separação ou um recebimento por vez."));
		}

		// A FLOWRACK separation is accepted without checking any counted item.
		if ((sepVO != null) && "S".equals(sepVO.getFLOWRACK()))
			return true;

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		// Itens conferidos que não são recontagem nem ignorados (exceto itens FLOWRACK)
		StringBuffer coiWhere = new StringBuffer();
		coiWhere.append("this.NUCONFERENCIA = ? ");
		coiWhere.append("AND this.RECONTAGEM = 'N' ");
		coiWhere.append("AND this.IGNORAR = 'N' ");
		coiWhere.append("AND this.QTDECONF <> 0 ");
		coiWhere.append("AND this.CODBARRA <> 'FLOWRACK' ");

		Collection<Object> params = new ArrayList<Object>();
		params.add((sepVO != null) ? sepVO.getNUCONFERENCIA() : recVO.getNUCONFERENCIA());

		boolean ehConferenciaParcial = (recVO != null) && recVO.asBoolean("USACONFPARCIAL");

		// This adds a second bind of the same conference number. The order of params must follow
		// the order of the ? placeholders.
		if (ehConferenciaParcial) {
			coiWhere.append(
					"AND this.CODPROD IN (SELECT DISTINCT COI.CODPROD FROM TGWCOI COI WHERE COI.NUCONFERENCIA = ?) ");
			params.add(recVO.getNUCONFERENCIA());
		}

		Collection<DynamicVO> itensConferencia = dwfEntityFacade
				.findByDynamicFinderAsVO(new FinderWrapper("ItemConferencia", coiWhere.toString(), params.toArray()));

		// A conference with no counted items is never valid.
		if (itensConferencia.isEmpty())
			return false;

		// The property defaults to false when it is absent from the session.
		boolean utilizaExplosaoLote = (Boolean) JapeSessionContext.getProperty("br.com.meldaria.mgewms.utiliza.explosao.lote", false);

		CacheCenter cacheCodBarras = CacheCenter.getInstance();

		if (recVO != null) {
			JdbcWrapper jdbc = null;
			ResultSet rset = null;
			try { // REC
				jdbc = dwfEntityFacade.getJdbcWrapper();
				NativeSql queQtdRec = new NativeSql(jdbc);
				queQtdRec.setReuseStatements(true);
				queQtdRec.loadSql(WmsHelper.class, "queProdVendConfRecEntrada.sql");
				// The NUCONFERENCIA named parameter is bound only when the $CONFPARCIAL$ section
				// is enabled.
				if (ehConferenciaParcial) {
					queQtdRec.removeSQLComment("$CONFPARCIAL$");
					queQtdRec.setNamedParameter("NUCONFERENCIA", recVO.getNUCONFERENCIA());
				}
				queQtdRec.setNamedParameter("NURECEBIMENTO", recVO.getNURECEBIMENTO());
				queQtdRec.setNamedParameter("SEQUENCIA_COI", retornaUltimaSequenciaTGWCOI(recVO.getNURECEBIMENTO()));

				Timestamp dtHoje = new Timestamp(TimeUtils.getToday());

				if (!paramUSARECCUMCONENT) {
					// Sem o parametro USARECCUMCONENT, habilita o trecho UTILIZA_CONTROLE da consulta
					queQtdRec.removeSQLComment("UTILIZA_CONTROLE");
				}
				rset = queQtdRec.executeQuery();
				boolean usaControlePesoVariavel = MGECoreParameter
						.getParameterAsBoolean("wms.habilita.controle.prod.peso.variavel");
				while (rset.next()) {
					BigDecimal qtdeConf = null;
					boolean usaExplosaoLote = utilizaExplosaoLote && ("S".equals(rset.getString("TIPCONTESTWMS"))
							&& ("L".equals(rset.getString("TIPCONTEST"))));
					
					// Lot explosion needs lot control ('L'). Control matching covers both 'L' and
					// 'S'.
					boolean utilizaControle = "S".equals(rset.getString("TIPCONTESTWMS")) && 
							( "L".equals(rset.getString("TIPCONTEST")) || "S".equals(rset.getString("TIPCONTEST")) );
					boolean aceitarDiferenca = false;
					// Every row rescans all conference items and sums QTDECONF over those of its
					// product.
					Iterator<?> ite2 = itensConferencia.iterator();
					while (ite2.hasNext()) {
						DynamicVO coiVO = (DynamicVO) ite2.next();

						// Considera o item quando nao usa controle, quando usa explosao de lote sem controle
						// na linha ou quando o controle bate
						if ((usaExplosaoLote && StringUtils.isEmpty(rset.getString("CONTROLE")))
								|| (!utilizaControle
										 || ComercialUtils.trimControleEstoque(coiVO.asString("CONTROLE"))
												.equals(ComercialUtils.trimControleEstoque(rset.getString("CONTROLE"))))) {
	
							CodProdCodVolPair codProdCodVolPair;
							codProdCodVolPair = cacheCodBarras.buscaPorCodBarras(coiVO.asString("CODBARRA"));						
	
							// An unknown barcode aborts the whole validation with an error instead
							// of returning false.
							if ((codProdCodVolPair == null) || (codProdCodVolPair.getCodProd() == null)) {
								throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05078",
										new Exception("Não foi possível encontrar o produto para o código de barras '"
												+ coiVO.asString("CODBARRA") + "'."));
							}
	
							DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
									codProdCodVolPair.codProd);
	
							// Obtem os dados para o calculo de diferenca entre as datas nas linhas abaixo
							int shelfLife = prodVO.asInt("SHELFLIFE");
							int shelfLifeMin = prodVO.asInt("SHELFLIFEMIN");
							Timestamp dtVal = coiVO.asTimestamp("DTVAL");
	
							// Se shelfLife ( Dias para consumo ) e data de validade foram informados e os
							// dias restantes forem menores que o shelfLifeMin, a conferencia so e valida
							// quando o item aceita diferenca
							if ((shelfLife > 0) && (dtVal != null)) {
								// This check runs before the product match below, so it applies to
								// every item that passes the control filter. For example, a
								// difference of 10 days with SHELFLIFEMIN 15 and ACEITARDIF 'N'
								// fails the conference at once.
								int shelfLifeAtual = TimeUtils.getDifference(dtVal, dtHoje, false);
								if ((shelfLifeAtual < shelfLifeMin) && ("N".equals(coiVO.asString("ACEITARDIF")))) {
									return false;
								}
							}
	
							// The null check on the pair is already guaranteed by the error above.
							if ((codProdCodVolPair != null) && (BigDecimalUtil
									.getValueOrZero(codProdCodVolPair.getCodProd()).longValue() == rset.getLong("CODPROD"))) {
								if (qtdeConf == null)
									qtdeConf = BigDecimal.ZERO;
								qtdeConf = qtdeConf.add(coiVO.asBigDecimalOrZero("QTDECONF"));
	
								// O ultimo item considerado define se a diferenca de quantidade e aceita
								aceitarDiferenca = "S".equals(coiVO.asString("ACEITARDIF"));
							}
						}
						
					}

					// Quantities are compared as doubles, so scale is ignored: 10.000 equals 10.
					if (qtdeConf == null || qtdeConf.doubleValue() != rset.getDouble("QTDE")) {
						// A row with no matching item always fails. A quantity difference is
						// tolerated only for a variable-weight product while the parameter is on,
						// and only if the last matched item has ACEITARDIF 'S'.
						if (qtdeConf == null || (!usaControlePesoVariavel || !"S".equals(rset.getString("USACONTPESOVAR"))))
							return false;
						if (!aceitarDiferenca)
							return false;
					}
				} // REC
			} finally {
				// Closing happens in finally so the session is released even when an item check
				// returns early or throws.
				JdbcUtils.closeResultSet(rset);
				JdbcWrapper.closeSession(jdbc);
			}
		} else if (sepVO != null) {
			boolean utilizaControle = (Boolean) MGECoreParameter.getParameter("com.utiliza.controle");
			
			JdbcWrapper jdbc = null;
			ResultSet rset = null;
			try { // SEP
				jdbc = dwfEntityFacade.getJdbcWrapper();
				NativeSql sql = new NativeSql(jdbc);
				sql.loadSql(WmsHelper.class, "queProdVendConf.sql");
				sql.setNamedParameter("NUSEPARACAO", sepVO.getNUSEPARACAO());
				sql.removeSQLComment("$VALCONFSEP$");
				rset = sql.executeQuery();

				while (rset.next()) {
					long codProd = rset.getLong("CODPROD");
					DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
							new Object[] { BigDecimal.valueOf(codProd) });
					boolean utilizaControleEst = "S".equals(prodVO.asString("TIPCONTESTWMS"))
							&& ("L".equals(prodVO.asString("TIPCONTEST")) || "S".equals(prodVO.asString("TIPCONTEST")));
					// Scale 4 with half-up rounding: 2.50005 becomes 2.5001 before the comparison
					// below.
					BigDecimal qtdeNota = rset.getBigDecimal("QTDE").setScale(4, BigDecimal.ROUND_HALF_UP);
					int codLocal = rset.getInt("CODLOCAL");
					String controleNota = ComercialUtils.trimControleEstoque(rset.getString("CONTROLE"));
					boolean utilizaExpLoteSep = "S".equals(rset.getString("UTILIZAEXPLOTESEP"));
					BigDecimal qtdeConf = null;

					Iterator<?> ite2 = itensConferencia.iterator();
					while (ite2.hasNext()) {
						DynamicVO coiVO = (DynamicVO) ite2.next();

						// Quando ha quantidade de pecas, ela deve bater com a contagem do romaneio (TGWROM)
						BigDecimal qtdPecas = coiVO.asBigDecimalOrZero("QTDPECAS");
						String controle = coiVO.asString("CONTROLE");
						
						// intValue truncates, so only a piece count of at least 1 is checked
						// against the TGWROM rows.
						if (qtdPecas.intValue() > 0) {
							NativeSql queBuscaQtdPecas = null;
							ResultSet rsQtdPecas = null;
							
							try {
								// The count query shares the outer session. Only its statement and
								// result set are released in the finally block.
								queBuscaQtdPecas = new NativeSql(jdbc);
								queBuscaQtdPecas.appendSql(" SELECT COUNT(1) AS QTDPECAS  ");
								queBuscaQtdPecas.appendSql("   FROM TGWROM ROM ");
								queBuscaQtdPecas.appendSql("  INNER JOIN TGWSEP SEP ON (SEP.NUSEPARACAO = ROM.NUSEPARACAO) ");
								queBuscaQtdPecas.appendSql("  WHERE SEP.NUCONFERENCIA = :NUCONFERENCIA ");   
								queBuscaQtdPecas.appendSql("    AND ROM.CODPROD = :CODPROD ");   
								queBuscaQtdPecas.appendSql("    AND ROM.CONTROLE = :CONTROLE ");   
								
								queBuscaQtdPecas.setNamedParameter("NUCONFERENCIA", coiVO.asBigDecimal("NUCONFERENCIA"));
								queBuscaQtdPecas.setNamedParameter("CODPROD", codProd);
								queBuscaQtdPecas.setNamedParameter("CONTROLE", coiVO.asString("CONTROLE"));
							
								rsQtdPecas = queBuscaQtdPecas.executeQuery();
								
								// The romaneio count is compared only for items of this row's
								// product.
								if (codProd == coiVO.asLong("CODPROD") && rsQtdPecas.next()) {
									if(qtdPecas.longValue() != rsQtdPecas.getLong("QTDPECAS")) {
										return false;
									}
								}
							} finally {
								NativeSql.releaseResources(queBuscaQtdPecas);
								JdbcUtils.closeResultSet(rsQtdPecas);
							}
						}
						
						CodProdCodVolPair codProdCodVolPair = cacheCodBarras
								.buscaPorCodBarras(coiVO.asString("CODBARRA")); 
						
						if ((codProdCodVolPair == null) || (codProdCodVolPair.getCodProd() == null)) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05078",
									new Exception("Não foi possível encontrar o produto para o código de barras '"
											+ coiVO.asString("CODBARRA") + "'."));
						}
						
						// Control counts as present only when the parameter is on and the barcode
						// carries a non-empty control.
						boolean possuiControle = utilizaControle && StringUtils.getEmptyAsNull(codProdCodVolPair.getControle()) != null;
						
						// Ignora o item quando o controle nao bate com o da nota: sem explosao de lote na
						// separacao, ou com explosao de lote e controle informado no codigo de barras
						if (!utilizaExpLoteSep && (!ComercialUtils.trimControleEstoque(controle).equals(controleNota))
								|| ((!utilizaExpLoteSep || (utilizaExplosaoLote && possuiControle))
										&& (utilizaControleEst || possuiControle)
										&& !ComercialUtils.trimControleEstoque(coiVO.asString("CONTROLE")).equals(controleNota))) {
							continue;
						}

						// An item adds to the total only if its barcode resolves to both this
						// product and this local. Items counted in another local are left out.
						if ((codProdCodVolPair != null)
								&& (BigDecimalUtil
										.getValueOrZero(codProdCodVolPair.getCodProd()).intValue() == codProd)
								&& (BigDecimalUtil
										.getValueOrZero(codProdCodVolPair.getCodLocal()).intValue() == codLocal)) {
							if (qtdeConf == null)
								qtdeConf = BigDecimal.ZERO;
							qtdeConf = qtdeConf.add(coiVO.asBigDecimalOrZero("QTDECONF"));
						}
					}
					// A product with no matching counted item, or a total that differs from the
					// scaled note quantity, fails the separation.
					if (qtdeConf == null || qtdeConf.doubleValue() != qtdeNota.doubleValue()) {
						return false;
					}
				} // SEP
			} finally {
				JdbcUtils.closeResultSet(rset);
				JdbcWrapper.closeSession(jdbc);
			}
		}
		return true;
	}

	public static boolean validaConferenciaEntrada(RecebimentoVO recVO) throws Exception {
		return validaConferencia(null, recVO);
	}

	public static boolean validaConferenciaEntrada(RecebimentoVO recVO, Boolean verificaEntrada) throws Exception {
		return validaConferencia(null, recVO, verificaEntrada);
	}

	public static boolean validaConferenciaSaida(SeparacaoVO sepVO) throws Exception {
		return validaConferencia(sepVO, null);
	}

	/**
	 * Retorna a última sequência do TGWCOI do recebimento, ou zero se não houver.
	 */
	private static BigDecimal retornaUltimaSequenciaTGWCOI(BigDecimal nuRecebimento) throws Exception {
		JdbcWrapper jdbc = null;
		ResultSet rset = null;
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		BigDecimal sequencia = BigDecimal.ZERO;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			NativeSql queSequencia = new NativeSql(jdbc);

			queSequencia.loadSql(WmsHelper.class, "queUltSequeTGWCOI.sql");
			queSequencia.setNamedParameter("NURECEBIMENTO", nuRecebimento);
			rset = queSequencia.executeQuery();

			if (rset.next()) {
				sequencia = rset.getBigDecimal("SEQUENCIA");
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
			JdbcWrapper.closeSession(jdbc);
		}
		return sequencia;
	}

	/**
	 * Valida se a nova data de validade é aceita pelo endereço conforme a regra
	 * DTVALDIF do produto, lançando erro ou retornando false conforme lancarErro.
	 */
	public static boolean validarDtVal(Timestamp dtValAntiga, Timestamp dtValNova, DynamicVO prodVO, BigDecimal codEnd,
			boolean lancarErro, EntityFacade dwfEntityFacade) throws DataValidadeDiferenteException, Exception {
		// Missing dates, or identical instants, are always accepted without reading DTVALDIF.
		if ((dtValAntiga != null) && (dtValNova != null) && (dtValAntiga.getTime() != dtValNova.getTime())) {
			// With 'N', any difference, even of milliseconds, is rejected. Values other than N, S,
			// Q and M accept any difference.
			String dtValDif = prodVO.asString("DTVALDIF");
			int diferencaEmDias = TimeUtils.getDifference(dtValAntiga, dtValNova);
			if ("N".equals(dtValDif)) {
				if (lancarErro) {
					throw (DataValidadeDiferenteException) SKError.registry(TSLevel.ERROR, "CORE_E05082",
							new DataValidadeDiferenteException("O endereço " + getDescricaoEndereco(codEnd, dwfEntityFacade)
									+ " não aceita datas de validade diferentes."));
				} else {
					return false;
				}
			} else if ("S".equals(dtValDif)) {
				// The limits are strict: for 'S', 7 days passes and 8 fails. 'Q' and 'M' work the
				// same way with 15 and 30.
				if (diferencaEmDias > 7) {
					if (lancarErro) {
						throw (DataValidadeDiferenteException) SKError.registry(TSLevel.ERROR, "CORE_E05081",
								new DataValidadeDiferenteException(
										"O endereço " + getDescricaoEndereco(codEnd, dwfEntityFacade) 
												+ " não aceita datas de validade de semanas diferentes."));
					} else {
						return false;
					}
				}
			} else if ("Q".equals(dtValDif)) {
				if (diferencaEmDias > 15) {
					if (lancarErro) {
						throw (DataValidadeDiferenteException) SKError.registry(TSLevel.ERROR, "CORE_E05080",
								new DataValidadeDiferenteException(
										"O endereço " + getDescricaoEndereco(codEnd, dwfEntityFacade) 
												+ " não aceita datas de validade de quinzenas diferentes."));
					} else {
						return false;
					}
				}
			} else if ("M".equals(dtValDif)) {
				if (diferencaEmDias > 30) {
					if (lancarErro) {
						throw (DataValidadeDiferenteException) SKError.registry(TSLevel.ERROR, "CORE_E05079",
								new DataValidadeDiferenteException("O endereço " + getDescricaoEndereco(codEnd, dwfEntityFacade)
										+ " não aceita datas de validade de meses diferentes."));
					} else {
						return false;
					}
				}
			}
			return true;
		} else {
			return true;
		}
	}

	public static String getDescricaoEndereco(BigDecimal codEnd, EntityFacade dwfEntityFacade) throws Exception {
		// This is used only to build the error messages above.
		DynamicVO endVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EnderecoArmazenagem", codEnd);
		return endVO.asString("ENDERECO") + " - " + endVO.asString("DESCREND");
	}

	/*
	 * Impede o faturamento do pedido enquanto existirem itens a enviar para o WMS.
	 */
	public static void validarFaturamentoWMS(BigDecimal nuNota, JdbcWrapper jdbc) throws Exception {
		// Blocks billing by throwing, never by returning a flag.
		if (existemItensEnviarWMS(nuNota, jdbc)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05083", new Exception(
					"O pedido número único: " + nuNota + " não está liberado para faturamento." + "Existem itens que não foram enviados para Separação no WMS."));
		}
	}

    public static class CheckoutNaoEnviadoException extends Exception
    {
        public CheckoutNaoEnviadoException()
        {
            super();
        }

        public CheckoutNaoEnviadoException(String message)
        {
            super(message);
        }

        public CheckoutNaoEnviadoException(String message, Throwable cause)
        {
            super(message, cause);
        }

        public CheckoutNaoEnviadoException(Throwable cause)
        {
            super(cause);
        }
    }

    /**
     * Blocks the note while any linked WMS receipt (when tipAtualWms is "E") or non-cancelled
     * separation is still pending. It throws on the first blocking record found, so later records
     * are not checked. tipMov picks the message prefix; a value matching none of the lists leaves
     * the prefix empty. A null tipMov makes indexOf throw NullPointerException.
     */
    public static void validaSituacaoWMS(BigDecimal nuNota, String tipMov, String tipAtualWms, JdbcWrapper jdbc) throws Exception {
        String msg = "";
        if ("V-C-Q".indexOf(tipMov) >= 0) {
            msg = "Nota nro único: " + nuNota + " não está liberada para devolução. ";
        } else if ("P-O".indexOf(tipMov) >= 0) {
            msg = "Pedido nro único: " + nuNota + " não está liberado para faturamento. ";
        } else if ("J".equals(tipMov)) {
            msg = "Pedido nro único: " + nuNota + " não está liberado para entrega. ";
        }
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        if ("E".equals(tipAtualWms)) {
            NativeSql queRecMultiplasNotas = new NativeSql(jdbc);
            queRecMultiplasNotas.appendSql("SELECT DISTINCT NURECEBIMENTO FROM TGWRXN WHERE NUNOTA = :NUNOTA");
            queRecMultiplasNotas.setNamedParameter("NUNOTA", nuNota);
            ResultSet rset = queRecMultiplasNotas.executeQuery();
            while (rset.next()) {
                DynamicVO recVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Recebimento", new Object[]{rset.getBigDecimal("NURECEBIMENTO")});
                int situacao = recVO.asInt("SITUACAO");
                int nuRecebimento = recVO.asInt("NURECEBIMENTO");
                // Receipts in situations above 4 never block.
                if (situacao <= 4) {
                    switch (situacao) {
                        case 0:
                            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05689", new Exception(msg + "Recebimento: " + nuRecebimento + " no WMS aguardando conferência."));
                        case 1:
                            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05690", new Exception(msg + "Recebimento: " + nuRecebimento + " no WMS em processo de conferência."));
                        case 2:
                            // STATUSCONF 3 means recount. Otherwise the conference check chooses
                            // between the "divergences" and "not finished" messages; both throw,
                            // so case 2 never falls through.
                            if (recVO.asInt("STATUSCONF") == 3)
                                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05090", new Exception(msg + "Recebimento: " + nuRecebimento + " no WMS aguardando recontagem."));
                            if (!WmsHelper.validaConferenciaEntrada((RecebimentoVO) recVO.wrapInterface(RecebimentoVO.class))) {
                                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05089", new Exception(msg + "Conferência do Recebimento: " + nuRecebimento + " no WMS com divergências."));
                            } else {
                                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05088", new Exception(msg + "Conferência do Recebimento: " + nuRecebimento + " no WMS não foi finalizada."));
                            }
                        case 3:
                            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05691", new Exception(msg + "Recebimento: " + nuRecebimento + " no WMS aguardando armazenagem."));
                        case 4:
                            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05692", new Exception(msg + "Recebimento: " + nuRecebimento + ". Armazenagem das mercadorias no WMS ainda não foi concluído."));
                    }
                }
            }
        } else {
            boolean permiteFaturarAntes = MGECoreParameter.getParameterAsBoolean("mgewms.faturar.antes.conferencia.volume");
            boolean formacaoVolumesPosConferencia = MGECoreParameter.getParameterAsBoolean("wms.formacao.volumes.pos.conferencia");
            NativeSql queSeparacoes = new NativeSql(jdbc);
            queSeparacoes.appendSql("SELECT DISTINCT NUSEPARACAO FROM TGWSXN WHERE NUNOTA = :NUNOTA AND STATUSNOTA <> 'C'");
            queSeparacoes.setNamedParameter("NUNOTA", nuNota);
            ResultSet rset = queSeparacoes.executeQuery();
            while (rset.next()) {
                DynamicVO sepVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Separacao", new Object[]{rset.getBigDecimal("NUSEPARACAO")});
                String destFinal = null;
                try {
                    DynamicVO conVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ConferenciaCega", new Object[]{sepVO.asBigDecimalOrZero("NUCONFERENCIA")});
                    destFinal = conVO.asString("DESTFINAL");
                } catch (FinderException e) { }
                int situacao = sepVO.asInt("SITUACAO");
                int nuSeparacao = sepVO.asInt("NUSEPARACAO");
                // Situations 5 and 7 are the only ones above 4 that can block. Situation 5 blocks
                // only when a blind conference is linked and its DESTFINAL is "N". Situation 6 and
                // anything above 7 let the note through.
                if (situacao <= 4 || situacao == 7 || (situacao == 5 && sepVO.asInt("NUCONFERENCIA") != 0 && "N".equals(destFinal))) {
                    switch (situacao) {
                        case 0:
                            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05684", new Exception(msg + "Separação: " + nuSeparacao + " aguardando separação no WMS."));
                        case 1:
                            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05685", new Exception(msg + "Separação: " + nuSeparacao + " em processo de Separação no WMS."));
                        case 2:
                            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05686", new Exception(msg + "Separação: " + nuSeparacao + " aguardando conferência no WMS."));
                        case 3:
                            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05687", new Exception(msg + "Separação: " + nuSeparacao + " em processo de conferência no WMS."));
                        case 4:
                            if (situacao == 3) {
                                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05086", new Exception(msg + "Separação: " + nuSeparacao + " aguardando recontagem no WMS."));
                            } else if (!WmsHelper.validaConferenciaSaida((SeparacaoVO) sepVO.wrapInterface(SeparacaoVO.class))) {
                                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05085", new Exception(msg + "Separação: " + nuSeparacao + ". Conferência no WMS com divergências."));
                            } else {
                                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05084", new Exception(msg + "Separação: " + nuSeparacao + ". Conferência no WMS não foi finalizada."));
                            }
                        // This is the only case that throws CheckoutNaoEnviadoException instead of
                        // a plain Exception, so callers can catch it apart from the other blocking
                        // states.
                        case 5:
                            throw (WmsHelper.CheckoutNaoEnviadoException) SKError.registry(TSLevel.ERROR, "CORE_E05688", new WmsHelper.CheckoutNaoEnviadoException(msg + "Separação: " + nuSeparacao + ". Conferência no checkout ainda não foi enviada para Doca."));
                        // Blocks unless the "invoice before volume conference" parameter is on.
                        // The post-conference volume formation parameter only chooses which
                        // message is raised.
                        case 7:
                            if (!permiteFaturarAntes) {
                                if (formacaoVolumesPosConferencia)
                                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07688", new Exception(msg + "Separação: " + nuSeparacao + ".Aguardando Formação de Volumes."));
                                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05087", new Exception(msg + "Separação: " + nuSeparacao + ". Aguardando conferência de Volumes."));
                            }
                            break;
                    }
                }
            }
        }
    }

    /**
     * Copies every dependency that points at the original task item onto the new item. The copy's
     * QTDDEP is scaled by the share the old QTDDEP had of qtdOrigBK, rounded up and capped at the
     * new QTDORIG. Example: QTDDEP 6, qtdOrigBK 10 and new QTDORIG 4 give 0.6 * 4 = 2.4, so QTDDEP
     * is 3. qtdOrigBK must not be zero, or divide throws ArithmeticException. The original
     * dependency rows are left in place.
     */
    private static void ajustarDependencias(EntityFacade dwfEntityFacade, BigDecimal nuTarefa, BigDecimal sequencia, BigDecimal qtdOrigBK, DynamicVO ittNovoVO) throws Exception {
        Collection<DynamicVO> depOrig = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TarefaDependente", "this.NUTAREFADEP = ? AND this.SEQUENCIADEP = ?", new Object[]{nuTarefa, sequencia}));
        MathContext mc16 = new MathContext(16, RoundingMode.HALF_UP);
        for (DynamicVO depVO : depOrig) {
            BigDecimal qtdDepOrig = depVO.asBigDecimal("QTDDEP");
            BigDecimal indDep = qtdDepOrig.divide(qtdOrigBK, mc16);
            BigDecimal novoQtdDep = BigDecimal.valueOf(Math.ceil(ittNovoVO.asBigDecimal("QTDORIG").multiply(indDep, mc16).doubleValue()));
            novoQtdDep = novoQtdDep.min(ittNovoVO.asBigDecimal("QTDORIG"));
            DynamicVO novoDepVO = depVO.buildClone();
            // The key is cleared so createEntity stores the clone as a new row instead of
            // targeting the source dependency.
            novoDepVO.setPrimaryKey(null);
            novoDepVO.setProperty("NUTAREFADEP", ittNovoVO.asBigDecimal("NUTAREFA"));
            novoDepVO.setProperty("SEQUENCIADEP", ittNovoVO.asBigDecimal("SEQUENCIA"));
            novoDepVO.setProperty("QTDDEP", novoQtdDep);
            dwfEntityFacade.createEntity("TarefaDependente", (EntityVO) novoDepVO);
        }
    }

    private static void ajustarDependencias(EntityFacade dwfEntityFacade, WmsHelper.ItemTarefa itemTarefa, DynamicVO ittNovoVO) throws Exception {
        ajustarDependencias(dwfEntityFacade, itemTarefa.nuTarefa, BigDecimal.valueOf(itemTarefa.sequencia), itemTarefa.qtdOrigBK, ittNovoVO);
    }

    /**
     * Splits qtdUnPad (in the standard unit) into a split part and a remainder, each expressed in
     * origin, destination and standard units. Every conversion is truncated by intValue. The
     * split's standard quantity is recomputed from the truncated origin quantity, so any part lost
     * there stays in the remainder. Example: if one origin unit equals 12 standard units and
     * qtdSplitUnPad is 30, qtdOrigSplit is 2, qtdSplitUnPad becomes 24, and qtdUnPad keeps the
     * total minus 24.
     */
    private static WmsHelper.ItemSplit buildItemSplit(DynamicVO prodVO, int qtdSplitUnPad, int qtdUnPad, String controle, String codVolOrig, String codVolDest, String codVolUnPad) throws Exception {
        WmsHelper.ItemSplit itemSplit = new WmsHelper.ItemSplit();
        itemSplit.qtdOrigSplit = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(prodVO, BigDecimal.valueOf(qtdSplitUnPad), controle, codVolUnPad, codVolOrig).intValue();
        itemSplit.qtdDestSplit = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(prodVO, BigDecimal.valueOf(itemSplit.qtdOrigSplit), controle, codVolOrig, codVolDest).intValue();
        itemSplit.qtdSplitUnPad = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(prodVO, BigDecimal.valueOf(itemSplit.qtdOrigSplit), controle, codVolOrig, codVolUnPad).intValue();
        itemSplit.qtdUnPad = qtdUnPad - itemSplit.qtdSplitUnPad;
        itemSplit.qtdOrig = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(prodVO, BigDecimal.valueOf(itemSplit.qtdUnPad), controle, codVolUnPad, codVolOrig).intValue();
        itemSplit.qtdDest = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(prodVO, BigDecimal.valueOf(itemSplit.qtdUnPad), controle, codVolUnPad, codVolDest).intValue();
        return itemSplit;
    }

    /**
     * Returns the last unit in the list from buscaUnidadesVolume. A null product or a null list
     * gives null.
     */
    private static String buscaMaiorUnidadeVolume(ProdutoVO produtoVO) throws Exception{
        if (produtoVO == null){
            return null;
        }
        List<String> unidades = buscaUnidadesVolume( produtoVO, false);
        return unidades != null ?  unidades.get( unidades.size() - 1) : null;
    }

    /**
     * Copies each executor of the original task onto the new task. CHAVE is set to the separation
     * number.
     */
    private static void criarExecutanteTarefaVo(BigDecimal nuTarefa, BigDecimal nuTarefaOrig, BigDecimal nuSeparacao, EntityFacade dwfEntityFacade) throws Exception {
        Collection<PersistentLocalEntity> executanteTarefas = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ExecutanteTarefa", "this.NUTAREFA = ? ", new Object[] {
        		nuTarefaOrig }));
        for (PersistentLocalEntity executanteTarefa : executanteTarefas) {
          DynamicVO executanteTarefaVO = (DynamicVO)executanteTarefa.getValueObject();
          DynamicVO novaExecutanteTarefaVO = executanteTarefaVO.buildClone();
          novaExecutanteTarefaVO.setProperty("NUTAREFA", nuTarefa);
          novaExecutanteTarefaVO.setProperty("CHAVE", nuSeparacao);

          dwfEntityFacade.createEntity("ExecutanteTarefa", (EntityVO)novaExecutanteTarefaVO);
        }
      }

    /**
     * The clone drops references, primary key and NUSEPARACAO, so it is stored as a new separation
     * tied to the new task. TIPOSPLIT is set to 1.
     */
    private static DynamicVO criarNovaSeparacaoVo(DynamicVO sepAntigaVO, BigDecimal novoNuTarefa, EntityFacade dwfEntityFacade)

      throws Exception
    {
      DynamicVO newSepVO = sepAntigaVO.buildClone();
      newSepVO.clearReferences();
      newSepVO.setPrimaryKey(null);
      newSepVO.setProperty("NUSEPARACAO", null);
      newSepVO.setProperty("NUTAREFA", novoNuTarefa);
      newSepVO.setProperty("TIPOSPLIT", BigDecimal.valueOf(1L));
      return (DynamicVO)dwfEntityFacade.createEntity("Separacao", (EntityVO)newSepVO).getValueObject();
    }

    private static void criarNovoItemNotaWms(BigDecimal nuSeparacao, int quantidade, BigDecimal sequenciaNota, int sequencia, BigDecimal nunota, EntityFacade dwfEntityFacade)

            throws Exception
           {
             DynamicVO novoItemNotaWmsVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("ItemNotaWMS");
             novoItemNotaWmsVO.setProperty("QTDWMS", BigDecimal.valueOf(quantidade));
             novoItemNotaWmsVO.setProperty("SEQNOTA", sequenciaNota);
             novoItemNotaWmsVO.setProperty("NUNOTA", nunota);
             novoItemNotaWmsVO.setProperty("SEQUENCIA", BigDecimal.valueOf(sequencia));
             novoItemNotaWmsVO.setProperty("NUSEPARACAO", nuSeparacao);

             dwfEntityFacade.createEntity("ItemNotaWMS", (EntityVO)novoItemNotaWmsVO).getValueObject();
           }

           private static DynamicVO criarNovoItemTarefa(DynamicVO itemTarefaAntigoVO, int qtdVolPad, int qtdOrig, int qtdDest, BigDecimal novoNuTarefa, EntityFacade dwfEntityFacade)

          throws Exception
         {
           // SEQUENCIA is cleared so the clone does not carry the old item's sequence. The
           // quantities are replaced with the given values.
           DynamicVO novoItemTarefaVO = itemTarefaAntigoVO.buildClone();
           novoItemTarefaVO.setProperty("NUTAREFA", novoNuTarefa);
           novoItemTarefaVO.setProperty("SEQUENCIA", null);
           novoItemTarefaVO.setProperty("QTDVOLPAD", BigDecimal.valueOf(qtdVolPad));
           novoItemTarefaVO.setProperty("QTDORIG", BigDecimal.valueOf(qtdOrig));
           novoItemTarefaVO.setProperty("QTDDEST", BigDecimal.valueOf(qtdDest));

           return (DynamicVO)dwfEntityFacade.createEntity("ItemTarefa", (EntityVO)novoItemTarefaVO).getValueObject();
         }

         private static void criarSeparacaoXNotaVo(EntityFacade dwfEntityFacade, BigDecimal nuSeparacao, BigDecimal nunota) throws Exception
         {
           DynamicVO separacaoNotaVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("NotaSeparacao");
           separacaoNotaVO.setProperty("NUNOTA", nunota);
           separacaoNotaVO.setProperty("NUSEPARACAO", nuSeparacao);
           dwfEntityFacade.createEntity("NotaSeparacao", (EntityVO)separacaoNotaVO);
         }

         /**
          * Both DTALTER and DTTAREFA take the same instant. Key and references are cleared so a
          * new task row is created.
          */
         private static DynamicVO criarTarefaVo(DynamicVO tarefaVO, EntityFacade dwfEntityFacade)throws Exception
         {
           Timestamp now = TimeUtils.getNow();
             DynamicVO novaTarefaVO = tarefaVO.buildClone();
             novaTarefaVO.clearReferences();
             novaTarefaVO.setPrimaryKey(null);
             novaTarefaVO.setProperty("NUTAREFA", null);
             novaTarefaVO.setProperty("DTALTER", now);
             novaTarefaVO.setProperty("DTTAREFA", now);
             PersistentLocalEntity novaTarEntity = dwfEntityFacade.createEntity("Tarefa", (EntityVO)novaTarefaVO);
             return (DynamicVO)novaTarEntity.getValueObject();
         }

         /**
          * Returns the maximum stacking quantity in the product's standard volume. Zero means none
          * could be determined.
          */
         private static BigDecimal empilhamentoMaxVolPad(DynamicVO endVO, DynamicVO prodVO, BigDecimal codEmp) throws Exception {
             // A multi-product address that already holds any stock gets zero, whatever the
             // product's stacking data.
             if ("S".equals(endVO.asString("MULTIPROD"))) {
                 Collection<?> estoques = CacheCenter.getInstance().getEntityFacade().findByDynamicFinder(new FinderWrapper("EstoqueEndereco", "this.CODEND = ?", new Object[]{endVO.asBigDecimal("CODEND")}));
                 if (!estoques.isEmpty()) {
                     return BigDecimal.ZERO;
                 }
             }
             BigDecimal empilhamentoMax = BigDecimal.ZERO;
             BigDecimal lastro = BigDecimal.ZERO;
             BigDecimal camadas = BigDecimal.ZERO;
             // Company-specific active LASTRO/CAMADA values take precedence over the product's
             // own.
             if(validaExisteLastroCamadaPorEmpresa(prodVO, codEmp)) {
                 lastro = NativeSql.getBigDecimal("LASTRO", "TGWLCE", "ATIVO = 'S' AND CODPROD = ? AND CODEMP = ?", new Object[]{prodVO.asBigDecimal("CODPROD"), codEmp});
                 camadas = NativeSql.getBigDecimal("CAMADA", "TGWLCE", "ATIVO = 'S' AND CODPROD = ? AND CODEMP = ?", new Object[]{prodVO.asBigDecimal("CODPROD"), codEmp});
             } else {
                 lastro = prodVO.asBigDecimal("LASTRO");
                 camadas = prodVO.asBigDecimal("CAMADAS");
             }
             // A zero product of layer and layer count means no stacking data, so alternative
             // volumes are tried. Otherwise the result is their product, for example LASTRO 5 and
             // CAMADAS 4 give 20.
             if (lastro.multiply(camadas).compareTo(BigDecimal.ZERO) == 0) {
                 Collection<?> volumesAlternativos = CacheCenter.getInstance().getEntityFacade().findByDynamicFinderAsVO(new FinderWrapper("VolumeAlternativo", "this.CODPROD = ?", new Object[]{prodVO.asBigDecimal("CODPROD")}));

                 // Sem lastro/camadas: usa o primeiro volume alternativo que os tenha, convertido para o volume padrão
                 Iterator<?> ite = volumesAlternativos.iterator();
                 while (ite.hasNext()) {
                     DynamicVO voaVO = (DynamicVO)ite.next();
                     // Alternative volumes without both values are skipped. If none has them, the
                     // result stays zero.
                     if ((double)(voaVO.asInt("LASTRO") * voaVO.asInt("CAMADAS")) == 0.0) {
                         continue;
                     }
                     BigDecimal qtdEmpilhamento = voaVO.asBigDecimal("LASTRO").multiply(voaVO.asBigDecimal("CAMADAS"));
                     // The alternative volume's stacking is converted to the product's CODVOL,
                     // with " " passed as control.
                     empilhamentoMax = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(prodVO, qtdEmpilhamento, " ", voaVO.asString("CODVOL"), prodVO.asString("CODVOL"));
                     break;
                 }
            } else {
                 empilhamentoMax = lastro.multiply(camadas);
             	}
             return empilhamentoMax;
             }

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

    @Override
    public void atualizaEntradasPendentes(IEstoqueEnderecoPK estoquePK, BigDecimal qtdeASomar, Timestamp dtRec)
            throws Exception {
        // No expiry date is passed on this path.
        atualizaEntradasPendentes(estoquePK, qtdeASomar, dtRec, null);
    }

    /***
     *
     * @param ittVO
     * @param qtdeOrigem
     * @param qtdeDestino
     * @param dtRec
     *            opcional, pode ser passado nulo - referente a DTREC do
     *            estoque. Usado na remoção de estoque no fluxo de cancelamento
     *            de separacao
     * @throws java.lang.Exception
     */
    @Override
    public void atualizaEstoqueTarefa(DynamicVO ittVO, BigDecimal qtdeOrigem, BigDecimal qtdeDestino, Timestamp dtRec)
            throws Exception {
        BigDecimal codParc = BigDecimal.ZERO;
        Timestamp dtVal = null;
        // Defaults to false when the session does not set the property.
        boolean ehCancelamentoSeparacao = JapeSession.getPropertyAsBoolean("cancelamento.wms.separacao", false);

        // If several tasks match, the CODPARC of the last one wins. If none match, it stays zero.
        Collection<PersistentLocalEntity> tarefasPersistent = dwfEntityFacade
                .findByDynamicFinder(new FinderWrapper("Tarefa", " this.NUTAREFA = ? ", new Object[] {
                        ittVO.asBigDecimal("NUTAREFA") }));

        for (PersistentLocalEntity tarefaEntity : tarefasPersistent) {
            DynamicVO tarefaVO = (DynamicVO) tarefaEntity.getValueObject();
            codParc = tarefaVO.asBigDecimal("CODPARC");
        }
        // A zero CODENDORIGEM means the item has no origin address, so no pending exit is
        // recorded.
        if (ittVO.asInt("CODENDORIGEM") != 0) {
            EnderecosEspeciais endEspeciais = getEnderecosEspeciais(ittVO.asBigDecimal("CODEMP"));
            int codTarefa = ittVO.asInt("Tarefa.CODTAREFA");
            // A storage task whose destination is the company's loss address does not touch
            // pending exits at the origin.
            if (codTarefa != TipoTarefa.ARMAZENAGEM.getCodTarefa()
                    || ittVO.asInt("CODENDDESTINO") != endEspeciais.getCodEndPerda().intValue()) {

                EstoqueEnderecoPK estoquePK = new EstoqueEnderecoPK(ittVO, true, codParc);

                try {
                    // DTVAL is read from the origin stock and later passed to the destination
                    // entry. If the find fails, dtVal stays null.
                    dtVal = estoquePK.find(dwfEntityFacade).asTimestamp("DTVAL");
                } catch (FinderException e) {
                    e.printStackTrace();
                }

                this.atualizaSaidasPendentes(estoquePK, qtdeOrigem, dtRec);
            }
        }
        if (ittVO.asInt("CODENDDESTINO") != 0) {
            EstoqueEnderecoPK estoquePK = new EstoqueEnderecoPK(ittVO, false, codParc);

            // During a separation cancellation, DTVAL is taken from the destination row instead,
            // replacing any origin value.
            if (ehCancelamentoSeparacao) {
                try {
                    dtVal = estoquePK.find(dwfEntityFacade).asTimestamp("DTVAL");
                } catch (FinderException e) {
                    e.printStackTrace();
                }
            }

            this.atualizaEntradasPendentes(estoquePK, qtdeDestino, dtRec, dtVal);
        }
    }

    public void atualizaSaidasPendentes(EstoqueEnderecoPK estoquePK, BigDecimal qtdeASomar, Timestamp dtRec)
            throws Exception {
        // The cast selects the IEstoqueEnderecoPK overload. Without it, this call would resolve
        // back to this same method and recurse endlessly. The same applies to the other overloads
        // that only cast and delegate.
        this.atualizaSaidasPendentes((IEstoqueEnderecoPK) estoquePK, qtdeASomar, dtRec);
    }

    @Override
    public void atualizaSaidasPendentes(IEstoqueEnderecoPK estoquePK, BigDecimal qtdeASomar, Timestamp dtRec)
            throws Exception {
        DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
                estoquePK.getCodProd());
        // The quantity is converted from the key's volume to the product's standard volume.
        // Pending exits are then kept in both volumes.
        BigDecimal qtdeASomaVolPad = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(prodVO, qtdeASomar,
                estoquePK.getControle(), estoquePK.getCodVol(), prodVO.asString("CODVOL"));
        // The facade and its JDBC wrapper are registered before the atualizador is fetched from
        // CacheCenter.
        CacheCenter.registryInstance(dwfEntityFacade);
        CacheCenter.getInstance().putJdbcOnCache(dwfEntityFacade.getJdbcWrapper());

        AtualizadorEstoque atualizador = CacheCenter.getInstance().getAtualizadorEstoque();
        atualizador.reset();
        atualizador.setPK(estoquePK);
        atualizador.setSaiPend(qtdeASomar);
        atualizador.setSaiPendVolPad(qtdeASomaVolPad);
        atualizador.setDtRec(dtRec);
        atualizador.adicionarEstoque();

        // Clears cached EstoqueEndereco entries, so later finds in this session read the rows
        // updated above.
        dwfEntityFacade.clearSessionCache("EstoqueEndereco");
    }

    /**
     * Cancela no WMS as separações vinculadas à nota, conforme a situação de
     * cada separação.
     * 
     */
    @Override
    public void cancelarSeparacaoWms(BigDecimal nuNota) throws Exception {
        DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] {
                nuNota });

        // Notes that do not use WMS are left as they are.
        if (!notaUsaWMS(cabVO)) {
            return;
        }

        JdbcWrapper jdbcWrapper = null;
        try {
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();

            CacheCenter.registryInstance(dwfEntityFacade);
            CacheCenter.getInstance().putJdbcOnCache(jdbcWrapper);

            Collection<?> separacoes = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Separacao",
                    "EXISTS (SELECT 1 FROM TGWSXN SXN WHERE SXN.NUSEPARACAO = this.NUSEPARACAO AND SXN.NUNOTA = ?)",
                    new Object[] { nuNota }));

            Iterator<?> ite = separacoes.iterator();
            while (ite.hasNext()) {
                PersistentLocalEntity sepEntity = (PersistentLocalEntity) ite.next();
                DynamicVO sepVO = (DynamicVO) sepEntity.getValueObject();
                BigDecimal nuSeparacao = sepVO.asBigDecimal("NUSEPARACAO");
                // Counts how many notes share this separation. Only a separation with exactly one
                // note gets its items cancelled directly.
                int qtdNotasSeparacao = dwfEntityFacade
                        .findByDynamicFinder(new FinderWrapper("NotaSeparacao", "this.NUSEPARACAO = ?", new Object[] {
                                nuSeparacao })).size();
                int situacao = sepVO.asInt("SITUACAO");

                // Situation 0, or situation 1 whose task has no item in progress, is cancelled as
                // a separation not yet started.
                if (situacao == 0 || (situacao == 1 && !existeTarefaEmAndamento(sepVO.asBigDecimal("NUTAREFA")))) {
                    cancelarSeparacaoNaoIniciadaWms(nuSeparacao, nuNota, BigDecimal.ZERO);
                } else if (situacao == 1 && qtdNotasSeparacao == 1) {
                    BigDecimal nuTarefa = sepVO.asBigDecimal("NUTAREFA");

                    Collection<?> itensTarefa = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemTarefa",
                            "this.NUTAREFA = ? AND this.SITUACAO = 'A'", new Object[] { nuTarefa }));

                    Iterator<?> ite2 = itensTarefa.iterator();
                    while (ite2.hasNext()) {
                        PersistentLocalEntity ittEntity = (PersistentLocalEntity) ite2.next();
                        DynamicVO ittVO = (DynamicVO) ittEntity.getValueObject();
                        ittVO.setProperty("SITUACAO", "C");
                        ittEntity.setValueObject((EntityVO) ittVO);
                    }
                    // The items are read again without a situation filter. The stock undo then
                    // covers every item marked 'C', including items cancelled before this call.
                    itensTarefa = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemTarefa",
                            "this.NUTAREFA = ?", new Object[] { nuTarefa }));

                    Iterator<?> ite2_1 = itensTarefa.iterator();
                    while (ite2_1.hasNext()) {
                        PersistentLocalEntity ittEntity = (PersistentLocalEntity) ite2_1.next();
                        DynamicVO ittVO = (DynamicVO) ittEntity.getValueObject();
                        if ("C".equals(ittVO.asString("SITUACAO"))) {
                            // The quantities are negated to undo the pending exit at the origin
                            // and the pending entry at the destination that this item had added.
                            atualizaEstoqueTarefa(ittVO, ittVO.asBigDecimal("QTDORIG").negate(), ittVO.asBigDecimal(
                                    "QTDDEST").negate(), null);
                            cancelaDependencias(ittVO);
                        }
                    }

                    // The task is finalized only when no item is still in progress.
                    if (!existeTarefaEmAndamento(nuTarefa)) {
                        finalizaTarefa(nuTarefa);
                    }
                    gerarArmazenagemItensSeparados(nuTarefa, nuNota);
                    cancelaNotaTGWSXN(nuSeparacao, nuTarefa, nuNota);
                } else {
                    // In situation 3 a nonzero note is blocked with CORE_E05095.
                    if (situacao == 3 && (nuNota.intValue() != 0)) {
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05095", new Exception(
                                "Nota/Pedido não pode ser cancelado. Conferência no checkout em andamento, aguarde a conclusão."));
                    }

                    // This branch covers situations 1 with several notes, 2, 3 with nuNota zero,
                    // 4, 5 and 7. A storage task brings the separated goods back and is linked as
                    // a dependency of the separation task. Situation 6 and situations above 7 get
                    // no storage task.
                    if ((situacao < 6) || (situacao == 7)) {
                        BigDecimal nuTarefaArm = armazenaNotaCancelada(nuNota, nuSeparacao);
                        geraDependencia(sepVO.asBigDecimal("NUTAREFA"), nuTarefaArm);
                        cancelaNotaTGWSXN(sepVO.asBigDecimal("NUSEPARACAO"), nuTarefaArm, nuNota);
                    }
                }

                // In every branch the note is detached from the separation.
                sepVO.setProperty("NUNOTA", null);
                sepEntity.setValueObject((EntityVO) sepVO);
            }
        } finally {
            // Runs even when an error is thrown, so CacheCenter does not keep this facade's
            // registration and the JDBC session is closed.
            CacheCenter.unregistry();
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }

    @Override
    public boolean ehEnderecoMultiProduto(BigDecimal codEnd) throws Exception {
        DynamicVO endVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EnderecoArmazenagem", codEnd);
        // Only "S" marks a multi-product address. Any other value, including null, gives false.
        return "S".equals(endVO.asString("MULTIPROD"));
    }

    public ItemTarefaVO geraTransferenciaEntreEstoques(ProdutoVO produtoVO, EstoqueEnderecoPK estOrigPK,
            EstoqueEnderecoPK estDestPK, BigDecimal qtdVolOrig, BigDecimal codUsu) throws Exception {
        return this.geraTransferenciaEntreEstoques(produtoVO, (IEstoqueEnderecoPK) estOrigPK,
                (IEstoqueEnderecoPK) estDestPK, qtdVolOrig, codUsu);
    }

    @Override
    public ItemTarefaVO geraTransferenciaEntreEstoques(ProdutoVO produtoVO, IEstoqueEnderecoPK estOrigPK,
            IEstoqueEnderecoPK estDestPK, BigDecimal qtdVolOrig, BigDecimal codUsu) throws Exception {
        return this.geraTransferenciaEntreEstoques(produtoVO, estOrigPK, estDestPK, qtdVolOrig, codUsu, false, null,
                null);
    }

    public ItemTarefaVO geraTransferenciaEntreEstoques(ProdutoVO produtoVO, EstoqueEnderecoPK estOrigPK,
            EstoqueEnderecoPK estDestPK, BigDecimal qtdVolOrig, BigDecimal codUsu, boolean tarefaAtomica)
            throws Exception {
        return this.geraTransferenciaEntreEstoques(produtoVO, (IEstoqueEnderecoPK) estOrigPK,
                (IEstoqueEnderecoPK) estDestPK, qtdVolOrig, codUsu, tarefaAtomica, (BigDecimal) null, null);
    }

    @Override
    public ItemTarefaVO geraTransferenciaEntreEstoques(ProdutoVO produtoVO, IEstoqueEnderecoPK estOrigPK,
            IEstoqueEnderecoPK estDestPK, BigDecimal qtdVolOrig, BigDecimal codUsu, boolean tarefaAtomica)
            throws Exception {
        return this.geraTransferenciaEntreEstoques(produtoVO, estOrigPK, estDestPK, qtdVolOrig, codUsu, tarefaAtomica,
                null, null);
    }

    public Boolean isVolTgwestIgualVolProdutoEDiferenteEstPK(EstoqueEnderecoPK estDestPK, String codVolProd)
            throws Exception {
        return this.isVolTgwestIgualVolProdutoEDiferenteEstPK(((IEstoqueEnderecoPK) estDestPK), codVolProd);
    }

    @Override
    public Boolean isVolTgwestIgualVolProdutoEDiferenteEstPK(IEstoqueEnderecoPK estDestPK, String codVolProd)
            throws Exception {
        JdbcWrapper jdbc = null;
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            NativeSql queValidaCodVolEnd = new NativeSql(jdbc);
            // Counts stock rows at this key stored in the product's volume. A row counts only if
            // the same key has no row in the key's own volume.
            queValidaCodVolEnd.appendSql(
                    "SELECT COUNT(1) FROM TGWEST EST WHERE EST.CODEMP = :CODEMP AND EST.CODPROD = :CODPROD AND EST.CODPARC = :CODPARC ");
            queValidaCodVolEnd.appendSql(
                    "AND EST.CONTROLE = :CONTROLE AND EST.CODEND = :CODEND AND EST.CODLOCAL = :CODLOCAL AND EST.CODVOL = :PRODCODVOL ");
            queValidaCodVolEnd
                    .appendSql("AND NOT EXISTS (SELECT 1 FROM TGWEST DIF_EST WHERE DIF_EST.CODEMP = EST.CODEMP AND DIF_EST.CODPROD = EST.CODPROD ");
            queValidaCodVolEnd
                    .appendSql("AND DIF_EST.CODPARC = EST.CODPARC AND DIF_EST.CONTROLE = EST.CONTROLE AND DIF_EST.CODEND = EST.CODEND ");
            queValidaCodVolEnd
                    .appendSql("AND DIF_EST.CODLOCAL = EST.CODLOCAL AND DIF_EST.CODVOL = :ENDCODVOL)");

            ResultSet rset = null;
            try {
                queValidaCodVolEnd.setNamedParameter("CODEMP", estDestPK.getCodEmp());
                queValidaCodVolEnd.setNamedParameter("CODPROD", estDestPK.getCodProd());
                queValidaCodVolEnd.setNamedParameter("CODPARC", estDestPK.getCodParc());
                queValidaCodVolEnd.setNamedParameter("CONTROLE", estDestPK.getControle());
                queValidaCodVolEnd.setNamedParameter("CODEND", estDestPK.getCodEnd());
                queValidaCodVolEnd.setNamedParameter("CODLOCAL", estDestPK.getCodLocal());
                queValidaCodVolEnd.setNamedParameter("PRODCODVOL", codVolProd);
                queValidaCodVolEnd.setNamedParameter("ENDCODVOL", estDestPK.getCodVol());
                rset = queValidaCodVolEnd.executeQuery();
                if (rset.next()) {
                    // True only when the count is above zero. An empty result or a zero count
                    // gives false.
                    return rset.getInt(1) > 0;
                }
            } finally {
                NativeSql.releaseResources(queValidaCodVolEnd);
                JdbcUtils.closeResultSet(rset);
            }
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
        return false;
    }

    public ItemTarefaVO geraTransferenciaEntreEstoques(ProdutoVO produtoVO, EstoqueEnderecoPK estOrigPK,
            EstoqueEnderecoPK estDestPK, BigDecimal qtdVolOrig, BigDecimal codUsu, boolean tarefaAtomica,
            BigDecimal nuTarefa, BigDecimal sequencia) throws Exception {
        return this.geraTransferenciaEntreEstoques(produtoVO, (IEstoqueEnderecoPK) estOrigPK,
                (IEstoqueEnderecoPK) estDestPK, qtdVolOrig, codUsu, tarefaAtomica, nuTarefa, sequencia);
    }

    @Override
    public ItemTarefaVO geraTransferenciaEntreEstoques(ProdutoVO produtoVO, IEstoqueEnderecoPK estOrigPK,
            IEstoqueEnderecoPK estDestPK, BigDecimal qtdVolOrig, BigDecimal codUsu, boolean tarefaAtomica,
            BigDecimal nuTarefa, BigDecimal sequencia) throws Exception {
        TarefaVO tarVO = (TarefaVO) ((DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Tarefa"))
                .wrapInterface(TarefaVO.class);
        PersistentLocalEntity tarEntity = null;
        PersistentLocalEntity ittEntity = null;
        Timestamp now = TimeUtils.getNow();

        tarVO.setCODTAREFA(BigDecimal.valueOf(TipoTarefa.TRANSFERENCIA.getCodTarefa()));
        tarVO.setCODUSU(codUsu);
        tarVO.setCODPARC(estOrigPK.getCodParc());
        // An atomic transfer is created already finished ('F'). Otherwise the task stays open
        // ('A').
        tarVO.setSITUACAO((tarefaAtomica) ? "F" : "A");
        tarVO.setDTALTER(now);
        tarVO.setDTTAREFA(now);
        if (nuTarefa == null) {
            tarEntity = dwfEntityFacade.createEntity("Tarefa", tarVO);
        } else {
            tarEntity = dwfEntityFacade.findEntityByPrimaryKey("Tarefa", nuTarefa);
            // The existing task is reused. Its item at (nuTarefa, sequencia) is removed before the
            // replacement item is created below.
            dwfEntityFacade.removeEntity("ItemTarefa", new Object[] { nuTarefa, sequencia });
        }
        // The VO is wrapped again from the entity, so NUTAREFA holds the new or existing key. When
        // nuTarefa is given, the values set above are discarded and the stored task is used as it
        // is.
        tarVO = (TarefaVO) ((DynamicVO) tarEntity.getValueObject()).wrapInterface(TarefaVO.class);

        // Converts the origin quantity into the destination volume.
        BigDecimal qtdVolDest = converteQuantidadePorUnidadeVolume(produtoVO, qtdVolOrig, estOrigPK.getCodVol(),
                estDestPK.getCodVol());
        // Precision 0 in a MathContext means unlimited precision, so this round call keeps every
        // digit of the converted quantity.
        qtdVolDest = qtdVolDest.round(new MathContext(0, RoundingMode.CEILING));

        // This return happens after the Tarefa was created or, when nuTarefa was given, after its
        // old item was removed. A zero transfer therefore leaves that task without the item and
        // returns null to the caller.
        if (qtdVolOrig.compareTo(BigDecimal.ZERO) == 0 && qtdVolDest.compareTo(BigDecimal.ZERO) == 0) {
            return null;
        }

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
        ittVO.setSITUACAO((tarefaAtomica) ? "F" : "A");
        if (tarefaAtomica) {
            ittVO.setCODUSUEXEC(codUsu);
            ittVO.setDHINICIALEXEC(now);
            ittVO.setDHFINALEXEC(now);
        }
        ittEntity = dwfEntityFacade.createEntity("ItemTarefa", ittVO);
        // The VO is wrapped again from the created entity, so the returned item carries the values
        // filled in on creation.
        ittVO = (ItemTarefaVO) ((DynamicVO) ittEntity.getValueObject()).wrapInterface(ItemTarefaVO.class);

        BigDecimal qtdOrigVolPad = converteQuantidadePorUnidadeVolume(produtoVO, qtdVolOrig, estOrigPK.getCodVol(),
                produtoVO.getCODVOL());
        BigDecimal qtdDestVolPad = converteQuantidadePorUnidadeVolume(produtoVO, qtdVolDest, estDestPK.getCodVol(),
                produtoVO.getCODVOL());

        AtualizadorEstoque atualizador = CacheCenter.getInstance().getAtualizadorEstoque();

        atualizador.reset();

        // No retorno de separacao cancelada, a origem passa a usar o volume padrao do produto quando o estoque
        // do endereco so existe nesse volume
        if (processandoRetornoSeparacaoCancelada && !estOrigPK.getCodVol().equals(produtoVO.getCODVOL()) && this
                .isVolTgwestIgualVolProdutoEDiferenteEstPK(estOrigPK, produtoVO.getCODVOL())) {
            // The saved item keeps the quantity and volume set above. Only the origin stock update
            // uses the standard volume. setCodVol also changes the caller's estOrigPK object.
            qtdVolOrig = qtdOrigVolPad;
            estOrigPK.setCodVol(produtoVO.getCODVOL());
        }

        atualizador.setPK(estOrigPK);
        // Atomic tasks move the stock at once, as a negative at the origin and a positive at the
        // destination. Open tasks only record pending exits and entries. Each is kept both in the
        // address volume and in the product's standard volume.
        if (tarefaAtomica) {
            atualizador.setEstoque(qtdVolOrig.negate());
            atualizador.setEstVolPad(qtdOrigVolPad.negate());
        } else {
            atualizador.setSaiPend(qtdVolOrig);
            atualizador.setSaiPendVolPad(qtdOrigVolPad);
        }
        atualizador.adicionarEstoque();

        // The same atualizador from CacheCenter serves both ends, so it is reset before the
        // destination key and quantities are set.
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

        // The vertical movement is recorded only for open transfers, not for atomic ones.
        if (!tarefaAtomica) {
            insereMovimentacaoVertical(ittVO);
        }

        return ittVO;
    }

	/**
	 * Origin fields are filled only when the origin has an exit connection, and destination fields
	 * only when it has an entry connection. All addresses are zero when unset, never null.
	 */
	private static class DadosMovimentacaoVertical {
		private BigDecimal codEndPrefOrig;
		private BigDecimal codEndSecOrig;
		private BigDecimal codEndPrefDest;
		private BigDecimal codEndSecDest;
		private boolean conexaoSaidaOrigem;
		private boolean conexaoEntradaDestino;
	}

	@Override
	public EnderecosEspeciais getEnderecosEspeciais(BigDecimal codEmp)
			throws Exception {

		// Addresses not set on the company come back as zero.
		DynamicVO empVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(
				"EmpresaFinanceiro", codEmp);

		return new EnderecosEspeciais(empVO.asBigDecimalOrZero("CODENDPERDA"),
				empVO.asBigDecimalOrZero("CODENDSOBRA"),
				empVO.asBigDecimalOrZero("CODENDDIVERG"),
				empVO.asBigDecimalOrZero("CODENDAVARIA"),
				empVO.asBigDecimalOrZero("CODENDARMINDEF"),
				empVO.asBigDecimalOrZero("WMSCODENDGAR"));

	}

	/**
	 * A null local or company means no filter on that column.
	 */
	public static BigDecimal getEstoqueDocasEntradaPorProduto(BigDecimal codProd, String controle) throws Exception{
		return getEstoqueDocasEntradaPorProduto(codProd, controle, null);
	}

	public static BigDecimal getEstoqueDocasEntradaPorProduto(BigDecimal codProd, String controle, BigDecimal codLocal) throws Exception{
		return getEstoqueDocasEntradaPorProduto(codProd, controle, codLocal, null);
	}

	public static BigDecimal getEstoqueDocasEntradaPorProduto(BigDecimal codProd, String controle, BigDecimal codLocal, BigDecimal codEmp) throws Exception{

		JdbcWrapper jdbc = null;
		BigDecimal estDoca = BigDecimal.ZERO;
		try {

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			
			NativeSql queEstDocas = new NativeSql(jdbc);
			queEstDocas.appendSql(" SELECT SUM(${user.prefix}F_WMS_GETESTOQUEDOCA_PARC(EST.CODPROD, EST.CONTROLE, EST.CODEMP, EST.CODPARC, EST.CODLOCAL)) FROM TGFEST EST ");
			queEstDocas.appendSql(" WHERE EST.CODPROD = :CODPROD ");
			queEstDocas.appendSql(" AND EST.CONTROLE = :CONTROLE ");
			queEstDocas.appendSql(" AND EST.TIPO = 'P' ");
			
			if(codEmp != null){
				queEstDocas.appendSql(" AND EST.CODEMP = :CODEMP ");
				queEstDocas.setNamedParameter("CODEMP", codEmp);
			}
			
			// The CODLOCAL filter is added here but bound further down; both null checks must stay
			// in step, or the query runs with an unbound parameter.
			if(codLocal != null)
				queEstDocas.appendSql(" AND EST.CODLOCAL = :CODLOCAL ");
			
			// Dialect 1 needs the function qualified with the connection's user name plus "."; any
			// other dialect drops the placeholder. This rewrites the SQL buffer, so it must run
			// before executeQuery.
			if (jdbc.getDialect() == 1) {
				StringUtils.replaceString("${user.prefix}",
						jdbc.getConnection().getMetaData().getUserName() + ".", queEstDocas.getSqlBuf(),
						true);
			} else {
				StringUtils.replaceString("${user.prefix}", "",
						queEstDocas.getSqlBuf(), true);
			}

			ResultSet rset = null;

			try {
				queEstDocas.setNamedParameter("CODPROD", codProd);
				// The lot is trimmed before binding so it matches the stored CONTROLE.
				queEstDocas.setNamedParameter("CONTROLE", ComercialUtils.trimControleEstoque(controle));
				
				if(codLocal != null)
					queEstDocas.setNamedParameter("CODLOCAL", codLocal);

				rset = queEstDocas.executeQuery();

				// SUM over no matching rows still returns one row, holding NULL, which becomes
				// zero here.
				if(rset.next()){
					estDoca = BigDecimalUtil.getValueOrZero(rset.getBigDecimal(1));
				}
			} finally {
				JdbcUtils.closeResultSet(rset);
			}

		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
		return estDoca;
	}

	private boolean utilizaMovVertical(BigDecimal codEmp) throws Exception {
		// codEmp must not be null. Zero means no company, so the global parameter decides.
		if (codEmp.intValue() == 0) {
			return paramUsaMovimentacaoVertical;
		} else {

			DynamicVO empresaVO = (DynamicVO) dwfEntityFacade
					.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);

			// An empty flag counts as unset and falls back to the global parameter; any value
			// other than "S" means false.
			String usaMovVertical = StringUtils.getEmptyAsNull(empresaVO
					.asString("USAMOVVERTWMS"));

			if (usaMovVertical != null) {
				return usaMovVertical.equals("S");
			} else {
				return paramUsaMovimentacaoVertical;
			}
		}
	}

	public static BigDecimal getWmsEnderecoGarantia(BigDecimal codEmp, EntityFacade dwfEntityFacade)
			throws Exception {
		if (codEmp == null || codEmp.intValue() == 0) {
			return BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter
					.getParameter("wms.endereco.garantia"));
		} else {


			DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro",
					codEmp);

			// A stored zero is returned as is; only null falls back to the system parameter.
			BigDecimal wmsCodEndGar = empresaVO.asBigDecimal("WMSCODENDGAR");

			if (wmsCodEndGar != null) {
				return wmsCodEndGar;
			} else {

				return BigDecimalUtil
						.getValueOrZero((BigDecimal) MGECoreParameter
								.getParameter("wms.endereco.garantia"));

			}
		}
	}

	private BigDecimal getWmsEnderecoGarantia(BigDecimal codEmp)
			throws Exception {
		if (codEmp == null || codEmp.intValue() == 0) {
			return paramCodEndGarantia;
		} else {

			DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro",
					codEmp);

			BigDecimal wmsCodEndGar = empresaVO.asBigDecimal("WMSCODENDGAR");

			// Unlike the static overload, a stored zero or negative address counts as unset and
			// falls back to paramCodEndGarantia.
			if (wmsCodEndGar != null && wmsCodEndGar.intValue() > 0) {
				return wmsCodEndGar;
			} else {
				return paramCodEndGarantia;
			}
		}
	}

	@Override
	public boolean validaDisponibilidadeEnderecosMovimentacaoVertical(
			BigDecimal codEndOrigem, BigDecimal codEndDestino,
			BigDecimal codProd, BigDecimal codEmp, JdbcWrapper jdbc) throws Exception {
		
		return validaDisponibilidadeEnderecosMovimentacaoVertical(codEndOrigem, codEndDestino, codProd, codEmp, null, jdbc);
	}

	@Override
	public boolean validaDisponibilidadeEnderecosMovimentacaoVertical(
			BigDecimal codEndOrigem, BigDecimal codEndDestino,
			BigDecimal codProd, BigDecimal codEmp, String controle, JdbcWrapper jdbc) throws Exception {

		boolean utilizaMovVertical = utilizaMovVertical(codEmp);

		// With vertical movement off, every origin and destination pair is accepted.
		if (!utilizaMovVertical) {
			return true;
		}

		DynamicVO endOrigemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EnderecoArmazenagem", codEndOrigem);

		validaConfiguracaoMovimentacaoVertical(endOrigemVO, jdbc);

		DynamicVO endDestinoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EnderecoArmazenagem", codEndDestino);

		validaConfiguracaoMovimentacaoVertical(endDestinoVO, jdbc);

		DadosMovimentacaoVertical mv = buscaDadosMovimentacaoVertical(codEndOrigem, codEndDestino, codProd, controle);

		// Origin is checked only when it has an exit connection; a zero result from
		// getCodEndMovVertical rejects the move.
		if (mv.codEndPrefOrig.intValue() != 0) {
			BigDecimal codEndMovVertOrig = getCodEndMovVertical(codEndOrigem, mv.codEndPrefOrig, mv.codEndSecOrig);

			if (codEndMovVertOrig.intValue() == 0) {
				return false;
			}

		}

		if (mv.codEndPrefDest.intValue() != 0) {
			BigDecimal codEndMovVertDest = getCodEndMovVertical(codEndDestino, mv.codEndPrefDest, mv.codEndSecDest);

			if (codEndMovVertDest.intValue() == 0) {
				return false;
			}
		}

		return true;
	}

	private boolean estaInativo(BigDecimal codEnd, EntityFacade dwfEntityFacade) throws Exception{
		DynamicVO endVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EnderecoArmazenagem",new Object[]{codEnd});

		if(!endVO.asBoolean("ATIVO")){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Only addresses flagged with an entry or exit connection are checked. Docks are exempt; any
	 * other flagged address needs both a preferred and a secondary connection address, or error
	 * CORE_E05096 is raised.
	 */
	private void validaConfiguracaoMovimentacaoVertical(DynamicVO endVO, JdbcWrapper jdbc) throws Exception {
		if (endVO.asBoolean("CONEXAOENTRADA") || endVO.asBoolean("CONEXAOSAIDA")) {

			ResultSet rset = null;
			NativeSql queTGWDCA = null;
			boolean ehDoca;

			// Addresses registered as docks need no connection addresses
			try {
				queTGWDCA = new NativeSql(jdbc);
				queTGWDCA.appendSql(" SELECT 1 FROM TGWDCA WHERE CODEND = :CODEND ");
				queTGWDCA.setNamedParameter("CODEND", endVO.asBigDecimal("CODEND"));

				rset = queTGWDCA.executeQuery();
				ehDoca = rset.next();
			} finally {
				NativeSql.releaseResources(queTGWDCA);
				JdbcUtils.closeResultSet(rset);
			}

			if (ehDoca) {
				return;
			}

			BigDecimal codEndPref = endVO.asBigDecimalOrZero("CODENDPREF");
			BigDecimal codEndSec = endVO.asBigDecimalOrZero("CODENDSEC");

			if (codEndPref.intValue() == 0 || codEndSec.intValue() == 0) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05096",
						new Exception("O endere\u00e7o '" + endVO.asInt("CODEND") + " - " + endVO.asString("DESCREND")
								+ "' est\u00e1 configurado para ter conex\u00e3o mas n\u00e3o tem o endere\u00e7o de conex\u00e3o principal e/ou secund\u00e1rio informados."));
			}
		}
	}

	private DadosMovimentacaoVertical buscaDadosMovimentacaoVertical(
			BigDecimal codEndOrigem, BigDecimal codEndDestino,
			BigDecimal codProd) throws Exception {

		return buscaDadosMovimentacaoVertical(codEndOrigem, codEndDestino, codProd, null);

	}

	private DadosMovimentacaoVertical buscaDadosMovimentacaoVertical(
			BigDecimal codEndOrigem, BigDecimal codEndDestino,
			BigDecimal codProd, String controleAdicionalEstoque) throws Exception {

		DadosMovimentacaoVertical mv = new DadosMovimentacaoVertical();

		// The statement is cached and shared, so each call must set every parameter it relies on
		// before executing.
		NativeSql queBuscaEndereco = CacheCenter.getInstance()
				.getSQLFromCache("queBuscaEndereco.sql");

		if (queBuscaEndereco == null) {
			queBuscaEndereco = new NativeSql(CacheCenter.getJdbc());
			queBuscaEndereco.loadSql(WmsHelper.class, "queBuscaEndereco.sql");
			queBuscaEndereco.setReuseStatements(true);
			CacheCenter.getInstance().putSQLOnCache("queBuscaEndereco.sql",
					queBuscaEndereco);
		}

		BigDecimal codEndPrefOrig = BigDecimal.ZERO;
		BigDecimal codEndSecOrig = BigDecimal.ZERO;

		queBuscaEndereco.setNamedParameter("CODEND", codEndOrigem);
		queBuscaEndereco.setNamedParameter("CODPROD", codProd);

		// CONTROLE is bound only when a lot is given; removing the comment turns on the lot filter
		// in the loaded SQL.
		if (controleAdicionalEstoque != null) {
			queBuscaEndereco.removeSQLComment("controleAdicionalEstoque");
			queBuscaEndereco.setNamedParameter("CONTROLE",
					controleAdicionalEstoque);
		}

		ResultSet rset = queBuscaEndereco.executeQuery();

		// The origin reads only its exit connection. With no row, or no exit flag, its addresses
		// stay zero.
		if (rset.next()) {
			mv.conexaoSaidaOrigem = "S".equals(rset.getString("CONEXAOSAIDA"));

			if (mv.conexaoSaidaOrigem) {
				codEndPrefOrig = rset.getBigDecimal("CODENDPREF");
				codEndSecOrig = rset.getBigDecimal("CODENDSEC");
			} else {
				codEndPrefOrig = BigDecimal.ZERO;
				codEndSecOrig = BigDecimal.ZERO;
			}
		}

		rset.close();

		// CODPROD and CONTROLE stay bound from the origin query; only the address changes.
		queBuscaEndereco.setNamedParameter("CODEND", codEndDestino);

		BigDecimal codEndPrefDest;
		BigDecimal codEndSecDest;

		rset = queBuscaEndereco.executeQuery();

		codEndPrefDest = BigDecimal.ZERO;
		codEndSecDest = BigDecimal.ZERO;

		if (rset.next()) {
			// The destination reads only its entry connection.
			mv.conexaoEntradaDestino = "S".equals(rset
					.getString("CONEXAOENTRADA"));
			if (mv.conexaoEntradaDestino) {
				codEndPrefDest = rset.getBigDecimal("CODENDPREF");
				codEndSecDest = rset.getBigDecimal("CODENDSEC");
			} else {
				codEndPrefDest = BigDecimal.ZERO;
				codEndSecDest = BigDecimal.ZERO;
			}
		}

		rset.close();

		
		// Null columns become zero so callers can use intValue() without null checks.
		mv.codEndPrefOrig = BigDecimalUtil.getValueOrZero(codEndPrefOrig);
		mv.codEndPrefDest = BigDecimalUtil.getValueOrZero(codEndPrefDest);
		mv.codEndSecOrig = BigDecimalUtil.getValueOrZero(codEndSecOrig);
		mv.codEndSecDest = BigDecimalUtil.getValueOrZero(codEndSecDest);

		return mv;
	}

	@Override
	public DynamicVO buscaEnderecoMovimentacaoVertical(
			BigDecimal codEndOrigem, BigDecimal codEndDestino,
			BigDecimal codProd, BigDecimal codEmp) throws Exception {

		DynamicVO enderecoVO = null;

		if (utilizaMovVertical(codEmp)) {

			DadosMovimentacaoVertical mv = buscaDadosMovimentacaoVertical(codEndOrigem, codEndDestino, codProd);

			// Returns null when vertical movement is off or the destination has no entry
			// connection.
			if (mv.conexaoEntradaDestino) {
				boolean existeEstoque;

				BigDecimal codEndMovVertical = null;

				ResultSet rset = null;
				existeEstoque = false;

				try {
					NativeSql queEstoqueEndereco = new NativeSql(CacheCenter.getJdbc());
					// Counts pending entries plus stock of other products at the preferred
					// address; any positive total marks it as occupied.
					queEstoqueEndereco.appendSql(" SELECT SUM(ENTRPENDVOLPAD + ESTOQUEVOLPAD) AS ESTATUAL ");
					queEstoqueEndereco.appendSql(" FROM TGWEST ");
					queEstoqueEndereco.appendSql(" WHERE CODEND = :CODEND AND CODPROD <> :CODPROD");
					queEstoqueEndereco.setNamedParameter("CODEND", mv.codEndPrefDest);
					queEstoqueEndereco.setNamedParameter("CODPROD", codProd);

					rset = queEstoqueEndereco.executeQuery();
					if(rset.next()){
						if(rset.getDouble("ESTATUAL") > 0D)
							existeEstoque = true;
					}
				}
				finally{
					JdbcUtils.closeResultSet(rset);
				}
				// The preferred address is used only when no other product occupies it and it is
				// active. Otherwise the secondary search runs, but only if a secondary address is
				// set.
				if (!existeEstoque && !estaInativo(mv.codEndPrefDest,dwfEntityFacade)) {
					codEndMovVertical = mv.codEndPrefDest;
				}else {
					if(mv.codEndSecDest.intValue() != 0) {
						codEndMovVertical =	buscaEndMovVertSec(mv.codEndSecDest);
					}
				}

				// With no candidate found, the lookup below runs with key zero.
				codEndMovVertical = BigDecimalUtil.getValueOrZero(codEndMovVertical);

				enderecoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EnderecoArmazenagem", codEndMovVertical);
			}
		}
		return enderecoVO;
	}

	@Override
	public void insereDepPickingPicking(DynamicVO ittOriginalVO)
			throws Exception {
		BigDecimal nuTarefa = ittOriginalVO.asBigDecimal("NUTAREFA");
		Collection<PersistentLocalEntity> tdpVO = dwfEntityFacade
				.findByDynamicFinderAsVO(new FinderWrapper(
						"TarefaDependente",
						"this.NUTAREFA = ? ", new Object[] { nuTarefa}));
		if (tdpVO != null && !tdpVO.isEmpty()) {

			// Only the first dependency found for the task is used. Both ends of the new
			// dependency share the same task number.
			DynamicVO depVO = ((DynamicVO) tdpVO.iterator().next());

			BigDecimal sequencia = depVO
					.asBigDecimal("SEQUENCIADEP");

			BigDecimal sequenciaDep = ittOriginalVO
					.asBigDecimal("SEQUENCIA");

			BigDecimal qtdDestino = ittOriginalVO
					.asBigDecimal("QTDDEST");

			insereDependencia(nuTarefa, sequenciaDep, nuTarefa, sequencia,
					qtdDestino, dwfEntityFacade);
		}
	}

	/**
	 * Does nothing when the company does not use vertical movement, when the destination is a
	 * crossdock address, or when neither the origin exit nor the destination entry has a vertical
	 * connection.
	 */
	@Override
	public void insereMovimentacaoVertical(DynamicVO ittOriginalVO) throws Exception {
		boolean utilizaMovVertical = utilizaMovVertical(ittOriginalVO.asBigDecimalOrZero("CODEMP"));

		if (!utilizaMovVertical)
			return;

		BigDecimal codEndOrigem = ittOriginalVO.asBigDecimal("CODENDORIGEM");
		BigDecimal codEndDestino = ittOriginalVO.asBigDecimal("CODENDDESTINO");
		// Captured before atualizaItemTarefaOrigemMovVertical overwrites QTDDEST and CODVOLDEST on
		// ittOriginalVO. The final leg must use these original values.
		BigDecimal qtdDestino = ittOriginalVO.asBigDecimal("QTDDEST");
		String codVolDest = ittOriginalVO.asString("CODVOLDEST");
		DynamicVO endDestino = ittOriginalVO.asDymamicVO("EnderecoDestino");
		DynamicVO prodVO = ittOriginalVO.asDymamicVO("Produto");
		if (endDestino.asBoolean("CROSSDOCK"))
			return;

		String controleAdicionalEstoque = null;
		// CONTROLE narrows the lookup only when both product flags are "S" and the parameter is
		// on. Otherwise null is passed, even if the item has a control.
		boolean utilizaControlePorLista = "S".equals(prodVO.asString("TIPCONTESTWMS")) && "S".equals(prodVO.asString("TIPCONTEST"))
				&& MGECoreParameter.getParameterAsBoolean("com.utiliza.controle");
		if (utilizaControlePorLista && ittOriginalVO.asString("CONTROLE") != null) {
			controleAdicionalEstoque = ittOriginalVO.asString("CONTROLE");
		}

		DadosMovimentacaoVertical mv = buscaDadosMovimentacaoVertical(codEndOrigem, codEndDestino, ittOriginalVO.asBigDecimal("CODPROD"), controleAdicionalEstoque);
		if (!mv.conexaoSaidaOrigem && !mv.conexaoEntradaDestino)
			return;

		// Read before any leg or dependency is added, so only dependencies that existed beforehand
		// are moved to the last leg.
		Collection<PersistentLocalEntity> dependenciasTarefaOriginal = dwfEntityFacade
				.findByDynamicFinder(new FinderWrapper("TarefaDependente", "this.NUTAREFA = ? and this.SEQUENCIA = ?",
						new Object[] { ittOriginalVO.asBigDecimal("NUTAREFA"), ittOriginalVO.asBigDecimal("SEQUENCIA") }));

		// The case where both flags are false has already returned, so exactly one branch runs.
		if (mv.conexaoSaidaOrigem && !mv.conexaoEntradaDestino) {
			// atualiza o item original para o destino ser o end de mov vertical e
			// adiciona tarefa a frente para entrar no endereco fisico destino
			// esta nova tarefa devera ser a nova prioritaria

			BigDecimal codEndMovVertical = getCodEndMovVertical(codEndOrigem, mv.codEndPrefOrig, mv.codEndSecOrig);

			atualizaItemTarefaOrigemMovVertical(ittOriginalVO, codEndMovVertical);

			DynamicVO ittPassagemVO = insereItemTarefaMovimentacaoVertical(ittOriginalVO, codEndDestino, qtdDestino, codVolDest);

			insereDependencia(ittPassagemVO.asBigDecimal("NUTAREFA"), ittPassagemVO.asBigDecimal("SEQUENCIA"), ittOriginalVO.asBigDecimal("NUTAREFA"),
					ittOriginalVO.asBigDecimal("SEQUENCIA"), ittOriginalVO.asBigDecimal("QTDDEST"), dwfEntityFacade);

			// remove todas as dependencias da tarefa original e atribui para a nova
			// tarefa para que esta possa ser executada somente depois da ultima pernada
			moveDependenciasParaTarefa(dependenciasTarefaOriginal, ittPassagemVO);

		} else if (!mv.conexaoSaidaOrigem && mv.conexaoEntradaDestino) {
			// atualiza o item original para o destino ser o end de mov vertical

			BigDecimal codEndMovVertical = getCodEndMovVertical(codEndDestino, mv.codEndPrefDest, mv.codEndSecDest);
			// atualiza item tarefa com endereco destino de mov vertical
			// e as entradas pendentes dos enderecos envolvidos
			atualizaItemTarefaOrigemMovVertical(ittOriginalVO, codEndMovVertical);
			// insere nova tarefa com origem de mov vertical destino final
			DynamicVO ittPassagemVO = insereItemTarefaMovimentacaoVertical(ittOriginalVO, codEndDestino, qtdDestino, codVolDest);

			insereDependencia(ittPassagemVO.asBigDecimal("NUTAREFA"), ittPassagemVO.asBigDecimal("SEQUENCIA"), ittOriginalVO.asBigDecimal("NUTAREFA"),
					ittOriginalVO.asBigDecimal("SEQUENCIA"), ittOriginalVO.asBigDecimal("QTDDEST"), dwfEntityFacade);

			// remove todas as dependencias da tarefa original e atribui para a nova
			// tarefa para que esta possa ser executada somente depois da ultima pernada
			moveDependenciasParaTarefa(dependenciasTarefaOriginal, ittPassagemVO);

		} else if (mv.conexaoSaidaOrigem && mv.conexaoEntradaDestino) {
			// atualiza o item original para o destino ser o end de mov vertical
			// adiciona tarefa a frente com origem end mov vertical e destino end mov
			// vertical destino

			BigDecimal codEndMovVerticalSaida = getCodEndMovVertical(codEndOrigem, mv.codEndPrefOrig, mv.codEndSecOrig);
			BigDecimal codEndMovVerticalEntrada = getCodEndMovVertical(codEndDestino, mv.codEndPrefDest, mv.codEndSecDest);

			// After this call, ittOriginalVO holds the updated QTDDEST/CODVOLDEST. The middle leg
			// below therefore reads the updated values, while the last leg uses
			// qtdDestino/codVolDest captured earlier.
			atualizaItemTarefaOrigemMovVertical(ittOriginalVO, codEndMovVerticalSaida);

			// inclui a pernada para a saida movimentacao vertical
			DynamicVO ittPassagemSaidaVO = insereItemTarefaMovimentacaoVertical(ittOriginalVO, codEndMovVerticalEntrada, ittOriginalVO.asBigDecimal("QTDDEST"),
					ittOriginalVO.asString("CODVOLDEST"));

			// Chain is original -> exit leg -> entry leg. The original dependencies go to the
			// entry leg, the last one.
			insereDependencia(ittPassagemSaidaVO.asBigDecimal("NUTAREFA"), ittPassagemSaidaVO.asBigDecimal("SEQUENCIA"), ittOriginalVO.asBigDecimal("NUTAREFA"),
					ittOriginalVO.asBigDecimal("SEQUENCIA"), ittOriginalVO.asBigDecimal("QTDDEST"), dwfEntityFacade);

			// inclui a pernada para a entrada movimentacao vertical
			DynamicVO ittPassagemEntradaVO = insereItemTarefaMovimentacaoVertical(ittPassagemSaidaVO, codEndDestino, qtdDestino, codVolDest);

			insereDependencia(ittPassagemEntradaVO.asBigDecimal("NUTAREFA"), ittPassagemEntradaVO.asBigDecimal("SEQUENCIA"),
					ittPassagemSaidaVO.asBigDecimal("NUTAREFA"), ittPassagemSaidaVO.asBigDecimal("SEQUENCIA"), ittPassagemSaidaVO.asBigDecimal("QTDDEST"),
					dwfEntityFacade);

			// remove todas as dependencias da tarefa original e atribui para a nova
			// tarefa para que esta possa ser executada somente depois da ultima pernada
			moveDependenciasParaTarefa(dependenciasTarefaOriginal, ittPassagemEntradaVO);

		}

	}

	/**
	 * Each dependency is cloned before removal so its values survive. Key and references are
	 * cleared so createEntity stores a new row that points at the new task. An empty collection
	 * changes nothing.
	 */
	private void moveDependenciasParaTarefa(Collection<PersistentLocalEntity> dependencias, DynamicVO novaIttPrioritariaVO) throws Exception {
		for (PersistentLocalEntity tdpEntity : dependencias) {
			DynamicVO tdpVO = (DynamicVO) tdpEntity.getValueObject();

			// cria objeto novo
			DynamicVO novaTdpVO = tdpVO.buildClone();
			novaTdpVO.setPrimaryKey(null);
			novaTdpVO.clearReferences();

			// remove a dependencia antiga
			tdpEntity.remove();
			// aponta a nova dependencia para a nova tarefa
			novaTdpVO.setProperty("NUTAREFA", novaIttPrioritariaVO.asBigDecimal("NUTAREFA"));
			novaTdpVO.setProperty("SEQUENCIA", novaIttPrioritariaVO.asBigDecimal("SEQUENCIA"));
			dwfEntityFacade.createEntity("TarefaDependente", (EntityVO) novaTdpVO);
		}
	}

	/**
	 * Order matters. The first PK is built while CODENDDESTINO still holds the old destination, so
	 * QTDDEST is withdrawn there (e.g. 10 becomes -10). The PK is rebuilt after persisting, so the
	 * new quantity is added at the vertical-movement address.
	 */
	private void atualizaItemTarefaOrigemMovVertical(DynamicVO itemTarefaOrigemVO, BigDecimal codEndMovVertical) throws Exception {
		EstoqueEnderecoPK estoquePK = EstoqueEnderecoPK.montaPorEndDestino(itemTarefaOrigemVO);
		// Saved before the reset so they can be written back unchanged on the restricted path.
		BigDecimal qtdDest = itemTarefaOrigemVO.asBigDecimal("QTDDEST");
		String codVolOrig = itemTarefaOrigemVO.asString("CODVOLDEST");
		atualizaEntradasPendentes(estoquePK, itemTarefaOrigemVO.asBigDecimal("QTDDEST").multiply(BigDecimal.valueOf(-1)), null);
		itemTarefaOrigemVO.setProperty("CODENDDESTINO", codEndMovVertical);
		boolean restringirUndCodBarraArm = MGECoreParameter.getParameterAsBoolean("wms.restringir.unidade.cod.barras.armazenamento");
		if (restringirUndCodBarraArm && itemTarefaOrigemVO.asInt("Tarefa.CODTAREFA") == 2) {
			itemTarefaOrigemVO.setProperty("QTDDEST", qtdDest);
			itemTarefaOrigemVO.setProperty("CODVOLDEST", codVolOrig);
		} else {
			itemTarefaOrigemVO.setProperty("QTDDEST", itemTarefaOrigemVO.asBigDecimal("QTDORIG"));
			itemTarefaOrigemVO.setProperty("CODVOLDEST", itemTarefaOrigemVO.asString("CODVOLORIG"));
		}

		PersistentLocalEntity ittEntity = dwfEntityFacade.findEntityByPrimaryKey("ItemTarefa",
				new Object[] { itemTarefaOrigemVO.asBigDecimal("NUTAREFA"), itemTarefaOrigemVO.asBigDecimal("SEQUENCIA") });
		ittEntity.setValueObject((EntityVO) itemTarefaOrigemVO);
		// registra as entradas pendentes no endereco de movimentacao vertical

		estoquePK = EstoqueEnderecoPK.montaPorEndDestino(itemTarefaOrigemVO);
		atualizaEntradasPendentes(estoquePK, itemTarefaOrigemVO.asBigDecimal("QTDDEST"), null);
	}

	/**
	 * Returns the key (NUTAREFA, SEQUENCIA) of the first item task matching company, local,
	 * product, control, both addresses and both units, or null when none exists. The session is
	 * closed even on failure.
	 */
	@Override
	public Pair buscaTarefaParaSomarRessuprimento(DynamicVO itemTarefa) throws Exception {
		JdbcWrapper jdbc = null;
		try {

			jdbc = dwfEntityFacade.getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);
			sql.loadSql(WmsHelper.class, "queBuscaItemTarefaMesmoOrigemDestino.sql");

			sql.setNamedParameter("CODEMP", itemTarefa.asBigDecimal("CODEMP"));
			sql.setNamedParameter("CODLOCAL", itemTarefa.asBigDecimal("CODLOCAL"));
			sql.setNamedParameter("CODPROD", itemTarefa.asBigDecimal("CODPROD"));
			// Control is trimmed before binding, as elsewhere in this class.
			sql.setNamedParameter("CONTROLE", ComercialUtils.trimControleEstoque(itemTarefa.asString("CONTROLE")));
			sql.setNamedParameter("CODORIGEM", itemTarefa.asBigDecimal("CODENDORIGEM"));
			sql.setNamedParameter("CODDESTINO", itemTarefa.asBigDecimal("CODENDDESTINO"));
			sql.setNamedParameter("CODVOLORIG", itemTarefa.asString("CODVOLORIG"));
			sql.setNamedParameter("CODVOLDEST", itemTarefa.asString("CODVOLDEST"));

			ResultSet rset = sql.executeQuery();

			if (!rset.next())
				return null;

			return new Pair(rset.getBigDecimal("NUTAREFA"), rset.getBigDecimal("SEQUENCIA"));

		} finally {
			JdbcWrapper.closeSession(jdbc);
		}

	}

	/**
	 * Builds the leg that starts at the previous leg's destination. If a matching task already
	 * exists, the quantities are added to it instead of creating another.
	 */
	private DynamicVO insereItemTarefaMovimentacaoVertical(DynamicVO itemTarefaAnteriorVO, BigDecimal codEndDestino, BigDecimal qtdDestino, String codVolDestino)
			throws Exception {
		DynamicVO ittPassagemVO = null;
		DynamicVO ittVerifica = itemTarefaAnteriorVO.buildClone();
		ittVerifica.setProperty("CODENDORIGEM", itemTarefaAnteriorVO.asBigDecimal("CODENDDESTINO"));
		ittVerifica.setProperty("CODENDDESTINO", codEndDestino);
		ittVerifica.setProperty("CODVOLDEST", codVolDestino);

		Pair tarefaSomaRessuprimento = buscaTarefaParaSomarRessuprimento(ittVerifica);
		if (tarefaSomaRessuprimento != null) {
			PersistentLocalEntity ittEntity = dwfEntityFacade.findEntityByPrimaryKey("ItemTarefa",
					new Object[] { tarefaSomaRessuprimento.getFirst(), tarefaSomaRessuprimento.getSecond() });
			ittPassagemVO = (DynamicVO) ittEntity.getValueObject();
			ittPassagemVO.setProperty("QTDORIG", ittPassagemVO.asBigDecimal("QTDORIG").add(itemTarefaAnteriorVO.asBigDecimal("QTDORIG")));
			ittPassagemVO.setProperty("QTDDEST", ittPassagemVO.asBigDecimal("QTDDEST").add(qtdDestino));
			ittPassagemVO.setProperty("QTDVOLPAD", ittPassagemVO.asBigDecimal("QTDVOLPAD").add(itemTarefaAnteriorVO.asBigDecimal("QTDVOLPAD")));
			ittEntity.setValueObject((EntityVO) ittPassagemVO);
			// Only the added amounts are passed, so stock grows by this leg's share, not by the
			// merged total.
			atualizaEstoqueTarefa(ittPassagemVO, itemTarefaAnteriorVO.asBigDecimal("QTDORIG"), qtdDestino, null);
		} else {
			ittPassagemVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemTarefa");
			ittPassagemVO = itemTarefaAnteriorVO.buildClone();
			// Clearing the key and SEQUENCIA while keeping NUTAREFA makes createEntity insert a
			// new item instead of overwriting the previous leg.
			ittPassagemVO.setPrimaryKey(null);
			ittPassagemVO.setProperty("SEQUENCIA", null);
			ittPassagemVO.setProperty("CODENDORIGEM", itemTarefaAnteriorVO.asBigDecimal("CODENDDESTINO"));
			ittPassagemVO.setProperty("QTDORIG", itemTarefaAnteriorVO.asBigDecimal("QTDDEST"));
			ittPassagemVO.setProperty("CODVOLORIG", itemTarefaAnteriorVO.asString("CODVOLDEST"));
			ittPassagemVO.setProperty("CODENDDESTINO", codEndDestino);
			ittPassagemVO.setProperty("QTDDEST", qtdDestino);
			ittPassagemVO.setProperty("CODVOLDEST", codVolDestino);
			PersistentLocalEntity ittEntity = dwfEntityFacade.createEntity("ItemTarefa", (EntityVO) ittPassagemVO);
			// Re-read so the returned VO carries the SEQUENCIA that callers use for dependencies.
			ittPassagemVO = (DynamicVO) ittEntity.getValueObject();
			atualizaEstoqueTarefa(ittPassagemVO, ittPassagemVO.asBigDecimal("QTDORIG"), qtdDestino, null);
			// Verificar se há validade
			ProdutoVO produto = (ProdutoVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", itemTarefaAnteriorVO.asBigDecimal("CODPROD"), ProdutoVO.class);

			// Expiry linking runs only for newly created legs and only when SHELFLIFE is above
			// zero. A missing SHELFLIFE counts as zero.
			if (produto.asBigDecimalOrZero("SHELFLIFE").longValue() > 0) {
				EstoqueDataValidadeHelper dtHelp = new EstoqueDataValidadeHelper(dwfEntityFacade, dwfEntityFacade.getJdbcWrapper());
				dtHelp.registraDataValidadeLigacaoTarefaMovimentacaoVertical((ItemTarefaVO) itemTarefaAnteriorVO.wrapInterface(ItemTarefaVO.class),
						(ItemTarefaVO) ittPassagemVO.wrapInterface(ItemTarefaVO.class));
			}

		}

		return ittPassagemVO;
	}

	/**
	 * The cast selects the interface overload; without it, this method would call itself.
	 */
	public void inserirEstoqueEndereco(EstoqueEnderecoPK pk, BigDecimal saidasPend, BigDecimal entradasPend,
	                                   BigDecimal estoque, Timestamp dtRec) throws Exception {
		inserirEstoqueEndereco((IEstoqueEnderecoPK) pk, saidasPend, entradasPend, estoque, dtRec);
	}

	@Override
	public void inserirEstoqueEndereco(IEstoqueEnderecoPK pk, BigDecimal saidasPend, BigDecimal entradasPend,
									   BigDecimal estoque, Timestamp dtRec) throws Exception {

		DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", pk.getCodProd());

		BigDecimal estoqueVolPad = BigDecimal.ZERO;

		// Zero amounts skip conversion and leave the volume-pad value at zero. Comparing doubles
		// treats 0.00 as zero. Conversion goes from the PK unit to the product's CODVOL.
		if (estoque.doubleValue() != 0) {
			estoqueVolPad = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(prodVO, estoque, pk.getControle(), pk.getCodVol(), prodVO.asString("CODVOL"));
		}

		BigDecimal saidasPendVolPad = BigDecimal.ZERO;
		if (saidasPend.doubleValue() != 0) {
			saidasPendVolPad = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(prodVO, saidasPend, pk.getControle(), pk.getCodVol(), prodVO.asString("CODVOL"));
		}

		BigDecimal entradasPendVolPad = BigDecimal.ZERO;
		if (entradasPend.doubleValue() != 0) {
			entradasPendVolPad = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(prodVO, entradasPend, pk.getControle(), pk.getCodVol(), prodVO.asString("CODVOL"));
		}

		AtualizadorEstoque atualizador = CacheCenter.getInstance().getAtualizadorEstoque();
		// The updater comes from CacheCenter and is reused, so it is reset first to drop values
		// from a previous call.
		atualizador.reset();
		atualizador.setEstoque(estoque);
		atualizador.setSaiPend(saidasPend);
		atualizador.setEntPend(entradasPend);
		atualizador.setEstVolPad(estoqueVolPad);
		atualizador.setSaiPendVolPad(saidasPendVolPad);
		atualizador.setEntPendVolPad(entradasPendVolPad);
		atualizador.setDtRec(dtRec);
		atualizador.setPK(pk);
		atualizador.adicionarEstoque();

		// Cleared so later reads within the session see the row just added.
		dwfEntityFacade.clearSessionCache("EstoqueEndereco");
	}

	@Override
	public Collection<ItemTarefaVO> reabastecerPelosPulmoes(EstoqueEnderecoVO estoqueVO, BigDecimal codUsu) throws Exception {
		ProdutoVO produtoVO = (ProdutoVO) ((DynamicVO) estoqueVO.getProduto()).wrapInterface(ProdutoVO.class);
		EnderecoArmazenagemVO enderecoVO = (EnderecoArmazenagemVO) ((DynamicVO) estoqueVO.getEnderecoArmazenagem()).wrapInterface(EnderecoArmazenagemVO.class);
		// Control comes from estoqueVO, with no damaged-stock recovery and no required quantity.
		return reabastecerPelosPulmoes(produtoVO, estoqueVO, enderecoVO, ComercialUtils.trimControleEstoque(estoqueVO.getCONTROLE()), codUsu, false, null,false);
	}

	@Override
	public Collection<ItemTarefaVO> reabastecerPelosPulmoes(ProdutoVO produtoVO, EstoqueEnderecoVO estoqueVO, EnderecoArmazenagemVO enderecoVO, String controle, BigDecimal codUsu,
	                                                          boolean recuperacaoAvaria, BigDecimal qtdNecessAbastecer) throws Exception {
		return reabastecerPelosPulmoes(produtoVO, estoqueVO, enderecoVO, ComercialUtils.trimControleEstoque(estoqueVO.getCONTROLE()), codUsu, recuperacaoAvaria, qtdNecessAbastecer,true);
	}

	/**
	 * Removes entries in place from the caller's collection, through the iterator so the loop
	 * stays valid.
	 */
	private void removeForaDoPeriodoExpedicao(Collection<EstoqueEnderecoVO> enderecos, ProdutoVO produtoVO) throws Exception {
		Iterator<EstoqueEnderecoVO> ite = enderecos.iterator();
		while (ite.hasNext()) {
			EstoqueEnderecoVO estVO = ite.next();
			if (!dentroLimiteExpedicao(estVO.asTimestamp("DTVAL"), produtoVO))
				ite.remove();
		}
	}

    @Override
	public Collection<ItemTarefaVO> reabastecerPelosPulmoes(ProdutoVO produtoVO, EstoqueEnderecoVO estReceptorVO, EnderecoArmazenagemVO enderecoVO, String controle, BigDecimal codUsu, boolean recuperacaoAvaria, BigDecimal qtdNecessAbastecer, boolean checarNecessidadeReabastecimento) throws Exception {
		EntityFacade dwfEntityFacade = CacheCenter.getInstance().getEntityFacade();
		Collection<ItemTarefaVO> itensTarefasReabastecimento = new ArrayList<ItemTarefaVO>();
		/* O endereço precisa estar ativo, com o flag picking marcado e sem proibir o produto */
		if(!"S".equals(enderecoVO.getATIVO()) || !"S".equals(enderecoVO.getPICKING()) || !"N".equals(enderecoVO.getPROIBIRPRODUTO())) {
			return itensTarefasReabastecimento;
		}
		// Recovery and calls with checarNecessidadeReabastecimento off skip the need check.
		if((recuperacaoAvaria) || (!checarNecessidadeReabastecimento) || (necessitaReabastecimento(estReceptorVO, this.paramReabastecerEstMinZero))) {
			BigDecimal qtdNecessAbastecerVolPad = BigDecimal.ZERO;
			//Passa a necessidade de abastecer para a unidade padrão.
			if(recuperacaoAvaria && !produtoVO.getCODVOL().equals(estReceptorVO.getCODVOL())) {
				// In recovery the informed need comes in the receptor's unit and is converted to
				// the product's standard unit.
				qtdNecessAbastecerVolPad = converteQuantidadePorUnidadeVolume(produtoVO, qtdNecessAbastecer, estReceptorVO.getCODVOL(), produtoVO.getCODVOL());
			}else {
				qtdNecessAbastecerVolPad = qtdNecessAbastecer;
			}
			String maiorUnidadeVolume = buscaMaiorUnidadeVolume(produtoVO);
			// Falls back to the receptor's unit when the product has no larger unit.
			maiorUnidadeVolume = maiorUnidadeVolume == null ? estReceptorVO.getCODVOL() : maiorUnidadeVolume;

			EstoqueEnderecoPK estPK = EstoqueEnderecoPK.montaPorEstoque(estReceptorVO);
			// Zero means no guarantee address, so no exclusion is added.
			BigDecimal codEndGarantia = getWmsEnderecoGarantia(enderecoVO.getCODEMP());

			try {
				// Without a ProdutoEndereco row for the receptor, the outer catch ends the method
				// and returns the list as it stands.
				ProdutoEnderecoVO tgwExpReceptorVO = (ProdutoEnderecoVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ProdutoEndereco", new Object[]{estReceptorVO.getCODEND(), estReceptorVO.getCODPROD(), controle}, ProdutoEnderecoVO.class);
				//Atualizar para o estMaxVolPad na conversao para a unidade padrao do produto
				BigDecimal estMaxVolPad = null;
				if(recuperacaoAvaria) {
					//Na recuperação, o máximo cobre ao menos a necessidade somada ao estoque atual.
					estMaxVolPad = qtdNecessAbastecerVolPad.add(estReceptorVO.getESTOQUEVOLPAD()).max(tgwExpReceptorVO.asBigDecimalOrZero("ESTMAXVOLPAD"));
				}else {
					estMaxVolPad = tgwExpReceptorVO.asBigDecimalOrZero("ESTMAXVOLPAD");
				}
				Collection<ItemTarefaVO> itensTarefasEmTransito = getTarefasEmTransito(estPK);
				// verifica as saídas pendentes em tarefas em aberto.
				BigDecimal qtdSaidasEmTransito = BigDecimal.ZERO;
				Iterator<ItemTarefaVO> ite = itensTarefasEmTransito.iterator();
				while(ite.hasNext()) {
					ItemTarefaVO itemTarefaVO = ite.next();
					qtdSaidasEmTransito = qtdSaidasEmTransito.add(itemTarefaVO.getQTDORIG());
				}
				//estoque atual menos as saídas em trânsito.
				BigDecimal estoqueVolPad = estReceptorVO.asBigDecimalOrZero("ESTOQUEVOLPAD").subtract(qtdSaidasEmTransito);
				// Keeps the starting stock, so estoqueVolPad minus estoqueVolPadOrig is what this
				// call has already planned. Example: start 10, items for 6 planned gives 16, so a
				// recovery need of 20 still lacks 14.
				BigDecimal estoqueVolPadOrig = estoqueVolPad;
				TarefaVO tarefaVO = (TarefaVO) dwfEntityFacade.getDefaultValueObjectInstance("Tarefa", TarefaVO.class);
				tarefaVO.setSITUACAO("A");

				if(recuperacaoAvaria) {
					tarefaVO.setCODTAREFA(BigDecimal.valueOf(15));//Reabastecimento Recuperação Avaria
					// PRIORIDADE
					BigDecimal paramPrioridadeReabastecimento = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("wms.prioridade.tarefas.reabastecimento.recuperacao.divergencia"));
					// Zero leaves the task's default priority.
					if(paramPrioridadeReabastecimento.intValue() != 0) {
						tarefaVO.setPRIORIDADE(paramPrioridadeReabastecimento);
					}
				} else {
					tarefaVO.setCODTAREFA(BigDecimal.valueOf(4));//Reabastecimento Corretivo
				}

				// Products with shelf life are sourced by expiry, leaving out stock outside the
				// shipping period.
				boolean usaDtVal = produtoVO.asInt("SHELFLIFE") > 0;
				boolean ehPickingIntermediario = "S".equals(((DynamicVO) estReceptorVO.getEnderecoArmazenagem()).asString("PICKINGINTERMEDIARIO"));
				int estrategiaOrdenacao = MGECoreParameter.getParameterAsInt("com.tipo.estrategia.reabastecimento.corretivo");
				// Used for shelf-life products or when picking sources are preferred; other
				// products go to the largest-unit path.
				if(usaDtVal || this.paramPriorizaPickingReabastecimento) {
					Collection<?> unidadesProduto = buscaUnidades(produtoVO.getCODPROD(), dwfEntityFacade);
					List<EstoqueEnderecoVO> estoquesDisponiveis = new ArrayList<EstoqueEnderecoVO>();
					Map<String, List<EstoqueEnderecoVO>> estoquesDisponiveisPorVolume = new HashMap<String, List<EstoqueEnderecoVO>>();
					StringBuffer estSql = new StringBuffer();
					estSql.append("EnderecoArmazenagem->ATIVO = 'S' AND ");
					estSql.append("EnderecoArmazenagem->BLOQUEADO = 'N' AND ");
					estSql.append("EnderecoArmazenagem->EXPEDICAO = 'S' AND ");
					estSql.append("(EnderecoArmazenagem->PICKING = 'N' OR (EnderecoArmazenagem->PICKING = 'S' AND EnderecoArmazenagem->FLOWRACK = 'S')) AND ");
					estSql.append("this.CODPROD = ? AND ");
					estSql.append("this.CONTROLE = ? AND ");
					// Only fragmentable addresses with at least one free unit in their own volume.
					estSql.append("(this.ESTOQUE - this.SAIDASPEND >= 1 AND EnderecoArmazenagem->FRAGMENTAEST = 'S') AND ");
					estSql.append("this.CODVOL = ? AND ");
					estSql.append("this.CODEMP = ? AND ");
					// Excludes the company's damage, divergence, loss and surplus addresses as
					// sources.
					estSql.append("NOT EXISTS (SELECT 1 FROM TGFEMP EMP WHERE this.CODEND IN(EMP.CODENDAVARIA, EMP.CODENDDIVERG, EMP.CODENDPERDA, EMP.CODENDSOBRA)) ");
					// In this path the controlled-stock filter applies only to recovery into an
					// intermediate picking. The other paths apply it for any intermediate picking.
					if((recuperacaoAvaria) && (ehPickingIntermediario)) {
						estSql.append(" AND ").append(WmsHelper.getFiltroEstoqueControlado());
					}
					if(codEndGarantia.intValue() != 0) {
						estSql.append(" AND this.CODEND <> ").append(codEndGarantia);
					}
					boolean temUNPad = false;
					//Busca os estoques disponíveis em cada unidade de volume do produto.
					FinderWrapper fw = new FinderWrapper("EstoqueEndereco", estSql.toString(), new Object[]{produtoVO.getCODPROD(), controle, null, enderecoVO.getCODEMP()});
					if(estrategiaOrdenacao == 1) {
						fw.setOrderBy("ESTOQUEVOLPAD");
					}
					Iterator<?> ite2 = unidadesProduto.iterator();
					while(ite2.hasNext()) {
						VolumeAlternativoVO voaVO = (VolumeAlternativoVO) ite2.next();
						// Records whether the standard unit is among the product's units. If it is
						// not, it is queried separately below, but only when shelf life applies.
						temUNPad = (temUNPad) || (produtoVO.asString("CODVOL").equals(voaVO.getCODVOL()));
						fw.getValues()[2] = voaVO.getCODVOL();
						Collection<EstoqueEnderecoVO> ests = dwfEntityFacade.findByDynamicFinderAsVO(fw, EstoqueEnderecoVO.class);
						if(!estoquesDisponiveisPorVolume.containsKey(voaVO.getCODVOL())) {
							estoquesDisponiveisPorVolume.put(voaVO.getCODVOL(), new ArrayList<EstoqueEnderecoVO>());
						}
						estoquesDisponiveisPorVolume.get(voaVO.getCODVOL()).addAll(ests);
					}
					// HashMap order is not defined, so without the FEFO sort the order across
					// units is arbitrary. The ESTOQUEVOLPAD ordering only holds within one unit.
					for(Map.Entry<String, List<EstoqueEnderecoVO>> ests : estoquesDisponiveisPorVolume.entrySet()) {
						estoquesDisponiveis.addAll(ests.getValue());
					}
					if(usaDtVal) {
						if(!temUNPad) {
							fw.getValues()[2] = produtoVO.getCODVOL();
							estoquesDisponiveis.addAll(dwfEntityFacade.findByDynamicFinderAsVO(fw, EstoqueEnderecoVO.class));
						}
						removeForaDoPeriodoExpedicao(estoquesDisponiveis, produtoVO);
						// Sorted after merging all units, so the expiry order holds across units.
						Collections.sort(estoquesDisponiveis, fefoCompare);
					}
					// Standard-unit quantity already taken from each source in this call, keyed by
					// CODEND followed by CODVOL, e.g. 12 and "CX" give "12CX". Stock rows are only
					// updated after all loops, so each pass re-reads the same figures and this map
					// is what stops a source being counted twice.
					Map estoquePorCodEnd = new HashMap();
					BigDecimal qtdReabastecerUnPad = BigDecimal.ZERO;
					//Verificar se a nessecidade de abastecer é inferior ou igual ao maximo definido no endereço de picking.
					while((estoqueVolPad.add(estReceptorVO.asBigDecimalOrZero("ENTRPENDVOLPAD")).doubleValue() <= estMaxVolPad.doubleValue() && estMaxVolPad.doubleValue() != 0) &&
							((!this.paramReabastecerEstMinZero && ((recuperacaoAvaria) || (tgwExpReceptorVO.asDouble("ESTMINVOLPAD") != 0)) && ((recuperacaoAvaria) || (tgwExpReceptorVO.asDouble("ESTMINVOLPAD") >= estoqueVolPad.add(estReceptorVO.asBigDecimalOrZero("ENTRPENDVOLPAD")).doubleValue())))|| (this.paramReabastecerEstMinZero && ((recuperacaoAvaria) || (tgwExpReceptorVO.asDouble("ESTMINVOLPAD") >= estoqueVolPad.add(estReceptorVO.asBigDecimalOrZero("ENTRPENDVOLPAD")).doubleValue()))))){
						// Stays true when no source produced an item in this pass, which ends the
						// outer loop. When the need is already zero or less, every source hits the
						// continue above, so the loop ends too.
						boolean semEstoque = true;
						Iterator<EstoqueEnderecoVO> iteEst = estoquesDisponiveis.iterator();
						//Principal lógica de reabastecimento
						while(iteEst.hasNext()) {
							EstoqueEnderecoVO estCedenteVO = iteEst.next();
							String chaveEst = estCedenteVO.getCODEND() + estCedenteVO.asString("CODVOL");
							if(!estoquePorCodEnd.containsKey(chaveEst)) estoquePorCodEnd.put(chaveEst, BigDecimal.valueOf(0));

							EnderecoArmazenagemVO endCedenteVO = (EnderecoArmazenagemVO) ((DynamicVO)estCedenteVO.getEnderecoArmazenagem()).wrapInterface(EnderecoArmazenagemVO.class);
							// reduz o quantitativo a ser transferido considerando os saldos programados para transferência
							if(recuperacaoAvaria) {
								//A quantidade necessária para repor a divergência é o total da quantidade informada menos o que já foi gravado.
								qtdReabastecerUnPad = qtdNecessAbastecerVolPad.subtract(estoqueVolPad.subtract(estoqueVolPadOrig));
							}else {
								// Normal need: fill up to ESTMAXVOLPAD, counting entries already
								// pending.
								qtdReabastecerUnPad = tgwExpReceptorVO.asBigDecimalOrZero("ESTMAXVOLPAD").subtract(estoqueVolPad.add(estReceptorVO.asBigDecimalOrZero("ENTRPENDVOLPAD")));
							}
							if(qtdReabastecerUnPad.doubleValue() <= 0) {
								semEstoque = true;
								continue;
							}

							//Conferir se a EXPEDICAO = "S", se for != "S" apenas continua.
							if(!isEnderecoValido(endCedenteVO, estReceptorVO.getCODEMP(), dwfEntityFacade) || !"S".equals(endCedenteVO.getEXPEDICAO())) continue;
							try {
								ProdutoEnderecoVO prodEndVO2 = (ProdutoEnderecoVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ProdutoEndereco", new Object[]{estCedenteVO.getCODEND(), produtoVO.getCODPROD(), controle}, ProdutoEnderecoVO.class);
								BigDecimal qtdeDisponivel = BigDecimal.ZERO;
								if(recuperacaoAvaria) {
									qtdeDisponivel = estCedenteVO.asBigDecimalOrZero("ESTOQUEVOLPAD").subtract((BigDecimal) estoquePorCodEnd.get(chaveEst)).subtract(estCedenteVO.asBigDecimalOrZero("SAIDPENDVOLPAD"));
									//Se for divergencia : não deve considerar o estoque minimo para não gerendar a necessidade de recuperação de estoque minimo
								}else {
									// Normal replenishment also keeps the source's own
									// ESTMINVOLPAD untouched.
									qtdeDisponivel = estCedenteVO.asBigDecimalOrZero("ESTOQUEVOLPAD").subtract((BigDecimal) estoquePorCodEnd.get(chaveEst)).subtract(prodEndVO2.asBigDecimalOrZero("ESTMINVOLPAD")).subtract(estCedenteVO.asBigDecimalOrZero("SAIDPENDVOLPAD"));
								}
								if(qtdeDisponivel.doubleValue() <= 0) continue;

								// In recovery, a source holding more than the need may give more,
								// capped by ESTMAXVOLPAD minus what was already planned. Example:
								// max 30, nothing planned, need 5, available 12: the item takes
								// 12.
								if (recuperacaoAvaria && qtdReabastecerUnPad.doubleValue() < qtdeDisponivel.doubleValue()) {
									BigDecimal qtdMaxima = tgwExpReceptorVO.asBigDecimalOrZero("ESTMAXVOLPAD").subtract(estoqueVolPad.subtract(estoqueVolPadOrig));
									if(qtdeDisponivel.doubleValue() < qtdMaxima.doubleValue()) {
										qtdReabastecerUnPad = qtdeDisponivel;
									}else {
										qtdReabastecerUnPad = qtdMaxima;
									}
								}

								// Never plans more than the source has free.
								if(qtdeDisponivel.doubleValue() < qtdReabastecerUnPad.doubleValue())  {
									qtdReabastecerUnPad = qtdeDisponivel;
								}
								BigDecimal qtdeVolEstoque = converteQuantidadePorUnidadeVolume(produtoVO, qtdReabastecerUnPad, produtoVO.getCODVOL(), estCedenteVO.getCODVOL());
								//Ele precisa garantir que o ser movimentado seja um valor inteiro
								qtdeVolEstoque = qtdeVolEstoque.setScale(0, BigDecimal.ROUND_UP);
								if(qtdeVolEstoque.doubleValue() == 0) continue; // destino não suporta essa unidade
								// Back to the standard unit, so the increment and the per-source
								// total match the rounded quantity.
								qtdReabastecerUnPad = converteQuantidadePorUnidadeVolume(produtoVO, qtdeVolEstoque, estCedenteVO.getCODVOL() , produtoVO.getCODVOL());
								//O estoque mínimo da origem deve ser menor ou igual ao estoque que resta nela após a transferência.
								if(((paramReabastecerEstMinZero) || (prodEndVO2.asDouble("ESTMINVOLPAD") == 0) || !(prodEndVO2.asDouble("ESTMINVOLPAD") <= (BigDecimalUtil.getValueOrZero(estCedenteVO.asBigDecimalOrZero("ESTOQUEVOLPAD").subtract(qtdReabastecerUnPad)).doubleValue()))) && (!this.paramReabastecerEstMinZero || !(prodEndVO2.asDouble("ESTMINVOLPAD") <= (BigDecimalUtil.getValueOrZero(estCedenteVO.asBigDecimalOrZero("ESTOQUEVOLPAD").subtract(qtdReabastecerUnPad)).doubleValue())))) continue;

								ItemTarefaVO itemTarVO = (ItemTarefaVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemTarefa", ItemTarefaVO.class);
								// The real task number is set on every item below, once the task
								// entity is created.
								itemTarVO.setNUTAREFA(tarefaVO.getNUTAREFA());
								itemTarVO.setCODENDORIGEM(endCedenteVO.getCODEND());
								itemTarVO.setCODENDDESTINO(tgwExpReceptorVO.getCODEND());
								itemTarVO.setCODPROD(produtoVO.getCODPROD());
								//Quantidade original que foi alocado como tarefa numa determinada unidade de volume do produto.
								itemTarVO.setQTDORIG(qtdeVolEstoque);
								itemTarVO.setCODVOLORIG(estCedenteVO.getCODVOL());
								itemTarVO.setQTDDEST(converteQuantidadePorUnidadeVolume(produtoVO, qtdeVolEstoque, estCedenteVO.getCODVOL(), estReceptorVO.getCODVOL()));
								itemTarVO.setCODVOLDEST(estReceptorVO.getCODVOL());
								itemTarVO.setSITUACAO("A");
								itemTarVO.setCODEMP(estCedenteVO.getCODEMP());
								itemTarVO.setCODLOCAL(estCedenteVO.getCODLOCAL());
								itemTarVO.setCONTROLE(ComercialUtils.trimControleEstoque(estCedenteVO.getCONTROLE()));
								itensTarefasReabastecimento.add(itemTarVO);
								semEstoque = false;
								estoquePorCodEnd.put(chaveEst, ((BigDecimal) estoquePorCodEnd.get(chaveEst)).add(qtdReabastecerUnPad));
							} catch (FinderException e) {
								BigDecimal qtdeDisponivel = estCedenteVO.asBigDecimalOrZero("ESTOQUEVOLPAD").subtract((BigDecimal) estoquePorCodEnd.get(chaveEst)).subtract(estCedenteVO.asBigDecimalOrZero("SAIDPENDVOLPAD"));
								if(qtdeDisponivel.doubleValue() <= 0) continue;
								if (recuperacaoAvaria && qtdReabastecerUnPad.doubleValue() < qtdeDisponivel.doubleValue()) {
									BigDecimal qtdMaxima = tgwExpReceptorVO.asBigDecimalOrZero("ESTMAXVOLPAD").subtract(estoqueVolPad.subtract(estoqueVolPadOrig));
									//Caso a qtdeDisponivel seja maior que a necessidade de abastecer reduz a necessidade de abastecer
									if(qtdeDisponivel.doubleValue() < qtdMaxima.doubleValue()) {
										qtdReabastecerUnPad = qtdeDisponivel;
									}else {
										qtdReabastecerUnPad = qtdMaxima;
									}
								}
								if(qtdeDisponivel.doubleValue() < qtdReabastecerUnPad.doubleValue())  {
									qtdReabastecerUnPad = qtdeDisponivel;
								}
								//a quantidade necessária em Volume para abastecer.
								BigDecimal qtdeVolEstoque = converteQuantidadePorUnidadeVolume(produtoVO, qtdReabastecerUnPad, produtoVO.getCODVOL(), estCedenteVO.getCODVOL());
								qtdeVolEstoque = qtdeVolEstoque.setScale(0, BigDecimal.ROUND_UP);
								if(qtdeVolEstoque.doubleValue() == 0) continue; // destino não suporta essa unidade
								//converte a quantidade em volume em quantidade em unPad.
								qtdReabastecerUnPad = converteQuantidadePorUnidadeVolume(produtoVO, qtdeVolEstoque, estCedenteVO.getCODVOL() , produtoVO.getCODVOL());
								ItemTarefaVO itemTarVO = (ItemTarefaVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemTarefa", ItemTarefaVO.class);
								itemTarVO.setNUTAREFA(tarefaVO.getNUTAREFA());
								itemTarVO.setCODENDORIGEM(endCedenteVO.getCODEND());
								itemTarVO.setCODENDDESTINO(tgwExpReceptorVO.getCODEND());
								itemTarVO.setCODPROD(produtoVO.getCODPROD());
								itemTarVO.setQTDORIG(qtdeVolEstoque);
								itemTarVO.setCODVOLORIG(estCedenteVO.getCODVOL());
								itemTarVO.setQTDDEST(converteQuantidadePorUnidadeVolume(produtoVO, qtdeVolEstoque, estCedenteVO.getCODVOL(), estReceptorVO.getCODVOL()));
								itemTarVO.setCODVOLDEST(estReceptorVO.getCODVOL());
								itemTarVO.setSITUACAO("A");
								itemTarVO.setCODEMP(estCedenteVO.getCODEMP());
								itemTarVO.setCODLOCAL(estCedenteVO.getCODLOCAL());
								itemTarVO.setCONTROLE(ComercialUtils.trimControleEstoque(estCedenteVO.getCONTROLE()));
								itensTarefasReabastecimento.add(itemTarVO);
								semEstoque = false;
								estoquePorCodEnd.put(chaveEst, ((BigDecimal) estoquePorCodEnd.get(chaveEst)).add(qtdReabastecerUnPad));
							}

							// At most one item is produced per pass. The outer while then rechecks
							// the limits with the updated estoqueVolPad and starts again from the
							// first source.
							break;
						}
						if(semEstoque) break;

						// Without this stop a zero quantity would leave estoqueVolPad unchanged
						// and the loop would never end.
						if(BigDecimalUtil.getValueOrZero(qtdReabastecerUnPad).doubleValue() == 0) break;
						//Ele soma somente a quantidade que pode ser gravada (Exemplo ele solicitou 25 unidades, mas, somente 4 são possiveis para recuperação, por causa do máximo do endereço picking, só se grava 4 unidades)
						estoqueVolPad = estoqueVolPad.add(qtdReabastecerUnPad);
					}//final while
				} else {// fim estrategia usa data de val ou prioriza picking
					// Standard units in one largest unit, e.g. 12 for a box of 12. This path moves
					// exactly one largest unit per pass.
					BigDecimal quantidadeVolumePadrao = BigDecimalUtil.getValueOrZero(converteQuantidadePorUnidadeVolume(produtoVO, BigDecimal.valueOf(1), maiorUnidadeVolume, produtoVO.getCODVOL()));

					if(maiorUnidadeVolume != null && !maiorUnidadeVolume.equals(produtoVO.getCODVOL())) {
						Map estoquePorCodEnd = new HashMap();
						StringBuffer buf = new StringBuffer();
						buf.append("EnderecoArmazenagem->ATIVO = 'S' AND ");
						buf.append("EnderecoArmazenagem->BLOQUEADO = 'N' AND ");
						buf.append("EnderecoArmazenagem->EXPEDICAO = 'S' AND ");
						buf.append("(EnderecoArmazenagem->PICKING = 'N' OR (EnderecoArmazenagem->PICKING = 'S' AND EnderecoArmazenagem->FLOWRACK = 'S')) AND ");
						buf.append("this.CODPROD = ? AND ");
						buf.append("this.CONTROLE = ? AND ");
						buf.append("this.CODEMP = ? AND ");
						// Both placeholders take one largest unit in the standard unit:
						// fragmentable addresses need at least that much free; other addresses
						// only qualify holding exactly that much.
						buf.append("((this.ESTOQUEVOLPAD - this.SAIDPENDVOLPAD >= ? AND EnderecoArmazenagem->FRAGMENTAEST = 'S') OR (this.ESTOQUEVOLPAD - this.SAIDPENDVOLPAD = ?)) AND ");
						buf.append("NOT EXISTS (SELECT 1 FROM TGFEMP EMP WHERE this.CODEND IN(EMP.CODENDAVARIA, EMP.CODENDDIVERG, EMP.CODENDPERDA, EMP.CODENDSOBRA)) ");
						if(ehPickingIntermediario) {
							buf.append(" AND ").append(WmsHelper.getFiltroEstoqueControlado());
						}
						if(codEndGarantia.intValue() != 0) {
							buf.append(" AND this.CODEND <> ").append(codEndGarantia);
						}
						//verificar se o estoqueVolPad não sera excedido caso seja feito a seguir
						while((estoqueVolPad.add(estReceptorVO.asBigDecimalOrZero("ENTRPENDVOLPAD")).add(quantidadeVolumePadrao).doubleValue() <= estMaxVolPad.doubleValue() && estMaxVolPad.doubleValue() != 0) &&
								((!this.paramReabastecerEstMinZero && ((recuperacaoAvaria) || (tgwExpReceptorVO.asDouble("ESTMINVOLPAD") != 0)) && ((recuperacaoAvaria) || (tgwExpReceptorVO.asDouble("ESTMINVOLPAD") >= estoqueVolPad.add(estReceptorVO.asBigDecimalOrZero("ENTRPENDVOLPAD")).doubleValue())))|| (this.paramReabastecerEstMinZero && ((recuperacaoAvaria) || (tgwExpReceptorVO.asDouble("ESTMINVOLPAD") >= estoqueVolPad.add(estReceptorVO.asBigDecimalOrZero("ENTRPENDVOLPAD")).doubleValue()))))){

							// Rows are re-read every pass; estoquePorCodEnd carries what this call
							// already took.
							FinderWrapper estFinder = new FinderWrapper("EstoqueEndereco", buf.toString(), new Object[]{ produtoVO.getCODPROD(), controle, enderecoVO.getCODEMP(), quantidadeVolumePadrao, quantidadeVolumePadrao}); 
							if(estrategiaOrdenacao == 1) estFinder.setOrderBy("ESTOQUEVOLPAD");
							Collection ests = dwfEntityFacade.findByDynamicFinderAsVO(estFinder, EstoqueEnderecoVO.class);
							boolean semEstoque = true;
							Iterator ite2 = ests.iterator();
							while(ite2.hasNext()) {
								EstoqueEnderecoVO estCedenteVO = (EstoqueEnderecoVO) ite2.next();
								String chaveEst = estCedenteVO.getCODEND() + estCedenteVO.asString("CODVOL");
								if(!estoquePorCodEnd.containsKey(chaveEst)) estoquePorCodEnd.put(chaveEst, BigDecimal.valueOf(0));

								EnderecoArmazenagemVO endVO = (EnderecoArmazenagemVO) ((DynamicVO)estCedenteVO.getEnderecoArmazenagem()).wrapInterface(EnderecoArmazenagemVO.class);
								//Conferir se a EXPEDICAO é = "S", se for != "S" apenas continua.
								if(isEnderecoValido(endVO, estReceptorVO.getCODEMP(), dwfEntityFacade) && "S".equals(endVO.getEXPEDICAO())) {
									// Only sources stored in the largest unit take part.
									if(!maiorUnidadeVolume.equals(estCedenteVO.getCODVOL())) continue;
									// The source must still hold one full largest unit after what
									// this call already took from it.
									if(quantidadeVolumePadrao.compareTo(estCedenteVO.asBigDecimalOrZero("ESTOQUEVOLPAD").subtract((BigDecimal) estoquePorCodEnd.get(chaveEst))) > 0) continue;
									try {
										ProdutoEnderecoVO prodEndVO2 = (ProdutoEnderecoVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ProdutoEndereco", new Object[]{estCedenteVO.getCODEND(), produtoVO.getCODPROD(), controle}, ProdutoEnderecoVO.class);
										if(((paramReabastecerEstMinZero) || (prodEndVO2.asDouble("ESTMINVOLPAD") == 0) || 
											!(prodEndVO2.asDouble("ESTMINVOLPAD") <= (BigDecimalUtil.getValueOrZero(estCedenteVO.asBigDecimalOrZero("ESTOQUEVOLPAD").subtract(quantidadeVolumePadrao)).doubleValue()))) && 
											(!this.paramReabastecerEstMinZero || !(prodEndVO2.asDouble("ESTMINVOLPAD") <= (BigDecimalUtil.getValueOrZero(estCedenteVO.asBigDecimalOrZero("ESTOQUEVOLPAD").subtract(quantidadeVolumePadrao)).doubleValue())))){
												continue;
										}
										ItemTarefaVO itemTarVO = (ItemTarefaVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemTarefa", ItemTarefaVO.class);
										itemTarVO.setNUTAREFA(tarefaVO.getNUTAREFA());
										itemTarVO.setCODENDORIGEM(endVO.getCODEND());
										itemTarVO.setCODENDDESTINO(tgwExpReceptorVO.getCODEND());
										itemTarVO.setCODPROD(produtoVO.getCODPROD());
										// One largest unit per item.
										itemTarVO.setQTDORIG(BigDecimal.valueOf(1));
										itemTarVO.setCODVOLORIG(maiorUnidadeVolume);
										itemTarVO.setQTDDEST(converteQuantidadePorUnidadeVolume(produtoVO, BigDecimal.valueOf(1), maiorUnidadeVolume, estReceptorVO.getCODVOL()));
										itemTarVO.setCODVOLDEST(estReceptorVO.getCODVOL());
										itemTarVO.setSITUACAO("A");
										itemTarVO.setCODEMP(estCedenteVO.getCODEMP());
										itemTarVO.setCODLOCAL(estCedenteVO.getCODLOCAL());
										itemTarVO.setCONTROLE(ComercialUtils.trimControleEstoque(estCedenteVO.getCONTROLE()));
										itensTarefasReabastecimento.add(itemTarVO);
										semEstoque = false;
										// The per-source total is kept in the standard unit, like
										// the comparison above.
										estoquePorCodEnd.put(chaveEst, ((BigDecimal) estoquePorCodEnd.get(chaveEst)).add(converteQuantidadePorUnidadeVolume(produtoVO, BigDecimal.valueOf(1), maiorUnidadeVolume, produtoVO.getCODVOL())));
									} catch (FinderException e) {
										ItemTarefaVO itemTarVO = (ItemTarefaVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemTarefa", ItemTarefaVO.class);
										itemTarVO.setNUTAREFA(tarefaVO.getNUTAREFA());
										itemTarVO.setCODENDORIGEM(endVO.getCODEND());
										itemTarVO.setCODENDDESTINO(tgwExpReceptorVO.getCODEND());
										itemTarVO.setCODPROD(produtoVO.getCODPROD());
										itemTarVO.setQTDORIG(BigDecimal.valueOf(1));
										itemTarVO.setCODVOLORIG(maiorUnidadeVolume);
										itemTarVO.setQTDDEST(converteQuantidadePorUnidadeVolume(produtoVO, BigDecimal.valueOf(1), maiorUnidadeVolume, estReceptorVO.getCODVOL()));
										itemTarVO.setCODVOLDEST(estReceptorVO.getCODVOL());
										itemTarVO.setSITUACAO("A");
										itemTarVO.setCODEMP(estCedenteVO.getCODEMP());
										itemTarVO.setCODLOCAL(estCedenteVO.getCODLOCAL());
										itemTarVO.setCONTROLE(ComercialUtils.trimControleEstoque(estCedenteVO.getCONTROLE()));
										itensTarefasReabastecimento.add(itemTarVO);
										semEstoque = false;
										estoquePorCodEnd.put(chaveEst, ((BigDecimal) estoquePorCodEnd.get(chaveEst)).add(converteQuantidadePorUnidadeVolume(produtoVO, BigDecimal.valueOf(1), maiorUnidadeVolume, produtoVO.getCODVOL())));
									}
									break;
								}
							}

							if(semEstoque) break;

							// A largest unit converting to zero would never advance estoqueVolPad,
							// so the loop stops here.
							if(BigDecimalUtil.getValueOrZero(quantidadeVolumePadrao).doubleValue() == 0) break;
							estoqueVolPad = estoqueVolPad.add(quantidadeVolumePadrao);
						}
					}
				}

				// Fallback when the earlier paths found nothing and no shelf life applies: moves
				// only stock held in the receptor's own unit.
				if(!usaDtVal && itensTarefasReabastecimento.isEmpty()) {
					Map estoquePorCodEnd = new HashMap();
					//Uma unidade do volume do receptor, convertida para a unidade padrão do produto.
					BigDecimal quantidadeVolumePadrao = converteQuantidadePorUnidadeVolume(produtoVO, BigDecimal.valueOf(1), estReceptorVO.getCODVOL(), produtoVO.getCODVOL());
					BigDecimal quantidadeAReabastecer  = BigDecimal.ZERO;
					StringBuffer buf = new StringBuffer();
					buf.append("EnderecoArmazenagem->ATIVO = 'S' AND ");
					buf.append("EnderecoArmazenagem->BLOQUEADO = 'N' AND ");
					buf.append("EnderecoArmazenagem->EXPEDICAO = 'S' AND ");
					buf.append("(EnderecoArmazenagem->PICKING = 'N' OR (EnderecoArmazenagem->PICKING = 'S' AND EnderecoArmazenagem->FLOWRACK = 'S')) AND ");
					buf.append("this.CODPROD = ? AND ");
					buf.append("this.CONTROLE = ? AND ");
					buf.append("this.CODEMP = ? AND ");
					buf.append("((this.ESTOQUEVOLPAD - this.SAIDPENDVOLPAD >= ? AND EnderecoArmazenagem->FRAGMENTAEST = 'S') OR (this.ESTOQUEVOLPAD - this.SAIDPENDVOLPAD = ?)) AND ");
					// Sources match the receptor unit, so QTDORIG and QTDDEST below carry the same
					// number.
					buf.append("this.CODVOL = ? AND ");
					buf.append("NOT EXISTS (SELECT 1 FROM TGFEMP EMP WHERE this.CODEND IN(EMP.CODENDAVARIA, EMP.CODENDDIVERG, EMP.CODENDPERDA, EMP.CODENDSOBRA)) ");
					if(ehPickingIntermediario) {
						buf.append(" AND ").append(WmsHelper.getFiltroEstoqueControlado());
					}
					if(codEndGarantia.intValue() != 0) {
						buf.append(" AND this.CODEND <> ").append(codEndGarantia);
					}
					while(((estoqueVolPad.add(estReceptorVO.asBigDecimalOrZero("ENTRPENDVOLPAD")).add(quantidadeVolumePadrao).doubleValue() <= estMaxVolPad.doubleValue() && estMaxVolPad.doubleValue() != 0) &&
							((!this.paramReabastecerEstMinZero && ((recuperacaoAvaria) || (tgwExpReceptorVO.asDouble("ESTMINVOLPAD") != 0)) && ((recuperacaoAvaria) || (tgwExpReceptorVO.asDouble("ESTMINVOLPAD") >= estoqueVolPad.add(estReceptorVO.asBigDecimalOrZero("ENTRPENDVOLPAD")).doubleValue())))|| (this.paramReabastecerEstMinZero && ((recuperacaoAvaria) || (tgwExpReceptorVO.asDouble("ESTMINVOLPAD") >= estoqueVolPad.add(estReceptorVO.asBigDecimalOrZero("ENTRPENDVOLPAD")).doubleValue())))))){

						FinderWrapper estFinder = new FinderWrapper("EstoqueEndereco", buf.toString(), new Object[]{ produtoVO.getCODPROD(), controle, enderecoVO.getCODEMP(), quantidadeVolumePadrao, quantidadeVolumePadrao, estReceptorVO.getCODVOL()});
						if(estrategiaOrdenacao == 1) estFinder.setOrderBy("ESTOQUEVOLPAD");
						Collection ests = dwfEntityFacade.findByDynamicFinderAsVO(estFinder, EstoqueEnderecoVO.class);
						// estFIFOCompare applies only when the query did not order by
						// ESTOQUEVOLPAD.
						if(estrategiaOrdenacao != 1) // a ordenação já foi feita via SQL (ORDER BY)
							Collections.sort((List)ests, estFIFOCompare);
						boolean semEstoque = true;
						Iterator ite2 = ests.iterator();
						while(ite2.hasNext()) {
							EstoqueEnderecoVO estCedenteVO = (EstoqueEnderecoVO) ite2.next();
							String chaveEst = estCedenteVO.getCODEND() + estCedenteVO.asString("CODVOL");
							if(!estoquePorCodEnd.containsKey(chaveEst)) estoquePorCodEnd.put(chaveEst, BigDecimal.valueOf(0));

							EnderecoArmazenagemVO endVO = (EnderecoArmazenagemVO) ((DynamicVO)estCedenteVO.getEnderecoArmazenagem()).wrapInterface(EnderecoArmazenagemVO.class);

							//No caso da recuperação, repõe a necessidade informada menos o que já foi gravado.
							if(recuperacaoAvaria) {
								quantidadeAReabastecer = qtdNecessAbastecerVolPad.subtract(estoqueVolPad.subtract(estoqueVolPadOrig));
							}else {
								quantidadeAReabastecer = tgwExpReceptorVO.asBigDecimalOrZero("ESTMAXVOLPAD").subtract(estoqueVolPad.add(estReceptorVO.asBigDecimalOrZero("ENTRPENDVOLPAD")));
							}
							if(quantidadeAReabastecer.doubleValue() <= 0)  {
								semEstoque = true;
								continue;
							}

							//Conferir se a EXPEDICAO é = "S", se for != "S" apenas continua.
							if(!isEnderecoValido(endVO, estReceptorVO.getCODEMP(), dwfEntityFacade) || !"S".equals(endVO.getEXPEDICAO())) continue;
							try {
								ProdutoEnderecoVO prodEndVO2 = (ProdutoEnderecoVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ProdutoEndereco", new Object[]{estCedenteVO.getCODEND(), produtoVO.getCODPROD(), controle}, ProdutoEnderecoVO.class);
								BigDecimal qtdeDisponivel = BigDecimal.ZERO;
								if(recuperacaoAvaria) {
									qtdeDisponivel = estCedenteVO.asBigDecimalOrZero("ESTOQUEVOLPAD").subtract((BigDecimal) estoquePorCodEnd.get(chaveEst)).subtract(estCedenteVO.asBigDecimalOrZero("SAIDPENDVOLPAD"));
								}else {
									qtdeDisponivel = estCedenteVO.asBigDecimalOrZero("ESTOQUEVOLPAD").subtract((BigDecimal) estoquePorCodEnd.get(chaveEst)).subtract(prodEndVO2.asBigDecimalOrZero("ESTMINVOLPAD")).subtract(estCedenteVO.asBigDecimalOrZero("SAIDPENDVOLPAD"));
								}
								if(qtdeDisponivel.doubleValue() <= 0) continue;
								if(recuperacaoAvaria && quantidadeAReabastecer.doubleValue()<qtdeDisponivel.doubleValue()) {
									BigDecimal qtdMaxima = tgwExpReceptorVO.asBigDecimalOrZero("ESTMAXVOLPAD").subtract(estoqueVolPad.subtract(estoqueVolPadOrig));

									//Caso a qtdeDisponivel seja maior igual que a necessidade de abastecer reduz a necessidade de abastecer para quantidade maxima (Lembrando que será abastecida até chegar no máximo configurado)
									if(qtdeDisponivel.doubleValue()>= qtdMaxima.doubleValue()) {
										quantidadeAReabastecer = qtdMaxima;
									}else {
										//Se não, a qtdeDisponivel é inferior ele vai reabastecer toda a qtdeDisponivel, e não qtdMaxima
										quantidadeAReabastecer = qtdeDisponivel;
									}
								}

								if(qtdeDisponivel.doubleValue() < quantidadeAReabastecer.doubleValue()) {
									quantidadeAReabastecer = qtdeDisponivel;
								}

								BigDecimal qtdeVolEstoque = converteQuantidadePorUnidadeVolume(produtoVO, quantidadeAReabastecer, produtoVO.getCODVOL(), estReceptorVO.getCODVOL());

								// This path rounds down instead, so the item never exceeds the
								// need or what is available. Example: need 10, receptor unit of 6
								// gives 1 unit, i.e. 6. A need under one receptor unit gives zero
								// and the source is skipped.
								qtdeVolEstoque = qtdeVolEstoque.setScale(0, BigDecimal.ROUND_DOWN);

								//Recalcula a quantidadeAReabastecer de acordo com o valor fixado.
								quantidadeAReabastecer = converteQuantidadePorUnidadeVolume(produtoVO, qtdeVolEstoque, estReceptorVO.getCODVOL() , produtoVO.getCODVOL());

								// Tested after recalculating, so a skipped source leaves
								// quantidadeAReabastecer at zero.
								if(qtdeVolEstoque.doubleValue() == 0) continue; // destino não suporta essa unidade
								if(((paramReabastecerEstMinZero) || (prodEndVO2.asDouble("ESTMINVOLPAD") == 0) || !(prodEndVO2.asDouble("ESTMINVOLPAD") <= (BigDecimalUtil.getValueOrZero(estCedenteVO.asBigDecimalOrZero("ESTOQUEVOLPAD").subtract(quantidadeAReabastecer)).doubleValue()))) && (!this.paramReabastecerEstMinZero || !(prodEndVO2.asDouble("ESTMINVOLPAD") <= (BigDecimalUtil.getValueOrZero(estCedenteVO.asBigDecimalOrZero("ESTOQUEVOLPAD").subtract(quantidadeAReabastecer)).doubleValue())))) continue;

								ItemTarefaVO itemTarVO = (ItemTarefaVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemTarefa", ItemTarefaVO.class);
								itemTarVO.setNUTAREFA(tarefaVO.getNUTAREFA());
								itemTarVO.setCODENDORIGEM(endVO.getCODEND());
								itemTarVO.setCODENDDESTINO(tgwExpReceptorVO.getCODEND());
								itemTarVO.setCODPROD(produtoVO.getCODPROD());
								itemTarVO.setQTDORIG(qtdeVolEstoque);
								itemTarVO.setCODVOLORIG(estReceptorVO.getCODVOL());
								itemTarVO.setQTDDEST(qtdeVolEstoque);
								itemTarVO.setCODVOLDEST(estReceptorVO.getCODVOL());
								itemTarVO.setSITUACAO("A");
								itemTarVO.setCODEMP(estCedenteVO.getCODEMP());
								itemTarVO.setCODLOCAL(estCedenteVO.getCODLOCAL());
								itemTarVO.setCONTROLE(ComercialUtils.trimControleEstoque(estCedenteVO.getCONTROLE()));
								itensTarefasReabastecimento.add(itemTarVO);
								semEstoque = false;
								estoquePorCodEnd.put(chaveEst, ((BigDecimal) estoquePorCodEnd.get(chaveEst)).add(quantidadeAReabastecer));
							} catch (FinderException e) {
								BigDecimal qtdeDisponivel = estCedenteVO.asBigDecimalOrZero("ESTOQUEVOLPAD").subtract((BigDecimal) estoquePorCodEnd.get(chaveEst)).subtract(estCedenteVO.asBigDecimalOrZero("SAIDPENDVOLPAD"));
								if(qtdeDisponivel.doubleValue() <= 0) continue;
								if (recuperacaoAvaria && quantidadeAReabastecer.doubleValue() < qtdeDisponivel.doubleValue()) {
									BigDecimal qtdMaxima = tgwExpReceptorVO.asBigDecimalOrZero("ESTMAXVOLPAD").subtract(estoqueVolPad.subtract(estoqueVolPadOrig));
									//Caso a qtdeDisponivel seja maior que a necessidade de abastecer reduz a necessidade de abastecer
									if(qtdeDisponivel.doubleValue() < qtdMaxima.doubleValue()) {
										quantidadeAReabastecer = qtdeDisponivel;
									}else {
										quantidadeAReabastecer = qtdMaxima;
									}
								}
								if(qtdeDisponivel.doubleValue() < quantidadeAReabastecer.doubleValue())  {
									quantidadeAReabastecer = qtdeDisponivel;
								}
								BigDecimal qtdeVolEstoque = converteQuantidadePorUnidadeVolume(produtoVO, quantidadeAReabastecer, produtoVO.getCODVOL(), estReceptorVO.getCODVOL());
								qtdeVolEstoque = qtdeVolEstoque.setScale(0, BigDecimal.ROUND_DOWN);

								//Recalcula a quantidadeAReabastecer de acordo com o valor fixado.
								quantidadeAReabastecer = converteQuantidadePorUnidadeVolume(produtoVO, qtdeVolEstoque, estReceptorVO.getCODVOL() , produtoVO.getCODVOL());

								if(qtdeVolEstoque.doubleValue() == 0) continue; // destino não suporta essa unidade
								ItemTarefaVO itemTarVO = (ItemTarefaVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemTarefa", ItemTarefaVO.class);
								itemTarVO.setNUTAREFA(tarefaVO.getNUTAREFA());
								itemTarVO.setCODENDORIGEM(endVO.getCODEND());
								itemTarVO.setCODENDDESTINO(tgwExpReceptorVO.getCODEND());
								itemTarVO.setCODPROD(produtoVO.getCODPROD());
								itemTarVO.setQTDORIG(qtdeVolEstoque);
								itemTarVO.setCODVOLORIG(estReceptorVO.getCODVOL());
								itemTarVO.setQTDDEST(qtdeVolEstoque);
								itemTarVO.setCODVOLDEST(estReceptorVO.getCODVOL());
								itemTarVO.setSITUACAO("A");
								itemTarVO.setCODEMP(estCedenteVO.getCODEMP());
								itemTarVO.setCODLOCAL(estCedenteVO.getCODLOCAL());
								itemTarVO.setCONTROLE(ComercialUtils.trimControleEstoque(estCedenteVO.getCONTROLE()));
								itensTarefasReabastecimento.add(itemTarVO);
								semEstoque = false;
								estoquePorCodEnd.put(chaveEst, ((BigDecimal) estoquePorCodEnd.get(chaveEst)).add(quantidadeAReabastecer));
							}

							break;
						}

						if(semEstoque) break;

						if(BigDecimalUtil.getValueOrZero(quantidadeAReabastecer).doubleValue() == 0) break;
						//Ele soma somente a quantidade que pode ser gravada (Exemplo ele solicitou 25 unidades, mas, somente 4 são possiveis para recuperação, por causa do máximo do endereço picking, só se grava 4 unidades)
						estoqueVolPad = estoqueVolPad.add(quantidadeAReabastecer);
					}
				}

				// The task is only created when there are items. Otherwise the loop below does not
				// run.
				BigDecimal nuTarefa = null;
				if(!itensTarefasReabastecimento.isEmpty() ) {
					Timestamp dtNow = new Timestamp(System.currentTimeMillis());
					tarefaVO.setCODUSU(codUsu);
					tarefaVO.setDTTAREFA(dtNow);
					tarefaVO.setDTALTER(dtNow);
					PersistentLocalEntity tarEntity = dwfEntityFacade.createEntity("Tarefa", tarefaVO);
					nuTarefa = ((DynamicVO)tarEntity.getValueObject()).asBigDecimal("NUTAREFA");
				}
				WmsHelper helper = new WmsHelper(codUsu);
				AtualizadorEstoque atualizador = CacheCenter.getInstance().getAtualizadorEstoque();
				Iterator<?> ite2 = itensTarefasReabastecimento.iterator();
				while(ite2.hasNext()) {
					ItemTarefaVO ittVO = (ItemTarefaVO) ite2.next();
					ittVO.setProperty("NUTAREFA", nuTarefa);
					// The updater comes from CacheCenter and is reused, so it is reset before each
					// address.
					atualizador.reset();
					atualizador.setPK(EstoqueEnderecoPK.montaPorEndOrigem(ittVO));
					// Reserves a pending exit at the origin, in its unit and in the standard unit.
					atualizador.setSaiPend(ittVO.getQTDORIG());
					atualizador.setSaiPendVolPad(converteQuantidadePorUnidadeVolume(produtoVO, ittVO.getQTDORIG(), ittVO.getCODVOLORIG(), produtoVO.getCODVOL()));
					atualizador.adicionarEstoque();

					atualizador.reset();
					atualizador.setPK(EstoqueEnderecoPK.montaPorEndDestino(ittVO));
					// Reserves the matching pending entry at the destination, so later calls count
					// it through ENTRPENDVOLPAD.
					atualizador.setEntPend(ittVO.getQTDDEST());
					atualizador.setEntPendVolPad(converteQuantidadePorUnidadeVolume(produtoVO, ittVO.getQTDDEST(), ittVO.getCODVOLDEST(), produtoVO.getCODVOL()));
					atualizador.adicionarEstoque();

					// Drops cached stock rows so later reads see the pending quantities just
					// written.
					dwfEntityFacade.clearSessionCache("EstoqueEndereco");

					PersistentLocalEntity ittEntity = dwfEntityFacade.createEntity("ItemTarefa", ittVO);
					// Wraps the stored values, with its generated fields, before the vertical
					// movement is recorded.
					ittVO = (ItemTarefaVO) ((DynamicVO)ittEntity.getValueObject()).wrapInterface(ItemTarefaVO.class);
					helper.insereMovimentacaoVertical(ittVO);
				}
			} catch (FinderException e) {
			}
		}//final if verificando se necessita reabastecimento...
		// Empty when the address is not an active picking allowing the product, when no
		// replenishment is needed, or when no source qualified.
		return itensTarefasReabastecimento;
	}

	@Override
	public void registraTarefaCriada(DynamicVO ittVO, Timestamp dtRec) throws Exception {
		//Registra a quantidade de origem como saída pendente do endereço de origem
		EstoqueEnderecoPK origPK = EstoqueEnderecoPK.montaPorEndOrigem(ittVO);
		// QTDORIG and QTDDEST are recorded separately, since origin and destination units may
		// differ.
		atualizaSaidasPendentes(origPK, ittVO.asBigDecimal("QTDORIG"), dtRec);

		//Registra a quantidade de destino como entrada pendente do endereço de destino
		EstoqueEnderecoPK destPK = EstoqueEnderecoPK.montaPorEndDestino(ittVO);
		atualizaEntradasPendentes(destPK, ittVO.asBigDecimal("QTDDEST"), dtRec);
	}

	@Override
	public boolean validaCancelamentoWMS(BigDecimal nuNota, boolean validarProcessosEmAndamento) throws Exception {
		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
		
		if (!notaUsaWMS(cabVO)) {
			return true;
		}

		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();

			if ("B".equals(cabVO.asString("TipoOperacao.TIPATUALWMS"))) {
				//Valida as separações da nota
				NativeSql queSeparacao = new NativeSql(jdbc);
				queSeparacao.loadSql(WmsHelper.class, "queSeparacoes.sql");
				queSeparacao.setNamedParameter("NUNOTA", nuNota);
				ResultSet rsetSep = queSeparacao.executeQuery();

				while (rsetSep.next()) {
					if (paramSeparacaoPorAreaConferencia && (rsetSep.getInt("NUNOTA") != 0)) {
						if (existeTarefaCheckoutIndefinidoEmAndamento(rsetSep.getBigDecimal("NUTAREFA"), rsetSep.getBigDecimal("CODEMPOC"))) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05097", new Exception("Para a nota com nro. único " + nuNota + " da separação " + rsetSep.getInt("NUSEPARACAO") + ": há tarefas no WMS com checkout indefinido em andamento neste momento. Aguarde finalização."));
						}
					}
					// This check ignores validarProcessosEmAndamento: an open conference (SITUACAO
					// up to 4) always raises CORE_E05098.
					if (rsetSep.getInt("NUCONFERENCIA") != 0 && rsetSep.getInt("SITUACAO") <= 4) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05098", new Exception("Para a nota com nro. único " + nuNota + " da separação " + rsetSep.getInt("NUSEPARACAO") + ": há conferência no WMS em andamento neste momento. Aguarde finalização."));
					}
					// A separation past situation 1, or at 1 with a started task, blocks
					// cancellation only when validarProcessosEmAndamento is true; otherwise the
					// loop continues.
					if (rsetSep.getInt("SITUACAO") > 1 || (rsetSep.getInt("SITUACAO") == 1 && existeTarefaIniciada(rsetSep.getBigDecimal("NUTAREFA")))) {
						if (validarProcessosEmAndamento) {
							return false;
						}
					}
				}
			}

			// Receipts are checked only when validarProcessosEmAndamento is true, so with false an
			// "E" note never returns false.
			if (validarProcessosEmAndamento && "E".equals(cabVO.asString("TipoOperacao.TIPATUALWMS"))) {
				NativeSql queRecebimentos = new NativeSql(jdbc);
				queRecebimentos.loadSql(WmsHelper.class, "queRecebimentos.sql");
				queRecebimentos.setNamedParameter("NUNOTA", nuNota);
				ResultSet rsetRec = queRecebimentos.executeQuery();

				while (rsetRec.next()) {
					// Situation 5 or higher always blocks; situation 4 blocks only while its task
					// is in progress.
					if (rsetRec.getInt("SITUACAO") > 4 || (rsetRec.getInt("SITUACAO") == 4 && existeTarefaEmAndamento(rsetRec.getBigDecimal("NUTAREFA")))) {
						return false;
					}
				}
			}
		} finally {
			// Closes the session on every path, including the early returns and thrown errors.
			JdbcWrapper.closeSession(jdbc);
		}

		return true;
	}

	/**
	 * Re-stores items still in progress (SITUACAO 'E'). Each new storage starts at the item's
	 * current destination and is limited to the volumes valid for the item's original address.
	 */
	private List<DynamicVO> armazenaItensEmAndamento(BigDecimal nuTarefa) throws Exception {
		FinderWrapper finder = new FinderWrapper("ItemTarefa", "this.NUTAREFA = ? AND this.SITUACAO = 'E'", new Object[]{nuTarefa});
		finder.setOrderBy("this.CODPROD, this.CONTROLE");
		Collection<?> itensTarefasEmAndamento = dwfEntityFacade.findByDynamicFinderAsVO(finder);

		List<DynamicVO> itensTarefasGerados = new ArrayList<DynamicVO>();

		Iterator<?> ite = itensTarefasEmAndamento.iterator();
		while (ite.hasNext()) {
			DynamicVO ittVO = (DynamicVO) ite.next();

			BigDecimal qtdeArmazenar = ittVO.asBigDecimal("QTDORIG");
			
			//Realiza a conversão de unidades para a entrada da armazenagem ser feita em volume padrão
			BigDecimal qtdeArmazenarVolPad = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(
					ittVO.asDymamicVO("Produto"),
					qtdeArmazenar,
					ComercialUtils.trimControleEstoque(ittVO.asString("CONTROLE")),
					ittVO.asString("CODVOLORIG"),
					ittVO.asString("Produto.CODVOL"));
			BigDecimal codEmp = ittVO.asBigDecimal("CODEMP");
			ArmazenagemWmsHelper.ProdutoArmazenar produtoArmazenar = new ArmazenagemWmsHelper.ProdutoArmazenar();
			
			produtoArmazenar.setQtdeArmazenarVolPad(qtdeArmazenarVolPad);
			// The new storage departs from where the current item delivers, not from its origin.
			produtoArmazenar.setCodEndOrigem(ittVO.asBigDecimal("CODENDDESTINO"));
			produtoArmazenar.setCodVol(ittVO.asString("CODVOLDEST"));
			produtoArmazenar.setCodEmp(codEmp);
			produtoArmazenar.setCodEndPai(getCodEndPai(codEmp));
			
			produtoArmazenar.setCodLocal(ittVO.asBigDecimal("CODLOCAL"));
			produtoArmazenar.setCodProd(ittVO.asBigDecimal("CODPROD"));
			produtoArmazenar.setCodVolCompra(ittVO.asString("CODVOLCOMPRA"));
			produtoArmazenar.setControle(ComercialUtils.trimControleEstoque(ittVO.asString("CONTROLE")));
			produtoArmazenar.setIdPalete(ittVO.asBigDecimal("IDPALETE"));
			// A task without a partner yields zero rather than null.
			produtoArmazenar.setCodParc(ittVO.asDymamicVO("Tarefa").asBigDecimalOrZero("CODPARC"));

			
			ArmazenagemWmsHelper armazenagemHelper = new ArmazenagemWmsHelper(produtoArmazenar);
			ArmazenagemWmsHelper.LocalArmazenagemProduto localArmazenagem = new ArmazenagemWmsHelper.LocalArmazenagemProduto(
					ittVO.asBigDecimal("CODPROD"),
					ittVO.asBigDecimal("CODENDORIGEM"),
					qtdeArmazenarVolPad);

			localArmazenagem.addVolumesPermitidos(armazenagemHelper.buscarUnidadesValidasEndereco(localArmazenagem));

			itensTarefasGerados.addAll(armazenagemHelper.gerarArmazenagem(Arrays.asList(localArmazenagem)));
		}

		return itensTarefasGerados;
	}

	/**
	 * Same as armazenaItensEmAndamento for items neither cancelled nor in progress, but without
	 * the per-address volume restriction.
	 */
	private List<DynamicVO> armazenaItensSeparados(BigDecimal nuTarefa) throws Exception {
		//Itens da tarefa com situação diferente de 'C' e 'E'
		FinderWrapper finderTarefas = new FinderWrapper("ItemTarefa", "this.NUTAREFA = ? AND this.SITUACAO NOT IN ('C','E')",
				new Object[]{nuTarefa});
		finderTarefas.setOrderBy("this.CODPROD, this.CONTROLE");
		Collection<?> itensTarefasSeparadas = dwfEntityFacade.findByDynamicFinderAsVO(finderTarefas);

		List<DynamicVO> itensTarefasGerados = new ArrayList<DynamicVO>();

		Iterator<?> ite = itensTarefasSeparadas.iterator();
		while (ite.hasNext()) {
			DynamicVO ittVO = (DynamicVO) ite.next();

			BigDecimal qtdeArmazenar = ittVO.asBigDecimal("QTDORIG");
			
			//Realiza a conversão de unidades para a entrada da armazenagem ser feita em volume padrão
			BigDecimal qtdeArmazenarVolPad = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(
					ittVO.asDymamicVO("Produto"),
					qtdeArmazenar,
					ComercialUtils.trimControleEstoque(ittVO.asString("CONTROLE")),
					ittVO.asString("CODVOLORIG"),
					ittVO.asString("Produto.CODVOL"));
			BigDecimal codEmp = ittVO.asBigDecimal("CODEMP");

			ArmazenagemWmsHelper.ProdutoArmazenar produtoArmazenar = new ArmazenagemWmsHelper.ProdutoArmazenar();
			produtoArmazenar.setQtdeArmazenarVolPad(qtdeArmazenarVolPad);
			produtoArmazenar.setCodEndOrigem(ittVO.asBigDecimal("CODENDDESTINO"));
			produtoArmazenar.setCodVol(ittVO.asString("CODVOLDEST"));
			produtoArmazenar.setCodEmp(codEmp);
			produtoArmazenar.setCodEndPai(getCodEndPai(codEmp));

			produtoArmazenar.setCodLocal(ittVO.asBigDecimal("CODLOCAL"));
			produtoArmazenar.setCodProd(ittVO.asBigDecimal("CODPROD"));
			produtoArmazenar.setCodVolCompra(ittVO.asString("CODVOLCOMPRA"));
			produtoArmazenar.setControle(ComercialUtils.trimControleEstoque(ittVO.asString("CONTROLE")));
			produtoArmazenar.setIdPalete(ittVO.asBigDecimal("IDPALETE"));
			produtoArmazenar.setCodParc(ittVO.asDymamicVO("Tarefa").asBigDecimalOrZero("CODPARC"));

			ArmazenagemWmsHelper armazenagemHelper = new ArmazenagemWmsHelper(produtoArmazenar);
			itensTarefasGerados.addAll(armazenagemHelper.gerarArmazenagem());
		}

		return itensTarefasGerados;
	}

	/**
	 * Builds storage items for the separated quantities of a cancelled note, starting from the
	 * separation's destination address, and returns the number of the new storage task.
	 */
	private BigDecimal armazenaNotaCancelada(BigDecimal nuNota, BigDecimal nuSeparacao) throws Exception {
		NativeSql queItensSeparacao = new NativeSql(CacheCenter.getJdbc());
		queItensSeparacao.loadSql(WmsHelper.class, "queItensSeparacao.sql");
		queItensSeparacao.setNamedParameter("NUNOTA", nuNota);
		queItensSeparacao.setNamedParameter("NUSEPARACAO", nuSeparacao);
		// Zero is passed as SEQNOTA for the query.
		queItensSeparacao.setNamedParameter("SEQNOTA", BigDecimal.ZERO);
		ResultSet rsetItens = queItensSeparacao.executeQuery();

		DynamicVO sepVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Separacao", nuSeparacao);
		BigDecimal CodEndOrigem = buscaDestinoSeparacao(sepVO);
		List<DynamicVO> itensTarefasGerados = new ArrayList<DynamicVO>();
		// Time is cleared, so the receipt date is today at midnight.
		Timestamp dtHoje = new Timestamp(TimeUtils.clearTime(System.currentTimeMillis()));
		
		while (rsetItens.next()) {
			BigDecimal qtdeArmazenarVolPad = rsetItens.getBigDecimal("QTDE");
			BigDecimal codEmp = rsetItens.getBigDecimal("CODEMPWMS");
			ArmazenagemWmsHelper.ProdutoArmazenar produtoArmazenar = new ArmazenagemWmsHelper.ProdutoArmazenar();
			produtoArmazenar.setQtdeArmazenarVolPad(qtdeArmazenarVolPad);
			produtoArmazenar.setCodEndOrigem(CodEndOrigem);
			produtoArmazenar.setCodVol(rsetItens.getString("CODVOL"));
			produtoArmazenar.setCodEmp(codEmp);
			produtoArmazenar.setCodEndPai(getCodEndPai(codEmp));

			produtoArmazenar.setCodLocal(rsetItens.getBigDecimal("CODLOCAL"));
			produtoArmazenar.setCodProd(rsetItens.getBigDecimal("CODPROD"));
			produtoArmazenar.setCodVolCompra(null);
			produtoArmazenar.setControle(ComercialUtils.trimControleEstoque(rsetItens.getString("CONTROLE")));
			// Items of a cancelled note carry no purchase unit or pallet, and partner zero.
			produtoArmazenar.setIdPalete(null);
			produtoArmazenar.setDtRecebimento(dtHoje);
			produtoArmazenar.setCodParc(BigDecimal.ZERO);

			ArmazenagemWmsHelper armazenagemHelper = new ArmazenagemWmsHelper(produtoArmazenar);
			itensTarefasGerados.addAll(armazenagemHelper.gerarArmazenagem());
		}

		//Gera uma tarefa de armazenagem da nota
		PersistentLocalEntity tarEntity = insereTarefa(TipoTarefa.ARMAZENAGEM);
		DynamicVO tarVO = (DynamicVO) tarEntity.getValueObject();
		BigDecimal nuTarefa = tarVO.asBigDecimal("NUTAREFA");

		insereItensTarefa(TipoTarefa.ARMAZENAGEM, nuTarefa, itensTarefasGerados);

		return nuTarefa;
	}

	@Override
	public BigDecimal buscaDestinoSeparacao(DynamicVO sepVO) throws Exception {
		return buscaDestinoSeparacao(sepVO, null);
	}

	@Override
	public BigDecimal buscaDestinoSeparacao(DynamicVO sepVO, BigDecimal sequenciaTarefa) throws Exception {
		// By default the origin is the separation's dock address (CODENDDOCA). It changes only
		// when separation by conference area is on and the separation belongs to a note.
		BigDecimal codEndOrigem = BigDecimal.ZERO;
		if (paramSeparacaoPorAreaConferencia && sepVO.asInt("NUNOTA") != 0) {
			boolean destFinal = false;
			if (sepVO.asBigDecimalOrZero("NUCONFERENCIA").intValue() != 0) {
				DynamicVO conVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ConferenciaCega", sepVO.asBigDecimal("NUCONFERENCIA"));
				// A conference with DESTFINAL = 'S' sends the items straight to the dock, so task
				// items are not consulted.
				destFinal = "S".equals(conVO.asString("DESTFINAL"));
			}
			BigDecimal nuTarefa = sepVO.asBigDecimal("NUTAREFA");
			if (!destFinal) {
				//Desconsidera os itens destinados ao endereço de check-out indefinido da empresa
				BigDecimal codEndCheckOutIndefinido = getEnderecoCheckoutIndefinido(sepVO.asBigDecimal("CODEMPOC"), dwfEntityFacade);
				Collection<?> itensTarefas = null;
				// A null sequence searches every item of the task rather than a single one.
				if(sequenciaTarefa != null) {
					itensTarefas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemTarefa", 
							"this.NUTAREFA = ? AND this.SEQUENCIA = ? AND this.CODENDDESTINO <> ?  ", 
							new Object[]{nuTarefa, sequenciaTarefa, codEndCheckOutIndefinido}));
				}else {
					itensTarefas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemTarefa", "this.NUTAREFA = ? AND this.CODENDDESTINO <> ?  ", new Object[]{nuTarefa, codEndCheckOutIndefinido}));
				}

				if (itensTarefas.isEmpty()) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05099", new Exception("A tarefa '" + nuTarefa + "' não foi encontrada para a separação '" + sepVO.asBigDecimal("NUSEPARACAO") + "'."));
				}
				
				// Only the first item returned is read, and the finder sets no order, so that
				// item's destination becomes the origin address for the returned result.
				DynamicVO ittVO = (DynamicVO) itensTarefas.iterator().next();
				codEndOrigem = ittVO.asBigDecimal("CODENDDESTINO");

			} else {
				codEndOrigem = sepVO.asBigDecimal("CODENDDOCA");
			}
		} else {
			codEndOrigem = sepVO.asBigDecimal("CODENDDOCA");
		}

		return codEndOrigem;
	}

	/**
	 * Follows vertical connections. If the origin is a connection and the destination is not, the
	 * row's CODENDDESTINO is the end. If both are connections, it recurses on the linked item, one
	 * level per chained connection. With no row or no origin connection, it returns the item's own
	 * CODENDDESTINO.
	 */
	public static BigDecimal getEnderecoFinalTarefa(DynamicVO ittVO) throws Exception{
		NativeSql queInfoMovVerticalTarefa = CacheCenter.getInstance().getSQLFromCache("queInfoMovVerticalTarefa.sql");
		if (queInfoMovVerticalTarefa == null) {
			queInfoMovVerticalTarefa = new NativeSql(CacheCenter.getJdbc());
			// The statement is cached in CacheCenter and reused across calls, so both named
			// parameters must be set again before every execution.
			queInfoMovVerticalTarefa.setReuseStatements(true);
			queInfoMovVerticalTarefa.loadSql(WmsHelper.class, "queInfoMovVerticalTarefa.sql");
			CacheCenter.getInstance().putSQLOnCache("queInfoMovVerticalTarefa.sql", queInfoMovVerticalTarefa);
		}
		queInfoMovVerticalTarefa.setNamedParameter("NUTAREFA", ittVO.asBigDecimal("NUTAREFA"));
		queInfoMovVerticalTarefa.setNamedParameter("SEQUENCIA", ittVO.asBigDecimal("SEQUENCIA"));

		ResultSet rset = null;
		try {
			rset = queInfoMovVerticalTarefa.executeQuery();
			if (rset.next()){
				if ("S".equals(rset.getString("CONEXAO_ORIGEM")) && !"S".equals(rset.getString("CONEXAO_DESTINO"))) {
					return rset.getBigDecimal("CODENDDESTINO");
				}else if ("S".equals(rset.getString("CONEXAO_ORIGEM")) && "S".equals(rset.getString("CONEXAO_DESTINO"))){
					DynamicVO ittConexaoVO = (DynamicVO) CacheCenter.getInstance().getEntityFacade().findEntityByPrimaryKeyAsVO("ItemTarefa", new Object[]{rset.getBigDecimal("NUTAREFA"), rset.getBigDecimal("SEQUENCIA")});
					// The recursive call sets new parameters on the same cached statement before
					// this result set is closed in finally.
					return getEnderecoFinalTarefa(ittConexaoVO);
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
		}
		return ittVO.asBigDecimal("CODENDDESTINO");
	}

	/**
	 * Walks the same connection chain but returns CODVOLDEST of the final item, not an address.
	 * With no row, or no origin connection, it uses the item given by nuTarefa and sequencia.
	 */
	public static String getEnderecoFinalTarefa(BigDecimal nuTarefa, BigDecimal sequencia) throws Exception{
		NativeSql queInfoMovVerticalTarefa = CacheCenter.getInstance().getSQLFromCache("queInfoMovVerticalTarefa.sql");
		if (queInfoMovVerticalTarefa == null) {
			queInfoMovVerticalTarefa = new NativeSql(CacheCenter.getJdbc());
			queInfoMovVerticalTarefa.setReuseStatements(true);
			queInfoMovVerticalTarefa.loadSql(WmsHelper.class, "queInfoMovVerticalTarefa.sql");
			CacheCenter.getInstance().putSQLOnCache("queInfoMovVerticalTarefa.sql", queInfoMovVerticalTarefa);
		}
		queInfoMovVerticalTarefa.setNamedParameter("NUTAREFA", nuTarefa);
		queInfoMovVerticalTarefa.setNamedParameter("SEQUENCIA", sequencia);

		ResultSet rset = null;
		DynamicVO ittConexaoVO = null;
		
		try {
			rset = queInfoMovVerticalTarefa.executeQuery();
			if (!rset.next()){
				ittConexaoVO = (DynamicVO) CacheCenter.getInstance().getEntityFacade().findEntityByPrimaryKeyAsVO("ItemTarefa", new Object[]{nuTarefa, sequencia});
			}else{
				if ("S".equals(rset.getString("CONEXAO_ORIGEM")) && !"S".equals(rset.getString("CONEXAO_DESTINO"))){
					return rset.getString("CODVOLDEST");
				}else if ("S".equals(rset.getString("CONEXAO_ORIGEM")) && "S".equals(rset.getString("CONEXAO_DESTINO"))){
					ittConexaoVO = (DynamicVO) CacheCenter.getInstance().getEntityFacade().findEntityByPrimaryKeyAsVO("ItemTarefa", new Object[]{rset.getBigDecimal("NUTAREFA"), rset.getBigDecimal("SEQUENCIA")});
					return getEnderecoFinalTarefa(ittConexaoVO.asBigDecimal("NUTAREFA"), ittConexaoVO.asBigDecimal("SEQUENCIA"));
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
		}
		//Sem conexão vertical na origem, usa o próprio item da tarefa
		if (ittConexaoVO == null) {
			ittConexaoVO = (DynamicVO) CacheCenter.getInstance().getEntityFacade().findEntityByPrimaryKeyAsVO("ItemTarefa", new Object[]{nuTarefa, sequencia});
		}
		return ittConexaoVO.asString("CODVOLDEST");
	}

	public static BigDecimal getEnderecoCheckoutIndefinido(BigDecimal codEmp) throws Exception {
		EntityFacade dwfEntityFacade = getDwfEntityFacade();
		return getEnderecoCheckoutIndefinido(codEmp, dwfEntityFacade);
	}

	public static BigDecimal getEnderecoCheckoutIndefinido(BigDecimal codEmp, EntityFacade dwfEntityFacade) throws Exception  {
		// A null or zero company, or a company without a positive ENDECKTINDEF, falls back to the
		// global parameter. The result is zero when that parameter is unset.
		if (codEmp != null && codEmp.intValue() != 0) {
			DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
			BigDecimal wmsCodEndGar = empresaVO.asBigDecimalOrZero("ENDECKTINDEF");
			if (wmsCodEndGar.intValue() > 0) {
				return wmsCodEndGar;
			}
		}
		return BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("wms.endereco.checkout.indefinido"));
	}

    // retorna o código do endereço de perda configurado na empresa

    public static BigDecimal getEnderecoPerda(BigDecimal codEmp, EntityFacade dwfEntityFacade) throws Exception {
        // A null or zero code returns ZERO without a lookup. intValue truncates, so a fractional
        // code below 1 also counts as zero.
        if ((codEmp == null) || (codEmp.intValue() == 0))
            return BigDecimal.ZERO;

        DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
        BigDecimal wmsCodEndPerda = empresaVO.asBigDecimalOrZero("CODENDPERDA");

        // Only values whose integer part is positive are returned. A stored 0.5 truncates to 0 and
        // yields ZERO, while 2.5 is returned as 2.5.
        if (wmsCodEndPerda != null && wmsCodEndPerda.intValue() > 0) {
            return wmsCodEndPerda;
        } else {
            return BigDecimal.ZERO;
        }
    }

    /*
     * Retorna a opcao de impressao de etiquetas de volume. A opcao do WMS so eh considerada caso esteja vazio em EMPRESA.
     */
    public static BigDecimal imprimirEtiquetasVolume(BigDecimal codEmp, EntityFacade dwfEntityFacade) throws Exception {
        // The company field wins whenever it is not null. The global parameter is read only when
        // codEmp is null or zero or IMPETQVOL is null.
        if ((codEmp != null) && (codEmp.intValue() != 0)) {
            DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
            BigDecimal impEtiqVol = empresaVO.asBigDecimal("IMPETQVOL");

            if (impEtiqVol != null) {
                return impEtiqVol;
            }
        }

        return (BigDecimal) MGECoreParameter.getParameter("wms.impressao.etiquetas.volume");
    }

    /*
     * Retorna se deve ou não imprimir etiqueta de volume na conferencia de notas. A opcao do WMS so eh considerada caso esteja vazio em EMPRESA.
     */
    public static boolean imprimirEtiquetaVolConf(BigDecimal codEmp, EntityFacade dwfEntityFacade) throws Exception {
        if ((codEmp != null) && (codEmp.intValue() != 0)) {
            DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
            String impEtiqVol = empresaVO.asString("IMPETIQVOLCONF");

            if (impEtiqVol != null) {
                // Only an exact "S" is true, so "s" or "N" give false, and a non-null value never
                // falls back to the global parameter.
                return impEtiqVol.equals("S");
            }
        }

        return MGECoreParameter.getParameterAsBoolean("wms.imprime.etiqueta.volumes.conferencia");
    }

    /*
     * Retorna se a explosão dos lotes está habilitada em empresa
     */
    public static boolean utilizaExplosaoLote(BigDecimal codEmp, EntityFacade dwfEntityFacade) throws Exception {
        if ((codEmp == null) || (codEmp.intValue() == 0))
            return false;

        DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
        String utilizaExplosaoLote = empresaVO.asString("UTILIZAEXPLOTE");

        // A null value and any value other than "S" both give false.
        if (utilizaExplosaoLote != null)
            return "S".equals(utilizaExplosaoLote);

        return false;
    }

    /*
     * Retorna se a empresa utiliza detalhamento de peso para volumes
     */
    public static boolean informaPesoDetalhementoVolume(BigDecimal codEmp, EntityFacade dwfEntityFacade) throws Exception {
        if ((codEmp == null) || (codEmp.intValue() == 0))
            return false;

        DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
        String informaPesoDetalhementoVolume = empresaVO.asString("WMSINFOPESODETVOL");

        return "S".equals(informaPesoDetalhementoVolume);
    }

    /*
     * Retorna se a empresa habilitou o controle para registro de volumes na
     * Conferencia de Recebimento
     */
    public static boolean utlizaRegistroVolumeRecebimento(BigDecimal codEmp, EntityFacade dwfEntityFacade) throws Exception {
        if ((codEmp == null) || (codEmp.intValue() == 0))
            return false;

        DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
        return "S".equals(empresaVO.asString("WMSUSAREGVOLREC"));
    }

    /*
     * Retorna se a empresa habilitou o controle para multiplos usuarios na Conferencia de Recebimento
     */
    public static boolean utlizaMultiplosUsuariosConferenciaEntrada(BigDecimal codEmp, EntityFacade dwfEntityFacade) throws Exception {
        if ((codEmp == null) || (codEmp.intValue() == 0))
            return false;

        DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
        return "S".equals(empresaVO.asString("WMSMULTIUSUCONF"));
    }

    /*
     * Retorna se a empresa utiliza a impressão de etiqueta no fechamento do volume
     */
    public static boolean utilizaImpressaoEtiquetaFechamentoVolume(BigDecimal codEmp, EntityFacade dwfEntityFacade) throws Exception {
        if ((codEmp == null) || (codEmp.intValue() == 0))
            return false;

        DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
        String utilizaExplosaoLote = empresaVO.asString("WMSUSAIMPFECHAVOL");

        return "S".equals(utilizaExplosaoLote);
    }

    /*
     * Retorna se a empresa utiliza a explosão do lote por separação
     */
    public static boolean utilizaExplosaoLoteSeparacao(BigDecimal codEmp, EntityFacade dwfEntityFacade) throws Exception {
        if ((codEmp == null) || (codEmp.intValue() == 0))
            return false;

        DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
        String utilizaExplosaoLote = empresaVO.asString("UTILIZAEXPLOTESEP");

        return "S".equals(utilizaExplosaoLote);
    }

    /*
     * Retorna se o produto utiliza controle por lote no WMS
     */
    public static boolean utilizaControleLoteWMS(BigDecimal codProd, EntityFacade dwfEntityFacade) throws Exception {
        if ((codProd == null) || (codProd.intValue() == 0))
            return false;

        DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { codProd });

        // Both flags must hold: TIPCONTESTWMS "S" and TIPCONTEST "L". A product with only one of
        // them yields false.
        return ("S".equals(produtoVO.asString("TIPCONTESTWMS")) && "L".equals(produtoVO.asString("TIPCONTEST")));
    }

    /*
     * Retorna se deve usar a informação adicional na conferência do pedido.
     */
    public static boolean usaInformacaoAdicionalConferenciaPedido(BigDecimal codEmp, EntityFacade dwfEntityFacade) throws Exception {
        if ((codEmp == null) || (codEmp.intValue() == 0))
            return false;

        DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
        String usaInfoAdicional = empresaVO.asString("USAINFOADCONFPED");

        if (usaInfoAdicional != null) {
            return usaInfoAdicional.equals("S");
        } else {
            return false;
        }
    }

    /*
     * Retorna se a empresa usa a concatenacao dos codigos de barras do produto.
     */
    public static boolean usaCodigoBarrasConcatenado(BigDecimal codEmp, EntityFacade dwfEntityFacade) throws Exception {
        if ((codEmp == null) || (codEmp.intValue() == 0))
            return false;

        DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
        return "S".equals(empresaVO.asString("USACODBARRASCONCATWMS"));
    }

    /*
     * Retorna se a empresa usa a armazenagem total (WMSARMTOTALCOL).
     */
    public static boolean usaArmazenarTotalExpresso(BigDecimal codEmp, EntityFacade dwfEntityFacade) throws Exception {
        if ((codEmp == null) || (codEmp.intValue() == 0))
            return false;

        DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
        return "S".equals(empresaVO.asString("WMSARMTOTALCOL"));
    }

    /*
     * Retorna o parâmetro da empresa que indica se deve ser usada a etiqueta de
     * palete. A opcao do WMS so eh considerada caso esteja vazio em EMPRESA.
     */
    public static boolean usaImpressaoEtiquetaPalete(BigDecimal codEmp, EntityFacade dwfEntityFacade) throws Exception {
        // Same precedence as the other company-or-parameter options: a non-null WMSUSAETIQPAL
        // decides, otherwise the global parameter does.
        if ((codEmp != null) && (codEmp.intValue() != 0)) {
            DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
            String usaEtiquetaPalete = empresaVO.asString("WMSUSAETIQPAL");

            if (usaEtiquetaPalete != null) {
                return usaEtiquetaPalete.equals("S");
            }
        }

        return MGECoreParameter.getParameterAsBoolean("wms.usa.etiqueta.palete");
    }

    /*
     * Retorna o parâmetro da empresa que indica se deve ser usado o registro de volume no
     * faturamento. A opcao do WMS so eh considerada caso esteja vazio em EMPRESA.
     */
    public static boolean utilizaRegistroVolumeFaturamento(BigDecimal codEmp, EntityFacade dwfEntityFacade) throws Exception {
        // A non-null WMSUSAREGVOLFAT decides. The global parameter is used for a null or zero
        // codEmp or a null field.
        if ((codEmp != null) && (codEmp.intValue() != 0)) {
            DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
            String usaRegVolFat = empresaVO.asString("WMSUSAREGVOLFAT");

            if (usaRegVolFat != null) {
                return usaRegVolFat.equals("S");
            }
        }

        return MGECoreParameter.getParameterAsBoolean("wms.utiliza.registro.volumes.faturamento");
    }

    /*
     * Retorna o parâmetro da empresa que indica se a tarefa de triagem de Produtos
     * Crossdocking deve ser utilizada
     */
    public static boolean utilizaTarefaTriagemCrossdocking(BigDecimal codEmp, EntityFacade dwfEntityFacade) throws Exception {
        if ((codEmp == null) || (codEmp.intValue() == 0))
            return false;

        DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
        return "S".equals(empresaVO.asString("UTILIZATRICROSSDOCKING"));
    }

    /*
     * Retorna se deve ou não imprimir etiquetas de separacao das OCs. A
     * opcao do WMS so eh considerada caso deixada vazio na empresa.
     */
    public static boolean imprimirEtiquetaSepOc(BigDecimal codEmp, EntityFacade dwfEntityFacade) throws Exception {
        // A non-null IMPETIQSEPOC decides. The global parameter is used for a null or zero codEmp
        // or a null field.
        if ((codEmp != null) && (codEmp.intValue() != 0)) {
            DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
            String impEtiqSepOc = empresaVO.asString("IMPETIQSEPOC");

            if (impEtiqSepOc != null) {
                return impEtiqSepOc.equals("S");
            }
        }

        return MGECoreParameter.getParameterAsBoolean("wms.imprime.etiqueta.separacao.oc");
    }

    /*
     * Retorna a quantidade padrão de sugestão para uso em uma tarefa da conferência de entrada
     */
    public static BigDecimal getQuantidadePadraoConferenciaEntrada(BigDecimal codEmp, EntityFacade dwfEntityFacade) throws Exception {
        if ((codEmp == null) || (codEmp.intValue() == 0))
            return BigDecimal.ZERO;

        DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
        BigDecimal qtdConfEntrada = empresaVO.asBigDecimalOrZero("QTDCONFENTWMS");

        // Truncation applies here too: a stored 0.9 yields ZERO, while 3 is returned unchanged.
        if (qtdConfEntrada != null && qtdConfEntrada.intValue() > 0) {
            return qtdConfEntrada;
        } else {
            return BigDecimal.ZERO;
        }
    }

    /*
     * Retorna se deve ou não não permitir que o usuário possa digitar uma quantidade diferente da pré-preenchida quando conferindo as notas.
     */
    public static boolean proibeDigitarQuantidadeConferenciaEntrada(BigDecimal codEmp, EntityFacade dwfEntityFacade) throws Exception {
        if ((codEmp == null) || (codEmp.intValue() == 0))
            return false;

        DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
        return "S".equals(empresaVO.asString("PROIBDIGCONFENT"));
    }

    /*
     * Retorna se deve ou não exibir mensagem ao usuário de conferencia ao finalizar uma divergência. Utilizado para o
     * tratamento de sobras e faltas na conferência de entradas.
     */
    public static boolean getPreferenciaNotificarDivergenciaFinal(BigDecimal codEmp, EntityFacade dwfEntityFacade) throws Exception {
        if ((codEmp == null) || (codEmp.intValue() == 0))
            return false;

        DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
        return "S".equals(empresaVO.asString("TRATSOBFINCONF"));
    }

    // busca o primeiro endereço secundário do endereço pai; sem multiproduto,
    // só aceita um endereço que não tenha estoque
    private BigDecimal buscaEndMovVertSec(BigDecimal codEndPai) throws Exception {
        // ZERO is returned when the query yields no rows, or when, outside multiproduct mode,
        // every row fails the stock check.
        BigDecimal codEnd = BigDecimal.ZERO;
        String fileName = "queEndSec.sql";

        NativeSql queEndSec = CacheCenter.getInstance().getSQLFromCache(fileName);
        if (queEndSec == null) {
            queEndSec = new NativeSql(CacheCenter.getJdbc());
            queEndSec.loadSql(WmsHelper.class, fileName);
            // The cache key is the file name alone. Whatever flag value is in effect when the
            // statement is first built therefore decides, for every later call, whether the
            // MULTPRO block is removed.
            if (paramUtilizaMultProdutoConexao) {
                queEndSec.removeSQLComment("MULTPRO");
            }
            queEndSec.setReuseStatements(true);
            CacheCenter.getInstance().putSQLOnCache(fileName, queEndSec);
        }
        // The statement object is shared through the cache, so the parameter must be set again on
        // every call before executing.
        queEndSec.setNamedParameter("CODENDPAI", codEndPai);

        final ResultSet rset = queEndSec.executeQuery();

        while (rset.next()) {
            // Rows are checked in query order and the loop stops at the first address accepted.
            if (paramUtilizaMultProdutoConexao || !existeEstoqueEndereco(rset.getBigDecimal("CODEND"))) {
                codEnd = rset.getBigDecimal("CODEND");
                break;
            }
        }

        return codEnd;
    }

    @Override
    public void cancelaDependencias(DynamicVO ittVO) throws Exception {
        // Handles only the given item. To cancel every item of a parent task, use
        // processaCancelamentoDependenciasSepMae.
        processaCancelamentoDependencia(ittVO);
    }

    private void processaCancelamentoDependenciasSepMae(BigDecimal nuTarefaMae) throws Exception {
        // Runs the same cancellation for each item of the parent task. An empty result leaves
        // everything untouched.
        Collection<DynamicVO> itensTarefaMae = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemTarefa", " this.NUTAREFA = ? ", new Object[] { nuTarefaMae }));

        for (DynamicVO itemTarefaMaeVO : itensTarefaMae) {
            processaCancelamentoDependencia(itemTarefaMaeVO);
        }
    }

    private void processaCancelamentoDependencia(DynamicVO ittVO) throws Exception, PersistenceException, RemoveException {
        // Pending replenishments are looked up by both the task number and the item sequence of
        // the cancelled item.
        Collection<PersistentLocalEntity> reabastecimentos = getTarefasReabastecimentoPendentes(ittVO.asBigDecimal("NUTAREFA"), ittVO.asBigDecimal("SEQUENCIA"));
        for (PersistentLocalEntity reabEntity : reabastecimentos) {
            DynamicVO ittReabVO = (DynamicVO) reabEntity.getValueObject();
            BigDecimal nuTarefa = ittReabVO.asBigDecimal("NUTAREFA");
            // Only entries with SITUACAO "A" are undone; entries in any other situation are left
            // in place.
            if ("A".equals(ittReabVO.asString("SITUACAO"))) {
                // The quantities are read from the value object before the entity is removed and
                // are passed with their sign flipped. For example, QTDORIG 5 and QTDDEST 5 go as
                // -5 and -5.
                atualizaEstoqueTarefa(ittReabVO, ittReabVO.asBigDecimal("QTDORIG").negate(), ittReabVO.asBigDecimal("QTDDEST").negate(), null);
                reabEntity.remove();

                // Checked after each removal, so a task with several replenishment items is
                // deleted only once, when its last item is gone.
                if (!existeItemTarefa(nuTarefa)) {
                    dwfEntityFacade.removeEntity("Tarefa", new Object[] { nuTarefa });
                }
            }
        }
    }

    @Override
    public boolean processarRetornoSeparacaoCancelada(BigDecimal nuSeparacao) throws Exception {
	// Delegates to the two-argument overload with false. Callers that need true must call that
	// overload directly.
	return processarRetornoSeparacaoCancelada(nuSeparacao, false);
    }

    /* (non-Javadoc)
     * @see br.com.meldaria.modelcore.helper.wms.IWmsHelper#processarRetornoSeparacaoCancelada(java.math.BigDecimal, boolean)
     */
    @Override
    public boolean processarRetornoSeparacaoCancelada(BigDecimal nuSeparacao, boolean isConferenciaVolume) throws Exception{
        if(nuSeparacao == null) {
            return false;
        }

        boolean						    separacaoRetornada    			= false;
        BigDecimal					    codEndRetornoExpedicao			= null;

        PersistentLocalEntity sepLocalEntity         = dwfEntityFacade.findEntityByPrimaryKey("Separacao", nuSeparacao);
        DynamicVO             separacaoVO            = (DynamicVO) sepLocalEntity.getValueObject();
        BigDecimal            codEmp                 = separacaoVO.asBigDecimalOrZero("CODEMPOC");

        // A zero CODEMPOC makes the company come from the separation's note. A null CODEMP in the
        // first row raises CORE_E05100.
        if (codEmp.longValue() == 0) {
            JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();

            try {
                NativeSql sqlBuscaEmpSeparacao = getSqlCodEmpNota(jdbc);

                sqlBuscaEmpSeparacao.setNamedParameter("NUSEPARACAO", separacaoVO.asBigDecimal("NUSEPARACAO"));

                ResultSet rsetCodEmpPed = sqlBuscaEmpSeparacao.executeQuery();

                if (rsetCodEmpPed.next()) {
                    codEmp = rsetCodEmpPed.getBigDecimal("CODEMP");
                }

                if (codEmp == null) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05100", new Exception(String.format("Empresa não encontrada na separacao %s", separacaoVO.asBigDecimal("NUSEPARACAO"))));
                }

            } finally {
                // Closing in finally releases the session even when the company lookup throws.
                JdbcWrapper.closeSession(jdbc);
            }
        }


        try{
            if(!"S".equals(separacaoVO.asString("CANCELADA")) || codEmp == null) {
                return separacaoRetornada;
            }

            // A fresh map per call, set only after the non-cancelled early return, so earlier
            // returns leave the thread's map untouched.
            MgeWmsSPListener.produtosAtualizadosPorEndereco.set(new HashMap<>());

            DynamicVO empresaVO           = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
            codEndRetornoExpedicao        = empresaVO.asBigDecimal("CODENDRETEXP");

            if (codEndRetornoExpedicao == null) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05101", new Exception("Separação " + nuSeparacao + " cancelada, porém o end. de retorno não foi configurado. Verique!"));
            }

            // A return coming from a volume conference skips all item, task and dock handling and
            // reports success.
            if (!isConferenciaVolume) {
                // cancela itens de recontagem
                //se nao esta retornando de uma conferencia volume
                cancelaItensTarefaRecontagemSepBalcao(separacaoVO);

                // Status 4 with conference status 3 marks recounting. All tasks of the conference
                // are finalised, and their open or in-execution items are cancelled.
                if ((separacaoVO.asBigDecimal("SITUACAO").intValue() == 4) && (separacaoVO.asBigDecimal("STATUSCONF").intValue() == 3)) {
                    //se a separacao estiver em recontagem
                    Collection<PersistentLocalEntity> tarefasPersistent = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Tarefa", " this.NUCONFERENCIA = ? ", new Object[] {separacaoVO.asBigDecimalOrZero("NUCONFERENCIA")}));
                    // The set drops duplicate task numbers, and the isEmpty check keeps the IN
                    // filter from running with no values.
                    Set<BigDecimal>                   nuTarefas         = new HashSet<>();
                    for (PersistentLocalEntity tarefaEntity : tarefasPersistent) {
                        DynamicVO tarefaVO = (DynamicVO) tarefaEntity.getValueObject();
                        tarefaVO.setProperty("SITUACAO", "F");
                        tarefaEntity.setValueObject((EntityVO) tarefaVO);

                        nuTarefas.add(tarefaVO.asBigDecimal("NUTAREFA"));
                    }

                    if (!nuTarefas.isEmpty()) {
                        Collection<PersistentLocalEntity> itensTarefaRecontagem = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemTarefa", " $IN{this.NUTAREFA}IN$ inCollection[0] AND this.SITUACAO IN('A', 'E') ", new Object[] {nuTarefas}));
                        for (PersistentLocalEntity ittEntity : itensTarefaRecontagem) {
                            DynamicVO ittVO = (DynamicVO) ittEntity.getValueObject();
                            ittVO.setProperty("SITUACAO", "C");
                            ittEntity.setValueObject((EntityVO) ittVO);
                        }
                    }
                }

                BigDecimal nuTarefa = separacaoVO.asBigDecimal("NUTAREFA");

                Collection<ItemTarefaVO>          itensTarefaAtomicaVO        = new ArrayList<>();
                Collection<PersistentLocalEntity> itensTarefa                 = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemTarefa", "this.NUTAREFA = ? AND this.SITUACAO IN('A','F')",new Object[]{nuTarefa}));

                boolean                           parametroLoteUnico          = MGECoreParameter.getParameterAsBoolean("wms.endereco.lote.unico");

                for(PersistentLocalEntity ittEntity : itensTarefa) {
                    DynamicVO                         ittVO                 = (DynamicVO) ittEntity.getValueObject();
                    ProdutoVO                         produtoVO             = (ProdutoVO) ittVO.asDymamicVO("Produto").wrapInterface(ProdutoVO.class);
                    boolean                           atomicaParaIndefinido = false;

                    // Each item is cancelled before its transfer is generated, so it is not picked
                    // up again as open.
                    ittVO.setProperty("SITUACAO", "C");
                    ittEntity.setValueObject((EntityVO) ittVO);

                    BigDecimal                        codEndOrigem          = buscaDestinoSeparacao(separacaoVO, ittVO.asBigDecimal("SEQUENCIA"));
                    EstoqueEnderecoPK                 estOrigemPK           = new EstoqueEnderecoPK(ittVO, false);
                    estOrigemPK.setCodEnd(codEndOrigem);

                    EstoqueEnderecoPK                 estDestinoPK          = new EstoqueEnderecoPK(ittVO, false);

                    // Se o retorno não foi de uma atomica.
                    // Ou se o end. não contenha mais nada, incluir tudo em um unico end. de retorno para expedição.
                    if (parametroLoteUnico || enderecoSemOProduto(ittVO))   {

                        //Verifica se existe outro lote no endereço
                        if (loteNoEndereco(ittVO)) {
                            estDestinoPK.setCodEnd(codEndRetornoExpedicao);

                        } else if (isLoteUnico(ittVO.asBigDecimal("CODENDORIGEM"))) {
                            estDestinoPK.setCodEnd(empresaVO.asBigDecimal("CODENDARMINDEF"));
                            atomicaParaIndefinido = true;
                        } else {
                            estDestinoPK.setCodEnd(codEndRetornoExpedicao);
                        }
                    } else {
                        estDestinoPK.setCodEnd(codEndRetornoExpedicao);
                    }

                    try {
                        if (atomicaParaIndefinido) {
                            // registrar validade para endereco indefinido
                            EstoqueEnderecoVO estOrigVO = EstoqueEnderecoPK.montaPorEndDestino(ittVO).find(dwfEntityFacade);
                            Timestamp dtVal = estOrigVO.asTimestamp("DTVAL");

                            BigDecimal totalDtValTgwIttVal = BigDecimalUtil.getValueOrZero(
                                    NativeSql.getBigDecimal("COUNT(1)", "TGWITTVAL", "NUTAREFA = ?", new Object[]{nuTarefa}));

                            // Validity is registered only when the origin stock has DTVAL and the
                            // task has at least one TGWITTVAL row. A FinderException here is
                            // printed and swallowed, so the remaining items are still processed.
                            if (dtVal != null && totalDtValTgwIttVal.compareTo(BigDecimal.ONE) >= 0) {
                                registrarEstoqueValidade(empresaVO, nuTarefa, ittVO, estOrigVO);
                            }

                        }
                    } catch (javax.ejb.FinderException e) {
                        e.printStackTrace();
                    }

                    // This instance field is set before the transfer is generated, and nothing in
                    // this class clears it. Once a cancelled separation has been returned, it
                    // stays true for the rest of this object's life.
                    processandoRetornoSeparacaoCancelada = true;
                    ItemTarefaVO ittTransferencia = geraTransferenciaEntreEstoques(produtoVO, estOrigemPK, estDestinoPK, ittVO.asBigDecimal("QTDORIG"), AuthenticationInfo.getCurrent().getUserID(), true);
                    if(ittTransferencia != null) {
                        // Transient properties are enabled so CODENDORIGEMTAR can carry the item's
                        // original origin address. It is read back when the storage item is built,
                        // to send the goods home. Items bound for the indefinite address are left
                        // out of that storage.
                        ittTransferencia.setAceptTransientProperties(true);
                        ittTransferencia.setProperty("CODENDORIGEMTAR", ittVO.asBigDecimal("CODENDORIGEM"));

                        if (!atomicaParaIndefinido) {
                            itensTarefaAtomicaVO.add(ittTransferencia);
                        }
                    }
                }

                // The separation task is finalised only after every item has been cancelled and
                // transferred.
                finalizaTarefa(nuTarefa);

                List<DynamicVO> itensTarefasGerados = new ArrayList<DynamicVO>();

                for(ItemTarefaVO itemTarefaVO : itensTarefaAtomicaVO){
                    // The clone's key, NUTAREFA and SEQUENCIA are cleared so createEntity assigns
                    // new ones under the storage task. The transfer's QTDDEST becomes both
                    // quantities, e.g. QTDDEST 12 gives QTDORIG 12 and QTDDEST 12.
                    ItemTarefaVO novaIttArmazenagemVO = (ItemTarefaVO) itemTarefaVO.buildClone().wrapInterface(ItemTarefaVO.class);
                    novaIttArmazenagemVO.setPrimaryKey(null);
                    novaIttArmazenagemVO.setNUTAREFA(null);
                    novaIttArmazenagemVO.setSEQUENCIA(null);

                    BigDecimal    quantidadeArmazenar = itemTarefaVO.getQTDDEST();

                    novaIttArmazenagemVO.setSITUACAO("A");
                    novaIttArmazenagemVO.setCODUSUEXEC(null);
                    novaIttArmazenagemVO.setDHINICIALEXEC(null);
                    novaIttArmazenagemVO.setDHFINALEXEC(null);

                    novaIttArmazenagemVO.setCODENDORIGEM(codEndRetornoExpedicao);

                    novaIttArmazenagemVO.setCODENDDESTINO(itemTarefaVO.asBigDecimal("CODENDORIGEMTAR"));
                    novaIttArmazenagemVO.setQTDORIG(quantidadeArmazenar);
                    novaIttArmazenagemVO.setQTDDEST(quantidadeArmazenar);

                    itensTarefasGerados.add(novaIttArmazenagemVO);
                }

                excluiEtiquetasVolume(separacaoVO);

                //Unifica as itensTarefasGerados
                List<DynamicVO> itensTarefas = new ArrayList<>();
                itensTarefas.addAll(itensTarefasGerados);

                DynamicVO tarArmazenagemVO = null;

                // A storage task is created only when at least one item goes back to its origin.
                // It is linked to the separation's partner.
                if (!itensTarefas.isEmpty()) {
                    // Cria tarefa de armazenagem
                    PersistentLocalEntity tarEntity = insereTarefa(WmsHelper.TipoTarefa.ARMAZENAGEM, null, null, null, separacaoVO.asBigDecimal("CODPARC"));
                    tarArmazenagemVO  = (DynamicVO) tarEntity.getValueObject();

                    for (DynamicVO ittVO : itensTarefas) {
                        // Vincula o item a nova tarefa
                        ittVO.setProperty("NUTAREFA", tarArmazenagemVO.asBigDecimal("NUTAREFA"));

                        // Stock is updated before the item is persisted. The VO is re-read after
                        // createEntity so insereMovimentacaoVertical sees the generated keys.
                        atualizaEstoqueTarefa(ittVO, ittVO.asBigDecimal("QTDORIG"), ittVO.asBigDecimal("QTDDEST"), null);

                        PersistentLocalEntity ittEntity = dwfEntityFacade.createEntity("ItemTarefa", (EntityVO) ittVO);
                        ittVO = (DynamicVO) ittEntity.getValueObject();
                        insereMovimentacaoVertical(ittVO);
                    }
                }
                dwfEntityFacade.removeByCriteria(new FinderWrapper("ItemNotaWMS", " this.NUSEPARACAO = ? ", new Object[] {nuSeparacao}));

                FinderWrapper finder = new FinderWrapper("NotaSeparacao", " this.NUSEPARACAO = ? ", nuSeparacao);

                Collection<PersistentLocalEntity> notasSepEntity = dwfEntityFacade.findByDynamicFinder(finder);

                for (PersistentLocalEntity sxnEntity : notasSepEntity) {
                    DynamicVO sxnVO = (DynamicVO) sxnEntity.getValueObject();
                    sxnVO.setProperty("STATUSNOTA", "C");

                    // NUTAREFACAN points at the new storage task when one was created, else at the
                    // cancelled separation task. ehRetornoMercadoria looks up this column to
                    // recognise a task as a goods return.
                    if(itensTarefas.isEmpty()){
                        sxnVO.setProperty("NUTAREFACAN", nuTarefa);
                    }else {
                        sxnVO.setProperty("NUTAREFACAN", tarArmazenagemVO.asBigDecimal("NUTAREFA"));
                    }


                    sxnEntity.setValueObject((EntityVO) sxnVO);
                }

                atualizaEnderecosAuxiliares(nuSeparacao, dwfEntityFacade);

                separacaoVO.setProperty("NUNOTA", null);

                sepLocalEntity.setValueObject((EntityVO) separacaoVO);

                // CODEMPOC is read from the separation here, so it stays zero even when the
                // company came from the note.
                BigDecimal codDoca  = separacaoVO.asBigDecimalOrZero("CODDOCA");
                BigDecimal codEmpOC = separacaoVO.asBigDecimalOrZero("CODEMPOC");
                BigDecimal ordemCarga = separacaoVO.asBigDecimalOrZero("ORDEMCARGA");
                DynamicVO docaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Doca", codDoca);

                // The dock is released only when its address holds no stock, no other separation
                // reuses it and no load order reserves it.
                if(!existeEstoqueEndereco(docaVO.asBigDecimalOrZero("CODEND"))) {
                    if(!docaReUtilizada(codDoca, BigDecimal.ZERO, separacaoVO.asBigDecimalOrZero("NUSEPARACAO")) &&
                            !docaReservadaOrdemCarga(codDoca, codEmpOC, ordemCarga) ) {
                        this.setaDocaLiberada(codDoca);
                    }
                }
                separacaoRetornada = true;
                return separacaoRetornada;
            } else {
                return true;
            }


        } finally {
            // The per-thread map is removed only when it holds entries. An empty map stays bound
            // to the thread until the next call replaces it.
            if(MgeWmsSPListener.produtosAtualizadosPorEndereco.get() != null && MgeWmsSPListener.produtosAtualizadosPorEndereco.get().size() > 0){
                MgeWmsSPListener.produtosAtualizadosPorEndereco.remove();
            }
        }

    }

    /**
     * Writes one validity entry per TGWITTVAL row matching task, sequence, product and lot. Each
     * entry goes to the indefinite storage address, using company, product, volume and partner
     * from the origin stock.
     */
    private void registrarEstoqueValidade(DynamicVO empresaVO, BigDecimal nuTarefa, DynamicVO ittVO, EstoqueEnderecoVO estOrigVO) throws Exception, SQLException {
        NativeSql queBuscaTGWITTVAL = null;
        ResultSet rs                = null;
        JdbcWrapper jdbc            = dwfEntityFacade.getJdbcWrapper();

        try{
            queBuscaTGWITTVAL = new NativeSql(jdbc);
            queBuscaTGWITTVAL.appendSql(" SELECT ");
            queBuscaTGWITTVAL.appendSql(" NUTAREFA, SEQUENCIA, CODPROD, CONTROLE, DTVAL, QUANTIDADEVOLPAD ");
            queBuscaTGWITTVAL.appendSql(" FROM TGWITTVAL ");
            queBuscaTGWITTVAL.appendSql(" WHERE NUTAREFA = :NUTAREFA AND SEQUENCIA = :SEQUENCIA AND CODPROD = :CODPROD AND CONTROLE = :CONTROLE ");

            queBuscaTGWITTVAL.setNamedParameter("NUTAREFA", nuTarefa);
            queBuscaTGWITTVAL.setNamedParameter("SEQUENCIA", ittVO.asBigDecimal("SEQUENCIA"));
            queBuscaTGWITTVAL.setNamedParameter("CODPROD", ittVO.asBigDecimal("CODPROD"));
            queBuscaTGWITTVAL.setNamedParameter("CONTROLE", ittVO.asString("CONTROLE"));

            rs = queBuscaTGWITTVAL.executeQuery();

            while(rs.next() ){
                Timestamp _dtVal = rs.getTimestamp("DTVAL");
                BigDecimal _quantidadeVolPad = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("QUANTIDADEVOLPAD"));

                EstoqueDataValidadeHelper.DadosEstoqueDataValidade estoqueDtVal = new EstoqueDataValidadeHelper.DadosEstoqueDataValidade(
                        estOrigVO.getCODEMP()
                        ,BigDecimal.ZERO
                        ,estOrigVO.getCONTROLE()
                        ,empresaVO.asBigDecimal("CODENDARMINDEF")
                        ,estOrigVO.getCODPROD()
                        ,estOrigVO.getCODVOL()
                        ,estOrigVO.asBigDecimalOrZero("CODPARC")
                        ,_dtVal
                );

                estoqueDtVal.setQuantidadeVolPad(_quantidadeVolPad);

                EstoqueDataValidadeHelper estoqueDtValHelper = new EstoqueDataValidadeHelper(dwfEntityFacade, dwfEntityFacade.getJdbcWrapper());
                estoqueDtValHelper.incluirInfoEstoqueDataValidade(estoqueDtVal);
            }

        } finally {
            NativeSql.releaseResources(queBuscaTGWITTVAL);
            JdbcWrapper.closeSession(jdbc);
            JdbcUtils.closeResultSet(rs);
        }
    }

    /* (non-Javadoc)
     * @see br.com.meldaria.modelcore.helper.wms.IWmsHelper#excluiEtiquetasVolume(br.com.meldaria.jape.vo.DynamicVO)
     */
    @Override
    public void excluiEtiquetasVolume(DynamicVO separacaoVO) throws Exception {
        BigDecimal nuSeparacao      = separacaoVO.asBigDecimal("NUSEPARACAO");
        BigDecimal nuConferencia    = separacaoVO.asBigDecimalOrZero("NUCONFERENCIA");

        // remover os volumes registrados na separacao
        dwfEntityFacade.removeByCriteria(new FinderWrapper("RegistroEtiquetaVolume", " this.NUSEPARACAO = ? ", new Object[] {nuSeparacao}));

        //se é uma confer volume, tb remover aqui itens da conferencia
        if (nuConferencia.longValue() > 0) {
            dwfEntityFacade.removeByCriteria(new FinderWrapper("ItemVolume", "this.NUCONFERENCIA = ?", new Object[]{nuConferencia}));
        }
    }

    /**
     * This is static and takes its facade from EntityFacadeFactory rather than the shared field.
     * The caller's jdbc is not closed here; only the statement and result set are released.
     */
    public static boolean ehRetornoMercadoria(DynamicVO itemTarefaVO, JdbcWrapper jdbc) throws Exception{
        NativeSql queExisteRetorno = null;
        ResultSet rs               = null;

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", itemTarefaVO.asBigDecimal("CODEMP"));

        // verifica pelo endereço
        if (empresaVO.asBigDecimal("CODENDARMINDEF") != null && empresaVO.asBigDecimal("CODENDARMINDEF").intValue() == itemTarefaVO.asBigDecimal("CODENDORIGEM").intValue()) {
            return true;
        }


        try{
            queExisteRetorno = new NativeSql(jdbc);
            queExisteRetorno.appendSql(" SELECT 1 ");
            queExisteRetorno.appendSql("   FROM TGWSXN SXN ");
            queExisteRetorno.appendSql("  WHERE SXN.NUTAREFACAN = :NUTAREFA ");
            queExisteRetorno.setNamedParameter("NUTAREFA", itemTarefaVO.asBigDecimal("NUTAREFA"));

            rs = queExisteRetorno.executeQuery();
            // Any cancelled-note link to the item's task makes it a return.
            return rs.next();
        } finally {
            NativeSql.releaseResources(queExisteRetorno);
            JdbcUtils.closeResultSet(rs);
        }
    }

    private void cancelaItensTarefaRecontagemSepBalcao(DynamicVO separacaoVO) throws Exception {
        // A counter separation is one whose NUMNOTA, ORDEMCARGA and CODEMPOC are all null or zero.
        // Only then are its conference's unfinished items cancelled.
        boolean ehSeparacaoBalcao = separacaoVO.asBigDecimalOrZero("NUMNOTA").intValue() == 0
                && separacaoVO.asBigDecimalOrZero("ORDEMCARGA").intValue() == 0
                && separacaoVO.asBigDecimalOrZero("CODEMPOC").intValue() == 0;

        if (ehSeparacaoBalcao) {
            //itens ainda abertos de tarefas relacionadas a essa conferencia
            StringBuffer where = new StringBuffer();
            where.append(" this.SITUACAO NOT IN ('F', 'C') ");
            where.append(" AND EXISTS ( ");
            where.append(" \t           SELECT 1 FROM TGWTAR TAR ");
            where.append(" \t            WHERE TAR.NUCONFERENCIA = ? ");
            where.append(" \t              AND TAR.NUTAREFA = this.NUTAREFA ");
            where.append(" \t          ) ");

            // With no conference, NUCONFERENCIA is bound as zero and matches tasks stored with
            // zero.
            Collection<PersistentLocalEntity> itensTarefaRecontagem = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemTarefa", where.toString(), new Object[] {separacaoVO.asBigDecimalOrZero("NUCONFERENCIA")}));

            for (PersistentLocalEntity entity : itensTarefaRecontagem) {
                DynamicVO itemTarefaRecVO = (DynamicVO) entity.getValueObject();
                itemTarefaRecVO.setProperty("SITUACAO", "C");
                entity.setValueObject((EntityVO) itemTarefaRecVO);
            }
        }
    }

    /**
     * The statement is cached by id and reused. The caller binds NUSEPARACAO and closes the
     * session. A separation with several notes can return several rows.
     */
    public static NativeSql getSqlCodEmpNota(JdbcWrapper jdbc) {
        NativeSql sqlBuscaEmpSeparacao = new NativeSql(jdbc);
        sqlBuscaEmpSeparacao.setIdStatementFromCache("CancelamentoSeparacao_sqlBuscaEmpSeparacao");
        sqlBuscaEmpSeparacao.setReuseStatements(true);
        sqlBuscaEmpSeparacao.appendSql(" SELECT CODEMP");
        sqlBuscaEmpSeparacao.appendSql(" FROM TGFCAB CAB");
        sqlBuscaEmpSeparacao.appendSql(" \tINNER JOIN TGWSXN SXN ON (SXN.NUNOTA = CAB.NUNOTA)");
        sqlBuscaEmpSeparacao.appendSql(" WHERE SXN.NUSEPARACAO = :NUSEPARACAO");

        return sqlBuscaEmpSeparacao;
    }

    /**
     * Only open auxiliary addresses (DHFIN null) are stamped with the current time. Closed ones
     * keep their end date. This method uses the facade passed in, not the class field.
     */
    public static void atualizaEnderecosAuxiliares(BigDecimal nuSeparacao, EntityFacade dwfEntityFacade) throws Exception {
        Collection<PersistentLocalEntity> col = dwfEntityFacade
                .findByDynamicFinder(new FinderWrapper("EnderecoAuxiliar", "this.DHFIN IS NULL AND this.NUSEPARACAO = ?", nuSeparacao));

        for (PersistentLocalEntity persistent : col) {
            DynamicVO voEndAuxiliar = (DynamicVO) persistent.getValueObject();
            voEndAuxiliar.setProperty("DHFIN", TimeUtils.getNow());
            persistent.setValueObject((EntityVO) voEndAuxiliar);
        }
    }

    private void cancelaNotaTGWSXN(BigDecimal nuSeparacao, BigDecimal nuTarefa, BigDecimal nuNota) throws Exception {
        try {
            // A missing NotaSeparacao skips the status change, and the cancellation carries on.
            PersistentLocalEntity sxnEntity = dwfEntityFacade.findEntityByPrimaryKey("NotaSeparacao", new Object[]{nuNota, nuSeparacao});
            DynamicVO sxnVO = (DynamicVO) sxnEntity.getValueObject();
            sxnVO.setProperty("STATUSNOTA", "C");
            sxnVO.setProperty("NUTAREFACAN", nuTarefa);
            sxnEntity.setValueObject((EntityVO) sxnVO);
        } catch (FinderException ignored) {
        }

        Collection<?> itensNotaWms = dwfEntityFacade
                .findByDynamicFinder(new FinderWrapper("ItemNotaWMS", " this.NUSEPARACAO = ? AND this.NUNOTA = ? ", new Object[]{nuSeparacao, nuNota}));
        // At least one ItemNotaWMS row is expected for this separation and note. Only the first
        // row found is removed.
        PersistentLocalEntity iteNotaWMSEntity = (PersistentLocalEntity) itensNotaWms.iterator().next();
        iteNotaWMSEntity.remove();

        //verifica se possui outras sxn com nota em status "N" para esta separação
        Collection<?> notasSeparacao = dwfEntityFacade
                .findByDynamicFinderAsVO(new FinderWrapper("NotaSeparacao", "this.NUSEPARACAO = ?", new Object[]{nuSeparacao}));

        boolean temNotasSep = false;

        for (Iterator<?> ite = notasSeparacao.iterator(); ite.hasNext(); ) {
            DynamicVO sxnVO = (DynamicVO) ite.next();
            DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", sxnVO.asBigDecimal("NUNOTA"));
            if ("N".equals(cabVO.asString("STATUSNOTA"))) {
                temNotasSep = true;
                break;
            }
        }

        DynamicVO sepVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Separacao", nuSeparacao);
        BigDecimal codDoca = sepVO.asBigDecimalOrZero("CODDOCA");
        BigDecimal codEmpOC = sepVO.asBigDecimalOrZero("CODEMPOC");
        BigDecimal ordemCarga = sepVO.asBigDecimalOrZero("ORDEMCARGA");

        // The dock is freed only when every check passes: a note of this separation still has
        // status N, the dock's address holds no stock, and the dock is neither reused by another
        // separation nor reserved for the load order.
        if (temNotasSep && !existeEstoqueEndereco(sepVO.asBigDecimal("Doca.EnderecoArmazenagem.CODEND")) && !docaReUtilizada(codDoca, BigDecimal.ZERO, nuSeparacao)
                && !docaReservadaOrdemCarga(codDoca, codEmpOC, ordemCarga)) {
            setaDocaLiberada(codDoca);
        }
    }

    private boolean isSituacaoValidaParaCancelamento(BigDecimal nuNota, int situacao) {
        // With a note, only situation 1 may be cancelled. Without one, any situation of 0 or more
        // except 8 may be. For example, 3 passes without a note but fails with one.
        return (nuNota != null) ? (situacao == 1)
                : (situacao >= 0 && situacao != 8);
    }

    @Override
    public void cancelarSeparacaoNaoIniciadaWms(BigDecimal nuSeparacao, BigDecimal nuNota, BigDecimal sequencia) throws Exception {
        // Flowrack boxes are removed whatever the situation, even when the cancellation itself is
        // refused below.
        dwfEntityFacade.removeByCriteria(new FinderWrapper("CaixaFlowrack", "this.NUSEPARACAO = ?", new Object[]{nuSeparacao}));

        PersistentLocalEntity sepEntity = dwfEntityFacade.findEntityByPrimaryKey("Separacao", new Object[]{nuSeparacao});
        DynamicVO sepVO = (DynamicVO) sepEntity.getValueObject();

        if (isSituacaoValidaParaCancelamento(nuNota, sepVO.asInt("SITUACAO"))) {
            BigDecimal nuTarefa = sepVO.asBigDecimal("NUTAREFA");

            NativeSql queItensSeparacao = new NativeSql(CacheCenter.getJdbc());
            queItensSeparacao.loadSql(WmsHelper.class, "queItensSeparacao.sql");
            // With a note, the USANOTA block is enabled and NUNOTA and SEQNOTA are bound. Without
            // one, only NUSEPARACAO filters the items.
            if (nuNota != null) {
                queItensSeparacao.removeSQLComment("USANOTA");
                DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
                queItensSeparacao.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
                queItensSeparacao.setNamedParameter("SEQNOTA", sequencia);
            }
            queItensSeparacao.setNamedParameter("NUSEPARACAO", nuSeparacao);
            ResultSet rsetItens = queItensSeparacao.executeQuery();
            while (rsetItens.next()) {
                BigDecimal qtdeSeparacao = rsetItens.getBigDecimal("QTDE");

                StringBuffer whereItt = new StringBuffer();
                whereItt.append("this.NUTAREFA = ? ");
                whereItt.append("AND this.CODEMP = ? ");
                whereItt.append("AND this.CODLOCAL = ? ");
                whereItt.append("AND this.CONTROLE = ? ");
                whereItt.append("AND this.CODPROD = ? ");
                Collection<Object> paramsItt = new ArrayList<>();
                paramsItt.add(nuTarefa);
                paramsItt.add(rsetItens.getBigDecimal("CODEMPWMS"));
                paramsItt.add(rsetItens.getBigDecimal("CODLOCAL"));
                // CONTROLE is trimmed the same way as in the item conversion below, so the finder
                // and the conversion see the same value.
                paramsItt.add(ComercialUtils.trimControleEstoque(rsetItens.getString("CONTROLE")));
                paramsItt.add(rsetItens.getBigDecimal("CODPROD"));
                Collection<?> itensTarefa = dwfEntityFacade
                        .findByDynamicFinder(new FinderWrapper("ItemTarefa", whereItt.toString(), paramsItt.toArray()));

                BigDecimal qtdeAbater;
                // The separated quantity is spread over the matching task items in finder order
                // until it reaches zero or the items run out. For example, 10 separated against
                // items of 6 and 7 takes all 6 from the first, then 4 from the second, which keeps
                // 3.
                for (Iterator<?> ite = itensTarefa.iterator(); ite.hasNext() && qtdeSeparacao.doubleValue() > 0.0D; qtdeSeparacao = qtdeSeparacao.subtract(qtdeAbater)) {
                    PersistentLocalEntity ittEntity = (PersistentLocalEntity) ite.next();
                    DynamicVO ittVO = (DynamicVO) ittEntity.getValueObject();
                    DynamicVO prodVO = ittVO.asDymamicVO("Produto");
                    String controle = ComercialUtils.trimControleEstoque(ittVO.asString("CONTROLE"));
                    // QTDORIG is held in CODVOLORIG, so it is converted to the product's CODVOL
                    // before it is compared with the separated quantity, which is in that unit.
                    BigDecimal qtdeTarefa = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(prodVO, ittVO
                            .asBigDecimal("QTDORIG"), controle, ittVO.asString("CODVOLORIG"), prodVO.asString("CODVOL"));
                    qtdeAbater = null;
                    if (qtdeTarefa.doubleValue() > qtdeSeparacao.doubleValue()) {
                        qtdeAbater = qtdeSeparacao;
                    } else {
                        qtdeAbater = qtdeTarefa;
                    }

                    // The abated amount is converted back into the item's origin and destination
                    // units, because the item keeps one quantity in each.
                    BigDecimal qtdeOrigem = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(prodVO, qtdeAbater, controle, prodVO
                            .asString("CODVOL"), ittVO.asString("CODVOLORIG"));
                    BigDecimal qtdeDestino = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(prodVO, qtdeAbater, controle, prodVO
                            .asString("CODVOL"), ittVO.asString("CODVOLDEST"));

                    // Both quantities go in negated so the abated amount is taken back from the
                    // task's stock figures before the item shrinks or is removed.
                    atualizaEstoqueTarefa(ittVO, qtdeOrigem.negate(), qtdeDestino.negate(), null);
                    cancelaDependencias(ittVO);

                    // se removeu todas as quantidade desse item da tarefa?
                    if (ittVO.asDouble("QTDORIG") == qtdeOrigem.doubleValue() && ittVO.asDouble("QTDDEST") == qtdeDestino.doubleValue()) {
                        // remove o item da tarefa
                        ittEntity.remove();
                    } else {
                        // atualiza a quantidade do item da tarefa
                        ittVO.setProperty("QTDORIG", ittVO.asBigDecimal("QTDORIG").subtract(qtdeOrigem));
                        // Only part was abated, so each quantity keeps its remainder in its own
                        // unit.
                        ittVO.setProperty("QTDDEST", ittVO.asBigDecimal("QTDDEST").subtract(qtdeDestino));
                        ittEntity.setValueObject((EntityVO) ittVO);
                    }
                }
            }
            // NUTAREFA is cleared from the separation before the now-empty task is removed, so the
            // separation no longer points at it.
            Collection<?> itensTarefa = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemTarefa", "this.NUTAREFA = ?", new Object[]{nuTarefa}));
            if (itensTarefa.isEmpty()) {
                sepVO.setProperty("NUTAREFA", null);
                sepEntity.setValueObject((EntityVO) sepVO);
                dwfEntityFacade.removeByCriteria(new FinderWrapper("Tarefa", "this.NUTAREFA = ?", new Object[]{nuTarefa}));
            }
        }

        if (nuNota != null) {
            // Sequence 0 removes every item of the note. Any other value removes only that item,
            // and the note link goes once its last item is gone. The sequence must be non-null
            // whenever a note is given.
            if (sequencia.intValue() == 0) {
                dwfEntityFacade.removeByCriteria(
                        new FinderWrapper("ItemNotaWMS", "this.NUSEPARACAO = ? AND this.NUNOTA = ?", new Object[]{nuSeparacao, nuNota}));
                dwfEntityFacade
                        .removeByCriteria(new FinderWrapper("NotaSeparacao", "this.NUSEPARACAO = ? AND this.NUNOTA = ?", new Object[]{nuSeparacao, nuNota}));
            } else {
                dwfEntityFacade.removeByCriteria(new FinderWrapper("ItemNotaWMS", "this.NUSEPARACAO = ? AND this.NUNOTA = ? AND this.SEQNOTA = ?",
                        new Object[]{nuSeparacao, nuNota, sequencia}));
                Collection<?> itensNotaWms = dwfEntityFacade
                        .findByDynamicFinder(new FinderWrapper("ItemNotaWMS", "this.NUSEPARACAO = ? AND this.NUNOTA = ?", new Object[]{nuSeparacao, nuNota}));
                if (itensNotaWms.isEmpty()) {
                    dwfEntityFacade.removeByCriteria(
                            new FinderWrapper("NotaSeparacao", "this.NUSEPARACAO = ? AND this.NUNOTA = ?", new Object[]{nuSeparacao, nuNota}));
                }
            }

            Collection<?> notasSeparacoes = dwfEntityFacade
                    .findByDynamicFinder(new FinderWrapper("NotaSeparacao", "this.NUSEPARACAO = ? AND this.NUNOTA = ?", new Object[]{nuSeparacao, nuNota}));
            // The separation is removed once no link for this note remains. A load order that is
            // already gone is ignored.
            if (notasSeparacoes.isEmpty()) {
                BigDecimal ordemCarga = sepVO.asBigDecimal("ORDEMCARGA");
                BigDecimal codEmp = sepVO.asBigDecimal("CODEMPOC");
                sepEntity.remove();
                try {
                    dwfEntityFacade.removeEntity("OrdemCarga", new Object[]{codEmp, ordemCarga});
                } catch (FinderException finderException) {
                }
            }
        } else {
            dwfEntityFacade.removeByCriteria(new FinderWrapper("ItemNotaWMS", "this.NUSEPARACAO = ? ", new Object[]{nuSeparacao}));
            Collection<?> itensNotaWms = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNotaWMS", "this.NUSEPARACAO = ? ", new Object[]{nuSeparacao}));
            if (itensNotaWms.isEmpty()) {
                dwfEntityFacade.removeByCriteria(new FinderWrapper("NotaSeparacao", "this.NUSEPARACAO = ? ", new Object[]{nuSeparacao}));
            }
            Collection<?> notasSeparacoes = dwfEntityFacade
                    .findByDynamicFinder(new FinderWrapper("NotaSeparacao", "this.NUSEPARACAO = ? ", new Object[]{nuSeparacao}));
            if (notasSeparacoes.isEmpty()) {
                BigDecimal ordemCarga = sepVO.asBigDecimal("ORDEMCARGA");
                BigDecimal codEmp = sepVO.asBigDecimal("CODEMPOC");
                sepEntity.remove();
                // A load order of 0 means none is attached. Otherwise the load order is kept and
                // only its ENVIOWMS flag is reset to N.
                if (ordemCarga.intValue() != 0) {
                    PersistentLocalEntity ordemCargaEntity = dwfEntityFacade.findEntityByPrimaryKey("OrdemCarga", new Object[]{codEmp, ordemCarga});
                    DynamicVO ordemCargaVO = (DynamicVO) ordemCargaEntity.getValueObject();
                    ordemCargaVO.setProperty("ENVIOWMS", "N");
                    ordemCargaEntity.setValueObject((EntityVO) ordemCargaVO);
                }
            }
        }
        //remove os Endereços Auxiliares
        dwfEntityFacade.removeByCriteria(new FinderWrapper("EnderecoAuxiliar", " this.NUSEPARACAO = ? ", new Object[]{nuSeparacao}));
    }

    /*
     * Cancela a separação informada e as separações Mãe ligadas a ela.
     * Mães sem nota são canceladas quando não possuem mais filhas; as demais têm a ligação desfeita e são canceladas.
     */
    @Override
    public void cancelarSeparacaoAgrupadaLigacao(DynamicVO separacaoVO, JdbcWrapper jdbc) throws Exception {
        StringBuffer whereSeparacao = new StringBuffer();
        whereSeparacao.append(" EXISTS (SELECT 1 FROM TGWSVAR SVAR WHERE SVAR.NUSEPFILHA = ? AND SVAR.NUSEPMAE = this.NUSEPARACAO) ");
        whereSeparacao.append("   OR this.NUSEPARACAO = ? ");

        FinderWrapper finder = new FinderWrapper("Separacao", whereSeparacao.toString(),
                new Object[]{separacaoVO.asBigDecimal("NUSEPARACAO"), separacaoVO.asBigDecimal("NUSEPARACAO")});
        // Separations without NUNOTA come first, then those without NUMNOTA, so note-less mothers
        // are handled before the separations that carry notes.
        finder.setOrderBy(" (CASE WHEN NUNOTA IS NULL THEN 0 ELSE 1 END), (CASE WHEN NUMNOTA IS NULL THEN 0 ELSE 1 END) ");
        Collection<DynamicVO> separacoesAgrupadasVO = dwfEntityFacade.findByDynamicFinderAsVO(finder);
        for (DynamicVO sepAgrupadaVO : separacoesAgrupadasVO) {
            Long nuNota = sepAgrupadaVO.asBigDecimalOrZero("NUNOTA").longValue();
            Long numNota = sepAgrupadaVO.asBigDecimalOrZero("NUMNOTA").longValue();
            // Missing NUNOTA and NUMNOTA count as zero. Both zero marks a mother without a note,
            // which is cancelled only once no child remains. Either way, it skips the generic
            // cancellation below.
            if ((nuNota.longValue() == 0L) && (numNota.longValue() == 0L)) {
                if (!existemMaisFilhos(sepAgrupadaVO.asBigDecimal("NUSEPARACAO"), jdbc)) {
                    cancelarSeparacaoMae(sepAgrupadaVO.asBigDecimal("NUSEPARACAO"), sepAgrupadaVO.asBigDecimal("NUTAREFA"));
                }
                continue;
            }
            atualizarLigacaoSeparacaoMae(sepAgrupadaVO.asBigDecimal("NUSEPARACAO"), sepAgrupadaVO.asBigDecimal("NUTAREFA"), jdbc);
            // A null note cancels the whole separation. The zero sequence is not read on that
            // path.
            cancelarSeparacaoNaoIniciadaWms(sepAgrupadaVO.asBigDecimal("NUSEPARACAO"), null, BigDecimal.ZERO);
        }
    }

    /*
     * Atualiza os itens da tarefa Mãe com as quantidades restantes, removendo os que ficaram sem saldo,
     * e remove a ligação com a separação filha
     */
    private void atualizarLigacaoSeparacaoMae(BigDecimal nuSeparacaoFilha, BigDecimal nuTarefaFilha, JdbcWrapper jdbc) throws Exception {
        NativeSql queBuscaItensTarefaMae = null;
        ResultSet rs = null;
        try {
            queBuscaItensTarefaMae = new NativeSql(jdbc);
            queBuscaItensTarefaMae.appendSql(" SELECT ITT.NUTAREFA, ");
            queBuscaItensTarefaMae.appendSql("        ITT.SEQUENCIA, ");
            // Remaining mother quantity is the mother's QTDORIG minus the share linked to this
            // child. For example, 10 with a child share of 4 leaves 6.
            queBuscaItensTarefaMae.appendSql("        (ITT.QTDORIG - SVAR.QTDFILHA) AS QTDRESTANTE ");
            queBuscaItensTarefaMae.appendSql(" FROM TGWITT ITT ");
            queBuscaItensTarefaMae.appendSql("   INNER JOIN TGWSVAR SVAR ON (SVAR.SEQITTMAE = ITT.SEQUENCIA) ");
            queBuscaItensTarefaMae.appendSql("   INNER JOIN TGWSEP SEP ON (SEP.NUSEPARACAO = SVAR.NUSEPMAE AND SEP.NUTAREFA = ITT.NUTAREFA) ");
            queBuscaItensTarefaMae.appendSql(" WHERE SVAR.NUSEPFILHA = :NUSEPARACAO ");
            queBuscaItensTarefaMae.setNamedParameter("NUSEPARACAO", nuSeparacaoFilha);

            rs = queBuscaItensTarefaMae.executeQuery();

            while (rs.next()) {
                BigDecimal nuTarefaMae = rs.getBigDecimal("NUTAREFA");
                BigDecimal sequenciaMae = rs.getBigDecimal("SEQUENCIA");
                BigDecimal qtdRestante = rs.getBigDecimal("QTDRESTANTE");

                PersistentLocalEntity itemTarefaMaeEntity = dwfEntityFacade.findEntityByPrimaryKey("ItemTarefa", new Object[]{nuTarefaMae, sequenciaMae});
                DynamicVO itemTarefaMaeVO = (DynamicVO) itemTarefaMaeEntity.getValueObject();
                // At zero or below, the mother item's dependencies are cancelled and then the item
                // is removed. Otherwise both quantities are set to the remainder.
                if (qtdRestante.doubleValue() > 0.0D) {
                    itemTarefaMaeVO.setProperty("QTDORIG", qtdRestante);
                    itemTarefaMaeVO.setProperty("QTDDEST", qtdRestante);

                    itemTarefaMaeEntity.setValueObject((EntityVO) itemTarefaMaeVO);
                } else {
                    cancelaDependencias(itemTarefaMaeVO);
                    dwfEntityFacade.removeEntity("ItemTarefa", new Object[]{nuTarefaMae, sequenciaMae});
                }
            }

            // The link rows are removed only after the loop, because the query above finds the
            // mother items through them.
            dwfEntityFacade.removeByCriteria(new FinderWrapper("LigacaoSeparacaoAgrupada", " this.NUSEPFILHA = ? ", new Object[]{nuSeparacaoFilha}));
        } finally {
            // Released in finally so the statement and result set are closed even when an update
            // fails.
            NativeSql.releaseResources(queBuscaItensTarefaMae);
            JdbcUtils.closeResultSet(rs);
        }
    }

    /**
     * Each child item linked to the given mother item gets the mother's origin address. The value
     * passed as nuSequenciaFilha is matched against the mother item's SEQUENCIA.
     */
    public static void atualizarSeparacaoFilha(BigDecimal nuTarefaMae, BigDecimal nuSequenciaFilha, BigDecimal codEnderecoOrigemMae, JdbcWrapper jdbc)
            throws Exception {
        NativeSql queBuscaItensTareFilha = null;
        ResultSet rs = null;
        try {
            queBuscaItensTareFilha = new NativeSql(jdbc);
            // Statement reuse is enabled because this method may be called repeatedly with the
            // same SQL.
            queBuscaItensTareFilha.setReuseStatements(true);

            queBuscaItensTareFilha.appendSql(" SELECT ITTM.CODENDORIGEM AS CODENDORIGEM_MAE, ITT.* ");
            queBuscaItensTareFilha.appendSql(" FROM TGWITT ITTM  ");
            queBuscaItensTareFilha.appendSql(" \tINNER JOIN TGWSEP SEPM ON (ITTM.NUTAREFA = SEPM.NUTAREFA) ");
            queBuscaItensTareFilha.appendSql(" \tINNER JOIN TGWSVAR SVAR ON (SVAR.NUSEPMAE = SEPM.NUSEPARACAO AND ITTM.SEQUENCIA = SVAR.SEQITTMAE) ");

            queBuscaItensTareFilha.appendSql(" \tINNER JOIN TGWSEP SEP ON (SEP.NUSEPARACAO = SVAR.NUSEPFILHA) ");
            queBuscaItensTareFilha
                    .appendSql(" \tINNER JOIN TGWITT ITT ON (ITT.NUTAREFA = SEP.NUTAREFA AND ITT.SEQUENCIA = SVAR.SEQITTFILHA) ");

            queBuscaItensTareFilha.appendSql(" \tWHERE ITTM.SEQUENCIA = :SEQUENCIA ");
            queBuscaItensTareFilha.appendSql(" \t\tAND ITTM.NUTAREFA = :NUTAREFA ");
            // Only a mother item that already has this origin address selects its children.
            queBuscaItensTareFilha.appendSql(" \t\tAND ITTM.CODENDORIGEM = :CODENDORIGEM ");

            queBuscaItensTareFilha.setNamedParameter("NUTAREFA", nuTarefaMae);
            queBuscaItensTareFilha.setNamedParameter("SEQUENCIA", nuSequenciaFilha);
            queBuscaItensTareFilha.setNamedParameter("CODENDORIGEM", codEnderecoOrigemMae);

            rs = queBuscaItensTareFilha.executeQuery();

            while (rs.next()) {
                BigDecimal nuTarefaFilha = rs.getBigDecimal("NUTAREFA");
                BigDecimal nuSeqeucniaTarefaFilha = rs.getBigDecimal("SEQUENCIA");

                PersistentLocalEntity ittFIlhaEntity = dwfEntityFacade.findEntityByPrimaryKey("ItemTarefa", new Object[]{nuTarefaFilha, nuSeqeucniaTarefaFilha});
                DynamicVO ittfaFilhaVO = (DynamicVO) ittFIlhaEntity.getValueObject();

                ittfaFilhaVO.setProperty("CODENDORIGEM", codEnderecoOrigemMae);

                ittFIlhaEntity.setValueObject((EntityVO) ittfaFilhaVO);
            }
        } finally {
            NativeSql.releaseResources(queBuscaItensTareFilha);
            JdbcUtils.closeResultSet(rs);
        }
    }

    // --------------------------------------------------------------
    // Separação
    // --------------------------------------------------------------

    private boolean existemMaisFilhos(BigDecimal nuSeparacaoMae, JdbcWrapper jdbc) throws Exception {
        NativeSql queBuscaQuantidadeFilhos = null;
        ResultSet rs = null;
        boolean existemFilhos = false;
        try {
            queBuscaQuantidadeFilhos = new NativeSql(jdbc);
            // Each GROUP BY NUSEPFILHA group counts one distinct daughter, so the outer SUM gives
            // the number of distinct daughter separations of this mother in a single row. With no
            // daughters the sum is null, getInt reads it as 0 and the result is false.
            queBuscaQuantidadeFilhos.appendSql(" SELECT SUM(COUNT(DISTINCT(NUSEPFILHA))) QTDSEPFILHAS ");
            queBuscaQuantidadeFilhos.appendSql("  FROM TGWSVAR ");
            queBuscaQuantidadeFilhos.appendSql("  WHERE NUSEPMAE = :NUSEPARACAO ");
            queBuscaQuantidadeFilhos.appendSql(" GROUP BY NUSEPFILHA ");
            queBuscaQuantidadeFilhos.setNamedParameter("NUSEPARACAO", nuSeparacaoMae);
            rs = queBuscaQuantidadeFilhos.executeQuery();
            if (rs.next()) {
                // Mais de uma separação filha.
                existemFilhos = rs.getInt("QTDSEPFILHAS") > 1;
            }
        } finally {
            NativeSql.releaseResources(queBuscaQuantidadeFilhos);
            JdbcUtils.closeResultSet(rs);
        }
        return existemFilhos;
    }

    @Override
    public void cancelarSeparacaoAgrupada(DynamicVO separacaoVO) throws Exception {
        // Both parameters are the NUSEPMAE of the given separation, so this finds the mother
        // itself and all of its daughters, including the given one.
        Collection<DynamicVO> separacoesAgrupadaVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Separacao", " this.NUSEPARACAO = ? OR this.NUSEPMAE = ? ",
                new Object[]{separacaoVO.asBigDecimal("NUSEPMAE"), separacaoVO.asBigDecimal("NUSEPMAE")}));
        for (DynamicVO sepAgrupadaVO : separacoesAgrupadaVO) {
            dwfEntityFacade.removeByCriteria(new FinderWrapper("QuantidadeCheckoutSeparacao", " this.NUSEPARACAO = ? ", new Object[]{separacaoVO.asBigDecimal("NUSEPARACAO")}));
            // A null or zero NUSEPMAE marks the mother. Anything else is treated as a daughter and
            // goes through the not-started cancellation.
            if (sepAgrupadaVO.asBigDecimalOrZero("NUSEPMAE").longValue() == 0) {
                //mãe
                cancelarSeparacaoMae(sepAgrupadaVO.asBigDecimal("NUSEPARACAO"), sepAgrupadaVO.asBigDecimal("NUTAREFA"));
            } else {
                // filha não iniciada
                cancelarSeparacaoNaoIniciadaWms(sepAgrupadaVO.asBigDecimal("NUSEPARACAO"), null, BigDecimal.ZERO);
            }
        }
    }

    @Override
    public void cancelarSeparacaoMae(BigDecimal nuSeparacao, BigDecimal nuTarefa) throws Exception {
        // Dependencies go first, then the task items and the separation, and the task last. Items
        // and separation both carry this NUTAREFA.
        processaCancelamentoDependenciasSepMae(nuTarefa);
        dwfEntityFacade.removeByCriteria(new FinderWrapper("ItemTarefa", " this.NUTAREFA = ? ",
                new Object[]{nuTarefa}));
        dwfEntityFacade.removeByCriteria(new FinderWrapper("Separacao", " this.NUSEPARACAO = ? ",
                new Object[]{nuSeparacao}));
        dwfEntityFacade.removeByCriteria(new FinderWrapper("Tarefa", " this.NUTAREFA = ? ",
                new Object[]{nuTarefa}));
    }

    @Override
    public boolean docaReservadaOrdemCarga(BigDecimal codDoca, BigDecimal codEmpOC, BigDecimal ordemCarga) throws Exception {
        // BigDecimal.equals also compares scale, so only a zero with scale 0 returns here. A value
        // such as 0.00 goes on to the query.
        if (ordemCarga.equals(BigDecimal.ZERO)) {
            return false;
        }

        // With the area-based separation parameter off, the dock is never treated as reserved and
        // nothing is cleared.
        if (paramSeparacaoPorAreaConferencia) {
            StringBuffer where = new StringBuffer();
            where.append(" this.CODDOCA = ? ");
            where.append(" AND this.CODEMPOC = ? ");
            where.append(" AND this.ORDEMCARGA = ? ");
            where.append(" AND (SELECT COUNT(0) ");
            where.append("        FROM TGWSXN SXN ");
            where.append("       WHERE SXN.NUSEPARACAO = this.NUSEPARACAO ");
            where.append("         AND STATUSNOTA <> 'C') > 0 ");
            Collection<?> separacoes = dwfEntityFacade.findByDynamicFinder(
                    new FinderWrapper("Separacao", where.toString(),
                            new Object[]{codDoca, codEmpOC, ordemCarga}));
            boolean temSeparacoesDoca = !separacoes.isEmpty();
            //Se não encontro separações realizadas e a ordem nunca foi enviada, limpo a doca
            if (!temSeparacoesDoca && !ordemCargaEnviadaWMS(codEmpOC, ordemCarga)) {
                this.limpaDocaOrdemCarga(codEmpOC, ordemCarga);
            }
            return temSeparacoesDoca;
        }
        return false; // Se o parâmetro estiver desligado, não validar
    }

    @Override
    public boolean docaReUtilizada(BigDecimal codDoca, BigDecimal nuRecebimento, BigDecimal nuSeparacao) throws Exception {
        // The receipt or separation passed in is excluded by its own key, so the record being
        // edited never counts as reusing its own dock.
        Collection<?> recebimentos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Recebimento",
                "this.CODDOCA = ? AND this.NURECEBIMENTO <> ? AND this.SITUACAO <> 6", new Object[]{codDoca, nuRecebimento}));
        boolean reutilizada = !recebimentos.isEmpty();
        if (!reutilizada) {
            // Separations are queried only when no other receipt holds the dock. Situations 6 and
            // 8 and cancelled separations are ignored.
            Collection<?> separacoes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Separacao",
                    "this.CODDOCA = ? AND this.NUSEPARACAO <> ? AND this.SITUACAO NOT IN(6, 8) AND this.CANCELADA <> 'S'", new Object[]{codDoca, nuSeparacao}));
            reutilizada = !separacoes.isEmpty();
        }
        return reutilizada;
    }

    // --------------------------------------------------------------
    // Estoque
    // --------------------------------------------------------------

    private boolean estoqueDivergeMovimentacao(IChaveEstoqueMGE chaveMGE) throws Exception {
        // Divergences are loaded once per company for the life of this helper.
        if (!cacheDivergenciaEstMovPorEmpresa.containsKey(chaveMGE.getCodEmp())) {
            // The empty set goes into the cache before the query runs. If the query fails, the
            // company stays cached as empty and later lookups return false.
            cacheDivergenciaEstMovPorEmpresa.put(chaveMGE.getCodEmp(), new HashSet<>());
            BigDecimal codLocal = this.getCodLocalAjusteEstoque(chaveMGE.getCodEmp());
            NativeSql queEstDivMov = new NativeSql(CacheCenter.getJdbc());
            queEstDivMov.loadSql(WmsHelper.class, "queEstDivMov.sql");
            queEstDivMov.setNamedParameter("CODEMP", chaveMGE.getCodEmp());
            // Only a positive adjustment location keeps the $CODLOCALWHERE$ filter. Zero or null
            // drops that block, and CODLOCAL is still bound afterwards.
            if (BigDecimalUtil.getValueOrZero(codLocal).compareTo(BigDecimal.ZERO) > 0) {
                queEstDivMov.removeSQLComment("$CODLOCALWHERE$");
            } else {
                queEstDivMov.removeSQLBlock("$CODLOCALWHERE$");
            }
            queEstDivMov.setNamedParameter("CODLOCAL", codLocal);
            ResultSet rset = queEstDivMov.executeQuery();
            while (rset.next()) {
                // Entries use the same "codProd:controle" key as the lookup below. For example,
                // product 1500 gives a key starting with "1500:".
                String prodDivergencia = getIdProduto(rset.getBigDecimal("CODPROD"), rset.getString("CONTROLE"));
                cacheDivergenciaEstMovPorEmpresa.get(chaveMGE.getCodEmp()).add(prodDivergencia);
            }
            rset.close();
        }

        return cacheDivergenciaEstMovPorEmpresa.get(chaveMGE.getCodEmp()).contains(getIdProduto(chaveMGE.getCodProd(), chaveMGE.getControle()));
    }

    // --------------------------------------------------------------
    // Auxiliares
    // --------------------------------------------------------------
    private BigDecimal getCodLocalAjusteEstoque(BigDecimal codEmp) throws Exception {
        return getCodLocalAjusteEstoque(codEmp, this.dwfEntityFacade);
    }

    public static BigDecimal getCodLocalAjusteEstoque(BigDecimal codEmp, EntityFacade dwfEntityFacade) throws Exception {
        DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
        // The company's own WMSLOCALAJEST takes precedence. A null or zero value falls back to the
        // global parameter "wms.local.ajuste.estoque".
        BigDecimal codLocal = empresaVO.asBigDecimalOrZero("WMSLOCALAJEST");
        if (codLocal.intValue() == 0) {
            codLocal = (BigDecimal) MGECoreParameter.getParameter("wms.local.ajuste.estoque");
        }
        return codLocal;
    }

    private String getIdProduto(BigDecimal codProd, String controle) {
        return BigDecimalUtil.getValueOrZero(codProd).toString() + ":" + ComercialUtils.trimControleEstoque(controle);
    }

    /**
     * DTINICIO defaults to today when absent, and both dates lose their time part. A null DTFIM
     * stays null.
     */
    public static void ajustaDatasIniciFim(DynamicVO vo) {
        if (vo.asTimestamp("DTINICIO") == null) {
            vo.setProperty("DTINICIO", new Timestamp(TimeUtils.getToday()));
        } else {
            vo.setProperty("DTINICIO", TimeUtils.clearTime(vo.asTimestamp("DTINICIO")));
        }

        if (vo.asTimestamp("DTFIM") != null) {
            vo.setProperty("DTFIM", TimeUtils.clearTime(vo.asTimestamp("DTFIM")));
        }
    }

    public static boolean existeEstoqueEndereco(BigDecimal codEnd) throws Exception {
        NativeSql queEstoqueEndereco = new NativeSql(CacheCenter.getJdbc());
        // Pending entries and current stock are both in standard volume, so their sum is the
        // address's total load. An address with no rows gives null, read as 0.
        queEstoqueEndereco.appendSql(" SELECT SUM(ENTRPENDVOLPAD + ESTOQUEVOLPAD) AS ESTATUAL ");
        queEstoqueEndereco.appendSql(" FROM TGWEST ");
        queEstoqueEndereco.appendSql(" WHERE CODEND = :CODEND ");
        queEstoqueEndereco.setNamedParameter("CODEND", codEnd);

        ResultSet rset = queEstoqueEndereco.executeQuery();
        boolean existeEstoque = false;
        if (rset.next()) {
            // Only a positive total counts as stock; zero or negative means the address is free.
            if (rset.getDouble("ESTATUAL") > 0) {
                existeEstoque = true;
            }
        }
        rset.close();
        return existeEstoque;
    }

    private boolean existeItemTarefa(BigDecimal nuTarefa) throws Exception {
        return !dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemTarefa", "this.NUTAREFA = ?", new Object[]{nuTarefa})).isEmpty();
    }

    private boolean existeTarefaCheckoutIndefinidoEmAndamento(BigDecimal nuTarefa, BigDecimal codEmpOC) throws Exception {
        // Only items heading to the company's indefinite checkout address, and in situation 'E',
        // count.
        return !dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemTarefa", "this.NUTAREFA = ? AND this.CODENDDESTINO = ? AND this.SITUACAO = 'E'", new Object[]{nuTarefa, getEnderecoCheckoutIndefinido(codEmpOC, this.dwfEntityFacade)})).isEmpty();
    }

    @Override
    public boolean existeTarefaEmAndamento(BigDecimal nuTarefa) throws Exception {
        return !dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemTarefa", "this.NUTAREFA = ? AND this.SITUACAO = 'E'", new Object[]{nuTarefa})).isEmpty();
    }

    @Override
    public boolean existeTarefaIniciada(BigDecimal nuTarefa) throws Exception {
        // Started means any item in a situation other than 'A' or 'C'.
        return !dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemTarefa", "this.NUTAREFA = ? AND this.SITUACAO <> 'A' AND this.SITUACAO <> 'C' ", new Object[]{nuTarefa})).isEmpty();
    }

    @Override
    public void finalizaTarefa(BigDecimal nuTarefa) throws Exception {
        PersistentLocalEntity tarEntity = dwfEntityFacade.findEntityByPrimaryKey("Tarefa", new Object[]{nuTarefa});
        DynamicVO tarVO = (DynamicVO) tarEntity.getValueObject();

        // An already finished task is left as is, so its DTALTER and CODUSU are not overwritten.
        if (!"F".equals(tarVO.asString("SITUACAO"))) {
            tarVO.setProperty("SITUACAO", "F");
            tarVO.setProperty("DTALTER", TimeUtils.getNow());
            tarVO.setProperty("CODUSU", codUsu);
            tarEntity.setValueObject((EntityVO) tarVO);
        }
    }

    // Gera uma tarefa de transferência do estoque endereçado para o endereço destino.
    public static BigDecimal gerarTransferenciaEnderecosEspeciais(EstoqueEnderecoPK estOrigWmsPK, BigDecimal qtdAvariada,
                                                                  BigDecimal codEndDest, BigDecimal codUsu, boolean tarefaAtomica) throws Exception {
        // Convenience overload: no receipt, no existing task and no validity date.
        return WmsHelper.gerarTransferenciaEnderecosEspeciais(estOrigWmsPK, qtdAvariada, codEndDest, codUsu,
                tarefaAtomica, null, null);
    }

    public static BigDecimal gerarTransferenciaEnderecosEspeciais(EstoqueEnderecoPK estOrigWmsPK, BigDecimal qtdAvariada,
                                                                  BigDecimal codEndDest, BigDecimal codUsu, boolean tarefaAtomica, BigDecimal nuRecebimento,
                                                                  BigDecimal nuTarefa) throws Exception {
        return WmsHelper.gerarTransferenciaEnderecosEspeciais(estOrigWmsPK, qtdAvariada, codEndDest, codUsu,
                tarefaAtomica, nuRecebimento, nuTarefa, null);
    }

    public static BigDecimal gerarTransferenciaEnderecosEspeciais(EstoqueEnderecoPK estOrigWmsPK, BigDecimal qtdAvariada,
                                                                  BigDecimal codEndDest, BigDecimal codUsu, boolean tarefaAtomica, BigDecimal nuRecebimento,
                                                                  BigDecimal nuTarefa, Timestamp dtVal) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        ProdutoVO prodVO = (ProdutoVO) ((DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{estOrigWmsPK.getCodProd()})).wrapInterface(ProdutoVO.class);
        Timestamp now = TimeUtils.getNow();
        // cria a tarefa
        TarefaEstoqueHelper tarefaEstoqueHelper = new TarefaEstoqueHelper(dwfEntityFacade);
        TarefaVO tarefaVo;
        // When a task number is given, the item is added to that task. Otherwise a new transfer
        // task is created, and its number is the one returned.
        if (nuTarefa == null) {
            tarefaVo = tarefaEstoqueHelper.gerarTarefaTransferencia(estOrigWmsPK, codUsu, tarefaAtomica, now);
            nuTarefa = tarefaVo.getNUTAREFA();
        }
        // The quantity arrives in the origin volume (estOrigWmsPK.getCodVol()) and is converted to
        // the product's standard volume for the item and the stock update.
        BigDecimal qtdeAvariadaVolPad = converteQuantidadePorUnidadeVolume(prodVO, qtdAvariada,
                estOrigWmsPK.getCodVol(), prodVO.getCODVOL());
        // insere item da tarefa
        ItemTarefaVO ittVO = tarefaEstoqueHelper.gerarItemTarefa(estOrigWmsPK, qtdAvariada, codEndDest, codUsu,
                tarefaAtomica, nuTarefa, prodVO, now, qtdeAvariadaVolPad);

        // The receipt-linked overload is used only when a receipt number is supplied.
        if (nuRecebimento != null) {
            insereTransferenciaWmsEmAberto(nuTarefa, codUsu, tarefaAtomica, dwfEntityFacade, nuRecebimento);
        } else {
            insereTransferenciaWmsEmAberto(nuTarefa, codUsu, tarefaAtomica, dwfEntityFacade);
        }
        // The validity date is registered against the item before the stock update that follows.
        atualizarEstoqueComDataValidade(tarefaAtomica, dtVal, dwfEntityFacade, ittVO);
        // atualiza estoque
        atualizarEstoqueTransferenciaEspecial(estOrigWmsPK, qtdAvariada, qtdAvariada, estOrigWmsPK.getCodVol(), codEndDest,
                tarefaAtomica, dtVal, dwfEntityFacade, ittVO, qtdeAvariadaVolPad);
        return nuTarefa;
    }

    /**
     * Same flow as the overload above, except that UMA is passed on to the task item.
     */
    public static BigDecimal gerarTransferenciaEnderecosEspeciais(EstoqueEnderecoPK estOrigWmsPK, BigDecimal qtdAvariada,
                                                                  BigDecimal codEndDest, BigDecimal codUsu, boolean tarefaAtomica, BigDecimal nuRecebimento,
                                                                  BigDecimal nuTarefa, Timestamp dtVal, String UMA) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        ProdutoVO prodVO = (ProdutoVO) ((DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{estOrigWmsPK.getCodProd()})).wrapInterface(ProdutoVO.class);
        Timestamp now = TimeUtils.getNow();
        // cria a tarefa
        TarefaEstoqueHelper tarefaEstoqueHelper = new TarefaEstoqueHelper(dwfEntityFacade);
        TarefaVO tarefaVo;
        if (nuTarefa == null) {
            tarefaVo = tarefaEstoqueHelper.gerarTarefaTransferencia(estOrigWmsPK, codUsu, tarefaAtomica, now);
            nuTarefa = tarefaVo.getNUTAREFA();
        }
        BigDecimal qtdeAvariadaVolPad = converteQuantidadePorUnidadeVolume(prodVO, qtdAvariada,
                estOrigWmsPK.getCodVol(), prodVO.getCODVOL());
        // insere item da tarefa
        ItemTarefaVO ittVO = tarefaEstoqueHelper.gerarItemTarefa(estOrigWmsPK, qtdAvariada, codEndDest, codUsu,
                tarefaAtomica, nuTarefa, prodVO, now, qtdeAvariadaVolPad, UMA);

        if (nuRecebimento != null) {
            insereTransferenciaWmsEmAberto(nuTarefa, codUsu, tarefaAtomica, dwfEntityFacade, nuRecebimento);
        } else {
            insereTransferenciaWmsEmAberto(nuTarefa, codUsu, tarefaAtomica, dwfEntityFacade);
        }
        atualizarEstoqueComDataValidade(tarefaAtomica, dtVal, dwfEntityFacade, ittVO);
        // atualiza estoque
        atualizarEstoqueTransferenciaEspecial(estOrigWmsPK, qtdAvariada, qtdAvariada, estOrigWmsPK.getCodVol(), codEndDest,
                tarefaAtomica, dtVal, dwfEntityFacade, ittVO, qtdeAvariadaVolPad);
        return nuTarefa;
    }

    public static void atualizarEstoqueComDataValidade(boolean tarefaAtomica, Timestamp dtVal, EntityFacade dwfEntityFacade,
                                                       ItemTarefaVO ittVO) throws Exception {
        // Without a validity date nothing is recorded.
        if (dtVal != null) {
            EstoqueDataValidadeHelper dtHelp = new EstoqueDataValidadeHelper(dwfEntityFacade, dwfEntityFacade.getJdbcWrapper());
            dtHelp.registraDataValidadeLigacaoTarefa(ittVO, dtVal);
            // Only atomic tasks touch the address validity stock; otherwise the date stays linked
            // to the task item alone.
            if (tarefaAtomica) {
                // The origin address counts as checkout only when its EXCLCONF is 'S'.
                boolean isOrigemCheckout = "S".equals(NativeSql.getString("EXCLCONF", "TGWEND", "CODEND = ?", new Object[]{ittVO.getCODENDORIGEM()}));
                //Se for origem de checkout, inclui a data de validade no endereço destino em vez de atualizá-la.
                if (isOrigemCheckout) {
                    EstoqueDataValidadeHelper.DadosEstoqueDataValidade dadosEstoque =
                            new EstoqueDataValidadeHelper.DadosEstoqueDataValidade(ittVO.getCODEMP(), ittVO.getCODLOCAL(), ittVO.getCONTROLE(), ittVO.getCODENDDESTINO(), ittVO.getCODPROD(),
                                    ittVO.getCODVOLDEST(), BigDecimal.ZERO, dtVal);
                    dadosEstoque.setQuantidadeVolPad(ittVO.getQTDDEST());
                    dtHelp.incluirInfoEstoqueDataValidade(dadosEstoque);
                } else {
                    dtHelp.atualizarInfoEstoqueDataValidade(ittVO, dtVal);
                }
            }
        }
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

	/**
	 * Any FreteNotaFinanceiro row for the note counts as linked freight.
	 */
	private static boolean possuiFreteMultiplasNotas(EntityFacade dwfEntityFacade, BigDecimal nuNota) throws Exception{
		Collection<?> col = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("FreteNotaFinanceiro", "this.NUNOTA = ? ", new Object[]{nuNota}));
		return col.size() > 0;
	}

	/**
	 * Returns true when the notes span more than one company. Notes whose company has UTILIZAWMS
	 * 'N' are left out of the count.
	 */
	private static boolean temMultiplasEmpresas(Collection<BigDecimal> nuNotas, EntityFacade dwfEntityFacade) throws Exception{
		boolean temMultiplasEmpresas = false;
		NativeSql nativeSql = new NativeSql(dwfEntityFacade.getJdbcWrapper());
		nativeSql.appendSql(" SELECT COUNT (DISTINCT EMP.CODEMP) AS CONTADOR ");
		nativeSql.appendSql("   FROM TGFCAB CAB, TGFEMP EMP ");
		nativeSql.appendSql("  WHERE CAB.NUNOTA IN (" + StringUtils.joinArray(nuNotas.toArray(), ",") + ") ");
		nativeSql.appendSql("    AND CAB.CODEMP = EMP.CODEMP ");
		nativeSql.appendSql("    AND EMP.UTILIZAWMS <> 'N' "); 
		ResultSet rs = nativeSql.executeQuery();
		while ( rs.next() ) {
			temMultiplasEmpresas = rs.getInt("CONTADOR") > 1;
		}
		JdbcUtils.closeResultSet(rs);
		return temMultiplasEmpresas;
	}

	/**
	 * Verifica se as notas informadas possuem parceiros diferentes (TOPs que atualizam estoque WMS de terceiros).
	 */
	private static boolean temMultiplosParceiros(Collection<BigDecimal> nuNotas, EntityFacade dwfEntityFacade) throws Exception{
		boolean temMultiplosParceiros = false;
		NativeSql nativeSql = new NativeSql(dwfEntityFacade.getJdbcWrapper());
		nativeSql.appendSql(" SELECT COUNT (DISTINCT PAR.CODPARC) AS CONTADOR ");
		nativeSql.appendSql("   FROM TGFCAB CAB, TGFPAR PAR, TGFTOP FTOP ");
		nativeSql.appendSql("  WHERE CAB.NUNOTA IN (" + StringUtils.joinArray(nuNotas.toArray(), ",") + ") ");
		nativeSql.appendSql("    AND CAB.CODPARC = PAR.CODPARC ");
		nativeSql.appendSql("    AND FTOP.CODTIPOPER = CAB.CODTIPOPER ");
		nativeSql.appendSql("    AND FTOP.DHALTER = CAB.DHTIPOPER ");
		nativeSql.appendSql("    AND FTOP.ATUALESTWMSTERC = 'S' ");

		ResultSet rs = nativeSql.executeQuery();
		while ( rs.next() ) {
			temMultiplosParceiros = rs.getInt("CONTADOR") > 1;
		}
		JdbcUtils.closeResultSet(rs);
		return temMultiplosParceiros;
	}

	/**
	 * Returns true if the cached query yields any row. Without a CacheCenter connection it returns
	 * false without querying.
	 */
	private boolean necessitaReabastecimento(EstoqueEnderecoVO estoqueVO, boolean reabastecerEstMinZero) throws Exception {
		boolean result = false;
		if (CacheCenter.getJdbc() != null ) {
			NativeSql queValidaReabastecimento = CacheCenter.getInstance().getSQLFromCache("queValidaReabastecimento.sql");
			// The statement is built once, cached under its file name and reused. Every named
			// parameter is set again on each call, so values from an earlier call are always
			// overwritten.
			if (queValidaReabastecimento == null ) {
				queValidaReabastecimento = new NativeSql(CacheCenter.getJdbc());
				queValidaReabastecimento.loadSql(WmsHelper.class, "queValidaReabastecimento.sql");
				queValidaReabastecimento.setReuseStatements(true);
				CacheCenter.getInstance().putSQLOnCache("queValidaReabastecimento.sql",queValidaReabastecimento);
			}
			queValidaReabastecimento.setNamedParameter("CODEMP", estoqueVO.getCODEMP());
			queValidaReabastecimento.setNamedParameter("CONTROLE", ComercialUtils.trimControleEstoque(estoqueVO.getCONTROLE()));
			queValidaReabastecimento.setNamedParameter("CODEND", estoqueVO.getCODEND());
			queValidaReabastecimento.setNamedParameter("CODPROD", estoqueVO.getCODPROD());
			queValidaReabastecimento.setNamedParameter("CODVOL", estoqueVO.getCODVOL());
			queValidaReabastecimento.setNamedParameter("CODPARC", estoqueVO.getCODPARC());
			queValidaReabastecimento.setNamedParameter("CODLOCAL", estoqueVO.getCODLOCAL());
			queValidaReabastecimento.setNamedParameter("REABASTECER_EST_MIN_ZERO", reabastecerEstMinZero ? "S" : "N");
			ResultSet rset = queValidaReabastecimento.executeQuery();
			result = rset.next();
			rset.close();
		}
		return result;
	}

	@Override
	public boolean ordemCargaEnviadaWMS(BigDecimal codEmp, BigDecimal ordemCarga) throws Exception{
		if ( !paramSeparacaoPorAreaConferencia ) {
			return false;
		}
		// A null order is treated as zero and returns false without a query.
		if ( BigDecimalUtil.getValueOrZero(ordemCarga).intValue() == 0 ) {
			return false;
		}
		Collection<?> ordensCarga = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("OrdemCarga", "this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.ENVIOWMS = 'S'", new Object[]{codEmp, ordemCarga}));
		return !ordensCarga.isEmpty();
	}

	@Override
	public void setaDocaLiberada(BigDecimal codDoca) throws Exception{
		PersistentLocalEntity docaEntity = dwfEntityFacade.findEntityByPrimaryKey("Doca", codDoca);
		DynamicVO docaVO = (DynamicVO)docaEntity.getValueObject();
		// "L" is not one of the situations that processaEnvioRecebimentoWms rejects, so the doca
		// can take a new receipt again.
		docaVO.setProperty("SITUACAO", "L");
		docaEntity.setValueObject((EntityVO)docaVO);
	}

	public static Element processaEnvioRecebimentoWms(JdbcWrapper jdbc, EntityFacade dwfEntityFacade, List<BigDecimal> listNuNota, Date dataRecebimento, BigDecimal docaRecebimento, BigDecimal veiculoRecebimento, BigDecimal transportadoraRecebimento) throws Exception{
		try {
			// The lock key holds the doca code, so a concurrent receipt for the same doca fails
			// here before any validation or write happens.
			TXLock.getSingleton().lockResource("recebimento.doca:" + docaRecebimento, false);
		} catch (TXLock.LockNotAcquiredException e) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E05103",
					new IllegalStateException("J\u00e1 existe recebimento em andamento para a doca " + docaRecebimento + ". Selecione outra."));
		}

		//Quando possuir mais de uma nota
		if ( listNuNota.size() > 1 ) {
			if (temMultiplasEmpresas(listNuNota, dwfEntityFacade)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05104",
						new Exception("N\u00e3o permitido envio de Notas de empresas diferentes no mesmo Recebimento no WMS."));
			}
			if (temMultiplosParceiros(listNuNota, dwfEntityFacade)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06731",
						new Exception("N\u00e3o permitido envio de Notas de parceiros diferentes no mesmo Recebimento no WMS."));
			}
		}
		PersistentLocalEntity entityDoca = dwfEntityFacade.findEntityByPrimaryKey("Doca", new Object[]{docaRecebimento});
		DynamicVO docaVO = (DynamicVO)entityDoca.getValueObject();
		if ( "O-R".indexOf(docaVO.asString("SITUACAO")) > -1 ) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05105",
					new Exception("A Doca " + docaRecebimento + " n\u00e3o est\u00e1 dispon\u00edvel."));
		}
		// transportadoraRecebimento must not be null. veiculoRecebimento is read only when the
		// carrier code is positive.
		if ( transportadoraRecebimento.intValue() > 0 ) {
			NativeSql queLocalizaAgendamento = new NativeSql(jdbc);
			queLocalizaAgendamento.loadSql(WmsHelper.class, "WmsHelper_queLocalizaAgendamentoDescarga.sql");
			queLocalizaAgendamento.setNamedParameter("CODTRANSP", transportadoraRecebimento);
			ResultSet rsQueLocalizaAgendamento = queLocalizaAgendamento.executeQuery();
			// The receipt fails only when a schedule row exists with QTDPENDENTE 0. If no schedule
			// row is found, processing continues.
			if ( rsQueLocalizaAgendamento.next() && rsQueLocalizaAgendamento.getInt("QTDPENDENTE") == 0 ) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05106",
						new Exception("Agenda de descarga pendente para o Ve\u00edculo/Transportador informados n\u00e3o foi localizada."));
			}
		}
		AuthenticationInfo authInfo = (AuthenticationInfo)ServiceContext.getCurrent().getAutentication();
		BigDecimal codUsuLogado = authInfo.getUserID();
		DynamicVO recebimentoVO;
		boolean temItensNotaRecebimento;
		BigDecimal nuRecebimento = BigDecimal.ZERO;
		NativeSql queBuscaProdSemCodBarras = new NativeSql(jdbc);
		queBuscaProdSemCodBarras.setReuseStatements(true);
		queBuscaProdSemCodBarras.loadSql(WmsHelper.class, "WmsHelper_queBuscaProdSemCodBarras.sql");
		NativeSql queItensNotaRecebimento = new NativeSql(jdbc);
		queItensNotaRecebimento.setReuseStatements(true);
		queItensNotaRecebimento.loadSql(WmsHelper.class, "WmsHelper_queItensNotaRecebimento.sql");
		Element notas = new Element("notas");
		try {
			// The property covers the whole loop. It is reset in finally so an exception cannot
			// leave it set. It is reset to FALSE, not to whatever value it had before.
			JapeSession.putProperty("ignorar.compensacao.financeira", Boolean.TRUE);
			for (BigDecimal nuNota : listNuNota) {
				PersistentLocalEntity entityCabNota = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]{nuNota});
				DynamicVO cabVO = (DynamicVO)entityCabNota.getValueObject();
				String tipMov = cabVO.asString("TIPMOV");
				BigDecimal numNota = cabVO.asBigDecimal("NUMNOTA");
				// Conditions that throw abort the whole batch. Conditions that call
				// buildBlacklistRecebimentoWms and continue skip only this note and count it as an
				// error. Keep that split when adding new checks.
				if ( !"N\u00e3o Enviado".equals(cabVO.asString("STATUSWMS")) && cabVO.asInt("SITUACAOWMS") >= 0 ) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05107",
							new Exception("O pedido: " + nuNota + ", j\u00e1 foi enviado para o WMS."));
				}
				if ( "O".equals(tipMov) ) {
					if ( !cabVO.asBoolean("PENDENTE") ) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05108",
								new Exception("O pedido (" + nuNota + ") n\u00e3o est\u00e1 pendente."));
					}
				}
				DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
				if ( cabVO.asInt("NUMNOTA") == 0 && "S".equals(topVO.asString("BASENUMERACAO")) ) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05109",
							new Exception("O n\u00famero da nota deve ser diferente de zero. Nota n\u00famero \u00fanico: " + nuNota + "."));
				}
				if ( "B".equals(topVO.asString("TIPATUALWMS")) ) {
					notas.addContent(buildBlacklistRecebimentoWms(numNota.toString(), "A TOP " + topVO.asInt("CODTIPOPER") + " não está configurada para dar entrada de estoque no WMS."));
					continue;
				} else if ( "N".equals(topVO.asString("UTILIZAWMS")) ) {
					notas.addContent(buildBlacklistRecebimentoWms(numNota.toString(), "A TOP não está configurada para utilizar o WMS."));
					continue;
				}

				BigDecimal codEmpWMS = BigDecimal.ZERO;
				
			    // A transfer with a non-zero CODEMPNEGOC is checked against that company's WMS
			    // flag instead of CODEMP.
			    if ("T".equals(tipMov) && cabVO.asBigDecimalOrZero("CODEMPNEGOC").longValue() != 0l ) {

			    	
			    	codEmpWMS = cabVO.asBigDecimal("CODEMPNEGOC");
			    	
			    }else {
			    	codEmpWMS = cabVO.asBigDecimal("CODEMP");
			    }
				 
				DynamicVO empresaVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", new Object[]{codEmpWMS});

				if ( !empresaVO.asBoolean("UTILIZAWMS") ) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05110",
							new Exception("A Empresa " + empresaVO.asInt("CODEMP") + " n\u00e3o est\u00e1 configurada para utilizar o WMS."));
				}
				queItensNotaRecebimento.setNamedParameter("NUNOTA", nuNota);
				ResultSet rsQueItensNotaRecebimento = queItensNotaRecebimento.executeQuery();

				temItensNotaRecebimento = rsQueItensNotaRecebimento.next();
				if ( !temItensNotaRecebimento ) {
					StringBuffer mensagemItensNaoPendentes = new StringBuffer();
					mensagemItensNaoPendentes.append("Esta nota já foi enviada para o WMS(Recebimento) ou ");
					mensagemItensNaoPendentes.append("\n").append("não existem itens controlados pelo WMS pendentes de envio nesta nota.");
					mensagemItensNaoPendentes.append("\n").append("Verifique se os produtos são controlados pelo WMS, local utiliza WMS ou ");
					mensagemItensNaoPendentes.append("\n").append("existe quantidade pendente de envio.");
					notas.addContent(buildBlacklistRecebimentoWms(numNota.toString(), mensagemItensNaoPendentes.toString()));
					continue;
				}

				boolean ehNotaTransferenciaEntradaWMS = "E".equals(topVO.asString("TIPATUALWMS")) && "T".equals(tipMov);
				// "C-D".indexOf matches a TIPMOV of "C" or "D". Transfers ("T") with TIPATUALWMS
				// "E" also go through confirmation.
				if ( "C-D".indexOf(tipMov) > -1 || ehNotaTransferenciaEntradaWMS ) {

					if ( !"L".equals(cabVO.asString("STATUSNOTA")) ) {
						JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);

						BarramentoRegra bRegras = BarramentoRegra.build(CACHelper.class, "regrasConfirmacaoCAC.xml", AuthenticationInfo.getCurrent());

						// Confirmation runs before the pending-liberation check. A note skipped
						// here may therefore already have been confirmed.
						ConfirmacaoNotaHelper.confirmarNota(nuNota, bRegras, false, true);
						if ( bRegras.getLiberacoesSolicitadas() != null && !bRegras.getLiberacoesSolicitadas().isEmpty() ) {							
							notas.addContent(buildBlacklistRecebimentoWms(numNota.toString(), "Liberações pendentes"));
							continue;
						}
					} else {
						int tpEmisNfe = cabVO.asInt("TPEMISNFE");
						// An unconfirmed NFe is blocked unless STATUSNFE is "A", TPEMISNFE is 2 or
						// 9, or TPEMISNFE is 4 with a NUMREGDPEC filled in.
						if ( ComercialUtils.ehNFE(cabVO) && !"A".equals(cabVO.asString("STATUSNFE")) && tpEmisNfe != 2 && tpEmisNfe != 9 && (tpEmisNfe != 4 || cabVO.asString("NUMREGDPEC").isEmpty()) ) {
							notas.addContent(buildBlacklistRecebimentoWms(numNota.toString(), "Para enviar para o WMS a NFe deve estar aprovada ou em contingência."));
							continue;
						}
					}
				}

				// Freight that is charged (VLRFRETE > 0) with TIPFRETE false needs its own
				// financial record or a FreteNotaFinanceiro link before the note can go to WMS.
				if ( !cabVO.asBoolean("TIPFRETE") && cabVO.asDouble("VLRFRETE") > 0.0 ) {

					Collection<?> financeiroFrete = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUNOTA = ? AND this.RECDESP = -1 AND this.DESDOBDUPL = 'F'", new Object[]{nuNota}));
					if ( financeiroFrete.isEmpty() && !possuiFreteMultiplasNotas(dwfEntityFacade, nuNota)) {
						notas.addContent(buildBlacklistRecebimentoWms(numNota.toString(), "Financeiro do frete deve ser lançado primeiro"));
						continue;
					}
				}

				Collection<PersistentLocalEntity> itensEntityVO = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ? and EXISTS(SELECT 1 FROM TGFPRO P WHERE P.CODPROD = this.CODPROD AND P.UTILIZAWMS = 'S')", new Object[]{cabVO.asBigDecimal("NUNOTA")}));
				boolean existeProdutoSemCodBarras = false;
				for (PersistentLocalEntity itemNotaEntity : itensEntityVO) {
					DynamicVO itemVO = (DynamicVO)itemNotaEntity.getValueObject();
					queBuscaProdSemCodBarras.setNamedParameter("CODPROD", itemVO.asBigDecimal("CODPROD"));
					queBuscaProdSemCodBarras.setNamedParameter("CODVOL", itemVO.asString("CODVOL"));
					queBuscaProdSemCodBarras.setNamedParameter("CONTROLE", itemVO.asString("CONTROLE"));
					ResultSet rsQueBuscaProdSemCodBarras = null;
					try {
						rsQueBuscaProdSemCodBarras = queBuscaProdSemCodBarras.executeQuery();
						if ( rsQueBuscaProdSemCodBarras.next() && rsQueBuscaProdSemCodBarras.getInt("QTDSEMCODBARRA") > 0 ) {
							if ( !existeProdutoSemCodBarras ) {
								existeProdutoSemCodBarras = true;
								// Stops at the first WMS item whose query reports QTDSEMCODBARRA >
								// 0. One such item is enough to skip the note.
								break;
							}
						}
					} finally {
						JdbcUtils.closeResultSet(rsQueBuscaProdSemCodBarras);
					}
				}
				if ( existeProdutoSemCodBarras ) {
					notas.addContent(buildBlacklistRecebimentoWms(numNota.toString(), "Um ou mais produtos da nota não possuem código de barras cadastrado."));
					continue;
				}

				if ( nuRecebimento.intValue() == 0 ) {
					// The header takes NUNOTA, CODPARC and the partial-conference settings from
					// the first accepted note only.
					recebimentoVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("Recebimento");
					recebimentoVO.setProperty("NUNOTA", nuNota);
					recebimentoVO.setProperty("CODDOCA", docaRecebimento);
					recebimentoVO.setProperty("CODENDDOCA", docaVO.asBigDecimal("CODEND"));
					// With no date given, today is used with its time part cleared.
					recebimentoVO.setProperty("DTRECEBIMENTO", dataRecebimento == null ? TimeUtils.clearTime(new Timestamp(System.currentTimeMillis())) : dataRecebimento);
					recebimentoVO.setProperty("SITUACAO", BigDecimal.ZERO);
					recebimentoVO.setProperty("CODUSU", codUsuLogado);
					recebimentoVO.setProperty("DTALTER", TimeUtils.getNow());
					recebimentoVO.setProperty("CODPARC", atalizaEstoqueWMS(topVO) ? cabVO.asBigDecimal("CODPARC") : BigDecimal.ZERO);
					String permConfParcialWMS = topVO.asString("PERMCONFPARCIALWMS");
					// CONFFINAL is the inverse of PERMCONFPARCIALWMS. "S" gives "N", and any other
					// value, including null, gives "S".
					recebimentoVO.setProperty("CONFFINAL", "S".equals(permConfParcialWMS) ? "N" : "S");
					recebimentoVO.setProperty("USACONFPARCIAL", permConfParcialWMS);

					PersistentLocalEntity entityRecebimento = dwfEntityFacade.createEntity("Recebimento", (EntityVO)recebimentoVO);
					nuRecebimento = ((DynamicVO)entityRecebimento.getValueObject()).asBigDecimal("NURECEBIMENTO");
				}

				DynamicVO notasRecebimentoVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("NotasRecebimento");
				notasRecebimentoVO.setProperty("NURECEBIMENTO", nuRecebimento);
				notasRecebimentoVO.setProperty("NUNOTA", nuNota);
				dwfEntityFacade.createEntity("NotasRecebimento", (EntityVO)notasRecebimentoVO);

				// The query's first next() has already moved onto the first item row, so this must
				// stay a do-while; a plain while loop would skip the first item of every note.
				do {
					gerarItemNotaRecebimento(dwfEntityFacade, nuRecebimento, nuNota, rsQueItensNotaRecebimento);

				} while ( rsQueItensNotaRecebimento.next() );

				// The carrier and vehicle are written to the note only when their codes are
				// positive. The vehicle is written only together with the carrier.
				if ( transportadoraRecebimento.intValue() > 0 ) {
					cabVO.setProperty("CODPARCTRANSP", transportadoraRecebimento);
					if ( veiculoRecebimento.intValue() > 0 ){
						cabVO.setProperty("CODVEICULO", veiculoRecebimento);
					}
					entityCabNota.setValueObject((EntityVO)cabVO);
				}
			}
		} finally {
			JapeSession.putProperty("ignorar.compensacao.financeira", Boolean.FALSE);
		}
		// Each skipped note adds exactly one element to "notas", so the content size is the error
		// count. Example: 5 notes with 2 skipped gives qtdProc 3 and qtdProcErro 2. If every note
		// is skipped, the doca stays unchanged and no Recebimento is created.
		int qtdProcessadaErro = notas.getContentSize();
		int qtdProcessada = listNuNota.size() - qtdProcessadaErro;
		if ( qtdProcessada > 0 ) {
			docaVO.setProperty("SITUACAO", "R");
			entityDoca.setValueObject((EntityVO)docaVO);
		}
		Element retorno = new Element("retorno");
		XMLUtils.addAttributeElement(retorno, "qtdProc", qtdProcessada);
		XMLUtils.addAttributeElement(retorno, "qtdProcErro", qtdProcessadaErro);
		retorno.addContent(notas);
		return retorno;
	}

	/**
	 * Reads the row the ResultSet currently points at, so the caller must already have called
	 * next(). QTDWMS takes the QTDENVIAR column.
	 */
	private static void gerarItemNotaRecebimento(EntityFacade dwfEntityFacade, BigDecimal nuRecebimento, BigDecimal nuNota, ResultSet rsQueItensNotaRecebimento) throws SQLException, Exception {
		DynamicVO itemNotaRecebimentoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNotaRecebimento");
		itemNotaRecebimentoVO.setProperty("NUNOTA", nuNota);
		itemNotaRecebimentoVO.setProperty("NURECEBIMENTO", nuRecebimento);
		itemNotaRecebimentoVO.setProperty("SEQNOTA", rsQueItensNotaRecebimento.getBigDecimal("SEQUENCIA"));
		itemNotaRecebimentoVO.setProperty("QTDWMS", rsQueItensNotaRecebimento.getBigDecimal("QTDENVIAR"));
		dwfEntityFacade.createEntity("ItemNotaRecebimento", (EntityVO) itemNotaRecebimentoVO);
	}

	private static Element buildBlacklistRecebimentoWms(String numNota, String motivo) {
		Element nota = new Element("nota");
		nota.setAttribute("numNota", numNota);
		nota.setAttribute("motivo", motivo);
		return nota;
	}

	/**
	 * Opens and closes its own session, so callers need no open JdbcWrapper.
	 */
	public static Timestamp getMenorData(BigDecimal nuConferencia, String codBarrasProd, String controle, EntityFacade dwfEntityFacade) throws Exception {
		Timestamp dtMenor = null;
		JdbcWrapper jdbc = null;
		ResultSet rset = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			NativeSql nativeSQL = new NativeSql(jdbc);
			nativeSQL.appendSql("SELECT "
					+ "\t\tMIN(DTVAL) DTVAL "
					+ "\tFROM TGWICC "
					+ "\tWHERE NUCONFERENCIA = :NUCONFERENCIA "
					+ "   AND CODBARRA = :CODBARRA "
					+ "   AND CONTROLE = :CONTROLE");
			nativeSQL.setReuseStatements(true);
			nativeSQL.setNamedParameter("NUCONFERENCIA", nuConferencia);
			nativeSQL.setNamedParameter("CODBARRA", codBarrasProd);
			nativeSQL.setNamedParameter("CONTROLE", controle);
			rset = nativeSQL.executeQuery();
			// MIN always returns one row, so with no matching items dtMenor ends up null rather
			// than the method skipping the assignment.
			if (rset.next()) {
				dtMenor = rset.getTimestamp("DTVAL");
			}

		} finally {
			JdbcUtils.closeResultSet(rset);
			JdbcWrapper.closeSession(jdbc);
		}
		return dtMenor;
	}

	/**
	 * Splits a recount item into one conference row per lot listed under quantidadesLoteElement.
	 * The product is loaded once, before the loop, because every lot shares it.
	 */
	public static void explodirLoteRecontagem(ItemConferenciaVO itemConfVO, Element quantidadesLoteElement, String codVolExplosaoLote) throws Exception {
		List<Element> itensRecontagem = quantidadesLoteElement.getChildren();
		JdbcWrapper jdbc = null;
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		NativeSql sqlProxCoi = null;
		ResultSet rset = null;
		try {

			jdbc = dwfEntityFacade.getJdbcWrapper();
			sqlProxCoi = new NativeSql(jdbc);
			sqlProxCoi.setReuseStatements(true);
			sqlProxCoi.appendSql(" SELECT MAX(SEQUENCIA) + 1 AS SEQ ");
			sqlProxCoi.appendSql(" FROM TGWCOI ");
			sqlProxCoi.appendSql(" WHERE NUCONFERENCIA = :NUCONFERENCIA ");
			sqlProxCoi.appendSql("   AND CODPROD = :CODPROD ");
			sqlProxCoi.appendSql("   AND TIPOVOLUME = :TIPOVOLUME ");
			sqlProxCoi.appendSql("   AND CODVOLUME = :CODVOLUME ");
			sqlProxCoi.appendSql("   AND CONTROLE = :CONTROLE ");

			sqlProxCoi.setNamedParameter("NUCONFERENCIA", itemConfVO.getNUCONFERENCIA());
			sqlProxCoi.setNamedParameter("CODPROD", itemConfVO.getCODPROD());
			sqlProxCoi.setNamedParameter("TIPOVOLUME", itemConfVO.getTIPOVOLUME());
			sqlProxCoi.setNamedParameter("CODVOLUME", itemConfVO.getCODVOLUME());

			ProdutoVO prodVO = (ProdutoVO) ((DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { itemConfVO.getCODPROD() }))
					.wrapInterface(ProdutoVO.class);

			// Cria um novo registro
			for (Element itemRecontagem : itensRecontagem) {
				// The sequence restarts at 1 for every lot. MAX(SEQUENCIA) + 1 yields NULL when
				// the lot has no rows yet, getInt reads that as 0, and the > 0 test then keeps the
				// 1.
				int seqCoi = 1;
				String lote = XMLUtils.getAttributeAsString(itemRecontagem, "nroLote");
				BigDecimal qtd = XMLUtils.getAttributeAsBigDecimal(itemRecontagem, "qtd");
				// The XML quantity is given in codVolExplosaoLote and is converted against the
				// product's own CODVOL before it is stored.
				qtd = converteQuantidadePorUnidadeVolume(prodVO, qtd, codVolExplosaoLote, prodVO.asString("CODVOL"));

				// Only CONTROLE changes between iterations. The other four parameters were bound
				// once before the loop, and the statement is reused for each lot.
				sqlProxCoi.setNamedParameter("CONTROLE", lote);
				rset = sqlProxCoi.executeQuery();
				if (rset.next() && rset.getInt("SEQ") > 0) {
					seqCoi = rset.getInt("SEQ");
				}
				// The clone carries every other field of the original item. Only SEQUENCIA,
				// CONTROLE and QTDECONF are overwritten per lot, so one new ItemConferencia is
				// created per child element, and none when the element has no children.
				DynamicVO novoItemConferenciaLote = itemConfVO.buildClone();

				novoItemConferenciaLote.setProperty("SEQUENCIA", BigDecimal.valueOf(seqCoi));
				novoItemConferenciaLote.setProperty("CONTROLE", lote);
				novoItemConferenciaLote.setProperty("QTDECONF", qtd);

				dwfEntityFacade.createEntity("ItemConferencia", (EntityVO) novoItemConferenciaLote);
			}
		} finally {
			NativeSql.releaseResources(sqlProxCoi);
			JdbcUtils.closeResultSet(rset);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public static BigDecimal getParceiroEndereco(BigDecimal endereco) throws Exception {
		return getParceiroEndereco(endereco, null);
	}

	public static BigDecimal getParceiroEndereco(BigDecimal endereco, BigDecimal codProd) throws Exception {
		// Prefers the facade held by CacheCenter when one exists and falls back to the DWF facade
		// otherwise.
		EntityFacade dwfEntityFacade = CacheCenter.getInstance() == null ? EntityFacadeFactory.getDWFFacade() : CacheCenter.getInstance().getEntityFacade();
		JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();
		NativeSql queBuscaParceiroEndereco = new NativeSql(jdbc);
		queBuscaParceiroEndereco.appendSql(" SELECT CODPARC FROM TGWEST WHERE CODEND = :CODEND ");
		// A null codProd drops the product filter, so any stock row at the address may supply the
		// partner.
		if(codProd != null){
			queBuscaParceiroEndereco.appendSql(" AND CODPROD = :CODPROD ");
			queBuscaParceiroEndereco.setNamedParameter("CODPROD", codProd);
		}
		queBuscaParceiroEndereco.setNamedParameter("CODEND", endereco);

		ResultSet rset = queBuscaParceiroEndereco.executeQuery();
		// Zero is returned both when the address has no stock row and when CODPARC is null. Only
		// the first row is read.
		BigDecimal parceiro = BigDecimal.ZERO;
		if (rset.next()) {
			parceiro = BigDecimalUtil.getValueOrZero(rset.getBigDecimal(1));
		}

		rset.close();
		return parceiro;
	}

	public static DadosSeparacao getSeparacaoNuConferencia(final JdbcWrapper jdbc, final BigDecimal nuConferencia)
			throws Exception {
		DadosSeparacao dadosSeparacao = null;
		NativeSql sqlBuscaSeparacao = new NativeSql(jdbc);
		sqlBuscaSeparacao.appendSql(" SELECT * FROM TGWSEP WHERE NUCONFERENCIA = :NUCONFERENCIA");
		// A null nuConferencia is searched as zero.
		sqlBuscaSeparacao.setNamedParameter("NUCONFERENCIA", BigDecimalUtil.getValueOrZero(nuConferencia));
		ResultSet rs = null;
		try {
			rs = sqlBuscaSeparacao.executeQuery();
			// Returns null when no separation exists. Only the first row is used. The numeric
			// columns become zero when null, and NROPALETE and TIPOSPLIT read as 0 through getInt.
			if (rs.next()) {
				dadosSeparacao = new DadosSeparacao();
				dadosSeparacao.setNuNota(BigDecimalUtil.getValueOrZero(rs.getBigDecimal("NUNOTA")));
				dadosSeparacao.setNuSeparacao(BigDecimalUtil.getValueOrZero(rs.getBigDecimal("NUSEPARACAO")));
				dadosSeparacao.setOrdemCarga(BigDecimalUtil.getValueOrZero(rs.getBigDecimal("ORDEMCARGA")));
				dadosSeparacao.setCodEmpOC(BigDecimalUtil.getValueOrZero(rs.getBigDecimal("CODEMPOC")));
				dadosSeparacao.setNumNota(BigDecimalUtil.getValueOrZero(rs.getBigDecimal("NUMNOTA")));
				dadosSeparacao.setFlowrack(rs.getString("FLOWRACK"));
				dadosSeparacao.setNroPalete(rs.getInt("NROPALETE"));
				dadosSeparacao.setTipoSplit(rs.getInt("TIPOSPLIT"));
				dadosSeparacao.setCodArSep(BigDecimalUtil.getValueOrZero(rs.getBigDecimal("CODAREASEP")));
			}
		} finally {
			// The session belongs to the caller and is left open. Only the statement and result
			// set are released here.
			NativeSql.releaseResources(sqlBuscaSeparacao);
			JdbcUtils.closeResultSet(rs);
		}

		return dadosSeparacao;
	}

	/**
	 * Finds a pallet at the address that holds the given product, lot, unit and partner. Returns
	 * Pair(IDPALETE, QTD) from the first row. Returns null both when nothing matches and when any
	 * exception is raised, since those are swallowed.
	 */
	public static Pair idUMA(BigDecimal codEnd, BigDecimal codEmp, BigDecimal codProd, String controle, String codVol, BigDecimal codParc, BigDecimal idPalete) {
		EntityFacade dwfEntityFacade = CacheCenter.getInstance().getEntityFacade();
		NativeSql idUMA = new NativeSql(CacheCenter.getJdbc());
		ResultSet rsUMA = null;

		try {
			// Dialect 1 takes TOP 1 directly. The other dialect has no TOP, so the ranked query is
			// wrapped and filtered to RANK = 1, which keeps the rows of the smallest IDPALETE.
			if (dwfEntityFacade.getDSDescriptor().getDialect() == 1) {
				idUMA.appendSql(" SELECT TOP 1 EPL.IDPALETE AS IDPALETE, EPL.QTD, ");
				idUMA.appendSql(" DENSE_RANK () OVER ( ");
				idUMA.appendSql(" ORDER BY EPL.IDPALETE  ) AS RANK ");
				idUMA.appendSql(" FROM TGWEPL EPL ");
				idUMA.appendSql(" INNER JOIN TGWRUMA RUMA ON (RUMA.IDPALETE = EPL.IDPALETE) ");
				idUMA.appendSql("    WHERE EPL.CODEMP = :CODEMP ");
				idUMA.appendSql("    AND EPL.CODEND = :CODEND ");
				idUMA.appendSql("    AND EPL.CODPROD = :CODPROD ");
				idUMA.appendSql("    AND EPL.CONTROLE = :CONTROLE ");
				idUMA.appendSql("    AND EPL.CODVOL = :CODVOL ");
				idUMA.appendSql("    AND EPL.CODPARC = :CODPARC ");
				// The IDPALETE filter and its parameter below must be added or skipped together,
				// or the query has an unbound or unused name.
				if (idPalete != null) {
					idUMA.appendSql("    AND EPL.IDPALETE <> :IDPALETE ");
				}

				// Excludes pallets that have an open transfer (SITUACAO 'A' or 'E') out of this
				// same address for exactly the pallet's whole quantity.
				idUMA.appendSql(" AND NOT EXISTS (SELECT 1 FROM TGWITT ITT ");
				idUMA.appendSql(" WHERE EPL.IDPALETE = ITT.IDPALETE ");
				idUMA.appendSql(" AND ITT.CODPROD = EPL.CODPROD ");
				idUMA.appendSql(" AND ITT.CONTROLE = EPL.CONTROLE ");
				idUMA.appendSql(" AND ITT.CODEMP = EPL.CODEMP ");
				idUMA.appendSql(" AND ITT.SITUACAO IN('A', 'E') ");
				// CODEND is bound once but used twice, in the outer filter and in this subquery.
				idUMA.appendSql(" AND ITT.CODENDORIGEM = :CODEND ");
				idUMA.appendSql(" AND (ITT.QTDORIG - EPL.QTD) = 0) ");

			} else {

				idUMA.appendSql(" SELECT * FROM( ");
				idUMA.appendSql(" SELECT EPL.IDPALETE AS IDPALETE, EPL.QTD, ");
				idUMA.appendSql(" DENSE_RANK () OVER ( ");
				idUMA.appendSql(" ORDER BY EPL.IDPALETE  ) AS RANK ");
				idUMA.appendSql(" FROM TGWEPL EPL ");
				idUMA.appendSql(" INNER JOIN TGWRUMA RUMA ON (RUMA.IDPALETE = EPL.IDPALETE) ");
				idUMA.appendSql("    WHERE EPL.CODEMP = :CODEMP ");
				idUMA.appendSql("    AND EPL.CODEND = :CODEND ");
				idUMA.appendSql("    AND EPL.CODPROD = :CODPROD ");
				idUMA.appendSql("    AND EPL.CONTROLE = :CONTROLE ");
				idUMA.appendSql("    AND EPL.CODVOL = :CODVOL ");
				idUMA.appendSql("    AND EPL.CODPARC = :CODPARC ");
				if (idPalete != null) {
					idUMA.appendSql("    AND EPL.IDPALETE <> :IDPALETE ");
				}

				idUMA.appendSql(" AND NOT EXISTS (SELECT 1 FROM TGWITT ITT ");
				idUMA.appendSql(" WHERE EPL.IDPALETE = ITT.IDPALETE ");
				idUMA.appendSql(" AND ITT.CODPROD = EPL.CODPROD ");
				idUMA.appendSql(" AND ITT.CONTROLE = EPL.CONTROLE ");
				idUMA.appendSql(" AND ITT.CODEMP = EPL.CODEMP ");
				idUMA.appendSql(" AND ITT.SITUACAO IN('A', 'E') ");
				idUMA.appendSql(" AND ITT.CODENDORIGEM = :CODEND ");
				idUMA.appendSql(" AND (ITT.QTDORIG - EPL.QTD) = 0) ");
				idUMA.appendSql(" ) WHERE RANK = 1 ");

			}

			idUMA.setNamedParameter("CODEMP", codEmp);
			idUMA.setNamedParameter("CODEND", codEnd);
			idUMA.setNamedParameter("CODPROD", codProd);
			idUMA.setNamedParameter("CONTROLE", getControle(controle));
			idUMA.setNamedParameter("CODVOL", codVol);
			idUMA.setNamedParameter("CODPARC", codParc);

			if (idPalete != null) {
				idUMA.setNamedParameter("IDPALETE", idPalete);
			}

			rsUMA = idUMA.executeQuery();

			if (rsUMA.next()) {
				return new Pair(rsUMA.getBigDecimal("IDPALETE"), rsUMA.getBigDecimal("QTD"));
			}
		} catch (Exception ignored) {
		} finally {
			NativeSql.releaseResources(idUMA);
			JdbcUtils.closeResultSet(rsUMA);
		}
		return null;
	}

	public static class AtualizadorEstoque {
		BigDecimal codEmp;
		BigDecimal codLocal;
		String controle;
		BigDecimal codEnd;
		BigDecimal codProd;
		String codVol;
		BigDecimal codParc;
		JdbcWrapper jdbc;
		NativeSql sqlUpd;
		NativeSql sqlIns;
		NativeSql sqlConsEst;
		NativeSql sqlZeraEstoque;
		BigDecimal entPend;
		BigDecimal saiPend;
		BigDecimal entPendVolPad;
		BigDecimal saiPendVolPad;
		BigDecimal estoque;
		BigDecimal estVolPad;
		BigDecimal idPalete;
		Timestamp dtRec;
		Timestamp dtVal;
		boolean alterouDtRec;
		boolean alterouDtVal;
		boolean limitaZero;

		public AtualizadorEstoque(JdbcWrapper jdbc) {
			this.jdbc = jdbc;
			// reset clears only the pending and stock amounts, the dates, the flags and idPalete.
			// Key fields and prepared statements survive, so one instance can be reused across
			// keys.
			this.reset();
		}

		public void adicionarEstoque() throws Exception {
			updateEstoque(1);
		}

		/**
		 * Fills the VO with the current stock of the key held in this instance, using the
		 * consultation statement prepared on demand.
		 */
		public void atualizaVO(DynamicVO vo) throws Exception {
			inicializaSQLConsEstoque();
			atualizaParamsChave(sqlConsEst);
			ResultSet rset = sqlConsEst.executeQuery();
			if (rset.next()) {
				vo.setProperty("ESTOQUE", BigDecimalUtil.getValueOrZero(rset.getBigDecimal("ESTOQUE")));
				vo.setProperty("ESTOQUEVOLPAD", BigDecimalUtil.getValueOrZero(rset.getBigDecimal("ESTOQUEVOLPAD")));
				vo.setProperty("ENTRADASPEND", BigDecimalUtil.getValueOrZero(rset.getBigDecimal("ENTRADASPEND")));
				vo.setProperty("ENTRPENDVOLPAD", BigDecimalUtil.getValueOrZero(rset.getBigDecimal("ENTRPENDVOLPAD")));
				vo.setProperty("SAIDASPEND", BigDecimalUtil.getValueOrZero(rset.getBigDecimal("SAIDASPEND")));
				vo.setProperty("SAIDPENDVOLPAD", BigDecimalUtil.getValueOrZero(rset.getBigDecimal("SAIDPENDVOLPAD")));
				vo.setProperty("IDPALETE", rset.getBigDecimal("IDPALETE"));
				vo.setProperty("DTREC", rset.getTimestamp("DTREC"));
				vo.setProperty("DTVAL", rset.getTimestamp("DTVAL"));
				vo.setProperty("CODPARC", BigDecimalUtil.getValueOrZero(rset.getBigDecimal("CODPARC")));
			} else {
				vo.setProperty("ESTOQUE", BigDecimal.ZERO);
				vo.setProperty("ESTOQUEVOLPAD", BigDecimal.ZERO);
				vo.setProperty("ENTRADASPEND", BigDecimal.ZERO);
				vo.setProperty("ENTRPENDVOLPAD", BigDecimal.ZERO);
				vo.setProperty("SAIDASPEND", BigDecimal.ZERO);
				vo.setProperty("SAIDPENDVOLPAD", BigDecimal.ZERO);
				vo.setProperty("DTREC", null);
				vo.setProperty("DTVAL", null);
				vo.setProperty("CODPARC", BigDecimal.ZERO);
			}

			rset.close();
		}

		public BigDecimal getCodEmp() {
			return codEmp;
		}

		public BigDecimal getCodEnd() {
			return codEnd;
		}

		public BigDecimal getCodLocal() {
			return codLocal;
		}

		public BigDecimal getCodProd() {
			return codProd;
		}

		public BigDecimal getCodParc() {
			return codParc;
		}

		public String getCodVol() {
			return codVol;
		}

		public String getControle() {
			return controle;
		}

		public void releaseResources() throws Exception {
			NativeSql.releaseResources(sqlIns);
			NativeSql.releaseResources(sqlUpd);
			NativeSql.releaseResources(sqlConsEst);
		}

		public void reset() {
			entPend = BigDecimal.ZERO;
			saiPend = BigDecimal.ZERO;
			entPendVolPad = BigDecimal.ZERO;
			saiPendVolPad = BigDecimal.ZERO;
			estoque = BigDecimal.ZERO;
			estVolPad = BigDecimal.ZERO;
			// -1 marks that no pallet has been set.
			idPalete = BigDecimal.valueOf(-1);
			dtRec = null;
			dtVal = null;
			alterouDtRec = false;
			alterouDtVal = false;
			limitaZero = false;
		}

		public void setCodEmp(BigDecimal codEmp) {
			this.codEmp = codEmp;
		}

		public void setCodEnd(BigDecimal codEnd) {
			this.codEnd = codEnd;
		}

		public void setCodLocal(BigDecimal codLocal) {
			this.codLocal = codLocal;
		}

		public void setCodProd(BigDecimal codProd) {
			this.codProd = codProd;
		}

		public void setCodParc(BigDecimal codParc) {
			this.codParc = codParc;
		}

		public void setCodVol(String codVol) {
			this.codVol = codVol;
		}

		public void setControle(String controle) {
			this.controle = controle;
		}

		/**
		 * A null receipt date is ignored and does not mark the date as changed.
		 */
		public void setDtRec(Timestamp dtRec) {
			if (dtRec != null) {
				this.dtRec = dtRec;
				alterouDtRec = true;
			}
		}

		/**
		 * Unlike setDtRec, a null here still marks the date as changed, so the next update writes
		 * null. The flags are never cleared in this class, so they persist for later updates on
		 * the same instance.
		 */
		public void setDtVal(Timestamp dtVal) {
			this.dtVal = dtVal;
			alterouDtVal = true;
		}

		public void setEntPend(BigDecimal qtde) {
			entPend = qtde;
		}

		public void setEntPendVolPad(BigDecimal qtde) {
			entPendVolPad = qtde;
		}

		public void setEstoque(BigDecimal qtde) {
			estoque = qtde;
		}

		public void setEstVolPad(BigDecimal qtde) {
			estVolPad = qtde;
		}

		public void setIdPalete(BigDecimal idPalete) {
			this.idPalete = idPalete;
		}

		public void setLimitaZero(boolean limitaZero) {
			this.limitaZero = limitaZero;
		}

		public void setPK(BigDecimal codEmp, BigDecimal codLocal, String controle, BigDecimal codEnd, BigDecimal codProd, String codVol, BigDecimal codParc) {

			this.codEmp = codEmp;
			this.codLocal = codLocal;
			this.controle = controle;
			this.codEnd = codEnd;
			this.codProd = codProd;
			this.codParc = codParc;
			this.codVol = codVol;
		}

		public void setPK(EstoqueEnderecoPK pk) {
			setPK((IEstoqueEnderecoPK) pk);
		}

		public void setPK(IEstoqueEnderecoPK pk) {
			codEmp = pk.getCodEmp();
			codLocal = pk.getCodLocal();
			controle = pk.getControle();
			codEnd = pk.getCodEnd();
			codProd = pk.getCodProd();
			codParc = pk.getCodParc();
			codVol = pk.getCodVol();
		}

		public void setSaiPend(BigDecimal qtde) {
			saiPend = qtde;
		}

		public void setSaiPendVolPad(BigDecimal qtde) {
			saiPendVolPad = qtde;
		}

		public void subtrairEstoque() throws Exception {
			updateEstoque(-1);
		}

		/**
		 * Returns false when no row matches the key, and true only for a positive ESTOQUE.
		 */
		public boolean temEstoque() throws Exception {
			double est;
			boolean result = false;
			inicializaSQLConsEstoque();
			atualizaParamsChave(sqlConsEst);
			ResultSet rset = sqlConsEst.executeQuery();

			if (rset.next()) {
				est = rset.getDouble("ESTOQUE");
				result = ((est > 0));
			}

			rset.close();
			return result;
		}

		/**
		 * Realiza a atualização das qtds no estoque. Facilidades: - qtds podem ser
		 * negativas - se for INSERT, o ESTOQUE sempre será o informado
		 * 
		 * @param sinal se negativo, inverte o sinal de todas as qtds
		 * @throws Exception
		 */
		public void updateEstoque(int sinal) throws Exception {
			double lEntPend, lSaiPend, lEntPendVolPad, lSaiPendVolPad, lEstoque, lEstVolPad;

			// Statements are built once per instance and then reused, so the dialect check and SQL
			// text are fixed after the first call.
			inicializaSQLUpd();
			atualizaParamsChave(sqlUpd);

			// A negative sign flips all six quantities, so subtrairEstoque undoes an earlier
			// update with the same values. Every quantity must be set beforehand, since none of
			// them is null-checked here.
			if (sinal < 0) {
				lEntPend = entPend.negate().doubleValue();
				lSaiPend = saiPend.negate().doubleValue();
				lEntPendVolPad = entPendVolPad.negate().doubleValue();
				lSaiPendVolPad = saiPendVolPad.negate().doubleValue();
				lEstoque = estoque.negate().doubleValue();
				lEstVolPad = estVolPad.negate().doubleValue();
			} else {
				lEntPend = entPend.doubleValue();
				lSaiPend = saiPend.doubleValue();
				lEntPendVolPad = entPendVolPad.doubleValue();
				lSaiPendVolPad = saiPendVolPad.doubleValue();
				lEstoque = estoque.doubleValue();
				lEstVolPad = estVolPad.doubleValue();
			}

			sqlUpd.setNamedParameter("EPEN", lEntPend);
			sqlUpd.setNamedParameter("EPEN_VP", lEntPendVolPad);

			sqlUpd.setNamedParameter("SPEN", lSaiPend);
			sqlUpd.setNamedParameter("SPEN_VP", lSaiPendVolPad);

			sqlUpd.setNamedParameter("EST", lEstoque);
			sqlUpd.setNamedParameter("EST_VP", lEstVolPad);

			sqlUpd.setNamedParameter("IDPALETE", idPalete);
			sqlUpd.setNamedParameter("ALTEROU_DTREC", (alterouDtRec ? "S" : "N"));
			sqlUpd.setNamedParameter("DTREC", dtRec);
			sqlUpd.setNamedParameter("ALTEROU_DTVAL", (alterouDtVal ? "S" : "N"));
			sqlUpd.setNamedParameter("DTVAL", dtVal);
			sqlUpd.setNamedParameter("LIMITAZERO", (limitaZero ? "S" : "N"));

			adicionaProdutoListenerTransacao();
			// The update adds the quantities as deltas to the existing row. For example, ESTOQUE 3
			// with EST -5 gives -2, or 0 when LIMITAZERO is 'S'. Pending columns are never
			// clamped.
			if (!sqlUpd.executeUpdate()) { // Não houve linha(s) afetada(s), logo, o registro pode não existir na
														 // TGWEST

				if (sinal <= 0) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E05111", new Exception("Estoque por endereço não encontrado: Prod:" + codProd + ", Unid: " + codVol + ", End: " + codEnd));
				}

				// On insert the quantities become the absolute row values rather than deltas, and
				// the date flags are ignored.
				inicializaSQLIns();
				atualizaParamsChave(sqlIns);
				sqlIns.setNamedParameter("EPEN", lEntPend);
				sqlIns.setNamedParameter("EPEN_VP", lEntPendVolPad);
				sqlIns.setNamedParameter("SPEN", lSaiPend);
				sqlIns.setNamedParameter("SPEN_VP", lSaiPendVolPad);
				sqlIns.setNamedParameter("EST", lEstoque);
				sqlIns.setNamedParameter("EST_VP", lEstVolPad);
				// -1 means "keep the current pallet" in the update. A new row has no current
				// pallet, so it is stored as null.
				sqlIns.setNamedParameter("IDPALETE", (idPalete != null && idPalete.intValue() == -1 ? null : idPalete));
				sqlIns.setNamedParameter("DTREC", dtRec);
				sqlIns.setNamedParameter("DTVAL", dtVal);

				sqlIns.executeUpdate();
			}
		}

		/**
		 * Only a negative ESTOQUE is reset. ESTOQUEVOLPAD is zeroed together with it, whatever its
		 * own value.
		 */
		public void zeraSeNegativo() throws Exception {
			inicializaSQLZeraEstoque();
			atualizaParamsChave(sqlZeraEstoque);
			adicionaProdutoListenerTransacao();
			sqlZeraEstoque.executeUpdate();
		}

		// Registra o produto atualizado por endereço no cache da transação, quando a validação de pendências está ativa
		private void adicionaProdutoListenerTransacao() throws Exception {
			// When the parameter is on, the thread must already hold the map from
			// MgeWmsSPListener, otherwise any update fails. Entries are appended to a list, so
			// repeated updates of the same product add repeated entries.
			boolean validarEntradasSaidasPendentes = ((Boolean) MGECoreParameter.getParameter("wms.validar.entradas.saidas.pendentes")).booleanValue();

			if (validarEntradasSaidasPendentes) {
				Map<BigDecimal, Collection<Map<String, Object>>> produtosAtualizadosPorEndereco = MgeWmsSPListener.produtosAtualizadosPorEndereco.get();

				if (produtosAtualizadosPorEndereco == null) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E05112", new Exception("Erro interno: cache de produtos atualizados não encontrado."));
				}

				if (!produtosAtualizadosPorEndereco.containsKey(codEnd)) {
					produtosAtualizadosPorEndereco.put(codEnd, new ArrayList<Map<String, Object>>());
				}

				Map<String, Object> produto = new HashMap<String, Object>();
				produto.put("CODPROD", codProd);
				produto.put("CODVOL", codVol);
				produto.put("CONTROLE", ComercialUtils.trimControleEstoque(controle));
				produto.put("CODPARC", codParc);

				produtosAtualizadosPorEndereco.get(codEnd).add(produto);
			}
		}

		/**
		 * The row key has seven columns, and every statement here binds all of them through
		 * atualizaParamsChave. In SQL a null parameter never satisfies "=", so a null key part
		 * matches no row.
		 */
		private void adicionaWhere(NativeSql sql) {
			sql.appendSql(" WHERE");
			sql.appendSql(" CODEMP = :CODEMP");
			sql.appendSql(" AND CODLOCAL = :CODLOCAL");
			sql.appendSql(" AND CODEND = :CODEND");
			sql.appendSql(" AND CODPROD = :CODPROD");
			sql.appendSql(" AND CONTROLE = :CONTROLE");
			sql.appendSql(" AND CODVOL = :CODVOL");
			sql.appendSql(" AND CODPARC = :CODPARC");
		}

		private void atualizaParamsChave(NativeSql sql) {
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODLOCAL", codLocal);
			sql.setNamedParameter("CODEND", codEnd);
			sql.setNamedParameter("CODPROD", codProd);
			sql.setNamedParameter("CONTROLE", controle);
			sql.setNamedParameter("CODVOL", codVol);
			sql.setNamedParameter("CODPARC", codParc);
		}

		private void inicializaSQLConsEstoque() {
			if (sqlConsEst == null) {
				sqlConsEst = new NativeSql(jdbc);
				sqlConsEst.appendSql(" SELECT ESTOQUE,ESTOQUEVOLPAD,ENTRADASPEND,ENTRPENDVOLPAD,SAIDASPEND,SAIDPENDVOLPAD,IDPALETE,DTREC,DTVAL,CODPARC FROM TGWEST ");
				adicionaWhere(sqlConsEst);
				sqlConsEst.setReuseStatements(true);
			}
		}

		private void inicializaSQLIns() {
			if (sqlIns == null) {
				sqlIns = new NativeSql(jdbc);
				sqlIns.appendSql(" INSERT INTO TGWEST (CODEMP,CODLOCAL,CODEND,CODPROD,CONTROLE,CODVOL,CODPARC,ENTRADASPEND,SAIDASPEND,ENTRPENDVOLPAD,SAIDPENDVOLPAD,ESTOQUE,ESTOQUEVOLPAD,IDPALETE,DTREC,DTVAL)");
				sqlIns.appendSql(" VALUES(:CODEMP,:CODLOCAL,:CODEND,:CODPROD,:CONTROLE,:CODVOL,:CODPARC,:EPEN,:SPEN,:EPEN_VP,:SPEN_VP,:EST,:EST_VP,:IDPALETE,:DTREC,:DTVAL)");
				sqlIns.setReuseStatements(true);
			}
		}

		private void inicializaSQLUpd() throws Exception {
			if (sqlUpd == null) {
				sqlUpd = new NativeSql(jdbc);

				if(jdbc.getDialect() == 1) { // SQL Server

					sqlUpd.appendSql(" DECLARE @SAIDASPEND_FLOAT float, @SAIDPENDVOLPAD_FLOAT float ");
					sqlUpd.appendSql(" SET @SAIDASPEND_FLOAT = :SPEN ");
					sqlUpd.appendSql(" SET @SAIDPENDVOLPAD_FLOAT = :SPEN_VP ");
					sqlUpd.appendSql(" UPDATE TGWEST SET");
					// Each sum is cast to NUMERIC(20,9) before it is compared and stored, so a
					// double residue below nine decimals is written as exactly 0.
					sqlUpd.appendSql(" ENTRADASPEND = CASE WHEN CAST((ENTRADASPEND + :EPEN) AS NUMERIC(20,9)) = 0 THEN 0 ELSE CAST((ENTRADASPEND + :EPEN) AS NUMERIC(20,9)) END,");
					sqlUpd.appendSql(" SAIDASPEND = CASE WHEN CAST((SAIDASPEND + (CONVERT(NUMERIC(20,9), @SAIDASPEND_FLOAT))) AS NUMERIC(20,9)) = 0 THEN 0 ELSE CAST((SAIDASPEND + (CONVERT(NUMERIC(20,9), @SAIDASPEND_FLOAT))) AS NUMERIC(20,9)) END,");
					sqlUpd.appendSql(" ENTRPENDVOLPAD = CASE WHEN CAST((ENTRPENDVOLPAD + :EPEN_VP) AS NUMERIC(20,9)) = 0 THEN 0 ELSE CAST((ENTRPENDVOLPAD + :EPEN_VP) AS NUMERIC(20,9)) END,");
					sqlUpd.appendSql(" SAIDPENDVOLPAD = CASE WHEN CAST((SAIDPENDVOLPAD + (CONVERT(NUMERIC(20,9), @SAIDPENDVOLPAD_FLOAT))) AS NUMERIC(20,9)) = 0 THEN 0 ELSE CAST((SAIDPENDVOLPAD + (CONVERT(NUMERIC(20,9), @SAIDPENDVOLPAD_FLOAT))) AS NUMERIC(20,9)) END,");
					sqlUpd.appendSql(" ESTOQUE = (CASE WHEN CAST((ESTOQUE + :EST) AS NUMERIC(20,9)) >= 0 OR :LIMITAZERO = 'N' THEN CAST((ESTOQUE + :EST) AS NUMERIC(20,9)) ELSE 0 END),");
					sqlUpd.appendSql(" ESTOQUEVOLPAD = (CASE WHEN CAST((ESTOQUEVOLPAD + :EST_VP) AS NUMERIC(20,9)) >= 0 OR :LIMITAZERO = 'N' THEN CAST((ESTOQUEVOLPAD + :EST_VP) AS NUMERIC(20,9)) ELSE 0 END),");

				} else {

					sqlUpd.appendSql(" UPDATE TGWEST SET");
					sqlUpd.appendSql(" ENTRADASPEND = ENTRADASPEND + :EPEN,");
					sqlUpd.appendSql(" SAIDASPEND = SAIDASPEND + :SPEN,");
					sqlUpd.appendSql(" ENTRPENDVOLPAD = ENTRPENDVOLPAD + :EPEN_VP,");
					sqlUpd.appendSql(" SAIDPENDVOLPAD = SAIDPENDVOLPAD + :SPEN_VP,");
					sqlUpd.appendSql(" ESTOQUE = (CASE WHEN ESTOQUE + :EST >= 0 OR :LIMITAZERO = 'N' THEN ESTOQUE + :EST ELSE 0 END),");
					sqlUpd.appendSql(" ESTOQUEVOLPAD = (CASE WHEN ESTOQUEVOLPAD + :EST_VP >= 0 OR :LIMITAZERO = 'N' THEN ESTOQUEVOLPAD + :EST_VP ELSE 0 END),");
				}

				// An IDPALETE of -1 leaves the column unchanged; any other value, including null,
				// overwrites it.
				sqlUpd.appendSql(" IDPALETE = (CASE WHEN :IDPALETE = -1 THEN IDPALETE ELSE :IDPALETE END),");
				// Dates are cast to DATE and only written when their flag is 'S'.
				sqlUpd.appendSql(" DTREC = (CASE WHEN :ALTEROU_DTREC = 'S' THEN CAST(:DTREC AS DATE) ELSE DTREC END),");
				sqlUpd.appendSql(" DTVAL = (CASE WHEN :ALTEROU_DTVAL = 'S' THEN CAST(:DTVAL AS DATE) ELSE DTVAL END)");
				adicionaWhere(sqlUpd);
				sqlUpd.setReuseStatements(true);
			}
		}

		private void inicializaSQLZeraEstoque() {
			if (sqlZeraEstoque == null) {
				sqlZeraEstoque = new NativeSql(jdbc);
				sqlZeraEstoque.appendSql(" UPDATE TGWEST SET ESTOQUE = 0, ESTOQUEVOLPAD = 0 ");
				adicionaWhere(sqlZeraEstoque);
				sqlZeraEstoque.appendSql(" AND ESTOQUE < 0");
				sqlZeraEstoque.setReuseStatements(true);
			}
		}
	}

	/**
	 * Plain holder for one TGWSEP row as built by getSeparacaoNuConferencia.
	 */
	public static class DadosSeparacao implements IDadosSeparacao {
		private BigDecimal nuNota;
		private BigDecimal nuSeparacao;
		private BigDecimal ordemCarga;
		private BigDecimal codEmpOC;
		private BigDecimal numNota;
		private String flowrack;
		private int nroPalete;
		private int tipoSplit;
		private BigDecimal codArSep;

		@Override
		public BigDecimal getNuNota() {
			return nuNota;
		}

		@Override
		public void setNuNota(BigDecimal nuNota) {
			this.nuNota = nuNota;
		}

		@Override
		public BigDecimal getNuSeparacao() {
			return nuSeparacao;
		}

		@Override
		public void setNuSeparacao(BigDecimal nuSeparacao) {
			this.nuSeparacao = nuSeparacao;
		}

		@Override
		public BigDecimal getOrdemCarga() {
			return ordemCarga;
		}

		@Override
		public void setOrdemCarga(BigDecimal ordemCarga) {
			this.ordemCarga = ordemCarga;
		}

		@Override
		public BigDecimal getCodEmpOC() {
			return codEmpOC;
		}

		@Override
		public void setCodEmpOC(BigDecimal codEmpOC) {
			this.codEmpOC = codEmpOC;
		}

		@Override
		public BigDecimal getNumNota() {
			return numNota;
		}

		@Override
		public void setNumNota(BigDecimal numNota) {
			this.numNota = numNota;
		}

		@Override
		public String getFlowrack() {
			return flowrack;
		}

		@Override
		public void setFlowrack(String flowrack) {
			this.flowrack = flowrack;
		}

		@Override
		public int getNroPalete() {
			return nroPalete;
		}

		@Override
		public void setNroPalete(int nroPalete) {
			this.nroPalete = nroPalete;
		}

		@Override
		public int getTipoSplit() {
			return tipoSplit;
		}

		@Override
		public void setTipoSplit(int tipoSplit) {
			this.tipoSplit = tipoSplit;
		}

		@Override
		public BigDecimal getCodArSep() {
			return codArSep;
		}

		@Override
		public void setCodArSep(BigDecimal codArSep) {
			this.codArSep = codArSep;
		}
	}

	/**
	 * Per-thread holder of lookup caches, the JDBC wrapper and a single stock updater, registered
	 * through tlCacheCenter.
	 */
	public static class CacheCenter {
		private Map<String, CodProdCodVolPair> cachePorCodbarras;
		private Map<BigDecimal, Map<String, UnidadeAlternativaInfo>> cacheUnidadesAlternativas;
		private EntityFacade dwfEntityFacade;
		private JdbcWrapper jdbc;
		private Map<String, NativeSql> cacheSql;
		private AtualizadorEstoque atualizadorEst;
		private Map<BigDecimal, BigDecimal> acumuladorQuantidadePorProduto;

		private CacheCenter(EntityFacade dwfEntityFacade) {
			this.dwfEntityFacade = dwfEntityFacade;
			this.cachePorCodbarras = new HashMap<String, CodProdCodVolPair>();
			this.cacheUnidadesAlternativas = new HashMap<BigDecimal, Map<String, UnidadeAlternativaInfo>>();
			this.cacheSql = new HashMap<String, NativeSql>();
			this.acumuladorQuantidadePorProduto = new HashMap<BigDecimal, BigDecimal>();
		}

		/**
		 * Returns null when registryInstance has not run on this thread.
		 */
		public static CacheCenter getInstance() {
			return tlCacheCenter.get();
		}

		public static JdbcWrapper getJdbc() {
			return (tlCacheCenter.get() != null ? tlCacheCenter.get().jdbc : null);
		}

		/**
		 * An existing instance is kept, so a second call with another facade has no effect.
		 */
		public static void registryInstance(EntityFacade dwfEntityFacade) {
			if (tlCacheCenter.get() == null) {
				tlCacheCenter.set(new CacheCenter(dwfEntityFacade));
			}
		}

		/**
		 * Drops only the JDBC wrapper and the updater that holds it. The barcode, unit, SQL and
		 * quantity caches survive.
		 */
		public static void reset() {
			if (tlCacheCenter.get() != null) {
				CacheCenter cc = tlCacheCenter.get();
				cc.jdbc = null;
				cc.atualizadorEst = null;
			}
		}

		public static void unregistry() {
			try {
				CacheCenter cc = tlCacheCenter.get();
				// The thread-local is removed before resources are released, so the thread is
				// cleared even if the release throws.
				tlCacheCenter.remove();
				if (cc != null && cc.atualizadorEst != null) {
					cc.atualizadorEst.releaseResources();
				}
			} catch (Exception e) {
				// Como esse método não propaga exception, a exception lançada ao liberar
				// recursos é transformada numa IllegalStateException.
				IllegalStateException error = SKError.registry(TSLevel.ERROR, "CORE_E05113", new IllegalStateException());
				error.initCause(e);
				throw error;
			}
		}

		/**
		 * A null lookup result is stored but reads back as a miss, so unknown barcodes are queried
		 * again on every call.
		 */
		public CodProdCodVolPair buscaPorCodBarras(String codBarras) throws Exception {
			CodProdCodVolPair result = cachePorCodbarras.get(codBarras);

			if (result != null) {
				return result;
			} else {
				result = buscaCodProdPorCodBarras(codBarras, dwfEntityFacade);
				cachePorCodbarras.put(codBarras, result);
				return result;
			}
		}

		/**
		 * putJdbcOnCache must run first. The updater keeps the wrapper it was built with until
		 * reset clears it.
		 */
		public AtualizadorEstoque getAtualizadorEstoque() throws Exception {
			if (atualizadorEst == null) {
				if (jdbc == null) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E05114", new Exception("Erro interno: Não existe instancia JDBC para CacheCenter."));
				}

				atualizadorEst = new AtualizadorEstoque(jdbc);
			}

			return atualizadorEst;
		}

		public EntityFacade getEntityFacade() {
			return this.dwfEntityFacade;
		}

		public NativeSql getSQLFromCache(String name) {
			return cacheSql.get(name);
		}

		public Map<String, UnidadeAlternativaInfo> getUnidadesProduto(BigDecimal codProd) {
			return cacheUnidadesAlternativas.get(codProd);
		}

		public void putJdbcOnCache(JdbcWrapper jdbc) {
			this.jdbc = jdbc;
		}

		public void putSQLOnCache(String name, NativeSql sql) {
			cacheSql.put(name, sql);
		}

		public void putUnidadesProduto(BigDecimal codProd, Map<String, UnidadeAlternativaInfo> uas) {
			cacheUnidadesAlternativas.put(codProd, uas);
		}

		public void putQuantidadePorProduto(BigDecimal prod, BigDecimal qtd) {
			acumuladorQuantidadePorProduto.put(prod, qtd);
		}

		public BigDecimal getQuantidadePorProduto(BigDecimal prod) {
			return acumuladorQuantidadePorProduto.get(prod);
		}
	}

	public static class ChaveEstoqueMGE implements IChaveEstoqueMGE {
		private BigDecimal codEmp;
		private BigDecimal codProd;
		private BigDecimal codLocal;
		private String controle;
		private BigDecimal codParc;

		public ChaveEstoqueMGE(BigDecimal codEmp, BigDecimal codProd, BigDecimal codLocal, String controle, BigDecimal codParc) {
			this.codEmp = codEmp;
			this.codProd = codProd;
			this.codLocal = codLocal;
			this.controle = controle;
			this.codParc = codParc;
		}

		/**
		 * codParc takes no part in equality, a null codLocal counts as 0 and controle is compared
		 * after trimming.
		 */
		public boolean equals(Object other) {
			ChaveEstoqueMGE o = (ChaveEstoqueMGE) other;
			return (this.codEmp.intValue() == o.codEmp.intValue() && this.codProd.longValue() == o.codProd.longValue() && BigDecimalUtil.getValueOrZero(this.codLocal).intValue() == BigDecimalUtil.getValueOrZero(o.codLocal).intValue() && ComercialUtils.trimControleEstoque(this.controle).equals(ComercialUtils.trimControleEstoque(o.controle)));
		}

		public int hashCode() {
			return (this.codEmp.toString() + this.codProd.toString() + (BigDecimalUtil.getValueOrZero(this.codLocal)).toString() + ComercialUtils.trimControleEstoque(this.controle).toString())
					.hashCode();
		}
		
		public BigDecimal getCodProd() {
			return codProd;
		}

		public String getControle() {
			return controle;
		}
		
		public BigDecimal getCodEmp() {
			return codEmp;
		}

		public BigDecimal getCodLocal() {
			return codLocal;
		}
		
		public BigDecimal getCodParc() {
			return codParc;
		}
	}

	/**
	 * Product and volume grouping with optional pallet data (lastro, camadas). Despite the name,
	 * identity rests on codProd and controle only.
	 */
	public static class CodProdCodVolPair {
		private BigDecimal codProd;
		private String codVol;
		private String controle;
		private BigDecimal codLocal;
		private BigDecimal lastro;
		private BigDecimal camadas;

		public CodProdCodVolPair(BigDecimal codProd, String codVol, BigDecimal codLocal, String controle) {
			this.codProd = codProd;
			this.codVol = codVol;
			this.codLocal = codLocal;
			this.controle = controle;
			// This constructor leaves the pallet values unset. Use the six-argument one when
			// lastro and camadas are known.
			lastro = null;
			camadas = null;
		}

		public CodProdCodVolPair(BigDecimal codProd, String codVol, BigDecimal codLocal, String controle,
				BigDecimal lastro, BigDecimal camadas) {
			super();
			this.codProd = codProd;
			this.codVol = codVol;
			this.codLocal = codLocal;
			this.controle = controle;
			this.lastro = lastro;
			this.camadas = camadas;
		}

		@Override
		public boolean equals(Object obj) {

			if (!(obj instanceof CodProdCodVolPair))
				return false;

			CodProdCodVolPair comp = (CodProdCodVolPair) obj;
			// Equal only when both codProd values are non-null with the same longValue and
			// controle is non-null and equal. codVol, codLocal, lastro and camadas are ignored,
			// and a pair with a null controle never equals anything, itself included.
			if ((codProd != null) && (comp.codProd != null) && (codProd.longValue() == comp.codProd.longValue()))
				if ((controle != null) && (controle.equals(comp.controle)))
					return true;

			return false;

		}

		/**
		 * @return the camadas
		 */
		public BigDecimal getCamadas() {
			return camadas;
		}

		/**
		 * @return the codLocal
		 */
		public BigDecimal getCodLocal() {
			return codLocal;
		}

		/**
		 * @return the codProd
		 */
		public BigDecimal getCodProd() {
			return codProd;
		}

		/**
		 * @return the codVol
		 */
		public String getCodVol() {
			return codVol;
		}

		/**
		 * @return the controle
		 */
		public String getControle() {
			return controle;
		}

		/**
		 * @return the lastro
		 */
		public BigDecimal getLastro() {
			return lastro;
		}

		@Override
		public int hashCode() {
			// The hash is built from the concatenated text of controle and codProd, so a null
			// field contributes the text "null" rather than failing.
			return (controle + codProd).hashCode();
		}

		/**
		 * @param camadas
		 *            the camadas to set
		 */
		public void setCamadas(BigDecimal camadas) {
			this.camadas = camadas;
		}

		/**
		 * @param codLocal
		 *            the codLocal to set
		 */
		public void setCodLocal(BigDecimal codLocal) {
			this.codLocal = codLocal;
		}

		/**
		 * @param codProd
		 *            the codProd to set
		 */
		public void setCodProd(BigDecimal codProd) {
			this.codProd = codProd;
		}

		/**
		 * @param codVol
		 *            the codVol to set
		 */
		public void setCodVol(String codVol) {
			this.codVol = codVol;
		}

		/**
		 * @param controle
		 *            the controle to set
		 */
		public void setControle(String controle) {
			this.controle = controle;
		}

		/**
		 * @param lastro
		 *            the lastro to set
		 */
		public void setLastro(BigDecimal lastro) {
			this.lastro = lastro;
		}

		@Override
		public String toString() {
			return "[" + codProd + "," + controle + "]";
		}

	}

	/**
	 * Plain holder for the fields read from a DataMatrix code. All values are kept as text,
	 * validade included.
	 */
	public static class DataMatrix implements IDataMatrix {

		private String gtin;

		private String regAnvisa;

		private String serial;

		private String validade;

		private String lote;

		@Override
		public String getGtin() {
			return gtin;
		}

		@Override
		public void setGtin(String gtin) {
			this.gtin = gtin;
		}

		@Override
		public String getRegAnvisa() {
			return regAnvisa;
		}

		@Override
		public void setRegAnvisa(String regAnvisa) {
			this.regAnvisa = regAnvisa;
		}

		@Override
		public String getSerial() {
			return serial;
		}

		@Override
		public void setSerial(String serial) {
			this.serial = serial;
		}

		@Override
		public String getValidade() {
			return validade;
		}

		@Override
		public void setValidade(String validade) {
			this.validade = validade;
		}

		/**
		 * @return the lote
		 */
		@Override
		public String getLote() {
			return lote;
		}

		/**
		 * @param lote
		 *            the lote to set
		 */
		@Override
		public void setLote(String lote) {
			this.lote = lote;
		}

		@Override
		public String toString() {
			// Keeps the default identity-based text from Object, not the field values.
			return super.toString();
		}
	}

	/**
	 * Address codes for special stock destinations, each set independently and possibly null.
	 */
	public static class EnderecosEspeciais implements IEnderecosEspeciais {
		private BigDecimal codEndPerda;
		private BigDecimal codEndSobra;
		private BigDecimal codEndDivergencia;
		private BigDecimal codEndAvaria;
		private BigDecimal codEndArmIndef;
		private BigDecimal codEndGarantia;

		public EnderecosEspeciais(BigDecimal codEndPerda, BigDecimal codEndSobra, BigDecimal codEndDivergencia,
								  BigDecimal codEndAvaria, BigDecimal codEndArmIndef, BigDecimal codEndGarantia) {
			this.codEndPerda = codEndPerda;
			this.codEndSobra = codEndSobra;
			this.codEndDivergencia = codEndDivergencia;
			this.codEndAvaria = codEndAvaria;
			this.codEndArmIndef = codEndArmIndef;
			this.codEndGarantia = codEndGarantia;
		}

		/**
		 * @return the codEndAvaria
		 */
		@Override
		public BigDecimal getCodEndAvaria() {
			return codEndAvaria;
		}

		/**
		 * @return the codEndDivergencia
		 */
		@Override
		public BigDecimal getCodEndDivergencia() {
			return codEndDivergencia;
		}

		/**
		 * @return the codEndPerda
		 */
		@Override
		public BigDecimal getCodEndPerda() {
			return codEndPerda;
		}

		/**
		 * @return the codEndSobra
		 */
		@Override
		public BigDecimal getCodEndSobra() {
			return codEndSobra;
		}

		/**
		 * @return the codEndArmIndef
		 */
		@Override
		public BigDecimal getCodEndArmIndef() {
			return codEndArmIndef;
		}

		/**
		 * @param codEndAvaria
		 *            the codEndAvaria to set
		 */
		@Override
		public void setCodEndAvaria(BigDecimal codEndAvaria) {
			this.codEndAvaria = codEndAvaria;
		}

		/**
		 * @param codEndDivergencia
		 *            the codEndDivergencia to set
		 */
		@Override
		public void setCodEndDivergencia(BigDecimal codEndDivergencia) {
			this.codEndDivergencia = codEndDivergencia;
		}

		/**
		 * @param codEndPerda
		 *            the codEndPerda to set
		 */
		@Override
		public void setCodEndPerda(BigDecimal codEndPerda) {
			this.codEndPerda = codEndPerda;
		}

		/**
		 * @param codEndSobra
		 *            the codEndSobra to set
		 */
		@Override
		public void setCodEndSobra(BigDecimal codEndSobra) {
			this.codEndSobra = codEndSobra;
		}

		/**
		 * @param codEndArmIndef
		 *            the codEndArmIndef to set
		 */
		@Override
		public void setCodEndArmIndef(BigDecimal codEndArmIndef) {
			this.codEndArmIndef = codEndArmIndef;
		}

		/**
		 * @return the codEndGarantia
		 */
		@Override
		public BigDecimal getCodEndGarantia() {
			return codEndGarantia;
		}

		/**
		 * @param codEndGarantia
		 *            the codEndGarantia to set
		 */
		@Override
		public void setCodEndGarantia(BigDecimal codEndGarantia) {
			this.codEndGarantia = codEndGarantia;
		}

	}

	/**
	 * Key of an ItemTarefa row, used both for lookup and as a hash key.
	 */
	public static class ItemTarefaPK implements IItemTarefaPK {

		private BigDecimal nuTarefa;
		private BigDecimal sequencia;
		private int hash;

		public ItemTarefaPK(BigDecimal nuTarefa, BigDecimal sequencia) {
			super();
			this.nuTarefa = nuTarefa;
			this.sequencia = sequencia;
			// The hash is fixed at construction from the values given here, with null taken as
			// zero. For example, nuTarefa 10 and sequencia 2 hash the string "10:2".
			hash = (BigDecimalUtil.getValueOrZero(this.nuTarefa).toString() + ":" + BigDecimalUtil.getValueOrZero(this.sequencia).toString()).hashCode();
		}

		@Override
		public PersistentLocalEntity findEntity(EntityFacade dwfEntityFacade) throws Exception {
			// The key array must match the entity's primary key order: nuTarefa, then sequencia.
			return dwfEntityFacade.findEntityByPrimaryKey("ItemTarefa", new Object[] { this.nuTarefa, this.sequencia });
		}

		@Override
		public boolean equals(Object obj) {
			ItemTarefaPK itt = (ItemTarefaPK) obj;
			// Both sides go through getValueOrZero, so a null nuTarefa or sequencia matches 0 in
			// equality, in line with the hash built in the constructor.
			boolean mesmoNutarefa = BigDecimalUtil.getValueOrZero(nuTarefa).intValue() == BigDecimalUtil.getValueOrZero(itt.nuTarefa).intValue();
			boolean mesmaSequencia = BigDecimalUtil.getValueOrZero(sequencia).intValue() == BigDecimalUtil.getValueOrZero(itt.sequencia).intValue();
			return (mesmoNutarefa && mesmaSequencia);
		}

		@Override
		public int hashCode() {
			return hash;
		}

	};

	/**
	 * Full key of a stock-by-address row: company, local, controle, address, product, volume and
	 * partner.
	 */
	public static class EstoqueEnderecoPK implements IEstoqueEnderecoPK {
		private BigDecimal codEmp;
		private BigDecimal codLocal;
		private String controle;
		private BigDecimal codEnd;
		private BigDecimal codProd;
		private String codVol;
		private BigDecimal codParc;

		public EstoqueEnderecoPK(BigDecimal codEmp, BigDecimal codLocal, String controle, BigDecimal codEnd,
				BigDecimal codProd, String codVol, BigDecimal codParc) {
			super();
			this.codEmp = codEmp;
			this.codLocal = codLocal;
			this.controle = controle;
			this.codEnd = codEnd;
			this.codProd = codProd;
			this.codVol = codVol;
			this.codParc = codParc;
		}

		/**
		 * Builds the key from an ItemTarefa VO, fetching the partner from its Tarefa.
		 */
		public EstoqueEnderecoPK(DynamicVO itemTarefaVO, boolean noEnderecoOrigem) {
			codEmp = itemTarefaVO.asBigDecimal("CODEMP");
			codLocal = itemTarefaVO.asBigDecimal("CODLOCAL");
			controle = ComercialUtils.trimControleEstoque(itemTarefaVO.asString("CONTROLE"));
			// noEnderecoOrigem picks the origin address and origin volume; otherwise the
			// destination pair is used. The two fields always come from the same side.
			codEnd = noEnderecoOrigem ? itemTarefaVO.asBigDecimal("CODENDORIGEM") : itemTarefaVO.asBigDecimal("CODENDDESTINO");
			codProd = itemTarefaVO.asBigDecimal("CODPROD");
			codVol = noEnderecoOrigem ? itemTarefaVO.asString("CODVOLORIG") : itemTarefaVO.asString("CODVOLDEST");
			// codParc comes from the owning Tarefa row, looked up by NUTAREFA (zero when null). A
			// missing Tarefa leaves codParc at zero rather than failing the key.
			try {
				final DynamicVO tarefaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Tarefa",
						itemTarefaVO.asBigDecimalOrZero("NUTAREFA"));
				codParc = tarefaVO.asBigDecimalOrZero("CODPARC");
			} catch (final FinderException ex) {
				codParc = BigDecimal.ZERO;
			} catch (final Exception ex) {
				// Any other lookup failure is registered under its error code and rethrown
				// unchecked, with the original exception kept as the cause.
				IllegalStateException ex2 = (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E06374",
						new IllegalStateException(ex.getMessage()));
				ex2.initCause(ex);
				throw ex2;
			}
		}

		/**
		 * Same as the two-argument constructor, but the caller supplies codParc, so no Tarefa
		 * lookup is done.
		 */
		public EstoqueEnderecoPK(DynamicVO itemTarefaVO, boolean noEnderecoOrigem, BigDecimal codParc) {
			codEmp = itemTarefaVO.asBigDecimal("CODEMP");
			codLocal = itemTarefaVO.asBigDecimal("CODLOCAL");
			controle = ComercialUtils.trimControleEstoque(itemTarefaVO.asString("CONTROLE"));
			codEnd = noEnderecoOrigem ? itemTarefaVO.asBigDecimal("CODENDORIGEM") : itemTarefaVO.asBigDecimal("CODENDDESTINO");
			codProd = itemTarefaVO.asBigDecimal("CODPROD");
			codVol = noEnderecoOrigem ? itemTarefaVO.asString("CODVOLORIG") : itemTarefaVO.asString("CODVOLDEST");
			this.codParc = codParc;
		}

		/**
		 * Fields stay null until set by a builder or the setters.
		 */
		public EstoqueEnderecoPK() {
		}

		public static EstoqueEnderecoPK montaPorEndDestino(DynamicVO itemTarefaVO) {
			final EstoqueEnderecoPK pk = new EstoqueEnderecoPK();
			pk.codEmp = itemTarefaVO.asBigDecimal("CODEMP");
			pk.codLocal = itemTarefaVO.asBigDecimal("CODLOCAL");
			pk.controle = ComercialUtils.trimControleEstoque(itemTarefaVO.asString("CONTROLE"));
			pk.codEnd = itemTarefaVO.asBigDecimal("CODENDDESTINO");
			pk.codProd = itemTarefaVO.asBigDecimal("CODPROD");
			pk.codVol = itemTarefaVO.asString("CODVOLDEST");
			// Unlike the constructor, codParc is read from the Tarefa already attached to the
			// item, with no lookup. The item VO must carry that reference.
			pk.codParc = itemTarefaVO.asDymamicVO("Tarefa").asBigDecimalOrZero("CODPARC");
			return pk;
		}

		public static EstoqueEnderecoPK montaPorEndOrigem(DynamicVO itemTarefaVO) {
			final EstoqueEnderecoPK pk = new EstoqueEnderecoPK();
			pk.codEmp = itemTarefaVO.asBigDecimal("CODEMP");
			pk.codLocal = itemTarefaVO.asBigDecimal("CODLOCAL");
			pk.controle = ComercialUtils.trimControleEstoque(itemTarefaVO.asString("CONTROLE"));
			pk.codEnd = itemTarefaVO.asBigDecimal("CODENDORIGEM");
			pk.codProd = itemTarefaVO.asBigDecimal("CODPROD");
			pk.codVol = itemTarefaVO.asString("CODVOLORIG");
			pk.codParc = itemTarefaVO.asDymamicVO("Tarefa").asBigDecimalOrZero("CODPARC");
			return pk;
		}

		public static EstoqueEnderecoPK montaPorEstoque(DynamicVO estoqueEnderecoVO) {
			final EstoqueEnderecoPK pk = new EstoqueEnderecoPK();
			pk.codEmp = estoqueEnderecoVO.asBigDecimal("CODEMP");
			pk.codLocal = estoqueEnderecoVO.asBigDecimal("CODLOCAL");
			pk.controle = ComercialUtils.trimControleEstoque(estoqueEnderecoVO.asString("CONTROLE"));
			pk.codEnd = estoqueEnderecoVO.asBigDecimal("CODEND");
			pk.codProd = estoqueEnderecoVO.asBigDecimal("CODPROD");
			pk.codVol = estoqueEnderecoVO.asString("CODVOL");
			// codParc is taken here as read, without the zero default that the task-based builders
			// apply.
			pk.codParc = estoqueEnderecoVO.asBigDecimal("CODPARC");
			return pk;
		}

		@Override
		public boolean equals(Object obj) {
			// Identity is reflective over all seven fields, so every key field, codParc included,
			// takes part in equality and hashing. Changing a field through a setter changes the
			// hash, so an instance held in a hash-based collection must not be modified.
			return EqualsBuilder.reflectionEquals(this, obj);
		}

		@Override
		public EstoqueEnderecoVO find(EntityFacade dwfEntityFacade) throws Exception {
			// The query binds the parameters in this order: CODEMP, CODLOCAL, CODPROD, CONTROLE,
			// CODEND, CODVOL, CODPARC. Only the first row returned is used.
			Collection<DynamicVO> estoqueEndereco = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("EstoqueEndereco",
					"this.CODEMP = ? AND this.CODLOCAL = ? AND this.CODPROD = ? AND this.CONTROLE = ? AND this.CODEND = ? AND this.CODVOL = ? AND this.CODPARC = ?",
					new Object[] { codEmp, codLocal, codProd, WmsHelper.getControle(controle), codEnd, codVol, codParc }));
			EstoqueEnderecoVO estoqueEnderecoVO = null;

			if (!estoqueEndereco.isEmpty()) {

				estoqueEnderecoVO = (EstoqueEnderecoVO) estoqueEndereco.iterator().next().wrapInterface(EstoqueEnderecoVO.class);

				return estoqueEnderecoVO;
			} else {
				// An empty result is registered and thrown as FinderException, so this method
				// never returns null.
				throw (FinderException) SKError.registry(TSLevel.ERROR, "CORE_E06732",
						new FinderException("No foi possvel encontrar o estoque para o produto: " + codProd + "\n" + "cd. local : " + codLocal + "\n"
								+ "empresa: " + codEmp + "\n" + "cd. vol: " + codVol + "\n" + "controle: " + WmsHelper.getControle(controle) + "\n" + "endereo: "
								+ codEnd + "\n" + "parceiro: " + codParc));
			}
		}

		/**
		 * @return the codEmp
		 */
		@Override
		public BigDecimal getCodEmp() {
			return codEmp;
		}

		/**
		 * @return the codEnd
		 */
		@Override
		public BigDecimal getCodEnd() {
			return codEnd;
		}

		/**
		 * @return the codLocal
		 */
		@Override
		public BigDecimal getCodLocal() {
			return codLocal;
		}

		/**
		 * @return the codParc
		 */
		@Override
		public BigDecimal getCodParc() {
			return codParc;
		}

		/**
		 * @return the codProd
		 */
		@Override
		public BigDecimal getCodProd() {
			return codProd;
		}

		/**
		 * @return the codVol
		 */
		@Override
		public String getCodVol() {
			return codVol;
		}

		/**
		 * @return the controle
		 */
		@Override
		public String getControle() {
			return controle;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * br.com.meldaria.modelcore.helper.wms.IEstoqueEnderecoPK#getPk()
		 */
		@Override
		public Object[] getPk() {
			// This array uses a different field order from the query in find(). Code that reads it
			// by position relies on this order.
			return new Object[] { codEmp, codLocal, controle, codEnd, codProd, codVol, codParc };
		}

		@Override
		public int hashCode() {
			return HashCodeBuilder.reflectionHashCode(this);
		}

		/**
		 * @param codEmp
		 *            the codEmp to set
		 */
		@Override
		public void setCodEmp(BigDecimal codEmp) {
			this.codEmp = codEmp;
		}

		/**
		 * @param codEnd
		 *            the codEnd to set
		 */
		@Override
		public void setCodEnd(BigDecimal codEnd) {
			this.codEnd = codEnd;
		}

		/**
		 * @param codLocal
		 *            the codLocal to set
		 */
		@Override
		public void setCodLocal(BigDecimal codLocal) {
			this.codLocal = codLocal;
		}

		/**
		 * @param codParc
		 *            the codParc to set
		 */
		@Override
		public void setCodParc(BigDecimal codParc) {
			this.codParc = codParc;
		}

		/**
		 * @param codProd
		 *            the codProd to set
		 */
		@Override
		public void setCodProd(BigDecimal codProd) {
			this.codProd = codProd;
		}

		/**
		 * @param codVol
		 *            the codVol to set
		 */
		@Override
		public void setCodVol(String codVol) {
			this.codVol = codVol;
		}

		/**
		 * @param controle
		 *            the controle to set
		 */
		@Override
		public void setControle(String controle) {
			// Only this setter trims controle through trimControleEstoque. The seven-argument
			// constructor stores controle exactly as given.
			this.controle = ComercialUtils.trimControleEstoque(controle);
		}
	}

	/**
	 * Groups stock adjustments by company, local, product, volume and controle.
	 */
	public static class ProdutoEstoqueAjuste implements IProdutoEstoqueAjuste {

		private BigDecimal codEmp;
		private BigDecimal codLocal;
		private BigDecimal codProd;
		private String codVol;
		private String controle;
		private BigDecimal codParc;

		public ProdutoEstoqueAjuste(BigDecimal codEmp, BigDecimal codLocal, BigDecimal codProd, String codVol,
				String controle, BigDecimal codParc) {
			super();
			this.codEmp = codEmp;
			this.codLocal = codLocal;
			this.codProd = codProd;
			this.codVol = codVol;
			this.controle = controle;
			this.codParc = codParc;
		}

		/**
		 * Only the static builder uses this, and it fills every field.
		 */
		private ProdutoEstoqueAjuste() {
		}

		public static ProdutoEstoqueAjuste montaPorInfoEndereco(Map<String, Object> infoEndereco) {
			final ProdutoEstoqueAjuste endEstoqueAjuste = new ProdutoEstoqueAjuste();
			// Missing numeric keys become zero and missing text keys become a single space. A
			// present value that is not a BigDecimal fails the cast.
			endEstoqueAjuste.codEmp = infoEndereco.get("CODEMP") == null ? BigDecimal.ZERO : (BigDecimal) infoEndereco.get("CODEMP");
			endEstoqueAjuste.codLocal = infoEndereco.get("CODLOCAL") == null ? BigDecimal.ZERO : (BigDecimal) infoEndereco.get("CODLOCAL");
			endEstoqueAjuste.codProd = infoEndereco.get("CODPROD") == null ? BigDecimal.ZERO : (BigDecimal) infoEndereco.get("CODPROD");
			endEstoqueAjuste.controle = infoEndereco.get("CONTROLE") == null ? " " : infoEndereco.get("CONTROLE").toString();
			endEstoqueAjuste.codVol = infoEndereco.get("CODVOL") == null ? " " : infoEndereco.get("CODVOL").toString();
			endEstoqueAjuste.codParc = infoEndereco.get("CODPARC") == null ? BigDecimal.ZERO : (BigDecimal) infoEndereco.get("CODPARC");
			return endEstoqueAjuste;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// codParc is left out of both hashCode and equals, so adjustments that differ only in
			// partner count as the same entry.
			result = prime * result + ((codEmp == null) ? 0 : codEmp.hashCode());
			result = prime * result + ((codLocal == null) ? 0 : codLocal.hashCode());
			result = prime * result + ((codProd == null) ? 0 : codProd.hashCode());
			result = prime * result + ((codVol == null) ? 0 : codVol.hashCode());
			result = prime * result + ((controle == null) ? 0 : controle.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			final ProdutoEstoqueAjuste other = (ProdutoEstoqueAjuste) obj;
			if (codEmp == null) {
				if (other.codEmp != null) {
					return false;
				}
			} else if (!codEmp.equals(other.codEmp)) {
				return false;
			}
			if (codLocal == null) {
				if (other.codLocal != null) {
					return false;
				}
			} else if (!codLocal.equals(other.codLocal)) {
				return false;
			}
			if (codProd == null) {
				if (other.codProd != null) {
					return false;
				}
			} else if (!codProd.equals(other.codProd)) {
				return false;
			}
			if (codVol == null) {
				if (other.codVol != null) {
					return false;
				}
			} else if (!codVol.equals(other.codVol)) {
				return false;
			}
			if (controle == null) {
				if (other.controle != null) {
					return false;
				}
			} else if (!controle.equals(other.controle)) {
				return false;
			}
			return true;
		}

		/**
		 * @return the codEmp
		 */
		@Override
		public BigDecimal getCodEmp() {
			return codEmp;
		}

		/**
		 * @param codEmp
		 *            the codEmp to set
		 */
		@Override
		public void setCodEmp(BigDecimal codEmp) {
			this.codEmp = codEmp;
		}

		/**
		 * @return the codLocal
		 */
		@Override
		public BigDecimal getCodLocal() {
			return codLocal;
		}

		/**
		 * @param codLocal
		 *            the codLocal to set
		 */
		@Override
		public void setCodLocal(BigDecimal codLocal) {
			this.codLocal = codLocal;
		}

		/**
		 * @return the codProd
		 */
		@Override
		public BigDecimal getCodProd() {
			return codProd;
		}

		/**
		 * @param codProd
		 *            the codProd to set
		 */
		@Override
		public void setCodProd(BigDecimal codProd) {
			this.codProd = codProd;
		}

		/**
		 * @return the codVol
		 */
		@Override
		public String getCodVol() {
			return codVol;
		}

		/**
		 * @param codVol
		 *            the codVol to set
		 */
		@Override
		public void setCodVol(String codVol) {
			this.codVol = codVol;
		}

		/**
		 * @return the controle
		 */
		@Override
		public String getControle() {
			return controle;
		}

		/**
		 * @param controle
		 *            the controle to set
		 */
		@Override
		public void setControle(String controle) {
			this.controle = controle;
		}

		/**
		 * @return the codParc
		 */
		@Override
		public BigDecimal getCodParc() {
			return codParc;
		}

		/**
		 * @param codParc
		 *            the codParc to set
		 */
		@Override
		public void setCodParc(BigDecimal codParc) {
			this.codParc = codParc;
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

	/**
	 * Reverses a WMS outbound note by reserving the dock, recreating a receipt with its items,
	 * returning stock and cancelling any separation. Any failure frees the dock and rethrows.
	 */
	@Override
    public void processarEstornoSaidaWMS(DynamicVO cabVO, Timestamp dtRecebimento, BigDecimal codDoca) throws Exception {        
		// This local hides the static field of the same name. The catch block uses this local.
		EntityFacade dwfEntityFacade = CacheCenter.getInstance().getEntityFacade();
        try {

            // Atualiza a doca
            PersistentLocalEntity docaEntity = dwfEntityFacade.findEntityByPrimaryKey("Doca", codDoca);
            DynamicVO docaVO = (DynamicVO) docaEntity.getValueObject();
            docaVO.setProperty("SITUACAO", "R");
            docaEntity.setValueObject((EntityVO) docaVO);

            // Gerar recebimento e notas recebimento
            // Buscando nota original
            BigDecimal nuNotaOriginal = null;
            BigDecimal notaDevolucaoWMS = cabVO.asBigDecimal("NUNOTA");
            BigDecimal nuNotaModelo = null;

            Collection<DynamicVO> notasOriginaisVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CompraVendavariosPedido", "this.NUNOTA = ? AND this.NUNOTAORIG <> this.NUNOTA ", new Object[]{notaDevolucaoWMS}));
            
            
            // The meaning of notasOriginaisVO changes here. With no linked origin note it is
            // reloaded as the devolution's own ItemNota rows, and the loop below then reads
            // SEQUENCIA/QTDNEG instead of SEQUENCIAORIG/QTDATENDIDA.
            if(notasOriginaisVO.isEmpty()){ 
            	nuNotaModelo =  criaNotaParaEstonoWMS(notaDevolucaoWMS, cabVO.asBigDecimal("CODEMP"));
                notasOriginaisVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[]{notaDevolucaoWMS}));
            }else{
            	   // Only the first row's NUNOTAORIG is used, so every receipt item is attached to
            	   // that single origin note.
            	   nuNotaOriginal = notasOriginaisVO.iterator().next().asBigDecimal("NUNOTAORIG");                                
            }

            DynamicVO recebimentoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Recebimento");
            // Exactly one of nuNotaOriginal and nuNotaModelo is set at this point. The generated
            // note number can be zero but not null.
            recebimentoVO.setProperty("NUNOTA", nuNotaOriginal != null ? nuNotaOriginal : nuNotaModelo);
            recebimentoVO.setProperty("CODDOCA", codDoca);
            recebimentoVO.setProperty("CODENDDOCA", docaVO.asBigDecimal("CODEND"));
            recebimentoVO.setProperty("DTRECEBIMENTO", dtRecebimento == null ? TimeUtils.clearTime(new Timestamp(System.currentTimeMillis())) : dtRecebimento);
            recebimentoVO.setProperty("SITUACAO", BigDecimal.ZERO);
            recebimentoVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
            recebimentoVO.setProperty("DTALTER", TimeUtils.getNow());
            recebimentoVO.setProperty("OBSERVACAO", "Recebimento gerado por Cancelamento/Exclus\u00e3o de Nota de Devolu\u00e7\u00e3o de Compra n\u00famero " +  notaDevolucaoWMS);           	

            String permConfParcialWMS = cabVO.asDymamicVO("TipoOperacao").asString("PERMCONFPARCIALWMS");

            // Partial conference "S" gives CONFFINAL "N". Null or any other value gives "S".
            recebimentoVO.setProperty("CONFFINAL", "S".equals(permConfParcialWMS) ? "N" : "S");
            recebimentoVO.setProperty("USACONFPARCIAL", permConfParcialWMS);
            
            if(nuNotaModelo!= null){
            	// Set only when the receipt points at the generated adjustment note.
            	recebimentoVO.setProperty("TIPONOTA", BigDecimal.valueOf(2L));
            }
            
            dwfEntityFacade.createEntity("Recebimento", (EntityVO) recebimentoVO);
            // Read only after createEntity, because the child rows below are keyed by this number.
            BigDecimal nuRecebimento = recebimentoVO.asBigDecimal("NURECEBIMENTO");

            DynamicVO notasRecebimentoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("NotasRecebimento");
            notasRecebimentoVO.setProperty("NURECEBIMENTO", nuRecebimento);
            notasRecebimentoVO.setProperty("NUNOTA", nuNotaOriginal != null ? nuNotaOriginal : nuNotaModelo);
            dwfEntityFacade.createEntity("NotasRecebimento", (EntityVO) notasRecebimentoVO);

            // The receipt sequence counts 1, 2, 3 per row and is independent of SEQNOTA, the
            // note's own item sequence.
            int sequencia = 1;
            for(DynamicVO notaOriginalVO:notasOriginaisVO) {
                DynamicVO itemNotaRecebimentoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNotaRecebimento");
                itemNotaRecebimentoVO.setProperty("NURECEBIMENTO", nuRecebimento);
                itemNotaRecebimentoVO.setProperty("SEQUENCIA", BigDecimal.valueOf(sequencia));
                if(nuNotaOriginal!= null){
                	itemNotaRecebimentoVO.setProperty("NUNOTA", nuNotaOriginal);
                    itemNotaRecebimentoVO.setProperty("SEQNOTA", notaOriginalVO.asBigDecimal("SEQUENCIAORIG"));
                    itemNotaRecebimentoVO.setProperty("QTDWMS", notaOriginalVO.asBigDecimal("QTDATENDIDA"));            
                }else {
                	itemNotaRecebimentoVO.setProperty("NUNOTA", nuNotaModelo);
                    itemNotaRecebimentoVO.setProperty("SEQNOTA", notaOriginalVO.asBigDecimal("SEQUENCIA"));
                    itemNotaRecebimentoVO.setProperty("QTDWMS", notaOriginalVO.asBigDecimal("QTDNEG"));
                }
                dwfEntityFacade.createEntity("ItemNotaRecebimento", (EntityVO) itemNotaRecebimentoVO);

                sequencia++;
            }
            
            
            // With an origin note, the devolution's own stock rows are reversed. With a generated
            // note, that note's rows are reversed instead.
            Collection<PersistentLocalEntity> estoquesDevolucoes = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("EstoqueNotaProduto", "this.NUNOTA = ? ", new Object[]{(nuNotaOriginal != null ? notaDevolucaoWMS : nuNotaModelo)}));
            
            for(PersistentLocalEntity estoqueDevolucaoEntity:estoquesDevolucoes) {
            	
                DynamicVO estoqueDevolucaoVO = (DynamicVO) estoqueDevolucaoEntity.getValueObject();
                BigDecimal codEmp = estoqueDevolucaoVO.asBigDecimal("CODEMP");
                BigDecimal codProd = estoqueDevolucaoVO.asBigDecimal("CODPROD");
                BigDecimal codEnd = estoqueDevolucaoVO.asBigDecimal("CODEND");
                String controle = ComercialUtils.trimControleEstoque(estoqueDevolucaoVO.asString("CONTROLE"));
                String codVol = estoqueDevolucaoVO.asString("CODVOL");                
                BigDecimal estoque = estoqueDevolucaoVO.asBigDecimal("ESTOQUE");
                BigDecimal estoqueVolPad = estoqueDevolucaoVO.asBigDecimal("ESTOQUEVOLPAD");                
	            BigDecimal nuNota = estoqueDevolucaoVO.asBigDecimal("NUNOTA");
	            
	            // Devolucoes de compra nao atualizam o estoque aqui
	            if(!isDevolucaoCompra(nuNota)) {
	            	
		            EstoqueEnderecoPK estoquePK = new EstoqueEnderecoPK(codEmp, BigDecimal.ZERO, controle, codEnd, codProd, codVol, BigDecimal.ZERO);
		            AtualizadorEstoque atualizador = CacheCenter.getInstance().getAtualizadorEstoque();
		
		            // The updater is reset before each row so no PK or quantity from an earlier
		            // use carries into this one.
		            atualizador.reset();
		            atualizador.setPK(estoquePK);
		            atualizador.setEstoque(estoque);
		            atualizador.setEstVolPad(estoqueVolPad);
		            atualizador.adicionarEstoque();
		            // The row is removed only after its stock was added back. If adicionarEstoque
		            // throws, the row stays and the catch below runs.
		            estoqueDevolucaoEntity.remove();
	            }
	            
            }

            BigDecimal nuSeparacao = NativeSql.getBigDecimal("NUSEPARACAO", "TGWSXN", "NUNOTA = ?", cabVO.asBigDecimal("NUNOTA"));
            // A null or zero NUSEPARACAO means the note has no separation, so nothing is
            // cancelled.
            if(!BigDecimalUtil.isNullOrZero(nuSeparacao)) {
            	PersistentLocalEntity separacaoPorNota = dwfEntityFacade.findEntityByPrimaryKey("NotaSeparacao", new Object[]{cabVO.asBigDecimal("NUNOTA"), nuSeparacao});
                DynamicVO separacaoPorNotaVO = (DynamicVO) separacaoPorNota.getValueObject();
                separacaoPorNotaVO.setProperty("STATUSNOTA", "C");
                separacaoPorNota.setValueObject((EntityVO) separacaoPorNotaVO);
                // This removes every ItemNotaWMS row of the separation, not only the rows of this
                // note.
                dwfEntityFacade.removeByCriteria(new FinderWrapper("ItemNotaWMS", "this.NUSEPARACAO = ? ", new Object[]{nuSeparacao}));                   
            }
            
            
        } catch(Exception e) {
            // This undoes the "R" set on the dock at the start, then rethrows. Only e.getMessage()
            // survives in the wrapped exception.
            PersistentLocalEntity docaEntity = dwfEntityFacade.findEntityByPrimaryKey("Doca", codDoca);
            DynamicVO docaVO = (DynamicVO) docaEntity.getValueObject();
            docaVO.setProperty("SITUACAO", "L");
            docaEntity.setValueObject((EntityVO) docaVO);

            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05120", new Exception("Recebimento n\u00e3o gerado: " + e.getMessage()));
        }
    }

	@Override
	public BigDecimal criaNotaParaEstonoWMS(BigDecimal notaDevolucaoWMS, BigDecimal codEmpresa) throws Exception {
		//Monta o barramento das regras de confirmacao da CAC
		BarramentoRegra.build(br.com.meldaria.modelcore.comercial.centrais.CACHelper.class, "regrasConfirmacaoCAC.xml", AuthenticationInfo.getCurrent());
		EntityFacade dwfEntityFacade = CacheCenter.getInstance().getEntityFacade();
		
		BigDecimal nuNotaGerencial = null;
		String nuNotaCancelada;
		
		Collection<DynamicVO> notasOriginaisVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[]{notaDevolucaoWMS}));
		Collection<DynamicVO> notasGerenciaisVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("EmpresaFinanceiro", "this.CODEMP = ?", new Object[] {codEmpresa}));
		Collection<DynamicVO> itensNotaAjusteCompra = new ArrayList<DynamicVO>();
		CabecalhoNotaVO cabVO;
		DynamicVO cabNotaCancelada, itemVO, novaCabVO, topCompraVO;
		CACHelper cacHelper;
		BigDecimal nuNota;
		Collection<PrePersistEntityState> itensNota; 
		// The partner stays zero and the item list stays empty when the devolution has no ItemNota
		// rows. The adjustment note is then created with CODPARC 0 and no items.
		CodParcItemVO itemNotaAjusteCompra = new CodParcItemVO(BigDecimal.ZERO, new ArrayList<DynamicVO>());
		
		if (notasGerenciaisVO.isEmpty() ) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05121", new Exception("Imposs\u00edvel cancelar. Nota original n\u00e3o localizada e modelo de nota gerencial n\u00e3o cadastrada nas configura\u00e7\u00f5es de empresa."));
			
		} else {
			
			//busca Modelo da Nota gerencial nas configurações da empresa.
			nuNotaGerencial = notasGerenciaisVO.iterator().next().asBigDecimal("MODESTCPAWMS");
			
			//Obtem dados das notas selecionadas para cancelamento/exclusão
			for(DynamicVO notasSelecionadasParaCancelamento: notasOriginaisVO) {
				// Every item has the same NUNOTA, so this lookup repeats per item and the last
				// CODPARC read wins.
				nuNotaCancelada = notasSelecionadasParaCancelamento.asBigDecimal("NUNOTA").toString();
				cabNotaCancelada = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] {nuNotaCancelada});
				
				//cria o Item da nota de ajuste em relação ao item da nota selecionada para cancelamento/exclusão
				itemVO = buildItemNotaAjuste(dwfEntityFacade, notasSelecionadasParaCancelamento);
				itensNotaAjusteCompra.add(itemVO);
				itemNotaAjusteCompra.setCodParc(cabNotaCancelada.asBigDecimal("CODPARC"));
				itemNotaAjusteCompra.setItemVO(itensNotaAjusteCompra);
			
			}
		}
		
		// Obtem Dados do Modelo de Nota Ajuste que sera utilizado para ajustar estoque.
		cabVO = (CabecalhoNotaVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNotaGerencial, CabecalhoNotaVO.class);
		//Cria um novo Cabecalho com base do cabecalho encontrado acima.
		novaCabVO = getNovoCabecalhoNota(cabVO);
		
		// TIPMOV and CODTIPOPER come from the model's operation type. Only the partner comes from
		// the cancelled note.
		topCompraVO = (DynamicVO) cabVO.getTipoOperacao();

		/*
		 * Tipo de movimento e tipo de operacao do modelo; parceiro da nota cancelada.
		 */
		novaCabVO.setProperty("TIPMOV", topCompraVO.asString("TIPMOV"));
		novaCabVO.setProperty("CODPARC", itemNotaAjusteCompra.getCodParc());
		novaCabVO.setProperty("CODTIPOPER", topCompraVO.asBigDecimal("CODTIPOPER"));
		
		CAC: {
			
			// Cria o cabecalho da nota de ajuste e guarda o NUNOTA gerado.
			cacHelper = new CACHelper();
			cacHelper.incluirAlterarCabecalho(ServiceContext.getCurrent(), PrePersistEntityState.build(dwfEntityFacade, "CabecalhoNota", novaCabVO, null, null));
			// The generated NUNOTA is read after incluirAlterarCabecalho; it becomes zero if none
			// was set.
			nuNota = novaCabVO.asBigDecimalOrZero("NUNOTA");
			
			itensNota = new ArrayList<PrePersistEntityState>();
			
			DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", new Object[]{ codEmpresa });
			
			for(DynamicVO itemVO2 : itemNotaAjusteCompra.itemVO) {
				// Key, NUNOTA and SEQUENCIA are cleared so each item is inserted as new under
				// nuNota.
				itemVO2.setPrimaryKey(null);
				itemVO2.setProperty("NUNOTA", null);
				itemVO2.setProperty("SEQUENCIA", null);
				
				
				//adiciona ao item o local do estoque
				if(produtoUtilizaLocal(dwfEntityFacade, itemVO2.asBigDecimal("CODPROD"))) {
					// A missing WMSLOCALAJEST becomes zero. Products that do not use a local
					// always get zero.
					itemVO2.setProperty("CODLOCALORIG", empresaVO.asBigDecimalOrZero("WMSLOCALAJEST"));
				}else {
					itemVO2.setProperty("CODLOCALORIG", BigDecimal.ZERO);
				}
				
				itensNota.add(PrePersistEntityState.build(dwfEntityFacade, "ItemNota", itemVO2, null, null));
			}
			
			cacHelper.incluirAlterarItem(nuNota, AuthenticationInfo.getCurrent(), itensNota, true);
			
		}
		
		return nuNota;
	}

	private boolean produtoUtilizaLocal(EntityFacade dwfEntityFacade, BigDecimal codProd) throws Exception {
		DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{ codProd });
		// Only "S" counts; null or any other value returns false.
		return "S".equals(produtoVO.asString("USALOCAL"));
	}

	/**
	 * Only product, company, control, volume and quantity are copied. All other item fields keep
	 * their defaults.
	 */
	private DynamicVO buildItemNotaAjuste(EntityFacade dwfEntityFacade, DynamicVO notasSelecionadasParaCancelamento) throws Exception {
		DynamicVO itemVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNota");
		
		itemVO.setProperty("CODPROD", notasSelecionadasParaCancelamento.asBigDecimal("CODPROD"));
		itemVO.setProperty("CODEMP", notasSelecionadasParaCancelamento.asBigDecimal("CODEMP"));
		itemVO.setProperty("CONTROLE", notasSelecionadasParaCancelamento.asString("CONTROLE"));
		itemVO.setProperty("CODVOL", notasSelecionadasParaCancelamento.asString("CODVOL"));
		itemVO.setProperty("QTDNEG", notasSelecionadasParaCancelamento.asBigDecimal("QTDNEG"));
		
		itemVO.setAceptTransientProperties(true);
		
		return itemVO;
	}

	/**
	 * Holds the partner for the adjustment note together with the items to insert.
	 */
	private static class CodParcItemVO {

		private BigDecimal codParc;
		private Collection<DynamicVO> itemVO;

		public CodParcItemVO(BigDecimal codParc, Collection<DynamicVO> itemVO) {
			this.codParc = codParc;
			this.itemVO = itemVO;
		}

		public Collection<DynamicVO> getItemVO() {
			return itemVO;
		}

		public void setItemVO(Collection<DynamicVO> itemVO) {
			this.itemVO = itemVO;
		}

		public BigDecimal getCodParc() {
			return codParc;
		}

		public void setCodParc(BigDecimal codParc) {
			this.codParc = codParc;
		}

	}

	/**
	 * Returns true only when the first row's TIPMOV is "E". No matching stock or header row gives
	 * false. The operation type is matched on the version recorded in the header (DHTIPOPER =
	 * DHALTER).
	 */
	private boolean isDevolucaoCompra(BigDecimal nuNota) throws Exception {
		
		JdbcWrapper jdbc = null;
	    NativeSql queCabecalhoNota;
	    ResultSet rsCabecalhoNota = null;

	    try {
	        jdbc = dwfEntityFacade.getJdbcWrapper();
	        queCabecalhoNota = new NativeSql(jdbc);
	        queCabecalhoNota.appendSql(" SELECT DISTINCT TOPER.TIPMOV ");
	    	queCabecalhoNota.appendSql("  FROM TGWENP ENP,  ");
	        queCabecalhoNota.appendSql(" \t   TGFCAB CAB,  ");
	        queCabecalhoNota.appendSql("       TGFTOP TOPER ");
	        queCabecalhoNota.appendSql(" WHERE ENP.NUNOTA = :NUNOTA ");  
	        queCabecalhoNota.appendSql("   AND CAB.NUNOTA = :NUNOTA ");
	        queCabecalhoNota.appendSql("   AND CAB.CODTIPOPER = TOPER.CODTIPOPER ");
	        queCabecalhoNota.appendSql("   AND CAB.DHTIPOPER = TOPER.DHALTER ");
	        
	        queCabecalhoNota.setNamedParameter("NUNOTA", nuNota);
	        
	        rsCabecalhoNota = queCabecalhoNota.executeQuery();
	        
	        if (rsCabecalhoNota.next()) {
	        	if ("E".equals(rsCabecalhoNota.getString("TIPMOV"))) {
	                return true;
	            } else {
	                return false;
	            }
	        }

	    } finally {
	        // Only the result set is closed here.
	        JdbcUtils.closeResultSet(rsCabecalhoNota);
	    }
		return false;
	}

   @Override
    public void geraRecontagemDaConferencia(BigDecimal nuConferencia, BigDecimal codEmp, BigDecimal codEndDoca, BigDecimal ordemCarga, Collection<Element> listaRecontagem) throws Exception {
        // Unboxing throws NullPointerException if the parameter returns null.
        boolean paramUtilizaControle = (Boolean) MGECoreParameter.getParameter("com.utiliza.controle");
        PersistentLocalEntity tarefaEntity = insereTarefa(TipoTarefa.CONFERENCIA, codEmp, ordemCarga, nuConferencia);
        DynamicVO tarefaVO = (DynamicVO) tarefaEntity.getValueObject();
        int sequencia = 1;

        for(Element itemRecontagem:listaRecontagem) {
            BigDecimal codProd = XMLUtils.getAttributeAsBigDecimal(itemRecontagem, "CODPROD");
            String controle = ComercialUtils.trimControleEstoque(XMLUtils.getAttributeAsString(itemRecontagem, "CONTROLE"));

            DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{ codProd });
            // Control is ignored when the parameter is off, TIPCONTESTWMS is "N", or TIPCONTEST is
            // "V".
            boolean ignoraControleProduto = !paramUtilizaControle || "N".equals(produtoVO.asString("TIPCONTESTWMS")) || "V".equals(produtoVO.asString("TIPCONTEST"));

            StringBuffer where = new StringBuffer();
            where.append(" this.NUCONFERENCIA = ? ");
            where.append(" AND this.CODPROD = ? ");
            where.append(" AND this.RECONTAGEM = 'N' ");
            where.append(" AND ((? = '*') OR (CONTROLE = ?)) ");

            String controleParaBusca = controle;
            if(ignoraControleProduto) {
                controleParaBusca = "*";
            }

            Object[] params = new Object[]{nuConferencia, codProd, controleParaBusca, controleParaBusca};
            Collection<PersistentLocalEntity> itensConferenciaEntity = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemConferencia", where.toString(), params));

            // Only items not already in recount are marked. A task item is still created when none
            // match.
            for(PersistentLocalEntity itemConferenciaEntity:itensConferenciaEntity) {
                DynamicVO itemConferenciaVO = (DynamicVO) itemConferenciaEntity.getValueObject();
                itemConferenciaVO.setProperty("RECONTAGEM", "S");
                itemConferenciaVO.setProperty("CODUSUDIV", AuthenticationInfo.getCurrent().getUserID());
                itemConferenciaEntity.setValueObject((EntityVO) itemConferenciaVO);
            }

            DynamicVO itemTarefaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemTarefa");
            itemTarefaVO.setProperty("NUTAREFA", tarefaVO.asBigDecimal("NUTAREFA"));
            itemTarefaVO.setProperty("CODEMP", codEmp);
            itemTarefaVO.setProperty("CODLOCAL", BigDecimal.ZERO);
            itemTarefaVO.setProperty("CODPROD", codProd);
            // The task item keeps the real control even when the search ignored it.
            itemTarefaVO.setProperty("CONTROLE", controle);
            // Post-increment gives 1, 2, 3 in the order of listaRecontagem.
            itemTarefaVO.setProperty("SEQUENCIA", BigDecimal.valueOf((long) sequencia++));
            itemTarefaVO.setProperty("CODENDORIGEM", codEndDoca);
            itemTarefaVO.setProperty("CODENDDESTINO", codEndDoca);
            // A recount task moves nothing: quantities are zero, and origin and destination are
            // both the dock address.
            itemTarefaVO.setProperty("QTDORIG", BigDecimal.ZERO);
            itemTarefaVO.setProperty("QTDDEST", BigDecimal.ZERO);
            itemTarefaVO.setProperty("SITUACAO", "A");
            itemTarefaVO.setProperty("TIPTAREFA", "A");
            dwfEntityFacade.createEntity("ItemTarefa", (EntityVO) itemTarefaVO);
        }

    }

	@Override
	public boolean processarLiberacaoDoca(Collection<Element> docas) throws Exception 
	{
		// Starts true and turns false once any doca is actually released, so it returns true only
		// if every doca was already "L", or the collection was empty.
		boolean docaJaLiberada = true;
		DynamicVO docaVO;
		int docaIndefinida = MGECoreParameter.getParameterAsInt("wms.endereco.doca.indefinida");
		boolean separacaoPorAreaConferencia = MGECoreParameter.getParameterAsBoolean("wms.separacao.area.conferencia");
		
		for (Element doca : docas) 
		{
			BigDecimal codDoca = XMLUtils.getAttributeAsBigDecimal(doca, "codDoca");
			// The configured undefined doca is shared by several load orders and is rejected
			// before lookup; the throw ends the loop, leaving earlier docas already processed.
			if (codDoca.intValue() == docaIndefinida) 
			{
				throw SKError.registry(TSLevel.ERROR, "CORE_E05122", new Exception("Doca não pode ser liberada, pois, trata-se de uma doca para múltiplas Ordens de Cargas."));
			}
			docaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Doca", codDoca);
			BigDecimal codEndDoca  = docaVO.asBigDecimal("CODEND");
			String tipoDoca = docaVO.asString("TIPDOCA");
			String situacao = docaVO.asString("SITUACAO");
			// Docas already released are skipped without error.
			if (!"L".equals(situacao)) //Se a doca estiver liberada, ignoro a mesma
			{
				if ("S".equals(tipoDoca) || "A".equals(tipoDoca) || "P".equals(tipoDoca)) //Tipos de doca que podem ser liberados
				{
					// Order matters: pending separations throw before the address stock is
					// removed, and the open-task check runs only after that removal.
					liberarDocaSaida(codDoca, separacaoPorAreaConferencia); //Este método verifica se a mercadoria já foi conferida, ou seja, migrada de local
					limparEstoqueEndereco(codEndDoca);
					if (existeTarefaEmAbertoOrigemOuDestino(codEndDoca)) 
					{
						throw SKError.registry(TSLevel.ERROR, "CORE_E05124", new Exception("Doca não pode ser liberada, pois, existem tarefas pendentes nela."));
					}
					setaDocaLiberada(codDoca);
					docaJaLiberada = false;
				}
				else 
				{
					throw SKError.registry(TSLevel.ERROR, "CORE_E05123", new Exception("Doca não pode ser liberada, pois, seu tipo é inválido."));
				}
			}
		}
		
		return docaJaLiberada;
	}

	/**
	 * Processo para liberar uma doca de saída.
	 * Verificar se o pedido está com todos os seus itens atendidos,
	 * Se ficou pendente e colocar como não pendente.
	 * 
	 * @param codDoca
	 * @param separacaoPorAreaConferencia
	 * @throws Exception
	 */
	private void liberarDocaSaida(BigDecimal codDoca, boolean separacaoPorAreaConferencia) throws Exception 
	{		
		JdbcWrapper jdbc = null;
		ResultSet rsBuscaSeparacaoDoca = null;
		
		try 
		{
			jdbc = dwfEntityFacade.getJdbcWrapper();
			StringBuffer erroMsgBuff = new StringBuffer();
			NativeSql queBuscaSeparacaoPelaDoca = new NativeSql(jdbc);
			queBuscaSeparacaoPelaDoca.loadSql(WmsHelper.class,"queBuscaSeparacaoPelaDoca.sql");
			queBuscaSeparacaoPelaDoca.setNamedParameter("CODDOCA", codDoca);
			rsBuscaSeparacaoDoca = queBuscaSeparacaoPelaDoca.executeQuery();
			while (rsBuscaSeparacaoDoca.next()) 
			{
				BigDecimal nuSeparacao = rsBuscaSeparacaoDoca.getBigDecimal("NUSEPARACAO");
				BigDecimal codEmp = getEmpresaSeparacao(nuSeparacao);
				BigDecimal ordemCarga = rsBuscaSeparacaoDoca.getBigDecimal("ORDEMCARGA");

				// A null or zero company from the separation falls back to CODEMPOC from the doca
				// query row.
				if (BigDecimalUtil.getValueOrZero(codEmp).intValue()==0)
					codEmp = rsBuscaSeparacaoDoca.getBigDecimal("CODEMPOC");
				//Não libera se a ordem de carga ainda não foi totalmente enviada para Expedição
				if (separacaoPorAreaConferencia	&& ordemCarga.intValue() != 0 && !ordemCargaEnviadaWMS(codEmp, ordemCarga)) 
				{
					throw SKError.registry(TSLevel.ERROR, "CORE_E05125", new Exception("Doca não pode ser liberada, pois, a Ordem de Carga: " + ordemCarga + " não foi completamente enviada para expedição."));
				}
				int situacao = rsBuscaSeparacaoDoca.getInt("SITUACAO");
				String destinoFinal = rsBuscaSeparacaoDoca.getString("DESTFINAL");
				// Only situation 5 with final destination "S" advances to 6; situation 5 with any
				// other destination is reported as pending instead.
				if (situacao == 5 && "S".equals(destinoFinal)) // Só mandou para doca (checkout)
				{
					PersistentLocalEntity separacaoEntity = dwfEntityFacade.findEntityByPrimaryKey("Separacao", new Object[] { nuSeparacao });
					DynamicVO separacaoVO = (DynamicVO) separacaoEntity.getValueObject();
					separacaoVO.setProperty("SITUACAO", BigDecimal.valueOf(6));
					separacaoEntity.setValueObject((EntityVO) separacaoVO);
				} 
				else 
				{//Acumula mensagem para separação pendente
					// Messages are accumulated rather than thrown, so one exception lists every
					// pending separation; situation 6 and unlisted values add nothing.
					switch (situacao) 
					{
						case 0://- Aguardando separação;
							concatMsgErro(erroMsgBuff, "Aguardando separação.");
							break;
						case 1://- Processo de separação iniciado
							concatMsgErro(erroMsgBuff, "Processo de separação não foi finalizado.");
							break;
						case 2://- Aguardando conferência
							concatMsgErro(erroMsgBuff, "Aguardando conferência.");
							break;
						case 3://- Processo de conferência iniciado
							concatMsgErro(erroMsgBuff, "Em processo de conferência.");
							break;
						case 4://- Aguardando validação da conferência;
							concatMsgErro(erroMsgBuff, "Conferência não foi validada.");
							break;
						case 5:
							concatMsgErro(erroMsgBuff, "Conferência no checkout ainda não foi enviada para a Doca.");
							break;
						case 7://- Aguardando conferência de volumes;
							concatMsgErro(erroMsgBuff, "Aguardando conferência de volumes.");
							break;
						default:
							break;
					}
				}
				// Runs for every separation row, pending or not, so PENDENTE flags may already be
				// cleared when the accumulated error is thrown below.
				Collection<DynamicVO> notasSperacaoVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("NotaSeparacao", "this.NUSEPARACAO = ? ", new Object[] { nuSeparacao }));
				for (DynamicVO notaSeparacaoVO : notasSperacaoVO)
				{
					// For a fully cut order, every item still pending is marked not pending.
					if (pedidoTotalmenteCortado(notaSeparacaoVO.asBigDecimal("NUNOTA")))
					{
						Collection<PersistentLocalEntity> itensNotaEntity = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.PENDENTE = 'S' ", new Object[] { notaSeparacaoVO.asBigDecimal("NUNOTA") }));
						for (PersistentLocalEntity itemNotaEntity : itensNotaEntity)
						{
							DynamicVO itemNotaVO = (DynamicVO) itemNotaEntity.getValueObject();
							itemNotaVO.setProperty("PENDENTE", "N");
							itemNotaEntity.setValueObject((EntityVO) itemNotaVO);
						}
					}
				}
			}
			if (erroMsgBuff.length() > 0)
				throw SKError.registry(TSLevel.ERROR, "CORE_E05126", 	new Exception("Doca não pode ser liberada. " + erroMsgBuff));
		} 
		finally 
		{
			JdbcUtils.closeResultSet(rsBuscaSeparacaoDoca);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public static BigDecimal getEmpresaSeparacao(BigDecimal nuSep) throws Exception
	{
		BigDecimal codEmpOrdemCargaSep = new BigDecimal(0);
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = null;
		ResultSet rset = null;

		try 
		{
			jdbc = dwfEntityFacade.getJdbcWrapper();
			NativeSql queCodEmpresaOCSep = new NativeSql(jdbc);
			queCodEmpresaOCSep.appendSql(" SELECT (NULLVALUE(EMPWMS.CODEMPOC, EMPWMS.CODEMP)) AS CODEMPOCWMS, ");
			queCodEmpresaOCSep.appendSql(" (NULLVALUE(EMP.CODEMPOC, EMP.CODEMP)) AS CODEMPOC ");
			queCodEmpresaOCSep.appendSql(" FROM\t\tTGWSXN SXN ");
			queCodEmpresaOCSep.appendSql(" INNER JOIN TGFCAB CAB ON CAB.NUNOTA = SXN.NUNOTA ");
			queCodEmpresaOCSep.appendSql(" INNER JOIN TGFEMP EMP ON EMP.CODEMP = CAB.CODEMP ");
			queCodEmpresaOCSep.appendSql(" LEFT JOIN TGFEMP EMPWMS ON EMPWMS.CODEMP = EMP.EMPDESTINOWMS ");
			queCodEmpresaOCSep.appendSql(" WHERE \tSXN.NUSEPARACAO = :NUSEPARACAO ");
			queCodEmpresaOCSep.setNamedParameter("NUSEPARACAO", nuSep);
			rset = queCodEmpresaOCSep.executeQuery();
			if (rset.next()) 
			{
				BigDecimal empresaWMS = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("CODEMPOCWMS"));
				BigDecimal empresa = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("CODEMPOC"));
				// The WMS destination company wins when non-zero. Example: CODEMPOCWMS 0 (no
				// EMPDESTINOWMS) and CODEMPOC 3 give 3. Only the first row is read; with no row
				// the result stays 0.
				codEmpOrdemCargaSep = BigDecimal.ZERO.compareTo(empresaWMS) != 0 ?  empresaWMS: empresa;
			}
		} 
		finally
		{
			JdbcUtils.closeResultSet(rset);
			JdbcWrapper.closeSession(jdbc);
		}
		return codEmpOrdemCargaSep;
	}

	private boolean pedidoTotalmenteCortado(BigDecimal nuNota) throws Exception 
	{
		JdbcWrapper jdbc = null;
		ResultSet rsItensNota = null;
		try 
		{
			jdbc = dwfEntityFacade.getJdbcWrapper();
			NativeSql queBuscaItensNota = new NativeSql(jdbc);
			queBuscaItensNota.appendSql(" SELECT SUM(QTDWMS) AS QTDWMS, ");
			queBuscaItensNota.appendSql(" \t\t SUM(QTDNEG) AS QTDNEG, ");
			queBuscaItensNota.appendSql(" \t\t SUM(QTDCONFERIDA) AS QTDCONFERIDA ");
			queBuscaItensNota.appendSql("  FROM TGFITE ");
			queBuscaItensNota.appendSql(" WHERE NUNOTA = :NUNOTA ");
			queBuscaItensNota.setNamedParameter("NUNOTA", nuNota);
		
			rsItensNota = queBuscaItensNota.executeQuery();
			
			// True only when a row exists, the summed QTDWMS is 0 and summed QTDNEG equals summed
			// QTDCONFERIDA, compared as doubles. SUM over a note with no items yields one row of
			// NULLs, which getDouble reads as 0, so such a note counts as fully cut.
			if (!rsItensNota.next() || rsItensNota.getDouble("QTDWMS") != 0 || rsItensNota.getDouble("QTDNEG") != rsItensNota.getDouble("QTDCONFERIDA")) 
			{
				return false;
			}
		} 
		finally
		{
			JdbcUtils.closeResultSet(rsItensNota);
			JdbcWrapper.closeSession(jdbc);
		}
		return true;
	}

	/**
	 * Limpar estoque do endereço.
	 * 
	 * @param codEndDoca
	 * @throws Exception
	 */
	private void limparEstoqueEndereco(BigDecimal codEndDoca) throws Exception
	{
		dwfEntityFacade.removeByCriteria(new FinderWrapper("EstoquePalete", " this.CODEND = ? ", new Object[] { codEndDoca }));
		dwfEntityFacade.removeByCriteria(new FinderWrapper("EstoqueEndereco", " this.CODEND = ? ",	new Object[] { codEndDoca }));
	}

	private void concatMsgErro(StringBuffer erroMsgBuff, String msg) 
	{
		// The newline goes only between messages, never before the first.
		if (erroMsgBuff.length() > 0) 
		{
			erroMsgBuff.append("\n");
		}
		erroMsgBuff.append(msg);
	}

	/**
	 * Esse método verifica se existe tarefa para origem ou destino do endereço
	 * @param codEnd
	 * @return boolean
	 * @throws Exception
	 */
	private boolean existeTarefaEmAbertoOrigemOuDestino(BigDecimal codEnd) throws Exception 
	{
		// Items in 'C' or 'F' count as closed, and items whose origin equals destination are
		// ignored; any other item touching the address blocks release.
		StringBuffer where = new StringBuffer();
		where.append(" ((this.CODENDORIGEM = ?) OR (this.CODENDDESTINO = ?)) ");
		where.append(" AND this.SITUACAO <> 'C' ");
		where.append(" AND this.SITUACAO <> 'F' ");
		where.append(" AND this.CODENDORIGEM <> this.CODENDDESTINO ");
		return !dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemTarefa", where.toString(), new Object[] { codEnd, codEnd })).isEmpty();
	}

	@Override
	public boolean existeTarefaRecontagem(BigDecimal nuConferencia, BigDecimal codEmp, BigDecimal codLocal, BigDecimal codProd, String controle) throws Exception 
	{
		JdbcWrapper jdbc = null;
		ResultSet rsExisteTarefaRecontagem = null;
		try
		{
			jdbc = dwfEntityFacade.getJdbcWrapper();
			NativeSql sqlExisteTarefaRecontagem = new NativeSql(jdbc);
			sqlExisteTarefaRecontagem.setReuseStatements(true);
			sqlExisteTarefaRecontagem.appendSql(" SELECT ITT.CODPROD ");
			sqlExisteTarefaRecontagem.appendSql( " FROM TGWITT ITT, TGWTAR TAR ");
			sqlExisteTarefaRecontagem.appendSql(" WHERE TAR.NUCONFERENCIA = :NUCONFERENCIA ");
			sqlExisteTarefaRecontagem.appendSql("   AND TAR.CODTAREFA = 1  ");//Recontagem;
			sqlExisteTarefaRecontagem.appendSql("   AND ITT.CODEMP = :CODEMP ");
			sqlExisteTarefaRecontagem.appendSql("   AND ITT.CODLOCAL = :CODLOCAL ");
			// Plain equality, so a null controle matches no row and yields false.
			sqlExisteTarefaRecontagem.appendSql("   AND ITT.CONTROLE = :CONTROLE ");
			sqlExisteTarefaRecontagem.appendSql("   AND ITT.CODPROD = :CODPROD ");
			sqlExisteTarefaRecontagem.appendSql("   AND ITT.SITUACAO IN( 'A' ,'E') ");//Aberta e em execução;
			sqlExisteTarefaRecontagem.appendSql("   AND ITT.NUTAREFA = TAR.NUTAREFA");
			sqlExisteTarefaRecontagem.setNamedParameter("NUCONFERENCIA", nuConferencia);
			sqlExisteTarefaRecontagem.setNamedParameter("CODEMP", codEmp);
			sqlExisteTarefaRecontagem.setNamedParameter("CODLOCAL", codLocal);
			sqlExisteTarefaRecontagem.setNamedParameter("CONTROLE", controle);
			sqlExisteTarefaRecontagem.setNamedParameter("CODPROD", codProd);
			rsExisteTarefaRecontagem = sqlExisteTarefaRecontagem.executeQuery();
			if (!rsExisteTarefaRecontagem.next()) 
			{
				return false;
			}
		} 
		finally 
		{
			JdbcUtils.closeResultSet(rsExisteTarefaRecontagem);
		}
		return true;
	}

	public static BigDecimal decodeCODUSU(Element idUsu)
	{
		try
		{
			// The value is Base64 of the decimal code, e.g. "MTIz" gives 123; a null element, bad
			// Base64 or non-numeric text all become CORE_E05127.
			return new BigDecimal(new String(Base64Impl.decode(idUsu.getValue())));
		}
		catch(Exception e)
		{
			throw SKError.registry(TSLevel.ERROR, "CORE_E05127", new IllegalArgumentException("Erro interno: o idUsu informado é inválido."));
		}
	}

	public static String getEnderecoNormalizado(String endereco) throws Exception
	{
		// An address containing a dot is taken as already masked; otherwise the storage-address
		// mask parameter is applied.
		if (endereco.indexOf('.') < 0)
		{
			String mascara = (String) MGECoreParameter.getParameter("mge.mascara.enderecoarmazenagem");
			return MGEUtils.applyMaskEnderecoWMS(mascara, endereco);
		}
		else
			return endereco;
	}

	private static String encode(JdbcWrapper jdbc, String source) throws Exception
	{
		// Null becomes an empty string; encoding only happens with a non-null jdbc on dialect 1.
		if (source == null)
			return "";

		//Só codifica no dialeto 1 do banco
		if (jdbc != null && jdbc.getDialect() == 1)
		{
			DBEncoder encoder = DBEncoder.getInstance(jdbc.getConnection());
			source = encoder.encode(source);
		}
		return source;
	}

	public enum OpcaoLancamentoSolicitacaoOcorrencia
	{
		NUNCA, SEMPRE, EM_CASO_DE_CORTE 
	}

	public static String permiteExecutarRecontagem(BigDecimal codEmp, BigDecimal codUsu) throws Exception
	{
		// A null or zero company skips the rule lookup and allows recount ("S"); a matching rule
		// returns its RECONTAR as stored.
		if (codEmp!=null && codEmp.intValue()!=0)
		{
			DynamicVO certificacaoRegraVO = (DynamicVO) JapeFactory.dao("CertificacaoRegra")
					.findOne("this.CHAVE = ? AND EXISTS (SELECT 1 FROM TGFITR WHERE CODREGRA = this.CODREGRA AND CODINSTPRINC = ?)", codUsu, codEmp);
			if (certificacaoRegraVO!=null) 
				return certificacaoRegraVO.asString("RECONTAR");
		}
		return "S";
	}

	public static String getComplemento(String complemento) throws Exception
	{
		// When the parameter is off the complement is hidden even if present; when on, null is
		// shown as empty.
		boolean apresentarComplemento = (Boolean) MGECoreParameter.getParameter("wms.apresenta.complemento.produto");
		return apresentarComplemento ? StringUtils.getNullAsEmpty(complemento) : "";
	}

	/**
	 * The caller owns jdbc and the facade; this method never closes the session.
	 */
	public static void fecharTarefasSemPendencia(BigDecimal nuTarefa, JdbcWrapper jdbc, EntityFacade dwfEntityFacade) throws Exception, SQLException, PersistenceException
	{
		NativeSql sqlTemTarefaPendente = new NativeSql(jdbc);
		sqlTemTarefaPendente.appendSql("SELECT COUNT(1) FROM TGWITT WHERE NUTAREFA = :NUTAREFA AND SITUACAO IN('A','E')");
		sqlTemTarefaPendente.setNamedParameter("NUTAREFA", nuTarefa);
		
		ResultSet rset = null;
		
		try
		{
			rset = sqlTemTarefaPendente.executeQuery();
			
			// The task is set to 'F' only when no item is 'A' or 'E'; a query returning no row
			// counts as no pending items. Any exception ends the method without propagating, and
			// the finally still frees the result set and statement.
			boolean temPendentes = rset.next() && rset.getInt(1) > 0;
			
			if (!temPendentes)
			{
				PersistentLocalEntity tarefaEntity = dwfEntityFacade.findEntityByPrimaryKey("Tarefa", new Object[]{nuTarefa});
				DynamicVO tarefaVO = (DynamicVO) tarefaEntity.getValueObject();
				tarefaVO.setProperty("SITUACAO", "F");
				tarefaEntity.setValueObject((EntityVO) tarefaVO);
			}
		}
		catch (Exception e) 
		{
			return;
		}
		finally
		{
			JdbcUtils.closeResultSet(rset);		
			NativeSql.releaseResources(sqlTemTarefaPendente);
		}
	}

	public static boolean verificaLoteUnicoEstoque(BigDecimal codEnd, BigDecimal codProd, String lote) throws Exception
	{
		// With the parameter off, every lot is accepted without querying.
		Boolean parametroLoteUnico = MGECoreParameter.getParameterAsBoolean("wms.endereco.lote.unico");
		if (!parametroLoteUnico) //Não tem que verificar se o endereço contem lote único
			return true;
			
		ResultSet rsetLote = null;
		// Finds stock of the same product at the address whose lot differs from the given one
		// (trimmed, case-insensitive, NULL as blank), excluding the '#EXPLOTESEP' lot, with
		// positive stock or availability.
		NativeSql queTemLoteUnico = new NativeSql(CacheCenter.getJdbc());
		queTemLoteUnico.setReuseStatements(true);
		queTemLoteUnico.appendSql("SELECT 1 FROM VGWEST EST  ");
		queTemLoteUnico.appendSql(" WHERE EST.CODPROD = :CODPROD  ");
		queTemLoteUnico.appendSql("  AND (nullValue(UPPER(LTRIM(RTRIM(EST.CONTROLE))), ' ') <> nullValue(UPPER(LTRIM(RTRIM(:CONTROLE))), ' ') ");
		queTemLoteUnico.appendSql(" \t\tAND nullValue(UPPER(LTRIM(RTRIM(EST.CONTROLE))), ' ') <> UPPER(LTRIM(RTRIM('#EXPLOTESEP'))) ");
		queTemLoteUnico.appendSql("       ) ");
		queTemLoteUnico.appendSql("  AND EST.CODEND = :CODEND ");
		queTemLoteUnico.appendSql("  AND ( EST.ESTOQUE > 0 OR EST.ESTDISP > 0 ) ");

		try
		{	
			// Only unique-lot addresses are checked; there a null lot is rejected before the query
			// is bound.
			if (isLoteUnico(codEnd))
			{
				if (lote == null)
					return false;
				
				queTemLoteUnico.setNamedParameter("CODPROD", codProd);
				queTemLoteUnico.setNamedParameter("CONTROLE", lote);
				queTemLoteUnico.setNamedParameter("CODEND", codEnd);
				
				rsetLote = queTemLoteUnico.executeQuery();
				if (rsetLote.next())
					return false;
			}
		}
		finally
		{
			JdbcUtils.closeResultSet(rsetLote);		
			NativeSql.releaseResources(queTemLoteUnico);
		}

		return true;
	}

	public static boolean isLoteUnico(String endereco) throws Exception
	{
		NativeSql queEndLoteUnico =  new NativeSql(CacheCenter.getJdbc());
		ResultSet rsetEnd = null;
		
		try 
		{
			queEndLoteUnico.setReuseStatements(true);
			queEndLoteUnico.appendSql("SELECT CODEND AS CODEND FROM TGWEND WHERE ENDERECO = :ENDERECO");
			
			queEndLoteUnico.setNamedParameter("ENDERECO", endereco);
			
			rsetEnd = queEndLoteUnico.executeQuery();
			
			// An unknown address is reported as not unique-lot.
			if (!rsetEnd.next())
				return false;
			
			BigDecimal codEnd = rsetEnd.getBigDecimal("CODEND");
			
			return isLoteUnico(codEnd);
		}
		finally
		{
			JdbcUtils.closeResultSet(rsetEnd);		
			NativeSql.releaseResources(queEndLoteUnico);
		}
	}

    /**
     * Verifica se o endereço de armazenagem possui a flag de lote único.
     */
    public static boolean isLoteUnico(BigDecimal codEnd) throws Exception {
        Boolean parametroLoteUnico = MGECoreParameter.getParameterAsBoolean("wms.endereco.lote.unico");
        if (parametroLoteUnico) {
            NativeSql queEndLoteUnico = new NativeSql(CacheCenter.getJdbc());
            ResultSet rsetEnd = null;
            queEndLoteUnico.setReuseStatements(true);
            queEndLoteUnico.appendSql("SELECT LOTEUNICO AS LOTE FROM TGWEND WHERE CODEND = :CODEND");
            try {
                queEndLoteUnico.setNamedParameter("CODEND", codEnd);
                rsetEnd = queEndLoteUnico.executeQuery();
                if (rsetEnd.next()) {
                    String loteUnico = rsetEnd.getString("LOTE");
                    if (!"S".equalsIgnoreCase(loteUnico)) return false;
                    else return true;
                }
            } finally {
                JdbcUtils.closeResultSet(rsetEnd);
                NativeSql.releaseResources(queEndLoteUnico);
            }
        }
        return false;
    }

    /**
     * Verifica se o endereço está vazio. Ou seja, não possui produtos endereçados.
     *
     * @param codEnd o código do endereço
     * @return true se está vazio, false caso contrário
     * @throws Exception
     */
    public static boolean isEstoqueVazio(BigDecimal codEnd) throws Exception {
        NativeSql queEndEstoque = new NativeSql(CacheCenter.getJdbc());
        ResultSet rsetEnd = null;
        queEndEstoque.setReuseStatements(true);
        queEndEstoque.appendSql(" SELECT 1 FROM TGWEST WHERE CODEND = :CODEND ");
        try {
            queEndEstoque.setNamedParameter("CODEND", codEnd);
            rsetEnd = queEndEstoque.executeQuery();
            if (!rsetEnd.next()) return true;
            else return false;
        } finally {
            JdbcUtils.closeResultSet(rsetEnd);
            NativeSql.releaseResources(queEndEstoque);
        }
    }

    /**
     * Walks up the address tree until a company is found. At each level the company query matches
     * either the address itself or its direct parent. When no company matches, the lookup recurses
     * on CODENDPAI. An address or ancestor missing from TGWEND raises WMS_E00471.
     */
    private static BigDecimal getEmpresa(BigDecimal codEnd, EntityFacade dwfEntityFacade, NativeSql queBuscaEndereco, NativeSql queBuscaEmpresa) throws Exception {
        BigDecimal codEmp = null;
        ResultSet rsEndereco = null;
        ResultSet rsEmpresa = null;
        try {
            queBuscaEndereco.setNamedParameter("CODEND", codEnd);
            rsEndereco = queBuscaEndereco.executeQuery();
            if (rsEndereco.next()) {
                queBuscaEmpresa.setNamedParameter("CODEND", rsEndereco.getBigDecimal("CODEND"));
                queBuscaEmpresa.setNamedParameter("CODENDPAI", rsEndereco.getBigDecimal("CODENDPAI"));
                rsEmpresa = queBuscaEmpresa.executeQuery();
                if (rsEmpresa.next()) {
                    // If several companies match, whichever row comes first is used.
                    codEmp = rsEmpresa.getBigDecimal("CODEMP");
                } else {
                    codEmp = getEmpresa(rsEndereco.getBigDecimal("CODENDPAI"), dwfEntityFacade, queBuscaEndereco, queBuscaEmpresa);
                }
            } else {
                throw (Exception) SKError.registry(TSLevel.ERROR, "WMS_E00471", new Exception("Endereço não encontrado."));
            }
        } finally {
            JdbcUtils.closeResultSet(rsEndereco);
            JdbcUtils.closeResultSet(rsEmpresa);
        }
        return codEmp;
    }

    /**
     * Opens its own session and closes it in finally, along with both statements. A null result
     * from the tree walk is turned into WMS_E00470, which names the address.
     */
    public static BigDecimal getEmpresaEndereco(BigDecimal codEnd) throws Exception {
        JdbcWrapper jdbc = null;
        NativeSql queBuscaEndereco = null;
        NativeSql queBuscaEmpresa = null;
        BigDecimal codEmp = null;
        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            queBuscaEndereco = new NativeSql(jdbc);
            queBuscaEndereco.setReuseStatements(true);
            queBuscaEndereco.appendSql(" SELECT ED.CODEND, ED.CODENDPAI ");
            queBuscaEndereco.appendSql("  FROM TGWEND ED ");
            queBuscaEndereco.appendSql(" WHERE ED.CODEND = :CODEND ");
            queBuscaEmpresa = new NativeSql(jdbc);
            queBuscaEmpresa.setReuseStatements(true);
            queBuscaEmpresa.appendSql(" SELECT EMP.CODEMP ");
            queBuscaEmpresa.appendSql("  FROM TGFEMP EMP ");
            queBuscaEmpresa.appendSql(" WHERE EMP.CODENDWMS = :CODEND ");
            queBuscaEmpresa.appendSql("    OR EMP.CODENDWMS = :CODENDPAI ");
            codEmp = getEmpresa(codEnd, dwfEntityFacade, queBuscaEndereco, queBuscaEmpresa);
            if (codEmp == null) {
                // The address row is loaded only to put its ENDERECO text into the message.
                DynamicVO endVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EnderecoArmazenagem", new Object[]{codEnd});
                throw (Exception) SKError.registry(TSLevel.ERROR, "WMS_E00470", new Exception("Não há empresas cadastradas com uma faixa de endereço do WMS que atenda ao endereço '" + endVO.asString("ENDERECO") + "'."));
            }
        } finally {
            JdbcWrapper.closeSession(jdbc);
            NativeSql.releaseResources(queBuscaEndereco);
            NativeSql.releaseResources(queBuscaEmpresa);
        }
        return codEmp;
    }

    /**
     * Verifica se os produtos do endereço possuem lotes únicos
     */
    public static boolean estoquePossuiLoteUnico(BigDecimal codEnd) throws Exception {
        NativeSql queEndEstoque = new NativeSql(CacheCenter.getJdbc());
        ResultSet rsetEnd = null;
        queEndEstoque.setReuseStatements(true);
        queEndEstoque.appendSql(" SELECT DISTINCT(EST1.CODPROD) FROM VGWEST EST1 ");
        queEndEstoque.appendSql("  WHERE EXISTS ( ");
        queEndEstoque.appendSql("  	SELECT EST2.CODPROD FROM VGWEST EST2 ");
        queEndEstoque.appendSql("  	WHERE EST2.CODPROD = EST1.CODPROD ");
        queEndEstoque.appendSql("  	AND UPPER(TRIM(EST1.CONTROLE)) <> UPPER(TRIM(EST2.CONTROLE)) ");
        queEndEstoque.appendSql("  	AND EST2.CODEND = :CODEND ");
        queEndEstoque.appendSql("   AND ( EST2.ESTOQUE > 0 ");
        queEndEstoque.appendSql("   OR EST2.ENTRADASPEND > 0 ");
        queEndEstoque.appendSql("   OR EST2.SAIDASPEND > 0 ");
        queEndEstoque.appendSql("   OR EST2.ESTDISP > 0 ) ");
        queEndEstoque.appendSql("  ) AND EST1.CODEND = :CODEND ");
        queEndEstoque.appendSql(" AND ( EST1.ESTOQUE > 0 ");
        queEndEstoque.appendSql(" OR EST1.ENTRADASPEND > 0 ");
        queEndEstoque.appendSql(" OR EST1.SAIDASPEND > 0 ");
        queEndEstoque.appendSql(" OR EST1.ESTDISP > 0 ) ");

        try {
            queEndEstoque.setNamedParameter("CODEND", codEnd);
            rsetEnd = queEndEstoque.executeQuery();
            if (!rsetEnd.next()) return true;
            else return false;
        } finally {
            JdbcUtils.closeResultSet(rsetEnd);
            NativeSql.releaseResources(queEndEstoque);
        }
    }

    /**
     * Verifica se o produto possui um único lote nas tarefas da conferência de separação,
     * desde que a empresa iniba o preenchimento de lotes
     */
    public static boolean pedidoPossuiLoteUnicoProduto(BigDecimal nuConferencia, BigDecimal codProd) throws Exception {
        if (!verificaConferenciaSep(nuConferencia)) return false;
        NativeSql queEndereco = new NativeSql(CacheCenter.getJdbc());
        ResultSet rsetEnd = null;
        queEndereco.setReuseStatements(true);
        queEndereco.appendSql(" SELECT ITT.CONTROLE AS LOTE ,  ITT.CODEMP AS CODEMP  FROM TGWITT ITT, TGWSEP SEP WHERE ITT.NUTAREFA = SEP.NUTAREFA  AND SEP.NUCONFERENCIA = :NUCONFERENCIA AND ITT.CODPROD = :CODPROD ");
        try {
            queEndereco.setNamedParameter("NUCONFERENCIA", nuConferencia);
            queEndereco.setNamedParameter("CODPROD", codProd);
            rsetEnd = queEndereco.executeQuery();
            String lote = null;
            // This counter only marks that the first row has been read. It never goes above 1.
            Integer isPrimeiro = 0;
            while (rsetEnd.next()) {
                if (isPrimeiro > 0) {
                    String loteCompare = StringUtils.getNullAsEmpty(rsetEnd.getString("LOTE"));
                    // Controls are compared after trimControleEstoque and case-insensitively, so
                    // "L1" and "l1" count as the same lot.
                    if (!ComercialUtils.trimControleEstoque(lote).equalsIgnoreCase(ComercialUtils.trimControleEstoque(loteCompare))) return false;
                } else {
                    // The company check is made once, on the first row's CODEMP. Later rows are
                    // compared by control only.
                    BigDecimal codEmp = rsetEnd.getBigDecimal("CODEMP");
                    if (!verificaEmpresaInibeLote(codEmp)) return false;
                    lote = StringUtils.getNullAsEmpty(rsetEnd.getString("LOTE"));
                    isPrimeiro++;
                }
            }
            return true;
        } finally {
            JdbcUtils.closeResultSet(rsetEnd);
        }
    }

    /**
     * Busca o lote do produto na conferência
     */
    public static String getLoteUnicoProduto(BigDecimal nuConferencia, BigDecimal codProd) throws Exception {
        NativeSql queEndereco = new NativeSql(CacheCenter.getJdbc());
        ResultSet rsetEnd = null;
        queEndereco.setReuseStatements(true);
        queEndereco.appendSql(" SELECT ITT.CONTROLE AS LOTE FROM TGWITT ITT, TGWSEP SEP  WHERE ITT.NUTAREFA = SEP.NUTAREFA  AND SEP.NUCONFERENCIA = :NUCONFERENCIA AND ITT.CODPROD = :CODPROD ");
        try {
            queEndereco.setNamedParameter("NUCONFERENCIA", nuConferencia);
            queEndereco.setNamedParameter("CODPROD", codProd);
            rsetEnd = queEndereco.executeQuery();
            if (!rsetEnd.next()) return null;
            return WmsHelper.getControle(rsetEnd.getString("LOTE"));
        } finally {
            JdbcUtils.closeResultSet(rsetEnd);
        }
    }

    /**
     * Verifica se a conferência possui tarefa de código 13, 8 ou 3
     */
    public static boolean verificaConferenciaSep(BigDecimal nuConferencia) throws Exception {
        NativeSql queEndereco = new NativeSql(CacheCenter.getJdbc());
        ResultSet rsetEnd = null;
        queEndereco.setReuseStatements(true);
        queEndereco.appendSql(" SELECT TAR.CODTAREFA AS TAREFA FROM TGWTAR TAR, TGWSEP SEP  WHERE SEP.NUCONFERENCIA = :NUCONFERENCIA  AND SEP.NUTAREFA = TAR.NUTAREFA ");
        try {
            queEndereco.setNamedParameter("NUCONFERENCIA", nuConferencia);
            rsetEnd = queEndereco.executeQuery();
            while (rsetEnd.next()) {
                BigDecimal codTarefa = rsetEnd.getBigDecimal("TAREFA");
                if (new BigDecimal(13).compareTo(codTarefa) == 0 ||
                        new BigDecimal(8).compareTo(codTarefa) == 0 ||
                        new BigDecimal(3).compareTo(codTarefa) == 0
                ) return true;
            }
            return false;
        } finally {
            JdbcUtils.closeResultSet(rsetEnd);
        }
    }

    /**
     * Verifica se a empresa inibe o preenchimento de lotes (INIBELOTE = 'S').
     */
    public static boolean verificaEmpresaInibeLote(BigDecimal codEmp) throws Exception {
        NativeSql queEndereco = new NativeSql(CacheCenter.getJdbc());
        ResultSet rsetEmp = null;
        queEndereco.setReuseStatements(true);
        queEndereco.appendSql(" SELECT EMP.INIBELOTE AS INIBELOTE FROM TGFEMP EMP  WHERE EMP.CODEMP = :CODEMP ");
        try {
            queEndereco.setNamedParameter("CODEMP", codEmp);
            rsetEmp = queEndereco.executeQuery();
            if (!rsetEmp.next()) return false;
            String inibeLote = rsetEmp.getString("INIBELOTE");
            if (inibeLote == null || !"S".equalsIgnoreCase(inibeLote)) return false;
            return true;
        } finally {
            JdbcUtils.closeResultSet(rsetEmp);
        }
    }

    /**
     * Matches the task item's origin address and origin volume (CODENDORIGEM, CODVOLORIG) against
     * the stock row's CODEND and CODVOL.
     */
    private boolean loteNoEndereco(DynamicVO ittVO) throws Exception {
        NativeSql queloteNoEndereco = new NativeSql(CacheCenter.getJdbc());
        ResultSet rset = null;
        queloteNoEndereco.setReuseStatements(true);
        queloteNoEndereco.appendSql(" SELECT 1 FROM TGWEST ");
        queloteNoEndereco.appendSql(" WHERE CODEMP = :CODEMP ");
        queloteNoEndereco.appendSql("  AND CODPROD = :CODPROD ");
        queloteNoEndereco.appendSql("  AND CONTROLE = :CONTROLE ");
        queloteNoEndereco.appendSql("  AND CODVOL = :CODVOL ");
        queloteNoEndereco.appendSql("  AND CODEND = :CODEND ");

        try {
            queloteNoEndereco.setNamedParameter("CODEMP", ittVO.asBigDecimal("CODEMP"));
            queloteNoEndereco.setNamedParameter("CODPROD", ittVO.asBigDecimal("CODPROD"));
            queloteNoEndereco.setNamedParameter("CONTROLE", ittVO.asString("CONTROLE"));
            queloteNoEndereco.setNamedParameter("CODVOL", ittVO.asString("CODVOLORIG"));
            queloteNoEndereco.setNamedParameter("CODEND", ittVO.asBigDecimal("CODENDORIGEM"));
            rset = queloteNoEndereco.executeQuery();
            if (!rset.next()) return false;
            return true;
        } finally {
            JdbcUtils.closeResultSet(rset);
        }
    }

    /**
     * Atualiza no estoque a data de validade do lote, criando o registro de estoque quando não existir
     */
    public static void atualizaDtValidadeEstoqueRP(BigDecimal codEmp, BigDecimal codProd, BigDecimal codLocal, Timestamp dtVal, String lote, EntityFacade dwfEntityFacade) throws Exception {

        PersistentLocalEntity estoqueEntity = null;

        DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", codProd);

        // Products with USALOCAL "S" ignore the given codLocal and use the company's adjustment
        // location. A null location becomes zero.
        if ("S".equals(prodVO.asString("USALOCAL"))) {
            codLocal = BigDecimalUtil.getValueOrZero(getCodLocalAjusteEstoque(codEmp, dwfEntityFacade));
        }

        try {

            // The key is company, product, location, control, partner zero and type "P". The
            // creation branch sets the same values, so a later lookup finds the created row.
            estoqueEntity = dwfEntityFacade.findEntityByPrimaryKey("Estoque", new Object[]{codEmp, codProd, codLocal, getControle(lote), BigDecimal.ZERO, "P"});

            DynamicVO estVO = (DynamicVO) estoqueEntity.getValueObject();

            estVO.setProperty("DTVAL", dtVal);

            estoqueEntity.setValueObject((EntityVO) estVO);
        } catch (FinderException e) {
            DynamicVO estVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Estoque");

            Timestamp dataFabricacao = getDataFabricacao(codEmp, codProd, codLocal, getControle(lote));

            estVO.setProperty("CODEMP", codEmp);
            estVO.setProperty("CODPROD", codProd);
            estVO.setProperty("CODLOCAL", codLocal);
            estVO.setProperty("CONTROLE", getControle(lote));
            estVO.setProperty("CODPARC", BigDecimal.ZERO);
            estVO.setProperty("TIPO", "P");
            estVO.setProperty("ESTOQUE", BigDecimal.ZERO);
            estVO.setProperty("DTVAL", dtVal);
            estVO.setProperty("DTFABRICACAO", dataFabricacao);

            dwfEntityFacade.createEntity("Estoque", (EntityVO) estVO);
        }
    }

    /**
     * Matches on company and product only, so a row at any address returns false.
     */
    private boolean enderecoSemOProduto(DynamicVO ittVO) throws Exception {
        NativeSql queEnderecoSemOProduto = new NativeSql(CacheCenter.getJdbc());
        ResultSet rset = null;
        queEnderecoSemOProduto.setReuseStatements(true);
        queEnderecoSemOProduto.appendSql(" SELECT 1 FROM TGWEST ");
        queEnderecoSemOProduto.appendSql(" WHERE CODEMP = :CODEMP ");
        queEnderecoSemOProduto.appendSql("  AND CODPROD = :CODPROD ");
        try {
            queEnderecoSemOProduto.setNamedParameter("CODEMP", ittVO.asBigDecimal("CODEMP"));
            queEnderecoSemOProduto.setNamedParameter("CODPROD", ittVO.asBigDecimal("CODPROD"));
            rset = queEnderecoSemOProduto.executeQuery();
            if (rset.next()) return false;
            return true;
        } finally {
            JdbcUtils.closeResultSet(rset);
        }
    }

    /**
     * Splits a comma-separated code into a DataMatrix by fixed positions, after '#' characters are
     * removed from the first part. The first three parts are required. Any parse failure returns
     * null rather than throwing: fewer than three parts, a part too short for its substring, or a
     * non-numeric GTIN. For example, part0 "0107891234567895" followed by two characters and then
     * "ABC123" gives GTIN "7891234567895" and regAnvisa "ABC123". Part2 "1726123110L001" gives
     * validade "261231" and lote "L001".
     */
    public static DataMatrix converteDataMatriz(String produto) {
        try {
            DataMatrix data = new DataMatrix();
            String part0 = produto.split(",")[0].trim();
            String part1 = produto.split(",")[1].trim();
            String part2 = produto.split(",")[2].trim();

            part0 = part0.replaceAll("#", "");
            // Characters 2 to 15 are parsed as a long, so leading zeros are dropped:
            // "07891234567895" becomes "7891234567895".
            data.setGtin(Long.parseLong(part0.substring(2, 16)) + "");
            // Characters 16 and 17 are skipped. Everything from position 18 onward is the
            // registration.
            data.setRegAnvisa(part0.substring(18));
            data.setSerial(part1.substring(2));
            // Only six characters at positions 2 to 7 are kept. Positions 8 and 9 are skipped
            // before the lote starts at 10.
            data.setValidade(part2.substring(2, 8));
            data.setLote(part2.substring(10));
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

	public static void validaProdutoExistenteNaNotaPorConferencia(BigDecimal codProd, String lote, BigDecimal nuConferencia, boolean isRecebimento) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			Collection<?> movimentacoes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper((isRecebimento ? "Recebimento" : "Separacao"), "this.NUCONFERENCIA = ?", new Object[]{nuConferencia}), RecebimentoVO.class);
			// With no movement for the conference, nothing is checked and the method returns
			// normally.
			if (!movimentacoes.isEmpty()) {
				DynamicVO movimentacao = (RecebimentoVO) movimentacoes.iterator().next();
				Collection<Object> params = new ArrayList<Object>();
				StringBuffer wherePedidos = new StringBuffer();
				wherePedidos.append("this.NUNOTA IN (SELECT RXN.NUNOTA FROM ");
				if (isRecebimento) {
					wherePedidos.append(" TGWRXN RXN WHERE RXN.NURECEBIMENTO = ? ");
					params.add(movimentacao.asBigDecimal("NURECEBIMENTO"));
				} else {
					wherePedidos.append(" TGWSXN RXN WHERE RXN.NUSEPARACAO = ? ");
					params.add(movimentacao.asBigDecimal("NUSEPARACAO"));
				}
				// Only rows of the link table with STATUSNOTA 'N' count as orders of the movement.
				wherePedidos.append(" AND RXN.STATUSNOTA = 'N') and this.CODPROD = ? ");
				params.add(codProd);
				// Defaults to false when the session property is not set.
				boolean utilizaExplosaoLote = (Boolean) JapeSessionContext.getProperty("br.com.meldaria.mgewms.utiliza.explosao.lote", Boolean.valueOf(false));
				DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{codProd});
				boolean utilizaLote = ("S".equals(prodVO.asString("TIPCONTESTWMS")) && ("L".equals(prodVO.asString("TIPCONTEST")) || "S".equals(prodVO.asString("TIPCONTEST"))));
				// The lot filter applies only when the product is lot-controlled in WMS and lot
				// explosion is off. A lote of null or the text "null" counts as no lot.
				if (!utilizaExplosaoLote && utilizaLote && lote != null && !"null".equals(lote)) {
					wherePedidos.append(" AND this.CONTROLE = ? ");
					params.add(getControle(lote));
				}
				Collection<?> itens = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", wherePedidos.toString(), params.toArray()));
				if (CollectionUtils.isEmpty(itens)) {
					// The lot hint is added only when the lot filter was part of the search.
					String msgLote = (!utilizaExplosaoLote && utilizaLote && lote != null && !"null".equals(lote) ? "Verifique o lote/controle" : "");
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06733", new Exception("O produto contado n\u00e3o consta na nota/pedido. " + msgLote));
				}
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	public static void validaProdutoExistenteNaNota(BigDecimal codProd, BigDecimal nuNota) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
			Collection<Object> params = new ArrayList<Object>();
			StringBuffer whereItensNota = new StringBuffer();
			whereItensNota.append("this.NUNOTA = ? AND this.CODPROD = ? ");
			params.add(nuNota);
			params.add(codProd);
			BigDecimal nunota = NativeSql.getBigDecimal("this.NUNOTA", "TGFITE this", whereItensNota.toString(), params.toArray());
			String descProd = NativeSql.getString("DESCRPROD", "TGFPRO", "CODPROD = ?", new Object[]{codProd});
			// getBigDecimal yields null when the note has no item for the product.
			if (nunota == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06734", new Exception("O produto " + codProd + " - " + descProd + " n\u00e3o pertence ao pedido/nota."));
			}
		} catch (Exception e) {
			// Every failure, including the registered error above, leaves as MGEModelException.
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	public static Collection<PersistentLocalEntity> buscarItensTarefaComMesmoUMA(DynamicVO itemTarefaVo, EntityFacade dwfEntityFacade) throws Exception {
		// A null or zero IDPALETE gives an empty list. Otherwise the item itself is excluded by
		// SEQUENCIA, as are closed or cancelled items.
		if (!BigDecimalUtil.isNullOrZero(itemTarefaVo.asBigDecimal("IDPALETE"))) {
			StringBuilder where = new StringBuilder();
			where.append(" this.NUTAREFA = ").append(itemTarefaVo.asBigDecimal("NUTAREFA"));
			where.append(" AND this.SEQUENCIA <> ").append(itemTarefaVo.asBigDecimal("SEQUENCIA"));
			where.append(" AND IDPALETE = ").append(itemTarefaVo.asBigDecimal("IDPALETE"));
			where.append(" AND EXISTS (SELECT 1 FROM TGWRUMA RUMA WHERE RUMA.IDPALETE = this.IDPALETE) ");
			where.append(" AND this.SITUACAO NOT IN ('C','F') ");
			return dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemTarefa", where.toString()));
		}
		return new ArrayList<PersistentLocalEntity>();
	}

	/**
	 * Same search as above, returning the value objects.
	 */
	public static List<DynamicVO> buscarItensTarefaComMesmoUMAasVO(DynamicVO itemTarefaVo, EntityFacade dwfEntityFacade) throws Exception {
		List<DynamicVO> itensUMAVO = new ArrayList<DynamicVO>();
		Collection<PersistentLocalEntity> itensTarefaUMA = buscarItensTarefaComMesmoUMA(itemTarefaVo, dwfEntityFacade);
		for (PersistentLocalEntity ittUMA : itensTarefaUMA) {
			itensUMAVO.add((DynamicVO) ittUMA.getValueObject());
		}
		return itensUMAVO;
	}

	public static int quantidadeTarefasMovimentacaoUMAPendente(JdbcWrapper jdbc, BigDecimal idPalete) throws Exception {
		NativeSql query = new NativeSql(jdbc);
		ResultSet rset = null;
		query.appendSql("Select COUNT(*) AS TOTAL ");
		query.appendSql("FROM TGWITT ITT INNER JOIN TGWTAR TAR on ITT.NUTAREFA = TAR.NUTAREFA ");
		query.appendSql("    INNER JOIN TGWRUMA RUMA ON RUMA.IDPALETE = ITT.IDPALETE ");
		query.appendSql("    INNER JOIN TGWEND EDO ON EDO.CODEND = ITT.CODENDORIGEM ");
		// Counts only active tasks whose item is open and whose origin address has ENDMOVVERTICAL
		// 'N'.
		query.appendSql("WHERE  TAR.PROATIVA = 'S' AND ITT.SITUACAO NOT IN ('F', 'C') AND EDO.ENDMOVVERTICAL = 'N' ");
		query.appendSql(" AND RUMA.IDPALETE = :IDPALETE ");
		query.setNamedParameter("IDPALETE", idPalete);
		try {
			rset = query.executeQuery();
			if (!rset.next()) {
				return 0;
			}
			return rset.getInt("TOTAL");
		} finally {
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(query);
		}
	}

	public static BigDecimal buscarIdPaleteUMAPorNuTarefa(JdbcWrapper jdbc, BigDecimal nuTarefa) throws Exception {
		NativeSql query = new NativeSql(jdbc);
		ResultSet rset = null;
		query.appendSql("Select RUMA.IDPALETE From TGWITT ITT Inner Join TGWRUMA RUMA On ITT.IDPALETE = RUMA.IDPALETE ");
		query.appendSql("WHERE ITT.NUTAREFA = " + nuTarefa);
		try {
			rset = query.executeQuery();
			// Returns the pallet of the first matching row, or null when the task has no item with
			// a pallet in TGWRUMA.
			if (!rset.next()) {
				return null;
			}
			return rset.getBigDecimal("IDPALETE");
		} finally {
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(query);
		}
	}

	public static boolean verificaUmaNoDestino(JdbcWrapper jdbc, BigDecimal codEnd, BigDecimal idPalete) throws Exception {
		NativeSql query = new NativeSql(jdbc);
		ResultSet rset = null;
		query.appendSql("Select COUNT(*) AS TOTAL From TGWEPL EPL ");
		query.appendSql("WHERE EPL.IDPALETE = " + idPalete);
		query.appendSql("  AND EPL.QTD > 0 AND EPL.CODEND = " + codEnd);
		try {
			rset = query.executeQuery();
			// COUNT always returns one row, so the result of next is not checked.
			rset.next();
			return rset.getBigDecimal("TOTAL").compareTo(BigDecimal.ZERO) > 0;
		} finally {
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(query);
		}
	}

	/**
	 * True when the pallet has a positive quantity at any other address of the same company and
	 * partner.
	 */
	public static boolean validaUmaOutrosEnd(JdbcWrapper jdbc, BigDecimal codEnd, BigDecimal idPalete, BigDecimal codEmp, BigDecimal codParc) throws Exception {
		NativeSql query = new NativeSql(jdbc);
		ResultSet rset = null;
		query.appendSql("  Select COUNT(*) AS TOTAL From TGWEPL EPL ");
		query.appendSql("  WHERE EPL.IDPALETE = " + idPalete);
		query.appendSql("  AND EPL.QTD > 0 AND EPL.CODEND != " + codEnd);
		query.appendSql("  AND EPL.CODEMP = " + codEmp);
		query.appendSql("  AND EPL.CODPARC = " + codParc);
		try {
			rset = query.executeQuery();
			rset.next();
			return rset.getBigDecimal("TOTAL").compareTo(BigDecimal.ZERO) > 0;
		} finally {
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(query);
		}
	}

	public static class EntradaPendente {
		BigDecimal saldo;
		BigDecimal nuTarefa;
		BigDecimal sequencia;
	}

	/**
	 * Defaults are somenteSeparacao true and consideraArmazenagem false.
	 */
	public static void gerarDependenciaComEntradasPendentes(EstoqueEnderecoPK estPK, EntityFacade dwfEntityFacade) throws Exception {
		gerarDependenciaComEntradasPendentes(estPK, dwfEntityFacade, true);
	}

	public static void gerarDependenciaComEntradasPendentes(EstoqueEnderecoPK estPK, EntityFacade dwfEntityFacade, boolean somenteSeparacao)
			throws Exception {
		gerarDependenciaComEntradasPendentes(estPK, dwfEntityFacade, somenteSeparacao, false);
	}

	/**
	 * Links open items leaving the stock key (getTarefasEmAberto) to open items bringing the same
	 * product, company, volume and lot into that address, so the leaving items depend on those
	 * entries. Items with a TGWTRAN row are skipped on both sides.
	 */
	public static void gerarDependenciaComEntradasPendentes(EstoqueEnderecoPK estPK, EntityFacade dwfEntityFacade, boolean somenteSeparacao,
			boolean consideraArmazenagem) throws Exception {
		// The pending items' current dependencies are deleted first, so repeated calls rebuild
		// them rather than add duplicates.
		Collection<ItemTarefaVO> itensTarefaPendentesEndereco = getTarefasEmAberto(estPK, somenteSeparacao);
		for (ItemTarefaVO vo : itensTarefaPendentesEndereco) {
			dwfEntityFacade.removeByCriteria(new FinderWrapper("TarefaDependente", "this.NUTAREFADEP = ? and this.SEQUENCIADEP = ?", new Object[]{
					vo.getNUTAREFA(), vo.getSEQUENCIA()}));
		}
		StringBuffer filtroTarefasEntrada = new StringBuffer();
		filtroTarefasEntrada.append("this.CODENDDESTINO = ? AND this.CODPROD = ? AND ");
		filtroTarefasEntrada.append("this.CODEMP = ? AND this.CODVOLDEST = ? AND ");
		filtroTarefasEntrada.append("this.CONTROLE = ? AND this.SITUACAO NOT IN('F','C') AND ");
		filtroTarefasEntrada.append("NOT EXISTS (SELECT 1 FROM TGWTRAN trn WHERE trn.NUTAREFA = this.NUTAREFA AND trn.SEQUENCIA = this.SEQUENCIA) ");

		// Unless consideraArmazenagem is set, items of task type 2 are not counted as entries.
		if (!consideraArmazenagem) {
			filtroTarefasEntrada.append(" AND Tarefa->CODTAREFA <> ").append(2);
		}
		
		FinderWrapper finderEntradas = new FinderWrapper("ItemTarefa", filtroTarefasEntrada.toString(), new Object[]{estPK.getCodEnd(),
				estPK.getCodProd(), estPK.getCodEmp(), estPK.getCodVol(), estPK.getControle()});
		// Largest entries come first, so a need is covered by as few dependencies as possible.
		finderEntradas.setOrderBy("this.QTDDEST desc");
		Collection<DynamicVO> itensTarefaEntrada = dwfEntityFacade.findByDynamicFinderAsVO(finderEntradas);
		// With no entries, the dependencies deleted above are not recreated.
		if (itensTarefaEntrada.isEmpty()) {
			return;
		}
		Collection<EntradaPendente> entradasPendentes = new ArrayList<EntradaPendente>();
		for (DynamicVO itemEntradaVO : itensTarefaEntrada) {
			EntradaPendente ep = new EntradaPendente();
			ep.saldo = itemEntradaVO.asBigDecimal("QTDDEST");
			ep.nuTarefa = itemEntradaVO.asBigDecimal("NUTAREFA");
			ep.sequencia = itemEntradaVO.asBigDecimal("SEQUENCIA");
			DynamicVO endPicking = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EnderecoArmazenagem",
					new Object[]{itemEntradaVO.asBigDecimal("CODENDDESTINO")});
			// When the entry's destination has REABPICK, dependencies for that destination are
			// rebuilt recursively, not limited to task type 3. Each level only follows items still
			// open.
			if (endPicking.asBoolean("REABPICK")) {
				EstoqueEnderecoPK estPKDest = new EstoqueEnderecoPK(itemEntradaVO, true);
				gerarDependenciaComEntradasPendentes(estPKDest, dwfEntityFacade, false);
			}
			entradasPendentes.add(ep);
		}
		// Greedy split. Each pending item takes QTDORIG from the entries in QTDDEST desc order,
		// and the remaining balance of an entry carries over to the next pending item. Example:
		// need 10, entries 6 and 8, gives dependencies of 6 and 4, and the second entry keeps 4
		// for the next item.
		for (ItemTarefaVO ittPendenteVO : itensTarefaPendentesEndereco) {
			BigDecimal qtdNecessaria = ittPendenteVO.asBigDecimal("QTDORIG");
			for (EntradaPendente ep : entradasPendentes) {
				// A need of zero or less stops the allocation for this item. Entries with no
				// balance left are skipped.
				if (qtdNecessaria.doubleValue() <= 0.0) {
					break;
				}
				if (ep.saldo.doubleValue() <= 0.0) {
					continue;
				}
				BigDecimal qtdDep = null;
				if (qtdNecessaria.doubleValue() <= ep.saldo.doubleValue()) {
					qtdDep = qtdNecessaria;
				} else {
					qtdDep = ep.saldo;
				}
				TarefaDependenteVO tarefaDepVO = (TarefaDependenteVO) dwfEntityFacade.getDefaultValueObjectInstance("TarefaDependente",
						TarefaDependenteVO.class);
				tarefaDepVO.setNUTAREFADEP(ittPendenteVO.getNUTAREFA());
				tarefaDepVO.setSEQUENCIADEP(ittPendenteVO.getSEQUENCIA());
				tarefaDepVO.setNUTAREFA(ep.nuTarefa);
				tarefaDepVO.setSEQUENCIA(ep.sequencia);
				tarefaDepVO.setQTDDEP(qtdDep);
				dwfEntityFacade.createEntity("TarefaDependente", tarefaDepVO);
				qtdNecessaria = qtdNecessaria.subtract(qtdDep);
				ep.saldo = ep.saldo.subtract(qtdDep);
			}
		}
	}

	public static Collection<ItemTarefaVO> getTarefasEmAberto(EstoqueEnderecoPK estPK, boolean somenteSeparacao) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		StringBuffer ittWhere = new StringBuffer();
		ittWhere.append("this.CODENDORIGEM = ? and this.CODPROD = ? and ");
		ittWhere.append("this.CODEMP = ? and this.CODVOLORIG = ? and ");
		ittWhere.append("this.CONTROLE = ? and this.SITUACAO NOT IN('F','C') and ");
		ittWhere.append("not exists (select 1 from TGWTRAN trn where trn.NUTAREFA = this.NUTAREFA and trn.SEQUENCIA = this.SEQUENCIA) ");
		// With somenteSeparacao, only items of task type 3 are returned.
		if (somenteSeparacao) {
			ittWhere.append(" and Tarefa->CODTAREFA = ").append(3);
		}
		Object[] params = new Object[5];
		params[0] = estPK.getCodEnd();
		params[1] = estPK.getCodProd();
		params[2] = estPK.getCodEmp();
		params[3] = estPK.getCodVol();
		params[4] = estPK.getControle();
		return dwfEntityFacade.findByDynamicFinderAsVO(
				new FinderWrapper("ItemTarefa", ittWhere.toString(), params), ItemTarefaVO.class);
	}

	public static BigDecimal getQtdEntradasDeArmazenagens(BigDecimal codEnd, BigDecimal codProd, BigDecimal codLocal, String controle, String codVol)
			throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Collection<?> armazenagens = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemTarefa",
				"this.CODENDDESTINO = ? and this.CODPROD = ? and this.CODLOCAL = ? and this.CONTROLE = ? and this.CODVOLDEST = ? and this.SITUACAO NOT IN('C','F') and Tarefa->CODTAREFA = 2",
				new Object[]{codEnd, codProd, codLocal, controle, codVol}));
		BigDecimal qtdArmazenagens = BigDecimal.ZERO;
		// A null QTDDEST adds nothing. With no matches the result is zero.
		Iterator ite = armazenagens.iterator();
		while (ite.hasNext()) {
			DynamicVO ittVO = (DynamicVO) ite.next();
			qtdArmazenagens = qtdArmazenagens.add(ittVO.asBigDecimalOrZero("QTDDEST"));
		}
		return qtdArmazenagens;
	}

	/**
	 * Each adjustment type has a numeric code (sigla), which is the value stored in tipAjuste on a
	 * divergence, and a display description.
	 */
	public enum TipoAjuste {
		AJUSTEESTOQUESAIDA(0, "Ajuste Estoque Saída"), // Tipo 0 Estoque Saída
		AJUSTEESTOQUEENTRADA(1, "Ajuste Estoque Entrada"), // Tipo 1 Estoque Entrada
		AJUSTEESTOQUEENTRADAFALTAWEST(2, "Ajuste Criação Reg. TGWEST Entrada"), // Tipo 2 Cria Registro TGWEST Entrada
		AJUSTEESTOQUESAIDAFALTAWEST(3, "Ajuste Criação Reg. TGWEST Saída"), // Tipo 3 Cria Registro TGWEST Saída
		AJUSTEDATANOTWEST(4, "Ajuste Data Validade TGWEST"), // Tipo 4 Acerta a Data da Validade TGWEST
		AJUSTEDATANOTWESTVAR(5, "Ajuste Data Validade TGWESTVAL"), // Tipo 5 Acerta a Data da Validade TGWESTVAL
		AJUSTEDATANOTDATES(6, "Ajuste Data Validade Inexixtente"),
		AJUSTEDATADIFERENTE(7, "Ajuste Data Validade Diferentes"),
		AJUSTEDATACRIARWESTVAL(8, "Ajuste Data Val. Criação Reg. TGWESTVAL"), // Tipo 8 Cria Registro TGWESTVAL
		AJUSTEESTOQUEWESTVAL(9, "Ajuste Estoque TGWESTVAL"),
		AJUSTEESTOQUEDELWESTVAL(10, "Ajuste Estoque Del. TGWESTVAL"),
		AJUSTEDATACRIARWESTVALEST(11, "Ajuste Estoque"),
		AJUSTEFALTAESTOQUETGWEST(12, "Ajuste Falta Estoque TGWEST e Exclusão TGWESTVAL"); // Tipo 12 Falta Estoque TGWEST

		private int sigla;

		private String descricao;

		private TipoAjuste(int cod, String descricao) {
			this.sigla = cod;
			this.descricao = descricao;
		}

		public int getSigla() {
			return sigla;
		}

		public String getDescricao() {
			return descricao;
		}

		/**
		 * Looks up by numeric code. Any code outside 0 to 12 returns null, so callers must handle
		 * null.
		 */
		public static TipoAjuste getInstance(int sigla) {
			if (AJUSTEESTOQUESAIDA.getSigla() == sigla)
				return AJUSTEESTOQUESAIDA;
			else if (AJUSTEESTOQUEENTRADA.getSigla() == sigla)
				return AJUSTEESTOQUEENTRADA;
			else if (AJUSTEESTOQUEENTRADAFALTAWEST.getSigla() == sigla)
				return AJUSTEESTOQUEENTRADAFALTAWEST;
			else if (AJUSTEESTOQUESAIDAFALTAWEST.getSigla() == sigla)
				return AJUSTEESTOQUESAIDAFALTAWEST;
			else if (AJUSTEDATANOTWEST.getSigla() == sigla)
				return AJUSTEDATANOTWEST;
			else if (AJUSTEDATANOTWESTVAR.getSigla() == sigla)
				return AJUSTEDATANOTWESTVAR;
			else if (AJUSTEDATANOTDATES.getSigla() == sigla)
				return AJUSTEDATANOTDATES;
			else if (AJUSTEDATADIFERENTE.getSigla() == sigla)
				return AJUSTEDATADIFERENTE;
			else if (AJUSTEDATACRIARWESTVAL.getSigla() == sigla)
				return AJUSTEDATACRIARWESTVAL;
			else if (AJUSTEESTOQUEWESTVAL.getSigla() == sigla)
				return AJUSTEESTOQUEWESTVAL;
			else if (AJUSTEESTOQUEDELWESTVAL.getSigla() == sigla)
				return AJUSTEESTOQUEDELWESTVAL;
			else if (AJUSTEDATACRIARWESTVALEST.getSigla() == sigla)
				return AJUSTEDATACRIARWESTVALEST;
			else if (AJUSTEFALTAESTOQUETGWEST.getSigla() == sigla)
				return AJUSTEFALTAESTOQUETGWEST;
			else
				return null;
		}

		/**
		 * Despite the parameter name, this matches the description case-insensitively, not the
		 * code. Null or unknown text returns null.
		 */
		public static TipoAjuste getInstance(String sigla) {
			if (AJUSTEESTOQUESAIDA.getDescricao().equalsIgnoreCase(sigla))
				return AJUSTEESTOQUESAIDA;
			else if (AJUSTEESTOQUEENTRADA.getDescricao().equalsIgnoreCase(sigla))
				return AJUSTEESTOQUEENTRADA;
			else if (AJUSTEESTOQUEENTRADAFALTAWEST.getDescricao().equalsIgnoreCase(sigla))
				return AJUSTEESTOQUEENTRADAFALTAWEST;
			else if (AJUSTEESTOQUESAIDAFALTAWEST.getDescricao().equalsIgnoreCase(sigla))
				return AJUSTEESTOQUESAIDAFALTAWEST;
			else if (AJUSTEDATANOTWEST.getDescricao().equalsIgnoreCase(sigla))
				return AJUSTEDATANOTWEST;
			else if (AJUSTEDATANOTWESTVAR.getDescricao().equalsIgnoreCase(sigla))
				return AJUSTEDATANOTWESTVAR;
			else if (AJUSTEDATANOTDATES.getDescricao().equalsIgnoreCase(sigla))
				return AJUSTEDATANOTDATES;
			else if (AJUSTEDATADIFERENTE.getDescricao().equalsIgnoreCase(sigla))
				return AJUSTEDATADIFERENTE;
			else if (AJUSTEDATACRIARWESTVAL.getDescricao().equalsIgnoreCase(sigla))
				return AJUSTEDATACRIARWESTVAL;
			else if (AJUSTEESTOQUEWESTVAL.getDescricao().equalsIgnoreCase(sigla))
				return AJUSTEESTOQUEWESTVAL;
			else if (AJUSTEESTOQUEDELWESTVAL.getDescricao().equalsIgnoreCase(sigla))
				return AJUSTEESTOQUEDELWESTVAL;
			else if (AJUSTEDATACRIARWESTVALEST.getDescricao().equalsIgnoreCase(sigla))
				return AJUSTEDATACRIARWESTVALEST;
			else if (AJUSTEFALTAESTOQUETGWEST.getDescricao().equalsIgnoreCase(sigla))
				return AJUSTEFALTAESTOQUETGWEST;
			else
				return null;
		}
	}

	/**
	 * Collects every stock divergence for the given filters into one list. Date divergences come
	 * from two passes. Entry, exit and TGWESTVAL divergences are each completed with product,
	 * partner, address and validity data.
	 */
	public static List<DivergenciaEstoque> buscarDivergenciasEstoque(EntityFacade dwfEntityFacade, JdbcWrapper jdbc, BigDecimal codProd,BigDecimal codEndIni,BigDecimal codEndfim,String controle, BigDecimal codEmp) throws MGEModelException {

		ResultSet rset = null;
		ResultSet rsetVal = null;

		NativeSql queEstoqueDivergenteVal = null;
		NativeSql queEstoqueDivergente = null;

		List<DivergenciaEstoque> DivergenciaWMSList = new ArrayList<DivergenciaEstoque>();
		try {

			// This fragment is passed unchanged to every calcular* query, so each clause filters
			// on the alias Y. Null or zero codEmp and codProd, and a null controle, add no clause.
			StringBuffer where = new StringBuffer("");

			if (!isNullOrZero(codEmp)) {
				where.append(" AND Y.CODEMP = " + codEmp);
			}
			
			if (!isNullOrZero(codProd)) {
				where.append(" AND Y.CODPROD = " + codProd);
			}

			// The range compares the ENDERECO text of the two addresses, not their codes, and
			// includes both ends. Every address whose ENDERECO sorts between those of codEndIni
			// and codEndfim is selected. The filter applies only when both ends are given.
			if(codEndIni != null && codEndfim != null)
				where.append("AND ((Y.CODEND IN ( SELECT END1.CODEND FROM TGWEND END1 WHERE END1.ENDERECO >= (SELECT ENDERECO FROM TGWEND WHERE CODEND = " + codEndIni).append(") AND END1.ENDERECO <= (SELECT ENDERECO FROM TGWEND WHERE CODEND = " +codEndfim).append("))))");
			
			// Aspas simples escapadas para o literal SQL
			if(controle != null)
				where.append(" AND Y.CONTROLE = '" + controle.replace("'", "''") + "'");
			
			List<DivergenciaEstoque> inconsistencias = new ArrayList<DivergenciaEstoque>();

			// The first date pass is flagged difEntSai true and divDtVal false. The second pass at
			// 178 gets the opposite flags, so the flags tell the two sources apart. Quantity
			// fields are zeroed because date rows carry none.
			List<DivergenciaEstoque> inconsistenciasDatas = calcularDivergenciasDatas2(jdbc, where, codEmp);
			for (DivergenciaEstoque estoque : inconsistenciasDatas) {
				DivergenciaEstoque divergencia = estoque;
				
				// Null or zero values become ZERO_VALUE, so consumers of the list never receive a
				// null quantity or code.
				divergencia.setEstoqueVolPad(isNullOrZero(estoque.getEstoqueVolPad()) ? ZERO_VALUE : estoque.getEstoqueVolPad());
				divergencia.setEstoque(isNullOrZero(estoque.getEstoque()) ? ZERO_VALUE : estoque.getEstoque());
				divergencia.setCodParc(isNullOrZero(estoque.getCodParc()) ? ZERO_VALUE : estoque.getCodParc());
				divergencia.setShelflife(isNullOrZero(estoque.getShelflife()) ? ZERO_VALUE : estoque.getShelflife());
				divergencia.setShelflifemin(isNullOrZero(estoque.getShelflifemin()) ? ZERO_VALUE : estoque.getShelflifemin());

				divergencia.setQtdEntLogic(ZERO_VALUE);
				divergencia.setQtdEntReal(ZERO_VALUE);
				divergencia.setQtdSaiLogic(ZERO_VALUE);
				divergencia.setQtdSaiReal(ZERO_VALUE);
				divergencia.setQtDestoqEstval(ZERO_VALUE);

				divergencia.setDifEntSai(true);
				divergencia.setDivDtVal(false);

				DivergenciaWMSList.add(divergencia);
			}

			// Calcula Divergencia da TGWEST x TGWESTVAL x Entrada x Saída
			inconsistencias.addAll(calcularDivergenciasEntradaSaidas(jdbc, true, where));
			inconsistencias.addAll(calcularDivergenciasEntradaSaidas(jdbc, false, where));
			inconsistencias.addAll(calcularDivergenciasTGWESTVAL(jdbc, where));

			inconsistenciasDatas = calcularDivergenciasDatas(jdbc, where, codEmp);

			// Obtem os dados da validade
			for (DivergenciaEstoque estoque : inconsistenciasDatas) {
				DivergenciaEstoque divergencia = estoque;

				divergencia.setEstoqueVolPad(isNullOrZero(estoque.getEstoqueVolPad()) ? ZERO_VALUE : estoque.getEstoqueVolPad());
				divergencia.setEstoque(isNullOrZero(estoque.getEstoque()) ? ZERO_VALUE : estoque.getEstoque());
				divergencia.setCodParc(isNullOrZero(estoque.getCodParc()) ? ZERO_VALUE : estoque.getCodParc());
				divergencia.setShelflife(isNullOrZero(estoque.getShelflife()) ? ZERO_VALUE : estoque.getShelflife());
				divergencia.setShelflifemin(isNullOrZero(estoque.getShelflifemin()) ? ZERO_VALUE : estoque.getShelflifemin());

				divergencia.setQtdEntLogic(ZERO_VALUE);
				divergencia.setQtdEntReal(ZERO_VALUE);
				divergencia.setQtdSaiLogic(ZERO_VALUE);
				divergencia.setQtdSaiReal(ZERO_VALUE);
				divergencia.setQtDestoqEstval(ZERO_VALUE);

				divergencia.setDifEntSai(false);
				divergencia.setDivDtVal(true);

				DivergenciaWMSList.add(divergencia);
			}

			// Formata a quantidade real e lógica
			for (DivergenciaEstoque estoque : inconsistencias) {

				DivergenciaEstoque divergencia = estoque;

				divergencia.setQtdEntLogic(isNullOrZero(estoque.getQtdEntLogic()) ? ZERO_VALUE : estoque.getQtdEntLogic());
				divergencia.setQtdEntReal(isNullOrZero(estoque.getQtdEntReal()) ? ZERO_VALUE : estoque.getQtdEntReal());
				divergencia.setQtdSaiLogic(isNullOrZero(estoque.getQtdSaiLogic()) ? ZERO_VALUE : estoque.getQtdSaiLogic());
				divergencia.setQtdSaiReal(isNullOrZero(estoque.getQtdSaiReal()) ? ZERO_VALUE : estoque.getQtdSaiReal());

				divergencia.setDifEntSai(true);
				divergencia.setDivDtVal(false);

				// A new query is built for each divergence. It is released at the end of the
				// iteration, and again in finally for the iteration that was running when an
				// exception occurred.
				queEstoqueDivergente = new NativeSql(jdbc);
				queEstoqueDivergente.loadSql(WmsHelper.class, "queEstoqueDivergencias.sql");
				queEstoqueDivergente.setNamedParameter("CODEMP", estoque.getCodEmp());
				queEstoqueDivergente.setNamedParameter("CODLOCAL", estoque.getCodLocal());
				queEstoqueDivergente.setNamedParameter("CONTROLE", estoque.getControle());
				queEstoqueDivergente.setNamedParameter("CODEND", estoque.getCodEnd());
				queEstoqueDivergente.setNamedParameter("CODPROD", estoque.getCodProd());
				queEstoqueDivergente.setNamedParameter("CODVOL", estoque.getCodVol());
				rset = queEstoqueDivergente.executeQuery();

				if (rset.next()) {
					divergencia.setDescProd(rset.getString("DESCRPROD"));
					divergencia.setNmParceiro(rset.getString("NOMEPARC"));
					divergencia.setDescEnd(rset.getString("DESCREND"));
					divergencia.setEstoqueVolPad(isNullOrZero(rset.getBigDecimal("ESTOQUEVOLPAD")) ? ZERO_VALUE : rset.getBigDecimal("ESTOQUEVOLPAD"));
					divergencia.setEstoque(isNullOrZero(rset.getBigDecimal("ESTOQUE")) ? ZERO_VALUE : rset.getBigDecimal("ESTOQUE"));
					divergencia.setDtValidade(rset.getTimestamp("DTVAL"));
					divergencia.setCodParc(isNullOrZero(rset.getBigDecimal("CODPARC")) ? ZERO_VALUE : rset.getBigDecimal("CODPARC"));
					divergencia.setShelflife(isNullOrZero(rset.getBigDecimal("SHELFLIFE")) ? ZERO_VALUE : rset.getBigDecimal("SHELFLIFE"));
					divergencia.setShelflifemin(isNullOrZero(rset.getBigDecimal("SHELFLIFEMIN")) ? ZERO_VALUE : rset.getBigDecimal("SHELFLIFEMIN"));

				} else {

					queEstoqueDivergenteVal = new NativeSql(jdbc);
					queEstoqueDivergenteVal.loadSql(WmsHelper.class, "queEstoqueDivergenciasWestVal.sql");
					queEstoqueDivergenteVal.setNamedParameter("CODEMP", estoque.getCodEmp());
					queEstoqueDivergenteVal.setNamedParameter("CODLOCAL", estoque.getCodLocal());
					queEstoqueDivergenteVal.setNamedParameter("CONTROLE", estoque.getControle());
					queEstoqueDivergenteVal.setNamedParameter("CODEND", estoque.getCodEnd());
					queEstoqueDivergenteVal.setNamedParameter("CODPROD", estoque.getCodProd());
					queEstoqueDivergenteVal.setNamedParameter("CODVOL", estoque.getCodVol());

					// The row was not found in queEstoqueDivergencias, so the type is remapped.
					// Code 12 is kept, code 1 (entry) becomes 2 (entry record creation), and every
					// other code becomes 3 (exit record creation).
					if (estoque.getTipAjuste() == TipoAjuste.AJUSTEFALTAESTOQUETGWEST.getSigla()) {
						divergencia.setTipAjuste(TipoAjuste.AJUSTEFALTAESTOQUETGWEST.getSigla());
					} else {
						if (estoque.getTipAjuste() == TipoAjuste.AJUSTEESTOQUEENTRADA.getSigla()) {
							divergencia.setTipAjuste(TipoAjuste.AJUSTEESTOQUEENTRADAFALTAWEST.getSigla());
						} else {
							divergencia.setTipAjuste(TipoAjuste.AJUSTEESTOQUESAIDAFALTAWEST.getSigla());
						}
					}

					rsetVal = queEstoqueDivergenteVal.executeQuery();
					
					// The stock stays zero unless the TGWESTVAL query returns a row with both
					// quantities nonzero.
					divergencia.setEstoque(ZERO_VALUE);
					
					if (rsetVal.next()) {
						divergencia.setDescProd(rsetVal.getString("DESCRPROD"));
						divergencia.setNmParceiro("");
						divergencia.setDescEnd(rsetVal.getString("DESCREND"));
						BigDecimal estq = ZERO_VALUE;
						BigDecimal estqValPad = isNullOrZero(rsetVal.getBigDecimal("QUANTIDADEVOLPAD")) ? ZERO_VALUE : rsetVal.getBigDecimal("QUANTIDADEVOLPAD");
						BigDecimal qntUnidade = isNullOrZero(rsetVal.getBigDecimal("QUANTIDADE")) ? ZERO_VALUE : rsetVal.getBigDecimal("QUANTIDADE");
						divergencia.setEstoqueVolPad(estqValPad);
						
						// For any volume other than "UN", the stock in that volume is the
						// standard-volume quantity divided by QUANTIDADE. For example,
						// QUANTIDADEVOLPAD 120 with QUANTIDADE 12 gives 10. For "UN" the standard
						// quantity is used as is. If either value is null or zero, the stock stays
						// zero.
						if(!isNullOrZero(estqValPad) && !isNullOrZero(qntUnidade)) 
						{
							if(!"UN".equals(estoque.getCodVol()))
							{
								estq = estqValPad.divide(qntUnidade, BigDecimalUtil.MATH_CTX);
							}
							else
							{
								estq = estqValPad;	
							}
						}
						
						divergencia.setEstoque(estq);
						divergencia.setDtValidade(rsetVal.getTimestamp("DTVAL"));
						divergencia.setCodParc(ZERO_VALUE);
						divergencia.setShelflife(isNullOrZero(rsetVal.getBigDecimal("SHELFLIFE")) ? ZERO_VALUE : rsetVal.getBigDecimal("SHELFLIFE"));
						divergencia.setShelflifemin(isNullOrZero(rsetVal.getBigDecimal("SHELFLIFEMIN")) ? ZERO_VALUE : rsetVal.getBigDecimal("SHELFLIFEMIN"));
					} else {
						// Neither query found a row, so the descriptions and shelf life come from
						// the Produto entity and the TGWEND table. The stock remains zero and no
						// validity date is set here.
						DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", estoque.getCodProd());
						
						divergencia.setShelflife(isNullOrZero(prodVO.asBigDecimalOrZero("SHELFLIFE")) ? ZERO_VALUE : prodVO.asBigDecimalOrZero("SHELFLIFE"));
						divergencia.setShelflifemin(isNullOrZero(prodVO.asBigDecimalOrZero("SHELFLIFEMIN")) ? ZERO_VALUE : prodVO.asBigDecimalOrZero("SHELFLIFEMIN"));
						divergencia.setDescProd(prodVO.asString("DESCRPROD"));
						divergencia.setDescEnd(NativeSql.getString("DESCREND", "TGWEND", "CODEND = ?", new Object[]{estoque.getCodEnd()}));
					}

				}

				DivergenciaWMSList.add(divergencia);

				JdbcUtils.closeResultSet(rset);
				NativeSql.releaseResources(queEstoqueDivergente);

				JdbcUtils.closeResultSet(rsetVal);
				NativeSql.releaseResources(queEstoqueDivergenteVal);

			}

		} catch (Exception e) {
			// Any failure, including SQL errors, reaches the caller as MGEModelException.
			MGEModelException.throwMe(e);
		} finally {
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(queEstoqueDivergente);

			JdbcUtils.closeResultSet(rsetVal);
			NativeSql.releaseResources(queEstoqueDivergenteVal);
		}

		// List order: the calcularDivergenciasDatas2 rows, then the calcularDivergenciasDatas
		// rows, then the entry, exit and TGWESTVAL rows in that order.
		return DivergenciaWMSList;
	}

	/**
	 * Metodo para processar as divergencias geradas entre a TGW*
	 * 
	 * @throws MGEModelException 
	 */
	public static AjusteDivergenciaWMS processarDivergencias(SessionContext context, JdbcWrapper jdbc, EntityFacade dwfEntityFacade, Element config) throws MGEModelException {

		// Absent pesqProd or pesqEmp attributes become null and so add no filter. The search runs
		// without address or controle filters. The object created here is replaced by the result
		// of corrigirDivergenciasDeEstoque.
		AjusteDivergenciaWMS ajuste = new AjusteDivergenciaWMS();
		// The start time is taken before the search, so the recorded span covers both the search
		// and the correction.
		Timestamp dtinicio = new Timestamp(System.currentTimeMillis());

		BigDecimal codProd = XMLUtils.getAttributeAsString(config, "pesqProd") != null ? BigDecimalUtil.valueOf(XMLUtils.getAttributeAsString(config, "pesqProd")) : null;
		BigDecimal codEmp = XMLUtils.getAttributeAsString(config, "pesqEmp") != null ? BigDecimalUtil.valueOf(XMLUtils.getAttributeAsString(config, "pesqEmp")) : null;
		// tipAlg defaults to "S" when the attribute is absent.
		String tipAlg = XMLUtils.getAttributeAsString(config, "pesqEmp") != null ? XMLUtils.getAttributeAsString(config, "pesqEmp") : "S";

		List<DivergenciaEstoque> divEst = new ArrayList<DivergenciaEstoque>();
		divEst.addAll(buscarDivergenciasEstoque(dwfEntityFacade, jdbc, codProd,null,null,null, codEmp));

		ajuste = corrigirDivergenciasDeEstoque(context, jdbc, dwfEntityFacade, divEst, tipAlg);
		ajuste.setInicExec(dtinicio);
		ajuste.setFimExec(new Timestamp(System.currentTimeMillis()));

		return ajuste;

	}

    public static AjusteDivergenciaWMS corrigirDivergenciasDeEstoque(SessionContext context, JdbcWrapper jdbc,
                                                                     EntityFacade dwfEntityFacade, List<DivergenciaEstoque> estoqueList, String tipAlg) throws MGEModelException {
        ResultSet rset = null;
        NativeSql queEstoqueDivergente = null;
        String erros = null;
        BigDecimal erro = BigDecimalUtil.ZERO_VALUE;
        BigDecimal acerto = BigDecimalUtil.ZERO_VALUE;
        AjusteDivergenciaWMS ajustes = new AjusteDivergenciaWMS();
        try {
            ajustes.setQtdProd(BigDecimalUtil.valueOf(estoqueList.size()));
            // The map is created only when absent, so a map already set is reused and not
            // replaced.
            if (MgeWmsSPListener.produtosAtualizadosPorEndereco.get() == null) {
                MgeWmsSPListener.produtosAtualizadosPorEndereco.set(new HashMap<>());
            }
            for (DivergenciaEstoque estoqueDiv : estoqueList) {
                try {
                    try {
                        // The local is part of the EstoqueEndereco key, so a null local becomes
                        // zero before any lookup or update.
                        if (estoqueDiv.getCodLocal() == null) {
                            estoqueDiv.setCodLocal(BigDecimalUtil.ZERO_VALUE);
                        }
                        if (estoqueDiv.isDifEntSai()) {
                            if (TipoAjuste.AJUSTEFALTAESTOQUETGWEST.getSigla() == estoqueDiv.getTipAjuste()) {
                                erros = deleteTGWESTVAL(dwfEntityFacade, estoqueDiv);
                                // In this branch a failure to write history is only printed. The
                                // deletion still counts by its own result, while history failures
                                // in the other branches reach the catch below.
                                try {
                                    insertTGWHAJ(dwfEntityFacade, estoqueDiv, "exclusão", erros);
                                } catch (Exception exp) {
                                    exp.printStackTrace();
                                }
                            } else if (TipoAjuste.AJUSTEESTOQUESAIDA.getSigla() == estoqueDiv.getTipAjuste()) {
                                erros = extracted(jdbc, dwfEntityFacade, estoqueDiv, "saida");
                            } else if (TipoAjuste.AJUSTEESTOQUEENTRADA.getSigla() == estoqueDiv.getTipAjuste()) {
                                erros = extracted(jdbc, dwfEntityFacade, estoqueDiv, "entrada");
                            } else if (TipoAjuste.AJUSTEESTOQUEENTRADAFALTAWEST.getSigla() == estoqueDiv.getTipAjuste()
                                    || TipoAjuste.AJUSTEESTOQUESAIDAFALTAWEST.getSigla() == estoqueDiv.getTipAjuste()) {
                                DivergenciaEstoque estoque = estoqueDiv;
                                // Pending entries and exits are taken from the TGWITT totals. The
                                // validity date is the earliest among the matching TGWEST rows.
                                BigDecimal ttTgwittE = pegarTotalTGWITT(jdbc, true, estoque);
                                BigDecimal ttTgwittS = pegarTotalTGWITT(jdbc, false, estoque);
                                Timestamp minDate = pegarMenorDataTGWESTs(jdbc, true, estoque);
                                estoqueDiv.setEntrPend(ttTgwittE);
                                estoqueDiv.setEntrPendPad(ttTgwittE);
                                estoqueDiv.setSaidPend(ttTgwittS);
                                estoqueDiv.setSaidPendPad(ttTgwittS);
                                estoqueDiv.setVlTotal(ttTgwittS);
                                // Tip 2 stores the entry total. Every other tip in this branch
                                // stores the exit total.
                                if (estoqueDiv.getTipAjuste() == 2) {
                                    estoqueDiv.setVlTotal(ttTgwittE);
                                }
                                // With no earlier TGWEST date, the date comes from TGWCOI or the
                                // shelf life, depending on tipAlg.
                                if (minDate == null) {
                                    minDate = getDtValPorAlgo(tipAlg, estoqueDiv);
                                }
                                estoqueDiv.setDtValidade(minDate);
                                estoqueDiv.setQtdEntLogic(ttTgwittE);
                                estoqueDiv.setQtdEntReal(ttTgwittS);
                                erros = insertTGWEST(dwfEntityFacade, estoqueDiv, estoqueDiv.getTipAjuste());
                                insertTGWHAJ(dwfEntityFacade, estoqueDiv, "entrada", erros);
                            } else if (TipoAjuste.AJUSTEDATACRIARWESTVALEST.getSigla() == estoqueDiv.getTipAjuste()) {
                                // Key values must follow this order: company, local, control,
                                // address, product, unit, partner.
                                DynamicVO tgWestVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EstoqueEndereco",
                                        new Object[]{estoqueDiv.getCodEmp(), estoqueDiv.getCodLocal() != null ? estoqueDiv.getCodLocal() : BigDecimalUtil.ZERO_VALUE,
                                                estoqueDiv.getControle(), estoqueDiv.getCodEnd(), estoqueDiv.getCodProd(), estoqueDiv.getCodVol(), estoqueDiv.getCodParc()});
                                // The date is filled only when the row has none. A date that is
                                // already set is kept.
                                if (tgWestVO.asTimestamp("DTVAL") == null) {
                                    estoqueDiv.setDtValidade(pegarMenorDataTGWESTs(jdbc, true, estoqueDiv));
                                    if (estoqueDiv.getDtValidade() == null) {
                                        estoqueDiv.setDtValidade(getDtValPorAlgo(tipAlg, estoqueDiv));
                                    }
                                    updateTGWEST(dwfEntityFacade, estoqueDiv, estoqueDiv, "data");
                                }
                                if (erros == null) {
                                    // The pending exits already stored on the row become the value
                                    // written by the "estoque" update.
                                    estoqueDiv.setVlTotal(tgWestVO.asBigDecimalOrZero("SAIDASPEND"));
                                    updateTGWEST(dwfEntityFacade, estoqueDiv, estoqueDiv, "estoque");
                                }
                                insertTGWHAJ(dwfEntityFacade, estoqueDiv, "saidas", erros);
                            }
                        } else if (estoqueDiv.isDivDtVal()) {
                            DynamicVO tgWestVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EstoqueEndereco",
                                    new Object[]{estoqueDiv.getCodEmp(), estoqueDiv.getCodLocal() != null ? estoqueDiv.getCodLocal() : BigDecimalUtil.ZERO_VALUE,
                                            estoqueDiv.getControle(), estoqueDiv.getCodEnd(), estoqueDiv.getCodProd(), estoqueDiv.getCodVol(), estoqueDiv.getCodParc()});
                            // Stock and validity date are loaded from the row first, so the
                            // branches below start from the stored values.
                            estoqueDiv.setEstoque(tgWestVO.asBigDecimalOrZero("ESTOQUE"));
                            estoqueDiv.setDtValidade(tgWestVO.asTimestamp("DTVAL"));
                            if (TipoAjuste.AJUSTEDATACRIARWESTVAL.getSigla() == estoqueDiv.getTipAjuste()) {
                                // A date is computed only when the row has none, and is then
                                // written before the TGWESTVAL row is inserted.
                                if (estoqueDiv.getDtValidade() == null) {
                                    estoqueDiv.setDtValidade(getDtValPorAlgo(tipAlg, estoqueDiv));
                                    updateTGWEST(dwfEntityFacade, estoqueDiv, estoqueDiv, "data");
                                }
                                if (erros == null) {
                                    erros = insertTGWESTVAL(dwfEntityFacade, estoqueDiv);
                                }
                                estoqueDiv.setDtValatu(estoqueDiv.getDtValidade());
                                insertTGWHAJ(dwfEntityFacade, estoqueDiv, "data", erros);
                            } else if (TipoAjuste.AJUSTEDATANOTWEST.getSigla() == estoqueDiv.getTipAjuste()) {
                                DivergenciaEstoque chave = estoqueDiv;
                                // The earliest TGWEST date replaces the current one and may be
                                // null when no row matches.
                                estoqueDiv.setDtValidade(pegarMenorDataTGWESTs(jdbc, true, estoqueDiv));
                                erros = updateTGWEST(dwfEntityFacade, chave, estoqueDiv, "data");
                                estoqueDiv.setDtValatu(estoqueDiv.getDtValidade());
                                insertTGWHAJ(dwfEntityFacade, estoqueDiv, "data", erros);
                            } else if (TipoAjuste.AJUSTEDATANOTWESTVAR.getSigla() == estoqueDiv.getTipAjuste()) {
                                // This date comes from tipAlg and shelf life, not from other
                                // TGWEST rows.
                                estoqueDiv.setDtValidade(getDtValPorAlgo(tipAlg, estoqueDiv));
                                erros = updateTGWESTVAL(dwfEntityFacade, estoqueDiv, estoqueDiv);
                                estoqueDiv.setDtValatu(estoqueDiv.getDtValidade());
                                insertTGWHAJ(dwfEntityFacade, estoqueDiv, "data", erros);
                            } else if (TipoAjuste.AJUSTEDATANOTDATES.getSigla() == estoqueDiv.getTipAjuste()) {
                                // TGWESTVAL is updated only after the TGWEST date update reports
                                // no error.
                                erros = updateTGWEST(dwfEntityFacade, estoqueDiv, estoqueDiv, "data");
                                if (erros == null) {
                                    erros = updateTGWESTVAL(dwfEntityFacade, estoqueDiv, estoqueDiv);
                                }
                                estoqueDiv.setDtValatu(estoqueDiv.getDtValidade());
                                insertTGWHAJ(dwfEntityFacade, estoqueDiv, "data", erros);
                            } else if (TipoAjuste.AJUSTEDATADIFERENTE.getSigla() == estoqueDiv.getTipAjuste()) {
                                estoqueDiv.setDtValidade(pegarMenorDataTGWESTs(jdbc, true, estoqueDiv));
                                erros = updateTGWEST(dwfEntityFacade, estoqueDiv, estoqueDiv, "data");
                                estoqueDiv.setDtValatu(estoqueDiv.getDtValidade());
                                insertTGWHAJ(dwfEntityFacade, estoqueDiv, "data", erros);
                            } else if (TipoAjuste.AJUSTEESTOQUEWESTVAL.getSigla() == estoqueDiv.getTipAjuste()) {
                                estoqueDiv.setVlTotal(BigDecimalUtil.getValueOrZero(estoqueDiv.getEstoqueVolPad()));
                                // A missing date is first filled, using the earliest TGWEST date
                                // or else the computed one.
                                if (estoqueDiv.dtValidade == null) {
                                    estoqueDiv.setDtValidade(pegarMenorDataTGWESTs(jdbc, true, estoqueDiv));
                                    if (estoqueDiv.dtValidade == null) {
                                        estoqueDiv.setDtValidade(getDtValPorAlgo(tipAlg, estoqueDiv));
                                    }
                                    erros = updateTGWEST(dwfEntityFacade, estoqueDiv, estoqueDiv, "data");
                                }
                                if (erros == null) {
                                    // Once there is no error, the earliest TGWEST date is looked
                                    // up again and written again. This runs even when the block
                                    // above already wrote a date.
                                    estoqueDiv.setDtValidade(pegarMenorDataTGWESTs(jdbc, true, estoqueDiv));
                                    erros = updateTGWEST(dwfEntityFacade, estoqueDiv, estoqueDiv, "data");
                                }
                                if (erros == null) {
                                    erros = updateTGWESTVAL(dwfEntityFacade, estoqueDiv, estoqueDiv);
                                }
                                estoqueDiv.setDtValatu(estoqueDiv.getDtValidade());
                                insertTGWHAJ(dwfEntityFacade, estoqueDiv, "data", erros);
                            } else if (TipoAjuste.AJUSTEESTOQUEDELWESTVAL.getSigla() == estoqueDiv.getTipAjuste()) {
                                DivergenciaEstoque chave = estoqueDiv;
                                estoqueDiv.setVlTotal(BigDecimalUtil.getValueOrZero(estoqueDiv.getEstoqueVolPad()));
                                estoqueDiv.setDtValidade(pegarMenorDataTGWESTs(jdbc, true, estoqueDiv));
                                if (estoqueDiv.dtValidade == null) {
                                    estoqueDiv.setDtValidade(pegarMenorDataTGWESTs(jdbc, true, estoqueDiv));
                                    if (estoqueDiv.dtValidade == null) {
                                        estoqueDiv.setDtValidade(getDtValPorAlgo(tipAlg, estoqueDiv));
                                    }
                                }
                                if (erros == null) {
                                    erros = updateTGWEST(dwfEntityFacade, estoqueDiv, estoqueDiv, "data");
                                }
                                if (erros == null) {
                                    // Stock in TGWESTVAL is updated only after the date update
                                    // reports no error.
                                    erros = updateWestValEstoque(jdbc, dwfEntityFacade, chave, estoqueDiv);
                                }
                                estoqueDiv.setDtValatu(estoqueDiv.getDtValidade());
                                insertTGWHAJ(dwfEntityFacade, estoqueDiv, "data", erros);
                            }
                        }
                        // Every item ends up in one of the two counters. Items that match no
                        // branch count as adjusted when erros is null.
                        if (erros != null) {
                            erro = erro.add(BigDecimalUtil.valueOf(1L));
                        } else {
                            acerto = acerto.add(BigDecimalUtil.valueOf(1L));
                        }
                    } catch (Exception e) {
                        erro = erro.add(BigDecimalUtil.valueOf(1L));
                        insertTGWHAJ(dwfEntityFacade, estoqueDiv, "error", e.getMessage());
                    }
                } catch (Throwable e) {
                    throw e;
                }
            }
        } catch (Exception e) {
            // a failure stops the loop; the counts gathered so far are still returned
        } finally {
            JdbcUtils.closeResultSet(rset);
            NativeSql.releaseResources(queEstoqueDivergente);
        }
        // The two counts can add up to less than QtdProd when the loop stopped early.
        ajustes.setQtdProdAjust(acerto);
        ajustes.setQtdProdNaoAjust(erro);
        return ajustes;
    }

    public static String extracted(JdbcWrapper jdbc, EntityFacade dwfEntityFacade, DivergenciaEstoque estoqueDiv, String tipo) throws Exception {
        String error = null;
        // chave is the same object as estoqueDiv, not a copy. The key used by updateTGWEST
        // therefore comes from the same fields that carry the new values.
        DivergenciaEstoque chave = estoqueDiv;
        // Only "entrada", matched ignoring case, selects the entry total. Every other tipo uses
        // the exit total.
        BigDecimal ttTgwitt = pegarTotalTGWITT(jdbc, "entrada".equalsIgnoreCase(tipo), estoqueDiv);
        if (ttTgwitt == null) {
            ttTgwitt = BigDecimalUtil.ZERO_VALUE;
        }
        estoqueDiv.setVlTotal(ttTgwitt);
        error = updateTGWEST(dwfEntityFacade, chave, estoqueDiv, tipo);
        estoqueDiv.setQtdSaiLogic(estoqueDiv.getQtdSaiLogic());
        // Real exits are zeroed before the history row is written, so that row records zero.
        estoqueDiv.setQtdSaiReal(BigDecimalUtil.ZERO_VALUE);
        insertTGWHAJ(dwfEntityFacade, estoqueDiv, tipo, error);
        return error;
    }

    public static Timestamp getDtValPorAlgo(String tipAlg, DivergenciaEstoque estoqueDiv) throws Exception {
        Timestamp dtTime = null;
        if ("S".equals(tipAlg)) {
            dtTime = NativeSql.getTimestamp("MAX(DTVAL)", "TGWCOI", "CODPROD = :CODPROD AND CONTROLE = :CONTROLE",
                    new Object[]{estoqueDiv.getCodProd(), estoqueDiv.getControle()});
        }
        // Shelf life is added in three cases: for "N", for any other tipAlg value, and for "S"
        // when TGWCOI has no date. In each of these the base date is the current time. A null or
        // zero shelf life adds nothing, so the result can stay null.
        if (("N".equals(tipAlg) || dtTime == null) && !BigDecimalUtil.isNullOrZero(estoqueDiv.getShelflife())) {
            if (dtTime == null) {
                dtTime = new Timestamp(System.currentTimeMillis());
            }
            Calendar cal = Calendar.getInstance();
            cal.setTime(dtTime);
            // Calendar field 7 is DAY_OF_WEEK, and adding to it moves the date by whole days. A
            // shelf life of 30 added to today gives a date 30 days ahead.
            cal.add(7, estoqueDiv.getShelflife().intValue());
            // The Timestamp is changed in place and then returned. With "S" and no shelf life, the
            // maximum date from TGWCOI is returned unchanged.
            dtTime.setTime(cal.getTime().getTime());
        }
        return dtTime;
    }

    private static List<DivergenciaEstoque> calcularDivergenciasEntradaSaidas(JdbcWrapper jdbc, boolean isEntrada, StringBuffer where) throws MGEModelException {
        List<DivergenciaEstoque> estoqueList = new ArrayList<>();
        ResultSet rset = null;
        NativeSql queEstoqueDivergente = new NativeSql(jdbc);
        try {
            // Both queries return the same column names. The flag decides whether they fill the
            // entry fields or the exit fields.
            if (isEntrada) {
                queEstoqueDivergente.loadSql(WmsHelper.class, "queEstoqueEntrada.sql");
            } else {
                queEstoqueDivergente.loadSql(WmsHelper.class, "queEstoqueSaida.sql");
            }
            // ${where} is replaced by the caller's text exactly as given, so that text must fit
            // the query at that position.
            StringUtils.replaceString("${where}", where.toString(), queEstoqueDivergente.getSqlBuf(), true);
            rset = queEstoqueDivergente.executeQuery();
            while (rset.next()) {
                DivergenciaEstoque result = new DivergenciaEstoque();
                result.setCodEmp(rset.getBigDecimal("CODEMP"));
                result.setCodProd(rset.getBigDecimal("CODPROD"));
                result.setControle(rset.getString("CONTROLE"));
                result.setCodEnd(rset.getBigDecimal("CODEND"));
                result.setCodVol(rset.getString("CODVOL"));
                result.setCodLocal(rset.getBigDecimal("CODLOCAL"));
                // Each row is tagged with the entry or exit adjustment type, which sends it
                // through extracted in the main loop.
                if (isEntrada) {
                    result.setQtdEntReal(rset.getBigDecimal("ENTSAIPEN_REAL"));
                    result.setQtdEntLogic(rset.getBigDecimal("ENTSAIPEN_LOGICO"));
                } else {
                    result.setQtdSaiReal(rset.getBigDecimal("ENTSAIPEN_REAL"));
                    result.setQtdSaiLogic(rset.getBigDecimal("ENTSAIPEN_LOGICO"));
                }
                if (isEntrada) {
                    result.setTipAjuste(TipoAjuste.AJUSTEESTOQUEENTRADA.getSigla());
                } else {
                    result.setTipAjuste(TipoAjuste.AJUSTEESTOQUESAIDA.getSigla());
                }
                estoqueList.add(result);
            }
        } catch (Exception e) {
            // Any failure is rethrown as MGEModelException. An empty result gives an empty list.
            MGEModelException.throwMe(e);
        } finally {
            JdbcUtils.closeResultSet(rset);
            NativeSql.releaseResources(queEstoqueDivergente);
        }
        return estoqueList;
    }

    private static List<DivergenciaEstoque> calcularDivergenciasTGWESTVAL(JdbcWrapper jdbc, StringBuffer where) throws MGEModelException {
        List<DivergenciaEstoque> estoqueList = new ArrayList<>();
        ResultSet rset = null;
        NativeSql queEstoqueDivergente = new NativeSql(jdbc);
        try {
            queEstoqueDivergente.loadSql(WmsHelper.class, "queEstoqueDivergenciasTGWESTVAL.sql");
            StringUtils.replaceString("${where}", where.toString(), queEstoqueDivergente.getSqlBuf(), true);
            rset = queEstoqueDivergente.executeQuery();
            while (rset.next()) {
                DivergenciaEstoque result = new DivergenciaEstoque();
                result.setCodEmp(rset.getBigDecimal("CODEMP"));
                result.setCodProd(rset.getBigDecimal("CODPROD"));
                result.setControle(rset.getString("CONTROLE"));
                result.setCodEnd(rset.getBigDecimal("CODEND"));
                result.setCodVol(rset.getString("CODVOL"));
                result.setCodLocal(rset.getBigDecimal("CODLOCAL"));
                result.setQtdEntReal(rset.getBigDecimal("ENTSAIPEN_REAL"));
                result.setQtdEntLogic(rset.getBigDecimal("ENTSAIPEN_LOGICO"));
                // Every row here is tagged for the TGWESTVAL deletion branch of the main loop.
                result.setTipAjuste(TipoAjuste.AJUSTEFALTAESTOQUETGWEST.getSigla());
                estoqueList.add(result);
            }
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JdbcUtils.closeResultSet(rset);
            NativeSql.releaseResources(queEstoqueDivergente);
        }
        return estoqueList;
    }

	/**
	 * Runs queEstoqueDifDatas.sql with the caller's filter and gives each row an adjustment type.
	 * Returns only the rows that need an adjustment, or an empty list when none qualify.
	 */
	private static List<DivergenciaEstoque> calcularDivergenciasDatas(JdbcWrapper jdbc, StringBuffer where,
			BigDecimal codEmp) throws MGEModelException {
		List<DivergenciaEstoque> estoqueList = new ArrayList<>();
		DivergenciaEstoque result;

		ResultSet rset = null;
		NativeSql queEstoqueDivergente = new NativeSql(jdbc);
		try {
            queEstoqueDivergente.loadSql(WmsHelper.class, "queEstoqueDifDatas.sql");
			// The where text is spliced into the SQL verbatim in place of ${where}, so it must be
			// a valid SQL fragment.
			StringUtils.replaceString("${where}", where.toString(), queEstoqueDivergente.getSqlBuf(), true);
	        // Exclusions are loaded once, before the rows are read, and reused for every row.
	        Map<BigDecimal, BigDecimal> exclusoes = pegarExclusaoEndereco(jdbc, codEmp);
            rset = queEstoqueDivergente.executeQuery();
            while (rset.next()) {
            	result = new DivergenciaEstoque();
            	result.setDescProd(rset.getString("DESCRPROD"));
            	result.setNmParceiro(rset.getString("NOMEPARC"));
            	result.setDescEnd(rset.getString("DESCREND"));
            	result.setCodEmp(rset.getBigDecimal("CODEMP"));
				result.setCodProd(rset.getBigDecimal("CODPROD"));
				result.setControle(rset.getString("CONTROLE"));
				result.setCodEnd(rset.getBigDecimal("CODEND"));
				result.setCodVol(rset.getString("CODVOL"));
				result.setDtValidade(rset.getTimestamp("DTVAL"));
				result.setDtAjuste(rset.getTimestamp("DTVALIDADE"));
				result.setCodParc(rset.getBigDecimal("CODLOCAL"));
				result.setShelflife(rset.getBigDecimal("SHELFLIFE"));
				result.setShelflifemin(rset.getBigDecimal("SHELFLIFEMIN"));
				result.setEstoque(rset.getBigDecimal("ESTOQUE"));
				result.setEstoqueVolPad(rset.getBigDecimal("ESTOQUEVOLPAD"));

				// Movement quantities always start at zero. insertTGWHAJ stores QtdEntLogic,
				// rounded to two places, as QTDAJUST.
				result.setQtdEntLogic(BigDecimalUtil.ZERO_VALUE);
				result.setQtdEntReal(BigDecimalUtil.ZERO_VALUE);
				result.setQtdSaiLogic(BigDecimalUtil.ZERO_VALUE);
				result.setQtdSaiReal(BigDecimalUtil.ZERO_VALUE);

				// An address is excluded when the exclusions map holds a non-null, non-zero value
				// for its CODEND. Rows at excluded addresses are never added to the result.
				boolean isEnderecoExcessao = !BigDecimalUtil.isNullOrZero(exclusoes.get(rset.getBigDecimal("CODEND")));
				if (!isEnderecoExcessao) {
					// A zero QTDVAL means the create adjustment. The row is added only when no
					// open task exists for it.
					if (BigDecimalUtil.ZERO_VALUE.compareTo(rset.getBigDecimal("QTDVAL")) == 0) {
						if (!verificarSeExisteTarefaEmAberto(jdbc, result)) {
							result.setTipAjuste(TipoAjuste.AJUSTEDATACRIARWESTVAL.getSigla());
							estoqueList.add(result);
						}
					} else if (((BigDecimalUtil.isNullOrZero(rset.getBigDecimal("ESTOQUEVOLPAD")) ? BigDecimalUtil.ZERO_VALUE : rset.getBigDecimal("ESTOQUEVOLPAD")).compareTo((BigDecimalUtil.isNullOrZero(rset.getBigDecimal("QTDESTOQWESTVAR")) ? BigDecimalUtil.ZERO_VALUE : rset.getBigDecimal("QTDESTOQWESTVAR"))) != 0)) {
						// Reached only when the standard-volume stock differs from
						// QTDESTOQWESTVAR, with null on either side read as zero. QTDVAL above 1
						// gives the delete adjustment, anything else gives the stock adjustment.
						// For example, QTDVAL 2 gives AJUSTEESTOQUEDELWESTVAL and QTDVAL 1 gives
						// AJUSTEESTOQUEWESTVAL.
						if (BigDecimalUtil.valueOf(1L).compareTo(rset.getBigDecimal("QTDVAL")) < 0) {
							result.setTipAjuste(TipoAjuste.AJUSTEESTOQUEDELWESTVAL.getSigla());
						} else {
							result.setTipAjuste(TipoAjuste.AJUSTEESTOQUEWESTVAL.getSigla());
						}
						estoqueList.add(result);
					} else {
						// The quantities agree here, so only the dates decide. The three null
						// checks come first so that compareTo further down only ever sees two
						// non-null timestamps.
						if ((result.getDtValidade() == null) && (result.getDtAjuste() == null)) {
							result.setTipAjuste(TipoAjuste.AJUSTEDATANOTDATES.getSigla());
							estoqueList.add(result);
						} else if ((result.getDtValidade() == null) && (result.getDtAjuste() != null)) {
							result.setTipAjuste(TipoAjuste.AJUSTEDATANOTWEST.getSigla());
							estoqueList.add(result);
						} else if ((result.getDtValidade() != null) && (result.getDtAjuste() == null)) {
							result.setTipAjuste(TipoAjuste.AJUSTEDATANOTWESTVAR.getSigla());
							estoqueList.add(result);
						} else if (result.getDtAjuste().compareTo(result.getDtValidade()) != 0) {
							// Compares only the day part of both dates
							Date stamp = new Date(result.getDtAjuste().getTime());
							Date stamp1 = new Date(result.getDtValidade().getTime());
							// The comment above only says the day is compared. Formatting to
							// dd/MM/yyyy and parsing back drops the time of day. So 10/05 08:00
							// and 10/05 17:30 compare equal and add no row, and only different
							// calendar days yield AJUSTEDATADIFERENTE.
							SimpleDateFormat milisegundos = new SimpleDateFormat("dd/MM/yyyy");
							String date1String = milisegundos.format(stamp);
							String date2String = milisegundos.format(stamp1);
							Date date1 = milisegundos.parse(date1String);
							Date date2 = milisegundos.parse(date2String);
							if (date1.compareTo(date2) != 0) {
								result.setTipAjuste(TipoAjuste.AJUSTEDATADIFERENTE.getSigla());
								estoqueList.add(result);
							}
						}
					}
				}
            }
        } catch (Exception ex) {
            // Any exception, including SQL and date parse errors, is rethrown as
            // MGEModelException. The finally block still closes the result set and releases the
            // query.
            MGEModelException.throwMe(ex);
        } finally {
            JdbcUtils.closeResultSet(rset);
            NativeSql.releaseResources(queEstoqueDivergente);
        }

		return estoqueList;
	}

	/**
	 * Uses queEstoqueDifEntSaidaEst.sql. Every row outside an excluded address gets
	 * AJUSTEDATACRIARWESTVALEST with no further checks.
	 */
	private static List<DivergenciaEstoque> calcularDivergenciasDatas2(JdbcWrapper jdbc, StringBuffer where,
			BigDecimal codEmp) throws MGEModelException {
		List<DivergenciaEstoque> estoqueList = new ArrayList<>();
		DivergenciaEstoque result;

		ResultSet rset = null;
		NativeSql queEstoqueDivergente = new NativeSql(jdbc);
		try {
            queEstoqueDivergente.loadSql(WmsHelper.class, "queEstoqueDifEntSaidaEst.sql");
			StringUtils.replaceString("${where}", where.toString(), queEstoqueDivergente.getSqlBuf(), true);
			Map<BigDecimal, BigDecimal> exclusoes = pegarExclusaoEndereco(jdbc, codEmp);
            rset = queEstoqueDivergente.executeQuery();
            while (rset.next()) {
            	result = new DivergenciaEstoque();
            	result.setDescProd(rset.getString("DESCRPROD"));
            	result.setNmParceiro(rset.getString("NOMEPARC"));
            	result.setDescEnd(rset.getString("DESCREND"));
            	result.setCodEmp(rset.getBigDecimal("CODEMP"));
				result.setCodProd(rset.getBigDecimal("CODPROD"));
				result.setControle(rset.getString("CONTROLE"));
				result.setCodEnd(rset.getBigDecimal("CODEND"));
				result.setCodVol(rset.getString("CODVOL"));
				result.setDtValidade(rset.getTimestamp("DTVAL"));
				result.setDtAjuste(rset.getTimestamp("DTVALIDADE"));
				result.setCodParc(rset.getBigDecimal("CODLOCAL"));
				result.setShelflife(rset.getBigDecimal("SHELFLIFE"));
				result.setShelflifemin(rset.getBigDecimal("SHELFLIFEMIN"));
				result.setEstoque(rset.getBigDecimal("ESTOQUE"));
				result.setEstoqueVolPad(rset.getBigDecimal("ESTOQUEVOLPAD"));

				result.setQtdEntLogic(BigDecimalUtil.ZERO_VALUE);
				result.setQtdEntReal(BigDecimalUtil.ZERO_VALUE);
				result.setQtdSaiLogic(BigDecimalUtil.ZERO_VALUE);
				result.setQtdSaiReal(BigDecimalUtil.ZERO_VALUE);

				boolean isEnderecoExcessao = !BigDecimalUtil.isNullOrZero(exclusoes.get(rset.getBigDecimal("CODEND")));
				if (!isEnderecoExcessao) {
					result.setTipAjuste(TipoAjuste.AJUSTEDATACRIARWESTVALEST.getSigla());
					estoqueList.add(result);
				}
            }
        } catch (Exception ex) {
            MGEModelException.throwMe(ex);
        } finally {
            JdbcUtils.closeResultSet(rset);
            NativeSql.releaseResources(queEstoqueDivergente);
        }

		return estoqueList;
	}

	/**
	 * Writes one HistoricoAjustesWMS row. DTAJUSTE is the current time, CODUSU is the current
	 * authenticated user, and TIPAJUSTE holds the description looked up from the stored sigla.
	 * Exceptions propagate to the caller.
	 */
	private static void insertTGWHAJ(EntityFacade dwFacade, DivergenciaEstoque estoque,
                                     String tipAlter, String erro) throws Exception {
        AuthenticationInfo authInfo = AuthenticationInfo.getCurrent();
		DynamicVO estoqueValidadeWMSVO = (DynamicVO) dwFacade.getDefaultValueObjectInstance("HistoricoAjustesWMS");
		estoqueValidadeWMSVO.setProperty("CODEMP", estoque.getCodEmp());
        estoqueValidadeWMSVO.setProperty("CODLOCAL", estoque.getCodLocal());
		estoqueValidadeWMSVO.setProperty("CODPROD", estoque.getCodProd());
		estoqueValidadeWMSVO.setProperty("CONTROLE", estoque.getControle());
		estoqueValidadeWMSVO.setProperty("CODEND", estoque.getCodEnd());
		estoqueValidadeWMSVO.setProperty("CODVOL", estoque.getCodVol());
        estoqueValidadeWMSVO.setProperty("CODPARC", estoque.getCodParc());
        estoqueValidadeWMSVO.setProperty("DTVAL", estoque.getDtValidade());
        estoqueValidadeWMSVO.setProperty("DTVALATU", estoque.getDtValatu());
        estoqueValidadeWMSVO.setProperty("DTAJUSTE", new Timestamp(System.currentTimeMillis()));
        estoqueValidadeWMSVO.setProperty("QTDAJUST", BigDecimalUtil.getRounded(estoque.getQtdEntLogic(), 2));
        estoqueValidadeWMSVO.setProperty("TIPAJUSTE", TipoAjuste.getInstance(estoque.getTipAjuste()).getDescricao());
        estoqueValidadeWMSVO.setProperty("CODUSU", authInfo.getUserID());
        estoqueValidadeWMSVO.setProperty("ERRO", erro);
        dwFacade.createEntity("HistoricoAjustesWMS", (EntityVO) estoqueValidadeWMSVO);
	}

	/**
	 * Creates one EstoqueValidadeWMS row. Failures are caught and returned as the message rather
	 * than thrown, so null means success.
	 */
	private static String insertTGWESTVAL(EntityFacade dwFacade, DivergenciaEstoque estoque) {
        String erro = null;
        DynamicVO estoqueValidadeWMSVO = null;
        try {
            BigDecimal vlrConv = BigDecimalUtil.ZERO_VALUE;
			vlrConv = ConferenciaHelper.getVolumePadrao(estoque.getCodProd(), estoque.getControle(), estoque.getCodVol(), estoque.getEstoque());

            // A null converted volume is stored as zero.
            if(vlrConv == null) {
                vlrConv = BigDecimalUtil.ZERO_VALUE;
            }
            estoqueValidadeWMSVO = (DynamicVO) dwFacade.getDefaultValueObjectInstance("EstoqueValidadeWMS");
            estoqueValidadeWMSVO.setProperty("CODEMP", estoque.getCodEmp());
            estoqueValidadeWMSVO.setProperty("CODLOCAL", estoque.getCodLocal());
            estoqueValidadeWMSVO.setProperty("CODPROD", estoque.getCodProd());
            estoqueValidadeWMSVO.setProperty("CONTROLE", estoque.getControle());
            estoqueValidadeWMSVO.setProperty("CODEND", estoque.getCodEnd());
            estoqueValidadeWMSVO.setProperty("CODVOL", estoque.getCodVol());
            estoqueValidadeWMSVO.setProperty("CODPARC", estoque.getCodParc());
            estoqueValidadeWMSVO.setProperty("DTVAL", WmsHelper.convertDataTimeStamp(estoque.getDtValidade()));
            estoqueValidadeWMSVO.setProperty("QUANTIDADEVOLPAD", BigDecimalUtil.getRounded(vlrConv, 2));
            dwFacade.createEntity("EstoqueValidadeWMS", (EntityVO) estoqueValidadeWMSVO);
        } catch (Exception ex) {
            erro = ex.getMessage();
            ex.printStackTrace();
		}

        return erro;
	}

	/**
	 * Finds rows by the key taken from chave and overwrites them with the values of estoque.
	 * Returns the error message, or null on success.
	 */
	private static String updateTGWESTVAL(EntityFacade dwFacade, DivergenciaEstoque chave, DivergenciaEstoque estoque) {
        String erro = null;
        DynamicVO estoqueValidadeWMSVO;
        Collection<PersistentLocalEntity> itensSemResultado = null;
        try {
            itensSemResultado = dwFacade.findByDynamicFinder(new FinderWrapper("EstoqueValidadeWMS",
                    " this.CODEMP = ? AND this.CODLOCAL = ? AND this.CONTROLE = ? AND this.CODEND = ? AND this.CODPROD = ? AND this.CODVOL = ? AND this.CODPARC = ?", new Object[]{chave.getCodEmp(), chave.getCodLocal(), chave.getControle(), chave.getCodEnd(), chave.getCodProd(), chave.getCodVol(), chave.getCodParc(), chave.getDtValidade()}));

            for (PersistentLocalEntity persistentLocalEntity : itensSemResultado) {
                estoqueValidadeWMSVO = (DynamicVO) persistentLocalEntity.getValueObject();
                BigDecimal vlrConv = BigDecimalUtil.ZERO_VALUE;
				vlrConv = ConferenciaHelper.getVolumePadrao(estoque.getCodProd(), estoque.getControle(), estoque.getCodVol(), estoque.getEstoque());

                if(vlrConv == null) {
                    vlrConv = BigDecimalUtil.ZERO_VALUE;
                }

                estoqueValidadeWMSVO.setProperty("CODEMP", estoque.getCodEmp());
				estoqueValidadeWMSVO.setProperty("CODLOCAL", estoque.getCodLocal());
                estoqueValidadeWMSVO.setProperty("CODPROD", estoque.getCodProd());
                estoqueValidadeWMSVO.setProperty("CONTROLE", estoque.getControle());
                estoqueValidadeWMSVO.setProperty("CODEND", estoque.getCodEnd());
                estoqueValidadeWMSVO.setProperty("CODVOL", estoque.getCodVol());
				estoqueValidadeWMSVO.setProperty("CODPARC", estoque.getCodParc());
				estoqueValidadeWMSVO.setProperty("DTVAL", WmsHelper.convertDataTimeStamp(estoque.getDtValidade()));
				// A non-null, non-zero EstoqueVolPad wins; otherwise the converted volume is used.
				// For example, an EstoqueVolPad of 0 falls back to the conversion result.
				estoqueValidadeWMSVO.setProperty("QUANTIDADEVOLPAD", BigDecimalUtil.getRounded(BigDecimalUtil.isNullOrZero(estoque.getEstoqueVolPad()) ? vlrConv : estoque.getEstoqueVolPad(), 2));
				// Each matching entity is updated in place, one at a time.
				persistentLocalEntity.setValueObject((EntityVO) estoqueValidadeWMSVO);
            }
        } catch (Exception e) {
            erro = e.getMessage();
            e.printStackTrace();
		}
        return erro;
	}

	/**
	 * Removes every EstoqueValidadeWMS row matching chave's key in one call. Returns the error
	 * message, or null on success.
	 */
	private static String deleteTGWESTVAL(EntityFacade dwFacade, DivergenciaEstoque chave) {
        String erro = null;
		try {
            dwFacade.removeByCriteria(new FinderWrapper("EstoqueValidadeWMS",
                    " this.CODEMP = ? AND this.CODLOCAL = ? AND this.CONTROLE = ? AND this.CODEND = ? AND this.CODPROD = ? AND this.CODVOL = ? AND this.CODPARC = ?", new Object[]{chave.getCodEmp(), chave.getCodLocal(), chave.getControle(), chave.getCodEnd(), chave.getCodProd(), chave.getCodVol(), chave.getCodParc(), chave.getDtValidade()}));
        } catch (Exception e) {
            erro = e.getMessage();
            e.printStackTrace();
        }
        return erro;
    }

	/**
	 * Removes the matching rows one entity at a time. A failure on one entity does not stop the
	 * loop, and each catch overwrites erro, so only the last message is returned.
	 */
	private static String removerVar(EntityFacade dwFacade, DivergenciaEstoque estoque) {

		String erro = null;
		DynamicVO itemVO;
		Collection<PersistentLocalEntity> itensNotaFaturada = null;
		try {
			itensNotaFaturada = dwFacade.findByDynamicFinder(new FinderWrapper("EstoqueValidadeWMS",
					"this.CODEMP = ? AND this.CODLOCAL = ? AND this.CONTROLE = ? AND this.CODEND = ? AND this.CODPROD = ? AND this.CODVOL = ? AND this.CODPARC = ? ", new Object[]{estoque.getCodEmp(), estoque.getCodLocal(), estoque.getControle(), estoque.getCodEnd(), estoque.getCodProd(), estoque.getCodVol(), estoque.getCodParc()}));
		} catch (Exception e) {
            erro = e.getMessage();
		}
        for(PersistentLocalEntity itemEntity : itensNotaFaturada) {
            itemVO = null;
            try {
                itemVO = (DynamicVO) itemEntity.getValueObject();
            } catch (PersistenceException e) {
                erro = e.getMessage();
            }
            try {
                itemEntity.setValueObject((EntityVO) itemVO);
				try {
					itemEntity.remove();
				} catch (EJBException e) {
					erro = e.getMessage();
				} catch (RemoveException e) {
					erro = e.getMessage();
				}
            } catch (PersistenceException e) {
                erro = e.getMessage();
            }
        }
		return erro;
    }

    /**
     * Reconciles the validity-dated quantities in TGWESTVAL for one stock key with the stock total
     * in estoque.getVlTotal(). Returns the last error message, or null.
     */
    private static String updateWestValEstoque(JdbcWrapper jdbc, EntityFacade dwFacade, DivergenciaEstoque chave, DivergenciaEstoque estoque) throws Exception {
        String erro = null;

        BigDecimal qtdEstoqueAteData = BigDecimalUtil.ZERO_VALUE, qtdEstoques = BigDecimalUtil.ZERO_VALUE, qtdAjustadas = BigDecimalUtil.ZERO_VALUE;
        Timestamp ultimaData = null;
        Timestamp menorData = new Timestamp(TimeUtils.getToday());
        Timestamp dataKey = new Timestamp(TimeUtils.getToday());
        boolean isMenorData = false;

        BigDecimal estoqueAjustar = estoque.getVlTotal();

        BigDecimal totalEstWestVal = NativeSql.getBigDecimal("SUM (QUANTIDADEVOLPAD)", "TGWESTVAL",
                "CODEMP = ? AND CODLOCAL = ? AND CONTROLE = ? AND CODEND = ? AND CODPROD = ? AND CODVOL = ? AND CODPARC = ? ",
                new Object[]{estoque.getCodEmp(), estoque.getCodLocal(), estoque.getControle(), estoque.getCodEnd(),
                estoque.getCodProd(), estoque.getCodVol(), estoque.getCodParc()});

        // Only the size of the gap is kept. A stock total of 10 against a validity sum of 14 gives
        // 4, and so does 14 against 10.
        totalEstWestVal = estoqueAjustar.subtract(totalEstWestVal);
        totalEstWestVal = totalEstWestVal.abs();

        // intValue truncates, so the loop runs only while the gap is at least one whole unit; a
        // gap of 0.6 ends it with no adjustment.
        while (totalEstWestVal.intValue() > 0) {

            Collection<PersistentLocalEntity> itensNotaFaturada = null;
            try {
                itensNotaFaturada = dwFacade.findByDynamicFinder(new FinderWrapper("EstoqueValidadeWMS", "this.CODEMP = ? AND this.CODLOCAL = ? AND this.CONTROLE = ? AND this.CODEND = ? AND this.CODPROD = ? AND this.CODVOL = ? AND this.CODPARC = ? ", new Object[]{estoque.getCodEmp(), estoque.getCodLocal(), estoque.getControle(), estoque.getCodEnd(), estoque.getCodProd(), estoque.getCodVol(), estoque.getCodParc()}));
                DynamicVO itemVO;

                for (PersistentLocalEntity itemEntity : itensNotaFaturada) {
                    itemVO = null;
                    itemVO = (DynamicVO) itemEntity.getValueObject();

                    qtdEstoques = qtdEstoques.add(itemVO.asBigDecimalOrZero("QUANTIDADEVOLPAD"));

                    // The first row seeds both the latest and the earliest date, and qtdAjustadas
                    // starts from its quantity.
                    if (ultimaData == null) {
                        ultimaData = itemVO.asTimestamp("DTVAL");
                        menorData = itemVO.asTimestamp("DTVAL");
                        qtdAjustadas = itemVO.asBigDecimalOrZero("QUANTIDADEVOLPAD");
                    } else {
                        // Rows dated the same as ultimaData change neither date nor quantity.
                        if ((itemVO.asTimestamp("DTVAL").compareTo(ultimaData) > 0) && (qtdEstoques.intValue() > 0)) {
                            ultimaData = itemVO.asTimestamp("DTVAL");
                            qtdEstoqueAteData = itemVO.asBigDecimalOrZero("QUANTIDADEVOLPAD");
                        } else if ((itemVO.asTimestamp("DTVAL").compareTo(ultimaData) < 0) && (qtdEstoques.intValue() > 0)) {
                            menorData = itemVO.asTimestamp("DTVAL");
                            qtdAjustadas = itemVO.asBigDecimalOrZero("QUANTIDADEVOLPAD");
                        }
                    }
                }

                // If the stock exceeds the summed validity quantities, the whole gap is added to
                // the latest-dated row and the loop ends. Otherwise the earliest-dated row absorbs
                // part of the gap.
                if (estoque.getEstoqueVolPad().compareTo(qtdEstoques) > 0) {
                    estoque.setEstoqueVolPad(qtdEstoqueAteData.add(totalEstWestVal));
                    estoque.setDtValidade(ultimaData);
                    dataKey = ultimaData;
                    totalEstWestVal = BigDecimalUtil.ZERO_VALUE;
                } else {
                    estoque.setEstoqueVolPad(estoque.getEstoqueVolPad().subtract(qtdAjustadas));
                    estoque.setDtValidade(menorData);
                    dataKey = menorData;
                    isMenorData = true;
                    // Clearing ultimaData makes the next pass re-seed the earliest and latest
                    // dates from its first row.
                    ultimaData = null;

                    // Worked case: with a gap of 4 and an earliest-dated quantity of 3, the gap
                    // becomes 1, the row is set to 0 and the loop repeats. With an earliest
                    // quantity of 6, the gap becomes -2, the row is set to 2 and the loop stops.
                    totalEstWestVal = totalEstWestVal.subtract(qtdAjustadas);

                    if (totalEstWestVal.intValue() < 0)
                        estoque.setEstoqueVolPad(totalEstWestVal.abs());
                    else
                        estoque.setEstoqueVolPad(BigDecimalUtil.ZERO_VALUE);
                }

                Collection<PersistentLocalEntity> itensSemResultado = null;
                try {
                    // This second search uses the chave key, not estoque. Only the row whose
                    // validity date equals dataKey is rewritten, rounded to 2 places.
                    itensSemResultado = dwFacade.findByDynamicFinder(new FinderWrapper("EstoqueValidadeWMS", " this.CODEMP = ? AND this.CODLOCAL = ? AND this.CONTROLE = ? AND this.CODEND = ? AND this.CODPROD = ? AND this.CODVOL = ? AND this.CODPARC = ?", new Object[]{chave.getCodEmp(), chave.getCodLocal(), chave.getControle(), chave.getCodEnd(), chave.getCodProd(), chave.getCodVol(), chave.getCodParc()}));
                    DynamicVO estoqueValidadeWMSVO;
                    for (PersistentLocalEntity persistentLocalEntity : itensSemResultado) {
                        estoqueValidadeWMSVO = (DynamicVO) persistentLocalEntity.getValueObject();
                        // The match is an exact timestamp comparison, so DTVAL must carry exactly
                        // the same time part as dataKey, milliseconds included.
                        if (estoqueValidadeWMSVO.asTimestamp("DTVAL").compareTo(dataKey) == 0) {
                            estoqueValidadeWMSVO.setProperty("QUANTIDADEVOLPAD", BigDecimalUtil.getRounded(estoque.getEstoqueVolPad(), 2));
                            persistentLocalEntity.setValueObject((EntityVO) estoqueValidadeWMSVO);
                        }
                    }
                } catch (Exception e) {
                    // Errors do not stop the loop. Only the last message is kept and returned.
                    erro = e.getMessage();
                    e.printStackTrace();
                }
            } catch (Exception e) {
                erro = e.getMessage();
            }
        }

        // After any earliest-date adjustment, the address stock's DTVAL is reset to the smallest
        // validity date that still has a positive quantity in TGWESTVAL.
        if (isMenorData) {
            estoque.setDtValidade(pegarMenorDataTGWESTs(jdbc, true, estoque));
            updateTGWEST(dwFacade, chave, estoque, "data");
        }

        return erro;
    }

    /**
     * Creates an EstoqueEndereco row from estoque's key fields and returns the error message, or
     * null.
     */
    private static String insertTGWEST(EntityFacade dwFacade, DivergenciaEstoque estoque, int tipo) {
        String erro = null;
        DynamicVO estoqueValidadeWMSVO = null;
        try {
            estoqueValidadeWMSVO = (DynamicVO) dwFacade.getDefaultValueObjectInstance("EstoqueEndereco");
        } catch (Exception e) {
            erro = e.getMessage();
            e.printStackTrace();
        }

        estoqueValidadeWMSVO.setProperty("CODEMP", estoque.getCodEmp());
        estoqueValidadeWMSVO.setProperty("CODLOCAL", estoque.getCodLocal());
        estoqueValidadeWMSVO.setProperty("CODPROD", estoque.getCodProd());
        estoqueValidadeWMSVO.setProperty("CONTROLE", estoque.getControle());
        estoqueValidadeWMSVO.setProperty("CODEND", estoque.getCodEnd());
        estoqueValidadeWMSVO.setProperty("CODVOL", estoque.getCodVol());
        estoqueValidadeWMSVO.setProperty("CODPARC", estoque.getCodParc());
        // The validity date is stored truncated to the start of the day, or as null when it is
        // absent.
        estoqueValidadeWMSVO.setProperty("DTVAL", (estoque.getDtValidade() != null ? convertDataTimeStamp(estoque.getDtValidade()) : null));

        try {
            // For tipo 2, the stock fields are zeroed only when VlTotal is non-zero. Otherwise
            // they keep the defaults of the new instance.
            if (tipo == 2) {
                if (!BigDecimalUtil.isNullOrZero(estoque.getVlTotal())) {
                    estoqueValidadeWMSVO.setProperty("ESTOQUEVOLPAD", BigDecimalUtil.getRounded(BigDecimalUtil.ZERO_VALUE, 2));
                    estoqueValidadeWMSVO.setProperty("ESTOQUE", BigDecimalUtil.getRounded(BigDecimalUtil.ZERO_VALUE, 2));
                }
            } else {
                BigDecimal vlrConv = BigDecimalUtil.ZERO_VALUE;
                // VlTotal is converted to the product's standard volume, and a null conversion is
                // stored as zero.
                vlrConv = ConferenciaHelper.getVolumePadrao(estoque.getCodProd(), estoque.getControle(), estoque.getCodVol(), estoque.getVlTotal());
                if (vlrConv == null)
                    vlrConv = BigDecimalUtil.ZERO_VALUE;

                estoqueValidadeWMSVO.setProperty("ESTOQUEVOLPAD", BigDecimalUtil.getRounded(vlrConv, 2));
                estoqueValidadeWMSVO.setProperty("ESTOQUE", BigDecimalUtil.getRounded(estoque.getVlTotal(), 2));
            }
            if (!BigDecimalUtil.isNullOrZero(estoque.getSaidPend()))
                estoqueValidadeWMSVO.setProperty("SAIDASPEND", BigDecimalUtil.getRounded(estoque.getSaidPend(), 2));

            if (!BigDecimalUtil.isNullOrZero(estoque.getSaidPendPad()))
                estoqueValidadeWMSVO.setProperty("SAIDPENDVOLPAD", BigDecimalUtil.getRounded(ConferenciaHelper.getVolumePadrao(estoque.getCodProd(), estoque.getControle(), estoque.getCodVol(), estoque.getSaidPendPad()), 2));

            if (!BigDecimalUtil.isNullOrZero(estoque.getEntrPend()))
                estoqueValidadeWMSVO.setProperty("ENTRADASPEND", BigDecimalUtil.getRounded(estoque.getVlTotal(), 2));

            if (!BigDecimalUtil.isNullOrZero(estoque.getEntrPendPad()))
                estoqueValidadeWMSVO.setProperty("ENTRPENDVOLPAD", BigDecimalUtil.getRounded(ConferenciaHelper.getVolumePadrao(estoque.getCodProd(), estoque.getControle(), estoque.getCodVol(), estoque.getVlTotal()), 2));

            dwFacade.createEntity("EstoqueEndereco", (EntityVO) estoqueValidadeWMSVO);
        } catch (Exception e) {
            erro = e.getMessage();
            e.printStackTrace();
        }

        return erro;
    }

    /**
     * Updates one field group of the EstoqueEndereco row found by chave, using values from
     * estoque.
     */
    private static String updateTGWEST(EntityFacade dwFacade, DivergenciaEstoque chave, DivergenciaEstoque estoque, String tipAlter) {

        String erro = null;
        PersistentLocalEntity itemEntity = null;

        try {
            // The key order must match the entity's primary key: CODEMP, CODLOCAL, CONTROLE,
            // CODEND, CODPROD, CODVOL, CODPARC.
            itemEntity = dwFacade.findEntityByPrimaryKey("EstoqueEndereco", new Object[]{chave.getCodEmp(), chave.getCodLocal(), chave.getControle(), chave.getCodEnd(), chave.getCodProd(), chave.getCodVol(), chave.getCodParc()});
        } catch (Exception e) {
            erro = e.getMessage();
            e.printStackTrace();
        }

        try {
            DynamicVO estoqueValidadeWMSVO = (DynamicVO) itemEntity.getValueObject();

            // tipAlter is compared case-insensitively against "data", "entrada", "saida" and
            // "estoque". Any other value writes the row back unchanged.
            if ("data".equalsIgnoreCase(tipAlter)) {
                estoqueValidadeWMSVO.setProperty("DTVAL", convertDataTimeStamp(estoque.getDtValidade()));
            } else {
                BigDecimal vlrConv = BigDecimalUtil.ZERO_VALUE;
                vlrConv = ConferenciaHelper.getVolumePadrao(estoque.getCodProd(), estoque.getControle(), estoque.getCodVol(), estoque.getVlTotal());
                if (vlrConv == null)
                    vlrConv = BigDecimalUtil.ZERO_VALUE;

                if ("entrada".equalsIgnoreCase(tipAlter)) {
                    estoqueValidadeWMSVO.setProperty("ENTRADASPEND", BigDecimalUtil.getRounded(estoque.getVlTotal(), 2));
                    estoqueValidadeWMSVO.setProperty("ENTRPENDVOLPAD", BigDecimalUtil.getRounded(vlrConv, 2));
                } else if ("saida".equalsIgnoreCase(tipAlter)) {
                    estoqueValidadeWMSVO.setProperty("SAIDASPEND", BigDecimalUtil.getRounded(estoque.getVlTotal(), 2));
                    estoqueValidadeWMSVO.setProperty("SAIDPENDVOLPAD", BigDecimalUtil.getRounded(vlrConv, 2));
                } else if ("estoque".equalsIgnoreCase(tipAlter)) {
                    estoqueValidadeWMSVO.setProperty("ESTOQUE", BigDecimalUtil.getRounded(estoque.getVlTotal(), 2));
                    estoqueValidadeWMSVO.setProperty("ESTOQUEVOLPAD", BigDecimalUtil.getRounded(vlrConv, 2));
                }
            }

            itemEntity.setValueObject((EntityVO) estoqueValidadeWMSVO);

        } catch (Exception e) {
            erro = e.getMessage();
            e.printStackTrace();
        }

        return erro;
    }

    private static DivergenciaEstoque calcularDivergenciaTgwitt(JdbcWrapper jdbc, DivergenciaEstoque estoque) throws MGEModelException {
        DivergenciaEstoque estoqueE = new DivergenciaEstoque();
        ResultSet rset = null;
        NativeSql queEstoqueDivergente = new NativeSql(jdbc);

        try {
            // The SQL is loaded as a resource next to this class. Only CODEMP, CODLOCAL, CONTROLE,
            // CODEND and CODPROD are bound.
            queEstoqueDivergente.loadSql(WmsHelper.class, "queAjusteDeDivergenciasTGWITT.sql");
            queEstoqueDivergente.setNamedParameter("CODEMP", estoque.getCodEmp());
            queEstoqueDivergente.setNamedParameter("CODLOCAL", estoque.getCodLocal());
            queEstoqueDivergente.setNamedParameter("CONTROLE", estoque.getControle());
            queEstoqueDivergente.setNamedParameter("CODEND", estoque.getCodEnd());
            queEstoqueDivergente.setNamedParameter("CODPROD", estoque.getCodProd());

            rset = queEstoqueDivergente.executeQuery();

            // Only the first row is used. With no row, an empty DivergenciaEstoque is returned
            // with every field unset.
            if (rset.next()) {
                estoqueE.setVlTotal(rset.getBigDecimal("TOTAL"));
                estoqueE.setNuTaref(rset.getBigDecimal("NUTAREFA"));
                estoqueE.setNuSeq(rset.getBigDecimal("SEQUENCIA"));
                estoqueE.setCodEmp(rset.getBigDecimal("CODEMP"));
                estoqueE.setCodLocal(rset.getBigDecimal("CODLOCAL"));
                estoqueE.setControle(rset.getString("CONTROLE"));
                // The destination address of the task becomes the result's CODEND.
                estoqueE.setCodEnd(rset.getBigDecimal("CODENDDESTINO"));
                estoqueE.setCodProd(rset.getBigDecimal("CODPROD"));
            }

        } catch (Exception e) {
            // Any failure is rethrown as MGEModelException, and the finally block still releases
            // the result set and statement.
            MGEModelException.throwMe(e);
        } finally {
            JdbcUtils.closeResultSet(rset);
            NativeSql.releaseResources(queEstoqueDivergente);
        }

        return estoqueE;
    }

    /**
     * Zeroes the hours, minutes and seconds but keeps the milliseconds, so 14:35:20.250 becomes
     * 00:00:00.250. A null date makes DateUtils throw IllegalArgumentException.
     */
    public static Timestamp convertDataTimeStamp(Date date) {
        Date targetTime = date;
        targetTime = DateUtils.setMinutes(targetTime, 0);
        targetTime = DateUtils.setHours(targetTime, 0);
        targetTime = DateUtils.setSeconds(targetTime, 0);

        return new Timestamp(targetTime.getTime());
    }

    /**
     * IsTgwEstCal chooses TGWESTVAL and QUANTIDADEVOLPAD; otherwise it uses TGWEST and
     * ESTOQUEVOLPAD. Only rows with a positive quantity count.
     */
    private static Timestamp pegarMenorDataTGWESTs(JdbcWrapper jdbc, boolean IsTgwEstCal, DivergenciaEstoque estoque) throws Exception {
        Timestamp date = TimeUtils.getNow();
        NativeSql sql = null;
        ResultSet rset = null;

        try {

            sql = new NativeSql(jdbc);

            sql.appendSql(" SELECT ");
            // An aggregate without GROUP BY always returns one row. With no matching rows, MIN
            // yields null, so the method returns null rather than the current time.
            sql.appendSql(" \tMIN( W.DTVAL ) AS DTVAL");
            sql.appendSql(" FROM ");
            if (IsTgwEstCal)
                sql.appendSql(" \tTGWESTVAL W ");
            else
                sql.appendSql(" \tTGWEST W ");

            sql.appendSql(" WHERE ");

            if (IsTgwEstCal)
                sql.appendSql(" \tW.QUANTIDADEVOLPAD > 0");
            else
                sql.appendSql(" \tW.ESTOQUEVOLPAD > 0");

            sql.appendSql(" \tAND W.CODEMP =:CODEMP ");
            sql.appendSql(" \tAND W.CODLOCAL =:CODLOCAL ");
            sql.appendSql(" \tAND W.CONTROLE =:CONTROLE ");
            sql.appendSql(" \tAND W.CODEND =:CODEND ");
            sql.appendSql(" \tAND W.CODPROD =:CODPROD ");
            sql.appendSql(" \tAND W.CODVOL =:CODVOL ");
            sql.appendSql(" \tAND W.CODPARC =:CODPARC ");

            sql.setNamedParameter("CODEMP", estoque.getCodEmp());
            sql.setNamedParameter("CODLOCAL", estoque.getCodLocal());
            sql.setNamedParameter("CONTROLE", estoque.getControle());
            sql.setNamedParameter("CODEND", estoque.getCodEnd());
            sql.setNamedParameter("CODPROD", estoque.getCodProd());
            sql.setNamedParameter("CODVOL", estoque.getCodVol());
            sql.setNamedParameter("CODPARC", estoque.getCodParc());

            rset = sql.executeQuery();

            if (rset.next())
                date = rset.getTimestamp("DTVAL");

        } finally {
            JdbcUtils.closeResultSet(rset);
            NativeSql.releaseResources(sql);
        }

        return date;
    }

    /**
     * Maps each special address code of a company to that company. A null or zero codEmp reads
     * every company with CODEMP > 0.
     */
    private static Map<BigDecimal, BigDecimal> pegarExclusaoEndereco(JdbcWrapper jdbc, BigDecimal codEmp) throws Exception {
        NativeSql sql = null;
        ResultSet rset = null;
        Map<BigDecimal, BigDecimal> exclusoes = new HashMap<BigDecimal, BigDecimal>();
        try {

            sql = new NativeSql(jdbc);

            sql.appendSql(" SELECT ");
            sql.appendSql(" \tCODEMP,");
            sql.appendSql(" \tCODENDARMINDEF,");
            sql.appendSql(" \tCODENDDIVERG,");
            sql.appendSql(" \tCODENDPERDA,");
            sql.appendSql(" \tCODENDSOBRA,");
            sql.appendSql(" \tENDEMOVINDEF,");
            sql.appendSql(" \tCODENDRETEXP ");
            sql.appendSql(" FROM");
            sql.appendSql(" \tTGFEMP");
            sql.appendSql(" WHERE");
            sql.appendSql(" \tCODEMP > 0 ");

            if (!BigDecimalUtil.isNullOrZero(codEmp)) {
                sql.appendSql(" \tAND CODEMP = :CODEMP");
                sql.setNamedParameter("CODEMP", codEmp);
            }

            rset = sql.executeQuery();

            while (rset.next()) {

                // When companies share an address code, the last company read wins. Null address
                // columns all collide on the null key.
                exclusoes.put(rset.getBigDecimal("CODENDARMINDEF"), rset.getBigDecimal("CODEMP"));
                exclusoes.put(rset.getBigDecimal("CODENDDIVERG"), rset.getBigDecimal("CODEMP"));
                exclusoes.put(rset.getBigDecimal("CODENDPERDA"), rset.getBigDecimal("CODEMP"));
                exclusoes.put(rset.getBigDecimal("CODENDSOBRA"), rset.getBigDecimal("CODEMP"));
                exclusoes.put(rset.getBigDecimal("ENDEMOVINDEF"), rset.getBigDecimal("CODEMP"));
                exclusoes.put(rset.getBigDecimal("CODENDRETEXP"), rset.getBigDecimal("CODEMP"));
            }

        } finally {
            JdbcUtils.closeResultSet(rset);
            NativeSql.releaseResources(sql);
        }

        return exclusoes;
    }

    /**
     * Sums task quantities over tasks in situation A or E. Entries sum QTDDEST at the destination
     * address, and exits sum QTDORIG at the origin address.
     */
    private static BigDecimal pegarTotalTGWITT(JdbcWrapper jdbc, boolean IsEntrada, DivergenciaEstoque estoque) throws Exception {
        BigDecimal date = BigDecimalUtil.ZERO_VALUE;
        NativeSql sql = null;
        ResultSet rset = null;

        try {

            sql = new NativeSql(jdbc);

            sql.appendSql(" SELECT ");

            if (IsEntrada) {
                sql.appendSql(" \tSUM( W.QTDDEST ) AS TOTAL");
            } else {
                sql.appendSql(" \tSUM( W.QTDORIG ) AS TOTAL");
            }
            sql.appendSql(" FROM ");
            sql.appendSql(" \tTGWITT W ");
            sql.appendSql(" WHERE ");
            sql.appendSql(" \tW.CODEMP = :CODEMP ");
            sql.appendSql(" \tAND W.CODLOCAL = :CODLOCAL ");
            sql.appendSql(" \tAND W.CONTROLE = :CONTROLE ");
            if (IsEntrada) {
                sql.appendSql(" \tAND W.CODENDDESTINO = :CODEND ");
            } else {
                sql.appendSql(" \tAND W.CODENDORIGEM = :CODEND ");
            }
            sql.appendSql(" \tAND W.CODPROD = :CODPROD ");
            sql.appendSql(" \tAND W.SITUACAO in( ");
            sql.appendSql(" \t\t'A', ");
            sql.appendSql(" \t\t'E' ");
            sql.appendSql(" \t) ");
            sql.setNamedParameter("CODEMP", estoque.getCodEmp());
            sql.setNamedParameter("CODLOCAL", estoque.getCodLocal());
            sql.setNamedParameter("CONTROLE", estoque.getControle());
            sql.setNamedParameter("CODEND", estoque.getCodEnd());
            sql.setNamedParameter("CODPROD", estoque.getCodProd());
            sql.setNamedParameter("CODVOL", estoque.getCodVol());
            sql.setNamedParameter("CODPARC", estoque.getCodParc());

            rset = sql.executeQuery();

            if (rset.next())
                date = (rset.getBigDecimal("TOTAL") == null ? BigDecimalUtil.ZERO_VALUE : rset.getBigDecimal("TOTAL"));

        } finally {
            JdbcUtils.closeResultSet(rset);
            NativeSql.releaseResources(sql);
        }

        return date;
    }

	/**
	 * ------------------------------------------------------------------------------------------------------------
	 * METODOS
	 * ------------------------------------------------------------------------------------------------------------
	 */
	
	/**
	 * Verifica se os itens de tarefa em aberto ('A' ou 'E') da empresa, controle e produto
	 * possuem data de validade informada.
	 */
	private static boolean verificarSeExisteTarefaEmAberto(JdbcWrapper jdbc, DivergenciaEstoque estoque) throws Exception {
		NativeSql sql = null;
		ResultSet rset = null;
		boolean isDateValid = false;
		
		try {
			sql = new NativeSql(jdbc);			
			sql.appendSql(" SELECT ");
			sql.appendSql(" \tMIN(V.DTVAL) AS DTVAL");
			sql.appendSql(" FROM ");
			sql.appendSql(" \tTGWITT T ");
			sql.appendSql(" LEFT JOIN TGWITTVAL V ON ");
			sql.appendSql(" \t( ");
			sql.appendSql(" \t\tV.NUTAREFA = T.NUTAREFA ");
			sql.appendSql(" \t\tAND V.SEQUENCIA = T.SEQUENCIA ");
			sql.appendSql(" \t) ");
			sql.appendSql(" WHERE ");
			sql.appendSql(" \tT.NUTAREFA > 0 ");
			sql.appendSql(" \tAND T.SITUACAO IN( ");
			sql.appendSql(" \t\t'A', ");
			sql.appendSql(" \t\t'E' ");
			sql.appendSql(" \t) ");
			sql.appendSql(" \tAND T.CODEMP = :CODEMP");
			sql.appendSql(" \tAND T.CONTROLE = :CONTROLE ");
			sql.appendSql(" \tAND T.CODPROD = :CODPROD ");
			
			sql.setNamedParameter("CODEMP", estoque.getCodEmp());
			sql.setNamedParameter("CONTROLE", estoque.getControle());
			sql.setNamedParameter("CODPROD", estoque.getCodProd());
			
			rset = sql.executeQuery();
			
			// An aggregate with no GROUP BY always returns one row, so the null check carries the
			// answer. When no open item matches, or no matched item has a TGWITTVAL row, DTVAL is
			// null and the result is false. MIN ignores nulls, so a single dated item makes it
			// true even if other items have no date.
			if (rset.next() && rset.getDate("DTVAL") != null) {
				isDateValid = true;
			}
			
		} finally {
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(sql);
		}
		return isDateValid;
	}

	/**
	 * Verifica se existe uma conferencia pausada pelo usuario informado para o mesmo volume de conferencia.
	 **/
	public static boolean verificarSeExisteConferenciaPausada(JdbcWrapper jdbc, BigDecimal nuConferencia, BigDecimal numVol, BigDecimal codUsu) throws Exception {
		NativeSql sql = null;
		ResultSet rset = null;
		boolean existeConferenciaPausada = false;
		
		try {
			sql = new NativeSql(jdbc);
			
			sql.appendSql(" SELECT 1");
			sql.appendSql(" FROM ");
			sql.appendSql(" \tTGWIVL IVL ");
			sql.appendSql(" WHERE ");
			sql.appendSql(" \tIVL.NUCONFERENCIA = :NUCONFERENCIA ");
			sql.appendSql(" \tAND IVL.NUMVOL = :NUMVOL ");
			sql.appendSql(" \tAND IVL.CODPROD = :CODPROD ");
			sql.appendSql(" \tAND IVL.CODUSU = :CODUSU ");
			
			sql.setNamedParameter("NUCONFERENCIA", nuConferencia);
			sql.setNamedParameter("NUMVOL", numVol);
			//fixed value 0.
			sql.setNamedParameter("CODPROD", BigDecimal.ZERO);
			sql.setNamedParameter("CODUSU", codUsu);
			
			rset = sql.executeQuery();
			// One matching row is enough. The content of the row is not read.
			if (rset.next()) {
				existeConferenciaPausada = true;
			}
			
		} finally {
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(sql);
		}
		return existeConferenciaPausada;
	}

	/**
	 * Mutable holder for one stock divergence line. Setters store the given values with no
	 * validation, and unset fields stay null, false or 0.
	 */
	public static class DivergenciaEstoque implements IDivergenciaEstoque {
		private BigDecimal qtDestoqEstval;
		
		@Override
		public BigDecimal getQtDestoqEstval() {
			return qtDestoqEstval;
		}

		@Override
		public void setQtDestoqEstval(BigDecimal qtDestoqEstval) {
			this.qtDestoqEstval = qtDestoqEstval;
		}
		
		private BigDecimal codEmp;
		private BigDecimal codLocal;
		private String controle;
		private String descProd;
		private String nmParceiro;
		private String descEnd;
		private BigDecimal codEnd;
		private BigDecimal codProd;
		private String codVol;
		private BigDecimal codParc;
		private BigDecimal nuTaref;
		private BigDecimal nuSeq;
		private BigDecimal vlTotal;
		private Timestamp dtValidade;
		private Timestamp dtValatu;
		private Timestamp dtAjuste;
		private BigDecimal qtdSaiLogic;
		private BigDecimal qtdSaiReal;
		private BigDecimal qtdEntLogic;
		private BigDecimal qtdEntReal;
		private int tipAjuste;
		private BigDecimal codUsu;
		private BigDecimal entrPend;
		private BigDecimal entrPendPad;
		private BigDecimal saidPend;
		private BigDecimal saidPendPad;
		private BigDecimal estoque;
		private BigDecimal estoqueVolPad;
		private BigDecimal shelflife;
		private BigDecimal shelflifemin;
		private boolean difEntSai;
		private boolean divDtVal;
	
		@Override
		public BigDecimal getCodEmp() {
			return codEmp;
		}
	
		@Override
		public void setCodEmp(BigDecimal codEmp) {
			this.codEmp = codEmp;
		}
	
		@Override
		public BigDecimal getCodLocal() {
			return codLocal;
		}

		@Override
		public String getDescProd() {
			return descProd;
		}
	
		@Override
		public void setDescProd(String descProd) {
			this.descProd = descProd;
		}
	
		@Override
		public String getNmParceiro() {
			return nmParceiro;
		}
	
		@Override
		public void setNmParceiro(String nmParceiro) {
			this.nmParceiro = nmParceiro;
		}

		@Override
		public String getDescEnd() {
			return descEnd;
		}
	
		@Override
		public void setDescEnd(String descEnd) {
			this.descEnd = descEnd;
		}
		
		@Override
		public void setCodLocal(BigDecimal codLocal) {
			this.codLocal = codLocal;
		}

		@Override
		public String getControle() {
			return controle;
		}

		@Override
		public void setControle(String controle) {
			this.controle = controle;
		}

		@Override
		public BigDecimal getCodEnd() {
			return codEnd;
		}

		@Override
		public void setCodEnd(BigDecimal codEnd) {
			this.codEnd = codEnd;
		}

		@Override
		public BigDecimal getCodProd() {
			return codProd;
		}
	
		@Override
		public void setCodProd(BigDecimal codProd) {
			this.codProd = codProd;
		}
	
		@Override
		public String getCodVol() {
			return codVol;
		}
	
		@Override
		public void setCodVol(String codVol) {
			this.codVol = codVol;
		}
	
		@Override
		public BigDecimal getCodParc() {
			return codParc;
		}
	
		@Override
		public void setCodParc(BigDecimal codParc) {
			this.codParc = codParc;
		}
	
		@Override
		public BigDecimal getNuTaref() {
			return nuTaref;
		}
	
		@Override
		public void setNuTaref(BigDecimal nuTaref) {
			this.nuTaref = nuTaref;
		}
	
		@Override
		public BigDecimal getNuSeq() {
			return nuSeq;
		}
	
		@Override
		public void setNuSeq(BigDecimal nuSeq) {
			this.nuSeq = nuSeq;
		}
	
		@Override
		public BigDecimal getVlTotal() {
			return vlTotal;
		}

		@Override
		public void setVlTotal(BigDecimal vlTotal) {
			this.vlTotal = vlTotal;
		}

		@Override
		public Timestamp getDtValidade() {
			return dtValidade;
		}
	
		@Override
		public void setDtValidade(Timestamp dtValidade) {
			this.dtValidade = dtValidade;
		}
	
		@Override
		public Timestamp getDtValatu() {
			return dtValatu;
		}

		@Override
		public void setDtValatu(Timestamp dtValatu) {
			this.dtValatu = dtValatu;
		}
	
		@Override
		public Timestamp getDtAjuste() {
			return dtAjuste;
		}
	
		@Override
		public void setDtAjuste(Timestamp dtAjuste) {
			this.dtAjuste = dtAjuste;
		}
	
		@Override
		public BigDecimal getQtdSaiLogic() {
			return qtdSaiLogic;
		}
	
		@Override
		public void setQtdSaiLogic(BigDecimal qtdSaiLogic) {
			this.qtdSaiLogic = qtdSaiLogic;
		}
	
		@Override
		public BigDecimal getQtdSaiReal() {
			return qtdSaiReal;
		}
	
		@Override
		public void setQtdSaiReal(BigDecimal qtdSaiReal) {
			this.qtdSaiReal = qtdSaiReal;
		}
	
		@Override
		public BigDecimal getQtdEntLogic() {
			return qtdEntLogic;
		}
	
		@Override
		public void setQtdEntLogic(BigDecimal qtdEntLogic) {
			this.qtdEntLogic = qtdEntLogic;
		}
	
		@Override
		public BigDecimal getQtdEntReal() {
			return qtdEntReal;
		}
	
		@Override
		public void setQtdEntReal(BigDecimal qtdEntReal) {
			this.qtdEntReal = qtdEntReal;
		}
	
		@Override
		public int getTipAjuste() {
			return tipAjuste;
		}
	
		@Override
		public void setTipAjuste(int tipAjuste) {
			this.tipAjuste = tipAjuste;
		}
		
		@Override
		public BigDecimal getCodUsu() {
			return codUsu;
		}
	
		@Override
		public void setCodUsu(BigDecimal codUsu) {
			this.codUsu = codUsu;
		}

		@Override
		public BigDecimal getEntrPend() {
			return entrPend;
		}
	
		@Override
		public void setEntrPend(BigDecimal entrPend) {
			this.entrPend = entrPend;
		}
	
		@Override
		public BigDecimal getEntrPendPad() {
			return entrPendPad;
		}
	
		@Override
		public void setEntrPendPad(BigDecimal entrPendPad) {
			this.entrPendPad = entrPendPad;
		}
	
		@Override
		public BigDecimal getSaidPend() {
			return saidPend;
		}

		@Override
		public void setSaidPend(BigDecimal saidPend) {
			this.saidPend = saidPend;
		}
	
		@Override
		public BigDecimal getSaidPendPad() {
			return saidPendPad;
		}

		@Override
		public void setSaidPendPad(BigDecimal saidPendPad) {
			this.saidPendPad = saidPendPad;
		}
	
		@Override
		public BigDecimal getEstoque() {
			return estoque;
		}
	
		@Override
		public void setEstoque(BigDecimal estoque) {
			this.estoque = estoque;
		}
		
		@Override
		public BigDecimal getShelflife() {
			return shelflife;
		}

		@Override
		public void setShelflife(BigDecimal shelflife) {
			this.shelflife = shelflife;
		}

		@Override
		public BigDecimal getShelflifemin() {
			return shelflifemin;
		}
	
		@Override
		public void setShelflifemin(BigDecimal shelflifemin) {
			this.shelflifemin = shelflifemin;
		}
	
		@Override
		public BigDecimal getEstoqueVolPad() {
			return estoqueVolPad;
		}

		@Override
		public void setEstoqueVolPad(BigDecimal estoqueVolPad) {
			this.estoqueVolPad = estoqueVolPad;
		}
	
		@Override
		public boolean isDifEntSai() {
			return difEntSai;
		}
	
		@Override
		public void setDifEntSai(boolean difEntSai) {
			this.difEntSai = difEntSai;
		}
	
		@Override
		public boolean isDivDtVal() {
			return divDtVal;
		}

		@Override
		public void setDivDtVal(boolean divDtVal) {
			this.divDtVal = divDtVal;
		}
		
	}

	/**
	 * Mutable holder for the totals and start/end times of a divergence adjustment run. It does no
	 * checks of its own.
	 */
	public static class AjusteDivergenciaWMS implements IAjusteDivergenciaWMS {
		private BigDecimal qtdProd;
		private BigDecimal qtdProdAjust;
		private BigDecimal qtdProdNaoAjust;
		private Timestamp inicExec;
		private Timestamp fimExec;
	
		@Override
		public BigDecimal getQtdProd() {
			return qtdProd;
		}
	
		@Override
		public void setQtdProd(BigDecimal qtdProd) {
			this.qtdProd = qtdProd;
		}
	
		@Override
		public BigDecimal getQtdProdAjust() {
			return qtdProdAjust;
		}
	
		@Override
		public void setQtdProdAjust(BigDecimal qtdProdAjust) {
			this.qtdProdAjust = qtdProdAjust;
		}
	
		@Override
		public BigDecimal getQtdProdNaoAjust() {
			return qtdProdNaoAjust;
		}
	
		@Override
		public void setQtdProdNaoAjust(BigDecimal qtdProdNaoAjust) {
			this.qtdProdNaoAjust = qtdProdNaoAjust;
		}
	
		@Override
		public Timestamp getInicExec() {
			return inicExec;
		}
	
		@Override
		public void setInicExec(Timestamp inicExec) {
			this.inicExec = inicExec;
		}
	
		@Override
		public Timestamp getFimExec() {
			return fimExec;
		}
	
		@Override
		public void setFimExec(Timestamp fimExec) {
			this.fimExec = fimExec;
		}
	}

	/**
	 * Move o estoque das tarefas filhas da separacao agrupada do endereco de origem para o destino
	 * e atualiza a situacao das tarefas e separacoes envolvidas.
	 */
	public static void fechaTarefaSeparacaoAgrupada(EntityFacade dwfEntityFacade, BigDecimal nuSeparacaoMae, BigDecimal endOrigem, JdbcWrapper jdbc ) throws Exception{

		AtualizadorEstoque atualizador = CacheCenter.getInstance().getAtualizadorEstoque();
		
		Collection<DynamicVO> itensTarefaFilha = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemTarefa","this.NUTAREFA IN (SELECT NUTAREFA FROM TGWSEP SEP WHERE SEP.NUSEPMAE = ?)",new Object[]{nuSeparacaoMae}));
		
		NativeSql queValidaFilhaSeparacaoAgrupada = new NativeSql(jdbc);
		queValidaFilhaSeparacaoAgrupada.loadSql(WmsHelper.class, "queValidaFilhaSeparacaoAgrupada.sql");
		queValidaFilhaSeparacaoAgrupada.setReuseStatements(true);
		boolean temTarefaAgrupada = false;
		
		for (DynamicVO itemTarefaVO : itensTarefaFilha) {
			temTarefaAgrupada = true;
			// An item whose destination is already the origin address needs no move and is
			// skipped. Both sides are compared as int values.
			if(itemTarefaVO.asInt("CODENDDESTINO") == endOrigem.intValue()){
				continue;
			}
			
			queValidaFilhaSeparacaoAgrupada.setNamedParameter("NUTAREFA", itemTarefaVO.asBigDecimal("NUTAREFA"));
			queValidaFilhaSeparacaoAgrupada.setNamedParameter("SEQUENCIA", itemTarefaVO.asBigDecimal("SEQUENCIA"));
			
			ResultSet rsetValidaFilhaSeparacaoAgrupada = queValidaFilhaSeparacaoAgrupada.executeQuery();
			
			// When the validation query returns no row, the item is left out of the move.
			if(!rsetValidaFilhaSeparacaoAgrupada.next()) {
				continue;
			}
			
			rsetValidaFilhaSeparacaoAgrupada.close();
			
			BigDecimal enderecoDestino = itemTarefaVO.asBigDecimal("CODENDDESTINO");
			ProdutoVO prodVO = (ProdutoVO) ((DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
					new Object[]{itemTarefaVO.asBigDecimal("CODPROD")})).wrapInterface(ProdutoVO.class);
			BigDecimal qtd = itemTarefaVO.asBigDecimal("QTDDEST");
			// Stock is kept both in the destination unit (CODVOLDEST) and in the product's own
			// unit. The second figure is derived from the first through the product's conversion.
			BigDecimal qtdVolPad = converteQuantidadePorUnidadeVolume(prodVO, qtd, itemTarefaVO.asString("CODVOLDEST"), prodVO.getCODVOL());

			atualizador.reset();
			atualizador.setPK(itemTarefaVO.asBigDecimal("CODEMP"), itemTarefaVO.asBigDecimal("CODLOCAL"), 
					getControle(itemTarefaVO.asString("CONTROLE")), endOrigem, itemTarefaVO.asBigDecimal("CODPROD"),
					itemTarefaVO.asString("CODVOLDEST"), itemTarefaVO.asDymamicVO("Tarefa").asBigDecimalOrZero("CODPARC"));
			atualizador.setEstoque(qtd);
			atualizador.setEstVolPad(qtdVolPad);
			// The move runs in two steps on one key: first subtract from the origin address, then
			// add to the destination. The quantity and the default-unit quantity are set again
			// before adding, and only CODEND changes. The total over both addresses stays the
			// same.
			atualizador.subtrairEstoque();
			
			atualizador.setEstoque(qtd);
			atualizador.setEstVolPad(qtdVolPad);
			
			atualizador.setCodEnd(enderecoDestino);
			atualizador.adicionarEstoque();
		}
		
		// Dropped after the moves so that later reads of EstoqueEndereco in this session do not
		// return entities cached before the stock changed.
		dwfEntityFacade.clearSessionCache("EstoqueEndereco");
		
		// Set as soon as any child item exists, even if every item was skipped above. Status
		// updates depend only on this flag, not on whether stock actually moved.
		if(temTarefaAgrupada) {
			Collection<PersistentLocalEntity> separacoesEntity = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Separacao","this.NUSEPMAE = ?",new Object[]{nuSeparacaoMae}));
			// The scalar subquery must yield at most one row, so NUSEPARACAO has to identify a
			// single separation.
			Collection<PersistentLocalEntity> itemTarefasMaeEntity = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemTarefa"," this.NUTAREFA = "
					+ "(SELECT NUTAREFA FROM TGWSEP WHERE NUSEPARACAO = ? ) ",new Object[]{nuSeparacaoMae}));
			
			// Without child separations, the mother task items are marked 'F'. Otherwise they are
			// marked 'C', and each child separation and its task are closed below.
			if(separacoesEntity.isEmpty()){
				for (PersistentLocalEntity itemTarefaMaeEntity : itemTarefasMaeEntity) {
					DynamicVO itemTarefaVO = (DynamicVO) itemTarefaMaeEntity.getValueObject();
					itemTarefaVO.setProperty("SITUACAO", "F");

					itemTarefaMaeEntity.setValueObject((EntityVO) itemTarefaVO);

				}
			}else{
				for (PersistentLocalEntity itemTarefaMaeEntity : itemTarefasMaeEntity) {
					DynamicVO itemTarefaVO = (DynamicVO) itemTarefaMaeEntity.getValueObject();
					itemTarefaVO.setProperty("SITUACAO", "C");

					itemTarefaMaeEntity.setValueObject((EntityVO) itemTarefaVO);
				}

				for (PersistentLocalEntity separacaoEntity : separacoesEntity) {
					DynamicVO separacaoVO = (DynamicVO) separacaoEntity.getValueObject();
					// A separation already at situation 8 keeps it. Every other separation is set
					// to 2.
					if(separacaoVO.asBigDecimal("SITUACAO").compareTo(BigDecimal.valueOf(8)) != 0){
						separacaoVO.setProperty("SITUACAO", BigDecimal.valueOf(2));
						separacaoEntity.setValueObject((EntityVO) separacaoVO);
					}
					PersistentLocalEntity tarefaEntity = dwfEntityFacade.findEntityByPrimaryKey("Tarefa", new Object[]{separacaoVO.asBigDecimal("NUTAREFA")});
					DynamicVO tarefaVO = (DynamicVO) tarefaEntity.getValueObject();
					tarefaVO.setProperty("SITUACAO", "F");		
					tarefaEntity.setValueObject((EntityVO) tarefaVO);
					
					Collection<PersistentLocalEntity> itensTarefaEntity = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemTarefa"," this.NUTAREFA = ? ",new Object[]{separacaoVO.asBigDecimal("NUTAREFA")}));
					for (PersistentLocalEntity itemTarEntity : itensTarefaEntity) {
						DynamicVO itemTarefaVO = (DynamicVO) itemTarEntity.getValueObject();
						itemTarefaVO.setProperty("SITUACAO", "F");
						// Each child item is closed as executed by the current user, with start
						// and end both stamped with the current time.
						itemTarefaVO.setProperty("CODUSUEXEC", AuthenticationInfo.getCurrent().getUserID());
						itemTarefaVO.setProperty("DHINICIALEXEC", TimeUtils.getNow());
						itemTarefaVO.setProperty("DHFINALEXEC", TimeUtils.getNow());
						itemTarefaVO.setProperty("FASETAREFA", BigDecimal.valueOf(2));
						itemTarEntity.setValueObject((EntityVO) itemTarefaVO);
					}
				}
			}
		}
	}

	/**
	 * Atualiza a quantidade do palete no estoque por endereco informado.
	 */
	public static boolean atualizarQtdEstoquePalete(JdbcWrapper jdbc, EstoqueEnderecoVO estoqueVO, BigDecimal idPalete, BigDecimal qtd) throws Exception {
		NativeSql query = new NativeSql(jdbc);
		ResultSet rset = null;

		//@formatter:off
		query.appendSql("UPDATE TGWEPL SET QTD = :QTDNOVA ");
		query.appendSql("WHERE IDPALETE = :IDPALETE");
		query.appendSql("  AND CODEND = :CODEND");
		query.appendSql("  AND CODEMP = :CODEMP");
		query.appendSql("  AND CODLOCAL = :CODLOCAL");
		query.appendSql("  AND CODPARC = :CODPARC");
		query.appendSql("  AND CODPROD = :CODPROD");
		// Every key column is compared with '='. A null CONTROLE, CODPARC or other key value in
		// estoqueVO matches no row under SQL null rules, and nothing is updated.
		query.appendSql("  AND CONTROLE = :CONTROLE");
		query.appendSql("  AND CODVOL = :CODVOL");
		
		query.setNamedParameter("IDPALETE", idPalete);
		query.setNamedParameter("CODEND", estoqueVO.asBigDecimal("CODEND"));
		query.setNamedParameter("CODEMP", estoqueVO.asBigDecimal("CODEMP"));
		query.setNamedParameter("CODLOCAL", estoqueVO.asBigDecimal("CODLOCAL"));
		query.setNamedParameter("CODPARC", estoqueVO.asBigDecimal("CODPARC"));
		query.setNamedParameter("CODPROD", estoqueVO.asBigDecimal("CODPROD"));
		query.setNamedParameter("CONTROLE", estoqueVO.asString("CONTROLE"));
		query.setNamedParameter("CODVOL", estoqueVO.asString("CODVOL"));
		query.setNamedParameter("QTDNOVA", qtd);
		//@formatter:on

		try {
			return query.executeUpdate();
		} finally {
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(query);
		}

	}

    /**
     * Returns one "linha" element per distinct product row palletised under the given UMA; an
     * unknown UMA gives an empty list, not an error.
     */
    public static List<Element> buscarItensNaUMA(String uma) throws Exception {
	JapeSession.SessionHandle hnd = null;
	JdbcWrapper jdbc = null;
	NativeSql queBuscaItensUMAEst = null;
	ResultSet rset = null;
	List<Element> linhas = new ArrayList<Element>();
	try {
	  hnd = JapeSession.open();
	  hnd.setFindersMaxRows(-1);
	  // This local facade shadows the static field of the same name and supplies the connection
	  // for this query only.
	  EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	  jdbc = dwfEntityFacade.getJdbcWrapper();
	  jdbc.openSession();
	  CacheCenter.registryInstance(dwfEntityFacade);
	  CacheCenter.getInstance().putJdbcOnCache(jdbc);
	  queBuscaItensUMAEst = new NativeSql(jdbc);
	  // DISTINCT collapses identical rows that the joins may repeat, so each stock line appears
	  // once.
	  queBuscaItensUMAEst.appendSql(" SELECT DISTINCT EPL.CODEMP AS CODEMP, ");
	  queBuscaItensUMAEst.appendSql(" \t    EPL.CODPROD AS CODPROD, ");
	  
	  queBuscaItensUMAEst.appendSql("\t    EPL.CONTROLE AS CONTROLE, ");
	  queBuscaItensUMAEst.appendSql("\t    EPL.CODVOL AS CODVOL, ");
	  queBuscaItensUMAEst.appendSql("\t    EPL.QTD AS QUANTIDADE, ");
	  queBuscaItensUMAEst.appendSql("\t    RUMA.UMA AS UMA, ");
	  queBuscaItensUMAEst.appendSql("\t    PRO.DESCRPROD AS DESCRPROD, ");
	  queBuscaItensUMAEst.appendSql("\t    PRO.REFERENCIA AS CODBARRAS ");
	  queBuscaItensUMAEst.appendSql(" FROM TGWEPL EPL ");
	  queBuscaItensUMAEst.appendSql(" INNER JOIN TGWRUMA RUMA ON RUMA.IDPALETE = EPL.IDPALETE  ");
	  queBuscaItensUMAEst.appendSql(" INNER JOIN TGFPRO PRO ON EPL.CODPROD = PRO.CODPROD  ");
	  queBuscaItensUMAEst.appendSql(" WHERE UPPER(RUMA.UMA) = :UMA ");
	  
	  // A null UMA is treated as empty. The value is trimmed and uppercased to match
	  // UPPER(RUMA.UMA), so the lookup ignores case and surrounding spaces.
	  queBuscaItensUMAEst.setNamedParameter("UMA", StringUtils.getNullAsEmpty(uma).trim().toUpperCase());
	  rset = queBuscaItensUMAEst.executeQuery();
	  while (rset.next()) {
		  BigDecimal quant = rset.getBigDecimal("QUANTIDADE");
		  Element linhaElement = new Element("linha");
		  XMLUtils.setAttibuteValue(linhaElement, "CODEMP", rset.getInt("CODEMP"));
		  XMLUtils.setAttibuteValue(linhaElement, "CODPROD", rset.getInt("CODPROD"));
		  XMLUtils.setAttibuteValue(linhaElement, "CODVOL", rset.getString("CODVOL"));
		  XMLUtils.setAttibuteValue(linhaElement, "CONTROLE", rset.getString("CONTROLE"));
		  XMLUtils.setAttibuteValue(linhaElement, "QUANTIDADE", rset.getBigDecimal("QUANTIDADE"));
		  XMLUtils.setAttibuteValue(linhaElement, "CODBARRAS", rset.getString("CODBARRAS"));
		  // QTDORIGINAL starts equal to QUANTIDADE; both hold the quantity as read from stock.
		  XMLUtils.setAttibuteValue(linhaElement, "QTDORIGINAL", quant);
		  XMLUtils.setAttibuteValue(linhaElement, "DESCRPROD", rset.getString("DESCRPROD"));
		  
		  linhas.add(linhaElement);
	  } 
	} finally {
	  // Resources are released in reverse order of opening, and also when the query throws.
	  JdbcUtils.closeResultSet(rset);
	  NativeSql.releaseResources(queBuscaItensUMAEst);
	  JdbcWrapper.closeSession(jdbc);
	  JapeSession.close(hnd);
	} 
	return linhas;
  }

  public static boolean atalizaEstoqueWMS(DynamicVO topVO) throws Exception
  {
    return atalizaEstoqueWMS(topVO.asString("ATUALESTWMSTERC"));
  }

  public static boolean atalizaEstoqueWMS(String atualEstWmsTerc) throws Exception {
    // Only an exact "S" enables it; null or any other value gives false.
    return "S".equals(atualEstWmsTerc);
  }

  public static boolean atalizaEstoqueComercial(String atualEstTerc) throws Exception
  {
    // The default is the opposite of atalizaEstoqueWMS: only an exact "N" disables it, and null or
    // any other value gives true.
    if ("N".equals(atualEstTerc))
    {
      return false;
    }
    
    return true;
  }

  public static CabecalhoNotaVO getCabecalhoNotaByRecebimento(DynamicVO recVO) throws Exception
  {
    // Notes are linked to the receipt through TGWRXN. If several notes match, the first one the
    // collection yields is returned, and the finder sets no order.
    Collection<CabecalhoNotaVO> notas = getDwfEntityFacade().findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota", "EXISTS (SELECT 1 FROM TGWRXN RXN WHERE RXN.NURECEBIMENTO = ? AND this.NUNOTA = RXN.NUNOTA)", new Object[] { recVO.asBigDecimal("NURECEBIMENTO") }), CabecalhoNotaVO.class);
    if (notas.isEmpty())
    {
      throw (Exception)SKError.registry(TSLevel.ERROR, "WMS_E00730", new Exception("No foi possvel encontrar qualquer nota vinculada ao recebimento " + recVO.asBigDecimal("NURECEBIMENTO") + "."));
    }

    
    return notas.iterator().next();
  }

  public static java.sql.Timestamp calculaDataRecebimento(BigDecimal codProd, java.sql.Timestamp data, String atualizacaoDtRecebimento) throws Exception
  {
    DynamicVO produtoVO = getProdutoByPK(codProd);
    return calculaDataRecebimento(produtoVO, data, atualizacaoDtRecebimento);
  }

  public static java.sql.Timestamp calculaDataRecebimento(DynamicVO produtoVO, java.sql.Timestamp data, String atualizacaoDtRecebimento) throws Exception
  {
    if (MGECoreParameter.getParameterAsBoolean("wms.validar.regrawms.produto")) {
      RegraWMS regraWMS = RegraWMS.findByOption(produtoVO.asString("REGRAWMS"));
      // For FIFO products a missing date becomes now, so that a receipt date can still be derived
      // unless the mode is "N".
      if ((regraWMS.isFIFO()) && (data == null)) {
        data = TimeUtils.getNow();
      }
    }    
    return processaDataRecebimento(data, atualizacaoDtRecebimento);
  }

  public static java.sql.Timestamp processaDataRecebimento(java.sql.Timestamp data, String atualizacaoDtRecebimento) {
    // Mode "N" or a null date always yields null, whatever the product rule.
    if (("N".equals(atualizacaoDtRecebimento)) || (data == null)) {
      return null;
    }    
    // "D" discards the given date and uses the current one. "S" goes back to the first day of the
    // week, "M" to the first of the month, and any other mode keeps the date. Every result has its
    // time cleared.
    if ("D".equals(atualizacaoDtRecebimento)) {
      data = TimeUtils.getNow();
    } else if ("S".equals(atualizacaoDtRecebimento)) {
      data = getPrimeiroDiaDaSemana(data);
    } else if ("M".equals(atualizacaoDtRecebimento)) {
      data = new java.sql.Timestamp(TimeUtils.getMonthStart(data.getTime()));
    }    
    return data != null ? TimeUtils.clearTime(data) : null;
  }

  // Steps back one day at a time until dayOfWeek reports the first day of the week.
  public static java.sql.Timestamp getPrimeiroDiaDaSemana(java.sql.Timestamp data) {
    while (TimeUtils.dayOfWeek(data).intValue() != 1) {
      data = new java.sql.Timestamp(TimeUtils.add(data.getTime(), Integer.valueOf(-1), Integer.valueOf(7)));
    }    
    return data;
  }

  public static boolean isPicking(DynamicVO enderecoVO) throws Exception {
    if (enderecoVO == null)
    {
      return false;
    }
    
    return "S".equals(enderecoVO.asString("PICKING"));
  }

  public static boolean isDoca(BigDecimal codEnd) throws Exception
  {
    Collection<DynamicVO> docasVO = getDwfEntityFacade().findByDynamicFinder(new FinderWrapper("Doca", "this.CODEND = ?", new Object[] { codEnd }));

    
    return isDoca(docasVO);
  }

  public static boolean isDoca(Collection<DynamicVO> docasVO) {
    return !docasVO.isEmpty();
  }

  public static boolean isCheckoutIndefinido(DynamicVO enderecoVO) throws Exception {
    if (enderecoVO == null)
    {
      return false;
    }
    
    // compareTo needs a non-null CODEND on the address. An address counts as "checkout indefinido"
    // only when its code equals the one configured for its company.
    return getEnderecoCheckoutIndefinido(enderecoVO.asBigDecimal("CODEMP"))
      .compareTo(enderecoVO.asBigDecimal("CODEND")) == 0;
  }

  public static boolean isCheckout(BigDecimal codEnd) throws Exception
  {
    DynamicVO enderecoVO = getEnderecoByPK(codEnd);
    
    return isCheckout(enderecoVO);
  }

  public static boolean isCheckout(DynamicVO enderecoVO) throws Exception
  {
    if (enderecoVO == null)
      return false; 
    return "S".equals(enderecoVO.asString("EXCLCONF"));
  }

  public static DynamicVO getEnderecoByPK(BigDecimal codEnd) throws Exception
  {
    if (codEnd == null)
    {
      return null;
    }
    
    return (DynamicVO)getDwfEntityFacade().findEntityByPrimaryKeyAsVO("EnderecoArmazenagem", new Object[] { codEnd });
  }

  public static DynamicVO getProdutoByPK(BigDecimal codProd) throws Exception
  {
    return (DynamicVO)getDwfEntityFacade().findEntityByPrimaryKeyAsVO("Produto", new Object[] { codProd });
  }

  public static void validaFIFO(DynamicVO ittVO) throws Exception {
    // The product and both addresses are taken from the item's related entities, not looked up by
    // code.
    if (MGECoreParameter.getParameterAsBoolean("wms.validar.regrawms.produto"))
      validaFIFO(ittVO.asDymamicVO("Produto"), ittVO.asString("CONTROLE"), ittVO.asDymamicVO("EnderecoOrigem"), ittVO.asDymamicVO("EnderecoDestino")); 
  }

  public static void validaFIFO(BigDecimal codProd, String controle, BigDecimal codEndOrig, BigDecimal codEndDest) throws Exception
  {
    if (MGECoreParameter.getParameterAsBoolean("wms.validar.regrawms.produto")) {
      DynamicVO endOrigVO = getEnderecoByPK(codEndOrig);
      DynamicVO endDestVO = getEnderecoByPK(codEndDest);
      DynamicVO prodVO = getProdutoByPK(codProd);

      
      validaFIFO(prodVO, controle, endOrigVO, endDestVO);
    } 
  }

  public static void validaFIFO(DynamicVO prodVO, String controle, DynamicVO endOrigVO, DynamicVO endDestVO) throws Exception {
    if (MGECoreParameter.getParameterAsBoolean("wms.validar.regrawms.produto")) {
      RegraWMS regraWMS = RegraWMS.findByOption(prodVO.asString("REGRAWMS"));
      // Picking and checkout destinations are exempt, so mixed receipt dates are allowed there.
      if ((regraWMS.isFIFO()) && 
        (!isPicking(endDestVO)) && 
        (!isCheckout(endDestVO)) && 
        (!isCheckoutIndefinido(endDestVO))) {
        // The origin address must not be null here, because its CODEND is read directly.
        java.sql.Timestamp dtRecOrig = getDtRecByEnderecoEstoque(prodVO.asBigDecimal("CODPROD"), controle, endOrigVO.asBigDecimal("CODEND"));
        java.sql.Timestamp dtRecDest = getDtRecByEnderecoEstoque(prodVO.asBigDecimal("CODPROD"), controle, endDestVO.asBigDecimal("CODEND"));
        
        validaFIFO(prodVO, dtRecOrig, dtRecDest, endDestVO.asString("ENDERECO"));
      } 
    } 
  }

  public static void validaFIFO(DynamicVO prodVO, java.sql.Timestamp dtRecOrig, java.sql.Timestamp dtRecDest, String enderecoDestino) throws Exception {
    if (MGECoreParameter.getParameterAsBoolean("wms.validar.regrawms.produto")) {
      RegraWMS regraWMS = RegraWMS.findByOption(prodVO.asString("REGRAWMS"));

      
      // The check fails only when both addresses already hold stock with different receipt dates.
      // Example: origin received on the 5th and destination on the 8th throws; if either has no
      // stock row, the move passes.
      if ((regraWMS.isFIFO()) && 
        dtRecOrig != null && dtRecDest != null && !dtRecOrig.equals(dtRecDest)) {
        throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E07477", new Exception(String.format("O produto '%s' no pode ser movimentado para o endereo '%s' pois neste endereo j existe produtos recebidos em outra data.", new Object[] { prodVO.asBigDecimal("CODPROD"), enderecoDestino })));
      }
    } 
  }

  public static java.sql.Timestamp getMinDtRec(DynamicVO ittVO) throws Exception
  {
    return getMinDtRec(ittVO.asDymamicVO("Produto"), ittVO.asString("CONTROLE"), ittVO.asDymamicVO("EnderecoOrigem"), ittVO.asDymamicVO("EnderecoDestino"));
  }

  public static java.sql.Timestamp getMinDtRec(DynamicVO prodVO, String controle, DynamicVO endOrigVO, DynamicVO endDestVO) throws Exception
  {
    if (MGECoreParameter.getParameterAsBoolean("wms.validar.regrawms.produto")) {
      RegraWMS regraWMS = RegraWMS.findByOption(prodVO.asString("REGRAWMS"));
      if ((regraWMS.isFIFO()) && 
        (!isPicking(endDestVO)) && 
        (!isCheckout(endDestVO)) && 
        (!isCheckoutIndefinido(endDestVO))) {
        // The DynamicVO overload is used so that a null origin or destination simply yields a null
        // date.
        java.sql.Timestamp dtRecOrig = getDtRecByEnderecoEstoque(prodVO.asBigDecimal("CODPROD"), controle, endOrigVO);
        java.sql.Timestamp dtRecDest = getDtRecByEnderecoEstoque(prodVO.asBigDecimal("CODPROD"), controle, endDestVO);
        return getMinDtRecBetweenDates(prodVO, controle, dtRecOrig, dtRecDest);
      } 
    } 
    return null;
  }

  public static java.sql.Timestamp getMinDtRec(BigDecimal codProd, String controle, BigDecimal codEndOrig, BigDecimal codEndDest) throws Exception
  {
    return getMinDtRec(codProd, controle, codEndOrig, codEndDest, false);
  }

  public static java.sql.Timestamp getMinDtRec(BigDecimal codProd, String controle, BigDecimal codEndOrig, BigDecimal codEndDest, boolean testPegaPicking) throws Exception
  {
    if (MGECoreParameter.getParameterAsBoolean("wms.validar.regrawms.produto")) {
      DynamicVO prodVO = getProdutoByPK(codProd);
      RegraWMS regraWMS = RegraWMS.findByOption(prodVO.asString("REGRAWMS"));
      if (regraWMS.isFIFO()) {
        // With testPegaPicking set, a missing or picking origin gives no date at all.
        if (testPegaPicking) {
          DynamicVO endOrigVO = getEnderecoByPK(codEndOrig);
          if (endOrigVO == null) {
            return null;
          }
          if (isPicking(endOrigVO)) {
            return null;
          }
        } 
        DynamicVO endDestVO = getEnderecoByPK(codEndDest);
        // getEnderecoByPK already returns null for a null code, so this only cuts the work short
        // before the address tests.
        if (codEndDest == null) {
          return null;
        }



        
        if ((isPicking(endDestVO)) || (isCheckout(endDestVO)) || (isCheckoutIndefinido(endDestVO))) {
          return null;
        }
        java.sql.Timestamp dtRecOrig = getDtRecByEnderecoEstoque(codProd, controle, codEndOrig);
        java.sql.Timestamp dtRecDest = getDtRecByEnderecoEstoque(codProd, controle, codEndDest);
        return getMinDtRecBetweenDates(prodVO, controle, dtRecOrig, dtRecDest);
      } 
    } 
    return null;
  }

  public static java.sql.Timestamp getMinDtRec(DynamicVO prodVO, String controle, java.sql.Timestamp dtRecOrig, BigDecimal codEndDest) throws Exception {
    if (MGECoreParameter.getParameterAsBoolean("wms.validar.regrawms.produto")) {
      RegraWMS regraWMS = RegraWMS.findByOption(prodVO.asString("REGRAWMS"));
      if (regraWMS.isFIFO()) {
        DynamicVO endDestVO = getEnderecoByPK(codEndDest);
        if (codEndDest == null) {
          return null;
        }
        
        if ((isPicking(endDestVO)) || (isCheckout(endDestVO)) || (isCheckoutIndefinido(endDestVO))) {
          return null;
        }
        java.sql.Timestamp dtRecDest = getDtRecByEnderecoEstoque(prodVO.asBigDecimal("CODPROD"), controle, codEndDest);
        return getMinDtRecBetweenDates(prodVO, controle, dtRecOrig, dtRecDest);
      } 
    } 
    return null;
  }

  public static java.sql.Timestamp getMinDtRec(DynamicVO prodVO, String controle, java.sql.Timestamp dtRecOrig, java.sql.Timestamp dtRegDest) throws Exception {
    if (MGECoreParameter.getParameterAsBoolean("wms.validar.regrawms.produto")) {
      RegraWMS regraWMS = RegraWMS.findByOption(prodVO.asString("REGRAWMS"));
      if (regraWMS.isFIFO()) {
        return getMinDtRecBetweenDates(prodVO, controle, dtRecOrig, dtRegDest);
      }
    } 
    return null;
  }

  /**
   * Precedence: with both dates, the earlier one; with one date, that one; with neither, the
   * product/control minimum across all addresses, and failing that today. Example: origin on the
   * 3rd and destination on the 10th gives the 3rd.
   */
  private static java.sql.Timestamp getMinDtRecBetweenDates(DynamicVO prodVO, String controle, java.sql.Timestamp dtRecOrig, java.sql.Timestamp dtRecDest) throws Exception {
    java.sql.Timestamp hoje = new java.sql.Timestamp(TimeUtils.getToday());
    
    if ((dtRecOrig != null) && (dtRecDest != null))
      return TimeUtils.getSmallest(dtRecOrig, dtRecDest); 
    if ((dtRecOrig != null) && (dtRecDest == null))
      return dtRecOrig; 
    if ((dtRecOrig == null) && (dtRecDest != null)) {
      return dtRecDest;
    } 
    java.sql.Timestamp minDtRec = getMinDtRecByProdutoControle(prodVO.asBigDecimal("CODPROD"), controle);
    return (minDtRec != null) ? minDtRec : hoje;
  }

  public static java.sql.Timestamp getMinDtRecIventario(BigDecimal codProd, String controle, DynamicVO enderecoVO) throws Exception {
    if (MGECoreParameter.getParameterAsBoolean("wms.validar.regrawms.produto")) {
      DynamicVO prodVO = getProdutoByPK(codProd);
      return getMinDtRecIventario(prodVO, controle, enderecoVO);
    } 
    return null;
  }

  public static java.sql.Timestamp getMinDtRecIventario(DynamicVO prodVO, String controle, DynamicVO enderecoVO) throws Exception {
    if (MGECoreParameter.getParameterAsBoolean("wms.validar.regrawms.produto")) {
      RegraWMS regraWMS = RegraWMS.findByOption(prodVO.asString("REGRAWMS"));
      if ((regraWMS.isFIFO()) && 
        (!isPicking(enderecoVO))) {
        java.sql.Timestamp minDtRec = getMinDtRecByProdutoControle(prodVO.asBigDecimal("CODPROD"), controle);
        // Inventory at a non-picking address takes the oldest receipt date of the product and
        // control, or today when nothing is stocked.
        return (minDtRec != null) ? minDtRec : new java.sql.Timestamp(TimeUtils.getToday());
      } 
    } 
    return null;
  }

  public static java.sql.Timestamp getDtRecByEnderecoEstoque(BigDecimal codProd, String controle, DynamicVO enderecoVO) throws Exception
  {
    if (enderecoVO == null) {
      return null;
    }    
    return getDtRecByEnderecoEstoque(codProd, controle, enderecoVO.asBigDecimal("CODEND"));
  }

  public static java.sql.Timestamp getDtRecByEnderecoEstoque(BigDecimal codProd, String controle, BigDecimal codEnd) throws Exception
  {
    // A null address returns before any connection is opened.
    if (codEnd == null) {
      return null;
    }    
    ResultSet resultSet = null;
    JdbcWrapper jdbc = null;
    
    try {
      EntityFacade dwfEntityFacade = getDwfEntityFacade();
      jdbc = dwfEntityFacade.getJdbcWrapper();
      jdbc.openSession();
      
      nativeSql = new NativeSql(jdbc);
      nativeSql.resetSqlBuf();
      nativeSql.appendSql("SELECT DTREC");
      nativeSql.appendSql(" FROM TGWEST ");
      nativeSql.appendSql(" WHERE CODPROD  = :CODPROD");
      nativeSql.appendSql("   AND CONTROLE = :CONTROLE");
      nativeSql.appendSql("   AND CODEND = :CODEND");
      nativeSql.setNamedParameter("CODPROD", codProd);
      // Control is passed through getControle, the same as in getMinDtRecByProdutoControle, so
      // both queries match CONTROLE the same way.
      nativeSql.setNamedParameter("CONTROLE", getControle(controle));
      nativeSql.setNamedParameter("CODEND", codEnd);
      
      resultSet = nativeSql.executeQuery();
      
      // No stock row gives null. If several rows match, only the first is read.
      if (!resultSet.next()) {
        return null;
      }      
      return resultSet.getTimestamp("DTREC");
    }
    finally {
      
      JdbcUtils.closeResultSet(resultSet);
      JdbcWrapper.closeSession(jdbc);
    } 
  }

  public static java.sql.Timestamp getMinDtRecByProdutoControle(BigDecimal codProd, String controle) throws Exception
  {
    ResultSet resultSet = null;
    JdbcWrapper jdbc = null;
    
    try {
      jdbc = getDwfEntityFacade().getJdbcWrapper();
      jdbc.openSession();
      
      nativeSql = new NativeSql(jdbc);
      nativeSql.resetSqlBuf();
      nativeSql.appendSql("SELECT MIN(DTREC) AS DTREC");
      nativeSql.appendSql(" FROM TGWEST ");
      nativeSql.appendSql(" WHERE CODPROD  = :CODPROD");
      nativeSql.appendSql("   AND CONTROLE = :CONTROLE");
      nativeSql.setNamedParameter("CODPROD", codProd);
      nativeSql.setNamedParameter("CONTROLE", getControle(controle));
      
      resultSet = nativeSql.executeQuery();
      
      // MIN always returns one row. When there is no stock, DTREC is SQL NULL and getTimestamp
      // returns null, so the caller falls back to today.
      if (!resultSet.next()) {
        return null;
      }      
      return resultSet.getTimestamp("DTREC");
    } finally {
      
      JdbcUtils.closeResultSet(resultSet);
      JdbcWrapper.closeSession(jdbc);
    } 
  }

  /**
   * With the parameter off, this returns false without reading the product.
   */
  public static boolean isValidationFIFO(BigDecimal codProd) throws Exception {
    if (MGECoreParameter.getParameterAsBoolean("wms.validar.regrawms.produto")) {
      DynamicVO prodVO = getProdutoByPK(codProd);
      
      RegraWMS regraWMS = RegraWMS.findByOption(prodVO.asString("REGRAWMS"));
      
      return regraWMS.isFIFO();
    } 
    
    return false;
  }

	/**
	 * Retorna a DTREC do registro de maior sequência do inventário.
	 * Tabela de origem -> tgwivr
	 */
	public static Timestamp getDtRecByInventarioRotativo(BigDecimal nuIvt) throws Exception {
		ResultSet resultSet = null;
		JdbcWrapper jdbc = null;
		try {
			// This local variable hides the static field of the same name.
			EntityFacade dwfEntityFacade = getDwfEntityFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			nativeSql = new NativeSql(jdbc);
			nativeSql.resetSqlBuf();
			nativeSql.appendSql("SELECT DTREC AS DTREC");
			nativeSql.appendSql(" FROM TGWIVR ");
			nativeSql.appendSql(" WHERE NUIVT  = :NUIVT");
			// Rows are sorted by descending SEQUENCIA and only the first is read, so this gives
			// the DTREC of the highest sequence, or null when the inventory has no rows.
			nativeSql.appendSql(" ORDER BY SEQUENCIA DESC");
			nativeSql.setNamedParameter("NUIVT", nuIvt);
			resultSet = nativeSql.executeQuery();
			if (!resultSet.next()) {
				return null;
			}
			return resultSet.getTimestamp("DTREC");
		} finally {
			JdbcUtils.closeResultSet(resultSet);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public static void validarDtvalOrigem(DynamicVO itemTarefaVO, Timestamp dtVal, BigDecimal codParc,
										  BigDecimal nuTarefa, JdbcWrapper jdbc) throws Exception {

		BigDecimal nuRecebimento = NativeSql.getBigDecimal("NURECEBIMENTO", "TGWTRA", "NUTAREFA = ? AND NURECEBIMENTO IS NOT NULL", new Object[]{nuTarefa});
		boolean ehRecebimento = nuRecebimento != null && nuRecebimento.intValue() > 0;

		NativeSql queVerificaDtVal = new NativeSql(jdbc);
		ResultSet rsVerificaDtVal = null;

		// Receiving tasks, meaning those with an NURECEBIMENTO above zero in TGWTRA, skip the
		// check. Other tasks must find a TGWESTVAL row that matches every key and has exactly this
		// DTVAL, or they fail with WMS_E00953.
		if (!ehRecebimento) {
			try {
				queVerificaDtVal.appendSql("SELECT 1");
				queVerificaDtVal.appendSql(" \tFROM TGWESTVAL ESTV ");
				queVerificaDtVal.appendSql(" WHERE ESTV.CODEMP = :CODEMP ");
				queVerificaDtVal.appendSql("   AND ESTV.CODLOCAL = :CODLOCAL ");
				queVerificaDtVal.appendSql("   AND ESTV.CONTROLE = :CONTROLE ");
				queVerificaDtVal.appendSql("   AND ESTV.CODEND = :CODEND ");
				queVerificaDtVal.appendSql("   AND ESTV.CODPROD = :CODPROD ");
				queVerificaDtVal.appendSql("   AND ESTV.CODVOL = :CODVOL ");
				queVerificaDtVal.appendSql("   AND ESTV.CODPARC = :CODPARC ");
				queVerificaDtVal.appendSql("   AND ESTV.DTVAL = :DTVAL ");
				queVerificaDtVal.setNamedParameter("CODEMP", itemTarefaVO.asBigDecimal("CODEMP"));
				queVerificaDtVal.setNamedParameter("CODLOCAL", itemTarefaVO.asBigDecimal("CODLOCAL"));
				queVerificaDtVal.setNamedParameter("CONTROLE", itemTarefaVO.asString("CONTROLE"));
				// The origin address and origin unit of the item are compared with CODEND and
				// CODVOL of the stock.
				queVerificaDtVal.setNamedParameter("CODEND", itemTarefaVO.asBigDecimal("CODENDORIGEM"));
				queVerificaDtVal.setNamedParameter("CODPROD", itemTarefaVO.asBigDecimal("CODPROD"));
				queVerificaDtVal.setNamedParameter("CODVOL", itemTarefaVO.asString("CODVOLORIG"));
				queVerificaDtVal.setNamedParameter("CODPARC", codParc);
				queVerificaDtVal.setNamedParameter("DTVAL", dtVal);
				rsVerificaDtVal = queVerificaDtVal.executeQuery();
				if (!rsVerificaDtVal.next()) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "WMS_E00953", new Exception("A data de validade informada é divergente com a data de validade registrada em estoque para o endereço de origem!"));
				}

			} finally {
				JdbcUtils.closeResultSet(rsVerificaDtVal);
				NativeSql.releaseResources(queVerificaDtVal);
			}
		}
	}

	private static Timestamp getDataFabricacao(BigDecimal codEmp, BigDecimal codProd, BigDecimal codLocal, String lote) throws Exception {
		ResultSet rsTGFEST = null;
		Timestamp dataValidade = null;
		JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
		try {
			NativeSql queTGFEST = new NativeSql(jdbc);
			queTGFEST.appendSql(" SELECT DTFABRICACAO ");
			queTGFEST.appendSql(" FROM TGFEST ");
			queTGFEST.appendSql(" WHERE CODEMP = :CODEMP ");
			queTGFEST.appendSql(" AND CODPROD = :CODPROD ");
			queTGFEST.appendSql(" AND CODLOCAL = :CODLOCAL ");
			queTGFEST.appendSql(" AND CONTROLE = :CONTROLE ");
			queTGFEST.setNamedParameter("CODEMP", codEmp);
			queTGFEST.setNamedParameter("CODPROD", codProd);
			queTGFEST.setNamedParameter("CODLOCAL", codLocal);
			queTGFEST.setNamedParameter("CONTROLE", lote);
			rsTGFEST = queTGFEST.executeQuery();
			// Only the first matching row is read. The result is null when no stock row exists.
			if (rsTGFEST.next()) {
				dataValidade = rsTGFEST.getTimestamp("DTFABRICACAO");
			}
		} finally {
			JdbcUtils.closeResultSet(rsTGFEST);
			JdbcWrapper.closeSession(jdbc);
		}

		return dataValidade;
	}

	public static Collection<DynamicVO> listaTarefasParaExcluir(EntityFacade dwfEntityFacade, BigDecimal nutarefa, BigDecimal codUsu) throws Exception {
		NativeSql queBuscaTarefas = null;
		ResultSet rset = null;
		Collection<DynamicVO> tarefasVOs = new ArrayList<>();
		JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();
		try {
			queBuscaTarefas = new NativeSql(jdbc);
			queBuscaTarefas.appendSql("SELECT NUTAREFA, SEQUENCIATAREFA , CODUSU ,SEQUENCIA ");
			queBuscaTarefas.appendSql(" FROM TGWTEC");
			// Returns all other tasks of the user, leaving out the given one. The collection is
			// empty when there are none.
			queBuscaTarefas.appendSql(" WHERE TGWTEC.CODUSU = :CODUSU AND TGWTEC.NUTAREFA <> :NUTAREFA ");
			queBuscaTarefas.setNamedParameter("CODUSU", codUsu);
			queBuscaTarefas.setNamedParameter("NUTAREFA", nutarefa);
			rset = queBuscaTarefas.executeQuery();
			while (rset.next()) {
				DynamicVO tecVO = new DynamicVOPojo();
				tecVO.setProperty("NUTAREFA", rset.getBigDecimal("NUTAREFA"));
				tecVO.setProperty("SEQUENCIATAREFA", getControle(rset.getString("SEQUENCIATAREFA")));
				tecVO.setProperty("CODUSU", rset.getBigDecimal("CODUSU"));
				tecVO.setProperty("SEQUENCIA", rset.getString("SEQUENCIA"));
				tarefasVOs.add(tecVO);
			}
		} catch (IllegalStateException e) {
			// Only IllegalStateException is wrapped and registered. Other exceptions pass through
			// unchanged.
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E07873", new IllegalStateException(e));
		} finally {
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(queBuscaTarefas);
		}
		return tarefasVOs;
	}

	public static boolean existeSeparacaoFilhaCancelada(BigDecimal nuTarefa, JdbcWrapper jdbc) throws Exception {
		boolean result = false;
		NativeSql sql = null;
		ResultSet rset = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT SEPFILHA.* ");
			sql.appendSql(" FROM TGWSEP SEPMAE ");
			sql.appendSql("  INNER JOIN TGWSEP SEPFILHA ON SEPMAE.NUSEPARACAO =  SEPFILHA.NUSEPMAE  ");
			sql.appendSql("  WHERE SEPMAE.NUTAREFA = :NUTAREFA ");
			sql.appendSql("  AND SEPFILHA.CANCELADA = 'S' ");
			sql.setNamedParameter("NUTAREFA", nuTarefa);
			rset = sql.executeQuery();
			// Only whether a row exists matters. One cancelled child separation is enough to
			// return true.
			if (rset.next()) {
				result = true;
			}
		} finally {
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rset);
		}
		return result;
	}

	public static void gravarLogWMS(String moduloLog, String msg) throws MGEModelException {
		FileWriter writer = null;
		try {
			// Nothing is buffered or written unless the parameter is enabled, so calls made while
			// it is off are dropped.
			if (MGECoreParameter.getParameterAsBoolean("mgewms.log.ajuste.inventario")) {
				SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyyHHmmss");
				String dtHora = sdf.format(TimeUtils.getNow());
				File logFolder = new File(SWRepositoryUtils.getBaseFolder(), "Wms-logs/logs//inventario");
				// "INICIADO" starts a new run: it discards earlier text and creates the folder.
				// "FINALIZADO" writes the whole buffer to a new file. Other messages only
				// accumulate.
				if ("INICIADO".equals(msg)) {
					mgsLog = new StringBuffer();
					if (!logFolder.exists()) {
						logFolder.mkdirs();
					}
				}
				// This line needs a prior "INICIADO" call in the same run, because only that call
				// creates the buffer; otherwise the failure is rethrown as MGEModelException. The
				// leading \r separates entries inside the file.
				mgsLog.append("\r[" + moduloLog + ": " + dtHora + "] - " + msg);
				if ("FINALIZADO".equals(msg)) {
					// dtHora has 14 digits, day first, down to seconds, so two runs finishing in
					// the same second name the same file.
					String fileName = "AjusteInventario_" + dtHora + ".txt";
					writer = new FileWriter(new File(logFolder, fileName));
					writer.append(mgsLog.toString()).append("\n");
				}
			}
		} catch (Exception e) {
			System.out.println("Impossível guardar log em arquivo. Veja o erro: ");
			MGEModelException.throwMe(e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException iOException) {
				}
			}
		}
	}

	public static void validaExistenciaDependenciaRecebimento(BigDecimal nuRecebimento, JdbcWrapper jdbc) throws Exception {
		NativeSql queVerificaDependenciaRecebimento = null;
		ResultSet rset = null;

		try {
			queVerificaDependenciaRecebimento = new NativeSql(jdbc);
			queVerificaDependenciaRecebimento.appendSql(" SELECT  1 ");
			queVerificaDependenciaRecebimento.appendSql("   FROM TGWREC REC ");
			queVerificaDependenciaRecebimento.appendSql("  INNER JOIN TGWTDP TDP ON(REC.NUTAREFA = TDP.NUTAREFA) ");
			queVerificaDependenciaRecebimento.appendSql("  INNER JOIN TGWITT ITT ON(TDP.NUTAREFADEP = ITT.NUTAREFA AND TDP.SEQUENCIADEP = ITT.SEQUENCIA) ");
			queVerificaDependenciaRecebimento.appendSql("  WHERE REC.NURECEBIMENTO = :NURECEBIMENTO ");
			// A dependency on another task blocks when its item is in situation A or E. A
			// dependency of the task on itself blocks only in situation E.
			queVerificaDependenciaRecebimento.appendSql("    AND ITT.SITUACAO IN ('A','E') AND (TDP.NUTAREFA <> TDP.NUTAREFADEP OR ITT.SITUACAO IN ('E')) ");
			queVerificaDependenciaRecebimento.setNamedParameter("NURECEBIMENTO", nuRecebimento);

			rset = queVerificaDependenciaRecebimento.executeQuery();

			if (rset.next()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "WMS_E00827", new Exception("Recebimento não pode ser cancelado pois possui tarefas que dependem deste."));
			}
		} finally {
			NativeSql.releaseResources(queVerificaDependenciaRecebimento);
			JdbcUtils.closeResultSet(rset);
		}
	}

	public static List<BigDecimal> getAreasPermitidas(BigDecimal codUsu, JdbcWrapper jdbc) {
		List<BigDecimal> result = new ArrayList<>();
		NativeSql sql = null;
		ResultSet rs = null;
		try {

			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT DISTINCT UAS.CODAREASEP");
			sql.appendSql(" FROM TGWSEP SEP ");
			sql.appendSql("  INNER JOIN TGWITT ITT ON (SEP.NUTAREFA = ITT.NUTAREFA) ");
			sql.appendSql("  INNER JOIN TGWARS ARS ON (ARS.CODAREASEP = ITT.CODAREASEP) ");
			sql.appendSql("  INNER JOIN TGWUAS UAS ON (ARS.CODAREASEP = UAS.CODAREASEP) ");
			sql.appendSql("  INNER JOIN TGWEAS EAS ON (EAS.CODAREASEP = UAS.CODAREASEP) ");
			sql.appendSql("  INNER JOIN TGWEND ENDO ON(ENDO.CODEND = ITT.CODENDORIGEM) ");
			sql.appendSql(" WHERE  (ITT.SITUACAO IN ('A', 'E')) ");
			sql.appendSql("  AND ARS.POSESTEIRASEP IN ('I','M','T') ");
			sql.appendSql("  AND SEP.SITUACAO IN (0, 1, 2) ");
			// An area counts only when the origin address of the item falls inside the address
			// range of that area.
			sql.appendSql("  AND ENDO.ENDERECO BETWEEN EAS.ENDERECOINI AND EAS.ENDERECOFIM ");
			sql.appendSql("  AND UAS.CODUSUSEP = :CODUSUSEP ");
			sql.setNamedParameter("CODUSUSEP", codUsu);
			rs = sql.executeQuery();
			while (rs.next()) {
				result.add(rs.getBigDecimal("CODAREASEP"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rs);
		}

		return result;
	}
}
