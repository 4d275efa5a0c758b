// Stand-in for TuSdk's image editor component: it edits nothing and hands the images it is given
// back unchanged, on the main thread, as the editor's result.
package org.lasque.tusdk.modules.components;

import android.os.Handler;
import android.os.Looper;

import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.core.utils.sqllite.ImageSqlInfo;
import org.lasque.tusdk.impl.activity.TuFragment;

import java.util.ArrayList;
import java.util.List;

public class TuSdkComponent {

    private final List<ImageSqlInfo> images;
    private final TuSdkComponentDelegate delegate;

    public TuSdkComponent(List<ImageSqlInfo> images, TuSdkComponentDelegate delegate) {
        this.images = new ArrayList<>(images);
        this.delegate = delegate;
    }

    public void showComponent() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                TuSdkResult result = new TuSdkResult();
                result.images = images;
                delegate.onComponentFinished(result, null, null);
            }
        });
    }

    public interface TuSdkComponentDelegate {
        void onComponentFinished(TuSdkResult result, Error error, TuFragment lastFragment);
    }
}
