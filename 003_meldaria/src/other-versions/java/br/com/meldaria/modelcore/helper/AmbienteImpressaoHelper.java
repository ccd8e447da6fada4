/*
 * Fills a print environment's variables with fixed-width, formatted text taken from financial
 * title, seller, company and partner records. Construction reads rates, field sizes and code masks
 * from system parameters once. Every later call formats values against those cached settings and
 * writes them into the EnvironmentProcessor held in env through putVariable. An environment must
 * be set, by the one-argument constructor or by setEnv, before any variable method runs. Inside
 * the partner method the order of steps matters: receipt and delivery fields can copy client
 * address values that the same call has just written.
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

public class AmbienteImpressaoHelper
{

	/**
	 * Blank strings of fixed widths. They fill a variable whose source data is absent, so the
	 * printed layout keeps the same column positions.
	 */
	public static final String  VAZIO_02            = StringUtils.padr("", 2);
	public static final String  VAZIO_03            = StringUtils.padr("", 3);
	public static final String  VAZIO_06            = StringUtils.padr("", 6);
	public static final String  VAZIO_08            = StringUtils.padr("", 8);
	public static final String  VAZIO_09            = StringUtils.padr("", 9);
	public static final String  VAZIO_10            = StringUtils.padr("", 10);
	public static final String  VAZIO_11            = StringUtils.padr("", 11);
	public static final String  VAZIO_12            = StringUtils.padr("", 12);
	public static final String  VAZIO_20            = StringUtils.padr("", 20);
	public static final String  VAZIO_23            = StringUtils.padr("", 23);
	public static final String  VAZIO_14            = StringUtils.padr("", 14);
	public static final String  VAZIO_16            = StringUtils.padr("", 16);
	public static final String  VAZIO_15            = StringUtils.padr("", 15);
	public static final String  VAZIO_36            = StringUtils.padr("", 36);
	public static final String  VAZIO_40            = StringUtils.padr("", 40);
	public static final String  VAZIO_50            = StringUtils.padr("", 50);
	/**
	 * Static and not final: each constructor call overwrites it with blanks the size of the
	 * address parameter, so all instances share the width set by the most recent construction.
	 */
	public static String        ENDERECO_VAZIO      = "";
	/**
	 * Used for every division here. A 64-digit context lets quotients such as 1/3 round HALF_UP
	 * instead of throwing ArithmeticException, as BigDecimal.divide does without a context on a
	 * non-terminating result.
	 */
	private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);

	/**
	 * Stays null after the no-argument constructor until setEnv is called. Every variable method
	 * dereferences it.
	 */
	protected EnvironmentProcessor env;

	/**
	 * The getter hands out the list itself, so listeners added through either path end up in the
	 * same collection.
	 */
	protected Collection<TextPlainProcessor.MacroIterateEventListener> macroEventListeners;
	/**
	 * Both rates are stored as fractions (the parameter divided by 100). Callers multiply them
	 * straight into amounts without scaling again.
	 */
	protected  BigDecimal percMulta;
	protected  BigDecimal taxaPerm;
	/**
	 * Zero only until the constructor runs. City names are then padded to the database column size
	 * and addresses to the size parameter.
	 */
	protected  int tamDescricaoCidade = 0;
	protected  int tamDescricaoEndereco = 0;
	/**
	 * Raw mask strings. addFinanceiro turns them into masks with BuilderHierarqUtil.buildMascara
	 * before formatting cost centre, nature and project codes.
	 */
	protected String mascCenCus;
	protected String mascNatureza;
	protected String mascProjeto;

	protected EnvironmentProcessor getEnv()
	{
		return env;
	}

	protected void setEnv( EnvironmentProcessor env )
	{
		this.env = env;
	}

	/**
	 * The BigDecimal casts mean the four numeric parameters must exist. A null value makes the
	 * divide or intValue call throw NullPointerException and construction fails.
	 */
	public AmbienteImpressaoHelper() throws Exception{
		macroEventListeners = new ArrayList<TextPlainProcessor.MacroIterateEventListener>();
		// Example: a daily-rate parameter of 0.33 is stored as 0.0033, and a multa parameter of 2
		// becomes 0.02.
		taxaPerm = ( (BigDecimal)MGECoreParameter.getParameter("fin.taxa.diaria.permanencia.titulo") ).divide(BigDecimal.valueOf(100), mathCtx);
		percMulta 	  		= ( (BigDecimal)MGECoreParameter.getParameter("fin.percentual.multa") ).divide(BigDecimal.valueOf(100), mathCtx);
		// Runs a metadata lookup against the database layer, so constructing the helper can fail
		// with the exception getTamanhoCidade throws.
		tamDescricaoCidade 	= getTamanhoCidade();
		tamDescricaoEndereco = ( (BigDecimal) MGECoreParameter.getParameter("com.tam.endereco.parceiro") ).intValue();
		// Set here, after tamDescricaoEndereco, because the blank width depends on that value.
		ENDERECO_VAZIO = StringUtils.padr("", tamDescricaoEndereco);
		mascCenCus = (String) MGECoreParameter.getParameter("mge.mascara.centro.resultado");
		mascNatureza = (String) MGECoreParameter.getParameter("mge.mascara.natureza");
		mascProjeto = (String) MGECoreParameter.getParameter("mge.mascara.projeto");
	}

	/**
	 * Chains to the no-argument constructor first, so every parameter is loaded before the
	 * environment is attached.
	 */
	public AmbienteImpressaoHelper( EnvironmentProcessor environment ) throws Exception
	{
		this();
		this.env = environment;

	}

	/**
	 * Returns the field directly rather than a copy.
	 */
	public Collection<TextPlainProcessor.MacroIterateEventListener> getMacroEventListeners()
	{
		return macroEventListeners;
	}

	public void addMacroEventListener( TextPlainProcessor.MacroIterateEventListener event )
	{
		macroEventListeners.add(event);
	}
	
	/**
	 * Takes the column size of NOMECID in the Cidade entity from the DAO's SQL metadata instead of
	 * a parameter, so city padding follows the database definition.
	 */
	public int getTamanhoCidade() throws Exception
	{
		final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		final String fieldName = "NOMECID";
		final String instanceName = "Cidade";

		// Keyed by field name, so a lookup of a name the entity lacks returns null rather than
		// throwing.
		Map<String, EntityPropertyDescriptor> fieldsByName = dwfEntityFacade.getDAOInstance(instanceName).getSQLProvider()
				.getAllFieldsByName();

		EntityPropertyDescriptor fieldDescriptor = fieldsByName.get(fieldName);

		// Fails with a descriptive message. Without this check the getColumnMetadata call below
		// would throw a bare NullPointerException.
		if (fieldDescriptor == null) {
			throw new IllegalArgumentException(
					new StringBuilder().append("O campo '").append(fieldName).append("' não existe na entidade '")
							.append(instanceName).append("'.").toString());
		}

		return fieldDescriptor.getColumnMetadata().getColumnSize();
	}

	
	/**
	 * Blanks every slot that addFinanceiro would fill for one position. A print layout can then
	 * leave unused title rows empty instead of showing stale or missing values.
	 */
	public void addFinanceiroLimpo( int pos )
		throws Exception
	{
		// The position becomes a two-character suffix that is appended to each base name to form
		// the variable key.
		String sufixo = StringUtils.stringZero(Integer.valueOf(pos), 2);
		this.env.putVariable("multa".concat(sufixo), VAZIO_14);
		this.env.putVariable("jurdia".concat(sufixo), VAZIO_14);
		this.env.putVariable("jurtot".concat(sufixo), VAZIO_14);
		this.env.putVariable("perdct".concat(sufixo), StringUtils.padr("", 6));
		this.env.putVariable("veninc".concat(sufixo), VAZIO_14);
		this.env.putVariable("venext".concat(sufixo), VAZIO_14);
		this.env.putVariable("jurext".concat(sufixo), VAZIO_14);
		this.env.putVariable("jurinc".concat(sufixo), VAZIO_14);
		this.env.putVariable("venjur".concat(sufixo), VAZIO_14);
		this.env.putVariable("vlrdct".concat(sufixo), VAZIO_14);
		this.env.putVariable("vlrven".concat(sufixo), VAZIO_14);
		this.env.putVariable("datvct".concat(sufixo), VAZIO_10);
		this.env.putVariable("dat2vct".concat(sufixo), VAZIO_10);
		this.env.putVariable("mesvctx".concat(sufixo), StringUtils.padr("", 9));
		this.env.putVariable("notdes".concat(sufixo), StringUtils.padr("", 8));
		// Both desdob and empfin get an empty string rather than a padded blank.
		this.env.putVariable("desdob".concat(sufixo), "");
		this.env.putVariable("vlrdfi".concat(sufixo), VAZIO_14);
		this.env.putVariable("destip".concat(sufixo), VAZIO_15);
		this.env.putVariable("descta".concat(sufixo), VAZIO_10);
		this.env.putVariable("cenres".concat(sufixo), VAZIO_15);
		this.env.putVariable("descer".concat(sufixo), VAZIO_50);
		this.env.putVariable("ecodnat".concat(sufixo), VAZIO_15);
		this.env.putVariable("codnat".concat(sufixo), VAZIO_15);
		this.env.putVariable("desnat".concat(sufixo), VAZIO_50);
		this.env.putVariable("codprj".concat(sufixo), VAZIO_15);
		this.env.putVariable("desprj".concat(sufixo), VAZIO_50);
		this.env.putVariable("empfin".concat(sufixo), "");
		this.env.putVariable("bcofin".concat(sufixo), StringUtils.padr("", 3));
		this.env.putVariable("nombco".concat(sufixo), VAZIO_40);
		this.env.putVariable("abrbco".concat(sufixo), VAZIO_15);
	}

	/**
	 * Formats one financial title record into the numbered slot pos. Amounts use the
	 * ###,###,##0.00 pattern, and absent amounts read as zero through asBigDecimalOrZero.
	 */
	public void addFinanceiro( int pos, DynamicVO dynVO )
		throws Exception
	{
		
		String sufixo = StringUtils.stringZero(Integer.valueOf(pos), 2);
		// Example: VLRDESDOB 150.00 with percMulta 0.02 gives multa 3.00. The same value with
		// taxaPerm 0.0033 gives jurdia 0.495 before formatting.
		this.env.putVariable("multa", sufixo, StringUtils.formatNumeric("###,###,##0.00", dynVO.asBigDecimalOrZero("VLRDESDOB").multiply(percMulta)));
		this.env.putVariable("jurdia", sufixo, StringUtils.formatNumeric("###,###,##0.00", dynVO.asBigDecimalOrZero("VLRDESDOB").multiply(taxaPerm)));
		this.env.putVariable("jurtot", sufixo, StringUtils.formatNumeric("###,###,##0.00", dynVO.asBigDecimalOrZero("VLRJURO")));
		// Reads VLRDESDOB as an int. The division in the else branch runs only when that int is
		// non-zero, which keeps divide away from a zero divisor.
		if (dynVO.asInt("VLRDESDOB") == 0) {
			this.env.putVariable("perdct", sufixo, StringUtils.formatNumeric("##0.00", Integer.valueOf(0)));
		} else {
			this.env.putVariable("perdct", sufixo, StringUtils.formatNumeric("##0.00",
					BigDecimalUtil.getRounded(dynVO.asBigDecimalOrZero("VLRDESC").divide(dynVO.asBigDecimalOrZero("VLRDESDOB"), mathCtx).multiply(BigDecimal.valueOf(100)), 2)));
		}
		// TIPJURO "1" puts interest into the included columns. Example: VLRDESDOB 150 and VLRJURO
		// 5 give veninc 155.00, venext 150.00, jurext 0.00 and jurinc 5.00.
		if ("1".equals(dynVO.asString("TIPJURO"))) {
			this.env.putVariable("veninc", sufixo, StringUtils.formatNumeric("###,###,##0.00",
					BigDecimalUtil.getRounded(dynVO.asBigDecimalOrZero("VLRDESDOB").add(dynVO.asBigDecimalOrZero("VLRJURO")), 2)));
			this.env.putVariable("venext", sufixo, StringUtils.formatNumeric("###,###,##0.00", dynVO.asBigDecimalOrZero("VLRDESDOB")));
			this.env.putVariable("jurext", sufixo, StringUtils.formatNumeric("###,###,##0.00", Integer.valueOf(0)));
			this.env.putVariable("jurinc", sufixo, StringUtils.formatNumeric("###,###,##0.00", dynVO.asBigDecimalOrZero("VLRJURO")));
		} else {
			this.env.putVariable("veninc", sufixo, StringUtils.formatNumeric("###,###,##0.00", dynVO.asBigDecimalOrZero("VLRDESDOB")));
			this.env.putVariable("venext", sufixo, StringUtils.formatNumeric("###,###,##0.00",
					BigDecimalUtil.getRounded(dynVO.asBigDecimalOrZero("VLRDESDOB").add(dynVO.asBigDecimalOrZero("VLRJURO")), 2)));
		
			this.env.putVariable("jurext", sufixo, StringUtils.formatNumeric("###,###,##0.00", dynVO.asBigDecimalOrZero("VLRJURO")));
			this.env.putVariable("jurinc", sufixo, StringUtils.formatNumeric("###,###,##0.00", Integer.valueOf(0)));
		}
		// Always the amount plus interest, whichever TIPJURO branch ran.
		this.env.putVariable("venjur", sufixo,
				StringUtils.formatNumeric("###,###,##0.00",
						BigDecimalUtil.getRounded(dynVO.asBigDecimalOrZero("VLRDESDOB").add(dynVO.asBigDecimalOrZero("VLRJURO")), 2)));
		this.env.putVariable("vlrdct", sufixo, StringUtils.formatNumeric("###,###,##0.00", dynVO.asBigDecimalOrZero("VLRDESC")));
		this.env.putVariable("vlrven", sufixo, StringUtils.formatNumeric("###,###,##0.00", dynVO.asBigDecimalOrZero("VLRDESDOB")));
		// DTVENC is written in two-digit-year and four-digit-year forms, under datvct and dat2vct.
		this.env.putVariable("datvct", sufixo, TimeUtils.formataDDMMYY(dynVO.asTimestamp("DTVENC")));
		this.env.putVariable("dat2vct", sufixo, TimeUtils.formataDDMMYYYY(dynVO.asTimestamp("DTVENC")));
		// The month name uses SimpleDateFormat with the JVM's default locale, then goes through
		// padr with width 9.
		this.env.putVariable("mesvctx", sufixo,
				StringUtils.padr((new SimpleDateFormat("MMMMMMMMMM")).format(dynVO.asTimestamp("DTVENC")), 9));
		// Joins the note number from stringZero with width 6 and the desdobramento, separated by a
		// single backslash. A null desdobramento contributes nothing after the backslash.
		this.env.putVariable("notdes", sufixo,
				StringUtils.stringZero(dynVO.asBigDecimalOrZero("NUMNOTA"), 6) + "\\"
						+ StringUtils.getNullAsEmpty(dynVO.asString("DESDOBRAMENTO")));

		this.env.putVariable("desdob",sufixo, StringUtils.getNullAsEmpty(dynVO.asString("DESDOBRAMENTO")));
		// The partner's financial discount percentage. Example: DESCFIN 5 on VLRDESDOB 150 gives
		// vlrdfi 7.50.
		BigDecimal descfin = dynVO.asBigDecimalOrZero("Parceiro.DESCFIN");
		this.env.putVariable("vlrdfi", sufixo, StringUtils.formatNumeric("###,###,##0.00", BigDecimalUtil.getRounded(
				dynVO.asBigDecimalOrZero("VLRDESDOB").multiply(descfin.divide(BigDecimal.valueOf(100), mathCtx)), 2)));

		this.env.putVariable("destip",sufixo, StringUtils.padr(dynVO.asString("TipoTitulo.DESCRTIPTIT"), 15));
		// descta is written only for a non-zero bank account code. Otherwise any value already in
		// that slot is left unchanged.
		if (dynVO.asInt("CODCTABCOINT") != 0) {
			this.env.putVariable("descta", sufixo, StringUtils.padr(dynVO.asString("ContaBancaria.DESCRICAO"), 10));
		}
		
		// A zero cost-centre code writes blanks for both the code and the description, so the mask
		// is applied only to real codes.
		boolean codCenCusVazio = dynVO.asLong("CODCENCUS") == 0;
		
		this.env.putVariable("cenres", sufixo, codCenCusVazio ?
				VAZIO_15 : MGEUtils.applyMask(BuilderHierarqUtil.buildMascara(mascCenCus), dynVO.asBigDecimalOrZero("CODCENCUS")));
		this.env.putVariable("descer", sufixo,  codCenCusVazio ?
				VAZIO_50 : StringUtils.padr(dynVO.asString("CentroResultado.DESCRCENCUS"), 50));
		
		// The same masked nature code fills both ecodnat and codnat.
		boolean codNatVazio = dynVO.asInt("CODNAT") == 0;
		// Computed before the zero test, so the mask is applied even when the result is then
		// replaced by blanks.
		String codNat = MGEUtils.applyMask(BuilderHierarqUtil.buildMascara(mascNatureza), dynVO.asBigDecimalOrZero("CODNAT"));
		this.env.putVariable("ecodnat", sufixo, codNatVazio ?
				VAZIO_15 :  codNat);
		this.env.putVariable("codnat", sufixo, codNatVazio ?
				VAZIO_15 :  codNat);
		this.env.putVariable("desnat", sufixo, codNatVazio ?
				VAZIO_40 :  StringUtils.padr(dynVO.asString("Natureza.DESCRNAT"), 40));
		
		// Project code and identification follow the same zero-means-blank rule as cost centre and
		// nature.
		boolean codProjVazio = dynVO.asInt("CODPROJ") == 0;
		this.env.putVariable("codprj", sufixo, codProjVazio ?
				VAZIO_15 :  MGEUtils.applyMask(BuilderHierarqUtil.buildMascara(mascProjeto), dynVO.asBigDecimalOrZero("CODPROJ")));
		this.env.putVariable("desprj", sufixo, codProjVazio ?
				VAZIO_40 :  StringUtils.padr(dynVO.asString("Projeto.IDENTIFICACAO"), 40));
		
		// Stored as a BigDecimal rather than a padded string, unlike the neighbouring values.
		this.env.putVariable("empfin", sufixo, dynVO.asBigDecimalOrZero("CODEMP"));
		this.env.putVariable("bcofin", sufixo, StringUtils.padr(dynVO.asBigDecimalOrZero("CODBCO"), 3));
		this.env.putVariable("nombco", sufixo, StringUtils.padr(dynVO.asString("Banco.NOMEBCO"), 40));
		this.env.putVariable("abrbco", sufixo, StringUtils.padr(dynVO.asString("Banco.ABREVIATURA"), 15));

	}

	/**
	 * Writes seller variables without a position suffix, so a second call overwrites the first
	 * seller's values.
	 */
	public void variaveisVendedor( DynamicVO vendedorVO )
		throws Exception
	{
		
		

		// Zero-read codes still print, as a left-padded zero, while the nickname below turns
		// blank.
		env.putVariable("codven", StringUtils.padl(vendedorVO.asBigDecimalOrZero("CODVEND"), 3));
		if (vendedorVO.asBigDecimalOrZero("CODVEND").intValue() != 0) {
				env.putVariable("apelid", StringUtils.padr(vendedorVO.asString("APELIDO"), 15));
			}
			else {
			env.putVariable("apelid", VAZIO_15);
		}
		// The fixed suffix gives keys nomven, emailven, cgccpfven and telvenven.
		String sufixo = "ven";
		env.putVariable("nom".concat(sufixo), StringUtils.padr(vendedorVO.asString("Parceiro.NOMEPARC"), 36));
		env.putVariable("email".concat(sufixo), StringUtils.padr(vendedorVO.asString("Parceiro.EMAIL"), 40));
		env.putVariable("cgccpf".concat(sufixo), StringUtils.formataCgcCpf(vendedorVO.asString("Parceiro.CGC_CPF")));
		env.putVariable("telven".concat(sufixo), StringUtils.formataTelefone(vendedorVO.asString("Parceiro.TELEFONE")));
		
		
	}

	/**
	 * Writes company variables. Several address, city and state values go out twice under
	 * different keys (endtra and endemp, munici and cidemp, esttra and estemp) built from the same
	 * fields.
	 */
	public void variaveisEmpresa( DynamicVO empresaVO )
		throws Exception
	{
		this.env.putVariable("codemp", Integer.valueOf(empresaVO.asInt("CODEMP")));
		// codemp holds the raw Integer, and codemp3 holds the same code left-padded to width 3.
		this.env.putVariable("codemp3", StringUtils.padl(Integer.valueOf(empresaVO.asInt("CODEMP")), 3));
		this.env.putVariable("razsoc", StringUtils.padr(empresaVO.asString("RAZAOSOCIAL"), 36));
		this.env.putVariable("razsoc4", StringUtils.padr(empresaVO.asString("RAZAOSOCIAL"), 40));
		String razaoSocial = StringUtils.getNullAsEmpty(empresaVO.asString("RAZAOSOCIAL"));
		// Forces exactly 30 characters. Shorter names are padded, and a 45-character name keeps
		// only its first 30.
		this.env.putVariable("razsoc2", (razaoSocial.length() < 30) ? StringUtils.padr(razaoSocial, 30)
				: razaoSocial.substring(0, 30));
		this.env.putVariable("emaile", StringUtils.padr(empresaVO.asString("EMAIL"), 40));
		this.env.putVariable("cgcemp", StringUtils.formataCgcCpf(empresaVO.asString("CGC")));
		this.env.putVariable("insemp", StringUtils.padr(empresaVO.asString("INSCESTAD"), 16));
		this.env.putVariable("imuemp", StringUtils.padr(empresaVO.asString("INSCMUN"), 16));
		this.env.putVariable("fonemp", StringUtils.formataTelefone(empresaVO.asString("TELEFONE")));
		this.env.putVariable("faxemp", StringUtils.formataTelefone(empresaVO.asString("FAX")));
		// formataEndereco pads the address to the size parameter.
		this.env.putVariable("endtra", formataEndereco(empresaVO.asString("Endereco.TIPO"),
				empresaVO.asString("Endereco.NOMEEND"), empresaVO.asString("NUMEND"), empresaVO.asString("COMPLEMENTO")));

		this.env.putVariable("munici", StringUtils.padr(empresaVO.asString("Cidade.NOMECID"), this.tamDescricaoCidade));
		this.env.putVariable("esttra", StringUtils.padr(empresaVO.asString("Cidade.UnidadeFederativa.UF"), 2));
		this.env.putVariable("endemp", formataEndereco(empresaVO.asString("Endereco.TIPO"),
				empresaVO.asString("Endereco.NOMEEND"), empresaVO.asString("NUMEND"), empresaVO.asString("COMPLEMENTO")));
		this.env.putVariable("cidemp", StringUtils.padr(empresaVO.asString("Cidade.NOMECID"), this.tamDescricaoCidade));
		this.env.putVariable("estemp", StringUtils.padr(empresaVO.asString("Cidade.UnidadeFederativa.UF"), 2));
		this.env.putVariable("baiemp", StringUtils.padr(empresaVO.asString("Bairro.NOMEBAI"), 20));
		this.env.putVariable("cepemp", StringUtils.formataCep(empresaVO.asString("CEP")));
		this.env.putVariable("cpfresp", StringUtils.formataCgcCpf(empresaVO.asString("CPFRESP")));
	}

	/**
	 * Every key gets the caller's suffix appended with +, so one environment can hold several
	 * partners side by side. The perdfi key is the exception.
	 */
	public void variaveisParceiro( DynamicVO parceiroVO, String sufixo )
		throws Exception
	{
		this.env.putVariable("codcli" + sufixo, StringUtils.formatNumeric("#######", parceiroVO.asBigDecimalOrZero("CODPARC")));
		this.env.putVariable("nomcli" + sufixo, StringUtils.padr(parceiroVO.asString("NOMEPARC"), 36));
		this.env.putVariable("razcli" + sufixo, StringUtils.padr(parceiroVO.asString("RAZAOSOCIAL"), 36));
		this.env.putVariable("razcli4" + sufixo, StringUtils.padr(parceiroVO.asString("RAZAOSOCIAL"), 40));
		this.env.putVariable("emailc" + sufixo, StringUtils.padr(parceiroVO.asString("EMAIL"), 40));
		this.env.putVariable("loctra" + sufixo, StringUtils.padr(parceiroVO.asString("ComplementoParc.LOCALTRAB"), 36));
		this.env.putVariable("cgccpf" + sufixo, StringUtils.formataCgcCpf(parceiroVO.asString("CGC_CPF")));

		// TIPPESSOA "F" sends IDENTINSCESTAD to identi and blanks insjur. Any other value,
		// including null, does the opposite.
		if ("F".equals(parceiroVO.asString("TIPPESSOA"))) {
			this.env.putVariable("identi" + sufixo, StringUtils.padr(parceiroVO.asString("IDENTINSCESTAD"), 16));
			this.env.putVariable("insjur" + sufixo, VAZIO_16);
		} else {
			this.env.putVariable("identi" + sufixo, VAZIO_16);
			this.env.putVariable("insjur" + sufixo, StringUtils.padr(parceiroVO.asString("IDENTINSCESTAD"), 16));
		}
		// insest always gets the document, whatever the person type.
		this.env.putVariable("insest" + sufixo, StringUtils.padr(parceiroVO.asString("IDENTINSCESTAD"), 16));
		this.env.putVariable("telcli" + sufixo, StringUtils.formataTelefone(parceiroVO.asString("TELEFONE")));
		this.env.putVariable("numfax" + sufixo, StringUtils.formataTelefone(parceiroVO.asString("FAX")));
		this.env.putVariable("codsuf" + sufixo, VAZIO_11);
		this.env.putVariable("endcli" + sufixo, formataEndereco(parceiroVO.asString("Endereco.TIPO"),
				parceiroVO.asString("Endereco.NOMEEND"), parceiroVO.asString("NUMEND"), parceiroVO.asString("COMPLEMENTO")));
		this.env.putVariable("cidcli" + sufixo, StringUtils.padr(parceiroVO.asString("Cidade.NOMECID"), this.tamDescricaoCidade));
		this.env.putVariable("estcli" + sufixo, StringUtils.padr(parceiroVO.asString("Cidade.UnidadeFederativa.UF"), 2));
		this.env.putVariable("baicli" + sufixo, StringUtils.padr(parceiroVO.asString("Bairro.NOMEBAI"), 20));
		this.env.putVariable("cepcli" + sufixo, StringUtils.formataCep(parceiroVO.asString("CEP")));

		// Without a receipt city the receipt fields copy the client values written just above.
		// That is why endcli, cidcli, estcli, baicli and cepcli must be put first. A missing
		// variable falls back to the blank given.
		if (parceiroVO.asInt("ComplementoParc.CODCIDRECEB") == 0) {
			this.env.putVariable("endrec" + sufixo, formataDadosEndereco("endcli" + sufixo, ENDERECO_VAZIO));
			this.env.putVariable("cidrec" + sufixo, formataDadosEndereco("cidcli" + sufixo, VAZIO_20));
			this.env.putVariable("estrec" + sufixo, formataDadosEndereco("estcli" + sufixo, VAZIO_02));
			this.env.putVariable("bairec" + sufixo, formataDadosEndereco("baicli" + sufixo, VAZIO_20));
			this.env.putVariable("ceprec" + sufixo, formataDadosEndereco("cepcli" + sufixo, VAZIO_10));
		} else {
			this.env.putVariable("endrec" + sufixo, formataEndereco(
					parceiroVO.asString("ComplementoParc.EnderecoRecebimento.TIPO"),
					parceiroVO.asString("ComplementoParc.EnderecoRecebimento.NOMEEND"),
					parceiroVO.asString("ComplementoParc.NUMRECEB"), parceiroVO.asString("ComplementoParc.COMPLRECEB")));

			this.env.putVariable("cidrec" + sufixo, StringUtils.padr(
					parceiroVO.asString("ComplementoParc.CidadeRecebimento.NOMECID"), this.tamDescricaoCidade));
			this.env.putVariable("estrec" + sufixo,
					StringUtils.padr(parceiroVO.asString("ComplementoParc.CidadeRecebimento.UnidadeFederativa.UF"), 2));
			this.env.putVariable("bairec" + sufixo,
					StringUtils.padr(parceiroVO.asString("ComplementoParc.BairroRecebimento.NOMEBAI"), 20));
			this.env.putVariable("ceprec" + sufixo, StringUtils.formataCep(parceiroVO.asString("ComplementoParc.CEPRECEB")));
		}
		// Delivery fields follow the same rule on CODCIDENTREGA. They reuse the client values
		// already in the environment when no delivery city is set.
		if (parceiroVO.asInt("ComplementoParc.CODCIDENTREGA") == 0) {
			this.env.putVariable("endent" + sufixo, formataDadosEndereco("endcli" + sufixo, ENDERECO_VAZIO));
			this.env.putVariable("cident" + sufixo, formataDadosEndereco("cidcli" + sufixo, VAZIO_20));
			this.env.putVariable("estent" + sufixo, formataDadosEndereco("estcli" + sufixo, VAZIO_02));
			this.env.putVariable("baient" + sufixo, formataDadosEndereco("baicli" + sufixo, VAZIO_20));
			this.env.putVariable("cepent" + sufixo, formataDadosEndereco("cepcli" + sufixo, VAZIO_10));
		} else {
			this.env.putVariable("endent" + sufixo, formataEndereco(
					parceiroVO.asString("ComplementoParc.Endereco.TIPO"),
					parceiroVO.asString("ComplementoParc.Endereco.NOMEEND"),
					parceiroVO.asString("ComplementoParc.NUMENTREGA"),
					parceiroVO.asString("ComplementoParc.COMPLENTREGA")));

			this.env.putVariable("cident" + sufixo, StringUtils.padr(
					parceiroVO.asString("ComplementoParc.Cidade.NOMECID"), this.tamDescricaoCidade));
			this.env.putVariable("estent" + sufixo,
					StringUtils.padr(parceiroVO.asString("ComplementoParc.Cidade.UnidadeFederativa.UF"), 2));
			this.env.putVariable("baient" + sufixo, 
					StringUtils.padr(parceiroVO.asString("ComplementoParc.Bairro.NOMEBAI"), 20));
			this.env.putVariable("cepent" + sufixo, StringUtils.formataCep(parceiroVO.asString("ComplementoParc.CEPRECEB")));
		}

		// A blank the width of the address size plus 24.
		this.env.putVariable("locent" + sufixo, StringUtils.padr("", this.tamDescricaoEndereco + 24));

		if (parceiroVO.asInt("CODTIPPARC") == 0) {
			this.env.putVariable("perfil" + sufixo, StringUtils.padr("", 60));
		} else {
			this.env.putVariable("perfil" + sufixo, StringUtils.padr(parceiroVO.asString("Perfil.DESCRTIPPARC"), 60));
		}

		// A zero bank code writes blanks instead of the bank name.
		if (parceiroVO.asInt("CODBCO") == 0L) {
			this.env.putVariable("nombcopar" + sufixo, VAZIO_40);
		} else {
			this.env.putVariable("nombcopar" + sufixo, StringUtils.padr(parceiroVO.asString("Banco.NOMEBCO"), 40));
		}

		// The region code is left-padded to 9 even when zero. Only regcli switches to blanks for a
		// zero region.
		this.env.putVariable("codreg" + sufixo, StringUtils.padl(parceiroVO.asBigDecimalOrZero("CODREG"), 9));

		if (parceiroVO.asInt("CODREG") == 0) {
			this.env.putVariable("regcli" + sufixo, VAZIO_20);
		} else {
			this.env.putVariable("regcli" + sufixo, StringUtils.padr(parceiroVO.asString("Regiao.NOMEREG"), 20));
		}

		// ctaemp is written only for a non-zero account code. Otherwise an earlier partner's value
		// under the same key stays.
		if (parceiroVO.asInt("CODCTABCOINT") != 0) {
			this.env.putVariable("ctaemp" + sufixo, StringUtils.padr(parceiroVO.asString("ContaBancaria.DESCRICAO"), 14));
		}

		// No suffix here, so with several partners the last call decides perdfi.
		this.env.putVariable("perdfi", StringUtils.formatNumeric("##0.00", Double.valueOf(parceiroVO.asDouble("DESCFIN"))));

		this.env.putVariable("crea" + sufixo, VAZIO_12);
		this.env.putVariable("dtcrea" + sufixo, TimeUtils.formataDDMMYYYY(parceiroVO.asTimestamp("ComplementoParc.DTCREA")));
		this.env.putVariable("ufcrea" + sufixo, VAZIO_02);
	}

	/**
	 * Returns the value already stored under cteEnd, or endVazio when none exists. The cast
	 * assumes the stored value is a String.
	 */
	public String formataDadosEndereco( String cteEnd, String endVazio )
	{
		return this.env.getVariableValue(cteEnd) == null ? endVazio : (String) this.env.getVariableValue(cteEnd);
	}

	/**
	 * Builds "tipo nome, numero complemento", with each null part read as empty. Example: RUA, DAS
	 * FLORES, 10 and null give "RUA DAS FLORES, 10 ".
	 */
	public String formataEndereco( String tipo, String nomeEnd, String numEnd, String complemento )
	{
		StringBuilder endereco = new StringBuilder();
		endereco.append(StringUtils.getNullAsEmpty(tipo));
		endereco.append(' ');
		endereco.append(StringUtils.getNullAsEmpty(nomeEnd));
		endereco.append(',');
		endereco.append(' ');
		endereco.append(StringUtils.getNullAsEmpty(numEnd));
		endereco.append(' ');
		endereco.append(StringUtils.getNullAsEmpty(complemento));

		// padr receives the width read from the address-size parameter at construction.
		return StringUtils.padr(endereco.toString(), this.tamDescricaoEndereco);
	}
}
