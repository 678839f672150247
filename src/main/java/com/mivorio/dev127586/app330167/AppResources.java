package com.mivorio.dev127586.app330167;

/**
 * Resource ids the project's own views read, made by aapt from res/values/attrs.xml.
 */
public final class AppResources {

    public static final class StyleableIds {
        public static final int[] TintableImageView = R.styleable.TintableImageView;
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
        public static final int[] SlidingPanel = R.styleable.SlidingPanel;
    }
}
