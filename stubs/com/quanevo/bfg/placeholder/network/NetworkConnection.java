package com.quanevo.bfg.placeholder.network;

import com.quanevo.bfg.placeholder.GameCoreLib;

/** Stand-in for the native engine's network callbacks: it tells the engine stand-in. */
public class NetworkConnection {
    public static void onAvailable() { GameCoreLib.tell("network available"); }
    public static void onUnavailable() { GameCoreLib.tell("network unavailable"); }
}
