package app.metadata;

import com.google.common.collect.ComparisonChain;

import androidx.media3.common.Format;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;

import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Util;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Holds a list of {@link Segment Segments} describing how to display slow-motion playbacks during
 * the clip.
 */
public final class SlowMotionData implements Metadata.Entry {

  /**
   * Represents a slow-motion segment for playback. It represents the start and end time of the
   * segment in the original clip. Note that the corresponding playback durations would be
   * "longer/shorter" after applying the {@link #speedDivisor}.
   */
  public static final class Segment {

    /**
     * Orders by start, then end, then divisor. Sorting non-overlapping segments with this gives
     * the order the SlowMotionData constructor accepts.
     */
    public static final Comparator<Segment> segmentComparator =
        (a, b) ->
            ComparisonChain.start()
                .compare(a.startTimeMs, b.startTimeMs)
                .compare(a.endTimeMs, b.endTimeMs)
                .compare(a.speedDivisor, b.speedDivisor)
                .result();

    public final long startTimeMs;

    public final long endTimeMs;

    public final int speedDivisor;

    public Segment(long startTimeMs, long endTimeMs, int speedDivisor) {
      // Start must be strictly below end, so a zero-length range such as 1000 to 1000 throws.
      // speedDivisor is not checked.
      Assertions.checkArgument(startTimeMs < endTimeMs);
      this.startTimeMs = startTimeMs;
      this.endTimeMs = endTimeMs;
      this.speedDivisor = speedDivisor;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null || getClass() != obj.getClass()) {
        return false;
      }
      Segment other = (Segment) obj;
      return startTimeMs == other.startTimeMs
          && endTimeMs == other.endTimeMs
          && speedDivisor == other.speedDivisor;
    }

    @Override
    public int hashCode() {
      return Objects.hash(startTimeMs, endTimeMs, speedDivisor);
    }

    @Override
    public String toString() {
      return Util.formatInvariant(
          "Segment: startTimeMs=%d, endTimeMs=%d, speedDivisor=%d",
          startTimeMs, endTimeMs, speedDivisor);
    }

  }

  public final List<Segment> segments;

  /** Creates a new instance. @param segments The list of non overlapping slo-mo segments. */
  public SlowMotionData(List<Segment> segments) {
    // The list is kept by reference, not copied. A null list fails inside the check below.
    this.segments = segments;
    // A failing check throws here, so no instance with out-of-order segments is returned.
    Assertions.checkArgument(!hasOutOfOrderSegments(segments));
  }

  /**
   * Returns {@code true} if a segment overlaps with the previous one or is before the previous one.
   */
  private static boolean hasOutOfOrderSegments(List<Segment> segments) {
    if (segments.isEmpty()) {
      return false;
    }
    // Only neighbours are compared. This suffices because each accepted start is at or after the
    // previous end. Touching segments pass, e.g. 0 to 1000 followed by 1000 to 2000.
    long lastEndTimeMs = segments.get(0).endTimeMs;
    for (int i = 1; i < segments.size(); i++) {
      if (segments.get(i).startTimeMs < lastEndTimeMs) {
        return true;
      }
      lastEndTimeMs = segments.get(i).endTimeMs;
    }
    return false;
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
    SlowMotionData other = (SlowMotionData) obj;
    // Uses List equality, so the same segments in a different order are not equal. hashCode
    // follows the same rule.
    return this.segments.equals(other.segments);
  }

  @Override
  public int hashCode() {
    return segments.hashCode();
  }

  @Override
  public String toString() {
    return "SlowMotion: segments=" + segments;
  }

}
