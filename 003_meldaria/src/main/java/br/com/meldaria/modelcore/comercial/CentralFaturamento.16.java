package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.centrais.KitIndependenteHelper;
import br.com.meldaria.modelcore.comercial.nfe.NFeUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.NumeracaoNotaHelper;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Iterator;
import java.util.Map;

@SuppressWarnings({ "deprecation" })
public class CentralFaturamento {
	private BigDecimal seq;
	private ConfiguracaoFaturamento cfg;
	private DynamicVO cabOrigemVO;
	private DynamicVO topFaturaVO;

	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	private String statusNota;
	private boolean paramEditMPSomaApenasKit;
	private boolean paramConfKitInd;
	private boolean paramEditMPSomaExt;
	private boolean transfVendaCompra;
	private boolean paramInibeValidacaoMP;
	private String serieEspecifica;

	private Map<String, Object> valoresMandatoriosFaturamento;

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void inicializaItemNota(ResultSet queSomaIte, DynamicVO itemVO, DynamicVO cabVO) throws Exception {
		seq = seq.add(BigDecimal.ONE);

		EntityDAO finDAO = dwfEntityFacade.getDAOInstance("ItemNota");
		Map fieldsDescriptors = finDAO.getSQLProvider().getPersistentFieldsByName();
		Iterator iterator = fieldsDescriptors.entrySet().iterator();

		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();
			String fieldName = (String) entry.getKey();

			Object value;
			// A key "Item.<field>" in valoresMandatoriosFaturamento always wins over the result
			// set, even when the mapped value is null.
			if (valoresMandatoriosFaturamento.containsKey("Item." + fieldName)) {
				value = valoresMandatoriosFaturamento.get("Item." + fieldName);
			} else {
				EntityPropertyDescriptor epd = (EntityPropertyDescriptor) entry.getValue();
				value = finDAO.getColumnFromResultSet(queSomaIte, epd, fieldName);
			}

			itemVO.setProperty(fieldName, value);
		}

