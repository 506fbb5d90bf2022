package com.melledex.songs.ikhits;

/**
 * The attribute arrays that the app's custom views read from their XML attributes.
 */
final class ViewAttributes {

    /**
     * Styleable arrays, indexed as aapt numbers them in res/values/attrs.xml.
     */
    static final class Styleable {
        /** 0 flags, 1 height ratio, 2 ancestor id, 3 width ratio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
