/*
 * Holds the object identifiers this package recognises and translates between them, short
 * algorithm names and digest sizes. TimeStampToken uses getAlgName to build JCA algorithm names
 * and getHashByteSize to check imprint lengths. Each lookup answers null or -1 for an input it
 * does not list.
 */
package com.pelverix.util.asn1;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERObjectIdentifier;

/**
 * 算法类.
 * <pre>
 * 主要功能包括：
 * 1.根据字符串形式获取OID
 * 2.根据OID获取算法名称
 * 3.获取各摘要算法摘要值的字节数
 * </pre>
 */


public class TecIDs {
    public static final DERObjectIdentifier id_ContentType = new DERObjectIdentifier(
            "1.2.840.113549.1.9.3");


    /**
     * Attribute type that TimeStampToken.getMessageDigest searches for among the signed
     * attributes.
     */
    public static final DERObjectIdentifier id_messageDigest = new DERObjectIdentifier(
            "1.2.840.113549.1.9.4");


    public static final DERObjectIdentifier id_aa_signingCertificate = new DERObjectIdentifier(
            "1.2.840.113549.1.9.16.2.12");


    public static final DERObjectIdentifier id_signingTime = new DERObjectIdentifier(
            "1.2.840.113549.1.9.5");


    public static final DERObjectIdentifier id_SHA1 = new DERObjectIdentifier(
            "1.3.14.3.2.26");


    public static final DERObjectIdentifier id_SM3 = new DERObjectIdentifier(
            "1.2.156.10197.1.401");


    public static final DERObjectIdentifier id_sha224 = new DERObjectIdentifier(
            "2.16.840.1.101.3.4.2.4");


    public static final DERObjectIdentifier id_SHA256 = new DERObjectIdentifier(
            "2.16.840.1.101.3.4.2.1");


    public static final DERObjectIdentifier id_SHA384 = new DERObjectIdentifier(
            "2.16.840.1.101.3.4.2.2");


    public static final DERObjectIdentifier id_SHA512 = new DERObjectIdentifier(
            "2.16.840.1.101.3.4.2.3");


    public static final DERObjectIdentifier MD5 = new DERObjectIdentifier(
            "1.2.840.113549.2.5");


    public static final DERObjectIdentifier rsa = new DERObjectIdentifier(
            "1.2.840.113549.1.1.1");


    public static final DERObjectIdentifier SM2 = new DERObjectIdentifier(
            "1.2.156.10197.1.301");


    public static final DERObjectIdentifier signedData = new DERObjectIdentifier(
            "1.2.840.113549.1.7.2");


    /**
     * Content type that the TimeStampToken constructor requires for the encapsulated content.
     */
    public static final DERObjectIdentifier id_ct_TSTInfo = new DERObjectIdentifier(
            "1.2.840.113549.1.9.16.1.4");


    /**
     * Case-insensitive lookup from name to OID, so "sha256" gives id_SHA256; unlisted names give
     * null.
     */
    public static DERObjectIdentifier getAlgOid(String s) {
        if (s.equalsIgnoreCase("SHA1")) {
            return id_SHA1;
        }
        if (s.equalsIgnoreCase("SHA256")) {
            return id_SHA256;
        }
        if (s.equalsIgnoreCase("SHA384")) {
            return id_SHA384;
        }
        if (s.equalsIgnoreCase("SHA512")) {
            return id_SHA512;
        }
        if (s.equalsIgnoreCase("SM3")) {
            return id_SM3;
        }
        if (s.equalsIgnoreCase("SHA224")) {
            return id_sha224;
        }
        if (s.equalsIgnoreCase("RSA")) {
            return rsa;
        }
        if (s.equalsIgnoreCase("SM2")) {
            return SM2;
        }
        if (s.equalsIgnoreCase("MD5")) {
            return MD5;
        }
        return null;
    }

    /**
     * Reverse of getAlgOid: returns the upper-case name for a listed OID and null otherwise;
     * TimeStampToken passes these names to MessageDigest and Signature.
     */
    public static String getAlgName(ASN1Object oid) {
        if (oid.equals(id_SHA1)) {
            return "SHA1";
        }
        if (oid.equals(id_SHA256)) {
            return "SHA256";
        }
        if (oid.equals(id_SHA384)) {
            return "SHA384";
        }
        if (oid.equals(id_SHA512)) {
            return "SHA512";
        }
        if (oid.equals(id_SM3)) {
            return "SM3";
        }
        if (oid.equals(id_sha224)) {
            return "SHA224";
        }
        if (oid.equals(rsa)) {
            return "RSA";
        }
        if (oid.equals(SM2)) {
            return "SM2";
        }
        if (oid.equals(MD5)) {
            return "MD5";
        }
        return null;
    }

    /**
     * Digest length in bytes for each listed hash OID, and -1 for anything else, including the rsa
     * and SM2 identifiers.
     */
    public static int getHashByteSize(ASN1Object oid) {
        if (TecIDs.id_SM3.equals(oid)) {
            return 32;
        }
        if (TecIDs.MD5.equals(oid)) {
            return 16;
        }
        if (TecIDs.id_SHA1.equals(oid)) {
            return 20;
        }
        if (TecIDs.id_sha224.equals(oid)) {
            return 28;
        }
        if (TecIDs.id_SHA256.equals(oid)) {
            return 32;
        }
        if (TecIDs.id_SHA384.equals(oid)) {
            return 48;
        }
        if (TecIDs.id_SHA512.equals(oid)) {
            return 64;
        }
        return -1;
    }

    /**
     * Case-insensitive; only SHA1 and MD5 have codes, 100 and 101, and every other name gives -1.
     */
    public static int getAlgId(String s) {
        if (s.equalsIgnoreCase("SHA1")) {
            return 100;
        }
        if (s.equalsIgnoreCase("MD5")) {
            return 101;
        }
        return -1;
    }
}
