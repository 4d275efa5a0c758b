// Stand-in for TuSdk's ImageSqlInfo: one image by its file path.
package org.lasque.tusdk.core.utils.sqllite;

public class ImageSqlInfo {

    public String path;
}
