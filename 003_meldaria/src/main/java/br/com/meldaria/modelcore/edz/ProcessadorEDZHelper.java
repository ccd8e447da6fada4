/*
 * Turns the text of an EDZ file into typed record objects. The public processar reads the content
 * line by line and picks the record class from the two-character type prefix through the static
 * tiposRegistro map. It hands each line to the private processar, which instantiates that class
 * and fills each public field annotated with EDZField from its column range. The print methods
 * dump the same fixed-width layouts to standard output by walking a running index through the
 * line, and they do not use the parser. All state is static and is set once at class load.
 */
package br.com.meldaria.modelcore.edz;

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
     * Group 1 catches an 11-digit number behind three leading zeros, and group 2 catches any 14
     * digits. For example, 00012345678901 gives group 1 = 12345678901.
     */
    private final static Pattern regexCpfCnpj = Pattern.compile("[0]{3}([0-9]{11})|([0-9]{14})", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    /**
     * Maps the normalized type code to the RegistroEDZ subclass that is instantiated for it. Raw
     * types are used so that getFields and newInstance can be called reflectively.
     */
    private final static Map<String, Class> tiposRegistro = new HashMap<String, Class>();

    /**
     * Read once from the edz.debug.mode system property. Only a value of true, in any letter case,
     * turns on the console traces.
     */
    private final static boolean debugMode = Boolean.valueOf(System.getProperty("edz.debug.mode", "false"));

    static {
        // Tipo padrão 1 => ReceitaCNPJ
        // Tipo padrão 2 => Sintegra
        // Tipo padrão 3 => CCF
        // Tipo padrão 4 => ReceitaCPF

        tiposRegistro.put("1", ReceitaCNPJ.class);
        tiposRegistro.put("2", Sintegra.class);
        tiposRegistro.put("3", CCF.class);
        tiposRegistro.put("4", ReceitaCPF.class);
    }

    /**
     * These bounds give substring(0, 2), the first two characters of the line.
     */
    private final static int INI_TIPO_REGISTRO     = 0;
    private final static int FIN_TIPO_REGISTRO     = 2;

    /**
     * Returns one record per recognized line, in file order. Empty content yields an empty list,
     * and any exception from a line aborts the whole call.
     */
    public static Collection<RegistroEDZ> processar(String content, String arquivoOrigem) throws Exception {

        Collection<RegistroEDZ> registrosProcessados = new ArrayList<>();

        BufferedReader buf = new BufferedReader(new StringReader(content));

        String linha = null;

        while ((linha = buf.readLine()) != null){
            // Lines of 19 characters or fewer are skipped. For longer lines the two-character
            // prefix is parsed as an int and turned back into a string, so 03 becomes 3 and
            // matches the map key. A non-numeric prefix throws NumberFormatException.
            if (linha.length() > 19 ){

                // Fazemos um truque para as linhas onde o tipo de registro esta começado 0x. Somente para linhas que o buffer é maior que 19
                // é consideramos como uma linha valida. Para linha menores é ignorada sem critrios.
                final String tipoRegistro = String.valueOf(Integer.parseInt(linha.substring(INI_TIPO_REGISTRO, FIN_TIPO_REGISTRO)));

                // An unknown type code drops just that line; it is logged only in debug mode.
                if (!tiposRegistro.containsKey(tipoRegistro)){
                    if (debugMode){
                        // Caso não seja um dos tipos conhecidos, não fazemos nada.
                        System.out.println("BuscadorArquivoEDZJobBean - tipo de registro EDZ DESCONHECIDO [" + tipoRegistro + "] no arquivo + ["+arquivoOrigem+"]");
                    }
                    continue;
                }
                // The map lookup cannot return null here, because the key was checked just above.
                registrosProcessados.add(processar(linha, tiposRegistro.get(tipoRegistro), arquivoOrigem));
            }
        }

        return registrosProcessados;
    }

    /**
     * Builds one record from a single line. The class must have an accessible no-argument
     * constructor and must extend RegistroEDZ, or the cast fails.
     */
    private static RegistroEDZ processar(String linha, Class tipoRegistro, String arquivoOrigem) throws Exception{
        // newInstance wraps a constructor failure in an exception that propagates to the caller.
        RegistroEDZ obj = (RegistroEDZ) tipoRegistro.newInstance();
        obj.arquivoOrigem = arquivoOrigem;

        if (debugMode){
            System.out.println("BuscadorArquivoEDZJobBean - "+tipoRegistro.getSimpleName()+" ["+arquivoOrigem+"]");
        }

        // getFields returns public fields only, inherited ones included, so an annotated
        // non-public field is never filled.
        for (Field field : tipoRegistro.getFields()) {
            EDZField metaInfo = field.getAnnotation(EDZField.class);

            if (metaInfo == null){
                continue;
            }

            // Nem sempre o ultimo campo da linha é completamente preenchido.
            // Caso encontre um registro onde não seja possivel ser lido o tamanho total do registro.. Ignora a leitura
            if (metaInfo.start() > linha.length() || metaInfo.end() > linha.length())
                continue;

            // The annotation is 1-based and inclusive, so start - 1 converts it to Java's 0-based
            // start. The range 23 to 25 becomes substring(22, 25), which is three characters.
            // Ranges that run past the end of a short final field are skipped just before this
            // step. A blank value becomes null and leaves the field unset.
            String valueToken = StringUtils.getEmptyAsNull(linha.substring(metaInfo.start() -1, metaInfo.end()).trim());

            if (valueToken == null)
                continue;

            // A non-numeric token throws NumberFormatException and aborts the line and the whole
            // file.
            if (BigDecimal.class.isAssignableFrom(field.getType())){
                field.set(obj, new BigDecimal(valueToken));
            } else if (Timestamp.class.isAssignableFrom(field.getType())){
               /*
                * Quando a linha do registro for num formato tal como: 00000000
                * Não fazer conversão de data... descarte o campo.
                */ 
               if (valueToken.equals(StringUtils.stringZero(null, valueToken.length()))) {
                  // Não é possivel fazer conversão...
                  continue;
               }
               
                // A Timestamp field with no patterns is a mapping error. It fails loudly instead
                // of leaving the value silently null.
                String formats = StringUtils.getEmptyAsNull(metaInfo.dtFormats());
                if (formats == null){
                    throw new IllegalStateException("O campo \""+field.getName()+"\" da classe \""+tipoRegistro.getName()+"\" é do tipo \"Timestamp\" mas não possui informação de formatação. Anote esse campo com \"EDZField.format\".");
                }
                // The first pattern that parses wins. If none parses, the ParseException is
                // swallowed and the field stays null.
                for (String format : formats.split(",")) {
                    try {
                        SimpleDateFormat sdf = new SimpleDateFormat(format);

                        Timestamp date = new Timestamp(sdf.parse(valueToken).getTime());

                        field.set(obj, date);

                        break;
                    } catch (ParseException e) {
                        // Tenta o próximo formato
                    }
                }
            } else if (String.class.isAssignableFrom(field.getType())){

                // When there is a match, the 11-digit CPF form is preferred, with the 14-digit
                // CNPJ form as the fallback. Without a match the trimmed token is stored
                // unchanged.
                if (metaInfo.cpfCnpj()){
                    Matcher m = regexCpfCnpj.matcher(valueToken);
                    if (m.find()){
                        valueToken = m.group(1);
                        if (valueToken == null){
                            valueToken = m.group(2);
                        }
                    }
                }

                field.set(obj, valueToken);
            } else {
                // Only BigDecimal, Timestamp and String fields are supported. Any other annotated
                // type stops processing.
                throw new OperationNotSupportedException("Tipo \""+field.getType().getName()+"\" de campo não suportado.");
            }
        }

        return obj;
    }

    /**
     * Each substring advances index by the width of its column. The 2 + 6 + 14 header ends at 22,
     * so data starts at 1-based column 23, matching ReceitaCNPJ. The widths add up to 795, and a
     * shorter line throws StringIndexOutOfBoundsException.
     */
    public static void printReceitaCNPJ(String linha){
        int index = 0;
        
        //Cabeçalho
        StringBuffer buf = new StringBuffer();

        buf.append("Tipo Registro = ["+      linha.substring(index, index +=2)+"]\n");
        buf.append("Número Sequencial da Linha = ["+  linha.substring(index, index += 6) +"]\n");
        buf.append("Número CNPJ Informado = ["+      linha.substring(index, index += 14) +"]\n");

        buf.append("Data de Abertura (RF) = ["+                linha.substring(index, index += 8)+"]\n");
        buf.append("Razão Social (RF) = ["+                    linha.substring(index, index += 150)+"]\n");
        buf.append("Nome Fantasia (RF) = ["+                    linha.substring(index, index += 60)+"]\n");
        buf.append("Descrição Natureza Jurídica (RF) = ["+    linha.substring(index, index += 100)+"]\n");

        buf.append("Endereco (Logradouro) = ["+            linha.substring(index, index += 80)+"]\n");
        buf.append("Número Endereço = ["+                    linha.substring(index, index += 20)+"]\n");
        buf.append("Complemento Endereço = ["+                linha.substring(index, index += 70)+"]\n");
        buf.append("CEP do Endereço = ["+                    linha.substring(index, index += 8)+"]\n");
        buf.append("Bairro = ["+                            linha.substring(index, index += 50)+"]\n");
        buf.append("Cidade = ["+                            linha.substring(index, index += 60)+"]\n");
        buf.append("UF = ["+                                linha.substring(index, index += 2)+"]\n");

        buf.append("Descrição Situação Cadastral = ["+            linha.substring(index, index += 80)+"]\n");
        buf.append("Data Situação Cadastral = ["+                linha.substring(index, index += 8)+"]\n");

        buf.append("Código CNAE Principal (RF)  = ["+            linha.substring(index, index += 7)+"]\n");
        buf.append("Código CNAE Secundário (RF)  = ["+        linha.substring(index, index += 70)+"]\n");

        System.out.println(buf);
    }

    /**
     * Uses the same 22-character header, then the Sintegra columns. The widths add up to 798
     * characters, and the line must be at least that long.
     */
    public static void printSintegra(String linha){
        int index = 0;
        
        //Cabeçalho
        StringBuffer buf = new StringBuffer();

        buf.append("Tipo Registro = ["+                linha.substring(index, index +=2)+"]\n");
        buf.append("Número Sequencial da Linha = ["+    linha.substring(index, index += 6) +"]\n");
        buf.append("Número CNPJ/CPF Informado = ["+    linha.substring(index, index += 14) +"]\n");

        buf.append("Tipo Documento Pesquisa (Sintegra) = ["+    linha.substring(index, index += 4)+"]\n");
        buf.append("Nro. Documento Pesquisado (Sintegra) = ["+linha.substring(index, index += 16)+"]\n");
        buf.append("Nro. CNPJ/CPF Retorno (Sintegra) = ["+    linha.substring(index, index += 14)+"]\n");
        
        buf.append("Nro. Inscrição Retorno (Sintegra) = ["+    linha.substring(index, index += 16)+"]\n");
        buf.append("Telefone da Empresa (Sintegra) = ["+        linha.substring(index, index += 16)+"]\n");

        buf.append("Endereço (Logradouro) = ["+            linha.substring(index, index += 80)+"]\n");
        buf.append("Número do Endereço = ["+                linha.substring(index, index += 20)+"]\n");
        buf.append("Complemento do Endereço = ["+            linha.substring(index, index += 70)+"]\n");
        buf.append("CEP do Endereço = ["+                    linha.substring(index, index += 8)+"]\n");
        buf.append("Bairro do Endereço = ["+                linha.substring(index, index += 50)+"]\n");
        buf.append("Cidade = ["+                            linha.substring(index, index += 60)+"]\n");
        buf.append("UF = ["+                                linha.substring(index, index += 2)+"]\n");

        buf.append("Atividade Econômica (Sintegra) = ["+    linha.substring(index, index += 200)+"]\n");

        buf.append("Descrição da Situação Cadastral = ["+        linha.substring(index, index += 80)+"]\n");
        buf.append("Data da Situação Cadastral = ["+            linha.substring(index, index += 40)+"]\n");

        buf.append("Credenciamento ...  = ["+                    linha.substring(index, index += 100)+"]\n");

        System.out.println(buf);
    }

    /**
     * Uses the 22-character header followed by 150, 20, 80 and 40 characters, so the line needs
     * 312 characters.
     */
    public static void printReceitaCPF(String linha){
        int index = 0;
        
        //Cabeçalho
        StringBuffer buf = new StringBuffer();

        buf.append("Tipo Registro = ["+      linha.substring(index, index +=2)+"]\n");
        buf.append("Número Sequencial da Linha = ["+  linha.substring(index, index += 6) +"]\n");
        buf.append("Número CPF Informado = ["+      linha.substring(index, index += 14) +"]\n");
        buf.append("Nome do Contribuinte = ["+      linha.substring(index, index += 150) +"]\n");
        buf.append("Número do Comprovante de Pesquissa = ["+      linha.substring(index, index += 20) +"]\n");
        buf.append("Descrição da Situação Cadastral = ["+      linha.substring(index, index += 80) +"]\n");
        buf.append("Data da Situação Cadastral = ["+      linha.substring(index, index += 40) +"]\n");

        System.out.println(buf);
    }

    /**
     * The widths add up to 86, which matches the CCF annotations. For example, the bank number
     * sits at index 22 to 25, which is 1-based columns 23 to 25.
     */
    public static void printCCF(String linha){
        int index = 0;
        
        //Cabeçalho
        StringBuffer buf = new StringBuffer();

        buf.append("Tipo Registro = ["        +linha.substring(index, index +=2)+ "]\n");

        buf.append("Número Sequencial da Linha = ["+  linha.substring(index, index += 6) + "]\n");
        buf.append("Número CNPJ/CPF Informado = ["+   linha.substring(index, index += 14)+ "]\n");

        buf.append("Número do Banco = ["+               linha.substring(index, index +=  3)+  "]\n");
        buf.append("Número da Agência = ["+             linha.substring(index, index +=  4)+  "]\n");
        buf.append("Tipo de Pessoa = ["+                linha.substring(index, index +=  2)+  "]\n");
        buf.append("Nome do Emitente = ["+              linha.substring(index, index +=  40)+ "]\n");
        buf.append("Tipo de Devolução = ["+             linha.substring(index, index +=  2)+  "]\n");
        buf.append("Número de Ocorrências = ["+         linha.substring(index, index +=  5)+  "]\n");
        buf.append("Data da Última Ocorrência = ["+     linha.substring(index, index +=  8)+  "]\n");

        System.out.println(buf);
    }

    public static void main(String[] s) throws Exception {
        System.out.println("teste".substring(1,6));

    }
}
