/*
 * Read and write view of a stored account row. It holds the identity and addresses, the receive
 * login key, the EWS endpoint and trust setting, the protocol type and version, and the sync
 * settings. It also records delegate ownership. Only the EWS flag mask and the directory extra
 * data can be changed through this view.
 */
package com.brivirix.hd3.domain.entity;

import com.brivirix.hd3.domain.model.AccountExtraData;
import com.brivirix.hd3.domain.model.ConnectedEwsInfo;

/** A stored account (from AccountRepository). */
public interface AccountEntity {
    /** -1 = not saved. */
    long getId();

    String getEmailAddress();

    String getPrimaryEmail();

    /** Comma-separated alias addresses, nullable. */
    String getAlias();

    /**
     * Row id of the receive HostAuthEntity; EWSAccount passes it to
     * HostAuthRepository.getHostAuthWithId to reuse the owner's login.
     */
    long getHostAuthKeyRecv();

    String getEwsUrl();

    boolean getEwsUseTrustAll();

    String getExchangeBuildNumber();

    /** 2 = EWS account. */
    int getProtocolType();

    /** e.g. "16.1". */
    String getProtocolVersion();

    int getServerType();

    String getSyncKey();

    /** > 0 for a delegate (child) account. */
    long getOwnerAccountKey();

    boolean isSaved();

    /** EWSCapability bit mask. */
    int getEwsFlags();

    void setEwsFlags(int flags);

    int getSyncLookback();

    int getCalendarInterval();

    boolean isChildAccount();

    boolean isCompliance();

    boolean isOutlookServer();

    String getTempPersonaId();

    AccountExtraData getAccountExtraData();

    void setAccountExtraData(AccountExtraData data);

    ConnectedEwsInfo getConnectedEwsInfo();
}
