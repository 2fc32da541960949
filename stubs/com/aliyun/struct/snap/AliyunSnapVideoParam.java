/*
 * Stand-in for the Aliyun short-video SDK and its demo screens (com.aliyun), which no registry
 * serves: a plain stand-in; no video is recorded or cropped.
 */
package com.aliyun.struct.snap;

/** The settings the record and crop screens are opened with. */
public class AliyunSnapVideoParam {
}
