/*
 * Fills a print environment with named text variables for document templates, covering financial
 * installments, seller, company and partner data read from DynamicVO records. The constructor
 * loads rates, masks and field widths once, from system parameters and entity metadata. Each
 * variable method then formats values to fixed widths using them. All variable methods write
 * through the shared env, so env must be supplied, by the second constructor or setEnv, before any
 * of them runs. Partner receiving and delivery addresses may be copied from variables the same
 * call has already written, so the order of puts inside variaveisParceiro matters.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.processors.EnvironmentProcessor;
import br.com.meldaria.modelcore.comercial.processors.TextPlainProcessor;
import br.com.meldaria.modelcore.util.BuilderHierarqUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * Helper para montar o dicionário de dados a ser impresso em documentos.
 */
public class AmbienteImpressaoHelper {

	// são utilizadas no preenchimento dos parâmetros de entrada do relatório via
	// TXT
	public static final String VAZIO_02 = StringUtils.padr("", 2);
	public static final String VAZIO_03 = StringUtils.padr("", 3);
	public static final String VAZIO_06 = StringUtils.padr("", 6);
	public static final String VAZIO_08 = StringUtils.padr("", 8);
	public static final String VAZIO_09 = StringUtils.padr("", 9);
	public static final String VAZIO_10 = StringUtils.padr("", 10);
	public static final String VAZIO_11 = StringUtils.padr("", 11);
	public static final String VAZIO_12 = StringUtils.padr("", 12);
	public static final String VAZIO_20 = StringUtils.padr("", 20);
	public static final String VAZIO_23 = StringUtils.padr("", 23);
	public static final String VAZIO_14 = StringUtils.padr("", 14);
	public static final String VAZIO_16 = StringUtils.padr("", 16);
	public static final String VAZIO_15 = StringUtils.padr("", 15);
	public static final String VAZIO_36 = StringUtils.padr("", 36);
	public static final String VAZIO_40 = StringUtils.padr("", 40);
	public static final String VAZIO_50 = StringUtils.padr("", 50);

	/**
	 * Blank address at the configured address width. It is static and reassigned by every
	 * constructor, so all instances share the width loaded last; before any construction it is the
	 * empty string.
	 */
	public static String ENDERECO_VAZIO = "";

	/**
	 * Holds 64 significant digits with HALF_UP rounding. Divisions pass this context so that
	 * quotients which do not terminate, such as 1 divided by 3, are rounded instead of making
	 * BigDecimal.divide throw ArithmeticException.
	 */
	private static final MathContext mathCtx = new MathContext(64,
			RoundingMode.HALF_UP);

	/**
	 * Target of every putVariable and getVariableValue call; it stays null after the no-argument
	 * constructor until setEnv is called.
	 */
	protected EnvironmentProcessor env;

	// etiquetas repetidoras
	protected Collection<TextPlainProcessor.MacroIterateEventListener> macroEventListeners;

	/**
	 * Fine rate as a fraction: the percentage parameter divided by 100, so a parameter of 2 is
	 * stored as 0.02.
	 */
	protected BigDecimal percMulta;
	/**
	 * Daily permanence rate as a fraction, obtained the same way as percMulta.
	 */
	protected BigDecimal taxaPerm;
	/**
	 * Column size of NOMECID in the Cidade entity, used as the padding width of every city name.
	 */
	protected int tamDescricaoCidade = 0;
	/**
	 * Width used by formataEndereco and ENDERECO_VAZIO, read from a numeric parameter.
	 */
	protected int tamDescricaoEndereco = 0;
	/**
	 * Mask patterns for cost center, nature and project codes; each is passed through
	 * BuilderHierarqUtil.buildMascara before MGEUtils.applyMask.
	 */
	protected String mascCenCus;
	protected String mascNatureza;
	protected String mascProjeto;

	protected EnvironmentProcessor getEnv() {
		return env;
	}

	protected void setEnv(EnvironmentProcessor env) {
		this.env = env;
	}

