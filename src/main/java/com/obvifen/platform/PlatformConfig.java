/*
 * String constants naming the platform app, login key, channel, game ID and game name.
 */
package com.obvifen.platform;

public class PlatformConfig {

    public static final String AppID = "1234";
    public static final String LoginKey = "LOGIN_KEY_PLACEHOLDER";
    public static final String ChanelID = "1622";
    public static final String GameID = "1087";
    public static final String GameName = "";
}
