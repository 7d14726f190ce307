/*
 * Maps Exchange server information and build-number strings to ExchangeVersion values, reads an
 * e-mail address from a certificate subject, and copies an ExchangeService into a new instance for
 * another requested version. Version detection tries the server's version string first and falls
 * back to the numeric major, minor and build fields, which parseExchangeBuildNumber turns into a
 * version. isSupportedExchangeBuildNumber is built on the string parser. The cloning methods leave
 * instance creation to ExchangeServiceFactory, so the clone keeps the trust-all and
 * client-certificate setup of the source.
 */
package com.brivirix.hd3.api.ews;

import android.javax.naming.InvalidNameException;
import android.javax.naming.ldap.LdapName;
import android.javax.naming.ldap.Rdn;
import android.text.TextUtils;

import com.brivirix.hd3.api.ews.client.ExchangeServiceFactory;
import com.brivirix.hd3.api.ews.client.NxExchangeService;

import java.net.URI;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.Map;

import microsoft.exchange.webservices.data.core.ExchangeServerInfo;
import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion;
import microsoft.exchange.webservices.data.credential.ExchangeCredentials;
import microsoft.exchange.webservices.data.credential.WebCredentials;

public class EWSUtils {
    /**
     * Walks the RDNs of the subject DN and returns the value of the first whose type matches
     * emailAddress, ignoring case; returns null when none matches or the DN cannot be parsed as an
     * LDAP name.
     */
    public static String parseEmailAddressFromCert(X509Certificate cert) {
        try {
            LdapName ln = new LdapName(cert.getSubjectDN().toString());
            Iterator iterator = ln.getRdns().iterator();
            while (iterator.hasNext()) {
                Rdn rdn = (Rdn) iterator.next();
                if (rdn.getType().equalsIgnoreCase("emailAddress")) {
                    return (String) rdn.getValue();
                }
            }
            return null;
        } catch (InvalidNameException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Make the clone of exchange service.
     * @param service requested service
     * @return clone service.
     */
    public static ExchangeService getExchangeServiceClone(ExchangeService service) {
        // Keeps the source's requested version, so the result is a fresh instance with the same
        // settings rather than a version change.
        ExchangeVersion version = service.getRequestedServerVersion();
        return getExchangeServiceClone(service, version);
    }

    /**
     * Make the clone of exchange service. This will change the server version.
     * @param service requested service
     * @param requestedVersion required server version
     * @return clone service.
     */
    public static NxExchangeService getExchangeServiceClone(ExchangeService service, ExchangeVersion requestedVersion) {
        NxExchangeService cloneService = null;
        ExchangeCredentials credentials = service.getCredentials();
        String authorization = null;

        // 패스워드가 없으면 (예: OAuth) header의 Authorization 값을 그대로 복사해서 써야 한다.
        if (TextUtils.isEmpty(((WebCredentials)credentials).getPwd())) {
            Map<String, String> headers = service.getHttpHeaders();
            String value = headers.get("Authorization");
            // If the source has no Authorization header, the clone gets only the shared
            // credentials.
            if (value != null) {
                authorization = value;
            }
        }

        URI url = service.getUrl();

        // new EWS service.
        cloneService = ExchangeServiceFactory.createService(service, requestedVersion);
        cloneService.setCustomUserAgent(service.getUserAgent());
        cloneService.setCredentials(credentials);
        if (authorization != null) {
            cloneService.getHttpHeaders().put("Authorization", authorization);
        }
        cloneService.setUrl(url);
        return cloneService;
    }

    public static String getVersionNumber(ExchangeServerInfo server) {
        String ver = null;
        if (server != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(server.getMajorVersion()).append(".");
            sb.append(server.getMinorVersion()).append(".");
            sb.append(server.getMajorBuildNumber()).append(".");
            sb.append(server.getMinorBuildNumber());
            ver = sb.toString();
        }
        return ver;
    }

    /**
     * A version string that names a known version wins; an unrecognised or null string falls
     * through to the numeric fields. Returns null for a null server or a server whose numbers are
     * unsupported.
     */
    public static ExchangeVersion getExchangeVersion(ExchangeServerInfo server) {
        if (server != null) {
            ExchangeVersion ver = null;
            String versionStr = server.getVersionString();
            ver = parseEWSVersionString(versionStr);
            if (ver != null) {
                return ver;
            }

            ver = parseExchangeBuildNumber(server.getMajorVersion(), server.getMinorVersion(), server.getMajorBuildNumber());
            return ver;
        }
        return null;
    }

    /**
     * 파라미터로 넘어온 문자열이 지원되는 버전인지 판단하고 exchange 버전을 리턴한다.
     * @param versionString strings like Exchange2013_SP1
     * @return exchange version or null.
     */
    private static ExchangeVersion parseEWSVersionString(String versionString) {
        // Matches are exact apart from case; any other string, including null, yields null so the
        // caller falls back to build numbers.
        if ("Exchange2007_SP1".equalsIgnoreCase(versionString)) {
            return ExchangeVersion.Exchange2007_SP1;
        } else if ("Exchange2010".equalsIgnoreCase(versionString)) {
            return ExchangeVersion.Exchange2010;
        } else if ("Exchange2010_SP1".equalsIgnoreCase(versionString)) {
            return ExchangeVersion.Exchange2010_SP1;
        } else if ("Exchange2010_SP2".equalsIgnoreCase(versionString)) {
            return ExchangeVersion.Exchange2010_SP2;
        } else if ("Exchange2013".equalsIgnoreCase(versionString)) {
            return ExchangeVersion.Exchange2013;
        } else if ("Exchange2013_SP1".equalsIgnoreCase(versionString)) {
            return ExchangeVersion.Exchange2013_SP1;
        } else if ("Exchange2015".equalsIgnoreCase(versionString)) {
            return ExchangeVersion.Exchange2015;
        } else if ("Exchange2016".equalsIgnoreCase(versionString)) {
            return ExchangeVersion.Exchange2016;
        }
        return null;
    }

    /**
     * 15.0.847.32 parse the number like this.
     * @param majorVersion major version number.
     * @param minorVersion minor version number.
     * @param majorBuildVersion build number.
     * @return Exchange version or null.
     */
    private static ExchangeVersion parseExchangeBuildNumber(int majorVersion, int minorVersion, int majorBuildVersion) {
        // Checked from the top down: 15.0.847 gives Exchange2013_SP1, 15.0.516 gives Exchange2013,
        // 14.3.x gives Exchange2010_SP2, 14.1.x gives Exchange2010_SP1, 8.1.x gives
        // Exchange2007_SP1, while 8.0.x or anything below 8 gives null. Majors above 15 also land
        // on Exchange2013 or its SP1.
        if (majorVersion >= 15) {
            if (majorBuildVersion >= 847) {
                return ExchangeVersion.Exchange2013_SP1;
            }
            return ExchangeVersion.Exchange2013;

        } else if (majorVersion >= 14) {
            if (minorVersion >= 2) {
                return ExchangeVersion.Exchange2010_SP2;
            }

            if (minorVersion >= 1) {
                return ExchangeVersion.Exchange2010_SP1;
            }

            return ExchangeVersion.Exchange2010;
        } else if (majorVersion >= 8 && minorVersion >= 1) {
            return ExchangeVersion.Exchange2007_SP1;
        }

        // not supported server version
        return null;
    }

    public static ExchangeVersion getExchangeVersion(String exchangeBuildNumber) {
        if (!TextUtils.isEmpty(exchangeBuildNumber)) {
            try {
                String[] ver = exchangeBuildNumber.split("\\.", -1);
                if (ver == null || ver.length < 3) {
                    return null;
                }
                int majorVersion = Integer.valueOf(ver[0]);
                int minorVersion = Integer.valueOf(ver[1]);
                int majorBuildVersion = Integer.valueOf(ver[2]);
                return parseExchangeBuildNumber(majorVersion, minorVersion, majorBuildVersion);
            } catch (Exception e) {
                return null;
            }
        }

        return null;
    }

    public static boolean isSupportedExchangeBuildNumber(String exchangeBuildNumber) {
        ExchangeVersion version = getExchangeVersion(exchangeBuildNumber);
        // Relies on the declaration order of ExchangeVersion: anything declared at or after
        // Exchange2010_SP1 counts as supported. "14.0.100" maps to Exchange2010 and fails,
        // "14.1.100" passes, and an unparsable string fails.
        if (version != null && version.ordinal() >= ExchangeVersion.Exchange2010_SP1.ordinal()) {
            return true;
        }
        return false;
    }
}
