/*
 * An empty package-private class in the same package as the activities.
 */
package com.welbelix.gifmaker;

class PurchaseActivity{

}
