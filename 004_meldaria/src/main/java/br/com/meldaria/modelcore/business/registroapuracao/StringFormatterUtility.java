/*
 * Builds fixed-width and pipe- or dot-delimited text by writing straight into a caller-supplied
 * Appendable, with zero-padding, space-padding, number formatting and line separators. Instance
 * methods share one DecimalFormat and one Formatter bound to the same Appendable and locale. Each
 * numeric addZeroLeft call rewrites the DecimalFormat's digit counts, so later number formatting
 * uses whatever sizes the last such call set. Most instance methods do not throw on a write
 * failure; they store the IOException, and only the latest one can be read through
 * getLastIoException. The static helpers pad any Appendable the same way and let IOException
 * propagate.
 */
package br.com.meldaria.modelcore.business.registroapuracao;

import com.meldaria.util.StringUtils;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Formatter;
import java.util.Locale;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * 
 * classe que facilita a formatacao de strings apenas acionando metodos, sem precisar fazer toString ou concatenacoes.
 *
 */
public class StringFormatterUtility
{
    
    private final Locale locale;
    /**
     * Null when built with the no-argument constructor; addSpaceRight and format write through it.
     */
    private Formatter formatter;
    private NumberFormat numberFormat;
    /**
     * Null with the no-argument constructor. The numeric addZeroLeft overloads then only return
     * their string, while the other instance writers need an Appendable.
     */
    private Appendable appendable;
    private String lineSeparator;
    /**
     * Holds only the most recent failure; a later successful write does not clear it.
     */
    private IOException ioException;
    
    public StringFormatterUtility()
    {
        locale = new Locale("pt","BR");
        initCommonServices(locale);
    }
    
    public StringFormatterUtility(Appendable appendable)
    {
        locale = new Locale("pt","BR");
        formatter = new Formatter(appendable,locale);
        this.appendable = appendable;
        initCommonServices(locale);
    }
    
    public StringFormatterUtility(Appendable appendable,Locale locale)
    {
        this.locale = locale;
        formatter = new Formatter(appendable,locale);
        this.appendable = appendable;
        initCommonServices(locale);
    }
    
    /**
     * Forces '.' as the decimal separator whatever the locale, so pt-BR output reads 3.50 rather
     * than 3,50. The 0.00 pattern has no grouping separator.
     */
    private void initCommonServices(Locale locale){
        lineSeparator = System.getProperty("line.separator");
        final DecimalFormatSymbols formatSymbols = new DecimalFormatSymbols(locale);
        formatSymbols.setDecimalSeparator('.');
        numberFormat = new DecimalFormat("0.00",formatSymbols);
    }
    
    /**
     * Example: 42 with size 5 gives 00042. 123456 with size 4 gives 1234, because the digit string
     * is cut to its leading characters before formatting.
     */
    public String addZeroLeft(long number,int size){
        setNumberFormatSizes(size, 0);
        String nro = String.valueOf(number);
        if (nro.length() - 1 >= size)
        {
            nro = nro.substring(0, size);
        }
        String result = numberFormat.format(Long.valueOf(nro));
        if (appendable != null){
            try{
                appendable.append(result);
            }catch(IOException e){
                ioException = e;
            }
        }
        return result;
    }
    
    public String addZeroLeft(double number,int size,int precision){
        // One character of size is kept for the decimal point. Example: 3.5 with size 8 and
        // precision 2 sets 5 integer digits and gives 00003.50. DecimalFormat drops high-order
        // digits beyond the maximum, so 123456.7 gives 23456.70.
        setNumberFormatSizes(size - precision-1, precision);
        String result = numberFormat.format(number);
        if (appendable != null){
            try{
                appendable.append(result);
            }catch(IOException e){
                ioException = e;
            }
        }
        return result;
    }
    
    /**
     * Delegates to the static version; unlike the numeric overloads it returns nothing and needs
     * an Appendable.
     */
    public void addZeroLeft(String value,int size){
        try
        {
            StringFormatterUtility.addZeroLeft(appendable, value, size);
        }
        catch (IOException x)
        {
            this.ioException = x;
        }
        
    }
    
    public void append(char c){
        try{
            appendable.append(c);
        }catch(IOException e){
            ioException = e;
        }
    }
    
    public void append(String str){
        try{
            appendable.append(str);
        }catch(IOException e){
            ioException = e;
        }
    }
    
    /**
     * Writes str and then a pipe (appendPiperLeft writes the pipe first). If writing str fails,
     * the pipe is skipped.
     */
    public void appendPiperRight(String str){
        try
        {
            appendable.append(str);
            appendPiper();
        }
        catch (IOException e)
        {
            ioException = e;
        }
    }
    
