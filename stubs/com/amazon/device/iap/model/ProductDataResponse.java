package com.amazon.device.iap.model;

/** Stand-in for Amazon IAP's answer about products; the game asks for none. */
public final class ProductDataResponse {
}
