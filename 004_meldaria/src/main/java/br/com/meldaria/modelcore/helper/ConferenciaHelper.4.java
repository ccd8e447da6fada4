package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.jape.vo.VOProperty;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.TipoOperacaoVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import javax.ejb.FinderException;

/**
 * Generates the complementary order or return note from a conferred document (cabVO), using the
 * model notes set in configConferenciaVO.
 */
public class ConferenciaHelper {

	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	private DynamicVO configConferenciaVO;
	private DynamicVO cabVO;
	private DynamicVO topVO;
		
    private void geraPedidoComplementar(Collection<DynamicVO> itensPedidoComplementar) throws Exception {

		try {
			// Monta o cabeçalho do pedido complementar a partir da nota modelo configurada
			DynamicVO modeloVO = this.gerarCabApartirDeUmModelo(true);

			// Grava uma nota de pedido complementar a partir do modelo
			CACHelper cacHelper = new CACHelper();
			CACHelper.setupContext(ServiceContext.getCurrent());
			cacHelper.incluirAlterarCabecalho(ServiceContext.getCurrent(), PrePersistEntityState.build(dwfEntityFacade,
					"CabecalhoNota", modeloVO, null, null));

			// Atualiza o CabecalhoConferencia.NUPEDCOMP com o NUNOTA do pedido gerado
			PersistentLocalEntity entityConferencia = null;
			try {
				entityConferencia = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoConferencia",
						new Object[] { cabVO.asBigDecimalOrZero("NUCONFATUAL") });
			} catch (FinderException e) {
				// The conference is marked "D" before the error is raised. The outer catch rewraps
				// the error, keeping only its message text.
				this.atualizarStatusConferencia("D", true);
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01300",
						new IllegalStateException("Não foi possível encontrar a conferência "
								+ cabVO.asBigDecimalOrZero("NUCONFATUAL") + " indicada para esta nota."));
			}

			DynamicVO conferenciaDocOrigemVO = (DynamicVO) entityConferencia.getValueObject();
			// NUNOTA was nulled in the clone, so this reads the number left on modeloVO by the
			// header insert above.
			conferenciaDocOrigemVO.setProperty("NUPEDCOMP", modeloVO.asBigDecimal("NUNOTA"));
			entityConferencia.setValueObject((EntityVO) conferenciaDocOrigemVO);

			// Inclui os itens no pedido
			Collection<PrePersistEntityState> itensPedido = new ArrayList<PrePersistEntityState>();
			DynamicVO itemVO;
			Iterator<DynamicVO> ite = itensPedidoComplementar.iterator();
			while (ite.hasNext()) {
				itemVO = (DynamicVO) ite.next();
				// Keys are cleared so each item is created as a new row under the new order rather
				// than updating the source item.
				itemVO.setProperty("NUNOTA", null);
				itemVO.setProperty("SEQUENCIA", null);
				itemVO.setPrimaryKey(null);
				itensPedido.add(PrePersistEntityState.build(dwfEntityFacade, "ItemNota", itemVO, null, null));
			}

