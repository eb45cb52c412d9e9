package com.dratetro.azt.doc;

/**
 * The vector document of a handwritten text (saving as VG is not implemented).
 */
public class VGDocument {
}
