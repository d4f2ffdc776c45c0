// Stand-in for the platform class of the same name (the host is not part of this module).
package kd.bos.encrypt;

/** Stored secrets are kept as plain text in this stand-in, so decoding returns them unchanged. */
public class Encrypters {
    public static String decode(String value) {
        return value;
    }
}
