/*
 * The five connectivity kinds that NetworkUtils maps Android network types onto. The lowercased
 * name doubles as the header text.
 */
package com.norlevo.childhealth.network;

/**
 * Network state handed to onNetWorkStateChange; NONE means no connected network, every other
 * value names the kind of the active connection.
 */
public enum NetWorkState {
    NONE,
    WIFI,
    MOBILE,
    ETHERNET,
    OTHER
}
