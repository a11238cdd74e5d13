/*
 * Holds a purchase's product id and token together as two public fields, with no checks, so either
 * may be null.
 */
package za.co.lannelor.util;

import java.io.Serializable;

/**
 * The parts of a Google Play purchase that are handed to PurchaseSyncService in an intent.
 */
public class SerializedTransactionDetails implements Serializable {
    public String productId;
    public String purchaseToken;
}
