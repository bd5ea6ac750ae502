package com.android.tools.r8;

/**
 * String building shared by the callers that derive preference keys, such as "blog_url" + market.
 */
public class GeneratedOutlineSupport {

    public static String outline12(String first, String second) {
        return first + second;
    }
}
