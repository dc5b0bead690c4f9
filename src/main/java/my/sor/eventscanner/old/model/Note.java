/*
 * The fields of one ranking row, filled from the server's reply.
 */
package my.sor.eventscanner.old.model;

/**
 * A row of the ranking list.
 */
public class Note {
    public String name;
    public String ic;
}
