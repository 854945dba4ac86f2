package com.dorralio.herder;

/**
 * Values that the billing service reports through ResponseHandler.
 */
public class Consts {

    /** The state of a product's purchase as the billing service last reported it. */
    public enum PurchaseState {
        PURCHASED, CANCELED, REFUNDED
    }

    /** The billing service's answer to a request. */
    public enum ResponseCode {
        RESULT_OK, RESULT_USER_CANCELED, RESULT_DEVELOPER_ERROR
    }
}
