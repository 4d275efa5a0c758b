// Stand-in for Umeng social SDK's SocializeEntity: which service posted what.
package com.umeng.socialize.bean;

import com.umeng.socialize.media.BaseShareContent;

public class SocializeEntity {

    public final String descriptor;
    public final BaseShareContent shareContent;

    public SocializeEntity(String descriptor, BaseShareContent shareContent) {
        this.descriptor = descriptor;
        this.shareContent = shareContent;
    }
}
