/*
 * Plain holder of a scan type. A02Rider and AppBackend pass it between screens, either as an
 * object or as JSON, so renaming a field breaks both the reply parsing and the extra.
 */
package my.sor.eventscanner.old.model;

/**
 * One scan type from the list-type reply. The flags hold "Y" or "N"; A02Rider rebuilds it from
 * the "scanType" extra with Gson, so the field names are the reply's keys.
 */
public class ScanType {
    public String stCode;
    public String stName;
    public String stDisplayName;
    public String stIsSchool;
    public String stIsPrintTicket;
    public String stIsWalkin;
    public String stIsReprint;
    public String stIsCheckin;
}
