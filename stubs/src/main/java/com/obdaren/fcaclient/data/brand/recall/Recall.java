/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * One recall or service campaign as it applies to a VIN. A safety recall has an agency (NHTSA)
 * campaign number; a campaign has only the maker's number. Sorted newest first by issue date.
 */
package com.obdaren.fcaclient.data.brand.recall;

public class Recall implements Comparable<Recall> {

    private String fcaCampaignNumber;
    private String agencyCampaignNumber;
    private String recallDescription;
    private String safetyDefectDescription;
    private String safetyRepairDescription;
    private String defectReportDate;
    private String recallIssueDate;
    private String vinRecallStatus;
    private boolean recallComplete;

    public Recall(String fcaCampaignNumber, String agencyCampaignNumber, String recallDescription,
                  String safetyDefectDescription, String safetyRepairDescription, String defectReportDate,
                  String recallIssueDate, String vinRecallStatus, boolean recallComplete) {
        this.fcaCampaignNumber = fcaCampaignNumber;
        this.agencyCampaignNumber = agencyCampaignNumber;
        this.recallDescription = recallDescription;
        this.safetyDefectDescription = safetyDefectDescription;
        this.safetyRepairDescription = safetyRepairDescription;
        this.defectReportDate = defectReportDate;
        this.recallIssueDate = recallIssueDate;
        this.vinRecallStatus = vinRecallStatus;
        this.recallComplete = recallComplete;
    }

    /** The maker's recall number, e.g. "V41". */
    public String getFcaCampaignNumber() { return fcaCampaignNumber; }

    /** The agency's (NHTSA) campaign number, e.g. "23V-123"; empty for a service campaign. */
    public String getAgencyCampaignNumber() { return agencyCampaignNumber; }

    public String getRecallDescription() { return recallDescription; }

    public String getSafetyDefectDescription() { return safetyDefectDescription; }

    public String getSafetyRepairDescription() { return safetyRepairDescription; }

    /** Dates as the service writes them, MM/dd/yyyy. */
    public String getDefectReportDate() { return defectReportDate; }

    public String getRecallIssueDate() { return recallIssueDate; }

    /** "COMPLETE" or "INCOMPLETE" (or "INCOMPLETE - REMEDY NOT YET AVAILABLE"). */
    public String getVinRecallStatus() { return vinRecallStatus; }

    public boolean isRecallComplete() { return recallComplete; }

    private static String sortable(String date) {
        // MM/dd/yyyy -> yyyyMMdd
        if (date == null || date.length() != 10) {
            return "";
        }
        return date.substring(6) + date.substring(0, 2) + date.substring(3, 5);
    }

    @Override
    public int compareTo(Recall other) {
        return sortable(other.recallIssueDate).compareTo(sortable(recallIssueDate));
    }
}
