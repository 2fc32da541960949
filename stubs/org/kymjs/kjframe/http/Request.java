/*
 * Stand-in for KJFrameForAndroid (org.kymjs.kjframe), which no registry serves: the members the app
 * calls, written from their callers.
 */
package org.kymjs.kjframe.http;

/** Handle of one request sent by KJHttp; T is the type of its answer. */
public class Request<T> {
}
