/*
 * Stores a template column by column. The five lists grow together, one entry per row, so they
 * always have equal length, and row i is the i-th entry of each list.
 */
package my.sor.eventscanner.old.model;

import java.util.ArrayList;

/**
 * A scan type's print template, one entry a row in each list: alignment ("C" or "L"), type
 * (custom, var, qrcode, image, varimage), text, size and the line feeds after the row (nl).
 */
public class TemplatePrint {
    public ArrayList<String> alignment = new ArrayList<>();
    public ArrayList<String> type = new ArrayList<>();
    public ArrayList<String> text = new ArrayList<>();
    public ArrayList<String> size = new ArrayList<>();
    public ArrayList<String> nl = new ArrayList<>();
}
