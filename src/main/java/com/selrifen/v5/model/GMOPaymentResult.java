/*
 * A mutable holder for a purchase's package name, product id, purchase time and state, filled
 * through setters and read through getters.
 */
package com.selrifen.v5.model;

/**
 * A confirmed purchase as the SDK hands it to the game.
 */
public class GMOPaymentResult {
    private String packageName;
    private String productId;
    /**
     * Time and state are ints that stay 0 until set, while the two strings stay null until set.
     */
    private int purchaseTime;
    private int purchaseState;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public int getPurchaseTime() {
        return purchaseTime;
    }

    public void setPurchaseTime(int purchaseTime) {
        this.purchaseTime = purchaseTime;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public void setPurchaseState(int purchaseState) {
        this.purchaseState = purchaseState;
    }
}
