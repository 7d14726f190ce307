/*
 * Describes a delegate account before it is stored. The constructor resolves the top-level owner
 * and that owner's receive login, and it packs the capability set into a bit mask. toBuild hands
 * the same object to NFALManager.registerNFAL. Only the NFAL token result and NFAL value can
 * change after construction; every other field is fixed.
 */
package com.brivirix.hd3.domain.model;

import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.model.nfal.NFALTokenResult;
import com.brivirix.hd3.domain.repository.AccountRepository;
import com.brivirix.hd3.domain.repository.HostAuthRepository;
import com.brivirix.hd3.domain.status.EWSCapability;

import java.util.List;
import java.util.Set;

/**
 * A delegate (child) account of a shared mailbox, reached with its owner's login.
 * AccountRepository.addDelegate stores it.
 */
public class EWSAccount {
    private final AccountEntity ownerAccount;
    private final HostAuthEntity hostAuth;
    private final String emailAddress;
    private final int ewsFlags;
    private final String pictureKey;
    private final String displayName;
    private final List<String> aliases;
    private NFALTokenResult nfalResult;
    private String nfalValue;

    public EWSAccount(AccountRepository accountRepository, HostAuthRepository hostAuthRepository,
                      AccountEntity ownerAccount, String emailAddress, Set<EWSCapability> ewsFlags,
                      String pictureKey, String displayName, List<String> aliases) {
        // A delegate always hangs off the top-level owner and shares its server login.
        this.ownerAccount = accountRepository.findOwnerAccount(ownerAccount);
        // Uses the resolved owner, not the account passed in, so a delegate of a delegate still
        // gets the top-level login; the lookup result may be null.
        this.hostAuth = hostAuthRepository.getHostAuthWithId(this.ownerAccount.getHostAuthKeyRecv());
        this.emailAddress = emailAddress;
        // Stored as an int mask so that it has the same form as AccountEntity.getEwsFlags.
        this.ewsFlags = EWSCapability.toFlag(ewsFlags);
        this.pictureKey = pictureKey;
        this.displayName = displayName;
        // The list is stored as given, not copied, so later changes made by the caller show
        // through.
        this.aliases = aliases;
    }

    /** The account description that NFALManager.registerNFAL registers. */
    public EWSAccount toBuild() {
        // Returns this same instance, so values set later through the setters are visible to
        // whoever holds the built value.
        return this;
    }

    public AccountEntity getOwnerAccount() {
        return ownerAccount;
    }

    /** The owner's receive login; nullable. */
    public HostAuthEntity getHostAuth() {
        return hostAuth;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    /** EWSCapability bit mask. */
    public int getEwsFlags() {
        return ewsFlags;
    }

    public String getPictureKey() {
        return pictureKey;
    }

    public String getDisplayName() {
        return displayName;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public NFALTokenResult getNfalResult() {
        return nfalResult;
    }

    public void setNfalResult(NFALTokenResult nfalResult) {
        this.nfalResult = nfalResult;
    }

    public String getNfalValue() {
        return nfalValue;
    }

    public void setNfalValue(String nfalValue) {
        this.nfalValue = nfalValue;
    }
}