	/**
	 * Each parameter is cast and dereferenced directly, so each must exist with the cast type
	 * (BigDecimal or String) or the constructor throws. getTamanhoCidade also queries entity
	 * metadata here.
	 */
	public AmbienteImpressaoHelper() throws Exception {
		this.macroEventListeners = new ArrayList<TextPlainProcessor.MacroIterateEventListener>();
		this.taxaPerm = ((BigDecimal) MGECoreParameter
				.getParameter("fin.taxa.diaria.permanencia.titulo")).divide(
						BigDecimal.valueOf(100), mathCtx);
		this.percMulta = ((BigDecimal) MGECoreParameter
				.getParameter("fin.percentual.multa")).divide(
						BigDecimal.valueOf(100), mathCtx);
		this.tamDescricaoCidade = getTamanhoCidade();
		this.tamDescricaoEndereco = ((BigDecimal) MGECoreParameter
				.getParameter("com.tam.endereco.parceiro")).intValue();
		// Overwrites the shared static blank address with this instance's width.
		ENDERECO_VAZIO = StringUtils.padr("", tamDescricaoEndereco);
		this.mascCenCus = (String) MGECoreParameter
				.getParameter("mge.mascara.centro.resultado");
		this.mascNatureza = (String) MGECoreParameter
				.getParameter("mge.mascara.natureza");
		this.mascProjeto = (String) MGECoreParameter
				.getParameter("mge.mascara.projeto");
	}

	public AmbienteImpressaoHelper(EnvironmentProcessor environment)
			throws Exception {
		// Delegating first loads all parameters, then binds the environment.
		this();
		this.env = environment;
	}

	/**
	 * Returns the live list held in the field, so callers adding to it change this helper's
	 * listeners.
	 */
	public Collection<TextPlainProcessor.MacroIterateEventListener> getMacroEventListeners() {
		return this.macroEventListeners;
	}

	public void addMacroEventListener(TextPlainProcessor.MacroIterateEventListener event) {
		this.macroEventListeners.add(event);
	}

