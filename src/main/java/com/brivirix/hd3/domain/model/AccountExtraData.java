/*
 * Mutable holder of directory details for an account: persona id, department, company, title and
 * mailbox usage. Every field starts null and stays null until it is set. Mailbox usage is a boxed
 * Long, so an unknown usage stays distinct from zero.
 */
package com.brivirix.hd3.domain.model;

/** Directory details of an account (from GetPersona). */
public class AccountExtraData {
    private String personaId;
    private String department;
    private String companyName;
    private String title;
    private Long mailboxUsage;

    public String getPersonaId() {
        return personaId;
    }

    public void setPersonaId(String personaId) {
        this.personaId = personaId;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Long getMailboxUsage() {
        return mailboxUsage;
    }

    public void setMailboxUsage(Long mailboxUsage) {
        this.mailboxUsage = mailboxUsage;
    }
}
