// Stand-in for a class of Facebook's SDK (minified name): the tag that its log lines use.
package com.facebook;

public class m {
    public static final String a = "FacebookSDK";
}
