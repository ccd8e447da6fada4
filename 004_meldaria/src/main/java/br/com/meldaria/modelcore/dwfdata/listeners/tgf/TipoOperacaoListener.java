/*
 * Persistence listener that adjusts and validates TipoOperacao (TOP) records before they are
 * written. beforeInsert stamps DHALTER and CODUSU, runs the ajustar* normalizers, then runs the
 * valida* checks, each of which aborts the write by throwing an exception registered through
 * SKError. beforeUpdate repeats most checks, runs some only when their fields change, and then
 * maintains dated versions of the same CODTIPOPER: it copies non-historical changes onto the older
 * rows and clones a new dated row when a historical field changes. beforeDelete blocks deleting a
 * TOP that another TOP uses for separation, and afterDelete removes every row sharing the code.
 * State is shared through JapeSession properties, notably the ajustando.tops.antigas flag that
 * makes nested updates of older versions skip all checks.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.DateTimeUtil;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.VOProperty;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.jape.wrapper.fluid.FluidUpdateVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.comercial.nfcom.TipoEmissaoNFCom;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.metadata.FieldOption;
import br.com.meldaria.modelcore.util.CheckoutUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.sascomm.SASComm;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Element;

/**
 * The before* hooks veto a write by throwing. The ajustar* helpers change the event's VO in place
 * rather than returning values, so later helpers in the same hook read the adjusted fields.
 */
public class TipoOperacaoListener extends PersistenceEventAdapter {

	/**
	 * Maps a BASENUMERACAO code to the ARQUIVO key that validarNfe looks up in TGFNUM; for example
	 * 'V' gives 'VENDA' and 'O' gives 'PEDCOM'. validarNfe builds its own keys for 'T' and 'I'
	 * instead of using those entries, and chaveNumeracao returns null for any code not listed.
	 */
	private static Map<String, String> mapBaseNumeracao;

	private static final String MODELO_NOTA_FISCAL_HTML_INVALIDO_PARA_NFSE = "br.com.meldaria.mgecom.modelo.nota.fiscal.html.invalido.nfse";
	private static final String VALIDAR_MODELO_NOTA_FISCAL = "validar.modelo.nota.fiscal";

	private static final String COMPRA = "C";
	private static final Integer MODELO_DOCUMENTO_CFE = Integer.valueOf(59);
    private static final String CODMODDOC = "CODMODDOC";
	/**
	 * Holds the same session key that beforeUpdate and replicarParaTopsAntigas write as a literal
	 * string; both spellings must stay identical for the nested-update skip to work.
	 */
	static final String AJUSTANDO_TOPS_ANTIGAS = "ajustando.tops.antigas";

	static {
		// Filled once when the class loads; no code in this class adds or removes entries
		// afterwards.
		mapBaseNumeracao = new LinkedHashMap<String, String>();

		mapBaseNumeracao.put("P", "PEDVEN");
		mapBaseNumeracao.put("V", "VENDA");
		mapBaseNumeracao.put("T", "TOP");
		mapBaseNumeracao.put("Q", "REQUIS");
		mapBaseNumeracao.put("D", "DEVVEN");
		mapBaseNumeracao.put("L", "LOTEPRODUC");
		mapBaseNumeracao.put("O", "PEDCOM");
		mapBaseNumeracao.put("C", "COMPRA");
		mapBaseNumeracao.put("E", "DEVCOM");
		mapBaseNumeracao.put("S", "SEMNUM");
		mapBaseNumeracao.put("I", "IMP");
		mapBaseNumeracao.put("A", "DAV");
	}

