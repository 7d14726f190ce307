/*
 * Mutable holder for out-of-office settings read from the server, which the rest of the code sees
 * through OOFContentEntity. Every field starts at zero or null and is filled one at a time through
 * its setter; nothing checks the values or whether they agree with each other. The getters marked
 * @Override implement the interface. The external-unknown flag and the two body types have no such
 * mark and are reached through this class.
 */
package com.brivirix.hd3.domain.model;

import com.brivirix.hd3.domain.entity.OOFContentEntity;

/** Out-of-office settings read from the server. */
public class OOFContent implements OOFContentEntity {
    /**
     * The enabled flags are ints, not booleans, and stay 0 until their setter is called.
     */
    private int externalEnabled;
    private int internalEnabled;
    private int externalUnknownEnabled;
    private String externalReplyMessage;
    private String internalReplyMessage;
    /**
     * The external and internal replies each carry their own body type code, set apart from the
     * other.
     */
    private int externalBodyType;
    private int internalBodyType;
    /**
     * Overall out-of-office state code, 0 until setOofState is called.
     */
    private int oofState;
    /**
     * The start and end times are kept as the strings that were set; nothing parses them or checks
     * that end follows start.
     */
    private String startTime;
    private String endTime;

    @Override
    public int getExternalEnabled() {
        return externalEnabled;
    }

    public void setExternalEnabled(int externalEnabled) {
        this.externalEnabled = externalEnabled;
    }

    @Override
    public int getInternalEnabled() {
        return internalEnabled;
    }

    public void setInternalEnabled(int internalEnabled) {
        this.internalEnabled = internalEnabled;
    }

    public int getExternalUnknownEnabled() {
        return externalUnknownEnabled;
    }

    public void setExternalUnknownEnabled(int externalUnknownEnabled) {
        this.externalUnknownEnabled = externalUnknownEnabled;
    }

    @Override
    public String getExternalReplyMessage() {
        return externalReplyMessage;
    }

    public void setExternalReplyMessage(String externalReplyMessage) {
        this.externalReplyMessage = externalReplyMessage;
    }

    @Override
    public String getInternalReplyMessage() {
        return internalReplyMessage;
    }

    public void setInternalReplyMessage(String internalReplyMessage) {
        this.internalReplyMessage = internalReplyMessage;
    }

    public int getExternalBodyType() {
        return externalBodyType;
    }

    public void setExternalBodyType(int externalBodyType) {
        this.externalBodyType = externalBodyType;
    }

    public int getInternalBodyType() {
        return internalBodyType;
    }

    public void setInternalBodyType(int internalBodyType) {
        this.internalBodyType = internalBodyType;
    }

    @Override
    public int getOofState() {
        return oofState;
    }

    public void setOofState(int oofState) {
        this.oofState = oofState;
    }

    @Override
    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    @Override
    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }
}
