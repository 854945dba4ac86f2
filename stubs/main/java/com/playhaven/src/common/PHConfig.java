/*
 * Stand-in for the PlayHaven SDK's PHConfig (ad service, served by no registry here): the
 * publisher's token and secret that every request is made with.
 */
package com.playhaven.src.common;

public class PHConfig {
    public static String token = null;
    public static String secret = null;
}
