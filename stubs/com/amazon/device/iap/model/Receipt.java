package com.amazon.device.iap.model;

/** Stand-in for Amazon IAP's receipt: the product that the player bought. */
public final class Receipt {

    private final String sku;
    private final ProductType productType;

    public Receipt(String sku, ProductType productType) {
        this.sku = sku;
        this.productType = productType;
    }

    public String getSku() {
        return sku;
    }

    public ProductType getProductType() {
        return productType;
    }
}
