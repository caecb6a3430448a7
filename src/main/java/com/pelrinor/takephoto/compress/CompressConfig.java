/*
 * Holds compression limits that are set only through the Builder, because the constructor is
 * private. Each setter writes straight into the one config the Builder owns, and create() hands
 * that same config back.
 */
package com.pelrinor.takephoto.compress;

/**
 * How far TakePhoto compresses an image: to at most maxSize bytes (maxPixel: the longest side
 * asked for).
 */
public class CompressConfig {
    private int maxSize;
    private int maxPixel;

    private CompressConfig() {
    }

    public int getMaxSize() {
        return maxSize;
    }

    public static class Builder {
        private final CompressConfig config = new CompressConfig();

        public Builder setMaxSize(int maxSize) {
            config.maxSize = maxSize;
            return this;
        }

        public Builder setMaxPixel(int maxPixel) {
            config.maxPixel = maxPixel;
            return this;
        }

        /**
         * This returns the same instance every time, so a setter called after create() also
         * changes the config already handed out.
         */
        public CompressConfig create() {
            return config;
        }
    }
}