	public void beforeInsert(PersistenceEvent event) throws Exception {
		final DynamicVO newVO = (DynamicVO) event.getVo();

		// Runs first, on the values as submitted, before any ajustar step rewrites NFE,
		// COMPLEMENTO or BASENUMERACAO.
		this.validaCasosCausaRaiz(newVO);

		// The duplicate-code check runs only when the caller has marked the session as inserting a
		// new record.
		if (JapeSession.getProperty("inserindo.novo.registro") != null) {
			EntityFacade entity = EntityFacadeFactory.getDWFFacade();
			boolean desconsiderarRestricoesUsuario = JapeSession.getPropertyAsBoolean(
					"br.com.meldaria.modelcore.dwfdata.listeners.tgf.TipoOperacaoFinderListener.DESCONSIDERAR_RESTRICOES_USUARIO",
					false);
			// Forces the restriction-bypass flag on for the lookup, so the finder also sees TOPs
			// that the user's own restrictions would hide. The previous value is put back right
			// after the query.
			JapeSession.putProperty(
					"br.com.meldaria.modelcore.dwfdata.listeners.tgf.TipoOperacaoFinderListener.DESCONSIDERAR_RESTRICOES_USUARIO",
					desconsiderarRestricoesUsuario ? desconsiderarRestricoesUsuario : !desconsiderarRestricoesUsuario);
			FinderWrapper finderTop = new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?",
					new Object[] { newVO.asBigDecimal("CODTIPOPER") });
			Collection<PersistentLocalEntity> tops = entity.findByDynamicFinder(finderTop);
			JapeSession.putProperty(
					"br.com.meldaria.modelcore.dwfdata.listeners.tgf.TipoOperacaoFinderListener.DESCONSIDERAR_RESTRICOES_USUARIO",
					Boolean.valueOf(desconsiderarRestricoesUsuario));
			// Any row the finder returns for this CODTIPOPER aborts the insert with CORE_E02554.
			// The finder filters only on the code, so every dated version of that code counts.
			if (!tops.isEmpty()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02554",
						new Exception("Tipo de Operação com código " + newVO.asBigDecimal("CODTIPOPER")
								+ " já existe no banco de dados."));
			}
		}

		// Applies only when the SAS service is present. If the licence map holds none of the four
		// keys of either group, NFE may only be null, empty, 'M' or 'T'; for example NFE 'N' then
		// throws CORE_E02555.
		if (MGEUtils.isSasPresent()) {
			Map<String, Object> licences = SASComm.getLicensedProducts();
			boolean temNFe = (licences.containsKey("30610")) || (licences.containsKey("30337"))
					|| (licences.containsKey("20427")) || (licences.containsKey("20451"));
			boolean temNFCe = (licences.containsKey("30648")) || (licences.containsKey("30649"))
					|| (licences.containsKey("20481")) || (licences.containsKey("20488"));
			if ((!temNFe) && (!temNFCe)) {
				String nfe = newVO.asString("NFE");
				if ((nfe != null) && (!"".equals(nfe)) && (!"M".equals(nfe)) && (!"T".equals(nfe))) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02555",
							new Exception(
									"Você não possui o módulo de nota fiscal eletrônica, preencha o campo  NFE (Impressão) corretamente."));
				}
			}
		}

		// Uses the database clock so DHALTER agrees with other rows stamped by the server; the JVM
		// clock is the fallback when the query yields null.
		Timestamp horaAtualDB = DateTimeUtil
				.getCurrentDateTimeFromDB(event.getJdbcWrapper());
		if (horaAtualDB == null) {
			horaAtualDB = new Timestamp(System.currentTimeMillis());
		}

		// DHALTER is overwritten unless the session allows creating a TOP with a specific date.
		// DHALTER is also the version stamp that replicarParaTopsAntigas compares when it looks
		// for older rows.
		if (!JapeSession.getPropertyAsBoolean("br.com.meldaria.permite.criar.top.dt.especifica", Boolean.valueOf(false))) {
			newVO.setProperty("DHALTER", horaAtualDB);
		}

		// CODUSU always records the authenticated user, whatever value the client sent.
		newVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());

		// The normalizers run before the validators so the checks see corrected values. For
		// example, ajustarComplementoTop turns NFE 'C' into COMPLEMENTO 'S', and
		// validaTopComplemento then requires CALCICMS 'B'. Moving a validator above its normalizer
		// changes which TOPs pass.
		ajustarCalculoFaturamentoOs(newVO);
		ajustarCfoEntradaSaida(newVO);
		ajustarFaturamentoContratoPorPeso(newVO);
		ajustarBaseNumeracao(newVO);
		ajustarAtualizacaoEstoque(newVO);
		ajustarComplementoTop(newVO);
		ajustarRefNfeTop(newVO);
		ajustarNFCeTop(newVO);

		// Each validator throws on its first failed rule, so this order decides which message the
		// user sees when a TOP breaks several rules.
		validarFaturamento(newVO);
		validacaoGeral(newVO);
		validarCfos(newVO);
		validaNumeracaoTop(newVO);
		validaBaseNumeracao(newVO);
		validarAtualizacaoEstoque(newVO);
		validaSituacaoTributariaIpiEntrada(newVO);
		validaAtualizacaoFinanceiro(newVO);
		validaSaldoIndenizacao(newVO);
		validaTopDeTransferencia(newVO);
		validaTopPedidoDeFrete(newVO);
		validaTopComplemento(newVO);
		validaBaixaEstoqueTop(newVO);
		// The same rule set checks both referenced TOPs; only the label in the message differs.
		validaTopDeTroca(newVO.asBigDecimal("CODTIPOPERPENRET"), "TOP para NF-e Pendente de Retorno", newVO);
		validaTopDeTroca(newVO.asBigDecimal("CODTIPOPERDENEG"), "TOP para NF-e Denegada", newVO);
		validarNfe(newVO, event.getJdbcWrapper());

		validarTopCupomFiscal(newVO);
		verificaContratoPorPesoTop(newVO);
		validarNFCe(newVO);
		validarDAV(newVO);
		validaTopsBackorderAtendimento(newVO);
		validarTopCte(newVO);
		validaTopDeOrcamento(newVO);
		validaTopNFeEmissaoPropria(newVO);
		validarFreteExtraNotaProporcionalItens(newVO);
		validaTipoModalCTE(newVO);
		// Runs after the validators above. Checks such as the IPIEMBUT rule in validacaoGeral
		// therefore read TEMIPI as submitted, before this method forces it to 'N' for movement
		// types I, G, R and B.
		ajustarIcmsIpi(newVO);
		// A null ModifingFields limits the call to the ALTNFCONF reset; the re-evaluation flag
		// applies only on update.
		ajustaAlteracaoItemParcFat(newVO, null);
		validarModeloDadosAdicionaisParaNFSe(newVO);
		validarCTeTerceiro(newVO);
		validarAtualizaEstoque(newVO);
		// validarLayout clears an incompatible NULAYOUT instead of throwing, so it can change the
		// VO that is stored.
		this.validarLayout(event.getJdbcWrapper(), newVO);
		this.validarCODCFO(event.getJdbcWrapper(), newVO);

		validaCalculaFustFunttel(newVO);
		validaDestinacaoVerbaRebaixaCusto(newVO);
		
		validaCampoCalcIcmsRegTTS(newVO);
		validaCamposDeduzizIcmsAndCalculaPisCofins(newVO);
		validaCodModDocSimplificado(newVO);
		
		final JdbcWrapper jdbc = event.getJdbcWrapper();
		// The kit-checkout propagation runs only when the checkout module is detected on this
		// connection.
		if (CheckoutUtil.temCheckoutInstalado(jdbc)) {
			kitCheckout(newVO, jdbc);
		}
	}

	/**
	 * Copies the new TOP's TIPOIMPKIT into TIPOIMPKITFOX of every company whose model note,
	 * referenced from TGFEMP.NUNOTAMODFX, uses this TOP code.
	 */
	private void kitCheckout(DynamicVO newVO, JdbcWrapper jdbc) {
		ResultSet buscaTopEmp = null;
		ResultSet rCodEmp = null;
		NativeSql topEmp = null;
		NativeSql sqlCodEmp = null;
		// Opens its own JapeSession handle, which the finally block closes together with the
		// statements.
		JapeSession.SessionHandle hnd = JapeSession.open();

		try {

			topEmp = new NativeSql(jdbc);
			topEmp.appendSql(" SELECT CODTIPOPER, CODEMP FROM TGFCAB ");
			topEmp.appendSql(" WHERE NUNOTA IN (SELECT NUNOTAMODFX FROM TGFEMP) ");

			// Reads every model note referenced by TGFEMP and compares its TOP in Java, so a
			// company is updated once for each matching row.
			buscaTopEmp = topEmp.executeQuery();
			while (buscaTopEmp.next()) {
				if (buscaTopEmp.getBigDecimal(1).compareTo(newVO.asBigDecimal("CODTIPOPER")) == 0) {

					BigDecimal codEmp = buscaTopEmp.getBigDecimal(2);

					JapeWrapper empresaDAO = JapeFactory.dao("EmpresaFinanceiro");
					((FluidUpdateVO) ((FluidUpdateVO) empresaDAO.prepareToUpdateByPK(new Object[] { codEmp })
							.set("TIPOIMPKITFOX", newVO.asString("TIPOIMPKIT")))).update();
				}
			}

		} catch (Exception e) {
			// The stack trace is printed and the exception swallowed, so a failed propagation
			// never aborts the insert of the TOP itself.
			e.printStackTrace();
		} finally {
			JdbcUtils.closeResultSet(buscaTopEmp);
			JdbcUtils.closeResultSet(rCodEmp);
			NativeSql.releaseResources(topEmp);
			NativeSql.releaseResources(sqlCodEmp);
			JapeSession.close(hnd);
		}
	}


	/**
	 * Called only from beforeUpdate. A TOP with document model 59 must have both CODMODNF and
	 * CODMODCFECANC set; either one null raises a warning-level error.
	 */
	private void validaPreenchimentoModeloImpressaoEModeloCancelamento(DynamicVO newVO) throws MGEModelException {
		if (newVO.asInt("CODMODDOC") == MODELO_DOCUMENTO_CFE.intValue()
				&& (newVO.asBigDecimal("CODMODNF") == null || newVO.asBigDecimal("CODMODCFECANC") == null)) {
			String msgErr = "Para Modelo de Documento 59 - Cupom Fiscal Eletrônico,\ndevem ser informados os campos: \nModelo de impressão de Nota fiscal, \nModelo de impressão de cancelamento CF-e";
			throw (MGEModelException) SKError.registry(TSLevel.WARNING, "-", new MGEModelException(msgErr));
		}
	}

	/**
	 * Both checks depend on system parameters, so with the parameters off this method does
	 * nothing.
	 */
	private void validaCasosCausaRaiz(DynamicVO newVO) throws Exception {
		this.validaNumeracaoAutomatica(newVO);
		this.validaDevolucaoViaDocProprio(newVO);
	}

	private void validaDevolucaoViaDocProprio(DynamicVO newVO) throws Exception {
		// Gated by a parameter. With it on, a return TOP (TIPMOV 'D' or 'E') with NFE 'N', model
		// 55 and REFNFE other than 'S' throws CORE_E06107; for example TIPMOV 'D', NFE 'N', model
		// 55, REFNFE 'N' is rejected.
		if (MGECoreParameter.getParameterAsBoolean("mgecom.valida.nf.dev.sem.documento.referenciado")) {
			StringBuilder msg = new StringBuilder();

			if ((("D".equals(newVO.asString("TIPMOV"))) || ("E".equals(newVO.asString("TIPMOV"))))
					&& ("N".equals(newVO.asString("NFE"))) && 55 == newVO.asInt("CODMODDOC")
					&& (!"S".equals(newVO.asString("REFNFE")))) {
				msg.append(
						"Este cadastro se refere a uma devolução de emissão própria, mas o campo \"Buscar NF de origem p/ referenciar na NFe\" está desmarcado. ");
				msg.append(
						"Se este campo ficar desmarcado, pode haver rejeição da nota, pois a SEFAZ exige esta informação");
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06107", new Exception(msg.toString()));
			}
		}
	}

	/**
	 * Gated by a parameter, and only TOPs with NUMSOMAUT other than 'S' are checked. Conventional,
	 * imported or third-party NFE values, or a model other than 55 and 65, fail only for a sale
	 * (TIPMOV 'V') whose NFSE is not 'M'. Every other case, an electronic NFE with model 55 or 65,
	 * always throws CORE_E06108.
	 */
	private void validaNumeracaoAutomatica(DynamicVO newVO) throws Exception {
		if (MGECoreParameter.getParameterAsBoolean("valida.configuracao.num.automatica.na.top")) {

			StringBuilder msg = new StringBuilder();

			if (!"S".equals(newVO.asString("NUMSOMAUT"))) {
				if (("M".equals(newVO.asString("NFE")) || "E".equals(newVO.asString("NFE")))
						|| ("T".equals(newVO.asString("NFE")))
						|| (55 != newVO.asInt("CODMODDOC") && 65 != newVO.asInt("CODMODDOC"))) {
					if (("V".equals(newVO.asString("TIPMOV")) && !"M".equals(newVO.asString("NFSE")))) {

						msg.append(
								"Para TOP Configurada com campo NFS-e diferente de \"Convencional (Não Usa NFS-e)\" a numeração da Nota deve ser automática. ");
						msg.append(
								"Marque a opção \"Numeração somente automática\" e use a base de numeração \"Venda\".");

						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06108",
								new Exception(msg.toString()));
					}
				} else {
					// The model's label comes from the data dictionary option whose value equals
					// the code's text; if no option matches, the message shows an empty
					// description.
					String description = "";
					final Collection<FieldOption> options = DataDictionaryUtils.getFieldOptions("TGFTOP", "CODMODDOC");

					for (FieldOption fieldOption : options) {
						// asBigDecimalOrZero turns a null model into "0" before comparing it with
						// the option values.
						if (newVO.asBigDecimalOrZero("CODMODDOC").toString().equals(fieldOption.getValue())) {
							description = fieldOption.getDescription();
						}
					}

					msg.append("Para TOP Configurada com Modelo de Documento ").append(description)
							.append(" e o campo NF-e diferente de ");
					msg.append(
							"\"Convencional (Não Usa NF-e)\", \"Import. Doc.(Emissão Própria)\" e \"Terceiros\" a numeração da Nota deve ser automática. ");
					msg.append(
							"Marque a opção \"Numeração somente automática\" e use a base de numeração \"Venda\" ou \"Devolução de venda\".");

					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06108",
							new Exception(msg.toString()));
				}
			}
		}
	}

	/**
	 * Runs only inside a session flagged as simplified TOP registration. For each name in fields
	 * that the VO holds with a non-zero value, it counts TGFCFO rows with that CODCFO and throws
	 * CORE_E06109 when none exist, naming the field by its dictionary description.
	 */
	private void validarCODCFO(JdbcWrapper jdbc, DynamicVO topVO) throws Exception {
		if ((JapeSession.getCurrentSession() != null) &&
				(JapeSession.getPropertyAsBoolean("mgecom.cadastro.simplificado.top", Boolean.FALSE)) ) {
			
			String[] fields = new String[] { "CODCFO_ENTRADA,CODCFO_COMBUST_LUBRIF,CODCFO_ENTRADA_FORA,CODCFO_SAIDA,CODCFO_SAIDA_FORA,CODCFO_TERC,CODCFPS" };
			NativeSql queExisteCODCFO = null;
			try {
				queExisteCODCFO = new NativeSql(jdbc);
				// The statement is reused across loop iterations; only the CODCFO parameter
				// changes between executions.
				queExisteCODCFO.setReuseStatements(true);
				queExisteCODCFO.appendSql("SELECT COUNT(1) AS QTD FROM TGFCFO WHERE CODCFO = :CODCFO");

				EntityDAO topDAO = EntityFacadeFactory.getDWFFacade().getDAOInstance("TipoOperacao");
				Map<String, EntityPropertyDescriptor> epds = topDAO.getSQLProvider().getAllFieldsByName();

				for (String fieldName : fields) {
					if ((topVO.containsProperty(fieldName)) &&
							(!BigDecimalUtil.isEmpty(topVO.asBigDecimalOrZero(fieldName)))) {
						queExisteCODCFO.setNamedParameter("CODCFO", topVO.asBigDecimalOrZero(fieldName));

						ResultSet rs = null;
						try {
							rs = queExisteCODCFO.executeQuery();
							if ((!rs.next()) || (rs.getInt("QTD") <= 0)) {
								EntityPropertyDescriptor epd = (EntityPropertyDescriptor) epds.get(fieldName);
								// When the field has no property descriptor, a missing CFOP is not
								// reported.
								if (epd != null) {
									StringBuffer msg = new StringBuffer();
									msg.append("O valor informado para o campo ")
											.append(epd.getField().getDescription()).append("(");
									msg.append(topVO.asBigDecimalOrZero(fieldName))
											.append(") não existe na base de dados. Verifique o cadastro de CFOP.");

									throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06109",
											new Exception(msg.toString()));
								}
							}
						} finally {
							// Each iteration closes its own result set, so the reused statement
							// can run again.
							JdbcUtils.closeResultSet(rs);
						}
					}

				}

			} finally {

				NativeSql.releaseResources(queExisteCODCFO);
			}
		}
	}

	/**
	 * NFE 'E' (own-issue electronic invoice) requires CALCICMS 'B'; any other calculation mode
	 * throws CORE_E02556.
	 */
	private void validaTopNFeEmissaoPropria(DynamicVO newVO) throws Exception {
		if (("E".equals(newVO.asString("NFE")) && (!"B".equals(newVO.asString("CALCICMS"))))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02556", new Exception(
					"TOP de NF-e de Emissão Própria deve ter o \"Cálculo de ICMS, IPI e ISS\" do tipo \"Não calcula e digita\"."));
		}
	}

	/**
	 * Air modal '2' is accepted only with model 67, or with model 57 when TIPOCTE is 'P' or 'T'.
	 * For example modal '2', model 57 and TIPOCTE 'N' fails the second clause and throws.
	 */
	private void validaTipoModalCTE(DynamicVO newVO) throws Exception {
		if (("2".equals(newVO.asString("TIPMODALCTE")) && newVO.asInt("CODMODDOC") != 67 && newVO.asInt("CODMODDOC") != 57)
				|| ("2".equals(newVO.asString("TIPMODALCTE")) && newVO.asInt("CODMODDOC") == 57 && !ehSimplificadoOuSubstituicaoSimplificado(newVO))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02556", new Exception(
					"O Modal CT-e só pode ser '02 - Aéreo' \"se o Modelo de Documento for igual a 67-CT-e OS ou 57-CT-e se o Tipo de Emissão CT-e for 5 ou 6.\""));
		}
	}

	private void validarFreteExtraNotaProporcionalItens(DynamicVO topVO) throws Exception {
		// The two frete-extra flags are mutually exclusive; both 'S' throws CORE_E06985.
		if ("S".equals(topVO.asString("STPROPFRETEEXT")) && "S".equals(topVO.asString("CALCSTFRTXTNOTPROP"))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06985", new Exception("Os campos \"para Frete Extra\" e \"Calc. ICMS/ST extra nota p/ frete extra nota proporcional aos itens\" estão assinalados. Selecione apenas uma das opções."));
		}
	}

	private void validaTopAnulacaoCTe(DynamicVO vo) throws Exception {
		// A cancellation CT-e TOP (CTE 'N', TIPOCTE 'A') must have ATUALEST 'N'.
		if (("N".equals(vo.asString("CTE"))) && ("A".equals(vo.asString("TIPOCTE"))) && (!"N".equals(vo.asString("ATUALEST")))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02557", new Exception("TOP de anulação de CT-e não pode atualizar estoque."));
		}
	}

	private void validaTopCTeSimplificada(DynamicVO vo) throws Exception {
		String tipoCTe = vo.asString("TIPOCTE");
		// Applies only to the simplified CT-e issue types 'T' and 'P'; other TIPOCTE values skip
		// every check here.
		if ("T".equals(tipoCTe) || "P".equals(tipoCTe)) {
			int tipoServico = vo.asInt("TIPSERVCTE");
			String tipoModal = vo.asString("TIPMODALCTE");
			// The service type must lie in 0..2 and the modal must be "1", "2" or "3"; for example
			// service 3 or modal "4" fails.
			boolean isTipoServicoValido = tipoServico >= 0 && tipoServico <= 2;
			boolean isTipoModalValido = StringUtils.isNotEmpty(tipoModal) && Arrays.asList("1", "2", "3").contains(tipoModal);
			if (!"T".equals(vo.asString("CTE"))
			|| !isTipoServicoValido
			|| !isTipoModalValido) {
				// This error is a plain Exception and is not registered through SKError, unlike
				// most checks in this listener.
				throw new Exception("Somente será possivel selecionar as opções 5 - CT-e Simplificado e 6 - Substituição de CT-e Simplificado, se e somente se, o campo CT-e for igual a Terceiros, se o campo Tipo de serviço CT-e for igual a Normal, Redespacho ou Subcontratação e o campo Modal CT-e for igual a Rodoviário, Aéreo ou Aquaviário.");
			}
			
		}
	}

	private void validaTopsBackorderAtendimento(DynamicVO newVO) throws Exception {
		// Counter sale separation clears both linked TOPs, so the pairing rule below always passes
		// for it.
		if ("S".equals(newVO.asString("SEPBALCAO"))) {
			newVO.setProperty("TOPBACKORDER", null);
			newVO.setProperty("TOPATENDIMENTO", null);
		}

		// The back-order and service TOPs must both be zero or both be non-zero; for example
		// TOPBACKORDER 1001 with TOPATENDIMENTO 0 throws CORE_E02559.
		if ((newVO.asInt("TOPBACKORDER") == 0 && newVO.asInt("TOPATENDIMENTO") != 0)
				|| (newVO.asInt("TOPBACKORDER") != 0 && newVO.asInt("TOPATENDIMENTO") == 0)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02559", new Exception(
					"As TOPs de Back Order e de Atendimento devem estar ambas informadas ou ambas não informadas."));
		}
	}

	private void ajustarRefNfeTop(DynamicVO vo) throws Exception {
		// Complementary NF-e (NFE 'C') always references the origin document, so REFNFE 'N' is
		// turned into 'S'.
		if ("C".equals(vo.asString("NFE")) && "N".equals(vo.asString("REFNFE"))) {
			vo.setProperty("REFNFE", "S");
		}
	}

	private void validarFaturamento(DynamicVO vo) throws Exception {
		// The destination TOP is checked against the movement type, and so is the separation TOP
		// when one is set.
		validarFaturamento(vo.asString("TIPMOV"), vo.asBigDecimal("CODTIPOPERDESTINO"), "Destino");

		if (vo.asInt("CODTIPOPERSEPARACAO") != 0) {
			// A separation TOP is useless without a separation use; an empty or null
			// USOPRODSEPARACAO throws CORE_E02560.
			if (StringUtils.getEmptyAsNull(vo.asString("USOPRODSEPARACAO")) == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02560",
						new Exception("TOP p/separação exige Uso p/Separação."));
			}

			validarFaturamento(vo.asString("TIPMOV"), vo.asBigDecimal("CODTIPOPERSEPARACAO"), "Separação");
		}
	}

	private void validarTopCupomFiscal(DynamicVO vo) throws Exception {
		// Delegates to CACHelper only when CUPOMFISCAL is present and true; a null value skips the
		// check.
		if ((vo.getProperty("CUPOMFISCAL") != null) && (vo.asBoolean("CUPOMFISCAL"))) {
			CACHelper.validarTopCupomFiscal(vo);
		}
	}

	/**
	 * Returns the TGFTOP columns treated as historical, meaning every dictionary field except
	 * those with a 'historico' property equal to 'N'. A change to any of them makes clonarTop
	 * create a new dated version.
	 */
	private Map<String, String> getCamposHistoricos(final JdbcWrapper jdbc) throws Exception {
		Map<String, String> camposHistoricos = new HashMap<String, String>();

		final NativeSql query = new NativeSql(jdbc);
		query.appendSql(" SELECT ");
		query.appendSql("     CAM.NOMECAMPO ");
		query.appendSql(" FROM ");
		query.appendSql("     TDDCAM CAM ");
		query.appendSql(" WHERE ");
		query.appendSql("     CAM.NOMETAB = 'TGFTOP' AND ");
		query.appendSql(
				"     NOT EXISTS(SELECT 1 FROM TDDPCO PCO WHERE PCO.NUCAMPO = CAM.NUCAMPO AND UPPER(PCO.NOME) = UPPER('historico') AND PCO.VALOR LIKE 'N') ");

		final ResultSet rs = query.executeQuery();

		while (rs.next()) {
			// Values are always null; callers use the map only through containsKey, as a name set.
			camposHistoricos.put(rs.getString("NOMECAMPO"), null);
		}

		return camposHistoricos;
	}

	public void beforeUpdate(PersistenceEvent event) throws Exception {
		// Set while replicarParaTopsAntigas rewrites older versions, so those nested updates skip
		// every check and adjustment below.
		if (JapeSession.getPropertyAsBoolean("ajustando.tops.antigas", false)) {
			return;
		}

		DynamicVO newVO = (DynamicVO) event.getVo();

		ModifingFields modifingFields = event.getModifingFields();

		// The root-cause checks are skipped when the update changes NULAYOUT, so a layout edit is
		// not blocked by them.
		if (!modifingFields.isModifing("NULAYOUT")) {
			this.validaCasosCausaRaiz(newVO);
		}

		ajustarNFCeTop(newVO);
		validarFaturamento(newVO);
		validacaoGeral(newVO);
		validarCfos(newVO);
		validaNumeracaoTop(newVO);
		validaBaseNumeracao(newVO);
		validarAtualizacaoEstoque(newVO);
		validaSituacaoTributariaIpiEntrada(newVO);
		validaAtualizacaoFinanceiro(newVO);
		validaSaldoIndenizacao(newVO);
		validaTopDeTransferencia(newVO);
		validaTopPedidoDeFrete(newVO);
		validaTopComplemento(newVO);
		validaBaixaEstoqueTop(newVO);
		validaTopDeTroca(newVO.asBigDecimal("CODTIPOPERPENRET"), "TOP para NF-e Pendente de Retorno", newVO);
		validaTopDeTroca(newVO.asBigDecimal("CODTIPOPERDENEG"), "TOP para NF-e Denegada", newVO);
		validarNfe(newVO, event.getJdbcWrapper());
		validarNFCe(newVO);
		validarDAV(newVO);
		validarTopCte(newVO);
		validaTopNFeEmissaoPropria(newVO);
		validaTipoModalCTE(newVO);
		validaPreenchimentoModeloImpressaoEModeloCancelamento(newVO);
		validaDestinacaoVerbaRebaixaCusto(newVO);
		validaCamposDeduzizIcmsAndCalculaPisCofins(newVO);
		// These checks run only when one of their own fields changes, so an update that leaves
		// those fields alone is not rejected by them.
		if (modifingFields.isModifingAny("CALCICMSREGTTS,CODCFO_SAIDA,CODCFO_SAIDA_FORA,CODCFO_ENTRADA,CODCFO_ENTRADA_FORA")) {
			validaCampoCalcIcmsRegTTS(newVO);
		}

		if (modifingFields.isModifingAny("ORCAMENTO,TIPMOV")) {
			validaTopDeOrcamento(newVO);
		}

		if ("S".equals(newVO.asString("CUPOMFISCAL"))) {
			validarTopCupomFiscal(newVO);
		}

		if (modifingFields.isModifingAny("CUPOMFISCAL,NFE,NFSE")) {
			validarTopCupomFiscal(newVO);
		}

		if (modifingFields.isModifingAny("ATUALEST,ATUALESTMP,TIPCOMPLCUST,TIPMOV")) {
			// The cost-complement rule is checked only when stock updating, MP stock, the
			// complement type or TIPMOV changes.
			validarComplCusto(newVO);
		}
		
		verificaContratoPorPesoTop(newVO);

		// Unlike insert, each adjustment runs only for its changed field and after the validators,
		// so validators here read the values as submitted.
		if ((modifingFields.isModifing("CODCFO_ENTRADA")) || (modifingFields.isModifing("CODCFO_SAIDA"))) {
			ajustarCfoEntradaSaida(newVO);
		}
		if (modifingFields.isModifing("BASENUMERACAO")) {
			ajustarBaseNumeracao(newVO);
		}
		if (modifingFields.isModifing("ATUALEST")) {
			ajustarAtualizacaoEstoque(newVO);
		}

		if (modifingFields.isModifingAny("CALCICMS,TEMIPI, TEMICMS, CALCICMS, ICMSPROPEMBALAGEM, ICMSPROPSEG")) {
			ajustarIcmsIpi(newVO);
		}
		if (modifingFields.isModifing("FATENTPROD")) {
			ajustarFaturamentoContratoPorPeso(newVO);
		}
		if (modifingFields.isModifing("GRUPO")) {
			// Tells the client that the group changed, so the screen can refresh; no data is
			// altered.
			ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgecom.tipooperacao.alterouGrupoTop", null);
		}
		if (modifingFields.isModifingAny("NFE,COMPLEMENTO,REFNFE")) {
			this.ajustarComplementoTop(newVO);
			this.ajustarRefNfeTop(newVO);

		}

		// DAV base rules: when the old base is 'A', changing CODTIPOPER or NUMNOTA throws; when
		// the old base is anything else, switching to 'A' throws. For example, a base change from
		// 'V' to 'A' raises CORE_E02561.
		if (modifingFields.isModifing("BASENUMERACAO")) {
			final DynamicVO oldVO = (DynamicVO) event.getOldVO();

			if ("A".equals(oldVO.asString("BASENUMERACAO"))) {
				if (modifingFields.isModifing("CODTIPOPER")) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02563",
							new Exception("O tipo de operação 'DAV' não pode ser alterado."));
				} else if (modifingFields.isModifing("NUMNOTA")) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02562",
							new Exception("O número do pedido 'DAV' não pode ser alterado."));
				}
			} else {
				if ("A".equals(newVO.asString("BASENUMERACAO")) && !"A".equals(oldVO.asString("BASENUMERACAO"))) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02561",
							new Exception("Não pode ser alterado o tipo de operação para 'DAV'."));
				}
			}
		}

		// replicarParaTopsAntigas runs before clonarTop, so the row created by the clone, which
		// gets a fresh DHALTER, is not among the rows it rewrites.
		final Map<String, String> camposHistoricos = this.getCamposHistoricos(event.getJdbcWrapper());

		this.replicarParaTopsAntigas(camposHistoricos, event);
		this.clonarTop(camposHistoricos, event);

		// With a non-empty ModifingFields this also sets the re-evaluation flag, so the framework
		// re-reads the VO changed above.
		ajustaAlteracaoItemParcFat(newVO, modifingFields);
		
		if (modifingFields.isModifingAny("CODMODDAD,NFSE")) {
			validarModeloDadosAdicionaisParaNFSe(newVO);
		}

		if (modifingFields.isModifing("NULAYOUT")) {
			// The layout is re-checked only when NULAYOUT itself changes, and may be cleared
			// rather than rejected.
			this.validarLayout(event.getJdbcWrapper(), newVO);
		}
		
		if(modifingFields.isModifingAny("CALCSTFRTXTNOTPROP,STPROPFRETEEXT")) {
			this.validarFreteExtraNotaProporcionalItens(newVO);
		}

		if (modifingFields.isModifingAny("CALCFUSTTOP,CALCFUNTTELTOP")) {
			validaCalculaFustFunttel(newVO);
		}
		// Runs last, after every adjustment, so it compares the final CODTIPOPER.
		this.verificarRetornoGerencial(newVO, event.getJdbcWrapper());
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		// Deleting is refused while another TOP's separation-use configuration points at this
		// code.
		validarUsoSeparacao((DynamicVO) event.getVo(), event.getJdbcWrapper());
	}

	private void validarUsoSeparacao(DynamicVO topVO, JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			// Looks up TGFUSE rows whose separation TOP is this code. The first match is named in
			// the message, for example "A TOP 1200 ... da TOP 1100".
			sql.appendSql("SELECT CODTIPOPER FROM TGFUSE WHERE CODTIPOPERSEP = :CODTIPOPER ");
			sql.setNamedParameter("CODTIPOPER", topVO.asBigDecimal("CODTIPOPER"));

			ResultSet rset = sql.executeQuery();
			if (rset.next()) {
				StringBuilder sb = new StringBuilder();
				sb.append("A TOP ").append(topVO.asBigDecimal("CODTIPOPER"));
				sb.append(" está sendo usada na configuração 'Tipos de Operação/Uso da Separação'");
				sb.append(" da TOP ").append(rset.getBigDecimal("CODTIPOPER"));

				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02564", new Exception(sb.toString()));
			}
		} finally {
			NativeSql.releaseResources(sql);
		}
	}

	private void validarAtualizaEstoque(DynamicVO topVO) throws Exception {
		// Deferring the stock update (ADIARATUALEST 'S') fails when ATUALEST is empty or 'N',
		// ATUALESTTERC is 'N' and ATUALESTMP is zero, since then there is no update to defer.
		if (("S".equals(topVO.asString("ADIARATUALEST")))
				&& (StringUtils.getEmptyAsNull(topVO.asString("ATUALEST")) == null
				|| "N".equals(topVO.asString("ATUALEST")))
				&& (("N".equals(topVO.asString("ATUALESTTERC")) && (topVO.asBigDecimalOrZero("ATUALESTMP").compareTo(BigDecimal.ZERO) == 0)))) {


			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02565", new Exception(
					"A TOP não pode estar configurada com o campo 'Atualização do Estoque' selecionado 'Nenhuma' e marcado a opção 'Atualizar estoque a partir da confirmação'."));
		}
	}

	private void validarDAV(DynamicVO topVO) throws Exception {
		// A DAV base TOP must leave notes pending; PENDENTE 'N' throws CORE_E02566.
		if (("A".equals(topVO.asString("BASENUMERACAO")) && ("N".equals(topVO.asString("PENDENTE"))))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02566", new Exception(
					"TOP de pedido DAV não pode estar configurada para deixar como não pendente. A opção \"A nota fica como pendente\" deve estar marcada."));
		}
	}

	public void afterDelete(PersistenceEvent event) throws Exception {
		// Removes every row sharing the deleted CODTIPOPER, so no dated versions remain.
		final EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		final DynamicVO vo = (DynamicVO) event.getVo();

		final FinderWrapper finderTopsAntigas = new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?",
				vo.asBigDecimal("CODTIPOPER"));

		// The finder ignores entity criteria, so versions that normal finders would filter out are
		// also found and removed.
		finderTopsAntigas.setIgnoreEntityCriteria(true);

		final Collection<PersistentLocalEntity> topsAntigas = entityFacade.findByDynamicFinder(finderTopsAntigas);
		final Iterator ite = topsAntigas.iterator();

		while (ite.hasNext()) {
			final PersistentLocalEntity top = (PersistentLocalEntity) ite.next();

			top.remove();
		}

	}

	/**
	 * Copies the fields changed in this update onto every other dated version of the same
	 * CODTIPOPER, keeping non-historical settings consistent across versions.
	 */
	private void replicarParaTopsAntigas(Map<String, String> camposHistoricos, PersistenceEvent event)
			throws Exception {
		final EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		final DynamicVO newVO = (DynamicVO) event.getVo();
		final ModifingFields modifingFields = event.getModifingFields();

		// Older versions are the rows with the same code but a DHALTER different from the row
		// being updated.
		FinderWrapper finderTopsAntigas = new FinderWrapper("TipoOperacao",
				"this.CODTIPOPER = ? AND this.DHALTER <> ?",
				new Object[] { newVO.asBigDecimal("CODTIPOPER"), newVO.asTimestamp("DHALTER") });

		finderTopsAntigas.setIgnoreEntityCriteria(true);

		Collection<PersistentLocalEntity> topsAntigas = entityFacade.findByDynamicFinder(finderTopsAntigas);

		try {
			// Set before any nested update so beforeUpdate returns at once for those rows. The
			// finally block resets it to false even when an update throws.
			JapeSession.putProperty("ajustando.tops.antigas", true);

			for (PersistentLocalEntity topAntiga : topsAntigas) {
				DynamicVO topAntigaVO = (DynamicVO) topAntiga.getValueObject();

				for (String campoModificado : modifingFields.keySet()) {
					// Historical fields and CODUSU are left untouched on older versions. Each
					// other changed field takes the new value; for example a field whose
					// dictionary property 'historico' is 'N' is copied to all versions.
					if ((!camposHistoricos.containsKey(campoModificado)) && (!"CODUSU".equals(campoModificado))) {
						topAntigaVO.setProperty(campoModificado, newVO.getProperty(campoModificado));
					}
				}

				// Writing the VO back triggers a nested update of that row, which the session flag
				// above short-circuits.
				topAntiga.setValueObject((EntityVO) topAntigaVO);
			}
		} finally {
			JapeSession.putProperty("ajustando.tops.antigas", false);
		}
	}

	/**
	 * Creates a new dated version when at least one historical field changed, and leaves the row
	 * being updated with its old historical values.
	 */
	private void clonarTop(Map<String, String> camposHistoricos, PersistenceEvent event) throws Exception {
		final EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		final DynamicVO newVO = (DynamicVO) event.getVo();
		final DynamicVO oldVO = (DynamicVO) event.getOldVO();
		final ModifingFields modifingFields = event.getModifingFields();
		boolean clonarVo = false;

		// Stops at the first historical field found; one is enough to trigger the clone.
		for (String campoModificado : modifingFields.keySet()) {
			if (camposHistoricos.containsKey(campoModificado)) {
				clonarVo = true;

				break;
			}
		}

		if (clonarVo) {
			// The clone carries the new values. It then gets a fresh DHALTER from the database
			// clock (or the JVM clock), the current user, and a null primary key so createEntity
			// assigns a new one.
			final DynamicVO cloneVO = newVO.buildClone();
			Timestamp horaAtualDB = DateTimeUtil
					.getCurrentDateTimeFromDB(event.getJdbcWrapper());
			if (horaAtualDB == null) {
				horaAtualDB = new Timestamp(System.currentTimeMillis());
			}
			cloneVO.setProperty("DHALTER", horaAtualDB);
			cloneVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
			cloneVO.setPrimaryKey(null);

			PersistentLocalEntity tipOper = entityFacade.createEntity("TipoOperacao", (EntityVO) cloneVO);
			// Publishes the created row's key in the session under TipoOperacao.NEW_KEY.
			JapeSession.putProperty("TipoOperacao.NEW_KEY", tipOper.getPrimaryKey());

			// Copies the old values of historical fields back into newVO. The row being updated
			// therefore keeps its previous history, and only the clone holds the new historical
			// values.
			final Iterator iterator = oldVO.iterator();

			while (iterator.hasNext()) {
				final VOProperty voProperty = (VOProperty) iterator.next();

				if (camposHistoricos.containsKey(voProperty.getName())) {
					newVO.setProperty(voProperty.getName(), voProperty.getValue());
				}
			}

			// Tells the framework to re-read the modified fields, since newVO was changed after
			// the change list was built.
			modifingFields.setReavaliate(true);
		}
	}

	/**
	 * An empty or zero code skips the check. Otherwise the referenced TOP must exist, and its
	 * TIPMOV must fit the origin movement type.
	 */
	private void validarFaturamento(final String tipMovOrigem, final BigDecimal codTipoPerDestinoOuSeparacao,
			final String tipoTopVerificada) throws Exception {
		if (BigDecimalUtil.isEmpty(codTipoPerDestinoOuSeparacao)) {
			return;
		}

		Collection<DynamicVO> tipoOperacaoDestinoOuSeparacao = EntityFacadeFactory.getDWFFacade()
				.findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?",
						new Object[] { codTipoPerDestinoOuSeparacao }));

		if (tipoOperacaoDestinoOuSeparacao.isEmpty()) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02567",
					new Exception("Tipo de operação " + tipoTopVerificada + " não existe: "
							+ codTipoPerDestinoOuSeparacao));
		}

		final DynamicVO topDestinoVO = tipoOperacaoDestinoOuSeparacao.iterator().next();
		String strMsg = "TOP de ";

		strMsg += tipoTopVerificada + " deve ser do tipo ";

		final String tipMovDest = topDestinoVO.asString("TIPMOV");

		// Allowed targets per origin: 'P' to 'T' or 'V', 'O' to 'T' or 'C', 'V' to 'C', 'D' or
		// 'V', 'C' to 'E', 'C' or 'T', and 'F' to 'Q' or 'T'. For example origin 'P' with target
		// 'C' gives "T-V".indexOf("C") = -1 and throws. Other origins are not checked.
		if ("P".equals(tipMovOrigem) && ("T-V".indexOf(tipMovDest) == -1)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02568", new Exception(strMsg + " VENDA"));
		} else if ("O".equals(tipMovOrigem) && ("T-C".indexOf(tipMovDest) == -1)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02569", new Exception(strMsg + " COMPRA"));
		} else if ("V".equals(tipMovOrigem) && ("C-D-V".indexOf(tipMovDest) == -1)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02570",
					new Exception(strMsg + " VENDA ou DEVOLUÇÃO DE VENDA."));
		} else if ("C".equals(tipMovOrigem) && ("E-C-T".indexOf(tipMovDest) == -1)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02571",
					new Exception(strMsg + " COMPRA ou DEVOLUÇÃO DE COMPRA."));
		} else if ("F".equals(tipMovOrigem) && ("Q-T".indexOf(tipMovDest) == -1)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02572",
					new Exception(strMsg + " REQUISIÇÃO ou TRANSFERÊNCIA."));
		}
	}

	/**
	 * Tests membership by substring, so "P-V".indexOf("V") = 2 counts as a match. A null TIPMOV
	 * makes String.indexOf throw NullPointerException.
	 */
	private Boolean isTipMov(String s, DynamicVO vo) {
		return s.indexOf(vo.asString("TIPMOV")) > -1;
	}

	private void ajustarIcmsIpi(DynamicVO vo) throws Exception {
		String calcIcms = vo.asString("CALCICMS");

		// Movement types I, G, R and B never carry FUNRURAL, IPI or ICMS, so the three flags are
		// forced to 'N'.
		if (this.isTipMov("I-G-R-B", vo)) {
			vo.setProperty("TEMFUNRURAL", "N");
			vo.setProperty("TEMIPI", "N");
			vo.setProperty("TEMICMS", "N");
		}

		// These values are read after the reset above but before the CALCICMS branch, and the
		// clearing blocks further down test these captured values.
		String strTemIpi = vo.asString("TEMIPI");
		String strTemIcms = vo.asString("TEMICMS");

		// CALCICMS 'A' means neither calculated nor typed, so the ICMS and IPI flags are switched
		// off and the user is told.
		if ("A".equals(calcIcms)) {
			if (("S".equals(strTemIcms)) || "S".equals(strTemIpi)) {
				vo.setProperty("TEMIPI", "N");
				vo.setProperty("TEMICMS", "N");

				if (!this.isTipMov("I-G-R-B", vo)) {
					this.postarClientEvent(
							"Passando 'Tem ICMS' ou 'Tem IPI' para 'NÃO' porque o 'Cálculo de ICMS e IPI' está 'Não calcula e não digita'.");
				}
			}
		} else {
			// The reverse: when ICMS, IPI and ISS are all 'N', CALCICMS is forced to 'A'. For
			// example CALCICMS 'B' with all three 'N' becomes 'A'.
			if ((!"A".equals(calcIcms)) && ("N".equals(strTemIcms)) && ("N".equals(strTemIpi))
					&& ("N".equals(vo.asString("TEMISS")))) {
				vo.setProperty("CALCICMS", "A");

				if (!this.isTipMov("I-G-R-B", vo)) {
					this.postarClientEvent(
							"Passando 'Cálculo de ICMS e IPI' para 'Não calcula e não digita' por que 'Tem ICMS' ou 'Tem IPI' ou 'Tem ISS' estão desmarcados.");
				}
			}
		}

		// Without IPI, none of the proportional IPI options can apply, so all five are cleared.
		if ("N".equals(strTemIpi)) {
			vo.setProperty("IPIPROPFRETE", "N");
			vo.setProperty("IPIPROPSEG", "N");
			vo.setProperty("IPIPROPDESTAQUE", "N");
			vo.setProperty("IPIPROPEMBALAGEM", "N");
			vo.setProperty("IPIPROPJURO", "N");
		}

		// Without ICMS, the proportional ICMS and ST options are cleared, including both
		// frete-extra ST flags.
		if ("N".equals(strTemIcms)) {
			vo.setProperty("ICMSPROPFRETE", "N");
			vo.setProperty("ICMSPROPSEG", "N");
			vo.setProperty("ICMSPROPDESTAQUE", "N");
			vo.setProperty("ICMSPROPEMBALAGEM", "N");
			vo.setProperty("ICMSPROPJURO", "N");
			vo.setProperty("STPROPFRETE", "N");
			vo.setProperty("STPROPFRETEEXT", "N");
			vo.setProperty("CALCSTFRTXTNOTPROP", "N");
			vo.setProperty("STPROPSEG", "N");
			vo.setProperty("STPROPDESTAQUE", "N");
			vo.setProperty("STPROPEMBALAGEM", "N");
			vo.setProperty("STPROPJURO", "N");
		}

		// IPI on packaging or insurance follows the corresponding ICMS flag: ICMS 'N' forces IPI
		// 'N'.
		if ("N".equals(vo.asString("ICMSPROPEMBALAGEM"))) {
			vo.setProperty("IPIPROPEMBALAGEM", "N");
		}

		if ("N".equals(vo.asString("ICMSPROPSEG"))) {
			vo.setProperty("IPIPROPSEG", "N");
		}
	}

	private void validacaoGeral(DynamicVO vo) throws Exception {
		// The average-of-origin-notes price ('O') is allowed only for return movements 'D' and
		// 'E'.
		if ("O".equals(vo.asString("USARPRECOCUSTO")) && (!this.isTipMov("D-E", vo))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02573", new Exception(
					"Usar para preço 'Média das notas de origem' só pode ser usado com Devolução de Venda ou Devolução de Compra."));
		}

		// Passes when at least one of ATUALULTIMAVEND and ATUALULTIMACOMP is 'N'; when neither is,
		// CORE_E02574 is thrown.
		if (("N".equals(vo.asString("ATUALULTIMAVEND"))) || ("N".equals(vo.asString("ATUALULTIMACOMP")))) {
		} else {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02574", new Exception(
					"A Atualização pode ser para Última Compra ou Última Venda e não para as duas"));
		}

		if (("S".equals(vo.asString("ADIARATUALEST")))
				&& (!"N".equals(vo.asString("BUSCMPTERC")))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02575", new Exception(
					"Apoio p/Devolução de Produtos de Terceiros deve ser 'Não buscar','Atualizar Estoq.a partir da Confirmação?' está marcado"));
		}

		if (("S".equals(vo.asString("IPIEMBUT"))) && (("N".equals(vo.asString("TEMIPI"))))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02576",
					new Exception("IPI só pode ser embutido, se a TOP Tem IPI"));
		}

		// Weighing values 'S' or 'P' are allowed only for movement types N, 3, P, V, D, O, C and
		// E.
		if ("S-P".indexOf(vo.asString("PODEPESAGEM")) > -1 && (!isTipMov("N-3-P-V-D-O-C-E", vo))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02577",
					new Exception("Este tipo de Movimento não pode usar pesagem"));
		}

		// Only a client message, not an error: a TOP that updates fiscal books with no document
		// model is still saved.
		if ((!"N".equals(vo.asString("ATUALLIVFIS"))) && vo.asInt("CODMODDOC") == 0) {
			this.postarClientEvent("TOP que atualiza Livros Fiscais deve ter um modelo de documento fiscal");
		}

		// Production TOPs (TIPMOV 'F') cannot price by sale price 'P'.
		if ("P".equals(vo.asString("USARPRECOCUSTO")) && this.isTipMov("F", vo)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02578", new Exception(
					"Em TOP de produção, não é permitido utilizar 'Preço de Venda' para o campo 'Usar como Preço'."));
		}
	}

	private void validaAtualizacaoFinanceiro(DynamicVO vo) throws Exception {
		// Provisional financial updating (TIPATUALFIN 'P') requires the note to stay pending.
		if ((vo.asInt("ATUALFIN") != 0)) {
			if ("P".equals(vo.asString("TIPATUALFIN"))) {
				if ("N".equals(vo.asString("PENDENTE"))) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02579", new Exception(
							"Para provisionar financeiro é necessário que a nota fique pendente"));
				}
			}
		}

		// Only movement types P, V, O and C may provision financial entries.
		if ((!this.isTipMov("P-V-O-C", vo)) && "P".equals(vo.asString("TIPATUALFIN"))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02580", new Exception(
					"Só Compra, Venda, Pedido de Compra e Pedido de Venda podem provisionar financeiro."));
		}
	}

	private void validaSituacaoTributariaIpiEntrada(DynamicVO vo) throws Exception {
		// When there is no IPI but the fiscal books are updated ('A', 'E' or 'S'), the input and
		// output IPI CSTs are checked by ComercialUtils.
		if (("N".equals(vo.asString("TEMIPI"))) && ("A-E-S".indexOf(vo.asString("ATUALLIVFIS")) > -1)) {
			ComercialUtils.validaCstIpiInformada(vo
					.asBigDecimal("CSTIPIENT"), vo.asBigDecimal("CSTIPISAI"));
		}
	}

	private void ajustarCalculoFaturamentoOs(DynamicVO vo) throws Exception {
		// Outside movement types P and V, the service-order flags ATUALCOMOS and TIPFATSERV are
		// forced to 'N'.
		if (!this.isTipMov("P-V", vo)) {
			vo.setProperty("ATUALCOMOS", "N");
			vo.setProperty("TIPFATSERV", "N");

			if ("C-N".indexOf(vo.asString("TIPFATSERV")) == -1) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02581", new Exception(
						"Faturamento relacionado a Ordem de Serviço deve ser 'pela Central de Atendimento ao Cliente' ou 'Não Faturar"));
			}
		}
	}

	private void ajustarCfoEntradaSaida(DynamicVO vo) throws Exception {
		// Empty or null CFOP codes become zero, which the CFOP checks treat as not informed.
		if (BigDecimalUtil.isEmpty(vo.asBigDecimal("CODCFO_ENTRADA"))) {
			vo.setProperty("CODCFO_ENTRADA", BigDecimal.ZERO);
		}

		if (BigDecimalUtil.isEmpty(vo.asBigDecimal("CODCFO_SAIDA"))) {
			vo.setProperty("CODCFO_SAIDA", BigDecimal.ZERO);
		}
	}

	private void ajustarFaturamentoContratoPorPeso(DynamicVO vo) throws Exception {
		// The parameter is cast to Boolean. When the WIS flag is on and TIPMOV is neither J nor P,
		// FATENTPROD is reset to 'N'.
		boolean temWis = ((Boolean) MGECoreParameter.getParameter("com.tem.wis")).booleanValue();

		if ((temWis) && (!"N".equals(vo.asString("FATENTPROD")) && (!this.isTipMov("J-P", vo)))) {
			vo.setProperty("FATENTPROD", "N");
		}
	}

	private void validaBaseNumeracao(DynamicVO vo) throws Exception {
		// The DAV base 'A' is allowed only for order movement 'P'.
		if ((!isTipMov("P", vo)) && ("A".equals(vo.asString("BASENUMERACAO")))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02582",
					new Exception("A base de numeração 'DAV' só pode ser utilizada para tipo de movimento pedido"));
		}
	}

	private void ajustarBaseNumeracao(DynamicVO vo) throws Exception {
		// Base 'S' has no numbering, so automatic-only numbering is switched off.
		if ("S".equals(vo.asString("BASENUMERACAO"))) {
			vo.setProperty("NUMSOMAUT", "N");
		}
	}

	private void validaTopDeTransferencia(DynamicVO vo) throws Exception {
		// Transfers cannot reserve or stay pending. Production cannot update financial entries.
		// Any other type cannot use ATUALLIVFIS 'A', which is reserved for transfers.
		if (isTipMov("T", vo)) {
			if ("R".equals(vo.asString("ATUALEST"))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02585",
						new Exception("Transferência não pode reservar."));
			}
			if ("S".equals(vo.asString("PENDENTE"))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02586",
						new Exception("Transferência não pode ficar pendente."));
			}
		} else {
			if (isTipMov("F", vo)) {
				if (vo.asInt("ATUALFIN") != 0) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02584",
							new Exception("Produção não pode atualizar financeiro"));
				}
			} else {
				if ("A".equals(vo.asString("ATUALLIVFIS"))) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02583",
							new Exception("Somente Transferência pode atualizar Livro de Entrada e de Saída ao mesmo tempo."));
				}
			}
		}
	}

	private void verificaContratoPorPesoTop(DynamicVO vo) throws Exception {
		// When contract-by-weight billing is on, INFCONTRATO 'S' requires FATCONTPORPESO. In every
		// case FATCONTPORPESO without INFCONTRATO 'S' throws CORE_E02588.
		boolean fatContPorPeso = ((Boolean) MGECoreParameter.getParameter("com.faturar.contrato.por.peso"))
				.booleanValue();

		if ((fatContPorPeso) && ("S".equals(vo.asString("INFCONTRATO"))) && (!vo.asBoolean("FATCONTPORPESO"))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02587",
					new Exception("É obrigatório marcar a opção 'Faturar contrato por peso'"));
		} else if ((!"S".equals(vo.asString("INFCONTRATO"))) && (vo.asBoolean("FATCONTPORPESO"))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02588",
					new Exception("'TOP que não obriga informar contrato na nota não deve ter a opção 'Faturar contrato por peso' marcada.'"));
		}
	}

	private void ajustaAlteracaoItemParcFat(DynamicVO vo, ModifingFields modifinfFields) throws Exception {
		// Without ALTNFCONF 'S', the item and installment edit flag and the order history flag are
		// cleared.
		if (!"S".equals(vo.asString("ALTNFCONF"))) {
			vo.setProperty("ALTITEMPARCFAT", "N");
			vo.setProperty("GRAHISALTPED", "N");
		}

		// A null or empty change set skips this; insert passes null.
		if ((modifinfFields != null) && (modifinfFields.size() > 0)) {
			modifinfFields.setReavaliate(true);
		}
	}

	private void validaBaixaEstoqueTop(DynamicVO vo) throws Exception {
		// Applies when ATUALEST is neither 'R' nor 'B' and ATUALESTMP is not -1, that is, when the
		// TOP takes nothing out of stock. The else-if chain reports only the first offending
		// option.
		if (("R-B".indexOf(vo.asString("ATUALEST")) == -1) && (vo.asInt("ATUALESTMP") != -1)) {
			if ("S".equals(vo.asString("BLOQESTVENC"))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02589",
						new Exception("Em TOP que não baixa estoque ou estoque de MP, não é permitido bloquear saída de estoque vencido."));
			} else if ("S".equals(vo.asString("VALVCTLAUDOEST"))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02590",
						new Exception("Em TOP que não baixa estoque ou estoque de MP, não é permitido Validar laudo vencido na baixa de estoque.'"));
			} else if (!"N".equals(vo.asString("STATUSBAIXAEST"))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02591",
						new Exception("'Em TOP que não baixa estoque, o Status para baixa no estoque só pode ser 'Nenhum'.'"));
			}
		}
	}

	private void validarAtualizacaoEstoque(final DynamicVO vo) throws Exception {
		String atualEst = vo.asString("ATUALEST");
		String pendente = vo.asString("PENDENTE");
		int atualEstMp = vo.asInt("ATUALESTMP");
		String atualLivFis = vo.asString("ATUALLIVFIS");

		// Only a client warning: an imported TOP with fiscal books and ATUALEST 'E' or 'B' that is
		// not a complement gets a message about SINTEGRA.
		if ((!"N".equals(atualLivFis))
				&& (("E-B".indexOf(atualEst) > -1) && (isTipMov("I", vo)))
				&& (!"S".equals(vo.asString("COMPLEMENTO")))) {
			this.postarClientEvent("TOP que atualiza Livros Fiscais deve atualizar estoque por causa do SINTEGRA.");
		}

		// For these movement types, ATUALESTMP must equal the integer form of ATUALEST; for
		// example ATUALEST 'B' maps to -1, so ATUALESTMP 0 throws CORE_E02592.
		if (isTipMov("8-N-1-2-3-4", vo) && (vo.asInt("ATUALESTMP") != getAtualEstInteiro(vo))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02592", new Exception(
					"Atualização do Estoque e Atualização do Estoque de MP devem ser iguais para tipos de movimento: [8,N,1,2,3,4]."));
		}

		// A reservation keeps stock tied to a pending note, so ATUALEST 'R' with PENDENTE 'N'
		// fails.
		if (("R".equals(atualEst)) && ("N".equals(pendente))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02593",
					new Exception("Para reservar é necessário que a nota fique pendente."));
		}

		// Third-party stock control other than 'N' combined with a reservation fails when
		// ATUALESTWMSTERC is 'N'.
		if (((!"N".equals(vo.asString("ATUALESTTERC")))) && (("R".equals(atualEst)) &&
				("N".equals(vo.asString("ATUALESTWMSTERC"))))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02594",
					new Exception("Não é possível reservar estoque para uma opção diferente de 'Não Controla' no Campo 'Estoque com/de Terceiros'"));
		}

		// MP reservation (ATUALESTMP 2) is allowed only alongside stock reservation 'R'.
		if (atualEstMp == 2 && (!"R".equals(atualEst))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02595",
					new Exception("Reserva de MP só pode se ligado com reserva de Estoque."));
		}
	}

	private void ajustarAtualizacaoEstoque(final DynamicVO vo) throws Exception {
		// Any TOP that does not reserve gets stock validation 'S'.
		if ((!"R".equals(vo.asString("ATUALEST"))) && ("N".equals(vo.asString("VALEST")))) {
			vo.setProperty("VALEST", "S");
		}

		// Reservations and production (TIPMOV 'F') never defer the stock update.
		if (("R".equals(vo.asString("ATUALEST"))) || (isTipMov("F", vo))) {
			vo.setProperty("ADIARATUALEST", "N");
		} else {
			if (("R".equals(vo.asString("ATUALEST"))) && (vo.asInt("ATUALESTMP") == 0)) {
				vo.setProperty("ADIARATUALEST", "N");
			}
		}
	}

	private void ajustarComplementoTop(DynamicVO vo) throws Exception {
		String nfe = vo.asString("NFE");
		String nfcom = vo.asString("NFCOM");
		String tipoEmissaoNFCom = vo.asString("TIPOEMISSAONFCOM");
		String complemento = vo.asString("COMPLEMENTO");
		String tipoEmissaoNFComSubstituicao = TipoEmissaoNFCom.SUBSTITUICAO.getCodigo();
		String tipoEmissaoNFComAjuste = TipoEmissaoNFCom.AJUSTE.getCodigo();

		// NFE 'C' implies COMPLEMENTO 'S' and NFE 'A' implies COMPLEMENTO 'A'; other NFE values
		// leave COMPLEMENTO as it is.
		if ("C".equals(nfe) && !"S".equals(complemento)) {
			vo.setProperty("COMPLEMENTO", "S");
		} else if ("A".equals(nfe) && !"A".equals(complemento)) {
			vo.setProperty("COMPLEMENTO", "A");
		}

		// The NFCom issue type follows NFCOM in the same way when NFCOM holds the substitution or
		// adjustment code of TipoEmissaoNFCom.
		if (tipoEmissaoNFComSubstituicao.equals(nfcom) && !tipoEmissaoNFComSubstituicao.equals(tipoEmissaoNFCom)) {
			vo.setProperty("TIPOEMISSAONFCOM", tipoEmissaoNFComSubstituicao);
		} else if (tipoEmissaoNFComAjuste.equals(nfcom) && !tipoEmissaoNFComAjuste.equals(tipoEmissaoNFCom)) {
			vo.setProperty("TIPOEMISSAONFCOM", tipoEmissaoNFComAjuste);
		}
	}

	private void validaTopPedidoDeFrete(DynamicVO vo) throws Exception {
		// A freight order TOP must not touch stock, MP stock, fiscal books or accounting, and must
		// not require a freight order itself; the first violated rule is reported.
		if ("S".equals(vo.asString("PEDFRETE"))) {
			if (!"N".equals(vo.asString("EXIGEPEDFRET"))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02596", new Exception(
						"Top de 'Pedido de Frete' não pode marcar a opção 'Exige Pedido de Frete p/Frete Extra Nota'"));
			} else if ((vo.asInt("ATUALFIN") != 0) && (!("P".equalsIgnoreCase(StringUtils.getNullAsEmpty(vo.asString("TIPATUALFIN")))))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02597",
						new Exception("Top de 'Pedido de Frete' não pode atualizar o financeiro."));
			} else if (!"N".equals(vo.asString("ATUALEST"))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02598",
						new Exception("Top de 'Pedido de Frete' não pode atualizar o estoque."));
			} else if (vo.asInt("ATUALESTMP") != 0) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02599",
						new Exception("Top de 'Pedido de Frete' não pode atualizar o estoque de MP"));
			} else if (!"N".equals(vo.asString("ATUALLIVFIS"))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02600",
						new Exception("Top de 'Pedido de Frete' não pode atualizar livro fiscal"));
			} else if (!"N".equals(vo.asString("ATUALCTB"))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02601",
						new Exception("Top de 'Pedido de Frete' não pode atualizar contabilidade."));
			}
		}
	}

	private void validaTopComplemento(DynamicVO vo) throws Exception {
		// Any COMPLEMENTO other than 'N', such as 'S' or 'A', requires CALCICMS 'B'.
		if ((!"N".equals(vo.asString("COMPLEMENTO"))) && (!"B".equals(vo.asString("CALCICMS")))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02602",
					new Exception("Nota Complementar ou de Ajuste devem ter 'Cálculo de ICMS' do tipo 'Não Calcula e Digita'"));
		}

		// Complement TOPs ('S') cannot move stock or MP, pay commission, price, or validate
		// delays. The else-if chain reports only the first violation.
		if ("S".equals(vo.asString("COMPLEMENTO"))) {
			if (!"N".equals(vo.asString("ATUALEST"))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02603",
						new Exception("Top de complemento não pode atualizar o estoque."));
			} else if (vo.asInt("ATUALESTMP") != 0) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02604",
						new Exception("Top de complemento não pode atualizar o estoque de MP."));
			} else if ("C".equals(vo.asString("ATUALCOM"))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02605",
						new Exception("Top de complemento não pode atualizar comissão"));
			} else if ("S".equals(vo.asString("PRECIFICA"))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02606",
						new Exception("Top de complemento não pode calcular preço de venda."));
			} else if (!"N".equals(vo.asString("VALIDAATRASO"))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02607",
						new Exception("Top de complemento não pode validar atraso."));
			} else if (!"B".equals(vo.asString("CALCICMS"))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02608",
						new Exception("O cálculo de ICMS/IPI p/Top de complemento deve ser 'Não calcula e digita'."));
			}
		}
	}

	/**
	 * Always throws CORE_E02609. The first %s in mensagem is replaced by the field's dictionary
	 * description, or by the raw field name when the dictionary has no entry.
	 */
	private void lancarErro(String nomeCampo, String mensagem) throws Exception {

		Collection campo = new ArrayList();
		campo.add(nomeCampo);

		Collection fieldMD = DataDictionaryUtils.getFieldsMetadata("TipoOperacao", campo, false);
		final StringBuffer msgBuf = new StringBuffer(mensagem);

		if (fieldMD.isEmpty()) {
			StringUtils.replaceString("%s", nomeCampo, msgBuf, true);
		} else {
			final FieldMetadata fmd = (FieldMetadata) fieldMD.iterator().next();
			StringUtils.replaceString("%s", fmd.getDescription(), msgBuf, true);
		}

		throw ((Exception) SKError.registry(TSLevel.ERROR, "CORE_E02609", new Exception(msgBuf.toString())));

	}

	private void validarCfos(DynamicVO vo) throws Exception {
		int codCfoEntrada = vo.asInt("CODCFO_ENTRADA");
		int codCfoEntradaFora = vo.asInt("CODCFO_ENTRADA_FORA");
		int codCfoSaida = vo.asInt("CODCFO_SAIDA");
		int codCfoSaidaFora = vo.asInt("CODCFO_SAIDA_FORA");

		// Example: entry 500, entry-outside 1500, exit 500, exit-outside 1500 fails every clause
		// and throws CORE_E02610; any set with exit-outside 0 passes.
		boolean validaCfo = ((codCfoEntrada < 1000) && (codCfoEntradaFora < 1000) && (codCfoSaida < 1000)
				&& (codCfoSaidaFora < 1000)) || (codCfoEntrada >= 1000) || (codCfoEntrada == 0 && codCfoEntradaFora >= 1000)
				|| (codCfoEntradaFora == 0 && codCfoSaida >= 100) || (codCfoSaida == 0 && codCfoSaidaFora >= 100)
				|| (codCfoSaidaFora == 0);

		if (!validaCfo) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02610",
					new Exception("As CFOs tem que ser ou todas maiores que 1000 ou todas menores que 1000."));
		}
	}

	/**
	 * Maps ATUALEST to the ATUALESTMP scale: 'N' to 0, 'E' to 1, 'B' to -1 and 'R' to 2. Any other
	 * non-empty value gives 0, and an empty or null value throws CORE_E02611.
	 */
	private int getAtualEstInteiro(DynamicVO vo) throws Exception {
		final String atualEst = vo.asString("ATUALEST");
		int atualEstInteiro = 0;

		if (StringUtils.isEmpty(atualEst)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02611",
					new Exception("Campo ATUALEST está vazio"));
		}

		if ("N".equals(atualEst)) {
			atualEstInteiro = 0;
		} else if ("E".equals(atualEst)) {
			atualEstInteiro = 1;
		} else if ("B".equals(atualEst)) {
			atualEstInteiro = -1;
		} else if ("R".equals(atualEst)) {
			atualEstInteiro = 2;
		}

		return atualEstInteiro;
	}

	/**
	 * Sends msg to the client as a mensagem element; it never aborts the write.
	 */
	private void postarClientEvent(final String msg) {
		if (StringUtils.getNullAsEmpty(msg) != null) {
			final Element mensagem = new Element("mensagem");
			mensagem.addContent(msg);

			ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgecom.tipooperacao.mensagem", mensagem);
		}
	}

	private void validaSaldoIndenizacao(DynamicVO vo) throws Exception {
		// ATUALINDENIZ 0 means off. Non-zero is allowed only for P, V and D; D cannot subtract
		// (-1) and V cannot add (1).
		final int atualIndeniz = vo.asInt("ATUALINDENIZ");

		if (atualIndeniz != 0 && !this.isTipMov("P-V-D", vo)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02612",
					new Exception("'Saldo Indenização' só pode ser informado em Pedido de Venda, Venda e Devolução de Venda"));
		}

		if (atualIndeniz == -1 && isTipMov("D", vo)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02613",
					new Exception("'Saldo Indenização' não pode Subtrair em devolução.'"));
		}

		if (atualIndeniz == 1 && isTipMov("V", vo)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02614",
					new Exception("'Saldo Indenização' não pode Somar em vendas."));
		}
	}

	private void validaNumeracaoTop(DynamicVO vo) throws Exception {
		if (vo.asString("VALNUM") != null) {
			// VALNUM '3' or '4' is always accepted for sales returns 'D'.
			if ("3-4".indexOf(vo.asString("VALNUM")) > -1) {
				if ("D".equals(vo.asString("TIPMOV"))) {
					return;
				}
			}

			// VALNUM 'E', 'P', '3' or '4' requires TIPMOV 'C' or 'E'. The error names the
			// dictionary label of the value, and a value with no dictionary option is not
			// reported.
			if ("E-P-3-4".indexOf(vo.asString("VALNUM")) > -1) {
				if ("C-E".indexOf(vo.asString("TIPMOV")) == -1) {
					Collection<FieldOption> tipRestricaoOptions = DataDictionaryUtils.getFieldOptions("TGFTOP",
							"VALNUM");

					for (FieldOption fieldOption : tipRestricaoOptions) {
						if (vo.asString("VALNUM").equals(fieldOption.getValue())) {
							this.lancarErro("VALNUM",
									"Valida numeração por : " + fieldOption.getDescription()
											+ " é permitido somente para tipos de movimento 'Compra' e "
											+ "'Devolução de Compra' ");
						}
					}
				}
			}
		}
	}

	private Boolean ehNfeNaTop(final String top) throws Exception {
		// NFE values 'N', 'C', 'A' and 'D' count as electronic invoice here.
		return "N-C-A-D".indexOf(top) > -1;
	}

	private String chaveNumeracao(DynamicVO vo) throws Exception {
		// Returns null for a base code absent from mapBaseNumeracao.
		return mapBaseNumeracao.get(vo.asString("BASENUMERACAO"));
	}

	private void validarNfe(final DynamicVO vo, JdbcWrapper jdbc) throws Exception {
		final String atualEst = vo.asString("ATUALEST");
		final int atualEstMp = vo.asInt("ATUALESTMP");
		final String nfe = vo.asString("NFE");
		final String nfse = vo.asString("NFSE");
		String baseNumeracao = vo.asString("BASENUMERACAO");

		// An empty NFE skips every NF-e check.
		if (StringUtils.isEmpty(nfe)) {
			return;
		}

		if ("E".equals(baseNumeracao) && "M".equals(vo.asString("NFE"))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02615",
					new Exception("Base de numeração DANFE só pode ser usada com NF-eletrônica."));
		}

		// NFE electronic together with NFSE 'N' is rejected; a TOP cannot be both.
		if (ehNfeNaTop(nfe) && "N".equals(nfse)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02616",
					new Exception("TOP não pode ser 'NF-e' e 'NFS-e' ao mesmo tempo."));
		}

		// Applies to electronic TOPs and to any TOP with an NFSE other than 'M'.
		if (((ehNfeNaTop(nfe)) || !StringUtils.isEmpty(nfse)) && !"M".equals(nfse)) {
			// && binds tighter than ||, so this reads (ATUALEST 'B' and ATUALESTMP not -1) or
			// (ATUALEST 'E' and ATUALESTMP not 1); for example 'E' with MP 0 throws.
			if ("B".equals(atualEst) && atualEstMp != -1 || "E".equals(atualEst) && atualEstMp != 1) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02617",
						new Exception(
								"Para NFe a atualização de Estoque de MP deve ser a mesma da atualização de Estoque."));
			}

			NativeSql query = new NativeSql(jdbc);
			query.appendSql(" SELECT ");
			query.appendSql("\t CODEMP, SERIE ");
			query.appendSql(" FROM ");
			query.appendSql("    TGFNUM ");
			query.appendSql(" WHERE ");
			query.appendSql("    ARQUIVO = :ARQUIVO");
			query.appendSql("    AND AUTOMATICO = 'N'");
			query.appendSql("    AND CODMODDOC = 55");

			// Builds the TGFNUM file key: base 'T' with code 1100 gives "TOP-1100", base 'I' gives
			// "IMP-0001", and other bases come from the map, such as 'V' giving "VENDA".
			String arquivo = null;
			if ("T".equals(baseNumeracao)) {
				arquivo = "TOP-" + vo.asInt("CODTIPOPER");
			} else if ("I".equals(baseNumeracao)) {
				arquivo = "IMP-0001";
			} else {
				arquivo = this.chaveNumeracao(vo);
			}

			query.setNamedParameter("ARQUIVO", arquivo);

			Collection<ChaveNumeracao> numeracoes = new ArrayList<ChaveNumeracao>();
			final ResultSet rs = query.executeQuery();

			while (rs.next()) {
				numeracoes.add(new ChaveNumeracao(arquivo, rs.getBigDecimal(1), rs.getString(2), BigDecimal.valueOf(55)));
			}

			// Every manual model-55 numbering row for that key is listed in the message, separated
			// by commas, before CORE_E02618 is thrown.
			if (!numeracoes.isEmpty()) {
				StringBuffer msgBuff = new StringBuffer();
				msgBuff.append(
						"TOP de NF-eletrônica deve ter todas as opções do 'Controle de Numeração' marcadas como automáticas.");
				msgBuff.append("\nVerifique as seguintes numerações: ");

				for (Iterator iterator = numeracoes.iterator(); iterator.hasNext();) {
					ChaveNumeracao chaveNumeracao = (ChaveNumeracao) iterator.next();

					msgBuff.append(chaveNumeracao.toString());

					if (iterator.hasNext()) {
						msgBuff.append(", ");
					}

				}

				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02618",
						new Exception(msgBuff.toString()));
			}
		}
	}

	/**
	 * An empty code skips the check. Otherwise the referenced TOP must exist, differ from this
	 * one, share its TIPMOV, and not update financial entries, stock or MP stock.
	 */
	private void validaTopDeTroca(BigDecimal codTopNfe, String descricaoTop, DynamicVO vo) throws Exception {
		if (BigDecimalUtil.isEmpty(codTopNfe)) {
			return;
		}

		Collection<DynamicVO> tipoOperacaoParaNfe = EntityFacadeFactory.getDWFFacade()
				.findByDynamicFinderAsVO(
						new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", new Object[] { codTopNfe }));

		if (tipoOperacaoParaNfe.isEmpty()) {
			throw ((Exception) SKError.registry(TSLevel.ERROR, "CORE_E02619", new Exception(
					descricaoTop + " não existe no banco de dados ou não está ativa.: " + codTopNfe)));
		}

		final DynamicVO tipoOperacaoNfe = tipoOperacaoParaNfe.iterator().next();

		if (tipoOperacaoNfe.asInt("CODTIPOPER") == vo.asInt("CODTIPOPER")) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02620",
					new Exception(descricaoTop + " tem que ser uma TOP diferente dessa TOP"));
		}

		if (!StringUtils.getNullAsEmpty(tipoOperacaoNfe.asString("TIPMOV")).equals(vo.asString("TIPMOV"))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02621",
					new Exception(descricaoTop + " deve ter o mesmo 'Tipo de Movimento' dessa TOP."));
		}

		if (tipoOperacaoNfe.asInt("ATUALFIN") != 0) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02622",
					new Exception(descricaoTop + " não pode atualizar financeiro."));
		}

		if (!"N".equals(tipoOperacaoNfe.asString("ATUALEST"))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02623",
					new Exception(descricaoTop + " não pode atualizar estoque."));
		}

		if (tipoOperacaoNfe.asInt("ATUALESTMP") != 0) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02624",
					new Exception(descricaoTop + " não pode atualizar estoque de Matéria Prima."));
		}
	}

	/**
	 * Holds one manual numbering row so validarNfe can name it in its error message.
	 */
	@SuppressWarnings("unused")
	private class ChaveNumeracao {
		public String arquivo;
		public BigDecimal codEmp;
		public String serie;
		public BigDecimal codModDoc;

		public ChaveNumeracao(String arquivo, BigDecimal codEmp, String serie, BigDecimal codModDoc) {
			super();
			this.arquivo = arquivo;
			this.codEmp = codEmp;
			this.serie = serie;
			this.codModDoc = codModDoc;
		}

		/**
		 * Renders, for example, "[ Arquivo: VENDA, Empresa: 1, Série: 1, Mod. Doc. Fiscal: 55 ]".
		 */
		public String toString() {
			StringBuffer strBuff = new StringBuffer();
			strBuff.append("[ ");
			strBuff.append("Arquivo: ").append(this.arquivo).append(", ");
			strBuff.append("Empresa: ").append(this.codEmp).append(", ");
			strBuff.append("Série: ").append(this.serie).append(", ");
			strBuff.append("Mod. Doc. Fiscal: ").append(this.codModDoc);
			strBuff.append(" ]");

			return strBuff.toString();
		}
	}

	private void ajustarNFCeTop(DynamicVO vo) throws Exception {
		// An empty presence indicator defaults to "0", so validarNFCe then rejects it for model
		// 65.
		if(StringUtils.isEmpty(vo.asString("INDPRESNFCE"))){
			vo.setProperty("INDPRESNFCE", "0");
		}
	}

	private void validarNFCe(final DynamicVO vo) throws Exception {
		// For P and V movements, model 65 accepts only indicators "1" and "4", and model 55
		// rejects "4".
		if ((("P".equals(vo.asString("TIPMOV"))) || ("V".equals(vo.asString("TIPMOV"))))
				&& ((vo.asInt("CODMODDOC") == 55) || (vo.asInt("CODMODDOC") == 65))) {
			if ((vo.asInt("CODMODDOC") == 65) && !("1".equals(vo.asString("INDPRESNFCE")))
					&& !("4".equals(vo.asString("INDPRESNFCE")))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02625",
						new Exception(
								"Para o Modelo do Documento '65-Nota Fiscal Eletrônica de Venda a Consumidor', o Indicador de Presença para NFC-e aceita somente as opções:\n1-Operação presencial\n4=NFC-e com entrega em domicílio."));
			} else if ((vo.asInt("CODMODDOC") == 55) && ("4".equals(vo.asString("INDPRESNFCE")))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02626",
						new Exception(
								"Para o Modelo do Documento '55-Nota Fiscal Eletrônica', o Indicador de Presença para NFC-e não aceita a opção:\n4=NFC-e com entrega em domicílio."));
			}
		}
	}

	private void validaTopDeOrcamento(final DynamicVO vo) throws Exception {
		// The budget flag ORCAMENTO 'S' is allowed only with order movements 'P' and 'O'.
		if ((("S".equals(vo.asString("ORCAMENTO")))) && ((!"P".equals(vo.asString("TIPMOV")))
				&& (!"O".equals(vo.asString("TIPMOV"))))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02627",
					new Exception(
							"A marcação de Orçamento deve ser usada somente com os tipos de movimentos 'Pedido de venda' ou 'Pedido de compra'."));
		}
	}

	private void validaCteEmissaoPropria(final DynamicVO vo) throws Exception {
		// Own-issue CT-e (CTE 'E') requires CALCICMS 'B'.
		if (("E".equals(vo.asString("CTE"))) && (!"B".equals(vo.asString("CALCICMS")))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02628",
					new Exception(
							"CTE de Emissão Própria só pode ser usado com Cálculo de ICMS, IPI e ISS = 'Não calcula e digita'"));
		}
	}

	private void validarTopCte(final DynamicVO vo) throws Exception {
		this.validaTopAnulacaoCTe(vo);
		this.validaCteEmissaoPropria(vo);
		this.validaTopCTeSimplificada(vo);
		String topCte = vo.asString("CTE");
		List<String> emissaoCte = Arrays.asList("N", "E");
		// For CT-e issue types 'N' and 'E', both the service type and TIPOCTE must be filled.
		if ((!StringUtils.isEmpty(topCte)) && (emissaoCte.contains(topCte)) && ((StringUtils.isEmpty(vo.asBigDecimal("TIPSERVCTE"))
				|| (StringUtils.isEmpty(vo.asString("TIPOCTE")))))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02629",
					new Exception(
							"Para TOP de CT-e que não seja 'Convencional' "
							+ "\ndevem ser informados na TOP os campos "
							+ "\n'Tipo de serviço CT-e' "
							+ "\n'Tipo de emissão CT-e'"));
		}

	}
	
	/**
	 * Impede que uma TOP de NFS-e use um modelo de dados adicionais cujo caminho seja um arquivo HTML.
	 *
	 * @param topVO TOP.
	 * @throws ServiceCanceledException quando o modelo é HTML.
	 */
	private void validarModeloDadosAdicionaisParaNFSe(final DynamicVO topVO) throws Exception {
		// Validation is on by default and can be turned off through this session property.
		final boolean validarModelo = JapeSession.getPropertyAsBoolean(VALIDAR_MODELO_NOTA_FISCAL, true);
		if (validarModelo && topVO.asBigDecimal("CODMODDAD") != null && "N".equals(topVO.asString("NFSE"))) {
			DynamicVO modeloVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ModeloNotaFiscal",
					new Object[] { topVO.asBigDecimal("CODMODDAD") });
			String caminho = modeloVO.asString("CAMINHO");
	
			if (StringUtils.isNotEmpty(caminho)) {
				// Matches a path that ends in ".html", in any letter case, with no whitespace in
				// the final segment; "modelos/nota.HTML" matches and "nota.htm" does not.
				String NOME_PATTERN_TXT = "([^\\s]+(\\.(?i)(html))$)";
				final Pattern p = Pattern.compile(NOME_PATTERN_TXT, Pattern.CASE_INSENSITIVE);
	
				Matcher m = p.matcher(caminho);
	
				if (m.find()) {
					// The client event is posted before the throw, so the client can show its
					// specific message for an HTML model.
					ServiceContext.getCurrent().addClientEvent(MODELO_NOTA_FISCAL_HTML_INVALIDO_PARA_NFSE, null);
					throw (ServiceCanceledException) SKError.registry(TSLevel.ERROR, "CORE_E02630", new ServiceCanceledException());
				}
			}
		}
	}

	private void validarCTeTerceiro(DynamicVO newVO) throws Exception {
		// CTE 'T' is allowed for purchases 'C', and for financial movement 'I' only when TIPOCTE
		// is 'P' or 'T'. For example TIPMOV 'V' with CTE 'T' throws CORE_E02631.
		final boolean naoEhCompraOuFinanceiro = (!"C".equals(newVO.asString("TIPMOV")) && !("I".equals(newVO.asString("TIPMOV"))))
				&& "T".equals(newVO.asString("CTE"));
		final boolean financeiroSimplificado = (!ehSimplificadoOuSubstituicaoSimplificado(newVO)
				&& "I".equals(newVO.asString("TIPMOV")) && "T".equals(newVO.asString("CTE")));
		if (!naoEhCompraOuFinanceiro && !financeiroSimplificado) {
			return;
		}
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02631", new Exception(
				"A opção \"CT-e de Terceiros\" só pode ser marcada para o Tipo de Movimento Compra"
				+ " ou Tipo de Movimento Financeiro se o Tipo de emissão CT-e for igual a 5 ou 6."));
	}

	/**
	 * Indica se o tipo de emissão CT-e da TOP é Simplificado ou Substituição de Simplificado.
	 * 
	 * @param newVO
	 * @return true quando TIPOCTE for 'P' ou 'T'.
	 * */
	private static boolean ehSimplificadoOuSubstituicaoSimplificado(DynamicVO newVO) {
		return "P".equals(newVO.asString("TIPOCTE")) || "T".equals(newVO.asString("TIPOCTE"));
	}

	/**
	 * Método para validar o preenchimento do layout e, se necessario, forçar o valor em tela.
	 *
	 * @param jdbc Handle da conexão com o banco de dados
	 * @param newVO TOP.
	 * @throws Exception 
	 */
	private void validarLayout(final JdbcWrapper jdbc, final DynamicVO newVO) throws Exception {
		if (newVO.asBigDecimal("NULAYOUT") == null) {
			return;
		}

		NativeSql sqlLayout = null;
		ResultSet rsetLayout = null;
		try {
			sqlLayout = new NativeSql(jdbc);
			sqlLayout.appendSql("SELECT TIPMOV ");
			sqlLayout.appendSql("FROM TGFLAY "); 
			sqlLayout.appendSql("WHERE NULAYOUT = :NULAYOUT ");
			sqlLayout.setNamedParameter("NULAYOUT", newVO.asBigDecimal("NULAYOUT"));

			rsetLayout = sqlLayout.executeQuery();

			if (rsetLayout.next()) {
				final String tipMovLayout = StringUtils.getNullAsEmpty(rsetLayout.getString("TIPMOV"));
				// A layout of type 'A' is kept only for sale TIPMOV 'V' with model 8, 57 or 67.
				// Any other layout must share the TOP's TIPMOV, and a mismatch clears NULAYOUT
				// without an error.
				if ("A".equals(tipMovLayout) 
						&& (!"V".equals(StringUtils.getNullAsEmpty(newVO.asString("TIPMOV"))) 
						|| !Arrays.asList("8", "57", "67").contains(StringUtils.getNullAsEmpty(newVO.asString("CODMODDOC"))))) {

					newVO.setProperty("NULAYOUT", null);					
				} else if (!StringUtils.getNullAsEmpty(newVO.asString("TIPMOV")).equals(rsetLayout.getString("TIPMOV"))) {
					newVO.setProperty("NULAYOUT", null);
				}
			}
		} finally {
			NativeSql.releaseResources(sqlLayout);
			JdbcUtils.closeResultSet(rsetLayout);
		}
	}
	
	/**
	 * Valida se o modelo do documento é igual a 57 quando o tipo de emissão possui valor 5 ou 6
	 * 
	 * @param newVO
	 * @throws Exception
	 */
	private void validaCodModDocSimplificado(DynamicVO newVO) throws Exception {
		// TIPOCTE 'P' or 'T' requires model 57; the code is compared as text, and this plain
		// Exception is not registered through SKError.
		if (!"57".equals(StringUtils.getNullAsEmpty(newVO.asBigDecimal("CODMODDOC"))) 
				&& ehSimplificadoOuSubstituicaoSimplificado(newVO)) {
			throw new Exception("Para os tipos de emissão 5 - CT-e Simplificado e 6 - Substituição de CT-e, o modelo do documento deve ser 57-Conhecimento Transporte Rodoviário Eletrônico");
		}
	}
	
	/**
	 * 
	 * O campo 'Tipo complemento de custo' deve ficar vazio
	 * em operações que atualizam estoque/estoque MP.
	 * 
	 * @param topVO
	 * @throws Exception
	 */
	private void validarComplCusto(DynamicVO topVO) throws Exception {
		
		// Any non-null complement type is rejected when ATUALEST is not 'N' or ATUALESTMP is
		// non-zero.
		if ( (topVO.asBigDecimal("TIPCOMPLCUST") != null ) && 
		   ((!"N".equals(topVO.asString("ATUALEST"))) ||(topVO.asInt("ATUALESTMP") != 0)) ) {
			
			throw( (Exception) SKError.registry ( TSLevel.ERROR ,
					"CORE_E06986", new Exception (
							"O campo \"Tipo de Complemento de Custo\" não pode ser diferente de \"Não se aplica\" " +
							"em operações que atualizam Estoque/Estoque MP.") ) );
			
		}

	}

	/**
	 * Validar se os campos CALCFUSTTOP  ou CALCFUNTTELTOP estão selecionados e se marcados, o campo CODMODDOC deve possuir o valor 21, 22 ou 62.
	 * @param topVO
	 * @throws Exception
	 */
	private void validaCalculaFustFunttel(DynamicVO topVO) throws Exception {
		String codModDoc = Integer.toString(topVO.asInt("CODMODDOC"));
		// FUST or FUNTTEL options 'S' or 'P' require model 21, 22 or 62; for example model 55 with
		// CALCFUSTTOP 'S' throws CORE_E06987.
		if (!Arrays.asList("21", "22", "62").contains(codModDoc) &&
				(Arrays.asList("S", "P").contains(topVO.asString("CALCFUSTTOP")) || Arrays.asList("S", "P").contains(topVO.asString("CALCFUNTTELTOP")))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06987", 
					new Exception("Para utilizar os campos 'Calcular FUST?' ou 'Calcular FUNTTEL?' o modelo de documento deve ser 21 ou 22!"));
		}
	}

	/**
	 * Não permite alterar uma nota registrada em TGWREC cuja TOP seja a mesma da nota modelo
	 * de retorno gerencial do WMS configurada na empresa.
	 * 
	 * @param cabecalhoNota
	 * @param jdbc
	 * @throws Exception
	 */
	private void verificarRetornoGerencial(DynamicVO cabecalhoNota, JdbcWrapper jdbc) throws Exception {
        // The check runs only when the VO carries NUNOTA.
        if (cabecalhoNota.containsProperty("NUNOTA")) {
            BigDecimal topNotaOriginal = cabecalhoNota.asBigDecimal("CODTIPOPER");
            // A non-null, non-zero result means TGWREC has a row for this NUNOTA.
            BigDecimal qtd = NativeSql.getBigDecimal("1", "TGWREC", "NUNOTA = ?", cabecalhoNota.asBigDecimal("NUNOTA"));
            if (!BigDecimalUtil.isNullOrZero(qtd)) {
                final EntityFacade entF = EntityFacadeFactory.getDWFFacade();
                final DynamicVO empresaVO = (DynamicVO) entF.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", cabecalhoNota.asBigDecimal("CODEMP"));
                BigDecimal nuNotaModelo = empresaVO.asBigDecimal("CODMODRETESTWMS");
                if (!BigDecimalUtil.isNullOrZero(nuNotaModelo)) {
                    final DynamicVO cabNotaModeloVO = (DynamicVO) entF.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNotaModelo);
                	BigDecimal topNotaModelo = cabNotaModeloVO.asBigDecimal("CODTIPOPER");
                    // If the note's TOP equals the TOP of the company's WMS return model note, the
                    // update is refused with CORE_E07609.
                    if (topNotaOriginal.compareTo(topNotaModelo) == 0) {
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07609",
                                new Exception("Nota gerada automática para Retorno Gerencial no WMS, não pode ter os dados alterados."));
                    }
                }
            }
        }
	}

	/**
	 * Quando o campo 'PERMDESTVBATPREBCUS' estiver com o valor 'S', exige:<br>
	 * 	TIPMOV 'C' (Compra), PRECIFICA 'C', ATUALLIVFIS 'N', ATUALEST 'N',
	 * 	TIPCOMPLCUST -1 (Negativo), COMPLEMENTO 'S' e NFE 'M' (Convencional).
	 * 
	 * @param vo
	 * @throws Exception
	 */
	private void validaDestinacaoVerbaRebaixaCusto(DynamicVO vo) throws Exception {
		boolean tipoMov = !"C".equals(vo.asString("TIPMOV"));
		boolean ligado = "S".equals(vo.asString("PERMDESTVBATPREBCUS"));
		
		if (ligado 
			&& (tipoMov
			|| (!"C".equals(vo.asString("PRECIFICA")) 
				|| !"N".equals(vo.asString("ATUALLIVFIS")) 
				|| !"N".equals(vo.asString("ATUALEST")) 
				|| BigDecimal.ONE.negate().compareTo(BigDecimalUtil.getValueOrZero(vo.asBigDecimal("TIPCOMPLCUST"))) != 0
				|| !"S".equals(vo.asString("COMPLEMENTO")) 
				|| !"M".equals(vo.asString("NFE")))
			)) {
				
			final StringBuilder msg = new StringBuilder("Para utilizar a marcação "
					+ "<b>\"Permite destinação de Verba do tipo Rebaixa de Custo\"</b> é preciso que a TOP esteja configurada no mínimo da seguinte forma:\n\n");
			msg.append("<ul>")
			.append("<li>Campo <b>\"Tipo Complemento Custo\"</b>  como \"Negativo\",</li>")
			.append("<li>Campo <b>\"Atualização do Livro de ICMS\"</b>  como \"Não atualiza\",</li>")
			.append("<li>Campo <b>\"Atualização de Estoque\"</b> como \"Nenhuma\",</li>")
			.append("<li>Campo <b>\"NF-e\"</b> como \"Convencional (não usa NF-e)\",</li>")
			.append("<li>Campo <b>\"Tipo de Emissão\"</b>  como \"Complementar\".</li>")
			.append("</ul>");
			
			throw (Exception) SKError.registry(TSLevel.ERROR, 
					"CORE_E07610", 
					new Exception(msg.toString())
			);
		}
	}

	/**
	 * SE 'Calcular ICMS com base no Regime TTS E-Commerce Vinculado?' estiver marcado, o 
	 * sistema deve: 
	 * - Exibir mensagem e não permitir salvar registro;
	 * - Para movimentos C, D ou O, a TOP deve ter um CFO Entrada e um CFO Entrada Fora informados;
	 * - Para movimentos V, E ou P, a TOP deve ter um CFO Saida e um CFO Saida Fora informados.
	 * 
	 * @param vo
	 * @throws Exception
	 */
	private void validaCampoCalcIcmsRegTTS(DynamicVO vo) throws Exception {
		if ("S".equals(vo.asString("CALCICMSREGTTS"))) {
			int codCfoEntrada = vo.asInt("CODCFO_ENTRADA");
			int codCfoEntradaFora = vo.asInt("CODCFO_ENTRADA_FORA");
			int codCfoSaida = vo.asInt("CODCFO_SAIDA");
			int codCfoSaidaFora = vo.asInt("CODCFO_SAIDA_FORA");

			// Example: TIPMOV 'C' with entry CFOP 1102 and entry-outside CFOP 0 throws
			// CORE_E07899.
			if ((isTipMov("C-D-O", vo) && (codCfoEntrada == 0 || codCfoEntradaFora == 0)) ||
					(isTipMov("V-E-P", vo) && (codCfoSaida == 0 || codCfoSaidaFora == 0)) ) {
				
				throw (Exception) SKError.registry(TSLevel.ERROR,  "CORE_E07899",  
						new Exception ("Para calcular o ICMS com base no Regime TTS E-Commerce Vinculado, os CFOP's deverão ser preenchidos."));
			}
		}
	}
	
	private void validaCamposDeduzizIcmsAndCalculaPisCofins(DynamicVO vo) throws Exception {
		// For financial movement 'I', the ICMS deduction in the PIS/COFINS base and PIS/COFINS
		// calculated from note percentages cannot both be 'S'.
		if ("I".equals(vo.asString("TIPMOV")) && "S".equals(vo.asString("REDICMSBCPISCONFINS")) && "S".equals(vo.asString("CALCPISCFSFIN"))) {
			throw (Exception) SKError.registry(TSLevel.ERROR,  "CORE_E07926",
					new Exception("A opção \"Deduzir valor do ICMS na BC do PIS e COFINS\" não pode ser usada em conjunto com a opção \"Calcula PIS/COFINS por percentual das notas\""));
		}
	}
}
