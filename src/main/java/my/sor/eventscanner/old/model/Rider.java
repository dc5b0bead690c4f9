/*
 * Plain fields for one rider, filled by Gson from JSON with matching keys.
 */
package my.sor.eventscanner.old.model;

/**
 * A rider row of the rider list, or one rider of a ticket.
 */
public class Rider {
    public int id;
    public int no;
    public String name;
    public String ic;
    public String mobile;
    public String ticket;
}
