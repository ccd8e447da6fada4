/*
 * Applies a per-product kit configuration (ConfiguracaoKit) to an invoice item (ItemNota) that is
 * a kit, and to the component items derived from it. A helper is built in one of two ways. From
 * the kit item's VO, it loads the note header, its operation and negotiation types, the persisted
 * item entity, several system parameters and the configuration flags. From a bare configuration
 * code, it loads only the flags. Public methods then share that state: explodirComponentes creates
 * component items from the product composition and links each to the kit through
 * CompraVendavariosPedido rows (table TGFVAR). The summing methods roll component values up into
 * the kit, and distribuirKitAosComp spreads the kit's total and discount down to the components.
 * Most operations return early when their configuration flag is off, and outside modo contextual
 * they persist through the kit's entity and re-read itemVO from it.
 */
package br.com.meldaria.modelcore.comercial.centrais;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.EstoqueBusinessException;
import br.com.meldaria.modelcore.comercial.RestricaoTopUtil;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.EstoqueKitBusinessException;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;

/**
 * Helper para processamento de kits, com a possibilidade de se criar
 * combinações completamente diferentes de componentes de kits e definição da
 * regra de negócio completa e exata que se deseja aplicar para o kit e seus
 * componentes.
 */
public class KitIndependenteHelper {
	
	/**
	 * VO dinâmico do item da nota.
	 */
	private DynamicVO itemVO;
	
	/**
	 * Facade from EntityFacadeFactory.getDWFFacade(), set by both initialization paths and used
	 * for all lookups, finders, entity writes and JDBC sessions.
	 */
	private EntityFacade dwfEntityFacade;
	/**
	 * Configuration flags read in carregaConfiguracoes, each true only when its ConfiguracaoKit
	 * column is "S"; with no configuration loaded they keep their default false.
	 */
	private boolean somaPrecoCompAoKit;
	private boolean somaCustoCompAoKit;
	/**
	 * Not read from any column: carregaConfiguracoes sets it to false, so isSomaIcmsCompAoKit
	 * returns false in every case.
	 */
	private boolean somaIcmsCompAoKit;
	private boolean distribuirPrecoKitAosComp;
	private boolean distribuirDescKitAosComp;
	private boolean explodirCompDoKit;
	private boolean calculaImpostoKit;
	/**
	 * Loaded from FAKITESTCOMP and read only by isFatKitEstCompleto.
	 */
	private boolean faKitEstComp;
	private boolean utilizaPrecoDaAbaComponente;
	/**
	 * Indica se foi possível carregar a configuração do kit a partir do produto acabado.
	 */
	private boolean possuiConfkit;
	
	/**
	 * Parâmetro com.impfiscal.trunca.vlrtot
	 */
	private boolean paramImpFiscalTrunca;
	
	/**
	 * Parâmetro os.tipo.tabela.preco
	 */
	private int paramTipTabPrecos;
	
	/**
	 * Parâmetro com.informar.preco.componente.kit
	 */
	private boolean paramPrecoKit;
	
	/**
	 * Parâmetro com.local.padrao
	 */
	private BigDecimal paramLocalPadrao;

	
	/**
	 * Parameter inibe.exibicao.materia.prima.vendas; when true, incluirComponentes skips the TOP
	 * product restriction check for kit items whose USOPROD is "D".
	 */
	private boolean paramInibeValidacaoMP;
	
	/**
	 * True when the header's TIPMOV is found inside the string "C-O-E", for example "C" or "E";
	 * getTotParaDesc uses it to choose how the discount base is built.
	 */
	private boolean ehCompra;
	/**
	 * True when the item's USOPROD is found inside "D-M", for example "D", the value
	 * inicializaItemComponenteVO gives to the components it creates; somarCustoCompAoKit does
	 * nothing for such items.
	 */
	private boolean ehComponente;
	
	/**
	 * Header of the item's note and its TipoOperacao and TipoNegociacao. All three stay null in
	 * the configuration-only constructor, so methods that read them need one of the item
	 * constructors.
	 */
	private DynamicVO cabVO = null;
	private DynamicVO topVO = null;
	private DynamicVO tpvVO = null;
	/**
	 * Persisted entity of the kit item, looked up only when the VO carries a SEQUENCIA; outside
	 * modo contextual the summing methods read and write the kit through it.
	 */
	private PersistentLocalEntity itemKitEntity = null;
	
	/**
	 * 64 digits with HALF_UP, used by the divisions here that take it, so quotients such as 1/3 do
	 * not throw for a non-terminating expansion before the explicit rounding.
	 */
	private final static MathContext MATHCTX = new MathContext(64, RoundingMode.HALF_UP);
	
	/**
	 * Passed into both placeholders of the finders' (? = 0 OR this.VARIACAO = ?) test; being
	 * non-zero, it makes that test match only composition rows whose VARIACAO equals it.
	 */
	private final static BigDecimal VARIACAO_KIT = BigDecimal.valueOf(30000);
	
	/**
	 * When true, the summing methods work on itemVO itself and leave persistence to the caller.
	 * When false, they read the kit from itemKitEntity, write it back and refresh itemVO. Every
	 * constructor starts with false, and only setModoContextual changes it.
	 */
	private boolean modoContextual;
	
	
	/**
	 * Builds the helper around a note item; with reloadVO true, the persisted item's VO replaces
	 * the one passed in, when that item is found.
	 */
	public KitIndependenteHelper(DynamicVO itemVO, boolean reloadVO) throws Exception {
    	inicializaKitIndependente(itemVO, reloadVO);
    }
	
	/**
	 * Same as the two-argument form with reloadVO false, so the caller's VO is kept even when the
	 * item exists in the database.
	 */
	public KitIndependenteHelper(DynamicVO itemVO) throws Exception {
    	inicializaKitIndependente(itemVO, false);
    }
    
	/**
	 * Cria um <tt>KitIndependenteHelper</tt> passando somente o código da configuração do kit.
	 * A finalidade principal é apenas carregar a configuração do kit, sem necessidade de fazer criações ou outro tipo de manipulações.
	 * 
	 * @param codConfigKit código da configuração do kit independente
	 * @throws Exception
	 */
	public KitIndependenteHelper(BigDecimal codConfigKit) throws Exception {
		// No note or item is loaded here: itemVO, cabVO, topVO and the parameter fields stay
		// unset, so only the configuration flags and their getters are meaningful on such an
		// instance.
		dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		carregaConfiguracoes(codConfigKit);	
		this.modoContextual = false;
	}
    
	/**
	 * Indica se o kit independente está ou não ativo na instalação.
	 * @return
	 * @throws Exception
	 */
	public static boolean isKitIndependente() throws Exception {
		// Global switch; isSomaPrecoComponenteAoKit checks it before any product lookup.
		return MGECoreParameter.getParameterAsBoolean("com.configuracao.kit.independente");
	}
	
