package com.lanvovik.ike;

public final class R {

    public static final class styleable {
        public static final int[] GifTextureView = new int[]{2130772204, 2130772205};
        public static final int GifTextureView_gifSource = 0;
        public static final int GifTextureView_isOpaque = 1;
        public static final int[] GifView = new int[]{2130772206};
        public static final int GifView_freezesAnimation = 0;
    }
}
