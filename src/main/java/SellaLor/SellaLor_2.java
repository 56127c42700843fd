/*
 * Runs the Java half of the signing and encryption exchange, where an index selects the key store
 * entries sign<index> and enc<index>. Every certificate and private key lookup goes through
 * getCert or getKey, and each lookup loads the PKCS#12 file named by CryptoINI again. Sign and
 * encrypt methods return the ASCII bytes of Base64 text, and the matching verify and decrypt
 * methods Base64-decode their input first. J_Cip_DataSign pairs with J_Cip_DataVerify,
 * J_Cip_DataSignEx with J_Cip_DataVerifyEx, and J_Cip_DataEnc with J_Cip_DataDec. Verify methods
 * report 0 for a valid signature and 1 otherwise.
 */
package SellaLor;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Signs, verifies, encrypts and decrypts with the key pairs of the PKCS#12 key store named in
 * jmw.ini: index n names the signing entry sign&lt;n&gt; and the encryption entry enc&lt;n&gt;.
 * Results, signatures and ciphertexts are Base64 text.
 */
public class SellaLor_2 {

    /**
     * The result is Base64 text of the random bytes, not the bytes themselves: len 16 gives 24
     * characters, len 0 gives an empty array, and a negative len fails when the array is
     * allocated.
     */
    public byte[] J_Cip_GenRandom(int index, int len) throws IOException {
        byte[] random = new byte[len];
        new SecureRandom().nextBytes(random);
        return CryptoBase64.encode(random).getBytes();
    }

    /** Type 2 is the signing certificate, type 5 the encryption certificate. */
    public String J_Cip_ReadCert(int index, int type) throws Exception {
        // Any type other than 2 or 5 reaches the exception, and its message carries the type.
        if (type == 2) {
            return CryptoBase64.encode(getCert("sign" + index).getEncoded());
        }
        if (type == 5) {
            return CryptoBase64.encode(getCert("enc" + index).getEncoded());
        }
        throw new Exception("unknown certificate type: " + type);
    }

    /**
     * Signs the raw bytes with SHA-256 and RSA PKCS#1 v1.5 using the private key of sign<index>,
     * so J_Cip_DataVerify must check the result with the matching certificate.
     */
    public byte[] J_Cip_DataSign(int index, byte[] data) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(getKey("sign" + index));
        signature.update(data);
        return CryptoBase64.encode(signature.sign()).getBytes();
    }

    public long J_Cip_DataVerify(int index, byte[] cert, byte[] data, byte[] sign) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(toCert(cert));
        signature.update(data);
        // sign holds Base64 text, which may be line-wrapped because CryptoBase64 uses the MIME
        // decoder. A wrong signature returns 1 rather than throwing, while a certificate that does
        // not parse throws from toCert.
        return signature.verify(CryptoBase64.decode(new String(sign))) ? 0 : 1;
    }

    public long J_Cip_DataVerify(int index, byte[] data, byte[] sign) throws Exception {
        // Checks against the key store's own signing certificate for index, by encoding it to DER
        // and parsing it again in the four-argument overload.
        return J_Cip_DataVerify(index, getCert("sign" + index).getEncoded(), data, sign);
    }

    /** Detached PKCS#7/CMS SignedData over data, with the signer's certificate. */
    public byte[] J_Cip_DataSignEx(int index, byte[] data) throws Exception {
        X509Certificate cert = getCert("sign" + index);
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(getKey("sign" + index)), cert));
        generator.addCertificates(new JcaCertStore(List.of(cert)));
        // false keeps the content out of the message, making it detached, so J_Cip_DataVerifyEx
        // must be handed the original data to recompute the digest.
        return CryptoBase64.encode(generator.generate(new CMSProcessableByteArray(data), false).getEncoded("DER")).getBytes();
    }

    public long J_Cip_DataVerifyEx(int index, byte[] data, byte[] sign) throws Exception {
        // The detached signature is paired with the caller's data here. Certificates carried
        // inside the message are not consulted; only the key store's sign<index> certificate below
        // is.
        CMSSignedData signed = new CMSSignedData(new CMSProcessableByteArray(data), CryptoBase64.decode(new String(sign)));
        SignerInformationVerifier verifier = new JcaSimpleSignerInfoVerifierBuilder().build(getCert("sign" + index));
        // Returns 0 at the first signer that verifies. A digest mismatch only skips that signer,
        // and other verification exceptions propagate to the caller.
        for (SignerInformation signer : signed.getSignerInfos().getSigners()) {
            try {
                if (signer.verify(verifier)) {
                    return 0;
                }
            } catch (CMSSignerDigestMismatchException e) {
                // the data was changed
            }
        }
        return 1;
    }

    /** CMS EnvelopedData for the RSA key of the DER certificate, AES-128-CBC content. */
    public byte[] J_Cip_DataEnc(int index, byte[] cert, byte[] data) throws Exception {
        CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
        // The recipient is the RSA key of the certificate passed in, not a key store entry, and
        // each call wraps a freshly generated AES content key for it.
        generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(toCert(cert)));
        CMSEnvelopedData enveloped = generator.generate(new CMSProcessableByteArray(data),
                new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).build());
        // Encodes the whole ContentInfo in DER, which is the form the CMSEnvelopedData constructor
        // in J_Cip_DataDec parses.
        return CryptoBase64.encode(enveloped.toASN1Structure().getEncoded("DER")).getBytes();
    }

    public byte[] J_Cip_DataDec(int index, byte[] data) throws Exception {
        CMSEnvelopedData enveloped = new CMSEnvelopedData(CryptoBase64.decode(new String(data)));
        // Only the first recipient is tried, so data enveloped for several recipients decrypts
        // only when that first one matches enc<index>.
        RecipientInformation recipient = enveloped.getRecipientInfos().getRecipients().iterator().next();
        return recipient.getContent(new JceKeyTransEnvelopedRecipient(getKey("enc" + index)));
    }

    private KeyStore getKeyStore() throws Exception {
        CryptoINI ini = new CryptoINI();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // try-with-resources closes the stream even when load fails, for instance on a wrong
        // password.
        try (FileInputStream in = new FileInputStream(ini.getProperties("keystore"))) {
            keyStore.load(in, ini.getProperties("password").toCharArray());
        }
        return keyStore;
    }

    private static X509Certificate toCert(byte[] cert) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert));
    }

    private X509Certificate getCert(String alias) throws Exception {
        return (X509Certificate) getKeyStore().getCertificate(alias);
    }

    private PrivateKey getKey(String alias) throws Exception {
        // The key store password also unlocks the private key entry, so the two passwords must be
        // the same.
        return (PrivateKey) getKeyStore().getKey(alias, new CryptoINI().getProperties("password").toCharArray());
    }
}
