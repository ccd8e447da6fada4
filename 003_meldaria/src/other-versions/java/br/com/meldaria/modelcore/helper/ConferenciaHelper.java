/*
 * Checks a note or order against the quantities counted for it, and settles the differences. A
 * helper is built from the note header, and from it takes the operation type and that type's
 * checking configuration; the instance methods then act on that note and its current conference
 * record (NUCONFATUAL). getInfoProduto turns a scanned code into a product and lot. Counted and
 * ordered quantities come from native SQL built by getQueryConferencia, and
 * getListaProdutosConferidos and getListaProdutosDivergentes add them up per product and lot.
 * cortar settles the divergences by asking for approvals, cutting or marking items, or creating a
 * return note or complementary order, and it records the result through
 * atualizarStatusConferencia. The static methods compute a display status, unit conversions and
 * eligibility without an instance.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.jape.vo.VOProperty;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.CentralFinanceiro;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ConversorUnidadeProduto;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.dwfdata.vo.ItemNotaVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.ejb.FinderException;

import org.jdom.Element;

public class ConferenciaHelper {
	
	/**
	 * Facade for the entity lookups and JDBC sessions of the instance methods; the static methods
	 * get their own from EntityFacadeFactory.
	 */
	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	/**
	 * Checking configuration reached through the operation type. Most methods read flags from it
	 * (MOMENTOCONFERENCIA, PROCEDCORTE, EXPLODIRLOTE, LIBCORTE) without a null check, so they need
	 * the operation type to have one. getLotesDisponiveis is the only method here that returns
	 * early when it is null.
	 */
	private DynamicVO configConferenciaVO;
	private DynamicVO cabVO;
	private DynamicVO topVO;	
	/**
	 * Read once in the constructor from the com.usa.liberacao.limite parameter and used by
	 * atualizarStatusConferencia and excluirConferencia; cortar reads the same parameter again
	 * into a local of the same name.
	 */
	private boolean usaLiberacaoLimites;

	//STATUS DA CONFERENCIA
	public static final String STATUS_EM_ANDAMENTO = "A";
	/**
	 * D and C are the only statuses from which marcarRecontagem and reprocessarConferencia go
	 * ahead.
	 */
	public static final String STATUS_FINALIZADA_DIVERGENTE = "D";
	public static final String STATUS_FINALIZADA_OK = "F";
	public static final String STATUS_AGUARDANDO_LIBERACAO_CORTE = "C";
	public static final String STATUS_RECONTAGEM = "R";
	/**
	 * cortar and reprocessarConferencia set this instead of F when FORMACAOVOLUMES is D (the
	 * UMA_POR_ITEM_DIVERGENTE code), so the conference waits for finishing instead of closing.
	 */
	public static final String STATUS_AGUARDANDO_FINALIZACAO = "Z";
	
	//TIPO DE CONFERENCIA PARA VALIDAÇÃO NO FATURAMENTO
	public static final String ANTES_DO_FATURAMENTO = "F";
	/**
	 * Compared with MOMENTOCONFERENCIA. For C the note must not yet be confirmed (STATUSNOTA L)
	 * when a recount is asked; for F it must be. getStatusConferencia also branches on these two
	 * values.
	 */
	public static final String ANTES_DA_CONFIRMACAO = "C";
	
	//TIPO DE CONFERENCIA MANUAL E VOLUME
	public static final String ALTERAR_QUANTIDADE = "A";
	public static final String MARCAR_COMO_RECONTAGEM = "M";
	public static final String REPROCESSAR_CONFERENCIA = "R";
	/**
	 * The letter D is compared with two settings. In TIPOLIBERACAO it asks for one approval per
	 * divergent item (table TGFCOI2) instead of one per conference (TGFCON2). In FORMACAOVOLUMES
	 * it makes a settled conference go to status Z.
	 */
	private final static String UMA_POR_ITEM_DIVERGENTE = "D";
	/**
	 * When LIBCORTE has this value and the limit-approval parameter is on, cortar asks for
	 * approval before settling, and finalizing deletes requests that are still unreleased.
	 */
	public final static String EXIGIR_SEMPRE = "E";
	
	//Propriedade que será utilizada para indicar que não deve realizar a validação se o produto conferido está contido na formação do volume 
	public static final String IGNORAR_VALIDACAO_FORMACAO_VOLUMES = "br.com.meldaria.ignorar.validacao.formacao.volumes";
	public static final String NRO_VOLUME_CONFERENCIA_ATUAL = "br.com.meldaria.volume.conferencia.atual";
	
	/**
	 * Two-letter display codes produced only by getStatusConferencia; no method here writes them
	 * to a conference record.
	 */
	private static final String AGUARDANDO_CONFERENCIA = "AC";
	private static final String AGUARDANDO_LIBERACAO_CONFERENCIA = "AL";
	
	/**
	 * Readable labels for the one-letter statuses, used in the reprocessarConferencia error
	 * message; Z is included, the two-letter codes are not.
	 */
	private static final Map<String,String> DESCRICAO_STATUS = new HashMap<String,String>();
	/**
	 * Returned by getLiberacoes; the constructor creates it empty.
	 */
	private Collection<LiberacaoSolicitada> liberacoesSolicitadas;
	static {
		DESCRICAO_STATUS.put(STATUS_AGUARDANDO_LIBERACAO_CORTE, "Aguardando liberação de corte");
		DESCRICAO_STATUS.put(STATUS_EM_ANDAMENTO, "Em andamento");
		DESCRICAO_STATUS.put(STATUS_FINALIZADA_DIVERGENTE, "Finalizada divergente");
		DESCRICAO_STATUS.put(STATUS_FINALIZADA_OK, "Finalizada OK");
		DESCRICAO_STATUS.put(STATUS_RECONTAGEM, "Aguardando recontagem");
		DESCRICAO_STATUS.put(STATUS_AGUARDANDO_FINALIZACAO, "Aguardando finalização");
	}
	
	public ConferenciaHelper(BigDecimal nuNota) throws Exception {
		// Loads the note header by its number and hands it to the DynamicVO constructor, so both
		// paths derive the operation type and configuration the same way.
		this((DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] {nuNota}));
	}
	
	/**
	 * Caches the header, its TipoOperacao relation and that type's ConfiguracaoConferencia. Later
	 * methods read NUNOTA and NUCONFATUAL from this cached header.
	 */
	public ConferenciaHelper(DynamicVO cabVO) throws Exception {
		this.cabVO = cabVO;
		this.topVO = cabVO.asDymamicVO("TipoOperacao");
		this.configConferenciaVO = topVO.asDymamicVO("ConfiguracaoConferencia");
		this.usaLiberacaoLimites = MGECoreParameter.getParameterAsBoolean("com.usa.liberacao.limite");
		this.liberacoesSolicitadas = new ArrayList<LiberacaoSolicitada>();
	}
	
	public DynamicVO getConfiguracaoConferencia() {
		return configConferenciaVO;
	}
	
	public DynamicVO getTipoOperacao() {
		return topVO;
	}
	
	public DynamicVO getCabecalhoNotaVO() {
		return cabVO;
	}
	
	public Collection<LiberacaoSolicitada> getLiberacoes() {
		return liberacoesSolicitadas;
	}
	
	/**
	 * Moves the current conference to R (awaiting recount) after checking its state. Only D and C
	 * are accepted; any other status, or no conference at all, raises an error. The note's
	 * confirmation must also match the configured moment: for C the note must not be STATUSNOTA L,
	 * for any other moment it must be. The status is written without finalizing, so pending
	 * approval requests stay in place.
	 */
	public void marcarRecontagem() throws Exception {
		BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");
		String status = getStatusConferenciaAtual();
		
		if (status == null) {
			throw new Exception(String.format("Não é possível solicitar recontagem para a nota ou pedido %s, pois a conferência ainda não foi inicializada.", nuNota));
		} else if (STATUS_FINALIZADA_OK.equals(status)) {
			throw new Exception(String.format("Não é possível solicitar recontagem pois a nota ou pedido %s já está conferido.", nuNota));
		} else if (STATUS_RECONTAGEM.equals(status)) {
			throw new Exception(String.format("Nota ou pedido %s já está aguardando recontagem.", nuNota));
		} else if (!STATUS_FINALIZADA_DIVERGENTE.equals(status) && !STATUS_AGUARDANDO_LIBERACAO_CORTE.equals(status)) {
			throw new Exception(String.format("Não é possível solicitar recontagem para a nota ou pedido %s, pois a conferência já está em andamento.", nuNota));
		} else {
			if (ANTES_DA_CONFIRMACAO.equals(configConferenciaVO.asString("MOMENTOCONFERENCIA"))) {
				if ("L".equals(cabVO.asString("STATUSNOTA"))) {
					throw new Exception(String.format("Não é possível solicitar recontagem para a nota ou pedido %s, pois já está confirmado.", nuNota));
				}
			} else if (!"L".equals(cabVO.asString("STATUSNOTA"))) {
				throw new Exception(String.format("Não é possível solicitar recontagem para a nota ou pedido %s, pois não está confirmado.", nuNota));
			}
		}
		
		atualizarStatusConferencia(STATUS_RECONTAGEM, false);
	}
	
	/**
	 * Puts an already known product code, counted quantity and lot into the result type without
	 * any lookup.
	 */
	public InfoProdutoConferencia getInfosProduto(BigDecimal codProd, BigDecimal qtdConf, String strControle) {
		InfoProdutoConferencia inf = new InfoProdutoConferencia();
		inf.codProd = codProd;
		inf.qtdConf = qtdConf;
		inf.controle = strControle;
		return inf;
	}
	
	/**
	 * Resolves a scanned code into product, lot and unit according to BUSCARCODBARRAPOR. C reads
	 * the code as the product number. R looks in CodigoBarras, then in the product REFERENCIA. U
	 * looks for barcodes of an alternative unit, then in VolumeAlternativo. E looks in Estoque.
	 * Any other value runs the shared SQL resource. The do/while(false) runs its body once.
	 * Afterwards an empty lot falls back to strControle and then to a single space.
	 */
	public InfoProdutoConferencia getInfoProduto(String strCodBarra, String strControle) throws Exception {
		InfoProdutoConferencia inf = new InfoProdutoConferencia();

		do {
			
			if ("C".equals(configConferenciaVO.asString("BUSCARCODBARRAPOR"))) {
				
				try {
					// The code is trimmed before parsing; a non-numeric code becomes a business
					// error that names the scanned text.
					inf.codProd = new BigDecimal(strCodBarra.trim());
				} catch (NumberFormatException ne) {
					throw new Exception(String.format("Não foi possível converter o cód. barras: \"%s\" para um código de produto válido", strCodBarra));
				}
				
			} else if ("R".equals(configConferenciaVO.asString("BUSCARCODBARRAPOR"))) {
				
				Collection codigosBarra = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("CodigoBarras", "this.CODBARRA = ?", new Object[] { strCodBarra }));
				if (codigosBarra.isEmpty()) {
					
					// When no barcode row exists, the scanned text is tried as a product
					// reference; only if that also finds nothing is it an error.
					Collection produtos = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Produto", "this.REFERENCIA = ?", new Object[] { strCodBarra }));
					if (produtos.isEmpty()) {
						
						throw new Exception("Não foi encontrado produto vínculado ao código de barras: " + strCodBarra);
					}
					
					Iterator iteProdutos = produtos.iterator();
					PersistentLocalEntity produtoEntity = (PersistentLocalEntity) iteProdutos.next();
					DynamicVO produtoVO = (DynamicVO) produtoEntity.getValueObject();
					inf.codProd = produtoVO.asBigDecimal("CODPROD");
					
					// Starts from the first product and moves on only while the current one is
					// inactive; the first active one found wins, and if none is active the first
					// product's code stays. E.g. references matching A (inactive), B (inactive), C
					// (active) give C; A and B alone give A.
					while (iteProdutos.hasNext() && !produtoVO.asBoolean("ATIVO")) {
						
						produtoEntity = (PersistentLocalEntity) iteProdutos.next();
						produtoVO = (DynamicVO) produtoEntity.getValueObject();
						if (produtoVO.asBoolean("ATIVO")) {
							inf.codProd = produtoVO.asBigDecimal("CODPROD");
						}
					}
					
				} else {
					PersistentLocalEntity codBarraEntity = (PersistentLocalEntity) codigosBarra.iterator().next();
					DynamicVO codBarraVO = (DynamicVO) codBarraEntity.getValueObject();
					// A barcode row also fixes the unit it was registered for, which may differ
					// from the product's base unit.
					inf.codProd = codBarraVO.asBigDecimal("CODPROD");		
					inf.codVol = codBarraVO.asString("CODVOL");
				}
				
			} else if ("U".equals(configConferenciaVO.asString("BUSCARCODBARRAPOR"))) {
				
				// The filter keeps only barcodes whose unit is set and is not the product's base
				// unit in TGFPRO, so a match here points to an alternative unit.
				Collection codigosBarra = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("CodigoBarras", 
					"this.CODBARRA = ? AND this.CODVOL IS NOT NULL AND NOT EXISTS(SELECT 1 FROM TGFPRO PROD WHERE PROD.CODVOL = this.CODVOL AND PROD.CODPROD = this.CODPROD)", 
					new Object[] { strCodBarra }));
				
				if (codigosBarra.isEmpty()) {
					
					// Fallback: a barcode stored on the alternative unit itself, which also
					// carries a lot.
					Collection volumes = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("VolumeAlternativo", "this.CODBARRA = ?", new Object[] { strCodBarra }));
					
					if (volumes.isEmpty()) {
						throw new Exception("Não foi encontrado produto vínculado ao código de barras através do volume alternativo");
					}
					
					Iterator iteVolumes = volumes.iterator();
					PersistentLocalEntity volumeEntity = (PersistentLocalEntity) iteVolumes.next();
					DynamicVO volumeAlternVO = (DynamicVO) volumeEntity.getValueObject();
					DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", volumeAlternVO.asBigDecimal("CODPROD"));
					
					inf.codProd = volumeAlternVO.asBigDecimal("CODPROD");
					inf.controle = volumeAlternVO.asString("CONTROLE");
					inf.codVol = volumeAlternVO.asString("CODVOL");
					
					// Same preference rule as in mode R, but activity is checked on the product of
					// each alternative unit, loaded one by one. Lot and unit change together with
					// the product code.
					while (iteVolumes.hasNext() && !produtoVO.asBoolean("ATIVO")) {
						
						volumeEntity = (PersistentLocalEntity) iteVolumes.next();
						volumeAlternVO = (DynamicVO) volumeEntity.getValueObject();
						produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", volumeAlternVO.asBigDecimal("CODPROD"));
						if (produtoVO.asBoolean("ATIVO")) {
							inf.codProd = volumeAlternVO.asBigDecimal("CODPROD");
							inf.controle = volumeAlternVO.asString("CONTROLE");
							inf.codVol = volumeAlternVO.asString("CODVOL");
						}
						
					}
					
				} else 	{
					
					PersistentLocalEntity codigosBarraEntity = (PersistentLocalEntity) codigosBarra.iterator().next();
					DynamicVO codigoBarraVO = (DynamicVO) codigosBarraEntity.getValueObject();
					inf.codProd = codigoBarraVO.asBigDecimal("CODPROD");
					inf.codVol = codigoBarraVO.asString("CODVOL");
				
				}
				
			} else if ("E".equals(configConferenciaVO.asString("BUSCARCODBARRAPOR"))) {
				
				// Stock rows carry the barcode per product and lot, so this mode also returns the
				// lot; the unit stays null.
				Collection estoques = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Estoque", "this.CODBARRA = ? ", new Object[] { strCodBarra }));
				
				if (estoques.isEmpty()) {
					throw new Exception("Não foi encontrado estoque vínculado ao código de barras: " + strCodBarra);
				}
				
				Iterator iteEstoque = estoques.iterator();
				PersistentLocalEntity estoqueEntity = (PersistentLocalEntity) iteEstoque.next();
				DynamicVO estoqueVO = (DynamicVO) estoqueEntity.getValueObject();
				DynamicVO produtoVO = estoqueVO.asDymamicVO("Produto");
				inf.codProd = estoqueVO.asBigDecimal("CODPROD");
				inf.controle = estoqueVO.asString("CONTROLE");
				
				while (iteEstoque.hasNext() && !produtoVO.asBoolean("ATIVO")) {
					estoqueEntity = (PersistentLocalEntity) iteEstoque.next();
					estoqueVO = (DynamicVO) estoqueEntity.getValueObject();
					produtoVO = estoqueVO.asDymamicVO("Produto");
					if (produtoVO.asBoolean("ATIVO")) {
						inf.codProd = estoqueVO.asBigDecimal("CODPROD");
						inf.controle = estoqueVO.asString("CONTROLE");
					}
				}
				
			} else 	{
				
				// Default mode: a native query loaded from a resource next to WmsHelper. When no
				// row is returned, codProd stays null and no error is raised. The session is
				// closed in finally.
				JdbcWrapper jdbc = null;
				try {
					jdbc = dwfEntityFacade.getJdbcWrapper();
					jdbc.openSession();
					
					NativeSql sql = new NativeSql(jdbc);
					
					sql.loadSql(WmsHelper.class, "queBuscaCodProdPorCodBarras.sql");
					sql.setNamedParameter("CODBARRAS", strCodBarra);
					ResultSet rset = sql.executeQuery();
					
					if (rset.next()) {
						inf.codProd = rset.getBigDecimal("CODPROD");
						inf.controle = StringUtils.getNullAsEmpty(rset.getString("CONTROLE"));
						inf.codVol = rset.getString("CODVOL");
					}
				} finally {
					JdbcWrapper.closeSession(jdbc);
				}
			}
			
		} while(false);
		
		// A lot found by the lookup takes precedence; the caller's lot is used only when the
		// lookup gave none or an empty one.
		if (StringUtils.getEmptyAsNull(inf.controle) == null && strControle != null) {
			inf.controle = strControle;
		}
		
		// A single space stands for "no lot", which matches the CONTROLE = ' ' comparisons in the
		// SQL filters below.
		if (inf.controle == null) {
			inf.controle = " ";
		}
		
		return inf;
	}
	
	
	/**
	 * PROCEDCORTE decides what cortar does: G produces a return note and any other value cuts. A,
	 * together with moment C, deletes items or reduces their quantity on the order itself.
	 */
	public String getProcedimentoDeCorte() {
		return configConferenciaVO.asString("PROCEDCORTE");
	}
	
	public String getGerarPedComplementar() {
		return configConferenciaVO.asString("GERARPEDCOMPL");
	}
	
	/**
	 * valida se a qtd conferida é maior que a qtd do pedido.
	 * 
	 * @param codProd
	 * @param controle
	 * @param ignorarControleLote
	 * @throws Exception
	 */
	public void validarQtdMaior(BigDecimal codProd, String controle, boolean ignorarControleLote) throws Exception {
		// Rejects a count above the ordered quantity, but only when the product is on the note
		// (and the lot too, unless ignorarControleLote is set). Otherwise it returns without error
		// and leaves that case to validarProdutosForaPedido. With EXPLODIRLOTE the check balances
		// lots against each other; without it, it looks at the single row for the given product
		// and lot.
		JdbcWrapper jdbc = null;
		
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			
			Collection itens = null;
			if (ignorarControleLote) {
				itens = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.CODPROD = ? AND this.NUNOTA = ? ", new Object[] { codProd, this.cabVO.asBigDecimal("NUNOTA") }));
			} else {
				// The lot filter also accepts a note item without lot when the product is
				// lot-controlled, so a lot not named on the order still counts as present.
				itens = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", getFiltroExisteProdPedido(), new Object[] { codProd, this.cabVO.asBigDecimal("NUNOTA"), controle }));
			}
			
			//só faço essa validação se existe o item no pedido...
			if (!itens.isEmpty()) {
				NativeSql sql = null;
				ResultSet rs = null;
				
				boolean apontarLote = configConferenciaVO.asBoolean("EXPLODIRLOTE");
				if (apontarLote) {
					//Se "Aponta por prod." do DM de lote estiver marcada deve ser feito uma validação diferente, pois os saldos serão comparados por lote...
					sql = getQueryConferencia(jdbc, codProd, null);
					// Every row of the product is read (the lot filter is null) so the lots can be
					// balanced against each other.
					rs = sql.executeQuery();
					Map<String, Double> qtdPorLotePedido = new HashMap<String, Double>();
					Map<String, Double> qtdPorLoteConf = new HashMap<String, Double>();
					while (rs.next()) {
						// Rows of lot-controlled products are summed per trimmed lot; other rows
						// are checked one by one at once.
						if ("L".equals(rs.getString("TIPCONTEST"))) {
							String lote = ComercialUtils.trimControleEstoque(rs.getString("CONTROLE"));
							if (!qtdPorLoteConf.containsKey(lote)) {
								qtdPorLotePedido.put(lote, 0.0);			
								qtdPorLoteConf.put(lote, 0.0);								
							}
							qtdPorLotePedido.put(lote, qtdPorLotePedido.get(lote) + rs.getDouble("QTDPEDIDO"));
							qtdPorLoteConf.put(lote, qtdPorLoteConf.get(lote) + rs.getDouble("QTDCONFERIDA"));
						} else {
							if (rs.getDouble("QTDCONFERIDA") > rs.getDouble("QTDPEDIDO")) {
								rs.close();
								throw new Exception(String.format("Quantidade conferida maior do que quantidade negociada no pedido/nota. (Produto: %s)", codProd));
							}
						}
					}
					rs.close();	
					
					//Comparando todos os lotes do pedido.
					
					//Resgatando o total sem lote no pedido, para depois conseguir verificar se o produto esta sendo enviado com mais volumes no total
					double qtdDisponivelPedido = qtdPorLotePedido.containsKey(" ") ? qtdPorLotePedido.get(" ") : 0D;
					// Excess counted on a named lot can be drawn from the ordered quantity that
					// has no lot (key ' '); the check fails when the excesses use up more than
					// that pool. E.g. no-lot ordered 10; lot A ordered 5, counted 8 (excess 3,
					// pool 7); lot B ordered 0, counted 9 (pool -2): an error. HashMap order
					// decides which lot's excess takes the pool below zero, and so which lot the
					// message names.
					for (String lote : qtdPorLoteConf.keySet()) {
						double saldo = qtdPorLoteConf.get(lote)-qtdPorLotePedido.get(lote);
						//A quantidade pode estar negativa pois no comparedo é possivel conferir mais saldo de um lote que possivel no pedido desde que o total conferido não ultrapasse o total do pedido...   
						if (saldo > 0) {
							qtdDisponivelPedido -= saldo;
							if (qtdDisponivelPedido < 0) {
								throw new Exception(String.format("Quantidade conferida maior do que quantidade negociada no pedido/nota. (Produto: %s, Controle: %s)", codProd, lote));
							}
						}
					}
					
				} else {
					// Without lot explosion, only the first row returned for the product and lot
					// is compared.
					sql = getQueryConferencia(jdbc, codProd, controle);
					rs = sql.executeQuery();		
					if (rs.next()) {
						if (rs.getDouble("QTDCONFERIDA") > rs.getDouble("QTDPEDIDO")) {
							throw new Exception(String.format("Quantidade conferida maior do que quantidade negociada no pedido/nota. (Produto: %s)", codProd));
						}
					}
				}
				
			}
			
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	/**
	 * Checks that qtdConfVolumePadrao can still be put into a volume: what was counted minus what
	 * is already in volumes must cover it. E.g. counted 10 and 7 already in volumes: adding 3
	 * passes, adding 4 fails and reports 3 as available. A missing first row, or a count of zero,
	 * means the product was not counted yet and raises its own error.
	 */
	public void validarQtdMaiorVolumes(BigDecimal codProd, String controle, BigDecimal qtdConfVolumePadrao) throws Exception {
		JdbcWrapper jdbc = null;
		
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			
			NativeSql sql = getQueryQtdsVolumes(jdbc, codProd, controle);
			ResultSet rs = sql.executeQuery();		
			
			boolean existeConferencia = false;
			if (rs.next() && rs.getDouble("QTDCONFERIDA") > 0) {
				existeConferencia = true;
				double disponivel = rs.getDouble("QTDCONFERIDA") - rs.getDouble("QTDVOLUME");
				
				if (disponivel < qtdConfVolumePadrao.doubleValue()) {
					throw new Exception(String.format("Quantidade a ser incluida é maior do que quantidade que disponível. (Produto: %s, Qtd disponível: %s)", codProd, BigDecimalUtil.buildFromDouble(disponivel)));
				}
			}
			
			if (!existeConferencia) {
				throw new Exception(String.format("Produto %s ainda não foi conferido, portanto não é possível associar ele a um volume.", codProd));
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}	

	
	/**
	 * Verifica se o produto lido existe no pedido.
	 * 
	 * @param inf
	 * @param ignorarControle
	 * @param apontarLote
	 * @throws Exception
	 */
	public void validarProdutosForaPedido(InfoProdutoConferencia inf, Boolean ignorarControle, Boolean apontarLote) throws Exception {
		// Raises an error when the resolved product is not among the note's items. ignorarControle
		// matches on product only. apontarLote also accepts an item without lot of a
		// lot-controlled product. Otherwise product and exact lot must both match. ignorarControle
		// is tested first, so it wins when both flags are true. Both flags are unboxed and so must
		// not be null.
		Collection itens = null;
		if (ignorarControle) {
			itens = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.CODPROD = ? AND this.NUNOTA = ? ", new Object[] { inf.codProd, this.cabVO.asBigDecimal("NUNOTA") }));
		} else if (apontarLote){
			itens = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", getFiltroExisteProdPedido(), new Object[] { inf.codProd, this.cabVO.asBigDecimal("NUNOTA"), inf.controle }));
		} else {
			itens = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.CODPROD = ? AND CONTROLE = ? AND this.NUNOTA = ? ", new Object[] { inf.codProd, inf.controle, this.cabVO.asBigDecimal("NUNOTA") }));
		}
		
		if (itens.isEmpty()) {
			throw new Exception("O produto conferido não existe no pedido/nota.");
		}
	}	
	
	/**
	 * Three positional parameters, in order: product, note number, lot. An item with lot ' '
	 * matches any lot when the product's TIPCONTEST is L.
	 */
	private String getFiltroExisteProdPedido() {
		StringBuffer buf = new StringBuffer();
		buf.append(" this.CODPROD = ? AND this.NUNOTA = ? AND ");
		buf.append(" (CONTROLE = ? OR (CONTROLE = ' ' AND EXISTS (SELECT 1 FROM TGFPRO P WHERE P.CODPROD = this.CODPROD AND P.TIPCONTEST = 'L'))) ");
		return buf.toString();
	}
	
	/**
	 * Builds the ordered-versus-counted query used for validation, listing and cutting. Callers
	 * read CODPROD, CONTROLE, TIPCONTEST, QTDPEDIDO, QTDCONFERIDA and MINSEQ from its rows. The
	 * SQL comes from the com.fila.conferencia.consulta.conferencia parameter when that is set.
	 * Otherwise it is one of two resources, chosen by whether lots are ignored.
	 */
	private NativeSql getQueryConferencia(JdbcWrapper jdbc, BigDecimal codProd, String controle) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		
		// Lots are ignored only when both the configuration and the system parameter allow it.
		// cortar repeats the same rule, so the two must stay in step.
		boolean ignorarLote = configConferenciaVO.asBoolean("IGNORACONTROLELOTE") && MGECoreParameter.getParameterAsBoolean("conferencia.permite.ignorar.controle.lote");
		
		String viewConferencia = (String) MGECoreParameter.getParameter("com.fila.conferencia.consulta.conferencia");
		if(StringUtils.getEmptyAsNull(viewConferencia) != null) {
			sql.appendSql(viewConferencia);
		} else {
			if (ignorarLote) {
				sql.loadSql(getClass(), "ConferenciaHelper_qtdsConferenciaSemLote.sql");		
			} else {
				sql.loadSql(getClass(), "ConferenciaHelper_qtdsConferencia.sql");	
			}
			
			// The IGNORACOMPONENTES option changes only the resource SQL; this option leaves a
			// custom query from the parameter unchanged.
			if (configConferenciaVO.asBoolean("IGNORACOMPONENTKIT")) {
				sql.removeSQLComment("IGNORACOMPONENTES");
			}
		}
		
		if (codProd != null || controle != null) {
			StringBuffer where = new StringBuffer();
			where.append(" WHERE ");
			if (codProd != null) {
				where.append("  T.CODPROD = :CODPROD  ");
				sql.setNamedParameter("CODPROD", codProd);
			}
			if (!ignorarLote) {
				if (controle != null) {
					if (codProd != null) {
						where.append(" AND ");
					}
					where.append("   T.CONTROLE = :CONTROLE  ");
					sql.setNamedParameter("CONTROLE", controle);
				}
			}		
			StringUtils.replaceString("/*{where}*/", where.toString(), sql.getSqlBuf());	
		}	
		
		sql.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
		sql.setNamedParameter("NUCONF", cabVO.asBigDecimal("NUCONFATUAL"));
		
		// The numbers of an existing complementary order and return note are bound as
		// NUNOTAPEDCOMPL and NUNOTADEV. asBigDecimalOrZero turns a missing number into zero, and
		// zeros are bound when the lookup yields no record.
		DynamicVO conferenciaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoConferencia", cabVO.asBigDecimalOrZero("NUCONFATUAL"));
		if (conferenciaVO != null) {
			sql.setNamedParameter("NUNOTAPEDCOMPL", conferenciaVO.asBigDecimalOrZero("NUPEDCOMP"));
			sql.setNamedParameter("NUNOTADEV", conferenciaVO.asBigDecimalOrZero("NUNOTADEV"));
		} else {
			sql.setNamedParameter("NUNOTAPEDCOMPL", BigDecimal.ZERO);
			sql.setNamedParameter("NUNOTADEV", BigDecimal.ZERO);
		}
		
		return sql;
	}	
	
	/**
	 * Builds the WHERE clause the same way as getQueryConferencia, but always keeps the lot
	 * filter; it binds only NUCONF, and callers read QTDCONFERIDA and QTDVOLUME.
	 */
	private NativeSql getQueryQtdsVolumes(JdbcWrapper jdbc, BigDecimal codProd, String controle) throws Exception {
		
		NativeSql sql = new NativeSql(jdbc);
		sql.loadSql(getClass(), "ConferenciaHelper_qtdsVolumes.sql");	
		
		if (codProd != null || controle != null) {
			StringBuffer where = new StringBuffer();
			where.append(" WHERE ");
			if (codProd != null) {
				where.append("  T.CODPROD = :CODPROD  ");
				sql.setNamedParameter("CODPROD", codProd);
			}
			if (controle != null) {
				if (codProd != null) {
					where.append(" AND ");
				}
				where.append("   T.CONTROLE = :CONTROLE  ");
				sql.setNamedParameter("CONTROLE", controle);
			}		
			StringUtils.replaceString("/*{where}*/", where.toString(), sql.getSqlBuf());	
		}
		
		sql.setNamedParameter("NUCONF", cabVO.asBigDecimal("NUCONFATUAL"));
		
		return sql;
	}		
	
	
	/**
	 * Builds the text shown on an approval request: product, optional complement and lot, then the
	 * counted and ordered totals. When the unit differs from the product's base unit, both totals
	 * are converted through the item's alternative unit, if there is one, so they are shown in
	 * that unit.
	 */
	private String getDescricaoLiberacaoProduto(DynamicVO itemNotaVO, BigDecimal qtdConferida, BigDecimal qtdItem, String unidade) throws Exception {
		StringBuffer buf = new StringBuffer();
		DynamicVO produtoVO = itemNotaVO.asDymamicVO("Produto");

		buf.append("Prod.: ").append(produtoVO.asString("DESCRPROD"));
		if (StringUtils.getEmptyAsNull(produtoVO.asString("COMPLDESC")) != null) {
			buf.append(", Complem.: ").append(produtoVO.asString("COMPLDESC"));
		}
		if (StringUtils.getEmptyAsNull(itemNotaVO.asString("CONTROLE")) != null) {
			buf.append(", Controle: ").append(itemNotaVO.asString("CONTROLE"));
		}
		
		if (!produtoVO.asString("CODVOL").equals(unidade)) {
			DynamicVO volumeAlternativoVO  = UnidadeProdutoUtils.getVolumeAlternativo(itemNotaVO.asBigDecimal("CODPROD"), itemNotaVO.asString("CODVOL"), itemNotaVO.asString("CONTROLE"));
			if (volumeAlternativoVO != null) {
				qtdConferida = UnidadeProdutoUtils.getQuantidadeVolumeAlternativo(qtdConferida, volumeAlternativoVO);
				qtdItem = UnidadeProdutoUtils.getQuantidadeVolumeAlternativo(qtdItem, volumeAlternativoVO);
			}
		}
		
		buf.append(", Qtd. total conf.: ").append(qtdConferida).append(" ").append(unidade);
		buf.append(", Qtd. total pedido/nota: ").append(qtdItem).append(" ").append(unidade);	
		return buf.toString();		
	}
	
	
	/**
	 * Holds one CentralItemNota and one ImpostosHelpper for a whole cortar run. It applies a
	 * shortfall to one item at a time and returns what is left for the next item.
	 */
	private class CorteParcialHelper {
		
		CentralItemNota centralItemNotaInst;
		
		ImpostosHelpper impostoHelper;
		
		public CorteParcialHelper() throws Exception {
			centralItemNotaInst = new CentralItemNota();
			impostoHelper = new ImpostosHelpper();
		}
		
		/**
		 * Applies up to diferenca units of shortfall to one item and returns the part not yet
		 * applied. With moment C and PROCEDCORTE A the order shrinks: an item whose qtdPedido the
		 * shortfall covers is deleted; otherwise QTDNEG is reduced and values and taxes are
		 * recalculated. In any other setup QTDNEG stays and the missing units are marked as
		 * counted instead.
		 */
		public BigDecimal corteParcialItem(DynamicVO itemVO, PersistentLocalEntity itemEntity, BigDecimal qtdPedido, BigDecimal sequencia, BigDecimal diferenca ) throws Exception {
			if (ANTES_DA_CONFIRMACAO.equals(configConferenciaVO.asString("MOMENTOCONFERENCIA")) && "A".equals(configConferenciaVO.asString("PROCEDCORTE"))) {
				// E.g. QTDNEG and qtdPedido 10 with diferenca 12: the item is deleted and 2 is
				// returned. With diferenca 4, QTDNEG becomes 6 and 0 is returned.
				if (qtdPedido.compareTo(diferenca) <= 0) {
					diferenca = diferenca.subtract(itemVO.asBigDecimal("QTDNEG"));
					itemEntity.remove();
				} else {
					itemVO.setProperty("QTDNEG", itemVO.asBigDecimal("QTDNEG").subtract(diferenca));
					centralItemNotaInst.inicializaNota(itemVO.asBigDecimalOrZero("NUNOTA"));
					// CentralItemNota is initialized for the item's note before it receives the
					// sequence and the amount cut; the new QTDNEG then goes through
					// recalcularValores and the item taxes before the item is saved.
					centralItemNotaInst.atualizarVar(cabVO.asBigDecimal("NUNOTA"), sequencia, diferenca.doubleValue());
					diferenca = BigDecimal.ZERO;
					
					centralItemNotaInst.recalcularValores("QTDNEG", itemVO.asBigDecimal("QTDNEG").toString(), itemVO, itemVO.asBigDecimal("NUNOTA"));
					impostoHelper.calcularImpostosItem((ItemNotaVO)itemVO.wrapInterface(ItemNotaVO.class), itemVO.asBigDecimal("CODPROD"));
					itemEntity.setValueObject((EntityVO)itemVO);
				}
			} else {
				// Pending is what is neither delivered nor counted. E.g. QTDNEG 10, QTDENTREGUE 2
				// and QTDCONFERIDA 3 give 5: a shortfall of 7 raises QTDCONFERIDA to 8 and returns
				// 2, while a shortfall of 4 makes it 7 and returns 0.
				BigDecimal qtdPendente = itemVO.asBigDecimal("QTDNEG").subtract(itemVO.asBigDecimal("QTDENTREGUE")).subtract(itemVO.asBigDecimal("QTDCONFERIDA"));
				if (diferenca.compareTo(qtdPendente) > 0) {
					diferenca = diferenca.subtract(qtdPendente);
					itemVO.setProperty("QTDCONFERIDA", itemVO.asBigDecimal("QTDNEG").subtract(itemVO.asBigDecimal("QTDENTREGUE")));
				} else {
					itemVO.setProperty("QTDCONFERIDA", diferenca.add(itemVO.asBigDecimalOrZero("QTDCONFERIDA")));
					diferenca = BigDecimal.ZERO;
				}
				itemEntity.setValueObject((EntityVO) itemVO);
			}
			return diferenca;
		}
	
	}
	public String cortar() throws Exception {
		return cortar(false);
	}	
	
	/**
	 * Walks the divergent products of the current conference, then sets the conference status. Per
	 * product, diferenca = ordered − counted: positive means counted less, negative means counted
	 * more. Depending on configuration it may ask for a limit approval, then cut or mark items, or
	 * collect clones for a return note or complementary order. Those documents are created only
	 * after the loop. reprocessaForaConferencia only makes the final status Z when volume
	 * formation is D.
	 */
	public String cortar(boolean reprocessaForaConferencia) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			Collection<DynamicVO> itensNotaDevolucao = new ArrayList<DynamicVO>();
			Collection<DynamicVO> itensPedidoComplementar = new ArrayList<DynamicVO>();
			CorteParcialHelper corteParcialHelper = new CorteParcialHelper();
			String mensagem = null;
			// Counter for the synthetic sequences given to per-item approval requests when the
			// product has no MINSEQ; it is kept at or above the highest real MINSEQ seen so far.
			int auxMinSeq = 0;
			int qtdLiberacoesSolicitadas = 0;
			String procedimentoDeCorte =  configConferenciaVO.asString("PROCEDCORTE");
			String momentoConferencia = configConferenciaVO.asString("MOMENTOCONFERENCIA");
			boolean atualizarTotalNota = false;
			boolean usaLiberacaoLimites = MGECoreParameter.getParameterAsBoolean("com.usa.liberacao.limite");
			boolean ignorarLote = configConferenciaVO.asBoolean("IGNORACONTROLELOTE") && MGECoreParameter.getParameterAsBoolean("conferencia.permite.ignorar.controle.lote");
			boolean produtoControladoPorLote = false;
			// realizarCorte and gerarNotaDev are exact opposites: PROCEDCORTE G produces a return
			// note and any other value cuts.
			boolean realizarCorte = !"G".equals(procedimentoDeCorte);
			boolean gerarNotaDev = "G".equals(procedimentoDeCorte); 
			boolean gerarPedComplementar = "S".equals(configConferenciaVO.asString("GERARPEDCOMPL")); 
			boolean permiteCorteParcial = "S".equals(configConferenciaVO.asString("CORTEPARCIAL"));

			
			// The list is fetched once, in the session opened here; its entries are the aggregated
			// products whose counted and ordered totals differ.
			Collection<InfoProdutoConferencia> lista = getListaProdutosDivergentes(jdbc, false);
			Iterator<InfoProdutoConferencia> iteProds = lista.iterator();
			while (iteProds.hasNext()) {
				InfoProdutoConferencia info = (InfoProdutoConferencia) iteProds.next();
				boolean liberacaoPendente = false;
				
				if (info.qtdPedido.compareTo(info.qtdConf) != 0) {
				
					// E.g. ordered 10 and counted 7 give 3 (counted less); ordered 5 and counted 8
					// give -3 (counted more).
					BigDecimal diferenca = BigDecimalUtil.getValueOrZero(info.qtdPedido).subtract(BigDecimalUtil.getValueOrZero(info.qtdConf));
					boolean conferidoParaMais = diferenca.doubleValue() < 0;
					boolean conferidoParaMenos = diferenca.doubleValue() > 0;
					
					if (realizarCorte) {
						// When cutting, an excess is skipped unless complementary orders are
						// enabled. When CORTEPARCIAL is not S, any product with a non-zero count
						// raises an error, excesses included; only a product counted as zero may
						// then be settled whole.
						if (!gerarPedComplementar && conferidoParaMais) {	
							//Se não foi configurado pra gerar pedido complementar e a quantidade conferida é maior, não faz nada...
							continue;
						} else if (!permiteCorteParcial && info.qtdConf.compareTo(BigDecimal.ZERO) != 0) {
							throw new IllegalStateException("Config. da conferencia não permite corte parcial de itens. (Nro. único: " + cabVO.asBigDecimal("NUNOTA") + ", Produto: " + info.codProd +")");
						}
					}
					
					
					// Together with ignorarLote, the product's lot control decides how its items
					// are matched and cut.
					PersistentLocalEntity produtoPle = dwfEntityFacade.findEntityByPrimaryKey("Produto", info.codProd);
					produtoControladoPorLote = "L".equals(((DynamicVO)produtoPle.getValueObject()).asString("TIPCONTEST"));
							
					Collection itens = null;
					FinderWrapper finder = null;
					
					// Lot-controlled products whose lots are ignored are matched on product alone;
					// all other products are also matched on the item's lot. Items with SEQUENCIA
					// not above zero are left out.
					if(produtoControladoPorLote && ignorarLote){
						finder = new FinderWrapper("ItemNota","this.NUNOTA = ? AND this.CODPROD = ? AND this.SEQUENCIA > 0", new Object[] { cabVO.asBigDecimal("NUNOTA"), info.codProd });
					} else {
						finder = new FinderWrapper("ItemNota","this.NUNOTA = ? AND this.CODPROD = ? AND this.SEQUENCIA > 0 AND this.CONTROLE = ?", new Object[] { cabVO.asBigDecimal("NUNOTA"), info.codProd , info.controle});
					}

					// Kit components (USOPROD D) are excluded when the configuration ignores them,
					// in line with the IGNORACOMPONENTES option of the query.
					if (configConferenciaVO.asBoolean("IGNORACOMPONENTKIT")) {
						finder.setWhere(finder.getWhere() + " AND this.USOPROD <> 'D' ");
					}

					itens = dwfEntityFacade.findByDynamicFinder(finder);
					
					// Approval gate, used when the limit parameter is on and LIBCORTE is E. A
					// pending request stops this product from being settled now; the status then
					// becomes C, and reprocessarConferencia can later run cortar again.
					if (usaLiberacaoLimites && ConferenciaHelper.EXIGIR_SEMPRE.equals(configConferenciaVO.asString("LIBCORTE"))) {
							
						if (ConferenciaHelper.UMA_POR_ITEM_DIVERGENTE.equals(configConferenciaVO.asString("TIPOLIBERACAO"))) {
							
							Iterator ite = itens.iterator();
							if (ite.hasNext()) {
								PersistentLocalEntity itemEntity = (PersistentLocalEntity) ite.next();
								DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
								BigDecimal minSeq = BigDecimalUtil.getValueOrZero(info.minseq);
								// A product without MINSEQ gets the next free synthetic number.
								// E.g. MINSEQ 5, then 0, then 0 gives sequences 5, 6 and 7.
								if (minSeq.intValue() == 0) {
									minSeq = new BigDecimal(++auxMinSeq);
								} else if (minSeq.intValue() > auxMinSeq) {
									auxMinSeq = minSeq.intValue();
								}
								
								// One request per divergent item, keyed by conference number,
								// table TGFCOI2, event 64 and sequence; its description comes from
								// getDescricaoLiberacaoProduto.
								LiberacaoSolicitada ls = new LiberacaoSolicitada(cabVO.asBigDecimal("NUCONFATUAL"), "TGFCOI2", 64, minSeq);
								ls.setVlrLimite(BigDecimal.ZERO);
								ls.setVlrAtual(BigDecimal.ONE);
								ls.setVlrTotal(BigDecimal.ZERO);
								ls.setDescricao(getDescricaoLiberacaoProduto(itemVO, BigDecimalUtil.getValueOrZero(info.qtdConf), BigDecimalUtil.getValueOrZero(info.qtdPedido), itemVO.asString("CODVOL")));
								ls.setLiberador(BigDecimal.ZERO);
								ls.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));
								ls.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
								ls.setSolicitante(AuthenticationInfo.getCurrent().getUserID());
								LiberacaoAlcadaHelper.processarLiberacao(ls);
								
								if (ls.isPendente()) {
									liberacaoPendente = true;
									qtdLiberacoesSolicitadas++;
								}
							} 
							
						} else {
							
							// One request for the whole conference on table TGFCON2 with sequence
							// 0. If it is pending, the break leaves the product loop, so no
							// further product is handled in this run.
							LiberacaoSolicitada ls = new LiberacaoSolicitada(cabVO.asBigDecimal("NUCONFATUAL"), "TGFCON2", 64, BigDecimal.ZERO);
							ls.setVlrLimite(BigDecimal.ZERO);
							ls.setVlrAtual(BigDecimal.ONE);
							ls.setVlrTotal(BigDecimal.ZERO);
							ls.setLiberador(BigDecimal.ZERO);
							ls.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));
							ls.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
							ls.setSolicitante(AuthenticationInfo.getCurrent().getUserID());
							LiberacaoAlcadaHelper.processarLiberacao(ls);
							
							if (ls.isPendente()) {
								liberacaoPendente = true;
								qtdLiberacoesSolicitadas++;
								break;
							} 
							
						}
					}
					
					// Nothing below runs for a product whose approval is still pending.
					if (!liberacaoPendente) {	
						if (realizarCorte && conferidoParaMenos) {
							if(produtoControladoPorLote && ignorarLote){
								if (permiteCorteParcial) {
									//Montando o SQL para ordenar os lotes de prod de acordo com a validade...
									NativeSql sqlValidades = new NativeSql(jdbc);
									
									// The product's items are visited in the order of the resource
									// query: ascending when the header TIPMOV is C and descending
									// otherwise. Cutting stops once the shortfall is used up.
									sqlValidades.loadSql(this.getClass(), "ConferenciaHelper_prodControleVal.sql");
									
									StringUtils.replaceString("/*{sort method}*/", "C".equals(cabVO.asString("TIPMOV")) ? "ASC" : "DESC", sqlValidades.getSqlBuf());
									
									sqlValidades.setNamedParameter("CODPROD", info.codProd);
									
									sqlValidades.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));	
									
									ResultSet rsValidadeLote = sqlValidades.executeQuery();									
									
									while(rsValidadeLote.next() && (diferenca.doubleValue() > 0)) {									
									
										PersistentLocalEntity itemEntity = (PersistentLocalEntity) dwfEntityFacade.findEntityByPrimaryKey("ItemNota", new Object[] { cabVO.asBigDecimal("NUNOTA"),rsValidadeLote.getBigDecimal("SEQUENCIA") });
										DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
										
										diferenca = corteParcialHelper.corteParcialItem(itemVO, itemEntity, rsValidadeLote.getBigDecimal("QTDPEDIDO"), itemVO.asBigDecimal("SEQUENCIA"), diferenca);
										
										// Only when the order itself shrank do the note totals and
										// financial records need rebuilding after the loop.
										if (ANTES_DA_CONFIRMACAO.equals(momentoConferencia) && "A".equals(procedimentoDeCorte)) {
											atualizarTotalNota = true;
										}									
										
									}
										
								} else {
									//Não é possivel realizar o corte parcial ou total, logo tudo que foi conferido será cortado...
									if (info.qtdConf.compareTo(BigDecimal.ZERO) == 0) {
										// Without partial cuts, the whole product is settled only
										// if nothing was counted: items are deleted in mode C with
										// A, and otherwise marked as fully counted. A partly
										// counted product is an error.
										Iterator ite = itens.iterator();
										while (ite.hasNext()) {
											PersistentLocalEntity itemEntity = (PersistentLocalEntity) ite.next();
											DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
											if (ANTES_DA_CONFIRMACAO.equals(momentoConferencia) && "A".equals(procedimentoDeCorte)) {
												itemEntity.remove();
												atualizarTotalNota = true;
											} else {
												itemVO.setProperty("QTDCONFERIDA", itemVO.asBigDecimal("QTDNEG"));
												itemEntity.setValueObject((EntityVO)itemVO);											
											}										
										}
										
									} else {
										throw new IllegalStateException("Config. da conferencia não permite corte parcial de itens. (Nro. único: " + cabVO.asInt("NUNOTA") + ", Produto: "+ info.codProd.intValue());
									}
								}
							} else {
								
								Iterator ite = itens.iterator();
								while (ite.hasNext()) {
									PersistentLocalEntity itemEntity = (PersistentLocalEntity) ite.next();
									DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();	
									// Items are taken in finder order until the shortfall is used
									// up; later items are left untouched.
									if (diferenca.doubleValue() > 0) {
										if (permiteCorteParcial){		
											
											diferenca = corteParcialHelper.corteParcialItem(itemVO, itemEntity, itemVO.asBigDecimal("QTDNEG"), itemVO.asBigDecimal("SEQUENCIA"), diferenca);
											if (ANTES_DA_CONFIRMACAO.equals(momentoConferencia) && "A".equals(procedimentoDeCorte)) {
												atualizarTotalNota = true;
											}	
											
										} else {				
										//Não é possivel realizar o corte parcial ou total, logo tudo que foi conferido será cortado...
		
											if (info.qtdConf.compareTo(BigDecimal.ZERO) == 0) {
												if (ANTES_DA_CONFIRMACAO.equals(momentoConferencia) && "A".equals(procedimentoDeCorte)) {
													itemEntity.remove();
													atualizarTotalNota = true;
												} else {
													itemVO.setProperty("QTDCONFERIDA", itemVO.asBigDecimal("QTDNEG"));
													itemEntity.setValueObject((EntityVO)itemVO);
												}										
											} else {
												throw new IllegalStateException("Config. da conferencia não permite corte parcial de itens. (Nro. único: " + itemVO.asInt("NUNOTA") + ", Produto: "+ itemVO.asInt("CODPROD"));
											}
										}
									}
								}
							}

						} else if (conferidoParaMenos && gerarNotaDev) {
							// A return note is refused for movement types V and P, which are
							// looked up in the text V-P.
							if ("V-P".indexOf(topVO.asString("TIPMOV")) > -1) {
								throw new Exception("Não é possível gerar Nota de Devolução para documentos de Venda. Neste caso, apenas o corte é permitido.");
							}
							
							// Only one return note may exist per note; an existing one must be
							// deleted first.
							BigDecimal nuNotaDev = getNotaDevolucao();
							if (nuNotaDev.compareTo(BigDecimal.ZERO) != 0) {
								throw new IllegalStateException("Nota de devolução " + nuNotaDev + " encontrada. É necessário excluí-la antes de gerar uma nova.");
							} else {
								if(produtoControladoPorLote && ignorarLote){
									if (permiteCorteParcial) {
										//Montando o SQL para ordenar os lotes de prod de acordo com a validade...
										NativeSql sqlValidades = new NativeSql(jdbc);
										
										sqlValidades.loadSql(this.getClass(), "ConferenciaHelper_prodControleVal.sql");
										
										StringUtils.replaceString("/*{sort method}*/", "C".equals(cabVO.asString("TIPMOV")) ? "ASC" : "DESC", sqlValidades.getSqlBuf());
										
										sqlValidades.setNamedParameter("CODPROD", info.codProd);
										
										sqlValidades.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));	
										
										ResultSet rsValidadeLote = sqlValidades.executeQuery();									
										
										// Each item, taken in the order of the lot query, is
										// cloned (the stored row is not changed), sized by
										// getDiferencaNotaDevolucao and queued with counted and
										// delivered quantities set to zero; rows are skipped once
										// the shortfall reaches zero.
										while(rsValidadeLote.next()) {		
											if (diferenca.compareTo(BigDecimal.ZERO) != 0) {
												PersistentLocalEntity itemEntity = (PersistentLocalEntity) dwfEntityFacade.findEntityByPrimaryKey("ItemNota", new Object[] { cabVO.asBigDecimal("NUNOTA"),rsValidadeLote.getBigDecimal("SEQUENCIA") });
												DynamicVO itemVO = ((DynamicVO) itemEntity.getValueObject()).buildClone();
												
												diferenca = getDiferencaNotaDevolucao(itemVO, rsValidadeLote.getBigDecimal("QTDPEDIDO"), itemVO.asBigDecimal("SEQUENCIA"), diferenca);
												
												itemVO.setProperty("QTDCONFERIDA", BigDecimal.ZERO);
												itemVO.setProperty("QTDENTREGUE", BigDecimal.ZERO);
												
												itensNotaDevolucao.add(itemVO);
											}			
										}
											
									} else {
										//Não é possivel realizar o corte parcial gerar devolução parcial.
										if (info.qtdConf.compareTo(BigDecimal.ZERO) == 0) {
											// With nothing counted and no partial cuts, every item
											// is cloned for the return note; the pending quantity
											// is computed in double from QTDNEG, QTDENTREGUE and
											// QTDCONFERIDA.
											Iterator ite = itens.iterator();
											while (ite.hasNext()) {
												PersistentLocalEntity itemEntity = (PersistentLocalEntity) ite.next();
												DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
												DynamicVO newItemVO = itemVO.buildClone();
												BigDecimal qtdPendente = BigDecimal.valueOf(itemVO.asDouble("QTDNEG") - itemVO.asDouble("QTDENTREGUE") - itemVO.asDouble("QTDCONFERIDA"));
												newItemVO.setProperty("QTDPEDIDO", qtdPendente);
												newItemVO.setProperty("QTDCONFERIDA", BigDecimal.ZERO);
												newItemVO.setProperty("QTDENTREGUE", BigDecimal.ZERO);
												itensNotaDevolucao.add(newItemVO);
											} 									
												
										} else {
											throw new IllegalStateException("Config. da conferencia não permite corte parcial de itens. (Nro. único: " + cabVO.asInt("NUNOTA") + ", Produto: "+ info.codProd.intValue());
										}	
									}
								
								} else {
									Iterator ite = itens.iterator();
									while (ite.hasNext()) {
										PersistentLocalEntity itemEntity = (PersistentLocalEntity) ite.next();
										DynamicVO itemVO = ((DynamicVO) itemEntity.getValueObject()).buildClone();
										// The pending quantity, computed in double and turned back
										// into BigDecimal, limits how much of the shortfall this
										// item can return.
										BigDecimal qtdPendente = BigDecimal.valueOf(itemVO.asDouble("QTDNEG") - itemVO.asDouble("QTDENTREGUE") - itemVO.asDouble("QTDCONFERIDA"));
										if (permiteCorteParcial) {
											if (diferenca.compareTo(BigDecimal.ZERO) != 0) {
												diferenca = getDiferencaNotaDevolucao(itemVO, qtdPendente, itemVO.asBigDecimal("SEQUENCIA"), diferenca);
												itemVO.setProperty("QTDCONFERIDA", BigDecimal.ZERO);
												itemVO.setProperty("QTDENTREGUE", BigDecimal.ZERO);
												itensNotaDevolucao.add(itemVO);
											}
										} else {
											// Without partial cuts, the whole pending quantity
											// goes back, but only for a product with nothing
											// counted.
											if (info.qtdConf.compareTo(BigDecimal.ZERO) == 0) {	
												itemVO.setProperty("QTDNEG", qtdPendente); 
												itemVO.setProperty("QTDCONFERIDA", BigDecimal.ZERO);
												itemVO.setProperty("QTDENTREGUE", BigDecimal.ZERO);
												itensNotaDevolucao.add(itemVO);
												
											} else {
												throw new IllegalStateException("Config. da conferencia não permite corte parcial de itens. (Nro. único: " + itemVO.asInt("NUNOTA") + ", Produto: "+ itemVO.asInt("CODPROD"));
											}	
										}
									} 
								}
							}
						
						} else if (conferidoParaMais && gerarPedComplementar) {
							// Complementary orders are also refused for movement types V and P,
							// and only one may exist per note.
							if ("V-P".indexOf(topVO.asString("TIPMOV")) > -1) {
								throw new Exception("Não é possível gerar Pedido Complementar para documentos de Venda.");
							}
							BigDecimal nuNotaPedComp = getPedidoComplementar();

							if (nuNotaPedComp.compareTo(BigDecimal.ZERO) != 0) {
								throw new IllegalStateException("Pedido complementar " + getPedidoComplementar() + " encontrado. É necessário excluí-lo antes de gerar um novo.");
							} else {
								Iterator ite = itens.iterator();
								// The product is not on the note (an extra product was counted),
								// so a new item is built from defaults with the product's base
								// unit and the absolute excess. E.g. 8 counted of a product never
								// ordered gives QTDNEG 8.
								if (!ite.hasNext()) {
									DynamicVO itemVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNota");
									DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] {info.codProd});
									inicializaItemNota(itemVO);
									itemVO.setProperty("CODPROD", info.codProd);
									itemVO.setProperty("CONTROLE", info.controle);
									itemVO.setProperty("CODEMP", cabVO.asBigDecimal("CODEMP"));
									itemVO.setProperty("QTDNEG", diferenca.abs());
									itemVO.setProperty("CODVOL", produtoVO.asString("CODVOL"));
									itensPedidoComplementar.add(itemVO);
								} else {
									ite = itens.iterator();
									while (ite.hasNext()) {
										PersistentLocalEntity itemEntity = (PersistentLocalEntity) ite.next();
										DynamicVO itemVO = ((DynamicVO) itemEntity.getValueObject()).buildClone();
										
										// A lot-controlled product cannot go into a complementary
										// order while the configuration ignores lots.
										if ("S".equals(configConferenciaVO.asString("IGNORACONTROLELOTE"))) {
											
											if (produtoControladoPorLote) {
												throw new Exception("Falha ao gerar pedido complementar.\nPara gerar um pedido complementar contendo um produto que seja controlado por lote, a opção 'Ignorar controle do tipo lote' na tela Configuração de Conferência deve estar desmarcada.");
											}
										}
										
										// Each matching item is cloned with QTDNEG set to the
										// whole excess and with counted and delivered quantities
										// set to zero.
										itemVO.setProperty("QTDNEG", diferenca.abs());
										itemVO.setProperty("QTDCONFERIDA", BigDecimal.ZERO);
										itemVO.setProperty("QTDENTREGUE", BigDecimal.ZERO);
										itensPedidoComplementar.add(itemVO);
									}
								}
							}		
						}
					}
					
				}
			}
			

			// Any pending approval parks the whole conference in C and skips status evaluation and
			// document creation; reprocessarConferencia can run cortar(true) later.
			if (qtdLiberacoesSolicitadas > 0) {
				mensagem = "Aguardando liberação para corte/divergência.";
				atualizarStatusConferencia(STATUS_AGUARDANDO_LIBERACAO_CORTE, false);
			} else {
				
				if (realizarCorte) {
					// Divergences are read again after the cuts; an empty list means every product
					// now matches.
					lista = getListaProdutosDivergentes(jdbc, false);
					boolean confOK = lista.isEmpty();
					
					if (confOK) {
						
						// Counted quantities go into the cut history before the status is set,
						// because setting F calls atualizaCorteItens, which restores quantities
						// from that history.
						gerarHistoricoCorte();
						
						if(UMA_POR_ITEM_DIVERGENTE.equals(configConferenciaVO.asString("FORMACAOVOLUMES")) && reprocessaForaConferencia){
							atualizarStatusConferencia(STATUS_AGUARDANDO_FINALIZACAO, false);
						}else{
							atualizarStatusConferencia(STATUS_FINALIZADA_OK, true);
						}
					
					} else {
						atualizarStatusConferencia(STATUS_FINALIZADA_DIVERGENTE, true);
					}
					
					// Set when items were deleted or reduced. The session property is put before
					// the note is totalled again, saved and its financial records rebuilt.
					if (atualizarTotalNota) {
						JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);
						BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");
						ImpostosHelpper impHelper = new ImpostosHelpper();
						impHelper.totalizarNota(nuNota);
						impHelper.salvarNota();
						
						CentralFinanceiro financeiro = new CentralFinanceiro();
					    financeiro.inicializaNota(nuNota);
					    financeiro.refazerFinanceiro();
					}
				}
						
				// Return notes and complementary orders are created after the status update; each
				// writes status F again when it succeeds.
				if (itensNotaDevolucao.size() > 0) {
					geraNotaDevolucao(itensNotaDevolucao);
				}
										
				if (itensPedidoComplementar.size() > 0) {
					geraPedidoComplementar(itensPedidoComplementar);
				}					
			}
			
			// null unless an approval is pending.
			return mensagem;
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	
	/**
	 * Creates the complementary order: a header cloned from the note and overlaid with the
	 * configured model, then the queued items. The new number is stored in the conference's
	 * NUPEDCOMP, which getPedidoComplementar reads to block duplicates and deletion. Any failure
	 * is rethrown as a new exception that carries only the message text.
	 */
	private void geraPedidoComplementar(Collection<DynamicVO> itensPedidoComplementar) throws Exception {
		try {	
			DynamicVO modeloVO = gerarCabApartirDeUmModelo(true);		
			CACHelper cacHelper = new CACHelper();
			//Prepara o contexto da CAC com o contexto de serviço atual
			CACHelper.setupContext(ServiceContext.getCurrent());
			
			// The header is inserted before the items; NUNOTA is then read back from modeloVO,
			// both for NUPEDCOMP and for inserting the items.
			cacHelper.incluirAlterarCabecalho(ServiceContext.getCurrent(), PrePersistEntityState.build(dwfEntityFacade, "CabecalhoNota", modeloVO, null, null));
			
			PersistentLocalEntity entityConferencia = null;
			try {
				entityConferencia = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoConferencia", new Object[] { cabVO.asBigDecimalOrZero("NUCONFATUAL") });
			} catch(FinderException e) {
				atualizarStatusConferencia(STATUS_FINALIZADA_DIVERGENTE, true);
				throw new IllegalStateException("Não foi possível encontrar a conferência " + cabVO.asBigDecimalOrZero("NUCONFATUAL") + " indicada para esta nota.");
			}
			DynamicVO conferenciaDocOrigemVO = (DynamicVO) entityConferencia.getValueObject();
			conferenciaDocOrigemVO.setProperty("NUPEDCOMP", modeloVO.asBigDecimal("NUNOTA"));
			entityConferencia.setValueObject((EntityVO) conferenciaDocOrigemVO);		
			
			Collection<PrePersistEntityState> itensPedido = new ArrayList<PrePersistEntityState>();
			
			Iterator<DynamicVO> ite = itensPedidoComplementar.iterator();
			while (ite.hasNext()) {
				DynamicVO itemVO = (DynamicVO) ite.next();			
				// The clones still carry the original note's keys; clearing them lets the insert
				// create new items under the new order.
				itemVO.setProperty("NUNOTA", null);
				itemVO.setProperty("SEQUENCIA", null);
				itemVO.setPrimaryKey(null);
				itensPedido.add(PrePersistEntityState.build(dwfEntityFacade, "ItemNota", itemVO, null, null));
			}
			cacHelper.incluirAlterarItem(modeloVO.asBigDecimalOrZero("NUNOTA"), AuthenticationInfo.getCurrent(), itensPedido, true);
			atualizarStatusConferencia(STATUS_FINALIZADA_OK, true);
		} catch (Exception e) {
			if (e.getMessage() != null) {
				throw new Exception("Erro na geração do pedido complementar.\n" + e.getMessage());	
			}
			throw new Exception("Erro na geração do pedido complementar.");	
		}
	}

	
	/**
	 * Defaults for an item that is not on the original note: zero taxes and quantities, USOPROD D,
	 * STATUSNOTA A, and the current user, or zero when the user cannot be read.
	 */
	private void inicializaItemNota(DynamicVO newIteVO) {
		newIteVO.setProperty("CODLOCALORIG", BigDecimal.ZERO);
		newIteVO.setProperty("USOPROD", "D");
		newIteVO.setProperty("CODCFO", BigDecimal.ZERO);
		newIteVO.setProperty("QTDENTREGUE", BigDecimal.ZERO);
		newIteVO.setProperty("QTDCONFERIDA", BigDecimal.ZERO);
		newIteVO.setProperty("BASEIPI", BigDecimal.ZERO);
		newIteVO.setProperty("VLRIPI", BigDecimal.ZERO);
		newIteVO.setProperty("BASEICMS", BigDecimal.ZERO);
		newIteVO.setProperty("VLRICMS", BigDecimal.ZERO);
		newIteVO.setProperty("VLRDESC", BigDecimal.ZERO);
		newIteVO.setProperty("BASESUBSTIT", BigDecimal.ZERO);
		newIteVO.setProperty("VLRSUBST", BigDecimal.ZERO);
		newIteVO.setProperty("ATUALESTOQUE", BigDecimal.ZERO);
		newIteVO.setProperty("RESERVA", "N");
		newIteVO.setProperty("STATUSNOTA", "A");
		try {
			newIteVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
		} catch (Exception e) {
			newIteVO.setProperty("CODUSU", BigDecimal.ZERO);
		}
		
		newIteVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
	}	
	
		
	
	/**
	 * Creates the return note in the same way as geraPedidoComplementar and stores its number in
	 * NUNOTADEV. It then links each new item to its original item through CompraVendavariosPedido
	 * rows. Errors are wrapped with the original exception as cause.
	 */
	private void geraNotaDevolucao(Collection<DynamicVO> itensNotaDevolucao) throws Exception {
		try {	
			JapeSession.putProperty("br.com.meldaria.documento.complementar.fila.conferencia", true);
			DynamicVO modeloVO = gerarCabApartirDeUmModelo(false);		
			CACHelper cacHelper = new CACHelper();
			cacHelper.incluirAlterarCabecalho(ServiceContext.getCurrent(), PrePersistEntityState.build(dwfEntityFacade, "CabecalhoNota", modeloVO, null, null));
			
			PersistentLocalEntity entityConferencia = null;
			try {
				entityConferencia = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoConferencia", new Object[] { cabVO.asBigDecimalOrZero("NUCONFATUAL") });
			} catch(FinderException e) {
				atualizarStatusConferencia(STATUS_FINALIZADA_DIVERGENTE, true);
				throw new IllegalStateException("Não foi possível encontrar a conferência " + cabVO.asBigDecimalOrZero("NUCONFATUAL") + " indicada para esta nota.");
			}
			DynamicVO conferenciaDocOrigemVO = (DynamicVO) entityConferencia.getValueObject();
			conferenciaDocOrigemVO.setProperty("NUNOTADEV", modeloVO.asBigDecimal("NUNOTA"));
			entityConferencia.setValueObject((EntityVO) conferenciaDocOrigemVO);		
			
			Collection<PrePersistEntityState> itensPedido = new ArrayList<PrePersistEntityState>();
			
			// Original sequences are saved in iteration order before the keys are cleared, so they
			// can be matched with the same items after the insert.
			ArrayList<BigDecimal> sequenciasOrigem = new ArrayList<BigDecimal>();
			Iterator<DynamicVO> ite = itensNotaDevolucao.iterator();
			while (ite.hasNext()) {
				DynamicVO itemVO = (DynamicVO) ite.next();
				sequenciasOrigem.add(itemVO.asBigDecimalOrZero("SEQUENCIA"));
				itemVO.setPrimaryKey(null);
				itemVO.setProperty("NUNOTA", null);
				itemVO.setProperty("SEQUENCIA", null);
				itensPedido.add(PrePersistEntityState.build(dwfEntityFacade, "ItemNota", itemVO, null, null));
			}
			
			cacHelper.incluirAlterarItem(modeloVO.asBigDecimalOrZero("NUNOTA"), AuthenticationInfo.getCurrent(), itensPedido, true);
			

			// Two iterators over the same list advance together, so the n-th new item is paired
			// with the n-th original sequence. SEQUENCIA and QTDNEG are read from the value
			// objects after the insert.
			Iterator<BigDecimal> iteSequencia = sequenciasOrigem.iterator();
			Iterator<DynamicVO> ite1 = itensNotaDevolucao.iterator();
			while (ite1.hasNext()) {
				DynamicVO itemVO = (DynamicVO) ite1.next();
				
				DynamicVO varVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("CompraVendavariosPedido");
				varVO.setProperty("NUNOTA", modeloVO.asBigDecimal("NUNOTA"));
				varVO.setProperty("SEQUENCIA", itemVO.asBigDecimal("SEQUENCIA"));
				varVO.setProperty("NUNOTAORIG", cabVO.asBigDecimal("NUNOTA"));
				varVO.setProperty("SEQUENCIAORIG", iteSequencia.next());
				varVO.setProperty("QTDATENDIDA", itemVO.asBigDecimal("QTDNEG"));			
				dwfEntityFacade.createEntity("CompraVendavariosPedido", (EntityVO) varVO);
			}
			
			atualizarStatusConferencia(STATUS_FINALIZADA_OK, true);
		} catch (Exception e) {
			String message = e.getMessage();
			Exception except = new Exception("Erro na geração da nota de devolução.\n" + ((message == null) ? "" : message));
			except.initCause(e);
			throw except;  
		}
		
		
	}	
	
	/**
	 * Returns the number of a complementary order recorded on any conference whose NUNOTAORIG is
	 * this note. Numbers whose note no longer exists are skipped, the first existing one is
	 * returned, and zero means none.
	 */
	public BigDecimal getPedidoComplementar() throws Exception {	
		FinderWrapper finder = new FinderWrapper("CabecalhoConferencia", "this.NUNOTAORIG = ?", new Object[] { cabVO.asBigDecimalOrZero("NUNOTA") }); 
		Collection<PersistentLocalEntity> entitiesConferencia = dwfEntityFacade.findByDynamicFinder(finder);
		
		Iterator<PersistentLocalEntity> ite = entitiesConferencia.iterator();
		while (ite.hasNext()) {
			PersistentLocalEntity entityConferencia = ite.next();
			DynamicVO conferenciaDocOrigemVO = (DynamicVO) entityConferencia.getValueObject();
			if (conferenciaDocOrigemVO.asInt("NUPEDCOMP") != 0) { 
				try {
					// The lookup only checks that the order still exists; a FinderException moves
					// the loop on to the next conference.
					DynamicVO cabPedidoComplementarVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", conferenciaDocOrigemVO.asInt("NUPEDCOMP"));
					return conferenciaDocOrigemVO.asBigDecimal("NUPEDCOMP");
				} catch(FinderException e) { }
			}
		}

		return BigDecimal.ZERO;
	}
	
	/**
	 * Same search as getPedidoComplementar, applied to NUNOTADEV.
	 */
	public BigDecimal getNotaDevolucao() throws Exception {	
		FinderWrapper finder = new FinderWrapper("CabecalhoConferencia", "this.NUNOTAORIG = ?", new Object[] { cabVO.asBigDecimalOrZero("NUNOTA") }); 
		Collection<PersistentLocalEntity> entitiesConferencia = dwfEntityFacade.findByDynamicFinder(finder);
		
		Iterator<PersistentLocalEntity> ite = entitiesConferencia.iterator();
		while (ite.hasNext()) {
			PersistentLocalEntity entityConferencia = ite.next();
			DynamicVO conferenciaDocOrigemVO = (DynamicVO) entityConferencia.getValueObject();
			if (conferenciaDocOrigemVO.asInt("NUNOTADEV") != 0) { 
				try {
					DynamicVO cabNotaDevolucaoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", conferenciaDocOrigemVO.asInt("NUNOTADEV"));
					return conferenciaDocOrigemVO.asBigDecimal("NUNOTADEV");
				} catch(FinderException e) { }
			}
		}

		return BigDecimal.ZERO;
	}	
	
	
	/**
	 * Sizes one return-note clone and returns the shortfall still to place. Pending = QTDNEG −
	 * QTDENTREGUE − QTDCONFERIDA, in double. If the shortfall is larger, the pending part is
	 * subtracted and the clone keeps its QTDNEG. Otherwise the clone's QTDNEG becomes the
	 * shortfall, in the product's base unit, and zero is returned. E.g. pending 4: a shortfall of
	 * 6 returns 2; a shortfall of 3 sets QTDNEG 3 and returns 0.
	 */
	private BigDecimal getDiferencaNotaDevolucao(DynamicVO itemVO, BigDecimal qtdPedido, BigDecimal sequencia, BigDecimal diferenca) throws Exception {
		BigDecimal qtdPendente = BigDecimal.valueOf(itemVO.asDouble("QTDNEG") - itemVO.asDouble("QTDENTREGUE") - itemVO.asDouble("QTDCONFERIDA"));
		
		if (diferenca.doubleValue() > qtdPendente.doubleValue()) {
			diferenca = diferenca.subtract(qtdPendente);
		} else {
			DynamicVO produtoVO = itemVO.asDymamicVO("Produto");
			itemVO.setProperty("QTDNEG", diferenca); 
			itemVO.setProperty("CODVOL", produtoVO.asString("CODVOL"));
			diferenca = BigDecimal.ZERO;
			
		}
		
		return diferenca;
	}


	/**
	 * Builds an unsaved header for a complementary order (true) or return note (false). It clones
	 * the checked note and copies over every non-null, non-zero value of the configured model
	 * note. It then resets dates, sets status P and the model operation type's TIPMOV, and clears
	 * identifiers. The model number comes from MODNOTAPEDCOMPL or MODNOTADEVOLUCAO; zero, or a
	 * note that cannot be found, is an error.
	 */
	private DynamicVO gerarCabApartirDeUmModelo(boolean ehPedidoComplemedntar) throws Exception {
		BigDecimal nuNotaModelo = BigDecimal.ZERO;
		
		if (ehPedidoComplemedntar) {
			nuNotaModelo = configConferenciaVO.asBigDecimalOrZero("MODNOTAPEDCOMPL");
			if (nuNotaModelo.compareTo(BigDecimal.ZERO) == 0) {
				throw new IllegalStateException("Não foi encontrado um modelo configurado para pedido complementar.");
			}
		} else {
			nuNotaModelo = configConferenciaVO.asBigDecimalOrZero("MODNOTADEVOLUCAO");
			if (nuNotaModelo.compareTo(BigDecimal.ZERO) == 0) {
				throw new IllegalStateException("Não foi encontrado um modelo configurado para nota de devolução.");
			}
		}
		
		DynamicVO novaCab = cabVO.buildClone();
		
		DynamicVO modeloVO = null;
		try {
			PersistentLocalEntity entity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNotaModelo });
			modeloVO = (DynamicVO) entity.getValueObject();
		} catch (FinderException e) {
			if (ehPedidoComplemedntar) {
				throw new IllegalStateException("Não foi possível encontrar o modelo para pedido complementar " + configConferenciaVO.asBigDecimalOrZero("MODNOTAPEDCOMPL"));
			} else {
				throw new IllegalStateException("Não foi possível encontrar o modelo para a nota de devolução " + configConferenciaVO.asBigDecimalOrZero("MODNOTADEVOLUCAO"));
			}

		}	
				
		
		String name;
		Object value;
		Iterator ite = modeloVO.iterator();
		while (ite.hasNext()) {
			VOProperty property = (VOProperty) ite.next();
			name = property.getName();			
			value = modeloVO.getProperty(name);
			if (value != null) {
				try {
					// Zero BigDecimals in the model count as unset and do not overwrite the clone;
					// values of any other type fail the cast and are copied as they are.
					BigDecimal bd = (BigDecimal) value; 
					if (bd.compareTo(BigDecimal.ZERO) != 0) {
						novaCab.setProperty(name, value);
					}
				} catch (Exception e) {
					novaCab.setProperty(name, value);
				}
				
			}
			
		}			

				
		novaCab.setProperty("VLRNOTA", BigDecimal.ZERO);
		
		DynamicVO topDocModPedidoComplementarVO = modeloVO.asDymamicVO("TipoOperacao");
		novaCab.setProperty("TIPMOV", topDocModPedidoComplementarVO.asString("TIPMOV"));
		novaCab.setProperty("STATUSNOTA", "P");
		
		// Operation and sale types fall back to the checked note's own when the model has none,
		// and their dates are cleared.
		if (modeloVO.asBigDecimalOrZero("CODTIPVENDA").compareTo(BigDecimal.ZERO) == 0) {
			novaCab.setProperty("CODTIPVENDA", cabVO.asBigDecimalOrZero("CODTIPVENDA"));
		}
		novaCab.setProperty("DHTIPVENDA", null);

		if (modeloVO.asBigDecimalOrZero("CODTIPOPER").compareTo(BigDecimal.ZERO) == 0) {
			novaCab.setProperty("CODTIPOPER", cabVO.asBigDecimalOrZero("CODTIPOPER"));
		}
		novaCab.setProperty("DHTIPOPER", null);
		
		// For a return note, if the checked note's operation type delays the stock update, the
		// latest version (highest DHALTER) of the model's operation type must delay it too.
		if (!ehPedidoComplemedntar && cabVO.asDymamicVO("TipoOperacao").asBoolean("ADIARATUALEST")) {
			Collection<DynamicVO> top = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ? " +
					"AND DHALTER = (SELECT MAX(DHALTER) FROM TGFTOP TPO WHERE TPO.CODTIPOPER = this.CODTIPOPER)", new Object[] { modeloVO.asBigDecimal("CODTIPOPER")}));
			
			if (top.size() > 0) {
				DynamicVO topVO = (DynamicVO) top.iterator().next();
				if (!topVO.asBoolean("ADIARATUALEST")) {
					throw new IllegalStateException("Como o documento conferido adia atualização de estoque, a TOP da devolução também deve adiar.\nTOP usada: " + topVO.asBigDecimal("CODTIPOPER") + " - " + topVO.asString("DESCROPER"));
				}
			}
		}
		
		novaCab.setProperty("DTALTER", null); 		
		novaCab.setProperty("DTNEG", new Timestamp((new Date()).getTime()));
		novaCab.setProperty("DTENTSAI", new Timestamp((new Date()).getTime()));
		novaCab.setProperty("HRENTSAI", null);
		novaCab.setProperty("DTMOV", new Timestamp((new Date()).getTime()));
		novaCab.setProperty("HRMOV", null);
		novaCab.setProperty("HRMOV", null);
		novaCab.setProperty("NUMNOTA", BigDecimal.ZERO);
		
		novaCab.setProperty("CODEMP", cabVO.asBigDecimal("CODEMP"));	  
		novaCab.setProperty("CODEMPNEGOC", cabVO.asBigDecimal("CODEMPNEGOC"));
		
		// Every field in this list is cleared, NUNOTA among them, and the primary key is cleared
		// below. DTENTSAI, set above, ends up null because it is in the list.
		String[] camposParaAnular = {"VOLUME", "QTDVOL", "CHAVENFE", "CHAVECTE", "CODMAQ", "DANFE", "DTENTSAI", "DTFATUR", 
		  "DHPROTOC", "DHREGDPEC", "NULOTECTE", "NULOTENFE", "NULOTENFSE", "NUMALEATORIO", "NUMALEATORIOCTE", "NUMCOTACAO", 
		  "NUMNFSE", "NUMPROTOC", "NUMPROTOCCTE", "NUMREGDPEC", "NUNOTA", "NUNOTAPEDFRET", "TPEMISNFE", "TPEMISCTE", 
		  "TPEMISNFSE", "SITUACAOCTE", "STATUSCTE", "STATUSNFE", "STATUSNFSE", "DHTIPVENDA", "COMGER", "NUREM", "INDPRESNFCE"};
		
		 for (String nomeCampo : camposParaAnular) {
		    novaCab.setProperty(nomeCampo, null);
		 } 
		
		novaCab.setPrimaryKey(null);	
		return novaCab;
			
	}
	
	/**
	 * True when the model reached through CabecalhoNotaModelo has an operation type whose ATUALEST
	 * is B; false when there is no model.
	 */
	private boolean topModeloDeDevolucaoBaixaEstoque() {
		DynamicVO modeloDevolucaoVO = configConferenciaVO.asDymamicVO("CabecalhoNotaModelo");

		if (modeloDevolucaoVO != null) {
			DynamicVO topModeloDevolucaoVO = modeloDevolucaoVO.asDymamicVO("TipoOperacao");
			return "B".equals(topModeloDevolucaoVO.asString("ATUALEST"));
		}

		return false;
	}
	
	/**
	 * True when the second model relation has an operation type whose ATUALEST is E; false when
	 * there is no model.
	 */
	private boolean topModeloPedidoComplementarEntraEstoque() {
		DynamicVO modeloPedidoComplVO = configConferenciaVO.asDymamicVO("Cabe\u00e7alhoNotaModelo2");

		if (modeloPedidoComplVO != null) {
			DynamicVO topModeloPedidoComplVO = modeloPedidoComplVO.asDymamicVO("TipoOperacao");
			return "E".equals(topModeloPedidoComplVO.asString("ATUALEST"));
		}

		return false;
	}
	
	/**
	 * Reads STATUS from the conference the header points to; null when the header has no
	 * NUCONFATUAL.
	 */
	public String getStatusConferenciaAtual() throws Exception {
		String status = null;	
		BigDecimal numConferencia = cabVO.asBigDecimal("NUCONFATUAL");
		if (numConferencia != null) {
			PersistentLocalEntity conferenciaEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoConferencia", new Object[] {numConferencia});
			DynamicVO conferenciaVO = (DynamicVO) conferenciaEntity.getValueObject();
			status = conferenciaVO.asString("STATUS");
		}		
		return status;
	}	
	
	/**
	 * Writes the status on the current conference record. With finalizar and approvals in use
	 * (LIBCORTE E), it first deletes the unreleased event-64 requests (DHLIB null) on the table
	 * that matches TIPOLIBERACAO. After saving, status F also runs atualizaCorteItens.
	 */
	public void atualizarStatusConferencia(String status, boolean finalizar) throws Exception {
		PersistentLocalEntity conferenciaEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoConferencia", new Object[] {cabVO.asBigDecimal("NUCONFATUAL")});
		DynamicVO conferenciaVO = (DynamicVO) conferenciaEntity.getValueObject();
		conferenciaVO.setProperty("STATUS", status);
		
	
		if (finalizar) {
			if(usaLiberacaoLimites && ConferenciaHelper.EXIGIR_SEMPRE.equals(configConferenciaVO.asString("LIBCORTE"))) {
				FinderWrapper finder = new FinderWrapper("LiberacaoLimite", "this.NUCHAVE = ? AND this.TABELA = ? and this.EVENTO = 64 AND this.DHLIB IS NULL ");
				if (ConferenciaHelper.UMA_POR_ITEM_DIVERGENTE.equals(configConferenciaVO.asString("TIPOLIBERACAO"))) {
					finder.setFinderArguments(new Object[] { cabVO.asBigDecimal("NUCONFATUAL"), "TGFCOI2" });
					dwfEntityFacade.removeByCriteria(finder);
				} else {
					finder.setFinderArguments(new Object[] { cabVO.asBigDecimal("NUCONFATUAL"), "TGFCON2" });
					dwfEntityFacade.removeByCriteria(finder);
				}
			}	
		}
		conferenciaEntity.setValueObject((EntityVO) conferenciaVO);	
	  	
		if (STATUS_FINALIZADA_OK.equals(status)) {
			atualizaCorteItens();
		}
	}	
	
	
	/**
	 * For each note item with something counted, stores that count as QTDCORTE in HistoricoCorte,
	 * keyed by conference and item sequence. An existing row is updated; otherwise a new one is
	 * created.
	 */
	private void gerarHistoricoCorte() throws Exception {
		Collection itens = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.SEQUENCIA > 0 AND this.QTDCONFERIDA > 0", new Object[] { cabVO.asBigDecimal("NUNOTA") }));

		Iterator ite = itens.iterator();
		while (ite.hasNext()) {
			DynamicVO itemVO = (DynamicVO) ite.next();
			DynamicVO historicoCorteVO = null;
			PersistentLocalEntity historicoCorteEntity = null;
			
			try {
				historicoCorteEntity = dwfEntityFacade.findEntityByPrimaryKey("HistoricoCorte", new Object[] {cabVO.asBigDecimal("NUCONFATUAL"), itemVO.asBigDecimal("SEQUENCIA")});
				historicoCorteVO = (DynamicVO) historicoCorteEntity.getValueObject();
			} catch (FinderException e) {
				historicoCorteVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("HistoricoCorte");
				historicoCorteVO.setProperty("NUCONF", cabVO.asBigDecimal("NUCONFATUAL"));
		        historicoCorteVO.setProperty("SEQNOTA", itemVO.asBigDecimal("SEQUENCIA"));
			}
			
			historicoCorteVO.setProperty("QTDCORTE", itemVO.asBigDecimal("QTDCONFERIDA"));	        
			
			if (historicoCorteEntity == null) {
				dwfEntityFacade.createEntity("HistoricoCorte", (EntityVO) historicoCorteVO);				
			} else {
				historicoCorteEntity.setValueObject((EntityVO) historicoCorteVO);
			}			
		}
	}
		
	//Atualiza quantidades dos itens da nota que foram finalizados sem o corte...
	public boolean atualizaCorteItens() throws Exception {
		// Copies the history quantity back into QTDCONFERIDA for this note's items whose count is
		// zero or null; items that have a count are left alone. Returns true when the conference
		// has any history row, even if no item changed.
		Collection cortes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("HistoricoCorte", "this.NUCONF = ?", new Object[] { cabVO.asBigDecimal("NUCONFATUAL") }));
		
		boolean notaPossuiCorte = false;
		
		Iterator ite = cortes.iterator();
		while (ite.hasNext()) {
			DynamicVO corteVO = (DynamicVO) ite.next();

			Collection itens = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.SEQUENCIA = ? AND (this.QTDCONFERIDA = 0 OR this.QTDCONFERIDA IS NULL)", 
				new Object[] { cabVO.asBigDecimal("NUNOTA"), corteVO.asBigDecimal("SEQNOTA") }));

			if (!itens.isEmpty()) {
				PersistentLocalEntity itemNotaEntity = (PersistentLocalEntity) itens.iterator().next();
				DynamicVO itemNotaVO = (DynamicVO) itemNotaEntity.getValueObject();
				itemNotaVO.setProperty("QTDCONFERIDA", corteVO.asBigDecimal("QTDCORTE"));
				itemNotaEntity.setValueObject((EntityVO) itemNotaVO);
			}
				
			notaPossuiCorte = true;
		}
		
		return notaPossuiCorte;
	}
	
	
	/**
	 * Lists the named lots of lot-controlled products that were counted beyond what was ordered
	 * for that lot, with the excess as quantity. E.g. lot A ordered 5 and counted 8 gives 3. The
	 * no-lot row (' '), exact matches and shortfalls are skipped. The caller supplies and closes
	 * the session.
	 */
	public Collection<LoteConferencia> getLotesDisponiveis(JdbcWrapper jdbc) throws Exception {
		Collection<LoteConferencia> lotes = new ArrayList<LoteConferencia>();
		
		// Sem configuração de conferência não há lotes a listar
		if (this.configConferenciaVO == null) {
			return lotes;
		}
		
		NativeSql sql = getQueryConferencia(jdbc, null, null);
		ResultSet rs = sql.executeQuery();
		
		while (rs.next()) {
			if (!"L".equals(rs.getString("TIPCONTEST"))) {
				continue;
			}
			
			String controle = ComercialUtils.trimControleEstoque(rs.getString("CONTROLE"));
			if ((rs.getDouble("QTDPEDIDO") == rs.getDouble("QTDCONFERIDA")) || " ".equals(controle)) {
				continue;
			}
			
			BigDecimal qtdConf = rs.getBigDecimal("QTDCONFERIDA").subtract(rs.getBigDecimal("QTDPEDIDO"));
			if (qtdConf.compareTo(BigDecimal.ZERO) > 0) {
				LoteConferencia lote = new LoteConferencia();
				lote.setCodProd(rs.getBigDecimal("CODPROD"));
				lote.setQtd(qtdConf);
				lote.setLote(controle);
				lotes.add(lote);
			}
		}
		
		return lotes;
	}
	
	/**
	 * Maps an empty divergence list to F and anything else to D; the wrapper is closed here.
	 */
	public String verificarConferenciaFinalizada() throws Exception {
		JdbcWrapper jdbc = null;
		Collection<InfoProdutoConferencia> lista;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			lista = getListaProdutosDivergentes(jdbc, false);		
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
		return lista.isEmpty() ? STATUS_FINALIZADA_OK : STATUS_FINALIZADA_DIVERGENTE;
	}	
	
	/**
	 * True when the summed pending quantity (ordered − delivered − counted) is positive. The sum
	 * covers items with SEQUENCIA above zero whose product is not excluded from checking. An item
	 * counts only if it is pending or its note's movement type is V, C, D, E or T. A null sum
	 * counts as zero.
	 */
	public boolean existeProdutosSujeitosAConferencia(JdbcWrapper jdbc, BigDecimal nuNota) throws Exception {

		boolean existeProdutoQueExigeConferencia = false;

		NativeSql nSql = new NativeSql(jdbc);

		StringBuilder strSql = new StringBuilder();

		strSql.append("   SELECT                    ");
		strSql.append("     SUM(ITE.QTDNEG - ITE.QTDENTREGUE - ITE.QTDCONFERIDA) AS QTDPEDIDO ");
		strSql.append("   FROM                      ");
		strSql.append("     TGFITE ITE              ");
		strSql.append("     INNER JOIN TGFPRO PRO ON(PRO.CODPROD = ITE.CODPROD)               ");
		strSql.append("   WHERE                     ");
		strSql.append("     ITE.NUNOTA = :NUNOTA    ");
		strSql.append("     AND nullValue(PRO.EXCLUIRCONF,'N') = 'N'                          ");
		strSql.append("     AND ITE.SEQUENCIA > 0   ");
		strSql.append("     AND (ITE.PENDENTE = 'S' OR EXISTS (SELECT 1 FROM TGFCAB CB1 WHERE CB1.NUNOTA = ITE.NUNOTA AND CB1.TIPMOV IN ('V', 'C', 'D', 'E', 'T')))  ");

		nSql.appendSql(strSql.toString());
		nSql.setNamedParameter("NUNOTA", nuNota);

		ResultSet rs = nSql.executeQuery();

		if (rs.next()) {
			BigDecimal qtdPedido = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("QTDPEDIDO"));
			if (qtdPedido.compareTo(BigDecimal.ZERO) > 0) {
				existeProdutoQueExigeConferencia = true;
			}
		}
		
		rs.close();

		return existeProdutoQueExigeConferencia;
	}

	
	/**
	 * Adds up the conference query per product and trimmed lot, keeping query order through the
	 * LinkedHashMap. Counted and ordered quantities are summed, and MINSEQ keeps the last row's
	 * value for each key. With carregaDescrProduto, description and complement are loaded once per
	 * key. The caller supplies the session; the query's resources are released here.
	 */
	public Collection<InfoProdutoConferencia> getListaProdutosConferidos(JdbcWrapper jdbc, boolean carregaDescrProduto) throws Exception {
		NativeSql sql = getQueryConferencia(jdbc, null, null);
		ResultSet rs = sql.executeQuery();
				
		Map<String,InfoProdutoConferencia> produtos = new LinkedHashMap<String,InfoProdutoConferencia>();
		
		while(rs.next()) {
			BigDecimal codProd = rs.getBigDecimal("CODPROD");
			String controle = ComercialUtils.trimControleEstoque(rs.getString("CONTROLE"));
			// The key joins the product and trimmed lot, e.g. 100_L1, or 100_ followed by a space
			// for the row without lot.
			String chave = codProd + "_" + controle;
			InfoProdutoConferencia item = produtos.get(chave);
			if (item == null) {
				item = new InfoProdutoConferencia();
		 		item.codProd = codProd;
		 		item.tipControle = rs.getString("TIPCONTEST");
		 		item.controle = controle;
		 		if (carregaDescrProduto) {
		 			DynamicVO produtoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Produto", new Object[] {item.codProd});
		 			item.descricaoProduto = produtoVO.asString("DESCRPROD");
		 			item.complementoDescricao = produtoVO.asString("COMPLDESC");
		 		}	
		 		produtos.put(chave, item);
			}
	 		item.qtdConf	= BigDecimalUtil.getValueOrZero(item.qtdConf).add(rs.getBigDecimal("QTDCONFERIDA"));
	 		item.qtdPedido	= BigDecimalUtil.getValueOrZero(item.qtdPedido).add(rs.getBigDecimal("QTDPEDIDO"));	
	 		item.minseq		= rs.getBigDecimal("MINSEQ");
		}
		
		NativeSql.releaseResources(sql);

		//Esse bloco de código entende que chaves "produto_lote" são iguais a "produto_ "
		if(configConferenciaVO.asBoolean("EXPLODIRLOTE")) {
			// With lot explosion, excess counted on a named lot is moved onto the same product's
			// ordered quantity without lot. The lot's ordered total and the no-lot row's counted
			// total each grow by min(no-lot ordered, excess). E.g. no-lot ordered 10 and counted
			// 0, lot A ordered 2 and counted 5: both gain 3, so lot A matches and the no-lot row
			// shows 3 of 10.
			for(InfoProdutoConferencia item : produtos.values()) {
				if("L".equals(item.tipControle) && !" ".equals(item.controle)) {
					InfoProdutoConferencia semLote = produtos.get(item.codProd + "_ ");
					if(semLote != null && semLote.qtdPedido.compareTo(BigDecimal.ZERO) > 0) {
						BigDecimal dif = item.qtdConf.subtract(item.qtdPedido);
						if (dif.compareTo(BigDecimal.ZERO) > 0) {
							BigDecimal saldo = BigDecimalUtil.min(semLote.qtdPedido, dif);
							semLote.qtdConf = semLote.qtdConf.add(saldo);
							item.qtdPedido = item.qtdPedido.add(saldo);
							item.usouLoteGenerico = true;
							semLote.usouLoteGenerico = true;
						}
					}
				}
			}
		}
		
	 	return produtos.values();
	 }
	 
	 
	/**
	 * The same list without entries whose counted total equals the ordered one; they are removed
	 * through the iterator of the map's values view.
	 */
	public Collection<InfoProdutoConferencia> getListaProdutosDivergentes(JdbcWrapper jdbc, boolean carregaDescrProduto) throws Exception {
		Collection<InfoProdutoConferencia> lista = getListaProdutosConferidos(jdbc, carregaDescrProduto);
		
		Iterator<InfoProdutoConferencia> ite = lista.iterator();
		while (ite.hasNext()) {
			InfoProdutoConferencia info = (InfoProdutoConferencia) ite.next();
			if (info.qtdConf.compareTo(info.qtdPedido) == 0) {
				ite.remove();
			}
		}
		
		return lista;
	}
	
	
	/**
	 * XML list of divergent products with their descriptions, in aggregation order; the session is
	 * opened and closed here.
	 */
	public Element getProdutosDivergentes(DynamicVO cabVO) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			
			Collection<InfoProdutoConferencia> lista = getListaProdutosDivergentes(jdbc, true);
			Element produtos = new Element("produtos");
					
			Iterator<InfoProdutoConferencia> ite = lista.iterator();
			
			while (ite.hasNext()) {
				InfoProdutoConferencia infoProduto = (InfoProdutoConferencia) ite.next();
				
				Element produto = new Element("produto");
				XMLUtils.addCDATAContentElement(produto, "CODPROD", infoProduto.codProd.toString());	
				XMLUtils.addCDATAContentElement(produto, "DESCRPROD", StringUtils.getNullAsEmpty(infoProduto.descricaoProduto));	
				XMLUtils.addCDATAContentElement(produto, "COMPLDESC", StringUtils.getNullAsEmpty(infoProduto.complementoDescricao));	
				XMLUtils.addCDATAContentElement(produto, "CONTROLE", infoProduto.controle);	
				XMLUtils.addCDATAContentElement(produto, "QTDCONFERIDA", BigDecimalUtil.getValueOrZero(infoProduto.qtdConf).toString());	
				XMLUtils.addCDATAContentElement(produto, "QTDPEDIDO", BigDecimalUtil.getValueOrZero(infoProduto.qtdPedido).toString());
				produtos.addContent(produto);
			}
			
			return produtos;
			
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
		
	}	
	
	/**
	 * XML list of counted products not yet fully packed into volumes. RESTANTE = counted − in
	 * volumes, listed only when positive. E.g. 12 counted and 10 in volumes gives RESTANTE 2.
	 */
	public Element getProdutosSemVolume() throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			
			NativeSql sql = new NativeSql(jdbc);
			
			sql.loadSql(getClass(), "ConferenciaHelper_produtosDisponiveis.sql");			
			sql.setNamedParameter("NUCONF", cabVO.asBigDecimal("NUCONFATUAL"));
			ResultSet rs = sql.executeQuery();
			
			Element produtos = new Element("produtos");
			
			while(rs.next()) {
				
				BigDecimal diferenca = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("QTDCONFERIDA")).subtract(BigDecimalUtil.getValueOrZero(rs.getBigDecimal("QTDVOLUME")));
				
				if (diferenca.doubleValue() > 0) {
					Element produto = new Element("produto");
					
					DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { rs.getBigDecimal("CODPROD") });
					XMLUtils.addCDATAContentElement(produto, "CODPROD", produtoVO.asBigDecimal("CODPROD").toString());
					XMLUtils.addCDATAContentElement(produto, "DESCRPROD", StringUtils.getNullAsEmpty(produtoVO.asString("DESCRPROD")));
					XMLUtils.addCDATAContentElement(produto, "COMPLDESC", StringUtils.getNullAsEmpty(produtoVO.asString("COMPLDESC")));
					XMLUtils.addCDATAContentElement(produto, "CODVOL", rs.getString("CODVOL"));
					XMLUtils.addCDATAContentElement(produto, "CODBARRA", StringUtils.getNullAsEmpty(rs.getString("CODBARRA")));
					XMLUtils.addCDATAContentElement(produto, "CONTROLE", rs.getString("CONTROLE"));
					XMLUtils.addCDATAContentElement(produto, "RESTANTE", diferenca.toString());
					
					produtos.addContent(produto);
				}		
				
			}
			
			return produtos;
			
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
		
	}	
		

	/**
	 * XML list of all aggregated products with DIFERENCA = ordered − counted. Matching rows
	 * without lot are skipped; matching named lots are kept.
	 */
	public Element getDetalhesConferencia() throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			
			Collection<InfoProdutoConferencia> lista = getListaProdutosConferidos(jdbc, true);
			
			Iterator<InfoProdutoConferencia> iteProds = lista.iterator();
			
			Element produtos = new Element("produtos");
			
			while (iteProds.hasNext()) {
				InfoProdutoConferencia prod = (InfoProdutoConferencia) iteProds.next();		
				Element produto = new Element("produto");
				
				if (" ".equals(prod.controle) && prod.qtdConf.compareTo(prod.qtdPedido) == 0){
					continue;
				}
	
				BigDecimal qtdConf = BigDecimalUtil.getValueOrZero(prod.qtdConf);
				BigDecimal qtdPed = BigDecimalUtil.getValueOrZero(prod.qtdPedido);
				
				XMLUtils.addCDATAContentElement(produto, "CODPROD", prod.codProd.toString());	
				XMLUtils.addCDATAContentElement(produto, "DESCRPROD", StringUtils.getNullAsEmpty(prod.descricaoProduto));	
				XMLUtils.addCDATAContentElement(produto, "CONTROLE", prod.controle);	
				XMLUtils.addCDATAContentElement(produto, "QTDCONFERIDA", qtdConf.toString());
				XMLUtils.addCDATAContentElement(produto, "QTDPEDIDO", qtdPed.toString());
				XMLUtils.addCDATAContentElement(produto, "DIFERENCA", qtdPed.subtract(qtdConf).toString());
				produtos.addContent(produto);
			}
			
			return produtos;
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}	
	
	/**
	 * Excess of one named lot, as returned by getLotesDisponiveis.
	 */
	public static class LoteConferencia {
		private String lote;
		private BigDecimal codProd;
		private BigDecimal qtd;
		
		public String getLote() {
			return lote;
		}
		public void setLote(String lote) {
			this.lote = lote;
		}
		public BigDecimal getCodProd() {
			return codProd;
		}
		public void setCodProd(BigDecimal codProd) {
			this.codProd = codProd;
		}
		public BigDecimal getQtd() {
			return qtd;
		}
		public void setQtd(BigDecimal qtd) {
			this.qtd = qtd;
		}
	}
	
	/**
	 * Values per product and lot, built by getInfoProduto, getInfosProduto and
	 * getListaProdutosConferidos. Which fields are filled depends on the builder; qtdPedido, for
	 * one, is set only by the aggregation.
	 */
	public static class InfoProdutoConferencia {
		public BigDecimal codProd;
		public BigDecimal qtdConf;
		public BigDecimal qtdPedido;
		public BigDecimal minseq;
	 	public String codVol;
	 	public String controle;
	 	public String referencia;
	 	public String refForn;
	 	public String descricaoProduto;
	 	public String complementoDescricao;
	 	public String tipControle;
	 	/**
	 	 * Set on both a lot row and its product's no-lot row when excess was moved between them.
	 	 */
	 	public boolean usouLoteGenerico;
	 	
	 	public String toString() {
	 		return new StringBuilder()
	 			.append("\n-------\n")
	 			.append("CODPROD: ").append(codProd).append("\n")
	 			.append("QTDCONFERIDA: ").append(qtdConf).append("\n")
	 			.append("QTDPEDIDO: ").append(qtdPedido).append("\n")	
	 			.append("CONTROLE: ").append(controle).append("\n")
	 			.append("USOULTGENERICO: ").append(usouLoteGenerico).append("\n")
	 			.append("-------\n")
	 			.toString();
	 	}
	 }
	 
	 /**
	  * A conference with NUCONFORIG points to an earlier conference, which is what marks it as a
	  * recount here and in getQtdRecontagens.
	  */
	 public boolean isRecontagem() throws Exception {
		 DynamicVO conferenciaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoConferencia", new Object[] {cabVO.asBigDecimal("NUCONFATUAL")});
		 if (conferenciaVO.asBigDecimal("NUCONFORIG") != null) {
			 return true;
		 }
		 return false;
	 }
	 
	 /**
	  * True for movement types O and C.
	  */
	 public boolean isConferenciaEntrada() throws Exception {
		 return Arrays.asList("O","C").contains(cabVO.asString("TIPMOV"));
	 }	 
	 
	 /**
	  * True when any divergent product was counted below its ordered quantity.
	  */
	 public boolean existeConferenciaHaMenor() throws Exception {
		 boolean result = false;
		 JdbcWrapper jdbc = null;
		 try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			
			Collection<InfoProdutoConferencia> lista = getListaProdutosDivergentes(jdbc, false);
			Iterator<InfoProdutoConferencia> ite = lista.iterator();
			while (ite.hasNext()) {
				InfoProdutoConferencia info = (InfoProdutoConferencia) ite.next();
				if (info.qtdPedido.compareTo(info.qtdConf) > 0) {
					result = true;
					break;
				}
			}
			
		 } finally {
			 JdbcWrapper.closeSession(jdbc);
		 } 
		 
		 return result;
	 }
	 
	 /**
	  * True when any divergent product was counted above its ordered quantity.
	  */
	 public boolean existeConferenciaHaMaior() throws Exception {
		 boolean result = false;
		 JdbcWrapper jdbc = null;
		 try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			
			Collection<InfoProdutoConferencia> lista = getListaProdutosDivergentes(jdbc, false);
			Iterator<InfoProdutoConferencia> ite = lista.iterator();
			while (ite.hasNext()) {
				InfoProdutoConferencia info = (InfoProdutoConferencia) ite.next();
				if (info.qtdPedido.compareTo(info.qtdConf) < 0) {
					result = true;
					break;
				}
			}
			
		 } finally {
			 JdbcWrapper.closeSession(jdbc);
		 } 
		 
		 return result;
	 }
	 
	 public int getQtdRecontagens() throws Exception {
		 return getQtdRecontagens(cabVO.asBigDecimal("NUCONFATUAL"));
	 }
	 
	 /**
	  * Counts the conferences in the NUCONFORIG chain, this one included. E.g. 3 → 2 → 1 gives 3.
	  */
	 private int getQtdRecontagens(BigDecimal nuConf) throws Exception {
		 int result = 1;
		 DynamicVO confVO =  (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoConferencia", new Object[] {nuConf});
		 if (confVO.asBigDecimal("NUCONFORIG") != null) {
			 result += getQtdRecontagens(confVO.asBigDecimal("NUCONFORIG"));
		 } 
		 return result;
	 }
	 
	 /**
	  * XML list of products excluded from checking whose QTDRESTANTE is still above zero;
	  * QTDVOLUMES is written as zero.
	  */
	 public Element getProdutosExcluidosConferencia() throws Exception {
			JdbcWrapper jdbc = null;
			try {
				jdbc = dwfEntityFacade.getJdbcWrapper();
				jdbc.openSession();
				NativeSql sql = new NativeSql(jdbc);
				sql.loadSql(getClass(), "ConferenciaHelper_sqlProdutosExcluidosConf.sql");
				sql.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
				sql.setNamedParameter("NUCONF", cabVO.asBigDecimal("NUCONFATUAL"));
				
				ResultSet rs = sql.executeQuery();
				
				Element produtos = new Element("produtos");
				
				while(rs.next()) {
					
					if (rs.getDouble("QTDRESTANTE") > 0) {
					
						Element produto = new Element("produto");
						XMLUtils.addCDATAContentElement(produto, "CODPROD", rs.getBigDecimal("CODPROD").toString());
						XMLUtils.addCDATAContentElement(produto, "DESCRPROD", StringUtils.getNullAsEmpty(rs.getString("DESCRPROD")));
						XMLUtils.addCDATAContentElement(produto, "CONTROLE", rs.getString("CONTROLE"));
						XMLUtils.addCDATAContentElement(produto, "QTDRESTANTE", rs.getBigDecimal("QTDRESTANTE").toString());
						XMLUtils.addCDATAContentElement(produto, "CODVOL", rs.getString("CODVOL"));	
						XMLUtils.addCDATAContentElement(produto, "COMPLDESC", StringUtils.getNullAsEmpty(rs.getString("COMPLDESC")));
						XMLUtils.addCDATAContentElement(produto, "QTDVOLUMES", BigDecimal.ZERO);	
											
						produtos.addContent(produto);
					}
				}
				
				rs.close();
				
				return produtos;
				
			} finally {
				JdbcWrapper.closeSession(jdbc);
			}
			
		}	
	 
	 /**
	  * True as soon as one row of the resource query has QTDRESTANTE above zero.
	  */
	 public boolean possuiApenasProdutosExcluidosConf() throws Exception {
			JdbcWrapper jdbc = null;
			boolean result = false;
			try {
				jdbc = dwfEntityFacade.getJdbcWrapper();
				jdbc.openSession();
				NativeSql sql = new NativeSql(jdbc);
				sql.loadSql(getClass(), "ConferenciaHelper_sqlVerificaProdutosExcluidosConf.sql");
				sql.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
				
				ResultSet rs = sql.executeQuery();
				
				while(rs.next()) {
					if (rs.getDouble("QTDRESTANTE") > 0) {
						result = true;
						break;
					}
				}
				
				rs.close();
				
				return result;
				
			} finally {
				JdbcWrapper.closeSession(jdbc);
			}		
		}	
	 
	 /**
	  * Re-evaluates a conference left in D or C; any other status raises an error naming its
	  * label. From C, cortar(true) runs again and the stored status is returned. From D the
	  * divergences are recomputed: if none remain, the status becomes Z when volume formation is
	  * D, and F with finalizing otherwise. If divergences remain, D is returned and nothing is
	  * written.
	  */
	 public String reprocessarConferencia() throws Exception {
		String status = getStatusConferenciaAtual();
		if (!STATUS_FINALIZADA_DIVERGENTE.equals(status) && !STATUS_AGUARDANDO_LIBERACAO_CORTE.equals(status)) {
			throw new Exception(String.format("Conferência não pode ser reprocessada no status atual.(Status: %s)", DESCRICAO_STATUS.get(status))); 
		} else if (STATUS_AGUARDANDO_LIBERACAO_CORTE.equals(status)) {
			cortar(true);
			status = getStatusConferenciaAtual();
		} else {
			status = verificarConferenciaFinalizada();
			if (STATUS_FINALIZADA_OK.equals(status)) {
				if(UMA_POR_ITEM_DIVERGENTE.equals(configConferenciaVO.asString("FORMACAOVOLUMES"))) {
			    	atualizarStatusConferencia(STATUS_AGUARDANDO_FINALIZACAO, false );
			    } else {
			    	atualizarStatusConferencia(status, true);
			    }
			}
		}	
		return status;
	 }	
	 
	 /**
	  * Before finishing, every product row must have as much in volumes as was counted; the first
	  * mismatch raises an error showing both quantities.
	  */
	 public void validarDiferencaEntreProdutosEVolume() throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();			
			
			NativeSql sql = getQueryQtdsVolumes(jdbc, null, null);
			ResultSet rs = sql.executeQuery();		
			
			while (rs.next()) {
				if (rs.getDouble("QTDCONFERIDA") != rs.getDouble("QTDVOLUME")) {
					throw new Exception(String.format("Não é possível finalizar a conferência, pois a quantidade de produtos em volumes não corresponde com a quantidade de produtos conferidos.\n(Qtd. conferida: %s, Qtd. em volumes: %s)", rs.getBigDecimal("QTDCONFERIDA"), rs.getBigDecimal("QTDVOLUME")));
				}
			}
					
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}
	 
	/**
	 * Looks for unreleased event-64 requests of this conference on either table, whatever
	 * TIPOLIBERACAO says.
	 */
	public boolean existemLiberacoesPendentes() throws Exception {
		FinderWrapper finder = new FinderWrapper("LiberacaoLimite", "this.NUCHAVE = ? AND this.TABELA IN('TGFCON2','TGFCOI2') and this.EVENTO = 64 AND this.DHLIB IS NULL ");
		finder.setFinderArguments(new Object[] { cabVO.asBigDecimal("NUCONFATUAL") });
		Collection liberacoes = dwfEntityFacade.findByDynamicFinder(finder);
		
		return !liberacoes.isEmpty();
	}

	/**
	 * Deletes the current conference and everything attached to it, and sets the note's counted
	 * quantities to zero. Returns false when there is no conference, and refuses while a
	 * complementary order or return note exists, listing them. Children go first (volume items,
	 * volumes, approval requests, cut history, details). The header's NUCONFATUAL is then cleared
	 * before the conference record is removed.
	 */
	public boolean excluirConferencia() throws Exception {
		if (cabVO.asBigDecimal("NUCONFATUAL") == null) {
			return false;
		}
		
		BigDecimal nuConfAtual = cabVO.asBigDecimal("NUCONFATUAL");
		
		String error = "Não é possível excluir a conferência para o documento " + cabVO.asBigDecimal("NUNOTA") + ". É necessário excluir o(s) seguinte(s) documento(s) antes:\n";
		boolean existemDocumentosAuxiliares = false;
		
		if (getPedidoComplementar().compareTo(BigDecimal.ZERO) != 0) {
			error += getPedidoComplementar() +"\n";
			existemDocumentosAuxiliares = true;
		} 	
		if (getNotaDevolucao().compareTo(BigDecimal.ZERO) != 0) {
			error += getNotaDevolucao(); 
			existemDocumentosAuxiliares = true;
		}	
		
		if (existemDocumentosAuxiliares) {
			throw new Exception(error);
		} 	
		
		
		FinderWrapper findItemVolumeConferencia = new FinderWrapper("ItemVolumeConferencia", "this.NUCONF = ? ");		
		findItemVolumeConferencia.setFinderArguments(new Object[] { nuConfAtual });
		dwfEntityFacade.removeByCriteria(findItemVolumeConferencia);		
		FinderWrapper findVolumeConferencia = new FinderWrapper("VolumeConferencia", "this.NUCONF = ? ");		
		findVolumeConferencia.setFinderArguments(new Object[] { nuConfAtual });
		dwfEntityFacade.removeByCriteria(findVolumeConferencia);		
		
		//Excluir LiberacaoLimite
		if (usaLiberacaoLimites && ConferenciaHelper.EXIGIR_SEMPRE.equals(configConferenciaVO.asString("LIBCORTE"))) {
			FinderWrapper findLibCorte = new FinderWrapper("LiberacaoLimite", "this.NUCHAVE = ? AND this.TABELA = ? and this.EVENTO = 64 ");

			if (ConferenciaHelper.UMA_POR_ITEM_DIVERGENTE.equals(configConferenciaVO.asString("TIPOLIBERACAO"))) {
				findLibCorte.setFinderArguments(new Object[] { nuConfAtual, "TGFCOI2" });
				dwfEntityFacade.removeByCriteria(findLibCorte);		
			} else {
				findLibCorte.setFinderArguments(new Object[] { nuConfAtual, "TGFCON2"});
				dwfEntityFacade.removeByCriteria(findLibCorte);		
			}
		}	
		
		//Excluir historico corte
		FinderWrapper findHistoricoCorte = new FinderWrapper("HistoricoCorte", "this.NUCONF = ? ");		
		findHistoricoCorte.setFinderArguments(new Object[] { nuConfAtual });
		dwfEntityFacade.removeByCriteria(findHistoricoCorte);		
		
		//Excluir itemconferencia.
		FinderWrapper findItemConferencia = new FinderWrapper("DetalhesConferencia", "this.NUCONF = ? ");		
		findItemConferencia.setFinderArguments(new Object[] { nuConfAtual });
		dwfEntityFacade.removeByCriteria(findItemConferencia);			
		
		// Remove numconfatual no cabecalhonota.
		PersistentLocalEntity notaEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { cabVO.asBigDecimal("NUNOTA") });
		DynamicVO notaVO        = (DynamicVO) notaEntity.getValueObject();	
		notaVO.setProperty("NUCONFATUAL", null);
		notaEntity.setValueObject((EntityVO) notaVO);		
		
		// Excluir cabecalhoconferencia
		FinderWrapper findCabConferencia = new FinderWrapper("CabecalhoConferencia", "this.NUCONF = ? ");		
		findCabConferencia.setFinderArguments(new Object[] { nuConfAtual });
		dwfEntityFacade.removeByCriteria(findCabConferencia);	
		
		//Passar quantidades dos itens da nota para Zero.
		Collection itens = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.QTDCONFERIDA > ?", new Object[] { cabVO.asBigDecimal("NUNOTA"), BigDecimal.ZERO }));
		
		if (itens != null) {
			Iterator ite = itens.iterator();
			while (ite.hasNext()) {
				PersistentLocalEntity itemEntity = (PersistentLocalEntity) ite.next();
				DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
				itemVO.setProperty("QTDCONFERIDA", BigDecimal.ZERO);
				itemEntity.setValueObject((EntityVO) itemVO);
			}		
			
			return true; 
		} else {
			return true;
		}
	}	
	 
	/**
	 * Display status of a note. Without a conference: null when the operation type has no checking
	 * configuration or nothing needs checking; AC when the note is ready at the configured moment;
	 * AL otherwise. With a conference: its STATUS, prefixed with R for a recount unless it is C, R
	 * or Z (e.g. F becomes RF).
	 */
	public static String getStatusConferencia(DynamicVO cabVO) throws Exception {
		String status = null;
		
		DynamicVO conferenciaVO = cabVO.asDymamicVO("CabecalhoConferencia");
		if (conferenciaVO == null) {
			DynamicVO configConferVO = cabVO.asDymamicVO("TipoOperacao.ConfiguracaoConferencia");
			if (configConferVO != null && existeProdutoParaConferir(cabVO.asBigDecimal("NUNOTA"))) {
				// Ready means confirmed (STATUSNOTA L) for moment F, or released (LIBCONF S) for
				// moment C.
				if (("L".equals(cabVO.asString("STATUSNOTA")) && ANTES_DO_FATURAMENTO.equals(configConferVO.asString("MOMENTOCONFERENCIA"))) ||
					("S".equals(cabVO.asString("LIBCONF")) && ANTES_DA_CONFIRMACAO.equals(configConferVO.asString("MOMENTOCONFERENCIA")))) {
					
					status = AGUARDANDO_CONFERENCIA;
				} else {
					status = AGUARDANDO_LIBERACAO_CONFERENCIA;
				}
			}
		} else {
			status = conferenciaVO.asString("STATUS");
			
			if ("C-R-Z".indexOf(status) == -1 && conferenciaVO.asInt("NUCONFORIG") != 0) {
				status = "R" + status;
			}
		    //Nota confirmada e finalizada com múltiplas entregas volta a aguardar conferência
			if ("L".equals(cabVO.asString("STATUSNOTA")) && (STATUS_FINALIZADA_OK.equals(status) || "RF".equals(status))) {
				DynamicVO configConferenciaVO = cabVO.asDymamicVO("TipoOperacao.ConfiguracaoConferencia");
				if (configConferenciaVO != null && ANTES_DO_FATURAMENTO.equals(configConferenciaVO.asString("MOMENTOCONFERENCIA")) && 
					"S".equals(configConferenciaVO.asString("MULTENTREGAS")) && "S".equals(cabVO.asString("LIBCONF"))) {
				
					status = AGUARDANDO_CONFERENCIA;
				}
			}	
		}	
		
		return status;
	}	

	/**
	 * True when the note has at least one item whose product is not excluded from checking and
	 * which is pending or belongs to a note with movement type V, C, D, E or T; it opens and
	 * closes its own session.
	 */
	private static boolean existeProdutoParaConferir(BigDecimal nuNota) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql("\tSELECT 1 ");
			sql.appendSql(" FROM TGFITE ITE ");
			sql.appendSql(" WHERE  ");
			sql.appendSql("   ITE.NUNOTA = :NUNOTA ");
			sql.appendSql("   AND (ITE.PENDENTE = 'S' OR EXISTS (SELECT 1 FROM TGFCAB CB1 WHERE CB1.NUNOTA = ITE.NUNOTA AND CB1.TIPMOV IN ('V', 'C', 'D', 'E', 'T'))) ");
			sql.appendSql("   AND EXISTS(SELECT 1 ");
			sql.appendSql("              FROM TGFPRO PROD ");
			sql.appendSql("              WHERE (PROD.EXCLUIRCONF IS NULL OR PROD.EXCLUIRCONF = 'N') ");
			sql.appendSql("                 AND PROD.CODPROD = ITE.CODPROD) ");
			sql.setNamedParameter("NUNOTA", nuNota);
			ResultSet rs = sql.executeQuery();
			return rs.next();
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	
	public static BigDecimal getVolumePadrao(BigDecimal codProd, String controle, String codVol, BigDecimal qtdConferida) throws Exception {
		BigDecimal qtdVolumePadrao = qtdConferida;
		
		DynamicVO volumeAlternativoVO = null;
		if (codVol != null) {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			
			try {
				
				volumeAlternativoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("VolumeAlternativo", new Object[] { codProd, codVol, controle });
				
			} catch (FinderException finderException) {
				
				DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { codProd });
				
				if ("I-S".indexOf(prodVO.asString("TIPCONTEST")) == -1) {
					try {
						volumeAlternativoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("VolumeAlternativo", new Object[] { codProd, codVol, " " });
					} catch (FinderException ex) { } 
				} 
			}
			
				
			if (volumeAlternativoVO != null) {
				ConversorUnidadeProduto conversor = new ConversorUnidadeProduto();
				conversor.configurarPeloVolumeAlternativoVO(volumeAlternativoVO);
				qtdVolumePadrao = conversor.converte(qtdConferida, true);
			}
		}
		
		return qtdVolumePadrao;
	}
	
	/**
	 * True when some item's product is not excluded from checking and either some item is pending
	 * or the movement type does not require pending items. The two conditions may be met by
	 * different items.
	 */
	public static boolean itensParticipamConferencia(BigDecimal nuNota) throws Exception {	
		Collection itens = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.SEQUENCIA > 0", new Object[] { nuNota }));
		
		boolean existeProdutoQueExigeConferencia = false;
		boolean existeItemPendente = false;
		boolean exigeItemPendenteParaTipMov = exigeItemPendenteParaTipMov(nuNota);
		
		Iterator iteItens = itens.iterator();
		while (iteItens.hasNext()) {
			DynamicVO itemVO = (DynamicVO) iteItens.next();
			DynamicVO produtoVO =  itemVO.asDymamicVO("Produto");
			
			if (!"S".equals(produtoVO.asString("EXCLUIRCONF"))) {
				existeProdutoQueExigeConferencia = true;
			}	
			
			if ("S".equals(itemVO.asString("PENDENTE"))) {
				existeItemPendente = true;
			}
		}
	
		if (existeProdutoQueExigeConferencia && (existeItemPendente || !exigeItemPendenteParaTipMov)) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Movement types O and P require pending items; a null note number gives false.
	 */
	private static boolean exigeItemPendenteParaTipMov(BigDecimal nuNota) throws Exception {
		
		boolean exigeItemPendente = false;
		
		if (nuNota != null) {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
			
			exigeItemPendente = "O-P".indexOf(cabVO.asString("TIPMOV")) > -1;
		}
		
		return exigeItemPendente;
	}

	/**
	 * Writes gross weight (flagged as manual) and volume count on the note header when they are
	 * given and not empty. The volume count is also stored on conference numConf, which is saved
	 * before the header.
	 */
	public void atualizaPesoVolNota(BigDecimal nuNota, BigDecimal numConf, BigDecimal peso, BigDecimal qtdVol) throws Exception {
		PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });
		DynamicVO notaVO = (DynamicVO) cabEntity.getValueObject();
		if (notaVO != null) {
			if (!BigDecimalUtil.isEmpty(peso)) {
				notaVO.setProperty("PESOBRUTO", peso);
				notaVO.setProperty("PESOBRUTOMANUAL", "S");
			}
			if (!BigDecimalUtil.isEmpty(qtdVol)) {
				notaVO.setProperty("QTDVOL", qtdVol);
				PersistentLocalEntity conferenciaEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoConferencia", new Object[] { numConf });
				DynamicVO conferenciaVO = (DynamicVO) conferenciaEntity.getValueObject();
				conferenciaVO.setProperty("QTDVOL", qtdVol);
				conferenciaEntity.setValueObject((EntityVO) conferenciaVO);
			}
			cabEntity.setValueObject((EntityVO) notaVO);
		}
	}
}
