/*
 * Plain bean holding five independent string fields, each read and written through its own getter
 * and setter with no validation, copying or conversion. Every field starts null and keeps whatever
 * the last setter stored, including null.
 */
package SellaLor;

public class DecDataModel {
    private String msg;
    private String algo;
    private String srcdata;
    private String encdata;
    private String rv;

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

    public String getSrcdata() {
        return srcdata;
    }

    public void setSrcdata(String srcdata) {
        this.srcdata = srcdata;
    }

    public String getEncdata() {
        return encdata;
    }

    public void setEncdata(String encdata) {
        this.encdata = encdata;
    }

    public String getRv() {
        return rv;
    }

    public void setRv(String rv) {
        this.rv = rv;
    }
}
