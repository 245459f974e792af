// Stand-in cho thư viện UVCAndroid (không registry nào phục vụ): chỉ là một SurfaceView thường.
package com.serenegiant.widget;

import android.content.Context;
import android.view.SurfaceView;

public class AspectRatioSurfaceView extends SurfaceView {
    public AspectRatioSurfaceView(Context c) { super(c); }
}
