/*
 * Stand-in for the SVGA animation library (com.opensource.svgaplayer): the parsed animation.
 * The stand-in parser never produces one, so this type only has to exist.
 */
package com.opensource.svgaplayer;

public class SVGAVideoEntity {
}
