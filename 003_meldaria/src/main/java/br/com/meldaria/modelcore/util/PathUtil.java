package br.com.meldaria.modelcore.util;

import com.meldaria.util.BigDecimalUtil;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Classe responsavel por obter possui "ids" para um ID possuindo o it anterior.
 *
 * Tal caso &eacute; utilizado para atribuir ids para ids de grupos nodos e sub nodos.
 *
 */
public class PathUtil {
    /**
     * Only the first 16 entries are used, because toHexString masks each value to 4 bits.
     */
    final char[] digits = {'0' , '1' , '2' , '3' , '4' , '5' ,
        '6' , '7' , '8' , '9' , 'a' , 'b' ,
        'c' , 'd' , 'e' , 'f' , 'g' , 'h' ,
        'i' , 'j' , 'k' , 'l' , 'm' , 'n' ,
        'o' , 'p' , 'q' , 'r' , 's' , 't' ,
        'u' , 'v' , 'w' , 'x' , 'y' , 'z' };

    private MessageDigest md5Impl;

    private static PathUtil singleton;

    private PathUtil() {
        try {
            this.md5Impl = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            IllegalStateException error = new IllegalStateException(e.getMessage());
            error.initCause(e);
            throw error;
        }
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public synchronized static PathUtil getSingleton() {
        if (singleton == null)
            singleton = new PathUtil();
        return singleton;
    }

    /**
     * Aplica o conceito de digestao de IDs, uma string com md5 dos ids, em hexadecimal.
     *
     * @param path a ser convertido
     * @return o path digerivel como "id" unico para paum conjunto de ids ordenados.
     */
    public String generatePathID(List path) {
        return generatePathID(path, 0, path.size());
    }

    /**
     * Gera um id atrelado ao path passado mas considerando apenas os elementos indicados.
     * Tal metodo deve ser utilizado como alternativa de performance quando o objeto id do pai e identificado, podendo
     * fazendo uma chamada de path combinacao do path do pai com o proprio id.
     *
     * @param path a ser uilizado onde apenas os elementos indicados sejam considerados
     * @param elementStart o elemento de inicio a ser considerado
     * @param elementEnd o elemento a ser considerado
     * @return o id
     */
    public String generatePathID(List path, int elementStart, int elementEnd) {
        StringBuffer buf = new StringBuffer(100);
        // elementEnd is exclusive. The whole list is used directly when the range covers it;
        // otherwise a subList view is taken.
        List workList = (elementStart == 0 && elementEnd == path.size()) ? path : path.subList(elementStart, elementEnd);
        Iterator ite = workList.iterator();
        // The range must contain at least one element, because next() runs before any hasNext()
        // check. Elements are joined with ':' using toString, so [100, 200] hashes "100:200".
        while (true) {
            buf.append(ite.next());
            if (!ite.hasNext())
                break;
            buf.append(':');
        }

        byte[] md5Data = md5Impl.digest(buf.toString().getBytes());
        return toHexString(md5Data);
    }

    /**
     * Each byte becomes exactly two lowercase hex characters, so a 16-byte MD5 gives 32
     * characters.
     */
    private String toHexString(byte[] b) {
        StringBuffer mainBuf = new StringBuffer(b.length * 2);

        int radix = 1 << 4;
        int mask = radix - 1;
        for (int i = 0; i < b.length; i++) {
            // Masking removes sign extension: byte -1 becomes 255 and is written as "ff".
            int value = ((int)b[i]) & 0xff;
            // The array is pre-filled with '0', so values below 16 keep a leading zero, for
            // example 10 becomes "0a".
            char[] c = { '0' , '0' };
            int flipI = c.length;
            do {
                flipI--;
                c[flipI] = digits[value & mask];
                value >>>= 4;
            } while (value != 0);

            mainBuf.append(c);
        }

        return mainBuf.toString();
    }

    public static void main(String[] args) {
        List c = new ArrayList();
        c.add(BigDecimalUtil.valueOf(100L));
        c.add(BigDecimalUtil.valueOf(200L));
        c.add(BigDecimalUtil.valueOf(300L));

        long ini = System.currentTimeMillis();
        for (int i = 0; i < 10000; i++) {
            // The range 0..1 hashes only the first element, "100".
            PathUtil.getSingleton().generatePathID(c, 0, 1);
        }
        System.out.println("tempo: " + (System.currentTimeMillis() - ini));
        System.out.println(PathUtil.getSingleton().generatePathID(c, 0, 1));

        c.clear();
        c.add(BigDecimalUtil.valueOf(100L));
        c.add(BigDecimalUtil.valueOf(201L));
        c.add(BigDecimalUtil.valueOf(300L));

        // Changing one element (201 instead of 200) produces a completely different id for the
        // full path.
        System.out.println(PathUtil.getSingleton().generatePathID(c));
    }

}
