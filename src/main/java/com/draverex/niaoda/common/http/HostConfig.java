/*
 * Holds, as static state, the server addresses that requests use. The static block starts from the
 * production values. When hosts.xml exists in the app files directory, it replaces the API host
 * and URL with the entry that file selects. switchEnvironment later rewrites every host, URL and
 * testMode together. buildApiUrl and buildRequestUrl join the HTML base URL, a path, the session's
 * URL-encoded member code and extra key/value pairs.
 */
package com.draverex.niaoda.common.http;

import android.text.TextUtils;

import com.draverex.niaoda.app.core.session.SessionManager;
import com.draverex.niaoda.common.ELApplication;
import com.draverex.niaoda.common.log.Logger;
import com.draverex.niaoda.common.util.FileUtils;
import com.draverex.niaoda.common.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Rest请求地址配置(默认为正式服务器， 但支持通过读取 hosts.xml 的方式配置成测试服务器)
 */
public class HostConfig {

    private static String apiHost = "https://api.prod.example"; 	// 正式环境接口地址
    private static String baseHost = "https://api.prod.example"; 		// 正式环境内容地址
    private static String siteHost = "www.portal.example"; // 正式环境服务地址

    private static final String API_SUFFIX = "/api";
    /**
     * Computed once at class load, so changing apiHost alone does not update it; every writer
     * below sets both.
     */
    private static String apiUrl = apiHost + API_SUFFIX;

    private static String htmlUrl;

    /**
     * Set from the hosts file's is_production attribute or by switchEnvironment.
     */
    private static boolean testMode = false;

    static {
        File hostFile = new File(FileUtils.getFilesDir(ELApplication.getAppContext()), "hosts.xml");
        if (hostFile.exists()) {
            String hostTmp = readHostFile(hostFile);
            if (!StringUtils.isEmpty(hostTmp)) {
                if (hostTmp.endsWith(API_SUFFIX)) {
                    apiUrl = hostTmp;
                    apiHost = apiUrl.substring(0, apiUrl.length() - API_SUFFIX.length());
                } else {
                    apiHost = hostTmp;
                    apiUrl = apiHost + API_SUFFIX;
                }
            }
        }

        // Derived from baseHost, which the hosts file does not change; only switchEnvironment
        // moves it.
        htmlUrl = baseHost + "/html/v3/";
    }

    public static String getApiHost() {
        return apiHost;
    }

    /**
     * 返回服务域名
     */
    public static String getSiteHost() {
        return siteHost;
    }

    public static String getApiUrl() {
        return apiUrl;
    }

    /**
     * 返回邀请等网页所在的内容域名
     */
    public static String getEverliveHost() {
        return baseHost;
    }

    public static String getHtmlUrl() {
        return htmlUrl;
    }

    /**
     * Unlike the hosts file, this also resets baseHost and htmlUrl, and the test API path is
     * /client instead of /api.
     */
    public static void switchEnvironment(boolean useTest) {
        apiHost = useTest ? "http://staging.portal.example" : "https://api.prod.example";
        baseHost = useTest ? "http://staging.portal.example" : "https://api.prod.example";
        apiUrl = apiHost + (useTest ? "/client" : "/api");

        htmlUrl = baseHost + (useTest ? "/client-html/" : "/html/");

        testMode = useTest;
    }

    public static boolean isTestMode() {
        return testMode;
    }

    /**
     * Looks for an ips element whose current_ip attribute picks the ip element with the same id;
     * that element's text is accepted only if it fits its des environment. The ips element must
     * precede its ip entries, because currentIpId stays null until it is read. The scan stops at
     * the first accepted entry, and the production default is returned when nothing matches or
     * parsing fails first.
     */
    private static String readHostFile(File hostFile) {
        String hostUrl = "https://api.prod.example";
        FileInputStream hostXmlStream = null;
        try {
            hostXmlStream = new FileInputStream(hostFile);
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(hostXmlStream, "utf-8");
            int eventType;
            boolean isFinished = false;
            String currentIpId = null;
            eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT && !isFinished) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String tagName = parser.getName();

                        if (tagName.equalsIgnoreCase("ips")) {
                            currentIpId = parser.getAttributeValue(null, "current_ip");
                            applyProductionFlag(parser.getAttributeValue(null, "is_production"));
                        } else if (tagName.equalsIgnoreCase("ip")) {
                            String id = parser.getAttributeValue(null, "id");
                            String des = parser.getAttributeValue(null, "des");
                            String host;
                            // the element text is only read for the selected ip
                            if (id != null && des != null && id.equals(currentIpId) &&
                                    matchesEnvironment(host = parser.nextText(), des)) {
                                hostUrl = host;
                                isFinished = true;
                            }
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            Logger.error("Parse host file error", e);
            e.printStackTrace();
        } catch (IOException e) {
            Logger.error("Parse host file error", e);
            e.printStackTrace();
        } finally {
            try {
                if (hostXmlStream != null)
                    hostXmlStream.close();
            } catch (IOException e) {
                Logger.info("Close host file stream error", e);
                e.printStackTrace();
            }
        }
        return hostUrl;
    }

    /**
     * A value of 0 means test mode and any other number means production; a missing or non-numeric
     * value makes valueOf throw, which also falls back to production.
     */
    private static void applyProductionFlag(String isProd) {
        try {
            testMode = Integer.valueOf(isProd) == 0;
        } catch (Exception e) {
            testMode = false;
        }
    }

    /**
     * Production and Test entries must contain the matching built-in host, compared
     * case-insensitively; any des containing local accepts whatever host is given.
     */
    private static boolean matchesEnvironment(String host, String env) {
        if (StringUtils.isEmpty(host) || StringUtils.isEmpty(env)) return false;
        if ("Production".equalsIgnoreCase(env)) {
            if (host.toLowerCase().contains(("https://api.prod.example").toLowerCase()))
                return true;
        } else if ("Test".equalsIgnoreCase(env)) {
            if (host.toLowerCase().contains(("http://staging.portal.example").toLowerCase()))
                return true;
        } else if (env != null && env.toLowerCase().contains("local")){
            return true;
        }
        return false;
    }

    /**
     * Without params the result is just htmlUrl plus url, with no member code. With params, they
     * must come in key/value pairs, e.g. ("id", "7") appends &id=7.
     */
    public static String buildApiUrl(String url, String... params) {
        String apiUrl;
        if (params == null || params.length == 0) {
            apiUrl = HostConfig.getHtmlUrl() + url;
        } else {
            if (params.length % 2 != 0) {
                throw new IllegalArgumentException("the key and value must be pairs.");
            }
            apiUrl = buildRequestUrl(HostConfig.getHtmlUrl(), url, params);
        }
        return apiUrl;
    }

    /**
     * Always writes ? and the encoded member code first; later keys and values are appended as
     * given. The ++i in the loop consumes each value, so callers must pass an even number of
     * params.
     */
    public static String buildRequestUrl(String host, String url, String... params) {
        StringBuilder apiUrl = new StringBuilder(host);
        if (!TextUtils.isEmpty(url)) {
            apiUrl.append(url);
        }
        apiUrl.append("?");
        apiUrl.append("member_code=");
        apiUrl.append(StringUtils.urlEncode(SessionManager.getInstance().getMemberCode()));
        for (int i = 0; i < params.length; i++) {
            apiUrl.append("&");
            apiUrl.append(params[i]);
            apiUrl.append("=");
            apiUrl.append(params[++i]);
        }
        return apiUrl.substring(0, apiUrl.length());
    }
}
