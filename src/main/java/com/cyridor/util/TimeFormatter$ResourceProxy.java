package com.cyridor.util;

/**
 * Gives TimeFormatter its texts, so the formatter itself holds no resources.
 */
public interface TimeFormatter$ResourceProxy {
    String getString(TimeFormatter$ResourceProxy$StringId id);
}
