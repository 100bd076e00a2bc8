/*
 * Carries only a status, unlike Amazon's response, which also carries a receipt.
 */
package com.amazon.device.iap.model;

/** Stand-in for Amazon IAP's answer to a purchase. */
public final class PurchaseResponse {

    public enum RequestStatus {
        SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_PURCHASED, NOT_SUPPORTED
    }

    private final RequestStatus requestStatus;

    public PurchaseResponse(RequestStatus requestStatus) {
        this.requestStatus = requestStatus;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }
}
