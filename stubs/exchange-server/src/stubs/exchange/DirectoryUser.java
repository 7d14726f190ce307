// Part of the Exchange stand-in (see ExchangeServer.java): a directory (GAL) user.
package stubs.exchange;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A user of the stand-in's directory (the GAL): what ResolveNames, FindPeople, GetPersona, GetUserPhoto and
 * GetUserAvailability read. Fields may be set freely by a test.
 */
public final class DirectoryUser {
    public final String email;
    public final String personaId;
    public String displayName;
    public String givenName;
    public String surname;
    public String alias;
    public String company;
    public String department;
    public String title;
    public String office;
    public String homePhone;
    public String mobilePhone;
    public String businessPhone;
    public String legacyDn;
    /** Further SMTP addresses (proxy addresses) of the user. */
    public final List<String> aliases = new CopyOnWriteArrayList<>();
    /** The photo GetUserPhoto and ResolveNames return (null = none). */
    public byte[] photo;
    final List<String[]> busy = new CopyOnWriteArrayList<>();

    DirectoryUser(String email, String displayName, String personaId) {
        this.email = email;
        this.displayName = displayName;
        this.personaId = personaId;
        // Alias, given name and surname are derived here from the address and display name. For
        // example, "First Middle Last" gives given name "First" and surname "Middle Last", and a
        // name with no space leaves surname null. A real directory keeps these as separate
        // attributes that need not match.
        this.alias = email.substring(0, email.indexOf('@'));
        String[] names = displayName.split(" ", 2);
        this.givenName = names[0];
        this.surname = names.length > 1 ? names[1] : null;
        this.legacyDn = "/o=StandIn/ou=Exchange Administrative Group/cn=Recipients/cn=" + alias;
    }

    /** A free/busy entry for a user without a mailbox here (busyType: Free, Tentative, Busy, OOF, WorkingElsewhere). */
    public DirectoryUser busy(Instant start, Instant end, String busyType, String subject, String location) {
        busy.add(new String[]{Ews.fmt(start), Ews.fmt(end), busyType, subject, location});
        return this;
    }

    boolean has(String address) {
        if (email.equalsIgnoreCase(address)) return true;
        for (String a : aliases) if (a.equalsIgnoreCase(address)) return true;
        return false;
    }

    /** The Contact element of a ResolveNames resolution. */
    String contactXml() {
        StringBuilder b = new StringBuilder("<t:Contact>").append(Xml.el("DisplayName", displayName))
                .append(Xml.el("GivenName", givenName)).append(Xml.el("CompanyName", company))
                .append("<t:EmailAddresses><t:Entry Key=\"EmailAddress1\">SMTP:").append(Xml.esc(email)).append("</t:Entry>");
        for (int i = 0; i < aliases.size() && i < 2; i++) {
            b.append("<t:Entry Key=\"EmailAddress").append(i + 2).append("\">smtp:").append(Xml.esc(aliases.get(i))).append("</t:Entry>");
        }
        b.append("</t:EmailAddresses>");
        List<String> phones = new ArrayList<>();
        String[][] ps = {{"BusinessPhone", businessPhone}, {"HomePhone", homePhone}, {"MobilePhone", mobilePhone}};
        for (String[] p : ps) if (p[1] != null) phones.add("<t:Entry Key=\"" + p[0] + "\">" + Xml.esc(p[1]) + "</t:Entry>");
        if (!phones.isEmpty()) b.append("<t:PhoneNumbers>").append(String.join("", phones)).append("</t:PhoneNumbers>");
        b.append("<t:ContactSource>ActiveDirectory</t:ContactSource>").append(Xml.el("Department", department))
                .append(Xml.el("JobTitle", title)).append(Xml.el("OfficeLocation", office)).append(Xml.el("Surname", surname))
                .append(Xml.el("Alias", alias));
        if (photo != null) b.append(Xml.el("Photo", Base64.getEncoder().encodeToString(photo)));
        return b.append("</t:Contact>").toString();
    }

    private static String attributed(String list, String value) {
        return value == null ? "" : "<t:" + list + "><t:StringAttributedValue>" + Xml.el("Value", value)
                + "<t:Attributions><t:Attribution>0</t:Attribution></t:Attributions></t:StringAttributedValue></t:" + list + ">";
    }

    /** A Persona element (FindPeople), with the attributed lists GetPersona adds when full. */
    String personaXml(boolean full) {
        StringBuilder b = new StringBuilder("<t:Persona><t:PersonaId Id=\"").append(Xml.esc(personaId)).append("\"/>")
                .append("<t:PersonaType>Person</t:PersonaType>").append(Xml.el("DisplayName", displayName))
                .append(Xml.el("GivenName", givenName)).append(Xml.el("Surname", surname)).append(Xml.el("Title", title))
                .append(Xml.el("Department", department)).append(Xml.el("CompanyName", company))
                .append("<t:EmailAddress>").append(Xml.el("Name", displayName)).append(Xml.el("EmailAddress", email))
                .append("<t:RoutingType>SMTP</t:RoutingType></t:EmailAddress>");
        if (full) {
            b.append("<t:Attributions><t:Attribution><t:Id>0</t:Id><t:SourceId Id=\"").append(Xml.esc(personaId))
                    .append("\"/><t:DisplayName>GAL</t:DisplayName><t:IsWritable>false</t:IsWritable>"
                            + "<t:IsQuickContact>false</t:IsQuickContact><t:IsHidden>false</t:IsHidden></t:Attribution></t:Attributions>")
                    .append(attributed("DisplayNames", displayName)).append(attributed("CompanyNames", company))
                    .append(attributed("Departments", department)).append(attributed("Titles", title))
                    .append(attributed("OfficeLocations", office));
        }
        return b.append("</t:Persona>").toString();
    }
}
