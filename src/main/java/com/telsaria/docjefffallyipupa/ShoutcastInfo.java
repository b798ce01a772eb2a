/*
 * ShoutcastInfoFetcher fills listeners from field 1, bitrate from field 6 and songTitle from field
 * 7.
 */
package com.telsaria.docjefffallyipupa;

/**
 * What a Shoutcast server's status page tells of its stream.
 */
public class ShoutcastInfo {
    String songTitle;
    int bitrate;
    int listeners;
}