    public void appendPiperLeft(String str){
        try
        {
            appendPiper();
            this.appendable.append(str);            
        }
        catch (IOException e)
        {
            ioException = e;
        }
    }
    
    public void appendPiper(){
        try
        {
            appendable.append("|");
        }
        catch (IOException e)
        {
            ioException = e;
        }
    }
    
    /**
     * Same pattern as the pipe methods, using a dot as the separator.
     */
    public void appendPointRight(String str){
        try
        {
            appendable.append(str);
            appendPoint();
        }
        catch (IOException e)
        {
            ioException = e;
        }
    }
    
    public void appendPointLeft(String str){
        try
        {
            appendPoint();
            this.appendable.append(str);            
        }
        catch (IOException e)
        {
            ioException = e;
        }
    }
    
    private void appendPoint(){
        try
        {
            appendable.append(".");
        }
        catch (IOException e)
        {
            ioException = e;
        }
    }
    
    
    /**
     * The pad count comes from the trimmed length, while the value is appended as given. A null
     * value yields size zeros, and a value at least size long is cut to its first size characters.
     * Example: "12" with size 5 gives 00012.
     */
    public static Appendable addZeroLeft(Appendable appendable,String value,int size) throws IOException{
        int strSize = value != null ? value.trim().length() : 0;
        if (strSize < size)
        {
            for (; strSize < size; strSize++)
            {
                appendable.append('0');
            }
            if (value != null){
                appendable.append(value);
            }
        }else{
            appendable.append(truncateString(value, size));        
        }
        return appendable;
    }
    
    /**
     * Collects the padded text in a StringBuilder, whose append does not throw IOException in
     * practice.
     */
    public static String addZeroLeftString(String value,int size) throws IOException{
        StringBuilder stringBuilder = new StringBuilder();
        StringFormatterUtility.addZeroLeft(stringBuilder, value, size);
        return stringBuilder.toString(); 
    }
    
    /**
     * Cuts the value to size first, then left-justifies it; null becomes all blanks. Example: "AB"
     * with size 4 gives "AB  ".
     */
    public void addSpaceRight(String value,int size){
        value = truncateString(value,size);
        formatter.format("%-" + size + "s",value);//adiciona espacos a direita
        if (formatter.ioException() != null){
           ioException = formatter.ioException();
        }
    }
    
    /**
     * Unlike addSpaceRight this does not truncate: a longer value comes back whole, and null is
     * formatted as the text null.
     */
    public static String addStringSpaceRight(String value,int size) {
        return 
            String.format("%-" + size + "s",value);//adiciona espacos a direita

    }

    
    /**
     * Formats through the shared Formatter with the instance locale, not through the
     * DecimalFormat.
     */
    public void format(String format,Object ...args){
        formatter.format(format, args);
        if (formatter.ioException() != null){
           ioException = formatter.ioException();
        }
    }
    
    /**
     * Uses the platform line separator, read once at construction.
     */
    public void addNewLine(){
        try
        {
            appendable.append(lineSeparator);
        }
        catch (IOException x)
        {
            this.ioException = x;
        }
    }
    
    public String getNewLine(){
        return lineSeparator;
    }
    
    
    public Appendable getApplendable(){
        return appendable;
    }
    
    /**
     * Keeps the leading size characters; null becomes the empty string.
     */
    private static String truncateString(String value,int size){
        if (value != null){
            if (value.length() > size){
                value = value.substring(0,size);
            }
        }else{
            value = "";
        }
        return value;
    }
    
    /**
     * Minimum and maximum are set equal so the width is fixed: shorter numbers are zero-padded,
     * and longer ones lose high-order digits.
     */
    private void setNumberFormatSizes(int integer,int fraction){
         numberFormat.setMaximumIntegerDigits(integer);
         numberFormat.setMinimumIntegerDigits(integer);
         numberFormat.setMaximumFractionDigits(fraction);
         numberFormat.setMinimumFractionDigits(fraction);
    }
    
    /**
     * Keeps only ASCII digits, in order, and returns "0" when there are none. Example: "(11) 9-87"
     * gives "11987".
     */
    public static String nroPuro(String valor) throws Exception
    {
        char c;
        String strValor = "";
        for (int i = 0; i < valor.length(); i++)
        {
            c = valor.charAt(i);
            switch (c)
            {
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                {
                    strValor = strValor + c;
                }
                break;
                default:
                    break;
            }
        }

        if (strValor.isEmpty())
        {
            strValor = "0";
        }

        return strValor;
    }
    
