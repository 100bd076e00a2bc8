package com.amazon.device.iap.model;

/** Stand-in for Amazon IAP's kinds of product. */
public enum ProductType {
    CONSUMABLE, ENTITLED, SUBSCRIPTION
}
