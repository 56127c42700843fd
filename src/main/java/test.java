/*
 * Some scenarios pair up through shared paths: jserver_sign_cserver_verify writes ./data/sign.dat,
 * which cserver_sign_jserver_verify and jserver_double_verify read. Each step catches and prints
 * its own exception and carries on, so a failed step leaves its variable null and a later step
 * given that null fails in turn. readfile and writeFile move whole files as byte arrays.
 */
import SellaLor.CryptoBase64;
import SellaLor.SellaLor_2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Manual driver for SellaLor_2. Each method runs one sign, verify, encrypt or decrypt path and
 * exchanges its input and output through files under ./data and ./cert.
 */
public class test {

    /**
     * Only server_self_do runs, and the other scenario methods run only if this call is changed.
     */
    public static void main(String[] args) throws IOException  {
        server_self_do();
    }

    /**
     * Uses the three-argument J_Cip_DataVerify, which takes no certificate, unlike the
     * four-argument call in server_self_do; 0 is reported as success and any other value as
     * failure.
     */
    static void jserver_double_verify(){
        SellaLor_2 cipherapi = new SellaLor_2();
        try {
            byte[] szsign=null;
            byte[] szdata=null;

            szsign = readfile("./data/sign.dat");
            szdata = readfile("./data/xml.txt");
            long rv = cipherapi.J_Cip_DataVerify(0,szdata,szsign);

            if ( rv != 0 ) {
                System.out.println("verify failed!");
            }
            else
                System.out.println("verify successful!");

        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * If the read fails, the error is only printed and EncData is passed on as null, so
     * J_Cip_DataDec's exception is caught below.
     */
    static void cserver_enc_jserver_dec(){
        SellaLor_2 cipherapi = new SellaLor_2();
        byte[] EncData=null;
        try {
            EncData = readfile("./data/Enc.dat");
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        byte[] EncSrc=null;
        try {
            EncSrc = cipherapi.J_Cip_DataDec(0,EncData);
            writeFile(EncSrc,"./data/src.dat");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Exports the certificate from J_Cip_ReadCert(0,5) to ./cert/2e.cer after decoding it with
     * CryptoBase64, then encrypts "abc" with it into ./data/enc.dat.
     */
    static void jserver_enc_cserver_dec(){
        String plainText = "abc";
        byte[] eCert=null;
        SellaLor_2 cipherapi = new SellaLor_2();

        try {
            eCert = CryptoBase64.decode(cipherapi.J_Cip_ReadCert(0,5));
            writeFile(eCert,"./cert/2e.cer");
        } catch (Exception e) {
            e.printStackTrace();
        }

        byte[] EncData=null;
        try {
            EncData = cipherapi.J_Cip_DataEnc(0,eCert, plainText.getBytes());
            System.out.println("encdata="+new String(EncData));
            writeFile(EncData,"./data/enc.dat");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Writes the signature of ./data/data.dat to ./data/sign.dat, the path
     * cserver_sign_jserver_verify reads.
     */
    static void jserver_sign_cserver_verify(){
        SellaLor_2 cipherapi = new SellaLor_2();
        try {
            byte[] szsign=null;
            byte[] szdata=null;

            szdata = readfile("./data/data.dat");
            szsign = cipherapi.J_Cip_DataSignEx(0,szdata);
            writeFile(szsign,"./data/sign.dat");

        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Counterpart of jserver_sign_cserver_verify, checking with J_Cip_DataVerifyEx, where 0 means
     * success.
     */
    static void cserver_sign_jserver_verify(){
        SellaLor_2 cipherapi = new SellaLor_2();
        try {
            byte[] szsign=null;
            byte[] szdata=null;

            szsign = readfile("./data/sign.dat");
            szdata = readfile("./data/data.dat");
            long rv = cipherapi.J_Cip_DataVerifyEx(0,szdata,szsign);

            if ( rv != 0 ) {
                System.out.println("verify failed!");
            }
            else
                System.out.println("verify successful!");

        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Runs every step in one process so each output feeds a later one: sCert verifies sign, eCert
     * encrypts, and EncData is decrypted.
     */
    static void server_self_do(){
        SellaLor_2 cipherapi = new SellaLor_2();
        try {
            // Printing through new String decodes the random bytes with the platform charset
            // rather than as hex or Base64.
            byte[] random = cipherapi.J_Cip_GenRandom(0,32);
            System.out.println(new String(random));
        } catch (IOException e2) {
            e2.printStackTrace();
        }

        String plainText = "abc";
        byte[] sign=null;
        byte[] sCert=null;
        byte[] eCert=null;

        try {
            sCert = CryptoBase64.decode(cipherapi.J_Cip_ReadCert(0,2));
            writeFile(sCert,"./cert/2s.cer");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            eCert = CryptoBase64.decode(cipherapi.J_Cip_ReadCert(0,5));
            writeFile(eCert,"./cert/2e.cer");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            sign = cipherapi.J_Cip_DataSign(0,plainText.getBytes());
            System.out.println(new String(sign));
            writeFile(sign,"./data/sign.dat");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Verifies against the signing certificate exported above.
            long rv =cipherapi.J_Cip_DataVerify(0,sCert, plainText.getBytes(),sign);
            if ( rv != 0 ) {
                System.out.println("verify failed!");
            }
            else
                System.out.println("verify successful!");
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        byte[] EncData=null;
        try {
            EncData = cipherapi.J_Cip_DataEnc(0,eCert, plainText.getBytes());
            System.out.println("encdata="+new String(EncData));
            writeFile(EncData,"./data/enc.dat");
        } catch (Exception e) {
            e.printStackTrace();
        }

        byte[] EncSrc=null;
        try {
            EncSrc = cipherapi.J_Cip_DataDec(0,EncData);
            System.out.println("encsrc="+new String(EncSrc));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sizes the buffer from File.length() and fills it with a single read call, so any read that
     * returns fewer bytes than the file holds becomes an IOException. An empty name is rejected
     * before any stream is opened. For an empty file, read returns 0, which matches len 0, so an
     * empty array comes back.
     */
    public static byte[] readfile(String filename) throws IOException {
        File file = new File(filename);
        if(filename ==null || filename.equals("")){
            throw new IOException("filename is null");
        }
        long len = file.length();
        byte[] bytes = new byte[(int) len];

        BufferedInputStream bufferedInputStream = new BufferedInputStream(
                new FileInputStream(file));
        int r = bufferedInputStream.read(bytes);
        bufferedInputStream.close();
        if (r != len){
            throw new IOException("read file failed");
        }
        return bytes;
    }

    /**
     * Creates missing parent directories first, so ./data and ./cert need not exist, and an
     * existing file is overwritten rather than appended to.
     */
    public static void writeFile(byte[] data, String filename) throws IOException {
        File file=new File(filename);
        file.getParentFile().mkdirs();
        BufferedOutputStream bufferOutputStream = new BufferedOutputStream( new FileOutputStream(file));
        bufferOutputStream.write(data);
        bufferOutputStream.close();

    }
}
