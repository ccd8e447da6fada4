/*
 * Static helpers, mostly for hierarchical numeric codes. A mask is an int array giving the digits
 * per level, such as {1,4,3,3,3}, and a code is those digits written together. getMaskedValue
 * splits a code into per-level integers. getNivelAnterior, getProximoNivel, getCodigoFinal and
 * getValueFromGrau change some levels and join the digits back into a BigDecimal. The validation
 * methods and calculaGrauECampoPai build on these to find a record's parent and depth. The rest
 * are independent helpers: contract and service queries, screen-block checks with a redirect, a
 * SHA-1 database fingerprint cached in a static field, and the log4j root level.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO;
import br.com.meldaria.sascomm.SASComm;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.Base64Impl;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jdom.Element;

public class MGEUtils
{
    /**
     * Boolean.getBoolean is true only when the system property "log.level.debug" equals "true",
     * ignoring case. It is read once, when the class loads.
     */
    private static final boolean IS_LOG_DEBUG_LEVEL = Boolean.getBoolean("log.level.debug");
    
    /**
     * Lazily filled and shared by both getDbHashCode overloads. After the first successful hash,
     * every later call returns that value, whatever connection is passed.
     */
    private static String HASH_DB_URL;

    /**
     * Aplica uma máscara a um número, ou seja, transforma um número em uma string aplicando uma mascara. O valor do objeto informado é preenchido com zeros à esquerda, de acordo com a máscara.
     *
     * @param mask Máscara a ser aplicada.
     * @param value Valor do objeto.
     * @return Código aplicado na máscara.
     */
    public static String applyMask( String mask, BigDecimal value )
    {
        // The mask text is turned into an int array, and the call then resolves to the (int[],
        // BigDecimal) overload, which formats code.toString().
        return applyMask( BuilderHierarqUtil.buildMascara( mask ), value );
    }

    /**
     * Aplica uma máscara a um número, ou seja, transforma um número em uma string aplicando uma mascara. O valor do objeto informado é preenchido com zeros à esquerda, de acordo com a máscara.
     *
     * @param mask Máscara a ser aplicada.
     * @param str Valor do objeto.
     * @return Código aplicado na máscara.
     */
    public static String applyMask( int[] mask, String str )
    {
    	// Keeps trailing all-zero levels. For mask {1,2,2} and "10200" the result is "1.02.00".
    	return applyMask(mask,str,false);
    }

    /**
     * Aplica uma máscara a um número (código), ou seja, transforma um número em uma string aplicando uma mascara. O valor do objeto informado é preenchido com zeros à esquerda, de acordo com a máscara.
     *
     * @param mask Máscara a ser aplicada.
     * @param str Valor do objeto.
     * @param cutEmptyLeaf Se true, não inclui as folhas vindas ao final do código (constituídos somente de zeros).
     * @return Código aplicado na máscara.
     */
    public static String applyMask( int[] mask, String str, boolean cutEmptyLeaf )
    {
        // aplica uma mascara. Quando o tamanho do código for maior que o tamanho
        // da mascara, o código deve ser ajustado à direita
        int maskSize = getMaskLen( mask );
        // Example: mask {1,2,2} and "123" are padded to "00123", which yields "0.01.23".
        StringBuilder maskedCode = new StringBuilder();
        // preenche com zeros
        str = StringUtils.replicate( "0", maskSize - str.length() ) + str;
        //
        // "anda" com os digitos até a mascara viabilizar o código
        int excesso = str.length() - maskSize;
        // The extra leading digits are written before the first level with no separator, so the
        // levels still take the rightmost digits.
        if( excesso > 0 )
        {
            // This is the situation where code is bigger than mask
            maskedCode.append( str.substring( 0, excesso ) );
            str = str.substring( excesso );
        }
        int pos = 0;
        // pos walks the padded code left to right. A separator is added between levels but not
        // after the last one.
        for( int i = 0; i < mask.length; i++ )
        {
            for( int j = 0; j < mask[i]; j++ )
            {
                maskedCode.append( str.charAt( pos++ ) );
            }
            if( i < (mask.length - 1) )
            {
                maskedCode.append( "." );
            }
        }
        // Removes trailing levels made only of zeros. An all-zero result leaves i at 0, so an
        // empty string is returned.
        if( cutEmptyLeaf )
        {
            int i = 0;
            // Finds the position just after the last character that is neither '0' nor '.'.
            for( int j = (maskedCode.length() - 1); j >= 0; j-- )
            {
                if( (maskedCode.charAt( j ) != '0') && (maskedCode.charAt( j ) != '.') )
                {
                    i = j + 1;
                    break;
                }
            }
            // Se de trás pra frente encontrou zero não é a ultima posicao, vai pra frente.
            for( int j = i; j <= (maskedCode.length() - 1); j++ )
            {
                if( maskedCode.charAt( j ) == '.' )
                {
                    i = j;
                    break;
                }
            }
            // When a separator follows that position, the cut stops at it, so the level holding
            // the last significant digit is kept. For example, "1.0200.000" has its last '2' at
            // index 3, the next '.' is at index 6, and the result is "1.0200".
            return maskedCode.substring( 0, i );
        }
        return maskedCode.toString();
    }

    /**
     * Aplica uma máscara a um número (código), ou seja, transforma um número em uma string aplicando uma mascara. O valor do objeto informado é preenchido com zeros à esquerda, de acordo com a máscara.
     *
     * @param mask Máscara a ser aplicada ([1,4,3,3,3]
     * @param code Valor do objeto.
     * @return Código aplicado na máscara.
     */
    public static String applyMask( int[] mask, BigDecimal code )
    {
        return applyMask( mask, code.toString() );
    }

    /**
     * Aplica a máscara informada a um endereço WMS.
     *
     * @param mascara Máscara a ser aplicada.
     * @param endereco Endereço WMS (sem mascara).
     * @return Endereco com máscara aplicada.
     */
    public static String applyMaskEnderecoWMS( String mascara, String endereco ) throws Exception
    {
        // null gives null, and addresses of zero or one character come back unchanged, before the
        // mask is parsed.
        if( endereco == null )
            return null;
        if( endereco.length() <= 1 )
            return endereco;
        int[] mask = BuilderHierarqUtil.buildMascara( mascara );
        int indexCodigo = 0;
        StringBuffer codComMascara = new StringBuffer();
        // Unlike applyMask, there is no zero padding. Characters are copied level by level until
        // the address runs out. With levels {2,3,2} and "0112", the result is "01.12".
        for( int i = 0; i < mask.length; i++ )
        {
            int j = 0;
            for( ; (j < mask[i]) && (indexCodigo < endereco.length()); indexCodigo++, j++ )
                codComMascara.append( endereco.charAt( indexCodigo ) );
            // A separator is added only while characters remain, so a short address gets no
            // trailing dot or empty levels.
            if( indexCodigo < endereco.length() )
                codComMascara.append( "." );
        }
        return codComMascara.toString();
    }

    /**
     * Sets on vo the parent code in column campoPai and the depth in "GRAU" for codGrupo. The mask
     * comes from the parameter named by mascara, and the parent record is read from entidade.
     * Example with mask {1,2,2}: 10201 gets parent 10200 and GRAU 3, while 10000 gets the sentinel
     * -999999999 and GRAU 1.
     */
    public static void calculaGrauECampoPai( DynamicVO vo, String mascara, String entidade, String campoPai, BigDecimal codGrupo ) throws Exception
    {
        int[] mask = MGEUtils.getMascaraPorParametro( mascara );
        int grau = 0;
        int tamMask = BuilderHierarqUtil.getMaskLength( mask );
        String codigo = codGrupo.toString();
        // The code must have exactly as many digits as the mask, so for {1,4,3,3,3} it must have
        // 14. Shorter or longer codes are rejected before any lookup.
        if( tamMask != codigo.length() )
        {
            throw( IllegalArgumentException )
                    SKError.registry( TSLevel.ERROR, "CORE_E01129", new IllegalArgumentException( "Quantidade de dígitos do código deve ser: " + tamMask ) );
        }

        BigDecimal codPai = MGEUtils.getNivelAnterior( mask, codGrupo );
        // getNivelAnterior returns zero for a code whose only nonzero level is the first. Such a
        // code is a root: it gets the fixed sentinel parent and depth 1.
        if( (codPai == null) || (codPai.longValue() == 0) )
        {
            codPai = BigDecimalUtil.valueOf( -999999999L );
            grau = 1;
        }
        else
        {
            DynamicVO voPai = null;
            try
            {
                // Any failure of the lookup is rethrown as "Código do Pai não encontrado" with the
                // original exception as its cause.
                voPai = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO( entidade, new Object[] { codPai } );
            }
            catch( Exception e )
            {
                IllegalArgumentException erro = (IllegalArgumentException) SKError.registry( TSLevel.ERROR, "CORE_E01130", new IllegalArgumentException( "Código do Pai não encontrado!" ) );
                erro.initCause( e );
                throw erro;
            }
            // A parent marked ANALITICO = "S" cannot receive children.
            if( "S".equals( voPai.getProperty( "ANALITICO" ) ) )
            {
                throw( IllegalStateException )
                        SKError.registry( TSLevel.ERROR, "CORE_E01131", new IllegalStateException( "Grupo Pai é analítico não pode ter subníveis. Código pai: " + codPai ) );
            }

            int index = 0;
            int limite = 0;
            int[] dominios = new int[mask.length];
            // Cuts the code into per-level numbers. grau ends as the 1-based index of the deepest
            // nonzero level.
            for( int i = 0; i < mask.length; i++ )
            {
                int qtdMask = mask[i];
                limite += qtdMask;
                String maskCod = codigo.substring( index, limite );
                int cod = Integer.parseInt( maskCod );
                dominios[i] = cod;
                if( cod > 0 )
                {
                    grau = i + 1;
                }
                index = index + qtdMask;
            }
            // Rejects level layouts where a zero level sits before the last nonzero one, such as
            // [1,0,1].
            MGEUtils.validaDominiosMascara( dominios );
        }

        vo.setProperty( campoPai, codPai );
        vo.setProperty( "GRAU", BigDecimalUtil.valueOf( grau ) );

    }

    /**
     * Returns the user's CODEMP only when a TFPFUN row matches both the user's CODFUNC and CODEMP.
     * Otherwise it returns null. Any failure is passed to MGEModelException.throwMe.
     */
    public static BigDecimal getCodEmpFuncionario( UsuarioVO usuVO, JdbcWrapper jdbcWrapper ) throws MGEModelException
    {
        BigDecimal codEmp = null;
        try
        {
            StringBuffer sql = new StringBuffer();
            sql.append( "SELECT 1" );
            sql.append( " FROM TSIUSU USU " );
            sql.append( " INNER JOIN TFPFUN FUN " );
            sql.append( " ON (FUN.CODFUNC = USU.CODFUNC AND FUN.CODEMP = USU.CODEMP)" );
            sql.append( " WHERE" );
            sql.append( " USU.CODUSU = ?" );
            PreparedStatement ps = jdbcWrapper.getPreparedStatement( sql.toString() );
            ps.setBigDecimal( 1, usuVO.getCODUSU() );
            ResultSet rs = ps.executeQuery();
            // Only whether a row exists matters: the query selects a constant, and the value
            // returned comes from usuVO, not from the database.
            if( rs.next() )
            {
                codEmp = usuVO.getCODEMP();
            }
        }
        catch( Exception e )
        {
            MGEModelException.throwMe( e );
        }

        return codEmp;
    }

    /**
     * Gives the highest code under codigoInicial by turning its trailing zero levels into all
     * nines. With mask {1,2,2}, 10200 becomes 10299 and 10000 becomes 19999.
     */
    public static BigDecimal getCodigoFinal( BigDecimal codigoInicial, String nomeParametroMascara )
    {
        String resultNbr = null;
        int[] vMask = null;
        try
        {
            vMask = getMascaraPorParametro( nomeParametroMascara );
            int[] valueAsMask = getMaskedValue( vMask, codigoInicial );
            // Walks back from the last level and stops at the first nonzero one, so zero levels in
            // the middle keep their value.
            for( int i = (vMask.length - 1); (i >= 0) && (valueAsMask[i] <= 0); i-- )
            {
                valueAsMask[i] = Integer.parseInt( StringUtils.replicate( "9", vMask[i] ) );
            }
            StringBuffer buf = new StringBuffer();
            for( int i = 0; i < vMask.length; i++ )
            {
                buf.append( StringUtils.stringZero( new Integer( valueAsMask[i] ), (int) vMask[i], false ) );
            }
            // resultNbr is set just before the conversion, so it appears in the error message only
            // when that last step fails.
            resultNbr = buf.toString();
            return BigDecimalUtil.valueOf( resultNbr );
        }
        catch( Exception e )
        {
            // The message collects the starting code, the partial result, the mask written with
            // nines and the parameter name. The exception is registered with SKError and keeps the
            // original as its cause.
            StringBuffer msg = new StringBuffer();
            msg.append( "Erro ao gerar código final.\nCódigo inicial: " );
            msg.append( codigoInicial );
            if( resultNbr != null )
            {
                msg.append( "\ncódigo final: " );
                msg.append( resultNbr );
            }
            if( vMask != null )
            {
                msg.append( "\nmáscara: " );
                msg.append( buildMascString( vMask ) );
            }
            msg.append( "\ntipo: " );
            msg.append( nomeParametroMascara );
            IllegalStateException error = (IllegalStateException) SKError.registry( TSLevel.ERROR, "CORE_E01132", new IllegalStateException( msg.toString() ) );
            error.initCause( e );
            throw error;
        }
    }

    /**
     * Writes a mask in nines notation: {1,2,2} becomes "9.99.99".
     */
    private static String buildMascString( int[] v )
    {
        StringBuffer b = new StringBuffer();
        for( int item : v )
        {
            if( b.length() > 0 )
                b.append( "." );
            b.append( StringUtils.replicate( "9", item ) );
        }
        return b.toString();
    }

    /**
     * Finds the contract of a project by climbing its hierarchy under the "mge.mascara.projeto"
     * mask. An analytic project starts at its parent, while a synthetic one starts at itself.
     */
    public static BigDecimal getContratoPorProjeto( BigDecimal codProjeto ) throws Exception
    {
        int[] mascaraProjeto = getMascaraPorParametro( "mge.mascara.projeto" );
        EntityFacade dwfEntityfacade = EntityFacadeFactory.getDWFFacade();

        BigDecimal codProjPai = null;
        if( isProjetoAnalitico( codProjeto, dwfEntityfacade ) )
        {
            codProjPai = getNivelAnterior( mascaraProjeto, codProjeto );
        }
        else
        {
            codProjPai = codProjeto;
        }
        BigDecimal numContrato = null;
        // Each pass looks for a Contrato whose CODPROJSINT equals the current level, then moves
        // one level up. Reaching zero means the root was passed without a match.
        while( codProjPai.longValue() != 0 )
        {
            Collection result = dwfEntityfacade.findByDynamicFinderAsVO( new FinderWrapper( "Contrato", "this.CODPROJSINT = ?", new Object[] { codProjPai } ) );
            if( !result.isEmpty() )
            {
                numContrato = (BigDecimal) ((DynamicVO) result.iterator().next()).getProperty( "NUMCONTRATO" );
                break;
            }
            codProjPai = getNivelAnterior( mascaraProjeto, codProjPai );
        }
        // If no level above the project has a contract, the call fails.
        if( numContrato == null )
        {
            throw( Exception )
                    SKError.registry( TSLevel.ERROR, "CORE_E01133", new Exception( "Contrato não encontrado para o projeto: " + codProjeto ) );
        }
        return numContrato;
    }

    /**
     * Reads the result-center mask parameter into levels whose only data is a digit count. For
     * example, "9.99.999" gives levels of 1, 2 and 3 digits. A missing or blank parameter is an
     * error.
     */
    public static NivelMascara[] getMascaraCR() throws Exception
    {
        String paramMascaraCenRes = (String) MGECoreParameter.getParameter( "mge.mascara.centro.resultado" );
        if( (paramMascaraCenRes == null) || ((paramMascaraCenRes = paramMascaraCenRes.trim()).length() == 0) )
        {
            throw( IllegalStateException )
                    SKError.registry( TSLevel.ERROR, "CORE_E01134", new IllegalStateException( "Parâmetro de máscara para centro de resultados não definido." ) );
        }

        int nivel = -1;
        List niveis = new ArrayList();
        // '9' counts a digit in the current level, '.' opens a new level, and any other character
        // is ignored.
        for( int i = 0; i < paramMascaraCenRes.length(); i++ )
        {
            char c = paramMascaraCenRes.charAt( i );
            if( c == '9' )
            {
                // The first '9' creates the first level when no '.' has done so yet. This keeps
                // nivel at 0 for a mask that starts with digits.
                if( niveis.isEmpty() )
                {
                    nivel++;
                    niveis.add( new NivelMascara() );
                }
                ((NivelMascara) niveis.get( nivel )).nroDigitos++;
            }
            else if( c == '.' )
            {
                nivel++;
                niveis.add( new NivelMascara() );
            }
        }
        return (NivelMascara[]) niveis.toArray( new NivelMascara[0] );
    }

    /**
     * Reads the named parameter value through MGECoreParameter and converts it with
     * BuilderHierarqUtil.buildMascara.
     */
    public static int[] getMascaraPorParametro( String paramMask ) throws Exception
    {
        String mascara = (String) MGECoreParameter.getParameter( paramMask );
        return BuilderHierarqUtil.buildMascara( mascara );
    }

    /**
     * Sample run: a 14-digit code against the 14-digit mask, whose levels are [1,0,0,0,0], passes
     * validation.
     */
    public static void main( String[] args ) throws Exception
    {
        int[] mask = { 1, 4, 3, 3, 3 };
        BigDecimal cod = new BigDecimal( "10000000000000" );
        validaCodigo( cod, mask );
    }

    /**
     * Keeps the first grau levels and zeroes the rest. With mask {1,2,2} and 10201, grau 2 gives
     * 10200 and grau 0 gives zero.
     */
    public static BigDecimal getValueFromGrau( int[] mask, BigDecimal cod, int grau )
    {
        int[] maskedValue = getMaskedValue( mask, cod );
        StringBuffer strCod = new StringBuffer();
        for( int i = 0; i < maskedValue.length; i++ )
        {
            if( i >= grau )
                maskedValue[i] = 0;
            strCod.append( StringUtils.stringZero( maskedValue[i], mask[i] ) );
        }
        return BigDecimalUtil.valueOf( strCod.toString() );
    }

    /**
     * Retorna a versão anterior do código base informado, com base na máscara.
     *
     * @param mask Máscara base.
     * @param baseCode Código base.
     * @return Versão anterior do código base.
     */
    public static BigDecimal getNivelAnterior( int[] mask, BigDecimal baseCode )
    {
        // Finds the deepest nonzero level, clears it and everything after it, and keeps the levels
        // above. With mask {1,2,2}, 10201 gives 10200 and 10200 gives 10000.
        int[] maskedValue = getMaskedValue( mask, baseCode );
        StringBuilder codStb = new StringBuilder();
        int i = maskedValue.length - 1;
        // i ends at the last nonzero level, or at -1 when every level is zero.
        while( (i >= 0) && (maskedValue[i] <= 0) )
        {
            i--;
        }
        for( int j = 0; j < maskedValue.length; j++ )
        {
            if( j >= i )
            {
                codStb.append( StringUtils.stringZero( "", mask[j] ) );
            }
            else if( j > 0 )
            {
                codStb.append( StringUtils.stringZero( maskedValue[j], mask[j] ) );
            }
            else
            {
                // The first level is written without padding because it may carry the extra
                // leading digits that getMaskedValue folds into it.
                codStb.append( maskedValue[j] );
            }
        }
        BigDecimal nivelAnterior = BigDecimalUtil.valueOf( codStb.toString() );
        // When the rebuilt value equals the input, zero is returned. A first-level-only code such
        // as 10000 also gives zero, because its only nonzero level is cleared.
        return nivelAnterior.equals( baseCode ) ? BigDecimal.ZERO : nivelAnterior;
    }

    /**
     * Looks up, in the TDDCAM dictionary, a column of the table whose name ends in "PAI". The
     * table name is compared in upper case.
     */
    public static String getNomeCampoPai( String tabela, JdbcWrapper jdbc ) throws Exception
    {
        // The session is opened on the caller's wrapper and is not closed here.
        jdbc.openSession();
        PreparedStatement pstm = jdbc.getPreparedStatement( "SELECT NOMECAMPO FROM TDDCAM WHERE UPPER(NOMETAB) = ? AND UPPER(NOMECAMPO) LIKE '%PAI'" );
        pstm.setString( 1, tabela.toUpperCase() );
        ResultSet rset = pstm.executeQuery();
        // With several matching columns, the first row returned is used. The query has no ORDER
        // BY.
        if( rset.next() )
            return rset.getString( 1 );

        throw( Exception )
                SKError.registry( TSLevel.ERROR, "CORE_E01135", new Exception( "Erro interno: Não foi encontrado campo de referência ao registro pai para a tabela '" + tabela + "'." ) );
    }

    /**
     * Obtém o próximo nível para o código base informado.
     *
     * @param mascara Máscara.
     * @param codigoBase Código base.
     * @return Próximo nível para a próximo código base informado.
     */
    public static BigDecimal getProximoNivel( int[] mascara, BigDecimal codigoBase )
    {
        try
        {
            // Increments the deepest nonzero level, which gives the next code at the same depth.
            // With mask {1,2,2}, 10201 gives 10202 and 10200 gives 10300.
            int[] maskedValue = getMaskedValue( mascara, codigoBase );
            // Zero levels are skipped. When a level outgrows its width, it is reset and the loop
            // carries into the next nonzero level above. For example, 10299 gives 10300.
            for( int i = mascara.length - 1; i > -1; i-- )
            {
                if( maskedValue[i] > 0 )
                {
                    maskedValue[i]++;

                    if( String.valueOf( maskedValue[i] ).length() <= mascara[i] )
                    {
                        break;
                    }
                    else
                    {
                        // If the first level also overflows, every level ends up zero. For
                        // example, 99999 under {1,2,2} gives zero.
                        maskedValue[i] = 0;
                    }
                }
            }
            StringBuffer buf = new StringBuffer();
            for( int i = 0; i < mascara.length; i++ )
            {
                buf.append( StringUtils.stringZero( new Integer( maskedValue[i] ), mascara[i] ) );
            }
            return BigDecimalUtil.valueOf( buf.toString() );
        }
        catch( Exception e )
        {
            // Any failure is registered as CORE_E01136, wrapping the original exception as its
            // cause.
            IllegalStateException error = (IllegalStateException) SKError.registry( TSLevel.ERROR, "CORE_E01136", new IllegalStateException() );
            error.initCause( e );
            throw error;
        }
    }

    /**
     * Obtém o próximo nível para o centro de resultados informado.
     *
     * @param centroResultado Centro de resultados.
     * @return Próximo nível para o centro de resultados informado.
     */
    public static BigDecimal getProximoNivelCR( BigDecimal centroResultado )
    {
        try
        {
            // Works on the raw digits instead of split levels: the number of trailing zeros shows
            // how deep the code is.
            MGEUtils.NivelMascara[] niveis = getMascaraCR();
            String s = centroResultado.toString();
            // i ends on the last nonzero digit.
            int i = s.length() - 1;
            for( ; i > -1; i-- )
            {
                char c = s.charAt( i );
                if( c != '0' )
                    break;
            }
            // A code made only of zeros is rejected. This exception is caught below, so callers
            // receive it wrapped in CORE_E01137.
            if( i < 0 )
            {
                throw( IllegalArgumentException )
                        SKError.registry( TSLevel.ERROR, "CORE_E01138", new IllegalArgumentException( "Centro de resultados inválido: " + centroResultado ) );
            }
            int expoente = s.length() - (i + 1);
            long valor = 0;
            // When at least the whole last level is zero, the code is a higher level, and the
            // digit just above its trailing zeros is incremented. With mask "9.99.99", 10200 has
            // two trailing zeros, so 102 + 1 gives 10300.
            if( expoente >= niveis[(niveis.length - 1)].nroDigitos )
            {
                int mult = (int) Math.pow( 10, expoente );
                valor = centroResultado.longValue() / mult;
                valor = (valor + 1) * mult;
            }
            else
            {
                // Otherwise the code is a leaf and simply gets one added: 10201 gives 10202, and
                // 10210 gives 10211.
                valor = centroResultado.longValue() + 1;
            }
            return BigDecimalUtil.valueOf( valor );
        }
        catch( Exception e )
        {
            IllegalStateException error = (IllegalStateException) SKError.registry( TSLevel.ERROR, "CORE_E01137", new IllegalStateException() );
            error.initCause( e );
            throw error;
        }
    }

    /**
     * Lists the active services of a contract, keyed by CODPROD, as JDOM "servico" elements. Each
     * unit price is the TCSPRE value at the latest REFERENCIA whose date is not after dhMov.
     */
    public static Map getServicosContrato( BigDecimal numContrato, Timestamp dhMov ) throws MGEModelException
    {
        JdbcWrapper jdbc = null;
        JapeSession.SessionHandle hnd = null;
        Map servicos = new LinkedHashMap();
        try
        {
            // A JapeSession and a JDBC session are opened here. The finally block closes the JDBC
            // session first, then the JapeSession.
            hnd = JapeSession.open();
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            StringBuffer sqlBuf = new StringBuffer();
            Collection params = new ArrayList();
            sqlBuf.append( " SELECT" );
            sqlBuf.append( " PRO.CODPROD," );
            sqlBuf.append( " PRO.DESCRPROD," );
            sqlBuf.append( " PRO.CODVOL," );
            sqlBuf.append( " (SELECT PRE.VALOR" );
            sqlBuf.append( "    FROM TCSPRE PRE" );
            sqlBuf.append( "    WHERE" );
            sqlBuf.append( "    PRE.NUMCONTRATO = PSC.NUMCONTRATO AND" );
            sqlBuf.append( "    PRE.CODPROD = PSC.CODPROD AND" );
            sqlBuf.append( "    PRE.REFERENCIA = (" );
            sqlBuf.append( "       SELECT" );
            sqlBuf.append( "         MAX(PRE2.REFERENCIA)" );
            sqlBuf.append( "         FROM TCSPRE PRE2" );
            sqlBuf.append( "         WHERE" );
            sqlBuf.append( "         PRE2.NUMCONTRATO = PRE.NUMCONTRATO AND" );
            sqlBuf.append( "         PRE2.CODPROD = PRE.CODPROD AND" );
            sqlBuf.append( "         onlydate(PRE2.REFERENCIA) <= ?" );
            sqlBuf.append( "    )" );
            sqlBuf.append( " ) AS VALOR," );
            sqlBuf.append( " PSC.GRUPIMPRESSAO" );
            sqlBuf.append( " FROM" );
            sqlBuf.append( " TGFPRO PRO" );
            sqlBuf.append( " INNER JOIN TCSPSC PSC ON (PRO.CODPROD = PSC.CODPROD)" );
            sqlBuf.append( " WHERE" );
            sqlBuf.append( " PSC.SITPROD = 'A' AND" );
            sqlBuf.append( " PSC.NUMCONTRATO = ? AND " );
            sqlBuf.append( " PRO.USOPROD = 'S' AND" );
            sqlBuf.append( " PRO.ATIVO = 'S'" );
            sqlBuf.append( " ORDER BY PSC.GRUPIMPRESSAO " );
            // Parameters are positional: dhMov fills the placeholder in the price subquery, which
            // comes first in the text, and numContrato fills the one in the WHERE clause.
            params.add( dhMov );
            params.add( numContrato );
            // Macro translation is turned on before the query runs; the text uses onlydate(...).
            jdbc.setTranslateMacros( true );
            jdbc.setMaxRows( -1 );
            NativeSql nativeSql = new NativeSql( jdbc );
            ResultSet rset = nativeSql.executeQuery( sqlBuf, params );
            while( rset.next() )
            {
                Element servicoElem = new Element( "servico" );
                servicoElem.setAttribute( "codProd", rset.getString( 1 ) );
                servicoElem.setAttribute( "descrProd", rset.getString( 2 ) );
                servicoElem.setAttribute( "codVol", rset.getString( 3 ) );
                servicoElem.setAttribute( "qtdServ", "0" );
                servicoElem.setAttribute( "vlrUnit", BigDecimalUtil.getValueOrZero( rset.getBigDecimal( 4 ) ).toString() );
                servicoElem.setAttribute( "total", "0" );
                servicoElem.setAttribute( "ordem", BigDecimalUtil.getValueOrZero( rset.getBigDecimal( 5 ) ).toString() );
                // LinkedHashMap keeps the GRUPIMPRESSAO order of the query. A repeated CODPROD
                // replaces the earlier element but keeps its original position. qtdServ and total
                // start at "0", and a null price or print group becomes zero.
                servicos.put( rset.getBigDecimal( 1 ), servicoElem );
            }
        }
        catch( Exception e )
        {
            MGEModelException.throwMe( e );
            return null;
        }
        finally
        {
            if( jdbc != null )
            {
                jdbc.closeSession();
            }
            JapeSession.close( hnd );
        }
        return servicos;
    }

    /**
     * Returns the distinct CNAE codes joined by ';', or an empty string when the table has none.
     */
    public static String getSegmentos() throws MGEModelException
    {
        JdbcWrapper jdbc = null;
        try
        {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            NativeSql sql = new NativeSql( jdbc );
            sql = new NativeSql( jdbc );
            sql.appendSql( " SELECT DISTINCT CNAE FROM TGFCNAE " );
            ResultSet rs = sql.executeQuery();
            StringBuffer segmentos = new StringBuffer();
            while( rs.next() )
            {
                // The separator is added only after the first value, so the result has no leading
                // ';'.
                segmentos.append( segmentos.length() > 0 ? ";" : "" );
                segmentos.append( rs.getString( 1 ) );
            }
            return segmentos.toString();
        }
        catch( Exception e )
        {
            MGEModelException.throwMe( e );
            return null;
        }
        finally
        {
            if( jdbc != null )
                jdbc.closeSession();
        }

    }

    /**
     * Splits the code into one integer per level using its plain decimal text.
     */
    public static int[] getMaskedValue( int[] mask, BigDecimal code )
    {
        return getMaskedValue( mask, code.toString() );
    }

    /**
     * Aligns the code to the right of the mask, treating missing leading digits as zeros. With
     * mask {1,2,2}, "201" gives [0,2,1] and "10201" gives [1,2,1].
     */
    public static int[] getMaskedValue( int[] mask, String codeStr )
    {
        int maskSize = getMaskLen( mask );
        int[] maskedValue = new int[mask.length];
        // "anda" com os digitos até a mascara viabilizar o código
        int excesso = codeStr.length() - maskSize;
        String prefixCellZero = null;
        // Digits beyond the mask length are held aside and later folded into the first level.
        if( excesso > 0 )
        {
            // This is the situation where code is bigger than mask
            prefixCellZero = codeStr.substring( 0, excesso );
            codeStr = codeStr.substring( excesso );
        }
        int pos = 0;
        for( int i = 0; i < mask.length; i++ )
        {
            String cell = "";
            for( int j = 0; j < mask[i]; j++ )
            {
                // The first positions of a short code fall on padding, which counts as '0'.
                if( ((codeStr.length() + pos + 1)) <= maskSize )
                {
                    cell += "0";
                }
                else
                {
                    // Moves the mask position onto the code's own index by subtracting the amount
                    // of padding.
                    cell += codeStr.charAt( pos - (maskSize - codeStr.length()) );
                }
                pos++;
            }
            maskedValue[i] = Integer.parseInt( cell );
        }
        if( prefixCellZero != null )
        {
            // Example: "1234567" under a 5-digit mask gives [3,45,67] and then [123,45,67].
            maskedValue[0] = Integer.parseInt( prefixCellZero + String.valueOf( maskedValue[0] ) );
        }
        return maskedValue;
    }

    /**
     * Validates the code through its plain decimal text.
     */
    public static void validaCodigo( BigDecimal codigo, int[] mask ) throws Exception
    {
        String codigoAsString = codigo.toString();
        validaCodigo( codigoAsString, mask );
    }

    /**
     * The code may not be longer than the mask. No level may be zero while a deeper level is
     * nonzero: with mask {1,2,2}, 10100 passes and 10001 fails.
     */
    public static void validaCodigo( String codigoAsString, int[] mask ) throws Exception
    {
        int masklen = getMaskLen( mask );
        if( (codigoAsString.length() > masklen) )
        {
            throw( Exception )
                    SKError.registry( TSLevel.ERROR, "CORE_E01139", new Exception( "O código deve possuir no máximo " + masklen + " dígitos para ser compatível com a máscara." ) );
        }
        else
        {
            int[] maskedValue = getMaskedValue( mask, codigoAsString );
            boolean aceitaZero = true;
            // Scans from the last level up. Once a nonzero level has been seen, any zero level
            // above it is an error.
            for( int i = maskedValue.length - 1; i >= 0; i-- )
            {
                if( maskedValue[i] != 0 )
                {
                    aceitaZero = false;
                }
                else if( !aceitaZero )
                {
                    throw( Exception )SKError.registry( TSLevel.ERROR, "CORE_E01140", new Exception ( "Valor inválido conforme a máscara, pois possui valor ZERO entre os níveis." ) );
                }
            }
        }
    }

    /**
     * grau holds the index of the last nonzero level, and ultimoDominioVazio the index of the last
     * zero level.
     */
    public static void validaDominiosMascara( int[] dominios )
    {
        int grau = 0;
        int ultimoDominioVazio = -1;
        for( int i = 0; i < dominios.length; i++ )
        {
            if( dominios[i] > 0 )
            {
                grau = i;
            }
            else
            {
                ultimoDominioVazio = i;
            }
        }
        // Fails when the last zero level comes before the last nonzero one. For example, [1,0,1]
        // is rejected, while [1,2,0] passes.
        if( (ultimoDominioVazio >= 0) && (grau > ultimoDominioVazio) )
        {
            throw( IllegalArgumentException )
                    SKError.registry( TSLevel.ERROR, "CORE_E01141", new IllegalArgumentException( "Não é possível encontrar o nível anterior para o código informado." ) );
        }

    }

    /**
     * Total number of digits in the mask: {1,4,3,3,3} gives 14.
     */
    private static int getMaskLen( int[] mascara )
    {
        int maskLen = 0;
        for( int i = 0; i < mascara.length; i++ )
        {
            maskLen = maskLen + mascara[i];
        }
        return maskLen;
    }

    /**
     * Verifica se um especificado projeto é analítico. Um projeto é considerado analítico através do atributo ANALITICO = S.
     *
     * @param codProj Código do projeto
     * @return boolean true Indica projeto analítico, false sintético.
     */
    private static boolean isProjetoAnalitico( BigDecimal codProj, EntityFacade dwfEntityFacade ) throws Exception
    {
        // Loads the Projeto by primary key through the facade passed in and compares ANALITICO
        // with "S".
        DynamicVO vo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKey( "Projeto", codProj ).getValueObject();
        return "S".equals( (String) vo.getProperty( "ANALITICO" ) );
    }

    /**
     * Verifica se a classe do SAS está disponível no classpath.
     */
    public static boolean isSasPresent()
    {
        try
        {
            // Class.forName with one argument also initializes the class when it is found.
            Class.forName( "br.com.meldaria.modelcore.SDA" );
            return true;
        }
        catch( ClassNotFoundException ignored )
        {
            return false;
        }
    }

    /**
     * Liga (online) ou desliga a comunicação com o servidor de licenças (SAS), conforme o parâmetro INITSASONLINE.
     */
    public static void sasCommSetup( boolean online ) throws Exception
    {
        // Without that class on the classpath, the call does nothing.
        if( isSasPresent() )
        {
            SASComm.setup( online );
        }
    }

    /**
     * One result-center mask level. getMascaraCR increments nroDigitos directly, and
     * getProximoNivelCR reads it for the last level.
     */
    public static class NivelMascara
    {
        private int nroDigitos;

        public int getNroDigitos()
        {
            return this.nroDigitos;
        }
    }
    
    /**
     * Redirects to the block page when the resource is blocked; otherwise it leaves the response
     * untouched. The redirect carries the message, the resource, the blocking user and the
     * requested URL, Base64-encoded so the page can return to it.
     */
    public static void tratarControleBloqueado( String resourceId, HttpServletResponse response, StringBuffer requestURL ) throws IOException
    {
        try
        {
            InfoBloqueioControle infoTelaBloqueada = validaBloqueioControle( resourceId );
            if( infoTelaBloqueada != null )
            {
                // The URL bytes come from getBytes() with the platform default charset.
                response.sendRedirect( "../mge/errorBloqueioTela.jsp?e=" + infoTelaBloqueada.getMsg() + "&resourceID=" + resourceId + "&codUsuBlq="
                        + infoTelaBloqueada.getCodUsu() + "&requestedURL=" + Base64Impl.encode( requestURL.toString().getBytes() ) );
            }
        }
        catch( Exception e )
        {
            // On any failure, including one from the redirect itself, it sends a generic redirect
            // with user -1. A null message is replaced by "Erro interno.".
            String erro = e.getMessage();
            if( e.getMessage() == null )
            {
                erro = "Erro interno.";
            }
            response.sendRedirect( "../mge/errorBloqueioTela.jsp?e=" + erro + "&codUsuBlq= -1" );
            e.printStackTrace();
        }
    }

    /**
     * A BloqueioControle record keyed by resourceID marks the resource as blocked. Returns null
     * when there is none or when the lookup fails.
     */
    public static InfoBloqueioControle validaBloqueioControle( String resourceID )
    {
        JapeSession.SessionHandle hnd = null;
        try
        {
            hnd = JapeSession.open();
            DynamicVO bloqueioControleVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO( "BloqueioControle", new Object[] { resourceID } );
            InfoBloqueioControle info = new InfoBloqueioControle();
            // Builds an HTML message from two i18n texts plus MOTIVO, with its line breaks turned
            // into <br>. A null MOTIVO becomes empty.
            info.msg = "<b>" + I18nServerSideBundle.getString( "TelaTemporariamenteIndispo", MGEUtils.class ) + "</b></br></br>" + I18nServerSideBundle.getString( "msgMotivo", MGEUtils.class ) + "</br> "
                    + StringUtils.getNullAsEmpty( bloqueioControleVO.asString( "MOTIVO" ) ).replaceAll( "\n", "<br>" );
            info.codUsu = bloqueioControleVO.asBigDecimalOrZero( "CODUSU" );

            return info;
        }
        catch( Exception ignored )
        {
            // se não tem como obter o bloqueio, trata como se não houvesse, mostrando a tela
        }
        finally
        {
            // The JapeSession is closed on every path, including the early return of info.
            JapeSession.close( hnd );
        }
        return null;
    }

	/**
	 * Carries the message and the blocking user from validaBloqueioControle to
	 * tratarControleBloqueado. The fields are package-visible and set directly.
	 */
	public static class InfoBloqueioControle
	{
		String msg;

		BigDecimal codUsu;

		public String getMsg()
		{
			return msg;
		}

		public BigDecimal getCodUsu()
		{
			return codUsu;
		}
	}

	/**
	 * Builds a database fingerprint as the SHA-1 of the connection's URL and user name, joined by
	 * '|', and caches it in HASH_DB_URL.
	 */
	public static String getDbHashCode( Connection c )
	{
		if( HASH_DB_URL == null )
		{
			try
			{
				// usando a URL e o usuario da conexao gera um hash code de identificacao deste banco
				String toHash = c.getMetaData().getURL() + "|" + c.getMetaData().getUserName();
				HASH_DB_URL = sha1( toHash );
			}
			catch( Exception e )
			{
			}
			// When hashing fails, "" is returned and the cache stays null, so the next call tries
			// again.
			return HASH_DB_URL != null ? HASH_DB_URL : "";
		}
		else
		{
			return HASH_DB_URL;
		}
	}

	/**
	 * Same as the Connection overload and uses the same cache, but reads the metadata through the
	 * wrapper's connection.
	 */
	public static String getDbHashCode( JdbcWrapper jdbc )
	{
		if( HASH_DB_URL == null )
		{
			try
			{
				// usando a URL e o usuario da conexao gera um hash code de identificacao deste banco
				String toHash = jdbc.getConnection().getMetaData().getURL() + "|" + jdbc.getConnection().getMetaData().getUserName();
				HASH_DB_URL = sha1( toHash );
			}
			catch( Exception e )
			{
			}
			return HASH_DB_URL != null ? HASH_DB_URL : "";
		}
		else
		{
			return HASH_DB_URL;
		}
	}

	/**
	 * Returns the SHA-1 digest as 40 lowercase hex characters. The input bytes come from the
	 * platform default charset, so non-ASCII text hashes differently under different charsets.
	 */
	public static String sha1( String data ) throws Exception
    {
        StringBuffer hexString = new StringBuffer();
        MessageDigest md = MessageDigest.getInstance( "SHA-1" );
        byte[] hash = md.digest( data.getBytes() );
        for( int i = 0; i < hash.length; i++ )
        {
            // Bytes below 0x10 get a leading '0' so that each byte gives exactly two hex
            // characters.
            if( (0xff & hash[i]) < 0x10 )
            {
                hexString.append( "0" );
                hexString.append( Integer.toHexString( (0xFF & hash[i]) ) );
            }
            else
            {
                hexString.append( Integer.toHexString( 0xFF & hash[i] ) );
            }
        }
        return hexString.toString();
    }

    /**
     * Sets the root logger to DEBUG when the system property was true at class load, and to INFO
     * otherwise.
     */
    public static void changeLog4jLevelToInfo()
    {
        Logger loggerRoot = Logger.getRootLogger();
        if( loggerRoot != null )
            loggerRoot.setLevel( IS_LOG_DEBUG_LEVEL ? Level.DEBUG : Level.INFO );
    }

}
