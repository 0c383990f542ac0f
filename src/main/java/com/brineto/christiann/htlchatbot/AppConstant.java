/*
 * Shared constants: an album name and two file-extension lists, the second a subset of the first.
 */
package com.brineto.christiann.htlchatbot;

import java.util.Arrays;
import java.util.List;

class AppConstant {

    public static final String PHOTO_ALBUM = "androidhive";

    /**
     * Arrays.asList gives a fixed-size list, so adding to or removing from these constants throws
     * UnsupportedOperationException.
     */
    public static final List<String> FILE_EXTN = Arrays.asList("jpg",
            "jpeg", "png",  "pdf");

    public static final List<String> JPG_EXTN = Arrays.asList("jpg",
            "jpeg");
}
