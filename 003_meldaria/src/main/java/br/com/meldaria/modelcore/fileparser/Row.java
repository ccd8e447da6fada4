package br.com.meldaria.modelcore.fileparser;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.regex.Pattern;

/**
 * <p>Classe Row
 * <p>Representa uma linha de um arquivo, dividida em campos conforme os descritores.
 *
 */

public class Row implements Iterable<FieldDescriptor>
{
    /** Field descriptors para o registro */
    private LinkedHashMap<String, FieldDescriptor> fieldDescriptors = null;
    /* Dados extraídos da linha  */
    private String[]     data = null;
    /* Como as posições no arquivo começa em 1 e não em 0 isso determina se a linha será baseado em zero */
    private boolean      zeroBased;
    /* Texto a ser lido pela linha */
    private String       source;

   /**
    * Construtor para a classe Row. Este construtor divide a linha pelo delimitador informado.
    *
    * @param source O texto a ler
    * @param delimiter Delimitador usado para analisar a linha em dados
    * @param fieldDescriptors Descritores dos campos da linha
    */
    public Row(String source, String delimiter, LinkedHashMap<String, FieldDescriptor> fieldDescriptors)
    {
        // This constructor fills data straight from the split. It stores neither source nor
        // zeroBased and never calls parse(), so it assigns no field indexes.
        this.fieldDescriptors = fieldDescriptors;
        // Pattern.quote makes the delimiter literal, so "|" is not regex alternation. split drops
        // trailing empty fields: "a;b;;" gives ["a","b"].
        this.data = source.split(Pattern.quote(delimiter));
    }

        /**
        * Construtor padrão. Este construtor tentará analisar os dados imediatamente. Se você
        * Você deseja que ele seja LazyLoad, então utiliza o outro construtor e definir lazyParse como true.
        *
        * @param source O texto a ser lido
        * @param fieldDescriptors field descriptors para os dados
        */
        public Row(String source, LinkedHashMap<String, FieldDescriptor> fieldDescriptors)
        {
            this(source, fieldDescriptors, false, false);
        }

    /**
     * Construtor para a classe Row
     *
     * @param source O texto a ser lido
     * @param fieldDescriptors Descritores dos campos da linha
     * @param zeroBased Um boolean indicando se as posições são baseadas em zero
     * @param lazyParse Um boolean indicando se a linha deve ser analisada sob demanda ou na inicialização
     */
    public Row(String source, LinkedHashMap<String, FieldDescriptor> fieldDescriptors, boolean zeroBased, boolean lazyParse)
    {
        this.fieldDescriptors = fieldDescriptors;
        this.source = source;
        this.zeroBased = zeroBased;
        if (!lazyParse)
            parse();
    }
    /**
     * Analisa os dados da linha conforme a posição e o tamanho de cada campo.
     */
    public void parse()
    {
        
            // One slot per descriptor, in the map's insertion order.
            data = new String[this.fieldDescriptors.size()];

            int i = 0;

            for (FieldDescriptor fd : fieldDescriptors.values())
            {
                // Stores the slot on the shared descriptor; getFieldValue later reads data at this
                // index.
                fd.setIndex(i);

                // One-based positions shift down by one and negatives clamp to 0. Position 5 with
                // length 3 reads substring(4, 7).
                int iniPos = Math.max(this.zeroBased ? fd.getPosition() : fd.getPosition() - 1, 0);
                int endPos = iniPos + fd.getLength();

                // The first field that runs past the end stops parsing. That field and every later
                // one stay null in data, and later fields get no index.
                if (endPos > source.length())
                    //Esse é o limte do arquivo.
                    return;

                // i advances only on a stored field, so it always equals the index just set.
                data[i++] = source.substring(iniPos, endPos);
            }
            
        
    }

    /**
     * Descobrir se a linha corresponde a uma identificação
     * .
     * @return Um booleano indicando se os campos identificadores da linha
     *         correspondem aos identificadores esperados
     */
    public boolean matches()
    {
        Iterator<FieldDescriptor> ite = iterator();
        boolean matches = true;
        while (matches && ite.hasNext())
        {
            FieldDescriptor d = ite.next();
            // Only IDENTIFIER fields are compared, and the loop stops at the first mismatch. The
            // value is trimmed and a numeric zero reads as null, so an identifier "00" never
            // matches.
            if (d.getType() == FieldDescriptor.DataType.IDENTIFIER)
            {
                matches = d.getIdentifier().equals(getFieldValue(d.getName()));
            }
        }
        return matches;
    }


   /**
    * Indica se uma determinada linha contém um campo.
    * @param fieldName O nome do campo para pesquisar
    * @return Um boolean indicando se uma linha contém um campo
    */
    public boolean contains(String fieldName)
    {
        if (fieldDescriptors != null)
            return fieldDescriptors.containsKey(fieldName);
        return false;
    }

    /**
    * Retorna o descritor de campo para um campo pelo seu nome.
    * @param fieldName Nome do campo
    * @return O descritor de campo para um campo nomeado
    */
    public FieldDescriptor getFieldDescriptor(String fieldName)
    {   if (fieldDescriptors != null)
            return fieldDescriptors.get(fieldName);
        return null;
    }

   /**
    * Obtem o valor de um campo nomeado. Valores numéricos iguais a zero são retornados como null.
    * @param fieldName O nome do campo
    * @return Um objeto de valor de um campo
    */
    public String getFieldValue(String fieldName)
    {
        FieldDescriptor desc = this.getFieldDescriptor(fieldName);
        String strValue = null;
        // A field name with no descriptor yields null.
        if(desc!=null)
            strValue = data[desc.getIndex()];
        if(strValue!=null){
            strValue = strValue.trim();
            try{
                // Any value equal to zero ("0", "000", "0.00") becomes null. Non-numeric text is
                // returned trimmed.
                BigDecimal value = new BigDecimal(strValue);
                if(value.compareTo(BigDecimal.ZERO)==0)
                    strValue = null;
            }catch(NumberFormatException e){ 
            } 
        }
        
        return strValue;
    }

