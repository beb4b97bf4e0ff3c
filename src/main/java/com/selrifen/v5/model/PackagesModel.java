/*
 * An immutable record of one package the player can buy. JsonUtil.parsePackages builds it from one
 * entry of the "packages" array.
 */
package com.selrifen.v5.model;

/**
 * A package the player can buy, as the payment settings list it.
 */
public class PackagesModel {
    private final String packageId;
    private final String name;
    /**
     * Amount and price stay as the strings the server sent, and nothing here parses them.
     */
    private final String amount;
    private final String price;
    /**
     * The icon comes from optString, so a missing icon field gives an empty string rather than
     * null.
     */
    private final String icon;

    public PackagesModel(String packageId, String name, String amount, String price, String icon) {
        this.packageId = packageId;
        this.name = name;
        this.amount = amount;
        this.price = price;
        this.icon = icon;
    }

    public String getPackageId() {
        return packageId;
    }

    public String getName() {
        return name;
    }

    public String getAmount() {
        return amount;
    }

    public String getPrice() {
        return price;
    }

    public String getIcon() {
        return icon;
    }
}
