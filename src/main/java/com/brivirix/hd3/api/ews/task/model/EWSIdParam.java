/*
 * Identifies a server item by its item id and change key, both fixed at construction, plus a
 * client id that can be set later and reads null until then.
 */
package com.brivirix.hd3.api.ews.task.model;

public class EWSIdParam {
    private final String itemId;
    private final String changeKey;
    private String clientId;

    public EWSIdParam(String itemId, String changeKey) {
        this.itemId = itemId;
        this.changeKey = changeKey;
    }

    public String getItemId() {
        return itemId;
    }

    public String getChangeKey() {
        return changeKey;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientId() {
        return clientId;
    }
}
