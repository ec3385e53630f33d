/*
 * Stand-in for the crypto library that StartActivity loads with System.loadLibrary("bfgCrypto").
 * Nothing calls into it, so it is empty; build it with: gcc -shared -fPIC -o libbfgCrypto.so bfgCrypto.c
 */

/* ISO C wants at least one declaration in a file; this one exports nothing. */
typedef int bfg_crypto_empty;
