/*
 * Holds a capture frame rate and a temporal layer count as an immutable media3 metadata entry,
 * with value equality over both fields; the three Metadata.Entry methods only defer to the
 * interface defaults.
 */
package app.metadata;

import primitives.Floats;

import androidx.media3.common.Format;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;

/** Stores the slow motion metadata smta. */
public final class SmtaMetadataEntry implements Metadata.Entry {

  /**
   * There is no validation, so any float, including zero or NaN, is stored as given.
   */
  public final float captureFrameRate;

  public final int svcTemporalLayerCount;

  /**
   * Creates a new instance.
   *
   * @param captureFrameRate Indicates the capture speed.
   * @param svcTemporalLayerCount The number of temporal layers in the bitstream.
   */
  public SmtaMetadataEntry(float captureFrameRate, int svcTemporalLayerCount) {
    this.captureFrameRate = captureFrameRate;
    this.svcTemporalLayerCount = svcTemporalLayerCount;
  }

  @Override
  public Format getWrappedMetadataFormat() {
    return Metadata.Entry.super.getWrappedMetadataFormat();
  }

  @Override
  public void populateMediaMetadata(MediaMetadata.Builder builder) {
    Metadata.Entry.super.populateMediaMetadata(builder);
  }

  @Override
  public byte[] getWrappedMetadataBytes() {
    return Metadata.Entry.super.getWrappedMetadataBytes();
  }

  // Object implementation.

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    SmtaMetadataEntry other = (SmtaMetadataEntry) obj;
    // Float == means a NaN rate never equals another entry's NaN, so two such entries are unequal
    // unless they are the same instance, which the identity check above catches.
    return this.captureFrameRate == other.captureFrameRate
        && this.svcTemporalLayerCount == other.svcTemporalLayerCount;
  }

  @Override
  public int hashCode() {
    // Combines the two fields with seed 17 and multiplier 31, the same scheme MotionPhotoMetadata
    // uses.
    int result = 17;
    result = 31 * result + Floats.hash(captureFrameRate);
    result = 31 * result + svcTemporalLayerCount;
    return result;
  }

  @Override
  public String toString() {
    return "smta: captureFrameRate="
        + captureFrameRate
        + ", svcTemporalLayerCount="
        + svcTemporalLayerCount;
  }

}
