/*
 * Holds lookup tables for validation queries over products, addresses, users, equipment and
 * companies, plus two helpers that read them. Each category has a map from a small integer index
 * to an SQL file name and a map from a result column name to a type code. A shared map turns
 * numeric error codes into message keys. The static block fills every table once, when the class
 * loads. getDescriptionErro turns an error code into localized text, and getValueAsString renders
 * a column value using a type code from the field maps.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public class ValidaEnderecoProdutoUtil {

	// Maps de Querys

	public static Map<Integer, String> findQueryProduto = new HashMap<Integer, String>();
	/**
	 * Each findQuery map keys SQL resource names by a 1-based index with no gaps: 1 to 14 for
	 * products, 1 to 3 for addresses, users and equipment, and only 1 for companies.
	 */
	public static Map<Integer, String> findQueryEndereco = new HashMap<Integer, String>();
	public static Map<Integer, String> findQueryUser = new HashMap<Integer, String>();
	public static Map<Integer, String> findQueryEquip = new HashMap<Integer, String>();
	public static Map<Integer, String> findQueryEmpresa = new HashMap<Integer, String>();

	// Campos da cláusula SELECT da consulta FQ
	public static Map<String, Integer> fieldsEndereco = new HashMap <String, Integer>(); 
	/**
	 * Values in every fields map are type codes for getValueAsString: 0 for date-time, 1 for text
	 * and 2 for decimal; a code outside 0 to 2 makes that method throw.
	 */
	public static Map<String, Integer> fieldsProduto = new HashMap <String, Integer>(); 
	public static Map<String, Integer> fieldsUser = new HashMap <String, Integer>();
	public static Map<String, Integer> fieldsEquip = new HashMap <String, Integer>();
	public static Map<String, Integer> fieldsEmpresa = new HashMap <String, Integer>();

	//Mapa de Descrição de Erros
	public static Map<Integer, String> descriptionErro = new HashMap <Integer, String>();
	
	static {

		//FIND QUERY PRODUTO

		findQueryProduto.put(1, "ValidaProduto_queProdSemCodBar.sql");
		findQueryProduto.put(2, "ValidaProduto_queProdSemCodBarAlter.sql");
		findQueryProduto.put(3, "ValidaProduto_queProdSemPickConf.sql");
		findQueryProduto.put(4, "ValidaProduto_queProdConfigEndNaoPick.sql");
		findQueryProduto.put(5, "ValidaProduto_queProCodBarDuplicidade.sql");
		findQueryProduto.put(6, "ValidaProduto_queProdEstMaxUnPadMenorVolAlt.sql");
		findQueryProduto.put(7, "ValidaProduto_ProdSemNormaPalet.sql");
		findQueryProduto.put(8, "ValidaProduto_ProdSemNormaPaletUnAlt.sql");
		findQueryProduto.put(9, "ValidaProduto_quePedidosSemTopWMS.sql");
		findQueryProduto.put(10, "ValidaProduto_queProdSemUnResEntrega.sql");
		findQueryProduto.put(11, "ValidaProduto_queProdNormaDif.sql");
		findQueryProduto.put(12, "ValidaProduto_queProdNormaIgual.sql");
		findQueryProduto.put(13, "ValidaProduto_queProdSemDecimais.sql");
		findQueryProduto.put(14, "ValidaProduto_prodComUnidConfPickingMaiorUnidPadrao.sql");
		
		//FIND QUERY ENDERECO
		findQueryEndereco.put(1, "ValidaEndereco_queUnConfEndereco.sql");
		findQueryEndereco.put(2, "ValidaEndereco_queEndPickSemAreaSep.sql");
		findQueryEndereco.put(3, "ValidaEndereco_queEndSemProdConf.sql");

		//FIND QUERY USUARIO
		findQueryUser.put(1, "ValidaUsuario_userSemUnidCad.sql");
		findQueryUser.put(2, "ValidaUsuario_userSemTarefaCad.sql");
		findQueryUser.put(3, "ValidaUsuario_prodComUnidCadSemPermissaoUser.sql");

		//FIND QUERY EQUIPAMENTO
		findQueryEquip.put(1, "ValidaEquipamento_equipSemTarefaPermitida.sql");
		findQueryEquip.put(2, "ValidaEquipamento_equipSemUnidadePermitida.sql");
		findQueryEquip.put(3, "ValidaEquipamento_prodComUnidCadSemPermissaoEquip.sql");

		//FIND QUERY EMPRESA
		findQueryEmpresa.put(1, "ValidaEmpresa_enderecoReturnNaoConfig.sql");
		
		//FIELDS ENDERECO
		fieldsEndereco.put("CODEND", 2);
		fieldsEndereco.put("ENDERECO", 1);
		fieldsEndereco.put("DESCREND", 1);
		fieldsEndereco.put("CODPROD", 2);
		fieldsEndereco.put("DESCRPROD", 1);
		fieldsEndereco.put("CODVOLPAD", 1);
		fieldsEndereco.put("CODVOL", 1);
		fieldsEndereco.put("CODERRO", 1);
		fieldsEndereco.put("ERRO", 1);

		//FIELDS PRODUTO
		fieldsProduto.put("CODPROD", 2);
		fieldsProduto.put("DESCRPROD", 1);
		fieldsProduto.put("COMPLDESC", 1);
		fieldsProduto.put("REFERENCIA", 1);
		fieldsProduto.put("CODEND", 2);
		fieldsProduto.put("ENDERECO", 1);
		fieldsProduto.put("DESCREND", 1);
		fieldsProduto.put("CODVOL", 1);
		fieldsProduto.put("ESTMAX", 2);
		fieldsProduto.put("CODVOLESTMAX", 1);
		fieldsProduto.put("CODVOLEND", 1);
		fieldsProduto.put("UMAUNIDADE", 1);
		fieldsProduto.put("LASTRO", 2);
		fieldsProduto.put("CAMADAS", 2);
		fieldsProduto.put("CODTIPOPER", 2);
		fieldsProduto.put("DESCROPER", 1);
		fieldsProduto.put("CODAREASEP", 2);
		fieldsProduto.put("NOMEAREASEP", 1);
		fieldsProduto.put("NORMAPALET", 2);
		fieldsProduto.put("NORMAPALETVOA", 2);
		fieldsProduto.put("CODVOLPICKING", 1);
		fieldsProduto.put("DECQTD", 2);
		fieldsProduto.put("CODERRO", 1);
		fieldsProduto.put("ERRO", 1);

		//FIELDS EQUIP
		fieldsEquip.put("CODEQUIP", 2);
		fieldsEquip.put("CODTIPEQUIP", 2);
		fieldsEquip.put("DESCRICAO", 1);
		fieldsEquip.put("ATIVO", 1);
		fieldsEquip.put("M3MAX", 2);
		fieldsEquip.put("NIVELMAX", 2);
		fieldsEquip.put("NIVELMIN", 2);
		fieldsEquip.put("PESOMAX", 2);
		fieldsEquip.put("PESOMIN", 2);
		fieldsEquip.put("TIPO", 1);
		fieldsEquip.put("CODERRO", 1);
		fieldsEquip.put("ERRO", 1);

		//FIELDS USER
		fieldsUser.put("CODUSU", 2);
		fieldsUser.put("NOMEUSU", 1);
		// fieldsUser is the only fields map with code 0 entries, so its two date columns are the
		// only ones rendered with the day/month/year and time pattern.
		fieldsUser.put("DTLIMACESSO", 0);
		fieldsUser.put("EMAIL", 1);
		fieldsUser.put("NIVEL", 2);
		fieldsUser.put("DTALTER", 0);
		fieldsUser.put("CODERRO", 1);
		fieldsUser.put("ERRO", 1);

		//FIELDS EMPRESA
		fieldsEmpresa.put("CODEMP", 2);
		fieldsEmpresa.put("NOMEFANTASIA", 1);
		fieldsEmpresa.put("RAZAOSOCIAL", 1);
		fieldsEmpresa.put("CGC", 1);
		fieldsEmpresa.put("ATIVO", 1);
		fieldsEmpresa.put("CODERRO", 1);
		fieldsEmpresa.put("ERRO", 1);

		// ERROS PRODUTO
		descriptionErro.put(100, "msgProdSemCodBar");
		// Error codes are grouped by hundreds per category: 1xx product, 2xx address, 3xx user,
		// 4xx equipment and 5xx company. Each value is a message key rather than text, and
		// getDescriptionErro resolves it.
		descriptionErro.put(101, "msgProdCodBarUnAlternativa");
		descriptionErro.put(102, "msgProdSemPickingConf");
		descriptionErro.put(103, "msgProdConfEndQueNaoSaoPicking");
		descriptionErro.put(104, "msgProCodBarDuplicidade");
		descriptionErro.put(105, "msgProdEstMaxUnPadMenorVolAltern");
		descriptionErro.put(106, "msgProdSemNormaPaletizacao");
		descriptionErro.put(107, "msgProdutosSemNormaPaletUnAltern");
		descriptionErro.put(108, "msgPedidosNotasProdControladosWmsTop");
		descriptionErro.put(109, "msgProdSemUnResumoEntrega");
		descriptionErro.put(110, "msgProdNNormaPaletUnAlternDifUnPad");
		descriptionErro.put(111, "msgProdNormaPaletUnAlternIgualUnPad");
		descriptionErro.put(112, "msgProdUnidadePickMenorUnidadePad");
		descriptionErro.put(113, "msgProdComUnidConfPickingMaiorUnidPadrao");

		//ERROS ENDERECO
		descriptionErro.put(200, "msgUnConfEndereco");
		descriptionErro.put(201, "msgEndPickingSemAreaSeparacao"); 
		descriptionErro.put(202, "msgEndSemProdConf");

		//ERROS USUARIO
		descriptionErro.put(300, "msgUserSemUnidCad");
		descriptionErro.put(301, "msgUserSemTarefaCad");
		descriptionErro.put(302, "msgProdutoComUnidCadSemPermissaoUser");

		//ERROS EQUIPAMENTO
		descriptionErro.put(400, "msgEquipSemTarefaPermitida");
		descriptionErro.put(401, "msgEquipSemUnidadePermitida");
		descriptionErro.put(402, "msgProdutoComUnidCadSemPermissaoEquip");
		
		//ERROS EMPRESA
		descriptionErro.put(500, "msgEnderecoReturnNaoConfig");
		
		
	}
	/**
	 * Returns null both for a code missing from descriptionErro and for a mapped key that is
	 * empty. Otherwise the key is looked up in the server-side bundle tied to this class; for
	 * example, 200 resolves the key msgUnConfEndereco.
	 */
	public static String getDescriptionErro(int codErro) {
		String msgKey = descriptionErro.get(codErro);
		if (StringUtils.isNotEmpty(msgKey))
			return I18nServerSideBundle.getString(msgKey, ValidaEnderecoProdutoUtil.class);
		return null;
	}
	
	/**
	 * Converts a column value to display text according to tipo, the code taken from one of the
	 * fields maps; campo is used only in the error message for an unknown code.
	 */
	public static String getValueAsString(String campo, Integer tipo, Object valor) throws Exception {
		SimpleDateFormat ddmmyyyy_hhmmss = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		// A null value yields an empty string before tipo is examined, so even an unsupported or
		// null tipo does not fail here.
		if (valor == null) {
			return "";
		}
		String valorAsString = String.valueOf(valor);
		// tipo is unboxed for the switch, so a null tipo with a non-null value throws
		// NullPointerException.
		switch (tipo) {
		case 0: // DATA E HORA
			// Timestamp.valueOf accepts only the JDBC escape form (year-month-day
			// hour:minute:second, with an optional fraction), so the value's string form must
			// match or IllegalArgumentException is thrown; the output pattern drops the fraction.
			Timestamp valueAsObj = Timestamp.valueOf(valorAsString);
			return ddmmyyyy_hhmmss.format(valueAsObj);

		case 1: // STRING
			return valorAsString;

		case 2: // BIGDECIMAL
			// Parsing through BigDecimal keeps the scale, so "1.50" returns "1.50", while
			// non-numeric text throws NumberFormatException.
			return (new BigDecimal(valorAsString)).toString();

		default:
			// Codes other than 0, 1 and 2 are passed to SKError.registry with code CORE_E05601,
			// and the returned object is thrown as an Exception.
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05601", new Exception(
					"Tipo '" + tipo + "' não suportado para o campo " + campo));
		}
	}
	
}
