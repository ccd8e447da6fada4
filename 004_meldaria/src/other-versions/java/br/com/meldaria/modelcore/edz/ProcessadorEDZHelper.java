/*
 * Turns a text block of fixed-width records into RegistroEDZ objects. The public processar splits
 * the content into lines and reads a two-character type code from each line that is long enough.
 * It looks the code up in the static tiposRegistro map and hands the line and the mapped class to
 * the private processar. That method instantiates the class and fills each public field annotated
 * with EDZField from its column range, converting the text to BigDecimal, Timestamp or String. The
 * print methods are separate console dumps of a line using hard-coded column widths for each of
 * the four record layouts.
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
	
	
	/**
	 * Group 1 takes the last 11 digits when the token starts with three zeros, otherwise group 2
	 * takes 14 digits: "00012345678901" yields "12345678901" and "12345678000199" yields itself.
	 * Because find() is used, the match may start anywhere inside the token.
	 */
	private static final Pattern regexCpfCnpj = Pattern.compile("[0]{3}([0-9]{11})|([0-9]{14})", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	
	/**
	 * Maps the normalized record type code (no leading zeros) to the class the private processar
	 * instantiates; it is filled once in the static block and only read afterwards.
	 */
	private static final Map<String, Class> tiposRegistro = new HashMap<String, Class>();
	
	static {
		tiposRegistro.put("1", ReceitaCNPJ.class);
		tiposRegistro.put("2", Sintegra.class);
		tiposRegistro.put("3", CCF.class);
		tiposRegistro.put("4", ReceitaCPF.class);
	}
	
	/**
	 * Read once at class load; only a property value of "true" (any case) turns on the console
	 * tracing in both processar methods.
	 */
	private static final boolean debugMode = Boolean.valueOf(System.getProperty("edz.debug.mode", "false"));
	
	/**
	 * Returns records in line order. Lines of 19 characters or fewer and lines with an unmapped
	 * type are dropped, and empty content gives an empty collection.
	 */
	public static Collection<RegistroEDZ> processar(final String content, final String arquivoOrigem) throws Exception {
		Collection<RegistroEDZ> registrosProcessados = new ArrayList<RegistroEDZ>();
		BufferedReader buf = new BufferedReader(new StringReader(content));
		String linha = null;

		while ((linha = buf.readLine()) != null) {
			if (linha.length() > 19) {
				// Parsing through int strips leading zeros, so "01" matches key "1"; a non-numeric
				// code throws NumberFormatException and aborts the whole batch.
				final String tipoRegistro = String.valueOf(Integer.parseInt(linha.substring(INI_TIPO_REGISTRO, FIN_TIPO_REGISTRO)));
				
				if (!tiposRegistro.containsKey(tipoRegistro)) {
					if (debugMode) {
						System.out.println("BuscadorArquivoEDZJobBean - tipo de registro EDZ DESCONHECIDO [" + tipoRegistro + "] no arquivo + [" + arquivoOrigem + "]");
					}
					
					continue;
				}
				
				registrosProcessados.add(processar(linha, tiposRegistro.get(tipoRegistro), arquivoOrigem));
			}
		}
		
		return registrosProcessados;
	}
	
	/**
	 * The type code occupies the first two characters, end exclusive.
	 */
	private static final int INI_TIPO_REGISTRO = 0;
	private static final int FIN_TIPO_REGISTRO = 2;
	
	/**
	 * Requires tipoRegistro to be a RegistroEDZ subclass with an accessible no-arg constructor.
	 * Only public fields, inherited ones included, are visited, and fields whose token is blank
	 * keep their default value.
	 */
	private static RegistroEDZ processar(final String linha, final Class tipoRegistro, final String arquivoOrigem) throws Exception {
		RegistroEDZ obj = (RegistroEDZ) tipoRegistro.newInstance();
		obj.arquivoOrigem = arquivoOrigem;
		
		if (debugMode) {
			System.out.println("BuscadorArquivoEDZJobBean - " + tipoRegistro.getSimpleName() + " [" + arquivoOrigem + "]");
		}
		
		for(final Field field: tipoRegistro.getFields()) {
			final EDZField metaInfo = field.getAnnotation(EDZField.class);
			
			// EDZField positions are 1-based and inclusive: start=9, end=22 reads substring(8,
			// 22), which is 14 characters. A field whose range runs past the end of a short line
			// is skipped instead of failing.
			if (metaInfo != null && metaInfo.start() <= linha.length() && metaInfo.end() <= linha.length()) {
				String valueToken = StringUtils.getEmptyAsNull(linha.substring(metaInfo.start() - 1, metaInfo.end()).trim());
				
				Object objNull = null;
				if (valueToken != null) {
					if (BigDecimal.class.isAssignableFrom(field.getType())) {
							field.set(obj, new BigDecimal(valueToken));
							
					} else if (Timestamp.class.isAssignableFrom(field.getType())) {
						// A token equal to what StringUtils.stringZero builds for its length
						// leaves the date field unset instead of being parsed.
						if (valueToken.equals(StringUtils.stringZero(objNull, valueToken.length()))) {
							continue;
						}
						
						// dtFormats holds comma-separated SimpleDateFormat patterns tried in
						// order; a Timestamp field without any pattern is a mapping error and
						// fails the line.
						final String formats = StringUtils.getEmptyAsNull(metaInfo.dtFormats());
						if (formats == null) {
							throw SKError.registry(TSLevel.ERROR, "CORE_E04347", new IllegalStateException("O campo \"" + field.getName() + "\" da classe \"" + tipoRegistro.getName() + "\" é do tipo \"Timestamp\" mas não possui informação de formatação. Anote esse campo com \"EDZField.format\"."));
						}
						
						// The first pattern that parses wins; if none parses, the field is left
						// unset and no error is raised.
						for(final String format: formats.split(",")) {
							try {
								// A new formatter is created for each attempt, so no
								// SimpleDateFormat instance is shared across calls.
								SimpleDateFormat sdf = new SimpleDateFormat(format);
								field.set(obj, new Timestamp(sdf.parse(valueToken).getTime()));
								
								break;
							} catch (ParseException e) {
								// Tenta o próximo formato.
							}
						}
						
					} else if (String.class.isAssignableFrom(field.getType())) {
						// When no CPF/CNPJ shape is found, the trimmed token is stored unchanged.
						if (metaInfo.cpfCnpj()) {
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
						// Any annotated field type other than BigDecimal, Timestamp or String
						// fails the line, but only when its token is non-blank.
						throw SKError.registry(TSLevel.ERROR, "CORE_E04346", new OperationNotSupportedException("Tipo \"" + field.getType().getName()  + "\" de campo não suportado."));
					}
				}
			}
		}
		
		return obj;
	}
	
	/**
	 * Dumps a type 1 line by cumulative widths. Writing index += n inside the call yields
	 * substring(old, old + n), so the line needs at least 795 characters or a
	 * StringIndexOutOfBoundsException is thrown.
	 */
	public static void printReceitaCNPJ(final String linha) {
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
	 * The same cumulative-width dump for the type 2 layout, which needs at least 798 characters.
	 */
	public static void printSintegra(final String linha) {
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
	 * The type 3 layout is short: its ten fields end at column 86.
	 */
	public static void printCCF(final String linha) {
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
	 * The type 4 layout spans 312 characters; its CPF slot is 14 wide, like the CNPJ slot of type
	 * 1.
	 */
	public static void printReceitaCPF(final String linha) {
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
	
	public static void main (String args[]) throws Exception {
		System.out.println("teste".substring(1, 6));
	}

}
