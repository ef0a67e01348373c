/*
 * Holds one ISV product number, fixed at construction and read through getProdNumber.
 */
package kd.bos.license.api.bean;

/**
 * ISV产品.
 */
public class ISVProdInfo {
    private final String prodNumber;

    public ISVProdInfo(String prodNumber) {
        this.prodNumber = prodNumber;
    }

    public String getProdNumber() {
        return prodNumber;
    }
}
