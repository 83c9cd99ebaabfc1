package com.quanevo.bfg.placeholder.billing;

/**
 * An item of the in-game store, as the engine describes it.
 */
public class StoreItem {
    private final String productId, productName, description, price, currencySymbol;

    public StoreItem(String productId, String productName, String description, String price, String currencySymbol) {
        this.productId = productId;
        this.productName = productName;
        this.description = description;
        this.price = price;
        this.currencySymbol = currencySymbol;
    }

    public String getProductId() { return productId; }
    public String getProductName() { return productName; }
    public String getDescription() { return description; }
    public String getPrice() { return price; }
    public String getCurrencySymbol() { return currencySymbol; }
}
