/*
 * Stand-in for the card reader maker's driver library (not the real library): no member is used.
 */
package cc.cytano;

public class CytaNoAppConfig {
}
