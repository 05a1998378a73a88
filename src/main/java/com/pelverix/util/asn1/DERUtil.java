/*
 * Static helpers for ASN.1 DER work. They encode and decode whole objects through BouncyCastle
 * streams and pull one child out of a constructed element's raw bytes, either by position or by
 * tag number. They also compare distinguished names. The byte-level readers walk sibling elements
 * with DERBytes, advancing by each element's total length while a remaining-length counter stays
 * positive.
 */
package com.pelverix.util.asn1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.Principal;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.X509NameTokenizer;

/**
 * 使用DER方式编码各类常用数据.
 * <pre>
 * 主要功能包括：
 * 1.编码各类数据
 * 2.解码各类数据
 * 3.解码时获取对象标签
 * 4.比较两个证书DN是否相同
 * </pre>
 */


public class DERUtil {
    public static byte[] derEncode(ASN1Object obj) throws DEREncodeException {
        try {
            ByteArrayOutputStream encodedBytes = new ByteArrayOutputStream();
            DEROutputStream out = new DEROutputStream(encodedBytes);
            out.writeObject(obj);
            return encodedBytes.toByteArray();
        } catch (IOException e) {
            throw new DEREncodeException(obj.getClass().getName());
        }
    }

    /**
     * Reads only the first object in b; any bytes after it are not read.
     */
    public static ASN1Object derDecode(byte[] b) throws DERDecodeException {
        try {
            ByteArrayInputStream decodedBytes = new ByteArrayInputStream(b);
            ASN1InputStream in = new ASN1InputStream(decodedBytes);
            return in.readObject();
        } catch (IOException ex) {
            throw new DERDecodeException(ex.getMessage());
        }
    }

    /**
     * Skips index sibling elements from offset within a window of length bytes, then copies the
     * next one. With isexplicit false it copies the whole element; with true, only its content
     * bytes. It throws when the window runs out before that element is reached.
     */
    public static byte[] readOrderedElementByIndex(byte[] data, int offset, int length, int index, boolean isexplicit)
            throws DERDecodeException {
        if (offset >= data.length) {
            throw new DERDecodeException("bytes error");
        }
        DERBytes next = null;
        int n = offset;
        // The window is clipped to the end of data so the walk does not rely on a length that goes
        // past the buffer.
        int len = offset + length <= data.length ? length : data.length - offset;

        int i = 0;
        for (; (i < index) && (len > 0); i++) {
            next = new DERBytes(data, n);
            n += next.getLength();
            len -= next.getLength();
        }
        if (len <= 0) {
            throw new DERDecodeException("bytes error");
        }
        next = new DERBytes(data, n);
        byte[] bytes = null;
        if (!isexplicit) {
            bytes = new byte[next.getLength()];
            for (int k = 0; k < next.getLength(); k++) {
                bytes[k] = data[(n + k)];
            }
            return bytes;
        }
        bytes = new byte[next.getContentLength()];
        for (int k = 0; k < next.getContentLength(); k++) {
            bytes[k] = data[(next.getContentOffset() + k)];
        }
        return bytes;
    }

    /**
     * Treats data as one constructed element and indexes its children; for example, index 1 with
     * isexplicit true on a ContentInfo returns the content of its [0] wrapper.
     */
    public static byte[] readConstructedElementByIndex(byte[] data, int index, boolean isexplicit)
            throws DERDecodeException {
        DERBytes dbs = new DERBytes(data, 0);

        if (!dbs.isConstructed()) {
            throw new DERDecodeException("not constructed ASN1 type");
        }
        return readOrderedElementByIndex(data, dbs.getContentOffset(), dbs.getContentLength(), index,
                isexplicit);
    }