    /**
     * Obtem o valor de um campo nomeado convertido em um @BigDecimal.
     * @param fieldName O nome do campo
     * @return Um objeto BigDecimal do valor do campo
     */
     public BigDecimal asBigDecimal(String fieldName)
     {
         BigDecimal typedValue = null;
         String value = this.getFieldValue(fieldName);
         // Null or empty values, including zeros turned into null, give a null result.
         if (StringUtils.getEmptyAsNull(value) != null)
         {
             FieldDescriptor desc = this.getFieldDescriptor(fieldName); 
             int pow = 0;
             String mask = null;
             if (desc != null && StringUtils.getEmptyAsNull(desc.getMask()) != null)
             {
                 // Each "N" in the mask marks the decimal point, and the characters after the last
                 // one give the scale. Mask "9999N99" gives pow 2.
                 mask = desc.getMask().replaceAll("N", ".");
                
             } else
             {
                 // With no mask, any character other than a digit or minus counts as a separator.
                 // "1.234,56" becomes mask "1.234.56", so pow is 2.
                 mask = value.replaceAll("[^-0-9]", ".");
             }
             if (mask.lastIndexOf(".") > -1)
             {
                 pow = mask.substring(mask.lastIndexOf(".") + 1).length();
            }

            // Keeps only digits and minus: "1.234,56" becomes "123456", divided by 100 to 1234.56.
            value = value.replaceAll("[^-0-9]", "");

            int divisor = pow > 0 ? BigDecimal.valueOf(Math.pow(10, pow)).intValue() : BigDecimal.ONE.intValue();

            typedValue = new BigDecimal(value).divide(BigDecimal.valueOf(divisor), BigDecimalUtil.MATH_CTX);
        }
        return typedValue;
    }

    /**
      * Obtem o valor de um campo nomeado convertido em um @BigDecimal, caso o valor seja null retorno zero.
      * @param fieldName O nome do campo
      * @return Um objeto BigDecimal do valor do campo / ZERO caso o valor seja nulo
      */
     public BigDecimal asBigDecimalOrZero(String fieldName)
     {
         // A null or zero field gives BigDecimal zero.
         return BigDecimalUtil.getValueOrZero(asBigDecimal(fieldName));
     }

    /**
     * Obtem o valor de um campo nomeado convertido em um Timestamp, usando a máscara do campo ou ddMMyyyy.
     * @param fieldName O nome do campo
     * @return Um Timestamp do valor do campo
     */
     public Timestamp asTimestamp(String fieldName)
     {
         FieldDescriptor desc = this.getFieldDescriptor(fieldName);
         // Uses the field mask when present, else ddMMyyyy. Parse failures are rethrown as
         // IllegalArgumentException with the original cause.
         String patter = "ddMMyyyy";
         if (desc != null && StringUtils.getEmptyAsNull(desc.getMask()) != null)
             patter = desc.getMask();

         Timestamp ts = null;
         String value  = this.getFieldValue(fieldName);
         try
         {
             SimpleDateFormat sf = new SimpleDateFormat(patter);
             ts = new Timestamp(sf.parse(value).getTime());
         } catch (ParseException e)
         {
             IllegalArgumentException exception = new IllegalArgumentException("Não foi possível converter o valor " + value + " em um Timestamp.");
             exception.initCause(e);
             throw exception;
         }
         return ts;

     }
     
     public Timestamp asTimestampSerasa(String fieldName)
     {
         FieldDescriptor desc = this.getFieldDescriptor(fieldName);
         String patter = "ddMMyyyy";
         if (desc != null && StringUtils.getEmptyAsNull(desc.getMask()) != null)
             patter = desc.getMask();

         Timestamp ts = null;
         String value  = this.getFieldValue(fieldName);
         try
         {
        	// Empty, "00000000" and "99999999" values give a null Timestamp instead of an error.
        	if (StringUtils.getEmptyAsNull(value) != null && !"00000000".equals(value) && !"99999999".equals(value)){
        		if(value.startsWith("00")){
        			// Replaces every "00" pair, not only the leading one: "00200101" becomes
        			// "20220101".
        			value = value.replaceAll("00","20");
        		}
				SimpleDateFormat sf = new SimpleDateFormat(patter);
				ts = new Timestamp(sf.parse(value).getTime());
        	}
        	return ts;
		} catch (ParseException e) {
			IllegalArgumentException exception = new IllegalArgumentException("Não foi possível converter o valor " + value + " em um Timestamp.");
			exception.initCause(e);
			throw exception;
		}
		        

     }
    /**
     * Obter uma string representação da linha. Cada nome campo / valor do campo é impresso em uma linha separada
     * usando o seguinte padrão nome do campo = valor do campo
     */
    public String toString()
    {
        // Values come from getFieldValue, so zero fields print as "null".
        StringBuffer buf = new StringBuffer();
        for (FieldDescriptor fd:fieldDescriptors.values())
            buf.append(fd.getName()).append("=").append(getFieldValue(fd.getName())).append("\n");
        return buf.toString();
    }

    /**
     * Iterates descriptors in the map's insertion order.
     */
    public Iterator<FieldDescriptor> iterator()
    {
        return fieldDescriptors.values().iterator();
    }



}