    /**
     * Builds a three-character area prefix plus a subscriber part, both taken from fixed positions
     * with StringUtils.copy. The positions depend on whether the text contains spaces, whether
     * size is 13 and whether the text is exactly size characters long. Blank or null input returns
     * a string of size zeros.
     */
    public static String prepararTelefone(String telefone, int size) throws Exception
    {
        String strDDD;
        String strTelefone;

        if (StringUtils.getEmptyAsNull(telefone) == null)
        {
            return StringUtils.replicate("0", size);
        }
        
        if (telefone.contains(" "))
        {
            // Spaces are removed before slicing, so the positions below refer to the compacted
            // text.
            telefone = telefone.replace(" ", "");
            strDDD = nroPuro(StringUtils.copy(telefone, 1, 2));
            strDDD = StringUtils.padl(strDDD, 3, '0');
            // For any size other than 13, the subscriber part is forced to eight digits: padded on
            // the left with zeros, then cut to its rightmost eight.
            if(size != 13) {
                strTelefone = nroPuro(StringUtils.copy(telefone, 5, 8));
                strTelefone = StringUtils.padl(strTelefone, 8, '0');
                strTelefone = StringUtils.right(strTelefone, 8);
            } else {
                // With size 13, the text length decides: a length other than size takes a
                // different slice with no padding, and an exact length yields nine digits.
                if (size != telefone.length())
                {
                    strTelefone = nroPuro(StringUtils.copy(telefone, 3, 10));
                } else {
                    strTelefone = nroPuro(StringUtils.copy(telefone, 5, 9));
                    strTelefone = StringUtils.padl(strTelefone, 9, '0');
                    strTelefone = StringUtils.right(strTelefone, 9);
                }
            }
        }
        else
        {
            strDDD = nroPuro(StringUtils.copy(telefone, 3, 3));
            strDDD = StringUtils.padl(strDDD, 3, '0');
            if(size != 13) {
                strTelefone = nroPuro(StringUtils.copy(telefone, 5, 8));
                strTelefone = StringUtils.padl(strTelefone, 8, '0');
                strTelefone = StringUtils.right(strTelefone, 8);
            } else {
                // Without spaces the cases are reversed: a length other than size falls back to
                // eight digits, and an exact length takes an unpadded slice.
                if (size != telefone.length())
                { 
                strTelefone = nroPuro(StringUtils.copy(telefone, 5, 8));
                strTelefone = StringUtils.padl(strTelefone, 8, '0');
                strTelefone = StringUtils.right(strTelefone, 8);
                } else {
                strTelefone = nroPuro(StringUtils.copy(telefone, 6, 11));
                }
            }
        }
        return strDDD.toString() + strTelefone.toString();
    }
    /**
     * Adiciona um piper a direita
     */
    public static Appendable appendPiper(Appendable appendable) throws IOException{
            // The static pipe helpers throw instead of storing the failure, and return the
            // Appendable so calls can be chained.
            return appendable.append("|");
    }
    /**
     * Adiciona um piper a direita
     */
    public static Appendable appendPiperRight(Appendable appendable,String str) throws Exception{
            appendable.append(str);
            return appendPiper(appendable);
    }
    
    /**
     * Adiciona um piper a esquerda
     */
    public static Appendable appendPiperLeft(Appendable appendable,String str) throws Exception{
            appendable = appendPiper(appendable);
            return appendable.append(str);
    }
    
    /**
     * Only the write of str can throw here; a failure writing the line separator is stored, as in
     * the other instance methods.
     */
    public void appendNewLineAfter(String str) throws java.io.IOException{
        appendable.append(str);
        addNewLine();
    } 
    
    public void formatNumberAndAppend(Double number){
        // Uses the digit sizes set by the last numeric addZeroLeft call, or the initial 0.00
        // pattern (3.5 gives 3.50) if none has run.
        String result = numberFormat.format(number);
        append(result);
    }

    @Override
    public String toString()
    {
        return ToStringBuilder.reflectionToString(this);
    }
    
    @Override
    public boolean equals(Object obj)
    {
        // Reflection compares every field, including the Appendable, Formatter and stored
        // exception, so two instances are equal only when all of those are equal too.
        return EqualsBuilder.reflectionEquals(this, obj);
    }

    @Override
    public int hashCode()
    {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    public IOException getLastIoException()
    {
        return ioException;
    }
    
}
