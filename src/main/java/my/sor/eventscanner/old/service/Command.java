/*
 * Holds the ESC/POS byte sequences as shared static arrays. Because they are mutable, a byte set
 * for one print job stays in place for the next job until it is set again.
 */
package my.sor.eventscanner.old.service;

/**
 * ESC/POS commands for the receipt printer. BtPrinter sets the last byte of ESC_Align, ESC_E,
 * ESC_G and GS_ExclamationMark in place before sending them.
 */
public class Command {
    public static byte[] ESC_Init = new byte[]{0x1B, 0x40};
    /**
     * Prints the buffered line and advances the paper by one line.
     */
    public static byte[] LF = new byte[]{0x0A};
    /** ESC a n: 0 left, 1 centre, 2 right. */
    public static byte[] ESC_Align = new byte[]{0x1B, 0x61, 0x00};
    /** ESC E n: bold on (1) or off (0). */
    public static byte[] ESC_E = new byte[]{0x1B, 0x45, 0x00};
    /** ESC G n: double strike on (1) or off (0). */
    public static byte[] ESC_G = new byte[]{0x1B, 0x47, 0x00};
    /** GS ! n: character width in the high nibble, height in the low nibble. */
    public static byte[] GS_ExclamationMark = new byte[]{0x1D, 0x21, 0x00};
}
