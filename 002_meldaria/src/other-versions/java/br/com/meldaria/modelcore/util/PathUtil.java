/*
 * Produces a compact ID for a list path. It joins the string forms of the elements with colons,
 * hashes the text with MD5 and writes the 16 digest bytes as 32 lowercase hex characters. One
 * shared instance from getSingleton holds the MessageDigest; if creating the digest fails, the
 * error is registered and rethrown as IllegalStateException.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PathUtil
{
    /**
     * Only the first sixteen entries are ever read, since toHexString masks each digit with 15.
     */
    final	char[]	digits = { '0' , '1' , '2' , '3' , '4' , '5' , '6' , '7' , '8' , '9' , 'a' , 'b' , 'c' , 'd' , 'e' , 'f' ,			'g' , 'h' , 'i' , 'j' , 'k' , 'l' , 'm' , 'n' ,			'o' , 'p' , 'q' , 'r' , 's' , 't' , 'u' , 'v' ,			'w' , 'x' , 'y' , 'z'};

    private MessageDigest	md5Impl;
    private static PathUtil	singleton;

    private PathUtil()
    {
        try
        {
            md5Impl = MessageDigest.getInstance("MD5");
        }
        catch (Exception e)
        {
        	IllegalStateException error = (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E01696", new IllegalStateException(e.getMessage()));
			error.initCause(e);
			throw error;
        }
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized PathUtil getSingleton()
    {
        if (singleton == null)
            singleton = new PathUtil();

        return singleton;
    }

    public String generatePathID(List path)
    {
        return generatePathID(path, 0, path.size());
    }

    /**
     * elementEnd is exclusive, as in subList: elements 100, 200, 300 with range 0 to 2 hash the
     * text "100:200". An empty range fails on the first next(), and the text is encoded with the
     * platform default charset.
     */
    public String generatePathID(List path, int elementStart, int elementEnd)
    {
        StringBuffer buf = new StringBuffer(100);

        List workList = (elementStart == 0 && elementEnd == path.size()) ? path : path.subList(elementStart, elementEnd);
        for (Iterator ite = workList.iterator(); ; )
        {
            buf.append(ite.next());
            if (ite.hasNext())
                buf.append(':');
            else
                break;
        }

        byte[] md5Data = md5Impl.digest(buf.toString().getBytes());

        return toHexString(md5Data);
    }

    /**
     * Times ten thousand IDs for a one-element range, then prints IDs for two lists that differ
     * only in the middle element.
     */
    public static void main(String[] args)
    {
        List c = new ArrayList();
        c.add(BigDecimalUtil.valueOf( (long)100));
        c.add(BigDecimalUtil.valueOf( (long)200));
        c.add(BigDecimalUtil.valueOf( (long)300));
        long ini = System.currentTimeMillis();
        for (int i = 0; i < 10000; i++)
        {
            getSingleton().generatePathID(c, 0, 1);
        }
        System.out.println("tempo: " + (System.currentTimeMillis() - ini));
        System.out.println(getSingleton().generatePathID(c, 0, 1));
        c.clear();
        c.add(BigDecimalUtil.valueOf( (long)100));
        c.add(BigDecimalUtil.valueOf( (long)201));
        c.add(BigDecimalUtil.valueOf( (long)300));
        System.out.println(getSingleton().generatePathID(c));



    }

    /**
     * Writes each byte as exactly two digits, filling from the right: 0x0A becomes "0a", and 0xFF
     * gives f and then f, "ff". The '0' defaults pad any byte below 16.
     */
    private String toHexString(byte[] b)
    {
        StringBuffer mainBuf = new StringBuffer(b.length * 2);
        int radix = 16;
        int mask = radix - 1;
        for (int i = 0; i < b.length; i++)
        {
            // Masking with 0xFF turns a negative byte into 0 to 255, for example -1 into 255, so
            // the shift loop stops within two digits.
            int value = b[i] & 0xFF;
            char[] c = new char[]
                {
                '0', '0'};
            int flipI = 2;
            do
            {
                flipI--;
                c[flipI] = digits[value & mask];
                value >>>= 4;
            }
            while (value != 0);
            mainBuf.append(c);
        }
         return mainBuf.toString();
    }

}
