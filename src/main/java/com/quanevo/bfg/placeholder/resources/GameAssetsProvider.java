package com.quanevo.bfg.placeholder.resources;

/**
 * Where the game's resources come from. This build takes them from Play Asset Delivery.
 */
public class GameAssetsProvider {
    public enum Types { GOOGLE, GOOGLE_PLAY_ASSET_DELIVERY, EXTERNAL, INTERNAL_APK }

    private static final Types type = Types.GOOGLE_PLAY_ASSET_DELIVERY;

    public static Types getType() { return type; }
    public static String getTypeString() { return type.name(); }
    public static boolean isGoogle() { return type == Types.GOOGLE; }
    public static boolean isInternalApk() { return type == Types.INTERNAL_APK; }
}
