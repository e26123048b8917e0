package com.zalsavan.annotations;

/** A service the host calls when configuration is reset, to drop state cached from it. */
public interface ConfigReset {

    void reset();
}