			cacHelper.incluirAlterarItem(modeloVO.asBigDecimalOrZero("NUNOTA"),
					AuthenticationInfo.getCurrent(), itensPedido, true);
			// The status becomes "F" only after the header, the conference link and all items are
			// written.
			atualizarStatusConferencia("F", true);
		} catch (Exception e) {
			// Exceptions without a message get their own error code with only the generic text.
			if (e.getMessage() != null)
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01299", new Exception(
						"Erro na geração do pedido complementar.\n" + e.getMessage()));
			else
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01298",
						new Exception("Erro na geração do pedido complementar."));
		}
	}

	/**
	 * Fills zeroed tax, value and quantity defaults for a new item.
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

		// Any failure to read the logged user falls back to CODUSU zero.
		try {
			newIteVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
		} catch (Exception e) {
			newIteVO.setProperty("CODUSU", BigDecimal.ZERO);
		}

		newIteVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
	}

	private void geraNotaDevolucao(Collection<DynamicVO> itensNotaDevolucao) throws Exception {
		try {
			// The flag is set before the header is written so that it is in effect during
			// inclusion.
			JapeSession.putProperty("br.com.meldaria.documento.complementar.fila.conferencia", true);
			
			// Monta o cabeçalho da nota de devolução a partir da nota modelo configurada
			DynamicVO modeloVO = this.gerarCabApartirDeUmModelo(false);
			
			// This reads REFNFE from the most recent version of the model's TOP, the row with the
			// largest DHALTER for that CODTIPOPER.
			String buscarChaveNFeRef  = NativeSql.getString(
																"REFNFE", 
																"TGFTOP",
																"CODTIPOPER = ? AND DHALTER = (SELECT MAX(DHALTER) FROM TGFTOP T WHERE T.CODTIPOPER = TGFTOP.CODTIPOPER)",
																new Object[] { modeloVO.asBigDecimalOrZero("CODTIPOPER") }
															);
			
			// This is a substring test: a TIPMOV of D or E qualifies. The reference key is copied
			// only when the TOP's REFNFE is "S".
			if ( "D-E".indexOf(modeloVO.asString("TIPMOV")) > -1 && "S".equals(buscarChaveNFeRef) ) {
				modeloVO.setProperty("CHAVENFEREF", cabVO.asString("CHAVENFE"));	
			}
			
			// Grava uma nota de devolução a partir do modelo
			CACHelper cacHelper = new CACHelper();
			cacHelper.incluirAlterarCabecalho(ServiceContext.getCurrent(), PrePersistEntityState.build(dwfEntityFacade,
					"CabecalhoNota", modeloVO, null, null));

			// Atualiza o CabecalhoConferencia.NUNOTADEV com o NUNOTA da nota de devolução gerada
			PersistentLocalEntity entityConferencia = null;
			try {
				entityConferencia = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoConferencia",
						new Object[] { cabVO.asBigDecimalOrZero("NUCONFATUAL") });
			} catch (FinderException e) {
				// The conference is marked "D" before the error is raised. The outer catch keeps
				// this error as its cause.
				this.atualizarStatusConferencia("D", true);
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01302",
						new IllegalStateException("Não foi possível encontrar a conferência "
								+ cabVO.asBigDecimalOrZero("NUCONFATUAL") + " indicada para esta nota."));
			}

			DynamicVO conferenciaDocOrigemVO = (DynamicVO) entityConferencia.getValueObject();
			conferenciaDocOrigemVO.setProperty("NUNOTADEV", modeloVO.asBigDecimal("NUNOTA"));
			entityConferencia.setValueObject((EntityVO) conferenciaDocOrigemVO);

			// Inclui os itens na nota de devolução
			Collection<PrePersistEntityState> itensPedido = new ArrayList<PrePersistEntityState>();
			DynamicVO itemVO;
			ArrayList<BigDecimal> sequenciasOrigem = new ArrayList<BigDecimal>();
			Iterator<DynamicVO> ite = itensNotaDevolucao.iterator();

			while (ite.hasNext()) {
				itemVO = ((DynamicVO) ite.next());
				// The origin SEQUENCIA must be saved before it is nulled below, because it is
				// needed afterwards to link each returned item to its source item.
				sequenciasOrigem.add(itemVO.asBigDecimalOrZero("SEQUENCIA"));
				itemVO.setPrimaryKey(null);
				itemVO.setProperty("NUNOTA", null);
				itemVO.setProperty("SEQUENCIA", null);
				itensPedido.add(PrePersistEntityState.build(dwfEntityFacade, "ItemNota", itemVO, null, null));
			}

			cacHelper.incluirAlterarItem(modeloVO.asBigDecimalOrZero("NUNOTA"),
					AuthenticationInfo.getCurrent(), itensPedido, true);

			// Gera os relacionamentos entre a nota de origem e a nota de devolução
			Iterator<BigDecimal> iteSequencia = sequenciasOrigem.iterator();
			// Each returned item is linked to its origin note and sequence, with the item's QTDNEG
			// recorded as the quantity attended.
			Iterator<DynamicVO> ite1 = itensNotaDevolucao.iterator();
			while (ite1.hasNext()) {
				itemVO = ((DynamicVO) ite1.next());
				DynamicVO varVO = (DynamicVO) dwfEntityFacade
						.getDefaultValueObjectInstance("CompraVendavariosPedido");
				varVO.setProperty("NUNOTA", modeloVO.asBigDecimal("NUNOTA"));
				varVO.setProperty("SEQUENCIA", itemVO.asBigDecimal("SEQUENCIA"));
				varVO.setProperty("NUNOTAORIG", cabVO.asBigDecimal("NUNOTA"));
				// Both iterators walk the same collection in the same order, so the n-th saved
				// origin SEQUENCIA pairs with the n-th returned item.
				varVO.setProperty("SEQUENCIAORIG", iteSequencia.next());
				varVO.setProperty("QTDATENDIDA", itemVO.asBigDecimal("QTDNEG"));
				dwfEntityFacade.createEntity("CompraVendavariosPedido", (EntityVO) varVO);
			}

			atualizarStatusConferencia("F", true);
		} catch (Exception e) {
			String message = e.getMessage();
			Exception except = (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01301",
					new Exception("Erro na geração da nota de devolução.\n" + (message == null ? "" : message)));
			except.initCause(e);
			throw except;
		}
	}

	/**
	 * Returns the NUPEDCOMP of the first conference of this document whose order still exists as a
	 * CabecalhoNota. Numbers whose note is gone are skipped, and zero means none was found.
	 */
	public BigDecimal getPedidoComplementar() throws Exception {
		FinderWrapper finder = new FinderWrapper("CabecalhoConferencia", "this.NUNOTAORIG = ?",
				new Object[] { cabVO.asBigDecimalOrZero("NUNOTA") });
		Collection<PersistentLocalEntity> entitiesConferencia = dwfEntityFacade.findByDynamicFinder(finder);
		DynamicVO conferenciaDocOrigemVO;

		Iterator<PersistentLocalEntity> ite = entitiesConferencia.iterator();
		while (ite.hasNext()) {
			PersistentLocalEntity entityConferencia = ite.next();
			conferenciaDocOrigemVO = (DynamicVO) entityConferencia.getValueObject();
			if (conferenciaDocOrigemVO.asInt("NUPEDCOMP") != 0) {
				try {
					DynamicVO cabPedidoComplementarVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(
							"CabecalhoNota", Integer.valueOf(conferenciaDocOrigemVO.asInt("NUPEDCOMP")));
					return conferenciaDocOrigemVO.asBigDecimal("NUPEDCOMP");
				} catch (FinderException e) {
				}
			}
		}

		return BigDecimal.ZERO;
	}

	/**
	 * Returns the NUNOTADEV of the first conference of this document whose return note still
	 * exists. Missing notes are skipped, and zero means none was found.
	 */
	public BigDecimal getNotaDevolucao() throws Exception {
		FinderWrapper finder = new FinderWrapper("CabecalhoConferencia", "this.NUNOTAORIG = ?",
				new Object[] { cabVO.asBigDecimalOrZero("NUNOTA") });
		Collection<PersistentLocalEntity> entitiesConferencia = dwfEntityFacade.findByDynamicFinder(finder);
		DynamicVO conferenciaDocOrigemVO;

		Iterator<PersistentLocalEntity> ite = entitiesConferencia.iterator();
		while (ite.hasNext()) {
			PersistentLocalEntity entityConferencia = ite.next();
			conferenciaDocOrigemVO = (DynamicVO) entityConferencia.getValueObject();
			if (conferenciaDocOrigemVO.asInt("NUNOTADEV") != 0) {
				try {
					DynamicVO cabNotaDevolucaoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(
							"CabecalhoNota", Integer.valueOf(conferenciaDocOrigemVO.asInt("NUNOTADEV")));
					return conferenciaDocOrigemVO.asBigDecimal("NUNOTADEV");
				} catch (FinderException e) {
				}
			}
		}

		return BigDecimal.ZERO;
	}

	/**
	 * Consumes the open difference against this item's pending quantity, computed in double.
	 * Example: QTDNEG 10, QTDENTREGUE 2 and QTDCONFERIDA 3 give 5 pending. A difference of 8
	 * returns 3 and leaves the item untouched. A difference of 4 sets QTDNEG to 4 and the
	 * product's CODVOL, and returns zero.
	 */
	private BigDecimal getDiferencaNotaDevolucao(DynamicVO itemVO, BigDecimal qtdPedido,
			BigDecimal sequencia, BigDecimal diferenca) throws Exception {
		// Pendente = QTDNEG - QTDENTREGUE - QTDCONFERIDA
		BigDecimal qtdPendente = BigDecimal.valueOf(itemVO.asDouble("QTDNEG") - itemVO.asDouble("QTDENTREGUE")
				- itemVO.asDouble("QTDCONFERIDA"));

		if (diferenca.doubleValue() > qtdPendente.doubleValue()) {
			diferenca = diferenca.subtract(qtdPendente);
		} else {
			DynamicVO produtoVO = (DynamicVO) itemVO.asDymamicVO("Produto");
			itemVO.setProperty("QTDNEG", diferenca);
			itemVO.setProperty("CODVOL", produtoVO.asString("CODVOL"));
			diferenca = BigDecimal.ZERO;
		}
		
		return diferenca;
	}
 
	/**
	 * Builds an unsaved header by cloning the current document and overlaying the configured
	 * model. A zero or missing model number, or a model that cannot be found, raises
	 * IllegalStateException.
	 */
	private DynamicVO gerarCabApartirDeUmModelo(boolean ehPedidoComplemedntar) throws Exception {
		BigDecimal nuNotaModelo = BigDecimal.ZERO;

		if (ehPedidoComplemedntar) {
			nuNotaModelo = configConferenciaVO.asBigDecimalOrZero("MODNOTAPEDCOMPL");
			if (nuNotaModelo.compareTo(BigDecimal.ZERO) == 0) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01304",
						new IllegalStateException(
								"Não foi encontrado um modelo configurado para pedido complementar."));
			}
		} else {
			nuNotaModelo = configConferenciaVO.asBigDecimalOrZero("MODNOTADEVOLUCAO");
			if (nuNotaModelo.compareTo(BigDecimal.ZERO) == 0) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01303",
						new IllegalStateException("Não foi encontrado um modelo configurado para nota de devolução."));
			}
		}

		// Nova nota clonada do cabeçalho atual
		DynamicVO novaCab = cabVO.buildClone();
		
		DynamicVO modeloVO = null;
		try {
			PersistentLocalEntity entity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNotaModelo });
			modeloVO = (DynamicVO) entity.getValueObject();
		} catch (FinderException e) {
			if (ehPedidoComplemedntar)
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01306", new IllegalStateException(
						"Não foi possível encontrar o modelo para pedido complementar "
								+ configConferenciaVO.asBigDecimalOrZero("MODNOTAPEDCOMPL")));
			else
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01305", new IllegalStateException(
						"Não foi possível encontrar o modelo para a nota de devolução "
								+ configConferenciaVO.asBigDecimalOrZero("MODNOTADEVOLUCAO")));
		}

		// Copia do modelo os valores preenchidos (numéricos só quando diferentes de zero)
		Iterator ite = modeloVO.iterator();
		VOProperty property;
		while (ite.hasNext()) {
			property = (VOProperty) ite.next();
			String name = property.getName();
			Object value = (Object) modeloVO.getProperty(name);

			if (value != null) {
				try {
					// Non-numeric values fail this cast and are copied unconditionally in the
					// catch. Numeric zeros are skipped, so the clone keeps the original document's
					// value for those fields.
					BigDecimal bd = (BigDecimal) value;
					if (bd.compareTo(BigDecimal.ZERO) != 0) {
						novaCab.setProperty(name, value);
					}
				} catch (Exception e) {
					novaCab.setProperty(name, value);
				}
			}
		}

		// The value is zeroed because items are added only after the header is written.
		novaCab.setProperty("VLRNOTA", BigDecimal.ZERO);
		DynamicVO topDocModPedidoComplementarVO = modeloVO.asDymamicVO("TipoOperacao");

		// TIPMOV always comes from the model's TOP, overriding the cloned value.
		novaCab.setProperty("TIPMOV", topDocModPedidoComplementarVO.asString("TIPMOV"));
		novaCab.setProperty("STATUSNOTA", "P");

		// The check is on the model's value: when the model has none, the original document's
		// value is kept.
		if (modeloVO.asBigDecimalOrZero("CODTIPVENDA").compareTo(BigDecimal.ZERO) == 0) {
			novaCab.setProperty("CODTIPVENDA", cabVO.asBigDecimalOrZero("CODTIPVENDA"));
		}

		novaCab.setProperty("DHTIPVENDA", null);

		if (modeloVO.asBigDecimalOrZero("CODTIPOPER").compareTo(BigDecimal.ZERO) == 0) {
			novaCab.setProperty("CODTIPOPER", cabVO.asBigDecimalOrZero("CODTIPOPER"));
		}
		novaCab.setProperty("DHTIPOPER", null);

		// Only for returns: if the conferred document's TOP postpones stock update, the latest
		// version of the model's TOP must also postpone. No check is made when that TOP is not
		// found.
		if (!ehPedidoComplemedntar && cabVO.asDymamicVO("TipoOperacao").asBoolean("ADIARATUALEST")) {
			Collection<DynamicVO> top = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao",
					"this.CODTIPOPER = ? AND DHALTER = (SELECT MAX(DHALTER) FROM TGFTOP TPO WHERE TPO.CODTIPOPER = this.CODTIPOPER)",
					new Object[] { modeloVO.asBigDecimal("CODTIPOPER") }));
			if (top.size() > 0) {
				DynamicVO topVO = top.iterator().next();
				if (!topVO.asBoolean("ADIARATUALEST")) {
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01307",
							new IllegalStateException(
									"Como o documento conferido adia atualização de estoque, a TOP da devolução também deve adiar.\nTOP usada: "
											+ topVO.asBigDecimal("CODTIPOPER") + " - " + topVO.asString("DESCROPER")));
				}
			}
		}

		novaCab.setProperty("DTALTER", null);
		novaCab.setProperty("DTNEG", new Timestamp(new Date().getTime()));
		novaCab.setProperty("DTENTSAI", new Timestamp(new Date().getTime()));
		novaCab.setProperty("HRENTSAI", null);
		novaCab.setProperty("DTMOV", new Timestamp(new Date().getTime()));
		novaCab.setProperty("HRMOV", null);
		novaCab.setProperty("HRMOV", null);
		novaCab.setProperty("NUMNOTA", BigDecimal.ZERO);
		novaCab.setProperty("CODEMP", cabVO.asBigDecimal("CODEMP"));
		novaCab.setProperty("CODEMPNEGOC", cabVO.asBigDecimal("CODEMPNEGOC"));

		// These are cleared after the model overlay so that document keys, protocols and statuses
		// never carry over from either source. Clearing NUNOTA lets the header insert assign a new
		// number.
		String[] camposParaAnular = { "VOLUME", "QTDVOL", "CHAVENFE", "CHAVECTE", "CODMAQ", "DANFE", "DTENTSAI", "DTFATUR",
				"DHPROTOC", "DHREGDPEC", "NULOTECTE", "NULOTENFE", "NULOTENFSE", "NUMALEATORIO", "NUMALEATORIOCTE",
				"NUMCOTACAO", "NUMNFSE", "NUMPROTOC", "NUMPROTOCCTE", "NUMREGDPEC", "NUNOTA", "NUNOTAPEDFRET",
				"TPEMISNFE", "TPEMISCTE", "TPEMISNFSE", "SITUACAOCTE", "STATUSCTE", "STATUSNFE", "STATUSNFSE",
				"DHTIPVENDA", "COMGER", "NUREM", "INDPRESNFCE" };

		for (String nomeCampo : camposParaAnular) {
			novaCab.setProperty(nomeCampo, null);
		}

		// With no primary key, the header is persisted as a new note.
		novaCab.setPrimaryKey(null);

		return novaCab;
	}

	/**
	 * True only when the return model's TOP has ATUALEST "B". It is false when no model is linked.
	 */
	private boolean topModeloDeDevolucaoBaixaEstoque() {
		DynamicVO modeloDevolucaoVO = configConferenciaVO.asDymamicVO("CabecalhoNotaModelo");
		DynamicVO topModeloDevolucaoVO;

		if (modeloDevolucaoVO != null) {
			topModeloDevolucaoVO = modeloDevolucaoVO.asDymamicVO("TipoOperacao");
			return "B".equals(topModeloDevolucaoVO.asString("ATUALEST"));
		} else {
			return false;
		}
	}

	/**
	 * True only when the complementary order model's TOP has ATUALEST "E". It is false when no
	 * model is linked.
	 */
	private boolean topModeloPedidoComplementarEntraEstoque() {
		DynamicVO modeloPedidoComplVO = configConferenciaVO.asDymamicVO("CabeçalhoNotaModelo2");
		DynamicVO topModeloPedidoComplVO;

		if ((modeloPedidoComplVO != null)) {
			topModeloPedidoComplVO = modeloPedidoComplVO.asDymamicVO("TipoOperacao");
			return "E".equals(topModeloPedidoComplVO.asString("ATUALEST"));
		} else {
			return false;
		}
	}
	
	/**
	 * Returns null when the document has no current conference. A conference number that cannot be
	 * found raises FinderException.
	 */
	public String getStatusConferenciaAtual() throws Exception {
        String status = null;
        BigDecimal numConferencia = cabVO.asBigDecimal("NUCONFATUAL");

        if (numConferencia != null) {
            PersistentLocalEntity conferenciaEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoConferencia", new Object[] { numConferencia });
            DynamicVO conferenciaVO = (DynamicVO) conferenciaEntity.getValueObject();
            status = conferenciaVO.asString("STATUS");
        }

        return status;
    }
	
	/**
	 * The TOP is looked up by its composite key of code and DHALTER. When it is absent,
	 * IllegalArgumentException is raised instead of FinderException.
	 */
	public TipoOperacaoVO carregarTopVO(BigDecimal codTipOper, Timestamp dhAlter) throws Exception {
        PersistentLocalEntity entityTop = null;
        try {
        	EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            entityTop = dwfEntityFacade.findEntityByPrimaryKey("TipoOperacao", new Object[] { codTipOper, dhAlter });
        } catch (FinderException e) {
        }

        if (entityTop == null) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "WMS_E00593",
                    new IllegalArgumentException("Top " + codTipOper + " não encontrada."));
        }

        return (TipoOperacaoVO) ((DynamicVO) entityTop.getValueObject()).wrapInterface(TipoOperacaoVO.class);
    }
}
