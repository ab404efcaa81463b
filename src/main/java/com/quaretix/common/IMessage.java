package com.quaretix.common;

import org.apache.cordova.CordovaInterfaceImpl;

/**
 * An activity hosting Cordova fragments. Each fragment's web view talks to the activity through
 * the interface made here, so plugin messages reach the activity's onMessage.
 */
public interface IMessage {

    CordovaInterfaceImpl makeCordovaInterface();
}
