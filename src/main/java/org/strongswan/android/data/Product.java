/*
 * Holds one product from the service: its id and the identifier used as a billing SKU.
 */
package org.strongswan.android.data;

public class Product {
    public Product() {

    }


    public String Id;
    public String ProductIdentifier;
}
