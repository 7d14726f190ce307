/*
 * Records what the server returned for a stored appointment: the item id and change key from
 * EWSIdParam, plus the iCal UID and the original start, both as strings. toString gives a one-line
 * form for logging.
 */
package com.brivirix.hd3.api.ews.task.model;

public class EWSAppointmentStoredParam extends EWSStoredParam {
    private String iCalUid;
    private String originalStart;

    public EWSAppointmentStoredParam(String itemId, String changeKey) {
        super(itemId, changeKey);
    }

    public String getICalUid() {
        return iCalUid;
    }

    public void setICalUid(String iCalUid) {
        this.iCalUid = iCalUid;
    }

    public String getOriginalStart() {
        return originalStart;
    }

    public void setOriginalStart(String originalStart) {
        this.originalStart = originalStart;
    }

    @Override
    public String toString() {
        // Output looks like
        // EWSAppointmentResponseParam[EWSResponseParam[itemId:A]ClientId:c,ICalUid:u,OriginalStart:s,Attachments:2];
        // a null attachment array prints 0 instead of throwing.
        StringBuffer sb = new StringBuffer();
        sb.append("EWSAppointmentResponseParam[");
        sb.append(super.toString());
        sb.append("ClientId:").append(getClientId()).append(",");
        sb.append("ICalUid:").append(iCalUid).append(",");
        sb.append("OriginalStart:").append(originalStart).append(",");
        sb.append("Attachments:").append(getAttachments() == null ? 0 : getAttachments().length);
        sb.append("]");
        return sb.toString();
    }
}
