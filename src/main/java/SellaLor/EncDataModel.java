/*
 * Plain bean of five string fields, each with a getter and setter that store and return the
 * reference unchanged. Nothing checks or links the fields, so any of them may be null, and setting
 * src leaves encryptdata untouched and the reverse.
 */
package SellaLor;

public class EncDataModel {
    private String msg;
    private String algo;
    private String src;
    private String cert;
    private String encryptdata;

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getAlgo() {
        return algo;
    }

    public void setAlgo(String algo) {
        this.algo = algo;
    }

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public String getCert() {
        return cert;
    }

    public void setCert(String cert) {
        this.cert = cert;
    }

    public void setEncryptdata(String encryptdata) {
        this.encryptdata = encryptdata;
    }

    public String getEncryptdata() {
        return encryptdata;
    }
}
