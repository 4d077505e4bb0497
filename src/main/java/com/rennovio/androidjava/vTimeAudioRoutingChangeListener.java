/*
 * Empty type used for the recorder's routing listener field; it declares no members.
 */
package com.rennovio.androidjava;

public class vTimeAudioRoutingChangeListener {
}