    /**
     * Scans siblings for the first one whose low five tag bits equal targetTag and returns null
     * when none matches; isexplicit works as in readOrderedElementByIndex.
     */
    public static byte[] readOrderedElementByTag(byte[] data, int offset, int length, int targetTag, boolean isexplicit)
            throws DERDecodeException {
        if (offset >= data.length) {
            throw new DERDecodeException("bytes error");
        }
        DERBytes next = null;
        int n = offset;
        int len = offset + length <= data.length ? length : data.length - offset;
        for (; len > 0; ) {
            next = new DERBytes(data, n);
            // Only the tag number is compared, not the class or constructed bit: 0xA0 & 0x1F is 0,
            // so targetTag 0 finds a [0] element, while 0x30 & 0x1F gives 16.
            if ((next.getTag() & 0x1F) == targetTag) {
                break;
            }
            n += next.getLength();
            len -= next.getLength();
        }

        if (len <= 0) {
            return null;
        }
        byte[] bytes = null;
        if (!isexplicit) {
            bytes = new byte[next.getLength()];
            for (int i = 0; i < next.getLength(); i++) {
                bytes[i] = data[(n + i)];
            }
            return bytes;
        }
        bytes = new byte[next.getContentLength()];
        for (int i = 0; i < next.getContentLength(); i++) {
            bytes[i] = data[(next.getContentOffset() + i)];
        }
        return bytes;
    }

    /**
     * Runs the same tag search over the children of the constructed element at offset 0 of data.
     */
    public static byte[] readConstructedElementByTag(byte[] data, int targetTag, boolean isexplicit)
            throws DERDecodeException {
        DERBytes dbs = new DERBytes(data, 0);
        if (!dbs.isConstructed()) {
            throw new DERDecodeException("not constructed ASN1 type");
        }
        return readOrderedElementByTag(data, dbs.getContentOffset(), dbs.getContentLength(), targetTag,
                isexplicit);
    }

    /**
     * Reports whether any child of the constructed element at offset 0 has the tag number; len
     * stays positive only when the loop broke on a match.
     */
    public static boolean checkConstructedElementByTag(byte[] data, int targetTag) throws DERDecodeException {
        DERBytes dbs = new DERBytes(data, 0);
        if (!dbs.isConstructed()) {
            throw new DERDecodeException("not constructed ASN1 type");
        }
        DERBytes next = null;
        int offset = dbs.getContentOffset();
        int len = dbs.getContentLength();
        for (; len > 0; ) {
            next = new DERBytes(data, offset);
            if ((next.getTag() & 0x1F) == targetTag) {
                break;
            }
            offset += next.getLength();
            len -= next.getLength();
        }


        if (len > 0) {
            return true;
        }
        return false;
    }


    /**
     * Equal objects match at once. Otherwise both names are split into RDN strings; the counts
     * must be equal and non-zero, and each dn1 token must appear somewhere in dn2, so order does
     * not matter. Example: CN=a,O=b and O=b,CN=a compare true.
     */
    public static boolean compareX500Name(X500Name dn1, X500Name dn2) {
        if (dn1.equals(dn2)) {
            return true;
        }

        Vector rdns = new Vector();
        X509NameTokenizer nt = new X509NameTokenizer(dn1.toString());
        while (nt.hasMoreTokens()) {
            rdns.add(nt.nextToken());
        }

        String[] s1 = (String[]) rdns.toArray(new String[rdns.size()]);

        nt = new X509NameTokenizer(dn2.toString());
        rdns.clear();
        while (nt.hasMoreTokens()) {
            rdns.add(nt.nextToken());
        }

        String[] s2 = (String[]) rdns.toArray(new String[rdns.size()]);
        if ((s1.length == s2.length) && (s1.length != 0)) {
            int len = s1.length;

            for (int i = 0; i < len; i++) {
                boolean b = false;
                for (int j = 0; j < len; j++) {
                    if (s1[i].equals(s2[j])) {
                        b = true;
                        break;
                    }
                }
                if (!b) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * The Principal overloads convert through toString into X500Name and then use the comparison
     * above.
     */
    public static boolean compareX500Name(X500Name dn1, Principal dn2) {
        return compareX500Name(dn1, new X500Name(dn2.toString()));
    }

    public static boolean compareX500Name(Principal dn1, X500Name dn2) {
        return compareX500Name(new X500Name(dn1.toString()), dn2);
    }

    public static boolean compareX500Name(Principal dn1, Principal dn2) {
        return compareX500Name(new X500Name(dn1.toString()), new X500Name(dn2.toString()));
    }

}
