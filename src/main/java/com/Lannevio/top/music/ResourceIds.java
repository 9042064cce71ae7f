package com.Lannevio.top.music;

public final class ResourceIds {
    private ResourceIds() {
    }

    public static final class StyleableIds {
        /**
         * adjust, heightRatio, relativeView, widthRatio: the indexes AspectRatioImageView reads.
         */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private StyleableIds() {
        }
    }
}
