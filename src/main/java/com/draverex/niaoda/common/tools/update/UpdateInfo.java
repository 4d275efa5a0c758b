/*
 * Holds the parsed version descriptor (version, download URL, description, tips) and decides
 * whether it is an update or an important update relative to the installed version name. Both
 * checks return false at once when the two strings are identical. Otherwise they split each
 * version on dots and compare the parts numerically, from the most significant part down.
 */
package com.draverex.niaoda.common.tools.update;

import com.draverex.niaoda.common.tools.NOProguard;
import com.draverex.niaoda.common.util.AppUtil;

public class UpdateInfo implements NOProguard {

    private String version;
    private String url;
    private String description;
    private String tips;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTips() {
        return tips;
    }

    public void setTips(String tips) {
        this.tips = tips;
    }

    /**
     * Fixed name, independent of the version, so each download replaces the previous APK at the
     * same path.
     */
    public String generateUpdateFileName(){
        return "TreeTf.apk";
    }

    /**
     * Important means the major or minor part rose. Remote 2.1.0 against installed 2.0.9 gives
     * true; remote 2.0.10 against 2.0.9 gives false.
     */
    public boolean hasImportantUpdate() {
        if(!isVersionEqual()){
            return false;
        }
        String [] current=spiteVersion(AppUtil.getVersionName());
        String [] remote=spiteVersion(this.version);
        return hasImportantUpdate(remote,current);
    }

    /**
     * Example: remote 1.4.3 against installed 1.4.2 gives true. Remote 1.3.9 against 1.4.0 gives
     * false, so a lower remote version is not reported.
     */
    public boolean hasUpdate() {
        if(!isVersionEqual()){
            return false;
        }
        String [] current=spiteVersion(AppUtil.getVersionName());
        String [] remote=spiteVersion(this.version);
        return hasUpdate(remote,current);
    }

    // Despite its name, true when the remote version differs from the installed one.
    private boolean isVersionEqual() {
        return !AppUtil.getVersionName().equals(this.version);
    }

    /**
     * Splits on a literal dot. A null version, a non-numeric part, or fewer parts than the
     * comparison reads makes the calling check throw.
     */
    private String [] spiteVersion(String versionString){
        return versionString.split("\\.");
    }


    /**
     * Compares major, then minor only; the patch part and any further parts are ignored.
     */
    private boolean hasImportantUpdate(String[] remote, String[] current) {
        int remoteMajorVersion = Integer.parseInt(remote[0]);
        int currentMajorVersion = Integer.parseInt(current[0]);
        int remoteMinorVersion = Integer.parseInt(remote[1]);
        int currentMinorVersion = Integer.parseInt(current[1]);
        if((remoteMajorVersion > currentMajorVersion )
                || (remoteMajorVersion == currentMajorVersion && remoteMinorVersion > currentMinorVersion)){
            return true;
        }
        return false;
    }

    /**
     * Same ordering extended to the third part; a fourth part, if present, is ignored.
     */
    private boolean hasUpdate(String[] remote, String[] current) {
        int remoteMajorVersion = Integer.parseInt(remote[0]);
        int currentMajorVersion = Integer.parseInt(current[0]);
        int remoteMinorVersion = Integer.parseInt(remote[1]);
        int currentMinorVersion = Integer.parseInt(current[1]);
        int remoteFixVersion = Integer.parseInt(remote[2]);
        int currentFixVersion = Integer.parseInt(current[2]);
        if((remoteMajorVersion > currentMajorVersion )
                || (remoteMajorVersion == currentMajorVersion && remoteMinorVersion > currentMinorVersion)
                || (remoteMajorVersion == currentMajorVersion && remoteMinorVersion == currentMinorVersion && remoteFixVersion > currentFixVersion)){
            return true;
        }
        return false;
    }
}
