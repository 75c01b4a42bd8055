// Stand-in for Fount's decryption directive (com.ebay.fount.fountclient.DecryptionDirective).
package com.ebay.fount.fountclient;

public enum DecryptionDirective {
    DECRYPT, DO_NOT_DECRYPT
}
