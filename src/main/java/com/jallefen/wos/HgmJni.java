/*
 * Loads the native gambit_game library when this class first initializes.
 */
package com.jallefen.wos;

public class HgmJni {
    static {
        System.loadLibrary("gambit_game");
    }
}
