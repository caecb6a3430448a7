/*
 * Groups two immutable replies from a flash write exchange. The first answers a request to start
 * writing and can carry an offset, compression settings and a window size. The second reports
 * progress for one block.
 */
package com.obvelio.fundo.bean;

public class FlashData {

    public static class RequireWriteResponse {
        public final int category;
        public final int version;
        public final boolean success;
        /**
         * The boxed fields stay null when absent and print as null in toString.
         */
        public final Long offset;
        public final Integer compressMode;
        public final Integer compressBlockSize;
        public final Integer windowSize;

        /**
         * Stores values as given; success is not checked against the optional fields.
         */
        public RequireWriteResponse(int category, int version, boolean success, Long offset, Integer compressMode, Integer compressBlockSize, Integer windowSize) {
            this.category = category;
            this.version = version;
            this.success = success;
            this.offset = offset;
            this.compressMode = compressMode;
            this.compressBlockSize = compressBlockSize;
            this.windowSize = windowSize;
        }

        @Override
        public String toString() {
            return "category="+category+" version="+version+" success="+success+" offset="+offset+" compressMode="+compressMode+" compressBlockSize="+ compressBlockSize +" windowSize="+windowSize;
        }
    }

    /**
     * toString renders currentBlock/totalBlock followed by success, for example 3/10 true.
     */
    public static class WriteResponse {
        public final int totalBlock;
        public final int currentBlock;
        public final boolean success;

        public WriteResponse(int totalBlock, int currentBlock, boolean success) {
            this.totalBlock = totalBlock;
            this.currentBlock = currentBlock;
            this.success = success;
        }

        @Override
        public String toString() {
            return currentBlock+"/"+totalBlock + " " + success;
        }
    }
}
