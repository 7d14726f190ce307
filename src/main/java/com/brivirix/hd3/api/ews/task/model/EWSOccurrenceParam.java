/*
 * Extends the item id and change key pair with an original start string; the two-argument
 * constructor leaves it null until setOriginalStart is called.
 */
package com.brivirix.hd3.api.ews.task.model;

public class EWSOccurrenceParam extends EWSIdParam {
    private String originalStart;

    public EWSOccurrenceParam(String itemId, String changeKey) {
        super(itemId, changeKey);
    }

    public EWSOccurrenceParam(String itemId, String changeKey, String originalStart) {
        super(itemId, changeKey);
        this.originalStart = originalStart;
    }

    public String getOriginalStart() {
        return originalStart;
    }

    public void setOriginalStart(String originalStart) {
        this.originalStart = originalStart;
    }
}