	/**
	 * Loads all shared state in an order that matters: topVO and tpvVO come from cabVO, ehCompra
	 * needs its TIPMOV, and the configuration is read last from the item's product.
	 */
	private void inicializaKitIndependente(DynamicVO itemVO, boolean reloadVO) throws Exception{
		dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		// A missing VO fails at once with a registered IllegalStateException rather than later, on
		// the first NUNOTA read.
		if (itemVO == null) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03878", new IllegalStateException(
					"Erro interno:  necessrio um VO do item da nota para inicializar o KitIndependenteHelper."));
		}
		
		this.itemVO = itemVO;
		
		// A header VO stored in the Jape session under alteracao.campos.preco.cabvo takes
		// precedence over reading the header by NUNOTA, so that copy supplies the TOP, the
		// negotiation type and TIPMOV.
		if(JapeSession.getProperty("alteracao.campos.preco.cabvo") != null){
			cabVO = (DynamicVO) JapeSession.getProperty("alteracao.campos.preco.cabvo");
		} else {
			cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { itemVO.asBigDecimal("NUNOTA") });
		}
		
		topVO = cabVO.asDymamicVO("TipoOperacao");
		tpvVO = cabVO.asDymamicVO("TipoNegociacao");
		
		// A null SEQUENCIA leaves itemKitEntity null; a SEQUENCIA with no row raises
		// ObjectNotFoundException, which is swallowed with the same result.
		if (itemVO.asBigDecimal("SEQUENCIA") != null) {
			try {
				itemKitEntity = dwfEntityFacade.findEntityByPrimaryKey("ItemNota",
						new Object[] { itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA") });
				
				// Reloading replaces only this.itemVO; the local parameter, still the caller's VO,
				// is what the following lines read for the configuration code and USOPROD.
				if (reloadVO && itemKitEntity != null && itemKitEntity.getValueObject() != null) {
					this.itemVO = (DynamicVO) itemKitEntity.getValueObject();
				}
			} catch (ObjectNotFoundException e) {
			}
		}
		
		// Configuração do kit independente do produto do VO recebido (ou 0)
		BigDecimal configuracaoKit =  itemVO.asBigDecimalOrZero("Produto.CODCONFKIT");
		
		ehComponente = "D-M".indexOf(itemVO.asString("USOPROD")) > -1;
		ehCompra = "C-O-E".indexOf(cabVO.asString("TIPMOV"))!=-1;
		
		// Parameters are read once per instance; paramLocalPadrao is fetched for the current
		// user's ID and later feeds getLocalComponente.
		paramTipTabPrecos = MGECoreParameter.getParameterAsInt("os.tipo.tabela.preco");
		paramImpFiscalTrunca = MGECoreParameter.getParameterAsBoolean("com.impfiscal.trunca.vlrtot");
		paramPrecoKit = MGECoreParameter.getParameterAsBoolean("com.informar.preco.componente.kit");
		paramLocalPadrao = ((BigDecimal) MGECoreParameter.getParameter("com.local.padrao", AuthenticationInfo.getCurrent().getUserID().intValue()));
		paramInibeValidacaoMP = MGECoreParameter.getParameterAsBoolean("inibe.exibicao.materia.prima.vendas");

		carregaConfiguracoes(configuracaoKit);
		
		this.modoContextual = false;
	}
	
	/**
	 * Carrega as configurações dos kits independentes que foi setado para o produto acabado
	 * @param configuracaoKit
	 * @throws Exception
	 */
	private void carregaConfiguracoes(BigDecimal configuracaoKit) throws Exception {
		// Setar as configurações se houver kit independente.
		if (BigDecimalUtil.getValueOrZero(configuracaoKit).compareTo(BigDecimal.ZERO) > 0) {
			// A configuration is loaded only for a code above zero, with null counting as zero.
			// Otherwise every flag keeps its current value (false on a new instance) and
			// possuiConfkit stays false.
			DynamicVO confKitIndependente = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ConfiguracaoKit", new Object[] { configuracaoKit });
			
			somaPrecoCompAoKit = "S".equals(confKitIndependente.asString("SOMAPRECOCOMPKIT"));
			somaCustoCompAoKit = "S".equals(confKitIndependente.asString("SOMACUSTOCOMPKIT"));
			
			somaIcmsCompAoKit = false;
			distribuirPrecoKitAosComp = "S".equals(confKitIndependente.asString("DISTRIBUIKITCOMP"));
			distribuirDescKitAosComp = "S".equals(confKitIndependente.asString("DISTDESCKITCOMP"));
			explodirCompDoKit = "S".equals(confKitIndependente.asString("EXPLODCOMP"));
			utilizaPrecoDaAbaComponente = "S".equals(confKitIndependente.asString("UTILPRECOABACOMP"));
			calculaImpostoKit = "S".equals(confKitIndependente.asString("CALCIMPKIT"));
			faKitEstComp = "S".equals(confKitIndependente.asString("FAKITESTCOMP"));
			// Set only after every flag above has been read, so a true value means the flags come
			// from a real ConfiguracaoKit row.
			possuiConfkit = true;
		}
	}
	
	/**
	 * Indica se a opção FAKITESTCOMP da configuração do kit está ativa.
	 * @return
	 */
	public boolean isFatKitEstCompleto() {
		return faKitEstComp;
	}
		
	/**
	 * Indica se foi possível carregar as configurações de <tt>ConfiguracaoKit</tt>.
	 * Caso seja <tt>true</tt>, é garantido que exista uma.
	 * É importante verificar este método, pois no KitIndependenteHelper já existe o valor padrão para as várias configurações.
	 * @return
	 */
	public boolean possuiConfiguracaoKit() {
		return possuiConfkit;
	}

    /**
     * Builds a fresh ImpostosHelpper, loads the note header into it and runs its ICMS calculation
     * on itemVO; cabVO must be loaded, which only the item constructors do.
     */
    public void calculaImpostosComponente() throws Exception {
        ImpostosHelpper impostosHelpper = new ImpostosHelpper();
        impostosHelpper.carregarNota(cabVO);
		impostosHelpper.calculaICMS(true, this.itemVO);
    }

    /**
     * Only the SOMAPRECOCOMPKIT flag gates this public entry; the rollup itself is in
     * somaComponenteAoKit.
     */
    public void somarPrecoCompAoKit() throws Exception {
        if (!somaPrecoCompAoKit) {
            return;
        }

        somaComponenteAoKit();
    }

    /**
     * Atualiza o custo do kit com a soma dos custos dos componentes.
     */
    public void somarCustoCompAoKit() throws Exception {
    	if (!somaCustoCompAoKit) {
    		return;
    	}

    	JdbcWrapper jdbc = null;
    	ResultSet rsSomaComponentes = null;
    	try {

    		// Component items are never rolled up, and a zero QTDNEG returns before the division
    		// by the kit quantity below.
    		if (ehComponente ||
    				itemVO.asDouble("QTDNEG") == 0) {
    			return;
    		}
    		DynamicVO itemKitVO = null;
    		// In contextual mode the in-memory itemVO is the kit. Otherwise the persisted kit VO
    		// is used, which requires itemKitEntity to have been found at construction.
    		if(modoContextual ) {
    			itemKitVO = itemVO;
    		} else {
    			itemKitVO = (DynamicVO) itemKitEntity.getValueObject();
    		}
    		jdbc = dwfEntityFacade.getJdbcWrapper();
    		rsSomaComponentes = retornaSomaComp(jdbc, itemKitVO);

    		// Only the first row of the sum query is read. Example: CUSTOTOTAL 250.00 and kit
    		// QTDNEG 3 give 83.333..., rounded to 83.33 as the unit CUSTO.
    		if  (rsSomaComponentes.next()) {
    			BigDecimal custoTotal = BigDecimalUtil.getValueOrZero(rsSomaComponentes.getBigDecimal("CUSTOTOTAL"));
    			double custo = BigDecimalUtil.getRounded(custoTotal.divide(itemKitVO.asBigDecimal("QTDNEG"), MATHCTX), 2).doubleValue();
    			// CUSTO is written only when it differs, compared as doubles, so an unchanged cost
    			// causes no entity update.
    			if(custo != itemKitVO.asDouble("CUSTO")) {
    				itemKitVO.setProperty("CUSTO", BigDecimal.valueOf(custo));
    				if(!modoContextual) {
    					itemKitEntity.setValueObject(itemKitVO);
    					// itemVO is refreshed from the entity so that later calls on the same
    					// helper see the stored values.
    					itemVO = (DynamicVO) itemKitEntity.getValueObject();
    				}
    			}
    		}
    	} finally {
    		// Both resources are released on every path, including the early returns inside the
    		// try.
    		JdbcUtils.closeResultSet(rsSomaComponentes);
    		JdbcWrapper.closeSession(jdbc);
    	}
    }

    /**
     * Runs the query in the resource KitIndependenteHelper_queSomaComp.sql, bound to the kit's
     * NUNOTA and SEQUENCIA. Callers read CUSTOTOTAL, VLRTOT, VLRCUSTOTAL and VLRDESC from its
     * first row and must close the ResultSet and the JDBC session themselves.
     */
    private ResultSet retornaSomaComp(JdbcWrapper jdbc, DynamicVO itemProdutoAcabadoVO) throws Exception {

    	NativeSql queSomaComponentes = new NativeSql(jdbc);
    	queSomaComponentes.loadSql(KitIndependenteHelper.class, 
    			"KitIndependenteHelper_queSomaComp.sql");
    	
    	queSomaComponentes.setReuseStatements(true);
    	queSomaComponentes.setNamedParameter("NUNOTA", itemProdutoAcabadoVO.asBigDecimal("NUNOTA"));
    	queSomaComponentes.setNamedParameter("SEQUENCIA", itemProdutoAcabadoVO.asBigDecimal("SEQUENCIA"));

    	return queSomaComponentes.executeQuery();
    }

    /**
     * Loads the kit product's composition and, only when inserting and the list is not empty,
     * creates the component items; incluirComponentes additionally requires the EXPLODCOMP flag.
     */
    public void explodirComponentes(boolean inserindo) throws Exception {
        Collection<DynamicVO> itensComposicao = buscaItensComposicao(itemVO.asBigDecimal("CODPROD"));
        
        if (itensComposicao == null || itensComposicao.isEmpty()) {
        	return;
        }
    	if (inserindo) {
    	        incluirComponentes(itensComposicao, itemVO);
    	}
    }

    // Ao alterar qtd do kit, altera totais dos comp
    public void alteraTotaisComponentes(boolean alterouQtdNeg) throws Exception {
    	// Nothing is recalculated unless the caller reports that the kit quantity changed.
    	if (!alterouQtdNeg) {
    		return;
    	}

    	// Buscar quais são os componentes e alterar qtd neg com base nos mesmos
    	Collection<DynamicVO> itens = getComponentesDoKit(itemVO);
    	if (!itens.isEmpty()) {
    		Iterator<?> iterator = itens.iterator();
    		while (iterator.hasNext()) {
    			DynamicVO itemComponenteVO = (DynamicVO) iterator.next();
    			// The component quantity is the kit quantity times the stored QTDFORMULA; for
    			// example, kit QTDNEG 5 and QTDFORMULA 2 give 10.
    			itemComponenteVO.setProperty("QTDNEG", itemVO.asBigDecimal("QTDNEG").multiply(itemComponenteVO.asBigDecimal("QTDFORMULA")));

    			// The composition row is fetched again so that inicializaProduto can use its
    			// PRECO; when no row matches, null is passed and the composition price is not
    			// considered.
    			FinderWrapper finder = new FinderWrapper("ItemComposicaoProduto", "this.CODPROD = ? AND this.CODMATPRIMA = ? AND (? = 0 OR this.VARIACAO = ?)", new Object[] { itemVO.asBigDecimal("CODPROD"), itemComponenteVO.asBigDecimal("CODPROD"), VARIACAO_KIT, VARIACAO_KIT });
    			Collection<DynamicVO> itensComp = (Collection<DynamicVO>) dwfEntityFacade.findByDynamicFinderAsVO(finder);
    			DynamicVO itemComposicaoVO = null;
    			if (!itensComp.isEmpty()) {
    				itemComposicaoVO = itensComp.iterator().next();
    			}

    			// Prices are recomputed for the new quantity and stock is checked before this
    			// component is saved, so a shortage throws before it is written.
    			inicializaProduto(itemComponenteVO, itemComposicaoVO);

    			validaEstoqueComp(itemComponenteVO);

    			// The component is re-found by primary key so the changed VO can be written
    			// through its entity.
    			PersistentLocalEntity itemCompEntity = dwfEntityFacade.findEntityByPrimaryKey(
    					"ItemNota",
    					new Object[] { itemComponenteVO.asBigDecimal("NUNOTA"), itemComponenteVO.asBigDecimal("SEQUENCIA") });
    			itemCompEntity.setValueObject(itemComponenteVO);
    		}
    	}
    }

    /**
     * Busca os itens componentes vinculados ao kit pela TGFVAR.
     * @param itemKitVO
     * @return
     * @throws Exception
     */
    public Collection<DynamicVO> getComponentesDoKit(DynamicVO itemKitVO)
    throws Exception {
    	// Matches ItemNota rows of the same note that a TGFVAR row links, with NUNOTA equal to
    	// NUNOTAORIG, to the kit's SEQUENCIA as SEQUENCIAORIG; the kit's NUNOTA fills both the
    	// first and the last placeholder.
    	FinderWrapper finder = new FinderWrapper(
    			"ItemNota",
    			"EXISTS (SELECT 1 FROM TGFVAR V WHERE V.NUNOTA = ? AND V.NUNOTA = V.NUNOTAORIG"
    			+ " AND V.SEQUENCIAORIG = ? AND V.SEQUENCIA = this.SEQUENCIA AND this.NUNOTA = ?)",
    			new Object[] { itemKitVO.asBigDecimal("NUNOTA"), itemKitVO.asBigDecimal("SEQUENCIA"), itemKitVO.asBigDecimal("NUNOTA") });
    	Collection<DynamicVO> itens = (Collection<DynamicVO>) dwfEntityFacade.findByDynamicFinderAsVO(finder);
    	return itens;
    }

    public void removeComponentesDoKit(DynamicVO itemKitVO)
    throws Exception {
    	FinderWrapper finder = new FinderWrapper(
    			"ItemNota",
    			"EXISTS (SELECT 1 FROM TGFVAR V WHERE V.NUNOTA = ? AND V.NUNOTA = V.NUNOTAORIG"
    			+ " AND V.SEQUENCIAORIG = ? AND V.SEQUENCIA = this.SEQUENCIA AND this.NUNOTA = ?)",
    			new Object[] { itemKitVO.asBigDecimal("NUNOTA"), itemKitVO.asBigDecimal("SEQUENCIA"), itemKitVO.asBigDecimal("NUNOTA") });
    	// Same link condition as getComponentesDoKit, but entities are loaded instead of VOs so
    	// each can be removed one at a time.
    	Collection<?> itens = dwfEntityFacade.findByDynamicFinder(finder);
    	Iterator<?> iterator = itens.iterator();
    	while (iterator.hasNext()) {
    		PersistentLocalEntity itemNotaEntity = (PersistentLocalEntity) iterator.next();
    		itemNotaEntity.remove();
    	}
    }

    /**
     * Distribuir o preço e o desconto do kit aos componentes
     */
    public void distribuirKitAosComp() throws Exception {
    	// Returns at once unless the price or the discount distribution flag is on; each flag then
    	// controls its own part below.
    	if (!distribuirPrecoKitAosComp && !distribuirDescKitAosComp) {
    		return;
    	}

    	JdbcWrapper jdbc = null;
    	ResultSet rsComponentes = null;
    	try {
    		jdbc = dwfEntityFacade.getJdbcWrapper();

    		NativeSql queComponentes = new NativeSql(jdbc);
    		queComponentes.loadSql(KitIndependenteHelper.class, "KitIndependenteHelper_queComponentes.sql");

    		queComponentes.setReuseStatements(true);
    		queComponentes.setNamedParameter("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
    		queComponentes.setNamedParameter("SEQUENCIA", itemVO.asBigDecimal("SEQUENCIA"));

    		// The resource KitIndependenteHelper_queComponentes.sql supplies each component's
    		// keys, QTDNEG, TOTAL, VLRDESC, VLRUNIT, USOPROD and VLRTOT. Every row is buffered
    		// first, because each weight needs the grand total.
    		rsComponentes = queComponentes.executeQuery();

    		boolean hasRegister = rsComponentes.next();

    		Collection<ItemComponente> itensComponentes = new ArrayList<ItemComponente>();

    		if (hasRegister) {
    			double totalComponente = 0;
    			// Kit total and discount are read as doubles from itemVO; decVlr fixes the
    			// component unit prices at two decimals.
    			double totalKit = itemVO.asDouble("VLRTOT");
    			double totalDescKit = itemVO.asDouble("VLRDESC");
    			int decVlr = 2;
    			while (hasRegister) {
    				// Rows with USOPROD "S" stay in the list to be rewritten but add nothing to
    				// totalComponente, the base of every weight.
    				if (!"S".equals(rsComponentes.getString("USOPROD"))) {
    					totalComponente = totalComponente + rsComponentes.getDouble("TOTAL");
    				}
    				ItemComponente itemComponente = new ItemComponente();
    				itemComponente.nunota = rsComponentes.getBigDecimal("NUNOTA");
    				itemComponente.sequencia = rsComponentes.getBigDecimal("SEQUENCIA");
    				itemComponente.qtdNeg = rsComponentes.getBigDecimal("QTDNEG");
    				itemComponente.total = rsComponentes.getBigDecimal("TOTAL");
    				itemComponente.vlrDesc = rsComponentes.getBigDecimal("VLRDESC");
    				itemComponente.vlrUnit = rsComponentes.getBigDecimal("VLRUNIT");
    				itemComponente.usoProd = rsComponentes.getString("USOPROD");
    				itemComponente.vlrTot = rsComponentes.getBigDecimal("VLRTOT");
    				itensComponentes.add(itemComponente);
    				hasRegister = rsComponentes.next();
    			}
    			// A zero base would turn every weight into a division by zero, so it is rejected
    			// with a registered error.
    			if (totalComponente == 0) {
    				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03879", new Exception("Pelo menos um Componente deve ter preço."));
    			}

    			double totDescCompRateio = 0;
    			double totVlrTotCompRateio = 0;

    			BigDecimal ultimoCompRateado = null;

    			Iterator iterator = itensComponentes.iterator();
    			while (iterator.hasNext()) {
    				ItemComponente itemComponente = (ItemComponente) iterator.next();
    				PersistentLocalEntity itemComponenteEntity = dwfEntityFacade.findEntityByPrimaryKey(
    						"ItemNota",
    						new Object[] { itemComponente.nunota, itemComponente.sequencia });
    				DynamicVO itemComponenteVO = (DynamicVO) itemComponenteEntity.getValueObject();

    				if (distribuirPrecoKitAosComp) {
    					// A component with zero quantity gets VLRUNIT zero and keeps its VLRTOT.
    					if (itemComponente.qtdNeg.compareTo(BigDecimal.ZERO) == 0) {
    						itemComponenteVO.setProperty("VLRUNIT", BigDecimal.ZERO);
    						itemComponenteVO.setProperty("VLRTOT", itemComponente.vlrTot);
    					} else {
    						// When kit and components already total the same, as compared as
    						// doubles, the current VLRUNIT and VLRTOT are kept.
    						if (totalKit != totalComponente) {
    							// The component's weight times the kit total, divided by this
    							// component's quantity, gives a unit price whose line total is the
    							// component's share. Example: kit 150.00 with component totals 40
    							// and 60. The first, QTDNEG 2, gets 0.4 × 75 = 30.00 and VLRTOT
    							// 60.00. The second, QTDNEG 3, gets 0.6 × 50 = 30.00 and VLRTOT
    							// 90.00.
    							BigDecimal relCustoTotalComp = itemComponente.total.divide(BigDecimal.valueOf(totalComponente), MATHCTX);

    							//Valor unitário do kit
    							BigDecimal vlrUnitKit = BigDecimal.valueOf(totalKit).divide(itemComponente.qtdNeg, MATHCTX);

    							BigDecimal vlrUnit = BigDecimalUtil.getRounded(
    									relCustoTotalComp.multiply(vlrUnitKit), 
    									decVlr);
    						
    							// A share that rounds to zero becomes 0.01, so the component keeps
    							// a positive unit price; the gap this adds to the sum is handled
    							// by the final adjustment on the last component.
    							if(vlrUnit.compareTo(BigDecimal.ZERO) == 0) {
    							    vlrUnit = BigDecimal.valueOf(0.01);
    							} 	
    							
    							itemComponenteVO.setProperty("VLRUNIT", vlrUnit);

    							BigDecimal vlrTot = itemComponente.qtdNeg.multiply(vlrUnit);
    							// Parameter com.impfiscal.trunca.vlrtot chooses truncation over
    							// rounding for the component line total.
    							if (paramImpFiscalTrunca) {
    								vlrTot = BigDecimalUtil.truncate(vlrTot, 2);
    							} else {
    								vlrTot = BigDecimalUtil.getRounded(vlrTot, 2);
    							}
    							itemComponenteVO.setProperty("VLRTOT",vlrTot);
    						} else {
    							itemComponenteVO.setProperty("VLRUNIT", itemComponente.vlrUnit);
    							itemComponenteVO.setProperty("VLRTOT", itemComponente.vlrTot);
    						}
    					}
    					// Accumulated only under price distribution; otherwise totVlrTotCompRateio
    					// stays zero.
    					totVlrTotCompRateio = totVlrTotCompRateio + itemComponenteVO.asDouble("VLRTOT");
    				}

    				if (distribuirDescKitAosComp) {
    					// The discount share is VLRTOT times the kit discount over the kit total.
    					// Example: VLRTOT 60.00, kit discount 15.00 and kit total 150.00 give
    					// VLRDESC 6.00 and PERCDESC 10.0000.
    					if (totalDescKit != 0 && itemComponenteVO.asDouble("VLRTOT") != 0) {
    						BigDecimal vlrDesc = BigDecimalUtil.getRounded(itemComponenteVO.asBigDecimal("VLRTOT").multiply(BigDecimal.valueOf(totalDescKit)).divide(BigDecimal.valueOf(totalKit), MATHCTX), 2);
    						itemComponenteVO.setProperty("VLRDESC", vlrDesc);
    						if (itemComponenteVO.asDouble("VLRTOT") != 0) {
    							BigDecimal percDesc = BigDecimalUtil.getRounded(itemComponenteVO.asBigDecimal("VLRDESC").divide(itemComponenteVO.asBigDecimal("VLRTOT"), MATHCTX).multiply(BigDecimalUtil.CEM_VALUE, MATHCTX), 4);
    							itemComponenteVO.setProperty("PERCDESC", percDesc);
    						}
    					} else {
    						// No kit discount, or a zero line total, clears both discount fields
    						// on the component.
    						itemComponenteVO.setProperty("VLRDESC", BigDecimal.ZERO);
    						itemComponenteVO.setProperty("PERCDESC", BigDecimal.ZERO);
    					}
    					totDescCompRateio = totDescCompRateio + itemComponenteVO.asDouble("VLRDESC");
    				}

    				// Whichever component is iterated last receives the rounding differences
    				// below.
    				ultimoCompRateado = itemComponenteVO.asBigDecimal("SEQUENCIA");
    				itemComponenteEntity.setValueObject(itemComponenteVO);
    			}

    			// Diferenças de arredondamento vão para o último componente rateado
    			double difTotal = BigDecimalUtil.getRoundedDouble(totalKit - totVlrTotCompRateio, 2);
    			double difDesc = BigDecimalUtil.getRoundedDouble(totalDescKit - totDescCompRateio, 2);
    			// Both differences are rounded to two decimals first, so only a gap of at least
    			// 0.01 reaches this block. Example: kit 100.00 over three equal components of
    			// quantity 1 gives 33.33 each and 99.99 in all, so difTotal 0.01 makes the last
    			// one 33.34.
    			if ((Math.abs(difTotal) > 0) || (Math.abs(difDesc) > 0)) {
    				PersistentLocalEntity ultimoCompRateadoEntity = dwfEntityFacade.findEntityByPrimaryKey("ItemNota", new Object[] { itemVO.asBigDecimal("NUNOTA"), ultimoCompRateado });
    				DynamicVO ultimoCompRateadoVO = (DynamicVO) ultimoCompRateadoEntity.getValueObject();

    				// difTotal is applied only under price distribution, where its base was
    				// accumulated; without that flag it equals the kit total and is ignored.
    				if (distribuirPrecoKitAosComp) {
    					BigDecimal vlrTot = BigDecimal.valueOf(BigDecimalUtil.getRoundedDouble(ultimoCompRateadoVO.asDouble("VLRTOT") + difTotal, 2));
    					ultimoCompRateadoVO.setProperty("VLRTOT", vlrTot);
    					// VLRUNIT is re-derived as the adjusted total over QTDNEG, at decVlr
    					// decimals.
    					BigDecimal vlrunit = BigDecimalUtil.getRounded(vlrTot.divide(ultimoCompRateadoVO.asBigDecimal("QTDNEG"), MATHCTX), decVlr);
    					ultimoCompRateadoVO.setProperty("VLRUNIT", vlrunit);
    				}

    				if (distribuirDescKitAosComp) {
    					ultimoCompRateadoVO.setProperty("VLRDESC",
    							BigDecimal.valueOf(BigDecimalUtil.getRoundedDouble(
    									ultimoCompRateadoVO.asDouble("VLRDESC") + difDesc, 2)));
    					// PERCDESC is recomputed only for a non-zero line total and otherwise
    					// keeps its earlier value.
    					if (ultimoCompRateadoVO.asDouble("VLRTOT") != 0) {
    						BigDecimal percDesc = BigDecimalUtil.getRounded(ultimoCompRateadoVO.asBigDecimal("VLRDESC").divide(ultimoCompRateadoVO.asBigDecimal("VLRTOT"), MATHCTX).multiply(BigDecimalUtil.CEM_VALUE, MATHCTX), 4);
    						ultimoCompRateadoVO.setProperty("PERCDESC", percDesc);
    					}
    				}

    				ultimoCompRateadoEntity.setValueObject(ultimoCompRateadoVO);
    			}
    		}
    	} finally {
    		JdbcUtils.closeResultSet(rsComponentes);
    		JdbcWrapper.closeSession(jdbc);
    	}
    }

    // Cache, por TOP, da existência de restrições de produto
    private Map<BigDecimal, Boolean> temRestricaoProdutoPorTop = new HashMap<BigDecimal, Boolean>();
    
    /**
     * For each TOP code, the first call checks whether any RestricaoTop rows exist with RESTRICAO
     * in S/N and TIPREST in P/G/B, and caches the answer in the map. The detailed RestricaoTopUtil
     * check runs only when such rows exist, and the cache lasts as long as this helper instance.
     */
    private void validarProduto(BigDecimal codTipOper, BigDecimal codProd,
            BigDecimal codGrupoProd, BigDecimal codLocal) throws Exception {
        Boolean temRestricao = temRestricaoProdutoPorTop.get(codTipOper);
        if(temRestricao == null) {
            Collection<?> restricoesTop = EntityFacadeFactory.getDWFFacade()
                    .findByDynamicFinder(new FinderWrapper("RestricaoTop",
                            "this.CODTIPOPER = ? and this.RESTRICAO in ('S', 'N') and this.TIPREST in ('P', 'G', 'B')",
                    new Object[] { codTipOper }));
            temRestricao = !restricoesTop.isEmpty();
            temRestricaoProdutoPorTop.put(codTipOper, temRestricao);
        }
        
        if(temRestricao) {
            RestricaoTopUtil.validarProduto(codTipOper, codProd,
                    codGrupoProd, codLocal);
        }
    }
    
    /**
     * Creates one ItemNota per composition row in this order: build the VO, check TOP
     * restrictions, price it, check stock, create the entity, then link it to the kit. A failure
     * at any step throws out of the loop.
     */
    private void incluirComponentes(Collection<DynamicVO> itensComposicao, DynamicVO itemVO)
    throws Exception {
    	if (!explodirCompDoKit) {
    		return;
    	}

    	if (!itensComposicao.isEmpty()) {
    		Iterator<?> ite = itensComposicao.iterator();
    		while (ite.hasNext()) {

    			DynamicVO itemComposicaoVO = (DynamicVO) ite.next();
    			PersistentLocalEntity itemComponenteEntity = null;
    			DynamicVO itemComponenteVO = buildItemComponente(itemComposicaoVO, null, null);

    			// The restriction check is skipped only when inibe.exibicao.materia.prima.vendas
    			// is on and the kit item's USOPROD is "D".
    			if (!paramInibeValidacaoMP || !"D".equals(itemVO.asString("USOPROD"))) {
    				try {
    					// Valida restrição dos componentes do kit
    					validarProduto(itemVO.asBigDecimal("CabecalhoNota.CODTIPOPER"), 
    							itemComponenteVO.asBigDecimal("CODPROD"),  itemVO.asBigDecimal("Produto.CODGRUPOPROD"), 
    							itemComponenteVO.asBigDecimal("CODLOCALORIG"));
    				} catch (IllegalArgumentException e) {
    					// The restriction error is rethrown under a registered code, with the
    					// component's CODPROD prefixed to the original message.
    					throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E02935", new IllegalArgumentException("Erro ao incluir componente "
    							+ itemComponenteVO.asBigDecimal("CODPROD") + ": \n" + e.getMessage()));
    				}
    			}
    			inicializaProduto(itemComponenteVO, itemComposicaoVO);

    			validaEstoqueComp(itemComponenteVO);

    			// SEQUENCIA was left null in inicializaItemComponenteVO, so the VO is re-read from
    			// the new entity. The link therefore gets the values held after creation, and
    			// incluiTGFVAR writes nothing for a SEQUENCIA not above zero.
    			itemComponenteEntity = dwfEntityFacade.createEntity("ItemNota", itemComponenteVO);
    			EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(
    					"ItemNota",
    					(Object) itemComponenteVO.getPrimaryKey());
    			itemComponenteVO = (DynamicVO) itemComponenteEntity.getValueObject();

        		// Vincula o componente ao item do kit na TGFVAR
        		gravaTGFVAR(itemComponenteVO);
    		}
    	}
    }

    /**
     * Checks only components whose USOPROD is not "S" and that have ATUALESTOQUE -1, or RESERVA
     * with the TOP's VALEST on. A ValEst of "I" rejects the product, "N" skips the quantity test,
     * and any other value compares stock with the absolute QTDNEG. Example: stock 5 and QTDNEG -8
     * throw, because 8 exceeds 5.
     */
    private void validaEstoqueComp(DynamicVO itemComponenteVO)
    throws EstoqueKitBusinessException, Exception {
    	if (!"S".equals(itemComponenteVO.asString("USOPROD")) &&
    			(itemComponenteVO.asInt("ATUALESTOQUE") == -1 || (itemComponenteVO.asBoolean("RESERVA") && topVO.asBoolean("VALEST")))) {
    		// A TOP whose ATUALEST is "R" sets the reservation flag passed to
    		// ComercialUtils.validaEstoque; a null topVO passes false.
    		boolean ehTopReserva = topVO != null ? "R".equals(topVO.getProperty("ATUALEST")) : false;
    		ComercialUtils.ResultadoValidaEstoque resultValidaEstoque = ComercialUtils.validaEstoque(itemComponenteVO.asBigDecimal("CODEMP"), itemComponenteVO.asBigDecimal("CODLOCALORIG"), itemComponenteVO.asBigDecimal("CODPROD"),
    				ComercialUtils.trimControleEstoque(itemComponenteVO.asString("CONTROLE")), itemComponenteVO.asString("STATUSLOTE"), ehTopReserva);
    		String validacaoEstoque = resultValidaEstoque.getValEst();
    		BigDecimal estoque = resultValidaEstoque.getQtdEst();
    		if ("I".equals(validacaoEstoque)) {
    			throw (EstoqueBusinessException) SKError.registry(TSLevel.ERROR, "CORE_E03880", new EstoqueBusinessException(
    					"Produto inativo ou inexistente na tabela de Estoque.",
    					"WEST000026"));
    		} else if (!"N".equals(validacaoEstoque)) {
    			if (estoque.doubleValue() < Math.abs(itemComponenteVO.asDouble("QTDNEG"))) {
    				BigDecimal codProd = itemComponenteVO.asBigDecimal("CODPROD");
    				// The shortage message carries the product code and its data-dictionary
    				// description, under a registered error code.
    				throw (EstoqueKitBusinessException) SKError.registry(TSLevel.ERROR, "CORE_E03881", new EstoqueKitBusinessException(
    						String.format(
    								"Não há estoque suficiente para o item %s - %s",
    								codProd.toString(),
    								DataDictionaryUtils.getDescription(dwfEntityFacade, "Produto", new Object[] { codProd })),
    								"WEST000034"));
    			}
    		}
    	}
    }
    
    /**
     * Grava na TGFVAR o vínculo do componente com o item do kit.
     *
     * @param itemComponenteVO
     * @throws Exception
     */
    private void gravaTGFVAR(DynamicVO itemComponenteVO)
    throws Exception {
    	// Links a component to the kit this helper was built for: both note numbers come from
    	// cabVO, SEQUENCIAORIG from itemVO and STATUSNOTA from the header.
    	incluiTGFVAR(cabVO.asBigDecimal("NUNOTA"), itemComponenteVO.asBigDecimal("SEQUENCIA"), 
    			cabVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA"), cabVO.asString("STATUSNOTA"));
    }

    /**
     * Links a component to a caller-given kit SEQUENCIA in the component's own note, loading that
     * note's header only for its STATUSNOTA.
     */
    public void gravaTGFVAR(BigDecimal sequenciaOrig, DynamicVO itemComponenteVO)
    throws Exception {
    	DynamicVO cabVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{itemComponenteVO.asBigDecimal("NUNOTA")});
    	incluiTGFVAR(itemComponenteVO.asBigDecimal("NUNOTA"), itemComponenteVO.asBigDecimal("SEQUENCIA"), 
    			itemComponenteVO.asBigDecimal("NUNOTA"), sequenciaOrig, cabVO.asString("STATUSNOTA"));
    }

    /**
     * Upserts one link row keyed by all four values. An existing row only gets STATUSNOTA
     * refreshed; a missing one, signalled by FinderException, is created from the entity's default
     * VO. A SEQUENCIA whose int value is not above zero writes nothing.
     */
    private void incluiTGFVAR(BigDecimal nunota, BigDecimal sequencia, BigDecimal nunotaOrig, BigDecimal sequenciaOrig, String statusNota)
            throws Exception {

        if (sequencia.intValue() > 0) {
            PersistentLocalEntity variosPedidosEntity = null;
            DynamicVO variosPedidosVO = null;
            try {
                variosPedidosEntity = dwfEntityFacade.findEntityByPrimaryKey(
                        "CompraVendavariosPedido",
                        new Object[] { nunota, sequencia, nunotaOrig, sequenciaOrig });

                variosPedidosVO = (DynamicVO) variosPedidosEntity.getValueObject();
            } catch (FinderException e) {
                variosPedidosVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("CompraVendavariosPedido");
                variosPedidosVO.setProperty("NUNOTA", nunota);
                variosPedidosVO.setProperty("SEQUENCIA", sequencia);
                variosPedidosVO.setProperty("NUNOTAORIG", nunotaOrig);
                variosPedidosVO.setProperty("SEQUENCIAORIG", sequenciaOrig);
            }
            variosPedidosVO.setProperty("STATUSNOTA", statusNota);
            if (variosPedidosEntity != null) {
                variosPedidosEntity.setValueObject(variosPedidosVO);
            } else {
                variosPedidosEntity = dwfEntityFacade.createEntity("CompraVendavariosPedido", variosPedidosVO);
            }
        }
    }

    /**
     * Prices a component through CentralItemNota from its product, volume, local and control, then
     * writes VLRUNIT, VLRCUS, CUSTO, NUTAB and PERCDESC, and derives VLRTOT as VLRUNIT × QTDNEG
     * rounded to two decimals.
     */
    private void inicializaProduto(DynamicVO itemComponenteVO, DynamicVO itemComposicaoVO)
    throws Exception {
        CentralItemNota centralItemNota = new CentralItemNota();

        CentralItemNota.ParamsInicializacaoProduto p = new CentralItemNota.ParamsInicializacaoProduto();
        p.codProd = itemComponenteVO.asBigDecimal("CODPROD");
        p.codVol = itemComponenteVO.asString("CODVOL");
        p.codLocal = itemComponenteVO.asBigDecimal("CODLOCALORIG");
        p.controle = itemComponenteVO.asString("CONTROLE");
        p.nuNota = cabVO.asBigDecimal("NUNOTA");
        // Price calculation is forced unless the TOP's USARPRECOCUSTO, read through the kit item,
        // is "N".
        p.forcarCalcPreco = !"N".equals(itemVO.asString("CabecalhoNota.TipoOperacao.USARPRECOCUSTO"));

        // The composition row's PRECO is handed over only when UTILPRECOABACOMP and
        // com.informar.preco.componente.kit are both on and PRECO is non-zero.
        if (utilizaPrecoDaAbaComponente && paramPrecoKit && itemComposicaoVO != null 
        		&& itemComposicaoVO.asBigDecimalOrZero("PRECO").compareTo(BigDecimal.ZERO)!=0) {
        	p.precoAbaComponentes = itemComposicaoVO.asBigDecimalOrZero("PRECO");
        }

        ComercialUtils.PrecoUnitarioInfo pui = centralItemNota.inicializaProduto(p);

        itemComponenteVO.setProperty("VLRUNIT", pui.getVlrUnit());
        itemComponenteVO.setProperty("VLRCUS", pui.getVlrCus());

        itemComponenteVO.setProperty("CUSTO", pui.getCusto());
        itemComponenteVO.setProperty("NUTAB", pui.getNuTab());
        itemComponenteVO.setProperty("PERCDESC", pui.getPercDesc());
        itemComponenteVO.setProperty("VLRTOT", BigDecimalUtil.getRounded(itemComponenteVO.asBigDecimal("VLRUNIT").multiply(itemComponenteVO.asBigDecimalOrZero("QTDNEG")), 2));

        PersistentLocalEntity prodPersist = dwfEntityFacade.findEntityByPrimaryKey("Produto", itemComponenteVO.asBigDecimal("CODPROD"));
        DynamicVO prodVO = (DynamicVO) prodPersist.getValueObject();

        boolean volumeIgual = prodVO.asString("CODVOL").equals(itemComponenteVO.asString("CODVOL"));
        DynamicVO volAltVO = UnidadeProdutoUtils.getVolumeAlternativo(itemComponenteVO.asBigDecimal("CODPROD"), itemComponenteVO.asString("CODVOL"),
            itemComponenteVO.asString("CONTROLE"), cabVO.asString("TIPMOV"));

        // An alternative volume applies only when the component's CODVOL differs from its
        // product's and UnidadeProdutoUtils finds one for it.
        boolean volumeAlternativo = !volumeIgual && volAltVO != null;

        // For a non-zero quantity in an alternative volume whose QUANTIDADE is not 1, QTDNEG is
        // converted to the product's own volume and both prices are multiplied by MULTIPVLR,
        // rounded to getDecimaisVOA decimals. Example: MULTIPVLR 12 turns 2.50 into 30.00. VLRTOT
        // is then recomputed from the converted quantity.
        if ((itemComponenteVO.asDouble("QTDNEG") != 0) && (volumeAlternativo) && (volAltVO.asDouble("QUANTIDADE") != 1)) {
            itemComponenteVO.setProperty("QTDNEG", UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(
                prodVO, itemComponenteVO.asBigDecimal("QTDNEG"), itemComponenteVO.asString("CONTROLE"),
                itemComponenteVO.asString("CODVOL"), prodVO.asString("CODVOL")));

            pui.setVlrUnit(BigDecimalUtil.getRounded(pui.getVlrUnit().doubleValue() * volAltVO.asDouble("MULTIPVLR"), UnidadeProdutoUtils.getDecimaisVOA()));
            pui.setVlrCus(BigDecimalUtil.getRounded(pui.getVlrCus().doubleValue() * volAltVO.asDouble("MULTIPVLR"), UnidadeProdutoUtils.getDecimaisVOA()));

            itemComponenteVO.setProperty("VLRUNIT", pui.getVlrUnit());
            itemComponenteVO.setProperty("VLRCUS", pui.getVlrCus());
            itemComponenteVO.setProperty("VLRTOT", BigDecimalUtil.getRounded(itemComponenteVO.asBigDecimal("VLRUNIT").multiply(itemComponenteVO.asBigDecimalOrZero("QTDNEG")), 2));
        }
    }

    /**
     * The base quantity is kit QTDNEG times the composition's QTDMISTURA, for example 4 × 2.5 =
     * 10. A map in the session property ItemNota.inserir.mps turns off the conversion below, and
     * when it holds this CODMATPRIMA it replaces the quantity with the mapped value.
     */
    private DynamicVO buildItemComponente(DynamicVO itemComposicaoVO, BigDecimal codLocal, String controle)
    throws Exception {

    	BigDecimal codComponente = itemComposicaoVO.asBigDecimal("CODMATPRIMA");
    	double qtdNegComponente = itemVO.asDouble("QTDNEG") * itemComposicaoVO.asDouble("QTDMISTURA");
    	boolean converteQtdComponente = true;
    	Map infoMps = (Map) JapeSession.getProperty("ItemNota.inserir.mps", null);
    	if (infoMps != null) {
    		converteQtdComponente = false;
    	}

    	if (infoMps != null && infoMps.containsKey(codComponente)) {
    		qtdNegComponente = ((BigDecimal) infoMps.get(codComponente)).doubleValue();
    	}

    	// A null local or control, as incluirComponentes passes, is taken from the composition
    	// row.
    	if (codLocal == null) {
    		codLocal = getLocalComponente(itemComposicaoVO);
    	}

    	if (controle == null) {
    		controle = getControleComponente(itemComposicaoVO);
    	}

    	DynamicVO itemComponenteVO = inicializaItemComponenteVO(codComponente);
    	itemComponenteVO.setProperty("CODLOCALORIG", codLocal);
    	itemComponenteVO.setProperty("CONTROLE", controle);
    	itemComponenteVO.setProperty("CODVOL", itemComposicaoVO.getProperty("CODVOL"));
    	// ATUALESTOQUE is 1 for a reserving kit item. Otherwise it is the TOP's ATUALESTMP, unless
    	// ADIARATUALEST is "S", in which case it stays 0.
    	int atualEst = 0;
    	if (itemVO.asBoolean("RESERVA")) {
    		atualEst = 1;
    	} else if (!"S".equals(topVO.asString("ADIARATUALEST"))) {
    		atualEst = topVO.asInt("ATUALESTMP");
    	}
    	itemComponenteVO.setProperty("ATUALESTOQUE", BigDecimal.valueOf(atualEst));
    	itemComponenteVO.setProperty("PENDENTE", itemVO.getProperty("PENDENTE"));
    	itemComponenteVO.setProperty("RESERVA", itemVO.getProperty("RESERVA"));
    	itemComponenteVO.setProperty("STATUSLOTE", itemVO.getProperty("STATUSLOTE"));

    	if (converteQtdComponente) {
    		double qtdeComponente = qtdNegComponente;
    		//Calcula quantidade baseada no tamanho das caixas
    		if ("I".equals(ComercialUtils.getTipoControleEstoque(cabVO.asBigDecimal("CODEMP"), itemComposicaoVO.asBigDecimal("CODPROD")))
    				&& itemComposicaoVO.asDouble("Produto.PESOLIQ") != 0 && StringUtils.isNotEmpty(controle)) {
    			// Example: CONTROLE "500X200", quantity 10 and PESOLIQ 2 give 10 × 0.5 × 0.2 × 2 =
    			// 2, and CONTROLE becomes 2X500X200 in locale-grouped digits. A CONTROLE with a
    			// second X keeps both quantity and CONTROLE unchanged.
    			int posX = controle.indexOf("X");
    			int largura = Integer.valueOf(controle.substring(0, posX));
    			String newControle = controle.substring(posX + 1, controle.length());
    			int posX2 = newControle.indexOf("X");
    			if (posX2 < 0) {
    				int altura = Integer.valueOf(newControle);
    				qtdeComponente = qtdeComponente * (largura / 1000.0) * (altura / 1000.0) * itemComposicaoVO.asBigDecimal("Produto.PESOLIQ").doubleValue();

    				StringBuffer buf = new StringBuffer();
    				buf.append(String.format("%,.0f", qtdeComponente)).append("X").append(String.format("%,d", largura)).append("X").append(String.format("%,d", altura));
    				controle = buf.toString();
    			}
    		}
    		itemComponenteVO.setProperty("QTDNEG", BigDecimal.valueOf(qtdeComponente));
    		itemComponenteVO.setProperty("CONTROLE", controle);
    	} else {
    		itemComponenteVO.setProperty("QTDNEG", BigDecimalUtil.valueOf(qtdNegComponente));
    	}

    	// QTDFORMULA keeps the per-kit ratio (zero when QTDMISTURA is null) so that
    	// alteraTotaisComponentes can rescale the component later.
    	itemComponenteVO.setProperty("QTDFORMULA", BigDecimalUtil.getValueOrZero(itemComposicaoVO.asBigDecimal("QTDMISTURA")));

    	return itemComponenteVO;
    }

    /**
     * The local is zero when the component product is not found or its USALOCAL is off. Otherwise
     * it is CODLOCALMP when non-zero, else the user's com.local.padrao, or zero when that
     * parameter is null.
     */
    private BigDecimal getLocalComponente(DynamicVO itemComposicaoVO)
    throws Exception {
    	BigDecimal codLocal = BigDecimal.ZERO;

    	DynamicVO produtoComponenteVO = buscaVoProdutoComponente(itemComposicaoVO);
    	if (produtoComponenteVO != null && produtoComponenteVO.asBoolean("USALOCAL")) {
    		if (itemComposicaoVO.asBigDecimalOrZero("CODLOCALMP").intValue() != 0) {
    			codLocal = itemComposicaoVO.asBigDecimal("CODLOCALMP");
    		} else {
    			codLocal = BigDecimalUtil.getValueOrZero(paramLocalPadrao);
    		}
    	}
    	return codLocal;
    }

    private String getControleComponente(DynamicVO itemComposicaoVO) {
    	String controle = itemComposicaoVO.asString("CONTROLEMP");
    	return controle;
    }

    /**
     * Builds a default ItemNota VO in the kit's note: SEQUENCIA null, value and tax fields zero,
     * USOPROD "D", CODVEND copied only when the kit has one, company and status from the header,
     * and CODBENEFNAUF from the component's product.
     */
    private DynamicVO inicializaItemComponenteVO(BigDecimal codProd) throws Exception{

        DynamicVO itemComponenteVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNota");

        itemComponenteVO.setProperty("NUNOTA", itemVO.getProperty("NUNOTA"));
        itemComponenteVO.setProperty("SEQUENCIA", null);
        itemComponenteVO.setProperty("CODPROD", codProd);

        BigDecimal codVendedor = itemVO.asBigDecimal("CODVEND");

        if (codVendedor != null) {
            itemComponenteVO.setProperty("CODVEND", itemVO.asBigDecimal("CODVEND"));
        }

        itemComponenteVO.setProperty("CODCFO", BigDecimal.ZERO);
        itemComponenteVO.setProperty("VLRUNIT", BigDecimal.ZERO);
        itemComponenteVO.setProperty("QTDCONFERIDA", BigDecimal.ZERO);
        itemComponenteVO.setProperty("BASEICMS", BigDecimal.ZERO);
        itemComponenteVO.setProperty("QTDENTREGUE", BigDecimal.ZERO);
        itemComponenteVO.setProperty("VLRICMS", BigDecimal.ZERO);
        itemComponenteVO.setProperty("BASESUBSTIT",  BigDecimal.ZERO);
        itemComponenteVO.setProperty("VLRSUBST", BigDecimal.ZERO);
        itemComponenteVO.setProperty("VLRDESC", BigDecimal.ZERO);
        itemComponenteVO.setProperty("BASEIPI",  BigDecimal.ZERO);
        itemComponenteVO.setProperty("VLRIPI",  BigDecimal.ZERO);
        itemComponenteVO.setProperty("BASEIPI",  BigDecimal.ZERO);
        itemComponenteVO.setProperty("USOPROD", "D");

        itemComponenteVO.setProperty("CODEMP", cabVO.asBigDecimal("CODEMP"));
        itemComponenteVO.setProperty("STATUSNOTA", cabVO.asString("STATUSNOTA"));

        DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", codProd);
        itemComponenteVO.setProperty("CODBENEFNAUF", produtoVO.asString("CODBENEFNAUF"));

        // A fresh header and the company's EmpresaFinanceiro are loaded here; this local cabVO
        // shadows the field for the benefit check below.
        DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", itemComponenteVO.asBigDecimal("NUNOTA"));
        DynamicVO empVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", itemComponenteVO.asBigDecimal("CODEMP"));
        DynamicVO tipoOperacaoVO = cabVO.asDymamicVO("TipoOperacao");
        String tipMov = cabVO.asString("TIPMOV");

        // CACHelper fills benefit data only for a company with CONSIDBENEF set, and only when
        // ComercialUtils.ehNFE holds for the header, ehPedidoOuVenda for TIPMOV or ehEmissaoPropia
        // for the TOP.
        if (empVO != null && 
        		empVO.asBoolean("CONSIDBENEF") && 
        		(ComercialUtils.ehNFE(cabVO) || ComercialUtils.ehPedidoOuVenda(tipMov) || ComercialUtils.ehEmissaoPropia(tipoOperacaoVO))) {
        	CACHelper.preencheBeneficioItem(dwfEntityFacade, itemComponenteVO, cabVO, itemVO);
        }
        return itemComponenteVO;
    }

    /**
     * Static, so a product's composition can be listed without a helper; returns the
     * ItemComposicaoProduto rows of codProd whose VARIACAO equals VARIACAO_KIT.
     */
    public static Collection<DynamicVO> buscaItensComposicao(BigDecimal codProd) throws Exception{

    	EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

    	FinderWrapper finderItens = new FinderWrapper(
    			"ItemComposicaoProduto", 
    			"this.CODPROD = ? AND (? = 0 OR this.VARIACAO = ?)", 
    			new Object[] { codProd, VARIACAO_KIT, VARIACAO_KIT });

    	return entityFacade.findByDynamicFinderAsVO(finderItens);
    }

    /**
     * Soma os valores dos componentes ao item do kit.
     */
    private void somaComponenteAoKit() throws Exception{
    	JdbcWrapper jdbc = null;
    	ResultSet rsSomaComponentes = null;
    	try {

    		jdbc = dwfEntityFacade.getJdbcWrapper();

    		// The kit source follows modoContextual as in somarCustoCompAoKit; with no sum row,
    		// the kit is left untouched.
    		DynamicVO itemKitVO = null;
    		if(modoContextual ) {
    			itemKitVO = itemVO;
    		} else {
    			itemKitVO = (DynamicVO) itemKitEntity.getValueObject();
    		}
    		rsSomaComponentes = retornaSomaComp(jdbc, itemKitVO);
    		if (!rsSomaComponentes.next()) {
    			return;
    		}
    		BigDecimal vlrTot = BigDecimalUtil.getValueOrZero(rsSomaComponentes.getBigDecimal("VLRTOT"));
    		// VLRUNIT is the components' VLRTOT over kit QTDNEG at the product's DECVLR decimals,
    		// for example 100.00 / 3 = 33.33 at two decimals, while VLRTOT keeps the exact 100.00.
    		itemKitVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(vlrTot.divide(itemKitVO.asBigDecimal("QTDNEG"), MATHCTX), itemKitVO.asInt("Produto.DECVLR")));
    		itemKitVO.setProperty("VLRTOT", vlrTot);
    		// VLRCUS takes the component cost total only under the same two settings that let
    		// inicializaProduto use composition prices.
    		if (utilizaPrecoDaAbaComponente && paramPrecoKit) {
    			itemKitVO.setProperty("VLRCUS", rsSomaComponentes.getBigDecimal("VLRCUSTOTAL"));
    		}
    		limpaImposto(itemKitVO);
    		// With discount distribution on, a non-zero PERCDESC is kept and VLRDESC is re-derived
    		// from the new VLRTOT, e.g. 100.00 × 5 / 100 = 5.00. Otherwise the components' VLRDESC
    		// becomes the kit's and PERCDESC is taken over getTotParaDesc, e.g. 10.00 / 125.00 ×
    		// 100 = 8.00.
    		if (distribuirDescKitAosComp) {
    			if (BigDecimal.ZERO.compareTo(itemKitVO.asBigDecimalOrZero("PERCDESC")) != 0) {
    				itemKitVO.setProperty("VLRDESC", BigDecimalUtil.getRounded(itemKitVO.asBigDecimal("VLRTOT").multiply(itemKitVO.asBigDecimal("PERCDESC")).divide(BigDecimalUtil.CEM_VALUE), 2));
    			}
    		} else {
    			itemKitVO.setProperty("PERCDESC", BigDecimalUtil.ZERO_VALUE);
    			BigDecimal vlrDesc = BigDecimalUtil.getValueOrZero(rsSomaComponentes.getBigDecimal("VLRDESC"));
    			itemKitVO.setProperty("VLRDESC", BigDecimalUtil.getRounded(vlrDesc, 2));
    			BigDecimal totalDesconto = getTotParaDesc(itemKitVO.asDouble("VLRTOT"));
    			if (totalDesconto.doubleValue() != 0) {
    				itemKitVO.setProperty("PERCDESC", BigDecimalUtil.getRounded(itemKitVO.asBigDecimal("VLRDESC").divide(totalDesconto, MATHCTX).multiply(BigDecimalUtil.CEM_VALUE), 2));
    			}
    		}
    		// Outside contextual mode the kit is written back and itemVO refreshed, as in the cost
    		// rollup.
    		if(!modoContextual ) {
    			itemKitEntity.setValueObject(itemKitVO);
    			itemVO = (DynamicVO) itemKitEntity.getValueObject();
    		}
    		
    	} finally {
    		JdbcUtils.closeResultSet(rsSomaComponentes);
    		JdbcWrapper.closeSession(jdbc);
    	}
    }

    /**
     * Builds the base for the kit's discount percentage. With os.tipo.tabela.preco 9 on a
     * non-purchase note, it is kit total plus IPI (zero when the TOP's SOMARIPI is "N") plus
     * VLRSUBST minus VLRREPRED, e.g. 100 + 5 + 3 − 2 = 106. Otherwise VLRSUBST is added unless
     * SOMASUBST is "N", and VLRREPRED is left out.
     */
    private BigDecimal getTotParaDesc(double vlrTotalKit)
    throws Exception {
    	double vlrTot = 0;
    	double vlrIpi = "N".equals(topVO.asString("SOMARIPI")) ? 0 : itemVO.asDouble("VLRIPI");
    	if ((paramTipTabPrecos == 9) && (!ehCompra)) {
    		vlrTot = (vlrTotalKit + vlrIpi + itemVO.asDouble("VLRSUBST")) - itemVO.asDouble("VLRREPRED");
    	} else {
    		if (!"N".equals(topVO.asString("SOMASUBST"))) {
    			vlrTot = vlrTotalKit + vlrIpi + itemVO.asDouble("VLRSUBST");
    		} else {
    			vlrTot = vlrTotalKit + vlrIpi;
    		}
    	}
    	return BigDecimal.valueOf(vlrTot);
    }

    /**
     * Unless the TOP's CALCICMS is "B", zeroes the kit's ICMS, ST, destination-state and
     * previous-ST fields, and its IPI base, rate and value; BASEIPI is zeroed for every other
     * CALCICMS, "C" included.
     */
    private void limpaImposto(DynamicVO itemProdutoAcabadoVO) {
    	if (!"B".equals(topVO.asString("CALCICMS"))) {
    		itemProdutoAcabadoVO.setProperty("BASEICMS", BigDecimalUtil.ZERO_VALUE);
    		itemProdutoAcabadoVO.setProperty("ALIQICMS", BigDecimalUtil.ZERO_VALUE);
    		itemProdutoAcabadoVO.setProperty("VLRICMS", BigDecimalUtil.ZERO_VALUE);
    		itemProdutoAcabadoVO.setProperty("BASESUBSTIT", BigDecimalUtil.ZERO_VALUE);
    		itemProdutoAcabadoVO.setProperty("VLRSUBST", BigDecimalUtil.ZERO_VALUE);
    		itemProdutoAcabadoVO.setProperty("BASESTUFDEST", BigDecimalUtil.ZERO_VALUE);
    		itemProdutoAcabadoVO.setProperty("VLRICMSUFDEST", BigDecimalUtil.ZERO_VALUE);
    		itemProdutoAcabadoVO.setProperty("BASESTANT", BigDecimalUtil.ZERO_VALUE);
    		if ("C".equals(topVO.asString("CALCICMS"))) {
    			itemProdutoAcabadoVO.setProperty("BASEIPI", BigDecimalUtil.ZERO_VALUE);
    		}
    		itemProdutoAcabadoVO.setProperty("BASEIPI", BigDecimalUtil.ZERO_VALUE);
    		itemProdutoAcabadoVO.setProperty("ALIQIPI", BigDecimalUtil.ZERO_VALUE);
    		itemProdutoAcabadoVO.setProperty("VLRIPI", BigDecimalUtil.ZERO_VALUE);
    	}
    }

    /**
     * Acts only while a note is being duplicated, with the origin NUNOTA in the session property
     * Cabecalho.nunota.duplicando. Each origin item with the same CODPROD but a different USOPROD
     * writes its USOPROD onto the current item, so with several such items the last one read wins;
     * the origin's kit links are copied afterwards.
     */
    public void ajustaNotaDuplicadaKit() throws Exception {

    	BigDecimal nuNotaOrigem = (BigDecimal) JapeSession.getProperty("Cabecalho.nunota.duplicando");

    	if (nuNotaOrigem != null) {
    		Collection<?> itensOrigem = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.CODPROD = ?", new Object[] { nuNotaOrigem, itemVO.asBigDecimal("CODPROD") }));
    		Iterator<?> ite = itensOrigem.iterator();
    		while (ite.hasNext()) {
    			DynamicVO itemOrigemVO = (DynamicVO) ite.next();
    			if (!itemVO.asString("USOPROD").equals(itemOrigemVO.asString("USOPROD"))) {
        				PersistentLocalEntity itemProdutoAcabadoEntity = dwfEntityFacade.findEntityByPrimaryKey("ItemNota", new Object[] { itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA") });
        				DynamicVO itemVOEntity = (DynamicVO) itemProdutoAcabadoEntity.getValueObject();
        				itemVOEntity.setProperty("USOPROD", itemOrigemVO.asString("USOPROD"));
        				itemProdutoAcabadoEntity.setValueObject(itemVOEntity);
    			}
    		}
    		copiaVarKit(nuNotaOrigem);
    	}
    }

    /**
     * Copies each same-note link of the origin note into the current note, keeping the origin's
     * SEQUENCIA and SEQUENCIAORIG unchanged, so it depends on the duplicate keeping the same item
     * sequences; STATUSNOTA comes from the current item's header.
     */
    private void copiaVarKit(BigDecimal nunotaOrig)
    throws Exception {
    	Collection<?> itensKit = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CompraVendavariosPedido",
    			"this.NUNOTA = ? AND this.NUNOTA = this.NUNOTAORIG",
    			new Object[] { nunotaOrig }));
    	Iterator iterator = itensKit.iterator();
    	while (iterator.hasNext()) {
    		DynamicVO itemKitVO = (DynamicVO) iterator.next();
    		incluiTGFVAR(itemVO.asBigDecimal("NUNOTA"), 
    				itemKitVO.asBigDecimal("SEQUENCIA"), 
    				itemVO.asBigDecimal("NUNOTA"), 
    				itemKitVO.asBigDecimal("SEQUENCIAORIG"),
    				itemVO.asString("CabecalhoNota.STATUSNOTA"));
    	}
    }
    
    /**
     * Deletes the components linked to the old kit item, then the SerieProduto rows of itemVO's
     * NUNOTA for their sequences; it returns true only when components were found.
     */
    public boolean excluirComponentesAntigo(DynamicVO itemVOAntigo) throws Exception {
    	boolean componentesForamExcluidos = false;
    	FinderWrapper finder = new FinderWrapper("ItemNota",
    			"EXISTS (SELECT 1 FROM TGFVAR V WHERE V.NUNOTA = ? AND V.NUNOTA = V.NUNOTAORIG"
    					+ " AND V.SEQUENCIAORIG = ? AND V.SEQUENCIA = this.SEQUENCIA AND this.NUNOTA = ?)",
    					new Object[] { itemVOAntigo.asBigDecimal("NUNOTA"), itemVOAntigo.asBigDecimal("SEQUENCIA"), itemVOAntigo.asBigDecimal("NUNOTA") });

    	Collection<DynamicVO> itens = (Collection<DynamicVO>) dwfEntityFacade.findByDynamicFinderAsVO(finder);

    	// Exclui os componentes e as séries das sequências excluídas
    	if (!itens.isEmpty()) {
    		// The component VOs were loaded before this delete, so their SEQUENCIA values are
    		// still at hand for the series delete.
    		dwfEntityFacade.removeByCriteria(finder);
    		Collection<BigDecimal> sequencias = new ArrayList<BigDecimal>();
    		Iterator iterator = itens.iterator();
    		while (iterator.hasNext()) {
    			DynamicVO itemVO = (DynamicVO) iterator.next();
    			sequencias.add(itemVO.asBigDecimal("SEQUENCIA"));
    		}
    		dwfEntityFacade.removeByCriteria(
    				new FinderWrapper("SerieProduto",
    						"this.NUNOTA = ? AND $IN{this.SEQUENCIA}IN$ inCollection[]",
    						new Object[] { itemVO.asBigDecimal("NUNOTA"), sequencias }));
    		componentesForamExcluidos = true;
    	}
    	return componentesForamExcluidos;
    }
    
	/**
	 * Returns null instead of throwing when the product row is missing, which getLocalComponente
	 * treats as a zero local.
	 */
	private DynamicVO buscaVoProdutoComponente(DynamicVO itemComposicaoVO) throws Exception {
		DynamicVO produtoComponenteVO = null;
		try {
			produtoComponenteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",new Object[] {itemComposicaoVO.asBigDecimal("CODMATPRIMA") });
		} catch (FinderException e) {
		}
		return produtoComponenteVO;
	}
    
    /**
     * Consegue o produto ao qual o item corrente (itemComponenteVO) pertence.
     * Método de apoio genérico.
     *
     * @param itemVO
     * @return
     * @throws Exception
     */
    public static DynamicVO buscaProdutoPai(DynamicVO itemVO) throws Exception {

    	EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    	FinderWrapper finderVar = new FinderWrapper(
    			"CompraVendavariosPedido",
    			"this.NUNOTA = ? AND this.NUNOTA = this.NUNOTAORIG AND this.SEQUENCIA = ?",
    			new Object[] { itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA") });
    	// Only the first link found is used; an item with no link, or whose kit row is missing,
    	// yields null.
    	Collection<?> registrosVar = dwfEntityFacade.findByDynamicFinderAsVO(finderVar);

    	if (registrosVar.isEmpty()) {
    		return null;
    	}

    	DynamicVO variosPedidoVO = (DynamicVO) registrosVar.iterator().next();

    	DynamicVO itemVOPai = null;

    	try {
    		itemVOPai = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(
    				"ItemNota",
    				new Object[] { variosPedidoVO.asBigDecimal("NUNOTA"), variosPedidoVO.asBigDecimal("SEQUENCIAORIG") });
    	} catch (FinderException e) {
    	}

    	return itemVOPai;
    }
    
    /**
     * Returns false when the feature is off, codProd is null or not above zero, or the product has
     * no CODCONFKIT above zero; otherwise it builds a configuration-only helper and returns its
     * SOMAPRECOCOMPKIT flag.
     */
    public static boolean isSomaPrecoComponenteAoKit(BigDecimal codProd) throws Exception{
		if (isKitIndependente() && BigDecimalUtil.getValueOrZero(codProd).compareTo(BigDecimal.ZERO) > 0) {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO produtoVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",new Object[]{codProd});
			if (produtoVO.asBigDecimalOrZero("CODCONFKIT").compareTo(BigDecimal.ZERO) > 0) {
				KitIndependenteHelper helper = new KitIndependenteHelper(produtoVO.asBigDecimal("CODCONFKIT"));
				return helper.isSomaPrecoCompAoKit();
			}
		}
		return false;
	}
    
    /**
     * Reapplies CACHelper benefit data to every linked component and saves each through its
     * entity. Company and TOP come from cabVO's relations here, and a null TOP leaves only the
     * NF-e test.
     */
    public void alterarCodBeneficioEmComponentes() throws Exception {
    	DynamicVO empVO = cabVO.asDymamicVO("Empresa.EmpresaFinanceiro");
        DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
        
		if (empVO != null 
        		&& empVO.asBoolean("CONSIDBENEF") 
        		&& (ComercialUtils.ehNFE(cabVO) || (topVO != null 
        				&& (ComercialUtils.ehPedidoOuVenda(topVO.asString("TIPMOV")) || ComercialUtils.ehEmissaoPropia(topVO))))) {
        	Collection<DynamicVO> itens = getComponentesDoKit(itemVO);
        	if (!itens.isEmpty()) {
        		Iterator iterator = itens.iterator();
				while (iterator.hasNext()) {
					DynamicVO itemCompVO = (DynamicVO) iterator.next();
					CACHelper.preencheBeneficioItem(dwfEntityFacade, itemCompVO, cabVO, itemVO);
					
					PersistentLocalEntity itemCompEntity = dwfEntityFacade.findEntityByPrimaryKey(
							"ItemNota",
							new Object[] { itemCompVO.asBigDecimal("NUNOTA"), itemCompVO.asBigDecimal("SEQUENCIA") });
					
					itemCompEntity.setValueObject(itemCompVO);
				}
        	}
        }
    }
    
    /**
     * Changes the kit quantity in memory only; nothing is persisted, but later calls such as
     * alteraTotaisComponentes read the new value.
     */
    public void atualizaQtdeNegociadaKit(BigDecimal novaQtdeNeg) {
    	itemVO.setProperty("QTDNEG", novaQtdeNeg);
    }
    
	/**
	 * Row buffer for distribuirKitAosComp, filled from the queComponentes columns before any
	 * component entity is rewritten.
	 */
	public class ItemComponente {
		BigDecimal sequencia;
		BigDecimal qtdNeg;
		BigDecimal total;
		BigDecimal vlrDesc;
		String usoProd;
		BigDecimal vlrUnit;
		BigDecimal vlrTot;
		BigDecimal nunota;
		BigDecimal vlrJurosMulta;
	}
	
	public boolean isDistribuirPrecoKitAosComp() {
		return distribuirPrecoKitAosComp;
	}
	
	public boolean isDistribuirDescontoKitAosComp() {
		return distribuirDescKitAosComp;
	}

	public boolean isExplodirCompDoKit() {
		return explodirCompDoKit;
	}

	public boolean isCalculaImpostoKit() {
		return calculaImpostoKit;
	}

	/**
	 * Returns the UTILPRECOABACOMP flag, which gates use of composition prices in
	 * inicializaProduto and somaComponenteAoKit.
	 */
	public boolean isRecebePrecoComponente() {
		return utilizaPrecoDaAbaComponente;
	}
	
	/**
	 * Set only by the item constructors; a configuration-only helper returns false.
	 */
	public boolean isComponente() {
		return ehComponente;
	}
	
	public boolean isSomaPrecoCompAoKit() {
		return somaPrecoCompAoKit;
	}

	public boolean isSomaCustoCompAoKit() {
		return somaCustoCompAoKit;
	}
	
	public boolean isSomaIcmsCompAoKit() {
		return somaIcmsCompAoKit;
	}
	
	
	/**
	 * Switch to true when the kit lives only in itemVO, for example before it is saved; the
	 * summing methods then neither read nor write itemKitEntity.
	 */
	public void setModoContextual(boolean modoContextual) {
		this.modoContextual = modoContextual;
	}
	

}
