/*
 * A plain mutable record that the game fills in field by field.
 */
package com.mivaria.operate.api;

/**
 * A purchase the game asks for: its own order id, the product and the amount in cents.
 */
public class TheeOrder {

    public String gameOrderId;
    public String productId;
    public String productName;
    public long amount;
    public String extra;
}
