/*
 * Wraps a native JPEG encoder behind a ByteBuffer handle. The constructor opens the encoder for a
 * file with a quality and an optimize setting. Callers pass that handle to write for each bitmap,
 * then call release, which closes the encoder natively and clears the handle. finalize calls
 * release if the handle was never released.
 */
package org.tormevex.turbo;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class JPEGLibEncoder {
  static {
	  // Both native libraries load once, when the class is first used, in this order, before any
	  // native method can run.
	  System.loadLibrary("stlport_shared");
    System.loadLibrary("jpegwrap");
  }
  
  public JPEGLibEncoder(final String filename, final int quality, final int optimize) {
    if (this.handle!=null) 
      this.release();
    // The native init returns the handle that write and close expect.
    this.handle=this.init(filename,quality,optimize);
  }
  public  ByteBuffer handle=null;
  
  public final native ByteBuffer init(final String filename, final int quality, final int optimize);
  public final native String close(final ByteBuffer handle);
  public final native String write(final ByteBuffer handle, final Bitmap bitmap);
  
  /**
   * Returns the native close message, or "Null _handler" when there is no handle. Clearing the
   * handle afterwards makes a second release return that message instead of closing again.
   */
  public String release() {
    if (this.handle==null) {
      return "Null _handler";
    }
    String msg = this.close(this.handle);
    this.handle=null;
    return msg;
  }
  @Override
  public void finalize() throws Throwable {
    super.finalize();
    // A handle that was already released is skipped, so a released encoder is not closed twice.
    if (this.handle==null) return;
    this.release();    
  }
}
