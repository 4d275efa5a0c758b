// Stand-in for TuSdk's TuSdkResult: the images an editor hands back.
package org.lasque.tusdk.core;

import org.lasque.tusdk.core.utils.sqllite.ImageSqlInfo;

import java.util.List;

public class TuSdkResult {

    public List<ImageSqlInfo> images;
}
