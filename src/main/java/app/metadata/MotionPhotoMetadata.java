/*
 * Immutable value object that carries the start positions and sizes of the photo and video parts
 * of a motion photo, plus the photo's presentation timestamp, as a media3 metadata entry. It adds
 * no wrapped format, bytes or media metadata of its own, because those three methods defer to the
 * interface defaults. Equality, hashing and the string form all use all five fields.
 */
package app.metadata;

import primitives.LongArrays;

import androidx.media3.common.Format;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;

/** Motion photo metadata. */
public final class MotionPhotoMetadata implements Metadata.Entry {

  public final long photoStartPosition;
  public final long photoSize;
  public final long photoPresentationTimestampUs;
  public final long videoStartPosition;
  public final long videoSize;

  /**
   * No range checks are made, so negative or zero values are stored exactly as given.
   */
  public MotionPhotoMetadata(
      long photoStartPosition,
      long photoSize,
      long photoPresentationTimestampUs,
      long videoStartPosition,
      long videoSize) {
    this.photoStartPosition = photoStartPosition;
    this.photoSize = photoSize;
    this.photoPresentationTimestampUs = photoPresentationTimestampUs;
    this.videoStartPosition = videoStartPosition;
    this.videoSize = videoSize;
  }

  // Metadata.Entry implementation.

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

    MotionPhotoMetadata other = (MotionPhotoMetadata) obj;
    // Two entries are equal only when all five fields match exactly; the identity and exact-class
    // checks above handle null and other types first.
    return this.photoStartPosition == other.photoStartPosition
        && this.photoSize == other.photoSize
        && this.photoPresentationTimestampUs == other.photoPresentationTimestampUs
        && this.videoStartPosition == other.videoStartPosition
        && this.videoSize == other.videoSize;
  }

  @Override
  public int hashCode() {
    // Starts from 17 and folds in each field with multiplier 31 in declaration order, so equal
    // entries always hash alike and swapping two field values usually changes the hash.
    int result = 17;
    result = 31 * result + LongArrays.hash(photoStartPosition);
    result = 31 * result + LongArrays.hash(photoSize);
    result = 31 * result + LongArrays.hash(photoPresentationTimestampUs);
    result = 31 * result + LongArrays.hash(videoStartPosition);
    result = 31 * result + LongArrays.hash(videoSize);
    return result;
  }

  @Override
  public String toString() {
    return "Motion photo metadata: photoStartPosition="
        + photoStartPosition
        + ", photoSize="
        + photoSize
        + ", photoPresentationTimestampUs="
        + photoPresentationTimestampUs
        + ", videoStartPosition="
        + videoStartPosition
        + ", videoSize="
        + videoSize;
  }

}
