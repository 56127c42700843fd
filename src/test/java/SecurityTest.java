/*
 * Exercises the exchange scenarios of the test class against SellaLor_2. Each test prepares input
 * files under ./data with SellaLor_2, runs one scenario while capturing standard output, then
 * checks the printed result or the files the scenario left. Tests share fixed file paths and the
 * index 0 key pairs, so most of them write the inputs they rely on before running the scenario.
 */
import SellaLor.CryptoBase64;
import SellaLor.CryptoINI;
import SellaLor.SellaLor_2;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * Runs each scenario of test as main would, writing with SellaLor_2 the files that the C server
 * writes and checking with it the files that the C server reads.
 */
public class SecurityTest {
    private final SellaLor_2 cipherapi = new SellaLor_2();

    interface Scenario {
        void run() throws Exception;
    }

    /**
     * Swaps System.out for an autoflushing buffer and restores it in finally, so a failing
     * scenario cannot leave output redirected. The text is trimmed so exact assertions ignore
     * trailing line breaks.
     */
    private static String run(Scenario scenario) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            scenario.run();
        } finally {
            System.setOut(out);
        }
        return buffer.toString().trim();
    }

    @Test
    public void serverSelfDo() throws Exception {
        // Deleting first means the isFile checks below pass only if the run itself wrote these
        // files; delete simply returns false when a file is absent.
        String[] files = {"./cert/2s.cer", "./cert/2e.cer", "./data/sign.dat", "./data/enc.dat"};
        for (String file : files) {
            new File(file).delete();
        }
        String out = run(() -> test.main(new String[0]));
        // The captured output doubles as the failure message, and endsWith relies on the trim in
        // run.
        assertTrue(out, out.contains("verify successful!") && out.endsWith("encsrc=abc"));
        for (String file : files) {
            assertTrue(file, new File(file).isFile());
        }
    }

    @Test
    public void jserverDoubleVerify() throws Exception {
        test.writeFile("<a/>".getBytes(), "./data/xml.txt");
        test.writeFile(cipherapi.J_Cip_DataSign(0, "<a/>".getBytes()), "./data/sign.dat");
        assertEquals("verify successful!", run(test::jserver_double_verify));
    }

    @Test
    public void cserverEncJserverDec() throws Exception {
        // ReadCert returns Base64 text while DataEnc wants DER bytes, hence the decode.
        byte[] eCert = CryptoBase64.decode(cipherapi.J_Cip_ReadCert(0, 5));
        test.writeFile(cipherapi.J_Cip_DataEnc(0, eCert, "from C".getBytes()), "./data/Enc.dat");
        run(test::cserver_enc_jserver_dec);
        assertEquals("from C", new String(test.readfile("./data/src.dat")));
    }

    @Test
    public void jserverEncCserverDec() throws Exception {
        run(test::jserver_enc_cserver_dec);
        // Decrypts with the private key of enc0, so the assertion passes only if the scenario
        // enveloped abc for the enc0 certificate.
        assertEquals("abc", new String(cipherapi.J_Cip_DataDec(0, test.readfile("./data/enc.dat"))));
    }

    @Test
    public void jserverSignCserverVerify() throws Exception {
        test.writeFile("data".getBytes(), "./data/data.dat");
        run(test::jserver_sign_cserver_verify);
        // The detached CMS signature is checked against the same bytes that were written to
        // data.dat.
        assertEquals(0, cipherapi.J_Cip_DataVerifyEx(0, "data".getBytes(), test.readfile("./data/sign.dat")));
    }

    @Test
    public void cserverSignJserverVerify() throws Exception {
        test.writeFile("data".getBytes(), "./data/data.dat");
        test.writeFile(cipherapi.J_Cip_DataSignEx(0, "data".getBytes()), "./data/sign.dat");
        assertEquals("verify successful!", run(test::cserver_sign_jserver_verify));
    }

    @Test
    public void changedDataFailsVerify() throws Exception {
        // Each half signs one value but leaves a different one on disk, first <a/> against <b/>
        // and then data against date, so both verifications are expected to fail.
        test.writeFile(cipherapi.J_Cip_DataSign(0, "<a/>".getBytes()), "./data/sign.dat");
        test.writeFile("<b/>".getBytes(), "./data/xml.txt");
        assertEquals("verify failed!", run(test::jserver_double_verify));
        test.writeFile(cipherapi.J_Cip_DataSignEx(0, "data".getBytes()), "./data/sign.dat");
        test.writeFile("date".getBytes(), "./data/data.dat");
        assertEquals("verify failed!", run(test::cserver_sign_jserver_verify));
    }

    @Test
    public void refusesUnknownCertTypeAndEmptyFileName() {
        // Type 3 is neither 2 nor 5, so ReadCert throws with the type in its message.
        assertTrue(assertThrows(Exception.class, () -> cipherapi.J_Cip_ReadCert(0, 3)).getMessage().contains("3"));
        assertThrows(IOException.class, () -> test.readfile(""));
    }

    @Test
    public void confPropertiesAfterJmwIni() throws Exception {
        // Reading a certificate first means CryptoINI has already been used for the jmw.ini values
        // before conf.properties is looked up.
        cipherapi.J_Cip_ReadCert(0, 2);
        File dir = Files.createTempDirectory("conf").toFile();
        test.writeFile("mode=fast".getBytes(), new File(dir, "conf.properties").getPath());
        String userDir = System.getProperty("user.dir");
        // Points user.dir at the temporary directory holding conf.properties. mode is found there,
        // speed is absent so the default slow comes back, and the old value is restored in
        // finally.
        System.setProperty("user.dir", dir.getPath());
        try {
            assertEquals("fast", CryptoINI.getProperties("mode", "slow"));
            assertEquals("slow", CryptoINI.getProperties("speed", "slow"));
        } finally {
            System.setProperty("user.dir", userDir);
        }
    }
}
