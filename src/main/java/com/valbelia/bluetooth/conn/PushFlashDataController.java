/*
 * Holds the parameters of one flash-data push together with the files, channel and command it uses
 * while running. cancel hands the controller back to its PushFlashData, and destroy releases those
 * resources.
 */
package com.valbelia.bluetooth.conn;

import com.valbelia.bluetooth.callback.PushFlashDataCallback;

import java.io.File;
import java.nio.channels.FileChannel;

public class PushFlashDataController {
   private final PushFlashData pushFlashData;

   PushFlashDataController(PushFlashData pushFlashData, int flashDataCategory, int dataVersion, long offset, Integer window, Long timeoutMillis, PushFlashDataCallback callback, boolean callbackOnMainThread) {
      this.pushFlashData = pushFlashData;
      this.flashDataCategory = flashDataCategory;
      this.dataVersion = dataVersion;
      this.offset = offset;
      this.window = window;
      this.timeoutMillis = timeoutMillis;
      this.callback = callback;
      this.callbackOnMainThread = callbackOnMainThread;
   }
   /**
    * Cancellation is done by the owning PushFlashData, which receives this controller to identify
    * the push to stop.
    */
   public void cancel() {
      this.pushFlashData.cancel(this);
   }
   final int flashDataCategory;
   final int dataVersion;
   final long offset;
   final Integer window;
   final Long timeoutMillis;
   final PushFlashDataCallback callback;
   final boolean callbackOnMainThread;

   /* runtime */
   Cmd requireWriteCmd;
   File compressedFile;
   File file;
   FileChannel transmitFileChannel;

   /**
    * Closes the transmit channel, ignoring close failures, then deletes both files and drops the
    * pending command; each step checks for null, so it works when some resources were never
    * created.
    */
   void destroy() {
      if (transmitFileChannel != null) {
         try {
            transmitFileChannel.close();
         } catch (Throwable ignored) {
         }
      }

      if (compressedFile != null) {
         compressedFile.delete();
      }

      if (file != null) {
         file.delete();
      }

      this.requireWriteCmd = null;
   }
}
