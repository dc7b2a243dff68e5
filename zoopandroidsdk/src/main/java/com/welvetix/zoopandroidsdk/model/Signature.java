package com.welvetix.zoopandroidsdk.model;

/**
 * The cardholder's signature sent to a receipt.
 */
public class Signature {

    private String signature;

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
