/*
 * Turns the text of an EDZ file into RegistroEDZ objects. The public processar reads line by line
 * and takes the first two characters as the record type. For known types it hands the line to the
 * private generic processar, which creates the mapped class and fills each EDZField-annotated
 * public field from its column range by reflection, as BigDecimal, Timestamp or String. Unknown
 * types and lines of 19 characters or fewer are skipped, and a system property turns on console
 * tracing. The print methods write the fixed-width layouts of the four record types to standard
 * output.
 */
package br.com.meldaria.modelcore.edz;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.io.BufferedReader;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.OperationNotSupportedException;

public class ProcessadorEDZHelper {

    // CPF precedido de três zeros (grupo 1) ou CNPJ (grupo 2)
    private static final Pattern regexCpfCnpj = Pattern
	    .compile(
		    "[0]{3}([0-9]{11})|([0-9]{14})",
		    Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    /**
     * Type code to record class. A code is looked up only after parsing, so "01" and "1" reach the
     * same entry.
     */
    private static final Map<String, Class> tiposRegistro = new HashMap<String, Class>();
    /**
     * Read once, at class load. Boolean.valueOf accepts only "true", in any letter case, so every
     * other value leaves tracing off.
     */
    private static final boolean debugMode = Boolean.valueOf(System.getProperty("edz.debug.mode", "false"));
    /**
     * Half-open substring bounds 0 to 2 cover the same two characters as tipo's EDZField columns 1
     * to 2.
     */
    private static final int INI_TIPO_REGISTRO = 0;
    private static final int FIN_TIPO_REGISTRO = 2;

    static {
     tiposRegistro.put("1", ReceitaCNPJ.class);
     tiposRegistro.put("2", Sintegra.class);
     tiposRegistro.put("3", CCF.class);
     tiposRegistro.put("4", ReceitaCPF.class);
    }

    /**
     * Records are returned in file order, and empty content gives an empty collection. An
     * exception from any line propagates, and the records already built are lost.
     */
    public static Collection<RegistroEDZ> processar(String content, String arquivoOrigem) throws Exception {
    	Collection<RegistroEDZ> registrosProcessados = new ArrayList<RegistroEDZ>();
    	// readLine strips the \n, \r or \r\n terminator, so the length check sees only the
    	// record's characters.
    	BufferedReader buf = new BufferedReader(new StringReader(content));
    	String linha = null;

    	while ((linha = buf.readLine()) != null) {

    		// linhas curtas demais são ignoradas
    		if (linha.length() > (FIN_TIPO_REGISTRO + 17)) {
    			// The parse and reformat drop leading zeros: "01" becomes "1", matching the map
    			// keys. A non-numeric prefix throws NumberFormatException out of processar.
    			String tipoRegistro = String.valueOf(Integer.parseInt(linha.substring(INI_TIPO_REGISTRO, FIN_TIPO_REGISTRO)));

    			if (!tiposRegistro.containsKey(tipoRegistro)) {

    				if (debugMode) {
    	        		System.out.println("BuscadorArquivoEDZJobBean - tipo de registro EDZ DESCONHECIDO ["
    	        			+ tipoRegistro + "] no arquivo + [" + arquivoOrigem + "]");
    				}

    	        	continue;
    	        }

    	        // The map holds raw Class values, so the generic overload's result is added as a
    	        // plain RegistroEDZ.
    	        registrosProcessados.add(ProcessadorEDZHelper.processar(linha, tiposRegistro.get(tipoRegistro), arquivoOrigem));
    	    }
    	}

    	return registrosProcessados;
    }

    /**
     * A field keeps its default, null for these types, when its column range runs past the line or
     * its token is null.
     */
    private static <T extends RegistroEDZ> T processar(String linha, Class<T> tipoRegistro, String arquivoOrigem)
	    throws Exception {

		// newInstance needs an accessible no-argument constructor on each record class.
		T obj = tipoRegistro.newInstance();
		obj.arquivoOrigem = arquivoOrigem;

		if (debugMode) {
    		System.out.println("BuscadorArquivoEDZJobBean - " + tipoRegistro.getSimpleName() + " [" + arquivoOrigem + "]");
		}

		for (Field field : tipoRegistro.getFields()) {
			EDZField metaInfo = field.getAnnotation(EDZField.class);

			// start and end are 1-based and inclusive, hence substring(start - 1, end). For
			// sequencia, columns 3 to 8 become substring(2, 8), six characters. Checking end
			// against the length keeps the substring in range.
			if ((metaInfo != null) && (metaInfo.start() <= linha.length()) && (metaInfo.end() <= linha.length())) {
				String valueToken = StringUtils.getEmptyAsNull(linha.substring(metaInfo.start() - 1, metaInfo.end()).trim());

				if (valueToken != null) {

					if (BigDecimal.class.isAssignableFrom(field.getType())) {
						// A non-numeric token throws NumberFormatException, which aborts the whole
						// file.
						field.set(obj, new BigDecimal(valueToken));

					} else if (Timestamp.class.isAssignableFrom(field.getType())) {

						if (!valueToken.equals(StringUtils.stringZero(null, valueToken.length()))) {
							String formats = StringUtils.getEmptyAsNull(metaInfo.dtFormats());

							// A Timestamp field with no dtFormats is a mapping error, raised
							// through SKError as CORE_E04347. It is reached only for a non-empty
							// token.
							if (formats == null) {
								throw SKError.registry(TSLevel.ERROR, "CORE_E04347",
										new IllegalStateException("O campo \""
												+ field.getName()
												+ "\" da classe \""
												+ tipoRegistro.getName()
												+ "\" é do tipo \"Timestamp\" mas não possui informação de formatação. Anote esse campo com \"EDZField.format\"."));
							}

							// dtFormats holds comma-separated SimpleDateFormat patterns, tried in
							// order, and the first that parses wins. If none parses, the field
							// stays null and no error is raised. parse can stop before the end of
							// the token, so the order of patterns matters.
							for (String format : formats.split(",")) {

								try {
									SimpleDateFormat sdf = new SimpleDateFormat(format);	
									field.set(obj, new Timestamp(sdf.parse(valueToken).getTime()));
									break;
								} catch (ParseException e) {
									// continua no loop para descobrir o tipo de formatação correto
								}
							}
						}

					} else if (String.class.isAssignableFrom(field.getType())) {

						if (metaInfo.cpfCnpj()) {
							// find, not matches, so the match may lie inside the token.
							// "00012345678901" fills group 1 with "12345678901", while 14 digits
							// without that prefix fill group 2. With no match, the token is stored
							// as read.
							Matcher m = regexCpfCnpj.matcher(valueToken);

							if (m.find()) {
								valueToken = m.group(1);

								if (valueToken == null) {
									valueToken = m.group(2);
								}
							}
						}

						field.set(obj, valueToken);

					} else {
						// Only BigDecimal, Timestamp and String are supported. This error fires
						// only when the field's token is non-empty, so an unsupported type goes
						// unnoticed on lines where its columns are blank.
						throw SKError.registry(TSLevel.ERROR, "CORE_E04346",
								new OperationNotSupportedException("Tipo \""
										+ field.getType().getName()
										+ "\" de campo não suportado."));
					}
				}
			}
		}

		return obj;
	}

	/**
	 * index advances by each width in turn, so each field starts where the previous one ended: 2,
	 * 6 and 14 put the next field at 22. Summing every width gives 795, and a shorter line throws
	 * StringIndexOutOfBoundsException.
	 */
	public static void printReceitaCNPJ(String linha) {
		int index = 0;
		StringBuffer buf = new StringBuffer();
		buf.append("Tipo Registro = [" + linha.substring(index, index += 2) + "]\n");
		buf.append("Número Sequencial da Linha = [" + linha.substring(index, index += 6) + "]\n");
		buf.append("Número CNPJ Informado = [" + linha.substring(index, index += 14) + "]\n");
		buf.append("Data de Abertura (RF) = [" + linha.substring(index, index += 8) + "]\n");
		buf.append("Razão Social (RF) = [" + linha.substring(index, index += 150) + "]\n");
		buf.append("Nome Fantasia (RF) = [" + linha.substring(index, index += 60) + "]\n");
		buf.append("Descrição Natureza Jurídica (RF) = [" + linha.substring(index, index += 100) + "]\n");
		buf.append("Endereco (Logradouro) = [" + linha.substring(index, index += 80) + "]\n");
		buf.append("Número Endereço = [" + linha.substring(index, index += 20) + "]\n");
		buf.append("Complemento Endereço = [" + linha.substring(index, index += 70) + "]\n");
		buf.append("CEP do Endereço = [" + linha.substring(index, index += 8) + "]\n");
		buf.append("Bairro = [" + linha.substring(index, index += 50) + "]\n");
		buf.append("Cidade = [" + linha.substring(index, index += 60) + "]\n");
		buf.append("UF = [" + linha.substring(index, index += 2) + "]\n");
		buf.append("Descrição Situação Cadastral = [" + linha.substring(index, index += 80) + "]\n");
		buf.append("Data Situação Cadastral = [" + linha.substring(index, index += 8) + "]\n");
		buf.append("Código CNAE Principal (RF)  = [" + linha.substring(index, index += 7) + "]\n");
		buf.append("Código CNAE Secundário (RF)  = [" + linha.substring(index, index += 70) + "]\n");
		System.out.println(buf);
	}

	/**
	 * Same walk as printReceitaCNPJ. The widths add up to 798 characters.
	 */
	public static void printSintegra(String linha) {
		int index = 0;
		StringBuffer buf = new StringBuffer();
		buf.append("Tipo Registro = [" + linha.substring(index, index += 2) + "]\n");
		buf.append("Número Sequencial da Linha = [" + linha.substring(index, index += 6) + "]\n");
		buf.append("Número CNPJ/CPF Informado = [" + linha.substring(index, index += 14) + "]\n");
		buf.append("Tipo Documento Pesquisa (Sintegra) = [" + linha.substring(index, index += 4) + "]\n");
		buf.append("Nro. Documento Pesquisado (Sintegra) = [" + linha.substring(index, index += 16) + "]\n");
		buf.append("Nro. CNPJ/CPF Retorno (Sintegra) = [" + linha.substring(index, index += 14) + "]\n");
		buf.append("Nro. Inscrição Retorno (Sintegra) = [" + linha.substring(index, index += 16) + "]\n");
		buf.append("Telefone da Empresa (Sintegra) = [" + linha.substring(index, index += 16) + "]\n");
		buf.append("Endereço (Logradouro) = [" + linha.substring(index, index += 80) + "]\n");
		buf.append("Número do Endereço = [" + linha.substring(index, index += 20) + "]\n");
		buf.append("Complemento do Endereço = [" + linha.substring(index, index += 70) + "]\n");
		buf.append("CEP do Endereço = [" + linha.substring(index, index += 8) + "]\n");
		buf.append("Bairro do Endereço = [" + linha.substring(index, index += 50) + "]\n");
		buf.append("Cidade = [" + linha.substring(index, index += 60) + "]\n");
		buf.append("UF = [" + linha.substring(index, index += 2) + "]\n");
		buf.append("Atividade Econômica (Sintegra) = [" + linha.substring(index, index += 200) + "]\n");
		buf.append("Descrição da Situação Cadastral = [" + linha.substring(index, index += 80) + "]\n");
		buf.append("Data da Situação Cadastral = [" + linha.substring(index, index += 40) + "]\n");
		buf.append("Credenciamento ...  = [" + linha.substring(index, index += 100) + "]\n");
		System.out.println(buf);
	}

	/**
	 * Same walk. The widths add up to 86 characters.
	 */
	public static void printCCF(String linha) {
		int index = 0;
		StringBuffer buf = new StringBuffer();
		buf.append("Tipo Registro = [" + linha.substring(index, index += 2) + "]\n");
		buf.append("Número Sequencial da Linha = [" + linha.substring(index, index += 6) + "]\n");
		buf.append("Número CNPJ/CPF Informado = [" + linha.substring(index, index += 14) + "]\n");
		buf.append("Número do Banco = [" + linha.substring(index, index += 3) + "]\n");
		buf.append("Número da Agência = [" + linha.substring(index, index += 4) + "]\n");
		buf.append("Tipo de Pessoa = [" + linha.substring(index, index += 2) + "]\n");
		buf.append("Nome do Emitente = [" + linha.substring(index, index += 40) + "]\n");
		buf.append("Tipo de Devolução = [" + linha.substring(index, index += 2) + "]\n");
		buf.append("Número de Ocorrências = [" + linha.substring(index, index += 5) + "]\n");
		buf.append("Data da Última Ocorrência = [" + linha.substring(index, index += 8) + "]\n");
		System.out.println(buf);
	}

	/**
	 * Same walk. The widths add up to 312 characters.
	 */
	public static void printReceitaCPF(String linha) {
		int index = 0;
		StringBuffer buf = new StringBuffer();
		buf.append("Tipo Registro = [" + linha.substring(index, index += 2) + "]\n");
		buf.append("Número Sequencial da Linha = [" + linha.substring(index, index += 6) + "]\n");
		buf.append("Número CPF Informado = [" + linha.substring(index, index += 14) + "]\n");
		buf.append("Nome do Contribuinte = [" + linha.substring(index, index += 150) + "]\n");
		buf.append("Número do Comprovante de Pesquissa = [" + linha.substring(index, index += 20) + "]\n");
		buf.append("Descrição da Situação Cadastral = [" + linha.substring(index, index += 80) + "]\n");
		buf.append("Data da Situação Cadastral = [" + linha.substring(index, index += 40) + "]\n");
		System.out.println(buf);
	}

	/**
	 * Independent of the parser: it only prints a substring of a fixed literal.
	 */
	public static void main(String[] s) throws Exception {
		String test = "teste";
		System.out.println(test.substring(1, 6));
	}
}