	/**
	 * Reads the column metadata of NOMECID through the Cidade DAO's field map. If the field is
	 * absent, the error is registered under code CORE_E05135 and thrown as
	 * IllegalArgumentException, rather than failing later on a null descriptor.
	 */
	public int getTamanhoCidade() throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		String fieldName = "NOMECID";
		Map fieldsByName = dwfEntityFacade.getDAOInstance("Cidade")
				.getSQLProvider().getAllFieldsByName();
		EntityPropertyDescriptor fieldDescriptor = (EntityPropertyDescriptor) fieldsByName
				.get(fieldName);
		if (fieldDescriptor == null) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR,
					"CORE_E05135", new IllegalArgumentException(
							new StringBuilder()
									.append("O campo '")
									.append(fieldName)
									.append("' não existe na entidade '")
									.append("Cidade")
									.append("'.")
									.toString()));
		}
		return fieldDescriptor.getColumnMetadata().getColumnSize();
	}

	/**
	 * Adiciona variaveis de extenso relacionado a financeiro com Strings em
	 * branco
	 * 
	 * @param pos
	 * @throws Exception
	 */
	public void addFinanceiroLimpo(int pos) throws Exception {
		// Writes blank placeholders under the variable names addFinanceiro uses for position pos,
		// so an absent installment prints as blank text. Here names are concatenated with the
		// suffix, while addFinanceiro passes name and suffix to env separately.
		String sufixo = StringUtils.stringZero(Integer.valueOf(pos), 2);

		env.putVariable("multa" + sufixo, VAZIO_14);
		env.putVariable("jurdia" + sufixo, VAZIO_14);
		env.putVariable("jurtot" + sufixo, VAZIO_14);
		env.putVariable("perdct" + sufixo, StringUtils.padr("", 6));
		env.putVariable("veninc" + sufixo, VAZIO_14);
		env.putVariable("venext" + sufixo, VAZIO_14);
		env.putVariable("jurext" + sufixo, VAZIO_14);
		env.putVariable("jurinc" + sufixo, VAZIO_14);
		env.putVariable("venjur" + sufixo, VAZIO_14);
		env.putVariable("vlrdct" + sufixo, VAZIO_14);
		env.putVariable("vlrven" + sufixo, VAZIO_14);
		env.putVariable("datvct" + sufixo, VAZIO_10);
		env.putVariable("dat2vct" + sufixo, VAZIO_10);
		env.putVariable("mesvctx" + sufixo, StringUtils.padr("", 9));
		env.putVariable("notdes" + sufixo, StringUtils.padr("", 8));
		// desdob and empfin get the empty string rather than a fixed width.
		env.putVariable("desdob" + sufixo, "");

		// vlrdfi
		env.putVariable("vlrdfi" + sufixo, VAZIO_14);

		// destip
		env.putVariable("destip" + sufixo, VAZIO_15);

		// descta
		env.putVariable("descta" + sufixo, VAZIO_10);

		// cenres/descer
		env.putVariable("cenres" + sufixo, VAZIO_15);
		env.putVariable("descer" + sufixo, VAZIO_50);

		// ecodnat / codnat / desnat
		env.putVariable("ecodnat" + sufixo, VAZIO_15);
		env.putVariable("codnat" + sufixo, VAZIO_15);
		env.putVariable("desnat" + sufixo, VAZIO_50);

		// projeto
		env.putVariable("codprj" + sufixo, VAZIO_15);
		env.putVariable("desprj" + sufixo, VAZIO_50);

		// empresa e banco
		env.putVariable("empfin" + sufixo, "");
		env.putVariable("bcofin" + sufixo, StringUtils.padr("", 3));
		env.putVariable("nombco" + sufixo, VAZIO_40);
		env.putVariable("abrbco" + sufixo, VAZIO_15);
	}

	/**
	 * Pode ser chamada por alguém de fora pra montar as variáveis de um item.
	 * 
	 * @param pos
	 *            Posição
	 * @param dynVO
	 *            Entidade financeiro
	 * @throws Exception
	 */
	public void addFinanceiro(int pos, DynamicVO dynVO) throws Exception {
		// Amounts come from asBigDecimalOrZero, so a missing VLRDESDOB, VLRJURO or VLRDESC counts
		// as zero and yields 0.00 rather than an error.
		String sufixo = StringUtils.stringZero(Integer.valueOf(pos), 2);

		// Fine and daily interest apply the fractional rates to the installment amount. With
		// VLRDESDOB 1000 and a fine parameter of 2, multa is 1000 × 0.02 = 20.00; with a daily
		// rate parameter of 0.33, jurdia is 3.30.
		env.putVariable(
				"multa", sufixo,
				StringUtils.formatNumeric("###,###,##0.00",
						dynVO.asBigDecimalOrZero("VLRDESDOB").multiply(this.percMulta)));
		env.putVariable(
				"jurdia", sufixo,
				StringUtils.formatNumeric("###,###,##0.00",
						dynVO.asBigDecimalOrZero("VLRDESDOB").multiply(this.taxaPerm)));
		env.putVariable("jurtot", sufixo,
				StringUtils.formatNumeric("###,###,##0.00",
						dynVO.asBigDecimalOrZero("VLRJURO")));

		// Guards the division below: a zero VLRDESDOB would make BigDecimal.divide throw
		// ArithmeticException, so the percentage is printed as 0.00 instead.
		if (dynVO.asInt("VLRDESDOB") == 0) {
			env.putVariable("perdct", sufixo,
					StringUtils.formatNumeric("##0.00",
							Integer.valueOf(0)));
		} else {
			// Discount as a percentage of the amount, rounded to two places: VLRDESC 50 over
			// VLRDESDOB 1000 gives 0.05, and times 100 that is 5.00.
			env.putVariable(
					"perdct", sufixo,
					StringUtils.formatNumeric(
							"##0.00",
							BigDecimalUtil.getRounded(
									dynVO.asBigDecimalOrZero("VLRDESC")
											.divide(dynVO.asBigDecimalOrZero("VLRDESDOB"),
													this.mathCtx)
											.multiply(BigDecimal.valueOf(100)),
									2)));
		}

		// TIPJURO "1" puts the interest into the inc values and zero into the ext ones; any other
		// value, including null, does the reverse. With VLRDESDOB 1000 and VLRJURO 30, type 1
		// yields veninc 1030.00, venext 1000.00, jurext 0.00 and jurinc 30.00.
		if ("1".equals(dynVO.asString("TIPJURO"))) {

			// IIF(TipJuro=1,F.VLRDESDOB + VLRJURO,F.VLRDESDOB),
			env.putVariable(
					"veninc", sufixo,
					StringUtils.formatNumeric(
							"###,###,##0.00",
							BigDecimalUtil.getRounded(
									dynVO.asBigDecimalOrZero("VLRDESDOB").add(
											dynVO.asBigDecimalOrZero("VLRJURO")),
									2)));

			env.putVariable("venext", sufixo, StringUtils.formatNumeric(
					"###,###,##0.00",
					dynVO.asBigDecimalOrZero("VLRDESDOB")));
			env.putVariable("jurext", sufixo, StringUtils.formatNumeric("###,###,##0.00",
					Integer.valueOf(0)));
			env.putVariable("jurinc", sufixo, StringUtils.formatNumeric(
					"###,###,##0.00", dynVO.asBigDecimalOrZero("VLRJURO")));
		} else {
			// Mirror case: with the same 1000 and 30, veninc is 1000.00, venext 1030.00, jurext
			// 30.00 and jurinc 0.00.
			env.putVariable("veninc", sufixo, StringUtils.formatNumeric(
					"###,###,##0.00",
					dynVO.asBigDecimalOrZero("VLRDESDOB")));
			env.putVariable(
					"venext", sufixo,
					StringUtils.formatNumeric(
							"###,###,##0.00",
							BigDecimalUtil.getRounded(
									dynVO.asBigDecimalOrZero("VLRDESDOB").add(
											dynVO.asBigDecimalOrZero("VLRJURO")),
									2)));
			env.putVariable("jurext", sufixo, StringUtils.formatNumeric("###,###,##0.00",
					dynVO.asBigDecimalOrZero("VLRJURO")));
			env.putVariable("jurinc", sufixo, StringUtils.formatNumeric("###,###,##0.00",
					Integer.valueOf(0)));
		}

		// Amount plus interest regardless of TIPJURO, so venjur always equals whichever of veninc
		// and venext includes the interest.
		env.putVariable(
				"venjur", sufixo,
				StringUtils.formatNumeric(
						"###,###,##0.00",
						BigDecimalUtil.getRounded(
								dynVO.asBigDecimalOrZero("VLRDESDOB").add(
										dynVO.asBigDecimalOrZero("VLRJURO")), 2)));

		env.putVariable("vlrdct", sufixo, StringUtils.formatNumeric(
				"###,###,##0.00",
				dynVO.asBigDecimalOrZero("VLRDESC")));
		env.putVariable("vlrven", sufixo, StringUtils.formatNumeric(
				"###,###,##0.00",
				dynVO.asBigDecimalOrZero("VLRDESDOB")));
		// The due date is printed in two date formats here, and below as a month name.
		env.putVariable("datvct", sufixo, TimeUtils.formataDDMMYY(dynVO.asTimestamp("DTVENC")));
		env.putVariable("dat2vct", sufixo, TimeUtils.formataDDMMYYYY(dynVO.asTimestamp("DTVENC")));

		// Four or more M letters make SimpleDateFormat print the full month name in the default
		// locale; padr then applies width 9.
		env.putVariable("mesvctx", sufixo, StringUtils.padr(new SimpleDateFormat("MMMMMMMMMM").format(dynVO
				.asTimestamp("DTVENC")), 9));
		// Invoice number through stringZero at width 6, then a backslash, then the installment
		// text, or empty when DESDOBRAMENTO is null; desdob holds that installment text alone.
		env.putVariable("notdes", sufixo, StringUtils.stringZero(dynVO.asBigDecimalOrZero("NUMNOTA"), 6) + "\\"
				+ StringUtils.getNullAsEmpty(dynVO.asString("DESDOBRAMENTO")));
		env.putVariable("desdob", sufixo, StringUtils.getNullAsEmpty(dynVO.asString("DESDOBRAMENTO")));

		// vlrdfi
		BigDecimal descfin = dynVO.asBigDecimalOrZero("Parceiro.DESCFIN");
		env.putVariable("vlrdfi", sufixo,
				StringUtils.formatNumeric("###,###,##0.00",
						BigDecimalUtil.getRounded(
								dynVO.asBigDecimalOrZero("VLRDESDOB").multiply(descfin.divide(BigDecimal.valueOf(100), this.mathCtx)),
								2)));

		// destip
		env.putVariable("destip", sufixo, StringUtils.padr(dynVO.asString("TipoTitulo.DESCRTIPTIT"), 15));

		// descta
		if (dynVO.asInt("CODCTABCOINT") != 0) {
			// Only written when the record has a bank account code. With code 0 no descta value is
			// put for this position, so whatever env already held for it remains.
			env.putVariable("descta", sufixo, StringUtils.padr(dynVO.asString("ContaBancaria.DESCRICAO"), 10));
		}

		// cen/res
		boolean codCenCusVazio = dynVO.asLong("CODCENCUS") == 0;
		// A zero cost center code yields blanks of width 15 and 50. Otherwise the code is
		// formatted with the mask built from the cost center parameter, and the description is
		// padded to 50.
		env.putVariable("cenres", sufixo, codCenCusVazio ? VAZIO_15 : MGEUtils.applyMask(
				BuilderHierarqUtil.buildMascara(this.mascCenCus), dynVO.asBigDecimalOrZero("CODCENCUS")));
		env.putVariable("descer", sufixo, codCenCusVazio ? VAZIO_50 : StringUtils.padr(
				dynVO.asString("CentroResultado.DESCRCENCUS"), 50));

		// natureza
		boolean codNatVazio = dynVO.asInt("CODNAT") == 0;
		// The masked nature code is computed even when the code is zero, but it is only used when
		// nonzero; ecodnat and codnat receive the same text.
		String codNat = MGEUtils.applyMask(BuilderHierarqUtil.buildMascara(this.mascNatureza),
				dynVO.asBigDecimalOrZero("CODNAT"));

		// ecodnat
		env.putVariable("ecodnat", sufixo, codNatVazio ? VAZIO_15 : codNat);

		// codnat
		env.putVariable("codnat", sufixo, codNatVazio ? VAZIO_15 : codNat);

		// desnat
		env.putVariable("desnat", sufixo, codNatVazio ? VAZIO_40 : StringUtils.padr(
				dynVO.asString("Natureza.DESCRNAT"), 40));

		// codprj
		boolean codProjVazio = dynVO.asInt("CODPROJ") == 0;
		// Project follows the same pattern: blanks when CODPROJ is 0, otherwise the masked code
		// and the IDENTIFICACAO text padded to 40.
		env.putVariable("codprj", sufixo, codProjVazio ? VAZIO_15 : MGEUtils.applyMask(
				BuilderHierarqUtil.buildMascara(this.mascProjeto), dynVO.asBigDecimalOrZero("CODPROJ")));

		// desprj
		env.putVariable("desprj", sufixo, codProjVazio ? VAZIO_40 : StringUtils.padr(
				dynVO.asString("Projeto.IDENTIFICACAO"), 40));

		// empresa e banco
		env.putVariable("empfin", sufixo, dynVO.asBigDecimalOrZero("CODEMP"));
		// empfin above is stored as the BigDecimal itself, while the bank code and names are
		// padded strings of width 3, 40 and 15.
		env.putVariable("bcofin", sufixo, StringUtils.padr(dynVO.asBigDecimalOrZero("CODBCO"), 3));
		env.putVariable("nombco", sufixo, StringUtils.padr(dynVO.asString("Banco.NOMEBCO"), 40));
		env.putVariable("abrbco", sufixo, StringUtils.padr(dynVO.asString("Banco.ABREVIATURA"), 15));
	}

	/**
	 * Puts seller variables without a position suffix, so each call replaces the previous seller's
	 * values. The seller's partner name, email, document and phone go under names ending in ven.
	 */
	public void variaveisVendedor(DynamicVO vendedorVO) throws Exception {
		// codven is padded on the left to 3. apelid is blank when the code is 0, so a record
		// without a seller prints no nickname.
		env.putVariable("codven", StringUtils.padl(vendedorVO.asBigDecimalOrZero("CODVEND"), 3));

		// vendedor
		if (vendedorVO.asBigDecimalOrZero("CODVEND").intValue() != 0) {
			env.putVariable("apelid", StringUtils.padr(vendedorVO.asString("APELIDO"), 15));
		} else {
			env.putVariable("apelid", VAZIO_15);
		}

		String sufixo = "ven";
		env.putVariable("nom" + sufixo, StringUtils.padr(vendedorVO.asString("Parceiro.NOMEPARC"), 36));
		env.putVariable("email" + sufixo, StringUtils.padr(vendedorVO.asString("Parceiro.EMAIL"), 40));
		env.putVariable("cgccpf" + sufixo, StringUtils.formataCgcCpf(vendedorVO.asString("Parceiro.CGC_CPF")));
		env.putVariable("telven" + sufixo, StringUtils.formataTelefone(vendedorVO.asString("Parceiro.TELEFONE")));
	}

	/**
	 * Métodos é reponsável por popular as variáveis da empresa no Ambiente de
	 * Impressão de relatórios.
	 * 
	 * @param empresaVO
	 *            Entidade Empresa
	 * @throws Exception
	 * 
	 */
	public void variaveisEmpresa(DynamicVO empresaVO) throws Exception {
		// Company variables have no suffix, so env holds only one company at a time. Several
		// fields appear under two names with the same value, such as endtra and endemp, or munici
		// and cidemp.
		env.putVariable("codemp", Integer.valueOf(empresaVO.asInt("CODEMP")));
		env.putVariable("codemp3", StringUtils.padl(Integer.valueOf(empresaVO.asInt("CODEMP")), 3));
		env.putVariable("razsoc", StringUtils.padr(empresaVO.asString("RAZAOSOCIAL"), 36));
		env.putVariable("razsoc4", StringUtils.padr(empresaVO.asString("RAZAOSOCIAL"), 40));
		
		String razaoSocial = StringUtils.getNullAsEmpty(empresaVO.asString("RAZAOSOCIAL"));
		// A null name is treated as empty first. Names shorter than 30 characters are padded to
		// 30; names of 30 or more are cut by substring(0, 29) to their first 29 characters.
		env.putVariable("razsoc2", razaoSocial.length() < 30 ? StringUtils.padr(razaoSocial, 30) : razaoSocial.substring(0, 29));
		
		env.putVariable("emaile", StringUtils.padr(empresaVO.asString("EMAIL"), 40));
		env.putVariable("cgcemp", StringUtils.formataCgcCpf(empresaVO.asString("CGC")));
		env.putVariable("insemp", StringUtils.padr(empresaVO.asString("INSCESTAD"), 16));
		env.putVariable("imuemp", StringUtils.padr(empresaVO.asString("INSCMUN"), 16));
		env.putVariable("fonemp", StringUtils.formataTelefone(empresaVO.asString("TELEFONE")));
		env.putVariable("faxemp", StringUtils.formataTelefone(empresaVO.asString("FAX")));
		env.putVariable("endtra", formataEndereco(empresaVO.asString("Endereco.TIPO"),
				empresaVO.asString("Endereco.NOMEEND"), empresaVO.asString("NUMEND"),
				empresaVO.asString("COMPLEMENTO")));
		// City names use the width read from the Cidade column metadata, so the field matches the
		// database column size.
		env.putVariable("munici", StringUtils.padr(empresaVO.asString("Cidade.NOMECID"),
				this.tamDescricaoCidade));
		env.putVariable("esttra", StringUtils.padr(empresaVO.asString("Cidade.UnidadeFederativa.UF"), 2));
		env.putVariable("endemp", formataEndereco(empresaVO.asString("Endereco.TIPO"),
				empresaVO.asString("Endereco.NOMEEND"), empresaVO.asString("NUMEND"),
				empresaVO.asString("COMPLEMENTO")));
		env.putVariable("cidemp", StringUtils.padr(empresaVO.asString("Cidade.NOMECID"),
				this.tamDescricaoCidade));
		env.putVariable("estemp", StringUtils.padr(empresaVO.asString("Cidade.UnidadeFederativa.UF"), 2));
		env.putVariable("baiemp", StringUtils.padr(empresaVO.asString("Bairro.NOMEBAI"), 20));
		env.putVariable("cepemp", StringUtils.formataCep(empresaVO.asString("CEP")));
		env.putVariable("cpfresp", StringUtils.formataCgcCpf(empresaVO.asString("CPFRESP")));
	}

	/**
	 * sufixo is appended to every partner variable name except perdfi, so one template can hold
	 * several partners, each under its own suffix.
	 */
	public void variaveisParceiro(DynamicVO parceiroVO, String sufixo) throws Exception {
		env.putVariable("codcli" + sufixo,
				StringUtils.formatNumeric("#######", parceiroVO.asBigDecimalOrZero("CODPARC")));
		env.putVariable("nomcli" + sufixo, StringUtils.padr(parceiroVO.asString("NOMEPARC"), 36));
		env.putVariable("razcli" + sufixo, StringUtils.padr(parceiroVO.asString("RAZAOSOCIAL"), 36));
		env.putVariable("razcli4" + sufixo, StringUtils.padr(parceiroVO.asString("RAZAOSOCIAL"), 40));
		env.putVariable("emailc" + sufixo, StringUtils.padr(parceiroVO.asString("EMAIL"), 40));
		env.putVariable("loctra" + sufixo, StringUtils.padr(parceiroVO.asString("ComplementoParc.LOCALTRAB"), 36));
		env.putVariable("cgccpf" + sufixo, StringUtils.formataCgcCpf(parceiroVO.asString("CGC_CPF")));
		
		// TIPPESSOA "F" routes IDENTINSCESTAD to identi and blanks insjur; any other value,
		// including null, does the opposite. insest always receives it.
		if ("F".equals(parceiroVO.asString("TIPPESSOA"))) {
			env.putVariable("identi" + sufixo, StringUtils.padr(parceiroVO.asString("IDENTINSCESTAD"), 16));
			env.putVariable("insjur" + sufixo, VAZIO_16);
		} else {
			env.putVariable("identi" + sufixo, VAZIO_16);
			env.putVariable("insjur" + sufixo, StringUtils.padr(parceiroVO.asString("IDENTINSCESTAD"), 16));
		}
		env.putVariable("insest" + sufixo, StringUtils.padr(parceiroVO.asString("IDENTINSCESTAD"), 16));
		env.putVariable("telcli" + sufixo, StringUtils.formataTelefone(parceiroVO.asString("TELEFONE")));
		env.putVariable("numfax" + sufixo, StringUtils.formataTelefone(parceiroVO.asString("FAX")));

		// codsuf is always blank, at width 11.
		env.putVariable("codsuf" + sufixo, VAZIO_11);

		env.putVariable("endcli" + sufixo, formataEndereco(parceiroVO.asString("Endereco.TIPO"),
				parceiroVO.asString("Endereco.NOMEEND"), parceiroVO.asString("NUMEND"),
				parceiroVO.asString("COMPLEMENTO")));
		env.putVariable("cidcli" + sufixo, StringUtils.padr(parceiroVO.asString("Cidade.NOMECID"),
				this.tamDescricaoCidade));
		env.putVariable("estcli" + sufixo, StringUtils.padr(parceiroVO.asString("Cidade.UnidadeFederativa.UF"), 2));
		env.putVariable("baicli" + sufixo, StringUtils.padr(parceiroVO.asString("Bairro.NOMEBAI"), 20));
		env.putVariable("cepcli" + sufixo, StringUtils.formataCep(parceiroVO.asString("CEP")));

		// End Rec
		if (parceiroVO.asInt("ComplementoParc.CODCIDRECEB") == 0) {
			// With no receiving city code, the receiving address copies the partner address
			// variables written above through formataDadosEndereco. Those puts must stay before
			// this block, or the fallback blanks are used.
			env.putVariable("endrec" + sufixo, formataDadosEndereco("endcli" + sufixo, ENDERECO_VAZIO));
			env.putVariable("cidrec" + sufixo, formataDadosEndereco("cidcli" + sufixo, VAZIO_20));
			env.putVariable("estrec" + sufixo, formataDadosEndereco("estcli" + sufixo, VAZIO_02));
			env.putVariable("bairec" + sufixo, formataDadosEndereco("baicli" + sufixo, VAZIO_20));
			env.putVariable("ceprec" + sufixo, formataDadosEndereco("cepcli" + sufixo, VAZIO_10));
		} else {
			// Otherwise each receiving field is read from the ComplementoParc receiving relations
			// and formatted like the main address.
			env.putVariable("endrec" + sufixo, formataEndereco(parceiroVO
					.asString("ComplementoParc.EnderecoRecebimento.TIPO"), parceiroVO
					.asString("ComplementoParc.EnderecoRecebimento.NOMEEND"), parceiroVO
					.asString("ComplementoParc.NUMRECEB"), parceiroVO
					.asString("ComplementoParc.COMPLRECEB")));
			env.putVariable("cidrec" + sufixo, StringUtils.padr(
					parceiroVO.asString("ComplementoParc.CidadeRecebimento.NOMECID"),
					this.tamDescricaoCidade));
			env.putVariable("estrec" + sufixo, StringUtils.padr(
					parceiroVO.asString("ComplementoParc.CidadeRecebimento.UnidadeFederativa.UF"), 2));
			env.putVariable("bairec" + sufixo, StringUtils.padr(
					parceiroVO.asString("ComplementoParc.BairroRecebimento.NOMEBAI"), 20));
			env.putVariable("ceprec" + sufixo, StringUtils.formataCep(parceiroVO
					.asString("ComplementoParc.CEPRECEB")));
		}
		// End Entrega
		if (parceiroVO.asInt("ComplementoParc.CODCIDENTREGA") == 0) {
			// The delivery address follows the same rule, keyed on the delivery city code.
			env.putVariable("endent" + sufixo, formataDadosEndereco("endcli" + sufixo, ENDERECO_VAZIO));
			env.putVariable("cident" + sufixo, formataDadosEndereco("cidcli" + sufixo, VAZIO_20));
			env.putVariable("estent" + sufixo, formataDadosEndereco("estcli" + sufixo, VAZIO_02));
			env.putVariable("baient" + sufixo, formataDadosEndereco("baicli" + sufixo, VAZIO_20));
			env.putVariable("cepent" + sufixo, formataDadosEndereco("cepcli" + sufixo, VAZIO_10));
		} else {
			env.putVariable("endent" + sufixo, formataEndereco(parceiroVO
					.asString("ComplementoParc.Endereco.TIPO"), parceiroVO
					.asString("ComplementoParc.Endereco.NOMEEND"), parceiroVO
					.asString("ComplementoParc.NUMENTREGA"), parceiroVO
					.asString("ComplementoParc.COMPLENTREGA")));
			env.putVariable("cident" + sufixo, StringUtils
					.padr(parceiroVO.asString("ComplementoParc.Cidade.NOMECID"),
							this.tamDescricaoCidade));
			env.putVariable("estent" + sufixo, StringUtils.padr(
					parceiroVO.asString("ComplementoParc.Cidade.UnidadeFederativa.UF"), 2));
			env.putVariable("baient" + sufixo, StringUtils
					.padr(parceiroVO.asString("ComplementoParc.Bairro.NOMEBAI"), 20));
			env.putVariable("cepent" + sufixo, StringUtils.formataCep(parceiroVO
					.asString("ComplementoParc.CEPRECEB")));
		}
		// The delivery location is blank text 24 characters wider than the address width.
		env.putVariable("locent" + sufixo, StringUtils.padr("", this.tamDescricaoEndereco + 24));

		// perfil, nombcopar and regcli each print blanks when their code is 0, and the related
		// description otherwise.
		if (parceiroVO.asInt("CODTIPPARC") == 0) {
			env.putVariable("perfil" + sufixo, StringUtils.padr("", 60));
		} else {
			env.putVariable("perfil" + sufixo,
					StringUtils.padr(parceiroVO.asString("Perfil.DESCRTIPPARC"), 60));
		}

		if (parceiroVO.asInt("CODBCO") == 0) {
			env.putVariable("nombcopar" + sufixo, VAZIO_40);
		} else {
			env.putVariable("nombcopar" + sufixo,
					StringUtils.padr(parceiroVO.asString("Banco.NOMEBCO"), 40));
		}

		// codreg is printed left-padded to 9 even when the code is 0.
		env.putVariable("codreg" + sufixo,
				StringUtils.padl(parceiroVO.asBigDecimalOrZero("CODREG"), 9));
		if (parceiroVO.asInt("CODREG") == 0) {
			env.putVariable("regcli" + sufixo, VAZIO_20);
		} else {
			env.putVariable("regcli" + sufixo,
					StringUtils.padr(parceiroVO.asString("Regiao.NOMEREG"), 20));
		}

		// ctaemp is only written when an internal bank account code exists; otherwise the variable
		// is left as it was.
		if (parceiroVO.asInt("CODCTABCOINT") != 0) {
			env.putVariable("ctaemp" + sufixo,
					StringUtils.padr(parceiroVO.asString("ContaBancaria.DESCRICAO"), 14));
		}

		// perdfi is written without sufixo, so each partner processed overwrites it; DESCFIN is
		// read as a double here.
		env.putVariable("perdfi", StringUtils.formatNumeric("##0.00", parceiroVO.asDouble("DESCFIN")));

		// CREA number and state are always blank; only the CREA date comes from ComplementoParc.
		env.putVariable("crea" + sufixo, VAZIO_12);
		env.putVariable("dtcrea" + sufixo, TimeUtils.formataDDMMYYYY(parceiroVO.asTimestamp("ComplementoParc.DTCREA")));
		env.putVariable("ufcrea" + sufixo, VAZIO_02);
	}

	/**
	 * Returns the value already stored in env under cteEnd, or endVazio when none is stored; the
	 * cast assumes that variable holds a String.
	 */
	public String formataDadosEndereco(String cteEnd, String endVazio) {
		return env.getVariableValue(cteEnd) != null ? (String) env.getVariableValue(cteEnd)
				: endVazio;
	}

	/**
	 * Joins the parts as "type street, number complement", with each null part turned empty, then
	 * pads to the configured address width. For example, "R", "X", "10" and null give "R X, 10 "
	 * followed by padding.
	 */
	public String formataEndereco(String tipo, String nomeEnd, String numEnd, String complemento) {
		return StringUtils.padr(StringUtils.getNullAsEmpty(tipo) + " "
				+ StringUtils.getNullAsEmpty(nomeEnd) + ", " + StringUtils.getNullAsEmpty(numEnd)
				+ " " + StringUtils.getNullAsEmpty(complemento), this.tamDescricaoEndereco);
	}

}