		DynamicVO prodVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
				new Object[] { itemVO.getProperty("CODPROD") });

		// Validation is skipped only when paramInibeValidacaoMP is on and USOPROD is "D".
		if ((!paramInibeValidacaoMP) || (!"D".equals(itemVO.asString("USOPROD")))) {
			validarProduto(cabVO.asBigDecimal("CODTIPOPER"), itemVO.asBigDecimal("CODPROD"),
					prodVO.asBigDecimal("CODGRUPOPROD"), itemVO.asBigDecimal("CODLOCALORIG"));
		}

		tratarDescontoNegativoComoDestaqueDeNota(cabVO, itemVO);

		if ("D".equals(cabVO.asString("TIPMOV"))) {
			itemVO.setProperty("NUTAB", null);
		}

		if (topFaturaVO.asInt("ATUALTRANSG") == 0) {
			itemVO.setProperty("GRUPOTRANSG", null);
		} else if (itemVO.getProperty("GRUPOTRANSG") == null) {
			itemVO.setProperty("GRUPOTRANSG", prodVO.getProperty("GRUPOTRANSG"));
		}

		itemVO.setProperty("NUNOTA", cabVO.getProperty("NUNOTA"));
		itemVO.setProperty("SEQUENCIA", seq);

		// CODTRIB is forced to zero unless CALCICMS is "D" or "B". With those, a zero CODTRIB
		// becomes null unless taxes are copied.
		if ((!"D".equals(topFaturaVO.asString("CALCICMS"))) && (!"B".equals(topFaturaVO.asString("CALCICMS")))) {
			itemVO.setProperty("CODTRIB", BigDecimal.ZERO);
		} else if ((itemVO.asInt("CODTRIB") == 0) && (!precisaCopiarImpostos())) {
			itemVO.setProperty("CODTRIB", null);
		}
		itemVO.setProperty("CODCFO", BigDecimal.ZERO);

		itemVO.setProperty("ORIGPROD", null);

		if ((!cfg.isInterCompany())
				|| ((!"D".equals(cabVO.asString("TIPMOV")) || (!"V".equals(topFaturaVO.asString("TIPMOV"))))
						&& ((!"V".equals(cabVO.asString("TIPMOV")))
								|| (!"P".equals(topFaturaVO.asString("TipMov")))))
				&& (cabOrigemVO.asInt("CODEMP") != cabVO.asInt("CODEMP"))) {
			itemVO.setProperty("CODEMP", cabVO.getProperty("CODEMP"));
		}

		if ("X".equals(this.statusNota)) {
			itemVO.setProperty("STATUSNOTA", "P");
		} else {
			itemVO.setProperty("STATUSNOTA", cabVO.asString("STATUSNOTA"));
		}

		if ("R".equals(topFaturaVO.asString("ATUALEST"))) {
			itemVO.setProperty("RESERVA", "S");
		} else {
			itemVO.setProperty("RESERVA", "N");
		}

		boolean isSomaPrecoKit = false;

		if (this.paramConfKitInd) {
			KitIndependenteHelper kitInd = new KitIndependenteHelper(itemVO.asBigDecimal("Produto.CODCONFKIT"));
			isSomaPrecoKit = kitInd.isSomaPrecoCompAoKit();
		}

		if ((this.paramEditMPSomaApenasKit) || (isSomaPrecoKit)) {
			if (("D".equals(cabVO.asString("TIPMOV"))) && ("D".equals(itemVO.asString("USOPROD")))) {
				itemVO.setProperty("USOPROD", "M");
			}
		}

		if ((!this.paramConfKitInd) && (this.paramEditMPSomaExt)) {
			if (("P".equals(cabVO.asString("TIPMOV"))) && ("D".equals(itemVO.asString("USOPROD")))) {
				itemVO.setProperty("USOPROD", "R");
			}
		}

		// This replaces any USOPROD change made by the two kit rules above.
		if (this.transfVendaCompra) {
			itemVO.setProperty("USOPROD", ComercialUtils.getUsoProd(prodVO.asBigDecimal("CODPROD"),
					cabVO.asBigDecimal("CODEMP"), cabVO.asString("TIPMOV")));
		}

		// With status "X" the stock factor is zero. Otherwise ATUALEST "B" gives -1, "R" or "E"
		// gives 1, and anything else gives 0.
		if ("X".equals(this.statusNota)) {
			itemVO.setProperty("ATUALESTOQUE", BigDecimal.ZERO);
		} else if (ComercialUtils.usaAutalestMP(itemVO.asString("USOPROD"), itemVO.asString("RESERVA"))) {
			itemVO.setProperty("ATUALESTOQUE", topFaturaVO.getProperty("ATUALESTMP"));
		} else {

			BigDecimal atualEst = null;

			if ("B".equals(topFaturaVO.asString("ATUALEST")))
				atualEst = BigDecimal.valueOf(-1L);
			else if (("R".equals(topFaturaVO.asString("ATUALEST")))
					|| ("E".equals(topFaturaVO.asString("ATUALEST")))) {
				atualEst = BigDecimal.ONE;
			} else {
				atualEst = BigDecimal.ZERO;
			}

			itemVO.setProperty("ATUALESTOQUE", atualEst);
		}

		// This must run after ATUALESTOQUE is set, since it reads that value. Deferred items
		// become pending ("P") with no stock movement, which adiarAtualizacaoEstoque later sees.
		if ((("S".equals(topFaturaVO.asString("ADIARATUALEST")))) && (!"L".equals(itemVO.asString("STATUSNOTA")))
				&& (itemVO.asInt("ATUALESTOQUE") != 0) && ("N".equals(itemVO.asString("RESERVA")))) {
			itemVO.setProperty("STATUSNOTA", "P");
			itemVO.setProperty("ATUALESTOQUE", BigDecimal.ZERO);
		}

		// Third-party stock is kept only when ATUALESTTERC is not "N", USOPROD is not "S" and the
		// operation is not a complement. Deferred items always end with TERCEIROS "N".
		if ((!"N".equals(topFaturaVO.asString("ATUALESTTERC")))
				&& (!"S".equals(itemVO.asString("USOPROD")))
				&& (!("S".equals(topFaturaVO.asString("COMPLEMENTO"))))) {
			if (("P".equals(topFaturaVO.asString("ATUALESTTERC")))
					|| ("T".equals(topFaturaVO.asString("ATUALESTTERC")))) {
				if (adiarAtualizacaoEstoque(itemVO)) {
					itemVO.setProperty("TERCEIROS", "N");
					itemVO.setProperty("ATUALESTTERC", "N");
				} else {
					itemVO.setProperty("TERCEIROS", "S");
					itemVO.setProperty("ATUALESTTERC", topFaturaVO.asString("ATUALESTTERC"));
				}

			} else if (adiarAtualizacaoEstoque(itemVO)) {
				itemVO.setProperty("TERCEIROS", "N");
				itemVO.setProperty("ATUALESTTERC", "N");
			} else {

				ComercialUtils.preparaAtualizaoEstoqueTerceirosItemNota(itemVO, cabVO.asBigDecimal("CODPARC"),
						topFaturaVO.asString("ATUALESTTERC"), dwfEntityFacade);
			}

		} else {

			itemVO.setProperty("TERCEIROS", "N");
			itemVO.setProperty("ATUALESTTERC", "N");
		}

		/*
		 * Numeracao automatica de lote para materia-prima controlada por lote
		 */
		if (("S".equals(topFaturaVO.asString("MPNUMAUTLOTE"))) && ("L".equals(prodVO.asString("TIPCONTEST")))
				&& ("M".equals(prodVO.asString("USOPROD")))) {
			// When the stock update is deferred, or ADIARATUALEST is anything but "N", CONTROLE
			// gets a single space instead of a generated lot number.
			if (("N".equals(topFaturaVO.asString("ADIARATUALEST")))) {
				itemVO.setProperty("CONTROLE", NumeracaoNotaHelper.buscarNroLoteMPAutom());
			} else {
				itemVO.setProperty("CONTROLE", " ");
			}
		}

		if (("L".equals(prodVO.asString("TIPCONTEST"))) && ("S".equals(prodVO.asString("USASTATUSLOTE")))) {
			if (!(StringUtils.isEmpty(topFaturaVO.asString("STATUSBAIXAEST")))) {
				itemVO.setProperty("STATUSLOTE", topFaturaVO.asString("STATUSBAIXAEST"));
			} else {
				itemVO.setProperty("STATUSLOTE", "N");
			}
		} else {
			itemVO.setProperty("STATUSLOTE", "N");
		}

		itemVO.setProperty("PENDENTE", cabVO.asString("PENDENTE"));
		itemVO.setProperty("FATURAR", "S");
		itemVO.setProperty("QTDCONFERIDA", BigDecimal.ZERO);
		itemVO.setProperty("QTDENTREGUE", BigDecimal.ZERO);
		itemVO.setProperty("QTDWMS", BigDecimal.ZERO);
		itemVO.setProperty("QTDFIXADA", BigDecimal.ZERO);
		itemVO.setProperty("VLRTROCA", BigDecimal.ZERO);
		itemVO.setProperty("SEQUENCIAFISCAL", null);

		DynamicVO empresaVO = cabVO.asDymamicVO("Empresa");
		DynamicVO parceiroVO = cabVO.asDymamicVO("Parceiro");

		// CSOSN 400 is applied only when none is set, on an entry ("E") from a Simples-opting
		// company with a non-Simples partner.
		if ((itemVO.asInt("CSOSN") == 0) && ("E".equals(cabVO.asString("TIPMOV")))
				&& (NFeUtils.ehEmpresaOptantePeloSimples(empresaVO)) && ("N".equals(parceiroVO.asString("SIMPLES")))) {
			itemVO.setProperty("CSOSN", new BigDecimal(400));
		}

		// The item's reserved series moves to serieEspecifica and is cleared on the item. Each
		// call overwrites it, so only the last item's value remains.
		this.serieEspecifica = itemVO.asString("NRSERIERESERVA");
		itemVO.setProperty("NRSERIERESERVA", null);
	}

	// True only when the operation defers stock, the item is pending and it is not a reservation.
	private boolean adiarAtualizacaoEstoque(DynamicVO itemVO) {
		return ("S".equals(topFaturaVO.asString("ADIARATUALEST"))) && ("P".equals(itemVO.asString("STATUSNOTA")))
				&& ("N".equals(itemVO.asString("RESERVA")));
	}
}
