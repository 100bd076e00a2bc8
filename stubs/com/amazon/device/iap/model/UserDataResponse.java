package com.amazon.device.iap.model;

/** Stand-in for Amazon IAP's answer about the player; the game asks for none. */
public final class UserDataResponse {
}
