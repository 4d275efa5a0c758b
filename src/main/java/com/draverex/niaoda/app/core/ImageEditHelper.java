/*
 * Turns each article image into an ImageSqlInfo carrying only its src path, keeping list order,
 * then opens one TuSdkComponent over them, with results going to the given delegate.
 */
package com.draverex.niaoda.app.core;

import com.draverex.niaoda.app.data.model.BaseArticle;
import com.draverex.niaoda.common.BaseActivity;

import org.lasque.tusdk.core.utils.sqllite.ImageSqlInfo;
import org.lasque.tusdk.modules.components.TuSdkComponent;

import java.util.ArrayList;
import java.util.List;

/**
 * 用TuSdk编辑文章图片，编辑后的图片按原顺序交给delegate
 */
public class ImageEditHelper {

    public static void editImages(BaseActivity activity, List<BaseArticle.ArticleImage> images,
                                  TuSdkComponent.TuSdkComponentDelegate delegate) {
        List<ImageSqlInfo> infos = new ArrayList<>();
        for (BaseArticle.ArticleImage image : images) {
            ImageSqlInfo info = new ImageSqlInfo();
            // Only the path is copied; desc, date, gps and resId never reach the editor, and an
            // empty list still opens the component.
            info.path = image.getSrc();
            infos.add(info);
        }
        new TuSdkComponent(infos, delegate).showComponent();
    }
}
